/*
 * Builds a chat message cell for a text message that can carry a reply task. The shared
 * TextInfoViewerHolder draws the message text, and a bordered bottom strip below it shows a status
 * line and, while the task is open, a clickable reply control. The task state is read from two
 * bits of messageInfo.getCode() in three places: building the cell, setting the status text, and
 * updateView. Pressing reply asks the connector to accept the chat request and, on success,
 * broadcasts notifications to open the session and refresh the session list.
 */
package net.calrora.client.views.chat.holders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The class that represents a message cell in a chat for sending/receiving text
 * messages to which you need to reply, requiring a reply from the
 * recipient.
 */
public class ChannelMessageViewerHolder extends VBox {
    /**
     * Fixed for the cell's lifetime; updateView re-reads its code bits to decide whether the reply
     * control is shown.
     */
    private final MessageInfo messageInfo;
    private final TextInfoViewerHolder textInfoViewerHolder;
    private MyLabel viewLabel;
    private HBox replyBox;
    private HBox bottomBox;
    /**
     * Not assigned by the constructor; the listener is passed straight to the text holder instead.
     */
    private IInvalidateListener iInvalidateListener;

    public ChannelMessageViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width) {
        this.messageInfo = messageInfo;

        textInfoViewerHolder = new TextInfoViewerHolder();
        textInfoViewerHolder.bind(iInvalidateListener, messageInfo, width, false, "");
        getChildren().add(textInfoViewerHolder);
        addAttributeMessage();
        // The cell is at least 25 px wider than the widest text line, so for width 200 and a text
        // max width of 240 it becomes 265, and min, max and pref width are all pinned to that
        // value.
        width = (int) Math.max(width, textInfoViewerHolder.getMaxWidth() + 25.0);
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));
        // The extra 64 px leaves room for the bottom strip below the text, whose labels are 32 px
        // high.
        setPrefHeight(textInfoViewerHolder.getPrefHeight() + 64);
    }


    /**
     * Builds the bottom strip, adds the reply control only for an open task, then fills the status
     * text; viewLabel must exist before setRecipientMessage runs or no text is shown.
     */
    private void addAttributeMessage() {
        bottomBox = new HBox();
        // Binding keeps the strip 20 px narrower than the cell whenever the cell is resized.
        bottomBox.prefWidthProperty().bind(widthProperty().subtract(20));
        bottomBox.setStyle("   -fx-border-color: #f1f2f5;" +
                "   -fx-border-width: 1 0 0 0;");
        viewLabel = new MyLabel();
        viewLabel.setPrefHeight(32);
        viewLabel.setLabelFontColor("#252B40");
        viewLabel.setLabelFontSize(11);
        HBox.setMargin(viewLabel,new Insets(0,18,0,18));
        HBox.setHgrow(viewLabel, Priority.ALWAYS);
        bottomBox.getChildren().add(viewLabel);
        getChildren().add(bottomBox);
        // a task that has not been replied to yet
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0
                && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            addReplyBox();
        }
        setRecipientMessage();
    }


    /**
     * Builds the right-aligned reply icon and label and appends them to bottomBox, so bottomBox
     * must already exist; this is called at most once per cell, because updateView reuses an
     * existing replyBox.
     */
    private void addReplyBox() {
        replyBox = new HBox();
        replyBox.setAlignment(Pos.CENTER_RIGHT);
        MyImageView replayImageView =MyImageView.getInstance("chat/messagecell/groupsms_reply.png",12,10);
        replyBox.getChildren().add(replayImageView);
        MyLabel replyLabel = new MyLabel();
        replyLabel.setPrefHeight(32);
        replyLabel.setLabelFontColor("#252B40");
        replyLabel.setLabelFontSize(11);
        replyLabel.setText(ClientSingleton.getInstance().getString("reply"));
        HBox.setMargin(replyLabel,new Insets(0,20,0,10));
        replyBox.getChildren().add(replyLabel);
        bottomBox.getChildren().add(replyBox);

        ClientSingleton.getInstance().setMouseCursor(replyBox);
        ClientSingleton.getInstance().setMouseCursor(replayImageView);
        ClientSingleton.getInstance().setMouseCursor(replyLabel);
        // One handler is shared by the box and both of its children; consuming the press stops it
        // from bubbling from a child up to replyBox, so each press calls acceptChatRequest once.
        EventHandler<MouseEvent> mouseEvent = event -> {
            event.consume();
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                SessionInfo sessionInfo;
                try {
                    sessionInfo = clientConnector.acceptChatRequest(messageInfo);
                    // A null session means nothing happened: no listener is added and no
                    // notification is sent.
                    if (sessionInfo != null) {
                        ClientSingleton.getInstance().addSessionListener(sessionInfo);
                        Map<String, Object> data = new HashMap<>();
                        data.put("sessionInfo", sessionInfo);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                        ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        };
        replyBox.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replayImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replyLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
    }

    /**
     * Builds the status line: the "no_reply" text for an open task, otherwise "replied_by"
     * followed by the first recipient's contact, when the connector is present and knows that
     * contact.
     */
    private void setRecipientMessage() {
        StringBuilder message = new StringBuilder();
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0
                && (messageInfo.getCode() & 0x10) == 0;
        String mess;
        if (isAttributeTask) {
            mess = ClientSingleton.getInstance().getString("no_reply");
        } else {
            mess = ClientSingleton.getInstance().getString("replied_by");
        }
        message.append(mess);

        // Only the first recipient is looked up; it is passed to getContact as its toString value,
        // and the ContactInfo is appended through its own toString.
        if (!isAttributeTask && messageInfo.getRecepients() != null) {
            Iterator itr = messageInfo.getRecepients().iterator();
            if (itr.hasNext()) {
                try {
                    Object object = itr.next();
                    ClientSingleton.getInstance().getClientConnector()
                            .ifPresent(clientConnector -> {
                                ContactInfo contactInfo = clientConnector.getContact(object.toString());
                                if (contactInfo != null) {
                                    message.append(" ").append(contactInfo);
                                }
                            });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        if (viewLabel != null) {
            viewLabel.setText(message.toString());
        }
    }

    /**
     * Re-syncs the cell after the message changes: the reply box is created, re-attached or
     * detached to match the task bits, then the status text and background are refreshed.
     */
    public void updateView() {
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0
                && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            if(replyBox == null || !bottomBox.getChildren().contains(replyBox)) {
                if (replyBox == null) {
                    addReplyBox();
                } else {
                    bottomBox.getChildren().add(replyBox);
                }
            }
        } else {
            bottomBox.getChildren().remove(replyBox);
        }
        setRecipientMessage();
        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));
    }
}
