/*
 * A list cell that draws one contact as a title row (presence pane, name with search highlighting,
 * DnD badge, blocked icon) above an optional second line of details. The constructor builds the
 * row through initContent, then fills the second line with search-matched details in
 * NOT_AUTORIZED_CONTACT_ITEM mode or with the extension otherwise. bind, update and updateState
 * rerun setState, setTitle, addDetails and setBlockedState on the same nodes, so one cell can be
 * reused for another ContactInfo. compareTo orders cells by contact name, with non-Latin names
 * first.
 */
package net.calrora.client.views.tabs.contacts.flow;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import smile.cti.client.ContactInfo;

public class ContactCellView extends BaseCell implements Comparable<ContactInfo> {

	private final VBox vbItemContent = new VBox();
	private final HBox hbItemTitlePane = new HBox();
	/**
	 * Fixed 20 px wide holder for statesPane; its height follows the title row.
	 */
	private final HBox hbState = new HBox();
	private StatesPane statesPane;
	private Label fx_lbDndTitle;
	private ContactInfo contactInfo;
	@SuppressWarnings("unused")
	private final boolean isTitle2Style = false;
	private final IContactsTabActions iContactsTabActions;
	
	private TextFlow fx_lbContactName;
	private VBox secondLine;// detail lines shown below the name
	private TextFlow extensionTextArea;
	private TextFlow phoneTextArea;
	/**
	 * Every flow added to the second line by addDetailPane, kept so the next refresh or a cleared
	 * search can remove exactly those nodes.
	 */
	private final List<TextFlow> dataListTextArea = new ArrayList<>();
	private final ITEM_MODE item_mode;
	private ImageView fx_ivBlockedTitle;

	/**
	 * Instantiates a new contact cell view.
	 * @param item_mode
	 */
	public ContactCellView(final ITEM_MODE item_mode, final IContactsTabActions iContactsTabActions,
			final ContactInfo contactInfo, final INewMessagesNotification iNewMessagesNotification) {
		super(item_mode, iContactsTabActions, contactInfo, iNewMessagesNotification);
		this.item_mode = item_mode;
		this.contactInfo = contactInfo;
		this.iContactsTabActions = iContactsTabActions;

		removeIconContainer();
	
		HBox.setHgrow(this.vbItemContent, Priority.ALWAYS);
		this.vbItemContent.setAlignment(Pos.CENTER_LEFT);
		this.hbItemTitlePane.setAlignment(Pos.CENTER_LEFT);
		this.vbItemContent.getChildren().add(this.hbItemTitlePane);
		// Left padding depends on mode, e.g. an authorized contact gets insets (5, 0, 5, 0) and
		// any other mode gets (5, 0, 5, 10).
		final double padding1 = 5, padding2 = 0, padding3 = 5, padding4 = (item_mode == ITEM_MODE.AUTORIZED_CONTACT_ITEM) ? 0 : 10;
		this.vbItemContent.setPadding(new Insets(padding1, padding2, padding3, padding4));

		this.hbItemTitlePane.prefWidthProperty().bind(this.widthProperty());
		this.hbState.prefHeightProperty().bind(this.hbItemTitlePane.heightProperty());
		this.hbState.setAlignment(Pos.CENTER);
		this.hbState.setMaxWidth(20);
		this.hbState.setMinWidth(20);

		// initContent calls setState before addDND creates the DnD label, so the DnD badge is only
		// sized by a later setState from bind, update or updateState.
		initContent();
		addToContainerView(this.vbItemContent);

		if (item_mode == ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM) {
			addDetails(iNewMessagesNotification);// show matching details below the name
		} else {
			addExtension();// show extension as a new line below the name
		}
		setBlockedState(ClientSingleton.getInstance().isContactInfoBlocked(contactInfo));
 	}
	
