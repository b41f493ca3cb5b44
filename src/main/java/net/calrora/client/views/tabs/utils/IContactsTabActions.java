/*
 * Contacts-tab operations on top of multi-selection: adding or removing the cells under a contact
 * group header, and setting or clearing that header.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

public interface IContactsTabActions extends IRemovebleCellInterface {

	void removeCells(final ContactInfoHeader contactInfoHeader);
	void addCells(final ContactInfoHeader contactInfoHeader);
	void setGroupHeader(final ContactInfoHeader contactInfoHeader);
	void removeGroupHeader();
	
}
