// Stand-in for net.sipnet.client.headset.HeadsetCallback, the callback side of a native headset
// bridge library that no served package provides. The native layer calls these on device events.
package net.sipnet.client.headset;

public interface HeadsetCallback {

    void onEvent(int event, int value);

    void onDeviceInfo(int code, String id, String name, String vendor);

    void onInitialHidDevices(DeviceInfo[] devices);
}
