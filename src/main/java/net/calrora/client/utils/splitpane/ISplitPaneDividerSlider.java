package net.calrora.client.utils.splitpane;

/**
 * Told when a MySplitPaneDividerSlider has finished moving its divider: opened when the aimed
 * side shows, closed when it is hidden.
 */
public interface ISplitPaneDividerSlider {

    void dividerOpened(String id);

    void dividerClosed(String id);
}
