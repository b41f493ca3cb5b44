/*
 * Shows the call notification pane in its own transparent, borderless window. The showing property
 * controls showing and hiding. Setting it true centres the window, shifted right by index, and
 * shows it always on top. It then either lets the window take focus or keeps focus on the user's
 * previous window, using CallFocusGuard and, on Windows, the no-activate style; the STEEL_FOCUS
 * setting and the OS decide which. Setting it false parks the window off-screen. The pane calls
 * back through ICallNotificationPaneResize and IHideNotification, both implemented here, and
 * initView should run before showing so the root holds the current pane.
 */
package net.calrora.client.views.calls.audiocallnotification.inoutcall;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.calls.audiocallnotification.CallFocusGuard;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.settings.hotkeys.HotKeysUtils;

import smile.cti.client.LineInfo;

public class CallInOutNotificationStage implements ICallNotificationPaneResize, IHideNotification {
    private final HBox rootPane;
    private final Stage mainStage;
    private final CallInOutNotificationPane inOutCallPane;
    /**
     * Only setShowing and hideNotification change this. Its listener is the one place the window
     * is shown or parked, and it runs only when the value actually changes.
     */
    private final SimpleBooleanProperty showing = new SimpleBooleanProperty();


    /**
     * Native window calls find windows by these titles. The plain title names the invisible owner
     * window and the _main title names the call stage, except on Linux, where the call stage is
     * titled with the package name plus " call".
     */
    public static final String APP_TITLE_IN_OUT_CALL = ClientSingleton.getInstance().getPackageName() + "_InOutCall";
    public static final String APP_TITLE_IN_OUT_CALL_MAIN = APP_TITLE_IN_OUT_CALL + "_main";

    public void setMuting(boolean mute) {
        inOutCallPane.setMuting(mute);
    }

    public boolean isMuting() {
        return inOutCallPane.isMuting();
    }


