/*
 * Shows one chat image message as a rounded thumbnail, starting with a progress-indicator
 * placeholder. bind picks the path from the FileInfo state: place an existing file, follow a
 * running transfer, use an own message's local file, or request a download. Transfer callbacks and
 * a polling task write loadPercent, which an animation timer copies into the indicator. When a
 * transfer ends, stopLoading resets that state and hands the file to the consumer set through
 * setFileInfoConsumer. A click opens a loaded file or raises loadAndOpenImage to download and then
 * open it, and onRelease and dispose detach handlers and the transfer listener.
 */
package net.calrora.client.views.chat.holders.viewerholders.imageviewers;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.VideoImageHBoxViewerHolder;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class ImageViewer extends ImageViewerUtil implements FileTransferListener, IActionOnRelease {

    /**
     * Chooses the fallback when the downloaded file is missing: own messages read the local file
     * path, and other messages start a download.
     */
    private final boolean isMyMessage;
    private ImageView fx_ivImageViewer;
    private HBox fx_spPlaying;
    private ProgressIndicator progressIndicator;
    private Image image;
    /**
     * Set by stopLoading; once true, placeImageToViewer stops calling loadFile for a missing file,
     * so a finished transfer that left no file does not start another one.
     */
    private boolean hasBeenLoad = false;
    private final FileInfo fileInfo;
    /**
     * Raising this flag starts a download through the constructor's listener and makes
     * transferEnded open the file. The listener runs only on a false-to-true change and nothing
     * here resets the flag, so only the first raise starts a download, and every later transfer
     * end also opens the file.
     */
    private final SimpleBooleanProperty loadAndOpenImage = new SimpleBooleanProperty(false);
    /**
     * Width and height of the placeholder image box, 182 by 182 px; the constructor sets the
     * preferred height to 182 + 10 = 192.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(182, 182);
    private Consumer<File> fileConsumer;
    private final IInvalidateListener iInvalidateListener;

    private final EventHandler<MouseEvent> exitedEvent = event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
    private final EventHandler<MouseEvent> enteredEvent = event -> ((Node) event.getSource()).setCursor(Cursor.HAND);
    /**
     * Runs only when a connector is present. A known, non-thumbnail path that is already loaded is
     * opened at once; a thumbnail, a null path, a file not yet loaded or any exception raises
     * loadAndOpenImage instead.
     */
    private final EventHandler<MouseEvent> clickedEvent = event -> {
        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                FileInfo fileInfo1 = this.getFileInfo();
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "clickedEvent fileInfo1.getFilePath() " + fileInfo1.getFilePath() + " isThumbnailImage=" + ClientSingleton.getInstance().isThumbnailImage(fileInfo1.getFilePath()));
                }
                if (fileInfo1.getFilePath() != null && !ClientSingleton.getInstance().isThumbnailImage(fileInfo1.getFilePath())) {
                    if (MyUtils.setOriginalFileName(fileInfo1)) {
                        this.loadAndOpenImage.set(true);
                    }
                    if (fileInfo1.isLoaded()) {//мы нашли картинку у себя
                        try {
                            final File file = optionalClientConnector.get().getFile(fileInfo1);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {//ищем картинку
                        this.loadAndOpenImage.set(true);
                    }
                } else {
                    this.loadAndOpenImage.set(true);
                }
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error clickedEvent: " + ex);
                this.loadAndOpenImage.set(true);
            }
        }
    };

    /**
     * Progress fraction written by the transfer callbacks and the polling task and read by the
     * animation timer on each throttled frame; stopLoading resets it to 0.
     */
    private float loadPercent = 0;
    /**
     * Repaints the indicator on the FX thread at most once every 50,000,000 ns (50 ms); at 60
     * frames a second, roughly every third pulse passes. It recreates the indicator if onRelease
     * has cleared it.
     */
    private final AnimationTimer programButtonAnimation = new AnimationTimer() {
        private long lastUpdate = 0;

        public void handle(long now) {
            if (now - lastUpdate >= 50_000_000) {
                if (progressIndicator == null) {
                    createIndicator();
                }
                progressIndicator.setProgress(loadPercent);
                lastUpdate = now;
            }
        }
    };

    private Timer timer;
    /**
     * Polls every 100 ms after bind finds a transfer running. When loading is over or fileInfo is
     * null, it cancels itself and the timer and calls stopLoading. A TimerTask can be scheduled
     * only once, so this instance serves a single bind.
     */
    private final TimerTask loadingTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (fileInfo != null && fileInfo.isLoading()) {
                loadPercent = fileInfo.getLoadingPercent();
            } else {
                cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                stopLoading();
            }
        }
    };

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * messageInfo must be a FileInfo, or the cast throws ClassCastException. The progress pane is
     * added first, so the indicator shows until showImage replaces the children.
     */
    public ImageViewer(IInvalidateListener iInvalidateListener, MessageInfo messageInfo) {
        super.setAlignment(Pos.CENTER);
        this.iInvalidateListener = iInvalidateListener;
        createProgressIndicatorPane();
        this.fileInfo = (FileInfo) messageInfo;
        super.getChildren().add(fx_spPlaying);
        this.isMyMessage = MessageInfoCellLabels.isMyMessage(messageInfo);
        // With no transfer running, a download starts with the global loading pane shown and this
        // viewer listening. If one is running but the path still names a thumbnail, the original
        // is requested as well. Otherwise the running transfer's end opens the file.
        loadAndOpenImage.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "loadAndOpenImage getFileInfo().isLoading() " + getFileInfo().isLoading() + " isThumbnailImage=" + ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath()));
                }
                if (!getFileInfo().isLoading()) {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        if (ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath()))
                            MyUtils.setOriginalFileName(getFileInfo());
                        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("loading_image"));
                        getFileInfo().addTransfrerListener(this);
                        clientConnector.loadFile(getFileInfo());
                    });
                } else if (ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())) {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        MyUtils.setOriginalFileName(getFileInfo());
                        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("loading_image"));
                        getFileInfo().addTransfrerListener(this);
                        clientConnector.loadFile(getFileInfo());
                    });
                }
            }
        });
        setPrefHeight(SIZE_PAIR.getValue() + 10);
    }

    /**
     * Builds a new MyImageView at the default box size with cursor and click handlers; loadFile
     * and showImage each call it, replacing any earlier view.
     */
    private void initImageView() {
        fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());
        fx_ivImageViewer.setOnMouseExited(exitedEvent);
        fx_ivImageViewer.setOnMouseEntered(enteredEvent);
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
    }

    public void setFileInfoConsumer(Consumer<File> fileConsumer) {
        this.fileConsumer = fileConsumer;
    }

    /**
     * Requests the download with this viewer attached as transfer listener, so transferProgress
     * and transferEnded drive the indicator and the final placement. Without a connector nothing
     * is requested, and a null fileInfo is only logged.
     */
    private void loadFile() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "loadFile : " + fileInfo);
        }
        initImageView();
        fx_ivImageViewer.setFitWidth(SIZE_PAIR.getKey());
        fx_ivImageViewer.setFitHeight(SIZE_PAIR.getValue());
        if (fileInfo != null) {
            MyUtils.setOriginalFileName(fileInfo);
            final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            optionalClientConnector.ifPresent(clientConnector -> {
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Send loadFile : " + fileInfo);
                }
                fileInfo.addTransfrerListener(this);
                clientConnector.loadFile(fileInfo);
            });
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error loadFile : fileInfo == null");
        }
    }

    private void createProgressIndicatorPane() {
        createIndicator();
        fx_spPlaying = new HBox();
        fx_spPlaying.setMinWidth(100);
        fx_spPlaying.setMinHeight(100);
        fx_spPlaying.setMaxWidth(100);
        fx_spPlaying.setMaxHeight(100);
        fx_spPlaying.setAlignment(Pos.CENTER);
        fx_spPlaying.getChildren().add(progressIndicator);
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        programButtonAnimation.start();
    }

    private void createIndicator() {
        progressIndicator = new ProgressIndicator(0);
        progressIndicator.setMaxWidth(60);
        progressIndicator.setMaxHeight(60);
        progressIndicator.setMinWidth(60);
        progressIndicator.setMinHeight(60);
        // On each progress change, the skin's percentage Text is looked up, blanked and given a
        // zero-size font so no number shows, and the pref width follows the empty text. Before the
        // skin exists the lookup returns null and the step is skipped.
        progressIndicator.progressProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            Text text = (Text) progressIndicator.lookup(".percentage");
            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0));
                progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
            }
        });
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // Reported values above 1 are shifted down by one, so 1.25 becomes 0.25; values up to 1
        // pass unchanged.
        loadPercent = fileInfo.getLoadingPercent();
        if (loadPercent > 1) {
            loadPercent -= 1;
        }
    }

    /**
     * The listener is removed first so this viewer gets no further callbacks. stopLoading then
     * places the file, and if the user clicked, the file is opened as well.
     */
    @Override
    public void transferEnded(FileInfo fileInfo) {
        fileInfo.removeTransfrerListener(this);
        stopLoading();
        if (loadAndOpenImage.get()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    final File file = clientConnector.getFile(fileInfo);
                    ClientSingleton.getInstance().openFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void stopLoading() {
        // Called from the polling timer and the transfer threads too, so the indicator and the
        // animation are changed on the FX thread.
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null) {
                progressIndicator.setProgress(1);
            }
            programButtonAnimation.stop();
        });
        // These steps run on the calling thread: the progress is reset, hasBeenLoad blocks a
        // repeat download, the global loading pane is removed and the image is placed.
        loadPercent = 0;
        hasBeenLoad = true;
        ClientSingleton.getInstance().removeLoadingPane();
        placeImageToViewer(fileInfo);
    }

    public void placeImageToViewer(FileInfo fileInfo) {
        // Without a connector nothing happens. An existing downloaded file goes to the consumer.
        // Otherwise another user's message starts loadFile unless a load already finished, and an
        // own message falls back to its local path when that file exists. Exceptions are printed
        // and swallowed.
        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isEmpty()) return;
        File file = null;
        try {
            file = optionalClientConnector.get().getFile(fileInfo);
            if (file != null && file.exists()) {
                if (fileConsumer != null) {
                    fileConsumer.accept(file);
                }
            } else {
                if (!hasBeenLoad && !isMyMessage) {
                    loadFile();
                }
                if (isMyMessage && fileInfo.getFilePath() != null) {
                    file = new File(fileInfo.getFilePath());
                    if (file.exists()) {
                        if (fileConsumer != null) {
                            fileConsumer.accept(file);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showImage(Image writableImage) {
        showImage(writableImage, false);
    }

    /**
     * Sizes the view to the image itself, pins this box's height to the image height plus 10 and
     * clips the view with 20 px rounded corners; for example, a 277 by 139 image gets a box height
     * of 149.
     */
    public void showImage(final Image writableImage, final boolean withRotate) {
        initImageView();
        fx_ivImageViewer.setImage(null);
        fx_ivImageViewer.setFitWidth(writableImage.getWidth());
        fx_ivImageViewer.setFitHeight(writableImage.getHeight());
        fx_ivImageViewer.setImage(writableImage);
        setMinHeight(writableImage.getHeight() + 10);
        setMaxHeight(writableImage.getHeight() + 10);
        setPrefHeight(writableImage.getHeight() + 10);
        final Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        int ARC_WIDTH = 20;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 20;
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);

        super.getChildren().clear();
        super.getChildren().add(fx_ivImageViewer);
        // For video holders the image view goes into a StackPane under the play icon. A JavaFX
        // node has one parent, so adding it there takes it out of this box, which ends up holding
        // only the stack pane.
        if (this instanceof VideoImageHBoxViewerHolder) {
            final ImageView imageView = addVideoPlayImg();
            if (imageView != null) {
                final StackPane stackPane = new StackPane();
                StackPane.setAlignment(fx_ivImageViewer, Pos.CENTER);
                if (!stackPane.getChildren().contains(fx_ivImageViewer))
                    stackPane.getChildren().add(fx_ivImageViewer);
                if (!stackPane.getChildren().contains(imageView)) stackPane.getChildren().add(imageView);
                super.getChildren().add(stackPane);
            }
        }
        iInvalidateListener.invalidate(fx_ivImageViewer.getFitHeight());
    }

    /**
     * Play icon pinned to the top right with an 8 px margin; it shares clickedEvent, so a click on
     * it opens or downloads the file like a click on the image.
     */
    public ImageView addVideoPlayImg() {
        final ImageView fx_ivImageViewer = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(fx_ivImageViewer, "chat/messagecell/video_play.png");
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        StackPane.setAlignment(fx_ivImageViewer, Pos.TOP_RIGHT);
        StackPane.setMargin(fx_ivImageViewer, new Insets(8, 8, 0, 0));
        ClientSingleton.getInstance().setMouseCursor(fx_ivImageViewer);
        return fx_ivImageViewer;
    }

    /**
     * Detaches the image view's handlers, stops the animation and drops the view, consumer, image
     * and indicator. The transfer listener is removed separately by dispose, and the animation
     * recreates the indicator if started again.
     */
    @Override
    public void onRelease() {
        if (fx_ivImageViewer != null) {
            fx_ivImageViewer.setOnMouseExited(null);
            fx_ivImageViewer.setOnMouseEntered(null);
            fx_ivImageViewer.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
            fx_ivImageViewer = null;
        }
        programButtonAnimation.stop();
        fileConsumer = null;
        image = null;
        progressIndicator = null;
    }

    /**
     * Checks run in this order: a loaded file is placed on a pool thread; a running transfer gets
     * this listener, the animation and the polling task starting at 0 ms; an own message with a
     * local file is placed on the FX thread; anything else downloads.
     */
    public void bind() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "bindImage fileInfo = " + fileInfo + " fileInfo.isLoading()=" + fileInfo.isLoading() + " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile() + " isMyMessage = " + isMyMessage);
        }
        if (fileInfo.isLoaded()) {//мы нашли картинку у себя, но она ещё не загружена на панель
            MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(fileInfo));
        } else if (fileInfo.isLoading()) {
            getFileInfo().addTransfrerListener(this);
            programButtonAnimation.start();
            timer = new Timer();
            timer.schedule(loadingTimerTask, 0, 100);
        } else if (isMyMessage && fileInfo.hasFile() && fileInfo.getFilePath() != null) {
            ClientSingleton.getInstance().runLater(() -> placeImageToViewer(fileInfo));
        } else {
            loadFile();
        }
    }

    public void dispose() {
        if (fileInfo != null) {
            fileInfo.removeTransfrerListener(this);
        }
    }
}
