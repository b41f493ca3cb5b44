/*
 * Shows one telephony line as a fixed-width vertical box whose only child is either a compact or a
 * large call pane, and reacts to line events from the CTI library. State changes arrive through
 * stateChanged and are posted through ClientSingleton.runLater. onStateChanged then picks the
 * pane, adds this box to or removes it from the active-line list through ILineListener, drives the
 * USB device notifications and informs every registered ICallLineState. The bigViewMode property
 * and the line state together decide which pane is shown, and both panes are created lazily and
 * reused. Clicks on the panes come back through getMouseHandler and become AudioCaller or
 * ClientSingleton calls keyed by the clicked node's id.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.click2dial.KeyHook;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.usb.IUsbNotification;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.callconference.CallConferenceController;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Passes itself as both listener arguments to each pane constructor, so the panes call back into
 * this box for clicks and for session and history requests.
 */
public class LineInfoPane extends VBox implements LineEventListener, ICallPanesVisibility, ILineInfoPaneListener {
    private final String TAG = "LineListener";
    private final ILineListener iLineListener;
    public final int VIEW_STATE_NOT_ADDED_TO_PARENT = 0;
    public final int VIEW_STATE_ADDED_TO_PARENT = 1;


    /**
     * Tracks whether this box is currently in the active-line list, so that addToActiveLine and
     * removeFromActiveLine are each called once per transition.
     */
    private int currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
    private final LineInfo lineInfo;
    /**
     * The pane shown as the only child. It stays null until setViewPane, setHoldPane or
     * initTestPane runs, and methods that call it directly (invalidateCallLineView, setRecording,
     * onMute) depend on that having happened.
     */
    private CallLinePaneBase firstLine;
    /**
     * Cached pane instances, built on first need and kept, so switching modes back and forth
     * reuses the same panes.
     */
    private CallLinePaneBase simpleLineViewPane;
    private CallLinePaneBase bigLineViewPane;
    private AnimationTimer memTimer;
    private final List<ICallLineState> iCallLineState = new ArrayList<ICallLineState>();

