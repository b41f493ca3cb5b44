package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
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
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.EditActions;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;
    /**
     * A value of -3 makes every scroll value change re-show the last message (see
     * onScrollValueChanged).
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(-1);
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;

    private MyStyledTextArea myStyledTextArea;
    private MessageInfo replayMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private int currentVisibleInfoPane = -1;
    private int textAreaWidth;
    private double draggedLayoutY = -1;
    private int currentMessageType = -1;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;

    @FXML
    public ContextMenuImageButton fx_ivTopMenu;

    /**
     * The loading pane is removed here only when the delete call throws.
     */
    private void onDeleteMessagesClicked(MouseEvent mouseEvent){
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("chat_deleting_messages"));
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteMessages(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

    private void onDeleteMessagesMenuAction(javafx.event.ActionEvent action) {
        deleteMessages();
        fx_ivTopMenu.hideMenu();
    }

    private void onDeleteSessionMenuAction(javafx.event.ActionEvent action){
        deleteSession();
        fx_ivTopMenu.hideMenu();
    }

    /**
     * closeSession runs later, so the flag is read at that time, not when the menu was clicked.
     */
    private void onCloseSessionMenuAction(AtomicBoolean isLeaveChat, javafx.event.ActionEvent action){
        ClientSingleton.getInstance().runLater(() -> closeSession(isLeaveChat.get()));
        fx_ivTopMenu.hideMenu();
    }

    private void onGroupEditMenuAction(javafx.event.ActionEvent action){
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            // A non-group session edits its first party, which is cast to ContactInfo.
            groupCreatorEditor = new GroupCreatorEditor((ContactInfo) sessionInfo.getParties().get(0));
        }
        groupCreatorEditor.show();
        fx_ivTopMenu.hideMenu();
    }

    private void onNotDisturbMenuAction(javafx.event.ActionEvent action){
        setNotDisturb();
        fx_ivTopMenu.hideMenu();
    }

    private void onShareContactMenuAction(javafx.event.ActionEvent event){
        ClientSingleton.getInstance().shareContact((ContactInfo) sessionInfo.getParties().get(0));
        fx_ivTopMenu.hideMenu();
    }

    /**
     * pinChat is the menu item id. Its title is chosen from the PinChat property after pinning,
     * showing "unpin" while pinned.
     */
    private void onPinChatMenuAction(String pinChat, javafx.event.ActionEvent action){
        ClientSingleton.getInstance().pinChat(sessionInfo);
        String chatPinned = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance()
                .getString((sessionInfo.getProperty("PinChat") != null &&
                (boolean)sessionInfo.getProperty("PinChat")) ? "chat_unpin" : "chat_pin"), pinChat);
        fx_ivTopMenu.hideMenu();
    }

    private void onSaveChatMenuAction(javafx.event.ActionEvent action){
        ClientSingleton.getInstance().getMainViewModel().saveChatToFile(sessionInfo);
        fx_ivTopMenu.hideMenu();
    }

    private void onFilterMenuAction(javafx.event.ActionEvent action){
        // The filter pane is added only once.
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            switchToFilter();
        }
        fx_ivTopMenu.hideMenu();
    }

    @FXML
    public StackPane fx_spTopPane;

    @FXML
    public ImageButton fx_ivVideoCall;

    private void onMakeCallClicked(boolean isVideoCall, MouseEvent mouseEvent){
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        });
    }

    @FXML
    public ImageButton fx_ivAudioCall;

    @FXML
    public AnchorPane fx_InputPane;

    @FXML
    public VBox fx_ChatBottomPane;

    @FXML
    public VBox fx_EditPane;

    @FXML
    public VBox fx_EmojiPane;

    public StackPane fx_MainStackPane;

    public HBox fx_LoadFileReceiverPane;

    public VBox fx_vbTopLine;


    public TextFieldWithSearch fx_FilterSearch;

    private void onFilter5Clicked(MouseEvent event){
        switchFilter(5);
    }

    public VBox fx_FilterPane;

    private void onFilter4Clicked(MouseEvent event){
        switchFilter(4);
    }

    private void onFilter3Clicked(MouseEvent event){
        switchFilter(3);
    }

    private void onFilter2Clicked(MouseEvent event){
        switchFilter(2);
    }

    private void onFilter1Clicked(MouseEvent event){
        switchFilter(1);
    }

    private void onFilter0Clicked(MouseEvent event){
        switchFilter(0);
    }

    private void onVideoCallClicked(MouseEvent event){
        if (fx_ivVideoCall.canPress()) {
            // Groups with meeting services start a meeting instead of a video call.
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.getInstance().createMeeting(sessionInfo);
            } else {
                makeCall(true);
            }
        }
    }


    private void onAudioCallClicked(MouseEvent event){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + fx_ivAudioCall.canPress());
        if (fx_ivAudioCall.canPress()) {
            // Dialog type 3 groups: a right click with several numbers opens a number menu.
            // Otherwise the new contact party is called.
            if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3 ) {
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu((ContactInfo) sessionInfo.getParties().get(0));
                if (numbers.size() > 1 && event.getButton() == MouseButton.SECONDARY) {
                    showCallContextMenu(event, menuEvent -> onDialogGroupCallSelected((MouseEvent) menuEvent));
                } else {
                    getNewContactParty().ifPresent(AudioCaller::makeCall);
                }
            } else if (!sessionInfo.isGroup() && event.getButton() == MouseButton.SECONDARY) {
                List trunks = (ClientSingleton.getInstance().getClientConnector().get()).getTrunks(null);
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu((ContactInfo) sessionInfo.getParties().get(0));
                if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
                    showCallContextMenu(event, menuEvent -> onTrunkCallSelected(trunks, numbers, (MouseEvent) menuEvent));
                } else {
                    makeCall(false);
                }
            } else {
                makeCall(false);
            }
        }
    }

    private void onTrunkCallSelected(List trunks, List numbers, MouseEvent eventAction) {
        // With at most one trunk and one number, the external call needs no choice.
        if ((trunks == null || trunks.size() <= 1) && numbers.size() <= 1) {
            AudioCaller.makeAudioCallToExternal(sessionInfo, true);
        } else {
            AudioCaller.makeAudioCallToExternal(sessionInfo.toString(), numbers, trunks);
        }
        hideCallContextMenu();
    }

    private void onDialogGroupCallSelected(MouseEvent eventAction) {
        getNewContactParty().ifPresent(AudioCaller::makeCallFromDialogGroup);
        hideCallContextMenu();
    }

    public VBox fx_vbCallInfoButtons;

    public ImageButton fx_ivInfo;

    private void onScrollBottomClicked(MouseEvent event){
        ClientSingleton.getInstance().runLater(() -> scrollBottom());
    }

    private void onCloseFilterClicked(MouseEvent action){
        closeFilterPane();
    }

    private void onSendMessageClicked(MouseEvent event){
        sendMessage(event);
    }

    private void onAudioMessageClicked(MouseEvent event){
        AudioMessagePane audioMessagePane = new AudioMessagePane(sessionInfo, currentMessageType);
        // The reply target moves to the audio message and is cleared, so the next text message
        // does not carry it.
        if (replayMessageInfo != null) {
            audioMessagePane.setReplayMessagePane(replayMessageInfo);
            clearReplay();
        }
        audioMessagePane.show();
    }

    private void onChatFileClicked(MouseEvent event){
        sendChatFile();
        // Consumed so parent handlers do not also react.
        event.consume();
    }

    private void onEmojiToggleClicked(MouseEvent event){
        // An empty emoji pane means hidden. Toggling fills or clears it.
        if (fx_EmojiPane.getChildren().isEmpty()) {
            setEmojiPane();
        } else {
            fx_EmojiPane.getChildren().clear();
        }
        event.consume();
    }

    /**
     * true closes (leaves) the session, false deletes it. Both run on the TimerExecutor, away from
     * the FX thread.
     */
    private void onCloseSessionClicked(boolean isLeaveSession, MouseEvent mouseEvent){
        ClientSingleton.getInstance().addLoadingPane(isLeaveSession ? "Leaving session" : "Closing session");
        ClientSingleton.getInstance().getClientConnector().ifPresent(lclientConnector ->
                TimerExecutor.getInstance().start(() -> {
            try {
                if (isLeaveSession) {
                    lclientConnector.closeSession(sessionInfo);
                } else {
                    lclientConnector.deleteSession(sessionInfo);
                }
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
            // SESSION_REMOVED is sent even after a failure.
            ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
        }));
    }

    /**
     * Heights under 150 keep auto-height on. Larger values are clamped, e.g. 200 becomes 150 with
     * auto-height off.
     */
    private void onInputHeightChanged(Integer heightPane) throws Exception {
        myStyledTextArea.setAutoHeight(heightPane < 150);
        heightPane = Math.min(150, heightPane);
        // Pane sizes are updated only when the clamped height differs from the current max
        // height.
        if (fx_InputPane.getMaxHeight() != heightPane) {
            fx_InputPane.setMinHeight(heightPane);
            fx_InputPane.setMaxHeight(heightPane);
            fx_ChatBottomPane.setMinHeight(heightPane);
            fx_ChatBottomPane.layout();
        }
    }

    private KeyCode lastPressedKey;
    /**
     * Turns a text-area content height into a resize request, or into nothing. Example: height 40
     * gives heightPane 48, and delta is 48 + 8 - prefHeight, so a pref height of 56 means no
     * change and nothing is emitted.
     */
    private ObservableSource onInputHeightResize(Integer height) throws Exception {
        int heightPane = height + 8; //padding
        double delta = heightPane + 8 - fx_InputPane.prefHeightProperty().get();
        if (delta == 0) {
            return Observable.empty();
        }
        // Nothing is emitted when no key has been pressed yet and the edit pane is empty. A shrink
        // below the current text area height is emitted only after DELETE or BACK_SPACE, so other
        // keys can only grow the input.
        if ((lastPressedKey == null && fx_EditPane.getChildren().isEmpty()) ||
                (lastPressedKey != KeyCode.DELETE &&
                        lastPressedKey != KeyCode.BACK_SPACE &&
                        heightPane < myStyledTextArea.getLayoutBounds().getHeight())) {
            return Observable.empty();
        }

        return Observable.just(heightPane);
    }

    //mentions
    private MaxSizedContextMenu mentionMenu;

    /**
     * Removes the typed "@..." fragment, then inserts the mention followed by one space.
     */
    private void onMentionItemSelected(MenuItem menuItem, javafx.event.ActionEvent eventHandler) {
        String text = myStyledTextArea.getText();
        int index = text.lastIndexOf("@");
        int indexSpace = text.lastIndexOf(" ");
        if (indexSpace > index) {
            myStyledTextArea.replaceText(index, indexSpace, "");
        } else {
            // No space after the last '@': everything from '@' to the end is removed, e.g. "hi
            // @jo" becomes "hi ".
            myStyledTextArea.replaceText(index, text.length(), "");
        }
        myStyledTextArea.insertMentionText((ContactInfo) menuItem.getUserData());
        myStyledTextArea.insertText(myStyledTextArea.getText().length(), " ");
        mentionMenu.hide();
        mentionMenu.getItems().clear();
    }

    private void onMessageTextChanged(ObservableValue observableValue, String oldValue, String newValue) {
        if (sessionInfo != null && sessionInfo.isGroup()
                && newValue.contains("@")) {
            // Safe to index the last char because newValue contains '@', so its length is at least
            // 1.
            int lastChar = newValue.toCharArray()[newValue.length() - 1];
            // The first '@' in a group chat only creates the menu, with no filter.
            if (mentionMenu == null) {
                initMentionMenu(null);
            } else if (lastChar == ' ' || lastChar == '\n') {
                if (mentionMenu.isMenuShowing()) {
                    boolean close = true;
                    int index = newValue.lastIndexOf("@");
                    if (index != -1) {
                        String str1 = newValue.substring(index + 1);
                        if (initMentionMenu(str1)) {
                            close = false;
                        }
                    }
                    if (close) {
                        mentionMenu.hide();
                        mentionMenu.getItems().clear();
                    }
                }
            } else if (lastChar == '@') {
                int index = newValue.lastIndexOf("@");
                // Empty when '@' is the first char. The index == 0 test covers that case.
                String preIndexStr = index > 0 ? String.valueOf(newValue.toCharArray()[index - 1]) : "";
                if ((index == 0) || (!preIndexStr.isEmpty() && (preIndexStr.equals(" ") || preIndexStr.equals("\n")))) {
                    initMentionMenu(null);
                }
            } else if (mentionMenu.isMenuShowing()) {
                int index = newValue.lastIndexOf("@");
                String str1 = newValue.substring(index + 1);
                initMentionMenu(str1);
            }
        } else if (mentionMenu != null && mentionMenu.isMenuShowing()) {
            mentionMenu.hide();
            mentionMenu.getItems().clear();
        }
    }

    private void onMessageKeyPressed(KeyEvent event){
        lastPressedKey = event.getCode();
    }

    private void onMessageFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue){
        // Runs only for sessions that can chat or MMS but not SMS. Focus selects bottom pane 2.
        // Losing focus picks a pane by capability.
        if (sessionInfo != null && (sessionInfo.canChat() || canMMS()) && !canSMS()) {
            if (newValue) {
                setActionBottomPane(2);
            } else {
                if (sessionInfo.canSMS()) {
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
    }

    private void onLoadFileReceiverReleased(MouseEvent event){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_LoadFileReceiverPane.setOnMouseReleased()");
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
    }

    private void onScrollValueChanged(ObservableValue observableValue, Double oldValue, Double newValue){
        if (lastScrollMode.get() == -3) {
            // The index is captured now, before runLater, so it points at the last item as of this
            // change.
            final int index = messageInfos.size() - 1;
            ClientSingleton.getInstance().runLater(() -> showAsLast(index));
        }
    }

    private void onFileMessageTypeClicked(MouseEvent e) {
        messageTypeSelector(1024);
    }

    private void onTextMessageTypeClicked(MouseEvent e) {
        messageTypeSelector(0);
    }

    private void onProgressChanged(ObservableValue observable, Boolean oldValue, Boolean newValue){
        // Progress changes also reset the cursor, so a drag in progress stops requesting.
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    private void onFilterSearchKeyPressed(KeyEvent keyEvent){
        // Enter with text applies filter 5, the same as its button.
        if (keyEvent.getCode() == KeyCode.ENTER && !fx_FilterSearch.getText().isEmpty()) {
            switchFilter(5);
        }
    }

    private void onTextAreaWidthChanged(ObservableValue event, Number oldValue, Number newValue){
        textAreaWidth = newValue.intValue();
    }

    private void onSimpleViewModeChanged(ObservableValue event, Boolean oldValue, Boolean newValue){
        // Simple view hides the top pane and call buttons and clears the input. The list is
        // refreshed at the last visible index to keep position.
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

    private void onCallActivityClicked(MouseEvent event){
        if (ivcScreenController != null) {
            // Toggle: 2 means the call activity view is showing, so a click closes it.
            if (currentVisibleInfoPane != 2) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onCallHistoryClicked(MouseEvent event){
        if (ivcScreenController != null) {
            // Toggle: 1 means the call history view is showing.
            if (currentVisibleInfoPane != 1) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onProfileClicked(MouseEvent event){
        // The profile opens only for status values up to 3.
        if (sessionInfo.getStatus() <= 3) {
            openProfile();
        }
    }

    private void onInfoFocusRequested(MouseEvent mouseEvent){
        fx_ivInfo.requestFocus();
    }

    private void onTextEnterPressed(KeyEvent keyEvent){
        if (keyEvent.getCode() == KeyCode.ENTER) {
            final String text = myStyledTextArea.getTextString();
            // Enter sends only non-empty text, then clears the input.
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(b -> b.clearMessage(null));
            }
        }
    }

    private void onScrollDragged(MouseEvent event){
        // A downward drag (positive screen Y delta) after an armed press requests older messages.
        // draggedLayoutY of -1 means no press was recorded.
        if (scrollPane.getCursor() == Cursor.CLOSED_HAND && !isLoadingPreviousMessages() && draggedLayoutY != -1 && event.getScreenY() - draggedLayoutY > 0) {
            onPreviousMessagesRequest();
        }
    }

    /**
     * Resetting the cursor disarms drag-to-load. draggedLayoutY is kept.
     */
    private void onScrollReleased(MouseEvent event){
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Drag-to-load starts only when the first item is visible and no load is running. The press Y
     * is recorded for the drag direction.
     */
    private void onScrollPressed(MouseEvent event){
        if (!isLoadingPreviousMessages() && scrollPane.getCursor() != Cursor.CLOSED_HAND && virtualFlow.getFirstVisibleIndex() == 0) {
            scrollPane.setCursor(Cursor.CLOSED_HAND);
            draggedLayoutY = event.getScreenY();
        }
    }

    /**
     * Shows the scroll-to-bottom button unless the last message is visible.
     */
    private void onScrollPositionChanged(ObservableValue event, Number oldValue, Number newValue){
        if (!messageInfos.isEmpty()) {
            //shows bottom button
            if (virtualFlow.getLastVisibleIndex() != messageInfos.size() - 1) {
                this.showScrollButton();
            } else {
                hideScrollButton();
            }
        }
        //request previous messages
        if ((virtualFlow.getFirstVisibleIndex() == 1 || virtualFlow.getFirstVisibleIndex() == 2) && newValue.doubleValue() - oldValue.doubleValue() < 0) {
            onPreviousMessagesRequest();
        }
    }

}
