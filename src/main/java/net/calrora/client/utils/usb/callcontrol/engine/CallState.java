package net.calrora.client.utils.usb.callcontrol.engine;

/** Headset-side call model (what the user hears/sees on the headset). */
public enum CallState {
    /**
     * Initial state; callEnded() always returns here.
     */
    IDLE,
    RINGING,
    ACTIVE
}
