/*
 * Shows one chat session in a JavaFX pane: its messages in a Flowless VirtualFlow backed by the
 * messageInfos list, plus the input area, reply and edit panes, emoji pane, filter bar, top menu
 * and an optional call-line pane. Whole-list rebuilds go through refreshList, whose mode is
 * debounced, built off the FX thread by buildMessagesListUpdate with the shared static filter,
 * then applied and scrolled by handleMessagesList on the FX thread. Single-message events are
 * queued and drained one per 200 ms tick by messageAction, and link previews are queued and
 * fetched with Jsoup one per 500 ms tick. initialize must run before openNewChat, since it builds
 * the flow; dispose and invalidateChatView tear the Rx pipelines down, and the request methods
 * rebuild them lazily.
 */
package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import java.util.ArrayList;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.views.chat.cell.ChatCell;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.event.ActionEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import smile.cti.client.ClientConnector;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.util.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.MediaMessageViewerHolder;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import smile.cti.client.FileInfo;
import io.reactivex.Observable;
import java.net.URI;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import io.reactivex.ObservableSource;
import java.io.InputStream;
import java.nio.file.Files;
import javafx.animation.Animation;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javax.imageio.ImageIO;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.emoji.EmojiActionEvent;
import org.fxmisc.flowless.Cell;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import org.fxmisc.richtext.EditActions;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    /**
     * Built in initialize over the top stack pane; all call-line rendering in this class is
     * delegated to it, fed by setLineViewState, identityChanged and addLineInfoPane.
     */
    private CallLinePane callLinePane;
    private Popup popup;
    /**
     * Unsent drafts keyed by session id. addToOldMessages stores the input text of the chat being
     * left, and removeFromOldMessages takes it back out when that session opens again, so each
     * draft is restored once.
     */
    private final Map<String, String> oldMessages = new HashMap<>();
    private final int MAX_INSERTED_ITEMS = 15;
    /**
     * Newest date separator in the list. receiveMessage appends a new separator when an incoming
     * message falls on a later local calendar day; buildMessagesListUpdate resets it to null and
     * updateLastDay recomputes it from the rebuilt list.
     */
    private MessageInfoDate lastDay = null;
    private int countOfLoadedCellsOnScreen;
    /**
     * Message currently being edited. While it is set, sendMessage rewrites this message on the
     * server instead of sending a new one; onAction sets it on EDIT_MESSAGE, and
     * clearEditedMessage or a completed edit clear it.
     */
    private MessageInfo messageEdited;

    /**
     * Bottom-pane modes passed to setActionBottomPane. Only ACTION_SMS_MODE changes the button
     * row, by removing the file chooser; every other value keeps all four buttons.
     */
    private final int ACTION_FOOL_MODE = 0;
    private final int ACTION_SMS_MODE = 1;
    private final int ACTION_TEXT_MODE = 2;
    private final int ACTION_MMS_MODE = 3;

    public static final int FILTER_ALL = 0;
    public static final int FILTER_CALLS = 1;
    public static final int FILTER_STAR = 2;
    public static final int FILTER_LINKS = 3;
    public static final int FILTER_FILES = 4;
    public static final int FILTER_SEARCH = 5;

    public static final int INFO_PROFILE = 0;
    public static final int INFO_ACTIVITY = 1;
    public static final int INFO_COMMENT = 2;

    /**
     * Scroll modes given to refreshList and stored in lastScrollMode. In handleMessagesList,
     * DO_NOT_SCROLL leaves the position alone, any other negative value scrolls to the last row,
     * and a value of zero or more is the row index to show at the bottom.
     */
    public static final int DO_NOT_SCROLL = -1;
    private final int DO_NOT_SCROLL_ON_START = -2;
    private final int SCROLL_TO_BOTTOM = -3;
    /**
     * -1 means no recent scroll mode. Any other value is cleared back to -1 one second after it is
     * set. A value of -3 makes every scroll value change re-show the last message (see
     * onScrollValueChanged).
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(DO_NOT_SCROLL);

    /**
     * Shared indicator taken from the singleton; initialize binds its size to the top bar height
     * minus 20, and showProgressIndicator moves it in and out of fx_Indicator.
     */
    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
    /**
     * The filter is static, so every chat pane shares the same current filter. 0 shows
     * all, 1 to 4 follow the calls, star, links and files buttons, and 5 is the search filter.
     * Previous-message loads are skipped unless it is 0; 0 also enables lastDay tracking.
     */
    public static int currentFilter = FILTER_ALL;

    /**
     * Side panel controller; the profile, call history and call activity toggles do nothing while
     * it is null.
     */
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    /**
     * Session status seen at the last open or accepted update, or -1 with no session.
     * sessionUpdated compares it with the live status to decide whether title, input mode and
     * history need refreshing.
     */
    private int sessionStatus = -1;

    /**
     * Static, so every pane shares and rewrites it; initialize recomputes it from PREF_PADDING
     * before using it.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;
    public static int PREF_PADDING  = 5;

    private MyStyledTextArea myStyledTextArea;

    /**
     * Toggled by setSimpleViewMode; its listener hides the top bar, clears the input and keeps the
     * last visible row in place.
     */
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");
    /**
     * Its listener drives the progress indicator and resets the drag cursor. Write it through
     * setLoadingPreviousMessages, which delays the switch back to false.
     */
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);

    private boolean isCallPanesVisible;
    /**
     * Message the user is replying to. sendMessage passes it to the connector,
     * onAudioMessageClicked hands it to the audio message pane, and clearReplay drops it.
     */
    private MessageInfo replayMessageInfo = null;
    /**
     * MessageInfo to use in getPreviousMessages to detect the previous messages
     * from this reply position. Cleared once handleMessagesList has moved to it.
     */
    private MessageInfo getReplyMessageInfo = null;
    /**
     * Rows of the VirtualFlow, oldest first, including MessageInfoDate separators.
     * handleMessagesList and messagesLoaded replace or prepend whole batches, receiveMessage and
     * removeMessage change single rows, and messageAction holds its monitor while applying a
     * queued event.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();

    /**
     * True from the start of a list rebuild until its result is applied or found unchanged. While
     * set, messageAction drops queued events, updateMessage returns early and messagesLoaded only
     * ends the loading state.
     */
    private boolean isRefreshingList;

    private boolean isAddingMessageToList;

    /**
     * Active side panel button: -1 for none, or INFO_PROFILE, INFO_ACTIVITY or INFO_COMMENT as
     * kept by setInfoPaneImages.
     */
    private int currentVisibleInfoPane = -1;

    /**
     * Last key pressed in the text area; onInputHeightResize lets the input shrink only after
     * DELETE or BACK_SPACE.
     */
    private KeyCode lastPressedKey;
    public AnchorPane fx_RootPane;

    /**
     * Width of the reply pane, tracked by a listener; handed to the emoji controller only when
     * that controller is first created.
     */
    private int textAreaWidth;
    /**
     * Pending action that resets lastScrollMode; setLastScrollMode cancels it before scheduling
     * the next one.
     */
    private TimerExecutor timerExecutor;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    /**
     * Screen Y where a press started while the first row was visible, or -1 when no such drag is
     * under way; a later pointer event below it asks for older messages.
     */
    private double draggedLayoutY = -1;
    private MaxSizedContextMenu mentionMenu;
    /**
     * Event kinds stored as keys in queueMessagesForUpdate. messageAction switches on the literal
     * values 0 to 3, which match the first four constants.
     */
    private final int ACTION_RECEIVE_MESSAGE = 0;
    private final int ACTION_UPDATE_MESSAGE = 1;
    private final int ACTION_REMOVE_MESSAGE = 2;
    private final int ACTION_UPDATE_AVATARS = 3;
    private final int ACTION_LOAD_MESSAGES = 4;
    /**
     * Keys of the map built by addUrlToDownload and read by loadLinkData and updateLinkData, which
     * spell the same strings out literally.
     */
    private final String LINK_MESSAGE_ID = "link_messageId";
    private final String LINK_URL = "link_url";
    private final String LINK_INDEX = "link_index";
    /**
     * At most 20 pending link lookups; add throws IllegalStateException when the queue is full,
     * and addUrlToDownload catches and logs it, so that URL gets no preview request.
     */
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    /**
     * Pending message events as (kind, message) pairs, at most 200; the poller from
     * initUpdateMessagesObservable takes one entry per 200 ms tick.
     */
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);
    protected PublishSubject<Integer> messagesListObserver;
    /**
     * Subscription of the link poller; null means no poller runs and the next addUrlToDownload
     * starts one.
     */
    private Disposable disposableUrl;
    /**
     * Subscription of the message-event poller; null means the next onNext or onUpdateAvatars
     * starts it again.
     */
    private Disposable disposableMessageUpdate;
    /**
     * Holds the debounced subjects' subscriptions. dispose swaps in a fresh instance, because a
     * disposed CompositeDisposable disposes anything added to it later.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Gate read by nextLinkDataTask on each tick; stopDownloadLinkData clears it and the poller
     * stops on its next tick.
     */
    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    /**
     * Gate read by the message-event poller on each tick; false makes it stop and clear the queue.
     */
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();
    /**
     * -1 until initialize, then MESSAGE_TYPE_CODE (0) or COMMENT_TYPE_CODE (1024). It is passed
     * with every sent message, file and audio message and chooses the input placeholder.
     */
    private int currentMessageType = -1;
    private final int MESSAGE_TYPE_CODE = 0;
    public static final int COMMENT_TYPE_CODE = 1024;

    /**
     * Status icon next to the state label; setContactState removes it for trunk sessions and puts
     * it back at index 0 otherwise.
     */
    private StatesPane statesPane;

    public void setINewMessagesNotification(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
    }

    /**
     * Optional link to the outer notification view; stopAllPlayers uses it when set, and
     * getInputText falls back to its search text.
     */
    private INewMessagesNotification iNewMessagesNotification;
    /**
     * These handlers are fields so that initScrollPane and invalidateChatView can remove the very
     * same instances from an old scroll pane. The "clicked" handler is also registered for
     * MOUSE_ENTERED, so pointer entry during a drag is checked too.
     */
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> onScrollPositionChanged(observable, oldValue, newValue);
    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> onScrollPressed(event);
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> onScrollDragged(event);
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> onScrollReleased(event);

    private MyContextMenu myContextMenu;
    private MyContextMenu mySendContextMenu;
    /**
     * Debounced request subjects, each created on first use and set back to null by dispose.
     */
    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private PublishSubject<Boolean> getMessagesObserver;
    private IEmojiController emojiController;
    private PublishSubject<Integer> resizeObserver;
    public StackPane fx_MainStackPane;
    public HBox fx_ButtonsPane;
    public VBox fx_vbCallAvatar;
    public Label fx_lbCallContactName;
    public Label fx_lbCallType;
    public Label fx_lbCallTimer;
    public HBox fx_hbCallButton;
    public StackPane fx_hbCallTopPaneBackground;
    public HBox fx_hbCallTopPane;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public ImageView fx_hbCallTopPaneImage;
    public Label fx_lbCallTrunk;
    public HBox fx_hbComments;
    public Label fx_Comment;
    public HBox fx_hbReply;
    public Label fx_Reply;
    public HBox fx_MessageType;
    public HBox fx_BottomContainer;
    public HBox fx_LoadFileReceiverPane;
    private HBox filterPane;

    public AnchorPane fx_hbChatListPane;
    @FXML
    public StackPane fx_spTopPane;
    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;
    @FXML
    public Label fx_lbContactName;
    @FXML
    public Label fx_lbStateName;

    @FXML
    public HBox fx_hbStatePane;
    private ImageButton fx_ivEmojiPane;

    private ImageButton fx_ivAudioMessage;
    private ImageButton fx_ivSendMessage;
    private ImageButton fx_ivFileChooser;
    @FXML
    public AnchorPane fx_InputPane;
    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    private StackPane fx_lvChatListPane;
    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EditPane;
    @FXML
    public VBox fx_EmojiPane;
    @FXML
    public StackPane fx_vbAvatar;
    public ImageButton fx_ivMoveDown;
    public HBox fx_hbChatTopPaneBackground;
    public VBox fx_vbTopLine;
    public TextFieldWithSearch fx_FilterSearch;
    public CloseImageButton fx_CloseFilterLine;
    public ImageButton fx_FilterAll;
    public ImageButton fx_FilterStar;
    public ImageButton fx_FilterCalls;
    public ImageButton fx_FilterLinks;
    public ImageButton fx_FilterFiles;
    public VBox fx_FilterPane;
    public ImageButton fx_Search;
    public HBox fx_MainButtonsPane;
    public HBox fx_Indicator;
    public MyLabel fx_SMSLabel;
    public BorderPane fx_MainChatPane;
    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public ImageView fx_ivMute;
    public Label fx_lbMute;
    public HBox fx_CallButtonsPane;

    /**
     * Empty after invalidateChatView drops the text area; callers use ifPresent, so calls arriving
     * after teardown are skipped.
     */
    private Optional<MyStyledTextArea> getStyledTextArea(){
        return myStyledTextArea !=  null ? Optional.of(myStyledTextArea) : Optional.empty();
    }

    @Override
    public void initialize(URL url, ResourceBundle resources) {

        // Wires the FXML nodes once: theme and tooltips first, then top and bottom panes, the text
        // area and observers, anchors, the call-line pane, and finally the scroll pane and
        // pollers. addMessageTextPane must run before the bottom-height step, because that step
        // adds 25 only when the text area exists.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        fx_RootPane.setId(this.getClass().getSimpleName());

        // The drop overlay stays out of the stack until a drag enters; onLoadFileDragEntered adds
        // it, and drop, exit or release remove it.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);

        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();

        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);

        // Dashed drop-zone style; its %s slot is filled with the theme's second base color through
        // formatedString.
        String style = " -fx-opacity: 0.7;" +
                "    -fx-line-height: 1.19;" +
                "    -fx-border-color: #969aae;" +
                "    -fx-border-insets: 2 2 2 2;" +
                "    -fx-border-width: 2 2 2 2;" +
                "    -fx-padding: 0 0 0 0;" +
                "-fx-background-color: %s;" +
                "-fx-border-style: dashed;" +
                "    -fx-border-radius: 2;";


        fx_LoadFileReceiverPane.setStyle(Theme.getInstance().formatedString(style, color));

        Theme.getInstance()
                .applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_ChatBottomPane);

        Theme.getInstance()
                .applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_spTopPane);

        Theme.getInstance()
                .applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_FilterPane);

        Theme.getInstance()
                .applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbContactName);

        Theme.getInstance()
                .applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbStateName);

        Theme.getInstance()
                .applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallContactName, Theme.WHITE_EXTRA_COLOR);

        Theme.getInstance()
                .applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);

        Theme.getInstance()
                .applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallType, Theme.WHITE_EXTRA_COLOR);

        Theme.getInstance()
                .applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTimer, Theme.WHITE_EXTRA_COLOR);

        Theme.getInstance()
                .applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_RootPane);

        Theme.getInstance()
                .applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, fx_ChatBottomPane);

        Theme.getInstance()
                .applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_ReplayPane);

        Theme.getInstance()
                .applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_EditPane);

        Theme.getInstance()
                .applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_ReplayPane);

        Theme.getInstance()
                .applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_EditPane);

        // Enter pressed while focus is inside the emoji pane sends the current input through
        // onTextEnterPressed.
        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> onTextEnterPressed(event));

        fx_FilterSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));

        // The info button both takes focus on click and toggles the profile panel through its own
        // mouse handler.
        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> onInfoFocusRequested(event));

        fx_ivInfo.addMouseEventHandler(event -> onProfileClicked(event));
        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);

        fx_ivActivity.addMouseEventHandler(event -> onCallHistoryClicked(event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivActivity, tooltip);

        fx_ivComment.addMouseEventHandler(event -> onCallActivityClicked(event));

        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivComment, tooltip);

        fx_ivTopMenu.setMenuWidth(150);
        initTopAndBottomPane();
        addMessageTextPane(); // добавляет экземпляр редактора сообщения
        initObservable();

        progressIndicator.prefHeightProperty()
                .bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        progressIndicator.prefWidthProperty()
                .bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));

        fx_hbChatListPane.prefWidthProperty()
                .bind(fx_MainChatPane.widthProperty());

        AnchorPane.setTopAnchor(fx_lvChatListPane, 0D);
        AnchorPane.setRightAnchor(fx_lvChatListPane, 0D);
        AnchorPane.setBottomAnchor(fx_lvChatListPane, 0D);
        AnchorPane.setLeftAnchor(fx_lvChatListPane, 0D);

        AnchorPane.setTopAnchor(fx_MainStackPane, 0D);
        AnchorPane.setRightAnchor(fx_MainStackPane, 0D);
        AnchorPane.setBottomAnchor(fx_MainStackPane, 0D);
        AnchorPane.setLeftAnchor(fx_MainStackPane, 0D);

        ClientSingleton.getInstance().setBackground(fx_MainChatPane, "chat/chat_background.png");
        BorderPane.setMargin(fx_ChatBottomPane, new Insets(PREF_PADDING, 0, 0, 0));

        // Built over fx_spTopPane; the call background pane is taken out right after and only
        // comes back through addCallLine.
        callLinePane = new CallLinePane(fx_spTopPane, this);

        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);

        fx_vbTopLine.getChildren().remove(fx_FilterPane); // удаляем линию с кнопками фильтра


        // Counterpart of addCallLine: when the call pane leaves and only the title child remains,
        // the title is shown again, the activity and comment buttons go, and an open side panel is
        // reset to the profile state.
        fx_spTopPane.getChildren().addListener((ListChangeListener<Node>) c -> {
            if (fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                if (currentVisibleInfoPane != -1) clearInfoPaneImages();
            }
        });

        // Worked value: PREF_PADDING is 5, the text area adds 25, and onClearMessagePane adds 8
        // more, so the input pane is fixed at 38 until typing resizes it.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        getStyledTextArea().ifPresent(myStyledTextArea1 -> PREF_BOTTOM_PANE_HEIGHT += 25);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);

        // убираем кнопки активности и комментариев
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);

        isSimpleViewMode.addListener((observable, oldValue, newValue) -> onSimpleViewModeChanged(observable, oldValue, newValue));

        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);

        // The reply pane's width is remembered for the emoji controller, which is sized once when
        // it is created.
        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue) -> onTextAreaWidthChanged(observable, oldValue, newValue));


        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, event -> onFilterSearchKeyPressed(event));

        // Registers for call-line state from every line pane, so setLineViewState and
        // identityChanged receive lines of all sessions and filter them by session themselves.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
        }

        loadingPreviousMessages.addListener((observable, oldValue, newValue) -> onProgressChanged(observable, oldValue, newValue));

        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);

        fx_hbStatePane.getChildren().add(0, statesPane);

        // The update poller starts here with its gate still false, so it stops itself on its first
        // tick; onNext and onUpdateAvatars open the gate and restart it when events arrive.
        initScrollPane();
        initUpdateMessagesObservable();
        // dispose empties the composite, so an empty composite means the list subject must be
        // rebuilt before use.
        if(messagesListObserver == null || disposables.size() == 0)
            initMessagesListObserver();

        // Runs only on the first initialize: the stylesheet and press handlers are added once, so
        // later passes never stack duplicate handlers.
        if (currentMessageType == -1) {
            currentMessageType = MESSAGE_TYPE_CODE;
            fx_Reply.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(event -> onTextMessageTypeClicked(event));

            fx_Comment.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(event -> onFileMessageTypeClicked(event));
        }

        messageTypeSelector(currentMessageType);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");

    }

    private void openProfile() {
        if (ivcScreenController != null) {
            // setInfoPaneImages toggles: true means the profile was not active and is now
            // selected, so it opens; false means it was active and has been cleared, so the side
            // panel closes.
            if (setInfoPaneImages(INFO_PROFILE)) {
                ivcScreenController.openProfile(sessionInfo);
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    // выделяет выбранный тип сообщения (ответ или комментарий)
    private void messageTypeSelector(int type) {
        // Any value other than MESSAGE_TYPE_CODE marks the comment label selected. Both labels'
        // style classes are reset first, so exactly one of them carries the selected class.
        currentMessageType = type;
        fx_Reply.getStyleClass().clear();
        fx_Reply.getStyleClass().add("dateLabelClass");
        fx_Comment.getStyleClass().clear();
        fx_Comment.getStyleClass().add("dateLabelClass");
        if (currentMessageType == MESSAGE_TYPE_CODE) {
            fx_Reply.getStyleClass().add("selectedClass");
            fx_Comment.getStyleClass().add("unselectedClass");
        } else {
            fx_Comment.getStyleClass().add("selectedClass");
            fx_Reply.getStyleClass().add("unselectedClass");
        }
        getStyledTextArea().ifPresent(myStyledTextArea1 -> myStyledTextArea1.createPalaceHolder(currentMessageType));
    }

	public void addRingtoneMuteState(IRingtoneMuteState iRingtoneMuteState){
		callLinePane.addRingtoneMuteStateStateListener(iRingtoneMuteState);
	}

	public void setRingtoneMuteState(){
		callLinePane.setRingtoneMuteState();
	}

	public double getChatPaneWidth() {
		return fx_hbChatListPane.widthProperty().get();
	}


    /**
	 * Clear all messages in current session.
	 */

	public void clearChatList() {
		// Players in visible cells are stopped before their rows vanish.
		stopAllPlayers();
		messageInfos.setAll(new ArrayList<>());
	}

	public void setIvcScreenController(IVCScreenController ivcScreenController) {
		this.ivcScreenController = ivcScreenController;
	}

    @Override
	public boolean isSimpleViewMode() {
    	return isSimpleViewMode.get();}

    @Override
	public void showScrollButton(){fx_ivMoveDown.showButton();}

    @Override
	public void hideScrollButton(){fx_ivMoveDown.hideButton();}

    @Override
	public SessionInfo getSessionInfo() {return sessionInfo;}

	public void setSimpleViewMode(boolean mode) {isSimpleViewMode.set(mode);}

    //Save last message in session InputPane.
    private void addToOldMessages(){
        // The draft belongs to the session still held in sessionInfo, so openNewChat calls this
        // before replacing it. Only non-empty text is stored.
        if (sessionInfo!=null){
            getStyledTextArea().ifPresent(styledTextArea -> {
                String message = styledTextArea.getTextString();
                if (!message.isEmpty()){
                    //Save text from current session messagePane to HashMap.
                    oldMessages.put(sessionInfo.getSessionId(),message);
                    styledTextArea.clearMessage(null);  //Clear current messagePane.
                }
            });
        }
    }

    //Check if old text exist in InputPane.If exist,set it.
    public void removeFromOldMessages(){
		// When no draft was saved, remove returns null and null is passed on. sessionInfo must
		// already be set.
		getStyledTextArea().ifPresent(styledTextArea -> {
			String message = oldMessages.remove(sessionInfo.getSessionId());
			styledTextArea.clearMessage(message);
		});
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
    	// Only an update of the session already shown is accepted; other sessions are ignored. The
    	// cached status and the top menu follow the new object.
    	if (equalsCurrentSessionInfo(sessionInfo)) {
			this.sessionInfo = sessionInfo;
			sessionStatus = sessionInfo.getStatus();
			initTopMenu();
		}
	}
    /**
     * Init current session
     */
	public void openNewChat(SessionInfo sessionInfo) throws Exception {

		// Reopening the same session keeps all state and only refreshes the menu, call line and
		// list. A different session goes through a full reset in a fixed order: pipelines are
		// disposed, the old draft is saved while sessionInfo still points at the old chat, then
		// the new session, menu, input mode, buttons, title and filter are set and the new draft
		// is restored.
		if(equalsCurrentSessionInfo(sessionInfo)){

			if (!fx_ivTopMenu.isVisible()){
				initTopMenu();
			}

			addLineInfoPane();
			refreshList(SCROLL_TO_BOTTOM);
			return;
		}

		// Disposing first drops the previous chat's debounced subscriptions, so late results for
		// it cannot land in the new list.
		dispose();
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        setRefreshingList(false);
        ClientSingleton.getInstance().setChatWithTrunks();
        ClientSingleton.toLog(getClass().getSimpleName(),"setCreateChat start. isChatWithTrunks="+ClientSingleton.getInstance().isChatWithTrunks());
		addToOldMessages();
        this.sessionInfo = sessionInfo;
        sessionStatus = sessionInfo.getStatus();
        replayMessageInfo = null;
        getReplyMessageInfo = null;
		fx_vbTopLine.getChildren().remove(fx_FilterPane);
		initTopMenu();
        initTextAreaMode(sessionInfo);
		setVisibilityOfCallButtons();
        clearReplay();
        initTitle();
        // Resets the shared filter to all, rebuilds the list scrolled to the bottom and asks the
        // server for messages half a second later.
        switchFilterOnStart();
        removeFromOldMessages();
        setLoadingPreviousMessages(false);
	    ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_SESSION,sessionInfo.getSessionId());
	    virtualFlow.requestFocus();
	    addLineInfoPane();

        print();
    }

	/**
	 * Set proper mode of InputPane in session: chat, sms, mms
	 * @param sessionInfo Current session info.
	 */
	public void initTextAreaMode(SessionInfo sessionInfo) {
    	// Buttons follow the first matching capability, checked in the order shown; with none, the
    	// button row is emptied. The SMS label, which sendMessage uses to pick the SMS path, is
    	// shown for a non-group session that can SMS, or when the singleton allows SMS or MMS.
    	// Dialog type 3 sessions get the reply/comment type selector, and the type always resets
    	// to a plain message.
    	getStyledTextArea().ifPresent(styledTextArea -> {
			if (sessionInfo.canSMS()){				//Session is SMS
				setActionBottomPane(ACTION_MMS_MODE);	//Render SMS pane.
			}
			else if (sessionInfo.canChat()){		//Session is chat
				setActionBottomPane(ACTION_FOOL_MODE);
			}
			else if (canMMS()){						//Session is MMS
				setActionBottomPane(ACTION_MMS_MODE);
			}
			else if (canSMS()) {
				setActionBottomPane(ACTION_SMS_MODE);
			}
			else {									//Can't send sms or message
				fx_ButtonsPane.getChildren().clear();
			}

			if ((sessionInfo.canSMS() && !sessionInfo.isGroup()) || canSMS() || canMMS()){
				if (!fx_MainButtonsPane.getChildren().contains(fx_SMSLabel))
					fx_MainButtonsPane.getChildren().add(0, fx_SMSLabel);
			}
			else{
				fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
			}

			if (sessionInfo.getDialogType() == 3){
				if (!fx_BottomContainer.getChildren().contains(fx_MessageType))
					fx_BottomContainer.getChildren().add(0,fx_MessageType);
			}
			else {
				fx_BottomContainer.getChildren().remove(fx_MessageType);
			}
			ClientSingleton.getInstance().setMouseCursor(fx_Reply);
			ClientSingleton.getInstance().setMouseCursor(fx_Comment);
			messageTypeSelector(MESSAGE_TYPE_CODE);

			styledTextArea.createPalaceHolder(currentMessageType);
		});
    }

	private void addLineInfoPane() {
		// With a call line for this session, the call pane is brought up to date on the FX thread;
		// state 2 skips the title and state 4 also gets the connected set. Without a line, the
		// call pane is removed.
		LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
		if (lineInfo != null){
			ClientSingleton.getInstance().runLater(() -> {
				if (lineInfo.getState() != 2)
					callLinePane.setTitle(lineInfo);

				setLineViewState(lineInfo);
				if (lineInfo.getState() == 4){
					callLinePane.setConnectCallSet(lineInfo);
				}
			});
		}
		else {
			removeCallTopPane();
		}
	}

	/**
	 * Init VirtualFlow object. Data is set from MessageInfo list.
	 */
	private void initScrollPane() {
		// Can run again to rebuild the list: the old pane's binding, listeners and handlers are
		// removed first, so nothing is registered twice.
		ClientSingleton.toLog(getClass().getSimpleName(),"initScrollPane scrollPane="+scrollPane+" start ");

		if (scrollPane!=null){
			scrollPane.prefHeightProperty().unbind();
			fx_lvChatListPane.getChildren().remove(scrollPane);
			scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
		}
		// Rear gravity lays cells out from the end, so a short chat sits at the bottom of the
		// viewport. Each row gets a ChatCell built from its MessageInfo.
		virtualFlow = VirtualFlow.createVertical(messageInfos, messageInfo -> new ChatCell(this,messageInfo), VirtualFlow.Gravity.REAR);
		scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER,ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());
		fx_lvChatListPane.getChildren().add(0,scrollPane);
		// Scroll position drives the move-down button and older-message loads; total height
		// changes let mode -3 keep the last row pinned while cells measure themselves.
		scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
		scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED,eventHandlerMouseClicked);
		scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED,eventHandlerMouseClicked);
		scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED,eventHandlerMousePressed);
		scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED,eventHandlerMouseReleased);
		virtualFlow.totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> onScrollValueChanged(observable,oldValue,newValue));
		ClientSingleton.toLog(getClass().getSimpleName(),"initScrollPane scrollPane="+scrollPane+" done ");
	}

	public void setRefreshingList(boolean refreshingList) {
		isRefreshingList = refreshingList;
	}

	public void chatFireScrollEvent(ScrollEvent scrollEvent) {
		// Forwards a scroll event from another view straight to the flow.
		virtualFlow.fireEvent(scrollEvent);
	}

	private void removeCallTopPane() {
		// The call buttons get addCoverPane only when the call pane was actually present, so
		// repeated removals do not repeat it.
		if(fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)){
			fx_ivAudioCall.addCoverPane();
			fx_ivVideoCall.addCoverPane();
		}
		fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
	}

	/**
	 * Addition of new messages to the list.
	 */
	public void refreshList() {
		refreshList(SCROLL_TO_BOTTOM);
	}

	public void refreshList(int mode){
    	// A rebuild after dispose recreates the subject first. Calls closer together than 150 ms
    	// collapse into one rebuild that uses the last mode.
    	if (messagesListObserver == null || disposables.size()==0) {
			initMessagesListObserver();
		}
		messagesListObserver.onNext(mode);
	}
    /*=======================================*
     *             PANE SETTERS              *
     *=======================================*/

    /**
     * Clear reply info in InputPane.
     */
    public void clearReplay() {
	    replayMessageInfo = null;
        fx_ReplayPane.getChildren().clear();
    }

    /*=======================================*
    *                INIT VIEW               *
    *========================================*/

    /**
     * Init session info in TopPane.
     */
    private void initTitle() {
        //Session name
        MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
        // The first part of the group-name pair is the title; the second part, a trunk name, is
        // handled in setContactState. The avatar is rebuilt each time because the session may have
        // changed.
        fx_lbContactName.setText(myPair.getFirst());

		fx_vbAvatar.getChildren().clear();
		AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 15, true);
		fx_vbAvatar.getChildren().add(avatarPane);
		StackPane.setAlignment(avatarPane, Pos.CENTER);

		setState();
    }

	/**
	 * Start the procedure for finding contact status and render it.
	 */
	public void setState(){
    	// Deferred to the FX thread, so connector threads can call it.
    	ClientSingleton.getInstance().runLater(this::setContactState);
	}

    /**
     * Show/hide contact state in TopPane.
     * If session is group layer does not displayed.
     */
    private void setContactState() {
    	//For case when session was removed. Then thred still running.
		if (sessionInfo == null)
			return;

        // The state row is hidden for groups, channels, public chats, status above 3 and chats
        // with more than one party. Otherwise it shows only for a known contact in the member list
        // whose state is not -1; state 2 always reads as away, and a missing state string also
        // reads as away.
        boolean isVisibility = true;
		boolean isTrunkSession;
		if ((sessionInfo.isGroup() || sessionInfo.isChannel() || sessionInfo.isPublic()) ||
            (sessionInfo.getStatus()>3) ||
            (sessionInfo.getParties()!=null && sessionInfo.getParties().size()>1)) {
			isVisibility = false;
		}
		else {
			Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
			if (oContactInfo.isPresent()){
				if (ClientSingleton.getInstance().isMemberOfList(oContactInfo.get()) && oContactInfo.get().getState()!=-1){
					statesPane.setState(oContactInfo.get().getState());

					Optional<String> title = ClientSingleton.getInstance().getStateString(oContactInfo.get());
					if (title.isPresent())
						fx_lbStateName.setText(oContactInfo.get().getState() == 2 ? ClientSingleton.getInstance().getString("state_away") : ClientSingleton.getInstance().getString(title.get()));
					else
						fx_lbStateName.setText(ClientSingleton.getInstance().getString("state_away"));
				}
				else{
					isVisibility = false;
				}
			}
			else {
				isVisibility = false;
			}
		}

		// A missing nodisturb property counts as off; when set it must be a Boolean. Muted chats
		// show the mute row instead of the state row.
		boolean check = false;
		if (sessionInfo.getProperty("nodisturb") != null) {
			check = (boolean) sessionInfo.getProperty("nodisturb");
		}
        String title = ClientSingleton.getInstance().getString("group_mute");
		// Menu items are found by the id they were added with in initTopMenu, the group_mute
		// string, and only their shown text switches between mute and unmute.
		fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute":"group_mute"),title);

		if (check) {
			fx_vbTitle.getChildren().remove(fx_hbStatePane);
			if (!fx_vbTitle.getChildren().contains(fx_hbMutePane))
				fx_vbTitle.getChildren().add(fx_hbMutePane);
		} else {
			fx_vbTitle.getChildren().remove(fx_hbMutePane);
			if (isVisibility) {
				if (!fx_vbTitle.getChildren().contains(fx_hbStatePane))
					fx_vbTitle.getChildren().add(fx_hbStatePane);
			}
			else{
				fx_vbTitle.getChildren().remove(fx_hbStatePane);
			}
		}

        MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
		// A non-empty second part marks a trunk session: its trunk name replaces the state text
		// and the status icon is removed; otherwise the icon returns at index 0 with a 3 px left
		// gap.
		isTrunkSession = !myPair.getSecond().isEmpty();
        ClientSingleton.toLog(getClass().getSimpleName(),"myPair = " + myPair.getSecond()+" sessionInfo="+sessionInfo);

        if (isTrunkSession) {
        	fx_lbStateName.setText(myPair.getSecond());
			if (!fx_vbTitle.getChildren().contains(fx_hbStatePane))
				fx_vbTitle.getChildren().add(fx_hbStatePane);
			statesPane.setPadding(new Insets(0,0,0,0));
			fx_hbStatePane.getChildren().remove(statesPane);
		}
		else{
			if (!fx_hbStatePane.getChildren().contains(statesPane))
				fx_hbStatePane.getChildren().add(0,statesPane);
			statesPane.setPadding(new Insets(0,0,0,3));
		}

		check = false;
		if (sessionInfo.getProperty("PinChat") != null) {
			check = (boolean) sessionInfo.getProperty("PinChat");
		}

		ClientSingleton.toLog(getClass().getSimpleName(),"pinChat sessionInfo.getProperty(Constants.PIN_CHAT)="+sessionInfo.getProperty("PinChat"));
		String pinChat = ClientSingleton.getInstance().getString("chat_pin");
		fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "chat_unpin":"chat_pin"),pinChat);
		setVisibilityOfCallButtons();

		// When the session takes no input, the bottom pane is removed and the drop handlers
		// detached; when it does, the pane returns and the handlers are attached only if missing,
		// judged by the drag-over handler.
		if (!ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)){
			fx_MainChatPane.getChildren().remove(fx_ChatBottomPane);
			if (fx_LoadFileReceiverPane.getOnDragOver()!=null) {
				fx_LoadFileReceiverPane.setOnDragOver(null);
				fx_LoadFileReceiverPane.setOnDragDropped(null);
				fx_LoadFileReceiverPane.setOnDragExited(null);
				fx_MainStackPane.setOnDragEntered(null);
			}
		}
		else{
			if (!fx_MainChatPane.getChildren().contains(fx_ChatBottomPane))
				fx_MainChatPane.setBottom(fx_ChatBottomPane);
			if ((fx_LoadFileReceiverPane).getOnDragOver() == null){
				fx_LoadFileReceiverPane.setOnDragOver(this::onDragOver);
				fx_LoadFileReceiverPane.setOnDragDropped(this::onLoadFileDragDropped);
				fx_LoadFileReceiverPane.setOnMouseReleased(this::onLoadFileReceiverReleased);
				fx_LoadFileReceiverPane.setOnDragExited(this::onLoadFileDragExited);
				fx_MainStackPane.setOnDragEntered(this::onLoadFileDragEntered);
			}
		}
    }

    private void setVisibilityOfCallButtons() {
		// A dialog-type-3 group always shows audio; every other session follows canMakeCall. The
		// pane is then rebuilt so visible buttons keep a fixed order, video before audio, with
		// hidden ones left out.
		fx_ivVideoCall.setVisible(ClientSingleton.getInstance().canVideo(sessionInfo));
		if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3)
			fx_ivAudioCall.setVisible(true);
		else if (sessionInfo.isGroup() && !sessionInfo.canMakeCall())
			fx_ivAudioCall.setVisible(false);
		else
			fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
		fx_CallButtonsPane.getChildren().remove(fx_ivAudioCall);
		fx_CallButtonsPane.getChildren().remove(fx_ivVideoCall);
		if(fx_ivAudioCall.isVisible() && fx_ivVideoCall.isVisible())
			fx_CallButtonsPane.getChildren().addAll(fx_ivVideoCall,fx_ivAudioCall);
		else if(fx_ivAudioCall.isVisible())
			fx_CallButtonsPane.getChildren().add(fx_ivAudioCall);
		else if(fx_ivVideoCall.isVisible())
			fx_CallButtonsPane.getChildren().add(fx_ivVideoCall);
    }

	//Edit pane clear
	@Override
	public void clearEditedMessage(){
		// Only the edit state and its pane are cleared; text already in the input stays.
		messageEdited = null;
		fx_EditPane.getChildren().clear();
	}

	/**
	 * Clear InputPane.Set InputPane to standard height
	 */
	@Override
	public void clearMessagePane(int height){
		// Posted to the FX thread, so the text area can call it from any thread.
		ClientSingleton.getInstance().runLater(() -> onClearMessagePane(height));
	}

	private void onClearMessagePane(int height){
		// 8 is added as padding, and min and max get the same value so the pane has exactly this
		// height; applyCss and layout apply it at once. For example 30 gives 38.
		int heightPane = height + 8;
		fx_InputPane.setMinHeight(heightPane);
		fx_InputPane.setMaxHeight(heightPane);
		fx_ChatBottomPane.setMinHeight(heightPane);
		fx_InputPane.applyCss();
		fx_InputPane.layout();
	}

	
	/**
	 * Called with the plain input text. The status check comes first because it can remove the SMS
	 * label and so switch the send path below.
	 */
	@Override
	public void sendMessage(String message) {
		checkSessionStatus();

        if (messageEdited != null) {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
			{
				// The type stays the same; only the content is replaced.
				messageEdited.setContent(message, messageEdited.getType());
				
				// Type 7 and link messages have cached previews named messageId_index for each
				// link bindLink finds. They are dropped from memory and the cached PNG is renamed
				// away, so loadLinkData, which reuses a PNG whenever that file exists, fetches a
				// fresh preview; the renamed copy is deleted when the JVM exits.
				if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited))
				{
					List<ThreeObjects<String, Integer, Integer>> urls = MyUtils.bindLink(messageEdited.getContent());
					IntStream.range(0, urls.size()).forEach(index -> {
						String name = messageEdited.getId() + "_" + index;
						ClientSingleton.getInstance().removeLinkData(name);
						ClientSingleton.getInstance().removeImage(name);

						// delete cached image file
						File file = new File(clientConnector.getFilesDir() + File.separator + name + ".png");
						ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "removeLinkData file.exists()= " + file.exists());
						if (file.exists())
						{
							File renamedFile = new File(file.getAbsolutePath() + "_del");
							boolean renamed = file.renameTo(renamedFile);
							ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "removeLinkData renamedFile= " + renamedFile + " renamed=" + renamed);
							if (renamed)
								renamedFile.deleteOnExit();
						}
					});
				}

				// A local copy is needed because messageEdited is cleared before the pool task
				// runs. A failed update only prints and shows an alert; the new content is already
				// set on the local object.
				MessageInfo edited = messageEdited;
				MyThreadPoolManager.getInstance().execute(() -> {
					try {
						clientConnector.updateMessage(sessionInfo, edited);
					} catch (Exception e) {
						e.printStackTrace();
						MyUtils.showAlert(e.getMessage());
					}
				});
				// messageEdited is cleared at once, together with the edit pane.
				messageEdited = null;
				fx_EditPane.getChildren().clear();
			});
		}
		else
		{
			// Empty input and the ".." text are not sent.
			if (message.isEmpty() || "..".equals(message))
			{
				return;
			}
			// A session without an id is created by this send, which is recorded as the last
			// action.
			if (sessionInfo.getSessionId() == null)
				ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);

			if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel))
			{
				ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms");
				AudioCaller.sendSmsMms(sessionInfo, message, false);
			}
			else
			{
				// Mentions are read from the text area here, on the calling thread, before the
				// send moves into the TimerExecutor.
				List<String> mentions = myStyledTextArea.getMentionsList();
				ClientSingleton.toLog(this.getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);

				TimerExecutor.getInstance().start(() -> {
					// The reply is left off only when the reply pane is empty while
					// replayMessageInfo is still set; otherwise replayMessageInfo is passed, which
					// may be null. The reply pane is cleared on the FX thread after sending.
					if (fx_ReplayPane.getChildren().isEmpty() && replayMessageInfo != null)
						ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector  ->
							clientConnector.sendMessage(message, sessionInfo, currentMessageType, mentions));
					else
						ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector  ->
							clientConnector.sendMessage(message, sessionInfo, currentMessageType, mentions, replayMessageInfo));
					// clear replay pane
					ClientSingleton.getInstance().runLater(this::clearReplay);
				});
			}
		}

		// Sending closes the emoji pane and lets the input grow with its text again.
		if (!fx_EmojiPane.getChildren().isEmpty())
			fx_EmojiPane.getChildren().clear();
		
		getStyledTextArea().ifPresent(flow -> flow.setAutoHeight(true));
	}

	@Override
	public void sendFile(File file) {
		if (sessionInfo.canChat())
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector  -> clientConnector.sendFile(file, sessionInfo, currentMessageType));
		else if (canMMS())
		{
			if (sessionInfo.getSessionId() == null)
				ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
			AudioCaller.sendSmsMms(sessionInfo, file, false);
		}			
	}

	@Override
	public void replayMessage(MessageInfo messageInfo) {
		replayMessageInfo = messageInfo;

		ClientSingleton.getInstance().runLater(() -> {
			clearEditedMessage();
			setReplayMessagePane(messageInfo, false);
			fx_ChatBottomPane.layout();
		});
	}

	@Override
	public void getReplayMessage(MessageInfo reqMessageInfo, boolean isFindMessage) {
		// Brings a replied-to message into view. A non-default filter is closed visually first;
		// currentFilter itself becomes FILTER_ALL further down, after its old value has been
		// checked.
		if (currentFilter != FILTER_ALL) 
		{
			fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
			fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
    		fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
    		fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
    		fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
    		fx_FilterSearch.setText("");
    		fx_vbTopLine.getChildren().remove(fx_FilterPane);
		}

        synchronized (reqMessageInfo)
        {
            int i = -1;
			// Found means the session already holds the message. When the default filter is on and
			// the message is in the current list, it is scrolled to directly; otherwise the full
			// unfiltered list is reloaded, reversed into display order, and the index is taken
			// from it.
			boolean isFind = sessionInfo.getMessages().stream().anyMatch(messageInfo -> messageInfo.getId().equals(reqMessageInfo.getId()));
			ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage isFind " + isFind + " isFindMessage=" + isFindMessage);

			if (isFind)
			{
				if (currentFilter == 0 && (i = getIndexOfMessage(messageInfos, reqMessageInfo)) != -1)
				{
					ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage 1");
					// -1 cancels a pending bottom pin, so the scroll to the reply is not undone by
					// the height listener.
					setLastScrollMode(-1);
				}
				else
				{
					ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage 2");
					List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo, 0, "");
					Collections.reverse(list);
					i = getIndexOfMessage(list, reqMessageInfo);
					messageInfos.setAll(list);
				}

				moveToIndex(i);

				currentFilter = FILTER_ALL;
			}
			else
			{
				currentFilter = FILTER_ALL;
				ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage 3");
				// Not loaded yet: older messages are requested from the reply's time, and
				// handleMessagesList scrolls to it once they arrive through messagesLoaded.
				getPreviousMessages(reqMessageInfo, true);
			}
	    }
	}

	public void findAfterSearch(MessageInfo reqMessageInfo) 
	 {
		// A search hit already in the list is scrolled to. Otherwise the last action becomes "All"
		// + MESSAGES_LOADED + "$;$" + id, which messagesLoaded parses as replace-the-whole-list
		// and scroll-to-id; while it is set, onPreviousMessagesRequest and onGetMessagesRequest
		// skip automatic loads. If the session lacks the message, older messages are requested
		// from its time with the indicator shown.
		int index = getIndexOfMessage(messageInfos, reqMessageInfo);

		 ClientSingleton.toLog(this.getClass().getSimpleName(), "findAfterSearch index=" + index + " " + getIndexOfMessage(sessionInfo.getMessages(), reqMessageInfo));

		 if (index != -1)
		 {
			 moveToIndex(index);
		 }
		 else
		 {
			 // scroll to message in all session messages list
			 ClientSingleton.getInstance().setLastAction("All" + IntentConstants.MESSAGES_LOADED + "$;$" + reqMessageInfo.getId());
			 index = getIndexOfMessage(sessionInfo.getMessages(), reqMessageInfo);

			 if (index != -1)
				messagesLoaded(sessionInfo.getMessages(), ClientSingleton.getInstance().getLastAction());
			 else
			 {
				 // load previous messages
				 ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
					 showProgressIndicator(true);
					 clientConnector.loadPreviousMessages(sessionInfo, reqMessageInfo.getTime());
				 });
			 }
		 }
	}

	private void moveToIndex(int i) {
		// -1 is ignored. The scroll waits 200 ms, or 5 ms per row when the target is more than 20
		// rows from the last visible row: 400 rows away waits 2000 ms, 30 rows away waits 150 ms.
		// showAsFirst then runs through startWithDelayInGUIThread.
		if (i != -1)
		{
			final int index = virtualFlow.getLastVisibleIndex();
			AtomicInteger delay = new AtomicInteger(200);

			if (Math.abs(i - index) > 20)
				delay.set(Math.abs(i - index) * 5);
			ClientSingleton.toLog(this.getClass().getSimpleName(), "findAfterSearch delay=" + delay + " i=" + i + " index=" + index);
			TimerExecutor.getInstance().setMyAction(() -> virtualFlow.showAsFirst(i))
					.startWithDelayInGUIThread(delay.get());
		}
	}

    private int getIndexOfMessage(List<MessageInfo> list, MessageInfo reqMessageInfo) {
		// First row whose id equals the request's id, or -1. Row ids must not be null.
		return IntStream.range(0, list.size())
				.filter(i -> list.get(i).getId().equals(reqMessageInfo.getId()))
				.findFirst()
				.orElse(-1);
	}

	private int getIndexOfMessage(ObservableList<MessageInfo> list, String messageId) {
		// Same lookup by a bare id string, used where only the id survives, as in messagesLoaded.
		return IntStream.range(0, list.size())
				.filter(i -> list.get(i).getId().equals(messageId))
				.findFirst()
				.orElse(-1);
	}

    @Override
	public boolean isReplyMode() {
		// Replies are offered for any open session except channels, as long as it can chat or the
		// singleton allows SMS or MMS for it.
		return sessionInfo != null && !sessionInfo.isChannel() && (canSMS() || canMMS() || sessionInfo.canChat());
	}
	
	private void addMessageTextPane()
	{
		// The text area is built once per controller. Its focus listener swaps button modes, the
		// key handler records the last key for resizing, and the text listener drives mentions.
		// resizeParent(0, 1) pushes an initial height through the debounced resize pipeline.
		if (myStyledTextArea == null) {
			myStyledTextArea = new MyStyledTextArea(
					this,
					(observable, oldValue, newValue) ->
							onMessageFocusChanged(observable, oldValue, newValue));

			myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> onMessageKeyPressed(event));
			myStyledTextArea.setAutoHeight(true);

			myStyledTextArea.addInputMap();
			VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);

			fx_InputPane.getChildren().clear();
			fx_InputPane.getChildren().add(virtualizedScrollPane);	
			AnchorPane.setTopAnchor(virtualizedScrollPane, 2d);
			AnchorPane.setBottomAnchor(virtualizedScrollPane, 0d);
			AnchorPane.setRightAnchor(virtualizedScrollPane, 0d);
			AnchorPane.setLeftAnchor(virtualizedScrollPane, 2d);

			resizeParent(0 , 1);
	
			myStyledTextArea.textProperty().addListener((observable, oldValue, newValue) -> onMessageTextChanged(observable, oldValue, newValue));
		}
	}

	public void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        // Each dropped file is sent in turn with a 20 ms pause between sends; the drop is reported
        // complete even when it carried no files.
        boolean success = false;
        if (db.hasFiles()) {
            success = true;

            for (File file : db.getFiles()) {
				try {
					sendFile(file);
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }
        event.setDropCompleted(true);
        event.consume();
    }

    public void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        // Only drags carrying files are accepted, and only as a copy.
        if (db.hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY);
        } else {
            event.consume();
        }
    }
    
    
    
    
	private void onLoadFileDragEntered(DragEvent dragEvent) {
		// Added once; repeated enter events do not stack the overlay.
		if (!fx_MainStackPane.getChildren().contains(fx_LoadFileReceiverPane)) {
			fx_MainStackPane.getChildren().add(fx_LoadFileReceiverPane);
		}
	}

	private void onLoadFileDragExited(DragEvent dragEvent) {
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
	}

	private void onLoadFileDragDropped(DragEvent dragEvent) {
		// The overlay leaves first, then the files are sent.
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
		onDragDropped(dragEvent);
	}

	private boolean initMentionMenu(String mentionFilterString) {
		// Candidates are parties that are users, narrowed by a case-insensitive substring of their
		// display text when a filter is given, then sorted. With none, the menu is hidden and
		// emptied and false is returned. Otherwise the menu, created once with a 300 px maximum
		// height and 200 px minimum width, is refilled with "@name" items carrying the contact and
		// shown 25 px right of the caret.
		List<ContactInfo> contactInfoList;

		if (mentionFilterString != null && !mentionFilterString.isEmpty())
			contactInfoList = sessionInfo.getParties()
					.stream()
					.filter(contactInfo1 -> contactInfo1.isUser() && contactInfo1.toString().toLowerCase().contains(mentionFilterString.toLowerCase()))
					.sorted()
					.collect(Collectors.toList());
		else
			contactInfoList = sessionInfo.getParties()
					.stream()
					.filter(ContactInfo::isUser)
					.sorted()
					.collect(Collectors.toList());

		if (contactInfoList.isEmpty())
		{
			if (mentionMenu != null)
			{
				if (mentionMenu.isMenuShowing())
					mentionMenu.getItems().clear();
				mentionMenu.hide();
			}
			return false;
		}

		if (mentionMenu == null)
		{
			mentionMenu = new MaxSizedContextMenu();
			mentionMenu.setMaxHeight(300);
			mentionMenu.setMinWidth(200);
		} else
			mentionMenu.getItems().clear();

		ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfoList: " + contactInfoList.size() + " prefix=" + mentionFilterString);

		for (ContactInfo contactInfo : contactInfoList) {
			MenuItem menuItem = new MenuItem("@" + contactInfo.toString());
			menuItem.setUserData(contactInfo);
			menuItem.setOnAction(event -> onMentionItemSelected(menuItem, event));
			mentionMenu.getItems().add(menuItem);
		}

		mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25, myStyledTextArea.getCaretPositionY());

		return true;
	}

	public void contactStateChanged(ContactInfo contactInfo) 
	{
		// The contact is mapped to its session, and the state row is refreshed only when that
		// session's id equals the open chat's id.
		SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
		
		if (sessionInfo != null && sessionInfo.getSessionId() != null)
		{
			getCurrentSessionInfo().ifPresent(currentSession -> {
				if (currentSession.getSessionId() != null && sessionInfo.getSessionId().equals(currentSession.getSessionId()))
					setState();	
			});
		}
	}
	

	private void sendChatFile() {
		// The chooser opens in the user home folder. The file is read fully before sending, so an
		// unreadable file stops the send and shows its error message.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
		fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));

		Stage stage = (Stage)fx_lvChatListPane.getScene().getWindow();
		File file = fileChooser.showOpenDialog(stage);
		if (file != null)
		{
			String fileName = file.getName();
			byte[] data = new byte[(int)file.length()];

			try (FileInputStream fis = new FileInputStream(file)) {
				fis.read(data);
				fis.close();
				sendFile(file);

			} catch (Exception e) {
				e.printStackTrace();
				MyUtils.showAlert(e.getMessage());
			}
		}
	}

	public void messagesLoaded(List<MessageInfo> messageInfos, String lastAction) {
		// Clearing the last action first lifts the block on automatic loads. An action starting
		// with "All" replaces the whole list; otherwise the rows go in front. An id after "$;$"
		// counts only if the action runs more than five characters past the marker's start, that
		// is, an id of at least three characters.
		ClientSingleton.getInstance().setLastAction("");
		
		boolean isReloadAllList = lastAction.startsWith("All");
		int ind = lastAction.indexOf("$;$");
		AtomicReference<String> messageId = new AtomicReference<>("");
		if (ind != -1 && lastAction.length() > ind + 5)
			messageId.set( lastAction.substring(ind + 3) );

		ClientSingleton.toLog(this.getClass().getSimpleName(), "isReloadAllList " + isReloadAllList + " messagesLoaded messageId=" + messageId);

		// Date separators are added to the loaded rows relative to the current list before they
		// are inserted.
		Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(messageInfos, this.messageInfos);
		List<MessageInfo> messageInfoNodeList = pair.getValue();

		// Without an id, the first visible row is remembered so the view stays on it after
		// insertion.
		if (messageId.get().isEmpty())
		{
			int firstVisibleIndex = virtualFlow.getFirstVisibleIndex();
			MessageInfo lastMessage = firstVisibleIndex >= 0 && this.messageInfos.size() > firstVisibleIndex ? this.messageInfos.get(firstVisibleIndex) : null;
			if (lastMessage != null)
				messageId.set( lastMessage.getId() );
		}

		ClientSingleton.toLog(this.getClass().getSimpleName(), "messagesLoaded isLoadingPreviousMessages=" +isLoadingPreviousMessages() + " messageInfos="+this.messageInfos.size() + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex() + " messageId="+messageId);
		// The list change is posted to the FX thread; the scroll one second later finds the row
		// again by id, since its index has shifted, and then hides the indicator.
		ClientSingleton.getInstance().runLater(() -> {
			if (isReloadAllList)
				this.messageInfos.setAll(messageInfoNodeList);
			else
				this.messageInfos.addAll(0, messageInfoNodeList);
		});

		if (!messageId.get().isEmpty()) {
			TimerExecutor.getInstance().setMyAction(() ->
							{
								int index = getIndexOfMessage(this.messageInfos, messageId.get());
								ClientSingleton.toLog(this.getClass().getSimpleName(), "messagesLoaded move to index =" + index + " messageInfos.size()=" + this.messageInfos.size());
								if (index != -1 && index != this.messageInfos.size()) {
									virtualFlow.showAsFirst(index);
								}
								showProgressIndicator(false);
							})
					.startWithDelayInGUIThread(1000);

		}
    }

    public void messagesLoaded(final List<MessageInfo> newMessageInfos) {
        // With a reply target pending, the list is rebuilt without scrolling so handleMessagesList
        // can jump to the reply. Otherwise a pending rebuild just ends the loading state, an
        // older-messages load prepends with separators and keeps the view, and any other load
        // rebuilds scrolled to the bottom.
        if (getReplyMessageInfo == null) {
            if (isRefreshingList) {
                setLoadingPreviousMessages(false);
                return;
            }
            if (isLoadingPreviousMessages()) {
                Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists
                        .addDateCells(newMessageInfos, messageInfos);
                List<MessageInfo> messageInfoNodeList = pair.getValue();
                // Size and first visible row are captured before the prepend, which is posted to
                // the FX thread.
                int messageInfosSize = messageInfos.size();
                AtomicReference<MessageInfo> lastMessage = new AtomicReference<>(null);
                try {
                    lastMessage.set(
                            messageInfos.size() > virtualFlow.getFirstVisibleIndex() ? messageInfos.get(virtualFlow.getFirstVisibleIndex()) : null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages()
                                + " messageInfos=" + messageInfos.size()
                                + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex()
                                + " lastMessage=" + lastMessage);

                ClientSingleton.getInstance().runLater(() -> messageInfos.addAll(0, messageInfoNodeList));
                setLoadingPreviousMessages(false);
                // keep the previously first visible message in place after the older ones were prepended
                TimerExecutor.getInstance().setMyAction(() -> {
                    // Checked 300 ms later, once the prepend has landed. Example: ten older rows
                    // were prepended while row 0 was first visible; it is now at 10, and
                    // showAsFirst(10) keeps the same message at the top. Index 0, or not found
                    // with the loop ending at the list size, means no scroll.
                    if (lastMessage.get() != null && messageInfos.size() - messageInfosSize > 0) {
                        int index = 0;
                        for (index = 0; index < messageInfos.size(); index++) {
                            MessageInfo messageInfo = messageInfos.get(index);
                            MessageInfo lastMessageInfo = lastMessage.get();
                            if (lastMessageInfo.getId() != null && lastMessageInfo.getId().equals(messageInfo.getId())) {
                                break;
                            }
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(),
                                "messagesLoaded move to index =" + index + " messageInfos.size()=" + messageInfos.size());
                        if (index != 0 && index != messageInfos.size()) {
                            virtualFlow.showAsFirst(index);
                        }
                    }
                }).startWithDelayInGUIThread(300);

            } else {
                refreshList(SCROLL_TO_BOTTOM);
            }
        } else {
            refreshList(DO_NOT_SCROLL);
        }
    }

    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo typingMessageInfo) {
        // Only the open chat reacts. The state row is forced visible and its label shows the
        // typing text. In a group the sender is the contact whose user id matches the message's
        // sender id, and that contact's state is shown; with no match the first party's state is
        // used. One-to-one chats leave the name empty, so the text begins with a space.
        if (!equalsCurrentSessionInfo(sessionInfo)) {
            return;
        }

        if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
            fx_vbTitle.getChildren().add(fx_hbStatePane);
        }
        if (!fx_lbStateName.isVisible()) {
            fx_lbStateName.setVisible(true);
        }

        if (sessionInfo == null) {
            return;
        }
        String senderName = "";
        String typing;
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping isGroup = " + sessionInfo.isGroup());
        if (sessionInfo.isGroup()) {
            AtomicBoolean isSetPreviousState = new AtomicBoolean();
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                List<ContactInfo> list = optionalClientConnector.get().getContacts().stream()
                        .filter(contactInfo -> typingMessageInfo.getSenderId()
                                .equals(ClientSingleton.getInstance().getUserID(contactInfo))).collect(Collectors.toList());
                ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping list = " + list);
                if (!list.isEmpty()) {
                    ContactInfo contactInfo = list.get(0);
                    senderName = contactInfo.toString();
                    statesPane.setState(contactInfo.getState());
                    isSetPreviousState.set(true);
                }
            }
            if (!isSetPreviousState.get() && !sessionInfo.getParties().isEmpty()) {
                statesPane.setState(sessionInfo.getParties().get(0).getState());
            }
            typing = senderName + " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            typing = senderName + " " + ClientSingleton.getInstance().getString("user_typing");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping typing = " + typing);
        fx_lbStateName.setText(typing);
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        // Lines of other sessions are ignored; states above 2 also get the connected set.
        if (callLinePane == null || sessionInfo == null || lineInfo.getSessionInfo() == null) {
            return;
        }
        if (lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
            callLinePane.setTitle(lineInfo);
            if (lineInfo.getState() > 2) {
                callLinePane.setConnectCallSet(lineInfo);
            }
        }
    }

    @Override
    public void setLineViewState(LineInfo lineInfo) {
        // First, with a chat open, the call pane is cleared when a line without a session arrives
        // while no line works, or when more than one line works and a state 3 line belongs to
        // another session. After that only lines of the open chat pass on.
        ClientSingleton.toLog(getClass().getSimpleName(),
                "setLineViewState lineInfo=" + lineInfo
                        + " state=" + lineInfo.getState()
                        + " AudioCaller.getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount()
                        + " equalsCurrentSessionInfo = " + equalsCurrentSessionInfo(lineInfo.getSessionInfo()));

        Optional<SessionInfo> _optionalSessionInfo = getCurrentSessionInfo();

        if (_optionalSessionInfo.isPresent()) {
            if (lineInfo.getSessionInfo() == null) {
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    clearLine();
                    return;
                }
            } else if (AudioCaller.getWorkingLinesCount() > 1 &&
                    lineInfo.getState() == 3 &&
                    _optionalSessionInfo.get().getSessionId() != null &&
                    lineInfo.getSessionInfo().getSessionId() != null &&
                    !_optionalSessionInfo.get().getSessionId().equals(lineInfo.getSessionInfo().getSessionId())) {
                clearLine();
                return;
            }
        }

        if (!equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
            return;
        }

        // Any state except 0, 8 and 18 first makes sure the call pane is in the top bar, before
        // the state-specific update below.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 18 && lineInfo.getState() != 0) {
            addCallLine();
        }

        // States map to call pane calls by number only: 0, 5, 8 and 18 clear; 1 uses
        // setOutputCallSet; 2 uses setInputCallSet; 3 and 10 get the connected set for this
        // session; 4 uses onHoldCall; 15 sets the title only; others change nothing.
        switch (lineInfo.getState()) {
            case 0:
            case 5:
            case 8:
            case 18:
                clearLine();
                break;

            case 1:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                callLinePane.setOutputCallSet(lineInfo);
                break;

            case 2:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                callLinePane.setInputCallSet(lineInfo);
                break;

            case 3:
            case 10:
                if (lineInfo.getSessionInfo() != null &&
                        lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
                    callLinePane.setTitle(lineInfo);
                    callLinePane.setConnectCallSet(lineInfo);
                }
                break;
            case 4:
                callLinePane.onHoldCall(lineInfo);
                break;
            case 15:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                break;
            default:
                break;
        }
    }

    private void addCallLine() {
        try {
            // Added only when the top bar holds just its title child and no call pane yet: the
            // title is hidden, then the call pane and the activity and comment buttons are added.
            // Exceptions from these list changes are ignored.
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground) && fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(false);
                fx_spTopPane.getChildren().add(fx_hbCallTopPaneBackground);
                fx_vbCallInfoButtons.getChildren().add(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().add(fx_ivComment);
            }
        } catch (Exception ignore) {
        }
    }

    private void clearLine() {
        // Clears the call pane's content and then takes it out of the top bar.
        callLinePane.clearLine();
        removeCallTopPane();
    }

    private void switchFilterOnStart() {
        // The filter is static and shared by all panes, so a new chat resets it to FILTER_ALL. The
        // server request waits 500 ms and is skipped if the session has gone meanwhile.
        if (currentFilter != FILTER_ALL) {
            currentFilter = FILTER_ALL;
            fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
            fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
            fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
            fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
            fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
        }
        refreshList(SCROLL_TO_BOTTOM);
        TimerExecutor.getInstance().setMyAction(() -> {
            if (sessionInfo != null) {
                onGetMessagesRequest();
            }
        }).startWithDelay(500);
    }

    private void switchFilter(int id) {
        // Choosing the active filter again only rebuilds in place.
        if (currentFilter == id) {
            refreshList(DO_NOT_SCROLL);
            return;
        }

        // a search filter with an empty search text falls back to no filter
        if (id == 5 && fx_FilterSearch.getText().isEmpty()) {
            id = 0;
        } else if (id != 5) {
            // Leaving search for another filter clears the search text, so getInputText and the
            // next rebuild see no query.
            fx_FilterSearch.setText("");
        }

        currentFilter = id;
        switch (currentFilter) {
            case 0:
                fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 1:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_on.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 2:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_on.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 3:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_on.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 4:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_on.png");
                break;
            // Search lights none of the filter buttons.
            case 5:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            default:
                break;
        }
        refreshList(SCROLL_TO_BOTTOM);
    }

    /**
     * Toggles the session's do-not-disturb property. A missing value counts as false, and a set
     * value must be a Boolean. The local value and the notification change right away. The server
     * update runs on a pool thread, and if it fails the local value is restored and notified again.
     */
    private void setNotDisturb() {
        boolean check = false;
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        final boolean previous = !check;
        // The session object is captured so that a failed server update rolls back the very object
        // that was toggled.
        final SessionInfo updatedSessionInfo = sessionInfo;
        sessionInfo.setProperty("nodisturb", check);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> MyThreadPoolManager.getInstance().execute(() -> {
            try {
                Set<ContactInfo> set = Collections.emptySet();
                clientConnector.updateSession(sessionInfo, -1, set, false);
            } catch (Exception e) {
                e.printStackTrace();
                updatedSessionInfo.setProperty("nodisturb", previous);
                ClientSingleton.getInstance().runLater(() -> {
                    setState();
                    Map<String, Object> revertData = new HashMap<>();
                    revertData.put("sessionInfo", updatedSessionInfo);
                    ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, revertData);
                });
            }
        }));
        // Title and mute row refresh right away, and other views are told through DO_NOT_DISTURB_
        // with the session.
        setState();

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, data);
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Ignored once the text area is gone; the height passes through the FX thread into the
        // debounced resize subject.
        getStyledTextArea().ifPresent(myStyledTextArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        if (resizeObserver == null) {
            initResizeObserver();
        }
        resizeObserver.onNext(height);
    }

    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        // Heights arriving within 100 ms of each other collapse to the last one;
        // onInputHeightResize drops heights that need no change, and the rest are applied on the
        // FX thread.
        disposables.add(resizeObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> onInputHeightResize(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> onInputHeightChanged(heightPane), Throwable::printStackTrace));
    }

    private void getPreviousMessages() {
        getPreviousMessages(null, false);
    }

    private void getPreviousMessages(final MessageInfo replyMessageInfo, boolean isReply) {
        // Skipped while a reply-directed load is running or any filter other than all is active.
        // With a reply target, it is stored for handleMessagesList and loading starts from its
        // time; otherwise the connector loads the next older page.
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != FILTER_ALL) {
            return;
        }
        setLoadingPreviousMessages(true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                if (isReply && replyMessageInfo != null) {
                    getReplyMessageInfo = replyMessageInfo;
                    clientConnector.loadPreviousMessages(sessionInfo, replyMessageInfo.getTime());
                } else {
                    clientConnector.loadPreviousMessages(sessionInfo);
                }
            }
        });
    }

    private void getMessages() {
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != FILTER_ALL) {
            return;
        }
        // The indicator shows only when the session holds fewer than 5 messages: with 3 loaded it
        // shows, with 20 loaded the request is quiet.
        setLoadingPreviousMessages(sessionInfo.getMessages().size() < 5);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "getMessages() requested");
                clientConnector.getMessages(sessionInfo);
            }
        });
    }

    private void showProgressIndicator(boolean mode) {
        // The shared indicator is put in or taken out on the FX thread. Turning it on also
        // schedules a 5 s fallback that ends the loading state and clears the indicator, so it
        // cannot stay up when no answer comes.
        ClientSingleton.getInstance().runLater(() -> {
            if (mode) {
                fx_Indicator.getChildren().clear();
                fx_Indicator.getChildren().add(progressIndicator);
            } else {
                fx_Indicator.getChildren().clear();
            }
        });
        if (mode) {
            TimerExecutor.getInstance().setMyAction(() -> {
                if (isLoadingPreviousMessages()) {
                    setLoadingPreviousMessages(false);
                }
                fx_Indicator.getChildren().clear();
            }).startWithDelayInGUIThread(5000);
        }
    }

    private void initObservable() {
        // Actions registered with the singleton; onNotifiedMessage filters them by session, and
        // onAction handles those it has a branch for.
        String[] actions = {IntentConstants.SESSION_PARTIES_NAME_CHANGED,
                IntentConstants.LINE_INFO_RECORD_LINE,
                IntentConstants.LINE_INFO_MUTE_LINE,
                IntentConstants.CONTACT_DATA_UPDATED,
                IntentConstants.CONTACT_STATUS_CHANGED,
                Constants.OPEN_PROFILE_EDITOR,
                Constants.DO_NOT_DISTURB,
                Constants.CLOSE_SESSION,
                "smile.uccproject.GET_REPLY_MESSAGE_INFO",
                Constants.EDIT_MESSAGE,
                "smile.uccproject.RESIZE_PANE"};
        ClientSingleton.getInstance().addObserver(this, actions);
    }


    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // In a one-to-one chat, contact data or status changes that carry a contact end here:
        // title and menu refresh only when the contact's user id equals the first party's, and
        // otherwise the notice is dropped.
        if (sessionInfo != null && !sessionInfo.isGroup()) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null && (action.equals(IntentConstants.CONTACT_DATA_UPDATED) || action.equals(IntentConstants.CONTACT_STATUS_CHANGED))) {
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))) {

                    ClientSingleton.getInstance().runLater(() -> {
                        initTitle();
                        initTopMenu();
                    });

                }
                return;
            }
        }

        // The target session comes from "sessionInfo" or, failing that, from the session of
        // "contactInfo".
        SessionInfo _sessionInfo = (SessionInfo) data.get("sessionInfo");

        if (_sessionInfo == null) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                _sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
            }
        }

        // Resize, mute and record notices skip the session check; all other actions need an open
        // chat and matching non-null session ids.
        if ("smile.uccproject.RESIZE_PANE".equals(action)
                || action.equals(IntentConstants.LINE_INFO_MUTE_LINE)
                || action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
            //Nothing to do
        } else {
            Optional<SessionInfo> optionalSessionInfo = getCurrentSessionInfo();
            if (optionalSessionInfo.isEmpty()) {
                return;
            } else if (_sessionInfo == null || _sessionInfo.getSessionId() == null || optionalSessionInfo.get().getSessionId() == null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onNotifiedMessage break on condition");
                return;
            } else if (!_sessionInfo.getSessionId().equals(optionalSessionInfo.get().getSessionId())) {
                return;
            }
        }
        onAction(action, data);
    }


    private void onAction(String action, Map<String, Object> data) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onAction action=" + action);
        // Runs on the FX thread. Actions without a branch here do nothing.
        Platform.runLater(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB))
                setNotDisturb();
            else if (action.equals(Constants.CLOSE_SESSION))
                closeSession(false);
            else if (action.equals(Constants.EDIT_MESSAGE)){
                getStyledTextArea().ifPresent(styledTextArea-> {
                    MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
                    if (messageInfo != null) {
                        // Editing replaces any reply, shows the edit pane, loads the content into
                        // the input and focuses it.
                        messageEdited = messageInfo;
                        clearReplay();
                        setEditMessagePane(messageInfo, false);
                        styledTextArea.setContentToStyledTextArea(messageInfo.getContent());
                        styledTextArea.layout();
                        fx_ChatBottomPane.layout();
                        styledTextArea.requestFocus();
                    }
                });
            }else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)){
                LineInfo lineInfo = (LineInfo) data.get("lineInfo");
                // "isRecording" must be present, since it is unboxed to boolean.
                boolean isRecord = (boolean) data.get("isRecording");
                callLinePane.onRecordCall(lineInfo, isRecord);
            }else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)){
                callLinePane.onMute();
            }else if (action.equals("smile.uccproject.RESIZE_PANE")){
                scrollBottom();
            }else if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)){
                initTitle();
            }
        });
    }

    public void clearChatMessagePane() {
        // Clears the reply pane and the input through startInGUI; replayMessageInfo itself is left
        // as it is.
        TimerExecutor.getInstance().startInGUI(()->{
            ClientSingleton.toLog(this.getClass().getSimpleName(), "clearChatMessagePane");
            fx_ReplayPane.getChildren().clear();
            myStyledTextArea.clearMessage(null);
        });
    }

    public void clearPanes(){
        fx_EmojiPane.getChildren().clear();
    }

    private void closeSession(boolean isLeaveSession){
        // Asks first; the yes button runs onCloseSessionClicked, which leaves or deletes the
        // session.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"), ClientSingleton.getInstance().getString("yes"),
                event -> onCloseSessionClicked(isLeaveSession, event));
    }

    private void setActionBottomPane(int mode){
        // The four buttons are made once, 18 px with 12 px side margins, and added once in the
        // order emoji, file, audio message, send.
        if (fx_ivEmojiPane == null){
            fx_ivEmojiPane = new ImageButton();
            fx_ivEmojiPane.setSize(18,18);
            fx_ivEmojiPane.setIsRounded(true);
            fx_ivEmojiPane.setBackgroundColor("transparent");
            fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
            HBox.setMargin(fx_ivEmojiPane, new Insets(0,12,0,12));
            fx_ivEmojiPane.addMouseEventHandler(event-> onEmojiToggleClicked(event));
        }

        if (fx_ivFileChooser == null){
            fx_ivFileChooser = new ImageButton();
            fx_ivFileChooser.setSize(18,18);
            fx_ivFileChooser.setIsRounded(true);
            fx_ivFileChooser.setBackgroundColor("transparent");
            fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
            HBox.setMargin(fx_ivFileChooser, new Insets(0,12,0,12));
            fx_ivFileChooser.addMouseEventHandler(event-> onChatFileClicked(event));
        }

        if (fx_ivAudioMessage == null){
            fx_ivAudioMessage = new ImageButton();
            fx_ivAudioMessage.setSize(18,18);
            fx_ivAudioMessage.setIsRounded(true);
            fx_ivAudioMessage.setBackgroundColor("transparent");
            fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
            HBox.setMargin(fx_ivAudioMessage, new Insets(0,12,0,12));
            fx_ivAudioMessage.addMouseEventHandler(event-> onAudioMessageClicked(event));
        }

        if (fx_ivSendMessage == null){
            fx_ivSendMessage = new ImageButton();
            fx_ivSendMessage.setSize(18,18);
            fx_ivSendMessage.setIsRounded(true);
            fx_ivSendMessage.setBackgroundColor("transparent");
            ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage, "chat/bottompane/chat_send.png");
            HBox.setMargin(fx_ivSendMessage, new Insets(0,12,0,12));
            fx_ivSendMessage.addMouseEventHandler(event-> onSendMessageClicked(event));
        }

        if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane))
            fx_ButtonsPane.getChildren().addAll(fx_ivEmojiPane, fx_ivFileChooser, fx_ivAudioMessage, fx_ivSendMessage);

        // SMS mode has no file button; other modes put it back at index 1, right after the emoji
        // button.
        if (mode == ACTION_SMS_MODE){
            fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
        }else{
            if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)){
                fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
            }
        }
    }

    private void sendMessage(MouseEvent event){
        // A right click while the SMS label shows may offer a choice: with text, SMS trunks, and
        // either more than one trunk or some party numbers, a context menu lets the user send by
        // SMS; otherwise it sends as usual. This path leaves the input text in place; a left click
        // sends and clears it.
        String text = myStyledTextArea.getTextString();
        checkSessionStatus();
        if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel) && event.getButton() == MouseButton.SECONDARY){
            List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getSIPTrunksForSMS();
            List<String> numbers = new ArrayList<>();
            if (!sessionInfo.isGroup()){
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                if (contactInfo != null){
                    numbers = sessionInfo.getPartyNumbers();
                }
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms trunks=" + trunks + " numbers=" + numbers);
            if (text.isEmpty() || trunks == null || (trunks.size() <= 1 && numbers.isEmpty()))
                sendMessage(text);
            else{
                showSendContextMenu(text, event);
            }
        }else {
            sendMessage(text);
            getStyledTextArea().ifPresent(styledTextArea->{
                styledTextArea.clearMessage(null);
            });
        }
    }

    private void checkSessionStatus(){
        // A status below 0 keeps the SMS label; 0 or above removes it, so later sends go through
        // the chat connector.
        if (sessionInfo != null) {
            if (sessionInfo.getStatus() < 0) {
                //ok
            } else {
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }
        }
    }

    private void setLastScrollMode(int lastScrollMode){
        // Each call restarts the one-second reset, so two calls 500 ms apart keep the mode until
        // 1.5 s after the first.
        if (timerExecutor != null) {
            try {
                timerExecutor.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerExecutor = null;
        }
        timerExecutor = TimerExecutor.getInstance();
        timerExecutor.setMyAction(()->this.lastScrollMode.set(DO_NOT_SCROLL)).startWithDelay(1000);
        if (this.lastScrollMode.get() != lastScrollMode)
            this.lastScrollMode.set(lastScrollMode);
    }

    private void showAsLast(int mode, int index){
        // The mode is set on the calling thread and the scroll is posted to the FX thread.
        setLastScrollMode(mode);
        ClientSingleton.getInstance().runLater(()-> showAsLast(index));
    }

    private void showAsLast(int index){
        try {
            // getCell throws for an index outside the list, which sends control to the retry below
            // before showAsLast is tried.
            virtualFlow.getCell(index);
            virtualFlow.showAsLast(index);
        }catch (IndexOutOfBoundsException indexOutOfBoundsException){
            // retry with the index taken from the exception message
            String mess = indexOutOfBoundsException.getMessage();
            int ind = -1;
            // Takes the text after the first comma and drops ")" and "]". For example, a message
            // containing "[0, 3)" gives 3, and the last index in range, 2, is retried. Only a
            // non-negative index is retried. A second failure, or
            // text that does not parse, is silently ignored.
            if (mess != null && (ind=mess.indexOf(",")) != -1){
                mess = mess.substring(ind + 1).trim().replace(")", "").replace("]", "");
                try {
                    index = Integer.parseInt(mess) - 1;
                    if (index >= 0) {
                        virtualFlow.getCell(index);
                        virtualFlow.showAsLast(index);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void scrollBottom(){
        // Mode -3 keeps re-pinning the last row for a second while heights settle; the list fades
        // in over 100 ms to hide the jump.
        showAsLast(-3, messageInfos.size() - 1);
        FadeTransition ft1 = new FadeTransition(Duration.millis(100), scrollPane);
        ft1.setFromValue(0.0);
        ft1.setToValue(1.0);
        ft1.play();
    }

    private void initTopAndBottomPane(){
        // One-time button wiring; the mute row starts removed, and setContactState adds it for
        // muted chats.
        fx_CloseFilterLine.addMouseEventHandler(action-> onCloseFilterClicked(action));

        fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
        fx_ivMoveDown.hideButton();
        fx_ivMoveDown.addMouseEventHandler(event-> onScrollBottomClicked(event));

        ClientSingleton.getInstance().setImageToImageView(fx_ivMute, "group/not_disturb.png");
        fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
        fx_vbTitle.getChildren().remove(fx_hbMutePane);

        fx_ivAudioCall.addMouseEventHandler(event-> onAudioCallClicked(event));

        fx_ivVideoCall.addMouseEventHandler(event-> onVideoCallClicked(event));

        fx_FilterAll.addMouseEventHandler(event-> onFilter0Clicked(event));
        fx_FilterCalls.addMouseEventHandler(event-> onFilter1Clicked(event));
        fx_FilterStar.addMouseEventHandler(event-> onFilter2Clicked(event));
        fx_FilterLinks.addMouseEventHandler(event-> onFilter3Clicked(event));
        fx_FilterFiles.addMouseEventHandler(event-> onFilter4Clicked(event));
        fx_Search.addMouseEventHandler(event-> onFilter5Clicked(event));
    }

    private void closeFilterPane(){
        // Back to the full list first, then the filter bar leaves.
        switchFilter(FILTER_ALL);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);
    }

    private void makeCall(boolean isVideoCall){
        // A session without an id is created by this call, recorded as SESSION_CREATED_CALL.
        // Dialog-type-3 groups call the non-user party's primary number through the trunk named in
        // the group-name pair, and only when that name is not empty; other groups ask before
        // starting a conference; one-to-one chats call directly.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
        }
        if (sessionInfo.isGroup()){
            if (sessionInfo.getDialogType() == 3){
                getNewContactParty().ifPresent(contactInfo-> {
                    MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " myPair=" + myPair + " PrimaryPhoneNumber=" + contactInfo.getPrimaryPhoneNumber());
                    String trunkName = myPair.getSecond();
                    if (!trunkName.isEmpty())
                        AudioCaller.makeCall(contactInfo.getPrimaryPhoneNumber(), trunkName);
                });
            }else{
                ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"), ClientSingleton.getInstance().getString("alert_dialog_title3"),
                        event -> onMakeCallClicked(isVideoCall, event));
            }
        }else{
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        }
    }

    private Optional<ContactInfo> getNewContactParty(){
        // Any party that is not a user; findAny does not promise which one when there are several.
        return sessionInfo.getParties().stream().filter(contactInfo -> !contactInfo.isUser()).findAny();
    }

    private void initTopMenu(){
        // Rebuilt from scratch on each call. A session without an id gets no menu. The pin and
        // mute items carry ids so setContactState and onPinChatMenuAction can retitle them later.
        fx_ivTopMenu.clearItems();

        if (sessionInfo != null && sessionInfo.getSessionId() == null){
            fx_ivTopMenu.setVisible(false);
            return;
        }else if (!fx_ivTopMenu.isVisible())
            fx_ivTopMenu.setVisible(true);

        String addParticipantTitle =  ClientSingleton.getInstance().getString("action_add_participant");
        String deleteChatTitle = ClientSingleton.getInstance().getString("chat_delete");
        String leaveGroupTitle = deleteChatTitle;
        String groupMute = ClientSingleton.getInstance().getString("group_mute");
        String pinChat = ClientSingleton.getInstance().getString("chat_pin");

        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), event-> onFilterMenuAction(event));

        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("session_export_messages"), event-> onSaveChatMenuAction(event));


        if (canSMS() || canMMS() || sessionInfo.canChat() || sessionInfo.isGroup() || sessionInfo.isChannel())
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), event-> onPinChatMenuAction(pinChat, event), null, pinChat);

        if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1
                && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
                fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"), event-> onShareContactMenuAction(event));
            }
        }

        fx_ivTopMenu.addItemToMenu(groupMute, event-> onNotDisturbMenuAction(event), null, groupMute);

        // && binds tighter than ||: a one-to-one chat that can become a group, or a group this
        // user administers, and in both cases only when the connector can see users.
        if ((!sessionInfo.isGroup() && sessionInfo.canGroup() || ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) && ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()){
            fx_ivTopMenu.addMenuItem(addParticipantTitle, event-> onGroupEditMenuAction(event));
        }

        boolean dismissRemoveMessages = false;

        // Dialog-type-3 groups in status 1 or 2 get a leave item instead of delete, and no
        // dialog-type-3 group gets the delete-messages item.
        if (sessionInfo.isGroup()){
            AtomicBoolean isLeaveChat = new AtomicBoolean();
            if (sessionInfo.getDialogType() == 3){
                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2){
                    isLeaveChat.set(true);
                    leaveGroupTitle =  ClientSingleton.getInstance().getString("group_leave_");
                }
                dismissRemoveMessages = true;
            }
            fx_ivTopMenu.addItemToMenu(leaveGroupTitle, event -> onCloseSessionMenuAction(isLeaveChat, event), "red");
        }else{
            fx_ivTopMenu.addItemToMenu(deleteChatTitle, event -> onDeleteSessionMenuAction(event), "red");
        }

        if (!dismissRemoveMessages){
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), event -> onDeleteMessagesMenuAction(event), "red");
        }
    }

    private void deleteMessages(){
        // Asks first; the delete button runs onDeleteMessagesClicked.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"), ClientSingleton.getInstance().getString("delete"),
                event -> onDeleteMessagesClicked(event));
    }

    private void deleteSession(){
        // Asks first; the delete button runs removeSession.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"), ClientSingleton.getInstance().getString("delete"),
                event -> removeSession(event));
    }
    private volatile int loadingResetCount;

    private void setEmojiPane() {
        // The pane starts transparent and fades in over 500 ms, then the input takes focus again.
        // The controller is chosen once, external emoji when available, and its width comes from
        // textAreaWidth at that moment only. Its pane is bound to the emoji pane's width minus 10.
        fx_EmojiPane.setOpacity(0);
        fx_EmojiPane.getChildren().clear();
        ClientSingleton.toLog(getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
        if (emojiController == null) {
            if (EmojiUtils.isHasExternalEmoji()) {
                emojiController = ExtEmojisController.getInstance();
            } else {
                emojiController = EmojisController.getInstance();
            }
            emojiController.setEmojiAction(this::insertEmojiFromEvent);
            EventHandler<MouseEvent> eventHandler = this::clearEmojiPane;
            emojiController.setCloseAction(eventHandler);
            emojiController.setWidth(textAreaWidth);
        }
        Pane pane = emojiController.getPane();
        pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));
        fx_EmojiPane.getChildren().add(pane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> focusTextAreaOnEmojiStopped(observable, oldValue, newValue)
        );
        ft.play();

    }

    private void setReplayMessagePane(MessageInfo messageInfo, boolean isCell) {
        // Header: reply icon, bold sender name, a growing spacer and, outside cells, a button that
        // clears the reply. Body: image and video previews load on a single-thread executor that
        // is shut down on success, failure or cancel; sound messages get a player 230 px wide in
        // simple mode or 300 px otherwise; anything else shows as text.
        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView imageView = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView, "chat/reply.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView, new Insets(8, 8, 8, 8));
        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        String name = pair.getKey();
        Label label = new Label(name);
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + ";" +
                " -fx-background-color:transparent;"
        );
        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox spacer = new HBox();
        spacer.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(this::clearReplayOnClick);
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("buttons/arrow_down.png");
            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));
            pane.getChildren().addAll(imageView, label, spacer, arrowImageButton);
        } else {
            pane.getChildren().addAll(imageView, label, spacer);
        }


        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);
        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            // the preview image is loaded in the background
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> onReplyImageLoaded(imageTask, pane2, messageInfo, executors, event));
            imageTask.setOnFailed(event -> executors.shutdown());
            imageTask.setOnCancelled(event -> executors.shutdown());
            executors.execute(imageTask);
        } else if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isSound()) {
            MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(() -> {
            }, messageInfo, isSimpleViewMode() ? 230 : 300, false);
            pane2.getChildren().clear();
            pane2.getChildren().add(mediaMessageViewerHolder);

        } else {
            ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);
        }
        fx_ReplayPane.getChildren().addAll(pane, pane2);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> focusTextAreaOnReplayStopped(observable, oldValue, newValue)
        );
        ft.play();
    }

    private void setEditMessagePane(MessageInfo messageInfo, boolean isCell) {
        // Same layout as the reply pane with an edit icon and a fixed title; the close button
        // cancels the edit, and the body is always text.
        fx_EditPane.setOpacity(0);
        fx_EditPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView imageView = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView, "chat/dark_edit.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView, new Insets(8, 8, 8, 8));
        Label label = new Label(ClientSingleton.getInstance().getString("chat_edit_message"));
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + " ;" +
                " -fx-background-color:transparent;"
        );
        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox spacer = new HBox();
        spacer.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(this::onEditMessageClosed);
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("chat/close.png");
            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));
            pane.getChildren().addAll(imageView, label, spacer, arrowImageButton);
        } else {
            pane.getChildren().addAll(imageView, label, spacer);
        }


        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);
        ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);

        fx_EditPane.getChildren().addAll(pane, pane2);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> focusTextAreaOnEditStopped(observable, oldValue, newValue)
        );
        ft.play();
    }

    private boolean canSMS() {
        // Both capability checks are decided by the singleton for the open session.
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS() {
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }

    private void print() {
        // Diagnostic log of the session's flags and, for a clients chat, of its contact.
        ClientSingleton.memoryReport();
        if (sessionInfo == null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu=" + sessionInfo);
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu (" + sessionInfo.hashCode()
                + ") " + sessionInfo + '\n'
                + "sessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + " sessionInfo.getStatus()=" + sessionInfo.getStatus()
                + " sessionInfo.getParties()=" + sessionInfo.getParties() + '\n'
                + "sessionInfo.getPartyNumbers()=" + sessionInfo.getPartyNumbers() + '\n'
                + "sessionInfo.getAdmins()=" + sessionInfo.getAdmins() + '\n'
                + "sessionInfo.isGroup()=" + sessionInfo.isGroup() + '\n'
                + "sessionInfo.isChannel()=" + sessionInfo.isChannel() + '\n'
                + "sessionInfo.isPublic()=" + sessionInfo.isPublic() + '\n'
                + "sessionInfo.canGroup()=" + sessionInfo.canGroup() + '\n'
                + "sessionInfo.canChat()=" + sessionInfo.canChat() + '\n'
                + "sessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() + '\n'
                + "sessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall() + '\n'
                + "sessionInfo.getConferenceState()=" + sessionInfo.getConferenceState() + '\n'
                + "sessionInfo.canSMS()=" + sessionInfo.canSMS() + '\n'
                + "canMMS()=" + canMMS() + '\n'
                + "sessionInfo.getDialogType()=" + sessionInfo.getDialogType() + '\n'
                + "isShowChatInputMessagePane=" + ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo) + '\n'
                + "sessionInfo MobileApplication.hasSMSTrunks()=" + ClientSingleton.getInstance().hasSMSTrunks() + '\n'
                + "sessionInfo.getProperty(SessionInfo.NODISTURB)=" + sessionInfo.getProperty("nodisturb")
        );
        Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfo(sessionInfo);

        if (sessionInfo.getParties() != null && ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
            ContactInfo contactInfo = optional.get();
            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                    + " name=" + contactInfo.getName()
                    + " ContactInfo.getState()=" + contactInfo.getState()
                    + " ContactInfo.getStatus()=" + contactInfo.getStatus()
                    + " isMemberOfList=" + ClientSingleton.getInstance().isMemberOfList(contactInfo)
            );

            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                    + "\ngetUserID=" + contactInfo.getUserID()
                    + "\nuserId=" + ClientSingleton.getInstance().getUserID(contactInfo)
                    + "\ngetLocalId=" + contactInfo.getLocalId()
                    + "\ngetId=" + contactInfo.getId()
                    + " getNumber=" + contactInfo.getPhoneNumbers()
            );

        }

    }

    /**
     * Return current session info
     */
    public Optional<SessionInfo> getCurrentSessionInfo() {
        return sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty();
    }

    public void clearSessionInfo() {
        // Also drops the call pane; -1 is the no-session status.
        sessionInfo = null;
        sessionStatus = -1;
        clearLine();
    }


    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        // Null on either side gives false. Otherwise equals and hashCode must both agree. A
        // current session with no id also matches another id-less session whose first party has
        // the same user id, so a chat opened for a contact is recognised before the server gives
        // it an id.
        if (this.sessionInfo != null && sessionInfo != null) {
            boolean isEquals = this.sessionInfo.equals(sessionInfo) && this.sessionInfo.hashCode() == sessionInfo.hashCode();
            if (this.sessionInfo.getSessionId() == null
                    && !isEquals && this.sessionInfo.getParties() != null && sessionInfo.getParties() != null
                    && !this.sessionInfo.getParties().isEmpty() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = this.sessionInfo.getParties().get(0);
                ContactInfo otherContactInfo = sessionInfo.getParties().get(0);
                isEquals = ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(otherContactInfo))
                        && sessionInfo.getSessionId() == null;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "Sessions is equals=" + isEquals);
            return isEquals;
        }
        return false;
    }

    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    public void clearInfoPaneImages() {

        setInfoPaneImages(INFO_PROFILE);
        currentVisibleInfoPane = INFO_PROFILE;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }

    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    public boolean setInfoPaneImages(int mode) {
        // Choosing the active pane again turns its button off, sets -1 and returns false; choosing
        // another marks it with the close image, turns the others off and returns true. With
        // nothing active, passing -1 matches and returns false.
        if (currentVisibleInfoPane == mode) {
            switch (mode) {
                case INFO_PROFILE:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    break;
                case INFO_ACTIVITY:
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    break;
                case INFO_COMMENT:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        } else {
            switch (mode) {
                case INFO_PROFILE:
                    fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                case INFO_ACTIVITY:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    fx_ivActivity.setImagePath("chat/messagecell/panel_close.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                case INFO_COMMENT:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    fx_ivComment.setImagePath("chat/messagecell/panel_close.png");
                    break;
            }
            currentVisibleInfoPane = mode;
            return true;
        }
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }

    private LocalDate getLocalDate(long millis) {
        // Epoch milliseconds to a calendar day in the system zone, so separators follow local
        // days.
        return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    @Override
    public void setCallPanesVisible() {
        isCallPanesVisible = true;
    }

    @Override
    public void setCallPanesUnVisible() {
        isCallPanesVisible = false;
    }

    @Override
    public void switchToFilter() {
        // Callers in this class add the bar only when it is absent, since JavaFX rejects the same
        // node twice in one children list.
        fx_vbTopLine.getChildren().add(fx_FilterPane);
        fx_FilterSearch.setFocusInTextField();
    }

    public boolean isCallPanesVisible() {
        return isCallPanesVisible;
    }

    public AnchorPane getFx_RootPane() {
        return fx_RootPane;
    }

    public boolean isLoadingPreviousMessages() {
        return loadingPreviousMessages.get();
    }

    public SimpleBooleanProperty loadingPreviousMessagesProperty() {
        return loadingPreviousMessages;
    }

    /**
     * True is applied at once, but false is applied only after 100 ms. A true set within that
     * window cancels the delayed false.
     */
    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        if (!loadingPreviousMessages) {
            // the reset to false is delayed a little
            int count = loadingResetCount;
            TimerExecutor.getInstance().setMyAction(() -> {
                if (count == loadingResetCount) this.loadingPreviousMessages.set(false);
            }).startWithDelay(100);
        } else {
            loadingResetCount++;
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        // Runs on the FX thread and always removes the loading overlay. The rest runs only when
        // the update is for the open session and its status changed since last seen; then tabs,
        // title, input mode and older messages are refreshed and the profile toggle runs as in
        // openProfile.
        ClientSingleton.getInstance().runLater(
                () -> {
                    ClientSingleton.getInstance().removeLoadingPane();
                    getCurrentSessionInfo()
                            .ifPresent(
                                    currentInfo -> {
                                        boolean needToUpdate = getSessionInfo().getSessionId() != null
                                                && sessionInfo.getSessionId() != null
                                                && getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())
                                                && sessionStatus != currentInfo.getStatus();


                                        ClientSingleton.toLog(getClass().getSimpleName(), "sessionUpdated  sessionInfo="
                                                + sessionInfo + " needToUpdate = " + needToUpdate);
                                        if (needToUpdate) {
                                            sessionStatus = currentInfo.getStatus();
                                            ClientSingleton.getInstance().updateSessionsTabs(sessionInfo, -1);
                                            initTitle();
                                            initTextAreaMode(sessionInfo);
                                            onPreviousMessagesRequest();
                                            if (ivcScreenController != null) {
                                                if (setInfoPaneImages(INFO_PROFILE)) {
                                                    ivcScreenController.openProfile(sessionInfo);
                                                } else {
                                                    ivcScreenController.closePaneView();
                                                }
                                            }
                                        }
                                    }
                            );
                }
        );


    }

    private void messageAction(Pair<Integer, MessageInfo> pair) {
        // Events arriving while a rebuild is pending are dropped.
        ClientSingleton.toLog(getClass().getSimpleName(), "messageAction  isRefreshingList=" + isRefreshingList
                + " pair = " + pair);

        checkSessionStatus();
        // key 3 needs no message, the other keys do
        if (isRefreshingList || (pair.getKey() != 3 && pair.getValue() == null)) return;


        synchronized (messageInfos) {
            // Keys follow the ACTION_* constants: 0 receive, 1 update, 2 remove, 3 avatars.
            switch (pair.getKey()) {
                case 0:
                    receiveMessage(pair.getValue());
                    break;
                case 1:
                    updateMessage(pair.getValue());
                    break;
                case 2:
                    removeMessage(pair.getValue());
                    break;
                case 3:
                    updateAvatars();
                    break;
            }

        }

    }

    private Disposable getObservable(Pair<Integer, MessageInfo> pair) {
        return Observable
                .just(pair)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(Throwable::printStackTrace)
                .subscribe(this::messageAction);
    }

    public void onUpdateAvatars() {
        // Not tied to a session; the poller starts when none is running.
        queueMessagesForUpdate.add(new Pair<>(3, null));
        if (disposableMessageUpdate == null) {
            startMessageUpdateObserver();
        }
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(2, sessionInfo, messageInfo);
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(1, sessionInfo, messageInfo);
    }

    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(0, sessionInfo, messageInfo);
    }

    private void onNext(int action, SessionInfo sessionInfo, MessageInfo messageInfo) {
        // Events for other sessions are dropped; the queue holds at most 200 pending entries.
        if (equalsCurrentSessionInfo(sessionInfo)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onNext=" + queueMessagesForUpdate.size() + " disposableMessageUpdate=" + disposableMessageUpdate);
            queueMessagesForUpdate.add(new Pair<>(action, messageInfo));
            if (disposableMessageUpdate == null) {
                startMessageUpdateObserver();
            }
        }
    }

    private void startMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startMessageUpdateObserver");
        // The gate opens before the poller starts, so its first tick does not stop it.
        isAddingMessageForUpdate.set(true);
        initUpdateMessagesObservable();
    }

    private void stopMessageUpdateObserver() {
        // Called by the poller when the queue is empty or the gate is closed; any entries still
        // queued are discarded.
        ClientSingleton.toLog(getClass().getSimpleName(), "stopMessageUpdateObserver");
        isAddingMessageForUpdate.set(false);
        if (disposableMessageUpdate != null) {
            disposableMessageUpdate.dispose();
            disposableMessageUpdate = null;
        }
        queueMessagesForUpdate.clear();
    }

    private void removeMessage(MessageInfo messageInfo) {
        // Removed by equality, on the FX thread.
        ClientSingleton.getInstance().runLater(() -> messageInfos.remove(messageInfo));
    }

    private void updateMessage(MessageInfo messageInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo);
        // Only rows on screen are refreshed, matched by the cell pane id against the message id.
        if (isRefreshingList)
            return;

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        if (messageInfo.getId().equals(chatCellPane.getId())) {
                            chatCellPane.updateContent();
                            ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage done");
                        }
                    });
        }
    }

    private void updateAvatars() {
        // Only cells currently on screen get their avatar refreshed.
        ClientSingleton.toLog(getClass().getSimpleName(), "updateAvatars");
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        chatCellPane.updateAvatar();
                    });
        }
    }

    public void refreshCellsBackground() {
        // Only cells currently on screen get their background refreshed.
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        chatCellPane.refreshBackground();
                    });
        }
    }

    private void receiveMessage(MessageInfo messageInfo) throws IndexOutOfBoundsException {
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo + " messageInfos=" + messageInfos.size());

        // Skipped: null messages, another session's messages (a message without a session id
        // passes), type 14, and any non-default filter.
        if (messageInfo == null || ((messageInfo.getSessionId() != null) && !messageInfo.getSessionId().equals(sessionInfo.getSessionId())) || messageInfo.getType() == 14 || currentFilter != FILTER_ALL) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage return");
            return;
        }

        isAddingMessageToList = true;
        final long messageTime = messageInfo.getTime();

        // search in list of messages if messageId already exists
        Optional<String> optionalMessageInfo = messageInfos.stream().map(MessageInfo::getId).filter(messageId -> messageId.equals(messageInfo.getId())).findAny();
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : optionalMessageInfo=" + optionalMessageInfo);
        if (optionalMessageInfo.isEmpty()) {
            // A new day gets a separator stamped 10 ms before the message so it sorts just ahead
            // of it; the separator is appended before the position is computed.
            if ((lastDay == null) || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(messageTime))) {
                MessageInfoDate messageInfoDate = new MessageInfoDate(messageTime - 10L);
                messageInfos.add(messageInfoDate);
                lastDay = messageInfoDate;
            }

            // -2 stays only for an empty list and means append. Otherwise the message goes after
            // the last row older than it, or first when it is older than the first row. Example,
            // same day, rows at 50, 80, 120: a message at 100 goes to index 2 without auto-scroll;
            // one at 130 is appended and the list scrolls down 300 ms later.
            int index = -2;

            if (!messageInfos.isEmpty()) {
                long firstTime = messageInfos.get(0).getTime();
                if (firstTime <= messageTime) {
                    for (index = messageInfos.size() - 1; index >= 0; index--) {
                        MessageInfo mi = messageInfos.get(index);
                        if (mi.getTime() < messageTime) {
                            index++;
                            break;
                        }
                    }
                } else {
                    index = 0;
                }
            }

            AtomicBoolean isDow = new AtomicBoolean(true);

            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : index=" + index);
            try {
                if ((index == -2) || (index >= messageInfos.size())) {
                    messageInfos.add(messageInfo);
                } else {
                    if (index == 0) {
                        messageInfos.add(0, messageInfo);
                    } else {
                        try {
                            messageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception e) {
                            messageInfos.add(messageInfo);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                ObservableList<MessageInfo> tmpMessageInfos = FXCollections.observableArrayList(messageInfos);
                if ((index == -2) || (index >= tmpMessageInfos.size())) {
                    tmpMessageInfos.add(messageInfo);
                } else {
                    if (index == 0) {
                        tmpMessageInfos.add(0, messageInfo);
                    } else {
                        try {
                            tmpMessageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception ex) {
                            tmpMessageInfos.add(messageInfo);
                        }
                    }
                }
                messageInfos.setAll(tmpMessageInfos);
            }

            // If we got data and get last message with join to meeting that launch browserWindow
            if (sessionInfo.getStatus() == 3 && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Last Message " + sessionInfo.getLastMessage());
                if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
                    ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent());
                }
            }
            // Only appended or first-placed messages scroll to the bottom; a message inserted in
            // the middle leaves the view alone.
            if (isDow.get()) {
                TimerExecutor.getInstance().setMyAction(this::scrollBottom).startWithDelayInGUIThread(300L);
            }
        }
        isAddingMessageToList = false;
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : messageInfos=" + messageInfos.size() + " done");
    }

    public void sendRead() {
        // Marks the open session read; does nothing without a connector or an open session.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> getCurrentSessionInfo().ifPresent(clientConnector::sendRead));
    }

    private void showCallContextMenu(MouseEvent mouseEvent, EventHandler<MouseEvent> eventAction) {
        // Any previous menu is hidden and cleared; the single "dial as" item runs the given
        // action.
        hideCallContextMenu();
        myContextMenu = new MyContextMenu();
        myContextMenu.setWithSelection(false);
        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"), eventAction);
        myContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideCallContextMenu() {
        if (myContextMenu != null) {
            if (myContextMenu.isShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.clear();
        }
    }

    private void showSendContextMenu(String text, MouseEvent mouseEvent) {
        // Any previous send menu is hidden and cleared; its single item sends the text as SMS
        // through sendSms.
        hideSendContextMenu();
        mySendContextMenu = new MyContextMenu();
        mySendContextMenu.setWithSelection(false);
        mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"), event -> sendSms(text, event)
        );
        mySendContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideSendContextMenu() {
        if (mySendContextMenu != null) {
            if (mySendContextMenu.isShowing()) {
                mySendContextMenu.hide();
            }
            mySendContextMenu.clear();
        }
    }

    public void addUrlToDownload(String messageId, String url, int index) {
        // The preview key is messageId plus link index, so each link of a message gets its own
        // preview. A full queue loses the request; the poller starts when none runs.
        ClientSingleton.toLog(getClass().getSimpleName(), "addUrlToDownload : " + Thread.currentThread().getName() + " disposableUrl=" + disposableUrl + " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        Map<String, Object> map = new HashMap<>();
        map.put("link_messageId", messageId);
        map.put("link_url", url);
        map.put("link_index", index);
        try {
            queueUrls.add(map);
        } catch (IllegalStateException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error addUrlToDownload : " + ex.getMessage());
        }

        if (disposableUrl == null) {
            startDownloadLinkData();
        }
    }

    private void linkDataObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startObservable");

        // interval emits on RxJava's computation scheduler, so each tick pulls at most one URL and
        // loadLinkData, with its network and disk work, runs off the FX thread; results are
        // applied on the FX thread.
        disposableUrl = Observable
                .interval(500L, TimeUnit.MILLISECONDS) // check for information every 1/2 sec
                .doOnError(Throwable::printStackTrace)
                .switchMap(tick -> nextLinkDataTask(tick))
                .flatMap(data -> loadLinkData((Map) data))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> updateLinkData(pair), Throwable::printStackTrace);
    }

    // Extracts the first http://, https:// or www. link from the text
    private String getUrl(String mContent) {
        int index = mContent.indexOf("http://");
        if (index == -1) {
            index = mContent.indexOf("https://");
            if (index == -1) {
                index = mContent.indexOf("www.");
                if (index == -1) {
                    return null;
                }
            }
        }
        String url = "";
        int i = mContent.indexOf(" ", index);
        if (index == 0 && i == -1) {
            url = mContent;
        } else if (i != -1) {
            if (index < i) {
                url = mContent.substring(index, i);
            } else {
                url = mContent.substring(i);
            }
        } else {
            url = mContent.substring(index);
        }

        if (url.indexOf("/www.") == -1) {
            url = url.replace("www.", "http://");
        }
        return url.trim();
    }

    private Map<String, Object> getTitles(String messageId, String url) {
        // Starts from the singleton's stored data for this url and adds title, description and
        // image url. Any failure, such as a network error, returns whatever was filled in so far.
        Map<String, Object> data = ClientSingleton.getInstance().getLinkData(url);
        try {
            Document doc = Jsoup.connect(url).get();
            Elements links = doc.head().getElementsByAttribute("property");

            data.put(LinkHBoxViewHolder.LINK_TITLE, doc.title());

            String description = null;
            String image = null;
            for (Element link : links) {
                // The printed element ends with the content value, a closing quote and '>', so
                // dropping two characters and taking what follows the last quote leaves the value.
                // A later og:description wins, while only the first og:image is kept.
                String og = link.getElementsByAttribute("property").toString();
                if (og.indexOf("og:description") != -1) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    description = og;
                } else if (og.indexOf("og:image") != -1 && image == null) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    image = og;
                }
            }
            if (description != null) {
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            } else {
                // Fallbacks take the last meta whose name contains "description" or "image", and
                // for the image finally the first suitable img element; the description may end up
                // null.
                Elements metaOgDescription = doc.select("meta");
                for (Element link : metaOgDescription) {
                    String name = link.attr("name");
                    if (name.indexOf("description") != -1) {
                        description = link.attr("content");
                    }
                }
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            }
            if (image != null) {
                data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
            } else {
                Elements metaOgImage = doc.select("meta");
                for (Element link : metaOgImage) {
                    String name = link.attr("name");
                    if (name.indexOf("image") != -1) {
                        image = link.attr("content");
                    }
                }
                if (image != null) {
                    data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                } else {
                    image = getFirstImage(doc);
                    if (image != null) {
                        data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return data;
    }

    // First image that is not served by an ad or feed host
    private String getFirstImage(Document doc) {
        // absUrl resolves each source against the page; sources from the listed feed and ad hosts,
        // or whose host contains "ads", are skipped.
        try {
            Elements img = doc.getElementsByTag("img");
            for (Element el : img) {
                String src = el.absUrl("src");
                if (src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com") || hostOf(src).contains("ads")) {
                    continue;
                }

                System.out.println("src attribute is : " + src);
                return src;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String hostOf(String src) {
        // Empty string for an unparsable URI or one with no host, so the "ads" check simply fails.
        try {
            String host = URI.create(src).getHost();
            return host == null ? "" : host;
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    private void startDownloadLinkData() {
        // The gate opens before the poller starts, so the first tick can take a URL.
        ClientSingleton.toLog(getClass().getSimpleName(), "starlDownload link data");
        isAddUrl.set(true);
        linkDataObservable();
    }

    private void stopDownloadLinkData() {
        // Called by the poller when idle or gated off; pending URLs are discarded.
        ClientSingleton.toLog(getClass().getSimpleName(), "stopDownload link data");
        isAddUrl.set(false);
        if (disposableUrl != null) {
            disposableUrl.dispose();
            disposableUrl = null;
        }
        queueUrls.clear();
    }

    public void invalidateChatView() {
        // Full teardown: the text area reference goes, the flow is disposed and detached, emoji
        // resources are released, pipelines disposed, the call pane cleared and the root's
        // resources released. Afterwards getStyledTextArea is empty.
        myStyledTextArea = null;
        if (scrollPane != null) {
            virtualFlow.dispose();
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
            if (emojiController != null) {
                ClientSingleton.getInstance().releaseViewResources(emojiController.getPaneForDispose());
                emojiController = null;
            }
        }
        dispose();
        callLinePane.clearCallLinePane();
        ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
    }

    private void initMessagesListObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initMessagesListObserver start");
        // switchMap lets a newer mode replace an older build before it is applied. debounce runs
        // on RxJava's computation scheduler, so the build and updateLastDay run off the FX thread
        // and only handleMessagesList runs on it.
        messagesListObserver = PublishSubject.create();

        disposables.add(messagesListObserver
                .debounce(150L, TimeUnit.MILLISECONDS) // the timer resets when a new event arrives
                .switchMap(mode -> buildMessagesListUpdate(mode))
                .doOnNext(pair -> updateLastDay(pair))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        pair -> handleMessagesList(pair),
                        Throwable::printStackTrace
                ));
    }

    private FadeTransition getFadeTransition(AtomicInteger index) {
        // 200 ms fade-in; when it finishes, onFadeFinished scrolls to the given row.
        FadeTransition ft = new FadeTransition(Duration.millis(200), scrollPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.setOnFinished(event -> onFadeFinished(index, event));
        return ft;
    }

    private void initUpdateMessagesObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initUpdateMessagesObservable");
        // Ticks are observed on the FX thread and each polls one entry, so events are applied at
        // most five per second: ten queued events take two seconds. An empty queue or closed gate
        // stops the poller and emits nothing.
        disposableMessageUpdate = Observable.interval(200, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .flatMap(tick -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "disposableMessageUpdate : "
                            + Thread.currentThread().getName()
                            + " queueMessagesForUpdate.isEmpty()=" + queueMessagesForUpdate.isEmpty()
                            + " isAddingMessageForUpdate.get()=" + isAddingMessageForUpdate.get());
                    if (!queueMessagesForUpdate.isEmpty() && isAddingMessageForUpdate.get()) {
                        Pair<Integer, MessageInfo> pair = queueMessagesForUpdate.poll();
                        ClientSingleton.toLog(getClass().getSimpleName(), "disposableMessageUpdate : "
                                + Thread.currentThread().getName() + " pair = " + pair);
                        if (pair != null)
                            return Observable.just(pair);
                    }
                    stopMessageUpdateObserver();
                    return Observable.empty();
                })
                .subscribe(value -> messageAction(value),
                        Throwable::printStackTrace);
    }

    // EVENTS handlers

    private void onPreviousMessagesRequest() {
        // Skipped while a targeted load's marker is in the last action; bursts within 100 ms
        // collapse to one load.
        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED))
            return;
        if (loadingPreviousMessagesObserver == null)
            initLoadPreviousMessages();
        loadingPreviousMessagesObserver.onNext(false);
    }

    /**
     * load previous messages
     */
    private void initLoadPreviousMessages() {
        // Before loading, the drag cursor and start point are reset so the pull gesture cannot
        // fire again during the load.
        loadingPreviousMessagesObserver = PublishSubject.create();
        disposables.add(loadingPreviousMessagesObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(flag -> Observable.just(flag))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(flag -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "loadingPreviousMessagesObserver start");
                            scrollPane.setCursor(Cursor.DEFAULT);
                            draggedLayoutY = -1;
                            getPreviousMessages();
                        },
                        Throwable::printStackTrace));
    }

    //               LOAD MESSAGES

    private void onGetMessagesRequest() {
        ClientSingleton.toLog(getClass().getSimpleName(), "onGetMessagesRequest getLastAction() = "
                + ClientSingleton.getInstance().getLastAction());

        // Same marker rule as onPreviousMessagesRequest; bursts within 100 ms collapse to one
        // request.
        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED))
            return;
        if (getMessagesObserver == null)
            initGetMessages();
        getMessagesObserver.onNext(false);
    }

    private void initGetMessages() {
        ClientSingleton.toLog(getClass().getSimpleName(), "onGetMessagesRequest initGetMessages()");
        getMessagesObserver = PublishSubject.create();
        disposables.add(getMessagesObserver.debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(flag -> Observable.just(flag))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(flag -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "getMessagesObserver start");
                            // set normal cursor while messages loading
                            scrollPane.setCursor(Cursor.DEFAULT);
                            draggedLayoutY = -1;
                            getMessages();
                        },
                        Throwable::printStackTrace));
    }

    // END EVENTS handlers
    
    /**
     * dispose all observers
     */
    public void dispose() {
        // Stops players, disposes all debounced subscriptions and nulls their subjects, so the
        // next request builds fresh ones. The link and update pollers are held outside the
        // composite and are not touched here.
        stopAllPlayers();

        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        disposables = new CompositeDisposable();

        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        getMessagesObserver = null;
        resizeObserver = null;
    }

    public boolean compare(List<MessageInfo> members) {
        // Equal means same size and, row by row, non-null equal ids and equal status; two empty
        // lists are equal. buildMessagesListUpdate uses it to skip rebuilds that would change
        // nothing.
        boolean isEquals = true;
        int j;
        if (messageInfos.size() == members.size()) {
            j = messageInfos.size() - 1;
            for (int i = 0; i <= messageInfos.size() - 1; i++) {
                MessageInfo m1 = this.messageInfos.get(i);
                MessageInfo m2 = members.get(i);
                if (m1.getId() == null || m2.getId() == null ||
                        !m1.getId().equals(m2.getId()) || m1.getStatus() != m2.getStatus()) {
                    isEquals = false;
                    break;
                }
            }
        } else isEquals = false;
        return isEquals;
    }

    @Override
    public void stopAllPlayers() {
        ClientSingleton.toLog(getClass().getSimpleName(), "stopAllPlayers");
        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            virtualFlow.getCellIfVisible(i).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                Pane pane = chatCellPane.getHolder();

                if (pane instanceof CallViewerBase)
                    ((CallViewerBase) pane).stopPlayback();
            });
        }
        if (iNewMessagesNotification != null)
            iNewMessagesNotification.stopPlayerInCallDetailsViewController();
    }

    @Override
    public String getInputText() {
        String inputText = fx_FilterSearch.getText();
        if (inputText.isEmpty())
            inputText = iNewMessagesNotification.getInputTextFromSearch();
        return inputText;
    }

    @Override
    public void requestViewFlowLayout() {
        virtualFlow.requestLayout();
    }

    @Override
    public int getCurrentFilterMode() {
        return currentFilter;
    }

    @Override
    public void onCellHeightChanged() {
        requestViewFlowLayout();
    }

    public void openSearchPane() {
        // Toggles the filter bar; closing also resets the filter to all.
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        } else closeFilterPane();
    }

    private void onFadeFinished(AtomicInteger index, ActionEvent value) {
        // The searching overlay is removed only when search text is present; the final scroll goes
        // through moveToIndex and its delay.
        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            ClientSingleton.getInstance().removeLoadingPane();
        }
        if (!messageInfos.isEmpty() && index.get() >= 0) {
            moveToIndex(index.get());
        }
    }

    private void handleMessagesList(Pair pair) throws Exception {
        // The key is the scroll mode from refreshList. With rows and a mode other than -1, the
        // list is hidden, any negative mode becomes the last row (so -2 and -3 both end at the
        // bottom), that row is shown as last, and the list fades in; the fade's end then runs
        // moveToIndex on the same row.
        List<MessageInfo> list = (List<MessageInfo>) pair.getValue();
        messageInfos.setAll(list);
        ClientSingleton.toLog(getClass().getSimpleName(), "move to " + pair.getKey());
        if (!list.isEmpty() && (((Integer) pair.getKey()) != -1)) {

            scrollPane.setOpacity(0.0);
            AtomicInteger index = new AtomicInteger((Integer) pair.getKey());
            if ((Integer) pair.getKey() < 0) {
                index.set(messageInfos.size() - 1);
            }
            if (!messageInfos.isEmpty() && index.get() >= 0) {
                showAsLast(index.get());
            }
            setRefreshingList(false);
            setLoadingPreviousMessages(false);

            FadeTransition ft = getFadeTransition(index);
            ft.play();

        } else {
            // move to the replied message
            if (getReplyMessageInfo != null) {
                int i = -1;
                if ((i = (getIndexOfMessage(this.messageInfos, getReplyMessageInfo))) != -1) {
                    setLastScrollMode(-1);
                    if (i == 1) i = 0;
                }
                moveToIndex(i);
                getReplyMessageInfo = null;
            }

            setRefreshingList(false);
            setLoadingPreviousMessages(false);

            if (fx_FilterSearch.getText() != null) {
                disposables.add(Observable.just(true)
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(flag -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                        }));
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "updateList done 2");
        }

    }

    private void updateLastDay(Pair pair) throws Exception {
        // Only the unfiltered list tracks days; the newest separator by time becomes lastDay, so
        // receiveMessage knows whether a new day starts.
        if (currentFilter == 0) {
            List<MessageInfo> list = (List<MessageInfo>) pair.getValue();
            list.forEach(messageInfo -> {
                if (messageInfo instanceof MessageInfoDate) {
                    if (lastDay == null || messageInfo.getTime() > lastDay.getTime()) {
                        lastDay = (MessageInfoDate) messageInfo;
                    }
                }
            });
        }
    }

    private ObservableSource<Pair> buildMessagesListUpdate(Integer mode) throws Exception {
        // The scroll mode and the refreshing flag are set before fetching, so queued events are
        // dropped during the rebuild; lastDay is reset for updateLastDay.
        ClientSingleton.toLog(getClass().getSimpleName(), "update chat list mode = " + mode);
        setLastScrollMode(mode);
        setRefreshingList(true);

        fx_ivMoveDown.hideButton();

        lastDay = null;

        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            disposables.add(Observable.just(true)
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe(flag -> {
                        ClientSingleton.getInstance().addLoadingPane(
                                ClientSingleton.getInstance().getString("searching"));

                    }));
        }

        // The list comes filtered by the shared filter and search text and is reversed into
        // display order below.
        List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo,
                currentFilter,
                fx_FilterSearch.getText());

        ClientSingleton.toLog(getClass().getSimpleName(), "updateList list.size()=" + list.size());

        // An empty result is still emitted so handleMessagesList empties the view.
        if (list.isEmpty()) {
            return Observable.just(new Pair(mode, list));
        }

        List<MessageInfo> messageInfoNodeList = new ArrayList<>();

        for (int i = list.size() - 1; i >= 0; i--) {
            MessageInfo messageInfo = list.get(i);
            messageInfoNodeList.add(messageInfo);
        }
        boolean isEquals = compare(messageInfoNodeList);
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEquals=" + isEquals);
        // An unchanged list ends the rebuild here: the flag is cleared, any search overlay
        // removed, and nothing reaches handleMessagesList.
        if (isEquals) {
            setRefreshingList(false);
            if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
                disposables.add(Observable.just(true)
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(flag -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                        }));
            }
            return Observable.empty();
        } else {
            return Observable.just(new Pair(mode, messageInfoNodeList));
        }
    }

    private void updateLinkData(Pair pair) throws Exception {
        // Stores the preview data under messageId_index in the singleton and hands it to visible
        // cells of that message whose holder is a link holder.
        Map<String, Object> map = (Map<String, Object>) pair.getKey();
        Map<String, Object> lMessages = (Map<String, Object>) pair.getValue();
        int linkIndex = (int) map.get("link_index");
        String messageId = (String) map.get("link_messageId");
        String name = messageId + '_' + linkIndex;
        ClientSingleton.getInstance().setLinkData(name, lMessages);
        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            Optional<?> optional = virtualFlow.getCellIfVisible(i);
            if (optional.isPresent()) {
                Cell visibleCell = (Cell) optional.get();
                if ((visibleCell.getNode() instanceof ChatCellPane)) {
                    ChatCellPane baseCell = (ChatCellPane) visibleCell.getNode();
                    if (messageId.equals(baseCell.getId()) && baseCell.getHolder() instanceof LinkHBoxViewHolder) {
                        ((LinkHBoxViewHolder) baseCell.getHolder()).setLinkMap(linkIndex, lMessages);
                    }
                }
            }
        }
    }

    private ObservableSource<Pair> loadLinkData(Map map) throws Exception {
        // The url is extracted again from the stored link text. A cached PNG named
        // messageId_index.png in the connector's files folder is reused; otherwise the image url
        // is loaded, which this Image constructor does synchronously, and saved as PNG when it has
        // a size.
        String messageId = (String) map.get("link_messageId");

        String mContent = getUrl((String) map.get("link_url"));
        String name = messageId + '_' + map.get("link_index");
        Map<String, Object> lMessages = getTitles(messageId, mContent);
        mContent = (String) lMessages.get(LinkHBoxViewHolder.LINK_IMAGE_URL);
        Image image = null;
        File file = new File(ClientSingleton.getInstance()
                .getClientConnector().get().getFilesDir() + File.separator + name + ".png");
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                image = new Image(in);
            }
        } else if (mContent != null && !mContent.isEmpty()) {
            try {
                image = new Image(mContent);
                if (image.getWidth() != 0 && image.getHeight() != 0) {
                    if (!ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file)) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error write image: not ImageIO.write ");
                    }
                }
            } catch (Throwable ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error write image: " + ex.getMessage());
            }
        }
        if (image != null && image.getWidth() != 0 && image.getHeight() != 0) {
            // Larger images are reloaded scaled to fit 85 by 85 with their ratio kept: 400 by 200
            // becomes 85 wide and half as tall.
            int sideLength = 85;
            if (image.getWidth() > sideLength || image.getHeight() > sideLength) {
                if (file.exists()) {
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        image = new Image(in, sideLength, sideLength, true, true);
                    }
                } else {
                    image = new Image(mContent, sideLength, sideLength, true, true);
                }
            }
            lMessages.put(LinkHBoxViewHolder.LINK_IMAGE, image);
        }
        return Observable.just(new Pair(map, lMessages));
    }

    // LINK PARSE.................................................................................
    private ObservableSource<Map<String, Object>> nextLinkDataTask(Long i) throws Exception {
        // One URL per tick; an empty queue or closed gate stops the poller.
        ClientSingleton.toLog(getClass().getSimpleName(), "disposableAddMessage : " + Thread.currentThread().getName()
                + " queueMessages.isEmpty()=" + queueUrls.isEmpty()
                + " isAddMessage.get()=" + isAddUrl.get());
        if (!queueUrls.isEmpty() && isAddUrl.get()) {
            Map<String, Object> map = queueUrls.poll();
            if (map != null) {
                return Observable.just(map);
            }
        }
        stopDownloadLinkData();
        return Observable.empty();
    }

    // BUTTONS

    private void sendSms(String url, MouseEvent event1) {
        // The send context menu is hidden before the SMS is sent.
        hideSendContextMenu();
        AudioCaller.sendSmsMms(sessionInfo, url, true);
    }

    // SERVICE

    private void focusTextAreaOnEditStopped(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED)
            getStyledTextArea().ifPresent(Node::requestFocus);
    }

    private void onEditMessageClosed(MouseEvent event) {
        clearEditedMessage();
    }

    private void focusTextAreaOnReplayStopped(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED)
            getStyledTextArea().ifPresent(Node::requestFocus);
    }

    /**
     * A loaded image is added rounded with a 30 px left margin on the FX thread; with no image the
     * text is shown instead. The executor is shut down in both cases.
     */
    private static void onReplyImageLoaded(ReplyImageTask imageTask, HBox pane2, MessageInfo messageInfo, ExecutorService executors, WorkerStateEvent event) {
        Image image = imageTask.getValue();
        if (image != null) {
            ClientSingleton.getInstance().runLater(() -> {
                MyImageView imageView = ClientSingleton.getInstance().getRoundedImage(image);
                ClientSingleton.getInstance().setMouseCursor(imageView);
                HBox.setMargin(imageView, new Insets(0, 8, 8, 30));
                pane2.getChildren().add(imageView);
            });
        } else ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);
        // will terminate executor
        executors.shutdown();
    }

    private void clearReplayOnClick(MouseEvent event) {
        clearReplay();
    }

    private void focusTextAreaOnEmojiStopped(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED)
            getStyledTextArea().ifPresent(Node::requestFocus);
    }
    
    /**
     * Only the external controller is disposed; the built-in one stays in emojiController and is
     * reused next time.
     */
    private void clearEmojiPane(MouseEvent mouseEvent) {
        fx_EmojiPane.getChildren().clear();
        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController)emojiController).dispose();
        }
    }

    /**
     * Null emojis are ignored; the external set also records the emoji as recently used.
     */
    private void insertEmojiFromEvent(EmojiActionEvent ev) {
        if (ev.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.insertEmoji(ev.getEmoji()));
            if (emojiController instanceof ExtEmojisController)
                EmojiUtils.addToUsedCategory(ev.getEmoji());
        }
    }

    private void removeSession(MouseEvent mouseEvent) {
        // This method removes the overlay only when deletion throws.
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));
        // RUN WORK IN BACKGROUND
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteSession(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

    private void onDeleteMessagesClicked(MouseEvent mouseEvent){
        // This method removes the overlay only when deleting the messages throws.
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("chat_deleting_messages"));
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteMessages(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

    private void onDeleteMessagesMenuAction(javafx.event.ActionEvent action) {
        deleteMessages();
        fx_ivTopMenu.hideMenu();
    }

    private void onDeleteSessionMenuAction(javafx.event.ActionEvent action){
        deleteSession();
        fx_ivTopMenu.hideMenu();
    }

    private void onCloseSessionMenuAction(AtomicBoolean isLeaveChat, javafx.event.ActionEvent action){
        ClientSingleton.getInstance().runLater(() -> closeSession(isLeaveChat.get()));
        fx_ivTopMenu.hideMenu();
    }

    private void onGroupEditMenuAction(javafx.event.ActionEvent action){
        // A group opens the editor in edit mode; a one-to-one chat starts a new group from its
        // first party.
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo.getParties().get(0));
        }
        groupCreatorEditor.show();
        fx_ivTopMenu.hideMenu();
    }

    private void onNotDisturbMenuAction(javafx.event.ActionEvent action){
        setNotDisturb();
        fx_ivTopMenu.hideMenu();
    }

    private void onShareContactMenuAction(javafx.event.ActionEvent event){
        ClientSingleton.getInstance().shareContact(sessionInfo.getParties().get(0));
        fx_ivTopMenu.hideMenu();
    }

    private void onPinChatMenuAction(String pinChat, javafx.event.ActionEvent action){
        // After pinning, the title is read back from the PinChat property, so it shows unpin while
        // that property is true.
        ClientSingleton.getInstance().pinChat(sessionInfo);
        String chatPinned = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance()
                .getString((sessionInfo.getProperty("PinChat") != null &&
                (boolean)sessionInfo.getProperty("PinChat")) ? "chat_unpin" : "chat_pin"), pinChat);
        fx_ivTopMenu.hideMenu();
    }

    private void onSaveChatMenuAction(javafx.event.ActionEvent action){
        ClientSingleton.getInstance().getMainViewModel().saveChatToFile(sessionInfo);
        fx_ivTopMenu.hideMenu();
    }

    private void onFilterMenuAction(javafx.event.ActionEvent action){
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        }
        fx_ivTopMenu.hideMenu();
    }

    private void onMakeCallClicked(boolean isVideoCall, MouseEvent mouseEvent){
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        });
    }

    private void onFilter5Clicked(MouseEvent event){
        switchFilter(FILTER_SEARCH);
    }

    private void onFilter4Clicked(MouseEvent event){
        switchFilter(FILTER_FILES);
    }

    private void onFilter3Clicked(MouseEvent event){
        switchFilter(FILTER_LINKS);
    }

    private void onFilter2Clicked(MouseEvent event){
        switchFilter(FILTER_STAR);
    }

    private void onFilter1Clicked(MouseEvent event){
        switchFilter(FILTER_CALLS);
    }

    private void onFilter0Clicked(MouseEvent event){
        switchFilter(FILTER_ALL);
    }

    private void onVideoCallClicked(MouseEvent event){
        // Presses are handled only when canPress allows; groups with meeting services start a
        // meeting instead of a call.
        if (fx_ivVideoCall.canPress()) {
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.getInstance().createMeeting(sessionInfo);
            } else {
                makeCall(true);
            }
        }
    }


    private void onAudioCallClicked(MouseEvent event){
        // In dialog-type-3 groups a right click with more than one number for the first party
        // offers a menu; otherwise the non-user party is called. In one-to-one chats a right click
        // with more than one trunk or number offers a menu; every other case goes through
        // makeCall.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + fx_ivAudioCall.canPress());
        if (fx_ivAudioCall.canPress()) {
            if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3 ) {
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(sessionInfo.getParties().get(0));
                if (numbers.size() > 1 && event.getButton() == MouseButton.SECONDARY) {
                    showCallContextMenu(event, menuEvent -> onDialogGroupCallSelected(menuEvent));
                } else {
                    getNewContactParty().ifPresent(AudioCaller::makeCall);
                }
            } else if (!sessionInfo.isGroup() && event.getButton() == MouseButton.SECONDARY) {
                List trunks = (ClientSingleton.getInstance().getClientConnector().get()).getTrunks(null);
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(sessionInfo.getParties().get(0));
                if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
                    showCallContextMenu(event, menuEvent -> onTrunkCallSelected(trunks, numbers, menuEvent));
                } else {
                    makeCall(false);
                }
            } else {
                makeCall(false);
            }
        }
    }

    private void onTrunkCallSelected(List trunks, List numbers, MouseEvent eventAction) {
        // With at most one trunk and one number the call goes straight out; otherwise both lists
        // are passed on for a choice.
        if ((trunks == null || trunks.size() <= 1) && numbers.size() <= 1) {
            AudioCaller.makeAudioCallToExternal(sessionInfo, true);
        } else {
            AudioCaller.makeAudioCallToExternal(sessionInfo.toString(), numbers, trunks);
        }
        hideCallContextMenu();
    }

    private void onDialogGroupCallSelected(MouseEvent eventAction) {
        getNewContactParty().ifPresent(AudioCaller::makeCallFromDialogGroup);
        hideCallContextMenu();
    }

    private void onScrollBottomClicked(MouseEvent event){
        ClientSingleton.getInstance().runLater(() -> scrollBottom());
    }

    private void onCloseFilterClicked(MouseEvent action){
        closeFilterPane();
    }

    private void onSendMessageClicked(MouseEvent event){
        sendMessage(event);
    }

    private void onAudioMessageClicked(MouseEvent event){
        // A pending reply moves to the audio message pane and is cleared here.
        AudioMessagePane audioMessagePane = new AudioMessagePane(sessionInfo, currentMessageType);
        if (replayMessageInfo != null) {
            audioMessagePane.setReplayMessagePane(replayMessageInfo);
            clearReplay();
        }
        audioMessagePane.show();
    }

    private void onChatFileClicked(MouseEvent event){
        sendChatFile();
        event.consume();
    }

    private void onEmojiToggleClicked(MouseEvent event){
        if (fx_EmojiPane.getChildren().isEmpty()) {
            setEmojiPane();
        } else {
            fx_EmojiPane.getChildren().clear();
        }
        event.consume();
    }

    private void onCloseSessionClicked(boolean isLeaveSession, MouseEvent mouseEvent){
        // Runs in the TimerExecutor; a failure removes the overlay, and SESSION_REMOVED is
        // notified after the attempt whether or not it failed.
        ClientSingleton.getInstance().addLoadingPane(isLeaveSession ? "Leaving session" : "Closing session");
        ClientSingleton.getInstance().getClientConnector().ifPresent(lclientConnector ->
                TimerExecutor.getInstance().start(() -> {
            try {
                if (isLeaveSession) {
                    lclientConnector.closeSession(sessionInfo);
                } else {
                    lclientConnector.deleteSession(sessionInfo);
                }
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
            ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
        }));
    }

    private void onInputHeightChanged(Integer heightPane) throws Exception {
        // Above 150 px the text area stops growing and scrolls: 180 turns auto height off and the
        // pane stays at 150.
        myStyledTextArea.setAutoHeight(heightPane < 150);
        heightPane = Math.min(150, heightPane);
        // Pane sizes are updated only when the clamped height differs from the current max
        // height.
        if (fx_InputPane.getMaxHeight() != heightPane) {
            fx_InputPane.setMinHeight(heightPane);
            fx_InputPane.setMaxHeight(heightPane);
            fx_ChatBottomPane.setMinHeight(heightPane);
            fx_ChatBottomPane.layout();
        }
    }
    private ObservableSource<Integer> onInputHeightResize(Integer height) throws Exception {
        // Example: a reported 40 becomes 48; with a preferred height of 56, 48 + 8 - 56 is 0 and
        // nothing changes. Shrinking passes only after DELETE or BACK_SPACE, and before any key
        // press only an open edit pane lets a height through.
        int heightPane = height + 8; //padding
        double delta = heightPane + 8 - fx_InputPane.prefHeightProperty().get();
        if (delta == 0) {
            return Observable.empty();
        }
        if ((lastPressedKey == null && fx_EditPane.getChildren().isEmpty()) ||
                (lastPressedKey != KeyCode.DELETE &&
                        lastPressedKey != KeyCode.BACK_SPACE &&
                        heightPane < myStyledTextArea.getLayoutBounds().getHeight())) {
            return Observable.empty();
        }

        return Observable.just(heightPane);
    }

    private void onMentionItemSelected(MenuItem menuItem, javafx.event.ActionEvent eventHandler) {
        // The typed "@prefix" is cut from the last '@' up to a later space or to the end, the
        // mention is inserted at that spot, and a space is appended. Example: "hi @jo" removes
        // "@jo" from index 3 and puts the mention there.
        String text = myStyledTextArea.getText();
        int index = text.lastIndexOf("@");
        int indexSpace = text.lastIndexOf(" ");
        if (indexSpace > index) {
            myStyledTextArea.replaceText(index, indexSpace, "");
        } else {
            myStyledTextArea.replaceText(index, text.length(), "");
        }
        myStyledTextArea.insertMentionText(index, index, (ContactInfo) menuItem.getUserData());
        myStyledTextArea.insertText(myStyledTextArea.getText().length(), " ");
        mentionMenu.hide();
        mentionMenu.getItems().clear();
    }

    private void onMessageTextChanged(ObservableValue observableValue, String oldValue, String newValue) {
        // Mentions only work in groups. The first '@' ever opens the full list; a later '@' opens
        // it only at the start or after a space or newline. While the menu shows, each character
        // refilters by the text after the last '@', and a space or newline keeps it open only if
        // that text still matches. Text without '@' closes the menu.
        if (sessionInfo != null && sessionInfo.isGroup()
                && newValue.contains("@")) {
            int lastChar = newValue.toCharArray()[newValue.length() - 1];
            if (mentionMenu == null) {
                initMentionMenu(null);
            } else if (lastChar == ' ' || lastChar == '\n') {
                if (mentionMenu.isMenuShowing()) {
                    boolean close = true;
                    int index = newValue.lastIndexOf("@");
                    if (index != -1) {
                        String str1 = newValue.substring(index + 1);
                        if (initMentionMenu(str1)) {
                            close = false;
                        }
                    }
                    if (close) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                }
            } else if (lastChar == '@') {
                int index = newValue.lastIndexOf("@");
                String preIndexStr = index > 0 ? String.valueOf(newValue.toCharArray()[index - 1]) : "";
                if ((index == 0) || (!preIndexStr.isEmpty() && (preIndexStr.equals(" ") || preIndexStr.equals("\n")))) {
                    initMentionMenu(null);
                }
            } else if (mentionMenu.isMenuShowing()) {
                int index = newValue.lastIndexOf("@");
                String str1 = newValue.substring(index + 1);
                initMentionMenu(str1);
            }
        } else if (mentionMenu != null && mentionMenu.isMenuShowing()) {
            mentionMenu.hide();
            mentionMenu.getItems().clear();
        }
    }

    private void onMessageKeyPressed(KeyEvent event){
        lastPressedKey = event.getCode();
    }

    private void onMessageFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue){
        // Only chat or MMS sessions without singleton SMS swap modes: gaining focus gives text
        // mode, losing it picks a mode the way initTextAreaMode does.
        if (sessionInfo != null && (sessionInfo.canChat() || canMMS()) && !canSMS()) {
            if (newValue) {
                setActionBottomPane(ACTION_TEXT_MODE);
            } else {
                if (sessionInfo.canSMS()) {
                    setActionBottomPane(ACTION_MMS_MODE);
                } else if (sessionInfo.canChat()) {
                    setActionBottomPane(ACTION_FOOL_MODE);
                } else if (canMMS()) {
                    setActionBottomPane(ACTION_FOOL_MODE);
                } else if (canSMS()) {
                    setActionBottomPane(ACTION_SMS_MODE);
                }
            }
        }
    }

    private void onLoadFileReceiverReleased(MouseEvent event){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_LoadFileReceiverPane.setOnMouseReleased()");
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
    }

    private void onScrollValueChanged(ObservableValue observableValue, Double oldValue, Double newValue){
        // The index is read when the height changes, and the scroll is posted to the FX thread.
        if (lastScrollMode.get() == SCROLL_TO_BOTTOM) {
            final int index = messageInfos.size() - 1;
            ClientSingleton.getInstance().runLater(() -> showAsLast(index));
        }
    }

    private void onFileMessageTypeClicked(MouseEvent e) {
        messageTypeSelector(COMMENT_TYPE_CODE);
    }

    private void onTextMessageTypeClicked(MouseEvent e) {
        messageTypeSelector(MESSAGE_TYPE_CODE);
    }

    private void onProgressChanged(ObservableValue observable, Boolean oldValue, Boolean newValue){
        // Any loading change ends a drag cursor and mirrors the flag in the indicator.
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    private void onFilterSearchKeyPressed(KeyEvent keyEvent){
        // Enter with non-empty text applies the search filter.
        if (keyEvent.getCode() == KeyCode.ENTER && !fx_FilterSearch.getText().isEmpty()) {
            switchFilter(FILTER_SEARCH);
        }
    }

    private void onTextAreaWidthChanged(ObservableValue event, Number oldValue, Number newValue){
        textAreaWidth = newValue.intValue();
    }

    private void onSimpleViewModeChanged(ObservableValue event, Boolean oldValue, Boolean newValue){
        // Simple mode clears the input and hides the top bar; leaving it shows the title child and
        // puts the bar back at the top. The list is rebuilt with the last visible row kept at the
        // bottom, since a non-negative mode is a row index.
        if (newValue) {
            getStyledTextArea().ifPresent(EditActions::clear);
            fx_vbTopLine.getChildren().remove(fx_spTopPane);
        } else {
            fx_spTopPane.getChildren().get(0).setVisible(true);
            fx_vbTopLine.getChildren().add(0, fx_spTopPane);
        }
        fx_vbCallInfoButtons.setVisible(!newValue);
        refreshList(virtualFlow.getLastVisibleIndex());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "isSimpleViewMode = " + newValue);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.isVisible = " + fx_spTopPane.isVisible());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.getChildren().get(0).isVisible = " + fx_spTopPane.getChildren().get(0).isVisible());
    }

    private void onCallActivityClicked(MouseEvent event){
        // The comment button opens call activity unless the comment pane is active, in which case
        // the side panel closes.
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != INFO_COMMENT) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onCallHistoryClicked(MouseEvent event){
        // The activity button opens call history unless the activity pane is active, in which case
        // the side panel closes.
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != INFO_ACTIVITY) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onProfileClicked(MouseEvent event){
        // Clicks are ignored when the session status is above 3.
        if (sessionInfo.getStatus() <= 3) {
            openProfile();
        }
    }

    private void onInfoFocusRequested(MouseEvent mouseEvent){
        fx_ivInfo.requestFocus();
    }

    private void onTextEnterPressed(KeyEvent keyEvent){
        // Used by the emoji pane: Enter sends non-empty input and clears it.
        if (keyEvent.getCode() == KeyCode.ENTER) {
            final String text = myStyledTextArea.getTextString();
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(b -> b.clearMessage(null));
            }
        }
    }

    private void onScrollDragged(MouseEvent event){
        // Second half of the pull-to-load gesture: the press set a closed-hand cursor while the
        // first row was visible, and a pointer event lower on screen than the press asks for older
        // messages. Example: pressed at 300, next event at 340, and 40 > 0 loads.
        if (scrollPane.getCursor() == Cursor.CLOSED_HAND && !isLoadingPreviousMessages() && draggedLayoutY != -1 && event.getScreenY() - draggedLayoutY > 0) {
            onPreviousMessagesRequest();
        }
    }

    private void onScrollReleased(MouseEvent event){
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
    }

    private void onScrollPressed(MouseEvent event){
        // Starts the gesture only at the top of the list and when no load is running.
        if (!isLoadingPreviousMessages() && scrollPane.getCursor() != Cursor.CLOSED_HAND && virtualFlow.getFirstVisibleIndex() == 0) {
            scrollPane.setCursor(Cursor.CLOSED_HAND);
            draggedLayoutY = event.getScreenY();
        }
    }

    private void onScrollPositionChanged(ObservableValue event, Number oldValue, Number newValue){
        // The move-down button shows whenever the last row is not the last visible one. Scrolling
        // up with row 1 or 2 first visible requests older messages, debounced by
        // onPreviousMessagesRequest.
        if (!messageInfos.isEmpty()) {
            //shows bottom button
            if (virtualFlow.getLastVisibleIndex() != messageInfos.size() - 1) {
                this.showScrollButton();
            } else {
                hideScrollButton();
            }
        }
        //request previous messages
        if ((virtualFlow.getFirstVisibleIndex() == 1 || virtualFlow.getFirstVisibleIndex() == 2) && newValue.doubleValue() - oldValue.doubleValue() < 0) {
            onPreviousMessagesRequest();
        }
    }
}
