/*
 * Drives the application's primary window. It subscribes to splash notifications from the client
 * singleton, shows a registration popup or builds the main scene from FXML, and then forwards
 * client events to the main-view controller. Most forwarders skip the call while the controller is
 * still null, and the message and contact forwarders also drop events while isSystemSleep is set
 * by the sleep or session listeners installed in loadMainScene. Chat export keeps its state in
 * savingChatList: saveChatToFile records a session's target file, each onMessagesLoaded for that
 * session appends a batch and asks for older messages, and messagesNotLoaded ends the loop.
 * Taskbar badges combine the unread count with a call indicator held in two fields.
 */
package net.calrora.client.views.mainview.model;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.UserClient;
import net.calrora.client.click2dial.Click2Dial;
import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.click2dial.WindowsSessionMonitor;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.ClientSingletonUtil;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.linux.LinuxWmHelper;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.taskbar.TaskBarList3;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.calls.audiocontrolls.ILineListener;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.registration.RegistrationSceneController;
import net.calrora.client.views.settings.hotkeys.HotKeysUtils;

import org.json.smile.JSONObject;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;

/**
 * Receives SHOW_SPLASH intents as an observer and line add, remove and state callbacks as a line
 * listener, and turns both into calls on the stage, the registration popup or the main-view
 * controller.
 */
public class MainViewModel implements IGUIObservable, ILineListener {
    /**
     * Tab indices passed to switchTab, which compares them with the controller's getCurrentTab
     * before rebuilding the menu.
     */
    public static final int TAB_MENU = 0;
    public static final int TAB_CONTACT = 1;
    public static final int TAB_CONTACT_NA = 2;
    public static final int TAB_SESSION = 3;
    public static final int TAB_CALLS = 4;
    public static final int TAB_SPEED_CALL = 5;
    public static final int TAB_NUMPAD = 6;
    public static final int TAB_SEARCH = 7;

    /**
     * Primary stage: loadMainScene replaces its scene, and the focus listener, onShown handler and
     * accelerators installed here all hang off it.
     */
    private final Stage parentWindow;
    /**
     * Stays null until the first loadMainScene loads the FXML; the null checks in the forwarders
     * depend on this.
     */
    private MainViewSceneController mainViewSceneController;

    enum NotificationState{
        ON, OFF
    }

    /**
     * When true and a SHOW_SPLASH notification carries data, the data is used as sign-in
     * credentials instead of reopening the registration scene; loadMainScene clears it.
     */
    private boolean isLastSplashPaneVisible = false;
    private final Duration opacityDuration = Duration.millis(300);
    /**
     * Hidden by loadMainScene when present.
     */
    private MyPopupWindow myPopupWindow;
    /**
     * Set when the registration popup is created and cleared by loadMainScene;
     * isRegistrationPaneShow and the focus listener treat a non-null value as the registration
     * pane being shown.
     */
    private MyPopupWindow loginPopupWindow;

    /**
     * Assigned only when null in loadRegistrationScene, so reloading the registration FXML keeps
     * the first controller; cleared together with the popup.
     */
    private RegistrationSceneController loginSceneControllerNew;
    /**
     * Holds the session monitor created on Windows so its callbacks stay attached to this model.
     */
    private WindowsSessionMonitor windowsSessionMonitor;

    /**
     * Mirrors the stage's focused property through the listener set in loadMainScene; read by
     * isFocused() and the sleep and wake logs.
     */
    private boolean isFocused;
    /**
     * Set by onSleep and cleared by onWakeUp; while true, the message, session, contact and avatar
     * forwarders drop their events.
     */
    private boolean isSystemSleep;

    /**
     * Maps a session id to the absolute path of the file its history is being exported to; a
     * present entry makes onMessagesLoaded write to that file instead of the view.
     */
    private final HashMap<String, String> savingChatList = new HashMap<>();

    public boolean isFocused(){
        return isFocused;
    }

    public boolean isSystemSleep(){
        return isSystemSleep;
    }

    public void removeLoadingPane(){
        if(mainViewSceneController != null){
            mainViewSceneController.removeLoadingPane();
        }
    }

    public void focusChatInput(){
        if(mainViewSceneController != null){
            mainViewSceneController.focusChatInput();
        }
    }

    public void switchCallNotificationVisibility(){
        if(mainViewSceneController != null){
            mainViewSceneController.switchCallNotificationVisibility();
        }
    }

    /**
     * Shows the pane and, for a delay above 20, schedules its removal through TimerExecutor; for
     * example addLoadingPane("Saving", 3000) removes it after 3000, while a delay of 0 leaves it
     * up until removeLoadingPane is called. Nothing happens before the controller exists.
     */
    public void addLoadingPane(String text, int delay){
        if(mainViewSceneController != null){
            ClientSingletonUtil.toLog(getClass().getSimpleName(), "addLoadingPane=" + text);
            mainViewSceneController.addLoadingPane(text);

            if(delay > 20){
                TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(delay);
            }
        }
    }

