package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupCache;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupCache;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable,
        IChatListCell, ICallPanesVisibility, ICallLineState {

    private SessionInfo sessionInfo;

    private MessageInfo getReplyMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;

    private double draggedLayoutY = -1;

    // Coordinator for scroll requests
    private ScrollCoordinator scrollCoordinator;
    private FadeTransition scrollPaneFadeIn;

    private FilterManager filterManager;

    protected PublishSubject<Integer> messagesListObserver;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private final PublishSubject<FileInfo> groupImageSubject = PublishSubject.create();
    private INewMessagesNotification iNewMessagesNotification;
    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private PublishSubject<Boolean> getMessagesObserver;
    private IEmojiController emojiController;
    private PublishSubject<Integer> resizeObserver;


    private void onPreviousMessagesRequest() {
        // No fetch is queued while the last action contains MESSAGES_LOADED.
        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED)) return;
        // The subject is created on first use, and again after dispose() has nulled it, so the
        // subscription is added to the current CompositeDisposable.
        if (loadingPreviousMessagesObserver == null) {
            initLoadPreviousMessages();
        }
        loadingPreviousMessagesObserver.onNext(false);
    }

    private void initLoadPreviousMessages() {
        loadingPreviousMessagesObserver = PublishSubject.create();
        // The 100 ms debounce merges a burst of scroll-triggered requests into a single fetch.
        disposables.add(
                loadingPreviousMessagesObserver.debounce(100L, TimeUnit.MILLISECONDS)
                        .switchMap(value -> Observable.just(value))
                        .subscribe(dis -> {
                                    scrollPane.setCursor(Cursor.DEFAULT);
                                    // -1 marks that no drag position is recorded.
                                    draggedLayoutY = -1;
                                    getPreviousMessages();
                                }
                                , Throwable::printStackTrace)
        );
    }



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
                        .subscribe(dis -> {
                                    scrollPane.setCursor(Cursor.DEFAULT);
                                    draggedLayoutY = -1;
                                    getMessages();
                                }
                                , Throwable::printStackTrace)
        );
    }

    public void dispose() {
        if (scrollPaneFadeIn != null) {
            scrollPaneFadeIn.stop();
            scrollPaneFadeIn = null;
        }

        if (scrollPane != null) {
            // Opacity is forced back to 1 in case dispose() stopped the fade or a reload left the
            // pane at 0.
            scrollPane.setOpacity(1);
        }
        stopAllPlayers();
        if (disposables != null) {
            // A disposed CompositeDisposable disposes anything added to it later, so a new one is
            // created below for reuse.
            disposables.dispose();
            disposables.clear();
        }
        // groupImageSubject is final and cannot be recreated. After onComplete, further onNext
        // calls on it are ignored.
        groupImageSubject.onComplete();
        disposables = new CompositeDisposable();
        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        getMessagesObserver = null;
        resizeObserver = null;
        messageInfos.clear();
    }

    public boolean compare(List<MessageInfo> members) {
        // Lists match only when they have the same size and, position by position, the same
        // non-null id and the same status. A null id on either side counts as a change and forces
        // a reload. Two empty lists are equal.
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

    @Override
    public void stopAllPlayers() {
        // Only cells inside the visible range exist in the virtual flow, so only their players are
        // stopped here. Every cell node is assumed to be a ChatCellPane.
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
        // When the chat filter field is empty, the text comes from the search field of the
        // notification side.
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

    public void requestViewFlowLayoutWithReloadNodes() {
        // Visible cells recompute their node size before the layout pass, so height changes are
        // picked up.
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                chatCellPane.resizeNode();
            });
        }
        virtualFlow.requestLayout();
    }

    @FXML
    public ContextMenuImageButton fx_ivTopMenu;

    @FXML
    public VBox fx_EmojiPane;

    public void openSearchPane() {
        // This toggles the pane: it opens the filter when the filter pane is not in the top line,
        // and closes it otherwise.
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        } else {
            closeFilterPane();
        }
    }

    private void addTrunkNumber(String trunk) {
        List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
        // The badge appears only when more than one trunk exists. It shows the 1-based position of
        // the matching trunk; 0 means no match. If the trunk list is ["a","b","c"] and trunk is
        // "b", the badge reads 2. With duplicate entries, the last match wins.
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
                // The label tracks the box minimum width minus 5, which is 10 for the 15-pixel
                // badge.
                numberLabel.minWidthProperty().bind(hBox.minWidthProperty().subtract(5));
                hBox.setMinWidth(15);
                hBox.setMaxWidth(15);
                hBox.setPrefWidth(15);
                hBox.setMinHeight(15);
                hBox.setMaxHeight(15);
                hBox.setPrefHeight(15);
                hBox.setStyle("-fx-background-color:transparent;-fx-border-radius: 8 ;-fx-background-radius: 8; -fx-border-color: #969aae;-fx-border-width: 1;");
                hBox.getChildren().add(numberLabel);
                // Any earlier badge at position 0 is replaced, so at most one badge is added here.
                if (!fx_hbTrunkInfo.getChildren().isEmpty()) {
                    fx_hbTrunkInfo.getChildren().remove(0);
                }
                fx_hbTrunkInfo.getChildren().add(hBox);
            }
        }
    }

    private MessageInfoDate lastDay = null;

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
        // Mode -1 keeps the reader's place. The id of the first visible message is taken before
        // setAll replaces the items, because afterwards the flow's indices refer to the new list.
        // An empty list gives no anchor, so the view falls through to the scroll-to-newest branch.
        if (mode == -1 && !messageInfos.isEmpty()) {
            try {
                int fvi = virtualFlow.getFirstVisibleIndex();
                if (fvi >= 0 && fvi < messageInfos.size()) {
                    var ref = messageInfos.get(fvi);
                    keepId = ref != null ? ref.getId() : null;
                }
            } catch (Exception ignored) { }
        }

        // The lambda-free capture of keepId is kept final so the anchor cannot change between the
        // replace and the restore.
        final String capturedKeepId = keepId;

        // 2) replace list content
        messageInfos.setAll(list);

        // 3) restore position via coordinator when possible, otherwise scroll to top and reveal
        if (capturedKeepId != null && scrollCoordinator != null) {
            // Position is restored by id, not by index. Prepending older messages shifts every
            // index, but the anchored message keeps its id.
            scrollCoordinator.requestKeepPosition(capturedKeepId);
        } else {
            // The pane stays transparent while the flow jumps, so the intermediate scroll position
            // is not seen. The coordinator fades it back in once the newest messages are shown.
            // Without a coordinator, opacity is restored at once so the pane is never left
            // invisible.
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

        if (!list.isEmpty() && mode != -1) {
            // Request show via coordinator if mode is an index
            if (mode >= 0 && mode != -3) {
                // A requested index past the end is clamped to the last item. For example, mode 50
                // with 20 items shows index 19.
                int safeIndex = Math.min(mode, messageInfos.size() - 1);
                if (safeIndex >= 0 && scrollCoordinator != null) {
                    scrollCoordinator.requestShowIndex(safeIndex);
                }
            }
            setRefreshingList(false);
            setLoadingPreviousMessages(false);
        } else {
            // reply scrolling handling
            if (getReplyMessageInfo != null) {
                int i = -1;
                i = getIndexOfMessage(messageInfos, getReplyMessageInfo);
                // A reply target at index 1 is shown from index 0, so the entry above it is
                // visible as well. A result of -1 is passed to moveToIndex unchanged.
                if (i != -1 && i == 1) {
                    i = 0;
                }
                moveToIndex(i);
                // The reply target is consumed by one apply; later reloads do not scroll to it
                // again.
                getReplyMessageInfo = null;
            }
            setRefreshingList(false);
            setLoadingPreviousMessages(false);

            // hide loading pane if search finished
            if (fx_FilterSearch.getText() != null) {
                // This pairs with the "searching" pane that buildMessagesList adds when the filter
                // text is non-empty.
                ClientSingleton.getInstance().removeLoadingPane();
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "updateList done");
    }

    // Remembers the first date separator of the list as lastDay
    private void updateLastDay(Pair pair) throws Exception {
        // The outer forEach repeats the same scan, so the result is always the first
        // MessageInfoDate in the list. Without one, lastDay stays unchanged.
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
    private ObservableSource buildMessagesList(Integer mode) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "update chat list mode = " + mode);

        setRefreshingList(true);
        fx_ivMoveDown.hideButton();

        // This is reset on every rebuild and set again only by updateLastDay.
        lastDay = null;

        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            // The loading pane is posted to the JavaFX thread, so this step also works when the
            // list is built off that thread.
            disposables.add(Observable.just(true)
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe(disp -> {
                        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("searching"));
                    }));
        }

        List<MessageInfo> rawList = UpdateLists.getMessagesList(sessionInfo, filterManager.getCurrentFilter(), fx_FilterSearch.getText());
        ClientSingleton.toLog(getClass().getSimpleName(), "messageInfos rawList.size =" + rawList.size());

        // An empty result skips grouping and the compare step. It is always emitted, so a chat
        // that became empty still gets cleared.
        if (rawList.isEmpty()) {
            // nothing to do
            return Observable.just(new Pair<>(mode, rawList));
        }

        // Image grouping runs before file grouping, so the file builder sees the list with image
        // groups already in place. Groups are cached as they are built so cells can find them.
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

        // The comparison uses the grouped list, so it matches the form currently held in
        // messageInfos.
        boolean isEquals = compare(rawList);
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEquals=" + isEquals);
        // An unchanged list emits nothing, so applyMessagesList does not run for it.
        if (isEquals) {
            return Observable.empty(); // nothing changed
        }

        return Observable.just(new Pair<>((int) mode, rawList));
    }


    private void sendSmsFromMenu(String text, MouseEvent event) {
        hideCallContextMenu();
        AudioCaller.sendSmsMms(sessionInfo, text, true);
    }

    public VBox fx_vbTopLine;
    public ImageButton fx_ivMoveDown;
    public HBox fx_hbTrunkInfo;

    public TextFieldWithSearch fx_FilterSearch;

    public VBox fx_FilterPane;

    private void onEditPaneFadeStopped(ObservableValue observable, Animation.Status oldValue, Animation.Status newValue) {
        // Focus returns to the input only after the fade has fully stopped.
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

    private static void onReplyImageLoaded(ReplyImageTask imageTask, HBox pane, MessageInfo messageInfo,
                                           ExecutorService executors, WorkerStateEvent event) {
        final Image image = imageTask.getValue();

        // A null image falls back to showing the reply as text. The image view is added on the UI
        // thread through runLater.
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
        // The executor serves this single task and is shut down after the result is handled.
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

    private void clearEmojiPaneOnClick(MouseEvent mouseEvent) {
        // The extended controller is disposed along with the cleared pane.
        fx_EmojiPane.getChildren().clear();
        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController) emojiController).dispose();
        }
    }

    private void insertSelectedEmoji(EmojiActionEvent emojiEvent) {

        if (emojiEvent.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea1 -> {
                myStyledTextArea1.insertEmoji(emojiEvent.getEmoji());
            });
            // Only the extended emoji controller records the emoji in the used category.
            if (emojiController instanceof ExtEmojisController) {
                EmojiUtils.addToUsedCategory(emojiEvent.getEmoji());
            }
        }
    }

    private void removeSessionOnClick(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));
        // Deletion runs off the UI thread. Only the failure path removes the loading pane here.
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteSession(sessionInfo);
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
        });
    }

    private void deleteMessagesOnClick(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("chat_deleting_messages"));
        // Same as removeSessionOnClick: the loading pane is removed here only when the delete call
        // throws.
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

    private void reopenOrCloseSession(AtomicBoolean isLeaveChat, ActionEvent actionEvent) {
        ClientSingleton.getInstance().runLater(() -> {
            if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.openSession(sessionInfo);
                        // The title and top menu are rebuilt on the GUI thread 500 ms after the
                        // session is reopened.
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
        // The menu is hidden right away, before the runLater body runs.
        fx_ivTopMenu.hideMenu();
    }

    private void openGroupEditor(ActionEvent actionEvent) {
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            // For a non-group session, the first party is cast to ContactInfo.
            groupCreatorEditor = new GroupCreatorEditor((ContactInfo) sessionInfo.getParties().get(0));
        }
        groupCreatorEditor.show();
        fx_ivTopMenu.hideMenu();
    }
}
