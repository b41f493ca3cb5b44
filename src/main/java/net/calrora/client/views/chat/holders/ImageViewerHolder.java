/*
 * Shows the image attached to a chat message in a stack pane. The image stays blurred under a
 * circular progress overlay until it is ready. bind() chooses a path: show a cached ImageResource
 * or a decoded local file, join a transfer already running, or request a new download through
 * FileListener and the client connector. The transfer callbacks transferStarted, transferProgress
 * and transferEnded drive the overlay and an animation timer that copies the progress into the
 * indicator; at the end the file is either opened or placed into the viewer. Decoded images go
 * into the client's content image cache and their fitted size into MessageViewsSizeCache, so a
 * holder bound again can size itself at once.
 */
package net.calrora.client.views.chat.holders;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.BoxBlur;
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
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupViewerPane;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.MessageViewsSizeCache;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

/**
 * The same instance is both the cell's visual content and the receiver of the transfer callbacks;
 * IActionOnRelease lets the owner free it through onRelease.
 */
public class ImageViewerHolder extends StackPane implements IActionOnRelease {
    /**
     * One blur shared by every holder; it is set while the picture is not yet shown and removed by
     * setBlurred(false).
     */
    private static final BoxBlur LOADING_BLUR = new BoxBlur(8.0, 8.0, 3);
    /**
     * Default fit size used before real dimensions are known; loadFile resets the viewer to 182 by
     * 182.
     */
    protected final Pair<Integer, Integer> SIZE_PAIR = new Pair<>(182, 182);
    private final boolean isMyMessage;
    /**
     * Not final because onRelease sets it to null, so it is only usable until the holder is
     * released.
     */
    private ImageView fx_ivImageViewer = new MyImageView(SIZE_PAIR.getKey(), SIZE_PAIR.getValue());

    /**
     * Fixed 100 by 100 overlay holding the indicator; it is added on top of the viewer while a
     * transfer runs and removed by stopLoading.
     */
    private final HBox fx_spPlaying = new HBox();
    private ProgressIndicator progressIndicator = new ProgressIndicator(0);
    private FileInfo fileInfo = null;
    /**
     * When it turns true, the listener set in the constructor starts a load, and transferEnded
     * then opens the file instead of showing it.
     */
    private final SimpleBooleanProperty loadAndOpenImage = new SimpleBooleanProperty(false);

    private final IInvalidateListener iInvalidateListener;
    /**
     * Fraction stored by transferProgress; 0 means no progress report has arrived yet, and
     * stopLoading resets it to 0.
     */
    private float loadPercent = 0;

    /**
     * Started by transferStarted and stopped by stopLoading or onRelease; on each FX pulse it
     * pushes the current progress into the indicator.
     */
    private final AnimationTimer programButtonAnimation = new AnimationTimer() {

        private long lastUpdate = 0;

        @Override
        public void handle(long now) {
            // throttle progress updates to roughly every 50 ms
            if (now - lastUpdate < 50_000_000) {
                return;
            }
            lastUpdate = now;

            // onRelease sets the indicator to null, so a frame after release has nothing to
            // update.
            if (progressIndicator == null) {
                return;
            }

            // Before any progress report, the fraction is read straight from fileInfo; values
            // above 1 are shifted down by 1, so a reported 1.25 shows as 0.25.
            if (ImageViewerHolder.this.loadPercent == 0) {
                float simulated = (float) progressIndicator.getProgress();
                simulated += (1 - simulated) * 0.03f;
                simulated = ImageViewerHolder.this.fileInfo.getLoadingPercent();
                if (simulated > 1) {
                    simulated -= 1;
                }
                ImageViewerHolder.this.progressIndicator.setProgress(simulated);
            } else {
                // Once transferProgress has stored a fraction, that value is shown instead.
                ImageViewerHolder.this.progressIndicator.setProgress(loadPercent);
            }
        }
    };
    private final EventHandler<MouseEvent> exitedEvent = event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
    private final EventHandler<MouseEvent> enteredEvent = event -> ((Node) event.getSource()).setCursor(Cursor.HAND);
    /**
     * The handler is installed on both the viewer and the pane; consuming the event stops a click
     * on the viewer from bubbling to the pane and opening the group viewer a second time. The
     * group viewer gets this file as its only entry, at index 0.
     */
    private final EventHandler<MouseEvent> clickedEvent = event -> {
        if (event.getClickCount() == 1 && fileInfo != null) {
            ImageGroupViewerPane.show(List.of(fileInfo), 0);
        }
        event.consume();
    };

