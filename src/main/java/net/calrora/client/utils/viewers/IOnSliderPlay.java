/*
 * Callback that reports a slider's playing state through a boolean flag.
 */
package net.calrora.client.utils.viewers;

public interface IOnSliderPlay {
    void onStopPlaying(boolean isPlaying);
}
