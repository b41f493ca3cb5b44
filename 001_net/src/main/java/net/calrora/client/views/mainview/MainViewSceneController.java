package net.calrora.client.views.mainview;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingNode;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.jxbrowser.jitsi.JitsiSession;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.calldetails.CallDetailsViewController;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.searchwithtextflow.search.TabSearchViewWithTextFlow;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller for the main view; it implements many view callback interfaces, so it is the single
 * receiver for tab, call, split-pane, ringtone and page-loading notifications.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    /**
     * Pairs a session with an action code until that action can be run. The constructor always
     * sets both fields, so the -1 default never survives construction, and neither value is
     * checked.
     */
    class SessionWaitingForAction {
        SessionInfo sessionInfo = null;
        int action = -1;

        public SessionWaitingForAction(SessionInfo sessionInfo, int action) {
            this.sessionInfo = sessionInfo;
            this.action = action;
        }

        public SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        public int getAction() {
            return action;
        }

        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + sessionInfo +
                    ", action=" + action +
                    '}';
        }
    }

    /**
     * Static, so one value is shared by every controller instance rather than held per window.
     */
    private static boolean isJXBrowserExists = false;
    public Label fx_hbTabSpeedDialLabel;
    public Label fx_hbTabContactLabel;
    public Label fx_hbTabSessionLabel;
    public Label fx_hbTabCallsLabel;


    public static boolean isJXBrowserExists() {
        return isJXBrowserExists;
    }

    public static void setIsJXBrowserExists(boolean mode) {
        isJXBrowserExists = mode;
    }

    /**
     * Returns -1 until a view mode has been set, because the property starts at -1.
     */
    public int getCurrentViewMode() {return currentViewMode.get();}

    @Override
    public boolean isRingtoneMuted() {
        return ringtoneMuteState.get();
    }

    @Override
    public void setRingtoneMuteState(boolean ringtoneMuteState) {
        this.ringtoneMuteState.set(ringtoneMuteState);
    }

    /**
     * Updates the mute flag first, so the notification refresh below already sees the new value.
     */
    @Override
    public void setRingtoneMuteState(LineInfo lineInfo, boolean ringtoneMuteState) {
        setRingtoneMuteState(ringtoneMuteState);
        // line state 2: incoming call
        if (lineInfo.getState() == 2) {
            switchCallNotificationVisibility(lineInfo);
        }
    }
    public Label fx_hbTabContacts_NALabel;
    public Label fx_hbTabMenuLabel;

    public VBox fx_vbTabSpeedDial;
    public VBox fx_vbTabMenu;
    public VBox fx_vbTabContact_NA;
    public VBox fx_vbTabCall;
    public VBox fx_vbTabSession;
    public VBox fx_vbTabContact;
    private MyImageView hasUpdateIndicator;

    private Disposable disposableNotification;
    private JitsiSession activeJitsiSession;

    public StackPane fx_MainStackPane;
    public HBox fx_progressBarPane;
    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;
    public StackPane fx_BackgroundStackPane;

    public HBox fx_hbTitle;
    public VBox fx_vbAssistantLine;
    @FXML
    public VBox fx_vbListTab;
    public ScrollPane fx_spActiveLines;
    public HBox fx_hbSearch;
    public Text fx_tSearch;
    public HBox fx_ContactsGroupName;
    public HBox fx_SelectionHeader;
    public HBox fx_SelectionFooter;

    /**
     * Starts on the same tab index as lastTab.
     */
    private int currentTab = 3;

    private final int lastTab = 3;


    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private TabSearchViewWithTextFlow tabSearchController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private CallNotificationPane callNotificationPane;
    private VideoPaneController videoPaneController;
    private VideoProcessor videoProcessor;

    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private final int SMALL_CHAT_WIDTH = 350;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH = 170;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH_ = 150;
    private final int MAC_TOP_BUTTONS_PANE_WIDTH = 100;
    private double TEXT_EMBLEM_WIDTH = 0;
    private final int MAX_TEXT_EMBLEM_WIDTH = 130;

    private final String CHAT_VIDEO_SPLIT = "chatVideoSplit";
    private final String PROFILE_SPLIT = "profileSplit";
    private final String CHAT_TABS_SPLIT = "chatTabsSplit";

    private VBox menuPane;
    private ShareDesktopPane shareDesktopPane;
    private boolean canMakeCallFromSearchPane;

    private List<ParkingLinePane> parkLines = new ArrayList<>();
    public static boolean isWithSpeedCall = true;
    private WebView browser;

    private ProgressIndicator fx_pbLoadIndicator;
    private final String CREATE_CONTACT_EDITOR = "CREATE_CONTACT_EDITOR";
    private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");
    private SwingNode swingNode;

    /**
     * While the last client action is "reloadObjects", the loading pane is left in place and the
     * call is only logged.
     */
    public void removeLoadingPane() {
        if (!ClientSingleton.getInstance().getLastAction().equals("reloadObjects")) {
            ClientSingleton.getInstance().runLater(() -> {
                // The overlay's children are cleared only when it was actually attached.
                // addLoadingPane then builds new content with its new text next time.
                if (fx_MainStackPane.getChildren().remove(fx_progressBarPane)) {
                    fx_progressBarPane.getChildren().clear();
                }
            });
        }
        else{
            ClientSingleton.toLog(this.getClass().getSimpleName(), "removeLoadingPane  [" + ClientSingleton.getInstance().getLastAction() + "]");

        }
    }


    /**
     * Safe to call repeatedly. Content is built only when the overlay is empty, and the overlay is
     * attached to the stack only once.
     */
    public void addLoadingPane(String text) {
        ClientSingleton.getInstance().runLater(() -> {
            // While earlier content is still present, the text passed here is not shown.
            if (fx_progressBarPane.getChildren().isEmpty()) {
                Pane pane = ClientUtil.getLoadingAnchorPane(text);
                fx_progressBarPane.getChildren().add(pane);
            }
            if (!fx_MainStackPane.getChildren().contains(fx_progressBarPane)) {
                fx_MainStackPane.getChildren().add(fx_progressBarPane);
            }
        });
    }

    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;


    private PublishSubject<Boolean> notificationObserver;

    /**
     * A value of -1 means no view mode has been chosen yet.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    private HBox topButtonsPane;
    private ImageButton fx_imgTabNumpad;
    private ImageButton fx_imgTabSearch;
    private TabNumpadController tabNumpadController;
    private int lastViewedTab;
    /**
     * A value of -1 means no pane mode has been recorded yet.
     */
    private int lastViewPaneMode = -1;

    private SessionWaitingForAction sessionWaitingForAction;
    private ImageButton fx_SwitchView;
    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    /**
     * Unmuted by default, so isRingtoneMuted() is false until a setter runs.
     */
    private final SimpleBooleanProperty ringtoneMuteState = new SimpleBooleanProperty(false);
    private GroupProfileViewController groupProfileViewController;
    private ProgressIndicator progressIndicator;
    private CallDetailsViewController callDetailsViewController;
    private ImageButton fx_RefreshUrlButton;

    private QueueForAction<ContactInfo> changeContactInfoStates;

    private final SimpleIntegerProperty currentClientState = new SimpleIntegerProperty(0);
    private final SimpleStringProperty lineUnavailableError = new SimpleStringProperty("");
    /**
     * Collapses the profile list over 100 ms from 310 to 0 px. Min and max width are both set on
     * each frame, so the layout cannot stretch the pane while it animates.
     */
    private final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        protected void interpolate(double frac) {
            // For example, frac 0.5 gives 155 px and frac 0.9 gives 31 px.
            final double curWidth = 310 * (1.0 - frac);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
            // The pane is hidden once the width drops below 50, which happens for frac above about
            // 0.84. Only showSidebar makes it visible again.
            if (curWidth < 50)
                fx_spProfileListTab.setVisible(false);
        }
    };

    /**
     * Mirror of hideSidebar: it grows the profile list from 0 to 310 px over 100 ms.
     */
    private final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        protected void interpolate(double frac) {
            // For example, frac 0.1 gives 31 px and frac 0.5 gives 155 px.
            final double curWidth = 310 * frac;
            // The pane becomes visible only after the width passes 50, at frac above about 0.16,
            // so it stays hidden while it is a thin sliver. The isVisible check keeps this from
            // calling setVisible on every frame.
            if (curWidth > 50 && !fx_spProfileListTab.isVisible())
                fx_spProfileListTab.setVisible(true);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
        }
    };
    private Pane selectedLine;

    @FXML
    public ImageView fx_imgTextLogo;
    @FXML
    public StackPane fx_hbTabMenu;
    @FXML
    public GridPane fx_gpTabsPane;
    @FXML
    public StackPane fx_hbTabSpeedDial;
    @FXML
    public StackPane fx_hbTabContact;
    @FXML
    public StackPane fx_hbTabSession;
    @FXML
    public StackPane fx_hbTabCall;
    @FXML
    public StackPane fx_hbTabContact_NA;
    @FXML
    public VBox fx_vbParksLines;
    @FXML
    public Label fx_lbParks;
    @FXML
    public VBox fx_vbIconsBox;
    @FXML
    public ImageButton fx_imgTabSpeedDial;
    private ResourceBundle resources;

    @FXML
    public HBox fx_spSearch;
    public SplitPane fx_ChatSplit;
    public SplitPane fx_ChatWithProfileSplit;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public Pane fx_ShadowPane;
    @FXML
    public VBox fx_viewTabMenu;
    @FXML
    public HBox fx_IconsPane;
    public VBox fx_ProfilesView;
    public StackPane fx_spListTab;
    @FXML
    public ImageView fx_imgTabLogo;

    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public Label fx_lbActiveLines;
    @FXML
    public AnchorPane fx_vbLists;

    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public ImageButton fx_imgTabContact;
    @FXML
    public ImageButton fx_imgTabSession;
    @FXML
    public ImageButton fx_imgTabCall;
    @FXML
    public ImageButton fx_imgTabContact_NA;

    @FXML
    public Label fx_SessionsNewMessages;
    @FXML
    public Label fx_CallsNewMessages;

    @FXML
    public Label fx_lbTitle;
    @FXML
    public ImageView fx_ivSearch;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public ImageButton fx_ivCreateMenu;
    private MaxSizedContextMenu myContextMenu;

    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;

    public HBox fx_WithWebView;

    public StackPane fx_spWithWebView;
    public VBox fx_vbTabsTitle;

    public HBox fx_hbTopLogo;

}
