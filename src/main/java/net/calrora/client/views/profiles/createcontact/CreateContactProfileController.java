/*
 * Builds and runs a popup form for creating a new contact. The constructor loads the FXML layout
 * with this object as its controller, sizes the panes, and adds email, phone and about rows.
 * show() then opens the popup centred. Picking an avatar stores the chosen file and shows the
 * image with a round clip. Save runs update(), which builds a ContactInfo on a TimerExecutor task
 * from the name, tags, job, company, about text and every other detail row, then saves it. When
 * blockNumber() was called first, the task also re-reads the saved contact and blocks it before
 * closing.
 */
package net.calrora.client.views.profiles.createcontact;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.AddImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.profiles.ProfileUtils;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

public class CreateContactProfileController extends ProfileUtils {
    private MyPopupWindow myPopupWindow;
    public HBox      fx_AvatarImage;
    public HBox      fx_MainPane;
    /**
     * Set only when the chosen file produced an image; null means no avatar is uploaded, and it
     * also decides the second argument passed to setContactInfo.
     */
    private File     pictureImagePath;
    private ContactInfo contactInfo;
    private ImageView myImageView;

    /**
     * An empty value labels the save button "create_contact"; any other value gives
     * "create_contact_and_chat".
     */
    private final String inputName;

    /**
     * Blocks a second save while the background task is still running; the task clears it after
     * success or after either caught failure.
     */
    private boolean isCreating = false;
    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;
    /**
     * A non-null value switches saving to the block flow and skips recording CONTACT_ADDED as the
     * last action.
     */
    private String            blockNumber;
    /**
     * Kept so blockNumber() can prefill the phone row with the number.
     */
    private EditDataPaneV     editPhoneDataPaneV;

    @FXML
    public EditDataPaneV fx_edpUserName;
    @FXML
    public EditDataPaneV fx_edTags;
    @FXML
    private AddImageButton fx_AddData;
    @FXML
    private CloseImageButton fx_CloseStage;
    @FXML
    private VBox fx_LeftPane;
    @FXML
    private MyLabelButton fx_SaveButton;
    @FXML
    public MyLabel fx_lbUploadImage;
    @FXML
    public MyLabel fx_lbTitle;
    @FXML
    public HBox fx_RightPaneTitle;
    @FXML
    public EditDataPaneV fx_edJobTitle;
    @FXML
    public EditDataPaneV fx_edCompanyTitle;
    @FXML
    public VBox fx_vbExtension;
    @FXML
    public StackPane fx_StackPane;
    @FXML
    public HBox fx_hbViewPane;
    @FXML
    public ScrollPane fx_DataScrollPane;
    @FXML
    public MyLabel fx_myAddDetails;

    /**
     * Passes an empty name, so the form starts blank and the save button reads "create_contact".
     */
    public CreateContactProfileController() {
        this("");
    }

