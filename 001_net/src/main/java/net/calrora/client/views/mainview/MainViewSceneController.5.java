package net.calrora.client.views.mainview;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    public VBox fx_vbTabSpeedDial;
    public VBox fx_vbTabMenu;
    public VBox fx_vbTabContact_NA;
    public VBox fx_vbTabCall;
    public VBox fx_vbTabSession;
    public VBox fx_vbTabContact;
    public HBox fx_hbTitle;
    public HBox fx_hbSearch; // for inserting progress indicator
    /**
     * 3 selects the sessions tab at start, matching the mapping in getTabBaseView.
     */
    private int currentTab = 3;
    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabSpeedDialController tabSpeedDialController;
    /**
     * This is static, so the flag is shared by every instance and decides whether the speed dial
     * tab, image and menu item are set up.
     */
    public static boolean isWithSpeedCall = true;

    private ImageButton fx_imgTabNumpad;
    private ImageButton fx_imgTabSearch;
    private ProgressIndicator progressIndicator;
    private ResourceBundle resources;
    @FXML
    public ImageButton fx_imgTabSpeedDial;

    // tabs
    @FXML
    public GridPane fx_gpTabsPane;

    // search
    public Text fx_tSearch;
    @FXML
    public HBox fx_spSearch;
    @FXML
    public VBox fx_viewTabMenu; // for re-layout after hiding some tabs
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
    public ImageView fx_ivSearch;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public ImageButton fx_ivCreateMenu;
    private MaxSizedContextMenu myContextMenu;
    @FXML
    public TextField fx_tfSearch;

    public void initTabButtons() {
        fx_imgTabNumpad.addMouseEventHandler(event -> _lambda$initTabButtons$35((MouseEvent) event));
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabNumpad);
        
        fx_imgTabSearch.addMouseEventHandler(event -> _lambda$initTabButtons$36((MouseEvent) event));
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabSearch);
        
        // An event filter runs in the capture phase, so the press is seen before any handler on a
        // child node can consume it.
        fx_vbTabMenu.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$37(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabMenu);
        
        ClientSingleton.toLog(getClass().getSimpleName(), "initTabButtons canSeeUsers=" + (ClientSingleton.getInstance().canSeeUsers()) + " canChat=" + ClientSingleton.getInstance().canChat() +
                " canSendSms=" + ClientSingleton.getInstance().canSendSms() + " canVideo=" + ClientSingleton.getInstance().canVideo());
        
        //  remove tab 1 - contacts and re layout
        AtomicBoolean isContactsTabRemoved = new AtomicBoolean(false);
        if (!ClientSingleton.getInstance().canSeeUsers()) {
            isContactsTabRemoved.set(true);
            // Every child of the grid needs an explicit row index here, because a null Integer
            // would throw when unboxed for the comparison with 1.
            fx_gpTabsPane.getChildren().removeIf(node -> (GridPane.getRowIndex(node) == 1));
            GridPane.setRowIndex(fx_vbTabSession, 1);
            GridPane.setRowIndex(fx_vbTabCall, 2);
            GridPane.setRowIndex(fx_vbTabContact_NA, 3);
            // The tab column is laid out again at once so that the shifted rows take effect.
            fx_viewTabMenu.layout(); // ensure re-layout
        } else {
            fx_vbTabContact.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$39(event));
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact);
        }
        
        if (!ClientSingleton.getInstance().canChat() && !ClientSingleton.getInstance().canSendSms()) {
            // cannot chat or send sms - cannot view rem contacts tab
            // so remove tab 2 - rem contacts and re layout
            fx_gpTabsPane.getChildren().removeIf(node -> (GridPane.getRowIndex(node) == (isContactsTabRemoved.get() ? 2 : 3)));
            GridPane.setRowIndex(fx_vbTabCall, isContactsTabRemoved.get() ? 2 : 3);
            GridPane.setRowIndex(fx_vbTabContact_NA, isContactsTabRemoved.get() ? 3 : 4);
            fx_viewTabMenu.layout(); // ensure re-layout
            fx_vbTabContact.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$41(event));
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact);
        }
        
        fx_vbTabContact_NA.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$42(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabContact_NA);
        
        fx_vbTabSession.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$43(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabSession);
        
        fx_vbTabCall.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$44(event));
        ClientSingleton.getInstance().setMouseCursor(fx_vbTabCall);
        
        if (isWithSpeedCall) {
            ClientSingleton.getInstance().setMouseCursor(fx_vbTabSpeedDial);
            fx_vbTabSpeedDial.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$initTabButtons$45(event));
        }
        
    }

    private void initImagesAndCreateMenu() {
        String image;
        // Each tab shows its "on" image only when it is the current tab: 1 contacts, 2 the second
        // contacts tab, 3 sessions, 4 calls, 5 speed dial.
        image = currentTab == 1 ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact, image);
        image = currentTab == 2 ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact_NA, image);
        // The fixed 20x20 size keeps this tab image the same size whichever image is loaded.
        fx_imgTabContact_NA.setFixImageWidth(20);
        fx_imgTabContact_NA.setFixImageHeight(20);
        image = currentTab == 3 ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabSession, image);
        image = currentTab == 4 ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabCall, image);
        resizeImage(fx_imgTabCall);
        if (isWithSpeedCall) {
            image = currentTab == 5 ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png";
            ClientSingleton.getInstance().setImageToImageView(fx_imgTabSpeedDial, image);
        }
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        // The offline image is the default. The state image is used only when a connector exists
        // and it returns user info.
        image = "tab/res_tabs_on/menu_status_offline.png";
        if (clientConnector.isPresent()) {
            ContactInfo contactInfo = clientConnector.get().getUserInfo(false);
            if (contactInfo != null) {
                image = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
            }
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabMenu, image);
        ClientSingleton.toLog(getClass().getSimpleName(), "setTabImages done");
        
        // add create menu buttons
        initCallMenu();
    }

    private void initCallMenu() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initCallMenu start");
        // The menu is built and themed once. Later calls clear and refill it, so the items match
        // the current permissions without duplicates.
        if (myContextMenu == null) {
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_hbTitle);

            myContextMenu = new MaxSizedContextMenu();
            myContextMenu.setMaxHeight(300);
            myContextMenu.setMinWidth(200);
            myContextMenu.setPrefWidth(200);
            myContextMenu.setMaxWidth(200);
        } else {
            myContextMenu.getItems().clear();
        }
        MenuItem menuItem;
        // This calls get() on the Optional, so a client connector must be present or
        // NoSuchElementException is thrown.
        if (ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            menuItem = ClientSingleton.getInstance().getMenuItem("group_create_group");
            menuItem.setOnAction(e -> _lambda$initCallMenu$46(e));
            myContextMenu.getItems().add(menuItem);
        }
        menuItem = ClientSingleton.getInstance().getMenuItem("group_new_group");
        menuItem.setOnAction(e -> _lambda$initCallMenu$47(e));
        myContextMenu.getItems().add(menuItem);
        
        menuItem = ClientSingleton.getInstance().getMenuItem("create_contact");
        menuItem.setOnAction(e -> _lambda$initCallMenu$48(e));
        myContextMenu.getItems().add(menuItem);
        
        if (ClientSingleton.getInstance().canChat() || ClientSingleton.getInstance().canSendSms()) {
            menuItem = ClientSingleton.getInstance().getMenuItem("new_message");
            menuItem.setOnAction(e -> _lambda$initCallMenu$49(e));
            myContextMenu.getItems().add(menuItem);
        }
        
        if (isWithSpeedCall) {
            menuItem = ClientSingleton.getInstance().getMenuItem("speed_call_list");
            menuItem.setOnAction(e -> _lambda$initCallMenu$50(e));
            myContextMenu.getItems().add(menuItem);
        }
        String image = "search/plus_button.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivCreateMenu, image);
        fx_ivCreateMenu.addMouseEventHandler(mouseEvent -> _lambda$initCallMenu$51((MouseEvent) mouseEvent));
        ClientSingleton.toLog(getClass().getSimpleName(), "initCallMenu done, items : " + myContextMenu.getItems().size());
    }

    private void initSearch() {
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        // The indicator is capped at 14x14 so it fits the search bar in place of the search image.
        progressIndicator.setMaxWidth(14);
        progressIndicator.setMaxHeight(14);
        String image = "search/searchbar_search.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
        image = "search/searchbar_phone.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearchPhone, image);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearch);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearchPhone);
        ClientSingleton.getInstance().setMouseCursor(fx_tSearch);
        fx_tSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> _lambda$initSearch$52(mouseEvent));
        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> _lambda$initSearch$53(mouseEvent));
        fx_ivSearchPhone.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> _lambda$initSearch$54(mouseEvent));
        fx_tfSearch.setPromptText(resources.getString("search_or_call"));
        fx_tfSearch.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> _lambda$initSearch$55(keyEvent));
        fx_tfSearch.textProperty().addListener((observ, oldVal, newVal) -> _lambda$initSearch$56(observ, oldVal, newVal));
        PublishSubject<String> inputedText = PublishSubject.create();
        
        // Typing is debounced by 200 ms on the list scheduler, and switchMap drops any search
        // still running when newer text arrives. Only the latest result is applied on the JavaFX
        // thread. An error ends the stream, so no further searches run after it.
        inputedText
                .observeOn(UpdateLists.scheduler)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .switchMap(text -> _lambda$initSearch$58((String) text))
                .observeOn(JavaFxScheduler.platform())
                .doOnError(throwable -> _lambda$initSearch$59((Throwable) throwable))
                .subscribe((Consumer) updateLists -> _lambda$initSearch$60((Pair) updateLists));
        
        // This must follow the subscription above, since a PublishSubject does not replay.
        // valuesOf also emits the current text at once, so one search runs with the initial value.
        JavaFxObservable.valuesOf(fx_tfSearch.textProperty()).subscribe(inputedText);
    }

    private void addClearSearchImage() {
        // A fit height of 10 marks that the clear image is already shown; setSearchImage sets it
        // back to 16. Repeated calls therefore do nothing until then.
        if (fx_ivSearch.getFitHeight() != 10) {
            String image = "search/clear_search_text.png";
            ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
            fx_ivSearch.setFitWidth(10);
            fx_ivSearch.setFitHeight(10);
            if (currentTab == 7)
                addSearchProgressIndicator();
        }
    }

    private void addSearchProgressIndicator() {
        fx_hbSearch.getChildren().remove(fx_ivSearch);
        // The contains check means only one removal timer is scheduled per indicator shown. The
        // indicator goes at index 0, where the removed search image was.
        if (!fx_hbSearch.getChildren().contains(progressIndicator)) {
            fx_hbSearch.getChildren().add(0, progressIndicator);
            TimerExecutor.getInstance().setMyAction(() -> {
                // After 5 s the indicator is removed only if tab 7 is still current and the
                // indicator is still in the bar.
                if (currentTab == 7 && fx_hbSearch.getChildren().contains(progressIndicator)) {
                    removeSearchProgressIndicator();
                }
            }).startWithDelayInGUIThread(5 * 1000);
        }
    }

    private void setSearchImage() {
        String image = "search/searchbar_search.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, image);
        fx_ivSearch.setFitWidth(16);
        fx_ivSearch.setFitHeight(16);
    }

    private void makeCallFromSearch() {
        String number = fx_tfSearch.getText();
        // The lambda cannot assign a local, so this flag records that a session call was placed.
        // If it stays unset, the typed text is dialled as a plain number.
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            tabBaseView.getItemObject(number).ifPresent(object -> {
                if (object instanceof ContactInfo) {
                    AudioCaller.makeCall((ContactInfo) object);
                } else {
                    // A session without an id is not looked up and no session call is placed.
                    if (((SessionInfo) object).getSessionId() != null) {
                        SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSessionInfo(((SessionInfo) object).getSessionId());
                        AudioCaller.makeCall(sessionInfo, false);
                        atomicBoolean.set(true);
                    }
                }
            });
        }
        if (!atomicBoolean.get()) {
            AudioCaller.makeCall(number);
        }
        // deactivate this field for a while
        fx_tfSearch.setEditable(false);
        // The field stays read-only for 7 * 1000 ms = 7 s after a call, which blocks a second dial
        // from the same field.
        TimerExecutor.getInstance().setMyAction(() -> fx_tfSearch.setEditable(true)).startWithDelay(7 * 1000);
        // Clearing the text also feeds an empty string into the search pipeline through the text
        // listeners.
        fx_tfSearch.setText("");
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
    }

    /**
     * Only tabs 1 to 4 map to a view. Tab 5 and any other value give null, and callers must handle
     * that.
     */
    private TabBaseView getTabBaseView() {
        TabBaseView tabBaseView = null;
        switch (currentTab) {
            case 1:
                tabBaseView = tabAutorizedContactsController;
                break;
            case 2:
                tabBaseView = tabNotAutorizedContactsController;
                break;
            case 3:
                tabBaseView = tabSessionsController;
                break;
            case 4:
                tabBaseView = tabCallsController;
                break;
            default:
                break;
        }
        return tabBaseView;
    }

    /**
     * A tab controller may not exist yet, so each one is null-checked. Tab numbers outside 1 to 5
     * refresh nothing.
     */
    private void refreshLists() {
        switch (currentTab) {
            case 5:
                if (tabSpeedDialController != null)
                    tabSpeedDialController.refreshList();
                break;
            case 1:
                if (tabAutorizedContactsController != null)
                    tabAutorizedContactsController.updateList();
                break;
            case 2:
                if (tabNotAutorizedContactsController != null)
                    tabNotAutorizedContactsController.updateList();
                break;
            case 3:
                if (tabSessionsController != null)
                    tabSessionsController.updateList();
                break;
            case 4:
                if (tabCallsController != null)
                    tabCallsController.updateList();
                break;
        }
    }

}
