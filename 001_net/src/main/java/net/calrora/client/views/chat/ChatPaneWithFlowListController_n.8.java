package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.spellcheck.SpellChecker;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ChatCellPane;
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
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.mainview.QueueForAction;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable,
                                                  IChatInputTextArea,
                                                  IGUIObservable,
                                                  IChatListCell,
                                                  ICallPanesVisibility,
                                                  ICallLineState {

  private CallLinePane callLinePane;
  private MessageInfoDate lastDay = null;
  /**
   * Window after a meeting start in which an incoming type 23 message opens the meeting.
   */
  private static final long MEETING_AUTO_JOIN_WINDOW_MS = 15_000L;
  private IVCScreenController ivcScreenController;
  private SessionInfo sessionInfo;
  private int sessionStatus = -1;
  private volatile long meetingInitiatedAtMs = 0L;
  private volatile String meetingInitiatedSessionId = null;
  private MyStyledTextArea myStyledTextArea;
  /**
   * Ordered newest first and mixes date headers, image and file groups, and plain messages.
   */
  private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
  /**
   * While true, queued message actions and updates are dropped.
   */
  private boolean isRefreshingList;
  public AnchorPane fx_RootPane;
  @FXML
  private StackPane fx_lvChatListPane;
  private VirtualFlow<MessageInfo, ?> virtualFlow;
  private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
  private ScrollCoordinator scrollCoordinator;
  private FilterManager filterManager;
  private QueueForAction<Pair<Integer, MessageInfo>> queueMessagesForUpdate;
  protected PublishSubject<Integer> messagesListObserver;
  protected CompositeDisposable disposables = new CompositeDisposable();
  private final ChangeListener<Number> onScrollFinished;
  private final EventHandler<MouseEvent> eventHandlerMousePressed;
  private final EventHandler<MouseEvent> eventHandlerMouseClicked;
  private final EventHandler<MouseEvent> eventHandlerMouseReleased;
  private MyContextMenu myContextMenu;
  private MyContextMenu mySendContextMenu;

  private IEmojiController emojiController;

  @Override public void sessionUpdated(SessionInfo sessionInfo) {
    ClientSingleton.getInstance().runLater(() -> {
      ClientSingleton.getInstance().removeLoadingPane();
      getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
        // Here sessionInfo is the parameter and sessionInfo1 the current session; a null id on
        // either side counts as a different session.
        boolean isTheSameSession = sessionInfo1.getSessionId() != null &&
                                   sessionInfo.getSessionId() != null &&
                                   sessionInfo1.getSessionId().equals(sessionInfo.getSessionId());
        // sessionStatus starts at -1, so the first matching update refreshes title, input mode and
        // history unless the status is -1.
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
            // Opens the profile at once when setInfoPaneImages(0) returns true; otherwise closes
            // the pane and reopens it 300 ms later on the GUI thread.
            if (setInfoPaneImages(0)) {
              ivcScreenController.openProfile(sessionInfo);
            } else {
              ivcScreenController.closePaneView();
              TimerExecutor.getInstance().setMyAction(() -> ivcScreenController.openProfile(sessionInfo))
                .startWithDelayInGUIThread(300L);
            }
          }
        }
        // Groups count as one entry and date headers are excluded, so this can differ from the
        // session size even when nothing is missing.
        long count = countMessages();
        if (ClientSingleton.IS_DEBUG_MODE()) {
          ClientSingleton.toLog(
              getClass().getSimpleName(),
              "sessionUpdated sessionInfo = " + sessionInfo + " isTheSameSession=" + isTheSameSession +
                  " sessionInfo.getMessages().size() = " + sessionInfo.getMessages().size() + " countMessages() =" + count
          );
        }
        // Runs only for the current session with a non-empty list whose entry count differs from
        // the session's message count.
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
              // Goes through onMessageReceived, so the message is queued and inserted by the same
              // path as a live one.
              onMessageReceived(sessionInfo, msg);
            }
          }
          // Sent only after reconciliation has queued the missing messages.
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
    checkSessionStatus();
    // Queued actions are dropped while the list is refreshing; every action except 3 needs a
    // message. checkSessionStatus runs even for dropped actions.
    if (isRefreshingList || !(pair.getKey() == 3 ||
        pair.getValue() != null)) return;
    switch (pair.getKey()){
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

  @Override public void onUpdateAvatars() {
    // Action 3 carries no message; the guard in messageAction allows that.
    queueMessagesForUpdate.addToQueue(new Pair<>(3, null));
  }

  @Override public void onMessageRemoved(SessionInfo sessionInfo,
                                         MessageInfo messageInfo) {
    onNext(2, sessionInfo, messageInfo);
  }

  @Override public void onMessageUpdated(SessionInfo sessionInfo,
                                         MessageInfo messageInfo) {
    onNext(1, sessionInfo, messageInfo);
  }

  @Override public void onMessageReceived(SessionInfo sessionInfo,
                                          MessageInfo messageInfo) {
    onNext(0, sessionInfo, messageInfo);
  }

  private void onNext(int type,
                      SessionInfo sessionInfo,
                      MessageInfo messageInfo) {
    // Events for any other session are ignored here and never queued.
    if (equalsCurrentSessionInfo(sessionInfo)) {
      queueMessagesForUpdate.addToQueue(new Pair<>(type, messageInfo));
    }
  }

  private void removeMessage(MessageInfo messageInfo) {
    ClientSingleton.getInstance().runLater(() -> {
      // Scans from the oldest end and stops at the first match, whether a plain entry or a group
      // member.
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
          // withRemoved returns the same instance when the id is not in the group, and the scan
          // then moves on to the next entry.
          if (updated != group) {
            if (updated == null) {
              // The group no longer holds enough images: if one image remains,
              // substitute it as a plain FileInfo entry, otherwise remove the group entry.
              FileInfo remaining = group.getSingleRemaining(messageInfo.getId());
              if (remaining != null) {
                ImageGroupCache.getInstance().removeGroup(group.getGroupId());
                // The slot stays filled, so no date header can have become orphaned here.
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
              messageInfos.set(i, updated);
            }
            return;
          }
        }
      }
    });
  }

  // Scans the neighbourhood of a just-removed index for MessageInfoDate headers
  // and removes those that are the only item left, sit at a list boundary, or are
  // next to another date header.
  private void removeOrphanedDate(int removedIndex) {
    int from = Math.max(0, removedIndex - 1);
    int to   = Math.min(removedIndex, messageInfos.size() - 1);
    for (int i = to; i >= from; i--) {
      if (i < messageInfos.size() && (messageInfos.get(i) instanceof MessageInfoDate)) {
        // With the list emptied, to becomes -1 and the loop does not run; removing the only
        // message of [m, D] leaves [D], and that header is removed.
        boolean isLastDateInChat     = i == 0                    && messageInfos.size() == 1;
        boolean prevIsDateOrBoundary = i == 0                    || (messageInfos.get(i - 1) instanceof MessageInfoDate);
        boolean nextIsDateOrBoundary = i == messageInfos.size()-1 || (messageInfos.get(i + 1) instanceof MessageInfoDate);
        if (isLastDateInChat || prevIsDateOrBoundary || nextIsDateOrBoundary) {
          // Cleared so the next received message creates a fresh date header.
          lastDay = null;
          messageInfos.remove(i);
        }
      }
    }
    // Notify that the session is removed when the list is now empty (non-group sessions only).
    getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
      // SESSION_REMOVED is sent only for non-group sessions whose list has become completely
      // empty.
      if (messageInfos.isEmpty() && !sessionInfo1.isGroup()) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo1);
        ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED, data);
      }
    });
  }

  private void updateMessage(MessageInfo messageInfo) {
    if (isRefreshingList) return;

    // Only visible cells are refreshed; the id must be non-null and every cell node must be a
    // ChatCellPane.
    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        if (messageInfo.getId().equals(chatCellPane.getId())) {
          chatCellPane.updateContent();
        }
      });
    }
  }

  private void updateAvatars() {
    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        chatCellPane.updateAvatar();
      });
    }
  }

  @Override public void refreshCellsBackground() {
    for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
      virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
        ChatCellPane chatCellPane = (ChatCellPane)messageInfoCell.getNode();
        chatCellPane.refreshBackground();
      });
    }
  }

  // Incoming message. The list is ordered newest first (index 0 = newest).
  private void receiveMessage(MessageInfo messageInfo) {

    // Dropped: null messages, messages of another session (a null session id is accepted), type
    // 14, and anything while a filter other than all is active.
    if (messageInfo == null ||
        !((messageInfo.getSessionId() == null) || (messageInfo.getSessionId().equals(sessionInfo.getSessionId()))) ||
        messageInfo.getType() == 14 ||
        !filterManager.isAll()) {
      return;
    }
    // Skip messages that are already in the list.
    long messageTime = messageInfo.getTime();
    // Only top-level ids are compared, so every entry, date headers included, must return a
    // non-null id.
    boolean alreadyExists = messageInfos.stream()
        .map(MessageInfo::getId)
        .anyMatch(id -> id.equals(messageInfo.getId()));
    if (alreadyExists) return;

    // ── Image self-grouping ────────────────────────────────────────────────────
    // Try to prepend a new FileInfo into the head group (or create a new group).
    // If successful the FileInfo is absorbed here and we skip normal insertion.
    if (isGroupableImage(messageInfo) && filterManager.isAll() &&
        ImageGroupBuilder.tryPrependToHead(messageInfos, (FileInfo) messageInfo)) {
      // Computed after the prepend, so it compares against the new head entry.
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
      // The header is stamped 10 ms before the message so it is never newer than it; a message at
      // 1 000 000 gets a header at 999 990.
      MessageInfoDate date = new MessageInfoDate(messageTime - 10);
      messageInfos.add(0, date);  // insert new date header at newest end
      lastDay = date;
    }

    // Auto-join fires only for a type 23 message in the same group session within 15 s of the
    // meeting start; started at 100 000 ms, a message handled at 114 000 joins, one at 116 000
    // does not.
    if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices() &&
        messageInfo.getType() == 23 &&
        meetingInitiatedAtMs > 0 &&
        System.currentTimeMillis() - meetingInitiatedAtMs <= MEETING_AUTO_JOIN_WINDOW_MS &&
        sessionInfo.getSessionId() != null &&
        sessionInfo.getSessionId().equals(meetingInitiatedSessionId)) {
      // Both fields are cleared before opening, so one start opens the meeting at most once.
      meetingInitiatedAtMs = 0;
      meetingInitiatedSessionId = null;
      ClientSingleton.getInstance().openMeeting(messageInfo.getContent(), true);
    }

    // A date header just inserted at the head makes the message count as newest whatever its time,
    // so it always lands at index 0, above its own header.
    boolean isNewest = messageInfos.isEmpty()
        || messageTime >= messageInfos.get(0).getTime()
        || messageInfos.get(0) instanceof MessageInfoDate;

    if (!isNewest) {
      // Older message: insert it before the first real message that is older than it,
      // or at the oldest end if there is none.
      int insertIndex = messageInfos.size(); // default: append at oldest end
      // The message goes before the first real entry that is strictly older, so equal times end up
      // behind existing entries; date headers are skipped when comparing.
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
   * Changes are applied to a copy and the list is replaced once, so listeners see a single change
   * instead of one per file.
   */
  private void flushPendingGroupImages(List<FileInfo> batch) {
    // Work on a separate list and set the result on the list once at the end.
    List<MessageInfo> working = new ArrayList<>(messageInfos);
    ClientSingleton.toLog(this.getClass().getSimpleName(), "batch = " + batch);
    for (FileInfo newFi : batch) {
      // The first real entry is the newest non-header one; a new file joins it only when that
      // entry is an image group or a groupable image.
      MessageInfo firstReal = getFirstRealMessageFrom(working);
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

  /**
   * Returns null when the list is empty or holds only date headers.
   */
  private MessageInfo getFirstRealMessageFrom(List<MessageInfo> list) {
    for (MessageInfo mi : list) {
      if (!(mi instanceof MessageInfoDate)) return mi;
    }
    return null;
  }

  /**
   * Same as above, but searched from the oldest end.
   */
  private MessageInfo getLastRealMessageFrom(List<MessageInfo> list) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (!(list.get(i) instanceof MessageInfoDate)) return list.get(i);
    }
    return null;
  }

  /**
   * Returns -1 when the id is absent; every entry must have a non-null id.
   */
  private int findIndexByIdIn(List<MessageInfo> list, String id) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).getId().equals(id)) return i;
    }
    return -1;
  }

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

  private void showCallContextMenu(MouseEvent mouseEvent,
                                   EventHandler<MouseEvent> eventAction) {
    // The previous menu is hidden and cleared first, so at most one call menu is shown.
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
    // Same as above for the send menu.
    hideSendContextMenu();
    mySendContextMenu = new MyContextMenu();
    mySendContextMenu.setWithSelection(false);
    mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"),
        eventSend -> _lambda$showSendContextMenu$147(text, eventSend));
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

  public void invalidateChatView() {
    if (SpellChecker.getInstance().isReady()) {
      // Spell checking is switched off while the text area is still referenced; the field is
      // nulled right after.
      myStyledTextArea.enableSpellCheck(false);
    }
    myStyledTextArea = null;
    // Flow disposal, listener removal and emoji release happen only when a scroll pane was built.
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
      // Nulled so receiveMessage's null checks skip scrolling after the view is invalidated.
      scrollCoordinator = null;
    }
    dispose();
    callLinePane.clearCallLinePane();
    // The root pane is released last, after the call line and subscriptions are cleared;
    // callLinePane must be non-null here.
    ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
  }

  private void initMessagesListObserver() {
    ClientSingleton.toLog(this.getClass().getSimpleName(), "initMessagesListObserver start");
    messagesListObserver = PublishSubject.create();
    // Bursts collapse to the last value after 150 ms of quiet; switchMap drops the result of an
    // older value once a newer one arrives, and only the subscriber runs on the JavaFX thread.
    disposables.add(
      messagesListObserver
        .debounce(150L, TimeUnit.MILLISECONDS)
        .switchMap(mode -> _lambda$initMessagesListObserver$149(mode))
        .doOnNext(pair -> _lambda$initMessagesListObserver$151((Pair) pair))
        .observeOn(JavaFxScheduler.platform())
        .subscribe(pair -> _lambda$initMessagesListObserver$153((Pair) pair), Throwable::printStackTrace));
  }

}
