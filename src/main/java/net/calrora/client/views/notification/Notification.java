/*
 * Keeps one VBox of notification panes inside a popup window, and shows, moves or hides that popup
 * as panes come and go. The add methods build panes on the client's runLater path. Every change to
 * the child list fires a listener that pushes into a debounced resize stream. Its JavaFX-thread
 * subscriber sets the root height and then shows, moves or hides the popup. On Windows and Mac the
 * class records what was in front before showing, and after a delay on a daemon thread hands focus
 * back to it unless suppressFocusRestore has been called. When the last pane leaves, a timer asks
 * the injected checker for new messages one second later.
 */
package net.calrora.client.views.notification;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.utils.ICheckNewMessagesNotification;

import smile.cti.client.MessageInfo;

/**
 * A single instance acts as both the pane container and the owner of the popup that displays it.
 */
public class Notification extends VBox {
    /**
     * Changed only by the resize subscriber: set true when it shows the popup and false when it
     * hides it.
     */
    private final SimpleBooleanProperty isShowing=new SimpleBooleanProperty(false);
    private MyPopupWindow myPopupWindow;
    /**
     * Content width; the root pane is fixed at this plus 20, so 420 pixels.
     */
    private final int EXPANDED_WIDTH = 400;
    private final ICheckNewMessagesNotification iCheckNewMessagesNotification;
    /**
     * Each emission requests one resize; the emitted value itself is never used.
     */
    private PublishSubject<Boolean> resizeObserver;
    private Disposable disposableResize;
    /**
     * Holds the resize subscription built in initResizeObserver.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created lazily by getInstance, so the checker passed on the first call is the one kept.
     */
    private static Notification singleton = null;
    private VBox rootPane;
    /**
     * Package name, an underscore and the simple class name; that underscore prefix lets
     * captureForegroundIfReal recognise our own windows.
     */
    private final String APP_TITLE_NOTIFICATION;
    // HWND of the foreground window before the notification was shown.
    // Windows-only: used to restore focus afterwards.
    private WinDef.HWND lastPrevFg = null;
    // Bundle ID of frontmost Mac app before the notification was shown. Mac-only.
    private volatile String lastFrontmostMacBundleId = null;
    // Set true when the user activates the notification popup.
    private boolean notificationActivatedByUser = false;
    // When set, pending and future focus restores are skipped.
    // Volatile: read from the JavaFX thread and from background threads.
    private volatile boolean suppressFocusRestore = false;

    private boolean isIsShowing() {
        return this.isShowing.get();
    }

    private void setIsShowing(boolean isShowing) {
        this.isShowing.set(isShowing);
    }

    /**
     * Order matters here. The title must exist before initPopupWindow uses it for the stage. The
     * foreground window is captured before the popup appears. The resize stream must exist before
     * the child listener can push into it.
     */
    private Notification(ICheckNewMessagesNotification iCheckNewMessagesNotification) {
        APP_TITLE_NOTIFICATION = ClientSingleton.getInstance().getPackageName()+"_"+this.getClass().getSimpleName();
        this.iCheckNewMessagesNotification=iCheckNewMessagesNotification;
        captureForegroundIfReal();
        initPopupWindow();
        initResizeObserver();
        // The popup is shown once at height 30, but isShowing stays false, so the first non-empty
        // resize still takes the show branch.
        myPopupWindow.showAtPosition(30, true);
        // Every pane added or removed requests a resize, so callers never need to call
        // resizeNotificationsPane themselves.
        this.getChildren().addListener((ListChangeListener<Node>) change -> {
            resizeNotificationsPane();

        });
    }

    public void addNotification(MessageInfo messageInfo){
        // In client state 3 no pane is built at all; the other add overloads share this guard.
        if(ClientSingleton.getInstance().getCurrentClientState()== 3){
            return;
        }
        // The pane is created and built on the runLater path and receives this container as its
        // parent.
        ClientSingleton.getInstance().runLater(() -> {
            NotificationPane notificationPane = new NotificationPane(this);
            notificationPane.buildAndShow(messageInfo);
        });
    }

    public void addNotification(String name, String content, boolean isWithTimer, String imageName,int mode){
        addNotification(name,content,isWithTimer,imageName,mode,null);
    }

