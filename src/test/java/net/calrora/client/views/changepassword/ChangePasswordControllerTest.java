package net.calrora.client.views.changepassword;

import static net.calrora.client.HeadlessFx.call;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;

/** Menu → Change password: the popup as the user fills it in and clicks Save. */
@ExtendWith(SignedInApp.class)
class ChangePasswordControllerTest {

    @BeforeAll
    static void start() throws Exception {
        // the popup opens over the main window, which the sign-in loads
        waitFor(() -> ClientSingleton.getInstance().getParentWindow().getScene() != null);
    }

    @AfterAll
    static void stop() throws Exception {
        SignedInApp.bob.onExit(false);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = ChangePasswordController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void save(String oldPassword, String newPassword, String confirm) throws Exception {
        Button save = call(() -> {
            ChangePasswordController popup = new ChangePasswordController();
            ((PasswordField) field(popup, "fx_etOldPass")).setText(oldPassword);
            ((PasswordField) field(popup, "fx_etNewPass")).setText(newPassword);
            ((PasswordField) field(popup, "fx_etConfirmPass")).setText(confirm);
            return (Button) field(popup, "fx_btnSave");
        });
        // not waited for: a refused change opens an alert that waits for the user
        Platform.runLater(() -> Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null)));
        call(() -> null); // after the click has been handled
    }

    private static Node shown(String text) {
        return SignedInApp.shown(Node.class, n -> n.isVisible()
                && (n instanceof Labeled && ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(text)
                || n instanceof Text && ((Text) n).getText() != null && ((Text) n).getText().contains(text)));
    }

    @Test
    void aWrongOldPasswordIsShownAndTheNewPasswordSignsInNextTime() throws Exception {
        save("not-my-password", "s3cret", "s3cret");
        waitFor(() -> shown("wrong password") != null);
        Node alert = shown("wrong password");
        call(() -> {
            alert.getScene().getWindow().hide();
            return null;
        });

        save("alice101", "s3cret", "s3cret");
        ClientSingleton app = ClientSingleton.getInstance();
        app.getClientConnector().get().onExit(false);
        app.setNotRegistered(true);
        app.signIn("alice", "alice101", false);
        assertFalse(app.isRegistered());
        app.signIn("alice", "s3cret", false);
        waitFor(app::isRegistered);
        assertNotNull(app.getClientConnector().get().getUserInfo(false));
    }
}
