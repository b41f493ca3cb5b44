/*
 * A popup dialog that creates a contact group or edits the members of an existing one, depending
 * on whether a group name is given. The left column is the inherited selectable contact grid with
 * a search header. The right column lists the chosen participants with a count, a close button and
 * a create/save button. Selecting or unselecting a contact in the grid reaches contactSelected,
 * which adds or removes a ParticipateContact row, and the count is recomputed from participateBox.
 * The button hands the collected user ids to the client connector on a thread-pool task, while
 * show and hide schedule popup work on the UI thread through runLater.
 */
package net.calrora.client.views.contactsgroup.createeditgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.contactslist.IContactListChanged;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.contactpane.IOnLoad;
import net.calrora.client.views.settings.MyRadioButton;

import smile.cti.client.ContactInfo;

/**
 * Registers itself as the superclass's selection, load and list-change listener, so grid events
 * flow back into the participant column.
 */
public class ContactsGroupCreatorEditor extends ScrolledContactInfosList implements IContactSelected, IOnLoad, IContactListChanged {
    /**
     * Outer row holding the left column and the right pane; onShow wraps it in a new popup window
     * each time.
     */
    private final HBox rootPane;
    /**
     * Null means create mode; otherwise edit mode, which selects the title key, the border style
     * and the button action, and is the name updateMembers uses to look up the group id.
     */
    private final String groupName;
    private MyLabelButton myLabelButton;
    private MyPopupWindow myPopupWindow;
    private VBox participateBox;
    private Label participantCount;
    private MyListView myListView;
    /**
     * Right column width; the list view gets 245 (10 more) and onShow adds 235 + 15 to the left
     * pane width for the root's maximum width.
     */
    private final int RIGHT_WIDTH = 235;
    private TextFieldWithSearch groupNameTextField;
    private final int PANEL_WIDTH = 665;
    /**
     * Set to true by the worker task after a successful updateContactList; show returns whatever
     * value it holds when called.
     */
    private boolean isUpdated = false;
    private HBox closeBox;
    /**
     * Optional callback run after the close button hides the dialog; a null value is skipped.
     */
    private MyAction myAction;


    /**
     * Loads the stored member ids of the named group from the client connector, which therefore
     * has to be present. Each id that resolves to a ContactInfo gets a participant row, and
     * unknown ids are skipped. Matching grid panes are then marked selected, and the count is
     * refreshed.
     */
    private void setGroupMembers(String groupName) {
        myLabelButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        List<String> ids = ClientSingleton.getInstance().getClientConnector().get().getContactList(groupName);
        for (String id : ids) {
            Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfoByUserId(id);
            optional.ifPresent(this::addContactToList);
        }
        // Grid pane ids are user ids, so a plain string comparison against the member ids finds
        // the panes to mark.
        for (ContactInfoPane contactInfoPane : super.getContactsList()) {
            final String userId = contactInfoPane.getId();
            if (ids.stream().anyMatch(userId::equals)) {
                contactInfoPane.makeSelected();
            }
        }
        // The count is the number of rows, e.g. three rows give "3 " followed by the localized
        // participants text.
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_participants"));
    }

    /**
     * Same steps as the private variant, but with a caller-supplied id list instead of one fetched
     * from the connector.
     */
    public void setGroupMembers(List<String> list) {
        myLabelButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        for (String id : list) {
            Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfoByUserId(id);
            optional.ifPresent(this::addContactToList);
        }
        for (ContactInfoPane contactInfoPane : super.getContactsList()) {
            final String userId = contactInfoPane.getId();
            if (list.stream().anyMatch(userId::equals)) {
                contactInfoPane.makeSelected();
            }
        }
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_participants"));
    }

    public ContactsGroupCreatorEditor() {
        this(null, new ArrayList<>());
    }

    public ContactsGroupCreatorEditor(String groupName) {
        this(groupName, new ArrayList<>());
    }

    public ContactsGroupCreatorEditor(List<ContactInfo> contactsFromImport) {
        this(null, contactsFromImport);
    }

