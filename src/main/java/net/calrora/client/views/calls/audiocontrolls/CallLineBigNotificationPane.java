/*
 * Builds the expanded call-line notification pane from an FXML layout and keeps its button slots
 * in step with the line's state, the view mode and the client's record, transcribe and video
 * permissions. The constructor stores the line, loads the layout, creates every button once, and
 * then attaches a listener so each flip of the view-mode flag re-runs invalidateLinePane.
 * setCallInfo refreshes the avatar, name and number, then calls invalidateLinePane and updates the
 * conference item in the context menu. Profile-editor popups are opened on a later GUI pass;
 * closing or hiding the pane dismisses them and restores the pane's default height.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.callconference.CallConferenceController;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * A call-line pane with two layouts: an expanded one with paged button slots and a compact one
 * with a single slot next to hang-up. Its close and hide callbacks both dismiss any popup and
 * shrink the pane back to its default height.
 */
public class CallLineBigNotificationPane extends CallLinePaneBase implements IOnCloseViewer, IOnHidePane {
    private Label fx_lbConnectBigCallingName;
    private Label fx_lbConnectBigCallingNumber;
    private HBox fx_ConnectAvatarPane;
    /**
     * The constructor uses this as both minimum and preferred height, and releasePane returns to
     * it after a popup has been shown.
     */
    private final int defaultHeight = 117;
    private final int defaultWidth = 318;
    /**
     * Fixed width of the profile-editor node built in createProfileEditor; its height is fixed
     * separately at 460.
     */
    private final int defaultPanelWidth = 280;

    private final int ACTIVITY_PANE = 0;
    private final int COMMENT_PANE = 1;
    private final int PROFILE_PANE = 2;
    private final int KEYPAD_PANE = 3;

    private Pane fx_hbInfoPane;


    private MyPopupWindow myPopupWindow;

    /**
     * Holds -1 while no popup mode is open. setOpenedPane toggles it, and hidePopupWindow puts it
     * back to -1 when it closes a showing popup.
     */
    private int currentPopupWindowsMode = -1;

    private HBox fx_hbConnectSwitchButtonsPane;

    private HBox fx_FirstPane;
    private HBox fx_SecondPane;

    private Label fx_lbCallTrunk;
    private Label fx_lbCallTimer;
    private HBox fx_CallRootPane;
    private HBox fx_Pane2;

    private HBox mergeHBox;
    private HBox fx_hbConnectButtonPane2;
    private HBox fx_hbConnectButtonPane5;
    private CallViewButton holdCallButton;
    private CallViewButton holdCallButtonOn;
    private CallViewButton recordCallButton;
    private CallViewButton transcribeCallButton;
    private CallViewButton muteButton;
    private HBox fx_hbConnectButtonPane1;
    private HBox fx_hbConnectButtonPane3;
    private HBox fx_hbConnectButtonPane8;
    private HBox callNumberBox;
    private HBox callTrunkBox;
    private CallStateArrowPane fx_hbIvCallArrowContainer;
    private HBox fx_hbCallInfoLabel;
    private HBox fx_TransferPane;
    /**
     * True selects the expanded layout and false the compact one. The arrow built in initViewPane
     * flips it, and the listener added in the constructor rebuilds the slots on each change.
     */
    private final SimpleBooleanProperty bigViewMode = new SimpleBooleanProperty(true);
    private HBox fx_hbConnectButtonPane10;
    private CallViewButton holdCallButtonInCompactMode;
    private CallViewButton muteButtonInConference;
    private HBox fx_hbConnectButtonPane4;
    private CallViewButton moreButton;
    private CallViewButton transferButton;
    private MenuItem callControlItem;
    private MaxSizedContextMenu myContextMenu;
    private HBox fx_hbConnectButtonPaneTranscription;


