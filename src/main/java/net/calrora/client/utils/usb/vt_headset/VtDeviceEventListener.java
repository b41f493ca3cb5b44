/*
 * Receives headset button events; VTHeadset implements it and passes itself to
 * VtHeadsetDevice.subscribe.
 */
package net.calrora.client.utils.usb.vt_headset;

@FunctionalInterface
public interface VtDeviceEventListener {
    void onDeviceEvent(VtDeviceEvent event);
}
