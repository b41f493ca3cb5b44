package net.calrora.client.utils.usb.poly;

/**
 * Uniform entry point for controlling a Poly headset regardless of whether it is a
 * wired device or a dongle.
 *
 * <h3>Obtaining an instance</h3>
 * <pre>
 *   PolyDeviceDiscovery discovery = new PolyDeviceDiscovery(hidServices);
 *   HeadsetController ctrl = discovery.discover();
 * </pre>
 *
 * <h3>Lifecycle</h3>
 * <pre>
 *   ctrl.setListener(listener);   // register before open()
 *   ctrl.open();                  // acquire device handles
 *   // … normal operation …
 *   ctrl.close();                 // release resources
 * </pre>
 *
 * <h3>Call-state notifications</h3>
 * Call the on* methods from the main call coordinator when the call state changes:
 * <ul>
 *   <li>{@link #onPresentCall(boolean) onPresentCall(true)}  – incoming call, headset should ring</li>
 *   <li>{@link #onPresentCall(boolean) onPresentCall(false)} – outgoing call, headset goes active</li>
 *   <li>{@link #onConnect()}    – outgoing call connected</li>
 *   <li>{@link #onMute(boolean)} – mic mute/unmute</li>
 *   <li>{@link #onDisconnect()} – call ended, return headset to idle</li>
 * </ul>
 */
public interface HeadsetController {

    /**
     * Registers the listener for button events. Must be called before {@link #open()}.
     *
     * @param listener the listener for headset button events.
     */
    void setListener(HeadsetListener listener);

    /**
     * Opens the device.
     * The listener must already be registered via {@link #setListener(HeadsetListener)}.
     *
     * @return {@code true} if the device was opened successfully.
     */
    boolean open();

    /**
     * Releases the device and its handles.
     */
    void close();

    /**
     * Returns {@code true} if the device handles are valid and calls can be routed through it.
     */
    boolean isReady();

    /**
     * Signals the headset to start presenting a call (ring or go active).
     *
     * @param isIncoming {@code true} for an incoming call (ring the headset),
     *                   {@code false} for an outgoing call (go directly to active).
     */
    void onPresentCall(boolean isIncoming);

    /**
     * Signals that an outgoing call has connected and should switch to active state.
     */
    void onConnect();

    /**
     * Signals that the microphone mute state has changed.
     *
     * @param muted {@code true} if the microphone is now muted.
     */
    void onMute(boolean muted);

    /**
     * Signals that the call has ended and should return the headset to idle.
     */
    void onDisconnect();
}
