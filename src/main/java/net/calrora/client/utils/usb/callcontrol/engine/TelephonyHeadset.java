package net.calrora.client.utils.usb.callcontrol.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.calrora.client.utils.usb.callcontrol.CallControlLog;
import net.calrora.client.utils.usb.callcontrol.nativehid.LibHid;

/**
 * Background owner of one headset's Telephony collection via the JNI {@code hidcc} engine
 * ({@link LibHid}). Resolves the button/LED report IDs once, then reads input reports off a worker
 * thread and emits clean edge events to a {@link HeadsetCallListener} (an ANSWER press only while
 * ringing; a HANGUP release only while active and only after a settle window). LED reports are
 * written on state changes and re-asserted by a heartbeat while ringing or active.
 *
 * <p>Deliberately SIP-free: the app (or a test) calls {@link #incomingCall()},
 * {@link #callConnected()} and {@link #callEnded()} to drive the headset side.</p>
 */
public final class TelephonyHeadset implements AutoCloseable {

    private static final int TELEPHONY      = 0x0B;
    private static final int LED            = 0x08;
    private static final int U_HOOK         = 0x20;   // Telephony Hook Switch (input)
    private static final int U_MUTE         = 0x2F;   // Telephony Phone Mute (input, mute key)
    private static final int L_RING         = 0x18;   // LED: Ring
    private static final int L_OFFHOOK      = 0x17;   // LED: Off-Hook
    private static final int L_MUTE         = 0x09;   // LED: Mute
    private static final int L_HOLD         = 0x20;   // LED: Hold
    private static final long HEARTBEAT_MS  = 2000;
    private static final long ANSWER_SETTLE_MS = 800; // ignore hookswitch release right after answer
    private static final long MUTE_SETTLE_MS   = 1500;
    private static final int LOST_STREAK       = 10;  // consecutive read errors before "device lost"

    private static final String TAG = "LibHidHeadset";

    private final long handle;
    /**
     * Report IDs are resolved once, here. A negative ID means the usage was not found, so that LED
     * is never written and no input-ID filter applies.
     */
    private final int ringId, offhookId, muteId, holdId, inReportId;

    private volatile HeadsetCallListener listener;
    private volatile CallState state = CallState.IDLE;
    private volatile boolean muted;
    /**
     * This is the wanted pattern, and applyLeds() sends it to the device.
     */
    private boolean ledRing, ledOffhook, ledMute, ledHold;       // desired LED pattern (synchronized)
    /**
     * Holds the IDs last written with at least one LED on, so an all-off report goes only to IDs
     * that need clearing.
     */
    private final Set<Integer> assertedIds = new HashSet<>();
    private volatile boolean running, closed;
    private volatile long enteredActiveAt;
    private volatile long suppressMuteEchoUntil;              // ignore our own echoed mute states meanwhile
    private volatile Runnable onLost;                         // device-lost notification (survives callEnded)
    private Thread reader;

    public TelephonyHeadset(long handle) {
        this.handle = handle;
        this.ringId    = LibHid.reportIdFor(handle, LibHid.RT_OUTPUT, LED, L_RING);
        this.offhookId = LibHid.reportIdFor(handle, LibHid.RT_OUTPUT, LED, L_OFFHOOK);
        this.muteId    = LibHid.reportIdFor(handle, LibHid.RT_OUTPUT, LED, L_MUTE);
        this.holdId    = LibHid.reportIdFor(handle, LibHid.RT_OUTPUT, LED, L_HOLD);
        // The input ID comes from the hook-switch usage, and the mute key is only read from
        // reports carrying this ID.
        this.inReportId = LibHid.reportIdFor(handle, LibHid.RT_INPUT, TELEPHONY, U_HOOK);
    }

    public void setListener(HeadsetCallListener l) { this.listener = l; }

    /** Called when the device looks lost/unplugged. */
    public void setOnLost(Runnable r) { this.onLost = r; }

    /** Current headset-side call model. */
    public CallState state() { return state; }
    public boolean isMuted() { return muted; }

    /** The headset should ring: light the ring LED and start watching for the call button. */
    public synchronized void incomingCall() {
        CallControlLog.log(TAG, "-> RINGING (ring on)");
        state = CallState.RINGING;
        ledRing = true; ledOffhook = false;
        applyLeds();
        // The reader keeps running after callEnded(). It stops only on close() or device loss.
        startReader();
    }

