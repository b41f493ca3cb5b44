package net.calrora.client.connector;

import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.clientlisteners.listeners.SessionListener;
import net.calrora.client.constants.IntentConstants;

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
    private static final Map<String, Object> imagesLoaded = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        app = SignedInApp.startApp(PbxServer.fromFile(Path.of("stubs/pbx-users.json")));
        app.addObserver((action, data) -> imagesLoaded.put(((SessionInfo) data.get(IntentConstants.KEY_SESSION_INFO)).getSessionId(), data),
                new String[]{IntentConstants.SESSION_IMAGE_LOAD});
        app.setProperty("domain", "demo");
        app.signIn("alice", "alice101", true);
        waitFor(app::isRegistered);
        bob = ClientConnector.getInstance("pbxtest", "");
        bob.setServerAddress("demo.softphone.example");
        bob.signIn("bob", "bob102".toCharArray(), null, false);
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
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        bob.setAvatar(group, picture);
        waitFor(() -> imagesLoaded.containsKey(group.getSessionId()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(alice().getAvatar(alice().getSessionInfo(group.getSessionId())).toPath()));
    }
}
