/*
 * Fixed set of commands, each holding the exact string the meeting API expects. Callers pick a
 * constant and read its wire name through getApiName.
 */
package net.calrora.client.jxbrowser.jitsi;

/**
 * Enum that maps each command to its JitsiMeetExternalAPI name.
 */
public enum JitsiCommand {

    TOGGLE_AUDIO("toggleAudio"),
    TOGGLE_VIDEO("toggleVideo"),
    TOGGLE_SHARE_SCREEN("toggleShareScreen"),
    TOGGLE_CHAT("toggleChat"),
    TOGGLE_RAISE_HAND("toggleRaiseHand"),
    TOGGLE_TILE_VIEW("toggleTileView"),
    HANGUP("hangup"),
    KICK_PARTICIPANT("kickParticipant"),
    MUTE_EVERYONE("muteEveryone"),
    MUTE_PARTICIPANT("muteParticipant"),
    /**
     * The constant name and the API string differ here. name() gives SET_DISPLAY_NAME, while the
     * string held in apiName is "displayName".
     */
    SET_DISPLAY_NAME("displayName"),
    GRANT_MODERATOR("grantModerator"),
    SET_SUBJECT("subject"),
    TOGGLE_LOBBY("toggleLobby");

    private final String apiName;

    JitsiCommand(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }
}
