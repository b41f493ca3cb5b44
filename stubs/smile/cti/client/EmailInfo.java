// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import org.json.JSONObject;

/** An e-mail (type 5); it opens as a file. */
public class EmailInfo extends FileInfo {
    private String from = "";
    private String subject = "";
    private String text = "";

    public String getFrom() { return from; }
    public String getSubject() { return subject; }
    public String getText() { return text; }

    @Override
    void update(JSONObject o, String ownUserId) {
        super.update(o, ownUserId);
        JSONObject e = o.optJSONObject("email");
        if (e != null) {
            from = e.optString("from");
            subject = e.optString("subject");
            text = e.optString("text");
        }
    }
}
