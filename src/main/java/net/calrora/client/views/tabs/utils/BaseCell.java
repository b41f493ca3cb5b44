/*
 * A fixed-width tab row that shows one contact or session (infoCell) as a left slot holding either
 * the avatar or a multi-select radio button, a growing content container filled by subclasses, an
 * optional 20px icon slot, and audio/video call buttons appended while the pointer hovers. Mouse
 * filters added in the constructor drive the behaviour. Enter and exit, only in the no-chat view
 * mode, toggle the selected style and the call buttons. Clicks in the content container are routed
 * to the multi-select action, the context menu or selection through ICellSelection. dispose
 * removes those filters and the height listener.
 */
package net.calrora.client.views.tabs.utils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.settings.MyRadioButton;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Registers itself as a listener on its own height in the constructor, so changed() keeps the
 * preferred height from falling below the minimum height.
 */
public class BaseCell extends HBox implements ChangeListener<Number> {

	/**
	 * Built from infoCell and placed in the left slot whenever the radio button is hidden;
	 * update() rebuilds it after infoCell changes.
	 */
	private AvatarPane avatarPane;

	public enum ITEM_MODE {AUTORIZED_CONTACT_ITEM, NOT_AUTORIZED_CONTACT_ITEM, SESSION_ITEM, CALL_ITEM}

