/*
 * Wraps one TranscriptionMessage as a Flowless virtual-flow cell whose node is a
 * TranscriptionCellPane. The constructor builds the pane, ties its preferred width to the scroll
 * pane's width and runs the pane's init with the caller's scroll filter. dispose undoes the width
 * binding and hands the pane to ClientSingleton for release.
 */
package net.calrora.client.views.calldetails;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

public class TranscriptionCell implements Cell<TranscriptionMessage, Node> {
    private final Pane transcriptionCellPane;

    public TranscriptionCell(VirtualizedScrollPane<VirtualFlow<TranscriptionMessage, ?>> scrollPane, EventHandler<ScrollEvent> scrollFilter, TranscriptionMessage transcriptionMessage) {
        transcriptionCellPane = new TranscriptionCellPane(transcriptionMessage);
        // Pin the first laid-out height as the minimum, then show the cell
        transcriptionCellPane.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // Removing itself on the first call makes this a one-shot listener, so later
                // height changes, such as text rewrapping after a resize, leave the minimum alone.
                transcriptionCellPane.heightProperty().removeListener(this);
                transcriptionCellPane.setMinHeight(newValue.doubleValue());
                // setVisible is queued through TimerExecutor onto the GUI thread instead of
                // running inside the listener.
                TimerExecutor.getInstance().startInGUI(() -> transcriptionCellPane.setVisible(true));
            }
        });
        transcriptionCellPane.prefWidthProperty().bind(scrollPane.widthProperty());
        ((TranscriptionCellPane) transcriptionCellPane).init(scrollFilter);
        ClientSingleton.getInstance().setFocusNotTraversable(transcriptionCellPane);
    }

    @Override
    public Pane getNode() {
        return transcriptionCellPane;
    }

    @Override
    public boolean isReusable() {
        // Returning false makes Flowless build a new cell for each item instead of refilling this
        // one, which suits a pane built for a single message.
        return false;
    }

    @Override
    public void dispose() {
        transcriptionCellPane.prefWidthProperty().unbind();
        ClientSingleton.getInstance().releaseViewResources(transcriptionCellPane);
    }
}
