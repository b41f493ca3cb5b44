/*
 * Builds one row of a chat list as an HBox, which is either a date separator or an avatar beside a
 * header and a message bubble. bind() stores the message and the list cell and then picks the
 * bubble content holder, so it must run before resizeNode, update or any other method that reads
 * those fields. The choice is made from the message type, its class, its session and whether its
 * text holds a link. Later calls find that holder again inside contentWrapper, where it is the
 * first child, or the second when a reply preview sits above it. onRelease later detaches the
 * handlers on the GUI thread after a short delay.
 */
package net.calrora.client.views.chat.cell_n;

import java.util.Locale;
import java.util.Objects;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.IOnSliderPlay;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.cell.IReloadCell;
import net.calrora.client.views.chat.cell.IRepliedMessage;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.holders.viewerholders.AvatarViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.VideoImageHBoxViewerHolder;
import net.calrora.client.views.chat.holders_n.CallViewerHolder;
import net.calrora.client.views.chat.holders_n.ChannelMessageViewerHolder;
import net.calrora.client.views.chat.holders_n.DateViewHolder;
import net.calrora.client.views.chat.holders_n.EmailViewHolder;
import net.calrora.client.views.chat.holders_n.FileInfoViewerHolder;
import net.calrora.client.views.chat.holders_n.HeaderViewHolder;
import net.calrora.client.views.chat.holders_n.ImageViewerHolder;
import net.calrora.client.views.chat.holders_n.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders_n.MediaMessageViewerHolder;
import net.calrora.client.views.chat.holders_n.MeetingViewerHolder;
import net.calrora.client.views.chat.holders_n.MissedCallViewHolder;
import net.calrora.client.views.chat.holders_n.ReplayMessagePane;
import net.calrora.client.views.chat.holders_n.TextInfoViewerHolder;
import net.calrora.client.views.chat.holders_n.TypingViewerHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * compareTo orders panes by descending message time, hashCode hashes the bound MessageInfo, and
 * the equals overload takes a MessageInfo and compares ids only.
 */
public class ChatCellPane extends HBox implements IRepliedMessage, IActionOnRelease, IOnSliderPlay, IReloadCell, Comparable<ChatCellPane>, IInvalidateListener {
    /**
     * Set only when the bound message has a replied message; getRepliedMessagePaneHeight reads its
     * preferred height.
     */
    private ReplayMessagePane replayMessagePane;
    /**
     * Only bindMessageCell changes this; email and channel branches and date separators keep the
     * default TEXT_MESSAGE.
     */
    private MessagePaneType messagePaneType = MessagePaneType.TEXT_MESSAGE;
    private AvatarViewHolder avatarViewHeader;
    private final DateViewHolder dateViewHolder = new DateViewHolder();
    private final HeaderViewHolder headerViewHolder = new HeaderViewHolder();
    private final HBox avatarWrapper = new HBox();
    /**
     * Holds the header (or a placeholder) above contentWrapper, which holds the optional reply
     * pane and then exactly one content holder added by bindMessageCell.
     */
    private final VBox messageContentWrapper = new VBox();
    private final VBox contentWrapper = new VBox();
    /**
     * Non-null only after an image message is bound, so the transfer and image methods below do
     * nothing for other kinds.
     */
    private ImageViewerHolder imageHBoxViewerHolder;
    private FileInfoViewerHolder fileInfoViewerHolder;
    private final TextInfoViewerHolder textInfoViewerHolder = new TextInfoViewerHolder();
    private final LinkHBoxViewHolder linkHBoxViewHolder = new LinkHBoxViewHolder();
    private MessageInfo messageInfo;
    private IChatListCell iChatListCell;
    /**
     * Added as a filter in bind so scroll gestures over the cell are passed to the chat through
     * the singleton instead of being consumed here.
     */
    private final EventHandler<ScrollEvent> scrollEvent = e -> ClientSingleton.getInstance().chatFireScrollEvent(e);
    /**
     * Not final because onRelease sets it to null after removing it.
     */
    private EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> requestFocus();
    private VideoImageHBoxViewerHolder videoImageHBoxViewerHolder;
    /**
     * Used as vertical bubble padding, as the right and bottom margin, and subtracted twice from
     * the width, e.g. 230 - 10 * 2 = 210.
     */
    public static int CONTENT_PADDING = 10;

    public enum MessagePaneType {
        MEETING_MESSAGE,
        CALL_MESSAGE,
        LOST_CALL_MESSAGE,
        MEDIA_MESSAGE,
        IMAGE_MESSAGE,
        FILE_MESSAGE,
        LINK_MESSAGE,
        TEXT_MESSAGE,
        TYPING_MESSAGE
    }

