/*
 * Shows a popup form that takes a name, a number and an optional note, then blocks that contact
 * through the client connector. The constructor loads the FXML with this object as controller and
 * lays out the panes; show() then opens the popup on the UI thread. The save button calls
 * update(), which checks both fields and builds and blocks a ContactInfo on a TimerExecutor task.
 * On success it marks the form created and schedules close() back on the UI thread. blockNumber()
 * can prefill the name and number fields before showing.
 */
package net.calrora.client.views.tabs.menu.createblockedcontact;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.profiles.ProfileUtils;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;

import smile.cti.client.ContactInfo;

public class CreateBlockedContactProfileController extends ProfileUtils {
    /**
     * Stays null until the runLater task in show() runs, and close() hides it, so show() must come
     * before any close.
     */
    private MyPopupWindow myPopupWindow;

    public HBox fx_MainPane;
    private ContactInfo contactInfo;
    /**
     * Set before the background task starts and cleared at its end, so a second save click while a
     * block is pending returns without starting another task.
     */
    private boolean isCreating = false;
    private ProgressIndicator fx_pbLoadIndicator;
    private String blockNumber;
    private EditDataPaneV editPhoneDataPaneV;
    private MyTextArea descriptionTextArea;
    /**
     * Becomes true only after blockContact returns without an exception, so callers can read
     * isCreated() once the popup has closed to learn whether the block went through.
     */
    private boolean isCreated = false;


    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean created) {
        isCreated = created;
    }

    @FXML
    public EditDataPaneV fx_edpUserName;

    @FXML
    public EditDataPaneV fx_edNumber;

    @FXML
    private CloseImageButton fx_CloseStage;

    @FXML
    public MyLabel fx_lbTitle;

    @FXML
    public VBox fx_hbViewPane;

    @FXML
    public VBox fx_hbDataPane;

    @FXML
    public HBox fx_hbTitle;

    @FXML
    private VBox fx_NoteViewPane;

    @FXML
    private VBox fx_NoteData;

    @FXML
    private ImageView fx_NoteImage;

    @FXML
    private Label fx_NoteTitle;

    public CreateBlockedContactProfileController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/blockedcontactcreator.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);

        try {
            fx_MainPane = loader.load();
            loader.setController(this);
            initProfileViewer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // The popup is built inside runLater so it is created on the JavaFX thread. Its maximum
        // size comes from the 295 by 500 limits set in initProfileViewer().
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane, null, true)
                    .initMotionListeners(fx_lbTitle)
                    .initMotionListeners(fx_hbViewPane)
                    .setMaxWidth(fx_MainPane.getMaxWidth())
                    .setMaxHeight(fx_MainPane.getMaxHeight());

            fx_edpUserName.setFocusToEditField();
            myPopupWindow.showInCenter();
        });
    }

    /**
     * Sizes and styles the root pane, binds the child widths to it, fills the prompts and labels
     * from the resource bundle, and replaces the note area's FXML content with an editable text
     * area.
     */
    private void initProfileViewer() {
        String style = "-fx-background-color:#f1f2f5;-fx-border-radius: 13 13 13 13;-fx-background-radius: 13 13 13 13;-fx-background-insets: 4 4 4 4;-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 8, 0, 0, 8)";
        fx_MainPane.setStyle(style);

        fx_MainPane.setPadding(new Insets(10, 10, 10, 10));
        fx_MainPane.setMinHeight(0);
        fx_MainPane.setMaxHeight(500);
        fx_MainPane.setMinWidth(0);
        fx_MainPane.setMaxWidth(295);
        fx_hbTitle.prefWidthProperty().bind(fx_hbViewPane.widthProperty());

        fx_lbTitle.setText(ClientSingleton.getInstance().getString("new_contact"));
        fx_edpUserName.maxWidthProperty().bind(fx_hbViewPane.prefWidthProperty().subtract(10));
        fx_edpUserName.setFocusToEditField();
        fx_edpUserName.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_name"));

        fx_edNumber.maxWidthProperty().bind(fx_hbViewPane.prefWidthProperty().subtract(10));
        fx_edNumber.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_number"));

        fx_CloseStage.addMouseEventHandler(event -> close());
        fx_CloseStage.setBackgroundColor("transparent");

        Theme.getInstance().applyProfilesPaneTo(fx_hbDataPane);

        Theme.getInstance().applyProfilesPaneTo(fx_NoteViewPane);
        ClientSingleton.getInstance().setImageToImageView(fx_NoteImage, "profiles/notes.png");
        descriptionTextArea = new MyTextArea("", fx_NoteData);
        descriptionTextArea.setWhiteBackground();
        descriptionTextArea.setEditable(true);

        // Clearing the children first leaves the new text area as the only child of the note pane.
        fx_NoteData.getChildren().clear();

        descriptionTextArea.setMinHeight(200);
        fx_NoteData.getChildren().add(descriptionTextArea);
        fx_NoteViewPane.setMinHeight(250);
        fx_NoteTitle.setText(ClientSingleton.getInstance().getString("chat_message_type"));


        // The view pane follows the root pane's width, and the title, name field, number field and
        // save box follow the view pane, so resizing the popup flows down through these bindings.
        fx_hbViewPane.prefWidthProperty().bind(fx_MainPane.widthProperty());
        fx_NoteViewPane.prefWidthProperty().bind(fx_MainPane.prefWidthProperty());

        addSaveButton();
    }


    private void addSaveButton() {
        HBox saveBox = new HBox();
        saveBox.prefWidthProperty().bind(fx_hbViewPane.widthProperty());
        saveBox.setAlignment(Pos.CENTER);

        // The %s is filled by formatedString with the theme's SECOND_BASE_COLOR, and both radii
        // use the shared BUTTON_RADIUS constant.
        String style = "-fx-background-color: %s;" +
                "-fx-border-radius: " + Constants.BUTTON_RADIUS + ";" +
                "-fx-background-radius: " + Constants.BUTTON_RADIUS + ";";


        saveBox.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR)));


        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("chat_menu_item6"),30);

        myLabelButton.setButtonWidth(-1);
        myLabelButton.prefWidthProperty().bind(fx_hbViewPane.widthProperty());
        HBox.setMargin(myLabelButton, new Insets(5, 0, 10, 0));
        myLabelButton.addMouseEventHandler(event -> update());
        saveBox.getChildren().add(myLabelButton);
        // The save box is appended after the FXML children, so it sits at the bottom of the view
        // pane.
        fx_hbViewPane.getChildren().add(saveBox);


    }


    /**
     * Drops the width and height bindings before hiding the popup, so these panes no longer follow
     * their sources.
     */
    private void close() {
        fx_hbTitle.prefWidthProperty().unbind();
        fx_hbViewPane.prefWidthProperty().unbind();
        fx_hbViewPane.prefHeightProperty().unbind();
        myPopupWindow.hide();
    }

    private void update() {
        // Only an empty string fails this check. A name of "Bob" with an empty number shows the
        // profile_warning alert and starts no task, while a value made only of spaces passes.
        if (!fx_edpUserName.getText().isEmpty() && !fx_edNumber.getText().isEmpty()) {

            if (isCreating) {
                return;
            }
            isCreating = true;

            // Build and block the contact off the UI thread
            TimerExecutor.getInstance().start(() -> {
                // The field texts are read on the executor thread, at the moment the task runs,
                // not at the moment of the click. The number is always stored as a "Phone" detail.
                contactInfo = ContactInfo.createContact(null);
                String name = fx_edpUserName.getText();
                contactInfo.setName(name);

                String phoneNumber = fx_edNumber.getText();
                contactInfo.addCustomDetail( "Phone", phoneNumber);

                String about = descriptionTextArea.getText();
                // The note is added as an "About" detail only when it is non-empty.
                if (!about.isEmpty()) contactInfo.addCustomDetail("About", about);

                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

                    try {
                        clientConnector.blockContact(contactInfo);

                        // Reached only when blockContact succeeded. When no connector is present,
                        // this and close() are skipped, so the popup stays open and isCreated stays
                        // false.
                        setCreated(true);

                        ClientSingleton.getInstance().runLater(() -> close());
                    } catch (Exception e) {
                        // If blocking fails, the trace is printed, the popup stays open and
                        // isCreated stays false.
                        e.printStackTrace();
                    }
                });
                // Cleared in every outcome (success, exception or no connector), so the user can
                // press save again to retry.
                isCreating = false;
            });


        } else ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("profile_warning"));

    }

    /**
     * Must be called after construction, once the FXML fields exist. blockNumber("12345") puts
     * "12345" into both the name and the number fields.
     */
    public void blockNumber(String number) {
        blockNumber=number;
        fx_edpUserName.setTextToEditField(number);
        fx_edNumber.setTextToEditField(number);
        if (editPhoneDataPaneV!=null) editPhoneDataPaneV.setTextToEditField(number);
    }

}
