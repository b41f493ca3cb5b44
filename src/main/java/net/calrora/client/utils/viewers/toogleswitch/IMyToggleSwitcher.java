/*
 * Callback that a toggle switch calls with its new selected state.
 */
package net.calrora.client.utils.viewers.toogleswitch;

public interface IMyToggleSwitcher {

    void setToggleSwitcherSelected(boolean isSelected);
}
