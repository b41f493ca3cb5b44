// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * One item of a session. Types: 2 file, 3 user added, 4 user removed, 5 e-mail, 8 call record (JSON content with
 * "caller" and "called"), 10 text, 14 typing, 20 SMS, 23 meeting. Status: -1 sending, -3 removed (the sender's copy),
 * own: 3 delivered, 4 read by all; received: 1 unread, 2 read; call records: 5 incoming, 6 outgoing, 12 missed.
 */
public class MessageInfo implements Comparable<MessageInfo> {
    private String id = "";
    private String sessionId = "";
    private String senderId = "";
    private String content = "";
    private int type = 10;
    private int status;
    private int code;
    private long time;
    private Activity activity;
    private MessageInfo repliedMessage;
    private final List<String> recepients = new ArrayList<>();
    // call record details (type 8)
    private String callCallerNumber = "", callCalledNumber = "", callPartyNumber = "", callForwardingNumber = "",
            callTransfereeNumber = "", callTrunkNumber = "", callTranscription = "", callCauseDescription = "";
    private int callCauseCode, callDuration;
    boolean own;

    public MessageInfo() {
    }

    @Override
    public int compareTo(MessageInfo o) {
        return Long.compare(getTime(), o.getTime());
    }

    @Override
    public String toString() {
        return "MessageInfo{" + id + ", type=" + type + ", status=" + status + ", " + content + "}";
    }

    public boolean canBeDeleted() { return own && status != -3; }
    public Activity getActivity() { return activity; }
    public String getCallCalledNumber() { return callCalledNumber; }
    public String getCallCallerNumber() { return callCallerNumber; }
    public int getCallCauseCode() { return callCauseCode; }
    public String getCallCauseDescription() { return callCauseDescription; }
    public int getCallDuration() { return callDuration; }
    public String getCallForwardingNumber() { return callForwardingNumber; }
    public String getCallPartyNumber() { return callPartyNumber; }
    public String getCallTranscription() { return callTranscription; }
    public String getCallTransfereeNumber() { return callTransfereeNumber; }
    public String getCallTrunkNumber() { return callTrunkNumber; }
    public int getCode() { return code; }
    public String getContent() { return content; }

    public void setContent(String content, int type) {
        this.content = content == null ? "" : content;
        this.type = type;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Collection<?> getRecepients() { return recepients; }
    public MessageInfo getRepliedMessage() { return repliedMessage; }
    public String getSenderId() { return senderId; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getType() { return type; }
    public String getTrunkId() { return callTrunkNumber; }

    /** Builds the right kind of item from the server's JSON; ownUserId decides the viewer's status. */
    static MessageInfo fromJson(JSONObject o, String ownUserId) {
        int type = o.optInt("type", 10);
        MessageInfo m = type == 5 ? new EmailInfo() : o.has("file") ? new FileInfo() : new MessageInfo();
        m.update(o, ownUserId);
        return m;
    }

    void update(JSONObject o, String ownUserId) {
        id = o.optString("id", id);
        sessionId = o.optString("sessionId", sessionId);
        senderId = o.optString("senderId", senderId);
        content = o.optString("content", content);
        type = o.optInt("type", type);
        code = o.optInt("code", code);
        time = o.optLong("time", time);
        own = senderId.equals(ownUserId);
        if (o.optBoolean("removed") && own) status = -3; // the other viewers' copies keep their read or unread status
        else if (type == 8) {
            JSONObject c = o.optJSONObject("call");
            if (c != null) {
                callCallerNumber = c.optString("caller");
                callCalledNumber = c.optString("called");
                callForwardingNumber = c.optString("forwarding");
                callTransfereeNumber = c.optString("transferee");
                callTranscription = c.optString("transcription");
                callCauseCode = c.optInt("cause");
                callCauseDescription = c.optString("causeText");
                callDuration = c.optInt("duration");
                callPartyNumber = c.optString("callerId").equals(ownUserId) ? callCalledNumber : callCallerNumber;
                boolean outgoing = c.optString("callerId").equals(ownUserId);
                boolean seen = o.optJSONArray("readBy") != null && o.getJSONArray("readBy").toList().contains(ownUserId);
                status = outgoing ? 6 : callDuration == 0 && !seen ? 12 : 5;
            }
        } else if (own) status = o.optBoolean("readByAll") ? 4 : 3;
        else status = o.optJSONArray("readBy") != null && o.getJSONArray("readBy").toList().contains(ownUserId) ? 2 : 1;
        if (o.has("activity")) activity = Activity.fromJson(o.getJSONObject("activity"));
        recepients.clear();
        recepients.addAll(ContactInfo.strings(o.optJSONArray("recepients")));
        if (o.optJSONObject("replied") != null) repliedMessage = fromJson(o.getJSONObject("replied"), ownUserId);
    }
}
