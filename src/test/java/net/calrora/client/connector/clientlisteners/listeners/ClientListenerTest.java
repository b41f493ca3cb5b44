package net.calrora.client.connector.clientlisteners.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.server.PbxServer;

/**
 * The app signs in to the stand-in PBX server as alice through ClientSingleton; bob is a second client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientListenerTest {

    private static ClientConnector bob;
    private static final BlockingQueue<String> actions = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        ClientSingleton app = SignedInApp.startApp(PbxServer.fromFile(Path.of("stubs/pbx-users.json")));
        IGUIObservable observer = (action, data) -> actions.add(action);
        app.addObserver(observer, new String[]{IntentConstants.INIT_OK});
        app.setProperty("domain", "demo");
    }

    @AfterAll
    static void stop() throws Exception {
        SignedInApp.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static String nextAction(String wanted) throws InterruptedException {
        for (String a = actions.poll(5, TimeUnit.SECONDS); a != null; a = actions.poll(5, TimeUnit.SECONDS)) {
            if (a.equals(wanted)) return a;
        }
        return null;
    }

    private static void signedIn() throws Exception {
        if (!ClientSingleton.getInstance().isRegistered()) {
            ClientSingleton.getInstance().signIn("alice", "alice101", false);
            assertEquals(IntentConstants.INIT_OK, nextAction(IntentConstants.INIT_OK));
        }
        if (bob == null) {
            bob = ClientConnector.getInstance("pbxtest", "");
            bob.setServerAddress("demo.softphone.example");
            bob.signIn("bob", "bob102".toCharArray(), null, false);
        }
    }

    @Test
    @Order(1)
    void aWrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        ClientSingleton.getInstance().signIn("alice", "wrong", false);
        assertFalse(ClientSingleton.getInstance().isRegistered());

        signedIn();
        assertTrue(ClientSingleton.getInstance().isRegistered());
        assertEquals("alice", ClientSingleton.getInstance().getClientConnector().get().getUserId());
    }

    @Test
    void aMessageFromBobReachesTheAppsSessionListener() throws Exception {
        signedIn();
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hello alice", bobSide);

        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        waitFor(() -> alice.getSessionInfo(bobSide.getSessionId()) != null
                && !alice.getSessionInfo(bobSide.getSessionId()).getMessages().isEmpty());
        SessionInfo session = alice.getSessionInfo(bobSide.getSessionId());
        MessageInfo message = session.getMessages().get(0);
        assertEquals("hello alice", message.getContent());
        assertEquals("bob", message.getSenderId());
        assertTrue(session.getSessionEventListeners().stream().anyMatch(l -> l instanceof SessionListener));
    }

    @Test
    void aCallFromBobRingsTheAppAndIsAnsweredThenDroppedOnBothSides() throws Exception {
        signedIn();
        bob.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo ringing = AudioCaller.getIncomingCallLine();
        assertEquals(2, ringing.getState());
        assertEquals("Bob Baker", ringing.getPartyName());

        AudioCaller.answerCall(ringing);
        LineInfo bobLine = bob.getLines().get(0);
        waitFor(() -> ringing.getState() == 3 && bobLine.getState() == 3);

        AudioCaller.dropCall(ringing);
        waitFor(() -> ringing.getState() == 0 && bobLine.getState() == 0);
        waitFor(() -> !ClientSingleton.getInstance().getClientConnector().get().getCalls("").isEmpty());
        MessageInfo record = ClientSingleton.getInstance().getClientConnector().get().getCalls("").get(0).getLastCall();
        assertNotNull(record.getActivity());
        assertEquals(5, record.getStatus());
    }

    /** The labels of the group profile as shown: its name, its description and its member count. */
    private static String profileText(Pane profile) throws Exception {
        return HeadlessFx.call(() -> {
            Node shown = ((ScrollPane) profile.lookup("#fx_spMembersViewPane")).getContent();
            StringBuilder text = new StringBuilder();
            for (Node node : shown.lookupAll(".label")) {
                String t = ((Label) node).getText();
                if (node == shown.lookup("#fx_GroupName") || node == shown.lookup("#fx_DescriptionLabel") || t.endsWith(" Members")) {
                    text.append(t).append('|');
                }
            }
            return text.toString();
        });
    }

    @Test
    void theOpenGroupProfileFollowsBobsEditOfTheGroup() throws Exception {
        signedIn();
        SessionInfo bobSide = bob.createSession(List.of(bob.getContact("alice")), "Team", 3);
        bobSide.setDescription("Sales");
        bob.updateSession(bobSide, -1, null, false);
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        waitFor(() -> alice.getSessionInfo(bobSide.getSessionId()) != null
                && "Sales".equals(alice.getSessionInfo(bobSide.getSessionId()).getDescription()));
        SessionInfo group = alice.getSessionInfo(bobSide.getSessionId());
        Pane profile = HeadlessFx.call(() -> new GroupProfileViewController(ClientSingleton.getInstance().getResourceBundle(), null).getNode(group));
        assertEquals("Team|Sales|2 Members|", profileText(profile));

        bobSide.setName("Team Two");
        bobSide.setDescription("Sales and support");
        bob.updateSession(bobSide, 1, List.of(bob.getContact("carol")), false);
        waitFor(() -> {
            try {
                return "Team Two|Sales and support|3 Members|".equals(profileText(profile));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void bobsNewPictureAndHisGroupsNewPictureReplaceTheCachedOnes() throws Exception {
        signedIn();
        SessionInfo group = bob.createSession(List.of(bob.getContact("alice")), "Pictures", 3);
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        waitFor(() -> alice.getSessionInfo(group.getSessionId()) != null);
        WritableImage old = new WritableImage(1, 1);
        ClientSingleton.getInstance().putAvatarImage("bob", new ImageResource(old, 1, 1));
        ClientSingleton.getInstance().putAvatarImage(group.getSessionId(), new ImageResource(old, 1, 1));

        File picture = picture();
        bob.setAvatar(bob.getContact("bob"), picture);
        bob.setAvatar(group, picture);
        waitFor(() -> SignedInApp.cachedPicture("bob") != old && SignedInApp.cachedPicture(group.getSessionId()) != old);
    }

    /** Whether the own picture at the top of the menu tab is a picture, not initials. */
    private static boolean menuHeaderShowsAPicture() {
        Pane header = SignedInApp.shown(Pane.class, p -> "fx_AvatarImage".equals(p.getId()) && p.getParent().lookup("#fx_lbUserName") != null);
        return header != null && header.lookupAll(".image-view").stream().anyMatch(v -> v.isVisible() && ((ImageView) v).getImage() != null);
    }

    private static File picture() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    @Test
    void aPictureCarolSetWhileTheAppWasSignedOutShowsOnceItSignsIn() throws Exception {
        signedIn();
        ClientConnector app = ClientSingleton.getInstance().getClientConnector().get();
        app.onExit(true); // as the app's sign-out does
        ClientSingleton.getInstance().setNotRegistered(true);
        ClientConnector carol = ClientConnector.getInstance("pbxtest-carol", "");
        carol.setServerAddress("demo.softphone.example");
        carol.signIn("carol", "carol103".toCharArray(), null, false);
        carol.setAvatar(carol.getUserInfo(false), picture());
        carol.onExit(false);

        signedIn();
        waitFor(() -> SignedInApp.shownPicture(app.getContact("carol")) != null);
    }

    @Test
    void theOwnPictureSetInTheAppShowsThereAndOnAlicesOtherDevice() throws Exception {
        signedIn();
        ClientConnector other = ClientConnector.getInstance("pbxtest-alice", "");
        other.setServerAddress("demo.softphone.example");
        other.signIn("alice", "alice101".toCharArray(), null, false);
        Node menu = HeadlessFx.call(() -> ClientSingleton.getInstance().getParentWindow().getScene().lookup("#fx_vbTabMenu"), 2);
        HeadlessFx.run(() -> Event.fireEvent(menu, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitFor(() -> SignedInApp.shown(Label.class, l -> "fx_lbUserName".equals(l.getId())) != null && !menuHeaderShowsAPicture());
        // as the profile editor saves it
        ClientConnector app = ClientSingleton.getInstance().getClientConnector().get();
        app.setAvatar(app.getUserInfo(false), picture());
        ClientSingleton.getInstance().removeAvatar("alice");
        waitFor(() -> SignedInApp.shownPicture(app.getUserInfo(false)) != null && other.getAvatar(other.getUserInfo(false)) != null
                // the menu's header too, though no profile editor saved it
                && menuHeaderShowsAPicture());
        other.onExit(false);
    }
}
