package net.calrora.client.connector.observer;

import java.util.Map;

/**
 * <p>
 *     Interface to be implemented by all classes that need to be notified for some action
 * </p>
 */
public interface IGUIObservable {

    /**
     * Action to be taken when notified message is received from observer
     * @param action, message type
     * @param data, message payload
     */
    void onNotifiedMessage(String action, Map<String, Object> data);
}
