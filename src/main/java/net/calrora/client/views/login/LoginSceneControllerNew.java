/*
 * Drives the login screen. initialize wires the login and domain/proxy forms, the remember-me and
 * password-visibility toggles, theme styling and any LoginApiExtension plugins, then restores
 * saved credentials from a task delayed 300 ms. switchPane swaps which center pane and matching
 * button sit in the two stack panes, so only one form shows at a time. login gathers the field
 * values, stores domain and proxy through ClientSingleton, and passes a map to showSplashPane,
 * which shows the splash and calls signIn after 500 ms. isSaveParams is shared by the checkbox
 * handlers, setCredentials and login, and isShowPassword picks which of the two bound password
 * fields is visible.
 */
package net.calrora.client.views.login;

import api.LoginApiExtension;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.mainview.MainViewSceneController;

public class LoginSceneControllerNew implements Initializable {

    public ImageButton fx_CloseButton;
    public VBox fx_Splash;
    public Label fx_lbLoading;
    public Pane fx_progressBarPane;
    public ImageView fx_imgSetting;
    public ImageView fx_imgBack;
    public TextField fx_etDomain;
    public TextField fx_etProxy;
    public Button fx_btnNext;
    public StackPane fx_CenterStackPane;
    public VBox fx_vbDomainPane;
    public StackPane fx_ButtonsStackPane;
    public VBox fx_vbLoginPane;
    public Label lSettings;
    public Label fx_lRememberMe;
    public Label fx_lBack;
    public StackPane fx_vbCenterPane;
    public VBox fx_LoginPane;
    public HBox fx_hbRememberMe;
    public ImageView fx_ivBackground;
    public StackPane fx_LoginStack;
    public AnchorPane pluginContainer;
    public VBox fx_bottomPane;
    public VBox fx_vbLogoBottom;
    @FXML
    private ImageView fx_imgLogo;
    @FXML
    private ImageView fx_imgLogoBottom;
    @FXML
    private TextField fx_etLogin;
    @FXML
    private TextField fx_etTextPass;
    @FXML
    private PasswordField fx_etPass;
    @FXML
    private Button fx_btnLogin;
    @FXML
    private ImageView fx_imgRememberMe;
    @FXML
    private ImageView fx_imgEye;
    @FXML
    private CheckBox fx_cbEye;
    @FXML
    private VBox fx_bpRoot;

    /**
     * Remember-me state. Three click handlers toggle it, the delayed task and setCredentials
     * reload it from ClientSingleton, and login sends it as isSave.
     */
    private boolean isSaveParams = false;
    /**
     * When true, fx_etTextPass (plain text) is shown instead of fx_etPass. Both fields share their
     * text through the bidirectional binding set up in initialize.
     */
    private boolean isShowPassword = false;

