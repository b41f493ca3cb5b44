// Stand-in for the PBX vendor's client library smile.cti.client (not served): the session to the PBX server.
// It talks to the stand-in server smile.cti.server.PbxServer over a socket, one JSON object per line.
// Where the server listens is a setting: system property "smile.cti.server" or environment variable
// SMILE_CTI_SERVER ("host:port", or "host" for port 5070). Without it the domain address the user typed
// is used as the host name.
package smile.cti.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import smile.cti.phone.PhoneDevice;
import smile.util.RedirectionException;

public class ClientConnector {
    /** System property / environment variable naming the server, "host:port". */
    public static final String SERVER_SETTING = "smile.cti.server";
    static final int DEFAULT_PORT = 5070;
    private static final int LINES = 4;
    private static final long TIMEOUT_MS = 15000;

    private final String packageName;
    private final String appKey;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final File homeDir;
    private final List<LineInfo> lines = new ArrayList<>();
    private final Map<String, ContactInfo> contacts = new ConcurrentHashMap<>();
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    /** The outside numbers that are parties of chats (SMS), each as a contact of its own number. */
    private final Map<String, ContactInfo> outsideParties = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> contactLists = new LinkedHashMap<>();
    private final Map<String, Object> options = new HashMap<>();
    private final Map<String, ServiceContactsListener> serviceListeners = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    /** Released once signedIn has applied a snapshot; the events read after that snapshot wait for it. */
    private final java.util.concurrent.Semaphore snapshotApplied = new java.util.concurrent.Semaphore(0);
    private final AtomicInteger requestIds = new AtomicInteger();
    private final ExecutorService events;
    private final ExecutorService transfers;

    private volatile ClientEventListener clientEventListener;
    private volatile Thread eventThread;
    private PhoneDevice phoneDevice;
    private String serverAddress = "";
    private String terminalId = "";
    private String deviceInfo = "";
    /** The other device this user is signed in on ("" when none), as the server reports it. */
    private volatile String connectedDevice = "";
    private ContactInfo userInfo = new ContactInfo();
    private JSONObject serverInfo = new JSONObject();
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile boolean registered;
    private LineInfo activeLine;
    private boolean mute;

    private ClientConnector(String packageName, String appKey) {
        this.packageName = packageName;
        this.appKey = appKey;
        this.homeDir = new File(System.getProperty("user.home"), "." + packageName.toLowerCase()); // where the app keeps its own files
        for (int i = 1; i <= LINES; i++) lines.add(new LineInfo("Line " + i));
        events = Executors.newSingleThreadExecutor(r -> eventThread = daemon(r, "cti-events"));
        transfers = Executors.newSingleThreadExecutor(r -> daemon(r, "cti-files"));
        loadProperties();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A new connector for the application packageName. */
    public static ClientConnector getInstance(String packageName, String appKey) {
        return new ClientConnector(packageName, appKey);
    }

    // ------------------------------------------------------------------ connection and sign-in

    public void setServerAddress(String address) { this.serverAddress = address == null ? "" : address.trim(); }
    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
    public void setClientEventListener(ClientEventListener l) { this.clientEventListener = l; }
    public String getConnectedDeviceInfo() { return connectedDevice.isEmpty() ? null : connectedDevice; }

    /**
     * Signs in; true when the server accepted the login and password. A refusal throws an exception whose message
     * tells why ("Forbidden" for a wrong login or password).
     */
    public boolean signIn(String login, char[] password, String proxy, boolean isSave) throws Exception {
        JSONObject req = new JSONObject().put("op", "signin").put("login", login).put("password", new String(password))
                .put("domain", serverAddress).put("terminal", terminalId).put("device", deviceInfo).put("app", packageName)
                .put("key", appKey);
        JSONObject res;
        try {
            connect(proxy);
            res = request(req);
        } catch (Exception e) {
            disconnect();
            throw e;
        }
        if (!res.optBoolean("ok")) {
            disconnect();
            throw new IOException(res.optString("error", "Forbidden"));
        }
        // Remember me: the sign-in form fills itself from login, domain and password; off forgets an earlier save
        setProperty("savepass", isSave);
        setProperty("token", isSave ? res.optString("token") : null);
        setProperty("login", isSave ? login : null);
        setProperty("password", isSave ? password.clone() : null);
        signedIn(res, "signIn");
        return true;
    }

    /** Signs in again with the token saved by an earlier signIn: 2 signed in, 1 refused, 0 nothing saved, 5 error. */
    public int init(boolean force) {
        Object token = properties.get("token");
        if (token == null || token.toString().isEmpty()) return 0;
        try {
            connect(null);
            JSONObject res = request(new JSONObject().put("op", "signin").put("token", token).put("domain", serverAddress)
                    .put("terminal", terminalId).put("device", deviceInfo));
            if (!res.optBoolean("ok")) {
                disconnect();
                return 1;
            }
            signedIn(res, "init");
            return 2;
        } catch (Exception e) {
            disconnect();
            return 5;
        }
    }

    public List<Map<String, String>> getLoginOptions(String serverAddress) throws Exception {
        setServerAddress(serverAddress);
        connect(null);
        List<Map<String, String>> list = new ArrayList<>();
        for (Object o : request(new JSONObject().put("op", "loginoptions")).optJSONArray("options")) {
            Map<String, String> m = new HashMap<>();
            ((JSONObject) o).toMap().forEach((k, v) -> m.put(k, String.valueOf(v)));
            list.add(m);
        }
        return list;
    }

    public void authWithService(String service) throws Exception {
        call(new JSONObject().put("op", "authservice").put("service", service));
    }

    public Map resetPassword(String domain, String login) throws Exception {
        setServerAddress(domain);
        connect(null);
        JSONObject res = call(new JSONObject().put("op", "resetpassword").put("login", login).put("domain", domain));
        return res.toMap();
    }

    public void changePassword(String oldPassword, String newPassword) throws Exception {
        call(new JSONObject().put("op", "changepassword").put("old", oldPassword).put("new", newPassword));
    }

    /** Asks the server which of its update files are missing from dir or differ in size there. */
    public List<String> checkUpdates(File dir, String version) {
        JSONObject files = new JSONObject();
        File[] local = dir.listFiles();
        if (local != null) for (File f : local) if (f.isFile()) files.put(f.getName(), f.length());
        JSONArray a = send(new JSONObject().put("op", "checkupdates").put("version", version).put("files", files)).optJSONArray("updates");
        List<String> updates = new ArrayList<>();
        if (a != null) for (Object o : a) updates.add(o.toString());
        return updates;
    }

    /** Fetches each update file from the server into targetDir (replacing); true when all were installed (a reload is needed). */
    public boolean loadUpdates(List<String> updates, File targetDir, String startExeName, String version) {
        targetDir.mkdirs();
        for (String name : updates)
            if (!write(send(new JSONObject().put("op", "getupdate").put("name", name)).optString("data"), new File(targetDir, name))) return false;
        return true;
    }

    /** Loads contacts, sessions and lists from the server again. */
    public void reloadObjects() {
        JSONObject res = call(new JSONObject().put("op", "snapshot"));
        res.put("user", userInfo.toJson().put("userId", getUserId()));
        signedIn(res, "reload");
    }

    /**
     * Signs out. With keepToken the saved sign-in is kept for the next start. False when the server could not be told.
     */
    public boolean onExit(boolean keepToken) {
        boolean told = true;
        try {
            request(new JSONObject().put("op", "signout").put("keepToken", keepToken));
        } catch (IOException e) {
            told = false;
        }
        if (!keepToken) setProperty("token", null);
        registered = false;
        disconnect();
        for (LineInfo l : lines) if (l.getState() != 0) l.changeState(0);
        clientState(-1);
        return told;
    }

    /** Own presence state (ContactInfo.getState codes). */
    public int getUserState() { return userInfo.getState(); }

    public void onWakeUp() {
        if (registered && (socket == null || socket.isClosed())) init(false);
    }

    private void lost(String error) {
        Map<String, Object> data = new HashMap<>();
        data.put("error", error == null ? "" : error);
        fireClient(l -> l.registrationStateChanged(false, data));
    }

    private void clientState(int state) {
        fireClient(l -> l.clientStateChanged(state));
    }

    /** Runs on the event thread, after the change that caused it and before the next event. */
    private void fireClient(java.util.function.Consumer<ClientEventListener> c) {
        ClientEventListener l = clientEventListener;
        if (l == null) return;
        if (Thread.currentThread() == eventThread) c.accept(l);
        else events.execute(() -> c.accept(l));
    }

    private synchronized void connect(String proxy) throws IOException {
        if (socket != null && !socket.isClosed()) return;
        String setting = System.getProperty(SERVER_SETTING, System.getenv("SMILE_CTI_SERVER"));
        String target = setting != null && !setting.isBlank() ? setting.trim()
                : proxy != null && !proxy.isBlank() ? proxy.trim() : serverAddress;
        if (target.isEmpty()) throw new IOException("No server address");
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : target;
        int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : DEFAULT_PORT;
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 5000);
        socket = s;
        out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        daemon(() -> readLoop(s, in), "cti-reader").start();
    }

