/*
 * Shows a text message body in a read-only MyStyledTextArea, which grows with its text and is
 * wrapped in this anchored pane. The constructor stores the message, builds the area from the
 * MessageInfoCellLabels content, highlights search matches and pins the width. refreshBackground,
 * updateMessage and update change the area in place. After onRelease has dropped the area, they
 * fall back to TextBase.addTextArea. resizeParent fixes the pane height from a line count, and the
 * other IInnerMessageTextArea methods do nothing here.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class TextInfoViewerHolder extends TextBase implements IActionOnRelease, IInnerMessageTextArea {

    private MyStyledTextArea myStyledTextArea;
    private final MessageInfo messageInfo;
    private ContextMenu contextMenu;

    /**
     * Uses withStyle true and an empty search string.
     */
    public TextInfoViewerHolder(MessageInfo messageInfo, int height, boolean isComment) {
        this(messageInfo, height, true, isComment, "");
    }

    public TextInfoViewerHolder(MessageInfo messageInfo, int height, boolean isComment, String searchContent) {
        this(messageInfo, height, true, isComment, searchContent);
    }

    /**
     * The int argument goes to setDefaultSize, where it fixes the width.
     */
    public TextInfoViewerHolder(MessageInfo messageInfo, int height, boolean withStyle, boolean isComment, String searchContent) {
        this.messageInfo = messageInfo;
        this.isComment = isComment;

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);

        addStyledTextArea(content, searchContent);
        setDefaultSize(height);

        if (withStyle) {
            this.setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        }
    }

    /**
     * The height starts at 25 with no upper limit, so resizeParent can grow it later; the width is
     * pinned to h.
     */
    private void setDefaultSize(int h) {
        double height = 25;
        this.setPrefHeight(height);
        this.setMinHeight(height);
        this.setMaxHeight(Double.MAX_VALUE);

        this.setMaxWidth(h);
        this.setMinWidth(h);
        this.setPrefWidth(h);
    }

    private void addStyledTextArea(String content, String searchContent) {
        String color = Theme.getInstance().getCommentTextFill(isComment);
        VBox.setMargin(this, new Insets(10, 10, 10, 0));

        myStyledTextArea = new MyStyledTextArea(this, null, color, 15);

        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);

        AnchorPane.setTopAnchor(myStyledTextArea, 0D);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0D);
        AnchorPane.setRightAnchor(myStyledTextArea, 0D);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0D);

        myStyledTextArea.setMinWidth(350);

        myStyledTextArea.setContentToStyledTextArea(content);

        // Type 10 content containing both < and > is underlined, gets the hand cursor and opens a
        // context menu on click.
        if (messageInfo.getType() == 10 && messageInfo.getContent().contains("<")
                && messageInfo.getContent().contains(">")) {
            myStyledTextArea.setUnderLine();
            ClientSingleton.getInstance().setMouseCursor(myStyledTextArea);
            // An event filter, so it runs before the area's own click handlers. Each click builds
            // a new menu.
            myStyledTextArea.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
                try {
                    addContextMenu(e, (MyStyledTextArea) e.getSource());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }

        // Case-insensitive search. The next lookup starts one character after the previous match,
        // so overlapping matches count; for content aaa and search aa, the ranges are 0-2 and 1-3.
        if (searchContent.isEmpty() == false) {
            int startIndex = content.toLowerCase().indexOf(searchContent.toLowerCase());

            List<IndexRange> selections = new ArrayList<>();
            for (; startIndex != -1; startIndex = content.toLowerCase().indexOf(searchContent.toLowerCase(), startIndex + 1)) {
                selections.add(new IndexRange(startIndex, startIndex + searchContent.length()));
            }
            if (selections.isEmpty() == false) {
                // Exceptions from highlighting are swallowed, so a failed highlight does not stop
                // the holder being built.
                try {
                    myStyledTextArea.updateTextColor(selections, "#8B8000");
                } catch (IndexOutOfBoundsException e) {

                } catch (Exception e) {

                }
            }
        }

        this.getChildren().add(myStyledTextArea);
    }

    private void addContextMenu(MouseEvent event, MyStyledTextArea myStyledTextArea) {
        // Replaced on every click; its single item opens the contact for this message.
        contextMenu = new ContextMenu();
        MenuItem openContantItem = ClientSingleton.getInstance().getMenuItem("message_menu_open");
        openContantItem.setOnAction((ActionEvent e) -> {
            ClientSingleton.getInstance().openNewContact(this.messageInfo);
        });
        contextMenu.getItems().add(openContantItem);
        contextMenu.show(myStyledTextArea, event.getScreenX(), event.getScreenY());
    }

    /**
     * Clears the selection styling, or rebuilds the text as a TextFlow once the area is gone.
     */
    public void refreshBackground() {
        if (myStyledTextArea != null) {
            myStyledTextArea.clearStyleInSelection();
        } else {
            String content = MessageInfoCellLabels.setContentLabel(messageInfo);
            getChildren().clear();
            this.addTextArea(content, "");
        }
    }

    public void updateMessage(String content) {
        if (myStyledTextArea != null) {
            myStyledTextArea.setContentToStyledTextArea(content);
        } else {
            getChildren().clear();
            this.addTextArea(content, "");
        }
    }

    /**
     * The content is built on the calling thread; the area and background are changed on the GUI
     * thread. The background uses the isComment argument, not the field.
     */
    public void update(MessageInfo messageInfo, boolean isComment, int width) {
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);

        TimerExecutor.getInstance().startInGUI(() -> {
            if (myStyledTextArea != null) {
                myStyledTextArea.clear();
                myStyledTextArea.setContentToStyledTextArea(content);
            } else {
                getChildren().clear();
                this.addTextArea(content, "");
            }
            this.setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        });
    }

    /**
     * Runs on the GUI thread. It unbinds the width and clears and drops the area, so later updates
     * take the TextFlow path.
     */
    @Override
    public void onRelease() {
        ClientSingleton.getInstance().runLater(() -> {
            if (myStyledTextArea != null) {
                myStyledTextArea.prefWidthProperty().unbind();
                myStyledTextArea.clear();
                myStyledTextArea = null;
            }
            getChildren().clear();
        });
    }

    // to resize this with same height of styledtextarea
    @Override
    public void resizeParent(int h, int inUse) {
        // Text shorter than 10 characters gets 25; otherwise the height is the larger of h and 25
        // per line in use, so h 40 with 3 lines gives 75. applyCss and layout then apply the
        // pinned height at once. The line count is logged for content containing _LANGUAGE_CODES.
        if (messageInfo.getContent().contains("_LANGUAGE_CODES")) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "linesCount " + inUse);
        }
        if (myStyledTextArea.getText().length() < 10) {
            h = 25;
        } else {
            h = Math.max(h, (25 * inUse));
        }
        this.setPrefHeight(h);
        this.setMinHeight(h);
        this.setMaxHeight(h);
        this.applyCss();
        this.layout();
    }

    /**
     * These interface methods have no work to do in a read-only viewer.
     */
    @Override
    public void clearEditedMessage() {
    }

    @Override
    public void clearMessagePane(int height) {
    }

    @Override
    public void sendMessage(String outMessage) {
    }

}
