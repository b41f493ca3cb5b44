/*
 * Wraps a single JXBrowser engine and browser used by the JavaFX client. InitJXBrowser builds an
 * off-screen engine, installs permission, media-device, console and navigation handlers, and
 * creates the BrowserView. BindTo sizes that view to a pane, and loadUrl navigates it and records
 * which URL box is being shown. The navigation handler reads parentUrl and urlBox, which loadUrl
 * writes, and both paths call the same onNavigationFinished action. CloseBrowser unbinds and
 * closes everything and clears the view, so isBrowseInitiated reports false afterwards.
 */
package net.calrora.client;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.callback.SelectMediaDeviceCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.JarFile;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

import net.calrora.client.views.mainview.MainViewSceneController;

public class JXBrowserHelper {

    /**
     * URL requested by the last loadUrl. Navigation results are only reported while it is set, and
     * it is cleared on close or on a failed load.
     */
    private String parentUrl = null;
    private MyAction onNavigationFinished;
    private MyAction onInitiated;
    private BrowserView browserView;
    private Browser jxBrowser;
    private Engine engine;
    /**
     * Box from the last loadUrl that received an HBox. It is not reset when a later call passes
     * another type.
     */
    private HBox urlBox;
    private boolean isProcessing = false;

    // =============================== STATIC SECTION ===============================
    private static JXBrowserHelper jxBrowserHelper;

