package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ChatCell;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell,
        ICallPanesVisibility, ICallLineState {
    public HBox fx_MessageType;
    public Label fx_Reply;
    public Label fx_Comment;
    public HBox fx_BottomContainer;

    public HBox fx_hbTrunkInfo;
    private CallLinePane callLinePane;
    private final Map<String, String> oldMessages = new HashMap<>();
    private SessionInfo sessionInfo;
    private int sessionStatus = -1;
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(Boolean.FALSE, "isSimpleViewMode");
    private MessageInfo replayMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    private ScrollCoordinator scrollCoordinator;

    protected PublishSubject<Integer> messagesListObserver;
    protected CompositeDisposable disposables = new CompositeDisposable();

    private int currentMessageType = -1;

    private final EventHandler<ScrollEvent> onScroll;
    private final EventHandler<MouseEvent> eventHandlerMousePressed;
    private final EventHandler<MouseEvent> eventHandlerMouseClicked;
    private final EventHandler<MouseEvent> eventHandlerMouseReleased;

    public HBox fx_ButtonsPane;
    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;
    @FXML
    public Label fx_lbContactName;
    @FXML
    public VBox fx_ReplayPane;
    public VBox fx_vbTopLine;
    public VBox fx_FilterPane;
    public HBox fx_MainButtonsPane;

    private MessageInfo getReplyMessageInfo = null;

    public MyLabel fx_SMSLabel;

    private void openProfile(){
        if(ivcScreenController != null) {
            // This acts as a toggle. If pane 0 is already visible, or setInfoPaneImages(0) returns
            // false, the pane view is closed instead of opening the profile.
            if(currentVisibleInfoPane == 0 || !setInfoPaneImages(0)){
                ivcScreenController.closePaneView();
                return;
            }
            ivcScreenController.openProfile(sessionInfo);
        }
    }

    private void messageTypeSelector(int messageType){
        currentMessageType = messageType;
        // The style classes are reset to the base class first, so selected and unselected never
        // pile up across calls.
        fx_Reply.getStyleClass().clear();
        fx_Reply.getStyleClass().add("dateLabelClass");

        fx_Comment.getStyleClass().clear();
        fx_Comment.getStyleClass().add("dateLabelClass");

        // 0 selects Reply. Any other value selects Comment.
        if(currentMessageType == 0) {
            fx_Reply.getStyleClass().add("selectedClass");
            fx_Comment.getStyleClass().add("unselectedClass");
        }else{
            fx_Comment.getStyleClass().add("selectedClass");
            fx_Reply.getStyleClass().add("unselectedClass");
        }
        getStyledTextArea().ifPresent(styledTextArea -> styledTextArea.createPalaceHolder(currentMessageType));
    }

    public StackPane fx_hbCallTopPaneBackground;
    public AnchorPane fx_hbChatListPane;
    @FXML
    private StackPane fx_lvChatListPane;

    @FXML
    public StackPane fx_vbAvatar;

    public ImageButton fx_ivMoveDown;

    public void addRingtoneMuteState(IRingtoneMuteState iRingtoneMuteState){
        callLinePane.addRingtoneMuteStateStateListener(iRingtoneMuteState);
    }

    public void setRingtoneMuteState(){
        callLinePane.setRingtoneMuteState();
    }

    private int currentVisibleInfoPane = -1;


    public double getChatPaneWidth() {
        return fx_hbChatListPane.widthProperty().get();
    }

    public void clearChatList(){
        // Players are stopped before the list items are dropped.
        stopAllPlayers();
        messageInfos.setAll(new ArrayList<>());
    }

    private IVCScreenController ivcScreenController;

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
    private FadeTransition scrollPaneFadeIn;
    private void fadeInScrollPane() {
        // A running fade is stopped first, so two transitions never drive the opacity at once.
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

    private void addToOldMessages(){
        if(sessionInfo != null){
            getStyledTextArea().ifPresent(styledTextArea -> {
                String message = styledTextArea.getTextString();
                // Only non-empty drafts are kept, so switching away from a blank input leaves no
                // map entry.
                if(!message.isEmpty()) {
                    oldMessages.put(sessionInfo.getSessionId(), message);
                    styledTextArea.clearMessage(null);
                }
            });
        }
    }

    public void removeFromOldMessages(){
        getStyledTextArea().ifPresent(styledTextArea -> {
            // sessionInfo must be non-null here. If no draft was stored, remove returns null and
            // that null goes to clearMessage.
            String message = oldMessages.remove(sessionInfo.getSessionId());
            styledTextArea.clearMessage(message);
        });
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        // Updates for any session other than the one shown are ignored.
        if(equalsCurrentSessionInfo(sessionInfo)) {
            this.sessionInfo = sessionInfo;
            sessionStatus = sessionInfo.getStatus();
            initTopMenu();
        }
    }

    public void openNewChat(SessionInfo currentSessionInfo) throws Exception {
        // For the chat that is already open, only the menu, call line and list are refreshed.
        // Drafts and title stay as they are.
        if (equalsCurrentSessionInfo(currentSessionInfo)) {
            if (!fx_ivTopMenu.isVisible()) {
                initTopMenu();
            }
            addLineInfoPane();
            refreshList(-3);
        } else {
            // This clears the previous chat's subscriptions, file-receiver overlay and refresh
            // flag before any state of the new session is set.
            dispose();
            fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
            setRefreshingList(false);

            ClientSingleton.getInstance().setChatWithTrunks();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setCreateChat start. isChatWithTrunks=" + ClientSingleton.getInstance().isChatWithTrunks());
            // The draft must be saved before sessionInfo is replaced, because it is stored under
            // the outgoing session's id.
            addToOldMessages();
            sessionInfo = currentSessionInfo;
            sessionStatus = currentSessionInfo.getStatus();

            replayMessageInfo = null;
            getReplyMessageInfo = null;
            // The filter pane is taken out here. switchFilterOnStart() then runs for the new
            // session.
            fx_vbTopLine.getChildren().remove(fx_FilterPane);

            initTopMenu();
            initTextAreaMode(sessionInfo);
            setVisibilityOfCallButtons();
            clearReplay();
            initTitle();
            switchFilterOnStart();
            // This runs after sessionInfo points to the new session, so the draft restored is the
            // new session's one, if any.
            removeFromOldMessages();
            setLoadingPreviousMessages(false);
            // The session id is stored as the last visible session.
            ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_SESSION, sessionInfo.getSessionId());
            virtualFlow.requestFocus();
            addLineInfoPane();
            addTrunkInfo();
            print();
        }
    }

    private void addTrunkInfo(){
        List<String> partyNumbers = sessionInfo.getPartyNumbers();
        // Only the first party number is checked for a last call. Without it, or without a
        // non-empty trunk id, the first trunk-info child is dropped.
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

    public void initTextAreaMode(SessionInfo sessionInfo){
        getStyledTextArea().ifPresent(styledTextArea -> {
            // The first matching capability wins. The session's own SMS ability outranks chat,
            // then canMMS() and canSMS().
            if(sessionInfo.canSMS()){
                setActionBottomPane(3);
            }else if(sessionInfo.canChat()){
                setActionBottomPane(0);
            }else if(canMMS()){
                setActionBottomPane(3);
            }else if(canSMS()){
                setActionBottomPane(1);
            }else{
                fx_ButtonsPane.getChildren().clear();
            }

            // The SMS label is shown for non-group SMS sessions, or whenever canSMS() or canMMS()
            // holds.
            if((sessionInfo.canSMS() && !sessionInfo.isGroup()) || canSMS() || canMMS()){
                // A node cannot be added twice to the same JavaFX parent, so it is inserted at the
                // front only when absent.
                if(!fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                    fx_MainButtonsPane.getChildren().add(0, fx_SMSLabel);
                }
            }else{
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }

            // Only dialog type 3 shows the reply/comment selector.
            if(sessionInfo.getDialogType() == 3){
                if(!fx_BottomContainer.getChildren().contains(fx_MessageType)) {
                    fx_BottomContainer.getChildren().add(0, fx_MessageType);
                }
            }else{
                fx_BottomContainer.getChildren().remove(fx_MessageType);
            }

            ClientSingleton.getInstance().setMouseCursor(fx_Reply);
            ClientSingleton.getInstance().setMouseCursor(fx_Comment);
            messageTypeSelector(0);
            styledTextArea.createPalaceHolder(currentMessageType);
        });
    }

    private void addLineInfoPane(){
        LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
        if(lineInfo != null) {
            // The state checks and pane updates run later on the FX thread through runLater.
            // lineInfo is captured at the time of the call.
            ClientSingleton.getInstance().runLater(() -> {
                if (lineInfo.getState() != 2) {
                    callLinePane.setTitle(lineInfo);
                }
                setLineViewState(lineInfo);
                if (lineInfo.getState() == 4) {
                    callLinePane.setConnectCallSet(lineInfo);
                }
            });
        }else{
            // With no line for this session, the call top pane is removed.
            removeCallTopPane();
        }
    }

    private void initScrollPane(){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initScrollPane scrollPane="+scrollPane+ " start ");
        // A rebuild must first detach the old pane's binding, listeners and handlers. Otherwise
        // the discarded pane stays wired to this controller and its events still fire.
        if(scrollPane != null) {
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            // MOUSE_ENTERED is registered with the click handler, so it is removed with that same
            // handler.
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
            scrollPane.removeEventHandler(ScrollEvent.SCROLL, onScroll);
        }
        // Gravity.REAR together with the vertical mirroring below makes the newest items sit at
        // the visible bottom of the list.
        virtualFlow = VirtualFlow.createVertical(
                messageInfos,
                cell -> new ChatCell(this, cell),
                VirtualFlow.Gravity.REAR);

        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());

        fx_lvChatListPane.getChildren().add(0, scrollPane);

        // the list is mirrored vertically
        scrollPane.setScaleY(-1);
        scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
        scrollPane.addEventFilter(ScrollEvent.SCROLL, onScroll);
        scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
        scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);

        virtualFlow.setMaxHeight(Double.MAX_VALUE);
        virtualFlow.setCache(true);
        virtualFlow.setFocusTraversable(false);

        // The previous coordinator is disposed so it stops acting on the flow and scroll pane that
        // were just replaced.
        if (scrollCoordinator != null) {
            scrollCoordinator.dispose();
        }

        // The coordinator gets lookups instead of a copy of the list, so it always reads the
        // current messageInfos.
        scrollCoordinator = new ScrollCoordinator(
                virtualFlow,
                scrollPane,
                id -> getIndexOfMessage(messageInfos, id),
                messageInfos::size,
                this::showScrollButton,
                this::hideScrollButton
        );

        virtualFlow.totalHeightEstimateProperty()
                .addListener((obs, oldH, newH) ->
                        onTotalHeightChanged(obs, oldH, newH));

        scrollPane.heightProperty()
                .addListener((obs, oldH, newH) ->
                        onScrollPaneHeightChanged(obs, oldH, newH));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initScrollPane scrollPane="+scrollPane+ " done ");
    }

    @Override
    public void onCellHeightChanged() {
        // Before initScrollPane() has run there is no coordinator, and height changes are ignored.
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
    private final ChangeListener<Number> onScrollFinished;

    private void removeCallTopPane(){
        // Cover panes are added only if the top pane was actually shown, so repeated calls do not
        // add covers again.
        if(fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)) {
            fx_ivAudioCall.addCoverPane();
            fx_ivVideoCall.addCoverPane();
        }
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
    }

    public void refreshList(){
        // -3 is the default mode also used when reopening the current chat.
        refreshList(-3);
    }

    public void refreshList(int mode){
        // The observer is rebuilt when missing or when the disposables are empty, as they may be
        // after dispose() on a chat switch.
        if(messagesListObserver == null || disposables.size() == 0){
            initMessagesListObserver();
        }
        messagesListObserver.onNext(mode);
    }

    @FXML
    public StackPane fx_spTopPane;
    public StackPane fx_MainStackPane;
    public HBox fx_LoadFileReceiverPane;

    public void clearReplay(){
        replayMessageInfo = null;
        fx_ReplayPane.getChildren().clear();
    }

    private void initTitle(){

        MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);

        fx_lbContactName.setText(myPair.getFirst());
        // The old avatar is removed so exactly one avatar is shown.
        fx_vbAvatar.getChildren().clear();

        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, 15, true);
        fx_vbAvatar.getChildren().add(avatarPane);
        StackPane.setAlignment(avatarPane, Pos.CENTER);
        setState();
    }

    public void setState(){
        ClientSingleton.getInstance().runLater(this::setContactState);
    }

}
