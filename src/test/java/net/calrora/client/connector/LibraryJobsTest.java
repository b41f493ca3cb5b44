package net.calrora.client.connector;

import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.clientlisteners.listeners.SessionListener;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.profiles.userprofile.UserProfileEditorController;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;
import smile.cti.server.PbxServer;

/**
 * The app signs in as alice with Remember me on; bob is a second client. What the PBX library keeps and reports
 * reaches the app as it reads it.
 */
class LibraryJobsTest {

    private static ClientSingleton app;
    private static ClientConnector bob;
    private static ClientConnector carol;
    private static final Map<String, Object> imagesLoaded = new ConcurrentHashMap<>();
    private static final AtomicBoolean initOk = new AtomicBoolean();

    @BeforeAll
    static void start() throws Exception {
        app = SignedInApp.startApp(PbxServer.fromFile(Path.of("stubs/pbx-users.json")));
        app.addObserver((action, data) -> {
            if (IntentConstants.INIT_OK.equals(action)) initOk.set(true);
            else imagesLoaded.put(((SessionInfo) data.get(IntentConstants.KEY_SESSION_INFO)).getSessionId(), data);
        }, new String[]{IntentConstants.INIT_OK, IntentConstants.SESSION_IMAGE_LOAD});
        app.setProperty("domain", "demo");
        app.signIn("alice", "alice101", true);
        waitFor(app::isRegistered);
        // the app's listeners and its main window, set up after the sign-in
        for (int i = 0; i < 600 && (!initOk.get() || app.getParentWindow().getScene() == null); i++) Thread.sleep(50);
        bob = signedIn("bob", "bob102", "Desktop");
        carol = signedIn("carol", "carol103", "Desktop");
    }

    private static ClientConnector signedIn(String login, String password, String device) throws Exception {
        ClientConnector c = ClientConnector.getInstance("pbxtest", "");
        c.setServerAddress("demo.softphone.example");
        c.setDeviceInfo(device);
        c.setTerminalId("T42");
        c.signIn(login, password.toCharArray(), null, false);
        return c;
    }

    @AfterAll
    static void stop() throws Exception {
        SignedInApp.stop();
    }

    private static ClientConnector alice() {
        return app.getClientConnector().get();
    }

    @Test
    void theTerminalIdIsSavedInTheFolderTheLibraryKeepsItsFilesIn() throws Exception {
        app.saveTerminalId("alice", "demo");
        File serial = Path.of(ClientSingleton.getUserHomeDir(), "." + app.getPackageName().toLowerCase(), "alice.demo").toFile();
        assertTrue(serial.isFile());
        assertEquals(new File(alice().getCacheDir()).getParentFile().getParentFile(), serial.getParentFile());
    }

    @Test
    void theNextStartFillsTheSignInFormFromWhatRememberMeSaved() {
        ClientConnector nextStart = ClientConnector.getInstance(app.getPackageName(), "");
        assertEquals("alice", nextStart.getProperty("login"));
        assertEquals("demo", nextStart.getProperty("domain"));
        assertArrayEquals("alice101".toCharArray(), (char[]) nextStart.getProperty("password"));
    }

    @Test
    void signingInWithRememberMeOffForgetsWhatAnEarlierSignInSavedAndLeavesTheBoxUnticked() {
        app.signIn("alice", "alice101", false);
        ClientConnector nextStart = ClientConnector.getInstance(app.getPackageName(), "");
        app.signIn("alice", "alice101", true); // as the other tests have it
        assertEquals(false, nextStart.getProperty("savepass"));
        assertNull(nextStart.getProperty("login"));
        assertNull(nextStart.getProperty("password"));
        assertNull(nextStart.getProperty("token"));
    }

    /** An app listener still at work on a message when the next answer comes. */
    private static final class Busy implements SessionEventListener {
        public void messageReceived(MessageInfo m, SessionInfo s) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        public void sessionEvent(int event, SessionInfo s) { }
        public void messagesLoaded(List<MessageInfo> ms, SessionInfo s) { }
        public void messageUpdated(MessageInfo m, SessionInfo s) { }
        public void messageRemoved(MessageInfo m, SessionInfo s) { }
    }

    @Test
    void aGroupAliceCreatesWhileTheAppIsBusyGetsTheAppsMessageListener() throws Exception {
        alice().getSession(alice().getContact("bob")).addSessionEventListener(new Busy());
        bob.sendMessage("are you there", bob.getSession(bob.getContact("alice")));
        SessionInfo group = alice().createSession(List.of(alice().getContact("bob"), alice().getContact("carol")), "Live", 3);
        waitFor(() -> group.getSessionEventListeners().stream().anyMatch(l -> l instanceof SessionListener));
    }

