/*
 * Lays out one transcription entry: a column holding the header row above a rounded, coloured box
 * containing the message text. The constructor only stores the message, so the owning cell must
 * call init before the pane is shown; until then it has no children. init sums preferred heights
 * to give the flow a starting size and installs one shared click-to-focus handler on three nodes
 * plus the caller's scroll filter. onRelease removes those handlers 100 ms later on the GUI
 * thread.
 */
package net.calrora.client.views.calldetails;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class TranscriptionCellPane extends HBox implements IActionOnRelease {
    private HeaderViewHolder headerViewHolder;
    private VBox fx_MainPane;
    private VBox cellPane;
    private final TranscriptionMessage transcriptionMessage;
    /**
     * The same handler instance goes on this pane, cellPane and fx_MainPane; keeping that one
     * reference is what lets onRelease remove it from each.
     */
    private EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> requestFocus();

    public VBox getMainPane() {
        return fx_MainPane;
    }

    public TranscriptionCellPane(TranscriptionMessage transcriptionMessage) {
        this.transcriptionMessage = transcriptionMessage;
    }

    public void init(EventHandler<ScrollEvent> scrollFilter) {
        // Any exception while building is printed and swallowed, so the pane can be left partly
        // built.
        try {
            addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            setPadding(new Insets(5, 0, 0, 0));
            setAlignment(Pos.TOP_LEFT);
            cellPane = new VBox();
            getChildren().add(cellPane);
            headerViewHolder = new HeaderViewHolder(transcriptionMessage);
            cellPane.getChildren().add(headerViewHolder);
            fx_MainPane = new VBox();
            fx_MainPane.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            cellPane.getChildren().add(fx_MainPane);
            cellPane.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            // The sum is taken before the text holder is added, so it covers only the header and
            // fx_MainPane's own preferred height at this point.
            double height = HeaderViewHolder.lineHeight;
            if (headerViewHolder != null) {
                height = headerViewHolder.getPrefHeight();
            }
            height += fx_MainPane.getPrefHeight();
            cellPane.setPrefHeight(height);
            // Incoming and outgoing messages get different background colours, looked up from the
            // current style values by key.
            String color = transcriptionMessage.isIncomingCall() ? ClientSingleton.getInstance().getStyleValue(Constants.TRANSCRIPTION_INCOMING_MESSAGE_BACKGROUND) : ClientSingleton.getInstance().getStyleValue(Constants.TRANSCRIPTION_OUTGOING_MESSAGE_BACKGROUND);
            // Radii of 0 10 10 10 round every corner except the top-left one, which stays square.
            fx_MainPane.setStyle("-fx-background-color: " + color + ";-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;");
            final Pane pane = new TranscriptionMessageViewerHolder(transcriptionMessage);
            fx_MainPane.getChildren().add(pane);
            // fx_MainPane's preferred height grows by the holder's preferred height, which the
            // holder starts at one text line height.
            fx_MainPane.setPrefHeight(fx_MainPane.getPrefHeight() + pane.getPrefHeight());
            setNeedsLayout(true);
            // A filter, not a handler, so scrollFilter sees scroll events in the capture phase,
            // before the inner text area can consume them.
            addEventFilter(ScrollEvent.ANY, scrollFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRelease() {
        // The null check covers init never having run or failing early, and mouseEventEventHandler
        // is cleared only after the removals above, which need the reference.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (fx_MainPane != null) {
                fx_MainPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
                cellPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            }
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            ClientSingleton.getInstance().releaseViewResources(this);
            mouseEventEventHandler = null;
        }).startWithDelayInGUIThread(100L);
    }
}
