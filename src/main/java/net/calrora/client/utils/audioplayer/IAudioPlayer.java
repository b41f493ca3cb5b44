package net.calrora.client.utils.audioplayer;

/**
 * Callbacks from a player to the view that shows it. They may come from a non-FX thread, so views post their UI
 * changes through runLater.
 */
public interface IAudioPlayer {

    void onStartPlayback();

    void onStopPlayback();

    /** Playback reached the end of the file, or could not run at all. */
    void onEndPlayback();

    /** Current playback position in milliseconds. */
    void setTimeValue(long timeValue);
}
