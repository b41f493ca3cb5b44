/*
 * Shows the playback row for a recorded call inside a chat cell: a round play/pause button with a
 * download progress ring stacked over it, the elapsed time, a seek slider and the total time. bind
 * adds the row only when the message has a record file, then asks the client connector for that
 * record, with this object as the FileTransferListener. The transfer callbacks, the AnimationTimer
 * and the click handler share loadPercent and sendGetRecord. A transfer that ends while
 * sendGetRecord is false only reads the WAV length; one started by a click starts MyMediaPlayer.
 * onRelease disposes the player and clears references, after which the timer stops itself.
 */
package net.calrora.client.views.chat.holders.base;

import java.io.File;
import java.util.Optional;

import javafx.animation.AnimationTimer;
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
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audioplayer.IAudioPlayer;
import net.calrora.client.utils.audioplayer.MyMediaPlayer;
import net.calrora.client.utils.audioplayer.WavMetadataReader;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.slider.MySlider;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class CallViewerBase extends VBox implements FileTransferListener, IAudioPlayer, IActionOnRelease {

    /**
     * Holds the whole playback row; bind adds it to this VBox and unbind removes it, so the VBox
     * is empty for messages without a record.
     */
    private final HBox fx_hbPlayingContainer = new HBox();
    private final ImageButton fx_ivPlaying;
    private final StackPane fx_spPlaying;
    private final Label fx_lbPlayingTime;
    private final Label fx_lbTotalPlayingTime;
    /**
     * Runs on every JavaFX frame while a click-started download is in flight, copying loadPercent
     * into the ring; transferEnded or onRelease stop it.
     */
    private final AnimationTimer programButtonAnimation;

    private ProgressIndicator progressIndicator;
    private MyMediaPlayer myMediaPlayer;

    /**
     * Name of the record asked from the server; while it is null, clicks on the button do nothing.
     */
    private String fileName;
    /**
     * Read by the click handler; while it is null, a click downloads the record first instead of
     * playing.
     */
    private File file;
    private String backgroundColor = "white";

    private String callDuration;

    private Text lookup;
    /**
     * True from a click that requested the record until transferEnded handles it; it blocks
     * duplicate requests and tells transferEnded to start playback rather than only read metadata.
     */
    private boolean sendGetRecord = false;
    /**
     * Last finished transfer, kept until unbind or onRelease clears it.
     */
    private FileInfo fileInfo;

    private IChatListCell iChatListCell;
    /**
     * Written by transferProgress and read by the timer; the 0.05 floor shows a small arc before
     * any progress arrives, and transferEnded restores it for the next download.
     */
    private float loadPercent = 0.05f;

    /**
     * Builds the row with no message, so fileName stays null and the button does nothing until
     * bind sets it; the other two constructors repeat this setup.
     */
    public CallViewerBase() {
        this.programButtonAnimation = new AnimationTimer() {
            private long lastUpdate = 0;

            // Adds the ring over the button on its first frame, then updates it; an exception is
            // logged and stops the timer, so a fault cannot repeat every frame.
            @Override
            public void handle(final long now) {
                try {
                    if (fx_spPlaying != null && progressIndicator != null) {
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        // now is in nanoseconds, so 0.05e9 limits updates to one every 50 ms,
                        // about one in three frames at 60 fps.
                        if ((now - lastUpdate) >= 0.05e9) {
                            progressIndicator.setProgress(loadPercent);
                            lastUpdate = now;
                        }
                    } else {
                        // Reached after onRelease has set progressIndicator to null, so a timer
                        // still running stops itself here.
                        programButtonAnimation.stop();
                    }
                } catch (final Exception ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error programButtonAnimation : " + ex.getMessage());
                    programButtonAnimation.stop();
                }
            }
        };

        VBox.setMargin(fx_hbPlayingContainer, new Insets(5, 0, 0, 0));
        fx_hbPlayingContainer.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(fx_hbPlayingContainer, Priority.ALWAYS);

        fx_spPlaying = new StackPane();
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);
        // The VBox starts with the computed-size marker -1 as its preferred height, so this first
        // call sets it to 31 rather than 32.
        addPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setIsRounded(true);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
        // Uses the default white; bind later replaces it with the message's background color.
        fx_ivPlaying.setBackgroundColor(backgroundColor);
        fx_spPlaying.getChildren().add(fx_ivPlaying);
        fx_hbPlayingContainer.getChildren().add(fx_spPlaying);

        fx_lbPlayingTime = new Label("0:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 5, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbPlayingTime);

        final MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        fx_hbPlayingContainer.getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("0:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 0, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbTotalPlayingTime);

        if (myMediaPlayer == null) {
            // The player receives the slider and the total-time label, plus this viewer, whose
            // IAudioPlayer methods below swap the button image and set the elapsed label.
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        // Created at 0 and not yet attached; the timer puts it into the stack pane the first time
        // it runs.
        progressIndicator = new ProgressIndicator(0f);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.getStylesheets().add(getClass().getResource("/extracss/labellessprogressindicator.css").toExternalForm());

        // On each progress change, finds the percentage Text inside the ring and strips its "%"
        // sign. The lookup stays null until the ring is in the scene and skinned, so it is retried
        // on each change until found, then cached.
        progressIndicator.progressProperty().addListener((final ObservableValue<? extends Number> property, final Number oldValue, final Number newValue) -> {
            if (lookup == null) {
                lookup = (Text) fx_spPlaying.lookup(".percentage");
            }
            if (lookup != null) {
                lookup.setText(lookup.getText().replace("%", ""));
            }
        });

        // A click while playing stops playback. A click while stopped either plays the local file
        // or, while file is null, requests the record once and shows the ring; playback then
        // begins in transferEnded.
        fx_ivPlaying.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (fileName != null) {
                if (!myMediaPlayer.isPlaying()) {
                    if (this.file == null) {
                        // A second click during the download lands here and is ignored, since the
                        // flag is cleared only when transferEnded finishes.
                        if (!sendGetRecord) {
                            sendGetRecord = true;
                            programButtonAnimation.start();
                            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                            optionalClientConnector.ifPresent(clientConnector -> {
                                // With no connector present, nothing is requested, yet
                                // sendGetRecord stays true, so later clicks are ignored and the
                                // timer keeps running.
                                clientConnector.getRecord(fileName, CallViewerBase.this);
                            });
                        }
                    } else {
                        if (iChatListCell != null) {
                            // Stops the other players in the list so that only one recording plays
                            // at a time; skipped when no cell was bound.
                            iChatListCell.stopAllPlayers();
                        }
                        this.myMediaPlayer.setFile(file);
                        this.myMediaPlayer.startPlayback();
                    }
                } else {
                    stopPlayback();
                }
            }
        });
        ClientSingleton.getInstance().setMouseCursor(fx_ivPlaying);
    }

    /**
     * Same setup as the first constructor, then takes the duration and file name from the
     * activity, which enables the button without bind.
     */
    public CallViewerBase(Activity iActivity) {
        this.programButtonAnimation = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(final long now) {
                try {
                    if (fx_spPlaying != null && progressIndicator != null) {
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        if ((now - lastUpdate) >= 0.05e9) {
                            progressIndicator.setProgress(loadPercent);
                            lastUpdate = now;
                        }
                    } else {
                        programButtonAnimation.stop();
                    }
                } catch (final Exception ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error programButtonAnimation : " + ex.getMessage());
                    programButtonAnimation.stop();
                }
            }
        };

        VBox.setMargin(fx_hbPlayingContainer, new Insets(5, 0, 0, 0));
        fx_hbPlayingContainer.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(fx_hbPlayingContainer, Priority.ALWAYS);

        fx_spPlaying = new StackPane();
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);
        addPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setIsRounded(true);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setBackgroundColor(backgroundColor);
        fx_spPlaying.getChildren().add(fx_ivPlaying);
        fx_hbPlayingContainer.getChildren().add(fx_spPlaying);

        fx_lbPlayingTime = new Label("0:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 5, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbPlayingTime);

        final MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        fx_hbPlayingContainer.getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("0:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 0, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbTotalPlayingTime);

        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        progressIndicator = new ProgressIndicator(0f);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.getStylesheets().add(getClass().getResource("/extracss/labellessprogressindicator.css").toExternalForm());

        progressIndicator.progressProperty().addListener((final ObservableValue<? extends Number> property, final Number oldValue, final Number newValue) -> {
            if (lookup == null) {
                lookup = (Text) fx_spPlaying.lookup(".percentage");
            }
            if (lookup != null) {
                lookup.setText(lookup.getText().replace("%", ""));
            }
        });

        fx_ivPlaying.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (fileName != null) {
                if (!myMediaPlayer.isPlaying()) {
                    if (this.file == null) {
                        if (!sendGetRecord) {
                            sendGetRecord = true;
                            programButtonAnimation.start();
                            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                            optionalClientConnector.ifPresent(clientConnector -> {
                                clientConnector.getRecord(fileName, CallViewerBase.this);
                            });
                        }
                    } else {
                        if (iChatListCell != null) {
                            iChatListCell.stopAllPlayers();
                        }
                        this.myMediaPlayer.setFile(file);
                        this.myMediaPlayer.startPlayback();
                    }
                } else {
                    stopPlayback();
                }
            }
        });
        ClientSingleton.getInstance().setMouseCursor(fx_ivPlaying);
        callDuration = ClientSingleton.getInstance().getTimeDuration(iActivity.getAssignedDuration());
        fileName = iActivity.getFile();
    }

    /**
     * Same setup, then binds straight away with no list cell, so the stopAllPlayers calls are
     * skipped for this viewer.
     */
    public CallViewerBase(final MessageInfo messageInfo) {
        this.programButtonAnimation = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(final long now) {
                try {
                    if (fx_spPlaying != null && progressIndicator != null) {
                        if (!fx_spPlaying.getChildren().contains(progressIndicator)) {
                            fx_spPlaying.getChildren().add(progressIndicator);
                        }
                        if ((now - lastUpdate) >= 0.05e9) {
                            progressIndicator.setProgress(loadPercent);
                            lastUpdate = now;
                        }
                    } else {
                        programButtonAnimation.stop();
                    }
                } catch (final Exception ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error programButtonAnimation : " + ex.getMessage());
                    programButtonAnimation.stop();
                }
            }
        };

        VBox.setMargin(fx_hbPlayingContainer, new Insets(5, 0, 0, 0));
        fx_hbPlayingContainer.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(fx_hbPlayingContainer, Priority.ALWAYS);

        fx_spPlaying = new StackPane();
        fx_spPlaying.setPrefWidth(32);
        fx_spPlaying.setPrefHeight(32);
        addPrefHeight(32);

        fx_ivPlaying = new ImageButton();
        fx_ivPlaying.setSize(32, 32);
        fx_ivPlaying.setIsRounded(true);
        fx_ivPlaying.setClickImages(new String[]{"chat/messagecell/play_recording.png", "chat/messagecell/pause_recording.png"});
        fx_ivPlaying.setBackgroundColor(backgroundColor);
        fx_spPlaying.getChildren().add(fx_ivPlaying);
        fx_hbPlayingContainer.getChildren().add(fx_spPlaying);

        fx_lbPlayingTime = new Label("0:00");
        fx_lbPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbPlayingTime);
        HBox.setMargin(fx_lbPlayingTime, new Insets(0, 5, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbPlayingTime);

        final MySlider fx_Slider = new MySlider();
        HBox.setHgrow(fx_Slider, Priority.ALWAYS);
        fx_hbPlayingContainer.getChildren().add(fx_Slider);

        fx_lbTotalPlayingTime = new Label("0:00");
        fx_lbTotalPlayingTime.setMinWidth(40);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbTotalPlayingTime);
        HBox.setMargin(fx_lbTotalPlayingTime, new Insets(0, 0, 0, 5));
        fx_hbPlayingContainer.getChildren().add(fx_lbTotalPlayingTime);

        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(fx_Slider, fx_lbTotalPlayingTime, this);
        }

        progressIndicator = new ProgressIndicator(0f);
        progressIndicator.setMaxWidth(32);
        progressIndicator.setMaxHeight(32);
        progressIndicator.getStylesheets().add(getClass().getResource("/extracss/labellessprogressindicator.css").toExternalForm());

        progressIndicator.progressProperty().addListener((final ObservableValue<? extends Number> property, final Number oldValue, final Number newValue) -> {
            if (lookup == null) {
                lookup = (Text) fx_spPlaying.lookup(".percentage");
            }
            if (lookup != null) {
                lookup.setText(lookup.getText().replace("%", ""));
            }
        });

        fx_ivPlaying.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (fileName != null) {
                if (!myMediaPlayer.isPlaying()) {
                    if (this.file == null) {
                        if (!sendGetRecord) {
                            sendGetRecord = true;
                            programButtonAnimation.start();
                            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                            optionalClientConnector.ifPresent(clientConnector -> {
                                clientConnector.getRecord(fileName, CallViewerBase.this);
                            });
                        }
                    } else {
                        if (iChatListCell != null) {
                            iChatListCell.stopAllPlayers();
                        }
                        this.myMediaPlayer.setFile(file);
                        this.myMediaPlayer.startPlayback();
                    }
                } else {
                    stopPlayback();
                }
            }
        });
        ClientSingleton.getInstance().setMouseCursor(fx_ivPlaying);
        setId("CallViewerBase");
        bind(messageInfo, null);
    }

    /**
     * Stops only a live player, so it is harmless before playback or after onRelease has cleared
     * the player.
     */
    public void stopPlayback() {
        if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
            this.myMediaPlayer.stopPlayback();
        }
    }

    /**
     * Fills the row from a message that has a record file, or removes the row from one without.
     * For a record it prefetches the file at once; since sendGetRecord is then false,
     * transferEnded only fills in the total time and slider range.
     */
    public void bind(final MessageInfo messageInfo, final IChatListCell iChatListCell) {
        final boolean hasRecordFile = MessageInfoCellLabels.hasRecordFile(messageInfo);
        if (hasRecordFile) {
            this.iChatListCell = iChatListCell;
            // The button took its color in the constructor, so the message's color is applied
            // to it here.
            backgroundColor = MessageInfoCellLabels.getBaseBackgroundColor(messageInfo);
            fx_ivPlaying.setBackgroundColor(backgroundColor);
            callDuration = getCallDuration(messageInfo);
            fileName = messageInfo.getActivity().getFile();
            // Resets the elapsed label to "00:00", while the constructors show "0:00".
            fx_lbPlayingTime.setText("00:00");
            try {
                // If no connector is present, get() throws; the exception is printed and the row
                // is still added, just without a total time.
                ClientSingleton.getInstance().getClientConnector().get().getRecord(fileName, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            getChildren().add(fx_hbPlayingContainer);
        } else {
            if (fx_hbPlayingContainer != null) {
                getChildren().remove(fx_hbPlayingContainer);
            }
        }
    }

    /**
     * Converts the message's call length from seconds to a display string; 75 becomes 75000 ms
     * before formatting, and the long literal keeps large values from overflowing int. Zero or
     * negative lengths return null.
     */
    public String getCallDuration(final MessageInfo messageInfo) {
        final int duration = messageInfo.getCallDuration();

        if (duration <= 0) {
            return null;
        }
        return ClientSingleton.getInstance().getTimeDuration(duration * 1000L);
    }

    /**
     * Removes the row and forgets the finished transfer; the player itself is left untouched.
     */
    public void unbind() {
        getChildren().remove(fx_hbPlayingContainer);
        fileInfo = null;
    }

    /**
     * No action is needed at start; the ring is already shown by the click handler.
     */
    @Override
    public void transferStarted(final FileInfo fileInfo) {
    }

    /**
     * Only records the percentage; the AnimationTimer applies it on the JavaFX thread at most
     * every 50 ms.
     */
    @Override
    public void transferProgress(final FileInfo fileInfo) {
        loadPercent = fileInfo.getLoadingPercent();
    }

    /**
     * Finishes every transfer, whether bind or a click started it: it stops the timer, resets
     * loadPercent, detaches from the FileInfo and, on the JavaFX thread, fills and removes the
     * ring. Then sendGetRecord picks the branch.
     */
    @Override
    public void transferEnded(final FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        programButtonAnimation.stop();
        loadPercent = 0.05f;
        fileInfo.removeTransfrerListener(this);
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null) {
                this.progressIndicator.setProgress(1);
                fx_spPlaying.getChildren().remove(progressIndicator);
            }
        });
        // A prefetch from bind: the downloaded WAV header gives the length, which sets the total
        // label and slider maximum on the GUI thread without playing anything.
        if (!sendGetRecord) {
            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                File audioFile = null;
                try {
                    audioFile = optionalClientConnector.get().getFile(fileInfo);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                if (audioFile != null && audioFile.exists()) {
                    try {
                        WavMetadataReader.WavMetadata wavMetadata = WavMetadataReader.read(audioFile);
                        final long durationInMillis = wavMetadata.getDurationInMillis();
                        TimerExecutor.getInstance().startInGUI(() -> {
                            fx_lbTotalPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(durationInMillis));
                            if (myMediaPlayer != null) {
                                // Duration.valueOf takes a string with a unit suffix, so a length
                                // of 90500 becomes "90500ms".
                                myMediaPlayer.setSliderMaxValue(Duration.valueOf(durationInMillis + "ms"));
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // A click-started download: it plays the file at once, or shows the
            // "call_record_not_found" alert if the file is missing.
            try {
                final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    File file = optionalClientConnector.get().getFile(fileInfo);
                    if (file != null && file.exists()) {
                        if (iChatListCell != null) {
                            iChatListCell.stopAllPlayers();
                        }
                        this.myMediaPlayer.setFile(file);
                        this.myMediaPlayer.startPlayback();
                    } else {
                        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("call_record_not_found"));
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Cleared after both outcomes and after exceptions, so the next click can request the
            // record again.
            sendGetRecord = false;
        }
    }

    @Override
    public void onStartPlayback() {
        // Unlike the other callbacks it sets the image directly, without runLater.
        fx_ivPlaying.setImagePath("chat/messagecell/pause_recording.png");
    }

    /**
     * Posted through runLater, so it works even when the call arrives off the JavaFX thread.
     */
    @Override
    public void onStopPlayback() {
        ClientSingleton.getInstance().runLater(() -> fx_ivPlaying.setImagePath("chat/messagecell/play_recording.png"));
    }

    @Override
    public void onEndPlayback() {
        ClientSingleton.getInstance().runLater(() -> fx_ivPlaying.setImagePath("chat/messagecell/play_recording.png"));
    }

    @Override
    public void setTimeValue(final long time) {
        ClientSingleton.getInstance().runLater(() -> fx_lbPlayingTime.setText(ClientSingleton.getInstance().getTimeDuration(time)));
    }

    /**
     * Releases the player: it stops playback, disposes the media player only if one was created,
     * and drops the player and ring references. The null ring then makes a running timer stop, and
     * stop() is also called here directly.
     */
    @Override
    public void onRelease() {
        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stopPlayback();
            }
            if (myMediaPlayer.isMediaPlayerCreated()) {
                myMediaPlayer.setFile(null);
                myMediaPlayer.dispose();
            }
            this.myMediaPlayer = null;
            this.progressIndicator = null;
            if (programButtonAnimation != null) {
                programButtonAnimation.stop();
            }
        }
        fileInfo = null;
    }

    /**
     * Grows the preferred height by the given amount from its current value, as each constructor
     * does once for the 32 px button.
     */
    public void addPrefHeight(final double height) {
        setPrefHeight(getPrefHeight() + height);
    }
}
