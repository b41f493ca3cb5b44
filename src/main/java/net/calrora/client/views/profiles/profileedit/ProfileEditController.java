/*
 * Builds and drives a JavaFX editor for one contact's profile. The constructors load an FXML
 * layout with this object as its controller, style it, and add a save bar. initProfileViewer then
 * fills the name, position, company, phone, email, other, tags, About and favourite controls from
 * a ContactInfo. Each read and write picks one side of the contact: user details and tags when the
 * contact's user ID equals the connector's user ID, custom details and tags otherwise. The save
 * button runs update on a pool thread, which clears that side's details, rebuilds them from the
 * editor's rows and text areas, sends the contact through the connector, and then runs the close
 * action. update reads contactInfo and the text areas that initProfileViewer creates, so
 * initProfileViewer must have run before the first save.
 */
package net.calrora.client.views.profiles.profileedit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.AddImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.SwitchImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.profiles.listener.AddDataListener;
import net.calrora.client.views.profiles.listener.ArrowClickedListener;
import net.calrora.client.views.profiles.listener.IArrowClickedAction;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.util.RedirectionException;

/**
 * Also serves as the IArrowClickedAction handed to every section's ArrowClickedListener, giving
 * those listeners a string-keyed store of pane lists.
 */
public class ProfileEditController implements IArrowClickedAction {

    private IOnCloseViewer iOnCloseViewer;
    private MyAction closeAction;
    /**
     * Cache behind addNodesListToCache and getNodesListFromCache; a second put under the same key
     * replaces the earlier list, and an unknown key reads back as null.
     */
    private final Map<String, List<Pane>> mapDetails = new HashMap<>();
    private final ResourceBundle resourceBundle;

    @FXML
    private Pane fx_AvatarViewPane;
    @FXML
    private Pane fx_PhoneViewPane;
    @FXML
    private Pane fx_EmailViewPane;
    @FXML
    private Pane fx_TagViewPane;
    @FXML
    private Pane fx_OtherViewPane;
    @FXML
    private Pane fx_NoteViewPane;

    private ContactInfo contactInfo;
    /**
     * Set only when a chosen file decodes into an image, and reset to null by initProfileViewer; a
     * non-null value makes update upload the avatar and pass true to setUserInfo or
     * setContactInfo.
     */
    private File pictureImagePath;
    private MyTextArea tagsTextArea;
    private MyTextArea descriptionTextArea;
    /**
     * Favourite state when the contact was loaded; the star button's image order is chosen from
     * it, so update needs it to read the selected index correctly.
     */
    private boolean wasFavorite;
    private SessionInfo sessionInfo;
    /**
     * Bar holding the save button, appended as the last child of the main pane in init.
     */
    private HBox saveBox;

    @FXML
    private StackPane fx_spAvatarImage;
    private AvatarPane avatarPane;

    @FXML
    private VBox fx_scrollMainPane;
    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private SwitchImageButton fx_ivFavorite;
    @FXML
    private Label fx_ContactName;
    @FXML
    private  TextField fx_tfContactName;
    @FXML
    private Label fx_GroupName;
    @FXML
    private Label fx_Company;
    @FXML
    private  TextField fx_tfCompany;
    @FXML
    private  TextField fx_tfGroupName;
    @FXML
    private ImageView fx_PhoneImage;
    @FXML
    private ArrowImageButton fx_PhoneArrowImage;
    @FXML
    private Label fx_PhoneTitle;
    @FXML
    private Label fx_AddPhone;
    @FXML
    private AddImageButton fx_AddPhoneImage;
    @FXML
    private VBox fx_PhoneData;
    @FXML
    private ImageView fx_EmailImage;
    @FXML
    private ArrowImageButton fx_EmailArrowImage;
    @FXML
    private Label fx_EmailTitle;
    @FXML
    private Label fx_AddEmail;
    @FXML
    private AddImageButton fx_AddEmailImage;
    @FXML
    private VBox fx_EmailData;
    @FXML
    private ImageView fx_OtherImage;
    @FXML
    private ArrowImageButton fx_OtherArrowImage;
    @FXML
    private Label fx_OtherTitle;
    @FXML
    private Label fx_AddOther;
    @FXML
    private AddImageButton fx_AddOtherImage;
    @FXML
    private VBox fx_OtherData;
    @FXML
    private ImageView fx_TagImage;
    @FXML
    private ArrowImageButton fx_TagArrowImage;
    @FXML
    private Label fx_TagTitle;
    @FXML
    private VBox fx_TagData;
    @FXML
    private ImageView fx_NoteImage;
    @FXML
    private ArrowImageButton fx_NoteArrowImage;
    @FXML
    private Label fx_NoteTitle;
    @FXML
    private VBox fx_NoteData;