    /**
     * Hides the percentage label inside the indicator's skin by blanking its text and giving it a
     * zero-size font; the preferred width then follows the label's bounds. lookup returns null
     * until the skin exists, which is why the constructor repeats this on every progress change.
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
     * messageInfo is cast to FileInfo, so any other MessageInfo type throws ClassCastException
     * here. The preferred size of 297 by 287 holds until an image or a cached size replaces it.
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
        // The label only exists once the skin is built, so it is hidden again on every progress
        // change.
        progressIndicator.progressProperty().addListener((observable, oldValue, newValue) -> setProgressbarText());

        setProgressbarText();
        fx_spPlaying.getChildren().add(progressIndicator);

        fx_ivImageViewer.setOnMouseExited(exitedEvent);
        fx_ivImageViewer.setOnMouseEntered(enteredEvent);
        fx_ivImageViewer.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        fx_ivImageViewer.setPreserveRatio(true);//сохранение пропорции размера
        fx_ivImageViewer.setSmooth(true);

        // The hover and click handlers are also on the pane, so they work over its padding around
        // the image.
        setOnMouseExited(exitedEvent);
        setOnMouseEntered(enteredEvent);
        addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

        setPrefWidth(297);
        setPrefHeight(287);

        StackPane.setAlignment(fx_ivImageViewer, Pos.CENTER);

        getChildren().add(fx_ivImageViewer);
        // The minimum follows the content.
        setMinHeight(USE_COMPUTED_SIZE);
        setMinWidth(USE_COMPUTED_SIZE);

        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);

        this.iInvalidateListener = iInvalidateListener;
        fileInfo = (FileInfo) messageInfo;
        isMyMessage = MessageInfoCellLabels.isISendTheMessage(messageInfo);

        // A load is requested when the file is not already loading, or when the local file is only
        // a thumbnail; in the thumbnail case the original file name is restored first, so loadFile
        // fetches the full file.
        loadAndOpenImage.addListener((observableValue, oldValue, newValue) -> {
            if (newValue) {
                if (!getFileInfo().isLoading() || (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath()))) {//прочитать, запустить файл, дождаться загрузки оригинального файла
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        if (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())) {
                            MyUtils.setOriginalFileName(getFileInfo());
                        }
                        loadFile();
                    });
                }
            }
        });
    }

    /**
     * The image is blurred first, and a cached size is applied before any image arrives, so the
     * cell keeps its final size. The rest depends on state: a loaded file is shown from the cache
     * or a synchronous decode, with a pool-thread decode as fallback; a running transfer gets the
     * overlay and animation; the sender's own local file is decoded from its path; anything else
     * is downloaded. Exceptions are printed and swallowed.
     */
    public void bind() {
        int[] cached = MessageViewsSizeCache.getInstance().get(fileInfo.getId());
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "bindImage fileInfo = " + fileInfo
                    + " fileInfo.isLoading()=" + fileInfo.isLoading()
                    + " isLoaded() = " + fileInfo.isLoaded()
                    + " hasFile() = " + fileInfo.hasFile()
                    + " isMyMessage = " + isMyMessage
                    + " cached sizes = " + (cached != null)
                    + " fileInfo.getId() = " + fileInfo.getId());
        }
        setBlurred(true);
        if (cached != null) {
            int w = cached[0];
            int h = cached[1];
            // The pane is 20 px wider and 10 px taller than the image, as in showImage; a cached
            // 200 by 150 gives 220 by 160.
            setPrefSize(w + 20, h + 10);
            fx_ivImageViewer.setFitWidth(w);
            fx_ivImageViewer.setFitHeight(h);
        }

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                File file = clientConnector.getFile(fileInfo);
                if (fileInfo.isLoaded()) {
                    // The pool-thread decode runs only when neither the cache nor the synchronous
                    // decode produced an image.
                    if (!setImageOnInit()) {
                        MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(file));
                    }
                } else {
                    if (fileInfo.isLoading()) {
                        setBlurred(true);
                        transferStarted(fileInfo);
                        // Registers the file as loadFile does; here the boolean result is not
                        // checked, whereas in loadFile it gates the request.
                        FileListener.getInstance().addFileInfoToLoad(fileInfo);
                    } else if (isMyMessage && fileInfo.hasFile() && fileInfo.getFilePath() != null) {
                        MyThreadPoolManager.getInstance().execute(() -> placeImageToViewer(file));
                    } else {
                        loadFile();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void setMessageInfo() {

    }

    /**
     * Only shrinks the fit size to 140 by 140; passing false leaves the current size unchanged.
     */
    public void setSmall(boolean small) {
        if (small) {
            fx_ivImageViewer.setFitWidth(140);
            fx_ivImageViewer.setFitHeight(140);
        }
    }

    /**
     * Tries the client's content image cache first, then decodes the local file synchronously into
     * a box of at most 277 by 277 with the ratio kept, and caches the result. It returns true only
     * when an image was shown. An undecodable file triggers loadFile and returns false. An
     * AtomicBoolean carries the result out of the lambda, which cannot assign a local variable.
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
                    File file = clientConnector.getFile(fileInfo);
                    if (file != null && file.exists()) {
                        // The last argument, false, makes decoding synchronous, so isError and the
                        // size are final as soon as the constructor returns.
                        image = new Image(file.toURI().toString(), 277, 277, true, true, false);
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
                // image is still null here when neither source had the picture.
                if (atomicBoolean.get()) {
                    showImage(image, width, height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return atomicBoolean.get();
    }


    /**
     * Resets the viewer to the default size and restores the original file name. Only when
     * FileListener accepts the file does it add the overlay, drop any cached image so the download
     * replaces it, and ask the connector to load. When addFileInfoToLoad returns false, no request
     * is sent.
     */
    private void loadFile() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "loadFile : " + fileInfo);
        }
        fx_ivImageViewer.setFitWidth(SIZE_PAIR.getKey());
        fx_ivImageViewer.setFitHeight(SIZE_PAIR.getValue());
        if (fileInfo != null) {
            MyUtils.setOriginalFileName(fileInfo);

            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            optionalClientConnector.ifPresent(clientConnector -> {
                if (FileListener.getInstance().addFileInfoToLoad(fileInfo)) {
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Send loadFile : " + fileInfo);
                    }
                    // JavaFX rejects the same child added twice, so the overlay is added only when
                    // it is absent.
                    if (!super.getChildren().contains(fx_spPlaying)) {
                        super.getChildren().add(fx_spPlaying);
                    }
                    ClientSingleton.getInstance().removeContentImage(fileInfo.getId());
                    clientConnector.loadFile(fileInfo);
                }
            });

        } else {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error loadFile : fileInfo == null");
        }
    }

    public void transferStarted(FileInfo fileInfo) {
        if (!getChildren().contains(fx_spPlaying)) {
            getChildren().add(fx_spPlaying);
        }
        // Shows the overlay and starts the timer that updates the indicator every frame until
        // stopLoading.
        programButtonAnimation.start();
    }

    /**
     * Only stores the fraction; the timer copies it into the indicator on its next frame, so the
     * indicator itself is changed on the FX thread. A value of 1.4 is stored as about 0.4.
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
     * After the overlay is stopped, the file is opened when loadAndOpenImage is set and shown
     * otherwise; a null file shows a 48 by 48 broken-image icon instead.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Acts only when the cache has an entry for the file. A failed image is dropped and downloaded
     * again; otherwise setImageOnInit shows it from the cache. getImage fills the cache and then
     * sends SET_IMAGE_IN_HOLDER with this file.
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

    private void setBlurred(boolean blurred) {
        fx_ivImageViewer.setEffect(blurred ? LOADING_BLUR : null);
        // While blurred, the viewer is mouse transparent, so its own hover and click handlers do
        // not receive events.
        fx_ivImageViewer.setMouseTransparent(blurred);
    }

    private void stopLoading() {
        // Called from the transfer's thread too, so the image, the indicator and the animation are
        // changed on the FX thread with the progress pane.
        TimerExecutor.getInstance().startInGUI(() -> {
            setBlurred(false);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "stopLoading remove");
            fx_spPlaying.setVisible(false);
            super.getChildren().remove(fx_spPlaying);
            // Forces CSS and layout right away so the pane resizes as soon as the overlay is
            // removed.
            applyCss();
            layout();
            if (progressIndicator != null) {
                progressIndicator.setProgress(1);
            }
            programButtonAnimation.stop();
        });

        // Reset on the calling thread, before the GUI task runs, so the next transfer reads its
        // progress from fileInfo until new reports arrive.
        loadPercent = 0;

        ClientSingleton.getInstance().removeLoadingPane();
    }

    /**
     * Runs on a pool thread when called from bind, so every UI change goes through startInGUI. A
     * cached resource wins. A file that is only a thumbnail makes it request the original, a
     * missing file makes it request a download, and otherwise getImage decodes the file in the
     * background.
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
                if (getFileInfo().hasFile() && ClientSingleton.getInstance().isThumbnailImage(getFileInfo().getFilePath())) {
                    // only a thumbnail is stored locally, request the original file
                    MyUtils.setOriginalFileName(getFileInfo());
                    TimerExecutor.getInstance().startInGUI(() -> loadFile());
                } else {
                    getImage(file);
                }
            } else {
                TimerExecutor.getInstance().startInGUI(() -> loadFile());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scales the image down so both sides fit 277 with the ratio kept, and leaves smaller images
     * as they are. For 554 by 300 the scale is min(0.5, 0.923) = 0.5, giving 277 by 150. The size
     * is then cached, the blur removed and the cell told to lay out again.
     */
    private void showImage(Image image, int width, int height) {
        if (width > 277 || height > 277) {
            double scale = Math.min(277d / (double) width, 277d / (double) height);
            width = (int) (((double) width) * scale);
            height = (int) (((double) height) * scale);
        }
        fx_ivImageViewer.setFitWidth(width);
        fx_ivImageViewer.setFitHeight(height);
        fx_ivImageViewer.setImage(image);
        setPrefSize(width + 20, height + 10);
        MessageViewsSizeCache.getInstance().put(fileInfo.getId(), width, height);
        setBlurred(false);
        iInvalidateListener.invalidate(1);
    }

    private void showImage(ImageResource imageResource) {
        showImage(imageResource.getImage(), (int) imageResource.getFitWidth(), (int) imageResource.getFitHeight());
    }

    @Override
    public void onRelease() {
        // Stops the timer, detaches the viewer's handlers and drops the viewer and indicator, so
        // later callbacks find them null.
        programButtonAnimation.stop();
        if (fx_ivImageViewer != null) {
            fx_ivImageViewer.setOnMouseExited(null);
            fx_ivImageViewer.setOnMouseEntered(null);
            fx_ivImageViewer.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

            fx_ivImageViewer = null;
        }
        progressIndicator = null;
    }

    public void dispose() {

    }

    /**
     * The last argument, true, loads in the background, so this returns at once. When progress
     * reaches 1, the image is cached at its decoded size, at most 277 on a side, and
     * SET_IMAGE_IN_HOLDER is sent with this file under the key messageInfo.
     */
    private void getImage(File file) throws Exception {
        Image image = new Image(file.toURI().toString(), 277, 277, true, true, true);
        image.progressProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() >= 1) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "getImage image " + image);
                ClientSingleton.getInstance().putContentImage(fileInfo.getId(), new ImageResource(image, image.getWidth(), image.getHeight()));
                HashMap<String, Object> data = new HashMap<>();
                data.put("messageInfo", fileInfo);
                ClientSingleton.getInstance().doNotify(IntentConstants.SET_IMAGE_IN_HOLDER, data);
            }
        });
    }

}
