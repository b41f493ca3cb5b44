/*
 * Callbacks a search list view offers to its cells: act on an item, read the query and the tab
 * width, forward scroll events, and hide or show a header's child rows.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.input.ScrollEvent;

import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

public interface ISearchSelectionItem {
    void onAction(Object item);

    String getInputText();

    ReadOnlyDoubleProperty tabWidthProperty();

    void chatFireScrollEvent(ScrollEvent scrollEvent);

    void removeCells(SearchObject searchObject);

    void addCells(SearchObject searchObject);
}
