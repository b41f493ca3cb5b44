/*
 * Builds and shows a floating popup that lists the participants of a conference call line, with a
 * per-row menu to drop a participant from the conference or open a session with them. One shared
 * controller loads its layout from FXML in the constructor, registers for contact-state
 * notifications and builds the participant pane once. showPopUP then fills that pane from a
 * LineInfo and creates the popup window lazily on first display. Contact-state notifications are
 * replayed on the GUI thread into every row, so status text is restyled in place. onCloseViewer
 * tears everything down and clears the shared instance, so the next getInstance call builds a
 * fresh controller.
 */
package net.calrora.client.views.calls.callconference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.IOnHiddenListener;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Acts both as an observer of client notifications and as the hide listener of the participant
 * context menu, whose onHidden callback restores the row the menu was opened from.
 */
public class CallConferenceController implements IGUIObservable, IOnHiddenListener {
    /**
     * Fixed height in pixels of the header row that holds the participant count label.
     */
    private final double HEADER_HEIGHT = 40;
    private VBox participateBox;
    /**
     * One context menu shared by all rows; makeMenu refills it on each open and stores the user ID
     * of the row it was opened for as the menu id.
     */
    private final MaxSizedContextMenu participantContextMenu;
    private Label participantCount;
    private LineInfo lineInfo;
    private MyPopupWindow myPopupWindow;
    private Stage ownerStage;
    /**
     * Shared instance, reset to null by onCloseViewer.
     */
    private static CallConferenceController callConferenceController;
    /**
     * Window title built from the client package name and this class's simple name, e.g.
     * "pkg_CallConferenceController" for a package name of "pkg".
     */
    private final String APP_TITLE_CONFERENCE_CALL = ClientSingleton.getInstance().getPackageName() + "_" + getClass().getSimpleName();
    /**
     * Popup max height in pixels, applied in onShowPopup; getRealHeight adds onto this same field
     * rather than starting from zero.
     */
    int height = 350;


    /**
     * Creates the controller on the first call, or again after onCloseViewer has cleared it; each
     * new instance repeats the FXML load and observer registration done in the constructor.
     */
    public static CallConferenceController getInstance() {
        if (callConferenceController == null) {
            callConferenceController = new CallConferenceController();
        }
        return callConferenceController;
    }

    @FXML
    private HBox fx_MainAvatarPane;
    @FXML
    private VBox fx_vbMainPane;

    @FXML
    private Label fx_GroupName;
    @FXML
    private VBox fx_MembersViewPane;
    @FXML
    private ScrollPane fx_spMembersViewPane;

    @FXML
    private ImageButton fx_ivClose;

