package net.calrora.client.views.settings;

import static net.calrora.client.HeadlessFx.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.slider.MySliderPane;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.settings.pbxoptions.GreetingViewer;
import net.calrora.client.views.settings.pbxoptions.PBXOptionsController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.server.PbxServer;

/**
 * The settings window as a user runs it, signed in as alice to the stand-in PBX server (which here allows video):
 * each tab is changed and saved, and what was saved is read back the way the program does after a restart (a new
 * connector reads the properties file and signs in again, getting the PBX options from the server).
 */
class SettingsControllerTest {

    private static PbxServer server;

    @BeforeAll
    static void signedIn() throws Exception {
        JSONObject config = new JSONObject(Files.readString(Path.of("stubs/pbx-users.json")));
        config.getJSONObject("capabilities").put("video", true);
        server = new PbxServer(config);
        ClientSingleton app = SignedInApp.startApp(server);
        app.setProperty("domain", "demo");
        // a connector left signed in to another test's server is signed out first
        if (app.isRegistered()) app.getClientConnector().get().onExit(true);
        app.signIn("alice", "alice101", false);
        waitFor(app::isRegistered);
        // the main window, which owns the settings window, is loaded after the sign-in
        for (int i = 0; i < 600 && app.getParentWindow().getScene() == null; i++) Thread.sleep(50);
        assertNotNull(app.getParentWindow().getScene());
        before = new HashMap<>(connector().getProperties());
    }

    /** The connector's settings before these tests, put back for the tests that sign in after them. */
    private static Map<String, Object> before;

    @AfterAll
    static void stop() throws Exception {
        connector().getProperties().clear();
        connector().getProperties().putAll(before);
        // signed out, so that the next sign-in opens a connection to that test's server
        connector().onExit(true);
        server.stop();
    }

    @Test
    void generalSettingsAreKeptAfterARestart() throws Exception {
        open();
        TextField timeout = (TextField) byId("fx_tfNotificationTimeout");
        waitFor(() -> !timeout.getText().isEmpty());
        call(() -> {
            timeout.setText("15");
            return null;
        });
        click(byId("fx_hbSidePane"), MouseEvent.MOUSE_CLICKED);
        click(byId("fx_tsOpenUrlInExternalBrowser"), MouseEvent.MOUSE_CLICKED);
        click(byId("fx_tsMuteAllGroupChatNotification"), MouseEvent.MOUSE_CLICKED);
        click(byId("fx_tsRecordCalls"), MouseEvent.MOUSE_CLICKED);
        save(() -> Integer.valueOf(15).equals(connector().getProperty("notification_timeout")));

        ClientConnector restarted = restarted();
        assertEquals(SettingsController.SHOW_SIDE_POPUP, restarted.getProperty(Constants.SHOW_POPUP));
        assertEquals(true, restarted.getProperty(Constants.OPEN_URL_IN_EB));
        assertEquals(true, restarted.getProperty("disableGroupChatNotification"));
        assertEquals(true, restarted.getOptions().get("recording"));

        open();
        TextField shown = (TextField) byId("fx_tfNotificationTimeout");
        waitFor(() -> "15".equals(shown.getText()));
        assertTrue(((MyRadioButton) byId("fx_hbSidePane")).isSelected());
        assertTrue(((MyToggleSwitch) byId("fx_tsRecordCalls")).isSelected());
        close();
    }

    @Test
    void audioSettingsAreKeptWithTheDevicesThisMachineLists() throws Exception {
        open();
        click(byId("fx_lbAudio"), MouseEvent.MOUSE_CLICKED);
        waitFor(() -> byId("fx_slJitterBuffer") != null && connector().getPhoneDevice() != null);
        MySliderPane jitter = (MySliderPane) byId("fx_slJitterBuffer");
        MySliderPane aec = (MySliderPane) byId("fx_slAEC");
        waitFor(() -> jitter.getValue() > 0);
        call(() -> {
            jitter.setValue(300);
            aec.setValue(200);
            return null;
        });
        save(() -> Integer.valueOf(300).equals(connector().getProperty("minjitter")));

        List<String> speakers = Collections.list(connector().getPhoneDevice().getAudioSourceLines())
                .stream().map(Object::toString).toList();
        ClientConnector restarted = restarted();
        assertEquals(200, restarted.getProperty("AEC tail"));
        assertEquals(speakers.isEmpty() ? "" : speakers.get(0), restarted.getProperty("Speaker device"));

        open();
        click(byId("fx_lbAudio"), MouseEvent.MOUSE_CLICKED);
        waitFor(() -> byId("fx_slJitterBuffer") != null && ((MySliderPane) byId("fx_slJitterBuffer")).getValue() == 300);
        close();
    }

