/*
 * Callbacks for a drop-down: an item was chosen, or it closed.
 */
package net.calrora.client.utils.viewers.contextmenu;

public interface IMenuActionListener {
    void actionPerformed(Object item);

    void dropDownHided();
}
