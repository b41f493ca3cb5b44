/*
 * Holds the wired headset's HID constants: output report ids with their one-byte payloads for
 * ring, mute and off-hook, and the button input report id and values that PolyWiredInputReader
 * matches.
 */
package net.calrora.client.utils.usb.poly.wired;

public final class PolyWiredReport {
    private PolyWiredReport() {}

    public static final byte   REPORT_RING              = 0x25;

    public static final byte   REPORT_MUTE              = 0x24;

    public static final byte   REPORT_OFF_HOOK          = 0x17;

    /**
     * These are ints rather than bytes because the reader compares them with report bytes masked
     * by 0xFF.
     */
    public static final int    REPORT_ID_BUTTON         = 0x08;
    public static final int    BUTTON_HOOK_ON           = 0x02;
    public static final int    BUTTON_HOOK_OFF          = 0x00;
    public static final int    BUTTON_MUTE              = 0x03;

    public static final byte[] RING_ON  = { 0x01 };
    public static final byte[] RING_OFF = { 0x00 };
    public static final byte [] RING_VISUAL = {0x03};

    public static final byte[] MUTE_ON  = { 0x20 };
    public static final byte[] MUTE_OFF = { 0x10 };

    public static final byte[] OFF_HOOK_ON  = { 0x01 };
    public static final byte[] OFF_HOOK_OFF = { 0x00 };
}
