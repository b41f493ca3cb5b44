/*
 * Builds and shows a fixed-width popup where the user enters an old password and a new one twice,
 * then hands them to the client connector. The constructor does all the work through
 * initComponents, which loads the FXML with this object as controller, applies theme styles, wires
 * three eye toggles, picks a background and shows the popup centred. Each toggle pairs a
 * PasswordField with a TextField holding the same text, and makeEye swaps which one is visible.
 * The save handler checks that the two new entries match before hiding the popup and calling
 * changePassword.
 */
package net.calrora.client.views.changepassword;

import java.io.IOException;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.views.mainview.MainViewSceneController;

public class ChangePasswordController {
    @FXML
    private VBox fx_vbRoot;
    /**
     * All three flags start false, so every field opens masked; each flag is flipped only by its
     * own eye click handler.
     */
    private boolean isShowOldPassword, isShowNewPassword, isShowConfirmPassword;
    @FXML
    private ImageView fx_imgLogo, fx_ivBackground, fx_imgLogoBottom;
    @FXML
    private TextField fx_etOldTextPass, fx_etNewTextPass, fx_etConfirmTextPass;
    @FXML
    private PasswordField fx_etOldPass, fx_etNewPass, fx_etConfirmPass;
    @FXML
    private ImageView fx_cbOldEye, fx_cbNewEye, fx_cbConfirmEye;
    @FXML
    private CloseImageButton fx_CloseStage;
    @FXML
    private Button fx_btnSave;
    @FXML
    private Label fx_lbTitle;
    @FXML
    private StackPane fx_LoginStack;

