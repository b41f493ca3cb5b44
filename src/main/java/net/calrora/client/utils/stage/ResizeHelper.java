package net.calrora.client.utils.stage;

import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

/**
 * Owns the geometry of the undecorated main window: moving it by its top bar, resizing it by
 * its edges, full screen (the visual bounds of its screen, taskbar left free) for the window and
 * for video, the minimum width of each view mode, centring and hiding it while signed out.
 */
public class ResizeHelper {

    /**
     * True while the user drags a window edge, so the video painters skip frames meanwhile.
     */
    public static volatile boolean isResize = false;

    /**
     * Width of the compact mode (no chat): the tabs menu, the tabs pane and the shadow on both
     * sides.
     */
    static final double COMPACT_WIDTH = Constants.TABS_MENU_PANE_WIDTH + Constants.TABS_PANE_WIDTH
            + 2 * Constants.SHADOW_PADDING;
    private static final double RESIZE_BORDER = Constants.SHADOW_PADDING;

    private final Stage stage;
    private int currentViewMode = Constants.VIEW_MODE_WITH_CHAT;
    private double wideWidth = Constants.WINDOW_WIDTH;
    // The window's own bounds, kept while it is full screen or hidden.
    private Rectangle2D savedBounds;
    private Rectangle2D lastVideoBounds;
    private boolean fullScreen;
    private boolean fullVideoScreen;
    private boolean fullScreenBeforeVideo;

    private double xOffset;
    private double yOffset;
    private Cursor resizeCursor = Cursor.DEFAULT;
    private boolean isResizing;
    // screenX, screenY, width, height, x, y when the resize started
    private final double[] resizeDrag = new double[6];

