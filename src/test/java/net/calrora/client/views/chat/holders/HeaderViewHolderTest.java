package net.calrora.client.views.chat.holders;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.interfaces.IChatListCell;

import smile.cti.client.MessageInfo;

class HeaderViewHolderTest {

    @BeforeAll
    static void startToolkit() {
        HeadlessFx.start();
        ClientSingleton.getInstance().initializing();
        ClientSingleton.getInstance().setResourceBundle(ResourceBundle.getBundle(UserClient.STRINGS_BUNDLE));
    }

    private static List<Node> all(Node node) {
        List<Node> nodes = new ArrayList<>(List.of(node));
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> nodes.addAll(all(child)));
        }
        return nodes;
    }

    @Test
    void anOwnMessageThatFailedToSendShowsTheErrorIconWhenTheChatIsShown() throws Exception {
        MessageInfo failed = new MessageInfo();
        failed.setId("m1");
        failed.setContent("did not go out", 0);
        failed.setStatus(-3);
        failed.setTime(System.currentTimeMillis());
        IChatListCell chat = (IChatListCell) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IChatListCell.class},
                (proxy, method, args) -> method.getName().equals("getInputText") ? ""
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);

        List<String> shown = HeadlessFx.call(() -> {
            HeaderViewHolder header = new HeaderViewHolder();
            header.bind(failed, chat);
            return all(header).stream()
                    .filter(n -> n instanceof ImageView && n.isVisible() && ((ImageView) n).getImage() != null)
                    .map(n -> String.valueOf(((ImageView) n).getImage().getUrl()))
                    .collect(Collectors.toList());
        });

        assertTrue(shown.stream().anyMatch(url -> url.endsWith("mes_error.png")), shown.toString());
    }
}
