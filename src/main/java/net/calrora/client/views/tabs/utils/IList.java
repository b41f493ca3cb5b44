/*
 * List operations: refresh contents, size a cell pane, report new messages per session.
 */
package net.calrora.client.views.tabs.utils;

import javafx.scene.layout.Pane;

import smile.cti.client.SessionInfo;

public interface IList {
    void updateList();

    void updateList(String currentKh);

    void setWidth(Pane cell);

    boolean hasNewMessages(SessionInfo si);
}
