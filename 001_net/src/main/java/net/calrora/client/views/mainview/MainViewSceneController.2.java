package net.calrora.client.views.mainview;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Main application window controller
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider,
        IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState,
        ILoadCustomPage, IRingtoneMuteState {
    private static boolean isJXBrowserExists = false;
    private ResourceBundle resources;
    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;
    public HBox fx_hbTitle;
    public VBox fx_vbAssistantLine;
    public ScrollPane fx_spActiveLines;
    public Text fx_tSearch;
    /**
     * Used as is when the connector has no saved tab or is absent.
     */
    private int currentTab = 3;
    private double TEXT_EMBLEM_WIDTH = 0.00D;

    private ProgressIndicator fx_pbLoadIndicator;


    /**
     * Starts at -1, which is neither 0 nor 1, so the first real mode set during startup always
     * counts as a change and notifies the listener added in initialize.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private HBox topButtonsPane;
    private ImageButton fx_imgTabNumpad;
    private ImageButton fx_imgTabSearch;

    private int lastViewedTab;
    private final SimpleBooleanProperty ringtoneMuteState = new SimpleBooleanProperty(false);

    private QueueForAction<ContactInfo> changeContactInfoStates;

    @FXML
    public ImageView fx_imgTextLogo;
    private final SimpleIntegerProperty currentClientState = new SimpleIntegerProperty(0);
    private final SimpleStringProperty lineUnavailableError = new SimpleStringProperty("");
    private Pane selectedLine;
    @FXML
    public VBox fx_vbParksLines;
    @FXML
    public HBox fx_spSearch;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public Pane fx_ShadowPane;
    @FXML
    public VBox fx_viewTabMenu;
    @FXML
    public HBox fx_IconsPane;
    @FXML
    public ImageView fx_imgTabLogo;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public AnchorPane fx_vbLists;
    @FXML
    public Label fx_lbTitle;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public TextField fx_tfSearch;
    public StackPane fx_spWithWebView;
    public VBox fx_vbTabsTitle;
    public HBox fx_hbTopLogo;

    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        // The loading pane goes in first, before any other setup.
        String loading = getString("loading") + "...";
        addLoadingPane(loading);

        ringtoneMuteState.addListener((observable, oldValue, newValue) -> _lambda$initialize$2(observable, oldValue, newValue));
        //add some margin around border panes
        fx_spProfileListTab.setPadding(new Insets(0, 5, 0, 5));

        //set left border pane (list & search) width
        fx_vbLists.setMinWidth(300.0);
        fx_vbLists.setMaxWidth(300.0);

        //set colors
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_IconsPane);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_RootPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbTitle);
        Theme.getInstance().applyTo(Constants.TABS_SEARCH_BACKGROUND, fx_spSearch);
        Theme.getInstance().applyTo(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL, fx_tfSearch);

        //bind root pane size to scene (shadow pane) size
        fx_RootPane.prefWidthProperty().bind(fx_ShadowPane.widthProperty());
        fx_RootPane.prefHeightProperty().bind(fx_ShadowPane.heightProperty());
        fx_RootPane.setStyle("-fx-border-radius: 12; -fx-background-radius: 12;");


        //initialize main top buttons panes
        topButtonsPane = getTopButtonsPane();
        // The other side's pane shares the width of the pane that holds the window buttons.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_WinTopButtonsPane.prefWidthProperty().bind(fx_MacTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_MacTopButtonsPane.heightProperty());
            fx_MacTopButtonsPane.getChildren().add(topButtonsPane);
            fx_MacTopButtonsPane.setPrefWidth(100);
        } else {    //windows
            fx_MacTopButtonsPane.prefWidthProperty().bind(fx_WinTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_WinTopButtonsPane.heightProperty());
            fx_WinTopButtonsPane.getChildren().add(topButtonsPane);
            fx_WinTopButtonsPane.setPrefWidth(170);
        }


        //create search button
        fx_imgTabSearch = new ImageButton();
        fx_imgTabSearch.setButtonWidth(32);
        fx_imgTabSearch.setButtonHeight(32);
        fx_imgTabSearch.setIsRounded(true);
        fx_imgTabSearch.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabSearch, new Insets(0, 0, 0, 10));

        // The index needs at least one child already in fx_hbTitle. Search must go in before the
        // numpad, because index 2 only exists after this insert.
        fx_hbTitle.getChildren().add(1, fx_imgTabSearch);

        //create numpad button
        fx_imgTabNumpad = new ImageButton();
        fx_imgTabNumpad.setButtonWidth(32);
        fx_imgTabNumpad.setButtonHeight(32);
        fx_imgTabNumpad.setIsRounded(true);
        fx_imgTabNumpad.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabNumpad, new Insets(0, 10, 0, 10));

        fx_hbTitle.getChildren().add(2, fx_imgTabNumpad);



        // Both nodes are only detached from the search box; the fields keep them and fx_tSearch is
        // still styled below.
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
        fx_spSearch.getChildren().remove(fx_tSearch);

        ClientSingleton.getInstance().setStyledTextControl(fx_tSearch, false, WhiteLabels.getCustomBlueColor(), 12, true);

        initActiveLinePanes();

        ImageResource imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("text_emblem.png");
        // Falls back to a second image. If neither loads, the text logo keeps no image and
        // TEXT_EMBLEM_WIDTH stays 0.
        if (imageResource.getImage() == null)
            imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("other/drag_grip_2.png");

        if (imageResource.getImage() != null) {
            // On this path the logo is drawn 30 narrower than the emblem, e.g. an emblem 160 wide
            // gives a logo 130 wide.
            TEXT_EMBLEM_WIDTH = imageResource.getFitWidth();
            if (currentViewMode.get() == 1 && TEXT_EMBLEM_WIDTH > 130)
                fx_imgTextLogo.setFitWidth(130);
            else
                fx_imgTextLogo.setFitWidth(imageResource.getFitWidth() - 30);

            fx_imgTextLogo.setFitHeight(imageResource.getFitHeight());
            fx_imgTextLogo.setImage(imageResource.getImage());
        }

        ClientSingleton.getInstance().setImageToImageView(fx_imgTabLogo, "title_emblem.png");
        fx_imgTabLogo.setFitHeight(35);
        fx_imgTabLogo.setFitWidth(35);


        //create buttons, panes and menu
        initImagesAndCreateMenu();

        currentViewMode.addListener((observable, oldValue, newValue) ->
                _lambda$initialize$5(observable, (Number) oldValue, (Number) newValue));
        selectedLine = new Pane();

        String color = ClientSingleton.getInstance().getStyleValue(Constants.TABS_PANE_STYLE);
        // The style value must not be null. A value containing "css" is taken as a stylesheet
        // path, resolved against this class's package unless it starts with '/'. A missing
        // resource makes getResource return null and the chained call throw.
        if (!color.contains("css")) {
            Theme.getInstance().applyTo(Constants.TABS_PANE_STYLE, fx_viewTabMenu);
        } else {
            fx_hbTopLogo.getStylesheets().add(this.getClass().getResource(color).toExternalForm());
            // applyCss and layout apply the sheet at once rather than on the next pulse.
            fx_hbTopLogo.applyCss();
            fx_hbTopLogo.layout();

            fx_viewTabMenu.getStylesheets().add(this.getClass().getResource(color).toExternalForm());
            fx_viewTabMenu.applyCss();
            fx_viewTabMenu.layout();
        }

        Theme.getInstance().applyTo(Constants.SELECTED_LINE_STYLE, selectedLine);

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) " + clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));

            if (clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) != null) {
                // The stored property must be an Integer; the unboxing cast throws
                // ClassCastException for any other type.
                currentTab = (int) clientConnector.getProperty(Constants.LAST_VISIBLE_TAB);
                // A saved tab of 6 or 7 is never restored as is; startup falls back to tab 4
                // instead.
                if (currentTab == 6 || currentTab == 7)
                    currentTab = 4;
                lastViewedTab = currentTab;
            }

            initTabButtons();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart currentTab " + currentTab);

            int currentViewPaneMode = 0;
            if (clientConnector.getProperty(Constants.CURRENT_VIEW_MODE) != null) {
                currentViewPaneMode = (int) clientConnector.getProperty(Constants.CURRENT_VIEW_MODE);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart currentViewPaneMode " + currentViewPaneMode);

            // The view mode listener is already registered, so this first set switches the layout
            // through it; the last session is then opened only in mode 0.
            currentViewMode.set(currentViewPaneMode);

            if (currentViewPaneMode == 0) {
                SessionInfo sessionInfo = getLastVisibleSession();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart getLastVisibleSession " + sessionInfo);
                if (sessionInfo != null) {
                    setSelectedItemId(sessionInfo.getSessionId());
                    setSelectedSessionCell(true, sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
                    openProfile(sessionInfo);
                }
            }
        });

        // Only line panes present at this moment are registered here.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
            lineInfoPane.addRingtoneMuteStateListener(this);
        }

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> currentClientState.set(clientConnector.getUserState()));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "currentClientState = " + currentClientState);
        // The listener is added after the initial state is read, so the startup value does not
        // trigger it.
        currentClientState.addListener((observable, oldValue, newValue) -> _lambda$initialize$8(observable, (Number) oldValue, (Number) newValue));

        fx_vbTabsTitle.heightProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$9(observable, (Number) oldValue, (Number) newValue));
        selectedLine.getStylesheets().clear();
        StackPane.setAlignment(selectedLine, Pos.CENTER_RIGHT);
        selectedLine.setMinHeight(35);
        selectedLine.setMaxHeight(35);
        selectedLine.setMinWidth(3);
        selectedLine.setMaxWidth(3);

        // The children listener from initActiveLinePanes is already in place, so if this removes
        // lines it can add the assistant line right away.
        fx_vbActiveLines.getChildren().clear();

        initSearch();
        initObservable();
        initNotificationObserver();

        EmojiUtils.readEmojiJson();

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize done");
        initFxBrowser();
        lineUnavailableError.addListener((observable, oldValue, newValue) -> _lambda$initialize$10(observable, oldValue, newValue));
        // Created last, so the field is still null during every earlier step of initialize.
        changeContactInfoStates = new QueueForAction<>(this::onStateChanged);
    }

    private void lineUnavailableErrorAlert(String errorTxt) {
        MyAlert myAlert = new MyAlert();

        myAlert
                .setTitle(ClientSingleton.getInstance().getString("chat_call_line_menu5"))
                .setMessage(errorTxt)
                .addNegativeButton(ClientSingleton.getInstance().getString("ok"), event -> _lambda$lineUnavailableErrorAlert$11(myAlert, (MouseEvent) event))
                .setAlwaysOnTop(true)
                .buildDialogAndShow();
    }

    public void initFxBrowser() {
        //check if JxBrowser started or not
        if (isJXBrowserExists() && !JXBrowserHelper.getInstance().isBrowseInitiated()) {
            // A holder is needed because the lambda cannot assign a local; it stays false when no
            // connector is present.
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                List list = clientConnector.getCustomPages();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize. custom pages list " + list);
                atomicBoolean.set(list != null && !list.isEmpty());
            });
            ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize. has custom pages " + atomicBoolean);

            if (atomicBoolean.get()) {
                // Browser start runs off the GUI thread; the load indicator is removed on the GUI
                // thread once it completes. If it throws, the trace is printed and the indicator
                // stays.
                TimerExecutor.getInstance().start(() -> {
                    try {
                        JXBrowserHelper.getInstance().initJXBrowser(null, () ->
                                TimerExecutor.getInstance().startInGUI(() -> fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }


    // SWITCH LINES VIEW MODE (list <-> icon)
    private void switchLinesViewMode() {
        // Nothing is scheduled when there are no lines.
        if (!fx_vbActiveLines.getChildren().isEmpty()) {
            // Runs on the GUI thread after 200 ms, then lays out the scroll pane again so it picks
            // up the new pane sizes.
            TimerExecutor.getInstance().setMyAction(() -> {
                fx_vbActiveLines.getChildren().stream()
                        .filter(node -> {
                            // Only LineInfoPane nodes with a line whose state is not 0, 8 or 18
                            // pass, so the cast in forEach cannot fail.
                            if (node instanceof LineInfoPane) {
                                LineInfoPane lineInfoPane = (LineInfoPane) node;
                                LineInfo lineInfo = lineInfoPane.getLineInfo();
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Switch currentViewMode to " + currentViewMode.get() + " lineInfo= " + lineInfo);
                                if (lineInfo != null)
                                    return lineInfo.getState() != 0 && lineInfo.getState() != 8 && lineInfo.getState() != 18;
                            }
                            return false;
                        })
                        .forEach(node -> ((LineInfoPane) node).switchViewMode(currentViewMode.get() == 1));
                fx_spActiveLines.layout();
            }).startWithDelayInGUIThread(200L);
        }
    }


    private void initActiveLinePanes() {
        final int MAX_ACTIVE_LINES_PANE_HEIGHT = 280;

        fx_spActiveLines.minWidthProperty().bind(fx_vbLists.minWidthProperty());
        fx_spActiveLines.maxWidthProperty().bind(fx_vbLists.maxWidthProperty());
        // Inner boxes stay 5 narrower than the scroll pane, e.g. 300 becomes 295.
        fx_vbActiveLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbActiveLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));
        fx_vbParksLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbParksLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        fx_vbParksLines.getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size()));

        fx_vbAssistantLine.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbAssistantLine.maxWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));

        fx_spActiveLines.setMaxHeight(MAX_ACTIVE_LINES_PANE_HEIGHT);
        fx_spActiveLines.setMinHeight(0);
        // Min and max height both follow the lines box, so the scroll pane is always exactly as
        // tall as its content and never needs a vertical bar.
        fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
        fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spActiveLines);
        fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        fx_vbActiveLines.heightProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initActiveLinePanes$20(observable, (Number) oldValue, (Number) newValue));


        // show the assistant line only while there are no active lines
        fx_vbActiveLines.getChildren().addListener((ListChangeListener<? super Node>) list -> {
            // The assistant line is added only when the list is empty, no audio line is active and
            // a device is connected; any line in the list removes it.
            if (!fx_vbActiveLines.getChildren().isEmpty())
                removeAssistantLine();
            else
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    if (AudioCaller.getActiveLine() == null && clientConnector.getConnectedDeviceInfo() != null) {
                        addAssistantLine(true);
                    }
                });
        });

    }

    @Override
    public boolean switchViewModeForBrowser() {
        // Returns true only when it actually left mode 1; in any other mode nothing changes.
        if (currentViewMode.get() == 1) {
            switchViewMode();
            return true;
        }
        return false;
    }


    /**
     * SWITCHING VIEW MODE (chat <-> list)
     */
    public void switchViewMode() {
        // Any value other than 1, the initial -1 included, switches to 1.
        int mode = currentViewMode.get() == 1 ? 0 : 1;

        currentViewMode.set(mode);
    }

    public void reloadChatPane() {
        // The selection is cleared only in mode 0.
        if (currentViewMode.get() == 0) {
            clearSelection();
        }
    }

}