    /**
     * The order matters: getRightPane creates myLabelButton, participantCount and myListView, and
     * getEditTextField creates groupNameTextField. Both run before setGroupMembers, which uses all
     * of these.
     */
    public ContactsGroupCreatorEditor(String groupName, List<ContactInfo> contactsFromImport) {
        super(new ArrayList<>());
        this.groupName = groupName;
        super.setWithMinusImage(false);
        super.setColumnCount(2);
        super.setItemOnList(12);
        super.setWithSearchImage(true);
        rootPane = getRootPane();
        bindPane(rootPane);
        super.setMaxPaneHeight(PANEL_WIDTH);
        super.setIChildContactSelected(this);
        super.setIContactListChanged(this);
        super.setIOnLoad(this);
        super.setShowOnlyUsers(2);
        super.populateLists(contactsFromImport);
        super.setWithMouseSelection(true);

        VBox vBox = new VBox();
        Pane searchBox = getHeaderLine(null);
        VBox.setMargin(searchBox, new Insets(0, 0, 10, 0));
        // Edit mode draws borders on both sides with a left padding; create mode draws only the
        // right border.
        if (groupName != null) {
            vBox.setStyle("-fx-border-width: 0 1 0 1; -fx-border-insets: 0 1 0 1;-fx-border-color:  #d9e0ef");
            vBox.setPadding(new Insets(0, 0, 0, 5));
        } else {
            vBox.setStyle("-fx-border-width: 0 1 0 0; -fx-border-insets: 0 1 0 0;-fx-border-color:  #d9e0ef");
        }

        HBox hbGroupName = new HBox();
        vBox.getChildren().addAll(getTitle(),
                hbGroupName,
                searchBox,
                initComponents());
        rootPane.getChildren().add(vBox);

        rootPane.getChildren().add(getRightPane());
        // Keeps the search header at least as wide as the contact grid.
        searchBox.setMinWidth(getMaxPaneWidth());

        hbGroupName.getChildren().add(getEditTextField());
        // Applied here because getEditTextField on the previous line creates the field.
        groupNameTextField.setTextWidth(270);

        if (groupName != null) {
            setGroupMembers(groupName);
            if (groupNameTextField != null) {
                groupNameTextField.setText(groupName);
            }
        }

        MyRadioButton myRadioButton = new MyRadioButton();
        HBox.setMargin(myRadioButton, new Insets(10, 0, 0, 8));
        myRadioButton.setRadioRadius(13);
        myRadioButton.setDotRadius(7);
        myRadioButton.setBorderColor("#646a7e");
        myRadioButton.setSelected(false);
        // Toggles selection of all contacts
        myRadioButton.setOnMouseClicked(mouseEvent -> {
            // The radio button's state is flipped by hand from its current value on every click.
            // The selected state gets border #c2c5d2; unselected uses the theme's
            // TAB_CELL_TEXT_FILL, falling back to #646a7e.
            boolean isSelect = !myRadioButton.isSelected();
            myRadioButton.setSelected(isSelect);
            Optional<String> optional = ClientSingleton.getInstance().getStyle(Constants.TAB_CELL_TEXT_FILL);
            final String sc = isSelect ? "#c2c5d2" : optional.orElse("#646a7e");
            myRadioButton.setBorderColor(sc);
            // Selecting or clearing every grid contact at once.
            selectAllContact(isSelect);
        });
        hbGroupName.getChildren().add(myRadioButton);

        Label label = new Label();
        // Ties the label height to the row's minimum height so the label lines up with the text
        // field.
        label.prefHeightProperty().bind(hbGroupName.minHeightProperty());
        HBox.setMargin(label, new Insets(10, 10, 0, 8));
        hbGroupName.getChildren().add(label);
        label.setText(ClientSingleton.getInstance().getString("call_transfer0"));
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, label);
        // Set after the theme is applied, so the white-label blue is the last text fill assigned.
        label.setTextFill(Color.web(WhiteLabels.getCustomBlueColor()));
    }

    /**
     * Title text key depends on the mode: "group_new_group" when creating, "group_group_name" when
     * editing.
     */
    private MyLabel getTitle() {

        MyLabel labelBox = new MyLabel();
        VBox.setVgrow(labelBox, Priority.ALWAYS);
        labelBox.setText(ClientSingleton.getInstance().getString(groupName == null ? "group_new_group" : "group_group_name"));
        labelBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        labelBox.setLabelFontSize(16);
        labelBox.setTextAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(labelBox, new Insets(0, 0, 15, 10));
        return labelBox;
    }


    /**
     * Builds the name field and also stores it in groupNameTextField, which createGroup reads
     * later.
     */
    private Pane getEditTextField() {

        groupNameTextField = new TextFieldWithSearch();
        if (groupName != null) {
            groupNameTextField.setText(groupName);
        }
        groupNameTextField.setPromptText("group_group_name");

        groupNameTextField.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        groupNameTextField.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        groupNameTextField.setPadding(new Insets(0, 0, 0, 7));
        groupNameTextField.setFocusInTextField();
        HBox.setMargin(groupNameTextField, new Insets(0, 0, 15, 5));
        HBox.setHgrow(groupNameTextField, Priority.ALWAYS);

        return groupNameTextField;
    }

    /**
     * Adds a participant row unless one with the same user id already exists. The loop compares
     * user ids and stops at the first match; an empty list leaves the flag false, so the contact
     * is added. For example, with rows A and B, adding B breaks at the second row and adds
     * nothing. Every child is cast to ParticipateContact.
     */
    private void addContactToList(ContactInfo contactInfo) {
        Boolean hasContactInfo = false;
        ObservableList list = myListView.getChildrenPanes();
        for (int i = 0; i < list.size(); i++) {
            ParticipateContact participateContact = (ParticipateContact) list.get(i);
            ContactInfo participateContactInfo = participateContact.getContactInfo();

            hasContactInfo = ClientSingleton.getInstance().getUserID(participateContactInfo).equals(
                    ClientSingleton.getInstance().getUserID(contactInfo));
            if (hasContactInfo) {
                break;
            }
        }

        if (!hasContactInfo) {
            ParticipateContact participateContact = new ParticipateContact(contactInfo);
            VBox.setMargin(participateContact, new Insets(5, 0, 5, 0));
            myListView.add(participateContact);
        }
    }

    /**
     * An empty name shows a warning and returns with the dialog still open. Otherwise a loading
     * pane appears and a pool task gathers the ContactInfo of every participant row. That task
     * maps them to user ids and calls createContactList, showing any exception as an alert. hide
     * runs at once without waiting for the task.
     */
    private void createGroup() {
        final String name = groupNameTextField.getText();
        if (name.isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " + name);
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> parties = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = (ParticipateContact) node;
                ContactInfo contactInfo = participateContact.getContactInfo();
                parties.add(contactInfo);
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "Session parties  " + parties);

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    clientConnector.createContactList(name,
                            parties.stream()
                                    .map(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo))
                                    .collect(Collectors.toList()));
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            });
        });
        hide();
    }

    /**
     * Sends the participant user ids to the connector as the new member list. The group id is
     * looked up by the original groupName, and that same name is passed on, not the current text
     * of the name field. On success the method sets isUpdated; on failure it removes the loading
     * pane and shows the error.
     */
    private void updateMembers() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionMembers getSelectedIds()=" + participateBox.getChildren());

        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_group_message"));
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> parties = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = (ParticipateContact) node;
                ContactInfo contactInfo = participateContact.getContactInfo();
                ClientSingleton.toLog(getClass().getSimpleName(), "updateMembers contactInfo=" + contactInfo + " " + contactInfo.getUserID());
                parties.add(contactInfo);
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "parties=" + parties);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // Resolves the stored group's id from its name before the update, since
                    // updateContactList takes the id.
                    final String groupId = clientConnector.getContactListId(groupName);
                    clientConnector.updateContactList(groupId,
                            groupName,
                            parties.stream()
                                    .map(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo))
                                    .collect(Collectors.toList()));
                    isUpdated = true;
                } catch (Exception exception) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    exception.printStackTrace();
                    ClientSingleton.getInstance().showAlert(exception.getMessage());
                }
            });
        });
    }

    /**
     * Builds the right column: a fixed 40-pixel header with the count and the close button, the
     * scrolling participant list over participateBox, and the action button. The method also
     * initializes the fields the rest of the class uses.
     */
    private VBox getRightPane() {
        VBox vBox = new VBox();


        closeBox = new HBox();
        VBox.setVgrow(closeBox, Priority.ALWAYS);
        VBox.setMargin(closeBox, new Insets(0, 0, 15, 0));
        closeBox.setPadding(new Insets(0, 10, 0, 0));
        closeBox.setMinHeight(40);
        closeBox.setMaxHeight(40);

        vBox.getChildren().add(closeBox);
        closeBox.setAlignment(Pos.CENTER_LEFT);

        HBox countBox = new HBox();
        HBox.setHgrow(countBox, Priority.ALWAYS);

        countBox.setAlignment(Pos.CENTER_LEFT);

        participantCount = new Label();
        HBox.setMargin(participantCount, new Insets(0, 0, 0, 10));
        HBox.setHgrow(countBox, Priority.ALWAYS);
        countBox.getChildren().add(participantCount);
        closeBox.getChildren().add(countBox);

        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setBackgroundColor("transparent");

        // Closing runs hide first and then the optional close action.
        closeImageButton.addMouseEventHandler(event -> {
            this.hide();
            if (myAction != null) {
                myAction.execute();
            }
        });

        closeBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();

        myListView = new MyListView();
        participateBox = new VBox();
        myListView.setContent(participateBox, null);
        VBox.setMargin(myListView, new Insets(0, 10, 0, 10));

        vBox.getChildren().add(myListView);
        vBox.setAlignment(Pos.CENTER);
        VBox.setVgrow(myListView, Priority.ALWAYS);

        // Starts with the create label; setGroupMembers relabels it to "save" in edit mode.
        myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("group_new_group"), 32);
        myLabelButton.prefWidthProperty().bind(vBox.prefWidthProperty());
        vBox.getChildren().add(myLabelButton);
        // Edit mode starts the update and hides immediately. Create mode calls createGroup, which
        // hides only after the name check passes.
        myLabelButton.addMouseEventHandler(event -> {
            if (groupName != null) {
                updateMembers();
                this.hide();
            } else {
                this.createGroup();
            }
        });



        VBox.setMargin(myLabelButton, new Insets(10, 0, 0, 0));

        // Pins the column, header and participant box to RIGHT_WIDTH so the layout doesn't shrink
        // them.
        vBox.setPrefWidth(RIGHT_WIDTH);
        vBox.setMinWidth(RIGHT_WIDTH);

        closeBox.setPrefWidth(RIGHT_WIDTH);
        closeBox.setMinWidth(RIGHT_WIDTH);

        participateBox.setPrefWidth(RIGHT_WIDTH);
        participateBox.setMinWidth(RIGHT_WIDTH);

        myListView.setPrefWidth(RIGHT_WIDTH + 10);
        myListView.setMinWidth(RIGHT_WIDTH + 10);

        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);

        return vBox;
    }

    /**
     * Only schedules onShow, so the returned flag is read before the popup appears.
     */
    public boolean show() {
        ClientSingleton.getInstance().runLater(this::onShow);
        return isUpdated;
    }

    /**
     * A new popup instance is made on each call, with closeBox passed as the region for its motion
     * listeners, and is centered.
     */
    private void onShow() {
        rootPane.setMaxWidth(getMaxPaneWidth() + RIGHT_WIDTH + 15);
        myPopupWindow = MyPopupWindow.getNewInstance(rootPane).initMotionListeners(closeBox);
        myPopupWindow.showInCenter();
    }


    /**
     * Uses the popup stored by onShow, then lets the superclass run its close handling, both on
     * the UI thread.
     */
    public void hide() {
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow.hide();
            super.onClose();
        });
    }

    private HBox getRootPane() {
        HBox hBox = new HBox();
        hBox.setPadding(new Insets(20, 10, 20, 10));
        hBox.setStyle("-fx-background-color: white;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-insets: 4 4 4 4; " +
                "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);");
        hBox.setSpacing(2);
        return hBox;
    }


    /**
     * Required by the listener interface; no action is taken here.
     */
    @Override
    public void listUpdated() {

    }

    /**
     * After the grid is rebuilt, re-marks the grid panes that belong to current participants. A
     * pane matches on the participant's user id, or on the string form of the ContactInfo hash
     * code when the user id is null. Panes already selected are skipped, and findAny marks at most
     * one pane per participant.
     */
    @Override
    public void contactListChanged() {
        ObservableList list = myListView.getChildrenPanes();
        for (int i = 0; i < list.size(); i++) {
            ParticipateContact participateContact = (ParticipateContact) list.get(i);
            ContactInfo contactInfo = participateContact.getContactInfo();
            getContactsList().stream()
                    .filter(contactInfoPane -> contactInfoPane.getId().equals(
                            ClientSingleton.getInstance().getUserID(contactInfo) == null ? String.valueOf(contactInfo.hashCode()) :
                                    ClientSingleton.getInstance().getUserID(contactInfo)) && !contactInfoPane.isSelected())
                    .findAny()
                    .ifPresent(ContactInfoPane::makeSelected);
        }
    }

    /**
     * Called by the superclass when a grid contact is toggled. Selecting adds a row
     * (deduplicated), unselecting removes the row whose id is the user id, and the count is
     * refreshed in both cases.
     */
    @Override
    public void contactSelected(ContactInfo contactInfo, boolean isSelected, MouseEvent eventHandler) {
        if (isSelected) {
            addContactToList(contactInfo);
        } else {
            myListView.removeItem(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_participants"));
    }

    /**
     * One participant row: a compact ContactInfoPane without avatar or state, with a minus button
     * appended. Its node id is the contact's user id so removeItem can find it.
     */
    private class ParticipateContact extends HBox {
        private ContactInfo contactInfo;

        private void setContactInfo(ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
        }

        public ContactInfo getContactInfo() {
            return contactInfo;
        }

        private ParticipateContact(ContactInfo contactInfo) {
            setContactInfo(contactInfo);

            ContactInfoPane contactInfoPane = ContactInfoPane
                    .getInstance()
                    .setDefaultTextFontColor("#646a7e")
                    .setDefaultSelectColor("#f1f2f5")
                    .setLabel(contactInfo)
                    .setWithAvatar(false)
                    .setSelected(true)
                    .setWithState(false)
                    .setPreventSelection(false)
                    .build();
            // Keeps the inner pane 10 pixels narrower than the participant column as the column
            // resizes.
            contactInfoPane.maxWidthProperty().bind(participateBox.widthProperty().subtract(10));
            contactInfoPane.minWidthProperty().bind(participateBox.widthProperty().subtract(10));

            setAlignment(Pos.CENTER);
            getChildren().add(contactInfoPane);
            HBox hBox = new HBox();
            HBox.setMargin(hBox, new Insets(2, 2, 2, 2));
            hBox.setAlignment(Pos.CENTER);
            HBox.setHgrow(hBox, Priority.ALWAYS);

            ImageButton myImageView = new ImageButton();


            ClientSingleton.getInstance().setMouseCursor(myImageView);
            myImageView.setSize(15, 15);
            myImageView.setImagePath("profiles/profile_minus.png");
            myImageView.setBackgroundColor("transparent");

            // The minus button unselects the matching grid pane and removes this row, matched by
            // its hash code.
            myImageView.setOnMouseClickedEvent(event -> {
                unselectContactInfoPane(contactInfo);
                myListView.removeItemByHash(this.hashCode());
            });

            HBox.setMargin(myImageView, new Insets(0, 5, 0, 5));
            contactInfoPane.getChildren().add(myImageView);

            // Row id equals the user id, the key contactSelected passes to removeItem.
            setId(ClientSingleton.getInstance().getUserID(contactInfo));
        }

        /**
         * Builds a rounded (radius 15) background style: custom blue with a semicolon when
         * isAdmin, otherwise the SECOND_BASE_COLOR style value.
         */
        private String getSelectionStyle(boolean isAdmin) {
            final String borderColor = isAdmin ? WhiteLabels.getCustomBlueColor() + ";" : ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
            return " -fx-background-color:" + borderColor +
                    "    -fx-border-radius: 15 15 15 15;" +
                    "    -fx-background-radius: 15 15 15 15;";
        }

        /**
         * Compares the two contacts by user id. Because the parameter is ContactInfo, this
         * overloads rather than overrides Object.equals, so collections do not call it.
         */
        public boolean equals(ContactInfo contactInfo_) {
            return ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo_));
        }
    }

    /**
     * Stores the callback that the close button runs after hiding the dialog.
     */
    public void setOnCloseAction(MyAction myAction) {
        this.myAction = myAction;
    }
}