    public void addCallLineStateListener(ICallLineState iCallLineState) {
        // Drops any listener with the same simple class name before adding, so at most one
        // listener per class name is kept; registering a second instance of a class replaces the
        // first.
        this.iCallLineState.removeIf(icls -> icls.getClass().getSimpleName().equals(iCallLineState.getClass().getSimpleName()));
        this.iCallLineState.add(iCallLineState);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "this.lineInfo=" + lineInfo+ " this.iCallLineState =  "+this.iCallLineState.size());
    }


    private Label fx_lbCallTrunk;

    private IUsbNotification usbNotification;
    private HBox mergeHBox;

    /**
     * currentViewPaneMode 0 starts in compact mode and any other value starts in big mode. No pane
     * is chosen here.
     */
    public LineInfoPane(LineInfo lineInfo, ILineListener iLineListener, int currentViewPaneMode) {
        this.lineInfo = lineInfo;
        this.iLineListener = iLineListener;
        initPane();
        this.bigViewMode = new SimpleBooleanProperty(currentViewPaneMode==0?false:true);
        // Toggling the mode re-picks the pane at once, using the hold layout for state 4 and the
        // normal layout for every other state.
        bigViewMode.addListener((observable, oldValue, newValue) ->{
            if(getLineInfo()==null) return;
            if(getLineInfo().getState()== 4) setHoldPane();
            else setViewPane();


        });
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }



    public void invalidateLinePane() {
        // Delegates to whichever pane type is shown and does nothing while no pane is set.
        if (firstLine instanceof CallLineBigNotificationPane)
            ((CallLineBigNotificationPane) firstLine).invalidateLinePane();
        else if (firstLine instanceof SimpleCallLinePane)
            ((SimpleCallLinePane) firstLine).invalidateLinePane();
    }

    @Override
    public void stateChanged(LineInfo lineInfo) {
        // The update is posted through runLater rather than run inline, and any Throwable is
        // caught and logged inside the posted task.
        ClientSingleton.getInstance().runLater(() -> {
            try {
                onStateChanged(lineInfo);
            } catch (Throwable e) {
                ClientSingleton.toLog(TAG, "stateChanged failed for lineInfo=" + lineInfo + " error=" + e);
                e.printStackTrace();
            }

        });

    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        // Events for other lines are ignored by comparing hash codes. The pane refresh is posted
        // through runLater, while the listeners run on the calling thread, each in its own try so
        // one failing listener does not stop the rest.
        if(getLineInfo()==null || lineInfo==null || getLineInfo().hashCode()!=lineInfo.hashCode()) return;
        ClientSingleton.toLog(TAG, "identityChanged " );
        print();
        ClientSingleton.getInstance().runLater(() -> firstLine.setCallInfo());
        for (ICallLineState ics : iCallLineState) {
            try {
                ics.identityChanged(getLineInfo());
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    private void onStateChanged(LineInfo lineInfo){
        // Also skipped while the main view model reports system sleep. The switch below reads the
        // state from the stored LineInfo, not from the argument.
        if(getLineInfo()==null || getLineInfo().hashCode() != lineInfo.hashCode() || ClientSingleton.getInstance().getMainViewModel().isSystemSleep())
            return;

        ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + getLineInfo() + " " +
                "stateChanged line=" + getLineInfo().getName() + "\n" +
                "state=" + getLineInfo().getState() + " " +
                "video 1=" + getLineInfo().isVideoEnabled() + " video 2=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(getLineInfo()) + " " +
                "parties=" + lineInfo.getContacts()+"\n"+"lineInfo.getDescription()="+getLineInfo().getDescription()+" " +
                "currentViewState =" + currentViewState);
        print();
        switch (getLineInfo().getState()) {
            // States 4 and 16 show the hold layout for the current mode.
            case 4:
            case 16: {
                setHoldPane();
                break;
            }

            // States 0, 8 and 18 clear the line's video flag. Once AudioCaller reports zero
            // working lines, the shared call state is also reset: the attended transfer list is
            // cleared, the USB device is told of the disconnect, mute is turned off if set, and
            // the conference-owner flag is cleared.
            case 0:
            case 8:
            case 18: {
                ClientSingleton.getInstance().setMyVideoEnabledFlag(getLineInfo(), false);
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    AudioCaller.clearAttendedTransferList();
                    if(usbNotification!=null) usbNotification.onDisconnectCall();
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->{
                        if(clientConnector.getMute()){
                            AudioCaller.setMute(false);
                        }
                    });
                    ClientSingleton.getInstance().setConferenceOwner(false);
                    ClientSingleton.memoryReport();
                }
                // Removal happens only if the box was added, so repeated end states do not call
                // removeFromActiveLine twice.
                if (currentViewState == VIEW_STATE_ADDED_TO_PARENT) {
                    currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
                    iLineListener.removeFromActiveLine(this);
                    firstLine.removeMenu();
                }

                LineTimer.getInstance().stopConnectLine(getLineInfo());
                break;
            }

            // States 1 and 2 copy the line's video flag into the client. When this is the only
            // working line, they tell the USB device about the call, passing true for state 2.
            case 1:
            case 2: {
                ClientSingleton.getInstance().setMyVideoEnabledFlag(getLineInfo(), getLineInfo().isVideoEnabled());
                if(AudioCaller.getWorkingLinesCount()==1){
                    if(usbNotification!=null) usbNotification.onPresentCall(getLineInfo().getState()==2);
                }
                // falls through
            }

            case 3:
            case 10:
            case 15: {
                // States 10 and 15 only refresh the current pane's info. States 1, 2 and 3 re-pick
                // the pane through setViewPane. State 3 also starts the line timer and, on
                // Windows, sends a hold broadcast.
                if(getLineInfo().getState()==15 || getLineInfo().getState()==10) {
                    invalidateCallLineView();
                }
                else {
                    setViewPane();
                    if(getLineInfo().getState()==3) {
                        if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
                            KeyHook.sendHoldBroadcast();
                        LineTimer.getInstance().startConnectLine(getLineInfo());
                    }
                }

                // For states 3, 10 and 15, the USB device gets onConnectedCall when exactly one
                // line is connected, or onHold(false) when more than one line is working.
                if (getLineInfo().getState() != 2 && getLineInfo().getState() != 1 ) {
                    if(usbNotification!=null) {
                        if(AudioCaller.getConnectedLinesCount()==1)  {
                            usbNotification.onConnectedCall();
                        }
                        else if(AudioCaller.getWorkingLinesCount()>1) {
                            usbNotification.onHold(false);
                        }
                    }
                }
                // The box joins the active list only on the first of these states after being
                // outside it.
                if(currentViewState != VIEW_STATE_ADDED_TO_PARENT){
                    iLineListener.addToActiveLine(this);
                    currentViewState = VIEW_STATE_ADDED_TO_PARENT;
                }

                break;
            }

            // State 5 refreshes the current pane without changing layout or the active list.
            case 5: {
                invalidateCallLineView();
                break;
            }

        }

            // Runs after every state change, including states the switch does not handle.
            CallConferenceController.getInstance().onCloseViewer();
        // Only state 4 counts as hold for the background and the pane's hold flag. State 16 uses
        // the hold layout but keeps the normal background.
        setBackgroundColor(getLineInfo().getState() == 4);

        if(firstLine !=null) firstLine.setHoldState(getLineInfo().getState()==4);

        // Only state 3 reports a connected line to the listener.
        if(getLineInfo().getState() == 3) {
            iLineListener.connectedLineState();
        }
        // Each listener gets the new state inside its own try, so one exception does not skip the
        // others.
        for (ICallLineState ics : iCallLineState) {
              try{
                  ics.setLineViewState(getLineInfo());
              }catch (Exception ex){
                  ex.printStackTrace();
              }
        }

        // The taskbar indicator is updated last, after all other effects of the state change.
        ClientSingleton.getInstance().updateCallTaskbarIndicator();
    }

    /**
     * True selects the large pane where allowed. A change fires the listener set up in the
     * constructor.
     */
    private final SimpleBooleanProperty bigViewMode;


    private void setViewPane() {
        boolean isInvalidated = false;
        ClientSingleton.toLog(TAG, "setViewPane lineInFO: " + getLineInfo() + " " +
                "lineInfo.getState()=" + getLineInfo().getState()+" "+bigViewMode.get()+" "+
                "firstLine="+firstLine);
       // The large pane is used only when big mode is on, the state is neither 1 nor 2, and the
       // client view mode is not VIEW_MODE_WITH_CHAT. For example, big mode with state 2 still
       // shows the compact pane.
       if (bigViewMode.get()
               && getLineInfo().getState() != 2
               && getLineInfo().getState() != 1
               && ClientSingleton.getInstance().getCurrentViewMode()!=Constants.VIEW_MODE_WITH_CHAT)   {
                if (!(firstLine instanceof CallLineBigNotificationPane)) {
                    if (bigLineViewPane == null)
                        bigLineViewPane = new CallLineBigNotificationPane(getLineInfo(), this, this);
                    firstLine = bigLineViewPane;
                    isInvalidated = true;
                }
            } else {
                if (!(firstLine instanceof SimpleCallLinePane)) {
                    if (simpleLineViewPane == null)
                        simpleLineViewPane = new SimpleCallLinePane(getLineInfo(), this, this);
                    firstLine = simpleLineViewPane;
                    isInvalidated = true;
                }

            }
        // The chosen pane's info is refreshed on every call. Children are replaced and the parent
        // is relaid out only when the pane type actually changed.
        invalidateCallLineView();
        if (isInvalidated){
            getChildren().setAll(firstLine);
            requestLayout();
            iLineListener.relayoutActiveLinesPane();
        }
    }

    /**
     * Unlike setViewPane, this picks the pane from bigViewMode alone, so in big mode a held line
     * shows the large pane even in the chat view mode.
     */
    private void setHoldPane() {

        boolean isInvalidated = false;
        if(!bigViewMode.get()){
            if (!(firstLine instanceof  SimpleCallLinePane)) {
                if (simpleLineViewPane == null)
                    simpleLineViewPane = new SimpleCallLinePane(getLineInfo(), this, this);
                firstLine = simpleLineViewPane;
                isInvalidated = true;
            }

        } else {
            if (!(firstLine instanceof CallLineBigNotificationPane)) {
                if (bigLineViewPane == null)
                    bigLineViewPane = new CallLineBigNotificationPane(getLineInfo(), this, this);
                firstLine = bigLineViewPane;
                isInvalidated = true;
            }

        }
        invalidateCallLineView();
        if (isInvalidated){
            getChildren().setAll(firstLine);
            requestLayout();
            iLineListener.relayoutActiveLinesPane();
        }




    }

            /**
             * Re-reads the line data into the shown pane, so firstLine must already be set.
             */
            public void invalidateCallLineView() {
        firstLine.setCallInfo();
    }

    public void setRecording(LineInfo lineInfo, boolean isRecording) {
        // Returns early only when a line is stored and the hash codes differ. Otherwise it
        // broadcasts LINE_INFO_RECORD_LINE with the stored line and the flag, then updates the
        // shown pane.
        if(getLineInfo()!=null && getLineInfo().hashCode() != lineInfo.hashCode()) return;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setRecording lineInfo=" + getLineInfo() + " b=" + isRecording);
        Map<String,Object> data =new HashMap<>();
        data.put("lineInfo", getLineInfo());
        data.put("isRecording", isRecording);
        ClientSingleton.getInstance().doNotify(IntentConstants.LINE_INFO_RECORD_LINE,data);
        firstLine.setRecording(getLineInfo(),isRecording);
    }

    public void setTranscriptionState(LineInfo lineInfo,boolean isTranscribe) {
        // Same pattern as setRecording, broadcasting LINE_INFO_TRANSCRIBE_CALL with the
        // isTranscribe key before updating the shown pane.
        if(getLineInfo()!=null && getLineInfo().hashCode() != lineInfo.hashCode()) return;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setTranscriptionState lineInfo=" + getLineInfo() + " b=" + isTranscribe);
        Map<String,Object> data =new HashMap<>();
        data.put("lineInfo", getLineInfo());
        data.put("isTranscribe", isTranscribe);
        ClientSingleton.getInstance().doNotify(IntentConstants.LINE_INFO_TRANSCRIBE_CALL,data);
        firstLine.setTranscribeState(getLineInfo(),isTranscribe);
    }

    /**
     * Handler for all call lines in list views.
     */
    @Override
    public EventHandler<MouseEvent> getMouseHandler() {
        // Event sources are expected to be either an ImageView or a MyLabel, and that node's id
        // selects the action. An id matching no case does nothing and leaves the event unconsumed.
        return mouseEvent -> {
            final String id;
            if(mouseEvent.getSource() instanceof ImageView) {
                ImageView imageView = (ImageView)mouseEvent.getSource();
                id = imageView.getId();
            }else{
                MyLabel label = (MyLabel)mouseEvent.getSource();
                id = label.getId();
            }
            ClientSingleton.toLog(getClass().getSimpleName(), id + " was pressed lineInfo=" + getLineInfo());
            switch (id) {
                case "hbAnswerCall": {
                    AudioCaller.answerCall(getLineInfo());
                    mouseEvent.consume();
                    break;
                }
                case "hbVideoCall": {
                    AudioCaller.answerCall(getLineInfo(), true);
                    mouseEvent.consume();
                    break;
                }
                case "transferCall":{
                    ClientSingleton.getInstance().transferCallTo(getLineInfo(), true, false);
                    mouseEvent.consume();
                    break;
                }
                case "mergeCall":{
                    AudioCaller.joinToConference(getLineInfo());
                    mouseEvent.consume();
                    break;
                }
                case "hbMuteButton":{
                    AudioCaller.setMute();
                    mouseEvent.consume();
                    break;
                }
                case "hbHangupCall":{
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "getVideoMode = " + ClientSingleton.getInstance().getClientConnector().get().getVideoMode() + " " +
                            "lineInfo.isVideoEnabled()=" + getLineInfo().isVideoEnabled());
                    AudioCaller.dropCall(getLineInfo());
                    // Hang-up removes the box from the active list right away instead of waiting
                    // for an end state. The flag then stops onStateChanged from removing it a
                    // second time.
                    if ( currentViewState == VIEW_STATE_ADDED_TO_PARENT) {
                        iLineListener.removeFromActiveLine(this);
                        currentViewState = VIEW_STATE_NOT_ADDED_TO_PARENT;
                    }
                    mouseEvent.consume();
                    break;
                }
                case "hbAddUserToConference": {
                    ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), true, true);
                    mouseEvent.consume();
                    // falls through: the line is also made active
                }
                case "hbHoldCall":{
                    AudioCaller.setActiveLine(getLineInfo());
                    mouseEvent.consume();
                    break;
                }
            }

        };
    }




    /**
     * Applies one of two theme call-pane styles to this box, one for hold and one for the normal
     * line.
     */
    public void setBackgroundColor(boolean isHold) {
        if (isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, this);
        } else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        }
    }



    /**
     * Fixes the width at 290 and sets a margin constraint that a VBox parent uses when laying out
     * this box.
     */
    private void initPane(){

        setBackgroundColor(false);
        setMaxWidth(290);
        setMinWidth(290);
        VBox.setMargin(this,new Insets(3,8,3,0));
        setAlignment(Pos.CENTER_LEFT);

    }

    @Override
    public void openSession(){
        // Does nothing without session info. For a non-group session it also does nothing when the
        // line is a conference or in state 5. Otherwise it sends OPEN_SESSION and focuses the
        // parent window.
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        if(sessionInfo != null ){
            if (!sessionInfo.isGroup() && (getLineInfo().isConference() || getLineInfo().getState() == 5))
                return;
            Map data =new HashMap();
            data.put("sessionInfo",sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION,data);
            ClientSingleton.getInstance().getParentWindow().requestFocus();
        }
    }

    @Override
    public void openHistoryViewer(){
        // Sends the same notification as openSession, with the mode set to call history and
        // without the group or state checks, so the session info put in the map may be null.
        Map data =new HashMap();
        data.put("sessionInfo",getLineInfo().getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE,Constants.OPEN_SESSION_WITH_CALL_HISTORY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION,data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    @Override
    public void openCallActivityViewer(){
        // Like openHistoryViewer, but the mode is set to the activity view.
        Map data =new HashMap();
        data.put("sessionInfo",getLineInfo().getSessionInfo());
        data.put(Constants.OPEN_SESSION_MODE,Constants.OPEN_SESSION_WITH_ACTIVITY);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION,data);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
    }

    /**
     * These three ICallPanesVisibility methods do nothing for this box.
     */
    @Override
    public void setCallPanesVisible() {

    }

    @Override
    public void setCallPanesUnVisible() {

    }

    @Override
    public void switchToFilter() {

    }

    private void startMemoInfo(){
        // handle runs on each JavaFX pulse, so four memory log lines are written per frame while
        // the timer runs. Used memory is total minus free, and %,d adds grouping separators.
        memTimer = new AnimationTimer() {

            @Override
            public void handle(long now) {
                long free =  Runtime.getRuntime().freeMemory();
                long total =  Runtime.getRuntime().totalMemory();
                long max =  Runtime.getRuntime().maxMemory();
                        ClientSingleton.toLog(getClass().getSimpleName(),String.format("Free memory: %,d", free));
                        ClientSingleton.toLog(getClass().getSimpleName(),String.format("Used memory: %,d", (total - free)));
                        ClientSingleton.toLog(getClass().getSimpleName(),String.format("Total memory: %,d", total));
                        ClientSingleton.toLog(getClass().getSimpleName(),String.format("Max memory: %,d", max));
            }

        };
        memTimer.start();
    }


    private void stopMemInfo(){
        // memTimer is null until startMemoInfo has run, so this must follow it.
        memTimer.stop();
    }

    public void onMute() {
        // Forwards to whichever pane is shown, so a pane must already be set.
        firstLine.onMute();

    }




    public void onRecordCall(){
        // Recording and transcription toggles reach only the large pane. While the compact pane is
        // shown, these two methods do nothing.
        if (firstLine instanceof CallLineBigNotificationPane)
            ((CallLineBigNotificationPane)firstLine).onRecordCall();
    }

    public void setTranscribeState(boolean isTranscribe) {
        if (firstLine instanceof CallLineBigNotificationPane)
            ((CallLineBigNotificationPane)firstLine).setTranscribeState(isTranscribe);
    }


    public void setUsbNotification(IUsbNotification usbNotification) {
        this.usbNotification = usbNotification;
    }


    public static final int LINE_HEIGHT = 40;

    public void switchViewMode(boolean bigViewMode) {
        // Setting the value it already has fires no change event, so the pane is not re-picked.
        this.bigViewMode.set(bigViewMode);

    }

    public void initTestPane(){
        // Forces the large pane regardless of mode and state, fills it with line info, and lays
        // out the parent at once if attached.
        bigLineViewPane = new CallLineBigNotificationPane(getLineInfo(), this, this);
        firstLine = bigLineViewPane;
        firstLine.setCallInfo();
        getChildren().clear();
        getChildren().add(0,firstLine);
        if(getParent()!=null)
            getParent().layout();
    }

    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        // Creates the compact pane if needed, so the listener can be registered before any state
        // change has chosen a pane.
        if (simpleLineViewPane == null)
            simpleLineViewPane = new SimpleCallLinePane(getLineInfo(), this, this);
        simpleLineViewPane.addRingtoneMuteStateListener(iRingtoneMuteState);
    }

    public void setRingtoneMuteState() {
        // Relies on the compact pane existing, which addRingtoneMuteStateListener or a compact
        // layout guarantees.
        simpleLineViewPane.setRingtoneMuteState();
    }

    private void print() {
        // Logs the current thread with the party, contact and conference details of the stored
        // line, so the stored line must be non-null.
        ClientSingleton.toLog(TAG, Thread.currentThread()+" setCallInfo getLineInfo()=" + getLineInfo() + " " +
                "state=" + getLineInfo().getState() + "\n" +
                "getLineInfo()=" + getLineInfo() + " state=" + getLineInfo().getState() + "\n" +
                "getLineInfo().getPartyNumber()=" + getLineInfo().getPartyNumber() + "\n"
                + "getLineInfo().getPartyName()=" + getLineInfo().getPartyName() + "\n"
                + "getLineInfo().getContacts()=" + getLineInfo().getContacts() + "\n"
                + "getLineInfo().isConference()=" + getLineInfo().isConference() + "\n"
                + "getLineInfo().getCallerName()=" + getLineInfo().getCallerName() + "\n"
                + "getLineInfo().getCalledName()=" + getLineInfo().getCalledName());

    }


}