    /**
     * Builds the empty skeleton only; no message is shown until bind is called.
     */
    public ChatCellPane() {
        avatarWrapper.setAlignment(Pos.TOP_CENTER);
        messageContentWrapper.getChildren().addAll(headerViewHolder, contentWrapper);
        getChildren().addAll(avatarWrapper, messageContentWrapper);
        headerViewHolder.setPadding(new Insets(10, 0, 5, 0));
        // Keeps the header as wide as the whole row as the row resizes.
        headerViewHolder.prefWidthProperty().bind(this.widthProperty());
        // A value of -1 is Region.USE_COMPUTED_SIZE, so the bubble sizes to its content up to the
        // 300 maximum.
        contentWrapper.setPrefWidth(-1);
        contentWrapper.setMaxWidth(300);
        contentWrapper.setPadding(new Insets(CONTENT_PADDING,0,CONTENT_PADDING,0));
        contentWrapper.setAlignment(Pos.CENTER_LEFT);
        contentWrapper.setSpacing(5);
        VBox.setMargin(contentWrapper, new Insets(0,CONTENT_PADDING,CONTENT_PADDING,0));
        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
        // Computed height with no upper limit lets the row grow with multi-line content.
        setPrefHeight(-1);
        setMinHeight(-1);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(300);
    }

    @Override
    public void reloadCell() {
    }

    /**
     * Transfer callbacks reach only the image holder; for any other message kind they are ignored.
     */
    public void transferStarted(FileInfo fileInfo) {
        if (imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.transferStarted(fileInfo);
        }
    }

    public void transferProgress(FileInfo fileInfo) {
        if (imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.transferProgress(fileInfo);
        }
    }

    public void transferEnded(FileInfo fileInfo) {
        if (imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.transferEnded(fileInfo);
        }
    }

    public void setImageInHolder(FileInfo fileInfo) {
        if (imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.setImageInHolder(fileInfo);
        }
    }

    public MessagePaneType getMessagePaneType() {
        return messagePaneType;
    }

