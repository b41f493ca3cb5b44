/*
 * Renders one chat message as a horizontal row: an avatar, then a vertical block made of a header
 * and a styled content wrapper that holds a content holder, with a quoted reply pane above it when
 * there is one. bind picks the holder from the message's type code and class, and records the
 * choice in messagePaneType and in per-kind fields. Later calls (updateContent, update,
 * resizeNode, refreshBackground and the file-transfer callbacks) work through those fields or
 * through the content wrapper's children. A date message instead replaces every child with one
 * date holder. Release is deferred to the GUI thread.
 */
package net.calrora.client.views.chat.cell;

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
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.IOnSliderPlay;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.views.chat.holders.AvatarViewHolder;
import net.calrora.client.views.chat.holders.CallViewerHolder;
import net.calrora.client.views.chat.holders.ChannelMessageViewerHolder;
import net.calrora.client.views.chat.holders.DateViewHolder;
import net.calrora.client.views.chat.holders.EmailViewHolder;
import net.calrora.client.views.chat.holders.FileInfoViewerHolder;
import net.calrora.client.views.chat.holders.HeaderViewHolder;
import net.calrora.client.views.chat.holders.ImageViewerHolder;
import net.calrora.client.views.chat.holders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders.MediaMessageViewerHolder;
import net.calrora.client.views.chat.holders.MeetingViewerHolder;
import net.calrora.client.views.chat.holders.MissedCallViewHolder;
import net.calrora.client.views.chat.holders.ReplayMessagePane;
import net.calrora.client.views.chat.holders.TextInfoViewerHolder;
import net.calrora.client.views.chat.holders.TypingViewerHolder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupHolder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupHolder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.holders.longtextholder.LongTextViewerHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * A row node whose content is decided once by bind; most other methods assume bind has already
 * run, because they dereference iChatListCell, messageInfo or contentWrapper's first child.
 */
public class ChatCellPane extends HBox implements IRepliedMessage, IActionOnRelease, IOnSliderPlay, IReloadCell, Comparable<ChatCellPane>, IInvalidateListener {
    // содержимое процитированного сообщения
    private ReplayMessagePane replayMessagePane;
    // тип нашего MessageViewer-a
    private MessagePaneType messagePaneType = MessagePaneType.TEXT_MESSAGE;
    /**
     * Created by addAvatarView and inserted directly as this row's first child; setSimpleMode
     * removes it and puts it back.
     */
    private AvatarViewHolder avatarViewHeader;
    /**
     * Used only for date messages, where bind makes it the row's sole child.
     */
    private final DateViewHolder dateViewHolder = new DateViewHolder();
    // заголовок сообщения
    private final HeaderViewHolder headerViewHolder = new HeaderViewHolder();
    /**
     * Given a top-center alignment and added as a row child, but the avatar holder is inserted
     * beside it rather than into it.
     */
    private final HBox avatarWrapper = new HBox();
    /**
     * Stacks the header above the content wrapper; for type-14 messages bind swaps the header for
     * an empty spacer.
     */
    private final VBox messageContentWrapper = new VBox();
    // контейнер содержимого сообщения
    private final VBox contentWrapper = new VBox();
//    оболочки различных типов сообщений
    private ImageViewerHolder imageViewerHolder;
    /**
     * Set only on the image-group branch of bindMessageCell; the transfer callbacks and
     * containsFileId reach the group through it.
     */
    private ImageGroupHolder imageGroupHolder;
    /**
     * Set only on the file-group branch; it is released and nulled by both onRelease and dispose.
     */
    private FileGroupHolder fileGroupHolder;
    /**
     * Set on the generic-file branch of bindMessageCell.
     */
    private FileInfoViewerHolder fileInfoViewerHolder;
    /**
     * Starts non-null and is never set to null, because isLongTextMessage uses it to estimate text
     * height even when another holder is shown.
     */
    private TextInfoViewerHolder textInfoViewerHolder = new TextInfoViewerHolder();
    /**
     * Final and reused, so resizeNode's last branch always has a target; it is only bound for link
     * messages.
     */
    private final LinkHBoxViewHolder linkHBoxViewHolder = new LinkHBoxViewHolder();
    /**
     * Non-null only while a long-text holder is shown; updateContent nulls it again when the text
     * shrinks back under the threshold.
     */
    private LongTextViewerHolder longTextViewerHolder;
//    информация о сообщении
    private MessageInfo messageInfo;
//    ячейка списка чата
    private IChatListCell iChatListCell;
    // обработка ивента перемещения колесиком
    private final EventHandler<ScrollEvent> scrollEvent = event -> ClientSingleton.getInstance().chatFireScrollEvent(event);
    /**
     * Not final, because onRelease nulls it after removing it from the node.
     */
    private EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> requestFocus();
    /**
     * Public and mutable, and used in every width sum: with simple view on, 230 - 10 * 2 = 210
     * pixels of text width.
     */
    public static int CONTENT_PADDING = 10;

