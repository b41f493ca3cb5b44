package net.calrora.client.views.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupCache;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupCache;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.tabs.UpdateLists;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n  implements Initializable,
		IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

	private SessionInfo sessionInfo;

    private MyStyledTextArea myStyledTextArea;

    private MessageInfo getReplyMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private boolean isRefreshingList;

    private VirtualFlow<MessageInfo, ?> virtualFlow;

    private MaxSizedContextMenu mentionMenu;

    private ScrollCoordinator scrollCoordinator;

    private FilterManager filterManager;

	private boolean nowTyping;
	private String typingText = "";
	private Timer timer;
	private TimerTask typingTimerTask;

    public StackPane fx_MainStackPane;

    public HBox fx_LoadFileReceiverPane;

    @FXML
    public AnchorPane fx_InputPane;

    @FXML
    private StackPane fx_lvChatListPane;

    private void addMessageTextPane() {
		// The input area is built only once; later calls return at once.
		if (myStyledTextArea != null) return;
		myStyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) ->
				_lambda$addMessageTextPane$48(observable, oldValue, newValue));
		myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$addMessageTextPane$49(event));


		myStyledTextArea.setAutoHeight(true);
		myStyledTextArea.addInputMap();

		VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);

		fx_InputPane.getChildren().clear();
		fx_InputPane.getChildren().add(virtualizedScrollPane);
		fx_InputPane.widthProperty().addListener((obs, oldWidth, newWidth)
				-> _lambda$addMessageTextPane$50(obs, oldWidth, newWidth));

		// The width is fixed here only if the pane is already laid out. Otherwise the width
		// listener sets it.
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
		resizeParent(0, 1);
		myStyledTextArea.textProperty().addListener((observable, oldValue, newValue)
				-> _lambda$addMessageTextPane$51(observable, oldValue, newValue));

	}

	private void insertMention(MenuItem source) {
		if (source == null) return;

		ContactInfo contact = (ContactInfo) source.getUserData();

		// The flag stays true while the text is edited here. The finally block resets it even if
		// the insert throws.
		suppressMentionListener = true;
		try {
			int caret = myStyledTextArea.getCaretPosition();
			String text = myStyledTextArea.getText();

			// ищем @...
			int at = -1;
			// Scans back from the caret for '@' and gives up at a space or newline. For "hi @al"
			// with the caret at 6, at becomes 3 and the range 3..6 is replaced by the mention.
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
			suppressMentionListener = false;
		}
	}

	private boolean suppressMentionListener = false;

	private void typingEnd() {
		// "typing false" is sent through TimerExecutor. The local flags and the timer are reset
		// right away.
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

	private void updateTyping() {
		// Only one timer exists at a time; calls made while it runs do nothing.
		if (timer == null) {
			timer = new Timer();
			typingTimerTask = new TimerTask() {
				@Override
				public void run() {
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
				}
			};
			// The first check runs after 50 ms, then every 4 s. A changed text sends "typing true"
			// once per burst. An unchanged text calls typingEnd, which cancels this timer so the
			// next updateTyping starts a new one.
			timer.scheduleAtFixedRate(typingTimerTask, 50, 4000);//пауза 4 с
			ClientSingleton.toLog(getClass().getSimpleName(), "updateTyping  done = " + timer);
		}
	}

    public void onDragDropped(DragEvent event) {
		Dragboard db = event.getDragboard();
		if (db.hasFiles()) {
			// The file list is copied before the loop runs in the background.
			List<File> files = new ArrayList<>(db.getFiles());
			TimerExecutor.getInstance().start(() -> {
				for (File file : files) {
					sendFile(file);
				}
			});
		}
		// The drop is reported complete even when the dragboard held no files.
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
		// Only file drags are accepted; anything else is consumed.
		if (db != null && db.hasFiles()) {
			event.acceptTransferModes(TransferMode.ANY);
		} else {
			event.consume();
		}
	}

	private void onLoadFileDragEntered(DragEvent dragEvent) {
		// The pane is added only once, because JavaFX rejects a node that is already a child of
		// the same parent.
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

	private boolean initMentionMenu(String prefix) {

		List<ContactInfo> contactInfoList;

		// A null or empty prefix lists every user party. Otherwise the match is a case-insensitive
		// prefix of toString. Both lists are sorted.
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
		// With no match, the menu is hidden and false is returned so the caller shows nothing.
		if (contactInfoList.isEmpty()) {
			if (mentionMenu != null) {
				if (mentionMenu.isMenuShowing())
					mentionMenu.getItems().clear();
				mentionMenu.hide();
			}
			return false;
		}
		// The menu is built once and reused. Later calls only clear its items.
		if (mentionMenu == null) {
			mentionMenu = new MaxSizedContextMenu();
			mentionMenu.setMaxHeight(300);
			mentionMenu.setMinWidth(200);
			mentionMenu.setOnAction(event -> _lambda$initMentionMenu$56(event));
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
			label.setOnMousePressed(event -> _lambda$initMentionMenu$57(item, event));
			mentionMenu.getItems().add(item);
		}
		mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25, myStyledTextArea.getCaretPositionY());
		return true;
	}

	public void contactStateChanged(ContactInfo contactInfo) throws Exception {
		SessionInfo sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId(
				ClientSingleton.getInstance().getUserID(contactInfo));
		// The state is refreshed when the contact's own session is current, or when the current
		// session has a single party with the same user id.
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

    private File lastChosedDir = null;

    private void sendChatFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
		if (lastChosedDir == null)
			lastChosedDir = new File(ClientSingleton.getUserHomeDir());
		fileChooser.setInitialDirectory(lastChosedDir);
		Stage stage = (Stage) fx_lvChatListPane.getScene().getWindow();
		List<File> files = fileChooser.showOpenMultipleDialog(stage);
		// A cancelled dialog returns null or an empty list, and nothing is sent.
		if (files == null || files.isEmpty()) return;
		TimerExecutor.getInstance().start(() -> {
			for (File file : files) {
				// The last chosen folder follows each sent file, so the next dialog opens there.
				lastChosedDir = file.getParentFile();
				try {
					sendFile(file);
				} catch (Exception e) {
					// A failing file shows an alert and the loop goes on with the next one.
					e.printStackTrace();
					MyUtils.showAlert(e.getMessage());
				}
				try {
					// A short pause of 20 ms separates consecutive sends.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
	}

	public void messagesLoaded(List<MessageInfo> messageInfoList, String lastAction) {

		ClientSingleton.getInstance().setLastAction("");
		final boolean isReloadAllList = lastAction.startsWith("All");
		int ind = lastAction.indexOf("$;$");
		AtomicReference<String> messageId = new AtomicReference<>("");
		// The id is taken only when more than five characters follow the separator's start, so at
		// least three follow "$;$". For example, "All$;$abc" gives ind 3 and length 9 > 8, so the
		// id is "abc". "All$;$ab" leaves the id empty.
		if (ind != -1 && lastAction.length() > ind + 5)
			messageId.set(lastAction.substring(ind + 3));
		ClientSingleton.toLog(getClass().getSimpleName(), "isReloadAllList " + isReloadAllList + " messagesLoaded messageId=" + messageId);

		Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(
				messageInfoList, messageInfos);

		List<MessageInfo> messageInfoNodeList = pair.getValue();

		// Grouping runs only under the "all" filter. Each group is also put in its cache so cells
		// can find it by object.
		if (Constants.IMAGE_GROUPING_ENABLED && filterManager.isAll()) {
			List<MessageInfo> grouped = ImageGroupBuilder.buildDisplayList(messageInfoNodeList);
			// The list is refilled in place, not reassigned, because the runLater lambda below
			// captures this same list and needs it effectively final.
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

		// With no id in lastAction, the first visible message becomes the anchor. Its position is
		// kept across the insert.
		if (messageId.get().isEmpty()) {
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
		// The list changes only inside runLater. The anchor above is read from the list as it
		// stood before this batch.
		ClientSingleton.getInstance().runLater(() -> messageInfos.addAll((messageInfoNodeList)));

		if (!messageId.get().isEmpty()) {
			scrollCoordinator.requestKeepPosition(messageId.get());
			showProgressIndicator(false);
		}
	}

	public void messagesLoaded(List<MessageInfo> messageInfoList) {
		// While a refresh is running, the batch is dropped. The loading flag is still cleared so
		// it does not stay set.
		if (isRefreshingList) {
			setLoadingPreviousMessages(false);
			return;
		}
		// A pending reply message forces a full refresh instead of merging the batch.
		if (getReplyMessageInfo == null) {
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
				// The first visible message is captured before the batch is added, so its position
				// can be restored afterwards.
				AtomicReference<MessageInfo> lastMessage = new AtomicReference<>(null);
				try {
					int fvi = virtualFlow.getFirstVisibleIndex();
					if (fvi >= 0 && fvi < messageInfos.size()) {
						lastMessage.set(messageInfos.get(fvi));
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				int size = messageInfos.size();
				int firstVisibleIndex = virtualFlow.getFirstVisibleIndex();

				// Merging by time needs at least three rows already shown, since size - 1 > 1.
				if (!messageInfoNodeList.isEmpty() && messageInfos.size() - 1 > 1) {

					MessageInfo lastMessageInfo0 = messageInfoNodeList.get(messageInfoNodeList.size() - 1);
					MessageInfo lastMessageInfo1 = messageInfos.get(messageInfos.size() - 1);
					ClientSingleton.toLog(getClass().getSimpleName(),
							"messagesLoaded  lastMessageInfo0 : " + (lastMessageInfo0.getTime() - lastMessageInfo1.getTime()));
					// If the batch's last item is newer than the last shown row, the batch is
					// appended from its end backwards without date cells. Otherwise the batch is
					// reversed and appended whole, date cells included.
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
				setLoadingPreviousMessages(false);
				ClientSingleton.toLog(getClass().getSimpleName(),
						"messagesLoaded  messageInfos : " + messageInfos.size() + " lastMessage.get()=" + lastMessage.get());
				// The position is kept only when the anchor has an id.
				if (lastMessage.get() != null && lastMessage.get().getId() != null)
					scrollCoordinator.requestKeepPosition(lastMessage.get().getId());
			} else {
				refreshList(-1);
			}
		} else {
			refreshList(-1);
		}
	}
}
