/*
 * Declares callbacks for adding and removing line panes from the active set and for relaying out
 * that set.
 */
package net.calrora.client.views.calls.audiocontrolls;

public interface ILineListener {
    void addToActiveLine(LineInfoPane lineInfoPane);

    void removeFromActiveLine(LineInfoPane lineInfoPane);

    void connectedLineState();

    void relayoutActiveLinesPane();
}
