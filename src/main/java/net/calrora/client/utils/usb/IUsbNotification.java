package net.calrora.client.utils.usb;

/**
 * Call state from the app to a headset backend. Every backend (raw HID, Poly, VT, Plantronics hub,
 * native hidcc, native bridge) implements it through HeadsetBase.
 */
public interface IUsbNotification {

    void start() throws Exception;

    void stop() throws Exception;

    /** A call rings in ({@code incoming}) or is being placed. */
    void onPresentCall(boolean incoming);

    void onConnectedCall();

    void onDisconnectCall();

    void onHold(boolean isHold);

    void onMute(boolean isMute);
}
