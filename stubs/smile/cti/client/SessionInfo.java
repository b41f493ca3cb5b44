// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A conversation: private (dialog type 0, one other party), or a group: a chat with several other parties, or a
 * group of dialog type 3 (the group editor's, which its members leave and return to). Status: -1 SMS chat with an outside party,
 * 0 active, 2 new/unread, 5 the contact left, 10 closed.
 */
public class SessionInfo implements Comparable<SessionInfo> {
    private String sessionId = "";
    private String name = "";
    /** The name the server last gave: the app sets its own new name on the session before it asks the server for it. */
    String serverName = "";
    private String description = "";
    private int dialogType;
    private int status;
    private int conferenceState;
    private boolean channel;
    private boolean external;
    private boolean avatar;
    private List<ContactInfo> parties = new ArrayList<>();
    private List<String> admins = new ArrayList<>();
    private final List<MessageInfo> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final List<SessionEventListener> listeners = new CopyOnWriteArrayList<>();

    public SessionInfo() {
    }

    @Override
    public int compareTo(SessionInfo o) {
        return Long.compare(o.lastTime(), lastTime());
    }

    private long lastTime() {
        MessageInfo m = getLastMessage();
        return m == null ? 0 : m.getTime();
    }

    @Override
    public String toString() {
        if (name != null && !name.isEmpty()) return name;
        StringBuilder sb = new StringBuilder();
        for (ContactInfo c : parties) sb.append(sb.length() == 0 ? "" : ", ").append(c);
        return sb.toString();
    }

    public void addSessionEventListener(SessionEventListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeSessionEventListener(SessionEventListener l) { listeners.remove(l); }
    public Collection<SessionEventListener> getSessionEventListeners() { return new ArrayList<>(listeners); }

    /** A chat with an outside party (external) takes SMS and MMS, not chat messages. */
    public boolean canChat() { return status != 5 && status != 10 && !isSlot() && !external; }
    public boolean canGroup() { return !isChannel(); }
    /** A group's call is a conference with its parties. */
    public boolean canMakeCall() { return parties.stream().anyMatch(ContactInfo::canReceiveCalls); }
    /** A group holds video as a meeting (ClientSingleton.canVideo); a dialog calls a user. */
    public boolean canMakeVideoCall() { return isGroup() ? !parties.isEmpty() : canMakeCall() && parties.get(0).isUser(); }
    public boolean canSMS() { return external; }
    public List<String> getAdmins() { return admins; }
    public void setAdmins(List<String> admins) { this.admins = admins == null ? new ArrayList<>() : new ArrayList<>(admins); }
    public int getConferenceState() { return conferenceState; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public int getDialogType() { return dialogType; }

    public MessageInfo getLastCall() {
        for (int i = messages.size() - 1; i >= 0; i--) if (messages.get(i).getType() == 8) return messages.get(i);
        return null;
    }

    /** The last call record with the given number. */
    public MessageInfo getLastCall(String number) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() == 8 && (number.equals(m.getCallCallerNumber()) || number.equals(m.getCallCalledNumber()))) return m;
        }
        return null;
    }

    public boolean isPublic() { return channel; }

    public MessageInfo getLastChatMessage() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() != 8 && m.getStatus() != -3) return m;
        }
        return null;
    }

    /** A copy of this session holding only its items that match: what a search returns. */
    SessionInfo withItems(java.util.function.Predicate<MessageInfo> match) {
        SessionInfo s = new SessionInfo();
        s.sessionId = sessionId; s.name = name; s.description = description; s.dialogType = dialogType; s.status = status;
        s.conferenceState = conferenceState; s.channel = channel; s.external = external; s.avatar = avatar;
        s.parties = parties; s.admins = admins; s.properties.putAll(properties);
        for (MessageInfo m : messages) if (match.test(m)) s.messages.add(m);
        return s;
    }

    public MessageInfo getLastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
    public List<MessageInfo> getMessages() { return messages; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public List<ContactInfo> getParties() { return parties; }

    public List<String> getPartyNumbers() {
        List<String> list = new ArrayList<>();
        for (ContactInfo c : parties) if (!c.getPrimaryPhoneNumber().isEmpty()) list.add(c.getPrimaryPhoneNumber());
        return list;
    }

    public Map<String, Object> getProperties() { return properties; }
    public Object getProperty(String key) { return properties.get(key); }
    public void setProperty(String key, Object value) { properties.put(key, value); }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public int getStatus() { return status; }
    public boolean hasAvatar() { return avatar; }
    public boolean isChannel() { return channel; }
    public boolean isExternal() { return external; }
    public boolean isGroup() { return dialogType == 3 || parties.size() > 1; }
    public boolean isSlot() { return !parties.isEmpty() && parties.get(0).isSlot(); }

    // ---- kept in step with the server by ClientConnector

    void setStatus(int status) { this.status = status; }
    void setAvatar(boolean avatar) { this.avatar = avatar; }
    List<SessionEventListener> listeners() { return listeners; }

    MessageInfo findMessage(String id) {
        for (MessageInfo m : messages) if (m.getId().equals(id)) return m;
        return null;
    }

    /** Adds a message in time order; false if it was already there. */
    boolean addMessage(MessageInfo m) {
        if (findMessage(m.getId()) != null) return false;
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).getTime() > m.getTime()) i--;
        messages.add(i, m);
        return true;
    }

    void update(JSONObject o, List<ContactInfo> parties) {
        sessionId = o.optString("id", sessionId);
        name = serverName = o.optString("name", name);
        description = o.optString("description", description);
        dialogType = o.optInt("dialogType", dialogType);
        channel = o.optBoolean("channel", channel);
        external = o.optBoolean("external", external);
        avatar = o.optBoolean("avatar", avatar);
        conferenceState = o.optInt("conferenceState", conferenceState);
        if (o.has("status")) status = o.getInt("status");
        if (o.has("admins")) admins = ContactInfo.strings(o.getJSONArray("admins"));
        if (o.has("properties")) properties.putAll(o.getJSONObject("properties").toMap());
        if (parties != null) this.parties = parties;
    }
}
