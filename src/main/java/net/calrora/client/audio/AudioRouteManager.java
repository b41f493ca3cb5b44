package net.calrora.client.audio;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import smile.cti.phone.audio.impl.AudioDevice;

/**
 * Central audio-device route manager (JavaFX-free core).
 *
 * Raw device add/remove events are collapsed into stable
 * "device connected / disconnected" transitions (event-counted per identity,
 * so a device present in 2 mixer directions = one device), debounced with a
 * java.util.Timer, and reported to the registered listeners.
 *
 * Identity = normalized base device name: the parenthetical core if present,
 * lowercased, transport/variant tokens removed, punctuation collapsed.
 */
public final class AudioRouteManager {

    // ─── DEVICE-LAYER ENABLE SWITCH (default OFF) ───────────────────────────
    //  • OFF: device events are ignored and effectiveOpenName() returns the
    //    selection unchanged.
    //  • ON : events are counted/debounced and listeners are notified.
    public static volatile boolean ENABLED = false;

    /** Stable quiet period before a connect/disconnect is reported (ms). */
    private static final long DEBOUNCE_MS = 400;

    public static void setDeviceLayerEnabled(boolean on) {
        // The flag is set before the guard call, so a guard failure is logged but the layer still
        // switches.
        ENABLED = on;
        // Also arm/disarm the AudioDevice route guard — same switch.
        try { AudioDevice.setDeviceGuard(on); } catch (Throwable t) { log("setDeviceLayerEnabled guard err: " + t); }
        log("device layer " + (on ? "ENABLED" : "disabled") + " (detection + guard)");
    }
    public static boolean isDeviceLayerEnabled() { return ENABLED; }

    public interface Logger { void log(String msg); }

    private static volatile Logger LOG = msg -> System.out.println(msg);
    public static void setLogger(Logger l) { if (l != null) LOG = l; }
    /** Centralized logging for the whole device-layer. */
    private static void log(String m) { try { LOG.log("[DEVICE-LAYER] " + m); } catch (Throwable ignored) {} }

    // ─── singleton (so detector + listeners share one instance) ──────────────
    private static final AudioRouteManager INSTANCE = new AudioRouteManager();
    public static AudioRouteManager getInstance() { return INSTANCE; }
    private AudioRouteManager() {}

    /** Receives debounced connect/disconnect transitions. */
    public interface RouteListener {
        void onDeviceConnected(String identity, String displayName);
        void onDeviceDisconnected(String identity, String displayName);
    }

    private final CopyOnWriteArrayList<RouteListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * The copy-on-write list lets flush iterate while listeners change.
     */
    public void addListener(RouteListener l) { if (l != null) listeners.addIfAbsent(l); }
    public void removeListener(RouteListener l) { listeners.remove(l); }

    // ─── internal state / debouncing (pure java.util.Timer) ──────────────────
    private final Map<String, Integer> counts = new HashMap<>();   // identity -> event count (1=one direction seen)
    private final Map<String, String> lastName = new HashMap<>();  // identity -> last raw display name
    private final Set<String> known = new HashSet<>();             // identities already reported "connected"
    private final Object lock = new Object();
    private Timer debounce;
    private TimerTask pending;

    /** Whether a call is currently up; shown in the transition log lines. */
    private volatile boolean callActive;
    public void setCallActive(boolean on) { this.callActive = on; }
    public boolean isCallActive() { return callActive; }

    /** A device line appeared on the mixer (add-event). */
    public void onDeviceAdded(String name) { event(name, +1); }

    /** A device line vanished from the mixer (remove-event). */
    public void onDeviceRemoved(String name) { event(name, -1); }

    /**
     * Seed the CONNECTED baseline with devices that are ALREADY present.
     * Without this a device plugged in before the app launched never produces
     * an add-event. Only the first seed takes effect.
     */
    public void seedPresent(Collection<String> names) {
        // seeded is checked without the lock as a quick exit and again inside it, so concurrent
        // seeds apply only once.
        if (!ENABLED || names == null || seeded) return;
        synchronized (lock) {
            if (seeded) return;                 // first seed wins; later passes are no-ops
            for (String name : names) {
                if (name == null || name.startsWith("Port ")) continue;
                String id = identity(name);
                if (id.isEmpty()) continue;
                // Each present line adds one to the count. Adding the id to known keeps the first
                // flush from reporting it as newly connected.
                counts.merge(id, 1, Integer::sum);
                lastName.put(id, name);
                known.add(id);
            }
            seeded = true;
            log("seeded present identities: " + known);
        }
    }
    private volatile boolean seeded = false;

