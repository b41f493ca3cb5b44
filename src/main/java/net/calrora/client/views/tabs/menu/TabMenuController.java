/*
 * Builds and maintains a side menu tab: a header with avatar, user name and extension, a state
 * combo box with its state icon, and a vertical list of items for custom web pages, profile,
 * settings, password change, blocked numbers, exit and pending updates. initialize subscribes to
 * profile-updated notifications, applies theme styles and calls loadMenuTab, which rebuilds the
 * header, the item list and the combo. States picked in the combo go to the connector on a pool
 * thread through sendState, while setClientState and setAvatarAndExt push results back into the
 * nodes through ClientSingleton.runLater. The updates item is kept out of the list until
 * addUpdatesMenuItem inserts it at an index stored in its id while custom pages are added.
 */
package net.calrora.client.views.tabs.menu;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.changepassword.ChangePasswordController;
import net.calrora.client.views.profiles.userprofile.UserProfileEditorController;
import net.calrora.client.views.settings.SettingsController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * Implements Initializable so initialize runs once the fx_ nodes are set, and IGUIObservable so
 * ClientSingleton can deliver actions to onNotifiedMessage.
 */
public class TabMenuController implements Initializable, IGUIObservable {
    private final String FOCUSED_BACKGROUND = "-fx-background-color: #dce0ec;" + "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS
            + ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";";
    private final String NOT_FOCUSED_BACKGROUND = "-fx-background-color: #f1f2f5;";

    /**
     * The public fx_ nodes are filled from the FXML layout before initialize runs; every method
     * below assumes they are set.
     */
    public HBox fx_AvatarImage;
    public Label fx_lbUserName;
    public Label fx_lbExtendsLabel;
    public Label fx_lbExtends;
    public VBox fx_MenuPane;
    public static final double MAX_MENU_WIDTH = 218;
    /**
     * Per-item height used to estimate the preferred height of the menu pane from its child count.
     */
    public static final int MAX_ITEM_HEIGHT = 24;
    public MyComboBox fx_cbState;
    public ScrollPane fx_ScrollPaneMenu;
    public MyLabel fx_lbVersion;

    public StackPane fx_spStatePane;
    public VBox fx_MainPane;

    private UserProfileEditorController userProfileEditorController;
    private ILoadCustomPage iLoadCustomPage;
    /**
     * Replaced by a new pane on each initComboBox run, and null until the first run finishes.
     */
    private StatesPane statesPane;
    private HBox updateLabelBox;
    /**
     * Created anew on each initMenuPane run but only shown through addUpdatesMenuItem; its id
     * carries the index where it must be inserted.
     */
    private MenuItemBox updateMenuItemBox;
    private MenuItemBox exitManuItem;

    private Timer dndTimer;
    private TimerTask dndTimerTask;
    private ImageView fx_img30min, fx_imgDuration;
    private TextField fx_etTextDuration;

