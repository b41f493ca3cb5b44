/*
 * Turns headset button reports from two HID collections into HeadsetListener callbacks, with each
 * collection read on its own daemon thread. COL02 reports with ID 0x07 that carry 0x2B at index 10
 * and 0x00 at index 11 fire the no-argument hook callback. COL04 reports with ID 0x20 fire the
 * mute callback when bit 0x02 of the state byte is set; otherwise they fire a hook on/off callback
 * for state 0x00 or 0x01. A shared atomic counter, raised by suppressNextHookEcho and by every
 * COL04 report without the mute bit, swallows that many COL02 hook presses. The mute value handed
 * to the listener comes from a Java Sound mixer query, not from the report.
 */
package net.calrora.client.utils.usb.poly.dongle;

import java.util.concurrent.atomic.AtomicInteger;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.usb.poly.HeadsetListener;

import org.hid4java.HidDevice;

/**
 * COL02 hook button + COL04 mute button.
 * <p>
 * HOOK (COL02 report ID 0x07):
 * byte[10]=0x2B byte[11]=0x00 → button pressed → listener.onHookButton()
 * <p>
 * MUTE (COL04 report ID 0x20):
 * Report 0x20: { 0x20, state, ... }
 * [1] bit1 (0x02) = mute pressed          → listener.onMuteButton(state)
 * [1] 0x00 / 0x01 = hook off / hook on    → listener.onHookButton(isOn)
 */
public class Bt700InputReader {

    private final String TAG = "Bt700InputReader";

    private static final boolean RAW_LOG_ENABLED = true;

    /**
     * Bounds how long each read blocks, so a cleared running flag is noticed once the current
     * timed read returns.
     */
    private static final int READ_TIMEOUT_MS = 500;
    /**
     * Each reader thread allocates one buffer of this size and reuses it for every read.
     */
    private static final int BUF_SIZE = 64;

    private static final int REPORT_ID_COL02 = 0x07;

    // Report ID 0x20 on COL04 button events
    private static final int REPORT_ID_COL04_BUTTON = 0x20;
    private static final int MASK_HOOK = 0x01;  // bit0
    private static final int MASK_MUTE = 0x02;  // bit1

    private final HidDevice col02hid;
    private final HidDevice col04;
    private final HeadsetListener listener;

    /**
     * Written by the thread calling start/stop and read by both reader threads, hence volatile.
     */
    private volatile boolean running = false;
    private Thread col02Thread;
    private Thread col04Thread;

    // Last hook state seen by parseButtons, used to fire only on a press edge
    private volatile boolean lastHookState = false;

