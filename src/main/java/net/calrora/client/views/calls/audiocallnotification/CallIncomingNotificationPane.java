/*
 * Builds the small incoming-call notification for one line and keeps its mute icon in step with
 * the ringtone mute state. The constructor stores the line and the mute callback, then loads the
 * FXML. That load looks up the named nodes, adds the answer, video-answer, hang-up and mute
 * buttons and the click handlers, applies theme colours, and passes the result to the base pane.
 * setLineInfoParameters fills the caller name, number, avatar and trunk, shows or hides the video
 * button and sets the size. It relies on the node fields that the FXML load assigned, so the load
 * must succeed first.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallIncomingNotificationPane extends CallBasePane {

    private HBox fx_AvatarPane;
    private Label fx_lbCallingName;
    private Label fx_lbCallingNumber;
    private HBox fx_hbBottomButtonsPane;
    private Label fx_lbCallTrunk;
    private Pane fx_lbCallInfo;
    private CallViewButton muteCallImageButton;
    private HBox fx_hbButtonPane2;
    private HBox fx_hbCallInfoLabel;

    public CallIncomingNotificationPane(Stage parentStage, LineInfo lineInfo, ICallNotificationPaneResize iCallNotificationPaneResize, IRingtoneMuteState iRingtoneMuteState) {
        super(parentStage, iCallNotificationPaneResize);

        super.setLineInfo(lineInfo);
        // The mute button's handler reads this field when it is clicked, not when it is built. A
        // later addRingtoneMuteStateListener therefore changes which callback the button calls.
        this.iRingtoneMuteState = iRingtoneMuteState;

        setIncomingCallPane();
    }

    @Override
    public HBox setLineInfoParameters() {
        // With exactly one working line, connector mute is switched off, if a connector is
        // present. With two or more lines, the current mute setting is left alone.
        if (AudioCaller.getWorkingLinesCount() == 1) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                clientConnector.setMute(false);
            });
        }

        fx_lbCallingName.setText(getLineInfo().getPartyName());

        SessionInfo sessionInfo = getLineInfo().getSessionInfo();

        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 14, true);

        // The pane is cleared first, so calling this method again replaces the avatar instead of
        // adding a second one.
        fx_AvatarPane.getChildren().clear();
        fx_AvatarPane.getChildren().add(avatarPane);

        getNumber(fx_lbCallingNumber, fx_lbCallInfo, false);

        ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfoParameters getLineInfo().isVideoEnabled()=" + getLineInfo().isVideoEnabled() + " canVideo=" + ClientSingleton.getInstance().canVideo());
        // The video group is shown only when the client supports video and this line has video
        // enabled. The contains check keeps it from being added twice, which JavaFX would reject
        // as a duplicate child. Inserting at index 2 needs at least two children already in the
        // bottom pane.
        if (ClientSingleton.getInstance().canVideo() && getLineInfo().isVideoEnabled()) {
            if (!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane2))
                fx_hbBottomButtonsPane.getChildren().add(2, fx_hbButtonPane2);
        } else
            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane2);

        // Each button group gets 34 px, so three groups give a maximum width of 102 and two give
        // 68.
        fx_hbBottomButtonsPane.setMaxWidth(fx_hbBottomButtonsPane.getChildren().size() * 34);

        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, fx_lbCallInfo);

        // A null callback counts as unmuted, which shows the mute-off image.
        boolean unmuted = iRingtoneMuteState == null ? true : !iRingtoneMuteState.isRingtoneMuted();
        ClientSingleton.getInstance().setCachedImage(muteCallImageButton, unmuted ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png");

        setNodeWidth(310);
        setNodeHeight(120);

        ClientSingleton.toLog(getClass().getSimpleName(), "getView  done");
        // The pane moves back to its start position only when this is the single working line.
        if (AudioCaller.getWorkingLinesCount() == 1) {
            iCallNotificationPaneResize.relocateOnStartPosition();
        }

        return this;
    }

    private void setIncomingCallPane() {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/line/notification/incomingcallpane_small.fxml"));
        try {
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());
            VBox incomingCallPane = loader.load();

            HBox fx_MutePane = (HBox) loader.getNamespace().get("fx_MutePane");
            // The button always starts with the mute-off image, and setLineInfoParameters later
            // picks the right one. A click only sets the ringtone to muted; nothing in this class
            // turns it back on.
            muteCallImageButton = new CallViewButton("call_notification/callpanel_incoming_mute_off.png",
                                                     event -> iRingtoneMuteState.setRingtoneMuteState(true));
            muteCallImageButton.getImageViewButton().setFitHeight(34);
            muteCallImageButton.getImageViewButton().setFitWidth(34);
            if (fx_MutePane != null)
                fx_MutePane.getChildren().add(muteCallImageButton);

            fx_AvatarPane = (HBox) loader.getNamespace().get("fx_AvatarPane");

            fx_hbBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbBottomButtonsPane");
            HBox fx_hbButtonPane1 = (HBox) loader.getNamespace().get("fx_hbButtonPane1");
            fx_hbButtonPane2 = (HBox) loader.getNamespace().get("fx_hbButtonPane2");
            HBox fx_hbButtonPane3 = (HBox) loader.getNamespace().get("fx_hbButtonPane3");

            fx_lbCallingName = (Label) loader.getNamespace().get("fx_lbCallingName");
            fx_lbCallingNumber = (Label) loader.getNamespace().get("fx_lbCallingNumber");
            fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");

            CallViewButton callViewButton = getAnswerCallImageButton();
            callViewButton.getImageViewButton().setFitHeight(30);
            callViewButton.getImageViewButton().setFitWidth(30);
            fx_hbButtonPane1.getChildren().add(callViewButton);

            // The video-answer button is added only when the client supports video. Otherwise
            // fx_hbButtonPane2 stays empty, and setLineInfoParameters takes it out of the bottom
            // pane.
            if (ClientSingleton.getInstance().canVideo()) {
                callViewButton = getAnswerVideoCallImageButton();
                callViewButton.getImageViewButton().setFitHeight(30);
                callViewButton.getImageViewButton().setFitWidth(30);
                fx_hbButtonPane2.getChildren().add(callViewButton);
            }

            callViewButton = getHangupCallImageButton();
            callViewButton.getImageViewButton().setFitHeight(30);
            callViewButton.getImageViewButton().setFitWidth(30);
            fx_hbButtonPane3.getChildren().add(callViewButton);

            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");

            Label fx_lbAppName = (Label) loader.getNamespace().get("fx_lbAppName");

            if (fx_lbAppName != null) {
                fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
            }

            ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
            if (fx_LogoPane != null) {
                ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");
            }

            ClientSingleton.getInstance().setMouseCursor(fx_AvatarPane);
            fx_AvatarPane.setOnMousePressed(event -> openSession());

            ClientSingleton.getInstance().setMouseCursor(fx_lbCallingName);
            fx_lbCallingName.setOnMousePressed(event -> openSession());

            ClientSingleton.getInstance().setMouseCursor(fx_LogoPane);
            // Clicking the app-name row brings the main window forward in
            // without-chat mode; otherwise it opens the caller's session.
            HBox fx_hbLogo = (HBox) loader.getNamespace().get("fx_hbLogo");
            ClientSingleton.getInstance().setMouseCursor(fx_hbLogo);
            // In without-chat mode, the pending focus restore is suppressed before the main window
            // is shown. Without that step, the delayed restore could move focus away from the
            // window that was just opened. In any other mode, the click opens the caller's
            // session, as the avatar and name do.
            fx_hbLogo.setOnMousePressed(event -> {
                if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                    if (iCallNotificationPaneResize != null)
                        iCallNotificationPaneResize.suppressFocusRestore();
                    ClientSingleton.getInstance().showWindow();
                } else {
                    openSession();
                }
            });

            VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_MainPane");

            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingName, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallingNumber, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);

            // The base pane receives both the named main pane and the loaded root VBox.
            super.setContent(fx_MainPane, incomingCallPane);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRingtoneMuteState() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.getInstance().setCachedImage(muteCallImageButton,
                                                         "call_notification/callpanel_incoming_mute_on.png");
        });
    }

    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        // The new callback replaces the old one and is used the next time the mute button is
        // clicked.
        this.iRingtoneMuteState = iRingtoneMuteState;
    }

}
