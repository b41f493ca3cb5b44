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
import net.calrora.client.views.mainview.model.MainViewModel;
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
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Priority;
import net.calrora.client.views.tabs.TabBaseView;
import javafx.animation.FadeTransition;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyEvent;
import javafx.util.Pair;
import net.calrora.client.views.tabs.UpdateLists;
import smile.cti.client.ClientConnector;
import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import net.calrora.client.UserClient;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.threadpool.NotificationThreadPoolManager;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.utils.BaseCell;
import smile.cti.client.MessageInfo;
import smile.util.Utils;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.calrora.client.connector.utils.JsonMessageParser;
import org.json.smile.JSONException;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import java.util.stream.Collectors;
import javafx.beans.value.ObservableValue;
import net.calrora.client.views.callactivity.CallActivityViewController;
import net.calrora.client.views.tabs.contacts.flow.ContactHeaderCellView;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import javafx.beans.Observable;
import net.calrora.client.jxbrowser.jitsi.JitsiEvent;
import net.calrora.client.jxbrowser.jitsi.ui.JitsiConferencePane;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.callhistory.HistoryViewerController;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import io.reactivex.ObservableSource;
import java.util.ConcurrentModificationException;
import java.util.stream.Stream;
import javafx.scene.input.ScrollEvent;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyCode;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.views.contactsgroup.createeditgroup.ContactsGroupCreatorEditor;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.speeddial.AddToSpeedDial;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    /**
     * Holds a session and its open mode until the chat layout exists. openSession and
     * openSessionAfterSearch store one before they switch currentViewMode to the chat layout.
     * createChatPane consumes it and sets the field back to null, so it is used at most once.
     */
    class SessionWaitingForAction {
        SessionInfo sessionInfo = null;
        /**
         * One of the Constants.OPEN_SESSION_* modes, later passed to setSelectedSessionCell. The
         * -1 is only the field default; the constructor always overwrites it.
         */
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
     * Process-wide switch between the JxBrowser path and the JavaFX WebView path. loadUrl,
     * removeWebView, needNotification and initFxBrowser all branch on it, so it has to be set
     * before this controller loads any page.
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
     * Returns -1 until initialize reads the stored mode, or falls back to the chat layout, and
     * sets the property.
     */
    public int getCurrentViewMode() {return currentViewMode.get();}

    @Override
    public boolean isRingtoneMuted() {
        return ringtoneMuteState.get();
    }

    /**
     * Setting true fires onRingtoneMuteChanged, which stops the ring and updates every view.
     * Setting false only changes the flag.
     */
    @Override
    public void setRingtoneMuteState(boolean ringtoneMuteState) {
        this.ringtoneMuteState.set(ringtoneMuteState);
    }

    /**
     * After the flag is updated, the notification of a ringing line is evaluated again. While
     * muted, getCallViewNotificationMode reports mode 1 unless the stored mode is 2, so muting can
     * change whether the popup is shown.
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

    /**
     * Clickable tab boxes. initTabButtons attaches MOUSE_PRESSED filters to them and may remove
     * their rows from fx_gpTabsPane, depending on the user's permissions.
     */
    public VBox fx_vbTabSpeedDial;
    public VBox fx_vbTabMenu;
    public VBox fx_vbTabContact_NA;
    public VBox fx_vbTabCall;
    public VBox fx_vbTabSession;
    public VBox fx_vbTabContact;
    /**
     * Small badge on the menu tab button. addUpdatesMenuItem creates it once and attaches it, and
     * removeUpdatesMenuItem detaches it.
     */
    private MyImageView hasUpdateIndicator;

    /**
     * Subscription to the debounced unread counter that initNotificationObserver builds.
     */
    private Disposable disposableNotification;
    /**
     * The only conference this controller keeps open; null or closed means there is none.
     * loadInJitsiUrl shows it again for the same URL and closes it for a different one.
     * closeActiveJitsiSession clears it. removeWebView only hides its pane, so the meeting keeps
     * running while the chat is shown.
     */
    private JitsiSession activeJitsiSession;

    /**
     * Host for the loading overlay. addLoadingPane and removeLoadingPane attach fx_progressBarPane
     * to it and detach it again.
     */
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
     * Tab whose list fills fx_vbLists. initialize may replace it with the stored LAST_VISIBLE_TAB,
     * and initImagesAndCreateMenu writes it back to that property on every switch. Several event
     * handlers compare against it, so they only touch the list that is on screen.
     */
    private int currentTab = MainViewModel.TAB_SESSION;

    private final int lastTab = MainViewModel.TAB_SESSION;


    /**
     * The list controllers are each created the first time their tab is shown and then reused.
     * invalidate throws away the controller of the current tab and builds a new one.
     */
    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private TabSearchViewWithTextFlow tabSearchController;
    /**
     * Null until initChatVideoSplitPane loads its FXML. invalidate sets it back to null before
     * rebuilding, so most callers check it first, and initChatVideoSplitPane treats a non-null
     * value as "already built".
     */
    private ChatPaneWithFlowListController_n chatPaneController;
    private CallNotificationPane callNotificationPane;
    private VideoPaneController videoPaneController;
    private VideoProcessor videoProcessor;

    /**
     * Roots of the two FXML panes placed in fx_ChatSplit, the call/video pane first and the chat
     * list second.
     */
    private AnchorPane hbChatList;
    private HBox hbCallList;
    /**
     * Two divider sliders: one between video and chat inside fx_ChatSplit, and one between that
     * split and the profile column fx_ProfilesView. Their ids are what dividerOpened and
     * dividerClosed receive.
     */
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    /**
     * The size listeners are final fields so that the same instance can be removed and added again
     * on fx_hbChatPane. A new lambda on each init could not be removed and would pile up on the
     * property.
     */
    private final ChangeListener<Number> chatVideoSplitHeightListener = (observableValue, oldValue, newValue) ->
            onChatVideoSplitChangedSecond(observableValue, oldValue, newValue);
    private final ChangeListener<Number> chatVideoSplitWidthListener = (observableValue, oldValue, newValue) ->
            onChatVideoSplitChangedFirst(observableValue, oldValue, newValue);
    private final ChangeListener<Number> profileSplitHeightListener = (observableValue, oldValue, newValue) ->
            onProfileSplitChangedSecond(observableValue, oldValue, newValue);
    private final ChangeListener<Number> profileSplitWidthListener = (observableValue, oldValue, newValue) ->
            onProfileSplitChangedFirst(observableValue, oldValue, newValue);
    /**
     * Width in pixels given to the chat when it sits beside video. openChatView and dividerOpened
     * turn it into a divider position: with a 1000 px split, 350 / 1000 = 0.35 goes to the chat
     * and the divider is set to 0.65.
     */
    private final int SMALL_CHAT_WIDTH = 350;
    /**
     * The Windows button pane keeps a 170 px minimum width in the chat layout and 150 px in the
     * compact one; the Mac pane uses 100 px in both layouts.
     */
    private final int WIN_TOP_BUTTONS_PANE_WIDTH = 170;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH_ = 150;
    private final int MAC_TOP_BUTTONS_PANE_WIDTH = 100;
    /**
     * Natural fit width of the text emblem, recorded in initialize. It stays 0 when no emblem
     * image loads, and createChatPane then leaves the logo width alone. In the compact layout it
     * is capped at MAX_TEXT_EMBLEM_WIDTH, so a 180 px emblem is shown at 130 px.
     */
    private double TEXT_EMBLEM_WIDTH = 0;
    private final int MAX_TEXT_EMBLEM_WIDTH = 130;

    /**
     * Slider ids. dividerOpened and dividerClosed compare against CHAT_VIDEO_SPLIT to tell the
     * chat/video divider from the profile divider; any other id is treated as the profile divider.
     */
    private final String CHAT_VIDEO_SPLIT = "chatVideoSplit";
    private final String PROFILE_SPLIT = "profileSplit";
    private final String CHAT_TABS_SPLIT = "chatTabsSplit";

    /**
     * Root of the user profile FXML that the menu tab shows. createTabMenuController loads it, and
     * addPaneToLists may fade it out.
     */
    private VBox menuPane;
    private ShareDesktopPane shareDesktopPane;
    /**
     * True while the search field holds text outside the search tab. onSearchTextChanged sets and
     * clears it, and both the Enter key and the phone icon check it before dialling.
     */
    private boolean canMakeCallFromSearchPane;

    /**
     * One ParkingLinePane per slot contact, rebuilt by initParkLines. addToParksLines shows only
     * the panes whose state is 8.
     */
    private List<ParkingLinePane> parkLines = new ArrayList<>();
    /**
     * Static switch that decides whether the speed-dial tab image, its click filter and the
     * speed-dial create-menu item are set up.
     */
    public static boolean isWithSpeedCall = true;
    /**
     * JavaFX WebView, created on first use by loadInWebView and used only when JxBrowser is not
     * available.
     */
    private WebView browser;

    /**
     * Spinner shown over web content and shared by both browser paths. loadUrl or loadInWebView
     * creates it, and the page callbacks remove it.
     */
    private ProgressIndicator fx_pbLoadIndicator;
    private final String CREATE_CONTACT_EDITOR = "CREATE_CONTACT_EDITOR";
    /**
     * Id of the selected list item: a session id, or a party id or hash code when the session has
     * no id yet. An empty string means nothing is selected, and getSelectedItemId maps it to an
     * empty Optional.
     */
    private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");
    private SwingNode swingNode;

    /**
     * While the last action is reloadObjects the overlay stays up, so a reload keeps it until
     * clearReloadMarkerAndRemoveLoadingPane clears that marker. Otherwise the removal runs on the
     * GUI thread, and the spinner content is cleared only if the pane was actually attached.
     */
    public void removeLoadingPane() {
        if (!ClientSingleton.getInstance().getLastAction().equals("reloadObjects")) {
            ClientSingleton.getInstance().runLater(() -> {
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
     * Does nothing the second time: the content pane is created only when the overlay is empty, so
     * the first caller's text stays until removeLoadingPane clears it. For example, "Loading..."
     * followed by "Initialising browser" keeps showing "Loading...". The overlay is attached to
     * fx_MainStackPane only once.
     */
    public void addLoadingPane(String text) {
        ClientSingleton.getInstance().runLater(() -> {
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


    /**
     * Trigger for the debounced unread counter built in initNotificationObserver. checkNewMessages
     * pushes into it, so it has to exist, which initialize ensures, before the first call.
     */
    private PublishSubject<Boolean> notificationObserver;

    /**
     * Starts at -1. Its listener calls onViewModeChanged, which builds or tears down the chat
     * layout, so setting this property is how every layout switch is made.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    private HBox topButtonsPane;
    private ImageButton fx_imgTabNumpad;
    private ImageButton fx_imgTabSearch;
    private TabNumpadController tabNumpadController;
    /**
     * Tab to return to when the numpad or search toggle is pressed a second time.
     */
    private int lastViewedTab;
    /**
     * Layout saved when a call reaches state 3 with own video. When that line then reaches state
     * 0, 8 or 18 and the saved layout was compact, the layout switches back and the field is reset
     * to -1.
     */
    private int lastViewPaneMode = -1;

    /**
     * Session that createChatPane opens once the chat layout has been built.
     */
    private SessionWaitingForAction sessionWaitingForAction;
    private ImageButton fx_SwitchView;
    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    private final SimpleBooleanProperty ringtoneMuteState = new SimpleBooleanProperty(false);
    private GroupProfileViewController groupProfileViewController;
    private ProgressIndicator progressIndicator;
    private CallDetailsViewController callDetailsViewController;
    private ImageButton fx_RefreshUrlButton;

    /**
     * Queue that hands contact changes to onStateChanged(ContactInfo). initialize creates it last,
     * so contactInfoStateChanged must not be called before initialize has finished.
     */
    private QueueForAction<ContactInfo> changeContactInfoStates;

    /**
     * Mirrors the connector's user state. Its listener calls stateWasChanged, which refreshes the
     * menu tab icon and pane.
     */
    private final SimpleIntegerProperty currentClientState = new SimpleIntegerProperty(0);
    /**
     * Non-empty while the line-unavailable alert is open. Only a change from empty to non-empty
     * shows the alert, so further errors do not stack up more dialogs until OK sets it back to
     * empty.
     */
    private final SimpleStringProperty lineUnavailableError = new SimpleStringProperty("");
    /**
     * 100 ms animation that shrinks the tab column from TABS_PANE_WIDTH to 0.
     */
    private final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        protected void interpolate(double frac) {
            // The width falls linearly with frac. For a 300 px column the width drops below 50 px
            // once frac passes about 0.83, and the column is hidden from then on.
            final double curWidth = Constants.TABS_PANE_WIDTH * (1.0 - frac);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
            if (curWidth < 50)
                fx_spProfileListTab.setVisible(false);
        }
    };

    /**
     * Mirror of hideSidebar. The column is made visible again as soon as it is wider than 50 px,
     * while it keeps growing to TABS_PANE_WIDTH.
     */
    private final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        protected void interpolate(double frac) {
            final double curWidth = Constants.TABS_PANE_WIDTH * frac;
            if (curWidth > 50 && !fx_spProfileListTab.isVisible())
                fx_spProfileListTab.setVisible(true);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
        }
    };
    /**
     * 3 × 35 px marker aligned to the right edge of the selected tab's StackPane.
     * initImagesAndCreateMenu moves it to the new tab.
     */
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
    /**
     * Bundle handed in by FXMLLoader. It is also given to the child FXML loaders and viewers so
     * they use the same strings.
     */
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
    /**
     * The "+" create menu. initCallMenu builds it once and refills its items on later calls.
     */
    private MaxSizedContextMenu myContextMenu;

    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;

    public HBox fx_WithWebView;

    public StackPane fx_spWithWebView;
    public VBox fx_vbTabsTitle;

    public HBox fx_hbTopLogo;

    /**
     * Order matters here. The loading overlay goes up first. getTopButtonsPane runs before
     * anything else touches fx_SwitchView, because it creates that button, which createChatPane
     * and removeChatPane change later. The view-mode listener is attached before currentViewMode
     * gets its stored value, so that first value is what builds the initial layout.
     */
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        String loading = getString("loading") + "...";
        addLoadingPane(loading);

        // Muting through this property stops the ring and updates the line panes, the chat and the
        // notification.
        ringtoneMuteState.addListener((observable, oldValue, newValue) -> onRingtoneMuteChanged(observable, oldValue, newValue));
        //add some margin around border panes
        fx_spProfileListTab.setPadding(new Insets(0, 5, 0, 5));

        //set left border pane (list & search) width
        fx_vbLists.setMinWidth(Constants.TABS_PANE_ELEMENTS_WIDTH);
        fx_vbLists.setMaxWidth(Constants.TABS_PANE_ELEMENTS_WIDTH);

        //set colors
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_IconsPane);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_RootPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbTitle);
        Theme.getInstance().applyTo(Constants.TABS_SEARCH_BACKGROUND, fx_spSearch);
        Theme.getInstance().applyTo(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL, fx_tfSearch);

        //bind root pane size to scene (shadow pane) size
        fx_RootPane.prefWidthProperty().bind(fx_ShadowPane.widthProperty());
        fx_RootPane.prefHeightProperty().bind(fx_ShadowPane.heightProperty());
        // Rounded corners on the root pane.
        fx_RootPane.setStyle("-fx-border-radius: 12; -fx-background-radius: 12;");


        //initialize main top buttons panes
        topButtonsPane = getTopButtonsPane();
        // Only the pane on the window's own side gets the buttons. The pane on the other side has
        // its preferred width bound to the button pane, so both sides reserve the same width.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_WinTopButtonsPane.prefWidthProperty().bind(fx_MacTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_MacTopButtonsPane.heightProperty());
            fx_MacTopButtonsPane.getChildren().add(topButtonsPane);
            fx_MacTopButtonsPane.setPrefWidth(MAC_TOP_BUTTONS_PANE_WIDTH);
        } else {    //windows
            fx_MacTopButtonsPane.prefWidthProperty().bind(fx_WinTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_WinTopButtonsPane.heightProperty());
            fx_WinTopButtonsPane.getChildren().add(topButtonsPane);
            fx_WinTopButtonsPane.setPrefWidth(WIN_TOP_BUTTONS_PANE_WIDTH);
        }


        //create search button
        fx_imgTabSearch = new ImageButton();
        fx_imgTabSearch.setButtonWidth(32);
        fx_imgTabSearch.setButtonHeight(32);
        fx_imgTabSearch.setIsRounded(true);
        fx_imgTabSearch.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabSearch, new Insets(0, 0, 0, 10));

        // The search button goes in at index 1 of the title bar, after its first existing child,
        // and the numpad button follows at index 2.
        fx_hbTitle.getChildren().add(1, fx_imgTabSearch);

        //create numpad button
        fx_imgTabNumpad = new ImageButton();
        fx_imgTabNumpad.setButtonWidth(32);
        fx_imgTabNumpad.setButtonHeight(32);
        fx_imgTabNumpad.setIsRounded(true);
        fx_imgTabNumpad.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabNumpad, new Insets(0, 10, 0, 10));

        fx_hbTitle.getChildren().add(2, fx_imgTabNumpad);



        // The phone icon and the search hint text are shown only while text is typed;
        // onSearchTextChanged adds them back.
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
        fx_spSearch.getChildren().remove(fx_tSearch);

        ClientSingleton.getInstance().setStyledTextControl(fx_tSearch, false, WhiteLabels.getCustomBlueColor(), 12, true);

        initActiveLinePanes();

        // Falls back to a second image when text_emblem.png is missing. If neither loads, the logo
        // keeps its FXML settings and TEXT_EMBLEM_WIDTH stays 0.
        ImageResource imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("text_emblem.png");
        if (imageResource.getImage() == null)
            imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("other/drag_grip_2.png");

        // With an image, the logo normally gets the image's fit width minus 30; a 180 px emblem is
        // shown at 150 px. In the compact layout anything above 130 px is capped to 130.
        if (imageResource.getImage() != null) {
            TEXT_EMBLEM_WIDTH = imageResource.getFitWidth();
            if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT && TEXT_EMBLEM_WIDTH > MAX_TEXT_EMBLEM_WIDTH)
                fx_imgTextLogo.setFitWidth(MAX_TEXT_EMBLEM_WIDTH);
            else
                fx_imgTextLogo.setFitWidth(imageResource.getFitWidth() - 30);

            fx_imgTextLogo.setFitHeight(imageResource.getFitHeight());
            fx_imgTextLogo.setImage(imageResource.getImage());
        }

        ClientSingleton.getInstance().setImageToImageView(fx_imgTabLogo, "title_emblem.png");
        fx_imgTabLogo.setFitHeight(35);
        fx_imgTabLogo.setFitWidth(35);


        //create buttons, panes and menu
        initImagesAndCreateMenu();

        currentViewMode.addListener((observable, oldValue, newValue) ->
                onViewModeChanged(observable, oldValue, newValue));
        selectedLine = new Pane();

        // A TABS_PANE_STYLE value that contains "css" is treated as a stylesheet resource path and
        // attached to both the logo bar and the tab menu. Any other value is applied through Theme
        // as a style.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.TABS_PANE_STYLE);
        if (!color.contains("css")) {
            Theme.getInstance().applyTo(Constants.TABS_PANE_STYLE, fx_viewTabMenu);
        } else {
            fx_hbTopLogo.getStylesheets().add(this.getClass().getResource(color).toExternalForm());
            fx_hbTopLogo.applyCss();
            fx_hbTopLogo.layout();

            fx_viewTabMenu.getStylesheets().add(this.getClass().getResource(color).toExternalForm());
            fx_viewTabMenu.applyCss();
            fx_viewTabMenu.layout();
        }

        Theme.getInstance().applyTo(Constants.SELECTED_LINE_STYLE, selectedLine);

        // Restores the last tab and layout from connector properties. A stored numpad or search
        // tab is never restored; the calls tab opens instead. initTabButtons runs inside this
        // block, so without a connector no tab clicks are wired.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) " + clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));

            if (clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) != null) {
                currentTab = (int) clientConnector.getProperty(Constants.LAST_VISIBLE_TAB);
                if (currentTab == MainViewModel.TAB_NUMPAD || currentTab == MainViewModel.TAB_SEARCH)
                    currentTab = MainViewModel.TAB_CALLS;
                lastViewedTab = currentTab;
            }

            initTabButtons();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart currentTab " + currentTab);

            // When no mode is stored, the chat layout is used.
            int currentViewPaneMode = Constants.VIEW_MODE_WITH_CHAT;
            if (clientConnector.getProperty(Constants.CURRENT_VIEW_MODE) != null) {
                currentViewPaneMode = (int) clientConnector.getProperty(Constants.CURRENT_VIEW_MODE);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart currentViewPaneMode " + currentViewPaneMode);

            // Setting the mode fires onViewModeChanged, which builds the chat or compact layout
            // later on the GUI thread.
            currentViewMode.set(currentViewPaneMode);

            // In the chat layout the last visible session is selected again and its profile
            // opened. When none is stored, getLastVisibleSession schedules the removal of the
            // loading pane instead.
            if (currentViewPaneMode == Constants.VIEW_MODE_WITH_CHAT) {
                SessionInfo sessionInfo = getLastVisibleSession();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart getLastVisibleSession " + sessionInfo);
                if (sessionInfo != null) {
                    setSelectedItemId(sessionInfo.getSessionId());
                    setSelectedSessionCell(true, sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
                    openProfile(sessionInfo);
                }
            }
        });

        // This controller listens to every line pane for call state and ringtone mute changes.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
            lineInfoPane.addRingtoneMuteStateListener(this);
        }

        // The state is set before the listener is added, so the starting value does not trigger
        // stateWasChanged.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> currentClientState.set(clientConnector.getUserState()));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "currentClientState = " + currentClientState);
        currentClientState.addListener((observable, oldValue, newValue) -> onStateChanged(observable, oldValue, newValue));

        // The numpad tab may need a taller window when the title block grows; onTabHeightChanged
        // handles that.
        fx_vbTabsTitle.heightProperty().addListener((observable, oldValue, newValue) -> onTabHeightChanged(observable, oldValue, newValue));
        selectedLine.getStylesheets().clear();
        StackPane.setAlignment(selectedLine, Pos.CENTER_RIGHT);
        selectedLine.setMinHeight(35);
        selectedLine.setMaxHeight(35);
        selectedLine.setMinWidth(3);
        selectedLine.setMaxWidth(3);

        fx_vbActiveLines.getChildren().clear();

        // initSearch needs progressIndicator and resources. initObservable then subscribes to the
        // ClientSingleton actions, and initNotificationObserver creates the subject that
        // checkNewMessages pushes into.
        initSearch();
        initObservable();
        initNotificationObserver();

        EmojiUtils.readEmojiJson();

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize done");
        // Starts JxBrowser in the background if custom pages exist, so the first page opens
        // faster.
        initFxBrowser();
        lineUnavailableError.addListener((observable, oldValue, newValue) -> onAudioDeviceChanged(observable, oldValue, newValue));
        // Created last; see changeContactInfoStates.
        changeContactInfoStates = new QueueForAction<>(this::onStateChanged);
    }

    /**
     * The OK button sets lineUnavailableError back to empty before it closes the dialog, which
     * lets onAudioDeviceChanged show the alert again for the next error.
     */
    private void lineUnavailableErrorAlert(String errorTxt) {
        MyAlert myAlert = new MyAlert();

        myAlert
                .setTitle(ClientSingleton.getInstance().getString("chat_call_line_menu5"))
                .setMessage(errorTxt)
                .addNegativeButton(ClientSingleton.getInstance().getString("ok"), event -> clearLineUnavailableErrorAndClose(myAlert, event))
                .setAlwaysOnTop(true)
                .buildDialogAndShow();
    }

    /**
     * Starts JxBrowser in the background only when the flag is on, the browser is not yet
     * initiated and the connector lists custom pages. The AtomicBoolean carries that answer out of
     * the lambda. Failures are printed, and loadCustomUrl initialises the browser on demand if
     * this did not.
     */
    public void initFxBrowser() {
        //check if JxBrowser started or not
        if (isJXBrowserExists() && !JXBrowserHelper.getInstance().isBrowseInitiated()) {
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                List list = clientConnector.getCustomPages();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize. custom pages list " + list);
                atomicBoolean.set(list != null && !list.isEmpty());
            });
            ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize. has custom pages " + atomicBoolean);

            if (atomicBoolean.get()) {
                TimerExecutor.getInstance().start(() -> {
                    try {
                        // The first callback is null, so no page is loaded. The second removes the
                        // web spinner on the GUI thread once the engine is ready.
                        JXBrowserHelper.getInstance().initJXBrowser(null, () ->
                                TimerExecutor.getInstance().startInGUI(() -> fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }


    // SWITCH LINES VIEW MODE (list <-> icon)
    private void switchLinesViewMode() {
        // Nothing is scheduled when there are no active lines. Otherwise, after 200 ms on the GUI
        // thread, every LineInfoPane whose line is not in state 0, 8 or 18 switches to the compact
        // or full presentation that matches the current layout. Nodes that are not line panes, or
        // that have no line, are skipped.
        if (!fx_vbActiveLines.getChildren().isEmpty()) {
            TimerExecutor.getInstance().setMyAction(() -> {
                fx_vbActiveLines.getChildren().stream()
                        .filter(node -> {
                            if (node instanceof LineInfoPane) {
                                LineInfoPane lineInfoPane = (LineInfoPane) node;
                                LineInfo lineInfo = lineInfoPane.getLineInfo();
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Switch currentViewMode to " + currentViewMode.get() + " lineInfo= " + lineInfo);
                                if (lineInfo != null)
                                    return lineInfo.getState() != 0 && lineInfo.getState() != 8 && lineInfo.getState() != 18;
                            }
                            return false;
                        })
                        .forEach(node -> ((LineInfoPane) node).switchViewMode(currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT));
                fx_spActiveLines.layout();
            }).startWithDelayInGUIThread(200L);
        }
    }


    /**
     * Ties the widths of the active, parked and assistant line boxes to the list column minus 5
     * px. It also makes the active-lines scroll pane exactly as tall as its content, until
     * onActiveLinesHeightChanged swaps that binding for a fixed 280 px and a scrollbar.
     */
    private void initActiveLinePanes() {
        final int MAX_ACTIVE_LINES_PANE_HEIGHT = 280;

        fx_spActiveLines.minWidthProperty().bind(fx_vbLists.minWidthProperty());
        fx_spActiveLines.maxWidthProperty().bind(fx_vbLists.maxWidthProperty());
        fx_vbActiveLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbActiveLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));
        fx_vbParksLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbParksLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        fx_vbParksLines.getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size()));

        fx_vbAssistantLine.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbAssistantLine.maxWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));

        fx_spActiveLines.setMaxHeight(MAX_ACTIVE_LINES_PANE_HEIGHT);
        fx_spActiveLines.setMinHeight(0);
        // Binding both bounds to the content height makes the scroll pane grow and shrink with the
        // lines and take no space when there are none.
        fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
        fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spActiveLines);
        fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        fx_vbActiveLines.heightProperty().addListener((observable, oldValue, newValue) ->
                onActiveLinesHeightChanged(observable, oldValue, newValue));


        // show the assistant line only while there are no active lines
        fx_vbActiveLines.getChildren().addListener((ListChangeListener<? super Node>) list -> {
            if (!fx_vbActiveLines.getChildren().isEmpty())
                removeAssistantLine();
            else
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    // With no lines left, the assistant line returns only if there is no active
                    // call and a device is connected.
                    if (AudioCaller.getActiveLine() == null && clientConnector.getConnectedDeviceInfo() != null) {
                        addAssistantLine(true);
                    }
                });
        });

    }

    /**
     * Returns true only when it actually switched out of the compact layout.
     */
    @Override
    public boolean switchViewModeForBrowser() {
        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
            switchViewMode();
            return true;
        }
        return false;
    }


    /**
     * SWITCHING VIEW MODE (chat <-> list)
     */
    public void switchViewMode() {
        // Toggles between the two layout constants. The currentViewMode listener does the real
        // work.
        int mode = currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT ? Constants.VIEW_MODE_WITH_CHAT : Constants.VIEW_MODE_WITHOUT_CHAT;

        currentViewMode.set(mode);
    }

    /**
     * Only the chat layout has a selection to clear.
     */
    public void reloadChatPane() {
        if (currentViewMode.get() == Constants.VIEW_MODE_WITH_CHAT) {
            clearSelection();
        }
    }

    /**
     * Runs on the GUI thread after the layout switches to chat. It restores the emblem width,
     * builds both split panes on first use and binds the chat area height to the window. It then
     * opens the session that openSession deferred, or else the session of the active call.
     */
    private void createChatPane() {
        fx_SwitchView.setImagePath(currentViewMode.get() != Constants.VIEW_MODE_WITH_CHAT ?
                        "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_off");

        if (TEXT_EMBLEM_WIDTH != 0.0) {
            if (fx_imgTextLogo.getFitWidth() != TEXT_EMBLEM_WIDTH) {
                fx_imgTextLogo.setFitWidth(TEXT_EMBLEM_WIDTH);
            }
        }

        initChatVideoSplitPane();
        initProfileSplitPane();
        fx_spWithWebView.prefHeightProperty().bind(ClientSingleton.getInstance()
                .getParentWindow().heightProperty());
        fx_hbChatPane.prefHeightProperty().bind(fx_spWithWebView.heightProperty());

        fx_ChatSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        fx_ChatSplit.prefHeightProperty().bind(fx_hbChatPane.heightProperty());

        if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(MAC_TOP_BUTTONS_PANE_WIDTH);
        }else {
            fx_WinTopButtonsPane.setMinWidth(WIN_TOP_BUTTONS_PANE_WIDTH);
        }

        // Lets the window enforce the larger minimum width of the chat layout.
        ClientSingleton.getInstance().setMinWidth(Constants.VIEW_MODE_WITH_CHAT);
        LineInfo lineInfo = AudioCaller.getActiveLine();
        // A deferred session takes priority over the active call, and it is cleared so that a
        // later switch does not open it again.
        if (sessionWaitingForAction != null) {
            ClientSingleton.toLog(getClass().getSimpleName(),"onStart waitingSessionInfo "
                    + sessionWaitingForAction);
            setSelectedSessionCell(true, sessionWaitingForAction.getSessionInfo(),sessionWaitingForAction.getAction());
            sessionWaitingForAction = null;
        } else if (lineInfo != null && lineInfo.getSessionInfo() != null) {
            setSelectedSessionCell(true, lineInfo.getSessionInfo(),Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }

    /**
     * Tears down the chat layout: hides web content, closes the profile, clears the selection, the
     * tab's highlighted cell and the chat list, and unbinds the heights. The top button pane is
     * shrunk to a preferred width of 10 px, and its minimum width is then set to 150 px on Windows
     * or 100 px on Mac.
     */
    private void removeChatPane() {

        fx_SwitchView.setImagePath(currentViewMode.get() != Constants.VIEW_MODE_WITH_CHAT ?
                        "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_on");


        if (TEXT_EMBLEM_WIDTH > MAX_TEXT_EMBLEM_WIDTH) {
            fx_imgTextLogo.setFitWidth(MAX_TEXT_EMBLEM_WIDTH);
        }
        removeLoadingPane();
        removeWebView();
        closeProfileView();
        clearSelection();
        fx_spWithWebView.prefHeightProperty().unbind();
        fx_hbChatPane.prefHeightProperty().unbind();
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
        ClientSingleton.getInstance().setMinWidth(Constants.VIEW_MODE_WITHOUT_CHAT);
        // These return at once if the panes already exist. Otherwise they build the panes now, so
        // a later switch to the chat layout finds them ready.
        initChatVideoSplitPane();
        initProfileSplitPane();

        if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(MAC_TOP_BUTTONS_PANE_WIDTH);
        }else {
            fx_WinTopButtonsPane.setMinWidth(WIN_TOP_BUTTONS_PANE_WIDTH_);
        }
    }

    /**
     * Shows the stored tab, loads the parked lines and recounts unread badges. It also creates a
     * new ShareDesktopPane.
     */
    public void setCurrentTab() {
        initImagesAndCreateMenu(currentTab);
        initParkLines();
        checkNewMessages();
        shareDesktopPane = new ShareDesktopPane();
    }

    /**
     * Reports whether the video processor is currently showing the desktop. DISMISS_SHARE_DESKTOP
     * uses it to choose between stopping that and hiding shareDesktopPane.
     */
    public boolean  isShareDesktopPaneShowing() {
        return getVideoProcessor().isDesktopShowing();
    }

    /**
     * When the pane does not exist yet it is created but not shown, so later show and isShowing
     * calls have an instance to work with.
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

    /**
     * Looks up the session id stored under LAST_VISIBLE_SESSION. An empty id, which csAction
     * writes, or a missing connector gives null.
     */
    public SessionInfo getLastVisibleSession() {
        final AtomicReference<SessionInfo> sessionInfo = new AtomicReference<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(),"onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) "+clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));
            if (clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION) != null) {
                String sessionId = clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION).toString();
                ClientSingleton.toLog(getClass().getSimpleName(),"onStart sessionId "+sessionId);
                if (!sessionId.isEmpty()) {
                    sessionInfo.set(clientConnector.getSessionInfo(sessionId));
                }
            }
        });
        // With no session to open, nothing else would remove the loading overlay, so it is removed
        // here after one second.
        if(sessionInfo.get() == null) {
            TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(1000L);
        }
        return sessionInfo.get();
    }

    /**
     * Runs 100 ms later on the GUI thread. When mode is true the old highlight is cleared first;
     * then the selected id is set, the tabs highlight again and the session opens, brought to the
     * front, with openMode. A null session only sets the highlight flag. ClientSingleton's loading
     * pane is removed in every case.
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

    /**
     * Passes the flag to every list controller that exists, whichever tab is visible.
     */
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

    /**
     * Builds the outer split once: the chat/video split on the left and fx_ProfilesView on the
     * right.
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
        fx_ProfilesView.setMaxWidth(0d);
        fx_ProfilesView.setPadding(new Insets(0, 0, 0, 5));

        // collapse the profile column while it has no content
        fx_ProfilesView.getChildren().addListener((ListChangeListener<Node>) c -> {
            // An empty profile column is held at 0 width. Content raises the cap to a value large
            // enough that the divider alone decides the width.
            if (fx_ProfilesView.getChildren().isEmpty()) {
                fx_ProfilesView.setMaxWidth(0d);
            } else {
                fx_ProfilesView.setMaxWidth(50000.0);
            }
        });
        ClientSingleton.getInstance().setBackground(fx_ProfilesView,"chat/chat_background.png");
        fx_ChatWithProfileSplit.getItems().addAll(fx_ChatSplit, fx_ProfilesView);
        // 10 px padding around the whole chat area.
        fx_ChatWithProfileSplit.setPadding(new Insets(10, 10, 10, 10));

    }

    private void initProfileSplitPane() {
        // Built once. The slider starts with the divider at its end, which leaves the profile
        // column closed, and the size listeners make it recompute on every resize of
        // fx_hbChatPane.
        if (myProfileSplitPaneSlider != null) {
            return;
        }
        myProfileSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatWithProfileSplit, 0,
                MySplitPaneDividerSlider.Direction.RIGHT,this);
        myProfileSplitPaneSlider.setId(PROFILE_SPLIT);
        fx_hbChatPane.heightProperty().removeListener(profileSplitHeightListener);
        fx_hbChatPane.heightProperty().addListener(profileSplitHeightListener);
        fx_hbChatPane.widthProperty().removeListener(profileSplitWidthListener);
        fx_hbChatPane.widthProperty().addListener(profileSplitWidthListener);
        myProfileSplitPaneSlider.moveDividerToEndPosition();
    }

    /**
     * Created on first use and shared by the video pane, the call notification pane and the
     * share-desktop checks.
     */
    public VideoProcessor getVideoProcessor() {
        if (videoProcessor == null) {
            videoProcessor = new VideoProcessor();
        }
        return videoProcessor;
    }

    /**
     * Loads the chat-list and video FXML panes, puts video first and chat second in fx_ChatSplit,
     * and connects both controllers back to this one. If either FXML fails to load, the stack
     * trace is printed and the pair is not added to the split.
     */
    private void initChatVideoSplitPane() {
        if (chatPaneController != null) {
            return;
        }
        // The welcome picture shows through while no chat is attached.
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
        // The items are added only as a pair, so the order video, then chat, always holds.
        if (hbChatList != null && hbCallList != null) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }
        // The split stays hidden until openChatSession shows it.
        fx_ChatSplit.setVisible(false);
        myChatVideoSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatSplit, 0,
                MySplitPaneDividerSlider.Direction.RIGHT,this);
        // The id lets dividerOpened and dividerClosed recognise this slider.
        myChatVideoSplitPaneSlider.setId(CHAT_VIDEO_SPLIT);
        myChatVideoSplitPaneSlider.initDividerOnStartPosition();
        fx_hbChatPane.heightProperty().removeListener(chatVideoSplitHeightListener);
        fx_hbChatPane.heightProperty().addListener(chatVideoSplitHeightListener);
        fx_hbChatPane.widthProperty().removeListener(chatVideoSplitWidthListener);
        fx_hbChatPane.widthProperty().addListener(chatVideoSplitWidthListener);

        videoPaneController.setIvcScreenController(this);
        // The video pane starts with the current active line, which is null when there is no call.
        videoPaneController.setLineInfo(AudioCaller.getActiveLine());
        if (videoPaneController != null && chatPaneController != null && chatPaneController.getSessionInfo() != null) {
            videoPaneController.setSessionInfo(chatPaneController.getSessionInfo());
        }
        if (chatPaneController != null) {
            chatPaneController.setIvcScreenController(this);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_10");
    }


    /**
     * Opens the session with the profile column as its open mode.
     */
    private void openChatSession(SessionInfo sessionInfo, boolean isMoveOnTop) {
        openChatSession(sessionInfo,Constants.OPEN_SESSION_WITH_PROFILE, isMoveOnTop);
    }

    /**
     * Attaches the outer split to the chat area on first use and adds the chat and video panes
     * back if invalidate removed them. It then opens the chat, rechecks the call notification for
     * that session's line and marks messages read. The video divider is set for the active call,
     * the panes are made visible, and 200 ms later the right column is filled according to
     * openMode.
     */
    private void openChatSession(SessionInfo sessionInfo, int openMode, boolean isMoveOnTop) {
        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession start. sessionInfo = "
                + sessionInfo + " : " + sessionInfo.getSessionId());

        if(!fx_hbChatPane.getChildren().contains(fx_ChatWithProfileSplit)) {
            fx_hbChatPane.getChildren().add(fx_ChatWithProfileSplit);
            fx_ChatWithProfileSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        }
        if (hbChatList != null && hbCallList != null && !fx_ChatSplit.getItems().contains(hbCallList)) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }


        // Failures while opening the chat are printed, so the panes below are still shown.
        try {
            if (chatPaneController == null) {
                initChatVideoSplitPane();
            }
            chatPaneController.openNewChat(sessionInfo);
            LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
            if (lineInfo != null) {
                switchCallNotificationVisibility(lineInfo);
            }
            // false skips the focus check, so messages are marked read even when the window is not
            // focused.
            sendRead(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // null makes openVideoPane use the active call line.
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
        // isMoveOnTop raises the window; invalidate passes false so a rebuild does not steal
        // focus.
        if (isMoveOnTop) {
            viewToFront();
        }


        // Delayed so the chat width has been laid out before it is measured. With the default
        // mode, the profile opens if the column already has content, or if the chat is at least
        // 815 px wide; otherwise the column closes. Any web content is hidden afterwards.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (openMode == Constants.OPEN_SESSION_WITH_PROFILE_EDITOR) {
                createProfileEditor(sessionInfo.getParties().get(0));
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

    /**
     * Opens the video side only when the given line, or the active line, has a session, own video
     * is on for it and that session is the open chat. Every other case moves the divider to its
     * start position. Nothing happens before the split has been built.
     */
    private void openVideoPane(LineInfo lineInfo) {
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
                    if (chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
                        // Moving the divider to its end is deferred to a later GUI pulse.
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

    /**
     * The menu pane is shown only when the tab column holds a single child. Its opacity is reset
     * to 1 because addPaneToLists may earlier have faded it to 0.
     */
    private void addTabMenuController(){
        if (tabTabMenuController == null){
            createTabMenuController();
        }

        setClientStateInMenuTab();
        // Refreshes the menu pane's client state before it is shown.
        if (fx_spProfileListTab.getChildren().size() == 1){
            if(menuPane.getOpacity() == 0){
                menuPane.setOpacity(1);
            }
            addPaneToLists(menuPane);
        }

    }

    /**
     * Loads the user profile FXML for the menu tab and registers this controller to load custom
     * pages from it.
     */
    private void createTabMenuController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofile.fxml"));
        loader.setResources(resources);
        try {
            menuPane = loader.load();
            tabTabMenuController = loader.getController();
            // The pane's height follows the root pane.
            menuPane.prefHeightProperty().bind(fx_RootPane.prefHeightProperty());
            menuPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
        } catch (IOException e) {
            e.printStackTrace();
        }
        tabTabMenuController.setILoadCustomPage(this);
    }

    /**
     * Replaces whatever fills fx_vbLists with the given pane, anchored on all four sides. When the
     * tab column holds more than one child, the menu pane is faded out over 100 ms and removed
     * from it first. A speed-dial pane that is not fully opaque fades in over 500 ms.
     */
    private void addPaneToLists(Pane pane){
        if (fx_spProfileListTab.getChildren().size() > 1){
            FadeTransition ft = new FadeTransition(Duration.millis(100), menuPane);
            ft.setFromValue(1.0);
            ft.setToValue(0.0);
            ft.play();
            fx_spProfileListTab.getChildren().remove(menuPane);
        }
        fx_vbLists.getChildren().clear();
        fx_vbLists.getChildren().add(pane);
        AnchorPane.setLeftAnchor(pane,0.0);
        AnchorPane.setTopAnchor(pane,0.0);
        AnchorPane.setRightAnchor(pane,0.0);
        AnchorPane.setBottomAnchor(pane,0.0);
        if (pane.getOpacity() != 1 && pane instanceof TabSpeedDialController){
            FadeTransition ft = new FadeTransition(Duration.millis(500), pane);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }
    }

    /**
     * Each add*List method below follows the same pattern: create the tab controller on first use,
     * reload its data and pass it to addPaneToLists.
     */
    private void addCallsList(){
        if (tabCallsController == null){
            tabCallsController = new TabCallsController(this);
        }
        tabCallsController.switchToCallsTab();
        addPaneToLists(tabCallsController);
    }

    private void addSessionsList(){
        if (tabSessionsController == null){
            tabSessionsController = new TabSessionsController(this);
        }
        tabSessionsController.setSessionsTab();
        addPaneToLists(tabSessionsController);
    }

    private void addAutorizedContactsList(){
        if (tabAutorizedContactsController == null){
            // The second argument selects which contact set the shared controller shows: 1 here, 2
            // for the other contacts tab.
            tabAutorizedContactsController = new TabContactsWithGroupController(this,1);
        }
        tabAutorizedContactsController.setContactsList();
        addPaneToLists(tabAutorizedContactsController);
    }

    private void addNotAutorizedContactsList(){
        if (tabNotAutorizedContactsController == null){
            tabNotAutorizedContactsController = new TabContactsWithGroupController(this,2);
        }
        tabNotAutorizedContactsController.setContactsList();
        addPaneToLists(tabNotAutorizedContactsController);
    }

    private void addSpeedDialList(){
        if (tabSpeedDialController == null){
            tabSpeedDialController = new TabSpeedDialController();
        }
        tabSpeedDialController.refreshList();
        addPaneToLists(tabSpeedDialController);
    }

    private void addNumpadList(){
        if (tabNumpadController == null){
            tabNumpadController = new TabNumpadController(this);
        }
        // Focus is requested after the pane is attached, because a node outside the scene cannot
        // take focus.
        addPaneToLists(tabNumpadController);
        tabNumpadController.setFocus();
    }

    /**
     * The search controller reads the typed text through a supplier, so it always sees the field's
     * current value. Its callback removes the spinner on the GUI thread.
     */
    private void addSearchList() {
        if (tabSearchController == null){
            tabSearchController = new TabSearchViewWithTextFlow(()->fx_tfSearch.getText(),
                    ()->ClientSingleton.getInstance().runLater(this::removeSearchProgressIndicator),
                    this);
        }
        addPaneToLists(tabSearchController);
        currentTab = MainViewModel.TAB_SEARCH;
    }
    /**
     * Puts the search or clear icon back at index 0 in place of the spinner.
     */
    private void removeSearchProgressIndicator(){

        fx_hbSearch.getChildren().remove(progressIndicator);
        if (!fx_hbSearch.getChildren().contains(fx_ivSearch)){
            fx_hbSearch.getChildren().add(0,fx_ivSearch);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }


    /**
     * Switches the left column to the given tab. All highlights are cleared first, and the
     * outgoing list saves its state (the scroll position, for contacts). It is then reloaded
     * without a filter while the search field is emptied, or disposed when the tab changes. Next
     * the column is filled for the new tab, the title, search bar and icons are updated, and the
     * tab is stored under LAST_VISIBLE_TAB.
     */
    public void initImagesAndCreateMenu(int currentTab) {
        fx_hbTabContact.getChildren().remove(selectedLine);
        fx_hbTabContact_NA.getChildren().remove(selectedLine);
        fx_hbTabSession.getChildren().remove(selectedLine);
        fx_hbTabCall.getChildren().remove(selectedLine);
        fx_hbTabSpeedDial.getChildren().remove(selectedLine);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabContactLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabContacts_NALabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabSessionLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabCallsLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabSpeedDialLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabMenuLabel);
        // The view of the tab being left; null for the menu, speed dial, numpad and search tabs.
        TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null){
            if (tabBaseView instanceof TabContactsWithGroupController){
                this.setContactsGroupView(null);
                ((TabContactsWithGroupController) tabBaseView).saveScrollPosition();
            }
            // A non-empty search field means the old list is filtered; reloading it and clearing
            // the text removes the filter.
            if (!fx_tfSearch.getText().isEmpty()){
                tabBaseView.updateList();
                fx_tfSearch.setText("");
            }else if(this.currentTab != currentTab) {
                tabBaseView.disposeTab();
            }
        }else {
            // The outgoing tab has no list view. The field is cleared, the search tab is disposed
            // if it was the active one, and the plain search icon is restored, either by
            // rebuilding the search box or by resetting an icon that is not 16 px.
            fx_tfSearch.setText("");
            if (chatPaneController !=null){
                chatPaneController.refreshCellsBackground();
            }

            if (this.currentTab == MainViewModel.TAB_SEARCH && tabSearchController != null){
                tabSearchController.disposeTab();
            }
            if (!fx_hbSearch.getChildren().contains(fx_ivSearch)){
                fx_hbSearch.getChildren().clear();
                fx_hbSearch.getChildren().add(0,fx_ivSearch);
            }else if(fx_ivSearch.getFitWidth() != 16){
                setSearchImage();
            }

        }
        // Leaving search restores the magnifier and collapses its result headers; entering search
        // shows the clear icon.
        if (this.currentTab != currentTab){
            if (this.currentTab == MainViewModel.TAB_SEARCH){
                setSearchImage();
                if (tabSearchController != null){
                    tabSearchController.setHeadersCollapse();
                }
            }else if(currentTab == MainViewModel.TAB_SEARCH){
                addClearSearchImage();
            }
        }
        // Assigned before the switch because addSearchList and the list controllers read
        // currentTab.
        this.currentTab = currentTab;
        Pane currentParent = null;
        Label currentLabel = null;
        // The numpad and search tabs have no tab box, so they set no highlight parent or label.
        switch (currentTab){
            case MainViewModel.TAB_MENU:
                currentParent = fx_hbTabMenu;
                currentLabel = fx_hbTabMenuLabel;
                addTabMenuController();
                break;
            case MainViewModel.TAB_CONTACT:
                fx_lbTitle.setText(resources.getString("contacts_users"));
                currentParent = fx_hbTabContact;
                currentLabel = fx_hbTabContactLabel;
                addAutorizedContactsList();
                break;
            case MainViewModel.TAB_CALLS:
                fx_lbTitle.setText(resources.getString("tab_calls"));
                currentParent = fx_hbTabCall;
                currentLabel = fx_hbTabCallsLabel;
                addCallsList();
                break;
            case MainViewModel.TAB_SESSION:
                fx_lbTitle.setText(resources.getString("tab_sessions"));
                currentParent = fx_hbTabSession;
                currentLabel = fx_hbTabSessionLabel;
                addSessionsList();
                break;
            case MainViewModel.TAB_CONTACT_NA:
                fx_lbTitle.setText(resources.getString("tab_contacts"));
                currentParent = fx_hbTabContact_NA;
                currentLabel = fx_hbTabContacts_NALabel;
                addNotAutorizedContactsList();
                break;
            case MainViewModel.TAB_SPEED_CALL:
                fx_lbTitle.setText(resources.getString("tab_speed_dial"));
                currentParent = fx_hbTabSpeedDial;
                currentLabel = fx_hbTabSpeedDialLabel;
                addSpeedDialList();
                break;
            case MainViewModel.TAB_NUMPAD:
                fx_lbTitle.setText(resources.getString("tab_numpad_dial"));
                addNumpadList();
                break;

            case MainViewModel.TAB_SEARCH:
                fx_lbTitle.setText(resources.getString("filter"));
                addSearchList();
                break;
            default:
                fx_lbTitle.setText("");
                break;
        }

        // Multi-selection in the calls and other-contacts lists ends when they are left.
        if (currentTab != MainViewModel.TAB_CALLS && tabCallsController != null){
            tabCallsController.removeMultiSelectionMode();
        }
        if (currentTab != MainViewModel.TAB_CONTACT_NA && tabNotAutorizedContactsController != null){
            tabNotAutorizedContactsController.removeMultiSelectionMode();
        }
        // The menu tab hides both the title row and the search bar.
        if (currentTab == MainViewModel.TAB_MENU) {
            fx_vbTabsTitle.getChildren().remove(fx_hbTitle);
            fx_vbTabsTitle.getChildren().remove(fx_spSearch);
            addPaneToParent(currentParent,selectedLine);
        }else {
            if (!fx_vbTabsTitle.getChildren().contains(fx_hbTitle)) {
                fx_vbTabsTitle.getChildren().add(0, fx_hbTitle);
            }

            // The numpad hides the search bar and has no highlight. Every other tab shows both and
            // disposes any numpad controller left from an earlier visit.
            if (currentTab != MainViewModel.TAB_NUMPAD) {
                addPaneToParent(currentParent,selectedLine);
                if (!fx_vbTabsTitle.getChildren().contains(fx_spSearch)) {
                    fx_vbTabsTitle.getChildren().add(fx_spSearch);
                }
                if (tabNumpadController != null){
                    tabNumpadController.dispose();
                }
            } else {
                fx_vbTabsTitle.getChildren().remove(fx_spSearch);
                tabNumpadController.setNumpadMode();

            }
        }
        // Only a tab with a box gets the selected label style.
        if (currentLabel != null) {
            Theme.getInstance().applyTo(Constants.SELECTED_TAB_LABEL_STYLE, currentLabel);
        }


        // Each tab button shows its "on" image only when its tab is current.
        fx_imgTabContact.setImagePath(currentTab == MainViewModel.TAB_CONTACT ?
                "tab/res_tabs_on/tab_contacts_on.png" :
                "tab/default_tabs_off/tab_contacts_off.png");

        fx_imgTabContact_NA.setImagePath(currentTab == MainViewModel.TAB_CONTACT_NA ?
                "tab/res_tabs_on/tab_contacts_tel_on.png" :
                "tab/default_tabs_off/tab_contacts_tel_off.png");
        resizeImage(fx_imgTabContact_NA);
        fx_imgTabSession.setImagePath(currentTab == MainViewModel.TAB_SESSION ?
                "tab/res_tabs_on/tab_sessions_on.png" :
                "tab/default_tabs_off/tab_sessions_off.png");

        fx_imgTabCall.setImagePath(currentTab == MainViewModel.TAB_CALLS ?
                "tab/res_tabs_on/tab_phone_on.png" :
                "tab/default_tabs_off/tab_phone_off.png");
        resizeImage(fx_imgTabContact_NA);
        // The numpad and search buttons use the selected-button background while active. Otherwise
        // the dark theme keeps the light icon on the secondary base colour, and the light theme
        // shows the dark icon on white.
        if (currentTab == MainViewModel.TAB_NUMPAD){
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabNumpad);
        }else {
            if (Theme.getInstance().isDarkTheme()){
                fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
                Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR,fx_imgTabNumpad);
            }else{
                fx_imgTabNumpad.setImagePath("tab/numpad_dark.png");
                fx_imgTabNumpad.setBackgroundColor("white");
            }
        }
        if (currentTab == MainViewModel.TAB_SEARCH){
            fx_imgTabSearch.setImagePath("tab/search_tab_on.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabSearch);
            String prompt = resources.getString("search_tab_prompt");
            fx_tfSearch.setPromptText(prompt);
        }else {
            fx_tfSearch.setPromptText(resources.getString("search_or_call"));
            if (Theme.getInstance().isDarkTheme()){
                fx_imgTabSearch.setImagePath("tab/search_tab_on.png");
                Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR,fx_imgTabSearch);
            }else{
                fx_imgTabSearch.setImagePath("tab/search_tab_off.png");
                fx_imgTabSearch.setBackgroundColor("white");
            }
        }
        // The speed-dial image is updated only when that tab exists.
        if (isWithSpeedCall){
            fx_imgTabSpeedDial.setImagePath(currentTab == MainViewModel.TAB_SPEED_CALL ?
                    "tab/res_tabs_on/tab_speeddial_on.png" :
                    "tab/default_tabs_off/tab_speeddial_off.png");
        }

        // The menu icon follows the client state, so it gets the "_on" variant when the menu tab
        // is the current one.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
            fx_imgTabMenu.setImagePath(imagePath);
        });

        // Saved so the next start opens the same tab; initialize maps a saved numpad or search tab
        // to calls.
        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_TAB, this.currentTab);
        ClientSingleton.toLog(getClass().getSimpleName(), "Current tab is " + currentTab);
    }

    private void resizeImage(ImageButton fxImgTabContactNa) {
    }

    /**
     * Maps the numeric client state to a menu status icon and picks the "_on" variant while the
     * menu tab is selected. States 3, 6, 7 and 8 share the busy icon. State 4 uses the phone icon
     * only when a SIP device is known and the phone is connected, and the at-desk icon otherwise.
     * Any state not listed gets the online icon.
     */
    private String getStateImage(int clientConnectorState){
        String img;
        switch (clientConnectorState) {
            case 2:
                img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_away_on.png"
                        : "tab/res_tabs_on/menu/menu_status_away.png";
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_busy_on.png"
                        : "tab/res_tabs_on/menu/menu_status_busy.png";
                break;
            case 4:
                if (ClientSingleton.getInstance().getConnectedSipDevice() != null
                        && ClientSingleton.getInstance().isPhoneConnected()){
                    img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_phone_on.png"
                            : "tab/res_tabs_on/menu/menu_status_phone.png";
                } else {
                    img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_atthedesk_on.png"
                            : "tab/res_tabs_on/menu/menu_status_atthedesk.png";
                }
                break;
            case 5:
                img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_dc_on.png"
                        : "tab/res_tabs_on/menu/menu_status_dc.png";
                break;
            case 0:
                img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_offline_on.png"
                        : "tab/res_tabs_on/menu/menu_status_offline.png";
                break;
            default:
                img = currentTab == MainViewModel.TAB_MENU ? "tab/res_tabs_on/menu/menu_status_online_on.png"
                        : "tab/res_tabs_on/menu/menu_status_online.png";
                break;
        }
        return img;
    }

    /**
     * Toggles: entering saves the current tab in lastViewedTab, and pressing again returns to it.
     */
    public void switchNumpadTab(){
        if (currentTab != MainViewModel.TAB_NUMPAD){
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(MainViewModel.TAB_NUMPAD);
        }else {
            initImagesAndCreateMenu(lastViewedTab);
        }
    }

    /**
     * Same toggle as the numpad. Entering search also focuses the field so the user can type at
     * once.
     */
    public void switchSearchTab() {
        if (currentTab != MainViewModel.TAB_SEARCH){
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(MainViewModel.TAB_SEARCH);
            fx_tfSearch.requestFocus();
        }else{
            initImagesAndCreateMenu(lastViewedTab);
        }
    }

    /**
     * Adds click filters to the tab boxes and removes grid rows for tabs the user may not use.
     */
    public void initTabButtons() {
        fx_imgTabNumpad.addMouseEventHandler(event -> toggleNumpadTab(event));
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabNumpad);
        
        fx_imgTabSearch.addMouseEventHandler(event -> toggleSearchTab(event));
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabSearch);
        
        // MOUSE_PRESSED filters run before the handlers of the box's children. Most of them
        // consume the event, so the children do not react as well.
        fx_vbTabMenu.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab0(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabMenu);
        
        ClientSingleton.toLog(getClass().getSimpleName(), "initTabButtons canSeeUsers=" + (ClientSingleton.getInstance().canSeeUsers()) + " canChat=" + ClientSingleton.getInstance().canChat() +
                " canSendSms=" + ClientSingleton.getInstance().canSendSms() + " canVideo=" + ClientSingleton.getInstance().canVideo());
        
        //  remove tab 1 - contacts and re layout
        AtomicBoolean isContactsTabRemoved = new AtomicBoolean(false);
        // Rows are removed by index with removeIf, so the indices have to match the grid as it
        // stands after any earlier removal. The AtomicBoolean records whether the contacts row was
        // removed so that the next block can shift its indices.
        if (!ClientSingleton.getInstance().canSeeUsers()) {
            isContactsTabRemoved.set(true);
            fx_gpTabsPane.getChildren().removeIf(node -> (GridPane.getRowIndex(node) == 1));
            GridPane.setRowIndex(fx_vbTabSession, 1);
            GridPane.setRowIndex(fx_vbTabCall, 2);
            GridPane.setRowIndex(fx_vbTabContact_NA, 3);
            fx_viewTabMenu.layout(); // ensure re-layout
        } else {
            fx_vbTabContact.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab1Again(event));
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact);
        }
        
        // Without chat or SMS rights a second row goes, at index 2 if the contacts row was already
        // removed and at 3 otherwise, and the rows after it are renumbered to match.
        if (!ClientSingleton.getInstance().canChat() && !ClientSingleton.getInstance().canSendSms()) {
            // cannot chat or send sms - cannot view rem contacts tab
            // so remove tab 2 - rem contacts and re layout
            fx_gpTabsPane.getChildren().removeIf(node -> (GridPane.getRowIndex(node) == (isContactsTabRemoved.get() ? 2 : 3)));
            GridPane.setRowIndex(fx_vbTabCall, isContactsTabRemoved.get() ? 2 : 3);
            GridPane.setRowIndex(fx_vbTabContact_NA, isContactsTabRemoved.get() ? 3 : 4);
            fx_viewTabMenu.layout(); // ensure re-layout
            fx_vbTabContact.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab1(event));
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact);
        }
        
        fx_vbTabContact_NA.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab2(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact_NA);
        
        fx_vbTabSession.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab3OrScroll(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabSession);
        
        fx_vbTabCall.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab4(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabCall);
        
        // The speed-dial box gets a click filter only when that tab exists.
        if (isWithSpeedCall) {
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabSpeedDial);
            fx_vbTabSpeedDial.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> selectTab5(event));
        }
        
    }

    /**
     * Startup variant: sets the first tab icons from currentTab as it is when initialize runs. The
     * menu shows the offline icon unless the connector has user info. Then the create menu is
     * built.
     */
    private void initImagesAndCreateMenu() {
        String image;
        image = currentTab == MainViewModel.TAB_CONTACT ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact, image);
        image = currentTab == MainViewModel.TAB_CONTACT_NA ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact_NA, image);
        fx_imgTabContact_NA.setFixImageWidth(20);
        fx_imgTabContact_NA.setFixImageHeight(20);
        image = currentTab == MainViewModel.TAB_SESSION ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabSession, image);
        image = currentTab == MainViewModel.TAB_CALLS ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabCall, image);
        resizeImage(fx_imgTabCall);
        if (isWithSpeedCall) {
            image = currentTab == MainViewModel.TAB_SPEED_CALL ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png";
            ClientSingleton.getInstance().setImageToImageView(fx_imgTabSpeedDial, image);
        }
        // Without a connector or user info the menu icon stays offline.
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        image = "tab/res_tabs_on/menu_status_offline.png";
        if (clientConnector.isPresent()) {
            ContactInfo contactInfo = clientConnector.get().getUserInfo(false);
            if (contactInfo != null) {
                image = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
            }
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabMenu, image);
        ClientSingleton.toLog(getClass().getSimpleName(), "setTabImages done");
        
        // add create menu buttons
        initCallMenu();
    }

    /**
     * Items are added according to the user's rights. Group creation needs canSeeUsers, a new
     * message needs chat or SMS, and the speed-dial item needs isWithSpeedCall; the contacts group
     * and create contact items are always present.
     */
    private void initCallMenu() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initCallMenu start");
        // The menu object is built once; later calls only empty it and refill it.
        if (myContextMenu == null) {
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_hbTitle);

            myContextMenu = new MaxSizedContextMenu();
            myContextMenu.setMaxHeight(300);
            myContextMenu.setMinWidth(200);
            myContextMenu.setPrefWidth(200);
            myContextMenu.setMaxWidth(200);
        } else {
            myContextMenu.getItems().clear();
        }
        MenuItem menuItem;
        // A connector has to be present here, since the Optional is read with get().
        if (ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            menuItem = ClientSingleton.getInstance().getMenuItem("group_create_group");
            menuItem.setOnAction(e -> createGroup(e));
            myContextMenu.getItems().add(menuItem);
        }
        menuItem = ClientSingleton.getInstance().getMenuItem("group_new_group");
        menuItem.setOnAction(e -> createContactsGroup(e));
        myContextMenu.getItems().add(menuItem);
        
        menuItem = ClientSingleton.getInstance().getMenuItem("create_contact");
        menuItem.setOnAction(e -> createContactProfile(e));
        myContextMenu.getItems().add(menuItem);
        
        if (ClientSingleton.getInstance().canChat() || ClientSingleton.getInstance().canSendSms()) {
            menuItem = ClientSingleton.getInstance().getMenuItem("new_message");
            menuItem.setOnAction(e -> createChat(e));
            myContextMenu.getItems().add(menuItem);
        }
        
        if (isWithSpeedCall) {
            menuItem = ClientSingleton.getInstance().getMenuItem("speed_call_list");
            menuItem.setOnAction(e -> addToSpeedDial(e));
            myContextMenu.getItems().add(menuItem);
        }
        String image = "search/plus_button.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivCreateMenu, image);
        fx_ivCreateMenu.addMouseEventHandler(mouseEvent -> showCreateMenu(mouseEvent));
        ClientSingleton.toLog(getClass().getSimpleName(), "initCallMenu done, items : " + myContextMenu.getItems().size());
    }

    /**
     * Sets up the search field: icons, click handlers, Enter handling, the text listener and the
     * debounced search pipeline.
     */
    private void initSearch() {
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(14);
        progressIndicator.setMaxHeight(14);
        String image = "search/searchbar_search.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
        image = "search/searchbar_phone.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearchPhone, image);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearch);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearchPhone);
        ClientSingleton.getInstance().setMouseCursor(fx_tSearch);
        fx_tSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> onSearchIconClicked(mouseEvent));
        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> onSearchClearClicked(mouseEvent));
        fx_ivSearchPhone.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> onSearchPhoneClicked(mouseEvent));
        fx_tfSearch.setPromptText(resources.getString("search_or_call"));
        fx_tfSearch.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> onSearchKeyPressed(keyEvent));
        fx_tfSearch.textProperty().addListener((observ, oldVal, newVal) -> onSearchTextChanged(observ, oldVal, newVal));
        // Every value of the search field is pushed into this subject.
        PublishSubject<String> inputedText = PublishSubject.create();
        
        // Waits 200 ms after the last keystroke on the list scheduler. switchMap drops a search
        // still running when newer text arrives, and the result is applied on the GUI thread.
        // applySearchResult also discards a result whose tab is no longer current.
        inputedText
                .observeOn(UpdateLists.scheduler)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .switchMap(text -> searchFor(text))
                .observeOn(JavaFxScheduler.platform())
                .doOnError(throwable -> handleSearchError((Throwable) throwable))
                .subscribe((Consumer) updateLists -> applySearchResult((Pair) updateLists));
        
        // valuesOf emits the field's current value on subscription as well as every later change.
        JavaFxObservable.valuesOf(fx_tfSearch.textProperty()).subscribe(inputedText);
    }

    /**
     * The 10 px fit height marks that the clear icon is already shown, so repeated calls do
     * nothing. In the search tab the icon is then swapped for the spinner.
     */
    private void addClearSearchImage() {
        if (fx_ivSearch.getFitHeight() != 10) {
            String image = "search/clear_search_text.png";
            ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
            fx_ivSearch.setFitWidth(10);
            fx_ivSearch.setFitHeight(10);
            if (currentTab == MainViewModel.TAB_SEARCH)
                addSearchProgressIndicator();
        }
    }

    /**
     * The spinner replaces the icon at index 0.
     */
    private void addSearchProgressIndicator() {
        fx_hbSearch.getChildren().remove(fx_ivSearch);
        if (!fx_hbSearch.getChildren().contains(progressIndicator)) {
            fx_hbSearch.getChildren().add(0, progressIndicator);
            // The spinner is removed after 5 s if it is still there and the search tab is still
            // current, so a search that never reports back does not leave it spinning.
            TimerExecutor.getInstance().setMyAction(() -> {
                if (currentTab == MainViewModel.TAB_SEARCH && fx_hbSearch.getChildren().contains(progressIndicator)) {
                    removeSearchProgressIndicator();
                }
            }).startWithDelayInGUIThread(5 * 1000);
        }
    }

    /**
     * Resets the magnifier; the 16 px size is what the other methods check to see that it is in
     * place.
     */
    private void setSearchImage() {
        String image = "search/searchbar_search.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
        fx_ivSearch.setFitWidth(16);
        fx_ivSearch.setFitHeight(16);
    }

    /**
     * Resolves the typed text through the visible list first. A contact is called directly, and a
     * session with an id is called through the connector's copy of that session. Any other case
     * dials the text as a number.
     */
    private void makeCallFromSearch() {
        String number = fx_tfSearch.getText();
        // The lambda cannot assign a local, so this flag records that a contact or session call
        // was placed. If it stays unset, the typed text is dialled as a plain number.
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        // Only the four list tabs can resolve text to an item.
        TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            tabBaseView.getItemObject(number).ifPresent(object -> {
                if (object instanceof ContactInfo) {
                    AudioCaller.makeCall((ContactInfo) object);
                    atomicBoolean.set(true);
                } else {
                    if (((SessionInfo) object).getSessionId() != null) {
                        SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSessionInfo(((SessionInfo) object).getSessionId());
                        AudioCaller.makeCall(sessionInfo, false);
                        atomicBoolean.set(true);
                    }
                }
            });
        }
        if (!atomicBoolean.get()) {
            AudioCaller.makeCall(number);
        }
        // deactivate this field for a while
        fx_tfSearch.setEditable(false);
        // The field stays read-only for 7 s. Emptying it also removes the phone icon through
        // onSearchTextChanged.
        TimerExecutor.getInstance().setMyAction(() -> fx_tfSearch.setEditable(true)).startWithDelayInGUIThread(7 * 1000);
        fx_tfSearch.setText("");
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
    }

    /**
     * Only the four list tabs have a TabBaseView. The menu, speed dial, numpad and search tabs
     * give null, and callers use that to tell them apart.
     */
    private TabBaseView getTabBaseView() {
        TabBaseView tabBaseView = null;
        switch (currentTab) {
            case MainViewModel.TAB_CONTACT:
                tabBaseView = tabAutorizedContactsController;
                break;
            case MainViewModel.TAB_CONTACT_NA:
                tabBaseView = tabNotAutorizedContactsController;
                break;
            case MainViewModel.TAB_SESSION:
                tabBaseView = tabSessionsController;
                break;
            case MainViewModel.TAB_CALLS:
                tabBaseView = tabCallsController;
                break;
            default:
                break;
        }
        return tabBaseView;
    }

    /**
     * Reloads the visible list without a filter; other tabs are left alone.
     */
    private void refreshLists() {
        switch (currentTab) {
            case MainViewModel.TAB_SPEED_CALL:
                if (tabSpeedDialController != null)
                    tabSpeedDialController.refreshList();
                break;
            case MainViewModel.TAB_CONTACT:
                if (tabAutorizedContactsController != null)
                    tabAutorizedContactsController.updateList();
                break;
            case MainViewModel.TAB_CONTACT_NA:
                if (tabNotAutorizedContactsController != null)
                    tabNotAutorizedContactsController.updateList();
                break;
            case MainViewModel.TAB_SESSION:
                if (tabSessionsController != null)
                    tabSessionsController.updateList();
                break;
            case MainViewModel.TAB_CALLS:
                if (tabCallsController != null)
                    tabCallsController.updateList();
                break;
        }
    }


    /**
     * Entry point for the observed actions. A payload carrying a session first triggers an unread
     * recount if that session needs a notification. Updates, reload, logout and session or contact
     * events are handled here; any other action goes to onAction on the GUI thread.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        SessionInfo sessionInfo = null;

        if (data != null) {
            sessionInfo = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo != null) {
                if (needNotification(sessionInfo)) {
                    checkNewMessages();
                }
            }
        }

        // The overlay appears at once; the update itself runs in the background.
        if (action.equals("Load_Updates")) {
            addLoadingPane("Loading updates ....");
            // Services stop, the connector loads the updates, and then either the services restart
            // and the update flag is set again, or the app restarts with the new executable when
            // the connector reports that a restart is needed.
            TimerExecutor.getInstance().start(() -> {
                List<String> updates = (List<String>) data.get("updates");
                File targetDir = (File) data.get("targetDir");
                String startExeName = (String) data.get("startExeName");
                ClientSingleton.getInstance().setHasUpdates(false);

                ClientSingleton.getInstance().closeServices();
                Optional<ClientConnector> clientConnectorOpt = ClientSingleton.getInstance().getClientConnector();
                ClientConnector clientConnector = clientConnectorOpt.get();
                boolean reload = clientConnector.loadUpdates(updates, targetDir, startExeName, "v2");
                ClientSingleton.toLog(this.getClass().getSimpleName(), Thread.currentThread() + " Load updates ... done updates : " + updates);
                if(!reload) {
                    ClientSingleton.getInstance().initObservers();
                    ClientSingleton.getInstance().startServices();
                    ClientSingleton.getInstance().removeLoadingPane();
                    ClientSingleton.getInstance().setHasUpdates(true);
                } else {
                    restartApp(startExeName);
                }
            });
        } else if (action.equals("reloadObjects")) {
            // The overlay is shown before the reload starts.
            String loading = getString("loading") + "...";
            addLoadingPane(loading);

            // After one second, the last action is set to reloadObjects so that removeLoadingPane
            // keeps the overlay up. A 15 s fallback that clears the marker and removes the overlay
            // is scheduled, and then the connector reloads. An exception clears the marker at
            // once.
            TimerExecutor.getInstance().setMyAction(

                    () -> ClientSingleton.getInstance().getClientConnector().ifPresent(
                            clientConnector -> {
                                try {
                                    ClientSingleton.getInstance().setLastAction("reloadObjects");
                                    TimerExecutor.getInstance().setMyAction(()->clearReloadMarkerAndRemoveLoadingPane())
                                            .startWithDelay(15000);
                                    clientConnector.reloadObjects();
                                } catch (Exception e) {
                                    clearReloadMarkerAndRemoveLoadingPane();
                                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Error reloadObjects : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                    )
            ).startWithDelay(1000);
        } else if (action.equals(Constants.SEARCH_CALLS_EXT) || action.equals(Constants.SEARCH_SESSIONS_EXT)) {
            // search results are not handled here
        } else if (action.equals("ON_LOGOUT")) {
            // Logout also hides web content and closes popups.
            doOnLogOut();
        } else if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)) {
            // Value 2 is the mode that updateSessionsTabs passes to the sessions list for a party
            // rename.
            SessionInfo sessionInfo1 = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo1 != null) {
                updateSessionsTabs(sessionInfo1, 2);
            }
        } else if (action.equals(IntentConstants.SESSION_CREATED)) {
            // A session this client asked for has SESSION_CREATED or SESSION_CREATED_CALL as the
            // last action. The marker is cleared, the session is added to the sessions list if
            // that list is shown, and 200 ms later the session is selected and opened while its
            // earlier messages load in the background.
            String lastAction = ClientSingleton.getInstance().getLastAction();
            if (IntentConstants.SESSION_CREATED.equals(lastAction) || IntentConstants.SESSION_CREATED_CALL.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (sessionInfo != null) {
                    SessionInfo session = sessionInfo;
                    if (this.currentTab == MainViewModel.TAB_SESSION) {
                        tabSessionsController.onNewSession(sessionInfo);
                    }
                    TimerExecutor.getInstance().setMyAction(() -> {
                        try {
                            setSelectedSessionCell(true, session, Constants.OPEN_SESSION_WITH_PROFILE);
                            TimerExecutor.getInstance().start(
                                    () -> {
                                        ClientSingleton.getInstance().getClientConnector()
                                                .ifPresent(
                                                        clientConnector -> {
                                                            clientConnector.loadPreviousMessages(session);
                                                        }
                                                );
                                    });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).startWithDelayInGUIThread(200);
                }
            } else if (sessionInfo != null && this.currentTab == MainViewModel.TAB_SESSION) {
                // A session another user created joins the list too, without being opened.
                tabSessionsController.onNewSession(sessionInfo);
            }
        } else if (action.equals(IntentConstants.SESSION_REMOVED)) {
            // In the sessions tab the open chat closes and the row is removed. Elsewhere
            // sessionRemoved clears the selection and reloads the visible list.
            if (this.currentTab == MainViewModel.TAB_SESSION) {
                if (sessionInfo != null) {
                    clearSelection();
                    tabSessionsController.onSessionRemoved(sessionInfo);
                }
            } else {
                sessionRemoved();
            }
        } else if (action.equals(IntentConstants.CONTACT_ADDED)) {
            // Only a contact this client has just added, with last action CONTACT_ADDED, is
            // opened. The marker is cleared; in the chat layout the contact's session is selected
            // and opened and the other-contacts tab is shown or reloaded. Contacts added elsewhere
            // only reload the visible contacts list.
            String lastAction = ClientSingleton.getInstance().getLastAction();
            if (IntentConstants.CONTACT_ADDED.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                    return;
                }

                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
                if (sessionInfo != null) {
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(
                            () -> {
                                if (si.getSessionId() == null) {
                                    clearSelection();
                                } else {
                                    setSelectedItemId(si);
                                }
                                // tab is -1 when the other-contacts tab is already current, which
                                // leads to a list reload instead of a tab switch.
                                int tab = currentTab == MainViewModel.TAB_CONTACT_NA ? -1 : MainViewModel.TAB_CONTACT_NA;
                                openChatSession(si, true);
                                if (tab != -1 && tab != currentTab) {
                                    initImagesAndCreateMenu(tab);
                                } else {
                                    tabNotAutorizedContactsController.updateList();
                                }

                                removeLoadingPane();

                            }
                    );
                } else {
                    removeLoadingPane();
                }
            } else {
                if (currentTab == MainViewModel.TAB_CONTACT) {
                    if (tabAutorizedContactsController != null) {
                        tabAutorizedContactsController.updateList();
                    }
                } else if (currentTab == MainViewModel.TAB_CONTACT_NA) {
                    if (tabNotAutorizedContactsController != null) {
                        tabNotAutorizedContactsController.updateList();
                    }
                }
            }

        } else if (action.equals(IntentConstants.CONTACT_REMOVED)) {
            // In the other-contacts tab with a contact in the payload, the selection and chat are
            // reset at once (csAction) and the row is removed. Every other case just clears the
            // selection.
            if (currentTab == MainViewModel.TAB_CONTACT_NA) {
                if (data != null && data.containsKey("contactInfo")) {
                    ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                    ClientSingleton.getInstance().runLater(
                            () -> {
                                setSelectedItemId("");
                                csAction();
                                tabNotAutorizedContactsController.contactInfoRemoved(contactInfo);
                            }
                    );
                } else {
                    clearSelection();
                }
            } else {
                clearSelection();
            }
        } else if (action.equals(IntentConstants.CONTACT_STATUS_CHANGED)) {
            if (data == null) {
                return;
            }
            // BLF contacts raise a notification that shows "n/a" for state 0, "OFF" for state 4
            // and "ON" otherwise, with the disconnected icon for 0 or 4 and the contact's "dial"
            // detail.
            if (data.get("contactInfo") != null) {
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                if (contactInfo != null) {
                    if (contactInfo.isBlf()) {
                        TimerExecutor.getInstance().startInGUI(() -> {
                                    Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                                            contactInfo + " : status changed to " + (contactInfo.getState() == 0 ? "n/a" : contactInfo.getState() == 4 ? "OFF" : "ON"),
                                            contactInfo.getState() == 0 || contactInfo.getState() == 4,
                                            (contactInfo.getState() == 0 || contactInfo.getState() == 4) ? "notification/phone_disconnected.png" :
                                                    "notification/phone_connected.png",
                                            2,
                                            (String) contactInfo.getUserDetailValue("dial"));
                                }
                        );
                    } else {
                        // Other contacts matter only while a contacts tab is shown and the status
                        // is 3, 20 or 4.
                        if ((currentTab == MainViewModel.TAB_CONTACT ||
                                currentTab == MainViewModel.TAB_CONTACT_NA)
                                && (contactInfo.getStatus() == 3 ||
                                contactInfo.getStatus() == 20 ||
                                contactInfo.getStatus() == 4)) {
                            // Status 3 also closes an open one-to-one chat with that user,
                            // compared by user id. The visible list then reloads without the
                            // opacity effect.
                            if (chatPaneController != null
                                    && contactInfo.getStatus() == 3) {
                                chatPaneController.getCurrentSessionInfo()
                                        .ifPresent(
                                                sessionInfo1 -> {
                                                    if (sessionInfo1.getParties().size() == 1) {
                                                        if (ClientSingleton.getInstance().getUserID(sessionInfo1.getParties().get(0)).
                                                                equals(ClientSingleton.getInstance().getUserID(contactInfo)))

                                                            clearSelection();
                                                    }
                                                }
                                        );
                            }
                            if (currentTab == MainViewModel.TAB_CONTACT) {
                                tabAutorizedContactsController.updateList(TabBaseView.WITHOUT_OPACITY);
                            } else {
                                tabNotAutorizedContactsController.updateList(TabBaseView.WITHOUT_OPACITY);
                            }
                        }
                    }
                }
            }
        } else {
            // Every action not handled above.
            ClientSingleton.getInstance().runLater(() -> onAction(action, data));
        }
    }

    /**
     * The marker is cleared only if it is still reloadObjects, so a newer action set in the
     * meantime is kept. After that, removeLoadingPane can actually remove the overlay.
     */
    private void clearReloadMarkerAndRemoveLoadingPane() {
        if ("reloadObjects".equals(ClientSingleton.getInstance().getLastAction())) {
            ClientSingleton.getInstance().setLastAction("");
        }
        removeLoadingPane();
    }

    /**
     * Runs UserClient.onExit(true) in the background and waits at most 5 s for it.
     */
    private void restartApp(String startExeName) {
        CompletableFuture<Void> restart = CompletableFuture.runAsync(() -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App onExit: start");
            try {
                UserClient.onExit(true);
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App onExit: done");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        });

        // whenComplete runs whether onExit finished, failed or timed out, and error is non-null in
        // the last two cases. In each case the new process is launched, a watchdog is armed, the
        // pools are stopped, and System.exit(0) runs in finally.
        restart.orTimeout(5, TimeUnit.SECONDS).whenComplete((result, error) -> {
            try {
                if (error != null) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App not finished in 5 с");
                }

                // grant permissions on the bin directory on Windows
                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    // The bin folder under the working directory.
                    File bindir = new File(System.getProperty("user.dir"), "bin");
                    Utils.setWindowsAllPermissions(bindir);
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: all threads are start to shut down");

                // start the new instance
                launchNewProcess(startExeName);

                // watchdog: force exit if shutdown hangs
                Thread watchdog = new Thread(() -> {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException ignored) {
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: watchdog forced exit");
                    // Runtime.halt skips shutdown hooks, so after 4 s the watchdog ends the
                    // process even if Platform.exit or System.exit is stuck.
                    Runtime.getRuntime().halt(0);
                });
                watchdog.setName("restart-watchdog");
                // Not a daemon, so this thread keeps running through the shutdown.
                watchdog.setDaemon(false);
                watchdog.start();

                try {
                    NotificationThreadPoolManager.getInstance().shutDownNow();
                } catch (Throwable ignored) {
                }
                try {
                    MyThreadPoolManager.getInstance().shutDownNow();
                } catch (Throwable ignored) {
                }
                try {
                    ClientSingleton.getInstance().removeLoadingPane();
                } catch (Throwable ignored) {

                }
                try {
                    ClientSingleton.getInstance().runLater(() ->
                            ClientSingleton.getInstance().getParentWindow().toBack());
                } catch (Throwable ignored) {

                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: all threads was shutted down, try to exit");
                // Ends JavaFX first; System.exit in finally then ends the JVM.
                Platform.exit();
            } catch (Throwable th) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: exception during shutdown: " + th);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Выполнение перезапуска
     */
    private void launchNewProcess(String startExeName) {
        // Starts the replacement process for the current OS and then sleeps 500 ms before
        // returning. On Windows a launch failure returns early, without the wait.
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            // Windows
            try {
                // Собираем команду запуска
                ProcessBuilder pb = new ProcessBuilder(
                        "cmd", "/c", "start", "\"\"", "\"" + System.getProperty("user.dir") + "\\" + startExeName + ".exe\"", "startAfterUpdate"
                );
                // cmd's start command takes its first quoted argument as a window title, so the
                // empty quotes keep the quoted exe path from being read as the title. The exe is
                // looked up in the working directory and receives startAfterUpdate, e.g.
                // startExeName "Client" runs Client.exe there.
                pb.start();
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), e.toString());
                return;
            }
        } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            // Mac OS: restart via helper script
            long pid = ProcessHandle.current().pid();
            // The helper script's name is built from the package name with spaces removed; "My
            // App" gives /usr/local/bin/MyAppRestartHelper.sh. It receives this process id.
            String helper = "/usr/local/bin/" + ClientSingleton.getInstance().getPackageName().replace(" ", "") +
                    "RestartHelper.sh";
            try {
                // nohup keeps the helper alive after this process exits.
                new ProcessBuilder("/usr/bin/nohup", "/bin/bash", helper, Long.toString(pid)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Linux: wait for this process to exit, then start the new one detached
            try {
                // On Linux the new instance starts only after this process has gone.
                long pid = ProcessHandle.current().pid();
                String exe = System.getProperty("user.dir") + File.separator + startExeName;

                // kill -0 only checks that the pid exists. The loop polls up to 100 times at 0.1
                // s, about 10 s in all, then execs the program detached with setsid, argument
                // default and all streams redirected, so it does not depend on this process.
                String script =
                        "for i in $(seq 1 100); do kill -0 " + pid + " 2>/dev/null || break; sleep 0.1; done; " +
                                "exec setsid \"" + exe + "\" default </dev/null >/dev/null 2>&1";

                new ProcessBuilder("/bin/bash", "-c", script).start();
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Linux restart failed: " + e);
            }
        }

        try {
            // Gives the launched process a short head start before shutdown continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: launched new process");
    }


    /**
     * Hides web content on the GUI thread and closes popups. In the background the connector
     * exits, falling back to onExit(false) when onExit(true) returns false, and the client is
     * marked unregistered.
     */
    private void doOnLogOut() {
        // close the web view
        TimerExecutor.getInstance().startInGUI(() -> removeWebView());

        ClientSingleton.getInstance().closeAllOpenedPopups();

        TimerExecutor.getInstance().start(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(
                clientConnector -> {
                    if (!clientConnector.onExit(true)) {
                        clientConnector.onExit(false);
                    }
                    ClientSingleton.getInstance().setNotRegistered(true);
                }
        ));

        // With auto-login the app exits; otherwise the registration scene loads. Neither waits for
        // the background exit.
        if (ClientSingleton.getInstance().isAutoLogin()) {
            UserClient.exitApp(false);
        } else {
            ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().loadRegistrationScene());
        }
    }

    /**
     * Restarts with the executable name given in the map.
     */
    public void reloadObjectsOK(Map<String, Object> reloadMap) {
        restartApp((String) reloadMap.get("startExeName"));
    }

    /**
     * Replaces any open notification with one that names the assistant SIP device and the
     * localised state text. Every state except dialing passes true as the third argument. Without
     * a SIP device nothing is shown.
     */
    private void assistantStateChanged(String assistant_state) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String assistantSipDevice = clientConnector.getSIPDevice();
            if (assistantSipDevice != null) {
                Notification.getInstance(this).closeNotification();
                Notification.getInstance(this)
                        .addNotification(assistantSipDevice, ClientSingleton.getInstance().getString(assistant_state),
                                !assistant_state.equals("assistant_state_dialing"),
                                "activity/activity_outgoingcall_icon@2x.png");
            }
        });
    }

    @Override
    public String getInputTextFromSearch() {
        return fx_tfSearch.getText();
    }

    @Override
    public void openSession(BaseCell baseCell) {
        // A cell with a session opens that session; otherwise its contact is opened.
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }


    @Override
    public void openSessionEditor(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        }

    }

    /**
     * Reads the open mode, session and target tab from an OPEN_SESSION payload; a missing mode
     * means the profile column and a missing tab gives -1.
     */
    private void openSession(Map<String, Object> data) {

        int openMode = Constants.OPEN_SESSION_WITH_PROFILE;
        if (data.containsKey(Constants.OPEN_SESSION_MODE)) {
            openMode = Integer.class.cast(data.get(Constants.OPEN_SESSION_MODE));
        }

        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Open chat. Try to find session  = " + sessionInfo + " openMode=" + openMode);

        int tab = data.get("tab") == null ? -1 : (int) data.get("tab");
        // A session with a messageInfo, or any session while the search tab is shown, goes through
        // openSessionAfterSearch so the chat can jump to the found message. Otherwise the generic
        // openSession runs. A payload with only contactInfo opens that contact.
        if (sessionInfo != null) {
            MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
            if (messageInfo != null) {
                openSessionAfterSearch(sessionInfo, messageInfo);
            } else {
                if (currentTab == MainViewModel.TAB_SEARCH) {
                    openSessionAfterSearch(sessionInfo, null);
                } else {
                    openSession(sessionInfo, tab, openMode);
                }
            }
        } else if (data.get("contactInfo") != null) {
            openSession((ContactInfo) data.get("contactInfo"), tab, openMode);
        }

    }

    /**
     * Selects the session. In the compact layout the open is deferred by switching the layout.
     * Otherwise a different session is opened first and the message is looked up after the
     * computed delay, giving the new chat time to load; the session already shown is searched at
     * once.
     */
    private void openSessionAfterSearch(SessionInfo sessionInfo, MessageInfo messageInfo) {
        setSelectedItemId(sessionInfo);
        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
            sessionWaitingForAction = new SessionWaitingForAction(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
            currentViewMode.set(Constants.VIEW_MODE_WITH_CHAT);
        } else {
            boolean notEquals = isSessionsNotEquals(sessionInfo);
            int delay = chatPaneController != null && chatPaneController.getSessionInfo() != null && !notEquals ? 500 : 700;
            if (notEquals) {
                openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE, false);
                if (messageInfo != null) {
                    TimerExecutor.getInstance().setMyAction(
                            () -> {
                                chatPaneController.findAfterSearch(messageInfo);
                            }
                    ).startWithDelayInGUIThread(delay);
                }
            } else {
                if (messageInfo != null) {
                    chatPaneController.findAfterSearch(messageInfo);
                }
            }
        }

    }

    /**
     * True when there is nothing to compare (no chat, no open session, or a missing id on either
     * side); otherwise true when the ids differ.
     */
    private boolean isSessionsNotEquals(SessionInfo sessionInfo) {
        return chatPaneController == null ||
                (chatPaneController != null && chatPaneController.getSessionInfo() == null
                        || chatPaneController.getSessionInfo().getSessionId() == null
                        || sessionInfo.getSessionId() == null
                        || !chatPaneController.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId()));
    }


  //handler for open session
  private void open(int tab) {
    // Clears the highlights, schedules a tab switch on the GUI thread when a different tab is
    // asked for, highlights again, shows the window, hides the call notification and removes the
    // loading overlay.
    setSelectedSessionCell(false);
    ClientSingleton.toLog(getClass().getSimpleName(), "onOpenSession tab=" + tab + " currentTab=" + currentTab);
    if (tab != -1 && currentTab != tab) {
      ClientSingleton.getInstance().runLater(()->initImagesAndCreateMenu(tab));
    }
    setSelectedSessionCell(true);
    ClientSingleton.getInstance().showWindow();
    getCallNotificationPane().setShowing(null, false);
    removeLoadingPane();
  }

  /**
   * Accepts a SessionInfo or a ContactInfo; any other type fails the ContactInfo cast. A null
   * value does nothing.
   */
  private <T> void openSession(T value, int tab, int openMode) {
    if (value == null) {
      return;
    }
    boolean withResize = currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT;
    ClientSingleton.toLog(getClass().getSimpleName(), "openSession value=" + value + " clazz=" + value.getClass() + " withResize=" + withResize);
    SessionInfo sessionInfo = null;
    // A session is selected and its row refreshed in the sessions and calls lists.
    if (value instanceof SessionInfo) {
      sessionInfo = (SessionInfo) value;
      setSelectedItemId(sessionInfo);
      if (tabSessionsController != null)
        tabSessionsController.updateHandler(sessionInfo, 1);
      if (tabCallsController != null)
        tabCallsController.updateHandler(sessionInfo);
    } else {
      // A contact is resolved to its session and selected by session id, or by user id when the
      // session has none yet.
      ContactInfo contactInfo = (ContactInfo) value;
      sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
      ClientSingleton.toLog(getClass().getSimpleName(), "openSession contactInfo=" + contactInfo + " sessionInfo=" + sessionInfo +
        (sessionInfo == null ? "" : " sessionInfo.getSessionId() = " + sessionInfo.getSessionId()));
      if (sessionInfo != null) {
        setSelectedItemId(sessionInfo.getSessionId() == null ? ClientSingleton.getInstance().getUserID(contactInfo) : sessionInfo.getSessionId());
      }
    }
    // In the chat layout the session opens at once. In the compact layout it is stored, the layout
    // is switched, and createChatPane opens it.
    if (!withResize) {
      if (sessionInfo != null) {
        openChatSession(sessionInfo, openMode, true);
      }
    } else {
      // the session is opened after the view mode has changed
      sessionWaitingForAction = new SessionWaitingForAction(sessionInfo, openMode);
      currentViewMode.set(Constants.VIEW_MODE_WITH_CHAT);
    }
    // A tab other than -1 is shown and the window raised.
    if (tab != -1) {
      open(tab);
    }
  }

  private void viewToFront() {
    ClientSingleton.getInstance().showWindow();
  }

  /**
   * Clears the selection and reloads the visible sessions or calls list.
   */
  @Override public void sessionRemoved() {
    clearSelection();
    updateSessionsLists();
  }

  /**
   * Reloads whichever of the sessions or calls lists is visible; other tabs are left alone.
   */
  public void updateSessionsLists() {
    if (currentTab == MainViewModel.TAB_SESSION) {
      if (tabSessionsController != null)
        tabSessionsController.updateList();
    } else if (currentTab == MainViewModel.TAB_CALLS) {
      tabCallsController.updateList();
    }
  }

  /**
   * Uses mode 1 for the sessions list.
   */
  private void updateSessionsTabs(SessionInfo sessionInfo) {
    if (sessionInfo == null) {
      return;
    }
    updateSessionsTabs(sessionInfo, 1);
  }

  /**
   * mode goes to the sessions list's updateHandler; -1 also selects and opens the session. The
   * calls list is refreshed in every mode.
   */
  public void updateSessionsTabs(SessionInfo sessionInfo, int mode) {
    if (sessionInfo == null) {
      return;
    }
    if (tabSessionsController != null) {
      tabSessionsController.updateHandler(sessionInfo, mode);
      if (mode == -1) {
        setSelectedItemId(sessionInfo.getSessionId());
        setSelectedSessionCell(true, sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
      }
    }
    if (tabCallsController != null)
      tabCallsController.updateHandler(sessionInfo);
  }

  /**
   * Handles on the GUI thread the actions that onNotifiedMessage forwards: device and assistant
   * notifications, opening sessions, profiles and call details, starting video, line record,
   * transcribe and mute updates, and do-not-disturb. Anything else that carries a messageInfo is
   * treated as an incoming message.
   */
  private void onAction(String action, Map<String, Object> data) {
    ClientSingleton.toLog(getClass().getSimpleName(), "onAction action=" + action + " data=" + data);
    SessionInfo sessionInfo = null;
    if (data != null) {
      sessionInfo = (SessionInfo) data.get("sessionInfo");
    }

    if (action.equals(Constants.PHONE_DEVICE_ADDED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      Notification.getInstance(this).addNotification( ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true,"notification/device_connected.png",0);

    } else if (action.equals(Constants.PHONE_DEVICE_REMOVED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      Notification.getInstance(this).addNotification( ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true, "notification/device_disconnected.png",1);

    } else if (action.equals(Constants.LINE_UNAVAILABLE_ERROR)) {
      // Only a non-null device name sets the property; the alert itself comes from the property's
      // listener.
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      if (deviceInfo != null) {
        lineUnavailableError.set(deviceInfo);
      }
    } else if (action.equals(Constants.ASSISTANT_STATE_DIALING)) {
      // Dialing shows the assistant line in its connecting form.
      addAssistantLine(false);
    } else if (action.equals(Constants.ASSISTANT_STATE_CONNECTED)) {
      assistantStateChanged("assistant_state_connected");
    } else if (action.equals(Constants.ASSISTANT_HIDE_NITIFICATION)) {
      Notification.getInstance(MainViewSceneController.this).closeNotification();
    } else if (action.equals(Constants.ASSISTANT_STATE_NO_ANSWERED)) {
      removeAssistantLine();
      assistantStateChanged("assistant_state_no_answered");
    } else if (action.equals(Constants.ASSISTANT_STATE_EXCEPTION)) {
      removeAssistantLine();
      assistantStateChanged("assistant_state_exception");
    } else if (action.equals(Constants.ASSISTANT_STATUS_UNREGISTERED) || action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      // Long device names are cut to 30 characters plus "..."; a 45-character name keeps its first
      // 30.
      if (deviceInfo != null && deviceInfo.length() > 30) {
        deviceInfo = deviceInfo.substring(0, 30) + "...";
      }

      //open notification
      if (action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
        Notification.getInstance(MainViewSceneController.this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true, "notification/phone_connected.png");
      } else {
        Notification.getInstance(MainViewSceneController.this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true, "notification/phone_disconnected.png");

        // On unregistration the menu status icon is refreshed.
        String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
        fx_imgTabMenu.setImagePath(imagePath);
      }

      // The menu pane updates its assistant device view.
      if (tabTabMenuController != null) {
        tabTabMenuController.setAssistanceDeviceState();
      }
    } else if (action.equals(Constants.SHARE_DESKTOP)) {
      // Minimises the window, hides the call notification and shows the share-desktop pane.
      ClientSingleton.getInstance().setIconified(true);
      getCallNotificationPane().setShowing(null, false);
      showShareDesktopPane();
    } else if (action.equals(Constants.OPEN_SESSION)) {
      openSession(data);
    } else if (action.equals(Constants.OPEN_PROFILE_EDITOR)) {
      ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
      if (contactInfo != null) {
        sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
        // From the compact layout, the layout is switched first and the editor opens 500 ms later,
        // once the chat pane exists.
        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
          switchViewMode();
          final SessionInfo si = sessionInfo;
          TimerExecutor.getInstance().setMyAction(() -> openChatSession(si, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true)).startWithDelayInGUIThread(500);
        } else {
          openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true);
        }
      }
    } else if (action.equals(Constants.DISMISS_SHARE_DESKTOP)) {
      // If the desktop is being shown it is stopped. Otherwise the share-desktop pane is hidden
      // and, with a call active, the window is raised again after 300 ms if that call is still
      // active.
      if (isShareDesktopPaneShowing()) {
        getVideoProcessor().setShowingDesktop(false);
      } else {
        hideShareDesktopPane();

        LineInfo lineInfo = AudioCaller.getActiveLine();
        if (lineInfo != null) {
          TimerExecutor.getInstance()
                  .setMyAction(() -> {
                    if (AudioCaller.getActiveLine() != null) {
                      ClientSingleton.getInstance().showWindow();
                    }
                  }).startWithDelayInGUIThread(300);
        }
      }
    } else if (action.equals(Constants.RESIZE_TABS_PANE)) {
      // Toggles the tab column. At full TABS_PANE_WIDTH it hides, unless full-screen video is on;
      // at any other width it shows.
      if (fx_spProfileListTab.getMaxWidth() == Constants.TABS_PANE_WIDTH) {

        if (!ClientSingleton.getInstance().isFullVideoScreenMode()) {
            hideTabsPane();
        }
      } else {
        showTabsPane();
      }
    } else if (action.equals(Constants.OPEN_CALL_DETAILS)) {
        // The call details of a message and the activity of a line both open in the profile
        // column.
        MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
        openCallDetail(messageInfo);


    } else if (action.equals(Constants.OPEN_CALL_ACTIVITY)) {
        LineInfo lineInfo = (LineInfo) data.get("lineInfo");
        openCallDetail(lineInfo);

    } else if (action.equals(Constants.START_VIDEO)) {
      // Starts video for the given line; a payload without a line does nothing.
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      if (lineInfo != null) {
        try {
          // Own video is flagged first, since openVideoPane and dividerClosed read this flag.
          ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, true);
          if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
              switchViewMode();
          }
          // The divider is set only when the split is already visible: the video side opens when
          // the line's session is the open chat, and the divider moves to its start otherwise.
          if (fx_ChatSplit.isVisible()) {
            final SessionInfo sessionInfo1 = lineInfo.getSessionInfo();
            if (sessionInfo1 != null) {
              if (chatPaneController.equalsCurrentSessionInfo(sessionInfo1)) {
                myChatVideoSplitPaneSlider.moveDividerToEndPosition();
              } else {
                myChatVideoSplitPaneSlider.moveDividerToStartPosition();
              }
            }
          }
          if (videoPaneController != null) {
            videoPaneController.setLineInfo(lineInfo);
          }
          // A connector must be present here.
          ClientSingleton.getInstance().getClientConnector().get().startVideo();
          ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO startVideo");
          // Without focus, a video notification pane is added so the user can see the call.
          if (!ClientSingleton.getInstance().isFocused()) {
            getCallNotificationPane().addVideoPane(lineInfo);
          }
          ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO TimerExecutor.getInstance()");

          // After one second, capture starts if it has not already started.
          TimerExecutor.getInstance().setMyAction(() -> {
            // start capturing if it has not been started yet
            ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO isCapturing = " + getVideoProcessor().isCapturing());
            if (!getVideoProcessor().isCapturing()) {
                getVideoProcessor().setCapturing(true);
            }
          }).startWithDelay(1000);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      getCallNotificationPane().onRecordCall(lineInfo, (Boolean) data.get("isRecording"));
      // The line's pane is found by an equal hashCode value.
      ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane ->
        linePane.getLineInfo() != null && lineInfo.hashCode() == linePane.getLineInfo().hashCode()).findAny().ifPresent(LineInfoPane::onRecordCall);

    } else if (action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      getCallNotificationPane().setTranscribeState(lineInfo, (Boolean) data.get("isTranscribe"));
      Optional<LineInfoPane> lineInfoPane = ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane ->
                      linePane.getLineInfo() != null && lineInfo.hashCode() == linePane.getLineInfo().hashCode()).findAny();
      lineInfoPane.ifPresent(linePane -> linePane.setTranscribeState(lineInfo.isTranscribing()));
    } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE) || action.equals(IntentConstants.MUTE_LINE_WITHOUT_USB_NOTIFICATION)) {
        // Mute goes to the notification, to every line pane whose line is in state 3, 4, 5, 10 or
        // 16, and to the share-desktop pane. Only LINE_INFO_MUTE_LINE also sends the mute; the
        // other action only updates the views.
        getCallNotificationPane().onMute();
        ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane -> linePane.getLineInfo() != null &&
          (linePane.getLineInfo().getState() == 3 || linePane.getLineInfo().getState() == 5 ||
            linePane.getLineInfo().getState() == 4 || linePane.getLineInfo().getState() == 10 ||
            linePane.getLineInfo().getState() == 16)).forEach(LineInfoPane::onMute);
        if (shareDesktopPane != null)
          shareDesktopPane.onMute();
        if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
          ClientSingleton.getInstance().sendMute();
        }
    } else if (action.equals(Constants.OPEN_PROFILE)) {
      // A contact opens its session with the profile; without a contact, a group session opens the
      // group viewer.
      ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
      if (contactInfo != null) {
        openSession(contactInfo, -1, Constants.OPEN_SESSION_WITH_PROFILE);
      } else {
        if (sessionInfo != null && sessionInfo.isGroup()) {
          openGroupViewer(sessionInfo);
        }
      }
    } else if (action.equals(Constants.DO_NOT_DISTURB_) || action.equals(Constants.DO_NOT_DISTURB)) {
      // Updates the mute mark of the session's row.
      if (tabSessionsController != null) {
        if (sessionInfo != null)
          tabSessionsController.setMute(sessionInfo);
      }
    } else {
      if (data.containsKey("messageInfo")) {
        MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");

        // Type 14 is skipped, and only statuses 1 or 12 count. When the session needs a
        // notification one is raised unless the session's nodisturb property is true. Otherwise
        // the user is looking at that chat, so the message is marked read at once and the row
        // refreshed.
        if (messageInfo.getType() != 14 && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
          Optional<SessionInfo> optional = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
          optional.ifPresent(mSessionInfo -> {
            if (needNotification(mSessionInfo)) {

              boolean noDisturb = mSessionInfo.getProperty("nodisturb") != null && (boolean) mSessionInfo.getProperty("nodisturb");
              if (!noDisturb) {
                Notification.getInstance(MainViewSceneController.this).addNotification(messageInfo);
              }
            } else {
              Optional<ClientConnector> connector = ClientSingleton.getInstance().getClientConnector();
              connector.ifPresent(clientConnector -> {
                clientConnector.sendRead(mSessionInfo);
                if (tabSessionsController != null) {
                  tabSessionsController.updateHandler(mSessionInfo, 1);
                }
              });
            }
          });
        }
      }
    }
  }

  /**
   * Created on first use, with this controller as its new-messages callback.
   */
  private CallNotificationPane getCallNotificationPane() {
    ClientSingleton.toLog(getClass().getSimpleName(), "getCallNotificationPane=" + callNotificationPane);
    if (callNotificationPane == null) {
      callNotificationPane = new CallNotificationPane(getVideoProcessor(), this);
      callNotificationPane.setCheckNewMessagesNotification(this);
    }
    return callNotificationPane;
  }

  //Updates the chat after loading messages list for session
  public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo, String lastAction) {
    // Loaded messages are applied only if the chat still shows that session.
    if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
      chatPaneController.messagesLoaded(list, lastAction);
    }
  }

  /**
   * Loaded messages go to the chat if it shows that session and are then marked read; otherwise
   * the unread badges are recounted. The sessions list reloads in every case.
   */
  public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo) {
    if (chatPaneController != null) {
      if (chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onMessagesLoaded " + list.size());
        chatPaneController.messagesLoaded(list);
        sendRead(false);
      } else {
        checkNewMessages();
      }
    }
    if (tabSessionsController != null) {
      tabSessionsController.updateList();
    }
  }

    /**
     * A type 14 message also resets the chat state, and only other types update the visible
     * sessions or calls list. Badges are recounted every time.
     */
    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            if (messageInfo.getType() == 14) {
                chatPaneController.setState();
            }
            chatPaneController.onMessageRemoved(sessionInfo, messageInfo);
        }
        checkNewMessages();
        if (messageInfo.getType() != 14) {
            if (currentTab == MainViewModel.TAB_SESSION) {
                tabSessionsController.onMessageRemoved(sessionInfo);
            } else if (currentTab == MainViewModel.TAB_CALLS) {
                tabCallsController.onCallRemoved(sessionInfo);
            }
        }
    }

    /**
     * Updates the message in the chat and recounts the badges.
     */
    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null) {
            chatPaneController.onMessageUpdated(sessionInfo, messageInfo);
        }
        checkNewMessages();
    }

    /**
     * Null session or message does nothing.
     */
    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (sessionInfo == null || messageInfo == null) {
            return;
        }
        // In the chat layout, messages other than type 14 are added to the chat and marked read
        // only if the window is focused; type 14 goes to receivedMassageOnTyping on the GUI
        // thread.
        if (currentViewMode.get() == Constants.VIEW_MODE_WITH_CHAT) {
            if (messageInfo.getType() != 14) {
                if (chatPaneController != null) {
                    // On IndexOutOfBoundsException the add is retried once after 500 ms, and a
                    // second failure rebuilds the chat list.
                    try {
                        chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                    } catch (IndexOutOfBoundsException e) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message e : " + e.getMessage());
                        TimerExecutor.getInstance().setMyAction(() -> {
                            try {
                                chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                            } catch (IndexOutOfBoundsException ex) {
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message : " + ex.getMessage());
                                chatPaneController.refreshList();
                            }
                        }).startWithDelay(500);
                    }
                }
                sendRead(true);
            } else if (chatPaneController != null) {
                ClientSingleton.getInstance().runLater(() -> chatPaneController.receivedMassageOnTyping(sessionInfo, messageInfo));
            }
        }

        // A type 8 message stops own capture when the active line has video, copies the call
        // recording and updates a visible calls list. Other messages update the sessions list when
        // no search text is typed and the session has messages.
        if (messageInfo.getType() == 8) {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null && (lineInfo.isVideoEnabled() || ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo))) {
                getVideoProcessor().setCapturing(false);
            }
            makeCallRecordCopy(messageInfo);
            if (currentTab == MainViewModel.TAB_CALLS) {
                tabCallsController.onNewCall(sessionInfo);
            }
        } else if (tabSessionsController != null
                && getInputTextFromSearch().isEmpty()
                && sessionInfo.getMessages().size() > 0) {
            tabSessionsController.onMessageReceivedOrUpdated(sessionInfo, messageInfo);
        }

        // Finally a notification is considered for messages with status 1 or 12 in a session the
        // user is not looking at.
        boolean isCheckNewMessages = needNotification(sessionInfo);
        if (isCheckNewMessages && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
            // Bit 0x02 of the code marks a mention. A mention overrides session mute and both
            // group settings, while client state 3 suppresses everything. For example, a mention
            // in a muted session still notifies unless the state is 3.
            boolean hasMention = (messageInfo.getCode() & 0x02) != 0;
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), " isSessionMuted = "  + ClientSingleton.getInstance().isSessionMuted(sessionInfo)
                        + " isDisableGroupOutgoingNotification = " + ClientSingleton.getInstance().isDisableGroupOutgoingNotification(sessionInfo, messageInfo)
                        + " isDisableGroupChatNotification = " + ClientSingleton.getInstance().isDisableGroupChatNotification(sessionInfo, messageInfo));
            }
            if (ClientSingleton.getInstance().getCurrentClientState() != 3
                    && (hasMention
                    || (!ClientSingleton.getInstance().isSessionMuted(sessionInfo)
                    && !ClientSingleton.getInstance().isDisableGroupOutgoingNotification(sessionInfo, messageInfo))
                    && !ClientSingleton.getInstance().isDisableGroupChatNotification(sessionInfo, messageInfo))) {
                addNotification(sessionInfo, messageInfo);
            }
        }
    }
   
    /**
     * Posts the notification on the GUI thread.
     */
    private void addNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> Notification.getInstance(this).addNotification(messageInfo));
    }

    /**
     * A null session does nothing, and events not listed below are ignored.
     */
    public void onSessionEventReceived(SessionInfo sessionInfo, int event) {
        if (sessionInfo == null) {
            return;
        }
        // Event 7: with any item selected, the selection is cleared and the session removed from
        // the visible list. The chat list refreshes 500 ms later.
        if (event == 7) {
            if (getSelectedItemId().isPresent()) {
                clearSelection();
                if (currentTab == MainViewModel.TAB_SESSION) {
                    if (tabSessionsController != null) {
                        tabSessionsController.onRemoveSession(sessionInfo);
                    }
                } else if (currentTab == MainViewModel.TAB_CALLS) {
                    tabCallsController.onRemoveSession(sessionInfo);
                }
            }
            TimerExecutor.getInstance().setMyAction(() -> {
                    if (chatPaneController != null) {
                        chatPaneController.refreshList(-1);
                    }
                    }).startWithDelay(500);
        } else if (event == 1 || event == 4) {
            // Events 1 and 4 rename the rows in both lists.
            ClientSingleton.getInstance().runLater(() -> {
                if (tabSessionsController != null) {
                    tabSessionsController.setNewName(sessionInfo);
                }
                if (tabCallsController != null) {
                    tabCallsController.setNewName(sessionInfo);
                }
            });
        } else if (event == 101) {
            // Event 101 refreshes the rows and recounts the badges.
            updateSessionsTabs(sessionInfo);
            checkNewMessages();
        }
    }

    /**
     * Copies a call recording into the user's save folder. Nothing happens when the message has no
     * activity file.
     */
    private void makeCallRecordCopy(MessageInfo messageInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getActivity()=" + messageInfo.getActivity());
        if (messageInfo.getActivity() == null || messageInfo.getActivity().getFile() == null || messageInfo.getActivity().getFile().isEmpty()) {
            return;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getContent()=" + messageInfo.getContent());
        // The target name is caller_called_HHmmss.wav, built from the message time. A call at
        // 14:05:09 between 101 and 202 gives 101_202_140509.wav. If parsing fails, the recording's
        // own file name is used.
        final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String fName = sdf.format(new Date(messageInfo.getTime()));
        final String recordFile = messageInfo.getActivity().getFile();
        final File callRecordFile = new File(recordFile);

        AtomicReference<String> fileName = new AtomicReference<>(callRecordFile.getName());
        try {
            Pair<String, String> pair = JsonMessageParser.getCallerCalled(messageInfo);
            String stringBuilder = pair.getKey() +
                    "_" + pair.getValue() +
                    "_" + fName + ".wav";
            fileName.set(stringBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile=" + callRecordFile + " fileName=" + fileName);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile.exists()=" + callRecordFile.exists());
        // Nothing is copied when the recording path exists locally. Otherwise the file is fetched
        // only when saving is enabled and a save path is set.
        if (!callRecordFile.exists()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                Map localProperties = clientConnector.getProperties();

                boolean isSaveCallRecords = false;
                if (localProperties.get(Constants.SAVE_CALL_RECORDS) != null) {
                    isSaveCallRecords = (Boolean) localProperties.get(Constants.SAVE_CALL_RECORDS);
                }
                if (!isSaveCallRecords) {
                    return;
                }
                if (localProperties.get(Constants.SAVE_CALL_RECORDS_PATH) == null) {
                    return;
                }
                clientConnector.getRecord(recordFile, new FileTransferListener() {
                    @Override
                    public void transferStarted(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferProgress(FileInfo fileInfo) {
                    }

                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        // Runs when the transfer ends; without a local file nothing is written.
                        File file = null;
                        try {
                            file = clientConnector.getFile(fileInfo);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        if (file == null) {
                            return;
                        }
                        // Target folder: the save path plus a yyyy-MM-dd subfolder made from the
                        // message time, created if missing.
                        StringBuilder stringBuilderPath = new StringBuilder(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String fName = sdf.format(new Date(messageInfo.getTime()));
                        stringBuilderPath.append(File.separator).append(fName);

                        Path path = Paths.get(stringBuilderPath.toString());
                        try {
                            Path path1 = Files.createDirectories(path);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy path1=" + path1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File newFile = new File(stringBuilderPath.toString(), fileName.get());
                        // The resolved target must stay inside that dated folder. A name whose
                        // caller or called part leads elsewhere, for example through "..", is
                        // logged and skipped.
                        Path basePath = path.toAbsolutePath().normalize();
                        if (!newFile.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy invalid file name=" + fileName.get());
                            return;
                        }
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy newFile=" + newFile);
                        try (FileInputStream fis = new FileInputStream(file);
                             FileOutputStream fos = new FileOutputStream(newFile)) {
                            // Copies the file in 4 KB chunks; both streams close on exit, and
                            // errors are printed.
                            byte[] b = new byte[4096];
                            for (int n; (n = fis.read(b)) != -1; ) {
                                fos.write(b, 0, n);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        // The notification pane shows the line's new identity.
        getCallNotificationPane().identityChanged(lineInfo);
    }

    /**
     * Updates the call, video and tab views after a line changes its state.
     * @param lineInfo - line whose state has changed.
     */
    @Override
    public void setLineViewState(LineInfo lineInfo) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 1 lineInfo=" + lineInfo + " state=" + lineInfo.getState() + " ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo) + " fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        // Any line outside states 0, 8 and 18 hides the assistant line.
        if (lineInfo.getState() != 8
                && lineInfo.getState() != 0
                && lineInfo.getState() != 18) {
            if (!fx_vbAssistantLine.getChildren().isEmpty()) {
                removeAssistantLine();
            }
        }

        // The ringtone mute only applies while a line is in state 2, so any other state resets it.
        if (lineInfo.getState() != 2 && isRingtoneMuted()) {
            setRingtoneMuteState(false);
        }

        switch (lineInfo.getState()) {
            case 0:
            case 8:
            case 18:
                // End-of-line handling. The video side closes and, if the video pane had a line,
                // video state is cleared and the compact layout restored when it was left for this
                // call. Capture stops, the tab column is shown, and share-desktop is hidden, with
                // the window raised after 300 ms if it was showing. The contact list view closes
                // and the menu state refreshes.
                if (myChatVideoSplitPaneSlider != null && !myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
                if (videoPaneController != null && videoPaneController.getLineInfo() != null) {
                    videoPaneController.setLineInfo(null);
                    getVideoProcessor().clearDesktopShowing();
                    ClientSingleton.getInstance().clearFullVideoScreen();
                    if (lastViewPaneMode == Constants.VIEW_MODE_WITHOUT_CHAT) {
                        currentViewMode.set(lastViewPaneMode);
                        lastViewPaneMode = -1;
                    }
                }

                getVideoProcessor().setCapturing(false);
                if (fx_spProfileListTab.getMaxWidth() != Constants.TABS_PANE_WIDTH) {
                    showTabsPane();
                }
                boolean isShareDesktopShowing = false;
                if (shareDesktopPane != null) {
                    isShareDesktopShowing = shareDesktopPane.isShowing();
                }
                hideShareDesktopPane();
                if (isShareDesktopShowing) {
                    TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelayInGUIThread(300);
                }
                ClientSingleton.getInstance().closeContactListView();
                setClientStateInMenuTab();
                // When one working line remains, the pane of each still-working line is redrawn.
                if (AudioCaller.getWorkingLinesCount() == 1) { // is last working line
                    fx_vbActiveLines.getChildren().stream().filter(node -> {
                        if (node instanceof LineInfoPane) {
                            LineInfoPane lineInfoPane = (LineInfoPane) node;
                            LineInfo lineInfo1 = lineInfoPane.getLineInfo();
                            return lineInfo1 != null
                                    && lineInfo1.getState() != 0
                                    && lineInfo1.getState() != 18
                                    && lineInfo1.getState() != 8;

                        }
                        return false;
                    }).forEach(node -> ((LineInfoPane) node).invalidateLinePane());
                }
                break;
            case 3:
                // State 3 with two working lines in the compact layout redraws the pane of the
                // line in state 4.
                if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT
                        && AudioCaller.getWorkingLinesCount() == 2){
                    ClientSingleton.getInstance().getLineInfoPanes().stream()
                            .filter(lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4)
                            .findAny().ifPresent(LineInfoPane::invalidateLinePane);
                }
                // With own video on, the layout is saved for restoring later. The session opens
                // when the window is focused; in the chat layout this happens only when nothing is
                // selected. The video divider is set and capture starts.
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    lastViewPaneMode = currentViewMode.get();
                    if (ClientSingleton.getInstance().isFocused()
                            && lineInfo.getSessionInfo() != null) {
                        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                            openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                        } else {
                            if (getSelectedItemId().isEmpty()) {
                                openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                            }
                        }
                    }
                    if (fx_ChatSplit.isVisible()) {
                        openVideoPane(lineInfo);
                    }
                    if (videoPaneController != null) {
                        getVideoProcessor().setOutputFrameSize();
                        videoPaneController.setCapturing();
                        videoPaneController.setLineInfo(lineInfo);
                    }

                } else {
                    // Without video, the session opens 100 ms later when OPEN_CHAT_AFTER_ANSWER is
                    // true.
                    ClientSingleton.getInstance().getBooleanProperty(Constants.OPEN_CHAT_AFTER_ANSWER).ifPresent(b -> {
                        if (b) {
                            if (lineInfo.getSessionInfo() != null) {
                                TimerExecutor.getInstance().setMyAction(
                                        () -> openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE))
                                        .startWithDelayInGUIThread(100);
                            }
                        }
                    });
                }
                break;
        }
        // The numpad updates its mode for the new call state.
        if (currentTab == MainViewModel.TAB_NUMPAD) {
            tabNumpadController.setNumpadMode();
        }
        // Then the assistant line and the call notification are checked against the new state.
        checkForAssistantDevice();
        switchCallNotificationVisibility(lineInfo);
    }

    /**
     * With an incoming call present, every active line is evaluated again; otherwise only the
     * active one is.
     */
    public void switchCallNotificationVisibility() {
        if (AudioCaller.getIncomingCallLine() != null) {
            List<LineInfo> lineInfos = AudioCaller.getActiveLines();
            if (!lineInfos.isEmpty()) {
                lineInfos.forEach(this::switchCallNotificationVisibility);
            }
        } else {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                switchCallNotificationVisibility(lineInfo);
            }
        }
    }

    // Shows or hides the call notification for the line depending on view mode, focus and fullscreen state
    private void switchCallNotificationVisibility(LineInfo lineInfo) {
        // The taskbar call indicator is updated on every call.
        ClientSingleton.getInstance().updateCallTaskbarIndicator();
        if (lineInfo != null && lineInfo.getState() == 2) {
            ClientSingleton.toLog(getClass().getSimpleName(), "SwitchCallNotificationVisibility callNotificationPane == null="
                    + (getCallNotificationPane() == null) + " chatPaneController.isCallPanesVisible()="
                    + (chatPaneController == null ? "null" : Boolean.valueOf(chatPaneController.isCallPanesVisible()))
                    + " ClientSingleton.getInstance().isOpenedPopupsListEmpty()=" + ClientSingleton.getInstance().isOpenedPopupsListEmpty()
                    + "\nCallBasePane.getIncomingNotificationMode()=" + ClientSingleton.getInstance().getCallViewNotificationMode()
                    + "\nClientSingleton.getInstance().getParentWindow().isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused()
                    + "\nvideoProcessor.isDesktopShowing()=" + getVideoProcessor().isDesktopShowing() + " lineInfo = " + lineInfo);
        }
        // With a line and at least one working line: the compact layout shows the notification
        // only when unfocused and the mode is not 2. The chat layout shows it when
        // needNotification agrees, except for lines in state 1 or 2 under mode 2. A full-screen
        // viewer on the call screen suppresses it. A hidden notification also makes the line panes
        // apply the layout again.
        if (lineInfo != null && AudioCaller.getWorkingLinesCount() != 0) {
            ClientSingleton.toLog(getClass().getSimpleName(), "switchCallNotificationVisibility lineInfo.getState() = " + lineInfo.getState()
                    + " currentViewMode.get()=" + currentViewMode.get());
            boolean isSetShowing;
            if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                if (getCallViewNotificationMode() == 2) {
                    isSetShowing = false;
                } else {
                    isSetShowing = !ClientSingleton.getInstance().isFocused();
                }
            } else if ((lineInfo.getState() != 2 && lineInfo.getState() != 1) || getCallViewNotificationMode() != 2) {
                isSetShowing = needNotification(lineInfo.getSessionInfo());
            } else {
                isSetShowing = false;
            }
            if (isSetShowing && ClientSingleton.getInstance().isFullscreenViewerOnCallScreen()) {
                isSetShowing = false;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "switchCallNotificationVisibility isFocused()="
                    + ClientSingleton.getInstance().getParentWindow().isFocused() + " isSetShowing=" + isSetShowing
                    + " fullscreenViewerOnCallScreen=" + ClientSingleton.getInstance().isFullscreenViewerOnCallScreen());
            if (isSetShowing) {
                getCallNotificationPane().showCallNotification(lineInfo);
            } else {
                getCallNotificationPane().setShowing(lineInfo, false);
                switchLinesViewMode();
            }
            return;
        }
        // With no working lines the notification is hidden.
        getCallNotificationPane().setShowing(lineInfo, false);
    }

    /**
     * True when the user cannot be looking at the session's chat: null session, unfocused window,
     * a web page or browser view shown in the content area, or no chat pane. Otherwise it is true
     * only if the chat shows another session.
     */
    private boolean needNotification(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return true;
        }
        boolean isSetShowing = false;
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "needNotification sessionInfo=" + sessionInfo
                    + " ClientSingleton.getInstance().isFocused() : " + ClientSingleton.getInstance().isFocused() + " getCurrentClientState = " + ClientSingleton.getInstance().getCurrentClientState());
        }
        if (!ClientSingleton.getInstance().isFocused() || (browser != null && fx_spWithWebView.getChildren().contains(browser)) || (isJXBrowserExists() && JXBrowserHelper.getInstance().isBrowseInitiated() && fx_spWithWebView.getChildren().contains(JXBrowserHelper.getInstance().getBrowserView()))) {
            isSetShowing = true;
        } else if (chatPaneController != null) {
            isSetShowing = !chatPaneController.equalsCurrentSessionInfo(sessionInfo);
        } else {
            isSetShowing = true;
        }
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "needNotification : " + isSetShowing);
        }
        return isSetShowing;
    }

    /**
     * Newest line on top at index 0; a pane already shown is not added again.
     */
    public void addToActiveLines(LineInfoPane lineInfoPane) {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines 1 lineInfo=" + lineInfoPane.getLineInfo() + " lines =  " + fx_vbActiveLines.getChildren().size());
        }
        addPaneToParent(fx_vbActiveLines, lineInfoPane, 0);
        fx_spActiveLines.layout();
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines 2 lineInfo=" + lineInfoPane.getLineInfo() + " lines =  " + fx_vbActiveLines.getChildren().size());
        }
    }

    /**
     * Rebuilds parkLines from the slot contacts and shows them on the GUI thread. Without a
     * connector the list stays empty.
     */
    public void initParkLines() {
        parkLines.clear();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            parkLines = ClientSingleton.getInstance().getContactInfoStream().filter(ContactInfo::isSlot).map(ParkingLinePane::new).collect(Collectors.toList());

            ClientSingleton.toLog(getClass().getSimpleName(), "initParkLines parkLines=" + parkLines);
            ClientSingleton.getInstance().runLater(this::addToParksLines);
        });

    }

    /**
     * The pane is created and attached only once.
     */
    private void addAssistantLine(boolean isConnected) {
        if (assistantLinePane == null) {
            assistantLinePane = new AssistanceLinePane();
        }

        if (!fx_vbAssistantLine.getChildren().contains(assistantLinePane)) {
            addPaneToParent(fx_vbAssistantLine, assistantLinePane);
        }

        // false shows "connecting via" the SIP device without a call button; true shows "connected
        // via" the connected device, or a generic text when none is known, with a call button.
        if (!isConnected) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getSIPDevice();
                assistantLinePane.setContactStateTitle(ClientSingleton.getInstance().getString("connecting_via") + " " + assistantSipDevice);
                assistantLinePane.removeCallButton();

            });

        } else {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getConnectedDeviceInfo();
                String text = "";
                if (assistantSipDevice != null) {
                    text = ClientSingleton.getInstance().getString("connected_via") + " " + assistantSipDevice;
                } else {
                    text = ClientSingleton.getInstance().getString("call_detail_connected");
                }
                assistantLinePane.setContactStateTitle(text);
                assistantLinePane.addCallButton();
            });
        }
    }

    /**
     * Detaches the assistant line if it exists.
     */
    private void removeAssistantLine() {
        if (assistantLinePane != null) {
            fx_vbAssistantLine.getChildren().remove(assistantLinePane);
        }
    }

    /**
     * Redraws the parked list from parkLines, showing only panes in state 8, with the heading
     * label on top when any are shown. clear() also removes the label, so it is added back each
     * time.
     */
    public void addToParksLines() {
        fx_vbParksLines.getChildren().clear();
        for (ParkingLinePane parkingLinePane : parkLines) {
            if (parkingLinePane.getState() == 8) {
                addPaneToParent(fx_vbParksLines, parkingLinePane);
            }
        }
        if (!fx_vbParksLines.getChildren().isEmpty() && !fx_vbParksLines.getChildren().contains(fx_lbParks)) {
            fx_vbParksLines.getChildren().add(0, fx_lbParks);
            fx_lbParks.setText(ClientSingleton.getInstance().getString("contacts_parking"));

        }
    }

    /**
     * Detaches the pane and lays out the scroll pane again.
     */
    public void removeFromActiveLines(LineInfoPane lineInfoPane) {
        fx_vbActiveLines.getChildren().remove(lineInfoPane);
        fx_spActiveLines.layout();
    }


    /**
     * Throws MissingResourceException for an unknown key, as ResourceBundle does.
     */
    public String getString(String name) {
        return resources.getString(name);
    }


    private void setClientStateInMenuTab() {
        setClientStateInMenuTab(ClientSingleton.getInstance().getCurrentClientState());
    }

    /**
     * States 4 and 1 remove the assistant line. The menu pane and icon are updated only while the
     * menu tab is shown.
     */
    private void setClientStateInMenuTab(int state) {
        if (state == 4 || state == 1) {
            removeAssistantLine();
        }
        if (tabTabMenuController != null && this.currentTab == MainViewModel.TAB_MENU) {
            tabTabMenuController.setClientState(state);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
                fx_imgTabMenu.setImagePath(imagePath);
            });

        }
    }

    @Override
    public boolean isNeedNotifyOnNewMessage(SessionInfo sessionInfo) {
        return needNotification(sessionInfo);
    }

    /**
     * Only signals. The count runs 500 ms after the last signal, so a burst of messages collapses
     * into one recount.
     */
    @Override
    public void checkNewMessages() {
        notificationObserver.onNext(true);
    }

    @Override
    public void invalidateCallsNewMessages() {
        checkNewMessages();
    }

    @Override
    public void invalidateSessionsNewMessages() {
        checkNewMessages();
    }

    /**
     * true switches the chat to its simple view; false switches it back only if it is currently
     * simple.
     */
    private void setChatSimpleView(boolean mode) {
        if (chatPaneController != null) {
            if (!mode) {
                if (chatPaneController.isSimpleViewMode()) {
                    chatPaneController.setSimpleViewMode(false);
                }
            } else {
                chatPaneController.setSimpleViewMode(true);
            }
        }
    }

    /**
     * Reuses one group viewer and asks it for the node of this session.
     */
    private void openGroupViewer(SessionInfo sessionInfo) {
        if (groupProfileViewController == null) {
            groupProfileViewController = new GroupProfileViewController(resources,this);
        }
        Node node = groupProfileViewController.getNode(sessionInfo);
        if (fx_ProfilesView.getChildren().isEmpty()) {
            openProfileView(node);
        } else if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node child = fx_ProfilesView.getChildren().get(0);
            // The column is replaced unless it already holds the group viewer and the viewer's
            // session id, read after getNode, differs from this session's.
            if (!"GroupProfileViewController".equals(child.getId()) || sessionInfo.getSessionId().equals(groupProfileViewController.getSessionId())) {
                openProfileView(node);
            }
        } else {
            closeProfileView();
        }
    }


    /**
     * Reuses one profile viewer. Errors while filling it are printed, and its node is shown
     * anyway.
     */
    private void openProfileViewer(ContactInfo contactInfo) {
        if (profileViewController == null) {
            profileViewController = new ProfileViewController(resources, this);
        }
        try {
            profileViewController.initProfileViewer(contactInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openProfileView(profileViewController.getNode());
    }

    /**
     * Kept in a field so that stopPlayerInCallDetailsViewController can stop its player later.
     */
    private void openCallDetail(MessageInfo messageInfo) {
        callDetailsViewController = new CallDetailsViewController(resources, messageInfo, this);
        openProfileView(callDetailsViewController.getNode());
    }

    @Override
    public void stopPlayerInCallDetailsViewController() {
        if (callDetailsViewController != null) {
            callDetailsViewController.stopPlaying();
        }
    }

    /**
     * null clears the group header. A header is added only when none is shown, so a second one is
     * ignored until the slot is cleared; the selection header and footer below follow the same
     * rule.
     */
    @Override
    public void setContactsGroupView(ContactHeaderCellView contactHeaderCellView) {
        ClientSingleton.getInstance().runLater(() -> {

            if (contactHeaderCellView == null) {
                fx_ContactsGroupName.getChildren().clear();
            } else if (fx_ContactsGroupName.getChildren().isEmpty()) {
                fx_ContactsGroupName.getChildren().add(contactHeaderCellView);
            }
        });
    }

    @Override
    public void setSelectionHeader(Pane pane) {
        if (pane == null) {
            fx_SelectionHeader.getChildren().clear();
        } else if (fx_SelectionHeader.getChildren().isEmpty()) {
            fx_SelectionHeader.getChildren().add(pane);
        }
    }

    @Override
    public void setSelectionFooter(Pane pane) {
        if (pane == null) {
            fx_SelectionFooter.getChildren().clear();
        } else if (fx_SelectionFooter.getChildren().isEmpty()) {
            fx_SelectionFooter.getChildren().add(pane);
        }
    }

    /**
     * Shows the activity of a live line in the profile column.
     */
    private void openCallDetail(LineInfo lineInfo) {
        CallActivityViewController callActivityViewController = new CallActivityViewController(this,lineInfo);
        openProfileView(callActivityViewController.getNode());
    }

    /**
     * Replaces the content of the right column. The old node's call-activity listener and height
     * binding are released, the new node's height is bound to the column, and the column width is
     * set to PROFILE_VIEW_WIDTH.
     */
    private void openProfileView(Node pane) {
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
        if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node node = fx_ProfilesView.getChildren().get(0);
            if (node instanceof Pane) {
                ((Pane) node).prefHeightProperty().unbind();
            }
        }
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, pane);
        if (pane instanceof Pane) {
            ((Pane) pane).prefHeightProperty().bind(fx_ProfilesView.heightProperty());
        }
        if (fx_ProfilesView.getMaxWidth() != Constants.PROFILE_VIEW_WIDTH) {
            fx_ProfilesView.setMaxWidth(Constants.PROFILE_VIEW_WIDTH);
        }
        if (myProfileSplitPaneSlider == null) {
            initProfileSplitPane();
        }
        // A closed profile divider is opened to give the column that width. For a 1000 px chat
        // area and a 300 px profile width the divider goes to 0.7; before layout, when the width
        // is 0, a 0.47 share is used.
        if (!myProfileSplitPaneSlider.isAimContentVisible()) {
            double rightPos = fx_hbChatPane.getWidth() != 0 ? Constants.PROFILE_VIEW_WIDTH / fx_hbChatPane.getWidth() : 0.47;
            double leftPos = 1 - rightPos;
            myProfileSplitPaneSlider.moveDivider(true, leftPos, Constants.PROFILE_VIEW_WIDTH);
            if (videoPaneController != null && !videoPaneController.getCurrentInfoMode()) {
                videoPaneController.setInfoPaneImages(0);
            }
        }
        if (chatPaneController != null) {
            chatPaneController.clearInfoPaneImages();
        }

    }




    /**
     * Does nothing before the profile slider exists.
     */
    private void closeProfileView() {
        if (myProfileSplitPaneSlider == null) {
            return;
        }
        if (!fx_ProfilesView.getChildren().isEmpty()) {
            String id = fx_ProfilesView.getChildren().get(0).getId();
            // A column holding anything other than a profile or group profile (details, history,
            // an editor or activity) is not closed; it is replaced by the profile of the open
            // chat.
            if (!"ProfileViewController".equals(id) && !"GroupProfileViewController".equals(id)) {
                if (fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
                    ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
                }
                chatPaneController.setCurrentVisibleInfoPane(-1);
                openProfile(chatPaneController.getSessionInfo());
                return;
            }
        }
        // A profile is closed by moving the divider to its end, and dividerClosed then empties the
        // column.
        if (myProfileSplitPaneSlider.isAimContentVisible()) {
            myProfileSplitPaneSlider.moveDividerToEndPosition();
            if (videoPaneController != null) {
                videoPaneController.setInfoButtonImage(false);
            }
        }
        if (chatPaneController != null) {
            chatPaneController.setInfoPaneImages();
        }
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
    }

    @Override
    public void closePaneView() {
        closeProfileView();
    }

    /**
     * Gives the chat SMALL_CHAT_WIDTH beside the video; 0.35 is used while the split has no width
     * yet.
     */
    @Override
    public void openChatView() {
        double rightPos = fx_ChatSplit.getWidth() != 0 ? SMALL_CHAT_WIDTH / fx_ChatSplit.getWidth() : 0.35;
        double leftPos = 1 - rightPos;
        myChatVideoSplitPaneSlider.moveDivider(true, leftPos, SMALL_CHAT_WIDTH);
    }

    @Override
    public void closeChatView(){
        myChatVideoSplitPaneSlider.moveDividerToEndPosition();
    }

    /**
     * Looks for a line pane whose line belongs to this session id; with no call on the session
     * nothing opens.
     */
    public void openCallActivity(SessionInfo sessionInfo) {
        Optional<LineInfoPane> optionalLineInfoPane = ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getSessionInfo() != null && lineInfoPane.getLineInfo().getSessionInfo().getSessionId() != null && sessionInfo.getSessionId().equals(lineInfoPane.getLineInfo().getSessionInfo().getSessionId())).findAny();
        optionalLineInfoPane.ifPresent(lineInfoPane -> {
            openCallActivity(lineInfoPane.getLineInfo());
        });

    }

    /**
     * Needs a line with a session; builds a new activity view each time and marks info pane 2 in
     * the chat.
     */
    @Override
    public void openCallActivity(LineInfo lineInfo) {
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


    /**
     * A single party that is not a user gets that contact's activity viewer. Otherwise a 265 px
     * history list is shown whose minimum height is 32 px per child, e.g. 5 rows give 160 px.
     */
    public void openCallHistory(SessionInfo sessionInfo) {
        Pane node = null;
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

    /**
     * Toggle: an empty column opens the selected session's profile, or first switches a compact
     * layout to chat; a filled column closes.
     */
    public void openProfile() {
        if (fx_ProfilesView.getChildren().isEmpty()) {
            getSelectedItemId()
                    .flatMap(id -> ClientSingleton.getInstance().getSessionInfo(id))
                    .ifPresent(sessionInfo -> {
                        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                            currentViewMode.set(Constants.VIEW_MODE_WITH_CHAT);
                        } else {
                            openProfile(sessionInfo);
                        }
                    });
        } else {
            closeProfileView();
        }
    }


    /**
     * Groups open the group viewer; other sessions open the profile of their contact if one is
     * found.
     */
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

    /**
     * Called by the sliders when a divider opens.
     */
    @Override
    public void dividerOpened(String id) {
        // For the chat/video divider, a divider at its start position takes the chat out of simple
        // view, and without a profile the info button is refreshed.
        if (CHAT_VIDEO_SPLIT.equals(id)) {
            if (myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                setChatSimpleView(false);
            }
            if (fx_ProfilesView.getChildren().isEmpty()) {
                chatPaneController.setInfoButtonImage();
            }
        } else {
            // For the profile divider, if the video pane shows its chat, the chat/video divider is
            // reset so the chat keeps SMALL_CHAT_WIDTH.
            if (videoPaneController != null && videoPaneController.isChatOpened()) {
                double rightPos = fx_ChatSplit.getWidth() != 0 ? SMALL_CHAT_WIDTH / fx_ChatSplit.getWidth() : 0.35;
                double leftPos = 1.0 - rightPos;
                myChatVideoSplitPaneSlider.moveDivider(true, leftPos, SMALL_CHAT_WIDTH);
            }
        }
    }

    /**
     * Called by the sliders when a divider closes.
     */
    @Override
    public void dividerClosed(String id) {
        // Closing the chat/video divider switches the chat to simple view and trims old messages.
        if (CHAT_VIDEO_SPLIT.equals(id)) {
            setChatSimpleView(true);
            if (chatPaneController != null) {
                chatPaneController.removeFromOldMessages();
            }
        } else {
            // Closing the profile divider moves the video divider back to its end when own video
            // is on and the video pane's chat is closed. The info button is then reset and the
            // column emptied.
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (myChatVideoSplitPaneSlider != null && lineInfo != null && ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                if (videoPaneController != null && !videoPaneController.isChatOpened()) {
                    myChatVideoSplitPaneSlider.moveDividerToEndPosition();
                }
            }
            if (chatPaneController != null) {
                chatPaneController.setInfoButtonImage();
            }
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

    /**
     * After 100 ms, the contact's rows are renamed in both lists, then the contact's profile or
     * the group viewer is shown.
     */
    @Override
    public void reopenProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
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

    /**
     * Builds the editor on the GUI thread.
     */
    @Override
    public void createProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(contactInfo, sessionInfo));
    }

    /**
     * The name is hidden when it is missing or empty, or when the state is -1 and the status 0.
     */
    private void onCreateProfileEditor(ContactInfo contactInfo, SessionInfo sessionInfo) {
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

    /**
     * Shows the contact's activity list in the profile column.
     */
    @Override
    public void createActivitiesViewer(ContactInfo contactInfo) {
        ActivityViewerController activityViewerController = new ActivityViewerController(this, contactInfo);
        Pane node = activityViewerController.getNode();
        openProfileView(node);
    }
    private void showTabsPane() {
        // The width animation starts only when neither animation is running, so a toggle during
        // one happens without animation.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            showSidebar.play();
        }
        // The icon pane and tab menu are inserted again at index 0 if missing; CSS and layout are
        // applied only when something changed.
        boolean update = false;
        if (!fx_vbIconsBox.getChildren().contains(fx_IconsPane)) {
            update = true;
            fx_vbIconsBox.getChildren().add(0, fx_IconsPane);
        }
        if (!fx_RootPane.getChildren().contains(fx_viewTabMenu)) {
            update = true;
            fx_RootPane.getChildren().add(0, fx_viewTabMenu);
        }
        if (update) {
            fx_RootPane.applyCss();
            fx_RootPane.layout();
        }
    }

    private void hideTabsPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            hideSidebar.play();
        }
        // Both panes are removed at once; only the width change is animated.
        fx_vbIconsBox.getChildren().remove(fx_IconsPane);
        fx_RootPane.getChildren().remove(fx_viewTabMenu);
        fx_RootPane.applyCss();
        fx_RootPane.layout();
    }


    @Override
    public void invalidated(Observable observable) {
    }
    /**
     * Reloads the speed-dial list if it exists.
     */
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

    /**
     * A custom page comes as its HBox; the URL is taken from that box.
     */
    @Override
    public void loadCustomPage(HBox urlBox, boolean isSwitched) {
        loadUrl(urlBox, isSwitched);
    }

    /**
     * Accepts a String URL or the HBox of a custom-page entry, whose id holds the URL. The first
     * call creates the shared spinner and adds the web-view scrollbar stylesheet.
     */
    public void loadUrl(Object url, boolean isSwitched) {
        if (fx_pbLoadIndicator == null) {
            fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
            fx_spWithWebView.getStylesheets().add(this.getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
        }
        // JxBrowser is used when it is available, and the JavaFX WebView otherwise.
        if (isJXBrowserExists()) {
            loadCustomUrl(url);
        } else {
            String u = url instanceof HBox ? ((HBox) url).getId() : url.toString();
            loadInWebView(u);
        }
    }

    public void loadCustomUrl(Object url) {
        // If JxBrowser is not set up yet, set it up lazily before loading a page.
        if (!JXBrowserHelper.getInstance().isBrowseInitiated()) {
            // If an init is already under way, the load is queued as its completion callback and
            // the loading overlay is shown, so a second init is not started.
            if (JXBrowserHelper.getInstance().isProcessing()) {
                JXBrowserHelper.getInstance().setOnInitiated(() -> loadInJxBrowserUrl(url));
                addLoadingPane(ClientSingleton.getInstance().getString("initialising_browser"));
                return;
            }
            // Otherwise the browser is initialised in the background, with this load as its
            // callback and the removal of the spinner and overlay on the GUI thread when it is
            // ready.
            TimerExecutor.getInstance().start(() -> {
                try {
                    JXBrowserHelper.getInstance().initJXBrowser(() -> loadInJxBrowserUrl(url),
                            () -> TimerExecutor.getInstance().startInGUI(() -> {
                                fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
                                removeLoadingPane();
                            }));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the engine cannot start, the page opens in the JavaFX WebView instead.
                    String u = url instanceof HBox ? ((HBox) url).getId() : url.toString();
                    loadInWebView(u);
                }
            });
        } else {
            loadInJxBrowserUrl(url);
        }
    }

    private void loadInJitsiUrl(String url, boolean isModerator) {
        // Runs on the GUI thread and may call itself again once the engine is ready. Each path
        // returns early, so at most one conference pane is attached.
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
                // The old pane is removed before the session is closed.
                fx_spWithWebView.getChildren().remove(activeJitsiSession.getConferencePane());
                activeJitsiSession.close();
                activeJitsiSession = null;
            }
            // If the engine is still being set up, the join is queued behind that setup; if it has
            // not started, it is started with this join as its callback.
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
                // The join continues in the callback once the engine is ready.
                return;
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "Jitsi: starting new session for " + url + " isModerator=" + isModerator);
            // The session calls back into onJitsiEvent and closeActiveJitsiSession. Meeting
            // holders are notified when a session starts and when it closes.
            activeJitsiSession = new JitsiSession(JXBrowserHelper.getInstance().getEngine(), url,
                    this::onJitsiEvent, this::closeActiveJitsiSession, isModerator);
            ClientSingleton.getInstance().notifyMeetingHolders();
            fx_hbChatPane.setVisible(false);
            JitsiConferencePane pane = activeJitsiSession.getConferencePane();
            // Unbounded max size lets the conference fill the content area.
            pane.setMaxWidth(Double.MAX_VALUE);
            pane.setMaxHeight(Double.MAX_VALUE);
            addPaneToParent(fx_spWithWebView, pane);
        });
    }

    //
    /// True when an active Jitsi session exists for this meeting URL.
    ///
    public boolean isTheSameSession(String url) {
        // Delegates the URL comparison to the session and ignores a closed one.
        return activeJitsiSession != null && !activeJitsiSession.isClosed()
                && activeJitsiSession.isTheSameSession(url);
    }

    //
    /// Take the user back to the chat view without closing the active Jitsi
    /// session: remove the conference pane and make the chat pane visible again.
    ///
    private void switchToChatFromJitsi() {
        // Removes the conference pane without closing the session and shows the chat again.
        TimerExecutor.getInstance().startInGUI(() -> {
            if (activeJitsiSession != null && !activeJitsiSession.isClosed()) {
                fx_spWithWebView.getChildren().remove(activeJitsiSession.getConferencePane());
                if (!fx_hbChatPane.isVisible()) {
                    fx_hbChatPane.setVisible(true);
                }
            }
        });
    }

    /**
     * Embedded only when the constant enables it and meeting services exist.
     */
    public void openMeetingAsModerator(String url) {
        openMeeting(url, true, Constants.JITSI_SESSION_ENABLED && ClientSingleton.getInstance().hasMeetingServices());
    }

    /**
     * Otherwise the URL goes through the same path as custom pages.
     */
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
        // All events are logged; only READY_TO_CLOSE and CONFERENCE_LEFT close the session.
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
        // Runs on the GUI thread. Closing twice is harmless, because the second call finds the
        // field null and only makes sure the chat is visible.
        TimerExecutor.getInstance().startInGUI(() -> {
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

    /**
     * Attaches the browser view to the content area and loads the URL in it.
     */
    private void loadInJxBrowserUrl(Object url) {
        TimerExecutor.getInstance().startInGUI(() -> {
            BrowserView view = JXBrowserHelper.getInstance().getBrowserView();
            // Whether the view is already a child of the content area, checked before anything
            // changes.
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
                // If an init is under way, this load is queued behind it; the overlay stays up
                // until then.
                if (JXBrowserHelper.getInstance().isProcessing()) {
                    JXBrowserHelper.getInstance().setOnInitiated(() -> loadInJxBrowserUrl(url));
                }
                return;
            }
            try {
                // The URL is loaded only after the view is attached; a failed attach logs, removes
                // the overlay and returns without loading.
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
                // Brought to the front so that it covers a hidden or older view in the same stack.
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
                // The overlay from the init wait is removed once the view is shown.
                removeLoadingPane();
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "loadInJxBrowserUrl: attached, viewVisible=" + view.isVisible()
                                + " children=" + fx_spWithWebView.getChildren().size());
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "loadInJxBrowserUrl: attach failed: " + e);
                removeLoadingPane();
                e.printStackTrace();
                return;
            }
            // The page load starts after the view is in place.
            JXBrowserHelper.getInstance().loadUrl(url);
        });
    }

    /*
      Checks if browser is loaded and visible
     */
	@Override
	public boolean isBrowserLoaded() {
		// Only the JxBrowser view counts; the JavaFX WebView is not checked here.
		JXBrowserHelper jxBrowserHelper = JXBrowserHelper.getInstance();
		BrowserView view = jxBrowserHelper.getBrowserView();
		if (view == null) return false;
		return view.isVisible();
	}

	/**
	 * Loads the given url in the embedded WebView, creating the WebView on first use
	 *
	 * @param urlNfoString - url to load
	 */
	private void loadInWebView(final String urlNfoString) {
		TimerExecutor.getInstance().startInGUI(() -> {
			// The WebView and its listeners are created only once. Every call binds its size
			// again, shows it in place of the chat and loads the URL. The listeners only log,
			// except the state listener, which removes the spinner when loading succeeds or fails.
			if (browser == null) {
				WebEngine webEngine;
				browser = new WebView();
				browser.setStyle("-fx-background-color:#ffffff");
				// A fresh spinner for the WebView path.
				fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
				webEngine = browser.getEngine();
				webEngine.setOnError((WebErrorEvent event) -> onWebViewError(event));
				webEngine.setOnAlert((WebEvent<String> event) -> onWebViewEvent(event));
				webEngine.setUserAgent("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 Chrome/44.0.2403.155 Safari/537.36");
				webEngine.setJavaScriptEnabled(true);
				webEngine.onResizedProperty().addListener((ov, oldv, newv) -> onWebViewResized(ov, oldv, newv));
				webEngine.onVisibilityChangedProperty().addListener((ov, oldv, newv) -> onWebViewVisibilityChanged(ov, oldv, newv));
				final Worker<Void> worker = webEngine.getLoadWorker();
				webEngine.locationProperty().addListener((observableValue, s, t1) -> onWebViewLocationChanged(observableValue, s, t1));
				worker.runningProperty().addListener(
						(observableValue, aBoolean, t1) -> onWebViewRunningChanged(observableValue, aBoolean, t1)
				);
				// The state listener removes the spinner on SUCCEEDED or FAILED.
				worker.stateProperty().addListener(
						(observable, oldState, newState) -> onWebViewStateChanged(worker, observable, oldState, newState));

				worker.exceptionProperty().addListener(new ChangeListener<Throwable>() {
					@Override
					public void changed(ObservableValue<? extends Throwable> ov, Throwable t, Throwable newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView Received exception: " + (newValue == null ? "null" : newValue.getMessage()));
					}
				});
				worker.progressProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> ov, Number t, Number newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView progressProperty: " + newValue);
					}
				});
				worker.messageProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> ov, String t, String newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView messageProperty: " + newValue);
					}
				});
			}

			// The size follows the content area while the page is shown; removeWebView unbinds it.
			browser.prefHeightProperty().bind(fx_spWithWebView.heightProperty());
			browser.prefWidthProperty().bind(fx_spWithWebView.widthProperty());
			if (!(fx_spWithWebView.getChildren().contains(browser))) {
				fx_hbChatPane.setVisible(false);
				addPaneToParent(fx_spWithWebView, browser);
			}
			if (!fx_spWithWebView.getChildren().contains(fx_pbLoadIndicator)) {
				addPaneToParent(fx_spWithWebView, fx_pbLoadIndicator);
			}
			// Loads the URL even if it is the page already shown.
			browser.getEngine().load(urlNfoString);
		});
	}

	/**
	 * Hides the active conference pane or browser view, or removes the WebView
	 */
	private void removeWebView() {
		// The chat becomes visible again first.
		if (!fx_hbChatPane.isVisible()) {
			fx_hbChatPane.setVisible(true);
		}
		// A live conference pane is only hidden and the method stops here, so the meeting keeps
		// running and the browser view is left untouched.
		if (activeJitsiSession != null && !activeJitsiSession.isClosed()) {
			final JitsiConferencePane pane = activeJitsiSession.getConferencePane();
			if (pane.isVisible()) pane.setVisible(false);
			return;
		}
		// The JxBrowser view is hidden but kept for reuse, while the WebView is detached and
		// unbound.
		if (isJXBrowserExists()) {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "JXBrowserHelper.getInstance().getBrowserView() = " + JXBrowserHelper.getInstance().getBrowserView() + " fx_hbChatPane.isVisible()=" + fx_hbChatPane.isVisible());
			if (JXBrowserHelper.getInstance().isBrowseInitiated()) {
				if (fx_pbLoadIndicator != null) {
					fx_pbLoadIndicator.setVisible(false);
				}
				JXBrowserHelper.getInstance().getBrowserView().setVisible(false);
			}
		} else {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "browser() browser = " + browser);
			if (browser != null) {
				fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
				fx_spWithWebView.getChildren().remove(browser);
				browser.prefHeightProperty().unbind();
				browser.prefWidthProperty().unbind();
			}
		}
	}

	/**
	 * addPaneToParent
	 *
	 * @param parent  - parent pane
	 * @param child   - child pane
	 * @param atIndex - index in parent pane
	 */
	private void addPaneToParent(final Pane parent, final Node child, final int atIndex) {
		// A child that is already present is ignored, since JavaFX rejects the same node twice in
		// one parent. The index must be within the child list.
		if (parent != null && !(parent.getChildren().contains(child))) {
			parent.getChildren().add(atIndex, child);
		}
	}

	/**
	 * addPaneToParent
	 *
	 * @param parent - parent pane
	 * @param child  - child pane
	 */
	private void addPaneToParent(final Pane parent, final Node child) {
		// Also ignores a null child.
		if (parent != null && child != null && !(parent.getChildren().contains(child))) {
			parent.getChildren().add(child);
		}
	}

	/**
	 * Maps null or empty to an empty Optional.
	 */
	@Override
	public Optional<String> getSelectedItemId() {
		if (selectedItemId.get() != null && !selectedItemId.get().isEmpty()) {
			return Optional.of(selectedItemId.get());
		}
		return Optional.empty();
	}

	/**
	 * Selects the item of the session: its id, the id of its single party, or its hash code
	 *
	 * @param sessionInfo - SessionInfo
	 */
	private void setSelectedItemId(final SessionInfo sessionInfo) {
		String itemId;
		if (sessionInfo.getSessionId() == null) {
			// A new two-party chat without an id is selected by its hash code, and a one-party one
			// by the party's id.
			if (sessionInfo.getParties().size() == 1) itemId = sessionInfo.getParties().get(0).getId();
			else itemId = String.valueOf(sessionInfo.hashCode());
		} else itemId = sessionInfo.getSessionId();
		ClientSingleton.toLog(this.getClass().getSimpleName(), "setSelectedItemId sessionInfo = " + sessionInfo + " itemId=" + itemId);
		setSelectedItemId(itemId);
	}

	/**
	 * The raw setter; an empty string means nothing is selected.
	 */
	private void setSelectedItemId(final String itemId) {
		selectedItemId.set(itemId);
	}

	/**
	 * The id is cleared at once; the views are reset later on the GUI thread.
	 */
	@Override
	public void clearSelection() {
		ClientSingleton.toLog(this.getClass().getSimpleName(), "clearSelection getSelectedItemId = " + getSelectedItemId());
		setSelectedItemId("");
		// csAction runs after pending GUI work.
		ClientSingleton.getInstance().runLater(this::csAction);
	}

	/**
	 * When clearSelection
	 */
	private void csAction() {
		// Closes the profile column, drops the chat's session, detaches everything from the chat
		// area and hides it. An empty LAST_VISIBLE_SESSION is then stored, so the next start opens
		// no session.
		if (fx_ProfilesView != null && !fx_ProfilesView.getChildren().isEmpty()) {
			closeProfileView();
			if (chatPaneController != null)
				chatPaneController.clearInfoPaneImages();
		}
		if (chatPaneController != null)
			chatPaneController.clearSessionInfo();
		// Detaching the outer split means openChatSession has to attach it again.
		fx_hbChatPane.getChildren().clear();
		fx_hbChatPane.setVisible(false);
		removeLoadingPane();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				clientConnector.setProperty(Constants.LAST_VISIBLE_SESSION, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		ClientSingleton.toLog(this.getClass().getSimpleName(), "clearSelection fx_hbChatPane fx_hbChatPane.getChildren().size() = " + fx_hbChatPane.getChildren().size());
	}

	/**
	 * Registers this controller for the actions it observes
	 */
	private void initObservable() {
		// These are the action names registered with ClientSingleton. onNotifiedMessage and
		// onAction branch on the same strings.
		String[] actions = new String[]{
				IntentConstants.LINE_INFO_RECORD_LINE,
				IntentConstants.LINE_INFO_TRANSCRIBE_CALL,
				IntentConstants.LINE_INFO_MUTE_LINE,
				IntentConstants.MUTE_LINE_WITHOUT_USB_NOTIFICATION,
				IntentConstants.CONTACT_REMOVED,
				IntentConstants.SESSION_CREATED,
				IntentConstants.SESSION_PARTIES_NAME_CHANGED,
				IntentConstants.SESSION_REMOVED,
				IntentConstants.CONTACT_ADDED,
				IntentConstants.CONTACT_STATUS_CHANGED,
				Constants.LINE_UNAVAILABLE_ERROR,
				"reloadObjects",
				Constants.START_VIDEO,
				Constants.OPEN_SESSION,
				Constants.SEARCH_SESSIONS_EXT,
				Constants.SEARCH_CALLS_EXT,
				Constants.RESIZE_TABS_PANE,
				Constants.SHARE_DESKTOP,
				Constants.DISMISS_SHARE_DESKTOP,
				Constants.OPEN_CALL_DETAILS,
				Constants.OPEN_CALL_ACTIVITY,
				Constants.OPEN_PROFILE,
				Constants.OPEN_PROFILE_EDITOR,
				Constants.DO_NOT_DISTURB_,
				Constants.DO_NOT_DISTURB,
				"ON_LOGOUT",
				Constants.ASSISTANT_STATUS_REGISTERED,
				Constants.ASSISTANT_STATUS_UNREGISTERED,
				Constants.ASSISTANT_STATE_DIALING,
				Constants.ASSISTANT_STATE_CONNECTED,
				Constants.ASSISTANT_STATE_NO_ANSWERED,
				Constants.ASSISTANT_HIDE_NITIFICATION,
				Constants.ASSISTANT_STATE_EXCEPTION,
				Constants.PHONE_DEVICE_ADDED,
				Constants.PHONE_DEVICE_REMOVED,
				"Load_Updates"
		};
		ClientSingleton.getInstance().addObserver(this, actions);
	}


	/**
	 * sessionUpdated
	 *
	 * @param sessionInfo - SessionInfo
	 */
	public void sessionUpdated(final SessionInfo sessionInfo) {
		// The open chat always receives the update. Only the visible list, sessions or calls, is
		// refreshed, with mode -1 for the sessions list.
		if (chatPaneController != null) {
			chatPaneController.sessionUpdated(sessionInfo);
		}
		// tab 3 holds the sessions list, tab 4 the calls list
		if (currentTab == MainViewModel.TAB_SESSION || currentTab == MainViewModel.TAB_CALLS) {
			if (tabSessionsController != null && currentTab == MainViewModel.TAB_SESSION) {
				tabSessionsController.updateHandler(sessionInfo, -1);
			} else if (tabCallsController != null && currentTab == MainViewModel.TAB_CALLS) {
				tabCallsController.updateHandler(sessionInfo);
			}
		}
	}

	/**
	 * Builds the pane with the window control buttons
	 *
	 * @return the buttons pane
	 */
	private HBox getTopButtonsPane() {
		// Builds close, minimise, maximise and the layout switch. On Mac the order is close,
		// minimise, maximise, switch, with 25 px buttons and hover highlighting. On Windows the
		// order is reversed to switch, minimise, maximise, close, with 50 px buttons and a red
		// focused close button. It also creates fx_SwitchView, so it has to run before the first
		// layout change.
		final int imageWidth = ClientUtil.getOS() == ClientUtil.OS.MAC ? 25 : 50;
		final HBox hBox = new HBox();
		HBox.setHgrow(hBox, Priority.ALWAYS);
		hBox.setAlignment(Pos.CENTER);
		fx_CloseButton = new ImageButton();
		HBox.setHgrow(fx_CloseButton, Priority.ALWAYS);
		fx_CloseButton.setPrefWidth(imageWidth);
		fx_CloseButton.setIsRounded(true);
		fx_CloseButton.setBackgroundColor("transparent");
		String imageName = "";
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_close.png";
		} else {
			// The red focus style is rounded only at the top right, matching the window corner.
			fx_CloseButton.setFocusedCustomStyle("-fx-background-color: red;" +
					"-fx-background-insets: 0 0 0 0;" +
					"-fx-border-radius: 0 10 0 0;" +
					"    -fx-background-radius: 0 10 0 0;");
			imageName = "win_close.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, imageName);
		// Focus background for the Windows buttons, chosen by theme.
		final String backgroundColor = Theme.getInstance().isDarkTheme() ?  "#595959" : "#d9e0ef";
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			fx_CloseButton.setOnMouseClicked(event -> hideMacApp(event));
		} else {
			fx_CloseButton.addMouseEventHandler(event -> handleCloseClick(event));
		}
		// Focus is released after a click so the button does not keep the focused colour.
		fx_CloseButton.setReleaseFocusAfterClick(true);
		fx_MinButton = new ImageButton();
		HBox.setHgrow(fx_MinButton, Priority.ALWAYS);
		fx_MinButton.setPrefWidth(imageWidth);
		fx_MinButton.setIsRounded(true);
		fx_MinButton.setBackgroundColor("transparent");
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_min.png";
		} else {
			fx_MinButton.setFocusedBackgroundColor(backgroundColor);
			imageName = "win_min.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_MinButton, imageName);
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			fx_MinButton.setOnMouseClicked(event -> minimizeWindow(event));
		} else {
			fx_MinButton.addMouseEventHandler(event -> minimizeWithConsume(event));
		}
		fx_MinButton.setReleaseFocusAfterClick(true);
		fx_MaxButton = new ImageButton();
		HBox.setHgrow(fx_MaxButton, Priority.ALWAYS);
		fx_MaxButton.setPrefWidth(imageWidth);
		fx_MaxButton.setIsRounded(true);
		fx_MaxButton.setBackgroundColor("transparent");
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_max.png";
		} else {
			fx_MaxButton.setFocusedBackgroundColor(backgroundColor);
			imageName = "win_max.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_MaxButton, imageName);
		fx_MaxButton.addMouseEventHandler(event -> handleFullScreenClick(event));
		fx_MaxButton.setReleaseFocusAfterClick(true);
		// bindings
		fx_MinButton.prefHeightProperty().bind(hBox.heightProperty());
		// All buttons take the full height of the pane.
		fx_MaxButton.prefHeightProperty().bind(hBox.heightProperty());
		fx_CloseButton.prefHeightProperty().bind(hBox.heightProperty());
		fx_SwitchView = new ImageButton();
		HBox.setHgrow(fx_SwitchView, Priority.ALWAYS);
		fx_SwitchView.prefHeightProperty().bind(hBox.heightProperty());
		fx_SwitchView.setPrefWidth(imageWidth);
		fx_SwitchView.setIsRounded(true);
		fx_SwitchView.setBackgroundColor("transparent");
		// The switch icon shows which layout a click leads to.
		fx_SwitchView.setImagePath(currentViewMode.get() == Constants.VIEW_MODE_WITH_CHAT ? "view_full.png":"view_half.png");
		if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
			fx_SwitchView.setFocusedBackgroundColor(backgroundColor);
		}
		fx_SwitchView.setOnMouseClicked(event -> handleSwitchViewClick(event));
		hBox.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				ClientSingleton.toLog(this.getClass().getSimpleName(), "hBox.widthProperty()=" + newValue);
			}
		});
		// The button order and minimum width depend on the OS.
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			hBox.getChildren().addAll(fx_CloseButton, fx_MinButton, fx_MaxButton, fx_SwitchView);
			fx_MacTopButtonsPane.setMinWidth(MAC_TOP_BUTTONS_PANE_WIDTH);
		} else {
			hBox.getChildren().addAll(fx_SwitchView, fx_MinButton, fx_MaxButton, fx_CloseButton);
			fx_WinTopButtonsPane.setMinWidth(WIN_TOP_BUTTONS_PANE_WIDTH);
		}
		// Hovering the Mac button group highlights all three window buttons together.
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			final EventHandler<MouseEvent> enteredEvent = event -> highlightMacTopButtonImages(event);
			final EventHandler<MouseEvent> exitedEvent = event -> resetMacTopButtonImages(event);
			hBox.addEventHandler(MouseEvent.MOUSE_ENTERED, enteredEvent);
			hBox.addEventHandler(MouseEvent.MOUSE_EXITED, exitedEvent);
		}
		return hBox;
	}

    /**
     * Forces layout after line panes change outside this class.
     */
    public void relayoutActiveLinesPane() {
        fx_spActiveLines.layout();
    }

    /**
     * Mac buttons turn to the neutral image while the window is unfocused.
     */
    public void setTopButtonsImages(boolean isFocused) {
        if (isFocused) {
            fx_MaxButton.setImagePath("mac_max.png");
            fx_MinButton.setImagePath("mac_min.png");
            fx_CloseButton.setImagePath("mac_close.png");
        } else {
            fx_MaxButton.setImagePath("mac_nofocus.png");
            fx_MinButton.setImagePath("mac_nofocus.png");
            fx_CloseButton.setImagePath("mac_nofocus.png");
        }
    }

    /**
     * With the focus check on, nothing happens while the window is unfocused, so the messages stay
     * unread.
     */
    private void sendRead(boolean isWithFocusControl) {
        if (isWithFocusControl && !ClientSingleton.getInstance().isFocused()) {
            return;
        }

        if (null != chatPaneController) {
            chatPaneController.sendRead();
        }
        // After 500 ms the visible list reloads if no search text is typed, and the badges are
        // recounted.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (fx_tfSearch != null && fx_tfSearch.getText().isEmpty()) {
                updateSessionsLists();
            }
            checkNewMessages();
        }).startWithDelayInGUIThread(500L);
    }

    /**
     * Stops the chat's players and refresh, marks messages read (subject to the focus check) and
     * redraws the parked lines.
     */
    public void onFocusGained(boolean isWithFocusControl) {
        if (chatPaneController != null) {
            chatPaneController.setRefreshingList(false);
            chatPaneController.stopAllPlayers();
        }
        sendRead(isWithFocusControl);
        addToParksLines();
    }

    /**
     * Builds the unread counter; the work after debounce runs on RxJava's computation scheduler.
     */
    private void initNotificationObserver() {
        notificationObserver = PublishSubject.create();
        disposableNotification = notificationObserver
                .debounce(500L, TimeUnit.MILLISECONDS)
                .switchMap(value -> {
                    // Without a connector the trigger is dropped and the badges keep their state.
                    Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                    if (optionalClientConnector.isEmpty()) return io.reactivex.Observable.<Pair<Boolean, Boolean>>empty();
                    int count = 0;
                    List<SessionInfo> sessionsList = ClientSingleton.getInstance().getCalls();
                    List<SessionInfo> callList = new ArrayList<>();
                    // A ConcurrentModificationException while filtering the calls leaves the call
                    // list empty for that round.
                    try {
                        callList.addAll(sessionsList
                                .stream()
                                .filter(sessionInfo -> ClientSingleton.getInstance().getMissedCallsCount(sessionInfo) > 0)
                                .collect(Collectors.toList())
                        );
                    } catch (ConcurrentModificationException ex) {
                        ex.printStackTrace();
                    }
                    List<String> sessionIds = new ArrayList<>();
                    if (!callList.isEmpty()) {
                        sessionIds.addAll(
                                callList
                                        .stream()
                                        .map(SessionInfo::getSessionId)
                                        .collect(Collectors.toList()));
                    }
                    count += callList.size();
                    Stream<SessionInfo> ssStream = ClientSingleton.getInstance().getSessionInfoStream();
                    // Sessions already counted for missed calls are not counted again for
                    // messages. Two missed-call sessions plus three unread sessions, one of them
                    // among the two, give 2 + 2 = 4.
                    List<SessionInfo> list = ssStream.filter(sessionInfo -> ClientSingleton.getInstance().getNewMessagesCount(sessionInfo) > 0 && !sessionIds.contains(sessionInfo.getSessionId())
                    ).collect(Collectors.toList());
                    count += list.size();
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(getClass().getSimpleName(), "Notification:  calls = " + callList.size() + " messages = " + list.size() + " total = " + count);
                    // The total drives the status bar icon.
                    ClientSingleton.getInstance().setStatusBarIcon(count);
                    return io.reactivex.Observable.just(new Pair<Boolean, Boolean>(callList.isEmpty(), list.isEmpty()));
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(value -> {
                            // Each badge shows while its list is non-empty.
                            fx_CallsNewMessages.setVisible(!value.getKey());
                            fx_SessionsNewMessages.setVisible(!value.getValue());
                        },
                        Throwable::printStackTrace
                );
    }

    /**
     * Queued; the queue calls onStateChanged(ContactInfo).
     */
    public void contactInfoStateChanged(ContactInfo contactInfo) {
        changeContactInfoStates.addToQueue(contactInfo);
    }

    /**
     * Passes one contact change to every view that may show it: the chat, the parked lines for
     * slot contacts, the visible contacts, sessions or speed-dial list, and an open group profile.
     * Errors in the chat or the session lookup are logged so that the other views still update.
     */
    private void onStateChanged(ContactInfo contactInfo) {
        if (chatPaneController != null) {
            try {
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(getClass().getSimpleName(), "onStateChanged contactInfo: "
                            + contactInfo + " state = " + contactInfo.getState());
                chatPaneController.contactStateChanged(contactInfo);
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error onStateChanged : " + e.getLocalizedMessage());
            }
        }

        if (contactInfo != null && contactInfo.isSlot()) addToParksLines();
        if (tabAutorizedContactsController != null && getCurrentTab() == MainViewModel.TAB_CONTACT) {
            tabAutorizedContactsController.updateState(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        if (tabNotAutorizedContactsController != null && getCurrentTab() == MainViewModel.TAB_CONTACT_NA) {
            tabNotAutorizedContactsController.updateState(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        if (tabSessionsController != null && getCurrentTab() == MainViewModel.TAB_SESSION) {
            SessionInfo sessionInfo = null;
            try {
                sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId(
                        ClientSingleton.getInstance().getUserID(contactInfo)
                );
                if (sessionInfo != null)
                    tabSessionsController.updateState(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error onStateChanged : " + e.getLocalizedMessage());
            }
        }
        if (tabSpeedDialController != null && getCurrentTab() == MainViewModel.TAB_SPEED_CALL) {
            tabSpeedDialController.updateSpeedDialHandler(contactInfo);
        }
        // The group profile is updated only when it is what the column shows.
        if (!fx_ProfilesView.getChildren().isEmpty() && chatPaneController != null) {
            Node child = fx_ProfilesView.getChildren().get(0);
            if ("GroupProfileViewController".equals(child.getId())) {
                groupProfileViewController.contactInfoStateChanged(contactInfo);
            }
        }
    }

    public void onUsersAvatarUpdated() {
        if (chatPaneController != null) {
            chatPaneController.onUpdateAvatars();
        }
    }

    public void setFocus() {
        fx_tfSearch.requestFocus();
    }

    /**
     * Gives keyboard focus to the chat input if the chat exists.
     */
    public void focusChatInput() {
        if (chatPaneController != null) {
            chatPaneController.focusInputArea();
        }
    }

    /**
     * Null before the chat pane exists.
     */
    public SessionInfo getCurrentSessionInfo() {
        if (chatPaneController == null) return null;
        return chatPaneController.getSessionInfo();
    }

    /**
     * The chat pane must exist.
     */
    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        chatPaneController.chatFireScrollEvent(scrollEvent);
    }

    /**
     * Schedules the rebuild with Platform.runLater.
     */
    public void invalidateViews() {
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidateViews start");
        Platform.runLater(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidateViews start in GUI thread");
            invalidate();
        });
    }

    /**
     * Rebuilds the views. In the chat layout the chat and video panes are discarded with their
     * resources, both splits are built again, and the selected item is reopened. The current list
     * tab, if any, is then disposed and created again.
     */
    private void invalidate() {
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate start : currentViewMode.get() = " + currentViewMode.get() + " chatPaneController=" + chatPaneController);
        if (currentViewMode.get() == Constants.VIEW_MODE_WITH_CHAT && null != chatPaneController) {
            chatPaneController.invalidateChatView();
            // Cleared so that initChatVideoSplitPane builds new panes instead of returning early.
            chatPaneController = null;
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate chatPaneController = " + chatPaneController);
            ClientSingleton.getInstance().releaseViewResources(hbChatList);
            hbCallList.prefHeightProperty().unbind();
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate hbChatList = " + hbChatList);
            ClientSingleton.getInstance().releaseViewResources(hbCallList);
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate hbCallList = " + hbCallList);
            fx_ChatSplit.getItems().clear();
            fx_ProfilesView.getChildren().clear();
            // Cleared for the same reason, so initProfileSplitPane builds a new slider.
            myProfileSplitPaneSlider = null;
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate myProfileSplitPaneSlider = " + myProfileSplitPaneSlider);
            initChatVideoSplitPane();
            initProfileSplitPane();
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate getSelectedItemId() = " + getSelectedItemId());
            fx_hbChatPane.getChildren().clear();
            if (getSelectedItemId().isPresent()) {
                String id = getSelectedItemId().get();
                ClientSingleton.toLog(getClass().getSimpleName(), "invalidate getSelectedItemId() = " + id);
                Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(id);
                ClientSingleton.toLog(getClass().getSimpleName(), "invalidate sessionInfo = " + sessionInfo);

                // The selected id is tried as a session id first and then as a user id, using the
                // contact's session.
                if (sessionInfo.isEmpty()) {
                    Optional<ContactInfo> contactInfo = ClientSingleton.getInstance().getContactInfoByUserId(id);
                    ClientSingleton.toLog(getClass().getSimpleName(), "invalidate contactInfo = " + contactInfo);
                    if (contactInfo.isPresent()) {
                        SessionInfo session = ClientSingleton.getInstance().getSessionInfo(contactInfo.get());
                        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate session = " + session);
                        if (session != null) sessionInfo = Optional.of(session);
                    }

                }
                // Reopens without raising the window.
                sessionInfo.ifPresent(info -> openChatSession(info, false));
            }
        }
        TabBaseView tabBaseView = getTabBaseView();
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate tabBaseView = " + tabBaseView + " currentTab=" + currentTab);
        if (tabBaseView != null) {
            // The disposed controller is set to null before its add method runs, so a fresh one is
            // created.
            tabBaseView.dispose();

            switch (currentTab) {
                case MainViewModel.TAB_CONTACT:
                    tabAutorizedContactsController = null;
                    addAutorizedContactsList();
                    break;
                case MainViewModel.TAB_CONTACT_NA:
                    tabNotAutorizedContactsController.removeMultiSelectionMode();
                    tabNotAutorizedContactsController = null;
                    addNotAutorizedContactsList();
                    break;
                case MainViewModel.TAB_SESSION:
                    tabSessionsController = null;
                    addSessionsList();
                    break;
                case MainViewModel.TAB_CALLS:
                    tabCallsController.removeMultiSelectionMode();
                    tabCallsController = null;
                    addCallsList();
                    break;
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate: done");
    }

    public void reloadMenuTab() {
        if (tabTabMenuController != null) {
            tabTabMenuController.loadMenuTab();
        }
    }

    /**
     * Updates the menu icon and pane 100 ms later on the GUI thread.
     */
    private void stateWasChanged(int state) {
        TimerExecutor.getInstance().setMyAction(() -> {
            fx_imgTabMenu.setImagePath(getStateImage(state));
            setClientStateInMenuTab(state);
        }).startWithDelayInGUIThread(100L);

        // State 1 also runs onFocusGained with the focus check.
        if (state == 1) ClientSingleton.getInstance().runLater(() -> onFocusGained(true));
    }

    /**
     * State 1 removes the assistant line, and state 8 with no working lines checks again for an
     * assistant device.
     */
    public void clientStateChanged(int state) {
        if (state == 1) {
            ClientSingleton.getInstance().runLater(this::removeAssistantLine);
        } else if (state == 8 && AudioCaller.getWorkingLinesCount() == 0) {
            checkForAssistantDevice();
        }
        // The property's listener calls stateWasChanged only when the value actually changes.
        currentClientState.set(state);
    }

    /**
     * Shows the connected assistant line when there are no working lines, a device is connected
     * and no active line panes are shown. In every other case it is removed.
     */
    private void checkForAssistantDevice() {
        TimerExecutor.getInstance().startInGUI(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String deviceInfo = clientConnector.getConnectedDeviceInfo();
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(getClass().getSimpleName(), "checkForAssistantDevice getConnectedDeviceInfo=" + deviceInfo
                            + " getWorkingLinesCount = " + AudioCaller.getWorkingLinesCount()
                            + " clientConnector.getUserState() = " + clientConnector.getUserState());
                if (AudioCaller.getWorkingLinesCount() == 0 && deviceInfo != null) {
                    if (fx_vbActiveLines.getChildren().isEmpty()) addAssistantLine(true);
                } else removeAssistantLine();
            });
        });
    }

    public void clearChatMessagePane() {
        if (chatPaneController != null) {
            chatPaneController.clearChatMessagePane();
        }
    }

    public void closePanes() {
        if (chatPaneController != null) {
            chatPaneController.clearPanes();
        }
    }

    public void searchUpdated() {
        if (currentTab == MainViewModel.TAB_SEARCH && tabSearchController != null) {
            tabSearchController.searchUpdated();
        }
    }

    public void searchInChat() {
        if (chatPaneController != null) {
            chatPaneController.openSearchPane();
        }
    }

    /**
     * Outside the other-contacts tab this switches to that tab, which reloads its list.
     */
    public void contactGroupsListChanged() {
        if (currentTab == MainViewModel.TAB_CONTACT_NA && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.contactGroupsListChanged();
        } else {
            ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(MainViewModel.TAB_CONTACT_NA));
        }
    }

    /**
     * Service contacts go to whichever of the other-contacts or search tabs is visible; the
     * transfer view is updated in every case.
     */
    public void setServiceContacts(String serviceId, List<ContactInfo> list) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setServiceContacts serviceId =" + serviceId + " list = "
                + list.size() + " currentTab = " + currentTab);
        if (currentTab == MainViewModel.TAB_CONTACT_NA && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.setServiceContacts(serviceId, list);
        } else if (currentTab == MainViewModel.TAB_SEARCH && tabSearchController != null) {
            tabSearchController.updateServiceContacts(serviceId, list);
        }
        ClientSingleton.getInstance().updateTransferView(serviceId);
    }

    /**
     * When the menu controller does not exist it is only created here; otherwise the update item
     * is added to it. The 10 × 10 badge is created once and added once to the menu button.
     */
    public void addUpdatesMenuItem() {
        if (tabTabMenuController == null) {
            createTabMenuController();
        } else {
            tabTabMenuController.addUpdatesMenuItem();
        }

        if (hasUpdateIndicator == null) {
            hasUpdateIndicator = MyImageView.getInstance("tab/menu/updates_notification.png", 10, 10);
            StackPane.setAlignment(hasUpdateIndicator, Pos.TOP_LEFT);
        }

        if (!fx_imgTabMenu.getChildren().contains(hasUpdateIndicator)) {
            fx_imgTabMenu.getChildren().add(hasUpdateIndicator);
        }
    }

    /**
     * Removes the update item and the badge.
     */
    public void removeUpdatesMenuItem() {
        if (tabTabMenuController != null) {
            tabTabMenuController.removeUpdatesMenuItem();
        }

        if (hasUpdateIndicator != null) {
            fx_imgTabMenu.getChildren().remove(hasUpdateIndicator);
        }
    }

    /**
     * Reads SHOW_POPUP, with 0 when unset. While the ringtone is muted, any mode other than 2
     * reports 1: stored 0 and muted gives 1, and stored 2 and muted stays 2. A connector must be
     * present.
     */
    public int getCallViewNotificationMode(){
        int mode = (null != ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP)) ?
                (Integer) ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP) :
                0;
        if(mode != 2 && isRingtoneMuted()){
            mode = 1;
        }
        return mode;
    }

    /**
     * Back to the normal Mac images when the pointer leaves.
     */
    private void resetMacTopButtonImages(MouseEvent event) {
        fx_MaxButton.setImagePath("mac_max.png");
        fx_MinButton.setImagePath("mac_min.png");
        fx_CloseButton.setImagePath("mac_close.png");
    }

    /**
     * Hover images for the Mac buttons.
     */
    private void highlightMacTopButtonImages(MouseEvent event) {
        fx_MaxButton.setImagePath("mac_max_h.png");
        fx_MinButton.setImagePath("mac_min_h.png");
        fx_CloseButton.setImagePath("mac_close_h.png");
    }

    private void handleSwitchViewClick(MouseEvent event) {
        switchViewMode();
    }

    @SuppressWarnings("unused")
    private void handleFullScreenClick(MouseEvent event) {
        event.consume();
        // Full screen always uses the chat layout.
        if (currentViewMode.get() == Constants.VIEW_MODE_WITHOUT_CHAT) switchViewMode();
        ClientSingleton.getInstance().setFullScreen();
    }

    /**
     * Windows minimise; the click is consumed.
     */
    private static void minimizeWithConsume(MouseEvent event) {
        event.consume();
        ClientSingleton.getInstance().setIconified(true);
    }

    private static void minimizeWindow(@SuppressWarnings("unused") MouseEvent event) {
        ClientSingleton.getInstance().setIconified(true);
    }

    /**
     * Clears the status bar count and hides, but does not close, the window one second later.
     */
    private void handleCloseClick(MouseEvent event) {
        event.consume();
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide");
        ClientSingleton.getInstance().setStatusBarIcon(0);
        TimerExecutor.getInstance().setMyAction(() -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide push");
                    ClientSingleton.getInstance().getParentWindow().hide();
                }
        ).startWithDelayInGUIThread(1000L);
    }

    /**
     * If the native hide call is missing at run time (NoSuchMethodError) or fails, the window is
     * minimised instead.
     */
    private static void hideMacApp(@SuppressWarnings("unused") MouseEvent event) {
        try {
            StandardMacApp.hide();
        } catch (NoSuchMethodError | Exception e) {
            ClientSingleton.getInstance().setIconified(true);
        }
    }

    private void onWebViewStateChanged(@SuppressWarnings("unused") Worker worker,
                                       @SuppressWarnings("unused") ObservableValue observable,
                                       @SuppressWarnings("unused") Worker.State oldValue,
                                       Worker.State newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView stateProperty : " + newValue);
        // The spinner is removed once loading succeeds or fails; a failure's stack trace is
        // printed.
        if ((newValue == Worker.State.SUCCEEDED) || (newValue == Worker.State.FAILED)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "WebView exception : " + worker.exceptionProperty().getValue());
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
            if (newValue == Worker.State.FAILED) {
                worker.getException().printStackTrace();
            }
        }
    }

    private void onWebViewRunningChanged(@SuppressWarnings("unused") ObservableValue observable,
                                         @SuppressWarnings("unused") Boolean oldValue, Boolean newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView runningProperty :  " + newValue);
    }

    private void onWebViewLocationChanged(@SuppressWarnings("unused") ObservableValue observable,
                                          @SuppressWarnings("unused") String oldValue, String newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView locationProperty " + newValue);
    }

    private void onWebViewVisibilityChanged(@SuppressWarnings("unused") ObservableValue observable,
                                            @SuppressWarnings("unused") EventHandler oldValue, EventHandler newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView onVisibilityChangedProperty = " + newValue);
    }

    private void onWebViewResized(@SuppressWarnings("unused") ObservableValue observable,
                                  @SuppressWarnings("unused") EventHandler oldValue, EventHandler newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView onResizedProperty = " + newValue);
    }

    /**
     * Logs alert text from the page.
     */
    private void onWebViewEvent(WebEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView " + (String) event.getData());
    }

    private void onWebViewError(WebErrorEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView " + event.getMessage());
    }

    /**
     * Drops results for a tab the user has since left, comparing by identity with the current list
     * view.
     */
    private void applySearchResult(Pair pair) throws Exception {
        TabBaseView capturedTab = (TabBaseView) pair.getKey();
        List list = (List) pair.getValue();
        TabBaseView currentTabView = getTabBaseView();
        if (capturedTab == currentTabView) {
            capturedTab.setListOnSearch(list);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "setListOnSearch skipped \u2014 tab changed during search");
        }
    }

    /**
     * Logs and prints search errors.
     */
    private void handleSearchError(Throwable throwable) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(),"ERROR1237");
        throwable.printStackTrace();
    }

    /**
     * Runs on the list scheduler. The search tab does its own searching, so nothing is emitted
     * there.
     */
    private ObservableSource searchFor(String inputText) throws Exception {
        if (currentTab == MainViewModel.TAB_SEARCH) {
            return io.reactivex.Observable.empty();
        }
        // Empty text restores the search icon and reloads the visible list.
        if (inputText.isEmpty()) {
            if (fx_ivSearch.getFitHeight() != 16) {
                TimerExecutor.getInstance().startInGUI(() -> {
                    setSearchImage();
                    removeSearchProgressIndicator();
                });
            }
            refreshLists();
        } else {
            // Other text shows the clear icon and emits the filtered list together with the tab
            // that produced it.
            TimerExecutor.getInstance().startInGUI(this::addClearSearchImage);
            TabBaseView tabBaseView = getTabBaseView();
            if (tabBaseView != null) {
                return io.reactivex.Observable.just(new Pair(tabBaseView, tabBaseView.getListOnSearch(inputText)));
            } else if (currentTab == MainViewModel.TAB_SPEED_CALL && tabSpeedDialController != null) {
                // Speed dial filters itself in place and emits nothing.
                tabSpeedDialController.refreshList(inputText);
            }
        }
        return io.reactivex.Observable.empty();
    }

    /**
     * Reacts only to changes between empty and non-empty text.
     */
    private void onSearchTextChanged(@SuppressWarnings("unused") ObservableValue observable,
                                     String oldValue, String newValue) {
        if (oldValue.isEmpty() && newValue.isEmpty()) return;
        // Outside the search tab, typing the first character enables dialling and shows the phone
        // icon. Emptying the field disables it, hides the icon, clears the service contacts and
        // reloads the list.
        if (currentTab != MainViewModel.TAB_SEARCH) {
            if (oldValue.isEmpty()) {
                canMakeCallFromSearchPane = true;
                if (!fx_spSearch.getChildren().contains(fx_ivSearchPhone))
                    fx_spSearch.getChildren().add(fx_ivSearchPhone);
            } else if (newValue.isEmpty()) {
                canMakeCallFromSearchPane = false;
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
                if (tabNotAutorizedContactsController != null) tabNotAutorizedContactsController.clearServiceList();
                refreshLists();
            }
        } else {
            // In the search tab the hint text shows only while text is typed, and emptying the
            // field resets the search tab's input.
            if (newValue.isEmpty()) {
                fx_spSearch.getChildren().remove(fx_tSearch);
                if (tabSearchController != null) tabSearchController.setInputText("", false);
            } else if (!fx_spSearch.getChildren().contains(fx_tSearch)) {
                fx_spSearch.getChildren().add(fx_tSearch);
            }
        }
    }

    /**
     * Enter runs a search in the search tab, or dials from other tabs when dialling is enabled; an
     * empty field does nothing.
     */
    private void onSearchKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            if (!getInputTextFromSearch().isEmpty()) {
                if (currentTab == MainViewModel.TAB_SEARCH) {
                    addSearchProgressIndicator();
                    if (tabSearchController != null) {
                        tabSearchController.clearFoundedLists();
                        tabSearchController.setInputText(getInputTextFromSearch(), true);
                    }
                } else if (canMakeCallFromSearchPane) {
                    makeCallFromSearch();
                }
            }
        }
    }

    /**
     * The phone icon dials only while dialling is enabled.
     */
    private void onSearchPhoneClicked(MouseEvent event) {
        if (canMakeCallFromSearchPane) {
            makeCallFromSearch();
        }
    }

    /**
     * The clear icon empties the field, which also resets the filter.
     */
    private void onSearchClearClicked(MouseEvent event) {
        if (!getInputTextFromSearch().isEmpty()) {
            fx_tfSearch.setText("");
        }
    }

    @SuppressWarnings("unused")
    private void onSearchIconClicked(MouseEvent event) {
        // Clicking the hint text in the search tab runs the search again.
        if (currentTab == MainViewModel.TAB_SEARCH) {
            if (!getInputTextFromSearch().isEmpty()) {
                addSearchProgressIndicator();
                if (tabSearchController != null) {
                    tabSearchController.clearFoundedLists();
                    tabSearchController.setInputText(getInputTextFromSearch(), true);
                }
            }
        }
    }

    /**
     * Opens the create menu at the pointer.
     */
    private void showCreateMenu(MouseEvent mouseEvent) {
        myContextMenu.show(fx_ivCreateMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private static void addToSpeedDial(@SuppressWarnings("unused") ActionEvent event) {
        new AddToSpeedDial();
    }

    private static void createChat(@SuppressWarnings("unused") ActionEvent event) {
        ClientSingleton.getInstance().createChat();
    }

    private static void createContactProfile(@SuppressWarnings("unused") ActionEvent event) {
        CreateContactProfileController createContactProfileController = new CreateContactProfileController();
        createContactProfileController.show();
    }

    private static void createContactsGroup(@SuppressWarnings("unused") ActionEvent event) {
        ContactsGroupCreatorEditor contactsGroupCreatorEditor = new ContactsGroupCreatorEditor();
        contactsGroupCreatorEditor.show();
    }
    private static void createGroup(ActionEvent event) {
        GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
        groupCreatorEditor.show();
    }

    private void selectTab5(@SuppressWarnings("unused") MouseEvent event) {
        initImagesAndCreateMenu(MainViewModel.TAB_SPEED_CALL);
    }

    private void selectTab4(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(MainViewModel.TAB_CALLS);
    }

    /**
     * Clicking the sessions tab while it is shown scrolls to its first cell instead of switching.
     */
    private void selectTab3OrScroll(MouseEvent event) {
        event.consume();
        if (currentTab == MainViewModel.TAB_SESSION && tabSessionsController != null) {
            tabSessionsController.setFirstVisibleCell();
        } else {
            initImagesAndCreateMenu(MainViewModel.TAB_SESSION);
        }
    }

    private void selectTab2(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(MainViewModel.TAB_CONTACT_NA);
    }

    private void selectTab1(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(MainViewModel.TAB_CONTACT);
    }

    private void selectTab1Again(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(MainViewModel.TAB_CONTACT);
    }

    private void selectTab0(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(MainViewModel.TAB_MENU);
    }

    private void toggleSearchTab(@SuppressWarnings("unused") MouseEvent event) {
        switchSearchTab();
    }

    private void toggleNumpadTab(@SuppressWarnings("unused") MouseEvent event) {
        switchNumpadTab();
    }

    /**
     * Each size listener makes its slider recompute the divider for the new size.
     */
    private void onChatVideoSplitChangedFirst(ObservableValue observableValue, Number oldValue, Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onChatVideoSplitChangedSecond(ObservableValue observableValue, Number oldValue, Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitChangedFirst(ObservableValue observableValue, Number oldValue, Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitChangedSecond(ObservableValue observableValue, Number oldValue, Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    /**
     * Above 280 px the scroll pane is fixed at 280 px with a scrollbar. When the content falls
     * back to 280 px or less, the height binding returns and the scrollbar is hidden. Four 80 px
     * lines (320 px) scroll; three (240 px) fit.
     */
    private void onActiveLinesHeightChanged(@SuppressWarnings("unused") ObservableValue observable, @SuppressWarnings("unused") Number oldValue, Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "CActiveLine height =" + newValue);
        if (newValue.intValue() > 280) {
            fx_spActiveLines.maxHeightProperty().unbind();
            fx_spActiveLines.minHeightProperty().unbind();
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            fx_spActiveLines.setMinHeight(280);
            fx_spActiveLines.setMaxHeight(280);
        } else if (!fx_spActiveLines.maxHeightProperty().isBound()) {
            fx_spActiveLines.setMinHeight(0);
            fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
            fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        }
    }

    /**
     * Resetting to empty lets the next error show the alert again.
     */
    private void clearLineUnavailableErrorAndClose(MyAlert myAlert, MouseEvent event) {
        lineUnavailableError.set("");
        myAlert.close();
    }

    /**
     * Only a change from empty to a device name opens the alert; "s%" in the text is replaced by
     * the name.
     */
    private void onAudioDeviceChanged(@SuppressWarnings("unused") ObservableValue observable, String oldValue, String newValue) {
        if ((oldValue == null || oldValue.isEmpty()) && newValue != null && !newValue.isEmpty()) {
            String error = ClientSingleton.getInstance().getString("audio_device_unavailable").replace("s%", newValue);
            lineUnavailableErrorAlert(error);
        }
    }

    /**
     * On the numpad tab the window grows to at least 450 px plus the title block and the icon
     * pane's minimum height; with 80 and 60 that is 590 px.
     */
    private void onTabHeightChanged(ObservableValue observableValue, Number number, Number newValue) {
        if (currentTab == MainViewModel.TAB_NUMPAD) {
            double minHeight = 450. + newValue.doubleValue() + fx_IconsPane.getMinHeight();
            if (minHeight > ClientSingleton.getInstance().getParentWindow().getHeight())
                ClientSingleton.getInstance().getParentWindow().setHeight(minHeight);
        }
    }

    /**
     * Passes the new client state on to stateWasChanged.
     */
    private void onStateChanged(ObservableValue observable, Number oldValue, Number newValue) {
        if (newValue != null) {
            stateWasChanged(newValue.intValue());
        }
    }

    /**
     * Applies the mode later through the JavaFX scheduler, even when it was set on the GUI thread.
     */
    private void onViewModeChanged(ObservableValue observable, Number oldValue, Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewMode " + newValue);
        io.reactivex.Observable.just(newValue).observeOn(JavaFxScheduler.platform()).subscribe(mode -> applyViewMode(newValue, mode), error -> error.printStackTrace());
    }

    /**
     * Switches the line panes, builds or removes the chat pane, stores the mode under
     * CURRENT_VIEW_MODE for the next start, and lays out the root again.
     */
    private void applyViewMode(Number newValue, @SuppressWarnings("unused") Number value) throws Exception {
        switchLinesViewMode();
        if (newValue.intValue() == Constants.VIEW_MODE_WITH_CHAT) {
            createChatPane();
        } else {
            removeChatPane();
        }
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                clientConnector.setProperty(Constants.CURRENT_VIEW_MODE, newValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        fx_RootPane.layout();
    }

    /**
     * Only muting acts: the ring stops and every view shows the muted state. Unmuting changes no
     * view here.
     */
    private void onRingtoneMuteChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::stopPlayRing);
            if (chatPaneController != null) {
                chatPaneController.setRingtoneMuteState();
            }
            ClientSingleton.getInstance().getLineInfoPanes().forEach(LineInfoPane::setRingtoneMuteState);
            if (callNotificationPane != null) callNotificationPane.setRingtoneMuteState();
        }
    }

}
