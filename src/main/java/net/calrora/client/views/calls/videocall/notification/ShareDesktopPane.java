/*
 * Builds a small floating bar, fixed at 130x60 with rounded corners, that is shown while the
 * desktop is being shared. It holds a mute toggle and a button that posts DISMISS_SHARE_DESKTOP
 * through ClientSingleton. The constructor builds the buttons and a styled inner box, then creates
 * an invisible zero-sized utility Stage and uses it as the owner of a MyPopupWindow that slides in
 * from the right. show and hide are queued through ClientSingleton.runLater. show and onMute
 * refresh the mute icon, from AudioCaller and from the client connector respectively.
 */
package net.calrora.client.views.calls.videocall.notification;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;

public class ShareDesktopPane extends HBox {

    private MyPopupWindow myPopupWindow;
    /**
     * Used as the bar's fixed min and max width and as the slide distance passed to showFromRight.
     */
    private final int EXPANDED_WIDTH = 130;

    private CallViewButton muteCallImageButton;
    /**
     * Built from the client package name and this class's simple name, joined with an underscore.
     */
    private final String APP_TITLE_SHARE_DESKTOP = ClientSingleton.getInstance().getPackageName() + "_" + getClass().getSimpleName();

    public ShareDesktopPane() {
        super();
        initComponents();
    }

    private void initComponents() {
        boolean isMute = AudioCaller.isMute();
        // The click handler only calls AudioCaller.setMute and does not redraw the button; show
        // and onMute bring the icon up to date later.
        muteCallImageButton = new CallViewButton(true, isMute ? "notification/call/callpanel_mute_on.png"
                : "notification/call/callpanel_mute_off.png", event -> AudioCaller.setMute());
        muteCallImageButton.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
        CallViewButton shareDesktopImageButton = new CallViewButton(true, "notification/call/widget_show_screen.png", event -> ClientSingleton.getInstance().doNotify(Constants.DISMISS_SHARE_DESKTOP));
        shareDesktopImageButton.setTooltip("tooltip_dismiss_share_screen");
        setHgrow(muteCallImageButton, Priority.ALWAYS);
        setHgrow(shareDesktopImageButton, Priority.ALWAYS);
        setAlignment(Pos.CENTER);
        HBox hBox = new HBox();
        HBox.setMargin(hBox, new Insets(5, 0, 5, 0));
        String color = ClientSingleton.getInstance().getStyleValue(Constants.CALL_NOTIFICATION_STYLE);
        String style = "-fx-background-color: " + color + ";-fx-border-radius: 10 10 10 10;-fx-background-radius: 10 10 10 10;";
        hBox.setStyle(style);
        // Binding to the outer max size makes the coloured inner box fill the whole 130x60 bar.
        hBox.prefWidthProperty().bind(maxWidthProperty());
        hBox.prefHeightProperty().bind(maxHeightProperty());
        hBox.getChildren().addAll(muteCallImageButton, shareDesktopImageButton);
        getChildren().add(hBox);
        // Min and max are set equal, which pins the bar at 130x60 whatever its layout parent
        // offers.
        setMaxWidth(EXPANDED_WIDTH);
        setMaxHeight(60);
        setMinWidth(EXPANDED_WIDTH);
        setMinHeight(60);
        setAlignment(Pos.CENTER);
        setStyle(style);
        // Zero opacity and 0x0 size keep this owner stage invisible; it exists only to own the
        // popup window.
        Stage primaryStage = new Stage();
        primaryStage.setTitle(APP_TITLE_SHARE_DESKTOP);
        primaryStage.initModality(Modality.NONE);
        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setOpacity(0);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);
        // The owner stage is shown only on Windows; on other systems it is created but left
        // unshown.
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
            primaryStage.show();
        // Drag listeners are attached to this pane, and the popup takes its max size from the
        // pane's 130x60 limits.
        myPopupWindow = MyPopupWindow.getNewInstance(this, primaryStage)
                .setWindowModality()
                .initMotionListeners(this)
                .setMaxWidth(getMaxWidth())
                .setMaxHeight(getMaxHeight());
    }

    public void show() {
        ClientSingleton.getInstance().runLater(() -> {
            // Mute state is read again on each show because it may have changed while the bar was
            // hidden; only the icon is refreshed here, not the tooltip.
            boolean isMute = AudioCaller.isMute();
            muteCallImageButton.setImageView(isMute ? "notification/call/callpanel_mute_on.png"
                    : "notification/call/callpanel_mute_off.png");
            myPopupWindow.showFromRight(EXPANDED_WIDTH);
        });
    }

    public void hide() {
        // Like show, this is queued through ClientSingleton.runLater rather than run on the
        // caller's thread.
        ClientSingleton.getInstance().runLater(() -> myPopupWindow.hideToRight(false));
    }

    public boolean isShowing() {
        // Read directly, not through runLater, so a show or hide that is still queued is not yet
        // reflected.
        return myPopupWindow.isShowing();
    }

    public void onMute() {
        // Mute is taken from the client connector here, not from AudioCaller; with no connector
        // present the icon and tooltip stay unchanged.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            boolean isMute = clientConnector.getMute();
            muteCallImageButton.setImageView(isMute ? "notification/call/callpanel_mute_on.png"
                    : "notification/call/callpanel_mute_off.png");
            muteCallImageButton.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
        });
    }

}
