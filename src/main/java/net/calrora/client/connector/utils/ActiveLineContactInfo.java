/*
 * Wraps a LineInfo as a ContactInfo that keeps, from construction on, the line's text, its hash
 * code and the state and status of its first contact. The getters return these stored values, and
 * the state and status getters log each read.
 */
package net.calrora.client.connector.utils;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Helper class to store information for an active line.
 */
public class ActiveLineContactInfo extends ContactInfo {

    private final String name;
    private final int lineInfoHashCode;
    /**
     * State and status stay -1 when the line has no contacts or its first contact is null.
     */
    private int state = -1;
    private int status = -1;

    public ActiveLineContactInfo(LineInfo lineInfo) {
        this.name = lineInfo.toString();
        this.lineInfoHashCode = lineInfo.hashCode();
        // Only the first contact returned by the iterator is read; any further contacts are
        // ignored.
        if (lineInfo.getContacts().iterator().hasNext()) {
            ContactInfo contactInfo = lineInfo.getContacts().iterator().next();
            if (contactInfo != null) {
                // any state other than 3 or 4 is reported as 3
                this.state = (contactInfo.getState() != 3 && contactInfo.getState() != 4) ?
                        3 : contactInfo.getState();
                this.status = contactInfo.getStatus();
            }
        }
    }

    @Override
    public int getStatus() {
        // Logs on every call, so frequent polling adds a log line per read.
        ClientSingleton.toLog(getClass().getSimpleName(), "getStatus() = "+status);
        return status;
    }

    @Override
    public int getState() {
        ClientSingleton.toLog(getClass().getSimpleName(), "getState() = "+state);
        return state;
    }

    public int getLineInfoHashCode() {
        return lineInfoHashCode;
    }

    @Override
    public String toString() {
        return name;
    }
}
