/*
 * Displays an audio file message as a row holding a play/pause button, an elapsed-time label, a
 * seek slider and a total-time label, and plays the file through MyMediaPlayer. The constructor
 * builds the controls, creates the player with the slider, the total label and this holder as its
 * callback, then calls bind. While the file is still loading, bind polls its progress on a timer;
 * otherwise it probes the local file once to show the total duration. Clicks go to onPlayAction,
 * which plays a local file or requests a download. The FileTransferListener callbacks show
 * download progress and start playback when the download ends. UI changes are posted through
 * ClientSingleton.runLater, and onRelease disposes the players and drops the references.
 */
package net.calrora.client.views.chat.holders.viewerholders;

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
import javafx.scene.input.MouseEvent;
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
     * Asked to rebuild the owning cell when reading the file in bind or transferEnded throws.
     */
    private final IReloadCell iReloadCell;
    private VBox audioMessage;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    private ProgressIndicator progressIndicator;
    private final StackPane fx_spPlaying;
    private final ImageButton fx_ivPlaying;
    /**
     * Created in the constructor and set to null by onRelease.
     */
    private MyMediaPlayer myMediaPlayer;
    private FileInfo fileInfo;
    /**
     * Non-null only while loadingTimerTask is scheduled; bind starts a timer only when this is
     * null.
     */
    private Timer timer;
    /**
     * Used only to make the Media report its duration; disposed once the duration arrives, or by
     * onRelease.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Runs every 50 ms on the timer thread while the file loads. Because it is a single field
     * instance, it can be scheduled only once; Timer rejects a task that was already scheduled.
     */
    private final TimerTask loadingTimerTask = new TimerTask() {

        @Override
        public void run() {
            // While loading, the UI work is posted to the GUI thread. Once loading stops, the task
            // and timer are cancelled, timer is reset to null, and the play button is restored.
            if (fileInfo != null && fileInfo.isLoading() == true) {
                ClientSingleton.getInstance().runLater(() -> {
                    if (progressIndicator != null) {
                        // The button is removed so that the indicator is the only child shown in
                        // the stack pane.
                        fx_spPlaying.getChildren().remove(fx_ivPlaying);
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        progressIndicator.setProgress(fileInfo.getLoadingPercent());
                    }
                });
            } else {
                // The task is cancelled, then the timer; purge drops cancelled tasks and the timer
                // thread ends.
                this.cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                showDuration();
            }
        }

    };
    /**
     * Chooses between comment and normal background colours for the button in bind.
     */
    private final boolean isComment;

    public MediaMessageViewerHolder(IReloadCell iReloadCell, MessageInfo l_VoiceMessageInfo, int width, boolean isComment) {
        this.iReloadCell = iReloadCell;

        this.setPrefWidth(width);
        this.setAlignment(Pos.CENTER_LEFT);

        // Must be assigned before bind runs, because bind reads it.
        this.isComment = isComment;

        fx_spPlaying = new StackPane();
        HBox.setMargin(fx_spPlaying, new Insets(10, 10, 10, 10));
        this.getChildren().add(fx_spPlaying);
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);

        //play button
        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        // The two images are shown as the button's click states.
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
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

        // Every click on the button is routed to onPlayAction.
        fx_ivPlaying.addMouseEventHandler(e -> {
            onPlayAction();
        });

        // Starts at 0 and is added to the stack pane only during loading or transfer.
        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.setPadding(new Insets(0, 0, -16, 0));
        // hide the percentage text of the indicator
        progressIndicator.progressProperty().addListener((ov, oV, nV) -> {
            // The .percentage Text node exists only once the skin is built, hence the null check.
            // Its text is blanked and its font size set to 0 on every progress change.
            Text text = (Text) progressIndicator.lookup(".percentage");
            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0));
                progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
            }
        });

        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }
        // Runs after myMediaPlayer and isComment are set, because bind depends on both.
        this.bind(l_VoiceMessageInfo);

        this.setPrefHeight(32);
    }

    /**
     * Handles three states. On the first click, no player exists yet: a local file that exists is
     * played at once; otherwise the holder registers for transfer callbacks and requests a
     * download, and transferEnded later starts playback. Later clicks start or pause. If getFile
     * throws, file stays null and the download path is taken.
     */
    private void onPlayAction() {
        if (myMediaPlayer.isMediaPlayerCreated() == false) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (!optionalClientConnector.isPresent()) {
                return;
            }
            File file = null;
            try {
                file = optionalClientConnector.get().getFile(fileInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (file != null && file.exists()) {
                myMediaPlayer.setFile(file);
                myMediaPlayer.startPlayback();
            } else {
                // Registered before loadFile so that no transfer callback is missed.
                fileInfo.addTransfrerListener(this);

                //get audio file from server
                optionalClientConnector.get().loadFile(fileInfo);
            }
        } else if (myMediaPlayer.isPlaying() == false) {
            myMediaPlayer.startPlayback();
        } else {
            myMediaPlayer.pausePlayback();
        }
    }

    /**
     * The contains check stops the indicator being added twice, which JavaFX rejects as a
     * duplicate child.
     */
    @Override
    public void transferStarted(FileInfo l_FileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null && !fx_spPlaying.getChildren().contains(progressIndicator)) {
                fx_spPlaying.getChildren().add(progressIndicator);
            }
        });
    }

    /**
     * Values above 1 are reduced by 1 before display; for example 1.4 becomes 0.4, while 1.0 stays
     * 1.0. The parameter shadows the fileInfo field.
     */
    @Override
    public void transferProgress(FileInfo fileInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            double progress = fileInfo.getLoadingPercent();
            if (progress > 1) {
                progress -= 1;
            }
            if (progressIndicator != null) {
                progressIndicator.setProgress(progress);
            }
        });
    }

    /**
     * Stores the finished file info, unregisters, and restores the button, then plays the file. A
     * null file shows the localized call_record_not_found alert. If there is no connector, the
     * button is restored but nothing plays. Any exception asks the cell to reload.
     */
    @Override
    public void transferEnded(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        fileInfo.removeTransfrerListener(MediaMessageViewerHolder.this);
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
        } catch (Exception ex) {
            iReloadCell.reloadCell();
            ex.printStackTrace();
        }
    }

    /**
     * Only swaps the progress indicator back out for the play button, on the GUI thread.
     */
    private void showDuration() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_spPlaying.getChildren().remove(progressIndicator);
            if (!fx_spPlaying.getChildren().contains(fx_ivPlaying)) {
                fx_spPlaying.getChildren().add(fx_ivPlaying);
            }
        });
    }

    /**
     * No action is needed when playback starts or stops.
     */
    @Override
    public void onStartPlayback() {
    }

    @Override
    public void onStopPlayback() {
    }

    /**
     * Resets the button image when playback reaches its end.
     */
    @Override
    public void onEndPlayback() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_ivPlaying.setSelectedImage();
        });
    }

    /**
     * Formats time with the same getTimeDuration call that bind uses for the total label.
     */
    @Override
    public void setTimeValue(long time) {
        ClientSingleton.getInstance().runLater(() -> {
            fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(time));
        });
    }

    /**
     * Stops playback before disposing the player, then disposes the duration probe and unregisters
     * the transfer listener. The later callbacks check progressIndicator for null, so they leave
     * the indicator alone once it has been cleared here.
     */
    @Override
    public void onRelease() {
        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying() == true) {
                myMediaPlayer.stopPlayback();
            }
            if (myMediaPlayer.isMediaPlayerCreated() == true) {
                myMediaPlayer.dispose();
            }
            myMediaPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        if (fileInfo != null) {
            fileInfo.removeTransfrerListener(this);
        }
        progressIndicator = null;
        fileInfo = null;
    }

    /**
     * Casts the message to FileInfo, resets both labels to 00:00, then either starts polling the
     * load or probes the duration. getClientConnector().get() throws when no connector is present;
     * the catch then asks the cell to reload.
     */
    private void bind(MessageInfo l_VoiceMessageInfo) {
        fx_ivPlaying.setBackgroundColor(MessageInfoCellLabels.getCellBackground(l_VoiceMessageInfo, false, isComment));
        fileInfo = (FileInfo) l_VoiceMessageInfo;
        fx_lbPlayingTime.setText("00:00");
        fx_lbTotalPlayingTime.setText("00:00");
        if (fileInfo.isLoading() == true) {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(loadingTimerTask, 0L, 50L);
            }
        } else {
            try {
                File audioFile = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                if (audioFile != null && audioFile.exists()) {
                    final Media media = new Media(audioFile.toURI().toString());
                    // read the total duration once the media reports it, then release the player
                    media.durationProperty().addListener(new ChangeListener<Duration>() {
                        // Runs once: it writes the total time from the millisecond duration,
                        // disposes the probe player and removes itself.
                        @Override
                        public void changed(ObservableValue<? extends Duration> old_Value, Duration old_Duration, Duration new_Duration) {
                            fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration((long) new_Duration.toMillis()));
                            if (mediaPlayer != null) {
                                mediaPlayer.dispose();
                                mediaPlayer = null;
                            }
                            media.durationProperty().removeListener(this);
                        }
                    });
                    // Creating the player makes the Media load, which fills durationProperty and
                    // fires the listener above.
                    mediaPlayer = new MediaPlayer(media);
                }
            } catch (Exception ex) {
                iReloadCell.reloadCell();
                ex.printStackTrace();
            }
        }
    }
}
