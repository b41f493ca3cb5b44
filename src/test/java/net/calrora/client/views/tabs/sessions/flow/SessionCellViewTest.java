package net.calrora.client.views.tabs.sessions.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

class SessionCellViewTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        HeadlessFx.start();
        ClientSingleton.getInstance().initializing();
        ClientSingleton.getInstance().setResourceBundle(ResourceBundle.getBundle(UserClient.STRINGS_BUNDLE));
    }

    private static MessageInfo message(String text, int status) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setContent(text, 0);
        messageInfo.setStatus(status);
        messageInfo.setTime(System.currentTimeMillis());
        return messageInfo;
    }

    private static List<Node> all(Node node) {
        List<Node> nodes = new ArrayList<>(List.of(node));
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> nodes.addAll(all(child)));
        }
        return nodes;
    }

    private static List<String> labels(Node node) {
        return all(node).stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText())
                .collect(Collectors.toList());
    }

    @Test
    void rowShowsLastMessageUnreadCountAndMuteOfTheSession() throws Exception {
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setSessionId("s1");
        sessionInfo.getParties().add(ContactInfo.createContact("Bob"));
        sessionInfo.getMessages().add(message("read before", 4));
        sessionInfo.getMessages().add(message("are you there?", 1));
        sessionInfo.getMessages().add(message("call me\nlater", 1));
        sessionInfo.setProperty("nodisturb", true);
        INewMessagesNotification notification = (INewMessagesNotification) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{INewMessagesNotification.class},
                (proxy, method, args) -> method.getName().equals("getInputTextFromSearch") ? ""
                        : method.getName().equals("getSelectedItemId") ? Optional.empty()
                        : method.getReturnType() == boolean.class ? false : null);

        SessionCellView view = HeadlessFx.call(() -> new SessionCellView(BaseCell.ITEM_MODE.SESSION_ITEM, null, sessionInfo, notification));

        List<String> texts = labels(view);
        assertTrue(texts.containsAll(List.of("Bob", "call me", "2")), texts.toString());
        assertEquals(1, all(view).stream().filter(n -> n instanceof ImageView && ((ImageView) n).getFitWidth() == 12.0).count());

        sessionInfo.setProperty("nodisturb", false);
        sessionInfo.getMessages().forEach(m -> m.setStatus(4));
        HeadlessFx.run(() -> {
            view.setMute();
            view.updateNewMessages();
        });
        assertFalse(labels(view).contains("2"));
        assertEquals(0, all(view).stream().filter(n -> n instanceof ImageView && ((ImageView) n).getFitWidth() == 12.0).count());
    }
}