    /**
     * The order matters: the line is stored first, then every node and button is built, and only
     * then is the mode listener attached. A mode change therefore can never rebuild a pane whose
     * fields are still null.
     */
    public CallLineBigNotificationPane(
            LineInfo lineInfo,
            ILineInfoPaneListener iLineInfoPaneListener,
            ICallPanesVisibility iCallPanesVisibility
    ) {
        super(iLineInfoPaneListener, iCallPanesVisibility);
        setLineInfo(lineInfo);
        initViewPane();
        setMinHeight(defaultHeight);
        setPrefHeight(defaultHeight);
        // The old and new values are ignored, because invalidateLinePane reads bigViewMode itself.
        bigViewMode.addListener((observable, oldValue, newValue) -> invalidateLinePane());
    }

    /**
     * Keeps the compact slot fx_hbConnectButtonPane10 holding one extra button at index 0, ahead
     * of the hang-up button: the conference mute button in state 5, and the compact hold button in
     * any other state. Passing true (expanded mode) removes that extra button. For example, state
     * 5 in compact mode with hold present removes hold and inserts mute, giving mute then hang-up.
     * The contains checks stop a second add of the same node, which JavaFX rejects as a duplicate
     * child.
     */
    private void addButtons(Boolean newValue) {
        if (getLineInfo().getState() == 5) {
            if (newValue) {
                fx_hbConnectButtonPane10.getChildren().remove(muteButtonInConference);
            } else {
                if (!fx_hbConnectButtonPane10.getChildren().contains(muteButtonInConference)) {
                    fx_hbConnectButtonPane10.getChildren().remove(holdCallButtonInCompactMode);
                    fx_hbConnectButtonPane10.getChildren().add(0, muteButtonInConference);
                }
            }
        } else {
            if (newValue) {
                fx_hbConnectButtonPane10.getChildren().remove(holdCallButtonInCompactMode);
            } else {
                if (!fx_hbConnectButtonPane10.getChildren().contains(holdCallButtonInCompactMode)) {
                    fx_hbConnectButtonPane10.getChildren().remove(muteButtonInConference);
                    fx_hbConnectButtonPane10.getChildren().add(0, holdCallButtonInCompactMode);
                }
            }
        }
    }

    private void initButtons() {
        invalidateLinePane();
    }

