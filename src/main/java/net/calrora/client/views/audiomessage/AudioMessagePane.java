/*
 * A fixed-width JavaFX popup that records a voice clip, plays it back, and then either sends it to
 * a chat session or keeps it as a greeting file. Clicking the central circle or the mic icon calls
 * action(), which switches between recording and playback. Starting a recording runs the recorder,
 * a MicTest task that feeds the level bar, a half-second timer and a pulsing fade on the outer
 * circle. Stopping reverses all of these and swaps the footer's recorder row for the player row.
 * The fade transition's status is the shared flag for "recording in progress". onRelease tears
 * everything down and hides the popup window, so show() or show(File) must have created that
 * window first.
 */
package net.calrora.client.views.audiomessage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.audioplayer.MyMediaPlayer;
import net.calrora.client.utils.audiorecorder.VoiceMessageRecorder;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.slider.MySlider;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.MediaMessageViewerHolder;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;

/**
 * Implements IAudioPlayer itself, so the media player reports playback end and position straight
 * back into this pane's player row.
 */
public class AudioMessagePane extends VBox implements IAudioPlayer {

    /**
     * The width is fixed by initComponents. The height is the base cap that setReplayMessagePane
     * raises while a reply preview is shown.
     */
    private final int paneWidth = 340;
    private final int paneHeight = 300;

    /**
     * The small circle is the click target. The big circle behind it stays invisible until
     * recording starts, and then its opacity pulses.
     */
    private final Circle smallCircle = new Circle();
    private final Circle bigCircle = new Circle();

    /**
     * Its status doubles as the recording flag: any status other than STOPPED means a recording is
     * running. action(), onRelease and the close button all test it.
     */
    private FadeTransition fadeTransition;
    private MyPopupWindow myPopupWindow;
    private Timeline timeline;
    private Label timerLabel;
    /**
     * Zero means the timer has not ticked since the current recording began. timerTick fills it on
     * its first tick, and action() resets it to zero when a recording starts.
     */
    private long startTime = 0L;
    /**
     * Created lazily by action() and set back to null once a recording stops, because a JavaFX
     * Task can run only once.
     */
    private MicTest micTest;
    private ProgressBar fx_pbRecordIndicator;
    private VoiceMessageRecorder voiceMessageRecorder;

    // for sending sound and voice message, if exists then send message to
    // contact else add greeting
    private final SessionInfo sessionInfo;

    /**
     * Passed unchanged to sendVoiceMessage when the send button is used.
     */
    private final int currentMessageType;

    private Label fx_lbPlayingTime;
    private Label fx_lbTotalPlayingTime;
    private MyMediaPlayer myMediaPlayer;
    private HBox recorderProgressPane;
    private HBox playerProgressPane;
    private ImageButton fx_ivPlaying;
    private final VBox fx_ReplayPane = new VBox();

    /**
     * The message being replied to. The send handler captures it and passes it along. onRelease
     * and the reply pane's collapse button clear it.
     */
    private MessageInfo replayMessageInfo;

    private HBox playerBox;

    private MyLabelButton myLabelButton;

    /**
     * Set only by the save button in greeting mode, and read through getGreetingFile.
     */
    private File greetingFile;

    private MySlider fx_Slider;

    private MyImageView recordImageView;

    /**
     * With no session the pane builds its greeting variant: a save button and the voice-recording
     * title instead of a send button.
     */
    public AudioMessagePane() {
        this(null, 0);
    }

    public AudioMessagePane(final SessionInfo sessionInfo,
                            final int currentMessageType) {
        this.sessionInfo = sessionInfo;
        this.currentMessageType = currentMessageType;
        initComponents();
    }

