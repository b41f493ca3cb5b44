/*
 * Builds a compact, fixed-size call pane from one of two FXML layouts. The connected layout has
 * hold, mute and hang-up buttons and is built in the constructor, while the outgoing layout has
 * only hang-up and is installed by setSmallOutcomePane. Each loader fills the label and container
 * fields from the FXML namespace and passes the root to the base class through setContent. The
 * layout loaded last is therefore the one shown and the one setLineInfoParameters writes into.
 * setLineInfoParameters copies the avatar, number and party name from the line, and the timer
 * label is registered with LineTimer once, in the constructor.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.views.calls.utils.LineTimer;

import smile.cti.client.LineInfo;

public class CallSmallNotificationPane extends CallBasePane {

    private Label                   fx_lbConnectSmallCallingName;
    private Label                   fx_lbConnectSmallCallingNumber;
    private Label                   fx_lbConnectSmallTimer;
    private HBox                    fx_ConnectAvatarPane;
    /**
     * currentViewMode records which layout was loaded last: CONNECTED_VIEW (0) or OUTGOING_VIEW
     * (1).
     */
    private final int CONNECTED_VIEW = 0;
    public static final int OUTGOING_VIEW = 1;
    private int            currentViewMode = CONNECTED_VIEW;

    /**
     * The constructor sets 318 by 91 as the minimum, current and maximum size, which fixes the
     * pane at that size.
     */
    private final int defaultWidth = 318;
    private final int defaultHeight = 91;
    private HBox fx_hbCallInfo;
    private HBox fx_hbCallInfoLabel;

    public CallSmallNotificationPane(Stage stage, LineInfo line, ICallNotificationPaneResize iCallNotificationPaneResize) {
        super(stage,iCallNotificationPaneResize);
        super.setLineInfo(line);
        setSmallConnectPane();
        setMaxWidth(defaultWidth);
        setWidth(defaultWidth);
        setMinWidth(defaultWidth);
        setMaxHeight(defaultHeight);
        setHeight(defaultHeight);
        setMinHeight(defaultHeight);
        // fx_lbConnectSmallTimer is only assigned by setSmallConnectPane, so the connected layout
        // must be loaded before the label is registered here.
        LineTimer.getInstance().addToLine(line, fx_lbConnectSmallTimer);
    }

    @Override
    public void setCurrentSize() {
        setNodeWidth(defaultWidth);
        setNodeHeight(defaultHeight);
    }

    public int getCurrentViewMode() {
        return currentViewMode;
    }

    @Override
    public HBox setLineInfoParameters() {
        // After a switch to the outgoing layout, this still clears the label that belongs to the
        // connected layout, because only setSmallConnectPane assigns the timer field.
        fx_lbConnectSmallTimer.setText("");
        try {
            // Any failure while building the avatar is printed and skipped, which leaves the
            // previous avatar in place and lets the rest of the refresh run.
            AvatarPane avatarPane = AvatarPane.getInstance(getLineInfo().getSessionInfo(), 32, 16, false);
            fx_ConnectAvatarPane.getChildren().clear();
            fx_ConnectAvatarPane.getChildren().add(avatarPane);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // In state 1 the number slot shows the localized call_detail_outgoing text instead of the
        // line's number.
        if(getLineInfo().getState() != 1) {
            getNumber(fx_lbConnectSmallCallingNumber, fx_hbCallInfo);
        }
        else {
            fx_lbConnectSmallCallingNumber.setText(ClientSingleton.getInstance().getString("call_detail_outgoing"));
        }
        fx_lbConnectSmallCallingName.setText(getLineInfo().getPartyName());
        // Outside state 5, a number equal to the name ignoring case is blanked so it is not shown
        // twice. For example, name "1001" and number "1001" leave only the name.
        if(getLineInfo().getState() != 5 && fx_lbConnectSmallCallingName.getText().equalsIgnoreCase(fx_lbConnectSmallCallingNumber.getText())) {
            fx_lbConnectSmallCallingNumber.setText("");
        }
        // With state 1 and exactly one working line, the host moves the notification back to its
        // start position.
        if(getLineInfo().getState() == 1 && AudioCaller.getWorkingLinesCount() == 1) {
            iCallNotificationPaneResize.relocateOnStartPosition();
        }
        return this;
    }

    public void setSmallConnectPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/connectcallpane_small.fxml"));
        // The resource bundle is set before load so the FXML can resolve its localized keys.
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            VBox connectSmallCallPane = loader.load();
            connectSmallCallPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
            fx_ConnectAvatarPane = (HBox)loader.getNamespace().get("fx_ConnectAvatarPane");
            HBox fx_hbConnectButtonPane1 = (HBox)loader.getNamespace().get("fx_hbConnectButtonPane1");
            // The hold, mute and hang-up buttons come from the base class and go into the three
            // button containers in that order.
            fx_hbConnectButtonPane1.getChildren().add(getHoldCallImageButton());
            HBox fx_hbConnectButtonPane2 = (HBox)loader.getNamespace().get("fx_hbConnectButtonPane2");
            fx_hbConnectButtonPane2.getChildren().add(getMuteCallImageButton());
            HBox fx_hbConnectButtonPane3 = (HBox)loader.getNamespace().get("fx_hbConnectButtonPane3");
            fx_hbConnectButtonPane3.getChildren().add(getHangupCallImageButton());
            fx_hbCallInfo = (HBox)loader.getNamespace().get("fx_hbCallInfo");
            fx_hbCallInfoLabel = (HBox)loader.getNamespace().get("fx_hbCallInfoLabel");
            fx_lbConnectSmallCallingName = (Label)loader.getNamespace().get("fx_lbConnectCallingName");
            ClientSingleton.getInstance().setMouseCursor(fx_lbConnectSmallCallingName);
            // A double click opens the line's session. Focus restore is suppressed first when a
            // host is set, then OPEN_SESSION is sent with the session info, and finally the main
            // window is focused.
            fx_lbConnectSmallCallingName.setOnMouseClicked(eventMouse -> {
                if (eventMouse.getClickCount() == 2) {
                    if(iCallNotificationPaneResize != null)  iCallNotificationPaneResize.suppressFocusRestore();
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionInfo", getLineInfo().getSessionInfo());
                    ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                    ClientSingleton.getInstance().getParentWindow().requestFocus();
                }
            });
            fx_lbConnectSmallCallingNumber = (Label)loader.getNamespace().get("fx_lbConnectCallingNumber");
            fx_lbConnectSmallTimer = (Label)loader.getNamespace().get("fx_lbConnectTimer");
            ImageView fx_LogoPane  = (ImageView)loader.getNamespace().get("fx_LogoPane");
            // The logo is set only if this layout declares that view.
            if((fx_LogoPane != null)) {
                ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");
            }
            currentViewMode = CONNECTED_VIEW;
            VBox fx_MainPane = (VBox)loader.getNamespace().get("fx_RootPane");
            // The size is reapplied before the new root is passed to setContent.
            setCurrentSize();
            super.setContent(fx_MainPane, connectSmallCallPane);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the connected layout with the outgoing one and is called by CallLineNotification
     * right after construction. Only a hang-up button is added, and the timer and call-info fields
     * are not reassigned, so they keep referring to the connected layout's nodes.
     */
    void setSmallOutcomePane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/outcomecallpane_small.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            VBox connectSmallCallPane = loader.load();
            connectSmallCallPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
            fx_ConnectAvatarPane = (HBox)loader.getNamespace().get("fx_ConnectAvatarPane");
            HBox fx_hbConnectButtonPane1 = (HBox)loader.getNamespace().get("fx_hbConnectButtonPane1");
            fx_hbConnectButtonPane1.getChildren().add(getHangupCallImageButton());
            fx_lbConnectSmallCallingName = (Label)loader.getNamespace().get("fx_lbConnectCallingName");
            fx_lbConnectSmallCallingNumber = (Label)loader.getNamespace().get("fx_lbConnectCallingNumber");
            fx_hbCallInfoLabel = (HBox)loader.getNamespace().get("fx_hbCallInfoLabel");
            Label fx_lbAppName = (Label)loader.getNamespace().get("fx_lbAppName");
            // The application-name label is optional; when present it shows the package name with
            // the theme's subject text fill.
            if(fx_lbAppName != null) {
                fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
                Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);
            }
            ImageView fx_LogoPane  = (ImageView)loader.getNamespace().get("fx_LogoPane");
            ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");

            currentViewMode = OUTGOING_VIEW;
            VBox fx_MainPane = (VBox)loader.getNamespace().get("fx_RootPane");
            setCurrentSize();
            // The name and number labels get theme text fills in the same way as the app name
            // label.
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbConnectSmallCallingName, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbConnectSmallCallingNumber, Theme.WHITE_EXTRA_COLOR);
            super.setContent(fx_MainPane, connectSmallCallPane);
            // Applies the same single-line relocation as setLineInfoParameters, as soon as this
            // layout is installed.
            if(AudioCaller.getWorkingLinesCount() == 1) {
                iCallNotificationPaneResize.relocateOnStartPosition();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }
}
