/*
 * Abstract base placing headset implementations under the IUsbNotification interface.
 */
package net.calrora.client.headset;

import net.calrora.client.utils.usb.IUsbNotification;

public abstract class HeadsetBase implements IUsbNotification {
}