    /**
     * index shifts the window horizontally, so notifications with different indexes sit side by
     * side.
     */
    public CallInOutNotificationStage(final IRingtoneMuteState iRingtoneMuteState, int index) {
        mainStage = new Stage();
        rootPane = new HBox();
        rootPane.setStyle("-fx-background-color:transparent;"+
                "-fx-border-radius: "+ Constants.POPUP_WINDOWS_RADIUS+";"+
                "-fx-background-radius: "+ Constants.POPUP_WINDOWS_RADIUS+";"+
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");

        // This stage is passed in both the resize role and the hide role, and mainStage becomes
        // the pane's owner.
        inOutCallPane = new CallInOutNotificationPane(mainStage, this, iRingtoneMuteState, this);
        mainStage.initStyle(StageStyle.TRANSPARENT);
        mainStage.initModality(Modality.NONE);
        mainStage.setTitle(ClientUtil.getOS() == ClientUtil.OS.LINUX ? ClientSingleton.getInstance().getPackageName() + " call" : APP_TITLE_IN_OUT_CALL_MAIN);
        // invisible zero-sized owner window for the call stage
        Stage focusStealingWindow = new Stage();
        focusStealingWindow.setTitle(APP_TITLE_IN_OUT_CALL);
        focusStealingWindow.initStyle(StageStyle.UTILITY);
        focusStealingWindow.setOpacity(0);
        focusStealingWindow.setHeight(0);
        focusStealingWindow.setWidth(0);
        // The owner has to be set before the stage is first shown. The owner is zero-sized and
        // fully transparent, so it is never visible.
        mainStage.initOwner(focusStealingWindow);

        int rootPaneHeight = 5;
        // The scene starts at 10×10 (5*2). The real size is set after the listener is registered,
        // from the pane's node size.
        Scene scene = new Scene(rootPane, rootPaneHeight*2, rootPaneHeight*2);
        scene.setFill(Color.TRANSPARENT);
        mainStage.setScene(scene);
        mainStage.setMinWidth(rootPane.minWidth(-1));
        mainStage.setMinHeight(rootPane.minHeight(-1));

        // The window starts parked off-screen with its root hidden until showing turns true.
        mainStage.setX(Constants.INVISIBLE_POSITION_X);
        mainStage.setY(Constants.INVISIBLE_POSITION_Y);
        rootPane.setVisible(false);

        showing.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                CallFocusGuard.onShowReset();
                // The value starts true and the STEEL_FOCUS property overwrites it when present.
                // True means the window must not take focus.
                AtomicBoolean isDisableSteelFocus = new AtomicBoolean(true);
                ClientSingleton.getInstance().getBooleanProperty(Constants.STEEL_FOCUS).ifPresent(isDisableSteelFocus::set);
                ClientSingleton.toLog(getClass().getSimpleName(), "Focus requested isDisableSteelFocus " + isDisableSteelFocus+" index="+index);

                // First show without focus stealing: capture the user's current focus.
                // Re-trigger while already showing keeps the earlier capture.
                boolean wasShowing = mainStage.isShowing();
                // On Windows the false branch parks the stage instead of hiding it, so mainStage
                // stays showing. After the first show, wasShowing is therefore true and later
                // shows skip both the capture and the Windows restore below.
                if (isDisableSteelFocus.get() && !wasShowing) {
                    CallFocusGuard.captureBeforeShow();
                }

                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS){
                    if (isDisableSteelFocus.get()){
                        focusStealingWindow.show();
                        // apply WS_EX_NOACTIVATE so the call renders without grabbing foreground
                        WindowsJNAManager.applyNoActivateStyle(APP_TITLE_IN_OUT_CALL);
                    }
                    else {
                        focusStealingWindow.show();
                        // focus stealing allowed — clear WS_EX_NOACTIVATE so the call stage activates
                        WindowsJNAManager.clearNoActivateStyle(APP_TITLE_IN_OUT_CALL);
                    }
                }

                ClientSingleton.getInstance().toCenterInScreen(mainStage);
                // Example: with width 165 and index 2, x moves 10 + 2*165 = 340 px right of the
                // centred position.
                if (index > 0){
                    mainStage.setX(mainStage.getX()+10+index*mainStage.getWidth());
                }
                rootPane.setVisible(true);
                rootPane.applyCss();
                // On other systems the stage is brought forward, and focus requested if allowed,
                // before show. On Windows focus is handled after show through native calls.
                if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS){
                    mainStage.toFront();
                    if (!isDisableSteelFocus.get()){
                        rootPane.requestFocus();
                        mainStage.requestFocus();
                    }
                }
                mainStage.show();
                // Always-on-top is set after show. The hide branch clears it, and so does the pane
                // before it opens a link.
                mainStage.setAlwaysOnTop(true);

                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS){
                    if (!isDisableSteelFocus.get()){
                // focus stealing allowed — clear WS_EX_NOACTIVATE so the user can interact with
                // the call stage as expected
                WindowsJNAManager.clearNoActivateStyle(APP_TITLE_IN_OUT_CALL_MAIN);
                WindowsJNAManager.setFocusToRingotelWindowsApp(APP_TITLE_IN_OUT_CALL);
                        rootPane.requestFocus();
                        mainStage.requestFocus();
                    }
                    else{
                // centre popup (Decline/Accept) must be click-interactable yet not activate
                WindowsJNAManager.applyNoActivateStyle(APP_TITLE_IN_OUT_CALL_MAIN);
                        // On Windows the 300 ms restore runs only on the first show. On other
                        // systems every show with focus stealing disabled schedules it.
                        if (!wasShowing)
                            CallFocusGuard.scheduleRestore(300);
                    }
                }
                else if(isDisableSteelFocus.get())
                    CallFocusGuard.scheduleRestore(300);
            } else {
                // Hiding clears always-on-top and moves the window to the off-screen coordinates.
                // Only non-Windows systems actually hide the stage.
                mainStage.setAlwaysOnTop(false);
                mainStage.setX(Constants.INVISIBLE_POSITION_X);
                mainStage.setY(Constants.INVISIBLE_POSITION_Y);

                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    // centre popup (Decline/Accept) is parked off-screen but kept alive;
                    // re-apply WS_EX_NOACTIVATE to both windows
                    WindowsJNAManager.applyNoActivateStyle(APP_TITLE_IN_OUT_CALL);
                    WindowsJNAManager.applyNoActivateStyle(APP_TITLE_IN_OUT_CALL_MAIN);
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(getClass().getSimpleName(), "[FOCUS-PARK] centre popup parked off-screen (HWNDs kept, WS_EX_NOACTIVATE re-armed)");
                }
                else
                    mainStage.hide();
                if (rootPane.isVisible())
                    rootPane.setVisible(false);
            }
        });

        // The window takes the pane's node size, which is 165×224 from the pane.
        mainStage.setWidth(inOutCallPane.getNodeWidth());
        mainStage.setHeight(inOutCallPane.getNodeHeight());
        // macOS only: after a click, restore the previous focus unless focus stealing is enabled
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            // An event filter sees the press before the pane's buttons handle it, so the restore
            // is scheduled even when a button consumes the click.
            rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
                AtomicBoolean isDisableSteelFocus = new AtomicBoolean(true);
                ClientSingleton.getInstance().getBooleanProperty(Constants.STEEL_FOCUS).ifPresent(isDisableSteelFocus::set);
                if (isDisableSteelFocus.get())
                    CallFocusGuard.scheduleRestore(100);
            });
        }
        initHotKey();
        // The property already defaults to false, so this fires no change and the listener does
        // not run.
        showing.set(false);

    }

    /**
     * getView reloads the layout and returns the pane itself, which becomes the root's only child.
     */
    public void initView(LineInfo lineInfo, boolean isIncomingMode) {
        rootPane.getChildren().clear();
        rootPane.getChildren().add(inOutCallPane.getView(isIncomingMode, lineInfo));

    }


    @Override
    public void hideNotification() {
        // This acts only while showing; closeNotification also ends up here.
        if (isShowing()){
            setShowing( false );
        }
    }
    public boolean isShowing() {
        return showing.get();
    }

    public void setShowing(boolean mode) {
        this.showing.set( mode );
    }




    @Override
    public synchronized boolean onResize() {
        mainStage.setWidth(inOutCallPane.getNodeWidth());
        mainStage.setHeight(inOutCallPane.getNodeHeight());
        return true;

    }

    @Override
    public void relocateOnStartPosition() {
    }

    @Override
    public void closeNotification() {
        hideNotification();
    }

    @Override
    public void suppressFocusRestore() {
        CallFocusGuard.suppress();
    }

    private void initHotKey() {
        // This must run after the scene is set in the constructor, because rootPane.getScene() is
        // null before that.
        HotKeysUtils.getInstance().addHotKey(rootPane.getScene(), "Answer_call", null);
        HotKeysUtils.getInstance().addHotKey(rootPane.getScene(), "Hang_up", null);
    }

    /**
     * This only asks the pane to show its mute-on image.
     */
    public void setRingtoneMuteState() {
        inOutCallPane.setRingtoneMuteState();

    }

}
