package net.calrora.client.views.mainview;

import java.io.IOException;
import java.util.ResourceBundle;
import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.searchwithtextflow.search.TabSearchViewWithTextFlow;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

public class MainViewSceneController implements Initializable, IGUIObservable,
        IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer,
        INewMessagesNotification, InvalidationListener,ISpeedDialTabActions,
        ICallLineState,ILoadCustomPage, IRingtoneMuteState{

    public Label fx_hbTabSpeedDialLabel;
    public Label fx_hbTabContactLabel;
    public Label fx_hbTabSessionLabel;
    public Label fx_hbTabCallsLabel;
    public Label fx_hbTabContacts_NALabel;
    public Label fx_hbTabMenuLabel;
    public HBox fx_hbTitle;
    public HBox fx_hbSearch;
    // tabs: 0 menu, 1 contacts, 2 not authorized contacts, 3 sessions, 4 calls,
    // 5 speed dial, 6 numpad, 7 search
    private int currentTab = 3;
    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private TabSearchViewWithTextFlow tabSearchController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private VBox menuPane;
    /**
     * Static, so the flag applies to every instance of this controller.
     */
    public static boolean isWithSpeedCall = true;
    private ImageButton fx_imgTabNumpad;
    private ImageButton fx_imgTabSearch;
    private TabNumpadController tabNumpadController;
    /**
     * Tab to return to when the numpad or search is toggled off. It stays 0 until one of the
     * toggles stores a value.
     */
    private int lastViewedTab;
    private ProgressIndicator progressIndicator;


    @FXML
    public StackPane fx_hbTabMenu;
    @FXML
    public StackPane fx_hbTabSpeedDial;
    @FXML
    public StackPane fx_hbTabContact;
    @FXML
    public StackPane fx_hbTabSession;
    @FXML
    public StackPane fx_hbTabCall;
    @FXML
    public StackPane fx_hbTabContact_NA;
    @FXML
    public ImageButton fx_imgTabSpeedDial;
    private Pane selectedLine;//tab selector

    private ResourceBundle resources;

    @FXML
    public HBox fx_spSearch;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public AnchorPane fx_vbLists;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public ImageButton fx_imgTabContact;

    @FXML
    public ImageButton fx_imgTabSession;

    @FXML
    public ImageButton fx_imgTabCall;

    @FXML
    public ImageButton fx_imgTabContact_NA;

    @FXML
    public Label fx_lbTitle;

    @FXML
    public ImageView fx_ivSearch;

    @FXML
    public TextField fx_tfSearch;
    public VBox fx_vbTabsTitle;

    private void addTabMenuController(){
        if (tabTabMenuController == null){
            createTabMenuController();
        }

        setClientStateInMenuTab();
        // The menu pane is added only while the stack holds a single child, so repeated visits do
        // not add it twice.
        if (fx_spProfileListTab.getChildren().size() == 1){
            // The fade-out in addPaneToLists leaves the menu pane at opacity 0 when it is removed.
            // Without this reset, returning to the menu would show an invisible pane.
            if(menuPane.getOpacity() == 0){
                menuPane.setOpacity(1);
            }
            addPaneToLists(menuPane);
        }

    }

    private void createTabMenuController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofile.fxml"));
        loader.setResources(resources);
        try {
            menuPane = loader.load();
            tabTabMenuController = loader.getController();
            // A property holds one binding at a time, so the second bind replaces the first. The
            // menu height follows the root pane's actual height.
            menuPane.prefHeightProperty().bind(fx_RootPane.prefHeightProperty());
            menuPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
        } catch (IOException e) {
            e.printStackTrace();
        }
        tabTabMenuController.setILoadCustomPage(this);
    }

    /**
     * Shows exactly one list in fx_vbLists, anchored on all four sides so it fills the area. The
     * fade-out on menuPane keeps running after the pane is removed and leaves its opacity at 0.
     * This is why addTabMenuController resets the opacity before showing it again.
     */
    private void addPaneToLists(Pane pane){
        if (fx_spProfileListTab.getChildren().size() > 1){
            FadeTransition ft = new FadeTransition(Duration.millis(100), menuPane);
            ft.setFromValue(1.0);
            ft.setToValue(0.0);
            ft.play();
            fx_spProfileListTab.getChildren().remove(menuPane);
        }
        fx_vbLists.getChildren().clear();
        fx_vbLists.getChildren().add(pane);
        AnchorPane.setLeftAnchor(pane,0.0);
        AnchorPane.setTopAnchor(pane,0.0);
        AnchorPane.setRightAnchor(pane,0.0);
        AnchorPane.setBottomAnchor(pane,0.0);
        // Only the speed dial list fades in, and only when it is not already fully opaque.
        if (pane.getOpacity() != 1 && pane instanceof TabSpeedDialController){
            FadeTransition ft = new FadeTransition(Duration.millis(500), pane);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }
    }

    /**
     * Each tab controller is created on first use and reused afterwards. Its list is refreshed on
     * every visit.
     */
    private void addCallsList(){
        if (tabCallsController == null){
            tabCallsController = new TabCallsController(this);
        }
        tabCallsController.switchToCallsTab();
        addPaneToLists(tabCallsController);
    }

    private void addSessionsList(){
        if (tabSessionsController == null){
            tabSessionsController = new TabSessionsController(this);
        }
        tabSessionsController.setSessionsTab();
        addPaneToLists(tabSessionsController);
    }

    private void addAutorizedContactsList(){
        if (tabAutorizedContactsController == null){
            tabAutorizedContactsController = new TabContactsWithGroupController(this,1);
        }
        tabAutorizedContactsController.setContactsList();
        addPaneToLists(tabAutorizedContactsController);
    }

    private void addNotAutorizedContactsList(){
        if (tabNotAutorizedContactsController == null){
            tabNotAutorizedContactsController = new TabContactsWithGroupController(this,2);
        }
        tabNotAutorizedContactsController.setContactsList();
        addPaneToLists(tabNotAutorizedContactsController);
    }

    private void addSpeedDialList(){
        if (tabSpeedDialController == null){
            tabSpeedDialController = new TabSpeedDialController();
        }
        tabSpeedDialController.refreshList();
        addPaneToLists(tabSpeedDialController);
    }

    private void addNumpadList(){
        if (tabNumpadController == null){
            tabNumpadController = new TabNumpadController(this);
        }
        addPaneToLists(tabNumpadController);
        tabNumpadController.setFocus();
    }

    /**
     * The search view reads the query from fx_tfSearch on demand. Its completion callback removes
     * the progress indicator through runLater.
     */
    private void addSearchList() {
        if (tabSearchController == null){
            tabSearchController = new TabSearchViewWithTextFlow(()->fx_tfSearch.getText(),
                    ()->ClientSingleton.getInstance().runLater(this::removeSearchProgressIndicator),
                    this);
        }
        addPaneToLists(tabSearchController);
        currentTab = 7;
    }
    /**
     * This can be called repeatedly: the icon is re-added at index 0 only when it is absent.
     */
    private void removeSearchProgressIndicator(){

        fx_hbSearch.getChildren().remove(progressIndicator);
        if (!fx_hbSearch.getChildren().contains(fx_ivSearch)){
            fx_hbSearch.getChildren().add(0,fx_ivSearch);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }


    /**
     * Switches to the given tab index (0 to 7, see the field comment). The parameter shadows the
     * field. The steps run in this order: reset the markers and label styles, refresh or dispose
     * the old view, fix the search icon, build the new list, then update the header, icons and
     * stored tab.
     */
    public void initImagesAndCreateMenu(int currentTab) {
        // selectedLine is one shared node. It is taken off every tab first, so the numpad, which
        // never re-adds it, leaves no tab marked.
        fx_hbTabContact.getChildren().remove(selectedLine);
        fx_hbTabContact_NA.getChildren().remove(selectedLine);
        fx_hbTabSession.getChildren().remove(selectedLine);
        fx_hbTabCall.getChildren().remove(selectedLine);
        fx_hbTabSpeedDial.getChildren().remove(selectedLine);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabContactLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabContacts_NALabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabSessionLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabCallsLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabSpeedDialLabel);
        Theme.getInstance().applyTo(Constants.UNSELECTED_TAB_LABEL_STYLE, fx_hbTabMenuLabel);
        TabBaseView tabBaseView = getTabBaseView();
        // With text in the search field, the view is refreshed and the text cleared, even if the
        // tab does not change. Otherwise the view is disposed only on a real tab change.
        if (tabBaseView != null){
            if (tabBaseView instanceof TabContactsWithGroupController){
                // Contact views drop the group view and keep their scroll position before being
                // refreshed or disposed.
                this.setContactsGroupView(null);
                ((TabContactsWithGroupController) tabBaseView).saveScrollPosition();
            }
            if (!fx_tfSearch.getText().isEmpty()){
                tabBaseView.updateList();
                fx_tfSearch.setText("");
            }else if(this.currentTab != currentTab) {
                tabBaseView.disposeTab();
            }
        }else {
            fx_tfSearch.setText("");
            if (chatPaneController !=null){
                chatPaneController.refreshCellsBackground();
            }

            if (this.currentTab == 7 && tabSearchController != null){
                tabSearchController.disposeTab();
            }
            if (!fx_hbSearch.getChildren().contains(fx_ivSearch)){
                // If the search icon is missing, the whole box is cleared, which also drops a
                // leftover progress indicator, before the icon goes back at index 0.
                fx_hbSearch.getChildren().clear();
                fx_hbSearch.getChildren().add(0,fx_ivSearch);
            }else if(fx_ivSearch.getFitWidth() != 16){
                setSearchImage();
            }

        }
        // Leaving the search tab restores the search icon and collapses its headers. Entering it
        // shows the clear-search icon instead.
        if (this.currentTab != currentTab){
            if (this.currentTab == 7){
                setSearchImage();
                if (tabSearchController != null){
                    tabSearchController.setHeadersCollapse();
                }
            }else if(currentTab == 7){
                addClearSearchImage();
            }
        }
        // The field is updated only here, so everything above still sees the old tab in
        // this.currentTab, and everything below, including getStateImage, sees the new one. Moving
        // this line changes which icon variants are chosen.
        this.currentTab = currentTab;
        Pane currentParent = null;
        Label currentLabel = null;
        // Tabs 6 and 7 set no parent or label, so no tab label is styled as selected for them. Tab
        // 0 sets no title because its title bar is removed below. Unknown indexes only blank the
        // title.
        switch (currentTab){
            case 0:
                currentParent = fx_hbTabMenu;
                currentLabel = fx_hbTabMenuLabel;
                addTabMenuController();
                break;
            case 1:
                fx_lbTitle.setText(resources.getString("contacts_users"));
                currentParent = fx_hbTabContact;
                currentLabel = fx_hbTabContactLabel;
                addAutorizedContactsList();
                break;
            case 4:
                fx_lbTitle.setText(resources.getString("tab_calls"));
                currentParent = fx_hbTabCall;
                currentLabel = fx_hbTabCallsLabel;
                addCallsList();
                break;
            case 3:
                fx_lbTitle.setText(resources.getString("tab_sessions"));
                currentParent = fx_hbTabSession;
                currentLabel = fx_hbTabSessionLabel;
                addSessionsList();
                break;
            case 2:
                fx_lbTitle.setText(resources.getString("tab_contacts"));
                currentParent = fx_hbTabContact_NA;
                currentLabel = fx_hbTabContacts_NALabel;
                addNotAutorizedContactsList();
                break;
            case 5:
                fx_lbTitle.setText(resources.getString("tab_speed_dial"));
                currentParent = fx_hbTabSpeedDial;
                currentLabel = fx_hbTabSpeedDialLabel;
                addSpeedDialList();
                break;
            case 6:
                fx_lbTitle.setText(resources.getString("tab_numpad_dial"));
                addNumpadList();
                break;

            case 7:
                fx_lbTitle.setText(resources.getString("filter"));
                addSearchList();
                break;
            default:
                fx_lbTitle.setText("");
                break;
        }

        // Multi-selection in the calls list and the not-authorized contacts list is dropped
        // whenever another tab is shown.
        if (currentTab != 4 && tabCallsController != null){
            tabCallsController.removeMultiSelectionMode();
        }
        if (currentTab != 2 && tabNotAutorizedContactsController != null){
            tabNotAutorizedContactsController.removeMultiSelectionMode();
        }
        if (currentTab == 0) {
            fx_vbTabsTitle.getChildren().remove(fx_hbTitle);
            fx_vbTabsTitle.getChildren().remove(fx_spSearch);
            addPaneToParent(currentParent,selectedLine);
        }else {
            if (!fx_vbTabsTitle.getChildren().contains(fx_hbTitle)) {
                fx_vbTabsTitle.getChildren().add(0, fx_hbTitle);
            }

            // tabNumpadController cannot be null in the else branch, because addNumpadList created
            // it in the switch above. Every other tab disposes an existing numpad.
            if (currentTab != 6) {
                addPaneToParent(currentParent,selectedLine);
                if (!fx_vbTabsTitle.getChildren().contains(fx_spSearch)) {
                    fx_vbTabsTitle.getChildren().add(fx_spSearch);
                }
                if (tabNumpadController != null){
                    tabNumpadController.dispose();
                }
            } else {
                fx_vbTabsTitle.getChildren().remove(fx_spSearch);
                tabNumpadController.setNumpadMode();

            }
        }
        if (currentLabel != null) {
            Theme.getInstance().applyTo(Constants.SELECTED_TAB_LABEL_STYLE, currentLabel);
        }


        fx_imgTabContact.setImagePath(currentTab == 1 ?
                "tab/res_tabs_on/tab_contacts_on.png" :
                "tab/default_tabs_off/tab_contacts_off.png");

        fx_imgTabContact_NA.setImagePath(currentTab == 2 ?
                "tab/res_tabs_on/tab_contacts_tel_on.png" :
                "tab/default_tabs_off/tab_contacts_tel_off.png");
        resizeImage(fx_imgTabContact_NA);
        fx_imgTabSession.setImagePath(currentTab == 3 ?
                "tab/res_tabs_on/tab_sessions_on.png" :
                "tab/default_tabs_off/tab_sessions_off.png");

        fx_imgTabCall.setImagePath(currentTab == 4 ?
                "tab/res_tabs_on/tab_phone_on.png" :
                "tab/default_tabs_off/tab_phone_off.png");
        resizeImage(fx_imgTabContact_NA);
        // Unselected numpad and search buttons take their image and background from the theme: a
        // white image on the second base color when dark, a dark-on-white image when not.
        if (currentTab == 6){
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabNumpad);
        }else {
            if (Theme.getInstance().isDarkTheme()){
                fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
                Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR,fx_imgTabNumpad);
            }else{
                fx_imgTabNumpad.setImagePath("tab/numpad_dark.png");
                fx_imgTabNumpad.setBackgroundColor("white");
            }
        }
        if (currentTab == 7){
            fx_imgTabSearch.setImagePath("tab/search_tab_on.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabSearch);
            String prompt = resources.getString("search_tab_prompt");
            fx_tfSearch.setPromptText(prompt);
        }else {
            fx_tfSearch.setPromptText(resources.getString("search_or_call"));
            if (Theme.getInstance().isDarkTheme()){
                fx_imgTabSearch.setImagePath("tab/search_tab_on.png");
                Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR,fx_imgTabSearch);
            }else{
                fx_imgTabSearch.setImagePath("tab/search_tab_off.png");
                fx_imgTabSearch.setBackgroundColor("white");
            }
        }
        // The speed dial image is left untouched when speed calling is off.
        if (isWithSpeedCall){
            fx_imgTabSpeedDial.setImagePath(currentTab == 5 ?
                    "tab/res_tabs_on/tab_speeddial_on.png" :
                    "tab/default_tabs_off/tab_speeddial_off.png");
        }

        // The menu icon reflects the client state only while a connector is present. Otherwise it
        // keeps its previous image.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
            fx_imgTabMenu.setImagePath(imagePath);
        });

        // Stores the new tab index, numpad and search included, under LAST_VISIBLE_TAB.
        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_TAB, this.currentTab);
        ClientSingleton.toLog(getClass().getSimpleName(), "Current tab is " + currentTab);
    }

    private void resizeImage(ImageButton fxImgTabContactNa) {
    }

    /**
     * Maps a client state number to a menu icon. The "_on" variant is used when the menu tab is
     * current. States 3, 6, 7 and 8 share the busy image. Any state not listed gets the online
     * image.
     */
    private String getStateImage(int clientConnectorState){
        String img;
        switch (clientConnectorState) {
            case 2:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_away_on.png"
                        : "tab/res_tabs_on/menu/menu_status_away.png";
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_busy_on.png"
                        : "tab/res_tabs_on/menu/menu_status_busy.png";
                break;
            case 4:
                // The phone image needs both a connected SIP device and a connected phone.
                // Otherwise the at-the-desk image is used.
                if (ClientSingleton.getInstance().getConnectedSipDevice() != null
                        && ClientSingleton.getInstance().isPhoneConnected()){
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_phone_on.png"
                            : "tab/res_tabs_on/menu/menu_status_phone.png";
                } else {
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_atthedesk_on.png"
                            : "tab/res_tabs_on/menu/menu_status_atthedesk.png";
                }
                break;
            case 5:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_dc_on.png"
                        : "tab/res_tabs_on/menu/menu_status_dc.png";
                break;
            case 0:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_offline_on.png"
                        : "tab/res_tabs_on/menu/menu_status_offline.png";
                break;
            default:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_online_on.png"
                        : "tab/res_tabs_on/menu/menu_status_online.png";
                break;
        }
        return img;
    }

    /**
     * Toggles the numpad. Entering remembers the current tab and leaving returns to it. If the
     * numpad was reached without this method, lastViewedTab may still be 0 and leaving opens the
     * menu.
     */
    public void switchNumpadTab(){
        if (currentTab != 6){
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(6);
        }else {
            initImagesAndCreateMenu(lastViewedTab);
        }
    }

    /**
     * Same toggle for search. Focus is requested after the switch, once the search list is in
     * place.
     */
    public void switchSearchTab() {
        if (currentTab != 7){
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(7);
            fx_tfSearch.requestFocus();
        }else{
            initImagesAndCreateMenu(lastViewedTab);
        }
    }
}