    public ChangePasswordController() {
        try {
            initComponents();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initComponents() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/changepassword/changepassword.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // The controller must be set before load so the @FXML fields are injected; every later
        // step in this method reads them.
        loader.setController(this);

        StackPane fx_MainPane = loader.load();
        fx_MainPane.setStyle("-custom-main-font: " + Constants.DEFAULT_FONT_FAMILY + ";");
        fx_MainPane.setMaxWidth(340.0);
        fx_MainPane.setMaxHeight(Constants.SPLASH_HEIGHT);
        fx_MainPane.setMinWidth(340.0);
        fx_MainPane.setMinHeight(Constants.SPLASH_HEIGHT);

        ClientSingleton.getInstance().setImageToImageView(fx_imgLogo, "main_emblem.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgLogoBottom, "bottom_emblem.png");

        // UNSELECTED
        fx_btnSave.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnSave.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnSave);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lbTitle);

        // Eye 1
        ClientSingleton.getInstance().setMouseCursor(fx_cbOldEye);
        fx_etOldTextPass.setVisible(false);
        makeEye(fx_etOldTextPass, fx_etOldPass, fx_cbOldEye, isShowOldPassword);
        fx_cbOldEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowOldPassword = !isShowOldPassword;
            makeEye(fx_etOldTextPass, fx_etOldPass, fx_cbOldEye, isShowOldPassword);
        });
        // The bidirectional binding keeps the plain and masked fields in sync, so toggling never
        // loses typed text and the save handler can read the PasswordField whichever one was
        // visible.
        fx_etOldTextPass.textProperty().bindBidirectional(fx_etOldPass.textProperty());

        // Eye 2
        ClientSingleton.getInstance().setMouseCursor(fx_cbNewEye);
        fx_etNewTextPass.setVisible(false);
        makeEye(fx_etNewTextPass, fx_etNewPass, fx_cbNewEye, isShowNewPassword);
        fx_cbNewEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowNewPassword = !isShowNewPassword;
            makeEye(fx_etNewTextPass, fx_etNewPass, fx_cbNewEye, isShowNewPassword);
        });
        fx_etNewTextPass.textProperty().bindBidirectional(fx_etNewPass.textProperty());

        // Eye 3
        ClientSingleton.getInstance().setMouseCursor(fx_cbConfirmEye);
        fx_etConfirmTextPass.setVisible(false);
        makeEye(fx_etConfirmTextPass, fx_etConfirmPass, fx_cbConfirmEye, isShowConfirmPassword);
        fx_cbConfirmEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowConfirmPassword = !isShowConfirmPassword;
            makeEye(fx_etConfirmTextPass, fx_etConfirmPass, fx_cbConfirmEye, isShowConfirmPassword);
        });
        fx_etConfirmTextPass.textProperty().bindBidirectional(fx_etConfirmPass.textProperty());

        // Focus is deferred and given to the root, so no password field holds focus when the popup
        // opens.
        ClientSingleton.getInstance().runLater(() -> fx_vbRoot.requestFocus());

        // Apply background specific style
        Optional<String> optionalBackground = ClientSingleton.getInstance().getStyle(Constants.HAS_LOGIN_BACKGROUND_IMAGE);
        // Only an explicit "false" removes the background image view and paints the theme
        // background; a missing value or any other text takes the image branch.
        if (optionalBackground.isPresent() && "false".equals(optionalBackground.get())) {
            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_vbRoot);
            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_MainPane);
            fx_LoginStack.getChildren().remove(fx_ivBackground);
        } else {
            ClientSingleton.getInstance().setBackgroundImage(fx_ivBackground, "login/ic_login_background.png");
            Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MainPane);
        }

        // Scene Loader
        MyPopupWindow myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane)
                .setAlwaysOnTop(false)
                .initMotionListeners(fx_vbRoot);

        ClientSingleton.getInstance().setImageToImageView(fx_CloseStage, "login/win_close.png");
        // Closing only hides the popup; no request is sent.
        fx_CloseStage.addMouseEventHandler(event -> myPopupWindow.hide());

        ClientSingleton.getInstance().setMouseCursor(fx_btnSave);
        // When no client connector is present, clicking Save does nothing at all.
        fx_btnSave.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                String oldPassword = fx_etOldPass.getText();
                String newPassword = fx_etNewPass.getText();
                String confirmPassword = fx_etConfirmPass.getText();
                // A mismatch throws with a localized message that the catch below shows as an
                // alert while the popup stays open; two empty entries count as a match.
                if (!newPassword.equals(confirmPassword)) {
                    throw new Exception(ClientSingleton.getInstance().getString("cp_prompt_conf_error"));
                }
                // The popup is hidden before the request, so an exception from changePassword is
                // shown as an alert after it has closed.
                myPopupWindow.hide();
                // Passing confirmPassword is the same as passing newPassword, since the check
                // above guarantees they are equal.
                clientConnector.changePassword(oldPassword, confirmPassword);
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
            }
        }));

        myPopupWindow.showInCenter();

        String loginBottomPadding = ClientSingleton.getInstance().getStyleValue(Constants.LOGIN_BOTTOM_PADDING);
        // Any value other than "0" is parsed as the bottom logo's fit height, e.g. "24" gives 24;
        // text that is not an integer, including null, throws NumberFormatException, which the
        // constructor's IOException catch does not handle.
        if (!"0".equals(loginBottomPadding)) {
            fx_imgLogoBottom.setFitHeight(Integer.parseInt(loginBottomPadding));
        }
    }

    /**
     * Shows exactly one field of the pair and sets the eye icon: crossed while plain text is
     * shown, open while masked, taken from custom_icons when WhiteLabels.isCustomIcons() is true
     * and from login otherwise.
     */
    private void makeEye(TextField fx_etTextPass, PasswordField fx_etPass, ImageView fx_imgEye, boolean isShowPassword) {
        fx_etTextPass.setVisible(isShowPassword);
        fx_etPass.setVisible(!isShowPassword);
        String imgPath;
        if (isShowPassword) {
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye_crossed.png" : "login/ic_login_eye_crossed.png";
        } else {
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye.png" : "login/ic_login_eye.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgEye, imgPath);
    }
}