    @Test
    void videoSettingsAreKeptWhenTheServerAllowsVideo() throws Exception {
        open();
        click(byId("fx_lbVideo"), MouseEvent.MOUSE_CLICKED);
        waitFor(() -> byId("fx_vbBitrate") != null && !((Parent) byId("fx_vbBitrate")).getChildrenUnmodifiable().isEmpty());
        MyComboBox bitrate = (MyComboBox) ((Parent) byId("fx_vbBitrate")).getChildrenUnmodifiable().get(0);
        call(() -> {
            bitrate.setSelectedItem("1024000");
            return null;
        });
        MyToggleSwitch restricted = (MyToggleSwitch) byId("fx_tsRestricted");
        boolean wasRestricted = restricted.isSelected();
        click(restricted, MouseEvent.MOUSE_CLICKED);
        save(() -> "1024000".equals(connector().getProperty("Video bitrate")));
        ClientConnector restarted = restarted();
        assertEquals("1024000", restarted.getProperty("Video bitrate"));
        assertEquals(!wasRestricted, restarted.getProperty("Video capabilities").toString().contains("428014"));

        open();
        click(byId("fx_lbVideo"), MouseEvent.MOUSE_CLICKED);
        waitFor(() -> byId("fx_vbBitrate") != null && !((Parent) byId("fx_vbBitrate")).getChildrenUnmodifiable().isEmpty());
        assertEquals("1024000", ((MyComboBox) ((Parent) byId("fx_vbBitrate")).getChildrenUnmodifiable().get(0)).getSelectedItem());
        assertEquals(!wasRestricted, ((MyToggleSwitch) byId("fx_tsRestricted")).isSelected());
        close();
    }

    @Test
    void pbxOptionsAreSavedOnTheServerAndReadBack() throws Exception {
        PBXOptionsController pbx = openPbxOptions(open());
        call(() -> {
            pbx.getFx_tsUnconditional().setSelectedWithAction(true);
            pbx.getFx_tfUnconditional().setText("102");
            pbx.getFx_tsBusyLines().setSelectedWithAction(true);
            pbx.getFx_tfBusyLines().setText("103");
            pbx.getFx_tfLinesCount().setText("2");
            pbx.getFx_ibVoiceMail().setSelectedWithAction(true);
            pbx.getFx_tsCallWaiting().setSelectedWithAction(false);
            pbx.getFx_tsAutoCallPicUp().setSelectedWithAction(true);
            return null;
        });
        waitFor(() -> "103".equals(pbx.getFx_tfBusyLines().getText()));
        save(() -> "102".equals(connector().getOptions().get("fwdallnumber")));

        ClientConnector restarted = restarted();
        Map<String, Object> options = restarted.getOptions();
        assertEquals(true, options.get("fwdall"));
        assertEquals("103", options.get("fwdbusynumber"));
        assertEquals(true, options.get("voicemail"));
        assertEquals(false, options.get("CallWaiting"));
        assertEquals(2, options.get("Incoming lines"));
        assertEquals(true, restarted.getProperty("Auto answer"));

        PBXOptionsController reopened = openPbxOptions(open());
        waitFor(() -> "102".equals(reopened.getFx_tfUnconditional().getText()));
        assertTrue(reopened.getFx_tsUnconditional().isSelected());
        assertEquals("2", reopened.getFx_tfLinesCount().getText());
        close();
    }

    @Test
    void autoAnswerAndIncomingLinesTakeEffectOnTheNextCalls() throws Exception {
        PBXOptionsController pbx = openPbxOptions(open());
        call(() -> {
            pbx.getFx_tsAutoCallPicUp().setSelectedWithAction(true);
            pbx.getFx_tfAutoCallPicUp().setText("1");
            pbx.getFx_tfLinesCount().setText("1");
            return null;
        });
        save(() -> Integer.valueOf(1).equals(connector().getProperty("Auto answer delay")));

        ClientConnector bob = signedIn("bob", "bob102");
        ClientConnector carol = signedIn("carol", "carol103");
        bob.makeCall("101");
        LineInfo alice = connector().getLines().get(0);
        waitFor(() -> alice.getState() == 3 && bob.getLines().get(0).getState() == 3);
        carol.makeCall("101");
        Thread.sleep(1500);
        assertEquals(0, carol.getLines().get(0).getState());
        assertTrue(connector().getLines().stream().skip(1).allMatch(l -> l.getState() == 0));
        bob.dropCall(bob.getLines().get(0));
        waitFor(() -> alice.getState() == 0);
    }

    @Test
    void aGreetingOnTheServerIsShownAndDeleted() throws Exception {
        File wav = Files.createTempFile("greeting", ".wav").toFile();
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
                AudioFileFormat.Type.WAVE, wav);
        connector().setVoicemailPrompt(wav);

