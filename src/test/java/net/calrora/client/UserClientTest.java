package net.calrora.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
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
        System.setProperty("user.home", Files.createTempDirectory("userclient-home").toString());
        System.setProperty("testfx.robot", "glass");
        System.setProperty("testfx.headless", "true");
        System.setProperty("prism.order", "sw");
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    @Test
    void startShowsTheRegistrationPopupOverTheTransparentMainStage() throws Exception {
        CompletableFuture<Stage> started = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                new UserClient().start(stage);
                started.complete(stage);
            } catch (Throwable e) {
                started.completeExceptionally(e);
            }
        });
        Stage stage = started.get(20, TimeUnit.SECONDS);

        ClientSingleton app = ClientSingleton.getInstance();
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals(app.getPackageName(), stage.getTitle());
        assertEquals("Sign in", app.getString("login_sign_in"));

        CompletableFuture<Stage> registration = new CompletableFuture<>();
        Platform.runLater(() -> registration.complete(app.getMainViewModel().getRegistrationStage()));
        Stage popup = registration.get(10, TimeUnit.SECONDS);
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertEquals(app.getPackageName() + " registration", popup.getTitle());
        assertNotNull(popup.getScene().lookup("#fx_etDomain"));
    }
}
