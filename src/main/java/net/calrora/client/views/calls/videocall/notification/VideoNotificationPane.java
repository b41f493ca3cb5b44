/*
 * Builds a floating 350x250 video-call notification window from an FXML layout. It places a main
 * VideoFrameView and a camera VideoFrameView into that layout and registers both with the
 * IVideoProcessor so they receive frames. It adds buttons for adding a participant, toggling
 * screen share, toggling video capture, muting and hanging up. The main video view also controls
 * the window: a double-click opens the call's session, press-and-drag moves the stage, and growth
 * in its preferred size enlarges the stage. Capture-state and mute broadcasts keep the icons in
 * sync, and the start/stop methods for playing and drawing forward to both viewers.
 */
package net.calrora.client.views.calls.videocall.notification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.calls.videocall.IVideoProcessor;
import net.calrora.client.views.calls.videocall.VideoFrameView;

public class VideoNotificationPane extends CallBasePane implements IGUIObservable {

    private VBox fx_RootPane;
    private HBox fx_VideoFramePane;
    private VideoFrameView videoImageViewer;
    private VideoFrameView cameraImageViewer;
    private CallViewButton muteCallImageButton;

    private final IVideoProcessor iVideoProcessor;
    /**
     * Offset from the pointer to the stage's corner, captured on mouse press and reused on every
     * drag event.
     */
    private double xOffset;
    private double yOffset;
    private final Stage stage;
    private StackPane fx_MainName;
    private CallViewButton callVideoCapturing;
    private HBox fx_ivVideoCapturing;
    /**
     * Changed only by startPlaying and stopPlaying.
     */
    private boolean videoPlaying;

    /**
     * initComponents runs before initObservable, so the buttons that observer callbacks update are
     * already built when notifications can arrive.
     */
    public VideoNotificationPane(Stage stage, IVideoProcessor iVideoProcessor, ICallNotificationPaneResize iCallNotificationPaneResize) {
        super(stage, iCallNotificationPaneResize);
        this.stage = stage;
        this.iVideoProcessor = iVideoProcessor;
        initComponents();
        initObservable();
    }

    @Override
    public void setCurrentSize() {
        // Fixed 350x250 size reported to the base class; it does not depend on the FXML's
        // preferred sizes.
        setNodeWidth(350);
        setNodeHeight(250);
    }

    @Override
    public Pane setLineInfoParameters() {
        // Icons and tooltips for mute and video are re-read from AudioCaller and the processor on
        // each call, and the root pane is then returned to the caller.
        boolean isMute = AudioCaller.isMute();
        muteCallImageButton.setImageView(isMute ? "notification/call/callpanel_mute_on.png"
                : "notification/call/callpanel_mute_off.png");
        muteCallImageButton.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
        ClientSingleton.toLog(getClass().getSimpleName(), "isMute=" + isMute);
        callVideoCapturing.setImagePath(iVideoProcessor.isCapturing() ? "notification/call/callpanel_vid_on.png" : "notification/call/callpanel_vid_off.png");
        callVideoCapturing.setTooltip(iVideoProcessor.isCapturing() ? "tooltip_disable_video" : "tooltip_video");
        return fx_RootPane;
    }

