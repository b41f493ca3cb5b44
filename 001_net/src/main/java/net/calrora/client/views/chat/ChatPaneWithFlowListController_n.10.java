package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.EditActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

// This JavaFX controller class manages the UI logic and user interactions of a chat pane.
// Key responsibilities:
// - Handles the virtual flow message list, its scrolling and loading of previous messages.
// - Handles user input such as clicking buttons, typing text, mentions, resizing the message input area and sending messages or files.
// - Switches message filters and the filter search.
// - Starts audio and video calls and meetings, and shows call context menus.
// - Handles the top menu actions such as pinning, saving, sharing, not disturb and closing the session.
// - Supports the simple view mode.
public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {
    private CallLinePane callLinePane;
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    /**
     * Written on the GUI thread and volatile so other threads see the latest meeting start.
     */
    private volatile long meetingInitiatedAtMs = 0L;
    private volatile String meetingInitiatedSessionId = null;
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo replayMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    /**
     * -1 means no info pane is showing.
     */
    private int currentVisibleInfoPane = -1;
    private KeyCode lastPressedKey;
    private int textAreaWidth;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    /**
     * -1 means no drag has started yet.
     */
    private double draggedLayoutY = -1D;
    private MaxSizedContextMenu mentionMenu;
    private ScrollCoordinator scrollCoordinator;
    private FilterManager filterManager;
    private int currentMessageType = -1;
    private boolean nowTyping;
    private String typingText = "";
    private Timer timer;
    private boolean suppressMentionListener = false;
    public StackPane fx_MainStackPane;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;
    public HBox fx_LoadFileReceiverPane;
    @FXML
    public StackPane fx_spTopPane;
    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;

    private void onLoadFileReceiverClicked(MouseEvent mouseEvent) {
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
    }

    @FXML
    public VBox fx_ChatBottomPane;
    public TextFieldWithSearch fx_FilterSearch;

    // Shifts the list down when its content is lower than the viewport.
    private void onViewportHeightChanged(ObservableValue<? extends Number> obs, Number oldH, Number newH) {
        // Content shorter than the viewport is offset by the gap, for example a viewport of 600
        // and a content estimate of 450 give a translateY of -150. Otherwise the offset is reset
        // to 0. onTotalHeightChanged applies the same rule when the content height changes.
        final Double totalH = virtualFlow.totalHeightEstimateProperty().getValue();
        if (totalH != null && totalH < newH.doubleValue()) {
            virtualFlow.setTranslateY(-(newH.doubleValue() - totalH));
        } else {
            virtualFlow.setTranslateY(0D);
        }
    }


    /**
     * Same rule as onViewportHeightChanged, driven by content height. A null estimate resets the
     * offset to 0.
     */
    private void onTotalHeightChanged(ObservableValue<? extends Double> obs, Double oldH, Double newH) {
        double viewportH = scrollPane.getHeight();
        if (newH != null && newH < viewportH) {
            virtualFlow.setTranslateY(-(viewportH - newH));
        } else {
            virtualFlow.setTranslateY(0D);
        }
    }

    /**
     * In a group with meeting services, a meeting is created instead of a call. The time and
     * session id are written first to volatile fields so other threads see them.
     */
    private void onVideoCallClicked(MouseEvent mouseEvent) {
        if (this.fx_ivVideoCall.canPress()) {
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                meetingInitiatedAtMs = System.currentTimeMillis();
                meetingInitiatedSessionId = this.sessionInfo.getSessionId();
                ClientSingleton.getInstance().createMeeting(this.sessionInfo);
            } else {
                makeCall(true);
            }
        }
    }

    private void onAudioCallClicked(MouseEvent event) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + this.fx_ivAudioCall.canPress());
        if (this.fx_ivAudioCall.canPress()) {
            // Groups of dialog type 3 call the first party's numbers. A right click offers a menu
            // only when it has more than one number.
            if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3) {
                final List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu((ContactInfo) this.sessionInfo.getParties().get(0));
                if (numbers.size() > 1 && event.getButton() == MouseButton.SECONDARY) {
                    showCallContextMenu(event, event1 -> makeAudioCallFromDialogGroup((MouseEvent) event1));
                } else {
                    getNewContactParty().ifPresent(AudioCaller::makeCall);
                }
            } else if (!sessionInfo.isGroup() && event.getButton() == MouseButton.SECONDARY) {
                final List trunks = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getTrunks(null);
                final List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu((ContactInfo) this.sessionInfo.getParties().get(0));
                if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
                    showCallContextMenu(event, event1 -> makeAudioCallWithTrunks(trunks, numbers, (MouseEvent) event1));
                } else {
                    makeCall(false);
                }
            } else {
                makeCall(false);
            }
        }
    }

    /**
     * Repeats the click-time check, so a single trunk and number fall back to the session call.
     * The menu is hidden on both paths.
     */
    private void makeAudioCallWithTrunks(List trunks, List<String> numbers, MouseEvent eventAction) {
        if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
            AudioCaller.makeAudioCallToExternal(this.sessionInfo.toString(), numbers, trunks);
        } else {
            AudioCaller.makeAudioCallToExternal(this.sessionInfo, true);
        }
        hideCallContextMenu();
    }

    private void makeAudioCallFromDialogGroup(MouseEvent eventAction) {
        getNewContactParty().ifPresent(AudioCaller::makeCallFromDialogGroup);
        hideCallContextMenu();
    }

    @FXML
    public AnchorPane fx_InputPane;
    @FXML
    public VBox fx_EditPane;
    @FXML
    public VBox fx_EmojiPane;

    private void onAudioMessageClicked(MouseEvent event) {
        AudioMessagePane audioMessagePane = new AudioMessagePane(sessionInfo, currentMessageType);
        // The pending reply moves to the audio pane and is cleared here, so the next text message
        // is not sent as the same reply.
        if (replayMessageInfo != null) {
            audioMessagePane.setReplayMessagePane(replayMessageInfo);
            clearReplay();
        }
        audioMessagePane.show();
    }

    private void onSendFileClicked(MouseEvent mouseEvent) {
        sendChatFile();
        mouseEvent.consume();
    }

    private void onEmojiClicked(MouseEvent mouseEvent) {
        // An empty emoji pane counts as hidden; the click either fills it or clears it.
        if (this.fx_EmojiPane.getChildren().isEmpty()) {
            setEmojiPane();
        } else {
            this.fx_EmojiPane.getChildren().clear();
        }
        mouseEvent.consume();
    }

    private void onSpellCheckClicked(MouseEvent mouseEvent) {
        setSpellCheckImage(switchSpellChecking());
        mouseEvent.consume();
    }
    private void onInfoClicked(MouseEvent event) {
        this.fx_ivInfo.requestFocus();
    }

    private void onProfileClicked(MouseEvent event) {
        if (this.sessionInfo.getStatus() <= 3 || this.sessionInfo.getStatus() == 8) {
            openProfile();
        }
    }

    private void onCallHistoryClicked(MouseEvent event) {
        if (ivcScreenController != null) {
            // A value of 1 is treated as the history pane already showing, so a second click
            // closes it.
            if (currentVisibleInfoPane != 1) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onCallActivityClicked(MouseEvent event) {
        if (ivcScreenController != null) {
            // A value of 2 is treated as the activity pane already showing, so a second click
            // closes it.
            if (this.currentVisibleInfoPane != 2) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    /**
     * Heights are capped at 300, and auto height stays on only below the cap. Once the input
     * pane's max height equals 300, this method no longer changes either pane.
     */
    private void onResizeHeight(Integer heightPane) throws Exception {
        myStyledTextArea.setAutoHeight(heightPane < 300);
        heightPane = Math.min(300, heightPane);
        if (fx_InputPane.getMaxHeight() != 300D) {
            fx_InputPane.setMinHeight(heightPane);
            fx_InputPane.setMaxHeight(heightPane);
            fx_ChatBottomPane.setMinHeight(heightPane);
            fx_ChatBottomPane.layout();
            myStyledTextArea.requestFollowCaret();
        }
    }
    // Emits the new input pane height only when a resize is needed.
    private ObservableSource onHeightChangedForResize(Integer height) throws Exception {
        int heightPane = height + 8;
        double delta = heightPane + 8 - fx_InputPane.prefHeightProperty().get();
        if (delta == 0L) {
            return Observable.empty();
        }
        // Nothing is emitted before any key press while the edit pane is empty. Only DELETE and
        // BACK_SPACE may shrink the pane below the text area's current height; other keys can only
        // grow it.
        if ((lastPressedKey == null && fx_EditPane.getChildren().isEmpty())
                || (lastPressedKey != KeyCode.DELETE && lastPressedKey != KeyCode.BACK_SPACE
                && heightPane < myStyledTextArea.getLayoutBounds().getHeight())
        ) {
            return Observable.empty();
        }
        return Observable.just(heightPane);
    }
    private void onMentionMenuItemClicked(MenuItem menuItem, MouseEvent eventHandler) {
        insertMention(menuItem);
    }

    private void onMentionMenuItemAction(ActionEvent event) {
        MenuItem menuItem = (MenuItem) event.getTarget();
        insertMention(menuItem);
    }

    private void onMessageTextChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        if (!suppressMentionListener && sessionInfo != null && sessionInfo.isGroup() && newValue.contains("@")) {
            int caretPos = myStyledTextArea.getCaretPosition();
            int atIndex = -1;
            for (int i = Math.min(caretPos, newValue.length()) - 1; i >= 0; i--) {
                char c = newValue.charAt(i);
                if (c == '@') {
                    if (i == 0
                            || newValue.charAt(i - 1) == ' '
                            || newValue.charAt(i - 1) == '\n') {
                        atIndex = i;
                    }
                    break;
                }
                if (c == ' ' || c == '\n') {
                    break;
                }
            }
            if (atIndex != -1) {
                String fragment = newValue.substring(atIndex + 1, Math.min(caretPos, newValue.length()));
                // An empty fragment right after '@' opens the menu unfiltered by passing null.
                if (fragment.isEmpty()) {
                    if (mentionMenu == null) {
                        initMentionMenu(null);
                    } else {
                        initMentionMenu(null);
                    }
                } else if (!fragment.contains(" ") && !fragment.contains("\n")) {
                    if (mentionMenu == null) {
                        initMentionMenu(fragment);
                    } else if (!initMentionMenu(fragment)) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                } else {
                    if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                }
            } else {
                if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                    mentionMenu.hide();
                    mentionMenu.getItems().clear();
                }
            }
        } else {
            if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                mentionMenu.hide();
                mentionMenu.getItems().clear();
            }
        }
        // A typing update is sent only when the text differs from typingText and no typing is in
        // progress. Emptied text ends typing instead.
        if (newValue != null && !newValue.equals(typingText) && !nowTyping) {
            if (!newValue.isEmpty()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), this.hashCode() + " updateTyping timer = " + timer);
                updateTyping();
            } else {
                typingEnd();
            }
        }
    }

    private void onTextAreaFixedWidth(ObservableValue obs, Number oldW, Number newW) {
        // Fixed width is set only once, from the first positive width, with 4 px taken off.
        if (newW.doubleValue() > 0D && myStyledTextArea.getFixedWidth() == 0D) {
            myStyledTextArea.setFixedWidth(newW.doubleValue() - 4D);
        }
    }

    private void onKeyPressedTrack(KeyEvent event) {
        lastPressedKey = event.getCode();
    }

    private void onCanChatChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // Mode 2 is chosen whenever the new value is true. The other modes follow the session's
        // SMS, chat and MMS abilities.
        if (sessionInfo != null && (sessionInfo.canChat() || canMMS()) && !canSMS()) {
            if (newValue) {
                setActionBottomPane(2);
            } else if (sessionInfo.canSMS()) {
                setActionBottomPane(3);
            } else if (sessionInfo.canChat()) {
                setActionBottomPane(0);
            } else if (canMMS()) {
                setActionBottomPane(0);
            } else if (canSMS()) {
                setActionBottomPane(1);
            }
        }
    }
    public VBox fx_FilterPane;

    private void onPaneWidthChanged(ObservableValue event, Number oldValue, Number newValue) {
        textAreaWidth = newValue.intValue();
    }

    private void onSimpleViewModeChanged(ObservableValue<? extends Boolean> event, Boolean oldValue, Boolean newValue) {
        // Entering simple view clears the input and removes the top pane. Leaving it reinserts the
        // pane at index 0 with its first child visible. The list is refreshed at the last visible
        // index either way.
        if (newValue) {
            getStyledTextArea().ifPresent(EditActions::clear);
            fx_vbTopLine.getChildren().remove(fx_spTopPane);
        } else {
            fx_spTopPane.getChildren().get(0).setVisible(true);
            fx_vbTopLine.getChildren().add(0, fx_spTopPane);
        }
        fx_vbCallInfoButtons.setVisible(!newValue);
        refreshList(virtualFlow.getLastVisibleIndex());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "isSimpleViewMode = " + newValue);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.isVisible = " + fx_spTopPane.isVisible());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.getChildren().get(0).isVisible = " + fx_spTopPane.getChildren().get(0).isVisible());
    }
    public VBox fx_vbTopLine;
    private static void onErrorReceived(Throwable error) throws Exception {
        ClientSingleton.errorLog("receiveMessage", error);
    }
    private void onPinChatClicked(String pinChat, ActionEvent mouseEvent) {
        ClientSingleton.getInstance().pinChat(this.sessionInfo);
        ClientSingleton.getInstance().getString("chat_pin");
        // The title is read after pinChat, so it reflects the new state. A missing PinChat
        // property counts as unpinned.
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(this.sessionInfo.getProperty("PinChat") != null
                && (boolean) this.sessionInfo.getProperty("PinChat") ? "chat_unpin" : "chat_pin"), pinChat);
        fx_ivTopMenu.hideMenu();
    }

    /**
     * Lets empty buffers from the debounced batching be filtered out.
     */
    private static boolean isBatchNotEmpty(List batch) throws Exception {
        return !batch.isEmpty();
    }

    // Collects incoming items into batches closed after 500 ms of silence.
    private static ObservableSource debounceBatches(Observable shared) throws Exception {
        return shared.buffer(shared.debounce(500L, TimeUnit.MILLISECONDS));
    }

    private void onSaveChatClicked(ActionEvent mouseEvent) {
        ClientSingleton.getInstance().getMainViewModel().saveChatToFile(this.sessionInfo);
        fx_ivTopMenu.hideMenu();
    }

    private void onFilterMenuClicked(ActionEvent mouseEvent) {
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        }
        fx_ivTopMenu.hideMenu();
    }

    private void onNotDisturbClicked(ActionEvent event) {
        setNotDisturb();
        fx_ivTopMenu.hideMenu();
    }

    private void onShareContactClicked(ActionEvent event) {
        ClientSingleton.getInstance().shareContact((ContactInfo) this.sessionInfo.getParties().get(0));
        fx_ivTopMenu.hideMenu();
    }
    private void onCloseFilterClicked(MouseEvent event) {
        closeFilterPane();
    }

    private void onFilterSearchKeyPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            // Enter with empty search text is ignored.
            if (!fx_FilterSearch.getText().isEmpty()) {
                filterManager.switchFilter(5, -1, -3, this::refreshList);
            }
        }
    }

    private void onFilter1Clicked(MouseEvent event) {
        switchFilter(1);
    }

    private void onFilter2Clicked(MouseEvent event) {
        switchFilter(2);
    }

    private void onFilter3Clicked(MouseEvent event) {
        switchFilter(3);
    }

    private void onFilter4Clicked(MouseEvent event) {
        switchFilter(4);
    }

    private void onFilter5Clicked(MouseEvent event) {
        switchFilter(5);
    }

    private void onFilter0Clicked(MouseEvent event) {
        switchFilter(0);
    }


    private void onMakeCallFromMenu(boolean isVideoCall, MouseEvent eventAction) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(connector -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        });
    }

    /**
     * leaveSession closes the session and then rebuilds the title and top menu on the GUI thread
     * 500 ms later, removing the loading pane there. The delete path only notifies
     * SESSION_REMOVED. A failure on either path removes the loading pane.
     */
    private void onCloseSessionConfirmed(boolean leaveSession, MouseEvent event1) {
        ClientSingleton.getInstance().addLoadingPane(leaveSession ? "Leaving session" : "Closing session");
        ClientSingleton.getInstance().getClientConnector().ifPresent(connector -> {
            TimerExecutor.getInstance().start(() -> {
                try {
                    if (leaveSession) {
                        connector.closeSession(this.sessionInfo);
                        TimerExecutor.getInstance().setMyAction(() -> {
                            ClientSingleton.getInstance().removeLoadingPane();
                            initTitle();
                            initTopMenu();
                        }).startWithDelayInGUIThread(500);
                    } else {
                        connector.deleteSession(this.sessionInfo);
                        ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
                    }
                } catch (Exception e) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    e.printStackTrace();
                }
            });

        });
    }

    private void onProgressChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // A cursor left over from a drag is reset whenever the progress state changes.
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    private void onDragPressed(MouseEvent event) {
        // A drag can only start on a non-empty list whose last item is visible and while no
        // earlier page is loading. The start Y is kept so later drag events can tell the
        // direction.
        int size = messageInfos.size();
        if (!isLoadingPreviousMessages() && scrollPane.getCursor() != Cursor.CLOSED_HAND
                && size > 0 && virtualFlow.getLastVisibleIndex() >= size - 1) {
            scrollPane.setCursor(Cursor.CLOSED_HAND);
            draggedLayoutY = event.getScreenY();
        }
    }

    private void onDragReleased(MouseEvent event) {
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Only a downward drag (screen Y larger than at the press) from a started drag asks for older
     * messages. The loading check keeps repeated drag events from stacking requests.
     */
    private void onDragRequestPrevious(MouseEvent event) {
        if (scrollPane.getCursor() == Cursor.CLOSED_HAND && !isLoadingPreviousMessages()
                && draggedLayoutY != -1D && (event.getScreenY() - draggedLayoutY) > 0D) {
            onPreviousMessagesRequest();
        }
    }
    private void onTextKeyPressed(KeyEvent keyEvent) {
        // Enter sends only non-empty text and then clears the input.
        if (keyEvent.getCode() == KeyCode.ENTER) {
            String text = myStyledTextArea.getTextString();
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(btn -> btn.clearMessage(null));
            }
        }
    }

    private void onScrollToNewestClicked(MouseEvent event) {
        ClientSingleton.getInstance().runLater(() -> {
            if (scrollCoordinator != null) {
                scrollCoordinator.requestScrollToNewest();
            }
        });
    }


    /**
     * The event is consumed so the default scrolling does not also run, and deltaY is added
     * directly to the estimated scroll position. A null estimate leaves the position unchanged.
     */
    private void onScrollWheel(ScrollEvent e) {
        e.consume();
        double delta = e.getDeltaY();
        Double currentY = virtualFlow.estimatedScrollYProperty().getValue();
        if (currentY != null) {
            virtualFlow.estimatedScrollYProperty().setValue(currentY + delta);
        }
    }
    private void onVirtualFlowScrollChanged(ObservableValue event, Number oldValue, Number newValue) {
        if (scrollCoordinator != null) {
            scrollCoordinator.onScrollPositionChanged();
        }
        int lastVisible = virtualFlow.getLastVisibleIndex();
        int size = messageInfos.size();
        // Older messages are requested once one of the last two indices is visible and the scroll
        // position grows. With 50 messages, that is when index 48 or 49 is visible.
        // isLoadingPreviousMessages is not checked on this path.
        if (size > 0 && lastVisible >= size - 2 && newValue.doubleValue() > oldValue.doubleValue()) {
            onPreviousMessagesRequest();
        }
    }

    private void onMessageTypeDefaultClicked(MouseEvent mouseEvent) {
        messageTypeSelector(0);
    }

    private void onMessageTypeCallClicked(MouseEvent mouseEvent) {
        messageTypeSelector(1024);
    }
}