    /**
     * Shuts the registration controller down first, then builds or refreshes the main scene on the
     * UI thread; loadMainScene also hides and clears the registration popup at its end. Exceptions
     * from loadMainScene are only printed.
     */
    public void onRegistrationApp() {
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "onRegistrationApp: "+loginSceneControllerNew);
        if (loginSceneControllerNew != null) {
            loginSceneControllerNew.shutDown();
        }
        ClientSingleton.getInstance().runLater(() -> {
            try {
                loadMainScene();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Defers all work to onNRAAction on the UI thread through the singleton's runLater.
     */
    public void onNotRegistrationApp(Map<String, Object> data) throws IOException {
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "onNotRegistrationApp: " + data);
        ClientSingleton.getInstance().runLater(() -> onNRAAction(data));
    }

    /**
     * With a registration controller present, shows the THROW_MESSAGE text as an error or refills
     * the stored credentials; without one, builds the registration scene from scratch.
     */
    private void onNRAAction(Map<String, Object> data) {
        try {
            ClientSingletonUtil.toLog(getClass().getSimpleName(), "onNRAAction: loginSceneControllerNew=" + loginSceneControllerNew);
            if (loginSceneControllerNew != null) {
                if (data.containsKey(Constants.THROW_MESSAGE)) {
                    loginSceneControllerNew.showErrorMessage((String) data.get(Constants.THROW_MESSAGE));
                } else {
                    loginSceneControllerNew.setCredentials();
                }
            } else {
                loadRegistrationScene();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs outside the try block, so it is reached even when showing the error failed; when
        // loadRegistrationScene has just created the controller, that new controller receives the
        // same data map.
        if (data != null && data.containsKey(Constants.THROW_MESSAGE) && loginSceneControllerNew != null) {
            loginSceneControllerNew.throwMessage(data);
        }
    }

    /**
     * Rebuilds images and menu only when the requested tab differs from the current one; the
     * controller must already exist, as there is no null check here.
     */
    public void switchTab(int tab) {
        if (mainViewSceneController.getCurrentTab() != tab) {
            mainViewSceneController.initImagesAndCreateMenu(tab);
        }
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        if(mainViewSceneController != null) {
            mainViewSceneController.sessionUpdated(sessionInfo);
        }
    }

    public VideoProcessor getVideoProcessor() {
        return mainViewSceneController.getVideoProcessor();
    }

    public void switchViewMode() {
        mainViewSceneController.switchViewMode();
    }

    public boolean isShareDesktopPaneShowing() {
        return mainViewSceneController.isShareDesktopPaneShowing();
    }

    public SessionInfo getCurrentSessionInfo() {
        if (mainViewSceneController == null) {
            return null;
        }
        return mainViewSceneController.getCurrentSessionInfo();
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        mainViewSceneController.chatFireScrollEvent(scrollEvent);
    }

    public void invalidateViews() {
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "invalidateTabView mainViewSceneController " + mainViewSceneController);
        if (mainViewSceneController != null) {
            mainViewSceneController.invalidateViews();
        }
    }

    public void clientStateChanged(int state) {
        if(mainViewSceneController != null) {
            mainViewSceneController.clientStateChanged(state);
        }
    }

    public void clearChatMessagePane() {
        if(mainViewSceneController != null) {
            mainViewSceneController.clearChatMessagePane();
        }
    }

    public void searchUpdated() {
        if(mainViewSceneController != null) {
            mainViewSceneController.searchUpdated();
        }
    }

    public void reloadMenuTab() {
        if(mainViewSceneController != null) {
            mainViewSceneController.reloadMenuTab();
        }
    }

    public void contactGroupsListChanged() {
        if(mainViewSceneController != null) {
            mainViewSceneController.contactGroupsListChanged();
        }
    }

    public void setServiceContacts(String serviceId, List<ContactInfo> list) {
        if(mainViewSceneController != null) {
            mainViewSceneController.setServiceContacts(serviceId, list);
        }
    }

    /**
     * Reports the registration pane as shown purely from whether the popup field is set.
     */
    public boolean isRegistrationPaneShow() {
        return loginPopupWindow != null;
    }

    public void addUpdatesMenuItem() {
        if(mainViewSceneController != null) {
            mainViewSceneController.addUpdatesMenuItem();
        }
    }

    public void removeUpdatesMenuItem() {
        if(mainViewSceneController != null) {
            mainViewSceneController.removeUpdatesMenuItem();
        }
    }

    public void reloadObjectsOK(Map<String, Object> reloadMap) {
        if(mainViewSceneController != null) {
            mainViewSceneController.reloadObjectsOK(reloadMap);
        }
    }

    public void updateSessionsTabs(SessionInfo sessionInfo, int mode) {
        if(mainViewSceneController != null) {
            mainViewSceneController.updateSessionsTabs(sessionInfo, mode);
        }
    }

    public void initParkLines() {
        if(mainViewSceneController != null) {
            mainViewSceneController.initParkLines();
        }
    }

    public int getCallViewNotificationMode(){
       return mainViewSceneController.getCallViewNotificationMode();
    }

    /**
     * The credential refill is queued on the UI thread and reads loginSceneControllerNew when it
     * runs, not when it is queued.
     */
    public void setCredentials(){
        ClientSingleton.toLog(getClass().getSimpleName(), "setCredentials loginSceneControllerNew = " + loginSceneControllerNew);
        if (loginSceneControllerNew != null) {
           ClientSingleton.getInstance().runLater(() -> loginSceneControllerNew.setCredentials());
        }
    }

    /**
     * Registers as an observer before anything else, so SHOW_SPLASH notifications reach this model
     * from construction on, then lets the singleton attach its resize handling to the stage.
     */
    public MainViewModel(final Stage parentWindow) {
        this.parentWindow = parentWindow;
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "initObservable start");
        initObservable();
        ClientSingleton.getInstance().initResizeHelper(parentWindow);
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "initObservable done");
    }

    private final NotificationState currentNotificationState = NotificationState.OFF;

    /**
     * Stores the count so setCallTaskbarIndicator can restore the unread badge when a call ends.
     * Mac and Linux get their own taskbar images; elsewhere the tray icon changes and the overlay
     * badge is set only when no call badge is active, because the call badge takes precedence.
     * Example: count 3 shows the notification badge, count 0 clears the overlay. Exceptions are
     * swallowed.
     */
    public void setStatusBarIcon(int count) {
        lastUnreadCount = count;
        Platform.runLater(() -> {
            try {
                if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                    UserClient.setTaskBarImage_Mac(count > 0);
                } else if (ClientUtil.getOS() == ClientUtil.OS.LINUX) {
                    UserClient.setTaskBarImage_Linux(count > 0);
                } else {
                    UserClient.setTrayIconImage(count > 0);
                    if (!callTaskbarActive) {
                        TaskBarList3.getInstance().SetOverlayIcon(count > 0 ? ImageUtil.getPngBufferedImage("other/notification_badge.png") : null);
                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Last unread count passed to setStatusBarIcon; only whether it is above zero is used.
     */
    private int lastUnreadCount = 0;
    /**
     * True while the call overlay is shown; while true, unread-count changes touch only the tray
     * icon and leave the overlay alone.
     */
    private volatile boolean callTaskbarActive = false;

    /**
     * Does nothing outside Windows.
     */
    public void setCallTaskbarIndicator(boolean active) {
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) return;
        Platform.runLater(() -> {
            try {
                // The comparison runs on the UI thread, so calls repeating the current state are
                // no-ops: true followed by true sets the badge and starts flashing once.
                if (active == callTaskbarActive) return;
                callTaskbarActive = active;
                if (active) {
                    TaskBarList3.getInstance().SetOverlayIcon(ImageUtil.getPngBufferedImage("other/call_badge.png"));
                    WindowsJNAManager.flashTaskbar(true);
                } else {
                    // On call end, flashing stops and the overlay falls back to the unread badge
                    // when lastUnreadCount is above zero, or is cleared otherwise.
                    WindowsJNAManager.flashTaskbar(false);
                    TaskBarList3.getInstance().SetOverlayIcon(
                            lastUnreadCount > 0 ? ImageUtil.getPngBufferedImage("other/notification_badge.png") : null);
                }
            } catch (Exception e) {
            }
        });
    }

    public Stage getParentWindow() {
        return parentWindow;
    }

    /**
     * The first call builds the main scene; later calls refresh views, restore bounds and reshow
     * the window only when it is hidden or undersized. Both paths end by tearing down the
     * registration popup.
     */
    private void loadMainScene() {
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "SCREEN loadMainScene " + ClientSingleton.getInstance().isRegistered());
        if (mainViewSceneController == null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainview/mainview.fxml"));
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());

            ClientSingletonUtil.toLog(getClass().getSimpleName(), "SCREEN loadMainScene 1_0");

            try {
                Pane mainPane = loader.load();

                // Sets the font variable first; the transparent background below is appended to
                // this style string so both declarations survive.
                mainPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");

                // The FXML namespace is used below to find fx_IconsPane, which becomes the drag
                // handle for moving the window.
                final Map<String, Object> fxmlNamespace = loader.getNamespace();
                // Binding the pane to the stage size keeps the layout following every window
                // resize.
                mainPane.prefWidthProperty().bind(parentWindow.widthProperty());
                mainPane.prefHeightProperty().bind(parentWindow.heightProperty());

                mainViewSceneController = loader.getController();

                final Scene newScene = new Scene(mainPane, Constants.WINDOW_WIDTH, Constants.WINDOW_HEIGHT);

                mainPane.setStyle(mainPane.getStyle() + "-fx-background-color: transparent;");
                newScene.setFill(Color.TRANSPARENT);

                HBox fx_IconsPane = (HBox) fxmlNamespace.get("fx_IconsPane");
                ClientSingleton.getInstance().initDragListener(fx_IconsPane);

                // Runs on every focus change. On focus gain it restores size and opacity, brings
                // the window forward and notifies the controller; on every change it refreshes Mac
                // button images, call notification visibility and the updates menu item.
                parentWindow.focusedProperty().addListener((observableValue, aBoolean, newValue) -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "ParentWindows focus : " + newValue);
                    isFocused = newValue;
                    ClientSingleton.memoryReport();
                    // Adds 0.000001 to both dimensions so the following setWidth and setHeight
                    // always write a value different from the current one.
                    double newWidth = parentWindow.getWidth() + 0.000001;
                    double newHeight = parentWindow.getHeight() + 0.000001;
                    if (newValue) {
                        // Minimum sizes apply only without the registration popup: a 300-wide
                        // window with a current width of 360 is widened to 360, and a height below
                        // WINDOW_HEIGHT is raised to it.
                        if (loginPopupWindow == null) {
                            if (parentWindow.getWidth() < ClientSingleton.getInstance().getCurrentWidth()) {
                                newWidth = ClientSingleton.getInstance().getCurrentWidth();
                            }
                            if (parentWindow.getHeight() < Constants.WINDOW_HEIGHT) {
                                newHeight = Constants.WINDOW_HEIGHT;
                            }
                        }
                        parentWindow.setWidth(newWidth);
                        parentWindow.setHeight(newHeight);
                        parentWindow.setOpacity(1.0);
                        mainPane.setOpacity(1.0);

                        mainPane.resize(newWidth, newHeight);
                        mainPane.applyCss();
                        mainPane.requestLayout();

                        // On Linux the window is not pulled to the front.
                        if(ClientUtil.getOS() != ClientUtil.OS.LINUX) {
                            ClientSingleton.getInstance().getParentWindow().toFront();
                        }

                        mainViewSceneController.onFocusGained(true);
                    }

                    if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                        mainViewSceneController.setTopButtonsImages(newValue);
                    }
                    // switch call notification visibility
                    mainViewSceneController.switchCallNotificationVisibility();
                    // Shows or hides the updates menu item from the singleton's flag each time
                    // focus changes, gained or lost.
                    if (ClientSingleton.getInstance().isHasUpdates()) {
                        mainViewSceneController.addUpdatesMenuItem();
                    } else {
                        mainViewSceneController.removeUpdatesMenuItem();
                    }
                });

                parentWindow.setScene(newScene);

                // The Mac menu bar is built 50 after the scene is set, on the GUI thread.
                if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        try {
                            StandardMacApp.createMacMenuBar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).startWithDelayInGUIThread(50);
                }

                parentWindow.setAlwaysOnTop(ClientSingleton.getInstance().isParentWindowAlwaysOnTop());
                ClientSingleton.toLog(getClass().getSimpleName(), "ParentWindows parentWindow.isAlwaysOnTop() : " + parentWindow.isAlwaysOnTop());
                ClientSingleton.getInstance().setStagePosition(true);

                mainPane.requestFocus();

                isLastSplashPaneVisible = false;

                if (myPopupWindow != null) {
                    myPopupWindow.hide();
                }

                // Must follow setScene, because addHotKey installs accelerators on
                // parentWindow.getScene().
                initHotKeys();

                // Replaces any earlier onShown handler; focus and front placement are requested
                // 100 after showing, and on Linux only the controller focus is set.
                parentWindow.setOnShown(event -> {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        if(ClientUtil.getOS() != ClientUtil.OS.LINUX) {
                            parentWindow.requestFocus();
                            parentWindow.toFront();
                        }
                        mainViewSceneController.setFocus();
                    }).startWithDelayInGUIThread(100);
                    LinuxWmHelper.clearAttentionDelayed(parentWindow.getTitle(), true);
                });

