/*
 * Lists the headset button events, each tied to a fixed integer code that fromCode maps back to
 * its constant.
 */
package net.calrora.client.utils.usb.vt_headset;

public enum VtDeviceEvent {

    ACCEPT_CALL(0),

    END_CALL(1),

    MUTE_CALL(2),

    UNMUTE_CALL(3),

    REJECT(4);

    private final int code;

    VtDeviceEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches the constants one by one; a code with no match, such as 5, throws
     * IllegalArgumentException.
     */
    public static VtDeviceEvent fromCode(int code) {
        for (VtDeviceEvent e : values()) {
            if (e.code == code) return e;
        }
        throw new IllegalArgumentException("Unknown VtDeviceEvent code: " + code);
    }
}