    public ResizeHelper(Stage stage) {
        this.stage = stage;
        if (stage.getScene() != null) {
            installResizeHandlers(stage.getScene());
        }
        stage.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                installResizeHandlers(newScene);
            }
        });
    }

    /**
     * Places a notification of the given stage height and width at the bottom-right corner of
     * the main window's screen, above the taskbar.
     */
    public static Pair<Double, Double> getNotificationPosition(int height, double maxWidth, double maxHeight) {
        Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
        double x = screen.getMaxX() - maxWidth - Constants.SHADOW_PADDING;
        double y = screen.getMaxY() - height - Constants.SHADOW_PADDING;
        return new Pair<>(x, y);
    }

    /**
     * The screen that holds the centre of the stage; the primary screen when none does.
     */
    public static Screen getScreen(Stage stage) {
        return getScreen(new Rectangle2D(stage.getX(), stage.getY(), Math.max(1, stage.getWidth()),
                Math.max(1, stage.getHeight())));
    }

    private static Screen getScreen(Rectangle2D bounds) {
        double centerX = bounds.getMinX() + bounds.getWidth() / 2;
        double centerY = bounds.getMinY() + bounds.getHeight() / 2;
        List<Screen> screens = Screen.getScreensForRectangle(centerX, centerY, 1, 1);
        return screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
    }

    /**
     * Pressing on the pane and dragging moves the window, unless it is full screen or an edge is
     * being dragged.
     */
    public void initDragListener(Pane pane) {
        pane.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            xOffset = stage.getX() - e.getScreenX();
            yOffset = stage.getY() - e.getScreenY();
        });
        pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (isResizing || fullScreen) return;
            stage.setX(e.getScreenX() + xOffset);
            stage.setY(e.getScreenY() + yOffset);
        });
    }

    public void setIconified(boolean iconified) {
        stage.setIconified(iconified);
    }

    /**
     * Toggles full screen: the window fills its screen, or goes back to where it was.
     */
    public void setFullScreen() {
        if (fullScreen) {
            fullScreen = false;
            fullVideoScreen = false;
            setStageBounds(savedBounds);
        } else {
            setFullScreenByLayout();
        }
    }

    /**
     * Toggles full screen for a video call; leaving it puts the window back as it was before.
     */
    public void setFullVideoScreen() {
        if (fullVideoScreen) {
            fullVideoScreen = false;
            fullScreen = fullScreenBeforeVideo;
            setStageBounds(lastVideoBounds);
            lastVideoBounds = null;
        } else {
            fullScreenBeforeVideo = fullScreen;
            lastVideoBounds = getStageRect();
            setFullScreenByLayout();
            fullVideoScreen = true;
        }
    }

    /**
     * The call is over: leaves the video full screen if it is on and forgets the saved bounds.
     */
    public void clearLastVideoBounds() {
        if (fullVideoScreen) {
            setFullVideoScreen();
        }
        lastVideoBounds = null;
    }

    /**
     * Sizes the window to the visual bounds of its screen, keeping its own bounds to go back to.
     */
    public void setFullScreenByLayout() {
        if (!fullScreen) {
            savedBounds = getStageRect();
        }
        fullScreen = true;
        setStageBounds(getCurrentScreen().getVisualBounds());
    }

    /**
     * The screen of the window; while it is hidden off screen, the screen it was on.
     */
    public Screen getCurrentScreen() {
        if (!isOnScreen() && savedBounds != null) {
            return getScreen(savedBounds);
        }
        return getScreen(stage);
    }

    public void toCenterInScreen(Stage stage) {
        toCenterInScreen(stage, stage.getWidth(), stage.getHeight());
    }

    public void toCenterInScreen(Stage stage, double width, double height) {
        Rectangle2D bounds = getCurrentScreen().getVisualBounds();
        stage.setX(bounds.getMinX() + (bounds.getWidth() - width) / 2);
        stage.setY(bounds.getMinY() + (bounds.getHeight() - height) / 2);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isFullVideoScreen() {
        return fullVideoScreen;
    }

    /**
     * Shows the main window where it was before it was hidden, or centred at its default size the
     * first time; other windows are centred on the main window's screen.
     */
    public void setPosition(boolean isMainScreen) {
        if (isMainScreen) {
            restoreStageBounds();
        } else {
            toCenterInScreen(stage);
        }
    }

    public Bounds getCurrentBounds() {
        return new BoundingBox(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    /**
     * Signed out: the window keeps its bounds for the next sign-in and moves off screen.
     */
    public void hideStageOnExit() {
        if (stage.isShowing() && isOnScreen() && !fullScreen) {
            savedBounds = getStageRect();
        }
        fullScreen = false;
        fullVideoScreen = false;
        stage.setX(Constants.INVISIBLE_POSITION_X);
        stage.setY(Constants.INVISIBLE_POSITION_Y);
    }

    /**
     * Puts the window back to its kept bounds, at least as big as the current view mode needs;
     * with no kept bounds, or bounds on no screen, it is centred at its default size.
     */
    public void restoreStageBounds() {
        Rectangle2D bounds = savedBounds;
        if (bounds == null || Screen.getScreensForRectangle(bounds).isEmpty()) {
            double width = currentViewMode == Constants.VIEW_MODE_WITHOUT_CHAT ? COMPACT_WIDTH : wideWidth;
            Rectangle2D screen = getScreen(stage).getVisualBounds();
            bounds = new Rectangle2D(screen.getMinX() + (screen.getWidth() - width) / 2,
                    screen.getMinY() + (screen.getHeight() - Constants.WINDOW_HEIGHT) / 2,
                    width, Constants.WINDOW_HEIGHT);
        }
        fullScreen = false;
        fullVideoScreen = false;
        setStageBounds(bounds);
    }

    /**
     * The least width of the current view mode.
     */
    public double getCurrentWidth() {
        return currentViewMode == Constants.VIEW_MODE_WITHOUT_CHAT ? COMPACT_WIDTH : Constants.MIN_WIDTH;
    }

    public double getStageHeight() {
        return stage.getHeight();
    }

    /**
     * Switches the window to a view mode: the compact mode (no chat) narrows it to the tabs, the
     * chat mode widens it back to the width it had before.
     */
    public void setMinWidth(int viewMode) {
        int oldViewMode = currentViewMode;
        currentViewMode = viewMode;
        boolean changed = oldViewMode != viewMode;
        if (changed && viewMode == Constants.VIEW_MODE_WITHOUT_CHAT && !fullScreen && stage.getWidth() > COMPACT_WIDTH) {
            wideWidth = stage.getWidth();
        }
        stage.setMinWidth(getCurrentWidth());
        if (fullScreen) {
            return;
        }
        if (viewMode == Constants.VIEW_MODE_WITHOUT_CHAT) {
            stage.setWidth(COMPACT_WIDTH);
        } else if (changed || stage.getWidth() < getCurrentWidth()) {
            stage.setWidth(Math.max(wideWidth, getCurrentWidth()));
        }
        // The height goes with the width: a window resized by its width alone keeps its old size on GTK.
        stage.setHeight(stage.getHeight());
    }

    public int getCurrentViewMode() {
        return currentViewMode;
    }

    public boolean isMousePointerUnderWindow() {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo == null) {
            return false;
        }
        return getCurrentBounds().contains(pointerInfo.getLocation().getX(), pointerInfo.getLocation().getY());
    }

    /**
     * Shows the image from the resources stretched over the whole pane that holds the view, also
     * while the window is resized.
     */
    public void setBackgroundImage(ImageView imageView, String image) {
        ClientSingleton.getInstance().getImageFromResources(image).ifPresent(imageView::setImage);
        imageView.setPreserveRatio(false);
        if (imageView.getParent() instanceof Region) {
            Region parent = (Region) imageView.getParent();
            imageView.fitWidthProperty().bind(parent.widthProperty());
            imageView.fitHeightProperty().bind(parent.heightProperty());
        }
    }

    // ─── internals ─────────────────────────────────────────────────────

    private boolean isOnScreen() {
        return stage.getX() != Constants.INVISIBLE_POSITION_X || stage.getY() != Constants.INVISIBLE_POSITION_Y;
    }

    private Rectangle2D getStageRect() {
        return new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    private void setStageBounds(Rectangle2D bounds) {
        if (bounds == null) {
            return;
        }
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(fullScreen ? bounds.getWidth() : Math.max(bounds.getWidth(), getCurrentWidth()));
        stage.setHeight(fullScreen ? bounds.getHeight() : Math.max(bounds.getHeight(), Constants.MIN_HEIGHT));
    }

    private void installResizeHandlers(Scene scene) {
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (isResizing) return;
            resizeCursor = fullScreen ? Cursor.DEFAULT
                    : computeResizeCursor(e.getSceneX(), e.getSceneY(), scene.getWidth(), scene.getHeight());
            scene.setCursor(resizeCursor);
        });
        scene.addEventFilter(MouseEvent.MOUSE_EXITED, e -> {
            if (!isResizing) {
                resizeCursor = Cursor.DEFAULT;
                scene.setCursor(Cursor.DEFAULT);
            }
        });
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // A resize starts only if the last MOUSE_MOVED left the cursor on an edge.
            if (e.getButton() != MouseButton.PRIMARY || resizeCursor == Cursor.DEFAULT || fullScreen) return;
            isResizing = true;
            isResize = true;
            resizeDrag[0] = e.getScreenX();
            resizeDrag[1] = e.getScreenY();
            resizeDrag[2] = stage.getWidth();
            resizeDrag[3] = stage.getHeight();
            resizeDrag[4] = stage.getX();
            resizeDrag[5] = stage.getY();
            // Consumed, so the drag pane does not move the window during a resize.
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!isResizing) return;
            applyResize(e.getScreenX() - resizeDrag[0], e.getScreenY() - resizeDrag[1]);
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (!isResizing) return;
            isResizing = false;
            isResize = false;
            e.consume();
        });
    }

    private Cursor computeResizeCursor(double x, double y, double sceneWidth, double sceneHeight) {
        boolean atLeft = x < RESIZE_BORDER;
        boolean atRight = x > sceneWidth - RESIZE_BORDER;
        boolean atTop = y < RESIZE_BORDER;
        boolean atBottom = y > sceneHeight - RESIZE_BORDER;
        // Corners win over single edges.
        if (atTop && atLeft) return Cursor.NW_RESIZE;
        if (atTop && atRight) return Cursor.NE_RESIZE;
        if (atBottom && atLeft) return Cursor.SW_RESIZE;
        if (atBottom && atRight) return Cursor.SE_RESIZE;
        if (atLeft) return Cursor.W_RESIZE;
        if (atRight) return Cursor.E_RESIZE;
        if (atTop) return Cursor.N_RESIZE;
        if (atBottom) return Cursor.S_RESIZE;
        return Cursor.DEFAULT;
    }

    /**
     * The dragged edges follow the mouse; the opposite edges stay put. The window never gets
     * narrower than its view mode allows, nor lower than the least height.
     */
    private void applyResize(double dx, double dy) {
        double width = resizeDrag[2];
        double height = resizeDrag[3];
        double x = resizeDrag[4];
        double y = resizeDrag[5];
        Cursor c = resizeCursor;
        if (c == Cursor.E_RESIZE || c == Cursor.NE_RESIZE || c == Cursor.SE_RESIZE) {
            width = Math.max(getCurrentWidth(), resizeDrag[2] + dx);
        } else if (c == Cursor.W_RESIZE || c == Cursor.NW_RESIZE || c == Cursor.SW_RESIZE) {
            width = Math.max(getCurrentWidth(), resizeDrag[2] - dx);
            x = resizeDrag[4] + resizeDrag[2] - width;
        }
        if (c == Cursor.S_RESIZE || c == Cursor.SW_RESIZE || c == Cursor.SE_RESIZE) {
            height = Math.max(Constants.MIN_HEIGHT, resizeDrag[3] + dy);
        } else if (c == Cursor.N_RESIZE || c == Cursor.NW_RESIZE || c == Cursor.NE_RESIZE) {
            height = Math.max(Constants.MIN_HEIGHT, resizeDrag[3] - dy);
            y = resizeDrag[5] + resizeDrag[3] - height;
        }
        stage.setX(x);
        stage.setY(y);
        stage.setWidth(width);
        stage.setHeight(height);
    }
}