    /**
     * Rebuilds the visible buttons from the current line and mode. It first strips the second page
     * and the transfer page, so every pass starts with at most the first page present. As a
     * result, a refresh while the "more" page is open falls back to the first page.
     */
    public void invalidateLinePane() {
        LineTimer.getInstance().addToLine(getLineInfo(), fx_lbCallTimer);
        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk,callTrunkBox);

        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_TransferPane);
        addButtons(bigViewMode.get());
        // In compact mode all pages are removed, so only the compact slot remains, and just its
        // hold and mute icons are refreshed.
        if(!bigViewMode.get()) {
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
            CallLineUtils.onHoldCall(holdCallButtonInCompactMode, getLineInfo());
            CallLineUtils.onMute(muteButtonInConference);
            return;
        }
        onMute();
        // With more than one working line and this line in state 4, the switch pane shows only the
        // transfer page in place of the first page.
        if(AudioCaller.getWorkingLinesCount() > 1 && getLineInfo().getState() == 4) {
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
            if(!fx_hbConnectSwitchButtonsPane.getChildren().contains(fx_TransferPane)) {
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_TransferPane);
            }
            return;
        }

        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_TransferPane);
        CallLineUtils.onHoldCall(holdCallButton, getLineInfo());
        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
        if(!fx_hbConnectSwitchButtonsPane.getChildren().contains(fx_FirstPane)) {
            fx_hbConnectSwitchButtonsPane.getChildren().add(fx_FirstPane);
        }
        // The video slot sits at index 1 of the second page when the line has no contacts or its
        // first contact, in iteration order, can receive video calls. It is removed only when that
        // first contact cannot.
        if(getLineInfo().getContacts().size()>0) {
            if (
                    getLineInfo().getContacts().iterator().next().canReceiveVideoCalls()) {
                if (!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane8)) {
                    fx_SecondPane.getChildren().add(1, fx_hbConnectButtonPane8);
                }
            } else {
                fx_SecondPane.getChildren().remove(fx_hbConnectButtonPane8);
            }
        }else{
            if (!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane8)) {
                fx_SecondPane.getChildren().add(1, fx_hbConnectButtonPane8);
            }
        }
        // These refreshes are guarded by the same permissions that decided in initViewPane whether
        // the record and transcribe buttons were created at all.
        if(ClientSingleton.getInstance().canRecord()) CallLineUtils.onRecordCall(recordCallButton, getLineInfo());
        if(ClientSingleton.getInstance().canTranscribe()) CallLineUtils.setTranscribeState(transcribeCallButton,getLineInfo().isTranscribing());

        // Conference lines clear slots 2 to 5 and show only mute, in slot 5. A non-conference line
        // in state 4 shows transfer in slot 3 and hold in slot 5, with slots 2 and 4 left empty.
        // Adding a button that sits in another slot moves it there, because a JavaFX node has only
        // one parent.
        if (CallLineUtils.isConference(getLineInfo())) {
            fx_hbConnectButtonPane2.getChildren().clear();
            fx_hbConnectButtonPane3.getChildren().clear();
            fx_hbConnectButtonPane4.getChildren().clear();
            fx_hbConnectButtonPane5.getChildren().clear();
            fx_hbConnectButtonPane5.getChildren().add(muteButton);

        } else if (getLineInfo().getState() == 4) {

            fx_hbConnectButtonPane2.getChildren().clear();
            fx_hbConnectButtonPane3.getChildren().clear();
            fx_hbConnectButtonPane4.getChildren().clear();
            fx_hbConnectButtonPane5.getChildren().clear();
            fx_hbConnectButtonPane3.getChildren().add(transferButton);
            fx_hbConnectButtonPane5.getChildren().add(holdCallButton);

        } else {
            // In the default layout, each slot is cleared and refilled only when it does not
            // already hold its button: transfer, hold, mute and more in slots 2 to 5. A repeated
            // refresh therefore leaves the nodes in place.
            if(!fx_hbConnectButtonPane2.getChildren().contains(transferButton)) {
                fx_hbConnectButtonPane2.getChildren().clear();
                fx_hbConnectButtonPane2.getChildren().add(transferButton);
            }
            // Hold is placed only for non-conference lines outside state 5; otherwise slot 3 keeps
            // whatever it already holds.
            if (!getLineInfo().isConference() && getLineInfo().getState() != 5){
                if(!fx_hbConnectButtonPane3.getChildren().contains(holdCallButton)) {
                    fx_hbConnectButtonPane3.getChildren().clear();
                    fx_hbConnectButtonPane3.getChildren().add(holdCallButton);
                }
            }
            if(!fx_hbConnectButtonPane4.getChildren().contains(muteButton)) {
                fx_hbConnectButtonPane4.getChildren().clear();
                fx_hbConnectButtonPane4.getChildren().add(muteButton);
            }
            if(!fx_hbConnectButtonPane5.getChildren().contains(moreButton)) {
                fx_hbConnectButtonPane5.getChildren().clear();
                fx_hbConnectButtonPane5.getChildren().add(moreButton);
            }

        }

    }

    /**
     * These base-class hooks do nothing here. Recording state is refreshed through
     * invalidateLinePane and onRecordCall instead.
     */
    @Override
    protected void removeMenu() {

    }

    @Override
    protected void setCallPanesVisible() {

    }

    @Override
    protected void setRecording(LineInfo lineInfo, boolean mode) {

    }

    /**
     * Refreshes the header from the line. The avatar is replaced only when session info exists, so
     * with no session the previous avatar stays. Pressing the new avatar opens the session.
     */
    @Override
    public void setCallInfo() {
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        if (sessionInfo != null) {
            AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 16, false);
            fx_ConnectAvatarPane.getChildren().clear();
            fx_ConnectAvatarPane.getChildren().add(avatarPane);
            ClientSingleton.getInstance().setMouseCursor(avatarPane);
            avatarPane.setOnMousePressed(mouseEvent -> iLineInfoPaneListener.openSession());
        }
        fx_lbConnectBigCallingName.setText(getLineInfo().getPartyName());

        // In states 3, 5 and 10 the number label is taken out of its box; in any other state
        // CallLineUtils fills it from the line.
        if (getLineInfo().getState() == 3 ||
                getLineInfo().getState() == 5 ||
                getLineInfo().getState() == 10) {

            callNumberBox.getChildren().remove(fx_lbConnectBigCallingNumber);
        } else {
            CallLineUtils.getNumber(getLineInfo(), fx_lbConnectBigCallingNumber, callNumberBox, false);
        }
        initButtons();
        // The conference-control menu item is offered only in state 5. This needs myContextMenu,
        // which initViewPane creates through initCallMenu.
        setConferenceMenuMode(getLineInfo().getState() == 5);
    }

    /**
     * Loads the FXML with the client's resource bundle, looks nodes up by their fx:id in the
     * loader namespace, creates each button once and puts it into its first slot. The root is
     * added as this pane's child near the end. On an IOException the stack trace is printed and
     * the root is never added.
     */
    private void initViewPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/connectcalllinepane_big.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            fx_CallRootPane = loader.load();
            // Binding the root's preferred width to this pane's width makes the layout follow any
            // width the parent gives the pane.
            fx_CallRootPane.prefWidthProperty().bind(widthProperty());
            // Sets the looked-up font variable for the layout's stylesheet rules and keeps the
            // root background transparent.
            fx_CallRootPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-background-color:transparent;");


            fx_Pane2 = (HBox) loader.getNamespace().get("fx_Pane2");
            ClientSingleton.getInstance().setMouseCursor(fx_Pane2);
            // The name area, avatar, number, trunk, timer and info pane all open the session on a
            // mouse press.
            fx_Pane2.setOnMousePressed(mouseEvent -> {
                iLineInfoPaneListener.openSession();
            });
            fx_ConnectAvatarPane = (HBox) loader.getNamespace().get("fx_ConnectAvatarPane");
            ClientSingleton.getInstance().setMouseCursor(fx_ConnectAvatarPane);
            fx_ConnectAvatarPane.setOnMousePressed(mouseEvent -> {
                iLineInfoPaneListener.openSession();
            });


            fx_hbInfoPane = (HBox) loader.getNamespace().get("fx_hbInfoPane");

            fx_hbConnectSwitchButtonsPane = (HBox) loader.getNamespace().get("fx_hbConnectSwitchButtonsPane");

            fx_FirstPane = (HBox) loader.getNamespace().get("fx_FirstPane");
            fx_SecondPane = (HBox) loader.getNamespace().get("fx_SecondPane");
            fx_TransferPane = (HBox) loader.getNamespace().get("fx_TransferPane");
            fx_hbConnectButtonPaneTranscription = (HBox) loader.getNamespace().get("fx_hbConnectButtonPaneTranscription");
            fx_hbConnectButtonPane1 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane1");
            fx_hbConnectButtonPane2 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane2");
            fx_hbConnectButtonPane3 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane3");
            fx_hbConnectButtonPane4 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane4");
            fx_hbConnectButtonPane5 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane5");
            HBox fx_hbConnectButtonPane6 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane6");
            HBox fx_hbConnectButtonPane7 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane7");
            HBox fx_hbConnectButtonPane30 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane30");
            HBox fx_hbConnectButtonPane32 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane32");
            HBox fx_hbConnectButtonPane34 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane34");

            fx_hbConnectButtonPane8 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane8");
            fx_hbConnectButtonPane10 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane10");

            fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");


            HBox fx_hbMenuButtonPane = (HBox) loader.getNamespace().get("fx_hbMenuButtonPane");

            HBox fx_hbInfoPane0 = (HBox) loader.getNamespace().get("fx_hbInfoPane0");
            HBox fx_hbInfoPane1 = (HBox) loader.getNamespace().get("fx_hbInfoPane0");

            fx_hbInfoPane1.prefHeightProperty().bind(fx_hbInfoPane0.heightProperty());
            // The avatar column takes its height from the first info box, so it grows with that
            // box.
            fx_ConnectAvatarPane.prefHeightProperty().bind(fx_hbInfoPane0.heightProperty());

            // Slots are inserted only when absent from the FXML. With both permissions on, the
            // record slot goes in at index 1 and the transcription slot then at index 0, which
            // pushes record to index 2, so transcription leads the first page. A slot whose
            // permission is off is removed from the page.
            if(ClientSingleton.getInstance().canRecord() ) {
                if(!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPane1)) {
                    fx_FirstPane.getChildren().add(ClientSingleton.getInstance().canTranscribe()?1:0, fx_hbConnectButtonPane1);
                }
                recordCallButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
                fx_hbConnectButtonPane1.getChildren().add(recordCallButton);
            } else fx_FirstPane.getChildren().remove(fx_hbConnectButtonPane1);
            if(ClientSingleton.getInstance().canTranscribe()) {
                if(!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPaneTranscription)) {
                    fx_FirstPane.getChildren().add(0, fx_hbConnectButtonPaneTranscription);
                }
                transcribeCallButton = CallLineUtils.getTranscriptionImageButton(this::getLineInfo);
                fx_hbConnectButtonPaneTranscription.getChildren().add(transcribeCallButton);
            }else fx_FirstPane.getChildren().remove(fx_hbConnectButtonPaneTranscription);


        // Both transfer buttons run the same action, which logs and hands the line to the client's
        // transfer flow. Each consumes its event so it travels no further.
        transferButton = new CallViewButton("notification/call/callpanel_transfer.png", event -> {
            ClientSingleton.toLog(getClass().getSimpleName(),"Pressed transfer key");
            ClientSingleton.getInstance().transferCallTo(getLineInfo(),true,true);
            event.consume();
        });
        transferButton.setTooltip("tooltip_transfer");
        fx_hbConnectButtonPane2.getChildren().add(transferButton);
        CallViewButton transferOn = new CallViewButton("notification/call/callpanel_transfer_on.png", event -> {
            ClientSingleton.toLog(getClass().getSimpleName(),"Pressed transfer key");
            ClientSingleton.getInstance().transferCallTo(getLineInfo(),true,true);
            event.consume();
        });
            transferOn.setTooltip("tooltip_transfer");
            fx_hbConnectButtonPane30.getChildren().add(transferOn);
            // Created once here but put into the context menu only by setConferenceMenuMode, which
            // adds and removes it as the line's state changes.
            callControlItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu7");
            callControlItem.setOnAction(event -> CallConferenceController.getInstance().showPopUP(getLineInfo()));

            // Two separate hold buttons are needed because one node cannot sit in both the
            // expanded slot and the compact slot. The same applies to the two mute buttons below.
            holdCallButton = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
            holdCallButtonInCompactMode = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
            fx_hbConnectButtonPane3.getChildren().add(holdCallButton);
            holdCallButtonOn = CallLineUtils.getHoldOnCallImageButton(this::getLineInfo);
            fx_hbConnectButtonPane32.getChildren().add(holdCallButtonOn);

            CallViewButton merge = new CallViewButton("notification/call/callpanel_merge.png", event -> {
                ClientSingleton.toLog(getClass().getSimpleName(),"Pressed merge key");
                // Merging passes the current line to AudioCaller to join it into a conference.
                AudioCaller.joinToConference(getLineInfo());
                event.consume();
            });
            merge.setTooltip("line_merge");
            fx_hbConnectButtonPane34.getChildren().add(merge);

            muteButton = CallLineUtils.getMuteCallImageButton();
            muteButtonInConference = CallLineUtils.getMuteCallImageButton();
            fx_hbConnectButtonPane4.getChildren().add(muteButton);




            // "More" and "back" swap the first and second pages inside the switch pane.
            // invalidateLinePane later takes the second page out again and restores the first.
            moreButton = new CallViewButton("notification/call/callpanel_more.png", event -> {
                fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_SecondPane);
                event.consume();
            });
            moreButton.setTooltip("tooltip_more");
            fx_hbConnectButtonPane5.getChildren().add(moreButton);

            CallViewButton backButton = new CallViewButton("notification/call/callpanel_back.png", event -> {
                fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_FirstPane);
                event.consume();
            });
            backButton.setTooltip("tooltip_back");
            fx_hbConnectButtonPane6.getChildren().add(backButton);

            CallViewButton addCall = new CallViewButton("notification/call/callpanel_add_user.png", event -> {
                ClientSingleton.toLog(getClass().getSimpleName(),"Pressed add key");
                ClientSingleton.getInstance().addParticipantToCall(getLineInfo(),true,true);
                event.consume();
            });
            addCall.setTooltip("tooltip_add_call");
            fx_hbConnectButtonPane7.getChildren().add(addCall);

            if(ClientSingleton.getInstance().canVideo()) {
                // Video start is requested through a client notification whose data map carries
                // the line under the key "lineInfo". The button exists only when the client allows
                // video.
                CallViewButton videoButton = new CallViewButton("notification/call/callpanel_video_off.png", event -> {
                    ClientSingleton.toLog(getClass().getSimpleName(),"openProfileViewer startVideo");
                    Map<String,Object> data = new HashMap<>();
                    data.put("lineInfo",getLineInfo());
                    ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
                    event.consume();
                });
                videoButton.setTooltip("tooltip_video");
                fx_hbConnectButtonPane8.getChildren().add(videoButton);
            }
            // The hang-up button is the fixed member of the compact slot; addButtons inserts the
            // other compact buttons before it at index 0.
            fx_hbConnectButtonPane10.getChildren().add(CallLineUtils.getHangupCallImageButton(null, this::getLineInfo));

            // The FXML ids differ from the field names: the name and number labels are looked up
            // as fx_lbConnectCallingName and fx_lbConnectCallingNumber.
            fx_lbConnectBigCallingName = (Label) loader.getNamespace().get("fx_lbConnectCallingName");
            ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingName);
            fx_lbConnectBigCallingName.setOnMousePressed(mouseEvent -> {
                iLineInfoPaneListener.openSession();
            });
            fx_lbConnectBigCallingNumber = (Label) loader.getNamespace().get("fx_lbConnectCallingNumber");


            callNumberBox = (HBox) loader.getNamespace().get("callNumberBox");
            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            callTrunkBox = (HBox) loader.getNamespace().get("callTrunkBox");

            fx_lbCallTimer = (Label) loader.getNamespace().get("fx_lbCallTimer");
            Pane fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");

            ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingNumber);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallTrunk);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallTimer);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallInfo);
            fx_lbConnectBigCallingNumber.setOnMousePressed(mouseEvent -> iLineInfoPaneListener.openSession());
            fx_lbCallTrunk.setOnMousePressed(mouseEvent -> iLineInfoPaneListener.openSession());
            fx_lbCallTimer.setOnMousePressed(mouseEvent -> iLineInfoPaneListener.openSession());
            fx_lbCallInfo.setOnMousePressed(mouseEvent -> iLineInfoPaneListener.openSession());


            // Building the menu here guarantees myContextMenu exists before setCallInfo reaches
            // setConferenceMenuMode.
            fx_hbMenuButtonPane.getChildren().add(initCallMenu());

            getChildren().add(fx_CallRootPane);

            fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();

            ArrowImageButton switchModeArrow = new ArrowImageButton();
            switchModeArrow.setBackgroundColor("transparent");
            // Each press toggles bigViewMode, which fires the constructor's listener and rebuilds
            // the slots.
            switchModeArrow.addMouseEventHandler(mouseEvent -> bigViewMode.set(!bigViewMode.get()));

            switchModeArrow.setImages(new String[]{"notification/call/white_arrow_up.png", "notification/call/white_arrow_down.png"});
            HBox switchModeBox = (HBox) loader.getNamespace().get("switchModeBox");
            // Consuming presses on the arrow's box keeps them from reaching press handlers on
            // enclosing nodes, such as the ones that open the session.
            switchModeBox.setOnMousePressed(Event::consume);
            switchModeBox.getChildren().add(switchModeArrow);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a context menu fixed at 150 wide and at most 300 high. Its items open the profile,
     * activities and call activity, add a participant, and open audio settings. The theme's
     * context-menu style is applied to this pane. The returned image button shows the menu at the
     * mouse's screen position.
     */
    protected ImageButton initCallMenu() {
        myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(150);
        myContextMenu.setPrefWidth(150);
        myContextMenu.setMaxWidth(150);
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_profile");
        menuItem.setOnAction(event -> {
            iLineInfoPaneListener.openSession();
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_activities");
        menuItem.setOnAction(event -> {
            iLineInfoPaneListener.openHistoryViewer();
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_call_activity");
        menuItem.setOnAction(event -> {
            iLineInfoPaneListener.openCallActivityViewer();
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu2");
        menuItem.setOnAction(event -> {
            ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), iCallPanesVisibility, true);
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = ClientSingleton.getInstance().getMenuItem("chat_call_line_menu5");
        // When a popup is showing, it is hidden first and the settings popup opens 500 ms later on
        // the GUI thread, so the two do not overlap. Otherwise the settings popup opens at once.
        menuItem.setOnAction(event -> {
                boolean isShowing = (myPopupWindow != null && myPopupWindow.isShowing());
                hidePopupWindow();
                if(isShowing) {
                    TimerExecutor.getInstance().setMyAction(() -> AudioSettingsController.getInstance().showPopUP()).startWithDelayInGUIThread(500);
                } else {
                    AudioSettingsController.getInstance().showPopUP();
                }
        });
        myContextMenu.getItems().add(menuItem);

        ImageButton fx_ivCallTopMenu = new ImageButton();
        fx_ivCallTopMenu.setSize(20, 32);
        fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
        fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
        fx_ivCallTopMenu.addMouseEventHandler(mouseEvent -> myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY()));

        return fx_ivCallTopMenu;
    }

    /**
     * Adds the call-control item at the top only for conference lines whose user owns the
     * conference, and removes it in every other case. The contains check keeps repeated refreshes
     * from inserting it twice.
     */
    private void setConferenceMenuMode(boolean isConference) {
        if(isConference && ClientSingleton.getInstance().isConferenceOwner()) {
            if(!myContextMenu.getItems().contains(callControlItem)) myContextMenu.getItems().add(0, callControlItem);

        } else {
            myContextMenu.getItems().remove(callControlItem);
        }
    }

    /**
     * Toggles the popup mode: asking for the open mode again closes it. For example, calling with
     * 2 and then 2 again returns true, then false, and leaves the mode at -1.
     */
    private boolean setOpenedPane(int mode) {
        if (currentPopupWindowsMode == mode) {
            currentPopupWindowsMode = -1;
            return false;
        } else {
            currentPopupWindowsMode = mode;
            return true;
        }
    }

    /**
     * Closing and hiding do the same work: dismiss any popup and restore the default height.
     */
    @Override
    public void onCloseViewer() {
        hidePopupWindow();
        releasePane();
    }

    @Override
    public void onHidePane() {
        hidePopupWindow();
        releasePane();
    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo) {

    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {

    }

    /**
     * Hides any open popup, then builds a profile editor fixed at 460 high and 280 wide. The popup
     * is created on a later GUI pass through runLater.
     */
    @Override
    public void createProfileEditor(ContactInfo contactInfo) {
        hidePopupWindow();

        ProfileEditController profileEditController = new ProfileEditController(ClientSingleton.getInstance().getResourceBundle(), this);
        profileEditController.initProfileViewer(contactInfo, true, null);
        Pane node = profileEditController.getNode();
        node.setMinHeight(460);
        node.setMaxHeight(460);
        node.setMinWidth(defaultPanelWidth);
        node.setMaxWidth(defaultPanelWidth);

        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(node, profileEditController));

    }

    @Override
    public void createProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {

    }

    /**
     * The popup is capped at the editor node's maximum size. The text field gets focus before the
     * popup is placed relative to this pane.
     */
    private void onCreateProfileEditor(Pane node, ProfileEditController profileEditController) {
        myPopupWindow = MyPopupWindow.getNewInstance(node, ClientSingleton.getInstance().getParentWindow()).
                setMaxWidth(node.getMaxWidth()).setMaxHeight(node.getMaxHeight());
        profileEditController.setTextFieldFocus();
        myPopupWindow.showAutoPosition(this);
    }

    /**
     * Resets the maximum, minimum and current height to 117 through the base setters.
     */
    private void releasePane() {
        super.setMaxHeight(defaultHeight);
        super.setMinHeight(defaultHeight);
        super.setHeight(defaultHeight);
    }

    /**
     * The mode is reset only when a showing popup is actually hidden; a hidden or absent popup
     * leaves it untouched.
     */
    private void hidePopupWindow() {
        if (myPopupWindow != null && myPopupWindow.isShowing()) {
            myPopupWindow.hide();
            currentPopupWindowsMode = -1;
        }
    }

    private void showPopupWindow(Pane pane) {
        showPopupWindow(pane, true, false);
    }

    /**
     * If a popup was showing, the new one opens 500 ms after the old one is hidden; otherwise it
     * opens on the next runLater pass. For profiles, a one-shot height listener sizes the popup
     * from the content's measured height, capped at 470, and then removes itself. For example,
     * child heights of 200, 150 and 180 sum to 530, which is capped to 470.
     */
    private void showPopupWindow(Pane pane, boolean withTransparent, boolean isProfile) {
        boolean isShowing = (myPopupWindow != null && myPopupWindow.isShowing());

        hidePopupWindow();

        if(isProfile) {
            pane.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number number, Number t1) {
                    // The field must be zeroed first, because getRealHeight adds into it rather
                    // than starting from zero.
                    height = 0;
                    height = getRealHeight(pane);
                    height = Math.min(470, height);
                    if(myPopupWindow != null) myPopupWindow.setMaxHeight(height);
                    pane.heightProperty().removeListener(this);
                }
            });
        }
        if(!isShowing) {
            ClientSingleton.getInstance().runLater(() -> onShowPopup(pane, withTransparent, isProfile));
        } else {
            TimerExecutor.getInstance().setMyAction(() -> onShowPopup(pane, withTransparent, isProfile)).startWithDelayInGUIThread(500);
        }
    }

    /**
     * The popup stays on top, is non-modal and is 10 wider than the pane's maximum width. Profile
     * popups skip the height cap here, since the listener in showPopupWindow sets it.
     */
    private void onShowPopup(Pane pane, boolean withTransparent, boolean isProfile) {
        myPopupWindow = MyPopupWindow.getNewInstance(pane, ClientSingleton.getInstance().getParentWindow()).
                setAlwaysOnTop(true).setMaxWidth(pane.getMaxWidth() + 10).setNoneModality();
                if(!isProfile) myPopupWindow.setMaxHeight(pane.getMaxHeight());
        myPopupWindow.showAutoPosition(this);
    }

    /**
     * Shared running total for getRealHeight; callers reset it to 0 before each measurement.
     */
    int height = 0;

    /**
     * Adds the local-bounds height of each direct child into the height field and returns the
     * field. For a ScrollPane it also recurses into its first unmodifiable child, cast to Pane, so
     * those heights are added on top of the ScrollPane's own.
     */
    public int getRealHeight(Pane parent) {
        for (Node node : parent.getChildren()) {
            if(node instanceof ScrollPane) {
                getRealHeight((Pane) ((ScrollPane) node).getChildrenUnmodifiable().get(0));
            }
            Bounds localBounds = node.getBoundsInLocal();
            height += localBounds.getHeight();
        }
        return height;
    }

    @Override
    public void createActivitiesViewer(ContactInfo contactInfo) {
    }

 /**
  * Refreshes both mute buttons, so the expanded and compact layouts show the same mute state.
  */
 @Override
    public void onMute() {
        CallLineUtils.onMute(muteButton);
        CallLineUtils.onMute(muteButtonInConference);
    }

    /**
     * Relies on recordCallButton, which exists only when recording was allowed when the pane was
     * built.
     */
    public void onRecordCall() {
        CallLineUtils.onRecordCall(recordCallButton, getLineInfo());
    }

    /**
     * The argument only decides whether the permission check runs. The button icon always follows
     * the line's own transcribing flag. When no client connector is present, the slot is left in
     * place.
     */
    public void setTranscribeState(boolean isTranscribe) {
        if(!isTranscribe) { // When transcription is switched off, check whether it is still allowed
            if(fx_hbConnectButtonPaneTranscription != null) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    if(!clientConnector.canTranscribe()) fx_FirstPane.getChildren().remove(fx_hbConnectButtonPaneTranscription);
                });
            }
        }
        CallLineUtils.setTranscribeState(transcribeCallButton, getLineInfo().isTranscribing());
    }
}