    /**
     * Order matters here. getFooter creates playerBox, timerLabel and the level bar, which later
     * steps use. initPlayer runs last because it binds the player row's height to playerBox.
     */
    private void initComponents() {
        setMaxWidth(paneWidth);
        setMinWidth(paneWidth);
        setMaxHeight(paneHeight);

        final StackPane header = getHeader();
        header.prefWidthProperty().bind(widthProperty().subtract(20));

        final VBox footerPane = getFooter();
        footerPane.prefWidthProperty().bind(widthProperty());

        final String color = ClientSingleton.getInstance()
                .getStyleValue(Constants.BASE_COLOR);

        // A one-second fade from 0.2 to 0.7 and back, repeated until stopped, produces the pulse
        // on the big circle while recording.
        fadeTransition = new FadeTransition(Duration.seconds(1), bigCircle);
        fadeTransition.setFromValue(0.2);
        fadeTransition.setToValue(0.7);
        fadeTransition.setAutoReverse(true);
        fadeTransition.setCycleCount(Timeline.INDEFINITE);

        // In the dark theme both circles take the base colour from the style map. Otherwise they
        // use a fixed light fill.
        smallCircle.setFill(Color.web(Theme.getInstance().isDarkTheme() ? color
                : "#d9e0ef"));
        ClientSingleton.getInstance().setMouseCursor(smallCircle);
        smallCircle.setOnMousePressed(_unused -> action());

        bigCircle.setFill(Color.web(Theme.getInstance().isDarkTheme() ? color
                : "#d9e0ef"));
        // Hidden until action() starts a recording and sets it to 0.2.
        bigCircle.setOpacity(0);
        setCircleSize(true);

        recordImageView = new MyImageView(18, 18);
        recordImageView.setImage("chat/bottompane/audio_message.png");
        recordImageView.setOnMousePressed(_unused -> action());
        ClientSingleton.getInstance().setMouseCursor(recordImageView);

        // Add main layout
        final StackPane stackPane = new StackPane();
        VBox.setVgrow(stackPane, Priority.ALWAYS);
        stackPane.setAlignment(Pos.CENTER);
        stackPane.getChildren().addAll(bigCircle, smallCircle, recordImageView);
        VBox.setMargin(stackPane, new Insets(10, 0, 10, 0));

        setPadding(new Insets(10, 20, 10, 20));
        getChildren().addAll(header, stackPane, footerPane);

        // Ticks every half second, so the mm:ss label is refreshed twice a second until action()
        // stops the timeline.
        timeline = new Timeline(
                new KeyFrame(Duration.seconds(0.5), _unused -> timerTick()));
        timeline.setCycleCount(Animation.INDEFINITE);

        Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND,
                fx_ReplayPane);
        Theme.getInstance().applyTo(Constants.REPLY_VIRTUALIZED_SCROLL,
                fx_ReplayPane);
        // Builds the player row but does not attach it. showPlayer or show(File) puts it into
        // playerBox later.
        initPlayer();
    }

    /**
     * A true value gives radii of 60 and 90. A false value gives the compact 30 and 40.
     */
    private void setCircleSize(boolean isBigSize) {
        if (isBigSize) {
            smallCircle.setRadius(60);
            bigCircle.setRadius(90);
        } else {
            smallCircle.setRadius(30);
            bigCircle.setRadius(40);
        }
    }

    /**
     * Forces CSS and layout first so the pane has its real size when a new popup window is built
     * around it, then calls showAndWait on that window.
     */
    public void show() {
        applyCss();
        layout();
        myPopupWindow = MyPopupWindow.getNewInstance(this);
        myPopupWindow.showAndWait();
    }

    /**
     * Elapsed seconds are the media player's duration (0 when there is no player) plus the wall
     * time since startTime, divided by 1000. For example, 75,400 ms with a zero duration gives 75
     * s, which is 0 hours, 1 minute and 15 seconds, and the label reads "01:15". Hours are taken
     * out but not shown, so 3,700 s reads "01:40".
     */
    private void timerTick() {
        long seconds;
        long minutes;
        long hours;

        // The first tick after a recording starts anchors the clock to now.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        seconds = ((myMediaPlayer != null
                ? myMediaPlayer.getDurationInMillis()
                : 0) + (System.currentTimeMillis() - startTime)) / 1000L;
        hours = seconds / 3600L;
        seconds -= hours * 3600L;
        minutes = seconds / 60L;
        seconds -= minutes * 60L;

        timerLabel.setText((minutes < 10L ? "0" + minutes : minutes) + ":"
                + (seconds < 10L ? "0" + seconds : seconds));
    }

    /**
     * Toggles recording. When the fade is running it stops recording and shows the player.
     * Otherwise it starts recording and shows the recorder row.
     */
    private void action() {
        final PhoneDevice device = ClientSingleton.getInstance()
                .getClientConnector().get().getPhoneDevice();

        // A fresh task is needed for every recording, because the stop branch discards the
        // previous one.
        if (micTest == null) {
            micTest = new MicTest();
        }

        if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
            // The loop flag is cleared so the MicTest thread leaves its polling loop. The bar is
            // unbound before it is reset, because JavaFX rejects setting a bound property.
            if (micTest.running) {
                micTest.running = false;
                fx_pbRecordIndicator.progressProperty().unbind();
                device.setAudioCaptureTest(false);
                fx_pbRecordIndicator.setProgress(0);
                micTest = null;
            }

            // A failure to stop the recorder is only logged, so the UI still leaves recording mode
            // below.
            try {
                voiceMessageRecorder.stopRecord();
            } catch (final Exception exception) {
                exception.printStackTrace();
            }

            fadeTransition.stop();
            timeline.stop();
            bigCircle.setOpacity(0);

            // Loads the recorded file into the player and swaps the footer over to playback.
            showPlayer();
        } else {
            try {
                // Binding the bar to the task's progress lets MicTest's updateProgress calls move
                // the bar on the FX thread.
                fx_pbRecordIndicator.progressProperty().unbind();
                fx_pbRecordIndicator.progressProperty()
                        .bind(micTest.progressProperty());

                // The recorder is created once and reused for every later recording in this pane.
                if (voiceMessageRecorder == null) {
                    voiceMessageRecorder = new VoiceMessageRecorder(
                            ClientSingleton.getInstance().getClientConnector()
                                    .get().getPhoneDevice());
                }

                voiceMessageRecorder.startRecord();
                // MicTest runs on its own thread and keeps polling until the stop branch clears
                // running.
                new Thread(micTest).start();
            } catch (final Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.getMessage());
            }
            bigCircle.setOpacity(0.2);
            timeline.play();
            fadeTransition.play();
            // Resetting to zero makes the next timerTick anchor the clock to the start of this
            // recording.
            startTime = 0L;
            hidePlayer();
        }
    }

    private void hidePlayer() {
        show(false);
    }

    private void showPlayer() {
        show(true);
    }

    /**
     * Does nothing until a recorder exists. In greeting mode the save button is highlighted only
     * while the player is shown, and the mic icon switches to the hold image while recording.
     */
    private void show(boolean isPlayerShown) {
        if (voiceMessageRecorder != null) {
            if (myLabelButton != null) {
                myLabelButton.setSelectedBackground(isPlayerShown);
                recordImageView.setImage(
                        isPlayerShown ? "chat/bottompane/audio_message.png"
                                : "chat/bottompane/callpanel_hold_on.png");
            }

            // When recording, the recorder row goes in at index 0, ahead of the send button in
            // session mode. The contains check stops the same node being added twice.
            if (!isPlayerShown) {
                playerBox.getChildren().remove(playerProgressPane);

                if (!playerBox.getChildren()
                        .contains(recorderProgressPane)) {
                    playerBox.getChildren().add(0, recorderProgressPane);
                }
            } else {
                // When switching to playback, the recorded file is loaded into the media player.
                // The player is recreated if delete or onRelease had cleared it. The recorder row
                // is then swapped for the player row.
                File file = null;

                try {
                    file = voiceMessageRecorder.getRecordedFile();
                    if (myMediaPlayer == null) {
                        myMediaPlayer = new MyMediaPlayer(fx_Slider,
                                fx_lbTotalPlayingTime, this);
                    }
                    myMediaPlayer.setFile(file);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                playerBox.getChildren().remove(recorderProgressPane);
                playerBox.getChildren().add(0, playerProgressPane);
                // The total-time label shows the final timer reading at the moment recording
                // stopped.
                fx_lbTotalPlayingTime.setText(timerLabel.getText());
            }
        }
    }

    /**
     * Opens the pane straight into playback for a given file. It acts only when a recorder already
     * exists, and it uses show rather than showAndWait on the new popup window.
     */
    public void show(File file) {
        if (voiceMessageRecorder != null) {
            try {
                myMediaPlayer.setFile(file);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            if (recorderProgressPane != null) {
                playerBox.getChildren().remove(recorderProgressPane);
            }

            playerBox.getChildren().add(0, playerProgressPane);
            fx_lbTotalPlayingTime.setText(timerLabel.getText());
            applyCss();
            layout();

            myPopupWindow = MyPopupWindow.getNewInstance(this);
            myPopupWindow.show();
        }
    }

    /**
     * Builds the footer: a 32-pixel playerBox holding the timer and level-bar row. Session mode
     * adds a send button in that row. Greeting mode puts a save button below it.
     */
    private VBox getFooter() {
        final VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);

        playerBox = new HBox();
        vBox.getChildren().add(playerBox);
        playerBox.setMaxHeight(32);
        playerBox.setMinHeight(32);
        playerBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(playerBox, Priority.ALWAYS);
        VBox.setMargin(playerBox, new Insets(0, 0, 10, 0));

        timerLabel = new Label();
        timerLabel.setText("00:00");
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, timerLabel);

        fx_pbRecordIndicator = new ProgressBar();
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE,
                fx_pbRecordIndicator);
        fx_pbRecordIndicator.setProgress(0.0);
        fx_pbRecordIndicator.setPrefHeight(6);
        final HBox indicator = new HBox();
        indicator.setPrefHeight(42);
        indicator.setAlignment(Pos.CENTER);
        HBox.setHgrow(indicator, Priority.ALWAYS);

        // The level bar tracks its container's width less 40 pixels.
        fx_pbRecordIndicator.prefWidthProperty()
                .bind(indicator.widthProperty().subtract(40));
        indicator.getChildren().add(fx_pbRecordIndicator);

        final HBox buttonBox = new HBox();
        buttonBox.setPrefHeight(42);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setMinWidth(80);
        recorderProgressPane = new HBox();
        recorderProgressPane.getChildren().addAll(timerLabel, indicator);
        HBox.setHgrow(recorderProgressPane, Priority.ALWAYS);
        recorderProgressPane.setAlignment(Pos.CENTER);
        recorderProgressPane.setMinHeight(52);

        // The send button exists only when a session was given.
        if (sessionInfo != null) {
            final ImageButton imageButton = new ImageButton();
            imageButton.setSize(20, 20);
            imageButton.setImagePath("chat/dark_send.png");
            imageButton.setBackgroundColor("transparent");

            imageButton.addMouseEventHandler(_unused -> {

                if (voiceMessageRecorder != null) {
                    try {
                        // The clip is sent only if the recorder reports a file that exists on
                        // disk.
                        final File file = voiceMessageRecorder.getFile();

                        if (file != null && file.exists()) {
                            // Copied into a local variable because onRelease, called just below,
                            // clears the field before the pooled task runs.
                            final MessageInfo replyInfo = replayMessageInfo;
                            // The upload runs on the shared thread pool, off the FX thread. If no
                            // client connector is present, nothing is sent.
                            MyThreadPoolManager.getInstance()
                                    .execute(() -> ClientSingleton.getInstance()
                                            .getClientConnector()
                                            .ifPresent(clientConnector -> {

                                                if (sessionInfo != null) {
                                                    try {

                                                        // If the session status is zero or below and it
                                                        // supports SMS, the clip goes out as SMS/MMS.
                                                        // Otherwise it goes out as a voice message carrying
                                                        // the message type and the reply target.
                                                        if (sessionInfo
                                                                .getStatus() <= 0
                                                                && sessionInfo
                                                                .canSMS()) {
                                                            AudioCaller
                                                                    .sendSmsMms(
                                                                            sessionInfo,
                                                                            file,
                                                                            false);
                                                        } else {
                                                            clientConnector
                                                                    .sendVoiceMessage(
                                                                            file,
                                                                            sessionInfo,
                                                                            currentMessageType,
                                                                            replyInfo);
                                                        }
                                                    } catch (final Exception exception1) {
                                                        exception1
                                                                .printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        clientConnector
                                                                .setVoicemailPrompt(
                                                                        file);
                                                    } catch (final Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }));
                        }
                    } catch (final Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // The popup closes after a click whether or not anything was sent.
                onRelease();
            });
            buttonBox.getChildren().add(imageButton);
            playerBox.getChildren().addAll(recorderProgressPane, imageButton);
        } else {
            // Greeting mode: the recorder row sits alone in playerBox, and a save button is added
            // under it.
            playerBox.getChildren().add(recorderProgressPane);
            myLabelButton = new MyLabelButton(
                    ClientSingleton.getInstance().getString("save"), 30, true);
            vBox.getChildren().add(myLabelButton);
            myLabelButton.addMouseEventHandler(_unused -> {
                // The file is stored only when the button is enabled and a recording has been
                // made. The popup closes either way.
                if (voiceMessageRecorder != null && myLabelButton.isEnabled()) {
                    try {
                        greetingFile = voiceMessageRecorder.getFile();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                onRelease();
            });
        }
        return vBox;
    }

    /**
     * The title key depends on whether a session was given. The close button releases everything
     * through onRelease and then stops the fade if it is still running.
     */
    private StackPane getHeader() {

        StackPane stackPane = new StackPane();
        stackPane.setPrefHeight(30);
        stackPane.setAlignment(Pos.CENTER);
        HBox.setHgrow(stackPane, Priority.ALWAYS);

        final Label title = new Label();
        title.setText(ClientSingleton.getInstance().getString(
                sessionInfo != null ? "audio_message" : "settings_pbx_voice_rec_sbj2"));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, title);
        title.setAlignment(Pos.CENTER);

        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setSize(20, 20);
        closeImageButton.setBackgroundColor("transparent");

        closeImageButton.addMouseEventHandler(_unused -> {
            onRelease();
            if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
                fadeTransition.stop();
            }
        });
        closeImageButton.requestFocus();
        StackPane.setAlignment(closeImageButton, Pos.CENTER_RIGHT);
        HBox titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(titleBox, Priority.ALWAYS);
        titleBox.getChildren().add(title);
        stackPane.getChildren().addAll(titleBox, closeImageButton);
        return stackPane;
    }

    /**
     * Required by IAudioPlayer. Nothing needs to happen here when playback starts.
     */
    @Override
    public void onStartPlayback() {

    }

    /**
     * Required by IAudioPlayer. Nothing needs to happen here when playback stops.
     */
    @Override
    public void onStopPlayback() {

    }

    /**
     * When playback ends, the play button is reset to its selected image through ClientSingleton's
     * runLater.
     */
    @Override
    public void onEndPlayback() {
        ClientSingleton.getInstance().runLater(fx_ivPlaying::setSelectedImage);
    }

    /**
     * The position reported by the player is formatted by getTimeDuration into the elapsed-time
     * label.
     */
    @Override
    public void setTimeValue(final long time) {
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime
                .setText(ClientSingleton.getInstance().getTimeDuration(time)));
    }

    /**
     * Stays null until the save button is clicked after a recording.
     */
    public File getGreetingFile() {
        return greetingFile;
    }

    /**
     * Builds the playback row: a play/pause button, elapsed time, slider, total time and a delete
     * button. The row's height follows playerBox through a binding that onRelease removes.
     */
    private void initPlayer() {

        playerProgressPane = new HBox();
        playerProgressPane.prefHeightProperty()
                .bind(playerBox.heightProperty());
        HBox.setHgrow(playerProgressPane, Priority.ALWAYS);
        playerProgressPane.setAlignment(Pos.CENTER);

        fx_ivPlaying = new ImageButton();
        playerProgressPane.getChildren().add(fx_ivPlaying);
        fx_ivPlaying.setSize(32, 32);
        // Two click images, so the button alternates between play and pause looks.
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png",
                "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setIsRounded(true);
        HBox.setMargin(fx_ivPlaying, new Insets(0, 10, 0, 0));

        fx_lbPlayingTime = new Label("00:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 6, 0, 5));
        playerProgressPane.getChildren().add(fx_lbPlayingTime);

        fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        VBox.setVgrow(fx_Slider, Priority.ALWAYS);
        playerProgressPane.getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("00:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 6, 0, 5));
        playerProgressPane.getChildren().add(fx_lbTotalPlayingTime);

        fx_ivPlaying.addMouseEventHandler(_unused -> onPlayAction());

        final ProgressIndicator progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(32);
        progressIndicator
                .setMaxHeight(32);
        progressIndicator.setPadding(new Insets(0, 0,
                -16, 0));
        progressIndicator.progressProperty().addListener((observable, oldValue,
                                                          newValue) -> {
            final Text text = (Text) progressIndicator.lookup(".percentage");

            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0));
                progressIndicator
                        .setPrefWidth(text.getLayoutBounds().getWidth());
            }
        });
        // The player gets the slider and total-time label to drive, and this pane as its callback.
        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime,
                    this);
        }

        final ImageButton imageButton = new ImageButton();
        imageButton.setSize(20, 20);
        imageButton.setImagePath("settings/options_delete.png");
        imageButton.setBackgroundColor("transparent");
        // Delete discards the take. It resets the recorder and the timer, returns to the recorder
        // row, then stops and disposes the player and drops it. onPlayAction or showPlayer
        // recreate the player when needed.
        imageButton.addMouseEventHandler(_unused -> {
            if (voiceMessageRecorder != null) {
                try {
                    voiceMessageRecorder.reset();
                    timerLabel.setText("00:00");
                    hidePlayer();
                    myMediaPlayer.stopPlayback();
                    myMediaPlayer.dispose();
                    myMediaPlayer = null;
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        playerProgressPane.getChildren().add(imageButton);
        playerProgressPane.applyCss();
        playerBox.applyCss();
    }

    /**
     * If there is no player, or its media player already exists, the button toggles play and
     * pause, creating a player first when needed. Otherwise the recorded file is loaded and
     * playback starts.
     */
    private void onPlayAction() {
        if (myMediaPlayer == null || myMediaPlayer.isMediaPlayerCreated()) {
            if (myMediaPlayer == null) {
                myMediaPlayer = new MyMediaPlayer(fx_Slider,
                        fx_lbTotalPlayingTime, this);
            }

            if (!myMediaPlayer.isPlaying()) {
                myMediaPlayer.startPlayback();
            } else {
                myMediaPlayer.pausePlayback();
            }
        } else {
            try {
                myMediaPlayer.setFile(voiceMessageRecorder.getRecordedFile());
                myMediaPlayer.startPlayback();
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stops any running recording through action(), stops and disposes the player, clears the
     * reply target and the height bindings, and hides the popup. Calling it before a show method
     * has set myPopupWindow fails at the last line.
     */
    public void onRelease() {
        if (fadeTransition.getStatus() != Animation.Status.STOPPED) {
            action();
        }

        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }

            if (myMediaPlayer.isMediaPlayerCreated()) {
                myMediaPlayer.dispose();
            }

            myMediaPlayer = null;
        }

        replayMessageInfo = null;

        if (fx_ReplayPane != null) {
            fx_ReplayPane.prefHeightProperty().unbind();
        }

        if (playerProgressPane != null) {
            playerProgressPane.prefHeightProperty().unbind();
        }

        myPopupWindow.hide();
    }

    /**
     * Builds a reply preview from the given message and inserts it at child index 1, between the
     * header and the circle. It then fades the preview in from opacity 0 over 500 ms.
     */
    public void setReplayMessagePane(final MessageInfo messageInfo) {
        replayMessageInfo = messageInfo;
        fx_ReplayPane.prefHeightProperty()
                .bind(playerBox.heightProperty());
        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();
        VBox.setMargin(fx_ReplayPane, new Insets(5, 0, 0, 0));
        final HBox replyHeader = new HBox();
        final ImageView replyIcon = new ImageView();
        replyIcon.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(replyIcon,
                "chat/reply.png");
        replyHeader.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(replyIcon, new Insets(8, 8, 8, 8));
        // Only the sender name, the pair's key, is used for the label.
        final Pair<String, Integer> pair = MessageInfoCellLabels
                .getSenderName(messageInfo);
        final String name = pair.getKey();
        final Label label = new Label(name);
        // The font size is 12 with the theme's font resolution appended as its unit. The text
        // colour comes from the reply text-fill style value.
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY
                + "\";" +
                "-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; " +
                "-fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));
        final HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);
        final ImageButton arrowImageButton = new ImageButton();
        // Collapsing removes the reply target and the preview node and restores the large circles.
        arrowImageButton.addMouseEventHandler(_unused -> {
            replayMessageInfo = null;
            fx_ReplayPane.prefWidthProperty().unbind();
            fx_ReplayPane.getChildren().clear();
            getChildren().remove(fx_ReplayPane);
            setCircleSize(true);
        });
        arrowImageButton.setBackgroundColor("#f1f2f5");
        arrowImageButton.setSize(20, 20);
        arrowImageButton.setIsRounded(true);
        arrowImageButton.setImagePath("buttons/arrow_down.png");
        HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));
        replyHeader.getChildren().addAll(replyIcon, label, empty, arrowImageButton);
        final HBox replyPreview = new HBox();
        replyPreview.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(replyPreview);

        // Images and video are loaded by a ReplyImageTask on a single-thread executor of their
        // own. The height cap is raised to 448.5 for these, 364 for sound and 396 for text.
        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            final ExecutorService executors = Executors
                    .newSingleThreadExecutor();
            final ReplyImageTask imageTask = getReplyImageTask(messageInfo,
                    replyPreview, executors);
            executors.execute(imageTask);
            setMaxHeight(paneHeight + 148.5);
        } else if (messageInfo instanceof FileInfo
                && ((FileInfo) messageInfo).isSound()) {
            final MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(
                    () -> {
                    }, messageInfo, 230, false);
            replyPreview.getChildren().clear();
            replyPreview.getChildren().add(mediaMessageViewerHolder);
            setMaxHeight(paneHeight + 64);
        } else {
            ClientSingleton.getInstance().addTextAreaToReply(replyPreview, messageInfo);
            setMaxHeight(paneHeight + 96);
        }

        fx_ReplayPane.getChildren().addAll(replyHeader, replyPreview);

        // The preview is inserted and width-bound only once. Later calls refill the node already
        // in place.
        if (!getChildren().contains(fx_ReplayPane)) {
            fx_ReplayPane.prefWidthProperty()
                    .bind(widthProperty());
            getChildren().add(1, fx_ReplayPane);
        }

        final FadeTransition ft = new FadeTransition(Duration.millis(500),
                fx_ReplayPane);
        ft.setFromValue(0);
        ft.setToValue(1);
        ft.play();
    }

    /**
     * Wires the task so that success adds a rounded image, or falls back to a text preview when
     * the image is null. Success, failure and cancellation all shut down the executor, so its
     * thread ends after this one task.
     */
    private ReplyImageTask getReplyImageTask(final MessageInfo messageInfo,
                                             final HBox replyPreview, final ExecutorService executors) {
        final ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
        imageTask.setOnSucceeded(_unused -> {
            final Image image = imageTask.getValue();

            if (image != null) {
                // The image view is added to the scene graph through ClientSingleton's runLater.
                ClientSingleton.getInstance().runLater(() -> {
                    final MyImageView myImageView = ClientSingleton
                            .getInstance()
                            .getRoundedImage(image);
                    ClientSingleton.getInstance()
                            .setMouseCursor(myImageView);
                    HBox.setMargin(myImageView, new Insets(0, 8, 8, 30));
                    replyPreview.getChildren().add(myImageView);
                });
            } else {
                ClientSingleton.getInstance().addTextAreaToReply(replyPreview, messageInfo);
            }
            executors.shutdown();
        });
        imageTask.setOnFailed(_unused -> executors.shutdown());
        imageTask.setOnCancelled(_unused -> executors.shutdown());
        return imageTask;
    }

    /**
     * Polls the device's capture level every 100 ms and reports it as progress against maxValue
     * until running is cleared. The field is volatile, so the FX thread's write is seen by the
     * polling thread.
     */
    class MicTest extends Task<Void> {

        volatile boolean running = true;
        /**
         * Progress is level divided by this value. For example, a level of 500 reports 0.25, and a
         * level of 2000 fills the bar.
         */
        int maxValue = 2000;

        @Override
        protected Void call()
                throws Exception {
            // An AtomicReference carries the device out of the lambda, because captured locals
            // must be effectively final.
            final AtomicReference<PhoneDevice> deviceAtomicReference = new AtomicReference<>();
            ClientSingleton.getInstance().getClientConnector().ifPresent(
                    (clientConnector) -> deviceAtomicReference
                            .set(clientConnector.getPhoneDevice()));
            while (running) {
                final float level = deviceAtomicReference.get()
                        .getAudioCaptureLevel();
                updateProgress(level, maxValue);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only skips to the next check of running, so it alone does not
                    // end the loop.
                    continue;
                }
            }

            // A final zero empties the bar once the loop has stopped.
            updateProgress(0, maxValue);
            return null;
        }
    }
}