    public void addNotification(String name, String content, boolean isWithTimer, String imageName,int mode,String number){
        if(ClientSingleton.getInstance().getCurrentClientState()== 3){
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            NotificationPane notificationPane = new NotificationPane(this);
            if(ClientSingleton.IS_DEBUG_MODE())ClientSingleton.toLog(this.getClass().getSimpleName(),"addNotification with number = "+number);
            // A non-null number first removes the existing pane with that id, then tags the new
            // pane with it, so a repeated number replaces its earlier pane.
            if(number!=null){
                removeExistNotification(number);
                notificationPane.setId(number);
            }
            notificationPane.buildAndShow(name,content,isWithTimer,imageName,mode);
        });
    }
    public void addNotification(String name, String content, boolean isWithTimer, String imageName){
        if(ClientSingleton.getInstance().getCurrentClientState()== 3){
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            NotificationPane notificationPane = new NotificationPane(this);
            notificationPane.buildAndShow(name,content,isWithTimer,imageName);
        });
    }

    public void addNotificationPane(NotificationPane notification){
        // Adds are deferred through runLater, so the child list and its listener change on that
        // path.
        ClientSingleton.getInstance().runLater(() -> {
            getChildren().add(notification);
        });
    }

    public void removeNotification(NotificationPane notification){
        ClientSingleton.getInstance().runLater(() -> {
            getChildren().remove(notification);
        });
    }
    /**
     * Removes at most the first child whose id matches, and ignores a null id. The break ends the
     * loop right after the removal, so the iterator never advances over the changed list.
     */
    public void removeExistNotification(String id){
        if(id==null)return;
        for (Node pane :
                getChildren()) {
            if(pane.getId()!=null&&pane.getId().equals(id)){{
                getChildren().remove(pane);
                break;
            }
            }
        }
    }

    public void resizeNotificationsPane(){
        // Only signals the stream; the actual resize runs 200ms after the last signal in a burst.
        resizeObserver.onNext(true);
    }

    /**
     * Sums each pane's minimum height, adding 10 per pane on Windows. For example, three panes of
     * 80 give 240, or 270 on Windows. Every child must be a NotificationPane, or the cast throws.
     */
    private int resizePane() {
        int height=0;
        for (Node node :
                this.getChildren()) {
            NotificationPane notificationPane= (NotificationPane) node;
            height+=(notificationPane.getMinHeight()+(ClientUtil.getOS()== ClientUtil.OS.WINDOWS?10:0));
        }
        return height;
    }

    public  void closeNotification(){
        // Asks each current child pane to close itself.
        for (Node node :
                this.getChildren()) {
            NotificationPane notificationPane= (NotificationPane) node;
            notificationPane.closeNotificationPane();
        }
    }

    /**
     * Synchronized so only one instance is ever built; later calls return it and ignore their
     * argument.
     */
    public static synchronized Notification getInstance(ICheckNewMessagesNotification iCheckNewMessagesNotification) {
        if (null == singleton) {
            singleton = new Notification(iCheckNewMessagesNotification);
        }
        return singleton;
    }

    /**
     * Reports the flag kept by the resize subscriber, not the state of the stage itself.
     */
    public boolean isShowing() {
        return this.isIsShowing();
    }

    /**
     * Sets the flag so that any pending or future onBeforeNoActivateHide
     * or restoreNotificationFocusDelayed skips its focus restore.
     */
    public void suppressFocusRestore() {
        suppressFocusRestore = true;
    }

    /**
     * The root pane wraps this VBox at a fixed 420-pixel width, and an invisible utility stage
     * serves as the popup's owner.
     */
    private void initPopupWindow(){
        rootPane=new VBox(this);
        rootPane.setStyle("-fx-background-color:transparent");
        rootPane.setMaxWidth(EXPANDED_WIDTH+20);
        rootPane.setMinWidth(EXPANDED_WIDTH+20);
        rootPane.setMaxHeight(getMaxHeight());
        rootPane.setMinHeight(getMaxHeight());
        rootPane.setSpacing(5);

        Stage primaryStage=new Stage();
        primaryStage.setTitle("");
        primaryStage.setTitle(APP_TITLE_NOTIFICATION);
        primaryStage.initModality(Modality.NONE);
        primaryStage.initStyle(StageStyle.UTILITY);
        // Keep the owner stage invisible: zero opacity and zero size.
        primaryStage.setOpacity(0);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);

        if(ClientUtil.getOS()== ClientUtil.OS.WINDOWS){
            // show() creates the HWND so the no-activate style can be applied to it.
            primaryStage.show();
            WindowsJNAManager.applyNoActivateStyle(APP_TITLE_NOTIFICATION);
        }
        // The popup is set up not to stay on top, not to call focus and not to activate when
        // shown; the callbacks below drive focus restore.
        myPopupWindow= MyPopupWindow
                .getNewInstance(rootPane,primaryStage,true, false)
                .setAlwaysOnTop(false)
                .setNoneModality()
                .setIsCallTheFocus(false)
                .setNoActivateOnShow(true)
                // Marks that the user interacted with the notification.
                .setOnUserActivated(() -> notificationActivatedByUser = true)
                .setOnBeforeNoActivateHide(() -> {
            // Restore focus only if the user interacted with the notification.
            if (notificationActivatedByUser) {
                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(),
                                "onBeforeNoActivateHide: scheduling focus restore to [" + WindowsJNAManager.getWindowsTitle(lastPrevFg) + "]");
                    restoreNotificationFocusDelayed(lastPrevFg);
                } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                    restoreMacNotificationFocusDelayed();
                }
                // Reset so the next hide restores focus only if the user interacts again.
                notificationActivatedByUser = false;
            }
        })
                .setOnNoActivateApplied(() -> {
                    // Runs once the no-activate style is applied; unlike the hide callback, this
                    // restore does not depend on notificationActivatedByUser.
                    if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                        restoreNotificationFocusDelayed(lastPrevFg);
                    } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                        // On Mac the 300ms wait happens on its own thread, so the callback returns
                        // at once.
                        Thread t = new Thread(() -> {
                            // An interrupt only cuts the wait short; the restore still runs.
                            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                            restoreMacFrontmostApp(lastFrontmostMacBundleId);
                        });
                        // A daemon thread, so a pending restore never keeps the JVM alive.
                        t.setDaemon(true);
                        t.start();
                    }
                })
                .initMotionListeners(this);
    }

    /**
     * The 200ms debounce coalesces bursts of adds and removes into one resize. The height is
     * computed on the JavaFX thread, as is the subscriber, so the panes are not read while they change.
     */
    private void initResizeObserver(){
        resizeObserver=PublishSubject.create();
        disposables.add(resizeObserver
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(JavaFxScheduler.platform())
                .switchMap(aBoolean -> {
                    // An empty list yields height 0, which the subscriber turns into a hide when
                    // the popup is showing.
                    int height=(this.getChildren().isEmpty()?0:resizePane());
                    return Observable.just(height);
                })
                .subscribe(height -> {
                    // The root gets the pane height plus a 20-pixel margin before the popup is
                    // shown or moved.
                    setRootHeight(height);
                    if(ClientSingleton.IS_DEBUG_MODE())ClientSingleton.toLog(this.getClass().getSimpleName(),"initResizeObserver isIsShowing() =  "+isShowing()+" this.getChildren().size()="+getChildren().size());
                    // The popup is shown when it is hidden and at least one pane remains after
                    // debouncing. While showing, a non-empty count just moves the popup.
                    if(!this.isShowing()&&!this.getChildren().isEmpty()){
                        suppressFocusRestore = false; // fresh notification cycle — allow restore
                        // Windows captures synchronously. Mac starts a background process, so
                        // lastFrontmostMacBundleId may still hold the previous app when the popup
                        // appears.
                        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
                            captureForegroundIfReal();
                        else if (ClientUtil.getOS() == ClientUtil.OS.MAC)
                            captureMacFrontmostAppAsync();
                        myPopupWindow.showAtPosition(height,true, true);
                        if(ClientSingleton.IS_DEBUG_MODE())myPopupWindow.printPosition();
                        this.setIsShowing(true);
                    }else if(this.isShowing()&&this.getChildren().isEmpty()){
                        // Windows uses hideToRight; every other system uses a plain hide.
                        if(ClientUtil.getOS()== ClientUtil.OS.WINDOWS) {
                            myPopupWindow.hideToRight(false, false);
                        } else {
                            myPopupWindow.hide();
                        }
                        this.setIsShowing(false);
                        // One second after the last pane is gone, the injected checker is asked
                        // for new messages.
                        TimerExecutor.getInstance().setMyAction(iCheckNewMessagesNotification::checkNewMessages).startWithDelay(1000);
                    }
                    else {
                        // Covers a showing popup with panes and a hidden popup with none; in both
                        // cases only the y position follows the new height.
                        myPopupWindow.goToYLocation(height);
                    }
                },
                        throwable -> throwable.printStackTrace()));

    }

    /**
     * Adds a 20-pixel margin and forces a layout pass so the new size is in place before the popup
     * is positioned; for example, height 240 gives 260.
     */
    private void setRootHeight(double height){
        rootPane.setMaxHeight(height+20);
        rootPane.setMinHeight(height+20);
        this.layout();

    }

    // Restores focus to `hwnd` after a 300ms delay, but only if the window is still visible
    // and the restore has not been suppressed.
    private void restoreNotificationFocusDelayed(final WinDef.HWND hwnd) {
        // A null handle means no real window has been captured yet, so there is nothing to
        // restore.
        if (hwnd == null) return;
        // The sleep runs on a daemon thread while the checks and the focus call go back through
        // runLater, so suppressFocusRestore is read at restore time, not at scheduling time.
        Thread t = new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            ClientSingleton.getInstance().runLater(() -> {
                if (suppressFocusRestore) {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(),
                                "restoreNotificationFocusDelayed: skipped — user navigated to app");
                    return;
                }
                if (User32.INSTANCE.IsWindowVisible(hwnd)) {
                    WindowsJNAManager.setFocusToHwnd(hwnd);
                    // If the restore target is our main application window, also focus the chat input.
                    if (isOurMainWindow(hwnd)) {
                        // Focusing the chat input is only attempted when the restored window is
                        // the exact main window.
                        ClientSingleton.getInstance().focusChatInput();
                    }
                } else {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(),
                                "restoreNotificationFocusDelayed: skip — window no longer visible [" + WindowsJNAManager.getWindowsTitle(hwnd) + "]");
                }
            });
        });
        t.setDaemon(true);
        t.start();
    }

    // Captures the current Windows foreground HWND only when it is a real application window.
    // Skips empty-title windows and our own windows (title starts with our package name).
    private void captureForegroundIfReal() {
        // Other systems return at once and leave lastPrevFg untouched.
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) return;
        WinDef.HWND fg = User32.INSTANCE.GetForegroundWindow();
        // A null foreground handle gets an empty title, so it is treated like one of our own
        // windows and skipped.
        String fgTitle = (fg != null) ? WindowsJNAManager.getWindowsTitle(fg) : "";
        String ourPrefix = ClientSingleton.getInstance().getPackageName() + "_";
        boolean isOurTransientWindow = fgTitle.isEmpty() || fgTitle.startsWith(ourPrefix);
        if (!isOurTransientWindow) {
            // Skipped captures keep the earlier value, so focus returns to the last real window
            // even when one of ours was in front.
            lastPrevFg = fg;
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "prevFg captured: [" + fgTitle + "] → will restore");
        } else {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "prevFg skip our window [" + fgTitle + "], keep [" + (lastPrevFg != null ? WindowsJNAManager.getWindowsTitle(lastPrevFg) : "null") + "]");
        }
    }

    private boolean isOurMainWindow(WinDef.HWND hwnd) {
        // Only an exact package-name title matches; our transient windows carry the underscore
        // suffix and do not.
        if (hwnd == null) return false;
        String title = WindowsJNAManager.getWindowsTitle(hwnd);
        return title != null && title.equals(ClientSingleton.getInstance().getPackageName());
    }

    // Asynchronously captures the Mac frontmost application bundle ID.
    // The pipe is passed through /bin/bash -c.
    // Runs on a background thread so showAtPosition() can proceed without waiting.
    private void captureMacFrontmostAppAsync() {
        Thread t = new Thread(() -> {
            try {
                // Asks lsappinfo for the front application and cuts the fourth
                // double-quote-delimited field from its bundleid line.
                Process p = new ProcessBuilder("/bin/bash", "-c",
                        "lsappinfo info -only bundleid \"$(lsappinfo front)\" | cut -d '\"' -f4"
                ).start();
                p.waitFor();
                String bundleId = new String(p.getInputStream().readAllBytes()).trim();
                // Empty output leaves the previously captured bundle id in place.
                if (!bundleId.isEmpty()) {
                    lastFrontmostMacBundleId = bundleId;
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(),
                                "Mac prevFg captured: [" + bundleId + "]");
                }
            } catch (Exception ex) {
                // Any failure, including an interrupted wait, is only logged in debug mode, and
                // nothing is captured.
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "Mac prevFg capture failed: " + ex.getMessage());
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // Schedules Mac focus restore after a 300ms delay on a background thread.
    private void restoreMacNotificationFocusDelayed() {
        Thread t = new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            // The field is read after the delay, so a capture that finishes during the wait is
            // still used.
            restoreMacFrontmostApp(lastFrontmostMacBundleId);
        });
        t.setDaemon(true);
        t.start();
    }

    // Brings the given application bundle ID to the front using the macOS `open` command.
    // No-op if bundleId is null/empty or suppressFocusRestore is set.
    private void restoreMacFrontmostApp(String bundleId) {
        if (bundleId == null || bundleId.isEmpty()) return;
        if (suppressFocusRestore) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "restoreMacFrontmostApp: skipped — user navigated to app");
            return;
        }
        try {
            // open -b brings the application with that bundle identifier to the front; waitFor
            // blocks only this background thread.
            Process p = new ProcessBuilder("open", "-b", bundleId).start();
            p.waitFor();
            // Success is logged even outside debug mode, unlike the failure message below.
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Mac focus restored to [" + bundleId + "]");
        } catch (Exception ex) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "Mac focus restore failed for [" + bundleId + "]: " + ex.getMessage());
        }
    }
}
