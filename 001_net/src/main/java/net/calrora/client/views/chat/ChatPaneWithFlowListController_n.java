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

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    public HBox fx_MessageType;
    public HBox fx_hbReply;
    public Label fx_Reply;
    public HBox fx_hbComments;
    public Label fx_Comment;


    public HBox fx_BottomContainer;
    public Label fx_lbCallTimer;
    public Label fx_lbCallTrunk;
    public HBox fx_hbTrunkInfo;
    private CallLinePane callLinePane;

    private final Map<String, String> oldMessages = new HashMap<>();
    private MessageInfoDate lastDay = null;

    private int countOfLoadedCellsOnScreen;

    private MessageInfo messageEdited;

    private final int ACTION_FOOL_MODE = 0;
    private final int ACTION_SMS_MODE = 1;
    private final int ACTION_TEXT_MODE = 2;
    private final int ACTION_MMS_MODE = 3;


    public static final int INFO_PROFILE = 0;
    public static final int INFO_ACTIVITY = 1;
    public static final int INFO_COMMENT = 2;

    /**
     * These negative codes cannot collide with a list index, which is always zero or more.
     */
    public static final int DO_NOT_SCROLL = -1;
    private final int DO_NOT_SCROLL_ON_START = -2;
    private final int SCROLL_TO_BOTTOM = -3;

    private final int MAX_INPUT_HEIGHT = 300;

    private IVCScreenController ivcScreenController;
    // utils
    private SessionInfo sessionInfo;
    private int sessionStatus = -1;
    /**
     * 15_000 ms is 15 seconds.
     */
    private static final long MEETING_AUTO_OPEN_WINDOW_MS = 15_000;
    /**
     * volatile makes a write to these two fields from one thread visible to reads on another. 0
     * and null mean no meeting has been recorded.
     */
    private volatile long meetingInitiatedAtMs = 0;
    private volatile String meetingInitiatedSessionId = null;



    /**
     * This is mutable and static, so all instances share it. initialize recalculates it.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;

    public static int PREF_PADDING = 5;

    private MyStyledTextArea myStyledTextArea;

    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");

    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);
    private boolean isCallPanesVisible;

    private MessageInfo replayMessageInfo = null;
    private MessageInfo getReplyMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();

    private boolean isRefreshingList;

    /**
     * -1 means no info pane is currently visible.
     */
    private int currentVisibleInfoPane = -1;

    private KeyCode lastPressedKey;

    public AnchorPane fx_RootPane;

    private int textAreaWidth;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    private double draggedLayoutY = -1d;

    private MaxSizedContextMenu mentionMenu;

    private ScrollCoordinator scrollCoordinator;
    private FadeTransition scrollPaneFadeIn;
    private FilterManager filterManager;

    private final int ACTION_RECEIVE_MESSAGE = 0;
    private final int ACTION_UPDATE_MESSAGE = 1;
    private final int ACTION_REMOVE_MESSAGE = 2;
    private final int ACTION_UPDATE_AVATARS = 3;
    private final int ACTION_LOAD_MESSAGES = 4;
    /**
     * Each entry pairs one of the ACTION_* codes (0 to 4) with the message it applies to. The
     * entries are handed to messageAction through the queue.
     */
    private QueueForAction<Pair<Integer, MessageInfo>> queueMessagesForUpdate;

    protected PublishSubject<Integer> messagesListObserver;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private int currentMessageType = -1;
    private final int MESSAGE_TYPE_CODE = 0;
    public static final int COMMENT_TYPE_CODE = 1024;

    private StatesPane statesPane;

    private Label fx_lbBlockedTitle;

    private boolean nowTyping;
    private String typingText = "";
    private Timer timer;
    private TimerTask typingTimerTask;
    private File lastChosedDir = null;

    private boolean suppressMentionListener = false;

    private final PublishSubject<FileInfo> groupImageSubject = PublishSubject.create();
    /**
     * 500 ms.
     */
    private static final int GROUP_DEBOUNCE_MS = 500;

    private INewMessagesNotification iNewMessagesNotification;

    private final EventHandler<ScrollEvent> onScroll;
    private final ChangeListener<Number> onScrollFinished;
    private final EventHandler<MouseEvent> eventHandlerMousePressed;
    private final EventHandler<MouseEvent> eventHandlerMouseClicked;
    private final EventHandler<MouseEvent> eventHandlerMouseReleased;

    private MyContextMenu myContextMenu;
    private MyContextMenu mySendContextMenu;

    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private PublishSubject<Boolean> getMessagesObserver;

    private IEmojiController emojiController;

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

    public ChatPaneWithFlowListController_n() {
        // group incoming images into batches and flush them on the FX thread
        groupImageSubject
                .publish(shared -> _lambda$new$0(shared))
                .filter(batch -> _lambda$new$1((List) batch))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(batch -> flushPendingGroupImages((List) batch),
                        error -> _lambda$new$2((Throwable) error));
        // The handlers are built once and kept in final fields. Removing an event handler or
        // listener later requires the identical object that was added.
        onScroll = event -> _lambda$new$3(event);
        onScrollFinished = (observable, oldValue, newValue) -> _lambda$new$4(observable, oldValue, newValue);
        eventHandlerMousePressed = event -> _lambda$new$5(event);
        eventHandlerMouseClicked = event -> _lambda$new$6(event);
        eventHandlerMouseReleased = event -> _lambda$new$7(event);
    }

    public void setINewMessagesNotification(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
    }

    /**
     * myStyledTextArea can be null. Going through this Optional means callers simply do nothing
     * while it is unset.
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
        // The return value is unused. The call only makes sure the cache instance exists before
        // the list is set up.
        MessageViewsSizeCache.getInstance();
        fx_RootPane.setId(this.getClass().getSimpleName());
        // The drop pane is detached here but still styled below. Re-adding it later gives it the
        // themed dashed border without restyling.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();

        String color = ClientSingleton
                .getInstance()
                .getStyleValue(Constants.SECOND_BASE_COLOR);

        // The single %s in this style is filled with the SECOND_BASE_COLOR value by formatedString
        // below.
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

        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> _lambda$initialize$9(keyEvent));

        fx_FilterSearch.setTextFontColor(
                ClientSingleton
                        .getInstance()
                        .getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));


        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> _lambda$initialize$10(event));
        fx_ivInfo.addMouseEventHandler(event -> _lambda$initialize$11((MouseEvent) event));

        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);

        fx_ivActivity.addMouseEventHandler(event -> _lambda$initialize$12((MouseEvent) event));

        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivActivity, tooltip);


        fx_ivComment.addMouseEventHandler(event -> _lambda$initialize$13((MouseEvent) event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivComment, tooltip);

        fx_ivTopMenu.setMenuWidth(150);

        initTopAndBottomPane();

        addMessageTextPane();

        initObservable();


        // All four anchors at 0 make the list pane and the stack pane fill their AnchorPane parent
        // on every side.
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


        // Only the top gets a margin, which separates the input area from the message list by
        // PREF_PADDING.
        BorderPane.setMargin(fx_ChatBottomPane, new Insets(PREF_PADDING, 0, 0, 0));

        callLinePane = new CallLinePane(fx_spTopPane, this);

        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);

        // Both removals happen before the child-list listener below is attached, so that listener
        // does not run for them. This is why the activity and comment buttons are also removed
        // explicitly further down.
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);

        // when only one top pane is left, show it and hide the call info buttons
        fx_spTopPane.getChildren().addListener((ListChangeListener<Node>) change -> {
            if (fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                // -1 means no info pane is shown, so images are cleared only when one was actually
                // open.
                if (currentVisibleInfoPane != -1) {
                    clearInfoPaneImages();
                }
            }
        });

        // PREF_BOTTOM_PANE_HEIGHT is static, so every controller shares it and each initialize
        // overwrites it. It is reset to the padding before the text area's 26 is added, so running
        // initialize again does not stack the increments. With PREF_PADDING at 5, the result is 31
        // when a text area exists and 5 when it does not.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        getStyledTextArea().ifPresent(myStyledTextArea -> PREF_BOTTOM_PANE_HEIGHT += 26);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);
        // The listener above did not see the initial removal of the call background, so the
        // call-only buttons are dropped here directly.
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);

        isSimpleViewMode.addListener((observable, oldValue, newValue) ->
                _lambda$initialize$16(observable, oldValue, newValue));

        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);
        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initialize$17(observable, oldValue, newValue));

        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> _lambda$initialize$18(keyEvent));

        // This controller registers as the call-line state listener on every line pane that exists
        // at initialize time.
        for (LineInfoPane lineInfoPane : ClientSingleton
                .getInstance()
                .getLineInfoPanes()) {

            lineInfoPane
                    .addCallLineStateListener(this);
        }

        loadingPreviousMessages.addListener((observable, oldValue, newValue) ->
                _lambda$initialize$19(observable, oldValue, newValue));

        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
        // Index 0 places the states pane before any children already in the state pane.
        fx_hbStatePane.getChildren().add(0, statesPane);

        initScrollPane();

        filterManager = new FilterManager(
                fx_FilterAll,
                fx_FilterCalls,
                fx_FilterStar,
                fx_FilterLinks,
                fx_FilterFiles,
                fx_FilterSearch);

        queueMessagesForUpdate = new QueueForAction<>(this::messageAction);
        // The queue hands accumulated actions to messageAction at this interval instead of one
        // call per event.
        queueMessagesForUpdate.setInterval(200);

        // The observer is created only when it is missing or nothing is subscribed yet. This keeps
        // a repeated initialize from subscribing a second time.
        if (messagesListObserver == null || disposables.size() == 0) {
            initMessagesListObserver();
        }

        // -1 marks "not set yet". Fonts, the stylesheet and the press handlers are installed only
        // on this first pass, so later passes do not add the stylesheet again. The selector call
        // after the block still runs every time.
        if (currentMessageType == -1) {
            currentMessageType = MESSAGE_TYPE_CODE;
            fx_Reply.setStyle("-custom-main-font: " + Constants.DEFAULT_FONT_FAMILY + ";");
            fx_Reply.getStylesheets()
                    .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(event -> _lambda$initialize$20(event));

            fx_Comment.setStyle("-custom-main-font: " + Constants.DEFAULT_FONT_FAMILY + ";");
            fx_Comment.getStylesheets()
                    .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(event -> _lambda$initialize$21(event));
        }

        messageTypeSelector(currentMessageType);

        // This needs a ResourceBundle. If initialize receives none, this line throws.
        fx_lbBlockedTitle = new Label(resources.getString("menu_black_list"));
        fx_lbBlockedTitle.setAlignment(Pos.CENTER);
        int radius = 7;
        VBox.setMargin(fx_lbBlockedTitle, new Insets(3, 0, 3, 0));
        fx_lbBlockedTitle.setPadding(new Insets(2, 10, 2, 10));
        // This is string concatenation: 9 is followed directly by the text from getFontResolution,
        // not added to it. The same radius of 7 is used for all four corners of both the border
        // and the background, so their outlines match.
        fx_lbBlockedTitle.setStyle("-fx-font-size:" + 9 + Theme.getFontResolution() + ";-fx-text-fill: white;-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                "-fx-background-color: #e65d5d;-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");
    }




}
