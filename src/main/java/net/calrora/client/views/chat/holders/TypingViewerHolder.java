/*
 * Shows one message's text at a fixed width of 100 in a read-only styled text area, built once in
 * the constructor for a message that never changes. The constructor builds the display text, adds
 * the area and sets a one-line starting height. resizeParent later fixes the height from the
 * reported line count. onRelease empties the holder on the FX thread, after which resizeParent
 * must not be called, because it uses the area without a null check.
 */
package net.calrora.client.views.chat.holders;

import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import net.calrora.client.constants.Constants;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.holders.base.TextBase;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class TypingViewerHolder extends TextBase implements IActionOnRelease, IInnerMessageTextArea {

    private MyStyledTextArea myStyledTextArea;
    private final MessageInfo messageInfo;

    public TypingViewerHolder(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        addStyledTextArea(content);
        setDefaultSize(100);
    }

    /**
     * Minimum, preferred and maximum width are all set, pinning the width; height starts at one
     * text line with no upper bound.
     */
    private void setDefaultSize(int width) {
        double height = Constants.TEXT_LINE_HEIGHT;
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
    }

    private void addStyledTextArea(String content) {
        // isComment is inherited, not set here, so the colour depends on TextBase's value at
        // construction time.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        VBox.setMargin(this, new Insets(10, 10, 10, 0));
        myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        // The zero anchors stretch the area to the holder's edges only if the holder is laid out
        // as an AnchorPane; the VBox margin likewise only matters inside a VBox parent.
        AnchorPane.setTopAnchor(myStyledTextArea, 0.0);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0.0);
        AnchorPane.setRightAnchor(myStyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0.0);
        myStyledTextArea.setMinWidth(100);
        myStyledTextArea.setContentToStyledTextArea(content);
        getChildren().add(myStyledTextArea);
    }

    @Override
    public void onRelease() {
        ClientSingleton.getInstance().runLater(
                () -> {
                    if (myStyledTextArea != null) {
                        myStyledTextArea.prefWidthProperty().unbind();
                        myStyledTextArea.clear();
                        myStyledTextArea = null;
                    }
                    getChildren().clear();
                }
        );
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Line counts are logged only for content containing this marker.
        if (messageInfo.getContent().contains("_LANGUAGE_CODES")) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "linesCount " + linesCount);
        }
        // Short text is held to one line; otherwise, for example, height 20 with 3 lines becomes
        // max(20, 3 × TEXT_LINE_HEIGHT).
        if (myStyledTextArea.getText().length() < 10) {
            height = Constants.TEXT_LINE_HEIGHT;
        } else {
            height = Math.max(height, Constants.TEXT_LINE_HEIGHT * linesCount);
        }
        setPrefHeight(height);
        setMinHeight(height);
        // Setting min, pref and max to the same value locks the height, and the following CSS and
        // layout pass applies it at once.
        setMaxHeight(height);

        applyCss();
        layout();
    }

    /**
     * Display-only holder: the input-pane callbacks are intentionally empty.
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

}
