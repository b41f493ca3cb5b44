/*
 * Shows a message's content as read-only styled text at a fixed width of 100 px, starting at one
 * 25 px line. The message is fixed at construction, and the text area is filled once. The text
 * area reports the height it needs through resizeParent, which pins the holder to that height.
 * onRelease unbinds and clears the text area later on the GUI queue, and the sending methods do
 * nothing.
 */
package net.calrora.client.views.chat.holders_n;

import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.holders.viewerholders.TextBase;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

@SuppressWarnings("FieldCanBeLocal")
public class TypingViewerHolder extends TextBase implements IActionOnRelease, IInnerMessageTextArea {
    private MyStyledTextArea myStyledTextArea;
    private final MessageInfo messageInfo;

    public TypingViewerHolder(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        addStyledTextArea(content);
        // Width is pinned to 100 by making min, pref and max equal, while height starts at 25 and
        // may grow without limit.
        setDefaultSize(100);
    }

    private void setDefaultSize(int width) {
        double height = 25;
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
    }

    private void addStyledTextArea(String content) {
        // isComment is read from TextBase. The margin set here applies when the holder is placed
        // in a VBox.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        VBox.setMargin(this, new Insets(10, 10, 10, 0));
        this.myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        this.myStyledTextArea.setAutoHeight(true);
        this.myStyledTextArea.setEditable(false);
        this.myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        // Anchors of 0 on all four sides stretch the text area over the holder when it is laid out
        // with AnchorPane constraints.
        AnchorPane.setTopAnchor(this.myStyledTextArea, 0.0);
        AnchorPane.setBottomAnchor(this.myStyledTextArea, 0.0);
        AnchorPane.setRightAnchor(this.myStyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(this.myStyledTextArea, 0.0);
        this.myStyledTextArea.setMinWidth(100);
        this.myStyledTextArea.setContentToStyledTextArea(content);
        this.getChildren().add(this.myStyledTextArea);

    }

    @Override
    public void onRelease() {
        ClientSingleton.getInstance().runLater(() -> {
            if (this.myStyledTextArea != null) {
                this.myStyledTextArea.prefWidthProperty().unbind();
                this.myStyledTextArea.clear();
                this.myStyledTextArea = null;
            }
            getChildren().clear();
        });
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Logs the reported line count only for content that contains the marker _LANGUAGE_CODES.
        if (this.messageInfo.getContent().contains("_LANGUAGE_CODES")) {
            ClientSingleton.toLog(getClass().getSimpleName(), "linesCount " + linesCount);
        }
        // Under 10 characters the height stays at one 25 px line. Otherwise it is the larger of
        // the reported height and 25 per line, so 3 lines with a reported 60 give 75. Setting min,
        // pref and max to the same value fixes the height, so it can shrink as well as grow.
        if (this.myStyledTextArea.getText().length() < 10) {
            height = 25;
        } else {
            height = Math.max(height, 25 * linesCount);
        }
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(height);
        applyCss();
        layout();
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
