/*
 * Shows call notifications in one transparent, undecorated stage. The stage holds either a
 * vertical list with one CallLineNotification per connector line or a single pane from a
 * CallBasePane such as the video pane. In view mode 0, some line states go instead to separate
 * centered CallInOutNotificationStage windows, which are kept per line by LineInfo hash code.
 * Setting the showing property drives a listener that shows or parks the stage and handles focus
 * per OS. Resize requests pass through a PublishSubject debounced by 50 ms and run on the FX
 * thread. A position the user drags the stage to overrides the computed screen-corner position
 * until relocateOnStartPosition clears it.
 */
package net.calrora.client.views.calls.audiocallnotification;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.ResizeHelper;
import net.calrora.client.views.calls.audiocallnotification.inoutcall.CallInOutNotificationStage;
import net.calrora.client.views.calls.videocall.IVideoProcessor;
import net.calrora.client.views.calls.videocall.notification.VideoNotificationPane;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.utils.ICheckNewMessagesNotification;

import smile.cti.client.LineInfo;

public class CallNotificationPane implements ICallNotificationPaneResize {

	/**
	 * Transparent stage that holds rootPane; it is owned by the zero-size utility stage built in
	 * the constructor.
	 */
	private final Stage mainStage;
	/**
	 * Holds one child at a time, either audioCallPane or a CallBasePane's pane, because every
	 * change goes through getChildren().setAll.
	 */
	private final HBox rootPane;
	private final VideoNotificationPane videoPane;

	/**
	 * Keyed by LineInfo.hashCode(); entries are added in showPaneNotification and this class has
	 * no code that removes them.
	 */
	private final Map<Integer,CallInOutNotificationStage> centerIncomingCallPanes = new HashMap<>();
	/**
	 * Holds one CallLineNotification per connector line; the other methods cast every child to
	 * that type.
	 */
	private final VBox audioCallPane = new VBox();
	/**
	 * The last pane recorded by onInvalidateRootPane for video; addVideoPane reads its preferred
	 * size to size the stage.
	 */
	private Pane videoRootPane;
	/**
	 * Its change listener in the constructor performs the real show or hide; callers change it
	 * through setShowing.
	 */
	private final SimpleBooleanProperty showing = new SimpleBooleanProperty();
	private ICheckNewMessagesNotification iCheckNewMessagesNotification;
	/**
	 * When both coordinates equal the INVISIBLE_POSITION constants, no dragged position is stored
	 * and relocate uses the computed notification position.
	 */
	private double lastPositionX = Constants.INVISIBLE_POSITION_X;
	private double lastPositionY = Constants.INVISIBLE_POSITION_Y;
	/**
	 * Created in initResizeObserver; onNext needs it to exist, so the constructor must create it
	 * before any caller can request a resize.
	 */
	private PublishSubject<Integer> resizeObserver;
	private Disposable disposableResize;
	/**
	 * Tracks resize tasks that are still running until releaseResizeTask disposes and removes
	 * them.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Distance from the pointer to the stage origin, captured on mouse press so that dragging
	 * keeps the grab point under the pointer.
	 */
	private double xOffset;
	private double yOffset;
	/**
	 * Window titles passed to WindowsJNAManager to pick the owner and notification windows by
	 * title.
	 */
	public static final String APP_TITLE_CALL_NOTIFICATION = ClientSingleton.getInstance().getPackageName()+"_CallNotification";
	public static final String APP_TITLE_CALL_NOTIFICATION_STAGE = ClientSingleton.getInstance().getPackageName()+"_CallNotificationStage";
	public static final String APP_TITLE_POP_UP_WINDOW = ClientSingleton.getInstance().getPackageName()+"_PopupWindow";
	private final IRingtoneMuteState iRingtoneMuteState;

