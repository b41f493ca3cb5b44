/*
 * Owns one embedded JxBrowser Chromium browser and the JavaFX view that shows it. Callers take the
 * shared instance and call initJXBrowser to create the engine, browser and BrowserView. They then
 * call bindTo to size the view and loadUrl to navigate, and closeBrowser tears it all down again.
 * Shared fields link these steps: loadUrl sets parentUrl and urlBox, and the NavigationFinished
 * handler reads them to copy same-site URLs into the box's id. isProcessing guards initialisation,
 * and a failure resets the fields so a later call starts over.
 */
package net.calrora.client.jxbrowser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.media.callback.SelectMediaDeviceCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.jar.JarFile;

import javafx.scene.Parent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.mainview.MainViewSceneController;

public class JXBrowserHelper {
    /**
     * engine, jxBrowser and browserView are set together in initJXBrowser and cleared together by
     * closeBrowser or a failed init.
     */
    private Engine engine;
    private Browser jxBrowser;
    private BrowserView browserView;
    /**
     * The URL last requested by loadUrl. It is null until then, after closeBrowser, and after a
     * failed load that was not an abort. The navigation handler reads it at event time.
     */
    private String parentUrl = null;
    /**
     * Read only by loadUrl's failure path. The NavigationFinished handler captures the
     * initJXBrowser parameter of the same name instead.
     */
    private MyAction onNavigationFinished;
    /**
     * Fires once after a successful init and is then cleared.
     */
    private MyAction onInitiated;
    /**
     * Set only when loadUrl receives an HBox; closeBrowser does not clear it.
     */
    private HBox urlBox;

    /**
     * true only while initJXBrowser is running.
     */
    private boolean isProcessing = false;


    /**
     * Created lazily by getInstance.
     */
    private static JXBrowserHelper jxBrowserHelper;

