/*
 * Displays an audio-file chat message as a play button, an elapsed-time label, a seek slider and a
 * total-duration label, and fetches the file on demand before playing it. The constructor builds
 * the row and binds the message. Binding either polls a transfer that is still loading on a timer,
 * or reads the duration of a file already on disk. The first click loads the file through the
 * client connector. The transfer callbacks then show a progress indicator in place of the button
 * until the file arrives and playback starts. Later clicks toggle play and pause, and onRelease
 * stops playback and drops the players and the transfer listener.
 */
package net.calrora.client.views.chat.holders;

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

    /**
     * Asked to rebuild the cell when reading the file throws in bind or transferEnded.
     */
    private final IReloadCell iReloadCell;
    private VBox audioMessage;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;
    /**
     * Drives playback, the slider and the total-time label; created once in the constructor and
     * set to null on release.
     */
    private MyMediaPlayer myMediaPlayer;

    private FileInfo fileInfo;
    /**
     * Non-null only while a loading transfer is being polled; loadingTimerTask clears it when
     * polling ends.
     */
    private Timer timer;
    /**
     * Exists only so the Media resolves its duration in bind; disposed once the duration is known,
     * or on release.
     */
    private MediaPlayer mediaPlayer;
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Stops polling once loading has finished or the holder was released, and puts the
            // play button back; after onRelease sets fileInfo to null, the next tick ends the
            // timer.
            if (fileInfo == null || !fileInfo.isLoading()) {
                cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                showDuration();
            } else {
                // This runs on the Timer thread every 50 ms, so UI changes go through runLater:
                // the indicator replaces the button and shows the loading percent.
                ClientSingleton.getInstance().runLater(() -> {
                    if (progressIndicator != null) {
                        fx_spPlaying.getChildren().remove(fx_ivPlaying);
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        progressIndicator.setProgress(fileInfo.getLoadingPercent());
                    }
                });
            }
        }
    };
    private final boolean isComment;

    public MediaMessageViewerHolder(IReloadCell iReloadCell, MessageInfo messageInfo, int width, boolean isComment) {
        this.iReloadCell = iReloadCell;
        setPrefWidth(width);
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

        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40.0);

        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);

        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 6.0, 0, 5.0));
        getChildren().add(fx_lbPlayingTime);

        MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40.0);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);

        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6.0, 0, 5.0));
        getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(event -> onPlayAction());

        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.setPadding(new Insets(0, 0, -16, 0));
        progressIndicator.progressProperty().addListener((observable, oldValue, newValue) -> {

            // The default skin shows a percentage Text under the circle; emptying it and giving it
            // a zero-size font leaves only the circle. lookup returns null until the skin exists,
            // hence the check.
            Text text = (Text) progressIndicator.lookup(".percentage");

            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0.0));
                progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
            }
        });
        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }
        bind(messageInfo);
        setPrefHeight(32.0);
    }

    /**
     * handle Action on play
     */
    private void onPlayAction() {
        // First click, when no player exists yet. A local file plays at once. Otherwise this
        // registers for transfer callbacks and requests the download, and transferEnded starts
        // playback. With no connector, get() throws, the exception is caught, file stays null and
        // nothing happens.
        if (!myMediaPlayer.isMediaPlayerCreated()) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            File file = null;
            try {
                file = optionalClientConnector.get().getFile(fileInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (file != null && file.exists()) {
                myMediaPlayer.setFile(file);
                myMediaPlayer.startPlayback();
            } else if (optionalClientConnector.isPresent()) {
                fileInfo.addTransfrerListener(this);
                optionalClientConnector.get().loadFile(fileInfo);
            }
        } else {
            // Once a player exists, each click toggles between play and pause.
            if (!myMediaPlayer.isPlaying()) {
                myMediaPlayer.startPlayback();
            } else {
                myMediaPlayer.pausePlayback();
            }
        }
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null && !fx_spPlaying.getChildren().contains(progressIndicator)) {
                fx_spPlaying.getChildren().add(progressIndicator);
            }
        });
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            double percent = fileInfo.getLoadingPercent();
            // Values above 1.0 are reduced by one before display, so 1.3 shows as 0.3; values from
            // 0 to 1.0 pass unchanged.
            if (percent > 1.0) {
                percent -= 1.0;
            }
            progressIndicator.setProgress(percent);
        });
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        // The listener is removed first so no further progress callbacks arrive. Any exception,
        // including an absent connector, asks the cell to reload.
        fileInfo.removeTransfrerListener(this);
        try {
            showDuration();
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                File file = optionalClientConnector.get().getFile(fileInfo);
                if (file != null) {
                    myMediaPlayer.setFile(file);
                    myMediaPlayer.startPlayback();
                } else {
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("call_record_not_found"));
                }
            }
        } catch (Exception e) {
            iReloadCell.reloadCell();
            e.printStackTrace();
        }
    }

    /**
     * Only puts the play button back in place of the progress indicator; the duration labels are
     * not changed here.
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
        // Called when playback finishes; setSelectedImage runs on the FX thread.
        ClientSingleton.getInstance().runLater(fx_ivPlaying::setSelectedImage);
    }

    @Override
    public void setTimeValue(long timeValue) {
        // The elapsed time is formatted by getTimeDuration for the left-hand label.
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(timeValue)));
    }

    @Override
    public void onRelease() {
        if (myMediaPlayer != null) {
            // Playback is stopped before disposal, and only a player that was actually created is
            // disposed.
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
        // Clearing fileInfo also makes loadingTimerTask cancel a running timer on its next tick.
        progressIndicator = null;
        if (fileInfo != null) {
            fileInfo.removeTransfrerListener(this);
        }
        fileInfo = null;
    }

    private void bind(MessageInfo messageInfo) {
        fx_ivPlaying.setBackgroundColor(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        // The message must be a FileInfo; otherwise the cast throws outside the try below and the
        // exception leaves the constructor.
        fileInfo = (FileInfo) messageInfo;
        fx_lbPlayingTime.setText("00:00");
        fx_lbTotalPlayingTime.setText("00:00");
        if (fileInfo.isLoading()) {
            // The guard keeps a second bind from scheduling another task while polling is already
            // running.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(loadingTimerTask, 0, 50);
            }
        } else {
            try {
                File audioFile = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                if (audioFile != null && audioFile.exists()) {
                    // The MediaPlayer created below is never played; it makes the Media load its
                    // metadata. The listener fills the total-time label, disposes that player and
                    // removes itself, so it fires once per bind.
                    Media media = new Media(audioFile.toURI().toString());
                    media.durationProperty().addListener(new ChangeListener<Duration>() {
                        @Override
                        public void changed(ObservableValue<? extends Duration> observableValue, Duration oldValue, Duration newValue) {
                            fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long) newValue.toMillis()));
                            if (mediaPlayer != null) {
                                mediaPlayer.dispose();
                                mediaPlayer = null;
                            }
                            media.durationProperty().removeListener(this);
                        }
                    });
                    mediaPlayer = new MediaPlayer(media);
                }
            } catch (Exception exception) {
                iReloadCell.reloadCell();
                exception.printStackTrace();
            }
        }
    }
}
