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

/**
 * This controller drives one chat pane. It handles theming, the top call line, info buttons,
 * message type selection and the virtual message list.
 */
public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;
    private Popup popup;
    private final Map<String, String> oldMessages = new HashMap<>();
    private final int MAX_INSERTED_ITEMS = 15;
    private MessageInfoDate lastDay = null;
    private int countOfLoadedCellsOnScreen;
    private MessageInfo messageEdited;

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
     * Negative values are scroll modes, and they must stay distinct from each other.
     * lastScrollMode starts at DO_NOT_SCROLL.
     */
    public static final int DO_NOT_SCROLL = -1;
    private final int DO_NOT_SCROLL_ON_START = -2;
    private final int SCROLL_TO_BOTTOM = -3;
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(DO_NOT_SCROLL);

    /**
     * The progress indicator comes from ClientSingleton, so the same instance can be shared with
     * other views.
     */
    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
    /**
     * The filter is static, so every chat pane shares the same current filter.
     */
    public static int currentFilter = FILTER_ALL;

    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    private int sessionStatus = -1;

    /**
     * These are static and shared by all instances. PREF_BOTTOM_PANE_HEIGHT is overwritten in
     * every initialize.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;
    public static int PREF_PADDING  = 5;

    private MyStyledTextArea myStyledTextArea;

    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);

    private boolean isCallPanesVisible;
    private MessageInfo replayMessageInfo = null;
    private MessageInfo getReplyMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();

    private boolean isRefreshingList;

    private boolean isAddingMessageToList;

    /**
     * -1 means no info pane image is selected.
     */
    private int currentVisibleInfoPane = -1;

    private KeyCode lastPressedKey;
    public AnchorPane fx_RootPane;

    private int textAreaWidth;
    private TimerExecutor timerExecutor;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    private double draggedLayoutY = -1;
    private MaxSizedContextMenu mentionMenu;
    private final int ACTION_RECEIVE_MESSAGE = 0;
    private final int ACTION_UPDATE_MESSAGE = 1;
    private final int ACTION_REMOVE_MESSAGE = 2;
    private final int ACTION_UPDATE_AVATARS = 3;
    private final int ACTION_LOAD_MESSAGES = 4;
    private final String LINK_MESSAGE_ID = "link_messageId";
    private final String LINK_URL = "link_url";
    private final String LINK_INDEX = "link_index";
    /**
     * The queues are bounded at 20 URL entries and 200 pending message updates.
     */
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);
    protected PublishSubject<Integer> messagesListObserver;
    private Disposable disposableUrl;
    private Disposable disposableMessageUpdate;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();
    /**
     * -1 means the message type has not been set yet. initialize switches it to MESSAGE_TYPE_CODE
     * on the first run.
     */
    private int currentMessageType = -1;
    private final int MESSAGE_TYPE_CODE = 0;
    /**
     * COMMENT_TYPE_CODE is the type passed to the text area placeholder when the comment label is
     * selected.
     */
    public static final int COMMENT_TYPE_CODE = 1024;

    private StatesPane statesPane;

    public void setINewMessagesNotification(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
    }

    private INewMessagesNotification iNewMessagesNotification;
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> _lambda$new$0(observable, oldValue, newValue);
    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> _lambda$new$1(event);
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> _lambda$new$2(event);
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> _lambda$new$3(event);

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
     * Callers go through this wrapper so they skip their work while the text area has not been
     * created.
     */
    private Optional<MyStyledTextArea> getStyledTextArea(){
        return myStyledTextArea !=  null ? Optional.of(myStyledTextArea) : Optional.empty();
    }

    /**
     * Order matters here. The panes and the message text area are built before the bottom pane
     * height and the message type selector are computed, since both read the text area.
     */
    @Override
    public void initialize(URL url, ResourceBundle resources) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        fx_RootPane.setId(this.getClass().getSimpleName());

        // The drop pane starts detached from the stack and is styled while detached.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);

        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();

        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);

        // %s is filled with the theme's SECOND_BASE_COLOR through formatedString.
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

        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$initialize$5(event));

        fx_FilterSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));

        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> _lambda$initialize$6(event));

        fx_ivInfo.addMouseEventHandler(event -> _lambda$initialize$7(event));
        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);

        fx_ivActivity.addMouseEventHandler(event -> _lambda$initialize$8(event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivActivity, tooltip);

        fx_ivComment.addMouseEventHandler(event -> _lambda$initialize$9(event));

        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivComment, tooltip);

        fx_ivTopMenu.setMenuWidth(150);
        initTopAndBottomPane();
        addMessageTextPane(); // добавляет экземпляр редактора сообщения
        initObservable();

        // Width and height are both bound to the top background height minus 20, which keeps the
        // indicator square. A height of 60 gives 40 x 40.
        progressIndicator.prefHeightProperty()
                .bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        progressIndicator.prefWidthProperty()
                .bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));

        fx_hbChatListPane.prefWidthProperty()
                .bind(fx_MainChatPane.widthProperty());

        // Zero anchors on all four sides stretch the list pane and the main stack to fill their
        // parent.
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

        callLinePane = new CallLinePane(fx_spTopPane, this);

        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);
        // The call top background starts detached and is shown only while a call pane is added.
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);

        fx_vbTopLine.getChildren().remove(fx_FilterPane); // удаляем линию с кнопками фильтра


        // When the top pane is back to a single child, that child is made visible again and the
        // activity and comment buttons are dropped. Info pane highlighting is cleared only if one
        // is selected, where -1 means none.
        fx_spTopPane.getChildren().addListener((ListChangeListener<Node>) c -> {
            if (fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                if (currentVisibleInfoPane != -1) clearInfoPaneImages();
            }
        });

        // PREF_BOTTOM_PANE_HEIGHT is static and shared by every instance, so it is reset to the
        // padding before adding to it. Otherwise each initialize would keep adding 25. With a text
        // area present it becomes 5 + 25 = 30; without one it stays at 5.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        // This depends on addMessageTextPane having already run, because the text area only exists
        // after that call.
        getStyledTextArea().ifPresent(myStyledTextArea1 -> PREF_BOTTOM_PANE_HEIGHT += 25);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);

        // убираем кнопки активности и комментариев
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);

        isSimpleViewMode.addListener((observable, oldValue, newValue) -> _lambda$initialize$12(observable, oldValue, newValue));

        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);

        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$13(observable, oldValue, newValue));


        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$initialize$14(event));

        // This controller registers itself with every line info pane. A repeated initialize
        // registers it again.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
        }

        loadingPreviousMessages.addListener((observable, oldValue, newValue) -> _lambda$initialize$15(observable, oldValue, newValue));

        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);

        // Index 0 puts the states pane ahead of the existing children of the state row.
        fx_hbStatePane.getChildren().add(0, statesPane);

        initScrollPane();
        initUpdateMessagesObservable();
        // The message list observer is only set up when there is no subject yet or nothing is held
        // in disposables, so a second initialize does not subscribe twice.
        if(messagesListObserver == null || disposables.size() == 0)
            initMessagesListObserver();

        // -1 marks the first run. The stylesheet and press handlers are added only once, so a
        // repeated initialize does not stack duplicate stylesheets or handlers on the labels.
        if (currentMessageType == -1) {
            currentMessageType = MESSAGE_TYPE_CODE;
            fx_Reply.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(event -> _lambda$initialize$16(event));

            fx_Comment.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(event -> _lambda$initialize$17(event));
        }

        // This runs on every initialize, after the one-time setup, so the selection styling and
        // placeholder always match currentMessageType.
        messageTypeSelector(currentMessageType);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");

    }

    private void openProfile() {
        if (ivcScreenController != null) {
            // If setInfoPaneImages returns false, the pane view is closed rather than opened.
            // Nothing happens at all while ivcScreenController is null.
            if (setInfoPaneImages(INFO_PROFILE)) {
                ivcScreenController.openProfile(sessionInfo);
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    // выделяет выбранный тип сообщения (ответ или комментарий)
    private void messageTypeSelector(int type) {
        currentMessageType = type;
        // Both labels are cleared back to the base class first, so selectedClass and
        // unselectedClass never build up across calls. Exactly one label ends up selected.
        fx_Reply.getStyleClass().clear();
        fx_Reply.getStyleClass().add("dateLabelClass");
        fx_Comment.getStyleClass().clear();
        fx_Comment.getStyleClass().add("dateLabelClass");
        // Only MESSAGE_TYPE_CODE selects the reply label. Any other value, such as
        // COMMENT_TYPE_CODE, selects the comment label.
        if (currentMessageType == MESSAGE_TYPE_CODE) {
            fx_Reply.getStyleClass().add("selectedClass");
            fx_Comment.getStyleClass().add("unselectedClass");
        } else {
            fx_Comment.getStyleClass().add("selectedClass");
            fx_Reply.getStyleClass().add("unselectedClass");
        }
        // The placeholder is refreshed only when the text area exists. Without it only the label
        // styling changes.
        getStyledTextArea().ifPresent(myStyledTextArea1 -> myStyledTextArea1.createPalaceHolder(currentMessageType));
    }
}