    private void readLoop(Socket s, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if (o.has("rid")) {
                    CompletableFuture<JSONObject> f = pending.remove(o.getString("rid"));
                    // a snapshot (sign-in, reload) is applied before the events that follow it, never after them
                    if (f != null && o.has("contacts")) events.execute(() -> { f.complete(o); awaitSnapshotApplied(); });
                    else if (f != null) f.complete(o);
                } else {
                    events.execute(() -> onEvent(o));
                }
            }
        } catch (IOException ignored) {
        } finally {
            boolean current;
            synchronized (this) {
                current = socket == s;
                // a closed connection fails its own requests, not those a newer connection (a sign-in retried) sent
                if (current || socket == null) {
                    pending.values().forEach(f -> f.completeExceptionally(new IOException("Connection closed")));
                    pending.clear();
                }
                if (current) socket = null;
            }
            if (current && registered) {
                registered = false;
                clientState(-1);
                lost("Connection to the server lost");
            }
        }
    }

    /** At most as long as a request waits: a caller that gave up applies no snapshot. */
    private void awaitSnapshotApplied() {
        try {
            snapshotApplied.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private synchronized void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    /** Sends a request and waits for the server's answer. */
    private JSONObject request(JSONObject req) throws IOException {
        PrintWriter w = out;
        if (socket == null || w == null) throw new IOException("Not connected to the server");
        String rid = String.valueOf(requestIds.incrementAndGet());
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(rid, f);
        synchronized (w) {
            w.println(req.put("rid", rid));
        }
        try {
            return f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            pending.remove(rid);
            throw new IOException("No answer from the server: " + e.getMessage(), e);
        }
    }

    /** A request whose refusal (or a lost connection) is an error. */
    private JSONObject call(JSONObject req) {
        JSONObject res;
        try {
            res = request(req);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!res.optBoolean("ok")) throw new IllegalStateException(res.optString("error", "Refused"));
        return res;
    }

    /** A request made for its effect; failures are logged, the result comes back as events. */
    private JSONObject send(JSONObject req) {
        try {
            return call(req);
        } catch (RuntimeException e) {
            System.err.println("ClientConnector " + req.optString("op") + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    private void signedIn(JSONObject res, String mode) {
        try {
            applySnapshot(res);
        } finally {
            snapshotApplied.release();
        }
        Map<String, Object> data = new HashMap<>();
        data.put("mode", mode);
        fireClient(l -> l.registrationStateChanged(true, data));
        // the pictures the snapshot marks are fetched in the background and announced as a change
        Set<ContactInfo> pictured = new HashSet<>(contacts.values());
        pictured.add(userInfo);
        for (ContactInfo c : pictured) if (c.hasAvatar()) loadAvatar(c);
        for (SessionInfo s : sessions.values()) if (s.hasAvatar()) loadAvatar(s);
    }

    private void applySnapshot(JSONObject res) {
        registered = true;
        serverInfo = res;
        connectedDevice = res.optString("connectedDevice", connectedDevice);
        userInfo = contact(res.getJSONObject("user"));
        JSONArray cs = res.optJSONArray("contacts");
        if (cs != null) cs.forEach(o -> contact((JSONObject) o));
        Set<String> knownContacts = new HashSet<>(); // contacts the server no longer has are dropped, as sessions are below
        if (cs != null) cs.forEach(o -> knownContacts.add(((JSONObject) o).optString("id").isEmpty()
                ? ((JSONObject) o).optString("userId") : ((JSONObject) o).getString("id")));
        knownContacts.add(userInfo.getUserID());
        contacts.keySet().retainAll(knownContacts);
        setContactLists(res.optJSONArray("contactLists"));
        JSONArray ss = res.optJSONArray("sessions");
        if (ss != null) ss.forEach(o -> session((JSONObject) o));
        Set<String> known = new HashSet<>();
        if (ss != null) ss.forEach(o -> known.add(((JSONObject) o).getString("id")));
        sessions.keySet().retainAll(known);
        JSONObject opts = res.optJSONObject("options");
        if (opts != null) options.putAll(opts.toMap());
        clientState(userInfo.getState());
    }

    // ------------------------------------------------------------------ events from the server

    private void onEvent(JSONObject e) {
        switch (e.optString("ev")) {
            case "contact": {
                ContactInfo c = contacts.get(e.getJSONObject("contact").optString("id").isEmpty()
                        ? e.getJSONObject("contact").getString("userId") : e.getJSONObject("contact").getString("id"));
                int state = c == null ? 0 : c.getState(), status = c == null ? 0 : c.getStatus();
                boolean favorite = c != null && c.isFavorite();
                ContactInfo n = contact(e.getJSONObject("contact"));
                if (n == userInfo) {
                    clientState(n.getState());
                    if (state == n.getState()) n.listeners().forEach(l -> l.dataChanged(n)); // a profile saved here or on another device
                    return;
                }
                // New to the app also when the caller's own reply stored it first (no listener on it yet).
                if (c == null || c.listeners().isEmpty()) fireClient(l -> l.contactAdded(n));
                else for (ContactEventListener l : n.listeners()) {
                    if (state != n.getState()) {
                        l.stateChanged(n);
                        if (n.isBlf()) l.statusChanged(n); // a BLF entry's lamp is also its status (the app pops it up)
                    }
                    else if (status != n.getStatus() || favorite != n.isFavorite()) {
                        l.statusChanged(n); // a star set on another device too: the lists follow the status,
                        if (favorite != n.isFavorite()) l.dataChanged(n); // an open profile the data
                    } else l.dataChanged(n);
                }
                break;
            }
            case "contactRemoved": {
                ContactInfo c = contacts.remove(e.getString("id"));
                if (c != null) c.listeners().forEach(l -> l.contactRemoved(c));
                break;
            }
            case "contactLists":
                setContactLists(e.optJSONArray("contactLists"));
                fireClient(ClientEventListener::contactListsChanged);
                break;
            case "session": {
                SessionInfo old = sessions.get(e.getJSONObject("session").getString("id"));
                String name = old == null ? null : old.serverName;
                SessionInfo s = session(e.getJSONObject("session"));
                if (old == null && s.hasAvatar()) loadAvatar(s); // a group joined that has a picture
                // New to the app also when the creator's own reply stored it first (no listener on it yet).
                if (old == null || old.listeners().isEmpty()) fireClient(l -> l.sessionCreated(s));
                else {
                    if (!s.serverName.equals(name)) s.listeners().forEach(l -> l.sessionEvent(1, s)); // a rename, the user's own too
                    fireClient(l -> l.sessionUpdated(s));
                }
                break;
            }
            case "sessionRemoved": {
                SessionInfo s = sessions.remove(e.getString("id"));
                if (s != null) fireClient(l -> l.sessionRemoved(s));
                break;
            }
            case "message":
                onMessage(e.getJSONObject("message"));
                break;
            case "messageRemoved": {
                SessionInfo s = sessions.get(e.getString("sessionId"));
                MessageInfo m = s == null ? null : s.findMessage(e.getString("id"));
                if (m != null) {
                    s.getMessages().remove(m);
                    s.listeners().forEach(l -> l.messageRemoved(m, s));
                }
                break;
            }
            case "avatar": {
                if (e.has("sessionId")) {
                    SessionInfo s = sessions.get(e.getString("sessionId"));
                    if (s != null) loadAvatar(s); // sessionEvent 3 follows once the picture is here
                } else {
                    ContactInfo c = e.getString("userId").equals(getUserId()) ? userInfo : contacts.get(e.getString("userId"));
                    if (c != null) loadAvatar(c); // avatarChanged follows once the picture is here
                }
                break;
            }
            case "call":
                onCall(e);
                break;
            case "typing": {
                SessionInfo s = sessions.get(e.getString("sessionId"));
                if (s != null) {
                    if (e.optBoolean("typing")) s.setProperty("typing", e.getString("userId"));
                    else s.getProperties().remove("typing");
                    // The app shows typing as a type 14 message from the typist, removed when typing stops.
                    MessageInfo t = MessageInfo.fromJson(new JSONObject().put("id", "typing-" + e.getString("userId"))
                            .put("sessionId", s.getSessionId()).put("senderId", e.getString("userId")).put("type", 14)
                            .put("time", System.currentTimeMillis()).put("readBy", new JSONArray().put(getUserId())), getUserId());
                    if (e.optBoolean("typing")) s.listeners().forEach(l -> l.messageReceived(t, s));
                    else s.listeners().forEach(l -> l.messageRemoved(t, s));
                }
                break;
            }
            case "connectedDevice":
                connectedDevice = e.optString("device");
                clientState(userInfo.getState()); // the app looks at getConnectedDeviceInfo again
                break;
            case "serviceContacts": {
                ServiceContactsListener l = serviceListeners.get(e.getString("serviceId"));
                if (l != null) l.serviceContactsUpdated(contactList(e.optJSONArray("contacts")), e.getString("serviceId"));
                break;
            }
            default:
                break;
        }
    }

    private void onMessage(JSONObject o) {
        SessionInfo s = sessions.get(o.getString("sessionId"));
        if (s == null) return;
        MessageInfo old = s.findMessage(o.getString("id"));
        if (old != null) {
            old.update(o, getUserId());
            s.listeners().forEach(l -> l.messageUpdated(old, s));
            return;
        }
        MessageInfo m = MessageInfo.fromJson(o, getUserId());
        s.addMessage(m);
        if (!m.own && m.getStatus() == 1 && s.getStatus() == 0) s.setStatus(2);
        s.listeners().forEach(l -> l.messageReceived(m, s));
    }

    private void onCall(JSONObject e) {
        String callId = e.getString("callId");
        LineInfo line = lineOf(callId);
        if (line == null && e.has("replaces")) {
            line = lineOf(e.getString("replaces"));
            if (line != null) line.setCall(callId, line.isInbound(), line.getCallerName(), line.getCalledName());
        }
        if (line == null) {
            if (e.getInt("state") == 8 || e.getInt("state") == 0) return;
            // An incoming call takes one of the first "Incoming lines" lines (a setting), an outgoing one any line.
            int usable = e.optBoolean("inbound") && getProperty("Incoming lines") instanceof Number
                    ? Math.min(((Number) getProperty("Incoming lines")).intValue(), lines.size()) : lines.size();
            for (LineInfo l : lines.subList(0, usable)) if (l.isFree()) { line = l; break; }
            if (line == null) {
                send(new JSONObject().put("op", "drop").put("callId", callId));
                return;
            }
            line.setCall(callId, e.optBoolean("inbound"), e.optString("callerName"), e.optString("calledName"));
        } else line.setCall(callId, line.isInbound(), line.getCallerName(), e.optString("calledName")); // a transfer may change it
        ContactInfo party = contacts.get(e.optString("partyId"));
        Set<ContactInfo> set = new LinkedHashSet<>();
        if (party != null) set.add(party);
        // A conference line carries after its own party every other party of the conference.
        for (Object id : e.getJSONArray("members")) if (contacts.get(id) != null) set.add(contacts.get(id));
        // A call of a conference started from a chat belongs to that chat.
        SessionInfo session = sessions.containsKey(e.optString("sessionId")) ? sessions.get(e.getString("sessionId"))
                : party == null ? null : privateSession(party.getUserID());
        line.setParty(e.optString("partyName"), e.optString("partyNumber"), set, session);
        line.setConference(e.optBoolean("conference"));
        line.setVideo(e.optBoolean("video"));
        line.setDescription(e.optString("description"));
        if (e.has("activity")) line.setActivity(Activity.fromJson(e.getJSONObject("activity")));
        if (line.isRecording() != e.optBoolean("recording")) line.changeRecording(e.optBoolean("recording"));
        if (line.isTranscribing() != e.optBoolean("transcribing")) line.changeTranscription(e.optBoolean("transcribing"));
        int state = e.getInt("state");
        line.changeState(state);
        if (state == 2 && line.isInbound() && Boolean.TRUE.equals(getProperty("Auto answer"))) {
            // "Auto answer" (a setting) answers a ringing incoming call after "Auto answer delay" seconds.
            LineInfo ringing = line;
            long delay = getProperty("Auto answer delay") instanceof Number ? ((Number) getProperty("Auto answer delay")).longValue() : 0;
            CompletableFuture.delayedExecutor(delay, TimeUnit.SECONDS).execute(() -> {
                if (ringing.getState() == 2 && callId.equals(ringing.getCallId())) answerCall(ringing, false);
            });
        }
        if (state == 8) {
            if (activeLine == line) activeLine = null;
            // the user's current call is then one still connected or held on another line (a conference's other leg)
            for (LineInfo l : lines) if (activeLine == null && l != line && l.getState() >= 3) activeLine = l;
            line.changeState(0);
        } else if (state == 1 || state == 3 && activeLine == null) {
            activeLine = line;
        }
    }

    private LineInfo lineOf(String callId) {
        for (LineInfo l : lines) if (callId.equals(l.getCallId())) return l;
        return null;
    }

    private SessionInfo privateSession(String userId) {
        for (SessionInfo s : sessions.values())
            if (s.getDialogType() == 0 && s.getParties().size() == 1 && s.getParties().get(0).getUserID().equals(userId)) return s;
        return null;
    }

    /** Adds or updates a contact from the server's JSON. */
    private ContactInfo contact(JSONObject o) {
        String key = o.optString("id").isEmpty() ? o.optString("userId") : o.getString("id");
        if (userInfo != null && key.equals(userInfo.getUserID())) {
            userInfo.update(o);
            return userInfo;
        }
        ContactInfo c = contacts.computeIfAbsent(key, k -> new ContactInfo());
        c.update(o);
        return c;
    }

    private List<ContactInfo> contactList(JSONArray a) {
        List<ContactInfo> list = new ArrayList<>();
        if (a != null) a.forEach(o -> list.add(contact((JSONObject) o)));
        return list;
    }

    private SessionInfo session(JSONObject o) {
        SessionInfo s = sessions.computeIfAbsent(o.getString("id"), k -> new SessionInfo());
        List<ContactInfo> parties = new ArrayList<>();
        for (Object id : o.optJSONArray("parties")) {
            if (id.equals(getUserId())) continue;
            ContactInfo c = contacts.get(String.valueOf(id));
            if (c == null && o.optBoolean("external")) c = outsideParties.computeIfAbsent(String.valueOf(id), n -> {
                ContactInfo x = ContactInfo.createContact(null);
                x.update(new JSONObject().put("userId", n).put("number", n));
                return x;
            });
            if (c != null) parties.add(c);
        }
        s.update(o, parties);
        JSONArray ms = o.optJSONArray("messages");
        if (ms != null) ms.forEach(m -> s.addMessage(MessageInfo.fromJson((JSONObject) m, getUserId())));
        return s;
    }

    private void setContactLists(JSONArray a) {
        if (a == null) return;
        synchronized (contactLists) {
            contactLists.clear();
            a.forEach(o -> contactLists.put(((JSONObject) o).getString("name"), ((JSONObject) o).toMap()));
        }
    }

    // ------------------------------------------------------------------ own user, presence, capabilities

    public String getUserId() { return userInfo.getUserID(); }
    public ContactInfo getUserInfo(boolean reload) { return userInfo; }

    public void setUserInfo(ContactInfo contactInfo, boolean avatarChanged) {
        call(new JSONObject().put("op", "setuserinfo").put("contact", contactInfo.toJson()));
    }

    public void setState(int state, String note) {
        call(new JSONObject().put("op", "setstate").put("state", state).put("note", note == null ? "" : note));
    }

    private boolean can(String capability) {
        JSONObject caps = serverInfo.optJSONObject("capabilities");
        return caps != null && caps.optBoolean(capability);
    }

    public boolean canBlockNumbers() { return can("blockNumbers"); }
    public boolean canChangeAutoAnswerOption() { return can("autoAnswer"); }
    public boolean canChangePassword() { return can("changePassword"); }
    public boolean canChangeState() { return can("changeState"); }
    public boolean canChat() { return can("chat"); }
    public boolean canMakeScreenshot() { return can("screenshot"); }
    public boolean canRecord() { return can("record"); }
    public boolean canSeeUsers() { return can("seeUsers"); }
    public boolean canSendMMS() { return can("mms"); }
    public boolean canSendSMS() { return can("sms"); }
    public boolean canSendSMS(ContactInfo contactInfo) { return canSendSMS() && contactInfo != null && contactInfo.hasPhoneNumber() && !contactInfo.isUser(); }
    public boolean canSetPBXOptions() { return can("pbxOptions"); }
    public boolean canTranscribe() { return can("transcribe"); }
    public boolean canVideo() { return can("video"); }

    // ------------------------------------------------------------------ client properties (kept on disk) and PBX options

    public Object getProperty(String key) { return properties.get(key); }

    public void setProperty(String key, Object value) {
        if (value == null) properties.remove(key);
        else properties.put(key, value);
        saveProperties();
    }

    public Map<String, Object> getProperties() { return properties; }

    @SuppressWarnings("unchecked")
    public void setProperties(Map map) {
        map.forEach((k, v) -> { if (v != null) properties.put(String.valueOf(k), v); });
        saveProperties();
    }

    public Map<String, Object> getOptions() { return new HashMap<>(options); }

    public void setOptions(Map<String, Object> map) {
        call(new JSONObject().put("op", "setoptions").put("options", new JSONObject(map)));
        options.putAll(map);
    }

    private File propertiesFile() { return new File(homeDir, packageName + ".properties.json"); }

    private void loadProperties() {
        File f = propertiesFile();
        if (!f.isFile()) return;
        try {
            JSONObject o = new JSONObject(Files.readString(f.toPath()));
            for (String k : o.keySet()) {
                Object v = o.get(k);
                if (v instanceof JSONObject && ((JSONObject) v).has("chars")) v = ((JSONObject) v).getString("chars").toCharArray();
                else if (v instanceof JSONObject && ((JSONObject) v).has("serialized")) v = deserialize(((JSONObject) v).getString("serialized"));
                if (v != null) properties.put(k, v);
            }
        } catch (Exception e) {
            System.err.println("ClientConnector: properties not read: " + e.getMessage());
        }
    }

    /** Any other serializable value (e.g. the video capabilities) is kept as Base64 of its Java serialization. */
    private static String serialize(Object v) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(v);
        } catch (IOException e) {
            return null;
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Object deserialize(String s) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void saveProperties() {
        JSONObject o = new JSONObject();
        properties.forEach((k, v) -> {
            if (v instanceof char[]) o.put(k, new JSONObject().put("chars", new String((char[]) v)));
            else if (v instanceof Boolean || v instanceof Number || v instanceof String) o.put(k, v);
            else if (v instanceof java.io.Serializable && serialize(v) != null) o.put(k, new JSONObject().put("serialized", serialize(v)));
        });
        try {
            Files.createDirectories(homeDir.toPath());
            Files.writeString(propertiesFile().toPath(), o.toString(1));
        } catch (IOException e) {
            System.err.println("ClientConnector: properties not saved: " + e.getMessage());
        }
    }

    public String getCacheDir() { return dir("cache").getPath(); }
    public String getFilesDir() { return dir("files").getPath(); }

    private File dir(String name) {
        File d = new File(new File(homeDir, getUserId().isEmpty() ? "anonymous" : getUserId()), name);
        d.mkdirs();
        return d;
    }

    // ------------------------------------------------------------------ contacts and directory

    public ContactInfo getContact(String id) {
        if (id == null) return null;
        if (id.equals(getUserId())) return userInfo;
        ContactInfo c = contacts.get(id);
        return c != null ? c : findContactByPhoneNumber(id);
    }

    public ContactInfo getContact(String id, String number) {
        ContactInfo c = getContact(id);
        return c != null ? c : findContactByPhoneNumber(number);
    }

    public ContactInfo getContactInfo(String id) { return contacts.get(id); }
    public Iterator<ContactInfo> getContactInfos() { return new ArrayList<>(contacts.values()).iterator(); }

    public List<ContactInfo> getContacts() {
        List<ContactInfo> list = new ArrayList<>();
        list.addAll(contacts.values()); // speed-dial and BLF entries too: the speed-dial tab lists them from here
        return list;
    }

    public ContactInfo findContactByPhoneNumber(String number) {
        if (number == null || number.isEmpty()) return null;
        for (ContactInfo c : contacts.values()) if (!c.isSpeedDial() && c.getPhoneNumbers().contains(number)) return c;
        return null;
    }

    public List<Map<String, Object>> getContactLinks(ContactInfo contactInfo) {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONArray a = serverInfo.optJSONArray("contactLinks");
        if (a != null && contactInfo != null) for (Object o : a) {
            Map<String, Object> m = ((JSONObject) o).toMap();
            m.put("url", String.valueOf(m.get("url")).replace("{number}", contactInfo.getPrimaryPhoneNumber()));
            list.add(m);
        }
        return list;
    }

    public List<String> getDepartments() {
        Set<String> set = new LinkedHashSet<>();
        for (ContactInfo c : contacts.values()) if (c.isUser() && c.getProperty("department") != null) set.add(String.valueOf(c.getProperty("department")));
        return new ArrayList<>(set);
    }

    public List<ContactInfo> getDepartmentUsers() { return getDepartmentUsers(String.valueOf(userInfo.getProperty("department"))); }

    public List<ContactInfo> getDepartmentUsers(String department) {
        List<ContactInfo> list = new ArrayList<>();
        for (ContactInfo c : contacts.values()) if (c.isUser() && department.equals(c.getProperty("department"))) list.add(c);
        return list;
    }

    public void setContactInfo(ContactInfo contactInfo, boolean avatarChanged) throws RedirectionException {
        JSONObject res = call(new JSONObject().put("op", "setcontact").put("contact", contactInfo.toJson()));
        contactInfo.update(res.getJSONObject("contact"));
        contacts.putIfAbsent(contactInfo.getId(), contactInfo);
        File avatar = newContactAvatars.remove(contactInfo);
        if (avatarChanged && avatar != null) setAvatar(contactInfo, avatar);
    }

    private final Map<ContactInfo, File> newContactAvatars = new java.util.concurrent.ConcurrentHashMap<>();

    public void deleteContact(ContactInfo contactInfo) throws RedirectionException {
        call(new JSONObject().put("op", "deletecontact").put("id", contactInfo.getId()));
    }

    public void uploadContacts(List<ContactInfo> list, boolean replace) {
        for (ContactInfo c : list) {
            try {
                setContactInfo(c, false);
            } catch (RuntimeException | RedirectionException e) {
                System.err.println("ClientConnector.uploadContacts " + c + ": " + e.getMessage());
            }
        }
    }

    public void shareContact(ContactInfo contactInfo) {
        call(new JSONObject().put("op", "sharecontact").put("id", contactInfo.getId()));
    }

    public void updateContactStatus(ContactInfo contactInfo, int status) {
        call(new JSONObject().put("op", "setcontactstatus").put("id", contactKey(contactInfo)).put("status", status)
                .put("favorite", contactInfo.isFavorite()));
        // the status set (a favourite too) is reported as a status change, after the server's echo
        events.execute(() -> contactInfo.listeners().forEach(l -> l.statusChanged(contactInfo)));
    }

    public void blockContact(ContactInfo contactInfo) {
        // A number typed into the blocked list is no contact yet: it is kept as one, so the blocked list can show it.
        if (!contactInfo.isUser() && contactInfo.getId().isEmpty()) {
            try {
                setContactInfo(contactInfo, false);
            } catch (RedirectionException e) {
                throw new IllegalStateException(e);
            }
        }
        call(new JSONObject().put("op", "block").put("number", blockKey(contactInfo)).put("blocked", true));
    }

    public void unblockContact(ContactInfo contactInfo) {
        call(new JSONObject().put("op", "block").put("number", blockKey(contactInfo)).put("blocked", false));
    }

    /** A contact not stored anywhere yet (a number typed in) is known by its phone number. */
    private static String contactKey(ContactInfo c) { return !c.getUserID().isEmpty() ? c.getUserID() : !c.getId().isEmpty() ? c.getId() : c.getPrimaryPhoneNumber(); }
    private static String blockKey(ContactInfo c) { return c.isUser() ? c.getUserID() : c.getPrimaryPhoneNumber(); }

    public ContactInfo setSpeedDialContact(String name, String number) {
        return contact(call(new JSONObject().put("op", "setspeeddial").put("number", number).put("name", name == null ? "" : name))
                .getJSONObject("contact"));
    }

    public void deleteSpeedDialContact(ContactInfo contactInfo) {
        call(new JSONObject().put("op", "deletespeeddial").put("id", contactInfo.getId()));
    }

    public Set<String> getContactListNames() {
        synchronized (contactLists) {
            return new HashSet<>(contactLists.keySet());
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getContactList(String name) {
        synchronized (contactLists) {
            Map<String, Object> m = contactLists.get(name);
            List<String> list = new ArrayList<>();
            if (m != null) for (Object id : (List<Object>) m.get("members")) list.add(String.valueOf(id));
            return list;
        }
    }

    public String getContactListId(String name) {
        synchronized (contactLists) {
            Map<String, Object> m = contactLists.get(name);
            return m == null ? null : String.valueOf(m.get("id"));
        }
    }

    public void createContactList(String name, List<String> members) {
        call(new JSONObject().put("op", "setcontactlist").put("name", name).put("members", new JSONArray(members)));
    }

    public void updateContactList(String id, String name, List<String> members) {
        call(new JSONObject().put("op", "setcontactlist").put("id", id).put("name", name).put("members", new JSONArray(members)));
    }

    public void deleteContactList(String name) {
        String id = getContactListId(name);
        call(new JSONObject().put("op", "deletecontactlist").put("id", id == null ? name : id));
    }

    public void getActivities(ContactInfo contactInfo) {
        JSONObject res = call(new JSONObject().put("op", "activities").put("id", contactKey(contactInfo)));
        contactInfo.update(new JSONObject().put("activities", res.getJSONArray("activities")));
    }

    public List<String> getActivitySubjects(int type) {
        return ContactInfo.strings(serverInfo.optJSONArray("activitySubjects"));
    }

    public void updateActivity(Activity activity) {
        call(new JSONObject().put("op", "updateactivity").put("activity", activity.toJson()));
    }

    // ------------------------------------------------------------------ avatars

    public void setAvatar(ContactInfo contactInfo, File file) {
        // A new contact has no id yet: its picture goes up when setContactInfo stores it.
        if (!contactInfo.isUser() && contactInfo.getId().isEmpty()) {
            newContactAvatars.put(contactInfo, file);
            return;
        }
        call(new JSONObject().put("op", "setavatar").put("userId", contactKey(contactInfo)).put("data", file == null ? "" : encode(file)));
        awaitEvents(); // the contact as the server sent it back is in place before the caller goes on editing it
    }

    /** Waits until the events read before the last reply are applied (not on the events or FX thread, which the listeners may wait for). */
    private void awaitEvents() {
        if (Thread.currentThread() != eventThread && !javafx.application.Platform.isFxApplicationThread())
            try {
                events.submit(() -> { }).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
    }

    public void setAvatar(SessionInfo sessionInfo, File file) {
        call(new JSONObject().put("op", "setavatar").put("sessionId", sessionInfo.getSessionId()).put("data", file == null ? "" : encode(file)));
    }

    public File getAvatar(ContactInfo contactInfo) {
        File f = new File(getCacheDir(), "avatar_" + safe(contactKey(contactInfo)));
        return f.isFile() ? f : null;
    }

    public File getAvatar(SessionInfo sessionInfo) {
        File f = new File(getCacheDir(), "avatar_s" + safe(sessionInfo.getSessionId()));
        return f.isFile() ? f : null;
    }

    public void loadAvatar(ContactInfo contactInfo) {
        transfers.execute(() -> {
            JSONObject res = send(new JSONObject().put("op", "getavatar").put("userId", contactKey(contactInfo)));
            if (write(res.optString("data"), new File(getCacheDir(), "avatar_" + safe(contactKey(contactInfo))))) {
                contactInfo.setAvatar(true);
                events.execute(() -> contactInfo.listeners().forEach(l -> l.avatarChanged(contactInfo)));
            }
        });
    }

    public void loadAvatar(SessionInfo sessionInfo) {
        transfers.execute(() -> {
            JSONObject res = send(new JSONObject().put("op", "getavatar").put("sessionId", sessionInfo.getSessionId()));
            if (write(res.optString("data"), new File(getCacheDir(), "avatar_s" + safe(sessionInfo.getSessionId())))) {
                sessionInfo.setAvatar(true);
                events.execute(() -> sessionInfo.listeners().forEach(l -> l.sessionEvent(3, sessionInfo)));
            }
        });
    }

    private static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    private static String encode(File file) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean write(String base64, File file) {
        if (base64 == null || base64.isEmpty()) return false;
        try {
            Files.write(file.toPath(), Base64.getDecoder().decode(base64));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ external services (none on this server)

    @SuppressWarnings("unchecked")
    public List<HashMap<String, String>> getServices() {
        List<HashMap<String, String>> list = new ArrayList<>();
        JSONArray a = serverInfo.optJSONArray("services");
        if (a != null) for (Object o : a) {
            HashMap<String, String> m = new HashMap<>();
            ((JSONObject) o).toMap().forEach((k, v) -> m.put(k, String.valueOf(v)));
            list.add(m);
        }
        return list;
    }

    public String getServiceName(String serviceId) {
        for (HashMap<String, String> m : getServices()) if (m.get("serviceid").equals(serviceId)) return m.get("name");
        return serviceId == null ? "" : serviceId;
    }

    public List<ContactInfo> getServiceContacts(String serviceId) throws RedirectionException {
        return contactList(call(new JSONObject().put("op", "servicecontacts").put("serviceId", serviceId).put("prefix", ""))
                .optJSONArray("contacts"));
    }

    public List<ContactInfo> getServiceContacts(String serviceId, String prefix, ServiceContactsListener l) {
        serviceListeners.put(serviceId, l);
        return contactList(send(new JSONObject().put("op", "servicecontacts").put("serviceId", serviceId).put("prefix", prefix))
                .optJSONArray("contacts"));
    }

    public List getCustomPages() {
        List<HashMap<String, String>> list = new ArrayList<>();
        JSONArray a = serverInfo.optJSONArray("customPages");
        if (a != null) for (Object o : a) {
            HashMap<String, String> m = new HashMap<>();
            ((JSONObject) o).toMap().forEach((k, v) -> m.put(k, String.valueOf(v)));
            list.add(m);
        }
        return list;
    }

    public List getMeetingServices() { return ContactInfo.strings(serverInfo.optJSONArray("meetingServices")); }

    public void createMeeting(SessionInfo sessionInfo, String serviceId) {
        call(new JSONObject().put("op", "sendmessage").put("sessionId", sessionInfo.getSessionId()).put("type", 23)
                .put("content", serviceId));
    }

    // ------------------------------------------------------------------ SIP trunks (each may carry SMS and MMS)

    public List<Map<String, Object>> getTrunks() {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONArray a = serverInfo.optJSONArray("trunks");
        if (a != null) a.forEach(o -> list.add(((JSONObject) o).toMap()));
        return list;
    }

    /** Names of the trunks a number can be dialled through: for a user of the PBX only "" (the PBX itself, no trunk), all for an outside number or null. */
    public List<String> getTrunks(String filter) {
        List<String> list = new ArrayList<>();
        ContactInfo internal = filter == null ? null : contacts.containsKey(filter) ? contacts.get(filter) : findContactByPhoneNumber(filter);
        if (internal != null && (internal.isUser() || internal.isSlot()) || filter != null && filter.equals(userInfo.getNumber())) return List.of("");
        for (Map<String, Object> m : getTrunks()) list.add(String.valueOf(m.get("name")));
        return list;
    }

    public String getTrunkName(String number, boolean full) {
        for (Map<String, Object> m : getTrunks()) if (String.valueOf(m.get("number")).equals(number)) return String.valueOf(m.get("name"));
        return "";
    }

    /** Names of the trunks the server offers for SMS. */
    public List<String> getSIPTrunksForSMS() { return trunksFor("sms"); }
    public List<String> getSIPTrunksForSMS(SessionInfo sessionInfo) { return getSIPTrunksForSMS(); }
    public List<String> getSIPTrunksForMMS() { return trunksFor("mms"); }
    public List<String> getSIPTrunksForMMS(SessionInfo sessionInfo) { return getSIPTrunksForMMS(); }

    private List<String> trunksFor(String service) {
        List<String> list = new ArrayList<>();
        if (!can(service)) return list;
        for (Map<String, Object> m : getTrunks()) if (Boolean.TRUE.equals(m.get(service))) list.add(String.valueOf(m.get("name")));
        return list;
    }

    /** The chat for SMS with a number: with the contact that has it, else with the number itself (opened on the server). */
    public SessionInfo getSessionForSMS(String number) {
        ContactInfo c = findContactByPhoneNumber(number);
        if (c == null) {
            c = ContactInfo.createContact(null);
            c.update(new JSONObject().put("number", number));
        }
        return getSession(c);
    }

    /** An SMS to number through the named trunk; the server keeps it in the session (a new chat with the number if it has no id). */
    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        call(new JSONObject().put("op", "sendsms").put("sessionId", sessionInfo == null ? "" : sessionInfo.getSessionId())
                .put("number", number).put("text", text).put("trunk", trunk == null ? "" : trunk));
    }

    /** An MMS (the file, e.g. a picture) to number through the named trunk. */
    public void sendMMS(SessionInfo sessionInfo, String number, File file, String trunk) {
        call(new JSONObject().put("op", "sendsms").put("sessionId", sessionInfo == null ? "" : sessionInfo.getSessionId())
                .put("number", number).put("trunk", trunk == null ? "" : trunk)
                .put("file", new JSONObject().put("name", file.getName()).put("data", encode(file))));
    }

    public String getSIPDevice() { return getUserId() + "@" + serverAddress; }

    // ------------------------------------------------------------------ sessions and messages

    public SessionInfo getSessionInfo(String sessionId) { return sessionId == null ? null : sessions.get(sessionId); }
    public SessionInfo getSession(String sessionId) { return getSessionInfo(sessionId); }
    public Iterator<SessionInfo> getSessionInfos() { return new ArrayList<>(sessions.values()).iterator(); }

    /** The private session with a contact, opened on the server when there is none yet. */
    public SessionInfo getSession(ContactInfo contactInfo) {
        SessionInfo s = privateSession(contactKey(contactInfo));
        if (s != null) return s;
        JSONObject res = send(new JSONObject().put("op", "createsession").put("parties", new JSONArray().put(contactKey(contactInfo)))
                .put("dialogType", 0));
        return res.has("session") ? session(res.getJSONObject("session")) : null;
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        for (SessionInfo s : sessions.values()) if (s.findMessage(messageId) != null) return s;
        return null;
    }

    public MessageInfo getMessageInfo(String messageId, String sessionId) {
        SessionInfo s = sessions.get(sessionId);
        return s == null ? null : s.findMessage(messageId);
    }

    public SessionInfo createSession(List<ContactInfo> parties, String name) {
        return createSession(parties, name, 0); // several parties make a group that holds conferences, not a type-3 group
    }

    public SessionInfo createSession(List<ContactInfo> parties, String name, int dialogType) {
        JSONArray ids = new JSONArray();
        parties.forEach(c -> ids.put(contactKey(c)));
        SessionInfo s = session(call(new JSONObject().put("op", "createsession").put("parties", ids).put("name", name == null ? "" : name)
                .put("dialogType", dialogType)).getJSONObject("session"));
        awaitEvents(); // the session as the server's event brings it is in place before the caller goes on editing it (the editor's admin marks)
        return s;
    }

    /**
     * Saves name, description, admins and properties of a session. status: -1 no change of members, 0 the members
     * are exactly these, 1 add these, 2 remove these; hasAvatar is not sent.
     */
    public void updateSession(SessionInfo s, int status, Collection<ContactInfo> changed, boolean hasAvatar) {
        JSONArray ids = new JSONArray();
        if (changed != null) changed.forEach(c -> ids.put(contactKey(c)));
        JSONObject props = new JSONObject();
        s.getProperties().forEach((k, v) -> { if (v instanceof Boolean || v instanceof Number || v instanceof String) props.put(k, v); });
        call(new JSONObject().put("op", "updatesession").put("id", s.getSessionId()).put("status", status).put("name", s.getName())
                .put("description", s.getDescription()).put("admins", new JSONArray(s.getAdmins())).put("parties", ids)
                .put("remove", status == 2).put("replace", status == 0).put("properties", props));
    }

    /** Closes a chat here; a group is left on the server (the user can return with openSession). */
    public void closeSession(SessionInfo sessionInfo) {
        if (sessionInfo.getDialogType() == 3) call(new JSONObject().put("op", "leavesession").put("id", sessionInfo.getSessionId()));
        else sessionInfo.setStatus(10);
    }

    public void deleteSession(SessionInfo sessionInfo) {
        call(new JSONObject().put("op", "deletesession").put("id", sessionInfo.getSessionId()));
    }

    public SessionInfo acceptChatRequest(MessageInfo messageInfo) {
        JSONObject res = call(new JSONObject().put("op", "joinsession").put("id", messageInfo.getSessionId()));
        return session(res.getJSONObject("session"));
    }

    public void sendMessage(String text, SessionInfo sessionInfo) {
        call(new JSONObject().put("op", "sendmessage").put("sessionId", sessionInfo.getSessionId()).put("type", 0).put("content", text));
    }

    /** A message of type messageType (0 text, 10 a shared contact); mentions are the user ids named in it. */
    public void sendMessage(String text, SessionInfo sessionInfo, int messageType, List<String> mentions) {
        sendMessage(text, sessionInfo, messageType, mentions, null);
    }

    public void sendMessage(String text, SessionInfo sessionInfo, int messageType, List<String> mentions, MessageInfo replyTo) {
        call(new JSONObject().put("op", "sendmessage").put("sessionId", sessionInfo.getSessionId()).put("type", messageType)
                .put("content", text).put("recepients", new JSONArray(mentions == null ? List.of() : mentions))
                .put("replyTo", replyTo == null ? "" : replyTo.getId()));
    }

    /** Tells the other parties that this user is typing (or stopped). */
    public void sendTypingIndication(SessionInfo sessionInfo, boolean typing) {
        send(new JSONObject().put("op", "typing").put("sessionId", sessionInfo.getSessionId()).put("typing", typing));
    }

    /** Removes all messages of a session from this user's view. */
    public void deleteMessages(SessionInfo sessionInfo) {
        removeMessages(sessionInfo, new ArrayList<>(sessionInfo.getMessages()));
    }

    /** The session is shown: it is open again and its messages are read. */
    public void openSession(SessionInfo sessionInfo) {
        if (sessionInfo.getDialogType() == 3 && (sessionInfo.getStatus() == 5 || sessionInfo.getStatus() == 6)) {
            session(call(new JSONObject().put("op", "joinsession").put("id", sessionInfo.getSessionId())).getJSONObject("session"));
            return;
        }
        if (sessionInfo.getStatus() == 10) sessionInfo.setStatus(0);
        sendRead(sessionInfo);
    }

    public void getMessages(SessionInfo sessionInfo) {
        loadPreviousMessages(sessionInfo);
    }

    public void loadPreviousMessages(SessionInfo sessionInfo) {
        MessageInfo first = sessionInfo.getMessages().isEmpty() ? null : sessionInfo.getMessages().get(0);
        loadPreviousMessages(sessionInfo, first == null ? Long.MAX_VALUE : first.getTime());
    }

    public void sendContact(ContactInfo contactInfo, SessionInfo sessionInfo, int flags) {
        call(new JSONObject().put("op", "sendmessage").put("sessionId", sessionInfo.getSessionId()).put("type", 10)
                .put("code", 16).put("content", contactInfo.toJson().toString()));
    }

    public void sendFile(File file, SessionInfo sessionInfo, int flags) {
        sendFile(file, sessionInfo, flags, null, 0);
    }

    public void sendVoiceMessage(File file, SessionInfo sessionInfo, int duration, MessageInfo replyTo) {
        sendFile(file, sessionInfo, 0, replyTo, duration);
    }

    private void sendFile(File file, SessionInfo sessionInfo, int flags, MessageInfo replyTo, long duration) {
        call(new JSONObject().put("op", "sendmessage").put("sessionId", sessionInfo.getSessionId()).put("type", 2)
                .put("content", file.getName()).put("code", flags).put("replyTo", replyTo == null ? "" : replyTo.getId())
                .put("file", new JSONObject().put("name", file.getName()).put("size", file.length()).put("duration", duration)
                        .put("data", encode(file))));
    }

    public void updateMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
        call(new JSONObject().put("op", "updatemessage").put("sessionId", sessionInfo.getSessionId()).put("id", messageInfo.getId())
                .put("content", messageInfo.getContent()));
    }

    public void deleteMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
        call(new JSONObject().put("op", "deletemessage").put("sessionId", sessionInfo.getSessionId()).put("id", messageInfo.getId()));
    }

    /** Removes messages from this user's view of the session. */
    public void removeMessages(SessionInfo sessionInfo, List<? extends MessageInfo> list) {
        JSONArray ids = new JSONArray();
        list.forEach(m -> ids.put(m.getId()));
        call(new JSONObject().put("op", "hidemessages").put("sessionId", sessionInfo.getSessionId()).put("ids", ids));
    }

    /** Marks messages read (status 4) or unread (status 1). */
    /** Stars (code 1) or unstars (code 0) messages for this user. */
    public void markMessages(SessionInfo sessionInfo, List<? extends MessageInfo> list, int code) {
        JSONArray ids = new JSONArray();
        list.forEach(m -> ids.put(m.getId()));
        send(new JSONObject().put("op", "star").put("sessionId", sessionInfo.getSessionId()).put("ids", ids).put("star", (code & 1) != 0));
    }

    public void sendRead(SessionInfo sessionInfo) {
        send(new JSONObject().put("op", "mark").put("sessionId", sessionInfo.getSessionId()).put("read", true));
    }

    public void sendUnread(SessionInfo sessionInfo) {
        send(new JSONObject().put("op", "mark").put("sessionId", sessionInfo.getSessionId()).put("read", false));
    }

    public void sendReadAll() {
        for (SessionInfo s : sessions.values()) if (s.getStatus() == 2) sendRead(s);
    }

    public void mailRead(EmailInfo emailInfo, SessionInfo sessionInfo) {
        markMessages(sessionInfo, List.of(emailInfo), 4);
    }

    public void loadPreviousMessages(SessionInfo sessionInfo, long before) {
        transfers.execute(() -> {
            JSONObject res = send(new JSONObject().put("op", "messages").put("sessionId", sessionInfo.getSessionId()));
            List<MessageInfo> list = new ArrayList<>();
            JSONArray a = res.optJSONArray("messages");
            if (a != null) for (Object o : a) {
                MessageInfo m = MessageInfo.fromJson((JSONObject) o, getUserId());
                if (sessionInfo.addMessage(m)) list.add(m);
            }
            events.execute(() -> sessionInfo.listeners().forEach(l -> l.messagesLoaded(list, sessionInfo)));
        });
    }

    /**
     * Messages of a session matching the filter: "find" or "text" (contained, any case), "type" (int), "code" (any of
     * its bits set), "from" (sender id).
     */
    public List<MessageInfo> findMessages(SessionInfo sessionInfo, Map<String, Object> filter) {
        List<MessageInfo> list = new ArrayList<>();
        Object text = filter.getOrDefault("find", filter.get("text")), type = filter.get("type"), from = filter.get("from");
        Object code = filter.get("code");
        for (MessageInfo m : sessionInfo.getMessages()) {
            if (text != null && !m.getContent().toLowerCase().contains(text.toString().toLowerCase())) continue;
            if (code != null && (m.getCode() & Integer.parseInt(code.toString())) == 0) continue;
            if (type != null && !String.valueOf(m.getType()).equals(type.toString())) continue;
            if (from != null && !m.getSenderId().equals(from.toString())) continue;
            list.add(m);
        }
        return list;
    }

    public List<SessionInfo> findInChats(String text, boolean all) {
        String t = text == null ? "" : text.toLowerCase();
        List<SessionInfo> list = new ArrayList<>();
        for (SessionInfo s : sessions.values()) {
            SessionInfo found = s.withItems(m -> m.getType() != 8 && m.getContent().toLowerCase().contains(t));
            boolean hit = s.toString().toLowerCase().contains(t) || !found.getMessages().isEmpty();
            if (hit && s.getLastChatMessage() != null || hit && all) list.add(found);
        }
        list.sort(null);
        return list;
    }

    public List<SessionInfo> findInCalls(String text, boolean all) {
        List<SessionInfo> list = new ArrayList<>();
        for (SessionInfo s : getCalls(text)) if (all || s.getLastCall() != null) list.add(s.withItems(m -> m.getType() == 8));
        return list;
    }

    /** Sessions holding call records (type 8), newest first, whose name or numbers contain filter. */
    public List<SessionInfo> getCalls(String filter) {
        String f = filter == null ? "" : filter.toLowerCase();
        List<SessionInfo> list = new ArrayList<>();
        for (SessionInfo s : sessions.values()) {
            if (s.getLastCall() == null) continue;
            if (s.toString().toLowerCase().contains(f) || String.join(",", s.getPartyNumbers()).contains(f)) list.add(s);
        }
        list.sort((a, b) -> Long.compare(b.getLastCall().getTime(), a.getLastCall().getTime()));
        return list;
    }

    /** Removes the call records of one session from this user's history, or of all sessions when sessionId is null. */
    public void removeCallHistory(String sessionId) {
        call(new JSONObject().put("op", "removecalls").put("sessionId", sessionId == null ? "" : sessionId));
    }

    public void clearMissedCallsIndication() {
        send(new JSONObject().put("op", "clearmissed"));
    }

    // ------------------------------------------------------------------ files

    /** The local copy of a file message, "id-name" (it exists once loadFile has fetched it); the app cuts at the first '-'. */
    public File getFile(FileInfo fileInfo) {
        File f = new File(getFilesDir(), safe(fileInfo.getId() + "-" + fileInfo.getFileName()));
        if (fileInfo.getFilePath() == null && f.isFile()) fileInfo.setFilePath(f.getPath());
        return f;
    }

    public void loadFile(FileInfo fileInfo) {
        if (fileInfo.isLoading()) return;
        File target = getFile(fileInfo);
        fileInfo.started();
        transfers.execute(() -> {
            JSONObject res = send(new JSONObject().put("op", "getfile").put("sessionId", fileInfo.getSessionId()).put("id", fileInfo.getId()));
            if (write(res.optString("data"), target)) {
                fileInfo.setFilePath(target.getPath());
                fileInfo.progress(100);
            }
            fileInfo.ended();
        });
    }

    /** Loads the file of the message whose local file name is given (as getFile names it). */
    public void loadFile(File file, FileTransferListener l) {
        for (SessionInfo s : sessions.values())
            for (MessageInfo m : s.getMessages())
                if (m instanceof FileInfo && getFile((FileInfo) m).getName().equals(file.getName())) {
                    ((FileInfo) m).addTransfrerListener(l);
                    loadFile((FileInfo) m);
                    return;
                }
    }

    /** The recording of a call, as the server holds it; the listener hears the transfer end (with the file once it came). */
    public void getRecord(String name, FileTransferListener l) {
        recordFile(name, l);
    }

    public void getTranscription(String name, FileTransferListener l) {
        recordFile(name, l);
    }

    private void recordFile(String name, FileTransferListener l) {
        FileInfo f = new FileInfo();
        f.update(new JSONObject().put("id", "call").put("file", new JSONObject().put("name", name)), getUserId());
        f.addTransfrerListener(l);
        transfers.execute(() -> {
            f.started();
            File target = getFile(f);
            if (write(send(new JSONObject().put("op", "getrecord").put("name", name)).optString("data"), target)) f.setFilePath(target.getPath());
            f.ended();
        });
    }

    /** Plays a sound file on the speaker device from second start; maxtime -1 plays it whole. */
    public void playFile(File file, int start, int maxtime, Object listener) {
        PhoneDevice device = getPhoneDevice();
        if (device.getAudioDevice() != null)
            transfers.execute(() -> device.getAudioDevice().play(smile.cti.phone.audio.AudioDevice.MAIN_LINE, file, maxtime, start));
    }

    public File getVoicemailPrompt() {
        JSONObject res = call(new JSONObject().put("op", "getvoicemail"));
        File f = new File(getFilesDir(), "voicemail_prompt.wav");
        return write(res.optString("data"), f) ? f : null;
    }

    public void setVoicemailPrompt(File file) {
        call(new JSONObject().put("op", "setvoicemail").put("data", encode(file)));
    }

    public void deleteVoicemailPrompt() {
        call(new JSONObject().put("op", "setvoicemail").put("data", ""));
    }

    // ------------------------------------------------------------------ calls

    public PhoneDevice getPhoneDevice() {
        if (phoneDevice == null) phoneDevice = new PhoneDevice(LINES);
        return phoneDevice;
    }

    public List<LineInfo> getLines() { return lines; }
    /** Makes a line the active one: the other connected lines go on hold and a held line resumes. */
    public void setActiveLine(LineInfo lineInfo) {
        activeLine = lineInfo;
        if (lineInfo == null || lineInfo.getCallId() == null) return;
        for (LineInfo l : lines)
            if (l != lineInfo && (l.getState() == 3 || l.getState() == 5 && !lineInfo.isConference())) lineOp("hold", l);
        if (lineInfo.getState() == 4) lineOp("resume", lineInfo);
    }

    public boolean hasActiveCalls() {
        for (LineInfo l : lines) if (l.getState() != 0) return true;
        return false;
    }

    public void makeCall(String number) { makeCall(number, (String) null); }

    public void makeCall(String number, String trunk) {
        makeCall(number, trunk, false);
    }

    private void makeCall(String number, String trunk, boolean video) {
        for (LineInfo l : lines) if (l.getState() == 3 || l.getState() == 5) holdCall(l);
        send(new JSONObject().put("op", "makecall").put("number", number).put("trunk", trunk == null ? "" : trunk).put("video", video));
    }

    public void makeCall(ContactInfo contactInfo) {
        makeCall(contactInfo.isUser() ? contactInfo.getUserID() : contactInfo.getPrimaryPhoneNumber());
    }

    /** A group's call is a conference: the server rings all its other parties. */
    public void makeCall(SessionInfo sessionInfo, boolean video) {
        if (sessionInfo.isGroup()) {
            for (LineInfo l : lines) if (l.getState() == 3 || l.getState() == 5) holdCall(l);
            send(new JSONObject().put("op", "makecall").put("sessionId", sessionInfo.getSessionId()).put("number", "").put("trunk", "").put("video", video));
        } else if (!sessionInfo.getParties().isEmpty()) {
            ContactInfo c = sessionInfo.getParties().get(0);
            makeCall(c.isUser() ? c.getUserID() : c.getPrimaryPhoneNumber(), null, video);
        }
    }

    public void makeVideoCall(ContactInfo contactInfo) {
        makeCall(contactInfo.isUser() ? contactInfo.getUserID() : contactInfo.getPrimaryPhoneNumber(), null, true);
    }

    /** Answers a ringing line; other connected lines go on hold. */
    public void answerCall(LineInfo lineInfo, boolean video) {
        for (LineInfo l : lines) if (l != lineInfo && (l.getState() == 3 || l.getState() == 5)) holdCall(l);
        activeLine = lineInfo;
        lineOp("answer", lineInfo);
        if (video != lineInfo.isVideoEnabled()) send(new JSONObject().put("op", "video").put("callId", lineInfo.getCallId()).put("on", video));
    }

    /** Holds a connected line, resumes a held one. */
    public void holdCall(LineInfo lineInfo) {
        lineOp(lineInfo.getState() == 4 ? "resume" : "hold", lineInfo);
    }

    public void dropCall(LineInfo lineInfo) { lineOp("drop", lineInfo); }

    private void lineOp(String op, LineInfo lineInfo) {
        if (lineInfo != null && lineInfo.getCallId() != null) send(new JSONObject().put("op", op).put("callId", lineInfo.getCallId()));
    }

    /** Blind transfer of the active line. */
    public void transferCall(ContactInfo contactInfo) {
        transferCall(contactInfo.isUser() ? contactInfo.getUserID() : contactInfo.getPrimaryPhoneNumber(), activeLine);
    }

    public void transferCall(String number, LineInfo lineInfo) { transferCall(number, lineInfo, null); }

    /** A blind transfer to an outside number goes out through the trunk named (else the first). */
    public void transferCall(String number, LineInfo lineInfo, String trunk) {
        if (lineInfo != null && lineInfo.getCallId() != null)
            send(new JSONObject().put("op", "transfer").put("callId", lineInfo.getCallId()).put("number", number).put("trunk", trunk == null ? "" : trunk));
    }

    public void transferCall(String number, String lineName) {
        for (LineInfo l : lines) if (l.getName().equals(lineName)) transferCall(number, l);
    }

    /** Attended transfer: joins the parties of the two lines and leaves both calls. */
    public void transferCall(LineInfo from, LineInfo to) {
        if (from.getCallId() != null && to.getCallId() != null)
            send(new JSONObject().put("op", "attended").put("callId", from.getCallId()).put("otherCallId", to.getCallId()));
    }

    /** Joins this line with every other connected or held line into one conference. */
    public void joinToConference(LineInfo lineInfo) {
        JSONArray ids = new JSONArray();
        for (LineInfo l : lines) if (l.getCallId() != null && l.getState() >= 3) ids.put(l.getCallId());
        send(new JSONObject().put("op", "conference").put("callIds", ids));
    }

    public void addToConference(ContactInfo contactInfo) {
        send(new JSONObject().put("op", "conferenceadd").put("number", contactInfo.isUser() ? contactInfo.getUserID() : contactInfo.getPrimaryPhoneNumber()));
    }

    /** The PBX ends the call that brings that party into the conference (every conference line lists every party). */
    public void dropFromConference(ContactInfo contactInfo) {
        lines.stream().filter(l -> l.isConference() && l.getContacts().contains(contactInfo)).findFirst().ifPresent(l ->
                send(new JSONObject().put("op", "conferencedrop").put("callId", l.getCallId()).put("userId", contactInfo.getUserID())));
    }

    public void sendDigit(char digit) {
        if (activeLine != null && activeLine.getCallId() != null)
            send(new JSONObject().put("op", "dtmf").put("callId", activeLine.getCallId()).put("digit", String.valueOf(digit)));
    }

    public void setRecordingState(boolean on) {
        if (activeLine != null && activeLine.getCallId() != null)
            send(new JSONObject().put("op", "record").put("callId", activeLine.getCallId()).put("on", on));
    }

    public void setTranscriptionState(boolean on) {
        if (activeLine != null && activeLine.getCallId() != null)
            send(new JSONObject().put("op", "transcribe").put("callId", activeLine.getCallId()).put("on", on));
    }

    /** Turns video on (startVideo) or off (stopVideo) on the active line; both parties' lines follow. */
    public void startVideo() { video(true); }

    private void video(boolean on) {
        if (activeLine != null && activeLine.getCallId() != null)
            send(new JSONObject().put("op", "video").put("callId", activeLine.getCallId()).put("on", on));
    }

    /** Silences the ring of ringing lines. */
    public void stopPlayRing() {
        PhoneDevice device = getPhoneDevice();
        if (device != null && device.getAudioDevice() != null) device.getAudioDevice().stopPlay();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (getPhoneDevice().getAudioDevice() != null) getPhoneDevice().getAudioDevice().setMute(mute);
    }

    public boolean getMute() { return mute; }
    public void stopVideo() { video(false); }
    public int getVideoMode() { return activeLine != null && activeLine.isVideoEnabled() ? 1 : 0; }
    public float getPlaybackLevel() {
        return getPhoneDevice().getAudioDevice() != null ? getPhoneDevice().getAudioDevice().getPlaybackLevel() : number("Speaker level");
    }

    public float getRecordLevel() {
        return getPhoneDevice().getAudioDevice() != null ? getPhoneDevice().getAudioDevice().getRecordLevel() : number("Microphone level");
    }

    public float getRingLevel() { return number("Ring level"); }

    private float number(String key) {
        Object v = properties.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 1f;
    }
}
