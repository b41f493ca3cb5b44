package net.calrora.client.views.chat;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController 
implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState
{
	private MessageInfo messageEdited;
	public static int currentFilter = 0;
	private SessionInfo sessionInfo;
	private MyStyledTextArea myStyledTextArea;
	
	private MessageInfo replayMessageInfo = null;
	private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
	private VirtualFlow<MessageInfo, ?> virtualFlow; 
	private MaxSizedContextMenu mentionMenu;
    private int currentMessageType = -1;
	
    public StackPane fx_MainStackPane;
    public HBox fx_LoadFileReceiverPane;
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
    public VBox fx_vbTopLine;
    public TextFieldWithSearch fx_FilterSearch;
	public ImageButton fx_FilterAll;
	public ImageButton fx_FilterStar;
	public ImageButton fx_FilterCalls;
	public ImageButton fx_FilterLinks;
	public ImageButton fx_FilterFiles;
	public VBox fx_FilterPane;
	public HBox fx_MainButtonsPane;
	public MyLabel fx_SMSLabel;

	
	@Override
	public void sendMessage(String message) {
		checkSessionStatus();

        if (messageEdited != null) {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
			{
				messageEdited.setContent(message, messageEdited.getType());
				
				if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited))
				{
					// Cached link previews are keyed "<messageId>_<linkIndex>", e.g. id "m1" with
					// two links clears "m1_0" and "m1_1".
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
			// An empty or ".." message is dropped, and the emoji pane and height reset below are
			// skipped.
			if (message.isEmpty() || "..".equals(message))
			{
				return;
			}
			// A session without an id is created by this send.
			if (sessionInfo.getSessionId() == null)
				ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);

			// While the SMS label is shown, text goes out as SMS/MMS instead of chat.
			if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel))
			{
				ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms");
				AudioCaller.sendSmsMms(sessionInfo, message, false);
			}
			else
			{
				// Mentions are read now, before the delayed task runs and the input may change.
				List<String> mentions = myStyledTextArea.getMentionsList();
				ClientSingleton.toLog(this.getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);

				TimerExecutor.getInstance().start(() -> {
					// A reply cancelled by emptying the reply pane sends a plain message.
					// Otherwise replayMessageInfo, possibly null, is passed along.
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

		if (!fx_EmojiPane.getChildren().isEmpty())
			fx_EmojiPane.getChildren().clear();
		
		getStyledTextArea().ifPresent(flow -> flow.setAutoHeight(true));
	}

	@Override
	public void sendFile(File file) {
		// Chat takes precedence over MMS; when neither is allowed, nothing is sent.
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
		// The field is set at once; the UI change is queued on the GUI thread and drops any edit
		// in progress, so edit and reply are not shown together.
		replayMessageInfo = messageInfo;

		ClientSingleton.getInstance().runLater(() -> {
			clearEditedMessage();
			setReplayMessagePane(messageInfo, false);
			fx_ChatBottomPane.layout();
		});
	}

	@Override
	public void getReplayMessage(MessageInfo reqMessageInfo, boolean isFindMessage) {
		// Any active filter is reset to "all" and the filter pane removed, because the target
		// message may be hidden by the filter.
		if (currentFilter != 0) 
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
			boolean isFind = sessionInfo.getMessages().stream().anyMatch(messageInfo -> messageInfo.getId().equals(reqMessageInfo.getId()));
			ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage isFind " + isFind + " isFindMessage=" + isFindMessage);

			if (isFind)
			{
				// If the unfiltered list already holds the message, it is kept as is. Otherwise
				// the full list is rebuilt in reverse order and the index is taken from that new
				// list.
				if (currentFilter == 0 && (i = getIndexOfMessage(messageInfos, reqMessageInfo)) != -1)
				{
					ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage 1");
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

				// currentFilter is static, so this reset applies to every instance of this
				// controller.
				currentFilter = 0;
			}
			else
			{
				currentFilter = 0;
				ClientSingleton.toLog(this.getClass().getSimpleName(), "getReplayMessage 3");
				// The message is not in the session yet, so older messages are loaded until it
				// appears.
				getPreviousMessages(reqMessageInfo, true);
			}
	    }
	}

	public void findAfterSearch(MessageInfo reqMessageInfo) 
	 {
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
		if (i != -1)
		{
			final int index = virtualFlow.getLastVisibleIndex();
			// The default wait is 200 ms. Past 20 rows it is 5 ms per row, e.g. 100 rows from the
			// last visible row waits 500 ms.
			AtomicInteger delay = new AtomicInteger(200);

			if (Math.abs(i - index) > 20)
				delay.set(Math.abs(i - index) * 5);
			ClientSingleton.toLog(this.getClass().getSimpleName(), "findAfterSearch delay=" + delay + " i=" + i + " index=" + index);
			TimerExecutor.getInstance().setMyAction(() -> virtualFlow.showAsFirst(i))
					.startWithDelayInGUIThread(delay.get());
		}
	}

    /**
     * Returns the first index whose id matches, or -1.
     */
    private int getIndexOfMessage(List<MessageInfo> list, MessageInfo reqMessageInfo) {
		return IntStream.range(0, list.size())
				.filter(i -> list.get(i).getId().equals(reqMessageInfo.getId()))
				.findFirst()
				.orElse(-1);
	}

	private int getIndexOfMessage(ObservableList<MessageInfo> list, String messageId) {
		return IntStream.range(0, list.size())
				.filter(i -> list.get(i).getId().equals(messageId))
				.findFirst()
				.orElse(-1);
	}

    @Override
	public boolean isReplyMode() {
		// Channels never offer reply mode.
		return sessionInfo != null && !sessionInfo.isChannel() && (canSMS() || canMMS() || sessionInfo.canChat());
	}
	
	private void addMessageTextPane()
	{
		// The input area is built only once; later calls do nothing.
		if (myStyledTextArea == null) {
			myStyledTextArea = new MyStyledTextArea(
					this,
					(observable, oldValue, newValue) ->
							_lambda$addMessageTextPane$41(observable, (Boolean) oldValue, (Boolean) newValue));

			myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$addMessageTextPane$42((KeyEvent) event));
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
	
			myStyledTextArea.textProperty().addListener((observable, oldValue, newValue) -> _lambda$addMessageTextPane$43(observable, oldValue, newValue));
		}
	}

	public void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;

            // Files are sent one by one with a 20 ms pause between them.
            for (File file : db.getFiles()) {
				try {
					sendFile(file);
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }
        // The drop is reported as completed even when it held no files.
        event.setDropCompleted(true);
        event.consume();
    }

    public void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
            // Only file drags are accepted, and only as a copy.
            event.acceptTransferModes(TransferMode.COPY);
        } else {
            event.consume();
        }
    }
    
    
    
    
	private void onLoadFileDragEntered(DragEvent dragEvent) {
		// The check keeps the overlay from being added twice, since JavaFX rejects a duplicate
		// child.
		if (!fx_MainStackPane.getChildren().contains(fx_LoadFileReceiverPane)) {
			fx_MainStackPane.getChildren().add(fx_LoadFileReceiverPane);
		}
	}

	private void onLoadFileDragExited(DragEvent dragEvent) {
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
	}

	private void onLoadFileDragDropped(DragEvent dragEvent) {
		fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
		onDragDropped(dragEvent);
	}

	private boolean initMentionMenu(String mentionFilterString) {
		List<ContactInfo> contactInfoList;

		// Matching is a case-insensitive substring test on the contact text; only user parties are
		// listed, sorted.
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

		// With no matches the menu is hidden and false is returned.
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

		// The menu is created on first use, then only its items are replaced.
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
			menuItem.setOnAction(event -> _lambda$initMentionMenu$45(menuItem, (ActionEvent) event));
			mentionMenu.getItems().add(menuItem);
		}

		// Shown 25 px to the right of the caret.
		mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25, myStyledTextArea.getCaretPositionY());

		return true;
	}

	public void contactStateChanged(ContactInfo contactInfo) 
	{
		SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
		
		// The state is refreshed only when the contact's session is the one shown; both session
		// ids must be non-null.
		if (sessionInfo != null && sessionInfo.getSessionId() != null)
		{
			getCurrentSessionInfo().ifPresent(currentSession -> {
				if (currentSession.getSessionId() != null && sessionInfo.getSessionId().equals(currentSession.getSessionId()))
					setState();	
			});
		}
	}
	

	private void sendChatFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
		fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));

		Stage stage = (Stage)fx_lvChatListPane.getScene().getWindow();
		File file = fileChooser.showOpenDialog(stage);
		if (file != null)
		{
			String fileName = file.getName();
			// The whole file is read before sending, so an unreadable file raises an alert instead
			// of being sent.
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

	/**
	 * A lastAction that starts with "All" replaces the whole list; any other value prepends the
	 * loaded older messages at index 0. Clearing it first keeps the marker from being read again
	 * on a later load.
	 */
	public void messagesLoaded(List<MessageInfo> messageInfos, String lastAction) {
		ClientSingleton.getInstance().setLastAction("");
		
		boolean isReloadAllList = lastAction.startsWith("All");
		// The text after "$;$" is the id of the message to scroll to; at least three characters
		// must follow the marker, e.g. "All…$;$abc" yields "abc".
		int ind = lastAction.indexOf("$;$");
		AtomicReference<String> messageId = new AtomicReference<>("");
		if (ind != -1 && lastAction.length() > ind + 5)
			messageId.set( lastAction.substring(ind + 3) );

		ClientSingleton.toLog(this.getClass().getSimpleName(), "isReloadAllList " + isReloadAllList + " messagesLoaded messageId=" + messageId);

		Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(messageInfos);
		List<MessageInfo> messageInfoNodeList = pair.getValue();

		// With no target id, the message at the top of the view becomes the anchor, so the view
		// stays on it after older messages are added above.
		if (messageId.get().isEmpty())
		{
			int firstVisibleIndex = virtualFlow.getFirstVisibleIndex();
			MessageInfo lastMessage = firstVisibleIndex >= 0 && this.messageInfos.size() > firstVisibleIndex ? this.messageInfos.get(firstVisibleIndex) : null;
			if (lastMessage != null)
				messageId.set( lastMessage.getId() );
		}

		ClientSingleton.toLog(this.getClass().getSimpleName(), "messagesLoaded isLoadingPreviousMessages=" +isLoadingPreviousMessages() + " messageInfos="+this.messageInfos.size() + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex() + " messageId="+messageId);
		// The list is changed on the GUI thread; the scroll below waits 1000 ms so it runs after
		// that change has been applied.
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
								// The progress indicator is hidden here, after the scroll, and
								// only when a target id exists.
								showProgressIndicator(false);
							})
					.startWithDelayInGUIThread(1000);

		}
    }

}
