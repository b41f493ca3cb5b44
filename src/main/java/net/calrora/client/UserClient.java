package net.calrora.client;

import java.awt.Taskbar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.click2dial.Click2Dial;
import net.calrora.client.click2dial.WindowsTray;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.jxbrowser.JXBrowserAvailability;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.mainview.TrayMenu;

/**
 * The application: main hands the click-to-dial start string to Click2Dial, start sets up the
 * singleton, the strings and the transparent main stage, then shows the registration scene.
 */
public class UserClient extends Application {

    public static final String STRINGS_BUNDLE = "strings";

    private static final String TASKBAR_IMAGE = "taskbar/logo.png";
    private static final String TASKBAR_NOTIFICATION_IMAGE = "taskbar/notification_tray.png";
    /** Start strings that name how the program was launched (restart code), not a number to dial. */
    private static final List<String> LAUNCH_MODES = List.of("default", "startAfterUpdate");
    /** Set once onExit has run, so JavaFX's stop does not run it again. */
    private static volatile boolean exited;

    public static void main(String[] args) {
        // e.g. "default", "startAfterUpdate", a number or "scheme://call/?domain/login/..." (ClientSingleton.parseInitiateString)
        String initString = args.length > 0 ? args[0] : LAUNCH_MODES.get(0);
        // A second launch hands its number, or TO_FRONT, to the running program through the pipe and ends.
        if (Click2Dial.sendToRunningApp(LAUNCH_MODES.contains(initString) ? "TO_FRONT" : initString)) {
            // the launcher has started the FX toolkit for this Application class already
            System.exit(0);
        }
        if (!LAUNCH_MODES.contains(initString)) {
            Click2Dial.setInitCallNumber(initString);
        }
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // the close button only hides the window; the tray or the pipe brings it back
        Platform.setImplicitExit(false);
        // must come first: IntentConstants reads the package name when it loads
        ClientSingleton.getInstance().initializing();
        ClientSingleton.getInstance().setResourceBundle(ResourceBundle.getBundle(STRINGS_BUNDLE));
        JXBrowserAvailability.check();

        primaryStage.initStyle(StageStyle.TRANSPARENT);
        ClientSingleton.getInstance().initImageAndTitle(primaryStage, ClientSingleton.getInstance().getPackageName());
        ClientSingleton.getInstance().initMainController(primaryStage);
        WindowsTray.install();

        ClientSingleton.getInstance().loadRegistrationScene();
    }

    /**
     * Platform.exit (the macOS menu's Quit) ends here: the program's exit, unless exitApp or a
     * restart ran it already.
     */
    @Override
    public void stop() {
        if (!exited) {
            exitApp(false);
        }
    }

    /**
     * Dock icon with or without the unread mark.
     */
    public static void setTaskBarImage_Mac(boolean withNotification) {
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            Taskbar.getTaskbar().setIconImage(ImageUtil.getPngBufferedImage(withNotification ? TASKBAR_NOTIFICATION_IMAGE : TASKBAR_IMAGE));
        }
    }

    /**
     * Window icon with or without the unread mark.
     */
    public static void setTaskBarImage_Linux(boolean withNotification) {
        Stage stage = ClientSingleton.getInstance().getParentWindow();
        ClientSingleton.getInstance().getImageFromResources(withNotification ? TASKBAR_NOTIFICATION_IMAGE : TASKBAR_IMAGE).ifPresent(image -> {
            if (stage.getIcons().isEmpty()) {
                stage.getIcons().add(image);
            } else {
                stage.getIcons().set(0, image);
            }
        });
    }

    /**
     * Tray icon with or without the unread mark (Windows).
     */
    public static void setTrayIconImage(boolean withNotification) {
        WindowsTray.setNotification(withNotification);
    }

    /**
     * Tray menu at the click point: show the window, the presence states, exit.
     */
    public static void showStatusMenu(int x, int y) {
        ClientSingleton singleton = ClientSingleton.getInstance();
        int state = singleton.getCurrentClientState();
        TrayMenu.getInstance()
                .addItemMenu(singleton.getString("button_open"), event -> singleton.showWindow())
                .addCheckBoxItemMenu(singleton.getString("state_online"), event -> sendState(1), state == 1 || state == 2 || state == 5)
                .addCheckBoxItemMenu(singleton.getString("state_busy"), event -> sendState(3), state == 3)
                .addCheckBoxItemMenu(singleton.getString("state_at_the_desk"), event -> sendState(4), state == 4)
                .addItemMenu(singleton.getString("tab_menu_exit_"), event -> exitApp(false))
                .build()
                .show(x, y);
    }

    private static void sendState(int state) {
        MyThreadPoolManager.getInstance().execute(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                clientConnector.setState(state, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Teardown: stops the services and signs the connector out; keepToken keeps the saved sign-in
     * for the next start (restart after an update).
     */
    public static void onExit(boolean keepToken) {
        ClientSingleton.toLog(UserClient.class.getSimpleName(), "onExit keepToken = " + keepToken);
        exited = true;
        try {
            ClientSingleton.getInstance().closeServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WindowsTray.remove();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.onExit(keepToken));
    }

    /**
     * Quits the app.
     */
    public static void exitApp(boolean keepToken) {
        onExit(keepToken);
        Platform.exit();
        System.exit(0);
    }
}
