package net.calrora.client.views.mainview;

import com.teamdev.jxbrowser.view.javafx.BrowserView;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.jxbrowser.jitsi.JitsiEvent;
import net.calrora.client.jxbrowser.jitsi.JitsiSession;
import net.calrora.client.jxbrowser.jitsi.ui.JitsiConferencePane;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.callactivity.CallActivityViewController;
import net.calrora.client.views.callhistory.HistoryViewerController;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller of the main view. It places profile, history and activity panes in the side profiles
 * view, reacts to the chat/video split dividers, and shows embedded browser and Jitsi conference
 * panes in fx_spWithWebView. The chat pane is hidden while either of those is shown.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer,
                                                INewMessagesNotification, InvalidationListener, ISpeedDialTabActions,ICallLineState, ILoadCustomPage,
                                                IRingtoneMuteState {

    /**
     * Static, so the value is shared by every instance of this controller.
     */
    private static boolean isJXBrowserExists = false;
    private JitsiSession activeJitsiSession;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabSpeedDialController tabSpeedDialController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private VideoPaneController videoPaneController;
    
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;

    private ProgressIndicator fx_pbLoadIndicator;

    /**
     * Starts at -1, a value openProfile() never tests for.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    @FXML
    public VBox fx_vbIconsBox;
    private ResourceBundle resources;
    public SplitPane fx_ChatSplit;
    @FXML
    public Pane fx_RootPane;

    @FXML
    public VBox fx_viewTabMenu;
    @FXML
    public HBox fx_IconsPane;
    
    public VBox fx_ProfilesView;

    @FXML
    public HBox fx_hbChatPane;

    public StackPane fx_spWithWebView;

    @Override
    public void openCallActivity(LineInfo lineInfo) {
        // Nothing opens for a line with no session.
        if (lineInfo.getSessionInfo() != null) {
            CallActivityViewController callActivityViewController = new CallActivityViewController(this, lineInfo);
            Pane node = callActivityViewController.getNode();
            openProfileView(node);
            if (chatPaneController != null) {
                chatPaneController.setInfoPaneImages(2);
            }
        }
    }

    @Override
    public void openCallHistory(LineInfo lineInfo) {
        if (lineInfo.getSessionInfo() != null) {
            openCallHistory(lineInfo.getSessionInfo());
        }
    }


    public void openCallHistory(SessionInfo sessionInfo) {
        Pane node = null;
        // A session with exactly one party that is not the user opens that contact's activity
        // viewer. Any other session opens the history viewer.
        if (sessionInfo.getParties().size() == 1 && !sessionInfo.getParties().get(0).isUser()) {
            ContactInfo contactInfo = sessionInfo.getParties().iterator().next();
            ActivityViewerController activityViewerController = new ActivityViewerController(this, contactInfo);
            node = activityViewerController.getNode();
        } else {
            HistoryViewerController historyViewerController = new HistoryViewerController(this, sessionInfo);
            node = historyViewerController.getNode();
            if (node != null) {
                node.setMinWidth(265);
                node.setMaxWidth(265);
                int elementCount = node.getChildren().size();
                // Height grows 32 px per child: 5 children give a minimum of 160 px.
                node.setMinHeight(elementCount * 32);
            }
        }
        if (node != null) {
            openProfileView(node);
            if (chatPaneController != null) {
                chatPaneController.setInfoPaneImages(1);
            }
        }

    }

    public void openProfile() {
        // Works as a toggle: it opens a profile when the profiles view is empty and closes it
        // otherwise.
        if (fx_ProfilesView.getChildren().isEmpty()) {
            getSelectedItemId()
                    .flatMap(id -> ClientSingleton.getInstance().getSessionInfo(id))
                    .ifPresent(sessionInfo -> {
                        // In view mode 1 this only resets the mode to 0 and opens no profile.
                        if (currentViewMode.get() == 1) {
                            currentViewMode.set(0);
                        } else {
                            openProfile(sessionInfo);
                        }
                    });
        } else {
            closeProfileView();
        }
    }


    @Override
    public void openProfile(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return;
        }
        if (sessionInfo.isGroup()) {
            openGroupViewer(sessionInfo);
        } else {
            Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
            oContactInfo.ifPresent(this::openProfileViewer);
        }
    }

    @Override
    public void dividerOpened(String id) {
        if ("chatVideoSplit".equals(id)) {
            // The full chat view is restored only when the divider started from its start
            // position.
            if (myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                setChatSimpleView(false);
            }
            // The info button image is reset only when no profile is shown.
            if (fx_ProfilesView.getChildren().isEmpty()) {
                chatPaneController.setInfoButtonImage();
            }
        } else {
            if (videoPaneController != null && videoPaneController.isChatOpened()) {
                // Divider position for a 350 px right side, as a fraction of the split width. For
                // a width of 1000 that is 0.35, so the left position is 0.65; for 700 it is 0.5
                // and 0.5. A width of 0 (not laid out yet) falls back to 0.35 so there is no
                // division by zero.
                double rightPos = fx_ChatSplit.getWidth() != 0 ? 350.0 / fx_ChatSplit.getWidth() : 0.35;
                double leftPos = 1.0 - rightPos;
                myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350.0);
            }
        }
    }

    @Override
    public void dividerClosed(String id) {
        if ("chatVideoSplit".equals(id)) {
            setChatSimpleView(true);
            if (chatPaneController != null) {
                chatPaneController.removeFromOldMessages();
            }
        } else {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            // When another divider closes during a call with the user's own video enabled, the
            // chat/video divider is moved to its end position unless the video pane has chat open.
            if (myChatVideoSplitPaneSlider != null && lineInfo != null && ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                if (videoPaneController != null && !videoPaneController.isChatOpened()) {
                    myChatVideoSplitPaneSlider.moveDividerToEndPosition();
                }
            }
            if (chatPaneController != null) {
                chatPaneController.setInfoButtonImage();
            }
            // Closing this divider always empties the profiles view.
            fx_ProfilesView.getChildren().clear();
        }
    }

    @Override
    public void onCloseViewer() {
        closeProfileView();
    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo) {
        reopenProfileEditor(contactInfo, null);
    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
        // The viewer is reopened 100 ms later on the GUI thread, after the tab names are
        // refreshed. With no session it opens the contact's profile; otherwise the group viewer.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (tabSessionsController != null) {
                tabSessionsController.setNewName(contactInfo);
            }
            if (tabCallsController != null) {
                tabCallsController.setNewName(contactInfo);
            }
            if (sessionInfo == null) {
                openProfileViewer(contactInfo);
            } else {
                openGroupViewer(sessionInfo);
            }
        }).startWithDelayInGUIThread(100L);
    }

    @Override
    public void createProfileEditor(ContactInfo contactInfo) {
        createProfileEditor(contactInfo, null);
    }

    @Override
    public void createProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
        // Deferred through ClientSingleton.runLater instead of building the editor inline.
        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(contactInfo, sessionInfo));
    }

    private void onCreateProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
        // The contact name is hidden when it is null or empty, or when state is -1 and status is 0
        // together.
        AtomicBoolean isNotShowContactName = new AtomicBoolean(contactInfo.getName() == null || contactInfo.getName()
                .isEmpty() || (contactInfo.getState() == -1 && contactInfo.getStatus() == 0));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "createProfileEditor name " + contactInfo.getName() + " isNotShowContactName=" + isNotShowContactName + " state=" + contactInfo.getState() + " status=" + contactInfo.getStatus());
        ProfileEditController profileViewController = new ProfileEditController(this.resources, this);
        profileViewController.initProfileViewer(contactInfo, isNotShowContactName.get(), sessionInfo);
        openProfileView(profileViewController.getNode());
        profileViewController.setTextFieldFocus();
        if (chatPaneController != null) {
            chatPaneController.clearInfoPaneImages();
        }
    }

    @Override
    public void createActivitiesViewer(ContactInfo contactInfo) {
        ActivityViewerController activityViewerController = new ActivityViewerController(this, contactInfo);
        Pane node = activityViewerController.getNode();
        openProfileView(node);
    }
    private void showTabsPane() {
        // The animation starts only when neither sidebar animation is running, so show and hide
        // never overlap. The node changes below happen either way.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            showSidebar.play();
        }
        boolean update = false;
        // The contains checks keep the panes from being added twice. Index 0 puts each one before
        // the parent's other children.
        if (!fx_vbIconsBox.getChildren().contains(fx_IconsPane)) {
            update = true;
            fx_vbIconsBox.getChildren().add(0, fx_IconsPane);
        }
        if (!fx_RootPane.getChildren().contains(fx_viewTabMenu)) {
            update = true;
            fx_RootPane.getChildren().add(0, fx_viewTabMenu);
        }
        // CSS and layout are reapplied only when a pane was actually added.
        if (update) {
            fx_RootPane.applyCss();
            fx_RootPane.layout();
        }
    }

    private void hideTabsPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            hideSidebar.play();
        }
        // Removing a pane that is not a child does nothing, so hiding twice is harmless.
        fx_vbIconsBox.getChildren().remove(fx_IconsPane);
        fx_RootPane.getChildren().remove(fx_viewTabMenu);
        fx_RootPane.applyCss();
        fx_RootPane.layout();
    }


    @Override
    public void invalidated(Observable observable) {
    }
    @Override
    public void refreshSpeedDialList() {
        if (tabSpeedDialController != null) {
            tabSpeedDialController.refreshList();
        }
    }


    @Override
    public void removeCells(SpeedDialHeader speedDialHeader) {

    }

    @Override
    public void addCells(SpeedDialHeader speedDialHeader) {

    }

    @Override
    public void loadCustomPage(HBox urlBox, boolean isSwitched) {
        loadUrl(urlBox, isSwitched);
    }

    public void loadUrl(Object url, boolean isSwitched) {
        // The indicator is fetched and the scrollbar stylesheet added only on the first call, so
        // the stylesheet is not added again on later loads.
        if (fx_pbLoadIndicator == null) {
            fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
            fx_spWithWebView.getStylesheets().add(this.getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
        }
        if (isJXBrowserExists()) {
            loadCustomUrl(url);
        } else {
            // An HBox carries its URL in its id; any other object is converted with toString().
            String u = url instanceof HBox ? ((HBox) url).getId() : url.toString();
            loadInWebView(u);
        }
    }

    public void loadCustomUrl(Object url) {
        // If JxBrowser is not set up yet, set it up lazily before loading a page.
        if (!JXBrowserHelper.getInstance().isBrowseInitiated()) {
            // Initialisation already running: queue this load for when it finishes and show the
            // loading pane instead of starting a second initialisation.
            if (JXBrowserHelper.getInstance().isProcessing()) {
                JXBrowserHelper.getInstance().setOnInitiated(() -> loadInJxBrowserUrl(url));
                addLoadingPane(ClientSingleton.getInstance().getString("initialising_browser"));
                return;
            }
            // Initialisation runs through TimerExecutor.start, not startInGUI. Its completion
            // callback removes the indicator and loading pane back on the GUI thread.
            TimerExecutor.getInstance().start(() -> {
                try {
                    JXBrowserHelper.getInstance().initJXBrowser(() -> loadInJxBrowserUrl(url),
                            () -> TimerExecutor.getInstance().startInGUI(() -> {
                                fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
                                removeLoadingPane();
                            }));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String u = url instanceof HBox ? ((HBox) url).getId() : url.toString();
                    loadInWebView(u);
                }
            });
        } else {
            loadInJxBrowserUrl(url);
        }
    }

    private void loadInJitsiUrl(String url, boolean isModerator) {
        TimerExecutor.getInstance().startInGUI(() -> {
            //
            // If there is already a live Jitsi session for this very URL, re-show
            // that existing pane instead of tearing the conference down and
            // rejoining it.
            //
            if (activeJitsiSession != null && !activeJitsiSession.isClosed()
                    && url.equals(activeJitsiSession.getCurrentUrl())) {
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "Jitsi: re-showing existing session for " + url);
                fx_hbChatPane.setVisible(false);
                JitsiConferencePane pane = activeJitsiSession.getConferencePane();
                // The pane may have been removed by switchToChatFromJitsi while the session stayed
                // open, so it is re-added only when absent. Adding a node twice to the same parent
                // throws in JavaFX.
                if (!fx_spWithWebView.getChildren().contains(pane)) {
                    addPaneToParent(fx_spWithWebView, pane);
                }
                pane.setVisible(true);
                return;
            }
            //
            // A different meeting is already open: close it first.
            //
            if (activeJitsiSession != null && !activeJitsiSession.isClosed()) {
                fx_spWithWebView.getChildren().remove(activeJitsiSession.getConferencePane());
                activeJitsiSession.close();
                activeJitsiSession = null;
            }
            // The retry re-enters this whole method, so the same-URL and close checks run again
            // once the engine is ready.
            if (!JXBrowserHelper.getInstance().isBrowseInitiated()) {
                if (JXBrowserHelper.getInstance().isProcessing()) {
                    JXBrowserHelper.getInstance().setOnInitiated(() -> loadInJitsiUrl(url, isModerator));
                    addLoadingPane(ClientSingleton.getInstance().getString("initialising_browser"));
                    return;
                }
                TimerExecutor.getInstance().start(() -> {
                    //
                    // If the embedded engine fails to initialise, fall back to
                    // opening the meeting in the external browser.
                    //
                    try {
                        JXBrowserHelper.getInstance().initJXBrowser(() -> loadInJitsiUrl(url, isModerator), () -> {
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        ClientSingleton.toLog(this.getClass().getSimpleName(),
                                "Jitsi engine init failed — opening meeting in external browser this time: " + ex);
                        removeLoadingPane();
                        ClientSingleton.getInstance().openWebBrowser(url);
                    }
                });
                // Loading continues through the onInitiated callback passed above, not here.
                return;
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "Jitsi: starting new session for " + url + " isModerator=" + isModerator);
            activeJitsiSession = new JitsiSession(JXBrowserHelper.getInstance().getEngine(), url,
                    this::onJitsiEvent, this::closeActiveJitsiSession, isModerator);
            // Called after a session is created and again after one is closed, so meeting holders
            // see both changes.
            ClientSingleton.getInstance().notifyMeetingHolders();
            fx_hbChatPane.setVisible(false);
            JitsiConferencePane pane = activeJitsiSession.getConferencePane();
            // Unbounded max size lets the StackPane stretch the conference pane to fill it.
            pane.setMaxWidth(Double.MAX_VALUE);
            pane.setMaxHeight(Double.MAX_VALUE);
            addPaneToParent(fx_spWithWebView, pane);
        });
    }

    //
    /// True when an active Jitsi session exists for this meeting URL.
    ///
    public boolean isTheSameSession(String url) {
        return activeJitsiSession != null && !activeJitsiSession.isClosed()
                && activeJitsiSession.isTheSameSession(url);
    }

    //
    /// Take the user back to the chat view without closing the active Jitsi
    /// session: remove the conference pane and make the chat pane visible again.
    ///
    private void switchToChatFromJitsi() {
        // The session stays open, so loadInJitsiUrl with the same URL can show its pane again
        // without rejoining.
        TimerExecutor.getInstance().startInGUI(() -> {
            if (activeJitsiSession != null && !activeJitsiSession.isClosed()) {
                fx_spWithWebView.getChildren().remove(activeJitsiSession.getConferencePane());
                if (!fx_hbChatPane.isVisible()) {
                    fx_hbChatPane.setVisible(true);
                }
            }
        });
    }

    public void openMeetingAsModerator(String url) {
        // Embedded Jitsi is forced only when it is enabled and meeting services are available;
        // otherwise the URL takes the custom-page path.
        openMeeting(url, true, Constants.JITSI_SESSION_ENABLED && ClientSingleton.getInstance().hasMeetingServices());
    }

    public void openMeeting(String url, boolean isModerator, boolean forceJitsi) {
        // Embedded Jitsi only when enabled and requested; otherwise load the URL
        // through the regular custom-page path.
        if (Constants.JITSI_SESSION_ENABLED && forceJitsi) {
            loadInJitsiUrl(url, isModerator);
        } else {
            loadCustomUrl(url);
        }
    }

    //
    /// Logs `JitsiEvent` emissions and closes the active session when the
    /// conference is left or ready to close.
    ///
    private void onJitsiEvent(JitsiEvent event, Map<String, Object> data) {
        ClientSingleton.toLog(this.getClass().getSimpleName(),
                "Jitsi event in controller: " + event);
        if (event == JitsiEvent.READY_TO_CLOSE || event == JitsiEvent.CONFERENCE_LEFT) {
            closeActiveJitsiSession();
        }
    }

    //
    /// Tear down the active `JitsiSession` and restore the chat pane.
    ///
    private void closeActiveJitsiSession() {
        TimerExecutor.getInstance().startInGUI(() -> {
            // Only the first call tears down the session and nulls the field, so repeated events
            // (both CONFERENCE_LEFT and READY_TO_CLOSE) or a close from the session itself are
            // harmless. The chat pane is restored even when no session was left.
            if (activeJitsiSession != null) {
                fx_spWithWebView.getChildren().remove(activeJitsiSession.getConferencePane());
                activeJitsiSession.close();
                activeJitsiSession = null;
                ClientSingleton.getInstance().notifyMeetingHolders();
            }
            if (!fx_hbChatPane.isVisible()) {
                fx_hbChatPane.setVisible(true);
            }
        });
    }

    private void loadInJxBrowserUrl(Object url) {
        TimerExecutor.getInstance().startInGUI(() -> {
            BrowserView view = JXBrowserHelper.getInstance().getBrowserView();
            // Captured once before attaching and used below to avoid adding the view to the stack
            // pane a second time.
            boolean alreadyChild = view != null && fx_spWithWebView.getChildren().contains(view);
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "loadInJxBrowserUrl: view=" + view
                            + " alreadyChild=" + alreadyChild
                            + " viewVisible=" + (view != null && view.isVisible())
                            + " spSize=" + fx_spWithWebView.getWidth() + "x" + fx_spWithWebView.getHeight());
            if (view == null) {
                //
                // The engine is still initialising: wait for it and re-enter here
                // once the view exists.
                //
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "loadInJxBrowserUrl: browserView is null, waiting for engine init");
                addLoadingPane(ClientSingleton.getInstance().getString("initialising_browser"));
                // A retry is registered only while initialisation is in progress. Otherwise this
                // returns with the loading pane shown and no retry.
                if (JXBrowserHelper.getInstance().isProcessing()) {
                    JXBrowserHelper.getInstance().setOnInitiated(() -> loadInJxBrowserUrl(url));
                }
                return;
            }
            try {
                JXBrowserHelper.getInstance().bindTo(fx_spWithWebView);
                //
                // Hide the chat pane and attach the browser view to the
                // web view stack pane if it is not there yet.
                //
                fx_hbChatPane.setVisible(false);
                if (!alreadyChild) {
                    addPaneToParent(fx_spWithWebView, view);
                }
                view.setVisible(true);
                // The view is brought to front first so the loading indicator, brought to front
                // after it, stays on top.
                view.toFront();
                // Show the shared loading indicator above the browser.
                if (fx_pbLoadIndicator != null) {
                    if (!fx_spWithWebView.getChildren().contains(fx_pbLoadIndicator)) {
                        addPaneToParent(fx_spWithWebView, fx_pbLoadIndicator);
                    } else {
                        fx_pbLoadIndicator.setVisible(true);
                    }
                    fx_pbLoadIndicator.toFront();
                }
                removeLoadingPane();
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "loadInJxBrowserUrl: attached, viewVisible=" + view.isVisible()
                                + " children=" + fx_spWithWebView.getChildren().size());
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "loadInJxBrowserUrl: attach failed: " + e);
                removeLoadingPane();
                e.printStackTrace();
                // Returning here skips loadUrl, so a page is only ever loaded into a view that was
                // attached.
                return;
            }
            JXBrowserHelper.getInstance().loadUrl(url);
        });
    }

}
