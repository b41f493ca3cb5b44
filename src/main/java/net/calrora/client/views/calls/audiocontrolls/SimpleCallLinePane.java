/*
 * Builds one row of a JavaFX call list: an avatar, a name line, a second line with type, number,
 * trunk and timer labels, four button slots and a popup menu opened from an image button. The
 * constructor stores the line info and builds every node once in init. setCallInfo then refreshes
 * the name, avatar, number and menu-button presence, and ends with initButtons, which empties the
 * four slots and refills them according to the line's numeric state. The menu items are created in
 * initCallMenu, but the menu's content is recomputed by setMenu each time the menu button is
 * clicked. The remaining overrides push outside changes to recording, hold, mute and ringtone mute
 * into the toggle switches and images.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.HashMap;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.callconference.CallConferenceController;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Extends CallLinePaneBase, which holds the line info and the two listeners. Every node below is
 * created once and then reattached or detached on each refresh instead of being rebuilt.
 */
public class SimpleCallLinePane extends CallLinePaneBase {
    
    private final static String TAG = "SimpleCallPane";
    
    private HBox hbAvatarBox;
    private Label lbContactTitle;
    /**
     * Four slots placed left to right after the spacer. initButtons clears and refills them on
     * every refresh, so one button node can move from slot to slot between refreshes.
     */
    private HBox hbButton1;
    private HBox hbButton2;
    private HBox hbButton3;
    private HBox hbButton4;
    /**
     * Button images created in init and attached to a slot only by initButtons. Because all slots
     * are cleared first, each image sits in at most one slot at a time.
     */
    private ImageView hbAnswerCall;
    private ImageView hbHangupCall;
    private ImageView hbVideoCall;
    private ImageView hbHoldCall;
    private ImageView hbConferenceCall;
    /**
     * Null until setMenu first finds recording allowed and calls initRecordMenuItem. This is why
     * setRecording and setMenu both check it for null.
     */
    private RecordingToggleSwitch recordingToggleSwitch;
    private HoldToggleSwitch holdToggleSwitch;
    /**
     * Created lazily by createVideoMenuItem, so it can still be null when setMenu removes it.
     */
    private MenuItem videoMenuItem;
    private MenuItem addParticipantMenuItem;
    private MenuItem transferMenuItem;
    private MenuItem callControlItem;
    
    /**
     * Each label in the second line has its own HBox so that helpers such as
     * AudioCaller.addTrunkLabel and CallLineUtils.getNumber receive both the label and its
     * container.
     */
    private Label fx_lbCallTrunk;
    private Label fx_lbCallTimer;
    private Label fx_lbConnectCallingNumber;
    private Label fx_lbCallType;

    private HBox callTrunkBox;
    private HBox callTypeBox;
    private HBox callTimerBox;
    private HBox callNumberBox;
    
    private CallStateArrowPane fx_hbIvCallArrowContainer;
    
    private HBox titleBox;
    
    private ImageView hbIncomingMuteButton;
    /**
     * Fixed at 200 wide and at most 300 tall. Its items change each time setMenu runs.
     */
    private MaxSizedContextMenu myContextMenu;
    /**
     * Inserted at index 0 of this row, left of the avatar, only in states 3, 5 and 10 or when the
     * menu is opened. It is removed from the row in other states.
     */
    private ImageButton fx_ivCallTopMenu;

    /**
     * Stays null until addRingtoneMuteStateListener is called; initButtons treats null as not
     * muted.
     */
    private IRingtoneMuteState iRingtoneMuteState;
    
    private MenuItem holdMenuItem;
    private ImageView hbMergeCall;
    private ImageView hbTransferCall;
    private ImageView hbMuteButton;
    private MenuItem recordMenuItem;
    private MenuItem showPopupMenuItem;

    
    /**
     * setLineInfo must run before init, because initCallMenu passes getLineInfo() to the
     * HoldToggleSwitch it creates.
     */
    public SimpleCallLinePane(LineInfo lineInfo, ILineInfoPaneListener iLineInfoPaneListener, ICallPanesVisibility iCallPanesVisibility){
        super(iLineInfoPaneListener, iCallPanesVisibility);
        setLineInfo(lineInfo);
        init();
    }
    
