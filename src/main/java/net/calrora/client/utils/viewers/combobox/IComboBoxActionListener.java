/*
 * Menu action listener that adds a callback taking a cell's string value.
 */
package net.calrora.client.utils.viewers.combobox;

import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;

public interface IComboBoxActionListener extends IMenuActionListener {
    void actionPerformed(String cellNodeValue);
}
