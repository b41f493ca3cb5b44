/*
 * Flowless list cell that shows one SearchObject through a view class chosen by the item's type.
 * updateItem keeps the current view and passes it the new item when the type is the same and is
 * not a show-more type; otherwise it releases the view and builds a new one. The view's preferred
 * width follows the tab width minus 10, and dispose resets the shown SearchObject and releases its
 * view.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.base;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchCallInfoCellView;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchContactInfoCellView;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchHeaderCellView;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchMessageInfoCellView;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchSessionInfoCellView;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchShowMoreCellView;

import org.fxmisc.flowless.Cell;

public class SearchCell implements Cell<SearchObject, Node> {

    /**
     * View currently shown; null after dispose.
     */
    private Pane itemCell;
    /**
     * Item currently shown; its type decides whether updateItem can reuse the view.
     */
    private SearchObject searchObject;
    private final ISearchSelectionItem iSearchSelectionItem;

    /**
     * The four header types get a header view, contacts and service contacts share a contact view,
     * and show-more items get their own view. The last branch covers MESSAGE_ITEM, the only
     * remaining type.
     */
    private void initCell(SearchObject item) {
        searchObject = item;
        if (item.getType() == SearchObject.ITEM_MODE.EXT_CONTACTS_HEADER || item.getType() == SearchObject.ITEM_MODE.CONTACTS_HEADER
                || item.getType() == SearchObject.ITEM_MODE.CALLS_HEADER || item.getType() == SearchObject.ITEM_MODE.SESSIONS_HEADER) {
            itemCell = new SearchHeaderCellView(iSearchSelectionItem,item);
        } else if (item.getType() == SearchObject.ITEM_MODE.CONTACT_ITEM || item.getType() == SearchObject.ITEM_MODE.SERVICE_CONTACT_ITEM) {
            itemCell = new SearchContactInfoCellView(iSearchSelectionItem,item);
        } else if (item.getType() == SearchObject.ITEM_MODE.CALL_ITEM) {
            itemCell = new SearchCallInfoCellView(iSearchSelectionItem,item);
        } else if (item.getType() == SearchObject.ITEM_MODE.SESSION_ITEM) {
            itemCell = new SearchSessionInfoCellView(iSearchSelectionItem,item);
        } else if (item.getType() == SearchObject.ITEM_MODE.SHOW_MORE_SESSIONS_ITEM || item.getType() == SearchObject.ITEM_MODE.SHOW_MORE_CALLS_ITEM)
        {
            itemCell = new SearchShowMoreCellView(iSearchSelectionItem,item);
        }
        else {
            itemCell = new SearchMessageInfoCellView(iSearchSelectionItem,item);
        }
        // Keeps the row out of keyboard focus traversal.
        itemCell.setFocusTraversable(false);
        ClientSingleton.getInstance().setFocusNotTraversable(itemCell);
        // For example, a tab 400 wide gives a row 390 wide.
        itemCell.prefWidthProperty().bind((ObservableValue) iSearchSelectionItem.tabWidthProperty().subtract(10));
    }

    public SearchCell(SearchObject item, ISearchSelectionItem iSearchSelectionItem) {
        this.iSearchSelectionItem = iSearchSelectionItem;
        initCell(item);
    }

    @Override
    public Pane getNode() {
        return itemCell;
    }

    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public void updateItem(SearchObject item) {
        if (itemCell != null && searchObject != null) {
            // Show-more items are always rebuilt, even when the type stays the same.
            if (searchObject.getType() == item.getType() && item.getType() != SearchObject.ITEM_MODE.SHOW_MORE_SESSIONS_ITEM && item.getType() != SearchObject.ITEM_MODE.SHOW_MORE_CALLS_ITEM) {
                searchObject = item;
                // Any view that is not a SearchBaseViewWithTextFlow is cast to
                // SearchHeaderCellView.
                if(itemCell instanceof SearchBaseViewWithTextFlow){
                    ((SearchBaseViewWithTextFlow) itemCell).update(item);
                } else {
                    ((SearchHeaderCellView) itemCell).update(item);
                }
                // Takes the view out of its parent's layout management and applies CSS to it right
                // away.
                itemCell.setManaged(false);
                itemCell.applyCss();
            } else {
                releaseItemCell();
                initCell(item);
            }
        } else {
            initCell(item);
        }
    }

    @Override
    public void dispose() {
        if (itemCell != null) {
            if (searchObject != null) {
                // SearchObject.dispose sets collapse to false; if it was true, that new state is
                // also stored under the header's tag.
                searchObject.dispose();
            }
            releaseItemCell();
            itemCell = null;
        }
    }

    /** Unbinds the shown view and releases its resources. */
    private void releaseItemCell() {
        // Unbinding first releases the view's width from the tab width before its resources are
        // freed.
        itemCell.prefWidthProperty().unbind();
        if (itemCell instanceof SearchContactInfoCellView) {
            ((SearchContactInfoCellView)itemCell).dispose();
        }
        ClientSingleton.getInstance().releaseViewResources(itemCell);
    }
}