    /**
     * инициализация полей
     */
    public ChatCellPane() {
        // Keeps the avatar column pinned to the top when the message is taller than the avatar.
        avatarWrapper.setAlignment(Pos.TOP_CENTER);
        messageContentWrapper.getChildren().addAll(headerViewHolder, contentWrapper);
        getChildren().addAll(avatarWrapper, messageContentWrapper);
        headerViewHolder.setPadding(new Insets(10, 0, 5, 0));
        // The header tracks the row's width; bindMessageCell later caps it at the text width minus
        // CONTENT_PADDING.
        headerViewHolder.prefWidthProperty().bind(widthProperty());
        contentWrapper.setPrefWidth(USE_COMPUTED_SIZE);
        contentWrapper.setMaxWidth(300);
        contentWrapper.setPadding(new Insets(CONTENT_PADDING, 0, CONTENT_PADDING, 0));
        contentWrapper.setAlignment(Pos.CENTER_LEFT);
        contentWrapper.setSpacing(5);
        // The right margin plus the wrapper's own padding gives the bubble 10 pixels of space on
        // the right and below.
        VBox.setMargin(contentWrapper, new Insets(0, CONTENT_PADDING, CONTENT_PADDING, 0));
        // A click anywhere on the row requests focus for it.
        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
        // The height follows the content.
        setPrefHeight(USE_COMPUTED_SIZE);
        setMinHeight(USE_COMPUTED_SIZE);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(300);
        // Draws the row mirrored top to bottom, so it reads upright only inside a container that
        // is flipped the same way.
        setScaleY(-1);
    }

    /**
     * перезагрузка ячейки, пустая реализация
     * @see  IReloadCell#reloadCell()
     */
    @Override
    public void reloadCell() {
    }

    /**
     * обрабатывает начало загрузки файла
     * @param fileInfo - информации о файле
     * @see FileInfo
     */
    public void transferStarted(FileInfo fileInfo) {
        // The single-image holder takes priority over the group holder; a cell with neither
        // ignores the event. The same order is used by the three methods below.
        if (imageViewerHolder != null)
            imageViewerHolder.transferStarted(fileInfo);
        else if (imageGroupHolder != null)
            imageGroupHolder.transferStarted(fileInfo);
    }

    /**
     * передает прогресс загрузки файла держателю изображения
     * @param fileInfo - информация об изображении
     * @see FileInfo
     */
    public void transferProgress(FileInfo fileInfo) {
        if (imageViewerHolder != null)
            imageViewerHolder.transferProgress(fileInfo);
        else if (imageGroupHolder != null)
            imageGroupHolder.transferProgress(fileInfo);
    }

    /**
     * вызывает событие по окончании загрузки файла
     * @param fileInfo - информация о файле
     * @see FileInfo
     */
    public void transferEnded(FileInfo fileInfo) {
        if (imageViewerHolder != null)
            imageViewerHolder.transferEnded(fileInfo);
        else if (imageGroupHolder != null)
            imageGroupHolder.transferEnded(fileInfo);
    }

    /**
     * устанавливает изображение в держатель изображения
     * @param fileInfo - информация об файле
     * @see FileInfo
     */
    public void setImageInHolder(FileInfo fileInfo) {
        if (imageViewerHolder != null)
            imageViewerHolder.setImageInHolder(fileInfo);
        else if (imageGroupHolder != null)
            imageGroupHolder.setImageInHolder(fileInfo);
    }

    /**
     * Lets a caller find the cell whose image group has a tile with the given file id.
     */
    public boolean containsFileId(String fileInfoId) {
        // With grouping switched off, no cell ever reports owning a file id.
        if (!Constants.IMAGE_GROUPING_ENABLED)
            return false;
        return imageGroupHolder != null && imageGroupHolder.containsTile(fileInfoId);
    }

    /**
     * Reflects the last branch taken in bindMessageCell, or TEXT_MESSAGE on a pane that has not
     * been bound.
     */
    public MessagePaneType getMessagePaneType() {
        return messagePaneType;
    }

