/*
 * A calls-tab contract that adds a call-list refresh to the multi-selection cell operations.
 */
package net.calrora.client.views.tabs.utils;

public interface ICallsTabActions extends IRemovebleCellInterface {

	void refreshCallList();
	
}
