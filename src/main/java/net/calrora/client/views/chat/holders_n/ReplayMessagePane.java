/*
 * Renders the quoted original message that is shown above a reply. A header row holds a reply
 * icon, the sender's name and an up-arrow button, and a content row sits below it. bind chooses
 * the content by message kind: images and videos show a thumbnail from the image cache or the
 * downloaded file, and fall back to the file name as text. Sound files get a media player holder,
 * and every other message shows its text in a wrapped label. Colors depend on whether the current
 * user sent the quoted message, and the arrow button hands the quoted message to the owning chat
 * cell.
 */
package net.calrora.client.views.chat.holders_n;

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
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.cell.IReloadCell;
import net.calrora.client.views.chat.cell_n.ChatCellPane;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ReplayMessagePane extends VBox {

    private final HBox pane = new HBox();
    private final HBox pane2 = new HBox();
    private final Label labelMessage = new Label();
    private final ImageView imageView1 = new ImageView();
    private final ImageButton arrowReplyImageButton = new ImageButton();
    /**
     * Both sides are 187, the box for quoted thumbnails, and fx_ivImageViewer is created with this
     * size.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(187, 187);
    private final ImageView fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());
    private IChatListCell iChatListCell;
    private final Label label = new Label();
    private MessageInfo messageInfo;

    public ReplayMessagePane() {
    	// The quoted text wraps, is capped at 100 px high and ends with an ellipsis when cut. Its
    	// left padding is twice the content padding, matching the image margin set in showImage.
    	label.setStyle("-fx-font-family: \"Arial\";-fx-font-size: 12" + Theme.getFontResolution() + ";-fx-text-fill:" + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + ";-fx-background-color:transparent;-fx-text-overrun: ellipsis;");
        label.setWrapText(true);
        label.setMaxHeight(100);
        label.setPadding(new Insets(0, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING * 2));

        {
            pane.setFillHeight(true);
            pane.setAlignment(Pos.CENTER_LEFT);
            pane.setPrefHeight(32);
            {
                ClientSingleton.getInstance().setImageToImageView(imageView1, "chat/reply.png");
                HBox.setMargin(imageView1, new Insets(8, 8, 3, 8));
            }
            {
                labelMessage.setStyle("-fx-font-family: \"Arial\";-fx-font-size: 14" + Theme.getFontResolution() + ";-fx-font-weight: bold;-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; -fx-background-color:transparent;");
                HBox.setMargin(labelMessage, new Insets(8, 8, 0, 0));
            }
            // This empty spacer grows horizontally, which pushes the arrow button to the right end
            // of the header row.
            HBox empty = new HBox();
            empty.setStyle("-fx-padding: 8 8 8 8; -fx-background-color:transparent;");
            HBox.setHgrow(empty, Priority.ALWAYS);
            {
                arrowReplyImageButton.setBackgroundColor("#f1f2f5");
                arrowReplyImageButton.setSize(20, 20);
                arrowReplyImageButton.setIsRounded(true);
                arrowReplyImageButton.setImagePath("buttons/arrow_up.png");
                HBox.setMargin(arrowReplyImageButton, new Insets(8, 8, 8, 8));
            }
            pane.getChildren().addAll(imageView1, labelMessage, empty, arrowReplyImageButton);
        }
        {
            // pane2 is the content row that bind fills; it starts empty.
            pane2.setStyle("-fx-padding: 0 0 0 0;-fx-background-color:transparent;");
        }

        setPrefHeight(USE_COMPUTED_SIZE);
        getChildren().addAll(pane, pane2);
    }

    public void bind(MessageInfo messageInfo, IChatListCell iChatListCell, IReloadCell reloadCell, int width) {
        this.messageInfo = messageInfo;
        this.iChatListCell = iChatListCell;

        label.setMinWidth(width);
        String incomingMesCellBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND);
        String outgoingMesCellBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND);
        // Outgoing and incoming quotes take different theme backgrounds, chosen by whether the
        // current user sent the message.
        String sColor = MessageInfoCellLabels.isISendTheMessage(messageInfo) ? outgoingMesCellBackground : incomingMesCellBackground;
        Theme.getInstance().applyReplyMessageTo(this, sColor);
        Theme.getInstance().applyReplyMessageScrollTo(this, sColor);

        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        labelMessage.setText(pair.getKey());

        // Clicking the arrow passes the quoted message back to the chat cell through
        // getReplayMessage.
        arrowReplyImageButton.addMouseEventHandler(event -> iChatListCell.getReplayMessage(messageInfo, false));

        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            // When no thumbnail can be shown, the message content, passed through checkFileName,
            // is shown as text in its place.
            if (!setImageOnInit()) {
                String mContent = messageInfo.getContent();
                mContent = MessageInfoCellLabels.checkFileName(mContent.isEmpty() ? messageInfo.getContent() : mContent);
                label.setText(mContent);
                pane2.getChildren().add(label);
            }
        } else if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isSound()) {
            // The player is 230 wide in simple view mode and 300 otherwise. The row is cleared
            // first so that the player is its only child.
            MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(reloadCell, messageInfo, iChatListCell.isSimpleViewMode() ? 230 : 300, false);
            pane2.getChildren().clear();
            pane2.getChildren().add(mediaMessageViewerHolder);
        } else {
            String text = MessageInfoCellLabels.setContentLabel(messageInfo);
            label.setText(text);
            pane2.getChildren().add(label);
        }
    }

    /**
     * Returns whether a thumbnail was shown. This happens only when a client connector is present
     * and the message is found by ID among the session's messages; otherwise it returns false. A
     * cached image resource wins and supplies its own fit size. Failing that, the downloaded file
     * is loaded synchronously and scaled to fit 187 by 187 with its ratio kept, so a 400 by 200
     * picture gets a width of 187 and about half that height.
     */
    private boolean setImageOnInit() {
        // An AtomicBoolean lets the lambda record the result, because a captured local variable
        // cannot be reassigned.
        AtomicBoolean isImageLoaded = new AtomicBoolean(false);
        ClientSingleton.getInstance().getClientConnector().ifPresent(session -> {
            SessionInfo sessionInfo = iChatListCell.getSessionInfo();
            Optional<MessageInfo> optionalMessageInfo = sessionInfo.getMessages().stream()
                    .filter(mi -> mi.getId().equals(messageInfo.getId())).findAny();
            if (optionalMessageInfo.isPresent()) {
                try {
                    // The matched message is cast to FileInfo. An exception raised before the flag
                    // is set, such as a failed cast or load, is printed and leaves the result
                    // false.
                    FileInfo fileInfo = (FileInfo) optionalMessageInfo.get();
                    File file;
                    Image image = null;
                    int w = 0;
                    int h = 0;
                    ImageResource imageResource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
                    if (imageResource != null) {
                        w = (int) imageResource.getFitWidth();
                        h = (int) imageResource.getFitHeight();
                        image = imageResource.getImage();
                        isImageLoaded.set(true);
                    } else {
                        file = session.getFile(fileInfo);
                        if (file != null && file.exists()) {
                            image = new Image(file.toURI().toString(), SIZE_PAIR.getKey(), SIZE_PAIR.getKey(), true, true, false);
                            w = (int) image.getWidth();
                            h = (int) image.getHeight();
                            isImageLoaded.set(true);
                        }
                    }
                    // An image is added only if it was loaded; with no cache entry and no existing
                    // file, the row stays unchanged.
                    if (isImageLoaded.get()) {
                        showImage(image, w, h);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return isImageLoaded.get();
    }

    /**
     * The fit size is set before the image. applyCss and layout run at once so the new child is
     * measured right away.
     */
    private void showImage(Image image, int w, int h) {
        fx_ivImageViewer.setFitWidth(w);
        fx_ivImageViewer.setFitHeight(h);
        fx_ivImageViewer.setImage(image);
        HBox.setMargin(fx_ivImageViewer, new Insets(0, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING, ChatCellPane.CONTENT_PADDING * 2));
        pane2.getChildren().add(fx_ivImageViewer);
        applyCss();
        layout();
    }
}
