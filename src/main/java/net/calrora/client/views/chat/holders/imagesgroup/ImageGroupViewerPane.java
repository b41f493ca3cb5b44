/*
 * Shows a group of chat image files one at a time in a popup window, with a thumbnail strip,
 * keyboard and arrow navigation, zoom and pan, and per-image actions such as star, download,
 * share, reply and delete. The static show methods either build a new viewer inside a fresh root
 * pane and open it in a popup, or retarget the single viewer held in activeViewer with a copied
 * list. Each change of currentIndex drives the thumbnail borders, the strip page, the star icon,
 * the delete button, the arrows and loadImage. loadImage reads a four-entry screen-resolution
 * cache or decodes the file on a pool thread, and otherwise falls back to a priority download
 * whose completion arrives through onNotifiedMessage. While zoomed, a decode of up to 4096 pixels
 * may replace the screen copy, and it is swapped back near 1×. Full-screen layout, edge resizing
 * and the call chip all act on the popup's stage, so onShow must have run first.
 */
package net.calrora.client.views.chat.holders.imagesgroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.listeners.FileListener;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.ResizeHelper;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;

/**
 * Group-aware image viewer shown in its own popup window.
 *
 * <p>Layout (wireframe):
 * <pre>
 * ┌────────────────────────────────────────────────────┐
 * │ AVATAR name/date  [ZoomIn|ZoomOut|Full|Star|DL|Share|Del]│  ← semi-transparent header bar
 * ├─────┬──────────────────────────────────────┬──────┤
 * │     │                                      │      │
 * │ ◀   │           Main Image                 │  ▶   │  (nav arrows on each side)
 * │     │                                      │      │
 * ├─────┴──────────────────────────────────────┴──────┤
 * │  [thumb1][active][thumb3]...   [call][Reply][Close]│  ← thumbnail strip + buttons
 * └───────────────────────────────────────────────────┘
 * </pre>
 *
 */
public class ImageGroupViewerPane extends AnchorPane implements IGUIObservable {

    /**
     * Callbacks a caller can hand to show; the listener is stored in actionListener and replaced
     * whenever the open viewer is retargeted by a later show call.
     */
    public interface ImageActionListener {
        void onStar(FileInfo fileInfo, boolean starred);
        void onReply(FileInfo fileInfo);
        void onMore(FileInfo fileInfo);
    }

    // ── Constants ─────────────────────────────────────────────────────────────
    // ── Window size ───────────────────────────────────────────────────────────
    private static final int MIN_WINDOW_WIDTH  = 620;
    /**
     * Smallest window height; like MIN_WINDOW_WIDTH it is the root pane's minimum and the lower
     * bound of the drag-resize arithmetic in attachResizeDrag.
     */
    private static final int MIN_WINDOW_HEIGHT = 420;
    /**
     * Thickness of the invisible resize strips; the two bottom corner strips are twice this, 16 ×
     * 16.
     */
    private static final double RESIZE_BORDER  = 8;
    private static final double NAV_ZONE_W     = 72;
    /**
     * The close zones match the nav zones, so the centre row reserves 4 × 72 = 288 px of fixed
     * width and the image cell gets the rest.
     */
    private static final double CLOSE_ZONE_W   = NAV_ZONE_W;
    private static final int AVATAR_SIZE       = 36;

    // Thumbnails
    private static final int THUMB_HEIGHT      = 60;
    private static final int THUMB_WIDTH       = 38;
    private static final int THUMB_ARC         = 4;
    private static final int THUMB_SPACING     = 5;
    private static final double THUMB_BORDER_ACTIVE = 2.5;
    private static final double THUMB_BORDER_DIM    = 1.0;
    private static final int MAX_VISIBLE       = 10;
    /**
     * Width of one page of thumbnails: 10 × (38 + 5) − 5 = 425 px, which is ten cells with gaps
     * only between them.
     */
    private static final double STRIP_VIEW_W   = MAX_VISIBLE * (THUMB_WIDTH + THUMB_SPACING) - THUMB_SPACING;
    private static final double BOTTOM_BAR_H   = 70;

    // Bars and buttons
    private static final double TOP_BAR_PAD    = 10;
    private static final double TOP_BAR_H      = 56;
    private static final double BTN_GAP        = 10;
    private static final double ARROW_BTN_SIZE = 48;
    private static final double BTN_SIZE       = 28;

    // ── Instance fields ───────────────────────────────────────────────────────
    private final ImageButton zoomInBtn        = makeIconButton(28);
    /**
     * Every top-bar button is created once with the viewer and reused when the top bar is rebuilt,
     * which is why their click handlers are added only on the first build.
     */
    private final ImageButton zoomOutBtn       = makeIconButton(28);
    private final ImageButton fullScreenBtn    = makeIconButton(28);
    private final ImageButton starBtn          = makeIconButton(28);
    private final ImageButton replyBtn         = makeIconButton(28);
    private final ImageButton downloadBtn      = makeIconButton(28);
    private final ImageButton deleteBtn        = makeIconButton(28);
    private final ImageButton shareBtn         = makeIconButton(28);
    private final ImageButton arrowLeftBtn     = makeIconButton(ARROW_BTN_SIZE);
    private final ImageButton arrowRightBtn    = makeIconButton(ARROW_BTN_SIZE);

    // Zoom/pan state
    private static final double MIN_SCALE      = 1.0;
    /**
     * Scale bounds for zoom: 1.0 is the fitted size, and six steps of 1.12 from 1.0 reach about
     * 1.97, so about sixteen steps are needed to hit the 6.0 cap.
     */
    private static final double MAX_SCALE      = 6.0;
    private static final double ZOOM_STEP      = 1.12;
    /**
     * Extra slack in pixels that clampTranslate allows beyond the image edge when panning.
     */
    private static final double ZOOM_PAD       = 40;
    // Ultra-HD decode target used while zoomed (capped at 4096 px). The screen-res
    // image is too small to zoom into, so when zoom climbs past the detail of the
    // screen copy we reload from the source file as a higher-resolution image.
    private static final int ZOOM_HIRES_MAX_DIM = 4096;
    /**
     * Assigned in onShow; close, full-screen, retargeting and bounds queries all reach the stage
     * through it, so they need onShow to have run.
     */
    private MyPopupWindow myPopupWindow;
    /**
     * Current zoom factor, kept between MIN_SCALE and MAX_SCALE by every zoom path and set back to
     * 1.0 by resetZoom and showError.
     */
    private double imgScale  = 1.0;
    // Ultra-HD replacement loaded from the source file for closer zoom (null =
    // still the screen-res image).
    private Image hiResImage;
    /**
     * File id the hiResImage was decoded for; ensureHiRes reuses the image only while this matches
     * the current file.
     */
    private String hiResId;
    /**
     * Volatile because it is set on the JavaFX thread and cleared in a pool thread's finally
     * block; while true, further ensureHiRes calls start no second decode.
     */
    private volatile boolean hiResLoading;
    /**
     * Translation of the image view from its centred position, in cell pixels; written by the zoom
     * pivot math and by panning, and bounded by clampTranslate.
     */
    private double imgTX = 0, imgTY = 0;
    /**
     * Mouse position minus the translation at press time, so during a drag the new translation is
     * simply the mouse position minus this anchor.
     */
    private double dragAnchorX, dragAnchorY;
    /**
     * Set once a primary-button drag moves more than 3 px; the click handler uses it so a pan does
     * not also reset the zoom.
     */
    private boolean wasDragged  = false;

    /** Stored bounds of the popup window before entering full-screen mode. */
    private Bounds lastBounds;
    /** Stored image cell size before entering full-screen mode. */
    private double lastImageWidth, lastImageHeight;
    /** Rounded clip applied to this pane. */
    private Rectangle viewerClip;
    /** Original root-pane style saved before full-screen, restored on exit. */
    private String rootPaneOriginalStyle;

    /** "Call established" indicator shown in the bottom bar while the viewer is
     *  maximized during an active call (see {@link #updateCallChip()}). */
    private StackPane callChip;
    /**
     * Repeating shake animation for the call chip's handset; stopped in close and whenever the
     * chip is hidden.
     */
    private Timeline callChipAnim;

    /** The currently open viewer — there is never more than one at a time. Set in
     *  {@link #show}, cleared in {@link #close}. Also let us retarget it at a new
     *  group of images instead of stacking a second viewer on top (see
     *  {@link #updateImages}). */
    private static volatile ImageGroupViewerPane activeViewer = null;

    /**The Files list for display and navigation. */
    private final List<FileInfo> images;
    /** Root container for the popup window */
    private final Pane rootPane;

    /**
     * Index into images of the file on display; starts at −1 and the constructor sets it before
     * any listener is attached. Listeners added in buildLayout update the delete button and arrows
     * on every change.
     */
    private final SimpleIntegerProperty currentIndex = new SimpleIntegerProperty(-1);
    // ── UI nodes ──────────────────────────────────────────────────────────────
    private int stripPage = 0;   // which page of MAX_VISIBLE images is shown in the strip

    /**
     * Main image node; its fit size is bound to 95% of imageCell and zoom is applied through its
     * scale and translate properties, not through the fit size.
     */
    private final ImageView imageView        = new ImageView();
    /**
     * Indeterminate spinner stacked over the image; shown by loadImage and hidden by showImage or
     * showError.
     */
    private final ProgressIndicator spinner  = new ProgressIndicator(-1);
    /**
     * Clipped container for the image and spinner; every zoom, pan and click handler is registered
     * on it.
     */
    private final StackPane imageCell        = new StackPane();

    /**
     * Row of thumbnail cells, one per file in the same order as images; several methods index its
     * children with image indices, so it must be rebuilt whenever images changes.
     */
    private final HBox thumbBar              = new HBox(THUMB_SPACING);
    /**
     * Strip viewport with scroll bars hidden; it is moved only by applyStripScroll, one page at a
     * time.
     */
    private final ScrollPane thumbScroll     = new ScrollPane();

    private ImageActionListener actionListener;
    /**
     * Right-hand group of the current top bar; setDeleteFle adds or removes deleteBtn here, so it
     * must exist before the first setDeleteFle call.
     */
    private javafx.scene.layout.HBox rightGroup;

    /**
     * Kept so updateImages can remove the old bar and so onShow can pass it to the popup's motion
     * listeners.
     */
    private HBox topBar;

    /** True once the top bar buttons have their click handlers. */
    private boolean topButtonsHandlersAdded;

