/*
 * Drives the call strip at the top of a chat view. It looks up named nodes inside the StackPane it
 * is given, then swaps the button row to match the call phase: setInputCallSet for an incoming
 * call, setOutputCallSet for an outgoing one and setConnectCallSet once connected. Every button
 * handler and menu action reads the single lineInfo field when it fires, so each method that takes
 * a LineInfo also changes which line those callbacks act on. The connected-call row and the
 * context menu are built once in the constructor and then reused. Later calls insert or remove the
 * transcribe, record, hold and video controls in them. Several updates are posted to the UI thread
 * through ClientSingleton.runLater.
 */
package net.calrora.client.views.calls.chatline;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.toogleswitch.IMyToggleSwitcher;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.keypad.KeyPadPane;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Also acts as the selection listener for the recording toggle in the context menu
 * (IMyToggleSwitcher) and as the hide handler for the call panes (IOnHidePane).
 */
public class CallLinePane implements IOnHidePane, IMyToggleSwitcher {

    private final StackPane fx_hbCallTopPaneBackground;
    /**
     * Popup opened by the top-left menu button; created in initCallMenu and extended by
     * setVideoMenuItem.
     */
    private MaxSizedContextMenu myContextMenu;
    private Label fx_lbCallTimer, fx_lbCallType;
    private final HBox fx_hbCallTopPane;
    private CallViewButton muteCallImageButton, recordCallImageButton, holdCallImageButton;
    private HBox fx_TimerContainer;
    private final ImageButton fx_ivCallTopMenu;
    /**
     * Current line; replaced by every public setter that takes a LineInfo and read lazily by all
     * click handlers and menu actions.
     */
    private LineInfo lineInfo;
    private KeyPadPane keyPadPane;
    private final ICallPanesVisibility iCallPanesVisibility;
    /**
     * Recording switch shown inside a menu item; null until setVideoMenuItem runs while recording
     * is allowed, and after that it is updated, never rebuilt.
     */
    private MyToggleSwitch myToggleSwitch;
    public Pane fx_lbCallInfo;
    public Label fx_lbCallTrunk;
    private CallViewButton speakerCallImageButton;
    private boolean isRingtoneMute = false;
    private final StackPane fx_spTopPane;
    /**
     * Button row for a connected call, reused across setConnectCallSet calls; base order is mute,
     * transfer, hold, hangup.
     */
    private HBox nActionButtonPane;
    private IRingtoneMuteState iRingtoneMuteState;
    private CallViewButton transcribeCallImageButton;
    private MyToggleSwitch myTranscribeToggleSwitch;

