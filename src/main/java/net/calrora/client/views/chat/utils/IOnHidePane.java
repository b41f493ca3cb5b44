package net.calrora.client.views.chat.utils;

/**
 * Interface for marking panes that can be hidden
 */
public interface IOnHidePane {
    /**
     * Callback the implementing pane receives when it is hidden.
     */
    void onHidePane();
}
