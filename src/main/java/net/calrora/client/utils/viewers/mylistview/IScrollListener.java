package net.calrora.client.utils.viewers.mylistview;

/**
 * Told how the list scrolls, e.g. to load more items when it nears an end.
 */
public interface IScrollListener {

    void scrollDown(double max, double value);

    void scrollUp(double max, double value);
}