    /** An outgoing call was placed. There is no headset ring — arm for hangup right away. */
    public synchronized void outgoingCall() { goActive(); }

    /** The call is now connected (answered / flowing). Begin watching for hang-up. */
    public synchronized void callConnected() { goActive(); }

    /** Hold/resume indication on the headset's hold LED. No-op unless a call is active. */
    public synchronized void hold(boolean on) {
        CallControlLog.trace(TAG, "hold " + on);
        if (state == CallState.ACTIVE) { ledHold = on; applyLeds(); }
    }

    /**
     * Light the headset's MUTE LED from an APP-initiated mute, so the physical LED matches the
     * softphone state. Updates the flag and writes the LED immediately, and opens a short
     * echo-suppression window so the device's own mute report is not counted as a key press.
     */
    public synchronized void appMute(boolean on) {
        CallControlLog.trace(TAG, "appMute " + on);
        muted = on;
        ledMute = on;
        // For 400 ms, an incoming mute report is taken as the device echoing this write and does
        // not toggle.
        suppressMuteEchoUntil = now() + 400;
        applyLeds();
    }

    /** The call ended: blank everything and stop LED writes. */
    public synchronized void callEnded() {
        CallControlLog.log(TAG, "-> IDLE (reset all off)");
        state = CallState.IDLE;
        muted = false;
        ledHold = false; ledMute = false; ledOffhook = false; ledRing = false;
        applyLeds();
    }

    private void goActive() {
        CallControlLog.log(TAG, "-> ACTIVE (off-hook on)");
        state = CallState.ACTIVE;
        // This starts both settle windows. A hook release within 800 ms and a mute press within
        // 1500 ms are ignored.
        enteredActiveAt = now();
        ledRing = false; ledOffhook = true;
        applyLeds();
        // Reader was likely already started in incomingCall(); make sure it's running.
        startReader();
    }

