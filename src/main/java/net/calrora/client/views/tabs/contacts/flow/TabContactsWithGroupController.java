/*
 * A JavaFX contacts tab that shows either a list of section headers with their contacts, or the
 * members of one selected group when groupContactInfoHeader is set. The cell factory's list
 * supplier rebuilds the visible rows from that field and the current search text on each update.
 * setGroupHeader switches between the two modes, and setContactsList rebuilds the headers:
 * departments on the authorized tab, services and contact groups otherwise. updateList creates a
 * new ContactListUpdater over dataInfoList, which expands and collapses sections, removes contacts
 * and locates cells; when it is null, fallbacks edit dataInfoList directly. Contact-added and
 * status-changed notifications arrive through the observer registered in the constructor.
 */
package net.calrora.client.views.tabs.contacts.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.contacts.flow.util.ContactListUpdater;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;
import net.calrora.client.views.mainview.model.MainViewModel;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

/**
 * Unchecked casts cover the raw service entries, read as string maps, and the contact-list name
 * set.
 */
@SuppressWarnings("unchecked")
public class TabContactsWithGroupController extends TabBaseViewWithRemoveCells<ContactInfo> 
		implements IGUIObservable, IContactsTabActions, ICellSelection {

	/**
	 * Sections of the ungrouped view, rebuilt by setContactsList and emptied when a group is
	 * opened; searches and contact notifications read and edit their member lists.
	 */
	private final List<ContactInfoHeader> headers = new ArrayList<>();

	/**
	 * Null until the first updateList and replaced on every update, so its indices refer to the
	 * current dataInfoList; callers check for null and fall back to direct list edits.
	 */
	private ContactListUpdater contactListUpdater;

	/**
	 * First visible row, read by the start position supplier; it is reset to 0 when the group view
	 * is closed.
	 */
	private int savedScrollPosition;
	private AnchorPane anchorScrollPane;

	/**
	 * collapseServices runs before any headers are built. The main box is anchored on all four
	 * sides so it fills this pane.
	 */
	public TabContactsWithGroupController(INewMessagesNotification iNewMessagesNotification, int currentTab) {
		super(currentTab, iNewMessagesNotification);

		collapseServices();
		
		AnchorPane.setTopAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setLeftAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setBottomAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setRightAnchor(fx_bvMainBox, 0.0);
		getChildren().add(fx_bvMainBox);

		initObservable();

		Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

		// The item mode is fixed at construction from the tab number, so every cell in this
		// controller uses the same mode.
		BaseCell.ITEM_MODE itemMode = isAuthorized() ? BaseCell.ITEM_MODE.AUTORIZED_CONTACT_ITEM :
				BaseCell.ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM;

		setCellFactory(contactInfo -> new ContactInfoCell(itemMode, contactInfo, 
				this, this.iNewMessagesNotification),
				countOfCells -> {
					if (groupContactInfoHeader != null) {
						if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
							// An empty GROUP header is filled before its members are copied. The
							// new ArrayList keeps later edits of the displayed list off the
							// header's own list.
							loadGroupMembersIfNeeded();
							return new ArrayList<>(groupContactInfoHeader.getMemberLists());
						} else {
							return getListOfGroupOnSearch(
									iNewMessagesNotification.getInputTextFromSearch());
						}

					} else {
						if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
							return UpdateLists.updateContactsList(headers, isAuthorized());
						} else {
							return getListOnSearch(iNewMessagesNotification.getInputTextFromSearch());
						}
					}
		});

		addScrollPane();

		// The supplier reads the field at call time, so the value from a later saveScrollPosition
		// is used.
		setStartPositionSupplier(() -> savedScrollPosition);
	}

	/**
	 * Only TAB_CONTACT counts as authorized; every other tab number uses the non-authorized
	 * headers, search and item mode.
	 */
	private boolean isAuthorized() {
		return getCurrentTab() == MainViewModel.TAB_CONTACT;
	}

	@Override
	public void removeGroupHeader() {
		setGroupHeader(null);
	}

	@Override
	public void setGroupHeader(ContactInfoHeader groupContactInfoHeader) {
		// The field is assigned before any loading, so the list supplier sees the new mode on the
		// next rebuild.
		this.groupContactInfoHeader = groupContactInfoHeader;

		ClientSingleton.toLog(getClass().getSimpleName(), "setGroupHeader = "+groupContactInfoHeader);

		// A non-null header enters the group view. The section headers are dropped here and
		// rebuilt when the view is closed.
		if (groupContactInfoHeader != null) {
			headers.clear();

			// Service header
			if (groupContactInfoHeader.getType() == ContactInfoHeader.SERVICES) {
				// Service members are fetched with an empty filter. On a RedirectionException the
				// browser opens at the redirect location and the method returns before any view
				// change is scheduled. Other exceptions keep the header's existing members.
				MyPair<Long, List<ContactInfo>> myPair
						= ClientSingleton.getInstance().getServiceContacts(
								groupContactInfoHeader.getServiceId(), "");

				if (myPair.hasLastException()) {
					Exception exception = myPair.getLastException();
					if (exception instanceof RedirectionException) {
						ClientSingleton.getInstance().removeLoadingPane();
						ClientSingleton.getInstance().openWebBrowser(
								((RedirectionException) exception).getLocation());
						return;
					}
				} else if (myPair.getSecond() != null) {
					groupContactInfoHeader.setMemberLists(myPair.getSecond());
				}
			}

			// Clearing the rows, installing the group header view and refreshing run together on
			// the GUI thread in this order, so rows from the previous view never appear under the
			// new header.
			TimerExecutor.getInstance().startInGUI(() -> {
				dataInfoList.clear();
			iNewMessagesNotification.setContactsGroupView(
							new ContactHeaderCellView(
									this, groupContactInfoHeader));
			updateList();
			});
		} else {
			// Closing the group view: the scroll resets, and the group header view is removed only
			// by the post-update action, after the rebuilt section list is in place.
			savedScrollPosition = 0;
			setPostUpdateAction(() -> iNewMessagesNotification.setContactsGroupView(null));

			setContactsList();
		}
	}

	/**
	 * Acts only while a SERVICES group is open; other modes leave all members as they are.
	 */
	public void clearServiceList() {
		if (groupContactInfoHeader != null
				&& groupContactInfoHeader.getType() == ContactInfoHeader.SERVICES) {
			groupContactInfoHeader.clearMembers();
		}
	}

	/**
	 * Old headers have their members cleared before they are dropped, then the header set is
	 * rebuilt for the tab. If a group is still open, its header view is installed again before the
	 * list refresh.
	 */
	public void setContactsList() {
		for (ContactInfoHeader header : headers) {
			header.clearMembers();
		}
		headers.clear();

		if (isAuthorized()) {
			buildAuthorizedHeaders();
		} else {
			buildNonAuthorizedHeaders();
		}

		if (groupContactInfoHeader != null) {
			iNewMessagesNotification.setContactsGroupView(
					new ContactHeaderCellView(this, groupContactInfoHeader));
		}

		updateList();
	}

	/**
	 * Resulting order: Favorites, My department (only when department users exist), departments,
	 * Members, Externals. Without a client connector only Favorites, Members and Externals are
	 * added.
	 */
	private void buildAuthorizedHeaders() {
		headers.add(new ContactInfoHeader(true, ContactInfoHeader.FAVORITES, getTitle(ContactInfoHeader.FAVORITES)));

		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			List<ContactInfo> myDepartmentUsers = clientConnector.getDepartmentUsers();

			if (ClientSingleton.IS_DEBUG_MODE())
				ClientSingleton.toLog(getClass().getSimpleName(),
						"setContactsList hasMyDepartmentUsers = "
								+ (myDepartmentUsers != null && !myDepartmentUsers.isEmpty()));

			List<String> departments = clientConnector.getDepartments();

			if (ClientSingleton.IS_DEBUG_MODE())
				ClientSingleton.toLog(getClass().getSimpleName(),
						"setContactsList hasDepartments = " + (departments != null ? departments.size() : 0)
								+ " " + departments);

			if (myDepartmentUsers != null && !myDepartmentUsers.isEmpty()) {
				headers.add(new ContactInfoHeader(true, ContactInfoHeader.MY_DEPARTMENT, getTitle(ContactInfoHeader.MY_DEPARTMENT)));
			}

			if (departments != null && !departments.isEmpty()) {
				// Departments are sorted in place in the list the connector returned, and blank
				// names are skipped.
				Collections.sort(departments);
				for (String department : departments) {
					if (department.trim().isEmpty()) continue;
					headers.add(new ContactInfoHeader(true, ContactInfoHeader.DEPARTMENT, department));
				}
			}
		});

		headers.add(new ContactInfoHeader(true, ContactInfoHeader.MEMBERS, getTitle(ContactInfoHeader.MEMBERS)));

		headers.add(new ContactInfoHeader(true, ContactInfoHeader.EXTERNALS, getTitle(ContactInfoHeader.EXTERNALS)));
	}

	/**
	 * Services and contact groups are sorted by toString. Favorites and Contacts are appended
	 * after the sort, so they always end the list.
	 */
	private void buildNonAuthorizedHeaders() {
		addServices();
		addContactsGroups();

		Collections.sort(headers, Comparator.comparing(ContactInfoHeader::toString));

		headers.add(new ContactInfoHeader(false, ContactInfoHeader.FAVORITES, getTitle(ContactInfoHeader.FAVORITES)));

		headers.add(new ContactInfoHeader(false, ContactInfoHeader.CONTACTS, getTitle(ContactInfoHeader.CONTACTS)));
	}

	private void addServices() {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				// Each entry is cast to a map holding "name" and "serviceid". Any exception,
				// including a failed cast, ends the loop and is printed, and headers added before
				// it stay.
				List list = clientConnector.getServices();
				ClientSingleton.toLog(getClass().getSimpleName(),
						"addServices list=" + list);
				if (list == null || list.isEmpty()) return;
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, String> pair = (HashMap<String, String>) list.get(i);
					String title = pair.get("name");
					String serviceId = pair.get("serviceid");
					ClientSingleton.toLog(getClass().getSimpleName(),
							"addServices title=" + title +  " serviceId=" + serviceId);
					ContactInfoHeader contactInfoHeader = new ContactInfoHeader(
							false, ContactInfoHeader.SERVICES, title);
					addHeaderIfNew(contactInfoHeader, serviceId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	private void addContactsGroups() {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				// The cast fails into the catch block if the connector returns another Set type.
				HashSet<String> hashSet = (HashSet<String>) clientConnector.getContactListNames();
				ClientSingleton.toLog(getClass().getSimpleName(),
						"getContactListNames()=" + hashSet);
				if (hashSet == null || hashSet.isEmpty()) return;

				List<String> list = new ArrayList<>(hashSet);
				for (String title : list) {
					ContactInfoHeader contactInfoHeader = new ContactInfoHeader(false, ContactInfoHeader.GROUP, title);

					// The header is added only if no equal header exists. Its members are then
					// resolved from the group's user ids, and ids without a known ContactInfo are
					// skipped.
					addHeaderIfNew(contactInfoHeader, null);
					List<String> ids = new ArrayList<>(clientConnector.getContactList(title));

					List<ContactInfo> contacts = new ArrayList<>();
					ids.forEach(id ->
							ClientSingleton.getInstance().getContactInfoByUserId(id)
									.ifPresent(contacts::add));
					contactInfoHeader.setMemberLists(contacts);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Headers are equal when equalsHeader says so, and a comparison that throws counts as not
	 * equal. The serviceId is assigned only to a header that is actually added.
	 */
	private void addHeaderIfNew(ContactInfoHeader contactInfoHeader, String serviceId) {
		Optional<ContactInfoHeader> existing = headers.stream()
				.filter(h -> {
					try {
						return h.equalsHeader(contactInfoHeader);
					} catch (Exception ex) {
						return false;
					}
				})
				.findAny();
		if (existing.isEmpty()) {
			if (serviceId != null) {
				contactInfoHeader.setServiceId(serviceId);
			}
			headers.add(contactInfoHeader);
		}
	}

	/**
	 * Marks each service name as a property set to true, using the same entry parsing as
	 * addServices. Errors are printed and ignored.
	 */
	private void collapseServices() {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				List list = clientConnector.getServices();
				ClientSingleton.toLog(getClass().getSimpleName(),
						"addServices list=" + list);
				if (list == null || list.isEmpty()) return;
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, String> pair = (HashMap<String, String>) list.get(i);
					String title = pair.get("name");
					ClientSingleton.getInstance().setProperty(title, true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	@Override
	public void updateList() {
		updateList(SCROLL_TO_TOP);
	}

	/**
	 * The updater is created after super.updateListItems, so it wraps the dataInfoList that call
	 * produced.
	 */
	@Override
	public void updateList(int scrollPos) {
		super.updateListItems(scrollPos);
		contactListUpdater = new ContactListUpdater(dataInfoList);
	}

	@Override
	public void removeCells(ContactInfoHeader contactInfoHeader) {
		switch (contactInfoHeader.getType()) {
			case ContactInfoHeader.SERVICES:
			case ContactInfoHeader.GROUP:
			case ContactInfoHeader.FAVORITES_EXT:
			case ContactInfoHeader.CONTACTS:
				setGroupHeader(null);
				break;
			default:
				if (contactListUpdater != null) {
					contactListUpdater.collapseSection(contactInfoHeader);
				} else {
					// Fallback: remove the members directly from the list
					ClientSingleton.toLog(getClass().getSimpleName(), "removeCells: contactListUpdater is null, using fallback");
					// The fallback removes the header's members only where they appear as one
					// contiguous run in the same order; otherwise nothing is removed.
					int i = Collections.indexOfSubList(dataInfoList, contactInfoHeader.getMemberLists());
					if (i != -1) {
						dataInfoList.subList(i, i + contactInfoHeader.getMemberLists().size()).clear();
					}
				}
				break;
		}
	}

	@Override
	public void addCells(ContactInfoHeader contactInfoHeader) {
		switch (contactInfoHeader.getType()) {
			case ContactInfoHeader.SERVICES:
				addServicesContactsToList(contactInfoHeader);
				break;
			case ContactInfoHeader.GROUP:
			case ContactInfoHeader.FAVORITES_EXT:
			case ContactInfoHeader.CONTACTS:
				setGroupHeader(contactInfoHeader);
				break;
			default:
				if (contactListUpdater != null) {
					contactListUpdater.expandSection(contactInfoHeader);
				} else {
					// Fallback: insert the members directly after the header
					ClientSingleton.toLog(getClass().getSimpleName(), "addCells: contactListUpdater is null, using fallback");
					// The fallback inserts members right after the header's first occurrence. For
					// example, a header at index 3 with two members puts them at 4 and 5.
					int i = Collections.indexOfSubList(dataInfoList, Collections.singletonList(contactInfoHeader));
					if (i != -1) {
						dataInfoList.addAll(i + 1, contactInfoHeader.getMemberLists());
					}
				}
				break;
		}
	}

	/**
	 * Members are cleared first, so a null result leaves the service empty. A redirect opens the
	 * browser and stops; other exceptions still fall through to updateServiceList.
	 */
	public void addServicesContactsToList(ContactInfoHeader contactInfoHeader) {
		contactInfoHeader.clearMembers();

		ClientSingleton.toLog(getClass().getSimpleName(),
				"addServicesContactsToList = "+contactInfoHeader);

		MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance()
				.getServiceContacts(contactInfoHeader.getServiceId(), "");

		ClientSingleton.toLog(getClass().getSimpleName(),
				"addServicesContactsToList myPair = "+myPair.hasLastException());

		if (myPair.hasLastException()) {
			Exception exception = myPair.getLastException();
			if (exception instanceof RedirectionException) {
				ClientSingleton.getInstance().removeLoadingPane();
				ClientSingleton.getInstance().openWebBrowser(
						((RedirectionException)exception).getLocation());
				return;
			}
		}
		
		List<ContactInfo> contactInfoList = myPair.getSecond();

		if (contactInfoList != null) {
			ClientSingleton.toLog(getClass().getSimpleName(),
					"loadedServiceContacts list count= " + contactInfoList.size());
			
			contactInfoHeader.setMemberLists(contactInfoList);
		}

		updateServiceList(contactInfoHeader, false, contactInfoHeader.getServiceId());
	}

	/**
	 * Runs on the FX thread. The only call here passes false, so the warning is not shown on that
	 * path. For large member lists, "@" in the message becomes 1000 and "#" becomes the service
	 * id, and visible handles are refreshed. The group view then opens and the loading pane is
	 * removed.
	 */
	private void updateServiceList(ContactInfoHeader contactInfoHeader,
												 boolean isMemberListEmpty, String serviceId) {
		ClientSingleton.getInstance().runLater(() -> {
			if (contactInfoHeader.isLargeMemberList()) {

				if (isMemberListEmpty) {
					String message = ClientSingleton.getInstance()
							.getString("downloaded_service_contacts_warning");
					message = message.replace("@", String.valueOf(1000));
					message = message.replace("#", serviceId);
					ClientSingleton.getInstance().showAlert(message);
				}
				updateVisibleHandles();
			}

			setGroupHeader(contactInfoHeader);

			ClientSingleton.getInstance().removeLoadingPane();
		});
	}

	/**
	 * The contact is matched by the user id ClientSingleton derives from it. The fallback removes
	 * every row with that id and the member from each header.
	 */
	public void contactInfoRemoved(ContactInfo contactInfo) {
		String userId = ClientSingleton.getInstance().getUserID(contactInfo);

		if (contactListUpdater != null) {
			contactListUpdater.removeContact(userId, headers);
		} else {
			// Fallback: remove the contact directly from the list and the headers
			dataInfoList.removeIf(item -> userId.equals(ClientSingleton.getInstance().getUserID(item)));
			headers.forEach(h -> h.removeMember(contactInfo));
		}
	}

	@Override
	public List<ContactInfo> getListOnSearch(String prefix) {
		if (groupContactInfoHeader != null) {
			return getListOfGroupOnSearch(prefix);
		} else {
			String lowerPrefix = prefix.toLowerCase();
			List<ContactInfo> members = new ArrayList<>();
			headers.forEach(header -> members.addAll(header.getMemberAllItems().stream()
					.filter(c -> matchesSearch(c, lowerPrefix))
					.collect(Collectors.toList())));
			// On TAB_CONTACT_NA each service is also queried with the raw prefix and its results
			// are filtered again, followed by matches from contact groups. A redirect's return
			// leaves only this header's lambda, so later services are still queried.
			if (getCurrentTab() == MainViewModel.TAB_CONTACT_NA) {
				headers.forEach(header -> {
					if (header.getType() == ContactInfoHeader.SERVICES) {
						long ts = System.currentTimeMillis();
						MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance()
								.getServiceContacts(header.getServiceId(), prefix);

						if (myPair.hasLastException()) {
							Exception exception = myPair.getLastException();
							if (exception instanceof RedirectionException) {
								ClientSingleton.getInstance().removeLoadingPane();
								ClientSingleton.getInstance().openWebBrowser(
										((RedirectionException) exception).getLocation());
								return;
							}
						} else if (myPair.getSecond() != null) {
							members.addAll(myPair.getSecond().stream()
									.filter(c -> matchesSearch(c, lowerPrefix))
									.collect(Collectors.toList()));
						}

						ClientSingleton.toLog(
								getClass().getSimpleName(),
								"Service id : " + header.getServiceId()
										+ ", ts : " + (System.currentTimeMillis() - ts)
						);
					}
				});
				members.addAll(ClientSingleton.getInstance().getContactFromGroupsList(prefix));
			}

			// Duplicates are dropped by user id, or by hashCode when the id is null. The first
			// occurrence wins, so header members come before service and group results.
			Set<String> seen = new HashSet<>();
			return members.stream()
					.filter(c -> {
						String id = ClientSingleton.getInstance().getUserID(c);
						String key = (id != null) ? id : String.valueOf(c.hashCode());
						return seen.add(key);
					})
					.collect(Collectors.toList());
		}
	}

	/**
	 * Appends the open group's members to the given list, which is modified, then filters by the
	 * prefix and drops duplicates the same way getListOnSearch does.
	 */
	private List<ContactInfo> findInMembers(String prefix, List<ContactInfo> members) {
		String lowerPrefix = prefix.toLowerCase();
		members.addAll(groupContactInfoHeader.getMemberLists());
		Set<String> seen = new HashSet<>();
		return members.stream()
				.filter(c -> matchesSearch(c, lowerPrefix))
				.filter(c -> {
					String id = ClientSingleton.getInstance().getUserID(c);
					String key = (id != null) ? id : String.valueOf(c.hashCode());
					return seen.add(key);
				})
				.collect(Collectors.toList());
	}

	/**
	 * Non-service groups filter locally. Services are queried with the prefix and the results are
	 * kept unfiltered; a null result falls back to local filtering, and a redirect returns an
	 * empty list.
	 */
	private List<ContactInfo> getListOfGroupOnSearch(String prefix) {
		List<ContactInfo> members = new ArrayList<>();
		if (groupContactInfoHeader.getType() != ContactInfoHeader.SERVICES) {
			members = findInMembers(prefix, members);
		} else {
			MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance()
					.getServiceContacts(groupContactInfoHeader.getServiceId(), prefix);

			if (myPair.hasLastException()) {
				Exception exception = myPair.getLastException();
				if (exception instanceof RedirectionException) {
					ClientSingleton.getInstance().removeLoadingPane();
					ClientSingleton.getInstance().openWebBrowser(
							((RedirectionException) exception).getLocation());
					return members;
				}
			} else if (myPair.getSecond() != null) {
				members.addAll(myPair.getSecond());
			} else {
				members = findInMembers(prefix, members);
			}
		}
		return members;
	}

	/**
	 * Matches on the lowered toString, then the description. Authorized contacts also match on
	 * "extension" or, failing that, "ext", compared with the lowered prefix. Otherwise the check
	 * is delegated to isContactInfoInTheList.
	 */
	private boolean matchesSearch(ContactInfo contactInfo, String prefixLower) {
		if (contactInfo.toString().toLowerCase().contains(prefixLower)) return true;
		if (contactInfo.getDescription() != null
				&& contactInfo.getDescription().toLowerCase().contains(prefixLower)) return true;
		if (isAuthorized()) {
			String ext = (String) contactInfo.getProperty("extension");
			if (ext == null) ext = (String) contactInfo.getProperty("ext");
			return ext != null && ext.contains(prefixLower);
		} else {
			return ClientSingleton.getInstance().isContactInfoInTheList(contactInfo, prefixLower);
		}
	}

	/**
	 * Only these two actions reach onNotifiedMessage.
	 */
	private void initObservable() {
		String[] actions = new String[]{
				IntentConstants.CONTACT_ADDED,
				IntentConstants.CONTACT_STATUS_CHANGED};

		ClientSingleton.getInstance().addObserver(this, actions);
	}

	@Override
	public void onNotifiedMessage(String action, Map<String, Object> data) {
		// The contact is read from the "contactInfo" entry of the notification data.
		ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
		ClientSingleton.toLog(getClass().getSimpleName(),
				"onNotifiedMessage action=" + action + " contactInfo=" + contactInfo);

		// An added contact is removed from service headers, then the whole list is rebuilt and
		// scrolled to the top. Any other action is handled as a status change.
		if (action.equals(IntentConstants.CONTACT_ADDED)) {
			for (ContactInfoHeader header : headers) {
				if (header.getType() == ContactInfoHeader.SERVICES && contactInfo != null) {
					header.removeMember(contactInfo);
				}
			}
			updateList();
		} else {
			// Status changes are handled on the FX thread. Blocked contacts are ignored. In a
			// group view the contact's cell is refreshed in place, as in the main list.
			ClientSingleton.getInstance().runLater(() -> {
				if (ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) return;

				updateHandler(ClientSingleton.getInstance().getUserID(contactInfo));
			});
		}
	}

	/**
	 * Refreshes the cell's content, but only for a contact whose cell is currently visible.
	 */
	public void updateHandler(String userId) {
		ContactCellView contactCellView = getContactCell(userId);
		if (contactCellView != null) contactCellView.update();
	}

	/**
	 * Like updateHandler, but refreshes only the cell's state.
	 */
	public void updateState(String userId) {
		ContactCellView contactCellView = getContactCell(userId);
		if (contactCellView != null) contactCellView.updateState();
	}

	/**
	 * The index comes from the updater, and getCellIfVisible yields nothing for off-screen rows.
	 * Any other node type, or any exception, gives null.
	 */
	private ContactCellView getContactCell(String userId) {
		if (contactListUpdater == null) return null;

		int index = contactListUpdater.findContactIndex(userId);
		if (index < 0) {
			return null;
		}

		// Only a currently visible cell can be returned
		try {
			Optional<?> optionalCell = virtualFlow.getCellIfVisible(index);
			if (!optionalCell.isPresent()) return null;

			Cell<?, ?> visibleCell = (Cell<?, ?>) optionalCell.get();
			Object node = visibleCell.getNode();

			if (!(node instanceof ContactCellView)) return null;
			return (ContactCellView) node;
		} catch (Exception ex) {
			ClientSingleton.toLog(getClass().getSimpleName(), 
					"getContactCell error for " + userId + ": " + ex.getMessage());
			return null;
		}
	}

	@Override
	public void setMultiselectMode() {
		isMultiSelectionMode.set(true);
	}

	@Override
	public void removeMultiSelectionMode() {
		isMultiSelectionMode.set(false);
	}

	/**
	 * Applies only when the open group's service id equals serviceId; the list is then replaced
	 * and the rows rebuilt.
	 */
	public void setServiceContacts(String serviceId, List<ContactInfo> list) {
		if ((groupContactInfoHeader != null)
				&& (groupContactInfoHeader.getServiceId().equals(serviceId))) {
			groupContactInfoHeader.setMemberLists(list);
			updateList();
		}
	}

	@Override
	public void contactGroupsListChanged() {
		setGroupHeader(null);
		setContactsList();
	}

	/**
	 * Stores the first visible index; a negative index is stored as 0.
	 */
	public void saveScrollPosition() {
		savedScrollPosition = virtualFlow.getFirstVisibleIndex();
		if (savedScrollPosition < 0) {
			savedScrollPosition = 0;
		}
	}

	@Override
	public void addScrollPane() {
		releaseScrollPane();
		anchorScrollPane = new AnchorPane();
		anchorScrollPane.prefWidthProperty().bind(widthProperty());
		super.addScrollPane(anchorScrollPane);

		VBox.setVgrow(anchorScrollPane, Priority.ALWAYS);
		fx_bvMainBox.getChildren().add(anchorScrollPane);
	}

	/**
	 * Unbinding stops a released pane from following this control's width. On the first call the
	 * field is null and nothing is bound.
	 */
	private void releaseScrollPane() {
		if (!fx_bvMainBox.getChildren().isEmpty()) {
			fx_bvMainBox.getChildren().remove(anchorScrollPane);
			if (anchorScrollPane != null) {
				anchorScrollPane.prefWidthProperty().unbind();
			}
		}
	}
	
	/**
	 * A GROUP header with no members is filled from the user ids listed under its toString name,
	 * and unknown ids are skipped. This needs a client connector, because get() is called on it
	 * directly.
	 */
	private void loadGroupMembersIfNeeded() {
		if ((groupContactInfoHeader.getType() == ContactInfoHeader.GROUP)
		&& (groupContactInfoHeader.getMemberLists().isEmpty())) {
			List<ContactInfo> members = new ArrayList<>();
			
			List<String> ids = ClientSingleton.getInstance().getClientConnector()
					.get().getContactList(groupContactInfoHeader.toString());
			
			for (String id : ids) {
				ClientSingleton.getInstance().getContactInfoByUserId(id).ifPresent(contact -> members.add(contact));
			}
			
			groupContactInfoHeader.setMemberLists(members);
		} else if ((groupContactInfoHeader.getType() == ContactInfoHeader.SERVICES)
		&& (groupContactInfoHeader.getMemberLists().isEmpty())) {
		}
	}

	private final boolean isNewUnselect = false;

	/**
	 * Returns the localized title for fixed section types; FAVORITES and FAVORITES_EXT share one.
	 * Other types get "", and department and group headers use their own names instead.
	 */
	private String getTitle(int type) {
		switch (type) {
			case ContactInfoHeader.FAVORITES:
			case ContactInfoHeader.FAVORITES_EXT:
				return ClientSingleton.getInstance().getString("contacts_favorites");
			case ContactInfoHeader.MEMBERS:
				return ClientSingleton.getInstance().getString("contacts_users");
			case ContactInfoHeader.EXTERNALS:
				return ClientSingleton.getInstance().getString("contacts_extensions");
			case ContactInfoHeader.CONTACTS:
				return ClientSingleton.getInstance().getString("contacts_contacts");
			case ContactInfoHeader.MY_DEPARTMENT:
				return ClientSingleton.getInstance().getString("contact_title_my_department");
		}
		return "";
	}

}
