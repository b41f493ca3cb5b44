package net.calrora.client.views.mainview;

import io.reactivex.ObservableSource;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import java.util.List;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.contactsgroup.createeditgroup.ContactsGroupCreatorEditor;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.speeddial.AddToSpeedDial;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.searchwithtextflow.search.TabSearchViewWithTextFlow;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification,
        InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {


    public ScrollPane fx_spActiveLines;

    public Text fx_tSearch;
    private int currentTab = 3;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabSpeedDialController tabSpeedDialController;
    private TabSearchViewWithTextFlow tabSearchController;

    private ChatPaneWithFlowListController_n chatPaneController;
    private CallNotificationPane callNotificationPane;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;


    /**
     * True only while the search field holds text outside the search tab. It gates both Enter and
     * the phone icon.
     */
    private boolean canMakeCallFromSearchPane;
    private ProgressIndicator fx_pbLoadIndicator;

    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;


    /**
     * The start value -1 matches no real mode, so the first mode set always counts as a change and
     * reaches the listener.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    private final SimpleStringProperty lineUnavailableError = new SimpleStringProperty("");

    @FXML
    public HBox fx_spSearch;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public HBox fx_IconsPane;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public ImageView fx_ivSearch;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public ImageButton fx_ivCreateMenu;
    private MaxSizedContextMenu myContextMenu;
    @FXML
    public TextField fx_tfSearch;
    public StackPane fx_spWithWebView;

    private void resetMacTopButtonImages(MouseEvent event) {
        fx_MaxButton.setImagePath("mac_max.png");
        fx_MinButton.setImagePath("mac_min.png");
        fx_CloseButton.setImagePath("mac_close.png");
    }

    private void highlightMacTopButtonImages(MouseEvent event) {
        fx_MaxButton.setImagePath("mac_max_h.png");
        fx_MinButton.setImagePath("mac_min_h.png");
        fx_CloseButton.setImagePath("mac_close_h.png");
    }

    private void handleSwitchViewClick(MouseEvent event) {
        switchViewMode();
    }

    @SuppressWarnings("unused")
    private void handleFullScreenClick(MouseEvent event) {
        event.consume();
        // Leaving view mode 1 before going full screen makes full screen always start from the
        // other mode.
        if (currentViewMode.get() == 1) switchViewMode();
        ClientSingleton.getInstance().setFullScreen();
    }

    /**
     * Consumes the click so it goes no further, unlike minimizeWindow.
     */
    private static void minimizeWithConsume(MouseEvent event) {
        event.consume();
        ClientSingleton.getInstance().setIconified(true);
    }

    private static void minimizeWindow(@SuppressWarnings("unused") MouseEvent event) {
        ClientSingleton.getInstance().setIconified(true);
    }

    private void handleCloseClick(MouseEvent event) {
        event.consume();
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide");
        ClientSingleton.getInstance().setStatusBarIcon(0);
        // The status bar icon is updated at once, but the window is hidden only after 1000 ms, on
        // the GUI thread.
        TimerExecutor.getInstance().setMyAction(() -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide push");
                    ClientSingleton.getInstance().getParentWindow().hide();
                }
        ).startWithDelayInGUIThread(1000L);
    }

    private static void hideMacApp(@SuppressWarnings("unused") MouseEvent event) {
        try {
            StandardMacApp.hide();
        } catch (NoSuchMethodError | Exception e) {
            ClientSingleton.getInstance().setIconified(true);
        }
    }

    private void onWebViewStateChanged(@SuppressWarnings("unused") Worker worker,
                                       @SuppressWarnings("unused") ObservableValue observable,
                                       @SuppressWarnings("unused") Worker.State oldValue,
                                       Worker.State newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView stateProperty : " + newValue);
        // The load indicator is removed on success and on failure alike, so it never stays up
        // after loading ends. On success the logged exception is null.
        if ((newValue == Worker.State.SUCCEEDED) || (newValue == Worker.State.FAILED)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "WebView exception : " + worker.exceptionProperty().getValue());
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
            if (newValue == Worker.State.FAILED) {
                worker.getException().printStackTrace();
            }
        }
    }

    private void onWebViewRunningChanged(@SuppressWarnings("unused") ObservableValue observable,
                                         @SuppressWarnings("unused") Boolean oldValue, Boolean newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView runningProperty :  " + newValue);
    }

    private void onWebViewLocationChanged(@SuppressWarnings("unused") ObservableValue observable,
                                          @SuppressWarnings("unused") String oldValue, String newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView locationProperty " + newValue);
    }

    private void onWebViewVisibilityChanged(@SuppressWarnings("unused") ObservableValue observable,
                                            @SuppressWarnings("unused") EventHandler oldValue, EventHandler newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView onVisibilityChangedProperty = " + newValue);
    }

    private void onWebViewResized(@SuppressWarnings("unused") ObservableValue observable,
                                  @SuppressWarnings("unused") EventHandler oldValue, EventHandler newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView onResizedProperty = " + newValue);
    }

    private void onWebViewEvent(WebEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView " + (String) event.getData());
    }

    private void onWebViewError(WebErrorEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "WebView " + event.getMessage());
    }

    private void applySearchResult(Pair pair) throws Exception {
        TabBaseView capturedTab = (TabBaseView) pair.getKey();
        List list = (List) pair.getValue();
        TabBaseView currentTabView = getTabBaseView();
        // A search result carries the tab it was computed for. If the user switched tabs while the
        // search ran, the result is dropped so one tab's list is never shown in another.
        if (capturedTab == currentTabView) {
            capturedTab.setListOnSearch(list);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "setListOnSearch skipped \u2014 tab changed during search");
        }
    }

    private void handleSearchError(Throwable throwable) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(),"ERROR1237");
        throwable.printStackTrace();
    }

    /**
     * The search tab (7) returns nothing here, because its search runs only on Enter or a click on
     * the search icon. Empty input restores the plain search image and reloads the lists. The
     * speed dial tab (5) filters itself directly, and only a tab view with its own search emits a
     * result.
     */
    private ObservableSource searchFor(String inputText) throws Exception {
        if (currentTab == 7) {
            return io.reactivex.Observable.empty();
        }
        if (inputText.isEmpty()) {
            if (fx_ivSearch.getFitHeight() != 16) {
                TimerExecutor.getInstance().startInGUI(() -> {
                    setSearchImage();
                    removeSearchProgressIndicator();
                });
            }
            refreshLists();
        } else {
            TimerExecutor.getInstance().startInGUI(this::addClearSearchImage);
            TabBaseView tabBaseView = getTabBaseView();
            if (tabBaseView != null) {
                List list = tabBaseView.getListOnSearch(inputText);
                return io.reactivex.Observable.just(new Pair(tabBaseView, list));
            } else if (currentTab == 5 && tabSpeedDialController != null) {
                tabSpeedDialController.refreshList(inputText);
            }
        }
        return io.reactivex.Observable.empty();
    }

    private void onSearchTextChanged(@SuppressWarnings("unused") ObservableValue observable,
                                     String oldValue, String newValue) {
        // Only the change between empty and non-empty text matters here. Typing more characters
        // into text that is already non-empty changes nothing.
        if (oldValue.isEmpty() && newValue.isEmpty()) return;
        if (currentTab != 7) {
            // The first character enables calling from the search field and shows the phone icon.
            // The contains check stops the same node from being added twice, which JavaFX rejects.
            if (oldValue.isEmpty()) {
                canMakeCallFromSearchPane = true;
                if (!fx_spSearch.getChildren().contains(fx_ivSearchPhone))
                    fx_spSearch.getChildren().add(fx_ivSearchPhone);
            } else if (newValue.isEmpty()) {
                canMakeCallFromSearchPane = false;
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
                if (tabNotAutorizedContactsController != null) tabNotAutorizedContactsController.clearServiceList();
                refreshLists();
            }
        } else {
            // In the search tab, the extra search label is shown only while there is text.
            // Clearing the text also clears the search tab's input without starting a search.
            if (newValue.isEmpty()) {
                fx_spSearch.getChildren().remove(fx_tSearch);
                if (tabSearchController != null) tabSearchController.setInputText("", false);
            } else if (!fx_spSearch.getChildren().contains(fx_tSearch)) {
                fx_spSearch.getChildren().add(fx_tSearch);
            }
        }
    }

    private void onSearchKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            if (!getInputTextFromSearch().isEmpty()) {
                // In the search tab, Enter clears the previous results and runs a full search. In
                // other tabs it places a call, but only while calling from the search field is
                // enabled.
                if (currentTab == 7) {
                    addSearchProgressIndicator();
                    if (tabSearchController != null) {
                        tabSearchController.clearFoundedLists();
                        tabSearchController.setInputText(getInputTextFromSearch(), true);
                    }
                } else if (canMakeCallFromSearchPane) {
                    makeCallFromSearch();
                }
            }
        }
    }

    private void onSearchPhoneClicked(MouseEvent event) {
        if (canMakeCallFromSearchPane) {
            makeCallFromSearch();
        }
    }

    private void onSearchClearClicked(MouseEvent event) {
        if (!getInputTextFromSearch().isEmpty()) {
            fx_tfSearch.setText("");
        }
    }

    @SuppressWarnings("unused")
    private void onSearchIconClicked(MouseEvent event) {
        if (currentTab == 7) {
            if (!getInputTextFromSearch().isEmpty()) {
                addSearchProgressIndicator();
                if (tabSearchController != null) {
                    tabSearchController.clearFoundedLists();
                    tabSearchController.setInputText(getInputTextFromSearch(), true);
                }
            }
        }
    }

    private void showCreateMenu(MouseEvent mouseEvent) {
        myContextMenu.show(fx_ivCreateMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private static void addToSpeedDial(@SuppressWarnings("unused") ActionEvent event) {
        new AddToSpeedDial();
    }

    private static void createChat(@SuppressWarnings("unused") ActionEvent event) {
        ClientSingleton.getInstance().createChat();
    }

    private static void createContactProfile(@SuppressWarnings("unused") ActionEvent event) {
        CreateContactProfileController createContactProfileController = new CreateContactProfileController();
        createContactProfileController.show();
    }

    private static void createContactsGroup(@SuppressWarnings("unused") ActionEvent event) {
        ContactsGroupCreatorEditor createContactProfileController = new ContactsGroupCreatorEditor();
        createContactProfileController.show();
    }
    private static void createGroup(ActionEvent event) {
        GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
        groupCreatorEditor.show();
    }

    private void selectTab5(@SuppressWarnings("unused") MouseEvent event) {
        initImagesAndCreateMenu(5);
    }

    private void selectTab4(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(4);
    }

    private void selectTab3OrScroll(MouseEvent event) {
        event.consume();
        // A click on tab 3 while it is already shown scrolls its list to the first cell instead of
        // building the tab again.
        if (currentTab == 3 && tabSessionsController != null) {
            tabSessionsController.setFirstVisibleCell();
        } else {
            initImagesAndCreateMenu(3);
        }
    }

    private void selectTab2(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(2);
    }

    private void selectTab1(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(1);
    }

    private void selectTab1Again(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(1);
    }

    private void selectTab0(MouseEvent event) {
        event.consume();
        initImagesAndCreateMenu(0);
    }

    private void toggleSearchTab(@SuppressWarnings("unused") MouseEvent event) {
        switchSearchTab();
    }

    private void toggleNumpadTab(@SuppressWarnings("unused") MouseEvent event) {
        switchNumpadTab();
    }

    private void onChatVideoSplitChangedFirst(ObservableValue observableValue, Number oldValue, Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onChatVideoSplitChangedSecond(ObservableValue observableValue, Number oldValue, Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitChangedFirst(ObservableValue observableValue, Number oldValue, Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitChangedSecond(ObservableValue observableValue, Number oldValue, Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    private void onActiveLinesHeightChanged(@SuppressWarnings("unused") ObservableValue observable, @SuppressWarnings("unused") Number oldValue, Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "CActiveLine height =" + newValue);
        // The 280 cap keeps the active-lines area from growing with every call line. Past it, the
        // pane is fixed at 280 and scrolls. Both properties must be unbound before they are set,
        // since JavaFX refuses to set a bound property.
        if (newValue.intValue() > 280) {
            fx_spActiveLines.maxHeightProperty().unbind();
            fx_spActiveLines.minHeightProperty().unbind();
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            fx_spActiveLines.setMinHeight(280);
            fx_spActiveLines.setMaxHeight(280);
        } else if (!fx_spActiveLines.maxHeightProperty().isBound()) {
            fx_spActiveLines.setMinHeight(0);
            fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
            fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        }
    }

    /**
     * Resetting the error to empty lets the same message later count as a new change.
     */
    private void clearLineUnavailableErrorAndClose(MyAlert myAlert, MouseEvent event) {
        lineUnavailableError.set("");
        myAlert.close();
    }

    private void onAudioDeviceChanged(@SuppressWarnings("unused") ObservableValue observable, String oldValue, String newValue) {
        // The alert appears only when the device name goes from null or empty to a value, not when
        // one name replaces another.
        if ((oldValue == null || oldValue.isEmpty()) && newValue != null && !newValue.isEmpty()) {
            String error = ClientSingleton.getInstance().getString("audio_device_unavailable").replace("s%", newValue);
            lineUnavailableErrorAlert(error);
        }
    }

    private void onTabHeightChanged(ObservableValue observableValue, Number number, Number newValue) {
        if (currentTab == 6) {
            // In tab 6 the window only grows and never shrinks. For example, a tab 120 high with
            // icons at min height 60 needs 450 + 120 + 60 = 630.
            double minHeight = 450. + newValue.doubleValue() + fx_IconsPane.getMinHeight();
            if (minHeight > ClientSingleton.getInstance().getParentWindow().getHeight())
                ClientSingleton.getInstance().getParentWindow().setHeight(minHeight);
        }
    }

    private void onStateChanged(ObservableValue observable, Number oldValue, Number newValue) {
        // A null value is ignored, so stateWasChanged always receives a real int.
        if (newValue != null) {
            stateWasChanged(newValue.intValue());
        }
    }

    private void onViewModeChanged(ObservableValue observable, Number oldValue, Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewMode " + newValue);
        // The listener may fire off the FX thread, so the work is moved onto the JavaFX platform
        // scheduler. The value from the closure is used, and the emitted one is ignored.
        io.reactivex.Observable.just(newValue).observeOn(JavaFxScheduler.platform()).subscribe(mode -> applyViewMode(newValue, (Number) mode), error -> ((Throwable) error).printStackTrace());
    }

    /**
     * Mode 0 shows the chat pane and every other mode removes it. The mode is also stored on the
     * connector when one is present, and a failure there is only printed so the layout still
     * happens.
     */
    private void applyViewMode(Number newValue, @SuppressWarnings("unused") Number value) throws Exception {
        switchLinesViewMode();
        if (newValue.intValue() == 0) {
            createChatPane();
        } else {
            removeChatPane();
        }
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                clientConnector.setProperty(Constants.CURRENT_VIEW_MODE, newValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        fx_RootPane.layout();
    }

    private void onRingtoneMuteChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // Only muting acts here. It stops the ring on the connector and tells every pane that
        // shows the mute state, while unmuting leaves them untouched.
        if (newValue) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::stopPlayRing);
            if (chatPaneController != null) {
                chatPaneController.setRingtoneMuteState();
            }
            ClientSingleton.getInstance().getLineInfoPanes().forEach(LineInfoPane::setRingtoneMuteState);
            if (callNotificationPane != null) callNotificationPane.setRingtoneMuteState();
        }
    }

    /**
     * Holds a session together with the action code to run on it. The defaults are always replaced
     * by the constructor.
     */
    class SessionWaitingForAction {
        SessionInfo sessionInfo = null;
        int action = -1;

        public SessionWaitingForAction(SessionInfo sessionInfo, int action) {
            this.sessionInfo = sessionInfo;
            this.action = action;
        }

        public SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        public int getAction() {
            return action;
        }

        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + sessionInfo +
                    ", action=" + action +
                    '}';
        }
    }
}
