/*
 * Maps incoming event-name strings to constants and back. fromApiName checks the 14 constants one
 * by one. It returns null both for a null input and for any unlisted name. A switch on the result
 * throws NullPointerException for null, so callers must check for null first.
 */
package net.calrora.client.jxbrowser.jitsi;

/**
 * Enum of JitsiMeetExternalAPI event names as sent by the bridge.
 */
public enum JitsiEvent {

    BRIDGE_READY("bridgeReady"),
    /**
     * Constant names are shortened from the API strings, for example CONFERENCE_JOINED for
     * "videoConferenceJoined". Lookups must therefore match on apiName, not use valueOf.
     */
    CONFERENCE_JOINED("videoConferenceJoined"),
    CONFERENCE_LEFT("videoConferenceLeft"),
    PARTICIPANT_JOINED("participantJoined"),
    PARTICIPANT_LEFT("participantLeft"),
    READY_TO_CLOSE("videoReadyToClose"),
    AUDIO_MUTE_CHANGED("audioMuteStatusChanged"),
    VIDEO_MUTE_CHANGED("videoMuteStatusChanged"),
    SCREEN_SHARING_CHANGED("screenSharingStatusChanged"),
    PARTICIPANT_ROLE_CHANGED("participantRoleChanged"),
    RAISE_HAND_UPDATED("raiseHandUpdated"),
    PARTICIPANT_AUDIO_MUTED_CHANGED("participantMuted"),
    PARTICIPANT_KICKED("participantKickedOut"),
    TILE_VIEW_CHANGED("tileViewChanged");

    private final String apiName;

    JitsiEvent(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public static JitsiEvent fromApiName(String apiName) {
        if (apiName == null) {
            return null;
        }
        for (JitsiEvent e : values()) {
            // The match is exact and case-sensitive, so "ParticipantJoined" finds nothing and
            // falls through to null.
            if (e.apiName.equals(apiName)) {
                return e;
            }
        }
        return null;
    }
}
