/*
 * Wraps one chat message in a Flowless cell whose node is a ChatCellPane bound to that message
 * when the cell is built. Each cell serves a single item. updateItem has no work to do, and
 * dispose tears the pane down: it disposes the pane, drops its width binding and releases its view
 * resources.
 */
package net.calrora.client.views.chat.cell;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.views.chat.interfaces.IChatListCell;

import org.fxmisc.flowless.Cell;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class ChatCell implements Cell<MessageInfo, Node> {
    private final Pane chatCellPane;


    public ChatCell(IChatListCell iChatListCell, MessageInfo messageInfo) {
        chatCellPane =  new ChatCellPane();
        ((ChatCellPane)chatCellPane).bind(iChatListCell, messageInfo);
        ClientSingleton.getInstance().setFocusNotTraversable(chatCellPane);

    }
    @Override
    public Pane getNode() {
        return chatCellPane;
    }

    @Override
    public void updateItem(MessageInfo messageInfo) {

    }

    /**
     * Returning false makes Flowless build a new cell for each item instead of recycling this one,
     * so binding happens only in the constructor.
     */
    @Override
    public boolean isReusable() {
        return false;
    }


    @Override
    public void dispose() {
        ((ChatCellPane) chatCellPane).dispose();
        // Drops any binding on the width before the pane is passed to releaseViewResources.
        chatCellPane.prefWidthProperty().unbind();

        ClientSingleton.getInstance().releaseViewResources(chatCellPane);

    }
    private boolean isEqualsType(MessageInfo messageInfo){
        if(messageInfo.getType()== 23 ||
                messageInfo.getType() == 8
                || messageInfo instanceof EmailInfo || messageInfo instanceof FileInfo || isMessageWithUrl(messageInfo.getContent()) ){
            return false;
        } else {
            return ((ChatCellPane)chatCellPane).getMessagePaneType() == ChatCellPane.MessagePaneType.TEXT_MESSAGE;

        }

    }

    private boolean isMessageWithUrl(String content){
        return !MyUtils.bindLink(content).isEmpty();
    }
}
