/*
 * Holds the notification view for one call line and swaps the pane it shows as the line's state
 * changes. switchCallLinePane reads the LineInfo state and picks a pane through getCurrentView: an
 * outgoing small pane, an incoming pane or the connected big pane. It refreshes that pane,
 * installs it as the only child and fades it in, while states 0, 8 and 18 empty the box instead.
 * Each pane is created lazily once and cached, and all of them share the same stage, LineInfo and
 * resize callback. Most other calls forward to the connected big pane, which is also refreshed on
 * every visible switch so it stays current while another pane is shown.
 */
package net.calrora.client.views.calls.audiocallnotification;

import javafx.animation.FadeTransition;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class CallLineNotification extends HBox {

    private final IRingtoneMuteState iRingtoneMuteState;
    private CallSmallNotificationPane       outgoingCallPane;
    private CallBasePane                    incomingCallPane;
    private CallBigNotificationPane         connectedBigCallPane;
    private final LineInfo lineInfo;
    private final Stage                     stage;
    private final ICallNotificationPaneResize iCallNotificationPaneResize;

    /**
     * Creates the connected pane on first use, so every forwarding method below can call it even
     * before init(). Later calls return the cached instance.
     */
    public CallBigNotificationPane getConnectedBigCallPane() {
        if (connectedBigCallPane == null) {
            connectedBigCallPane = new CallBigNotificationPane(stage, lineInfo, iCallNotificationPaneResize);
        }
        return connectedBigCallPane;
    }

    /**
     * Only sets the shared stage's title; no pane is built here, since panes appear on init() or
     * on first use.
     */
    public CallLineNotification(Stage stage, LineInfo lineInfo, ICallNotificationPaneResize iCallNotificationPaneResize,
                                IRingtoneMuteState iRingtoneMuteState) {
        this.lineInfo = lineInfo;
        this.stage = stage;
        this.iCallNotificationPaneResize = iCallNotificationPaneResize;
        this.iRingtoneMuteState = iRingtoneMuteState;
        stage.setTitle(CallNotificationPane.APP_TITLE_CALL_NOTIFICATION);
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    public void switchCallLinePane() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "switchCallLinePane lineInfo=" + lineInfo + " lineInfo.getState()=" + lineInfo.getState());
        // States 0, 8 and 18 are the same set isActiveState rejects: the connected pane's timer is
        // cleared and the box is emptied.
        if(lineInfo.getState() == 0 || lineInfo.getState() == 8 || lineInfo.getState() == 18) {
            getConnectedBigCallPane().clearTimer();
            getChildren().clear();
        }
        else {
            Pane callBasePane = null;
            // For state 2 a pane is shown only when the client's call view notification mode is
            // nonzero, so with mode 0 callBasePane stays null and the box is cleared below. State
            // 1 always gets a pane.
            if(lineInfo.getState() == 2 || lineInfo.getState() == 1) {
                if (lineInfo.getState() == 2 && ClientSingleton.getInstance().getCallViewNotificationMode() != 0) {
                    callBasePane = getCurrentView().setLineInfoParameters();
                }
                else if(lineInfo.getState() == 1) {
                    callBasePane = getCurrentView().setLineInfoParameters();
                }
            }
            else {
                callBasePane = getCurrentView().setLineInfoParameters();
            }
            // A null pane comes from the state 2, mode 0 case or from a view whose
            // setLineInfoParameters returned null.
            if (callBasePane == null) {
                getConnectedBigCallPane().clearTimer();
                getChildren().clear();
            }
            else {
                // An empty box starts transparent so that a newly added pane fades in from
                // nothing.
                if (getChildren().isEmpty()) {
                    setOpacity(0.0);
                }
                // Children are replaced only when the pane differs, so repeated calls in the same
                // state keep the existing node in place.
                if (getChildren().size() != 1 || getChildren().get(0) != callBasePane) {
                    getChildren().setAll(callBasePane);
                }
                // The flag passed is true only in state 4.
                getCurrentView().setBackgroundColor(lineInfo.getState() == 4);
                layout();
                // Fades in over 300 ms whenever opacity is not 1, including after the reset above;
                // onFinished pins opacity at exactly 1.0.
                if (getOpacity() != 1.0) {
                    FadeTransition ft = new FadeTransition(Duration.millis(300), this);
                    ft.setOnFinished(event -> setOpacity(1.0));
                    ft.setFromValue(0.0);
                    ft.setToValue(1.0);
                    ft.play();
                }
                // The connected pane is refreshed on every visible switch, even when the incoming
                // or outgoing pane is the one shown.
                getConnectedBigCallPane().setLineInfoParameters();
            }
        }
    }

    public void onMute() {
        getConnectedBigCallPane().onMute();
    }

    /**
     * Recolours the connected pane for state 4, then asks whichever pane is currently shown to
     * reapply its size.
     */
    public void onHoldCall() {
        getConnectedBigCallPane().setBackgroundColor(getLineInfo().getState() == 4);
        if(!getChildren().isEmpty()) {
            CallBasePane pane =  (CallBasePane)getChildren().get(0);
            pane.setCurrentSize();
        }
    }

    public void setTranscribeState(LineInfo line, boolean processing) {
        getConnectedBigCallPane().setTranscribeState(line, processing);
    }

    public void onRecordCall(LineInfo lineInfo, boolean isRecording) {
        getConnectedBigCallPane().onRecordCall(lineInfo, isRecording);
    }

    public void hidePopupWindows() {
        getConnectedBigCallPane().onHidePane();
    }

    public int getNodeHeight() {
        return getCurrentView().getNodeHeight();
    }

    public boolean isActiveState() {
        return !(lineInfo.getState() == 0 || lineInfo.getState() == 8
                || lineInfo.getState() == 18);
    }

    public int getNodeWidth() {
        return getCurrentView().getNodeWidth();
    }

    /**
     * States 1 and 15 map to the outgoing pane, state 2 maps to the incoming pane, and any other
     * state maps to the connected pane. Each pane is created on its first request.
     */
    private CallBasePane getCurrentView() {
        CallBasePane callBasePane;
        switch(lineInfo.getState()) {
            case 1:
            case 15:
                callBasePane = getOutgoingPane();
                break;
            case 2:
                callBasePane = getIncomingPane();
                break;
            default:
                callBasePane = getConnectedBigCallPane();
                break;
        }
        return callBasePane;
    }

    private CallBasePane getIncomingPane() {
        if(incomingCallPane == null) {
            incomingCallPane = new CallIncomingNotificationPane(stage, lineInfo, iCallNotificationPaneResize, iRingtoneMuteState);
        }
        return incomingCallPane;
    }

    private CallSmallNotificationPane getOutgoingPane() {
        // Right after construction the pane is switched once to its outgoing layout, and the
        // cached instance keeps that layout.
        if(outgoingCallPane == null) {
            outgoingCallPane = new CallSmallNotificationPane(stage, lineInfo, iCallNotificationPaneResize);
            outgoingCallPane.setSmallOutcomePane();
        }
        return outgoingCallPane;
    }

    @Override
    public String toString() {
        // getNodeWidth and getNodeHeight go through getCurrentView, so printing this object may
        // create the pane for the current state.
        return (getChildren().isEmpty() ? this.getClass().getSimpleName() : getChildren().get(0)) +
                " size=" + getNodeWidth() + "x" + getNodeHeight();
    }

    /**
     * Replaces any connected pane already created by getConnectedBigCallPane with a new one.
     */
    public void init() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "First lineInfo init : " + lineInfo);
        connectedBigCallPane = new CallBigNotificationPane(stage, lineInfo, iCallNotificationPaneResize);
    }

    public void setRingtoneMuteState() {
        // Does nothing until an incoming pane exists, so no pane is built just to update the mute
        // state.
        if(incomingCallPane != null) incomingCallPane.setRingtoneMuteState();
    }

    public void identityChanged() {
        // The connected pane refresh is handed to TimerExecutor's startInGUI instead of being run
        // directly on the calling thread.
        TimerExecutor.getInstance().startInGUI(() -> getConnectedBigCallPane().setLineInfoParameters());
    }
}