	/**
	 * With search text, rebuilds the matching details; with none, hides the content while the
	 * extension (only in not-authorized mode), detail flows and the whole second line are detached
	 * and released, then shows it again.
	 */
	private void addDetails(final INewMessagesNotification iNewMessagesNotification) {
		final String inText = iNewMessagesNotification.getInputTextFromSearch().toLowerCase();
		if (!inText.isEmpty()) {
			checkDetails();
		} else { // when inText is empty - clear all
			this.vbItemContent.setVisible(false);
			if (this.item_mode == ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM && (extensionTextArea != null && !extensionTextArea.getChildren().isEmpty())) {
				secondLine.getChildren().remove(extensionTextArea);
			 	ClientSingleton.getInstance().releaseViewResources(extensionTextArea);
			 }

			if (phoneTextArea != null && !phoneTextArea.getChildren().isEmpty()) {
				secondLine.getChildren().remove(phoneTextArea);
				 	ClientSingleton.getInstance().releaseViewResources(phoneTextArea);
			 }

			if (!dataListTextArea.isEmpty()) {
				for (final TextFlow vBox : dataListTextArea) {
					this.secondLine.getChildren().remove(vBox);// remove all details
				}
				dataListTextArea.clear();
			}
			// Unbinding before the VBox is dropped stops it from following vbItemContent's width;
			// setting the field to null makes getSecondLine build a fresh one later.
			if (this.secondLine != null) {
				this.secondLine.prefWidthProperty().unbind();
				ClientSingleton.getInstance().releaseViewResources(secondLine);
				this.vbItemContent.getChildren().remove(this.secondLine);
				this.secondLine = null;
			}
			
			this.vbItemContent.setVisible(true);
		}
		setManaged(false);
		requestLayout();
	}

	/**
	 * Points the reused cell at another contact. setTitlesStyle runs after setTitle because
	 * setTitle may replace the name flow, and the new flow needs the selection colour applied
	 * again.
	 */
	public void bind(final ContactInfo contactInfo) {
		super.setInfoCell(contactInfo);
		this.contactInfo = contactInfo;
		setState();
		setTitle();
		if ((this.iContactsTabActions != null) && this.iContactsTabActions.isMultiSelectionMode()) {
			addMyRadioButton(getMyRadioButtonAction());
			setRadioButtonVisibility(true);
			setTitlesStyle(this.iContactsTabActions.isMultiSelectionMode() && this.iContactsTabActions.isSelectedForDelete(getCellObjectId()));
		} else {
			setRadioButtonVisibility(false);
		}

		addDetails(iNewMessagesNotification);
		setBlockedState(ClientSingleton.getInstance().isContactInfoBlocked(contactInfo));
	}

	/**
	 * With no search text and a single Text segment, the existing node just gets the new name and
	 * the default colour; otherwise the flow is removed and rebuilt so highlighting matches the
	 * current search.
	 */
	private void setTitle() {
		final String searchText = iNewMessagesNotification.getInputTextFromSearch();
		if (searchText.isEmpty() && fx_lbContactName.getChildren().size() == 1) {
			 Text text = (Text) fx_lbContactName.getChildren().get(0);
			 text.setText(this.contactInfo.toString());
			setTitlesStyle(false);
		} else {
			this.hbItemTitlePane.getChildren().remove(fx_lbContactName);
			addContactNameTextFlow();
		}
	}

	/**
	 * Creates the 12 px icon once and only inserts it when missing, so repeated calls never
	 * duplicate it. With the state pane present the row is [state, name, DnD] and the icon goes to
	 * index 1, before the name; without it the row is [name, DnD] and index 1 puts the icon after
	 * the name.
	 */
	private void setBlockedState(final boolean isVisible) {
		if (!isVisible) {
			this.hbItemTitlePane.getChildren().remove(this.fx_ivBlockedTitle);
		} else {
			if (this.fx_ivBlockedTitle == null) {
				this.fx_ivBlockedTitle = new ImageView();
				this.fx_ivBlockedTitle.setPickOnBounds(true);
				this.fx_ivBlockedTitle.setPreserveRatio(true);
				HBox.setMargin(this.fx_ivBlockedTitle, new Insets(0.0, 10.0, 0.0, 10.0));
				ClientSingleton.getInstance().setCachedImage(this.fx_ivBlockedTitle,
						"chat/blocked_red.png");
				this.fx_ivBlockedTitle.setFitWidth(12);
				this.fx_ivBlockedTitle.setFitHeight(12);
			}

			if (!this.hbItemTitlePane.getChildren().contains(this.fx_ivBlockedTitle)) {
				if (this.hbItemTitlePane.getChildren().size() > 1) {
					this.hbItemTitlePane.getChildren().add(1, this.fx_ivBlockedTitle);
				} else {
					this.hbItemTitlePane.getChildren().add(this.fx_ivBlockedTitle);
				}
			}
		}
	}


	@Override
	public ContactInfo getContactInfo() {
		return this.contactInfo;
	}