    @FXML
    private VBox fx_vbProfilePane;

    @FXML
    private StackPane fx_StackPane;
    @FXML
    private ScrollPane fx_ScrollPane;

    public void setCloseAction(MyAction closeAction) {
        this.closeAction = closeAction;
    }

    /**
     * After a successful save, setContactInfo reopens the editor through the given viewer.
     */
    public ProfileEditController(ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.resourceBundle = resourceBundle;
        init(resourceBundle);
    }

    /**
     * iOnCloseViewer stays null here, so a save does not reopen the editor; this variant also
     * gives the save bar a transparent background and a bottom margin, removes the favourite star
     * from the avatar stack, and replaces the picker handler that init installed on the avatar
     * with null.
     */
    public ProfileEditController(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        init(resourceBundle);
        VBox.setMargin(saveBox, new Insets(0, 0, 5, 0));
        String style = "-fx-background-color: transparent;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";";

        saveBox.setStyle(style);
        // The star is only detached from the scene; update still reads its selected index.
        fx_spAvatarImage.getChildren().remove(fx_ivFavorite);
        avatarPane.setMouseListeners(null);

    }

    private void init(ResourceBundle resourceBundle) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/profileeditor.fxml"));
        loader.setResources(resourceBundle);
        loader.setController(this);

        try {
            fx_scrollMainPane = loader.load();
            loader.setController(this);
            // Must come after load, because initComponents works on the injected fields.
            initComponents();
            saveBox = new HBox();
            saveBox.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            saveBox.setAlignment(Pos.CENTER);
            String style = "-fx-background-color: %s;" +
                    "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                    "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";";
            // The %s in the style is replaced with the SECOND_BASE_COLOR value by formatedString.
            saveBox.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR)));

            MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("save"), 30);
            myLabelButton.setButtonWidth(-1);
            myLabelButton.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            HBox.setMargin(myLabelButton, new Insets(5, 5, 10, 5));
            // An empty name shows an alert and saves nothing. isEmpty does not trim, so a name of
            // a single space passes and is saved.
            myLabelButton.addMouseEventHandler(event -> {
                if (fx_tfContactName.getText().isEmpty()) {
                    ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("enter_contact_name"));
                } else {
                    update();
                }
            });

            saveBox.getChildren().add(myLabelButton);
            fx_scrollMainPane.getChildren().add(saveBox);

            fx_StackPane.setAlignment(Pos.CENTER);
            // Created before any contact is set; initProfileViewer hands it the contact and
            // re-attaches this same pane.
            avatarPane = AvatarPane.getInstance(contactInfo, 65, 36, true);
            // Clicking the avatar opens a file chooser; getFile records the file, and the decoded
            // image replaces the preview only when decoding succeeded.
            avatarPane.setMouseListeners(event -> {
                Image writableImage = getFile();
                if (writableImage != null) avatarPane.setImageView(writableImage);
            });

            fx_StackPane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
            fx_StackPane.prefHeightProperty().bind(fx_scrollMainPane.heightProperty());

            fx_ScrollPane.prefWidthProperty().bind(fx_StackPane.widthProperty());
            fx_ScrollPane.prefHeightProperty().bind(fx_StackPane.heightProperty());

            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_scrollMainPane, true);

            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_PhoneViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_EmailViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_TagViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_OtherViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_NoteViewPane);

            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_ContactName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_GroupName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Company);

            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_ScrollPane);

            setTextFieldStyle(fx_tfContactName);
            setTextFieldStyle(fx_tfGroupName);
            setTextFieldStyle(fx_tfCompany);

            fx_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTextFieldFocus() {
        // Schedules the focus request 500 ms later on the GUI thread instead of requesting it
        // immediately.
        TimerExecutor.getInstance().setMyAction(() -> fx_tfContactName.requestFocus()).startWithDelayInGUIThread(500);
    }

    /**
     * Loads a contact into every control and can be called again for another contact. Clearing
     * pictureImagePath keeps an image picked for an earlier contact from being uploaded with this
     * one. When isNotShowContactName is true the name field is not written, so it keeps whatever
     * text it already held.
     */
    public void initProfileViewer(ContactInfo contactInfo, boolean isNotShowContactName, SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "initProfileViewer contactInfo=" + contactInfo);
        this.contactInfo = contactInfo;
        this.sessionInfo = sessionInfo;
        pictureImagePath = null;

        fx_ContactName.setText(ClientSingleton.getInstance().getString("contacts_name"));

        if (!isNotShowContactName) fx_tfContactName.setText(contactInfo.toString());

        fx_AddPhone.setText(ClientSingleton.getInstance().getString("profile_add_phone"));
        fx_AddEmail.setText(ClientSingleton.getInstance().getString("profile_add_email"));
        fx_AddOther.setText(ClientSingleton.getInstance().getString("profile_add_other"));

        // getStyle returns an Optional, so when BLUE_ALTERNATIVE_COLOR is absent the three labels
        // keep their current fill.
        ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).ifPresent(color -> {
            fx_AddPhone.setTextFill(Color.web(color));
            fx_AddEmail.setTextFill(Color.web(color));
            fx_AddOther.setTextFill(Color.web(color));
        });

        // Get contact details and photo.
        setContactInfoTitles(contactInfo);
        // These are the user-side details, loaded here for both the signed-in user and other
        // contacts.
        List<ContactInfo.Detail> detailLists = contactInfo.getUserDetails();
        List<DetailValue> detailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);

        // Clearing before adding keeps a reload from stacking rows from the previous contact; the
        // shared avatar pane is re-added right after.
        fx_PhoneData.getChildren().clear();
        fx_EmailData.getChildren().clear();
        fx_OtherData.getChildren().clear();
        fx_NoteData.getChildren().clear();
        fx_TagData.getChildren().clear();
        fx_AvatarImage.getChildren().clear();

        avatarPane.setObjectInfo(contactInfo).setDefaultBackgroundColor().build();
        fx_AvatarImage.getChildren().add(avatarPane);

        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        // getClientConnector() is an Optional, so get() throws NoSuchElementException when no
        // connector is present.
        boolean isUser = ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId());

        // The mode argument picks the choice list for each row: 0 for phones, 1 for emails, 3 for
        // other details. User-detail rows are editable only on the user's own profile, the side
        // that update writes.
        for (DetailValue detailValue : detailValues) {
            if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
                addDetailPane(fx_PhoneData, detailValue, 0, isUser);
            } else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
                addDetailPane(fx_EmailData, detailValue, 1, isUser);
            } else {
                // For other contacts, company and title user details are skipped here because
                // setContactInfoTitles has already shown them in the header fields. On the user's
                // own profile they also appear as rows.
                if (!isUser && (detailValue.getLabel().equals("Company")
                        || detailValue.getLabel().equals("Organization")
                        || detailValue.getLabel().equals("JobTitle")
                        || detailValue.getLabel().equals("Position")))
                    continue;
                addDetailPane(fx_OtherData, detailValue, 3, isUser);
            }
        }

        detailLists = contactInfo.getCustomDetails();

        // The extra true argument is passed only for custom details; its effect lives in
        // TypeConstantsRT.
        List<DetailValue> customDetailValues = TypeConstantsRT.getDetails(detailLists, contactInfo, true);

        // Custom-detail rows are editable except on the signed-in user's own profile.
        for (DetailValue detailValue : customDetailValues) {
            if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
                addDetailPane(fx_PhoneData, detailValue, 0, !isUser);
            } else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
                addDetailPane(fx_EmailData, detailValue, 1, !isUser);
            } else {
                // Skips a company or title entry already shown in an editable header field, so it
                // is not listed twice. Example: header position "Sales Lead" is editable and a
                // custom Position is "Sales"; contains matches, so no row is added.
                if (hasInEditorDetail(detailValue)) continue;
                addDetailPane(fx_OtherData, detailValue, 3, !isUser);
            }
        }

        // Tags are joined as "#tag " pairs, so [a, b] becomes "#a #b ", which update splits on '#'
        // and trims back into [a, b].
        List<String> tags = getTags();
        StringBuilder stringBuilder = new StringBuilder();
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                stringBuilder.append("#");
                stringBuilder.append(tag);
                stringBuilder.append(" ");
            }
        }

        tagsTextArea = new MyTextArea(stringBuilder.toString(), fx_NoteData);
        tagsTextArea.setWhiteBackground();
        tagsTextArea.setMinHeight(30);
        tagsTextArea.setEditable(true);
        fx_TagData.getChildren().add(tagsTextArea);

        // The first image given is the one shown at load, so the yellow star sits at index 0 for a
        // favourite and at index 1 otherwise.
        wasFavorite = contactInfo.isFavorite();
        if (wasFavorite) {
            fx_ivFavorite.setImages("profiles/star_yellow.png", "profiles/star_grey.png", true);
        } else {
            fx_ivFavorite.setImages("profiles/star_grey.png", "profiles/star_yellow.png", true);
        }

        // The About text is read from the same side it is saved to. A missing detail gives an
        // empty box.
        ContactInfo.Detail detail = getDetail("About");
        String text = "";
        if (detail != null) text = detail.getValue().toString();

        descriptionTextArea = new MyTextArea(text, fx_NoteData);
        descriptionTextArea.setWhiteBackground();
        descriptionTextArea.setEditable(true);
        // The About area is the only child of the note section.
        fx_NoteData.getChildren().clear();
        descriptionTextArea.setMinHeight(200);
        fx_NoteData.getChildren().add(descriptionTextArea);
        fx_NoteViewPane.setMinHeight(250);

        fx_tfContactName.requestFocus();


        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_PhoneTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_EmailTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_TagTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_NoteTitle);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_OtherTitle);
    }

    /**
     * Fills the position field from the first match in this order: user JobTitle, user Position,
     * custom JobTitle, custom Position. The company field uses the same order with Company and
     * Organization. User-side values are shown read-only and custom values editable. When nothing
     * matches, the field becomes editable and its text is left as it was. update writes a header
     * field back only while it is editable.
     */
    private void setContactInfoTitles(ContactInfo contactInfo) {
        ContactInfo.Detail detail = TypeConstantsRT.getUserContactDetail(contactInfo, "JobTitle");
        if (detail != null) setPosition(false, detail);
        else {
            detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Position");
            if (detail != null) setPosition(false, detail);
            else {
                detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "JobTitle");
                if (detail != null) setPosition(true, detail);
                else {
                    detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Position");
                    if (detail != null) setPosition(true, detail);
                    else fx_tfGroupName.setEditable(true);
                }
            }
        }

        detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Company");
        if (detail != null) setOrganization(false, detail);
        else {
            detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Organization");
            if (detail != null) setOrganization(false, detail);
            else {
                detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Company");
                if (detail != null) setOrganization(true, detail);
                else {
                    detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Organization");
                    if (detail != null) setOrganization(true, detail);
                    else fx_tfCompany.setEditable(true);
                }
            }
        }
    }

    /**
     * Uses contains, not equals, so a custom value that is only a substring of the header text
     * also counts as already shown.
     */
    private boolean hasInEditorDetail(DetailValue detailValue) {
        return (((detailValue.getLabel().equals("Company") || detailValue.getLabel().equals("Organization"))
                && fx_tfCompany.isEditable()
                && fx_tfCompany.getText().contains(detailValue.getValue())))
                || (((detailValue.getLabel().equals("JobTitle") || detailValue.getLabel().equals("Position"))
                && fx_tfGroupName.isEditable()
                && fx_tfGroupName.getText().contains(detailValue.getValue())));
    }

    /**
     * value is the editable flag, not the company text.
     */
    private void setOrganization(boolean value, ContactInfo.Detail detail) {
        fx_tfCompany.setEditable(value);
        fx_tfCompany.setText(detail.getValue().toString());
    }

    /**
     * value is the editable flag, not the position text.
     */
    private void setPosition(boolean value, ContactInfo.Detail detail) {
        fx_tfGroupName.setEditable(value);
        fx_tfGroupName.setText(detail.getValue().toString());
    }

    public Pane getNode() {
        return fx_scrollMainPane;
    }

    @Override
    public void addNodesListToCache(String key, List<Pane> node) {
        mapDetails.put(key, node);
    }

    @Override
    public List<Pane> getNodesListFromCache(String key) {
        return mapDetails.get(key);
    }

    /**
     * Adds a row with the editable flag set to true.
     */
    private void addDetailPane(Pane pane, DetailValue detailValue, int mode) {
        addDetailPane(pane, detailValue, mode, true);
    }

    /**
     * The editable flag marks rows that belong to the side being written: addDetail(EditDataPane)
     * skips a row whose isIsEditable is false. Whether the row's own text can be typed into is set
     * separately from detailValue.isEditable(). The row width tracks its container minus 20 px.
     */
    private void addDetailPane(Pane pane, DetailValue detailValue, int mode, boolean editable) {
        EditDataPane editDataPane = new EditDataPane(true, pane, editable);
        List<?> items = TypeConstantsRT.getContactDetailList(mode);
        editDataPane.addItemsList(items);
        editDataPane.setSelectedValue(detailValue, detailValue.getValue());
        editDataPane.setWithRemoveButton(true);
        editDataPane.setTextFieldEditable(detailValue.isEditable());
        editDataPane.prefWidthProperty().bind(pane.widthProperty().subtract(20));
        editDataPane.maxWidthProperty().bind(pane.widthProperty().subtract(20));
        pane.getChildren().add(editDataPane);
    }

    /**
     * Phone, email and other each get an AddDataListener whose mode (0, 1, 3) matches the mode
     * addDetailPane uses for that section. Their arrow buttons get the same numbers as ids, the
     * tag arrow gets 2, and the note arrow gets "NOTE_TYPE".
     */
    private void initComponents() {

        fx_PhoneData.setId("fx_PhoneData");
        fx_EmailData.setId("fx_EmailData");
        fx_OtherData.setId("fx_OtherData");
        fx_NoteData.setId("fx_NoteData");
        fx_TagData.setId("fx_TagData");

        fx_vbProfilePane.setPadding(new Insets(0, 5, 0, 0));

        // Each section tracks the profile pane's width minus 8 px, and the profile pane tracks the
        // main pane's width minus 8 px.
        fx_vbProfilePane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(8));
        fx_PhoneData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_EmailData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_OtherData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_NoteData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
        fx_TagData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));

        // Build common icon
        ClientSingleton.getInstance().setImageToImageView(fx_PhoneImage, "profiles/phone.png");
        ClientSingleton.getInstance().setImageToImageView(fx_EmailImage, "profiles/email.png");
        ClientSingleton.getInstance().setImageToImageView(fx_TagImage, "profiles/tags.png");
        ClientSingleton.getInstance().setImageToImageView(fx_NoteImage, "profiles/notes.png");
        ClientSingleton.getInstance().setImageToImageView(fx_OtherImage, "profiles/notes.png");

        // Build label and add/remove images
        AddDataListener addDataListener = new AddDataListener(fx_PhoneData, 0);
        fx_AddPhoneImage.addMouseEventHandler(addDataListener);
        fx_AddPhone.setOnMousePressed(addDataListener);
        ClientSingleton.getInstance().setMouseCursor(fx_AddPhone);

        addDataListener = new AddDataListener(fx_EmailData, 1);
        fx_AddEmailImage.addMouseEventHandler(addDataListener);
        fx_AddEmail.setOnMousePressed(addDataListener);
        ClientSingleton.getInstance().setMouseCursor(fx_AddEmail);

        addDataListener = new AddDataListener(fx_OtherData, 3);
        fx_AddOtherImage.addMouseEventHandler(addDataListener);
        fx_AddOther.setOnMousePressed(addDataListener);
        ClientSingleton.getInstance().setMouseCursor(fx_AddOther);

        // Build arrow button
        ArrowClickedListener arrowClickedListener;
        fx_PhoneArrowImage.setId(String.valueOf(0));
        arrowClickedListener = new ArrowClickedListener(this, fx_PhoneData);
        fx_PhoneArrowImage.addMouseEventHandler(arrowClickedListener);

        arrowClickedListener = new ArrowClickedListener(this, fx_TagData);
        fx_TagArrowImage.setId(String.valueOf(2));
        fx_TagArrowImage.addMouseEventHandler(arrowClickedListener);

        arrowClickedListener = new ArrowClickedListener(this, fx_EmailData);
        fx_EmailArrowImage.setId(String.valueOf(1));
        fx_EmailArrowImage.addMouseEventHandler(arrowClickedListener);

        arrowClickedListener = new ArrowClickedListener(this, fx_NoteData);
        fx_NoteArrowImage.setId("NOTE_TYPE");
        fx_NoteArrowImage.addMouseEventHandler(arrowClickedListener);

        arrowClickedListener = new ArrowClickedListener(this, fx_OtherData);
        fx_OtherArrowImage.setId(String.valueOf(3));
        fx_OtherArrowImage.addMouseEventHandler(arrowClickedListener);

        // Set label
        fx_PhoneTitle.setText(ClientSingleton.getInstance().getString("profile_phones"));
        fx_EmailTitle.setText(ClientSingleton.getInstance().getString("profile_emails"));
        fx_TagTitle.setText(ClientSingleton.getInstance().getString("profile_tags"));
        fx_NoteTitle.setText(ClientSingleton.getInstance().getString("create_contact_about"));
        fx_OtherTitle.setText(ClientSingleton.getInstance().getString("profile_other"));
    }

    /**
     * Opens the chooser over the main window and decodes the picked file at 65 x 65. When the
     * returned Optional is empty, pictureImagePath keeps its previous value and null is returned,
     * so the avatar preview stays unchanged.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        final Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);

        Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, 65, 65);
        if (writableImage.isPresent()) pictureImagePath = file;

        return writableImage.orElse(null);
    }

    /**
     * The loading pane goes up on the calling thread, and all saving then runs on a pool thread.
     * Removing every detail on the written side first means re-adding from the editor leaves no
     * duplicates; any value not rebuilt from a row, About, or a header field is therefore dropped.
     */
    private void update() {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("saving_contact_info"));

        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
                    // Iterates a copy, so removals cannot disturb the loop even if the getter
                    // returns the contact's own list.
                    List<ContactInfo.Detail> list = new ArrayList<>(contactInfo.getUserDetails());
                    for (ContactInfo.Detail detail : list) removeDetail(detail);
                } else {
                    List<ContactInfo.Detail> list = new ArrayList<>(contactInfo.getCustomDetails());
                    for (ContactInfo.Detail detail : list) removeDetail(detail);
                }
            });

            try {
                // About is added even when the text is empty. A failure only prints its trace, and
                // the save continues.
                addDetail(descriptionTextArea.getText(), "About");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Phone, email and other rows are written in that order, after About.
            addDetailToPane(fx_PhoneData);
            addDetailToPane(fx_EmailData);
            addDetailToPane(fx_OtherData);

            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();

            if (pictureImagePath != null) {
                try {
                    clientConnector.setAvatar(contactInfo, pictureImagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty tag area skips setTags, so the stored tags are left as loaded. Text such as
            // "#a  #b" splits to "", "a  ", "b", which gives [a, b] after trimming and dropping
            // blanks.
            if (!tagsTextArea.getText().isEmpty()) {
                List<String> tags = new ArrayList<>();
                String[] parts = tagsTextArea.getText().split("#");
                for (String s : parts) {
                    String tag = s.trim();
                    if (!tag.isEmpty()) tags.add(tag);
                }
                setTags(tags);
            }

            // Header values are written only when their field is editable, that is, read from the
            // custom side or empty at load. They are always saved under Position and Organization,
            // so a value read from a custom JobTitle is stored as Position.
            if (fx_tfGroupName.isEditable() && !fx_tfGroupName.getText().isEmpty()) {
                setDetail("Position", fx_tfGroupName.getText());
            }
            if (fx_tfCompany.isEditable() && !fx_tfCompany.getText().isEmpty()) {
                setDetail("Organization", fx_tfCompany.getText());
            }

            String name = fx_tfContactName.getText();
            contactInfo.setName(name);

            // Any other status is replaced with 4 before sending; a failing setStatus only prints
            // its trace.
            if (contactInfo.getStatus() != 4) {
                try {
                    contactInfo.setStatus(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Since the yellow star is index 0 when wasFavorite and index 1 otherwise, both
            // branches set favourite to true exactly when the yellow star is selected.
            int index = fx_ivFavorite.getSelectedImage();

            if (wasFavorite) {
                contactInfo.setFavorite(index == 0);
            } else {
                contactInfo.setFavorite(index == 1);
            }

            // Own profile goes through setUserInfo and any other contact through setContactInfo;
            // the boolean tells the connector whether a new avatar was chosen.
            if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
                try {
                    clientConnector.setUserInfo(contactInfo, pictureImagePath != null);
                    setContactInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            } else {
                try {
                    clientConnector.setContactInfo(contactInfo, pictureImagePath != null);
                    setContactInfo();
                    // Only when a close action is set, the contact is reloaded by id into the
                    // field and, after a 300 ms pause whose interruption is ignored, passed to
                    // blockContact; a null result skips that call.
                    if (closeAction != null) {
                        contactInfo = clientConnector.getContactInfo(contactInfo.getId());
                        if(contactInfo != null){
                            try{
                                Thread.sleep(300);
                            }  catch (InterruptedException ie){
                            }
                            clientConnector.blockContact(contactInfo);
                        }
                    }
                } catch (RedirectionException redirectionException) {
                    redirectionException.printStackTrace();
                    ClientSingleton.getInstance().openWebBrowser(redirectionException.getLocation());
                    TimerExecutor.getInstance().setMyAction(this::setContactInfo).startWithDelay(200);
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getMessage());
                }
            }

            // Runs on the pool thread after every save path, including failures.
            if (closeAction != null) closeAction.execute();
            ClientSingleton.getInstance().removeLoadingPane();
        });
    }

    /**
     * Called from the pool thread in update: it drops the loading pane, reopens the editor through
     * the viewer when one was given, and then releases this pane's view resources.
     */
    private void setContactInfo() {
        ClientSingleton.getInstance().removeLoadingPane();
        if (iOnCloseViewer != null) iOnCloseViewer.reopenProfileEditor(contactInfo, sessionInfo);
        ClientSingleton.getInstance().releaseViewResources(fx_scrollMainPane);
    }

    /**
     * Every child of the section must be an EditDataPane; the cast sits outside the try, so any
     * other node type would throw and end the save. Rows with empty text are skipped, and a
     * failing row only prints its trace while the rest are still saved.
     */
    private void addDetailToPane(Pane pane) {
        for (int i = 0; i < pane.getChildren().size(); i++) {
            EditDataPane editDataPane = (EditDataPane) pane.getChildren().get(i);
            if (!editDataPane.getText().isEmpty())
                try {
                    addDetail(editDataPane);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    private List<String> getTags() {
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            return contactInfo.getUserTags();
        } else {
            return contactInfo.getCustomTags();
        }
    }

    private void setTags(List<String> tags) {
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.setUserTags(tags);
        } else {
            contactInfo.setCustomTags(tags);
        }
    }

    /**
     * The row key is matched case-insensitively against TypeConstantsRT.detailValues; on a match
     * that entry's code becomes the stored key, otherwise the row key is stored unchanged.
     */
    private void addDetail(EditDataPane editDataPane) throws Exception {
        if (!editDataPane.isIsEditable()) return;
        DetailValue[] detailValues = TypeConstantsRT.detailValues;
        String key = editDataPane.getKey();
        AtomicReference<String> aKey = new AtomicReference<>(key);
        Stream.of(detailValues).filter(detailValue -> detailValue.getKey().equalsIgnoreCase(key))
                .findAny().ifPresent(detailValue -> aKey.set(detailValue.getCode()));
        String value = editDataPane.getText();

        addDetail(value, aKey.get());
    }

    private void addDetail(String value, String key) {
        // A value equal to the contact's number is not stored, so a row repeating the number adds
        // no detail.
        if (value.equals(contactInfo.getNumber())) return;

        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.addUserDetail(key, value);
        } else {
            contactInfo.addCustomDetail(key, value);
        }
    }

    /**
     * Unlike addDetail, this calls the set methods, so it goes through setUserDetail or
     * setCustomDetail rather than the add methods.
     */
    private void setDetail(String key, String value) {
        if (value.equals(contactInfo.getNumber())) return;

        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.setUserDetail(key, value);
        } else {
            contactInfo.setCustomDetail(key, value);
        }
    }

    /**
     * Returns null when the chosen side has no detail under the key; initProfileViewer treats that
     * as an empty About.
     */
    private ContactInfo.Detail getDetail(String key) {
        ContactInfo.Detail detail;
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            detail = contactInfo.getUserDetail(key);
        } else {
            detail = contactInfo.getCustomDetail(key);
        }

        return detail;
    }

    private void removeDetail(ContactInfo.Detail detail) {
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            contactInfo.removeUserDetail(detail);
        } else {
            contactInfo.removeCustomDetail(detail);
        }
    }

    /**
     * The %s becomes the TAB_CELL_TEXT_FILL value, and the font size is 12 followed by Theme's
     * resolution suffix; only a bottom border is drawn, on a transparent background.
     */
    private void setTextFieldStyle(TextField textField) {
        String style = "-fx-text-fill:%s;\n" +
                "-fx-font-size: 12" + Theme.getFontResolution() + ";\n" +
                "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";\n" +
                "-fx-line-height: 1.19;\n" +
                "-fx-border-color:#dce0ec;\n" +
                "-fx-border-insets: 0 0 1 0; \n" +
                "-fx-border-width: 0 0 1 0; \n" +
                "-fx-padding: 0.333333em 0 0.333333em 0;" +
                "-fx-background-color: transparent;\n";
        textField.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().
                getStyleValue(Constants.TAB_CELL_TEXT_FILL)));
    }

}
