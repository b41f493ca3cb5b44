/*
 * Shows a transcription message's text in a read-only styled text area anchored at zero on all
 * four sides of this holder. The constructor adds the text area first, then sizes the holder to a
 * fixed 250-pixel width and a one-line starting height. resizeParent later resets the height from
 * a line count, and onRelease tears the text area down on the GUI thread. The message-editing
 * methods of IInnerMessageTextArea do nothing here.
 */
package net.calrora.client.views.calldetails;

import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.holders.base.TextBase;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;

public class TranscriptionMessageViewerHolder extends TextBase implements IActionOnRelease, IInnerMessageTextArea {
    private MyStyledTextArea myStyledTextArea;

    public TranscriptionMessageViewerHolder(TranscriptionMessage transcriptionMessage) {
        String content = transcriptionMessage.getText();
        // This must run before setDefaultSize, which reads the text area's line height and would
        // fail while myStyledTextArea is still null.
        addStyledTextArea(content);
        setDefaultSize(250);
    }

    private void setDefaultSize(int width) {
        double height = myStyledTextArea.getLineHeight();
        setPrefHeight(height);
        setMinHeight(height);
        // Max height stays unbounded so the holder can grow beyond its single-line start.
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
    }

    private void addStyledTextArea(String content) {
        // isComment comes from TextBase, and the theme chooses the text colour from it.
        final String color = Theme.getInstance().getCommentTextFill(isComment);
        // This margin takes effect inside a VBox, such as fx_MainPane in TranscriptionCellPane.
        VBox.setMargin(this, new Insets(10, 10, 10, 0));
        myStyledTextArea = new MyStyledTextArea(this, null, color, 14);
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        AnchorPane.setTopAnchor(myStyledTextArea, 0d);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0d);
        AnchorPane.setRightAnchor(myStyledTextArea, 0d);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0d);
        myStyledTextArea.setMinWidth(230);
        myStyledTextArea.setContentToStyledTextArea(content);
        getChildren().add(myStyledTextArea);
    }

    @Override
    public void sendMessage(String textMessage) {
    }

    @Override
    public void clearEditedMessage() {
    }

    @Override
    public void clearMessagePane(int viewIndex) {
    }

    @Override
    public void onRelease() {
        // Teardown runs later on the GUI thread; the null check makes a repeated onRelease skip
        // the text area.
        ClientSingleton.getInstance().runLater(() -> {
            if (myStyledTextArea != null) {
                myStyledTextArea.prefWidthProperty().unbind();
                myStyledTextArea.clear();
                myStyledTextArea = null;
            }
            getChildren().clear();
        });
    }

    @Override
    public void resizeParent(int messagePaneHeight, int linesCount) {
        int height;
        // Very short texts always fit on a single line
        if (myStyledTextArea.getText().length() < 10) {
            height = myStyledTextArea.getLineHeight();
        } else
            height = Math.max(messagePaneHeight, myStyledTextArea.getLineHeight() * linesCount);
        // Setting min, pref and max to one value fixes the height exactly, and applyCss with
        // layout applies it at once instead of at the next pulse.
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(height);
        applyCss();
        layout();
    }
}
