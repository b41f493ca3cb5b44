package net.calrora.client.views.chat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController  implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {
    private CallLinePane callLinePane;
    private MessageInfo messageEdited;
    /**
     * -1 means no recent scroll mode. Any other value is cleared back to -1 one second after it is
     * set.
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(-1);
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private TimerExecutor timerExecutor;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;

    public HBox fx_ButtonsPane;

    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;
    private ImageButton fx_ivEmojiPane;
    private ImageButton fx_ivAudioMessage;
    private ImageButton fx_ivSendMessage;
    private ImageButton fx_ivFileChooser;

    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EmojiPane;
    public ImageButton fx_ivMoveDown;

    public VBox fx_vbTopLine;
    public CloseImageButton fx_CloseFilterLine;
    public ImageButton fx_FilterAll;
    public ImageButton fx_FilterStar;
    public ImageButton fx_FilterCalls;
    public ImageButton fx_FilterLinks;
    public ImageButton fx_FilterFiles;
    public VBox fx_FilterPane;
    public ImageButton fx_Search;
    public HBox fx_MainButtonsPane;
    public MyLabel fx_SMSLabel;
    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public ImageView fx_ivMute;
    public Label fx_lbMute;


    private void onAction(String action, Map<String, Object> data) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onAction action=" + action);
        // All handling runs on the FX thread, so the data map is read there rather than on the
        // caller's thread.
        Platform.runLater(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB))
                setNotDisturb();
            else if (action.equals(Constants.CLOSE_SESSION))
                closeSession(false);
            else if (action.equals(Constants.EDIT_MESSAGE)){
                getStyledTextArea().ifPresent(styledTextArea-> {
                    // An edit request without a "messageInfo" entry is ignored.
                    MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
                    if (messageInfo != null) {
                        messageEdited = messageInfo;
                        // The reply pane is cleared before the edit pane is set up, so a draft
                        // never shows both at once.
                        clearReplay();
                        setEditMessagePane(messageInfo, false);
                        styledTextArea.setContentToStyledTextArea(messageInfo.getContent());
                        styledTextArea.layout();
                        fx_ChatBottomPane.layout();
                        styledTextArea.requestFocus();
                    }
                });
            }else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)){
                LineInfo lineInfo = (LineInfo) data.get("lineInfo");
                // "isRecording" must be present. A missing value fails when it is unboxed to
                // boolean.
                boolean isRecord = (boolean) data.get("isRecording");
                callLinePane.onRecordCall(lineInfo, isRecord);
            }else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)){
                callLinePane.onMute();
            }else if (action.equals("smile.uccproject.RESIZE_PANE")){
                scrollBottom();
            }else if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)){
                initTitle();
            }
        });
    }

    public void clearChatMessagePane() {
        // The clearing runs on the GUI thread through TimerExecutor, so this method can be called
        // from any thread.
        TimerExecutor.getInstance().startInGUI(()->{
            ClientSingleton.toLog(this.getClass().getSimpleName(), "clearChatMessagePane");
            fx_ReplayPane.getChildren().clear();
            myStyledTextArea.clearMessage(null);
        });
    }

    public void clearPanes(){
        fx_EmojiPane.getChildren().clear();
    }

    private void closeSession(boolean isLeaveSession){
        // The same confirmation handles closing and leaving. Only the prompt text differs, chosen
        // by isLeaveSession.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"), ClientSingleton.getInstance().getString("yes"),
                event -> _lambda$closeSession$69(isLeaveSession, event));
    }

    /**
     * The four buttons are built only once and reused. Later calls only change which of them sit
     * in fx_ButtonsPane.
     */
    private void setActionBottomPane(int mode){
        if (fx_ivEmojiPane == null){
            fx_ivEmojiPane = new ImageButton();
            fx_ivEmojiPane.setSize(18,18);
            fx_ivEmojiPane.setIsRounded(true);
            fx_ivEmojiPane.setBackgroundColor("transparent");
            fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
            HBox.setMargin(fx_ivEmojiPane, new Insets(0,12,0,12));
            fx_ivEmojiPane.addMouseEventHandler(event-> _lambda$setActionBottomPane$70(event));
        }

        if (fx_ivFileChooser == null){
            fx_ivFileChooser = new ImageButton();
            fx_ivFileChooser.setSize(18,18);
            fx_ivFileChooser.setIsRounded(true);
            fx_ivFileChooser.setBackgroundColor("transparent");
            fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
            HBox.setMargin(fx_ivFileChooser, new Insets(0,12,0,12));
            fx_ivFileChooser.addMouseEventHandler(event-> _lambda$setActionBottomPane$71(event));
        }

        if (fx_ivAudioMessage == null){
            fx_ivAudioMessage = new ImageButton();
            fx_ivAudioMessage.setSize(18,18);
            fx_ivAudioMessage.setIsRounded(true);
            fx_ivAudioMessage.setBackgroundColor("transparent");
            fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
            HBox.setMargin(fx_ivAudioMessage, new Insets(0,12,0,12));
            fx_ivAudioMessage.addMouseEventHandler(event-> _lambda$setActionBottomPane$72(event));
        }

        if (fx_ivSendMessage == null){
            fx_ivSendMessage = new ImageButton();
            fx_ivSendMessage.setSize(18,18);
            fx_ivSendMessage.setIsRounded(true);
            fx_ivSendMessage.setBackgroundColor("transparent");
            ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage, "chat/bottompane/chat_send.png");
            HBox.setMargin(fx_ivSendMessage, new Insets(0,12,0,12));
            fx_ivSendMessage.addMouseEventHandler(event-> _lambda$setActionBottomPane$73(event));
        }

        // The emoji button stands for the whole set, so the buttons are added only once.
        if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane))
            fx_ButtonsPane.getChildren().addAll(fx_ivEmojiPane, fx_ivFileChooser, fx_ivAudioMessage, fx_ivSendMessage);

        // Mode 1 hides the file chooser. Any other mode puts it back at index 1, right after the
        // emoji button, which the addAll above places first.
        if (mode == 1){
            fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
        }else{
            if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)){
                fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
            }
        }
    }

    private void sendMessage(MouseEvent event){
        String text = myStyledTextArea.getTextString();
        // This can remove the SMS label, so it must run before the label check below.
        checkSessionStatus();
        // The SMS/MMS send menu is offered only on a secondary click while the SMS label is shown.
        // Every other click sends directly and clears the input.
        if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel) && event.getButton() == MouseButton.SECONDARY){
            List<String> trunks = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getSIPTrunksForSMS();
            List<String> numbers = new ArrayList<>();
            if (!sessionInfo.isGroup()){
                // Party numbers are collected only for a non-group session whose first party is
                // not null. The parties list must not be empty here.
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                if (contactInfo != null){
                    numbers = sessionInfo.getPartyNumbers();
                }
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms trunks=" + trunks + " numbers=" + numbers);
            // Sends directly when the text is empty, when there are no trunks, or when there is at
            // most one trunk and no party numbers. Otherwise the user picks from a context menu.
            // This branch leaves the input text in place.
            if (text.isEmpty() || trunks == null || (trunks.size() <= 1 && numbers.isEmpty()))
                sendMessage(text);
            else{
                showSendContextMenu(text, event);
            }
        }else {
            sendMessage(text);
            getStyledTextArea().ifPresent(styledTextArea->{
                styledTextArea.clearMessage(null);
            });
        }
    }

    private void checkSessionStatus(){
        if (sessionInfo != null) {
            // A negative status keeps the SMS label. Any other status removes it.
            if (sessionInfo.getStatus() < 0) {
                //ok
            } else {
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }
        }
    }

    /**
     * Each call cancels the pending reset and schedules a new one. The mode therefore holds for
     * 1000 ms after the latest call and then returns to -1.
     */
    private void setLastScrollMode(int lastScrollMode){
        if (timerExecutor != null) {
            try {
                timerExecutor.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerExecutor = null;
        }
        timerExecutor = TimerExecutor.getInstance();
        timerExecutor.setMyAction(()->this.lastScrollMode.set(-1)).startWithDelay(1000);
        if (this.lastScrollMode.get() != lastScrollMode)
            this.lastScrollMode.set(lastScrollMode);
    }

    /**
     * The mode is set at once, but the scroll is deferred with runLater so it runs after pending
     * layout of newly added items.
     */
    private void showAsLast(int mode, int index){
        setLastScrollMode(mode);
        ClientSingleton.getInstance().runLater(()-> showAsLast(index));
    }

    /**
     * Calling getCell first makes an out-of-range index throw before showAsLast is tried. A
     * negative index, such as -1 from an empty list, ends up in the catch block.
     */
    private void showAsLast(int index){
        try {
            virtualFlow.getCell(index);
            virtualFlow.showAsLast(index);
        }catch (IndexOutOfBoundsException indexOutOfBoundsException){
            // retry with the index taken from the exception message
            String mess = indexOutOfBoundsException.getMessage();
            int ind = -1;
            // Takes the text after the first comma and drops ")" and "]". For example, a message
            // containing "[0, 3)" gives 3, and the last index in range, 2, is retried. Only a
            // non-negative index is retried. A second failure, or
            // text that does not parse, is silently ignored.
            if (mess != null && (ind=mess.indexOf(",")) != -1){
                mess = mess.substring(ind + 1).trim().replace(")", "").replace("]", "");
                try {
                    index = Integer.parseInt(mess) - 1;
                    if (index >= 0) {
                        virtualFlow.getCell(index);
                        virtualFlow.showAsLast(index);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void scrollBottom(){
        // Mode -3 marks a scroll to the bottom. With no messages the index is -1 and the scroll
        // attempt is swallowed. The fade then shows the pane from fully transparent over 100 ms.
        showAsLast(-3, messageInfos.size() - 1);
        FadeTransition ft1 = new FadeTransition(Duration.millis(100), scrollPane);
        ft1.setFromValue(0.0);
        ft1.setToValue(1.0);
        ft1.play();
    }

    private void initTopAndBottomPane(){
        fx_CloseFilterLine.addMouseEventHandler(action-> _lambda$initTopAndBottomPane$77(action));

        fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
        fx_ivMoveDown.hideButton();
        fx_ivMoveDown.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$79(event));

        ClientSingleton.getInstance().setImageToImageView(fx_ivMute, "group/not_disturb.png");
        fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
        // The mute row starts detached from the title and has to be re-added to appear.
        fx_vbTitle.getChildren().remove(fx_hbMutePane);

        fx_ivAudioCall.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$82(event));

        fx_ivVideoCall.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$83(event));

        fx_FilterAll.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$84(event));
        fx_FilterCalls.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$85(event));
        fx_FilterStar.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$86(event));
        fx_FilterLinks.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$87(event));
        fx_FilterFiles.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$88(event));
        fx_Search.addMouseEventHandler(event-> _lambda$initTopAndBottomPane$89(event));
    }

    private void closeFilterPane(){
        // The filter is reset to 0 before the pane is removed, so no hidden filter stays active.
        switchFilter(0);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);
    }

    private void makeCall(boolean isVideoCall){
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
        // A session without an id has not been created yet, so the call is recorded as the last
        // action before dialing.
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
        }
        if (sessionInfo.isGroup()){
            // For dialog type 3 groups, the first non-user party is dialed through the trunk named
            // in the second element of the group name pair. An empty trunk name means no call is
            // placed.
            if (sessionInfo.getDialogType() == 3){
                getNewContactParty().ifPresent(contactInfo-> {
                    MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " myPair=" + myPair + " PrimaryPhoneNumber=" + contactInfo.getPrimaryPhoneNumber());
                    String trunkName = myPair.getSecond();
                    if (!trunkName.isEmpty())
                        AudioCaller.makeCall(contactInfo.getPrimaryPhoneNumber(), trunkName);
                });
            }else{
                // Other groups need the user to confirm a conference before the call starts.
                ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"), ClientSingleton.getInstance().getString("alert_dialog_title3"),
                        event -> _lambda$makeCall$92(isVideoCall, event));
            }
        }else{
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        }
    }

    /**
     * Returns any party that is not the user. The result is empty when every party is the user.
     */
    private Optional<ContactInfo> getNewContactParty(){
        return sessionInfo.getParties().stream().filter(contactInfo -> !contactInfo.isUser()).findAny();
    }

    /**
     * The menu is cleared and rebuilt on every call, so it follows the current session state.
     */
    private void initTopMenu(){
        fx_ivTopMenu.clearItems();

        // Sessions with no id yet get no menu at all. The button is shown again once an id exists.
        if (sessionInfo != null && sessionInfo.getSessionId() == null){
            fx_ivTopMenu.setVisible(false);
            return;
        }else if (!fx_ivTopMenu.isVisible())
            fx_ivTopMenu.setVisible(true);

        String addParticipantTitle =  ClientSingleton.getInstance().getString("action_add_participant");
        String deleteChatTitle = ClientSingleton.getInstance().getString("chat_delete");
        // The group item reads "delete" unless the dialog type 3 check below switches it to
        // "leave".
        String leaveGroupTitle = deleteChatTitle;
        String groupMute = ClientSingleton.getInstance().getString("group_mute");
        String pinChat = ClientSingleton.getInstance().getString("chat_pin");

        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), event-> _lambda$initTopMenu$94(event));

        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("session_export_messages"), event-> _lambda$initTopMenu$95(event));


        // Pinning is offered only when some channel of communication exists: SMS, MMS, chat, group
        // or channel.
        if (canSMS() || canMMS() || sessionInfo.canChat() || sessionInfo.isGroup() || sessionInfo.isChannel())
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), event-> _lambda$initTopMenu$96(pinChat, event), null, pinChat);

        // Sharing is offered only for one-party sessions whose single party is not approved.
        if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1
                && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
                fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"), event-> _lambda$initTopMenu$97(event));
            }
        }

        fx_ivTopMenu.addItemToMenu(groupMute, event-> _lambda$initTopMenu$98(event), null, groupMute);

        // && binds tighter than ||. This means: a non-group that can become a group, or any group
        // this user administers. In both cases the connector must allow seeing users.
        if ((!sessionInfo.isGroup() && sessionInfo.canGroup() || ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) && ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).canSeeUsers()){
            fx_ivTopMenu.addMenuItem(addParticipantTitle, event-> _lambda$initTopMenu$99(event));
        }

        boolean dismissRemoveMessages = false;

        if (sessionInfo.isGroup()){
            // The lambda below needs an effectively final holder, so the flag lives in an
            // AtomicBoolean.
            AtomicBoolean isLeaveChat = new AtomicBoolean();
            if (sessionInfo.getDialogType() == 3){
                // Only statuses 1 and 2 turn the action into leaving the chat.
                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2){
                    isLeaveChat.set(true);
                    leaveGroupTitle =  ClientSingleton.getInstance().getString("group_leave_");
                }
                // Dialog type 3 groups never get the "delete messages" item.
                dismissRemoveMessages = true;
            }
            fx_ivTopMenu.addItemToMenu(leaveGroupTitle, event -> _lambda$initTopMenu$101(isLeaveChat, event), "red");
        }else{
            fx_ivTopMenu.addItemToMenu(deleteChatTitle, event -> _lambda$initTopMenu$102(event), "red");
        }

        if (!dismissRemoveMessages){
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), event -> _lambda$initTopMenu$103(event), "red");
        }
    }

    private void deleteMessages(){
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"), ClientSingleton.getInstance().getString("delete"),
                event -> _lambda$deleteMessages$105(event));
    }

    private void deleteSession(){
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"), ClientSingleton.getInstance().getString("delete"),
                event -> _lambda$deleteSession$107(event));
    }
}