    // Number of upcoming hook events to treat as firmware echoes
    private final AtomicInteger hookEchoSuppressCount = new AtomicInteger(0);


    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    public Bt700InputReader(HidDevice col02hid, HidDevice col04,
                            HeadsetListener listener) {
        this.col02hid = col02hid;
        this.col04 = col04;
        this.listener = listener;
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public void start() {
        // Set before the threads start so their loop condition already holds on the first check.
        running = true;

        col02Thread = new Thread(() -> readLoop(col02hid, "COL02"), "bt700-reader-col02");
        // Daemon threads do not keep the JVM alive if stop is never called.
        col02Thread.setDaemon(true);

        col02Thread.start();

        col04Thread = new Thread(() -> readLoop(col04, "COL04"), "bt700-reader-col04");
        col04Thread.setDaemon(true);
        col04Thread.start();

        ClientSingleton.toLog(TAG, "BT700 input reader started");
    }

    public void stop() {
        running = false;
        // An interrupt also ends the loop at its next condition check; the null checks let stop
        // run before start.
        if (col02Thread != null) col02Thread.interrupt();
        if (col04Thread != null) col04Thread.interrupt();
        // Clearing the counter keeps echoes armed in one session from swallowing real presses
        // after a later start.
        hookEchoSuppressCount.set(0);
        ClientSingleton.toLog(TAG, "BT700 input reader stopped");
    }

    /**
     * Signal that the next hook event is a firmware echo that must be suppressed.
     */
    public void suppressNextHookEcho() {
        // Calls accumulate: two calls before any hook report cause the next two COL02 hook presses
        // to be dropped.
        hookEchoSuppressCount.incrementAndGet();
        ClientSingleton.toLog(TAG, "Hook echo suppression armed (count=" + hookEchoSuppressCount.get() + ")");
    }

    // ------------------------------------------------------------------
    // Read loop
    // ------------------------------------------------------------------

    private void readLoop(HidDevice device, String label) {
        // The buffer is reused, so bytes past len may hold an earlier report; each parser checks
        // len before reading indices.
        byte[] buf = new byte[BUF_SIZE];

        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                int len = device.read(buf, READ_TIMEOUT_MS);
                // A read that returns zero or less is not parsed; the loop goes back and rechecks
                // running.
                if (len <= 0) continue;

                // Always log non-empty reads
                ClientSingleton.toLog(TAG, label + " IN len=" + len
                        + " reportId=0x" + String.format("%02X", buf[0] & 0xFF)
                        + " data=" + hex(buf, len));

                // The label picks the parser, so each thread only decodes its own collection's
                // report format.
                if (label.equals("COL02")) parseHook(buf, len);
                if (label.equals("COL04")) parseMute(buf, len);

            } catch (Exception e) {
                // Any exception ends this collection's loop for good while the other thread keeps
                // reading.
                e.printStackTrace();
                // Errors raised after stop has cleared running are not logged as read errors.
                if (running) {
                    ClientSingleton.toLog(TAG, label + " read error: " + e.getMessage());
                }
                break;
            }
        }
        ClientSingleton.toLog(TAG, label + " reader thread exiting:" + label);
    }

    // ------------------------------------------------------------------
    // HID report parsing
    // ------------------------------------------------------------------

    private void parseButtons(byte[] buf, int len) {
        if (len < 2) return;

        int reportId = buf[0] & 0xFF;
        int stateByte = buf[1] & 0xFF;

        if (reportId != REPORT_ID_COL04_BUTTON) {
            ClientSingleton.toLog(TAG, "COL04 non-mute reportId=0x"
                    + Integer.toHexString(reportId) + " data=" + hex(buf, len));
            return;
        }

        // ── Hook ──────────────────────────────────────────────────────
        boolean hookNow = (stateByte & MASK_HOOK) != 0;

        if (hookNow && !lastHookState) {
            // Check suppression before firing: the state confirmation of an
            // ANSWER command looks like a real button press.
            if (hookEchoSuppressCount.get() > 0) {
                hookEchoSuppressCount.decrementAndGet();
                ClientSingleton.toLog(TAG, "HOOK ECHO suppressed (state confirmation from ANSWER command)");
            } else {
                ClientSingleton.toLog(TAG, "HOOK BUTTON pressed");
                fireHook();
            }
        }
        lastHookState = hookNow;

        // ── Mute ──────────────────────────────────────────────────────
        boolean muteNow = (stateByte & MASK_MUTE) != 0;
        if (muteNow) {
            ClientSingleton.toLog(TAG, "MUTE BUTTON pressed");
            fireMute(isMuted());
        }
    }

    /**
     * Listener exceptions are caught here so they never reach readLoop's catch, which would end
     * the reader thread.
     */
    private void fireHook() {
        try {
            listener.onHookButton();
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "onHookButton() threw: " + e);
        }
    }
    private void fireHook(boolean isOn) {
        try {
            listener.onHookButton(isOn);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "onHookButton() threw: " + e);
        }
    }
    private void fireMute(boolean muted) {
        try {
            listener.onMuteButton(muted);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "onMuteButton() threw:" + e);
        }
    }

    /**
     * Stops at the shorter of len and the array length; for {0x07, 0x2B} with len 2 the result is
     * "07 2B", with the trailing space trimmed.
     */
    static String hex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++)
            sb.append(String.format("%02X ", data[i]));
        return sb.toString().trim();
    }

    private void parseHook(byte[] buf, int len) {
        // Indices 10 and 11 are read below, so shorter reports are ignored.
        if (len < 12) return;

        int reportId = buf[0] & 0xFF;
        if (reportId != REPORT_ID_COL02) return;

        // A hook button press is reported as:
        //   buf[10] == 0x2B
        //   buf[11] == 0x00
        boolean isButtonEvent = (buf[10] & 0xFF) == 0x2B;
        boolean isHook = (buf[11] & 0xFF) == 0x00;

        if (isButtonEvent && isHook) {
            // A pending suppression consumes one count and drops this press instead of firing the
            // listener.
            if (hookEchoSuppressCount.get() > 0) {
                hookEchoSuppressCount.decrementAndGet();
                ClientSingleton.toLog(TAG, "HOOK ECHO suppressed");
            } else {
                ClientSingleton.toLog(TAG, "HOOK BUTTON pressed (COL02 B10=0x2B byte[11]=0x00)");
                fireHook();
            }
        }
    }

    private void parseMute(byte[] buf, int len) {
        // The state byte is at index 1, so a report needs at least two bytes.
        if (len < 2) return;
        int reportId = buf[0] & 0xFF;
        if (reportId != REPORT_ID_COL04_BUTTON) return;
        int stateByte = buf[1] & 0xFF;

        // For state 0x03 the mute bit is set, so only the mute callback fires and the hook branch
        // is skipped.
        boolean muteNow = (stateByte & MASK_MUTE) != 0;
        if (muteNow) {
            ClientSingleton.toLog(TAG, "MUTE BUTTON pressed (COL04 val=0x" + Integer.toHexString(stateByte) + ") ");
            // Forward the state read from Java Sound to the listener
            fireMute(isMuted());
        } else {
            // Every COL04 report without the mute bit arms one suppression, so the next matching
            // COL02 hook press is dropped.
            hookEchoSuppressCount.incrementAndGet();

            // Only states 0x00 and 0x01 count as hook reports; a state such as 0x04 still raises
            // the counter but fires nothing.
            boolean isHook = (buf[1] & 0xFF) == 0x00 || (buf[1] & 0xFF) == 0x01;
            if (isHook) {
                // State 0x01 is passed as true and 0x00 as false.
                fireHook((buf[1] & 0xFF) == 0x01);
                ClientSingleton.toLog(TAG, "HOOK BUTTON pressed (COL04 val=0x" + Integer.toHexString(stateByte) + ") ");
            }
        }
    }
    /**
     * Reads the mute control of the first Plantronics / Poly / BT mixer line via Java Sound
     * and returns its inverse.
     * Returns true if no such mixer or mute control is found, or on error.
     */
    private boolean isMuted() {
        try {
            for (javax.sound.sampled.Mixer.Info mixerInfo : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                String name = mixerInfo.getName();
                // Names are matched case-sensitively; the first matching mixer's target lines are
                // tried in order until one exposes a MUTE control.
                if (name.contains("Plantronics") || name.contains("Poly")  || name.contains("BT")) {
                    javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixerInfo);
                    for (javax.sound.sampled.Line.Info lineInfo : mixer.getTargetLineInfo()) {
                        javax.sound.sampled.Line line = null;
                        // Starts true so that if getLine throws, finally does not close a line
                        // this method never opened.
                        boolean wasOpen = true;
                        try {
                            line = mixer.getLine(lineInfo);
                            // Only a line opened here is closed again; one held elsewhere stays open.
                            wasOpen = line.isOpen();
                            if (!wasOpen) line.open();
                            if (line.isControlSupported(javax.sound.sampled.BooleanControl.Type.MUTE)) {
                                javax.sound.sampled.BooleanControl ctrl = (javax.sound.sampled.BooleanControl) line.getControl(javax.sound.sampled.BooleanControl.Type.MUTE);
                                ClientSingleton.toLog(TAG, "BT700 audio mute=" + ctrl.getValue() + " via Java Sound (" + name + ")");
                                // The control's value is inverted: if the control reports true,
                                // the method returns false.
                                return !ctrl.getValue();
                            }
                        } catch (Exception ignored) { /* try next line */ }
                        finally { if (line != null && !wasOpen) line.close(); }
                    }
                }
            }
            ClientSingleton.toLog(TAG, "setAudioMute: BT700 mixer not found or no mute control available");
            // The same true is returned when no mixer or control is found and when enumeration
            // throws.
            return true;
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "setAudioMute failed: " + e.getMessage());
            return true;
        }
    }

}
