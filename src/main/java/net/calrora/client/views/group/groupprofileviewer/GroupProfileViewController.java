/*
 * Builds and keeps up to date a group-chat profile panel: the FXML layout, the group name,
 * description and avatar, a searchable member list, and mute, leave and edit buttons.
 * getNode(sessionInfo) stores the session and fills every section; it must run before the
 * handlers, the search listener or getSessionId, since they all read the sessionInfo field.
 * Notifications for do-not-disturb, contact state and party-list changes are deferred to the GUI
 * thread and refresh the matching part. Each member row is a ParticipateContact whose dot button
 * opens one shared context menu, rebuilt on each click from the session's status and conference
 * state. Hiding that menu resets the row whose user ID the menu carries as its id.
 */
package net.calrora.client.views.group.groupprofileviewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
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
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.IOnHiddenListener;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Registers itself in the constructor as an observer for three actions, which arrive through
 * onNotifiedMessage, and acts as the hide listener of the participant menu through onHidden.
 */
public class GroupProfileViewController implements IGUIObservable, IOnHiddenListener {

    /**
     * Used as both the minimum and maximum height of the member-count row, so that row stays
     * exactly 40 high.
     */
    private final double HEADER_HEIGHT = 40;
    private Image arrow_up;
    private Image arrow_down;
    private final IOnCloseViewer iOnCloseViewer;
    private final Map<String, List<Node>> mapDetails = new HashMap<>();
    /**
     * The session shown now; each getNode call replaces it, and every handler and menu action
     * reads this field, so they always act on the latest session.
     */
    private SessionInfo sessionInfo;
    /**
     * Holds only ParticipateContact rows: onHidden and contactInfoStateChanged cast every child to
     * that type, so no other node may be added here.
     */
    private VBox participateBox;
    /**
     * One menu shared by all rows; makeMenu clears and refills it and sets its id to the user ID
     * of the row that opened it.
     */
    private final MaxSizedContextMenu participantContextMenu;
    private Label participantCount;
    @FXML
    private HBox fx_MainAvatarPane;
    @FXML
    private HBox fx_TopAvatarBox;
    @FXML
    private VBox fx_vbMainPane;
    @FXML
    private HBox fx_AvatarImage;
    @FXML
    private ImageButton fx_ivEdit;
    @FXML
    private VBox fx_GroupInfo;
    @FXML
    private VBox fx_vbGroup;
    @FXML
    private Label fx_GroupName;
    @FXML
    private VBox fx_AvatarViewPane;
    @FXML
    private ImageButton fx_ibMute;
    @FXML
    private Label fx_lMute;
    @FXML
    private Label fx_lEdit;
    @FXML
    private ImageButton fx_ibLeave;
    @FXML
    private Label fx_lLeave;
    @FXML
    private VBox fx_MembersViewPane;
    @FXML
    private ScrollPane fx_spMembersViewPane;
    @FXML
    private HBox fx_ButtonBox;
    @FXML
    private VBox fx_vbEdit;
    @FXML
    private VBox fx_vbProfilePane;
    @FXML
    private HBox fx_hbDescriptionPane;
    @FXML
    private Label fx_DescriptionLabel;
    @FXML
    private HBox fx_AddContact;
    @FXML
    private Text fx_AddContactLabel;

