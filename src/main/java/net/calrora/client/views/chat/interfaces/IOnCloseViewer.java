/*
 * Callback contract for closing a viewer and for opening profile editors or an activities viewer
 * for a contact; two editor methods also take a session.
 */
package net.calrora.client.views.chat.interfaces;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public interface IOnCloseViewer {
	void onCloseViewer();
	void reopenProfileEditor(ContactInfo contactInfo);
	void reopenProfileEditor(ContactInfo contactInfo, SessionInfo notNullSessionInfo);
	void createProfileEditor(ContactInfo currentContactInfo);
	void createProfileEditor(ContactInfo contactInfo, SessionInfo notNullSessionInfo);
	void createActivitiesViewer(ContactInfo contactInfo);
}
