package net.calrora.client.views.mainview;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController,
        ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification,
        InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {


    public HBox fx_MacTopButtonsPane;

    @FXML
    public ImageView fx_imgTextLogo;


    public HBox fx_WinTopButtonsPane;

    @FXML
    public HBox fx_hbChatPane;

    public StackPane fx_spWithWebView;

    private ResourceBundle resources;

    /**
     * Passed to initImagesAndCreateMenu as the starting tab.
     */
    private int currentTab = 3;

    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;

    private ChatPaneWithFlowListController_n chatPaneController;
    private VideoPaneController videoPaneController;
    private VideoProcessor videoProcessor;

    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private double TEXT_EMBLEM_WIDTH = 0.0;
    private ShareDesktopPane shareDesktopPane;

    /**
     * -1 matches no layout mode, so both icon choices below show "view_full.png" until a mode is
     * set; only 0 selects "view_half.png".
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private SessionWaitingForAction sessionWaitingForAction;

    private ImageButton fx_SwitchView;

    private void createChatPane() {
        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ?
                        "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_off");

        // 0.0 means no emblem width has been stored; the fit width is only written back when it
        // differs.
        if (TEXT_EMBLEM_WIDTH != 0.0) {
            if (fx_imgTextLogo.getFitWidth() != TEXT_EMBLEM_WIDTH) {
                fx_imgTextLogo.setFitWidth(TEXT_EMBLEM_WIDTH);
            }
        }

        // Order matters: initChatVideoSplitPane calls initSplitPanes, which creates
        // fx_ChatWithProfileSplit that initProfileSplitPane passes to its slider.
        initChatVideoSplitPane();
        initProfileSplitPane();
        fx_spWithWebView.prefHeightProperty().bind(ClientSingleton.getInstance()
                .getParentWindow().heightProperty());
        fx_hbChatPane.prefHeightProperty().bind(fx_spWithWebView.heightProperty());

        fx_ChatSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        fx_ChatSplit.prefHeightProperty().bind(fx_hbChatPane.heightProperty());

        if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(100.0d);
        }else {
            fx_WinTopButtonsPane.setMinWidth(170d);
        }

        ClientSingleton.getInstance().setMinWidth(0);
        LineInfo lineInfo = AudioCaller.getActiveLine();
        // A pending session takes precedence over the active call line. It is cleared after use so
        // it opens only once.
        if (sessionWaitingForAction != null) {
            ClientSingleton.toLog(getClass().getSimpleName(),"onStart waitingSessionInfo "
                    + sessionWaitingForAction);
            setSelectedSessionCell(true, sessionWaitingForAction.getSessionInfo(),sessionWaitingForAction.getAction());
            sessionWaitingForAction = null;
        } else if (lineInfo != null && lineInfo.getSessionInfo() != null) {
            setSelectedSessionCell(true, lineInfo.getSessionInfo(),Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }

    private void removeChatPane() {

        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ?
                        "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_on");


        // The compact layout caps the logo at 130, e.g. a stored 180 is shown at 130. A width of
        // 130 or less stays unchanged.
        if (TEXT_EMBLEM_WIDTH > 130.0) {
            fx_imgTextLogo.setFitWidth(130.0);
        }
        removeLoadingPane();
        removeWebView();
        closeProfileView();
        clearSelection();
        // Bindings are dropped so the panes stop tracking window and container heights while
        // compact.
        fx_spWithWebView.prefHeightProperty().unbind();
        fx_hbChatPane.prefHeightProperty().unbind();
        // fx_ChatSplit is created lazily in initSplitPanes and may still be null here.
        if (fx_ChatSplit != null) {
            fx_ChatSplit.prefWidthProperty().unbind();
            fx_ChatSplit.prefHeightProperty().unbind();
        }

        final TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            tabBaseView.clearSelection();
        }

        if (chatPaneController != null) {
            chatPaneController.clearChatList();
        }

        if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setPrefWidth(10.0d);
        }else {
            fx_WinTopButtonsPane.setPrefWidth(10.0d);
        }
        ClientSingleton.getInstance().setMinWidth(1);
        // Both init calls return early once their parts exist, so repeating them here only builds
        // what is missing.
        initChatVideoSplitPane();
        initProfileSplitPane();

        if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(100.0d);
        }else {
            fx_WinTopButtonsPane.setMinWidth(150d);
        }
    }

    public void setCurrentTab() {
        initImagesAndCreateMenu(currentTab);
        initParkLines();
        checkNewMessages();
        // Each call replaces the share-desktop pane with a new instance.
        shareDesktopPane = new ShareDesktopPane();
    }

    /**
     * Reads the state from the video processor, not from shareDesktopPane.
     */
    public boolean  isShareDesktopPaneShowing() {
        return getVideoProcessor().isDesktopShowing();
    }

    /**
     * When no pane exists, one is created but not shown.
     */
    private void hideShareDesktopPane() {
        if(shareDesktopPane == null) {
            shareDesktopPane = new ShareDesktopPane();
        } else if (shareDesktopPane.isShowing()) {
            shareDesktopPane.hide();
        }
    }

    private void showShareDesktopPane(){
        if(shareDesktopPane == null) {
            shareDesktopPane = new ShareDesktopPane();
        }
        shareDesktopPane.show();
    }

    public SessionInfo getLastVisibleSession() {
        // A lambda cannot assign a local variable, so the result is passed out through the
        // reference.
        final AtomicReference<SessionInfo> sessionInfo = new AtomicReference<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(),"onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) "+clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));
            if (clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION) != null) {
                String sessionId = clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION).toString();
                ClientSingleton.toLog(getClass().getSimpleName(),"onStart sessionId "+sessionId);
                // An empty stored id counts as no session to restore.
                if (!sessionId.isEmpty()) {
                    sessionInfo.set(clientConnector.getSessionInfo(sessionId));
                }
            }
        });
        // With nothing to restore, the loading pane is removed after 1 s. Otherwise it is removed
        // once the session is opened.
        if(sessionInfo.get() == null) {
            TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(1000L);
        }
        return sessionInfo.get();
    }

    /**
     * With mode true all tabs are deselected first, then the item id is set and selection
     * re-applied. The loading pane is removed even when sessionInfo is null.
     */
    private void setSelectedSessionCell(boolean mode, SessionInfo sessionInfo, int openMode) {
        TimerExecutor.getInstance().setMyAction(()-> {
            if (sessionInfo != null) {
                if(mode) {
                    setSelectedSessionCell(false);
                }
                setSelectedItemId(sessionInfo.getSessionId());
            }
            setSelectedSessionCell(mode);
            if (sessionInfo != null) {
                openChatSession(sessionInfo,openMode,true);
            }
            ClientSingleton.getInstance().removeLoadingPane();
        }).startWithDelayInGUIThread(100L);
    }

    private void setSelectedSessionCell(boolean mode) {
        if (tabAutorizedContactsController != null) {
            tabAutorizedContactsController.setTabSelectedItem(mode);
        }
        if (tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.setTabSelectedItem(mode);
        }
        if (tabSessionsController != null) {
            tabSessionsController.setTabSelectedItem(mode);
        }
        if (tabCallsController != null) {
            tabCallsController.setTabSelectedItem(mode);
        }
    }

    public SplitPane fx_ChatSplit;
    public SplitPane fx_ChatWithProfileSplit;
    public VBox fx_ProfilesView;

    /**
     * All three panes are created together, so one null check covers them and repeat calls do
     * nothing.
     */
    private void initSplitPanes() {
        if (fx_ChatWithProfileSplit != null) {
            return;
        }
        fx_ChatWithProfileSplit = new SplitPane();
        HBox.setHgrow(fx_ChatWithProfileSplit, Priority.ALWAYS);
        VBox.setVgrow(fx_ChatWithProfileSplit, Priority.ALWAYS);

        fx_ChatSplit = new SplitPane();
        HBox.setHgrow(fx_ChatSplit, Priority.ALWAYS);
        VBox.setVgrow(fx_ChatSplit, Priority.ALWAYS);

        fx_ProfilesView = new VBox();
        // Zero max width keeps the empty profile column from taking space in the split.
        fx_ProfilesView.setMaxWidth(0d);
        fx_ProfilesView.setPadding(new Insets(0, 0, 0, 5));

        // collapse the profile column while it has no content
        fx_ProfilesView.getChildren().addListener((ListChangeListener<Node>) c -> {
            if (fx_ProfilesView.getChildren().isEmpty()) {
                fx_ProfilesView.setMaxWidth(0d);
            } else {
                // A very large max width lets the column grow freely once it has content.
                fx_ProfilesView.setMaxWidth(50000.0);
            }
        });
        ClientSingleton.getInstance().setBackground(fx_ProfilesView,"chat/chat_background.png");
        // Chat split on the left, profiles on the right; the divider slider below moves between
        // them.
        fx_ChatWithProfileSplit.getItems().addAll(fx_ChatSplit, fx_ProfilesView);
        fx_ChatWithProfileSplit.setPadding(new Insets(10, 10, 10, 10));

    }

    private void initProfileSplitPane() {
        if (myProfileSplitPaneSlider != null) {
            return;
        }
        myProfileSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatWithProfileSplit, 0,
                MySplitPaneDividerSlider.Direction.RIGHT,this);
        myProfileSplitPaneSlider.setId("profileSplit");
        fx_hbChatPane.heightProperty().addListener((observableValue, oldValue, newValue) ->
                _lambda$initProfileSplitPane$26(observableValue, (Number) oldValue, (Number) newValue));
        fx_hbChatPane.widthProperty().addListener((observableValue, oldValue, newValue) ->
                _lambda$initProfileSplitPane$27(observableValue, (Number) oldValue, (Number) newValue));
        // The profile divider starts at its end position.
        myProfileSplitPaneSlider.moveDividerToEndPosition();
    }

    /**
     * Created on first use and shared with the video pane controller, so both use one processor.
     */
    public VideoProcessor getVideoProcessor() {
        if (videoProcessor == null) {
            videoProcessor = new VideoProcessor();
        }
        return videoProcessor;
    }

    private void initChatVideoSplitPane() {
        // The loaded chat controller guards this setup, so it runs once per successful chat pane
        // load. If that load fails, the next call builds everything again.
        if (chatPaneController != null) {
            return;
        }
        ClientSingleton.getInstance().setBackgroundInCenter(fx_spWithWebView, "ic_welcome_picture.png");
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_0");
        initSplitPanes();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chat/chatpanewithlist.fxml"));
        loader.setResources(resources);
        try {
            hbChatList = loader.load();
            hbChatList.setId("hbChatList");
            chatPaneController = loader.getController();
            chatPaneController.addRingtoneMuteState(this);
            chatPaneController.setINewMessagesNotification(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        loader = new FXMLLoader(getClass().getResource("/fxml/videopanewithchat/videochatpane.fxml"));
        loader.setResources(resources);
        try {
            hbCallList = loader.load();
            hbCallList.setId("hbCallList");
            videoPaneController = loader.getController();
            videoPaneController.setVideoProcessor(getVideoProcessor());
            getCallNotificationPane().setCheckNewMessagesNotification(this);
            hbCallList.prefHeightProperty().bind(fx_ChatSplit.heightProperty());
        } catch (IOException e) {
            e.printStackTrace();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_1");
        // The lists are added only if both FXML files loaded.
        if (hbChatList != null && hbCallList != null) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }
        // Hidden until openChatSession shows it.
        fx_ChatSplit.setVisible(false);
        myChatVideoSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatSplit, 0,
                MySplitPaneDividerSlider.Direction.RIGHT,this);
        myChatVideoSplitPaneSlider.setId("chatVideoSplit");
        // The chat/video divider starts at its start position.
        myChatVideoSplitPaneSlider.initDividerOnStartPosition();
        fx_hbChatPane.heightProperty().addListener((observableValue, oldValue, newValue) ->
                _lambda$initChatVideoSplitPane$28(observableValue, (Number) oldValue, (Number) newValue));
        fx_hbChatPane.widthProperty().addListener((observableValue, oldValue, newValue) ->
                _lambda$initChatVideoSplitPane$29(observableValue, (Number) oldValue, (Number) newValue));

        videoPaneController.setIvcScreenController(this);
        videoPaneController.setLineInfo(AudioCaller.getActiveLine());
        if (videoPaneController != null && chatPaneController != null && chatPaneController.getSessionInfo() != null) {
            videoPaneController.setSessionInfo(chatPaneController.getSessionInfo());
        }
        if (chatPaneController != null) {
            chatPaneController.setIvcScreenController(this);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_10");
    }


    private void openChatSession(SessionInfo sessionInfo, boolean isMoveOnTop) {
        openChatSession(sessionInfo,Constants.OPEN_SESSION_WITH_PROFILE, isMoveOnTop);
    }

    private void openChatSession(SessionInfo sessionInfo, int openMode, boolean isMoveOnTop) {
        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession start. sessionInfo = "
                + sessionInfo + " : " + sessionInfo.getSessionId());

        // JavaFX throws IllegalArgumentException when a node is added twice to the same parent, so
        // it is added only when absent.
        if(!fx_hbChatPane.getChildren().contains(fx_ChatWithProfileSplit)) {
            fx_hbChatPane.getChildren().add(fx_ChatWithProfileSplit);
            fx_ChatWithProfileSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        }
        // Restores the call and chat lists when they are not in the split, keeping the call list
        // first.
        if (hbChatList != null && hbCallList != null && !fx_ChatSplit.getItems().contains(hbCallList)) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }


        try {
            if (chatPaneController == null) {
                initChatVideoSplitPane();
            }
            chatPaneController.openNewChat(sessionInfo);
            LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
            if (lineInfo != null) {
                switchCallNotificationVisibility(lineInfo);
            }
            sendRead(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Null makes openVideoPane use the active call line.
        openVideoPane(null);
        if (!fx_ChatSplit.isVisible()) {
            fx_ChatSplit.setVisible(true);
        }
        if (!fx_hbChatPane.isVisible()) {
            fx_hbChatPane.setVisible(true);
        }
        if (videoPaneController != null) {
            videoPaneController.setSessionInfo(sessionInfo);
        }
        if (isMoveOnTop) {
            viewToFront();
        }


        // Runs 200 ms later on the GUI thread. The default branch opens the profile only if the
        // chat pane is at least 815 wide, unless a profile is already shown, in which case it is
        // refreshed.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (openMode == Constants.OPEN_SESSION_WITH_PROFILE_EDITOR) {
                // Assumes the first party of the session is a ContactInfo; any other type throws
                // ClassCastException here.
                createProfileEditor((ContactInfo) sessionInfo.getParties().get(0));
            } else if(openMode == Constants.OPEN_SESSION_WITH_CALL_HISTORY) {
                openCallHistory(sessionInfo);
            } else if(openMode == Constants.OPEN_SESSION_WITH_ACTIVITY) {
                openCallActivity(sessionInfo);
            } else if (fx_ProfilesView.getChildren().isEmpty()) {
                if (chatPaneController != null && chatPaneController.getChatPaneWidth() >= 815.0) {
                    openProfile(sessionInfo);
                } else {
                    closeProfileView();
                }
            } else {
                openProfile(sessionInfo);
            }
            removeWebView();
        }).startWithDelayInGUIThread(200L);


        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession done ClientSingleton.getInstance().isFocused() " + ClientSingleton.getInstance().isFocused());
    }

    private void openVideoPane(LineInfo lineInfo) {
        // Does nothing until the chat pane and its divider slider exist.
        if (chatPaneController == null || myChatVideoSplitPaneSlider == null) {
            return;
        }
        if (lineInfo == null) {
            lineInfo = AudioCaller.getActiveLine();
        }
        if (lineInfo != null) {
            SessionInfo sessionInfo = lineInfo.getSessionInfo();
            if (sessionInfo != null) {
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    // The video divider moves to the end only when own video is enabled on the
                    // line and that line's session is the chat on screen. Every other case moves
                    // it to the start.
                    if (chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
                        // Deferred to a later GUI pulse, after the chat switch above has been
                        // applied.
                        ClientSingleton.getInstance().runLater(() -> myChatVideoSplitPaneSlider.moveDividerToEndPosition());
                    } else {
                        myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                    }
                } else {
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
            } else {
                myChatVideoSplitPaneSlider.moveDividerToStartPosition();
            }
        } else {
            myChatVideoSplitPaneSlider.moveDividerToStartPosition();
        }
    }

}
