package net.calrora.client.utils.popupstage;

import static net.calrora.client.connector.ClientSingleton.IS_DEBUG_MODE;
import static net.calrora.client.connector.ClientSingleton.IS_DISMISS_SCREENSHOT;
import static net.calrora.client.connector.ClientSingletonUtil.toLog;
import static net.calrora.client.constants.Constants.POPUP_WINDOWS_BACKGROUND;

import com.security.SimpleWindowProtector;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.ClientUtil.OS;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.ResizeHelper;

/**
 * Undecorated, transparent popup Stage that wraps a caller-supplied pane. Setters return this so
 * they can be chained before showing. When releaseOnHide is set, hide() tears the stage down, and
 * the instance cannot be shown again.
 */
public class MyPopupWindow {
	
	// ─── Resize state ─────────────────────────────────────────────────────────
	private static final double RESIZE_BORDER = 8;
	private       boolean       resizable          = false;
	private       double        minResizeW         = 300, minResizeH = 200;
	private       javafx.scene.Cursor resizeCursor = javafx.scene.Cursor.DEFAULT;
	private       boolean       isResizing         = false;
	private final double[]      resizeDrag         = new double[5]; // pressMouseX, pressMouseY, winW, winH, winX

	private boolean isCallTheFocus = true;
	private double xOffset;
	private double yOffset;
	private Stage stage;
	private final Pane rootPane;
	private String title;
	private boolean hideWhenLostFocus = false;
	private boolean noActivateOnShow  = false;
	private boolean isUpStyle;
	private static final int FADE_MS      = 180;
	private              int fadeDuration = FADE_MS; // configurable via setFadeDuration()
	private Runnable onNoActivateAppliedCallback = null;
	private Runnable onBeforeNoActivateHideCallback = null;
	private boolean  taskbarVisible = false;
	private Runnable onShownOnce    = null;
	private boolean  releaseOnHide  = false;
	private FadeTransition activeFade = null; // guards against overlapping show/hide fades
	private boolean  hasBeenShown   = false;
	private boolean  taskbarFocusListenerAdded = false;
	/**
	 * Gap used by relocateStage when placing the stage above the top edge: 0 on macOS and 20
	 * elsewhere.
	 */
	private final double screenPadding = OS.MAC == ClientUtil.getOS() ? 0 : 20;

	public boolean isShowing() {
		return stage != null && stage.isShowing();
	}

	public boolean isUpStyle() {
		return isUpStyle;
	}