        openPbxOptions(open());
        waitFor(() -> byType(GreetingViewer.class) != null);
        click(withText(ClientSingleton.getInstance().getString("group_menu2")), MouseEvent.MOUSE_PRESSED);
        waitFor(() -> withText(ClientSingleton.getInstance().getString("yes")) != null);
        click(withText(ClientSingleton.getInstance().getString("yes")), MouseEvent.MOUSE_PRESSED);
        waitFor(() -> connector().getVoicemailPrompt() == null);
        waitFor(() -> byType(GreetingViewer.class) == null);
        close();
    }

    @Test
    void everyPbxOptionsSwitchShowsBesideItsWholeLabelAndIsColouredWhenOn() throws Exception {
        PBXOptionsController pbx = openPbxOptions(open());
        call(() -> {
            pbx.getFx_tsCallWaiting().setSelectedWithAction(true);
            return null;
        });
        Thread.sleep(400);
        call(() -> {
            List<Node> nodes = new ArrayList<>(List.of(current.getScene().getRoot()));
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.get(i) instanceof Parent p) nodes.addAll(p.getChildrenUnmodifiable());
            }
            for (Node node : nodes) {
                if (!(node instanceof MyToggleSwitch) || !node.isVisible()) continue;
                // the switch with its thumb, in either state
                Bounds bounds = node.localToScene(node.getBoundsInLocal());
                assertTrue(bounds.getMinX() >= 0 && bounds.getMaxX() <= current.getScene().getWidth(), node.getId());
                for (Node label : nodes) {
                    if (label instanceof Labeled l && label.isVisible()) {
                        assertFalse(bounds.intersects(label.localToScene(label.getBoundsInLocal())), node.getId() + " covers " + l.getText());
                    }
                }
            }
            // the theme's button colour, which MyToggleSwitch takes from the theme file's buttonBackgroundStyle
            assertEquals(Color.web(ClientSingleton.getInstance().getStyleValue(Constants.BUTTON_BACKGROUND_STYLE)),
                    pbx.getFx_tsCallWaiting().getBackground().getFills().get(0).getFill());
            return null;
        });
        close();
    }

    // ------------------------------------------------------------------ rules the options rest on

    @Test
    void aForwardWithoutANumberIsSavedAsOffButNoAnswerKeepsItsSwitch() throws Exception {
        PBXOptionsController pbx = openPbxOptions(open());
        call(() -> {
            pbx.getFx_tsNotRegistered().setSelectedWithAction(true);
            pbx.getFx_tfNotRegistered().setText("");
            pbx.getFx_tsNotAnswered().setSelectedWithAction(true);
            pbx.getFx_tfNotAnswered().setText("");
            return null;
        });
        save(() -> Boolean.TRUE.equals(connector().getOptions().get("fwdnans")));
        Map<String, Object> options = connector().getOptions();
        assertEquals(false, options.get("fwdnreg"));
        assertEquals("", options.get("fwdnregnumber"));
        assertEquals("", options.get("fwdnansnumber"));
    }

    @Test
    void aLineCountAboveTheChannelsFallsBackToAllChannels() throws Exception {
        PBXOptionsController pbx = openPbxOptions(open());
        int channels = connector().getPhoneDevice().getLineChannels().size();
        call(() -> {
            pbx.getFx_tfLinesCount().end();
            pbx.getFx_tfLinesCount().replaceSelection("9");
            return null;
        });
        assertEquals(String.valueOf(channels), pbx.getFx_tfLinesCount().getText());
        int timeout = 40 + (int) (System.nanoTime() % 50);
        call(() -> {
            pbx.getFx_tfLinesCount().setText("0");
            pbx.getFx_tfNotAnsweredTime().setText(String.valueOf(timeout));
            return null;
        });
        save(() -> Integer.valueOf(timeout).equals(connector().getOptions().get("fwdtimeout")));
        assertEquals(channels, connector().getOptions().get("Incoming lines"));
    }

    @Test
    void numberFieldsTakeOnlyDigitsAndAnEmptyTimeoutSavesTheDefault() throws Exception {
        open();
        TextField timeout = (TextField) byId("fx_tfNotificationTimeout");
        waitFor(() -> !timeout.getText().isEmpty());
        List<String> typed = new ArrayList<>();
        call(() -> {
            timeout.addEventHandler(KeyEvent.KEY_TYPED, e -> typed.add(e.getCharacter()));
            for (String character : new String[]{"a", "7", "-", "#"}) {
                Event.fireEvent(timeout, new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED,
                        false, false, false, false));
            }
            return null;
        });
        assertEquals(List.of("7", "#"), typed);
        call(() -> {
            timeout.setText("");
            return null;
        });
        save(() -> Integer.valueOf(8).equals(connector().getProperty("notification_timeout")));
    }

    // ------------------------------------------------------------------ helpers

    private static ClientConnector signedIn(String login, String password) throws Exception {
        ClientConnector c = ClientConnector.getInstance("pbxtest", "");
        c.setServerAddress("demo.softphone.example");
        c.signIn(login, password.toCharArray(), null, false);
        return c;
    }

    private static ClientConnector connector() {
        return ClientSingleton.getInstance().getClientConnector().get();
    }

    /** What the program has after a restart: a new connector reads the properties file, then signs in. */
    private static ClientConnector restarted() throws Exception {
        // the home folder the running connector keeps its files in (home/.package/user/files)
        String home = System.getProperty("user.home");
        System.setProperty("user.home", new File(connector().getFilesDir()).getParentFile().getParentFile().getParent());
        ClientConnector c = null;
        try {
            // the running program writes the file just after it holds a value, and may be rewriting it this moment:
            // a restart reads it once it holds every plain value the program holds
            Map<String, Object> held = new HashMap<>(connector().getProperties());
            held.values().removeIf(v -> !(v instanceof String || v instanceof Boolean || v instanceof Integer));
            for (int i = 0; i < 100 && (c == null || !c.getProperties().entrySet().containsAll(held.entrySet())); i++) {
                if (c != null) Thread.sleep(50);
                c = ClientConnector.getInstance(ClientSingleton.getInstance().getPackageName(), "");
            }
        } finally {
            System.setProperty("user.home", home);
        }
        c.setServerAddress("demo.softphone.example");
        c.signIn("alice", "alice101".toCharArray(), null, false);
        return c;
    }

    /** The settings window opened last; lookups by id search it alone. */
    private static Window current;

    private static SettingsController open() throws Exception {
        List<Window> before = call(() -> new ArrayList<>(Window.getWindows()));
        SettingsController settings = call(() -> {
            SettingsController s = new SettingsController();
            s.show();
            return s;
        });
        waitFor(() -> newWindow(before) != null);
        current = newWindow(before);
        return settings;
    }

    private static Window newWindow(List<Window> before) {
        try {
            return call(() -> Window.getWindows().stream().filter(w -> w.isShowing() && !before.contains(w)).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    private static PBXOptionsController openPbxOptions(SettingsController settings) throws Exception {
        click(byId("fx_lbPBXOptions"), MouseEvent.MOUSE_CLICKED);
        Field f = SettingsController.class.getDeclaredField("pbxOptionsController");
        f.setAccessible(true);
        waitFor(() -> {
            try {
                PBXOptionsController c = (PBXOptionsController) f.get(settings);
                return c != null && c.getFx_tfLinesCount() != null && !c.getFx_tfLinesCount().getText().isEmpty();
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        Thread.sleep(200);
        return (PBXOptionsController) f.get(settings);
    }

    /** The values are written off the FX thread, so wait until saved says so. */
    private static void save(BooleanSupplier saved) throws Exception {
        click(byId("fx_SaveButton"), MouseEvent.MOUSE_PRESSED);
        waitFor(saved);
    }

    private static void close() throws Exception {
        click(byId("fx_CloseStage"), MouseEvent.MOUSE_PRESSED);
    }

    /** A mouse event of the given type on the node's innermost first child, so it reaches every handler on the way up. */
    private static void click(Node node, EventType<MouseEvent> type) throws Exception {
        assertNotNull(node);
        // not waited for: a click may open a dialog that waits for an answer
        Platform.runLater(() -> {
            Node target = node;
            while (target instanceof Parent && !((Parent) target).getChildrenUnmodifiable().isEmpty()) {
                target = ((Parent) target).getChildrenUnmodifiable().get(0);
            }
            Event.fireEvent(target, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
        });
        call(() -> null);
    }

    private static Node byId(String id) {
        return find(n -> id.equals(n.getId()) && n.getScene() != null && n.getScene().getWindow() == current);
    }

    private static Node byType(Class<?> type) {
        return find(type::isInstance);
    }

    private static Node withText(String text) {
        return find(n -> (n instanceof Labeled && text.equals(((Labeled) n).getText()))
                || (n instanceof Text && text.equals(((Text) n).getText())));
    }

    /** The first node in a showing window that matches; null when none does. */
    private static Node find(Predicate<Node> matching) {
        try {
            return call(() -> {
                List<Node> nodes = new ArrayList<>();
                Window.getWindows().forEach(w -> {
                    if (w.isShowing() && w.getScene() != null) nodes.add(w.getScene().getRoot());
                });
                while (!nodes.isEmpty()) {
                    Node node = nodes.remove(0);
                    if (matching.test(node)) return node;
                    if (node instanceof Parent) nodes.addAll(((Parent) node).getChildrenUnmodifiable());
                }
                return null;
            });
        } catch (Exception e) {
            return null;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
