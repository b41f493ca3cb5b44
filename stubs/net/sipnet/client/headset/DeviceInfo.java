// Stand-in for net.sipnet.client.headset.DeviceInfo, a value object of a native headset bridge
// library that no served package provides: one HID device the native layer found.
package net.sipnet.client.headset;

public class DeviceInfo {

    private final String id;
    private final String name;
    private final String vendor;

    public DeviceInfo(String id, String name, String vendor) {
        this.id = id;
        this.name = name;
        this.vendor = vendor;
    }

    @Override
    public String toString() {
        return "DeviceInfo{id=" + id + ", name=" + name + ", vendor=" + vendor + "}";
    }
}
