// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One phone line of the client. States: 0 idle, 1 dialling out, 2 ringing in, 3 connected, 4 held by this side,
 * 5 connected in a conference, 8 disconnected, 16 held by the other side.
 */
public class LineInfo {
    private final String name;
    private volatile int state;
    private volatile int previousState;
    private String callId;
    private String partyName = "", partyNumber = "", callerName = "", calledName = "", connectedNumber = "";
    private String description = "";
    private boolean inbound, conference, recording, transcribing, video, external;
    private long connectionStartTimestamp;
    private SessionInfo sessionInfo;
    private Activity activity;
    /** Replaced whole, never changed in place: a reader on another thread never sees it half filled. */
    private volatile Set<ContactInfo> contacts = new LinkedHashSet<>();
    private final List<LineEventListener> listeners = new CopyOnWriteArrayList<>();

    LineInfo(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + (partyName.isEmpty() ? "" : " " + partyName);
    }

    public void addLineEventListener(LineEventListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeLineEventListener(LineEventListener l) { listeners.remove(l); }
    public Activity getActivity() { return activity; }
    public String getCallId() { return callId; }
    public String getCalledName() { return calledName; }
    public String getCallerName() { return callerName; }
    public String getConnectedNumber() { return connectedNumber; }
    public long getConnectionStartTimestamp() { return connectionStartTimestamp; }
    public long getConnectionTime() { return connectionStartTimestamp == 0 ? 0 : System.currentTimeMillis() - connectionStartTimestamp; }
    public Set<ContactInfo> getContacts() { return contacts; }
    public String getDescription() { return description; }
    public String getName() { return name; }
    public String getPartyName() { return partyName; }
    public String getPartyNumber() { return partyNumber; }
    public int getPreviousState() { return previousState; }
    public SessionInfo getSessionInfo() { return sessionInfo; }
    public int getState() { return state; }
    public boolean isConference() { return conference; }
    public boolean isExternal() { return external; }
    public boolean isInbound() { return inbound; }
    public boolean isRecording() { return recording; }
    public boolean isTranscribing() { return transcribing; }
    public boolean isVideoEnabled() { return video; }
    public void setVideo(boolean video) { this.video = video; }

    // ---- driven by ClientConnector from the server's call events

    boolean isFree() { return callId == null; }

    void setCall(String callId, boolean inbound, String callerName, String calledName) {
        this.callId = callId;
        this.inbound = inbound;
        this.callerName = callerName;
        this.calledName = calledName;
    }

    void setParty(String name, String number, Set<ContactInfo> contacts, SessionInfo session) {
        boolean changed = !number.equals(partyNumber) && !partyNumber.isEmpty();
        partyName = name;
        partyNumber = number;
        connectedNumber = number;
        this.contacts = new LinkedHashSet<>(contacts);
        sessionInfo = session;
        if (changed) listeners.forEach(l -> l.identityChanged(this));
    }

    void setConference(boolean conference) { this.conference = conference; }
    void setDescription(String description) { this.description = description; }
    void setActivity(Activity activity) { this.activity = activity; }

    void changeState(int newState) {
        if (newState == state) return;
        previousState = state;
        state = newState;
        if ((newState == 3 || newState == 5) && connectionStartTimestamp == 0) connectionStartTimestamp = System.currentTimeMillis();
        listeners.forEach(l -> l.stateChanged(this));
        if (newState == 0) clear();
    }

    void changeRecording(boolean on) {
        recording = on;
        listeners.forEach(l -> l.setRecording(this, on));
    }

    void changeTranscription(boolean on) {
        transcribing = on;
        listeners.forEach(l -> l.setTranscriptionState(this, on));
    }

    private void clear() {
        callId = null;
        partyName = partyNumber = callerName = calledName = connectedNumber = description = "";
        inbound = conference = recording = transcribing = video = false;
        connectionStartTimestamp = 0;
        contacts = new LinkedHashSet<>();
        sessionInfo = null;
        activity = null;
    }
}
