/*
 * Shows a popup editor for the user contact held by ClientSingleton and writes the edits back
 * through the client connector. The constructor loads the FXML with this object as controller.
 * initProfileViewer then fills name, extension, tags, job, company, department and about, adds the
 * phone and e-mail rows, and wires the add, close, upload and save handlers. Picking an image
 * through getFile crops it to a 256-pixel square, stores it in a temporary file and records it in
 * pictureImagePath, while the avatar context menu sets isAvatarRemoved instead. update reads both
 * on a pool thread when saving, clears the stored user details, re-adds every non-empty row and
 * field, sends the contact and avatar, notifies listeners and closes the popup. getRotation is a
 * standalone parser for the EXIF orientation tag of a JPEG stream.
 */
package net.calrora.client.views.profiles.userprofile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.AddImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.profiles.ProfileUtils;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * Popup controller whose state lives in the fields below: contactInfo is edited in place, and
 * pictureImagePath together with isAvatarRemoved decides what update sends for the avatar.
 */
public class UserProfileEditorController extends ProfileUtils {

  /**
   * Created once the FXML is loaded; show, the close button and the end of a save all go through
   * it.
   */
  private MyPopupWindow myPopupWindow;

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
  public EditDataPaneV fx_edCompanyTitle;

  @FXML
  public ScrollPane fx_DataScrollPane;

  @FXML
  public MyLabel fx_myAddDetails;


  @FXML
  public VBox fx_vbExtension;

  public MyLabel fx_lbExtends;


  public HBox fx_AvatarImage;

  @FXML
  public EditDataPaneV fx_edJobTitle;
  @FXML
  public EditDataPaneV fx_edDepartment;

  public HBox fx_MainPane;

  /**
   * The current user's contact, taken from ClientSingleton at start; update removes and re-adds
   * its details in place and then sends it.
   */
  private ContactInfo contactInfo;

  /**
   * Avatar file to upload on save; null means no new picture, and it is cleared again when the
   * avatar is removed or the upload fails.
   */
  private File pictureImagePath;
  /**
   * Keeps the last remove-avatar menu so the next right click can hide and clear it before
   * building a new one.
   */
  private MyContextMenu myRemoveAvatar;
  private AvatarPane avatarPane;

  /**
   * Set by the remove-avatar menu item and reset by a successful image pick; when true, update
   * sends a null avatar.
   */
  private boolean isAvatarRemoved;
  /**
   * Both flags persist across the two addData calls, so only the first phone and first e-mail over
   * user and custom details together get the dedicated rows; later ones become generic detail
   * rows.
   */
  private boolean isFirstPhoneAdded = false;
  private boolean isFirstEmailAdded = false;