    /**
     * Builds the fixed layout only: avatar box, a growing VBox with the title row and number row,
     * a spacer, the four slots, the buttons and the menu. Nothing here depends on the call state;
     * setCallInfo fills that in.
     */
    private void init() {
        setMinHeight(40);
        prefHeight(40);
        setAlignment(Pos.CENTER_LEFT);
        prefWidthProperty().bind(widthProperty());

        hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(40);
        hbAvatarBox.prefHeight(40);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        getChildren().add(hbAvatarBox);
        
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(vBox, new Insets(0, 0, 0, 10));
        // ALWAYS grow lets the text column take the leftover width, which pushes the slots and
        // spacer to the right edge.
        HBox.setHgrow(vBox, Priority.ALWAYS);
        
        titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER_LEFT);

        lbContactTitle = new Label();
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, lbContactTitle, Theme.WHITE_EXTRA_COLOR);

        ClientSingleton.getInstance().setMouseCursor(this);
        // A click on the title, on the number row or on any label from getLabel opens the session
        // through the listener.
        lbContactTitle.setOnMouseClicked(event -> {
            iLineInfoPaneListener.openSession();
        });
        
        titleBox.setOnMouseClicked(event -> {
            iLineInfoPaneListener.openSession();
        });
        
        fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
        
        titleBox.getChildren().add(lbContactTitle);

        vBox.getChildren().add(titleBox);
        
        HBox numberBox = new HBox();
        numberBox.setAlignment(Pos.CENTER_LEFT);

        fx_lbConnectCallingNumber = getLabel();

        callNumberBox = new HBox();
        callNumberBox.setAlignment(Pos.CENTER_LEFT);
        callNumberBox.getChildren().add(fx_lbConnectCallingNumber);

        fx_lbCallTrunk = getLabel();

        callTrunkBox = new HBox();
        callTrunkBox.setAlignment(Pos.CENTER_LEFT);
        callTrunkBox.getChildren().add(fx_lbCallTrunk);
        
        // The type label is created without a right margin, unlike the number, trunk and timer
        // labels.
        fx_lbCallType = getLabel(false);
        callTypeBox = new HBox();
        callTypeBox.setAlignment(Pos.CENTER_LEFT);
        callTypeBox.getChildren().add(fx_lbCallType);

        fx_lbCallTimer = getLabel();

        callTimerBox = new HBox();
        callTimerBox.setAlignment(Pos.CENTER_LEFT);
        callTimerBox.getChildren().add(fx_lbCallTimer);
        numberBox.setOnMouseClicked(event -> {
            iLineInfoPaneListener.openSession();
        });
        
        // Order in the second line: call type, number, trunk, timer.
        numberBox.getChildren().addAll(callTypeBox, callNumberBox, callTrunkBox, callTimerBox);
        
        vBox.prefHeightProperty().bind(prefHeightProperty());
        vBox.getChildren().add(numberBox);
        getChildren().add(vBox);

        HBox.setHgrow(titleBox, Priority.ALWAYS);
        
        // A plain Region with no grow priority, so it takes no width by itself; the VBox's grow
        // setting is what fills the space.
        Region region = new Region();
        
        getChildren().add(region);
        
        hbButton1 = new HBox();
        hbButton1.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton1);
        
        hbButton2 = new HBox();
        hbButton2.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton2);
        
        hbButton3 = new HBox();
        hbButton3.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton3);
        
        hbButton4 = new HBox();
        hbButton4.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton4);
        
        // Each WhiteLabels flag picks between a custom image folder and the default line folder
        // for the answer and hangup images.
        hbAnswerCall = initButton("hbAnswerCall", WhiteLabels.isCustomAnswerButton() ? "answer_button/answer_small.png" : "line/answer_small.png");
        hbHangupCall = initButton("hbHangupCall", WhiteLabels.isCustomHangupButton() ? "hangup_button/hangup_small.png" : "line/hangup_small.png");
        // Only this button gets its own handler, and it sets the ringtone to muted; every other
        // button falls back to the listener's shared mouse handler.
        hbIncomingMuteButton = initButton("hbIncomingMuteButton", "call_notification/callpanel_incoming_mute_off.png", event -> {
            iRingtoneMuteState.setRingtoneMuteState(true);
        });
        // When the client cannot do video, hbVideoCall stays null.
        if(ClientSingleton.getInstance().canVideo())
            hbVideoCall = initButton("hbVideoCall", WhiteLabels.isCustomAnswerButton() ? "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png");
        hbHoldCall = initButton("hbHoldCall", "line/hold_small.png");
        hbMergeCall = initButton("mergeCall", "notification/call/callpanel_merge.png");
        hbTransferCall = initButton("transferCall", "notification/call/callpanel_transfer_on.png");
        hbMuteButton = initButton("hbMuteButton", "call_notification/callpanel_mute_off.png");

        // Must run last in init, because initButtons later calls setConferenceMenuMode, which uses
        // the menu items created here.
        initCallMenu();
    }
    
    /**
     * Passing a null handler makes the three-argument overload attach the listener's mouse handler
     * instead.
     */
    private ImageView initButton(String id, String imagePath){
       return initButton(id, imagePath, null);
    }
    
    /**
     * Returns a 25 by 25 image with the given id, so the shared handler can tell buttons apart.
     * Pick-on-bounds makes clicks on transparent pixels inside the box count, and the margin is 8
     * on the top, left and right.
     */
    private ImageView initButton(String id, String imagePath, EventHandler<MouseEvent> handler){
        ImageView imageView = new ImageView();
        imageView.setId(id);
        imageView.setPreserveRatio(true);
        imageView.setPickOnBounds(true);
        ClientSingleton.getInstance().setCachedImage(imageView, imagePath);
        imageView.setFitHeight(25);
        imageView.setFitWidth(25);
        // without an own handler the click goes to the line listener
        imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, handler != null ? handler : iLineInfoPaneListener.getMouseHandler());
        HBox.setMargin(imageView, new Insets(8, 8, 0, 8));
        ClientSingleton.getInstance().setMouseCursor(imageView);
        return imageView;
    }
    
    private Label getLabel(){
        return getLabel(true);
    }

    /**
     * Returns a themed label that opens the session when clicked. Only with isWithMargin true does
     * it get a 5-pixel right margin.
     */
    private Label getLabel(boolean isWithMargin){
        Label label = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL,label, Theme.WHITE_EXTRA_COLOR);

        ClientSingleton.getInstance().setMouseCursor(this);
        label.setOnMouseClicked(event -> {
            iLineInfoPaneListener.openSession();
        });
        if(isWithMargin)
            HBox.setMargin(label, new Insets(0, 5, 0, 0));
        return label;
    }
    
    /**
     * Fills the slots from the line's state. For example, in state 2 with no muted ringtone and a
     * video-capable line that has video enabled, slot 1 gets the mute-off image, slot 2 answer,
     * slot 3 video and slot 4 hangup.
     */
    private void initButtons() {
        // The timer is attached only in states 3 and 5, so in states 1 and 2 its text is blanked.
        if(getLineInfo().getState() == 1 || getLineInfo().getState() == 2){
            fx_lbCallTimer.setText("");
        }
        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, callTrunkBox);
        // JavaFX rejects adding the same child twice to one parent, so all four slots are emptied
        // before any are refilled.
        hbButton1.getChildren().clear();
        hbButton2.getChildren().clear();
        hbButton3.getChildren().clear();
        hbButton4.getChildren().clear();

        
        switch (getLineInfo().getState()) {
            case 1:
                hbButton3.getChildren().add(hbHangupCall);
                break;
            case 2:
                // Counts as unmuted when no listener is registered or when the listener reports
                // the ringtone as not muted.
                boolean unmuted = !(iRingtoneMuteState != null && iRingtoneMuteState.isRingtoneMuted());
                ClientSingleton.getInstance().setCachedImage(hbIncomingMuteButton, unmuted ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png");
                hbIncomingMuteButton.setFitWidth(25);
                hbIncomingMuteButton.setFitHeight(25);
                hbButton1.getChildren().add(hbIncomingMuteButton);
                boolean isVideoConnected = ClientSingleton.getInstance().canVideo(getLineInfo()) && getLineInfo().isVideoEnabled();
                hbButton2.getChildren().add(hbAnswerCall);
                if(isVideoConnected)
                    hbButton3.getChildren().add(hbVideoCall);
                hbButton4.getChildren().add(hbHangupCall);
                ClientSingleton.toLog(getClass().getSimpleName(), "initButtons hbButton2=" + hbButton2.getChildren().size() + " isVisible " + hbButton2.isVisible());
                break;
            // State 5 switches the menu to conference mode and then runs the state 3 code below,
            // so in state 5 the mute button is always added and transfer never is.
            case 5:
                this.setConferenceMenuMode(true);
                // falls through
            case 3:
                if(getLineInfo().isConference()  || getLineInfo().getState() == 5)
                    hbButton2.getChildren().add(hbMuteButton);

                // Example: in state 3 with two working lines, slot 4 gets transfer and slot 1 gets
                // hangup; with one working line, only hangup is shown.
                if(getLineInfo().getState() == 3 && AudioCaller.getWorkingLinesCount() > 1)
                    hbButton4.getChildren().add(hbTransferCall);
                hbButton1.getChildren().add(hbHangupCall);
                LineTimer.getInstance().addToLine(getLineInfo(), fx_lbCallTimer);
                break;
            // With more than one working line, slot 4 holds transfer, merge and hangup in that
            // order, and slot 3 holds hold. With one working line, only hold and hangup are shown.
            case 4:
                if(AudioCaller.getWorkingLinesCount() > 1) {
                    hbButton4.getChildren().add(hbTransferCall);
                    hbButton4.getChildren().add(hbMergeCall);
                }
                hbButton3.getChildren().add(hbHoldCall);
                hbButton4.getChildren().add(hbHangupCall);
                break;
            default:
                break;
        }
        setManaged(true);
    }
    
    /**
     * Refreshes the name, avatar, number or menu button, and trunk, then rebuilds the buttons. For
     * state 3 it turns conference menu mode off here, while initButtons turns it on for state 5.
     */
    @Override
    public void setCallInfo(){
        lbContactTitle.setText(CallLineUtils.getName(getLineInfo()));
        
        AvatarPane avatarPane;
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        // Without a session, a generic avatar is labeled with the party name, using the same 32
        // and 16 arguments passed for the session avatar.
        if(sessionInfo == null ){
            avatarPane = AvatarPane.getInstance();
            avatarPane.setLabelView(getLineInfo().getPartyName(),32, 16);
        }
        else {
            avatarPane = AvatarPane.getInstance(sessionInfo,32,16,false);
        }

        if (hbAvatarBox != null) {
            hbAvatarBox.getChildren().clear();
            hbAvatarBox.getChildren().add(avatarPane);
        }

        // In states other than 3, 5 and 10, the menu button is taken out and the number is shown.
        // In those three states, the number label is removed and the menu button goes first in the
        // row.
        if(getLineInfo().getState() != 3
                && getLineInfo().getState() != 5
                && getLineInfo().getState() != 10) {
            if(fx_ivCallTopMenu != null)
                getChildren().remove(fx_ivCallTopMenu);
            CallLineUtils.getNumber(getLineInfo(),fx_lbConnectCallingNumber, callNumberBox, false);

        }
        else{
            removeFromBox(callNumberBox, fx_lbConnectCallingNumber);
            if(getLineInfo().getState() == 3)
                this.setConferenceMenuMode(false);

            // The contains check avoids adding the button twice, which JavaFX would reject.
            if(!getChildren().contains(fx_ivCallTopMenu)) getChildren().add(0, fx_ivCallTopMenu);
            
        }
        
        
        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, callTrunkBox);
        
        initButtons();
    }
    
    private void removeFromBox(HBox parent, Label child){
        parent.getChildren().remove(child);
    }
    private void addToBox(HBox parent, Label child){
        if(!parent.getChildren().contains(child))
            parent.getChildren().add(child);
    }
    
    /**
     * Only the audio-settings and hold items are placed in the menu here. Transfer,
     * add-participant, video, record and call-control items are added or removed later by setMenu
     * and setConferenceMenuMode.
     */
    private void initCallMenu(){
        
        myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(200);
        myContextMenu.setPrefWidth(200);
        myContextMenu.setMaxWidth(200);

        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

        fx_ivCallTopMenu = new ImageButton();
        fx_ivCallTopMenu.setSize(20, 32);
        fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
        fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
        fx_ivCallTopMenu.addMouseEventHandler(mouseEvent -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "fx_ivCallTopMenu MouseEventHandler");

            // The menu is rebuilt just before it is shown, so its items match the line's state at
            // the moment of the click.
            setMenu();
            myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY());
        });

        transferMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu1");
        transferMenuItem.setOnAction(event-> {
            ClientSingleton.getInstance().transferCallTo(getLineInfo(), iCallPanesVisibility, true);

        });
        callControlItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu7");
        callControlItem.setOnAction(event-> {
            CallConferenceController.getInstance().showPopUP(getLineInfo());
        });

        addParticipantMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu2");
        addParticipantMenuItem.setOnAction(event-> {
            ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), iCallPanesVisibility, true);
        });

        showPopupMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu5");
        showPopupMenuItem.setOnAction(event->{
            AudioSettingsController.getInstance().showPopUP();
        });
        myContextMenu.getItems().add(showPopupMenuItem);

        // Starts unselected; setMenu selects it only when the line is in state 4. The hold item's
        // action hands the work to the switch's onHold.
        holdToggleSwitch = new HoldToggleSwitch(getLineInfo());
        holdToggleSwitch.setSelected(false);
        holdMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu4");
        holdMenuItem.setGraphic(getGraphic(holdMenuItem, holdToggleSwitch));
        holdMenuItem.setOnAction(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "setToggleSwitcherSelected setOnAction");
            holdToggleSwitch.onHold();
        });

        myContextMenu.getItems().add(holdMenuItem);
    }

    /**
     * Expects the item's graphic, as supplied by getMenuItem, to be a Label, and throws
     * ClassCastException otherwise. It returns an HBox with the switch to the left of that label,
     * which the caller sets as the new graphic.
     */
    private HBox getGraphic(MenuItem menuItem, Pane myToggleSwitch){
        Label label = (Label)menuItem.getGraphic();
        HBox content = new HBox();
        content.setAlignment(Pos.CENTER_LEFT);
        content.getChildren().addAll(myToggleSwitch, label);
        label.setPadding(new Insets(0,10,0,0));
        return content;
    }
    /**
     * Conference mode hides the transfer, hold and audio-settings items rather than removing them.
     * The call-control item is placed first only for a conference owner and removed in every other
     * case.
     */
    private void setConferenceMenuMode(boolean isConference){
        transferMenuItem.setVisible(!isConference);
        holdMenuItem.setVisible(!isConference);
        showPopupMenuItem.setVisible(!isConference);
        if(isConference && ClientSingleton.getInstance().isConferenceOwner()){
            if(!myContextMenu.getItems().contains(callControlItem)) myContextMenu.getItems().add(0, callControlItem);
        }
        else{
            myContextMenu.getItems().remove(callControlItem);
        }
    }

    /**
     * Creates the item at most once. Its action sends START_VIDEO with the line info under the key
     * "lineInfo".
     */
    private void createVideoMenuItem(){
        if(videoMenuItem == null) {
            videoMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu0");
            videoMenuItem.setOnAction(event -> {
                Map<String, Object> data = new HashMap<>();
                data.put("lineInfo", getLineInfo());
                ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
            });
        }
    }

    /**
     * Does nothing without a client connector, leaving the menu as it was. Video mode 0 drops
     * video, transfer and add-participant. A conference or state 5 drops hold and transfer and
     * keeps add-participant. Any other line gets video if capable, then hold, transfer and
     * add-participant if missing.
     */
    private void setMenu() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "setMenu getLineInfo() =" + getLineInfo() + " getLineInfo().isConference()=" + getLineInfo().isConference());
            if (clientConnector.getPhoneDevice().getVideoMode() == 0) {
                myContextMenu.getItems().remove(videoMenuItem);
                myContextMenu.getItems().remove(transferMenuItem);
                myContextMenu.getItems().remove(addParticipantMenuItem);
            } else {
                if (getLineInfo().isConference() || getLineInfo().getState() == 5) {
                    myContextMenu.getItems().remove(holdMenuItem);
                    myContextMenu.getItems().remove(transferMenuItem);
                    if (!myContextMenu.getItems().contains(addParticipantMenuItem))
                        myContextMenu.getItems().add(addParticipantMenuItem);
                } else {
                    if (getLineInfo() != null && ClientSingleton.getInstance().canVideo(getLineInfo())) {
                        createVideoMenuItem();
                        if (!myContextMenu.getItems().contains(videoMenuItem))
                            myContextMenu.getItems().add(videoMenuItem);
                        addMenuItems();

                    } else {
                        if (videoMenuItem != null)
                            myContextMenu.getItems().remove(videoMenuItem);
                        addMenuItems();
                    }
                }
            }

            // Brings both switches in line with the line: recording follows isRecording, and hold
            // is selected exactly when the state is 4.
            if (getLineInfo() != null) {
                if (recordingToggleSwitch != null)
                    recordingToggleSwitch.setSelectedView(getLineInfo().isRecording());
                holdToggleSwitch.setSelected(getLineInfo().getState() == 4);
            }

            if (!getChildren().contains(fx_ivCallTopMenu))
                getChildren().add(0, fx_ivCallTopMenu);

            // The record item is created the first time recording is allowed and appended if
            // missing, otherwise removed. Since items are appended, their order follows the order
            // in which they were first added.
            if (ClientSingleton.getInstance().canRecord()) {

                if (recordingToggleSwitch == null)
                    initRecordMenuItem();

                if (!myContextMenu.getItems().contains(recordMenuItem))
                    myContextMenu.getItems().add(recordMenuItem);
            } else {
                myContextMenu.getItems().remove(recordMenuItem);
            }
        });
    }
    
    /**
     * The action asks the switch to flip recording to the opposite of the line's current recording
     * flag; the switch starts from that same flag.
     */
    private void initRecordMenuItem(){
        recordMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu3");
        recordMenuItem.setOnAction(event -> {
            recordingToggleSwitch.setSelectedWithAction(!getLineInfo().isRecording());
        });

        recordingToggleSwitch = new RecordingToggleSwitch();
        recordingToggleSwitch.setSelected(getLineInfo().isRecording());

        recordMenuItem.setGraphic(getGraphic(recordMenuItem, recordingToggleSwitch));
    }
    
    /**
     * The contains checks keep each item in the menu only once; missing items are appended at the
     * end.
     */
    private void addMenuItems() {
        if(!myContextMenu.getItems().contains(holdMenuItem)) myContextMenu.getItems().add(holdMenuItem);
        if(!myContextMenu.getItems().contains(transferMenuItem)) myContextMenu.getItems().add(transferMenuItem);
        if(!myContextMenu.getItems().contains(addParticipantMenuItem)) myContextMenu.getItems().add(addParticipantMenuItem);

    }

    /**
     * Only the mode is used; the view changes only if the record switch has already been created.
     */
    @Override
    public void setRecording(LineInfo lineInfo, boolean mode) {
        if(recordingToggleSwitch != null)
            recordingToggleSwitch.setSelectedView(mode);
    }

    /**
     * The hold switch is created in initCallMenu, so after construction this check always passes.
     */
    @Override
    public void setHoldState(boolean mode) {
        if(holdToggleSwitch != null){
             holdToggleSwitch.setSelected(mode);
        }
    }

    /**
     * The button can return later through setCallInfo in states 3, 5 and 10, or through setMenu.
     */
    @Override
    public void removeMenu() {
        getChildren().remove(fx_ivCallTopMenu);
    }

    /**
     * Always shows the muted image. The unmuted image returns only when initButtons runs in state
     * 2 and the listener reports not muted.
     */
    @Override
    public void setRingtoneMuteState() {
        ClientSingleton.getInstance().setCachedImage(hbIncomingMuteButton, "call_notification/callpanel_incoming_mute_on.png");
        hbIncomingMuteButton.setFitWidth(25);
        hbIncomingMuteButton.setFitHeight(25);
    }

    /**
     * The stored listener is used by the incoming-mute button's handler and read by initButtons.
     */
    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        this.iRingtoneMuteState = iRingtoneMuteState;
    }

    /**
     * The image follows the connector's current mute flag; without a connector nothing changes.
     */
    @Override
    public void onMute() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.getInstance().setImageToImageView(hbMuteButton, clientConnector.getMute() ? "call_notification/callpanel_mute_on.png" : "call_notification/callpanel_mute_off.png");
            hbMuteButton.setFitWidth(25);
            hbMuteButton.setFitHeight(25);
        });
    }

    /**
     * Rebuilds only the button slots, the timer and the trunk label, without refreshing the name,
     * avatar or menu button.
     */
    public void invalidateLinePane(){
        initButtons();
    }
}
