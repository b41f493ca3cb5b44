package net.calrora.client.utils.viewers.scrollbar;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.utils.viewers.mylistview.interfaces.ScrollingState;

/**
 * MyScrollBar is a custom vertical scrollBar
 * held in a HBox container
 */
public class MyScrollBar extends HBox {
    /**
     * Keeps track of the current scrolling state of the scroll bar
     */
    private final IScrollBar iScrollBar;
    private final ScrollBar scrollBar = new ScrollBar();
    int FOCUSED_WIDTH = 10;

    /**
     * Each call adds another listener to the value and none is ever removed, so calling this twice
     * runs both listeners.
     */
    public void setOnValueChangedAction(ChangeListener<Number> changeListener) {
        scrollBar.valueProperty().addListener(changeListener);
    }

    /**
     * if mouse is pressed = > scroll bar is scrolling
     * if mouse is released = > scroll bar is not scrolling and the pane width and cursor are reset
     * if mouse has entered = > hand cursor is shown
     * if mouse has exited and scroll bar is not scrolling = > pane width and cursor are reset
     */
    private void getScrollBar() {
        // During a drag the pointer can leave the bar. Skipping the reset then keeps the hover
        // cursor until MOUSE_RELEASED restores it.
        this.setOnMouseExited(event -> {
            if (iScrollBar.getCurrentScrollState() != ScrollingState.SCROLLBAR_SCROLLING) {
                setScrollBarPaneWidth(false, Cursor.DEFAULT);
            }
        });
        this.setOnMouseEntered(event -> setScrollBarPaneWidth(true, Cursor.HAND));

        // Filters run in the capture phase, before the inner ScrollBar's own handlers. The state
        // therefore changes even if the child consumes the press or release.
        this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> iScrollBar.changeScrollState(ScrollingState.SCROLLBAR_SCROLLING));
        this.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            iScrollBar.changeScrollState(ScrollingState.NOT_SCROLLING);
            setScrollBarPaneWidth(false, Cursor.DEFAULT);
        });
    }

    /**
     * Set the width and the cursor of scroll bar
     *
     * @param isFocused true if the scroll bar is focused
     * @param cursor    cursor
     */
    public void setScrollBarPaneWidth(boolean isFocused, Cursor cursor) {
        final int NOT_FOCUSED_WIDTH = 5;
        int oldWidth = (int) getWidth();
        int width = FOCUSED_WIDTH;

        // Width constraints are rewritten only when they differ from FOCUSED_WIDTH. Repeated hover
        // events then leave layout untouched.
        if (scrollBar.getMaxWidth() != width) {
            scrollBar.setPrefWidth(width);
            scrollBar.setMinWidth(width);
            scrollBar.setMaxWidth(width);
        }
        if (getCursor() != cursor) {
            setCursor(cursor);
        }
    }


    public void setValue(int value) {
        scrollBar.setValue(value);
    }

    public void setMax(int max) {
        scrollBar.setMax(max);
    }

    public MyScrollBar(IScrollBar iScrollBar) {
        this.iScrollBar = iScrollBar;
        // set scrollbar to be vertical
        scrollBar.setOrientation(Orientation.VERTICAL);
        // getResource returns null when the stylesheet is absent from the classpath, and
        // toExternalForm then throws during construction.
        getStylesheets().add(this.getClass().getResource("/fxml/utils/scrollbar.css").toExternalForm());
        // Mouse handlers are installed before the child is added. They sit on this HBox, so they
        // cover the whole container.
        getScrollBar();
        setScrollBarPaneWidth(false, Cursor.DEFAULT); // initialize scroll pane
        getChildren().add(scrollBar);
        // The container is pinned to the same 10 px as the inner bar, so hover does not change the
        // space the bar takes in its parent.
        setPrefWidth(FOCUSED_WIDTH);
        setMinWidth(FOCUSED_WIDTH);
        setMaxWidth(FOCUSED_WIDTH);
    }
}