  public UserProfileEditorController() {
    // With this object set as controller before load, the @FXML fields are injected by load, and
    // the resource bundle supplies the localized texts.
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofileeditor.fxml"));
    loader.setResources(ClientSingleton.getInstance().getResourceBundle());
    loader.setController(this);

    try {
      fx_MainPane = loader.load();
      loader.setController(this);
      String style = "-fx-background-color: #dae0ee;-fx-border-radius: 8 0 0 8;-fx-background-radius: 8 0 0 8;";
      this.fx_LeftPane.setStyle(style);
      // Must run after load, because it fills and wires the injected controls.
      initProfileViewer();
      myPopupWindow = MyPopupWindow.getNewInstance(this.fx_MainPane);

      Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_DataScrollPane);
      // The data pane keeps at least the right pane's width minus 10 pixels, so its rows stretch
      // with the window.
      this.fx_DataPane.minWidthProperty().bind(fx_RightPane.widthProperty().subtract(10));

      // The add-details label takes the alternative blue only when the style lookup returns a
      // value; otherwise its default color stays.
      ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).ifPresent(color -> {
        this.fx_myAddDetails.setLabelFontColor(color);
      });

    } catch (IOException e) {
      // On a load failure the error is only printed and the rest of the setup in the try block is
      // skipped.
      e.printStackTrace();
    }

  }

  public void show() {
    this.myPopupWindow.show();
  }

  private void initProfileViewer() {
    // Reads the contact once; the logged hash code ties this instance to the one update later
    // sends.
    contactInfo = ClientSingleton.getInstance().getUserInfo();
    ClientSingleton.toLog(this.getClass().getSimpleName(), "initProfileViewer contactInfo name=" + contactInfo + " hashCode=" + contactInfo.hashCode());

    VBox.setMargin(this.fx_vbExtension, new Insets(40, 0, 0, 0));

    this.fx_edpUserName.setTextToEditField(contactInfo.toString());

    this.fx_edpUserName.maxWidthProperty().bind(this.fx_LeftPane.prefWidthProperty().subtract(10));
    this.fx_edTags.maxWidthProperty().bind(this.fx_LeftPane.prefWidthProperty().subtract(10));

    this.fx_DataPane.prefWidthProperty().bind(this.fx_RightPane.prefWidthProperty().subtract(10));

    // The extension comes from the "extension" property, falls back to "ext", and the label is
    // empty when neither is set.
    Optional<String> ext = Optional.ofNullable((String) contactInfo.getProperty("extension"));
    ext = Optional.ofNullable(ext.orElse((String) contactInfo.getProperty("ext")));
    this.fx_lbExtends.setText(ext.orElse(""));

    // User details are added before custom details, so the dedicated first phone and e-mail rows
    // come from user details when those have any.
    List<ContactInfo.Detail> detailLists = contactInfo.getUserDetails();

    List<DetailValue> detailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);

    this.fx_AvatarImage.getChildren().clear();

    addData(detailValues);


    detailLists = contactInfo.getCustomDetails();
    List<DetailValue> customDetailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);

    addData(customDetailValues);

    // addData always leaves both flags true, so index evaluates to 2 here.
    int index = isFirstPhoneAdded && isFirstEmailAdded ? 2 : !isFirstPhoneAdded && !isFirstEmailAdded ? -1 : 1;
    addAboutPane(index);

    List<String> tags = contactInfo.getUserTags();

    StringBuilder stringBuilder = new StringBuilder();
    String text = "";
    // Tags are shown with a leading '#' and ended by a space: [a, b] becomes "#a #b ".
    if (tags != null && !tags.isEmpty()) {
      for (String tag : tags) {
        stringBuilder.append("#").append(tag).append(" ");
      }
      text = stringBuilder.toString();
    }

    this.fx_edTags.setTextToEditField(text);

    // Built after fx_AvatarImage was cleared above, so the box holds just this one pane.
    avatarPane = getAvatarPane();
    fx_AvatarImage.getChildren().add(avatarPane);

    // The add button calls addDetailPane with no detail value, unlike the prefilled rows made by
    // addData.
    this.fx_AddData.addMouseEventHandler(event -> addDetailPane(null));
    this.fx_CloseStage.addMouseEventHandler(event -> myPopupWindow.hide());
    this.fx_CloseStage.setBackgroundColor("transparent");

    ClientSingleton.getInstance().setMouseCursor(fx_lbUploadImage);
    // Runs the same chooser as a primary click on the avatar; a null result leaves the current
    // picture.
    fx_lbUploadImage.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
      Image writableImage = getFile();
      if (writableImage != null) {
        avatarPane.setImageView(110, writableImage);
      }
    });

    // update does its work on a pool thread and closes the popup when done.
    fx_SaveButton.addMouseEventHandler(event -> {
      update();
    });

    // The job title prefers the "JobTitle" detail and falls back to "Position"; update always
    // writes it back under "Position".
    ContactInfo.Detail detail = contactInfo.getUserDetail("JobTitle");
    if (detail != null && detail.getValue() != null) {
      this.fx_edJobTitle.setTextToEditField((String) detail.getValue());
    } else {
      detail = contactInfo.getUserDetail("Position");
      if (detail != null && detail.getValue() != null) {
        this.fx_edJobTitle.setTextToEditField((String) detail.getValue());
      }
    }

    detail = contactInfo.getUserDetail("Company");
    if (detail != null && detail.getValue() != null) {
      this.fx_edCompanyTitle.setTextToEditField((String) detail.getValue());
    }

    detail = contactInfo.getUserDetail("About");
    if (detail != null && detail.getValue() != null) {
      this.aboutDataPane.setTextToEditField((String) detail.getValue());
    }

    detail = contactInfo.getUserDetail("Department");
    if (detail != null && detail.getValue() != null) {
      this.fx_edDepartment.setTextToEditField((String) detail.getValue());
    }

    this.fx_edJobTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_job_title"));
    this.fx_edDepartment.setPromptToEditField(ClientSingleton.getInstance().getString("Department"));

    this.fx_edCompanyTitle.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_company_name"));
    this.fx_edTags.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_tags"));


  }

  /**
   * Adds rows in two passes over the same list, phones first and then e-mails; other view types
   * are not added here.
   */
  private void addData(List<DetailValue> detailValues) {
    // view type 0: phone details
    for (DetailValue detailValue : detailValues) {
      if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
        if (!isFirstPhoneAdded) {
          addPhoneDetailPane(detailValue);
          isFirstPhoneAdded = true;
        } else {
          addDetailPane(detailValue);
        }
      }
    }

    // Guarantees a phone row exists, even an empty one, before any e-mail row is placed.
    if (!isFirstPhoneAdded) {
      addPhoneDetailPane(null);
      isFirstPhoneAdded = true;
    }

    // view type 1: e-mail details
    for (DetailValue detailValue : detailValues) {
      if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
        // Since the phone row is guaranteed above, the first e-mail always gets index 1 here.
        if (!isFirstEmailAdded) {
          if (isFirstPhoneAdded) {
            addEmailDetailPane(1, detailValue);

          } else {
            addEmailDetailPane(-1, detailValue);
          }
          isFirstEmailAdded = true;

        } else {
          addDetailPane(detailValue);
        }
      }
    }

    // Likewise guarantees an e-mail row, passing -1 as the index.
    if (!isFirstEmailAdded) {
      addEmailDetailPane(-1, null);
      isFirstEmailAdded = true;
    }
  }

  /**
   * Builds the dedicated phone row; without a detail it stays empty and shows only the phone
   * prompt.
   */
  private void addPhoneDetailPane(DetailValue detailValue) {
    EditDataPaneV editDataPaneV = addDetailPaneParameters(false, 4);
    editDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_phone"));
    if (detailValue != null) {
      editDataPaneV.setSelectedValue(detailValue.getLabel(),
        detailValue.getValue(),
        detailValue.getCode());
    }

  }

  /**
   * Same as the phone row but for e-mail, with the caller's index forwarded to
   * addDetailPaneParameters.
   */
  private void addEmailDetailPane(int index, DetailValue detailValue) {
    EditDataPaneV editDataPaneV = addDetailPaneParameters(index, false, 10);
    editDataPaneV.setPromptToEditField(ClientSingleton.getInstance().getString("prompt_enter_email"));
    if (detailValue != null) {
      editDataPaneV.setSelectedValue(detailValue.getLabel(),
        detailValue.getValue(),
        detailValue.getCode());
    }
  }

  /**
   * The pane is pinned at 110 by 110 pixels through equal min, max and preferred sizes; the
   * 256-pixel images from getFile are passed to it with size 110.
   */
  private AvatarPane getAvatarPane() {
    AvatarPane avatarPane = AvatarPane.getInstance(this.contactInfo, 110, "#f3f4f7", 36, true);
    avatarPane.setMouseListeners(event -> {
      // A right click opens the remove menu only when the contact has an avatar; any other click,
      // including a right click without an avatar, opens the file chooser.
      if (event.getButton().equals(MouseButton.SECONDARY) && contactInfo.hasAvatar()) {
        showRemoveAvatarMenu(event);
      } else {
        Image writableImage = getFile();
        if (writableImage != null) {
          avatarPane.setImageView(110, writableImage);
        }

      }
    });
    avatarPane.setMaxWidth(110.0);
    avatarPane.setMaxHeight(110.0);
    avatarPane.setMinWidth(110.0);
    avatarPane.setMinHeight(110.0);
    avatarPane.setPrefWidth(110.0);
    avatarPane.setPrefHeight(110.0);
    return avatarPane;
  }


  /**
   * Does nothing when no menu was built yet; otherwise hides it if showing and clears its items.
   */
  private void hideRemoveAvatarMenu() {
    if (myRemoveAvatar != null) {
      if (myRemoveAvatar.isShowing()) {
        myRemoveAvatar.hide();
      }
      myRemoveAvatar.clear();
    }
  }

  /**
   * Rebuilds the menu on every call so it never carries items from an earlier one.
   */
  private void showRemoveAvatarMenu(MouseEvent mouseEvent) {
    hideRemoveAvatarMenu();
    myRemoveAvatar = new MyContextMenu();
    myRemoveAvatar.setWithSelection(false);

    // Removing only changes the view and the fields; nothing is sent until update. Clearing
    // pictureImagePath also drops an image picked earlier.
    myRemoveAvatar.addMenuItem(ClientSingleton.getInstance().getString("profile_remove_avatar"), event -> {
      hideRemoveAvatarMenu();
      avatarPane.setLabelView();
      this.isAvatarRemoved = true;
      this.pictureImagePath = null;
    });
    myRemoveAvatar.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());

  }

  /**
   * Returns the cropped 256-pixel square and sets pictureImagePath, or returns null when there is
   * no stage, no scaled image is produced, or any exception occurs.
   */
  private Image getFile() {

    int avatarSize = 256;
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
    fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
    // The dialog is owned by the main view's window; a null stage skips the dialog entirely.
    Stage stage = (Stage) ClientSingleton.getInstance().getMainViewModel().getParentWindow().getScene().getWindow();
    if (stage != null) {
      File file = fileChooser.showOpenDialog(stage);
      ClientSingleton.toLog(this.getClass().getSimpleName(), "file=" + file + (file != null ? " file.getAbsolutePath()=" + file.getAbsolutePath() : ""));

      try {
        // The file is decoded here just to learn its size; the scaled pixels come from
        // getImageFromFile below.
        try (InputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
          Image image = new Image(inputStream);
          int width = (int) image.getWidth();
          int height = (int) image.getHeight();

          // scale so that the shorter side equals avatarSize
          if (width < height) {
            // Integer division truncates: a 600 by 900 portrait gives height 256*900/600 = 384 and
            // width 256, and an 800 by 600 landscape gives width 204800/600 = 341 and height 256.
            height = (avatarSize * height) / width;
            width = avatarSize;
          } else {
            width = (avatarSize * width) / height;
            height = avatarSize;
          }

          // The image is loaded again at the computed size; an empty result leaves
          // pictureImagePath unchanged and the method returns null.
          Optional<Image> writableImage = ClientSingleton.getInstance().getImageFromFile(file, width, height);

          if (writableImage.isPresent()) {
            image = writableImage.get();
            PixelReader pixelReader = image.getPixelReader();

            // Four bytes per pixel in BGRA order, so 256*256*4 = 262144 bytes with a row stride of
            // 4*256 = 1024.
            byte[] buffer = new byte[avatarSize * avatarSize * 4];


            // crop a centered square of avatarSize x avatarSize
            int offsetX = width < height ? 0 : (width - avatarSize) / 2;
            // Centers the crop on the longer side: 341 by 256 gives offsetX (341-256)/2 = 42, and
            // 256 by 384 gives offsetY (384-256)/2 = 64.
            int offsetY = width < height ? (height - avatarSize) / 2 : 0;
            pixelReader.getPixels(offsetX, offsetY, avatarSize, avatarSize, PixelFormat.getByteBgraInstance(), buffer, 0, (4 * avatarSize));

            WritableImage targetImage = new WritableImage(avatarSize, avatarSize);
            PixelWriter pixelWriter = targetImage.getPixelWriter();
            pixelWriter.setPixels(0, 0, avatarSize, avatarSize, PixelFormat.getByteBgraInstance(), buffer, 0, (4 * avatarSize));

            // The name starts with the current time in milliseconds, and the file is deleted when
            // the JVM exits.
            File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), "jpg");
            tmpFile.deleteOnExit();

            BufferedImage bImage = SwingFXUtils.fromFXImage(targetImage, null);
            try {
              // If writing the cropped image fails, the original uncropped file is uploaded
              // instead.
              ImageIO.write(bImage, "png", tmpFile);
              pictureImagePath = tmpFile;
            } catch (IOException ex) {
              pictureImagePath = file;
            }

            // A new pick cancels an earlier removal in this session.
            isAvatarRemoved = false;

            return targetImage;

          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * All saving runs on a pool thread; only hiding the popup is handed back through runLater.
   */
  private void update() {
    MyThreadPoolManager.getInstance().execute(() -> {
      // Existing user details are removed first, so the rows and fields written next replace them.
      List<ContactInfo.Detail> list = contactInfo.getUserDetails();
      for (int i = list.size() - 1; i >= 0; i--) {
        this.removeDetail(list.get(i));
      }

      // Every row with text in fx_DataPane is written back, so the saved details follow the
      // editor's row order.
      this.addDetail(this.fx_DataPane);

      ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
      // Removal wins over a picked file; after either upload the cached avatar for this user ID is
      // removed from ClientSingleton.
      if (this.isAvatarRemoved) {
        try {
          clientConnector.setAvatar(contactInfo, null);
          ClientSingleton.getInstance().removeAvatar(contactInfo.getUserID());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (this.pictureImagePath != null) {
        try {
          clientConnector.setAvatar(this.contactInfo, this.pictureImagePath);
          ClientSingleton.getInstance().removeAvatar(contactInfo.getUserID());
        } catch (Exception e) {
          e.printStackTrace();
          // A failed upload clears the path, so the flag passed to setUserInfo is false and the
          // notification carries no picture path.
          this.pictureImagePath = null;
        }
      }

      // Empty tag text leaves the existing tags untouched. Splitting on '#' and trimming turns "#a
      // #b " into "", "a ", "b " and then into [a, b].
      if (!this.fx_edTags.getText().isEmpty()) {
        List<String> tags = new ArrayList<>();
        String[] tagParts = this.fx_edTags.getText().split("#");
        for (String tagPart : tagParts) {
          String tag = tagPart.trim();
          if (tag.length() > 0) {
            tags.add(tag);
          }
        }

        this.contactInfo.setUserTags(tags);
      }

      // Each field is added only when non-empty, and the job title is saved under "Position"
      // whichever key it was read from.
      String text = this.fx_edJobTitle.getText();
      if (!text.isEmpty()) {
        this.contactInfo.addUserDetail("Position", text);
      }

      text = this.fx_edDepartment.getText();
      if (!text.isEmpty()) {
        this.contactInfo.addUserDetail("Department", text);
      }

      text = this.fx_edCompanyTitle.getText();
      if (!text.isEmpty()) {
        this.contactInfo.addUserDetail("Company", text);
      }

      String about = this.aboutDataPane.getText();
      if (!about.isEmpty()) {
        this.contactInfo.addUserDetail("About", about);
      }
      String name = fx_edpUserName.getText();
      ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo name=" + name + " withImage=" + (this.pictureImagePath != null || this.isAvatarRemoved));
      this.contactInfo.setName(name);

      try {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setUserInfo contactInfo=" + contactInfo + " hashCode=" + contactInfo.hashCode());
        // The second argument is true when the picture was changed or removed; on failure the
        // method returns before notifying, and the popup stays open.
        clientConnector.setUserInfo(contactInfo, this.pictureImagePath != null || this.isAvatarRemoved);
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      // Listeners get the contact's state and, if a new picture was kept, its absolute path.
      Map<String, Object> data = new HashMap<>();
      data.put("state", contactInfo.getState());
      if (this.pictureImagePath != null) {
        data.put("pictureImagePath", pictureImagePath.getAbsolutePath());
      }
      ClientSingleton.getInstance().doNotify(Constants.PROFILE_UPDATED, data);
      ClientSingleton.getInstance().getMainViewModel().clientStateChanged(contactInfo.getState());

      ClientSingleton.getInstance().runLater(() -> {
        this.myPopupWindow.hide();
      });
    });
  }

  /**
   * Precondition: every child of the pane is an EditDataPaneV, and the cast sits outside the try,
   * so a failed cast is not caught here. Rows are written in child order, empty rows are skipped,
   * and a row that throws is printed and skipped.
   */
  private void addDetail(Pane pane) {
    for (int i = 0; i < pane.getChildren().size(); ++i) {
      EditDataPaneV editDataPaneV = (EditDataPaneV) pane.getChildren().get(i);
      try {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addDetail key=" + editDataPaneV.getKey() + " value=" + editDataPaneV.getText());
        if (!editDataPaneV.getText().isEmpty()) {
          contactInfo.addUserDetail(editDataPaneV.getKey(), editDataPaneV.getText());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }


    }
  }

  private void removeDetail(ContactInfo.Detail detail) {
    contactInfo.removeUserDetail(detail);
  }


  /**
   * Reads a big-endian 16-bit value: bytes 0x00 then 0x22 give 34.
   */
  private static final int read2bytes(InputStream in) throws IOException
  {
    return (in.read() << 8) | in.read();
  }


  private static final int readByte(InputStream in) throws IOException
  {
    return in.read();
  }


  /**
   * Reads the EXIF orientation value from a JPEG stream.
   * Returns -2 if the stream does not start with a JPEG APP1 marker,
   * -1 if no valid orientation tag is found.
   */
  public static int getRotation(InputStream in) throws IOException
  {
    // Only the first 100 bytes after the Exif header are kept, so an orientation entry beyond them
    // is not found.
    int [] exif_data = new int [100];
    int n_flag = 0;
    int set_flag = 0;


    // 1 for big-endian data and 0 for little-endian; it picks the byte order of every multi-byte
    // field read below.
    int is_motorola = 0;


    // always check if we have a jpeg magic numbers at the
    // beginning of file (0-3)


    for (int i=0; i<4; i++)
      exif_data[i] = readByte(in);


    // The stream must open with the JPEG start marker FF D8 followed directly by an APP1 marker FF
    // E1; any other start returns -2.
    if (exif_data[0] != 255 ||
      exif_data[1] != 216 ||
      exif_data[2] != 255 ||
      exif_data[3] != 225)
      return -2; // failed


    // segment length, followed by the "Exif\0\0" header


    int length = read2bytes(in);


    // The length counts its own two bytes plus the six-byte Exif header, hence the minus 8; a
    // length of 34 leaves 26 data bytes.
    if (length<8)
    {
      return -1;


    }
    length -= 8;


    for (int i = 0; i < 6; i++)
      exif_data[i] = in.read();


    if (exif_data[0] != 0x45 ||
      exif_data[1] != 0x78 ||
      exif_data[2] != 0x69 ||
      exif_data[3] != 0x66 ||
      exif_data[4] != 0x00 ||
      exif_data[5] != 0x00 )
    {
      return -1;


    }
    // The read is capped at the 100-slot array; the rest of the segment stays unread in the
    // stream.
    length = length > exif_data.length ? exif_data.length : length;
    for (int i = 0; i < length; i++)
      exif_data[i] = in.read();


    // At least 12 bytes must have been read before the header fields below are indexed.
    if (length<12){
      return -1;


    }


    // byte order: "II" = little endian, "MM" = big endian (motorola)
    if (exif_data[0] == 0x49 &&
      exif_data[1] == 0x49) {
      is_motorola = 0;


    } else if (exif_data[0] == 0x4D &&
      exif_data[1] == 0x4D)
    {
      is_motorola = 1;


    } else {
      return -1;


    }


    // check for the 0x002A magic number in the given byte order
    if (is_motorola == 1)
    {
      // In big-endian order 0x002A is stored as 00 2A, in little-endian order as 2A 00.
      if (exif_data[2] != 0x00) return -1;
      if (exif_data[3] != 0x2A) return -1;
    }else
    {
      if (exif_data[3] != 0x00) return -1;
      if (exif_data[2] != 0x2A) return -1;
    }


    // offset of the first directory


    int offset;


    // The first-directory offset has four bytes whose upper two must be zero, so offsets above
    // 65535 are rejected. Little-endian bytes 08 00 00 00 give offset 8, the directory right after
    // the eight-byte TIFF header.
    if (is_motorola == 1)
    {
      if (exif_data[4] != 0x00) return -1;
      if (exif_data[5] != 0x00) return -1;


      offset = exif_data[6];
      offset <<= 8;
      offset += exif_data[7];
    }else
    {
      if (exif_data[7] != 0x00) return -1;
      if (exif_data[6] != 0x00) return -1;


      offset = exif_data[5];
      offset <<= 8;
      offset += exif_data[4];
    }


    // offset must lie within the data read


    if (offset > length - 2) return -1;


    // number of tags


    int number_of_tags;


    // Offsets count from exif_data[0], the start of the TIFF header, so they index the array
    // directly.
    if (is_motorola == 1)
    {
      number_of_tags = exif_data[offset];
      number_of_tags <<= 8;
      number_of_tags += exif_data[offset + 1];


    } else{
      number_of_tags = exif_data[offset + 1];
      number_of_tags <<= 8;
      number_of_tags += exif_data[offset];


    }


    // check if number_of_tags is valid


    if (number_of_tags == 0) return -1;


    // Skips the two-byte entry count; directory entries of 12 bytes each follow.
    offset+=2;


    // Now search for the tagnum


    while (true)
    {
      // check if there is any room to find hex 0x0112


      if (offset > length - 12) return -1;


      // Each entry holds a 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte value, and the
      // tag is read in the stream's byte order.
      int tagnum;


      if (is_motorola == 1)
      {
        tagnum = exif_data[offset];
        tagnum <<= 8;
        tagnum += exif_data[offset+1];


      }else
      {
        tagnum = exif_data[offset+1];
        tagnum <<= 8;
        tagnum += exif_data[offset];
      }


      // check if we have 0x0112 (274 decimal) orientation flag


      if (tagnum == 274){
        // The orientation is a short in the first two value bytes at offset+8; the byte in the
        // high position must be zero, and the other byte gives the value.
        if (is_motorola == 1)
        {
          if(exif_data[offset+8] != 0 ) return -1;
          set_flag = exif_data[offset + 9];


        }
        else
        {
          if (exif_data[offset+9] != 0) return -1;
          set_flag = exif_data[offset + 8];


        }


        // Values above 8 are rejected; any other value is printed and returned.
        if (set_flag > 8) return -1;
        if (n_flag == 1)
        {
          System.out.println("set_flag "+set_flag);
        }else
        {
          System.out.println("set_flag "+set_flag);
        }
        return set_flag;


      }


      // Returns -1 once every counted entry was checked without finding tag 274; otherwise moves
      // on to the next 12-byte entry.
      number_of_tags--;


      if (number_of_tags== 0) return -1;


      offset+=12;


    }


  }


}
