/*
 * JavaFX controller that loads the profile viewer FXML layout with itself as controller, then
 * fills it from one ContactInfo: a header with avatar, name, group text, description and action
 * menu, and collapsible sections for links, phones, emails, other details, tags and a note. The
 * constructor builds and styles the fixed parts and registers for CONTACT_DATA_UPDATED; nothing
 * shows contact data until initProfileViewer is called, and each call rebuilds every section,
 * removing empty ones from fx_vbProfilePane and adding them back on later calls. The stored
 * contactInfo field is shared by the favorite star handler, getDetailPane and isNewContact.
 * onNotifiedMessage reruns initProfileViewer for updates to the same user ID.
 */
package net.calrora.client.views.profiles.profilviewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.SwitchImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.profiles.listener.ArrowClickedListener;
import net.calrora.client.views.profiles.listener.IArrowClickedAction;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ContactInfo;

/**
 * Controller class for the profile viewer component.
 * Implements {@link IGUIObservable} for application-wide notifications and {@link IArrowClickedAction} for expand/collapse functionality.
 */
public class ProfileViewController implements IArrowClickedAction, IGUIObservable {
	/**
	 * Its skin's vertical scroll bar visibility drives the width bindings set in the constructor.
	 */
	@FXML
	private ScrollPane fx_spProfilePane;
	
	/**
	 * Holds the add-contact and shared boxes; initProfileViewer inserts the add-contact box before
	 * the shared box when both are present.
	 */
	@FXML
	private Pane fx_ParentInfo;

	private javafx.scene.Node tagsNode;

	/**
	 * Set by initProfileViewer; read later by click handlers, so they act on the contact shown at
	 * click time.
	 */
	private ContactInfo contactInfo;
	private int oldContactStatus;
	/**
	 * The menu from the most recent press on a detail value; each press replaces it, and
	 * hideContextMenu works on it.
	 */
	private MaxSizedContextMenu myContextMenu;

	private final IOnCloseViewer iOnCloseViewer;

	/**
	 * Backs addNodesListToCache and getNodesListFromCache; one list per key, and a later put
	 * replaces the earlier list.
	 */
	private final Map<String, List<Pane>> mapDetails = new HashMap<>();

	/**
	 * Besides adding the close button, a true value also hides the action menu and add-contact box
	 * in initProfileViewer.
	 */
	private final boolean withExitButton;
	private MyAction closeAction;

