/*
 * Command-line exercise of the native HID binding against a telephony headset. It loads the
 * library, enumerates devices on the telephony usage page, and opens the first one whose vendor ID
 * matches. It then prints that device's usages and the report IDs for the ring, off-hook, mute and
 * hold LEDs. Next it runs each scenario chosen by flags in a fixed order: ring, call, missed,
 * hangup, incoming. Every write is a two-byte output report, a report ID followed by 0 or 1, and
 * the call, hangup and incoming loops rewrite their LED every two seconds while they print input
 * reports.
 */
package net.calrora.client.utils.usb.callcontrol.nativehid;

import java.util.List;

public class LibHidSelfTest {

    /**
     * The first constant is compared with each device's vendorId. TELEPHONY is the usage page used
     * for enumeration and decoding. LED is passed to reportIdFor together with each of the four
     * indicator usages below.
     */
    static final int POLY_VID = 0x047F;
    static final int TELEPHONY = 0x0B;
    static final int LED = 0x08;
    static final int RING = 0x18;
    static final int OFFHOOK = 0x17;
    static final int MUTE_LED = 0x09;
    static final int HOLD = 0x20;

    /**
     * Each scenario flag may appear anywhere in args, and may be followed by a number of seconds.
     * For example, "--call 20" runs the call loop for 20 s, while "--call" alone uses 15.
     */
    public static void main(String[] args) throws Exception {
        boolean ring = has(args, "--ring");
        boolean call = has(args, "--call");
        boolean missed = has(args, "--missed");
        boolean hangup = has(args, "--hangup");
        boolean incoming = has(args, "--incoming");
        int secs = intAfter(args, "--call", 15);
        int missedSecs = intAfter(args, "--missed", 5);
        int hangupSecs = intAfter(args, "--hangup", 10);
        int incomingSecs = intAfter(args, "--incoming", 10);

        // When the native library cannot be loaded, only the load error is printed and nothing
        // else is attempted.
        if (!LibHid.ensureLoaded()) {
            System.out.println("libhid (hidcc) not loaded: " + LibHid.getLoadError());
            return;
        }
        System.out.println("libhid version " + LibHid.version());
        LibHid.init();

        List<LibHid.DeviceInfo> devs = LibHid.enumerate(TELEPHONY);
        System.out.println("enumerate(0x0B): " + devs.size());
        String path = null;
        // Every enumerated device is printed, but only the first matching one is kept, because
        // path is assigned only while it is still null.
        for (LibHid.DeviceInfo d : devs) {
            System.out.println("  " + d);
            if (d.vendorId == POLY_VID && path == null) {
                path = d.path;
            }
        }
        if (path == null) {
            System.out.println("no Poly telephony collection");
            return;
        }

        // A handle of 0 is treated as failure; every later call uses this handle.
        long h = LibHid.open(path);
        if (h == 0) {
            System.out.println("open failed");
            return;
        }

        for (LibHid.UsageEntry u : LibHid.getUsages(h)) {
            System.out.println("  " + u);
        }
        // Each lookup gives a negative value when no report carries that LED usage. Every scenario
        // and resetAll test for >= 0 before writing, so a missing LED just skips that step.
        int ringId = LibHid.reportIdFor(h, 1, LED, RING);
        int hookId = LibHid.reportIdFor(h, 1, LED, OFFHOOK);
        int muteId = LibHid.reportIdFor(h, 1, LED, MUTE_LED);
        int holdId = LibHid.reportIdFor(h, 1, LED, HOLD);
        // A negative ID is printed in full width, so -1 shows as FFFFFFFF.
        System.out.printf("derived: ring=0x%02X off-hook=0x%02X mute=0x%02X hold=0x%02X%n", ringId, hookId, muteId,
                holdId);

        if (ring && ringId >= 0) {
            // The cast keeps the low byte of the report ID, and the second byte is 1 for on or 0
            // for off.
            System.out.println("ring ON: write=" + LibHid.write(h, new byte[] { (byte) ringId, 1 }));
            Thread.sleep(2000);
            System.out.println("ring OFF: write=" + LibHid.write(h, new byte[] { (byte) ringId, 0 }));
        }

        if (call && hookId >= 0) {
            System.out.println("off-hook ON: write=" + LibHid.write(h, new byte[] { (byte) hookId, 1 }));
            byte[] buf = new byte[64];
            // Multiplying by 1000L does the arithmetic in long, so a large seconds value cannot
            // overflow int.
            long until = System.currentTimeMillis() + secs * 1000L;
            long beat = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < until) {
                // Heartbeat: beat advances by a fixed 2000 rather than from the current time, so a
                // late tick is caught up one per iteration.
                if (System.currentTimeMillis() >= beat) {
                    LibHid.write(h, new byte[] { (byte) hookId, 1 });
                    beat += 2000;
                }
                // A result of zero or less counts as no data, and the loop returns to the clock
                // check.
                int r = LibHid.read(h, buf, 300);
                if (r <= 0) {
                    continue;
                }
                // Byte 0 is shown as the report ID, then all r bytes are printed in hex, including
                // that ID byte.
                StringBuilder sb = new StringBuilder("  read id=0x" + Integer.toHexString(buf[0] & 0xFF) + ":");
                for (int i = 0; i < r; i++) {
                    sb.append(String.format(" %02X", buf[i]));
                }
                // An empty array from decodeInput adds nothing to the line.
                int[] us = LibHid.decodeInput(h, TELEPHONY, buf, r);
                if (us.length > 0) {
                    sb.append("  telephony:");
                    for (int x : us) {
                        sb.append(String.format(" 0x%02X", x));
                    }
                }
                System.out.println(sb);
            }
            // Only the off-hook LED is cleared after this loop; the other scenarios call resetAll
            // instead.
            LibHid.write(h, new byte[] { (byte) hookId, 0 });
        }

