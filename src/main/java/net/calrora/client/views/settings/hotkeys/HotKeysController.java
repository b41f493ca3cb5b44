/*
 * Builds the hotkeys settings page from an FXML layout, with this object as its controller, and
 * places it in the settings content area. The public entry point loads the win layout and removes
 * the focus toggle row on macOS. It binds the page widths to the settings content pane, restores
 * the toggle from the connector's properties, and fills the grid with one row per action through
 * HotKeysUtils. The width bindings made while loading stay in place until onRelease removes them.
 * A second loader builds the mac layout, with fourteen fixed label pairs coloured and texted in
 * code.
 */
package net.calrora.client.views.settings.hotkeys;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.settings.SettingsController;

/**
 * One instance acts as FXML controller for whichever layout it loads, so the fx:id names in either
 * layout are injected into the fields below.
 */
public class HotKeysController {

    /**
     * Supplies the content pane whose width drives this page and the label fill helper, and
     * receives the finished view.
     */
    private final SettingsController settingsController;

    /**
     * Not injected: it is assigned from the loader's root in addHotkeysPaneWin, and onRelease
     * treats non-null as the sign that the page was built.
     */
    private Pane fx_vbHotkeys;
    /**
     * The row holding the toggle and its label; on macOS it is taken out of the root after
     * loading.
     */
    @FXML
    private HBox fx_hbSteelFocus;
    @FXML
    private MyToggleSwitch fx_tsSteelFocus;
    @FXML
    private MyLabel fx_SteelFocus;

    /**
     * Only addHotkeysPaneMac reads these: it colours both the ml and lb sets, and sets text on the
     * ml set.
     */
    @FXML
    private MyLabel mlHotkey1;
    @FXML
    private MyLabel mlHotkey2;
    @FXML
    private MyLabel mlHotkey3;
    @FXML
    private MyLabel mlHotkey4;
    @FXML
    private MyLabel mlHotkey5;
    @FXML
    private MyLabel mlHotkey6;
    @FXML
    private MyLabel mlHotkey7;
    @FXML
    private MyLabel mlHotkey8;
    @FXML
    private MyLabel mlHotkey9;
    @FXML
    private MyLabel mlHotkey10;
    @FXML
    private MyLabel mlHotkey11;
    @FXML
    private MyLabel mlHotkey12;
    @FXML
    private MyLabel mlHotkey13;
    @FXML
    private MyLabel mlHotkey14;
    @FXML
    private MyLabel lbHotkey1;
    @FXML
    private MyLabel lbHotkey2;
    @FXML
    private MyLabel lbHotkey3;
    @FXML
    private MyLabel lbHotkey4;
    @FXML
    private MyLabel lbHotkey5;
    @FXML
    private MyLabel lbHotkey6;
    @FXML
    private MyLabel lbHotkey7;
    @FXML
    private MyLabel lbHotkey8;
    @FXML
    private MyLabel lbHotkey9;
    @FXML
    private MyLabel lbHotkey10;
    @FXML
    private MyLabel lbHotkey11;
    @FXML
    private MyLabel lbHotkey12;
    @FXML
    private MyLabel lbHotkey13;
    @FXML
    private MyLabel lbHotkey14;
    /**
     * Receives one row per action index from HotKeysUtils; its width tracks the root minus 15.
     */
    @FXML
    private GridPane fx_gpHotKeys;
    @FXML
    private ScrollPane fx_spHotKeys;

    /**
     * Only stores the settings controller; no view exists until addHotkeysPane is called.
     */
    public HotKeysController(SettingsController settingsController) {
        this.settingsController = settingsController;
    }

    /**
     * Always delegates to the win loader; the macOS differences are handled inside it.
     */
    public void addHotkeysPane() {
        addHotkeysPaneWin();
    }

    private void addHotkeysPaneWin() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/settings/hotkeys/hotkeys_win.fxml"));
        fxmlLoader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // Set before load so that load injects the @FXML fields into this instance; they are null
        // until load returns.
        fxmlLoader.setController(this);
        try{
            // Computed once and used twice: to drop the toggle row and to skip restoring the
            // toggle's state.
            boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
            fx_vbHotkeys = fxmlLoader.load();
            // the focus option is not offered on macOS
            if(isMac){
                // Only detaches the row from the root; fx_tsSteelFocus still references its
                // toggle, so the getter returns a control that is not on screen.
                fx_vbHotkeys.getChildren().remove(fx_hbSteelFocus);
            }
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_vbHotkeys);
            fx_vbHotkeys.prefWidthProperty().bind(settingsController.getFx_pContent().widthProperty());
            fx_spHotKeys.prefWidthProperty().bind(fx_vbHotkeys.widthProperty());
            // For example, a root 600 wide gives the grid a preferred width of 585.
            fx_gpHotKeys.prefWidthProperty().bind(fx_vbHotkeys.widthProperty().subtract(15));
            if(!isMac) {
                // Without a connector, the toggle keeps its layout default, its label is not
                // coloured, and no listener is added.
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    Map<String, Object> localProperties = clientConnector.getProperties();
                    Object steelFocusSetting = localProperties.get(Constants.STEEL_FOCUS);
                    if (steelFocusSetting != null) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case, so
                        // "yes" or "1" give false. A missing key falls to the branch below and
                        // gives true.
                        fx_tsSteelFocus.setSelectedWithAction(Boolean.parseBoolean(steelFocusSetting.toString()));
                    } else {
                        fx_tsSteelFocus.setSelectedWithAction(true);
                    }

