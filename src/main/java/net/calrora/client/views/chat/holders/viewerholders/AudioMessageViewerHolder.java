/*
 * Builds one audio message row: a play button, an elapsed-time label, a slider and a
 * total-duration label, laid out left to right. The constructor creates an AudioPlayer tied to the
 * slider and calls bind. bind takes the duration from the FileInfo or estimates it from the
 * decoded stream. While the file is still loading, it starts a 50 ms timer that shows a progress
 * indicator in place of the button. A click either starts a download or toggles playback;
 * transferEnded plays the downloaded file. UI updates from the player and transfer callbacks are
 * posted through ClientSingleton.runLater. onRelease stops playback and drops the player,
 * indicator and file references.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.AudioPlayer;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.slider.MySlider;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class AudioMessageViewerHolder extends HBox
        implements FileTransferListener, IAudioPlayer, IActionOnRelease {

    private VBox audioMessage;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;

    /**
     * Holds either the play button or the progress indicator, never both once showDuration or the
     * loading task has run.
     */
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;

    private AudioPlayer audioPlayer;
    private FileInfo fileInfo;
    private Timer timer;

    /**
     * A TimerTask instance can be scheduled only once, so this field serves a single timer per
     * holder. When fileInfo is null (for example after onRelease) or no longer loading, it cancels
     * itself and the timer, clears the timer, and restores the button and duration through
     * showDuration.
     */
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (fileInfo == null || !fileInfo.isLoading()) {
                cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                showDuration();
                return;
            }
            ClientSingleton.getInstance().runLater(() -> {
                fx_spPlaying.getChildren().remove(fx_ivPlaying);
                // JavaFX rejects adding a node that is already a child, and this runs every 50 ms,
                // so the indicator is added only on the first tick.
                if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                    fx_spPlaying.getChildren().add(progressIndicator);
                }
                progressIndicator.setProgress(fileInfo.getLoadingPercent());
            });
        }
    };

    /**
     * Passed to getCellBackground in bind to pick the button background.
     */
    private final boolean isComment;

    /**
     * messageInfo must be a FileInfo, because bind casts it.
     */
    public AudioMessageViewerHolder(MessageInfo messageInfo, int width, boolean isComment) {
        this.isComment = isComment;
        setPrefWidth(width);
        setAlignment(Pos.CENTER_LEFT);

        fx_spPlaying = new StackPane();
        HBox.setMargin(fx_spPlaying, new Insets(10, 10, 10, 10));
        getChildren().add(fx_spPlaying);
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setClickImages(new String[]{
                "chat/messagecell/play_recording.png",
                "chat/messagecell/pause_recording.png"
        });
        fx_ivPlaying.setIsRounded(true);
        HBox.setMargin(fx_ivPlaying, new Insets(10, 10, 10, 10));
        fx_spPlaying.getChildren().add(fx_ivPlaying);

        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbPlayingTime);

        MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        getChildren().add(fx_Slider);


        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6, 0, 5));
        getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(event -> onPlayAction());

        // Created detached; it enters fx_spPlaying only while a file is loading or being
        // transferred.
        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);

        if (audioPlayer == null) {
            // The holder is the player's listener, so the IAudioPlayer callbacks below receive its
            // events. The player must exist before bind, which calls getAudioStream and
            // setSliderMaxDuration on it.
            audioPlayer = new AudioPlayer(fx_Slider, this);
        }

        bind(messageInfo);

        setPrefHeight(32);
    }


    /**
     * With no connector, a click does nothing. A getFile exception is only printed, and the file
     * is then treated as missing. A missing file is requested through loadFile, and playback
     * begins later in transferEnded. Once the player holds a file, clicks only toggle between
     * start and stop.
     */
    private void onPlayAction() {
        if (!audioPlayer.isHasFile()) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (!optionalClientConnector.isPresent()) {
                return;
            }

            File f = null;
            try {
                f = optionalClientConnector.get().getFile(fileInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (f == null || !f.exists()) {
                fileInfo.addTransfrerListener(this);
                optionalClientConnector.get().loadFile(fileInfo);
            } else {
                audioPlayer.setFile(f);
                audioPlayer.startPlayback();
            }
        } else {
            if (!audioPlayer.isPlaying()) {
                audioPlayer.startPlayback();
            } else {
                audioPlayer.stopPlayback();
            }
        }
    }


    @Override
    public void transferStarted(FileInfo fileInfo) {
        // Puts the indicator over the button area while the download runs.
        ClientSingleton.getInstance().runLater(() -> fx_spPlaying.getChildren().add(progressIndicator));
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> progressIndicator.setProgress(fileInfo.getLoadingPercent()));
    }

    /**
     * Keeps the FileInfo from the transfer, stops listening, and restores the button and total
     * duration. It then plays the file right away. If the connector returns no file, a localized
     * not-found alert is shown; any exception is printed.
     */
    @Override
    public void transferEnded(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        fileInfo.removeTransfrerListener(this);
        try {
            showDuration();
            Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
            if (clientConnector.isPresent()) {
                File f = clientConnector.get().getFile(fileInfo);
                if (f != null) {
                    audioPlayer.setFile(f);
                    audioPlayer.startPlayback();
                } else {
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("call_record_not_found"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing once onRelease has cleared fileInfo or the player. Otherwise it swaps the
     * indicator back to the button and copies getMediaDuration into the total label and the slider
     * maximum.
     */
    private void showDuration() {
        ClientSingleton.getInstance().runLater(() -> {
            if (fileInfo == null || audioPlayer == null) {
                return;
            }
            fx_spPlaying.getChildren().remove(progressIndicator);
            if (!fx_spPlaying.getChildren().contains(fx_ivPlaying)) {
                fx_spPlaying.getChildren().add(fx_ivPlaying);
            }

            long totalDuration = fileInfo.getMediaDuration();
            fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(totalDuration));
            audioPlayer.setSliderMaxDuration(totalDuration);
        });
    }

    @Override
    public void onStartPlayback() {
        // nothing to implement
    }

    @Override
    public void onStopPlayback() {
        // nothing to implement
    }

    @Override
    public void onEndPlayback() {
        // Playback end only updates the button image; the time label keeps its last value.
        ClientSingleton.getInstance().runLater(fx_ivPlaying::setSelectedImage);
    }

    @Override
    public void setTimeValue(long time) {
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(time)));
    }


    /**
     * Clearing fileInfo makes a running loading task cancel itself on its next tick and turns a
     * queued showDuration into a no-op.
     */
    @Override
    public void onRelease() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stopPlayback();
            }
            if (audioPlayer.isHasFile()) {
                audioPlayer.setFile(null);
            }
            audioPlayer = null;
        }
        progressIndicator = null;
        fileInfo = null;
    }

    private void bind(MessageInfo messageInfo) {
        fx_ivPlaying.setBackgroundColor(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));

        fileInfo = (FileInfo) messageInfo;

        fx_lbPlayingTime.setText("00:00");
        long totalDuration = fileInfo.getMediaDuration();

        // A second bind while the timer runs does not start another timer.
        if (fileInfo.isLoading()) {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(loadingTimerTask, 0, 50);
            }
        } else {
            // Runs only when the download is finished but has no stored duration. Example: 160000
            // available bytes give an estimate of 10000. Any exception, including an absent
            // connector on Optional.get, is swallowed, and the duration stays 0.
            if (totalDuration == 0) {
                try {
                    Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                    File f = optionalClientConnector.get().getFile(fileInfo);
                    if (f != null && f.exists()) {
                        // try-with-resources closes both streams even if available throws.
                        try (FileInputStream fileStream = new FileInputStream(f);
                                InputStream inputStream = audioPlayer.getAudioStream(fileStream)) {
                            long bytesNum = inputStream.available();
                            // estimate the duration from the decoded stream size
                            totalDuration = (int) (bytesNum / 16);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // A zero duration shows 00:00 rather than a formatted zero.
        fx_lbTotalPlayingTime.setText(fileInfo == null || totalDuration == 0
                ? "00:00"
                : ClientSingleton.getInstance().getTimeDuration(totalDuration));

        // The slider maximum is set even when the duration is 0.
        audioPlayer.setSliderMaxDuration(totalDuration);
    }
}
