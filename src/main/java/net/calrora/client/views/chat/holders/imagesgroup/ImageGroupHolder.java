/*
 * Shows a group of chat image attachments as a fixed two-column grid of square tiles, blurred and
 * closed to clicks until the tiles report that they have finished. The outer holder builds the
 * grid, a mouse-transparent separator overlay and one centred progress ring that all tiles share.
 * On bind, each inner tile shows a cached image, decodes a local file in the background, or asks
 * the connector to download it. Transfer callbacks are routed to the matching tile by file id.
 * Each finished tile calls onTileLoaded, which unblurs the grid and hides the progress ring once
 * the number of reports equals the tile count; onRelease detaches the tiles and drops their image
 * views.
 */
package net.calrora.client.views.chat.holders.imagesgroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.listeners.FileListener;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.MessageViewsSizeCache;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ImageGroupHolder extends StackPane implements IActionOnRelease {

    /**
     * Side of each square cell in pixels. A spanning tile is twice this, 280 px, and two columns
     * without gaps give 280 px.
     */
    private static final int TILE_SIZE    = 140;
    private static final int OUTER_PAD    = 8;
    private static final int TILE_INNER_PAD = 6;
    private static final int SEP_MARGIN = 10;
    private static final int GRID_COLS = 2;

    /**
     * Blur width and height of 8 with 3 passes, set on the grid while tiles are still loading.
     */
    private static final BoxBlur LOADING_BLUR  = new BoxBlur(8, 8, 3);
    private static final Color PLACEHOLDER_COLOR = Color.rgb(210, 210, 210);
    private static final Color SEP_COLOR = Color.rgb(150, 154, 180, 0.45);

    private final ImageGroupInfo groupInfo;
    private final IInvalidateListener iInvalidateListener;
    private final boolean isMyMessage;
    /**
     * Number of tiles drawn, taken from the group. Images beyond it appear only as the "+N" count
     * on the last tile.
     */
    private final int totalCount;

    private final GridPane grid = new GridPane();
    private final List<TileHolder> tiles = new ArrayList<>();

    /**
     * Not final because onRelease sets it to null; the animation timer checks for null before
     * using it.
     */
    private ProgressIndicator progressIndicator = new ProgressIndicator(0);
    private final HBox progressPane = new HBox();
    private int loadedCount = 0;
    /**
     * Zero means no real transfer progress is known yet, so the timer animates a guessed value
     * instead. The field is shared by every tile in the group.
     */
    private float loadPercent = 0f;
    private final AnimationTimer progressAnimation = new AnimationTimer() {
        private long lastUpdate = 0;

        @Override
        public void handle(long now) {
            // The timestamps are in nanoseconds, so updates are limited to one per 50 ms, about 20
            // per second.
            if (now - lastUpdate < 50_000_000L) return;
            lastUpdate = now;
            if (progressIndicator == null) return;
            if (loadPercent == 0f) {
                float p = (float) progressIndicator.getProgress();
                // Moves 3% of the remaining gap toward full on each tick, so the ring creeps
                // upward ever more slowly: 0, then 0.03, then about 0.059.
                p += (1 - p) * 0.03f;
                progressIndicator.setProgress(p);
            } else {
                // Once a real percentage is known, it is shown as is. The last file to report
                // progress drives the single shared ring.
                progressIndicator.setProgress(loadPercent);
            }
        }
    };

    public ImageGroupHolder(IInvalidateListener iInvalidateListener, ImageGroupInfo groupInfo) {
        this.iInvalidateListener = iInvalidateListener;
        this.groupInfo = groupInfo;
        this.totalCount = groupInfo.getTileCount();
        // Requires at least one image, and the first one must be a MessageInfo; the sender of that
        // first image decides the tile branch for own messages in bind.
        this.isMyMessage = MessageInfoCellLabels.isISendTheMessage((MessageInfo) groupInfo.getImages().get(0));

        // The grid and overlay are added before the progress pane, so in StackPane order the ring
        // is drawn on top of both.
        setupGrid();
        setupProgressPane();
    }

    // -------------------------------------------------------------------------
    // Setup
    // -------------------------------------------------------------------------
    private void setupGrid() {
        grid.setHgap(TILE_INNER_PAD);
        grid.setVgap(TILE_INNER_PAD);

        // Fixed column widths — all columns are the same width
        for (int c = 0; c < GRID_COLS; c++) {
            ColumnConstraints cc = new ColumnConstraints(TILE_SIZE);
            cc.setHgrow(Priority.NEVER);
            grid.getColumnConstraints().add(cc);
        }

        // Rounds up so an odd count gets a partial last row: 3 tiles give 2 rows, 4 give 2, and 5
        // give 3.
        int rows = (int) Math.ceil((double) totalCount / GRID_COLS);
        for (int r = 0; r < rows; r++) {
            RowConstraints rc = new RowConstraints(TILE_SIZE);
            rc.setVgrow(Priority.NEVER);
            grid.getRowConstraints().add(rc);
        }

        for (int i = 0; i < totalCount; i++) {
            FileInfo fi = groupInfo.getImage(i);
            // Only with exactly three images does the third tile span both columns of row 1, with
            // width 2 × 140 = 280.
            boolean isSpanning = (totalCount == 3 && i == 2);
            int tileW = isSpanning ? TILE_SIZE * 2 : TILE_SIZE;
            // Only the last tile carries the hidden-image count, which draws the dark scrim and
            // the "+N" label.
            int overflow = (i == totalCount - 1) ? groupInfo.getOverflowCount() : 0;
            TileHolder tile = new TileHolder(fi, tileW, TILE_SIZE, overflow);
            tiles.add(tile);

            // Row-major placement: index 3 goes to column 1 of row 1.
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;
            if (isSpanning) {
                grid.add(tile, 0, row, 2, 1);
            } else {
                grid.add(tile, col, row);
            }
        }

        getChildren().add(grid);
        StackPane.setAlignment(grid, Pos.CENTER);

        addSeparatorOverlay(rows);

        setAlignment(Pos.CENTER);
        // The grid starts blurred and closed to clicks; onTileLoaded lifts this when the loaded
        // count reaches totalCount.
        setBlurred(true);

        // The preferred size counts tiles plus outer padding only. For 2 rows it is 280 + 16 = 296
        // by 296.
        int gridW = GRID_COLS * TILE_SIZE;
        int gridH = rows * TILE_SIZE;
        setPrefSize(gridW + OUTER_PAD * 2, gridH + OUTER_PAD * 2);
        setPadding(new Insets(OUTER_PAD));
        // Min equal to pref keeps the list cell from squeezing the holder below the grid size.
        setMinHeight(Region.USE_PREF_SIZE);
        setMinWidth(Region.USE_PREF_SIZE);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Adds a decorative rule line between adjacent tiles.
     * Position is calculated directly from fixed tile sizes.
     */
    private void addSeparatorOverlay(int rows) {
        int gridW = GRID_COLS * TILE_SIZE;
        int gridH = rows * TILE_SIZE;

        // Overlay Pane — children's layoutX/Y are relative to the pane
        Pane overlay = new Pane();
        overlay.setPrefSize(gridW, gridH);
        overlay.setMaxSize(gridW, gridH);
        overlay.setMinSize(gridW, gridH);
        // Mouse-transparent so that clicks pass through the lines to the tiles underneath.
        overlay.setMouseTransparent(true);

        for (int r = 0; r < rows; r++) {
            // With three tiles, the last row holds only the spanning tile, so there is no vertical
            // line between columns there.
            boolean isSpanningRow = (totalCount == 3 && r == rows - 1);

            // Vertical separator — between the two columns of row r
            if (!isSpanningRow) {
                // The line is inset by SEP_MARGIN at each end: 140 − 20 = 120 px tall, starting at
                // r × 140 + 10.
                Rectangle vSep = new Rectangle(1, TILE_SIZE - SEP_MARGIN * 2);
                vSep.setFill(SEP_COLOR);
                // Column 0 ends at TILE_SIZE; the 1px line is centered on that edge
                vSep.setLayoutX(TILE_SIZE - 0.5);
                vSep.setLayoutY(r * TILE_SIZE + SEP_MARGIN);
                overlay.getChildren().add(vSep);
            }

            // Horizontal separator — between row r and row r+1
            if (r < rows - 1) {
                // Spans the grid width minus both margins, 280 − 20 = 260 px, starting at x = 10.
                Rectangle hSep = new Rectangle(gridW - SEP_MARGIN * 2, 1);
                hSep.setFill(SEP_COLOR);
                hSep.setLayoutX(SEP_MARGIN);
                // Row r occupies [r*TILE_SIZE, (r+1)*TILE_SIZE]; the 1px line is centered on its bottom edge
                hSep.setLayoutY((r + 1) * TILE_SIZE - 0.5);
                overlay.getChildren().add(hSep);
            }
        }

        StackPane.setAlignment(overlay, Pos.CENTER);
        getChildren().add(overlay);
    }

    private void setupProgressPane() {
        progressPane.setAlignment(Pos.CENTER);
        progressPane.setMinSize(60, 60);
        progressPane.setMaxSize(60, 60);
        progressIndicator.setMinSize(40, 40);
        progressIndicator.setMaxSize(40, 40);
        // On every progress change, this looks up the indicator skin's ".percentage" Text and
        // blanks it with a zero-size font, so only the ring shows. The lookup can return null
        // before the skin exists, hence the check.
        progressIndicator.progressProperty().addListener((obs, o, n) -> {
            Text text = (Text) progressIndicator.lookup(".percentage");
            if (text != null) {
                text.setText("");
                text.setFont(new Font("Area", 0));
            }
        });
        progressPane.getChildren().add(progressIndicator);
        StackPane.setAlignment(progressPane, Pos.CENTER);
        // Hidden until a transfer starts or a tile begins a download.
        progressPane.setVisible(false);
        getChildren().add(progressPane);
    }

    // -------------------------------------------------------------------------
    // Bind / release
    // -------------------------------------------------------------------------
    public void bind() {
        // Resets the completion count so a holder that is bound again counts tile reports from
        // zero. It also stops and hides progress before the tiles, which may start it again.
        loadedCount = 0;
        progressPane.setVisible(false);
        progressAnimation.stop();
        for (TileHolder tile : tiles) {
            tile.bind();
        }
    }

    // -------------------------------------------------------------------------
    // Transfer notifications
    // -------------------------------------------------------------------------
    public void transferStarted(FileInfo fileInfo) {
        // Reacts only if the file belongs to one of this group's tiles. It then shows and animates
        // the shared ring.
        findTile(fileInfo.getId()).ifPresent(tile -> {
            showProgressPane();
            progressAnimation.start();
        });
    }

    public void transferProgress(FileInfo fileInfo) {
        loadPercent = fileInfo.getLoadingPercent();
        // A value above 1 has 1 subtracted, so 1.4 becomes 0.4; the result is shown as the
        // indicator's progress, where 1 is full.
        if (loadPercent > 1f) loadPercent -= 1f;
    }

    public void transferEnded(FileInfo fileInfo) {
        // After a transfer, the downloaded file is fetched from the connector. If there is none,
        // the tile shows the broken-image icon, which still counts as loaded.
        findTile(fileInfo.getId()).ifPresent(tile ->
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        File file = clientConnector.getFile(fileInfo);
                        if (file != null) {
                            tile.placeImage(file);
                        } else {
                            tile.showBrokenImage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
        );
    }

    public void setImageInHolder(FileInfo fileInfo) {
        // Hands over to the matching tile, which shows the image now held in the content-image
        // cache or downloads the file again if that image failed.
        findTile(fileInfo.getId()).ifPresent(TileHolder::setImageInHolder);
    }

    public boolean containsTile(String fileInfoId) {
        return tiles.stream().anyMatch(t -> t.getFileInfoId().equals(fileInfoId));
    }

    private Optional<TileHolder> findTile(String fileInfoId) {
        // Linear search by id. If ids repeat, the first matching tile wins.
        return tiles.stream().filter(t -> t.getFileInfoId().equals(fileInfoId)).findFirst();
    }

    private void showProgressPane() {
        progressPane.setVisible(true);
    }

    private void onTileLoaded() {
        loadedCount++;
        // Counts reports, not distinct tiles, and fires only on the exact match with totalCount.
        if (loadedCount == totalCount) {
            setBlurred(false);
            // Progress teardown runs through TimerExecutor's GUI runner. Resetting loadPercent to
            // 0 makes the next transfer start with the creeping animation again.
            TimerExecutor.getInstance().startInGUI(() -> {
                progressAnimation.stop();
                loadPercent = 0f;
                progressPane.setVisible(false);
            });
        }
    }

    private void setBlurred(boolean blurred) {
        grid.setEffect(blurred ? LOADING_BLUR : null);
        // Closed to clicks while blurred, so the viewer cannot open until every tile has reported.
        grid.setMouseTransparent(blurred);
    }

    @Override
    public void onRelease() {
        // The timer is stopped before the indicator is set to null.
        progressAnimation.stop();
        progressIndicator = null;
        // Each tile drops its image view. Any queued runLater blocks in showImageInTile or
        // showBrokenImage then see null and do nothing.
        tiles.forEach(TileHolder::release);
        tiles.clear();
    }

    // =========================================================================
    // TileHolder — one tile in the grid
    // =========================================================================
    private class TileHolder extends StackPane {

        private final FileInfo fileInfo;
        private final int tileW;
        private final int tileH;
        private ImageView imageView;
        /**
         * Grey rounded rectangle shown behind the image view until an image or the broken icon
         * replaces it.
         */
        private final Rectangle placeholder;

        /**
         * Cursor handlers shared by the tile and its image view: a hand cursor on hover, the
         * default cursor on exit.
         */
        private final EventHandler<MouseEvent> exitedEvent  = e -> ((Node)e.getSource()).setCursor(Cursor.DEFAULT);
        private final EventHandler<MouseEvent> enteredEvent = e -> ((Node)e.getSource()).setCursor(Cursor.HAND);
        private EventHandler<MouseEvent> clickedEvent;

        TileHolder(FileInfo fileInfo, int tileW, int tileH, int overflowCount) {
            this.fileInfo = fileInfo;
            this.tileW = tileW;
            this.tileH = tileH;

            placeholder = new Rectangle(tileW, tileH);
            placeholder.setFill(PLACEHOLDER_COLOR);
            placeholder.setArcWidth(Constants.ROUNDED_PANE_BACKGROUND_RADIUS);
            placeholder.setArcHeight(Constants.ROUNDED_PANE_BACKGROUND_RADIUS);

            imageView = new ImageView();
            // The initial fit box is the tile minus inner padding on both sides: 128 × 128, or 268
            // × 128 for a spanning tile.
            imageView.setFitWidth(tileW - TILE_INNER_PAD * 2);
            imageView.setFitHeight(tileH - TILE_INNER_PAD * 2);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);

            setPrefSize(tileW, tileH);
            setMaxSize(tileW, tileH);
            setMinSize(tileW, tileH);
            setAlignment(Pos.CENTER);
            getChildren().addAll(placeholder, imageView);

            if (overflowCount > 0) {
                // Covers the whole tile with 50% black under a centred "+N" label, marking images
                // not shown in the grid.
                Rectangle scrim = new Rectangle(tileW, tileH);
                scrim.setFill(Color.rgb(0, 0, 0, 0.5));
                scrim.setArcWidth(6);
                scrim.setArcHeight(6);
                Label overflowLabel = new Label("+" + overflowCount);
                overflowLabel.setStyle("-fx-text-fill: white;" +
                        "-fx-font-size: 18" + Theme.getFontResolution() + ";" +
                        "-fx-font-weight: bold;");
                getChildren().addAll(scrim, overflowLabel);
                StackPane.setAlignment(overflowLabel, Pos.CENTER);
            }

            // A single click opens the group viewer at this tile's position in tiles. Double
            // clicks are consumed with no action.
            clickedEvent = event -> {
                if (event.getClickCount() == 1) {
                    int tileIndex = tiles.indexOf(this);
                    ImageGroupViewerPane.show(groupInfo.getImages(), tileIndex);
                }
                // Consuming the event stops it from bubbling from the image view to the tile,
                // which has the same handler, so the viewer opens once per click.
                event.consume();
            };
            imageView.setOnMouseExited(exitedEvent);
            imageView.setOnMouseEntered(enteredEvent);
            // addEventHandler is used for clicks so that release can remove this exact handler
            // instance.
            imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
            this.setOnMouseExited(exitedEvent);
            this.setOnMouseEntered(enteredEvent);
            this.addEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);

            // If the session is unknown, no background style is set. isFileComment applies only
            // when the dialog type is 3.
            Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(fileInfo.getSessionId());
            sessionInfo.ifPresent(info -> {
                boolean isFileComment = info.getDialogType() == 3 && (
                        fileInfo.getCode() == 0x400 ||
                        !MentionLinkedText.getMentions(fileInfo.getContent()).isEmpty() ||
                        (fileInfo.getCode() & 0x400) != 0);
                String style = MessageInfoCellLabels.getCellBackground(fileInfo, false, isFileComment);
                setStyle(style);
            });
        }

        String getFileInfoId() {
            return fileInfo.getId();
        }

        void bind() {
            // Apply the cached image size first so the tile keeps its layout while loading
            int[] cached = MessageViewsSizeCache.getInstance().get(fileInfo.getId());
            if (cached != null) {
                int availW = tileW - TILE_INNER_PAD * 2;
                int availH = tileH - TILE_INNER_PAD * 2;
                // Example: a cached size of 400 × 200 in a 128 × 128 box gives scale min(0.32,
                // 0.64) = 0.32, so 128 × 64.
                double scale = Math.min((double) availW / cached[0], (double) availH / cached[1]);
                imageView.setFitWidth((int)(cached[0] * scale));
                imageView.setFitHeight((int)(cached[1] * scale));
            }
            
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // The file is fetched up front for the branches that decode it from disk.
                    File file = clientConnector.getFile(fileInfo);

                    // Branch order: an already loaded file is shown from cache or disk; a running
                    // transfer only gets progress; an own message with a local path is decoded;
                    // anything else is downloaded.
                    if (fileInfo.isLoaded()) {
                        // The synchronous attempt fails only when nothing is cached and no file
                        // exists on disk, or when it throws. placeImage then runs on a pool
                        // thread.
                        if (!setImageOnInit()) {
                            MyThreadPoolManager.getInstance().execute(() -> placeImage(file));
                        }
                    } else if (fileInfo.isLoading()) {
                        // Transfer is running — register the file with the listener
                        // and show progress.
                        FileListener.getInstance().addFileInfoToLoad(fileInfo);
                        showProgressPane();
                        progressAnimation.start();
                    } else if (isMyMessage && fileInfo.hasFile() && fileInfo.getFilePath() != null) {
                        MyThreadPoolManager.getInstance().execute(() -> placeImage(file));
                    } else {
                        loadFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        boolean setImageOnInit() {
            // AtomicBoolean lets the lambda report success, since a lambda cannot assign a local
            // variable.
            AtomicBoolean result = new AtomicBoolean(false);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    ImageResource resource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
                    Image image;
                    int imgW, imgH;
                    if (resource != null) {
                        image = resource.getImage();
                        imgW = (int) resource.getFitWidth();
                        imgH = (int) resource.getFitHeight();
                        result.set(true);
                    } else {
                        File file = clientConnector.getFile(fileInfo);
                        // Returning here leaves only the lambda, so the result stays false.
                        if (file == null || !file.exists()) return;
                        // Decodes synchronously, since background loading is false, within a 277 ×
                        // 277 bound with aspect ratio kept. The result is cached so later binds
                        // skip decoding.
                        image = new Image(file.toURI().toString(), 277, 277, true, true, false);
                        imgW = (int) image.getWidth();
                        imgH = (int) image.getHeight();
                        ClientSingleton.getInstance().putContentImage(fileInfo.getId(), new ImageResource(image, imgW, imgH));
                        result.set(true);
                    }
                    // The result is already true here, so a failure inside showImageInTile still
                    // reports success.
                    showImageInTile(image, imgW, imgH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return result.get();
        }

        void placeImage(File file) {
            // The cache is checked first so that an image decoded earlier is shown without
            // touching the file.
            ImageResource resource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
            if (resource != null) {
                ClientSingleton.getInstance().runLater(() ->
                        showImageInTile(resource.getImage(), (int) resource.getFitWidth(), (int) resource.getFitHeight()));
                return;
            }
            try {
                if (file != null && file.exists()) {
                    // For a thumbnail path, the original file name is restored and the full file
                    // is downloaded instead of decoding the thumbnail.
                    if (fileInfo.hasFile() && ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath())) {
                        MyUtils.setOriginalFileName(fileInfo);
                        loadFile();
                    } else {
                        loadImageAsync(file);
                    }
                } else {
                    loadFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void loadImageAsync(File file) {
            // Decoded in the background; this only caches the image and posts SET_IMAGE_IN_HOLDER
            // with the file under "messageInfo". On error nothing is cached or posted, and the
            // broken-image icon is shown.
            Image image = new Image(file.toURI().toString(), 277, 277, true, true, true);
            // Checked on the FX thread, where the loader reports, so an error already in is not missed.
            ClientSingleton.getInstance().runLater(() -> {
                if (image.isError()) showBrokenImage();
                else image.errorProperty().addListener((obs, o, n) -> {
                    if (n) showBrokenImage();
                });
            });
            // Nothing is shown here. On full progress without error, the image is cached and the
            // notice is posted; showing happens later through setImageInHolder.
            image.progressProperty().addListener((obs, o, n) -> {
                if (n.doubleValue() >= 1.0 && !image.isError()) {
                    int imgW = (int) image.getWidth();
                    int imgH = (int) image.getHeight();
                    ClientSingleton.getInstance().putContentImage(fileInfo.getId(), new ImageResource(image, imgW, imgH));
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("messageInfo", fileInfo);
                    ClientSingleton.getInstance().doNotify(IntentConstants.SET_IMAGE_IN_HOLDER, data);
                }
            });
        }

        void setImageInHolder() {
            // Without a cached resource, nothing happens.
            ImageResource resource = ClientSingleton.getInstance().getContentImage(fileInfo.getId());
            if (resource != null) {
                // A cached image in the error state is evicted and the file downloaded again;
                // otherwise setImageOnInit shows it straight from the cache.
                if (resource.getImage().isError()) {
                    ClientSingleton.getInstance().removeContentImage(fileInfo.getId());
                    loadFile();
                } else {
                    setImageOnInit();
                }
            }
        }

        /**
         * Only writes a log line.
         */
        void transferStarted() {
            ClientSingleton.toLog("ImageGroupHolder", "transferStarted tile: " + fileInfo.getId());
        }

        void showBrokenImage() {
            ClientSingleton.getInstance().runLater(() -> {
                // A null image view means the tile was released before this ran.
                if (this.imageView == null) return;
                ClientSingleton.getInstance().setImageToImageView(imageView, "chat/ic_broken_image.png");
                // The broken icon is shown at a fixed 48 × 48 px, not fitted to the tile.
                imageView.setFitWidth(48);
                imageView.setFitHeight(48);
                placeholder.setVisible(false);
                // A broken image still counts as loaded, so the group can unblur.
                onTileLoaded();
            });
        }

        private void showImageInTile(Image image, int imgW, int imgH) {
            int availW = tileW - TILE_INNER_PAD * 2;
            int availH = tileH - TILE_INNER_PAD * 2;
            // Fits the image into the padded box with aspect ratio kept. Example: 277 × 185 in 128
            // × 128 gives scale 0.462, so 128 × 85.
            double scale = Math.min((double) availW / imgW, (double) availH / imgH);
            int fitW = (int)(imgW * scale);
            int fitH = (int)(imgH * scale);

            ClientSingleton.getInstance().runLater(() -> {
                if (this.imageView == null) return;
                imageView.setFitWidth(fitW);
                imageView.setFitHeight(fitH);
                imageView.setImage(image);
                placeholder.setVisible(false);
                // Stores the natural size so the next bind can reserve the same fitted size before
                // the image arrives.
                MessageViewsSizeCache.getInstance().put(fileInfo.getId(), imgW, imgH);
                onTileLoaded();
            });
        }

        private void loadFile() {
            if (fileInfo == null) return;
            MyUtils.setOriginalFileName(fileInfo);
            Optional<ClientConnector> connector = ClientSingleton.getInstance().getClientConnector();
            connector.ifPresent(clientConnector -> {
                // The rest runs only when FileListener accepts the registration. Otherwise no
                // progress is shown and no download is requested.
                if (FileListener.getInstance().addFileInfoToLoad(fileInfo)) {
                    ClientSingleton.getInstance().runLater(() -> {
                        showProgressPane();
                        progressAnimation.start();
                    });
                    // The stale cache entry is evicted so that placeImage after the transfer
                    // decodes the new file instead of reusing the old entry.
                    ClientSingleton.getInstance().removeContentImage(fileInfo.getId());
                    clientConnector.loadFile(fileInfo);
                }
            });
        }

        /**
         * Removes the image view's handlers and drops the view, which queued UI updates check
         * before touching it.
         */
        void release() {
            if (imageView != null) {
                imageView.setOnMouseExited(null);
                imageView.setOnMouseEntered(null);
                imageView.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
                imageView = null;
            }
            clickedEvent = null;
        }
    }
}
