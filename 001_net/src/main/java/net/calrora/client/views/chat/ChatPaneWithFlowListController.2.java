package net.calrora.client.views.chat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.statespane.StatesPane;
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
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller for the chat pane: top bar with contact, state and call buttons, a virtualized
 * message list and the input pane, with one draft of input text kept per session.
 */
public class ChatPaneWithFlowListController implements
        Initializable,
        IChatInputTextArea,
        IGUIObservable,
		IChatListCell,
        ICallPanesVisibility,
        ICallLineState {
    public HBox fx_MessageType;			//MessageInfo mode selector.(chat by default)
	public Label fx_Reply;				//Reply text
	public Label fx_Comment;			//Comment text
	public HBox fx_BottomContainer;		//Container for for mode defining text and bottom input pane.

    private CallLinePane callLinePane;

    //Unsent input text per session id
    private final Map<String, String> oldMessages = new HashMap<>();
    //MessageInfo for edit.If set. TextEditLabel appear over send button
    private MessageInfo messageEdited;

    //VideoCall controller
    private IVCScreenController ivcScreenController;

    //Contact info and status
    private SessionInfo sessionInfo;
    /**
     * -1 until a session is opened.
     */
    private int sessionStatus = -1;

    //State for buttons "audio call", "video call"
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false,"isSimpleViewMode");

    //MessageInfo for answer
    private MessageInfo replayMessageInfo = null;
    private MessageInfo getReplyMessageInfo = null;

	//Virtual flow elements for chat list
	private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
	private VirtualFlow<MessageInfo, ?> virtualFlow;
	private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
	protected PublishSubject<Integer> messagesListObserver;
    protected CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * -1 until a message type is selected.
	 */
	private int currentMessageType = -1;

    //States info elements
	private StatesPane statesPane;
	private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> _lambda$new$0(observable,oldValue,newValue);
	private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> _lambda$new$1(event);
	private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> _lambda$new$2(event);
	private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> _lambda$new$3(event);
	public StackPane fx_MainStackPane;
	public HBox fx_ButtonsPane;
	public StackPane fx_hbCallTopPaneBackground;
	public HBox fx_LoadFileReceiverPane;
	public AnchorPane fx_hbChatListPane;

    //From SceneBuilder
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
    public StackPane fx_vbAvatar;
	public ImageButton fx_ivMoveDown;
	public VBox fx_vbTopLine;
	public VBox fx_FilterPane;
	public HBox fx_MainButtonsPane;
	public MyLabel fx_SMSLabel;
	public BorderPane fx_MainChatPane;
	public VBox fx_vbTitle;
	public HBox fx_hbMutePane;
	public HBox fx_CallButtonsPane;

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
		// Players are stopped before the messages go, so no audio keeps playing for cells that no
		// longer exist.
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
        // Before any session is open there is no id to store a draft under.
        if (sessionInfo!=null){
            getStyledTextArea().ifPresent(styledTextArea -> {
                String message = styledTextArea.getTextString();
                // Empty input stores nothing, so the map holds no entry for a session left with an
                // empty input.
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
		getStyledTextArea().ifPresent(styledTextArea -> {
			// The entry is removed, so a draft is restored only once; when no draft was saved,
			// message is null.
			String message = oldMessages.remove(sessionInfo.getSessionId());
			styledTextArea.clearMessage(message);
		});
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
    	// Accepted only when equalsCurrentSessionInfo agrees; otherwise the call changes nothing.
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

		// Reopening the shown session keeps the draft, the reply and the input mode; only the top
		// menu (if hidden), the call pane and the list are refreshed.
		if(equalsCurrentSessionInfo(sessionInfo)){

			if (!fx_ivTopMenu.isVisible()){
				initTopMenu();
			}

			addLineInfoPane();
			refreshList(-3);
			return;
		}

		dispose();
        // The file drop overlay left from the previous session is removed before the new one
        // loads.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        setRefreshingList(false);
        ClientSingleton.getInstance().setChatWithTrunks();
        ClientSingleton.toLog(getClass().getSimpleName(),"setCreateChat start. isChatWithTrunks="+ClientSingleton.getInstance().isChatWithTrunks());
		// Must run while sessionInfo still holds the previous session, so the unsent draft is
		// stored under the old session id; moving it below the assignment would file the draft
		// under the new session.
		addToOldMessages();
        this.sessionInfo = sessionInfo;
        sessionStatus = sessionInfo.getStatus();
        // Reply state of the previous session must not carry over to the new one.
        replayMessageInfo = null;
        getReplyMessageInfo = null;
		fx_vbTopLine.getChildren().remove(fx_FilterPane);
		initTopMenu();
        initTextAreaMode(sessionInfo);
		setVisibilityOfCallButtons();
        clearReplay();
        initTitle();
        switchFilterOnStart();
        // Runs after sessionInfo is replaced, so it restores the draft saved for the newly opened
        // session, not the one just left.
        removeFromOldMessages();
        setLoadingPreviousMessages(false);
	    // Stored so the last visible session can be looked up later.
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
    	getStyledTextArea().ifPresent(styledTextArea -> {
			// Checks run in order and the first match picks the pane, so a session that can both
			// SMS and chat gets mode 3.
			if (sessionInfo.canSMS()){				//Session is SMS
				setActionBottomPane(3);	//Render SMS pane.
			}
			else if (sessionInfo.canChat()){		//Session is chat
				setActionBottomPane(0);
			}
			else if (canMMS()){						//Session is MMS
				setActionBottomPane(3);
			}
			else if (canSMS()) {
				setActionBottomPane(1);
			}
			else {									//Can't send sms or message
				fx_ButtonsPane.getChildren().clear();
			}

			// The SMS label is shown for non-group SMS sessions, or when canSMS() or canMMS() is
			// true regardless of the session.
			if ((sessionInfo.canSMS() && !sessionInfo.isGroup()) || canSMS() || canMMS()){
				// JavaFX rejects adding a node that is already a child, so each add is guarded by
				// contains.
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
			messageTypeSelector(0);

			// The placeholder is built from currentMessageType as it stands after
			// messageTypeSelector(0).
			styledTextArea.createPalaceHolder(currentMessageType);
		});
    }

	private void addLineInfoPane() {
		LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
		// Without line info the call top pane is removed; with it, pane updates are queued through
		// runLater.
		if (lineInfo != null){
			ClientSingleton.getInstance().runLater(() -> {
				// Titles are not set in state 2, and the connected-call set is applied only in
				// state 4.
				if (lineInfo.getState() != 2)
					callLinePane.setTitles(lineInfo);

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
		ClientSingleton.toLog(getClass().getSimpleName(),"initScrollPane scrollPane="+scrollPane+" start ");

		// When the list is rebuilt, the old pane's height binding, scroll listener and mouse
		// handlers are removed first; each removal must match an add below, or the old pane stays
		// attached to this controller.
		if (scrollPane!=null){
			scrollPane.prefHeightProperty().unbind();
			fx_lvChatListPane.getChildren().remove(scrollPane);
			scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
			scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
		}
		// The cell factory reads the scrollPane field each time a cell is created, not now, so
		// cells created after the next line get the new pane rather than the old one or null.
		virtualFlow = VirtualFlow.createVertical(messageInfos, messageInfo -> new ChatCell(scrollPane,this,messageInfo), VirtualFlow.Gravity.REAR);
		scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER,ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());
		// Index 0 puts the list at the bottom of the stack, so later children of fx_lvChatListPane
		// draw over it.
		fx_lvChatListPane.getChildren().add(0,scrollPane);
		scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
		scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED,eventHandlerMouseClicked);
		scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED,eventHandlerMouseClicked);
		scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED,eventHandlerMousePressed);
		scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED,eventHandlerMouseReleased);
		virtualFlow.totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> _lambda$initScrollPane$25(observable,oldValue,newValue));
		ClientSingleton.toLog(getClass().getSimpleName(),"initScrollPane scrollPane="+scrollPane+" done ");
	}

	public void setRefreshingList(boolean refreshingList) {
		isRefreshingList = refreshingList;
	}

	public void chatFireScrollEvent(ScrollEvent scrollEvent) {
		virtualFlow.fireEvent(scrollEvent);
	}

	private void removeCallTopPane() {
		// Cover panes are added only when the call pane was actually showing, so repeated calls do
		// not add them again.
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
		refreshList(-3);
	}

	public void refreshList(int mode){
    	// When no observer exists or disposables holds no subscription, the observer is rebuilt
    	// before emitting, so the mode is not pushed into a subject with nothing attached.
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

        boolean isVisibility = true;
		boolean isTrunkSession;
		// No contact state is shown for group, channel or public sessions, status above 3, or more
		// than one party.
		if ((sessionInfo.isGroup() || sessionInfo.isChannel() || sessionInfo.isPublic()) ||
            (sessionInfo.getStatus()>3) ||
            (sessionInfo.getParties()!=null && sessionInfo.getParties().size()>1)) {
			isVisibility = false;
		}
		else {
			Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
			if (oContactInfo.isPresent()){
				// A contact state of -1 also hides the state line.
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

		boolean check = false;
		// The property may be absent, which counts as false; a stored value that is not a Boolean
		// throws ClassCastException here.
		if (sessionInfo.getProperty("nodisturb") != null) {
			check = (boolean) sessionInfo.getProperty("nodisturb");
		}
        String title = ClientSingleton.getInstance().getString("group_mute");
		fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute":"group_mute"),title);

		// The mute line replaces the state line while the session is muted.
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
		// A non-empty second name marks a trunk session; its name replaces the state text and the
		// status icon is taken out, even if the state line was hidden above.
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

		// Without an input pane the bottom pane is removed and file drops are switched off.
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
			// onDragOver serves as the marker that the drop handlers are installed, so they are
			// set once rather than on every call.
			if ((fx_LoadFileReceiverPane).getOnDragOver() == null){
				fx_LoadFileReceiverPane.setOnDragOver(this::onDragOver);
				fx_LoadFileReceiverPane.setOnDragDropped(this::onLoadFileDragDropped);
				fx_LoadFileReceiverPane.setOnMouseReleased(this::_lambda$setContactState$26);
				fx_LoadFileReceiverPane.setOnDragExited(this::onLoadFileDragExited);
				fx_MainStackPane.setOnDragEntered(this::onLoadFileDragEntered);
			}
		}
    }

    private void setVisibilityOfCallButtons() {
		fx_ivVideoCall.setVisible(ClientSingleton.getInstance().canVideo(sessionInfo));
		// Group sessions with dialog type 3 always show the audio button, whatever canMakeCall
		// returns.
		if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3)
			fx_ivAudioCall.setVisible(true);
		else if (sessionInfo.isGroup() && !sessionInfo.canMakeCall())
			fx_ivAudioCall.setVisible(false);
		else
			fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
		// Both buttons are taken out and only the visible ones put back, video before audio, so
		// hidden buttons take no space.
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
		messageEdited = null;
		fx_EditPane.getChildren().clear();
	}

	/**
	 * Clear InputPane.Set InputPane to standard height
	 */
	@Override
	public void clearMessagePane(int height){
		ClientSingleton.getInstance().runLater(() -> onClearMessagePane(height));
	}

	private void onClearMessagePane(int height){
		// The pane is 8 above the given height; height 40 gives 48.
		int heightPane = height + 8;
		fx_InputPane.setMinHeight(heightPane);
		fx_InputPane.setMaxHeight(heightPane);
		fx_ChatBottomPane.setMinHeight(heightPane);
		// CSS and layout run at once so the new height takes effect before the next pulse.
		fx_InputPane.applyCss();
		fx_InputPane.layout();
	}


}
