/*
 * A styled text area whose callback only resizes the given pane to fit the text; sending and
 * clearing are left as no-ops.
 */
package net.calrora.client.views.chat.utils;

import javafx.scene.layout.Pane;

import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;

public class ReplyTextArea extends MyStyledTextArea{
    
    public ReplyTextArea(Pane pane){
        super(new IInnerMessageTextArea() {
            @Override
            public void resizeParent(int height, int lines) {
                // Height is fixed at 25 px per line by setting pref, min and max to the same
                // value, so 3 lines gives exactly 75 px.
                pane.setPrefHeight(25 * lines);
                pane.setMinHeight(25 * lines);
                pane.setMaxHeight(25 * lines);
            }

            @Override
            public void clearMessagePane(int textLength) {}

            @Override
            public void clearEditedMessage() {
            }

            @Override
            public void sendMessage(String text) {
            }
        }, "#656a7c");
    }
}
