/*
 * Shows one row of up to three speed-dial contacts in a grid, one tile per contact. The first
 * contact decides the tile kind for the whole row. BLF tiles display a state pushed in later
 * through setSpeedDialCellState. Avatar tiles dial on press and open a context menu whose dial,
 * dial-as, transfer, conference and delete items depend on the trunks, the active line and whether
 * the contact is custom. Menu actions go through AudioCaller and the client connector, and some
 * steps are delayed on TimerExecutor.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.tabs.speeddial.flow.utils.AvatarViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.BaseViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.BlfViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class SpeedDialCellView extends HBox {

	/**
	 * Fixed tile width, applied as the min and preferred width of every tile.
	 */
	private final double width = 96.666664f;
	/**
	 * Row height: the row is locked to it, and avatar tiles use it too.
	 */
	private final double height = 100d;

	/**
	 * Slot contents in column order; first must be non-null, while second and third may be null.
	 */
	private final ThreeObjects<ContactInfo, ContactInfo, ContactInfo> contactsPair;
	private final GridPane grid = new GridPane();

	/**
	 * Ignores the argument and fixes both min and preferred width at 280.
	 */
	@Override
	public double computeMinWidth(double v) {
		return 280;
	}

	@Override
	public double computePrefWidth(double v) {
		return 280;
	}

	@Override
	public double computePrefHeight(double v) {
		return height;
	}

	public SpeedDialCellView(ThreeObjects<ContactInfo, ContactInfo, ContactInfo> contactsPair) {
		this.contactsPair = contactsPair;

		grid.setHgap(5);
		grid.setVgap(5);

		BaseViewHolder baseViewHolder2 = null;
		BaseViewHolder baseViewHolder3 = null;

		ClientSingleton.toLog(this.getClass().getSimpleName(), "SpeedDialCellView " + contactsPair.getFirst() + " " + contactsPair.getSecond() + " " + contactsPair.getThird());

		final BaseViewHolder baseViewHolder1;

		// The first contact's isBlf picks the tile kind for all three slots, so the second and
		// third follow the first even if their own flag differs.
		if (contactsPair.getFirst().isBlf()) {
			baseViewHolder1 = addBLFContactInfo(contactsPair.getFirst(), 70d);
			if (contactsPair.getSecond() != null)
				baseViewHolder2 = addBLFContactInfo(contactsPair.getSecond(), 70d);
			if (contactsPair.getThird() != null)
				baseViewHolder3 = addBLFContactInfo(contactsPair.getThird(), 70d);
		} else {
			baseViewHolder1 = addContactInfo(contactsPair.getFirst());
			if (contactsPair.getSecond() != null)
				baseViewHolder2 = addContactInfo(contactsPair.getSecond());
			if (contactsPair.getThird() != null)
				baseViewHolder3 = addContactInfo(contactsPair.getThird());
		}

		// Children are added in slot order, so while slots are filled from the left, child index
		// 0, 1, 2 matches first, second, third; setSpeedDialCellState relies on this.
		GridPane.setColumnIndex(baseViewHolder1, 0);
		GridPane.setRowIndex(baseViewHolder1, 0);
		grid.getChildren().add(baseViewHolder1);

		if (baseViewHolder2 != null) {
			GridPane.setColumnIndex(baseViewHolder2, 1);
			GridPane.setRowIndex(baseViewHolder2, 0);
			grid.getChildren().add(baseViewHolder2);
		}
		if (baseViewHolder3 != null) {
			GridPane.setColumnIndex(baseViewHolder3, 2);
			GridPane.setRowIndex(baseViewHolder3, 0);
			grid.getChildren().add(baseViewHolder3);
		}

		this.getChildren().add(grid);
		HBox.setHgrow(grid, Priority.ALWAYS);

		// Setting min and max to the same height locks the row height regardless of content.
		this.setMinHeight(height);
		this.setMaxHeight(height);

		ClientSingleton.getInstance().setFocusNotTraversable(this);
	}

	/**
	 * Compares user IDs slot by slot and updates only the first BLF slot that matches, returning
	 * false when none does. For example, a contact matching the second slot sets grid child 1 and
	 * returns true.
	 */
	public boolean setSpeedDialCellState(ContactInfo contactInfo) {
		ClientSingleton.toLog(this.getClass().getSimpleName(), "setCellState contactInfo=" + contactInfo + " BLF " + contactsPair.getFirst() + "contactInfo.getState() = " + contactInfo.getState());

		if (contactsPair.getFirst().isBlf() && contactsPair.getFirst().getUserID().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
			((BlfViewHolder) grid.getChildren().get(0)).setBLFState(contactInfo.getState());
		} else if (contactsPair.getSecond() != null && contactsPair.getSecond().isBlf() && contactsPair.getSecond().getUserID().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
			((BlfViewHolder) grid.getChildren().get(1)).setBLFState(contactInfo.getState());
		} else if (contactsPair.getThird() != null && contactsPair.getThird().isBlf() && contactsPair.getThird().getUserID().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
			((BlfViewHolder) grid.getChildren().get(2)).setBLFState(contactInfo.getState());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The height parameter shadows the field, so BLF tiles are built at 70 here while avatar tiles
	 * use the field's 100.
	 */
	private BlfViewHolder addBLFContactInfo(ContactInfo contactInfo, double height) {
		ClientSingleton.toLog(this.getClass().getSimpleName(), "addBLFContactInfo contactInfo=" + contactInfo + " BLF contactInfo.getState() = " + contactInfo.getState());

		BlfViewHolder blfViewHolder = new BlfViewHolder(contactInfo);
		blfViewHolder.setMinHeight(height);
		blfViewHolder.setMaxHeight(height);
		blfViewHolder.setPrefHeight(height);
		blfViewHolder.setMinWidth(this.width);
		blfViewHolder.setMinWidth(this.width);
		blfViewHolder.setPrefWidth(this.width);
		return blfViewHolder;
	}

	private AvatarViewHolder addContactInfo(ContactInfo contactInfo) {
		AvatarViewHolder avatarViewHolder = new AvatarViewHolder(contactInfo, 100f);
		ClientSingleton.getInstance().setMouseCursor(avatarViewHolder);
		// Hovering toggles the tile's selected look.
		avatarViewHolder.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEvent -> avatarViewHolder.setSelected(true));
		avatarViewHolder.addEventHandler(MouseEvent.MOUSE_EXITED, mouseEvent -> avatarViewHolder.setSelected(false));
		avatarViewHolder.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
			// A secondary-button press opens a freshly built menu at the pointer's screen
			// position; any other press dials the speed-dial number at once.
			if (mouseEvent.isSecondaryButtonDown()) {
				MaxSizedContextMenu myContextMenu = addMenu(contactInfo);
				myContextMenu.show(avatarViewHolder, mouseEvent.getScreenX(), mouseEvent.getScreenY());
			} else AudioCaller.makeCall(contactInfo.getSpeedDialNumber(), false);
		});

		avatarViewHolder.setMinHeight(height);
		avatarViewHolder.setMaxHeight(height);
		avatarViewHolder.setPrefHeight(height);
		avatarViewHolder.setMinWidth(this.width);
		avatarViewHolder.setMinWidth(this.width);
		avatarViewHolder.setPrefWidth(this.width);
		return avatarViewHolder;
	}

	private MaxSizedContextMenu addMenu(ContactInfo contactInfo) {
		MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
		myContextMenu.setMaxHeight(300);
		myContextMenu.setMinWidth(150);
		myContextMenu.setPrefWidth(150);
		myContextMenu.setMaxWidth(150);

		Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

		// dial
		MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial");
		menuItem.setOnAction((ActionEvent event) -> AudioCaller.makeCall(contactInfo.getSpeedDialNumber(), false));
		myContextMenu.getItems().add(menuItem);

		//dial as
		List<String> trunks = ClientSingleton.getInstance().getClientConnector().map(clientConnector -> clientConnector.getTrunks(null)).orElse(null);
		if (trunks != null && trunks.size() > 1) {
			menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial_as");
			// Passes the contact's text, its number as a one-element list, and all trunks.
			menuItem.setOnAction((ActionEvent event) -> AudioCaller.makeAudioCallToExternal(contactInfo.toString(), List.of(contactInfo.getSpeedDialNumber()), trunks));
			myContextMenu.getItems().add(menuItem);
		}

		// The line is captured when the menu is built; the actions below read its state again at
		// click time.
		LineInfo lineInfo = AudioCaller.getActiveLine();
		// line states 2, 1 and 15 offer no transfer or conference
		boolean hasNotActiveLine = lineInfo != null && (lineInfo.getState() == 2 || lineInfo.getState() == 1 || lineInfo.getState() == 15);

		if (lineInfo != null && !hasNotActiveLine) {
			// blind transfer
			menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_blind_tr");
			// Holds the line unless its state is 4, then runs the transfer 300 ms later on the
			// timer; if no connector is present at that point, nothing is transferred.
			menuItem.setOnAction((ActionEvent event) -> {
				if (lineInfo.getState() != 4) { //Что делать, если активна конференция?
					AudioCaller.setHoldLine(lineInfo);
				}
				TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
					clientConnector.transferCall(contactInfo);
				})).startWithDelay(300L);
			});
			myContextMenu.getItems().add(menuItem);

			// attended transfer
			menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_attended_tr");
			// Same hold step as blind transfer, then after 300 ms places a new call to the
			// contact.
			menuItem.setOnAction((ActionEvent event) -> {
				if (lineInfo.getState() != 4) { //Что делать, если активна конференция?
					AudioCaller.setHoldLine(lineInfo);
				}
				TimerExecutor.getInstance().setMyAction(() -> AudioCaller.makeCall(contactInfo)).startWithDelay(300L);
			});
			myContextMenu.getItems().add(menuItem);

			// conference
			menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_conference");
			// Calls the contact without holding the current line.
			menuItem.setOnAction((ActionEvent event) -> AudioCaller.makeCall(contactInfo));
			myContextMenu.getItems().add(menuItem);
		}

		ClientSingleton.toLog(this.getClass().getSimpleName(), "SpeedDial contactInfo=" + contactInfo + " isCustomSpeedDial=" + contactInfo.isCustomSpeedDial());
		// Delete is offered only for custom speed-dial entries.
		if (contactInfo.isCustomSpeedDial()) {
			// delete contact
			menuItem = ClientSingleton.getInstance().getMenuItem("speed_dial_delete");
			menuItem.setOnAction((ActionEvent event) ->
					ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
						ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("speed_dial_deleting"));
						// Deletion runs through TimerExecutor with a 300 ms pause after it. The
						// CONTACT_REMOVED notice is sent whether or not deletion threw, and the
						// loading pane is removed here only when an exception is caught.
						TimerExecutor.getInstance().start(() -> {
							try {
								clientConnector.deleteSpeedDialContact(contactInfo);

								Thread.sleep(300L);
							} catch (Exception e) {
								ClientSingleton.getInstance().removeLoadingPane();
								e.printStackTrace();
							}
							ClientSingleton.toLog(this.getClass().getSimpleName(), "speed_dial_delete " + contactInfo + " IntentConstants.CONTACT_REMOVED");
							ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_REMOVED);
						});
					}));
			myContextMenu.getItems().add(menuItem);
		}

		return myContextMenu;
	}
}
