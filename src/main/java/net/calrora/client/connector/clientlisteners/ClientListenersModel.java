/*
 * Connects the client connector to the GUI. It attaches one shared session listener and one shared
 * contact listener to the connector's sessions and contacts, builds a line pane for each phone
 * line, and routes named intents to one of four scheduled observers. Routing uses two parallel
 * lists: the action list at index i names the intents served by the observer at index i, and any
 * intent not found goes to the default observer. The constructor calls initObservers, so routing
 * is ready before initListeners attaches listeners and sends INIT_OK. Old listeners are removed
 * before new ones are added, so running initialization again does not register them twice.
 */
package net.calrora.client.connector.clientlisteners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.listeners.ClientListener;
import net.calrora.client.connector.clientlisteners.listeners.ContactListener;
import net.calrora.client.connector.clientlisteners.listeners.SessionListener;
import net.calrora.client.connector.observer.ClientObserver;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.calls.audiocontrolls.ILineListener;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class ClientListenersModel {

    private ClientListener clientListener;
    private ContactListener contactListener;
    private SessionListener sessionListener;

    /**
     * Index of the default observer in observers. It is the fourth one added, "clientObserver",
     * and its action list is empty, so it only receives intents that no other list names.
     */
    private final int CLIENT_OBSERVER = 3;

    /**
     * Observable so that JavaFX views bound to it see the change when initLineInfoListeners
     * replaces the panes.
     */
    private final ObservableList<LineInfoPane> lineInfoPanes = FXCollections.observableArrayList();

    /**
     * Kept in step with observersActions: position i in that list holds the intents served by
     * observers.get(i). Both lists must be rebuilt together, as initObservers does, or every
     * intent would reach the wrong observer.
     */
    private final List<ClientObserver> observers = new ArrayList<>();
    private final List<List<String>> observersActions = new ArrayList<>();

    private final String TAG = getClass().getSimpleName();
    /**
     * Passed to startWithScheduled for every observer created in initObservers.
     */
    private final int notificationDelay = 200;

    public ClientListenersModel() {
        initObservers();
    }

    /**
     * Lazily create the client listener
     *
     * @return the client listener
     */
    public ClientListener initClientListener() {
        // Created on the first call only, and later calls return the same instance.
        // getCurrentState reads it, so this must run before that method.
        if (clientListener == null)
            clientListener = new ClientListener(this);
        return clientListener;
    }

    /**
     * Listener for call pane
     *
     * @param lineListener
     */
    public void initLineInfoListeners(ILineListener lineListener) {
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        // With no connector, the existing panes and their line registrations are left untouched.
        if (clientConnector.isEmpty()) {
            return;
        }
        List<LineInfo> lineInfoList = clientConnector.get().getLines();
        ClientSingleton.toLog(TAG, "initLineInfoListeners setListeners lines=" + lineInfoList);
        int currentViewPaneMode = 0;
        // The view mode falls back to 0 when the property is unset. The cast requires the stored
        // value to be an Integer.
        if (clientConnector.get().getProperty(Constants.CURRENT_VIEW_MODE) != null)
            currentViewPaneMode = (int) clientConnector.get().getProperty(Constants.CURRENT_VIEW_MODE);
        ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewPaneMode " + currentViewPaneMode);
        int count = 0;
        // Panes from earlier calls are unregistered from the lines and dropped before new panes are
        // added and registered.
        for (final LineInfo lineInfo : lineInfoList) {
            for (final LineInfoPane oldPane : lineInfoPanes) {
                lineInfo.removeLineEventListener(oldPane);
            }
        }
        lineInfoPanes.clear();
        for (final LineInfo lineInfo : lineInfoList) {
            ClientSingleton.toLog(TAG, "initLineInfoListeners lineiNFO: " + lineInfo + " lineInfo.getState()=" + lineInfo.getState());
            // Every pane shares the same lineListener and view mode but listens only to its own
            // line. For example, two lines give two panes, added in the order the connector lists
            // the lines.
            final LineInfoPane lineInfoPane = new LineInfoPane(lineInfo, lineListener, currentViewPaneMode);
            lineInfoPanes.add(lineInfoPane);
            lineInfo.addLineEventListener(lineInfoPane);
        }
        ClientSingleton.toLog(TAG, System.currentTimeMillis() + ": initLineInfoListeners done ");
    }

    public ObservableList<LineInfoPane> getLineInfoPanes() {
        return lineInfoPanes;
    }

    /**
     * Current state of client
     *
     * @return the current client state
     */
    public int getCurrentState() {
        // Throws NullPointerException if initClientListener has not been called yet, because
        // clientListener is still null.
        return clientListener.getCurrentClientState();
    }

    /**
     * add SessionListener  in each session
     *
     * @throws Exception
     */
    private void setSessionListeners() throws Exception {
        ClientSingleton.toLog(TAG, "setSessionListeners");
        // Created once and shared by every session that receives a listener below.
        if (sessionListener == null) {
            sessionListener = new SessionListener(this);
            ClientSingleton.toLog(TAG, "create sessionListener=" + sessionListener.hashCode());
        }
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        if (clientConnector.isEmpty())
            return;
        // An AtomicInteger is used because the lambda below cannot change a local int.
        AtomicInteger atomicInteger = new AtomicInteger();
        // Sessions with status 10 are skipped and get no listener. Each other session first loses
        // any SessionListener instance it holds, including ones from an earlier model, and then
        // gets the shared one.
        ClientSingleton.getInstance().getSessionInfoStream().
                filter(sessionInfo -> sessionInfo.getStatus() != 10)
                .forEach(sessionInfo -> {
                    for (Object sessionListener: sessionInfo.getSessionEventListeners()){
                        if (sessionListener instanceof SessionListener)
                            sessionInfo.removeSessionEventListener((SessionListener)sessionListener);
                    }
                    atomicInteger.addAndGet(1);
                    addSessionListener(sessionInfo);
                });
        ClientSingleton.toLog(TAG, "setSessionListeners initiated=" + atomicInteger);
        // The count reports how many sessions passed the status filter and were given the
        // listener.
        System.err.println("setSessionListeners initiated=" + atomicInteger);
    }

    /**
     * add Contact listener in each Contact
     *
     * @throws Exception
     */
    private void setContactListeners() throws Exception {
        ClientSingleton.toLog(TAG, "setContactListeners");
        if (contactListener == null) {
            contactListener = new ContactListener(this);
            ClientSingleton.toLog(TAG, "create contactListener=" + contactListener.hashCode());
        }
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        if (clientConnector.isEmpty())
            return;
        // Runs only after contactListener has been set above, so the listener added to each
        // contact is never null.
        iniContactsListeners();
    }

    private void iniContactsListeners() {
        AtomicInteger atomicInteger = new AtomicInteger();
        AtomicBoolean isHasError= new AtomicBoolean();
        // Without a connector nothing is attached, and the log line still reports a count of 0.
        ClientSingleton.getInstance().getClientConnector().ifPresent(cc -> {
            Iterator<ContactInfo> iterator = cc.getContactInfos();
            while (iterator.hasNext()) {
                ContactInfo contactInfo = iterator.next();
                // Contacts whose string form is null or empty are skipped entirely and receive no
                // listener.
                if (contactInfo.toString() == null || contactInfo.toString().isEmpty())
                    continue;
                // An error while removing old ContactListener instances is only recorded in
                // isHasError, and the shared listener is still added to that contact.
                try {
                    for (Object listener : contactInfo.getContactEventListeners()) {
                        if (listener instanceof ContactListener)
                            contactInfo.removeListener((ContactListener) listener);
                    }
                }catch(Exception ex){
                    isHasError.set(true);
                }
                atomicInteger.addAndGet(1);
                contactInfo.addListener(contactListener);
            }
        });
        ClientSingleton.toLog(TAG,  "setContactListeners initiated=" + atomicInteger + " isHasError = " + isHasError.get());
        System.err.println("setContactListeners initiated=" + atomicInteger + " isHasError = " + isHasError.get());
    }

    /**
     * Recreate observers and their action groups
     */
    public void initObservers() {
        // Clearing both lists first lets this method run again without stacking duplicate
        // observers or action lists.
        observers.clear();
        observersActions.clear();
        // The order of these four adds sets indices 0 to 3, and it must match the order of the
        // action lists added below.
        observers.add(ClientObserver.getInstance("chatMessageObserver").startWithScheduled(notificationDelay));
        observers.add(ClientObserver.getInstance("contactsMessageObserver").startWithScheduled(notificationDelay));
        observers.add(ClientObserver.getInstance("sessionsMessageObserver").startWithScheduled(notificationDelay));
        observers.add(ClientObserver.getInstance("clientObserver").startWithScheduled(notificationDelay));
//          chatMessage Actions
        observersActions.add(Arrays.asList(
                Constants.EDIT_MESSAGE,
                Constants.REMOVE_HIDEN_MESSAGE,
                Constants.REPAINT_CHAT_MESSAGE,
                IntentConstants.FILE_TRANSFER_STARTED,
                IntentConstants.FILE_TRANSFER_PROGRESS,
                IntentConstants.FILE_TRANSFER_ENDED
        ));
//          contactsActions
        observersActions.add(Arrays.asList(
                IntentConstants.CONTACT_STATUS_CHANGED,
                IntentConstants.CONTACT_IMAGE_LOAD,
                IntentConstants.CONTACT_ADDED,
                IntentConstants.CONTACT_STATE_CHANGED,
                IntentConstants.CONTACT_LIST_UPDATED,
                IntentConstants.CONTACT_IMAGE_CHANGED
        ));
//        sessionsActions
        observersActions.add(Arrays.asList(
                IntentConstants.ON_FOCUSED,
                IntentConstants.SESSION_IMAGE_LOAD,
                IntentConstants.SESSION_CREATED,
                IntentConstants.SESSION_REMOVED,
                IntentConstants.REMOVE_MESSAGE,
                Constants.CHECK_NEW_MESSAGES,
                Constants.OPEN_SESSION,
                Constants.OPEN_PROFILE,
                Constants.OPEN_PROFILE_EDITOR,
                "clearChatMessagePane",
                Constants.SEARCH_CALLS_EXT,
                Constants.SEARCH_SESSIONS_EXT
        ));
//        default observer
        observersActions.add(new ArrayList<>());
    }

    /**
     * Shut down all observers
     */
    public void shutDown() {
        for (final ClientObserver clientObserver : observers) {
            clientObserver.shutDown();
        }
    }

    /**
     * Init all Listeners and notify initializing is finished
     */
    public void initListeners() {
        // Each step has its own try, so a failure in session setup does not prevent contact setup.
        // INIT_OK is sent even if both steps fail.
        try {
            setSessionListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setContactListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // INIT_OK is not in any action list, so getObserver sends it to the default observer at
        // index 3. The bundle here is null.
        notifyMessage(IntentConstants.INIT_OK, null);
    }

    /**
     * Add the shared contact listener to a contact
     *
     * @param contactInfo
     */
    public void addContactListener(ContactInfo contactInfo) {
        // Adds the same shared instance that iniContactsListeners attaches, so
        // removeContactListener on the same contact detaches it.
        contactInfo.addListener(contactListener);
    }

    public void removeContactListener(ContactInfo contactInfo) {
        contactInfo.removeListener(contactListener);
    }

    public void addSessionListener(SessionInfo sessionInfo) {
        // Uses the shared sessionListener, which is set once setSessionListeners has run.
        sessionInfo.addSessionEventListener(sessionListener);
    }

    /**
     * Generate notification for particular observer
     *
     * @param intent
     * @param bundle
     */
    public void notifyMessage(String intent, Map<String, Object> bundle) {
        // The observer is chosen by the intent itself, so the caller never picks one directly.
        getObserver(intent).onNotifiedMessage(intent, bundle);
    }

    public void registerObserver(IGUIObservable observer, String[] actions) {
        // Each action is looked up on its own, so one GUI observer can be spread across several
        // ClientObservers. For example, {CONTACT_ADDED, SESSION_CREATED} registers it with
        // observers 1 and 2.
        for (final String action : actions) {
            getObserver(action).registerObserver(observer, action);
        }
    }

    public void removeObserver(IGUIObservable observer, String[] actions) {
        for (final String action : actions) {
            getObserver(action).removeObserver(observer, action);
        }
    }

    /**
     * get registered observer for particular intent
     *
     * @param intent
     * @return
     */
    private ClientObserver getObserver(String intent) {
        // Linear search in list order, where the first list containing the intent wins. For
        // example, FILE_TRANSFER_PROGRESS maps to index 0, and an unknown string such as "foo"
        // falls through to index 3.
        int i = 0;
        for (final List<String> actionList : observersActions) {
            if (actionList.contains(intent)) {
                return observers.get(i);
            }
            i++;
        }
        return observers.get(CLIENT_OBSERVER);
    }

    public void checkObserversStates() {
        // Calls checkForRunning on each of the four observers in routing order.
        for (final ClientObserver clientObserver : observers) {
            clientObserver.checkForRunning();
        }
    }

    /**
     * Release all observers
     */
    public void releaseAllObservers() {
        // Calls releaseAllObservers on each ClientObserver. The ClientObservers themselves stay in
        // the list.
        observers.forEach(ClientObserver::releaseAllObservers);
    }
}
