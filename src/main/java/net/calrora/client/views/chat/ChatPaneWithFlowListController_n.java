/*
 * Drives one chat view: it holds the current session, the message list shown in a vertically
 * flipped VirtualFlow, the styled input area with its reply and edit panes, the call strip at the
 * top, the filter bar and the top menu. Full rebuilds go through refreshList, whose mode passes a
 * 150 ms debounce into buildMessagesList, which filters and groups the rows, and then into
 * applyMessagesList, which replaces messageInfos and asks ScrollCoordinator to keep or reset the
 * position. Single changes (receive, update, remove, avatars) are queued through QueueForAction
 * and applied by messageAction, and older history arrives through the two messagesLoaded
 * overloads. The shared state is messageInfos (index 0 is the newest row, with date headers and
 * image or file group rows mixed in), lastDay, and isRefreshingList, which holds off single
 * changes while a rebuild runs. initialize must run before openNewChat, and dispose drops the Rx
 * subjects, which the request methods then create again on first use.
 */
package net.calrora.client.views.chat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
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
import net.calrora.client.views.chat.utils.MessageViewsSizeCache;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.QueueForAction;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import java.util.ArrayList;
import javafx.scene.control.ScrollPane;
import javafx.util.Duration;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.views.chat.cell.ChatCell;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import smile.cti.client.LineInfo;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.stream.IntStream;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupCache;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupCache;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.scene.control.ProgressIndicator;
import org.fxmisc.flowless.Cell;
import javafx.event.ActionEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.scene.layout.Priority;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.MediaMessageViewerHolder;
import java.util.HashSet;
import net.calrora.client.utils.spellcheck.SpellChecker;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.Animation;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import org.fxmisc.richtext.EditActions;

/**
 * Acts as the FXML controller and also implements the input-area, observer, list-cell, call-pane
 * and call-line callback interfaces, so the input area, the chat cells, the notification hub and
 * each LineInfoPane all call back into this one object and work on the same fields.
 */
