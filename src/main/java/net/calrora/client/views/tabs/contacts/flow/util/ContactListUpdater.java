/*
 * Keeps a flat observable list of headers and contact rows in step with the ContactInfoHeader
 * objects. A section is a header followed by its rows up to the next header or the end of the
 * list. Collapsing removes those rows, and expanding inserts the header's capped member list right
 * after it. Contacts are matched by the client-resolved user ID and headers by identity or title.
 * A SmartListUpdater over the same list, keyed by extractId, is handed out to callers.
 */
package net.calrora.client.views.tabs.contacts.flow.util;

import java.util.List;

import javafx.collections.ObservableList;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.utils.SmartListUpdater;

import smile.cti.client.ContactInfo;

public class ContactListUpdater {
	private static final String TAG = "ContactListUpdater";

	private final SmartListUpdater<ContactInfo> smartUpdater;
	private final ObservableList<ContactInfo> list;

	public ContactListUpdater(ObservableList<ContactInfo> list) {
		this.list = list;
		// Headers are keyed by a "header:"-prefixed title so they are told apart from contacts,
		// which are keyed by user ID.
		this.smartUpdater = new SmartListUpdater<>(list, this::extractId);
	}




	/**
	 * Returns the number of rows removed, or 0 if the header is absent or its section is already
	 * empty; e.g. header at 3 and next header at 8 removes rows 4 to 7, count 4. Clearing the
	 * subList view removes them from the backing list in one step.
	 */
	public int collapseSection(ContactInfoHeader header) {
		int headerIdx = findHeaderIndex(header);
		if (headerIdx < 0) {
			ClientSingleton.toLog(TAG, "collapseSection: header not found — " + header);
			return 0;
		}

		int sectionEnd = findSectionEnd(headerIdx);
		int count = sectionEnd - headerIdx - 1;

		if (count <= 0) return 0;

		list.subList(headerIdx + 1, sectionEnd).clear();

		ClientSingleton.toLog(TAG, "collapsed " + header + ": removed " + count + " items");
		return count;
	}

	public int expandSection(ContactInfoHeader header) {
		int headerIdx = findHeaderIndex(header);
		if (headerIdx < 0) {
			ClientSingleton.toLog(TAG, "expandSection: header not found — " + header);
			return 0;
		}

		// Capped at LIMIT_ITEMS_FOR_VIEW; expects the section to have no rows under the header,
		// since rows are inserted without removing any.
		List<ContactInfo> members = header.getMemberLists();
		if (members.isEmpty()) return 0;

		list.addAll(headerIdx + 1, members);

		ClientSingleton.toLog(TAG, "expanded " + header + ": inserted " + members.size() + " items");
		return members.size();
	}

	/**
	 * Always adds the contact to the header's full member list in order; the visible list changes
	 * only when the header is expanded and present, which is what the result reports.
	 */
	public boolean insertToSection(ContactInfoHeader header, ContactInfo contact) {
		insertToMemberListAlphabetically(header, contact);

		if (header.isCollapse()) return false;

		int headerIdx = findHeaderIndex(header);
		if (headerIdx < 0) return false;

		int sectionEnd = findSectionEnd(headerIdx);
		// E.g. rows "anna", "carl" and contact "Bob": "carl" sorts after "bob", so the contact
		// takes carl's index.
		int insertPos = findAlphabeticalPosition(headerIdx + 1, sectionEnd, contact);

		list.add(insertPos, contact);

		ClientSingleton.toLog(TAG, "insertToSection: " + contact + " at " + insertPos);
		return true;
	}

	/**
	 * Removes the contact from the members of the first header holding the ID, then the first
	 * matching visible row; false can mean it was dropped only from a collapsed section's members.
	 */
	public boolean removeContact(String userId, List<ContactInfoHeader> headers) {
		for (ContactInfoHeader header : headers) {
			ContactInfo member = header.getMemberById(userId);
			if (member != null) {
				header.removeMember(member);
				break;
			}
		}

		int index = findContactIndex(userId);
		if (index < 0) return false;

		list.remove(index);

		ClientSingleton.toLog(TAG, "removeContact: " + userId + " at " + index);
		return true;
	}

	public boolean updateInPlace(String userId, ContactInfo newContact) {
		int index = findContactIndex(userId);
		if (index < 0) return false;

		list.set(index, newContact);

		ClientSingleton.toLog(TAG, "updateInPlace: " + userId + " at " + index);
		return true;
	}

	/**
	 * Identity match first, otherwise any header with the same title; -1 if none.
	 */
	public int findHeaderIndex(ContactInfoHeader header) {
		for (int i = 0; i < list.size(); i++) {
			ContactInfo item = list.get(i);

			if (item == header) return i;

			if (item instanceof ContactInfoHeader && header.toString().equals(item.toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Exclusive end of a section: the index of the next header, or the list size.
	 */
	public int findSectionEnd(int headerIndex) {
		for (int i = headerIndex + 1; i < list.size(); i++) {
			if (list.get(i) instanceof ContactInfoHeader) {
				return i;
			}
		}
		return list.size();
	}

	/**
	 * Returns the first non-header row whose lowercase name sorts after the contact's, so equal
	 * names go after existing ones; sectionEnd if there is none.
	 */
	public int findAlphabeticalPosition(int sectionStart, int sectionEnd, ContactInfo contact) {
		String name = contact.toString().toLowerCase();

		for (int i = sectionStart; i < sectionEnd; i++) {
			ContactInfo existing = list.get(i);
			if (existing instanceof ContactInfoHeader) continue;
			if (existing.toString().toLowerCase().compareTo(name) > 0) {
				return i;
			}
		}
		return sectionEnd;
	}

	/**
	 * Index of the first non-header row with this user ID, or -1, also for a null ID.
	 */
	public int findContactIndex(String userId) {
		if (userId == null) return -1;

		for (int i = 0; i < list.size(); i++) {
			ContactInfo item = list.get(i);
			if (item instanceof ContactInfoHeader) continue;

			if (userId.equals(ClientSingleton.getInstance().getUserID(item))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * First header whose members include the ID, or null.
	 */
	public ContactInfoHeader findHeaderForContact(String userId, List<ContactInfoHeader> headers) {
		for (ContactInfoHeader header : headers) {
			if (header.getMemberById(userId) != null) {
				return header;
			}
		}
		return null;
	}

	public SmartListUpdater<ContactInfo> getSmartUpdater() {
		return smartUpdater;
	}

	private String extractId(ContactInfo contactInfo) {
		if (contactInfo instanceof ContactInfoHeader) {
			return "header:" + contactInfo;
		}
		return ClientSingleton.getInstance().getUserID(contactInfo);
	}

	/**
	 * Inserts into the live list from getMemberAllItems so the header itself changes, using the
	 * same ordering rule as findAlphabeticalPosition.
	 */
	private void insertToMemberListAlphabetically(ContactInfoHeader header, ContactInfo contact) {
		List<ContactInfo> members = header.getMemberAllItems();
		String name = contact.toString().toLowerCase();

		int pos = members.size();
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i).toString().toLowerCase().compareTo(name) > 0) {
				pos = i;
				break;
			}
		}
		members.add(pos, contact);
	}

}