    public CreateContactProfileController(String name) {
        
        inputName = name;
        // The controller must be set before load(), because load() fills the fx_ fields by fx:id;
        // every line after load() relies on those fields being set.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/clientprofileeditor.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_MainPane = loader.load();
            loader.setController(this);

            String style = "-fx-background-color: #dae0ee;-fx-border-radius: 8 0 0 8;-fx-background-radius: 8 0 0 8;";
            fx_LeftPane.setStyle(style);
            fx_edpUserName.setTextToEditField(name);

            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_DataScrollPane);
            // Keeps the data pane at least 10 pixels narrower than the right pane as the right
            // pane resizes.
            fx_DataPane.minWidthProperty().bind(fx_RightPane.widthProperty().subtract(10));

            ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).ifPresent(color -> fx_myAddDetails.setLabelFontColor(color));
            
            // The about pane is added after the email and phone rows; addDetailToContact skips it
            // by equality, so its text is saved only under "About".
            initProfileViewer();
            addEmailDetailPane();
            addPhoneDetailPane();
            addAboutPane();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void show() {
        // Built inside runLater, so show() can be called from any thread; focus moves to the name
        // field once the window is showing.
        ClientSingleton.getInstance().runLater(() -> {
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane).initMotionListeners(fx_lbTitle)
                    .initMotionListeners(fx_RightPaneTitle);
            myPopupWindow.showInCenter();
            fx_edpUserName.setFocusToEditField();
        });
    }

    private void initProfileViewer() {
        fx_StackPane.setAlignment(Pos.CENTER);

        fx_StackPane.prefWidthProperty().bind(fx_MainPane.widthProperty());
        fx_StackPane.prefHeightProperty().bind(fx_MainPane.heightProperty());

        fx_hbViewPane.prefWidthProperty().bind(fx_StackPane.widthProperty());
        fx_hbViewPane.prefHeightProperty().bind(fx_StackPane.heightProperty());

        fx_LeftPane.prefHeightProperty().bind(fx_StackPane.heightProperty());
        fx_RightPane.prefHeightProperty().bind(fx_StackPane.heightProperty());

        fx_lbTitle.setText(ClientSingleton.getInstance().getString("new_contact"));

        // For example, the default constructor passes "", so this reads "create_contact"; new
        // CreateContactProfileController("x") reads "create_contact_and_chat".
        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString(inputName.isEmpty()?"create_contact":"create_contact_and_chat"));

        fx_edpUserName.maxWidthProperty().bind(fx_LeftPane.prefWidthProperty().subtract(10));
        fx_edpUserName.setFocusToEditField();
        fx_edpUserName.setPromptToEditField(ClientSingleton.getInstance().getString("contacts_name"));

        fx_edTags.maxWidthProperty().bind(fx_LeftPane.prefWidthProperty().subtract(10));

        fx_edJobTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_job_title"));
        fx_edCompanyTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_company_name"));


        fx_edTags.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_tags"));

        fx_DataPane.prefWidthProperty().bind(fx_RightPane.prefWidthProperty().subtract(10));

        myImageView = new ImageView();
        ClientSingleton.getInstance().setMouseCursor(myImageView);
        ClientSingleton.getInstance().setImageToImageView(myImageView, "group/info_ava_default.png");
        // getFile() returns null when the dialog is cancelled or the file gives no image, so the
        // current picture stays.
        myImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            Image writableImage = getFile();
            if (writableImage != null) {
                showImage(writableImage);
            }

        });
        myImageView.setFitHeight(111);
        myImageView.setFitWidth(111);
        fx_AvatarImage.getChildren().add(myImageView);

        // The add button calls the no-argument addDetailPane, which passes true, while the fixed
        // rows built in the constructor pass false.
        fx_AddData.addMouseEventHandler(event -> {
            addDetailPane();
        });

        fx_CloseStage.addMouseEventHandler(event -> close());
        fx_CloseStage.setBackgroundColor("transparent");

        ClientSingleton.getInstance().setMouseCursor(fx_lbUploadImage);
        // Registered as a filter, so it runs in the capturing phase, before any handlers on the
        // label or its children.
        fx_lbUploadImage.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            Image writableImage = getFile();
            if (writableImage != null) {
                showImage(writableImage);
            }
        });

        fx_SaveButton.addMouseEventHandler(event -> update());


    }

    /**
     * Unbinds the size properties set in initProfileViewer, so the panes stop tracking
     * fx_MainPane, before the popup is hidden.
     */
    private void close() {
        fx_StackPane.prefWidthProperty().unbind();
        fx_StackPane.prefHeightProperty().unbind();

        fx_hbViewPane.prefWidthProperty().unbind();
        fx_hbViewPane.prefHeightProperty().unbind();

        fx_LeftPane.prefHeightProperty().unbind();
        fx_RightPane.prefHeightProperty().unbind();

        myPopupWindow.hide();
    }

    private void  addDetailPane() {
        addDetailPaneParameters(true,1);
    }

    /**
     * Returns the new row so callers can set its prompt or keep a reference to it.
     */
    private EditDataPaneV addDetailPane(int valueIndex) {
        return addDetailPaneParameters(false,valueIndex);
    }

    private void addPhoneDetailPane() {
        editPhoneDataPaneV =  addDetailPane(4);
        editPhoneDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_phone"));
    }


    private void addEmailDetailPane() {
        EditDataPaneV editDataPaneV =  addDetailPane(10);
        editDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_email"));
    }
    

    /**
     * The dialog opens in the user's home folder and is owned by the main window's stage. If the
     * dialog is cancelled or the file gives no image, pictureImagePath keeps any earlier choice.
     */
    private Image getFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        // The file is null when the dialog is cancelled; the image is requested at 135 by 135.
        Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, 135,135);
        if (writableImage.isPresent()) {
            pictureImagePath = file;
        }
        return writableImage.orElse(null);
        
    }
    
    private void update() {
        // An empty name shows a warning and returns before isCreating is set, so the user can
        // correct it and press save again.
        if(fx_edpUserName.getText().isEmpty()){
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("profile_warning"));
            return;
        }
        if(isCreating)return;
        isCreating = true;
        // Logs the contactInfo from the previous attempt, or null on the first save, because the
        // new one is created inside the task.
        ClientSingleton.toLog(getClass().getSimpleName(),"saveContactInfo = "+contactInfo);
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating")
                +" "+ fx_edpUserName.getText());
        
        // Everything below runs as a TimerExecutor task, not in the click handler. It reads the
        // form's text from that task.
        TimerExecutor.getInstance().start(() -> {
            // A fresh ContactInfo on each attempt means a retry after a failure does not carry
            // over details from the earlier try.
            contactInfo = ContactInfo.createContact(null);
            addDetailToContact(fx_DataPane);

            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
            
            if (!fx_edTags.getText().isEmpty()) {
                List<String> tags = new ArrayList<>();
                // Example: "#work #vip" splits into "", "work ", "vip"; trimming and dropping
                // empty parts gives [work, vip].
                String[] tagParts = fx_edTags.getText().split("#");
                for (String tagPart : tagParts) {
                    String tag = tagPart.trim();
                    if (tag.length() > 0) {
                        tags.add(tag);
                    }
                }
                contactInfo.setCustomTags(tags);
            }

            String text = fx_edJobTitle.getText();
            if (!text.isEmpty()) {
                // Job and company are stored under fixed detail keys, and only when filled in.
                contactInfo.addCustomDetail("Position",text);
            }
            text = fx_edCompanyTitle.getText();
            if (!text.isEmpty()) {
                contactInfo.addCustomDetail("Organization",text);
            }

            String about = aboutDataPane.getText();
            ClientSingleton.toLog(getClass().getSimpleName(),"createContact about ="+about);
            if(!about.isEmpty()){
                contactInfo.addCustomDetail("About",about);
            }


            String name = fx_edpUserName.getText();
            ClientSingleton.toLog(getClass().getSimpleName(),"contactInfo name="+name+" pictureImagePath="+pictureImagePath);
            contactInfo.setName(name);
            try {

                // The avatar is set before setContactInfo, which is then told through its boolean
                // whether an avatar was attached.
                if(pictureImagePath!=null){
                    clientConnector.setAvatar(contactInfo, pictureImagePath);
                    ClientSingleton.toLog(getClass().getSimpleName(),"contactInfo setAvatar="+pictureImagePath);
                }
                // The last action is recorded as CONTACT_ADDED only for a normal create, not when
                // blocking a number.
                if(blockNumber == null)ClientSingleton.getInstance().setLastAction(IntentConstants.CONTACT_ADDED);
                clientConnector.setContactInfo(contactInfo, pictureImagePath!=null);
                if(blockNumber!=null){
                    // In the block flow the saved contact is read back by id. If that lookup
                    // returns null, blocking and closing are both skipped.
                    contactInfo = clientConnector.getContactInfo(contactInfo.getId());
                    if(contactInfo!=null){
                        // Waits 300 ms before blocking; an interrupt only ends the wait early.
                        try {Thread.sleep(300);} catch (InterruptedException ignored) {}
                        clientConnector.blockContact(contactInfo);
                        close();
                    }
                }else {
                    close();
                }
            } catch (RedirectionException redirectionException) {
                ClientSingleton.getInstance().removeLoadingPane();
                redirectionException.printStackTrace();
                ClientSingleton.getInstance().openWebBrowser(redirectionException.getLocation());
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
                ClientSingleton.getInstance().showAlert(ex.getLocalizedMessage());
            }
            // Runs after success and after either caught exception, so save works again.
            isCreating = false;
        });
        // Runs right after the task is scheduled, so it logs whatever contactInfo holds at that
        // point, whether or not the task has run yet.
        ClientSingleton.toLog(getClass().getSimpleName(),"saveContactInfo  close = "+contactInfo);
    }

    private void addDetailToContact(Pane pane) {
        // Each child is cast to EditDataPaneV; a child of any other type would throw
        // ClassCastException.
        for (int i = 0; i < pane.getChildren().size(); i++) {
            EditDataPaneV editDataPaneV = (EditDataPaneV) pane.getChildren().get(i);
            ClientSingleton.toLog(getClass().getSimpleName(),"saveContactInfo  (aboutDataPane.equals(editDataPaneV)) " +(aboutDataPane).equals(editDataPaneV));
            if((!aboutDataPane.equals(editDataPaneV))) {
                DetailValue[] detailValues = TypeConstantsRT.detailValues;
                String key = editDataPaneV.getKey();
                // use the detail code for a known key, otherwise the key itself
                AtomicReference<String> aKey = new AtomicReference<>(key);
                // A row key that matches some DetailValue key, ignoring case, is saved under that
                // value's code; any other key is saved unchanged. AtomicReference lets the lambda
                // replace the local value.
                Stream.of(detailValues)
                        .filter(detailValue -> detailValue.getKey().equalsIgnoreCase(key))
                        .findAny()
                        .ifPresent(detailValue -> aKey.set(detailValue.getCode()));
                String value = editDataPaneV.getText();
                // Rows left empty add no detail.
                if (!value.isEmpty()) {
                    contactInfo.addCustomDetail(aKey.get(), value);
                }
            }
        }
    }

    public void showImage(final Image writableImage) {
        // Goes through runLater so the ImageView is only changed on the FX thread, even when
        // called from elsewhere.
        ClientSingleton.getInstance().runLater(()-> onShowImage(writableImage));
    }

    private void onShowImage(Image writableImage) {
        myImageView.setImage(writableImage);
        // The clip matches the 111 by 111 fit size, and its arcs equal the sides, so the rounded
        // corners meet and the avatar shows as a circle.
        Rectangle clip = new Rectangle(
                myImageView.getFitWidth(), myImageView.getFitHeight());
        int ARC_WIDTH = 111;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 111;
        clip.setArcHeight(ARC_HEIGHT);
        myImageView.setClip(clip);
    }

    /**
     * Call after construction: it fills the name and the phone row created in the constructor with
     * the number, relabels save, and makes update() block the saved contact.
     */
    public void blockNumber(final String number) {
        blockNumber = number;
        fx_edpUserName.setTextToEditField(number);
        if(editPhoneDataPaneV!=null) {
            editPhoneDataPaneV.setTextToEditField(number);
        }
        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString("chat_menu_item6"));
    }
}
