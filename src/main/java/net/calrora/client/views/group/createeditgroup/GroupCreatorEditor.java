/*
 * Builds and runs a popup for creating a group chat or editing an existing one, including a mode
 * that only changes participants. The inherited contacts list sits in the middle. Selecting a
 * contact there calls contactSelected, which adds or removes a ParticipateContact row in the
 * right-hand participant list, and that list is the only source of parties and admins when saving.
 * The save button runs updateGroup when a SessionInfo was supplied and createGroup otherwise; both
 * do their server work on a pool thread through the client connector and close the popup without
 * waiting for it. The left pane with avatar, name and description is built only outside
 * add-participant mode, so its fields stay null there, and all panes must exist before
 * setSessionInfo fills them.
 */
package net.calrora.client.views.group.createeditgroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.contactslist.IContactListChanged;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.contactpane.IOnLoad;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * This object is its own selection, load and list-change listener, registered with the superclass
 * in the constructor, so contact-list events reach the participant pane.
 */
public class GroupCreatorEditor extends ScrolledContactInfosList implements IContactSelected,IOnLoad, IContactListChanged {

    /**
     * Outer row holding the left, middle and right columns; onShow sets its max width and builds
     * the popup around it.
     */
    private final HBox rootPane;
    private  MyLabelButton myLabelButton;
    private  MyPopupWindow myPopupWindow;
    private  VBox participateBox;
    private Label participantCount;
    private  MyListView myListView;
    /**
     * Avatar file to upload. getFile sets it when the chosen file yields an image, and
     * setSessionInfo sets it to the group's current avatar in edit mode; null means no file.
     */
    private  File pictureImagePath;
    /**
     * Side length used for both the width and height of avatar images, so avatars are square
     * before rounding.
     */
    private final int imageWidth = 111;
    private  TextFieldWithSearch groupNameTextField;
    private  MyTextArea fx_taComment;
    /**
     * Group being edited; it is null while creating a new group, which is what makes the save
     * button call createGroup.
     */
    private SessionInfo sessionInfo;


    /**
     * Fills the panes from an existing group. Outside add-participant mode it loads the title,
     * name, description and avatar. In both modes it relabels the button as save, lists every
     * party on the right and selects their panes in the contacts list. It writes into myListView,
     * participateBox and participantCount, so it must run after getRightPane.
     */
    private void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;

