/*
 * TabLabel calls this callback with its own node id from the mouse handler that build() registers.
 */
package net.calrora.client.views.contactslist;

public interface ISwitchTab {
    void switchTab(String tabId);
}