	/**
	 * Replaces the scroll pane style applied in the constructor; call it after construction.
	 */
	public void setScrollPaneStyle() {
		Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spProfilePane);
	}

	/**
	 * Default constructor that initializes the profile viewer with default settings.
	 * Uses the application's resource bundle and sets no close button.
	 */
	public ProfileViewController() {
		// Delegates with the application resource bundle, no close callback and no exit button.
		this(ClientSingleton.getInstance().getResourceBundle(), null, false);
	}

	/**
	 * Constructor that initializes the profile viewer with a close callback.
	 * @param resourceBundle the resource bundle for localization
	 * @param iOnCloseViewer callback interface for closing the viewer
	 */
	public ProfileViewController(ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer) {
		this(resourceBundle, iOnCloseViewer, false);
	}

	/**
	 * Constructor that initializes the profile viewer without a close callback.
	 * @param resourceBundle the resource bundle for localization
	 * @param withExitButton whether to show an exit button
	 */
	public ProfileViewController(ResourceBundle resourceBundle, boolean withExitButton) {
		this(resourceBundle, null, withExitButton);
	}

	/**
	 * Full constructor that initializes the profile viewer with all parameters.
	 * @param resourceBundle the resource bundle for localization
	 * @param iOnCloseViewer callback interface for closing the viewer
	 * @param withExitButton whether to show an exit button
	 */
	public ProfileViewController(ResourceBundle resourceBundle, IOnCloseViewer iOnCloseViewer, boolean withExitButton) {
		this.withExitButton = withExitButton;
		this.iOnCloseViewer = iOnCloseViewer;
		// Setting this object as controller lets the loader inject every @FXML field during load;
		// all later steps in the constructor use those fields, so load must come first.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/profileviewer.fxml"));
		loader.setResources(resourceBundle);
		loader.setController(this);

		try {
			fx_scrollMainPane = loader.load();
			fx_scrollMainPane.setId(getClass().getSimpleName());
			loader.setController(this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The avatar holder is pinned to the top center of its StackPane parent.
		StackPane.setAlignment(fx_AvatarImage, Pos.TOP_CENTER);

		// Registration happens before any contact is set; onNotifiedMessage ignores updates while
		// contactInfo is null.
		initObservable();

		// The empty closeBox grows to take the spare row width, which pushes the close button to
		// the right edge.
		if (withExitButton) {
			HBox closeBox = new HBox();
			HBox.setHgrow(closeBox, Priority.ALWAYS);
			fx_hbForCloseButton.getChildren().add(closeBox);
			closeBox.setMinWidth(20);
			closeBox.setAlignment(Pos.TOP_RIGHT);
			CloseImageButton closeImageButton = new CloseImageButton();
			// The callback is chosen at click time: iOnCloseViewer first, otherwise closeAction,
			// so setCloseAction still takes effect after construction.
			closeImageButton.addMouseEventHandler(event -> {
				if (iOnCloseViewer != null) {
					iOnCloseViewer.onCloseViewer();
				} else if (closeAction != null) {
					closeAction.execute();
				}
			});
			HBox.setMargin(closeBox, new Insets(0, 5, 0, 0));
			closeBox.getChildren().add(closeImageButton);
		}

		// Root and avatar pane both keep 5 px free on the right.
		fx_scrollMainPane.setPadding(new Insets(0, 5, 0, 0));
		fx_AvatarViewPane.setPadding(new Insets(0, 5, 0, 0));

		fx_LinksViewPane.prefWidthProperty().bind(fx_vbProfilePane.widthProperty());

		Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_LinksViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_PhoneViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_EmailViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_TagViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_OtherViewPane);
		Theme.getInstance().applyProfilesPaneTo(fx_NoteViewPane);

		Theme.getInstance().applyTo(Constants.TITLE_TEXT_FILL, fx_ContactName);
		Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_GroupName);
		Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_SharedLabel);

		// With no horizontal bar and fitToWidth on, the content width follows the viewport width.
		Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spProfilePane);
		fx_spProfilePane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
		fx_spProfilePane.setFitToWidth(true);

		// Example: an avatar pane 300 px wide gives the group info box a preferred width of 295
		// px.
		fx_GroupInfo.prefWidthProperty().bind(fx_AvatarViewPane.widthProperty().subtract(5));

		AnchorPane.setLeftAnchor(fx_ContactName, 0.0);
		AnchorPane.setLeftAnchor(fx_GroupName, 0.0);
		AnchorPane.setRightAnchor(fx_GroupName, 0.0);

		// Narrow the panes while the vertical scroll bar is visible
		fx_spProfilePane.skinProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				ScrollBar scrollBar = ((ScrollPaneSkin) newValue).getVerticalScrollBar();
				if (scrollBar != null) {
					scrollBar.visibleProperty().addListener((observable1, oldValue1, newValue1) -> {
						setPaneInScrollPaneWidth(fx_PhoneViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_LinksViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_EmailViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_TagViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_OtherViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_NoteViewPane, newValue1);
						setPaneInScrollPaneWidth(fx_AvatarViewPane, newValue1);
					});
				}
			}
		});

		// Runs last, after load has injected the fields that initComponents binds and styles.
		initComponents();
	}

	/**
	 * Old handlers are removed first, so repeated initProfileViewer calls never stack click
	 * handlers; blocked contacts and a null contact get no handler at all.
	 */
	private void setFavoriteButtonListener() {
		fx_ivFavorite.removeAllMouseClickEvents();
		if (contactInfo != null && !ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
			fx_ivFavorite.setOnMouseClickedEvent(event -> {
				event.consume();
				// The local flag, the icon and the CONTACT_STATUS_CHANGED notification are updated
				// at once. The server update runs later on the thread pool. A failure there is
				// printed, and the local flag and icon are set back.
				boolean isFavorite = !contactInfo.isFavorite();
				contactInfo.setFavorite(isFavorite);
				fx_ivFavorite.setImagePath(contactInfo.isFavorite() ? "profiles/star_yellow.png" : "profiles/star_grey.png", true);
				ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_STATUS_CHANGED);
				// The server call runs on the pool only when a client connector is present; when
				// favoriting it sends status 20, otherwise the contact's current status.
				MyThreadPoolManager.getInstance().execute(() ->
						ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
							try {
								if (isFavorite) {
									clientConnector.updateContactStatus(contactInfo, 20);
								} else {
									clientConnector.updateContactStatus(contactInfo, contactInfo.getStatus());
								}
							} catch (Exception e) {
								e.printStackTrace();
								// The rollback touches the UI, so it is queued with runLater from
								// the pool thread; it flips the flag back and notifies again.
								ClientSingleton.getInstance().runLater(() -> {
									contactInfo.setFavorite(!isFavorite);
									fx_ivFavorite.setImagePath(contactInfo.isFavorite() ? "profiles/star_yellow.png" : "profiles/star_grey.png", true);
									ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_STATUS_CHANGED);
								});
							}
						}));
			});
		}
	}

	/**
	 * Min and max width are bound to the same value, so each pane gets a fixed width; for example,
	 * fx_vbProfilePane at 300 px gives 295 px while the bar shows and 300 px when it is hidden.
	 */
	private void setPaneInScrollPaneWidth(Pane pane, boolean isScrollBarVisible) {
		pane.maxWidthProperty().unbind();
		pane.maxWidthProperty().unbind();
		if (isScrollBarVisible) {
			pane.maxWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(5));
			pane.minWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(5));
		} else {
			pane.maxWidthProperty().bind(fx_vbProfilePane.widthProperty());
			pane.minWidthProperty().bind(fx_vbProfilePane.widthProperty());
		}
	}

	/**
	 * Initializes the profile viewer with contact information.
	 * This method sets up all the UI components with the contact's information and configures
	 * the available actions based on the contact's status and relationship.
	 * 
	 * @param contactInfo the contact information to display
	 */
	public void initProfileViewer(ContactInfo contactInfo) {
		// contactInfo must not be null; it is dereferenced here before anything else, and the note
		// section title depends on whether the contact is blocked.
		if (contactInfo.isBlocked()) {
			fx_NoteTitle.setText(ClientSingleton.getInstance().getString("chat_message_type"));
		} else {
			fx_NoteTitle.setText(ClientSingleton.getInstance().getString("create_contact_about"));
		}
		// Cleared on every call; when no client connector is present the pane stays empty but is
		// not removed.
		fx_LinksViewPane.getChildren().clear();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			List links = clientConnector.getContactLinks(contactInfo);
			// When the connector gives no links but the contact has a "page" property, one link is
			// built from "serviceid" as title and "page" as url and added to the returned list.
			if (links.isEmpty() && contactInfo.getProperty("page") != null) {
				Map map = new HashMap<>();
				map.put("title", contactInfo.getProperty("serviceid"));
				map.put("url", contactInfo.getProperty("page"));
				links.add(map);
			}
			// Each link gets an empty "open_url" entry before its node is built; nodes are
			// inserted at index 0, so links A, B, C show as C, B, A.
			for (int i = 0; i < links.size(); i++) {
				Map link = (Map) links.get(i);
				link.put("open_url", "");
				Pane node = ClientSingleton.getInstance().addServiceLocation(link);
				node.prefWidthProperty().bind(fx_LinksViewPane.widthProperty().subtract(SUBTRACT_PADDING));
				fx_LinksViewPane.getChildren().add(0, node);
			}

			// The 10 px bottom margin is only kept when the pane has children.
			if (fx_LinksViewPane.getChildren().isEmpty()) {
				VBox.setMargin(fx_LinksViewPane, new Insets(0, 0, 0, 0));
			} else {
				VBox.setMargin(fx_LinksViewPane, new Insets(0, 0, 10, 0));
			}
			// Checked after the fallback link is added, so a page-only contact keeps the links
			// pane.
			if (links.isEmpty()) {
				fx_vbProfilePane.getChildren().remove(fx_LinksViewPane);
			} else if (!fx_vbProfilePane.getChildren().contains(fx_LinksViewPane)) {
				fx_vbProfilePane.getChildren().add(fx_LinksViewPane);
			}
		});

		// Containers are emptied and the section panes re-added so a previous contact's data never
		// remains; empty sections are removed again near the end.
		fx_PhoneData.getChildren().clear();
		fx_EmailData.getChildren().clear();
		fx_OtherData.getChildren().clear();
		fx_TagData.getChildren().clear();
		fx_AvatarImage.getChildren().clear();

		if (!fx_vbProfilePane.getChildren().contains(fx_PhoneViewPane)) {
			fx_vbProfilePane.getChildren().add(fx_PhoneViewPane);
		}
		if (!fx_vbProfilePane.getChildren().contains(fx_EmailViewPane)) {
			fx_vbProfilePane.getChildren().add(fx_EmailViewPane);
		}
		if (!fx_vbProfilePane.getChildren().contains(fx_OtherViewPane)) {
			fx_vbProfilePane.getChildren().add(fx_OtherViewPane);
		}
		if (!fx_vbProfilePane.getChildren().contains(fx_TagViewPane)) {
			fx_vbProfilePane.getChildren().add(fx_TagViewPane);
		}
		if (!fx_vbProfilePane.getChildren().contains(fx_NoteViewPane)) {
			fx_vbProfilePane.getChildren().add(fx_NoteViewPane);
		}

		// Stored before getDetailPane, isNewContact and setFavoriteButtonListener run below, since
		// they all read this field.
		this.contactInfo = contactInfo;
		oldContactStatus = contactInfo.getStatus();
		fx_MenuImage.setMenuWidth(110);
		// Hidden during the rebuild and shown again once all sections are filled.
		fx_AvatarViewPane.setVisible(false);
		// The shared box, group label and group info are taken out here and re-added below only
		// when they have content.
		fx_ParentInfo.getChildren().remove(fx_Shared);
		fx_InfoPane.getChildren().remove(fx_GroupName);
		fx_AvatarViewPane.getChildren().remove(fx_GroupInfo);
		// The description appears only if it has non-empty text and the contact is not blocked.
		ContactInfo.Detail detail = contactInfo.getDescriptionDetail();
		String description = "";
		if (detail != null && detail.getValue() != null && !detail.getValue().toString().isEmpty()
				&& !ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
			description = detail.getValue().toString();
		}
		if (!description.isEmpty()) {
			fx_DescriptionLabel.setText(description);
			if (!fx_GroupInfo.getChildren().contains(fx_hbDescriptionPane)) {
				fx_GroupInfo.getChildren().add(fx_hbDescriptionPane);
			}
			// The %s is filled with BASE_COLOR in the dark theme and SECOND_BASE_COLOR otherwise,
			// giving the description box a rounded background.
			String style = " -fx-background-color: %s;" +
					"-fx-border-insets:  0;" +
					"-fx-background-insets: 0; " +
					"-fx-control-inner-background: #f1f2f5; " +
					"   -fx-border-radius: 10 10 10 10;" +
					"    -fx-background-radius: 10 10 10 10;";
			String color = ClientSingleton.getInstance().getStyleValue(Theme.getInstance().isDarkTheme() ? Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);

			fx_GroupInfo.setStyle(Theme.getInstance().formatedString(style, color));
			// Layout and CSS are applied at once so the new style is in effect before the box is
			// re-added.
			fx_GroupInfo.layout();
			fx_GroupInfo.applyCss();
			if (!fx_AvatarViewPane.getChildren().contains(fx_GroupInfo)) {
				fx_AvatarViewPane.getChildren().add(fx_GroupInfo);
			}
		} else {
			fx_DescriptionLabel.setText("");
			fx_GroupInfo.setStyle(null);
		}

		String group = "";
		String extension = "";

		// "extension" is preferred and read with toString; only if absent is "ext" used, cast to
		// String.
		Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
		if (!prop.isPresent()) {
			prop = Optional.ofNullable(contactInfo.getProperty("ext"));
			if (prop.isPresent()) {
				extension = (String) prop.get();
			}
		} else {
			extension = prop.get().toString();
		}

		// The extension row is added before any user detail, so it is always the first phone row.
		if (!extension.isEmpty()) {
			DetailValue detailValue = new DetailValue("contacts_extensions", "Phone", DetailValue.PHONE_TYPE);
			detailValue.setValue(extension);
			Pane pane = getDetailPane(detailValue);
			pane.maxWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
			fx_PhoneData.getChildren().add(pane);
		}

		// A "group" property is used as is; otherwise job title (JobTitle, then Position, in user
		// then custom details) and company (Company, then Organization, same order) are joined by
		// a newline, e.g. "Lead" and "Support" give "Lead\nSupport", and a company alone gives
		// just "Support".
		prop = Optional.ofNullable(contactInfo.getProperty("group"));
		if (prop.isPresent()) {
			group = (String) prop.get();
		} else {
			detail = TypeConstantsRT.getUserContactDetail(contactInfo, "JobTitle");
			if (detail == null) {
				detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Position");
				if (detail == null) {
					detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "JobTitle");
					if (detail == null) {
						detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Position");
					}
				}
			}
			if (detail != null) {
				group += detail.getValue().toString();
			}
			detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Company");
			if (detail == null) {
				detail = TypeConstantsRT.getUserContactDetail(contactInfo, "Organization");
				if (detail == null) {
					detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Company");
					if (detail == null) {
						detail = TypeConstantsRT.getCustomContactDetail(contactInfo, "Organization");
					}
				}
			}
			if (detail != null) {
				group += (group.isEmpty() ? "" : "\n") + detail.getValue();
			}
		}

		// With text, the info pane height tracks the label height; without it the bindings are
		// removed first, since setting a bound property throws, and all heights are set to 0 so it
		// takes no space.
		if (!group.isEmpty()) {
			fx_InfoPane.minHeightProperty().bind(fx_GroupName.heightProperty());
			fx_InfoPane.prefHeightProperty().bind(fx_GroupName.heightProperty());
			fx_InfoPane.maxHeightProperty().bind(fx_GroupName.heightProperty());
			fx_GroupName.setText(group);
			if (!fx_InfoPane.getChildren().contains(fx_GroupName)) {
				fx_InfoPane.getChildren().add(0, fx_GroupName);
			}
		} else {
			fx_InfoPane.minHeightProperty().unbind();
			fx_InfoPane.maxHeightProperty().unbind();
			fx_InfoPane.prefHeightProperty().unbind();
			fx_GroupName.setText("");
			fx_InfoPane.setMinHeight(0);
			fx_InfoPane.setMaxHeight(0);
			fx_InfoPane.setPrefHeight(0);
		}

		// List members and viewers with an exit button get neither the add-contact box nor the
		// action menu.
		if (ClientSingleton.getInstance().isMemberOfList(contactInfo) || withExitButton) {
			fx_ParentInfo.getChildren().remove(fx_AddContact);
			fx_MenuImage.setVisible(false);
		} else {
			if (ClientSingleton.getInstance().isSharedContact(contactInfo)) {
				fx_SharedLabel.setText(ClientSingleton.getInstance().getString("share_shared").toLowerCase());
				if (!fx_ParentInfo.getChildren().contains(fx_Shared)) {
					fx_ParentInfo.getChildren().add(fx_Shared);
				}
			} else {
				fx_ParentInfo.getChildren().remove(fx_Shared);
			}
			if (!fx_MenuImage.isVisible()) {
				fx_MenuImage.setVisible(true);
			}
			// Menu items are cleared on each call so they are rebuilt for the current contact; a
			// set closeAction hides the menu entirely.
			fx_MenuImage.clear();
			if (closeAction != null) {
				fx_MenuImage.setVisible(false);
			} else if (iOnCloseViewer != null) {
				if (!ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
					// A new contact gets a clickable add-contact label opening the editor; an
					// existing one with a user ID gets an edit menu item instead.
					if (isNewContact()) {
						ClientSingleton.getInstance().setMouseCursor(fx_AddContactLabel);
						fx_AddContactLabel.setOnMousePressed(event -> {
							iOnCloseViewer.createProfileEditor(contactInfo);
						});
					} else {
						fx_ParentInfo.getChildren().remove(fx_AddContact);
						if (contactInfo.getUserID() != null) {
							fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("edit_contact"), event -> {
								fx_MenuImage.hideMenu();
								iOnCloseViewer.createProfileEditor(contactInfo);
							});
						}
					}
				}
				// History and block items are only offered when AudioCaller reports zero working
				// lines.
				if (AudioCaller.getWorkingLinesCount() == 0) {
					fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("call_history_contact"), event -> {
						fx_MenuImage.hideMenu();
						iOnCloseViewer.createActivitiesViewer(contactInfo);
					});
					ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
						if (clientConnector.canBlockNumbers()) {
							// The label is chosen from the blocked state now, while the timer task
							// checks it again when it runs and blocks or unblocks to match;
							// failures are only logged.
							String label = ClientSingleton.getInstance().isContactInfoBlocked(contactInfo) ? ClientSingleton.getInstance().getString("chat_menu_item6_") : ClientSingleton.getInstance().getString("chat_menu_item6");
							fx_MenuImage.addMenuItem(label, event -> {
								fx_MenuImage.hideMenu();
								TimerExecutor.getInstance().start(() -> {
									if (!ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
										try {
											clientConnector.blockContact(contactInfo);
										} catch (Exception e) {
											ClientSingleton.toLog(getClass().getSimpleName(), "Error blockContact : " + e.getMessage());
										}
									} else {
										try {
											clientConnector.unblockContact(contactInfo);
										} catch (Exception e) {
											ClientSingleton.toLog(getClass().getSimpleName(), "Error unblockContact : " + e.getMessage());
										}
									}
								});
								// The activities viewer opens at once, without waiting for the
								// block or unblock task.
								iOnCloseViewer.createActivitiesViewer(contactInfo);
							});
						}
					});
				}
				if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
					fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"), event -> {
						ClientSingleton.getInstance().shareContact(contactInfo);
						fx_MenuImage.hideMenu();
					});
				}
			}

			// The add-contact box goes just before the shared box when that is present; new
			// contacts lose the favorite star.
			if (isNewContact()) {
				if (!fx_ParentInfo.getChildren().contains(fx_AddContact)) {
					if (fx_ParentInfo.getChildren().contains(fx_Shared)) {
						int index = fx_ParentInfo.getChildren().indexOf(fx_Shared);
						fx_ParentInfo.getChildren().add(index, fx_AddContact);
					} else {
						fx_ParentInfo.getChildren().add(fx_AddContact);
					}
				}
				fx_AddContactLabel.setText(ClientSingleton.getInstance().getString("add_contact").toLowerCase());
				try {
					ClientSingleton.getInstance().setStyledTextFont(fx_AddContactLabel, true, WhiteLabels.getCustomBlueColor(), 14);
				} catch (Exception e) {
					e.printStackTrace();
				}
				fx_AvatarViewSPane.getChildren().remove(fx_ivFavorite);
			} else {
				if (!fx_AvatarViewSPane.getChildren().contains(fx_ivFavorite)) {
					fx_AvatarViewSPane.getChildren().add(fx_ivFavorite);
				}
				fx_ParentInfo.getChildren().remove(fx_AddContact);
			}
		}
		// Runs after the branch above and overrides it: a blocked contact always shows the blocked
		// icon without a hand cursor, and never the add-contact box.
		if (ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
			if (!fx_AvatarViewSPane.getChildren().contains(fx_ivFavorite)) {
				fx_AvatarViewSPane.getChildren().add(fx_ivFavorite);
			}
			fx_ParentInfo.getChildren().remove(fx_AddContact);
			fx_ivFavorite.setMouseCursor(false);
			fx_ivFavorite.setVisible(true);
			fx_ivFavorite.setImagePath("chat/blocked_red.png", true);
		} else {
			// The star shows unless both state and status are -1.
			boolean isFavoriteImageVisible = contactInfo.getState() != -1 || contactInfo.getStatus() != -1;
			fx_ivFavorite.setVisible(isFavoriteImageVisible);
			if (isFavoriteImageVisible) {
				fx_ivFavorite.setMouseCursor(true);
				fx_ivFavorite.setImagePath(contactInfo.isFavorite() ? "profiles/star_yellow.png" : "profiles/star_grey.png", true);
			}
		}
		// Attached after the icon is set; setFavoriteButtonListener adds no handler for blocked
		// contacts.
		setFavoriteButtonListener();

		String name = contactInfo.toString();
		// Only a name with exactly one space is split across two lines: "A B" becomes "A\nB",
		// while "A B C" stays on one line.
		if (name.split(" ").length == 2) {
			name = name.replace(" ", "\n");
		}
		fx_ContactName.setText(name);

		// User details are sorted by view type into the phone, email and other containers.
		List<ContactInfo.Detail> detailLists = contactInfo.getUserDetails();
		List<ContactInfo.Detail> customDetailLists = contactInfo.getCustomDetails();
		List<DetailValue> detailValues = TypeConstantsRT.getDetails(detailLists, contactInfo);
		for (DetailValue detailValue : detailValues) {
			Pane pane;
			if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
				pane = getDetailPane(detailValue);
				pane.maxWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_PhoneData.getChildren().add(pane);
			} else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
				pane = getDetailPane(detailValue);
				pane.prefWidthProperty().bind(fx_EmailData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_EmailData.getChildren().add(pane);
			} else {
				// These four labels are skipped because the group text above already shows job
				// title and company.
				if (detailValue.getLabel().equals("Company") || detailValue.getLabel().equals("Organization") ||
						detailValue.getLabel().equals("JobTitle") || detailValue.getLabel().equals("Position")) {
					continue;
				}
				pane = getDetailPane(detailValue);
				pane.prefWidthProperty().bind(fx_OtherData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_OtherData.getChildren().add(pane);
			}
		}

		// Custom details are read with the extra true flag and sorted the same way.
		List<DetailValue> customDetailValues = TypeConstantsRT.getDetails(customDetailLists, contactInfo, true);
		for (DetailValue detailValue : customDetailValues) {
			Pane pane;
			if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
				pane = getDetailPane(detailValue);
				pane.prefWidthProperty().bind(fx_PhoneData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_PhoneData.getChildren().add(pane);
			} else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
				pane = getDetailPane(detailValue);
				pane.prefWidthProperty().bind(fx_EmailData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_EmailData.getChildren().add(pane);
			} else {
				// Other-type custom values that occur anywhere in the group text are skipped, e.g.
				// with group "Lead\nSupport" a custom value "Support" is not shown twice.
				if (!group.isEmpty() && group.contains(detailValue.getValue())) {
					continue;
				}
				pane = getDetailPane(detailValue);
				pane.prefWidthProperty().bind(fx_OtherData.widthProperty().subtract(SUBTRACT_PADDING));
				fx_OtherData.getChildren().add(pane);
			}
		}

		// User tags come first, then custom tags, and the combined list sets the display order.
		List<String> tags = new ArrayList<>(contactInfo.getUserTags());
		tags.addAll(contactInfo.getCustomTags());
		if (tags != null && !tags.isEmpty()) {
			double maxWidth = 210;
			double currentWidth = 0;

			VBox tagsPane = new VBox();
			HBox hBox = new HBox();

			// Tags are packed into rows with a 210 px budget, measured with the same " #tag " text
			// that getTag renders. When adding a tag pushes the running total over the budget, the
			// current row is closed before that tag and the counter restarts at that tag's width. For example,
			// widths 90, 90 and 60 give a total of 240 at the third tag, so the first two share a
			// row and the third opens the next one.
			for (String tag : tags) {
				javafx.scene.Node node = getTag(tag);
				Text text = new Text(" #" + tag + " ");
				double tagWidth = text.getLayoutBounds().getWidth();
				currentWidth += tagWidth;
				if (currentWidth > maxWidth) {
					tagsPane.getChildren().add(hBox);
					hBox = new HBox();
					currentWidth = tagWidth;
				}
				hBox.getChildren().add(node);
			}
			tagsPane.getChildren().add(hBox);
			fx_TagData.getChildren().add(tagsPane);
		} else {
			fx_vbProfilePane.getChildren().remove(fx_TagViewPane);
		}
		// Sections left empty are removed from the profile pane until a later call fills them
		// again.
		if (fx_PhoneData.getChildren().isEmpty()) {
			fx_vbProfilePane.getChildren().remove(fx_PhoneViewPane);
		}
		if (fx_EmailData.getChildren().isEmpty()) {
			fx_vbProfilePane.getChildren().remove(fx_EmailViewPane);
		}
		if (fx_OtherData.getChildren().isEmpty()) {
			fx_vbProfilePane.getChildren().remove(fx_OtherViewPane);
		}

		// The avatar is rebuilt from the current contact on every call.
		fx_AvatarImage.getChildren().clear();
		fx_AvatarImage.getChildren().add(AvatarPane.getInstance(contactInfo, 65, 36, true));

		// Custom "About" is preferred; only blocked contacts fall back to user "About", and for
		// others without it the note section is removed.
		ContactInfo.Detail NoteDetail = contactInfo.getCustomDetail("About");
		if (NoteDetail != null && NoteDetail.getValue() != null && !NoteDetail.getValue().toString().isEmpty()) {
			fx_LNoteData.setText(NoteDetail.getValue().toString());
		} else if (ClientSingleton.getInstance().isContactInfoBlocked(contactInfo)) {
			NoteDetail = contactInfo.getUserDetail("About");
			if (NoteDetail != null && NoteDetail.getValue() != null && !NoteDetail.getValue().toString().isEmpty()) {
				fx_LNoteData.setText(NoteDetail.getValue().toString());
			}
		} else {
			fx_vbProfilePane.getChildren().remove(fx_NoteViewPane);
		}
		// After showing the avatar pane, CSS and layout are applied to the profile pane, avatar
		// pane and root so sizes are computed right away.
		fx_AvatarViewPane.setVisible(true);
		fx_vbProfilePane.requestLayout();
		fx_vbProfilePane.applyCss();
		fx_vbProfilePane.layout();

		fx_AvatarViewPane.applyCss();
		fx_AvatarViewPane.layout();

		fx_scrollMainPane.applyCss();
		fx_scrollMainPane.layout();
	}

	/**
	 * Checks if a specific field type exists in the contact's user details.
	 * @param detailValue the detail to check
	 * @return true if the field exists in user details
	 */
	private boolean hasInUserDetail(DetailValue detailValue) {
		// True only when the label is a company or job-title alias and either alias exists in the
		// user details; other labels give false.
		if (detailValue.getLabel().equals("Company") || detailValue.getLabel().equals("Organization")) {
			return TypeConstantsRT.getUserContactDetail(contactInfo, "Company") != null
					|| TypeConstantsRT.getUserContactDetail(contactInfo, "Organization") != null;
		}
		if (detailValue.getLabel().equals("JobTitle") || detailValue.getLabel().equals("Position")) {
			return TypeConstantsRT.getUserContactDetail(contactInfo, "JobTitle") != null
					|| TypeConstantsRT.getUserContactDetail(contactInfo, "Position") != null;
		}
		return false;
	}

	/**
	 * Returns the root node of the profile viewer.
	 * @return the root node
	 */
	public Pane getNode() {
		// The root VBox loaded from FXML; callers place it in their own scene graph.
		return fx_scrollMainPane;
	}

	/**
	 * Adds a list of nodes to the cache.
	 * @param key the cache key
	 * @param node the nodes to cache
	 */
	@Override
	public void addNodesListToCache(String key, List<Pane> node) {
		// The same map is read by getNodesListFromCache under the same key.
		mapDetails.put(key, node);
	}

	/**
	 * Retrieves a list of nodes from the cache.
	 * @param key the cache key
	 * @return the cached nodes
	 */
	@Override
	public List<Pane> getNodesListFromCache(String key) {
		// Returns null for a key that was never stored.
		return mapDetails.get(key);
	}

	@FXML
	private VBox fx_GroupInfo;

	@FXML
	private AnchorPane fx_InfoPane;

	@FXML
	private Pane fx_AvatarViewPane;

	private MyTextArea fx_taComment;

	@FXML
	private Pane fx_AvatarPane;

	@FXML
	private Pane fx_AvatarViewSPane;

	@FXML
	private SwitchImageButton fx_ivFavorite;

	@FXML
	private VBox fx_scrollMainPane;

	@FXML
	private ContextMenuImageButton fx_MenuImage;

	@FXML
	private HBox fx_AvatarImage;

	@FXML
	private Label fx_ContactName;

	@FXML
	private AnchorPane fx_Parent;

	@FXML
	private Label fx_GroupName;

	@FXML
	private Label fx_SharedLabel;

	@FXML
	private VBox fx_Shared;

	@FXML
	private HBox fx_AddContact;

	@FXML
	private Text fx_AddContactLabel;

	@FXML
	private ImageView fx_PhoneImage;

	@FXML
	private ArrowImageButton fx_PhoneArrowImage;


	@FXML
	private Label fx_PhoneTitle;

	@FXML
	private VBox fx_PhoneData;

	@FXML
	private HBox fx_hbForCloseButton;

	@FXML
	private ImageView fx_EmailImage;

	@FXML
	private ArrowImageButton fx_EmailArrowImage;

	@FXML
	private Label fx_EmailTitle;

	@FXML
	private VBox fx_EmailData;

	@FXML
	private ImageView fx_ShareImage;

	@FXML
	private ImageView fx_OtherImage;

	@FXML
	private ArrowImageButton fx_OtherArrowImage;

	@FXML
	private Label fx_OtherTitle;

	@FXML
	private VBox fx_OtherData;

	@FXML
	private ImageView fx_TagImage;

	@FXML
	private ArrowImageButton fx_TagArrowImage;

	@FXML
	private Label fx_TagTitle;


	@FXML
	private VBox fx_TagData;

	@FXML
	private ImageView fx_NoteImage;

	@FXML
	private ArrowImageButton fx_NoteArrowImage;

	@FXML
	private Label fx_NoteTitle;

	@FXML
	private Label fx_LNoteData;

	@FXML
	private VBox fx_NoteData;

	@FXML
	private VBox fx_vbProfilePane;

	@FXML
	private VBox fx_LinksViewPane;

	@FXML
	private VBox fx_PhoneViewPane;

	@FXML
	private VBox fx_EmailViewPane;

	@FXML
	private VBox fx_OtherViewPane;

	@FXML
	private VBox fx_TagViewPane;

	@FXML
	private VBox fx_NoteViewPane;

	@FXML
	private HBox fx_hbDescriptionPane;

	@FXML
	private Label fx_DescriptionLabel;

	/**
	 * Initializes the UI components with their respective icons, bindings and titles.
	 */
	private void initComponents() {
		// Other and note sections share the same notes icon.
		ClientSingleton.getInstance().setImageToImageView(fx_PhoneImage, "profiles/phone.png");
		ClientSingleton.getInstance().setImageToImageView(fx_EmailImage, "profiles/email.png");
		ClientSingleton.getInstance().setImageToImageView(fx_TagImage, "profiles/tags.png");
		ClientSingleton.getInstance().setImageToImageView(fx_NoteImage, "profiles/notes.png");
		ClientSingleton.getInstance().setImageToImageView(fx_OtherImage, "profiles/notes.png");
		ClientSingleton.getInstance().setImageToImageView(fx_ShareImage, "chat/filter/filter_links_off.png");

		// Width chain: root 320 px gives the profile pane 312 px and each data container 304 px.
		fx_vbProfilePane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty().subtract(8));
		fx_PhoneData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
		fx_EmailData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
		fx_OtherData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
		fx_NoteData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));
		fx_TagData.prefWidthProperty().bind(fx_vbProfilePane.widthProperty().subtract(8));

		// Each arrow gets its own ArrowClickedListener tied to the data VBox it toggles, with this
		// controller as the IArrowClickedAction; arrows carry ids 0 to 3 or "NOTE_TYPE".
		fx_PhoneArrowImage.setId(String.valueOf(0));
		ArrowClickedListener arrowClickedListener = new ArrowClickedListener(this, fx_PhoneData);
		fx_PhoneArrowImage.addMouseEventHandler(arrowClickedListener);
		fx_TagArrowImage.setId(String.valueOf(2));
		arrowClickedListener = new ArrowClickedListener(this, fx_TagData);
		fx_TagArrowImage.addMouseEventHandler(arrowClickedListener);
		fx_EmailArrowImage.setId(String.valueOf(1));
		arrowClickedListener = new ArrowClickedListener(this, fx_EmailData);
		fx_EmailArrowImage.addMouseEventHandler(arrowClickedListener);

		fx_NoteArrowImage.setId("NOTE_TYPE");
		arrowClickedListener = new ArrowClickedListener(this, fx_NoteData);
		fx_NoteArrowImage.addMouseEventHandler(arrowClickedListener);
		fx_OtherArrowImage.setId(String.valueOf(3));
		arrowClickedListener = new ArrowClickedListener(this, fx_OtherData);
		fx_OtherArrowImage.addMouseEventHandler(arrowClickedListener);

		// The note title is not set here; initProfileViewer sets it per contact.
		fx_PhoneTitle.setText(ClientSingleton.getInstance().getString("profile_phones"));
		fx_EmailTitle.setText(ClientSingleton.getInstance().getString("profile_emails"));
		fx_TagTitle.setText(ClientSingleton.getInstance().getString("profile_tags"));
		fx_OtherTitle.setText(ClientSingleton.getInstance().getString("profile_other"));

		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_PhoneTitle);
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_EmailTitle);
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_TagTitle);
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_NoteTitle);
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_OtherTitle);
	}

	/**
	 * Used to keep link nodes and detail rows 10 px narrower than their containers.
	 */
	public static final int SUBTRACT_PADDING = 10;

	/**
	 * Creates a styled tag node with the given name.
	 * @param tag the tag name
	 * @return the tag node
	 */
	private javafx.scene.Node getTag(String tag) {
		// Rounded label with white text on the custom blue background; its " #tag " text is also
		// what initProfileViewer measures for row packing.
		Label label = new Label(" #" + tag + " ");
		label.setStyle("-fx-text-fill: white;-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-insets: 0 0 0 0;-fx-background-color:" + WhiteLabels.getCustomBlueColor() + ";");
		HBox.setMargin(label, new Insets(3, 3, 5, 0));
		return label;
	}

	/**
	 * Creates a pane for displaying a detail value.
	 * @param detailValue the detail value to display
	 * @return the pane containing the detail
	 */
	private Pane getDetailPane(DetailValue detailValue) {
		// The row holds an optional "label:" key (omitted for emails) followed by an inner box
		// with the value text.
		HBox textFlow = new HBox();
		VBox.setMargin(textFlow, new Insets(3, 5, 3, 0));
		Text value = new Text(detailValue.getValue());
		if (detailValue.getDetailViewType() != DetailValue.EMAILS_TYPE) {
			Text key = new Text(detailValue.getLabel() + ":");
			try {
				ClientSingleton.getInstance().setStyledTextFont(key, false, Theme.getInstance().isDarkTheme() ? "white" : "#646A7E", 12);
			} catch (Exception e) {
				e.printStackTrace();
			}
			textFlow.getChildren().add(key);
			HBox.setMargin(value, new Insets(0, 0, 0, 5));
		}
		HBox hBox = new HBox();
		// Example: a 300 px row gives the inner box a preferred width of 290 px.
		hBox.prefWidthProperty().bind(textFlow.widthProperty().subtract(SUBTRACT_PADDING));
		textFlow.getChildren().add(hBox);
		HBox.setHgrow(value, Priority.ALWAYS);
		// One-shot listener: on the first width change it sets the wrapping width and removes
		// itself, so later resizes keep that wrapping.
		hBox.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue) {
				hBox.widthProperty().removeListener(this);
				value.setWrappingWidth(newValue.intValue());
				value.maxWidth(newValue.doubleValue() - 50);
			}
		});
		hBox.getChildren().add(value);

		try {
			// The flag argument is true only for phone and email values.
			ClientSingleton.getInstance().setStyledTextFont(value, detailValue.getDetailViewType() == DetailValue.PHONE_TYPE || detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE, WhiteLabels.getCustomBlueColor(), 12);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Values of blocked contacts are never interactive; otherwise phones, emails and other
		// details whose label contains "web" get a hand cursor and a menu on press.
		if (!ClientSingleton.getInstance().isContactInfoBlocked(contactInfo) &&
				(detailValue.getDetailViewType() == DetailValue.PHONE_TYPE || detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE ||
						(detailValue.getDetailViewType() == DetailValue.OTHER_TYPE && detailValue.getLabel().toLowerCase().contains("web")))) {
			value.setOnMouseEntered(event -> value.setCursor(Cursor.HAND));
			value.setOnMouseReleased(event -> value.setCursor(Cursor.DEFAULT));
			value.setOnMousePressed(event -> {
				Text text = ((Text) event.getSource());
				// A new menu is built on each press, capped at 300 px height and at least 150 px
				// wide.
				myContextMenu = new MaxSizedContextMenu();
				myContextMenu.setMaxHeight(300);
				myContextMenu.setMinWidth(150);
				if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
					MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial");
					menuItem.setOnAction(event1 -> {
						AudioCaller.makeCall(text.getText(), false);
						hideContextMenu();
					});
					myContextMenu.getItems().add(menuItem);
					// Trunks are fetched at press time; with no client connector this is null and
					// "dial as" is not offered, as also with a single trunk.
					List trunks = ClientSingleton.getInstance().getClientConnector().map(clientConnector -> clientConnector.getTrunks(null)).orElse(null);
					if (trunks != null && trunks.size() > 1) {
						menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial_as");
						menuItem.setOnAction(event1 -> {
							AudioCaller.makeCall(text.getText(), trunks);
							hideContextMenu();
						});
						myContextMenu.getItems().add(menuItem);
					}

					menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_copy");
					menuItem.setOnAction(event1 -> {
						try {
							WindowsJNAManager.setClipboardText(text.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}
						hideContextMenu();
					});

					myContextMenu.getItems().add(menuItem);
					myContextMenu.show(textFlow, event.getScreenX(), event.getScreenY());
				} else if (detailValue.getDetailViewType() == DetailValue.OTHER_TYPE && detailValue.getLabel().toLowerCase().contains("web")) {
					MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("linkItem1");
					menuItem.setOnAction(event1 -> {
						ClientSingleton.getInstance().openWebBrowser(text.getText());
						hideContextMenu();
					});
					myContextMenu.getItems().add(menuItem);
					menuItem = ClientSingleton.getInstance().getMenuItem("linkItem2");
					menuItem.setOnAction(event1 -> {
						try {
							WindowsJNAManager.setClipboardText(text.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}
						hideContextMenu();
					});
					myContextMenu.getItems().add(menuItem);
					myContextMenu.show(textFlow, event.getScreenX(), event.getScreenY());
				} else {
					// Remaining interactive values are emails: sending posts OPEN_EMAIL_APP with
					// the address under "serviceAction".
					MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("cell_menu_email");
					menuItem.setOnAction(event1 -> {
						Map<String, Object> data = new HashMap<>();
						data.put("serviceAction", text.getText());
						ClientSingleton.getInstance().doNotify(Constants.OPEN_EMAIL_APP, data);
						hideContextMenu();
					});
					myContextMenu.getItems().add(menuItem);
					menuItem = ClientSingleton.getInstance().getMenuItem("message_menu_copy");
					menuItem.setOnAction(event1 -> {
						try {
							WindowsJNAManager.setClipboardText(text.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}
						hideContextMenu();
					});
					myContextMenu.getItems().add(menuItem);
					myContextMenu.show(textFlow, event.getScreenX(), event.getScreenY());
				}
			});
		}

		return textFlow;
	}

	/**
	 * Hides the detail context menu and clears its items when the menu button's menu is showing.
	 */
	private void hideContextMenu() {
		// Called at the end of every detail menu action.
		if (myContextMenu != null && fx_MenuImage.isShowing()) {
			myContextMenu.hide();
			myContextMenu.getItems().clear();
		}
	}


	/**
	 * Checks if this is a new contact that needs to be added.
	 * @return true if the contact is new
	 */
	private boolean isNewContact() {
		// An empty name or status 0 counts as new; a null name alone does not.
		return "".equals(contactInfo.getName()) || contactInfo.getStatus() == 0;
	}

	/**
	 * Sets the minimum and maximum width of the profile viewer to the panel width plus padding.
	 * @param defaultPanelWidth the default panel width
	 */
	public void setMaxWidth(int defaultPanelWidth) {
		// Min and max are both set, fixing the width: 300 gives 305 px.
		fx_scrollMainPane.setMaxWidth(defaultPanelWidth + 5);
		fx_scrollMainPane.setMinWidth(defaultPanelWidth + 5);
	}

	/**
	 * Initializes the observer for application-wide notifications.
	 */
	private void initObservable() {
		// Only CONTACT_DATA_UPDATED is observed.
		String[] actions = {IntentConstants.CONTACT_DATA_UPDATED};
		ClientSingleton.getInstance().addObserver(this, actions);
	}

	/**
	 * Handles notifications from the observable.
	 * @param action the action that triggered the notification
	 * @param data the data associated with the notification
	 */
	@Override
	public void onNotifiedMessage(String action, Map<String, Object> data) {
		if (action.equals(IntentConstants.CONTACT_DATA_UPDATED)) {
			// Updates apply only when both sides have a user ID and they match; others, or any
			// update before a contact is shown, are ignored.
			ContactInfo contactInfo1 = (ContactInfo) data.get("contactInfo");
			if (contactInfo1 != null && contactInfo1.getUserID() != null && this.contactInfo != null
					&& this.contactInfo.getUserID() != null
					&& this.contactInfo.getUserID().equals(contactInfo1.getUserID())) {
				// runLater queues the full rebuild on the UI thread with the new ContactInfo.
				ClientSingleton.getInstance().runLater(() -> initProfileViewer(contactInfo1));
			}
		}
	}

	/**
	 * Sets the close action for the profile viewer.
	 * @param closeAction the close action to execute
	 */
	public void setCloseAction(MyAction closeAction) {
		// Set it before initProfileViewer for the action menu to be hidden; the close button reads
		// it at click time.
		this.closeAction = closeAction;
	}
}
