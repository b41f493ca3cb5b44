/*
 * Shows contacts as a virtualized list grouped under section headers, rebuilds that list on
 * request and fills service sections with contacts fetched in the background. setContactsList
 * recreates the header objects in headers and then calls updateList, which pushes the caller type
 * into a PublishSubject passed through ClientSingleton's debounceTime operator at 50 ms. Each
 * value that gets through flattens headers via UpdateLists.updateContactsList and checks the
 * result with compare; only a differing list replaces dataInfoList, on the JavaFX thread. Code
 * touching headers in setContactsList, the pipeline and addToList locks on this. Contact-added and
 * status-changed notifications drop the contact from service headers and then refresh.
 */
package net.calrora.client.views.tabs.contacts.flow;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;
import net.calrora.client.views.mainview.model.MainViewModel;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

public class TabContactsController extends TabBaseViewWithRemoveCells<ContactInfo> implements IGUIObservable,
		IContactsTabActions, ICellSelection {

	/**
	 * Section headers in display order; the flattened list follows this order. It is read by the
	 * cell factory callback, the update pipeline, search and the notification handler.
	 */
	private final List<ContactInfoHeader> headers = new ArrayList<>();
	/**
	 * Fetched service contacts keyed by header title, not service id, so that rebuilt service
	 * headers get their members back; the values are separate copies of the header lists.
	 */
	private final Map<String, List<ContactInfo>> servicesContacts = new HashMap<>();
	private AnchorPane anchorScrollPane;
	/**
	 * Stays null until the first updateListItems call, which uses it to decide whether
	 * updateObserver must still be created.
	 */
	private Disposable disposableUpdate;
	private final boolean isNewUnselect = false;
	private PublishSubject<Integer> updateObserver;
	/**
	 * Holds only the pipeline for the latest value that passes the debounce; it is cleared before
	 * each new one, so an older rebuild still running is disposed before it can call setAll.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();

	public TabContactsController(INewMessagesNotification iNewMessagesNotification, int tabType) {
		super(tabType, iNewMessagesNotification);

		// Pinning all four edges makes the main box fill the tab.
		AnchorPane.setTopAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setLeftAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setBottomAnchor(fx_bvMainBox, 0.0);
		AnchorPane.setRightAnchor(fx_bvMainBox, 0.0);

		getChildren().add(fx_bvMainBox);

		initObservable();

		getStylesheets().add(getClass().getResource("/extracss/myvirtualizedscroll.css").toExternalForm());

		// The first lambda makes a ContactInfoCell for each item. The second recomputes the
		// flattened list from headers, using the same call the update pipeline makes.
		setCellFactory(ContactInfoCell -> new ContactInfoCell(BaseCell.ITEM_MODE.AUTORIZED_CONTACT_ITEM, ContactInfoCell,
				TabContactsController.this, iNewMessagesNotification),
				calledFromAppTypes -> UpdateLists.updateContactsList(headers, getCurrentTab() == MainViewModel.TAB_CONTACT));

		addScrollPane();
	}

	@Override
	public void removeGroupHeader() {
		setGroupHeader(null);
	}

	public synchronized void setContactsList() {
		// The old header objects are emptied before being dropped; service headers regain their
		// members from servicesContacts in addServices.
		for (ContactInfoHeader contactInfoHeader : headers) {
			contactInfoHeader.clearMembers();
		}

		headers.clear();

		// Tab 1 shows favorites, users and extensions (types 0 to 2). Other tabs show favorites,
		// then one type-4 header per service, then the contacts section, which is type 1 with the
		// title from getTitle(ContactInfoHeader.CONTACTS).
		if (getCurrentTab() == MainViewModel.TAB_CONTACT) {
			headers.add(new ContactInfoHeader(true, ContactInfoHeader.FAVORITES, getTitle(ContactInfoHeader.FAVORITES)));

			headers.add(new ContactInfoHeader(true, ContactInfoHeader.MEMBERS, getTitle(ContactInfoHeader.MEMBERS)));

			headers.add(new ContactInfoHeader(true, ContactInfoHeader.EXTERNALS, getTitle(ContactInfoHeader.EXTERNALS)));
		} else {
			headers.add(new ContactInfoHeader(false, ContactInfoHeader.FAVORITES, getTitle(ContactInfoHeader.FAVORITES)));

			// Called between favorites and contacts so that service sections appear in that
			// position.
			addServices();

			headers.add(new ContactInfoHeader(false, ContactInfoHeader.MEMBERS, getTitle(ContactInfoHeader.CONTACTS)));
		}

		updateList();
	}

	private void addServices() {
		// With no connector present no service header is added. Any exception from getServices is
		// printed and swallowed, and the headers added so far stay.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				List<HashMap<String, String>> list = clientConnector.getServices();
				ClientSingleton.toLog(getClass().getSimpleName(), "addServices list=" + list);
				if (list != null && !list.isEmpty()) {
					String title, serviceId;
					for (int i = 0; i < list.size(); i++) {
						HashMap<String,String> pair = list.get(i);

						// Missing "name" or "serviceid" keys give a null title or id.
						title = pair.get("name");
						serviceId = pair.get("serviceid");

						ClientSingleton.toLog(getClass().getSimpleName(), "addServices title=" + title + " serviceId=" + serviceId);
						ContactInfoHeader contactInfo = new ContactInfoHeader(false, ContactInfoHeader.SERVICES, title);

						// A service whose header matches an existing one through equalsHeader is
						// skipped, so for duplicates the first service id is kept.
						Optional<ContactInfoHeader> optionalContactInfoHeader = headers.stream().
								filter(contactInfoHeader -> contactInfoHeader.equalsHeader(contactInfo)).findAny();

						if (!optionalContactInfoHeader.isPresent()) {
							contactInfo.setServiceId(serviceId);
							if (servicesContacts.containsKey(title)) {
								// A fresh copy keeps the cache apart from the header's own list.
								contactInfo.setMemberLists(new ArrayList<>(servicesContacts.get(title)));
							}
							headers.add(contactInfo);
						}
					}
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

	@Override
	public void updateList(int calledFromAppTypes) {
		updateListItems(calledFromAppTypes);
	}

	public void updateListItems(int calledFromAppTypes) {
		ClientSingleton.toLog(getClass().getSimpleName(), "updateList start");

		// The subject and its subscription are created on first use.
		if (disposableUpdate == null) {
			initUpdateObserver();
		}

		updateObserver.onNext(calledFromAppTypes);
	}

	private void initUpdateObserver() {
		updateObserver = PublishSubject.create();
		// Values that the debounceTime operator drops are logged together with the scheduler time
		// in milliseconds.
		disposableUpdate = updateObserver.compose(ClientSingleton.getInstance().debounceTime(50L, TimeUnit.MILLISECONDS, UpdateLists.scheduler,
						dropped -> ClientSingleton.toLog(getClass().getSimpleName(), "Update Dropped: " + dropped +
								" @ T=" + UpdateLists.scheduler.now(TimeUnit.MILLISECONDS)))).
						subscribe(value -> { disposables.clear(); disposables.add(Observable.just(value)
								.doOnError(getThrowableConsumer())
								.flatMap(calledFromAppTypes -> {
											List<ContactInfo> list;
											// Same monitor as setContactsList and addToList, so
											// headers is not rebuilt or given new members while it
											// is being flattened.
											synchronized (this) {
												list = UpdateLists.updateContactsList(headers,
														getCurrentTab() == MainViewModel.TAB_CONTACT);
											}

											boolean isEqual = compare(list);
											ClientSingleton.toLog(getClass().getSimpleName(), "updateList isEqual list=" + isEqual);
											// An unchanged list ends the chain without setAll, and
											// only the visible handles are refreshed.
											if (isEqual) {
												updateVisibleHandles();

												return Observable.empty();
											} else {
												return Observable.just(new Pair<>(calledFromAppTypes, list));
											}
								})
							   .doOnNext(this::onUpdateItemsList)
							   .observeOn(JavaFxScheduler.platform())
							   .subscribe(pair -> dataInfoList.setAll(pair.getValue()))); }
							   , getThrowableConsumer(),
										  () -> System.out.println("Done  @ T=" + UpdateLists.scheduler.now(TimeUnit.MILLISECONDS))
						);
	}

	@Override
	public List<ContactInfo> getListOnSearch(String filter) {
		// Flattens the members of every header in header order, leaving out the headers
		// themselves; a contact found in several sections appears once for each.
		List<ContactInfo> list = new ArrayList<>();
		headers.forEach(contactInfo -> list.addAll(contactInfo.getMemberLists()));

		return list.stream().filter(contactInfo -> ClientSingleton.getInstance().isContactInfoInTheList(contactInfo, filter))
				.collect(Collectors.toList());
	}

	private void initObservable() {
		String[] actions = {IntentConstants.CONTACT_ADDED, IntentConstants.CONTACT_STATUS_CHANGED};
		ClientSingleton.getInstance().addObserver(this, actions);
	}

	@Override
	public void onNotifiedMessage(String action, Map<String, Object> map) {
		// The contact comes from the "contactInfo" map entry. Only service headers lose it here,
		// and the refresh then rebuilds every section from headers.
		ContactInfo contactInfo = (ContactInfo) map.get("contactInfo");

		for (ContactInfoHeader contactInfoHeader : headers) {
			if (contactInfoHeader.getType() == ContactInfoHeader.SERVICES) {
				contactInfoHeader.removeMember(contactInfo);
			}
		}

		updateList();
	}

	public void updateHandler(String userId) {
		ContactCellView cell_new = getContactCell_New(userId);

		if (cell_new != null) {
			cell_new.update();
		}
	}

	/**
	 * Scans the whole list, keyed by user id or by the hashCode string when getUserID gives null;
	 * if several items match, the last one with a cell wins, and null is returned when none does.
	 */
	private ContactCellView getContactCell_New(String userId) {
		AtomicReference<ContactCellView> atomicReference = new AtomicReference<>();

		IntStream.range(0, dataInfoList.size()).forEach(index -> {
			ContactInfo contactInfo = dataInfoList.get(index);
			String _userId = ClientSingleton.getInstance().getUserID(contactInfo) == null ?
					String.valueOf(contactInfo.hashCode()) : ClientSingleton.getInstance().getUserID(contactInfo);

			if (userId.equals(_userId)) {
				Cell<?, ?> cell = virtualFlow.getCell(index);
				if (cell != null) {
					atomicReference.set((ContactCellView) cell.getNode());
				}
			}
		});

		return atomicReference.get();
	}

	/**
	 * Types without a case, such as service headers, get an empty title; service titles come from
	 * the service name instead.
	 */
	private String getTitle(int type) {
		String title = "";
		switch (type) {
			case ContactInfoHeader.FAVORITES -> title =
					ClientSingleton.getInstance().getString("contacts_favorites");
			case ContactInfoHeader.MEMBERS -> title =
					ClientSingleton.getInstance().getString("contacts_users");
			case ContactInfoHeader.EXTERNALS -> title =
					ClientSingleton.getInstance().getString("contacts_extensions");
			case ContactInfoHeader.CONTACTS -> title =
					ClientSingleton.getInstance().getString("contacts_contacts");
			default -> {
			}
		}
		return title;
	}

	@Override
	public void removeCells(ContactInfoHeader cih) {
		// Removes the first contiguous run equal to the header's member list. Example: with [H, a,
		// b, H2] and members [a, b] the section is 1 and indices 1 to 2 are removed; if the
		// members have changed since they were shown, nothing matches and nothing is removed.
		int section = Collections.indexOfSubList(dataInfoList, cih.getMemberLists());

		if (section != -1) {
			dataInfoList.subList(section, section + cih.getMemberLists().size()).clear();
		}
	}

	@Override
	public void addCells(ContactInfoHeader cih) {
		ClientSingleton.toLog(getClass().getSimpleName(), "addCells contactInfoHeader=" + cih.getTitle() + " list=" + cih.getMemberLists().size());
		// Service headers load their members on a pool thread behind a loading pane. Other headers
		// have their members inserted right after them: a header at index 3 gets them from index
		// 4.
		if (cih.getType() == ContactInfoHeader.SERVICES) {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
				ClientSingleton.getInstance().addLoadingPane(
						ClientSingleton.getInstance().getString("loading_contacts"));

				UpdateListThreadPoolManager.getInstance().execute(() -> {
					try {
						addToList(cih);
					} catch (RedirectionException rex) {
						rex.printStackTrace();
						ClientSingleton.getInstance().openWebBrowser(rex.getLocation());
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					ClientSingleton.getInstance().removeLoadingPane();
				});
			});
		} else {
			int section = Collections.indexOfSubList(dataInfoList, Collections.singletonList(cih));

			if (section != -1) {
				dataInfoList.addAll(section + 1, cih.getMemberLists());
			}
		}
	}

	private void test(ContactInfoHeader cih) {
		String location = "https://customer.example/oauth/authorizations/new?response_type=code&client_id=CLIENT_ID&redirect_uri=https://shell.example/services/Zendesk&scope=read%20write&state=STATE";

		ClientSingleton.getInstance().openWebBrowser(location);
	}

	private void addToList(ContactInfoHeader cih) throws Exception {
		// Called only from addCells inside ifPresent; get throws if no connector is present, and
		// addCells catches that.
		ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
		List<ContactInfo> list = clientConnector.getServiceContacts(cih.getServiceId());
		// Sorts by ContactInfo's natural ordering.
		Collections.sort(list);
		synchronized (this) {
			cih.setMemberLists(list);
			servicesContacts.put(cih.getTitle(), new ArrayList<>(list));
		}

		// dataInfoList is changed only on the FX thread, directly if already on it, otherwise via
		// runLater. If the header is no longer in the list nothing is inserted, but its members
		// and the cache keep the new data.
		if (Platform.isFxApplicationThread()) {
			int section = Collections.indexOfSubList(dataInfoList, Collections.singletonList(cih));
			if (section != -1) {
				dataInfoList.addAll(section + 1, cih.getMemberLists());
			}
		} else {
			Platform.runLater(() -> {
				int section = Collections.indexOfSubList(dataInfoList, Collections.singletonList(cih));
				if (section != -1) {
					dataInfoList.addAll(section + 1, cih.getMemberLists());
				}
			});
		}
	}

	public void clearServicesContactsState() {
		// Only visible cells are checked; for each visible service header the property named by
		// its title is set to true.
		IntStream.range(0, dataInfoList.size()).forEach(i -> virtualFlow.getCellIfVisible(i).ifPresent(
				itemCell -> {
					if (itemCell != null && itemCell.getNode() instanceof ContactHeaderCellView) {
						ContactHeaderCellView cell = (ContactHeaderCellView) itemCell.getNode();
						if (cell.getContactInfoHeader().getType() == ContactInfoHeader.SERVICES) {
							ClientSingleton.getInstance().setProperty(
									cell.getContactInfoHeader().getTitle(), true);
						}
					}
				}));
	}

	@Override
	public void addScrollPane() {
		// Removing the previous pane first keeps repeated calls from stacking panes and drops its
		// width binding.
		releaseScrollPane();

		anchorScrollPane = new AnchorPane();
		anchorScrollPane.prefWidthProperty().bind(widthProperty());

		super.addScrollPane(anchorScrollPane);

		VBox.setVgrow(anchorScrollPane, Priority.ALWAYS);
		fx_bvMainBox.getChildren().add(anchorScrollPane);
	}

	private void releaseScrollPane() {
		// The old pane is removed and unbound only when the main box has children.
		if (!fx_bvMainBox.getChildren().isEmpty()) {
			fx_bvMainBox.getChildren().remove(anchorScrollPane);

			if (anchorScrollPane != null) {
				anchorScrollPane.prefWidthProperty().unbind();
			}
		}
	}

	public void contactInfoRemoved(ContactInfo contactInfo) {
		// Removes every entry whose user id equals that of the given contact.
		dataInfoList.removeIf(ci -> ClientSingleton.getInstance().getUserID(contactInfo).
				equals(ClientSingleton.getInstance().getUserID(ci)));
	}

	public void setSelection(ContactInfo selectedContactInfo) {
		String selectedUserId = ClientSingleton.getInstance().getUserID(selectedContactInfo);

		// Only the visible range is checked; matching BaseCell nodes are styled as selected, and
		// other cells are left as they are.
		for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
			Optional<?> optional = virtualFlow.getCellIfVisible(i);

			if (optional.isPresent()) {
				Cell<?, ?> cell = (Cell<?, ?>) optional.get();

				if (cell.getNode() instanceof BaseCell) {
					BaseCell baseCell = (BaseCell) cell.getNode();
					ContactInfo contactInfo = baseCell.getContactInfo();
					if (contactInfo != null) {
						String userId = ClientSingleton.getInstance().getUserID(contactInfo);
						if (selectedUserId.equals(userId)) {
							baseCell.setSelectedCellStyle(true);
						}
					}
				}
			}
		}
	}
}
