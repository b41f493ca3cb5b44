package net.calrora.client;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.connector.ClientSingleton;

/**
 * The tray icon's status menu (UserClient.showStatusMenu, built with TrayMenu): open the window,
 * the presence states with the current one checked, exit.
 */
@ExtendWith(SignedInApp.class)
class TrayStatusMenuTest {

    @Test
    void theStatusMenuShowsAndSetsThePresence() throws Exception {
        waitFor(() -> ClientSingleton.getInstance().getCurrentClientState() == 1);
        // the menu is kept as it opens: it hides itself once its nearly invisible owner loses the focus.
        // Headless, with no window manager, every pulse paints every window and fails on one with no scene (that
        // owner), which can stall the FX thread: the owner gets an empty scene.
        ListChangeListener<Window> opened = c -> {
            while (c.next()) c.getAddedSubList().forEach(w -> {
                if (!(w instanceof Popup)) return;
                menu = (Popup) w;
                Window owner = menu.getOwnerWindow();
                if (owner instanceof Stage && owner.getScene() == null) ((Stage) owner).setScene(new Scene(new Group()));
            });
        };
        HeadlessFx.run(() -> Window.getWindows().addListener(opened));
        Platform.runLater(() -> UserClient.showStatusMenu(100, 100));
        waitFor(() -> item("Open") != null);
        assertNotNull(item("Exit"));
        assertTrue(checkBox("Online").isSelected());
        assertFalse(checkBox("Busy").isSelected());
        assertFalse(checkBox("At the desk phone").isSelected());

        // Busy reaches the server: bob sees alice busy
        CheckBox busy = checkBox("Busy");
        Platform.runLater(() -> Event.fireEvent(busy, press()));
        waitFor(() -> bob.getContact("alice").getState() == 3);
        waitFor(() -> ClientSingleton.getInstance().getCurrentClientState() == 3);
    }

    private static Popup menu;

    private static Label item(String title) {
        try {
            return menu == null ? null : HeadlessFx.call(() -> (Label) menu.getContent().get(0).lookupAll(".label").stream()
                    .filter(l -> title.equals(((Label) l).getText())).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    private static CheckBox checkBox(String title) throws InterruptedException {
        waitFor(() -> item(title) != null);
        Label label = item(title);
        for (Node n = label; n != null; n = n.getParent()) {
            if (n instanceof CheckBox) return (CheckBox) n;
        }
        return null;
    }

    private static MouseEvent press() {
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }
}
