/*
 * Callback asking for the cell at a given position to be refreshed.
 */
package net.calrora.client.views.tabs.utils;

public interface IUpdateCell {
    void updateCell(int pos);
}
