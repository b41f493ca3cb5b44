/*
 * Callback with no arguments, run after a menu has been hidden.
 */
package net.calrora.client.utils.viewers.combobox;

public interface IOnHiddenListener {
    void onHidden();
}
