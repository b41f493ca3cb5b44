/*
 * Builds a panel for turning a LineInfo's contacts into a new group session: an FXML form with a
 * name field, comment area, create and close buttons, wrapped in a scrollable MyListView that
 * getNode returns. getParticipatePane stores the LineInfo and lists its contacts as
 * ParticipateContact rows under a "Me" row marked admin, with a search field that rebuilds the
 * rows filtered by text. Each row's dot menu toggles admin status or removes the contact, and
 * these choices live in the admins and removedContacts lists shared by the controller and its
 * rows, so they survive every rebuild. createGroup reads the lineInfo stored by
 * getParticipatePane, rebuilds an unfiltered list, checks the name and member count, then creates
 * the session on a pool thread and announces it with OPEN_SESSION.
 */
package net.calrora.client.views.group.createfromconference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CreateGroupFromConferenceController implements IOnScrollAction {
    /**
     * Fixed height of the member-count row above the search field, used as both its minimum and
     * maximum height.
     */
    private final double HEADER_HEIGHT = 40;

    //images
    private Image arrow_up;
    private Image arrow_down;
    private final IOnCloseViewer iOnCloseViewer;
    private final Map<String, List<Node>> mapDetails = new HashMap<>();

    private MyListView myListView;
    private VBox participateBox;
    private LineInfo lineInfo;
    /**
     * Contacts removed through a row's menu. makeParticipateList skips them, so a removal lasts
     * through search rebuilds and is also left out of the list createGroup builds.
     */
    private final List<ContactInfo> removedContacts = new ArrayList<>();

    /**
     * User IDs, as returned by ClientSingleton.getUserID, of contacts marked admin. Rows read it
     * when built, and addAdmin and removeParticipant keep it in step with each row's badge.
     */
    private final List<String> admins = new ArrayList<>();
    @FXML
    private TextArea fx_taComment;

    @FXML
    private HBox fx_MainAvatarPane;
    @FXML
    private HBox fx_TopAvatarBox;
    @FXML
    private VBox fx_vbMainPane;
    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private VBox fx_GroupInfo;
    @FXML
    private TextField fx_GroupName;
    @FXML
    private VBox fx_AvatarViewPane;
    @FXML
    private HBox fx_hbForCloseButton;
    @FXML
    private VBox fx_MembersViewPane;
    @FXML
    private HBox fx_ButtonBox;


    public CreateGroupFromConferenceController(ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/creategroupfromconference.fxml"));

        loader.setResources(resourceBundle);
        loader.setController(this);
        try {
            // load injects the @FXML fields, so it has to run before any of fx_ButtonBox,
            // fx_hbForCloseButton or fx_GroupName is touched below.
            fx_vbMainPane = loader.load();

            loader.setController(this);
            myListView = new MyListView();
            myListView.setId(getClass().getSimpleName());
            myListView.setContent(fx_vbMainPane, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // addCreateButton
        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("group_create_group"), 30);
        HBox.setMargin(myLabelButton, new Insets(0, 0, 10, 0));
        myLabelButton.addMouseEventHandler(event -> {
        });
        fx_ButtonBox.getChildren().add(myLabelButton);
        // closeBox grows to fill the row, and the later CENTER_RIGHT alignment replaces
        // CENTER_LEFT, so with its 5px right padding the close button sits at the row's right
        // edge.
        HBox closeBox = new HBox();
        closeBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(closeBox, Priority.ALWAYS);
        fx_hbForCloseButton.getChildren().add(closeBox);
        closeBox.setMinWidth(20);
        closeBox.setAlignment(Pos.CENTER_RIGHT);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.addMouseEventHandler(event -> {
            // Closing is left entirely to the callback supplied by whoever created this view.
            iOnCloseViewer.onCloseViewer();
        });
        closeBox.setPadding(new Insets(0, 5, 0, 0));
        closeBox.getChildren().add(closeImageButton);

        // The font size is the text " 14" followed by whatever Theme.getFontResolution returns.
        // Border width 0 0 1 0 draws only a bottom line under the name field.
        String style = "-fx-text-fill:#969aae;\n" +
                " -fx-font-size: " + " 14" + Theme.getFontResolution() + ";\n" +
                "    -fx-font-weight: bold;\n" +
                "-fx-font-family: \"Roboto\";\n" +
                "    -fx-line-height: 1.19;\n" +
                "    -fx-border-color: #dce0ec;\n" +
                "    -fx-border-insets: 0 0 1 0; \n" +
                "    -fx-border-width: 0 0 1 0; \n" +
                "    -fx-padding: 0.333333em 0 0.333333em 0;" + "-fx-background-color: transparent;\n";
        fx_GroupName.setStyle(style);
        // The name field tracks the close-button row's width less 30px, e.g. a 330px row gives a
        // 300px field.
        fx_GroupName.prefWidthProperty().bind(fx_hbForCloseButton.widthProperty().subtract(30));

    }

    private Label getAvatarLabel() {
        int size = 65;
        String chars = "C";
        Label labelAvatar = new Label();
        labelAvatar.setMinHeight(size);
        labelAvatar.setMinWidth(size);
        labelAvatar.setAlignment(Pos.CENTER);

        // Integer division gives 65 / 2 = 32, applied to all four corners of border and
        // background, so the 65px square label is drawn nearly as a circle holding one letter.
        int radius = size / 2;
        String stRadius = " " + radius + " " + radius + " " + radius + " " + radius + ";";
        labelAvatar.setStyle("-fx-text-fill: #252b40;" +
                "-fx-font-size: " + 36 + " ;" +
                "-fx-border-radius:" + stRadius +
                "-fx-background-radius:" + stRadius +
                "-fx-background-color:#f3f4f7;");


        labelAvatar.setText(chars);
        return labelAvatar;
    }

    public Pane getNode() {
        return myListView;
    }

    private void createGroup() {
        String name = fx_GroupName.getText();
        if (name.length() == 0) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        VBox memberBox = new VBox();
        // Builds a fresh, unfiltered list instead of reading participateBox, so a search term in
        // the field hides no members. Removed contacts are still skipped, and lineInfo must
        // already have been set by getParticipatePane.
        makeParticipateList(lineInfo, memberBox, "");
        if (memberBox.getChildren().isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning1"));
            return;
        }
        // The first row is the "Me" row, so fewer than two rows means no other contact is left,
        // for instance when all were removed through their menus.
        if (memberBox.getChildren().size() < 2) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning2"));
            return;
        }
        // The rows in memberBox are built on the calling thread; only session creation and the
        // notification run on the pool thread.
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                List<ContactInfo> parties = new ArrayList<>();

                // This local list hides the field of the same name. It is filled from each row's
                // admin flag, which makeParticipateList set from the field, and the "Me" row is
                // always flagged.
                List<String> admins = new ArrayList<>();
                for (Node node : memberBox.getChildren()) {
                    ParticipateContact participateContact = (ParticipateContact) node;
                    ContactInfo contactInfo = participateContact.getContactInfo();
                    parties.add(contactInfo);
                    if (participateContact.isAdmin()) {
                        admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                    }
                }
                SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().createSession(parties, name);

                sessionInfo.setAdmins(admins);
                sessionInfo.setName(name);
                sessionInfo.setProperty("isFavorite", false);
                sessionInfo.setDescription(fx_taComment.getText());
                Map<String, Object> data = new HashMap<>();
                data.put("sessionInfo", sessionInfo);
                // The created session is handed on under the key "sessionInfo" with the
                // OPEN_SESSION notification.
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits outside the try, so the view closes whether the session was created or an
            // exception was printed.
            if (iOnCloseViewer != null) {
                iOnCloseViewer.onCloseViewer();
            }

        });
    }

    private void getParticipatePane(LineInfo lineInfo) {
        // Clearing first makes a repeat call replace the old header, search field and list instead
        // of stacking new ones under them.
        fx_MembersViewPane.getChildren().clear();
        this.lineInfo = lineInfo;
        HBox countBox = new HBox();
        VBox.setMargin(countBox, new Insets(0, 0, 0, 10));

        countBox.setMinHeight(HEADER_HEIGHT);
        countBox.setMaxHeight(HEADER_HEIGHT);
        fx_MembersViewPane.getChildren().add(countBox);
        countBox.setAlignment(Pos.CENTER_LEFT);
        Text participantCount = new Text();
        try {
            ClientSingleton.getInstance().setStyledTextFont(participantCount, false, "#969aae", 12);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HBox.setHgrow(countBox, Priority.ALWAYS);

        countBox.getChildren().add(participantCount);
        participateBox = new VBox();
        VBox.setVgrow(participateBox, Priority.ALWAYS);
        fx_MembersViewPane.setAlignment(Pos.CENTER);
        // The list's width follows the pane's preferred width, and each row binds its minimum
        // width to the list's width in makeParticipateList.
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        VBox.setMargin(participateBox, new Insets(0, 10, 10, 10));
        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        VBox.setMargin(textFieldWithSearch, new Insets(0, 10, 10, 10));
        textFieldWithSearch.setPromptText("group_search_participants");
        textFieldWithSearch.setTextWidth(230);
        textFieldWithSearch.setWithSearch(true);
        textFieldWithSearch.addListener((observable, oldValue, newValue) -> {
            // Only a change between two empty values is skipped. Clearing a non-empty search still
            // rebuilds the full list.
            if (oldValue.isEmpty() && newValue.isEmpty()) return;
            // Rows are created anew here; admin marks and removals made through a row's menu carry
            // over through the admins and removedContacts lists.
            makeParticipateList(lineInfo, participateBox, newValue);

        });
        makeParticipateList(lineInfo, participateBox, "");
        // The count is set once from the first build, "Me" row included, and is not updated by
        // later filtering or removals. With 4 contacts and none removed it reads "5 " plus the
        // group_members text.
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_members"));
        fx_MembersViewPane.getChildren().addAll(textFieldWithSearch, participateBox);
    }


    private void makeParticipateList(LineInfo lineInfo, VBox participateBox, String prefix) {
        // Clears the target box, then adds the "Me" row followed by one row for each remaining
        // matching contact.
        participateBox.getChildren().clear();
        // the current user is always listed first as admin
        ParticipateContact participateContact = new ParticipateContact("Me", true);
        participateBox.getChildren().add(participateContact);
        participateContact.minWidthProperty().bind(participateBox.widthProperty());
        for (ContactInfo contactInfo : lineInfo.getContacts()) {
            // Matching uses ContactInfo equality against the contacts recorded by
            // removeParticipantPane.
            if (removedContacts.contains(contactInfo)) continue;
            if (!prefix.isEmpty()) {
                // Case-insensitive substring test on the contact's toString: prefix "an" matches
                // "Anna" because "anna" contains "an".
                if (!contactInfo.toString().toLowerCase().contains(prefix.toLowerCase())) {
                    continue;
                }
            }
            // The admin flag comes from the shared list, so marks made before a rebuild come back
            // on the new row.
            participateContact = new ParticipateContact(contactInfo, admins.contains(ClientSingleton.getInstance().getUserID(contactInfo)));
            participateBox.getChildren().add(participateContact);
            participateContact.minWidthProperty().bind(participateBox.widthProperty());
        }

    }


    /**
     * Removes the row and records its contact as removed; the member count text is left as it was.
     */
    public void removeParticipantPane(ParticipateContact participateContact) {
        removedContacts.add(participateContact.getContactInfo());
        participateBox.getChildren().remove(participateContact);
    }

    private void onCloseViewer() {
        iOnCloseViewer.onCloseViewer();
    }

    @Override
    public void scrolling() {

    }

    /**
     * Fixes both widths: 300 gives the inner pane exactly 305px and the MyListView exactly 300px.
     */
    public void setMaxWidth(int defaultPanelWidth) {
        fx_vbMainPane.setMaxWidth(defaultPanelWidth + 5);
        fx_vbMainPane.setMinWidth(defaultPanelWidth + 5);
        myListView.setMaxWidth(defaultPanelWidth);
        myListView.setMinWidth(defaultPanelWidth);
    }

    /**
     * One member row: a ContactInfoPane plus a dot-menu button shown on hover, with an optional
     * admin badge after the name.
     */
    private class ParticipateContact extends HBox implements ICallPanesVisibility {
        private final ContactInfoPane contactInfoPane;
        /**
         * Stays null for the "Me" row, whose constructor argument is a String, not a ContactInfo.
         */
        private ContactInfo contactInfo = null;
        /**
         * The badge is created on first need and reused, so demoting and promoting again puts back
         * the same node.
         */
        HBox hbAdmin = null;
        private boolean isAdmin = false;


        private MenuImageButton menuImageButton;
        /**
         * Hover shows the hand cursor, reveals the menu button and applies the rounded highlight.
         */
        private final EventHandler<MouseEvent> enteredEvent = event -> {
            setCursor(Cursor.HAND);
            if (menuImageButton != null) menuImageButton.setVisible(true);
            setStyle(getSelectionStyle());
        };
        private final EventHandler<MouseEvent> exitedEvent = event -> {
            // While the menu is open the highlight stays. It is cleared later through
            // setCallPanesUnVisible.
            if (menuImageButton.isShowing()) return;
            unChecked();
        };


        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private ParticipateContact(Object ci, boolean isAdmin) {
            VBox.setMargin(this, new Insets(2, 0, 2, 0));
            this.isAdmin = isAdmin;
            if (ci instanceof ContactInfo) {
                contactInfo = (ContactInfo) ci;
            }
            addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEvent);
            addEventFilter(MouseEvent.MOUSE_EXITED, exitedEvent);
            setAdmin(isAdmin);
            menuImageButton = new MenuImageButton();
            menuImageButton.setSize(20, 32);
            menuImageButton.setImagePath("buttons/dot_menu.png");
            menuImageButton.setBackgroundColor("#d9e0ef");
            menuImageButton.setVisible(false);
            // Registers this row as the menu button's ICallPanesVisibility, so the button can
            // reach setCallPanesUnVisible below.
            menuImageButton.setICallPanesVisibility(this);
            HBox.setMargin(menuImageButton, new Insets(0, 10, 0, 5));
            menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("group_menu1_"), action -> {
                // The first item toggles. For an admin, removeParticipant with false only demotes;
                // otherwise the contact is promoted.
                if (isAdmin()) {
                    removeParticipant(contactInfo, false);
                } else {
                    addAdmin(contactInfo);
                }

                menuImageButton.hideMenu();
            });
            menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("group_menu2"), action -> {
                // The second item asks for confirmation first. Deletion runs only from the alert's
                // handler and only inside getClientConnector().ifPresent.
                ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_menu4"), ClientSingleton.getInstance().getString("delete"), mouseEvent -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        removeParticipant(contactInfo, true);
                    });
                });
                menuImageButton.hideMenu();
            });
            contactInfoPane = ContactInfoPane.getInstance().setLabel(ci).setWithAvatar(false)
                    .setSelected(false)
                    .setWithState(true)
                    .setItemPaneHeight(32)
                    .setPreventSelection(false);

            // The badge is attached before build, so rows created as admins show it from the
            // start.
            if (isAdmin()) {
                if (hbAdmin == null) hbAdmin = getAdminPane();
                contactInfoPane.setAddAfterText(hbAdmin);
            }
            contactInfoPane.build();

            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);

            getChildren().add(contactInfoPane);
            // Only rows with a contact get the menu, so the "Me" row has no way to be demoted or
            // removed.
            if (contactInfo != null)
                getChildren().add(menuImageButton);
        }


        /**
         * Builds the small pill badge: white "admin" text on the white-label blue, with corner
         * radius 8 and a maximum height of 15.
         */
        private HBox getAdminPane() {
            HBox hbAdmin = new HBox();
            hbAdmin.setMaxHeight(15);
            hbAdmin.setPadding(new Insets(0, 5, 0, 5));
            hbAdmin.setAlignment(Pos.CENTER);
            Label text = new Label("admin");
            text.setTextAlignment(TextAlignment.CENTER);
            final String style = "-fx-text-fill:#ffffff;" +
                    "-fx-font-family: \"Arial\";" +
                    "-fx-font-size: " + 12 + Theme.getFontResolution() + ";" +
                    "-fx-line-height: 1.19;" +
                    "-fx-background-color: transparent;";
            text.setStyle(style);
            hbAdmin.getChildren().add(text);
            HBox.setMargin(text, new Insets(0, 5, 0, 5));
            hbAdmin.setStyle(" -fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";" +
                    "    -fx-border-radius: 8;" +
                    "    -fx-background-radius: 8;");
            return hbAdmin;
        }

        private void addAdmin(ContactInfo contactInfo) {
            // The guard keeps a contact from being added twice to admins or from getting a second
            // badge.
            if (!admins.contains(ClientSingleton.getInstance().getUserID(contactInfo))) {
                if (hbAdmin == null) hbAdmin = getAdminPane();
                contactInfoPane.addAfterText(hbAdmin);
                isAdmin = true;
                admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
            }
        }

        /**
         * With withRemove true, the row leaves the list and its contact is recorded in
         * removedContacts. In both cases admin status is cleared if the contact's ID is in admins.
         */
        private void removeParticipant(ContactInfo contactInfo, boolean withRemove) {
            if (withRemove) {
                Collections.singletonList(contactInfo);
                removeParticipantPane(this);
            }
            // Demotion is keyed on the shared admins list, not on this row's isAdmin field.
            if (admins.contains(ClientSingleton.getInstance().getUserID(contactInfo))) {
                contactInfoPane.removeAddAfterText();
                isAdmin = false;
                admins.remove(ClientSingleton.getInstance().getUserID(contactInfo));
            }

        }

        /**
         * Plain white square background used when the row is not hovered.
         */
        private String getEmptyStyle() {
            return "-fx-background-color: white;" +
                    "    -fx-border-radius: 0;" +
                    "    -fx-background-radius: 0;";
        }

        /**
         * Grey-blue background with radius 15, the same colour as the menu button, used while
         * hovered.
         */
        private String getSelectionStyle() {
            return " -fx-background-color: #d9e0ef;" +
                    "    -fx-border-radius: 15 15 15 15;" +
                    "    -fx-background-radius: 15 15 15 15;";
        }


        @Override
        public void setCallPanesVisible() {

        }

        @Override
        public void setCallPanesUnVisible() {
            // The menu button's callback puts the row back into its unhighlighted state.
            unChecked();
        }

        @Override
        public void switchToFilter() {

        }

        /**
         * Undoes everything enteredEvent did: default cursor, hidden menu button and plain style.
         */
        private void unChecked() {
            setCursor(Cursor.DEFAULT);
            if (menuImageButton != null) menuImageButton.setVisible(false);
            setStyle(getEmptyStyle());
        }


        /**
         * Returns null for the "Me" row.
         */
        public ContactInfo getContactInfo() {
            return contactInfo;
        }
    }
}
