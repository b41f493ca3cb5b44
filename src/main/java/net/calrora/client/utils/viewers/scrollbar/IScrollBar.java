package net.calrora.client.utils.viewers.scrollbar;

import net.calrora.client.utils.viewers.mylistview.interfaces.ScrollingState;

/**
 * Interface for a scroll bar object
 */
public interface IScrollBar {
    /**
     * Read on mouse exit: while it reports SCROLLBAR_SCROLLING, the bar keeps its hover cursor.
     */
    ScrollingState getCurrentScrollState();

    /**
     * Called on every press and release inside the bar.
     */
    void changeScrollState(ScrollingState newState);
}