    private void initComponents() {

        // The FXML is loaded with the application's resource bundle; each named node below is then
        // fetched from the loader namespace by its fx:id and cast to its expected type.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/videocallnotificationpane.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            fx_RootPane = loader.load();
            fx_RootPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-background-color:black;");
            fx_MainName = (StackPane) loader.getNamespace().get("fx_MainName");
            // These panes copy the root's preferred size once, without binding, so later changes
            // to the root's size do not reach them.
            fx_MainName.setPrefWidth(fx_RootPane.getPrefWidth());
            fx_MainName.setPrefHeight(fx_RootPane.getPrefHeight());
            fx_VideoFramePane = (HBox) loader.getNamespace().get("fx_VideoFramePane");
            fx_VideoFramePane.setPrefWidth(fx_RootPane.getPrefWidth());
            fx_VideoFramePane.setPrefHeight(fx_RootPane.getPrefHeight());
            fx_VideoFramePane.setAlignment(Pos.CENTER);
            this.videoImageViewer = VideoFrameView.getInstance("Notification view", VideoFrameView.NOTIFICATION_VIEW_MODE);
            // Registration with the processor is what routes frames to this view; the camera view
            // below is registered the same way.
            iVideoProcessor.addImageViewer(videoImageViewer);
            Pane videoViewPane = videoImageViewer.getFrameView();
            videoViewPane.prefWidthProperty().bind(fx_VideoFramePane.prefWidthProperty());
            videoViewPane.prefHeightProperty().bind(fx_VideoFramePane.prefHeightProperty());
            videoViewPane.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "Constants.FRAME_SIZE_CHANGED=" + stage.getWidth() + "x" + newValue.doubleValue());
                // The stage only ever grows: at a stage width of 350, a new preferred width of 400
                // widens it to 400, while a later drop to 300 leaves it at 400.
                if (stage.getWidth() < newValue.doubleValue()) {
                    stage.setWidth(newValue.doubleValue());
                }
            });
            videoViewPane.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
                if (stage.getHeight() < newValue.doubleValue())
                    stage.setHeight(newValue.doubleValue());
            });
            ClientSingleton.getInstance().setMouseCursor(videoViewPane);
            videoViewPane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "action.equals(Constants.OPEN_SESSION) event.getClickCount() =" + event.getClickCount() + " lineInfo.getSessionInfo()=" + (getLineInfo() != null ? getLineInfo().getSessionInfo() : null));
                // Acts only on a double-click, and only when both the line info and its session
                // info exist; the session is sent under the "sessionInfo" key.
                if (event.getClickCount() == 2 && getLineInfo() != null && getLineInfo().getSessionInfo() != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionInfo", getLineInfo().getSessionInfo());
                    ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                    ClientSingleton.toLog(getClass().getSimpleName(), "Constants.OPEN_SESSION");
                }
            });
            videoViewPane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                // Example: stage at x=100 and press at screen x=130 gives xOffset -30, so dragging
                // the pointer to 200 moves the stage to 170 and keeps the grab point fixed.
                xOffset = stage.getX() - event.getScreenX();
                yOffset = stage.getY() - event.getScreenY();
            });
            videoViewPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
                stage.setX(event.getScreenX() + xOffset);
                stage.setY(event.getScreenY() + yOffset);
            });
            // Inserted at index 0 so the video view comes before any children the FXML already
            // placed in this box.
            fx_VideoFramePane.getChildren().add(0, videoViewPane);
            Pane fx_pCameraPane = (Pane) loader.getNamespace().get("fx_pCameraPane");
            this.cameraImageViewer = VideoFrameView.getInstance("Notification camera", VideoFrameView.NOTIFICATION_CAMERA_VIEW_MODE);
            iVideoProcessor.addImageViewer(cameraImageViewer);
            Pane viewPane = cameraImageViewer.getFrameView();
            viewPane.prefWidthProperty().bind(fx_pCameraPane.prefWidthProperty());
            viewPane.prefHeightProperty().bind(fx_pCameraPane.prefHeightProperty());
            fx_pCameraPane.getChildren().add(viewPane);

            HBox fx_hbButtonPane4 = (HBox) loader.getNamespace().get("fx_hbButtonPane4");
            fx_hbButtonPane4.getChildren().add(new CallViewButton(true, "notification/call/callpanel_add_user.png",
                    event -> {
                        ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), false, true);
                        // Consuming the click keeps it from bubbling up to parent handlers; every
                        // button below does the same.
                        event.consume();
                    }));

            CallViewButton shareScreen = new CallViewButton(true, "notification/call/widget_show_screen.png",
                    event -> {
                        // Flips the processor's desktop-sharing flag; the tooltip stays the same
                        // in both states.
                        iVideoProcessor.setShowingDesktop(!iVideoProcessor.isDesktopShowing());
                        event.consume();
                    });
            shareScreen.setTooltip("tooltip_enable_share_screen");
            HBox fx_hbButtonPane1 = (HBox) loader.getNamespace().get("fx_hbButtonPane1");
            fx_hbButtonPane1.getChildren().add(shareScreen);
            HBox fx_hbButtonPane2 = (HBox) loader.getNamespace().get("fx_hbButtonPane2");
            this.callVideoCapturing = new CallViewButton(true,
                    iVideoProcessor.isCapturing() ? "notification/call/callpanel_vid_on.png" : "notification/call/callpanel_vid_off.png",
                    event -> {
                        // The new capture state is read back for the tooltip; the icon is not
                        // changed here but by startPlaying, setLineInfoParameters or the
                        // capture-state notification.
                        iVideoProcessor.setCapturing(!iVideoProcessor.isCapturing());
                        callVideoCapturing.setTooltip(iVideoProcessor.isCapturing() ? "tooltip_disable_video" : "tooltip_video");
                        event.consume();
                    });
            fx_hbButtonPane2.getChildren().add(callVideoCapturing);
            HBox fx_hbButtonPane3 = (HBox) loader.getNamespace().get("fx_hbButtonPane3");
            // Starts with the mute-off icon whatever the real state; setLineInfoParameters and
            // mute notifications correct it.
            this.muteCallImageButton = new CallViewButton(true, "notification/call/callpanel_mute_off.png",
                    event -> {
                        AudioCaller.setMute();
                        event.consume();
                    });
            fx_hbButtonPane3.getChildren().add(muteCallImageButton);
            HBox fx_hbButtonPane5 = (HBox) loader.getNamespace().get("fx_hbButtonPane5");
            // The hang-up icon path depends on the white-label setting.
            CallViewButton hangupButton = new CallViewButton(true,
                    WhiteLabels.isCustomHangupButton() ? "hangup_button/callpanel_hangup.png" : "notification/call/hangup.png",
                    event -> {
                        AudioCaller.dropCall(getLineInfo());
                        event.consume();
                    });
            fx_hbButtonPane5.getChildren().add(hangupButton);
            HBox fx_hbVBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbVBottomButtonsPane");
            // The bottom button row is visible only while the pointer is inside the root pane.
            fx_RootPane.setOnMouseExited(event -> {
                if (fx_hbVBottomButtonsPane.isVisible()) {
                    fx_hbVBottomButtonsPane.setVisible(false);
                }
            });
            fx_RootPane.setOnMouseEntered(event -> {
                if (!fx_hbVBottomButtonsPane.isVisible()) {
                    fx_hbVBottomButtonsPane.setVisible(true);
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public void startPlaying() {
        if (callVideoCapturing != null) {
            // The video icon is re-synced to the processor's capture state before both viewers
            // start.
            callVideoCapturing.setImagePath(iVideoProcessor.isCapturing() ? "notification/call/callpanel_vid_on.png" : "notification/call/callpanel_vid_off.png");
        }
        this.videoPlaying = true;
        videoImageViewer.startPlaying();
        cameraImageViewer.startPlaying();
    }

    public void stopPlaying() {
        this.videoPlaying = false;
        videoImageViewer.stopPlaying();
        cameraImageViewer.stopPlaying();
    }

    private void initObservable() {
        // Both actions listed here are handled in onNotifiedMessage.
        String[] actions = new String[]{"smile.uccproject.CHANGE_CAPTURING_STATE", IntentConstants.LINE_INFO_MUTE_LINE};
        ClientSingleton.getInstance().addObserver(this, actions);

    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (action.equals("smile.uccproject.CHANGE_CAPTURING_STATE")) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Constants.CHANGE_CAPTURING_STATE=" + iVideoProcessor.isCapturing());
            if (callVideoCapturing != null) {
                // The icon update is queued onto the FX thread because the notification may arrive
                // on another thread.
                Platform.runLater(() -> callVideoCapturing.setImagePath(iVideoProcessor.isCapturing() ? "notification/call/callpanel_vid_on.png" : "notification/call/callpanel_vid_off.png"));
            }
        } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // Mute is read from the connector when the notification arrives and applied later
                // on the FX thread; with no connector present nothing changes.
                boolean isMute = clientConnector.getMute();
                Platform.runLater(() -> {
                    muteCallImageButton.setImageView(isMute ? "notification/call/callpanel_mute_on.png"
                            : "notification/call/callpanel_mute_off.png");
                    muteCallImageButton.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
                });
            });
        }
    }

    public void continueDrawingFrame() {
        // Drawing is paused and resumed on both viewers independently of the videoPlaying flag.
        videoImageViewer.continueDrawFrame();
        cameraImageViewer.continueDrawFrame();
    }

    public void stopDrawingFrame() {
        videoImageViewer.stopDrawFrame();
        cameraImageViewer.stopDrawFrame();
    }

}
