/*
 * A JavaFX pane that searches contacts, external and service contacts, calls and chats for the
 * current query and shows the hits as one virtualized vertical list. Each section is a header row
 * followed by its items. Query updates pushed through searchUpdated or updateServiceContacts pass
 * through a debounced RxJava subject and land in setInputText on the JavaFX thread. setInputText
 * gathers all sections through TimerExecutor and hands them to refreshList, which drops any result
 * whose tick is no longer lastTick. Header rows keep their items as children, so cells can
 * collapse or expand a section through removeCells and addCells on the shared dataInfoList.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.MyMessageInfo;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchCell;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.mainview.model.MainViewModel;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class TabSearchViewWithTextFlow extends AnchorPane implements ISearchSelectionItem {
    private final List<ContactInfo> contactsListResponse = new ArrayList<>();
    private SearchObject externalContactsHeader;
    /**
     * Backing list of the VirtualFlow, so every clear, add or remove here changes the rows on
     * screen; removeCells and addCells synchronize on it.
     */
    protected final ObservableList<SearchObject> dataInfoList = FXCollections.observableArrayList();
    protected VirtualFlow<SearchObject, ?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<SearchObject, ?>> scrollPane;
    /**
     * Stamp of the latest setInputText call; a search started under an older stamp is thrown away
     * in refreshList instead of overwriting newer results.
     */
    private long lastTick = System.currentTimeMillis();
    private final Supplier<String> supplier;
    private final MyAction myAction;

    private PublishSubject<String> updateObserver;
    private PublishSubject<List<ContactInfo>> updateServiceContactsObserver;
    private CompositeDisposable disposableUpdate;


    private TimerExecutor timerExecutor;
    /**
     * -1 means no scroll mode; any other value starts a 300 ms timer in the listener added by
     * addScrollPane, which sets it back to -1.
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(-1);
    private final INewMessagesNotification iNewMessagesNotification;
    /**
     * Only reset to zero by clearSearchList.
     */
    private int scrollCounter = 0;

    private SEARCH_MODE searchMode = SEARCH_MODE.ALL_LISTS;

    /**
     * Maps a MainViewModel tab constant to a mode; any tab not listed, including unknown values,
     * falls back to ALL_LISTS.
     */
    public void setSearchMode(int tab) {
        SEARCH_MODE mode = null;
        switch (tab) {
            case MainViewModel.TAB_CONTACT: {
                mode = SEARCH_MODE.LIST_OF_CONTACTS;
                break;
            }
            case MainViewModel.TAB_CONTACT_NA: {
                mode = SEARCH_MODE.LIST_OF_EXTERNAL_CONTACTS;
                break;
            }
            case MainViewModel.TAB_SESSION: {
                mode = SEARCH_MODE.LIST_OF_SESSIONS;
                break;
            }
            case MainViewModel.TAB_CALLS: {
                mode = SEARCH_MODE.LIST_OF_CALLS;
                break;
            }
            default: {
                mode = SEARCH_MODE.ALL_LISTS;
                break;
            }
        }
        this.searchMode = mode;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Search setSearchMode tab=" + tab + " searchMode=" + this.searchMode);
    }

    public SEARCH_MODE getSearchMode() {
        return this.searchMode;
    }

    /**
     * The observer is set up before the flow exists, and the cell factory hands this view to each
     * SearchCell as its ISearchSelectionItem.
     */
    public TabSearchViewWithTextFlow(Supplier<String> supplier, MyAction myAction, INewMessagesNotification iNewMessagesNotification) {
        super();
        this.supplier = supplier;
        this.myAction = myAction;
        this.iNewMessagesNotification = iNewMessagesNotification;
        initUpdateObserver();
        addScrollPane(item -> new SearchCell(item, this));
    }

    /**
     * isSendRequest is passed through to the connector's findInCalls and findInChats; debounced
     * updates always pass false.
     */
    public void setInputText(final String inputText, boolean isSendRequest) {
        // disposeTab nulls disposableUpdate, so the first query after disposal subscribes a fresh
        // debounced pipeline.
        if (disposableUpdate == null) {
            initUpdateObserver();
        }
        // The stamp is taken before branching, so an empty query also invalidates searches still
        // in flight: if "ab" was started under tick T1 and the text is then cleared under T2, the
        // "ab" result reaches refreshList with T1 != T2 and is dropped.
        lastTick = System.currentTimeMillis();
        final long tick = lastTick;
        if (inputText.isEmpty()) {
            clearSearchList();
        } else {
            // The sections are gathered in a fixed order, contacts, external contacts, calls, then
            // sessions; each one adds a header plus its items, a lone header when collapsed, or
            // nothing when it has no hits.
            TimerExecutor.getInstance().start(() -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Search setInputText=" + inputText + " searchMode=" + searchMode);
                List<SearchObject> list = new ArrayList<>();
                list.addAll(searchInContacts(SEARCH_MODE.LIST_OF_CONTACTS));
                list.addAll(searchInContacts(SEARCH_MODE.LIST_OF_EXTERNAL_CONTACTS));
                list.addAll(searchInCalls(isSendRequest));
                list.addAll(searchInSessions(isSendRequest));
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Search list=" + list.size());
                // Index 0 makes refreshList scroll the new list to its top and flag SCROLL_TO_TOP.
                refreshList(list, 0, tick);
            });
        }
    }

    private void clearSearchList() {
        dataInfoList.clear();
        scrollCounter = 0;
        clearFoundedLists();
    }

    /**
     * Runs empty, non-sending queries on the connector's call and chat finders; nothing happens
     * when no connector is present.
     */
    public void clearFoundedLists() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            clientConnector.findInCalls("", false);
            clientConnector.findInChats("", false);
        });
    }

    public void setHeadersCollapse() {
        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.getInstance().setProperty("searchContactsHeaderTag", false);
            ClientSingleton.getInstance().setProperty("searchSessionsHeaderTag", false);
            ClientSingleton.getInstance().setProperty("searchCallsHeaderTag", false);
        });

    }

    /**
     * Both shorter overloads use index 0 and the current lastTick, so their lists are dropped only
     * if another setInputText runs before the posted task.
     */
    private void refreshList(List<SearchObject> list) {
        refreshList(list, 0);
    }

    private void refreshList(List<SearchObject> list, int index) {
        refreshList(list, index, lastTick);
    }

    /**
     * The task goes through ClientSingleton.runLater, and the tick is checked inside it, so
     * staleness is judged when the task runs, not when it is posted.
     */
    private void refreshList(List<SearchObject> list, int index, long tick) {
        ClientSingleton.getInstance().runLater(() -> {
            if (tick != lastTick) {
                return;
            }
            // Index -1 swaps the rows in place with no fade and no scroll; any other index hides
            // the pane (opacity 0) while the rows are replaced and the flow repositions.
            if (index != -1) {
                setOpacity(0.0);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "list =" + list + " index = " + index);
            dataInfoList.clear();
            dataInfoList.addAll(list);
            if (index != -1) {
                // Scrolling waits 200 ms on the GUI thread after the rows change, so the flow can
                // lay out the new items first.
                TimerExecutor.getInstance().setMyAction(() -> {
                    try {
                        virtualFlow.showAsFirst(index);
                        virtualFlow.show(index);
                        if (index == 0) {
                            setLastScrollMode(TabBaseView.SCROLL_TO_TOP);
                        }
                    } catch (Throwable t) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error : search virtualFlow.resize dataInfoList dataInfoList.size() =" + dataInfoList.size() + " virtualFlow.visibleCells().size()=" + virtualFlow.visibleCells().size());
                    }
                    // The flow starts invisible in addScrollPane, so the first refresh with an
                    // index other than -1 is what makes it visible.
                    if (!virtualFlow.isVisible()) {
                        virtualFlow.setVisible(true);
                    }
                    setOpacity(1.0);
                }).startWithDelayInGUIThread(200);
            }
        });
    }

    /**
     * Cancels and forgets any pending reset timer before the new value is stored, so the listener
     * can start a fresh 300 ms timer for a new non -1 value.
     */
    public void setLastScrollMode(int lastScrollMode) {
        if (timerExecutor != null) {
            try {
                timerExecutor.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            timerExecutor = null;
        }
        this.lastScrollMode.set(lastScrollMode);
    }

    /**
     * Called on each change of the query; the debounce in initUpdateObserver folds a burst of
     * calls into one setInputText once input has been quiet for INPUT_TEXT_TICK ms.
     */
    public void searchUpdated() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "searchUpdated getInputText() =" + getInputText());
        updateObserver.onNext(getInputText());
    }

    /**
     * Takes the same debounced path as searchUpdated, so the whole result list is rebuilt from the
     * current query rather than from the list passed in.
     */
    public void updateServiceContacts(String serviceId, List<ContactInfo> list) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateServiceContacts getInputText() =" + getInputText() + " list = " + list.size());
        updateObserver.onNext(getInputText());
    }

    /**
     * Builds one contact section for the given mode. LIST_OF_CONTACTS keeps list members under the
     * "contacts_users" header, LIST_OF_EXTERNAL_CONTACTS keeps isListOfContacts entries under
     * "contacts_contacts" and adds service contacts, and any other mode accepts either kind under
     * the default title and header.
     */
    private List<SearchObject> searchInContacts(SEARCH_MODE searchMode) {
        List<ContactInfo> members;
        String searchTitle = "contacts_contacts";
        SearchObject.ITEM_MODE headerMode = SearchObject.ITEM_MODE.EXT_CONTACTS_HEADER;
        Predicate<ContactInfo> predicate;
        switch (searchMode) {
            case LIST_OF_CONTACTS: {
                predicate = contactInfo -> ClientSingleton.getInstance().isMemberOfList(contactInfo);
                searchTitle = "contacts_users";
                headerMode = SearchObject.ITEM_MODE.CONTACTS_HEADER;
                break;
            }
            case LIST_OF_EXTERNAL_CONTACTS: {
                predicate = contactInfo -> ClientSingleton.getInstance().isListOfContacts(contactInfo);
                break;
            }
            default: {
                predicate = contactInfo -> ClientSingleton.getInstance().isMemberOfList(contactInfo) || ClientSingleton.getInstance().isListOfContacts(contactInfo);
                break;
            }
        }
        // Duplicates are removed, feature entries are skipped, and each contact must match the
        // lowercased query through isContactInfoInTheList.
        members = ClientSingleton.getInstance().getContactInfoStream()
                .distinct()
                .filter(predicate)
                .filter(contactInfo -> !contactInfo.isFeature() && ClientSingleton.getInstance().isContactInfoInTheList(contactInfo, getInputText()))
                .collect(Collectors.toList());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "searchInContact getInputText() " + getInputText() + " members=" + members.size() + " searchTitle=" + searchTitle);

        List<SearchObject> list = members.stream().map(m -> new SearchObject(m, SearchObject.ITEM_MODE.CONTACT_ITEM)).collect(Collectors.toList());
        if (searchMode == SEARCH_MODE.LIST_OF_EXTERNAL_CONTACTS) {
            list.addAll(addServices().stream().map(m -> new SearchObject(m, SearchObject.ITEM_MODE.SERVICE_CONTACT_ITEM)).collect(Collectors.toList()));
        }
        // A section without hits returns an empty list, so no header row is shown for it.
        if (list.isEmpty()) {
            return new ArrayList<>();
        }

        // Sorted in SearchObject's natural order here; addItems then reverses it, so rows appear
        // in descending order under the header.
        Collections.sort(list);

        list = addItems(list, searchTitle, headerMode);
        // Element 0 is always the section header; setInputText builds the external section second,
        // so the field ends up holding that header.
        externalContactsHeader = list.get(0);
        return list;
    }

    /**
     * The connector's results are copied into a fresh list before they are processed.
     */
    private List<SearchObject> searchInCalls(boolean isSendRequest) {
        List<SessionInfo> calls = new ArrayList<>(ClientSingleton.getInstance().getClientConnector().get().findInCalls(getInputText(), isSendRequest));
        return collectCalls(calls);
    }

    /**
     * Turns every message of every found session into a CALL_ITEM labelled with its session, and
     * records the message ids so the local search below adds no second row for them.
     */
    private List<SearchObject> collectCalls(List<SessionInfo> calls) {
        List<SearchObject> messages = new ArrayList<>();
        List<String> sessagesIdList = new ArrayList<>();
        calls.forEach(s -> {
            messages.addAll(s.getMessages().stream()
                    .map(m -> {
                        sessagesIdList.add(m.getId());
                        SearchObject searchObject = new SearchObject(m, SearchObject.ITEM_MODE.CALL_ITEM);
                        searchObject.setSessionNameAndGroupMarker(s);
                        return searchObject;
                    })
                    .collect(Collectors.toList()));
        });

        /* Check on Local DB*/
        messages.addAll(searchLocalCalls(getInputText(), sessagesIdList));

        if (messages.isEmpty()) {
            return new ArrayList<>();
        }

        // Same ordering as contacts: sorted ascending, then reversed by addItems under the
        // "tab_calls" header; with no hits at all the section is left out.
        return addItems(messages.stream().sorted().collect(Collectors.toList()), "tab_calls", SearchObject.ITEM_MODE.CALLS_HEADER);
    }

    private List<SearchObject> searchInSessions(boolean isSendRequest) {
        List<SessionInfo> sessions = new ArrayList<>(ClientSingleton.getInstance().getClientConnector().get().findInChats(getInputText(), isSendRequest));

        return collectChats(sessions);
    }

    /**
     * Builds the chat section: one MESSAGE_ITEM per message in each found session, labelled from
     * the client's own copy of the session when it has one and from the search result otherwise.
     */
    private List<SearchObject> collectChats(List<SessionInfo> sessions) {
        List<SearchObject> list = new ArrayList<>();
        List<String> sessionInfoList = new ArrayList<>();
        sessions.forEach(s -> {
            if (!sessionInfoList.contains(s.getSessionId())) {
                sessionInfoList.add(s.getSessionId());
            }
            list.addAll(s.getMessages().stream().map(m -> {
                SearchObject searchObject = new SearchObject(m, SearchObject.ITEM_MODE.MESSAGE_ITEM);

                Optional<SessionInfo> optional = ClientSingleton.getInstance().getSessionInfo(s.getSessionId());
                if (optional.isPresent()) {
                    searchObject.setSessionNameAndGroupMarker(optional.get());
                } else {
                    searchObject.setSessionNameAndGroupMarker(s);
                }
                return searchObject;
            }).collect(Collectors.toList()));
        });
        // Sorting and then reversing gives the same descending order that addItems produces for
        // the other sections.
        Collections.sort(list);
        Collections.reverse(list);

        if (list.isEmpty()) {
            return list;
        }

        SearchObject searchObjectTitle = new SearchObject(ClientSingleton.getInstance().getString("tab_sessions"), SearchObject.ITEM_MODE.SESSIONS_HEADER);
        // The header gets a copy of the items without itself; addCells and removeCells later use
        // these children to expand or collapse the section.
        searchObjectTitle.setChildItems(new ArrayList<>(list));
        list.add(0, searchObjectTitle);

        // A collapsed header is returned alone, so its messages are not shown until addCells
        // inserts them.
        if (searchObjectTitle.isCollapse()) {
            list.clear();
            list.add(searchObjectTitle);
            return list;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "collectChats getInputText() getInputText() " + getInputText() + " findInCalls sessions = " + sessions.size() + " list=" + list.size());
        sessionInfoList.clear();

        return list;
    }


    /**
     * Creates the vertical VirtualFlow over dataInfoList with the given cell factory and wraps it
     * in a scroll pane with no horizontal bar and a vertical bar shown only when needed.
     */
    protected void addScrollPane(Function<SearchObject, Cell<SearchObject, Node>> cellFactory) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addScrollPane start ");
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

        virtualFlow = VirtualFlow.createVertical(dataInfoList, cellFactory);
        virtualFlow.setVisible(false);
        scrollPane = new VirtualizedScrollPane(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Only one reset timer exists at a time: it is created when the mode becomes something
        // other than -1 while none is pending. Example: setting SCROLL_TO_TOP starts it, and 300
        // ms later setLastScrollMode(-1) cancels and clears it; the listener ignores the change to
        // -1.
        lastScrollMode.addListener((observableValue, oldValue, newValue) -> {
            if (newValue.intValue() != -1) {
                if (timerExecutor == null) {
                    timerExecutor = TimerExecutor.getInstance();
                    timerExecutor.setMyAction(() -> {
                        setLastScrollMode(-1);
                    }).startWithDelay(300);
                }

            }
        });

        // Anchoring all four sides at 0 makes the scroll pane fill this pane.
        this.getChildren().add(scrollPane);
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 0.0);
        AnchorPane.setRightAnchor(scrollPane, 0.0);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addScrollPane done");
    }

    /**
     * Empties the rows and disposes the debounced subscription; updates pushed after this reach a
     * subject with no subscriber until setInputText subscribes again.
     */
    public void disposeTab() {
        try {
            dataInfoList.clear();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (disposableUpdate != null) {
            disposableUpdate.dispose();
            disposableUpdate.clear();
            disposableUpdate = null;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "disposeTab");
    }

    /**
     * Puts a header row, labelled from the title key, in front of the members in reverse order,
     * and gives it a copy of them as children. Example: [a, b, c] becomes [header, c, b, a], or
     * just [header] when the header reports collapsed. An empty input returns an empty list with
     * no header.
     */
    protected List<SearchObject> addItems(List<SearchObject> members, String title, SearchObject.ITEM_MODE itemMode) {
        SearchObject searchObject = new SearchObject(ClientSingleton.getInstance().getString(title), itemMode);
        List<SearchObject> tmpList = new ArrayList<>();

        for (SearchObject m : members) {
            tmpList.add(0, m);
        }

        if (!tmpList.isEmpty()) {
            searchObject.setChildItems(new ArrayList<>(tmpList));
            tmpList.add(0, searchObject);

            if (searchObject.isCollapse()) {

                List<SearchObject> list = new ArrayList<>();
                list.add(searchObject);
                return list;
            }
        }
        return tmpList;
    }

    /**
     * Marks the first and last entries FIRST and LAST, or a single entry SINGLE; middle entries
     * keep their style and an empty list is left alone.
     */
    public static void setItemsStyle(List<SearchObject> tmpList) {
        if (tmpList.isEmpty()) {
            return;
        }
        if (tmpList.size() == 1) {
            tmpList.get(0).setStyleMode(SearchObject.STYLE_MODE.SINGLE);
        } else {
            tmpList.get(0).setStyleMode(SearchObject.STYLE_MODE.FIRST);
            tmpList.get(tmpList.size() - 1).setStyleMode(SearchObject.STYLE_MODE.LAST);
        }
    }

    @Override
    public void onAction(Object item) {

    }

    @Override
    public String getInputText() {
        // The query is read from the notification source each time and lowercased, so every search
        // matches against lowercase text.
        return iNewMessagesNotification.getInputTextFromSearch().toLowerCase();
    }

    @Override
    public ReadOnlyDoubleProperty tabWidthProperty() {
        return this.widthProperty();
    }

    @Override
    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        // Re-dispatches a scroll event received by a cell on the flow itself.
        virtualFlow.fireEvent(scrollEvent);
    }

    /**
     * Collapses a section: each child of the header is removed from the rows by equals; the header
     * row stays.
     */
    @Override
    public void removeCells(SearchObject searchObject) {
        synchronized (dataInfoList) {
            List<?> list = searchObject.getChildItems();
            if (list.isEmpty()) {
                return;
            }
            for (Object o : list) {
                SearchObject search = (SearchObject) o;
                dataInfoList.remove(search);
            }
        }
    }

    /**
     * Expands a section: the header is found by id, and its children are inserted right after it
     * in their stored order, skipping any already shown. Example: header at index 2 with children
     * [x, y] puts x at 3 and y at 4. A skipped child does not move the insertion point.
     */
    @Override
    public void addCells(SearchObject searchObject) {
        synchronized (dataInfoList) {
            List<?> list = searchObject.getChildItems();
            if (list.isEmpty()) {
                return;
            }
            int index;
            for (index = 0; index < dataInfoList.size(); index++) {
                SearchObject search = dataInfoList.get(index);
                if (search.getId().equals(searchObject.getId())) {
                    break;
                }
            }

            for (Object o : list) {
                SearchObject search = (SearchObject) o;
                if (!dataInfoList.contains(search)) {
                    dataInfoList.add(++index, search);
                }
            }
        }
    }

    /**
     * Each call makes a new subject; an existing CompositeDisposable is reused, so disposeTab can
     * stop every subscription it holds with one dispose.
     */
    private void initUpdateObserver() {
        updateObserver = PublishSubject.create();
        if (disposableUpdate == null) {
            disposableUpdate = new CompositeDisposable();
        }
        // Debounce passes on only the last text after INPUT_TEXT_TICK ms of quiet, switchMap
        // passes it through unchanged, and observeOn moves the handling to the JavaFX thread,
        // where setInputText runs without sending a request and then myAction is executed.
        disposableUpdate.add(updateObserver
                .debounce(Constants.INPUT_TEXT_TICK, TimeUnit.MILLISECONDS)
                .doOnError(throwable -> throwable.printStackTrace())
                .switchMap(inputText -> {
                    return Observable.just(inputText);
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(inputText -> {
                            setInputText(inputText, false);
                            myAction.execute();
                        }
                        , throwable -> throwable.printStackTrace()
                )
        );
    }

    /**
     * Finds call entries in the calls the client holds itself, skipping ids the connector already
     * returned; the match is a plain substring test of the message content against the given text.
     */
    private List<SearchObject> searchLocalCalls(String inputText, List<String> messageIdList) {
        List<SessionInfo> calls = ClientSingleton.getInstance().getCalls();
        List<MessageInfo> members = new ArrayList<>();
        List<SearchObject> ret = new ArrayList<>();

        if (!calls.isEmpty()) {
            // message type 8 marks a call entry
            members = calls.stream()
                    .flatMap(ses -> ses.getMessages().stream())
                    .filter(msg -> {
                                return msg.getType() == 8 && !messageIdList.contains(msg.getId()) && msg.getContent().contains(inputText);
                            }
                    )
                    .collect(Collectors.toList());

            ret = members.stream()
                    .map(message -> {
                        // Each hit becomes a CALL_ITEM and is labelled with its session only when
                        // getSessionInfo finds that session.
                        MyMessageInfo myMessageInfo = new MyMessageInfo(message.getId(), message.getContent(), message.getType(), 8, message.getTime());
                        SearchObject searchObject = new SearchObject(message, SearchObject.ITEM_MODE.CALL_ITEM);
                        ClientSingleton.getInstance().getSessionInfo(message.getSessionId()).ifPresent(sessionInfo -> {
                            myMessageInfo.setMySessionId(sessionInfo.getSessionId());
                            searchObject.setSessionNameAndGroupMarker(sessionInfo);
                        });
                        return searchObject;
                    })
                    .collect(Collectors.toList());
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "searchLocalCalls ret" + ret.size());
        return ret;
    }

    /**
     * Collects contacts from every service the connector lists, querying each by its "serviceid"
     * entry with the lowercased query. Services whose lookup reports an exception or a null list
     * add nothing, and any exception stops the loop but keeps the contacts already gathered.
     */
    private List<ContactInfo> addServices() {
        List<ContactInfo> contacts = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                final List<?> list = clientConnector.getServices();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "addServices list=" + list.size());
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        final HashMap<String, String> pair = (HashMap<String, String>) list.get(i);
                        final String title = pair.get("name");
                        final String serviceId = pair.get("serviceid");
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "addServices title=" + title + " serviceId=" + serviceId);

                        MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance().getServiceContacts(serviceId, getInputText().toLowerCase());
                        if (!myPair.hasLastException()) {
                            if (myPair.getSecond() != null) {
                                contacts.addAll(myPair.getSecond());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return contacts;
    }

    /**
     * setSearchMode picks one of these from the tab; searchInContacts treats every mode other than
     * the two contact lists like ALL_LISTS.
     */
    public enum SEARCH_MODE {ALL_LISTS, LIST_OF_CONTACTS, LIST_OF_EXTERNAL_CONTACTS, LIST_OF_SESSIONS, LIST_OF_CALLS}
}