	private MyPopupWindow(Pane pane, Window owner, boolean isTransparent, boolean releaseOnHide) {
		this.releaseOnHide = releaseOnHide;
		this.rootPane = pane;

		stage = new Stage();
		// The hashCode makes the title distinct per instance, because the native helpers and
		// FindWindow locate this window by its title. After setTitle, those lookups use the new
		// title.
		title = ClientSingleton.getInstance().getPackageName() + "_MyPopupWindow" + this.hashCode();
		// Style, owner and modality are init-only in JavaFX and must be set before the stage is
		// first shown.
		stage.initStyle(StageStyle.TRANSPARENT);

		// Negative sizes make the Scene take its size from the root pane's preferred size.
		Scene scene = new Scene(rootPane, -1, -1);
		scene.setFill(Color.TRANSPARENT);
		stage.setScene(scene);
		// The generated title and icon reach the stage here.
		ClientSingleton.getInstance().initImageAndTitle(stage, title);
		if (owner != null) {
			stage.initOwner(owner);
		}
		stage.initModality(Modality.WINDOW_MODAL);

		// Auto-hide on focus loss — opt-in only, never automatic
		stage.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
			if (!isNowFocused && hideWhenLostFocus) {
				hide();
			}
		});

		// Click-to-focus works in all modes including noActivate.
		// noActivate only prevents focus during show() — once the user clicks, floating bubbles come to front.
		rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> bringToFront());

		if (!isTransparent)
			Theme.getInstance().applyTo(POPUP_WINDOWS_BACKGROUND, rootPane);

		stage.setOnShown(event -> {
			hasBeenShown = true;
			// Screenshot protection is applied after the native window exists. It runs on
			// TimerExecutor, off the FX thread.
			if (IS_DISMISS_SCREENSHOT && OS.WINDOWS == ClientUtil.getOS()) {
				TimerExecutor.getInstance().start(() -> {
					boolean protect = SimpleWindowProtector.protectWindow(title);
					if (IS_DEBUG_MODE())
						toLog(this.getClass().getSimpleName(), "SimpleWindowProtector protect: " + protect);
				});
			}

			rootPane.applyCss();
			if (isCallTheFocus) {
				rootPane.requestFocus();
				if(OS.LINUX != ClientUtil.getOS())
					stage.requestFocus();
			}
			// One-shot callback registered by showStage()
			Runnable cb = onShownOnce;
			onShownOnce = null;
			if (cb != null)
				cb.run();
		});

		// Same condition as the protect call in onShown, so unprotect only runs where protect
		// could have run.
		if (IS_DISMISS_SCREENSHOT && OS.WINDOWS == ClientUtil.getOS()) {
			stage.setOnHiding(event -> {
				boolean unprotect = SimpleWindowProtector.unprotectWindow(title);
				if (IS_DEBUG_MODE())
					toLog(this.getClass().getSimpleName(), "SimpleWindowProtector unprotect: " + unprotect);
			});
		}
	}

	public MyPopupWindow setTitle(String title) {
		this.title = title;
		ClientSingleton.getInstance().initImageAndTitle(stage, title);
		return this;
	}

	public static MyPopupWindow getNewInstance(Pane pane, boolean releaseOnHide) {
		return new MyPopupWindow(pane, ClientSingleton.getInstance().getParentWindow().getScene().getWindow(), false, releaseOnHide);
	}

	public static MyPopupWindow getNewInstance(Pane pane, Window owner, boolean releaseOnHide) {
		return new MyPopupWindow(pane, owner, false, releaseOnHide);
	}

	public static MyPopupWindow getNewInstance(Pane pane, Window owner) {
		return new MyPopupWindow(pane, owner, false, true);
	}

	public static MyPopupWindow getNewInstance(Pane pane, Window owner, boolean isTransparent, boolean releaseOnHide) {
		return new MyPopupWindow(pane, owner, isTransparent, releaseOnHide);
	}

	public static MyPopupWindow getNewInstance(Pane pane) {
		return new MyPopupWindow(pane, ClientSingleton.getInstance().getParentWindow().getScene().getWindow(), false, true);
	}

	/**
	 * Enables mouse-drag resizing on the left, right and bottom edges and the bottom corners.
	 * Uses default minimum size of 300×200.
	 */
	public MyPopupWindow setResizable(boolean resizable) {
		return setResizable(resizable, 300, 200);
	}

	/**
	 * Enables mouse-drag resizing with explicit minimum dimensions.
	 * @param resizable  true to install the resize handlers
	 * @param minWidth   minimum allowed window width in pixels
	 * @param minHeight  minimum allowed window height in pixels
	 */
	public MyPopupWindow setResizable(boolean resizable, double minWidth, double minHeight) {
		this.resizable  = resizable;
		// A minimum of zero or below is clamped to 1, so a resize can never shrink the window to
		// nothing.
		this.minResizeW = Math.max(1, minWidth);
		this.minResizeH = Math.max(1, minHeight);
		if (resizable)
			installResizeHandlers();
		return this;
	}

	public MyPopupWindow initMotionListeners(Node node) {
		node.setOnMousePressed(e -> {
			if (isResizing) return; // resize in progress — ignore move
			node.setCursor(Cursor.MOVE);
			// Worked example: a stage at x=100 pressed at screenX=130 gives xOffset=-30. Dragging
			// to 200 moves the stage to 170.
			xOffset = stage.getX() - e.getScreenX();
			yOffset = stage.getY() - e.getScreenY();
		});
		node.setOnMouseReleased(e -> node.setCursor(Cursor.DEFAULT));
		node.setOnMouseDragged(e -> {
			if (isResizing) return; // resize drag handled by scene-level filter
			stage.setX(e.getScreenX() + xOffset);
			stage.setY(e.getScreenY() + yOffset);
		});
		return this;
	}

	public MyPopupWindow setIsCallTheFocus(boolean isCallTheFocus) {
		this.isCallTheFocus = isCallTheFocus;
		return this;
	}

	/**
	 * When true, the stage is shown with WS_EX_NOACTIVATE (Windows) so it does not steal keyboard focus.
	 */
	public MyPopupWindow setNoActivateOnShow(boolean noActivate) {
		this.noActivateOnShow = noActivate;
		return this;
	}

	/** Callback fired after the noActivate style is applied. Use to record state in the caller. */
	public MyPopupWindow setOnNoActivateApplied(Runnable callback) {
		this.onNoActivateAppliedCallback = callback;
		return this;
	}

	private Runnable onUserActivatedCallback = null;

	/**
	 * Callback fired in bringToFront() when a noActivate popup is clicked by the user.
	 * The caller should use this to restore focus to the appropriate window (e.g. active call).
	 */
	public MyPopupWindow setOnUserActivated(Runnable callback) {
		this.onUserActivatedCallback = callback;
		return this;
	}

	/**
	 * Callback fired just before hide() is called when the stage has WS_EX_NOACTIVATE.
	 * The caller should use this to restore focus to the active call window.
	 */
	public MyPopupWindow setOnBeforeNoActivateHide(Runnable callback) {
		this.onBeforeNoActivateHideCallback = callback;
		return this;
	}

	/**
	 * When true, the popup hides automatically when it loses keyboard focus.
	 * Use for context menus, dropdowns, and other popups that should dismiss on outside click.
	 * Must be opt-in — floating bubbles must NOT enable this.
	 */
	public MyPopupWindow setHideWhenLostFocus(boolean hideWhenLostFocus) {
		this.hideWhenLostFocus = hideWhenLostFocus;
		return this;
	}

	/**
	 * Makes the stage visible in the taskbar with a close button (Windows only).<br>
	 * <b>Note:</b> After calling this method, pressing the OS close button fires hide() —
	 * call {@link #release()} explicitly when the window is permanently done.
	 */
	public MyPopupWindow makeVisibleInTaskbar() {
		this.taskbarVisible = true;
		return this;
	}

	public MyPopupWindow setFadeDuration(int ms) {
		this.fadeDuration = Math.max(0, ms);
		return this;
	}

	public boolean isHideWhenLostFocus() {
		return hideWhenLostFocus;
	}

	public MyPopupWindow setAlwaysOnTop(boolean mode) {
		stage.setAlwaysOnTop(mode);
		return this;
	}

	private static final double SHADOW_COMPENSATION = 10;

	public MyPopupWindow setMaxHeight(double height) {
		// Min and max are set to the same value, which fixes the height. Worked example: 200
		// becomes 210 including the shadow margin. effectiveHeight and goToYLocation read this
		// value.
		rootPane.setMaxHeight(height + SHADOW_COMPENSATION);
		rootPane.setMinHeight(height + SHADOW_COMPENSATION);
		return this;
	}

	public MyPopupWindow setMaxWidth(double width) {
		rootPane.setMaxWidth(width + SHADOW_COMPENSATION);
		rootPane.setMinWidth(width + SHADOW_COMPENSATION);
		return this;
	}
	
	public MyPopupWindow setApplicationModality() {
		if (!stage.isShowing() && !hasBeenShown) {
			stage.initModality(Modality.APPLICATION_MODAL);
		}
		return this;
	}
	
	public MyPopupWindow setWindowModality() {
		if (!stage.isShowing() && !hasBeenShown) {
			stage.initModality(Modality.WINDOW_MODAL);
		}
		return this;
	}

	/**
	 * Resets modality to NONE so the owner window remains fully interactive (tooltips, hover, etc.).
	 * The popup can still call toFront() / requestFocus() to stay visible above its owner.
	 * Must be called before the stage is shown.
	 */
	public MyPopupWindow setNoneModality() {
		if (!stage.isShowing() && !hasBeenShown) {
			stage.initModality(Modality.NONE);
		}
		return this;
	}

	// ─── Resize internals ─────────────────────────────────────────────────────

	private void installResizeHandlers() {
		javafx.scene.Scene scene = stage.getScene();

		scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
			if (isResizing) return;
			// Scene coordinates. The cursor chosen here decides whether the next press starts a
			// resize.
			resizeCursor = computeResizeCursor(e.getX(), e.getY(), scene.getWidth(), scene.getHeight());
			scene.setCursor(resizeCursor);
		});

		scene.addEventFilter(MouseEvent.MOUSE_EXITED, e -> {
			if (!isResizing) {
				resizeCursor = Cursor.DEFAULT;
				scene.setCursor(Cursor.DEFAULT);
			}
		});

		scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			if (e.getButton() != javafx.scene.input.MouseButton.PRIMARY) return;
			// A resize starts only if the last MOUSE_MOVED left the cursor on an edge.
			if (resizeCursor == Cursor.DEFAULT) return; // not on a resize edge
			isResizing      = true;
			resizeDrag[0]   = e.getScreenX();
			resizeDrag[1]   = e.getScreenY();
			resizeDrag[2]   = stage.getWidth();
			resizeDrag[3]   = stage.getHeight();
			resizeDrag[4]   = stage.getX();
			// Scene filters run before node handlers, so consuming here keeps initMotionListeners
			// from moving the window during a resize.
			e.consume(); // prevent the title-bar drag path from firing
		});

		scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
			if (!isResizing) return;
			scene.setCursor(resizeCursor); // stays on resize cursor even outside scene
			applyResize(e.getScreenX(), e.getScreenY());
			e.consume();
		});

		scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
			if (!isResizing) return;
			isResizing   = false;
			resizeCursor = computeResizeCursor(e.getX(), e.getY(), scene.getWidth(), scene.getHeight());
			scene.setCursor(resizeCursor);
			e.consume();
		});
	}

	private Cursor computeResizeCursor(double mx, double my, double sceneW, double sceneH) {
		// There is no top edge, so the top strip stays free for move-dragging. Worked example: in
		// a 400 px wide scene, mx > 392 counts as the right edge.
		double BORDER     = RESIZE_BORDER; // px from the edge that triggers resize
		boolean atRight   = mx > sceneW - BORDER;
		boolean atBottom  = my > sceneH - BORDER;
		boolean atLeft    = mx < BORDER;  // left edge of the window
		// Corners are tested before single edges so that a corner wins.
		if (atRight && atBottom)  return Cursor.SE_RESIZE;
		if (atLeft  && atBottom)  return Cursor.SW_RESIZE;
		if (atRight)              return Cursor.E_RESIZE;
		if (atLeft)               return Cursor.W_RESIZE;
		if (atBottom)             return Cursor.S_RESIZE;
		return Cursor.DEFAULT;
	}

	private void applyResize(double screenX, double screenY) {
		double dx   = screenX - resizeDrag[0];
		double dy   = screenY - resizeDrag[1];
		double newW = resizeDrag[2];
		double newH = resizeDrag[3];
		double newX = resizeDrag[4];
		// Matches on the cursor's string form. Each case label must equal the name of a cursor
		// that computeResizeCursor returns; any other cursor leaves the stage unchanged.
		switch (resizeCursor.toString()) {
			case "E_RESIZE":
				newW = Math.max(minResizeW, resizeDrag[2] + dx);
				break;
			case "W_RESIZE":
				newW = Math.max(minResizeW, resizeDrag[2] - dx);
				// Worked example: W=400, X=100, dx=+50 gives newW=350 and newX=150, so the right
				// edge stays at 500. With min 300 and dx=+150, width clamps to 300 and X becomes
				// 200.
				newX = resizeDrag[4] + (resizeDrag[2] - newW); // right edge stays fixed
				break;
			case "S_RESIZE":
				newH = Math.max(minResizeH, resizeDrag[3] + dy);
				break;
			case "SE_RESIZE":
				newW = Math.max(minResizeW, resizeDrag[2] + dx);
				newH = Math.max(minResizeH, resizeDrag[3] + dy);
				break;
			case "SW_RESIZE":
				newW = Math.max(minResizeW, resizeDrag[2] - dx);
				newX = resizeDrag[4] + (resizeDrag[2] - newW); // right edge stays fixed
				newH = Math.max(minResizeH, resizeDrag[3] + dy);
				break;
			default:
				return;
		}
		stage.setX(newX);
		stage.setWidth(newW);
		stage.setHeight(newH);
		// Pref and max follow the new size so that effectiveWidth and effectiveHeight return it
		// for later positioning.
		rootPane.setPrefWidth(newW);
		rootPane.setPrefHeight(newH);
		rootPane.setMaxWidth(newW);
		rootPane.setMaxHeight(newH);
	}

	private double effectiveWidth() {
		double max = rootPane.getMaxWidth();
		// The max size is used only when it is set to a real bound. Otherwise the pref size is
		// used, which can still be the Region's negative computed-size sentinel.
		return (max > 0 && max < Double.MAX_VALUE / 2) ? max : rootPane.getPrefWidth();
	}

	private double effectiveHeight() {
		double max = rootPane.getMaxHeight();
		return (max > 0 && max < Double.MAX_VALUE / 2) ? max : rootPane.getPrefHeight();
	}

	public void showInCenter() {
		double w = effectiveWidth();
		double h = effectiveHeight();
		if (IS_DEBUG_MODE())
			ClientSingleton.toLog(this.getClass().getSimpleName(), "showInCenter " + w + "x" + h);
		ClientSingleton.getInstance().toCenterInScreen(stage, w, h);
		showStage();
	}

	public void showAndWait() {
		if (IS_DEBUG_MODE())
			ClientSingleton.toLog(this.getClass().getSimpleName(), "showAndWait " + effectiveWidth() + "x" + effectiveHeight());
		ClientSingleton.getInstance().toCenterInScreen(stage, effectiveWidth(), effectiveHeight());
		stage.showAndWait();
	}

	public void show() {
		// Fast-return if already showing to avoid re-centering
		if (isShowing())
			return;
		show(null, true);
	}

	/**
	 * Shows the popup anchored to {@code anchor}.
	 *
	 * @param anchor     anchor widget — pass {@code null} to center the window on screen
	 * @param isListDown {@code true} → popup appears below anchor (context menu / dropdown);
	 *                   {@code false} → popup appears above anchor, aligned to its right edge
	 */
	public void show(Node anchor, boolean isListDown) {
		if (anchor == null) {
			ClientSingleton.getInstance().toCenterInScreen(stage, effectiveWidth(), effectiveHeight());
			tryShowStage();
		} else {
			Bounds b  = anchor.localToScreen(anchor.getBoundsInLocal());
			double x, y;
			if (isListDown) {
				// Below the anchor: shifted 10 px right. Above: right edges aligned with a 5 px
				// inset and a 10 px gap. Worked example: anchor minX 500, width 100 and popup
				// width 200 give x=395.
				x = b.getMinX() + 10;
				y = b.getMinY() + anchor.getLayoutBounds().getHeight();
			} else {
				x = b.getMinX() + b.getWidth() - effectiveWidth() - 5;
				y = b.getMinY() - effectiveHeight() - 10;
			}
			stage.setX(x);
			stage.setY(y);
			if (IS_DEBUG_MODE())
				ClientSingleton.toLog(this.getClass().getSimpleName(), "show anchor=" + b);
			tryShowStageAlwaysOnTop();
		}
		if (IS_DEBUG_MODE())
			ClientSingleton.toLog(this.getClass().getSimpleName(),
					"show x=" + stage.getX() + " y=" + stage.getY() + " size=" + stage.getWidth() + "x" + stage.getHeight());
	}

	public void showAutoPosition(Node node) {
		showAutoPosition(node, true);
	}

	public void showAutoPosition(Node node, boolean isWait) {
		Bounds b = node.localToScreen(node.getBoundsInLocal());
		// The shadow margin is added on top of the pane size so the computed fit includes the
		// shadow.
		double popupW = effectiveWidth() + SHADOW_COMPENSATION;
		double popupH = effectiveHeight() + SHADOW_COMPENSATION;
		double[] xy = computeAutoXY(b, popupW, popupH, true);
		stage.setX(xy[0]);
		stage.setY(xy[1]);
		if (!stage.isShowing()) {
			if (isWait)
				tryShowStageAlwaysOnTop();
			else
				tryShowStage();
		}
	}

	public void relocateStage(Pane node, int paneHeight) {
		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
		if (IS_DEBUG_MODE())
			ClientSingleton.toLog(this.getClass().getSimpleName(), "relocateStage=" + screen);

		Bounds b = node.localToScreen(node.getBoundsInLocal());
		double popupW = effectiveWidth() + SHADOW_COMPENSATION;
		double popupH = paneHeight + SHADOW_COMPENSATION; // use the passed height, not effectiveHeight()
		double[] xy = computeAutoXY(b, popupW, popupH, false);
		double x = xy[0];
		double y = xy[1];

		// When the screen's minY is negative, y is replaced by a position just above the top edge,
		// offset by screenPadding.
		if (screen.getMinY() < 0) {
			// Negative minY: place the stage just above the top edge
			y = -stage.getHeight() - this.screenPadding;
		}

		if (IS_DEBUG_MODE())
			ClientSingleton.toLog(this.getClass().getSimpleName(), "relocate toX=" + x + " toY=" + y + " showing=" + stage.isShowing());
		stage.setX(x);
		stage.setY(y);
		// Runs after the move so the stage matches the scene's current content size.
		stage.sizeToScene();
	}

	public void showFromRight(double paneWidth) {
		// showStage only queues the show, so the alwaysOnTop and slide below are set up before the
		// stage actually appears.
		this.showStage();
		stage.setAlwaysOnTop(true);
		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
		double toX = screen.getMaxX() - paneWidth - 10;
		double toY = 10;

		// With several screens the window slides down from the screen's top. With one screen it
		// slides in from the right edge. Both slides take 100 ms and end 10 px from the right and
		// top.
		if (Screen.getScreens().size() > 1) {
			DoubleProperty moveY = new SimpleDoubleProperty(screen.getMinY());
			Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));
			moveY.addListener((obs, o, newVal) -> stage.setY(newVal.doubleValue()));
			stage.setX(toX);
			tl.play();
		} else {
			DoubleProperty moveX = new SimpleDoubleProperty(screen.getMaxX());
			Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX, toX)));
			moveX.addListener((obs, o, newVal) -> stage.setX(newVal.doubleValue()));
			stage.setY(toY);
			tl.play();
		}
	}

	public void showAtPosition(double height, boolean isAlwaysOnTop) {
		showAtPosition(height, isAlwaysOnTop, true);
	}

	public void showAtPosition(double height, boolean isAlwaysOnTop, boolean isShow) {
		stage.setAlwaysOnTop(isAlwaysOnTop);
		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
		Pair<Double, Double> pos = ResizeHelper.getNotificationPosition((int) height, rootPane.getMaxWidth(), rootPane.getMaxHeight());
		double toX = pos.getKey();
		double toY = pos.getValue();
		ClientSingleton.toLog(getClass().getSimpleName(), "shown on screen: [" + title + "] x=" + (int) toX + " y=" + (int) toY + " size=" + (int) rootPane.getMaxWidth() + "x" + (int) rootPane.getMaxHeight());

		// On Windows the stage is always shown and slid in, whatever isShow is. Elsewhere it is
		// placed directly and shown only if isShow is true.
		if (OS.WINDOWS == ClientUtil.getOS()) {
			showStage();
			if (Screen.getScreens().size() > 1) {
				DoubleProperty moveY = new SimpleDoubleProperty(screen.getMaxY());
				Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));
				moveY.addListener((obs, o, newVal) -> stage.setY(newVal.doubleValue()));
				stage.setX(toX);
				tl.play();
			} else {
				DoubleProperty moveX = new SimpleDoubleProperty(screen.getMaxX());
				Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX, toX)));
				moveX.addListener((obs, o, newVal) -> stage.setX(newVal.doubleValue()));
				stage.setY(toY);
				tl.play();
			}
		} else {
			stage.setX(toX);
			stage.setY(toY);
			if(isShow)
				showStage();
		}
	}

	public void hide() {
		// Runs even when the stage is already hidden or released.
		ClientSingleton.getInstance().removeFromOpenedPopupsList(this);
		if (releaseOnHide) {
			// The fade ends in release(), which nulls the stage.
			releaseWithFade();
			return;
		}
		ClientSingleton.getInstance().runLater(() -> {
			if (stage == null) return;
			if (stage.isShowing()) {
				cancelActiveFade();
				// The hide fade always uses FADE_MS, not fadeDuration.
				FadeTransition ft = new FadeTransition(Duration.millis(FADE_MS), rootPane);
				// Starting from the current opacity avoids a jump when a show fade is interrupted.
				ft.setFromValue(rootPane.getOpacity());
				ft.setToValue(0);
				ft.setOnFinished(e -> {
					activeFade = null;
					doHide();
					// Restored after hiding so the next show with fadeDuration 0 is not left
					// invisible.
					rootPane.setOpacity(1);
				});
				activeFade = ft;
				ft.play();
			} else {
				doHide();
			}
		});
	}

	private void doHide() {
		if (stage == null) return;
		try {
			// NOACTIVATE is re-applied before hiding so the native hide does not activate the
			// window. The callback then lets the caller move focus.
			if (noActivateOnShow && stage.isShowing()) {
				if (OS.WINDOWS == ClientUtil.getOS())
					WindowsJNAManager.applyNoActivateStyle(title);
				if (onBeforeNoActivateHideCallback != null)
					onBeforeNoActivateHideCallback.run();
			}
			stage.hide();
			stage.setAlwaysOnTop(false);
		} catch (Exception e) {
			if (IS_DEBUG_MODE())
				toLog(this.getClass().getSimpleName(), "hide error: " + e.getMessage());
		}
	}

	private void cancelActiveFade() {
		if (activeFade != null) {
			activeFade.stop();
			activeFade = null;
		}
	}

	public void hideToRight(boolean withRelease) {
		hideToRight(withRelease, true);
	}

	public void hideToRight(boolean withRelease, boolean isWithHide) {
		ClientSingleton.getInstance().runLater(() -> onHideToRight(withRelease, isWithHide));
	}

	private void onHideToRight(boolean withRelease, boolean isWithHide) {
		stage.setAlwaysOnTop(false);
		// When the stage stays visible, NOACTIVATE and the focus callback are applied here instead
		// of in doHide.
		if (noActivateOnShow && !isWithHide) {
			if (OS.WINDOWS == ClientUtil.getOS())
				WindowsJNAManager.applyNoActivateStyle(title);
			if (onBeforeNoActivateHideCallback != null)
				onBeforeNoActivateHideCallback.run();
		}

		// Platforms other than Windows get no slide: the stage is hidden or released immediately.
		if (OS.WINDOWS != ClientUtil.getOS()) {
			if (isWithHide)
				hide();
			if (withRelease)
				release();
			return;
		}

		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();

		// With several screens the window slides down to the bottom edge; with one screen it
		// slides to the right. hide() fires once the window is within 5 px of the edge, and
		// release waits for the timeline to finish.
		if (Screen.getScreens().size() > 1) {
			DoubleProperty moveY = new SimpleDoubleProperty(stage.getY());
			Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, screen.getMaxY())));
			moveY.addListener((obs, o, newVal) -> {
				stage.setY(newVal.doubleValue());
				if (stage.getY() > screen.getMaxY() - 5 && isWithHide)
					hide();
			});
			tl.setOnFinished(e -> {
				if (withRelease)
					release();
			});
			tl.play();
		} else {
			DoubleProperty moveX = new SimpleDoubleProperty(stage.getX());
			Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX, screen.getMaxX())));
			moveX.addListener((obs, o, newVal) -> {
				stage.setX(newVal.doubleValue());
				if (stage.getX() > screen.getWidth() - 5 && isWithHide)
					hide();
			});
			tl.setOnFinished(e -> {
				if (withRelease)
					release();
			});
			tl.play();
		}
	}

	public void release() {
		// Empty content means release already ran, because the first call removes the content.
		if (rootPane.getChildren().isEmpty())
			return;

		// Release the content view (first child of rootPane) before closing the stage
		Node node = rootPane.getChildren().remove(0);
		if (node instanceof Pane) {
			ClientSingleton.getInstance().releaseViewResources((Pane) node);
		}

		if (stage == null)
			return;
		// The owner is captured before the stage is nulled, so the pseudo-owner can still be
		// closed afterwards.
		Window owner = stage.getOwner();
		stage.close();
		stage.setScene(null); // detach the scene graph
		stage = null;
		closePseudoOwner(owner);
	}

	public void releaseWithFade() {
		if (stage == null || rootPane.getChildren().isEmpty())
			return;
		Node content = rootPane.getChildren().get(0);
		// Fades the content child, not rootPane, and releases when the fade completes.
		FadeTransition ft = new FadeTransition(Duration.millis(FADE_MS), content);
		ft.setToValue(0);
		ft.setOnFinished(e -> release());
		ft.play();
	}

	/**
	 * Closes a non-main Stage used as a pseudo-owner after the popup has been released.
	 * No-op for JavaFX Popup owners or if the owner is the main window.
	 */
	private static void closePseudoOwner(Window owner) {
		// Only Stage owners other than the main window are closed. Failures are ignored.
		if (!(owner instanceof Stage))
			return;
		try {
			Stage mainWindow = ClientSingleton.getInstance().getParentWindow();
			if (owner != mainWindow)
				((Stage) owner).close();
		} catch (Exception e) { /* best-effort */ }
	}

	public Stage getStage() {
		return stage;
	}

	public Pane getContent() {
		return rootPane;
	}

	public void setStageY(double y) {
		stage.setY(y);
	}

	public void goToYLocation(int targetHeight) {
		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();

		// Worked example: a screen height of 1080 and targetHeight 300 give a final y of 780 after
		// a 100 ms slide. The height snaps to rootPane's min height, as set by setMaxHeight.
		double toY = screen.getHeight() - targetHeight;
		stage.setHeight(rootPane.getMinHeight());

		DoubleProperty moveY = new SimpleDoubleProperty(stage.getY());
		Timeline tl = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));
		moveY.addListener((obs, o, newVal) -> stage.setY(newVal.doubleValue()));
		tl.play();
	}

	public void printPosition() {
		if (!IS_DEBUG_MODE()) return;
		toLog(this.getClass().getSimpleName(), "showing=" + stage.isShowing() + " alwaysOnTop=" + stage.isAlwaysOnTop());
		toLog(this.getClass().getSimpleName(), "screen=" + ClientSingleton.getInstance().getCurrentScreenBounds());
		toLog(this.getClass().getSimpleName(), "stage x=" + stage.getX() + " y=" + stage.getY() + " size=" + stage.getWidth() + "x" + stage.getHeight());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " isShowing=" + isShowing();
	}

	/**
	 * Computes {@code {x, y}} for a popup anchored below/near {@code b} on the current screen.
	 * Flips to above when there is not enough room below, keeping it below the screen's minY.
	 * On horizontal overflow the popup is centered on the anchor when {@code centerOnOverflow}
	 * is set, otherwise aligned to the anchor's right edge.
	 */
	private double[] computeAutoXY(Bounds b, double popupW, double popupH, boolean centerOnOverflow) {
		Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
		double availW = screen.getMaxX();
		double availH = screen.getMaxY();
		double x = b.getMinX();
		double y = b.getMinY() + b.getHeight() + 4;

		// Flips above the anchor when the popup would pass the bottom. Worked example: anchor minY
		// 900, height 30 and popupH 210 give 1140 > 1080, so y=690. isUpStyle exposes the result
		// to callers.
		isUpStyle = (b.getMinY() + b.getHeight() + popupH > availH);

		// Equivalent to anchor minX + max(anchor width, popupW) > availW.
		boolean leftOverflow = (b.getMinX() + b.getWidth() + Math.max(0, popupW - b.getWidth()) > availW);

		if (isUpStyle) {
			y = b.getMinY() - popupH;
			// If flipping up would pass the top, the popup is pinned 10 px below minY.
			if (y < screen.getMinY()) y = screen.getMinY() + 10;
		}
		if (leftOverflow) {
			// Worked example: anchor minX 1800, width 100 and popupW 310 give x=1695 when centred
			// and x=1590 when right-aligned.
			x = centerOnOverflow
					? b.getMinX() + (b.getWidth() - popupW) / 2
					: b.getMinX() + b.getWidth() - popupW;
		}
		return new double[]{x, y};
	}

	private void showStage() {
		ClientSingleton.getInstance().runLater(() -> {
			if (stage == null)
				return;
			// Stopping a running hide fade skips its onFinished, so doHide cannot hide the stage
			// just shown.
			cancelActiveFade();
			// Opacity is zeroed before show so the fade-in starts without a visible flash.
			rootPane.setOpacity(fadeDuration > 0 ? 0 : 1);
			boolean alreadyShowing = stage.isShowing();
			// Register noActivate callback before show() — but only if not already showing
			// (setOnShown does not re-fire if stage is already visible, which would leave
			//  WS_EX_NOACTIVATE unapplied on re-show calls).
			if (noActivateOnShow && !alreadyShowing) {
				onShownOnce = () -> {
					if (OS.WINDOWS == ClientUtil.getOS())
						WindowsJNAManager.applyNoActivateStyle(title);
					if (onNoActivateAppliedCallback != null)
						onNoActivateAppliedCallback.run();
				};
			}
			stage.show();
			if (noActivateOnShow && alreadyShowing) {
				// Stage was already showing — apply NOACTIVATE immediately (setOnShown won't fire again)
				if (OS.WINDOWS == ClientUtil.getOS())
					WindowsJNAManager.applyNoActivateStyle(title);
				if (onNoActivateAppliedCallback != null)
					onNoActivateAppliedCallback.run();
			}
			// Runs after show so the window fits the scene's laid-out content.
			stage.sizeToScene();
			if (taskbarVisible)
				applyTaskbarVisibility();
			// Delayed window-manager attention handling for the shown window
			net.calrora.client.utils.linux.LinuxWmHelper.clearAttentionDelayed(title, isCallTheFocus && !noActivateOnShow);
			if (fadeDuration > 0) {
				FadeTransition ft = new FadeTransition(Duration.millis(fadeDuration), rootPane);
				ft.setFromValue(0);
				ft.setToValue(1);
				ft.setOnFinished(e -> activeFade = null);
				activeFade = ft;
				ft.play();
			}
		});
	}

	/**
	 * Brings this popup to the front and gives it keyboard focus (native calls on Windows only).
	 * For noActivate popups, WS_EX_NOACTIVATE is cleared on the user's click and the
	 * user-activated callback is fired.
	 */
	private void bringToFront() {
		if (stage == null || !stage.isShowing())
			return;
		stage.toFront();
		// Off Windows there are no native calls: only toFront plus the user-activated callback.
		if (OS.WINDOWS != ClientUtil.getOS()) {
			if (noActivateOnShow && onUserActivatedCallback != null)
				onUserActivatedCallback.run();
			return;
		}
		try {
			com.sun.jna.platform.win32.WinDef.HWND hwnd =
					com.sun.jna.platform.win32.User32.INSTANCE.FindWindow(null, title);
			if (IS_DEBUG_MODE())
				toLog(this.getClass().getSimpleName(), "bringToFront: title=" + title + " hwnd=" + hwnd);
			if (hwnd != null) {
				// If noActivate was set, clear WS_EX_NOACTIVATE now that the user clicked.
				// The callback lets the caller restore focus to its preferred window (e.g. active call).
				if (noActivateOnShow) {
					// -20 = GWL_EXSTYLE, 0x08000000 = WS_EX_NOACTIVATE
					int exStyle = WindowsJNAManager.CustomUser32.INSTANCE.GetWindowLongA(hwnd, -20);
					// The style is rewritten only when the NOACTIVATE bit is actually set.
					if ((exStyle & 0x08000000) != 0) {
						exStyle &= ~0x08000000;
						WindowsJNAManager.CustomUser32.INSTANCE.SetWindowLongA(hwnd, -20, exStyle);
						// Force redraw so the style change takes effect immediately
						com.sun.jna.platform.win32.User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0,
								0x0001 | 0x0002 | 0x0004 | 0x0020);
						if (IS_DEBUG_MODE())
							toLog(this.getClass().getSimpleName(), "bringToFront: WS_EX_NOACTIVATE cleared (user click)");
					}
					// Let the caller decide which window to give focus back to
					if (onUserActivatedCallback != null)
						onUserActivatedCallback.run();
				}
				// Restore z-order: -1 (HWND_TOPMOST) for alwaysOnTop stages, 0 (HWND_TOP) otherwise
				long insertAfterVal = (stage != null && stage.isAlwaysOnTop()) ? -1L : 0L;
				com.sun.jna.Pointer insertAfterPtr = com.sun.jna.Pointer.createConstant(insertAfterVal);
				com.sun.jna.platform.win32.WinDef.HWND insertAfter =
						new com.sun.jna.platform.win32.WinDef.HWND(insertAfterPtr);
				boolean posResult = com.sun.jna.platform.win32.User32.INSTANCE.SetWindowPos(hwnd, insertAfter, 0, 0, 0, 0, 0x0003);
				// Simulate a CTRL keypress (VK_CONTROL down/up) so Windows allows SetForegroundWindow
				WindowsJNAManager.CustomUser32.INSTANCE.keybd_event((byte) 17, (byte) 0, 0, 0);
				WindowsJNAManager.CustomUser32.INSTANCE.keybd_event((byte) 17, (byte) 0, 2, 0);
				boolean fgResult = com.sun.jna.platform.win32.User32.INSTANCE.SetForegroundWindow(hwnd);
				com.sun.jna.platform.win32.User32.INSTANCE.SetFocus(hwnd);
				if (IS_DEBUG_MODE())
					toLog(this.getClass().getSimpleName(), "bringToFront: SetWindowPos=" + posResult + " SetForegroundWindow=" + fgResult);
			}
		} catch (Exception e) {
			if (IS_DEBUG_MODE())
				toLog(this.getClass().getSimpleName(), "bringToFront failed: " + e.getMessage());
		}
	}

	private void applyTaskbarVisibility() {
		if (OS.WINDOWS != ClientUtil.getOS() || stage == null)
			return;

		// Override the close button: hide instead of close so window remains alive
		stage.setOnCloseRequest(e -> {
			e.consume();
			hide();
		});

		// Z-order: set alwaysOnTop=true while focused (keeps window above owner's popups),
		// set alwaysOnTop=false when unfocused (allows other app windows to cover it).
		if (!taskbarFocusListenerAdded) {
			taskbarFocusListenerAdded = true;
			stage.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
				if (stage == null || !stage.isShowing())
					return;
				// Runs on every focus change while showing. Gaining focus also performs the native
				// bring-to-front.
				stage.setAlwaysOnTop(isNowFocused);
				if (isNowFocused)
					bringToFront();
			});
		}
		// Retries while the HWND is not yet available
		applyTaskbarVisibilityWithRetry(0);
	}

	/**
	 * Applies {@code WS_EX_APPWINDOW} (show in taskbar) and clears {@code WS_EX_TOOLWINDOW} via native JNA.
	 * Retries up to 3 times with 150 ms delays when the HWND is not yet available.
	 */
	private void applyTaskbarVisibilityWithRetry(int attempt) {
		try {
			com.sun.jna.platform.win32.WinDef.HWND hwnd =
					com.sun.jna.platform.win32.User32.INSTANCE.FindWindow(null, title);
			if (hwnd == null) {
				// Attempts 0 to 3 give up to four lookups, about 450 ms in total. The sleep runs
				// on a daemon thread so it blocks neither the FX thread nor JVM exit. The retry
				// itself runs back on the FX thread.
				if (attempt < 3) {
					Thread retryThread = new Thread(() -> {
						try { Thread.sleep(150); } catch (InterruptedException ignored) {}
						ClientSingleton.getInstance().runLater(() -> applyTaskbarVisibilityWithRetry(attempt + 1));
					});
					retryThread.setDaemon(true);
					retryThread.start();
				} else if (IS_DEBUG_MODE())
					toLog(this.getClass().getSimpleName(), "applyTaskbarVisibility: HWND not found after retries for title=" + title);
				return;
			}
			// -20 = GWL_EXSTYLE
			int exStyle = WindowsJNAManager.CustomUser32.INSTANCE.GetWindowLongA(hwnd, -20);
			exStyle &= ~0x80;     // remove WS_EX_TOOLWINDOW
			exStyle |= 0x40000;   // add WS_EX_APPWINDOW: show in taskbar / alt-tab
			WindowsJNAManager.CustomUser32.INSTANCE.SetWindowLongA(hwnd, -20, exStyle);
			// Force Windows to immediately re-evaluate the style change (no resize/move triggered)
			com.sun.jna.platform.win32.User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0,
					0x0001 | 0x0002 | 0x0004 | 0x0020);
			if (IS_DEBUG_MODE())
				toLog(this.getClass().getSimpleName(), "applyTaskbarVisibility: WS_EX_APPWINDOW set on " + title + " attempt=" + attempt);
		} catch (Exception e) {
			if (IS_DEBUG_MODE())
				toLog(this.getClass().getSimpleName(), "applyTaskbarVisibility failed: " + e.getMessage());
		}
	}

	private void showStageAlwaysOnTop() {
		ClientSingleton.getInstance().runLater(() -> {
			// showStage queues the actual show, so alwaysOnTop is set before the stage becomes
			// visible.
			showStage();
			setAlwaysOnTop(true);
		});
	}
	
	private void tryShowStage() {
		// Only exceptions thrown while queuing reach this catch; errors from the deferred show do
		// not. If queuing fails, the window is hidden and any error from that hide is ignored.
		try {
			showStage();
		} catch (Exception ex) {
			try { 
				hide(); 
			} catch (Exception e) {}
		}
	}
	
	private void tryShowStageAlwaysOnTop() {
		try {
			showStageAlwaysOnTop();
		} catch (Exception ex) {
			try { 
				hide(); 
			} catch (Exception e) {}
		} 
	}
}