    private void event(String name, int delta) {
        if (!ENABLED) return;               // device layer OFF → do nothing
        String id = identity(name);
        if (id.isEmpty()) return;
        synchronized (lock) {
            // Example: a headset with an output and an input line gets count 2 after two adds. One
            // remove leaves 1, so it stays connected, and a second remove drops the entry. Extra
            // removes never leave a negative count.
            int c = counts.getOrDefault(id, 0) + delta;
            if (c <= 0) counts.remove(id); else counts.put(id, c);
            // The name is kept even after the entry is dropped, so the disconnect report can still
            // show it.
            lastName.put(id, name);
            log("event " + (delta > 0 ? "added" : "removed") + " '" + name + "' -> id='" + id
                    + "' count=" + Math.max(c, 0) + " (debouncing " + DEBOUNCE_MS + "ms)");
            arm();
        }
    }

    private void arm() {
        // The timer is a daemon, so it never keeps the JVM alive.
        if (debounce == null) debounce = new Timer("AudioRouteManager", true);
        // Cancelling the previous task makes a burst flush once: adds at 0 ms and 300 ms give one
        // flush near 700 ms.
        if (pending != null) pending.cancel();
        pending = new TimerTask() {
            @Override public void run() { flush(); }
        };
        try { debounce.schedule(pending, DEBOUNCE_MS); }
        catch (Throwable t) { log("arm err: " + t); }
    }

    /** Compute transitions and notify listeners. Runs on the debounce timer thread. */
    private void flush() {
        Set<String> nowSet;
        Map<String, String> up = new LinkedHashMap<>(), down = new LinkedHashMap<>();
        // Transitions are worked out under the lock. Listeners run outside it, so a slow listener
        // never holds up incoming events.
        synchronized (lock) {
            nowSet = new HashSet<>(counts.keySet());
            for (String id : nowSet) {
                // add returns true only for an identity not yet known, so each device is reported
                // connected once until it disconnects.
                if (known.add(id)) up.put(id, lastName.getOrDefault(id, id));
            }
            for (String id : new HashSet<>(known)) {
                if (!nowSet.contains(id)) {
                    known.remove(id);
                    down.put(id, lastName.getOrDefault(id, id));
                }
            }
        }

        // New identities → connected
        for (Map.Entry<String, String> e : up.entrySet()) {
            String id = e.getKey(), nm = e.getValue();
            log("CONNECTED: '" + id + "' name='" + nm + "'" + (callActive ? " (in-call)" : ""));
            for (RouteListener l : listeners) {
                try { l.onDeviceConnected(id, nm); }
                catch (Throwable t) { log("listener err: " + t); }
            }
        }
        // Vanished identities → disconnected
        for (Map.Entry<String, String> e : down.entrySet()) {
            String id = e.getKey(), nm = e.getValue();
            log("DISCONNECTED: '" + id + "' name='" + nm + "'" + (callActive ? " (in-call)" : ""));
            for (RouteListener l : listeners) {
                try { l.onDeviceDisconnected(id, nm); }
                catch (Throwable t) { log("listener err: " + t); }
            }
        }
    }

    /** Currently connected identities (snapshot). */
    public Set<String> connectedIdentities() {
        synchronized (lock) { return new HashSet<>(counts.keySet()); }
    }

    // ─── default-device helpers ──────────────────────────────────────────────

    /** Supplies the current OS default device name for capture (true) or
     *  playback (false); null = not resolved. */
    public interface DefaultResolver { String resolveDefault(boolean capture); }
    /**
     * Until a resolver is set, defaults resolve to null. effectiveOpenName then keeps the
     * selection, and an unpinned reopenNeeded returns false.
     */
    private volatile DefaultResolver defaultResolver = c -> null;
    public void setDefaultResolver(DefaultResolver r) { if (r != null) defaultResolver = r; }

    /** true = always follow the resolved default device and ignore the pinned
     *  name; false = honour a pinned concrete name while it is present. */
    private volatile boolean alwaysFollowDefault = false;
    public void setAlwaysFollowDefault(boolean on) { this.alwaysFollowDefault = on; }

    /**
     * The match is a case-insensitive substring match. Null or empty is never an alias.
     */
    public static boolean isDefaultAlias(String name) {
        if (name == null || name.isEmpty()) return false;
        String s = name.toLowerCase();
        return s.contains("primary sound device") || s.contains("default audio device");
    }