    /**
     * вызывает шаблонный метод bind по типу messageInfo и iChatListCell
     * @param iChatListCell - ячейка чат листа
     * @param messageInfo - информация о сообщении
     * @see MessageInfo
     * @see ChatCellPane#bindMessageCell(int width)
     */
    public void bind(IChatListCell iChatListCell, MessageInfo messageInfo) {
        // Stored before anything else, because isDateType and bindMessageCell both read these
        // fields.
        this.messageInfo = messageInfo;
        this.iChatListCell = iChatListCell;
        try {
            addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            // A date message drops the avatar, header and content and shows only the date holder
            // at a fixed 40-pixel preferred height.
            if (isDateType()) {
                dateViewHolder.bind(messageInfo);
                setPrefHeight(40);
                getChildren().setAll(dateViewHolder);
            } else {
                setPadding(new Insets(5, 0, 5, 0));
                setAlignment(Pos.TOP_LEFT);
                // The text width is the cell width less padding on both sides; for example, simple
                // view gives 230 - 20 = 210.
                int width = (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
                bindMessageCell(width);
                // Type 14 is the code that bindMessageCell renders with a TypingViewerHolder; such
                // a row gets a transparent spacer 25 pixels high in place of the header.
                if (messageInfo.getType() != 14) {
                    headerViewHolder.bind(messageInfo, iChatListCell);
                } else {
                    HBox hBox = new HBox();
                    hBox.setMinHeight(25);
                    hBox.setStyle("-fx-background-color:transparent");
                    messageContentWrapper.getChildren().remove(headerViewHolder);
                    messageContentWrapper.getChildren().add(0, hBox);
                }
                // The reply pane is added after bindMessageCell, and setReplayMessagePane inserts
                // it at index 0, so it ends up above the content holder.
                MessageInfo replayMessage = messageInfo.getRepliedMessage();
                if (replayMessage != null)
                    setReplayMessagePane(replayMessage);
                if (iChatListCell.isSimpleViewMode()) {
                    setMaxWidth(230);
                }
                setMaxWidth(iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH);
                // With a reply present, child 0 is the reply pane, so the wrapper's top padding is
                // dropped and the quote sits flush with the bubble's top edge.
                if (replayMessage != null && contentWrapper.getChildren().get(0) != null) {
                    contentWrapper.setPadding(new Insets(0, 0, CONTENT_PADDING, 0));
                }
            }
            // The node id is the message id, so the row can be looked up by id.
            setId(messageInfo.getId());
            setNeedsLayout(true);
            // Registered as a filter, so the scroll event is forwarded during the capture phase,
            // before any child holder can consume it.
            addEventFilter(ScrollEvent.ANY, scrollEvent);
        } catch (Exception ex) {
            // A failure anywhere stops binding at that step, leaving the row partly built; it is
            // only printed.
            ex.printStackTrace();
        }
    }

    /**
     * изменяет размер текстового содержимого ячейки под текущий режим отображения
     */
    public void resizeNode() {
        // Same width rule as bind: 230 or Constants.MAX_MESSAGE_WIDTH, less 2 × CONTENT_PADDING.
        int width = (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
        // longTextViewerHolder wins when set. textInfoViewerHolder starts non-null, so the text
        // branch runs whenever there is no long-text holder and the cell is not a link message.
        if (longTextViewerHolder != null) {
            // Each branch resizes, forces CSS and layout immediately, then queues another layout
            // pass so the new text wrap takes effect.
            longTextViewerHolder.resize(width);
            longTextViewerHolder.applyCss();
            longTextViewerHolder.layout();
            longTextViewerHolder.requestLayout();
            // With a zero height, invalidate does not notify the list cell.
            invalidate(0d);
        } else if (textInfoViewerHolder != null && messagePaneType != MessagePaneType.LINK_MESSAGE) {
            textInfoViewerHolder.resize(width);
            textInfoViewerHolder.applyCss();
            textInfoViewerHolder.layout();
            textInfoViewerHolder.requestLayout();
            invalidate(0d);
        } else if (linkHBoxViewHolder != null) {
            linkHBoxViewHolder.resize(width);
            linkHBoxViewHolder.applyCss();
            linkHBoxViewHolder.layout();
            linkHBoxViewHolder.requestLayout();
            invalidate(0d);
        }
    }

    /**
     * обновляет содержимое MessagePane
     * @see Pane
     */
    public void updateContent() {
        // Date rows have no header or content wrapper to refresh.
        if (isDateType()) {
            return;
        }
        try {
            if (headerViewHolder != null)
                headerViewHolder.updateMessage();
            // Finds the content holder, skipping a leading reply pane; a row whose only child is a
            // reply pane leaves that pane selected, and none of the branches below match it.
            Pane pane = (Pane) contentWrapper.getChildren().get(0);
            if (pane instanceof ReplayMessagePane && contentWrapper.getChildren().size() > 1)
                pane = (Pane) contentWrapper.getChildren().get(1);
            if (pane instanceof ChannelMessageViewerHolder) {
                ChannelMessageViewerHolder holder = (ChannelMessageViewerHolder) pane;
                holder.updateView();
            } else if (pane instanceof LongTextViewerHolder) {
                // The text is measured again at the current width, because an edit can move a
                // message across the 300-pixel estimate in either direction.
                String content = MessageInfoCellLabels.setContentLabel(messageInfo);
                int width = (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
                if (!isLongTextMessage(content, width)) {
                    // A text that is no longer long gets a fresh plain holder in the same slot;
                    // the old long-text holder is released afterwards and its field cleared, so
                    // resizeNode and refreshBackground switch to the text holder.
                    replaceTextHolder(width);
                    ((LongTextViewerHolder) pane).onRelease();
                    longTextViewerHolder = null;
                } else {
                    LongTextViewerHolder holder = (LongTextViewerHolder) pane;
                    holder.updateMessage();
                }
            } else if (pane instanceof TextInfoViewerHolder) {
                String content = MessageInfoCellLabels.setContentLabel(messageInfo);
                int width = (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2;
                // This switch to the long-text view happens only when the feature flag is on; the
                // reverse switch above does not check the flag.
                if (Constants.LONG_TEXT_VIEWER_ENABLED && isLongTextMessage(content, width)) {
                    replaceLongTextHolder(width);
                } else {
                    TextInfoViewerHolder holder = (TextInfoViewerHolder) pane;
                    holder.updateMessage();
                }
            } else if (pane instanceof LinkHBoxViewHolder) {
                LinkHBoxViewHolder holder = (LinkHBoxViewHolder) pane;
                holder.updateMessage();
            } else if (pane instanceof CallViewerHolder) {
                CallViewerHolder holder = (CallViewerHolder) pane;
                holder.setSubject();
            }
        } catch (Exception ex) {
            // Errors are logged with the class name and otherwise swallowed, leaving the previous
            // content on screen.
            ClientSingleton.toLog(getClass().getSimpleName(), "updateContent error: " + ex.getMessage());
        }
    }

    /**
     * Creates a new plain text holder, binds it with the same comment rule as bindMessageCell, and
     * puts it in the content slot, replacing whatever was there.
     */
    private void replaceTextHolder(int width) {
        // проверка на комментарий
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // A comment here means dialog type 3, together with a code of 1024, any mention in the
        // text, or the 0x400 bit in the code; 0x400 is 1024, so a code of 1025 also qualifies.
        boolean isComment = sessionInfo != null && sessionInfo.getDialogType() == 3
                && (messageInfo.getCode() == 1024
                || !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty()
                || (messageInfo.getCode() & 0x400) != 0);
        textInfoViewerHolder = new TextInfoViewerHolder();
        textInfoViewerHolder.bind(this, messageInfo, width, isComment, iChatListCell.getInputText());

        // The content slot is index 1 when a reply pane occupies index 0, otherwise index 0; set
        // replaces that child without changing the child count.
        int index = 0;
        if (contentWrapper.getChildren().get(0) instanceof ReplayMessagePane
                && contentWrapper.getChildren().size() > 1) {
            index = 1;
        }
        contentWrapper.getChildren().set(index, textInfoViewerHolder);
    }

    /**
     * заменяет текстовый держатель содержимого ячейки на LongTextViewerHolder
     * @param width - ширина
     */
    private void replaceLongTextHolder(int width) {
        // проверка на пропущенный звонок
        boolean isLostCall = MessageInfoCellLabels.isLostCall(messageInfo);
        // A forwarding or transferee number cancels the missed-call background, even though
        // isLostCall was true.
        if ((messageInfo.getCallForwardingNumber() != null && !messageInfo.getCallForwardingNumber().isEmpty()
                || messageInfo.getCallTransfereeNumber() != null && !messageInfo.getCallTransfereeNumber().isEmpty())) {
            isLostCall = false;
        }
        // проверка на комментарий
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        boolean isComment = sessionInfo != null && sessionInfo.getDialogType() == 3
                && (messageInfo.getCode() == 1024
                || !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty()
                || (messageInfo.getCode() & 0x400) != 0);
        // The bubble colour is derived from the same CSS string that bindMessageCell uses for the
        // wrapper, so the long-text view can match the wrapper's background.
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, isLostCall, isComment) + "-fx-text-fill: #656a7c;";
        longTextViewerHolder = new LongTextViewerHolder();
        Color bubbleBg = parseBubbleBgColor(style);
        longTextViewerHolder.bind(this, messageInfo, width, isComment, iChatListCell.getInputText(), bubbleBg);
        int index = 0;
        if (contentWrapper.getChildren().get(0) instanceof ReplayMessagePane
                && contentWrapper.getChildren().size() > 1) {
            index = 1;
        }
        contentWrapper.getChildren().set(index, longTextViewerHolder);
    }

    /**
     * обновляет фон показанного держателя: LinkHBox, LongTextViewerHolder или TextInfoHolder
     */
    public void refreshBackground() {
        // Link rows are matched by type first, because the link holder field is never null;
        // otherwise the long-text holder, when set, takes priority over the plain text holder.
        if (messagePaneType == MessagePaneType.LINK_MESSAGE)
            linkHBoxViewHolder.refreshBackground();
        else if (longTextViewerHolder != null)
            longTextViewerHolder.refreshBackground();
        else if (textInfoViewerHolder != null)
            textInfoViewerHolder.refreshBackground();
    }

    /**
     * производит bind для соответствующего MessagePane контента исходя из его типа
     * @param width - ширина
     */
    private void bindMessageCell(int width) {
//    в зависимости от типа сообщения выбираем ViewHolder
        Pane pane = null;
        // isLostCall chooses the missed-call holder, while isLostCallBackground only controls
        // styling and is cleared when a forwarding or transferee number is present.
        boolean isLostCall = MessageInfoCellLabels.isLostCall(messageInfo);
        boolean isLostCallBackground = isLostCall;
        if ((messageInfo.getCallForwardingNumber() != null && !messageInfo.getCallForwardingNumber().isEmpty()
                || messageInfo.getCallTransfereeNumber() != null && !messageInfo.getCallTransfereeNumber().isEmpty())) {
            isLostCallBackground = false;
        }
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        boolean isComment = sessionInfo != null && sessionInfo.getDialogType() == 3
                && (messageInfo.getCode() == 1024
                || !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty()
                || (messageInfo.getCode() & 0x400) != 0);
        // The base style is the background CSS returned for the message plus a fixed text colour;
        // the typing branch overwrites it with the incoming-message background and radii.
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, isLostCallBackground, isComment) + "-fx-text-fill: #656a7c;";
        // Branches are tried in order, so a type code of 23 or 8 wins over the email, channel,
        // group and file checks that follow.
        if (messageInfo.getType() == 23) {
            messagePaneType = MessagePaneType.MEETING_MESSAGE;
            pane = new MeetingViewerHolder(messageInfo, 300);
        } else if (messageInfo.getType() == 8) {
            if (isLostCall) {
                messagePaneType = MessagePaneType.LOST_CALL_MESSAGE;
                MissedCallViewHolder missedCallViewHolder = new MissedCallViewHolder();
                missedCallViewHolder.bind(messageInfo, 230);
                pane = missedCallViewHolder;
            } else {
                messagePaneType = MessagePaneType.CALL_MESSAGE;
                pane = new CallViewerHolder(messageInfo, iChatListCell, width);
            }
        } else if (messageInfo instanceof EmailInfo) {
            // The email and channel branches leave messagePaneType unchanged, so it keeps its
            // earlier value (TEXT_MESSAGE on a new pane).
            pane = new EmailViewHolder(messageInfo);
        } else if (sessionInfo != null && sessionInfo.isChannel()) {
            pane = new ChannelMessageViewerHolder(this, messageInfo, width);
        } else if (Constants.IMAGE_GROUPING_ENABLED && messageInfo instanceof ImageGroupInfo) {
            messagePaneType = MessagePaneType.IMAGE_GROUP_MESSAGE;
            imageGroupHolder = new ImageGroupHolder(this, (ImageGroupInfo) messageInfo);
            pane = imageGroupHolder;
        } else if (Constants.FILE_GROUPING_ENABLED && messageInfo instanceof FileGroupInfo) {
            messagePaneType = MessagePaneType.FILE_GROUP_MESSAGE;
            fileGroupHolder = new FileGroupHolder();
            fileGroupHolder.bind((FileGroupInfo) messageInfo, width, isComment, iChatListCell);
            pane = fileGroupHolder;
        } else if (messageInfo instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) messageInfo;
            // Sound files are tried first; an image with a .heic name, compared
            // case-insensitively, falls through to the generic file holder.
            if (ClientSingleton.getInstance().isSound(fileInfo)) {
                messagePaneType = MessagePaneType.MEDIA_MESSAGE;
                // The media holder uses 230 or 300 pixels, not the padded text width.
                pane = new MediaMessageViewerHolder(this, messageInfo, iChatListCell.isSimpleViewMode() ? 230 : 300, isComment);
            } else if (!fileInfo.getContent().toLowerCase(Locale.ROOT).endsWith(".heic") && fileInfo.isImage()) {
                messagePaneType = MessagePaneType.IMAGE_MESSAGE;
                imageViewerHolder = new ImageViewerHolder(this, messageInfo);
                pane = imageViewerHolder;
            } else {
                messagePaneType = MessagePaneType.FILE_MESSAGE;
                fileInfoViewerHolder = new FileInfoViewerHolder();
                fileInfoViewerHolder.bind(messageInfo, width, isComment);
                pane = fileInfoViewerHolder;
            }
        } else if (messageInfo.getType() == 14) {
            messagePaneType = MessagePaneType.TYPING_MESSAGE;
            pane = new TypingViewerHolder(messageInfo);
            style = "-fx-background-color: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_INCOMING_MESSAGE_BACKGROUND) +
                    ";-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
        } else {
            messagePaneType = MessagePaneType.TEXT_MESSAGE;
            String content = MessageInfoCellLabels.setContentLabel(messageInfo);
            // Short text, or any text when the long viewer is disabled, becomes a link row if
            // bindLink finds at least one link, and a plain text row otherwise.
            if (!Constants.LONG_TEXT_VIEWER_ENABLED || !isLongTextMessage(content, width)) {
                if (isMessageWithUrl(messageInfo.getContent())) {
                    messagePaneType = MessagePaneType.LINK_MESSAGE;
                    linkHBoxViewHolder.bind(this, messageInfo, width, isComment, iChatListCell.getInputText());
                    pane = linkHBoxViewHolder;
                } else {
                    textInfoViewerHolder = new TextInfoViewerHolder();
                    textInfoViewerHolder.bind(this, messageInfo, width, isComment, iChatListCell.getInputText());
                    pane = textInfoViewerHolder;
                }
            } else {
                longTextViewerHolder = new LongTextViewerHolder();
                // The long-text holder receives the bubble colour parsed from the style; when that
                // CSS has no background colour, the colour falls back to white.
                Color bubbleBg = parseBubbleBgColor(style);
                longTextViewerHolder.bind(this, messageInfo, width, isComment, iChatListCell.getInputText(), bubbleBg);
                pane = longTextViewerHolder;
            }
        }
        // The header is capped 10 pixels narrower than the content text width.
        headerViewHolder.setMaxWidth(width - CONTENT_PADDING);
        contentWrapper.setStyle(style);
        contentWrapper.getChildren().add(pane);
        // Image holders are bound only after their pane is in the wrapper; the single-image holder
        // takes priority over the group holder.
        if (imageViewerHolder != null)
            imageViewerHolder.bind();
        else
        if (imageGroupHolder != null)
            imageGroupHolder.bind();
        // The avatar is inserted at index 0 of the row, before the avatar wrapper.
        addAvatarView();
        invalidate(0);
    }

    /**
     * геттер MessagePane
     * @return Pane
     */
    public Pane getHolder() {
        // Returns the first wrapper child, which is the reply pane rather than the content holder
        // when the message quotes another one.
        if (!contentWrapper.getChildren().isEmpty())
            return (Pane) contentWrapper.getChildren().get(0);
        else
            return null;
    }

    /**
     * проверяет, содержит ли текст сообщения ссылки
     * @param content - текст сообщения
     * @return boolean
     */
    private boolean isMessageWithUrl(String content) {
        // A message counts as having a link when bindLink returns a non-empty result for its text.
        return !MyUtils.bindLink(content).isEmpty();
    }

    /**
     * добавляет AvatarView в контейнер
     * @see AvatarViewHolder#AvatarViewHolder(MessageInfo, IRepliedMessage)
     */
    private void addAvatarView() {
        // Date rows never get an avatar; every other bind creates a new avatar holder.
        if (!isDateType()) {
            avatarViewHeader = new AvatarViewHolder(messageInfo, this);
            HBox.setMargin(avatarViewHeader, new Insets(20, 10, 0, 10));
            getChildren().add(0, avatarViewHeader);
        }
    }

    public boolean isAvatarViewContains() {
        // False both before the first bind and after setSimpleMode has removed the avatar.
        return avatarViewHeader != null && getChildren().contains(avatarViewHeader);
    }

    /**
     * обновляет аватар, вызывает updateAvatar() метод
     * @see AvatarViewHolder#updateAvatar()
     */
    public void updateAvatar() {
        // Does nothing on a date row or before bind.
        if (avatarViewHeader != null)
        avatarViewHeader.updateAvatar();
    }

    /**
     * вспомогательный метод для сравнения id сообщения ячейки с id переданного сообщения
     * @param other MessageInfo
     * @return boolean
     */
    public boolean equals(MessageInfo other) {
        // An overload taking a MessageInfo that compares message ids; it throws when this cell is
        // unbound or other is null.
        return messageInfo.getId().equals(other.getId());
    }

    /**
     * хэширует MessageInfo
     * @return hash
     * @see MessageInfo
     */
    @Override
    public int hashCode() {
        // Hashes the bound message object, or null before bind.
        return Objects.hash(messageInfo);
    }

    /**
     * создает ReplayMessagePane с указанными аргументами и добавляеет в contentWrapper
     * @param messageInfo - информация о сообщении
     * @see ReplayMessagePane
     */
    private void setReplayMessagePane(MessageInfo messageInfo) {
        // Each call builds a new quote pane at 230 or 300 pixels and puts it at the top of the
        // content wrapper.
        replayMessagePane = new ReplayMessagePane();
        replayMessagePane.bind(messageInfo, iChatListCell, this, iChatListCell.isSimpleViewMode() ? 230 : 300);
        contentWrapper.getChildren().add(0, replayMessagePane);
    }

    /**
     * вспомогательный метод для скрытия menu, пустая реализация
     */
    public void hideMenu() {
    }

    /**
     * геттер для получения содержимого MessageInfoDate
     * @return String
     * @see MessageInfoDate#getContent()
     */
    public String getDateLabel() {
        // For a date row, the message content is the label text.
        return messageInfo.getContent();
    }

    /**
     * проверка на тип messageInfo
     * @return boolean
     */
    public boolean isDateType() {
        // The date row is chosen by the message's class alone, not by its type code.
        return messageInfo instanceof MessageInfoDate;
    }

    /**
     * производит очистку ресурсов, очищает {@link ImageGroupHolder} и {@link FileGroupHolder}, сбрасывает ссылку на {@link ImageViewerHolder}
     * @see IActionOnRelease#onRelease()
     * @see ImageGroupHolder#onRelease()
     * @see FileGroupHolder#onRelease()
     * @see ClientSingleton#releaseViewResources(IActionOnRelease iActionOnRelease)
     */
    @Override
    public void onRelease() {
        // Cleanup runs 100 ms later on the GUI thread. It removes the scroll filter and click
        // handler, hands the cell to releaseViewResources, releases the group holders and clears
        // their fields.
        TimerExecutor.getInstance().setMyAction(() -> {
            removeEventFilter(ScrollEvent.ANY, scrollEvent);
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            ClientSingleton.getInstance().releaseViewResources(this);
            mouseEventEventHandler = null;
            // The single-image holder is only unreferenced here; its dispose call happens in
            // dispose().
            imageViewerHolder = null;
            if (imageGroupHolder != null) {
                imageGroupHolder.onRelease();
                imageGroupHolder = null;
            }
            if (fileGroupHolder != null) {
                fileGroupHolder.onRelease();
                fileGroupHolder = null;
            }
        }).startWithDelayInGUIThread(100L);
    }

    /**
     * метод, изменяющий максимальную ширину ChatCellPane в зависимости от значения simpleView
     * @param simpleView - boolean, упрощенное представление UI
     */
    public void setSimpleMode(boolean simpleView) {
        // Simple view uses a fixed 230-pixel row and hides the avatar; leaving it puts the avatar
        // back at index 0 once, using the contains check to avoid a duplicate child.
        setMaxWidth(simpleView ? 230 : Constants.MAX_MESSAGE_WIDTH);
        if (avatarViewHeader != null) {
            if (simpleView) {
                getChildren().remove(avatarViewHeader);
            } else if (!getChildren().contains(avatarViewHeader)) {
                getChildren().add(0, avatarViewHeader);
            }
        }
    }

    /**
     * @see IOnSliderPlay#onStopPlaying(boolean)
     * @param isShow - показано или спрятано
     */
    @Override
    public void onStopPlaying(boolean isShow) {
        // Top and bottom padding are 13 pixels; the left padding is 20 when isShow is true and 0
        // when it is false.
        setPadding(new Insets(13, 0, 13, !isShow ? 0 : 20));
    }

    /**
     * геттер для получения messageTime, возвращает messageInfo.getTime() или 0 в случае если messageInfo равно null
     * @return long
     * @see MessageInfo#getTime()
     */
    public long getMessageTime() {
        // An unbound pane reports time 0, so in compareTo it sorts after every message with a
        // positive time.
        if (messageInfo == null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "messageInfo is null");
            return 0;
        }
        return messageInfo.getTime();
    }

