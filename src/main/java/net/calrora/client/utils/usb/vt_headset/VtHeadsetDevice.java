/*
 * Represents one enumerated headset as a native handle plus its name and ids. Each operation first
 * calls VtHeadsetNative.checkReady, which throws if the library is not loaded or the SDK is not
 * initialised, then forwards the handle to the matching native method and returns its result.
 * equals and hashCode use only the handle, so objects from separate enumerations are equal when
 * the native layer returns the same handle.
 */
package net.calrora.client.utils.usb.vt_headset;

public final class VtHeadsetDevice {

    private final long nativeHandle;
    private final String name;
    private final int vendorId;
    private final int productId;

    /**
     * Package-private, so devices are built inside this package, as
     * VtHeadsetNative.enumerateDevices does.
     */
    VtHeadsetDevice(long nativeHandle, String name, int vendorId, int productId) {
        this.nativeHandle = nativeHandle;
        this.name = name;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public String getName()          { return name; }
    public int    getVendorId()      { return vendorId; }
    public int    getProductId()     { return productId; }

    public boolean open() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeOpen(nativeHandle);
    }

    public boolean close() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeClose(nativeHandle);
    }

    public boolean ring() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeRing(nativeHandle);
    }

    public boolean hookOn() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeHookOn(nativeHandle);
    }

    public boolean hookOff() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeHookOff(nativeHandle);
    }

    public boolean mute(boolean mute) {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeMute(nativeHandle, mute);
    }

    public boolean subscribe(VtDeviceEventListener listener) {
        // The null check runs before checkReady, so a null listener fails with
        // NullPointerException even when the SDK is not ready.
        if (listener == null) throw new NullPointerException("listener must not be null");
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeSubscribe(nativeHandle, listener);
    }

    public boolean unsubscribe() {
        VtHeadsetNative.checkReady();
        return VtHeadsetNative.nativeUnsubscribe(nativeHandle);
    }

    @Override
    public String toString() {
        // The ids are masked to 16 bits so a negative int prints as four hex digits, for example
        // -1 prints as 0xFFFF.
        return String.format("VtHeadsetDevice{name='%s', VID=0x%04X, PID=0x%04X, handle=0x%X}",
                name, vendorId & 0xFFFF, productId & 0xFFFF, nativeHandle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VtHeadsetDevice)) return false;
        return nativeHandle == ((VtHeadsetDevice) o).nativeHandle;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nativeHandle);
    }
}
