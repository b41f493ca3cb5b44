// Stand-in for the PBX server behind the vendor's client library smile.cti.client (the server can't be had).
// A small in-memory server on the loopback interface: users from a data file (stubs/pbx-users.json), presence,
// contacts and contact lists, speed dial and BLF lamps (per user in the data file), blocked numbers, private and group
// chat sessions with messages and files, read/unread and typing marks, calls between users (ring, answer, hold/resume,
// blind and attended transfer, conference, also started from a group chat, drop, DTMF digits, recording and
// transcription flags, video flag, dialling out through a chosen trunk, park slots and pick-up, the own number
// reaching the voicemail box), call history (type-8 messages with their
// activity), the calls' recordings (WAV: silence with the DTMF tones heard while recording; there is no audio) and
// transcriptions (what was heard while transcribing: DTMF digits, hold and resume), the voicemail prompt, and SMS and
// MMS through the trunks that offer them (kept in the sender's chat with the number; there is no phone network), the
// other device a user is signed in on, and update files (a folder the data file names).
// Every change is sent to the signed-in clients it concerns.
// Protocol: one JSON object per line. Requests carry "op" and "rid"; the answer carries the same "rid" and "ok".
// Events carry "ev".
//
// Start: java -cp <classes>:<org.json jar> smile.cti.server.PbxServer [port] [users file]
// The port also comes from the setting smile.cti.server / SMILE_CTI_SERVER ("host:port"), default 5070.
package smile.cti.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class PbxServer {

    static final int DEFAULT_PORT = 5070;
    /** The callee of a call to the caller's own voicemail box. */
    static final String VOICEMAIL = "voicemail";

    /** One user of the PBX and what the server keeps for it. */
    static final class User {
        final String id, extension, email;
        String name, department;
        String password;
        int state = -1;
        /** What the others see of the user's calls: 0 free, 1 connected on a call, 2 connected in a conference. */
        int calling;
        String note = "";
        byte[] avatar;
        byte[] voicemailPrompt;
        final Set<String> tokens = new HashSet<>();
        final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        final Map<String, byte[]> contactAvatars = new HashMap<>();
        final Map<String, JSONObject> contactLists = new LinkedHashMap<>();
        final Map<String, JSONObject> speedDials = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Map<String, Integer> contactStatus = new HashMap<>();
        /** The ids of the colleagues and phone-book contacts this user marked favourite. */
        final Set<String> favorites = new HashSet<>();
        final JSONObject options = new JSONObject();
        JSONObject details = new JSONObject();
        final List<Conn> conns = new CopyOnWriteArrayList<>();

        User(JSONObject o) {
            id = o.getString("id");
            extension = o.getString("extension");
            password = o.getString("password");
            name = o.getString("name");
            department = o.optString("department");
            email = o.optString("email");
            details = o.optJSONObject("details") == null ? new JSONObject() : o.getJSONObject("details");
        }

        boolean online() { return !conns.isEmpty(); }
    }

    static final class Session {
        final String id;
        String name = "", description = "";
        int dialogType;
        /** A group (made with several parties or as dialog type 3): it has admins, and its members leave and return. */
        boolean group;
        /** 1 while a conference started from this chat has a connected call, else 0. */
        int conferenceState;
        final Set<String> parties = new LinkedHashSet<>();
        final Set<String> left = new LinkedHashSet<>();
        List<Object> admins = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        /** Per user: pinning, muting and the like are each party's own. */
        final Map<String, JSONObject> properties = new HashMap<>();
        byte[] avatar;

        Session(String id) { this.id = id; }
    }

    /** Text holding a web link: such messages carry code bit 8 (the chat's links filter). */
    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile("(?i)\\b(https?://|www\\.)\\S+");

    static final class Message {
        final JSONObject json;
        byte[] data;
        final Set<String> readBy = new HashSet<>();
        final Set<String> hiddenFor = new HashSet<>();
        final Set<String> starredBy = new HashSet<>();

        Message(JSONObject json) { this.json = json; }

        String id() { return json.getString("id"); }
    }

    static final class Call {
        final String id;
        String caller, callee;
        boolean ringing = true, ended, conference, recording, transcribing, video, outside;
        final Set<String> held = new HashSet<>();
        long created = System.currentTimeMillis(), connectedAt;
        String digits = "", transferee = "", forwarding = "", trunk = "", parkedAt;
        /** The chat a conference call was started from (null for other calls). */
        String session;
        int cause; // 0: ended normally after an answer
        JSONObject activity;
        /** What the recording and the transcription hold: when recording/transcribing began and ended, and the DTMF digits heard. */
        long recordingSince, recordedMs;
        final JSONArray conversation = new JSONArray();
        final List<long[]> tones = new ArrayList<>();

        Call(String id, String caller, String callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }

        String other(String uid) { return uid.equals(caller) ? callee : caller; }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final PrintWriter out;
        User user;
        String device = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(JSONObject o) {
            synchronized (out) {
                out.println(o);
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject req = new JSONObject(line);
                    JSONObject res;
                    // the reply goes out before the events of any later change (a snapshot after them would undo them)
                    synchronized (PbxServer.this) {
                        try {
                            res = handle(this, req);
                        } catch (RuntimeException e) {
                            res = fail(e.getMessage() == null ? e.toString() : e.getMessage());
                        }
                        send(res.put("rid", req.opt("rid")));
                    }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (PbxServer.this) {
                    signOut(this);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final String domain;
    private final JSONObject config;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    /** Park slot number -> the call parked there (null while the slot is free); recordings and transcriptions by name. */
    private final Map<String, Call> parked = new LinkedHashMap<>();
    private final Map<String, byte[]> recordings = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private ServerSocket serverSocket;
    /** The folder of the data file: the update folder is named relative to it. */
    private Path dataDir = Path.of("");

    public PbxServer(JSONObject config) {
        this.config = config;
        this.domain = config.getString("domain");
        for (Object o : config.getJSONArray("users")) {
            User u = new User((JSONObject) o);
            users.put(u.id, u);
        }
        JSONArray slots = config.optJSONArray("parkSlots");
        if (slots != null) for (Object o : slots) parked.put(String.valueOf(o), null);
        // Each user's BLF lamps (data file "blf": the numbers they watch), known by an id of their own.
        for (Object o : config.getJSONArray("users")) {
            User u = users.get(((JSONObject) o).getString("id"));
            JSONArray blf = ((JSONObject) o).optJSONArray("blf");
            if (blf != null) for (Object number : blf) {
                User target = resolve(String.valueOf(number));
                String id = "blf-" + u.id + "-" + number;
                u.speedDials.put(id, speedDial(u, id, String.valueOf(number), target == null ? String.valueOf(number) : target.name, "blf")
                        .put("state", target == null ? -1 : blfState(target)));
            }
        }
    }

    public static PbxServer fromFile(Path file) throws IOException {
        PbxServer server = new PbxServer(new JSONObject(Files.readString(file)));
        server.dataDir = file.toAbsolutePath().getParent();
        return server;
    }

    /** The files of the update folder (data file "updates", relative to the data file's folder); none without one. */
    private File[] updateFiles() {
        File[] files = config.optString("updates").isEmpty() ? null : dataDir.resolve(config.getString("updates")).toFile().listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Listens on the loopback interface; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    Thread ct = new Thread(c, "pbx-conn");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) System.err.println("PbxServer: " + e.getMessage());
                }
            }
        }, "pbx-accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        String setting = System.getProperty("smile.cti.server", System.getenv("SMILE_CTI_SERVER"));
        int port = DEFAULT_PORT;
        if (setting != null && setting.contains(":")) port = Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
        if (args.length > 0) port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : System.getProperty("smile.cti.server.users", "stubs/pbx-users.json"));
        PbxServer server = fromFile(file);
        int p = server.start(port);
        System.out.println("PBX stand-in for domain '" + server.domain + "' on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + p + " with " + server.users.size() + " users from " + file);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ helpers

    private String newId(String prefix) { return prefix + Long.toString(ids.incrementAndGet(), 36); }

    private static JSONObject ok() { return new JSONObject().put("ok", true); }

    private static JSONObject fail(String error) { return new JSONObject().put("ok", false).put("error", error); }

    private static byte[] decode(String s) { return s == null || s.isEmpty() ? null : Base64.getDecoder().decode(s); }

    private static String encode(byte[] b) { return b == null ? "" : Base64.getEncoder().encodeToString(b); }

    private void toUser(String uid, JSONObject event) {
        User u = users.get(uid);
        if (u != null) u.conns.forEach(c -> c.send(event));
    }

    private void toParties(Session s, JSONObject event) {
        s.parties.forEach(p -> toUser(p, event));
    }

    /**
     * A speed dial or BLF entry of u, dialled by the number it stands for (its speed-dial number). No contact (status 0):
     * kept off the contact tabs; its "dial" detail is that number (what a transfer to it and its lamp's notification dial).
     */
    private static JSONObject speedDial(User u, String id, String number, String name, String type) {
        return new JSONObject().put("id", id).put("userId", id).put("number", number).put("name", name).put("type", type)
                .put("status", 0).put("state", -1).put("speedDialNumber", number).put("ownerId", u.id)
                .put("userDetails", new JSONArray().put(detail("phone", "dial", number, false)));
    }

    /** A user by id or extension. */
    private User resolve(String number) {
        if (number == null) return null;
        User u = users.get(number);
        if (u != null) return u;
        for (User x : users.values()) if (x.extension.equals(number)) return x;
        return null;
    }

    private boolean blocks(User owner, User other) {
        // owner is null for a party that is no user: a phone-book contact or an outside number.
        return owner != null && (owner.blocked.contains(other.id) || owner.blocked.contains(other.extension));
    }

    /** A user as a contact seen by viewer. */
    private JSONObject contactOf(User u, User viewer) {
        JSONObject props = new JSONObject().put("extension", u.extension).put("ext", u.extension).put("department", u.department);
        boolean blocked = viewer != null && blocks(viewer, u);
        if (blocked) props.put("blocked", true);
        JSONArray details = new JSONArray()
                .put(detail("email", "Email", u.email, false))
                .put(detail("text", "Department", u.department, false));
        for (String k : u.details.keySet()) details.put(detail("text", k, u.details.optString(k), true));
        int status = blocked ? 3 : viewer == null ? 4 : viewer.contactStatus.getOrDefault(u.id, 4);
        return new JSONObject().put("userId", u.id).put("id", u.id).put("name", u.name).put("number", u.extension)
                .put("type", "user").put("state", viewer == null ? u.state : stateSeen(u)).put("status", status).put("avatar", u.avatar != null)
                .put("conferenceState", u.calling == 2 ? 1 : 0).put("favorite", viewer != null && viewer.favorites.contains(u.id))
                .put("properties", props).put("userDetails", details).put("customDetails", new JSONArray())
                .put("note", u.note);
    }

    private static JSONObject detail(String kind, String label, String value, boolean editable) {
        return new JSONObject().put("kind", kind).put("label", label).put("value", value == null ? "" : value).put("editable", editable);
    }

    private JSONArray contactsOf(User viewer) {
        JSONArray a = new JSONArray();
        for (User u : users.values()) if (u != viewer) a.put(contactOf(u, viewer));
        for (JSONObject c : viewer.contacts.values()) a.put(personal(viewer, c));
        for (JSONObject c : viewer.speedDials.values()) a.put(c);
        for (String slot : parked.keySet()) a.put(slotOf(slot));
        return a;
    }

    /** A park slot as a contact: state 8 while a call is parked there, 0 while it is free. */
    private JSONObject slotOf(String slot) {
        return new JSONObject().put("userId", "slot" + slot).put("id", "slot" + slot).put("name", "Park " + slot)
                .put("number", slot).put("type", "slot").put("state", parked.get(slot) == null ? 0 : 8).put("status", 4);
    }

    private void slotChanged(String slot) {
        for (User v : users.values()) if (v.online()) toUser(v.id, new JSONObject().put("ev", "contact").put("contact", slotOf(slot)));
    }

    private JSONObject personal(User owner, JSONObject c) {
        JSONObject props = c.optJSONObject("properties") == null ? new JSONObject() : c.getJSONObject("properties");
        String number = firstPhone(c);
        if (!number.isEmpty() && owner.blocked.contains(number)) {
            props.put("blocked", true);
            c.put("status", 3);
        } else {
            props.remove("blocked");
            if (c.optInt("status") == 3) c.put("status", 4);
        }
        return c.put("properties", props).put("favorite", owner.favorites.contains(c.optString("id")));
    }

    private static String firstPhone(JSONObject c) {
        if (!c.optString("number").isEmpty()) return c.optString("number");
        for (String key : new String[]{"userDetails", "customDetails"}) {
            JSONArray a = c.optJSONArray(key);
            if (a != null) for (Object o : a)
                if ("phone".equals(((JSONObject) o).optString("kind"))) return ((JSONObject) o).optString("value");
        }
        return "";
    }

    private JSONArray listsOf(User u) {
        JSONArray a = new JSONArray();
        u.contactLists.values().forEach(a::put);
        return a;
    }

    /** Presence, details or blocking of a user changed: every other signed-in user hears it. */
    /** A BLF lamp: 0 n/a while the user is offline, 4 off while free (online, at the desk), else on with the busy state. */
    private static int blfState(User u) {
        int seen = stateSeen(u);
        return u.state <= 0 ? 0 : seen == 1 || seen == 4 ? 4 : seen;
    }

    /** The state the others see: 7 (busy, in connect) while the signed-in user is connected on a call, else the chosen one; 0 (offline) while signed out, as -1 is a contact without presence. */
    private static int stateSeen(User u) {
        return u.state > 0 && u.calling > 0 ? 7 : Math.max(u.state, 0);
    }

    private void contactChanged(User u) {
        for (User v : users.values()) if (v != u && v.online()) toUser(v.id, new JSONObject().put("ev", "contact").put("contact", contactOf(u, v)));
        for (User v : users.values()) // the BLF entries that watch u take its state
            for (JSONObject sd : v.speedDials.values())
                if ("blf".equals(sd.optString("type")) && resolve(sd.optString("number")) == u && sd.optInt("state") != blfState(u))
                    toUser(v.id, new JSONObject().put("ev", "contact").put("contact", sd.put("state", blfState(u))));
        toUser(u.id, new JSONObject().put("ev", "contact").put("contact", contactOf(u, null)));
    }

    private JSONObject messageJson(Message m, String viewer) {
        JSONObject o = new JSONObject(m.json.toString());
        o.put("readBy", new JSONArray(m.readBy));
        if (m.starredBy.contains(viewer)) o.put("code", o.optInt("code") | 1);
        // code bit 2: the viewer is mentioned in it
        JSONArray named = m.json.optJSONArray("recepients");
        if (named != null && named.toList().contains(viewer)) o.put("code", o.optInt("code") | 2);
        Session s = sessions.get(m.json.getString("sessionId"));
        boolean all = s != null;
        if (s != null) for (String p : s.parties) if (!p.equals(m.json.getString("senderId")) && !m.readBy.contains(p)) all = false;
        o.put("readByAll", all);
        return o;
    }

    private JSONObject sessionJson(Session s, String viewer, boolean withMessages) {
        JSONObject o = new JSONObject().put("id", s.id).put("name", s.name).put("description", s.description)
                .put("dialogType", s.dialogType).put("conferenceState", s.conferenceState).put("parties", new JSONArray(s.parties)).put("external", !users.keySet().containsAll(s.parties)).put("admins", new JSONArray(s.admins))
                .put("avatar", s.avatar != null).put("properties", s.properties.getOrDefault(viewer, new JSONObject()));
        boolean unread = false;
        JSONArray ms = new JSONArray();
        for (Message m : s.messages) {
            if (m.hiddenFor.contains(viewer)) continue;
            if (!m.json.getString("senderId").equals(viewer) && !m.readBy.contains(viewer) && m.json.optInt("type") != 8) unread = true;
            if (withMessages) ms.put(messageJson(m, viewer));
        }
        // A group's status is the viewer's membership: 3 admin, 2 member, 5 left.
        if (s.group) o.put("status", s.left.contains(viewer) ? 5 : s.admins.contains(viewer) ? 3 : 2);
        // A chat with an outside party (a number, a phone-book contact) is an SMS chat: status -1.
        else o.put("status", s.left.contains(viewer) ? 5 : !users.keySet().containsAll(s.parties) ? -1 : unread ? 2 : 0);
        if (withMessages) o.put("messages", ms);
        return o;
    }

    private void sessionChanged(Session s) {
        for (String p : s.parties) toUser(p, new JSONObject().put("ev", "session").put("session", sessionJson(s, p, false)));
    }

    private void messageChanged(Session s, Message m) {
        for (String p : s.parties)
            if (!m.hiddenFor.contains(p)) toUser(p, new JSONObject().put("ev", "message").put("message", messageJson(m, p)));
    }

    private Session session(User u, JSONObject req, String key) {
        Session s = sessions.get(req.getString(key));
        if (s == null || !s.parties.contains(u.id)) throw new IllegalArgumentException("No such session");
        return s;
    }

    private Session privateSession(String a, String b) {
        for (Session s : sessions.values())
            if (!s.group && s.parties.size() == 2 && s.parties.contains(a) && s.parties.contains(b)) return s;
        Session s = new Session(newId("s"));
        s.parties.add(a);
        s.parties.add(b);
        sessions.put(s.id, s);
        sessionChanged(s);
        return s;
    }

    private Message addMessage(Session s, String sender, int type, String content) {
        Message m = new Message(new JSONObject().put("id", newId("m")).put("sessionId", s.id).put("senderId", sender)
                .put("type", type).put("content", content).put("time", System.currentTimeMillis()));
        m.readBy.add(sender);
        s.messages.add(m);
        return m;
    }

    // ------------------------------------------------------------------ requests

    JSONObject handle(Conn c, JSONObject req) {
        String op = req.getString("op");
        switch (op) {
            case "loginoptions":
                return ok().put("options", new JSONArray());
            case "authservice":
                return fail("No sign-in service " + req.optString("service") + " on this server");
            case "resetpassword": {
                if (!domainMatches(req.optString("domain"))) return fail("Forbidden: unknown domain");
                User u = resolve(req.optString("login"));
                if (u == null) return fail("Forbidden: unknown user");
                System.out.println("PbxServer: password reset asked for " + u.id + "; the administrator mails it to " + u.email);
                return ok().put("email", u.email);
            }
            case "signin":
                return signIn(c, req);
            default:
                break;
        }
        User u = c.user;
        if (u == null) return fail("Forbidden: not signed in");
        switch (op) {
            case "signout":
                if (!req.optBoolean("keepToken")) u.tokens.clear();
                signOut(c);
                return ok();
            case "snapshot":
                return snapshot(u);
            case "checkupdates": {
                // The files of the update folder this server offers that the client lacks or has in another size.
                JSONObject have = req.optJSONObject("files") == null ? new JSONObject() : req.getJSONObject("files");
                JSONArray newer = new JSONArray();
                for (File f : updateFiles()) if (have.optLong(f.getName(), -1) != f.length()) newer.put(f.getName());
                return ok().put("updates", newer);
            }
            case "getupdate":
                for (File f : updateFiles()) if (f.getName().equals(req.optString("name"))) return ok().put("data", encode(read(f.toPath())));
                return fail("No such update " + req.optString("name"));
            case "changepassword":
                if (!u.password.equals(req.getString("old"))) return fail("Forbidden: wrong password");
                u.password = req.getString("new");
                u.tokens.clear();
                return ok();
            case "setstate":
                u.state = req.getInt("state");
                u.note = req.optString("note");
                contactChanged(u);
                return ok();
            case "setuserinfo": {
                JSONObject contact = req.getJSONObject("contact");
                JSONObject details = new JSONObject();
                JSONArray ud = contact.optJSONArray("userDetails");
                if (ud != null) for (Object o : ud) {
                    JSONObject d = (JSONObject) o;
                    if (d.optBoolean("editable", true) && "text".equals(d.optString("kind"))) details.put(d.getString("label"), d.opt("value"));
                }
                // The profile's one Department line: saved without one, the user has none. A name saved empty keeps the one before.
                u.department = details.has("Department") ? String.valueOf(details.remove("Department")) : "";
                if (!contact.optString("name").isBlank()) u.name = contact.getString("name");
                u.details = details;
                contactChanged(u);
                return ok();
            }
            case "setoptions":
                JSONObject opts = req.getJSONObject("options");
                for (String k : opts.keySet()) u.options.put(k, opts.get(k));
                return ok();
            case "setcontact": {
                JSONObject contact = req.getJSONObject("contact");
                String id = contact.optString("id");
                if (id.isEmpty() || !u.contacts.containsKey(id)) id = newId("c");
                contact.put("id", id).put("userId", id).put("type", "phone").put("ownerId", u.id); // a stored contact is known by its own id
                if (contact.optInt("status") == 0 || contact.optInt("status") == 16) contact.put("status", 4); // a phone-book contact: approved, no presence
                if (contact.optBoolean("favorite")) u.favorites.add(id);
                else u.favorites.remove(id);
                u.contacts.put(id, contact);
                JSONObject seen = personal(u, contact);
                toUser(u.id, new JSONObject().put("ev", "contact").put("contact", seen));
                return ok().put("contact", seen);
            }
            case "deletecontact": {
                String id = req.getString("id");
                if (u.contacts.remove(id) == null) return fail("No such contact");
                toUser(u.id, new JSONObject().put("ev", "contactRemoved").put("id", id));
                return ok();
            }
            case "sharecontact": {
                JSONObject contact = u.contacts.get(req.getString("id"));
                if (contact == null) return fail("No such contact");
                for (User v : users.values()) if (v != u) v.contacts.putIfAbsent(contact.getString("id"), new JSONObject(contact.toString()));
                for (User v : users.values())
                    if (v != u) toUser(v.id, new JSONObject().put("ev", "contact").put("contact", personal(v, v.contacts.get(contact.getString("id")))));
                return ok();
            }
            case "setcontactstatus": {
                // Status 20 (the profile's star) marks a favourite of this user; the contact keeps its own status.
                String id = req.getString("id");
                int status = req.getInt("status");
                User other = users.get(id);
                if (other == null && !u.contacts.containsKey(id)) return fail("No such contact");
                if (status == 20 || req.optBoolean("favorite")) u.favorites.add(id);
                else u.favorites.remove(id);
                if (other != null) {
                    if (status != 20) u.contactStatus.put(other.id, status);
                    toUser(u.id, new JSONObject().put("ev", "contact").put("contact", contactOf(other, u)));
                } else {
                    JSONObject contact = u.contacts.get(id);
                    if (status != 20) contact.put("status", status);
                    toUser(u.id, new JSONObject().put("ev", "contact").put("contact", personal(u, contact)));
                }
                return ok();
            }
            case "block": {
                String number = req.getString("number");
                if (number.isEmpty()) return fail("No number to block");
                if (req.getBoolean("blocked")) u.blocked.add(number);
                else u.blocked.remove(number);
                User other = users.get(number);
                if (other != null) toUser(u.id, new JSONObject().put("ev", "contact").put("contact", contactOf(other, u)));
                for (JSONObject contact : u.contacts.values())
                    if (firstPhone(contact).equals(number)) toUser(u.id, new JSONObject().put("ev", "contact").put("contact", personal(u, contact)));
                return ok();
            }
            case "setspeeddial": {
                String number = req.getString("number");
                User target = resolve(number);
                String id = newId("d");
                JSONObject sd = speedDial(u, id, number, req.optString("name").isEmpty() && target != null ? target.name : req.optString("name"), "speeddial");
                u.speedDials.put(id, sd);
                toUser(u.id, new JSONObject().put("ev", "contact").put("contact", sd));
                return ok().put("contact", sd);
            }
            case "deletespeeddial": {
                String id = req.getString("id");
                if (u.speedDials.remove(id) == null) return fail("No such speed dial");
                toUser(u.id, new JSONObject().put("ev", "contactRemoved").put("id", id));
                return ok();
            }
            case "setcontactlist": {
                String id = req.optString("id");
                if (id.isEmpty()) id = newId("l");
                u.contactLists.values().removeIf(l -> l.getString("id").equals(req.optString("id")));
                u.contactLists.put(id, new JSONObject().put("id", id).put("name", req.getString("name")).put("members", req.getJSONArray("members")));
                toUser(u.id, new JSONObject().put("ev", "contactLists").put("contactLists", listsOf(u)));
                return ok().put("id", id);
            }
            case "deletecontactlist":
                if (u.contactLists.remove(req.getString("id")) == null) return fail("No such contact list");
                toUser(u.id, new JSONObject().put("ev", "contactLists").put("contactLists", listsOf(u)));
                return ok();
            case "activities": {
                JSONArray a = new JSONArray();
                User other = users.get(req.getString("id"));
                for (Session s : sessions.values())
                    if (s.parties.contains(u.id) && (other == null || s.parties.contains(other.id)))
                        for (Message m : s.messages) if (m.json.has("activity") && !m.hiddenFor.contains(u.id)) a.put(m.json.getJSONObject("activity"));
                return ok().put("activities", a);
            }
            case "updateactivity": {
                JSONObject act = req.getJSONObject("activity");
                for (Call call : calls.values())
                    if (call.activity != null && call.activity.optString("id").equals(act.optString("id")) && (u.id.equals(call.caller) || u.id.equals(call.callee))) {
                        call.activity.put("subject", act.optString("subject")).put("comment", act.optString("comment"));
                        push(call);
                        return ok();
                    }
                for (Session s : sessions.values())
                    for (Message m : s.messages)
                        if ((m.id().equals(act.optString("messageId")) || m.json.has("activity")
                                && m.json.getJSONObject("activity").optString("id").equals(act.optString("id"))) && s.parties.contains(u.id)) {
                            JSONObject old = m.json.getJSONObject("activity");
                            old.put("subject", act.optString("subject")).put("comment", act.optString("comment"));
                            messageChanged(s, m);
                            return ok();
                        }
                return fail("No such activity");
            }
            case "setavatar":
                return setAvatar(u, req);
            case "getavatar": {
                if (req.has("sessionId")) return ok().put("data", encode(session(u, req, "sessionId").avatar));
                User other = users.get(req.getString("userId"));
                return ok().put("data", other == null ? encode(u.contactAvatars.get(req.getString("userId"))) : encode(other.avatar));
            }
            case "servicecontacts":
                return fail("No service " + req.optString("serviceId") + " on this server");
            case "createsession":
                return createSession(u, req);
            case "updatesession":
                return updateSession(u, req);
            case "deletesession":
            case "leavesession": {
                Session gone = sessions.get(req.getString("id"));
                if (op.equals("deletesession") && gone != null && gone.left.remove(u.id)) { // a group left before: out of the list
                    toUser(u.id, new JSONObject().put("ev", "sessionRemoved").put("id", gone.id));
                    return ok();
                }
                Session s = session(u, req, "id");
                if (s.group) {
                    s.parties.remove(u.id);
                    if (op.equals("leavesession")) s.left.add(u.id);
                    addMessage(s, u.id, 4, ""); // one who leaves: an empty note (one an admin removes is named)
                    sessionChanged(s);
                    messageChanged(s, s.messages.get(s.messages.size() - 1));
                } else {
                    s.messages.forEach(m -> m.hiddenFor.add(u.id));
                }
                // Leaving keeps the group in the user's list, marked left (status 5), to return to; deleting drops it.
                toUser(u.id, op.equals("leavesession") ? new JSONObject().put("ev", "session").put("session", sessionJson(s, u.id, false))
                        : new JSONObject().put("ev", "sessionRemoved").put("id", s.id));
                return ok();
            }
            case "joinsession": {
                Session s = sessions.get(req.getString("id"));
                if (s == null || !s.group) return fail("No such group");
                s.parties.add(u.id);
                s.left.remove(u.id);
                Message m = addMessage(s, u.id, 3, u.name);
                sessionChanged(s);
                messageChanged(s, m);
                return ok().put("session", sessionJson(s, u.id, true));
            }
            case "sendmessage":
                return sendMessage(u, req);
            case "sendsms":
                return sendSms(u, req);
            case "typing": {
                Session s = session(u, req, "sessionId");
                for (String p : s.parties)
                    if (!p.equals(u.id)) toUser(p, new JSONObject().put("ev", "typing").put("sessionId", s.id).put("userId", u.id).put("typing", req.optBoolean("typing")));
                return ok();
            }
            case "updatemessage": {
                Session s = session(u, req, "sessionId");
                Message m = find(s, req.getString("id"));
                if (!m.json.getString("senderId").equals(u.id)) return fail("Forbidden: not the sender");
                m.json.put("content", req.getString("content")).put("code", m.json.optInt("code") | 256);
                messageChanged(s, m);
                return ok();
            }
            case "deletemessage": {
                Session s = session(u, req, "sessionId");
                Message m = find(s, req.getString("id"));
                if (!m.json.getString("senderId").equals(u.id)) return fail("Forbidden: not the sender");
                m.json.put("removed", true).put("content", "");
                m.data = null;
                messageChanged(s, m);
                return ok();
            }
            case "hidemessages": {
                Session s = session(u, req, "sessionId");
                for (Object id : req.getJSONArray("ids")) {
                    Message m = find(s, String.valueOf(id));
                    m.hiddenFor.add(u.id);
                    toUser(u.id, new JSONObject().put("ev", "messageRemoved").put("sessionId", s.id).put("id", m.id()));
                }
                return ok();
            }
            case "mark":
                return mark(u, req);
            case "star": {
                Session s = session(u, req, "sessionId");
                for (Object id : req.getJSONArray("ids")) {
                    Message m = find(s, String.valueOf(id));
                    if (req.optBoolean("star")) m.starredBy.add(u.id);
                    else m.starredBy.remove(u.id);
                    toUser(u.id, new JSONObject().put("ev", "message").put("message", messageJson(m, u.id)));
                }
                return ok();
            }
            case "messages": {
                Session s = session(u, req, "sessionId");
                JSONArray a = new JSONArray();
                for (Message m : s.messages) if (!m.hiddenFor.contains(u.id)) a.put(messageJson(m, u.id));
                return ok().put("messages", a);
            }
            case "removecalls": {
                String sid = req.optString("sessionId");
                for (Session s : sessions.values())
                    if (s.parties.contains(u.id) && (sid.isEmpty() || s.id.equals(sid)))
                        for (Message m : s.messages)
                            if (m.json.optInt("type") == 8 && m.hiddenFor.add(u.id))
                                toUser(u.id, new JSONObject().put("ev", "messageRemoved").put("sessionId", s.id).put("id", m.id()));
                return ok();
            }
            case "clearmissed":
                for (Session s : sessions.values())
                    if (s.parties.contains(u.id))
                        for (Message m : s.messages) if (m.json.optInt("type") == 8 && m.readBy.add(u.id)) messageChanged(s, m);
                return ok();
            case "getfile": {
                Session s = session(u, req, "sessionId");
                return ok().put("data", encode(find(s, req.getString("id")).data));
            }
            case "getrecord": {
                byte[] data = recordings.get(req.optString("name"));
                return data == null ? fail("No such record " + req.optString("name")) : ok().put("data", encode(data));
            }
            case "getvoicemail":
                return ok().put("data", encode(u.voicemailPrompt));
            case "setvoicemail":
                u.voicemailPrompt = decode(req.optString("data"));
                return ok();
            default:
                return handleCall(u, op, req);
        }
    }

    private boolean domainMatches(String address) {
        return address.equals(domain) || address.startsWith(domain + ".");
    }

    private JSONObject signIn(Conn c, JSONObject req) {
        if (!domainMatches(req.optString("domain"))) return fail("Forbidden: unknown domain " + req.optString("domain"));
        User u = null;
        if (req.has("token")) {
            for (User x : users.values()) if (x.tokens.contains(req.getString("token"))) u = x;
            if (u == null) return fail("Forbidden: sign-in expired");
        } else {
            u = resolve(req.optString("login"));
            if (u == null || !u.password.equals(req.optString("password"))) return fail("Forbidden: wrong login or password");
        }
        if (c.user != null && c.user != u) signOut(c);
        if (u.state <= 0) {
            u.state = 1;
            contactChanged(u);
        }
        c.user = u;
        c.device = req.optString("device") + (req.optString("terminal").isEmpty() ? "" : " [" + req.optString("terminal") + "]");
        if (!u.conns.contains(c)) u.conns.add(c);
        devicesChanged(u, c);
        String token = UUID.randomUUID().toString();
        u.tokens.add(token);
        return snapshot(u).put("token", token).put("connectedDevice", otherDevice(u, c));
    }

    /** The device of another signed-in connection of u than c, "" when there is none. */
    private static String otherDevice(User u, Conn c) {
        for (Conn o : u.conns) if (o != c) return o.device;
        return "";
    }

    /** Connection c of u signed in or out: u's other connections hear which other device is signed in. */
    private static void devicesChanged(User u, Conn c) {
        for (Conn o : u.conns) if (o != c) o.send(new JSONObject().put("ev", "connectedDevice").put("device", otherDevice(u, o)));
    }

    private JSONObject snapshot(User u) {
        JSONArray ss = new JSONArray();
        for (Session s : sessions.values()) if (s.parties.contains(u.id) || s.left.contains(u.id)) ss.put(sessionJson(s, u.id, true));
        return ok().put("user", contactOf(u, null)).put("contacts", contactsOf(u)).put("contactLists", listsOf(u))
                .put("sessions", ss).put("options", u.options)
                .put("capabilities", config.optJSONObject("capabilities") == null ? new JSONObject() : config.getJSONObject("capabilities"))
                .put("activitySubjects", config.optJSONArray("activitySubjects") == null ? new JSONArray() : config.getJSONArray("activitySubjects"))
                .put("trunks", config.optJSONArray("trunks") == null ? new JSONArray() : config.getJSONArray("trunks"))
                .put("customPages", config.optJSONArray("customPages") == null ? new JSONArray() : config.getJSONArray("customPages"))
                .put("contactLinks", config.optJSONArray("contactLinks") == null ? new JSONArray() : config.getJSONArray("contactLinks"))
                .put("meetingServices", config.optJSONArray("meetingServices") == null ? new JSONArray() : config.getJSONArray("meetingServices"));
    }

    private void signOut(Conn c) {
        User u = c.user;
        if (u == null) return;
        c.user = null;
        u.conns.remove(c);
        devicesChanged(u, c);
        if (!u.online()) {
            for (Call call : new ArrayList<>(calls.values()))
                if (u.id.equals(call.caller) || u.id.equals(call.callee)) endCall(call, call.ringing ? 18 : 0);
            u.state = -1;
            contactChanged(u);
        }
    }

    private JSONObject setAvatar(User u, JSONObject req) {
        byte[] data = decode(req.optString("data"));
        if (req.has("sessionId")) {
            Session s = session(u, req, "sessionId");
            s.avatar = data;
            for (String p : s.parties) toUser(p, new JSONObject().put("ev", "avatar").put("sessionId", s.id));
            return ok();
        }
        JSONObject contact = u.contacts.get(req.optString("userId"));
        if (contact != null) { // the picture of one of the user's own contacts
            if (data == null) u.contactAvatars.remove(contact.getString("id"));
            else u.contactAvatars.put(contact.getString("id"), data);
            contact.put("avatar", data != null);
            toUser(u.id, new JSONObject().put("ev", "contact").put("contact", personal(u, contact)));
            toUser(u.id, new JSONObject().put("ev", "avatar").put("userId", contact.getString("id")));
            return ok();
        }
        if (!u.id.equals(req.optString("userId"))) return fail("Forbidden: not your avatar");
        u.avatar = data;
        contactChanged(u);
        for (User v : users.values()) toUser(v.id, new JSONObject().put("ev", "avatar").put("userId", u.id));
        return ok();
    }

    private JSONObject createSession(User u, JSONObject req) {
        int dialogType = req.optInt("dialogType");
        List<String> parties = new ArrayList<>();
        for (Object o : req.getJSONArray("parties")) {
            User p = resolve(String.valueOf(o));
            // The other party of a private session may be one of the user's own contacts or an outside number.
            if (p == null && dialogType != 3 && (u.contacts.containsKey(String.valueOf(o)) || String.valueOf(o).matches("\\+?[0-9*#]+"))) {
                parties.add(String.valueOf(o));
                continue;
            }
            if (p == null) return fail("No such user " + o);
            if (p != u) parties.add(p.id);
        }
        if (parties.isEmpty() && dialogType != 3) return fail("No parties"); // a group may start with its creator alone
        Session s;
        if (dialogType != 3 && parties.size() == 1) {
            s = privateSession(u.id, parties.get(0));
        } else {
            s = new Session(newId("s"));
            s.dialogType = dialogType;
            s.group = true;
            s.name = req.optString("name");
            s.parties.add(u.id);
            s.parties.addAll(parties);
            s.admins.add(u.id);
            sessions.put(s.id, s);
            sessionChanged(s);
        }
        return ok().put("session", sessionJson(s, u.id, true));
    }

    private JSONObject updateSession(User u, JSONObject req) {
        Session s = session(u, req, "id");
        // A member who is no admin may still change the session's properties of their own (pin, mute).
        boolean ownOnly = s.name.equals(req.optString("name", s.name)) && s.description.equals(req.optString("description", s.description))
                && (req.optJSONArray("parties") == null || req.getJSONArray("parties").isEmpty())
                && (req.optJSONArray("admins") == null || req.getJSONArray("admins").isEmpty() || new JSONArray(s.admins).similar(req.getJSONArray("admins")));
        if (s.group && !s.admins.contains(u.id) && !ownOnly) return fail("Forbidden: not an admin");
        s.name = req.optString("name", s.name);
        s.description = req.optString("description", s.description);
        if (req.has("admins") && s.admins.contains(u.id)) { // the marks on the others are taken; whoever saves stays admin
            s.admins = req.getJSONArray("admins").toList();
            if (!s.admins.contains(u.id)) s.admins.add(0, u.id);
        }
        JSONObject props = req.optJSONObject("properties");
        if (props != null) for (String k : props.keySet()) s.properties.computeIfAbsent(u.id, x -> new JSONObject()).put(k, props.get(k));
        List<Message> notes = new ArrayList<>();
        if (req.optBoolean("replace") && s.group) {
            // The list names every member: the others leave (the one who asks stays).
            Set<String> keep = new HashSet<>(List.of(u.id));
            for (Object o : req.getJSONArray("parties")) {
                User p = resolve(String.valueOf(o));
                if (p != null) keep.add(p.id);
            }
            for (String p : new ArrayList<>(s.parties)) {
                if (keep.contains(p)) continue;
                s.parties.remove(p);
                s.left.add(p);
                notes.add(addMessage(s, u.id, 4, users.get(p).name));
                toUser(p, new JSONObject().put("ev", "session").put("session", sessionJson(s, p, false)));
            }
        }
        for (Object o : req.optJSONArray("parties") == null ? new JSONArray() : req.getJSONArray("parties")) {
            User p = resolve(String.valueOf(o));
            if (p == null || !s.group) continue;
            if (req.optBoolean("remove")) {
                if (s.parties.remove(p.id)) {
                    s.left.add(p.id);
                    notes.add(addMessage(s, u.id, 4, p.name));
                    toUser(p.id, new JSONObject().put("ev", "session").put("session", sessionJson(s, p.id, false)));
                }
            } else if (s.parties.add(p.id)) {
                s.left.remove(p.id);
                notes.add(addMessage(s, u.id, 3, p.name));
                toUser(p.id, new JSONObject().put("ev", "session").put("session", sessionJson(s, p.id, true)));
            }
        }
        sessionChanged(s);
        notes.forEach(m -> messageChanged(s, m));
        return ok();
    }

    private JSONObject sendMessage(User u, JSONObject req) {
        Session s = session(u, req, "sessionId");
        if (!s.group)
            for (String p : s.parties) if (!p.equals(u.id) && blocks(users.get(p), u)) return fail("Forbidden: blocked");
        int type = req.optInt("type", 10);
        // A meeting message (type 23) names a meeting service; the server opens a meeting room there and sends its address.
        Message m = addMessage(s, u.id, type, type == 23 ? req.optString("content") + "/" + newId("meeting") : req.optString("content"));
        m.json.put("code", req.optInt("code") | (LINK.matcher(m.json.optString("content")).find() ? 8 : 0));
        if (req.has("recepients")) m.json.put("recepients", req.getJSONArray("recepients"));
        if (!req.optString("replyTo").isEmpty()) {
            Message r = find(s, req.getString("replyTo"));
            m.json.put("replied", new JSONObject(r.json.toString()));
        }
        JSONObject f = req.optJSONObject("file");
        if (f != null) {
            m.data = decode(f.optString("data"));
            m.json.put("file", new JSONObject().put("name", f.optString("name")).put("size", m.data == null ? 0 : m.data.length)
                    .put("duration", f.optLong("duration")));
        }
        messageChanged(s, m);
        return ok().put("id", m.id());
    }

    /**
     * An SMS (text) or MMS (a file) to a number through one of the trunks offered for it: there is no phone network, so it
     * is kept as a type-20 message in the sender's chat (the given session, else the private session with the number);
     * a number of a user of this PBX also reaches that user, in the private session with the trunk's number.
     */
    private JSONObject sendSms(User u, JSONObject req) {
        String number = req.getString("number"), from = null;
        JSONObject f = req.optJSONObject("file");
        JSONArray trunks = config.optJSONArray("trunks");
        if (trunks != null) for (Object o : trunks)
            if (((JSONObject) o).optString("name").equals(req.optString("trunk")) && ((JSONObject) o).optBoolean(f == null ? "sms" : "mms"))
                from = ((JSONObject) o).optString("number");
        if (from == null) return fail("No " + (f == null ? "SMS" : "MMS") + " trunk " + req.optString("trunk"));
        Session s = req.optString("sessionId").isEmpty() ? privateSession(u.id, number) : session(u, req, "sessionId");
        JSONObject content = new JSONObject().put("from", from).put("number", number)
                .put(f == null ? "text" : "content", f == null ? req.optString("text") : f.optString("name"));
        Message m = addMessage(s, u.id, 20, content.toString());
        if (f != null) {
            m.data = decode(f.optString("data"));
            m.json.put("file", new JSONObject().put("name", f.optString("name")).put("size", m.data == null ? 0 : m.data.length));
        }
        messageChanged(s, m);
        User to = resolve(number);
        if (to != null && to != u && !s.parties.contains(to.id)) {
            Session r = privateSession(to.id, from);
            Message in = addMessage(r, from, 20, content.toString());
            in.data = m.data;
            if (m.json.has("file")) in.json.put("file", m.json.getJSONObject("file"));
            messageChanged(r, in);
        }
        return ok().put("id", m.id()).put("sessionId", s.id);
    }

    private JSONObject mark(User u, JSONObject req) {
        Session s = session(u, req, "sessionId");
        boolean read = req.optBoolean("read", true);
        Set<String> only = null;
        if (req.has("ids")) {
            only = new HashSet<>();
            for (Object o : req.getJSONArray("ids")) only.add(String.valueOf(o));
        }
        List<Message> changed = new ArrayList<>();
        for (Message m : s.messages) {
            if (only != null && !only.contains(m.id()) || m.json.getString("senderId").equals(u.id)) continue;
            if (read ? m.readBy.add(u.id) : m.readBy.remove(u.id)) changed.add(m);
        }
        if (only == null && !read && changed.isEmpty()) {
            for (int i = s.messages.size() - 1; i >= 0; i--) {
                Message m = s.messages.get(i);
                if (!m.json.getString("senderId").equals(u.id) && m.readBy.remove(u.id)) {
                    changed.add(m);
                    break;
                }
            }
        }
        changed.forEach(m -> messageChanged(s, m));
        // only a change is echoed: the chat pane marks read again on every session update
        if (!changed.isEmpty()) toUser(u.id, new JSONObject().put("ev", "session").put("session", sessionJson(s, u.id, false)));
        return ok();
    }

    private static Message find(Session s, String id) {
        for (Message m : s.messages) if (m.id().equals(id)) return m;
        throw new IllegalArgumentException("No such message");
    }

    // ------------------------------------------------------------------ calls

    /** Line state of the call as user uid sees it (the codes of smile.cti.client.LineInfo). */
    private static int stateFor(Call c, String uid) {
        if (c.ended) return 8;
        if (c.ringing) return uid.equals(c.caller) ? 1 : 2;
        if (c.held.contains(uid)) return 4;
        if (!c.held.isEmpty()) return 16;
        return c.conference ? 5 : 3;
    }

    private void push(Call c, String uid) {
        if (users.containsKey(uid)) toUser(uid, callEvent(c, uid));
        User u = users.get(uid);
        int calling = 0;
        if (u != null) for (Call o : calls.values())
            if (!o.ringing && (uid.equals(o.caller) || uid.equals(o.callee))) calling = Math.max(calling, o.conference ? 2 : 1);
        if (u != null && calling != u.calling) {
            u.calling = calling;
            contactChanged(u);
        }
        Session s = c.session == null ? null : sessions.get(c.session);
        int conference = 0;
        if (s != null) for (Call o : calls.values()) if (s.id.equals(o.session) && !o.ringing) conference = 1;
        if (s != null && conference != s.conferenceState) {
            s.conferenceState = conference;
            sessionChanged(s);
        }
    }

    private JSONObject callEvent(Call c, String uid) {
        User party = users.get(c.other(uid));
        User caller = users.get(c.caller), callee = users.get(c.callee);
        JSONObject e = new JSONObject().put("ev", "call").put("callId", c.id).put("state", stateFor(c, uid))
                .put("inbound", uid.equals(c.callee)).put("partyId", party == null ? "" : party.id)
                .put("partyName", party == null ? (c.parkedAt != null ? "Park " + c.parkedAt : VOICEMAIL.equals(c.callee) ? "Voicemail" : String.valueOf(c.other(uid))) : party.name)
                .put("partyNumber", party == null ? String.valueOf(c.other(uid)) : party.extension)
                .put("callerName", caller == null ? "" : caller.name)
                .put("calledName", !c.trunk.isEmpty() ? c.trunk : callee == null ? "" : callee.name)
                .put("conference", c.conference).put("recording", c.recording).put("transcribing", c.transcribing).put("video", c.video)
                .put("description", c.digits.isEmpty() ? "" : "DTMF " + c.digits);
        if (c.activity != null) e.put("activity", c.activity);
        if (c.session != null) e.put("sessionId", c.session);
        // the other parties of its conference, besides the line's own party
        Set<String> members = new LinkedHashSet<>();
        for (Call o : conferenceOf(c)) members.addAll(List.of(o.caller, o.callee));
        members.removeAll(List.of(c.caller, c.callee));
        return e.put("members", new JSONArray(members));
    }

    /** The other connected calls of c's conference: the conference calls that share a party with it. */
    private List<Call> conferenceOf(Call c) {
        List<Call> list = new ArrayList<>();
        if (c.conference) for (Call o : calls.values())
            if (o != c && o.conference && !o.ringing && List.of(o.caller, o.callee).stream().anyMatch(List.of(c.caller, c.callee)::contains)) list.add(o);
        return list;
    }

    private void push(Call c) {
        push(c, c.caller);
        push(c, c.callee);
        // the lines of its conference list its parties: they follow it as it joins and leaves
        for (Call o : conferenceOf(c)) {
            push(o, o.caller);
            push(o, o.callee);
        }
    }

    private Call call(User u, JSONObject req, String key) {
        Call c = calls.get(req.getString(key));
        if (c == null || !u.id.equals(c.caller) && !u.id.equals(c.callee)) throw new IllegalArgumentException("No such call");
        return c;
    }

    /** A new call from caller to number: the callee's line rings. */
    private Call dial(User caller, String number, boolean conference, String trunk, boolean video) {
        User callee = resolve(number);
        Call c = new Call(newId("c"), caller.id, callee == null ? null : callee.id);
        c.conference = conference;
        c.video = video;
        JSONArray trunks = config.optJSONArray("trunks");
        if (trunks != null) for (Object o : trunks)
            if (((JSONObject) o).optString("name").equals(trunk)) c.trunk = ((JSONObject) o).optString("number");
        if (callee == caller) {
            // The own number reaches the user's voicemail box, which answers at once.
            c.callee = VOICEMAIL;
            c.ringing = false;
            c.connectedAt = System.currentTimeMillis();
            calls.put(c.id, c);
            push(c, caller.id);
            return c;
        }
        if (callee == null && (trunks == null || trunks.isEmpty())) {
            c.callee = number;
            c.ended = true;
            push(c, caller.id);
            return c;
        }
        c.activity = new JSONObject().put("id", newId("a")).put("subject", "").put("comment", "").put("ownerId", caller.id)
                .put("ownerName", caller.name).put("timestart", c.created).put("type", "call");
        if (callee == null) {
            // No phone network: a number no user has goes out through the chosen trunk (else the first) and rings unanswered.
            c.callee = number;
            c.outside = true;
            if (c.trunk.isEmpty()) c.trunk = trunks.getJSONObject(0).optString("number");
            calls.put(c.id, c);
            push(c, caller.id);
            return c;
        }
        privateSession(caller.id, callee.id);
        calls.put(c.id, c);
        push(c, caller.id);
        if (blocks(callee, caller)) {
            endCall(c, 21);
        } else if (!callee.online()) {
            endCall(c, 20);
        } else {
            push(c, callee.id);
        }
        return c;
    }

    private void endCall(Call c, int cause) {
        if (c.ended && !calls.containsKey(c.id)) return;
        c.ended = true;
        c.cause = cause;
        List<Call> rest = conferenceOf(c);
        calls.remove(c.id);
        if (c.parkedAt != null) {
            parked.put(c.parkedAt, null);
            slotChanged(c.parkedAt);
        }
        if (c.recordingSince != 0) c.recordedMs += System.currentTimeMillis() - c.recordingSince;
        c.recordingSince = 0;
        push(c);
        for (Call o : rest) // a conference down to one other party is a plain connected call again
            if (conferenceOf(o).isEmpty()) {
                o.conference = false;
                push(o);
            }
        record(c);
    }

    /** A conference started from a chat: every other signed-in party of it rings on a conference call of its own. */
    private JSONObject conference(User u, Session s) {
        JSONArray ids = new JSONArray();
        for (String p : s.parties)
            if (!p.equals(u.id) && users.containsKey(p) && users.get(p).online()) {
                Call c = dial(u, p, true, "", false);
                c.session = s.id;
                push(c); // its line takes the chat
                ids.put(c.id);
            }
        return ids.isEmpty() ? fail("No one to call in " + s.name) : ok().put("callIds", ids);
    }

    /** Connects user u with the call parked in slot: the parked party's line leaves hold. */
    private JSONObject pickUp(User u, String slot) {
        Call c = parked.put(slot, null);
        c.parkedAt = null;
        c.callee = u.id;
        c.conference = false;
        c.held.clear();
        c.connectedAt = System.currentTimeMillis();
        privateSession(c.caller, u.id);
        push(c);
        slotChanged(slot);
        return ok().put("callId", c.id);
    }

    /** Milliseconds of the call's recording so far (its time line). */
    private static long recordedNow(Call c) {
        return c.recordedMs + (c.recordingSince == 0 ? 0 : System.currentTimeMillis() - c.recordingSince);
    }

    /** While transcribing, what is heard on the call goes into the call's transcription. */
    private void transcribe(Call c, User speaker, String text) {
        if (!c.transcribing) return;
        long since = c.connectedAt == 0 ? c.created : c.connectedAt;
        c.conversation.put(new JSONObject().put("start_time", (int) ((System.currentTimeMillis() - since) / 1000))
                .put("speaker", speaker.name).put("text", text));
    }

    /** The recording as a WAV file (8 kHz, 16 bit, mono): silence, with the DTMF tones heard while recording. */
    static byte[] recordingWav(long millis, List<long[]> tones) {
        int rate = 8000, samples = (int) (millis * rate / 1000);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        short[] pcm = new short[samples];
        String keys = "123A456B789C*0#D";
        int[] rows = {697, 770, 852, 941}, cols = {1209, 1336, 1477, 1633};
        for (long[] t : tones) {
            int k = keys.indexOf((char) t[1]), from = (int) (t[0] * rate / 1000);
            if (k < 0) continue;
            for (int i = from; i < Math.min(samples, from + rate / 10); i++) {
                double x = 2 * Math.PI * (i - from) / rate;
                pcm[i] = (short) (8000 * (Math.sin(rows[k / 4] * x) + Math.sin(cols[k % 4] * x)));
            }
        }
        for (short v : pcm) b.putShort(v);
        return b.array();
    }

    /** Puts the call record (type 8) into the private session of the two users. */
    private void record(Call c) {
        User caller = users.get(c.caller), callee = users.get(c.callee);
        if (caller == null || callee == null && !c.outside) return;
        String called = c.outside ? c.callee : callee.extension; // an outside call is kept in the chat with its number
        Session s = privateSession(caller.id, c.outside ? c.callee : callee.id);
        int duration = c.connectedAt == 0 ? 0 : (int) Math.max(1, (System.currentTimeMillis() - c.connectedAt) / 1000);
        JSONObject content = new JSONObject().put("caller", caller.extension).put("called", called).put("duration", duration);
        if (c.recordedMs > 0) content.put("file", "rec_" + c.id + ".wav");
        Message m = addMessage(s, caller.id, 8, content.toString());
        m.json.put("time", c.created);
        m.json.put("call", new JSONObject().put("caller", caller.extension).put("called", called).put("callerId", caller.id)
                .put("duration", duration).put("cause", c.cause).put("transferee", c.transferee).put("forwarding", c.forwarding)
                .put("digits", c.digits).put("recorded", c.recordedMs > 0));
        if (c.recordedMs > 0) {
            recordings.put("rec_" + c.id + ".wav", recordingWav(c.recordedMs, c.tones));
            if (c.activity != null) c.activity.put("file", "rec_" + c.id + ".wav");
        }
        if (!c.conversation.isEmpty() || c.transcribing) {
            recordings.put("tr_" + c.id + ".json", new JSONObject().put("conversation", c.conversation).toString().getBytes(StandardCharsets.UTF_8));
            m.json.getJSONObject("call").put("transcription", "tr_" + c.id + ".json");
        }
        JSONObject activity = c.activity != null ? c.activity : new JSONObject().put("id", newId("a")).put("subject", "")
                .put("comment", "").put("ownerId", caller.id).put("ownerName", caller.name).put("timestart", c.created).put("type", "call");
        m.json.put("activity", new JSONObject(activity.toString()).put("messageId", m.id()).put("assignedDuration", duration));
        messageChanged(s, m);
    }

    private JSONObject handleCall(User u, String op, JSONObject req) {
        switch (op) {
            case "makecall": {
                if (!req.optString("sessionId").isEmpty()) return conference(u, session(u, req, "sessionId"));
                if (parked.get(req.getString("number")) != null) return pickUp(u, req.getString("number"));
                Call c = dial(u, req.getString("number"), false, req.optString("trunk"), req.optBoolean("video"));
                return c.ended && c.activity == null ? fail("No such number " + req.getString("number")) : ok().put("callId", c.id);
            }
            case "answer": {
                Call c = call(u, req, "callId");
                if (!c.ringing || !u.id.equals(c.callee)) return fail("Not ringing");
                c.ringing = false;
                c.connectedAt = System.currentTimeMillis();
                push(c);
                // A participant added to a conference joins the caller's other connected calls.
                if (c.conference) for (Call o : calls.values())
                    if (o != c && !o.ringing && (c.caller.equals(o.caller) || c.caller.equals(o.callee))) {
                        o.conference = true;
                        o.held.clear();
                        push(o);
                    }
                return ok();
            }
            case "hold":
            case "resume": {
                Call c = call(u, req, "callId");
                if (c.ringing) return fail("Not connected");
                if (op.equals("hold")) c.held.add(u.id);
                else c.held.remove(u.id);
                transcribe(c, u, op.equals("hold") ? "(holds the call)" : "(resumes the call)");
                push(c);
                return ok();
            }
            case "drop": {
                Call c = call(u, req, "callId");
                endCall(c, c.ringing ? (u.id.equals(c.callee) ? 21 : 19) : 0);
                return ok();
            }
            case "transfer": {
                // As a call: a user by id or extension, a park slot, else a number out through the chosen trunk (else the first).
                Call c = call(u, req, "callId");
                User target = resolve(req.getString("number"));
                String number = target == null ? req.getString("number") : target.extension;
                String slot = parked.containsKey(number) ? number : null;
                JSONArray trunks = config.optJSONArray("trunks");
                if (target == null && slot == null && (trunks == null || trunks.isEmpty()) || c.ringing) return fail("Cannot transfer to " + number);
                if (slot != null && parked.get(slot) != null) return fail("Park slot " + slot + " is taken");
                String other = c.other(u.id);
                Call leg = new Call(c.id, c.caller, c.callee);
                leg.connectedAt = c.connectedAt;
                leg.created = c.created;
                leg.transferee = number;
                leg.ended = true;
                record(leg);
                c.caller = other;
                c.callee = target != null ? target.id : number;
                c.ringing = slot == null;
                c.connectedAt = 0;
                c.held.clear();
                c.conference = false;
                c.outside = target == null && slot == null;
                if (c.outside) for (Object o : trunks)
                    if (((JSONObject) o).optString("name").equals(req.optString("trunk"))) c.trunk = ((JSONObject) o).optString("number");
                if (c.outside && c.trunk.isEmpty()) c.trunk = trunks.getJSONObject(0).optString("number");
                push(leg, u.id); // u is off the call now: its presence follows the calls left
                if (slot != null) {
                    c.held.add(slot);
                    c.parkedAt = slot;
                    parked.put(slot, c);
                    slotChanged(slot);
                } else if (target != null) privateSession(other, target.id);
                push(c);
                return ok();
            }
            case "attended": {
                Call a = call(u, req, "callId"), b = call(u, req, "otherCallId");
                String partyA = a.other(u.id), partyB = b.other(u.id);
                // one call twice, or two calls with one party: either would join a party with himself
                if (partyA.equals(partyB)) return fail("An attended transfer needs two calls with two other parties");
                if (a.ringing || b.ringing) return fail("Both calls must be connected");
                List<Call> legs = new ArrayList<>();
                for (Call leg : new Call[]{a, b}) {
                    Call done = new Call(leg.id, leg.caller, leg.callee);
                    done.connectedAt = leg.connectedAt;
                    done.created = leg.created;
                    done.transferee = users.get(leg == a ? partyB : partyA).extension;
                    done.ended = true;
                    legs.add(done);
                    record(done);
                }
                calls.remove(b.id);
                a.caller = partyA;
                a.callee = partyB;
                a.held.clear();
                a.conference = false;
                legs.forEach(done -> push(done, u.id)); // u is off both calls now
                a.connectedAt = System.currentTimeMillis();
                privateSession(partyA, partyB);
                push(a, partyA);
                toUser(partyB, callEvent(a, partyB).put("replaces", b.id));
                return ok();
            }
            case "conference": {
                for (Object id : req.getJSONArray("callIds")) {
                    Call c = calls.get(String.valueOf(id));
                    if (c == null || c.ringing || !u.id.equals(c.caller) && !u.id.equals(c.callee)) continue;
                    c.conference = true;
                    c.held.clear();
                    push(c);
                }
                return ok();
            }
            case "conferencedrop": {
                // the party leaves: its call with u, else the call of u's conference that brings it in
                Call c = call(u, req, "callId");
                String p = req.getString("userId");
                for (Call o : p.equals(c.other(u.id)) ? List.of(c) : conferenceOf(c))
                    if (p.equals(o.caller) || p.equals(o.callee)) endCall(o, 0);
                return ok();
            }
            case "conferenceadd": {
                Call c = dial(u, req.getString("number"), true, "", false);
                for (Call o : calls.values()) // one added to a conference started from a chat joins it there
                    if (o != c && o.session != null && (u.id.equals(o.caller) || u.id.equals(o.callee))) c.session = o.session;
                if (c.session != null) push(c);
                return c.activity == null ? fail("No such number") : ok().put("callId", c.id);
            }
            case "dtmf": {
                Call c = call(u, req, "callId");
                c.digits += req.getString("digit");
                if (c.recordingSince != 0) c.tones.add(new long[]{recordedNow(c), req.getString("digit").charAt(0)});
                transcribe(c, u, "DTMF " + req.getString("digit"));
                push(c);
                return ok();
            }
            case "video": {
                Call c = call(u, req, "callId");
                c.video = req.getBoolean("on");
                push(c);
                return ok();
            }
            case "record":
            case "transcribe": {
                Call c = call(u, req, "callId");
                if (op.equals("record")) {
                    c.recording = req.getBoolean("on");
                    if (c.recording && c.recordingSince == 0) c.recordingSince = System.currentTimeMillis();
                    if (!c.recording && c.recordingSince != 0) {
                        c.recordedMs += System.currentTimeMillis() - c.recordingSince;
                        c.recordingSince = 0;
                    }
                } else c.transcribing = req.getBoolean("on");
                push(c);
                return ok();
            }
            default:
                return fail("Unknown request " + op);
        }
    }
}
