package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * Attached to every session: hands its messages and events to the main view model.
 */
public class SessionListener implements SessionEventListener {

    private final ClientListenersModel clientListenersModel;

    public SessionListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    @Override
    public void sessionEvent(int event, SessionInfo sessionInfo) {
        // event 3: the session avatar was loaded
        if (event == 3) {
            ClientSingleton.getInstance().removeAvatar(sessionInfo.getSessionId());
            Map<String, Object> data = new HashMap<>();
            data.put(IntentConstants.SESSION_IMAGE_LOAD, true);
            data.put(IntentConstants.KEY_SESSION_EVENT, event);
            data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
            clientListenersModel.notifyMessage(IntentConstants.SESSION_IMAGE_LOAD, data);
        }
        // event 1: the session was renamed
        if (event == 1) {
            Map<String, Object> data = new HashMap<>();
            data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
            clientListenersModel.notifyMessage(IntentConstants.SESSION_PARTIES_NAME_CHANGED, data);
        }
        MainViewModel model = ClientSingleton.getInstance().getMainViewModel();
        if (model != null) {
            model.onSessionInfoEventReceived(sessionInfo, event);
        }
    }

    @Override
    public void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo) {
        MainViewModel model = ClientSingleton.getInstance().getMainViewModel();
        if (model == null) {
            return;
        }
        // An empty page: there is nothing older to load.
        if (messages.isEmpty()) {
            model.messagesNotLoaded(sessionInfo);
        } else {
            model.onMessagesLoaded(messages, sessionInfo);
        }
    }

    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MainViewModel model = ClientSingleton.getInstance().getMainViewModel();
        if (model != null) {
            model.onMessageReceived(sessionInfo, messageInfo);
        }
    }

    @Override
    public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MainViewModel model = ClientSingleton.getInstance().getMainViewModel();
        if (model != null) {
            model.onMessageUpdated(sessionInfo, messageInfo);
        }
    }

    @Override
    public void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MainViewModel model = ClientSingleton.getInstance().getMainViewModel();
        if (model != null) {
            model.onMessageRemoved(sessionInfo, messageInfo);
        }
    }
}
