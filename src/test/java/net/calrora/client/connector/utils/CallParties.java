package net.calrora.client.connector.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.server.PbxServer;

/**
 * The set-up of the call tests: a stand-in PBX server of their own, the app signed in to it as alice through
 * ClientSingleton, and bob and carol as second clients. A test class gets it with
 * {@code @ExtendWith(CallParties.class)}: started before its tests, stopped after them.
 */
public final class CallParties implements BeforeAllCallback, AfterAllCallback {

    public static PbxServer server;
    public static ClientConnector alice, bob, carol;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        stop();
    }

    public static void start() throws Exception {
        server = PbxServer.fromFile(Path.of("stubs/pbx-users.json"));
        ClientSingleton app = SignedInApp.startApp(server);
        app.setProperty("domain", "demo");
        alice = app.getClientConnector().get();
        alice.onExit(false);
        app.signIn("alice", "alice101", false);
        waitFor(app::isRegistered);
        bob = signIn("bob", "bob102");
        carol = signIn("carol", "carol103");
    }

    private static ClientConnector signIn(String login, String password) throws Exception {
        ClientConnector c = ClientConnector.getInstance("pbxtest-" + login, "");
        c.setServerAddress("demo.softphone.example");
        c.signIn(login, password.toCharArray(), null, false);
        return c;
    }

    /** Signs everyone out and leaves the app not registered, as it was before start. */
    public static void stop() throws Exception {
        bob.onExit(false);
        carol.onExit(false);
        alice.onExit(false);
        ClientSingleton.getInstance().setNotRegistered(true);
        server.stop();
    }

    /** Every line of every party hung up. */
    public static void hangUpAll() throws Exception {
        for (ClientConnector c : List.of(alice, bob, carol))
            for (LineInfo l : c.getLines()) if (l.getState() != 0) c.dropCall(l);
        for (ClientConnector c : List.of(alice, bob, carol)) waitFor(() -> !c.hasActiveCalls());
        if (AudioCaller.isMute()) AudioCaller.unMute();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) Thread.sleep(25);
        assertTrue(met);
    }

    /** alice picks up the call parked in slot with the answer button of its parking line pane. */
    public static void pickUp(ContactInfo slot) throws Exception {
        ParkingLinePane parked = HeadlessFx.call(() -> new ParkingLinePane(slot));
        Node answer = parked.lookup("#hbAnswerCall");
        HeadlessFx.call(() -> {
            Event.fireEvent(answer, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** The first line of c in state, once there is one. */
    public static LineInfo line(ClientConnector c, int state) throws InterruptedException {
        Supplier<LineInfo> find = () -> c.getLines().stream().filter(l -> l.getState() == state).findFirst().orElse(null);
        waitFor(() -> find.get() != null);
        return find.get();
    }

    public static boolean has(ClientConnector c, int state) {
        return c.getLines().stream().anyMatch(l -> l.getState() == state);
    }

    /**
     * alice calls number through AudioCaller and callee answers: returns alice's connected line once both sides show the
     * call connected.
     */
    public static LineInfo connect(ClientConnector callee, String number) throws Exception {
        long busy = alice.getLines().stream().filter(l -> l.getState() != 0).count();
        // Each client applies the server's events on a thread of its own: a call the callee answered before can still
        // read ringing on its side. The callee's line to answer is the one ringing with a call it did not have yet.
        Set<String> earlier = callee.getLines().stream().map(LineInfo::getCallId).filter(Objects::nonNull).collect(Collectors.toSet());
        AudioCaller.makeCall(number, (String) null);
        // the call id is read after the state: the stand-in sets it before
        Supplier<LineInfo> find = () -> callee.getLines().stream()
                .filter(l -> l.getState() == 2 && l.getCallId() != null && !earlier.contains(l.getCallId()))
                .findFirst().orElse(null);
        waitFor(() -> find.get() != null);
        LineInfo answered = find.get();
        callee.answerCall(answered, false);
        // the new call connected on both sides (none still dialing) and the earlier one held
        waitFor(() -> answered.getState() == 3
                && alice.getLines().stream().filter(l -> l.getState() == 3).count() == 1
                && alice.getLines().stream().noneMatch(l -> l.getState() == 1)
                && alice.getLines().stream().filter(l -> l.getState() != 0).count() == busy + 1);
        return line(alice, 3);
    }

    /** The newest call record of c with the user partyId, or null. */
    public static MessageInfo lastCall(ClientConnector c, String partyId) {
        SessionInfo s = c.getSession(c.getContact(partyId));
        return s == null ? null : s.getLastCall();
    }
}
