// Stand-in for net.sipnet.client.headset.HeadsetNative, a native (JNI) headset bridge that no
// served package provides. A plain stand-in: no native layer and so no device; init reports an
// empty device list to the callback, and the call-state setters have no device to drive.
package net.sipnet.client.headset;

public final class HeadsetNative {

    private HeadsetNative() {}

    public static void init(HeadsetCallback headsetCallback) {
        headsetCallback.onInitialHidDevices(new DeviceInfo[0]);
    }

    public static void shutdown() {}

    public static void setIncomingCall() {}

    public static void setOutgoingCall() {}

    public static void setCallConnected() {}

    public static void setCallDisconnected() {}

    public static void setHold(boolean hold) {}

    public static void setMute(boolean mute) {}
}
