/*
 * A section header in the contact list that also owns that section's member contacts. Its
 * collapsed flag is read from a stored client boolean property at construction. The property key
 * is chosen from the type, the authorization flag and the title, and the flag is written back when
 * toggled with the no-argument setCollapse. Members live in one list: getMemberLists caps what it
 * returns at LIMIT_ITEMS_FOR_VIEW, while getMemberAllItems exposes the live list. Search, lookup
 * and removal all go through that list, matching members by the user ID the client resolves.
 */
package net.calrora.client.views.tabs.contacts.flow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyPair;

import smile.cti.client.ContactInfo;

public class ContactInfoHeader extends ContactInfo {

	/**
	 * Section type codes that resolvePropertyKey and getDefaultCollapsed switch on; any other
	 * value gets no saved key and starts collapsed.
	 */
	public static final int FAVORITES = 0;
	public static final int MEMBERS = 1;
	public static final int EXTERNALS = 2;
	public static final int CONTACTS = 3;
	public static final int SERVICES = 4;
	public static final int GROUP = 5;
	public static final int FAVORITES_EXT = 6;
	public static final int MY_DEPARTMENT = 7;
	public static final int DEPARTMENT = 8;

	private static final String FAVORITES_COLLAPSED_TAG = "favorites_collapsed";
	private static final String EX_FAVORITES_COLLAPSED_TAG = "ex_favorites_collapsed";
	private static final String MEMBERS_COLLAPSED_TAG = "members_collapsed";
	private static final String EX_MEMBERS_COLLAPSED_TAG = "ex_members_collapsed";
	private static final String EXTERNALS_COLLAPSED_TAG = "externals_collapsed";
	private static final String EX_EXTERNALS_COLLAPSED_TAG = "ex_externals_collapsed";

	/**
	 * Cap on rows shown per section; above it the title gets a " (1000+)" suffix and
	 * getMemberLists returns only the first 1000.
	 */
	public static final int LIMIT_ITEMS_FOR_VIEW = 1000;


	/**
	 * Final and only cleared or appended in place, so a caller holding the list from
	 * getMemberAllItems sees later changes.
	 */
	private final List<ContactInfo> memberLists = new ArrayList<>();
	private boolean isCollapse = false;
	/**
	 * Not final because setMemberLists may append the limit suffix, which also changes toString
	 * and the title-based property keys and lookups.
	 */
	private String title;
	private final int type;
	private final boolean isAuthorized;
	private String serviceId;

	public ContactInfoHeader(boolean isAuthorized, int type, String title) {
		super(title);
		this.title = title;
		this.type = type;
		this.isAuthorized = isAuthorized;
		// Type, title and authorization must already be set here, since the key and the default
		// are derived from them.
		isCollapse = loadCollapsedState();
	}

	public boolean isCollapse() {
		return isCollapse;
	}

	/**
	 * Sets the flag without persisting it, unlike the no-argument overload.
	 */
	public void setCollapse(boolean collapse) {
		isCollapse = collapse;
	}

	/**
	 * Toggles and persists; e.g. an expanded MEMBERS header for an authorized user becomes
	 * collapsed and "members_collapsed" is stored as true.
	 */
	public void setCollapse() {
		isCollapse = !isCollapse;
		saveCollapsedState();
	}


	/**
	 * Gives the property key for the collapsed flag, or null for an unknown type, in which case
	 * nothing is loaded or saved; unauthorized EXTERNALS and the six types listed below use the
	 * title itself as the key.
	 */
	private String resolvePropertyKey() {
		switch (type) {
			case FAVORITES:
				return isAuthorized ? FAVORITES_COLLAPSED_TAG : EX_EXTERNALS_COLLAPSED_TAG;
			case MEMBERS:
				return isAuthorized ? MEMBERS_COLLAPSED_TAG : EX_MEMBERS_COLLAPSED_TAG;
			case EXTERNALS:
				return isAuthorized ? EXTERNALS_COLLAPSED_TAG : title;
			case CONTACTS:
			case SERVICES:
			case GROUP:
			case FAVORITES_EXT:
			case MY_DEPARTMENT:
			case DEPARTMENT:
				return title;
			default:
				return null;
		}
	}

	private boolean loadCollapsedState() {
		String key = resolvePropertyKey();
		// Unknown types start collapsed without any lookup.
		if (key == null) return true;
		Optional<Boolean> isCollapse = ClientSingleton.getInstance().getBooleanProperty(key);
		// With no stored value, fall back to the per-type default.
		return isCollapse.orElse(getDefaultCollapsed());
	}

	private void saveCollapsedState() {
		String key = resolvePropertyKey();
		if (key != null) {
			ClientSingleton.getInstance().setProperty(key, isCollapse);
		}
	}

	/**
	 * FAVORITES, MEMBERS, EXTERNALS, MY_DEPARTMENT and DEPARTMENT start expanded; every other
	 * code, including unknown ones, starts collapsed.
	 */
	private boolean getDefaultCollapsed() {
		switch (type) {
			case FAVORITES:
			case MEMBERS:
			case EXTERNALS:
			case MY_DEPARTMENT:
			case DEPARTMENT:
				return false;
			default:
				return true;
		}
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return title;
	}


	/**
	 * Matches another header by title and service ID, treating two null IDs as equal.
	 */
	public boolean equalsHeader(Object obj) {

		if (!(obj instanceof ContactInfoHeader)) {
			return false;
		}

		final ContactInfoHeader anotherHeader = (ContactInfoHeader) obj;
		return anotherHeader.toString().equals(this.title) && (this.serviceId == null ? anotherHeader.getServiceId() == null : this.serviceId.equals(anotherHeader.getServiceId()));
	}