    private void initMenuPane() {
        // Binding the width makes the items follow the scroll pane as it resizes instead of
        // keeping a fixed width.
        fx_MenuPane.prefWidthProperty().bind(fx_ScrollPaneMenu.widthProperty());

        // Clicking clears the has-updates flag first, then requests updates only when the list is
        // not empty.
        updateMenuItemBox = MenuItemBox.getInstance(ClientSingleton.getInstance().getString("updates_available_item"),
                "tab/menu/updates_menu_icon.png", 14, event -> {
                    ClientSingleton.getInstance().setHasUpdates(false);
                    List<String> updates = ClientSingleton.getInstance().getUpdatesList();

                    if (!updates.isEmpty()) {
                        ClientSingleton.getInstance().requestUpdates(updates);
                    }
                });

        HBox.setMargin(updateMenuItemBox.getMyImageView(), new Insets(4, 40, 4, 24));
        updateMenuItemBox.setCurrentTextFill(Constants.BLUE_DEFAULT_COLOR);

        // Custom pages are added only when a connector is present; each list element is cast to a
        // map with "url" and "title" keys.
        ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
            List list = clientConnector.getCustomPages();
            if ((null != list) && (!list.isEmpty())) {
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> pair = (HashMap) list.get(i);
                    String url = pair.get("url");
                    String title = pair.get("title");
                    MenuItemBox hBox = MenuItemBox.getInstance(title,
                            "tab/menu/" + "custom_webview.png", event -> {
                                ClientSingleton.toLog(getClass().getSimpleName(), "event.getSource() = " + event.getSource());
                                // The view-mode switch is called on every click when a loader is
                                // set, even when the page then opens in the external browser.
                                boolean isSwitched = iLoadCustomPage != null && iLoadCustomPage.switchViewModeForBrowser();
                                // The event source is the clicked item, whose id was set to the
                                // page URL below, so openWebBrowser receives that URL.
                                HBox hBox1 = (HBox) event.getSource();
                                boolean isOpenUrlInExternalBrowser = false;
                                // A missing property leaves the flag false, meaning in-app
                                // loading; a present value must be a Boolean or the cast fails.
                                if (clientConnector.getProperty(Constants.OPEN_URL_IN_EB) != null) {
                                    isOpenUrlInExternalBrowser = (Boolean) clientConnector.getProperty(Constants.OPEN_URL_IN_EB);
                                }

                                // Without a loader the page always goes to the external browser.
                                if (!isOpenUrlInExternalBrowser && iLoadCustomPage != null) {
                                    iLoadCustomPage.loadCustomPage(hBox1, isSwitched);
                                } else {
                                    ClientSingleton.getInstance().openWebBrowser(hBox1.getId());
                                }
                            });
                    // Both id and tag hold the URL; the click handler reads it back from the id.
                    hBox.setId(url);
                    hBox.setTag(url);

                    fx_MenuPane.getChildren().add(hBox);
                }

                // The separator is added only when at least one custom page exists. With three
                // pages they sit at indexes 0 to 2 and this line at 3, so the id set next is "4"
                // and the updates item lands right after the separator.
                fx_MenuPane.getChildren().add(addLine());

                // index at which the updates item is inserted, after the custom pages and the separator line
                updateMenuItemBox.setId(String.valueOf(list.size() + 1));
            }
        });

        fx_MenuPane.getChildren().add(
                MenuItemBox.getInstance(ClientSingleton.getInstance().getString("tab_menu_info"),
                        "tab/menu/menu_profile.png", event -> {
                    // A new editor is created on every click and only the latest is kept in the
                    // field.
                    userProfileEditorController = new UserProfileEditorController();
                    userProfileEditorController.show();
                }));

        fx_MenuPane.getChildren().add(
                MenuItemBox.getInstance(ClientSingleton.getInstance().getString("tab_menu_settings"),
                        "tab/menu/menu_options.png", event -> {
                    SettingsController settingsController = new SettingsController();
                    settingsController.show();
                }));

        // AtomicReference lets the exit lambdas capture values that the auto-login branch below
        // replaces, since lambdas may only capture effectively final locals.
        AtomicReference<String> exitTitle = new AtomicReference<>(ClientSingleton.getInstance().getString("tab_menu_exit"));
        AtomicReference<String> exitMessage = new AtomicReference<>(ClientSingleton.getInstance().getString("onExitMessage"));
        // Users without auto-login get a password item only when changing it is allowed;
        // auto-login users get a different exit title and message instead.
        if (!ClientSingleton.getInstance().isAutoLogin()) {
            if (ClientSingleton.getInstance().canChangePassword()) {
                fx_MenuPane.getChildren().add(
                        MenuItemBox.getInstance(ClientSingleton.getInstance().getString("tab_menu_password"),
                                "tab/menu/menu_password.png", event -> {
                            new ChangePasswordController();
                        }));
            }
        } else {
            exitTitle.set(ClientSingleton.getInstance().getString("tab_menu_exit_"));
            exitMessage.set(ClientSingleton.getInstance().getString("onExitMessage_"));
        }

        ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
            // The blocked-numbers item appears only when the connector supports blocking numbers.
            if (clientConnector.canBlockNumbers()) {
                fx_MenuPane.getChildren().add(
                        MenuItemBox.getInstance(ClientSingleton.getInstance().getString("menu_black_list"),
                                "tab/menu/menu_blocked.png", event -> {
                            ClientSingleton.getInstance().blockedList();
                        }));
            }
        });

        // Exit asks for confirmation: the positive button, labelled with the same title as the
        // item, hides the dialog and then broadcasts ON_LOGOUT; cancel just closes it.
        exitManuItem = MenuItemBox.getInstance(exitTitle.get(),
                "tab/menu/menu_exit.png", event -> {

                    MyAlert myMessageAlert = new MyAlert();
                    myMessageAlert.setMessage(exitMessage.get())
                            .addPositiveButton(exitTitle.get(), event2 -> {
                                myMessageAlert.hide();
                                ClientSingleton.getInstance().doNotify("ON_LOGOUT");
                            })
                            .addNegativeButton(ClientSingleton.getInstance().getString("cancel"),
                                    event2 -> {
                                myMessageAlert.close();
                            })
                            .setAlwaysOnTop(true)
                            .buildDialogAndShow();
                });
        fx_MenuPane.getChildren().add(
                exitManuItem);

        // The height counts every child, the separator included, but not the updates item added
        // afterwards. With six children it is 6 × 24 + 20 = 164.
        fx_MenuPane.setPrefHeight((fx_MenuPane.getChildren().size() * MAX_ITEM_HEIGHT) + 20);

        // The updates item is added after the height is fixed, so it is not counted in it.
        if (ClientSingleton.getInstance().isHasUpdates()) {
            addUpdatesMenuItem();
        }
    }

    /**
     * Separator drawn as an empty 150-pixel pane with only a bottom border, inset 23 pixels on
     * each side.
     */
    private Pane addLine() {
        Pane pane = new Pane();
        pane.setPrefWidth(150);
        pane.setMaxWidth(150);
        pane.setPrefHeight(15);
        VBox.setMargin(pane, new Insets(0, 23, 0, 23));
        pane.setStyle("-fx-border-color: #dce0ec; -fx-border-width: 0 0 1 0;");
        return pane;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        VBox.setMargin(fx_AvatarImage, new Insets(0, 0, 35, 0));

        String[] actions = new String[]{
                Constants.PROFILE_UPDATED};
        // Only PROFILE_UPDATED is subscribed, so onNotifiedMessage reacts to that single action.
        ClientSingleton.getInstance().addObserver(this, actions);

        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_ScrollPaneMenu);
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_ScrollPaneMenu);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MenuPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbUserName);
        Theme.getInstance().applyTo(Constants.TITLE_TEXT_FILL, fx_lbExtends);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbExtendsLabel);

        // Builds the whole tab once the theme styles are applied; the version label is set
        // afterwards.
        loadMenuTab();
        fx_lbVersion.setText(ClientSingleton.VERSION);
    }

    /**
     * Safe to call again: the item list is cleared before initMenuPane and the combo popup before
     * initComboBox, so repeated calls do not duplicate items. The header update runs
     * asynchronously through runLater.
     */
    public void loadMenuTab() {
        ClientSingleton.toLog(getClass().getSimpleName(), "loadMenuTab");
        setAvatarAndExt();
        fx_MenuPane.getChildren().clear();
        initMenuPane();
        fx_cbState.clearePopUp();
        initComboBox();
    }

    @SuppressWarnings("unchecked")
    private void initComboBox() {
        // Passes the current statesPane, which is the one from the previous build and null on the
        // first; the new pane is created later in this method.
        fx_cbState.addStateLabel(statesPane)
                .setShowEnabled(WhiteLabels.isChangeStateEnabled())
                .setArrowPosition(Pos.CENTER_RIGHT)
                .build();

        // Each state item hides the popup and sends its numeric code through sendState.
        fx_cbState.addMenuItem(ClientSingleton.getInstance().getString("state_online"),
                eventAction -> {
                    fx_cbState.hide();
                    sendState(1);
                });

        fx_cbState.addMenuItem(ClientSingleton.getInstance().getString("state_busy"),
                eventAction -> {
                    fx_cbState.hide();
                    sendState(3);
                });

        fx_cbState.addMenuItem(ClientSingleton.getInstance().getString("state_at_the_desk"),
                eventAction -> {
                    fx_cbState.hide();
                    sendState(4);
                });
        fx_cbState.setLabelStyle("-fx-text-fill: #656a7c; -fx-font-size:  14" + Theme.getFontResolution() + ";\n-fx-font-weight: bold");

        ContactInfo contactInfo = ClientSingleton.getInstance().getUserInfo();
        ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
            String sipDevice = clientConnector.getSIPDevice();
            ClientSingleton.toLog(getClass().getSimpleName(), "sipDevice " + sipDevice);
            // The device item exists only when the connector reports a SIP device.
            if (sipDevice != null) {
                fx_cbState.addMenuItem(sipDevice,
                        eventAction -> {
                            fx_cbState.hide();
                            sendState(5);
                        });
            }

            // The device is shown as selected only when it exists and the phone is connected;
            // otherwise the localized name of the user's current state is chosen, if
            // getStateString returns one.
            if ((sipDevice != null) && (ClientSingleton.getInstance().isPhoneConnected())) {
                fx_cbState.setSelectedItem(sipDevice);
            } else {

                ClientSingleton.getInstance().getStateString(contactInfo).ifPresent((String name) -> {
                    fx_cbState.setSelectedItem(ClientSingleton.getInstance().getString(name));
                });
            }

            // The old pane is removed before the new one is added, so the stack pane holds only
            // one state pane.
            fx_spStatePane.getChildren().remove(statesPane);
            statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.MENU_MODE);
            // While the phone is connected the pane shows state 4 regardless of the stored client
            // state.
            if (ClientSingleton.getInstance().isPhoneConnected()) {
                statesPane.setState(4);
            } else {
                statesPane.setState(ClientSingleton.getInstance().getCurrentClientState());
            }

            StackPane.setMargin(statesPane, new Insets(0, 0, 0, 5));
            fx_spStatePane.getChildren().add(statesPane);
            StackPane.setAlignment(statesPane, Pos.CENTER_LEFT);
        });
        fx_cbState.setNotFocusedStyle();

        ClientSingleton.toLog(getClass().getSimpleName(), "Menu get : " + fx_cbState.get());
    }

    /**
     * Runs the connector call on the thread pool so it does not block the caller. Failures are
     * only printed, and nothing here updates the combo.
     */
    private void sendState(int state) {
        ClientSingleton.toLog(getClass().getSimpleName(), "sendState state " + state);
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
                try {
                    clientConnector.setState(state, "");
                    ClientSingleton.toLog(getClass().getSimpleName(), "sendState done");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
        });
    }


    /**
     * An argument of -1 means the current client state. User info is read on the calling thread,
     * while node updates run through runLater.
     */
    public void setClientState(int clientState) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setClientState clientState : " + clientState
                + " ClientSingleton.getInstance().getCurrentClientState()=" + ClientSingleton.getInstance().getCurrentClientState());
        ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
            ContactInfo contactInfo = clientConnector.getUserInfo(false);
            int state = (clientState == -1) ? ClientSingleton.getInstance().getCurrentClientState() : clientState;

            ClientSingleton.getInstance().runLater(() -> {
                String sipDevice = clientConnector.getSIPDevice();
                String title = null;
                try {
                    statesPane.setState(state);
                    // This checks the raw argument, not the resolved state: with -1 and a current
                    // state of 4, state becomes 4 but the else branch runs and picks the title for
                    // 4.
                    if (clientState == 4 && sipDevice != null && ClientSingleton.getInstance().isPhoneConnected()) {
                        fx_cbState.setSelectedItem(sipDevice);
                    } else {
                        title = ClientSingleton.getInstance().getStateString(state);
                        // Falls back to the "state_available" key only when no title exists and
                        // nothing is selected yet, so an existing selection is kept.
                        if (title == null && fx_cbState.getSelectedIndex() == -1) {
                            title = "state_available";
                        }
                        if (title != null) {
                            fx_cbState.setSelectedItem(ClientSingleton.getInstance().getString(title));
                        }
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "setClientState sipDevice " + sipDevice + " state = " + state +
                            " title=" + title + " deviceInfo = " + clientConnector.getConnectedDeviceInfo());
                    // During active calls, states 6 to 8 replace the combo label and disable its
                    // popup; any other case enables it again.
                    if (clientConnector.hasActiveCalls() && (clientState >= 6 && clientState <= 8)) {
                        fx_cbState.changeLabel(ClientSingleton.getInstance().getString(ClientSingleton.getInstance().getStateString(clientState)));
                        fx_cbState.setShowEnabled(false);
                    } else {
                        fx_cbState.setShowEnabled(true);
                    }

                    fx_lbUserName.setText(contactInfo.toString());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        });
    }

    /**
     * Rebuilds only the state combo and leaves the item list alone.
     */
    @SuppressWarnings("unchecked")
    public void setAssistanceDeviceState() {
        fx_cbState.clearePopUp();
        initComboBox();
    }

    public void setILoadCustomPage(ILoadCustomPage iLoadCustomPage) {
        this.iLoadCustomPage = iLoadCustomPage;
    }

    ///////////////////////////Observer realizations/////////////////////////////
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {

        if (Constants.PROFILE_UPDATED.equals(action)) {
            // Profile updates refresh only the header, through runLater.
            ClientSingleton.getInstance().runLater(this::setAvatarAndExt);
        }

        // The passed map is emptied after handling, whatever the action was.
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Reads the user info on the calling thread, then replaces the avatar, name and extension
     * through runLater and tells the main view model that avatars changed.
     */
    private void setAvatarAndExt() {
        ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) -> {
            ContactInfo contactInfo = clientConnector.getUserInfo(false);
            ClientSingleton.getInstance().runLater(() -> {
                fx_AvatarImage.getChildren().clear();
                fx_AvatarImage.getChildren().add(AvatarPane.getInstance(contactInfo, 128, 42, true));

                fx_lbUserName.setText(contactInfo.toString());

                // "extension" wins over "ext". When both are absent the Optional is empty and the
                // extension label keeps its old text.
                Optional<String> ext = Optional.ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
                ClientSingleton.toLog(getClass().getSimpleName(), "setAvatarAndExt contactInfo " + contactInfo + " " + contactInfo.getUserID()
                        + " extension = " + contactInfo.getProperty("extension") + " ext=" + contactInfo.getProperty("ext"));
                ext.ifPresent((String s) -> {
                    fx_lbExtends.setText(s);
                });

                ClientSingleton.getInstance().getMainViewModel().onUsersAvatarUpdated();
            });
        });
    }


