package net.calrora.client.utils.audioplayer;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.slider.MySlider;

/**
 * Plays one audio file with a JavaFX MediaPlayer. The slider follows the playback position in milliseconds and
 * seeks when the user releases it; the label shows the total time once the media is loaded. The owner is told when
 * playback starts, stops and ends, and gets the position as it moves.
 */
public class MyMediaPlayer {

    private static final String TAG = "MyMediaPlayer";

    private final MySlider slider;

    private final Label totalTimeLabel;

    private final IAudioPlayer owner;

    private File file;

    private MediaPlayer mediaPlayer;

    private boolean playing;

    private final ChangeListener<Duration> timeListener;

    public MyMediaPlayer(MySlider slider, Label totalTimeLabel, IAudioPlayer owner) {
        this.slider = slider;
        this.totalTimeLabel = totalTimeLabel;
        this.owner = owner;
        timeListener = (observable, oldValue, newValue) -> {
            long ms = (long) newValue.toMillis();
            if (!slider.isValueChanging()) {
                slider.setValue(ms);
            }
            owner.setTimeValue(ms);
        };
        slider.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (mediaPlayer != null) {
                mediaPlayer.seek(Duration.millis(slider.getValue()));
            }
        });
    }

    /**
     * Loads a file, dropping the previous one; null only drops it. When the media can't be played here (unknown
     * format, no audio output) no player is created and the reason is logged.
     */
    public void setFile(File file) {
        dispose();
        this.file = file;
        if (file == null) {
            return;
        }
        try {
            Media media = new Media(file.toURI().toString());
            MediaPlayer player = new MediaPlayer(media);
            player.currentTimeProperty().addListener(timeListener);
            player.setOnReady(() -> setSliderMaxValue(media.getDuration()));
            player.setOnEndOfMedia(() -> {
                player.stop();
                playing = false;
                owner.setTimeValue(0);
                owner.onEndPlayback();
            });
            player.setOnError(() -> {
                ClientSingleton.toLog(TAG, "playback error " + file + ": " + player.getError());
                playing = false;
                owner.onEndPlayback();
            });
            mediaPlayer = player;
        } catch (MediaException | UnsupportedOperationException e) {
            ClientSingleton.toLog(TAG, "can't play " + file + ": " + e.getMessage());
        }
    }

    public void startPlayback() {
        if (mediaPlayer == null) {
            // Nothing to play: the view goes back to its idle state.
            playing = false;
            owner.onEndPlayback();
            return;
        }
        mediaPlayer.play();
        playing = true;
        owner.onStartPlayback();
    }

    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (playing) {
            playing = false;
            owner.onStopPlayback();
        }
    }

    /** Stops and rewinds to the start. */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (playing) {
            playing = false;
            owner.onStopPlayback();
        }
    }

    /** Releases the player; setFile loads a file again. */
    public void dispose() {
        if (mediaPlayer != null) {
            mediaPlayer.currentTimeProperty().removeListener(timeListener);
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isMediaPlayerCreated() {
        return mediaPlayer != null;
    }

    /**
     * Duration of the loaded file: the media's own once it is known, until then the WAV header's; 0 without a file
     * or when neither tells.
     */
    public long getDurationInMillis() {
        if (mediaPlayer != null) {
            Duration d = mediaPlayer.getMedia().getDuration();
            if (d != null && !d.isUnknown() && !d.isIndefinite()) {
                return (long) d.toMillis();
            }
        }
        if (file != null && file.getName().toLowerCase().endsWith(".wav")) {
            try {
                return WavMetadataReader.read(file).getDurationInMillis();
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "duration of " + file + ": " + e.getMessage());
            }
        }
        return 0;
    }

    /** Sets the slider range and the total time label to the given duration. */
    public void setSliderMaxValue(Duration duration) {
        if (duration == null || duration.isUnknown() || duration.isIndefinite()) {
            return;
        }
        slider.setMax(duration.toMillis());
        totalTimeLabel.setText(ClientSingleton.getInstance().getTimeDuration((long) duration.toMillis()));
    }
}
