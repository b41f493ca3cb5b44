/*
 * Contract for an emoji picker panel: callers set the emoji and close handlers and a width, then
 * fetch its pane to show or dispose.
 */
package net.calrora.client.views.emoji;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public interface IEmojiController {
    void setEmojiAction(EventHandler<EmojiActionEvent> handler);
    void setCloseAction(EventHandler<MouseEvent> handler);
    void setWidth(int width);
    Pane getPane();
    Pane getPaneForDispose();
}