        if (missed && ringId >= 0) { // no-answer ring
            System.out.println("[incoming] ring ON " + missedSecs + "s (no answer)...");
            LibHid.write(h, new byte[] { (byte) ringId, 1 });
            // No input is read while it waits, so presses during this window are not printed.
            Thread.sleep(missedSecs * 1000L);
            System.out.println("[missed] ring OFF + reset headset to idle");
            resetAll(h, ringId, hookId, muteId, holdId);
        }

        if (hangup && ringId >= 0 && hookId >= 0) { // answer -> mute -> hang up
            System.out.println("[incoming] ring ON 3s...");
            LibHid.write(h, new byte[] { (byte) ringId, 1 });
            Thread.sleep(3000);
            System.out.println("[answer] ring OFF + off-hook ON. Press mute / then hang up on the headset...");
            // An answer is simulated by switching ring off and then switching off-hook on.
            LibHid.write(h, new byte[] { (byte) ringId, 0 });
            LibHid.write(h, new byte[] { (byte) hookId, 1 });
            byte[] buf = new byte[64];
            int prev = 0;
            boolean muted = false;
            long until = System.currentTimeMillis() + hangupSecs * 1000L;
            long beat = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < until) {
                if (System.currentTimeMillis() >= beat) {
                    LibHid.write(h, new byte[] { (byte) hookId, 1 });
                    beat += 2000;
                }
                int r = LibHid.read(h, buf, 300);
                if (r <= 0) {
                    continue;
                }
                // Byte 1 is read as a bit field: bit 0 is the hook switch and bit 1 is the mute
                // button. Reports that leave it unchanged are skipped, so only edges are handled.
                int bits = buf[1] & 0xFF;
                if (bits == prev) {
                    continue;
                }
                boolean hookNow = (bits & 1) != 0;
                boolean hookWas = (prev & 1) != 0;
                boolean muteNow = (bits & 2) != 0;
                boolean muteWas = (prev & 2) != 0;
                // Only a rising mute edge toggles muted and the mute LED. For example, prev 0x01
                // to bits 0x03 turns mute on, and a following 0x01 is a falling edge that changes
                // nothing.
                if (muteNow && !muteWas && muteId >= 0) {
                    muted = !muted;
                    System.out.println("  [edge] MUTE -> " + (muted ? "ON" : "OFF"));
                    LibHid.write(h, new byte[] { (byte) muteId, (byte) (muted ? 1 : 0) });
                }
                prev = bits;
                // A falling hook edge, such as prev 0x01 to bits 0x00, ends the loop before the
                // time limit.
                if (!hookNow && hookWas) {
                    System.out.println("  [edge] HOOK released -> hangup");
                    break;
                }
            }
            System.out.println("[hangup] reset headset to idle (all LEDs off)");
            resetAll(h, ringId, hookId, muteId, holdId);
        }

        // Input is only watched here: ring stays on and every report is printed with its decoded
        // telephony usages, but nothing answers the call.
        if (incoming && ringId >= 0) { // accept via headset CALL button (input-report watch only)
            System.out.println("[incoming] ring ON " + incomingSecs
                    + "s — press the CALL button to answer; watching telephony (nothing here => the press went to the consumer collection)...");
            LibHid.write(h, new byte[] { (byte) ringId, 1 });
            byte[] buf = new byte[64];
            long until = System.currentTimeMillis() + incomingSecs * 1000L;
            long beat = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < until) {
                if (System.currentTimeMillis() >= beat) {
                    LibHid.write(h, new byte[] { (byte) ringId, 1 }); // keep ringing
                    beat += 2000;
                }
                int r = LibHid.read(h, buf, 300);
                if (r <= 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder("  read id=0x" + Integer.toHexString(buf[0] & 0xFF) + ":");
                for (int i = 0; i < r; i++) {
                    sb.append(String.format(" %02X", buf[i]));
                }
                int[] us = LibHid.decodeInput(h, TELEPHONY, buf, r);
                if (us.length > 0) {
                    sb.append("  telephony:");
                    for (int x : us) {
                        sb.append(String.format(" 0x%02X", x));
                    }
                }
                System.out.println(sb);
            }
            System.out.println("[incoming] reset headset to idle");
            resetAll(h, ringId, hookId, muteId, holdId);
        }

        // Reached only after a successful open; the earlier returns skip close and exit.
        LibHid.close(h);
        LibHid.exit();
        System.out.println("done.");
    }

    /**
     * Writes 0 to each non-negative ID, so IDs that were not found are skipped; an ID passed twice
     * is written twice.
     */
    static void resetAll(long h, int... reportIds) {
        for (int id : reportIds) {
            if (id >= 0) {
                LibHid.write(h, new byte[] { (byte) id, 0 });
            }
        }
    }

    /**
     * Uses an exact, case-sensitive match against any element.
     */
    static boolean has(String[] a, String f) {
        for (String x : a) {
            if (x.equals(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first value after f that parses as an integer; a later occurrence is tried if an
     * earlier one fails. A flag in the last position, or followed by a non-number, gives def; for
     * example "--missed x" gives 5.
     */
    static int intAfter(String[] a, String f, int def) {
        for (int i = 0; i < a.length - 1; i++) {
            if (a[i].equals(f)) {
                try {
                    return Integer.parseInt(a[i + 1]);
                } catch (Exception e) {
                }
            }
        }
        return def;
    }
}
