package net.calrora.client.views.mainview;

import com.teamdev.jxbrowser.view.javafx.BrowserView;
import java.util.Optional;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.jxbrowser.jitsi.JitsiSession;
import net.calrora.client.jxbrowser.jitsi.ui.JitsiConferencePane;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;

import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * MainViewSceneController to delegate main scenes
 */
public class MainViewSceneController implements Initializable,
		IGUIObservable, IVCScreenController, ISplitPaneDividerSlider,
		IOnCloseViewer, INewMessagesNotification, InvalidationListener,
		ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
	private static boolean isJXBrowserExists = false;
	private JitsiSession activeJitsiSession;
	public HBox fx_MacTopButtonsPane, fx_WinTopButtonsPane;
	/**
	 * 3 is the sessions tab, as sessionUpdated shows.
	 */
	private int currentTab = 3;
	private TabSessionsController tabSessionsController;
	private TabCallsController tabCallsController;
	private ChatPaneWithFlowListController_n chatPaneController;
	@FXML
	public HBox fx_hbChatPane;
	public StackPane fx_spWithWebView;
	public VBox fx_ProfilesView;
	private WebView browser;
	private ProgressIndicator fx_pbLoadIndicator;
	private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");
	private ImageButton fx_MaxButton, fx_MinButton, fx_CloseButton;
	/**
	 * -1 means no mode is set yet, so the switch button starts with view_half.png.
	 */
	private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
	private ImageButton fx_SwitchView;

    /*
      Checks if browser is loaded and visible
     */
	@Override
	public boolean isBrowserLoaded() {
		// Returns false once removeWebView has hidden the view, even though the view still exists.
		JXBrowserHelper jxBrowserHelper = JXBrowserHelper.getInstance();
		BrowserView view = jxBrowserHelper.getBrowserView();
		if (view == null) return false;
		return view.isVisible();
	}

	/**
	 * Loads the given url in the embedded WebView, creating the WebView on first use
	 *
	 * @param urlNfoString - url to load
	 */
	private void loadInWebView(final String urlNfoString) {
		// All WebView work runs on the GUI thread, since JavaFX requires WebView creation and
		// scene changes to happen there. The engine and its listeners are set up only on the first
		// call.
		TimerExecutor.getInstance().startInGUI(() -> {
			if (browser == null) {
				WebEngine webEngine;
				browser = new WebView();
				browser.setStyle("-fx-background-color:#ffffff");
				fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
				webEngine = browser.getEngine();
				webEngine.setOnError((WebErrorEvent event) -> _lambda$loadInWebView$131(event));
				webEngine.setOnAlert((WebEvent<String> event) -> _lambda$loadInWebView$132(event));
				webEngine.setUserAgent("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 Chrome/44.0.2403.155 Safari/537.36");
				webEngine.setJavaScriptEnabled(true);
				webEngine.onResizedProperty().addListener((ov, oldv, newv) -> _lambda$loadInWebView$133(ov, oldv, newv));
				webEngine.onVisibilityChangedProperty().addListener((ov, oldv, newv) -> _lambda$loadInWebView$134(ov, oldv, newv));
				final Worker<Void> worker = webEngine.getLoadWorker();
				webEngine.locationProperty().addListener((observableValue, s, t1) -> _lambda$loadInWebView$135(observableValue, s, t1));
				worker.runningProperty().addListener(
						(observableValue, aBoolean, t1) -> _lambda$loadInWebView$136(observableValue, aBoolean, t1)
				);
				worker.stateProperty().addListener(
						(observable, oldState, newState) -> _lambda$loadInWebView$137(worker, observable, oldState, newState));

				// The exception, progress and message listeners only write to the log and do not
				// change the view.
				worker.exceptionProperty().addListener(new ChangeListener<Throwable>() {
					@Override
					public void changed(ObservableValue<? extends Throwable> ov, Throwable t, Throwable newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView Received exception: " + (newValue == null ? "null" : newValue.getMessage()));
					}
				});
				worker.progressProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> ov, Number t, Number newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView progressProperty: " + newValue);
					}
				});
				worker.messageProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> ov, String t, String newValue) {
						ClientSingleton.toLog(this.getClass().getSimpleName(), "WebView messageProperty: " + newValue);
					}
				});
			}

			// The bindings are set again on every load because removeWebView unbinds them when it
			// detaches the WebView.
			browser.prefHeightProperty().bind(fx_spWithWebView.heightProperty());
			browser.prefWidthProperty().bind(fx_spWithWebView.widthProperty());
			// The chat pane is hidden only when the WebView is newly inserted. If the WebView is
			// already showing, the chat pane's visibility is left as it is.
			if (!(fx_spWithWebView.getChildren().contains(browser))) {
				fx_hbChatPane.setVisible(false);
				addPaneToParent(fx_spWithWebView, browser);
			}
			// The indicator is added after the WebView, so the StackPane draws it on top of the
			// page.
			if (!fx_spWithWebView.getChildren().contains(fx_pbLoadIndicator)) {
				addPaneToParent(fx_spWithWebView, fx_pbLoadIndicator);
			}
			browser.getEngine().load(urlNfoString);
		});
	}

	/**
	 * Hides the active conference pane or browser view, or removes the WebView
	 */
	private void removeWebView() {
		// The chat pane is shown again first, whichever branch follows.
		if (!fx_hbChatPane.isVisible()) {
			fx_hbChatPane.setVisible(true);
		}
		// A live conference takes priority: only its pane is hidden, and the method returns
		// without touching the browser view or the WebView.
		if (activeJitsiSession != null && !activeJitsiSession.isClosed()) {
			final JitsiConferencePane pane = activeJitsiSession.getConferencePane();
			if (pane.isVisible()) pane.setVisible(false);
			return;
		}
		// When isJXBrowserExists() holds, the browser view is only hidden and stays in the scene.
		// Otherwise the WebView is detached and unbound but kept in the browser field, so
		// loadInWebView reuses it and does not attach its listeners a second time.
		if (isJXBrowserExists()) {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "JXBrowserHelper.getInstance().getBrowserView() = " + JXBrowserHelper.getInstance().getBrowserView() + " fx_hbChatPane.isVisible()=" + fx_hbChatPane.isVisible());
			if (JXBrowserHelper.getInstance().isBrowseInitiated()) {
				// The indicator is null if loadInWebView has never run.
				if (fx_pbLoadIndicator != null) {
					fx_pbLoadIndicator.setVisible(false);
				}
				JXBrowserHelper.getInstance().getBrowserView().setVisible(false);
			}
		} else {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "browser() browser = " + browser);
			if (browser != null) {
				fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
				fx_spWithWebView.getChildren().remove(browser);
				browser.prefHeightProperty().unbind();
				browser.prefWidthProperty().unbind();
			}
		}
	}

	/**
	 * addPaneToParent
	 *
	 * @param parent  - parent pane
	 * @param child   - child pane
	 * @param atIndex - index in parent pane
	 */
	private void addPaneToParent(final Pane parent, final Node child, final int atIndex) {
		// The contains check is needed because JavaFX rejects a node added twice to the same
		// parent. This overload does not check child for null, and atIndex must lie between 0 and
		// the current child count.
		if (parent != null && !(parent.getChildren().contains(child))) {
			parent.getChildren().add(atIndex, child);
		}
	}

	/**
	 * addPaneToParent
	 *
	 * @param parent - parent pane
	 * @param child  - child pane
	 */
	private void addPaneToParent(final Pane parent, final Node child) {
		// A null parent or a null child makes this a no-op.
		if (parent != null && child != null && !(parent.getChildren().contains(child))) {
			parent.getChildren().add(child);
		}
	}

	@Override
	public Optional<String> getSelectedItemId() {
		// An empty string is the "nothing selected" state; clearSelection stores it and the
		// property starts with it.
		if (selectedItemId.get() != null && !selectedItemId.get().isEmpty()) {
			return Optional.of(selectedItemId.get());
		}
		return Optional.empty();
	}

	/**
	 * Selects the item of the session: its id, the id of its single party, or its hash code
	 *
	 * @param sessionInfo - SessionInfo
	 */
	private void setSelectedItemId(final SessionInfo sessionInfo) {
		String itemId;
		// The id comes from the session id first, then from the id of the only party, and
		// otherwise from the session's hashCode. For example, a session with a null id and two
		// parties gets String.valueOf(hashCode()). The cast assumes the parties list holds
		// ContactInfo objects.
		if (sessionInfo.getSessionId() == null) {
			if (sessionInfo.getParties().size() == 1) itemId = ((ContactInfo) sessionInfo.getParties().get(0)).getId();
			else itemId = String.valueOf(sessionInfo.hashCode());
		} else itemId = sessionInfo.getSessionId();
		ClientSingleton.toLog(this.getClass().getSimpleName(), "setSelectedItemId sessionInfo = " + sessionInfo + " itemId=" + itemId);
		setSelectedItemId(itemId);
	}

	private void setSelectedItemId(final String itemId) {
		selectedItemId.set(itemId);
	}

	@Override
	public void clearSelection() {
		ClientSingleton.toLog(this.getClass().getSimpleName(), "clearSelection getSelectedItemId = " + getSelectedItemId());
		// The selection is cleared at once, but the pane cleanup is deferred. Until csAction runs,
		// getSelectedItemId is already empty while the old chat may still be showing.
		setSelectedItemId("");
		ClientSingleton.getInstance().runLater(this::csAction);
	}

	/**
	 * When clearSelection
	 */
	private void csAction() {
		// The profile view and the info pane images are cleared only when the profile view has
		// children.
		if (fx_ProfilesView != null && !fx_ProfilesView.getChildren().isEmpty()) {
			closeProfileView();
			if (chatPaneController != null)
				chatPaneController.clearInfoPaneImages();
		}
		if (chatPaneController != null)
			chatPaneController.clearSessionInfo();
		fx_hbChatPane.getChildren().clear();
		fx_hbChatPane.setVisible(false);
		removeLoadingPane();
		// The stored last visible session is reset to an empty string. A failure here is only
		// printed, and the rest of the cleanup has already run by then.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			try {
				clientConnector.setProperty(Constants.LAST_VISIBLE_SESSION, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		ClientSingleton.toLog(this.getClass().getSimpleName(), "clearSelection fx_hbChatPane fx_hbChatPane.getChildren().size() = " + fx_hbChatPane.getChildren().size());
	}

	/**
	 * Registers this controller for the actions it observes
	 */
	private void initObservable() {
		// Only the actions listed here reach this controller through the observer.
		String[] actions = new String[]{
				IntentConstants.LINE_INFO_RECORD_LINE,
				IntentConstants.LINE_INFO_TRANSCRIBE_CALL,
				IntentConstants.LINE_INFO_MUTE_LINE,
				IntentConstants.MUTE_LINE_WITHOUT_USB_NOTIFICATION,
				IntentConstants.CONTACT_REMOVED,
				IntentConstants.SESSION_CREATED,
				IntentConstants.SESSION_PARTIES_NAME_CHANGED,
				IntentConstants.SESSION_REMOVED,
				IntentConstants.CONTACT_ADDED,
				IntentConstants.CONTACT_STATUS_CHANGED,
				Constants.LINE_UNAVAILABLE_ERROR,
				"reloadObjects",
				Constants.START_VIDEO,
				Constants.OPEN_SESSION,
				Constants.SEARCH_SESSIONS_EXT,
				Constants.SEARCH_CALLS_EXT,
				Constants.RESIZE_TABS_PANE,
				Constants.SHARE_DESKTOP,
				Constants.DISMISS_SHARE_DESKTOP,
				Constants.OPEN_CALL_DETAILS,
				Constants.OPEN_CALL_ACTIVITY,
				Constants.OPEN_PROFILE,
				Constants.OPEN_PROFILE_EDITOR,
				Constants.DO_NOT_DISTURB_,
				Constants.DO_NOT_DISTURB,
				"ON_LOGOUT",
				Constants.ASSISTANT_STATUS_REGISTERED,
				Constants.ASSISTANT_STATUS_UNREGISTERED,
				Constants.ASSISTANT_STATE_DIALING,
				Constants.ASSISTANT_STATE_CONNECTED,
				Constants.ASSISTANT_STATE_NO_ANSWERED,
				Constants.ASSISTANT_HIDE_NITIFICATION,
				Constants.ASSISTANT_STATE_EXCEPTION,
				Constants.PHONE_DEVICE_ADDED,
				Constants.PHONE_DEVICE_REMOVED,
				"Load_Updates"
		};
		ClientSingleton.getInstance().addObserver(this, actions);
	}


	/**
	 * sessionUpdated
	 *
	 * @param sessionInfo - SessionInfo
	 */
	public void sessionUpdated(final SessionInfo sessionInfo) {
		// The chat pane gets every session update, whichever tab is shown.
		if (chatPaneController != null) {
			chatPaneController.sessionUpdated(sessionInfo);
		}
		// tab 3 holds the sessions list, tab 4 the calls list
		if (currentTab == 3 || currentTab == 4) {
			// Only the tab currently shown gets the update; the hidden list is not refreshed.
			if (tabSessionsController != null && currentTab == 3) {
				tabSessionsController.updateHandler(sessionInfo, -1);
			} else if (tabCallsController != null && currentTab == 4) {
				tabCallsController.updateHandler(sessionInfo);
			}
		}
	}

	/**
	 * Builds the pane with the window control buttons
	 *
	 * @return the buttons pane
	 */
	private HBox getTopButtonsPane() {
		// Mac buttons are half as wide as the others: 25 against 50 pixels.
		final int imageWidth = ClientUtil.getOS() == ClientUtil.OS.MAC ? 25 : 50;
		final HBox hBox = new HBox();
		HBox.setHgrow(hBox, Priority.ALWAYS);
		hBox.setAlignment(Pos.CENTER);
		fx_CloseButton = new ImageButton();
		HBox.setHgrow(fx_CloseButton, Priority.ALWAYS);
		fx_CloseButton.setPrefWidth(imageWidth);
		fx_CloseButton.setIsRounded(true);
		fx_CloseButton.setBackgroundColor("transparent");
		String imageName = "";
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_close.png";
		} else {
			// Only the top-right corner is rounded, because on Windows the close button sits at
			// the right end of the bar.
			fx_CloseButton.setFocusedCustomStyle("-fx-background-color: red;" +
					"-fx-background-insets: 0 0 0 0;" +
					"-fx-border-radius: 0 10 0 0;" +
					"    -fx-background-radius: 0 10 0 0;");
			imageName = "win_close.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, imageName);
		final String backgroundColor = Theme.getInstance().isDarkTheme() ?  "#595959" : "#d9e0ef";
		// On Mac the close click uses setOnMouseClicked, which replaces any handler set before. On
		// other systems the handler goes through addMouseEventHandler.
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			fx_CloseButton.setOnMouseClicked(event -> _lambda$getTopButtonsPane$140(event));
		} else {
			fx_CloseButton.addMouseEventHandler(event -> _lambda$getTopButtonsPane$142(event));
		}
		fx_CloseButton.setReleaseFocusAfterClick(true);
		fx_MinButton = new ImageButton();
		HBox.setHgrow(fx_MinButton, Priority.ALWAYS);
		fx_MinButton.setPrefWidth(imageWidth);
		fx_MinButton.setIsRounded(true);
		fx_MinButton.setBackgroundColor("transparent");
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_min.png";
		} else {
			fx_MinButton.setFocusedBackgroundColor(backgroundColor);
			imageName = "win_min.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_MinButton, imageName);
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			fx_MinButton.setOnMouseClicked(event -> _lambda$getTopButtonsPane$143(event));
		} else {
			fx_MinButton.addMouseEventHandler(event -> _lambda$getTopButtonsPane$144(event));
		}
		fx_MinButton.setReleaseFocusAfterClick(true);
		fx_MaxButton = new ImageButton();
		HBox.setHgrow(fx_MaxButton, Priority.ALWAYS);
		fx_MaxButton.setPrefWidth(imageWidth);
		fx_MaxButton.setIsRounded(true);
		fx_MaxButton.setBackgroundColor("transparent");
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			imageName = "mac_max.png";
		} else {
			fx_MaxButton.setFocusedBackgroundColor(backgroundColor);
			imageName = "win_max.png";
		}
		ClientSingleton.getInstance().setImageToImageView(fx_MaxButton, imageName);
		fx_MaxButton.addMouseEventHandler(event -> _lambda$getTopButtonsPane$145(event));
		fx_MaxButton.setReleaseFocusAfterClick(true);
		// bindings
		fx_MinButton.prefHeightProperty().bind(hBox.heightProperty());
		fx_MaxButton.prefHeightProperty().bind(hBox.heightProperty());
		fx_CloseButton.prefHeightProperty().bind(hBox.heightProperty());
		fx_SwitchView = new ImageButton();
		HBox.setHgrow(fx_SwitchView, Priority.ALWAYS);
		fx_SwitchView.prefHeightProperty().bind(hBox.heightProperty());
		fx_SwitchView.setPrefWidth(imageWidth);
		fx_SwitchView.setIsRounded(true);
		fx_SwitchView.setBackgroundColor("transparent");
		// Any mode other than 0, including the initial -1, shows view_half.png.
		fx_SwitchView.setImagePath(currentViewMode.get() == 0 ? "view_full.png":"view_half.png");
		if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
			fx_SwitchView.setFocusedBackgroundColor(backgroundColor);
		}
		fx_SwitchView.setOnMouseClicked(event -> _lambda$getTopButtonsPane$146(event));
		hBox.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				ClientSingleton.toLog(this.getClass().getSimpleName(), "hBox.widthProperty()=" + newValue);
			}
		});
		// Four Mac buttons at 25 pixels each need 4 × 25 = 100, which matches the minimum width.
		// On Windows the close button goes last, on the right, and the minimum of 170 is less than
		// 4 × 50.
		if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
			hBox.getChildren().addAll(fx_CloseButton, fx_MinButton, fx_MaxButton, fx_SwitchView);
			fx_MacTopButtonsPane.setMinWidth(100.0);
		} else {
			hBox.getChildren().addAll(fx_SwitchView, fx_MinButton, fx_MaxButton, fx_CloseButton);
			fx_WinTopButtonsPane.setMinWidth(170.0);
		}
		// Hover handlers are attached only on Mac, and to the whole bar rather than to each
		// button.
		if (ClientUtil.getOS() == ClientUtil.OS.MAC){
			final EventHandler<MouseEvent> enteredEvent = event -> _lambda$getTopButtonsPane$147(event);
			final EventHandler<MouseEvent> exitedEvent = event -> _lambda$getTopButtonsPane$148(event);
			hBox.addEventHandler(MouseEvent.MOUSE_ENTERED, enteredEvent);
			hBox.addEventHandler(MouseEvent.MOUSE_EXITED, exitedEvent);
		}
		return hBox;
	}
}
