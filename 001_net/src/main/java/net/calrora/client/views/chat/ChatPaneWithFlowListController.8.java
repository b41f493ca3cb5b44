package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable,
        IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    @FXML public VBox fx_EmojiPane;

    public ImageButton fx_ivMoveDown;            // button to move to last message

    public VBox fx_vbTopLine;
    public TextFieldWithSearch fx_FilterSearch; // filter ChatPane with search
    public VBox fx_FilterPane;                  // filter ChatPane at line
    private MessageInfoDate lastDay = null;

    /**
     * Static, so every instance of this controller shares one filter value; 0 also enables lastDay
     * tracking.
     */
    public static int currentFilter = 0;
    private SessionInfo sessionInfo;                                    // current session

    /**
     * Cleared once handleMessagesList has moved to it.
     */
    private MessageInfo getReplyMessageInfo = null;           // remember message on replay click

    private final ObservableList<MessageInfo> messageInfos =
            FXCollections.observableArrayList();               // messages list

    private VirtualFlow<MessageInfo, ?> virtualFlow;           // messages list virtual flow
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane; // scroll pane for messages list

    private double draggedLayoutY = -1d;                        // layout Y position of scroll pane

    // LINK PARSE.................................................................................
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    // MESSAGE UPDATE.............................................................................
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);

    // MESSAGES LIST OBSERVER.....................................................................
    protected PublishSubject<Integer> messagesListObserver;    // observer for messages list update

    private Disposable disposableMessageUpdate;       // Disposable for message update task
    protected CompositeDisposable disposables = new CompositeDisposable();

    // check the message handler is active........................................................
    private final SimpleBooleanProperty
            isAddUrl = new SimpleBooleanProperty(),
            isAddingMessageForUpdate = new SimpleBooleanProperty();

    private INewMessagesNotification iNewMessagesNotification;  // notifies of new messages
    private PublishSubject<Boolean> loadingPreviousMessagesObserver; // observer for loading previous messages
    private PublishSubject<Boolean> getMessagesObserver;       // observer for getting messages
    private IEmojiController emojiController;
    private PublishSubject<Integer> resizeObserver;

    private void initUpdateMessagesObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initUpdateMessagesObservable");
        // Drains queueMessagesForUpdate on the FX thread at one pair per 200 ms tick, so a full
        // queue of 200 entries takes about 40 seconds. A tick only emits while the queue has
        // entries and isAddingMessageForUpdate is true; otherwise it calls
        // stopMessageUpdateObserver and emits nothing.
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
                    // Reached on an empty queue, a false flag or a null poll; this tick passes
                    // nothing to messageAction.
                    stopMessageUpdateObserver();
                    return Observable.empty();
                })
                .subscribe(value -> messageAction(value),
                        Throwable::printStackTrace);
    }

    // EVENTS handlers

    private void onPreviousMessagesRequest() {
        // Once the last action contains MESSAGES_LOADED, requests are ignored and no subject is
        // created.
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
        loadingPreviousMessagesObserver = PublishSubject.create();
        // A burst of requests within 100 ms results in a single getPreviousMessages call.
        disposables.add(loadingPreviousMessagesObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(flag -> Observable.just(flag))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(flag -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "loadingPreviousMessagesObserver start");
                            scrollPane.setCursor(Cursor.DEFAULT);
                            // -1 is the value the field starts with.
                            draggedLayoutY = -1;
                            getPreviousMessages();
                        },
                        Throwable::printStackTrace));
    }

    //               LOAD MESSAGES

    private void onGetMessagesRequest() {
        ClientSingleton.toLog(getClass().getSimpleName(), "onGetMessagesRequest getLastAction() = "
                + ClientSingleton.getInstance().getLastAction());

        if (ClientSingleton.getInstance().getLastAction().contains(IntentConstants.MESSAGES_LOADED))
            return;
        if (getMessagesObserver == null)
            initGetMessages();
        getMessagesObserver.onNext(false);
    }

    private void initGetMessages() {
        ClientSingleton.toLog(getClass().getSimpleName(), "onGetMessagesRequest initGetMessages()");
        getMessagesObserver = PublishSubject.create();
        // Same 100 ms debounce as previous-message loading, so repeated requests collapse into one
        // getMessages call.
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
        stopAllPlayers();

        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        disposables = new CompositeDisposable();

        // Nulling the subjects makes the next request build a fresh subscription through the lazy
        // init checks.
        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        getMessagesObserver = null;
        resizeObserver = null;
    }

    /**
     * True only when both lists have the same size and every position has non-null, equal ids and
     * the same status. A null id on either side counts as a difference. Two empty lists compare
     * equal.
     */
    public boolean compare(List<MessageInfo> members) {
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
        // Only cells currently visible are checked, so playback in scrolled-out cells is not
        // stopped here.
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
        // An empty filter field falls back to the search text held by the notification handler.
        if (inputText.isEmpty())
            inputText = iNewMessagesNotification.getInputTextFromSearch();
        return inputText;
    }

    public void openSearchPane() {
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        } else closeFilterPane();
    }

    private void onFadeFinished(AtomicInteger index, ActionEvent value) {
        // The loading pane is removed only for a non-empty search, the case where
        // buildMessagesListUpdate added it.
        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            ClientSingleton.getInstance().removeLoadingPane();
        }
        if (!messageInfos.isEmpty() && index.get() >= 0) {
            moveToIndex(index.get());
        }
    }

    private void handleMessagesList(Pair pair) throws Exception {
        List<MessageInfo> list = (List<MessageInfo>) pair.getValue();
        messageInfos.setAll(list);
        ClientSingleton.toLog(getClass().getSimpleName(), "move to " + pair.getKey());
        // Key -1 means no scroll target. Any other negative key targets the last message; a
        // non-negative key targets that index.
        if (!list.isEmpty() && (((Integer) pair.getKey()) != -1)) {

            // The pane stays hidden while it is positioned and is shown again by the fade, whose
            // finish handler moves to the same index.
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
                // When the replied message is not found, i stays -1 and moveToIndex receives -1.
                if ((i = (getIndexOfMessage(this.messageInfos, getReplyMessageInfo))) != -1) {
                    setLastScrollMode(-1);
                    // Index 1 is moved to as index 0.
                    if (i == 1) i = 0;
                }
                moveToIndex(i);
                getReplyMessageInfo = null;
            }

            setRefreshingList(false);
            setLoadingPreviousMessages(false);

            // Unlike the search branch above, this runs for an empty filter text too; only null
            // text skips it.
            if (fx_FilterSearch.getText() != null) {
                // Runs on the FX thread through observeOn, after the current handler returns
                // rather than inline.
                disposables.add(Observable.just(true)
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(flag -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                        }));
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "updateList done 2");
        }

    }

    /**
     * Tracked only for filter 0. The latest MessageInfoDate by getTime wins, and on equal times
     * the first one seen is kept.
     */
    private void updateLastDay(Pair pair) throws Exception {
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

    private ObservableSource buildMessagesListUpdate(Integer mode) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "update chat list mode = " + mode);
        setLastScrollMode(mode);
        setRefreshingList(true);

        fx_ivMoveDown.hideButton();

        // Reset so updateLastDay recomputes it from the new list only.
        lastDay = null;

        if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
            disposables.add(Observable.just(true)
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe(flag -> {
                        ClientSingleton.getInstance().addLoadingPane(
                                ClientSingleton.getInstance().getString("searching"));

                    }));
        }

        List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo,
                currentFilter,
                fx_FilterSearch.getText());

        ClientSingleton.toLog(getClass().getSimpleName(), "updateList list.size()=" + list.size());

        // An empty result skips the comparison and is always emitted, so handleMessagesList
        // empties the view instead of keeping stale messages.
        if (list.isEmpty()) {
            return Observable.just(new Pair(mode, list));
        }

        List<MessageInfo> messageInfoNodeList = new ArrayList<>();

        // Builds the list in reverse order, e.g. [a, b, c] from UpdateLists becomes [c, b, a] for
        // the view and for the comparison.
        for (int i = list.size() - 1; i >= 0; i--) {
            MessageInfo messageInfo = list.get(i);
            messageInfoNodeList.add(messageInfo);
        }
        boolean isEquals = compare(messageInfoNodeList);
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEquals=" + isEquals);
        // An unchanged list emits nothing, so handleMessagesList does not run for this update.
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
        Map<String, Object> map = (Map<String, Object>) pair.getKey();
        Map<String, Object> lMessages = (Map<String, Object>) pair.getValue();
        int linkIndex = (int) map.get("link_index");
        String messageId = (String) map.get("link_messageId");
        // Cache key is the message id and link index joined by an underscore, e.g. "m1" and 2 give
        // "m1_2". loadLinkData builds the image file name the same way.
        String name = messageId + '_' + linkIndex;
        // Stored before the visible cells are updated. Only visible cells whose node id equals the
        // message id get the new link map.
        ClientSingleton.getInstance().setLinkData(name, lMessages);
        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            Optional<?> optional = virtualFlow.getCellIfVisible(i);
            if (optional.isPresent()) {
                Cell visibleCell = (Cell) optional.get();
                if ((visibleCell.getNode() instanceof ChatCellPane)) {
                    ChatCellPane baseCell = (ChatCellPane) visibleCell.getNode();
                    if (messageId.equals(baseCell.getId())) {
                        baseCell.setLinkMap(linkIndex, lMessages);
                    }
                }
            }
        }
    }

    private ObservableSource loadLinkData(Map map) throws Exception {
        String messageId = (String) map.get("link_messageId");

        String mContent = getUrl((String) map.get("link_url"));
        String name = messageId + '_' + map.get("link_index");
        Map<String, Object> lMessages = getTitles(messageId, mContent);
        // From here on mContent holds the image URL taken from the parsed titles, not the page
        // content.
        mContent = (String) lMessages.get(LinkHBoxViewHolder.LINK_IMAGE_URL);
        Image image = null;
        File file = new File(((ClientConnector) ClientSingleton.getInstance()
                .getClientConnector().get()).getFilesDir() + File.separator + name + ".png");
        // A previously saved PNG takes precedence over downloading the image URL.
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                image = new Image(in);
            }
        } else if (mContent != null && !mContent.isEmpty()) {
            try {
                image = new Image(mContent);
                // Only images with non-zero width and height are saved to the file. Any failure is
                // logged and the link data is still emitted.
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
            int sideLength = 85;
            // Images larger than 85 on either side are reloaded from the saved file, scaled to fit
            // 85 x 85 with the ratio kept, e.g. 170 x 100 becomes 85 x 50.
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
    private ObservableSource nextLinkDataTask(Long i) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "disposableAddMessage : " + Thread.currentThread().getName()
                + " queueMessages.isEmpty()=" + queueUrls.isEmpty()
                + " isAddMessage.get()=" + isAddUrl.get());
        // Same drain pattern as the message update: at most one URL map per tick. The stream is
        // stopped once the queue is empty or isAddUrl is false.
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
        // Focus returns only when the animation reaches STOPPED, not on pause or start.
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

    private static void onReplyImageLoaded(ReplyImageTask imageTask, HBox pane2, MessageInfo messageInfo, ExecutorService executors, WorkerStateEvent event) {
        Image image = (Image) imageTask.getValue();
        if (image != null) {
            // The view is added on the FX thread. Without an image, a text area is added to the
            // reply pane instead.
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
    
    private void clearEmojiPane(MouseEvent mouseEvent) {
        // The emoji nodes are removed before the controller is disposed.
        fx_EmojiPane.getChildren().clear();
        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController)emojiController).dispose();
        }
    }

    private void insertEmojiFromEvent(EmojiActionEvent ev) {
        // A null emoji is ignored. Only the extended emoji controller records it as recently used.
        if (ev.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.insertEmoji(ev.getEmoji()));
            if (emojiController instanceof ExtEmojisController)
                EmojiUtils.addToUsedCategory(ev.getEmoji());
        }
    }

    private void removeSession(MouseEvent mouseEvent) {
        // The pane is removed here only when deletion throws; the success path does not remove it.
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));
        // RUN WORK IN BACKGROUND
        TimerExecutor.getInstance().start(() -> {
            try {
                ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).deleteSession(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

}
