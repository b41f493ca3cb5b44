package net.calrora.client.jxbrowser.jitsi;

import java.util.Map;

/**
 * Callback interface for receiving Jitsi events.
 */
@FunctionalInterface
public interface JitsiEventListener {

    /**
     * Called when a Jitsi event is received.
     *
     * @param event the event that occurred
     * @param data  the raw data payload from the JitsiMeetExternalAPI event
     */
    void onEvent(JitsiEvent event, Map<String, Object> data);
}