public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    /**
     * Row holding the message and comment type selectors; initTextAreaMode puts it at the front of
     * fx_BottomContainer only for sessions of dialog type 3 and takes it out for every other type.
     */
    public HBox fx_MessageType;
    public HBox fx_hbReply;
    /**
     * Pressing this label selects MESSAGE_TYPE_CODE, and pressing fx_Comment below selects
     * COMMENT_TYPE_CODE; messageTypeSelector gives the selected one the "selectedClass" style and
     * the other one "unselectedClass".
     */
    public Label fx_Reply;
    public HBox fx_hbComments;
    public Label fx_Comment;


    public HBox fx_BottomContainer;
    public Label fx_lbCallTimer;
    public Label fx_lbCallTrunk;
    /**
     * Holds at most one trunk badge: addTrunkNumber and addTrunkInfo always remove the child at
     * index 0 before they add a new badge or clear the row.
     */
    public HBox fx_hbTrunkInfo;
    /**
     * Created in initialize on top of fx_spTopPane; the call-state methods, dispose paths and
     * ringtone methods dereference it, so they need initialize to have run first.
     */
    private CallLinePane callLinePane;

    /**
     * Unsent drafts keyed by session id: addToOldMessages stores the text of the session being
     * left, and removeFromOldMessages takes the entry out again when a session is opened, so each
     * draft is restored at most once.
     */
    private final Map<String, String> oldMessages = new HashMap<>();
    /**
     * Newest date header known to the list; receiveMessage and flushPendingGroupImages add a new
     * header only when the incoming day is later than this one, and rebuilds and header removals
     * reset it to null.
     */
    private MessageInfoDate lastDay = null;

    private int countOfLoadedCellsOnScreen;

    /**
     * Non-null while the user edits an existing message; sendMessage then updates this message on
     * the server instead of sending a new one, and clearEditedMessage or a finished update set it
     * back to null.
     */
    private MessageInfo messageEdited;

    /**
     * Mode codes for setActionBottomPane; there only ACTION_SMS_MODE changes the layout, by taking
     * the file chooser button out, and every other code keeps or puts it back.
     */
    private final int ACTION_FOOL_MODE = 0;
    private final int ACTION_SMS_MODE = 1;
    private final int ACTION_TEXT_MODE = 2;
    private final int ACTION_MMS_MODE = 3;


    /**
     * Values of currentVisibleInfoPane naming the side pane whose button shows the close icon; -1
     * means that no side pane is open.
     */
    public static final int INFO_PROFILE = 0;
    public static final int INFO_ACTIVITY = 1;
    public static final int INFO_COMMENT = 2;

    /**
     * Negative values are scroll modes passed through refreshList into applyMessagesList; any
     * value of 0 or more is read there as a row index to bring into view.
     */
    public static final int DO_NOT_SCROLL = -1;
    private final int DO_NOT_SCROLL_ON_START = -2;
    private final int SCROLL_TO_BOTTOM = -3;

    private final int MAX_INPUT_HEIGHT = 300;

    private IVCScreenController ivcScreenController;
    // utils
    private SessionInfo sessionInfo;
    /**
     * Status of the session at the moment it was set here, -1 when there is none; sessionUpdated
     * compares it with the live status to see whether the title, input mode and menu need
     * rebuilding.
     */
    private int sessionStatus = -1;
    private static final long MEETING_AUTO_OPEN_WINDOW_MS = 15_000;
    /**
     * Set when a group video meeting is started from this view; receiveMessage uses the time and
     * session id to open the meeting link of a type 23 message arriving within
     * MEETING_AUTO_JOIN_WINDOW_MS for the same session, then resets both. volatile makes a write
     * visible to reads on other threads.
     */
    private volatile long meetingInitiatedAtMs = 0;
    private volatile String meetingInitiatedSessionId = null;



    /**
     * Static, so it is shared by every instance of this controller; initialize recomputes it as
     * PREF_PADDING plus 26 when an input area exists, for example 5 + 26 = 31.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;

    public static int PREF_PADDING = 5;

    private MyStyledTextArea myStyledTextArea;

    /**
     * Listened to in initialize: switching it on clears the input and takes the top pane out of
     * view, switching it off puts the top pane back, and both rebuild the list.
     */
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");

    /**
     * Drives the progress indicator through onProgressChanged; while it is true, onDragPressed and
     * onDragRequestPrevious do not start another load of older history.
     */
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);
    /**
     * Generation counter for setLoadingPreviousMessages: each set to true increments it, so a
     * delayed clear that captured an older value does nothing.
     */
    private volatile int loadingResetCount;
    private boolean isCallPanesVisible;

    /**
     * replayMessageInfo is the message the next send replies to; replyTargetMessageInfo is a
     * message being looked for in older history, kept until applyMessagesList scrolls to it and
     * clears it.
     */
    private MessageInfo replayMessageInfo = null;
    private MessageInfo replyTargetMessageInfo = null;

    /**
     * Backing list of the VirtualFlow, ordered newest first, mixing real messages, MessageInfoDate
     * headers and image or file group rows. Its changes reach the visible nodes, so background
     * paths in this class post their changes with runLater.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();

    /**
     * True from the moment buildMessagesList starts until applyMessagesList or the unchanged-list
     * path clears it; while true, messageAction, updateMessage and messagesLoaded(List) drop their
     * work.
     */
    private boolean isRefreshingList;

    /**
     * One of the INFO_ values, or -1 when no side pane is open; setInfoPaneImages toggles it and
     * changes the button icons to match.
     */
    private int currentVisibleInfoPane = -1;

    /**
     * Last key pressed in the input area; onHeightChangedForResize lets the input pane shrink only
     * after Delete or Backspace.
     */
    private KeyCode lastPressedKey;

    public AnchorPane fx_RootPane;

    /**
     * Follows the width of the reply pane through onPaneWidthChanged and is handed to the emoji
     * controller when that controller is first created.
     */
    private int textAreaWidth;

    /**
     * Both are rebuilt by initScrollPane; the flow is built over messageInfos, so any change to
     * that list redraws the visible cells.
     */
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    /**
     * Screen Y where a drag on the list started; -1 when no drag is in progress.
     */
    private double draggedLayoutY = -1d;

    /**
     * Created on first use by initMentionMenu and refilled on each later call.
     */
    private MaxSizedContextMenu mentionMenu;

    /**
     * Receives every keep-position, show-index and scroll-to-newest request; initScrollPane
     * replaces it and disposes the old one.
     */
    private ScrollCoordinator scrollCoordinator;
    private FadeTransition scrollPaneFadeIn;
    private FilterManager filterManager;

    private final int ACTION_RECEIVE_MESSAGE = 0;
    private final int ACTION_UPDATE_MESSAGE = 1;
    private final int ACTION_REMOVE_MESSAGE = 2;
    private final int ACTION_UPDATE_AVATARS = 3;
    private final int ACTION_LOAD_MESSAGES = 4;
    /**
     * Collects receive, update, remove and avatar actions and passes them to messageAction in
     * batches, with setInterval(200) set in initialize.
     */
    private QueueForAction<Pair<Integer, MessageInfo>> queueMessagesForUpdate;

    /**
     * Carries refresh modes into the debounced rebuild pipeline; refreshList recreates it whenever
     * it is null or disposables holds no subscription.
     */
    protected PublishSubject<Integer> messagesListObserver;
    /**
     * Holds the Rx subscriptions made by the init methods; dispose disposes it and puts a new
     * empty CompositeDisposable in its place.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * -1 until initialize sets MESSAGE_TYPE_CODE; afterwards either MESSAGE_TYPE_CODE or
     * COMMENT_TYPE_CODE, and it is passed with every text, file and audio message sent from here.
     */
    private int currentMessageType = -1;
    private final int MESSAGE_TYPE_CODE = 0;
    public static final int COMMENT_TYPE_CODE = 1024;

    private StatesPane statesPane;

    /**
     * Built in initialize and added under the title by setContactState only for sessions of status
     * 8 that show no presence state.
     */
    private Label fx_lbBlockedTitle;

    /**
     * Typing indicator state: nowTyping turns true after the "typing" signal has been sent,
     * typingText is the text seen at the last timer tick, and timer with typingTimerTask checks
     * for changes every 4 s.
     */
    private boolean nowTyping;
    private String typingText = "";
    private Timer timer;
    private TimerTask typingTimerTask;
    private File lastChosedDir = null;

    /**
     * Set while insertMention edits the text, so that onMessageTextChanged does not reopen the
     * mention menu because of that edit.
     */
    private boolean suppressMentionListener = false;

    /**
     * Images pushed here are collected by debounceBatches and handed to flushPendingGroupImages on
     * the JavaFX thread; dispose completes the subject.
     */
    private final PublishSubject<FileInfo> groupImageSubject = PublishSubject.create();
    private static final int GROUP_DEBOUNCE_MS = 500;

    /**
     * Set from outside; stopAllPlayers calls it when present, and getInputText uses it when the
     * filter field is empty.
     */
    private INewMessagesNotification iNewMessagesNotification;

    /**
     * Kept in final fields so that initScrollPane and invalidateChatView can remove these very
     * instances from the old scroll pane.
     */
    private final EventHandler<ScrollEvent> onScroll;
    private final ChangeListener<Number> onScrollFinished;
    private final EventHandler<MouseEvent> eventHandlerMousePressed;
    private final EventHandler<MouseEvent> eventHandlerMouseClicked;
    private final EventHandler<MouseEvent> eventHandlerMouseReleased;

    /**
     * Each show call builds a new menu after hiding and clearing the previous one.
     */
    private MyContextMenu myContextMenu;
    private MyContextMenu mySendContextMenu;

    /**
     * Both are created on first use and set back to null by dispose; each feeds a debounced
     * pipeline that starts one server request.
     */
    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private PublishSubject<Boolean> getMessagesObserver;

    private IEmojiController emojiController;

    /**
     * Created on first use by onResizeParent; set back to null by dispose.
     */
    private PublishSubject<Integer> resizeObserver;

    public StackPane fx_MainStackPane;
    public HBox fx_ButtonsPane;
    public VBox fx_vbCallAvatar;
    public Label fx_lbCallContactName;
    public Label fx_lbCallType;
    public HBox fx_hbCallButton;
    public StackPane fx_hbCallTopPaneBackground;
    public HBox fx_hbCallTopPane;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public ImageView fx_hbCallTopPaneImage;
    /**
     * Drop overlay for files; it is taken out of the stack at start and added back only while a
     * drag is over the chat.
     */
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
    private ImageButton fx_ivSpellCheck;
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
     * Builds the image batching pipeline and the five event-handler lambdas once, so the same
     * handler objects can later be both added and removed.
     */
    public ChatPaneWithFlowListController_n() {
        // group incoming images into batches and flush them on the FX thread
        groupImageSubject
                .publish(shared -> debounceBatches(shared))
                .filter(batch -> isBatchNotEmpty((List) batch))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(batch -> flushPendingGroupImages((List) batch),
                        error -> onErrorReceived((Throwable) error));
        // Each handler only forwards to a named method, so the behaviour lives in those methods
        // while the identity of the handler stays fixed.
        onScroll = event -> onScrollWheel(event);
        onScrollFinished = (observable, oldValue, newValue) -> onVirtualFlowScrollChanged(observable, oldValue, newValue);
        eventHandlerMousePressed = event -> onDragPressed(event);
        eventHandlerMouseClicked = event -> onDragRequestPrevious(event);
        eventHandlerMouseReleased = event -> onDragReleased(event);
    }

    public void setINewMessagesNotification(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
    }

    /**
     * Empty once invalidateChatView has set the input area to null, so callers that go through
     * ifPresent become no-ops at that point.
     */
    private Optional<MyStyledTextArea> getStyledTextArea() {
        return myStyledTextArea != null ? Optional.of(myStyledTextArea) : Optional.empty();
    }

    public void focusInputArea() {
        getStyledTextArea().ifPresent(MyStyledTextArea::requestFocus);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        // Called only to create the cache singleton up front; the returned value is discarded.
        MessageViewsSizeCache.getInstance();
        fx_RootPane.setId(this.getClass().getSimpleName());
        // The drop overlay starts hidden; onLoadFileDragEntered adds it back while a drag is over
        // the chat.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();

        String color = ClientSingleton
                .getInstance()
                .getStyleValue(Constants.SECOND_BASE_COLOR);

        // The %s placeholder receives the SECOND_BASE_COLOR theme value through
        // Theme.formatedString.
        String style = " -fx-opacity: 0.7;" +
                "    -fx-line-height: 1.19;" +
                "    -fx-border-color: #969aae;" +
                "    -fx-border-insets: 2 2 2 2;" +
                "    -fx-border-width: 2 2 2 2;" +
                "    -fx-padding: 0 0 0 0;" +
                "-fx-background-color: %s;" +
                "-fx-border-style: dashed;" +
                "    -fx-border-radius: 2;";

        fx_LoadFileReceiverPane
                .setStyle(Theme
                        .getInstance()
                        .formatedString(style, color));

        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_ChatBottomPane);
        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_spTopPane);
        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_FilterPane);

        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbContactName);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbStateName);

        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallContactName, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallType, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTimer, Theme.WHITE_EXTRA_COLOR);

        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_RootPane);
        Theme.getInstance().applyTo("editMessageVirtualizedScroll", fx_ChatBottomPane);
        Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_ReplayPane);
        Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_EditPane);
        Theme.getInstance().applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_ReplayPane);
        Theme.getInstance().applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_EditPane);

        // Enter pressed while focus is in the emoji pane sends the current input text, like Enter
        // in the input area.
        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> onTextKeyPressed(keyEvent));

        fx_FilterSearch.setTextFontColor(
                ClientSingleton
                        .getInstance()
                        .getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));


        // The info button gets two handlers: the click handler only takes focus, while the mouse
        // handler added next opens or closes the profile.
        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> onInfoClicked(event));
        fx_ivInfo.addMouseEventHandler(event -> onProfileClicked(event));

        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);

        fx_ivActivity.addMouseEventHandler(event -> onCallHistoryClicked(event));

        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivActivity, tooltip);


        fx_ivComment.addMouseEventHandler(event -> onCallActivityClicked(event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivComment, tooltip);

        fx_ivTopMenu.setMenuWidth(150);

        // The order matters: addMessageTextPane must come before the PREF_BOTTOM_PANE_HEIGHT step
        // below, which checks for the input area, and before messageTypeSelector, which sets the
        // placeholder on it.
        initTopAndBottomPane();

        addMessageTextPane();

        initObservable();


        fx_hbChatListPane.prefWidthProperty().bind(fx_MainChatPane.widthProperty());
        AnchorPane.setTopAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setRightAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setBottomAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setLeftAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setTopAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setRightAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setBottomAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setLeftAnchor(fx_MainStackPane, 0.0);

        ClientSingleton
                .getInstance()
                .setBackground(fx_MainChatPane, "chat/chat_background.png");


        BorderPane.setMargin(fx_ChatBottomPane, new Insets(PREF_PADDING, 0, 0, 0));

        callLinePane = new CallLinePane(fx_spTopPane, this);

        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);

        // The call background and the filter bar start out of view; addCallLine and switchToFilter
        // add them back.
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);

        // when only one top pane is left, show it and hide the call info buttons
        fx_spTopPane.getChildren().addListener((ListChangeListener<Node>) change -> {
            // One child left means the call background is gone and only the chat header remains.
            if (fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                if (currentVisibleInfoPane != -1) {
                    // clearInfoPaneImages then marks the profile as the open pane and shows its
                    // close icon.
                    clearInfoPaneImages();
                }
            }
        });

        // With an input area the height is 5 + 26 = 31, and onClearMessagePane adds 8, giving the
        // input pane 39 as both min and max height.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        getStyledTextArea().ifPresent(myStyledTextArea -> PREF_BOTTOM_PANE_HEIGHT += 26);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);
        // The call-only buttons start hidden; addCallLine adds them when a call line appears for
        // this session.
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);

        isSimpleViewMode.addListener((observable, oldValue, newValue) ->
                onSimpleViewModeChanged(observable, oldValue, newValue));

        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);
        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue) ->
                onPaneWidthChanged(observable, oldValue, newValue));

        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> onFilterSearchKeyPressed(keyEvent));

        // Each LineInfoPane reports state and identity changes back to setLineViewState and
        // identityChanged of this controller.
        for (LineInfoPane lineInfoPane : ClientSingleton
                .getInstance()
                .getLineInfoPanes()) {

            lineInfoPane
                    .addCallLineStateListener(this);
        }

        loadingPreviousMessages.addListener((observable, oldValue, newValue) ->
                onProgressChanged(observable, oldValue, newValue));

        // Placed first in the state row so the presence icon sits before the state text.
        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
        fx_hbStatePane.getChildren().add(0, statesPane);

        initScrollPane();

        filterManager = new FilterManager(
                fx_FilterAll,
                fx_FilterCalls,
                fx_FilterStar,
                fx_FilterLinks,
                fx_FilterFiles,
                fx_FilterSearch);

        // The queue passes collected actions to messageAction every 200 ms.
        queueMessagesForUpdate = new QueueForAction<>(this::messageAction);
        queueMessagesForUpdate.setInterval(200);

        // Only builds the refresh pipeline when none is alive, so a repeated initialize does not
        // add a second subscription.
        if (messagesListObserver == null || disposables.size() == 0) {
            initMessagesListObserver();
        }

        // Runs only while the type is still unset, so the stylesheet and press handlers of the two
        // labels are added once even if initialize runs again.
        if (currentMessageType == -1) {
            currentMessageType = MESSAGE_TYPE_CODE;
            fx_Reply.setStyle("-custom-main-font: " + Constants.DEFAULT_FONT_FAMILY + ";");
            fx_Reply.getStylesheets()
                    .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(event -> onMessageTypeDefaultClicked(event));

            fx_Comment.setStyle("-custom-main-font: " + Constants.DEFAULT_FONT_FAMILY + ";");
            fx_Comment.getStylesheets()
                    .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(event -> onMessageTypeCallClicked(event));
        }

        messageTypeSelector(currentMessageType);

        // The bundle must contain "menu_black_list"; ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        fx_lbBlockedTitle = new Label(resources.getString("menu_black_list"));
        fx_lbBlockedTitle.setAlignment(Pos.CENTER);
        int radius = 7;
        VBox.setMargin(fx_lbBlockedTitle, new Insets(3, 0, 3, 0));
        fx_lbBlockedTitle.setPadding(new Insets(2, 10, 2, 10));
        // The font size is the text "9" followed by the Theme resolution suffix.
        fx_lbBlockedTitle.setStyle("-fx-font-size:" + 9 + Theme.getFontResolution() + ";-fx-text-fill: white;-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                "-fx-background-color: #e65d5d;-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");
    }

    /**
     * When the profile is already the open pane, closes the side view and leaves the button state
     * as it is; otherwise setInfoPaneImages returns true because the mode differs, so the profile
     * opens with the icons switched.
     */
    private void openProfile(){
        if(ivcScreenController != null) {
            if(currentVisibleInfoPane == INFO_PROFILE || !setInfoPaneImages(INFO_PROFILE)){
                ivcScreenController.closePaneView();
                return;
            }
            ivcScreenController.openProfile(sessionInfo);
        }
    }

    /**
     * Clears the style classes and adds the base class again before marking the selection, so
     * repeated calls do not pile up "selectedClass" on both labels.
     */
    private void messageTypeSelector(int messageType){
        currentMessageType = messageType;
        fx_Reply.getStyleClass().clear();
        fx_Reply.getStyleClass().add("dateLabelClass");

        fx_Comment.getStyleClass().clear();
        fx_Comment.getStyleClass().add("dateLabelClass");

        if(currentMessageType == MESSAGE_TYPE_CODE) {
            fx_Reply.getStyleClass().add("selectedClass");
            fx_Comment.getStyleClass().add("unselectedClass");
        }else{
            fx_Comment.getStyleClass().add("selectedClass");
            fx_Reply.getStyleClass().add("unselectedClass");
        }
        getStyledTextArea().ifPresent(styledTextArea -> styledTextArea.createPalaceHolder(currentMessageType));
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
     * Stops players first so playback in the visible cells ends before their rows go away.
     */
    public void clearChatList(){
        stopAllPlayers();
        messageInfos.setAll(new ArrayList<>());
    }

    public void setIvcScreenController(IVCScreenController ivcScreenController) {
        this.ivcScreenController = ivcScreenController;
    }



    @Override
    public boolean isSimpleViewMode() {
        return isSimpleViewMode.get();
    }

    @Override
    public void showScrollButton() {
        fx_ivMoveDown.showButton();
    }

    @Override
    public void hideScrollButton() {
        fx_ivMoveDown.hideButton();
    }
    /**
     * Stops a fade still running so only one plays; applyMessagesList sets opacity 0 and passes
     * this method to the coordinator to reveal the list again.
     */
    private void fadeInScrollPane() {
        if (scrollPaneFadeIn != null) {
            scrollPaneFadeIn.stop();
        }
        scrollPaneFadeIn = new FadeTransition(Duration.millis(120), scrollPane);
        scrollPaneFadeIn.setFromValue(0.0);
        scrollPaneFadeIn.setToValue(1.0);
        scrollPaneFadeIn.play();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSimpleViewMode(boolean simpleViewMode) {
        isSimpleViewMode.set(simpleViewMode);
    }

    /**
     * Keeps a draft only when it has text; an empty input leaves any earlier draft for that
     * session untouched.
     */
    private void addToOldMessages(){
        if(sessionInfo != null){
            getStyledTextArea().ifPresent(styledTextArea -> {
                String message = styledTextArea.getTextString();
                if(!message.isEmpty()) {
                    oldMessages.put(sessionInfo.getSessionId(), message);
                    styledTextArea.clearMessage(null);
                }
            });
        }
    }

    /**
     * Needs sessionInfo to be set; the stored draft, or null when none was kept, is passed to
     * clearMessage and the entry is removed from the map.
     */
    public void removeFromOldMessages(){
        getStyledTextArea().ifPresent(styledTextArea -> {
            String message = oldMessages.remove(sessionInfo.getSessionId());
            styledTextArea.clearMessage(message);
        });
    }

    /**
     * Accepts only an object that equalsCurrentSessionInfo treats as the same session: it replaces
     * the reference with the newer copy, caches its status and rebuilds the menu; any other
     * session is ignored.
     */
    public void setSessionInfo(SessionInfo sessionInfo) {
        if(equalsCurrentSessionInfo(sessionInfo)) {
            this.sessionInfo = sessionInfo;
            sessionStatus = sessionInfo.getStatus();
            initTopMenu();
        }
    }

    /**
     * For the session already shown, only the menu, call strip and list are refreshed; for another
     * session the view is reset and rebuilt from scratch.
     */
    public void openNewChat(SessionInfo currentSessionInfo) throws Exception {
        if (equalsCurrentSessionInfo(currentSessionInfo)) {
            if (!fx_ivTopMenu.isVisible()) {
                initTopMenu();
            }
            addLineInfoPane();
            refreshList(SCROLL_TO_BOTTOM);
        } else {
            // dispose clears the list and drops the Rx subjects; later refreshList calls rebuild
            // them because disposables is then empty.
            dispose();
            fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
            setRefreshingList(false);

            ClientSingleton.getInstance().setChatWithTrunks();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setCreateChat start. isChatWithTrunks=" + ClientSingleton.getInstance().isChatWithTrunks());
            // Must run while sessionInfo still names the old session, so the draft is stored under
            // the old session id.
            addToOldMessages();
            sessionInfo = currentSessionInfo;
            sessionStatus = currentSessionInfo.getStatus();

            replayMessageInfo = null;
            replyTargetMessageInfo = null;
            fx_vbTopLine.getChildren().remove(fx_FilterPane);

            initTopMenu();
            // The steps from here on read the new sessionInfo; removeFromOldMessages below must
            // run after the reference is replaced so it restores the draft of the new session.
            initTextAreaMode(sessionInfo);
            setVisibilityOfCallButtons();
            clearReplay();
            initTitle();
            // Resets the filter, queues a rebuild and, after 500 ms, asks the server for messages.
            switchFilterOnStart();
            removeFromOldMessages();
            setLoadingPreviousMessages(false);
            ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_SESSION, sessionInfo.getSessionId());
            virtualFlow.requestFocus();
            addLineInfoPane();
            addTrunkInfo();
            print();
        }
    }

    /**
     * Shows the trunk badge of the last call with the first party number when that call has a
     * non-empty trunk id; in every other case the existing badge is removed.
     */
    private void addTrunkInfo(){
        List<String> partyNumbers = sessionInfo.getPartyNumbers();
        if(partyNumbers == null || partyNumbers.isEmpty()){
            if(!fx_hbTrunkInfo.getChildren().isEmpty()) {
                fx_hbTrunkInfo.getChildren().remove(0);
            }
        }else{
            MessageInfo lastCall = sessionInfo.getLastCall(partyNumbers.get(0));
            if (lastCall != null && lastCall.getTrunkId() != null && !lastCall.getTrunkId().isEmpty()){
                addTrunkNumber(lastCall.getTrunkId());
            }else{
                if(!fx_hbTrunkInfo.getChildren().isEmpty()) {
                    fx_hbTrunkInfo.getChildren().remove(0);
                }
            }
        }
    }

    /**
     * Picks the bottom-pane mode from the first check that holds, in order: session canSMS gives
     * MMS mode, canChat full mode, canMMS MMS mode, canSMS SMS mode, and none of them clears the
     * buttons. Without an input area nothing happens.
     */
    public void initTextAreaMode(SessionInfo sessionInfo){
        getStyledTextArea().ifPresent(styledTextArea -> {
            if(sessionInfo.canSMS()){
                setActionBottomPane(ACTION_MMS_MODE);
            }else if(sessionInfo.canChat()){
                setActionBottomPane(ACTION_FOOL_MODE);
            }else if(canMMS()){
                setActionBottomPane(ACTION_MMS_MODE);
            }else if(canSMS()){
                setActionBottomPane(ACTION_SMS_MODE);
            }else{
                fx_ButtonsPane.getChildren().clear();
            }

            // The SMS label marks SMS sending: sendMessage checks whether it is present to choose
            // SMS over chat.
            if((sessionInfo.canSMS() && !sessionInfo.isGroup()) || canSMS() || canMMS()){
                if(!fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                    fx_MainButtonsPane.getChildren().add(0, fx_SMSLabel);
                }
            }else{
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }

            if(sessionInfo.getDialogType() == 3){
                if(!fx_BottomContainer.getChildren().contains(fx_MessageType)) {
                    fx_BottomContainer.getChildren().add(0, fx_MessageType);
                }
            }else{
                fx_BottomContainer.getChildren().remove(fx_MessageType);
            }

            ClientSingleton.getInstance().setMouseCursor(fx_Reply);
            ClientSingleton.getInstance().setMouseCursor(fx_Comment);
            // Every mode change also resets the selected type to a plain message.
            messageTypeSelector(MESSAGE_TYPE_CODE);
            styledTextArea.createPalaceHolder(currentMessageType);
        });
    }

    /**
     * Reads the line of this session from AudioCaller; without one the call strip is removed,
     * otherwise the strip is updated on the JavaFX thread.
     */
    private void addLineInfoPane(){
        LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
        if(lineInfo != null) {
            ClientSingleton.getInstance().runLater(() -> {
                // State 2 skips the title update, and state 4 also gets the connected-call set;
                // setLineViewState does the rest of the mapping.
                if (lineInfo.getState() != 2) {
                    callLinePane.setTitle(lineInfo);
                }
                setLineViewState(lineInfo);
                if (lineInfo.getState() == 4) {
                    callLinePane.setConnectCallSet(lineInfo);
                }
            });
        }else{
            removeCallTopPane();
        }
    }

    /**
     * Rebuilds the list view over messageInfos; the old scroll pane is first unbound, detached and
     * stripped of its listeners, so its handlers no longer fire.
     */
    private void initScrollPane(){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initScrollPane scrollPane="+scrollPane+ " start ");
        if(scrollPane != null) {
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            // MOUSE_ENTERED shares the click handler, so entering the list with a drag in progress
            // can also trigger a load of older history.
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
            scrollPane.removeEventHandler(ScrollEvent.SCROLL, onScroll);
        }
        // Gravity.REAR anchors the flow to its rear end; each row is built by a ChatCell that
        // calls back into this controller.
        virtualFlow = VirtualFlow.createVertical(
                messageInfos,
                cell -> new ChatCell(this, cell),
                VirtualFlow.Gravity.REAR);

        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());

        fx_lvChatListPane.getChildren().add(0, scrollPane);

        // the list is mirrored vertically
        scrollPane.setScaleY(-1);
        // Each change of the estimated scroll position goes to onVirtualFlowScrollChanged, which
        // updates the coordinator and may load older history.
        scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
        scrollPane.addEventFilter(ScrollEvent.SCROLL, onScroll);
        scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
        scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);

        virtualFlow.setMaxHeight(Double.MAX_VALUE);
        virtualFlow.setCache(true);
        virtualFlow.setFocusTraversable(false);

        // The old coordinator is disposed before the new one is built for the new flow.
        if (scrollCoordinator != null) {
            scrollCoordinator.dispose();
        }

        // The coordinator gets lookups instead of the list itself: the index of an id, the current
        // size, and callbacks to show or hide the scroll-to-newest button.
        scrollCoordinator = new ScrollCoordinator(
                virtualFlow,
                scrollPane,
                id -> getIndexOfMessage(messageInfos, id),
                messageInfos::size,
                this::showScrollButton,
                this::hideScrollButton
        );

        // These two listeners shift the flow when the content is shorter than the viewport; see
        // onTotalHeightChanged and onViewportHeightChanged.
        virtualFlow.totalHeightEstimateProperty()
                .addListener((obs, oldH, newH) ->
                        onTotalHeightChanged(obs, oldH, newH));

        scrollPane.heightProperty()
                .addListener((obs, oldH, newH) ->
                        onViewportHeightChanged(obs, oldH, newH));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initScrollPane scrollPane="+scrollPane+ " done ");
    }

    /**
     * Called by cells when their height changes, so the coordinator can correct the scroll
     * position.
     */
    @Override
    public void onCellHeightChanged() {
        if (scrollCoordinator != null) {
            scrollCoordinator.onLayoutChanged();
        }
    }


    public void setRefreshingList(boolean refreshingList) {
        isRefreshingList = refreshingList;
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent){
        virtualFlow.fireEvent(scrollEvent);
    }

    /**
     * The cover panes go onto the call buttons only when the call background was actually shown.
     */
    private void removeCallTopPane(){
        if(fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)) {
            fx_ivAudioCall.addCoverPane();
            fx_ivVideoCall.addCoverPane();
        }
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
    }

    public void refreshList(){
        refreshList(SCROLL_TO_BOTTOM);
    }

    /**
     * Recreates the pipeline when needed and emits the mode; with the 150 ms debounce, several
     * calls in a row lead to one rebuild with the last mode.
     */
    public void refreshList(int mode){
        if(messagesListObserver == null || disposables.size() == 0){
            initMessagesListObserver();
        }
        messagesListObserver.onNext(mode);
    }

    /**
     * Clears only the reply state and pane; replyTargetMessageInfo is left as it is.
     */
    public void clearReplay(){
        replayMessageInfo = null;
        fx_ReplayPane.getChildren().clear();
    }

    /**
     * Uses the first part of the session group name pair as the title and rebuilds the 32 px
     * avatar, then queues a state refresh.
     */
    private void initTitle(){

        MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);

        fx_lbContactName.setText(myPair.getFirst());
        fx_vbAvatar.getChildren().clear();

        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 15, true);
        fx_vbAvatar.getChildren().add(avatarPane);
        StackPane.setAlignment(avatarPane, Pos.CENTER);
        setState();
    }

    public void setState(){
        ClientSingleton.getInstance().runLater(this::setContactState);
    }

    /**
     * Chooses what the title area shows: presence state, mute row, trunk name or blocked label,
     * then the call buttons and whether the input pane and drag handlers are present.
     */
    private void setContactState() {
        if (sessionInfo == null) {
            return;
        }
        boolean isVisibility = true;
        fx_vbTitle.getChildren().remove(fx_lbBlockedTitle);
        // Presence is shown only for a session that is not a group, channel or public chat, has
        // status 3 or less, and at most one party.
        if (!sessionInfo.isGroup() && !sessionInfo.isChannel() && !sessionInfo.isPublic() && sessionInfo.getStatus() <= 3
                && (sessionInfo.getParties() == null || sessionInfo.getParties().size() <= 1)) {
            Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
            if (oContactInfo.isPresent()) {
                if (ClientSingleton.getInstance().isMemberOfList(oContactInfo.get()) &&
                        oContactInfo.get().getState() != -1) {
                    statesPane.setState(oContactInfo.get().getState());
                    Optional<String> title = ClientSingleton.getInstance().getStateString(oContactInfo.get());
                    if (title.isPresent()) {
                        // Contact state 2 always shows the "available" text, whatever title
                        // getStateString returned.
                        fx_lbStateName.setText(oContactInfo.get().getState() == 2 ? ClientSingleton.getInstance().getString("state_available") : ClientSingleton.getInstance().getString(title.get()));
                    } else {
                        fx_lbStateName.setText(ClientSingleton.getInstance().getString("state_available"));
                    }
                } else {
                    isVisibility = false;
                }
                int state = oContactInfo.get().getState();
                // For contact states other than 6, 7 and 8 the call strip is cleared.
                if (state != 6 && state != 7 && state != 8) {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "setContactState call clearLine: state = " + state);
                    clearLine();
                }
            } else {
                isVisibility = false;
            }
        } else {
            isVisibility = false;
        }
        {
            boolean check = false;
            // The "nodisturb" property is a Boolean; when it is absent the session counts as not
            // muted.
            if (sessionInfo.getProperty("nodisturb") != null) {
                check = (Boolean) sessionInfo.getProperty("nodisturb");
            }
            String groupMute = ClientSingleton.getInstance().getString("group_mute");
            // The menu item is found by its "group_mute" id and retitled to mute or unmute.
            fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute" : "group_mute"), groupMute);
            // When muted, the mute row replaces the state row; otherwise the state row is shown
            // when presence applies, and the blocked label appears for status 8.
            if (check) {
                fx_vbTitle.getChildren().remove(fx_hbStatePane);
                if (!fx_vbTitle.getChildren().contains(fx_hbMutePane)) {
                    fx_vbTitle.getChildren().add(fx_hbMutePane);
                }
            } else {
                fx_vbTitle.getChildren().remove(fx_hbMutePane);

                if (isVisibility) {
                    if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
                        fx_vbTitle.getChildren().add(fx_hbStatePane);
                    }
                } else {
                    fx_vbTitle.getChildren().remove(fx_hbStatePane);
                    if (sessionInfo.getStatus() == 8) {
                        if (!fx_vbTitle.getChildren().contains(fx_lbBlockedTitle)) {
                            fx_vbTitle.getChildren().add(fx_lbBlockedTitle);
                        }
                    }
                }
            }
        }

        {
            MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
            String trunkName = myPair.getSecond();
            // A non-empty trunk name, the second part of the pair, replaces the state text and
            // takes the presence icon out; with no trunk name the icon goes back with a 3 px left
            // padding.
            if (!trunkName.isEmpty()) {
                fx_lbStateName.setText(trunkName);
                if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
                    fx_vbTitle.getChildren().add(fx_hbStatePane);
                }
                statesPane.setPadding(new Insets(0, 0, 0, 0));
                fx_hbStatePane.getChildren().remove(statesPane);
            } else {
                if (!fx_hbStatePane.getChildren().contains(statesPane))
                    fx_hbStatePane.getChildren().add(0, statesPane);

                statesPane.setPadding(new Insets(0, 0, 0, 3));
            }
        }

        {
            boolean check = false;
            // The "PinChat" property works like "nodisturb": absent means not pinned.
            if (sessionInfo.getProperty("PinChat") != null) {
                check = (Boolean) sessionInfo.getProperty("PinChat");
            }
            String pinChat = ClientSingleton.getInstance().getString("chat_pin");
            fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "chat_unpin" : "chat_pin"), pinChat);
        }
        setVisibilityOfCallButtons();

        // When the input pane is not shown, the drag handlers are also removed; getOnDragOver
        // being non-null marks that they are installed, so they are added only once.
        if (!ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)) {
            fx_MainChatPane.getChildren().remove(fx_ChatBottomPane);
            if (fx_LoadFileReceiverPane.getOnDragOver() != null) {
                fx_LoadFileReceiverPane.setOnDragOver(null);
                fx_LoadFileReceiverPane.setOnDragDropped(null);
                fx_LoadFileReceiverPane.setOnDragExited(null);
                fx_MainStackPane.setOnDragEntered(null);
            }
        } else {
            if (!fx_MainChatPane.getChildren().contains(fx_ChatBottomPane)) {
                fx_MainChatPane.setBottom(fx_ChatBottomPane);
            }
            if (fx_LoadFileReceiverPane.getOnDragOver() == null) {
                fx_LoadFileReceiverPane.setOnDragOver(event -> onDragOver(event));
                fx_LoadFileReceiverPane.setOnDragDropped(event -> onLoadFileDragDropped(event));
                fx_LoadFileReceiverPane.setOnMouseReleased(event -> onLoadFileReceiverClicked(event));
                fx_LoadFileReceiverPane.setOnDragExited(event -> onLoadFileDragExited(event));
                fx_MainStackPane.setOnDragEntered(event -> onLoadFileDragEntered(event));
            }
        }
    }

    /**
     * Status 8 hides all call buttons, and so does a session without numbers. Otherwise video
     * follows canVideo, audio is always shown for dialog-type-3 groups and follows canMakeCall in
     * the other cases, and the visible buttons are added back in the order video, audio.
     */
    private void setVisibilityOfCallButtons() {
        if (sessionInfo != null && sessionInfo.getStatus() == 8) {
            fx_CallButtonsPane.setVisible(false);
        } else {
            boolean hasNumbers = ClientSingleton.getInstance().isSessionInfoHasNumbers(sessionInfo);
            if (!hasNumbers) {
                if (fx_CallButtonsPane.isVisible()) {
                    fx_CallButtonsPane.setVisible(false);
                }
            } else {
                if (!fx_CallButtonsPane.isVisible()) {
                    fx_CallButtonsPane.setVisible(true);
                }
                fx_ivVideoCall.setVisible(ClientSingleton.getInstance().canVideo(sessionInfo));
                if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3) {
                    fx_ivAudioCall.setVisible(true);
                } else if (sessionInfo.isGroup() && !sessionInfo.canMakeCall()) {
                    fx_ivAudioCall.setVisible(false);
                } else {
                    fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
                }
                fx_CallButtonsPane.getChildren().remove(fx_ivAudioCall);
                fx_CallButtonsPane.getChildren().remove(fx_ivVideoCall);
                if (fx_ivAudioCall.isVisible() && fx_ivVideoCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().addAll(fx_ivVideoCall, fx_ivAudioCall);
                } else if (fx_ivAudioCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().add(fx_ivAudioCall);
                } else if (fx_ivVideoCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().add(fx_ivVideoCall);
                }
            }
        }
    }

    @Override
    public void clearEditedMessage() {
        messageEdited = null;
        fx_EditPane.getChildren().clear();
    }

    /**
     * Resizes on the JavaFX thread through runLater.
     */
    @Override
    public void clearMessagePane(int height) {
        ClientSingleton.getInstance().runLater(() -> onClearMessagePane(height));
    }

    /**
     * Adds 8 to the given height and uses it as the input pane min and max height, for example 31
     * becomes 39, then applies CSS and lays the pane out at once.
     */
    private void onClearMessagePane(int height) {
        int heightPane = height + 8;
        fx_InputPane.setMinHeight(heightPane);
        fx_InputPane.setMaxHeight(heightPane);
        fx_ChatBottomPane.setMinHeight(heightPane);
        fx_InputPane.applyCss();
        fx_InputPane.layout();
    }

    /**
     * Sends, or updates the message being edited. Either way the emoji pane is closed, auto height
     * is restored and the filter bar is closed afterwards.
     */
    @Override
    public void sendMessage(String text) {
        checkSessionStatus();
        if (messageEdited != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                messageEdited.setContent(text, messageEdited.getType());
                // For type 7 messages or messages MessageInfoCellLabels sees as links, each link
                // found in the new content drops its cached preview data and image.
                if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited)) {
                    List<ThreeObjects<String, Integer, Integer>> urls = MyUtils.bindLink(messageEdited.getContent());
                    IntStream.range(0, urls.size()).forEach(index -> {
                        // Preview entries are keyed "<messageId>_<index>", and the image file has
                        // the same name with ".png" in the connector files directory.
                        String name = messageEdited.getId() + "_" + index;
                        ClientSingleton.getInstance().removeLinkData(name);
                        ClientSingleton.getInstance().removeImage(name);
                        File file = new File(clientConnector.getFilesDir() + File.separator + name + ".png");
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "removeLinkData file.exists()= " + file.exists());
                        if (file.exists()) {
                            // The file is renamed with a "_del" suffix and marked for deletion
                            // when the JVM exits.
                            File renamedFile = new File(file.getAbsolutePath() + "_del");
                            boolean renamed = file.renameTo(renamedFile);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "removeLinkData renamedFile= " + renamedFile + " renamed=" + renamed);
                            if (renamed) {
                                renamedFile.deleteOnExit();
                            }
                        }

                    });
                }

                // The update runs on the pool thread. messageEdited is cleared at once, together
                // with the edit pane. With no connector present, the edit state and pane are left
                // as they are.
                MessageInfo edited = messageEdited;
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        clientConnector.updateMessage(sessionInfo, edited);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.showAlert(e.getMessage());
                    }
                });
                messageEdited = null;

                fx_EditPane.getChildren().clear();
            });
        } else {
            // An empty text, or exactly "..", sends nothing.
            if (text.isEmpty() || "..".equals(text)) {
                return;
            }
            // A session without an id is not yet on the server; the last action is set to
            // SESSION_CREATED before sending.
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            // The SMS label being present means the text goes out as SMS or MMS rather than as
            // chat.
            if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms");
                AudioCaller.sendSmsMms(sessionInfo, text, false);
            } else {
                // Mentions are read on the JavaFX thread before the send moves to the
                // TimerExecutor thread.
                List<String> mentions = myStyledTextArea.getMentionsList();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);
                TimerExecutor.getInstance().start(() -> {
                    // When the reply pane is empty while a reply message is still set, the text is
                    // sent without it; in the other cases replayMessageInfo is passed along, and
                    // it may be null.
                    if (fx_ReplayPane.getChildren().isEmpty() && replayMessageInfo != null) {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions));
                    } else {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions, replayMessageInfo));
                    }
                    ClientSingleton.getInstance().runLater(this::clearReplay);
                });
            }
        }
        if (!fx_EmojiPane.getChildren().isEmpty()) {
            fx_EmojiPane.getChildren().clear();
        }
        getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.setAutoHeight(true));
        closeFilterPane();
    }

    /**
     * A file that isLockedFile reports as locked only raises an alert. Chat sessions send through
     * the connector with the current message type, MMS-capable sessions send as MMS, and other
     * sessions send nothing.
     */
    @Override
    public void sendFile(File file) {
        if (isFileLocked(file)) {
            ClientSingleton.getInstance().showAlert(String.format(ClientSingleton.getInstance().getString("file_locked_warning"), file.getName()));
            return;
        }
        if (sessionInfo.canChat()) {
            ClientSingleton.getInstance().getClientConnector()
                    .ifPresent(clientConnector -> clientConnector.sendFile(file, sessionInfo, currentMessageType));
        } else if (canMMS()) {
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            AudioCaller.sendSmsMms(sessionInfo, file, false);
        }
    }

    private boolean isFileLocked(File file) {
        // Probes by opening for read-write and closing at once. Missing, unreadable or read-only
        // files report false. A writable file that cannot be opened for writing reports true.
        if (file.exists() && file.canRead() && file.canWrite()) {
            RandomAccessFile rw;
            try {
                rw = new RandomAccessFile(file, "rw");
                rw.close();
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the reply target at once so a send right after already sees it; the pane itself is
     * built later on the JavaFX thread.
     */
    @Override
    public void replayMessage(MessageInfo messageInfo) {
        replayMessageInfo = messageInfo;
        ClientSingleton.getInstance().runLater(() -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane replayMessage = " + messageInfo);
            setReplayMessagePane(messageInfo, false);
            fx_ChatBottomPane.layout();
        });
    }

    /**
     * Jumps to the message a reply quotes: it resets the filter to all, finds or loads the target
     * and scrolls to it.
     */
    @Override
    public void getReplayMessage(MessageInfo messageInfo, boolean isFindMessage) {
        if (!filterManager.isAll()) {
            filterManager.resetIconsAndSearch();
            fx_vbTopLine.getChildren().remove(fx_FilterPane);
        }
        boolean isFind;
        int i = -1;
        // Presence is checked against all messages the session holds, which can be more than the
        // rows shown.
        isFind = sessionInfo.getMessages().stream().anyMatch(mi -> mi.getId().equals(messageInfo.getId()));
        if (isFind) {
            if (filterManager.isAll() && ((i = getIndexOfMessage(messageInfos, messageInfo)) != -1)) {
                // already in the displayed list
            } else {
                // Rebuilds the full unfiltered list with the same image and file grouping as
                // buildMessagesList, so the index found matches the rows that are then shown.
                List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo, FilterManager.FILTER_ALL, "");

                if (Constants.IMAGE_GROUPING_ENABLED) {
                    list = ImageGroupBuilder.buildDisplayList(list);
                    for (MessageInfo mi : list) {
                        if (mi instanceof ImageGroupInfo) {
                            ImageGroupCache.getInstance().put((ImageGroupInfo) mi);
                        }
                    }
                }
                if (Constants.FILE_GROUPING_ENABLED) {
                    list = FileGroupBuilder.buildDisplayList(list);
                    for (MessageInfo mi : list) {
                        if (mi instanceof FileGroupInfo) {
                            FileGroupCache.getInstance().put((FileGroupInfo) mi);
                        }
                    }
                }

                i = getIndexOfMessage(list, messageInfo);
                messageInfos.setAll(list);
            }


            // moveToIndex ignores -1, so a target that could not be found leaves the scroll
            // position as it is.
            moveToIndex(i);
        } else {
            // With isReply true, the load starts at the target time and records it as
            // replyTargetMessageInfo, which applyMessagesList scrolls to.
            getPreviousMessages(messageInfo, true);
        }
        filterManager.setFilterSilently(FilterManager.FILTER_ALL);
    }

    /**
     * Tries three ways in turn: scroll to the message if it is already shown; else, if the session
     * holds it, feed the whole session list to messagesLoaded with an anchor action; else show the
     * spinner and load older history from its time.
     */
    public void findAfterSearch(MessageInfo messageInfo) {
        int index = getIndexOfMessage(messageInfos, messageInfo);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "findAfterSearch index=" + index + " " + getIndexOfMessage(sessionInfo.getMessages(), messageInfo));
        if (index != -1) {
            moveToIndex(index);
        } else {
            // The action has the form "All" + MESSAGES_LOADED + "$;$" + id; messagesLoaded reads
            // the id back from after the "$;$" marker.
            ClientSingleton.getInstance().setLastAction("All" + IntentConstants.MESSAGES_LOADED + "$;$" + messageInfo.getId());
            index = getIndexOfMessage(sessionInfo.getMessages(), messageInfo);
            if (index != -1) {
                messagesLoaded(sessionInfo.getMessages(), ClientSingleton.getInstance().getLastAction());
            } else {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    showProgressIndicator(true);
                    clientConnector.loadPreviousMessages(sessionInfo, messageInfo.getTime());
                });
            }
        }
    }

    private void moveToIndex(int index) {
        if (index >= 0 && scrollCoordinator != null) {
            scrollCoordinator.requestShowIndex(index);
        }
    }

    /**
     * Matches a row by its own id or by the id of an image or file inside a group row, so an id
     * within a group resolves to the index of that group. For example, a group at index 3 holding
     * images a and b gives 3 for b.
     */
    private int getIndexOfMessage(List<MessageInfo> list, MessageInfo messageInfo) {
        String targetId = messageInfo.getId();
        return IntStream.range(0, list.size()).filter(i -> {
            MessageInfo mi = list.get(i);
            if (targetId.equals(mi.getId())) return true;

            if (mi instanceof ImageGroupInfo) {
                return ((ImageGroupInfo) mi).getImages().stream().anyMatch(fi -> targetId.equals(fi.getId()));
            }

            if (mi instanceof FileGroupInfo) {
                return ((FileGroupInfo) mi).getFiles().stream().anyMatch(fi -> targetId.equals(fi.getId()));
            }

            return false;
        }).findFirst().orElse(-1);
    }

    /**
     * Exact match on the row id only, without looking inside groups; the coordinator uses it to
     * find anchor rows.
     */
    private int getIndexOfMessage(ObservableList<MessageInfo> list, String id) {
        return IntStream.range(0, list.size()).filter(i -> list.get(i).getId().equals(id)).findFirst().orElse(-1);
    }

    /**
     * Replies are allowed only outside channels and only when the session can chat, or SMS or MMS
     * is available for it.
     */
    @Override
    public boolean isReplyMode() {
        return sessionInfo != null && !sessionInfo.isChannel() && (canSMS() || canMMS() || sessionInfo.canChat());
    }

    /**
     * Builds the input area once; later calls return at the start.
     */
    private void addMessageTextPane() {
		if (myStyledTextArea != null) return;
		// The second argument is a listener on a Boolean that onCanChatChanged turns into a
		// bottom-pane mode change.
		myStyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) ->
				onCanChatChanged(observable, oldValue, newValue));
		myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> onKeyPressedTrack(event));


		myStyledTextArea.setAutoHeight(true);
		myStyledTextArea.addInputMap();

		VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);

		fx_InputPane.getChildren().clear();
		fx_InputPane.getChildren().add(virtualizedScrollPane);
		fx_InputPane.widthProperty().addListener((obs, oldWidth, newWidth)
				-> onTextAreaFixedWidth(obs, oldWidth, newWidth));

		// The fixed width is set here only if the pane already has a width; otherwise
		// onTextAreaFixedWidth sets it, 4 px less than the pane, when the first width arrives.
		if (fx_InputPane.getWidth() > 0)
			myStyledTextArea.setFixedWidth(fx_InputPane.getWidth() - 4);
		fx_InputPane.setMouseTransparent(false);
		fx_InputPane.setPickOnBounds(true);
		fx_InputPane.setStyle("-fx-background-color:rgba(0, 0, 0, 0)");
		myStyledTextArea.setStyle("-fx-background-color:rgba(0, 0, 0, 0)");
		virtualizedScrollPane.setStyle("-fx-background-color:rgba(0, 0, 0, 0)");
		AnchorPane.setTopAnchor(virtualizedScrollPane, 2.0);
		AnchorPane.setBottomAnchor(virtualizedScrollPane, 0.0);
		AnchorPane.setRightAnchor(virtualizedScrollPane, 0.0);
		AnchorPane.setLeftAnchor(virtualizedScrollPane, 2.0);
		// A first resize request with height 0, so the input pane height goes through the usual
		// debounced path.
		resizeParent(0, 1);
		myStyledTextArea.textProperty().addListener((observable, oldValue, newValue)
				-> onMessageTextChanged(observable, oldValue, newValue));

	}

	private void insertMention(MenuItem source) {
		if (source == null) return;

		ContactInfo contact = (ContactInfo) source.getUserData();

		suppressMentionListener = true;
		try {
			int caret = myStyledTextArea.getCaretPosition();
			String text = myStyledTextArea.getText();

			// ищем @...
			int at = -1;
			// Scans back from the caret to the nearest '@' and gives up at a space or newline. For
			// "hi @an" with the caret at 6 it finds '@' at 3 and passes 3 and 6 to
			// insertMentionText.
			for (int i = caret - 1; i >= 0; i--) {
				char c = text.charAt(i);
				if (c == '@') {
					at = i;
					break;
				}
				if (c == ' ' || c == '\n') {
					break;
				}
			}

			if (at != -1) {
				myStyledTextArea.insertMentionText(at, caret, contact);
			}

			mentionMenu.hide();
			mentionMenu.getItems().clear();

		} finally {
			// Reset in finally so an exception during insertion does not leave the text listener
			// suppressed.
			suppressMentionListener = false;
		}
	}

	/**
	 * Sends the "stopped typing" signal on the TimerExecutor thread for the session
	 * ClientSingleton reports as current, then resets the local state and cancels the timer, so
	 * the next text change starts a new one.
	 */
	private void typingEnd() {
		TimerExecutor.getInstance().start(() -> {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
				SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
				if (sessionInfo != null) {
					if (ClientSingleton.IS_DEBUG_MODE())
						ClientSingleton.toLog(getClass().getSimpleName(), "sendTypingIndication false");
					clientConnector.sendTypingIndication(sessionInfo, false);
				}
			});
		});
		nowTyping = false;
		typingText = "";
		if (typingTimerTask != null)
			typingTimerTask.cancel();
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Starts at most one timer, because typingEnd sets it back to null. The first tick comes after
	 * 50 ms and the next ones every 4000 ms, each on the JavaFX thread: a changed text sends
	 * "typing" once and is remembered, while unchanged text ends typing. Typing at 0 ms sends
	 * "typing" at 50 ms, and no change by 4050 ms sends the stop.
	 */
	private void updateTyping() {
		if (timer == null) {
			timer = new Timer();
			typingTimerTask = new TimerTask() {
				@Override
				public void run() {
					Platform.runLater(() -> {
					// Ignores ticks that were queued before their timer was cancelled or replaced,
					// by checking that this task is still the current one.
					if (myStyledTextArea == null || timer == null || typingTimerTask != this) return;
					if (!myStyledTextArea.getText().equals(typingText)) {
						if (!nowTyping) {
							nowTyping = true;
							ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
								SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
								if (sessionInfo != null) {
									if (ClientSingleton.IS_DEBUG_MODE())
										ClientSingleton.toLog(getClass().getSimpleName(), "sendTypingIndication true");
									clientConnector.sendTypingIndication(sessionInfo, true);
								}
							});
						}
						typingText = myStyledTextArea.getText();
					} else {
						typingEnd();
					}
					});
				}
			};
			timer.scheduleAtFixedRate(typingTimerTask, 50, 4000);//пауза 4 с
			ClientSingleton.toLog(getClass().getSimpleName(), "updateTyping  done = " + timer);
		}
	}

    /**
     * The file list is copied while the event is handled, and the files are sent one by one on the
     * TimerExecutor thread. The drop is marked complete even when there are no files.
     */
    public void onDragDropped(DragEvent event) {
		Dragboard db = event.getDragboard();
		if (db.hasFiles()) {
			List<File> files = new ArrayList<>(db.getFiles());
			TimerExecutor.getInstance().start(() -> {
				for (File file : files) {
					sendFile(file);
				}
			});
		}
		event.setDropCompleted(true);
		event.consume();
	}

	private void onDragOver(DragEvent event) {
		// здесь можно добавить проверку типов и изменение отображения в зависимости от содержимого буфера обмена
		Dragboard db = event.getDragboard();
		if (ClientSingleton.IS_DEBUG_MODE()) {
			if (db != null)
				ClientSingleton.toLog(getClass().getSimpleName(), "onDragOver db.hasFiles() = " + db.hasFiles()
						+ " db.hasImage() = " + db.hasImage()
						+ " db.hasUrl() = " + db.hasUrl()
						+ " getContentTypes = " + db.getContentTypes());
			else
				ClientSingleton.toLog(getClass().getSimpleName(), "onDragOver Dragboard is null");
		}
		// Only drags that carry files are accepted, in any transfer mode.
		if (db != null && db.hasFiles()) {
			event.acceptTransferModes(TransferMode.ANY);
		} else {
			event.consume();
		}
	}

	private void onLoadFileDragEntered(DragEvent dragEvent) {
		if (!fx_MainStackPane.getChildren().contains(fx_LoadFileReceiverPane)) {
			fx_MainStackPane.getChildren().add(fx_LoadFileReceiverPane);
		}
	}

	private void onLoadFileDragExited(DragEvent dragEvent) {
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
	}

	/**
	 * Hides the overlay first, then hands the event to onDragDropped.
	 */
	private void onLoadFileDragDropped(DragEvent dragEvent) {
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
		onDragDropped(dragEvent);
	}

	/**
	 * Lists the user parties whose toString starts with the prefix, ignoring case, or every user
	 * party when there is no prefix, in the natural order of ContactInfo (Stream.sorted throws
	 * ClassCastException if it is not Comparable). It returns false and hides the menu when nobody
	 * matches, else shows the menu 25 px right of the caret and returns true.
	 */
	private boolean initMentionMenu(String prefix) {

		List<ContactInfo> contactInfoList;

		if (prefix != null && !prefix.isEmpty()) {
			contactInfoList = sessionInfo.getParties().stream()
					.filter(contactInfo -> contactInfo.isUser() &&
							contactInfo.toString().toLowerCase().startsWith(prefix.toLowerCase()))
					.sorted()
					.collect(Collectors.toList());
		} else {
			contactInfoList = sessionInfo.getParties().stream()
					.filter(ContactInfo::isUser)
					.sorted()
					.collect(Collectors.toList());
		}
		if (contactInfoList.isEmpty()) {
			if (mentionMenu != null) {
				if (mentionMenu.isMenuShowing())
					mentionMenu.getItems().clear();
				mentionMenu.hide();
			}
			return false;
		}
		if (mentionMenu == null) {
			mentionMenu = new MaxSizedContextMenu();
			mentionMenu.setMaxHeight(300);
			mentionMenu.setMinWidth(200);
			mentionMenu.setOnAction(event -> onMentionMenuItemAction(event));
		} else {
			mentionMenu.getItems().clear();
		}
		ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoList: " + contactInfoList.size()
				+ " prefix=" + prefix);
		for (final ContactInfo contact : contactInfoList) {
			Label label = new Label("@" + contact.toString());
			MenuItem item = new MenuItem();

			label.setWrapText(true);
			item.setGraphic(label);
			item.setUserData(contact);
			// Both a press on the label and the menu's action event lead to insertMention.
			label.setOnMousePressed(event -> onMentionMenuItemClicked(item, event));
			mentionMenu.getItems().add(item);
		}
		mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25, myStyledTextArea.getCaretPositionY());
		return true;
	}

	/**
	 * Refreshes the title state when the contact's own session is the one shown, or when the shown
	 * session has exactly one party with the same user id.
	 */
	public void contactStateChanged(ContactInfo contactInfo) throws Exception {
		SessionInfo sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId(
				ClientSingleton.getInstance().getUserID(contactInfo));
		if (equalsCurrentSessionInfo(sessionInfo))
			setState();
		else {
			getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
				if (sessionInfo1.getParties().size() == 1) {
					ContactInfo contactInfo1 = sessionInfo1.getParties().get(0);
					if (ClientSingleton.getInstance().getUserID(contactInfo).equals(
							ClientSingleton.getInstance().getUserID(contactInfo1))) {
						setState();
					}
				}
			});
		}
	}

    /**
     * Opens a multi-file chooser in the last used folder, or in the home folder when that folder
     * is no longer a directory. The files are sent on the TimerExecutor thread with a 20 ms pause
     * between them; an error on one file raises an alert and the loop continues.
     */
    private void sendChatFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
		if (lastChosedDir == null || !lastChosedDir.isDirectory())
			lastChosedDir = new File(ClientSingleton.getUserHomeDir());
		fileChooser.setInitialDirectory(lastChosedDir);
		Stage stage = (Stage) fx_lvChatListPane.getScene().getWindow();
		List<File> files = fileChooser.showOpenMultipleDialog(stage);
		if (files == null || files.isEmpty()) return;
		TimerExecutor.getInstance().start(() -> {
			for (File file : files) {
				lastChosedDir = file.getParentFile();
				try {
					sendFile(file);
				} catch (Exception e) {
					e.printStackTrace();
					MyUtils.showAlert(e.getMessage());
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Adds a loaded batch to the list and keeps the view on an anchor row: the id taken from the
	 * action, or the first visible row when the action holds no id.
	 */
	public void messagesLoaded(List<MessageInfo> messageInfoList, String lastAction) {

		// The last action is cleared first, so onPreviousMessagesRequest and onGetMessagesRequest
		// no longer see MESSAGES_LOADED.
		ClientSingleton.getInstance().setLastAction("");
		final boolean isReloadAllList = lastAction.startsWith("All");
		int ind = lastAction.indexOf("$;$");
		AtomicReference<String> messageId = new AtomicReference<>("");
		// An id is taken only when at least three characters follow the "$;$" marker (the length
		// must exceed the marker position plus 5).
		if (ind != -1 && lastAction.length() > ind + 5)
			messageId.set(lastAction.substring(ind + 3));
		ClientSingleton.toLog(getClass().getSimpleName(), "isReloadAllList " + isReloadAllList + " messagesLoaded messageId=" + messageId);

		// addDateCells builds the date headers for the batch against the rows already shown.
		Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(
				messageInfoList, messageInfos);

		List<MessageInfo> messageInfoNodeList = pair.getValue();

		// Grouping applies only under the all filter, as in buildMessagesList, and each group
		// built here is stored in its cache.
		if (Constants.IMAGE_GROUPING_ENABLED && filterManager.isAll()) {
			List<MessageInfo> grouped = ImageGroupBuilder.buildDisplayList(messageInfoNodeList);
			messageInfoNodeList.clear();
			messageInfoNodeList.addAll(grouped);
			for (MessageInfo mi : messageInfoNodeList) {
				if (mi instanceof ImageGroupInfo) {
					ImageGroupCache.getInstance().put((ImageGroupInfo) mi);
				}
			}
		}

		if (Constants.FILE_GROUPING_ENABLED && filterManager.isAll()) {
			List<MessageInfo> grouped = FileGroupBuilder.buildDisplayList(messageInfoNodeList);
			messageInfoNodeList.clear();
			messageInfoNodeList.addAll(grouped);
			for (MessageInfo mi : messageInfoNodeList) {
				if (mi instanceof FileGroupInfo) {
					FileGroupCache.getInstance().put((FileGroupInfo) mi);
				}
			}
		}

		if (messageId.get().isEmpty()) {
			// Without an id from the action, the first visible row becomes the anchor so the view
			// stays on it.
			MessageInfo lastMessage = (virtualFlow.getFirstVisibleIndex() >= 0
					&& messageInfos.size() > virtualFlow.getFirstVisibleIndex())
					? messageInfos.get(virtualFlow.getFirstVisibleIndex()) : null;
			if (lastMessage != null) {
				messageId.set(lastMessage.getId());
				scrollCoordinator.requestKeepPosition(lastMessage.getId());
			}
		}
		ClientSingleton.toLog(getClass().getSimpleName(),
				"messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages()
				+ " messageInfos=" + messageInfos.size()
				+ " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex()
				+ " messageId=" + messageId);
		// The batch is appended at the end that holds the oldest rows, on the JavaFX thread; the
		// keep-position request below uses the anchor id.
		ClientSingleton.getInstance().runLater(() -> messageInfos.addAll((messageInfoNodeList)));

		if (!messageId.get().isEmpty()) {
			scrollCoordinator.requestKeepPosition(messageId.get());
			// The spinner is hidden only on the path where an anchor id exists.
			showProgressIndicator(false);
		}
	}

	/**
	 * Takes a loaded batch while a load of older history is running; a refresh in progress only
	 * clears the loading flag, and every other case rebuilds the list without scrolling.
	 */
	public void messagesLoaded(List<MessageInfo> messageInfoList) {
		if (isRefreshingList) {
			setLoadingPreviousMessages(false);
			return;
		}
		// During a reply jump the whole list is rebuilt instead, and applyMessagesList then
		// scrolls to replyTargetMessageInfo.
		if (replyTargetMessageInfo == null) {
			ClientSingleton.toLog(getClass().getSimpleName(), "messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages());
			if (isLoadingPreviousMessages()) {
				Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(
						messageInfoList, messageInfos);

				List<MessageInfo> messageInfoNodeList = pair.getValue();

				if (Constants.IMAGE_GROUPING_ENABLED && filterManager.isAll()) {
					List<MessageInfo> grouped = ImageGroupBuilder.buildDisplayList(messageInfoNodeList);
					messageInfoNodeList.clear();
					messageInfoNodeList.addAll(grouped);
					for (MessageInfo mi : messageInfoNodeList) {
						if (mi instanceof ImageGroupInfo) {
							ImageGroupCache.getInstance().put((ImageGroupInfo) mi);
						}
					}
				}

				if (Constants.FILE_GROUPING_ENABLED && filterManager.isAll()) {
					List<MessageInfo> grouped = FileGroupBuilder.buildDisplayList(messageInfoNodeList);
					messageInfoNodeList.clear();
					messageInfoNodeList.addAll(grouped);
					for (MessageInfo mi : messageInfoNodeList) {
						if (mi instanceof FileGroupInfo) {
							FileGroupCache.getInstance().put((FileGroupInfo) mi);
						}
					}
				}
				ClientSingleton.toLog(getClass().getSimpleName(),
						"messagesLoaded  messageInfoNodeList : " + messageInfoNodeList.size()
								+ " messageInfos = " + messageInfos.size()
								+ " FirstVisibleIndex = " + (virtualFlow.getFirstVisibleIndex())
								+ " LastVisibleIndex = " + (virtualFlow.getLastVisibleIndex())
				);
				AtomicReference<MessageInfo> lastMessage = new AtomicReference<>(null);
				try {
					// The first visible row is remembered before the list changes, so the position
					// can be restored by its id afterwards.
					int fvi = virtualFlow.getFirstVisibleIndex();
					if (fvi >= 0 && fvi < messageInfos.size()) {
						lastMessage.set(messageInfos.get(fvi));
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				int size = messageInfos.size();
				int firstVisibleIndex = virtualFlow.getFirstVisibleIndex();

				// Compares the time of the last batch row with the last shown row only when the
				// batch is non-empty and the list holds at least three rows (size - 1 > 1).
				if (!messageInfoNodeList.isEmpty() && messageInfos.size() - 1 > 1) {

					MessageInfo lastMessageInfo0 = messageInfoNodeList.get(messageInfoNodeList.size() - 1);
					MessageInfo lastMessageInfo1 = messageInfos.get(messageInfos.size() - 1);
					ClientSingleton.toLog(getClass().getSimpleName(),
							"messagesLoaded  lastMessageInfo0 : " + (lastMessageInfo0.getTime() - lastMessageInfo1.getTime()));
					// When the batch's last row is newer, its rows are added from its end back to
					// its start with date headers skipped; for example a batch ending at 200
					// against a shown last row at 100 takes this path. Otherwise the batch is
					// reversed and appended as a whole.
					if (lastMessageInfo0.getTime() - lastMessageInfo1.getTime() > 0) {
						ClientSingleton.getInstance().runLater(() -> {
							for (int index = messageInfoNodeList.size() - 1; index >= 0; index--) {
								MessageInfo messageInfo = messageInfoNodeList.get(index);
								if (messageInfo instanceof MessageInfoDate)
									continue;
								messageInfos.add(messageInfo);
							}
						});
					} else {
						Collections.reverse(messageInfoNodeList);
						ClientSingleton.getInstance().runLater(() -> messageInfos.addAll((messageInfoNodeList)));
					}
				} else {
					ClientSingleton.toLog(getClass().getSimpleName(),
							"messagesLoaded messageInfos size =" + size
									+ " getFirstVisibleIndex=" + firstVisibleIndex
									+ " lastMessage=" + lastMessage
									+ " messageInfoNodeList.size = " + messageInfoNodeList.size());

					Collections.reverse(messageInfoNodeList);
					ClientSingleton.getInstance().runLater(() -> messageInfos.addAll((messageInfoNodeList)));
				}
				// The clear takes effect after setLoadingPreviousMessages' 100 ms delay, after the
				// appends have been posted.
				setLoadingPreviousMessages(false);
				ClientSingleton.toLog(getClass().getSimpleName(),
						"messagesLoaded  messageInfos : " + messageInfos.size() + " lastMessage.get()=" + lastMessage.get());
				if (lastMessage.get() != null && lastMessage.get().getId() != null)
					scrollCoordinator.requestKeepPosition(lastMessage.get().getId());
			} else {
				refreshList(DO_NOT_SCROLL);
			}
		} else {
			refreshList(DO_NOT_SCROLL);
		}
	}

    /**
     * Shows who is typing in the state line of the current session only.
     */
    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (!this.equalsCurrentSessionInfo(sessionInfo)) {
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
        String result = "";
        // In a group, the sender is looked up among the connector contacts by user id; when found,
        // the text is that name plus the group typing string and the presence icon takes the
        // sender's state.
        if (sessionInfo.isGroup()) {
            AtomicBoolean atomicBoolean = new AtomicBoolean();
            Optional<ClientConnector> optional = ClientSingleton.getInstance().getClientConnector();
            if (optional.isPresent()) {
                List<ContactInfo> list = optional.get().getContacts().stream().filter(contactInfo -> messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserID(contactInfo))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    ContactInfo contactInfo = list.get(0);
                    result = contactInfo.toString();
                    statesPane.setState(contactInfo.getState());
                    atomicBoolean.set(true);
                }
            }
            // Sender not found among contacts: fall back to the first party's state
            if (!atomicBoolean.get() && !sessionInfo.getParties().isEmpty()) {
                final ContactInfo contactInfo = sessionInfo.getParties().get(0);
                statesPane.setState(contactInfo.getState());
            }
            result += " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            // In a one-to-one chat the text is a space followed by the typing string.
            result += " " + ClientSingleton.getInstance().getString("user_typing");
        }
        fx_lbStateName.setText(result);
    }

    /**
     * Updates the call title only for a line of the session shown here; states above 2 also get
     * the connected-call set.
     */
    @Override
    public void identityChanged(LineInfo lineInfo) {
        if (callLinePane != null && sessionInfo != null
                && lineInfo.getSessionInfo() != null && lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
            callLinePane.setTitle(lineInfo);
            if (lineInfo.getState() > 2) callLinePane.setConnectCallSet(lineInfo);
        }
    }

    /**
     * Maps a line state onto the call strip; the check before the switch may clear the strip even
     * for lines of other sessions.
     */
    @Override
    public void setLineViewState(LineInfo lineInfo) {
        boolean equalsCurrentSessionInfo = equalsCurrentSessionInfo(lineInfo.getSessionInfo());
        ClientSingleton.toLog(getClass().getSimpleName(), "setLineViewState lineInfo=" + lineInfo + " state=" + lineInfo.getState()
                + " AudioCaller.getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount()
                + " lineInfo.getSessionInfo()=" + lineInfo.getSessionInfo() + " equalsCurrentSessionInfo = " + equalsCurrentSessionInfo);
        Optional<SessionInfo> sessionInfoOptional = getCurrentSessionInfo();
        if (sessionInfoOptional.isPresent()) {
            // A line without a session clears the strip only when AudioCaller reports no working
            // lines at all.
            if (lineInfo.getSessionInfo() == null) {
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    clearLine();
                    return;
                }
            } else if (AudioCaller.getWorkingLinesCount() > 1 && lineInfo.getState() == 3
                    && sessionInfoOptional.get().getSessionId() != null
                    && lineInfo.getSessionInfo().getSessionId() != null
                    && !sessionInfoOptional.get().getSessionId().equals(lineInfo.getSessionInfo().getSessionId())) {
                // Another line of a different session got connected
                clearLine();
                return;
            }
        }
        if (!equalsCurrentSessionInfo) {
            return;
        }
        // Every state except 0, 8 and 18 makes sure the call strip is present before the switch
        // below updates it.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 18 && lineInfo.getState() != 0) {
            addCallLine();
        }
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
                // States 3 and 10 update the strip only when the line's session id equals the
                // shown session id.
                if (lineInfo.getSessionInfo() != null
                        && lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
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

    /**
     * Adds the call strip only when the chat header is the single child of the top pane: the
     * header is hidden, and the call background and the two call-only buttons are added.
     * Exceptions thrown while doing this are swallowed.
     */
    private void addCallLine() {
        try {
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)
                    && fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(false);
                fx_spTopPane.getChildren().add(fx_hbCallTopPaneBackground);
                fx_vbCallInfoButtons.getChildren().add(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().add(fx_ivComment);
            }
        } catch (Exception ignored) {
        }
    }

    private void clearLine() {
        callLinePane.clearLine();
        removeCallTopPane();
    }

    /**
     * Resets the filter to all and rebuilds the list scrolled to the newest row, then after 500 ms
     * asks for messages if a session is still shown.
     */
    private void switchFilterOnStart() {
        filterManager.resetToAll();
        refreshList(SCROLL_TO_BOTTOM);
        TimerExecutor.getInstance().setMyAction(() -> {
            if (sessionInfo != null) {
                onGetMessagesRequest();
            }
        }).startWithDelay(500L);
    }

    /**
     * The two mode codes tell FilterManager which scroll mode to pass to refreshList when it
     * changes the filter.
     */
    private void switchFilter(int filter) {
        filterManager.switchFilter(filter, DO_NOT_SCROLL, SCROLL_TO_BOTTOM, this::refreshList);
    }

    /**
     * Flips the "nodisturb" flag locally, refreshes the title and notifies listeners at once, and
     * sends the change to the server on a pool thread.
     */
    private void setNotDisturb() {
        boolean check = false;
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (Boolean) sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        // previous holds the value from before the flip; the failure path restores it on the same
        // SessionInfo object.
        final boolean previous = !check;
        final SessionInfo updatedSessionInfo = sessionInfo;
        sessionInfo.setProperty("nodisturb", check);
        // The server update runs on a pool thread. If it fails, the local value is restored and
        // the state and notification are refreshed again.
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
        setState();
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("sessionInfo", sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, dataObject);
    }

    /**
     * Forwards the height only when an input area exists; linesCount is not read.
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        getStyledTextArea().ifPresent(styledTextArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        if (resizeObserver == null) {
            initResizeObserver();
        }
        resizeObserver.onNext(height);
    }

    /**
     * Waits for 100 ms without new heights, lets onHeightChangedForResize drop heights that need
     * no resize, and applies the rest on the JavaFX thread; switchMap keeps only the latest
     * height.
     */
    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        disposables.add(resizeObserver.debounce(100L, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> onHeightChangedForResize(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> onResizeHeight(heightPane), Throwable::printStackTrace));
    }

    private void getPreviousMessages() {
        getPreviousMessages(null, false);
    }

    /**
     * In Java && binds tighter than ||, so this returns when a reply target is set and a load is
     * already running, or whenever the filter is not all.
     */
    private void getPreviousMessages(MessageInfo messageInfo, boolean isReply) {
        if (replyTargetMessageInfo != null && isLoadingPreviousMessages() || !filterManager.isAll()) {
            return;
        }
        // The flag is set before the request, so onDragPressed and the watchdog in
        // showProgressIndicator see the load in progress.
        setLoadingPreviousMessages(true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                if (isReply && messageInfo != null) {
                    replyTargetMessageInfo = messageInfo;
                    clientConnector.loadPreviousMessages(sessionInfo, messageInfo.getTime());
                } else {
                    clientConnector.loadPreviousMessages(sessionInfo);
                }
            }
        });
    }

    /**
     * Asks the server for the session's messages, with the same guard as getPreviousMessages.
     */
    private void getMessages() {
        if (replyTargetMessageInfo != null && isLoadingPreviousMessages() || !filterManager.isAll()) {
            return;
        }
        // The loading flag is raised only for sessions not of status 8 that hold fewer than 5
        // messages; a session with 3 messages and status 1 shows the spinner.
        setLoadingPreviousMessages(sessionInfo.getStatus() != 8 && sessionInfo.getMessages().size() < 5);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                clientConnector.getMessages(sessionInfo);
            }
        });
    }

    /**
     * Adds the spinner once and removes it when mode is false, on the JavaFX thread.
     */
    private void showProgressIndicator(boolean mode) {
        ClientSingleton.getInstance().runLater(() -> {
            if (mode) {
                if (fx_Indicator.getChildren().isEmpty()) {
                    ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
                    progressIndicator.setPrefWidth(20.0);
                    progressIndicator.setPrefHeight(20.0);
                    fx_Indicator.getChildren().add(progressIndicator);
                }
            } else if (!fx_Indicator.getChildren().isEmpty()) {
                fx_Indicator.getChildren().clear();
            }
        });
        // When shown, a 3 s watchdog on the JavaFX thread clears the loading flag if it is still
        // set then, so the spinner cannot stay forever.
        if (mode) {
            // Reset the loading flag if no answer arrives in time
            TimerExecutor.getInstance().setMyAction(() -> {
                if (isLoadingPreviousMessages()) {
                    setLoadingPreviousMessages(false);
                }
            }).startWithDelayInGUIThread(3000L);
        }
    }

    /**
     * Registers this controller with ClientSingleton for every intent listed; onNotifiedMessage
     * receives them.
     */
    private void initObservable() {
        final String[] intents = new String[]{IntentConstants.SESSION_PARTIES_NAME_CHANGED, IntentConstants.LINE_INFO_RECORD_LINE, IntentConstants.LINE_INFO_TRANSCRIBE_CALL,
                IntentConstants.LINE_INFO_MUTE_LINE, IntentConstants.CONTACT_DATA_UPDATED, IntentConstants.CONTACT_STATUS_CHANGED,
                IntentConstants.FILE_TRANSFER_STARTED, IntentConstants.FILE_TRANSFER_PROGRESS, IntentConstants.FILE_TRANSFER_ENDED, IntentConstants.SET_IMAGE_IN_HOLDER,
                Constants.OPEN_PROFILE_EDITOR, Constants.DO_NOT_DISTURB, Constants.CLOSE_SESSION, "smile.uccproject.GET_REPLY_MESSAGE_INFO", Constants.EDIT_MESSAGE, "smile.uccproject.RESIZE_PANE"};
        ClientSingleton.getInstance().addObserver(this, intents);
    }

    /**
     * Filters notifications down to those for the shown session, except for the file-transfer,
     * image-holder, resize and line intents, and hands them to onAction.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> dataObject) {
        // A reply request is handled at once, whatever session it comes from.
        if (action.equals("smile.uccproject.GET_REPLY_MESSAGE_INFO")) {
            MessageInfo replyMessage = (MessageInfo) dataObject.get("messageInfo");
            replayMessage(replyMessage);
            return;
        } else if ((sessionInfo != null) && (!sessionInfo.isGroup())) {
            ContactInfo contactInfo = (ContactInfo) dataObject.get("contactInfo");
            if ((contactInfo != null) && (action.equals(IntentConstants.CONTACT_DATA_UPDATED) || action.equals(IntentConstants.CONTACT_STATUS_CHANGED))) {
                // In a one-to-one chat, a contact update or status change rebuilds the title and
                // menu when the contact is the first party; these two actions return here whether
                // or not they match.
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))) {
                    ClientSingleton.getInstance().runLater(() -> {
                        initTitle();
                        initTopMenu();
                    });
                }
                return;
            }
        }
        // The session is taken from "sessionInfo" in the data, or found from "contactInfo" when
        // that key is absent.
        SessionInfo value = (SessionInfo) dataObject.get("sessionInfo");
        if (value == null) {
            ContactInfo contactInfo = (ContactInfo) dataObject.get("contactInfo");
            if (contactInfo != null) {
                value = ClientSingleton.getInstance().getSessionInfo(contactInfo);
            }
        }
        if (!action.equals(IntentConstants.FILE_TRANSFER_STARTED) &&
                !action.equals(IntentConstants.FILE_TRANSFER_PROGRESS) &&
                !action.equals(IntentConstants.FILE_TRANSFER_ENDED) && !action.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
            if (!action.equals("smile.uccproject.RESIZE_PANE")
                    && !action.equals(IntentConstants.LINE_INFO_MUTE_LINE)
                    && !action.equals(IntentConstants.LINE_INFO_RECORD_LINE)
                    && !action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {

                Optional<SessionInfo> sessionInfoOptional = getCurrentSessionInfo();
                if (sessionInfoOptional.isEmpty()) {
                    return;
                }

                // Without both session ids the notification cannot be matched and is dropped.
                if (value == null || value.getSessionId() == null || sessionInfoOptional.get().getSessionId() == null) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "onNotifiedMessage break on condition");
                    return;
                }

                if (!value.getSessionId().equals(sessionInfoOptional.get().getSessionId()))
                    return;
            }
        }
        onAction(action, dataObject);
    }

    /**
     * Runs every action on the JavaFX thread; the resize intent passes through the filter but no
     * branch here handles it.
     */
    private void onAction(String action, Map<String, Object> dataObject) {
        Platform.runLater(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB)) {
                setNotDisturb();
            } else if (action.equals(Constants.CLOSE_SESSION)) {
                closeSession(false);
            } else if (action.equals(Constants.EDIT_MESSAGE)) {
                getStyledTextArea().ifPresent(styledTextArea -> {
                    final MessageInfo messageInfo = (MessageInfo) dataObject.get("messageInfo");
                    if (messageInfo != null) {
                        messageEdited = messageInfo;
                        clearReplay();
                        setEditMessagePane(messageInfo, false);
                        styledTextArea.setContentToStyledTextArea(messageInfo.getContent());
                        styledTextArea.layout();
                        fx_ChatBottomPane.layout();
                        styledTextArea.requestFocus();
                    }
                });
            } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
                final LineInfo line = (LineInfo) dataObject.get("lineInfo");
                // The data must hold a Boolean under "isRecording"; unboxing a null there throws
                // NullPointerException.
                boolean isRecord = (Boolean) dataObject.get("isRecording");
                callLinePane.onRecordCall(line, isRecord);
            } else if (action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {
                LineInfo lineInfo = (LineInfo) dataObject.get("lineInfo");
                if (lineInfo != null && lineInfo.getSessionInfo() != null && equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
                    boolean isTranscribe = (Boolean) dataObject.get("isTranscribe");
                    ClientSingleton.toLog(getClass().getSimpleName(), "setTranscribeState LINE_INFO_TRANSCRIBE_CALL=" + isTranscribe);
                    callLinePane.setTranscribeState(lineInfo, isTranscribe);
                }
            } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
                callLinePane.onMute();
            } else if (!action.equals("smile.uccproject.RESIZE_PANE")) {
                if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)) {
                    initTitle();
                } else if (action.equals(IntentConstants.FILE_TRANSFER_STARTED) ||
                        action.equals(IntentConstants.FILE_TRANSFER_PROGRESS) ||
                        action.equals(IntentConstants.FILE_TRANSFER_ENDED) || action.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
                    FileInfo fileInfo = (FileInfo) dataObject.get("messageInfo");
                    loadingFile(action, fileInfo);
                }
            }
        });
    }

    /**
     * Updates only the rows on screen; a cell matches when its id is the file id or when it holds
     * the file, as group cells do.
     */
    private void loadingFile(String message, FileInfo fileInfo) {
        String fileId = fileInfo.getId();
        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            Optional<?> itemOpt = virtualFlow.getCellIfVisible(i);
            if (!itemOpt.isPresent()) {
                continue;
            }

            Cell cell = (Cell) itemOpt.get();
            if (cell.getNode() instanceof ChatCellPane) {
                ChatCellPane baseCell = (ChatCellPane) cell.getNode();
                if (fileId.equals(baseCell.getId()) || baseCell.containsFileId(fileId)) {
                    if (message.equals(IntentConstants.FILE_TRANSFER_STARTED)) {
                        baseCell.transferStarted(fileInfo);
                    } else if (message.equals(IntentConstants.FILE_TRANSFER_PROGRESS)) {
                        baseCell.transferProgress(fileInfo);
                    } else if (message.equals(IntentConstants.FILE_TRANSFER_ENDED)) {
                        baseCell.transferEnded(fileInfo);
                    } else if (message.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
                        baseCell.setImageInHolder(fileInfo);
                    }
                }
            }
        }
    }

    /**
     * Clears the reply pane and the input text on the JavaFX thread through TimerExecutor.
     */
    public void clearChatMessagePane() {
        TimerExecutor.getInstance().startInGUI(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "clearChatMessagePane");
            fx_ReplayPane.getChildren().clear();
            myStyledTextArea.clearMessage(null);
        });
    }

    public void clearPanes() {
        fx_EmojiPane.getChildren().clear();
    }

    /**
     * Asks for confirmation with the leave or close text; onCloseSessionConfirmed does the work.
     */
    private void closeSession(final boolean isLeaveSession) {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"),
                ClientSingleton.getInstance().getString("yes"),
                event -> onCloseSessionConfirmed(isLeaveSession, event));
    }

	private void setActionBottomPane(int mode) {
		// The spell-check button is built only once, like the other buttons below, so repeat calls
		// reuse the same nodes and handlers. On Linux it runs Hunspell (startSpellChecking).
		if (fx_ivSpellCheck == null) {
			this.fx_ivSpellCheck = new ImageButton();
			fx_ivSpellCheck.setIsRounded(true);
			fx_ivSpellCheck.setImagePath("chat/bottompane/spellcheck.png");
			fx_ivSpellCheck.setSize(18, 18);
			Optional<String> enable = ClientSingleton.getInstance().getStringProperty("spellcheck.enable");
			ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage enable = " + enable);
			// A missing "spellcheck.enable" property counts as "no".
			String on = "no";
			if (enable.isPresent())
				on = enable.get();
			setSpellCheckImage(on);
			HBox.setMargin(fx_ivSpellCheck, new Insets(0, 12, 0, 12));

			fx_ivSpellCheck.addMouseEventHandler(e -> onSpellCheckClicked(e));
		}
		if (fx_ivEmojiPane == null) {
			this.fx_ivEmojiPane = new ImageButton();
			fx_ivEmojiPane.setSize(18, 18);
			fx_ivEmojiPane.setIsRounded(true);
			fx_ivEmojiPane.setBackgroundColor("transparent");
			fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
			HBox.setMargin(fx_ivEmojiPane, new Insets(0, 12, 0, 12));
			fx_ivEmojiPane.addMouseEventHandler(e -> onEmojiClicked(e));
		}
		if (fx_ivFileChooser == null) {
			this.fx_ivFileChooser = new ImageButton();
			fx_ivFileChooser.setSize(18, 18);
			fx_ivFileChooser.setIsRounded(true);
			fx_ivFileChooser.setBackgroundColor("transparent");
			fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
			HBox.setMargin(fx_ivFileChooser, new Insets(0, 12, 0, 12));

			fx_ivFileChooser.addMouseEventHandler(e -> onSendFileClicked(e));
		}

		if (fx_ivAudioMessage == null) {
			this.fx_ivAudioMessage = new ImageButton();
			fx_ivAudioMessage.setSize(18, 18);
			fx_ivAudioMessage.setIsRounded(true);
			fx_ivAudioMessage.setBackgroundColor("transparent");
			fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
			HBox.setMargin(fx_ivAudioMessage, new Insets(0, 12, 0, 12));

			fx_ivAudioMessage.addMouseEventHandler(e -> onAudioMessageClicked(e));
		}
		if (fx_ivSendMessage == null) {
			this.fx_ivSendMessage = new ImageButton();
			fx_ivSendMessage.setSize(18, 18);
			fx_ivSendMessage.setIsRounded(true);
			fx_ivSendMessage.setBackgroundColor("transparent");
			ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage,"chat/bottompane/chat_send.png");

			HBox.setMargin(fx_ivSendMessage, new Insets(0, 12, 0, 12));

			fx_ivSendMessage.addMouseEventHandler(e -> sendMessage(e));
		}

		// All buttons are added together only while the emoji button is not yet in the pane, so
		// repeated calls do not add duplicates; the spell-check button goes first.
		if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane)) {
			fx_ButtonsPane.getChildren().addAll(fx_ivEmojiPane,
					fx_ivFileChooser,
					fx_ivAudioMessage,
					fx_ivSendMessage);
			if (fx_ivSpellCheck != null) {
				fx_ButtonsPane.getChildren().add(0, fx_ivSpellCheck);
			}
		}

		// SMS mode takes the file chooser out; every other mode puts it back at index 1 when it is
		// not there.
		if (mode == ACTION_SMS_MODE) {
			fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
		} else {
			if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)) {
				fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
			}
		}
	}

	/**
	 * Toggles the stored property: "yes" becomes "no", and any other value, or none, becomes
	 * "yes". It returns the new value.
	 */
	private String switchSpellChecking() {
		Optional<String> enable = ClientSingleton.getInstance().getStringProperty("spellcheck.enable");
		ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage enable = " + enable);
		String on = "yes";
		if (!enable.isEmpty() && "yes".equals(enable.get())) {
			on = "no";
		}
		ClientSingleton.getInstance().setProperty("spellcheck.enable", on);
		return on;
	}

	/**
	 * Highlights the button when on, then either switches the checker the input area already has,
	 * or starts one only when turning on.
	 */
	private void setSpellCheckImage(String on) {
		if ("yes".equals(on)) {
			fx_ivSpellCheck.setBackgroundColor("#969aae");
		} else {
			fx_ivSpellCheck.setBackgroundColor("transparent");
		}
		fx_ivSpellCheck.setSize(18, 18);
		ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage on = " + on + " myStyledTextArea.isSpellCheckerInitiated() = " + myStyledTextArea.isSpellCheckerInitiated());

		if (myStyledTextArea.isSpellCheckerInitiated()) {
			myStyledTextArea.enableSpellCheck("yes".equals(on));
		} else {
			if ("yes".equals(on)) {
				ClientSingleton.getInstance().startSpellChecking(myStyledTextArea);
			}
		}
	}

	/**
	 * Sends from the send button. A right click while the SMS label is shown opens the trunk menu
	 * when there is text, the connector reports SMS trunks, and there is more than one trunk or
	 * the session has party numbers; otherwise the text is sent directly.
	 */
	private void sendMessage(MouseEvent event) {
		String text = myStyledTextArea.getTextString();
		// checkSessionStatus runs first and removes the SMS label for any session status of 0 or
		// more, so the right-click menu is only possible for sessions with a negative status.
		checkSessionStatus();

		if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel) && event.getButton() == MouseButton.SECONDARY) {
			List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getSIPTrunksForSMS();
			List<String> numbers = new ArrayList<>();
			if (!sessionInfo.isGroup()) {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (contactInfo != null) {
					numbers = sessionInfo.getPartyNumbers();
				}
			}
			ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms trunks=" + trunks + " numbers=" + numbers);
			if (!text.isEmpty() && trunks != null && (trunks.size() > 1 || !numbers.isEmpty())) {
				showSendContextMenu(text, event);
			} else {
				sendMessage(text);
			}
		} else {
			sendMessage(text);
			// Only this path clears the input after sending.
			getStyledTextArea().ifPresent(b -> b.clearMessage(null));
		}
	}

	/**
	 * Sessions with a status of 0 or more lose the SMS label, which switches sending from SMS to
	 * chat.
	 */
	private void checkSessionStatus() {
		if (sessionInfo != null && sessionInfo.getStatus() >= 0) {
			fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
		}
	}

	private void initTopAndBottomPane() {
		fx_CloseFilterLine.addMouseEventHandler(e -> onCloseFilterClicked(e));
		fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
		fx_ivMoveDown.hideButton();
		fx_ivMoveDown.addMouseEventHandler(e -> onScrollToNewestClicked(e));

		ClientSingleton.getInstance().setImageToImageView(fx_ivMute,"group/not_disturb.png");
		fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
		fx_vbTitle.getChildren().remove(fx_hbMutePane);

		fx_ivAudioCall.addMouseEventHandler(e -> onAudioCallClicked(e));
		fx_ivVideoCall.addMouseEventHandler(e -> onVideoCallClicked(e));

		fx_FilterAll.addMouseEventHandler(e -> onFilterAllClicked(e));
		fx_FilterCalls.addMouseEventHandler(e -> onFilterCallsClicked(e));
		fx_FilterStar.addMouseEventHandler(e -> onFilterStarClicked(e));
		fx_FilterLinks.addMouseEventHandler(e -> onFilterLinksClicked(e));
		fx_FilterFiles.addMouseEventHandler(e -> onFilterFilesClicked(e));
		fx_Search.addMouseEventHandler(e -> onFilterSearchClicked(e));
	}

	/**
	 * Resets the filter to all, which rebuilds the list, before taking the bar out of view.
	 */
	private void closeFilterPane() {
		if (fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
			switchFilter(FilterManager.FILTER_ALL);
			fx_vbTopLine.getChildren().remove(fx_FilterPane);
		}
	}

	/**
	 * A session without an id gets the SESSION_CREATED_CALL last action before dialling.
	 */
	private void makeCall(boolean isVideoCall) {
		ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
		if (sessionInfo.getSessionId() == null) {
			ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
		}
		if (sessionInfo.isGroup()) {
			// Dialog-type-3 groups call the primary number of a non-user party through the trunk
			// named in the second part of the group name pair, and only when that name is
			// non-empty; other groups ask to confirm a conference first.
			if (sessionInfo.getDialogType() == 3) {
				getNewContactParty().ifPresent(contactInfo -> {
					MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
					ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " myPair=" + myPair + " PrimaryPhoneNumber=" + contactInfo.getPrimaryPhoneNumber());
					String trunkName = myPair.getSecond();
					if (!trunkName.isEmpty()) {
						AudioCaller.makeCall(contactInfo.getPrimaryPhoneNumber(), trunkName);
					}
				});
			} else {
				ClientSingleton.getInstance().showAlert(
						ClientSingleton.getInstance().getString("group_start_conference"),
						ClientSingleton.getInstance().getString("alert_dialog_title3"),
						e -> onMakeCallFromMenu(isVideoCall, e));
			}
		} else {
			AudioCaller.makeCall(sessionInfo, isVideoCall);
		}
	}

	/**
	 * Any party that is not a user; for dialog-type-3 groups this is the party that gets called.
	 */
	private Optional<ContactInfo> getNewContactParty() {
		return sessionInfo.getParties().stream().filter(contactInfo -> !contactInfo.isUser()).findAny();
	}

	/**
	 * Rebuilds the top menu from scratch; it is shown when there is no session, or when the
	 * session has an id and its status is not 8, and hidden otherwise.
	 */
	private void initTopMenu() {
		fx_ivTopMenu.clearItems();
		if (sessionInfo == null || (sessionInfo.getSessionId() != null && sessionInfo.getStatus() != 8)) {
			if (!fx_hbChatTopPaneBackground.getChildren().contains(fx_ivTopMenu))
				fx_hbChatTopPaneBackground.getChildren().add(0, fx_ivTopMenu);
			String addParticipantTitle = ClientSingleton.getInstance().getString("action_add_participant");
			String deleteChatTitle = ClientSingleton.getInstance().getString("chat_delete");
			String leaveGroupTitle = deleteChatTitle;
			String groupMute = ClientSingleton.getInstance().getString("group_mute");
			String pinChat = ClientSingleton.getInstance().getString("chat_pin");

			fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), (ActionEvent event) -> onFilterMenuClicked(event));
			fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("session_export_messages"), (ActionEvent event) -> onSaveChatClicked(event));
			if (canSMS() || canMMS() || sessionInfo.canChat() || sessionInfo.isGroup() || sessionInfo.isChannel()) {

				// The pin item uses the "chat_pin" text as its id, which onPinChatClicked and
				// setContactState use to retitle it.
				fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), (ActionEvent event) -> onPinChatClicked(pinChat, event), null, pinChat);

			}
			if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1 && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
					fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"),
							(ActionEvent e) -> onShareContactClicked(e));
				}
			}
			fx_ivTopMenu.addItemToMenu(groupMute, (ActionEvent event) -> onNotDisturbClicked(event), null, groupMute);
			// The add-participant item appears for one-to-one chats, or for groups that canGroup
			// where the user is admin, and only when the connector canSeeUsers.
			if ((!sessionInfo.isGroup() || sessionInfo.canGroup() && ClientSingleton.getInstance().isGroupAdmin(sessionInfo))
				&& ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
				fx_ivTopMenu.addMenuItem(addParticipantTitle, (ActionEvent event) -> openGroupEditor(event));
			}

			// group dialogs of type 3 offer leave/return instead of clearing messages
			boolean dismissRemoveMessages = false;
			if (sessionInfo.isGroup()) {
				final AtomicBoolean isLeaveChat = new AtomicBoolean();
				if (sessionInfo.getDialogType() == 3) {
					// For type 3 dialogs, status 1 or 2 offers leaving, and a contact who left the
					// session gets "return to chat" instead; in both cases the clear-messages item
					// is left out.
					if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2) {
						isLeaveChat.set(true);
						leaveGroupTitle = ClientSingleton.getInstance().getString("group_leave_");
					} else {
						if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
							leaveGroupTitle = ClientSingleton.getInstance().getString("return_to_chat");
						}
					}
					dismissRemoveMessages = true;
				}

				// isLeaveChat is read by reopenOrCloseSession when the item is chosen, after this
				// method has set it.
				fx_ivTopMenu.addItemToMenu(leaveGroupTitle, (ActionEvent event) -> reopenOrCloseSession(isLeaveChat, event), "red");
				if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
					fx_ivTopMenu.addItemToMenu(deleteChatTitle, (ActionEvent event) -> closeSessionAndHideMenu(event), "red");
				}
			} else {
				fx_ivTopMenu.addItemToMenu(deleteChatTitle, (ActionEvent event) -> deleteSessionAndHideMenu(event), "red");
			}
			if (!dismissRemoveMessages) {
				fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), (ActionEvent event) -> deleteMessagesAndHideMenu(event), "red");
			}
		} else {
			fx_hbChatTopPaneBackground.getChildren().remove(fx_ivTopMenu);
		}
	}

	private void deleteMessages() {
		ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"),
				ClientSingleton.getInstance().getString("delete"),
				e -> deleteMessagesOnClick(e));
	}

	private void deleteSession() {
		ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"),
				ClientSingleton.getInstance().getString("delete"),
				e -> removeSessionOnClick(e));
	}

	/**
	 * Shows the emoji pane with a 500 ms fade-in. The controller singleton, external or built-in,
	 * is chosen and set up only on first use and then reused.
	 */
	private void setEmojiPane() {
		fx_EmojiPane.setOpacity(0);
		fx_EmojiPane.getChildren().clear();
		ClientSingleton.toLog(getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
		if (emojiController == null) {
			if (EmojiUtils.isHasExternalEmoji()) {
				emojiController = ExtEmojisController.getInstance();
			} else {
				emojiController = EmojisController.getInstance();
			}
			emojiController.setEmojiAction(ev -> insertSelectedEmoji(ev));
			EventHandler<MouseEvent> eventHandler = (mouseEvent) -> clearEmojiPaneOnClick(mouseEvent);
			emojiController.setCloseAction(eventHandler);
			emojiController.setWidth(textAreaWidth);
		}
		Pane pane = emojiController.getPane();
		// The emoji content is kept 10 px narrower than the pane.
		pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));
		fx_EmojiPane.getChildren().add(pane);
		FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
		ft.setFromValue(0.0);
		ft.setToValue(1.0);
		ft.statusProperty().addListener((observable, oldValue, newValue) -> onEmojiPaneFadeStopped(observable, oldValue, newValue));
		ft.play();
	}

    /**
     * Builds the reply preview: a header with icon, sender name and, outside cells, a dismiss
     * button, above a body that depends on the message type, then fades it in over 500 ms.
     */
    private void setReplayMessagePane(MessageInfo messageInfo, boolean isCell) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane messageInfo = " + messageInfo);
        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();
        HBox pane = new HBox();
        ImageView replyIcon = new ImageView();
        replyIcon.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(replyIcon, "chat/reply.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(replyIcon, new Insets(8, 8, 8, 8));
        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        String name = pair.getKey();
        Label label = new Label(name);
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 12" + Theme.getFontResolution() + ";-fx-font-weight: bold;-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; -fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));
        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        // isCell false means the pane is built for the input area, so it gets the button that
        // cancels the reply.
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> clearReplayOnClick(event));

            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("buttons/arrow_down.png");

            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(replyIcon, label, empty, arrowImageButton);
        } else
            pane.getChildren().addAll(replyIcon, label, empty);


        HBox bodyPane = new HBox();
        bodyPane.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(bodyPane);

        // Image and video previews load on their own single-thread executor. bodyPane is added empty
        // and filled later by the task's success handler, which JavaFX runs on the application
        // thread.
        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> onReplyImageLoaded(imageTask, bodyPane, messageInfo, executors, event));
            imageTask.setOnFailed(event -> executors.shutdown());
            executors.execute(imageTask);
        } else if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isSound()) {
            MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(() -> {
            }, messageInfo, isSimpleViewMode() ? 230 : 300, false);
            bodyPane.getChildren().clear();
            bodyPane.getChildren().add(mediaMessageViewerHolder);
        } else
            ClientSingleton.getInstance().addTextAreaToReply(bodyPane, messageInfo);

        fx_ReplayPane.getChildren().addAll(pane, bodyPane);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane " + fx_ReplayPane.getChildren().size());
        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((obs, oldStatus, newStatus) -> onReplyPaneFadeStopped(obs, oldStatus, newStatus));
        ft.play();
    }

    /**
     * Builds the edit banner like the reply pane, with a close button outside cells and a text
     * body for every message type.
     */
    private void setEditMessagePane(MessageInfo messageInfo, boolean isCell) {
        fx_EditPane.setOpacity(0);
        fx_EditPane.getChildren().clear();
        HBox pane = new HBox();
        ImageView editIcon = new ImageView();
        editIcon.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(editIcon, "chat/dark_edit.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(editIcon, new Insets(8, 8, 8, 8));


        Label label = new Label(ClientSingleton.getInstance().getString("chat_edit_message"));
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 12" + Theme.getFontResolution() + "px;-fx-font-weight: bold;-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + " ; -fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));
        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        if (!isCell) {
            ImageButton closeImageButton = new ImageButton();
            closeImageButton.addMouseEventHandler(event -> clearEditedMessageOnClick(event));

            closeImageButton.setBackgroundColor("#f1f2f5");
            closeImageButton.setSize(20, 20);
            closeImageButton.setIsRounded(true);
            closeImageButton.setImagePath("chat/close.png");

            HBox.setMargin(closeImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(editIcon, label, empty, closeImageButton);
        } else
            pane.getChildren().addAll(editIcon, label, empty);

        HBox bodyPane = new HBox();
        bodyPane.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(bodyPane);
        ClientSingleton.getInstance().addTextAreaToReply(bodyPane, messageInfo);


        fx_EditPane.getChildren().addAll(pane, bodyPane);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((obs, oldStatus, newStatus) -> onEditPaneFadeStopped(obs, oldStatus, newStatus));

        ft.play();
    }

    private boolean canSMS() {
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS() {
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }


    /**
     * Writes a diagnostic dump of the session and, for client chats, of its contact to the log.
     */
    private void print() {
        ClientSingleton.memoryReport("chatSize=" + messageInfos.size());

        if (sessionInfo == null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu=" + sessionInfo);
            return;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu (" + sessionInfo.hashCode() + ") " + sessionInfo + "\n"
                + "sessionInfo.getName()=" + sessionInfo.getName() + "\nsessionInfo.getSessionId()=" + sessionInfo.getSessionId() + " sessionInfo.getStatus()=" + sessionInfo.getStatus()
                + " sessionInfo.getParties()=" + sessionInfo.getParties() + "\nsessionInfo.getPartyNumbers()=" + sessionInfo.getPartyNumbers() + "\n"
                + "sessionInfo.getAdmins()=" + sessionInfo.getAdmins() + "\nsessionInfo.isGroup()=" + sessionInfo.isGroup() + "\n"
                + "sessionInfo.isChannel()=" + sessionInfo.isChannel() + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic() + "\n"
                + "sessionInfo.canGroup()=" + sessionInfo.canGroup() + "\nsessionInfo.canChat()=" + sessionInfo.canChat() + "\n"
                + "sessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() + "\nsessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall() + "\n"
                + "sessionInfo.getConferenceState()=" + sessionInfo.getConferenceState() + "\n" + "sessionInfo.canSMS()=" + sessionInfo.canSMS() + "\n" + "canMMS()=" + canMMS()
                + "\nsessionInfo.getDialogType()=" + sessionInfo.getDialogType()
                + "\nisShowChatInputMessagePane=" + ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)
                + "\nsessionInfo MobileApplication.hasSMSTrunks()=" + ClientSingleton.getInstance().hasSMSTrunks()
                + "\nsessionInfo.getProperty(SessionInfo.NODISTURB)=" + sessionInfo.getProperty("nodisturb")
        );

        Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfo(sessionInfo);

        if (sessionInfo.getParties() != null) {
            if (ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
                ContactInfo contactInfo = optional.get();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo + " name=" + contactInfo.getName()
                        + " ContactInfo.getState()=" + contactInfo.getState() + " ContactInfo.getStatus()=" + contactInfo.getStatus() + " ContactInfo.isFeature()="
                        + contactInfo.isFeature() + " ContactInfo.isFavorite()=" + contactInfo.isFavorite() + " isMemberOfList=" + ClientSingleton.getInstance().isMemberOfList(contactInfo));
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo + "\ngetUserID=" + contactInfo.getUserID()
                        + "\nuserId=" + ClientSingleton.getInstance().getUserID(contactInfo) + "\ngetLocalId=" + contactInfo.getLocalId() + "\ngetId=" + contactInfo.getId() + " getNumber=" + contactInfo.getPhoneNumbers());
            }
        }
    }

    public Optional<SessionInfo> getCurrentSessionInfo() {
        return sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty();
    }

    /**
     * Also clears the call strip, since it belongs to the session being dropped.
     */
    public void clearSessionInfo() {
        sessionInfo = null;
        sessionStatus = -1;
        clearLine();
    }

    /**
     * Two sessions match when equals holds and their hash codes are equal. When the shown session
     * has no id yet, a session that also has no id matches when the first parties of both have the
     * same user id.
     */
    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        if (this.sessionInfo == null || sessionInfo == null) {
            return false;
        }

        boolean isEquals = this.sessionInfo.equals(sessionInfo) && this.sessionInfo.hashCode() == sessionInfo.hashCode();

        if (this.sessionInfo.getSessionId() == null && !isEquals) {
            if (this.sessionInfo.getParties() != null && sessionInfo.getParties() != null
                    && !this.sessionInfo.getParties().isEmpty() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = this.sessionInfo.getParties().get(0);
                ContactInfo contactInfo1 = sessionInfo.getParties().get(0);
                isEquals = (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo1)) && sessionInfo.getSessionId() == null);
            }
        }

        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(this.getClass().getSimpleName(), "equalsCurrentSessionInfo isEquals=" + isEquals);

        return isEquals;
    }

    public void setCurrentVisibleInfoPane(int currentVisibleInfoPane) {
        this.currentVisibleInfoPane = currentVisibleInfoPane;
    }

    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    /**
     * Calls setInfoPaneImages for the profile, then forces the profile state and close icon
     * whatever that call toggled.
     */
    public void clearInfoPaneImages(){
        setInfoPaneImages(INFO_PROFILE);
        currentVisibleInfoPane = INFO_PROFILE;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }

    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    /**
     * Toggles a side pane: the same mode again turns its icon off, sets -1 and returns false; a
     * different mode sets the icons and returns true. With 1 current, asking for 1 gives -1 and
     * false, while asking for 0 gives 0 and true.
     */
    public boolean setInfoPaneImages(int mode) {
        //если после нажатия кнопка  меди панели не изменилась - закрываем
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

        }
        currentVisibleInfoPane = mode;
        return true;
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }

    /**
     * Day boundaries follow the system time zone, so date headers split at local midnight.
     */
    private LocalDate getLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean isGroupableImage(MessageInfo msg) {
        return Constants.IMAGE_GROUPING_ENABLED && ImageGroupBuilder.isGroupableImage(msg);
    }

    private static boolean isGroupableFile(MessageInfo msg) {
        return Constants.FILE_GROUPING_ENABLED && FileGroupBuilder.isGroupableFile(msg);
    }

    /**
     * Returns the newest row that is not a date header, or null when there is none.
     */
    private MessageInfo getFirstRealMessage() {
        for (MessageInfo mi : messageInfos) {
            if (!(mi instanceof MessageInfoDate)) return mi;
        }
        return null;
    }

    /**
     * Searches from the oldest end; returns -1 for a null id or no match.
     */
    private int findIndexById(String id) {
        if (id == null) return -1;
        for (int i = messageInfos.size() - 1; i >= 0; i--) {
            if (id.equals(messageInfos.get(i).getId())) {
                return i;
            }
        }
        return -1;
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
     * The delayed clear runs only if no set to true happened in between: a clear at count 4
     * followed 50 ms later by a set to true, which raises the count to 5, leaves the flag true.
     */
    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        // Clearing the flag takes effect only after a 100 ms delay through TimerExecutor. Setting
        // it to true is applied at once and cancels a delayed clear still pending.
        if (!loadingPreviousMessages) {
            int count = loadingResetCount;
            TimerExecutor.getInstance().setMyAction(()-> {
                if (count == loadingResetCount) this.loadingPreviousMessages.set(false);
            }).startWithDelay(100);
        } else {
            loadingResetCount++;
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }
  /**
   * The time window in which receiveMessage still opens a meeting created from this view.
   */
  private static final long MEETING_AUTO_JOIN_WINDOW_MS = 15_000L;

  /**
   * On the JavaFX thread, reacts to a server update of the shown session: a status change rebuilds
   * the title, input mode and history and reopens the profile, and rows not shown yet are queued
   * as received messages.
   */
  public void sessionUpdated(SessionInfo sessionInfo) {
    ClientSingleton.getInstance().runLater(() -> {
      ClientSingleton.getInstance().removeLoadingPane();
      getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
        boolean isTheSameSession = sessionInfo1.getSessionId() != null &&
                                   sessionInfo.getSessionId() != null &&
                                   sessionInfo1.getSessionId().equals(sessionInfo.getSessionId());
        // An update counts only when both ids are present and equal and the status differs from
        // the cached sessionStatus.
        boolean needToUpdate = isTheSameSession && sessionStatus != sessionInfo1.getStatus();
        if (ClientSingleton.IS_DEBUG_MODE()) {
          ClientSingleton.toLog(
              getClass().getSimpleName(),
              "sessionUpdated sessionInfo = " + sessionInfo + " sessionInfo1 = " + sessionInfo1 +
                  " isTheSameSession=" + isTheSameSession + " needToUpdate = " + needToUpdate
          );
        }
        if (needToUpdate) {
          sessionStatus = sessionInfo1.getStatus();
          ClientSingleton.getInstance().updateSessionsTabs(sessionInfo, -1);
          initTitle();
          initTextAreaMode(sessionInfo);
          onPreviousMessagesRequest();
          if (ivcScreenController != null) {
            // If the profile was not open it opens now; if it was, the toggle closes it and the
            // profile opens again 300 ms later.
            if (setInfoPaneImages(INFO_PROFILE)) {
              ivcScreenController.openProfile(sessionInfo);
            } else {
              ivcScreenController.closePaneView();
              TimerExecutor.getInstance().setMyAction(() -> ivcScreenController.openProfile(sessionInfo))
                .startWithDelayInGUIThread(300L);
            }
          }
        }
        long count = countMessages();
        if (ClientSingleton.IS_DEBUG_MODE()) {
          ClientSingleton.toLog(
              getClass().getSimpleName(),
              "sessionUpdated sessionInfo = " + sessionInfo + " isTheSameSession=" + isTheSameSession +
                  " sessionInfo.getMessages().size() = " + sessionInfo.getMessages().size() + " countMessages() =" + count
          );
        }
        // Rows are compared with the messages the session holds; a group row counts as one, so ten
        // messages with three grouped give 8 rows against 10, and the id set below keeps the
        // grouped ones from being queued again.
        if (isTheSameSession && (count != 0) && sessionInfo.getMessages().size() != count) {
          // Build a set of already-visible IDs, expanding group containers so that
          // individual image/file entries that are inside an ImageGroupInfo / FileGroupInfo
          // are not re-queued and re-added to the list.
          final Set<String> existingIds = new HashSet<>();
          for (MessageInfo mi : messageInfos) {
            if (mi instanceof ImageGroupInfo) {
              for (smile.cti.client.FileInfo fi : ((ImageGroupInfo) mi).getImages()) {
                existingIds.add(fi.getId());
              }
            } else if (mi instanceof FileGroupInfo) {
              for (smile.cti.client.FileInfo fi : ((FileGroupInfo) mi).getFiles()) {
                existingIds.add(fi.getId());
              }
            } else if (!(mi instanceof MessageInfoDate)) {
              existingIds.add(mi.getId());
            }
          }
          for (MessageInfo msg : sessionInfo.getMessages()) {
            if (msg.getId() != null && !existingIds.contains(msg.getId())) {
              onMessageReceived(sessionInfo, msg);
            }
          }
          // After queuing the new messages, read status is sent for the session.
          sendRead();
        }
      });
    });
  }

  private long countMessages() {
    return messageInfos.stream().filter(messageInfo -> !(messageInfo instanceof MessageInfoDate)).count();
  }

  // Action codes: 0 = receive, 1 = update, 2 = remove, 3 = update all avatars.
  private void messageAction(Pair<Integer, MessageInfo> pair) {
    // While a rebuild runs, every action is dropped; a null message is dropped for all actions
    // except the avatar update.
    checkSessionStatus();
    if (isRefreshingList || !(pair.getKey() == ACTION_UPDATE_AVATARS ||
        pair.getValue() != null)) return;
    switch (pair.getKey()){
      case ACTION_RECEIVE_MESSAGE:
        receiveMessage(pair.getValue());
        break;
      case ACTION_UPDATE_MESSAGE:
        updateMessage(pair.getValue());
        break;
      case ACTION_REMOVE_MESSAGE:
        removeMessage(pair.getValue());
        break;
      case ACTION_UPDATE_AVATARS:
        updateAvatars();
        break;
    }
  }

  /**
   * The avatar update carries no message; messageAction lets it through anyway.
   */
  public void onUpdateAvatars() {
    queueMessagesForUpdate.addToQueue(new Pair<>(ACTION_UPDATE_AVATARS, null));
  }

  public void onMessageRemoved(SessionInfo sessionInfo,
                                         MessageInfo messageInfo) {
    onNext(ACTION_REMOVE_MESSAGE, sessionInfo, messageInfo);
  }

  public void onMessageUpdated(SessionInfo sessionInfo,
                                         MessageInfo messageInfo) {
    onNext(ACTION_UPDATE_MESSAGE, sessionInfo, messageInfo);
  }

  public void onMessageReceived(SessionInfo sessionInfo,
                                          MessageInfo messageInfo) {
    onNext(ACTION_RECEIVE_MESSAGE, sessionInfo, messageInfo);
  }

  /**
   * Actions for other sessions are not queued.
   */
  private void onNext(int type,
                      SessionInfo sessionInfo,
                      MessageInfo messageInfo) {
    if (equalsCurrentSessionInfo(sessionInfo)) {
      queueMessagesForUpdate.addToQueue(new Pair<>(type, messageInfo));
    }
  }

  /**
   * Scans from the oldest end on the JavaFX thread and stops after the first change: an equal row
   * is removed, or a group row that holds the id is shrunk, replaced or removed.
   */
  private void removeMessage(MessageInfo messageInfo) {
    ClientSingleton.getInstance().runLater(() -> {
      for (int i = messageInfos.size() - 1; i >= 0; i--) {
        MessageInfo item = messageInfos.get(i);
        if (item.equals(messageInfo)) {
          messageInfos.remove(i);
          removeOrphanedDate(i);
          return;
        }
        if (item instanceof ImageGroupInfo) {
          ImageGroupInfo group = (ImageGroupInfo) item;
          ImageGroupInfo updated = group.withRemoved(messageInfo.getId());
          // A result identical to the group means the id is not in it, so the scan goes on with
          // the next row.
          if (updated != group) {
            if (updated == null) {
              // The group no longer holds enough images: if one image remains,
              // substitute it as a plain FileInfo entry, otherwise remove the group entry.
              FileInfo remaining = group.getSingleRemaining(messageInfo.getId());
              if (remaining != null) {
                ImageGroupCache.getInstance().removeGroup(group.getGroupId());
                messageInfos.set(i, remaining);
              } else {
                ImageGroupCache.getInstance().removeGroup(group.getGroupId());
                messageInfos.remove(i);
                removeOrphanedDate(i);
              }
            } else {
              messageInfos.set(i, updated);
            }
            return;
          }
        } else if (item instanceof FileGroupInfo) {
          FileGroupInfo group = (FileGroupInfo) item;
          FileGroupInfo updated = group.withRemoved(messageInfo.getId());
          if (updated != group) {
            if (updated == null) {
              FileInfo remaining = group.getSingleRemaining(messageInfo.getId());
              if (remaining != null) {
                FileGroupCache.getInstance().removeGroup(group.getGroupId());
                messageInfos.set(i, remaining);
              } else {
                FileGroupCache.getInstance().removeGroup(group.getGroupId());
                messageInfos.remove(i);
                removeOrphanedDate(i);
              }
            } else {
              // The smaller group replaces the old one at the same index.
              messageInfos.set(i, updated);
            }
            return;
          }
        }
      }
    });
  }

  // Scans the neighbourhood of a just-removed index for MessageInfoDate headers
  // and removes those that are the only item left, sit at the newest end, or
  // follow another date header.
  private void removeOrphanedDate(int removedIndex) {
    int from = Math.max(0, removedIndex - 1);
    int to   = Math.min(removedIndex, messageInfos.size() - 1);
    for (int i = to; i >= from; i--) {
      if (i < messageInfos.size() && (messageInfos.get(i) instanceof MessageInfoDate)) {
        boolean isLastDateInChat     = i == 0                    && messageInfos.size() == 1;
        boolean prevIsDateOrBoundary = i == 0                    || (messageInfos.get(i - 1) instanceof MessageInfoDate);
        if (isLastDateInChat || prevIsDateOrBoundary) {
          lastDay = null;
          messageInfos.remove(i);
        }
      }
    }
    // Notify that the session is removed when the list is now empty (non-group sessions only).
    getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
      if (messageInfos.isEmpty() && !sessionInfo1.isGroup()) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo1);
        ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED, data);
      }
    });
  }

  /**
   * Redraws only the visible cell whose id is the message id; during a rebuild the new rows
   * already carry the data.
   */
  private void updateMessage(MessageInfo messageInfo) {
    if (isRefreshingList) return;

    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        if (messageInfo.getId().equals(chatCellPane.getId())) {
          chatCellPane.updateContent();
        }
      });
    }
  }

  /**
   * Only cells on screen refresh their avatars; cells built later read the current data.
   */
  private void updateAvatars() {
    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        chatCellPane.updateAvatar();
      });
    }
  }

  /**
   * Only cells on screen redraw their background.
   */
  public void refreshCellsBackground() {
    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        chatCellPane.refreshBackground();
      });
    }
  }

  // Incoming message. The list is ordered newest first (index 0 = newest).
  private void receiveMessage(MessageInfo messageInfo) {

    // Drops null messages, messages of other sessions (a null session id passes), type 14
    // messages, and anything arriving while a filter other than all is active.
    if (messageInfo == null ||
        !((messageInfo.getSessionId() == null) || (messageInfo.getSessionId().equals(sessionInfo.getSessionId()))) ||
        messageInfo.getType() == 14 ||
        !filterManager.isAll()) {
      return;
    }
    // Skip messages that are already in the list.
    long messageTime = messageInfo.getTime();
    // Messages whose id is already in the list are skipped, so a repeated notification adds
    // nothing.
    boolean alreadyExists = messageInfos.stream()
        .map(MessageInfo::getId)
        .anyMatch(id -> id.equals(messageInfo.getId()));
    if (alreadyExists) return;

    // ── Image self-grouping ────────────────────────────────────────────────────
    // Try to prepend a new FileInfo into the head group (or create a new group).
    // If successful the FileInfo is absorbed here and we skip normal insertion.
    if (isGroupableImage(messageInfo) && filterManager.isAll() &&
        ImageGroupBuilder.tryPrependToHead(messageInfos, (FileInfo) messageInfo)) {
      boolean isNewest = messageInfos.isEmpty()
          || messageTime >= messageInfos.get(0).getTime();
      if (scrollCoordinator != null && isNewest) {
        scrollCoordinator.requestScrollToNewest();
      }
      return;
    }

    // ── Document self-grouping ─────────────────────────────────────────────────
    // Mirror of the image self-grouping block above but for non-image files.
    if (isGroupableFile(messageInfo) && filterManager.isAll() &&
        FileGroupBuilder.tryPrependToHead(messageInfos, (FileInfo) messageInfo)) {
      boolean isNewest = messageInfos.isEmpty()
          || messageTime >= messageInfos.get(0).getTime();
      if (scrollCoordinator != null && isNewest) {
        scrollCoordinator.requestScrollToNewest();
      }
      return;
    }
    // ──────────────────────────────────────────────────────────────────────────

    // Add a date header when the message starts a new day.
    if (lastDay == null || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(messageTime))) {
      // The header is dated 10 ms before the message and goes in at index 0.
      MessageInfoDate date = new MessageInfoDate(messageTime - 10);
      messageInfos.add(0, date);  // insert new date header at newest end
      lastDay = date;
    }

    if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices() &&
        messageInfo.getType() == 23 &&
        meetingInitiatedAtMs > 0 &&
        System.currentTimeMillis() - meetingInitiatedAtMs <= MEETING_AUTO_JOIN_WINDOW_MS &&
        sessionInfo.getSessionId() != null &&
        sessionInfo.getSessionId().equals(meetingInitiatedSessionId)) {
      meetingInitiatedAtMs = 0;
      meetingInitiatedSessionId = null;
      ClientSingleton.getInstance().openMeeting(messageInfo.getContent(), true);
    }

    // A date header at the head, such as one just inserted, also makes the message count as
    // newest.
    boolean isNewest = messageInfos.isEmpty()
        || messageTime >= messageInfos.get(0).getTime()
        || messageInfos.get(0) instanceof MessageInfoDate;

    if (!isNewest) {
      // Older message: insert it before the first real message that is older than it,
      // or at the oldest end if there is none.
      int insertIndex = messageInfos.size(); // default: append at oldest end
      // For example, with rows at 300, 200 and 100 a message at 150 stops at index 2 and gives
      // 300, 200, 150, 100; older rows do not trigger a scroll.
      for (int idx = 0; idx < messageInfos.size(); idx++) {
        if (!(messageInfos.get(idx) instanceof MessageInfoDate)
            && messageInfos.get(idx).getTime() < messageTime) {
          insertIndex = idx;
          break;
        }
      }

      messageInfos.add(insertIndex, messageInfo);
      return;
    }

    // Newest message — insert at index 0.
    messageInfos.add(0, messageInfo);

    // Auto-scroll to the newest message after insertion.
    if (scrollCoordinator != null) {
      scrollCoordinator.requestScrollToNewest();
    }
  }

  /**
   * Merges a batch of images, in order, into the head of the list and sets the result once.
   */
  private void flushPendingGroupImages(List<FileInfo> batch) {
    // Work on a separate list and set the result on the list once at the end.
    List<MessageInfo> working = new ArrayList<>(messageInfos);
    ClientSingleton.toLog(this.getClass().getSimpleName(), "batch = " + batch);
    for (FileInfo newFi : batch) {
      MessageInfo firstReal = getFirstRealMessageFrom(working);
      // An image that fits the newest group joins it, and the group is replaced in place and
      // cached.
      if (firstReal instanceof ImageGroupInfo) {
        ImageGroupInfo group = (ImageGroupInfo) firstReal;
        if (group.canJoin(newFi)) {
          ImageGroupInfo updated = group.withAdded(newFi);
          int idx = findIndexByIdIn(working, group.getId());
          if (idx != -1) {
            working.set(idx, updated);
            ImageGroupCache.getInstance().put(updated);
            continue;
          }
        }
      }
      // An image that fits the newest single image forms a new two-image group in that row's
      // place.
      if (firstReal instanceof FileInfo) {
        FileInfo fi = (FileInfo) firstReal;
        if (isGroupableImage(fi) && ImageGroupInfo.canJoin(fi, newFi)) {
          ImageGroupInfo group = new ImageGroupInfo(java.util.List.of(fi, newFi));
          int idx = findIndexByIdIn(working, fi.getId());
          if (idx != -1) {
            working.set(idx, group);
            ImageGroupCache.getInstance().put(group);
            continue;
          }
        }
      }
      // Cannot merge — insert a normal FileInfo row.
      if (lastDay == null || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(newFi.getTime()))) {
        MessageInfoDate date = new MessageInfoDate(newFi.getTime() - 10);
        working.add(date);
        lastDay = date;
      }
      working.add(0, newFi);
    }
    messageInfos.setAll(working);
  }

  private MessageInfo getFirstRealMessageFrom(List<MessageInfo> list) {
    for (MessageInfo mi : list) {
      if (!(mi instanceof MessageInfoDate)) return mi;
    }
    return null;
  }

  private MessageInfo getLastRealMessageFrom(List<MessageInfo> list) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (!(list.get(i) instanceof MessageInfoDate)) return list.get(i);
    }
    return null;
  }

  /**
   * Searches from the oldest end; it dereferences each row id, so every row needs a non-null id.
   */
  private int findIndexByIdIn(List<MessageInfo> list, String id) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).getId().equals(id)) return i;
    }
    return -1;
  }

  /**
   * Sends read status on the TimerExecutor thread, reading sessionInfo when the task runs.
   */
  public void sendRead() {
    ClientSingleton.getInstance()
      .getClientConnector()
      .ifPresent(clientConnector -> TimerExecutor.getInstance().start(() -> {
        if (ClientSingleton.IS_DEBUG_MODE()) {
          ClientSingleton.toLog(getClass().getSimpleName(), "sendRead : " + sessionInfo);
        }
        if (sessionInfo != null) {
          clientConnector.sendRead(sessionInfo);
        }
      }));
  }

  /**
   * Replaces any open call menu with a single "dial as" item at the pointer position.
   */
  private void showCallContextMenu(MouseEvent mouseEvent,
                                   EventHandler<MouseEvent> eventAction) {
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

  /**
   * Replaces any open send menu with a single item that sends the text by SMS through
   * sendSmsFromMenu.
   */
  private void showSendContextMenu(String text, MouseEvent mouseEvent) {
    hideSendContextMenu();
    mySendContextMenu = new MyContextMenu();
    mySendContextMenu.setWithSelection(false);
    mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"),
        eventSend -> sendSmsFromMenu(text, eventSend));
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

  /**
   * Tears down the view: spell check off, input area dropped, flow and listeners removed, emoji
   * and coordinator released, then dispose, the call strip cleared and the root's resources
   * released.
   */
  public void invalidateChatView() {
    if (SpellChecker.getInstance().isReady()) {
      myStyledTextArea.enableSpellCheck(false);
    }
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
    if (scrollCoordinator != null) {
      scrollCoordinator.dispose();
      scrollCoordinator = null;
    }
    dispose();
    callLinePane.clearCallLinePane();
    ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
  }

  /**
   * Debounces modes by 150 ms and moves to the JavaFX thread before buildMessagesList, which reads
   * the filter, search text and list; switchMap drops a build as soon as a newer mode arrives.
   */
  private void initMessagesListObserver() {
    ClientSingleton.toLog(this.getClass().getSimpleName(), "initMessagesListObserver start");
    messagesListObserver = PublishSubject.create();
    disposables.add(
      messagesListObserver
        .debounce(150L, TimeUnit.MILLISECONDS)
        .observeOn(JavaFxScheduler.platform())
        .switchMap(mode -> buildMessagesList(mode))
        .doOnNext(pair -> updateLastDay(pair))
        .observeOn(JavaFxScheduler.platform())
        .subscribe(pair -> applyMessagesList(pair), Throwable::printStackTrace));
  }


    /**
     * Does nothing while the last action contains MESSAGES_LOADED, as findAfterSearch sets it;
     * otherwise requests older history through a 100 ms debounce.
     */
    private void onPreviousMessagesRequest() {
        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED)) return;
        if (loadingPreviousMessagesObserver == null) {
            initLoadPreviousMessages();
        }
        loadingPreviousMessagesObserver.onNext(false);
    }

    private void initLoadPreviousMessages() {
        loadingPreviousMessagesObserver = PublishSubject.create();
        disposables.add(
                loadingPreviousMessagesObserver.debounce(100L, TimeUnit.MILLISECONDS)
                        .switchMap(value -> Observable.just(value))
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(dis -> {
                                    // Each request ends the drag gesture by resetting the cursor
                                    // and the drag start.
                                    scrollPane.setCursor(Cursor.DEFAULT);
                                    draggedLayoutY = -1;
                                    getPreviousMessages();
                                }
                                , Throwable::printStackTrace)
        );
    }



    /**
     * Same gating and debounce as onPreviousMessagesRequest, but it asks for the session messages
     * through getMessages.
     */
    private void onGetMessagesRequest() {
        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED)) return;
        if (getMessagesObserver == null) {
            initGetMessages();
        }
        getMessagesObserver.onNext(false);
    }

    private void initGetMessages() {
        ClientSingleton.toLog(getClass().getSimpleName(), ("onGetMessagesRequest initGetMessages()"));
        getMessagesObserver = PublishSubject.create();
        disposables.add(
                getMessagesObserver.debounce(100L, TimeUnit.MILLISECONDS)
                        .switchMap(value -> Observable.just(value))
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(dis -> {
                                    scrollPane.setCursor(Cursor.DEFAULT);
                                    draggedLayoutY = -1;
                                    getMessages();
                                }
                                , Throwable::printStackTrace)
        );
    }

    /**
     * Stops the fade and restores opacity, stops players while the cells still exist, disposes
     * every subscription, and clears the list; the subjects are set to null so the request methods
     * create them again.
     */
    public void dispose() {
        if (scrollPaneFadeIn != null) {
            scrollPaneFadeIn.stop();
            scrollPaneFadeIn = null;
        }

        if (scrollPane != null) {
            scrollPane.setOpacity(1);
        }
        stopAllPlayers();
        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        // A completed PublishSubject ignores later onNext calls, so after this no new image
        // batches reach flushPendingGroupImages.
        groupImageSubject.onComplete();
        disposables = new CompositeDisposable();
        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        getMessagesObserver = null;
        resizeObserver = null;
        messageInfos.clear();
    }

    /**
     * True only when both lists have the same size and every row pair has equal non-null ids and
     * equal status; buildMessagesList uses it to skip unchanged rebuilds.
     */
    public boolean compare(List<MessageInfo> members) {
        boolean isEquals = true;
        if (messageInfos.size() == members.size()) {
            for (int i = 0, j = messageInfos.size() - 1; i <= j; i++) {

                MessageInfo messageInfo1 = messageInfos.get(i);
                MessageInfo messageInfo2 = members.get(i);

                if (messageInfo1.getId() == null || messageInfo2.getId() == null ||
                        !messageInfo1.getId().equals(messageInfo2.getId()) || messageInfo1.getStatus() != messageInfo2.getStatus()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return isEquals;
    }

    /**
     * Stops playback in call cells on screen and, when set, the player in the call details view.
     */
    @Override
    public void stopAllPlayers() {
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                Pane pane = chatCellPane.getHolder();
                if (pane instanceof CallViewerBase) {
                    ((CallViewerBase) pane).stopPlayback();
                }
            });
        }
        if (iNewMessagesNotification != null) {
            iNewMessagesNotification.stopPlayerInCallDetailsViewController();
        }
    }

    @Override
    public String getInputText() {
        String inputText = fx_FilterSearch.getText();
        if (inputText.isEmpty()) {
            inputText = iNewMessagesNotification.getInputTextFromSearch();
        }
        return inputText;
    }

    @Override
    public void requestViewFlowLayout() {
        virtualFlow.requestLayout();
    }

    @Override
    public int getCurrentFilterMode() {
        return filterManager.getCurrentFilter();
    }

    /**
     * Asks each visible cell to resize its node before laying out the flow again.
     */
    public void requestViewFlowLayoutWithReloadNodes() {
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                chatCellPane.resizeNode();
            });
        }
        virtualFlow.requestLayout();
    }

    /**
     * Opens the filter bar when hidden, otherwise closes it, which also resets the filter.
     */
    public void openSearchPane() {
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        } else {
            closeFilterPane();
        }
    }

    /**
     * Shows the 1-based position of the trunk in the connector's trunk list, only when there is
     * more than one trunk and the trunk is found; with trunks [A, B, C] and B the badge reads "2".
     * A repeated entry takes the last match.
     */
    private void addTrunkNumber(String trunk) {
        List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
        if (trunks != null && trunks.size() > 1) {
            AtomicInteger atomicInteger = new AtomicInteger(0);
            IntStream.range(0, trunks.size()).forEach(number -> {
                if (trunk.equals(trunks.get(number))) {
                    atomicInteger.set(number + 1);
                }
            });
            if (atomicInteger.get() != 0) {
                HBox hBox = new HBox();
                hBox.setAlignment(Pos.CENTER);
                Label numberLabel = new Label(String.valueOf(atomicInteger.get()));
                Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, numberLabel);
                numberLabel.setAlignment(Pos.CENTER);
                numberLabel.minWidthProperty().bind(hBox.minWidthProperty().subtract(5));
                hBox.setMinWidth(15);
                hBox.setMaxWidth(15);
                hBox.setPrefWidth(15);
                hBox.setMinHeight(15);
                hBox.setMaxHeight(15);
                hBox.setPrefHeight(15);
                hBox.setStyle("-fx-background-color:transparent;-fx-border-radius: 8 ;-fx-background-radius: 8; -fx-border-color: #969aae;-fx-border-width: 1;");
                hBox.getChildren().add(numberLabel);
                if (!fx_hbTrunkInfo.getChildren().isEmpty()) {
                    fx_hbTrunkInfo.getChildren().remove(0);
                }
                fx_hbTrunkInfo.getChildren().add(hBox);
            }
        }
    }

    /*
      Apply computed message list to the FlowList.
        - remember the id of the first visible message when mode is -1
        - call messageInfos.setAll(list)
        - restore the position by that id, or scroll to the newest messages
    */
    private void applyMessagesList(Pair pair) throws Exception {
        List<MessageInfo> list = (List<MessageInfo>) pair.getValue();
        int mode = (int) pair.getKey();

        // 1) determine anchor id (only if previous list non-empty)
        String keepId = null;
        // The anchor is taken only for DO_NOT_SCROLL and only when rows are already shown.
        if (mode == DO_NOT_SCROLL && !messageInfos.isEmpty()) {
            try {
                int fvi = virtualFlow.getFirstVisibleIndex();
                if (fvi >= 0 && fvi < messageInfos.size()) {
                    var ref = messageInfos.get(fvi);
                    keepId = ref != null ? ref.getId() : null;
                }
            } catch (Exception ignored) { }
        }

        final String capturedKeepId = keepId;

        // 2) replace list content
        messageInfos.setAll(list);

        // 3) restore position via coordinator when possible, otherwise scroll to top and reveal
        if (capturedKeepId != null && scrollCoordinator != null) {
            scrollCoordinator.requestKeepPosition(capturedKeepId);
        } else {
            // Any other mode hides the list, moves it to row 0 on the next pulse, and lets the
            // coordinator scroll to the newest row and then fade the list in.
            scrollPane.setOpacity(0);
            Platform.runLater(()->{
                virtualFlow.show(0);
                virtualFlow.estimatedScrollYProperty().setValue(0d);
            });
            if (scrollCoordinator != null) {
                scrollCoordinator.requestScrollToNewestOnLoad(this::fadeInScrollPane);
            } else {
                 scrollPane.setOpacity(1);
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "messageInfos size =" + messageInfos.size());

        if (!list.isEmpty() && mode != DO_NOT_SCROLL) {
            // Request show via coordinator if mode is an index
            if (mode >= 0 && mode != SCROLL_TO_BOTTOM) {
                // An index mode is capped at the last row: mode 50 with 20 rows shows row 19.
                int safeIndex = Math.min(mode, messageInfos.size() - 1);
                if (safeIndex >= 0 && scrollCoordinator != null) {
                    scrollCoordinator.requestShowIndex(safeIndex);
                }
            }
            setRefreshingList(false);
            setLoadingPreviousMessages(false);
        } else {
            // reply scrolling handling
            if (replyTargetMessageInfo != null) {
                int i = getIndexOfMessage(messageInfos, replyTargetMessageInfo);
                // A reply target found at index 1 is shown as index 0.
                if (i != -1 && i == 1) {
                    i = 0;
                }
                moveToIndex(i);
                replyTargetMessageInfo = null;
            }
            setRefreshingList(false);
            setLoadingPreviousMessages(false);

            // hide loading pane if search finished
            if (fx_FilterSearch.getText() != null) {
                ClientSingleton.getInstance().removeLoadingPane();
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "updateList done");
    }

    // Remembers the first date separator of the list as lastDay
    private void updateLastDay(Pair pair) throws Exception {
        // Only under the all filter; with rows ordered newest first, the first header found is the
        // newest day.
        if (filterManager.isAll()) {
            final List<MessageInfo> list = (List<MessageInfo>) pair.getValue();
            list.forEach(messageInfo -> {
                if (filterManager.isAll()) {
                    for (MessageInfo mi : list) {
                        if (mi instanceof MessageInfoDate) {
                            lastDay = (MessageInfoDate) mi;
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Build messages list:
     * - fetches messages and applies grouping
     * returns Observable that emits the Pair(mode, list), or nothing if the list is unchanged
     */
    private ObservableSource<Pair> buildMessagesList(Integer mode) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "update chat list mode = " + mode);

        // The flag holds off single changes until applyMessagesList or the unchanged path below
        // clears it.
        setRefreshingList(true);
        fx_ivMoveDown.hideButton();

        lastDay = null;

        // A non-empty search shows the "searching" pane; applyMessagesList removes it.
        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            disposables.add(Observable.just(true)
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe(disp -> {
                        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("searching"));
                    }));
        }

        List<MessageInfo> rawList = UpdateLists.getMessagesList(sessionInfo, filterManager.getCurrentFilter(), fx_FilterSearch.getText());
        ClientSingleton.toLog(getClass().getSimpleName(), "messageInfos rawList.size =" + rawList.size());

        // An empty result is still emitted, so applyMessagesList clears the rows.
        if (rawList.isEmpty()) {
            // nothing to do
            return Observable.just(new Pair<>(mode, rawList));
        }

        if (Constants.IMAGE_GROUPING_ENABLED && filterManager.isAll()) {
            rawList = ImageGroupBuilder.buildDisplayList(rawList);
            for (MessageInfo mi : rawList) {
                if (mi instanceof ImageGroupInfo) {
                    ImageGroupCache.getInstance().put((ImageGroupInfo) mi);
                }
            }
        }

        if (Constants.FILE_GROUPING_ENABLED && filterManager.isAll()) {
            rawList = FileGroupBuilder.buildDisplayList(rawList);
            for (MessageInfo mi : rawList) {
                if (mi instanceof FileGroupInfo) {
                    FileGroupCache.getInstance().put((FileGroupInfo) mi);
                }
            }
        }

        boolean isEquals = compare(rawList);
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEquals=" + isEquals);
        // An unchanged list emits nothing, so applyMessagesList does not run for it: the last day
        // and the refreshing flag are restored here, or later incoming messages would be dropped.
        if (isEquals) {
            updateLastDay(new Pair<>((int) mode, rawList));
            setRefreshingList(false);
            return Observable.empty(); // nothing changed
        }

        return Observable.just(new Pair<>((int) mode, rawList));
    }


    /**
     * Hides the menu before sending the SMS.
     */
    private void sendSmsFromMenu(String text, MouseEvent event) {
        hideSendContextMenu();
        AudioCaller.sendSmsMms(sessionInfo, text, true);
    }

    /**
     * After the fade ends, focus goes back to the input area.
     */
    private void onEditPaneFadeStopped(ObservableValue observable, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    private void clearEditedMessageOnClick(MouseEvent mouseEvent) {
        clearEditedMessage();
    }

    private void onReplyPaneFadeStopped(ObservableValue observable, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    /**
     * JavaFX calls this success handler on its application thread. A null image falls back to the
     * text body, and the executor is shut down in both cases.
     */
    private static void onReplyImageLoaded(ReplyImageTask imageTask, HBox pane, MessageInfo messageInfo,
                                           ExecutorService executors, WorkerStateEvent event) {
        final Image image = imageTask.getValue();

        if (image != null) {
            ClientSingleton.getInstance().runLater(() -> {
                MyImageView myImageView = ClientSingleton.getInstance().getRoundedImage(image);
                ClientSingleton.getInstance().setMouseCursor(myImageView);
                HBox.setMargin(myImageView, new Insets(0, 8, 8, 30));
                pane.getChildren().add(myImageView);
            });
        } else {
            ClientSingleton.getInstance().addTextAreaToReply(pane, messageInfo);
        }
        executors.shutdown();
    }

    private void clearReplayOnClick(MouseEvent mouseEvent) {
        clearReplay();
    }

    private void onEmojiPaneFadeStopped(ObservableValue observable, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    /**
     * The external emoji controller also releases its resources.
     */
    private void clearEmojiPaneOnClick(MouseEvent mouseEvent) {
        fx_EmojiPane.getChildren().clear();
        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController) emojiController).dispose();
        }
    }

    /**
     * Only the external emoji set records the emoji in its recently used category.
     */
    private void insertSelectedEmoji(EmojiActionEvent emojiEvent) {

        if (emojiEvent.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea1 -> {
                myStyledTextArea1.insertEmoji(emojiEvent.getEmoji());
            });
            if (emojiController instanceof ExtEmojisController) {
                EmojiUtils.addToUsedCategory(emojiEvent.getEmoji());
            }
        }
    }

    /**
     * Deletes the session on the TimerExecutor thread; here the loading pane is removed only when
     * the call throws.
     */
    private void removeSessionOnClick(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteSession(sessionInfo);
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
        });
    }

    /**
     * Deletes the session messages the same way, with the loading pane removed only on failure.
     */
    private void deleteMessagesOnClick(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("chat_deleting_messages"));
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteMessages(sessionInfo);
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
        });
    }

    private void deleteMessagesAndHideMenu(ActionEvent actionEvent) {
        deleteMessages();
        fx_ivTopMenu.hideMenu();
    }

    private void deleteSessionAndHideMenu(ActionEvent actionEvent) {
        deleteSession();
        fx_ivTopMenu.hideMenu();
    }

    private void closeSessionAndHideMenu(ActionEvent actionEvent) {
        closeSession(false);
        fx_ivTopMenu.hideMenu();
    }

    /**
     * On the JavaFX thread, reopens a session the contact has left and refreshes the title and
     * menu after 500 ms, or asks to close or leave it.
     */
    private void reopenOrCloseSession(AtomicBoolean isLeaveChat, ActionEvent actionEvent) {
        ClientSingleton.getInstance().runLater(() -> {
            if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.openSession(sessionInfo);
                        TimerExecutor.getInstance().setMyAction(() -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                            initTitle();
                            initTopMenu();
                        }).startWithDelayInGUIThread(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                closeSession(isLeaveChat.get());
            }
        });
        fx_ivTopMenu.hideMenu();
    }

    /**
     * Groups open in the editor; a one-to-one chat opens the creator with its first party.
     */
    private void openGroupEditor(ActionEvent actionEvent) {
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo.getParties().get(0));
        }
        groupCreatorEditor.show();
        fx_ivTopMenu.hideMenu();
    }

    private void onLoadFileReceiverClicked(MouseEvent mouseEvent) {
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
    }

    // Shifts the list down when its content is lower than the viewport.
    private void onViewportHeightChanged(ObservableValue<? extends Number> obs, Number oldH, Number newH) {
        final Double totalH = virtualFlow.totalHeightEstimateProperty().getValue();
        if (totalH != null && totalH < newH.doubleValue()) {
            virtualFlow.setTranslateY(-(newH.doubleValue() - totalH));
        } else {
            virtualFlow.setTranslateY(0D);
        }
    }


    /**
     * Same shift as onViewportHeightChanged, triggered from the content side.
     */
    private void onTotalHeightChanged(ObservableValue<? extends Double> obs, Double oldH, Double newH) {
        double viewportH = scrollPane.getHeight();
        if (newH != null && newH < viewportH) {
            virtualFlow.setTranslateY(-(viewportH - newH));
        } else {
            virtualFlow.setTranslateY(0D);
        }
    }

    /**
     * Groups with meeting services start a meeting and record its time and session for
     * receiveMessage; others place a video call, only when the button accepts the press.
     */
    private void onVideoCallClicked(MouseEvent mouseEvent) {
        if (this.fx_ivVideoCall.canPress()) {
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                meetingInitiatedAtMs = System.currentTimeMillis();
                meetingInitiatedSessionId = this.sessionInfo.getSessionId();
                ClientSingleton.getInstance().createMeeting(this.sessionInfo);
            } else {
                makeCall(true);
            }
        }
    }

    private void onAudioCallClicked(MouseEvent event) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + this.fx_ivAudioCall.canPress());
        if (this.fx_ivAudioCall.canPress()) {
            // In dialog-type-3 groups a right click with several numbers for the first party opens
            // the dial-as menu, otherwise a non-user party is called.
            if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3) {
                final List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(this.sessionInfo.getParties().get(0));
                if (numbers.size() > 1 && event.getButton() == MouseButton.SECONDARY) {
                    showCallContextMenu(event, event1 -> makeAudioCallFromDialogGroup(event1));
                } else {
                    getNewContactParty().ifPresent(AudioCaller::makeCall);
                }
            } else if (!sessionInfo.isGroup() && event.getButton() == MouseButton.SECONDARY) {
                final List trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
                final List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(this.sessionInfo.getParties().get(0));
                if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
                    showCallContextMenu(event, event1 -> makeAudioCallWithTrunks(trunks, numbers, event1));
                } else {
                    makeCall(false);
                }
            } else {
                makeCall(false);
            }
        }
    }

    /**
     * Several trunks or numbers call the external party by the session name with both lists;
     * otherwise the session itself is called.
     */
    private void makeAudioCallWithTrunks(List trunks, List<String> numbers, MouseEvent eventAction) {
        if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
            AudioCaller.makeAudioCallToExternal(this.sessionInfo.toString(), numbers, trunks);
        } else {
            AudioCaller.makeAudioCallToExternal(this.sessionInfo, true);
        }
        hideCallContextMenu();
    }

    private void makeAudioCallFromDialogGroup(MouseEvent eventAction) {
        getNewContactParty().ifPresent(AudioCaller::makeCallFromDialogGroup);
        hideCallContextMenu();
    }

    /**
     * The reply target moves to the audio message pane and is cleared here.
     */
    private void onAudioMessageClicked(MouseEvent event) {
        AudioMessagePane audioMessagePane = new AudioMessagePane(sessionInfo, currentMessageType);
        if (replayMessageInfo != null) {
            audioMessagePane.setReplayMessagePane(replayMessageInfo);
            clearReplay();
        }
        audioMessagePane.show();
    }

    private void onSendFileClicked(MouseEvent mouseEvent) {
        sendChatFile();
        mouseEvent.consume();
    }

    /**
     * Toggles the emoji pane; the event is consumed.
     */
    private void onEmojiClicked(MouseEvent mouseEvent) {
        if (this.fx_EmojiPane.getChildren().isEmpty()) {
            setEmojiPane();
        } else {
            this.fx_EmojiPane.getChildren().clear();
        }
        mouseEvent.consume();
    }

    private void onSpellCheckClicked(MouseEvent mouseEvent) {
        setSpellCheckImage(switchSpellChecking());
        mouseEvent.consume();
    }
    private void onInfoClicked(MouseEvent event) {
        this.fx_ivInfo.requestFocus();
    }

    /**
     * The profile opens only for session status 3 or less, or 8.
     */
    private void onProfileClicked(MouseEvent event) {
        if (this.sessionInfo.getStatus() <= 3 || this.sessionInfo.getStatus() == 8) {
            openProfile();
        }
    }

    /**
     * Opens the call history for the line in the call strip, or closes the side view when the
     * activity pane is already open.
     */
    private void onCallHistoryClicked(MouseEvent event) {
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != INFO_ACTIVITY) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onCallActivityClicked(MouseEvent event) {
        if (ivcScreenController != null) {
            if (this.currentVisibleInfoPane != INFO_COMMENT) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    /**
     * Heights are capped at 300, and auto height stays on only below the cap. The panes are
     * changed only when the capped height differs from the input pane's max height.
     */
    private void onResizeHeight(Integer heightPane) throws Exception {
        // For example a height of 320 turns auto height off and is capped to 300.
        myStyledTextArea.setAutoHeight(heightPane < 300);
        heightPane = Math.min(300, heightPane);
        if (fx_InputPane.getMaxHeight() != heightPane) {
            fx_InputPane.setMinHeight(heightPane);
            fx_InputPane.setMaxHeight(heightPane);
            fx_ChatBottomPane.setMinHeight(heightPane);
            fx_ChatBottomPane.layout();
            myStyledTextArea.requestFollowCaret();
        }
    }
    // Emits the new input pane height only when a resize is needed.
    private ObservableSource<Integer> onHeightChangedForResize(Integer height) throws Exception {
        // delta is height plus 16 less the input pane's preferred height; for height 30 that is 46
        // minus that preferred height, and a zero delta emits nothing.
        int heightPane = height + 8;
        double delta = heightPane + 8 - fx_InputPane.prefHeightProperty().get();
        if (delta == 0L) {
            return Observable.empty();
        }
        // Drops heights when no key has been pressed and no edit is open, or when the new height
        // is below the area's layout height and the last key was not Delete or Backspace, so
        // shrinking needs a deletion key.
        if ((lastPressedKey == null && fx_EditPane.getChildren().isEmpty())
                || (lastPressedKey != KeyCode.DELETE && lastPressedKey != KeyCode.BACK_SPACE
                && heightPane < myStyledTextArea.getLayoutBounds().getHeight())
        ) {
            return Observable.empty();
        }
        return Observable.just(heightPane);
    }
    private void onMentionMenuItemClicked(MenuItem menuItem, MouseEvent eventHandler) {
        insertMention(menuItem);
    }

    private void onMentionMenuItemAction(ActionEvent event) {
        MenuItem menuItem = (MenuItem) event.getTarget();
        insertMention(menuItem);
    }

    /**
     * Opens or closes the mention menu for group chats and starts or ends the typing indicator.
     */
    private void onMessageTextChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        if (!suppressMentionListener && sessionInfo != null && sessionInfo.isGroup() && newValue.contains("@")) {
            int caretPos = myStyledTextArea.getCaretPosition();
            int atIndex = -1;
            // Finds an '@' before the caret that is at the start or after a space or newline. For
            // "hello @jo" with the caret at 9 it finds 6 and the fragment "jo"; in "mail@x" the
            // '@' follows a letter, so the menu closes.
            for (int i = Math.min(caretPos, newValue.length()) - 1; i >= 0; i--) {
                char c = newValue.charAt(i);
                if (c == '@') {
                    if (i == 0
                            || newValue.charAt(i - 1) == ' '
                            || newValue.charAt(i - 1) == '\n') {
                        atIndex = i;
                    }
                    break;
                }
                if (c == ' ' || c == '\n') {
                    break;
                }
            }
            if (atIndex != -1) {
                String fragment = newValue.substring(atIndex + 1, Math.min(caretPos, newValue.length()));
                // A bare "@" lists every user party.
                if (fragment.isEmpty()) {
                    if (mentionMenu == null) {
                        initMentionMenu(null);
                    } else {
                        initMentionMenu(null);
                    }
                } else if (!fragment.contains(" ") && !fragment.contains("\n")) {
                    if (mentionMenu == null) {
                        initMentionMenu(fragment);
                    } else if (!initMentionMenu(fragment)) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                } else {
                    if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                }
            } else {
                if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                    mentionMenu.hide();
                    mentionMenu.getItems().clear();
                }
            }
        } else {
            if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                mentionMenu.hide();
                mentionMenu.getItems().clear();
            }
        }
        // Only a change while not typing starts the timer; an empty text ends typing.
        if (newValue != null && !newValue.equals(typingText) && !nowTyping) {
            if (!newValue.isEmpty()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), this.hashCode() + " updateTyping timer = " + timer);
                updateTyping();
            } else {
                typingEnd();
            }
        }
    }

    /**
     * Sets the fixed width once, 4 px narrower than the pane, the first time the pane reports a
     * width above 0.
     */
    private void onTextAreaFixedWidth(ObservableValue obs, Number oldW, Number newW) {
        if (newW.doubleValue() > 0D && myStyledTextArea.getFixedWidth() == 0D) {
            myStyledTextArea.setFixedWidth(newW.doubleValue() - 4D);
        }
    }

    private void onKeyPressedTrack(KeyEvent event) {
        lastPressedKey = event.getCode();
    }

    /**
     * Acts only for sessions that chat or allow MMS but not SMS; true selects text mode, false
     * falls back to the mode the capability checks pick.
     */
    private void onCanChatChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (sessionInfo != null && (sessionInfo.canChat() || canMMS()) && !canSMS()) {
            if (newValue) {
                setActionBottomPane(ACTION_TEXT_MODE);
            } else if (sessionInfo.canSMS()) {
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

    private void onPaneWidthChanged(ObservableValue event, Number oldValue, Number newValue) {
        textAreaWidth = newValue.intValue();
    }

    /**
     * Rebuilds the list with the last visible index as the mode, so applyMessagesList brings that
     * row into view again.
     */
    private void onSimpleViewModeChanged(ObservableValue<? extends Boolean> event, Boolean oldValue, Boolean newValue) {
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
    private static void onErrorReceived(Throwable error) throws Exception {
        ClientSingleton.errorLog("receiveMessage", error);
    }
    /**
     * Pins or unpins through ClientSingleton, then titles the item from the session's updated
     * "PinChat" property.
     */
    private void onPinChatClicked(String pinChat, ActionEvent mouseEvent) {
        ClientSingleton.getInstance().pinChat(this.sessionInfo);
        ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(this.sessionInfo.getProperty("PinChat") != null
                && (boolean) this.sessionInfo.getProperty("PinChat") ? "chat_unpin" : "chat_pin"), pinChat);
        fx_ivTopMenu.hideMenu();
    }

    private static boolean isBatchNotEmpty(List batch) throws Exception {
        return !batch.isEmpty();
    }

    // Collects incoming items into batches closed after 500 ms of silence.
    private static ObservableSource debounceBatches(Observable shared) throws Exception {
        return shared.buffer(shared.debounce(500L, TimeUnit.MILLISECONDS));
    }

    private void onSaveChatClicked(ActionEvent mouseEvent) {
        ClientSingleton.getInstance().getMainViewModel().saveChatToFile(this.sessionInfo);
        fx_ivTopMenu.hideMenu();
    }

    private void onFilterMenuClicked(ActionEvent mouseEvent) {
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        }
        fx_ivTopMenu.hideMenu();
    }

    private void onNotDisturbClicked(ActionEvent event) {
        setNotDisturb();
        fx_ivTopMenu.hideMenu();
    }

    private void onShareContactClicked(ActionEvent event) {
        ClientSingleton.getInstance().shareContact(this.sessionInfo.getParties().get(0));
        fx_ivTopMenu.hideMenu();
    }
    private void onCloseFilterClicked(MouseEvent event) {
        closeFilterPane();
    }

    /**
     * Enter with text switches FilterManager using the codes 5, -1 and -3; the last two equal
     * DO_NOT_SCROLL and SCROLL_TO_BOTTOM.
     */
    private void onFilterSearchKeyPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            if (!fx_FilterSearch.getText().isEmpty()) {
                filterManager.switchFilter(5, -1, -3, this::refreshList);
            }
        }
    }

    private void onFilterCallsClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_CALLS);
    }

    private void onFilterStarClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_STAR);
    }

    private void onFilterLinksClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_LINKS);
    }

    private void onFilterFilesClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_FILES);
    }

    private void onFilterSearchClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_SEARCH);
    }

    private void onFilterAllClicked(MouseEvent event) {
        switchFilter(FilterManager.FILTER_ALL);
    }


    /**
     * The call starts only when a connector is present.
     */
    private void onMakeCallFromMenu(boolean isVideoCall, MouseEvent eventAction) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(connector -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        });
    }

    /**
     * Leaving closes the session and refreshes the title and menu after 500 ms; otherwise the
     * session is deleted and SESSION_REMOVED is broadcast. Both run on the TimerExecutor thread.
     */
    private void onCloseSessionConfirmed(boolean leaveSession, MouseEvent event1) {
        ClientSingleton.getInstance().addLoadingPane(leaveSession ? "Leaving session" : "Closing session");
        ClientSingleton.getInstance().getClientConnector().ifPresent(connector -> {
            TimerExecutor.getInstance().start(() -> {
                try {
                    if (leaveSession) {
                        connector.closeSession(this.sessionInfo);
                        TimerExecutor.getInstance().setMyAction(() -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                            initTitle();
                            initTopMenu();
                        }).startWithDelayInGUIThread(500);
                    } else {
                        connector.deleteSession(this.sessionInfo);
                        ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
                    }
                } catch (Exception e) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    e.printStackTrace();
                }
            });

        });
    }

    /**
     * Resets a drag cursor and shows or hides the spinner to match the flag.
     */
    private void onProgressChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    /**
     * Starts a drag only when nothing is loading and the last visible index has reached the last
     * row, recording the start Y.
     */
    private void onDragPressed(MouseEvent event) {
        int size = messageInfos.size();
        if (!isLoadingPreviousMessages() && scrollPane.getCursor() != Cursor.CLOSED_HAND
                && size > 0 && virtualFlow.getLastVisibleIndex() >= size - 1) {
            scrollPane.setCursor(Cursor.CLOSED_HAND);
            draggedLayoutY = event.getScreenY();
        }
    }

    private void onDragReleased(MouseEvent event) {
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * A click or enter during the drag requests older history when the pointer has moved down; a
     * press at 400 followed by 450 gives 50 > 0.
     */
    private void onDragRequestPrevious(MouseEvent event) {
        if (scrollPane.getCursor() == Cursor.CLOSED_HAND && !isLoadingPreviousMessages()
                && draggedLayoutY != -1D && (event.getScreenY() - draggedLayoutY) > 0D) {
            onPreviousMessagesRequest();
        }
    }
    /**
     * Enter sends the input text and clears the area; an empty text is ignored.
     */
    private void onTextKeyPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            String text = myStyledTextArea.getTextString();
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(btn -> btn.clearMessage(null));
            }
        }
    }

    private void onScrollToNewestClicked(MouseEvent event) {
        ClientSingleton.getInstance().runLater(() -> {
            if (scrollCoordinator != null) {
                scrollCoordinator.requestScrollToNewest();
            }
        });
    }


    /**
     * Consumes the wheel event and adds its deltaY straight to the estimated scroll position.
     */
    private void onScrollWheel(ScrollEvent e) {
        e.consume();
        double delta = e.getDeltaY();
        Double currentY = virtualFlow.estimatedScrollYProperty().getValue();
        if (currentY != null) {
            virtualFlow.estimatedScrollYProperty().setValue(currentY + delta);
        }
    }
    /**
     * Tells the coordinator, then requests older history when the scroll value grows while the
     * last visible index is within two rows of the end; with 100 rows that is from index 98 on.
     */
    private void onVirtualFlowScrollChanged(ObservableValue event, Number oldValue, Number newValue) {
        if (scrollCoordinator != null) {
            scrollCoordinator.onScrollPositionChanged();
        }
        int lastVisible = virtualFlow.getLastVisibleIndex();
        int size = messageInfos.size();
        if (size > 0 && lastVisible >= size - 2 && newValue.doubleValue() > oldValue.doubleValue()) {
            onPreviousMessagesRequest();
        }
    }

    private void onMessageTypeDefaultClicked(MouseEvent mouseEvent) {
        messageTypeSelector(MESSAGE_TYPE_CODE);
    }

    private void onMessageTypeCallClicked(MouseEvent mouseEvent) {
        messageTypeSelector(COMMENT_TYPE_CODE);
    }




}
