package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Turns the connector's client-wide events into the app's handlers: sign-in, own state, sessions and contacts.
 */
public class ClientListener implements ClientEventListener {

    private final ClientListenersModel clientListenersModel;
    private final String TAG = getClass().getSimpleName();
    private volatile int currentClientState = -1;
    /** Each session's parties, name, description and admins as last posted, to tell a change from other updates. */
    private final Map<String, String> sessionParties = new ConcurrentHashMap<>();

    public ClientListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    public int getCurrentClientState() {
        return currentClientState;
    }

    @Override
    public void registrationStateChanged(boolean registered, Map<String, Object> data) {
        ClientSingleton.toLog(TAG, "registrationStateChanged registered=" + registered + " data=" + data);
        if (registered) {
            ClientSingleton.getInstance().initListeners();
            ClientSingleton.getInstance().setChatWithTrunks();
            // After init() the app's own connection() opens the main window.
            if ("signIn".equals(data.get(IntentConstants.KEY_REGISTRATION_RESULT))) {
                ClientSingleton.getInstance().onRegistrationApp();
            }
        } else {
            Map<String, Object> map = new HashMap<>(data);
            map.put(Constants.THROW_MESSAGE, ClientSingleton.getInstance().getErrorMessage(
                    new Exception(String.valueOf(data.get("error"))), ClientSingleton.getInstance().getStringProperty("domain")));
            ClientSingleton.getInstance().onInitError(map);
        }
    }

    @Override
    public void clientStateChanged(int state) {
        currentClientState = state;
        mainViewModel().ifPresent(model -> model.clientStateChanged(state));
    }

    @Override
    public void sessionCreated(SessionInfo sessionInfo) {
        clientListenersModel.addSessionListener(sessionInfo);
        clientListenersModel.notifyMessage(IntentConstants.SESSION_CREATED, sessionData(sessionInfo));
    }

    @Override
    public void sessionUpdated(SessionInfo sessionInfo) {
        mainViewModel().ifPresent(model -> model.sessionUpdated(sessionInfo));
        String parties = sessionInfo.getParties() + sessionInfo.getName() + sessionInfo.getDescription() + sessionInfo.getAdmins();
        if (!parties.equals(sessionParties.put(sessionInfo.getSessionId(), parties))) {
            clientListenersModel.notifyMessage(IntentConstants.SESSION_PARTIES_LIST_CHANGED, sessionData(sessionInfo));
        }
    }

    @Override
    public void sessionRemoved(SessionInfo sessionInfo) {
        clientListenersModel.notifyMessage(IntentConstants.SESSION_REMOVED, sessionData(sessionInfo));
    }

    @Override
    public void contactAdded(ContactInfo contactInfo) {
        clientListenersModel.addContactListener(contactInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_CONTACT_INFO, contactInfo);
        clientListenersModel.notifyMessage(IntentConstants.CONTACT_ADDED, data);
    }

    @Override
    public void contactListsChanged() {
        clientListenersModel.notifyMessage(IntentConstants.CONTACT_LIST_UPDATED, new HashMap<>());
        mainViewModel().ifPresent(MainViewModel::contactGroupsListChanged);
    }

    private static Map<String, Object> sessionData(SessionInfo sessionInfo) {
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
        return data;
    }

    private static Optional<MainViewModel> mainViewModel() {
        return Optional.ofNullable(ClientSingleton.getInstance().getMainViewModel());
    }
}
