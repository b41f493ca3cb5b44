/*
 * Shows one chat message's text in a read-only, wrapping styled text area and sizes this row
 * around it. bind stores the message and listener, builds the display text with
 * MessageInfoCellLabels, sizes it through ClientSingleton.setDefaultSize, then styles the text and
 * highlights search matches. resize, updateMessage and update re-run the sizing for new widths or
 * content, and each sizing call ends by invalidating the owning cell. bind must run before those
 * methods, since they read messageInfo and iInvalidateListener. onRelease later empties the row on
 * the FX thread.
 */
package net.calrora.client.views.chat.holders;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class TextInfoViewerHolder extends HBox implements IActionOnRelease, IInnerMessageTextArea {

    private MyStyledTextArea myStyledTextArea;
    private MessageInfo messageInfo;
    private IInvalidateListener iInvalidateListener;
    private boolean isComment;
    private EventHandler<MouseEvent> clickFilter;

    public TextInfoViewerHolder() {
        // isComment still holds its default false here, so the first colour is always the
        // non-comment fill until bind or update restyles.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        myStyledTextArea.setPadding(new Insets(5, 5, -2, -2));
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(myStyledTextArea);

        // The row never shrinks below 26 pixels, even for an empty message.
        double height = 26;
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);
        setPrefWidth(Region.USE_PREF_SIZE);
        setPrefHeight(Region.USE_PREF_SIZE);
        setAlignment(Pos.CENTER_LEFT);
    }

    public void bind(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width, boolean isComment, String inputText) {
        this.messageInfo = messageInfo;
        this.isComment = isComment;
        this.iInvalidateListener = iInvalidateListener;
        myStyledTextArea.setTag(messageInfo.getId());
        myStyledTextArea.setHeightCalibrated(false);
        myStyledTextArea.setFixedWidth(width);
        myStyledTextArea.setWrapText(true);

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        // Sizing gets the full width, while the area's minimum width is reduced by this box's
        // insets and the cell padding; with insets of 5 on each side, 400 becomes 390 minus
        // CONTENT_PADDING, and the int cast truncates fractional insets.
        setDefaultSize(content, width);
        Insets in = getInsets();
        width = width - (int) (in.getRight() + in.getLeft() + ChatCellPane.CONTENT_PADDING);
        myStyledTextArea.setMinWidth(width);

        setStyledTextArea(content, inputText);
    }

    public void resize(int width) {
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(content, width);
    }

    /**
     * Reuses the current minimum width, then forces a CSS and layout pass so the new size takes
     * effect before the method returns.
     */
    private void setDefaultSize(String content) {
        setDefaultSize(content, (int) getMinWidth());
        applyCss();
        layout();
    }

    /**
     * Needs iInvalidateListener set by bind; invalidate(0.0) asks the owning cell to re-measure
     * after the size changes.
     */
    private void setDefaultSize(String content, int width) {
        ClientSingleton.getInstance().setDefaultSize(myStyledTextArea, this, messageInfo.getId(), content, width, false);
        iInvalidateListener.invalidate(0.0);
    }

    private void setStyledTextArea(String content, String inputText) {

        // A recycled holder would otherwise stack one click filter per bind; clickFilter always
        // tracks the single installed filter.
        if (clickFilter != null) {
            myStyledTextArea.removeEventFilter(MouseEvent.MOUSE_CLICKED, clickFilter);
            clickFilter = null;
        }

        // Only type 10 content containing both angle brackets is underlined and opens a context
        // menu on click; other messages stay plain.
        if (messageInfo.getType() == 10 && messageInfo.getContent().contains("<") && messageInfo.getContent().contains(">")) {
            myStyledTextArea.setUnderLine();
            ClientSingleton.getInstance().setMouseCursor(myStyledTextArea);
            // Errors while building the menu are printed rather than thrown, so a failed click
            // does not break event dispatch.
            clickFilter = event -> {
                try {
                    addContextMenu(event, (MyStyledTextArea) event.getSource());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            myStyledTextArea.addEventFilter(MouseEvent.MOUSE_CLICKED, clickFilter);
        }

        // Non-comment text keeps whichever style was applied last.
        if (isComment) {
            myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
        }

        myStyledTextArea.setContentToStyledTextArea(content);

        // Highlight every case-insensitive occurrence of the search text
        if (!inputText.isEmpty()) {
            // Matching restarts one character after each hit, so overlaps count: "aaa" searched
            // for "aa" gives ranges 0-2 and 1-3. inputText must not be null.
            int index = content.toLowerCase().indexOf(inputText.toLowerCase());
            List<IndexRange> indexRanges = new ArrayList<>();
            while (index != -1) {
                indexRanges.add(new IndexRange(index, index + (inputText.length())));
                index = content.toLowerCase().indexOf(inputText.toLowerCase(), index + 1);
            }
            if (!indexRanges.isEmpty()) {
                try {
                    // Any failure while colouring is ignored; the content is already set.
                    myStyledTextArea.updateTextColor(indexRanges, "#8B8000");
                } catch (IndexOutOfBoundsException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    private void addContextMenu(MouseEvent mouseEvent, MyStyledTextArea pane) {
        ContextMenu contextMenu = new ContextMenu();
        // The lambda reads the messageInfo field when chosen, so it opens the message bound at
        // that moment.
        MenuItem openItem = ClientSingleton.getInstance().getMenuItem("message_menu_open");
        openItem.setOnAction((ActionEvent event) -> ClientSingleton.getInstance().openNewContact(messageInfo));
        contextMenu.getItems().add(openItem);
        contextMenu.show(pane, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    public void refreshBackground() {
        myStyledTextArea.clearStyleInSelection();
    }

    /**
     * Re-measures and resets the text but applies neither search highlighting nor the click
     * handling that bind sets up.
     */
    public void updateMessage() {
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(content);
        myStyledTextArea.setContentToStyledTextArea(content);
    }

    /**
     * The fields change at once on the caller's thread, while clearing, restyling and sizing are
     * queued on the GUI thread with the content computed beforehand.
     */
    public void update(MessageInfo messageInfo, boolean isComment, int width) {
        this.messageInfo = messageInfo;
        this.isComment = isComment;
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        TimerExecutor.getInstance().startInGUI(
                () -> {
                    myStyledTextArea.clear();
                    myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
                    setDefaultSize(content, width);
                    myStyledTextArea.setContentToStyledTextArea(content);
                }
        );
    }

    @Override
    public void onRelease() {
        ClientSingleton.getInstance().runLater(
                () -> {
                    if (myStyledTextArea != null) {
                        myStyledTextArea.clear();
                        myStyledTextArea = null;
                    }
                    getChildren().clear();
                }
        );
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Text under 10 characters is treated as one line, so the area's line height replaces the
        // given height and linesCount is ignored.
        if (myStyledTextArea != null && myStyledTextArea.getText().length() < 10) {
            height = myStyledTextArea.getLineHeight();
        }
        setPrefHeight(height);
        setMinHeight(height);
    }

    /**
     * This holder only displays text, so the message-pane input callbacks do nothing.
     */
    @Override
    public void sendMessage(String text) {

    }

    @Override
    public void clearEditedMessage() {

    }

    @Override
    public void clearMessagePane(int height) {

    }

    public int estimateTextHeight(String content, int width) {
        return myStyledTextArea.estimateTextHeight(content, width);
    }
}