	/**
	 * Sets the dn D state.
	 * @param isVisible flag
	 */
	public void setDnDState(final boolean isVisible) {
		// The label does not exist until addDND has run, so earlier calls do nothing.
		if (this.fx_lbDndTitle == null) {
			return;

		}
		this.fx_lbDndTitle.setVisible(true);
		// Hiding sets the text to "" and the width to 0, so the label takes no room while staying
		// visible.
		if (!isVisible) {
			this.fx_lbDndTitle.setText("");
			this.fx_lbDndTitle.setMaxWidth(0);
			this.fx_lbDndTitle.setPrefWidth(0);
		} else {
			// resize Label
			final double WIDTH = new Text("DnD").getLayoutBounds().getWidth();
			final double padding = 8;
			final double resultWidth = WIDTH + padding;
			this.fx_lbDndTitle.setText("DnD");
			this.fx_lbDndTitle.setMaxWidth(resultWidth);
			this.fx_lbDndTitle.setPrefWidth(resultWidth);
		}
	}

	/**
	 * Unapproved contacts hide the presence pane, DnD badge and icon container. Approved ones show
	 * the DnD badge only for state 3, create the state pane if needed, and pass it the raw state
	 * value.
	 */
	private void setState() {
		if (!ClientSingleton.getInstance().isContactInfoApproved(this.contactInfo)) {
			setIvStateInvisible();

			setIconViewContainerVisible(false);
		} else {
			setIconViewContainerVisible(true);
			setDnDState(this.contactInfo.getState() == 3);
			addStateView();
			this.statesPane.setState(this.contactInfo.getState());

		}
	}

	private void setIvStateInvisible() {
		if (this.statesPane != null) {
			this.statesPane.setPaneVisibility(false);

		}
		if (this.fx_lbDndTitle != null) {
			this.fx_lbDndTitle.setVisible(false);

		}

	}

	private void addStateView() {

		// The pane is created once per cell and put at index 0 of the title row, ahead of the
		// name.
		if (this.statesPane == null) {
			this.statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
			this.hbState.getChildren().add(this.statesPane);
			 setIconViewContainerVisible(false);
			this.hbItemTitlePane.getChildren().add(0, this.hbState);
		}
	}

	private void initContent() {
		setState();
		addContactNameTextFlow();

		// A multi-selection list gets a radio button at build time, and the title is greyed when
		// this contact's user ID is marked for deletion.
		if (this.contactInfo != null && (this.iContactsTabActions != null)) {
			if (this.iContactsTabActions.isMultiSelectionMode()) {
				addMyRadioButton(getMyRadioButtonAction());
				setRadioButtonVisibility(true);
				setTitlesStyle(this.iContactsTabActions.isMultiSelectionMode() && this.iContactsTabActions.isSelectedForDelete(getCellObjectId()));

			}
		}

		addDND();
		VBox.setMargin(this, new Insets(3, 0, 3, 0));
	}

	/**
	 * The flow comes from addStyledTextArea with the current search text, and is inserted at index
	 * 0 in an empty row or index 1 after the state pane.
	 */
	private void addContactNameTextFlow() {
		
		this.fx_lbContactName = ClientSingleton.getInstance().addStyledTextArea(this.contactInfo.toString(),
				this.iNewMessagesNotification.getInputTextFromSearch(),
				this.regularColor, 14);
		this.fx_lbContactName.setPadding(new Insets(4, 0, 0, 0));
		this.fx_lbContactName.setPrefHeight(25);
		this.hbItemTitlePane.getChildren().add(this.hbItemTitlePane.getChildren().isEmpty() ? 0 : 1,
				this.fx_lbContactName);

	}

