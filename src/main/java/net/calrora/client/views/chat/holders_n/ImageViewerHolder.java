/*
 * Shows an image attachment inside a chat message cell as a StackPane that holds an image view,
 * with a progress ring overlay shown while the file transfers. bind() looks at the FileInfo state
 * and then either shows a cached or local image, follows a transfer already running, or asks the
 * connector to load the file. The transfer callbacks show the overlay, feed loadPercent to an
 * AnimationTimer, and on completion place the image. Decoded images are cached in ClientSingleton
 * by file id. getImage announces SET_IMAGE_IN_HOLDER after it caches an image, and
 * setImageInHolder shows a cached entry or reloads it if it failed to decode. A click sets
 * loadAndOpenImage, which starts a load; transferEnded then opens the file instead of displaying
 * it. onRelease detaches the handlers, stops the timer and sets the image view and indicator
 * fields to null.
 */
package net.calrora.client.views.chat.holders_n;

import java.io.File;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.listeners.FileListener;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class ImageViewerHolder extends StackPane implements IActionOnRelease{

    /**
     * Default box for the image, used as the starting fit size and restored by loadFile before
     * each request.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(182, 182);
    private final boolean isMyMessage;
    private ImageView fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());
    private final HBox fx_spPlaying = new HBox();
    private ProgressIndicator progressIndicator = new ProgressIndicator(0);
    private final FileInfo fileInfo;
    /**
     * Set to true by clicks; transferEnded reads it to decide between opening the file and
     * displaying it. The shown code never sets it back to false, so later set(true) calls fire no
     * change and the listener's load runs only on the first transition.
     */
    private final SimpleBooleanProperty loadAndOpenImage = new SimpleBooleanProperty(false);
    private final IInvalidateListener iInvalidateListener;

    /**
     * The ".percentage" Text exists only once the indicator's skin is built, so the lookup can
     * return null and nothing is changed then. The text is blanked and given a zero-size font so
     * only the ring shows, and the indicator's preferred width is then set from that text's
     * bounds.
     */
    private void setProgressbarText() {
        Text text = (Text) progressIndicator.lookup(".percentage");
        if (text != null) {
            text.setText("");
            text.setFont(new Font("Area", 0));
            progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
        }
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * messageInfo must actually be a FileInfo, because it is cast below. The event handlers used
     * here are instance fields initialised before this body runs, so they are already non-null.
     */
    public ImageViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo) {

        super.setAlignment(Pos.CENTER);
        fx_spPlaying.setMinWidth(100);
        fx_spPlaying.setMinHeight(100);
        fx_spPlaying.setMaxWidth(100);
        fx_spPlaying.setMaxHeight(100);
        fx_spPlaying.setAlignment(Pos.CENTER);
        progressIndicator.setMaxWidth(60);
        progressIndicator.setMaxHeight(60);
        progressIndicator.setMinWidth(60);
        progressIndicator.setMinHeight(60);
        // The label is blanked again on every progress change, in addition to the single call
        // right after this.
        progressIndicator.progressProperty().addListener((observable, oldValue, newValue) -> {
            setProgressbarText();
        });
        setProgressbarText();
        fx_spPlaying.getChildren().add(progressIndicator);

        // The same handlers go on both the image view and the pane. The cursor is set on whichever
        // node is the event source.
        fx_ivImageViewer.setOnMouseExited(exitedEvent);
        fx_ivImageViewer.setOnMouseEntered(enteredEvent);
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        fx_ivImageViewer.setPreserveRatio(true);
        fx_ivImageViewer.setSmooth(true);

        setOnMouseExited(exitedEvent);
        setOnMouseEntered(enteredEvent);
        addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        setPrefWidth(297);
        setPrefHeight(287);
        StackPane.setAlignment(fx_ivImageViewer, Pos.CENTER);
        getChildren().add(fx_ivImageViewer);
        setMinHeight(USE_COMPUTED_SIZE);
        setMinWidth(USE_COMPUTED_SIZE);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
        // loadPercent is shared with the timer below and with transferProgress and stopLoading.
        loadPercent = 0;

        // refreshes the progress indicator at most every 50 ms
        programButtonAnimation = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(long now) {
                // AnimationTimer passes nanoseconds, so 50_000_000 is 50 ms. At about 60 frames a
                // second (16.7 ms each), the indicator is updated roughly every third frame.
                if (now - lastUpdate >= 50_000_000) {
                    if (progressIndicator != null) {
                        progressIndicator.setProgress(loadPercent);
                    }
                    lastUpdate = now;
                }
            }
        };
        this.iInvalidateListener = iInvalidateListener;
        // A MessageInfo that is not a FileInfo throws ClassCastException here.
        fileInfo = (FileInfo) messageInfo;
        isMyMessage = MessageInfoCellLabels.isMyMessage(messageInfo);
        loadAndOpenImage.addListener((observableValue, oldValue, newValue) -> {
            // A load starts on true only if no transfer is running, or if the local file is a
            // thumbnail. For a thumbnail, the original file name is restored first, so the full
            // file is requested.
            if (newValue && (!getFileInfo().isLoading() || (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())))) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    if (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())) {
                        MyUtils.setOriginalFileName(getFileInfo());
                    }
                    loadFile();
                });
            }
        });
    }

    /**
     * Chooses among four paths. A loaded file is shown from cache or disk. A transfer in progress
     * is re-registered and its progress is shown. The sender's own file with a local path is
     * placed on the GUI thread. Anything else is requested from the connector. No action is taken
     * without a connector, and exceptions are only printed.
     */
    public void bind() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "bindImage fileInfo = " +
                    fileInfo + " fileInfo.isLoading()=" +
                    fileInfo.isLoading() + " isLoaded() = " +
                    fileInfo.isLoaded() + " hasFile() = " +
                    fileInfo.hasFile() + " isMyMessage = " + isMyMessage);
        }
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                File file = clientConnector.getFile(fileInfo);
                if (fileInfo.isLoaded()) {
                    // setImageOnInit returns false when there is neither a cache entry nor a
                    // readable local file. placeImageToViewer then runs on a pool thread and may
                    // request the file.
                    if (!setImageOnInit()) {
                        MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(file));
                    }
                } else if (fileInfo.isLoading()) {
                    FileListener.getInstance().addFileInfoToLoad(fileInfo);
                    // The timer copies loadPercent into the ring while transferProgress updates
                    // it.
                    programButtonAnimation.start();
                } else if (isMyMessage && fileInfo.hasFile() && fileInfo.getFilePath() != null) {
                    TimerExecutor.getInstance().startInGUI(() -> placeImageToViewer(file));
                } else {
                    loadFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    public void setMessageInfo() {
    }

    /**
     * Only true changes the fit size, to 140x140; false leaves the current fit size unchanged.
     */
    public void setSmall(boolean small) {
        if (small) {
            fx_ivImageViewer.setFitWidth(140);
            fx_ivImageViewer.setFitHeight(140);
        }
        isSmall = small;
    }

    /**
     * Returns true once an image has been shown. A cache hit uses the stored fit size. Otherwise
     * the local file is decoded synchronously, then cached and shown. The lambda cannot assign a
     * local variable, which is why the result is kept in an AtomicBoolean.
     */
    private boolean setImageOnInit() {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                int width = 0;
                int height = 0;
                Image image = null;
                ImageResource imageResource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
                if (imageResource != null) {
                    width = (int) imageResource.getFitWidth();
                    height = (int) imageResource.getFitHeight();
                    image = imageResource.getImage();
                    atomicBoolean.set(true);
                } else {
                    File f = clientConnector.getFile(fileInfo);
                    if (f != null && f.exists()) {
                        // Background loading is off, so the width and height are read right after
                        // construction. With preserveRatio, the image is scaled to fit within
                        // 277x277; for example, a 1000x500 file becomes 277x138.5, which the int
                        // casts below turn into 277x138.
                        image = new Image(f.toURI().toString(), 277, 277, true, true, false);
                        if (image.isError()) {
                            // the local copy cannot be decoded, so the file is requested again
                            loadFile();
                            return;
                        }
                        width = (int) image.getWidth();
                        height = (int) image.getHeight();
                        ClientSingleton.getInstance().putContentImage(fileInfo.getId(), new ImageResource(image, width, height));
                        atomicBoolean.set(true);
                    }
                }
                if (atomicBoolean.get()) {
                    showImage(image, width, height);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return atomicBoolean.get();
    }

    /**
     * Resets the fit size, restores the original file name, and then sends the request only when
     * addFileInfoToLoad returns true. The cached image for this id is removed first, so an old
     * entry is not shown instead of the new download.
     */
    private void loadFile() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "loadFile : " + fileInfo);
        }
        fx_ivImageViewer.setFitWidth(SIZE_PAIR.getKey());
        fx_ivImageViewer.setFitHeight(SIZE_PAIR.getValue());
        if (fileInfo != null) {
            MyUtils.setOriginalFileName(fileInfo);
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            optionalClientConnector.ifPresent(clientConnector -> {
                if (FileListener.getInstance().addFileInfoToLoad(fileInfo)) {
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Send loadFile : " + fileInfo);
                    }
                    // A node cannot be added twice to the same parent, so the overlay is added
                    // only when it is absent.
                    if (!super.getChildren().contains(fx_spPlaying)) {
                        super.getChildren().add(fx_spPlaying);
                    }
                    ClientSingleton.getInstance().removeContentImage(fileInfo.getId());
                    clientConnector.loadFile(fileInfo);
                }
            });
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error loadFile : fileInfo == null");
        }
    }

    /**
     * The fileInfo argument is not read. The overlay is shown and the timer starts pushing
     * loadPercent to the ring.
     */
    public void transferStarted(FileInfo fileInfo) {
        if (!getChildren().contains(fx_spPlaying)) {
            getChildren().add(fx_spPlaying);
        }
        programButtonAnimation.start();
    }

    /**
     * Values above 1 are reduced by 1: 1.4 becomes 0.4, while 0.6 is kept as it is. The ring
     * receives the value on the timer's next tick, not from this call.
     */
    public void transferProgress(FileInfo fileInfo) {
        if (!super.getChildren().contains(fx_spPlaying)) {
            super.getChildren().add(fx_spPlaying);
        }
        loadPercent = fileInfo.getLoadingPercent();
        if (loadPercent > 1) {
            loadPercent -= 1;
        }
    }

    /**
     * Stops the overlay, then opens the file when a click asked for that, and otherwise displays
     * it. If the connector returns no file, a 48x48 broken-image icon is shown instead.
     */
    public void transferEnded(FileInfo fileInfo) {
        stopLoading();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                File file = clientConnector.getFile(fileInfo);
                if (file != null) {
                    if (loadAndOpenImage.get()) {
                        ClientSingleton.getInstance().openFile(file);
                    } else {
                        placeImageToViewer(file);
                    }
                } else {
                    ClientSingleton.getInstance().setImageToImageView(fx_ivImageViewer, "chat/ic_broken_image.png");
                    fx_ivImageViewer.setFitWidth(48);
                    fx_ivImageViewer.setFitHeight(48);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Only the argument's id is used for the lookup; setImageOnInit works with this holder's own
     * fileInfo. If there is no cache entry, nothing happens. If the cached entry failed to decode,
     * it is dropped and downloaded again.
     */
    public void setImageInHolder(FileInfo fileInfo) {
        ImageResource imageResource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
        if (imageResource != null) {
            if (imageResource.getImage().isError()) {
                ClientSingleton.getInstance().removeContentImage(fileInfo.getId());
                loadFile();
            } else {
                setImageOnInit();
            }
        }
    }

    private void stopLoading() {
        // Removing the overlay and resetting the progress and timer are queued through startInGUI
        // (the transfer's thread calls this). The percent is reset at once.
        TimerExecutor.getInstance().startInGUI(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "stopLoading remove");
            fx_spPlaying.setVisible(false);
            super.getChildren().remove(fx_spPlaying);
            // Applies CSS and runs layout at once, so the pane's size reflects the removal of the
            // overlay.
            applyCss();
            layout();
            if (progressIndicator != null) {
                progressIndicator.setProgress(1);
            }
            programButtonAnimation.stop();
        });
        // Set outside the queued task, so a timer tick that runs before that task pushes 0 to the
        // ring.
        loadPercent = 0;
        ClientSingleton.getInstance().removeLoadingPane();
    }

    /**
     * May run off the GUI thread, as it does from bind, so view changes are queued through
     * startInGUI. getImage is called directly because its decoding already runs in the background.
     * A cache hit takes priority over the file.
     */
    private void placeImageToViewer(File file) {
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isEmpty()) {
            return;
        }
        ImageResource image = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
        if (image != null) {
            TimerExecutor.getInstance().startInGUI(() -> showImage(image));
            return;
        }
        try {
            if (file != null && file.exists()) {
                // A local thumbnail is not shown; the original file is requested instead.
                if (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())) {
                    MyUtils.setOriginalFileName(getFileInfo());
                    TimerExecutor.getInstance().startInGUI(() -> loadFile());
                } else {
                    getImage(file);
                }
            } else {
                TimerExecutor.getInstance().startInGUI(() -> loadFile());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The pane is padded by 20 in width and 10 in height around the fit size. For example, a
     * 277x190 image gives a preferred size of 297x200.
     */
    private void showImage(Image image, int width, int height) {
        fx_ivImageViewer.setFitWidth(width);
        fx_ivImageViewer.setFitHeight(height);
        fx_ivImageViewer.setImage(image);
        applyCss();
        layout();
        setPrefSize(width + 20, height + 10);
    }

    private void showImage(ImageResource imageResource) {
        showImage(imageResource.getImage(), (int) imageResource.getFitWidth(), (int) imageResource.getFitHeight());
    }

    private final EventHandler<MouseEvent> exitedEvent = m -> {
        ((Node) m.getSource()).setCursor(Cursor.DEFAULT);
    };

    private final EventHandler<MouseEvent> enteredEvent = m -> {
        ((Node) m.getSource()).setCursor(Cursor.HAND);
    };

    /**
     * A file path that is not a thumbnail opens the file at once when it is already loaded, and
     * otherwise sets the flag so the file loads and then opens. No path, or a thumbnail path, only
     * sets the flag. On an exception, the flag is set and a load is also requested directly.
     */
    private final EventHandler<MouseEvent> clickedEvent = m -> {
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                FileInfo fileInfo = getFileInfo();
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "clickedEvent fileInfo1.getFilePath() " +
                            fileInfo.getFilePath() + " isThumbnailImage=" +
                            ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath()) + " fileInfo1.isLoaded() = " + fileInfo.isLoaded());
                }
                if (fileInfo.getFilePath() != null && !ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath())) {
                    // has a file path that is not a thumbnail
                    if (MyUtils.setOriginalFileName(fileInfo)) {
                        loadAndOpenImage.set(true);
                    }
                    if (fileInfo.isLoaded()) {
                        try {
                            File file = optionalClientConnector.get().getFile(fileInfo);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        loadAndOpenImage.set(true);
                    }
                } else {
                    // no file path, or it is a thumbnail image
                    loadAndOpenImage.set(true);
                }
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error clickedEvent: " + ex);
                loadAndOpenImage.set(true);
                loadFile();
            }

        }
        // The handler is attached to both the image view and the pane. Consuming the event stops a
        // click on the image from bubbling up and running this handler a second time on the pane.
        m.consume();
    };

    private final AnimationTimer programButtonAnimation;
    private boolean isSmall;
    /**
     * Written by the transfer callbacks and stopLoading, and read by the timer on each tick.
     */
    private float loadPercent;

    /**
     * The methods below still read fx_ivImageViewer and progressIndicator, so the holder is not
     * meant to be used after this call. The timer checks progressIndicator for null and skips it.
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
        progressIndicator = null;
    }

    public void dispose() {
    }

    /**
     * Decoding runs in the background, bounded to 277x277 with the aspect ratio kept. When
     * progress reaches 1, the result is cached with its real size and SET_IMAGE_IN_HOLDER is
     * announced with this fileInfo. setImageInHolder checks that cached entry for a decode error.
     */
    private void getImage(File file) throws Exception {
        Image image = new Image(file.toURI().toString(), 277, 277, true, true, true);
        image.progressProperty().addListener(((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() >= 1) {
                ClientSingleton.toLog(getClass().getSimpleName(), "getImage image " + image);
                ClientSingleton.getInstance().putContentImage(fileInfo.getId(), new ImageResource(image, image.getWidth(), image.getHeight()));
                HashMap<String, Object> data = new HashMap<>();
                data.put("messageInfo", fileInfo);
                ClientSingleton.getInstance().doNotify(IntentConstants.SET_IMAGE_IN_HOLDER, data);
            }
        }));
    }

    /**
     * Because preserveRatio is set with a 1x1 bound, the returned size is the image scaled to fit
     * within one pixel, not the size of the file itself.
     */
    private double[] getPreview(File file) {
        Image image = new Image(file.toURI().toString(), 1, 1, true, true, false);
        return new double[]{image.getWidth(), image.getHeight()};
    }

}
