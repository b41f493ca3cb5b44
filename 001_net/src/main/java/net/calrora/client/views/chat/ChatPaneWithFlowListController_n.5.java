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
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;
    private MessageInfo messageEdited;
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo getReplyMessageInfo = null;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private FilterManager filterManager;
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
    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    public VBox fx_ReplayPane;

    @FXML
    public VBox fx_EmojiPane;
    public HBox fx_Indicator;

    public VBox fx_vbTitle;

    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (!this.equalsCurrentSessionInfo(sessionInfo)) {
            return;
        }
        if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
            fx_vbTitle.getChildren().add(fx_hbStatePane);
        }
        if (!fx_lbStateName.isVisible()) {
            fx_lbStateName.setVisible(true);
        }
        // The state pane is shown before this null check, so a null session leaves it visible with
        // its previous text.
        if (sessionInfo == null) {
            return;
        }
        String result = "";
        if (sessionInfo.isGroup()) {
            AtomicBoolean atomicBoolean = new AtomicBoolean();
            Optional<ClientConnector> optional = ClientSingleton.getInstance().getClientConnector();
            if (optional.isPresent()) {
                // The sender is matched to contacts by user ID, and the first match supplies the
                // name and state.
                List<ContactInfo> list = optional.get().getContacts().stream().filter(contactInfo -> messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserID(contactInfo))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    ContactInfo contactInfo = list.get(0);
                    result = contactInfo.toString();
                    statesPane.setState(contactInfo.getState());
                    atomicBoolean.set(true);
                }
            }
            // Sender not found among contacts: fall back to the first party's state
            if (!atomicBoolean.get() && !sessionInfo.getParties().isEmpty()) {
                final ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
                statesPane.setState(contactInfo.getState());
            }
            result += " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            result += " " + ClientSingleton.getInstance().getString("user_typing");
        }
        fx_lbStateName.setText(result);
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        if (callLinePane != null && sessionInfo != null
                && lineInfo.getSessionInfo() != null && lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
            callLinePane.setTitle(lineInfo);
            // Only states above 2 re-apply the connected call set; lower states just refresh the
            // title.
            if (lineInfo.getState() > 2) callLinePane.setConnectCallSet(lineInfo);
        }
    }

    @Override
    public void setLineViewState(LineInfo lineInfo) {
        boolean equalsCurrentSessionInfo = equalsCurrentSessionInfo(lineInfo.getSessionInfo());
        ClientSingleton.toLog(getClass().getSimpleName(), "setLineViewState lineInfo=" + lineInfo + " state=" + lineInfo.getState()
                + " AudioCaller.getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount()
                + " lineInfo.getSessionInfo()=" + lineInfo.getSessionInfo() + " equalsCurrentSessionInfo = " + equalsCurrentSessionInfo);
        // These clear decisions run before the session match below, so a line event from another
        // session can still remove this pane's call line.
        Optional<SessionInfo> sessionInfoOptional = getCurrentSessionInfo();
        if (sessionInfoOptional.isPresent()) {
            if (lineInfo.getSessionInfo() == null) {
                // A line with no session clears the pane only once no audio lines are working at
                // all.
                if (AudioCaller.getWorkingLinesCount() == 0) {
                    clearLine();
                    return;
                }
            } else if (AudioCaller.getWorkingLinesCount() > 1 && lineInfo.getState() == 3
                    && sessionInfoOptional.get().getSessionId() != null
                    && lineInfo.getSessionInfo().getSessionId() != null
                    && !sessionInfoOptional.get().getSessionId().equals(lineInfo.getSessionInfo().getSessionId())) {
                // Another line of a different session got connected
                clearLine();
                return;
            }
        }
        if (!equalsCurrentSessionInfo) {
            return;
        }
        // States 0, 8 and 18 clear without first showing the top pane; every other state,
        // including 5 and unlisted ones, shows it first, so state 5 adds the pane and the switch
        // then removes it at once.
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
                callLinePane.setTitle(lineInfo);
                callLinePane.setOutputCallSet(lineInfo);
                break;
            case 2:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                callLinePane.setInputCallSet(lineInfo);
                break;
            case 3:
            case 10:
                if (lineInfo.getSessionInfo() != null
                        && lineInfo.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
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
            // The background is added only while the top pane holds exactly its one original
            // child, so repeated states never add the same nodes twice; that child is hidden
            // rather than removed. Any exception here is swallowed.
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)
                    && fx_spTopPane.getChildren().size() == 1) {
                ((Node) fx_spTopPane.getChildren().get(0)).setVisible(false);
                fx_spTopPane.getChildren().add(fx_hbCallTopPaneBackground);
                fx_vbCallInfoButtons.getChildren().add(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().add(fx_ivComment);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * callLinePane must already exist, since it is dereferenced without a check.
     */
    private void clearLine() {
        callLinePane.clearLine();
        removeCallTopPane();
    }

    private void switchFilterOnStart() {
        filterManager.resetToAll();
        refreshList(-3);
        // sessionInfo is read when the 500 ms delay expires, not when it is scheduled, so a
        // session cleared meanwhile sends no request.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (sessionInfo != null) {
                onGetMessagesRequest();
            }
        }).startWithDelay(500L);
    }

    private void switchFilter(int filter) {
        filterManager.switchFilter(filter, -1, -3, this::refreshList);
    }

    private void setNotDisturb() {
        boolean check = false;
        // A missing "nodisturb" property counts as false; the stored value must be a Boolean or
        // the cast fails.
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (Boolean) sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        sessionInfo.setProperty("nodisturb", check);
        // The server update runs on a pool thread and its failure is ignored, so the local toggle,
        // state and notification stand whatever the server answers.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> MyThreadPoolManager.getInstance().execute(() -> {
            try {
                Set<ContactInfo> set = Collections.emptySet();
                clientConnector.updateSession(sessionInfo, -1, set, false);
            } catch (Exception ignored) {
            }
        }));
        setState();
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("sessionInfo", sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, dataObject);
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // The resize is applied only while a styled text area exists, and is moved onto the JavaFX
        // thread.
        getStyledTextArea().ifPresent(styledTextArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        // The subject is created lazily on the first resize and then reused for all later ones.
        if (resizeObserver == null) {
            initResizeObserver();
        }
        resizeObserver.onNext(height);
    }

    private void initResizeObserver() {
        resizeObserver = PublishSubject.create();
        // Debounce keeps only the last height of a burst of resizes less than 100 ms apart, and
        // switchMap drops the pending result of an older height when a newer one arrives. The
        // subscription sits in disposables, so disposing them stops resize handling.
        disposables.add(resizeObserver.debounce(100L, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> _lambda$initResizeObserver$70(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> _lambda$initResizeObserver$71((Integer) heightPane), Throwable::printStackTrace));
    }

    private void getPreviousMessages() {
        getPreviousMessages(null, false);
    }

    private void getPreviousMessages(MessageInfo messageInfo, boolean isReply) {
        // && binds tighter than ||, so this returns when a reply lookup is pending while a load is
        // running, or whenever the filter is not "all", whether or not anything is loading.
        if (getReplyMessageInfo != null && isLoadingPreviousMessages() || !filterManager.isAll()) {
            return;
        }
        setLoadingPreviousMessages(true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                if (isReply && messageInfo != null) {
                    getReplyMessageInfo = messageInfo;
                    clientConnector.loadPreviousMessages(sessionInfo, messageInfo.getTime());
                } else {
                    clientConnector.loadPreviousMessages(sessionInfo);
                }
            }
        });
    }

    private void getMessages() {
        if (getReplyMessageInfo != null && isLoadingPreviousMessages() || !filterManager.isAll()) {
            return;
        }
        // The loading flag is raised only for sessions whose status is not 8 and which hold fewer
        // than 5 messages; with 3 messages it becomes true, with 5 it stays false.
        setLoadingPreviousMessages(sessionInfo.getStatus() != 8 && sessionInfo.getMessages().size() < 5);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (sessionInfo != null) {
                clientConnector.getMessages(sessionInfo);
            }
        });
    }

    private void showProgressIndicator(boolean mode) {
        // Indicator changes run on the JavaFX thread; the indicator is added only when the holder
        // is empty, so repeated calls show a single one.
        ClientSingleton.getInstance().runLater(() -> {
            if (mode) {
                if (fx_Indicator.getChildren().isEmpty()) {
                    ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
                    progressIndicator.setPrefWidth(20.0);
                    progressIndicator.setPrefHeight(20.0);
                    fx_Indicator.getChildren().add(progressIndicator);
                }
            } else if (!fx_Indicator.getChildren().isEmpty()) {
                fx_Indicator.getChildren().clear();
            }
        });
        if (mode) {
            // Reset the loading flag if no answer arrives in time
            TimerExecutor.getInstance().setMyAction(() -> {
                if (isLoadingPreviousMessages()) {
                    setLoadingPreviousMessages(false);
                }
            }).startWithDelayInGUIThread(3000L);
        }
    }

    private void initObservable() {
        final String[] intents = new String[]{IntentConstants.SESSION_PARTIES_NAME_CHANGED, IntentConstants.LINE_INFO_RECORD_LINE, IntentConstants.LINE_INFO_TRANSCRIBE_CALL,
                IntentConstants.LINE_INFO_MUTE_LINE, IntentConstants.CONTACT_DATA_UPDATED, IntentConstants.CONTACT_STATUS_CHANGED,
                IntentConstants.FILE_TRANSFER_STARTED, IntentConstants.FILE_TRANSFER_PROGRESS, IntentConstants.FILE_TRANSFER_ENDED, IntentConstants.SET_IMAGE_IN_HOLDER,
                Constants.OPEN_PROFILE_EDITOR, Constants.DO_NOT_DISTURB, Constants.CLOSE_SESSION, "smile.uccproject.GET_REPLY_MESSAGE_INFO", Constants.EDIT_MESSAGE, "smile.uccproject.RESIZE_PANE"};
        ClientSingleton.getInstance().addObserver(this, intents);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> dataObject) {
        // Reply requests are handled for any session, before the session filter below.
        if (action.equals("smile.uccproject.GET_REPLY_MESSAGE_INFO")) {
            MessageInfo replyMessage = (MessageInfo) dataObject.get("messageInfo");
            replayMessage(replyMessage);
            return;
        } else if ((sessionInfo != null) && (!sessionInfo.isGroup())) {
            ContactInfo contactInfo = (ContactInfo) dataObject.get("contactInfo");
            if ((contactInfo != null) && (action.equals(IntentConstants.CONTACT_DATA_UPDATED) || action.equals(IntentConstants.CONTACT_STATUS_CHANGED))) {
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID((ContactInfo) sessionInfo.getParties().get(0)))) {
                    ClientSingleton.getInstance().runLater(() -> {
                        initTitle();
                        initTopMenu();
                    });
                }
                return;
            }
        }
        // The target session comes from "sessionInfo", or is looked up from "contactInfo" when
        // that key is absent.
        SessionInfo value = (SessionInfo) dataObject.get("sessionInfo");
        if (value == null) {
            ContactInfo contactInfo = (ContactInfo) dataObject.get("contactInfo");
            if (contactInfo != null) {
                value = ClientSingleton.getInstance().getSessionInfo(contactInfo);
            }
        }
        // File transfer, image, resize, mute, record and transcribe actions skip session-id
        // matching; file events are matched later by file id, transcribe by its line's session.
        if (!action.equals(IntentConstants.FILE_TRANSFER_STARTED) &&
                !action.equals(IntentConstants.FILE_TRANSFER_PROGRESS) &&
                !action.equals(IntentConstants.FILE_TRANSFER_ENDED) && !action.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
            if (!action.equals("smile.uccproject.RESIZE_PANE")
                    && !action.equals(IntentConstants.LINE_INFO_MUTE_LINE)
                    && !action.equals(IntentConstants.LINE_INFO_RECORD_LINE)
                    && !action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {

                Optional<SessionInfo> sessionInfoOptional = getCurrentSessionInfo();
                if (sessionInfoOptional.isEmpty()) {
                    return;
                }

                if (value == null || value.getSessionId() == null || sessionInfoOptional.get().getSessionId() == null) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "onNotifiedMessage break on condition");
                    return;
                }

                // Any other action is dropped unless its session id equals the current one; a null
                // id on either side ends handling earlier.
                if (!value.getSessionId().equals(sessionInfoOptional.get().getSessionId()))
                    return;
            }
        }
        onAction(action, dataObject);
    }

    private void onAction(String action, Map<String, Object> dataObject) {
        // Every action is handled on the JavaFX thread, so the handlers below may touch nodes
        // directly.
        Platform.runLater(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB)) {
                setNotDisturb();
            } else if (action.equals(Constants.CLOSE_SESSION)) {
                closeSession(false);
            } else if (action.equals(Constants.EDIT_MESSAGE)) {
                getStyledTextArea().ifPresent(styledTextArea -> {
                    final MessageInfo messageInfo = (MessageInfo) dataObject.get("messageInfo");
                    if (messageInfo != null) {
                        messageEdited = messageInfo;
                        // Any pending reply is cleared before the edited text is placed, so one
                        // message is never both replied to and edited.
                        clearReplay();
                        setEditMessagePane(messageInfo, false);
                        styledTextArea.setContentToStyledTextArea(messageInfo.getContent());
                        styledTextArea.layout();
                        fx_ChatBottomPane.layout();
                        styledTextArea.requestFocus();
                    }
                });
            } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
                final LineInfo line = (LineInfo) dataObject.get("lineInfo");
                // "isRecording" must be present, since unboxing a null Boolean throws.
                boolean isRecord = (Boolean) dataObject.get("isRecording");
                callLinePane.onRecordCall(line, isRecord);
            } else if (action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {
                LineInfo lineInfo = (LineInfo) dataObject.get("lineInfo");
                if (lineInfo != null && lineInfo.getSessionInfo() != null && equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
                    boolean isTranscribe = (Boolean) dataObject.get("isTranscribe");
                    ClientSingleton.toLog(getClass().getSimpleName(), "setTranscribeState LINE_INFO_TRANSCRIBE_CALL=" + isTranscribe);
                    callLinePane.setTranscribeState(lineInfo, isTranscribe);
                }
            } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
                callLinePane.onMute();
            } else if (!action.equals("smile.uccproject.RESIZE_PANE")) {
                if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)) {
                    initTitle();
                } else if (action.equals(IntentConstants.FILE_TRANSFER_STARTED) ||
                        action.equals(IntentConstants.FILE_TRANSFER_PROGRESS) ||
                        action.equals(IntentConstants.FILE_TRANSFER_ENDED) || action.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
                    FileInfo fileInfo = (FileInfo) dataObject.get("messageInfo");
                    loadingFile(action, fileInfo);
                }
            }
        });
    }

    private void loadingFile(String message, FileInfo fileInfo) {
        String fileId = fileInfo.getId();
        // Only cells currently visible are scanned; a message scrolled out of view does not
        // receive this transfer update.
        for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
            Optional<?> itemOpt = virtualFlow.getCellIfVisible(i);
            if (!itemOpt.isPresent()) {
                continue;
            }

            Cell cell = (Cell) itemOpt.get();
            if (cell.getNode() instanceof ChatCellPane) {
                ChatCellPane baseCell = (ChatCellPane) cell.getNode();
                // A cell matches when its own id is the file id or when it holds that file among
                // its attachments.
                if (fileId.equals(baseCell.getId()) || baseCell.containsFileId(fileId)) {
                    if (message.equals(IntentConstants.FILE_TRANSFER_STARTED)) {
                        baseCell.transferStarted(fileInfo);
                    } else if (message.equals(IntentConstants.FILE_TRANSFER_PROGRESS)) {
                        baseCell.transferProgress(fileInfo);
                    } else if (message.equals(IntentConstants.FILE_TRANSFER_ENDED)) {
                        baseCell.transferEnded(fileInfo);
                    } else if (message.equals(IntentConstants.SET_IMAGE_IN_HOLDER)) {
                        baseCell.setImageInHolder(fileInfo);
                    }
                }
            }
        }
    }

    public void clearChatMessagePane() {
        // Clearing runs on the GUI thread through the timer executor.
        TimerExecutor.getInstance().startInGUI(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "clearChatMessagePane");
            fx_ReplayPane.getChildren().clear();
            myStyledTextArea.clearMessage(null);
        });
    }

    public void clearPanes() {
        fx_EmojiPane.getChildren().clear();
    }

    private void closeSession(final boolean isLeaveSession) {
        // The same alert serves closing and leaving; only the message key differs.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"),
                ClientSingleton.getInstance().getString("yes"),
                event -> _lambda$closeSession$83(isLeaveSession, (MouseEvent) event));
    }

}