	private void addDND() {

		// Builds a white bold 10 pt label on a red rounded background with radius 7; it is
		// appended to the end of the title row.
		this.fx_lbDndTitle = new Label();
		this.fx_lbDndTitle.setAlignment(Pos.CENTER);
		this.fx_lbDndTitle.setMinHeight(14);
		this.fx_lbDndTitle.setMaxHeight(14);
		this.fx_lbDndTitle.setFont(Font.font("Roboto", FontWeight.BOLD, 10));
		this.fx_lbDndTitle.setAlignment(Pos.CENTER);
		HBox.setMargin(this.fx_lbDndTitle, new Insets(0.0, 0.0, 0.0, 10.0));
		this.fx_lbDndTitle.setTextFill(Color.WHITE);
		final int radius = 7;
		this.fx_lbDndTitle.setStyle("-fx-background-color: #e65d5d;" +
				"-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";" + " "
				+ "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";" + " ");
		this.hbItemTitlePane.getChildren().add(this.fx_lbDndTitle);

	}

	private MyAction getMyRadioButtonAction() {
		// The new selection is taken as the inverse of the button's current state, and that same
		// value goes to the tab actions and to the title colour.
		return () -> {
			final boolean isSelect = !getMyRadioButton().isSelected();
			ContactCellView.this.iContactsTabActions.selectCallCell(isSelect, getCellId());
			setTitlesStyle(isSelect);
		};
	}

	/**
	 * A selected title turns #c2c5d2 and otherwise keeps regularColor; every child of the name
	 * flow must be a Text node for the cast.
	 */
	private void setTitlesStyle(final boolean mode) {
		final String style = mode ? "#c2c5d2" : this.regularColor;
		Color c = Color.web(style);
		
		for(Node node : this.fx_lbContactName.getChildren()) {
			((Text) node).setFill(c);
		}
		setRadioButtonBorder( style, mode);
	}


	public void setSelectContactCell() {
		setTitlesStyle(
				this.iContactsTabActions.isMultiSelectionMode() && this.iContactsTabActions.isSelectedForDelete(getCellObjectId()));
	}

	@Override
	public String getCellObjectId() {
		// The cell's identity is the contact's user ID, which is what isSelectedForDelete is
		// checked against.
		return ClientSingleton.getInstance().getUserID(this.contactInfo);
	}

	@Override
	public void update() {
		setState();
		setTitle();
		addDetails(this.iNewMessagesNotification);
		setBlockedState(ClientSingleton.getInstance().isContactInfoBlocked(this.contactInfo));
		super.update();
	}

	
	/**
	 * Lighter refresh than update: only presence, DnD and blocked icon change, with the title and
	 * details left as they are.
	 */
	public void updateState() {
		setState();
		setBlockedState(ClientSingleton.getInstance().isContactInfoBlocked(this.contactInfo));
	}
	
	
	private boolean isMember() {
		return (this.contactInfo.getState() != -1) && (this.contactInfo.getStatus() != 3)
				&& (this.contactInfo.getStatus() >= 1 && this.contactInfo.getStatus() <= 5) || this.contactInfo.isAdmin();
	}

	/** Returns <code>true</code> if contact name starts with Latin character */
	private boolean isLatin(final String contactName) {
		// Needs a non-empty name, because charAt(0) throws on an empty string. The '!'..'9' range
		// counts ASCII punctuation and digits as Latin, so "3D Studio" is Latin while a name
		// starting with 'Ö' is not.
		final char character = contactName.charAt(0);
		return ((character >= 'A') && (character <= 'Z'))
				|| ((character >= 'a') && (character <= 'z'))
				|| ((character >= '!') && (character <= '9'));
	}

	//should avoid creating a collator every time
	private final Collator usCollator = Collator.getInstance();

	
	@Override
	public int compareTo(final ContactInfo o) {

		// PRIMARY strength ignores case and accents, so "anna" and "Anna" compare as 0. The
		// collator uses the default locale.
		this.usCollator.setStrength(Collator.PRIMARY);
		// non-Latin names sort before Latin ones
		if (isLatin(this.contactInfo.toString()) && !isLatin(o.toString())) {
			return 1;
		}

		if (!isLatin(this.contactInfo.toString()) && isLatin(o.toString())) {
			return -1;
		}

		return this.usCollator.compare(this.contactInfo.toString(), o.toString());
	}

	@Override
	public String toString() {
		return this.contactInfo.toString();

	}

	@Override
	public void updateNewMessages() {
		setState();
		// A radio button is added on every call, while visibility follows multi-selection mode;
		// leaving that mode resets the title colour.
		addMyRadioButton(getMyRadioButtonAction());
		setRadioButtonVisibility(this.iContactsTabActions.isMultiSelectionMode());
		if (!this.iContactsTabActions.isMultiSelectionMode()) {
			setTitlesStyle(false);

		}
	}

	@Override
	public void dispose() {
		// Bindings are released before the base dispose so the detached nodes stop tracking this
		// cell's sizes.
		this.hbItemTitlePane.prefWidthProperty().unbind();
		this.hbState.prefHeightProperty().unbind();
		this.dataListTextArea.clear();
		if (this.secondLine != null) {
			this.secondLine.prefWidthProperty().unbind();
		}
	
		super.dispose();
		
	}

	private void checkDetails() {
		final String inText = this.iNewMessagesNotification.getInputTextFromSearch();
		addDetailPane(inText);
		
		// Vertical padding of 5 is applied only when at least one detail line was actually added.
		if (this.secondLine != null && !this.secondLine.getChildren().isEmpty()) {
			super.setContainerPadding(new Insets(5, 0, 5, 0));
		}
	}
 
	//main update method for Details
	private void addDetailPane(final String inText) {

		// User and custom details are merged into one list, and earlier detail flows are removed
		// first so refreshes do not stack.
		final List<ContactInfo.Detail> details = new ArrayList<>(this.contactInfo.getUserDetails());
		details.addAll(this.contactInfo.getCustomDetails());

		for (final TextFlow vBox : this.dataListTextArea) {
			this.secondLine.getChildren().remove(vBox);// remove all details
		}
		this.dataListTextArea.clear();
		// A non-empty description always comes first, highlighted against the search text in the
		// small 12 pt colour.
		if (this.contactInfo.getDescription() != null && !this.contactInfo.getDescription().isEmpty()) {
			// description is not null - add in first row
			TextFlow detailTextFlow = ClientSingleton.getInstance().addStyledTextArea(this.contactInfo.getDescription(),
					inText, Constants.colorForSmallFont, 12);
			getSecondLine().getChildren().add(detailTextFlow);
			this.dataListTextArea.add(detailTextFlow);

		}

		final List<DetailValue> detailList = TypeConstantsRT.getDetails(details, this.contactInfo);

		detailList.forEach(detailValue -> {
			String value = detailValue.getValue();

			if (value != null && !value.isEmpty()) {
				value = value.toLowerCase();

				final String label = detailValue.getLabel();

				// Only phone-tagged labels and "Organization" are shown, as "Label : value" with
				// the value lowercased, e.g. "Organization : acme".
				if (TypeConstantsRT.tagsOfPhones.contains(label) || label.equals("Organization")) {

					TextFlow detailValueTextFlow = ClientSingleton.getInstance().addStyledTextArea(detailValue.getLabel() + " : "
							+ value, inText, Constants.colorForSmallFont, 12);

					getSecondLine().getChildren().add(detailValueTextFlow);

					this.dataListTextArea.add(detailValueTextFlow);

				}

			}

		});

		// The prefix-matched number is used only when nothing else was added; a description alone
		// is enough to skip it.
		if (this.dataListTextArea.isEmpty()) {
			final String number = ClientSingleton.getInstance().getNumberByPrefix(this.contactInfo, inText);
			if (!number.isEmpty()) {

				TextFlow detailTextFlow = ClientSingleton.getInstance().addStyledTextArea(number, inText, Constants.colorForSmallFont, 12);

				getSecondLine().getChildren().add(detailTextFlow);
				this.dataListTextArea.add(detailTextFlow);

			}
		}
	}
	/**
	 * Created lazily on first use, appended under the title row, with its preferred width bound to
	 * vbItemContent.
	 */
	private VBox getSecondLine() {
		if (this.secondLine == null) {
			this.secondLine = new VBox();
			this.secondLine.prefWidthProperty().bind(this.vbItemContent.prefWidthProperty());

			this.vbItemContent.getChildren().add(this.secondLine);

		}
		return this.secondLine;
	}

	/**
	 * The "extension" property takes priority and "ext" is used only when the first is missing or
	 * empty; both are cast to String. No search text is passed, so nothing is highlighted.
	 */
	private void addExtension() {
		Optional<?> prop = 	Optional.ofNullable(this.contactInfo.getProperty("extension"));
			String ext = "";
			String number = this.contactInfo.getNumber();
			if(number == null || ClientSingleton.getInstance().getUserID(this.contactInfo).equals(number)) {
				number = "";
			}
			if(prop.isPresent()) {
				ext = (String) prop.get();
			} 
			// priority to extension, but if not - get from ext
			
			if(ext.isEmpty()) {
				prop = Optional.ofNullable(this.contactInfo.getProperty("ext"));
				
				if(prop.isPresent()) {
					ext = (String) prop.get();
				} 
			}
			if (!ext.isEmpty()) {
				// The first call creates the flow indented by 20 px; later calls rewrite its
				// content and re-attach it if addDetails detached it.
				if (this.extensionTextArea == null) {
					this.extensionTextArea = ClientSingleton.getInstance().addStyledTextArea(ext, "", Constants.colorForSmallFont, 12);
					this.extensionTextArea.setPadding(new Insets(0, 0, 0, 20));
					getSecondLine().getChildren().add(extensionTextArea);
				}
				else {
					ClientSingleton.getInstance().setContentToStyledTextArea(this.extensionTextArea, ext, "", Constants.colorForSmallFont, 12);
					if(!getSecondLine().getChildren().contains(this.extensionTextArea)) {
						getSecondLine().getChildren().add(this.extensionTextArea); 
					}
				}
			}
	}

}
