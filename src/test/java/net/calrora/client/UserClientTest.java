package net.calrora.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;

/**
 * The start: UserClient.start sets up the singleton, the strings and the main stage, then shows the
 * registration (sign-in) popup.
 */
class UserClientTest {

    @BeforeAll
    static void startFx() throws Exception {
        HeadlessFx.start();
    }

    @Test
    void startShowsTheRegistrationPopupOverTheTransparentMainStage() throws Exception {
        Stage stage = HeadlessFx.call(() -> {
            Stage s = new Stage();
            new UserClient().start(s);
            return s;
        }, 20);

        ClientSingleton app = ClientSingleton.getInstance();
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals(app.getPackageName(), stage.getTitle());
        assertEquals("Sign in", app.getString("login_sign_in"));

        Stage popup = HeadlessFx.call(() -> app.getMainViewModel().getRegistrationStage());
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertEquals(app.getPackageName() + " registration", popup.getTitle());
        assertNotNull(popup.getScene().lookup("#fx_etDomain"));
    }
}