    /**
     * @deprecated Use {@link JXBrowserAvailability#check()} instead — that
     * class does not reference any {@code com.teamdev.jxbrowser.*} type, so it
     * can be loaded and run when the JxBrowser jar is absent.
     */
    @Deprecated
    public static void checkJXBrowserExists() {
        // Success sets the flag to true. An IOException is only printed, so the flag keeps
        // whatever value it had before.
        String resourcesJarPath = System.getProperty("user.dir") + File.separator + "bin" + File.separator + "jxbrowser.jar";
        ClientSingleton.toLog("JXBrowserHelper", "checkJXBrowserExists resourcesJarPath = " + resourcesJarPath);
        try (JarFile jarFile = new JarFile(resourcesJarPath)) {
            MainViewSceneController.setIsJXBrowserExists(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * browserView is assigned last in a successful init, so true means every earlier setup step
     * completed.
     */
    public boolean isBrowseInitiated() {
        return browserView != null;
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static JXBrowserHelper getInstance() {
        if (jxBrowserHelper == null) {
            jxBrowserHelper = new JXBrowserHelper();
        }
        return jxBrowserHelper;
    }

    /**
     * Initialise (or re-initialise after a previous failure) the JXBrowser
     * engine. On any {@link Throwable} the half-initialised state is unwound,
     * {@link #isProcessing} is reset to {@code false}, and the throwable is
     * re-thrown as {@link RuntimeException} so a later call can retry.
     */
    public void initJXBrowser(MyAction onInitiated, MyAction onNavigationFinished) {
        // A call made while initialisation is running returns without storing its callbacks, so
        // those callbacks never fire.
        if (isProcessing) {
            return;
        }
        this.onNavigationFinished = onNavigationFinished;
        this.onInitiated = onInitiated;
        isProcessing = true;
        try {
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "initJXBrowser start initiate");
            // Set before the engine is created, so the engine's log goes to jxbrowser.log inside
            // the client's writable log directory.
            System.setProperty("jxbrowser.logging.file",
                    new File(ClientSingleton.getInstance().getWritableLogDir(), "jxbrowser.log").getAbsolutePath());
            Logger.level(ClientSingleton.IS_DEBUG_MODE() ? Level.DEBUG : Level.INFO);

            // Chromium files go under <user.dir>/jxbrowser and profile data under
            // <user.dir>/jxbrowser/data.
            final Path browserPath = Path.of(System.getProperty("user.dir"), "jxbrowser");
            final Path dataPath = Path.of(System.getProperty("user.dir"), "jxbrowser", "data");
            // lk is read from the style entry jxBrowser_lk and passed to licenseKey. If that value
            // is not a String, the cast throws ClassCastException, which the catch below turns
            // into the unwind path.
            final String lk = (String) ClientSingleton.getInstance().getStyle("jxBrowser_lk").get();
            EngineOptions.Builder builder = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
            if (ClientUtil.getOS() == ClientUtil.OS.LINUX) {
                builder.addSwitch("--no-sandbox");
            }
            builder

                    .licenseKey(lk)
                    .chromiumDir(browserPath)
                    .userDataDir(dataPath)
                    .addSwitch("--enable-usermedia-screen-capturing")
                    .addSwitch("--do-not-de-elevate")
            ;
            final long start = System.currentTimeMillis();
            engine = Engine.newInstance(builder.build());
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Start jxBrowser engine : "
                    + (System.currentTimeMillis() - start) + " ms");
            // Schedules removal of the loading pane with a delay of 700 once the engine exists.
            // The rest of setup does not wait for it.
            TimerExecutor.getInstance()
                    .setMyAction(() -> ClientSingleton.getInstance().getMainViewModel().removeLoadingPane())
                    .startWithDelay(700);

            // Only audio and video capture permissions are granted.
            engine.permissions().set(RequestPermissionCallback.class, (params, action) -> {
                if (params.permissionType() == PermissionType.AUDIO_CAPTURE
                        || params.permissionType() == PermissionType.VIDEO_CAPTURE) {
                    action.grant();
                } else {
                    action.deny();
                }
            });
            engine.mediaDevices().set(SelectMediaDeviceCallback.class, makeSelectFirstMediaDeviceCallback());
            jxBrowser = engine.newBrowser();
            jxBrowser.on(ConsoleMessageReceived.class,
                    event -> ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "ConsoleMessageReceived : " + event.consoleMessage()));
            jxBrowser.navigation().on(FrameLoadFailed.class,
                    event -> ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "FrameLoadFailed : " + event.url()));
            // Error pages are only logged. Other pages update urlBox and run the callback, but
            // only once url, parentUrl and urlBox are all non-null. parentUrl is read at event
            // time, so later loadUrl calls take effect.
            jxBrowser.navigation().on(NavigationFinished.class, event -> {
                String url = event.url();
                boolean isErrorPage = event.isErrorPage();
                if (isErrorPage) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "NavigationFinished with error : " + event.error() + " " + url);
                } else if (url != null && parentUrl != null && urlBox != null) {
                    if (url.startsWith(rootUrl(parentUrl))) {
                        urlBox.setId(url);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "NavigationFinished : " + url);
                    }
                    // This is the initJXBrowser parameter, not the field, so the callback stays
                    // the one given to this init call.
                    if (onNavigationFinished != null) {
                        onNavigationFinished.execute();
                    }
                }
            });
            // Created last so that isBrowseInitiated only turns true after every earlier step has
            // succeeded.
            browserView = BrowserView.newInstance(jxBrowser);
            // Replaces the JVM-wide default cookie handler on each successful init.
            CookieHandler.setDefault(new CookieManager());
            ClientSingleton.toLog(this.getClass().getSimpleName(), "initJXBrowser initiate done");
            // Cleared before onInitiated runs, so isProcessing already reads false inside that
            // callback.
            isProcessing = false;
            if (this.onInitiated != null) {
                this.onInitiated.execute();
                this.onInitiated = null;
            }
        } catch (Throwable t) {
            // Unwind half-initialised state so the next call can retry from scratch.
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "initJXBrowser FAILED (will retry on next open): " + t);
            t.printStackTrace();
            try {
                // engine is non-null when the failure came after Engine.newInstance, and it is
                // closed so its resources are released. Errors while closing are ignored so the
                // reset still completes.
                if (engine != null) {
                    engine.close();
                }
            } catch (Throwable ignored) { }
            engine = null;
            jxBrowser = null;
            browserView = null;
            this.onInitiated = null;
            isProcessing = false;
            // The delayed removal scheduled above never starts if the failure came before it. The
            // pane is therefore removed here directly.
            try {
                ClientSingleton.getInstance().getMainViewModel().removeLoadingPane();
            } catch (Throwable ignored) { }
            // The cause is kept, and the exception is unchecked, so callers need no throws clause.
            throw new RuntimeException("JXBrowser engine init failed", t);
        }
    }

    /**
     * Build a {@link SelectMediaDeviceCallback} as a dynamic {@link Proxy}
     * that reads {@code params.mediaDevices()} reflectively and selects the
     * first device, or cancels the request when there is none.
     */
    private static SelectMediaDeviceCallback makeSelectFirstMediaDeviceCallback() {
        Class<?> cbClass = SelectMediaDeviceCallback.class;
        Object proxy = Proxy.newProxyInstance(
                cbClass.getClassLoader(),
                new Class<?>[] { cbClass },
                (self, method, args) -> {
                    // Dispatch is by method name. "on" handles the request, Object methods behave
                    // by identity, and any other method returns null.
                    switch (method.getName()) {
                        case "on" -> {
                            // The params runtime class must have a public mediaDevices method.
                            // Reflection failures propagate out of the proxy to the engine's
                            // caller.
                            Object params = args[0];
                            Object devices = params.getClass()
                                    .getMethod("mediaDevices")
                                    .invoke(params);
                            @SuppressWarnings("unchecked")
                            List<Object> list = (List<Object>) devices;
                            // A null or empty list cancels the request instead of selecting
                            // anything.
                            if (list == null || list.isEmpty()) {
                                // With no devices, the request is cancelled, on the action if
                                // present, otherwise through the nested Response class.
                                if (args.length >= 2 && args[1] != null) {
                                    args[1].getClass().getMethod("cancel").invoke(args[1]);
                                    return null;
                                }
                                // Response is loaded through the callback's own class loader, and
                                // its static cancel result is returned as the callback's answer.
                                return Class.forName(cbClass.getName() + "$Response", true, cbClass.getClassLoader())
                                        .getMethod("cancel").invoke(null);
                            }
                            // The first listed device is always chosen; no ranking is applied.
                            Object device = list.get(0);
                            // Select on the action passed as the second argument if present,
                            // otherwise fall back to the nested Response class.
                            if (args.length >= 2 && args[1] != null) {
                                // The action's select method is invoked for its effect, and the
                                // callback then returns null.
                                invokeSelect(args[1].getClass(), args[1], device);
                                return null;
                            }
                            Class<?> responseClass = Class.forName(
                                    cbClass.getName() + "$Response", true, cbClass.getClassLoader());
                            // target is null, so the select found must be static, or the invoke
                            // throws NullPointerException.
                            return invokeSelect(responseClass, null, device);
                        }
                        // Identity equality and identityHashCode keep equals and hashCode
                        // consistent with each other.
                        case "equals"   -> { return args != null && args.length == 1 && self == args[0]; }
                        case "hashCode" -> { return System.identityHashCode(self); }
                        case "toString" -> { return "SelectFirstMediaDeviceCallback"; }
                        default -> { return null; }
                    }
                });
        return (SelectMediaDeviceCallback) proxy;
    }

    /** Invoke the first public one-argument {@code select} method of
     *  {@code owner} on {@code target}. */
    private static Object invokeSelect(Class<?> owner, Object target, Object arg) throws Exception {
        // getMethods includes inherited public methods, and its order is unspecified. If several
        // one-argument select overloads exist, which one is used is not fixed.
        for (Method m : owner.getMethods()) {
            if ("select".equals(m.getName()) && m.getParameterCount() == 1) {
                return m.invoke(target, arg);
            }
        }
        // Reached when owner has no public one-argument select.
        throw new NoSuchMethodException("select(1 arg) not found on " + owner.getName());
    }

    /**
     * initJXBrowser overwrites this field with its own argument, so a value set here only matters
     * until the next init call.
     */
    public void setOnInitiated(MyAction onInitiated) {
        this.onInitiated = onInitiated;
    }

    /**
     * The view is detached first, then the browser is closed, then the engine. Each step is
     * skipped when already null, so repeated calls are harmless.
     */
    public void closeBrowser() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "JXBrowser closeBrowser");
        // Clearing parentUrl stops the navigation handler from writing to urlBox.
        parentUrl = null;
        if (browserView != null) {
            browserView.prefHeightProperty().unbind();
            browserView.prefWidthProperty().unbind();
            Parent parent = browserView.getParent();
            // The view is removed only when its parent is a Pane; any other parent keeps it
            // attached.
            if (parent instanceof Pane) {
                ((Pane) parent).getChildren().remove(browserView);
            }
        }
        if (jxBrowser != null) {
            jxBrowser.close();
            jxBrowser = null;
        }
        if (engine != null) {
            engine.close();
            engine = null;
        }
        browserView = null;
    }

    /**
     * Requires a completed init, because a null browserView throws NullPointerException. Unbinding
     * first drops any size binding left from a previous StackPane.
     */
    public void bindTo(StackPane stackPane) throws Exception {
        browserView.prefHeightProperty().unbind();
        browserView.prefWidthProperty().unbind();
        browserView.prefHeightProperty().bind(stackPane.heightProperty());
        browserView.prefWidthProperty().bind(stackPane.widthProperty());
    }

    /**
     * Runs on the TimerExecutor. An HBox supplies the URL from its id and becomes urlBox. Any
     * other object supplies the URL through toString and leaves urlBox unchanged.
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
                ClientSingleton.toLog(this.getClass().getSimpleName(), "loadUrl : " + parentUrl);
                // Blocks this task for up to 15 seconds waiting for the load.
                jxBrowser.navigation().loadUrlAndWait(parentUrl, Duration.ofSeconds(15));
            } catch (Exception ex){
                // A message containing "ABORTED", or a null message, keeps parentUrl. Any other
                // failure clears parentUrl and prints the trace. In every case the field callback
                // then runs.
                if (ex.getMessage() != null && !ex.getMessage().contains("ABORTED")) {
                    parentUrl = null;
                    ex.printStackTrace();
                }
                if (onNavigationFinished != null){
                    onNavigationFinished.execute();
                }
            }
        });
    }

    private String rootUrl(String url) {
        int index;
        if (url.startsWith("https://")) {
            index = url.indexOf("/", 9);
        }else if (url.startsWith("http://")){
            index = url.indexOf("/", 8);
        } else {
            index = url.indexOf("/");
        }
        // When there is no slash after the host, the whole URL is returned unchanged.
        if (index != -1 && index < url.length()) {
            return url.substring(0, index);
        }
        return url;
    }
}