        if (!isAddParticipant) {
            myLabel.setText(ClientSingleton.getInstance().getString("group_edit_group"));
            // Remembering the name lets createGroup tell whether the user changed it.
            oldName=sessionInfo.toString();
            groupNameTextField.setText(sessionInfo.toString());
            fx_taComment.setText(sessionInfo.getDescription());
            pictureImagePath = ClientSingleton.getInstance().getClientConnector().get().getAvatar(sessionInfo);
            if (pictureImagePath != null && pictureImagePath.exists()) {
                ClientSingleton.getInstance().removeAvatar(sessionInfo.getSessionId());//if you want to refresh avatar, we should do that beffore get image in chache
                ClientSingleton.getInstance().getImageFromFile(pictureImagePath, imageWidth, imageWidth).ifPresent(image -> {
                    myImageView.setFitHeight(imageWidth);
                    myImageView.setFitWidth(imageWidth);
                    myImageView.setImage(makeRoundedImage(image));
                });
            }
        }
        myLabelButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        List<String> admins = sessionInfo.getAdmins();
        String myID = ClientSingleton.getInstance().getUserId();
        List<ContactInfo> members = sessionInfo.getParties();
        // addContactToList skips anyone already listed by user ID, so members never get two rows.
        for (ContactInfo contactInfo : members) {
            addContactToList(contactInfo);
        }
        // Each pane's id is compared with the members' user IDs; a pane that matches no member
        // keeps its current state.
        for (ContactInfoPane contactInfoPane : super.getContactsList()) {
            String userId = contactInfoPane.getId();
            if (members.stream().map(ContactInfo::getUserID).anyMatch(userId::equals)) {
                contactInfoPane.makeSelected();
            }
        }
        // Counts rows in participateBox; for example, three members give "3 " followed by the
        // localized participants word.
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_participants"));
    }

    /**
     * Plain create mode, with no group and no preset contact.
     */
    public GroupCreatorEditor() {
        this(null, false, null);
    }

    /**
     * Starts a new group around one contact. The count is refreshed afterwards because the main
     * constructor may have added that contact, and any exception from that refresh is ignored.
     */
    public GroupCreatorEditor(ContactInfo contactInfo) {
        this(null, false, contactInfo);
        try {
            participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_participants"));

        } catch (Exception e) {
        }
    }

    /**
     * Edits the given group. With isAddParticipant true, the left pane is left out and only
     * participants change.
     */
    public GroupCreatorEditor(SessionInfo sessionInfo, boolean isAddParticipant) {
        this(sessionInfo, isAddParticipant, null);
    }
    /**
     * Contact the editor was opened for, or null. ParticipateContact uses it to hide the remove
     * button for that contact in add-participant mode.
     */
    private final ContactInfo contactInfo;

    private ContactInfo getContactInfo() {
        return contactInfo;
    }


    /**
     * Order matters here. Field initializers have already run when the body starts, so panelsWidth
     * is 530 before it is reduced. The three columns are built before the session or contact is
     * applied, because those steps write into them.
     */
    public GroupCreatorEditor(SessionInfo sessionInfo, boolean isAddParticipant, ContactInfo contactInfo) {
        super(new ArrayList<>());
        this.isAddParticipant = isAddParticipant;
        this.contactInfo = contactInfo;
        if (isAddParticipant) {
            // For example, 530 - 240 leaves 290 when no left pane is shown; onShow then subtracts
            // another 60.
            panelsWidth -= leftPanelWidth;
        }
        setWithMinusImage(false);
        setColumnCount(2);
        setItemOnList(12);
        setWithSearchImage(true);

        rootPane = getRootPane();
        bindPane(rootPane);
        setMaxPaneHeight(545);
        super.setIChildContactSelected(this);
        super.setIContactListChanged(this);
        super.setIOnLoad(this);
        super.setShowOnlyUsers(1);
        super.populateLists();


        // getLeftPane also creates myLabel, groupNameTextField and fx_taComment, so in
        // add-participant mode those stay null.
        if (!isAddParticipant) {
            rootPane.getChildren().add(getLeftPane());
        }


        VBox vBox = new VBox();

        Pane searchBox = getHeaderLine(null);
        VBox.setMargin(searchBox, new Insets(0, 0, 10, 0));

        // Without a left pane, the middle column drops its left border.
        if (!isAddParticipant) {
            vBox.setStyle("-fx-border-width: 0 1 0 1; -fx-border-insets: 0 1 0 1;-fx-border-color:  #d9e0ef");
            vBox.setPadding(new Insets(0, 0, 0, 5));
        } else {
            vBox.setStyle("-fx-border-width: 0 1 0 0; -fx-border-insets: 0 1 0 0;-fx-border-color:  #d9e0ef");
        }
        vBox.getChildren().addAll(searchBox, initComponents());


        rootPane.getChildren().add(vBox);
        rootPane.getChildren().add(getRightPane());

        searchBox.setMinWidth(getMaxPaneWidth());

        // The contact branch below is a separate if, so when both a session and a contact are
        // given, both are applied.
        if (sessionInfo != null) {
            setSessionInfo(sessionInfo);
        } if (contactInfo != null) {
            // The name field exists only outside add-participant mode. The contact's name becomes
            // both the default group name and oldName, so saving it unedited makes createGroup
            // send a null name.
            if(groupNameTextField!=null) {
                oldName = contactInfo.toString();
                groupNameTextField.setText(contactInfo.toString());
            }
            // If no pane in the contacts list could be selected for this contact, it is put on the
            // participant list directly.
            if (!super.selectContactInfoPane(contactInfo)) {
                addContactToList(contactInfo);
            }
        }
    }

    /**
     * Adds a participant row unless a row with the same user ID exists. The loop keeps only the
     * latest comparison, which is why it must break at the first match. The admin flag comes from
     * isGroupAdmin with the current sessionInfo, which is null while creating.
     */
    private void addContactToList(ContactInfo contactInfo) {
        Boolean hasContactInfo = false;
        ObservableList list = myListView.getChildrenPanes();
        for (int i = 0; i < list.size(); i++) {
                ParticipateContact participateContact = (ParticipateContact) list.get(i);
                ContactInfo participateContactInfo = participateContact.getContactInfo();
                hasContactInfo = ClientSingleton.getInstance().getUserID(participateContactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo));
            if (hasContactInfo) {
                break;
            }
        }
        if (!hasContactInfo) {
            ParticipateContact participateContact = new ParticipateContact(contactInfo, ClientSingleton.getInstance().isGroupAdmin(sessionInfo, contactInfo));
            // Set after construction, this 5-pixel margin replaces the 3-pixel one the row may
            // have set on itself.
            VBox.setMargin(participateContact, new Insets(5, 0, 5, 0));
            myListView.add(participateContact);
        }
    }

    /**
     * Name shown when the editor opened (the session or contact name); empty otherwise.
     */
    private String oldName = "";

    /**
     * Checks the name on the FX thread and shows a loading pane. A pool thread then collects
     * parties and admins from the participant rows and creates the session. If admins, a
     * description or an avatar were given, it pushes one follow-up update. The popup is hidden
     * right after the task is queued, not when it finishes.
     */
    private void createGroup() {
        // The AtomicReference lets the pool-thread lambda replace the name while the local
        // variable stays effectively final.
        AtomicReference<String> name = new AtomicReference<>(groupNameTextField.getText());

        if (name.get().isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        // AtomicReference's toString yields its current value, so the message shows the typed
        // name.
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " + name);
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> parties = new ArrayList<>();
            List<String> admins = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = (ParticipateContact) node;
                ContactInfo contactInfo = participateContact.getContactInfo();
                parties.add(contactInfo);
                if(participateContact.isAdmin()){
                    admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "Session parties  " + parties);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
            {
                try {
                    ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
                    // An unchanged preset name is sent as null. For example, a field still holding
                    // the contact's name it was opened with passes null instead of that name.
                    if(!name.get().isEmpty()&&name.get().equals(oldName)){
name.set(null);
                    }
                    SessionInfo sessionInfo = clientConnector.createSession(parties, name.get(), 3);
                    ClientSingleton.toLog(getClass().getSimpleName(), "Session created  " + sessionInfo);
                    boolean needToUpdate = false;

                    if(!admins.isEmpty()){
                        sessionInfo.setAdmins(admins);
                        needToUpdate=true;
                    }
                    if (!fx_taComment.getText().isEmpty()) {
                        sessionInfo.setDescription(fx_taComment.getText());
                        needToUpdate = true;
                    }
                    if (pictureImagePath != null && pictureImagePath.exists()) {
                        clientConnector.setAvatar(sessionInfo, pictureImagePath);
                        needToUpdate = true;
                    }
                    if (needToUpdate) {
                        Thread.sleep(100);
                        // If no admin was marked, the current user's ID becomes the only admin
                        // before the update is sent.
                        if(admins.isEmpty()) {
                            String currentUser = clientConnector.getUserId();
                            admins.add(currentUser);
                            sessionInfo.setAdmins(admins);
                        }
                        // One update carries all three changes, sent with -1 and an empty set; the
                        // last argument is true whenever a file was picked.
                        clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), pictureImagePath!=null);
                    }
                } catch (Exception e) {
                    // Failures are printed and shown to the user as an alert with the exception
                    // message.
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            });
        });
        hide();
    }


    /**
     * Works out which participants to add and remove relative to sessionInfo's parties, and sends
     * each set in its own updateSession call (1 for additions, 2 for removals). For example,
     * parties [A, B, C] and rows [A, C, D] give add [D] and remove [B].
     */
    private void updateMembers() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionMembers getSelectedIds()=" + participateBox.getChildren());
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("updating_chat"));
        MyThreadPoolManager.getInstance().execute(() -> {

            List<ContactInfo> checked = new ArrayList<>();
            List<String> admins = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact = (ParticipateContact) node;
                ContactInfo contactInfo = participateContact.getContactInfo();
                checked.add(contactInfo);
                if (participateContact.isAdmin()) {
                    admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "sessionInfo.getParties()=" + sessionInfo.getParties());
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "checked=" + checked);
            sessionInfo.setAdmins(admins);
            List<ContactInfo> add = new ArrayList<>();
            List<ContactInfo> remove = new ArrayList<>();
            // With no participant rows, the task ends before any request is sent.
            if (checked.isEmpty()) {
                return;
            }
            for (Object item : checked) {
                if (item instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) item;
                    if (!sessionInfo.getParties().contains(contactInfo)) {
                        add.add(contactInfo);
                    }
                }
            }

            // The first party is compared by user ID and skipped, so it never lands in the remove
            // set even if its row was removed.
            ContactInfo firstContact = null;
            if (!sessionInfo.getParties().isEmpty()) {
                firstContact = sessionInfo.getParties().get(0);
            }
            for (ContactInfo contactInfo : sessionInfo.getParties()) {
                if (firstContact != null
                        && ClientSingleton.getInstance().getUserID(contactInfo).equals(
                        ClientSingleton.getInstance().getUserID(firstContact))) {
                    continue;
                }
                // This check and the addition check use ContactInfo equality, unlike the user-ID
                // comparison used for the first party.
                if (!checked.contains(contactInfo)) {
                    remove.add(contactInfo);
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "add members=" + add);
            if (!add.isEmpty()) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 1, new HashSet<>(add), sessionInfo.hasAvatar());
                    } catch (Exception e) {
                        ClientSingleton.getInstance().removeLoadingPane();
                        e.printStackTrace();
                    }
                });
            }
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "remove members=" + remove);
            if (!remove.isEmpty()) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 2, new HashSet<>(remove), sessionInfo.hasAvatar());
                    } catch (Exception e) {
                        ClientSingleton.getInstance().removeLoadingPane();
                        e.printStackTrace();
                    }
                });
            }
            sessionInfo.setAdmins(admins);
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "sessionInfo=" + sessionInfo);
        });
        // The flag is set once the task is queued, before the server has answered.
        isUpdated=true;

    }


    /**
     * Saves the edited group: name, description, admins, avatar flag and the full party list go
     * out in one updateSession call with 0. In add-participant mode the name field and text area
     * are null, so the current session name is reused and the description is left as it is.
     */
    private void updateGroup() {
        String name = groupNameTextField==null? sessionInfo.toString():groupNameTextField.getText();
        if (name.isEmpty()) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_warning"));
            return;
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "Updating session sessionInfo=" + sessionInfo+
                " getDialogType()="+sessionInfo.getDialogType());
        MyThreadPoolManager.getInstance().execute(() -> {

            List<ContactInfo> parties = new ArrayList<>();
            List<String> admins = new ArrayList<>();
            for (Node node : participateBox.getChildren()) {
                ParticipateContact participateContact=(ParticipateContact) node;
                ContactInfo contactInfo = participateContact.getContactInfo();
                // Qualifying contacts go to the front in reverse row order, since each is inserted
                // at index 0. Rows X then Y both qualifying give [Y, X].
                if (contactInfo.getStatus() == 4 && contactInfo.getState() == -1) {
                // make greate priority
                    parties.add(0, contactInfo);
                } else {
                    parties.add(contactInfo);
                }
                if (participateContact.isAdmin()) {
                    admins.add(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "updateGroup hash:"+sessionInfo.hashCode()+" sessionInfo=" + sessionInfo +
                                    " sessionInfo.getName()="+sessionInfo.getName()+" new name="+name+" parties=" + parties +
                                    " admin=" + admins);
                    boolean hasAvatar = false;
                    // Add-participant mode keeps whatever avatar the session has. Otherwise an
                    // existing picked or current avatar file is uploaded first and flagged.
                    if(this.isAddParticipant){
                        hasAvatar=sessionInfo.hasAvatar();
                    }else if (pictureImagePath != null && pictureImagePath.exists()) {
                        hasAvatar = true;
                        clientConnector.setAvatar(sessionInfo, pictureImagePath);
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "pictureImagePath=" + pictureImagePath);
                    if(!this.isAddParticipant) {
                        // setName runs only when the name actually differs.
                        if (!name.equals(sessionInfo.getName()))
                            sessionInfo.setName(name);
                    }
                    // An empty text area still overwrites the description with an empty string.
                    if(fx_taComment!=null) {
                        sessionInfo.setDescription(fx_taComment.getText());
                    }
                    sessionInfo.setAdmins(admins);
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "after hash:"+sessionInfo.hashCode()+" sessionInfo=" + sessionInfo +
                                    " sessionInfo.getName()="+sessionInfo.getName());
                    ClientSingleton.toLog(getClass().getSimpleName(), "done");

                    clientConnector.updateSession(sessionInfo, 0, parties, hasAvatar);

                } catch (Exception e) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            });
        });
        // As in createGroup, the popup closes without waiting for the background task.
        isUpdated=true;
        hide();

    }


    /**
     * Title label. It is null in add-participant mode, which onShow checks before registering
     * motion listeners on it.
     */
    private  Label myLabel;

    /**
     * Builds the left column: a title, a round avatar preview with an upload link, the group name
     * field and the description area, sized from leftPanelWidth. It also assigns myLabel,
     * myImageView, groupNameTextField and fx_taComment, which other methods read later.
     */
    public VBox getLeftPane() {
        VBox vBox = new VBox();
        HBox.setMargin(vBox, new Insets(0, 20, 0, 20));
        myLabel = new Label();
        myLabel.prefWidthProperty().bind(vBox.prefWidthProperty());
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setText(ClientSingleton.getInstance().getString("group_create_group"));
        VBox.setMargin(myLabel, new Insets(0, 0, 10, 0));
        vBox.getChildren().add(myLabel);


        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.prefWidthProperty().bind(vBox.prefWidthProperty());
        VBox.setMargin(hBox, new Insets(10d, 0, 10d, 0));
        vBox.getChildren().add(hBox);


        myImageView = new ImageView();
        ClientSingleton.getInstance().setMouseCursor(myImageView);

        ClientSingleton.getInstance().setImageToImageView(myImageView, "group/info_ava_default.png");
        myImageView.setFitHeight(imageWidth);
        myImageView.setFitWidth(imageWidth);
        hBox.getChildren().add(myImageView);


        Label uploadLabel = new Label();
        uploadLabel.prefWidthProperty().bind(vBox.prefWidthProperty());
        uploadLabel.setAlignment(Pos.CENTER);
        uploadLabel.setText(ClientSingleton.getInstance().getString("group_upload_image"));
        VBox.setMargin(uploadLabel, new Insets(6, 0, 20, 0));
        vBox.getChildren().add(uploadLabel);
        ClientSingleton.getInstance().setMouseCursor(uploadLabel);
        // Clicking the upload text opens the file chooser. When no image comes back, the current
        // preview stays.
        uploadLabel.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            Image writableImage = getFile();
            if (writableImage != null) {
                myImageView.setFitHeight(imageWidth);
                myImageView.setFitWidth(imageWidth);
                myImageView.setImage(writableImage);
            }
        });


        groupNameTextField = new TextFieldWithSearch();
        groupNameTextField.setTextWidth(leftPanelWidth);
        groupNameTextField.setPromptText("group_group_name");
        groupNameTextField.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        groupNameTextField.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        groupNameTextField.setPadding(new Insets(0, 0, 0, 10));
        VBox.setMargin(groupNameTextField, new Insets(0, 0, 15, 0));
        vBox.getChildren().add(groupNameTextField);


        HBox taBox = new HBox();
        taBox.setMinHeight(200);
        taBox.setPrefWidth(leftPanelWidth);
        taBox.setMinWidth(leftPanelWidth);
        taBox.prefWidthProperty().bind(vBox.prefWidthProperty());

        fx_taComment = new MyTextArea("", taBox, false);
        HBox.setMargin(fx_taComment, new Insets(10d, 10d, 20, 10d));
        taBox.getChildren().add(fx_taComment);
        fx_taComment.prefWidthProperty().bind(vBox.prefWidthProperty());
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("group_group_description"));
        fx_taComment.setMinHeight(180);
        fx_taComment.setWhiteBackground();
        fx_taComment.setEditable(true);
        // The %s here receives the theme's base color through formatedString below.
        String style = " -fx-background-color: %s;-fx-padding:  5;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                " -fx-control-inner-background: #f1f2f5;" +
                "    -fx-border-radius: " + Constants.TEXT_FIELD_RADIUS + ";" +
                "    -fx-background-radius: " + Constants.TEXT_FIELD_RADIUS + ";";

        String color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        taBox.setStyle(Theme.getInstance().formatedString(style, color));
        vBox.getChildren().add(taBox);

        vBox.setPrefWidth(leftPanelWidth);
        vBox.setMinWidth(leftPanelWidth);
        Theme.getInstance().applyTo(Constants.TITLE_TEXT_FILL, myLabel);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, uploadLabel);

        return vBox;
    }


    /**
     * Extra width added to the list width in onShow; the constructor reduces it by leftPanelWidth
     * in add-participant mode.
     */
    private  int panelsWidth = 530;
    private  final int leftPanelWidth = 240;
    private  ImageView myImageView;
    private boolean isAddParticipant = false;
    /**
     * Set to true once an update is queued; show returns it.
     */
    private boolean isUpdated=false;

    /**
     * Header row holding the participant count and close button; onShow also registers popup
     * motion listeners on it.
     */
    private  HBox closeBox;

    /**
     * Builds the right column: a header with the count and close button, a scrollable participant
     * list whose content is participateBox, and the action button. The button reads sessionInfo at
     * click time, so it updates an existing group and creates one otherwise.
     */
    private VBox getRightPane() {

        int width = 215;
        VBox vBox = new VBox();
        closeBox = new HBox();



        VBox.setVgrow(closeBox, Priority.ALWAYS);
        VBox.setMargin(closeBox, new Insets(0, 0, 15, 0));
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
        closeImageButton.addMouseEventHandler(event -> hide());
        closeBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();

        myListView = new MyListView();
        participateBox = new VBox();
        myListView.setContent(participateBox, null);
        VBox.setMargin(myListView, new Insets(0, 0, 0, 10));
        vBox.getChildren().add(myListView);
        vBox.setAlignment(Pos.CENTER);
        VBox.setVgrow(myListView, Priority.ALWAYS);


        // The button starts labelled as create; setSessionInfo relabels it as save in edit mode.
        myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("group_create_group"), 32);

        myLabelButton.prefWidthProperty().bind(vBox.prefWidthProperty());
        vBox.getChildren().add(myLabelButton);
        myLabelButton.addMouseEventHandler(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "isAddParticipant=" + isAddParticipant + " sessionInfo=" + sessionInfo);
            if (sessionInfo != null) {
                updateGroup();
            } else {
                createGroup();
            }
        });
        VBox.setMargin(myLabelButton, new Insets(10, 0, 0d, 0d));

        vBox.setPrefWidth(width);
        vBox.setMinWidth(width);

        closeBox.setPrefWidth(width);
        closeBox.setMinWidth(width);
        participateBox.setPrefWidth(width);
        participateBox.setMinWidth(width);
        // The list is 10 pixels wider than its content, for example 225 for the 215-pixel row box.
        myListView.setPrefWidth(width + 10);
        myListView.setMinWidth(width + 10);

        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);
        return vBox;
    }

    /**
     * Queues onShow on the FX thread and returns isUpdated as it stands at the call, before the
     * popup appears. A save made later does not change the value already returned.
     */
    public boolean show() {

        ClientSingleton.getInstance().runLater(this::onShow);

        return isUpdated;
    }

    private void onShow() {
        // In create mode the max width is the list width plus 530. In add-participant mode
        // panelsWidth is 290 and 240 / 4 = 60 is subtracted, giving the list width plus 230.
        rootPane.setMaxWidth(getMaxPaneWidth() + panelsWidth - (isAddParticipant ? leftPanelWidth / 4 : 0));
        myPopupWindow = MyPopupWindow.getNewInstance(rootPane).
                initMotionListeners(closeBox);
        if (myLabel != null) {
            myPopupWindow.initMotionListeners(myLabel);
        }
        myPopupWindow.showInCenter();

    }

    /**
     * Runs on the FX thread and uses myPopupWindow, which is assigned only in onShow, then calls
     * the superclass close handler.
     */
    public void hide() {
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow.hide();
            super.onClose();
        });
    }

    /**
     * Outer container with a rounded white background and drop shadow, padded 20 pixels top and
     * bottom and 10 at the sides.
     */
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
     * Mirrors a selection change in the contacts list onto the participant list. Selecting adds a
     * row with no duplicates, and deselecting removes the row by user ID; the count is refreshed
     * either way.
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

    @Override
    public void listUpdated() {
        if (sessionInfo != null) {
            List<ContactInfo> members = sessionInfo.getParties();
            for (ContactInfoPane contactInfoPane : super.getContactsList()) {
                String userId = contactInfoPane.getId();
                // A pane is skipped when no member has its ID. Every other pane is selected.
                if (!members.stream().map(ContactInfo::getUserID).anyMatch(userId::equals)) {
                    continue;
                }
                contactInfoPane.makeSelected();
            }
        }
    }

    @Override
    public void contactListChanged() {
        ObservableList list = myListView.getChildrenPanes();
        // mark every participant's pane in the contacts list as selected
        for (int i = 0; i < list.size(); i++) {
            ParticipateContact participateContact = (ParticipateContact) list.get(i);
            ContactInfo contactInfo = participateContact.getContactInfo();
            // When the contact has no user ID, the string form of its hashCode is matched instead.
            // Panes already selected are left alone.
            getContactsList().stream().filter(
                    contactInfoPane -> contactInfoPane.getId().equals(ClientSingleton.getInstance().getUserID(contactInfo) == null ?
                            String.valueOf(contactInfo.hashCode()) :
                            ClientSingleton.getInstance().getUserID(contactInfo)) && !contactInfoPane.isSelected()).findAny().ifPresent(contactInfoPane -> {
                contactInfoPane.makeSelected();
            });
        }
    }


    /**
     * One row in the participant list: a compact contact pane, an optional admin toggle and an
     * optional remove button. createGroup and updateGroup read isAdmin when building the admin
     * list.
     */
    private class ParticipateContact extends HBox {
        private boolean isAdmin = false;

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private void setContactInfo(ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
        }

        private ContactInfo contactInfo;

        public ContactInfo getContactInfo() {
            return contactInfo;
        }

        private ParticipateContact(ContactInfo contactInfo) {

            this(contactInfo, false);

        }

        /**
         * The admin toggle appears only for contacts with a non-empty name and a state other than
         * -1. Clicking it flips isAdmin and restyles it, unless isGroupWithAllAdmins holds for the
         * session.
         */
        private ParticipateContact(ContactInfo contactInfo, boolean isAdmin) {
            setContactInfo(contactInfo);
            setAdmin(isAdmin);


            ContactInfoPane contactInfoPane = ContactInfoPane.getInstance().setDefaultTextFontColor("#646a7e").
                    setDefaultSelectColor("#f1f2f5").setLabel(contactInfo).setWithAvatar(false).setSelected(true).setWithState(false)
                    .setPreventSelection(false).build();
            // Binding both min and max width to participateBox keeps every row exactly as wide as
            // the list.
            contactInfoPane.maxWidthProperty().bind(participateBox.widthProperty());
            contactInfoPane.minWidthProperty().bind(participateBox.widthProperty());
            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);
            setAlignment(Pos.CENTER);
            setStyle(" -fx-background-color:" + ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR) +
                    ";-fx-border-radius: " + Constants.TAB_SELECTED_CELL_RADIUS + ";-fx-background-radius: " + Constants.TAB_SELECTED_CELL_RADIUS + ";");
            getChildren().add(contactInfoPane);

            HBox hBox = new HBox();
            HBox.setMargin(hBox, new Insets(2, 2, 2, 2));
            hBox.setAlignment(Pos.CENTER);
            HBox.setHgrow(hBox, Priority.ALWAYS);
            if (contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                if (contactInfo.getState() != -1) {

                    Text text = new Text("admin");
                    setAdminTextColor(text);
                    hBox.getChildren().add(text);
                    hBox.setStyle(getSelectionStyle(isAdmin()));

                    contactInfoPane.getChildren().add(hBox);


                    VBox.setMargin(this, new Insets(3, 0, 3, 0));

                    hBox.setPadding(new Insets(0, 5, 0, 5));

                    // In this branch the row's node id becomes the contact's user ID.
                    setId(ClientSingleton.getInstance().getUserID(contactInfo));
                    ClientSingleton.getInstance().setMouseCursor(text);
                    if (!ClientSingleton.getInstance().isGroupWithAllAdmins(sessionInfo)) {
                        // A MOUSE_PRESSED filter toggles on press, before the event reaches the
                        // text's own handlers.
                        text.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                            setAdmin(!isAdmin());
                            setAdminTextColor( text);
                            hBox.setStyle(getSelectionStyle(isAdmin()));
                        });
                    }
                }
            }

            // The remove button is left out in two cases. The first is add-participant mode when
            // this row's user ID equals the editor's contact. The second is when
            // isGroupWithAllAdmins holds and the contact is external.
            if ((!isAddParticipant || GroupCreatorEditor.this.getContactInfo() == null ||
                    !(ClientSingleton.getInstance().getUserID(GroupCreatorEditor.this.getContactInfo()).equals(
                            ClientSingleton.getInstance().getUserID(contactInfo)))) &&
                    !(ClientSingleton.getInstance().isGroupWithAllAdmins(sessionInfo) && ClientSingleton.getInstance().isExternalContact(contactInfo))) {

                ImageButton myImageView = new ImageButton();
                ClientSingleton.getInstance().setMouseCursor(myImageView);
                myImageView.setSize(15, 15);
                myImageView.setImagePath("profiles/profile_minus.png");
                myImageView.setBackgroundColor("transparent");
                // Removing deselects the contact's pane in the contacts list and removes this row
                // by its hashCode.
                myImageView.setOnMouseClickedEvent(event -> {
                    unselectContactInfoPane(contactInfo);
                    myListView.removeItemByHash(hashCode());
                });
                HBox.setMargin(myImageView, new Insets(0, 5, 0, 5));
                contactInfoPane.getChildren().add(myImageView);

            }

        }

        /**
         * White text on an admin row and grey otherwise; errors while setting the font are only
         * printed.
         */
        private void setAdminTextColor(Text text){
            try {
                ClientSingleton.getInstance().setStyledTextFont(text, false,(isAdmin ? "#ffffff" : "#969aae"), 12);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



        /**
         * Admin rows get the white-label blue background; other rows get the second base color.
         */
        private String getSelectionStyle(boolean isAdmin){
         return " -fx-background-color:" + (isAdmin ? WhiteLabels.getCustomBlueColor() + ";" : ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR)) + "    -fx-border-radius: " + Constants.TAB_SELECTED_CELL_RADIUS + ";" +
                        "    -fx-background-radius: " + Constants.TAB_SELECTED_CELL_RADIUS + ";";
        }

        /**
         * Overloads rather than overrides Object.equals, so it runs only when called with a
         * ContactInfo argument; it compares user IDs.
         */
        public boolean equals(ContactInfo contactInfo_) {
            return ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo_));
        }
    }

    /**
     * Opens a file chooser in the user's home directory, owned by the main window.
     * pictureImagePath changes only when the file yields an image, and the result is that image
     * cropped round, or null.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, imageWidth, imageWidth);

        if (writableImage.isPresent()) {
            pictureImagePath = file;
        }
        return writableImage.map(this::makeRoundedImage).orElse(null);
    }

    /**
     * Draws the image into a 111 by 111 view and clips it with a rectangle whose arcs equal its
     * sides, which rounds it into a circle. A snapshot on a transparent fill keeps the cut-away
     * corners see-through.
     */
    private Image makeRoundedImage(Image writableImage) {
        ImageView fx_ivImageViewer = new ImageView();
        fx_ivImageViewer.setFitWidth(imageWidth);
        fx_ivImageViewer.setFitHeight(imageWidth);
        fx_ivImageViewer.setImage(writableImage);
        // setup a clip to apply rounded corners to the imageView
        Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        int ARC_WIDTH = 111;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 111;
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);
        // snapshot the rounded image
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        return fx_ivImageViewer.snapshot(parameters, null);
    }


}