    /**
     * Sets the exists flag only when bin/jxbrowser.jar under the working directory opens as a jar.
     * On failure it prints the trace and leaves the flag as it was.
     */
    public static void checkJXBrowserExists() {
        String resourcesJarPath = System.getProperty("user.dir") + File.separator + "bin" + File.separator + "jxbrowser.jar";
        ClientSingleton.toLog(JXBrowserHelper.class.getSimpleName(), "checkJXBrowserExists resourcesJarPath = " + resourcesJarPath);
        try (JarFile jarFile = new JarFile(resourcesJarPath)) {
            MainViewSceneController.setIsJXBrowserExists(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // =============================== PUBLIC SECTION ===============================
    public boolean isProcessing() {
        return isProcessing;
    }

    public BrowserView getBrowserView() {
        return browserView;
    }

    public boolean isBrowseInitiated() {
        return browserView != null;
    }

    /**
     * Lazily creates the shared instance on the first call, and later calls return that same
     * object.
     */
    public static JXBrowserHelper getInstance() {
        if (jxBrowserHelper == null) {
            jxBrowserHelper = new JXBrowserHelper();
        }
        return jxBrowserHelper;
    }

    public void initJXBrowser(MyAction onInitiated, MyAction onNavigationFinished) {
        // Drops calls made while an init is running. The flag is reset when the init ends,
        // whether it completes or throws.
        if (isProcessing) {
            return;
        }
        // Both actions are stored before the work starts, so a later init call replaces the
        // actions from an earlier one.
        this.onNavigationFinished = onNavigationFinished;
        this.onInitiated = onInitiated;

        isProcessing = true;
        try {
        ClientSingleton.toLog(getClass().getSimpleName(), "initJXBrowser start initiate");

        // The log file path is set before the engine is created, and it is relative to the working
        // directory.
        System.setProperty("jxbrowser.logging.file", "./log/jxbrowser.log");
        Logger.level(ClientSingleton.IS_DEBUG_MODE() ? Level.DEBUG : Level.INFO);

        EngineOptions options = EngineOptions
                .newBuilder(RenderingMode.OFF_SCREEN)
                // Don't forget to add your License Key here.
                .licenseKey("YOUR_LICENSE_KEY")
                .chromiumDir(Path.of(System.getProperty("user.dir"), "jxbrowser"))
                .userDataDir(Path.of(System.getProperty("user.dir"), "jxbrowser", "data")).build();

        long start = System.currentTimeMillis();

        engine = Engine.newInstance(options);
        ClientSingleton.toLog(getClass().getSimpleName(), "Start jxBrowser engine : " + (System.currentTimeMillis() - start) + " ms");
        // Schedules removal of the main view's loading pane with a delay of 700 in TimerExecutor's
        // units, after the engine has started.
        TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().getMainViewModel().removeLoadingPane()).startWithDelay(700);

        // Grant microphone and camera permissions, deny all others.
        engine.permissions().set(RequestPermissionCallback.class, (params, action) -> {
            if (params.permissionType() == PermissionType.AUDIO_CAPTURE ||
                    params.permissionType() == PermissionType.VIDEO_CAPTURE) {
                action.grant();
            } else {
                action.deny();
            }
        });

        // Always select the first available media device.
        engine.mediaDevices().set(SelectMediaDeviceCallback.class, params -> {
            // Takes the first device of whatever kind is requested; an empty list cancels the
            // request.
            if (params.mediaDevices().isEmpty()) {
                return SelectMediaDeviceCallback.Response.cancel();
            }
            // The first entry is used whatever its device type.
            MediaDevice audioDevice = params.mediaDevices().get(0);
            return SelectMediaDeviceCallback.Response.select(audioDevice);
        });

        jxBrowser = engine.newBrowser();

        jxBrowser.on(ConsoleMessageReceived.class, (ConsoleMessageReceived event) -> ClientSingleton.toLog(
                getClass().getSimpleName(), "ConsoleMessageReceived : " + event.consoleMessage()));
        jxBrowser.navigation().on(FrameLoadFailed.class,
                (FrameLoadFailed event) -> ClientSingleton.toLog(getClass().getSimpleName(),
                        "FrameLoadFailed : " + event.url()));
        jxBrowser.navigation().on(NavigationFinished.class, (event) -> {
            String url = event.url();
            boolean hasCommitted = event.hasCommitted();
            boolean isSameDocument = event.isSameDocument();
            boolean isErrorPage = event.isErrorPage();
            if (isErrorPage) {
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "NavigationFinished with error : " + event.error() + " " + url);
            } else {
                // The box id and the callback are only touched when a load through loadUrl with an
                // HBox has set both fields.
                if (url != null && parentUrl != null && urlBox != null) {
                    // The prefix check compares against the scheme and host of the requested URL.
                    // The callback below still runs when the new URL is on another host.
                    if (url.startsWith(rootUrl(parentUrl))) {
                        urlBox.setId(url);
                        ClientSingleton.toLog(getClass().getSimpleName(), "NavigationFinished : " + url);
                    }
                    if (onNavigationFinished != null) {
                        onNavigationFinished.execute();
                    }
                }
            }
        });

        browserView = BrowserView.newInstance(jxBrowser);
        // Installs a process-wide default cookie manager for java.net connections, replacing any
        // previous default.
        CookieHandler.setDefault(new CookieManager());

        ClientSingleton.toLog(getClass().getSimpleName(), "initJXBrowser initiate done");

        } finally {
            isProcessing = false;
        }

        // Runs only when init finished without throwing. The action is cleared afterwards, so it
        // fires once per init.
        if (this.onInitiated != null) {
            this.onInitiated.execute();
            this.onInitiated = null;
        }
    }

    /**
     * Lets a caller set the action before init starts, although initJXBrowser overwrites it with
     * its own argument.
     */
    public void setOnInitiated(MyAction onInitiated) {
        this.onInitiated = onInitiated;
    }

    public void closeBrowser() {
        ClientSingleton.toLog(getClass().getSimpleName(), "JXBrowser closeBrowser");
        parentUrl = null;

        // Unbinding first releases the view's size bindings to the pane it was bound to.
        if (browserView != null) {
            browserView.prefHeightProperty().unbind();
            browserView.prefWidthProperty().unbind();
        }

        if (jxBrowser != null) {
            jxBrowser.close();
        }

        if (engine != null) {
            engine.close();
        }
        // Only the view reference is dropped. The jxBrowser and engine fields still point to the
        // closed objects.
        browserView = null;
    }

    /**
     * Requires a prior successful init, because browserView is dereferenced without a check. The
     * view's preferred size then follows the pane's size.
     */
    public void bindTo(StackPane fx_spWithWebView) throws Exception {
        browserView.prefHeightProperty().unbind();
        browserView.prefWidthProperty().unbind();
        browserView.prefHeightProperty().bind(fx_spWithWebView.heightProperty());
        browserView.prefWidthProperty().bind(fx_spWithWebView.widthProperty());
    }

    /**
     * The argument is either an HBox whose id holds the URL, or any object whose toString is the
     * URL.
     */
    public void loadUrl(Object urlBox) {

        TimerExecutor.getInstance().start(() -> {
            if (urlBox instanceof HBox) {
                parentUrl = ((HBox) urlBox).getId();
                this.urlBox = (HBox) urlBox;
            } else {
                parentUrl = urlBox.toString();
            }
            try {
                ClientSingleton.toLog(getClass().getSimpleName(), "loadUrl : " + parentUrl);
                // Blocks the TimerExecutor task for up to 15 seconds while the page loads.
                jxBrowser.navigation().loadUrlAndWait(parentUrl, Duration.ofSeconds(15));
            } catch (Exception ex) {
                // A failure whose message contains ABORTED keeps parentUrl. Any other failure with
                // a message clears it and prints the trace, and a null message does neither.
                if (ex.getMessage() != null && !ex.getMessage().contains("ABORTED")) {
                    parentUrl = null;
                    ex.printStackTrace();
                }
                // On any exception the callback fires here, because NavigationFinished may not
                // report this load.
                if (onNavigationFinished != null) {
                    onNavigationFinished.execute();
                }
            }
        });
    }

    private String rootUrl(String url) {
        int index = 0;
        if (url.startsWith("https://")) {
            index = url.indexOf("/", 9);
        } else if (url.startsWith("http://")) {
            index = url.indexOf("/", 8);
        } else {
            index = url.indexOf("/");
        }
        if (index != -1 && index < url.length()) {
            return url.substring(0, index);
        }
        return url;
    }
}
