/*
 * Shows a greeting audio file as a one-row player made of a round play/pause button, elapsed time,
 * a seek slider and the total duration. Playback is delegated to MyMediaPlayer, which receives the
 * slider, the total label and this view as its IAudioPlayer callback. It reports progress back
 * through setTimeValue and onEndPlayback. Separately, bind loads the file into a short-lived
 * MediaPlayer only to read its duration into the total label, then disposes that player. onRelease
 * stops and frees both players when the view is discarded, and setGreetingFile reruns bind for a
 * new file.
 */
package net.calrora.client.views.settings.pbxoptions;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.audioplayer.MyMediaPlayer;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.slider.MySlider;

public class GreetingViewer extends HBox implements IAudioPlayer, IActionOnRelease {

    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;
    /**
     * Owns the real playback; it is created in the constructor and set to null by onRelease.
     */
    private MyMediaPlayer myMediaPlayer;
    /**
     * Probe player that exists only to load the media so its duration becomes known; it is null
     * when no probe is open.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Read by onPlayAction only on the first click, while the playback player has no media yet.
     */
    private File greetingFile;

    public GreetingViewer(File greetingFile) {
        super();
        this.greetingFile = greetingFile;
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(this, Priority.ALWAYS);

        fx_spPlaying = new StackPane();
        HBox.setMargin(fx_spPlaying, new Insets(0, 5, 0, 5));
        getChildren().add(fx_spPlaying);

        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setFixImageWidth(32);
        fx_ivPlaying.setFixImageHeight(32);
        // Two images for the button: the play icon and the pause icon.
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/video_play.png", "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setBackgroundColor("#ffffff");
        fx_ivPlaying.setIsRounded(true);
        HBox.setMargin(fx_ivPlaying, new Insets(10, 10, 10, 10));
        fx_spPlaying.getChildren().add(fx_ivPlaying);

        fx_ivPlaying.printStyle();

        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(5, 6, 0, 5));
        getChildren().add(fx_lbPlayingTime);

        MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        fx_Slider.setBackgroundColor("#5b5b5b");
        getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(mouseEvent -> onPlayAction());

        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.setPadding(new Insets(0, 0, -16, 0));
        // Скрываем текст с процентами под индикатором
        progressIndicator.progressProperty().addListener((observableValue, aDouble, t1) -> {
            // The percentage Text node exists only once the indicator's skin is built, so the
            // lookup can return null and this update is then skipped.
            Text text = (Text)progressIndicator.lookup(".percentage");
            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0));
                progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
            }
        });

        if(myMediaPlayer == null) {
            // The slider and the total label are handed to the player, and this view is passed as
            // the callback that receives elapsed time and end-of-playback events.
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        // Resets both labels to 00:00 and starts the duration probe for the initial file.
        bind();
        setPrefHeight(32.0);
    }

    private void onPlayAction() {

        // The first click hands the file to the player and starts it. Later clicks toggle between
        // play and pause depending on isPlaying.
        if (!myMediaPlayer.isMediaPlayerCreated()){
            ClientSingleton.getInstance().getClientConnector();
                myMediaPlayer.setFile(greetingFile);
                myMediaPlayer.startPlayback();
        }else {
            if(!myMediaPlayer.isPlaying()) {
                myMediaPlayer.startPlayback();
            } else {
                myMediaPlayer.pausePlayback();
            }
        }
    }

    /**
     * Puts the play button back in place of the progress indicator, queued through runLater.
     */
    private void showDuration() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_spPlaying.getChildren().remove(progressIndicator);
            // The contains check keeps the button from being added twice, which JavaFX would
            // reject as a duplicate child.
            if (!fx_spPlaying.getChildren().contains(fx_ivPlaying)) {
                fx_spPlaying.getChildren().add(fx_ivPlaying);
            }
        });
    }

    @Override
    public void onStartPlayback() {

    }

    @Override
    public void onStopPlayback() {

    }

    @Override
    public void onEndPlayback() {

        // The image change is queued through runLater, as in the other callbacks.
        ClientSingleton.getInstance().runLater(() -> {
            fx_ivPlaying.setSelectedImage();
        });
    }

    @Override
    public void setTimeValue(long timeValue) {
        // Formats the reported position with getTimeDuration, the same formatter bind uses for the
        // total length in milliseconds.
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(timeValue)));
    }

    @Override
    public void onRelease() {
        // A running playback is stopped before disposal, and only a player that was created is
        // disposed. The reference is then dropped so the view holds no player.
        if(myMediaPlayer != null){
            if(myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }
            if (myMediaPlayer.isMediaPlayerCreated()){
                myMediaPlayer.dispose();
            }
            myMediaPlayer = null;
        }
        disposeProbePlayer();
        progressIndicator = null;
    }

    /** Disposes the player that only probes a file's duration, if one is open. */
    private void disposeProbePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
    }

    private void bind() {
        fx_lbPlayingTime.setText("00:00");
        fx_lbTotalPlayingTime.setText("00:00");

        // Disposing any earlier probe first keeps repeated calls, such as those from
        // setGreetingFile, from leaving players open.
        disposeProbePlayer();

        try {
            // Плеер создаётся только для того, чтобы узнать длительность файла
            final Media media = new Media(greetingFile.toURI().toString());
            // The duration is filled in asynchronously once the probe player loads the media, so
            // it is read in a listener rather than right away.
            media.durationProperty().addListener(new ChangeListener<Duration>() {
                @Override
                public void changed(ObservableValue<? extends Duration> observableValue, Duration old, Duration duration) {

                    fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long)duration.toMillis()));

                    // The media identity check makes a listener from an earlier file dispose only
                    // its own probe, not a newer one created by a later bind.
                    if(mediaPlayer != null && mediaPlayer.getMedia() == media){
                        mediaPlayer.dispose();
                        mediaPlayer = null;
                    }
                    // Removing itself makes the listener act on the first duration change only.
                    media.durationProperty().removeListener(this);
                }
            });

            // Created after the listener is attached, so the duration change caused by loading is
            // not missed.
            mediaPlayer = new MediaPlayer(media);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the file and reruns bind, so the total label shows the new file's length.
     */
    public void setGreetingFile(File greetingFile) {
        this.greetingFile = greetingFile;
        bind();
    }
}