    /**
     * Fields are assigned first because every helper called below reads them. Any exception is
     * printed and swallowed, which can leave the pane partly built.
     */
    public void bind(IChatListCell iChatListCell, MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
        this.iChatListCell = iChatListCell;
        try {
            addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            if (isDateType()) {
                // A date separator replaces all children, including avatar and header, with the
                // date view at a fixed 40 height.
                dateViewHolder.bind(messageInfo);
                setPrefHeight(40);
                getChildren().setAll(dateViewHolder);
            } else {
                setPadding(new Insets(5,0,5,0));
                setAlignment(Pos.TOP_LEFT);
                // type 14 is a typing indicator, shown without a header
                if (messageInfo.getType() != 14){
                    headerViewHolder.bind(messageInfo, iChatListCell);
                }else {
                    // The 25-high transparent box takes the header's slot at index 0, so the
                    // bubble keeps its vertical offset without a header.
                    HBox view = new HBox();
                    view.setMinHeight(25);
                    view.setStyle("-fx-background-color:transparent");
                    messageContentWrapper.getChildren().remove(headerViewHolder);
                    messageContentWrapper.getChildren().add(0,view);
                }
                // The reply pane is added to contentWrapper before bindMessageCell appends the
                // holder, which makes it child 0 and the holder child 1.
                MessageInfo replayMessage = messageInfo.getRepliedMessage();
                if (replayMessage != null) {
                    setReplayMessagePane(replayMessage);
                }
                if(iChatListCell.isSimpleViewMode()){
                    setMaxWidth(230);
                }
                // Simple mode gives 230 - 20 = 210; otherwise Constants.MAX_MESSAGE_WIDTH minus
                // 20.
                int contentWidth = ((iChatListCell.isSimpleViewMode()) ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
                bindMessageCell(contentWidth);
                setMaxWidth(iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH);
                // With a reply present the top padding is dropped so the reply preview sits at the
                // top edge of the bubble.
                if (replayMessage != null && contentWrapper.getChildren().get(0) != null){
                    contentWrapper.setPadding(new Insets(0,0,CONTENT_PADDING,0));
                }
            }
            // The node id becomes the message id, so the row can be found by message.
            setId(messageInfo.getId());
            setNeedsLayout(true);
            addEventFilter(ScrollEvent.ANY, scrollEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only text and link holders are resized; other holders keep the width they were built with. A
     * call before bind fails because iChatListCell is still null.
     */
    public void resizeNode() {
        int contentWidth = ((iChatListCell.isSimpleViewMode()) ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
        if (contentWrapper.getChildren().contains(textInfoViewerHolder)){
            textInfoViewerHolder.resize(contentWidth);
            textInfoViewerHolder.applyCss();
            textInfoViewerHolder.layout();
            textInfoViewerHolder.requestLayout();
            // invalidate ignores its argument and re-applies CSS and lays out the whole row after
            // the holder changes size.
            invalidate(0);
        }else if (contentWrapper.getChildren().contains(linkHBoxViewHolder)){
            linkHBoxViewHolder.resize(contentWidth);
            linkHBoxViewHolder.applyCss();
            linkHBoxViewHolder.layout();
            linkHBoxViewHolder.requestLayout();
            invalidate(0);
        }

    }

    /**
     * Date separators have no header or holder, so they return early.
     */
    public void updateContent() {
        if (isDateType()) {
            return;
        }
        try {
            if (headerViewHolder != null) {
                headerViewHolder.updateMessage();
            }
            // Throws if contentWrapper is empty or its first child is not a Pane; the catch below
            // logs the error instead.
            Pane pane = (Pane) contentWrapper.getChildren().get(0);
            // Skips the reply preview so the refresh reaches the content holder behind it.
            if (pane instanceof ReplayMessagePane && contentWrapper.getChildren().size() > 1) {
                pane = (Pane) contentWrapper.getChildren().get(1);
            }
            // Only these four holder kinds have a refresh here; image, file, media and the other
            // holders are left unchanged.
            if (pane instanceof ChannelMessageViewerHolder) {
                ChannelMessageViewerHolder channelMessageViewerHolder = (ChannelMessageViewerHolder) pane;
                channelMessageViewerHolder.updateView();
            } else if (pane instanceof TextInfoViewerHolder) {
                TextInfoViewerHolder textInfoViewerHolder = (TextInfoViewerHolder) pane;
                textInfoViewerHolder.updateMessage();
            }else if (pane instanceof LinkHBoxViewHolder){
                LinkHBoxViewHolder linkHBoxViewHolder = (LinkHBoxViewHolder) pane;
                linkHBoxViewHolder.updateMessage();
            }else if (pane instanceof CallViewerHolder){
                CallViewerHolder callViewerHolder = (CallViewerHolder) pane;
                callViewerHolder.setSubject();
            }
        } catch (Exception e) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "updateContent error: " + e.getMessage());
        }
    }
    /**
     * Checks the link holder first; if neither holder is present nothing is repainted.
     */
    public void refreshBackground() {
        if (contentWrapper.getChildren().contains(linkHBoxViewHolder)){
            linkHBoxViewHolder.refreshBackground();
        }else if (contentWrapper.getChildren().contains(textInfoViewerHolder)){
            textInfoViewerHolder.refreshBackground();
        }
    }

    private void bindMessageCell(int contentWidth) {
        Pane hbox = null;
        boolean isLostCall = MessageInfoCellLabels.isLostCall(messageInfo);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // A message counts as a comment only in a session of dialog type 3 and only when its code
        // has bit 0x400 set or its text contains mentions; code 1025, for example, passes the bit
        // test.
        boolean isComment = (sessionInfo != null && sessionInfo.getDialogType() == 3) &&
                (messageInfo.getCode() == 1024 ||
                        !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty() ||
                        (messageInfo.getCode() & 0x400) != 0);

        // The text colour is appended to the background style; only the typing branch replaces the
        // whole style.
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, isLostCall, isComment) + "-fx-text-fill: #656a7c;";

        // The checks run in a fixed order, type 23, type 8, EmailInfo, channel session, FileInfo,
        // link content, type 14, and the first match wins, so a type 14 message whose text has a
        // link is shown as a link.
        if (messageInfo.getType() == 23) {
            messagePaneType = MessagePaneType.MEETING_MESSAGE;
            hbox = new MeetingViewerHolder(messageInfo, 200);
        } else if (messageInfo.getType() == 8) {
            if (isLostCall) {
                messagePaneType = MessagePaneType.LOST_CALL_MESSAGE;
                MissedCallViewHolder missedCallViewHolder = new MissedCallViewHolder();
                missedCallViewHolder.bind(messageInfo, 230);
                hbox = missedCallViewHolder;
            } else {
                messagePaneType = MessagePaneType.CALL_MESSAGE;
                hbox = new CallViewerHolder(messageInfo, iChatListCell, contentWidth);
            }
        } else if (messageInfo instanceof EmailInfo) {
            hbox = new EmailViewHolder(messageInfo);
        } else if (sessionInfo != null && sessionInfo.isChannel()) {
            hbox = new ChannelMessageViewerHolder(this, messageInfo,  contentWidth);
        } else if (messageInfo instanceof FileInfo){
            // For files a sound check comes first, then a ".heic" name or non-image goes to the
            // file holder; "photo.HEIC" lowercases to end with ".heic" and is shown as a file even
            // if isImage is true.
            String fName = ((FileInfo)messageInfo).getContent();
            if (ClientSingleton.getInstance().isSound((FileInfo) messageInfo)) {
                messagePaneType = MessagePaneType.MEDIA_MESSAGE;
                // The media holder takes the full 230 or 300 width, not the padded contentWidth.
                hbox = new MediaMessageViewerHolder(this, messageInfo, iChatListCell.isSimpleViewMode() ? 230 : 300, isComment);
            } else if (fName.toLowerCase(Locale.ROOT).endsWith(".heic") || !((FileInfo)messageInfo).isImage()) {
                messagePaneType = MessagePaneType.FILE_MESSAGE;
                fileInfoViewerHolder = new FileInfoViewerHolder();
                fileInfoViewerHolder.bind(messageInfo, contentWidth, isComment);
                hbox = fileInfoViewerHolder;

            } else {
                messagePaneType = MessagePaneType.IMAGE_MESSAGE;
                imageHBoxViewerHolder = new ImageViewerHolder(this, messageInfo);
                hbox = imageHBoxViewerHolder;
            }
        } else if (isMessageWithUrl(messageInfo.getContent())) {
            messagePaneType = MessagePaneType.LINK_MESSAGE;
            // The link and text holders are reused instances created with the pane, so binding
            // them overwrites their previous content.
            linkHBoxViewHolder.bind(this, messageInfo, contentWidth, isComment, iChatListCell.getInputText());
            hbox = linkHBoxViewHolder;
        } else if (messageInfo.getType() == 14) {
            messagePaneType = MessagePaneType.TYPING_MESSAGE;
            hbox = new TypingViewerHolder(messageInfo);
            style = "-fx-background-color: " + ClientSingleton.getInstance().
                    getStyleValue(Constants.CHAT_INCOMING_MESSAGE_BACKGROUND) +
                    ";-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
        } else {
            messagePaneType = MessagePaneType.TEXT_MESSAGE;
            textInfoViewerHolder.bind(this, messageInfo,  contentWidth,isComment, iChatListCell.getInputText());
            hbox = textInfoViewerHolder;
        }
        // Keeps header text inside the bubble, e.g. 210 - 10 = 200 in simple mode.
        headerViewHolder.setMaxWidth(contentWidth - CONTENT_PADDING);
        contentWrapper.setStyle(style);
        contentWrapper.getChildren().add(hbox);
        // The image holder is bound only after it has been added to contentWrapper.
        if(imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.bind();
        }else if(videoImageHBoxViewerHolder != null) {
            videoImageHBoxViewerHolder.bind();
        }
        // The avatar is inserted at index 0, ahead of the empty avatarWrapper.
        addAvatarView();
        invalidate(0);
    }

    /**
     * Returns the reply preview instead of the content holder when the message has a reply.
     */
    public Pane getHolder(){
        if (!contentWrapper.getChildren().isEmpty()){
            return (Pane)contentWrapper.getChildren().get(0);
        }else {
            return null;
        }
    }

    private boolean isMessageWithUrl(String mContent) {
        // A message counts as containing a URL when MyUtils.bindLink finds at least one link in
        // its text.
        return !MyUtils.bindLink(mContent).isEmpty();
    }

    private void addAvatarView() {
        if (!isDateType()) {
            avatarViewHeader = new AvatarViewHolder(messageInfo, this);
            // The 20 top margin lines the avatar up below the header padding.
            HBox.setMargin(avatarViewHeader, new Insets(20, 10, 0, 10));
            getChildren().add(0, avatarViewHeader);
        }
    }

    public boolean isAvatarViewContains() {
        return avatarViewHeader != null && getChildren().contains(avatarViewHeader);
    }

    public void updateAvatar() {
        if (avatarViewHeader != null) {
            avatarViewHeader.updateAvatar();
        }
    }

    /**
     * Matches by message id; calling it before bind throws because messageInfo is null.
     */
    public boolean equals(MessageInfo o) {
        return messageInfo.getId().equals((o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageInfo);
    }

    /**
     * The preview width is 230 in simple mode and 300 otherwise, independent of
     * Constants.MAX_MESSAGE_WIDTH.
     */
    private void setReplayMessagePane(MessageInfo messageInfo) {
        replayMessagePane = new ReplayMessagePane();
        replayMessagePane.bind(messageInfo, iChatListCell, this, iChatListCell.isSimpleViewMode() ? 230 : 300);
        contentWrapper.getChildren().add(replayMessagePane);
    }

    public void hideMenu() {
    }

    public String getDateLabel() {
        return messageInfo.getContent();
    }

    public boolean isDateType() {
        // Before bind messageInfo is null, and instanceof yields false, so an unbound pane is not
        // a date type.
        return messageInfo instanceof MessageInfoDate;
    }

    @Override
    public void onRelease() {
        // The cleanup runs 100 ms later on the GUI thread: it removes both handlers, hands the
        // pane to releaseViewResources and clears the references.
        TimerExecutor.getInstance().setMyAction(() -> {
            removeEventFilter(ScrollEvent.ANY, scrollEvent);
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            ClientSingleton.getInstance().releaseViewResources(this);
            mouseEventEventHandler = null;
            videoImageHBoxViewerHolder = null;
            imageHBoxViewerHolder = null;
        }).startWithDelayInGUIThread(100);
    }

    /**
     * Only the max width and the avatar change here; content widths stay as bound until resizeNode
     * or update runs.
     */
    public void setSimpleMode(boolean simpleMode) {
        setMaxWidth(simpleMode ? 230: Constants.MAX_MESSAGE_WIDTH);
        if (avatarViewHeader != null){
            if (simpleMode){
                getChildren().remove(avatarViewHeader);
            }else {
                if (!getChildren().contains(avatarViewHeader)){
                    getChildren().add(0, avatarViewHeader);
                }
            }
        }
    }

    @Override
    public void onStopPlaying(boolean b) {
        // The left inset becomes 20 when the flag is true and 0 otherwise, with 13 above and
        // below.
        setPadding(new Insets(13,0,13,!b ? 0 : 20));
    }
    public long getMessageTime(){
        // An unbound pane reports time 0 and logs it, so it sorts after every message with a
        // positive time.
        if (messageInfo == null){
            ClientSingleton.toLog(this.getClass().getSimpleName(),"messageInfo is null");
            return 0;
        }
        return messageInfo.getTime();
    }

    @Override
    public int compareTo(ChatCellPane o) {
        // The arguments are reversed to sort newest first: a pane with time 200 against one with
        // 100 gets compare(100, 200) < 0 and comes first.
        return Long.compare(o.getMessageTime(), getMessageTime());
    }

    /**
     * Only the image holder is disposed; other holders hold nothing released here.
     */
    public void dispose() {
        if (imageHBoxViewerHolder != null){
            imageHBoxViewerHolder.dispose();
        }
    }

    @Override
    public void invalidate(double height) {
        super.applyCss();
        super.layoutChildren();
    }

    @Override
    public int getRepliedMessagePaneHeight() {
        // Returns 0 when the message has no reply; the preferred height is truncated to an int.
        return replayMessagePane != null ? (int)replayMessagePane.getPrefHeight() : 0;
    }
    /**
     * Rebinds the header, and also the text when the message holder is a text holder, using the width for the
     * current view mode.
     */
    public void update(MessageInfo messageInfo){
        this.messageInfo = messageInfo;
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // Same comment rule as in bindMessageCell, re-evaluated for the new message.
        boolean isComment = (sessionInfo != null && sessionInfo.getDialogType() == 3) &&
                (messageInfo.getCode() == 1024 ||
                        !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty() ||
                        (messageInfo.getCode() & 0x400) != 0);
        if (headerViewHolder != null){
            headerViewHolder.update(messageInfo);
        }
        // Unlike updateContent this is not guarded, so an empty contentWrapper, as on a date
        // separator, throws here.
        Pane pane = (Pane)contentWrapper.getChildren().get(0);
        if (pane instanceof ReplayMessagePane && contentWrapper.getChildren().size() > 1) {
            pane = (Pane) contentWrapper.getChildren().get(1);
        }
        if (pane instanceof TextInfoViewerHolder){
            TextInfoViewerHolder textInfoViewerHolder = (TextInfoViewerHolder)pane;
            // The text holder receives the unpadded width, 230 or Constants.MAX_MESSAGE_WIDTH,
            // rather than the contentWidth used at bind time.
            textInfoViewerHolder.update(messageInfo, isComment, iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH);
        }
    }
}
