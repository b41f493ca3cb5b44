package net.calrora.client.views.mainview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.GenericStyledArea;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.stage.ResizeHelper;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.notification.NotificationPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.server.PbxServer;
import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;

/**
 * The main window jobs as a user runs them: alice signs in to the stand-in server through ClientSingleton and works
 * the main window (found by its node ids, driven by mouse and key events); bob is a second client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainViewJobsTest {

    private static PbxServer server;
    private static ClientConnector bob;
    private static ClientSingleton app;

    @BeforeAll
    static void signIn() throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/pbx-users.json")));
        data.remove("trunks"); // a typed number is dialled at once, with no trunk to choose
        server = new PbxServer(data);
        app = SignedInApp.startApp(server);
        Platform.setImplicitExit(false); // as the program's start does: a hidden window is no exit
        Thread.sleep(1500); // createClientConnector puts the app's listeners on the connector just after making it
        app.setProperty("domain", "demo");
        app.signIn("alice", "alice101", false);
        waitFor(() -> fx(() -> main("#fx_tfSearch") != null));

        bob = ClientConnector.getInstance("mainviewtest", "");
        bob.setServerAddress("demo.softphone.example");
        bob.signIn("bob", "bob102".toCharArray(), null, false);
    }

    @AfterAll
    static void stop() throws Exception {
        bob.onExit(false);
        server.stop();
    }

    // ─── B1 ─────────────────────────────────────────────────────────────

    @Test
    @Order(1)
    void theTabBarSwitchesTabsAndTheTitleButtonsChangeTheWindow() throws Exception {
        String[][] tabs = {{"#fx_vbTabContact", "Users"}, {"#fx_vbTabSession", "Chats"}, {"#fx_vbTabCall", "Calls"},
                {"#fx_vbTabContact_NA", "Contacts"}, {"#fx_vbTabSpeedDial", "Speed dial"}};
        for (String[] tab : tabs) {
            fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main(tab[0])));
            assertEquals(tab[1], fx(() -> ((Labeled) main("#fx_lbTitle")).getText()));
        }

        Stage stage = app.getParentWindow();
        double wide = stage.getWidth();
        List<Node> buttons = fx(() -> ((Pane) ((Pane) main("#fx_WinTopButtonsPane")).getChildren().get(0)).getChildren());
        Node switchView = buttons.get(0), min = buttons.get(1), max = buttons.get(2), close = buttons.get(3);

        fx(() -> mouse(MouseEvent.MOUSE_CLICKED, switchView));
        waitFor(() -> Math.abs(stage.getWidth() - (Constants.TABS_MENU_PANE_WIDTH + Constants.TABS_PANE_WIDTH + 2 * Constants.SHADOW_PADDING)) < 1);
        fx(() -> mouse(MouseEvent.MOUSE_CLICKED, switchView));
        waitFor(() -> Math.abs(stage.getWidth() - wide) < 1);

        Rectangle2D before = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // the title buttons lie inside the window's shadow margin, so pointing at one is no resize
        fx(() -> mouse(MouseEvent.MOUSE_MOVED, ((ImageButton) max).getChildren().get(0)));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, ((ImageButton) max).getChildren().get(0)));
        assertBounds(ResizeHelper.getScreen(stage).getVisualBounds(), stage);
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, ((ImageButton) max).getChildren().get(0)));
        assertBounds(before, stage);

        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, ((ImageButton) min).getChildren().get(0)));
        waitFor(stage::isIconified);
        fx(() -> {
            stage.setIconified(false);
            return null;
        });

        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, ((ImageButton) close).getChildren().get(0)));
        waitFor(() -> !stage.isShowing());
        fx(() -> {
            app.showWindow();
            return null;
        });
        waitFor(stage::isShowing);
    }

    // ─── B2 ─────────────────────────────────────────────────────────────

    @Test
    @Order(2)
    void theSearchTabFindsAMessageAndEnterInAnotherTabCallsTheTypedNumber() throws Exception {
        bob.sendMessage("the coffee machine is fixed", bob.getSession(bob.getContact("alice")));
        bob.sendMessage("the quarterly budget is ready", bob.getSession(bob.getContact("alice")));
        waitFor(() -> app.getSessionInfoStream().anyMatch(s -> s.getMessages().size() > 1));

        ImageButton searchTab = fx(() -> (ImageButton) ((Pane) main("#fx_hbTitle")).getChildren().get(1));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, searchTab.getChildren().get(0)));
        type("quarterly");
        waitFor(() -> fx(() -> find(app.getParentWindow().getScene().getRoot(), textContaining("budget is ready")) != null));
        // only the matching message is a result, not every message of its chat
        assertNull(fx(() -> find(app.getParentWindow().getScene().getRoot(), textContaining("coffee machine"))));

        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabSession")));
        type("102");
        LineInfo bobLine = bob.getLines().get(0);
        waitFor(() -> bobLine.getState() == 2);
        bob.dropCall(bobLine);
        waitFor(() -> bobLine.getState() == 0);
    }

    // ─── B3 ─────────────────────────────────────────────────────────────

    @Test
    @Order(4)
    void eachItemOfTheCreateMenuOpensItsScreen() throws Exception {
        ImageButton create = fx(() -> (ImageButton) main("#fx_ivCreateMenu"));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, create.getChildren().get(0)));
        ContextMenu menu = fx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .findFirst().orElse(null));
        assertNotNull(menu);
        assertEquals(5, menu.getItems().size());
        fx(() -> {
            menu.hide();
            return null;
        });
        for (int i = 0; i < menu.getItems().size(); i++) {
            List<Window> before = fx(MainViewJobsTest::showingWindows);
            int item = i;
            fx(() -> {
                menu.getItems().get(item).fire();
                return null;
            });
            waitFor(() -> fx(() -> showingWindows().size() > before.size()));
            fx(() -> {
                showingWindows().stream().filter(w -> !before.contains(w)).forEach(Window::hide);
                return null;
            });
        }
    }

    // ─── B4 ─────────────────────────────────────────────────────────────

    @Test
    @Order(7)
    void busyChosenInTheMenuTabIsSeenByBob() throws Exception {
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabMenu")));
        MyComboBox states = fx(() -> (MyComboBox) main("#fx_cbState"));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, find(states, n -> n instanceof Pane && n.getParent() == states)));
        Node busy = waitForNode(() -> popupNode(n -> n instanceof Labeled && "Busy".equals(n.getId())));
        fx(() -> mouse(MouseEvent.MOUSE_CLICKED, busy));
        waitFor(() -> bob.getContact("alice").getState() == 3);
    }

    // ─── B5 ─────────────────────────────────────────────────────────────

    @Test
    @Order(5)
    void aCustomPageFromTheServerOpensInAWebView() throws Exception {
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabMenu")));
        Node page = waitForNode(() -> find(app.getParentWindow().getScene().getRoot(), n -> "https://portal.demo.test/".equals(n.getId())));
        fx(() -> mouse(MouseEvent.MOUSE_CLICKED, page));
        WebView webView = (WebView) waitForNode(() -> find(app.getParentWindow().getScene().getRoot(), n -> n instanceof WebView));
        waitFor(() -> fx(() -> "https://portal.demo.test/".equals(webView.getEngine().getLocation())));
    }

    // ─── B6 ─────────────────────────────────────────────────────────────

    @Test
    @Order(6)
    void theServerOffersNoNewerFilesSoNoUpdatesItemIsShown() throws Exception {
        assertTrue(app.getUpdatesList().isEmpty());
        assertFalse(app.isHasUpdates());
        assertNull(fx(() -> find(app.getParentWindow().getScene().getRoot(), textContaining(app.getString("updates_available_item")))));
    }

    // ─── B8 ─────────────────────────────────────────────────────────────

    @Test
    @Order(3)
    void aNewMessageAndABlfChangeFromBobPopUpNotifications() throws Exception {
        bob.sendMessage("see you at the standup", bob.getSession(bob.getContact("alice")));
        waitFor(() -> fx(() -> find(Notification.getInstance(null), textContaining("see you at the standup")) != null));

        assertTrue(app.getClientConnector().get().getContactInfo("blf-alice-102").isBlf());
        bob.setState(3, "");
        waitFor(() -> fx(() -> find(Notification.getInstance(null), textContaining("Bob Baker : status changed to ON")) != null));
    }

    // ─── B7 ─────────────────────────────────────────────────────────────

    // ─── rules the jobs rest on ─────────────────────────────────────────

    @Test
    @Order(8)
    void noPopUpWhileBusyAndAGroupMessageNamesItsGroupNotAPersonalChat() throws Exception {
        // alice is busy since the presence job
        bob.sendMessage("are you free?", bob.getSession(bob.getContact("alice")));
        waitFor(() -> app.getSessionInfoStream().anyMatch(s -> s.getMessages().stream().anyMatch(m -> "are you free?".equals(m.getContent()))));
        Thread.sleep(1000);
        assertNull(fx(() -> find(Notification.getInstance(null), textContaining("are you free?"))));

        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabMenu")));
        MyComboBox states = fx(() -> (MyComboBox) main("#fx_cbState"));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, find(states, n -> n instanceof Pane && n.getParent() == states)));
        Node online = waitForNode(() -> popupNode(n -> n instanceof Labeled && "Online".equals(n.getId())));
        fx(() -> mouse(MouseEvent.MOUSE_CLICKED, online));
        waitFor(() -> app.getCurrentClientState() == 1);

        bob.sendMessage("lunch at noon", bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Lunch crew"));
        Node pane = waitForNode(() -> find(Notification.getInstance(null), n -> n instanceof NotificationPane
                && find(n, textContaining("lunch at noon")) != null));
        assertNotNull(fx(() -> find(pane, textContaining("Lunch crew"))));
        assertNull(fx(() -> find(pane, textContaining(app.getString("personal_message")))));
    }

    @Test
    @Order(9)
    void typingInAListTabOffersCallingAndEnterInTheSearchTabSearchesInstead() throws Exception {
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabSession")));
        fx(() -> {
            ((TextField) main("#fx_tfSearch")).setText("10");
            return null;
        });
        assertNotNull(fx(() -> main("#fx_ivSearchPhone")));
        fx(() -> {
            ((TextField) main("#fx_tfSearch")).setText("");
            return null;
        });
        assertNull(fx(() -> main("#fx_ivSearchPhone")));

        ImageButton searchTab = fx(() -> (ImageButton) ((Pane) main("#fx_hbTitle")).getChildren().get(1));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, searchTab.getChildren().get(0)));
        type("102");
        waitFor(() -> fx(() -> find(app.getParentWindow().getScene().getRoot(), textContaining("Bob Baker")) != null));
        Thread.sleep(500);
        assertEquals(0, bob.getLines().get(0).getState());

        // the search button again goes back to the tab shown before
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, searchTab.getChildren().get(0)));
        assertEquals(app.getString("tab_sessions"), fx(() -> ((Labeled) main("#fx_lbTitle")).getText()));
    }

    @Test
    @Order(10)
    void aBlfEntryReadsOffWhenItsUserIsIdleAgain() throws Exception {
        bob.setState(1, "");
        waitFor(() -> fx(() -> find(Notification.getInstance(null), textContaining("Bob Baker : status changed to OFF")) != null));
    }

    @Test
    @Order(11)
    void theChatsTabIsMarkedUntilItsChatsAreReadAndTheCallsTabAfterAMissedCall() throws Exception {
        // bob's chat and the Lunch crew group hold messages from the jobs above that alice has not opened
        waitFor(() -> fx(() -> marked("#fx_SessionsNewMessages")));
        assertFalse(fx(() -> marked("#fx_CallsNewMessages")));
        bob.makeCall("101");
        waitFor(() -> app.getClientConnector().get().getLines().stream().anyMatch(l -> l.getState() == 2)
                && bob.getLines().stream().anyMatch(l -> l.getState() != 0)); // each side's line comes by its own event
        bob.dropCall(bob.getLines().stream().filter(l -> l.getState() != 0).findFirst().get());
        waitFor(() -> fx(() -> marked("#fx_CallsNewMessages")));

        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabSession")));
        Predicate<String> unread = chat -> app.getSessionInfoStream().anyMatch(s -> chat.equals(s.toString()) && app.getNewMessagesCount(s) > 0);
        for (String chat : List.of("Lunch crew", "Bob Baker")) {
            // a click while the list is redrawn is dropped, for a user too
            for (int i = 0; i < 20 && unread.test(chat); i++) {
                Node name = waitForNode(() -> find(main("#fx_vbLists"), n -> n instanceof Labeled && chat.equals(((Labeled) n).getText())));
                fx(() -> mouse(MouseEvent.MOUSE_CLICKED, name));
                Thread.sleep(500);
            }
        }
        waitFor(() -> fx(() -> !main("#fx_SessionsNewMessages").isVisible()));
    }

    @Test
    @Order(20)
    void signingOutFromTheMenuTabGoesBackToTheSignInWindow() throws Exception {
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, main("#fx_vbTabMenu")));
        String signOut = app.getString("tab_menu_exit");
        Node item = waitForNode(() -> find(app.getParentWindow().getScene().getRoot(),
                n -> n instanceof HBox && find(n, textContaining(signOut)) != null && n.getParent().getId() != null
                        && n.getParent().getId().equals("fx_MenuPane")));
        Platform.runLater(() -> mouse(MouseEvent.MOUSE_CLICKED, item)); // the question waits for an answer
        Node confirm = waitForNode(() -> popupNode(n -> n.getClass().getSimpleName().equals("MyLabelButton")
                && find(n, textContaining(signOut)) != null));
        fx(() -> mouse(MouseEvent.MOUSE_PRESSED, confirm));
        waitFor(() -> !app.isRegistered());
        waitFor(() -> fx(() -> app.getMainViewModel().getRegistrationStage() != null
                && app.getMainViewModel().getRegistrationStage().isShowing()));
    }

    // ─── helpers ────────────────────────────────────────────────────────

    private static void assertBounds(Rectangle2D expected, Stage stage) {
        assertEquals(expected.getMinX(), stage.getX(), 1);
        assertEquals(expected.getMinY(), stage.getY(), 1);
        assertEquals(expected.getWidth(), stage.getWidth(), 1);
        assertEquals(expected.getHeight(), stage.getHeight(), 1);
    }

    private static <T> T fx(Callable<T> body) throws Exception {
        return Platform.isFxApplicationThread() ? body.call() : HeadlessFx.call(body, 20);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private interface NodeSource {
        Node get() throws Exception;
    }

    private static Node waitForNode(NodeSource source) throws Exception {
        for (int i = 0; i < 200; i++) {
            Node n = fx(source::get);
            if (n != null) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("no such node");
    }

    private static Node main(String id) {
        return app.getParentWindow().getScene() == null ? null : app.getParentWindow().getScene().lookup(id);
    }

    /** The tab's mark as drawn: shown, with a size and a fill. */
    private static boolean marked(String id) {
        Region mark = (Region) main(id);
        return mark.isVisible() && mark.getWidth() > 0 && mark.getBackground() != null && !mark.getBackground().getFills().isEmpty();
    }

    private static List<Window> showingWindows() {
        List<Window> list = new ArrayList<>();
        for (Window w : Window.getWindows()) if (w.isShowing()) list.add(w);
        return list;
    }

    private static Node popupNode(Predicate<Node> test) {
        for (Window w : showingWindows()) {
            if (w == app.getParentWindow() || w.getScene() == null) continue;
            Node n = find(w.getScene().getRoot(), test);
            if (n != null) return n;
        }
        return null;
    }

    private static Node find(Node node, Predicate<Node> test) {
        if (test.test(node)) return node;
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                Node found = find(child, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Predicate<Node> textContaining(String part) {
        return n -> n instanceof Labeled && ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(part)
                || n instanceof Text && ((Text) n).getText() != null && ((Text) n).getText().contains(part)
                || n instanceof GenericStyledArea && ((GenericStyledArea<?, ?, ?>) n).getText().contains(part);
    }

    /** The mouse event at the middle of the node, as the window (its resize border included) gets it. */
    private static Void mouse(EventType<MouseEvent> type, Node target) {
        Bounds b = target.localToScene(target.getBoundsInLocal());
        target.fireEvent(new MouseEvent(type, b.getCenterX(), b.getCenterY(), b.getCenterX(), b.getCenterY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
        return null;
    }

    /** Types the text into the search field and presses Enter there. */
    private static void type(String text) throws Exception {
        fx(() -> {
            TextField field = (TextField) main("#fx_tfSearch");
            field.setText("");
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }
}
