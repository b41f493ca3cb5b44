/*
 * Runs the video-call screen. It lays out the remote video, a small local camera view and overlay
 * bars with call controls, and wires each control to audio, video and side-pane actions. After
 * initialize, setVideoProcessor must run before setLineInfo, because setLineInfo uses the
 * processor and the two viewers that setVideoProcessor creates. setLineInfo starts or stops
 * playback and refreshes the caller's avatar and name. The chat flag and currentVisibleInfoPane
 * record which side view is open, so chat and the three info panes replace each other through
 * ivcScreenController. Overlay bars appear on clicks and hide after a delay, and mute changes
 * arrive as observer notifications.
 */
package net.calrora.client.views.calls.videocall.videoscreen;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.IStageResized;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.videocall.VideoFrameView;
import net.calrora.client.views.calls.videocall.VideoProcessor;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * The public fx_ fields are the nodes injected from the FXML view; they are non-null once
 * initialize runs.
 */
public class VideoPaneController implements Initializable, IStageResized, IGUIObservable {
    public StackPane fx_spTopPane;
    public HBox fx_VideoPane;
    public HBox fx_hbCallTopPane;
    public HBox fx_BottomPane;
    public MenuImageButton fx_ivCallTopMenu;
    public VBox fx_vbCallAvatar;
    public MyLabel fx_lbCallContactName;
    public ImageButton fx_ivVideoSmall;
    public AnchorPane fx_CameraVideoPane;
    public ImageButton fx_ivChat;
    public ImageButton fx_ivMute;
    public ImageButton fx_ivShareScreen;
    public ImageButton fx_ivHangUp;
    public ImageButton fx_ivVideo;
    public HBox fx_hbBottomPane;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public HBox fx_vbHangUp;
    /**
     * Assigned in setVideoProcessor; the video, share-screen and menu handlers dereference it, so
     * it must be set before those controls are used.
     */
    private VideoProcessor videoProcessor;
    private VideoFrameView videoImageViewer;
    private VideoFrameView cameraImageViewer;
    /**
     * Mirrors whether the chat view is open; change it through setChatOpened so the chat icon
     * follows.
     */
    private boolean isChatOpened;

    /**
     * Pane ids passed to setInfoPaneImages; -1 in currentVisibleInfoPane means no info pane is
     * open.
     */
    public static final int INFO_PROFILE = 0;
    private final int INFO_ACTIVITY = 1;
    private final int INFO_COMMENT = 2;
    /**
     * Id of the open info pane or -1; changed only by setInfoPaneImages, which toggles it.
     */
    private int currentVisibleInfoPane = -1;
    /**
     * Set directly or taken from the line in setLineInfo; the info button and the avatar read it.
     */
    private SessionInfo sessionInfo;

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * property is profile or other pane is opened
     */
    private final SimpleBooleanProperty isProfileOpened = new SimpleBooleanProperty(false, "isProfileOpened");

    public HBox fx_RootPane;
    /**
     * Null while no call is shown; the hang-up actions, overlay listener and resize listeners
     * depend on it.
     */
    private LineInfo lineInfo;
    private IVCScreenController ivcScreenController;

    public HBox getFx_RootPane() {
        return fx_RootPane;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The id is the class's simple name, "VideoPaneController", so the root can be found by
        // id.
        fx_RootPane.setId(getClass().getSimpleName());
        initMenu();
        if (Theme.getInstance().isDarkTheme()) {
            Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_spTopPane);
        } else {
            fx_spTopPane.setStyle("-fx-background-color:black;");
        }
        fx_hbCallTopPane.setStyle("-fx-background-color: linear-gradient(to bottom,rgb(0, 0, 0), rgba(0, 0, 0, 0.64));");
        fx_CameraVideoPane.setStyle("-fx-background-color: linear-gradient(to top,rgb(0, 0, 0), rgba(0, 0, 0, 0.46));");
        fx_BottomPane.setStyle("-fx-background-color: linear-gradient(to top,rgb(0, 0, 0), rgba(0, 0, 0, 0.46));");