                    fx_SteelFocus.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
                    // Sets the label fill once from the current state; the listener then keeps it
                    // in step with later toggles.
                    settingsController.setLabelTextFill(fx_tsSteelFocus.isSelected(), fx_SteelFocus);
                    fx_tsSteelFocus.addSelectedListener(isSelected ->
                            settingsController.setLabelTextFill(isSelected, fx_SteelFocus));
                });
            }
            // Adds rows for indexes 0 to ACTIONS_COUNT minus 1 to the same grid; with a count of 0
            // the grid stays empty.
            for(int i = 0 ; i < HotKeysUtils.ACTIONS_COUNT; i++) {
                HotKeysUtils.getInstance().addHotKayPane(fx_gpHotKeys, i);
            }
            // Runs last, so any exception above leaves the page out of the settings view and only
            // prints a stack trace. Bindings made before the failure still stay until onRelease.
            settingsController.addContentView(fx_vbHotkeys);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null before addHotkeysPane has loaded the layout.
     */
    public MyToggleSwitch getFx_tsSteelFocus() {
        return fx_tsSteelFocus;
    }

    private void addHotkeysPaneMac() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/settings/hotkeys/hotkeys_mac.fxml"));
        fxmlLoader.setResources(ClientSingleton.getInstance().getResourceBundle());
        fxmlLoader.setController(this);
        try{
            // The root is a ScrollPane kept in a local of the same name, so this path leaves the
            // field unset and onRelease does not unbind this width.
            ScrollPane fx_vbHotkeys = fxmlLoader.load();
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_vbHotkeys);
            fx_vbHotkeys.prefWidthProperty().bind(settingsController.getFx_pContent().widthProperty());

            // Replaces whatever the content pane shows by clearing and adding directly, rather
            // than going through addContentView as the win path does.
            settingsController.getFx_pContent().getChildren().clear();
            settingsController.getFx_pContent().getChildren().add(fx_vbHotkeys);
            // All 28 labels use the tab cell text fill, while the win layout's toggle label uses
            // the tabs title fill.
            lbHotkey1.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey2.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey3.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey4.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey5.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey6.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey7.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey8.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey9.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey10.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey11.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey12.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey13.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            lbHotkey14.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            mlHotkey1.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey2.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey3.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey4.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey5.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey6.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey7.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey8.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey9.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey10.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey11.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey12.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey13.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            mlHotkey14.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

            // Texts are looked up by key through ClientSingleton, one key per row; the fourteenth
            // row uses the search pane key with an in-chat suffix.
            mlHotkey1.setText(ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode_mac"));
            mlHotkey2.setText(ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad_mac"));
            mlHotkey3.setText(ClientSingleton.getInstance().getString("setting_hotkeys_show_profile_mac"));
            mlHotkey4.setText(ClientSingleton.getInstance().getString("setting_hotkeys_create_chat_mac"));
            mlHotkey5.setText(ClientSingleton.getInstance().getString("setting_hotkeys_create_group_mac"));
            mlHotkey6.setText(ClientSingleton.getInstance().getString("setting_hotkeys_create_contact_mac"));
            mlHotkey7.setText(ClientSingleton.getInstance().getString("setting_hotkeys_answer_call_mac"));
            mlHotkey8.setText(ClientSingleton.getInstance().getString("setting_hotkeys_drop_call_mac"));
            mlHotkey9.setText(ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute_mac"));
            mlHotkey10.setText(ClientSingleton.getInstance().getString("setting_hotkeys_hold_mac"));
            mlHotkey11.setText(ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer_mac"));
            mlHotkey12.setText(ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call_mac"));
            mlHotkey13.setText(ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_mac"));
            mlHotkey14.setText(ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_mac_in_chat"));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the three width bindings so the page no longer follows the content pane. It does
     * nothing if the win page was never built, and a repeated call only unbinds properties that
     * are already unbound.
     */
    public void onRelease() {
        if(fx_vbHotkeys != null){
            fx_vbHotkeys.prefWidthProperty().unbind();
            fx_spHotKeys.prefWidthProperty().unbind();
            fx_gpHotKeys.prefWidthProperty().unbind();
        }
    }
}
