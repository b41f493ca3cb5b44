/*
 * A list cell that renders a MessageInfo through a freshly built ChatCellPane. updateItem defers
 * the real work to ClientSingleton.runLater, where myUpdateItem stores the message, binds the pane
 * to the IChatListCell callback and sizes the cell to the pane. The message id kept here lets
 * MyChatListView find the visible cell for a given message.
 */
package net.calrora.client.views.chat.withlistview;

import java.util.Optional;

import javafx.scene.control.ListCell;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.interfaces.IChatListCell;

import smile.cti.client.MessageInfo;

public class ChatListViewCell extends ListCell<MessageInfo>{

    private final IChatListCell iChatListCell;
    /**
     * The last non-empty message shown; it is not reset when the cell becomes empty.
     */
    private MessageInfo messageInfo;
    private ChatCellPane chatCellPane;
    
    public Optional<ChatCellPane> getChatCell(){
        if(chatCellPane != null)
            return Optional.of(chatCellPane);
        return Optional.empty();
    }
    
    public void setChatCell(ChatCellPane chatCellPane){
        this.chatCellPane = chatCellPane;
    }

    public ChatListViewCell(IChatListCell iChatListCell) {
        this.iChatListCell = iChatListCell;
        chatCellPane = null;
        messageInfo = null;
    }
    
    @Override
    protected void updateItem(MessageInfo messageInfo, boolean empty) {
        super.updateItem(messageInfo, empty);
        
        // The arguments are captured, so the deferred update uses this call's item and empty flag.
        ClientSingleton.getInstance().runLater(() -> {
            myUpdateItem(messageInfo, empty);
        });
    }
    
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
    
    /**
     * Empty when no message has been set or the message has no id.
     */
    public Optional<String> getMessageId() {
        if(messageInfo != null && messageInfo.getId() != null)
            return Optional.of(messageInfo.getId());
        return Optional.empty();
    }
    
    private void myUpdateItem(MessageInfo messageInfo, boolean empty) {
        super.updateItem(messageInfo, empty);
        if (empty || messageInfo == null){
            setText(null);
            setGraphic(null);
        } else {
            this.messageInfo = messageInfo;
            setId(this.messageInfo.toString());
            chatCellPane = new ChatCellPane();
            chatCellPane.bind(iChatListCell, messageInfo);
            // The binding keeps the cell at least as tall as the pane while its content lays out.
            minHeightProperty().bind(chatCellPane.heightProperty());
            chatCellPane.applyCss();
            chatCellPane.requestLayout();
            setText(null);
            setGraphic(chatCellPane);
        }
    }

}