//=============================================DND=================================================
    private void setDndTimer(int duration) {
        if (dndTimerTask != null) {
            dndTimerTask.cancel();
            dndTimer.cancel();
            dndTimer.purge();
        }

        dndTimerTask = new TimerTask() {
            @Override
            public void run() {
                sendState(1);
                dndTimerTask.cancel();
                dndTimer.cancel();
                dndTimer.purge();
            }
        };
        dndTimer = new Timer();
        dndTimer.schedule(dndTimerTask, duration * 60 * 1000L);
    }

    private void makeRememberMe(boolean is30min) {
        ClientSingleton.getInstance().setImageToImageView(fx_img30min, is30min ? "login/ic_login_check_on.png" : "login/ic_login_check_off.png");
        ClientSingleton.getInstance().setImageToImageView(fx_imgDuration, !is30min ? "login/ic_login_check_on.png" : "login/ic_login_check_off.png");
        fx_etTextDuration.setEditable(!is30min);
        if (!is30min) {
            fx_etTextDuration.requestFocus();
        }
    }

    private void initUpdateLabel() {
        updateLabelBox = new HBox();
        updateLabelBox.setMinHeight(32);
        updateLabelBox.prefHeight(32);
        HBox.setHgrow(updateLabelBox, Priority.ALWAYS);
        updateLabelBox.setAlignment(Pos.CENTER);

        String label = ClientSingleton.getInstance().getString("updates_available");
        label = label.substring(0, label.indexOf("."));

        Text text = new Text(label);

        try {
            ClientSingleton.getInstance().setStyledTextFont(text, false, WhiteLabels.getCustomBlueColor(), 12, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(text);
        text.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            ClientSingleton.getInstance().setHasUpdates(false);
            List<String> updates = ClientSingleton.getInstance().getUpdatesList();
            if (!updates.isEmpty()) {
                ClientSingleton.getInstance().requestUpdates(updates);
            }
        });

        VBox.setMargin(text, new Insets(0, 5, 0, 0));
        updateLabelBox.getChildren().add(text);
    }

    /**
     * The contains check prevents a second copy. The stored id gives the insert index, for example
     * "4" inserts at 4; a null id inserts at the top.
     */
    public void addUpdatesMenuItem() {
        ClientSingleton.getInstance().runLater(() -> {
            if (!fx_MenuPane.getChildren().contains(updateMenuItemBox)) {
                String id = updateMenuItemBox.getId();
                int index = 0;
                if (id != null) {
                    index = Integer.parseInt(id);
                }
                fx_MenuPane.getChildren().add(index, updateMenuItemBox);
            }
        });
    }

    public void removeUpdatesMenuItem() {
        // Does nothing while the menu pane is null. Removing an item that is not in the list
        // leaves the list unchanged.
        if (fx_MenuPane != null) {
            ClientSingleton.getInstance().runLater(() -> {
                fx_MenuPane.getChildren().remove(updateMenuItemBox);
            });
        }
    }
}