        // A press first notifies RESIZE_TABS_PANE; the full-screen switch runs 500 ms later, and
        // its tooltip is chosen from the mode after the switch.
        fx_ivVideoSmall.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            ClientSingleton.getInstance().doNotify(Constants.RESIZE_TABS_PANE);
            TimerExecutor.getInstance().setMyAction(() -> {
                ClientSingleton.getInstance().setFullVideoScreen();
                fx_ivVideoSmall.setTooltip(ClientSingleton.getInstance().isFullScreenMode() ? "tooltip_disable_full_screen" : "tooltip_enable_full_screen");
            }).startWithDelay(500);
        });
        fx_ivVideoSmall.setTooltip("tooltip_enable_full_screen");

        // A minimum width of 0 lets both bars shrink below their content width when the root
        // narrows.
        fx_hbCallTopPane.setMinWidth(0);
        fx_hbBottomPane.setMinWidth(0);
        fx_spTopPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_spTopPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
        StackPane.setAlignment(fx_VideoPane, Pos.CENTER);
        fx_VideoPane.setAlignment(Pos.CENTER);

        fx_VideoPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_VideoPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
        // Changes of 2 pixels or less are ignored, e.g. 800 to 801. A drop from 800 to 590 hides
        // the bottom bar and shows the compact top menu 10 ms later on the GUI thread; growing
        // back to 600 or more reverses it. The visibility checks avoid toggling nodes that are
        // already in the wanted state.
        fx_VideoPane.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && (oldValue == null || Math.abs(oldValue.intValue() - newValue.intValue()) > 2)) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    if (newValue.intValue() < 600) {
                        if (fx_BottomPane.isVisible()) {
                            fx_BottomPane.setVisible(false);
                            fx_ivCallTopMenu.setVisible(true);
                        }
                    } else {
                        if (!fx_BottomPane.isVisible()) {
                            fx_BottomPane.setVisible(true);
                            fx_ivCallTopMenu.setVisible(false);
                        }
                    }
                }).startWithDelayInGUIThread(10);
            }
        });
        fx_hbCallTopPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        fx_hbBottomPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
        // A click on the video area shows all three overlay parts; hiding them is scheduled by the
        // top-bar visibility listener below.
        fx_VideoPane.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
                ClientSingleton.getInstance().runLater(() -> {
                    fx_hbCallTopPane.setVisible(true);
                    fx_BottomPane.setVisible(true);
                    fx_vbCallInfoButtons.setVisible(true);
                }));
        // Fires only when the top bar changes to visible during a call, which schedules the
        // 4-second hide; clicks while the bars are already shown do not change the property and so
        // do not reach this listener.
        fx_hbCallTopPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (lineInfo != null && newValue) {
                makeCoverPaneVisible();
                hideCoverPane();
            }
        });
        // The mute icon and tooltip are not changed here; onNotifiedMessage refreshes them when
        // LINE_INFO_MUTE_LINE arrives.
        fx_ivMute.addMouseEventHandler(event -> {
            AudioCaller.setMute();
        });
        fx_ivMute.setTooltip(AudioCaller.isMute() ? "tooltip_unmute" : "tooltip_mute");
        // Toggles chat. Before opening it, an open info pane is toggled off by passing its own id
        // to setInfoPaneImages, which resets its icon and sets -1, and the pane view is closed.
        fx_ivChat.addMouseEventHandler(event -> {
            if (ivcScreenController != null) {
                if (isChatOpened) {
                    ivcScreenController.closeChatView();
                    setChatOpened(false);
                } else {
                    if (currentVisibleInfoPane != -1) {
                        setInfoPaneImages(currentVisibleInfoPane);
                        ivcScreenController.closePaneView();
                    }
                    ivcScreenController.openChatView();
                    setChatOpened(true);
                }
            }
        });
        fx_ivChat.setTooltip("tooltip_open_chat");

        // Toggles desktop sharing from the processor's current state; the tooltip stays unchanged.
        fx_ivShareScreen.addMouseEventHandler(event -> videoProcessor.setShowingDesktop(!videoProcessor.isDesktopShowing()));
        fx_ivShareScreen.setTooltip("tooltip_enable_share_screen");

        // Two images used by the button: video on and video off.
        fx_ivVideo.setClickImages(new String[]{
                "callscreen/callscreen_video_on.png",
                "callscreen/callscreen_video_off.png"
        });
        // The tooltip is chosen from the capture state after the toggle.
        fx_ivVideo.addMouseEventHandler(event -> {
            videoProcessor.setCapturing(!videoProcessor.isCapturing());
            fx_ivVideo.setTooltip(videoProcessor.isCapturing() ? "tooltip_disable_video" : "tooltip_video");
        });

        ClientSingleton.getInstance().setMouseCursor(fx_ivHangUp);
        // A white-label setting picks between two hang-up images.
        fx_ivHangUp.setImagePath(WhiteLabels.isCustomHangupButton() ?
                "hangup_button/callscreen_hangup.png" :
                "callscreen/callscreen_hangup.png");
        // The button and its image view are both sized to 42 by 42.
        fx_ivHangUp.setSize(42, 42);
        fx_ivHangUp.getImageViewButton().setFitWidth(42);
        fx_ivHangUp.getImageViewButton().setFitHeight(42);
        // The call is dropped through TimerExecutor.start rather than inline in the handler, and
        // the event is consumed so it goes no further.
        fx_ivHangUp.addMouseEventHandler(event -> {
            TimerExecutor.getInstance().start(() -> AudioCaller.dropCall(getLineInfo()));
            event.consume();
        });
        fx_ivHangUp.setTooltip("tooltip_hang_up");

        // Acts only when the session status is 3 or lower. A true result from setInfoPaneImages
        // means the profile pane is being opened, so chat closes first; false means the profile
        // button was clicked again, so the pane view closes.
        fx_ivInfo.addMouseEventHandler(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "fx_ivInfo sessionInfo.getStatus()=" + sessionInfo.getStatus());
            if (sessionInfo.getStatus() <= 3 && ivcScreenController != null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "fx_ivInfo currentVisibleInfoPane=" + currentVisibleInfoPane);
                if (setInfoPaneImages(INFO_PROFILE)) {
                    if (isChatOpened) {
                        ivcScreenController.closeChatView();
                        setChatOpened(false);
                    }
                    ivcScreenController.openProfile(sessionInfo);
                } else {
                    ivcScreenController.closePaneView();
                }
            }
        });
        fx_ivInfo.setTooltip("tooltip_open_profile");
        // Same toggle as the info button for the activity pane, fed with lineInfo, without the
        // status check.
        fx_ivActivity.addMouseEventHandler(event -> {
            if (ivcScreenController != null) {
                if (setInfoPaneImages(INFO_ACTIVITY)) {
                    if (isChatOpened) {
                        ivcScreenController.closeChatView();
                        setChatOpened(false);
                    }
                    ivcScreenController.openCallHistory(lineInfo);
                } else {
                    ivcScreenController.closePaneView();
                }
            }
        });
        fx_ivActivity.setTooltip("tooltip_open_activities");
        // Same toggle for the comment pane, opening the call-activity view for lineInfo.
        fx_ivComment.addMouseEventHandler(event -> {
            if (ivcScreenController != null) {
                if (setInfoPaneImages(INFO_COMMENT)) {
                    if (isChatOpened) {
                        ivcScreenController.closeChatView();
                        setChatOpened(false);
                    }
                    ivcScreenController.openCallActivity(lineInfo);
                } else {
                    ivcScreenController.closePaneView();
                }
            }
        });
        fx_ivComment.setTooltip("tooltip_open_call_activity");
        // Observers are registered last, after every control the notifications update has been set
        // up.
        initObservable();
    }

    /**
     * Fills the compact top menu shown in narrow layouts with six items that repeat the bottom-bar
     * actions, in the order of the call_video_menu_item1 to 6 strings. Each item hides the menu;
     * unlike the buttons, none of them update tooltips.
     */
    public void initMenu() {
        // Same chat toggle as the chat button, including closing any open info pane first.
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item1"), event -> {
            if (ivcScreenController != null) {
                if (isChatOpened) {
                    ivcScreenController.closeChatView();
                    setChatOpened(false);
                } else {
                    if (currentVisibleInfoPane != -1) {
                        setInfoPaneImages(currentVisibleInfoPane);
                        ivcScreenController.closePaneView();
                    }
                    ivcScreenController.openChatView();
                    setChatOpened(true);
                }
            }
            fx_ivCallTopMenu.hideMenu();
        });
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item2"), event -> {
            AudioCaller.setMute();
            fx_ivCallTopMenu.hideMenu();
        });
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item3"), event -> {
            videoProcessor.setCapturing(!videoProcessor.isCapturing());
            fx_ivCallTopMenu.hideMenu();
        });
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item4"), event -> {
            fx_ivCallTopMenu.hideMenu();
            videoProcessor.setShowingDesktop(!videoProcessor.isDesktopShowing());
        });
        // Adds a participant to the current line through ClientSingleton, passing true.
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item5"), event -> {
            ClientSingleton.getInstance().addParticipantToCall(lineInfo, true);
            fx_ivCallTopMenu.hideMenu();
        });
        // This menu hang-up calls dropCall inline, while the hang-up button hands it to
        // TimerExecutor.start.
        fx_ivCallTopMenu.addMenuItem(ClientSingleton.getInstance().getString("call_video_menu_item6"), event -> {
            fx_ivCallTopMenu.hideMenu();
            AudioCaller.dropCall(getLineInfo());
        });
    }

    public void setIvcScreenController(IVCScreenController ivcScreenController) {
        this.ivcScreenController = ivcScreenController;
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * A null line ends the shown call: chat is marked closed, the line is cleared, mute is toggled
     * off if the connector reports muted, and both viewers stop. A non-null line hides the compact
     * menu, takes the session from the line, sizes and starts playback, replaces the avatar and
     * name, shows the overlays and schedules their hiding.
     */
    public void setLineInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            setChatOpened(false);
            this.lineInfo = null;
            // getClientConnector() is unwrapped with get() here, so this branch expects a
            // connector to be present.
            if (ClientSingleton.getInstance().getClientConnector().get().getMute()) {
                AudioCaller.setMute();
            }
            videoImageViewer.stopPlaying();
            cameraImageViewer.stopPlaying();
        } else {
            this.lineInfo = lineInfo;
            fx_ivCallTopMenu.setVisible(false);
            setChatOpened(false);
            sessionInfo = lineInfo.getSessionInfo();
            try {
                ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfo lineInfo=" + lineInfo);
                // Output size comes from the pane's preferred size, truncated by the casts, e.g.
                // 812.7 by 456.9 gives 812 by 456.
                videoProcessor.setOutputPixFormat((int) fx_VideoPane.getPrefWidth(), (int) fx_VideoPane.getPrefHeight());
                videoImageViewer.startPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept in its own try so the camera view still starts when starting the remote video
            // throws.
            try {
                cameraImageViewer.startPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 16, false);
            // The previous avatar is removed so that only the current caller's avatar is shown.
            fx_vbCallAvatar.getChildren().clear();
            fx_vbCallAvatar.getChildren().add(avatarPane);

            fx_lbCallContactName.setText(lineInfo.getPartyName());
            // The overlays are shown and then hidden after 4 seconds, so a new call starts with
            // its controls visible.
            makeCoverPaneVisible();
            hideCoverPane();
            fx_ivShareScreen.setTooltip("tooltip_enable_share_screen");
            fx_ivVideo.setTooltip(videoProcessor.isCapturing() ? "tooltip_disable_video" : "tooltip_video");
        }
    }


    /**
     * Checks only the top bar; when it is already visible, the bottom bar and info buttons are
     * left as they are.
     */
    private void makeCoverPaneVisible() {
        if (!fx_hbCallTopPane.isVisible()) {
            fx_hbCallTopPane.setVisible(true);
            fx_BottomPane.setVisible(true);
            fx_vbCallInfoButtons.setVisible(true);
        }
    }

    /**
     * Hides the top bar, bottom bar and info buttons together on the GUI thread 4,000 ms later.
     */
    private void hideCoverPane() {
        TimerExecutor.getInstance().setMyAction(() -> {
            fx_hbCallTopPane.setVisible(false);
            fx_BottomPane.setVisible(false);
            fx_vbCallInfoButtons.setVisible(false);
        }).startWithDelayInGUIThread(4_000);
    }

    /**
     * Subscribes to frame-size and mute-line notifications, both handled in onNotifiedMessage.
     */
    private void initObservable() {
        String[] actions = new String[]{
                Constants.FRAME_SIZE_CHANGED,
                IntentConstants.LINE_INFO_MUTE_LINE
        };
        ClientSingleton.getInstance().addObserver(this, actions);
    }


    @Override
    public void onNotifiedMessage(String type, Map<String, Object> userData) {
        // FRAME_SIZE_CHANGED needs nothing here. The mute state is read from the connector, and
        // the UI is updated through runLater because the notification may arrive off the GUI
        // thread. Nothing happens if no connector is present.
        if (IntentConstants.LINE_INFO_MUTE_LINE.equals(type)) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                    ClientSingleton.getInstance().runLater(() -> {
                        boolean isMute = clientConnector.getMute();
                        fx_ivMute.setImagePath(isMute ? "callscreen/callscreen_mute_on.png" :
                                "callscreen/callscreen_mute_off.png");
                        fx_ivMute.setTooltip(isMute ? "tooltip_unmute" : "tooltip_mute");
                    }));
        }
    }

    /**
     * Stores the processor, adds size listeners that resize the processor's output, creates the
     * big remote viewer and the camera viewer, registers both with the processor and places their
     * panes in the layout.
     */
    public void setVideoProcessor(VideoProcessor videoProcessor) {
        this.videoProcessor = videoProcessor;
        // Only lines with video enabled resize the output: a new width of 1024 with a preferred
        // height of 576 sets 1024 by 576.
        fx_VideoPane.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            if (getLineInfo() != null && getLineInfo().isVideoEnabled()) {
                videoProcessor.setOutputPixFormat(newValue.intValue(), (int) fx_VideoPane.getPrefHeight());
            }
        });
        // Mirror of the width listener for height changes, keeping the current preferred width.
        fx_VideoPane.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
            if (getLineInfo() != null && getLineInfo().isVideoEnabled()) {
                videoProcessor.setOutputPixFormat((int) fx_VideoPane.getPrefWidth(), newValue.intValue());
            }
        });

        // The big remote view is created in BIG_VIEW_MODE with notifications on and fills
        // fx_VideoPane.
        videoImageViewer = VideoFrameView.getInstance("Video pane viewer", VideoFrameView.BIG_VIEW_MODE)
                .setIsWithNotification(true);
        videoProcessor.addImageViewer(videoImageViewer);
        Pane viewPane = videoImageViewer.getFrameView();
        // The same show-overlays filter as on fx_VideoPane, placed on the viewer's own pane.
        viewPane.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
                ClientSingleton.getInstance().runLater(() -> {
                    fx_hbCallTopPane.setVisible(true);
                    fx_BottomPane.setVisible(true);
                    fx_vbCallInfoButtons.setVisible(true);
                }));
        ClientSingleton.getInstance().setMouseCursor(viewPane);
        // Bound to fx_VideoPane's preferred size, which is itself bound to the root, so the view
        // follows window resizes.
        viewPane.prefWidthProperty().bind(fx_VideoPane.prefWidthProperty());
        viewPane.prefHeightProperty().bind(fx_VideoPane.prefHeightProperty());
        fx_VideoPane.getChildren().add(viewPane);
        fx_VideoPane.setAlignment(Pos.CENTER);

        // The camera view is fitted to the camera pane's maximum size and anchored to fill it,
        // with a 10-pixel gap at the bottom.
        cameraImageViewer = VideoFrameView.getInstance("Video pane camera", VideoFrameView.CAMERA_VIEW_MODE)
                .setResizeFitToPane(new Pair<>(fx_CameraVideoPane.getMaxWidth(), fx_CameraVideoPane.getMaxHeight()));
        videoProcessor.addImageViewer(cameraImageViewer);
        Pane cameraViewPane = cameraImageViewer.getFrameView();
        cameraViewPane.setPrefWidth(fx_CameraVideoPane.getMaxWidth());
        cameraViewPane.setPrefHeight(fx_CameraVideoPane.getMaxHeight());
        fx_CameraVideoPane.getChildren().add(cameraViewPane);
        AnchorPane.setLeftAnchor(cameraViewPane, 0d);
        AnchorPane.setBottomAnchor(cameraViewPane, 10d);
        AnchorPane.setRightAnchor(cameraViewPane, 0d);
        AnchorPane.setTopAnchor(cameraViewPane, 0d);

    }

    /**
     * Stores the flag and switches the chat icon between its on and off image.
     */
    public void setChatOpened(boolean isChatOpened) {
        this.isChatOpened = isChatOpened;
        chatIsOpened();
    }

    public boolean isChatOpened() {
        return isChatOpened;
    }

    private void chatIsOpened() {
        fx_ivChat.setImagePath(isChatOpened ?
                "callscreen/callscreen_chat_on.png" :
                "callscreen/callscreen_chat_off.png");
    }

    /**
     * Sets whether the profile pane is opened.
     */
    public void setInfoButtonImage(boolean profileOpen) {
        // Only sets the isProfileOpened property; no button image is changed.
        this.setIsProfileOpened(profileOpen);
    }

    private boolean isIsProfileOpened() {
        return isProfileOpened.get();
    }

    private void setIsProfileOpened(boolean isProfileOpened) {
        this.isProfileOpened.set(isProfileOpened);
    }

    /**
     * Toggles an info pane's icons and returns whether it is now open. With currentVisibleInfoPane
     * at 1, passing 1 resets the activity icon, sets -1 and returns false. Passing 0 instead shows
     * the close icon on the profile button, border icons on the other two, stores 0 and returns
     * true.
     */
    public boolean setInfoPaneImages(int infoType) {
        if (currentVisibleInfoPane == infoType) {
            switch (infoType) {
                case INFO_PROFILE:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                    break;
                case INFO_ACTIVITY:
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                    break;
                case INFO_COMMENT:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        } else {
            switch (infoType) {
                case INFO_PROFILE:
                    fx_ivInfo.setImagePath("chat/messagecell/panel_close_white.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                    break;
                case INFO_ACTIVITY:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                    fx_ivActivity.setImagePath("chat/messagecell/panel_close_white.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_white_border.png");
                    break;
                case INFO_COMMENT:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_white_border.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_white_border.png");
                    fx_ivComment.setImagePath("chat/messagecell/panel_close_white.png");
                    break;
            }
            currentVisibleInfoPane = infoType;
            return true;
        }

    }

    /**
     * True while any info pane is recorded as open.
     */
    public boolean getCurrentInfoMode() {
        return currentVisibleInfoPane != -1;
    }

    /**
     * Stage resizes need no work here; the layout follows the size bindings to fx_RootPane.
     */
    @Override
    public void resize(double widthDelta, double heightDelta) {

    }

    /**
     * Forwards to the processor's no-argument setCapturing; videoProcessor must already be set.
     */
    public void setCapturing() {
        videoProcessor.setCapturing();
    }
}
