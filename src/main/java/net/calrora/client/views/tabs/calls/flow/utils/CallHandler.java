/*
 * Wraps a SessionInfo so a call can be listed under a date group: parties, last call, session id
 * and text are forwarded to the wrapped session, and the wrapper records which date key it belongs
 * to. The key is either passed in or derived from the last call's time through the client
 * singleton. Missed-call counts are fetched from the singleton on each request rather than stored.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import java.util.List;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Обёртка над {@link SessionInfo} для отображения в списке звонков.
 * Связывает сессию звонка с записью даты ({@link #dateSessionId}), к которой она принадлежит.
 */
public class CallHandler extends SessionInfo {

    private final SessionInfo sessionInfo;
    private final String dateSessionId;

    public CallHandler(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        // With no last call the time falls back to 0, so the key is whatever getDateWMonthString
        // gives for 0.
        this.dateSessionId = ClientSingleton.getInstance().getDateWMonthString(
                getLastCallTime(sessionInfo));
    }

    public CallHandler(SessionInfo sessionInfo, String dateSessionId) {
        this.sessionInfo = sessionInfo;
        this.dateSessionId = dateSessionId;
    }

    @Override
    public List<ContactInfo> getParties() {
        return sessionInfo.getParties();
    }

    @Override
    public String toString() {
        return sessionInfo.toString();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String getDateSessionId() {
        return dateSessionId;
    }

    @Override
    public MessageInfo getLastCall() {
        return sessionInfo.getLastCall();
    }

    public int getMissedCallsCount() {
        return (int) ClientSingleton.getInstance()
                .getMissedCallsCount(sessionInfo);
    }

    @Override
    public String getSessionId() {
        return sessionInfo.getSessionId();
    }

    private long getLastCallTime(SessionInfo sessionInfo) {
        if (sessionInfo.getLastCall() != null) {
            return sessionInfo.getLastCall().getTime();
        }
        return 0;
    }
}
