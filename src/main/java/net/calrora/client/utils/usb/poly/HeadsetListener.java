package net.calrora.client.utils.usb.poly;

/**
 * Callback interface for headset button events.
 */
public interface HeadsetListener {

    /** Called when the hookswitch (off-hook/on-hook) button is pressed. */
    void onHookButton();

    /**
     * Called when the mute button state changes.
     *
     * @param muted {@code true} if the microphone is now muted; {@code false} if it is unmuted.
     */
    void onMuteButton(boolean muted);

	/** Called when the hookswitch reports a hook state. */
	void onHookButton(boolean offHook);
}