    public GroupProfileViewController(ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer) {
        this.iOnCloseViewer = iOnCloseViewer;
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/groupprofileviewer.fxml"));
        loader.setResources(resourceBundle);
        loader.setController(this);
        try {
            // load() injects the @FXML fields, so the bindings and theme calls below depend on it
            // succeeding; if it throws, the stack trace is printed and the fields stay unset.
            fx_vbMainPane = loader.load();
            loader.setController(this);
            fx_vbMainPane.setId(this.getClass().getSimpleName());
            // The profile pane follows the scroll pane's width minus 8, so a 300 wide scroll pane
            // gives a 292 wide profile pane, and the members pane follows that width.
            fx_vbProfilePane.prefWidthProperty().bind(fx_spMembersViewPane.widthProperty().subtract(8));
            fx_MembersViewPane.prefWidthProperty().bind(fx_vbProfilePane.widthProperty());
            fx_MembersViewPane.prefWidthProperty().bind(fx_vbProfilePane.widthProperty());
            Theme.getInstance().applyProfilesPaneTo(fx_MembersViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyTo(Constants.TITLE_TEXT_FILL, fx_GroupName);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lEdit);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lMute);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lLeave);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_vbMainPane);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spMembersViewPane);
            fx_spMembersViewPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sends DO_NOT_DISTURB with the current session, then re-reads the session's nodisturb
        // flag after a 200 ms delay to refresh the icon and label.
        fx_ibMute.addMouseEventHandler(event -> {
            final Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB, data);
            TimerExecutor.getInstance().setMyAction(this::setDoNotDisturb).startWithDelay(200);
        });

        // Only sends CLOSE_SESSION with the current session; the panel itself is not changed here.
        fx_ibLeave.addMouseEventHandler(event -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Constants.CLOSE_SESSION");
            final Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.CLOSE_SESSION, data);
        });
        // Opens the group editor for the current session with isAddParticipants false.
        fx_ivEdit.addMouseEventHandler(event -> callGroupEditor(sessionInfo, false));
        StackPane.setAlignment(fx_ivEdit, Pos.BOTTOM_CENTER);


        // All three actions are handled in onNotifiedMessage; onCloseViewer later removes only
        // DO_NOT_DISTURB_.
        String[] actions = new String[]{Constants.DO_NOT_DISTURB_, IntentConstants.CONTACT_STATE_CHANGED,
                IntentConstants.SESSION_PARTIES_LIST_CHANGED};
        ClientSingleton.getInstance().addObserver(this, actions);

        // Width is fixed at 150 because min, pref and max are equal, and height is capped at 300;
        // setHideListener(this) routes the menu's hiding to onHidden.
        participantContextMenu = new MaxSizedContextMenu();
        participantContextMenu.setMaxHeight(300);
        participantContextMenu.setMinWidth(150);
        participantContextMenu.setPrefWidth(150);
        participantContextMenu.setMaxWidth(150);
        participantContextMenu.setHideListener(this);
        fx_MainAvatarPane.setMinHeight(90);
        fx_GroupInfo.prefWidthProperty().bind(fx_vbProfilePane.widthProperty());
        StackPane.setAlignment(fx_AvatarImage, Pos.TOP_CENTER);
        StackPane.setAlignment(fx_ivEdit, Pos.BOTTOM_CENTER);
        // Builds the count row, search field and participant box once; getNode only refills the
        // box.
        getParticipatePane();
        // The vertical scroll bar only exists once a skin is set, so the visibility listener is
        // attached here; each time the bar shows or hides, both panes are re-bound to the matching
        // width.
        fx_spMembersViewPane.skinProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                ScrollBar scrollBar = ((ScrollPaneSkin) newValue).getVerticalScrollBar();
                if (scrollBar != null) {
                    scrollBar.visibleProperty().addListener((observable1, oldValue1, newValue1) -> {
                        setPaneInScrollPaneWidth(fx_MembersViewPane, newValue1);
                        setPaneInScrollPaneWidth(fx_AvatarViewPane, newValue1);
                    });
                }
            }
        });

        // The localized "add_contact" text is shown lower-cased.
        fx_AddContactLabel.setText(ClientSingleton.getInstance().getString("add_contact").toLowerCase());
        try {
            ClientSingleton.getInstance().setStyledTextFont(fx_AddContactLabel, true, WhiteLabels.getCustomBlueColor(), 12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opens the profile editor for whichever party getNewContactParty finds, together with the
        // current session; does nothing when no party matches.
        fx_AddContactLabel.setOnMousePressed(event -> getNewContactParty().ifPresent(contactInfo -> iOnCloseViewer.createProfileEditor(contactInfo, sessionInfo)));
        ClientSingleton.getInstance().setMouseCursor(fx_AddContactLabel);
    }

    // Leaves room for the vertical scroll bar while it is shown
    private void setPaneInScrollPaneWidth(Pane pane, boolean isScrollBarVisible) {
        pane.maxWidthProperty().unbind();
        pane.maxWidthProperty().unbind();
        if (isScrollBarVisible) {
            // Both min and max are bound, so the width is fixed: a 292 wide profile pane gives 287
            // while the bar is shown and 292 once it hides.
            pane.maxWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(5));
            pane.minWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(5));
        } else {
            pane.maxWidthProperty().bind(fx_vbProfilePane.widthProperty());
            pane.minWidthProperty().bind(fx_vbProfilePane.widthProperty());
        }

    }

    /**
     * Safe to call again for the same or an updated session, as onNotifiedMessage does: every
     * optional child is added only after a contains check and removed otherwise, so nothing is
     * duplicated. The add-contact row shows only while some party has an empty name or status 0.
     */
    public Pane getNode(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        Optional<ContactInfo> contactInfoOptional = getNewContactParty();
        if (contactInfoOptional.isPresent()) {
            if (!fx_vbGroup.getChildren().contains(fx_AddContact)) fx_vbGroup.getChildren().add(fx_AddContact);
        } else
            fx_vbGroup.getChildren().remove(fx_AddContact);
        // The second part goes on its own line only when non-empty: ("A", "B") shows "A\nB", while
        // ("A", "") shows just "A".
        MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
        String name = myPair.getFirst();
        if (!myPair.getSecond().isEmpty()) {
            name = name + "\n" + myPair.getSecond();
        }
        fx_GroupName.setText(name);
        // A null description counts as empty, and a description of only spaces also hides the
        // group info box and clears its style.
        String description = sessionInfo.getDescription();
        if (sessionInfo.getDescription() == null) {
            description = "";
        }
        if (!description.trim().isEmpty()) {
            fx_DescriptionLabel.setText(description);
            if (!fx_GroupInfo.getChildren().contains(fx_hbDescriptionPane))
                fx_GroupInfo.getChildren().add(fx_hbDescriptionPane);
            // The single %s is the background colour, filled below with the base colour in the
            // dark theme and with the second base colour otherwise.
            String style = " -fx-background-color: %s;" +
                    "-fx-border-insets:  0;" +
                    "-fx-background-insets: 0;" +
                    " -fx-control-inner-background: #f1f2f5;" +
                    "    -fx-border-radius: 10 10 10 10;" +
                    "    -fx-background-radius: 10 10 10 10;";
            String color = ClientSingleton.getInstance().getStyleValue(Theme.getInstance().isDarkTheme() ? Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);
            fx_GroupInfo.setStyle(Theme.getInstance().formatedString(style, color));
            // Layout and CSS are applied now so the new style takes effect before the panel is
            // returned.
            fx_GroupInfo.layout();
            fx_GroupInfo.applyCss();
            if (!fx_AvatarViewPane.getChildren().contains(fx_GroupInfo))
                fx_AvatarViewPane.getChildren().add(fx_GroupInfo);
        } else {
            fx_AvatarViewPane.getChildren().remove(fx_GroupInfo);
            fx_GroupInfo.setStyle(null);
        }
        // The avatar node is replaced on every call, so old and new sessions never share it.
        fx_AvatarImage.getChildren().clear();
        fx_AvatarImage.getChildren().add(AvatarPane.getInstance(sessionInfo, 65, 36, true));
        // Always rebuilt unfiltered, whatever text the search field still holds.
        participateBox.getChildren().clear();
        makeParticipateList(participateBox, "");

        ClientSingleton.toLog(this.getClass().getSimpleName(), "ClientSingleton.getInstance().isGroupAdmin(sessionInfo)=" +
                ClientSingleton.getInstance().isGroupAdmin(sessionInfo));
        // The edit button shows only for a group admin whose connector can see users; the edit
        // column is inserted at index 0 so it comes first in the button row.
        if (ClientSingleton.getInstance().isGroupAdmin(sessionInfo) &&
                ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            fx_ivEdit.setVisible(true);
            if (!fx_ButtonBox.getChildren().contains(fx_vbEdit))
                fx_ButtonBox.getChildren().add(0, fx_vbEdit);

        } else {
            fx_ivEdit.setVisible(false);
            fx_ButtonBox.getChildren().remove(fx_vbEdit);
        }
        setDoNotDisturb();
        String leaveGroupTitle = ClientSingleton.getInstance().getString("group_delete");
        // The title defaults to "group_delete"; only dialog type 3 with status 1 or 2 switches it
        // to "group_leave".
        AtomicBoolean isLeaveChat = new AtomicBoolean();
        if (sessionInfo.getDialogType() == 3) {
            if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2) {
                isLeaveChat.set(true);
                leaveGroupTitle = ClientSingleton.getInstance().getString("group_leave");
            }
        }
        fx_lLeave.setText(leaveGroupTitle);
        // CSS and layout are applied before returning so the caller receives a fully laid-out
        // pane.
        fx_vbMainPane.applyCss();
        fx_vbMainPane.layout();
        fx_vbMainPane.setId("GroupProfileViewController");
        return fx_vbMainPane;
    }

    /**
     * A missing nodisturb property counts as false; when present it must be a Boolean because it
     * is cast. The UI change goes through runLater because this also runs from the mute button's
     * timer action.
     */
    private void setDoNotDisturb() {
        final AtomicBoolean check = new AtomicBoolean();
        if (sessionInfo.getProperty("nodisturb") != null) {
            check.set((Boolean) sessionInfo.getProperty("nodisturb"));
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setDoNotDisturb check=" + check);
        ClientSingleton.getInstance().runLater(() -> {
            fx_ibMute.setImagePath(check.get() ? "group/not_disturb_on.png" : "group/not_disturb.png");
            fx_lMute.setText(ClientSingleton.getInstance().getString(check.get() ? "group_unmute" : "group_mute"));
        });
    }

    /**
     * Reads the stored session, so it only works after getNode has run.
     */
    public String getSessionId() {
        return sessionInfo.getSessionId();
    }

    /**
     * show() returning true closes this viewer first, then sends OPEN_PROFILE with the same
     * session; on false nothing else happens.
     */
    private void callGroupEditor(SessionInfo sessionInfo, boolean isAddParticipants) {
        final GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor(sessionInfo, isAddParticipants);
        if (groupCreatorEditor.show()) {
            onCloseViewer();
            final Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", sessionInfo);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
        }
    }

    /**
     * Creates the list for a key on first use; adding the same node twice stores it twice.
     */
    private void addToMap(final String key, final Node node) {
        final List<Node> details = mapDetails.computeIfAbsent(key, k -> new ArrayList<>());
        details.add(node);
    }

    /**
     * Returns null for a key that was never added.
     */
    private List<Node> getFromMap(final String key) {
        return mapDetails.get(key);
    }

    /**
     * Children end up in the order count row, search field, participant box.
     */
    private void getParticipatePane() {
        fx_MembersViewPane.getChildren().clear();
        final HBox countBox = new HBox();
        VBox.setMargin(countBox, new Insets(0, 0, 0, 10));
        countBox.setMinHeight(HEADER_HEIGHT);
        countBox.setMaxHeight(HEADER_HEIGHT);
        fx_MembersViewPane.getChildren().add(countBox);
        countBox.setAlignment(Pos.CENTER_LEFT);
        participantCount = new Label();
        HBox.setHgrow(countBox, Priority.ALWAYS);
        countBox.getChildren().add(participantCount);
        HBox.setMargin(participantCount, new Insets(0, 0, 0, 10));
        participateBox = new VBox();
        fx_MembersViewPane.setAlignment(Pos.CENTER);
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        VBox.setMargin(participateBox, new Insets(0, 10, 10, 10));
        participateBox.prefWidthProperty().bind(fx_MembersViewPane.prefWidthProperty());
        final TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        VBox.setMargin(textFieldWithSearch, new Insets(0, 10, 10, 10));
        textFieldWithSearch.setPromptText("group_search_participants");
        textFieldWithSearch.setTextWidth(230);
        textFieldWithSearch.setWithSearch(true);
        // Typing refilters the list by the new text; the case where both values are empty is
        // skipped, since the list would not change.
        textFieldWithSearch.addListener((observable, oldValue, newValue) -> {
            if (oldValue.isEmpty() && newValue.isEmpty())
                return;
            makeParticipateList(participateBox, newValue);
        });
        fx_MembersViewPane.getChildren().addAll(textFieldWithSearch, participateBox);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, participantCount);
    }

    /**
     * The first row is the current user: it is always added, marked as admin, when the user is a
     * group admin, and otherwise it is added unmarked only when the user is not among the parties.
     * The filter applies only to parties.
     */
    private void makeParticipateList(VBox participateBox, String prefix) {
        participateBox.getChildren().clear();
        List<String> administrator = sessionInfo.getAdmins();
        List<ContactInfo> members = sessionInfo.getParties();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeParticipateList members = " + members.size() + " prefix = " + prefix);
        final ContactInfo userInfo = ClientSingleton.getInstance().getUserInfo();
        if (ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) {
            final ParticipateContact participateContact = new ParticipateContact(userInfo, true);
            participateBox.getChildren().add(participateContact);
            participateContact.minWidthProperty().bind(participateBox.widthProperty());
        } else {
            final Optional<String> memberUserId = members.stream().map(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo))
                    .filter(userInfo.getUserID()::equals).findAny();
            if (memberUserId.isEmpty()) {
                final ParticipateContact participateContact = new ParticipateContact(userInfo, false);
                participateBox.getChildren().add(participateContact);
                participateContact.minWidthProperty().bind(participateBox.widthProperty());
            }
        }
        // Matching is a case-insensitive substring test on toString, so the prefix "an" keeps
        // "Anna"; parties whose text is exactly "Unknown" are always skipped.
        for (ContactInfo contactInfo : members) {
            if (!prefix.isEmpty() && !contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()))
                continue;
            if ("Unknown".equals(contactInfo.toString())) continue;
            // A party is marked admin when its user ID is in the admin list, or when the group
            // gives everyone admin rights and the contact is not external.
            final ParticipateContact participateContact = new ParticipateContact(contactInfo, (
                    administrator.contains(ClientSingleton.getInstance().getUserID(contactInfo)) ||
                            (ClientSingleton.getInstance().isGroupWithAllAdmins(sessionInfo) &&
                                    !ClientSingleton.getInstance().isExternalContact(contactInfo))));
            participateBox.getChildren().add(participateContact);
            participateContact.minWidthProperty().bind(participateBox.widthProperty());
        }
        // Counts every row, including the user's own: with the user row plus two matching parties,
        // the label reads "3 " followed by the localized "group_members".
        participantCount.setText(participateBox.getChildren().size() + " " + ClientSingleton.getInstance().getString("group_members"));
    }

    @Override
    public void onNotifiedMessage(final String action, final Map<String, Object> data) {
        // Every notification is deferred 200 ms and run on the GUI thread, so handlers may touch
        // nodes directly. A parties change refills the panel only when both session ids are
        // non-null and equal. The rebuilt list always uses an empty filter.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB_))
                setDoNotDisturb();
            else if (action.equals(IntentConstants.SESSION_PARTIES_LIST_CHANGED)) {
                SessionInfo sessionInfo1 = (SessionInfo) data.get("sessionInfo");
                if (sessionInfo1 == null) {
                    return;
                }
                if ((sessionInfo.getSessionId() != null) &&
                        (sessionInfo1.getSessionId() != null) &&
                        sessionInfo.getSessionId().equals(sessionInfo1.getSessionId())) {
                    // Passing the received object replaces the sessionInfo field, so later
                    // handlers and menu actions use the updated session.
                    getNode(sessionInfo1);
                }
            } else if (action.equals(IntentConstants.CONTACT_STATE_CHANGED)) {
                // Every row gets the contact, and each row keeps the update only if the user IDs
                // match.
                final ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                contactInfoStateChanged(contactInfo);
            }
        }).startWithDelayInGUIThread(200);
    }

    /**
     * Called by a row once its removal update succeeds.
     */
    public void removeParticipantPane(final ParticipateContact participateContact) {
        participateBox.getChildren().remove(participateContact);
    }

    /**
     * The id holds the row's user ID, or "" for a row without a contact, so onHidden can find the
     * row that opened the menu.
     */
    private void makeMenu(final ParticipateContact participateContact) {
        participantContextMenu.getItems().clear();
        participantContextMenu.setId(participateContact.contactInfo == null ? "" :
                ClientSingleton.getInstance().getUserID(participateContact.contactInfo));
        // With no conference and status 3 there is one toggle item: it only demotes an admin,
        // since withRemove is false, or promotes a non-admin. With no conference and any other
        // status there is a dial item instead.
        if (sessionInfo.getConferenceState() == 0) {
            if (sessionInfo.getStatus() == 3) {
                participantContextMenu.getItems().add(
                        addMenuItem(ClientSingleton.getInstance().getString("group_menu1_"), event -> {
                            if (participateContact.isAdmin())
                                participateContact.removeParticipant(participateContact.contactInfo, false);
                            else participateContact.addAdmin(participateContact.contactInfo);
                            participantContextMenu.hide();
                        })
                );
            } else {
                participantContextMenu.getItems().add(
                        addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial"), event -> {
                            AudioCaller.makeCall(participateContact.contactInfo);
                            participantContextMenu.hide();
                        })
                );
            }
        } else if (sessionInfo.getConferenceState() > 0) {
            // The else below pairs with the inner if, so with any status other than 3 no
            // conference item is added; with status 3 a participant already in the conference and
            // connected gets "drop", and any other gets "add".
            if (sessionInfo.getStatus() == 3)
                if (participateContact.contactInfo.getConferenceState() > 0 &&
                        participateContact.isContactInfoInConnect()) {
                    participantContextMenu.getItems().add(
                            addMenuItem(ClientSingleton.getInstance().getString("group_menu5"), event -> {
                                participantContextMenu.hide();
                                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                    try {
                                        clientConnector.dropFromConference(participateContact.contactInfo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }, null)
                    );
                } else {
                    participantContextMenu.getItems().add(
                            addMenuItem(ClientSingleton.getInstance().getString("group_menu6"), event -> {
                                participantContextMenu.hide();
                                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                    try {
                                        clientConnector.addToConference(participateContact.contactInfo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }, null)
                    );
                }
        }
        // The copy-number item appears only for contacts that are neither users nor phones.
        if (!(participateContact.contactInfo.isUser() || participateContact.contactInfo.isPhone())) {
            participantContextMenu.getItems().add(
                    addMenuItem(ClientSingleton.getInstance().getString("call_menu_copy"), event -> {
                        try {
                            WindowsJNAManager.setClipboardText(participateContact.contactInfo.getNumber());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        participantContextMenu.hide();
                    })
            );
        }
        // The open-chat item is left out only in a group of dialog type 3, for the first party in
        // the list; every other contact gets it.
        if (!sessionInfo.isGroup() || sessionInfo.getDialogType() != 3 ||
                !ClientSingleton.getInstance().getUserID(participateContact.contactInfo).
                        equals(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))) {
            participantContextMenu.getItems().add(
                    addMenuItem(ClientSingleton.getInstance().getString("group_menu3"), event -> {
                        final Map<String, Object> data = new HashMap<>();
                        data.put("contactInfo", participateContact.contactInfo);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                        participantContextMenu.hide();
                    }, null)
            );
        }
        // The red remove item asks for confirmation first; on confirm it removes the participant
        // through removeParticipant with withRemove true, and only when a connector is present.
        if (sessionInfo.getConferenceState() == 0 && sessionInfo.getStatus() == 3) {
            participantContextMenu.getItems().add(
                    addMenuItem(ClientSingleton.getInstance().getString("group_menu2"), event -> {
                        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_menu4"),
                                ClientSingleton.getInstance().getString("delete"),
                                event1 -> {
                                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                            participateContact.removeParticipant(participateContact.contactInfo, true));
                                });
                        participantContextMenu.hide();
                    }, "#e65d5d")
            );
        }

        //show menu

        final Bounds boundsInScene = participateContact.menuImageButton.localToScreen(participateContact.menuImageButton.getBoundsInLocal());
        // The bounds come from localToScreen, so they are screen coordinates; the menu opens at
        // the dot button's lower-left corner.
        participantContextMenu.show(participateContact.menuImageButton, boundsInScene.getMinX(), boundsInScene.getMaxY());
    }

    private MenuItem addMenuItem(final String title, final EventHandler<ActionEvent> eventHandler) {
        return addMenuItem(title, eventHandler, null);
    }

    /**
     * A null colour keeps the default style; "#e65d5d" gives "-fx-text-fill: #e65d5d;".
     */
    private MenuItem addMenuItem(final String title, final EventHandler<ActionEvent> eventHandler, final String color) {
        final MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title, false);
        menuItem.setOnAction(eventHandler);
        if (color != null)
            menuItem.setStyle("-fx-text-fill: " + color + ";");
        return menuItem;
    }

    @Override
    public void onHidden() {
        // While the menu was showing, unChecked returned early and kept the opening row
        // highlighted; this pass resets only the row whose user ID equals the menu id.
        for (Node child : participateBox.getChildren()) {
            final ParticipateContact participateContact = (ParticipateContact) child;
            participateContact.unChecked(participantContextMenu.getId());
        }
    }

    /**
     * Each row checks the user ID itself, so rows of other contacts are left unchanged.
     */
    public void contactInfoStateChanged(final ContactInfo contactInfo) {
        for (Node child : participateBox.getChildren()) {
            final ParticipateContact participateContact = (ParticipateContact) child;
            participateContact.contactInfoStateChanged(contactInfo);
        }
    }

    /**
     * Tells the owner to close and clears the group info box; only the DO_NOT_DISTURB_
     * subscription is removed, so the other two stay registered.
     */
    private void onCloseViewer() {
        iOnCloseViewer.onCloseViewer();
        fx_GroupInfo.getChildren().clear();
        ClientSingleton.getInstance().removeObserver(this, new String[]{Constants.DO_NOT_DISTURB_});
    }

    /**
     * Matches a party with an empty name or status 0; findAny returns one such party, or an empty
     * Optional when the list has none.
     */
    private Optional<ContactInfo> getNewContactParty() {
        return sessionInfo.getParties().stream().filter(contactInfo -> {
            return "".equals(contactInfo.getName()) || contactInfo.getStatus() == 0;
        }).findAny();
    }

    /**
     * Min and max are both set, so a default width of 320 fixes the panel at 325.
     */
    public void setMaxWidth(int defaultPanelWidth) {
        fx_vbMainPane.setMaxWidth(defaultPanelWidth + 5);
        fx_vbMainPane.setMinWidth(defaultPanelWidth + 5);
    }

    /**
     * One member row: a ContactInfoPane showing name and state, an optional admin badge, and, for
     * contacts other than the current user, a dot button that opens the shared menu.
     */
    private class ParticipateContact extends HBox implements ICallPanesVisibility {
        private final ContactInfoPane contactInfoPane;
        /**
         * Stays null when the label object passed in is not a ContactInfo; such a row gets no
         * button stack pane.
         */
        private ContactInfo contactInfo = null;
        private ImageButton menuImageButton;
        /**
         * Built lazily on first use and reused, so repeated promotions and demotions add and
         * remove the same badge node.
         */
        HBox hbAdmin = null;
        private boolean isAdmin = false;

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        private ParticipateContact(final Object ci, boolean isAdmin) {
            VBox.setMargin(this, new Insets(2, 0, 2, 0));
            this.isAdmin = isAdmin;
            if (ci instanceof ContactInfo)
                contactInfo = (ContactInfo) ci;

            final StackPane stackPane = new StackPane();
            stackPane.setMaxWidth(20);
            stackPane.setMaxHeight(32);
            HBox.setMargin(stackPane, new Insets(0, 10, 0, 0));
            // Connected contacts (state 6 to 8) get the darker text colour, all others the grey
            // one.
            contactInfoPane = ContactInfoPane.getInstance()
                    .setDefaultSelectColor("transparent")
                    .setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e")
                    .setLabel(ci)
                    .setWithAvatar(false)
                    .setSelected(false)
                    .setWithState(true)
                    .setWithMouseSelection(false)
                    .setItemPaneHeight(32)
                    .setPreventSelection(false);
            // The current user's own row gets no context menu
            AtomicBoolean withSelection = new AtomicBoolean(true);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (clientConnector.getUserId().equals(contactInfo.getUserID())) {
                    withSelection.set(false);
                }
            });
            if (withSelection.get()) {
                menuImageButton = new ImageButton();

                // Hover shows the dot button and the highlight, except while the menu is open, so
                // other rows do not light up under it.
                addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
                    if (participantContextMenu.isMenuShowing()) return;
                    setCursor(Cursor.HAND);
                    if (menuImageButton != null) menuImageButton.setVisible(true);
                    Theme.getInstance().applyTabCellTo(this, true, false);
                });
                this.addEventFilter(MouseEvent.MOUSE_EXITED, event -> unChecked());
                // A click closes an open menu or builds and opens a new one; consuming the event
                // keeps the click from reaching the row.
                menuImageButton.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                    if (participantContextMenu.isMenuShowing()) participantContextMenu.hide();
                    else makeMenu(this);
                    event.consume();
                });
                stackPane.getChildren().add(menuImageButton);
                menuImageButton.setImagePath("buttons/dot_menu.png");
                menuImageButton.setBackgroundColor("transparent");
                menuImageButton.setVisible(false);
                HBox.setMargin(menuImageButton, new Insets(0, 10, 0, 8));

                Theme.getInstance().applyTabCellTo(this, false, false);
            }
            setAdmin(isAdmin);
            // The badge must be set before build() so it is placed after the name text.
            if (isAdmin()) {
                if (hbAdmin == null) hbAdmin = getAdminPane();
                contactInfoPane.setAddAfterText(hbAdmin);
            }
            contactInfoPane.build();
            HBox.setHgrow(contactInfoPane, Priority.ALWAYS);
            getChildren().add(contactInfoPane);
            // The button pane is added only for rows that have a contact.
            if (contactInfo != null) contactInfoPane.getChildren().add(stackPane);
        }

        /**
         * Inclusive range: state 7 counts as connected, while 5 and 9 do not.
         */
        private boolean isContactInfoInConnect() {
            return contactInfo != null &&
                    contactInfo.getState() >= 6 &&
                    contactInfo.getState() <= 8;
        }

        /**
         * A rounded pill in the custom blue with a white, centred "admin" label.
         */
        private HBox getAdminPane() {
            HBox hbAdmin = new HBox();
            hbAdmin.setMaxHeight(15);
            hbAdmin.setPadding(new Insets(0, 5, 0, 5));
            hbAdmin.setAlignment(Pos.CENTER);
            Label text = new Label("admin");
            text.setTextAlignment(TextAlignment.CENTER);
            String style = "-fx-text-fill:#ffffff;-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                    "-fx-font-size: 12" + Theme.getFontResolution() + ";-fx-line-height: 1.19;" +
                    "-fx-background-color: transparent;";
            text.setStyle(style);
            hbAdmin.getChildren().add(text);
            hbAdmin.setStyle(" -fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";" +
                    "    -fx-border-radius: 8;" +
                    "    -fx-background-radius: 8;");
            return hbAdmin;
        }

        /**
         * Does nothing if the contact is already an admin. Otherwise the badge, the flag and the
         * session's admin list change first, then updateSession(-1, empty set) is sent; on an
         * exception all three are undone. With no connector the local change stays unsent.
         */
        private void addAdmin(final ContactInfo contactInfo) {
            if (!sessionInfo.getAdmins().contains(ClientSingleton.getInstance().getUserID(contactInfo))) {
                if (hbAdmin == null) hbAdmin = getAdminPane();
                contactInfoPane.addAfterText(hbAdmin);
                isAdmin = true;
                sessionInfo.getAdmins().add(ClientSingleton.getInstance().getUserID(contactInfo));
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), false);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        contactInfoPane.removeAddAfterText();
                        isAdmin = false;
                        sessionInfo.getAdmins().remove(ClientSingleton.getInstance().getUserID(contactInfo));
                    }
                });
            }
        }

        /**
         * With withRemove true, the session update is sent with 2 and this contact, and the row is
         * dropped once it succeeds. In either case an admin is then demoted, which sends a second
         * update.
         */
        private void removeParticipant(final ContactInfo contactInfo, boolean withRemove) {
            if (withRemove) {
                List<ContactInfo> remove = Collections.singletonList(contactInfo);
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, 2, new HashSet<>(remove), sessionInfo.hasAvatar());
                        // The row is removed only after updateSession returns without throwing; on
                        // failure it stays.
                        removeParticipantPane(this);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                });
            }
            // Demotion mirrors addAdmin: badge, flag and admin list change first, and all three
            // are restored if the update throws.
            if (sessionInfo.getAdmins().contains(ClientSingleton.getInstance().getUserID(contactInfo))) {
                contactInfoPane.removeAddAfterText();
                isAdmin = false;
                sessionInfo.getAdmins().remove(ClientSingleton.getInstance().getUserID(contactInfo));
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.updateSession(sessionInfo, -1, new HashSet<>(), false);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (hbAdmin == null) hbAdmin = getAdminPane();
                        contactInfoPane.addAfterText(hbAdmin);
                        isAdmin = true;
                        sessionInfo.getAdmins().add(ClientSingleton.getInstance().getUserID(contactInfo));
                    }
                });
            }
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
         * The cursor resets every time, but while the menu is showing the button and highlight
         * stay; onHidden calls this again once the menu closes.
         */
        private void unChecked() {
            setCursor(Cursor.DEFAULT);
            if (participantContextMenu.isMenuShowing()) return;
            if (menuImageButton != null) menuImageButton.setVisible(false);
            Theme.getInstance().applyTabCellTo(this, false, false);

        }

        /**
         * Matches by user ID, but reads the connection state from this row's own contactInfo, not
         * from the argument.
         */
        public void contactInfoStateChanged(ContactInfo contactInfo) {
            if (this.contactInfo != null &&
                    ClientSingleton.getInstance().getUserID(this.contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
                contactInfoPane.setDefaultTextFontColor(isContactInfoInConnect() ? "#252b40" : "#646a7e");
                contactInfoPane.setTextFontStyle(isContactInfoInConnect());
                contactInfoPane.setState();
            }
        }

        /**
         * Resets only when this row's user ID equals the given id, which is the menu id set in
         * makeMenu.
         */
        public void unChecked(final String elementId) {
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(elementId))
                unChecked();
        }
    }
}