    /** Build and write the desired LED pattern to each LED output report ID (one report per ID). */
    private synchronized void applyLeds() {
        // IDs are de-duplicated, so LEDs sharing one report ID go out in a single write. Example:
        // ringId = offhookId = 2 with only off-hook lit gives one report to ID 2 with [0x17],
        // which also clears ring.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (int id : new int[]{ringId, offhookId, muteId, holdId}) if (id >= 0) ids.add(id);
        for (int id : ids) {
            List<Integer> on = new ArrayList<>(4);
            if (ledRing && ringId == id)       on.add(L_RING);
            if (ledOffhook && offhookId == id) on.add(L_OFFHOOK);
            if (ledMute && muteId == id)       on.add(L_MUTE);
            if (ledHold && holdId == id)       on.add(L_HOLD);
            // Don't clear a report ID we never lit; clear ones we did so they don't stay lit.
            if (on.isEmpty() && !assertedIds.contains(id)) continue;
            int[] arr = new int[on.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = on.get(i);
            int r = LibHid.writeLeds(handle, id, LED, arr);
            // Bookkeeping does not depend on r. While ringing or active, the heartbeat re-sends
            // lit IDs.
            if (on.isEmpty()) assertedIds.remove(id); else assertedIds.add(id);
            CallControlLog.trace(TAG, "OUT leds reportId=0x" + Integer.toHexString(id) + " on=" + hex(on) + " -> " + r);
        }
    }

    private static String hex(List<Integer> us) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < us.size(); i++) sb.append(i == 0 ? "" : ",").append("0x").append(Integer.toHexString(us.get(i)));
        return sb.append(']').toString();
    }

    private void startReader() {
        // Only reached under this object's lock, so the check and set cannot race. After device
        // loss running is false, and a later call starts a fresh reader.
        if (running || closed) return;
        running = true;
        reader = new Thread(this::readLoop, "headset-reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override public void close() {
        Thread r;
        synchronized (this) {
            if (closed) return;
            closed = true;
            running = false;
            // Give the reader a moment to stop before closing the handle it reads from.
            r = reader;
        }
        // onLost and the listeners run on the reader thread, so a close() made from them skips the
        // join.
        if (r != null && r != Thread.currentThread()) {
            // Waits at most 600 ms, twice the 300 ms read timeout, so a pending read can return
            // first.
            try { r.join(600); } catch (InterruptedException ignored) { }
        }
        synchronized (this) { LibHid.close(handle); }
    }

    // ---- read loop: edge detection, no spam --------------------------------

    private void readLoop() {
        byte[] buf = new byte[64];
        boolean prevHook = false, prevMute = false;
        // Zero makes the first pass re-assert the LEDs at once.
        long nextBeat = 0;
        int errStreak = 0;
        int inLen = -1;   // length of the first telephony report; reports of other lengths are skipped
        while (running) {
            long t = now();
            if (t >= nextBeat) {
                // Heartbeat: while ringing or active, re-assert the desired LED state.
                if (state == CallState.RINGING || state == CallState.ACTIVE) applyLeds();
                nextBeat = t + HEARTBEAT_MS;
            }
            // The 300 ms timeout bounds how long a stop request waits. It also means a heartbeat
            // can be late by up to one read.
            int r = LibHid.read(handle, buf, 300);
            if (r >= 0) errStreak = 0;
            if (r < 0) {
                // Read error: after a streak of them, treat the device as lost and notify once.
                if (++errStreak >= LOST_STREAK) {
                    CallControlLog.log(TAG, "device lost (read errors) -> notifying arbiter");
                    // running is cleared before onLost, so a handler that calls close() or starts
                    // a new reader sees the loop as stopped.
                    running = false;
                    Runnable l = onLost;
                    if (l != null) l.run();
                    break;
                }
                continue;
            }
            // A one-byte report holds only the report ID byte.
            if (r <= 1) continue;   // 0 = timeout (no report data); nothing to decode
            // Let the engine decode the telephony usages present in this report.
            int[] us = LibHid.decodeInput(handle, TELEPHONY, buf, r);
            boolean hook = contains(us, U_HOOK), mute = contains(us, U_MUTE);
            HeadsetCallListener l = listener;
            if (CallControlLog.isVerbose()) {
                StringBuilder sb = new StringBuilder("IN id=0x" + Integer.toHexString(buf[0] & 0xFF) + " raw");
                for (int i = 0; i < r; i++) sb.append(String.format(" %02X", buf[i]));
                if (us.length > 0) { sb.append(" telephony"); for (int u : us) sb.append(String.format(" 0x%02X", u)); }
                CallControlLog.trace(TAG, sb.toString());
            }

            // Only accept the Telephony IN report ID resolved for the hook switch.
            if (inReportId >= 0 && (buf[0] & 0xFF) != inReportId) continue;
            // Lock the report length to the first report carrying telephony usages and skip
            // reports of any other length.
            if (us.length > 0) {
                if (inLen < 0) inLen = r;
            }
            // Until a report with telephony usages arrives, inLen is -1 and any length passes.
            // Example: if the first was 3 bytes, a 5-byte report is dropped.
            if (inLen > 0 && r != inLen) { CallControlLog.trace(TAG, "skip off-length telephony report (r=" + r + " != " + inLen + ")"); continue; }

            // A press is the hook usage present now and absent in the previous accepted report. It
            // fires only while RINGING; the app must call callConnected() to reach ACTIVE.
            if (hook && !prevHook && state == CallState.RINGING) {
                CallControlLog.log(TAG, "EDGE answer (hook while ringing)");
                if (l != null) l.onAnswer();
            } else if (!hook && prevHook && state == CallState.ACTIVE
                    && t - enteredActiveAt > ANSWER_SETTLE_MS) {
                CallControlLog.log(TAG, "EDGE hangup (hook released while active)");
                if (l != null) l.onHangup();
            }
            // A mute edge in the first 1500 ms of ACTIVE is dropped, not deferred.
            if (mute && !prevMute && state == CallState.ACTIVE
                    && t - enteredActiveAt > MUTE_SETTLE_MS) {
                if (t < suppressMuteEchoUntil) {
                    // The device echoed our own mute command, not a real key press — don't toggle.
                    CallControlLog.trace(TAG, "mute echo suppressed (own command)");
                } else {
                    // A real mute key press: toggle, update the LED and notify the listener.
                    boolean m;
                    synchronized (this) {
                        m = muted = !muted;
                        // Each press flips the local flag, and the LED follows the flag rather than
                        // the device's report.
                        ledMute = m;
                        applyLeds();
                    }
                    CallControlLog.log(TAG, "EDGE mute -> " + (m ? "ON" : "OFF"));
                    if (l != null) l.onMuteToggle(m);
                }
            }
            // Also updated in IDLE, so a key held across a state change produces no edge.
            prevHook = hook; prevMute = mute;
        }
    }

    private static boolean contains(int[] values, int v) {
        for (int x : values) if (x == v) return true;
        return false;
    }

    private static long now() { return System.currentTimeMillis(); }
}
