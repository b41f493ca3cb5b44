package net.calrora.client.views.mainview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import org.json.smile.JSONException;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller of the main window. It routes message, session and line events to the tab controllers
 * and to the chat and video panes. currentTab decides which tab controller receives list updates.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    private int currentTab = 3;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private VideoPaneController videoPaneController;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private ShareDesktopPane shareDesktopPane;
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private TabNumpadController tabNumpadController;
    private int lastViewPaneMode = -1;
    public VBox fx_vbAssistantLine;
    @FXML
    public VBox fx_vbParksLines;
    public SplitPane fx_ChatSplit;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public VBox fx_vbActiveLines;

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            // Removing a type 14 message resets the chat pane state first. Such removals leave the
            // session and call tabs untouched.
            if (messageInfo.getType() == 14) {
                chatPaneController.setState();
            }
            chatPaneController.onMessageRemoved(sessionInfo, messageInfo);
        }
        // Runs for every removal, including messages of sessions not shown in the chat pane.
        checkNewMessages();
        if (messageInfo.getType() != 14) {
            if (currentTab == 3) {
                tabSessionsController.onMessageRemoved(sessionInfo);
            } else if (currentTab == 4) {
                tabCallsController.onCallRemoved(sessionInfo);
            }
        }
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null) {
            chatPaneController.onMessageUpdated(sessionInfo, messageInfo);
        }
        checkNewMessages();
    }

    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (sessionInfo == null || messageInfo == null) {
            return;
        }
        // Messages reach the chat pane only in view mode 0. Tabs and notifications below are
        // updated in every mode.
        if (currentViewMode.get() == 0) {
            if (messageInfo.getType() != 14) {
                if (chatPaneController != null) {
                    // If adding throws IndexOutOfBoundsException, the add is retried once after
                    // 500 ms. If the retry also fails, the whole list is rebuilt.
                    try {
                        chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                    } catch (IndexOutOfBoundsException e) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message e : " + e.getMessage());
                        TimerExecutor.getInstance().setMyAction(() -> {
                            try {
                                chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                            } catch (IndexOutOfBoundsException ex) {
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message : " + ex.getMessage());
                                chatPaneController.refreshList();
                            }
                        }).startWithDelay(500);
                    }
                }
                // In view mode 0 this runs for every message not of type 14, even when there is no
                // chat pane.
                sendRead(true);
            } else if (chatPaneController != null) {
                // Type 14 messages are handed to the chat pane on the GUI thread instead of being
                // added to the list.
                ClientSingleton.getInstance().runLater(() -> chatPaneController.receivedMassageOnTyping(sessionInfo, messageInfo));
            }
        }

        // Type 8 messages stop video capture when the active line uses video, then copy the call
        // record. Other types update the sessions tab only while the search text is empty and the
        // session holds more than one message.
        if (messageInfo.getType() == 8) {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null && (lineInfo.isVideoEnabled() || ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo))) {
                getVideoProcessor().setCapturing(false);
            }
            makeCallRecordCopy(messageInfo);
            if (currentTab == 4) {
                tabCallsController.onNewCall(sessionInfo);
            }
        } else if (tabSessionsController != null
                && getInputTextFromSearch().isEmpty()
                && sessionInfo.getMessages().size() > 1) {
            tabSessionsController.onMessageReceivedOrUpdated(sessionInfo, messageInfo);
        }

        boolean isCheckNewMessages = needNotification(sessionInfo);
        // Notifications are considered only for status 1 or 12 when needNotification allows the
        // session.
        if (isCheckNewMessages && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
            boolean hasMention = (messageInfo.getCode() & 0x02) != 0;
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), " isSessionMuted = "  + ClientSingleton.getInstance().isSessionMuted(sessionInfo)
                        + " isDisableGroupOutgoingNotification = " + ClientSingleton.getInstance().isDisableGroupOutgoingNotification(sessionInfo, messageInfo)
                        + " isDisableGroupChatNotification = " + ClientSingleton.getInstance().isDisableGroupChatNotification(sessionInfo, messageInfo));
            }
            // Client state 3 suppresses every notification. Because && binds tighter than ||, a
            // mention skips all three checks: session mute, the group outgoing setting and the
            // group chat setting. Without a mention, all three must allow it.
            if (ClientSingleton.getInstance().getCurrentClientState() != 3
                    && (hasMention
                    || (!ClientSingleton.getInstance().isSessionMuted(sessionInfo)
                    && !ClientSingleton.getInstance().isDisableGroupOutgoingNotification(sessionInfo, messageInfo))
                    && !ClientSingleton.getInstance().isDisableGroupChatNotification(sessionInfo, messageInfo))) {
                addNotification(sessionInfo, messageInfo);
            }
        }
    }
   
    private void addNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> Notification.getInstance(this).addNotification(messageInfo));
    }

    public void onSessionEventReceived(SessionInfo sessionInfo, int event) {
        if (sessionInfo == null) {
            return;
        }
        // The session is dropped from the current tab only when something is selected. The chat
        // list is refreshed after 500 ms in every case.
        if (event == 7) {
            if (getSelectedItemId().isPresent()) {
                clearSelection();
                if (currentTab == 3) {
                    if (tabSessionsController != null) {
                        tabSessionsController.onRemoveSession(sessionInfo);
                    }
                } else if (currentTab == 4) {
                    tabCallsController.onRemoveSession(sessionInfo);
                }
            }
            TimerExecutor.getInstance().setMyAction(() -> {
                    if (chatPaneController != null) {
                        chatPaneController.refreshList(-1);
                    }
                    }).startWithDelay(500);
        } else if (event == 1 || event == 4) {
            // Renames run on the GUI thread and go to both tabs, whichever is current.
            ClientSingleton.getInstance().runLater(() -> {
                if (tabSessionsController != null) {
                    tabSessionsController.setNewName(sessionInfo);
                }
                if (tabCallsController != null) {
                    tabCallsController.setNewName(sessionInfo);
                }
            });
        } else if (event == 101) {
            updateSessionsTabs(sessionInfo);
            checkNewMessages();
        }
    }

    private void makeCallRecordCopy(MessageInfo messageInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getActivity()=" + messageInfo.getActivity());
        if (messageInfo.getActivity() == null || messageInfo.getActivity().getFile() == null || messageInfo.getActivity().getFile().isEmpty()) {
            return;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getContent()=" + messageInfo.getContent());
        final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String fName = sdf.format(new Date(messageInfo.getTime()));
        final String recordFile = messageInfo.getActivity().getFile();
        final File callRecordFile = new File(recordFile);

        // Starts as the record's own file name and becomes "caller_called_HHmmss.wav" when parsing
        // succeeds. For example, 100 calling 200 at 10:15:00 gives "100_200_101500.wav". The
        // holder is final, so the listener below can read a value set after it was created.
        AtomicReference<String> fileName = new AtomicReference<>(callRecordFile.getName());
        try {
            Pair<String, String> pair = JsonMessageParser.getCallerCalled(messageInfo);
            String stringBuilder = (String)pair.getKey() +
                    "_" + (String)pair.getValue() +
                    "_" + fName + ".wav";
            fileName.set(stringBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile=" + callRecordFile + " fileName=" + fileName);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile.exists()=" + callRecordFile.exists());
        // A copy is fetched only when the record path from the activity is absent locally. If a
        // file already exists there, nothing is copied.
        if (!callRecordFile.exists()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                Map localProperties = clientConnector.getProperties();

                boolean isSaveCallRecords = false;
                // A missing setting counts as off. A present value must be a Boolean.
                if (localProperties.get(Constants.SAVE_CALL_RECORDS) != null) {
                    isSaveCallRecords = (Boolean) localProperties.get(Constants.SAVE_CALL_RECORDS);
                }
                if (!isSaveCallRecords) {
                    return;
                }
                // Without a target folder nothing is downloaded.
                if (localProperties.get(Constants.SAVE_CALL_RECORDS_PATH) == null) {
                    return;
                }
                clientConnector.getRecord(recordFile, new FileTransferListener() {
                    @Override
                    public void transferStarted(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferProgress(FileInfo fileInfo) {
                    }

                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        File file = null;
                        try {
                            file = clientConnector.getFile(fileInfo);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        if (file == null) {
                            return;
                        }
                        StringBuilder stringBuilderPath = new StringBuilder(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
                        // Each record goes into a subfolder of the configured path, named
                        // yyyy-MM-dd from the message time. One day's calls therefore share a
                        // folder, while the file name carries only HHmmss.
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String fName = sdf.format(new Date(messageInfo.getTime()));
                        stringBuilderPath.append(File.separator).append(fName);

                        Path path = Paths.get(stringBuilderPath.toString());
                        try {
                            // createDirectories succeeds when the folder already exists. Other
                            // failures are only printed, and the copy below then fails and is
                            // caught there.
                            Path path1 = Files.createDirectories(path);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy path1=" + path1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File newFile = new File(stringBuilderPath.toString(), fileName.get());
                        Path basePath = path.toAbsolutePath().normalize();
                        // The file name is built from the caller and called fields of the message,
                        // so it may hold separators or "..". The copy goes ahead only when the
                        // resolved target still lies inside the date folder. For example,
                        // "../100_200_101500.wav" resolves above that folder and is skipped.
                        if (!newFile.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy invalid file name=" + fileName.get());
                            return;
                        }
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy newFile=" + newFile);
                        try (FileInputStream fis = new FileInputStream(file);
                             FileOutputStream fos = new FileOutputStream(newFile)) {
                            // Copies in 4096-byte chunks. Only n bytes are written because the
                            // last read can fill the buffer partly.
                            byte[] b = new byte[4096];
                            for (int n; (n = fis.read(b)) != -1; ) {
                                fos.write(b, 0, n);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        getCallNotificationPane().identityChanged(lineInfo);
    }

    /**
     * Updates the call, video and tab views after a line changes its state.
     * @param lineInfo - line whose state has changed.
     */
    @Override
    public void setLineViewState(LineInfo lineInfo) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 1 lineInfo=" + lineInfo + " state=" + lineInfo.getState() + " ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo) + " fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        // Any state other than 0, 8 or 18 removes the assistant line.
        if (lineInfo.getState() != 8
                && lineInfo.getState() != 0
                && lineInfo.getState() != 18) {
            if (!fx_vbAssistantLine.getChildren().isEmpty()) {
                removeAssistantLine();
            }
        }

        // Any state other than 2 clears the ringtone mute.
        if (lineInfo.getState() != 2 && isRingtoneMuted()) {
            setRingtoneMuteState(false);
        }

        switch (lineInfo.getState()) {
            case 0:
            case 8:
            case 18:
                if (myChatVideoSplitPaneSlider != null && !myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
                if (videoPaneController != null && videoPaneController.getLineInfo() != null) {
                    videoPaneController.setLineInfo(null);
                    getVideoProcessor().clearDesktopShowing();
                    ClientSingleton.getInstance().clearFullVideoScreen();
                    // Mode 1 is restored only when it was recorded as the mode at video start, and
                    // the record is then cleared.
                    if (lastViewPaneMode == 1) {
                        currentViewMode.set(lastViewPaneMode);
                        lastViewPaneMode = -1;
                    }
                }

                getVideoProcessor().setCapturing(false);
                if (fx_spProfileListTab.getMaxWidth() != 310) {
                    showTabsPane();
                }
                boolean isShareDesktopShowing = false;
                if (shareDesktopPane != null) {
                    isShareDesktopShowing = shareDesktopPane.isShowing();
                }
                hideShareDesktopPane();
                // Visibility is read before hiding. The window is shown again after 300 ms only if
                // the share pane was showing.
                if (isShareDesktopShowing) {
                    TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelayInGUIThread(300);
                }
                ClientSingleton.getInstance().closeContactListView();
                setClientStateInMenuTab();
                if (AudioCaller.getWorkingLinesCount() == 1) { // is last working line
                    // Only LineInfoPane nodes whose line is in a state other than 0, 8 or 18 are
                    // redrawn. Other nodes are skipped.
                    fx_vbActiveLines.getChildren().stream().filter(node -> {
                        if (node instanceof LineInfoPane) {
                            LineInfoPane lineInfoPane = (LineInfoPane) node;
                            LineInfo lineInfo1 = lineInfoPane.getLineInfo();
                            return lineInfo1 != null
                                    && lineInfo1.getState() != 0
                                    && lineInfo1.getState() != 18
                                    && lineInfo1.getState() != 8;

                        }
                        return false;
                    }).forEach(node -> ((LineInfoPane) node).invalidateLinePane());
                }
                break;
            case 3:
                // In view mode 1 with exactly two working lines, at most one pane whose line is in
                // state 4 is redrawn.
                if (currentViewMode.get() == 1
                        && AudioCaller.getWorkingLinesCount() == 2){
                    ClientSingleton.getInstance().getLineInfoPanes().stream()
                            .filter(lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4)
                            .findAny().ifPresent(LineInfoPane::invalidateLinePane);
                }
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    // The mode is saved before openSession can change it, so that ending the call
                    // can restore mode 1.
                    lastViewPaneMode = currentViewMode.get();
                    if (ClientSingleton.getInstance().isFocused()
                            && lineInfo.getSessionInfo() != null) {
                        if (currentViewMode.get() == 1) {
                            openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                        } else {
                            // Outside mode 1 an existing selection is kept, and the session opens
                            // only when nothing is selected.
                            if (getSelectedItemId().isEmpty()) {
                                openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                            }
                        }
                    }
                    if (fx_ChatSplit.isVisible()) {
                        openVideoPane(lineInfo);
                    }
                    // The output frame size is set before capture starts and before the line is
                    // attached.
                    if (videoPaneController != null) {
                        getVideoProcessor().setOutputFrameSize();
                        videoPaneController.setCapturing();
                        videoPaneController.setLineInfo(lineInfo);
                    }

                } else {
                    // The chat opens 100 ms after answering, on the GUI thread. This happens only
                    // when the setting exists and is true and the line has a session.
                    ClientSingleton.getInstance().getBooleanProperty(Constants.OPEN_CHAT_AFTER_ANSWER).ifPresent(b -> {
                        if (b) {
                            if (lineInfo.getSessionInfo() != null) {
                                TimerExecutor.getInstance().setMyAction(
                                        () -> openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE))
                                        .startWithDelayInGUIThread(100);
                            }
                        }
                    });
                }
                break;
        }
        if (currentTab == 6) {
            tabNumpadController.setNumpadMode();
        }
        checkForAssistantDevice();
        switchCallNotificationVisibility(lineInfo);
    }

    /**
     * With an incoming call every active line is updated. Otherwise only the active line is
     * updated, and nothing happens when there is none.
     */
    public void switchCallNotificationVisibility() {
        if (AudioCaller.getIncomingCallLine() != null) {
            List<LineInfo> lineInfos = AudioCaller.getActiveLines();
            if (!lineInfos.isEmpty()) {
                lineInfos.forEach(this::switchCallNotificationVisibility);
            }
        } else {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                switchCallNotificationVisibility(lineInfo);
            }
        }
    }
}
