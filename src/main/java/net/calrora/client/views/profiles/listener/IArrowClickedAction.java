/*
 * Stores and returns lists of row panes under a string key, so a pane's rows can be removed and
 * later restored.
 */
package net.calrora.client.views.profiles.listener;

import java.util.List;

import javafx.scene.layout.Pane;

public interface IArrowClickedAction {

    public List<Pane> getNodesListFromCache(String key);

    public void addNodesListToCache(String key, List<Pane> detailsList);
}