	/**
	 * Replaces the members with the given entries; null entries are logged by index but still
	 * added. An empty list simply clears the members, and the argument itself must not be null.
	 */
	public void setMemberLists(List<ContactInfo> membersList) {
		memberLists.clear();

		if (!membersList.isEmpty()) {
			for (int i = 0; i < membersList.size(); i++) {
				if (membersList.get(i) == null) {
					ClientSingleton.toLog(this.getClass().getSimpleName(), "Error: setMemberLists where membersList.get(" + i + ") is null");
				}
			}
		}

		memberLists.addAll(membersList);

		// The contains check stops the suffix being appended again on repeated calls; e.g. 1500
		// members turns "Contacts" into "Contacts (1000+)".
		if (memberLists.size() > LIMIT_ITEMS_FOR_VIEW && !title.contains("+)")) {
			title += " (" + LIMIT_ITEMS_FOR_VIEW + "+)";
		}
	}

	public List<ContactInfo> getMemberLists() {
		// Over the limit a new list holding the first 1000 is returned, so edits to it do not
		// reach the header; at or below the limit the live list itself is returned.
		if (memberLists.size() > LIMIT_ITEMS_FOR_VIEW) {
			return new ArrayList<>(memberLists.subList(0, LIMIT_ITEMS_FOR_VIEW));
		}
		return memberLists;
	}

	public List<ContactInfo> getMemberAllItems() {
		return memberLists;
	}

	public boolean isLargeMemberList() {
		return memberLists.size() > LIMIT_ITEMS_FOR_VIEW;
	}

	public void clearMembers() {
		memberLists.clear();
	}

	/**
	 * Case-insensitive substring match on each member's display text only.
	 */
	public List<ContactInfo> getMemberViewers(final String subStr) {
		return memberLists.stream().filter(pane -> pane.toString().toLowerCase().contains(subStr.toLowerCase())).collect(Collectors.toList());
	}

	/**
	 * Like getMemberViewers, but a member whose display text fails is then tested against its
	 * "extension" property, its "ext" property and its number, in that order, stopping at the
	 * first hit and skipping absent values. The AtomicBoolean lets the lambdas set the flag, since
	 * captured locals must be effectively final.
	 */
	public List<ContactInfo> findMemberViewers(final String subStr) {
		Predicate<ContactInfo> find = contactInfo -> {
			AtomicBoolean isFind = new AtomicBoolean(contactInfo.toString().toLowerCase().contains(subStr.toLowerCase()));
			if (!isFind.get()) {
				Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
				prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(subStr.toLowerCase())));
				if (!isFind.get()) {
					prop = Optional.ofNullable(contactInfo.getProperty("ext"));
					prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(subStr.toLowerCase())));
				}
				if (!isFind.get()) {
					prop = Optional.ofNullable(contactInfo.getNumber());
					prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(subStr.toLowerCase())));
				}
			}
			return isFind.get();
		};
		return memberLists.stream().filter(find).collect(Collectors.toList());
	}

	public void removeMembers(List<String> list) {
		// Walks backwards so removing by index never shifts entries not yet visited; every member
		// whose user ID is in the list is removed.
		synchronized (memberLists) {
			for (int i = memberLists.size() - 1; i >= 0; i--) {
				ContactInfo contactInfo = memberLists.get(i);
				if (list.contains(ClientSingleton.getInstance().getUserID(contactInfo))) {
					memberLists.remove(i);
				}
			}
		}
	}

	public void removeMember(ContactInfo contactInfo) {
		if (contactInfo == null) {
			return;
		}
		synchronized (memberLists) {
			// Every member sharing this user ID is removed, not only the first.
			String targetId = ClientSingleton.getInstance().getUserID(contactInfo);

			for (int i = memberLists.size() - 1; i >= 0; i--) {
				ContactInfo member = memberLists.get(i);
				if (targetId.equals(ClientSingleton.getInstance().getUserID(member))) {
					memberLists.remove(i);
				}
			}
		}
	}

	/**
	 * Returns the first member with that user ID, or null; id must not be null.
	 */
	public ContactInfo getMemberById(String id) {
		return memberLists.stream()
				.filter(contactInfo -> id.equals(ClientSingleton.getInstance().getUserID(contactInfo)))
				.findFirst()
				.orElse(null);
	}

	public String getServiceId() {
		return serviceId;
	}

	/**
	 * After storing the ID, if the title-keyed property is stored as false, the service's contacts
	 * are fetched, loaded as members and the header is marked expanded. If the property is absent
	 * or true, nothing is fetched; on a recorded exception or a null list, members and flag stay
	 * unchanged.
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;

		Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(this.toString());
		if (isCollapsed.isPresent() && Boolean.FALSE.equals(isCollapsed.get())) {
			MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance().getServiceContacts(serviceId, "");
			if (!myPair.hasLastException() && myPair.getSecond() != null) {
				setMemberLists(myPair.getSecond());
				isCollapse = false;
			}
		}
	}

	/**
	 * Applies the stored title-keyed flag only when mode is true; a missing value leaves the flag
	 * as it was.
	 */
	public void setServiceCollapsedParameter(boolean mode) {
		if (mode) {
			Optional<Boolean> optional = ClientSingleton.getInstance().getBooleanProperty(this.toString());
			optional.ifPresent(aBoolean -> isCollapse = aBoolean);
		}
	}

	/**
	 * Same lookup as setServiceCollapsedParameter, applied unconditionally.
	 */
	public void setSavedServiceCollapsedParameter() {
		Optional<Boolean> optional = ClientSingleton.getInstance().getBooleanProperty(this.toString());
		optional.ifPresent(aBoolean -> isCollapse = aBoolean);
	}
}