    /**
     * Set by the password field's key handler. While it is true, the text listener does not treat
     * edits as changes to a restored password.
     */
    private boolean isControlPressed;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize start");
        fx_btnLogin.getStylesheets()
                .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnLogin.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnLogin);
        ClientSingleton.getInstance().setMouseCursor(fx_btnLogin);

        ClientSingleton.getInstance().setImageToImageView(fx_imgLogo, "main_emblem.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgLogoBottom, "bottom_emblem.png");

        String loginBottomPadding = ClientSingleton.getInstance().getStyleValue(Constants.LOGIN_BOTTOM_PADDING);
        // A value of "0" keeps the bottom logo's FXML height. Any other value must parse as an
        // int, or parseInt throws.
        if (!"0".equals(loginBottomPadding)) {
            fx_imgLogoBottom.setFitHeight(Integer.parseInt(loginBottomPadding));
        }

        fx_btnLogin.setOnAction(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "lfx_btnLogin action");

            login();
        });
        // Enter in the password field submits the form, while Enter in the login field only moves
        // focus to the password field.
        fx_etPass.setOnAction(event -> login());
        fx_etLogin.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                fx_etPass.requestFocus();
            }
        });

        // Runs once after 300 ms. It refreshes the remember-me flag and image, and it schedules
        // setCredentials only when saving is enabled.
        TimerExecutor.getInstance().setMyAction(() -> {
            isSaveParams = ClientSingleton.getInstance().isSaveConnectionParameters();
            makeRememberMe();
            if (isSaveParams) {
                ClientSingleton.getInstance().runLater(() -> setCredentials());
            }
        }).startWithDelay(300);

        // Editing a restored saved password clears the field so it has to be typed again
        fx_etPass.textProperty().addListener((observable, oldValue, newValue) -> {
            // The eye icon is hidden only while a restored password fills the field. The field is
            // cleared only if a password is stored, the old text was non-empty and the text
            // actually changed. The listener skips this when the last key was Ctrl or Ctrl+A.
            if (!fx_imgEye.isVisible() && !isControlPressed) {
                Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
                if (password.isPresent() && oldValue != null && !oldValue.isEmpty() && !oldValue.equals(newValue)) {
                    fx_etPass.setText("");
                    fx_imgEye.setVisible(true);
                    fx_etPass.requestFocus();
                }
            }
        });

        // Both combinations match with Ctrl held: the first with A, the second with V.
        final KeyCombination keyCombinationShiftA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        final KeyCombination keyCombinationShiftV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        fx_etPass.setOnKeyPressed(event -> {
            // Recomputed on every key press, so any other key resets the flag and re-enables the
            // clear-on-edit listener.
            isControlPressed = (event.getCode() == KeyCode.CONTROL) || (keyCombinationShiftA.match(event));
            // Ctrl+V with text on the clipboard makes the eye icon visible again. The listener
            // above only acts while the icon is hidden.
            if (keyCombinationShiftV.match(event)) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                if (clipboard != null) {
                    final String text = clipboard.getString();
                    if (text != null && !fx_imgEye.isVisible()) {
                        fx_imgEye.setVisible(true);
                        fx_etPass.requestFocus();
                    }
                }
            }
        });
        // Applies the initial isShowPassword value of false: the masked field is visible and the
        // plain eye image is shown.
        makeEye();

        ClientSingleton.getInstance().setMouseCursor(fx_imgRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_lRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_hbRememberMe);

        // The image, the label and their HBox all toggle the same flag and then redraw the
        // checkbox image.
        fx_imgRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });
        fx_lRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });
        fx_hbRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });

        ClientSingleton.getInstance().setMouseCursor(fx_imgEye);

        fx_imgEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            isShowPassword = !isShowPassword;
            makeEye();
        });

        // The plain-text field starts hidden. The binding keeps it and fx_etPass holding the same
        // text, so switching visibility never loses input.
        fx_etTextPass.setVisible(false);
        fx_etTextPass.textProperty().bindBidirectional(fx_etPass.textProperty());

        // When a login background style exists, the close button's own background is made
        // transparent.
        Optional<String> mayBeBackground = ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE);
        mayBeBackground.ifPresent(style -> {
            fx_CloseButton.setBackgroundColor("-fx-background-color: transparent;");
        });
        ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, "login/win_close.png");
        fx_CloseButton.addMouseEventHandler(event -> UserClient.exitApp(false));

        LoginUtils.setCaretSkin(fx_etLogin);
        LoginUtils.setCaretSkin(fx_etPass);

        ClientSingleton.getInstance().runLater(() -> fx_bpRoot.requestFocus());

        ClientSingleton.getInstance().setImageToImageView(fx_imgSetting, "login/ic_login_settings.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgSetting);
        fx_imgSetting.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> switchPane(true));
        // Order matters here. loadDomainScene ends by detaching the splash, and switchPane(false)
        // further down removes the domain pane and Next button, so the login form shows first.
        loadDomainScene();
        initSplashComponents();

        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, lSettings);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lRememberMe);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lBack);

        fx_lbLoading.setStyle("-fx-text-fill:"
                + ClientSingleton.getInstance().getStyleValue(Constants.PROGRESS_INDICATOR_STYLE));

        // Starts on the login form. The settings icon switches to the domain pane.
        switchPane(false);

        Optional<String> optionalB = ClientSingleton.getInstance().getStyle(Constants.HAS_LOGIN_BACKGROUND_IMAGE);

        // Only an explicit "false" drops the background ImageView and paints the theme colour on
        // the root. A missing value or any other value loads the background image.
        if (optionalB.isPresent() && "false".equals(optionalB.get())) {
            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_bpRoot);
            fx_LoginStack.getChildren().remove(fx_ivBackground);
        } else {
            ClientSingleton.getInstance().setBackgroundImage(fx_ivBackground,
                    "login/ic_login_background.png");
        }

        // Each LoginApiExtension found on the classpath whose content is non-null is anchored 10
        // px from every edge of pluginContainer. getContent is called two or three times per
        // extension.
        ServiceLoader<LoginApiExtension> loader = ServiceLoader.load(LoginApiExtension.class);
        ClientSingleton.toLog(getClass().getSimpleName(), "ServiceLoader loader = " + loader);
        for (LoginApiExtension ext : loader) {
            ClientSingleton.toLog(getClass().getSimpleName(), "LoginApiExtension ext = " + ext + " " + ext.getContent());
            if (ext.getContent() != null) {
                Node node = ext.getContent();
                pluginContainer.getChildren().add(node);
                AnchorPane.setRightAnchor(node, 10.0);
                AnchorPane.setLeftAnchor(node, 10.0);
                AnchorPane.setTopAnchor(node, 10.0);
                AnchorPane.setBottomAnchor(node, 10.0);
            }
        }
        // With no plugin nodes, the empty container is removed from the bottom pane so the VBox
        // lays out nothing for it.
        if (pluginContainer.getChildren().isEmpty()) {
            fx_bottomPane.getChildren().remove(pluginContainer);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize done");
    }

    /**
     * Styles the Next button like the login button and prefills domain and proxy from stored
     * properties. It then wires the back arrow, the Next button and the Enter-key focus moves for
     * the domain pane.
     */
    private void loadDomainScene() {
        fx_btnNext.getStylesheets()
                .add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/myunselectedbutton.css"));
        fx_btnNext.getStyleClass().add("buttonsStyleClass");
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnNext);
        ClientSingleton.getInstance().setMouseCursor(fx_btnNext);

        Optional<String> domain = ClientSingleton.getInstance().getStringProperty("domain");
        domain.ifPresent(s -> fx_etDomain.setText(s));
        Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
        proxy.ifPresent(s -> fx_etProxy.setText(s));

        ClientSingleton.getInstance().setImageToImageView(fx_imgBack, "login/ic_login_arrow_back.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgBack);
        fx_imgBack.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> switchPane(false));


        ClientSingleton.getInstance().setMouseCursor(fx_btnNext);
        fx_btnNext.setOnAction(event -> {
            // An empty proxy is not saved here, so any earlier stored proxy remains. login()
            // writes the proxy even when it is empty.
            if (!fx_etProxy.getText().isEmpty()) {
                ClientSingleton.getInstance().setProperty("proxy", fx_etProxy.getText().trim());
            }
            switchPane(false);
        });
        fx_etProxy.setOnAction(event -> {
            fx_etProxy.requestFocus();
        });
        fx_etDomain.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                fx_etProxy.requestFocus();
            }
        });
        LoginUtils.setCaretSkin(fx_etDomain);
        LoginUtils.setCaretSkin(fx_etProxy);
        // Passing null only detaches the splash; it does not start a sign-in.
        showSplashPane(null);
    }

    /**
     * Removes the other pane and its button first, then adds the target pair only if that pane is
     * absent, so the pane and its button are always added or removed together. For example,
     * calling switchPane(true) twice adds fx_vbDomainPane and fx_btnNext just once.
     */
    private void switchPane(boolean toDomainPane) {
        if (toDomainPane) {
            fx_CenterStackPane.getChildren().remove(fx_vbLoginPane);
            fx_ButtonsStackPane.getChildren().remove(fx_btnLogin);
            if (!fx_CenterStackPane.getChildren().contains(fx_vbDomainPane)) {
                fx_CenterStackPane.getChildren().add(fx_vbDomainPane);
                fx_ButtonsStackPane.getChildren().add(fx_btnNext);
            }
        } else {
            fx_CenterStackPane.getChildren().remove(fx_vbDomainPane);
            fx_ButtonsStackPane.getChildren().remove(fx_btnNext);
            if (!fx_CenterStackPane.getChildren().contains(fx_vbLoginPane)) {
                fx_CenterStackPane.getChildren().add(fx_vbLoginPane);
                fx_ButtonsStackPane.getChildren().add(fx_btnLogin);
            }
        }
    }

    /**
     * Reverses showSplashPane by making the login pane visible and detaching the splash.
     */
    public void hideSplashPane() {
        fx_LoginPane.setVisible(true);
        fx_vbCenterPane.getChildren().remove(fx_Splash);
    }

    /**
     * With data, it adds the splash once, hides the form and close button, and after 500 ms calls
     * signIn with the map's login, password and isSave entries. The casts expect String, String
     * and Boolean, which is how login() builds the map. With null, it detaches the splash.
     */
    public void showSplashPane(Map<String, Object> data) {
        ClientSingleton.toLog(getClass().getSimpleName(), "loginData is not null " + (data != null));
        if (data != null) {
            if (!fx_vbCenterPane.getChildren().contains(fx_Splash)) {
                fx_vbCenterPane.getChildren().add(fx_Splash);
            }
            fx_LoginPane.setVisible(false);
            fx_CloseButton.setVisible(false);
            TimerExecutor.getInstance().setMyAction(() -> {
                String password = (String) data.get("password");
                String login = (String) data.get("login");
                Boolean isSave = (Boolean) data.get("isSave");
                ClientSingleton.getInstance().signIn(login, password, isSave);
            }).startWithDelay(500);
        } else {
            fx_vbCenterPane.getChildren().remove(fx_Splash);
            if (!fx_LoginPane.isVisible()) {
                fx_LoginPane.setVisible(false);
                fx_CloseButton.setVisible(false);
            }
        }
    }

    /**
     * Puts ClientSingleton's progress indicator into the splash and sets the localized "loading"
     * text. ResourceBundle.getString throws MissingResourceException if that key is absent.
     */
    private void initSplashComponents() {
        ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        fx_progressBarPane.getChildren().add(progressIndicator);
        fx_lbLoading.setText(ClientSingleton.getInstance().getResourceBundle().getString("loading"));

    }

    /**
     * Shows exactly one of the two bound password fields and picks the eye image. The crossed eye
     * is used while the text is visible, and the images come from custom_icons when WhiteLabels
     * reports custom icons.
     */
    private void makeEye() {
        fx_etTextPass.setVisible(isShowPassword);
        fx_etPass.setVisible(!isShowPassword);
        String imgPath;
        if (isShowPassword) {
            imgPath = (WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye_crossed.png" : "login/ic_login_eye_crossed.png");
        } else {
            imgPath = (WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye.png" : "login/ic_login_eye.png");
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgEye, imgPath);
    }

    /**
     * Only redraws the checkbox image; callers change isSaveParams before calling it.
     */
    private void makeRememberMe() {
        ClientSingleton.getInstance().setImageToImageView(fx_imgRememberMe,
                isSaveParams ? "login/ic_login_check_on.png" : "login/ic_login_check_off.png");
    }

    /**
     * Domain is stored only when non-empty, but proxy is always stored, even as an empty string.
     * Both credentials are trimmed, so " pass " is sent as "pass". Empty values are still passed
     * on to showSplashPane.
     */
    public void login() {
        if (!fx_etDomain.getText().isEmpty()) {
            ClientSingleton.getInstance().setProperty("domain", fx_etDomain.getText().trim());
        }
        ClientSingleton.getInstance().setProperty("proxy", fx_etProxy.getText().trim());
        String userName = fx_etLogin.getText() != null ? fx_etLogin.getText().trim() : "";
        String userPassword = fx_etPass.getText() != null ? fx_etPass.getText().trim() : "";
        // Logs only whether each value is empty, never the values themselves.
        System.out.println("login userName is empty " + userName.isEmpty() +
                " userPassword is empty " + userPassword.isEmpty());
        Map<String, Object> map = new HashMap<>();
        map.put("password", userPassword);
        map.put("login", userName);
        map.put("isSave", isSaveParams);
        showSplashPane(map);
    }

    /**
     * Reloads the stored proxy into the field before showing the domain pane, which overwrites any
     * unsaved edit to it.
     */
    public void showDomainPane() {
        Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
        proxy.ifPresent(s -> fx_etProxy.setText(s));
        switchPane(true);
    }

    /**
     * Always shows the close button. Saved values are restored only when saving is enabled and the
     * login field is still empty, so typed input is kept. A non-empty restored password hides the
     * eye icon, which arms the clear-on-edit listener. When login, domain and password are all
     * found, the plugin container is removed.
     */
    public void setCredentials() {
        ClientSingleton.toLog(getClass().getSimpleName(), "setCredentials");
        isSaveParams = ClientSingleton.getInstance().isSaveConnectionParameters();
        fx_CloseButton.setVisible(true);
        if (isSaveParams && fx_etLogin.getText().isEmpty()) {
            Optional<String> login = ClientSingleton.getInstance().getStringProperty("login");
            login.ifPresent(s -> fx_etLogin.setText(s));

            Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
            password.ifPresent(s -> {
                String pass = String.valueOf(s);
                fx_etPass.setText(pass);
                if (fx_imgEye.isVisible() && !pass.isEmpty()) {
                    fx_imgEye.setVisible(false);
                }
            });

            Optional<String> domain = ClientSingleton.getInstance().getStringProperty("domain");
            domain.ifPresent(s -> fx_etDomain.setText(s));

            Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
            proxy.ifPresent(s -> fx_etProxy.setText(s));

            if (login.isPresent() && domain.isPresent() && password.isPresent()) {
                fx_bottomPane.getChildren().remove(pluginContainer);
            }
        }
    }
}
