package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.tabs.UpdateLists;
import org.fxmisc.flowless.VirtualFlow;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell,
        ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;
    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();

    /**
     * This is static, so the chosen filter is shared by every instance of this controller. 0 shows
     * all, 1 to 4 follow the calls, star, links and files buttons, and 5 is the search filter.
     * Previous-message loads are skipped unless it is 0.
     */
    public static int currentFilter = 0;
    private SessionInfo sessionInfo;
    /**
     * MessageInfo to use in getPreviousMessages to detect the previous messages
     * from this reply position
     */
    private MessageInfo getReplyMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private StatesPane statesPane;
    private PublishSubject<Integer> resizeObserver;
    public StackPane fx_hbCallTopPaneBackground;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    @FXML
    public StackPane fx_spTopPane;
    @FXML
    public Label fx_lbStateName;
    @FXML
    public HBox fx_hbStatePane;
    public TextFieldWithSearch fx_FilterSearch;
    public ImageButton fx_FilterAll;
    public ImageButton fx_FilterStar;
    public ImageButton fx_FilterCalls;
    public ImageButton fx_FilterLinks;
    public ImageButton fx_FilterFiles;
    public HBox fx_Indicator;
    public VBox fx_vbTitle;

    /**
     * Handles the result of a message load. A pending reply lookup wins and refreshes with -1. A
     * refresh in progress only drops the loading flag. A previous-messages load prepends the new
     * messages with date cells and keeps the scroll position. Anything else refreshes with -3.
     */
    public void messagesLoaded(final List<MessageInfo> newMessageInfos) {
        if (getReplyMessageInfo == null) {
            if (isRefreshingList) {
                setLoadingPreviousMessages(false);
                return;
            }
            if (isLoadingPreviousMessages()) {
                Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists
                        .addDateCells(newMessageInfos);
                List<MessageInfo> messageInfoNodeList = pair.getValue();
                // The size is captured before the prepend so the delayed step can tell whether
                // anything was added.
                int messageInfosSize = messageInfos.size();
                AtomicReference<MessageInfo> lastMessage = new AtomicReference<>(null);
                // This is read before the prepend. Any failure leaves it null, which skips the
                // repositioning.
                try {
                    lastMessage.set(
                            messageInfos.size() > virtualFlow.getFirstVisibleIndex() ? messageInfos.get(virtualFlow.getFirstVisibleIndex()) : null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages()
                                + " messageInfos=" + messageInfos.size()
                                + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex()
                                + " lastMessage=" + lastMessage);

                // The list is changed only through the FX thread, so the prepend may land after
                // this method returns.
                ClientSingleton.getInstance().runLater(() -> messageInfos.addAll(0, messageInfoNodeList));
                setLoadingPreviousMessages(false);
                // keep the previously first visible message in place after the older ones were prepended
                TimerExecutor.getInstance().setMyAction(() -> {
                    // This runs 300 ms later on the GUI thread, so the prepend queued above has
                    // normally been applied by then. If the list has not grown past the size
                    // captured before it, the view does not move.
                    if (lastMessage.get() != null && messageInfos.size() - messageInfosSize > 0) {
                        int index = 0;
                        // This finds the old first visible message by id in the grown list. For
                        // example, with 20 rows and 15 prepended (date cells included), it is now
                        // at index 15 and is scrolled back to the top. Rows with a null id never
                        // match.
                        for (index = 0; index < messageInfos.size(); index++) {
                            MessageInfo messageInfo = messageInfos.get(index);
                            MessageInfo lastMessageInfo = lastMessage.get();
                            if (lastMessageInfo.getId() != null && lastMessageInfo.getId().equals(messageInfo.getId())) {
                                break;
                            }
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(),
                                "messagesLoaded move to index =" + index + " messageInfos.size()=" + messageInfos.size());
                        // Index 0 means the message is still on top, and index equal to size means
                        // it was not found, so the view is left alone in both cases.
                        if (index != 0 && index != messageInfos.size()) {
                            virtualFlow.showAsFirst(index);
                        }
                    }
                }).startWithDelayInGUIThread(300);

            } else {
                refreshList(-3);
            }
        } else {
            refreshList(-1);
        }
    }

    /**
     * The typing notice is shown only for the session this pane displays. The state pane is
     * attached to the title before the null check on the passed session.
     */
    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo typingMessageInfo) {
        if (!equalsCurrentSessionInfo(sessionInfo)) {
            return;
        }

        if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
            fx_vbTitle.getChildren().add(fx_hbStatePane);
        }
        if (!fx_lbStateName.isVisible()) {
            fx_lbStateName.setVisible(true);
        }

        // This checks the parameter, which shadows the field.
        if (sessionInfo == null) {
            return;
        }
        String senderName = "";
        String typing;
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping isGroup = " + sessionInfo.isGroup());
        if (sessionInfo.isGroup()) {
            AtomicBoolean isSetPreviousState = new AtomicBoolean();
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                // Contacts are matched by user id against the sender id, so the typing message
                // must carry a non-null sender id. The first match supplies the name and the
                // state.
                List<ContactInfo> list = optionalClientConnector.get().getContacts().stream()
                        .filter(contactInfo -> typingMessageInfo.getSenderId()
                                .equals(ClientSingleton.getInstance().getUserID(contactInfo))).collect(Collectors.toList());
                ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping list = " + list);
                if (!list.isEmpty()) {
                    ContactInfo contactInfo = list.get(0);
                    senderName = contactInfo.toString();
                    statesPane.setState(contactInfo.getState());
                    isSetPreviousState.set(true);
                }
            }
            // Without a matching contact, the first party's state is shown and the name stays
            // empty.
            if (!isSetPreviousState.get() && !sessionInfo.getParties().isEmpty()) {
                statesPane.setState(sessionInfo.getParties().get(0).getState());
            }
            typing = senderName + " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            typing = senderName + " " + ClientSingleton.getInstance().getString("user_typing");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping typing = " + typing);
        fx_lbStateName.setText(typing);
    }

    /**
     * Only the call line of the session shown here is updated. States above 2 also get the
     * connected-call set.
     */
    @Override
    public void identityChanged(LineInfo lineInfo) {
        if (callLinePane == null || sessionInfo == null || lineInfo.getSessionInfo() == null) {
            return;
        }
        if (lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
            callLinePane.setTitles(lineInfo);
            if (lineInfo.getState() > 2) {
                callLinePane.setConnectCallSet(lineInfo);
            }
        }
    }

    @Override
    public void setLineViewState(LineInfo lineInfo) {
        // lineInfo must be non-null, since the log line already reads its state.
        ClientSingleton.toLog(getClass().getSimpleName(),
                "setLineViewState lineInfo=" + lineInfo
                        + " state=" + lineInfo.getState()
                        + " AudioCaller.getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount()
                        + " equalsCurrentSessionInfo = " + equalsCurrentSessionInfo(lineInfo.getSessionInfo()));

        Optional<SessionInfo> _optionalSessionInfo = getCurrentSessionInfo();

        // This pane's call line is cleared in two cases: the incoming line has no session and no
        // working lines remain, or there is more than one working line and a line of another
        // session reaches state 3. Both checks run before the session filter below, so they react
        // to other sessions' lines.
        if (_optionalSessionInfo.isPresent()) {
            if (lineInfo.getSessionInfo() == null) {
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    clearLine();
                    return;
                }
            } else if (AudioCaller.getWorkingLinesCount() > 1 &&
                    lineInfo.getState() == 3 &&
                    _optionalSessionInfo.get().getSessionId() != null &&
                    lineInfo.getSessionInfo().getSessionId() != null &&
                    !_optionalSessionInfo.get().getSessionId().equals(lineInfo.getSessionInfo().getSessionId())) {
                clearLine();
                return;
            }
        }

        if (!equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
            return;
        }

        // States 0, 8 and 18 never add the call line.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 18 && lineInfo.getState() != 0) {
            addCallLine();
        }

        switch (lineInfo.getState()) {
            case 0:
            case 5:
            case 8:
            case 18:
                clearLine();
                break;

            case 1:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitles(lineInfo);
                callLinePane.setOutputCallSet(lineInfo);
                break;

            case 2:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitles(lineInfo);
                callLinePane.setInputCallSet(lineInfo);
                break;

            case 3:
            case 10:
                // This compares with the field, whose session id must be non-null here.
                if (lineInfo.getSessionInfo() != null &&
                        lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
                    callLinePane.setTitle(lineInfo);
                    callLinePane.setConnectCallSet(lineInfo);
                }
                break;
            case 4:
                callLinePane.onHoldCall(lineInfo);
                break;
            case 15:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                break;
            default:
                break;
        }
    }

    private void addCallLine() {
        try {
            // The call pane is added only while the top pane holds just its first child, so
            // repeated calls add nothing twice. That child is hidden, not removed. Any exception
            // is swallowed.
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground) && fx_spTopPane.getChildren().size() == 1) {
                fx_spTopPane.getChildren().get(0).setVisible(false);
                fx_spTopPane.getChildren().add(fx_hbCallTopPaneBackground);
                fx_vbCallInfoButtons.getChildren().add(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().add(fx_ivComment);
            }
        } catch (Exception ignore) {
        }
    }

    private void clearLine() {
        callLinePane.clearLine();
        removeCallTopPane();
    }

    /**
     * Resets the shared filter to 0. 500 ms later, messages are requested if a session is set by
     * then.
     */
    private void switchFilterOnStart() {
        if (currentFilter != 0) {
            currentFilter = 0;
            fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
            fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
            fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
            fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
            fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
        }
        refreshList(-3);
        TimerExecutor.getInstance().setMyAction(() -> {
            if (sessionInfo != null) {
                onGetMessagesRequest();
            }
        }).startWithDelay(500);
    }

    private void switchFilter(int id) {
        // Picking the active filter again only refreshes with -1. This is checked before the
        // empty-search fallback.
        if (currentFilter == id) {
            refreshList(-1);
            return;
        }

        // a search filter with an empty search text falls back to no filter
        if (id == 5 && fx_FilterSearch.getText().isEmpty()) {
            id = 0;
        } else if (id != 5) {
            // Selecting any filter other than search clears the search text.
            fx_FilterSearch.setText("");
        }

        currentFilter = id;
        switch (currentFilter) {
            case 0:
                fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 1:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_on.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 2:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_on.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 3:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_on.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 4:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_on.png");
                break;
            case 5:
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            default:
                break;
        }
        refreshList(-3);
    }

    /**
     * Toggles the session's do-not-disturb property. A missing value counts as false, and a set
     * value must be a Boolean. The local value and the notification change right away. The server
     * update runs on a pool thread, and if it fails the local value is restored and notified again.
     */
    private void setNotDisturb() {
        boolean check = false;
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        final boolean previous = !check;
        final SessionInfo updatedSessionInfo = sessionInfo;
        sessionInfo.setProperty("nodisturb", check);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> MyThreadPoolManager.getInstance().execute(() -> {
            try {
                Set<ContactInfo> set = Collections.emptySet();
                clientConnector.updateSession(sessionInfo, -1, set, false);
            } catch (Exception e) {
                e.printStackTrace();
                updatedSessionInfo.setProperty("nodisturb", previous);
                ClientSingleton.getInstance().runLater(() -> {
                    setState();
                    Map<String, Object> revertData = new HashMap<>();
                    revertData.put("sessionInfo", updatedSessionInfo);
                    ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, revertData);
                });
            }
        }));
        setState();

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, data);
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Does nothing without a styled text area. Otherwise the resize is handled on the FX
        // thread.
        getStyledTextArea().ifPresent(myStyledTextArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        // The subject is created lazily on the first resize.
        if (resizeObserver == null) {
            initResizeObserver();
        }
        resizeObserver.onNext(height);
    }

    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        // Debounce passes only the last height of a burst within 100 ms. switchMap drops the
        // result for an older height once a newer one arrives, and the result is applied on the FX
        // thread. The subscription is held in disposables.
        disposables.add(resizeObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> _lambda$initResizeObserver$57(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> _lambda$initResizeObserver$58((Integer) heightPane), Throwable::printStackTrace));
    }

    private void getPreviousMessages() {
        getPreviousMessages(null, false);
    }

    private void getPreviousMessages(final MessageInfo replyMessageInfo, boolean isReply) {
        // A request is blocked while a reply-anchored load is in progress or any filter is active.
        // A plain load in progress does not block it.
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != 0) {
            return;
        }
        setLoadingPreviousMessages(true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                if (isReply && replyMessageInfo != null) {
                    // Remembering the reply message makes messagesLoaded refresh with -1 instead
                    // of prepending.
                    getReplyMessageInfo = replyMessageInfo;
                    clientConnector.loadPreviousMessages(sessionInfo, replyMessageInfo.getTime());
                } else {
                    clientConnector.loadPreviousMessages(sessionInfo);
                }
            }
        });
    }

    private void getMessages() {
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != 0) {
            return;
        }
        // With fewer than 5 cached messages, the result is handled as a previous-messages load and
        // prepended. Otherwise messagesLoaded refreshes with -3.
        setLoadingPreviousMessages(sessionInfo.getMessages().size() < 5);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "getMessages() requested");
                clientConnector.getMessages(sessionInfo);
            }
        });
    }

    private void showProgressIndicator(boolean mode) {
        ClientSingleton.getInstance().runLater(() -> {
            if (mode) {
                fx_Indicator.getChildren().clear();
                fx_Indicator.getChildren().add(progressIndicator);
            } else {
                fx_Indicator.getChildren().clear();
            }
        });
        if (mode) {
            // If nothing has cleared the loading flag within 5 seconds, it is cleared here
            // together with the indicator.
            TimerExecutor.getInstance().setMyAction(() -> {
                if (isLoadingPreviousMessages()) {
                    setLoadingPreviousMessages(false);
                }
                fx_Indicator.getChildren().clear();
            }).startWithDelayInGUIThread(5000);
        }
    }

    private void initObservable() {
        String[] actions = {IntentConstants.SESSION_PARTIES_NAME_CHANGED,
                IntentConstants.LINE_INFO_RECORD_LINE,
                IntentConstants.LINE_INFO_MUTE_LINE,
                IntentConstants.CONTACT_DATA_UPDATED,
                IntentConstants.CONTACT_STATUS_CHANGED,
                Constants.OPEN_PROFILE_EDITOR,
                Constants.DO_NOT_DISTURB,
                Constants.CLOSE_SESSION,
                "smile.uccproject.GET_REPLY_MESSAGE_INFO",
                Constants.EDIT_MESSAGE,
                "smile.uccproject.RESIZE_PANE"};
        // Registers for the listed actions, which then arrive in onNotifiedMessage.
        ClientSingleton.getInstance().addObserver(this, actions);
    }


    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // In one-to-one chats, a contact data or status update always stops here and never reaches
        // onAction. The title and menu are rebuilt on the FX thread only when the update is for
        // the chat's first party, so the session must have at least one party.
        if (sessionInfo != null && !sessionInfo.isGroup()) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null && (action.equals(IntentConstants.CONTACT_DATA_UPDATED) || action.equals(IntentConstants.CONTACT_STATUS_CHANGED))) {
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))) {

                    ClientSingleton.getInstance().runLater(() -> {
                        initTitle();
                        initTopMenu();
                    });

                }
                return;
            }
        }

        // The session comes from "sessionInfo" or, failing that, from "contactInfo".
        SessionInfo _sessionInfo = (SessionInfo) data.get("sessionInfo");

        if (_sessionInfo == null) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                _sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
            }
        }

        // Resize, mute and record actions pass without a session check. All others need a shown
        // session and a non-null session id equal to its id.
        if ("smile.uccproject.RESIZE_PANE".equals(action)
                || action.equals(IntentConstants.LINE_INFO_MUTE_LINE)
                || action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
            //Nothing to do
        } else {
            Optional<SessionInfo> optionalSessionInfo = getCurrentSessionInfo();
            if (optionalSessionInfo.isEmpty()) {
                return;
            } else if (_sessionInfo == null || _sessionInfo.getSessionId() == null || optionalSessionInfo.get().getSessionId() == null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onNotifiedMessage break on condition");
                return;
            } else if (!_sessionInfo.getSessionId().equals(optionalSessionInfo.get().getSessionId())) {
                return;
            }
        }
        onAction(action, data);
    }
}
