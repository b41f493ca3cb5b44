/*
 * An audio-message row made of a play/pause button, elapsed and total time labels, and a slider
 * driven by MyMediaPlayer. The constructor builds the controls and then calls bind. If the file is
 * still downloading, bind starts a 50 ms timer that shows the download progress in a ring in place
 * of the button. If the file is already local, bind opens a short-lived MediaPlayer only to read
 * the duration. On the first play click, the local file is played, or, if it is missing, the
 * holder registers as a transfer listener and asks the connector to load it; transferEnded then
 * starts playback. UI changes go through ClientSingleton.runLater.
 */
package net.calrora.client.views.chat.holders_n;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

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
import net.calrora.client.views.chat.cell.IReloadCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class MediaMessageViewerHolder extends HBox implements FileTransferListener, IAudioPlayer, IActionOnRelease {

    private final IReloadCell iReloadCell;
    private VBox bubbleAudio;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;

    private MyMediaPlayer myMediaPlayer;
    private FileInfo fileInfo;

    private Timer timer;

    private MediaPlayer mediaPlayer;
    /**
     * The task runs on the Timer's own thread. While the file is loading, it swaps the button for
     * the ring and copies the percent across. Once loading stops, it cancels itself and the timer,
     * nulls the timer, and brings the button back. After onRelease nulls fileInfo, the next tick
     * takes that stopping branch.
     */
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (fileInfo != null && fileInfo.isLoading()) {
                ClientSingleton.getInstance().runLater(() -> {
                    // onRelease nulls progressIndicator, so a tick queued just before the release
                    // does nothing.
                    if (progressIndicator != null) {
                        fx_spPlaying.getChildren().remove(fx_ivPlaying);
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        progressIndicator.setProgress(fileInfo.getLoadingPercent());
                    }
                });
            } else {
                this.cancel();
                // A TimerTask can be scheduled only once, and bind runs only from the constructor,
                // so each holder creates at most one Timer.
                timer.cancel();
                timer.purge();
                timer = null;
                showDuration();
            }
        }
    };
    private final boolean isComment;

    public MediaMessageViewerHolder(final IReloadCell iReloadCell, final MessageInfo message, final int messageMaxWidth, boolean isComment) {
        this.iReloadCell = iReloadCell;
        setPrefWidth(messageMaxWidth);
        setAlignment(Pos.CENTER_LEFT);
        this.isComment = isComment;

        fx_spPlaying = new StackPane();
        HBox.setMargin(fx_spPlaying, new Insets(10, 10, 10, 10));
        getChildren().add(fx_spPlaying);
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);
        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setIsRounded(true);
        HBox.setMargin(fx_ivPlaying, new Insets(10, 10, 10, 10));
        fx_spPlaying.getChildren().add(fx_ivPlaying);

        // label playing time
        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40.);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbPlayingTime);
        // slider
        final MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        getChildren().add(fx_Slider);
        // total playing time
        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40.);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(mouseEvent -> {
            onPlayAction();
        });
        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.setPadding(new Insets(0, 0, -16, 0));

        // Each change in progress looks up the ring's ".percentage" Text, which is null until the
        // skin exists, and blanks it with an empty string and a zero-size font, so only the ring
        // is drawn.
        progressIndicator.progressProperty().addListener((ChangeListener) (ov, oldProgress, newProgress) -> {
            Text percentage = (Text) progressIndicator.lookup(".percentage");
            if (percentage != null) {
                percentage.setText("");
                percentage.setFont(new Font("Area", 0));
                progressIndicator.setPrefWidth(percentage.getLayoutBounds().getWidth());
            }
        });
        if (myMediaPlayer == null) {
            // The player gets the slider, the total-time label and this holder as its
            // IAudioPlayer.
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }
        bind(message);
        setPrefHeight(32);
    }

    private void onPlayAction() {
        // There are three outcomes. Without a connector, nothing happens. With an existing local
        // file, playback starts at once. Otherwise the download is requested. A getFile exception
        // is only printed and falls through to the download path. Once a player exists, the click
        // toggles between play and pause.
        if (!myMediaPlayer.isMediaPlayerCreated()) {
            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (!optionalClientConnector.isPresent()) {
                return;
            }
            File file = null;
            try {
                file = optionalClientConnector.get().getFile(fileInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (file != null && file.exists()) {
                myMediaPlayer.setFile(file);
                myMediaPlayer.startPlayback();
            } else {
                fileInfo.addTransfrerListener(this);
                optionalClientConnector.get().loadFile(fileInfo);
            }
        } else {
            if (!myMediaPlayer.isPlaying()) {
                myMediaPlayer.startPlayback();
            } else {
                myMediaPlayer.pausePlayback();
            }
        }
    }

    public void transferStarted(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null && !fx_spPlaying.getChildren().contains(progressIndicator)) {
                fx_spPlaying.getChildren().add(progressIndicator);
            }
        });
    }

    public void transferProgress(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            double progress = fileInfo.getLoadingPercent();
            // A percent above 1 has 1 subtracted, so 1.25 shows as 0.25, while values up to 1 pass
            // through unchanged.
            if (progress > 1.) {
                progress -= 1.;
            }
            if (progressIndicator != null) {
                progressIndicator.setProgress(progress);
            }
        });
    }

    public void transferEnded(FileInfo fileInfo) {
        // The finished FileInfo replaces the stored one and stops notifying this holder. Any
        // exception, including one from getFile, asks the cell to reload instead of playing.
        this.fileInfo = fileInfo;
        fileInfo.removeTransfrerListener(this);
        try {
            showDuration();
            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                final File file = optionalClientConnector.get().getFile(fileInfo);
                if (file != null) {
                    myMediaPlayer.setFile(file);
                    myMediaPlayer.startPlayback();
                } else {
                    // A null file shows a localized alert; if there is no connector at all,
                    // nothing plays and no alert appears.
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("call_record_not_found"));
                }
            }
        } catch (Exception e) {
            iReloadCell.reloadCell();
            e.printStackTrace();
        }
    }

    /**
     * Only swaps the ring back out for the play button; the total-time label is filled by bind's
     * duration listener.
     */
    private void showDuration() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_spPlaying.getChildren().remove(progressIndicator);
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
        ClientSingleton.getInstance().runLater(fx_ivPlaying::setSelectedImage);
    }

    @Override
    public void setTimeValue(final long value) {
        ClientSingleton.getInstance().runLater(() -> {
            // The value goes through the same formatter that bind uses for the total time in
            // milliseconds.
            fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(value));
        });
    }

    @Override
    public void onRelease() {
        // Playback is stopped before the player is disposed, and the duration probe is disposed as
        // well if its duration never arrived.
        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }
            if (myMediaPlayer.isMediaPlayerCreated()) {
                myMediaPlayer.dispose();
            }
            myMediaPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        // Nulling these makes pending runLater work and timer ticks skip the ring and stop the
        // timer.
        progressIndicator = null;
        if (fileInfo != null) {
            fileInfo.removeTransfrerListener(this);
        }
        fileInfo = null;
    }

    private void bind(MessageInfo messageInfo) {
        fx_ivPlaying.setBackgroundColor(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        // The message must be a FileInfo; otherwise the cast throws out of the constructor,
        // because the try below covers only the local-file branch.
        fileInfo = (FileInfo) messageInfo;
        fx_lbPlayingTime.setText("00:00");
        fx_lbTotalPlayingTime.setText("00:00");
        if (fileInfo.isLoading()) {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(loadingTimerTask, 0, 50);
            }
        } else {
            try {
                Optional<ClientConnector> connector = ClientSingleton.getInstance().getClientConnector();
                // When there is no connector, get throws, and the catch asks the cell to reload.
                final File audioFile = connector.get().getFile(fileInfo);
                if (audioFile != null && audioFile.exists()) {
                    final Media media = new Media(audioFile.toURI().toString());
                    // The listener fills the total-time label once the duration is known, then
                    // disposes the probe player and removes itself, so it fires once.
                    media.durationProperty().addListener(new ChangeListener<Duration>() {
                        @Override
                        public void changed(ObservableValue<? extends Duration> observableInstant, Duration durationOld, Duration durationNew) {
                            MediaMessageViewerHolder.this.fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long) durationNew.toMillis()));
                            if (mediaPlayer != null) {
                                mediaPlayer.dispose();
                                mediaPlayer = null;
                            }
                            media.durationProperty().removeListener(this);
                        }
                    });
                    // The player is created only so the media gets loaded and its duration is
                    // filled in; it is never played.
                    mediaPlayer = new MediaPlayer(media);
                }
            } catch (Exception e) {
                iReloadCell.reloadCell();
                e.printStackTrace();
            }
        }
    }
}