    @Test
    void aPictureBobSetsOnAGroupReachesTheApp() throws Exception {
        SessionInfo group = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Pictures", 3);
        File picture = Files.createTempFile("group", ".png").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        bob.setAvatar(group, picture);
        waitFor(() -> imagesLoaded.containsKey(group.getSessionId()));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(alice().getAvatar(alice().getSessionInfo(group.getSessionId())).toPath()));
    }

    @Test
    void aConferenceStartedFromAGroupCreatedFromAConferenceRingsAllItsParties() throws Exception {
        SessionInfo group = alice().createSession(List.of(alice().getContact("bob"), alice().getContact("carol")), "Call crew");
        AudioCaller.makeCall(group, false); // "Start conference" confirmed
        waitFor(() -> bob.getLines().get(0).getState() == 2 && carol.getLines().get(0).getState() == 2);
        bob.answerCall(bob.getLines().get(0), false);
        carol.answerCall(carol.getLines().get(0), false);
        waitFor(() -> alice().getLines().stream().filter(l -> l.getState() == 5 && l.getSessionInfo() == group).count() == 2);
        bob.dropCall(bob.getLines().get(0));
        carol.dropCall(carol.getLines().get(0));
        waitFor(() -> !alice().hasActiveCalls());
    }

    @Test
    void theAssistantLineNamesAnotherDeviceOnlyWhileAliceIsSignedInThere() throws Exception {
        // the PBX reports alice busy (state 8) while this client has no call of its own
        alice().getLines().forEach(alice()::dropCall);
        waitFor(() -> !alice().hasActiveCalls());
        app.getMainViewModel().clientStateChanged(8);
        Thread.sleep(1000);
        assertNull(SignedInApp.find(AssistanceLinePane.class, p -> true));

        ClientConnector deskPhone = signedIn("alice", "alice101", "Desk phone");
        waitFor(() -> {
            app.getMainViewModel().clientStateChanged(8);
            return SignedInApp.shown(Label.class, l -> "Connected via Desk phone [T42]".equals(l.getText())) != null;
        });
        deskPhone.onExit(false);
        waitFor(() -> SignedInApp.shown(AssistanceLinePane.class, p -> true) == null);
    }

    @Test
    void aGroupRenamedWhileItsChatIsOpenShowsTheNewNameInTheChatsHeader() throws Exception {
        // alice renames it from the app as the group editor does: the session's name first, then the server
        SessionInfo group = alice().createSession(List.of(alice().getContact("bob"), alice().getContact("carol")), "Before", 3);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_SESSION_INFO, group);
        app.doNotify(Constants.OPEN_SESSION, data);
        waitFor(() -> SignedInApp.shown(Label.class, l -> "fx_lbContactName".equals(l.getId()) && "Before".equals(l.getText())) != null);
        group.setName("After");
        alice().updateSession(group, -1, null, false);
        waitFor(() -> SignedInApp.shown(Label.class, l -> "fx_lbContactName".equals(l.getId()) && "After".equals(l.getText())) != null);
    }

    private static MouseEvent pressed() {
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    /** Alice types the name in My profile and presses Save; back once the editor has closed. */
    private static void saveMyProfile(String name) throws Exception {
        MyLabelButton save = HeadlessFx.call(() -> {
            UserProfileEditorController editor = new UserProfileEditorController();
            editor.show();
            editor.fx_edpUserName.setTextToEditField(name);
            Field f = UserProfileEditorController.class.getDeclaredField("fx_SaveButton");
            f.setAccessible(true);
            return (MyLabelButton) f.get(editor);
        }, 5);
        HeadlessFx.run(() -> Event.fireEvent(save, pressed()));
        waitFor(() -> SignedInApp.shown(MyLabelButton.class, b -> b == save) == null);
    }

    private static boolean menuShows(String name) {
        return SignedInApp.shown(Label.class, l -> "fx_lbUserName".equals(l.getId()) && name.equals(l.getText())) != null;
    }

    @Test
    void aNameSavedInMyProfileIsTheOneAlicesDevicesAndBobSeeAlsoAfterTheNextSignIn() throws Exception {
        ClientConnector laptop = signedIn("alice", "alice101", "Laptop");
        Node menu = HeadlessFx.call(() -> app.getParentWindow().getScene().lookup("#fx_vbTabMenu"), 2);
        HeadlessFx.run(() -> Event.fireEvent(menu, pressed()));
        saveMyProfile("Alice Anders");
        waitFor(() -> menuShows("Alice Anders") && "Alice Anders".equals(laptop.getUserInfo(false).toString())
                && "Alice Anders".equals(bob.getContact("alice").toString()));
        // saved on her laptop as the editor saves it: the app's menu follows
        laptop.getUserInfo(false).setName("Alice Ames");
        laptop.setUserInfo(laptop.getUserInfo(false), false);
        waitFor(() -> menuShows("Alice Ames") && "Alice Ames".equals(bob.getContact("alice").toString()));
        // saved empty: the name before stays, on the device that saved too
        saveMyProfile("");
        HeadlessFx.run(() -> { }); // after the editor's own redraw of the menu
        waitFor(() -> "Alice Ames".equals(alice().getUserInfo(false).toString()) && menuShows("Alice Ames"));
        laptop.onExit(false); // and her laptop's next sign-in
        laptop.signIn("alice", "alice101".toCharArray(), null, false);
        assertEquals("Alice Ames", laptop.getUserInfo(false).toString());
        laptop.onExit(false);
    }
}
