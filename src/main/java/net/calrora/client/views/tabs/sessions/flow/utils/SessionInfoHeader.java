/*
 * Groups chat sessions under a header that is itself a SessionInfo and holds a list of member
 * SessionInfo objects. The constructor picks a localized title by type, builds a session id from
 * that title, and restores the collapsed flag from a client property. setMemberLists replaces the
 * members wholesale. The other methods read the members back as filtered or sorted views, look up
 * by id, or check for new messages.
 */
package net.calrora.client.views.tabs.sessions.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.SessionInfo;

public class SessionInfoHeader extends SessionInfo {
	public final static int PINNED = 0;
	public final static int UNPINNED = 1;
	public final static String GROUP_COLLAPSED_TAG = "groups_collapsed";
	public final static String DIRECT_SESSIONS_COLLAPSED_TAG = "direct_session_collapsed";

	/**
	 * PINNED or UNPINNED; selects both the title and the property key. Any other value leaves
	 * title null and uses the direct-sessions key.
	 */
	private final int type;
	private String title;
	private boolean isCollapse;

	private final List<SessionInfo> membersList = new ArrayList<>();

	public SessionInfoHeader(int type) {
		this.type = type;

		// setTitle must run before the id is built, because the id starts with the title; a title
		// of Pinned at millis 1000 gives "Pinned:1000".
		setTitle();
		super.setSessionId(title + ":" + System.currentTimeMillis());

		// An absent property defaults to expanded (false), and passing it through setCollapse
		// writes the value straight back.
		Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(type == PINNED ? GROUP_COLLAPSED_TAG : DIRECT_SESSIONS_COLLAPSED_TAG);
		setCollapse(isCollapsed.orElse(false));
	}

	/**
	 * Writes the flag to the client property under this header's type key, which is the same key
	 * the constructor reads.
	 */
	public void setCollapse(boolean isCollapse) {
		this.isCollapse = isCollapse;
		ClientSingleton.getInstance().setProperty(getType() == PINNED ? GROUP_COLLAPSED_TAG : DIRECT_SESSIONS_COLLAPSED_TAG, isCollapse);
	}

	private void setTitle() {
		switch (getType()) {
			case PINNED -> title = ClientSingleton.getInstance().getString("sessions_pinned");
			case UNPINNED -> title = ClientSingleton.getInstance().getString("sessions_unpinned");
		}
	}

	public boolean isCollapse() {
		return isCollapse;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Copies the elements into the owned list, so later changes to the argument list do not affect
	 * the header.
	 */
	public void setMemberLists(List<SessionInfo> membersList) {
		this.membersList.clear();
		this.membersList.addAll(membersList);
	}

	/**
	 * Returns the internal list itself, not a copy; a caller that modifies it changes the header's
	 * members.
	 */
	public List<SessionInfo> getMemberLists() {
		return membersList;
	}

	public void clearMembers() {
		membersList.clear();
	}

	/**
	 * True only when the list is non-empty and id equals the first member's session id; a null id
	 * gives false.
	 */
	public boolean isFirstIndex(String id) {
		if (!membersList.isEmpty()) {
			return (id != null && id.equals(membersList.get(0).getSessionId()));
		}
		return false;
	}

	/**
	 * Case-insensitive substring match on each member's toString, not only at the start, so "team"
	 * matches "Sales Team"; prefix must not be null.
	 */
	public List<SessionInfo> getMemberLists(String prefix) {
		return membersList.stream().filter(pane -> pane.toString().toLowerCase().contains(prefix.toLowerCase())).collect(Collectors.toList());
	}

	public boolean isHasNewMessages() {
		return membersList.stream().anyMatch(sessionInfo -> ClientSingleton.getInstance().getNewMessagesCount(sessionInfo) > 0);
	}

	/**
	 * Returns the first member whose session id equals id, or null; id must be non-null because
	 * equals is called on it.
	 */
	public SessionInfo getMemberById(String id) {
		List<SessionInfo> list = membersList.stream().filter(sessionInfo -> id.equals(sessionInfo.getSessionId())).collect(Collectors.toList());
		if (list.isEmpty()) return null;
		return list.get(0);
	}

	/**
	 * When collapsed, returns only the unpinned members, sorted; when expanded, returns the whole
	 * internal list in insertion order.
	 */
	public List<SessionInfo> getUnpinnedMembersList() {
		if (isCollapse()) {
			return getUnpinnedSessionsList();
		}
		return getMemberLists();
	}

	/**
	 * Sorting uses SessionInfo's natural ordering, and pinned status is asked of the client for
	 * each member.
	 */
	public List<SessionInfo> getUnpinnedSessionsList() {
		return membersList.stream().filter(sessionInfo -> !ClientSingleton.getInstance().isPinnedChat(sessionInfo)).sorted().collect(Collectors.toList());
	}

	public List<SessionInfo> getPinnedMembersList() {
		return membersList.stream().filter(ClientSingleton.getInstance()::isPinnedChat).sorted().collect(Collectors.toList());
	}
}
