/*
 * Sessions-tab hooks that add or remove the cells grouped under a session header.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

public interface ISessionsTabActions {
	
	public void removeCells(final SessionInfoHeader sessionInfoHeader);
	public void addCells(final SessionInfoHeader sessionInfoHeader);
}
