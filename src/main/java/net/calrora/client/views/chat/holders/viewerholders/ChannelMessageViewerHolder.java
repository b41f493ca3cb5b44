/*
 * Builds a channel message cell: the message text on top and a bottom strip with a status label
 * below it. A reply button is added when the message code has bit 0x20 set and bit 0x10 clear.
 * Clicking reply accepts the chat request through the connector. If that returns a session, the
 * click registers a session listener and sends OPEN_SESSION with that session, then
 * UPDATE_SESSIONS_LIST. updateView re-reads the code after the message changes: it adds or removes
 * the reply box and refreshes the label text and background.
 */
package net.calrora.client.views.chat.holders.viewerholders;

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

public class ChannelMessageViewerHolder extends VBox {

    private final MessageInfo messageInfo;
    private final TextInfoViewerHolder textInfoViewerHolder;

    private MyLabel viewLabel;
    private HBox replyBox;
    private HBox bottomBox;
    private IInvalidateListener iInvalidateListener;

    public ChannelMessageViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width) {
        this.messageInfo = messageInfo;

        textInfoViewerHolder = new TextInfoViewerHolder(messageInfo, width, false);

        getChildren().add(textInfoViewerHolder);
        // Runs after the text holder is added, so the bottom strip sits beneath it.
        addAttributeMessage();

        // Example: with width 300 and a text max width of 320, the cell becomes 345 wide and is
        // pinned there.
        width = (int) Math.max(width, textInfoViewerHolder.getMaxWidth() + 25);

        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);

        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));

        setPrefHeight(textInfoViewerHolder.getPrefHeight() + 64);
    }

    private void addAttributeMessage() {

        bottomBox = new HBox();
        // The binding keeps the strip 20 px narrower than the cell as the cell resizes.
        bottomBox.prefWidthProperty().bind(widthProperty().subtract(20));
        bottomBox.setStyle("   -fx-border-color: #f1f2f5;" +
                "    -fx-border-width: 1 0 0 0;");

        viewLabel = new MyLabel();
        viewLabel.setPrefHeight(32);
        viewLabel.setLabelFontColor("#252B40");
        viewLabel.setLabelFontSize(11);
        viewLabel.setLabelFontFamily("HelveticaNeue");
        HBox.setMargin(viewLabel, new Insets(0, 18, 0, 18));
        HBox.setHgrow(viewLabel, Priority.ALWAYS);
        bottomBox.getChildren().add(viewLabel);

        getChildren().add(bottomBox);
        // Example codes: 0x20 and 0x21 give true; 0x30 gives false because 0x10 is set.
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            addReplyBox();
        }
        // Must follow the creation of viewLabel, which setRecipientMessage writes into.
        setRecipientMessage();
    }

    /**
     * One handler serves the box, the icon and the label. Each press consumes the event, so a
     * press on the icon or label does not bubble up to the box and accept the request a second
     * time.
     */
    private void addReplyBox() {
        replyBox = new HBox();
        replyBox.setAlignment(Pos.CENTER_RIGHT);
        MyImageView replayImageView = MyImageView.getInstance("chat/messagecell/groupsms_reply.png", 12, 10);
        replyBox.getChildren().add(replayImageView);
        MyLabel replyLabel = new MyLabel();
        replyLabel.setPrefHeight(32);
        replyLabel.setLabelFontColor("#252B40");
        replyLabel.setLabelFontSize(11);
        replyLabel.setLabelFontFamily("HelveticaNeue");
        replyLabel.setText(ClientSingleton.getInstance().getString("reply"));
        HBox.setMargin(replyLabel, new Insets(0, 20, 0, 10));
        replyBox.getChildren().add(replyLabel);
        bottomBox.getChildren().add(replyBox);

        ClientSingleton.getInstance().setMouseCursor(replyBox);
        ClientSingleton.getInstance().setMouseCursor(replayImageView);
        ClientSingleton.getInstance().setMouseCursor(replyLabel);

        final EventHandler<MouseEvent> mouseEvent = event -> {
            event.consume();
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                SessionInfo sessionInfo = clientConnector.acceptChatRequest(messageInfo);
                // A null session opens nothing; exceptions from the connector are only printed.
                if (sessionInfo != null) {
                    ClientSingleton.getInstance().addSessionListener(sessionInfo);

                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionInfo", sessionInfo);
                    ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                    ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        };

        replyBox.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replayImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replyLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
    }

    /**
     * With the reply flag set, the label shows only the no-reply text. Otherwise it shows the
     * replied-by text, followed by the first recipient's contact in its string form if the
     * connector finds one. Later recipients are not looked up.
     */
    private void setRecipientMessage() {
        StringBuilder message = new StringBuilder();
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        String mess;
        if (isAttributeTask) {
            mess = ClientSingleton.getInstance().getString("no_reply");
        } else {
            mess = ClientSingleton.getInstance().getString("replied_by");
        }
        message.append(mess);

        if (!isAttributeTask && messageInfo.getRecepients() != null) {
            Iterator itr = messageInfo.getRecepients().iterator();
            if (itr.hasNext()) {
                try {
                    Object object = itr.next();
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        ContactInfo contactInfo = clientConnector.getContact(object.toString());
                        if (contactInfo != null) {
                            message.append(" ").append(contactInfo);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (viewLabel != null) {
            viewLabel.setText(message.toString());
        }
    }

    /**
     * The reply box is built only the first time the flag is found set. Later toggles re-add or
     * remove that same box, and the contains check keeps it from being added twice.
     */
    public void updateView() {
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            if (replyBox == null || !bottomBox.getChildren().contains(replyBox)) {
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
        // Refreshed because the background is derived from the current message state.
        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));
    }


}
