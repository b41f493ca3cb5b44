package net.calrora.client.utils.usb.callcontrol.engine;

/**
 * Receives user intents from the headset, already converted to clean edges (one call per press).
 * These are the events a Softphone / KVM would act on (answer, hang up, mute).
 */
public interface HeadsetCallListener {
    /** Call button pressed while ringing — take the call. */
    void onAnswer();
    /** Hook released while in an active call — end the call. */
    void onHangup();
    /** Mute key pressed during a call — {@code muted=true} after it is muted. */
    void onMuteToggle(boolean muted);
}
