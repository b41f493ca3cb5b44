package net.calrora.client.views.chat.messagepane;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;

/**
 * Message input that grows with its wrapped text and reports each new height to its owner through
 * resizeParent.
 */
public class InnerMessageTextArea extends TextArea {

    private final double LINE_HEIGHT = 22;
    private final double TOP_PADDING = 2;
    private final double BOTTOM_PADDING = 2;
    /**
     * One-line height, used both as the starting height and as the height the parent is reset to.
     */
    private final int oneLineHeight = 26;
    private final IInnerMessageTextArea iInnerMessageTextArea;
    private int lastPressedKey;

    public InnerMessageTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        super();
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        setMinHeight(oneLineHeight);
        setPrefHeight(oneLineHeight);
        setWrapText(true);
        init(listener);
        setMyStyle();
    }

    /**
     * Method that initialize text area
     *
     * @param listener the listener
     */
    private void init(ChangeListener<Boolean> listener) {
        setPromptText(ClientSingleton.getInstance().getString("write_message"));
        focusedProperty().addListener(listener);

        textProperty().addListener((observer, oldValue, newValue) -> {
            // Fires only on a change to empty text, so setting the same empty text again does not
            // clear the edited message.
            if (!oldValue.equals(newValue) && newValue.isEmpty()) {
                // the whole text was deleted
                iInnerMessageTextArea.clearEditedMessage();
            }
        });

        // A filter, not a handler, so plain Enter can be consumed before the TextArea inserts a
        // newline.
        this.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            // Ctrl+Enter inserts a line break, plain Enter sends the message
            if (keyEvent.isControlDown() &&
                    keyEvent.getCode().getCode() == KeyCode.ENTER.getCode()) {

                if (this.getText().isEmpty()) {
                    this.setText("\n");
                    this.positionCaret(this.getText().length());
                } else if (this.getCaretPosition() >= this.getText().length()) {
                    this.setText(this.getText() + "\n ");
                    this.positionCaret(this.getText().length());
                } else {
                    int position = this.getCaretPosition();
                    StringBuilder stringBuilder = new StringBuilder(this.getText());
                    stringBuilder.insert(position, "\n ");
                    this.setText(stringBuilder.toString());
                    // Puts the caret just after the inserted newline, clamped to the text length.
                    this.positionCaret(Math.min(position + 1, this.getText().length()));
                }
            } else if (keyEvent.getCode().getCode() == KeyCode.ENTER.getCode()) {
                // Consumed even when the text is empty, so Enter never adds a newline on its own.
                keyEvent.consume();
                String message = this.getText();
                if (!message.isEmpty()) {
                    iInnerMessageTextArea.sendMessage(message);
                    // Null resets the parent to the one-line height.
                    clearMessage(null);
                }
            }
            lastPressedKey = keyEvent.getCode().getCode();
        });

        sceneProperty().addListener(
                (observableNewScene, oldScene, newScene) -> {
                    if (newScene != null) {
                        // CSS must be applied first so the skin exists and the ".text" node can be
                        // found.
                        applyCss();
                        Node text = this.lookup(".text");

                        // bind preferred height property to the height of the
                        // (not yet fully created!) text inside the text area
                        this.prefHeightProperty().bind(
                                Bindings.createDoubleBinding(() -> {
                                    // For a text height of 17 this gives 2 + 17 + 4 = 23.
                                    double height =
                                            TOP_PADDING + text.getLayoutBounds().getHeight()
                                                    + (TOP_PADDING + BOTTOM_PADDING);
                                    // Runs on every evaluation of the binding, so the parent
                                    // follows each change in text height.
                                    iInnerMessageTextArea.resizeParent((int) height, 1);
                                    return height;
                                }, text.boundsInLocalProperty())
                        );

                        // when the bounds of the text change, the layout is
                        // requested later on the JavaFX queue, so that
                        // we can be sure the text is layed-out and updated
                        text.boundsInLocalProperty().addListener(
                                (observable, boundsBefore, boundsAfter) -> {
                                    // Deferred so the layout pass sees the text after it has been
                                    // laid out.
                                    ClientSingleton.getInstance().runLater(
                                            () -> requestLayout()
                                    );
                                });

                    }
                });
    }

    /**
     * Method that sets the given string inside the area, or resets the parent
     * height when there is no string
     */
    public void clearMessage(String message) {
        // With no message the text is left alone and only the parent height is reset.
        if (message == null || message.isEmpty()) {
            this.iInnerMessageTextArea.resizeParent(oneLineHeight, 1);
        } else {
            this.setText(message);
        }
    }

    /**
     * Method that applies the inline style of the text area
     */
    private void setMyStyle() {
        Font myFont = Font.font("Roboto", 14);

        String style = " -fx-background-color: transparent;" +
                "-fx-padding:  0;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                "-fx-text-fill: #252b40;\n" +
                "-fx-font-family:\"" + myFont.getFamily() + "\";\n" +
                " -fx-font-size:  14" + Theme.getFontResolution() + ";\n" +
                "-fx-control-inner-background: transparent;";
        setStyle(style);
    }
}