	protected final String regularColor = ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL);

	private MyAction myRadioButtonAction;
	private CallViewButton videoCallImageButton;
	private CallViewButton audioCallImageButton;
	private final String currentStyle = "";
	private final HBox viewContainer = new HBox();
	private final HBox radioButtonViewContainer = new HBox();
	private final HBox iconViewContainer = new HBox();
	private final MyRadioButton myRadioButton = new MyRadioButton();
	private MyAction onMouseEnteredAction;
	private MyAction onMouseExitedAction;
	/**
	 * May be null; selection then only restyles this cell (see setSelectedCell).
	 */
	private ICellSelection iCellSelection = null;
	private boolean isSelectedCell;
	protected INewMessagesNotification iNewMessagesNotification = null;

	protected void setContainerPadding(final Insets insets) {
		viewContainer.setPadding(insets);
	}

	@Override
	public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
		// Clamps to the minimum height, e.g. min 54 and new height 40 gives 54, while 70 stays 70;
		// CSS and layout are reapplied at once so children follow the new height.
		final double height = Math.max(getMinHeight(), newValue.doubleValue());
		setPrefHeight(height);
		super.applyCss();
		super.layoutChildren();
		requestLayout();
	}

	public MyRadioButton getMyRadioButton() {
		return myRadioButton;
	}

	/**
	 * Width ignores the height argument and is fixed at 280, matching the min/max/pref widths set
	 * in the constructor.
	 */
	@Override
	public double computeMinWidth(double height) {
		return getViewWidth();
	}

	@Override
	public double computePrefWidth(final double height) {
		return getViewWidth();
	}

	public void setOnMouseEnteredAction(MyAction onMouseEnteredAction) {
		this.onMouseEnteredAction = onMouseEnteredAction;
	}

	public void setOnMouseExitedAction(MyAction onMouseExitedAction) {
		this.onMouseExitedAction = onMouseExitedAction;
	}

	/**
	 * infoCell_ is expected to be a ContactInfo or SessionInfo, because several methods cast
	 * anything that is not a ContactInfo to SessionInfo. item_mode only matters in distinguishing
	 * NOT_AUTORIZED_CONTACT_ITEM, which gets no icon slot and a lower minimum height.
	 */
	public BaseCell(final ITEM_MODE item_mode, final ICellSelection iCellSelection, final Object infoCell_, final INewMessagesNotification iNewMessagesNotification) {
		setFillHeight(true);
		// -1 is JavaFX's USE_COMPUTED_SIZE, so height comes from the content until changed() pins
		// it.
		setPrefHeight(-1);
		setAlignment(Pos.CENTER_LEFT);
		setMinWidth(getViewWidth());
		setMaxWidth(getViewWidth());
		setPrefWidth(getViewWidth());

		radioButtonViewContainer.setAlignment(Pos.CENTER);
		radioButtonViewContainer.setFillHeight(true);
		getChildren().add(radioButtonViewContainer);
		iconViewContainer.setAlignment(Pos.CENTER);
		iconViewContainer.setPrefWidth(20);
		iconViewContainer.setMinWidth(20);
		iconViewContainer.setMaxWidth(20);
		iconViewContainer.setFillHeight(true);

		HBox.setHgrow(viewContainer, Priority.ALWAYS);
		viewContainer.setAlignment(Pos.CENTER_LEFT);
		viewContainer.setPadding(new Insets(2, 10, 2, 2));
		getChildren().add(viewContainer);

		ClientSingleton.getInstance().setMouseCursor(this);

		// The handler reads the infoCell field at click time, not the constructor argument, so
		// setInfoCell retargets the call.
		audioCallImageButton = new CallViewButton("tab/tab_audio_call.png", event -> {
			ClientSingleton.toLog(getClass().getSimpleName(), "makeCall infoCell=" + infoCell + " getClass()=" + infoCell.getClass());
			if (infoCell instanceof ContactInfo) {
				AudioCaller.makeCall((ContactInfo)infoCell);
			}
			else {
				SessionInfo sessionInfo = (SessionInfo)infoCell;
				if (sessionInfo.isGroup()) {
					// group calls are started only after the user confirms the conference
					ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"), ClientSingleton.getInstance().getString("alert_dialog_title3"), alertEvent -> {
						// The group call is placed only if a client connector is present when the
						// user confirms.
						ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
							ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
							AudioCaller.makeCall(sessionInfo, false);
						});
					});
				}
				else {
					AudioCaller.makeCall((SessionInfo)infoCell, false);
				}
			}
			event.consume();
		});

		// A session cell starts a meeting for a group when meeting services exist, otherwise a
		// video call; a contact cell first looks up its session and does nothing if there is none.
		videoCallImageButton = new CallViewButton("tab/tab_video_call.png", event -> {
			SessionInfo sessionInfo = getSessionInfo();
			if (sessionInfo != null) {
				if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
					ClientSingleton.getInstance().createMeeting(sessionInfo);
				}
				else {
					AudioCaller.makeCall(sessionInfo, true);
				}
			}
			else {
				ContactInfo contactInfo = getContactInfo();
				sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
				if (sessionInfo != null) {
					AudioCaller.makeCall(sessionInfo, true);
				}
			}
			event.consume();
		});

		HBox.setMargin(audioCallImageButton, new Insets(0d, 5d, 0d, 0d));
		// The click filter sits on the content container only, so clicks on the left slot, icon
		// slot or call buttons never select the cell.
		viewContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, viewContainerMouseEvent);
		addEventFilter(MouseEvent.MOUSE_ENTERED, mouseEvent);
		addEventFilter(MouseEvent.MOUSE_EXITED, releaseMouseEvent);
		// infoCell is still null here, so the left-session style cannot apply and the plain
		// unselected style is used.
		setSelectedCellStyle(false);
		myRadioButton.setRadioRadius(13);
		myRadioButton.setDotRadius(7);
		radioButtonViewContainer.setPrefWidth(30);
		radioButtonViewContainer.setMinWidth(30);
		radioButtonViewContainer.setMaxWidth(30);

		// Assigned after the call-button lambdas are built; they read it only when clicked.
		infoCell = infoCell_;
		this.iCellSelection = iCellSelection;
		this.iNewMessagesNotification = iNewMessagesNotification;

		if(item_mode != ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM) {
			addIconView();
		}
		// This minimum is the floor that changed() enforces on the preferred height.
		setMinHeight(item_mode != ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM ? 54 : 44);
		// Must precede setRadioButtonVisibility(false), which adds the avatar to the left slot; a
		// null child would make JavaFX throw.
		avatarPane = getAvatarPane();

		setRadioButtonVisibility(false);
		heightProperty().addListener(this);
	}

	public boolean isSelectedCell() {
		return isSelectedCell;
	}

	public void setSelectedCellStyle(boolean selected) {
		isSelectedCell = selected;
		// The left-session style applies only to an unselected session cell whose contact has left
		// that session.
		if (infoCell instanceof SessionInfo && !isSelectedCell && ClientSingleton.getInstance().isContactLeftSession((SessionInfo)infoCell)) {
			Theme.getInstance().applyTabCellLeftSessionTo(this);
		}
		else {
			Theme.getInstance().applyTabCellTo(this,isSelectedCell);
		}
		if(!selected) {
			// Removal is deferred to a later FX pulse; the hover handler adds buttons
			// synchronously right after selecting, so they are not removed by this path.
			ClientSingleton.getInstance().runLater(() -> {
				getChildren().remove(videoCallImageButton);
				getChildren().remove(audioCallImageButton);
			});
		}
	}

	protected boolean isMultiSelectionMode() {
		// Requires the selection manager to implement IRemovebleCellInterface; otherwise the cast
		// fails.
		return ((IRemovebleCellInterface)iCellSelection).isMultiSelectionMode();
	}

	/**
	 * Does not rebuild the avatar; call update() afterwards to show the new item's avatar.
	 */
	public void setInfoCell(final Object infoCell_) {
		infoCell = infoCell_;
	}

	private Object infoCell;

	private AvatarPane getAvatarPane() {
		final AvatarPane avatarPane =  AvatarPane.getInstance(infoCell, 30, 15, true);
		HBox.setMargin(avatarPane, new Insets(0, 0, 0, 5));
		return avatarPane;
	}

	private float getViewWidth() {
		return 280;
	}

	/**
	 * Showing appends the slot at the end of the row, so if call buttons are present it lands
	 * after them.
	 */
	public void setIconViewContainerVisible(final boolean mode) {
		if(!mode) {
			getChildren().remove(iconViewContainer);
		}
		else if(!getChildren().contains(iconViewContainer)) {
			getChildren().add(iconViewContainer);
		}
	}

	public void clearIconContainer() {
		iconViewContainer.getChildren().clear();
	}

	public void removeIconContainer() {
		iconViewContainer.getChildren().clear();
		getChildren().remove(iconViewContainer);
	}

	public void addIconContainer() {
		if(!getChildren().contains(iconViewContainer)) {
			getChildren().add(iconViewContainer);
		}
	}

	/**
	 * The left slot is cleared first, so it holds exactly one of the avatar or the radio button.
	 */
	public void setRadioButtonVisibility(final boolean mode) {
		if(myRadioButton != null) {
			myRadioButton.setVisible(mode);
		}
		radioButtonViewContainer.getChildren().clear();
		if(!mode) {
			// add avatar image
			radioButtonViewContainer.getChildren().add(avatarPane);
		}
		else {
			radioButtonViewContainer.getChildren().add(myRadioButton);
		}
	}

	public void addToContainerView(final Node pane) {
		// Skipping an existing node avoids JavaFX's duplicate-children error.
		if(!viewContainer.getChildren().contains(pane)) {
			viewContainer.getChildren().add(pane);
		}
	}

	public void removeFromContainerView(final Node pane) {
		viewContainer.getChildren().remove(pane);
	}

	/**
	 * A null mouseEvent is passed from internal paths that select without a pointer event.
	 */
	public void setSelectedCell(final MouseEvent mouseEvent) {
		if(iCellSelection != null) {
			iCellSelection.setSelectedTabCell(this, mouseEvent);
		}
		else {
			setSelectedCellStyle(true);
		}
	}

	/**
	 * Enter handler, only in the no-chat view mode. It resolves a session from the cell's own
	 * SessionInfo or, for a contact, from the client's lookup. It shows video only when the
	 * session allows video, has numbers and the client can do video, and audio only when the
	 * session allows calls and has numbers. For example, a contact with no session gets both
	 * buttons removed.
	 */
	private final EventHandler<MouseEvent> mouseEvent = event -> {
		if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
			setSelectedCellStyle(true);
			if (onMouseEnteredAction != null) {
				onMouseEnteredAction.execute();
			}
			SessionInfo sessionInfo = getSessionInfo();
			if (sessionInfo == null) {
				ContactInfo contactInfo = getContactInfo();
				if (contactInfo != null) {
					sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
				}
			}
			if (sessionInfo != null) {
				boolean hasNumbers = ClientSingleton.getInstance().isSessionInfoHasNumbers(sessionInfo);
				if (ClientSingleton.IS_DEBUG_MODE()) {
					ClientSingleton.toLog(getClass().getSimpleName(), "hasNumbers = " + hasNumbers + " sessionInfo = " + sessionInfo);
				}
				if (sessionInfo.canMakeVideoCall() && hasNumbers && ClientSingleton.getInstance().canVideo()) {
					if (!getChildren().contains(videoCallImageButton)) {
						getChildren().add(videoCallImageButton);
					}
				} else {
					getChildren().remove(videoCallImageButton);
				}
				if (sessionInfo.canMakeCall() && hasNumbers) {
					if (!getChildren().contains(audioCallImageButton)) {
						getChildren().add(audioCallImageButton);
					}
				} else {
					getChildren().remove(audioCallImageButton);
				}
			} else {
				getChildren().remove(videoCallImageButton);
				getChildren().remove(audioCallImageButton);
			}
		}
	};

	/**
	 * Exit handler: unselects the style, which also schedules removal of the call buttons, and
	 * runs the optional exit action.
	 */
	private final EventHandler<MouseEvent> releaseMouseEvent = event -> {
		if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
			setSelectedCellStyle(false);
			if (onMouseExitedAction != null) {
				onMouseExitedAction.execute();
			}
		}
	};

	/**
	 * Priority order: the multi-selection mode runs the radio action, then a right click selects
	 * and opens the context menu, then a double click in the no-chat mode reselects, and otherwise
	 * a single click selects if the cell is unselected or the browser reports loaded. Any
	 * throwable is printed and not propagated.
	 */
	private final EventHandler<MouseEvent> viewContainerMouseEvent = mouseEvent -> {
		try {
			ClientSingleton.toLog(getClass().getSimpleName(),
					"MouseEvent.MOUSE_CLICKED mouseEvent.getClickCount()=" + mouseEvent.getClickCount() + " isSelectedCell=" + isSelectedCell + " iCellSelection=" + iCellSelection);
			if(iCellSelection != null && iCellSelection instanceof IRemovebleCellInterface && ((IRemovebleCellInterface)iCellSelection).isMultiSelectionMode()) {
				if(myRadioButtonAction != null) {
					myRadioButtonAction.execute();
				}
			}
			else if(mouseEvent.getButton() == MouseButton.SECONDARY) {
				if (!isSelectedCell) {
					setSelectedCell(null);
					// let the selection settle before the context menu opens
					TimerExecutor.getInstance().setMyAction(() -> {
						if (iCellSelection != null) {
							iCellSelection.showContextMenu(this, mouseEvent);
						}
					}).startWithDelayInGUIThread(400);
				}
				else {
					setSelectedCell(mouseEvent);
					iCellSelection.showContextMenu(this, mouseEvent);
				}
			}
			else if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
				if (mouseEvent.getClickCount() == 2) {
					setSelectedCellStyle(false);
					setSelectedCell(null);
				}
			} else if ((!isSelectedCell || (iNewMessagesNotification != null && iNewMessagesNotification.isBrowserLoaded())) && mouseEvent.getClickCount() == 1) {
				setSelectedCell(null);
			}
		}
		catch(Throwable tr) {
			tr.printStackTrace();
		}
	};

	/**
	 * The isWhite argument has no effect; the themed tab text fill is always applied.
	 */
	protected void setCellTextStyle(final Label label, final boolean isWhite) {
		Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, label);
	}

	/**
	 * A contact gives its user id and a session gives its session id. If neither yields an id, the
	 * identity-based hashCode string is used, which is unique per cell instance but not tied to
	 * the item.
	 */
	public String getCellId() {
		String id = null;
		if(infoCell instanceof ContactInfo) {
			final ContactInfo contactInfo = (ContactInfo)infoCell;
			id = ClientSingleton.getInstance().getUserID(contactInfo);
		}
		else {
			final SessionInfo sessionInfo = (SessionInfo)infoCell;
			if(sessionInfo.getSessionId() != null) {
				id = sessionInfo.getSessionId();
			}
		}
		if(id == null) {
			id = String.valueOf(hashCode());
		}
		return id;
	}

	/**
	 * No-op hook; subclasses may override.
	 */
	public void bind(final SessionInfo sessionInfo) { }

	/**
	 * The avatar is rebuilt either way, but it is only put back into the left slot while the radio
	 * button is hidden.
	 */
	public void update() {
		avatarPane = getAvatarPane();

		if(myRadioButton != null && myRadioButton.isVisible()) {
			return;
		}
		radioButtonViewContainer.getChildren().clear();
		radioButtonViewContainer.getChildren().add(avatarPane);
	}

	public void updateNewMessages() {  }

	public ContactInfo getContactInfo() {
		ContactInfo contactInfo = null;
		if(infoCell instanceof ContactInfo) {
			contactInfo = (ContactInfo)infoCell;
		}
		else {
			final SessionInfo sessionInfo = (SessionInfo)infoCell;
			// A session cell maps to its first party; an empty party list makes get(0) throw.
			contactInfo = sessionInfo.getParties().get(0);
		}
		return contactInfo;
	}

	public SessionInfo getSessionInfo() {
		if(infoCell instanceof ContactInfo) {
			return null;
		}
		return (SessionInfo)infoCell;
	}

	public void setName() { }

	public String getCellObjectId() {
		return null;
	}

	@Override
	public String toString() {
		// Fails with a NullPointerException if infoCell is null.
		return getClass().getSimpleName() + ": " + infoCell.toString() + " id=" + getCellId();
	}

	/**
	 * The radio button's click handler is installed only when the button is not yet in the left
	 * slot and keeps that first action. The stored myRadioButtonAction, run by the click filter in
	 * multi-selection mode, is replaced on every call.
	 */
	public void addMyRadioButton(final MyAction myAction) {
		if(!radioButtonViewContainer.getChildren().contains(myRadioButton)) {

			myRadioButton.setOnMouseClicked(event -> {
				myAction.execute();
			});

			radioButtonViewContainer.getChildren().add(myRadioButton);
		}
		myRadioButtonAction = myAction;
	}

	private void addIconView() {
		getChildren().add(iconViewContainer);
	}

	public void setRadioButtonBorder(final String style, final boolean mode) {
		if(myRadioButton != null) {
			myRadioButton.setBorderColor(style);
			myRadioButton.setSelected(mode);
		}
	}

	/**
	 * Call when the cell is discarded. It releases the call buttons, removes the three mouse
	 * filters and the height listener, and clears the hover actions, after which the cell no
	 * longer reacts to the mouse.
	 */
	public void dispose() {
		if(radioButtonViewContainer != null) {
			radioButtonViewContainer.prefHeightProperty().unbind();
		}
		if(iconViewContainer != null) {
			iconViewContainer.prefHeightProperty().unbind();
		}
		if (audioCallImageButton != null) {
			audioCallImageButton.onRelease();
		}
		if (videoCallImageButton != null) {
			videoCallImageButton.onRelease();
		}
		viewContainer.removeEventFilter(MouseEvent.MOUSE_CLICKED, viewContainerMouseEvent);
		removeEventFilter(MouseEvent.MOUSE_ENTERED, mouseEvent);
		removeEventFilter(MouseEvent.MOUSE_EXITED, releaseMouseEvent);
		onMouseEnteredAction = null;
		onMouseExitedAction = null;
		ClientSingleton.getInstance().releaseViewResources(this);
		heightProperty().removeListener(this);
	}
}
