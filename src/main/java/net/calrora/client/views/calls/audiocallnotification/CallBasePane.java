/*
 * Serves as the base HBox for a call notification shown in its own Stage (owner), holding the
 * call's LineInfo and the state its subclasses share. Call-control buttons are created lazily on
 * first request and act on the line current at the time they are pressed. initDraggedListener lets
 * the user drag the owner stage and any attached child popup; the first drag clears
 * isFirstCallPosition, after which getFixedPosition reports coordinates. The open methods publish
 * an OPEN_SESSION notification through ClientSingleton with a data map, first asking the resize
 * callback to suppress focus restore. Several methods are empty here for subclasses to override.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallBasePane extends HBox {
    private final Stage owner;
    /**
     * May be null; every use in this class checks it first.
     */
    protected final ICallNotificationPaneResize iCallNotificationPaneResize;
    /**
     * Distance from the pointer to the stage origin, captured on mouse press and reused for every
     * drag event.
     */
    private double xOffset;
    private double yOffset;
    private Timer timer;
    private Label lbConnectTimer;
    private CallViewButton holdCallImageButton;
    private CallViewButton muteCallImageButton;
    private CallViewButton hangupCallImageButton;
    private CallViewButton recordCallImageButton;
    private CallViewButton answerCallImageButton;
    private CallViewButton answerVideoCallImageButton;
    private LineInfo lineInfo;
    private VBox fx_MainPane;
    /**
     * -1 marks that no position has been saved yet by fixCoordinates.
     */
    private double fixedX = -1;
    private double fixedY = -1;
    protected IRingtoneMuteState iRingtoneMuteState;
    /**
     * Stays true until the first drag, and decides whether getFixedPosition returns null.
     */
    private boolean isFirstCallPosition = true;
    /**
     * Width used to center the child popup under or over this pane while dragging.
     */
    private final SimpleIntegerProperty nodeWidth = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty nodeHeight = new SimpleIntegerProperty(0);
    private MyPopupWindow childWindow;
    private boolean isHoldState = false;

    public boolean isFirstCallPosition() {
        return isFirstCallPosition;
    }

    public void setFirstCallPosition(boolean firstCallPosition) {
        isFirstCallPosition = firstCallPosition;
    }

    /**
     * Empty by default; subclasses may override it.
     */
    public void setCurrentSize() {
    }

    protected void setNodeWidth(int nodeWidth) {
        this.nodeWidth.set(nodeWidth);
    }

    protected void setNodeHeight(int nodeHeight) {
        this.nodeHeight.set(nodeHeight);
    }

    /**
     * Replaces all children with the given pane. The stored fx_MainPane is what setBackgroundColor
     * styles, so this must run before that method.
     */
    public void setContent(VBox fx_MainPane, Pane pane) {
        getChildren().clear();
        getChildren().add(pane);
        this.fx_MainPane = fx_MainPane;
    }

    /**
     * The null checks let this run safely before any timer or label exists. The timer is nulled
     * after cancelling, so a repeat call skips it.
     */
    public void clearTimer() {
        isHoldState = false;
        if (lbConnectTimer != null) {
            lbConnectTimer.setText("00:00");
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Created once and then reused. The handler reads lineInfo at click time, answers as audio,
     * and then marks the line as not video.
     */
    public CallViewButton getAnswerCallImageButton() {
        if (answerCallImageButton == null) {
            answerCallImageButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ? "answer_button/callpanel_answer.png" : "call_notification/callpanel_answer.png", event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "AnswerCallButton was pressed");
                AudioCaller.answerCall(lineInfo);
                lineInfo.setVideo(false);
                event.consume();
            });
        }
        return answerCallImageButton;
    }

    /**
     * Same lazy pattern as the audio button, but it passes true to answer with video.
     */
    public CallViewButton getAnswerVideoCallImageButton() {
        if (answerVideoCallImageButton == null) {
            answerVideoCallImageButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ? "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png", event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "AnswerVideoCallButton was pressed");
                AudioCaller.answerCall(lineInfo, true);
                event.consume();
            });
        }
        return answerVideoCallImageButton;
    }

    /**
     * Picks the hold background when isHold is true and the normal notification background
     * otherwise; it needs fx_MainPane from setContent.
     */
    public void setBackgroundColor(boolean isHold) {
        if (isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, fx_MainPane);
        } else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_NOTIFICATION_BACKGROUND, fx_MainPane);
        }
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * True when the line reports a conference or its state is 5; openSession applies the same test
     * inline.
     */
    protected boolean isConference() {
        return lineInfo.isConference() || getLineInfo().getState() == 5;
    }

    public void setHoldState(boolean holdState) {
        isHoldState = holdState;
    }

    /**
     * getLineInfo is passed as a method reference, so the line is resolved each time it is called
     * rather than fixed at creation. The hangup and record buttons follow the same pattern.
     */
    protected CallViewButton getHoldCallImageButton() {
        if (holdCallImageButton == null) {
            holdCallImageButton = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
        }
        return holdCallImageButton;
    }

    protected CallViewButton getMuteCallImageButton() {
        if (muteCallImageButton == null) {
            muteCallImageButton = CallLineUtils.getMuteCallImageButton();
        }
        return muteCallImageButton;
    }

    protected CallViewButton getHangupCallImageButton() {
        if (hangupCallImageButton == null) {
            hangupCallImageButton = CallLineUtils.getHangupCallImageButton(this::getLineInfo);
        }
        return hangupCallImageButton;
    }

    protected CallViewButton getRecordCallImageButton() {
        if (recordCallImageButton == null) {
            recordCallImageButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
        }
        return recordCallImageButton;
    }

    public CallBasePane(Stage owner, ICallNotificationPaneResize iCallNotificationPaneResize) {
        this.owner = owner;
        this.iCallNotificationPaneResize = iCallNotificationPaneResize;
    }

    public Stage getOwner() {
        return owner;
    }

    public void getNumber(Label label, Pane parent) {
        getNumber(label, parent, false);
    }

    public void getNumber(Label label, Pane parent, boolean isMultiline) {
        CallLineUtils.getNumber(getLineInfo(), label, parent, isMultiline);
    }

    public String getNumber() {
        return CallLineUtils.getNumber(getLineInfo());
    }

    public void setChildWindow(MyPopupWindow childWindow) {
        this.childWindow = childWindow;
    }

    /**
     * Saves the owner stage's current position so setOnFixedCoordinate can restore it later.
     */
    public void fixCoordinates() {
        fixedX = owner.getX();
        fixedY = owner.getY();
    }

    /**
     * Only fixedX is tested because both values are set together in fixCoordinates.
     */
    public void setOnFixedCoordinate() {
        if (fixedX != -1) {
            owner.setX(fixedX);
            owner.setY(fixedY);
        }
    }

    /**
     * Returns null while the pane is still at its first position, i.e. before any drag or
     * setFirstCallPosition(false).
     */
    public Pair<Double, Double> getFixedPosition() {
        if (isFirstCallPosition()) {
            return null;
        }
        return new Pair<Double, Double>(owner.getX(), owner.getY());
    }

    protected void setX(double x) {
        owner.setX(x);
    }

    protected void setY(double y) {
        owner.setY(y);
    }

    protected double getX() {
        return owner.getX();
    }

    protected double getY() {
        return owner.getY();
    }

    protected void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public Pane setLineInfoParameters() {
        return null;
    }

    public int getNodeWidth() {
        return nodeWidth.get();
    }

    public int getNodeHeight() {
        return nodeHeight.get();
    }

    /**
     * Pressing stores the stage origin minus the pointer position, and dragging adds that offset
     * back so the stage keeps its grip point. The child popup is centered horizontally: with the
     * stage at x 100, nodeWidth 300 and a child 200 wide, the child goes to 150. An upward popup
     * sits with its bottom edge on the stage's top; otherwise it sits 15 pixels below the pane's
     * bottom.
     */
    protected void initDraggedListener(HBox pane) {
        pane.setOnMousePressed(event -> {
            xOffset = owner.getX() - event.getScreenX();
            yOffset = owner.getY() - event.getScreenY();
        });

        pane.setOnMouseDragged(event -> {
            if (isFirstCallPosition) {
                setFirstCallPosition(false);
            }

            owner.setX(event.getScreenX() + xOffset);
            owner.setY(event.getScreenY() + yOffset);

            if (childWindow != null) {
                Stage childWindowStage = childWindow.getStage();
                double x = (event.getScreenX() + xOffset);
                x = x + (getNodeWidth() - childWindowStage.getWidth()) / 2;
                childWindowStage.setX(x);

                if (childWindow.isUpStyle()) {
                    childWindowStage.setY(event.getScreenY() - childWindowStage.getHeight() + yOffset);
                } else {
                    double y = event.getScreenY() + getHeight() + yOffset + 15;
                    childWindowStage.setY(y);
                }
            }
        });
    }

    public void openSession() {
        openSession(null);
    }

    /**
     * With an event, only double clicks pass; the no-argument overload skips the click check.
     * Nothing opens when there is no line or no session, or for a non-group session whose line is
     * a conference or in state 5.
     */
    public void openSession(MouseEvent event) {
        if (getLineInfo() == null || (event != null && event.getClickCount() < 2)) {
            return;
        }

        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        if (sessionInfo != null) {
            if (!sessionInfo.isGroup() && (getLineInfo().isConference() || getLineInfo().getState() == 5)) {
                return;
            }

            if (iCallNotificationPaneResize != null) {
                iCallNotificationPaneResize.suppressFocusRestore();
            }
            Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", getLineInfo().getSessionInfo());
            data.put("tab", 4);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        }
    }

    /**
     * lineInfo must be set before this is called, since it is dereferenced without a check. Focus
     * then moves to the parent window after the notification.
     */
    public void openHistoryViewer() {
        if (iCallNotificationPaneResize != null) {
            iCallNotificationPaneResize.suppressFocusRestore();
        }
        final Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", lineInfo.getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_CALL_HISTORY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * Same flow as openHistoryViewer, but it requests the activity mode instead of call history.
     */
    public void openCallActivityViewer() {
        if (iCallNotificationPaneResize != null) {
            iCallNotificationPaneResize.suppressFocusRestore();
        }
        final Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", lineInfo.getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE, Constants.OPEN_SESSION_WITH_ACTIVITY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * Empty by default; subclasses may override both ringtone hooks.
     */
    protected void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
    }

    protected void setRingtoneMuteState() {
    }
}