    /**
     * Both lookups need the nodes with these ids to exist in fx_spTopPane already; a missing id
     * gives null and fails on the next line.
     */
    public CallLinePane(StackPane fx_spTopPane, ICallPanesVisibility iCallPanesVisibility) {
        this.fx_spTopPane = fx_spTopPane;
        fx_hbCallTopPaneBackground = (StackPane) fx_spTopPane.lookup("#fx_hbCallTopPaneBackground");
        fx_hbCallTopPane = (HBox) fx_spTopPane.lookup("#fx_hbCallTopPane");
        // Binding keeps the foreground row exactly as wide as the background pane behind it, so it
        // tracks resizes.
        fx_hbCallTopPane.prefWidthProperty().bind(fx_hbCallTopPaneBackground.widthProperty());
        this.iCallPanesVisibility = iCallPanesVisibility;
        if (fx_TimerContainer == null)
            fx_TimerContainer = (HBox) fx_hbCallTopPane.lookup("#fx_TimerContainer");
        if (fx_lbCallTimer == null)
            fx_lbCallTimer = (Label) fx_hbCallTopPane.lookup("#fx_lbCallTimer");
        if (fx_lbCallType == null)
            fx_lbCallType = (Label) fx_hbCallTopPane.lookup("#fx_lbCallType");
        ImageView fx_hbCallTopPaneImage = (ImageView) fx_hbCallTopPaneBackground.lookup("#fx_hbCallTopPaneImage");
        ClientSingleton.getInstance().setImageToImageView(fx_hbCallTopPaneImage, "call_notification/callpanel_background_tr.png");
        fx_ivCallTopMenu = new ImageButton();
        fx_ivCallTopMenu.setSize(20, 32);
        fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
        fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
        fx_ivCallTopMenu.addMouseEventHandler(mouseEvent -> {
            // myContextMenu is still null at this point, but initCallMenu assigns it later in this
            // constructor, before any click can reach this handler.
            myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY());
        });
        HBox.setMargin(fx_ivCallTopMenu, new Insets(0, 5, 0, 5));
        // Starts with the non-hold background; onHoldCall switches it when the line goes on hold.
        setBackgroundColor(false);
        // The action row must exist before initCallMenu and any setConnectCallSet call, because
        // both insert into or read nActionButtonPane.
        initActionCallPane();
        initCallMenu();
    }

    private void initActionCallPane() {
        nActionButtonPane = new HBox();
        nActionButtonPane.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(nActionButtonPane, Priority.ALWAYS);
        String imagePath = "call_notification/callpanel_mute_off.png";
        muteCallImageButton = new CallViewButton(imagePath, event -> {
            AudioCaller.setMute();
        });
        muteCallImageButton.setTooltip("tooltip_mute");
        nActionButtonPane.getChildren().add(muteCallImageButton);
        // lineInfo is read at click time, so the transfer applies to whatever line the pane holds
        // then, not the one set when the button was built.
        CallViewButton transfer = new CallViewButton("call_notification/callpanel_transfer.png", event -> ClientSingleton.getInstance().transferCallTo(lineInfo, true, true));
        transfer.setTooltip("tooltip_transfer");
        nActionButtonPane.getChildren().add(transfer);
        imagePath = "call_notification/callpanel_hold_off.png";
        // The hold toggle runs through TimerExecutor rather than directly in the click handler. It
        // checks the line state when it runs: state 4, which this class shows as held, resumes the
        // line through setActiveLine; any other state puts it on hold.
        holdCallImageButton = new CallViewButton(imagePath, event -> TimerExecutor.getInstance().start(() -> {
            if (lineInfo.getState() == 4)
                AudioCaller.setActiveLine(lineInfo);
            else
                AudioCaller.setHoldLine(lineInfo);
        }));
        holdCallImageButton.setTooltip("tooltip_hold");
        nActionButtonPane.getChildren().add(holdCallImageButton);
        CallViewButton hangupButton = getHangupButton();
        nActionButtonPane.getChildren().add(hangupButton);
    }

    /**
     * Stores the line immediately, but the avatar, name, trunk and timer updates are queued for
     * the UI thread. The queued code reads the lineInfo field, so a later setter call made before
     * it runs decides which line is shown.
     */
    public void setTitle(LineInfo newLineInfo) {
        setLineInfo(newLineInfo);
        ClientSingleton.getInstance().runLater(() -> {
            SessionInfo sessionInfo = lineInfo.getSessionInfo();
            AvatarPane avatarPane;
            if (sessionInfo == null) {
                // With no session, the avatar is built from the party name alone, at the sizes 32
                // and 16 also used for the session avatar.
                avatarPane = AvatarPane.getInstance();
                avatarPane.setLabelView(lineInfo.getPartyName(), 32, 16);
            } else {
                avatarPane = AvatarPane.getInstance(sessionInfo, 32, 16, false);
            }
            VBox fx_vbCallAvatar = (VBox) fx_hbCallTopPane.lookup("#fx_vbCallAvatar");
            // Clearing first keeps exactly one avatar in the box when the title is refreshed for a
            // new line.
            fx_vbCallAvatar.getChildren().clear();
            fx_vbCallAvatar.getChildren().add(avatarPane);
            setTitle();
            // Registers the timer label with LineTimer for this line; setTitle() must run first so
            // the label is placed correctly for the state.
            LineTimer.getInstance().addToLine(lineInfo, fx_lbCallTimer);
        });
    }

    public void setCallTopMenuVisibility(boolean mode) {
        if (mode) {
            if (!fx_hbCallTopPane.getChildren().contains(fx_ivCallTopMenu)) {
                // Index 0 makes the menu button the leftmost child. The contains check matters
                // because JavaFX rejects adding the same node twice to one parent.
                fx_hbCallTopPane.getChildren().add(0, fx_ivCallTopMenu);
            }
        } else {
            fx_hbCallTopPane.getChildren().remove(fx_ivCallTopMenu);
        }
    }

    /**
     * Fills the name, trunk and timer area from lineInfo; it must run on the UI thread and expects
     * lineInfo to be non-null.
     */
    private void setTitle() {
        Label label = (Label) fx_hbCallTopPane.lookup("#fx_lbCallContactName");
        // State 15 replaces the party name with the localized "call_line_transferring" text.
        label.setText(lineInfo.getState() == 15 ? ClientSingleton.getInstance().getString("call_line_transferring") : lineInfo.getPartyName());
        Label fx_lbCallTrunk = (Label) fx_hbCallTopPane.lookup("#fx_lbCallTrunk");
        Pane fx_lbCallInfo = (Pane) fx_hbCallTopPane.lookup("#fx_lbCallInfo");
        if (lineInfo.isConference()) {
            // Conference lines lose the trunk label entirely; for other lines AudioCaller decides
            // how the trunk label is placed into the info pane.
            fx_lbCallInfo.getChildren().remove(fx_lbCallTrunk);
        } else {
            AudioCaller.addTrunkLabel(lineInfo, fx_lbCallTrunk, fx_lbCallInfo);
            // Exactly one of the type label and the timer label sits in the timer container.
            // States 1 and 2 show the outgoing or incoming caption with the timer reset to 00:00.
            // Any other state removes the caption and shows the running timer, and each add is
            // guarded so the label is not inserted twice.
            switch (lineInfo.getState()) {
                case 1: {
                    fx_TimerContainer.getChildren().remove(fx_lbCallTimer);
                    fx_lbCallTimer.setText("00:00");
                    fx_lbCallType.setText(ClientSingleton.getInstance().getString("call_detail_outgoing"));
                    if (!fx_TimerContainer.getChildren().contains(fx_lbCallType)) {
                        fx_TimerContainer.getChildren().add(fx_lbCallType);
                    }
                    break;
                }
                case 2: {
                    fx_TimerContainer.getChildren().remove(fx_lbCallTimer);
                    fx_lbCallTimer.setText("00:00");
                    fx_lbCallType.setText(ClientSingleton.getInstance().getString("call_detail_incoming"));
                    if (!fx_TimerContainer.getChildren().contains(fx_lbCallType)) {
                        fx_TimerContainer.getChildren().add(fx_lbCallType);
                    }
                    break;
                }
                default: {
                    fx_TimerContainer.getChildren().remove(fx_lbCallType);
                    fx_lbCallType.setText("");
                    if (!fx_TimerContainer.getChildren().contains(fx_lbCallTimer)) {
                        fx_TimerContainer.getChildren().add(fx_lbCallTimer);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A fresh row is built on every call and fully replaces the contents of fx_hbCallButton. The
     * menu button is hidden and the normal background restored.
     */
    public void setInputCallSet(LineInfo newLineInfo) {
        setLineInfo(newLineInfo);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(hBox, Priority.ALWAYS);
        isRingtoneMute = false;
        // With no mute-state listener registered, the speaker button starts with the unmuted
        // image.
        boolean unmuted = iRingtoneMuteState == null || !iRingtoneMuteState.isRingtoneMuted();
        speakerCallImageButton = new CallViewButton(unmuted ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png",
                event -> {
                    // The speaker button can only mute the ringtone (it always passes true);
                    // without a registered listener the click does nothing.
                    if (iRingtoneMuteState != null)
                        iRingtoneMuteState.setRingtoneMuteState(true);
                });
        hBox.getChildren().add(speakerCallImageButton);
        CallViewButton answerAudioButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ?
                "answer_button/callpanel_answer.png" : "call_notification/callpanel_answer.png", event -> {
            // Answering by audio first clears this line's video flag, so an earlier video choice
            // does not carry over.
            ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, false);
            ClientSingleton.toLog(getClass().getSimpleName(), "OnAnswer start");
            AudioCaller.answerCall(lineInfo);
        });
        hBox.getChildren().add(answerAudioButton);
        // The video-answer button is offered only when video is supported and either the line is
        // in state 2 with video enabled, or the video flag is already set for this line. For
        // example, state 2 with video disabled and no flag gives audio-only buttons.
        if (ClientSingleton.getInstance().canVideo() &&
                ((lineInfo.getState() == 2 && lineInfo.isVideoEnabled()) ||
                        ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo))) {
            CallViewButton answerVideoButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ?
                    "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png", event -> {
                ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, true);
                AudioCaller.answerCall(lineInfo, true);
            });
            hBox.getChildren().add(answerVideoButton);
        }
        CallViewButton hangupButton = getHangupButton();
        hBox.getChildren().add(hangupButton);
        HBox buttonsBox = ((HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton"));
        buttonsBox.getChildren().clear();
        buttonsBox.getChildren().add(hBox);
        setBackgroundColor(false);
        setCallTopMenuVisibility(false);
    }

    /**
     * Switches the speaker button to the muted image. The button only exists after
     * setInputCallSet, so this must not be called before it; the no-argument overload below checks
     * for null instead.
     */
    public void setRingtoneMuteState(boolean state) {
        speakerCallImageButton.setImagePath("call_notification/callpanel_incoming_mute_on.png");
    }

    /**
     * Outgoing calls get a row with just a hangup button, the normal background and no menu
     * button.
     */
    public void setOutputCallSet(LineInfo newLineInfo) {
        setLineInfo(newLineInfo);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(hBox, Priority.ALWAYS);
        CallViewButton hangupButton = getHangupButton();
        hBox.getChildren().add(hangupButton);
        HBox buttonsBox = ((HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton"));
        buttonsBox.getChildren().clear();
        buttonsBox.getChildren().add(hBox);
        setBackgroundColor(false);
        setCallTopMenuVisibility(false);
    }

    /**
     * Builds a new hangup button per row, so the incoming, outgoing and connected rows each hold
     * their own instance.
     */
    private CallViewButton getHangupButton() {
        CallViewButton callViewButton = new CallViewButton();
        callViewButton.init(false, WhiteLabels.isCustomHangupButton() ?
                "hangup_button/callpanel_hangup.png" : "call_notification/callpanel_hangup.png", event -> {
            // The drop is sent only while canPress() allows it. lineInfo is read at press time, so
            // the button hangs up the pane's current line.
            if (callViewButton.canPress()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "AudioCaller.dropCall lineInfo = " + lineInfo);
                AudioCaller.dropCall(lineInfo);
            }
        });
        callViewButton.setTooltip("tooltip_hang_up");
        callViewButton.setEnableDelay();
        return callViewButton;
    }

    /**
     * All row changes are posted to the UI thread, and nActionButtonPane replaces whatever
     * incoming or outgoing row was showing.
     */
    public void setConnectCallSet(LineInfo newLineInfo) {
        setLineInfo(newLineInfo);
        ClientSingleton.getInstance().runLater(() -> {
            HBox buttonsBox = ((HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton"));
            buttonsBox.getChildren().clear();
            buttonsBox.getChildren().add(nActionButtonPane);
            if (ClientSingleton.getInstance().canTranscribe()) {
                // Must run before the contains check: on first use it creates
                // transcribeCallImageButton, which would otherwise still be null when added.
                setTranscribeState(lineInfo, lineInfo.isTranscribing());
                if (!nActionButtonPane.getChildren().contains(transcribeCallImageButton)) {
                    nActionButtonPane.getChildren().add(0, transcribeCallImageButton);
                }
            } else {
                nActionButtonPane.getChildren().remove(transcribeCallImageButton);
            }
            if (ClientSingleton.getInstance().canRecord()) {
                // Likewise creates recordCallImageButton on first use before it is inserted below.
                onRecordCall(lineInfo, lineInfo.isRecording());
                if (!nActionButtonPane.getChildren().contains(recordCallImageButton)) {
                    // Puts the record button just before the last child, which is hangup in the
                    // base row. Example: mute, transfer, hold, hangup gives size 4, so index 3 and
                    // hangup stays last; with a single child the index is 1 and record is appended
                    // after it.
                    int index = nActionButtonPane.getChildren().size() > 1 ? nActionButtonPane.getChildren().size() - 1 : nActionButtonPane.getChildren().size();
                    nActionButtonPane.getChildren().add(index, recordCallImageButton);
                }
            } else {
                nActionButtonPane.getChildren().remove(recordCallImageButton);
            }
            // Refreshes hold placement, hold background and mute visibility, then the mute image,
            // the menu entries, and finally shows the menu button.
            onHoldCall(lineInfo);
            onMute();
            setVideoMenuItem();
            setCallTopMenuVisibility(true);
        });
    }

    /**
     * The mute image follows AudioCaller's global mute flag rather than a per-line value. The
     * button is hidden while the line is in state 4, and visibility is only touched when a line is
     * set.
     */
    public void onMute() {
        boolean isMute = AudioCaller.isMute();
        String imagePath = isMute ? "call_notification/callpanel_mute_on.png" : "call_notification/callpanel_mute_off.png";
        if (muteCallImageButton == null) {
            muteCallImageButton = new CallViewButton(imagePath, event -> AudioCaller.setMute());
            muteCallImageButton.setTooltip("tooltip_mute");
        } else {
            muteCallImageButton.setImageView(imagePath);
        }
        if (getLineInfo() != null) {
            muteCallImageButton.setVisible(getLineInfo().getState() != 4);
        }
    }

    /**
     * Expects a non-null line; the state is read right after it is stored.
     */
    public void onHoldCall(LineInfo newLineInfo) {
        setLineInfo(newLineInfo);
        String imagePath = lineInfo.getState() == 4 ? "call_notification/callpanel_hold_on.png" : "call_notification/callpanel_hold_off.png";
        if (holdCallImageButton == null) {
            holdCallImageButton = new CallViewButton(imagePath, event -> TimerExecutor.getInstance().start(() -> {
                if (lineInfo.getState() == 4)
                    AudioCaller.setActiveLine(lineInfo);
                else
                    AudioCaller.setHoldLine(lineInfo);
            }));
            holdCallImageButton.setTooltip("tooltip_hold");
        } else {
            holdCallImageButton.setImageView(imagePath);
        }
        // Conference lines and lines in state 5 have no hold button.
        if (getLineInfo().isConference() || getLineInfo().getState() == 5) {
            nActionButtonPane.getChildren().remove(holdCallImageButton);
        } else {
            if (!nActionButtonPane.getChildren().contains(holdCallImageButton)) {
                // Inserts hold just before the last child, normally hangup. Example: mute,
                // transfer, hangup is size 3, so index 2; an empty row gives max(-1, 0) = 0.
                nActionButtonPane.getChildren().add(Math.max(nActionButtonPane.getChildren().size() - 1, 0), holdCallImageButton);
            }
        }
        // State 4 switches to the hold background and hides mute, and any other state restores
        // both; hold and mute are kept in step here.
        setBackgroundColor(lineInfo.getState() == 4);
        if (muteCallImageButton != null) {
            muteCallImageButton.setVisible(getLineInfo().getState() != 4);
        }

    }

    /**
     * Only the top row gets the theme style; the background image pane is left alone.
     */
    public void setBackgroundColor(boolean isHold) {
        if (isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, fx_hbCallTopPane);
        } else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_CHAT_LINE_BACKGROUND, fx_hbCallTopPane);
        }
    }

    /**
     * The image follows the isRecording argument, while the click handler asks ClientSingleton for
     * the opposite of the line's own recording flag at click time. The menu switch is synced to
     * the argument when it exists.
     */
    public void onRecordCall(LineInfo newLineInfo, boolean isRecording) {
        setLineInfo(newLineInfo);
        String imagePath = isRecording ? "call_notification/callpanel_record_on.png" : "call_notification/callpanel_record_off.png";
        if (recordCallImageButton == null) {
            recordCallImageButton = new CallViewButton(imagePath, event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "onRecordCall lineInfo=" + lineInfo + " lineInfo.isRecording()=" + lineInfo.isRecording());
                ClientSingleton.getInstance().setRecordingState(!lineInfo.isRecording());
            });
            recordCallImageButton.setTooltip("tooltip_recording");
        } else {
            recordCallImageButton.setImageView(imagePath);
        }
        if (myToggleSwitch != null) {
            myToggleSwitch.setSelected(isRecording);
        }
    }

    private void setLineInfo(LineInfo newLineInfo) {
        lineInfo = newLineInfo;
    }

    /**
     * On the first call the button comes from CallLineUtils with a getLineInfo reference, so it
     * always reads the current line; later calls pass the new state through
     * CallLineUtils.setTranscribeState.
     */
    public void setTranscribeState(LineInfo newLineInfo, boolean isTranscribe) {
        setLineInfo(newLineInfo);
        if (transcribeCallImageButton == null) {
            transcribeCallImageButton = CallLineUtils.getTranscriptionImageButton(this::getLineInfo);
        } else {
            CallLineUtils.setTranscribeState(transcribeCallImageButton, isTranscribe);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setTranscribeState isTranscribe=" + isTranscribe);
        if (myTranscribeToggleSwitch != null)
            myTranscribeToggleSwitch.setSelected(isTranscribe);
        // When transcription turns off, the button leaves the row only if a client connector is
        // present and reports it cannot transcribe; with no connector the button stays.
        if (!isTranscribe) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (!clientConnector.canTranscribe()) {
                    nActionButtonPane.getChildren().remove(transcribeCallImageButton);
                }
            });
        }
    }

    /**
     * Runs from the constructor. The four base items (filter, transfer, add participant, audio
     * settings) are appended in that order, and the theme is applied to the top row before the
     * menu is first created.
     */
    private void initCallMenu() {
        if (myContextMenu == null) {
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_hbCallTopPane);
            myContextMenu = new MaxSizedContextMenu();
            // The width is pinned to 200 by its min, pref and max values, and the height is capped
            // at 300.
            myContextMenu.setMaxHeight(300);
            myContextMenu.setMinWidth(200);
            myContextMenu.setPrefWidth(200);
            myContextMenu.setMaxWidth(200);
        }
        // 1 add filter to menu
        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("filter");
        menuItem.setOnAction(event -> iCallPanesVisibility.switchToFilter());
        myContextMenu.getItems().add(menuItem);
        // 2. set transfer
        menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu1");
        // Transfer and add-participant pass iCallPanesVisibility so the chosen flow can switch
        // which call pane is visible.
        menuItem.setOnAction(event -> ClientSingleton.getInstance().transferCallTo(lineInfo, iCallPanesVisibility, true));
        myContextMenu.getItems().add(menuItem);
        // 3 set conference
        menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu2");
        menuItem.setOnAction(event -> ClientSingleton.getInstance().addParticipantToCall(lineInfo, iCallPanesVisibility, true));
        myContextMenu.getItems().add(menuItem);
        menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu5");
        menuItem.setOnAction(event -> AudioSettingsController.getInstance().showPopUP());
        myContextMenu.getItems().add(menuItem);
    }

    /**
     * Keeps the optional menu entries in step with current capabilities; called from
     * setConnectCallSet on the UI thread.
     */
    private void setVideoMenuItem() {
        if (myContextMenu == null) {
            initCallMenu();
        }
        if (ClientSingleton.getInstance().canVideo(lineInfo)) {
            // The "videoMenuItem" id is the only way this menu item is found, both to avoid adding
            // it twice and to remove it when the line cannot do video.
            Optional<MenuItem> optionalMenuItem = myContextMenu.getItems().stream()
                    .filter(item -> item.getId() != null && "videoMenuItem".equals(item.getId())).findAny();
            if (optionalMenuItem.isEmpty()) {
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu0");
                menuItem.setOnAction(event -> {
                    Map<String, Object> data = new HashMap<>();
                    data.put("lineInfo", lineInfo);
                    ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
                });
                menuItem.setId("videoMenuItem");
                // Index 1 puts the video entry right after filter.
                myContextMenu.getItems().add(1, menuItem);
            }
        } else {
            myContextMenu.getItems().removeIf(item -> item.getId() != null && "videoMenuItem".equals(item.getId()));
        }
        if (ClientSingleton.getInstance().canRecord()) {
            if (myToggleSwitch == null) {
                MenuItem recordingMenuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu3");
                // Picking the menu item flips the switch through setSelectedWithAction, using the
                // inverse of the line's recording flag rather than the switch's own state.
                recordingMenuItem.setOnAction(event -> myToggleSwitch.setSelectedWithAction(!lineInfo.isRecording()));
                myContextMenu.getItems().add(recordingMenuItem);
                myToggleSwitch = new MyToggleSwitch();
                myToggleSwitch.setMinWidth(30);
                myToggleSwitch.setPrefWidth(30);
                myToggleSwitch.setSelected(lineInfo.isRecording());
                // This pane is the switch listener, so selection changes reach
                // setToggleSwitcherSelected.
                myToggleSwitch.addSelectedListener(this);
                recordingMenuItem.setGraphic(getGraphic(recordingMenuItem, myToggleSwitch));
            } else {
                myToggleSwitch.setSelected(lineInfo.isRecording());
            }
        }
        if (ClientSingleton.getInstance().canTranscribe()) {
            if (myTranscribeToggleSwitch == null) {
                MenuItem transcriptionMenuItem = ClientSingleton.getInstance().getMenuItem("settings_calls_transcription");
                transcriptionMenuItem.setOnAction(event -> myTranscribeToggleSwitch.setSelectedWithAction(!lineInfo.isTranscribing()));
                myContextMenu.getItems().add(transcriptionMenuItem);
                myTranscribeToggleSwitch = new MyToggleSwitch();
                myTranscribeToggleSwitch.setMinWidth(30);
                myTranscribeToggleSwitch.setPrefWidth(30);
                myTranscribeToggleSwitch.setSelected(lineInfo.isTranscribing());
                // The listener ignores isSelected and asks for the inverse of the line's
                // transcription flag, just as recording does.
                myTranscribeToggleSwitch.addSelectedListener(isSelected -> ClientSingleton.getInstance().setTranscriptionState(!lineInfo.isTranscribing()));
                transcriptionMenuItem.setGraphic(getGraphic(transcriptionMenuItem, myTranscribeToggleSwitch));
            } else {
                myTranscribeToggleSwitch.setSelected(lineInfo.isTranscribing());
            }
        }
    }

    /**
     * Expects the menu item's existing graphic to be a Label; it is moved into a new row placed
     * after the switch, with a 10 px left gap.
     */
    private HBox getGraphic(MenuItem menuItem, MyToggleSwitch myToggleSwitch) {
        Label label = (Label) menuItem.getGraphic();
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(label, new Insets(0, 0, 0, 10));
        hBox.getChildren().addAll(myToggleSwitch, label);
        return hBox;
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    public void clearLine() {

    }

    @Override
    public void onHidePane() {
        // Hiding is delegated entirely to the owner of the call panes.
        iCallPanesVisibility.setCallPanesUnVisible();
    }

    @Override
    public void setToggleSwitcherSelected(boolean isSelected) {
        // The switch value is not used; the request is always the inverse of the line's current
        // recording flag, and it needs lineInfo to be set.
        ClientSingleton.getInstance().setRecordingState(!lineInfo.isRecording());
    }

    /**
     * Null-safe form of setRingtoneMuteState: it does nothing before an incoming row exists, and
     * it sets the image through the client's image cache.
     */
    public void setRingtoneMuteState() {
        if (speakerCallImageButton != null) {
            ClientSingleton.getInstance().setCachedImage(speakerCallImageButton, "call_notification/callpanel_incoming_mute_on.png");
        }
    }

    public void addRingtoneMuteStateStateListener(IRingtoneMuteState iRingtoneMuteState) {
        // Only one listener is kept; a new one replaces the last, and setInputCallSet reads it for
        // the speaker's starting image.
        this.iRingtoneMuteState = iRingtoneMuteState;
    }

    /**
     * Drops the ringtone listener and releases the view resources held under the top pane; the
     * lookups in the other methods rely on nodes under that same pane.
     */
    public void clearCallLinePane() {
        iRingtoneMuteState = null;
        ClientSingleton.getInstance().releaseViewResources(fx_spTopPane);
    }
}
