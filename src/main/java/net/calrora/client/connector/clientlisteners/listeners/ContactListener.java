package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;

import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactInfo;

/**
 * Attached to every contact: turns presence, status, avatar and data changes into the app's contact actions.
 */
public class ContactListener implements ContactEventListener {

    private final ClientListenersModel clientListenersModel;

    public ContactListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    @Override
    public void stateChanged(ContactInfo contactInfo) {
        if (ClientSingleton.getInstance().getMainViewModel() != null) {
            ClientSingleton.getInstance().getMainViewModel().onContactInfoStateChanged(contactInfo);
        }
        notify(IntentConstants.CONTACT_STATE_CHANGED, contactInfo);
    }

    @Override
    public void statusChanged(ContactInfo contactInfo) {
        notify(IntentConstants.CONTACT_STATUS_CHANGED, contactInfo);
    }

    @Override
    public void avatarChanged(ContactInfo contactInfo) {
        ClientSingleton.getInstance().removeAvatar(ClientSingleton.getInstance().getUserID(contactInfo));
        notify(IntentConstants.CONTACT_IMAGE_LOAD, contactInfo);
        // the own picture, also when changed on another device: the menu's header redraws as after the profile editor's save
        if (isOwn(contactInfo)) {
            ClientSingleton.getInstance().doNotify(Constants.PROFILE_UPDATED);
        }
    }

    @Override
    public void dataChanged(ContactInfo contactInfo) {
        // the own name, also when saved on another device: the menu's header redraws as after the profile editor's save
        if (isOwn(contactInfo)) {
            ClientSingleton.getInstance().doNotify(Constants.PROFILE_UPDATED);
        } else {
            notify(IntentConstants.CONTACT_DATA_UPDATED, contactInfo);
        }
    }

    @Override
    public void contactRemoved(ContactInfo contactInfo) {
        contactInfo.removeListener(this);
        notify(IntentConstants.CONTACT_REMOVED, contactInfo);
    }

    /** The signed-in user's own contact. */
    private static boolean isOwn(ContactInfo contactInfo) {
        return ClientSingleton.getInstance().getClientConnector().filter(c -> c.getUserInfo(false) == contactInfo).isPresent();
    }

    private void notify(String action, ContactInfo contactInfo) {
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_CONTACT_INFO, contactInfo);
        clientListenersModel.notifyMessage(action, data);
    }
}