                // Windows reports session activity through the session monitor; other platforms
                // use the AWT desktop sleep events when supported. Both paths end in onSleep or
                // onWakeUp.
                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    Platform.runLater(() -> {
                        windowsSessionMonitor = new WindowsSessionMonitor(state -> {
                            if (state == WindowsSessionMonitor.State.INACTIVE) {
                                onSleep("Session inactive.");
                            } else {
                                onWakeUp("Session active.");
                            }
                        });
                    });
                } else {
                    if (Desktop.isDesktopSupported()) {
                        Desktop desktop = Desktop.getDesktop();
                        if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
                            desktop.addAppEventListener(new SystemSleepListener() {
                                @Override
                                public void systemAboutToSleep(SystemSleepEvent e) {
                                    onSleep("System is going to sleep. ");
                                }

                                @Override
                                public void systemAwoke(SystemSleepEvent e) {
                                    onWakeUp("System is exiting sleep mode. ");
                                }
                            });
                        }
                    }

                }

                // Restores saved bounds when the window is narrower than the current width or
                // lower than 600.
                if (parentWindow.getWidth() < ClientSingleton.getInstance().getCurrentWidth() || parentWindow.getHeight() < 600) {
                    ClientSingleton.getInstance().restoreStageBounds();
                }

                if (!parentWindow.isShowing()) {
                    parentWindow.show();
                }
                // After 1000, dials a pending click-to-dial number; the number is cleared before
                // dialing so it is dialed only once.
                TimerExecutor.getInstance().setMyAction(() -> {
                    final String number = Click2Dial.getInitCallNumber();
                    ClientSingletonUtil.toLog(getClass().getSimpleName(), System.currentTimeMillis() + "  : Call2Dial.getInitCallNumber() = " + Click2Dial.getInitCallNumber());
                    if (number != null && !number.isEmpty()) {
                        Click2Dial.setInitCallNumber("");
                        AudioCaller.makeCall(number);
                    }
                }).startWithDelay(1000);
            } catch (Exception ex) {
                // Any failure while building the scene is logged here and the method carries on to
                // setCurrentTab and the popup teardown.
                Logger.getLogger(UserClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            mainViewSceneController.setCurrentTab();
            ClientSingletonUtil.toLog(getClass().getSimpleName(), "SCREEN loadMainScene done  size =" + parentWindow.getWidth() + "x" + parentWindow.getHeight());
        } else {
            // Refresh thresholds are slightly looser than the first-load check: with a current
            // width of 360, a 345-wide window is refreshed while a 355-wide one is left alone, and
            // the height limit is 590 instead of 600.
            if (!parentWindow.isShowing() || parentWindow.getWidth() < ClientSingleton.getInstance().getCurrentWidth() - 10 || parentWindow.getHeight() < 590) {
                ClientSingletonUtil.toLog(getClass().getSimpleName(), "SCREEN loadMainScene reload getCurrentViewMode = " + mainViewSceneController.getCurrentViewMode());
                invalidateViews();
                reloadMenuTab();
                initParkLines();
                mainViewSceneController.initImagesAndCreateMenu(mainViewSceneController.getCurrentTab());
                mainViewSceneController.reloadChatPane();
                mainViewSceneController.initFxBrowser();
                try {
                    ClientSingleton.getInstance().restoreStageBounds();
                } catch (Throwable ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error: restoreStageBounds ");
                }
                if (!parentWindow.isShowing()) {
                    parentWindow.show();
                }
                // On a pool thread, copies the phone device's audio lines into the connector
                // properties only where a property is still unset, so values already stored are
                // kept.
                MyThreadPoolManager.getInstance().execute(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        final PhoneDevice device = clientConnector.getPhoneDevice();
                        final String oldSpeakerDevice = device.getAudioSourceLine();
                        if (oldSpeakerDevice != null && clientConnector.getProperty("Speaker device") == null) {
                            clientConnector.setProperty("Speaker device", oldSpeakerDevice);
                        }
                        final String oldMicrophoneDevice = device.getAudioTargetLine();
                        if (oldMicrophoneDevice != null && clientConnector.getProperty("Microphone device") == null) {
                            clientConnector.setProperty("Microphone device", oldMicrophoneDevice);
                        }
                        final String oldRingDevice = device.getAudioSourceLine();
                        if (oldRingDevice != null && clientConnector.getProperty("Ring device") == null) {
                            clientConnector.setProperty("Ring device", oldRingDevice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));

            }
        }
        // Runs after either branch: the hiding handler is removed before the popup is hidden and
        // released, and both registration fields are cleared so isRegistrationPaneShow turns
        // false.
        if (loginPopupWindow != null) {
            parentWindow.setOnHiding(null);
            loginPopupWindow.hide();
            loginPopupWindow.release();
            loginPopupWindow = null;
            loginSceneControllerNew = null;
        }

    }

    /**
     * Clears the sleep flag first so forwarders accept events again, invalidates views at once,
     * and after 7000 runs the singleton's wake handling on the UI thread; the updates check in the
     * same timer action runs on the timer's thread and re-sets the flag when the list is
     * non-empty.
     */
    private void onWakeUp(String reason) {
        isSystemSleep = false;
        ClientSingletonUtil.toLog(getClass().getSimpleName(), reason + " isFocused=" + isFocused + " ClientUtil.getOS() = " + ClientUtil.getOS());
        invalidateViews();
        TimerExecutor.getInstance().setMyAction(() -> {
            Platform.runLater(() -> {
                ClientSingletonUtil.toLog(getClass().getSimpleName(), "onWakeUp");
                ClientSingleton.getInstance().onWakeUp();
            });

            if (!ClientSingleton.getInstance().getUpdatesList().isEmpty()) {
                ClientSingleton.getInstance().setHasUpdates(true);
            }
        }).startWithDelay(7000);
    }

    /**
     * Setting the flag before the singleton's onSleep means events arriving during that call are
     * already dropped by the forwarders.
     */
    private void onSleep(String reason) {
        isSystemSleep = true;
        ClientSingletonUtil.toLog(getClass().getSimpleName(), reason + " isFocused=" + isFocused);
        ClientSingleton.getInstance().onSleep();
    }

    /**
     * Registers the named shortcuts with HotKeysUtils; action below switches on five of these
     * names. Custom pages from the connector are then bound by position.
     */
    public void initHotKeys(){
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Switch_view_mode");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Open_keypad");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Show_conversation_profile");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Create_a_new_chat");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Create_a_new_group");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Create_a_new_contact");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Open_search_pane");
        HotKeysUtils.getInstance().addHotKey(parentWindow, "Open_search_pane_in_chat");

        ClientSingleton.getInstance().initHotKeys(parentWindow);

        // Each custom page becomes a Ctrl+Shift+digit accelerator, with the first page on 1; the
        // list elements must be maps holding "url" and "title" entries, as the cast requires.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            final List customPages = clientConnector.getCustomPages();
            if(customPages != null && !customPages.isEmpty()) {
                for(int i = 0; i < customPages.size(); i++) {
                    final HashMap<String, String> pair = (HashMap<String, String>)customPages.get(i);
                    addHotKey(pair, i + 1);
                }
            }
        });
    }

    /**
     * Unknown modes fall through the switch and do nothing; the controller must already exist.
     */
    public void action(String mode) {
        switch (mode) {
            case "Switch_view_mode":
                mainViewSceneController.switchViewMode();
                break;
            case "Open_keypad":
                mainViewSceneController.switchNumpadTab();
                break;
            case "Show_conversation_profile":
                mainViewSceneController.openProfile();
                break;
            case "Open_search_pane": {
                mainViewSceneController.switchSearchTab();
                break;
            }
            case "Open_search_pane_in_chat": {
                mainViewSceneController.searchInChat();
                break;
            }
        }
    }


    /**
     * Pages 1 to 9 map to DIGIT1 to DIGIT9 and every later page to DIGIT0; since accelerators are
     * a map, the last page registered at index 10 or above owns Ctrl+Shift+0.
     */
    private void addHotKey(final HashMap<String, String> pair, int index) {
        final KeyCode digit;
        switch (index) {
            case 1:
                digit = KeyCode.DIGIT1;
                break;
            case 2:
                digit = KeyCode.DIGIT2;
                break;
            case 3:
                digit = KeyCode.DIGIT3;
                break;
            case 4:
                digit = KeyCode.DIGIT4;
                break;
            case 5:
                digit = KeyCode.DIGIT5;
                break;
            case 6:
                digit = KeyCode.DIGIT6;
                break;
            case 7:
                digit = KeyCode.DIGIT7;
                break;
            case 8:
                digit = KeyCode.DIGIT8;
                break;
            case 9:
                digit = KeyCode.DIGIT9;
                break;
            default:
                digit = KeyCode.DIGIT0;
        }
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "addHotKey digit=" + digit);
        final boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        // Control is the modifier on every OS, Mac included.
        final KeyCombination.Modifier currentModifier = KeyCombination.CONTROL_DOWN;
        final KeyCombination addToCallHotKey = new KeyCodeCombination(digit, currentModifier, KeyCombination.SHIFT_DOWN);
        // The URL and the external-browser setting are read when the key is pressed, not when it
        // is registered; an absent OPEN_URL_IN_EB property counts as false.
        parentWindow.getScene().getAccelerators().put(addToCallHotKey, () -> {
            final String url = pair.get("url");
            final String title = pair.get("title");
            ClientSingletonUtil.toLog(getClass().getSimpleName(), "addHotKey url=" + url);
            Map localProperties = ClientSingleton.getInstance().getClientConnector().get().getProperties();
            boolean isOpenUrlInExternalBrowser = false;
            if (localProperties.get(Constants.OPEN_URL_IN_EB) != null) {
                isOpenUrlInExternalBrowser = (boolean) localProperties.get(Constants.OPEN_URL_IN_EB);
            }
            // Falls back to the system browser when the main view is not yet built, otherwise
            // loads the page inside the main view.
            if (isOpenUrlInExternalBrowser || mainViewSceneController == null) {
                ClientSingleton.getInstance().openWebBrowser(url);
            } else {
                mainViewSceneController.loadUrl(url, false);
            }
        });
    }

    /**
     * Shows the stage on most platforms but hides it on Linux, loads the registration FXML on each
     * call while keeping the first controller, and presents it in a centered non-modal popup.
     */
    public void loadRegistrationScene() throws IOException {
        ClientSingleton.getInstance().hideStageOnExit();

        if (ClientUtil.getOS() != ClientUtil.OS.LINUX) {
            parentWindow.show();
        } else {
            parentWindow.hide();
        }

        ClientSingletonUtil.toLog(getClass().getSimpleName(), "loadSplashScene start");
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/registration/registration.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            final Pane fx_MainPane = loader.load();
            ClientSingletonUtil.toLog(getClass().getSimpleName(), "loadSplashScene start loginSceneControllerNew = " + loginSceneControllerNew + " getClientConnector = " + ClientSingleton.getInstance().getClientConnector());
            if (loginSceneControllerNew == null) {
                loginSceneControllerNew = loader.getController();
                // The pipe server is started on Windows only when the controller is first created,
                // so repeated registration loads do not start it again.
                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    ClientSingleton.getInstance().startPipeServer();
                }
            }
            // Without a connector yet, one is initialised; with an existing connector, the stored
            // credentials are filled in right away.
            if (ClientSingleton.getInstance().getClientConnector().isEmpty()) {
                ClientSingleton.getInstance().initClientConnector();
            } else {
                loginSceneControllerNew.setCredentials();
            }
            loginSceneControllerNew.setShutdown(false);
            fx_MainPane.setMaxWidth(340.0);
            fx_MainPane.setMaxHeight(Constants.SPLASH_HEIGHT);

            // The base color theme is applied before the popup is created and the login background
            // theme after, so both styles end up on the pane.
            Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MainPane);

            loginPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane, parentWindow)
                    .setTitle(ClientSingleton.getInstance().getPackageName() + " registration")
                    .setNoneModality()
                    .setAlwaysOnTop(false)
                    .initMotionListeners(fx_MainPane);

            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_MainPane);

            loginPopupWindow.showInCenter();

            // Closes the embedded browser once the registration popup is showing; any Throwable in
            // this method is only printed.
            JXBrowserHelper.getInstance().closeBrowser();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no registration popup exists.
     */
    public Stage getRegistrationStage() {
        if (loginPopupWindow != null) {
            return loginPopupWindow.getStage();
        }
        return null;
    }

    /**
     * Subscribes only to SHOW_SPLASH, so onNotifiedMessage sees no other actions from this
     * registration.
     */
    private void initObservable() {
        final String[] actions = {IntentConstants.SHOW_SPLASH};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(final String action, final Map<String, Object> data) {
        ClientSingletonUtil.toLog(getClass().getSimpleName(), "showView action=" + action + " data=" + data);
        // With isLastSplashPaneVisible set and data present, login, password and isSave are read
        // and signIn runs on a pool thread; otherwise the registration scene is reloaded on the UI
        // thread, with an IOException rethrown unchecked.
        if (!IntentConstants.ON_FOCUSED.equals(action) && IntentConstants.SHOW_SPLASH.equals(action)) {

            if (isLastSplashPaneVisible && data != null) {
                ClientSingletonUtil.toLog(getClass().getSimpleName(), "loginData=" + data);

                MyThreadPoolManager.getInstance().execute(() -> {
                    final String password = (String) data.get("password");
                    final String login = (String) data.get("login");
                    final Boolean isSave = (Boolean) data.get("isSave");
                    ClientSingleton.getInstance().signIn(login, password, isSave);
                });
            } else {

                ClientSingleton.getInstance().runLater(() -> {
                    try {
                        loadRegistrationScene();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }

    public String getString(String name) {
        return mainViewSceneController.getString(name);
    }

    /**
     * The lock covers only queuing the update; the actual change to the active lines runs later on
     * the UI thread.
     */
    @Override
    public void addToActiveLine(final LineInfoPane lineInfoPane) {
        if (mainViewSceneController != null) {
            synchronized (this) {
                ClientSingleton.getInstance().runLater(() -> {
                    mainViewSceneController.addToActiveLines(lineInfoPane);
                });
            }
        }
    }

    /**
     * After the removal, if exactly one working line remains, every line pane redraws itself.
     */
    @Override
    public void removeFromActiveLine(final LineInfoPane lineInfoPane) {
        if (mainViewSceneController != null) {
            synchronized (this) {
                ClientSingleton.getInstance().runLater(() -> {
                    mainViewSceneController.removeFromActiveLines(lineInfoPane);
                    if (AudioCaller.getWorkingLinesCount() == 1) {
                        ClientSingleton.getInstance().getLineInfoPanes().forEach(LineInfoPane::invalidateLinePane);
                    }
                });
            }
        }
    }

    /**
     * When more than one line is working, only panes whose line state equals 4 redraw their call
     * view; nothing happens with one or zero lines.
     */
    @Override
    public void connectedLineState() {
        ClientSingleton.getInstance().runLater(() -> {
            if (AudioCaller.getWorkingLinesCount() > 1) {
                ClientSingleton.getInstance().getLineInfoPanes().forEach(lineInfoPane -> {
                    if (lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4) {
                        lineInfoPane.invalidateCallLineView();
                    }
                });
            }
        });
    }

    /**
     * Called directly on the caller's thread, unlike the add and remove callbacks above.
     */
    @Override
    public void relayoutActiveLinesPane() {
        if (mainViewSceneController != null) {
            mainViewSceneController.relayoutActiveLinesPane();
        }
    }

    private void setInCenter() {
        ClientSingleton.getInstance().toCenterInScreen(parentWindow);
    }

    /**
     * Events reaching these forwarders during sleep are dropped rather than queued; onWakeUp
     * invalidates the views instead.
     */
    public void onMessageReceived(final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onMessageReceived(sessionInfo, messageInfo);
        }
    }

    public void onMessageUpdated(final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onMessageUpdated(sessionInfo, messageInfo);
        }
    }

    public void onMessageRemoved(final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onMessageRemoved(sessionInfo, messageInfo);
        }
    }

    /**
     * An export in progress takes precedence: the batch goes to the file and not to the view, even
     * while the system is asleep.
     */
    public void onMessagesLoaded(final List<MessageInfo> list, final SessionInfo sessionInfo) {
        if (savingChatList.get(sessionInfo.getSessionId()) != null) {
            final String fileName = savingChatList.get(sessionInfo.getSessionId());
            loadPreviousMessages(sessionInfo, fileName, list);
        } else if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onMessagesLoaded(list, sessionInfo);
        }
    }

    /**
     * This overload has no export check and always goes to the view when allowed.
     */
    public void onMessagesLoaded(final List<MessageInfo> list, final SessionInfo sessionInfo, String lastAction) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onMessagesLoaded(list, sessionInfo, lastAction);
        }
    }

    public void onContactInfoStateChanged(final ContactInfo contactInfo) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.contactInfoStateChanged(contactInfo);
        }
    }

    public void onSessionInfoEventReceived(final SessionInfo sessionInfo, final int event) {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onSessionEventReceived(sessionInfo, event);
        }
    }

    public void onUsersAvatarUpdated() {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.onUsersAvatarUpdated();
        }
    }

    /**
     * Both steps run only while awake and once the controller exists.
     */
    public void checkNewMessages() {
        if (mainViewSceneController != null && !isSystemSleep) {
            mainViewSceneController.checkNewMessages();
            mainViewSceneController.updateSessionsLists();
        }
    }

    public void loadCustomUrl(String url) {
        if (mainViewSceneController != null) {
            mainViewSceneController.loadCustomUrl(url);
        }
    }

    public void openMeetingAsModerator(String url) {
        if (mainViewSceneController != null) {
            mainViewSceneController.openMeetingAsModerator(url);
        }
    }

    public void openMeeting(String url, boolean isModerator, boolean forceJitsi) {
        if (mainViewSceneController != null) {
            mainViewSceneController.openMeeting(url, isModerator, forceJitsi);
        }
    }

    /**
     * False whenever the main view has not been built.
     */
    public boolean isTheSameSession(String url) {
        return mainViewSceneController != null && mainViewSceneController.isTheSameSession(url);
    }

    /**
     * Ends an export loop by dropping the session's file entry and the loading pane; removing an
     * id that is not present changes nothing.
     */
    public void messagesNotLoaded(final SessionInfo sessionInfo) {
        ClientSingleton.getInstance().removeLoadingPane();
        savingChatList.remove(sessionInfo.getSessionId());
        ClientSingleton.toLog(getClass().getSimpleName(), Thread.currentThread() + " messagesNotLoaded " + sessionInfo);
    }

    /**
     * Asks for a target file, records it for the session and writes the cached messages newest
     * first, which starts the paging loop through loadPreviousMessages. Cancelling the dialog does
     * nothing.
     */
    public void saveChatToFile(final SessionInfo sessionInfo) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        // The suggested name joins the session text and the date-time string with '/', ':' and
        // spaces turned into '_', so a text of the form a/b c:d becomes a_b_c_d.
        fileChooser.setInitialFileName(sessionInfo +"_"+ClientSingleton.getInstance().getDateTimeString().replace("/", "_").replace(":", "_").replace(" ", "_") + ".txt");
        final File file = fileChooser.showSaveDialog(parentWindow.getScene().getWindow());
        if (file != null) {
            String loading = getString("loading") + "...";
            ClientSingleton.getInstance().addLoadingPane(loading);
            final String fileName = file.getAbsolutePath();
            // Recorded before the first write so later onMessagesLoaded calls for this session are
            // routed to the same file.
            savingChatList.put(sessionInfo.getSessionId(), fileName);
            List<MessageInfo> list = new ArrayList<>(sessionInfo.getMessages());
            if (list != null && !list.isEmpty()) {
                // The comparator returns 1 when o1 is older, so the list is sorted newest first;
                // with no cached messages nothing is written and no older page is requested.
                loadPreviousMessages(sessionInfo, fileName, list.stream().sorted(((o1, o2) -> o1.getTime() - o2.getTime() < 0 ? 1 : -1)).collect(Collectors.toList()));
            }

        }
    }

    /**
     * On the timer's thread, appends the batch and then asks the connector for older messages;
     * when a later onMessagesLoaded for this session sees the savingChatList entry it comes back
     * here, until messagesNotLoaded removes the entry.
     */
    private void loadPreviousMessages(final SessionInfo sessionInfo, final String fileName, final List<MessageInfo> list) {
        TimerExecutor.getInstance().start(() -> {
            writeMessagesToFile(fileName, sessionInfo, list);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.loadPreviousMessages(sessionInfo, 1L));
        });
    }

    /**
     * Opens the file in append mode so each batch adds to what earlier batches wrote; an
     * IOException is logged and the paging request still follows.
     */
    private void writeMessagesToFile(String path, final SessionInfo sessionInfo, List<MessageInfo> messages) {
        ClientSingleton.toLog(getClass().getSimpleName(), Thread.currentThread() + " writeMessagesToFile " + sessionInfo + " messages=" + messages.size());
        try (FileWriter fw = new FileWriter(path, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            getAsText(sessionInfo, messages, out);
        } catch (IOException e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error writeMessagesToFile : " + e.getMessage());
        }
    }

    /**
     * Writes a date header each time the formatted date changes, preceded by a blank line except
     * before the first, then one line per message with the short time, two spaces and its text.
     * Both formats use the default locale, and each message is printed as soon as it is built.
     */
    private void getAsText(final SessionInfo sessionInfo, List<MessageInfo> messages, PrintWriter out) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        StringBuilder text = new StringBuilder();
        String currentDate = null;
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo message = messages.get(i);
            String date = dateFormat.format(message.getTime());
            if (!date.equals(currentDate)) {
                currentDate = date;
                if (i > 0) {
                    text.append("\r\n");
                }
                text.append(date).append("\r\n");
            }
            text.append(timeFormat.format(message.getTime())).append("  ").append(getAsText(sessionInfo, message)).append("\r\n");
            out.print(text);
            text.setLength(0);
        }
    }

    /**
     * Renders one exported line: call records from their JSON content, file messages with the file
     * name, and other messages with the sender in parentheses and the quoted content label.
     */
    private String getAsText(final SessionInfo sessionInfo, final MessageInfo message) {
        // type 8 is a call record; status 6 marks an outgoing call
        if (message.getType() == 8) {
            try {
                final Map map = new JSONObject(message.getContent()).getMap();
                final boolean out = message.getStatus() == 6;
                String text = ClientSingleton.getInstance().getString(out ? "call_outgoing" : "call_incoming");
                // The number shown is the called party for outgoing records and the caller for
                // incoming ones; the session text is appended in brackets when it differs from
                // that number.
                String number = (String) (out ? map.get("called") : map.get("caller"));
                text += " " + number;
                if (!number.equals(sessionInfo.toString())) {
                    text += " [" + sessionInfo + "]";
                }
                // Duration is taken as seconds and scaled to milliseconds, so 65 is passed on as
                // 65000; a missing or zero duration switches to describing the cause instead.
                Integer duration = (Integer) map.get("duration");
                if (duration != null && duration > 0) {
                    text += "\n\t" + ClientSingleton.getInstance().getString("activity_duration") + " " + ClientSingleton.getInstance().getTimeDuration(duration * 1000L);
                } else {
                    Integer cause = (Integer) map.get("cause");
                    if (cause != null) {
                        // Outgoing calls use the cause description; incoming calls with a cause
                        // other than 26 print the missed text, and cause 26 prints who answered
                        // when "connected" is present, otherwise the cause description.
                        if (out) {
                            text += "\n\t" + JsonMessageParser.getCauseDescription(cause, message.getStatus());
                        } else if (cause != 26) {
                            text += "\n\t" + ClientSingleton.getInstance().getString("call_missed");
                        } else {
                            String connected = (String) map.get("connected");
                            if (connected == null) {
                                text += "\n\t" + JsonMessageParser.getCauseDescription(cause, message.getStatus());
                            } else {
                                text += "\n\t" + ClientSingleton.getInstance().getString("AnsweredBy") + " " + connected;
                            }
                        }
                    }
                }
                // Subject, comment and transfer target are each added on their own indented line
                // when present.
                Object obj = map.get("subject");
                if (obj != null) {
                    text += "\n\t" + ClientSingleton.getInstance().getString("call_subject") + " " + obj;
                }
                obj = map.get("comment");
                if (obj != null) {
                    text += "\n\t" + ClientSingleton.getInstance().getString("call_subject_label1") + " " + obj;
                }
                if ((obj = map.get("transferee")) != null) {
                    text += "\n\t" + ClientSingleton.getInstance().getString("transferred_to") + " " + obj;
                }
                return text;
            } catch (Exception e) {
                return MessageInfoCellLabels.setContentLabel(message);
            }
        } else {
            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
            String from = message.getSenderId();
            // A sender found in the contacts is named by that contact; any other sender is shown
            // with the current user's own info.
            ContactInfo contactInfo = clientConnector.getContact(from);
            if (contactInfo != null) {
                from = contactInfo.toString();
            } else {
                from = clientConnector.getUserInfo(false).toString();
            }
            if (message instanceof FileInfo) {
                String filename = ((FileInfo) message).getFileName();
                // File names starting with the current user's id are trimmed up to and including
                // the first '-', so a name of the form id-report.pdf is shown as report.pdf.
                if (filename.startsWith(clientConnector.getUserId())) {
                    filename = filename.substring(filename.indexOf('-') + 1);
                }
                return "(" + from + "): File \"" + filename + "\"";
            }
            return "(" + from + "): \"" + MessageInfoCellLabels.setContentLabel(message) + "\"";
        }
    }

}
