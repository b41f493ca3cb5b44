package net.calrora.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.jangassen.MenuToolkit;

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

    /**
     * macOS's Quit (nsmenufx's item, which calls Platform.exit) reaches JavaFX's stop: the program's exit runs once
     * (services closed, signed out) and the process ends. The program runs in a JVM of its own, see {@link QuitFromMacMenu}.
     */
    @Test
    void quitFromTheMacMenuRunsTheProgramsExitOnceAndEndsTheProcess() throws Exception {
        Path home = Files.createTempDirectory("quit-home");
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dglass.platform=Monocle",
                "-Dmonocle.platform=Headless", "-Dprism.order=sw", QuitFromMacMenu.class.getName());
        builder.environment().put("XDG_RUNTIME_DIR", home.toString());
        Process program = builder.redirectErrorStream(true).redirectOutput(home.resolve("log").toFile()).start();

        boolean ended = program.waitFor(30, TimeUnit.SECONDS);
        program.destroyForcibly();
        String log = Files.readString(home.resolve("log"));
        assertTrue(ended, log);
        assertEquals(0, program.exitValue());
        assertEquals(1, log.split("onExit keepToken = false", -1).length - 1);
        assertTrue(log.contains("All services was closed"));
    }

    /** The program launched as its main launches it; once the sign-in window shows, the macOS menu's Quit. */
    static class QuitFromMacMenu {
        public static void main(String[] args) throws Exception {
            new Thread(() -> Application.launch(UserClient.class)).start();
            for (int i = 0; i < 600 && !signInShows(); i++) Thread.sleep(50);
            Platform.runLater(() -> MenuToolkit.toolkit().createQuitMenuItem("Voxapp").fire());
        }

        private static boolean signInShows() {
            ClientSingleton app = ClientSingleton.getInstance();
            return app.getMainViewModel() != null && app.getMainViewModel().getRegistrationStage() != null
                    && app.getMainViewModel().getRegistrationStage().isShowing();
        }
    }
}
