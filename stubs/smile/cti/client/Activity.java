// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import org.json.JSONObject;

/** A call activity (CRM record) attached to a call record and its line. */
public class Activity {
    private String id = "";
    private String messageId = "";
    private String subject = "";
    private String comment = "";
    private String ownerId = "";
    private String ownerName = "";
    private String serviceId = "";
    private String applicationUrl = "";
    private String file = "";
    private String type = "call";
    private long timestart;
    private int assignedDuration;

    public String getApplicationUrl() { return applicationUrl; }
    public int getAssignedDuration() { return assignedDuration; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getFile() { return file; }
    public String getId() { return id; }
    public String getMessageId() { return messageId; }
    public String getOwnerId() { return ownerId; }
    public String getOwnerName() { return ownerName; }
    public String getServiceId() { return serviceId; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public long getTimestart() { return timestart; }
    public String getType() { return type; }

    static Activity fromJson(JSONObject o) {
        if (o == null) return null;
        Activity a = new Activity();
        a.id = o.optString("id");
        a.messageId = o.optString("messageId");
        a.subject = o.optString("subject");
        a.comment = o.optString("comment");
        a.ownerId = o.optString("ownerId");
        a.ownerName = o.optString("ownerName");
        a.serviceId = o.optString("serviceId");
        a.applicationUrl = o.optString("applicationUrl");
        a.file = o.optString("file");
        a.type = o.optString("type", "call");
        a.timestart = o.optLong("timestart");
        a.assignedDuration = o.optInt("assignedDuration");
        return a;
    }

    JSONObject toJson() {
        return new JSONObject().put("id", id).put("messageId", messageId).put("subject", subject).put("comment", comment)
                .put("ownerId", ownerId).put("ownerName", ownerName).put("serviceId", serviceId)
                .put("applicationUrl", applicationUrl).put("file", file).put("type", type)
                .put("timestart", timestart).put("assignedDuration", assignedDuration);
    }
}