    /**
     * Сравнивает два messageTime, более поздние сообщения идут первыми
     * @param chatCellPane - ChatCellPane
     * @return int
     */
    @Override
    public int compareTo(ChatCellPane chatCellPane) {
        // The arguments are reversed to put newer messages first: this at 200 and the other at 100
        // gives compare(100, 200) = -1, so this row comes first.
        return Long.compare(chatCellPane.getMessageTime(), getMessageTime());
    }

    /**
     * производит очистку imageViewHolder, imageGroupHolder и fileGroupHolder
     * @see ImageViewerHolder#dispose()
     * @see ImageGroupHolder#onRelease()
     * @see FileGroupHolder#onRelease()
     */
    public void dispose() {
        // Runs immediately, unlike onRelease, and also disposes the single-image holder while
        // keeping its reference.
        if (imageViewerHolder != null)
            imageViewerHolder.dispose();
        if (imageGroupHolder != null) {
            imageGroupHolder.onRelease();
            imageGroupHolder = null;
        }
        if (fileGroupHolder != null) {
            fileGroupHolder.onRelease();
            fileGroupHolder = null;
        }
    }

    /**
     * @see IInvalidateListener#invalidate(double)
     * @param height - высота
     */
    @Override
    public void invalidate(double height) {
        // Only a positive height notifies the list cell, and only after bind has set
        // iChatListCell.
        if (height > 0 && iChatListCell != null)
            iChatListCell.onCellHeightChanged();
    }

