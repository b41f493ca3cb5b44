/*
 * Displays the read-only text of one chat message in a styled text area that grows with its
 * content. bind stores the message, sizes the holder through ClientSingleton's cached text sizing,
 * and then fills the text; resize, updateMessage and update redo parts of this for the bound
 * message. Messages of one type whose content contains angle brackets become clickable with an
 * open context menu, and a non-empty search string is highlighted. The text area reports height
 * changes back through resizeParent, and the sending methods do nothing.
 */
package net.calrora.client.views.chat.holders_n;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.cell_n.ChatCellPane;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

@SuppressWarnings("FieldCanBeLocal")
public class TextInfoViewerHolder extends HBox implements IActionOnRelease, IInnerMessageTextArea {

    private MyStyledTextArea myStyledTextArea;
    private MessageInfo messageInfo;
    private IInvalidateListener iInvalidateListener;
    private boolean isComment;
    private javafx.event.EventHandler<javafx.scene.input.MouseEvent> clickFilter;

    public TextInfoViewerHolder() {
        // isComment is still false while the constructor runs, so the text starts with the
        // non-comment color. setStyledTextArea and update restyle comments later.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        this.myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        this.myStyledTextArea.setPadding(new Insets(5, 5, -2, -2));
        this.myStyledTextArea.setAutoHeight(true);
        this.myStyledTextArea.setEditable(false);
        this.myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        setAlignment(Pos.CENTER_LEFT);
        this.getChildren().add(this.myStyledTextArea);
        // 25 px is one line of text, the same unit resizeParent uses.
        double height = 25;
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);
        setPrefWidth(Double.NEGATIVE_INFINITY);
        setPrefHeight(Double.NEGATIVE_INFINITY);
        setAlignment(Pos.CENTER_LEFT);
    }

    public void bind(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width, boolean isComment, String inputText) {

        this.messageInfo = messageInfo;
        this.isComment = isComment;
        this.iInvalidateListener = iInvalidateListener;
        this.myStyledTextArea.setWrapText(true);

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        // Sizing uses the full width, but the text area's minimum width is reduced by the left and
        // right insets and the content padding. For example, a width of 300 with insets of 5 on
        // each side and a padding of 10 gives 280.
        setDefaultSize(content, width);
        Insets in = getInsets();
        width -= (int) (in.getRight() + in.getLeft() + ChatCellPane.CONTENT_PADDING);
        this.myStyledTextArea.setMinWidth(width);

        setStyledTextArea(content, inputText);
    }

    public void resize(int width) {
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(content, width);
    }

    /**
     * Drops the cached text height for this message so that sizing is recomputed at the holder's
     * current minimum width, then lays out at once.
     */
    private void setDefaultSize(String content) {
        ClientSingleton.getInstance().removeTextHeight(messageInfo.getId());
        setDefaultSize(content, (int) this.getMinWidth());
        applyCss();
        layout();
    }

    private void setDefaultSize(String content, int width) {
        ClientSingleton.getInstance().setDefaultSize(myStyledTextArea, this, messageInfo.getId(), content, width, false);
        // Every sizing also calls invalidate on the listener with 0, so the surrounding cell can
        // update.
        iInvalidateListener.invalidate(0);
    }

    private void setStyledTextArea(String content, String inputText) {
        // The previous click filter is removed first, so rebinding never stacks filters on the
        // same text area.
        if (clickFilter != null) {
            this.myStyledTextArea.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, clickFilter);
            clickFilter = null;
        }
        // text messages with markup get underlined and an "open" context menu
        if (messageInfo.getType() == 10 && messageInfo.getContent().contains("<") && messageInfo.getContent().contains(">")) {
            this.myStyledTextArea.setUnderLine();
            ClientSingleton.getInstance().setMouseCursor(this.myStyledTextArea);
            clickFilter = event -> {
                try {
                    addContextMenu(event, (MyStyledTextArea) event.getSource());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            this.myStyledTextArea.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, clickFilter);
        }
        if (isComment) {
            myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
        }
        this.myStyledTextArea.setContentToStyledTextArea(content);
        // Matching ignores case and finds every occurrence, overlaps included, because each new
        // search starts one character after the last match. Content "aaa" with input "aa" gives
        // the ranges 0 to 2 and 1 to 3.
        if (!inputText.isEmpty()) {
            int index = content.toLowerCase().indexOf(inputText.toLowerCase());
            List<IndexRange> indexRanges = new ArrayList<>();
            while (index != -1) {
                indexRanges.add(new IndexRange(index, index + inputText.length()));
                index = content.toLowerCase().indexOf(inputText.toLowerCase(), index + 1);
            }
            if (!indexRanges.isEmpty()) {
                // Highlighting errors are swallowed, so the text stays visible without the
                // highlight.
                try {
                    myStyledTextArea.updateTextColor(indexRanges, "#8B8000");
                } catch (IndexOutOfBoundsException ex) {
                    //ignore
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }

    private void addContextMenu(javafx.scene.input.MouseEvent mouseEvent, MyStyledTextArea pane) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem mi1 = ClientSingleton.getInstance().getMenuItem("message_menu_open");
        // The open action reads the field when it is clicked, so it uses whichever message is
        // bound at that moment.
        mi1.setOnAction(event -> ClientSingleton.getInstance().openNewContact(this.messageInfo));
        contextMenu.getItems().add(mi1);

        contextMenu.show(pane, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    public void refreshBackground() {
        this.myStyledTextArea.clearStyleInSelection();
    }

    /**
     * Re-reads the bound message's content, drops its cached height, resizes the holder and
     * refills the text area.
     */
    public void updateMessage() {
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(content);
        this.myStyledTextArea.setContentToStyledTextArea(content);
    }

    /**
     * Runs on the GUI thread. The new message becomes the bound one, so resize and updateMessage
     * use it.
     */
    public void update(MessageInfo messageInfo, boolean isComment, int width) {
        // The fields are set immediately on the calling thread. Clearing, restyling, sizing and
        // refilling run later inside the GUI task.
        this.messageInfo = messageInfo;
        this.isComment = isComment;
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        TimerExecutor.getInstance().startInGUI(() -> {
            this.myStyledTextArea.clear();
            this.myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
            setDefaultSize(content, width);
            this.myStyledTextArea.setContentToStyledTextArea(content);
        });
    }

    @Override
    public void onRelease() {
        // Cleanup is queued with runLater. The text area is set to null inside that task, and the
        // null check lets a second release pass without failing.
        ClientSingleton.getInstance().runLater(() -> {
            if (this.myStyledTextArea != null) {
                this.myStyledTextArea.clear();
                this.myStyledTextArea = null;
            }
            this.getChildren().clear();
        });
    }

    /**
     * Texts under 10 characters stay at 25px. Otherwise the height is at least 25 per line. Pref
     * height changes only when the new height is above the current one: 50 to 75 or 50 to 100
     * applies, while any shrink is ignored.
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        if (this.myStyledTextArea.getText().length() < 10) {
            height = 25;
        } else {
            height = Math.max(height, 25 * linesCount);
        }
        if (height > this.getPrefHeight()) {
            this.setPrefHeight(height);
        }
    }

    @Override
    public void sendMessage(String msg) {
    }

    @Override
    public void clearEditedMessage() {
    }

    @Override
    public void clearMessagePane(int height) {
    }
}
