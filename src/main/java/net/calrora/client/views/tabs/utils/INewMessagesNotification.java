/*
 * Host-tab callbacks that cells use. They decide whether a session's new messages notify, open a
 * session or its editor, manage selection and the selected id, and invalidate new-message marks.
 * They also reach search text and selection header/footer panes. BaseCell consults isBrowserLoaded
 * so that clicking an already selected cell selects it again.
 */
package net.calrora.client.views.tabs.utils;

import java.util.Optional;

import javafx.scene.layout.Pane;

import net.calrora.client.views.tabs.contacts.flow.ContactHeaderCellView;

import smile.cti.client.SessionInfo;

public interface INewMessagesNotification extends ICheckNewMessagesNotification {

	boolean isNeedNotifyOnNewMessage(final SessionInfo sessionInfo);
	void openSession(final BaseCell tabContactCell);
	void openSessionEditor(final BaseCell tabContactCell);
	void sessionRemoved();

	void clearSelection();
	Optional<String> getSelectedItemId();

	void invalidateCallsNewMessages();
	void invalidateSessionsNewMessages();

	String getInputTextFromSearch();

	void stopPlayerInCallDetailsViewController();

	void setContactsGroupView(ContactHeaderCellView contactHeaderCellView);

	void setSelectionHeader(final Pane pane);
	void setSelectionFooter(final Pane pane);

	boolean isBrowserLoaded();

}
