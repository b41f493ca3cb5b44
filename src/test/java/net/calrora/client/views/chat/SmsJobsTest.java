package net.calrora.client.views.chat;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * SMS and MMS through the trunks the stand-in server offers ("Main line" for SMS and MMS, "Support line" for SMS),
 * and chats with parties that are no users: an outside number, a phone-book contact.
 */
@ExtendWith(SignedInApp.class)
class SmsJobsTest {

    private static ClientConnector connector() {
        return ClientSingleton.getInstance().getClientConnector().get();
    }

    private static MessageInfo last(SessionInfo s) {
        List<MessageInfo> ms = s.getMessages();
        return ms.isEmpty() ? null : ms.get(ms.size() - 1);
    }

    private static boolean sms(MessageInfo m, String key, String value) {
        return m != null && m.getType() == 20 && value.equals(new JSONObject(m.getContent()).optString(key));
    }

    /** The app opens the chat (as the new-message list does) and the chat pane shows it. */
    private static ChatPaneWithFlowListController_n open(SessionInfo s) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", s);
        ChatPaneWithFlowListController_n[] pane = new ChatPaneWithFlowListController_n[1];
        int[] tries = {0};
        waitFor(() -> {
            // asked again now and then: the main view takes notifications once it has started
            if (tries[0]++ % 40 == 0) ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
            try {
                Object main = field(ClientSingleton.getInstance().getMainViewModel(), "mainViewSceneController");
                pane[0] = main == null ? null : (ChatPaneWithFlowListController_n) field(main, "chatPaneController");
            } catch (ReflectiveOperationException e) {
                return false;
            }
            return pane[0] != null && pane[0].equalsCurrentSessionInfo(s);
        });
        return pane[0];
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void an_sms_to_an_outside_number_goes_through_the_chosen_trunk_into_the_chat() throws Exception {
        SessionInfo s = connector().getSessionForSMS("5551234");
        assertNotNull(s);
        assertEquals("5551234", s.getParties().get(0).getPrimaryPhoneNumber());
        assertTrue(ClientSingleton.getInstance().canSMS(s));
        ChatPaneWithFlowListController_n pane = open(s);
        HeadlessFx.run(() -> pane.sendMessage("see you at nine"));
        // two SMS trunks: the app asks which one
        MyLabelButton[] trunk = new MyLabelButton[1];
        waitFor(() -> (trunk[0] = SignedInApp.shown(MyLabelButton.class, b -> "Support line".equals(b.getButtonLabelText()))) != null);
        HeadlessFx.run(() -> Event.fireEvent(trunk[0], new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
        waitFor(() -> sms(last(s), "text", "see you at nine"));
        assertTrue(sms(last(s), "from", "5550199"));
        assertTrue(sms(last(s), "number", "5551234"));
        assertEquals(3, last(s).getStatus()); // sent; an outside number reads no receipts
    }

    @Test
    void a_picture_goes_as_mms_through_the_only_mms_trunk() throws Exception {
        SessionInfo s = connector().getSessionForSMS("5554321");
        File picture = Files.createTempFile("photo", ".png").toFile();
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        ChatPaneWithFlowListController_n pane = open(s);
        HeadlessFx.run(() -> pane.sendFile(picture)); // one MMS trunk: no question asked
        waitFor(() -> last(s) instanceof FileInfo && sms(last(s), "content", picture.getName()));
        FileInfo sent = (FileInfo) last(s);
        assertTrue(sms(sent, "from", "5550100"));
        assertTrue(sent.isImage());
        connector().loadFile(sent);
        waitFor(sent::isLoaded);
        assertEquals(4, Files.size(connector().getFile(sent).toPath()));
    }

    @Test
    void an_sms_to_a_users_extension_reaches_that_user_from_the_trunk() throws Exception {
        connector().sendSMS(null, "102", "parcel at the desk", "Main line");
        SessionInfo[] in = new SessionInfo[1];
        waitFor(() -> (in[0] = bob.getSessionForSMS("5550100")) != null && sms(last(in[0]), "text", "parcel at the desk"));
        assertEquals(1, last(in[0]).getStatus()); // unread
        assertTrue(in[0].canSMS());
    }

    @Test
    void a_trunk_without_mms_is_refused() throws Exception {
        SessionInfo s = connector().getSessionForSMS("5559876");
        File picture = Files.createTempFile("photo", ".png").toFile();
        assertThrows(IllegalStateException.class, () -> connector().sendMMS(s, "5559876", picture, "Support line"));
        assertThrows(IllegalStateException.class, () -> connector().sendSMS(s, "5559876", "hi", "No such line"));
    }

    @Test
    void a_phone_book_contact_has_a_chat_of_its_own() throws Exception {
        ContactInfo zoe = ContactInfo.createContact("Zoe Zimmer");
        zoe.addCustomDetail("Phone", "5557777");
        connector().setContactInfo(zoe, false);
        SessionInfo s = ClientSingleton.getInstance().getSessionInfo(zoe);
        assertNotNull(s);
        assertEquals(zoe.getId(), s.getParties().get(0).getId());
        connector().sendMessage("call me back", s);
        waitFor(() -> last(s) != null && "call me back".equals(last(s).getContent()));
    }
}
