/*
 * Date-group header kept in the same SessionInfo list as calls, carrying a call count that callers
 * raise and lower themselves.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import javafx.scene.control.Label;

import smile.cti.client.SessionInfo;

public class CallDateHandler extends SessionInfo {

    private final String title;
    private final Label fx_lbDateTitle = new Label();

    private int callsCount = 0;

    public CallDateHandler(String title) {
        // The title becomes the session id, so a lookup by date key finds this header.
        this.setSessionId(title);
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    public void setCallsCount(int callsCount) {
        this.callsCount = callsCount;
    }

    public int getCallsCount() {
        return callsCount;
    }
}
