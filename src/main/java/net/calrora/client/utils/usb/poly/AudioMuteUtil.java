package net.calrora.client.utils.usb.poly;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import net.calrora.client.connector.ClientSingleton;

/**
 * Controls microphone mute on Poly/Plantronics mixers via the Java Sound API
 * ({@link BooleanControl.Type#MUTE}).
 */
public final class AudioMuteUtil {

    private static final String TAG = "PolyAudioMuteUtil";

    private AudioMuteUtil() {
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Mutes or unmutes the microphone via the Java Sound {@link BooleanControl.Type#MUTE} control.
     *
     * @param mute {@code true} to mute, {@code false} to unmute.
     * @return {@code true} if the control was successfully set on at least one Poly mixer.
     */
    public static boolean setMute(boolean mute) {
        try {
            // Only the first Poly target line that exposes MUTE gets set; once one succeeds, the
            // remaining lines and mixers are left untouched.
            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                if (!isPolyMixer(mixerInfo)) {
                    continue;
                }
                Mixer mixer = AudioSystem.getMixer(mixerInfo);
                for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
                    // withMuteControl returns null when a line lacks MUTE or any step throws, so
                    // that line is skipped and the scan moves on.
                    Boolean result = withMuteControl(mixer, lineInfo, ctrl -> {
                        ctrl.setValue(mute);
                        ClientSingleton.toLog(TAG, "Audio mute=" + mute + " via Java Sound (" + mixerInfo.getName() + ")");
                        return true;
                    });
                    if (Boolean.TRUE.equals(result)) {
                        return true;
                    }
                }
            }
            // Reached when no mixer name matched or no matched target line exposed MUTE; the
            // result is then false.
            ClientSingleton.toLog(TAG, "setMute: no Poly mixer with mute control found");
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "setMute failed: " + e.getMessage());
        }
        return false;
    }

	/**
	 * Reads the current mute state of the microphone.
	 *
	 * @return {@code true} if the microphone is muted or no mute control was found,
	 *         {@code false} otherwise.
	 */
	public static boolean getMute() {
		try {
			throw new Exception("getMute");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	    try {
	        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
	            if (!isPolyMixer(mixerInfo)) {
	                continue;
	            }
	            Mixer mixer = AudioSystem.getMixer(mixerInfo);
	            for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
	                Boolean result = withMuteControl(mixer, lineInfo, ctrl -> {
	                    boolean mute = ctrl.getValue();
	                    ClientSingleton.toLog(TAG, "Audio mute state=" + mute + " (" + mixerInfo.getName() + ")");
	                    return mute;
	                });
	                // Unlike setMute, a false reading also counts as found; only null (no control
	                // or an error) moves on to the next line.
	                if (result != null) {
	                    return result;
	                }
	            }
	        }
	        ClientSingleton.toLog(TAG, "getMute: no Poly mixer with mute control found — defaulting to true");
	    } catch (Exception e) {
	        ClientSingleton.toLog(TAG, "getMute failed: " + e.getMessage());
	    }
	    // Without a readable control, and after any exception, this reports muted.
	    return true;
	}

    /**
     * Opens a mixer line, executes {@code action} with the {@link BooleanControl.Type#MUTE}
     * control, then closes the line only if this method opened it.
     *
     * <p>This avoids leaving physical audio devices open between calls.</p>
     *
     * @param mixer    the mixer that owns the target line
     * @param lineInfo describes the target line within the mixer
     * @param action   receives the {@link BooleanControl} and returns the result
     * @return the value returned by {@code action}, or {@code null} if the line does not
     *         support {@link BooleanControl.Type#MUTE} or an error occurs.
     */
    private static <T> T withMuteControl(Mixer mixer, Line.Info lineInfo, MuteAction<T> action) {
        Line line = null;
        boolean wasOpen = false;
        try {
            line = mixer.getLine(lineInfo);
            // Remember whether the line was already open so the finally block closes only lines
            // opened here and leaves lines held elsewhere open.
            wasOpen = line.isOpen();
            if (!wasOpen) {
                line.open();
            }
            if (!line.isControlSupported(BooleanControl.Type.MUTE)) {
                // The finally block still runs, so a line opened above for this check is closed
                // again.
                return null;
            }
            BooleanControl ctrl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
            return action.apply(ctrl);
        } catch (Exception e) {
            return null;
        } finally {
            // isOpen() is checked because open() itself may have thrown, leaving nothing to close.
            if (line != null && !wasOpen && line.isOpen()) {
                try {
                    line.close();
                } catch (Exception ignored) {
                    // best-effort
                }
            }
        }
    }

    /**
     * Returns {@code true} if the mixer name contains one of the known
     * Poly/Plantronics name fragments.
     */
    private static boolean isPolyMixer(Mixer.Info info) {
        String name = info.getName();
        // Checked in order; first match wins.
        for (String token : DEVICE_NAME_FRAGMENTS) {
            // This is a case-sensitive substring match, e.g. a mixer named "Headset BT700" matches
            // on "BT700". A null name throws here, and the callers' try blocks end the whole scan.
            if (name.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /** Name fragments used to identify Poly/Plantronics audio mixers. */
    private static final String[] DEVICE_NAME_FRAGMENTS = {
        "BT700",
        "BT600",
        "BT500",
        "Plantronics",
        "Poly",
        "Blackwire",
        "EncorePro",
        "Voyager",
        "Savi"
    };

    // =========================================================================
    // Functional interface
    // =========================================================================

    /** Action applied to a {@link BooleanControl}. */
    @FunctionalInterface
    private interface MuteAction<T> {
        T apply(BooleanControl ctrl) throws Exception;
    }
}
