/*
 * Shows the message being replied to inside a reply cell. bind stores the message and the list
 * cell, picks the background by message direction, and fills bodyPane by message type. Images and
 * videos first try a cached ImageResource, then the file from ClientConnector, and fall back to
 * the file name as text. Sound files get an embedded MediaMessageViewerHolder, and everything else
 * gets the content label. bind must run before setImageOnInit, because that method reads
 * messageInfo and iChatListCell.
 */
package net.calrora.client.views.chat.holders;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.IReloadCell;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Quoted message shown inside a reply. The top row, pane, holds the reply icon, sender name, a
 * spacer and an arrow button. The second row, bodyPane, holds the quoted body: text, an image
 * thumbnail or an audio player.
 */
public class ReplayMessagePane extends VBox{

    private final HBox pane = new HBox();
    private final HBox bodyPane = new HBox();
    private final Label senderLabel = new Label();
    private final ImageView replyIcon = new ImageView();
    private final ImageButton arrowButton = new ImageButton();

    /**
     * 187 by 187 bounds used both to create the thumbnail view and as its fit size in showImage.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(187,187);
    /**
     * Added to bodyPane only when showImage runs, meaning a thumbnail was actually found.
     */
    private final ImageView fx_ivImageViewer;

    /**
     * Supplies the session whose message list setImageOnInit searches, and is the target of the
     * arrow button's callback.
     */
    private IChatListCell iChatListCell;

    private final Label label = new Label();
    private MessageInfo messageInfo;

    public ReplayMessagePane() {

        this.fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());

