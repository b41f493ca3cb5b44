/*
 * Reads input reports from a wired headset's HID collection on a background daemon thread and
 * turns button reports into hook and mute callbacks on a HeadsetListener. start launches readLoop,
 * which polls with a short timeout so it can notice when running is cleared. Reports whose first
 * byte is the button report id go to parseButton. parseButton shares one debounce timestamp and an
 * echo counter with resetDebounce and stop, then dispatches through fireHook or fireMute, which
 * log and swallow listener exceptions.
 */
package net.calrora.client.utils.usb.poly.wired;

import java.util.concurrent.atomic.AtomicInteger;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.usb.poly.AudioMuteUtil;
import net.calrora.client.utils.usb.poly.HeadsetListener;

import org.hid4java.HidDevice;

public final class PolyWiredInputReader {

    private final String TAG = "PolyWiredInputReader";
    private static final int READ_TIMEOUT_MS = 200;
    // Minimum ms between two accepted button events (debounce).
    private static final long HOOK_ON_DEBOUNCE_MS = 1000;

    private final HidDevice col3;
    private final HeadsetListener listener;

    private volatile boolean running;
    private volatile Thread readerThread;
    /**
     * Incremented when a hook-on press is forwarded and decremented on each forwarded hook-off;
     * while it is above zero, further hook-on values are logged as echoes and not forwarded.
     */
    private final AtomicInteger hookEchoSuppressCount = new AtomicInteger(0);
    /**
     * Starts at construction time, so a button report within the first second after construction
     * is treated as a bounce and dropped.
     */
    private long lastHookOnMs = System.currentTimeMillis();

    /**
     * Moves the debounce window to now, so any press in the following second is ignored, and
     * clears the echo counter.
     */
    public void resetDebounce() { lastHookOnMs = System.currentTimeMillis(); hookEchoSuppressCount.set(0); }

    public PolyWiredInputReader(HidDevice col3, HeadsetListener listener) {
        this.col3 = col3;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        // A fresh thread is created on every start; readLoop compares itself with this field so
        // only the newest thread keeps running.
        readerThread = new Thread(this::readLoop, "poly-wired-reader");
        readerThread.setDaemon(true);
        readerThread.start();
        ClientSingleton.toLog(TAG, "Poly wired reader started");
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        resetDebounce();
        ClientSingleton.toLog(TAG, "Poly wired reader stopped");
    }

    private void readLoop() {
        byte[] buf = new byte[64];
        // After stop nulls readerThread, or a restart replaces it, an older thread fails the
        // identity check and exits on its next pass.
        while (running && Thread.currentThread() == readerThread) {
            int len;
            try {
                // The 200 ms timeout bounds how long the loop waits before it re-checks running
                // and the thread identity.
                len = col3.read(buf, READ_TIMEOUT_MS);
            } catch (Exception e) {
                // Errors raised after stop are not logged; any read exception ends this thread.
                if (running) ClientSingleton.toLog(TAG, "COL3 read error: " + e.getMessage());
                break;
            }
            // A zero or negative length means the timeout passed with no report, so the loop polls
            // again.
            if (len <= 0) continue;

            // Masking turns the signed byte into 0..255 so it can be compared with the int report
            // id.
            int reportId = buf[0] & 0xFF;
            ClientSingleton.toLog(TAG, "COL3 IN len=" + len
                    + " reportId=0x" + Integer.toHexString(reportId)
                    + " data=" + hex(buf, len));

            if (reportId == PolyWiredReport.REPORT_ID_BUTTON) parseButton(buf, len);
        }
    }

    private void parseButton(byte[] buf, int len) {
        // The button value is in byte 1, so a report of fewer than two bytes carries no value.
        if (len < 2) return;

        int value = buf[1] & 0xFF;
        ClientSingleton.toLog(TAG, "COL3 current value=0x" + Integer.toHexString(value));
        long now = System.currentTimeMillis();

        // Each report inside the window also moves the timestamp forward. With the last accepted
        // report at t=1000, a report at 1500 is dropped and the window moves to 1500, so a report
        // at 2300 is also dropped; only a gap of a full second lets a report through.
        if (now - lastHookOnMs < HOOK_ON_DEBOUNCE_MS) {
            ClientSingleton.toLog(TAG, "PRESS debounced (" + (now - lastHookOnMs) + "ms since last)");
            lastHookOnMs = now;
            return;
        }

        lastHookOnMs = now;

        switch (value) {
            case PolyWiredReport.BUTTON_HOOK_OFF -> {
                ClientSingleton.toLog(TAG, "HOOK OFF pressed (0x00)");
                // Lets the next hook-on report count as a new press again.
                hookEchoSuppressCount.decrementAndGet();
                fireHook(false);
            }

            case PolyWiredReport.BUTTON_HOOK_ON -> {
                // A hook-on arriving while the counter is positive is treated as the headset
                // confirming a state, not a new press.
                if (hookEchoSuppressCount.get() > 0) {
                    ClientSingleton.toLog(TAG, "HOOK ECHO suppressed (state confirmation from ANSWER command)");
                } else {
                    hookEchoSuppressCount.incrementAndGet();
                    ClientSingleton.toLog(TAG, "HOOK BUTTON pressed");
                    fireHook(true);
                }
            }

            case PolyWiredReport.BUTTON_MUTE -> {
                // Mute refreshes the timestamp again, so the window is measured from after this
                // branch started.
                lastHookOnMs = System.currentTimeMillis();
                // The listener receives the current system mute state as read here, not a value
                // taken from the report.
                boolean muted = AudioMuteUtil.getMute();
                ClientSingleton.toLog(TAG, "MUTE pressed (0x03) → muted=" + muted);
                fireMute(muted);
            }

            // Unknown values still took the debounce timestamp at the assignment above, so they
            // can suppress a real press that follows.
            default ->  ClientSingleton.toLog(TAG, "COL3 unknown button value=0x" + Integer.toHexString(value));
        }
    }

    private void fireHook(boolean isOn) {
        // With a null listener, events are only logged.
        if (listener != null) {
            try { listener.onHookButton(isOn); }
            catch (Exception e) { ClientSingleton.toLog(TAG, "onHookButton threw: " + e); }
        }
    }

    private void fireMute(boolean muted) {
        if (listener != null) {
            try { listener.onMuteButton(muted); }
            catch (Exception e) { ClientSingleton.toLog(TAG, "onMuteButton threw: " + e); }
        }
    }

    /**
     * Formats the first len bytes as space-separated uppercase pairs, for example bytes 0x08 and
     * 0x02 give "08 02".
     */
    private static String hex(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        return sb.toString();
    }
}
