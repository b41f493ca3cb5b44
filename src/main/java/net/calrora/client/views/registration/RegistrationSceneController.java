/*
 * Drives a login screen in three stages. The user first enters a domain, which is resolved and
 * queried for login options on a single background thread. The login and password inputs are then
 * put into the layout, along with at most one external-service sign-in item. A separate two-scene
 * flow handles sending a password-reset email. Whether fx_vbInputLoginPass and fx_pErrorMessage
 * are children of fx_vbLoginPane is the shared state most methods test: the first marks that the
 * domain stage has passed, and the second blocks login until an edit clears it. A splash overlay
 * covers the form during each slow step, and isShutdown freezes it once sign-in has been handed
 * off.
 */
package net.calrora.client.views.registration;

import api.LoginApiExtension;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.registration.services.ServiceItem;

/**
 * As an Initializable controller, the public node fields below are expected to be set from the
 * FXML before initialize runs, and initialize dereferences nearly all of them.
 */
public class RegistrationSceneController implements Initializable {

    public ImageView fx_ivBackground;
    public BorderPane fx_bpRoot;
    public ImageButton fx_CloseButton;
    public ImageView fx_imgLogo;
    public VBox fx_Splash;
    public Label fx_lbLoading;
    public Pane fx_progressBarPane;
    public VBox fx_vbSettingPane;
    public ImageView fx_imgBack;
    public Label fx_lBack;
    public TextField fx_etProxy;
    public StackPane fx_CenterStackPane;
    public VBox fx_bottomImagePane;
    /**
     * Holds nodes contributed by LoginApiExtension providers. It is taken out of
     * fx_bottomImagePane when no provider adds content, and again when the login inputs are
     * inserted.
     */
    public AnchorPane pluginContainer;
    public ImageView fx_imgLogoBottom;
    public Button fx_btnLogin;
    public Button fx_btnNext;
    public StackPane fx_ButtonsStackPane;
    public ImageView fx_imgSetting;
    public Label lSettings;
    public TextField fx_etDomain;
    public StackPane fx_hbDomainArrow;
    public ImageView fx_imgDomainArrow;
    public PasswordField fx_etPass;
    public TextField fx_etLogin;
    /**
     * Plain-text twin of fx_etPass. Both share one text value through a bidirectional binding, and
     * makeEye decides which of the two is visible.
     */
    public TextField fx_etTextPass;
    public ImageView fx_imgRememberMe;
    public Label fx_lRememberMe;
    public Label fx_lForgotPass;
    public VBox fx_vbLoginPane;
    /**
     * This pane is attached to and detached from fx_vbLoginPane rather than only hidden, so
     * contains() on that list reports whether the domain stage has been passed.
     */
    public VBox fx_vbInputLoginPass;
    public ImageView fx_imgEye;
    public VBox fx_vbCenterPane;
    /**
     * A single error pane moved between fx_vbLoginPane and fx_vbResetPasswordPane. While it sits
     * in the login pane, login() returns without doing anything.
     */
    public Pane fx_pErrorMessage;
    public Text fx_tErrorMessage;
    public StackPane fx_LoginStack;
    public HBox fx_hbBackground;
    public Button fx_btDomainArrow;

    public Button fx_btnSendResetEmail, fx_btnBackToSingIn;
    public VBox fx_vbResetPasswordPane;
    public Label fx_lResetPasswordPass;
    public HBox fx_pResetPasswordMessage;
    public Text fx_tResetPasswordMessage;
    public TextField fx_etResetPasswordDomain, fx_etResetPasswordLogin;

    public VBox fx_vbCheckEmailPane;
    public Label fx_lCheckEmail;
    public HBox fx_pCheckEmailMessage;
    public Text fx_tCheckEmailedMessage;
    public ImageView fx_imgResetBack;
    public Label fx_lResetBack;
    public HBox fx_hbResetBack;
    /**
     * fx_servicesContainer receives at most one ServiceItem pane, built from the first entry of
     * the login options.
     */
    public VBox fx_servicesContainer, fx_servicesPane;
    public Label fx_servicesOrLabel;

    public StackPane fx_spDomain;
    public HBox fx_hbDomainSetting, fx_hbProxyBack;
    public StackPane fx_hbProxyDomainIconsPane;
    public BorderPane fx_bpProxyDomainIconsPane;
    public BorderPane fx_bpRememberMe;
    public StackPane fx_spServicesPane;

    /**
     * Once true, hideSplashPane and removeSplashPane leave the splash in place. This is how the
     * screen stays covered after sign-in has been scheduled.
     */
    public boolean isShutdown() {
        return isShutdown;
    }

    public void setShutdown(boolean shutdown) {
        isShutdown = shutdown;
    }

    /**
     * isSaveParams is the in-memory remember-me choice passed to signIn. isControlPressed records
     * whether the last key pressed in the password field was Control alone or Ctrl+A.
     */
    private boolean isSaveParams, isShowPassword, isControlPressed;
    /**
     * Scene codes for switchScene. currentScene decides whether the error pane goes into the login
     * pane or the reset pane.
     */
    private final int MAIN_SCENE = 0, SEND_RESET_PASSWORD_SCENE = 1, CHECK_EMAIL_SCENE = 2;
    private int currentScene = MAIN_SCENE;
    /**
     * Created lazily by checkDomainName and created again after shutDown has called shutdownNow on
     * it, so each domain check runs on one worker thread.
     */
    private ExecutorService executors;
    private boolean isShutdown = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize start");

        // Starts in masked mode. Because of the binding, text typed in either field appears in the
        // other.
        fx_etTextPass.setVisible(false);
        fx_etTextPass.textProperty().bindBidirectional(fx_etPass.textProperty());

        // Starts in the domain-only state: the inputs and error pane are removed from the tree, so
        // every contains() check stays false until addInputPanes runs.
        fx_btnLogin.setVisible(false);
        fx_vbLoginPane.getChildren().remove(fx_vbInputLoginPass);
        fx_vbLoginPane.getChildren().remove(fx_pErrorMessage);

