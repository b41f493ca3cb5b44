/*
 * Callback receiving a cell value together with an integer index.
 */
package net.calrora.client.utils.viewers.combobox;

public interface IContextMenuActionListener {
    void actionPerformed(Object cellValue, int index);
}
