/*
 * The selection manager a BaseCell reports to; it receives selection requests with the triggering
 * mouse event, which may be null, and shows, hides or queries a cell's context menu.
 */
package net.calrora.client.views.tabs.utils;

import javafx.scene.input.MouseEvent;

public interface ICellSelection {

	void setSelectedTabCell(final BaseCell newCell, final MouseEvent mouseEvent);

	void showContextMenu(final BaseCell cell, final MouseEvent mouseEvent);

	void hideContextMenu(final BaseCell cell);

	boolean isContextMenuShowing();

}