    private CallConferenceController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/callcontroll/callconferenceviewer.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // The controller must be set before load so the @FXML fields are injected; the lines that
        // follow dereference them directly.
        loader.setController(this);
        try {
            this.fx_vbMainPane = loader.load();
            loader.setController(this);
            this.fx_vbMainPane.setId(getClass().getSimpleName());
            // Subtracting a few pixels keeps the scroll pane and the header inside the main pane's
            // width as it changes.
            fx_spMembersViewPane.prefWidthProperty().bind(fx_vbMainPane.widthProperty().subtract(5));
            fx_MainAvatarPane.prefWidthProperty().bind(fx_vbMainPane.widthProperty().subtract(10));
            Theme.getInstance().applyProfilesPaneTo(fx_MembersViewPane);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_GroupName);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_vbMainPane); // context menu
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spMembersViewPane);
            // Horizontal scrolling is off; content width is instead driven by the bindings in
            // setPaneInScrollPaneWidth.
            fx_spMembersViewPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        } catch (IOException e) {
            // A load failure is only printed; construction continues to the observer and menu
            // setup.
            e.printStackTrace();
        }

        // Only contact state changes are observed, and onCloseViewer removes the same action list.
        String[] actions = {IntentConstants.CONTACT_STATE_CHANGED};
        ClientSingleton.getInstance().addObserver(this, actions);

        // The menu has a fixed width of 150 pixels and a height capped at 300.
        participantContextMenu = new MaxSizedContextMenu();
        participantContextMenu.setMaxHeight(300);
        participantContextMenu.setMinWidth(150);
        participantContextMenu.setPrefWidth(150);
        participantContextMenu.setMaxWidth(150);
        // Hiding the menu calls onHidden, which un-highlights the row whose user ID was stored as
        // the menu id.
        participantContextMenu.setHideListener(this);
        // Builds the header and participateBox once; showPopUP only refills participateBox.
        getParticipatePane();
        // Narrow the members pane whenever the vertical scroll bar appears
        fx_spMembersViewPane.skinProperty().addListener((observable, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // The vertical scroll bar is reachable only through the skin, so its visibility
                // listener is attached when the skin arrives rather than in the constructor body.
                final ScrollBar scrollBar = ((ScrollPaneSkin) newSkin).getVerticalScrollBar();
                if (scrollBar != null) {
                    scrollBar.visibleProperty().addListener((observable1, oldValue, newValue) -> setPaneInScrollPaneWidth(fx_MembersViewPane, newValue));
                }
            }
        });
        fx_ivClose.addMouseEventHandler(mouseEvent -> onCloseViewer());
    }

    /**
     * Binds the pane's min and max width to the scroll pane width, minus 15 pixels while the
     * vertical bar is visible, so content does not sit under the bar; e.g. a 300-pixel scroll pane
     * gives a 285-pixel pane with the bar and 300 without.
     */
    private void setPaneInScrollPaneWidth(Pane pane, boolean newValue) {
        pane.maxWidthProperty().unbind();
        pane.maxWidthProperty().unbind();
        if (newValue) {
            pane.maxWidthProperty().bind(fx_spMembersViewPane.widthProperty().subtract(15));
            pane.minWidthProperty().bind(fx_spMembersViewPane.widthProperty().subtract(15));
        } else {
            pane.maxWidthProperty().bind(fx_spMembersViewPane.widthProperty());
            pane.minWidthProperty().bind(fx_spMembersViewPane.widthProperty());
        }
    }

    /**
     * Returns the session id of the shown line, or an empty string when no line has been shown yet
     * or the line has no session info.
     */
    public String getSessionId() {
        if (lineInfo != null && lineInfo.getSessionInfo() != null) {
            return lineInfo.getSessionInfo().getSessionId();
        }
        return "";
    }

    /**
     * Rebuilds the members pane as two children: a fixed-height header with the count label, then
     * participateBox, which receives the rows. The loops in onHidden and contactInfoStateChanged
     * cast every child of participateBox, so it must hold only ParticipateContact rows.
     */
    private void getParticipatePane() {
        fx_MembersViewPane.getChildren().clear();
        HBox countBox = new HBox();
        VBox.setMargin(countBox, new Insets(0, 0, 0, 10));
        countBox.setMinHeight(HEADER_HEIGHT);
        countBox.setMaxHeight(HEADER_HEIGHT);
        fx_MembersViewPane.getChildren().add(countBox);
        countBox.setAlignment(Pos.CENTER_LEFT);
        this.participantCount = new Label();
        HBox.setHgrow(countBox, Priority.ALWAYS);
        countBox.getChildren().add(participantCount);
        HBox.setMargin(participantCount, new Insets(0, 0, 0, 10));
        this.participateBox = new VBox();
        fx_MembersViewPane.setAlignment(Pos.CENTER);
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        VBox.setMargin(participateBox, new Insets(0, 10, 10, 10));
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        fx_MembersViewPane.getChildren().add(participateBox);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);
    }

    /**
     * Needs lineInfo to be set. Each contact's user ID is compared with the current user's; if
     * none match, a row for the current user is added first, then one row per line contact in the
     * set's iteration order. Example: a line with two other contacts and without the user yields
     * three rows. Each row's min width is bound to the box width so rows stretch across it.
     */
    private void makeParticipateList(VBox participateBox) {
        participateBox.getChildren().clear();
        Set<ContactInfo> members = lineInfo.getContacts();
        ContactInfo userInfo = ClientSingleton.getInstance().getUserInfo();
        final Optional<String> foundUserId = members.stream()
                .map(member -> ClientSingleton.getInstance().getUserID(member))
                .filter(userInfo.getUserID()::equals)
                .findAny();
        // The current user is listed first when not among the line's contacts
        if (foundUserId.isEmpty()) {
            ParticipateContact participateContact = new ParticipateContact(userInfo);
            participateBox.getChildren().add(participateContact);
            participateContact.minWidthProperty().bind(participateBox.widthProperty());
        }
        for (ContactInfo contactInfo : members) {
            ParticipateContact participateContact = new ParticipateContact(contactInfo);
            participateBox.getChildren().add(participateContact);
            participateContact.minWidthProperty().bind(participateBox.widthProperty());
        }
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // The row update runs on the GUI thread after a 200 ms delay, since the rows are live
        // scene nodes.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (action.equals(IntentConstants.CONTACT_STATE_CHANGED)) {
                // The notification data is read as carrying the changed contact under the
                // "contactInfo" key.
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                contactInfoStateChanged(contactInfo);
            }
        }).startWithDelayInGUIThread(200);
    }

    /**
     * Clears and refills the shared menu for the given row, then shows it under that row's menu
     * button. The menu id is set to the row's user ID, or empty for a null contact, so onHidden
     * can find that row again.
     */
    private void makeMenu(ParticipateContact participateContact) {
        participantContextMenu.getItems().clear();
        participantContextMenu.setId(participateContact.contactInfo == null ? "" : ClientSingleton.getInstance().getUserID(participateContact.contactInfo));
        // First item drops the contact from the conference; the popup is closed 100 ms later, the
        // drop runs only when a client connector is present, and any exception from it is printed.
        participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu5"), event -> {
            participantContextMenu.hide();
            TimerExecutor.getInstance().setMyAction(this::onCloseViewer).startWithDelayInGUIThread(100);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "dropFromConference contactInfo = " + participateContact.contactInfo);
                    clientConnector.dropFromConference(participateContact.contactInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }, null));
        // Second item broadcasts OPEN_SESSION with the contact for other observers to act on, and
        // also closes the popup.
        participantContextMenu.getItems().add(addMenuItem(ClientSingleton.getInstance().getString("group_menu3"), event -> {
            participantContextMenu.hide();
            TimerExecutor.getInstance().setMyAction(this::onCloseViewer).startWithDelayInGUIThread(100);
            Map<String, Object> data = new HashMap<>();
            data.put("contactInfo", participateContact.contactInfo);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        }, null));
        // Converts the button bounds to screen coordinates so the menu's top-left corner lands at
        // the button's bottom-left corner.
        final Bounds boundsInScene = participateContact.menuImageButton.localToScreen(participateContact.menuImageButton.getBoundsInLocal());
        participantContextMenu.show(participateContact.menuImageButton, boundsInScene.getMinX(), boundsInScene.getMaxY());
    }

    /**
     * Gets the item from the client singleton and attaches the handler; a non-null colour is
     * applied as an inline text-fill style, and both callers here pass null.
     */
    private MenuItem addMenuItem(String title, EventHandler<ActionEvent> eventHandler, String color) {
        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title, false);
        menuItem.setOnAction(eventHandler);
        if (color != null) {
            menuItem.setStyle("-fx-text-fill: " + color + ";");
        }
        return menuItem;
    }

    /**
     * Runs when the shared menu hides and resets only the row whose user ID equals the menu id.
     */
    @Override
    public void onHidden() {
        for (Node child : participateBox.getChildren()) {
            ParticipateContact participateContact = (ParticipateContact) child;
            participateContact.unChecked(participantContextMenu.getId());
        }
    }

    /**
     * Forwards the change to every row; each row ignores contacts with a different user ID.
     */
    public void contactInfoStateChanged(ContactInfo contactInfo) {
        for (Node child : participateBox.getChildren()) {
            ParticipateContact participateContact = (ParticipateContact) child;
            participateContact.contactInfoStateChanged(contactInfo);
        }
    }


    /**
     * One participant row: a ContactInfoPane with status and, for anyone other than the logged-in
     * user, a menu button that stays hidden until hover.
     */
    private class ParticipateContact extends HBox implements ICallPanesVisibility {
        private final ContactInfoPane contactInfoPane;
        private ContactInfo contactInfo = null;
        private ImageButton menuImageButton;

        private ParticipateContact(ContactInfo contactInfo) {
            VBox.setMargin(this, new Insets(2, 0, 2, 0));
            this.contactInfo = contactInfo;
            StackPane stackPane = new StackPane();
            stackPane.setMaxWidth(20);
            stackPane.setMaxHeight(32);
            HBox.setMargin(stackPane, new Insets(0, 10, 0, 0));
            // One of two text colours is picked from the connected check at build time;
            // contactInfoStateChanged picks again later.
            contactInfoPane = ContactInfoPane.getInstance()
                    .setDefaultSelectColor("transparent")
                    .setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e")
                    .setLabel(contactInfo)
                    .setWithAvatar(false)
                    .setSelected(false)
                    .setWithState(true)
                    .setWithMouseSelection(false)
                    .setItemPaneHeight(32)
                    .setPreventSelection(false);

            // No menu for the current user's own entry
            final AtomicBoolean withSelection = new AtomicBoolean(true);
            // When no client connector is present, withSelection stays true and the row keeps its
            // menu.
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (clientConnector.getUserId().equals(contactInfo.getUserID())) {
                    withSelection.set(false);
                }
            });

            if (withSelection.get()) {
                this.menuImageButton = new ImageButton();
                // Hover shows the button and the highlighted style, but not while the menu is
                // open, so the row the menu belongs to keeps its look.
                addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
                    if (participantContextMenu.isMenuShowing()) return;
                    setCursor(Cursor.HAND);
                    if (menuImageButton != null) {
                        menuImageButton.setVisible(true);
                    }
                    Theme.getInstance().applyTabCellTo(this, true, false);
                });
                addEventFilter(MouseEvent.MOUSE_EXITED, event -> unChecked());
                // A click toggles the menu, hiding it if it is showing and otherwise building it
                // for this row; the event is consumed so it goes no further than the button.
                menuImageButton.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                    if (participantContextMenu.isMenuShowing()) {
                        participantContextMenu.hide();
                    } else {
                        makeMenu(this);
                    }
                    event.consume();
                });
                stackPane.getChildren().add(menuImageButton);
                menuImageButton.setImagePath("buttons/dot_menu.png");
                menuImageButton.setBackgroundColor("transparent");
                menuImageButton.setVisible(false);
                HBox.setMargin(menuImageButton, new Insets(0, 10, 0, 8));
                Theme.getInstance().applyTabCellTo(this, false, false);
            }
            contactInfoPane.build();
            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);
            getChildren().add(contactInfoPane);
            // The button's stack pane is attached only when there is a contact; for the user's own
            // row it stays empty.
            if (contactInfo != null) {
                contactInfoPane.getChildren().add(stackPane);
            }
        }

        // States 6 to 8 count as connected
        private boolean isContactInfoInConnect() {
            // A null contact counts as not connected.
            return contactInfo != null && contactInfo.getState() >= 6 && contactInfo.getState() <= 8;
        }

        @Override
        public void setCallPanesVisible() {

        }

        /**
         * Hiding the call panes resets the row's hover state.
         */
        @Override
        public void setCallPanesUnVisible() {
            unChecked();
        }

        @Override
        public void switchToFilter() {

        }

        /**
         * The cursor is always reset, but the button and highlight are kept while the menu is
         * showing; onHidden calls back here once the menu has gone.
         */
        private void unChecked() {
            setCursor(Cursor.DEFAULT);
            if (participantContextMenu.isMenuShowing()) return;
            if (menuImageButton != null) {
                menuImageButton.setVisible(false);
            }
            Theme.getInstance().applyTabCellTo(this, false, false);
        }

        /**
         * Rows match by user ID, yet the connected check reads this row's stored contact, not the
         * argument, so the restyle reflects whatever state that stored object now reports.
         */
        public void contactInfoStateChanged(ContactInfo contactInfo) {
            if (this.contactInfo != null && ClientSingleton.getInstance().getUserID(this.contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
                contactInfoPane.setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e");
                contactInfoPane.setTextFontStyle(isContactInfoInConnect());
                contactInfoPane.setState();
            }
        }

        /**
         * Resets this row only when its user ID equals the given id, here the menu id set in
         * makeMenu.
         */
        public void unChecked(String elementId) {
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(elementId)) {
                unChecked();
            }
        }
    }

    /**
     * Hides the popup, closes its hidden owner stage, unregisters the observer and releases the
     * avatar pane, then clears the shared instance; the popup window built for this instance is
     * not reused afterwards.
     */
    public void onCloseViewer() {
        hidePopupWindow();
        if (ownerStage != null) {
            ownerStage.close();
        }
        ClientSingleton.getInstance().removeObserver(this, new String[]{IntentConstants.CONTACT_STATE_CHANGED});
        ClientSingleton.getInstance().releaseViewResources(fx_MainAvatarPane);
        callConferenceController = null;
    }

    private void hidePopupWindow() {
        if (myPopupWindow != null && myPopupWindow.isShowing()) {
            myPopupWindow.hide();
        }
    }

    /**
     * Ignored while the popup is already showing. Otherwise stores the line, sets the title,
     * rebuilds the rows and writes the count, which includes the added row for the current user.
     * CSS and layout are forced so sizes are known before the popup reads them; the first call
     * creates the popup via runLater, later calls reshow the existing one.
     */
    public void showPopUP(LineInfo lineInfo) {
        if (myPopupWindow != null && myPopupWindow.isShowing()) {
            return;
        }
        hidePopupWindow();
        this.lineInfo = lineInfo;
        this.fx_GroupName.setText(CallLineUtils.getName(lineInfo));
        participateBox.getChildren().clear();
        makeParticipateList(participateBox);
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_members"));
        this.fx_vbMainPane.applyCss();
        this.fx_vbMainPane.layout();
        // Replaces the id given to the main pane in the constructor.
        fx_vbMainPane.setId("GroupProfileViewController");
        if (myPopupWindow == null) {
            ClientSingleton.getInstance().runLater(this::onShowPopup);
        } else {
            myPopupWindow.showInCenter();
        }
    }

    /**
     * Builds a zero-sized, fully transparent utility stage to own the popup; it is shown only on
     * Windows. The popup's max width is the main pane's max width plus 10, and its max height is
     * then overwritten with the height field.
     */
    private void onShowPopup() {
        // Invisible owner stage for the popup window
        final Stage primaryStage = new Stage();
        this.ownerStage = primaryStage;
        primaryStage.setTitle(APP_TITLE_CONFERENCE_CALL);
        primaryStage.initModality(Modality.NONE);
        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setOpacity(0.0d);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            primaryStage.show();
        }
        this.myPopupWindow = MyPopupWindow.getNewInstance(fx_vbMainPane, primaryStage)
                .setAlwaysOnTop(true)
                .setMaxWidth(fx_vbMainPane.getMaxWidth() + 10)
                .setNoneModality()
                .initMotionListeners(fx_MainAvatarPane)
                .setMaxHeight(fx_vbMainPane.getMaxHeight());
        this.myPopupWindow.setMaxHeight(height);
        this.myPopupWindow.showInCenter();
    }

    /**
     * Adds the local-bounds height of each child to the height field and returns the running
     * total. For a ScrollPane child it first recurses into the ScrollPane's first child, which is
     * cast to Pane; that call adds into the same field and its return value is not used.
     */
    public int getRealHeight(Pane parent) {
        for (Node node : parent.getChildren()) {
            if (node instanceof ScrollPane) {
                getRealHeight((Pane) ((ScrollPane) node).getChildrenUnmodifiable().get(0));
            }
            Bounds bounds = node.getBoundsInLocal();
            height += bounds.getHeight();
        }
        return height;
    }

    /**
     * Fixes the main pane width by setting min and max to the given width plus 5; e.g. 300 gives
     * 305, and onShowPopup then caps the popup width at 315.
     */
    public void setMaxWidth(int defaultPanelWidth) {
        this.fx_vbMainPane.setMaxWidth(defaultPanelWidth + 5);
        this.fx_vbMainPane.setMinWidth(defaultPanelWidth + 5);
    }
}
