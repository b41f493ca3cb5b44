package net.calrora.client.utils.usb.poly.dongle;

/**
 * All BT700 report IDs and payload builders.
 * Report IDs are out-of-order (0x21, 0x24, 0x23, 0x25) — do not re-sort.
 */
public final class Bt700Report {
    private Bt700Report() {}

    // ── Report IDs ───────────────────────────────────────────────────────────
    public static final byte REPORT_RING   = 0x21;
    public static final byte REPORT_ANSWER = 0x24;
    public static final byte REPORT_MUTE = 0x23;
    public static final byte REPORT_CLEANUP = 0x25;

    // ── Single-byte payloads for all commands ─────────────────────────────
    /** ON — byte[0] = 0x01 */
    public static final byte[] PAYLOAD_ON  = {0x01};
    /** OFF — byte[0] = 0x00 */
    public static final byte[] PAYLOAD_OFF = {0x00};
    // ── Long report state blocks ──────────────────────────────────────────────

    public static final int LONG_REPORT_LENGTH = 504;

    // [5]
    public static final byte B5_ACTIVE        = (byte) 0x20;
    /** Idle / on-hook */ public static final byte B5_OFF           = (byte) 0x00;

    // [10]
    public static final byte B10_PRE_RING     = 0x18;
    /** Ringing */ public static final byte B10_RING        = 0x04;
    /** Active call */
    public static final byte B10_ACTIVE      = 0x1E;

    /**
     * 504-byte composite report.
     * All other indices are 0x00.
     *
     * @param b5  byte[5]  (0x00 = idle/on-hook, 0x20 = active)
     * @param b10 byte[10] (0x18 = pre-ring, 0x04 = ringing, 0x1E = active)
     */
    public static byte[] longReport(byte b5, byte b10) {
        // Java zero-fills new arrays, so indices 11 to 503 stay 0x00 without explicit writes.
        byte[] report = new byte[LONG_REPORT_LENGTH];
        // Same report ID, 0x07, that Bt700InputReader expects on COL02.
        report[0] = 0x07;   // Report ID
        report[1] = 0x01;
        report[2] = 0x01;
        report[3] = 0x10;
        report[4] = 0x06;
        report[5] = b5;
        report[6] = 0x00;
        report[7] = 0x00;
        report[8] = 0x02;
        report[9] = 0x0A;
        report[10] = b10;
        return report;
    }

    // ── Named convenience factories ───────────────────────────────────────────

    /** Pre-ring state */
    public static byte[] preRing()   { return longReport(B5_ACTIVE, B10_PRE_RING); }
    /** Ringing */
    public static byte[] ring()      { return longReport(B5_ACTIVE, B10_RING);     }
    /** Active call — both blocks set */
    public static byte[] activeCall(){ return longReport(B5_ACTIVE, B10_ACTIVE);   }
    /** Cleanup / idle — b5=0x00, b10=0x1E */
    public static byte[] idle()      { return longReport(B5_OFF,    B10_ACTIVE);   }
}