	/**
	 * Order matters: stage style, modality and owner must be set before the stage is first shown,
	 * and the listeners are attached before showing is set.
	 */
	public CallNotificationPane(IVideoProcessor iVideoProcessor, IRingtoneMuteState iRingtoneMuteState) {
		rootPane = loadRoot();
		this.iRingtoneMuteState = iRingtoneMuteState;
		audioCallPane.prefWidthProperty().bind(rootPane.widthProperty());
		audioCallPane.setAlignment(Pos.CENTER);
		mainStage = new Stage();
		// Binding the max heights to the stage height keeps the content from growing past the size
		// that relocate sets.
		rootPane.maxHeightProperty().bind(mainStage.heightProperty());
		audioCallPane.maxHeightProperty().bind(mainStage.heightProperty());
		// The 10x10 scene size is only a starting value; relocate and onInvalidateRootPane set the
		// real size. The transparent fill lets the root's rounded corners and drop shadow show.
		Scene scene = new Scene(rootPane, 10, 10);
		scene.setFill(Color.TRANSPARENT);
		mainStage.setScene(scene);

		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// Walks the lines from last to first, so the panes appear in reverse list order, and
			// only the pane for index 0 gets init().
			for(int i=clientConnector.getLines().size()-1; i>=0; i--) {
				final LineInfo lineInfo = clientConnector.getLines().get(i);
				CallLineNotification callLineNotification = new CallLineNotification(mainStage, lineInfo, this, iRingtoneMuteState);
				if(i == 0) {
					callLineNotification.init();
				}
				audioCallPane.getChildren().add(callLineNotification);
			}
		});

		videoPane = new VideoNotificationPane(mainStage, iVideoProcessor, this);

		mainStage.initStyle(StageStyle.TRANSPARENT);
		mainStage.initModality(Modality.NONE);
		// On Linux the stage title is the package name plus " call"; elsewhere it is the fixed
		// stage title that the Windows calls look up.
		mainStage.setTitle(ClientUtil.getOS() == ClientUtil.OS.LINUX?ClientSingleton.getInstance().getPackageName()+" call":APP_TITLE_CALL_NOTIFICATION_STAGE);

		// Невидимое окно-владелец для mainStage
		Stage primaryStage = new Stage();
		primaryStage.setTitle(APP_TITLE_CALL_NOTIFICATION);
		primaryStage.initModality(Modality.NONE);
		primaryStage.initStyle(StageStyle.UTILITY);
		primaryStage.setOpacity(0);
		primaryStage.setHeight(0);
		primaryStage.setWidth(0);

		// The zero-size, zero-opacity owner is shown only on Windows; on other platforms it stays
		// unshown.
		if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
			primaryStage.show();
		}

		mainStage.initOwner(primaryStage);
 		// Minimum sizes come from rootPane's computed minimums at construction; -1 means no
 		// dependency on the other dimension.
 		mainStage.setMinWidth(rootPane.minWidth(-1));
 		mainStage.setMinHeight(rootPane.minHeight(-1));

		// Every change of x, including the moves to the INVISIBLE_POSITION coordinates, forces a
		// CSS and layout pass on the root.
		mainStage.xProperty().addListener((obs, oldVal, newVal) -> {
			mainStage.getScene().getRoot().applyCss();
			mainStage.getScene().getRoot().layout();
		});
		mainStage.setX(Constants.INVISIBLE_POSITION_X);
		mainStage.setY(Constants.INVISIBLE_POSITION_Y);

		// Runs only when the value actually changes. On true it shows the stage with per-OS focus
		// handling; on false it hides or parks the stage and resets it through onHide.
		showing.addListener((obs, oldVal, newVal) -> {
			ClientSingleton.toLog(getClass().getSimpleName(),
					"ShowCallPane isShowing ="+newVal+" size="+mainStage.getWidth()
							+"x"+mainStage.getHeight()+
							" at x="+mainStage.getX()+" y="+mainStage.getY()+" " +
							"isFocused="+mainStage.isFocused()
							+ " rootPane.getWidth = " + rootPane.getWidth()
							+ " " + rootPane.getPrefWidth()
							+ " " + rootPane.getMaxWidth()
							+ " " + rootPane.getMinWidth()
							+ " rootPane.getHeight = " + rootPane.getHeight()
							+ " " + rootPane.getPrefHeight()
							+ " " + rootPane.getMaxHeight()
							+ " " + rootPane.getMinHeight());
			if(newVal) {
				CallFocusGuard.onShowReset();
				// STEEL_FOCUS defaults to true when the property is absent; a stored value
				// replaces the default.
				AtomicBoolean isDisableSteelFocus = new AtomicBoolean(true);
				ClientSingleton.getInstance().getBooleanProperty(Constants.STEEL_FOCUS).ifPresent(isDisableSteelFocus::set);
				// Запоминаем, было ли окно уже отображено
				boolean wasShowing = mainStage.isShowing();
				if (isDisableSteelFocus.get()) {
					if (!wasShowing) {
						CallFocusGuard.captureBeforeShow();
					}
					if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
						// The no-activate style is applied before show() and again to both windows
						// afterwards.
						WindowsJNAManager.applyNoActivateStyle(APP_TITLE_CALL_NOTIFICATION);
					}
				}
				mainStage.show();

				rootPane.setVisible(true);
				rootPane.applyCss();
				
				if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
					if (isDisableSteelFocus.get()) {
						WindowsJNAManager.applyNoActivateStyle(APP_TITLE_CALL_NOTIFICATION);
						WindowsJNAManager.applyNoActivateStyle(APP_TITLE_CALL_NOTIFICATION_STAGE);
						// Отложенное восстановление фокуса только при первом показе
						if (!wasShowing) {
							CallFocusGuard.scheduleRestore(300);
						}
					} else {
						// With STEEL_FOCUS false, the no-activate style is removed from both
						// windows and focus is moved to the owner window.
						WindowsJNAManager.clearNoActivateStyle(APP_TITLE_CALL_NOTIFICATION);
						WindowsJNAManager.clearNoActivateStyle(APP_TITLE_CALL_NOTIFICATION_STAGE);
						WindowsJNAManager.setFocusToRingotelWindowsApp(APP_TITLE_CALL_NOTIFICATION);
					}
				}

				// On macOS the stage is brought to the front, and when STEEL_FOCUS is on, focus is
				// restored after 300 ms.
				if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
					mainStage.toFront();
					if (isDisableSteelFocus.get()) {
						CallFocusGuard.scheduleRestore(300);
					}
				}
			} else {
				// On Windows the stage is not hidden; the no-activate style is re-applied and
				// onHide moves it to the INVISIBLE_POSITION coordinates.
				if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS)  {
					WindowsJNAManager.applyNoActivateStyle(APP_TITLE_CALL_NOTIFICATION);
					WindowsJNAManager.applyNoActivateStyle(APP_TITLE_CALL_NOTIFICATION_STAGE);
					// На Windows окно не скрываем, а убираем за пределы экрана в onHide()
					if (ClientSingleton.IS_DEBUG_MODE())
						ClientSingleton.toLog(getClass().getSimpleName(),
								"[FOCUS-PARK] bar parked off-screen (HWND kept, WS_EX_NOACTIVATE re-armed)");
				} else {
					try { mainStage.hide(); } catch (Exception ignored) {}
				}
				onHide();
			}
			// Always-on-top follows the new value; on hide, onHide has already cleared it.
			mainStage.setAlwaysOnTop(newVal);
		});

		if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
			// При нажатии мыши по панели восстанавливаем фокус, если включён флаг STEEL_FOCUS
			rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
					AtomicBoolean dontSteal = new AtomicBoolean(true);
					ClientSingleton.getInstance().getBooleanProperty(Constants.STEEL_FOCUS).ifPresent(dontSteal::set);
					if (dontSteal.get()) {
						CallFocusGuard.scheduleRestore(100);
					}
			});
		}

		initDragListener();
		initResizeObserver();

		showing.set(false);

		ClientSingleton.getInstance().initHotKeys(mainStage);
	}

	/**
	 * Passes the mute state to every centered incoming-call stage and to each line pane; the
	 * instanceof check skips any other node type.
	 */
	public void setRingtoneMuteState() {
		centerIncomingCallPanes.values().forEach(CallInOutNotificationStage::setRingtoneMuteState);
		audioCallPane.getChildren().forEach(node -> {
			if(node instanceof CallLineNotification) {
				((CallLineNotification) node).setRingtoneMuteState();
			}
		});
	}

	/**
	 * Resets the stage for reuse: closes the line panes' popups, hides and empties the root, and
	 * moves the stage to the INVISIBLE_POSITION coordinates.
	 */
	private void onHide() {
		mainStage.setAlwaysOnTop(false);
		// An exception from a cast or from hidePopupWindows ends the loop and is printed; the rest
		// of onHide still runs.
		try {
			for (Node node: audioCallPane.getChildren()) {
				CallLineNotification callLineNotification = (CallLineNotification)node;
				callLineNotification.hidePopupWindows();
			}
		} catch (Exception e) {e.printStackTrace();}
		rootPane.setVisible(false);
		// Removes audioCallPane or the video pane from the root; the next debounced resize puts
		// audioCallPane back.
		rootPane.getChildren().clear();
		mainStage.setX(Constants.INVISIBLE_POSITION_X);
		mainStage.setY(Constants.INVISIBLE_POSITION_Y);
		ClientSingleton.toLog(getClass().getSimpleName(), "ShowCallPane onHide");
	}

	/**
	 * Does nothing unless the client can do video. Otherwise it puts the video pane in the root,
	 * which also records it as videoRootPane, starts playback and sizes the stage from the pane's
	 * preferred size (a preferred width of 320.7 becomes 320).
	 */
	public void addVideoPane(LineInfo lineInfo) {
		if(!ClientSingleton.getInstance().canVideo()) return;
		videoPane.setCurrentSize();
		onInvalidateRootPane(videoPane, lineInfo);
		videoPane.startPlaying();
		relocate(new Pair<>((int)(videoRootPane.getPrefWidth()), (int)(videoRootPane.getPrefHeight())));
	}

	/**
	 * Acts only when no lines are working. If the stage is showing, setShowing(null, false) ends
	 * in showing=false and the listener hides it. Otherwise it resets directly and also forgets
	 * the dragged position.
	 */
	public void hidePaneNotification() {
		ClientSingleton.toLog(getClass().getSimpleName(), "HideNotification isShowing()="+isPaneShowing()
				+ " ClientSingleton.getInstance().getWorkingLinesCount()=" + AudioCaller.getWorkingLinesCount()
				+ " ClientSingleton.getInstance().getParentWindow().isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused());
		if(AudioCaller.getWorkingLinesCount() == 0) {
			if (isPaneShowing()) {
				setShowing(null, false);
			} else {
				onHide();
				lastPositionY = Constants.INVISIBLE_POSITION_Y;
				lastPositionX = Constants.INVISIBLE_POSITION_X;
				invalidatePane();
			}
			// Runs the new-messages check 500 ms later; setCheckNewMessagesNotification must have
			// been called before that action runs.
			TimerExecutor.getInstance().setMyAction(()->iCheckNewMessagesNotification.checkNewMessages()).startWithDelay(500);
		}
	}

	/**
	 * Asks each line pane to switch to the layout for its current line state, so that getStageSize
	 * then measures the updated heights.
	 */
	private void invalidatePane() {
		ClientSingleton.toLog(getClass().getSimpleName(), "invalidatePane()");
		for(Node node: audioCallPane.getChildren()) {
			CallLineNotification callLineNotification = (CallLineNotification)node;
			callLineNotification.switchCallLinePane();
		}
	}

	/**
	 * Chooses how to show a line. For state 2 in view mode 0, unless that line's centered stage is
	 * muting, only the centered stage is used. For other lines, states 0, 8 and 18 refresh the
	 * audio list, and a state other than 1 or 2 with the video flag set uses the video pane. For
	 * example, state 2 in mode 1 refreshes the audio list.
	 */
	public void showCallNotification(LineInfo lineInfo) {
		ClientSingleton.toLog(getClass().getSimpleName(), "ShowCallNotification stage="+mainStage+" lineINfo="+lineInfo+" " +
				"isShowing()="+isPaneShowing()+
				" lastPositionX="+lastPositionX+" lastPositionY="+lastPositionY +
				"CallBasePane.getCallViewNotificationMode() " + ClientSingleton.getInstance().getCallViewNotificationMode()
				+ " ClientSingleton.getInstance().isOpenedPopupsListEmpty()=" + ClientSingleton.getInstance().isOpenedPopupsListEmpty() );
		if(ClientSingleton.getInstance().isShareDesktopPaneShowing()) {
			return;
		}

		if(lineInfo.getState() == 2 && ClientSingleton.getInstance().getCallViewNotificationMode() == 0 && !isPaneMuting(lineInfo)) {
			showPaneNotification(lineInfo);
			return;
		}

		if(    lineInfo.getState() == 0
			|| lineInfo.getState() == 8
			|| lineInfo.getState() == 18) {
			// The line panes are switched first, then onResize sizes the stage, and onNext queues
			// the debounced task that puts audioCallPane back into the root and resizes again.
			invalidatePane();
			onResize();
			onNext();
		} else if (lineInfo.getState() != 2
				&& lineInfo.getState() != 1
				&& ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
			addVideoPane(lineInfo);
		} else {
			invalidatePane();
			onResize();
			onNext();
		}

		// With a null line, setShowing skips the mode-0 branch, so showing becomes true when lines
		// are working and false when none are.
		if (!isPaneShowing()) {
			setShowing(null, true);
		}
		// When a line reaches this point, its centered incoming-call stage is closed if it is
		// showing.
		hidePaneNotification(lineInfo);
	}

	// Есть ли другое показанное окно приложения в фокусе
	private boolean isOwnWindowFocused() {
		try {
			return javafx.stage.Window.getWindows().stream()
					.filter(w -> w instanceof javafx.stage.Stage
							&& w.isShowing()
							&& w != mainStage)
					.anyMatch(w -> w.isFocused());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The value pushed is not used; each emission only asks for one debounced resize.
	 */
	private void onNext() {
		resizeObserver.onNext(1);
	}

	public boolean isPaneShowing() {
		return showing.get();
	}

	/**
	 * With no working lines, it closes the line's centered stage, clears its muting flag and sets
	 * showing to false whatever the argument. With working lines in view mode 0, states 2 and 15,
	 * or state 1 with exactly one working line, go to the centered stage and leave the showing
	 * property unchanged.
	 */
	public void setShowing(LineInfo lineInfo, boolean showing) {
		if(AudioCaller.getWorkingLinesCount() == 0) {
			if(isPaneShowing(lineInfo)) {
				hidePaneNotification(lineInfo);
			}
			setPaneMuting(lineInfo);
			 this.showing.set(false);
		} else {
			if (ClientSingleton.getInstance().getCallViewNotificationMode() == 0 && lineInfo != null
					&& (lineInfo.getState() == 2
					|| (lineInfo.getState() == 1 && AudioCaller.getWorkingLinesCount() == 1)
					|| lineInfo.getState() == 15)) {
				setPaneShowing(lineInfo, showing);
			} else {
				 this.showing.set(showing);
			}
		}
	}

	public void onMute() {
		for(Node node: audioCallPane.getChildren()) {
			CallLineNotification callLineNotification = (CallLineNotification)node;
			callLineNotification.onMute();
		}
	}

	/**
	 * Finds the line pane by hash code; if no pane matches, nothing happens.
	 */
	public void onHoldCall(LineInfo lineInfo) {
		getLinePane(lineInfo).ifPresent(CallLineNotification::onHoldCall);
	}

	public void onRecordCall(LineInfo lineInfo, boolean isRecording) {
		getLinePane(lineInfo).ifPresent(pane -> pane.onRecordCall(lineInfo, isRecording));
	}

	public void setTranscribeState(LineInfo lineInfo, boolean isTranscribe) {
		getLinePane(lineInfo).ifPresent(pane -> pane.setTranscribeState(lineInfo, isTranscribe));
	}

	/**
	 * Builds the root box, at most 310 px wide, with a transparent background, rounded corners and
	 * a drop shadow.
	 */
	private HBox loadRoot() {
		HBox parent = new HBox();
		parent.setMaxWidth(310);
		parent.setStyle(
				"-fx-background-color:transparent;" +
				"-fx-border-radius: "+ Constants.POPUP_WINDOWS_RADIUS+";" +
				"-fx-background-radius: "+Constants.POPUP_WINDOWS_RADIUS+";" +
				"-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);"
		);
		parent.setAlignment(Pos.CENTER);
		return parent;
	}

	/**
	 * Returns the first pane whose LineInfo hash code equals the argument's; lineInfo must be
	 * non-null.
	 */
	private Optional<CallLineNotification> getLinePane(LineInfo lineInfo) {
		for(Node node: audioCallPane.getChildren()) {
			CallLineNotification callLineNotification = (CallLineNotification)node;
			if(callLineNotification.getLineInfo().hashCode() == lineInfo.hashCode()) {
				return Optional.of(callLineNotification);
			}
		}
		return Optional.empty();
	}

	@Override
	public boolean onResize() {
		return relocate(getStageSize());
	}

	/**
	 * Sets the stage width and height, and their maxima, only when they differ. isRelocate is then
	 * cleared if the stage's right and bottom edges plus padding (0 on macOS, 20 elsewhere) fit
	 * within the screen width and height. Example: a 300x200 stage at y=860 gives 200+20+860=1080,
	 * which is not below 1080, so the flag is kept.
	 */
	private boolean relocate(Pair<Integer, Integer> stageSize) {
		int width = stageSize.getKey();
		int height = stageSize.getValue();
		int screenPadding = ClientUtil.getOS() == ClientUtil.OS.MAC ? 0 : 20;
		boolean isRelocate = false;
		if(mainStage.getWidth() != width) {
			mainStage.setWidth(width);
			mainStage.setMaxWidth(width);
			isRelocate = true;
		}
		if(mainStage.getHeight() != height) {
			mainStage.setHeight(height);
			mainStage.setMaxHeight(height);
			isRelocate = true;
		}

		Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
		Pair<Double, Double> pair = ResizeHelper.getNotificationPosition(height, rootPane.getMaxWidth(), rootPane.getMaxHeight());
		double toX = pair.getKey();
		double toY = pair.getValue();
		double h = mainStage.getHeight() + screenPadding + mainStage.getY();
		double w = mainStage.getWidth() + screenPadding + mainStage.getX();
		if(h < screenBounds.getHeight() && w < screenBounds.getWidth()) {
			isRelocate = false;
		}

		ClientSingleton.toLog(getClass().getSimpleName(), "lastPositionX=" + lastPositionX + " lastPositionY=" + lastPositionY
				+ " "+mainStage.getX() + " " +
				mainStage.getY()+ " " +
				"w="+mainStage.getWidth()+" h="+mainStage.getHeight());

		// With no dragged position, the stage moves to the ResizeHelper position, truncated to
		// whole pixels, and the result is also true if the stage was already there. Otherwise it
		// returns to the stored dragged position.
		if(lastPositionX == Constants.INVISIBLE_POSITION_X
		&& lastPositionY == Constants.INVISIBLE_POSITION_Y) {
			if(!isRelocate) {
				isRelocate = mainStage.getX() == toX && mainStage.getY() == toY;
			}
			mainStage.setX((int)toX);
			mainStage.setY((int)toY);
			ClientSingleton.toLog(getClass().getSimpleName(), "Relocate window "+mainStage.getX() + " " +
					mainStage.getY()+" "+mainStage.isShowing());
		} else {
			if(!isRelocate) {
				isRelocate = mainStage.getX() == lastPositionX && mainStage.getY() == lastPositionY;
			}
			mainStage.setX(lastPositionX);
			mainStage.setY(lastPositionY);
		}

		ClientSingleton.toLog(getClass().getSimpleName(), "rootPane w="+rootPane.getWidth()
				+ " h="+rootPane.getHeight()+ " max="+rootPane.getMaxHeight() + " " + height);

		return isRelocate;
	}

	@Override
	public void relocateOnStartPosition() {
		lastPositionX = Constants.INVISIBLE_POSITION_X;
		lastPositionY = Constants.INVISIBLE_POSITION_Y;
	}

	@Override
	public void closeNotification() {
	}

	@Override
	public void suppressFocusRestore() {
		CallFocusGuard.suppress();
	}

	/**
	 * Height starts at 10 px. It adds 127 px (117+10) for a state-4 pane whose height differs from
	 * 127 while more than one line works, or else the node height of an active pane. Example: a
	 * state-4 pane with 100 px and an active pane with 150 px give 10+127+150=287. Width is the
	 * widest node plus 10.
	 */
	private Pair<Integer, Integer> getStageSize() {
		int width = 0;
		int padding = 10;
		int height = padding;
		int heightOnHoldState = 117 + padding;

		for(Node node: audioCallPane.getChildren()) {
			CallLineNotification callLineNotification = (CallLineNotification)node;
			if(callLineNotification.getLineInfo() != null && callLineNotification.getLineInfo().getState() == 4
					&& callLineNotification.getNodeHeight() != heightOnHoldState
					&& AudioCaller.getWorkingLinesCount() > 1) {
				height += heightOnHoldState;
			} else if(callLineNotification.isActiveState()) {
				height += callLineNotification.getNodeHeight();
				// Active panes get 3 px top and bottom margins, inactive ones get none, and the
				// state-4 branch leaves the margin unchanged; these margins are not added to the
				// height.
				VBox.setMargin(callLineNotification, new Insets(3,0,3,0));
			} else {
				VBox.setMargin(callLineNotification, new Insets(0,0,0,0));
			}

			width = Math.max(width, callLineNotification.getNodeWidth() + padding);
		}
		return new Pair<>(width, height);
	}

	// Анимированный возврат окна в пределы экрана
	private void goToXYLocation() {
		Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
		double toY = screenBounds.getHeight() - mainStage.getHeight() - 20;
		double toX = screenBounds.getWidth() - mainStage.getWidth() - 20;
		ClientSingleton.toLog(getClass().getSimpleName(), "onResize goToXYLocation toY="+toY
				+" mainStage.getY()="+mainStage.getY() + " toX = "+toX+" mainStage.getX()=" + mainStage.getX());
		if(toY < mainStage.getY()) {
			DoubleProperty moveY = new SimpleDoubleProperty(mainStage.getY());
			Timeline timelineY = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));
			moveY.addListener((ov, t, newValue) -> mainStage.setY(newValue.doubleValue()));
			timelineY.play();
		}
		if(toX < mainStage.getX()) {
			DoubleProperty moveX = new SimpleDoubleProperty(mainStage.getX());
			Timeline timelineX = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX, toX)));
			moveX.addListener((ov, t, newValue) -> mainStage.setX(newValue.doubleValue()));
			timelineX.play();
		}
	}

	/**
	 * Gives the pane its line, builds its content and makes it the root's only child, then sizes
	 * the stage to the pane's node size.
	 */
	private void onInvalidateRootPane(final CallBasePane callBasePane, LineInfo lineInfo) {
		ClientSingleton.toLog(getClass().getSimpleName(), " onInvalidateRootPane =["+lineInfo+"] callBasePane="+callBasePane);
		callBasePane.setLineInfo(lineInfo);
		Pane pane = callBasePane.setLineInfoParameters();
		// Because && binds tighter than ||, the pane is recorded as videoRootPane either for state
		// 3 with the video flag set, or whenever it comes from a VideoNotificationPane.
		if(ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)
				&& lineInfo.getState() == 3
				|| callBasePane instanceof VideoNotificationPane) {
			videoRootPane = pane;
		}

		// Skips setAll when the pane is already the sole child, so it is not removed and re-added.
		if(!(rootPane.getChildren().size() == 1 && rootPane.getChildren().get(0) == pane)) {
			rootPane.getChildren().setAll(pane);
		}
		ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines onInvalidateRootPane="+lineInfo
				+" lines =  " + rootPane.getChildren().size());
			mainStage.setWidth(callBasePane.getNodeWidth());
			mainStage.setHeight(callBasePane.getNodeHeight());
	}

	/**
	 * Places the stage 20 px inside the right and bottom edges of the current screen. x includes
	 * minX and y does not: bounds with minX 1920, width 1920 and height 1080 and a 300x200 stage
	 * give (3320, 860).
	 */
	public Pair<Double, Double> setCallPanePosition() {
		Rectangle2D rectangle2D = ClientSingleton.getInstance().getCurrentScreenBounds();
		ClientSingleton.toLog(getClass().toString(), "getCurrentScreenBounds rectangle2D="+rectangle2D+" "+mainStage.getWidth() +
				"x" + mainStage.getHeight());
		Pair<Double, Double> pair = new Pair<>
				(rectangle2D.getMinX() + rectangle2D.getWidth() - mainStage.getWidth() - 20.0,
				 rectangle2D.getHeight() - mainStage.getHeight() - 20.0);
		ClientSingleton.toLog(getClass().toString(), "getCurrentScreenBounds pair="+pair);
		return pair;
	}

	public void setCheckNewMessagesNotification(
			ICheckNewMessagesNotification iCheckNewMessagesNotification) {
		this.iCheckNewMessagesNotification = iCheckNewMessagesNotification;
	}

	/**
	 * Bursts of resize requests within 50 ms collapse into one, and dropped values are logged.
	 * Each surviving value starts a one-shot task on the FX thread that puts audioCallPane back as
	 * the root's child, replacing any video pane, and runs onResize.
	 */
	private void initResizeObserver() {
		resizeObserver = PublishSubject.create();

		disposableResize = resizeObserver
				.compose(ClientSingleton.getInstance().debounceTime(50, TimeUnit.MILLISECONDS, UpdateLists.scheduler,
						v -> ClientSingleton.toLog(getClass().getSimpleName(),
								"Dropped: "+v+" @ T="+UpdateLists.scheduler.now(TimeUnit.MILLISECONDS))))
				.subscribe(v -> {
							DisposableObserver<Boolean> resizeTask = Observable.just(v).doOnError(error -> error.printStackTrace())
									.observeOn(JavaFxScheduler.platform())
									.flatMap(unused -> {
										if(!rootPane.getChildren().contains(audioCallPane)) {
											rootPane.getChildren().setAll(audioCallPane);
										}
										ClientSingleton.toLog(getClass().getSimpleName(), "rootPane.getChildren().contains(audioCallPane)=" + rootPane.getChildren().contains(audioCallPane));
										return Observable.just(onResize());
									})
									.subscribeWith(new DisposableObserver<Boolean>() {
										@Override
										public void onNext(Boolean isRelocate) {
											ClientSingleton.toLog(CallNotificationPane.this.getClass().getSimpleName(), "isRelocate=" + isRelocate);
										}

										@Override
										public void onError(Throwable e) {
											e.printStackTrace();
											releaseResizeTask(this);
										}

										@Override
										public void onComplete() {
											releaseResizeTask(this);
										}
									});
							// If the task has already finished, its release ran before this add,
							// so it is removed here to keep finished tasks out of the set.
							disposables.add(resizeTask);
							if(resizeTask.isDisposed()) {
								disposables.delete(resizeTask);
							}
						},
				error -> error.printStackTrace(),
				() -> ClientSingleton.toLog(getClass().getSimpleName(), "Done  @ T="+UpdateLists.scheduler.now(TimeUnit.MILLISECONDS)));
	}

	/**
	 * Disposes a finished resize task and drops it from the tracked set.
	 */
	private void releaseResizeTask(Disposable task) {
		task.dispose();
		disposables.delete(task);
	}

	/**
	 * A press on rootPane stores the offset and sets the MOVE cursor, a drag moves the stage only
	 * while that cursor is set, and the release restores DEFAULT. Example: stage x 1500 and press
	 * at 1550 give an offset of -50; dragging to 1600 puts the stage at 1550.
	 */
	private void initDragListener() {
		rootPane.setCursor(Cursor.DEFAULT);
		rootPane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			xOffset = mainStage.getX() - event.getScreenX();
			yOffset = mainStage.getY() - event.getScreenY();
			rootPane.setCursor(Cursor.MOVE);
			event.consume();
		});

		rootPane.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			rootPane.setCursor(Cursor.DEFAULT);
		});

		rootPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
			if(rootPane.getCursor() != Cursor.DEFAULT) {
				// The drag handler records the target and moves the stage there; later
				// relocate() calls return it to this position. Positions are recorded only after a
				// press on rootPane has set the MOVE cursor.
				lastPositionX = event.getScreenX() + xOffset;
				lastPositionY = event.getScreenY() + yOffset;
				mainStage.setX(lastPositionX);
				mainStage.setY(lastPositionY);
			}
			event.consume();
		});
	}

	/**
	 * Reuses the line's centered stage or creates one, passing the map size (0 for the first)
	 * before inserting; it then initializes it for the line and shows it.
	 */
	private void showPaneNotification(LineInfo lineInfo) {
		CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
		if(callInOutNotificationStage == null) {
			callInOutNotificationStage = new CallInOutNotificationStage(iRingtoneMuteState, centerIncomingCallPanes.size());
			centerIncomingCallPanes.put(lineInfo.hashCode(), callInOutNotificationStage);
		}
		ClientSingleton.toLog(getClass().getSimpleName(), "showPaneNotification callInOutNotificationStage = "+callInOutNotificationStage
				+" hashCode = "+callInOutNotificationStage.hashCode());
		callInOutNotificationStage.initView(lineInfo, true);
		callInOutNotificationStage.setShowing(true);
	}

	/**
	 * True only when the line has a centered stage and that stage reports muting; a null line or
	 * no stage gives false.
	 */
	private boolean isPaneMuting(LineInfo lineInfo) {
		if(lineInfo == null) {
			return false;
		}
		CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
		if(callInOutNotificationStage == null) {
			return false;
		}
		return callInOutNotificationStage.isMuting();
	}

	/**
	 * Clears the muting flag of the line's centered stage, if there is one; a null line is
	 * ignored.
	 */
	private void setPaneMuting(LineInfo lineInfo) {
		if(lineInfo != null) {
			CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
			if (callInOutNotificationStage != null) {
				callInOutNotificationStage.setMuting(false);
			}
		}
	}

	/**
	 * Hides the line's centered stage only if it exists and is showing; lineInfo must be non-null.
	 */
	private void hidePaneNotification(LineInfo lineInfo) {
		CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
		if(callInOutNotificationStage != null && callInOutNotificationStage.isShowing()) {
			ClientSingleton.toLog(getClass().getSimpleName(), "hidePaneNotification callInOutNotificationStage = "+callInOutNotificationStage
					+" hashCode = "+(callInOutNotificationStage == null ? "null" : callInOutNotificationStage.hashCode()));
			callInOutNotificationStage.hideNotification();
		}
	}

	/**
	 * Reports whether the line's centered stage exists and is showing; a null line gives false.
	 */
	private boolean isPaneShowing(LineInfo lineInfo) {
		if(lineInfo == null) {
			return false;
		}
		CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
		if(callInOutNotificationStage != null) {
			return callInOutNotificationStage.isShowing();
		}
		return false;
	}

	/**
	 * Shows the line's centered stage or hides it, depending on mode; nothing happens if the line
	 * has none.
	 */
	private void setPaneShowing(LineInfo lineInfo, boolean mode) {
		CallInOutNotificationStage callInOutNotificationStage = centerIncomingCallPanes.get(lineInfo.hashCode());
		ClientSingleton.toLog(getClass().getSimpleName(), "setPaneShowing mode="+mode+" callInOutNotificationStage = "+callInOutNotificationStage
				+" hashCode = "+(callInOutNotificationStage == null ? "null" : callInOutNotificationStage.hashCode()));
		if(callInOutNotificationStage != null) {
			if(mode) {
				callInOutNotificationStage.setShowing(true);
			} else {
				callInOutNotificationStage.hideNotification();
			}
		}
	}

	/**
	 * Unlike getLinePane, every line pane whose hash code matches is notified, not only the first.
	 */
	public void identityChanged(LineInfo lineInfo) {
		for(Node node: audioCallPane.getChildren()) {
			CallLineNotification callLineNotification = (CallLineNotification)node;
			if(callLineNotification.getLineInfo().hashCode() == lineInfo.hashCode()) {
				callLineNotification.identityChanged();
			}
		}
	}
}