    /**
     * возвращает высоту сообщения, либо 0, если его нет
     */
    @Override
    public int getRepliedMessagePaneHeight() {
        // The reply pane's preferred height, cast to int; 0 when the message has no quote.
        return replayMessagePane != null ? (int) replayMessagePane.getPrefHeight() : 0;
    }

    /**
     * обновляет соответствующий контент в зависимости от `messageInfo`
     * @param messageInfo - информация об соощении
     * @see MessageInfo
     * @see TextInfoViewerHolder#update(MessageInfo, boolean, int)
     * @see LongTextViewerHolder#update(MessageInfo, boolean, int)
     */
    public void update(MessageInfo messageInfo) {
        // Unlike updateContent, this keeps the current holder kind and only refreshes its text;
        // rows showing other holder kinds only get their header updated.
        this.messageInfo = messageInfo;
        // проверка на комментарий
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        boolean isComment = sessionInfo != null && sessionInfo.getDialogType() == 3
                && (messageInfo.getCode() == 1024
                || !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty()
                || (messageInfo.getCode() & 0x400) != 0);
       if (headerViewHolder != null)
            headerViewHolder.update(messageInfo);
       // Skips a leading reply pane in the same way as updateContent.
       Pane pane = (Pane) contentWrapper.getChildren().get(0);
       if (pane instanceof ReplayMessagePane && contentWrapper.getChildren().size() > 1)
           pane = (Pane) contentWrapper.getChildren().get(1);
       if (pane instanceof TextInfoViewerHolder) {
           TextInfoViewerHolder holder = (TextInfoViewerHolder) pane;
           // The width here is 230 or MAX_MESSAGE_WIDTH minus the 2 × CONTENT_PADDING, as at
           // bind time.
           holder.update(messageInfo, isComment, (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2);
       } else if (pane instanceof LongTextViewerHolder) {
           LongTextViewerHolder holder = (LongTextViewerHolder) pane;
           holder.update(messageInfo, isComment, (iChatListCell.isSimpleViewMode() ? 230 : Constants.MAX_MESSAGE_WIDTH) - CONTENT_PADDING * 2);
       }
    }

    /**
     * проверяет, превышает ли оценочная высота текста 300
     * @param content - текст контента
     * @param width - ширина
     * @see TextInfoViewerHolder#estimateTextHeight(String, int)
     */
    private boolean isLongTextMessage(String content, int width) {
        // A text counts as long when its estimated height at the given width is above 300 pixels.
        return textInfoViewerHolder.estimateTextHeight(content, width) > 300;
    }

    /**
     * Pulls the value after the first "-fx-background-color:" up to the next semicolon; for
     * example "-fx-background-color: #eeeeee;-fx-text-fill: ..." yields "#eeeeee". It falls back
     * to white when the key is missing or Color.web rejects the value.
     */
    private static Color parseBubbleBgColor(String cssStyle) {
        try {
            int start = cssStyle.indexOf("-fx-background-color:");
            if (start < 0) return Color.WHITE;
            String rest = cssStyle.substring(start + "-fx-background-color:".length()).trim();
            int end = rest.indexOf(';');
            String hex = end >= 0 ? rest.substring(0, end).trim() : rest.trim();
            return Color.web(hex);
        } catch (Exception ignored) {
            return Color.WHITE;
        }
    }

    /**
     * Holder kinds chosen by bindMessageCell; refreshBackground and resizeNode treat LINK_MESSAGE
     * specially.
     */
    public enum MessagePaneType {
        MEETING_MESSAGE,
        CALL_MESSAGE,
        LOST_CALL_MESSAGE,
        MEDIA_MESSAGE,
        IMAGE_MESSAGE,
        IMAGE_GROUP_MESSAGE,
        FILE_GROUP_MESSAGE,
        FILE_MESSAGE,
        LINK_MESSAGE,
        TEXT_MESSAGE,
        TYPING_MESSAGE;
    }
}