        // Theme.getFontResolution's value is appended right after the number 12 to form the
        // font-size value; the same pattern sizes senderLabel at 14.
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";"
                + "-fx-font-size: 12" + Theme.getFontResolution() + ";"
                + "-fx-text-fill:" + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + ";"
                + "-fx-background-color:transparent;"
                +"-fx-text-overrun: ellipsis;" );
        label.setWrapText(true);
        // Wrapping text with a 100-pixel height cap and ellipsis overrun cuts long quoted text off
        // with "...".
        label.setMaxHeight(100);
        // Left padding is twice the content padding, matching the thumbnail margin in showImage so
        // text and image line up.
        label.setPadding( new Insets(0, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING*2));
        pane.setFillHeight(true);
        pane.setAlignment(Pos.CENTER_LEFT);
        pane.setPrefHeight(32);

        ClientSingleton.getInstance().setImageToImageView(replyIcon, "chat/reply.png");

        HBox.setMargin(replyIcon, new Insets(8, 8, 3, 8));
        senderLabel.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";"
                + "-fx-font-size: 14" + Theme.getFontResolution() + ";"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL)+ ";"
                + " -fx-background-color:transparent;");

        HBox.setMargin(senderLabel, new Insets(8, 8, 0, 0));

        HBox spacer = new HBox();
        spacer.setStyle("-fx-padding: 8 8 8 8; " +
                "-fx-background-color:transparent;");
        // The spacer absorbs all spare width, which pushes the arrow button to the far right of
        // the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        arrowButton.setBackgroundColor("#f1f2f5");
        arrowButton.setSize(20, 20);
        arrowButton.setIsRounded(true);
        arrowButton.setImagePath("buttons/arrow_up.png");

        HBox.setMargin(arrowButton, new Insets(8, 8, 8,8));

        pane.getChildren().addAll(replyIcon, senderLabel, spacer, arrowButton);
        bodyPane.setStyle("-fx-padding: 0 0 0 0;-fx-background-color:transparent;");
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        getChildren().addAll(pane, bodyPane);

        fx_ivImageViewer.setPreserveRatio(true);
        // With pick-on-bounds, clicks anywhere inside the view's rectangle hit it, including
        // transparent parts of the image.
        fx_ivImageViewer.setPickOnBounds(true);
    }

    /**
     * bind data to cell
     * @param message
     * @param reloadCell - for play/pause button changing
     * @param parentWidth
     */
    public void bind(MessageInfo message, IChatListCell iChatListCell, IReloadCell reloadCell, int parentWidth) {

        this.messageInfo = message;
        this.iChatListCell = iChatListCell;

        // Keeps text content at least as wide as the parent, whatever the text length.
        label.setMinWidth(parentWidth);

        final String incomingReplyMessageBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND);
        final String outgoingReplyMessageBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND);

        // Outgoing messages (sent by the current user) and incoming ones get different reply
        // backgrounds from the style values.
        String sColor = MessageInfoCellLabels.isISendTheMessage(message) ? outgoingReplyMessageBackground : incomingReplyMessageBackground;
        Theme.getInstance().applyReplyMessageTo(this, sColor);
        Theme.getInstance().applyReplyMessageScrollTo(this, sColor);
        Pair<String, Integer> name = MessageInfoCellLabels.getSenderName(message);
        senderLabel.setText(name.getKey());

        arrowButton.addMouseEventHandler(event -> {
            // The arrow hands the quoted message back to the list cell through getReplayMessage,
            // with false as the second argument.
            iChatListCell.getReplayMessage(message, false);
        });

        if (message instanceof FileInfo
            && (((FileInfo) message).isVideo() || ((FileInfo) message).isImage())) {

            // If no thumbnail can be loaded, the body falls back to a text label holding the file
            // name that checkFileName derives from the content.
            if(!setImageOnInit()){
                String fileName = message.getContent();
                fileName = MessageInfoCellLabels.checkFileName(fileName.isEmpty() ? message.getContent() : fileName);
                this.label.setText(fileName);

                bodyPane.getChildren().add(label);
            }

        } else if (message instanceof FileInfo && ((FileInfo) message).isSound()) {

            // The player is 230 wide in simple view mode and 300 otherwise.
            final MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(reloadCell, message, iChatListCell.isSimpleViewMode() ? 230 : 300, false);

            // Only this branch clears bodyPane before adding; the label and image branches just
            // append.
            bodyPane.getChildren().clear();
            bodyPane.getChildren().add(mediaMessageViewerHolder);

        }else {
            final String content = MessageInfoCellLabels.setContentLabel(message);
            this.label.setText(content);

            bodyPane.getChildren().add(label);
        }
    }

    private boolean setImageOnInit(){

        // Holds the success flag through the lookups and the try block; the method returns its
        // final value.
        final AtomicBoolean ret = new AtomicBoolean(false);

        // Without a connector, nothing is looked up and false is returned, so bind shows the file
        // name instead.
        final ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().orElse(null);

        if(clientConnector != null){

            final SessionInfo sessionInfo = iChatListCell.getSessionInfo();
            // Finds the session's own message with the same id. The cast below assumes that
            // message is a FileInfo; a ClassCastException would land in the catch.
            Optional<MessageInfo> optionalAny = sessionInfo.getMessages().stream().filter(sessionMessage -> sessionMessage.getId().equals(messageInfo.getId())).findAny();
            if(optionalAny.isPresent()){
                try {

                    final FileInfo fileInfo = (FileInfo)optionalAny.get();

                    int width = 0;
                    int height = 0;

                    Image image = null;

                    // A cached ImageResource for this file id wins; its image is used as is and no
                    // file is read.
                    final ImageResource imageResource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
                    if(imageResource != null) {
                        width = (int) imageResource.getFitWidth();
                        height = (int) imageResource.getFitHeight();
                        image = imageResource.getImage();
                        ret.set(true);

                    }else{
                        final File file = clientConnector.getFile(fileInfo);

                        if (file != null && file.exists()) {
                            // Loads the local file scaled to fit within 187 by 187 with preserved
                            // ratio and smoothing, synchronously because background loading is
                            // off. For example, a wide image ends up 187 pixels wide.
                            image = new Image(file.toURI().toString(), SIZE_PAIR.getKey(), SIZE_PAIR.getKey(), true, true, false);

                            width = (int)image.getWidth();
                            height = (int)image.getHeight();

                            ret.set(true);
                        }
                    }

                    if(ret.get()) {
                        showImage(image, width, height);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret.get();
    }

    private void showImage(Image image, int width, int height){

        // Fit bounds always come from SIZE_PAIR. With preserve ratio set in the constructor, the
        // displayed image scales to fit inside 187 by 187.
        fx_ivImageViewer.setFitWidth(SIZE_PAIR.getKey());
        fx_ivImageViewer.setFitHeight(SIZE_PAIR.getValue());

        fx_ivImageViewer.setImage(image);

        HBox.setMargin( fx_ivImageViewer, new Insets(0, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING * 2));

        bodyPane.getChildren().add(fx_ivImageViewer);

        // Forces an immediate CSS and layout pass, so this pane's size reflects the new thumbnail
        // now rather than on the next pulse.
        this.applyCss();
        this.layout();
    }
}
