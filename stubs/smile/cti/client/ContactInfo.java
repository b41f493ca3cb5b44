// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user of the PBX, a personal contact, a feature code, a parking slot, a speed dial or BLF entry.
 * getState() is the presence state (-1/0 offline, 1 online, 3 busy, 4 at the desk, 6..8 busy variants),
 * getStatus() the membership status (0 none, 3 blocked, 4 approved: a phone-book contact is 4 with state -1, 16 own contact).
 */
public class ContactInfo implements Comparable<ContactInfo> {
    static final String USER = "user", PHONE = "phone", FEATURE = "feature", SLOT = "slot", SPEEDDIAL = "speeddial", BLF = "blf";

    /** A labelled value: a plain String, or a Map of parts for structured details. */
    public static class Detail implements Cloneable {
        private final String label;
        private Object value;
        private final boolean editable;
        final String kind;

        Detail(String kind, String label, Object value, boolean editable) {
            this.kind = kind;
            this.label = label;
            this.value = value;
            this.editable = editable;
        }

        public String getLabel() { return label; }
        public Object getValue() { return value; }
        public boolean isEditable() { return editable; }

        @Override
        public Detail clone() {
            try {
                return (Detail) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() { return label + "=" + value; }

        JSONObject toJson() {
            return new JSONObject().put("kind", kind).put("label", label).put("value", value == null ? "" : value).put("editable", editable);
        }

        static Detail fromJson(JSONObject o) {
            Object v = o.opt("value");
            if (v instanceof JSONObject) v = ((JSONObject) v).toMap();
            return new Detail(o.optString("kind", "text"), o.optString("label"), v, o.optBoolean("editable", true));
        }
    }

    private String userId = "";
    private String id = "";
    private String localId;
    private String globalId;
    private String ownerId = "";
    private String name = "";
    private String number = "";
    private String title;
    private String type = PHONE;
    private String speedDialNumber = "";
    private int state = -1;
    private int status;
    private int conferenceState;
    private boolean favorite;
    private boolean admin;
    private boolean avatar;
    private boolean emergency;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<Detail> userDetails = new CopyOnWriteArrayList<>();
    private final List<Detail> customDetails = new CopyOnWriteArrayList<>();
    private List<String> userTags = new ArrayList<>();
    private List<String> customTags = new ArrayList<>();
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private final List<ContactEventListener> listeners = new CopyOnWriteArrayList<>();

    public ContactInfo() {
    }

    public ContactInfo(String title) {
        this.title = title;
        this.name = title == null ? "" : title;
        this.userId = this.name; // a section header: the department header reads its department back by getUserID()
    }

    /** A new personal contact, not yet stored on the server. */
    public static ContactInfo createContact(String name) {
        ContactInfo c = new ContactInfo();
        c.name = name == null ? "" : name;
        c.type = PHONE;
        c.status = 4;
        return c;
    }

    @Override
    public int compareTo(ContactInfo o) {
        return String.valueOf(toString()).compareToIgnoreCase(String.valueOf(o.toString()));
    }

    @Override
    public String toString() {
        if (name != null && !name.isEmpty()) return name;
        if (number != null && !number.isEmpty()) return number;
        String phone = getPrimaryPhoneNumber();
        return phone.isEmpty() ? "Unknown" : phone;
    }

    public void addListener(ContactEventListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(ContactEventListener l) { listeners.remove(l); }
    public Collection<ContactEventListener> getContactEventListeners() { return new ArrayList<>(listeners); }

    public boolean canBeDeleted() { return !isUser() && !isFeature() && !isSlot(); }
    public boolean canMakeCalls() { return hasPhoneNumber() && !isEmergencyNumber() || isUser(); }
    public boolean canReceiveCalls() { return hasPhoneNumber(); }
    public boolean canReceiveVideoCalls() { return isUser() && state > 0; }
    public List<Activity> getActivities() { return activities; }
    public int getConferenceState() { return conferenceState; }

    public Detail getCustomDetail(String label) { return find(customDetails, label); }
    public List<Detail> getCustomDetails() { return customDetails; }
    public List<String> getCustomTags() { return customTags; }
    public void setCustomTags(List<String> tags) { customTags = tags == null ? new ArrayList<>() : new ArrayList<>(tags); }
    public List<String> getUserTags() { return userTags; }
    public void setUserTags(List<String> tags) { userTags = tags == null ? new ArrayList<>() : new ArrayList<>(tags); }

    public String getDescription() {
        Detail d = getDescriptionDetail();
        return d == null ? "" : String.valueOf(d.getValue());
    }

    public Detail getDescriptionDetail() {
        Detail d = find(userDetails, "About");
        return d != null ? d : find(customDetails, "About");
    }

    public List<Detail> getEmailDetails() { return byKind("email"); }
    public List<Detail> getPhoneDetails() { return byKind("phone"); }

    public String getGlobalId() { return globalId; }
    public String getId() { return id == null || id.isEmpty() ? userId : id; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getNumber() { return number; }
    public String getOwnerId() { return ownerId; }
    public String getTitle() { return title; }
    public String getSpeedDialNumber() { return speedDialNumber; }
    public String getUserID() { return userId; }
    public void setUserId(String userId) { this.userId = userId == null ? "" : userId; }

    public List<String> getPhoneNumbers() {
        List<String> list = new ArrayList<>();
        if (number != null && !number.isEmpty()) list.add(number);
        for (Detail d : getPhoneDetails()) {
            String v = String.valueOf(d.getValue());
            if (!v.isEmpty() && !list.contains(v)) list.add(v);
        }
        return list;
    }

    public List<String> getPhoneNumbersList() { return getPhoneNumbers(); }

    public String getPrimaryPhoneNumber() {
        List<String> list = getPhoneNumbers();
        return list.isEmpty() ? "" : list.get(0);
    }

    public Object getProperty(String key) { return properties.get(key); }
    public int getState() { return state; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public Detail getUserDetail(String label) { return find(userDetails, label); }
    public List<Detail> getUserDetails() { return userDetails; }

    public Object getUserDetailValue(String label) {
        Detail d = getUserDetail(label);
        return d == null ? null : d.getValue();
    }

    public boolean hasAvatar() { return avatar; }
    public boolean hasPhoneNumber() { return !getPhoneNumbers().isEmpty(); }
    public boolean isAdmin() { return admin; }
    public boolean isBlf() { return BLF.equals(type); }
    public boolean isBlocked() { return Boolean.TRUE.equals(properties.get("blocked")); }
    public boolean isCustomSpeedDial() { return SPEEDDIAL.equals(type); } // one the user added, not a lamp
    public boolean isEmergencyNumber() { return emergency; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public boolean isFeature() { return FEATURE.equals(type); }
    public boolean isPhone() { return PHONE.equals(type); }
    public boolean isSlot() { return SLOT.equals(type); }
    public boolean isSpeedDial() { return SPEEDDIAL.equals(type) || BLF.equals(type); }
    public boolean isUser() { return USER.equals(type); }
    public boolean isValid() { return !toString().isEmpty() && (isUser() || hasPhoneNumber()); }

    public void addCustomDetail(String label, String value) { customDetails.add(new Detail(kindOf(label), label, value, true)); }
    public void addUserDetail(String label, String value) { userDetails.add(new Detail(kindOf(label), label, value, true)); }
    public void removeCustomDetail(Detail d) { customDetails.remove(d); }
    public void removeUserDetail(Detail d) { userDetails.remove(d); }
    public void setCustomDetail(String label, String value) { set(customDetails, label, value); }
    public void setUserDetail(String label, String value) { set(userDetails, label, value); }

    private static String kindOf(String label) {
        String l = label == null ? "" : label.toLowerCase();
        if (l.contains("phone") || l.contains("mobile") || l.contains("fax")) return "phone";
        if (l.contains("mail")) return "email";
        return "text";
    }

    private static Detail find(List<Detail> list, String label) {
        for (Detail d : list) if (d.getLabel().equals(label)) return d;
        return null;
    }

    private static void set(List<Detail> list, String label, String value) {
        Detail d = find(list, label);
        if (d != null) list.set(list.indexOf(d), new Detail(d.kind, label, value, d.isEditable()));
        else list.add(new Detail(kindOf(label), label, value, true));
    }

    private List<Detail> byKind(String kind) {
        List<Detail> list = new ArrayList<>();
        for (Detail d : userDetails) if (kind.equals(d.kind)) list.add(d);
        for (Detail d : customDetails) if (kind.equals(d.kind)) list.add(d);
        return list;
    }

    // ---- kept in step with the server by ClientConnector

    String getType() { return type; }
    void setType(String type) { this.type = type; }
    void setNumber(String number) { this.number = number == null ? "" : number; }
    void setSpeedDialNumber(String n) { this.speedDialNumber = n; }
    void setState(int state) { this.state = state; }
    void setAvatar(boolean avatar) { this.avatar = avatar; }
    void putProperty(String key, Object value) { if (value == null) properties.remove(key); else properties.put(key, value); }
    List<ContactEventListener> listeners() { return listeners; }

    JSONObject toJson() {
        JSONObject o = new JSONObject().put("userId", userId).put("id", id == null ? "" : id).put("name", name)
                .put("number", number).put("type", type).put("state", state).put("status", status)
                .put("favorite", favorite).put("speedDialNumber", speedDialNumber).put("ownerId", ownerId)
                .put("localId", localId == null ? "" : localId).put("avatar", avatar)
                .put("userTags", new JSONArray(userTags)).put("customTags", new JSONArray(customTags));
        JSONArray ud = new JSONArray(), cd = new JSONArray();
        userDetails.forEach(d -> ud.put(d.toJson()));
        customDetails.forEach(d -> cd.put(d.toJson()));
        return o.put("userDetails", ud).put("customDetails", cd).put("properties", new JSONObject(properties));
    }

    /** Copies the server's view of a contact into this object (a reply and the event echoing it may come at once; the
     *  program reads the detail and activity lists meanwhile, so they are copy-on-write and never emptied on the way). */
    synchronized void update(JSONObject o) {
        userId = o.optString("userId", userId);
        id = o.optString("id", id);
        name = o.optString("name", name);
        number = o.optString("number", number);
        type = o.optString("type", type);
        state = o.optInt("state", state);
        status = o.optInt("status", status);
        conferenceState = o.optInt("conferenceState", conferenceState);
        favorite = o.optBoolean("favorite", favorite);
        admin = o.optBoolean("admin", admin);
        emergency = o.optBoolean("emergency", emergency);
        avatar = o.optBoolean("avatar", avatar);
        speedDialNumber = o.optString("speedDialNumber", speedDialNumber);
        ownerId = o.optString("ownerId", ownerId);
        String lid = o.optString("localId", "");
        if (!lid.isEmpty()) localId = lid;
        if (o.has("userDetails")) refill(userDetails, o.getJSONArray("userDetails"), Detail::fromJson);
        if (o.has("customDetails")) refill(customDetails, o.getJSONArray("customDetails"), Detail::fromJson);
        if (o.has("userTags")) userTags = strings(o.getJSONArray("userTags"));
        if (o.has("customTags")) customTags = strings(o.getJSONArray("customTags"));
        if (o.has("properties")) {
            properties.clear();
            properties.putAll(o.getJSONObject("properties").toMap());
        }
        if (o.has("activities")) refill(activities, o.getJSONArray("activities"), Activity::fromJson);
    }

    /** Puts the server's items in the place of the list's own, the new ones first: a reader never finds the list empty between. */
    private static <T> void refill(List<T> list, JSONArray a, java.util.function.Function<JSONObject, T> item) {
        int old = list.size();
        List<T> fresh = new ArrayList<>();
        a.forEach(x -> fresh.add(item.apply((JSONObject) x)));
        list.addAll(fresh);
        for (int i = 0; i < old; i++) list.remove(0);
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
}
