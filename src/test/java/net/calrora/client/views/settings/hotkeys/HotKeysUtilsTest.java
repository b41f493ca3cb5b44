package net.calrora.client.views.settings.hotkeys;

import static net.calrora.client.HeadlessFx.call;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;

/**
 * Hot keys as the settings rows take them: the edit button opens the key field, the keys held when the first one
 * is released become the binding, Save writes the per-user file and registers the keys on the main window.
 */
@ExtendWith(SignedInApp.class)
class HotKeysUtilsTest {

    private static final int OPEN_KEYPAD_ROW = 1;

    @BeforeAll
    static void signedIn() throws Exception {
        // the main window, where the keys are registered, is loaded after the sign-in
        for (int i = 0; i < 600 && ClientSingleton.getInstance().getParentWindow().getScene() == null; i++) Thread.sleep(50);
        assertNotNull(ClientSingleton.getInstance().getParentWindow().getScene());
    }

    @AfterAll
    static void stop() throws Exception {
        // signed out, so that the next sign-in opens a connection to that test's server
        ClientSingleton.getInstance().getClientConnector().get().onExit(true);
    }

    @Test
    void aChangedKeyIsSavedAndWorksInTheMainWindowAfterARestart() throws Exception {
        assertEquals("SHIFT+CTRL+P", bind(OPEN_KEYPAD_ROW, KeyCode.CONTROL, KeyCode.SHIFT, KeyCode.P));
        HotKeysUtils.getInstance().saveHotKeys();

        KeyCombination changed = new KeyCodeCombination(KeyCode.P, KeyCombination.SHIFT_DOWN, KeyCombination.CONTROL_DOWN);
        Scene main = ClientSingleton.getInstance().getParentWindow().getScene();
        waitFor(() -> main.getAccelerators().containsKey(changed));
        call(() -> {
            main.getAccelerators().get(changed).run();
            return null;
        });

        // a restart reads the bindings back from the per-user file
        Field instance = HotKeysUtils.class.getDeclaredField("hotKeysUtils");
        instance.setAccessible(true);
        instance.set(null, null);
        Scene scene = call(() -> new Scene(new Group()));
        HotKeysUtils.getInstance().addHotKey(scene, HotKeysUtils.OPEN_KEYPAD, () -> { });
        assertTrue(scene.getAccelerators().containsKey(changed));
        assertEquals("SHIFT+CTRL+P", title(row(OPEN_KEYPAD_ROW)));
    }

    @Test
    void modifiersAreNamedInOneOrderAndOnlyTheFirstMainKeyCounts() throws Exception {
        assertEquals("SHIFT+CTRL+ALT+K", bind(5, KeyCode.K, KeyCode.ALT, KeyCode.CONTROL, KeyCode.SHIFT));
        assertTrue(registered(HotKeysUtils.CREATE_NEW_CONTACT).containsKey(new KeyCodeCombination(KeyCode.K,
                KeyCombination.SHIFT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.ALT_DOWN)));

        assertEquals("CTRL+A", bind(5, KeyCode.CONTROL, KeyCode.A, KeyCode.B));
        assertTrue(registered(HotKeysUtils.CREATE_NEW_CONTACT).containsKey(new KeyCodeCombination(KeyCode.A,
                KeyCombination.CONTROL_DOWN)));
    }

    @Test
    void aKeyWithoutAModifierIsNotUsedAndTheDefaultStays() throws Exception {
        assertEquals("Q", bind(2, KeyCode.Q));
        var accelerators = registered(HotKeysUtils.SHOW_CONVERSATION_PROFILE);
        assertTrue(accelerators.containsKey(new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN)));
        assertFalse(accelerators.containsKey(new KeyCodeCombination(KeyCode.Q)));
    }

    @Test
    void aPressedCombinationMatchesASavedBindingOnlyWithExactlyItsModifiers() throws Exception {
        bind(12, KeyCode.ALT, KeyCode.H);
        HotKeysUtils keys = HotKeysUtils.getInstance();
        assertTrue(keys.receiveKeyCodCombination(false, false, true, KeyCode.H.getCode()));
        assertFalse(keys.receiveKeyCodCombination(true, false, true, KeyCode.H.getCode()));
        assertFalse(keys.receiveKeyCodCombination(false, false, false, KeyCode.H.getCode()));
        assertFalse(keys.receiveKeyCodCombination(false, false, true, -12345));
    }

    // ------------------------------------------------------------------ helpers

    private static javafx.collections.ObservableMap<KeyCombination, Runnable> registered(String action) throws Exception {
        return call(() -> {
            Scene scene = new Scene(new Group());
            HotKeysUtils.getInstance().addHotKey(scene, action, () -> { });
            return scene.getAccelerators();
        });
    }

    /** A settings row for the action at index, as HotKeysUtils builds it. */
    private static GridPane row(int index) throws Exception {
        return call(() -> {
            GridPane grid = new GridPane();
            HotKeysUtils.getInstance().addHotKayPane(grid, index);
            return grid;
        });
    }

    private static String title(GridPane grid) throws Exception {
        return call(() -> {
            for (Node n : all(grid)) if (n instanceof MyLabel && n.getId() != null) return ((MyLabel) n).getText();
            return null;
        });
    }

    /** Edits the row at index: the edit button, the keys pressed in order, then the last one released. */
    private static String bind(int index, KeyCode... keys) throws Exception {
        GridPane grid = row(index);
        call(() -> {
            ImageButton edit = (ImageButton) grid.getChildren().stream().filter(n -> n instanceof ImageButton).findFirst().orElseThrow();
            Node target = edit;
            while (target instanceof Parent && !((Parent) target).getChildrenUnmodifiable().isEmpty()) {
                target = ((Parent) target).getChildrenUnmodifiable().get(0);
            }
            Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
        TextField field = call(() -> (TextField) all(grid).stream().filter(n -> n instanceof TextField).findFirst().orElse(null));
        assertNotNull(field);
        call(() -> {
            for (KeyCode key : keys) {
                Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            }
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", keys[keys.length - 1], false, false, false, false));
            return null;
        });
        assertNull(call(() -> all(grid).stream().filter(n -> n instanceof TextField).findFirst().orElse(null)));
        return title(grid);
    }

    private static List<Node> all(Parent root) {
        List<Node> found = new ArrayList<>();
        List<Node> todo = new ArrayList<>(root.getChildrenUnmodifiable());
        while (!todo.isEmpty()) {
            Node n = todo.remove(0);
            found.add(n);
            if (n instanceof Parent) todo.addAll(((Parent) n).getChildrenUnmodifiable());
        }
        return found;
    }

}
