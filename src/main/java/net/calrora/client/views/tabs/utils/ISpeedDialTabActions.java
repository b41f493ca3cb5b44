/*
 * Speed-dial tab hooks that refresh the list and add or remove the cells under a header.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;

public interface ISpeedDialTabActions {
	
	void refreshSpeedDialList();
	void removeCells(final SpeedDialHeader speedDialHeader);
	void addCells(final SpeedDialHeader speedDialHeader);
}
