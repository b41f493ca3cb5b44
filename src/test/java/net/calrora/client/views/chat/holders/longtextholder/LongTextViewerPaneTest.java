package net.calrora.client.views.chat.holders.longtextholder;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.shown;
import static net.calrora.client.SignedInApp.waitFor;

import java.lang.reflect.Field;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The viewer of a long message that alice opens with "Show more", and her edit of it there. */
@ExtendWith(SignedInApp.class)
class LongTextViewerPaneTest {

    private static void press(Node node, EventType<MouseEvent> type) throws Exception {
        HeadlessFx.run(() -> Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    @Test
    void anEditTheServerRefusesIsReportedToAlice() throws Exception {
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        String id = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Notes").getSessionId();
        waitFor(() -> alice.getSessionInfo(id) != null);
        alice.sendMessage("line\n".repeat(60), alice.getSessionInfo(id));
        SessionInfo group = alice.getSessionInfo(id);
        waitFor(() -> group.getMessages().stream().anyMatch(m -> m.getContent().startsWith("line")));
        MessageInfo mine = group.getMessages().stream().filter(m -> m.getContent().startsWith("line")).findFirst().get();

        LongTextViewerPane.show(mine);
        waitFor(() -> shown(LongTextViewerPane.class, v -> true) != null);
        LongTextViewerPane viewer = shown(LongTextViewerPane.class, v -> true);
        Field edit = LongTextViewerPane.class.getDeclaredField("editBtn");
        edit.setAccessible(true);
        press(((Parent) edit.get(viewer)).getChildrenUnmodifiable().get(0), MouseEvent.MOUSE_CLICKED);
        // meanwhile bob takes alice out of the group: the server no longer takes her edits there
        bob.updateSession(bob.getSessionInfo(id), 2, List.of(bob.getContact("alice")), false);
        waitFor(() -> group.getStatus() == 5);
        press(shown(MyLabelButton.class, b -> "Save".equals(b.getButtonLabelText())), MouseEvent.MOUSE_PRESSED);

        waitFor(() -> shown(DialogPane.class, d -> "No such session".equals(d.getContentText())) != null);
        DialogPane alert = shown(DialogPane.class, d -> true);
        HeadlessFx.run(() -> alert.getScene().getWindow().hide());
    }
}
