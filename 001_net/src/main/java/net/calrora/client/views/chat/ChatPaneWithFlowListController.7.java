package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.IEmojiController;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell,
                                                        ICallPanesVisibility, ICallLineState {

    //Private data section
    private CallLinePane callLinePane;
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
    private boolean isAddingMessageToList;
    public AnchorPane fx_RootPane;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(20);
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(200);
    protected PublishSubject<Integer> messagesListObserver;

    // Layout section
    @FXML
    private StackPane fx_lvChatListPane;

    private MyContextMenu myContextMenu;

    private MyContextMenu mySendContextMenu;

    private IEmojiController emojiController;

    private Disposable disposableUrl;
    private Disposable disposableMessageUpdate;
    protected CompositeDisposable disposables = new CompositeDisposable();

    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();

    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> _lambda$new$0(observable, oldValue, newValue);

    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> _lambda$new$1(event);

    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> _lambda$new$2(event);
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> _lambda$new$3(event);

    private MessageInfoDate lastDay = null;

    // Some session Data for controlling
    public static int currentFilter = 0;

    private Disposable getObservable(Pair<Integer, MessageInfo> pair) {
        return Observable
                .just(pair)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(Throwable::printStackTrace)
                .subscribe(this::messageAction);
    }

    public void onUpdateAvatars() {
        queueMessagesForUpdate.add(new Pair<>(3, null));
        if (disposableMessageUpdate == null) {
            startMessageUpdateObserver();
        }
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(2, sessionInfo, messageInfo);
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(1, sessionInfo, messageInfo);
    }

    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(0, sessionInfo, messageInfo);
    }

    private void onNext(int action, SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (equalsCurrentSessionInfo(sessionInfo)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onNext=" + queueMessagesForUpdate.size() + " disposableMessageUpdate=" + disposableMessageUpdate);
            queueMessagesForUpdate.add(new Pair<>(action, messageInfo));
            if (disposableMessageUpdate == null) {
                startMessageUpdateObserver();
            }
        }
    }

    private void startMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startMessageUpdateObserver");
        isAddingMessageForUpdate.set(true);
        initUpdateMessagesObservable();
    }

    private void stopMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "stopMessageUpdateObserver");
        isAddingMessageForUpdate.set(false);
        if (disposableMessageUpdate != null) {
            disposableMessageUpdate.dispose();
            disposableMessageUpdate = null;
        }
        queueMessagesForUpdate.clear();
    }

    private void removeMessage(MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> messageInfos.remove(messageInfo));
    }

    private void updateMessage(MessageInfo messageInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo);
        if (isRefreshingList)
            return;

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        if (messageInfo.getId().equals(chatCellPane.getId())) {
                            chatCellPane.updateContent();
                            ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage done");
                        }
                    });
        }
    }

    private void updateAvatars() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateAvatars");
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        chatCellPane.updateAvatar();
                    });
        }
    }

    public void refreshCellsBackground() {
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index)
                    .ifPresent(messageInfoCell -> {
                        ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                        chatCellPane.refreshBackground();
                    });
        }
    }

    private void receiveMessage(MessageInfo messageInfo) throws IndexOutOfBoundsException {
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo + " messageInfos=" + messageInfos.size());

        if (messageInfo == null || ((messageInfo.getSessionId() != null) && !messageInfo.getSessionId().equals(sessionInfo.getSessionId())) || messageInfo.getType() == 14 || currentFilter != 0) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage return");
            return;
        }

        isAddingMessageToList = true;
        final long messageTime = messageInfo.getTime();

        // search in list of messages if messageId already exists
        Optional<String> optionalMessageInfo = messageInfos.stream().map(MessageInfo::getId).filter(messageId -> messageId.equals(messageInfo.getId())).findAny();
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : optionalMessageInfo=" + optionalMessageInfo);
        if (optionalMessageInfo.isEmpty()) {
            if ((lastDay == null) || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(messageTime))) {
                MessageInfoDate messageInfoDate = new MessageInfoDate(messageTime - 10L);
                messageInfos.add(messageInfoDate);
                lastDay = messageInfoDate;
            }

            int index = -2;

            if (!messageInfos.isEmpty()) {
                long firstTime = messageInfos.get(0).getTime();
                if (firstTime <= messageTime) {
                    for (index = messageInfos.size() - 1; index >= 0; index--) {
                        MessageInfo mi = messageInfos.get(index);
                        if (mi.getTime() < messageTime) {
                            index++;
                            break;
                        }
                    }
                } else {
                    index = 0;
                }
            }

            AtomicBoolean isDow = new AtomicBoolean(true);

            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : index=" + index);
            try {
                if ((index == -2) || (index >= messageInfos.size())) {
                    messageInfos.add(messageInfo);
                } else {
                    if (index == 0) {
                        messageInfos.add(0, messageInfo);
                    } else {
                        try {
                            messageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception e) {
                            messageInfos.add(messageInfo);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                ObservableList<MessageInfo> tmpMessageInfos = FXCollections.observableArrayList(messageInfos);
                if ((index == -2) || (index >= tmpMessageInfos.size())) {
                    tmpMessageInfos.add(messageInfo);
                } else {
                    if (index == 0) {
                        tmpMessageInfos.add(0, messageInfo);
                    } else {
                        try {
                            tmpMessageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception ex) {
                            tmpMessageInfos.add(messageInfo);
                        }
                    }
                }
                messageInfos.setAll(tmpMessageInfos);
            }

            // If we got data and get last message with join to meeting that launch browserWindow
            if (sessionInfo.getStatus() == 3 && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Last Message " + sessionInfo.getLastMessage());
                if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
                    ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent());
                }
            }
            if (isDow.get()) {
                TimerExecutor.getInstance().setMyAction(this::scrollBottom).startWithDelayInGUIThread(300L);
            }
        }
        isAddingMessageToList = false;
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : messageInfos=" + messageInfos.size() + " done");
    }

    public void sendRead() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> getCurrentSessionInfo().ifPresent(clientConnector::sendRead));
    }

    private void showCallContextMenu(MouseEvent mouseEvent, EventHandler<MouseEvent> eventAction) {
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
        hideSendContextMenu();
        mySendContextMenu = new MyContextMenu();
        mySendContextMenu.setWithSelection(false);
        mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"), event -> _lambda$showSendContextMenu$128(text, (MouseEvent) event)
        );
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

    @Override
    public void addUrlToDownload(String messageId, String url, int index) {
        ClientSingleton.toLog(getClass().getSimpleName(), "addUrlToDownload : " + Thread.currentThread().getName() + " disposableUrl=" + disposableUrl + " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        Map<String, Object> map = new HashMap<>();
        map.put("link_messageId", messageId);
        map.put("link_url", url);
        map.put("link_index", index);
        try {
            queueUrls.add(map);
        } catch (IllegalStateException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error addUrlToDownload : " + ex.getMessage());
        }

        if (disposableUrl == null) {
            startDownloadLinkData();
        }
    }

    private void linkDataObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startObservable");

        disposableUrl = Observable
                .interval(500L, TimeUnit.MILLISECONDS) // check for information every 1/2 sec
                .doOnError(Throwable::printStackTrace)
                .switchMap(tick -> _lambda$linkDataObservable$129(tick))
                .flatMap(data -> _lambda$linkDataObservable$130((Map) data))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> _lambda$linkDataObservable$131((Pair) pair), Throwable::printStackTrace);
    }

    // Extracts the first http://, https:// or www. link from the text
    private String getUrl(String mContent) {
        int index = mContent.indexOf("http://");
        if (index == -1) {
            index = mContent.indexOf("https://");
            if (index == -1) {
                index = mContent.indexOf("www.");
                if (index == -1) {
                    return null;
                }
            }
        }
        String url = "";
        int i = mContent.indexOf(" ", index);
        if (index == 0 && i == -1) {
            url = mContent;
        } else if (i != -1) {
            if (index < i) {
                url = mContent.substring(index, i);
            } else {
                url = mContent.substring(i);
            }
        } else {
            url = mContent.substring(index);
        }

        if (url.indexOf("/www.") == -1) {
            url = url.replace("www.", "http://");
        }
        return url.trim();
    }

    private Map<String, Object> getTitles(String messageId, String url) {
        Map<String, Object> data = ClientSingleton.getInstance().getLinkData(url);
        try {
            Document doc = Jsoup.connect(url).get();
            Elements links = doc.head().getElementsByAttribute("property");

            data.put(LinkHBoxViewHolder.LINK_TITLE, doc.title());

            String description = null;
            String image = null;
            for (Element link : links) {
                String og = link.getElementsByAttribute("property").toString();
                if (og.indexOf("og:description") != -1) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    description = og;
                } else if (og.indexOf("og:image") != -1 && image == null) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    image = og;
                }
            }
            if (description != null) {
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            } else {
                Elements metaOgDescription = doc.select("meta");
                for (Element link : metaOgDescription) {
                    String name = link.attr("name");
                    if (name.indexOf("description") != -1) {
                        description = link.attr("content");
                    }
                }
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            }
            if (image != null) {
                data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
            } else {
                Elements metaOgImage = doc.select("meta");
                for (Element link : metaOgImage) {
                    String name = link.attr("name");
                    if (name.indexOf("image") != -1) {
                        image = link.attr("content");
                    }
                }
                if (image != null) {
                    data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                } else {
                    image = getFirstImage(doc);
                    if (image != null) {
                        data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return data;
    }

    // First image that is not served by an ad or feed host
    private String getFirstImage(Document doc) {
        try {
            Elements img = doc.getElementsByTag("img");
            for (Element el : img) {
                String src = el.absUrl("src");
                if (src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com") || hostOf(src).contains("ads")) {
                    continue;
                }

                System.out.println("src attribute is : " + src);
                return src;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String hostOf(String src) {
        try {
            String host = URI.create(src).getHost();
            return host == null ? "" : host;
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    private void startDownloadLinkData() {
        ClientSingleton.toLog(getClass().getSimpleName(), "starlDownload link data");
        isAddUrl.set(true);
        linkDataObservable();
    }

    private void stopDownloadLinkData() {
        ClientSingleton.toLog(getClass().getSimpleName(), "stopDownload link data");
        isAddUrl.set(false);
        if (disposableUrl != null) {
            disposableUrl.dispose();
            disposableUrl = null;
        }
        queueUrls.clear();
    }

    public void invalidateChatView() {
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
        dispose();
        callLinePane.clearCallLinePane();
        ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
    }

    private void initMessagesListObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initMessagesListObserver start");
        messagesListObserver = PublishSubject.create();

        disposables.add(messagesListObserver
                .debounce(150L, TimeUnit.MILLISECONDS) // the timer resets when a new event arrives
                .switchMap(mode -> _lambda$initMessagesListObserver$133(mode))
                .doOnNext(pair -> _lambda$initMessagesListObserver$135((Pair) pair))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        pair -> _lambda$initMessagesListObserver$137((Pair) pair),
                        Throwable::printStackTrace
                ));
    }

    private FadeTransition getFadeTransition(AtomicInteger index) {
        FadeTransition ft = new FadeTransition(Duration.millis(200), scrollPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.setOnFinished(event -> _lambda$getFadeTransition$138(index, event));
        return ft;
    }

}
