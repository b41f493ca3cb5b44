package net.calrora.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.avatar.AvatarPane;

import smile.cti.client.ClientConnector;
import smile.cti.server.PbxServer;

/**
 * The program as it runs signed in: the stand-in PBX server in-process, the app signed in as alice
 * through ClientSingleton (main stage, services), and bob as a second client. A test class gets it with
 * {@code @ExtendWith(SignedInApp.class)}: started before its tests, stopped after them.
 */
public final class SignedInApp implements BeforeAllCallback, AfterAllCallback {

    private static PbxServer server;
    public static ClientConnector bob;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        stop();
    }

    public static void start() throws Exception {
        ClientSingleton app = startApp(PbxServer.fromFile(Path.of("stubs/pbx-users.json")));
        app.setProperty("domain", "demo");
        app.signIn("alice", "alice101", false);
        waitFor(app::isRegistered);

        bob = ClientConnector.getInstance("pbxtest", "");
        bob.setServerAddress("demo.softphone.example");
        bob.signIn("bob", "bob102".toCharArray(), null, false);
    }

    /**
     * The given stand-in PBX server started and the app set up the way the program starts (strings, main stage,
     * connector to that server), in a home folder of its own; not signed in yet.
     */
    public static ClientSingleton startApp(PbxServer pbx) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("signed-in-home").toString());
        HeadlessFx.start();
        server = pbx;
        System.setProperty(ClientConnector.SERVER_SETTING, "localhost:" + server.start(0));

        ClientSingleton app = ClientSingleton.getInstance();
        app.initializing();
        app.setResourceBundle(ResourceBundle.getBundle(UserClient.STRINGS_BUNDLE));
        HeadlessFx.run(() -> app.initMainController(new Stage()));
        app.initClientConnector();
        waitFor(() -> app.getClientConnector().isPresent());
        // createClientConnector sets the connector first, then its listeners
        Thread.sleep(1000);
        return app;
    }

    public static void stop() throws Exception {
        server.stop();
    }

    /** The first node of the given type, in any open window, that matches; null when none does. */
    public static <T extends Node> T find(Class<T> type, Predicate<T> matching) throws Exception {
        return HeadlessFx.call(() -> {
            List<Node> nodes = new ArrayList<>();
            Window.getWindows().forEach(w -> {
                if (w.getScene() != null) nodes.add(w.getScene().getRoot());
            });
            while (!nodes.isEmpty()) {
                Node node = nodes.remove(0);
                if (type.isInstance(node) && matching.test(type.cast(node))) return type.cast(node);
                if (node instanceof Parent) nodes.addAll(((Parent) node).getChildrenUnmodifiable());
            }
            return null;
        });
    }

    /** find, for a wait's condition: null also while the windows change. */
    public static <T extends Node> T shown(Class<T> type, Predicate<T> matching) {
        try {
            return find(type, matching);
        } catch (Exception e) {
            return null;
        }
    }

    /** The picture the app would show for the id first: the cached one, if any. */
    public static Object cachedPicture(String id) {
        ImageView view = new ImageView();
        ClientSingleton.getInstance().setAvatarImage(view, id);
        return view.getImage();
    }

    /** The picture a profile shows for the contact or group (its avatar pane as the profile builds it); null for initials. */
    public static Object shownPicture(Object contactOrGroup) {
        try {
            return HeadlessFx.call(() -> ((ImageView) AvatarPane.getInstance(contactOrGroup, 65, 36, true).lookup(".image-view")).getImage());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.nanoTime() + 10_000_000_000L;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.nanoTime() < until) Thread.sleep(50);
        assertTrue(met);
    }
}