    /**
     * Resolve the device name to actually open from the raw {@code selected}
     * value (a default alias, a concrete name, or null).
     *
     *  • Device layer off → {@code selected} unchanged.
     *  • A concrete name is used while that device is present, unless
     *    always-follow-default is set.
     *  • Otherwise (alias, absent device, or always-follow-default) the
     *    resolved default is used; if it cannot be resolved, {@code selected}
     *    is returned unchanged.
     *
     * @param selected     the raw preferred property (alias / concrete name / null)
     * @param capture      true = microphone, false = speaker
     * @param presentLines live lines (may be null)
     * @return the name to open
     */
    public String effectiveOpenName(String selected, boolean capture, Collection<String> presentLines) {
        if (!ENABLED) return selected; // detection off → leave selection untouched
        boolean pinnedPresent = !alwaysFollowDefault && !isDefaultAlias(selected)
                && identityPresent(identity(selected), presentLines);
        if (pinnedPresent) return selected;
        // Not pinned or pinned device absent → resolved default, else keep the selection.
        try {
            String def = defaultResolver.resolveDefault(capture);
            // An empty resolved name counts as unresolved, and a throwing resolver also keeps the
            // selection.
            return (def == null || def.isEmpty()) ? selected : def;
        } catch (Throwable t) { return selected; }
    }

    /**
     * Whether the device serving now differs, by identity, from the target.
     *
     * @param selected  raw preferred property (alias / concrete name / null)
     * @param current   property actually serving now
     * @param capture   true = microphone, false = speaker
     * @param presentLines live lines (for the present-check)
     * @return true if a switch is warranted
     */
    public boolean reopenNeeded(String selected, String current, boolean capture,
                                Collection<String> presentLines) {
        // With no selection, the serving device acts as the pin.
        String effName = (selected != null) ? selected : current;
        boolean pinnedPresent = !alwaysFollowDefault && !isDefaultAlias(effName)
                && identityPresent(identity(effName), presentLines);
        if (!pinnedPresent) {
            // No usable pin → switch only when the resolved default differs from what is serving.
            String resolved = resolvedDefaultIdentity(capture);
            if (resolved.isEmpty()) return false;                 // unresolved → never switch
            // Example: the default resolves to "Headphones (Luna AudioEngine)" while "Kopfhörer
            // (Luna AudioEngine)" serves. Both give the same identity, so no reopen happens.
            return !resolved.equals(identity(current));
        }
        // Pinned name present → switch only across identities.
        return !identity(effName).equals(identity(current));
    }

    /** Identity of the resolved default device, or "" if unresolved. */
    public String resolvedDefaultIdentity(boolean capture) {
        // identity maps null to "", so an unresolved default and a throwing resolver give the same
        // result.
        try { return identity(defaultResolver.resolveDefault(capture)); }
        catch (Throwable t) { return ""; }
    }

    private static boolean identityPresent(String id, Collection<String> lines) {
        if (lines == null) return false;
        for (Object o : lines) {
            String n = (String) o;
            if (n == null || n.startsWith("Port ")) continue;
            if (id.equals(identity(n))) return true;
        }
        return false;
    }

    // ─── identity normalization (pure, testable) ─────────────────────────────

    /**
     * Stable device identity. Takes the parenthetical core if present, then
     * lowercases, strips transport/variant tokens and collapses punctuation:
     *   "Kopfhörer (Luna AudioEngine)"        → "luna audioengine"
     *   "Headphones (Luna AudioEngine)"       → "luna audioengine"
     *   "Schnittstelle (BLADETYPE DUAL POD)"  → "bladetype dual pod"
     *   "Lautsprecher (Bladetype Dual Pod Hands-Free)" → "bladetype dual pod"
     *   "Lautsprecher (Current Phone Speakers)" → "current phone speakers"
     */
    public static String identity(String name) {
        if (name == null) return "";
        String s = name;
        // 1. take the parenthetical core if present
        int open = s.indexOf('('), close = s.lastIndexOf(')');
        // The first '(' and the last ')' bound the core, so "A (B (C))" yields "b (c)" before
        // punctuation collapses it to "b c".
        if (open >= 0 && close > open) s = s.substring(open + 1, close);
        s = s.toLowerCase();
        // 2. drop transport/variant noise tokens that vary by mixer
        for (String tok : new String[]{"hands-free", "hands free", "handsfree",
                "stereo", "headset", "headphones"}) {
            // Only the first occurrence of each token is cut, and it is cut as a substring, even
            // from inside a longer word.
            int i = s.indexOf(tok);
            if (i >= 0) s = s.substring(0, i) + s.substring(i + tok.length());
        }
        // 3. collapse punctuation / extra whitespace, trim
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s;
    }
}