    /** Screen-resolution images by file id, keeping only the 4 most recently used. */
    private final Map<String, Image> viewCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Image>(8, 0.75f, true) {
                // Access-ordered map capped at four entries: after A, B, C and D are put and A is
                // read, putting E evicts B, the least recently used. It is synchronized because
                // pool threads write to it.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Image> e) {
                    // Runs after each put; returning true drops the eldest entry once a fifth is
                    // added.
                    return size() > 4;
                }
            });


    /**
     * Returns the resource path for the zoom in image action icon.
     *
     * @return the path to the zoom in image.
     */
    protected String getZoomInImagePath() {
        // The icon path getters are protected, so a subclass can supply different icons without
        // touching the layout code.
        return "chat/imagegroupviewer/zoom_in.png";
    }
    /**
     * Returns the resource path for the zoom out image action icon.
     *
     * @return the path to the zoom out image.
     */
    protected String getZoomOutImagePath() {
        return "chat/imagegroupviewer/zoom_out.png";
    }
    /**
     * Returns the resource path for the full screen image action icon.
     *
     * @return the path to the full screen image.
     */
    protected String getFullScreenImagePath() {
        return "chat/imagegroupviewer/full_screen.png";
    }
    /**
     * Returns the resource path for the quit full screen image action icon.
     *
     * @return the path to the quit full screen image.
     */
    protected String getQuitFullScreenImagePath() {
        return "chat/imagegroupviewer/quit_full_screen.png";
    }

    /**
     * Returns the resource path for the reply image action icon.
     *
     * @return the path to the reply image.
     */
    protected String getReplyImagePath() {
        return "chat/imagegroupviewer/reply.png";
    }

    /**
     * Returns the resource path for the download image action icon.
     *
     * @return the path to the download image.
     */
    protected String getDownloadImagePath() {
        return "chat/imagegroupviewer/download.png";
    }

    /**
     * Returns the resource path for the share image action icon.
     *
     * @return the path to the share image.
     */
    protected String getShareImagePath() {
        return "chat/imagegroupviewer/forward.png";
    }

    /**
     * Returns the resource path for the star image action icon.
     *
     * @return the path to the star image.
     */
    protected String getStarImagePath() {
        return "chat/imagegroupviewer/star.png";
    }
    /**
     * Returns the resource path for the active star image action icon.
     *
     * @return the path to the active star image.
     */
    protected String getStarActiveImagePath() {
        return "chat/imagegroupviewer/star_yellow.png";
    }

    /**
     * Returns the resource path for the delete image action icon.
     *
     * @return the path to the delete image.
     */
    protected String getDeleteImagePath() {
        return "chat/imagegroupviewer/delete.png";
    }

    /**
     * Returns the resource path for the arrow left image action icon.
     *
     * @return the path to the arrow left image.
     */
    protected String getArrowLeftImagePath() {
        return "chat/imagegroupviewer/arrow_left.png";
    }
    /**
     * Returns the resource path for the arrow right image action icon.
     *
     * @return the path to the arrow right image.
     */
    protected String getArrowRightImagePath() {
        return "chat/imagegroupviewer/arrow_right.png";
    }

    public int getCurrentIndex() {
        // Reads the property's plain value; all loading, starring, sharing and deleting act on
        // this index.
        return currentIndex.get();
    }

    public SimpleIntegerProperty currentIndexProperty() {
        // The property itself is exposed, so outside code can observe index changes or set it
        // directly; setting it from outside updates only what the internal listener handles
        // (delete button and arrows), not the image.
        return currentIndex;
    }

    // ── Public show() ─────────────────────────────────────────────────────────

    /**
     * Shows the viewer for a list of files.
     *
     * @param images     ordered list of image files
     * @param startIndex index of the image to display first (0-based)
     */
    public static void show(List<FileInfo> images, int startIndex) {
        // Same as the three-argument form with no action listener.
        show(images, startIndex, null);
    }

    /**
     * Shows the viewer for a list of files with a callback listener.
     *
     * @param images     ordered list of image files
     * @param startIndex index of the image to display first (0-based)
     * @param listener   optional callback for Star / Reply / More actions —
     *                   pass {@code null} if not needed
     */
    public static void show(List<FileInfo> images, int startIndex, ImageActionListener listener) {
        // A null or empty list opens nothing, which also keeps later images.get(0) calls in
        // buildTopBar valid.
        if (images == null || images.isEmpty()) return;
        // All UI work happens inside runLater, so show may be called from any thread.
        ClientSingleton.getInstance().runLater(() -> {
            ImageGroupViewerPane current = activeViewer;
            // An existing viewer is reused only while its popup is still showing; otherwise a new
            // one is built and replaces activeViewer.
            if (current != null && current.myPopupWindow != null && current.myPopupWindow.isShowing()) {
                // The list is copied, so removals in onImageRemoved and the clear in updateImages
                // never touch the caller's list.
                current.updateImages(new ArrayList<>(images), startIndex, listener);
                current.myPopupWindow.getStage().toFront();
            } else {
                Pane rootPane = getRootPane();
                // Clamp the start index into range, e.g. 7 with 5 images becomes 4 and −2 becomes
                // 0.
                int idx = Math.max(0, Math.min(startIndex, images.size() - 1));
                ImageGroupViewerPane v = new ImageGroupViewerPane(new ArrayList<>(images), idx, rootPane);
                // Published before onShow, so refreshActiveViewerCallChip and later show calls can
                // find this viewer.
                activeViewer = v;
                v.actionListener = listener;
                // The viewer is added to the root pane before the popup exists; onShow then wraps
                // that root pane in the window.
                rootPane.getChildren().add(v);
                v.requestFocus();
                // Creates and shows the popup window and installs the resize strips.
                v.onShow();
            }
        });

    }

    // ── Constructor ───────────────────────────────────────────────────────────

    private ImageGroupViewerPane(List<FileInfo> images, int startIndex, Pane rootPane) {
        // The list is kept as given and mutated in place later, which is why show passes a private
        // copy.
        this.images = images;
        currentIndex.set(startIndex);
        this.rootPane = rootPane;
        // Registers for the transfer and removal notifications first; close unregisters the same
        // four actions.
        initObservable();

        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setMinWidth(0);
        setMinHeight(0);
        // Focusable so requestFocus in show can give it keyboard focus.
        setFocusTraversable(true);

        // buildLayout must come first: it creates the nodes that the keyboard and zoom handlers
        // attach to.
        buildLayout();
        buildKeyboard();
        addZoomAndPanHandlers();

        // Track image cell size but with a padding to leave room for zoom margin
        imageView.fitWidthProperty().bind(imageCell.widthProperty().multiply(0.95));
        // 95% of the cell leaves a 5% margin at 1×, e.g. a 800 × 600 cell fits the image within
        // 760 × 570.
        imageView.fitHeightProperty().bind(imageCell.heightProperty().multiply(0.95));

        // On a resize while zoomed, re-clamp the pan so the image cannot drift outside the new
        // bounds; at 1× the translation is already zero.
        imageCell.widthProperty().addListener((obs, o, n) -> {
            if (n.doubleValue() > 0 && imgScale > MIN_SCALE) {
                clampTranslate();
                applyTransform();
            }
        });
        imageCell.heightProperty().addListener((obs, o, n) ->{
            if (n.doubleValue() > 0 && imgScale > MIN_SCALE) {
                clampTranslate();
                applyTransform();
            }
        });

        // Starts the first image load; the image appears through showImage, either from the cache
        // or later from a pool thread or transfer event.
        loadImage(getCurrentIndex());
    }

    // ── Build layout ──────────────────────────────────────────────────────────

    private void buildLayout() {
        // ── 0. Background ─────────────────────────────────────────────────────
        Rectangle bg = new Rectangle();
        // Near-opaque black backdrop sized to the whole pane, drawn beneath every other child.
        bg.setFill(Color.rgb(0, 0, 0, 0.88));
        bg.widthProperty().bind(widthProperty());
        bg.heightProperty().bind(heightProperty());
        AnchorPane.setTopAnchor(bg,  0.0);
        AnchorPane.setLeftAnchor(bg, 0.0);

        // ── 2. Image cell ────────────────────────────────────────────────────────
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        spinner.setMaxSize(48, 48);
        spinner.setStyle("-fx-progress-color: white;");

        imageCell.getChildren().addAll(imageView, spinner);
        imageCell.setAlignment(Pos.CENTER);
        // With pickOnBounds off, clicks on the empty margin around the picture are not picked by
        // the cell at 1×; updateZoomCursor turns it on while zoomed so the whole cell can be
        // dragged.
        imageCell.setPickOnBounds(false);
        imageCell.setMaxHeight(Double.MAX_VALUE);
        imageCell.setMinWidth(0);
        imageCell.setMinHeight(0);
        HBox.setHgrow(imageCell, Priority.ALWAYS);
        Rectangle imageCellClip = new Rectangle();
        imageCellClip.widthProperty().bind(imageCell.widthProperty());
        imageCellClip.heightProperty().bind(imageCell.heightProperty());
        // Clips the scaled image to the cell so zoomed content never paints over the side zones or
        // the bars.
        imageCell.setClip(imageCellClip);

        // ── 3-5. Center row: [◀ nav] [close zone] [imageCell] [close zone] [▶ nav] ─
        StackPane leftNavZone  = buildSideNavPane(false);
        // The right zone navigates forward and the left zone back; clicking anywhere in the 72 px
        // zone counts, not only on the arrow.
        StackPane rightNavZone = buildSideNavPane(true);
        Pane leftCloseZone  = buildCloseZone();
        Pane rightCloseZone = buildCloseZone();

        HBox centerRow = new HBox();
        centerRow.setAlignment(Pos.CENTER);
        // Order left to right: left arrow zone, close zone, image, close zone, right arrow zone;
        // clicking either close zone closes the viewer.
        centerRow.getChildren().addAll(leftNavZone, leftCloseZone, imageCell, rightCloseZone, rightNavZone);

        // Round the corners of this pane to match the popup window styling.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            // The clip is created once the pane has a scene and its arcs match the popup radius;
            // full-screen mode sets the arcs to zero and setToLastBounds restores them.
            if (newScene != null) {
                viewerClip = new Rectangle();
                viewerClip.setArcWidth(Constants.POPUP_WINDOWS_RADIUS * 2);
                viewerClip.setArcHeight(Constants.POPUP_WINDOWS_RADIUS * 2);
                viewerClip.widthProperty().bind(widthProperty());
                viewerClip.heightProperty().bind(heightProperty());
                setClip(viewerClip);
            }
        });

        // ── 1. Top bar ────────────────────────────────────────────────────────
        topBar = buildTopBar();
        AnchorPane.setTopAnchor(topBar,   0.0);
        AnchorPane.setLeftAnchor(topBar,  0.0);
        AnchorPane.setRightAnchor(topBar, 0.0);

        // Place centerRow between top bar and bottom bar.
        AnchorPane.setTopAnchor(centerRow,    TOP_BAR_H);
        AnchorPane.setLeftAnchor(centerRow,   0.0);
        AnchorPane.setRightAnchor(centerRow,  0.0);
        AnchorPane.setBottomAnchor(centerRow, BOTTOM_BAR_H + BTN_GAP + 2);

        // 6. Thumbnail bar
        buildThumbs();
        setupThumbScroll();
        javafx.scene.layout.HBox bottomBar = new javafx.scene.layout.HBox(BTN_GAP);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setPadding(new Insets(0, 16, 0, 16));
        bottomBar.getChildren().addAll(thumbScroll, buildBottomButtonsBar());
        // Clicks on the bottom bar are consumed so they do not reach handlers behind it.
        bottomBar.setOnMouseClicked(e -> e.consume());
        AnchorPane.setBottomAnchor(bottomBar, 12.0);
        AnchorPane.setLeftAnchor(bottomBar,   0.0);
        AnchorPane.setRightAnchor(bottomBar,  0.0);

        // Child order sets paint order: the backdrop is at the back, and the top and bottom bars
        // are drawn over the centre row.
        getChildren().addAll(bg, centerRow, topBar, bottomBar);

        // stripPage starts at 0, so this scrolls only when the start image lies beyond the first
        // ten, e.g. start index 23 moves to page 2.
        scrollToThumb(getCurrentIndex(), false);

        // Arrow buttons
        arrowRightBtn.setImagePath(getArrowRightImagePath());
        arrowRightBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        // The button consumes its click, so the enclosing nav zone's handler does not navigate a
        // second time.
        arrowRightBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            navigateImage(1);
            e.consume();
        });
        arrowLeftBtn.setImagePath(getArrowLeftImagePath());
        arrowLeftBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        arrowLeftBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            navigateImage(-1);
            e.consume();
        });
        // Initial arrow state; the listener below keeps it current for later index changes.
        setArrowsVisibility(getCurrentIndex());
        // Any index change re-evaluates the delete button and the arrows; code that changes the
        // file list without changing the index calls both directly.
        currentIndex.addListener((observable, oldValue, newValue) -> {
            setDeleteFle();
            setArrowsVisibility(newValue);
        });
        // Runs last because rightGroup is created inside buildTopBar.
        setDeleteFle();
    }

    private void setDeleteFle() {
        // Shows deleteBtn only for files whose canBeDeleted returns true; the contains check stops
        // the button being added twice.
        FileInfo fi = images.get(currentIndex.get());
        if (fi.canBeDeleted()) {
            if (!rightGroup.getChildren().contains(deleteBtn)) {
                rightGroup.getChildren().add(deleteBtn);
            }
        }
        else {
            rightGroup.getChildren().remove(deleteBtn);
        }
    }


    private void setArrowsVisibility(Number newValue) {
        // With one image both arrows hide; otherwise the left arrow hides on the first image, the
        // right arrow on the last, and both show in between.
        if (images.size() == 1) {
            arrowRightBtn.setVisible(false);
            arrowLeftBtn.setVisible(false);
        }
        else if (newValue.intValue() == 0) {
            arrowLeftBtn.setVisible(false);
            arrowRightBtn.setVisible(true);
        }
        else if (newValue.intValue() == images.size() - 1) {
            arrowRightBtn.setVisible(false);
            arrowLeftBtn.setVisible(true);
        }
        else {
            arrowRightBtn.setVisible(true);
            arrowLeftBtn.setVisible(true);
        }
    }

    // ── Sub-builders ──────────────────────────────────────────────────────────

    private StackPane buildSideNavPane(boolean isRight) {
        // Wraps the shared arrow button field, so each arrow node appears in exactly one zone.
        StackPane zone = new StackPane(isRight ? arrowRightBtn : arrowLeftBtn);
        zone.setPrefWidth(NAV_ZONE_W);
        zone.setMinWidth(NAV_ZONE_W);
        zone.setMaxWidth(NAV_ZONE_W);
        zone.setMaxHeight(Double.MAX_VALUE);
        zone.setAlignment(Pos.CENTER);
        zone.setCursor(Cursor.HAND);
        zone.setPickOnBounds(true);
        // The zone's own handler navigates when the click lands beside the arrow button; it is
        // also set to HAND cursor and picks on bounds so the full height is clickable.
        zone.setOnMouseClicked(e -> {
            navigateImage(isRight ? 1 : -1);
            e.consume();
        });
        return zone;
    }

    private Pane buildCloseZone() {
        // An empty pane of fixed width whose only job is to close the viewer when clicked.
        Pane zone = new Pane();
        zone.setPrefWidth(CLOSE_ZONE_W);
        zone.setMinWidth(CLOSE_ZONE_W);
        zone.setMaxWidth(CLOSE_ZONE_W);
        zone.setMaxHeight(Double.MAX_VALUE);
        zone.setPickOnBounds(true);
        zone.setCursor(Cursor.HAND);
        zone.setOnMouseClicked(e -> {
            close();
            e.consume();
        });
        return zone;
    }

    private void setupThumbScroll() {
        thumbScroll.setContent(thumbBar);
        thumbScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        thumbScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        thumbScroll.setFitToHeight(true);
        // The viewport is one page plus one gap wide, 425 + 5 = 430 px, and 60 + 5 = 65 px high,
        // fixed in both directions.
        double w = STRIP_VIEW_W + THUMB_SPACING;
        thumbScroll.setPrefWidth(w);
        thumbScroll.setMinWidth(w);
        thumbScroll.setMaxWidth(w);
        double h = THUMB_HEIGHT + 5;
        thumbScroll.setPrefHeight(h);
        thumbScroll.setMinHeight(h);
        thumbScroll.setMaxHeight(h);
        // Transparent styling for the scroll pane and its content so only the thumbnails show over
        // the backdrop.
        thumbScroll.setStyle("-fx-background: transparent;"
                    + "-fx-background-color: transparent;"
                    + "-fx-border-color: transparent;"
                    + "-fx-padding: 0;"
        );
        thumbBar.setStyle("-fx-background-color: transparent;");
    }

    // ── Keyboard ──────────────────────────────────────────────────────────────

    private final EventHandler<KeyEvent> keyHandler = e -> {
        // Registered as a scene event filter, so arrow and Escape keys reach the viewer before a
        // focused control can consume them.
        switch (e.getCode()) {
            case LEFT,  KP_LEFT  -> navigateImage(-1);
            case RIGHT, KP_RIGHT -> navigateImage( 1);
            case ESCAPE          -> close();
        // Other keys return before consume, so they keep propagating normally.
        default  -> {return;}
        }
        e.consume();
    };

    private void buildKeyboard() {
        // The filter is added whenever the pane gets a scene; close removes it with the same
        // handler instance.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) return;
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
        });
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private void navigateImage(int delta) {
        // Moves one step; a step past either end is ignored, so the index stays within images.
        int next = getCurrentIndex() + delta;
        if (next < 0 || next >= images.size()) return;
        // Changing the index first runs the property listener (delete button and arrows) before
        // the thumbnails, strip, star and image are updated.
        currentIndex.set(next);
        updateThumbs();
        scrollToThumb(getCurrentIndex(), true);
        updateStarButton();
        loadImage(getCurrentIndex());

        // Prefetch one more image in the direction of travel, e.g. going right from 3 to 4
        // prefetches 5.
        int prefetch = getCurrentIndex() + delta;
        if (prefetch >= 0 && prefetch < images.size()) prefetchImage(prefetch);
    }

    private void prefetchImage(int index) {
        FileInfo fi = images.get(index);
        // Skipped when the file is already cached or already loading.
        if (viewCache.containsKey(fi.getId()) || fi.isLoading()) return;
        ClientSingleton.getInstance().getClientConnector().ifPresent(c ->
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        File file = c.getFile(fi);
                        if (file != null && file.exists()) {
                            Image img = decodeBounded(file);
                            // Only a successfully decoded image is cached; nothing is shown here,
                            // since this image is not current.
                            if (!img.isError()) viewCache.put(fi.getId(), img);
                        } else if (FileListener.getInstance().addFileInfoToLoad(fi)) {
                            c.loadFile(fi);
                        }
                    } catch (Exception ignored) {}
                })
        );
    }

    // ── Thumbnails ────────────────────────────────────────────────────────────

    private void scrollToThumb(int index, boolean animate) {
        // Images map to pages of ten: index 13 is on page 1 and index 9 on page 0, and moving
        // within a page does not scroll.
        int targetPage = index / MAX_VISIBLE;
        if (targetPage == stripPage) return;  // same page — do nothing
        stripPage = targetPage;
        applyStripScroll(animate);
    }

    private void applyStripScroll(boolean animate) {
        // Full strip width; e.g. 25 images give 25 × 43 − 5 = 1070 px, so maxScroll is 1070 − 425
        // = 645 px.
        double totalW   = images.size() * (THUMB_WIDTH + THUMB_SPACING) - THUMB_SPACING;
        double maxScroll = totalW - STRIP_VIEW_W;
        // When everything fits on one page there is nothing to scroll.
        if (maxScroll <= 0) { thumbScroll.setHvalue(0); return; }

        double pageW = STRIP_VIEW_W + THUMB_SPACING;
        // Pages start 430 px apart; with 25 images page 1 gives hvalue 430 / 645 ≈ 0.667, and page
        // 2 gives 860 / 645, which is capped at 1.0 so the last page shows the final ten images.
        double scrollX = stripPage * pageW;
        double hVal     = Math.min(scrollX / maxScroll, 1.0);
        if (animate) {
            double startVal = thumbScroll.getHvalue();
            double endVal   = hVal;
            // A 150 ms eased animation from the current hvalue to the target; navigation animates
            // while initial placement and retargeting jump straight there.
            Timeline tl = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(thumbScroll.hvalueProperty(), startVal)),
                    new KeyFrame(Duration.millis(150),
                            new KeyValue(thumbScroll.hvalueProperty(), endVal, Interpolator.EASE_BOTH))
            );
            tl.play();
        } else {
            thumbScroll.setHvalue(hVal);
        }
    }

    // ── Image loading ─────────────────────────────────────────────────────────

    /**
     * Screen-bounded long-edge decode target: the primary screen's long edge in
     * device pixels, rounded up. Decoding above viewer resolution only costs
     * memory, so cached images are capped here.
     */
    private static int viewerMaxDim() {
        // Uses the primary screen, whatever screen the viewer is on.
        Rectangle2D b = Screen.getPrimary().getBounds();
        double scale = Math.max(Screen.getPrimary().getOutputScaleX(), Screen.getPrimary().getOutputScaleY());
        // A non-positive output scale is treated as 1 so the cap cannot come out as zero or
        // negative.
        if (scale <= 0) scale = 1.0;
        // Example: a 1920 × 1080 screen at 1.5 output scale gives ceil(1920 × 1.5) = 2880 px.
        return (int) Math.ceil(Math.max(b.getWidth(), b.getHeight()) * scale);
    }

    private static Image decodeBounded(File file) {
        int max = viewerMaxDim();
        // Decodes within a square of side viewerMaxDim with aspect ratio and smoothing on,
        // synchronously, as the last argument false turns off background loading; callers run it
        // off the UI thread, except onTransferAction.
        return new Image(file.toURI().toString(), max, max, true, true, false);
    }

    private void loadImage(int index) {
        // The previous image is removed at once, so the spinner shows until the new one arrives.
        spinner.setVisible(true);
        imageView.setImage(null);

        // showError unbinds the fit size to show a 64 × 64 placeholder, so the binding to 95% of
        // the cell is restored here.
        if (!imageView.fitWidthProperty().isBound()) {
            imageView.fitWidthProperty().bind(imageCell.widthProperty().multiply(0.95));
            imageView.fitHeightProperty().bind(imageCell.heightProperty().multiply(0.95));
        }

        FileInfo fi =  images.get(index);
        Image cached = viewCache.get(fi.getId());
        // A cache hit is shown synchronously and no background work is started.
        if (cached != null && !cached.isError()) {
            showImage(cached);
            return;
        }
        // If no client connector is present nothing is loaded and the spinner keeps spinning.
        ClientSingleton.getInstance().getClientConnector().ifPresent(c ->
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        File file = c.getFile(fi);
                        if (file != null && file.exists()) {
                            Image img = decodeBounded(file);
                            if (!img.isError()) {
                                viewCache.put(fi.getId(), img);
                                // The decode finishes later on a pool thread, so it is shown only
                                // if this file is still the current one; the user may have
                                // navigated away, though the image is cached either way.
                                ClientSingleton.getInstance().runLater(() -> {
                                    int cur = getCurrentIndex();
                                    if (cur >= 0 && cur < images.size() && fi.getId().equals(images.get(cur).getId()))
                                        showImage(img);
                                });
                            } else ClientSingleton.getInstance().runLater(this::showError);
                        } else {
                            // The file is not on disk, so a download is requested; the image
                            // arrives through onTransferAction when FILE_TRANSFER_ENDED is
                            // notified.
                            downloadAndShow(fi, index);
                        }
                    } catch (Exception ex) {
                        ClientSingleton.toLog("ImageGroupViewerPane", "loadImage: " + ex);
                        ClientSingleton.getInstance().runLater(this::showError);
                    }
                })
        );
    }

    private void downloadAndShow(FileInfo fi, int originalIndex) {
        // Sets the original file name on the FileInfo before the load request.
        MyUtils.setOriginalFileName(fi);
        ClientSingleton.getInstance().getClientConnector().ifPresent(c -> {
            // Queued with priority, since this is the image the user is looking at; loadFile runs
            // only when the queue call returns true.
            if (FileListener.getInstance().addFileInfoToLoadPriority(fi)) {
                c.loadFile(fi);
            }
        });
    }

    private void showImage(Image img) {
        // Every new image starts at 1×, which also swaps any hi-res copy back out.
        spinner.setVisible(false);
        resetZoom();
        // Before the first layout pass the cell has zero size and the fit bindings would be zero,
        // so the call is retried on a later UI pulse until the cell has a size.
        if (imageCell.getWidth() <= 0 || imageCell.getHeight() <= 0) {
            Platform.runLater(() -> showImage(img));
            return;
        }
        imageView.setImage(img);
        // Keep the thumbnail in sync once the file is available.
        if (getCurrentIndex() < thumbBar.getChildren().size()) {
            StackPane cell = (StackPane) thumbBar.getChildren().get(getCurrentIndex());
            ImageView tv   = (ImageView) cell.getChildren().get(0);
            if (tv.getImage() == null) {
                tv.setImage(img);
            }
        }
    }

    private void showError() {
        // Unbind so we can set explicit small size
        spinner.setVisible(false);
        // Unbinding lets the fixed 64 × 64 size hold regardless of cell size; loadImage binds it
        // again for the next image.
        imageView.fitWidthProperty().unbind();
        imageView.fitHeightProperty().unbind();
        ClientSingleton.getInstance().setImageToImageView(imageView, "chat/ic_broken_image.png");
        imageView.setFitWidth(64);
        imageView.setFitHeight(64);
        // Zoom and pan are reset directly so the placeholder sits centred at 1×.
        imgScale = MIN_SCALE; imgTX = 0; imgTY = 0;
        applyTransform();
    }

    // ── Zoom & Pan ────────────────────────────────────────────────────────────

    private void addZoomAndPanHandlers() {
        // 1. Native Scroll Event
        imageCell.addEventHandler(ScrollEvent.SCROLL, e -> {
            // No zoom while there is no image, e.g. during loading.
            if (imageView.getImage() == null) return;
            // Any wheel tick up multiplies by 1.12, anything else divides by 1.12, independent of
            // how far the wheel turned.
            double delta = e.getDeltaY() > 0 ? ZOOM_STEP : 1.0 / ZOOM_STEP;
            double oldScale = imgScale;
            imgScale = Math.max(MIN_SCALE, Math.min(imgScale * delta, MAX_SCALE));
            if (imgScale != oldScale) {
                // The pivot is the mouse position relative to the cell centre, which is where the
                // unscaled, untranslated image is centred.
                double pivotX = e.getX() - imageCell.getWidth() / 2.0;
                double pivotY = e.getY() - imageCell.getHeight() / 2.0;
                double sf = imgScale / oldScale;
                // Keeps the point under the cursor fixed: with the cursor 100 px right of centre,
                // translation 0 and scale 1 → 1.12, the new translation is 100 + 1.12 × (0 − 100)
                // = −12.
                imgTX = pivotX + sf * (imgTX - pivotX);
                imgTY = pivotY + sf * (imgTY - pivotY);
                clampTranslate();
                applyTransform();
                updateZoomCursor();
                updateZoomResolution();
            }
            e.consume();
        });

        // 2. ZOOM Event (pinch du trackpad)
        imageCell.addEventHandler(ZoomEvent.ZOOM, e -> {
            // Pinch gestures use the same pivot math as the wheel, with the gesture's own zoom
            // factor instead of a fixed step.
            if (imageView.getImage() == null) return;
            double oldScale = imgScale;
            imgScale = Math.max(MIN_SCALE, Math.min(imgScale * e.getZoomFactor(), MAX_SCALE));
            if (imgScale != oldScale) {
                double pivotX = e.getX() - imageCell.getWidth() / 2.0;
                double pivotY = e.getY() - imageCell.getHeight() / 2.0;
                double sf = imgScale / oldScale;
                imgTX = pivotX + sf * (imgTX - pivotX);
                imgTY = pivotY + sf * (imgTY - pivotY);
                clampTranslate();
                applyTransform();
                updateZoomCursor();
                updateZoomResolution();
            }
            e.consume();
        });

        imageCell.addEventHandler(ZoomEvent.ZOOM_FINISHED, e -> {
            // A pinch that ends within 5% of 1× snaps back fully, clearing leftover translation
            // and any hi-res copy.
            if (imgScale <= MIN_SCALE + 0.05) resetZoom();
            e.consume();
        });

        // 3. Pan
        // Utilisation de MOUSE_PRESSED au lieu de DRAG_DETECTED
        imageCell.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Only the primary button starts a pan.
            if (e.getButton() != MouseButton.PRIMARY) return;
            wasDragged  = false;
            // L'ancre = Position Souris - Position Image actuelle
            // Ainsi, quand on bouge, on applique juste le delta.
            dragAnchorX = e.getX() - imgTX;
            // Anchor = mouse minus current translation, so later drags only need the mouse
            // position to set the new translation.
            dragAnchorY = e.getY() - imgTY;
            // Feedback visuel immédiat si zoomé
            if (imgScale > MIN_SCALE + 0.001) {
                imageCell.setCursor(Cursor.CLOSED_HAND);
            }
            e.consume();
        });

        imageCell.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Distance moved since the press, measured while the translation has not yet changed.
            double dx = e.getX() - dragAnchorX - imgTX;
            double dy = e.getY() - dragAnchorY - imgTY;
            // A 3 px dead zone separates a click from a drag, so a slightly shaky click still
            // resets the zoom.
            if (!wasDragged && (Math.abs(dx) > 3 || Math.abs(dy) > 3)) {
                wasDragged  = true;
            }
            // Panning happens only while zoomed; at 1× a drag just marks wasDragged, which
            // suppresses the reset on release.
            if (wasDragged && imgScale > MIN_SCALE + 0.001) {
                imgTX = e.getX() - dragAnchorX;
                imgTY = e.getY() - dragAnchorY;
                clampTranslate();
                applyTransform();
            }
            e.consume();
        });

        imageCell.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            // Returns the cursor to the open hand when zoomed or to the default at 1×.
            updateZoomCursor();
            e.consume();
        });

        // 4. Click : Reset si pas de drag
        imageCell.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // A plain primary click on the image resets to 1× at any zoom level.
            if (!wasDragged && e.getButton() == MouseButton.PRIMARY) resetZoom();
            e.consume();
        });

        imageCell.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> updateZoomCursor());
        // The cell's cursor is reset on exit; entry restores the zoom cursor.
        imageCell.addEventHandler(MouseEvent.MOUSE_EXITED,  e -> imageCell.setCursor(Cursor.DEFAULT));
    }

    private void zoom(boolean in) {
        // Button zoom pivots on the cell centre, so the pivot is zero and the translation just
        // scales with the zoom, e.g. 50 becomes 56 at one 1.12 step.
        double factor = in ? ZOOM_STEP : 1.0 / ZOOM_STEP;
        double oldScale = imgScale;
        imgScale = Math.max(MIN_SCALE, Math.min(imgScale * factor, MAX_SCALE));
        if (imgScale != oldScale) {
            double pivotX = 0;
            double pivotY = 0;
            double sf = imgScale / oldScale;
            imgTX = pivotX + sf * (imgTX - pivotX);
            imgTY = pivotY + sf * (imgTY - pivotY);
            clampTranslate();
            applyTransform();
            updateZoomCursor();
            updateZoomResolution();
        }
    }

    /**
     * The only place zoom and pan state is written to the view; every change to imgScale, imgTX or
     * imgTY is followed by this call.
     */
    private void applyTransform() {
        imageView.setScaleX(imgScale);
        imageView.setScaleY(imgScale);
        imageView.setTranslateX(imgTX);
        imageView.setTranslateY(imgTY);
    }

    private void clampTranslate() {
        // On utilise les dimensions calculées par le FitWidth/FitHeight
        double scaledW = imageView.getFitWidth() * imgScale;
        // Uses the fit box, not the displayed picture, so with a preserved aspect ratio the limits
        // may exceed the real image edges.
        double scaledH = imageView.getFitHeight() * imgScale;
        // Example: cell 800 wide, fit 760, scale 2 gives 1520 px, so maxX = (1520 − 800) / 2 + 40
        // = 400; at 1× the value is (760 − 800) / 2 + 40 = 20.
        double maxX = Math.max(0, (scaledW - imageCell.getWidth()) / 2.0 + ZOOM_PAD);
        double maxY = Math.max(0, (scaledH - imageCell.getHeight()) / 2.0 + ZOOM_PAD);
        imgTX = Math.max(-maxX, Math.min(maxX, imgTX));
        imgTY = Math.max(-maxY, Math.min(maxY, imgTY));
    }

    private void resetZoom() {
        // Clears zoom, pan, the grab cursor and bounds picking, then drops any hi-res copy.
        imgScale = MIN_SCALE; imgTX = 0; imgTY = 0;
        applyTransform();
        imageCell.setCursor(Cursor.DEFAULT);
        imageCell.setPickOnBounds(false);
        revertToScreenRes();
    }

    private void updateZoomCursor() {
        // The 0.001 margin avoids treating floating-point noise just above 1.0 as zoomed.
        if (imgScale > MIN_SCALE + 0.001) {
            imageCell.setCursor(Cursor.OPEN_HAND);
            imageCell.setPickOnBounds(true);
        } else {
            imageCell.setCursor(Cursor.DEFAULT);
            imageCell.setPickOnBounds(false);
        }
    }

    /** Re-evaluates image resolution after a zoom change: the screen-res copy is
     *  upgraded to the ultra-HD file once zoom passes the detail it holds, and
     *  swapped back when zoom returns near 1×. */
    private void updateZoomResolution() {
        // Above 1.01× a higher-resolution copy is wanted; at or below it the screen copy is used.
        if (imgScale > MIN_SCALE + 0.01)
            ensureHiRes();
        else
            revertToScreenRes();
    }

    private void ensureHiRes() {
        int idx = getCurrentIndex();
        // Guards against an index out of range.
        if (idx < 0 || idx >= images.size()) return;
        FileInfo fi = images.get(idx);
        String id = fi.getId();
        // Already decoded for this file: just put it back on the view if something else is shown.
        if (hiResImage != null && id.equals(hiResId)) {
            if (imageView.getImage() != hiResImage && !hiResImage.isError())
                imageView.setImage(hiResImage);
            return;
        }
        if (hiResLoading) return;
        // The screen copy never reached the decode cap, so it already holds the
        // file's full resolution — a larger decode cannot gain sharpness.
        Image screen = viewCache.get(id);
        // When the cached screen copy is smaller than the cap on both sides, no larger decode is
        // attempted; e.g. with a 2880 cap a 2000 × 1500 screen copy stops here.
        if (screen != null && !screen.isError()) {
            int cap = viewerMaxDim();
            if (screen.getWidth() < cap && screen.getHeight() < cap) return;
        }
        // Set before the task is queued so repeated zoom steps during the decode start no second
        // one.
        hiResLoading = true;
        ClientSingleton.getInstance().getClientConnector().ifPresent(c ->
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        File file = c.getFile(fi);
                        if (file != null && file.exists()) {
                            Image hi = new Image(file.toURI().toString(),
                                    ZOOM_HIRES_MAX_DIM, ZOOM_HIRES_MAX_DIM, true, true, false);
                            if (!hi.isError()) {
                                ClientSingleton.getInstance().runLater(() -> {
                                    int cur = getCurrentIndex();
                                    // Applied only if the user is still zoomed on the same file;
                                    // otherwise the decode is dropped without being cached.
                                    if (imgScale > MIN_SCALE + 0.01 && cur >= 0 && cur < images.size()
                                            && id.equals(images.get(cur).getId())) {
                                        hiResImage = hi;
                                        hiResId = id;
                                        imageView.setImage(hi);
                                    }
                                });
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Cleared in finally so a failed or discarded decode lets a later zoom try
                        // again.
                        hiResLoading = false;
                    }
                })
        );
    }

    private void revertToScreenRes() {
        // Forgets the hi-res copy whether or not it is on screen, so the next zoom decodes again.
        hiResId = null;
        Image hr = hiResImage;
        hiResImage = null;
        if (hr == null) return;
        // Swaps the view back only when it shows the hi-res image, and only to a valid cached
        // screen copy; otherwise the view is left as it is.
        if (imageView.getImage() == hr) {
            int idx = getCurrentIndex();
            if (idx >= 0 && idx < images.size()) {
                Image screen = viewCache.get(images.get(idx).getId());
                if (screen != null && !screen.isError())
                    imageView.setImage(screen);
            }
        }
    }

    // ── Top bar ───────────────────────────────────────────────────────────────

    private HBox buildTopBar() {
        // ── Sender info (derived from the first image, which anchors the group) ──
        FileInfo firstImage  = images.get(0);
        // The header shows the first image's sender and time for the whole group; the name falls
        // back to the "my_message" string when no contact is found or its text is empty.
        String senderName = ClientSingleton.getInstance().getString("my_message");
        ContactInfo contactInfo = null;
        Optional<ContactInfo> optContact = ClientSingleton.getInstance().getContactInfoByUserId(firstImage.getSenderId());
        if (optContact.isPresent()) {
            contactInfo = optContact.get();
            String n = contactInfo.toString().trim();
            if (!n.isEmpty()) senderName = n;
        }

        // The avatar is built from the contact found by user id, then overridden below by a more
        // specific source.
        AvatarPane avatar = AvatarPane.getInstance(contactInfo, AVATAR_SIZE, 14, false);
        // Own messages show the current user's info; others are looked up by id or extension, then
        // by number, and finally the session info is used.
        if (firstImage.getSenderId() != null && (firstImage.getSenderId().equals(ClientSingleton.getInstance().getUserId()))) {
            avatar.setObjectInfo(ClientSingleton.getInstance().getUserInfo());
        }
        else {
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserIdOrExt(firstImage.getSenderId());
            if (optionalContactInfo.isEmpty()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(firstImage.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                avatar.setObjectInfo(optionalContactInfo.get());
            } else {
                ClientSingleton.getInstance().getSessionInfo(firstImage.getSessionId()).ifPresent(avatar::setObjectInfo);
            }
        }
        // Finalises the avatar after its object info has been chosen.
        avatar.setDefaultBackgroundColor().build();

        Label nameLabel = new Label(senderName);
        nameLabel.setStyle("-fx-text-fill: white;"
                + "-fx-font-size: 16" + Theme.getFontResolution() + ";"
                + "-fx-font-weight: bold;");

        String dateStr = ClientSingleton.getInstance().getDateTimeString(firstImage.getTime());
        Label dateLabel = new Label(dateStr);
        dateLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.65);"
                + "-fx-font-size: 12" + Theme.getFontResolution() + ";");

        VBox senderBox = new VBox(2, nameLabel, dateLabel);
        senderBox.setAlignment(Pos.CENTER_LEFT);

        HBox leftGroup = new HBox(10, avatar, senderBox);
        leftGroup.setAlignment(Pos.CENTER_LEFT);
        leftGroup.setPadding(new Insets(0, 0, 0, 12));
        // The sender group grows to push the buttons to the right edge.
        HBox.setHgrow(leftGroup, Priority.ALWAYS);

        // ── Buttons ──────────────────────────────────────────────────────────────
        starBtn.setOnMouseClicked(e ->{
            // Star clicks reach makeStarMessage through this handler as well as the one added in
            // buildTopButtonsBar.
            makeStarMessage();
            e.consume();
        });

        // Built inside buildTopBar, so a rebuilt top bar also replaces rightGroup.
        rightGroup = buildTopButtonsBar();
        rightGroup.setAlignment(Pos.CENTER_RIGHT);
        rightGroup.setPadding(new Insets(0, 12, 0, 0));
        // ── Assemble ─────────────────────────────────────────────────────────────
        HBox bar = new HBox(leftGroup, rightGroup);
        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(TOP_BAR_H);
        bar.setMinHeight(TOP_BAR_H);
        bar.setMaxHeight(TOP_BAR_H);
        bar.setPadding(new Insets(TOP_BAR_PAD, 0, TOP_BAR_PAD, 0));
        bar.setStyle("-fx-background-color: rgba(0,0,0,0.55);");
        // Clicks on the bar are consumed so they do not reach handlers behind it.
        bar.setOnMouseClicked(e -> e.consume());
        // Sets the star icon for the current image now that the bar exists.
        updateStarButton();
        return bar;
    }

    private HBox buildTopButtonsBar() {
        // Click handlers are added on the first build only, since a rebuild reuses the same buttons.
        boolean firstBuild = !topButtonsHandlersAdded;
        // Marked before the handlers are added, so only the first call registers click handlers on
        // these reused buttons.
        topButtonsHandlersAdded = true;
        zoomInBtn.setImagePath(getZoomInImagePath());
        zoomInBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) zoomInBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            zoom(true);
            e.consume();
        });

        zoomOutBtn.setImagePath(getZoomOutImagePath());
        zoomOutBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) zoomOutBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            zoom(false);
            e.consume();
        });

        fullScreenBtn.setImagePath(getFullScreenImagePath());
        fullScreenBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) fullScreenBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // lastBounds being set means the viewer is currently filling the screen, so the same
            // button toggles between full-screen layout and the saved bounds.
            if (lastBounds != null)
                setToLastBounds();
            else
                setFullScreenByLayout();
            e.consume();
        });
        // A 40 px right margin separates the view buttons (zoom and full screen) from the message
        // actions.
        HBox.setMargin(fullScreenBtn, new Insets(0, 40, 0, 0));

        starBtn.setImagePath(getStarImagePath());
        starBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) starBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            makeStarMessage();
            e.consume();
        });

        downloadBtn.setImagePath(getDownloadImagePath());
        downloadBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) downloadBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            openSaveFile(false);
            e.consume();
        });

        shareBtn.setImagePath(getShareImagePath());
        shareBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        if (firstBuild) shareBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // Shares the file currently on display through the singleton.
            FileInfo fileInfo = images.get(getCurrentIndex());
            ClientSingleton.getInstance().shareMessage(fileInfo);
            e.consume();
        });

        updateStarButton();

        // Delete File Button
        deleteBtn.setImagePath(getDeleteImagePath());
        deleteBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        // The delete button always has its handler, but setDeleteFle decides whether it is in the
        // bar.
        if (firstBuild) deleteBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            deleteMessage();
            e.consume();
        });

        HBox spacingBox = new HBox();
        HBox.setHgrow(spacingBox, Priority.ALWAYS);
        // deleteBtn is part of the initial bar; setDeleteFle then removes it for files that cannot
        // be deleted.
        HBox bar = new HBox(20, spacingBox,
                zoomInBtn, zoomOutBtn, fullScreenBtn, starBtn, downloadBtn, shareBtn, deleteBtn);
        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(TOP_BAR_H);
        bar.setMinHeight(TOP_BAR_H);
        bar.setMaxHeight(TOP_BAR_H);
        bar.setOnMouseClicked(e -> e.consume());
        return bar;
    }

    private HBox buildBottomButtonsBar() {
        replyBtn.setImagePath(getReplyImagePath());
        replyBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        // Reply sends the current file under the "messageInfo" key in a notification, then closes
        // the viewer.
        replyBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            FileInfo fileInfo = images.get(getCurrentIndex());
            Map<String, Object> data = new HashMap<>();
            data.put("messageInfo", fileInfo);
            ClientSingleton.getInstance().doNotify("smile.uccproject.GET_REPLY_MESSAGE_INFO", data);
            close();
            e.consume();
        });

        Button closeBtn = new Button(ClientSingleton.getInstance().getString("notify_exit"));
        closeBtn.setStyle("-fx-background-color:white;-fx-text-fill: rgba(28, 28, 28, 1);"
                + "-fx-border-radius: " + Constants.BUTTON_RADIUS + ";" + "-fx-background-radius: " + Constants.BUTTON_RADIUS + ";-fx-background-insets: 2;"
                + "-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";"
                + "-fx-font-size: 14" + Theme.getFontResolution() + ";"
                + "-fx-font-weight: 500;");
        // Applies the singleton's mouse cursor setup to the close button.
        ClientSingleton.getInstance().setMouseCursor(closeBtn);
        closeBtn.setMinHeight(35);
        closeBtn.setMinWidth(80);
        closeBtn.setOnAction(event -> {
            close();
            event.consume();
        } );
        HBox spacingBox = new HBox();
        HBox.setHgrow(spacingBox, Priority.ALWAYS);

        // The chip is created before the bar because the HBox needs the node; it stays hidden and
        // unmanaged until updateCallChip shows it.
        ensureCallChip();
        HBox bar = new HBox(30, spacingBox, callChip, replyBtn, closeBtn);
        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(BOTTOM_BAR_H);
        bar.setMinHeight(BOTTOM_BAR_H);
        bar.setMaxHeight(BOTTOM_BAR_H);
        bar.setOnMouseClicked(e -> e.consume());
        bar.setPadding(new Insets(0, 5, 0, 0));
        // The bar grows to take the space right of the thumbnail strip, and its inner spacer
        // pushes the buttons to the right.
        HBox.setHgrow(bar, Priority.ALWAYS);
        return bar;
    }

    // ── Star helpers ──────────────────────────────────────────────────────────

    private void updateStarButton() {
        // A file counts as starred when bit 0 of its code is set: code 3 is starred, code 2 is
        // not.
        FileInfo fileInfo = images.get(getCurrentIndex());
        boolean starred = ((fileInfo.getCode() & 1) == 1);
        starBtn.setImagePath(starred
                ? getStarActiveImagePath()
                : getStarImagePath());
        starBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
    }

    // ── Build / update thumbnails ─────────────────────────────────────────────

    private void buildThumbs() {
        // Clears first, so rebuilding after the list changes leaves one cell per current image.
        thumbBar.getChildren().clear();
        thumbBar.setAlignment(Pos.CENTER_LEFT);
        for (int i = 0; i < images.size(); i++) {
            final int idx = i;
            StackPane cell = buildThumbCell(i == getCurrentIndex());
            // A click on a different thumbnail does the same work as navigation, but prefetches
            // both neighbours because there is no direction; a click on the current one only
            // consumes the event.
            cell.setOnMouseClicked(e -> {
                if (getCurrentIndex() != idx) {
                    // The strip is not paged here; the clicked cell is already visible.
                    currentIndex.set(idx);
                    updateThumbs();
                    updateStarButton();
                    loadImage(idx);
                    if (idx + 1 < images.size()) prefetchImage(idx + 1);
                    if (idx - 1 >= 0) prefetchImage(idx - 1);
                }
                e.consume();
            });
            thumbBar.getChildren().add(cell);
            // Thumbnail images load afterwards, asynchronously where needed.
            loadThumb(idx, cell);
        }
    }

    /** Creates one thumbnail cell. */
    private static StackPane buildThumbCell(boolean active) {
        // Rounded clip of 38 × 60 with a 4 px corner radius, the same radius as the border.
        Rectangle clip = new Rectangle(THUMB_WIDTH, THUMB_HEIGHT);
        clip.setArcWidth(THUMB_ARC * 2);
        clip.setArcHeight(THUMB_ARC * 2);

        ImageView iv = new ImageView();
        iv.setFitWidth(THUMB_WIDTH);
        iv.setFitHeight(THUMB_HEIGHT);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        Rectangle border = new Rectangle(THUMB_WIDTH, THUMB_HEIGHT);
        border.setFill(Color.TRANSPARENT);
        border.setArcWidth(THUMB_ARC * 2);
        border.setArcHeight(THUMB_ARC * 2);
        // Mouse-transparent so clicks reach the cell beneath the border.
        border.setMouseTransparent(true);
        applyThumbBorder(border, active);

        // Child order matters: the ImageView must stay at index 0 and the border last, because
        // other methods cast children by position.
        StackPane cell = new StackPane(iv, border);
        cell.setClip(clip);
        cell.setPrefSize(THUMB_WIDTH, THUMB_HEIGHT);
        cell.setMinSize(THUMB_WIDTH, THUMB_HEIGHT);
        cell.setMaxSize(THUMB_WIDTH, THUMB_HEIGHT);
        cell.setAlignment(Pos.CENTER);
        cell.setCursor(Cursor.HAND);
        cell.setPickOnBounds(true);
        cell.setStyle("-fx-background-color: rgba(80,80,80,0.6);"
                + "-fx-background-radius: " + THUMB_ARC + ";");
        return cell;
    }

    // Indices inside the thumb cell: 0 = ImageView, last = border Rectangle
    private static final Color BORDER_ACTIVE = Color.WHITE;
    /**
     * Dim borders are white at 30% opacity and 1 px; the active one is solid white at 2.5 px.
     */
    private static final Color BORDER_DIM    = Color.rgb(255, 255, 255, 0.30);

    private static void applyThumbBorder(Rectangle border, boolean active) {
        border.setStroke(active ? BORDER_ACTIVE : BORDER_DIM);
        border.setStrokeWidth(active ? THUMB_BORDER_ACTIVE : THUMB_BORDER_DIM);
    }

    private void updateThumbs() {
        for (int i = 0; i < thumbBar.getChildren().size(); i++) {
            StackPane cell = (StackPane) thumbBar.getChildren().get(i);
            // The border is the last child of each cell, as built by buildThumbCell.
            Rectangle border = (Rectangle) cell.getChildren().get(cell.getChildren().size() - 1);
            applyThumbBorder(border, i == getCurrentIndex());
        }
    }

    private void loadThumb(int index, StackPane cell) {
        FileInfo fi = images.get(index);
        ImageView iv = (ImageView) cell.getChildren().get(0);
        // Uses an image the client already holds in memory when it decoded without error; no file
        // access is needed.
        ImageResource mem = ClientSingleton.getInstance().getContentImage(fi.getId());
        if (mem != null && !mem.getImage().isError()) { iv.setImage(mem.getImage()); return; }

        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                Optional<ClientConnector> opt = ClientSingleton.getInstance().getClientConnector();
                if (opt.isEmpty()) return;
                File file = opt.get().getFile(fi);
                if (file == null || !file.exists()) return;
                // Decodes at twice the cell size, 76 × 120, for sharper thumbnails on high-density
                // screens.
                Image img = new Image(file.toURI().toString(),
                        THUMB_WIDTH * 2, THUMB_HEIGHT * 2,
                        true, true, false);
                // Only the assignment returns to the UI thread; a missing file leaves the
                // thumbnail empty until showImage or updateThumbForFile fills it.
                if (!img.isError())
                    ClientSingleton.getInstance().runLater(() -> iv.setImage(img));
            } catch (Exception ignored) {}
        });
    }

    // ── Retarget / Close ──────────────────────────────────────────────────────

    private void updateImages(List<FileInfo> newImages, int startIndex, ImageActionListener listener) {
        images.clear();
        images.addAll(newImages);
        // Cached and hi-res images belong to the old group, so they are dropped.
        viewCache.clear();
        hiResImage = null;
        hiResId = null;

        actionListener = listener;

        int idx = Math.max(0, Math.min(startIndex, images.size() - 1));
        // Reset to no page before scrollToThumb so the page comparison always applies the scroll.
        stripPage = -1;
        // This change fires the index listener while rightGroup still belongs to the old bar, so
        // setDeleteFle runs again below after the rebuild.
        currentIndex.set(idx);

        // The top bar is rebuilt because the sender, date and avatar come from the new group's
        // first image; the shared buttons move into the new bar.
        getChildren().remove(topBar);
        topBar = buildTopBar();
        AnchorPane.setTopAnchor(topBar,   0.0);
        AnchorPane.setLeftAnchor(topBar,  0.0);
        AnchorPane.setRightAnchor(topBar, 0.0);
        getChildren().add(topBar);
        // Re-registers the new bar with the popup's motion listeners, which onShow set up on the
        // removed one.
        myPopupWindow.initMotionListeners(topBar);
        setDeleteFle();
        setArrowsVisibility(idx);

        buildThumbs();
        // With stripPage at −1 this always applies, jumping straight to the page of the start
        // image.
        scrollToThumb(idx, false);
        resetZoom();
        updateStarButton();
        // Loads the new start image; the thumbnails and top bar are already rebuilt for the new
        // list.
        loadImage(idx);
    }

    void close() {
        // Only the viewer that is still registered clears the static field, so a newer viewer
        // stays reachable.
        if (activeViewer == this) activeViewer = null;
        // Unregisters the stage from the full-screen viewer list whether or not it was maximised.
        ClientSingleton.getInstance().removeFullscreenViewer(myPopupWindow.getStage());
        if (callChipAnim != null) callChipAnim.stop();
        Scene scene = getScene();
        if (scene != null) scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
        // Same four actions as initObservable, so this viewer receives no notifications after
        // closing.
        String[] actions = {IntentConstants.FILE_TRANSFER_STARTED, IntentConstants.FILE_TRANSFER_PROGRESS,
                            IntentConstants.FILE_TRANSFER_ENDED, IntentConstants.REMOVE_MESSAGE};
        ClientSingleton.getInstance().removeObserver(this, actions);
        // Hiding the popup also fires the onHidden handler set in onShow.
        myPopupWindow.hide();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static StackPane buildNavButton(String svgData) {
        // Builds a 28 px circular button with a white SVG arrow drawn as a stroke; the arrow is
        // mouse-transparent so the circle and pane take the clicks.
        Circle bg = new Circle(14, Color.rgb(0, 0, 0, 0.45));
        SVGPath arrow = new SVGPath();
        arrow.setContent(svgData);
        arrow.setStroke(Color.WHITE);
        arrow.setStrokeWidth(2.5);
        arrow.setFill(Color.TRANSPARENT);
        arrow.setMouseTransparent(true);

        StackPane btn = new StackPane(bg, arrow);
        btn.setPrefSize(BTN_SIZE, BTN_SIZE);
        btn.setMinSize(BTN_SIZE,  BTN_SIZE);
        btn.setMaxSize(BTN_SIZE,  BTN_SIZE);
        btn.setAlignment(Pos.CENTER);
        btn.setPickOnBounds(true);
        btn.setCursor(Cursor.HAND);
        // Hover darkens the circle from 45% to 70% black and leaving restores it.
        btn.setOnMouseEntered(e -> bg.setFill(Color.rgb(0, 0, 0, 0.70)));
        btn.setOnMouseExited( e -> bg.setFill(Color.rgb(0, 0, 0, 0.45)));
        return btn;
    }

    private static Pane getRootPane() {
        Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
        // Takes 88% of the screen capped at 1120 × 840, e.g. 1024 × 768 gives 901 × 675.
        int w = (int) Math.min(screen.getWidth()  * 0.88, 1120.0);
        int h = (int) Math.min(screen.getHeight()  * 0.88, 840.0);
        // Width is raised to at least the height; for 1920 × 1080 both caps apply and the result
        // is 1120 × 840.
        w= Math.max(w, h);
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: white;"
                + "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";"
                + "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";"
                + "-fx-background-insets: 4 4 4 4;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 12, 0.0, 0, 8);");
        root.setPrefWidth(w);
        root.setPrefHeight(h);
        root.setMaxWidth(w);
        root.setMaxHeight(h);
        // The minimum keeps the window at least 620 × 420 even on small screens.
        root.setMinWidth(MIN_WINDOW_WIDTH);
        root.setMinHeight(MIN_WINDOW_HEIGHT);
        return root;
    }

    private void onShow() {
        boolean linux= (ClientUtil.getOS() == ClientUtil.OS.LINUX);
        Window owner = null;
        // Off Linux, an invisible zero-size utility stage at the screen centre acts as owner, and
        // hiding it closes the viewer.
        if (!linux) {
            // Pseudo Owner (Used to Simulate that the viewer window is dependant to the main window)
            // and prevent overlapping
            Stage pseudoOwner = new Stage();
            pseudoOwner.initStyle(StageStyle.UTILITY);
            pseudoOwner.setOpacity(0);
            pseudoOwner.setHeight(0);
            pseudoOwner.setWidth(0);
            Rectangle2D mainScreen = ClientSingleton.getInstance().getCurrentScreenBounds();
            pseudoOwner.setX(mainScreen.getMinX() + (mainScreen.getWidth()) / 2);
            pseudoOwner.setY(mainScreen.getMinY() + (mainScreen.getHeight()) / 2);
            pseudoOwner.show();
            pseudoOwner.setOnHidden(e -> close());
            owner = pseudoOwner;
        }
         // The popup wraps the root pane; the top bar is passed to its motion listeners.
         myPopupWindow = MyPopupWindow.getNewInstance(rootPane, owner, true)
                .setAlwaysOnTop(ClientSingleton.getInstance().isParentWindowAlwaysOnTop())
                 .setTitle(ClientSingleton.getInstance().getPackageName() + "."
                         + getClass().getSimpleName())
                .initMotionListeners(topBar);
        // On Linux there is no owner, so the viewer's own stage hiding closes it.
        if (linux) {
            // Without a pseudo owner, fire close() when the stage itself is hidden.
            myPopupWindow.getStage().setOnHidden(e -> close());
        }
        // Saved before any full-screen change so setToLastBounds can restore it.
        rootPaneOriginalStyle = rootPane.getStyle();
        // The cast matches getRootPane, which builds a StackPane; the overlay must be added after
        // the viewer so it lies on top.
        installResizeOverlay((StackPane) rootPane, myPopupWindow.getStage());
        myPopupWindow.setNoneModality();
        // Registers with the singleton's list of opened popups before the window is shown.
        ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        myPopupWindow.makeVisibleInTaskbar();
        myPopupWindow.showInCenter();
    }

    private static ImageButton makeIconButton(double size) {
        // Static because it runs in field initialisers before the constructor body; every button
        // gets a transparent background.
        ImageButton btn = new ImageButton(false);
        btn.setSize((int) size, (int) size);
        btn.setBackgroundColor("transparent");
        return btn;
    }

    /** Remove the displayed file. */
    private void deleteMessage() {
        // The file is captured on the UI thread before the background task, so later navigation
        // does not change which file is deleted.
        FileInfo fileInfo = images.get(getCurrentIndex());
        // The viewer itself changes only when a REMOVE_MESSAGE notification for the file arrives,
        // handled in onImageRemoved.
        MyThreadPoolManager.getInstance().execute(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.getInstance().getSessionInfo(fileInfo.getSessionId()).ifPresent(sessionInfo -> {
                try {
                    clientConnector.deleteMessage(sessionInfo, fileInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }));
    }

    /**
     * Gets the file and opens it or shows the Save dialog.
     *
     * @param isOpenFile true to Open the file otherwise false to Save the file.
     */
    public void openSaveFile(boolean isOpenFile) {
        // Nothing happens without a connector; errors from fetching, opening or saving are logged
        // with the class name.
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        FileInfo fileInfo = images.get(getCurrentIndex());
        if (optionalClientConnector.isPresent()) {
            try {
                File file = optionalClientConnector.get().getFile(fileInfo);
                if (isOpenFile) {
                    ClientSingleton.getInstance().openFile(file);
                }
                else {
                    saveFile(file);
                }
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error openSaveFile : " + ex.getMessage());
            }
        }
    }

    private void saveFile(File file) {
        // Drops everything up to and including the first hyphen from the suggested name, e.g.
        // "abc-photo.jpg" becomes "photo.jpg"; names without a hyphen are kept.
        String name = file.getName();
        int n = name.indexOf("-");
        if (n != -1) {
            name = name.substring(n + 1);
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        fileChooser.setInitialFileName(name);
        // The dialog is owned by this pane's window; a cancelled dialog returns null and nothing
        // is written.
        File selectedFile = fileChooser.showSaveDialog(this.getScene().getWindow());
        if (selectedFile != null) {
            // A 4 KiB chunked copy to a temporary file, which then replaces an existing target.
            File tmp = new File(selectedFile.getPath() + ".tmp");
            try {
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(tmp)
                ) {
                    byte[] b = new byte[4096];
                    // n is reused here as the byte count of each read; the try-with-resources
                    // closes both streams before the move.
                    while ((n = fis.read(b)) != -1) {
                        fos.write(b, 0, n);
                    }
                }
                Files.move(tmp.toPath(), selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception e) {
                e.printStackTrace();
                // On failure the partial temp file is deleted and the error is shown in an alert.
                tmp.delete();
                ClientSingleton.getInstance().showAlert(e.toString());
            }
        }
    }

    private void makeStarMessage() {
        FileInfo fileInfo = images.get(getCurrentIndex());
        int code;
        // Toggles bit 0: a starred file sends code 0, any other sends 1.
        if ((fileInfo.getCode() & 1) == 1) {
            code = 0;
        }
        else {
            code = 1;
        }
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.getInstance().getSessionInfo(fileInfo.getSessionId()).ifPresent(sessionInfo -> {
                try {
                    // Marks just this one message through the connector for its session; nothing
                    // happens without a connector or session.
                    clientConnector.markMessages(sessionInfo, List.of(fileInfo), code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
        // Refreshes the icon from the file's code right after the request.
        updateStarButton();
    }


    private void initObservable() {
        String[] actions = { IntentConstants.FILE_TRANSFER_STARTED,
                IntentConstants.FILE_TRANSFER_PROGRESS,
                IntentConstants.FILE_TRANSFER_ENDED,
                IntentConstants.REMOVE_MESSAGE
        };
        // Registered in the constructor so transfers that finish before the window appears are
        // still seen.
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // Removal and transfer notifications both read the file from the "messageInfo" key.
        if (action.equals(IntentConstants.REMOVE_MESSAGE)) {
            FileInfo removed = (FileInfo) data.get("messageInfo");
            if (removed != null) onImageRemoved(removed.getId());
        } else if (action.equals(IntentConstants.FILE_TRANSFER_STARTED) ||
                action.equals(IntentConstants.FILE_TRANSFER_PROGRESS) ||
                action.equals(IntentConstants.FILE_TRANSFER_ENDED)) {
            onTransferAction(action, data);
        }
    }

    /**
     * Reacts to file-transfer events for the images shown in this viewer: when an
     * image finishes downloading it is cached, set on its thumbnail and shown in
     * the main view if it is the current image; if the file is not available the
     * error placeholder is shown instead.
     *
     * @param action one of the {@code FILE_TRANSFER_*} intents
     * @param data   notification payload carrying the {@link FileInfo}
     */
    private void onTransferAction(String action, Map<String, Object> data) {
        // Moves to the JavaFX thread, since notifications may arrive on other threads.
        Platform.runLater(() -> {
            FileInfo fi = (FileInfo) data.get("messageInfo");
            if (fi == null) return;
            // Only FILE_TRANSFER_ENDED is acted on; start and progress events are accepted but do
            // nothing.
            if (action.equals(IntentConstants.FILE_TRANSFER_ENDED)) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(c -> {
                    try {
                        File file = c.getFile(fi);
                        if (file != null && file.exists()) {
                            // Decoding runs here on the UI thread, unlike the pool-thread decodes
                            // in loadImage.
                            Image img = decodeBounded(file);
                            if (!img.isError()) {
                                viewCache.put(fi.getId(), img);
                                updateThumbForFile(fi.getId(), img);
                                // The image is cached and its thumbnail filled even when it is not
                                // current, so navigating to it later is a cache hit.
                                if (fi.getId().equals(images.get(getCurrentIndex()).getId())) {
                                    showImage(img);
                                }
                                return;
                            }
                        }
                        // Download finished but file is not available (e.g. deleted): show error placeholder.
                        if (fi.getId().equals(images.get(getCurrentIndex()).getId())) {
                            showError();
                        }
                    } catch (Exception ex) {
                        ClientSingleton.toLog("ImageGroupViewerPane", "onTransferAction: " + ex);
                        if (fi.getId().equals(images.get(getCurrentIndex()).getId())) {
                            showError();
                        }
                    }
                });
            }
        });
    }

    private void updateThumbForFile(String fileId, Image img) {
        for (int i = 0; i < images.size(); i++) {
            // Stops at the first match and fills the thumbnail only if it is still empty.
            if (images.get(i).getId().equals(fileId)) {
                if (i < thumbBar.getChildren().size()) {
                    StackPane cell = (StackPane) thumbBar.getChildren().get(i);
                    ImageView tv   = (ImageView) cell.getChildren().get(0);
                    if (tv.getImage() == null) tv.setImage(img);
                }
                break;
            }
        }
    }

    /**
     * Removes a deleted image from the viewer in place: if at most one file
     * remains the viewer closes, otherwise it stays open on the next image (or
     * the last one when it was the trailing image of the group).
     *
     * @param removedId id of the deleted file
     */
    private void onImageRemoved(String removedId) {
        int removedIndex = -1;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getId().equals(removedId)) { removedIndex = i; break; }
        }
        if (removedIndex == -1) return;
        // The removed file is dropped from the list in place; when one or zero remain the viewer
        // closes.
        images.remove(removedIndex);
        if (images.size() <= 1) { close(); return; }
        // The index is kept, so the image that followed the removed one is shown; e.g. three
        // images viewing index 2, removing index 0 leaves index 2 out of range and it becomes 1.
        if (getCurrentIndex() >= images.size()) {
            currentIndex.set(images.size() -1);
        }
        // Called directly because the index may not change, in which case the property listener
        // would not fire.
        setDeleteFle();
        setArrowsVisibility(getCurrentIndex());
        // Thumbnails are rebuilt for the shorter list, but the strip is not re-paged.
        buildThumbs();
        updateStarButton();
        loadImage(getCurrentIndex());
    }

    /**
     * Installs edge/corner resize drag strips on the viewer root pane.
     *
     * <p>Invisible 8 px strips are placed on the right, left and bottom edges and
     * on the bottom corners of the StackPane; dragging them resizes the stage
     * and the root pane.</p>
     *
     * @param rootPane the StackPane root of the viewer popup
     * @param stage    the stage backing the popup window
     */
    private static void installResizeOverlay(StackPane rootPane, Stage stage) {
        // Each edge strip stops 8 px short of the ends so the corner strips, twice as large, own
        // the corners.
        final double resizeBorder = RESIZE_BORDER;

        // ── Overlay pane that lives on top of everything ──────────────────────
        AnchorPane overlay = new AnchorPane();
        // pickOnBounds off lets clicks pass through the overlay except where a strip lies.
        overlay.setPickOnBounds(false);
        overlay.setMaxWidth(Double.MAX_VALUE);
        overlay.setMaxHeight(Double.MAX_VALUE);
        overlay.setMouseTransparent(false);

        // ── Resize strips ─────────────────────────────────────────────────────
        // East edge
        Pane eStrip  = makeResizeStrip(Cursor.E_RESIZE);
        // South edge
        Pane sStrip  = makeResizeStrip(Cursor.S_RESIZE);
        // South-east corner
        Pane seStrip = makeResizeStrip(Cursor.SE_RESIZE);
        // West edge
        Pane wStrip  = makeResizeStrip(Cursor.W_RESIZE);
        // South-west corner
        Pane swStrip = makeResizeStrip(Cursor.SW_RESIZE);

        // East strip: 8 px wide, full height
        eStrip.setPrefWidth(resizeBorder);
        // Top and bottom anchors of 8 px keep the east strip clear of the top edge and the
        // south-east corner.
        AnchorPane.setTopAnchor(eStrip,    resizeBorder);
        AnchorPane.setRightAnchor(eStrip,  0.0);
        AnchorPane.setBottomAnchor(eStrip, resizeBorder);

        // South strip: 8 px tall, full width
        sStrip.setPrefHeight(resizeBorder);
        // Left and right anchors of 8 px keep the south strip clear of both bottom corners.
        AnchorPane.setLeftAnchor(sStrip,   resizeBorder);
        AnchorPane.setRightAnchor(sStrip,  resizeBorder);
        AnchorPane.setBottomAnchor(sStrip, 0.0);

        // South-east corner: 16×16
        seStrip.setPrefWidth(2 * resizeBorder);
        // A 16 × 16 square anchored to the bottom-right corner.
        seStrip.setPrefHeight(2 * resizeBorder);
        AnchorPane.setRightAnchor(seStrip,  0.0);
        AnchorPane.setBottomAnchor(seStrip, 0.0);

        // West strip: 8 px wide, full height
        wStrip.setPrefWidth(resizeBorder);
        // Mirrors the east strip on the left edge.
        AnchorPane.setTopAnchor(wStrip,    resizeBorder);
        AnchorPane.setLeftAnchor(wStrip,   0.0);
        AnchorPane.setBottomAnchor(wStrip, resizeBorder);

        // South-west corner: 16×16
        swStrip.setPrefWidth(2 * resizeBorder);
        // A 16 × 16 square anchored to the bottom-left corner.
        swStrip.setPrefHeight(2 * resizeBorder);
        AnchorPane.setLeftAnchor(swStrip,   0.0);
        AnchorPane.setBottomAnchor(swStrip, 0.0);

        overlay.getChildren().addAll(wStrip, swStrip, sStrip, seStrip, eStrip);
        // Added last to the StackPane so the strips sit above the viewer and receive the mouse
        // first.
        rootPane.getChildren().add(overlay);

        // ── Drag handlers ─────────────────────────────────────────────────────
        attachResizeDrag(eStrip,  stage, rootPane, true,  false, false);
        // Flags are east, south and west; there is no top-edge strip, so the top of the window
        // does not move when resizing.
        attachResizeDrag(sStrip,  stage, rootPane, false, true,  false);
        attachResizeDrag(seStrip, stage, rootPane, true,  true,  false);
        attachResizeDrag(wStrip,  stage, rootPane, false, false, true);
        attachResizeDrag(swStrip, stage, rootPane, false, true,  true);
    }

    private static Pane makeResizeStrip(Cursor cursor) {
        Pane p = new Pane();
        p.setStyle("-fx-background-color: transparent;");
        p.setCursor(cursor);
        // The transparent strip picks on bounds so it receives the mouse over its whole area.
        p.setPickOnBounds(true);
        return p;
    }

    /** drag[]: 0=startX, 1=startY, 2=startW, 3=startH, 4=startStageX */
    private static void attachResizeDrag(Pane strip, Stage stage, Pane rootPane,
                                         boolean resizeE, boolean resizeS, boolean resizeW) {
        // The drag start values live in an array because the lambdas cannot reassign captured
        // local variables.
        final double[] drag = new double[5];

        // Records the pointer and the stage's size and x-position at press time; every drag is
        // measured from these values.
        strip.setOnMousePressed(e -> {
            drag[0] = e.getScreenX();
            drag[1] = e.getScreenY();
            drag[2] = stage.getWidth();
            drag[3] = stage.getHeight();
            drag[4] = stage.getX();
            e.consume();
        });

        strip.setOnMouseDragged(e -> {
            double dx = e.getScreenX() - drag[0];
            double dy = e.getScreenY() - drag[1];
            double newW = drag[2];
            double newH = drag[3];
            double newX = drag[4];

            // East resizing grows with the pointer but never below 620 px.
            if (resizeE) newW = Math.max(MIN_WINDOW_WIDTH, drag[2] + dx);
            // West resizing keeps the right edge fixed: start x 200, width 1000 and dx −50 give
            // width 1050 at x 150; a dx of +500 is capped at width 620, so x becomes 580 and the
            // right edge stays at 1200.
            if (resizeW) { newW = Math.max(MIN_WINDOW_WIDTH, drag[2] - dx); newX = drag[4] + (drag[2] - newW); }
            if (resizeS) newH = Math.max(MIN_WINDOW_HEIGHT, drag[3] + dy);

            stage.setX(newX);
            stage.setWidth(newW);
            stage.setHeight(newH);
            // Keep Pane size in sync with the new stage size
            rootPane.setPrefWidth(newW);
            rootPane.setPrefHeight(newH);
            rootPane.setMaxWidth(newW);
            rootPane.setMaxHeight(newH);
            e.consume();
        });

        // Consumes the release so it does not reach handlers behind the strip.
        strip.setOnMouseReleased(e -> e.consume());
    }

    /**
     * Refreshes the live "call established" chip of the currently opened viewer,
     * if any. Safe to call from any thread — it forwards to the JavaFX thread.
     */
    public static void refreshActiveViewerCallChip() {
        // Reads the volatile field once so the null check and the call use the same viewer.
        ImageGroupViewerPane v = activeViewer;
        // Nothing happens when no viewer is open.
        if (v != null) ClientSingleton.getInstance().runLater(v::updateCallChip);
    }

    /**
     * Shows the animated "call established" chip in the bottom bar of the viewer
     * while it is maximized during an active call; hides it otherwise.
     */
    private void updateCallChip() {
        // Does nothing until ensureCallChip has built the chip.
        if (callChip == null) return;
        // The chip appears only in the full-screen layout, marked by lastBounds, and only while a
        // call is active.
        boolean show = lastBounds != null && ClientSingleton.getInstance().isCallActive();
        callChip.setVisible(show);
        // Managed follows visibility, so a hidden chip takes no space in the bottom bar.
        callChip.setManaged(show);
        if (show) {
            if (callChipAnim != null) callChipAnim.playFromStart();
        } else if (callChipAnim != null) callChipAnim.stop();
    }

    /**
     * Builds the "call established" chip once: a white rounded badge carrying the
     * handset icon, shaking every 1.3 s and restoring the viewer on click. Hidden
     * until {@link #updateCallChip()} shows it.
     */
    private void ensureCallChip() {
        // Built once per viewer, since the bottom bar that holds it is built once.
        if (callChip != null) return;
        ImageView handset = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(handset, "other/call_chip.png");
        handset.setFitWidth(22);
        handset.setFitHeight(22);
        handset.setPreserveRatio(true);

        StackPane chip = new StackPane(handset);
        chip.setMinSize(BTN_SIZE, BTN_SIZE);
        chip.setPrefSize(BTN_SIZE, BTN_SIZE);
        chip.setMaxSize(BTN_SIZE, BTN_SIZE);
        chip.setStyle("-fx-background-color: white; -fx-background-radius: 14.0;");
        chip.setCursor(Cursor.HAND);
        // Starts hidden and unmanaged; updateCallChip toggles both.
        chip.setManaged(false);
        chip.setVisible(false);
        // Clicking the chip leaves the full-screen layout and restores the saved bounds.
        chip.setOnMouseClicked(e -> {setToLastBounds(); e.consume();} );
        callChip = chip;

        // Shakes the handset between −14° and 14° over 400 ms, rests until 1300 ms, then repeats
        // without end.
        callChipAnim = new Timeline(
                new KeyFrame(Duration.ZERO,           new KeyValue(handset.rotateProperty(),   0)),
                new KeyFrame(Duration.millis(80),  new KeyValue(handset.rotateProperty(), -14)),
                new KeyFrame(Duration.millis(160),  new KeyValue(handset.rotateProperty(), 14)),
                new KeyFrame(Duration.millis(240),  new KeyValue(handset.rotateProperty(), -14)),
                new KeyFrame(Duration.millis(320),  new KeyValue(handset.rotateProperty(), 14)),
                new KeyFrame(Duration.millis(400),  new KeyValue(handset.rotateProperty(), 0)),
                new KeyFrame(Duration.millis(1300), new KeyValue(handset.rotateProperty(), 0)));
        callChipAnim.setCycleCount(Timeline.INDEFINITE);
    }

    private void setToLastBounds() {
        // Unregisters the stage from the full-screen list first, even when no bounds were saved.
        ClientSingleton.getInstance().removeFullscreenViewer(myPopupWindow.getStage());
        if (lastBounds != null) {
            fullScreenBtn.setImagePath(getFullScreenImagePath());
            fullScreenBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);

            // Restore root pane styling: black + square edges → white + rounded
            if (rootPaneOriginalStyle != null) {
                // Restores the rounded white style saved in onShow, undoing the black full-screen
                // style.
                rootPane.setStyle(rootPaneOriginalStyle);
            }
            // Restore rounded clip on the viewer pane
            if (viewerClip != null) {
                viewerClip.setArcWidth(Constants.POPUP_WINDOWS_RADIUS * 2);
                viewerClip.setArcHeight(Constants.POPUP_WINDOWS_RADIUS * 2);
            }
            // Moves and resizes back to the bounds saved when full screen began.
            toNewBounds(lastBounds.getMinX(), lastBounds.getMinY(), lastBounds.getWidth(), lastBounds.getHeight());
        }
        // Clearing lastBounds marks the viewer as no longer full screen; the full-screen button
        // and updateCallChip read this.
        lastBounds = null;
        updateCallChip();
    }

    private void setFullScreenByLayout() {
        // The current stage bounds are saved first, and this also marks full-screen mode for the
        // toggle and the call chip.
        lastBounds  = getCurrentBounds();
        lastImageWidth  = imageCell.getWidth();
        lastImageHeight = imageCell.getHeight();
        fullScreenBtn.setImagePath(getQuitFullScreenImagePath());
        fullScreenBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);

        // Make the entire root pane black and square so no rounded white border
        // is visible in full-screen.
        rootPane.setStyle(
                "-fx-background-color: black;"
                + "-fx-border-radius: 0;"
                + "-fx-background-radius: 0;"
                + "-fx-background-insets: 0 0 0 0;");

        // Remove the rounded clip during full-screen so corners are square.
        if (viewerClip != null) {
            viewerClip.setArcWidth(0);
            viewerClip.setArcHeight(0);
        }

        // Fills the visual bounds of the screen the stage is on, which leave out areas such as a
        // taskbar, instead of using OS full-screen mode.
        Screen scr = ResizeHelper.getScreen(myPopupWindow.getStage());
        Rectangle2D bounds = scr.getVisualBounds();
        ClientSingleton.toLog(getClass().getSimpleName(), "setFullScreenByLayout =  " + bounds.getWidth() + "x" + bounds.getHeight());
        toNewBounds(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        // Registers the stage and its screen with the singleton's list of full-screen viewers;
        // setToLastBounds and close unregister it.
        ClientSingleton.getInstance().addFullscreenViewer(myPopupWindow.getStage(), scr);
        // Shows the call chip if a call is active now that full-screen mode is on.
        updateCallChip();
    }

    private void toNewBounds(double x, double y, double width, double height) {
        // The change runs on the GUI thread after a 50 ms delay, not immediately.
        Stage stage = myPopupWindow.getStage();
        TimerExecutor.getInstance()
                .setMyAction(() -> {
                    try {
                        // Stage and root pane are set together so content and window size agree;
                        // any exception is swallowed.
                        stage.setX(x);
                        stage.setY(y);
                        stage.setWidth(width);
                        stage.setHeight(height);
                        // Force the Pane size explicitly
                        rootPane.setPrefWidth(width);
                        rootPane.setPrefHeight(height);
                        rootPane.setMaxWidth(width);
                        rootPane.setMaxHeight(height);
                    } catch (Throwable ignored) {}
                    Timeline opacityTimeline = new Timeline();
                    // A stage whose opacity is not 1 is faded up to fully opaque over 20 ms.
                    if (stage.getOpacity() != 1) {
                        KeyValue kvOpacity = new KeyValue(stage.opacityProperty(), 1.0);
                        KeyFrame frame = new KeyFrame(Duration.millis(20), kvOpacity);
                        opacityTimeline.getKeyFrames().addAll(frame);
                        opacityTimeline.play();
                    }
                }).startWithDelayInGUIThread(50);
    }

    public Bounds getCurrentBounds() {
        // Returns the stage's screen position and size as a Bounds, which is what
        // setFullScreenByLayout saves and setToLastBounds restores.
        Stage stage = myPopupWindow.getStage();
        return new BoundingBox(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }
}
