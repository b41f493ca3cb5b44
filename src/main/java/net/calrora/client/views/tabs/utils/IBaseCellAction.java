/*
 * Callbacks for list cells: refresh the collapsed list, add or remove cell panes, look up strings
 * by id.
 */
package net.calrora.client.views.tabs.utils;

import java.util.List;

import javafx.scene.layout.Pane;

public interface IBaseCellAction {

    void updateCollapsedList();

    void removeCells(List<Pane> cells);

    void addCells(Pane cell, List<Pane> cells);

    String getString(String id);
}
