/*
 * Builds the notification pane for an outgoing call from an FXML layout and fills it with the
 * current line's details. The constructor passes the stage and resize callback to the base class.
 * It then loads the layout, keeps references to the avatar box and name label, marks the call as
 * outgoing, adds a trunk label and a hang-up button, attaches a stylesheet and hands the result to
 * setContent. setLineInfoParameters later fills the kept name label and avatar box from
 * getLineInfo(), so it needs the layout to have loaded first.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.SessionInfo;

public class CallOutcomeNotificationPane extends CallBasePane {

    private HBox fx_AvatarPane, fx_hbButtonPane2;
    private Label fx_lbCallingName;

    public CallOutcomeNotificationPane(Stage stage, ICallNotificationPaneResize callNotificationPaneResize) {
        super(stage, callNotificationPaneResize);
        setOutcomeCallPane();
    }

    @Override
    public HBox setLineInfoParameters() {
        // Unmutes only when exactly one line is working; with two or more working lines the mute
        // state is left as it is.
        if (AudioCaller.getWorkingLinesCount() == 1) {
            AudioCaller.setMute(false);
        }
        fx_lbCallingName.setText(getLineInfo().getPartyName());

        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 60, "#f1f2f5", 28, true);
        HBox.setMargin(avatarPane, new Insets(20, 0, 0, 0));
        // Clearing first means a repeated call replaces the avatar instead of stacking a second
        // one beside it.
        fx_AvatarPane.getChildren().clear();
        fx_AvatarPane.getChildren().add(avatarPane);

        setNodeWidth(165);
        setNodeHeight(204);
        return this;
    }

    private void setOutcomeCallPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/incomingcallpane.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());

        try {
            VBox outcomeCallPane = loader.load();
            fx_AvatarPane = (HBox) loader.getNamespace().get("fx_AvatarPane");
            fx_lbCallingName = (Label) loader.getNamespace().get("fx_lbCallingName");
            Label fx_lbCallingNumber = (Label) loader.getNamespace().get("fx_lbCallingNumber");
            // The number label of the incoming-call layout is reused to show the localized
            // outgoing-call text instead of a number.
            fx_lbCallingNumber.setText(ClientSingleton.getInstance().getString("call_outgoing"));
            Label fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            VBox fx_lbCallInfo = (VBox) loader.getNamespace().get("fx_lbCallInfo");
            AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, fx_lbCallInfo);
            HBox fx_hbBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbButtonPane2");

            fx_hbBottomButtonsPane.getChildren().add(getHangupCallImageButton());

            new CallViewButton("call_notification/incwindow_mute.png", mouseEvent -> {
            });

            VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_MainPane");
            // Uses the configured stylesheet only when it resolves as a resource relative to
            // MainViewSceneController; otherwise it falls back to the default backgrounds
            // stylesheet so the pane is still styled.
            if (MainViewSceneController.class.getResource(ClientSingleton.getInstance().getCSSResourcesFileName()) != null) {
                getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, ClientSingleton.getInstance().getCSSResourcesFileName()));
            } else {
                getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/default_backgrounds.css"));
            }
            fx_MainPane.getStyleClass().add(Constants.CALL_NOTIFICATION_STYLE);

            setContent(fx_MainPane, outcomeCallPane);

        } catch (IOException e) {
            // A failed load is only printed, and the fields above then stay null, so
            // setLineInfoParameters needs a successful load.
            e.printStackTrace();
        }
    }
}
