package net.calrora.client.jxbrowser.jitsi;

/**
 * One participant of a Jitsi meeting, as tracked by {@link JitsiSession} from the bridge events.
 */
public class JitsiParticipant {

    private final String id;
    private final String displayName;
    private boolean moderator = false;
    private boolean audioMuted = false;
    private boolean handRaised = false;

    public JitsiParticipant(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    /** The name from the event; a participant without one is shown by its id. */
    public String getDisplayName() {
        return displayName != null && !displayName.isBlank() ? displayName : id;
    }

    /** The first letter of the shown name, upper-cased, for the avatar circle. */
    public String getInitial() {
        String name = getDisplayName();
        if (name == null || name.isBlank()) {
            return "?";
        }
        return new String(Character.toChars(Character.toUpperCase(name.trim().codePointAt(0))));
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void setHandRaised(boolean handRaised) {
        this.handRaised = handRaised;
    }
}