        ClientSingleton.getInstance().setMouseCursor(fx_btnLogin);
        ClientSingleton.getInstance().setMouseCursor(fx_btnSendResetEmail);
        ClientSingleton.getInstance().setMouseCursor(fx_btnBackToSingIn);

        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnLogin);
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnNext);
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnSendResetEmail);
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btnBackToSingIn);
        Theme.getInstance().applyTo(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, fx_btDomainArrow);

        // The Next button is shown only in the proxy settings view, and clicking it returns to the
        // login view.
        fx_btnNext.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            imageSettingBackAction(true);
        });

        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etLogin);
        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etPass);
        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etTextPass);
        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etDomain);
        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etProxy);

        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordDomain);
        Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordLogin);
        Theme.getInstance().applyTo(Constants.LOGIN_BIG_TITLE_TEXT_FILL, fx_lbLoading);
        Theme.getInstance().applyTo(Constants.LOGIN_BIG_TITLE_TEXT_FILL, fx_lResetPasswordPass);
        Theme.getInstance().applyTo(Constants.LOGIN_BIG_TITLE_TEXT_FILL, fx_lCheckEmail);

        // The services pane and the bottom image pane take their preferred height from the same
        // stack pane, so whichever one is visible fills it.
        fx_servicesPane.prefHeightProperty().bind(fx_spServicesPane.heightProperty());
        fx_bottomImagePane.prefHeightProperty().bind(fx_spServicesPane.heightProperty());

        // The forgot-password link stays hidden until addInputPanes decides whether it applies.
        // Its text colour comes from the login button background style value.
        fx_lForgotPass.setVisible(false);
        ClientSingleton.getInstance().getStyle(Constants.LOGIN_BUTTON_BACKGROUND_STYLE).ifPresent(textColor -> {
            fx_lForgotPass.setStyle("-fx-text-fill:" + textColor + ";-fx-font-weight: 600;");
        });

        try {
            ClientSingleton.getInstance().setStyledTextFont(fx_tErrorMessage, false, "#e65d5d");
        } catch (Exception ignored) {
        }

        // A label fill containing "white" or "ffffff" is kept. Any other value, for example
        // "#333333", is replaced by the subject text fill. A null value stays null and is passed
        // on as is.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.LOGIN_LABEL_TEXT_FILL);
        if (color != null) {
            if (!color.contains("white") && !color.contains("ffffff")) {
                color = ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL);
            }
        }
        try {
            ClientSingleton.getInstance().setStyledTextFont(fx_tResetPasswordMessage, false, color);
            ClientSingleton.getInstance().setStyledTextFont(fx_tCheckEmailedMessage, false, color);
        } catch (Exception ignored) {
        }


        ClientSingleton.getInstance().setMouseCursor(fx_lForgotPass);
        fx_lForgotPass.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            switchScene(SEND_RESET_PASSWORD_SCENE);
        });

        ClientSingleton.getInstance().setImageToImageView(fx_imgSetting, "login/ic_login_settings.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgSetting);
        // The settings icon switches to the proxy view, hiding the login inputs, the domain row
        // and remember-me.
        fx_imgSetting.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            imageSettingBackAction(false);
        });

        ClientSingleton.getInstance().setImageToImageView(fx_imgBack, "login/ic_login_arrow_back.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgBack);
        fx_imgBack.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            imageSettingBackAction(true);
        });

        ClientSingleton.getInstance().setImageToImageView(fx_imgResetBack, "login/ic_login_arrow_back.png");
        ClientSingleton.getInstance().setMouseCursor(fx_imgResetBack);
        // Leaving the reset scene clears any reset error before the main scene is restored.
        fx_imgResetBack.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            removeErrorMessage();
            switchScene(MAIN_SCENE);
        });

        ClientSingleton.getInstance().setImageToImageView(fx_imgDomainArrow, "login/login_arrow.png");
        ClientSingleton.getInstance().setMouseCursor(fx_hbDomainArrow);
        ClientSingleton.getInstance().setMouseCursor(fx_imgDomainArrow);

        // One handler serves the arrow image, its box and the arrow button, so all three start the
        // same domain check.
        EventHandler<MouseEvent> eventHandler = event -> {
            checkDomainName();
        };
        fx_imgDomainArrow.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);
        fx_hbDomainArrow.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);
        fx_btDomainArrow.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);

        ClientSingleton.getInstance().setImageToImageView(fx_imgLogo, "main_emblem.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgLogoBottom, "bottom_emblem.png");

        // makeEye runs with isShowPassword false, so the masked field starts visible and shows the
        // matching eye icon.
        initDomainField();
        initPassField();
        initLoginField();
        initResetFields();
        initSplashComponents();
        makeEye();

        ClientSingleton.getInstance().setMouseCursor(fx_imgEye);
        fx_imgEye.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Flips between masked and plain-text password. The text itself is never touched
            // because both fields share it.
            isShowPassword = !isShowPassword;
            makeEye();
        });


        ClientSingleton.getInstance().setMouseCursor(fx_imgRememberMe);
        fx_imgRememberMe.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Only the flag and the icon change here. The choice takes effect when login() puts it
            // into the sign-in data as "isSave".
            isSaveParams = !isSaveParams;
            makeRememberMe();
        });
        fx_btnLogin.setOnAction(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "lfx_btnLogin action");
            login();
        });

        // When a login background style is defined, the close button becomes transparent and the
        // "or" label is styled with the login label fill at size 15.
        ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE).ifPresent(s -> {
            fx_CloseButton.setBackgroundColor("-fx-background-color: transparent;");
            fx_servicesOrLabel.setStyle(String.format(Theme.getInstance().getCSS_TITLE_TEXT_FILL(15, false), ClientSingleton.getInstance().getStyleValue(Constants.LOGIN_LABEL_TEXT_FILL)) + "-fx-background-color: transparent;");
        });

        ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, "login/win_close.png");
        fx_CloseButton.addMouseEventHandler(event -> {
            UserClient.exitApp(false);
        });

        Theme.getInstance().applyTo(Constants.LOGIN_MEDIUM_LABEL_TEXT_FILL, lSettings);
        Theme.getInstance().applyTo(Constants.LOGIN_MEDIUM_LABEL_TEXT_FILL, fx_lBack);

        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lRememberMe);
        Theme.getInstance().applyTo(Constants.LOGIN_LABEL_TEXT_FILL, fx_lResetBack);

        Optional<String> hasBackgroundImage = ClientSingleton.getInstance().getStyle(Constants.HAS_LOGIN_BACKGROUND_IMAGE);
        // Only the exact value "false" switches to a colour background and removes the image box.
        // An absent or any other value loads the background image.
        if (hasBackgroundImage.isPresent() && "false".equals(hasBackgroundImage.get())) {
            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_bpRoot);
            fx_LoginStack.getChildren().remove(fx_hbBackground);
        } else {
            ClientSingleton.getInstance().setBackgroundImage(fx_ivBackground, "login/ic_login_background.png");
        }
        loadLoginApiExtension();

        // Second call: removeIf drops the indicator added earlier before a new one is added, so
        // the pane ends with a single indicator.
        initSplashComponents();
        // The screen ends initialization covered by the splash, with the proxy/domain icons and
        // buttons hidden. setCredentials or a later hideSplashPane reveals the form.
        fx_Splash.setVisible(true);

        fx_hbProxyDomainIconsPane.setVisible(false);
        fx_ButtonsStackPane.setVisible(false);
        fx_spServicesPane.setVisible(true);
    }

    private void switchScene(int mode) {
        // currentScene changes at once, but the visibility changes are queued. Code that runs
        // before the queued work sees the new scene with the old layout.
        this.currentScene = mode;
        ClientSingleton.getInstance().runLater(() -> {
            removeErrorMessage();
            switch (mode) {
                case MAIN_SCENE:
                    fx_vbLoginPane.setVisible(true);
                    fx_vbResetPasswordPane.setVisible(false);
                    fx_vbCheckEmailPane.setVisible(false);

                    fx_hbResetBack.setVisible(false);

                    // On the main scene the login button and button area come back only if the
                    // domain stage has already inserted the inputs.
                    fx_btnLogin.setVisible(fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass));
                    fx_btnNext.setVisible(false);
                    fx_btnSendResetEmail.setVisible(false);
                    fx_btnBackToSingIn.setVisible(false);

                    fx_ButtonsStackPane.setVisible(fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass));

                    // The login button is enabled here only when both login and password hold
                    // text.
                    if (fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass) && !fx_etLogin.getText().isEmpty() && !fx_etPass.getText().isEmpty()) {
                        setButtonToNotDisable(fx_btnLogin);
                    }

                    if (!fx_servicesContainer.getChildren().isEmpty()) {
                        fx_servicesPane.setVisible(true);
                    }

                    fx_hbProxyDomainIconsPane.setVisible(true);
                    fx_CenterStackPane.setVisible(true);

                    break;
                case SEND_RESET_PASSWORD_SCENE:
                    fx_vbLoginPane.setVisible(false);
                    fx_vbResetPasswordPane.setVisible(true);
                    fx_vbCheckEmailPane.setVisible(false);

                    fx_hbResetBack.setVisible(true);

                    fx_btnLogin.setVisible(false);
                    fx_btnNext.setVisible(false);
                    fx_btnSendResetEmail.setVisible(true);
                    fx_btnBackToSingIn.setVisible(false);
                    // Clearing both reset fields fires their listeners. The send button is then
                    // explicitly disabled until both fields are filled again.
                    fx_etResetPasswordDomain.setText("");
                    fx_etResetPasswordLogin.setText("");
                    setButtonToDisable(fx_btnSendResetEmail);

                    fx_ButtonsStackPane.setVisible(true);

                    if (!fx_servicesContainer.getChildren().isEmpty()) {
                        fx_servicesPane.setVisible(false);
                    }

                    fx_hbProxyDomainIconsPane.setVisible(false);
                    fx_CenterStackPane.setVisible(true);

                    break;
                // fx_ButtonsStackPane is left as the reset scene set it, which keeps the
                // back-to-sign-in button on screen.
                case CHECK_EMAIL_SCENE:
                    fx_vbLoginPane.setVisible(false);
                    fx_vbResetPasswordPane.setVisible(false);
                    fx_vbCheckEmailPane.setVisible(true);

                    fx_hbResetBack.setVisible(false);

                    fx_btnLogin.setVisible(false);
                    fx_btnNext.setVisible(false);
                    fx_btnSendResetEmail.setVisible(false);
                    fx_btnBackToSingIn.setVisible(true);

                    fx_hbProxyDomainIconsPane.setVisible(false);
                    fx_CenterStackPane.setVisible(true);

                    break;
            }
        });
    }

    /**
     * true restores the login view and false shows the proxy settings view. Each control is shown
     * in exactly one of the two views, for example fx_etProxy only when the argument is false.
     */
    private void imageSettingBackAction(boolean isSetToSetting) {
        fx_vbInputLoginPass.setVisible(isSetToSetting);
        fx_btnLogin.setVisible(isSetToSetting);
        fx_btnNext.setVisible(!isSetToSetting);

        fx_hbProxyBack.setVisible(!isSetToSetting);
        fx_etProxy.setVisible(!isSetToSetting);
        fx_spDomain.setVisible(isSetToSetting);
        fx_hbDomainSetting.setVisible(isSetToSetting);
        fx_bpRememberMe.setVisible(isSetToSetting);

    }

    private void checkDomainName() {
        // Does nothing for an empty domain, or when a fixed server name is configured and so no
        // domain check is needed.
        if (!fx_etDomain.getText().isEmpty() && isNeedToCheckDomain()) {
            // A disabled arrow means a check is in progress or an error is shown. Clicks and Enter
            // are ignored until the worker's finally block or a domain edit re-enables it.
            if (fx_hbDomainArrow.isDisable()) {
                return;
            }
            fx_hbDomainArrow.setDisable(true);
            // With the arrow now disabled, this disables the login button for the duration of the
            // check.
            setLoginButtonDisable();
            showSplashPane();
            // A check started after shutDown gets a fresh executor instead of being rejected by
            // the terminated one.
            if (executors == null || executors.isShutdown()) {
                executors = Executors.newSingleThreadExecutor();
            }
            executors.execute(() -> {
                try {
                    // The host is the typed text with the default SIP domain appended. Name
                    // resolution alone decides whether the domain exists: a failure lands in the
                    // UnknownHostException branch.
                    String host = fx_etDomain.getText() + ClientSingleton.getInstance().getDefaultSipDomain();
                    InetAddress.getByName(host);
                    ClientSingleton.toLog(getClass().getSimpleName(), "Check domain is successfully");
                    List<Map<String, String>> authWithServices = null;
                    authWithServices = ClientSingleton.getInstance().getLoginOptions(host);
                    if (authWithServices == null || authWithServices.isEmpty()) {
                        // When the server returns no options, the cached list is reused only if
                        // the saved "domain" property equals the typed text. Otherwise the cache
                        // is cleared, and with no saved domain the list stays empty.
                        Optional<String> optional = ClientSingleton.getInstance().getStringProperty("domain");

                        // Reuse the saved services only when the domain has not changed
                        if (optional.isPresent()) {
                            if (optional.get().equals(fx_etDomain.getText())){
                                authWithServices = ClientSingleton.getInstance().getAuthWithServices();
                            } else {
                                ClientSingleton.getInstance().saveAuthWithServices(null);
                            }
                        }

                    }

                    // No options means a plain login form: any old service item is removed and the
                    // inputs are shown.
                    if (authWithServices == null || authWithServices.isEmpty()) {
                        clearServicesPane();
                        ClientSingleton.getInstance().runLater(this::addInputPanes);
                    } else {
                        // authWithServices is reassigned above, so the lambda reads the list
                        // through this holder.
                        AtomicReference<List<Map<String, String>>> atomicReference = new AtomicReference(authWithServices);
                        ClientSingleton.getInstance().runLater(() -> {
                            // Removes children from the last index down, emptying the container
                            // before the new item is added.
                            for (int i = fx_servicesContainer.getChildren().size() - 1; i >= 0; i--) {
                                fx_servicesContainer.getChildren().remove(i);
                            }
                            fx_servicesPane.setVisible(true);
                            // Only the first option is turned into a ServiceItem, and the bottom
                            // image is hidden to make room for it.
                            if (!atomicReference.get().isEmpty()) {
                                ServiceItem serviceItem = new ServiceItem(atomicReference.get().get(0));
                                fx_servicesContainer.getChildren().add(serviceItem.getItemPane(this));
                                fx_bottomImagePane.setVisible(false);
                            }
                            addInputPanes();
                        });

                    }

                    // The cache is overwritten with whatever was found, which can be null or an
                    // empty list.
                    ClientSingleton.getInstance().saveAuthWithServices(authWithServices);
                    ClientSingleton.toLog(getClass().getSimpleName(), "authWithService = " + authWithServices);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // The "domain_error" resource is used as a format string with the typed domain
                    // as its argument.
                    String error = String.format(ClientSingleton.getInstance().getString("domain_error"), fx_etDomain.getText());
                    showErrorMessage(error);
                    clearServicesPane();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // An untrusted-certificate failure shows an alert instead of an error message.
                    // Choosing continue sets the "noverifycert" system property and runs the whole
                    // check again.
                    if (e.getMessage() != null && e.getMessage().contains("Untrusted certificate")) {
                        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("untrusted_connection_title"), ClientSingleton.getInstance().getString("untrusted_connection_message"), ClientSingleton.getInstance().getString("continue"), event -> {
                            System.setProperty("noverifycert", "true");
                            checkDomainName();
                        });
                        return;
                    }
                    // If building the localized message fails too, the raw message of that second
                    // failure is shown.
                    try {
                        String message = ClientSingleton.getInstance().getErrorMessage(e, Optional.of(fx_etDomain.getText()));
                        showErrorMessage(message);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        showErrorMessage(ee.getMessage());
                    }
                    return;
                } finally {
                    removeSplashPane();
                    ClientSingleton.getInstance().runLater(() -> {
                        fx_hbDomainArrow.setDisable(false);
                        setLoginButtonDisable();
                    });
                }
            });
        }
    }

    private void setLoginButtonDisable() {
        // The login button is enabled only when login and password are both non-empty and the
        // arrow is enabled. Example: while a domain check runs the arrow is disabled, so the
        // button stays disabled even with both fields filled.
        if (!fx_etLogin.getText().isEmpty() && !fx_etPass.getText().isEmpty() && !fx_hbDomainArrow.isDisable()) {
            setButtonToNotDisable(fx_btnLogin);
        } else {
            setButtonToDisable(fx_btnLogin);
        }
    }

    private void clearServicesPane() {
        // Empties the container, hides the services pane and brings back the bottom image that a
        // service item replaces.
        ClientSingleton.getInstance().runLater(() -> {
            for (int i = fx_servicesContainer.getChildren().size() - 1; i >= 0; i--) {
                fx_servicesContainer.getChildren().remove(i);
            }
            fx_servicesPane.setVisible(false);
            fx_bottomImagePane.setVisible(true);
        });
    }

    /**
     * Called on nearly every keystroke through the field listeners. The queued work reads
     * currentScene when it runs, not when it was queued.
     */
    private void removeErrorMessage() {
        ClientSingleton.getInstance().runLater(() -> {
            fx_tErrorMessage.setText("");
            if (currentScene == MAIN_SCENE) {
                fx_vbLoginPane.getChildren().remove(fx_pErrorMessage);
                // With the inputs present, the login button returns and its enabled state is
                // recomputed. This is how typing the first character into an empty field enables
                // login.
                if (fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass)) {
                    fx_btnLogin.setVisible(true);
                    setLoginButtonDisable();
                    Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etLogin);
                    Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etPass);
                } else {
                    Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etDomain);
                }
            } else {
                // On the reset scenes the send button is re-enabled without checking the fields,
                // and the reset fields lose their error styling.
                fx_vbResetPasswordPane.getChildren().remove(fx_pErrorMessage);
                setButtonToNotDisable(fx_btnSendResetEmail);
                Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordDomain);
                Theme.getInstance().applyTo(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordLogin);
                fx_btnSendResetEmail.setVisible(true);
                fx_ButtonsStackPane.setVisible(true);
            }

        });
    }

    /**
     * Called from the domain-check worker, from TimerExecutor tasks and from throwMessage. If the
     * login pane is hidden, the scene is first switched to main, which sets currentScene before
     * the queued insertion reads it.
     */
    public void showErrorMessage(String error) {
        if (!fx_vbLoginPane.isVisible()) {
            switchScene(MAIN_SCENE);
        }
        if (!fx_Splash.isVisible()) {
            hideSplashPane();
        }
        if (!fx_vbCenterPane.isVisible()) {
            fx_vbCenterPane.setVisible(true);
        }
        ClientSingleton.getInstance().runLater(() -> {
            fx_tErrorMessage.setText(error);
            if (currentScene == MAIN_SCENE) {
                if (!fx_vbLoginPane.getChildren().contains(fx_pErrorMessage)) {
                    // The error goes right after the inputs when they are present (index 2),
                    // otherwise right after the domain row (index 1).
                    fx_vbLoginPane.getChildren().add(fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass) ? 2 : 1, fx_pErrorMessage);
                    // While the error is shown, the arrow and login button are disabled and the
                    // login button is hidden. Editing a field removes the error and restores them.
                    fx_hbDomainArrow.setDisable(true);
                    setButtonToDisable(fx_btnLogin);
                    fx_btnLogin.setVisible(false);
                    if (fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass)) {
                        Theme.getInstance().applyToErrorStyle(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etLogin);
                        Theme.getInstance().applyToErrorStyle(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etPass);
                    } else {
                        Theme.getInstance().applyToErrorStyle(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etDomain);
                    }
                }
            } else {
                // The reset pane gets the error at its end, and the send button stays disabled
                // until an edit removes it.
                if (!fx_vbResetPasswordPane.getChildren().contains(fx_pErrorMessage)) {
                    fx_vbResetPasswordPane.getChildren().add(fx_pErrorMessage);
                    setButtonToDisable(fx_btnSendResetEmail);
                    Theme.getInstance().applyToErrorStyle(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordDomain);
                    Theme.getInstance().applyToErrorStyle(Constants.LOGIN_TEXT_EDIT_STYLE, fx_etResetPasswordLogin);
                }
            }

        });
    }

    private void setButtonToDisable(Button button) {
        button.setDisable(true);
    }

    private void setButtonToNotDisable(Button button) {
        button.setDisable(false);
    }

    private boolean isNeedToCheckDomain() {
        // A non-empty NEW_DEFAULT_SERVER_NAME means the server is fixed. In that case the domain
        // check is skipped and the forgot-password link stays hidden.
        Optional<String> serverName = ClientSingleton.getInstance().getStyle(Constants.NEW_DEFAULT_SERVER_NAME);
        return serverName.isEmpty() || serverName.get().isEmpty();
    }

    public void login() {
        // A shown error must be cleared by an edit first, so Enter or a click does nothing while
        // it is on screen.
        if (fx_vbLoginPane.getChildren().contains(fx_pErrorMessage)) {
            return;
        }

        // A blank domain leaves the saved domain unchanged. The proxy is always saved, even when
        // empty, which clears an earlier value.
        if (!fx_etDomain.getText().trim().isEmpty())
            ClientSingleton.getInstance().setProperty("domain", fx_etDomain.getText().trim());

        ClientSingleton.getInstance().setProperty("proxy", fx_etProxy.getText().trim());

        String userName = fx_etLogin.getText() != null ? fx_etLogin.getText().trim() : "";
        // Both values are trimmed, so a password of only spaces counts as empty and surrounding
        // spaces are dropped before sign-in.
        String userPassword = fx_etPass.getText() != null ? fx_etPass.getText().trim() : "";

        if (userName.isEmpty() || userPassword.isEmpty()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "login userName is empty " + userName.isEmpty() + " userPassword is empty " + userPassword.isEmpty());
            showErrorMessage(ClientSingleton.getInstance().getString("connect_forbidden_warning"));
            return;
        }
        // The keys "password", "login" and "isSave" are read back by showSplashPane(Map) when the
        // sign-in task runs.
        Map<String, Object> map = new HashMap();
        map.put("password", userPassword);
        map.put("login", userName);
        map.put("isSave", isSaveParams);

        showSplashPane(map);
    }

    public void hideSplashPane() {
        // Does nothing once sign-in has been handed off or shutDown has run, so the splash stays
        // over the form.
        if (!isShutdown) {
            fx_vbLoginPane.setVisible(true);
            fx_ButtonsStackPane.setVisible(true);
            setSplashVisible(false);
            fx_CenterStackPane.setVisible(true);
            fx_CloseButton.setVisible(true);
            if (currentScene == MAIN_SCENE) {
                fx_hbProxyDomainIconsPane.setVisible(true);
            }
            if (!fx_servicesContainer.getChildren().isEmpty()) {
                fx_servicesPane.setVisible(true);
            }
        }
    }

    private void showSplashPane(Map<String, Object> data) {
        // The form is first reset to its visible state so that setSplashVisible sees a real
        // change. With data, signIn is then scheduled through TimerExecutor after a delay of 500.
        hideSplashPane();
        ClientSingleton.toLog(getClass().getSimpleName(), "loginData is not null " + (data != null));
        if (data != null) {
            setSplashVisible(true);
            TimerExecutor.getInstance().setMyAction(() -> {
                String password = (String) data.get("password");
                String login = (String) data.get("login");
                Boolean isSave = (Boolean) data.get("isSave");
                // Set before signIn so that no hide or remove call made while sign-in proceeds
                // uncovers the form. throwMessage clears it again on failure.
                isShutdown = true;
                ClientSingleton.getInstance().signIn(login, password, isSave);
            }).startWithDelay(500);

        } else {
            fx_hbProxyDomainIconsPane.setVisible(true);
            setSplashVisible(false);
        }
        // In both branches the login pane, services, buttons and close button end up hidden.
        fx_servicesPane.setVisible(false);
        fx_ButtonsStackPane.setVisible(false);
        fx_vbLoginPane.setVisible(false);
        fx_CloseButton.setVisible(false);
    }

    private void initSplashComponents() {
        ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        // Any earlier indicator is removed first, so repeated calls never stack several spinners.
        fx_progressBarPane.getChildren().removeIf(node -> node instanceof ProgressIndicator);
        fx_progressBarPane.getChildren().add(progressIndicator);
        fx_lbLoading.setText(ClientSingleton.getInstance().getResourceBundle().getString("loading"));
    }

    /**
     * Chooses the starting state from saved settings. With neither remember-me nor auto-login, the
     * form is shown. Otherwise, if the login field is empty, the saved values are loaded. With
     * login, domain and password all saved, auto-login signs in at once; without auto-login the
     * domain is checked or the login button is enabled directly. If any of the three is missing,
     * or the field was already filled, the form is simply shown.
     */
    public void setCredentials() {
        fx_CloseButton.setVisible(true);
        isSaveParams = ClientSingleton.getInstance().isSaveConnectionParameters();
        ClientSingleton.toLog(getClass().getSimpleName(), "setCredentials");
        makeRememberMe();
        if (!isSaveParams && !ClientSingleton.getInstance().isAutoLogin()) {
            hideSplashPane();
        } else if (fx_etLogin.getText().isEmpty()) {
            Optional<String> login = ClientSingleton.getInstance().getStringProperty("login");
            login.ifPresent(s -> fx_etLogin.setText(s));
            Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
            password.ifPresent(s -> {
                String pass = String.valueOf(s);
                fx_etPass.setText(pass);
                // The eye is hidden while the field holds a stored non-empty password.
                // initPassField shows it again once that text is edited or pasted over.
                if (fx_imgEye.isVisible()) {
                    if (!pass.isEmpty()) {
                        fx_imgEye.setVisible(false);
                    }
                }
            });
            Optional<String> domain = ClientSingleton.getInstance().getStringProperty("domain");
            domain.ifPresent(s -> fx_etDomain.setText(s));
            Optional<String> proxy = ClientSingleton.getInstance().getStringProperty("proxy");
            proxy.ifPresent(s -> fx_etProxy.setText(s));
            if (login.isPresent() && domain.isPresent() && password.isPresent()) {
                if (ClientSingleton.getInstance().isAutoLogin()) {
                    // The domain check is skipped and sign-in starts with the stored values.
                    addInputPanes();
                    login();
                    return;
                } else {
                    if (isNeedToCheckDomain()) {
                        checkDomainName();
                    } else {
                        setLoginButtonDisable();
                        addInputPanes();
                    }
                }
            } else {
                hideSplashPane();
            }

        } else {
            hideSplashPane();
        }
        // Runs on every path except auto-login, which returns above.
        fx_vbCenterPane.setVisible(true);
    }

    private void addInputPanes() {
        // Runs only once per domain stage. The inputs go right after the domain row, and the
        // plugin container leaves the bottom area.
        if (!fx_vbLoginPane.getChildren().contains(fx_vbInputLoginPass)) {
            fx_bottomImagePane.getChildren().remove(pluginContainer);
            fx_vbLoginPane.getChildren().add(1, fx_vbInputLoginPass);
            fx_btnLogin.setVisible(true);
            fx_ButtonsStackPane.setVisible(true);
            // The forgot-password link is offered only when the domain is typed by the user rather
            // than fixed.
            fx_lForgotPass.setVisible(isNeedToCheckDomain());
        }
    }

    private void initResetFields() {
        fx_etResetPasswordDomain.textProperty().addListener((observable, oldValue, newValue) -> {
            removeErrorMessage();
            if (oldValue != null) {
                // Emptying this field, or having the other one empty, disables sending. Sending is
                // enabled only on the empty-to-text step while the other field has text. Example:
                // login "bob" and domain "" → "a" enables the button.
                if ((!oldValue.isEmpty() && newValue.isEmpty()) || fx_etResetPasswordLogin.getText().isEmpty()) {
                    setButtonToDisable(fx_btnSendResetEmail);
                } else if (oldValue.isEmpty() && !newValue.isEmpty() && !fx_etResetPasswordLogin.getText().isEmpty()) {
                    setButtonToNotDisable(fx_btnSendResetEmail);
                }

            }
        });
        fx_etResetPasswordLogin.textProperty().addListener((observable, oldValue, newValue) -> {
            removeErrorMessage();
            if (oldValue != null) {
                if ((!oldValue.isEmpty() && newValue.isEmpty()) || fx_etResetPasswordDomain.getText().isEmpty()) {
                    setButtonToDisable(fx_btnSendResetEmail);
                } else if (oldValue.isEmpty() && !newValue.isEmpty() && !fx_etResetPasswordDomain.getText().isEmpty()) {
                    setButtonToNotDisable(fx_btnSendResetEmail);
                }
            }
        });
        // Sending needs both fields filled and no error on the reset pane. The splash is shown
        // without its loading text, and the address is built the same way as in the domain check.
        fx_btnSendResetEmail.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (!fx_etResetPasswordDomain.getText().isEmpty() && !fx_etResetPasswordLogin.getText().isEmpty()) {
                if (!fx_vbResetPasswordPane.getChildren().contains(fx_pErrorMessage)) {
                    showSplashPane();
                    fx_lbLoading.setVisible(false);
                    setButtonToDisable(fx_btnSendResetEmail);
                    TimerExecutor.getInstance().start(() -> {
                        try {
                            Map map = ClientSingleton.getInstance().resetPassword(fx_etResetPasswordDomain.getText() + ClientSingleton.getInstance().getDefaultSipDomain(), fx_etResetPasswordLogin.getText());
                            if (ClientSingleton.IS_DEBUG_MODE()) {
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "resetPassword = " + map);
                            }
                            // On success the scene changes to the check-email view and its message
                            // text is set.
                            switchScene(CHECK_EMAIL_SCENE);
                            ClientSingleton.getInstance().runLater(() -> {
                                fx_tCheckEmailedMessage.setText(ClientSingleton.getInstance().getString("check_email_mess"));
                                setButtonToNotDisable(fx_btnSendResetEmail);
                            });
                        } catch (Exception e) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error SendResetEmail : " + e.getMessage());
                            showErrorMessage(ClientSingleton.getInstance().getString("send_reset_email_error"));
                        } finally {
                            // The splash is hidden directly rather than through setSplashVisible,
                            // so the panes it would restore are left to the scene switch.
                            ClientSingleton.getInstance().runLater(() -> {
                                fx_lbLoading.setVisible(true);
                                fx_Splash.setVisible(false);
                                fx_CenterStackPane.setVisible(true);
                            });
                        }
                    });
                }
            }
        });
        fx_btnBackToSingIn.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            switchScene(MAIN_SCENE);
        });
    }

    private void setSplashVisible(boolean isVisible) {
        // Acts only when the requested state differs from the current one. The icons, buttons and
        // services area are always shown opposite to the splash. Example: with the splash already
        // visible, setSplashVisible(true) changes nothing.
        if (Boolean.compare(fx_Splash.isVisible(), isVisible) != 0) {
            fx_Splash.setVisible(isVisible);
            fx_hbProxyDomainIconsPane.setVisible(!isVisible);
            fx_ButtonsStackPane.setVisible(!isVisible);
            fx_spServicesPane.setVisible(!isVisible);
        }
    }

    private void showSplashPane() {
        // This form also hides the whole centre stack, so nothing of the form shows through while
        // a background check runs.
        ClientSingleton.getInstance().runLater(() -> {
            fx_CenterStackPane.setVisible(false);
            setSplashVisible(true);
        });
    }

    private void initDomainField() {
        fx_etDomain.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                checkDomainName();
            }
        });
        // Clearing a non-empty domain returns to the domain-only state by removing the inputs, the
        // forgot link and the buttons.
        fx_etDomain.textProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                if (!oldValue.isEmpty() && newValue.isEmpty()) {
                    fx_vbLoginPane.getChildren().remove(fx_vbInputLoginPass);
                    fx_lForgotPass.setVisible(false);
                    if (fx_ButtonsStackPane.isVisible()) {
                        fx_ButtonsStackPane.setVisible(false);
                    }
                }
            }
            removeErrorMessage();
            // Any edit ends a blocked state by re-enabling the arrow. After the first change the
            // arrow is shown only while the field has text.
            fx_hbDomainArrow.setDisable(false);
            fx_hbDomainArrow.setVisible(oldValue == null || !newValue.isEmpty());
        });
        // The settings icon has a hand cursor only while the domain field is visible.
        fx_etDomain.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
                ClientSingleton.getInstance().setMouseCursor(fx_imgSetting);
            else
                ClientSingleton.getInstance().removeMouseCursor(fx_imgSetting);
        });
    }

    private void initLoginField() {
        fx_etLogin.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                fx_etPass.requestFocus();
            }
        });
        // Only a change from text to text enables login here. The empty-to-text case is handled by
        // removeErrorMessage through setLoginButtonDisable.
        fx_etLogin.textProperty().addListener((observable, oldValue, newValue) -> {
            removeErrorMessage();
            if (oldValue != null) {
                if (!oldValue.isEmpty() && newValue.isEmpty()) {
                    setButtonToDisable(fx_btnLogin);
                } else if (!oldValue.isEmpty() && !newValue.isEmpty() && !fx_etPass.getText().isEmpty()) {
                    setButtonToNotDisable(fx_btnLogin);
                }
            }
        });
    }

    private void initPassField() {
        fx_etPass.textProperty().addListener((observable, oldValue, newValue) -> {
            // Editing a stored password shows the eye again. The change has to come from a real
            // edit, not from Ctrl or Ctrl+A, and only when a password is saved and the old text
            // was non-empty.
            if (!fx_imgEye.isVisible() && !isControlPressed) {
                Optional<char[]> password = ClientSingleton.getInstance().getCharArrProperty("password");
                if (password.isPresent() && oldValue != null && !oldValue.isEmpty() && !oldValue.equals(newValue)) {
                    fx_imgEye.setVisible(true);
                    fx_etPass.requestFocus();
                }
            }
            removeErrorMessage();
            if (oldValue != null) {
                if (!oldValue.isEmpty() && newValue.isEmpty()) {
                    setButtonToDisable(fx_btnLogin);
                } else if (!oldValue.isEmpty() && !newValue.isEmpty() && !fx_etLogin.getText().isEmpty()) {
                    setButtonToNotDisable(fx_btnLogin);
                }
            }
        });
        final KeyCombination selectAllCombination = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        final KeyCombination pasteCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        fx_etPass.setOnKeyPressed(event -> {
            // Any key other than Control alone or Ctrl+A resets the flag, so it reflects only the
            // latest key press.
            isControlPressed = event.getCode() == KeyCode.CONTROL || selectAllCombination.match(event);

            // Pasting clipboard text into a field with the eye hidden shows the eye.
            if (pasteCombination.match(event)) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                if (clipboard != null) {
                    String text = clipboard.getString();
                    if (text != null && !fx_imgEye.isVisible()) {
                        fx_imgEye.setVisible(true);
                        fx_etPass.requestFocus();
                    }
                }
            } else if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });
    }

    private void makeEye() {
        fx_etTextPass.setVisible(isShowPassword);
        fx_etPass.setVisible(!isShowPassword);
        String imgPath = "";
        // With custom icons the image names are swapped relative to the default set. For example,
        // showing the password uses the crossed eye in the custom set and the plain eye in the
        // default set.
        if (isShowPassword)
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye_crossed.png" : "login/ic_login_eye.png";
        else
            imgPath = WhiteLabels.isCustomIcons() ? "custom_icons/ic_login_eye.png" : "login/ic_login_eye_crossed.png";

        ClientSingleton.getInstance().setImageToImageView(fx_imgEye, imgPath);
    }

    private void makeRememberMe() {
        ClientSingleton.getInstance().setImageToImageView(fx_imgRememberMe, isSaveParams ? "login/ic_login_check_on.png" : "login/ic_login_check_off.png");
    }

    /**
     * Receives a sign-in failure. isShutdown is cleared first so the form can be shown again. The
     * data must carry THROW_MESSAGE, because its toString() is called without a null check.
     */
    public void throwMessage(Map<String, Object> data) {
        isShutdown = false;
        hideSplashPane();
        String message = data.get(Constants.THROW_MESSAGE).toString();
        // An untrusted certificate leads to an alert. Continuing sets "noverifycert" and runs
        // login() again with the current field values.
        if (message.contains("Untrusted certificate")) {
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("untrusted_connection_title"), ClientSingleton.getInstance().getString("untrusted_connection_message"), ClientSingleton.getInstance().getString("continue"), event -> {
                System.setProperty("noverifycert", "true");
                login();
            });
            return;
        }
        showErrorMessage(message);
    }

    private void loadLoginApiExtension() {

        // Discovers LoginApiExtension providers with the standard ServiceLoader. Each non-null
        // content node is anchored 10 from every edge of the container.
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
        // With no contributed content, the empty container is removed so it takes no space.
        if (pluginContainer.getChildren().isEmpty()) {
            fx_bottomImagePane.getChildren().remove(pluginContainer);
        }

    }
    /**
     * Starts sign-in through an external service. The browser is opened on the item's URL and the
     * service auth runs on a TimerExecutor task, followed by a connection to the same address.
     */
    public void authItem(ServiceItem serviceItem) {

        // When the splash is not showing, the queued work hides the loading text and clears any
        // error before the service flow starts.
        if (!fx_Splash.isVisible()) {
            ClientSingleton.getInstance().runLater(() -> {
                fx_lbLoading.setVisible(false);
                setSplashVisible(false);
                setButtonToDisable(fx_btnSendResetEmail);
                removeErrorMessage();
            });
        }

        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.getInstance().openWebBrowser(serviceItem.getUrl());
            String serverAddress = fx_etDomain.getText() + ClientSingleton.getInstance().getDefaultSipDomain();
            ClientSingleton.toLog(getClass().getSimpleName(), "authItem serverAddress = " + serverAddress);
            try {
                ClientSingleton.getInstance().authWithService(serverAddress);
                if (!fx_etDomain.getText().trim().isEmpty())
                    ClientSingleton.getInstance().setProperty("domain", fx_etDomain.getText().trim());
                Platform.runLater(() -> fx_CenterStackPane.setVisible(false));
                Platform.runLater(() -> {
                    Stage stage = ClientSingleton.getInstance().getMainViewModel().getRegistrationStage();
                    // Outside Linux, the registration stage is raised by briefly setting
                    // always-on-top and then clearing it.
                    if (stage != null && ClientUtil.getOS() != ClientUtil.OS.LINUX) {
                        stage.setAlwaysOnTop(true);
                        stage.toFront();
                        stage.requestFocus();
                        stage.setAlwaysOnTop(false);
                    }
                });
                Platform.runLater(() -> setSplashVisible(true));
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    clientConnector.setServerAddress(serverAddress);
                });
                ClientSingleton.getInstance().connection();
            } catch (Exception e) {
                e.printStackTrace();
                String error;
                String errorMessage = e.getMessage();
                // The messages "Timeout" and "NotFound" map to specific texts. Any other failure
                // is reported as a domain error for the typed domain.
                if ("Timeout".equals(errorMessage)) {
                    error = ClientSingleton.getInstance().getString("auth_error_timeout");
                } else if ("NotFound".equals(errorMessage)) {
                    error = ClientSingleton.getInstance().getString("auth_error_not_found");
                } else {
                    error = String.format(ClientSingleton.getInstance().getString("domain_error"), fx_etDomain.getText());
                }
                Platform.runLater(() -> fx_CenterStackPane.setVisible(true));
                ClientSingleton.getInstance().runLater(() -> {
                    if (ClientUtil.getOS() != ClientUtil.OS.LINUX) {
                        ClientSingleton.getInstance().getParentWindow().toFront();
                    }
                });
                showErrorMessage(error);
            } finally {
                // Uncovers the form after a failure. After success it leaves the splash up only if
                // isShutdown has been set by then.
                removeSplashPane();
            }
        });
    }

    private void removeSplashPane() {
        // Skipped once isShutdown is set, so the splash is not removed while sign-in or shutdown
        // proceeds.
        ClientSingleton.getInstance().runLater(() -> {
            if (!isShutdown) {
                setSplashVisible(false);
                fx_lbLoading.setVisible(true);
                fx_CenterStackPane.setVisible(true);
            }
        });
    }

    public void shutDown() {
        // Only acts if a domain check has ever started. shutdownNow interrupts a running check,
        // and isShutdown keeps its queued finally block from uncovering the form.
        if (executors != null) {
            isShutdown = true;
            executors.shutdownNow();
        }
    }
}
