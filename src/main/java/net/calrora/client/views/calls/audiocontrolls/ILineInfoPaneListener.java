/*
 * Declares the callbacks a line pane uses to open a session, history and call-activity views, and
 * to fetch a shared mouse handler.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public interface ILineInfoPaneListener {
    void openSession();

    void openHistoryViewer();

    void openCallActivityViewer();

    EventHandler<MouseEvent> getMouseHandler();
}
