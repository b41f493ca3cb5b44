/*
 * A selection contract with a multi-selection mode that marks cells and date groups for deletion
 * by string id; BaseCell checks isMultiSelectionMode to send clicks to the radio-button action
 * instead of normal selection.
 */
package net.calrora.client.views.tabs.utils;

public interface IRemovebleCellInterface extends ICellSelection {

    public void setMultiselectMode();

    public void removeMultiSelectionMode();

    public void selectCallCell(boolean selected, final String cellId);

    public void selectDateCell(boolean selected, final String id);

    public void unselectDateCellTitle(final String id);

    boolean isMultiSelectionMode();

    boolean isSelectedDateForDelete(final String id);

    boolean isSelectedForDelete(final String id);
}
