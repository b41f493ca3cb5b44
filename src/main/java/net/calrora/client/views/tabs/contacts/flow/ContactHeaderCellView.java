/*
 * Builds one header row of the contacts list: a title label inside a growing inner box, plus
 * controls chosen by the header's type and collapse state. Group-type headers get a back arrow or
 * a chevron. The contacts header gets a back arrow and a menu. Every other type gets an arrow
 * whose debounced clicks toggle collapse. All actions go through IContactsTabActions to add or
 * remove cells, switch the group header or enter multiselect mode. The handlers read the current
 * contactInfoHeader field when they run. Listeners set here are released by dispose().
 */
package net.calrora.client.views.tabs.contacts.flow;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.contactsgroup.createeditgroup.ContactsGroupCreatorEditor;
import net.calrora.client.views.settings.SettingUtil;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.IContactsTabActions;

import smile.cti.client.ClientConnector;

public class ContactHeaderCellView extends HBox {
    private final IContactsTabActions iTabActions;
    /**
     * Subscription of the debounced click pipeline; it is only set for collapsible headers and
     * stays null otherwise.
     */
    private Disposable disposableSpellMouseHandler;

    private Label fx_lbTitle;
    private ImageButton imageButton;
    private HBox hBox;
    private ContactInfoHeader contactInfoHeader;

    /**
     * These public overrides of Region's sizing hooks return fixed sizes and ignore their
     * argument. A prefWidth bound from outside takes precedence over computePrefWidth.
     */
    public double computeMinWidth(double height) {
        return 280;
    }

    public double computePrefWidth(double height) {
        return 280;
    }

    public double computePrefHeight(double height) {
        return 32;
    }

    /**
     * Both fields must be set before initComponents, because it and the build methods read them. A
     * null header fails at the first toString call.
     */
    public ContactHeaderCellView(IContactsTabActions iTabActions, ContactInfoHeader contactInfoHeader) {
        this.contactInfoHeader = contactInfoHeader;
        this.iTabActions = iTabActions;
        setStyle("-fx-background-color: transparent;");
        setPadding(new Insets(0,0,0,5));
        initComponents();
    }

    /**
     * Only the header reference and title text change; buttons and menus stay as they were built
     * for the previous header's type and collapse state. Handlers read the field when fired, so
     * they act on the new header.
     */
    public void bind(ContactInfoHeader contactInfoHeader) {
        this.contactInfoHeader = contactInfoHeader;
        fx_lbTitle.setText(contactInfoHeader.toString());
    }

    public ContactInfoHeader getContactInfoHeader() {
        return contactInfoHeader;
    }

    private void initComponents() {
        setAlignment(Pos.CENTER_LEFT);
        hBox = new HBox();
        hBox.prefHeight(22.0);
        HBox.setMargin(hBox, new Insets(0,10,0,0));

        hBox.setAlignment(Pos.CENTER_LEFT);
        fx_lbTitle = new Label(contactInfoHeader.toString());
        fx_lbTitle.prefHeight(40.0);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbTitle);
        fx_lbTitle.setStyle("-fx-font-size: "+14+ Theme.getFontResolution());
        // The inner box takes all spare width, which pushes buttons appended after it (menu,
        // chevron) to the right edge.
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.getChildren().add(fx_lbTitle);
        getChildren().add(hBox);

        // Types SERVICES, GROUP and FAVORITES_EXT get the group layout, CONTACTS gets its own, and
        // any other type gets the collapsible arrow layout.
        int type = contactInfoHeader.getType();
        if (isGroupType(type)) buildGroupHeader();
        else if (type==ContactInfoHeader.CONTACTS) buildContactsHeader();
        else buildCollapsibleHeader();
        ClientSingleton.getInstance().setMouseCursor(hBox);
        ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);
    }

    /**
     * When expanded, the back arrow is inserted at index 0 before the title and presses on it, the
     * title or the inner box hide the group, and a menu is appended. When collapsed, a chevron is
     * appended after the title, presses show the group, and there is no menu.
     */
    private void buildGroupHeader() {
        if (!contactInfoHeader.isCollapse()) {
            createBackButton("other/arrow_back.png", getHideGroupHandler());
            fx_lbTitle.setOnMousePressed(getHideGroupHandler());
            hBox.setOnMousePressed(getHideGroupHandler());
            getChildren().add(0,imageButton);
            addMenuButton();
        } else {
            createBackButton("other/dark_chevron_right.png", getShowGroupHandler());
            fx_lbTitle.setOnMousePressed(getShowGroupHandler());
            hBox.setOnMousePressed(getShowGroupHandler());
            getChildren().add(imageButton);
        }
    }

    /**
     * Unlike group headers, neither the title nor the inner box gets a press handler here. The
     * menu is added in both states.
     */
    private void buildContactsHeader() {
        if (!contactInfoHeader.isCollapse()) {
            createBackButton("other/arrow_back.png", getHideGroupHandler());
            getChildren().add(0,imageButton);
            addMenuButton();
        } else {
            addMenuButton();
        }
    }

    /**
     * The arrow, the title and the inner box all feed one subject. A click on the title also
     * bubbles to the inner box, so it emits twice within milliseconds; the 200 ms debounce turns
     * that pair into a single toggle.
     */
    private void buildCollapsibleHeader() {
        final ArrowImageButton fx_ivArrow = new ArrowImageButton(!contactInfoHeader.isCollapse());
        fx_ivArrow.setSize(22,22);
        fx_ivArrow.setBackgroundColor("transparent");
        getChildren().add(fx_ivArrow);
        PublishSubject<MouseEvent> mouseEventPublishSubject = PublishSubject.create();

        // debounce emits off the FX thread, so observeOn moves work to the JavaFX thread before
        // cells or the arrow are touched.
        disposableSpellMouseHandler = mouseEventPublishSubject
                .debounce(200L, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .flatMap((Function<MouseEvent, ObservableSource<Boolean>>) mouseEvent -> {
                    contactInfoHeader.setCollapse();
                    ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoHeader "+contactInfoHeader+" isCollapse="+contactInfoHeader.isCollapse());
                    // The collapse value read after setCollapse() decides the action: collapsed
                    // removes this header's cells, expanded adds them. The value is then passed
                    // on, so the arrow gets 1 when collapsed and 0 otherwise.
                    if (contactInfoHeader.isCollapse()) iTabActions.removeCells(contactInfoHeader);
                    else
                        iTabActions.addCells(contactInfoHeader);
                    return Observable.just(contactInfoHeader.isCollapse());
                })
                .subscribe(isCollapsed -> fx_ivArrow.makeClick(isCollapsed ? 1 : 0));
        ClientSingleton.getInstance().setMouseCursor(fx_ivArrow);
        JavaFxObservable.eventsOf(fx_ivArrow, MouseEvent.MOUSE_CLICKED)
                .subscribe(mouseEventPublishSubject);
        JavaFxObservable.eventsOf(fx_lbTitle, MouseEvent.MOUSE_CLICKED)
                .subscribe(mouseEventPublishSubject);
        JavaFxObservable.eventsOf(hBox, MouseEvent.MOUSE_CLICKED)
                .subscribe(mouseEventPublishSubject);
    }

    /**
     * Appended last, with 10 px margins on both sides, so it sits at the far right after the
     * growing inner box.
     */
    private void addMenuButton() {
        MenuImageButton fx_ivMenu = new MenuImageButton();
        fx_ivMenu.setBackgroundColor("transparent");
        fx_ivMenu.setSize(14,22);
        ClientSingleton.getInstance().setImageToImageView(fx_ivMenu, "buttons/dot_menu.png");
        buildMenu(fx_ivMenu);
        HBox.setMargin(fx_ivMenu, new Insets(0,10,0,10));
        getChildren().add(fx_ivMenu);
    }

    /**
     * Group types only reach here when expanded, so only CONTACTS and expanded group headers get a
     * menu.
     */
    private void buildMenu(MenuImageButton fx_ivMenu) {
        if (contactInfoHeader.getType()==ContactInfoHeader.CONTACTS) buildContactsMenu(fx_ivMenu);
        else buildGroupMenu(fx_ivMenu);
    }

    /**
     * A collapsed contacts header offers new group, select contacts and import; an expanded one
     * offers only select contacts.
     */
    private void buildContactsMenu(MenuImageButton fx_ivMenu) {
        if (contactInfoHeader.isCollapse()){
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("group_new_group"), event -> {
                new ContactsGroupCreatorEditor().show();
                fx_ivMenu.hideMenu();
            });
        }
        fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("group_select_contacts"), event -> {
            // The header is expanded and its cells added first. Multiselect mode is then switched
            // on 500 ms later on the GUI thread, not inside this handler.
            contactInfoHeader.setCollapse(false);
            iTabActions.addCells(contactInfoHeader);
            fx_ivMenu.hideMenu();


           TimerExecutor.getInstance().setMyAction(()->iTabActions.setMultiselectMode()).startWithDelayInGUIThread(500);
        });
        if (contactInfoHeader.isCollapse()){
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("contacts_import"), event -> {
                fx_ivMenu.hideMenu();
                // The first callback does nothing. The second receives the imported contacts and
                // opens a new group editor filled with them.
                SettingUtil.getInstance().importContacts(()->{}, allContacts -> {
                    new ContactsGroupCreatorEditor(allContacts).show();
                });
            });
        }
    }

    /**
     * Edit and select appear for every group type. Import and delete are added only for GROUP, not
     * for SERVICES or FAVORITES_EXT.
     */
    private void buildGroupMenu(MenuImageButton fx_ivMenu) {
        fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("group_edit_group"), event -> {
            new ContactsGroupCreatorEditor(contactInfoHeader.toString()).show();
            fx_ivMenu.hideMenu();
        });
        fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("group_select_contacts"), event -> {
            iTabActions.setMultiselectMode();
            fx_ivMenu.hideMenu();
        });
        if (contactInfoHeader.getType()== ContactInfoHeader.GROUP) {
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("contacts_import"), event -> {
                fx_ivMenu.hideMenu();
                SettingUtil.getInstance().importContacts(()->{}, allContacts -> {
                    new ContactsGroupCreatorEditor(contactInfoHeader.toString(), allContacts).show();
                });
            });
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("contacts_delete_group"), event -> {
                // Without a client connector no alert is shown. The menu is hidden either way, and
                // deleteGroup runs only from the alert's confirm action.
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    ClientSingleton.getInstance().showAlert(
                            ClientSingleton.getInstance().getString("chat_delete_group"),
                            ClientSingleton.getInstance().getString("delete"),
                            mouseEvent -> deleteGroup(clientConnector));
                });
                fx_ivMenu.hideMenu();
            },"#e65d5d");
        }
    }

    /**
     * Runs on the thread pool. The list id is looked up by the header's display text and then
     * deleted. Because the loading pane is removed after the try/catch, it goes away whether or
     * not the lookup or deletion threw.
     */
    private void deleteGroup(ClientConnector clientConnector) {
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_delete_message"));
            try {
                String name = contactInfoHeader.toString();
                String contactListId = clientConnector.getContactListId(name);
                clientConnector.deleteContactList(contactListId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.getInstance().removeLoadingPane();
        });
    }

    private EventHandler<MouseEvent> getHideGroupHandler() {
        return event -> {
            //mean hiding group of contacts and back to menu selection
            iTabActions.removeMultiSelectionMode();
            // Group types are marked collapsed, while CONTACTS is marked expanded. Either way this
            // header's cells are then removed.
            contactInfoHeader.setCollapse(contactInfoHeader.getType() != ContactInfoHeader.CONTACTS);
            iTabActions.removeCells(contactInfoHeader);
        };
    }

    private EventHandler<MouseEvent> getShowGroupHandler() {
        return event -> {
            // Only SERVICES shows a loading pane, with 7_000 passed as its limit. Other types
            // switch without one.
            if (contactInfoHeader.getType()==ContactInfoHeader.SERVICES) {
                String loading = ClientSingleton.getInstance().getString("loading")+"...";
                ClientSingleton.getInstance().addLoadingPane(loading,7_000);
            }
            // The header is marked expanded and handed to setGroupHeader after a 300 ms delay.
            // This uses startWithDelay, not the GUI-thread variant used by the contacts menu.
            TimerExecutor.getInstance().setMyAction(()->{
                contactInfoHeader.setCollapse(false);
                iTabActions.setGroupHeader(contactInfoHeader);
            }).startWithDelay(300);
        };
    }

    private boolean isGroupType(int type) {
        return type==ContactInfoHeader.SERVICES||
                type==ContactInfoHeader.GROUP||
                type==ContactInfoHeader.FAVORITES_EXT;
    }

    /**
     * Stores the button in the imageButton field; the build methods insert it and dispose() clears
     * its handler.
     */
    private void createBackButton(String resource, EventHandler<MouseEvent> groupContactsHandler) {
        imageButton = new ImageButton();
        imageButton.setBackgroundColor("transparent");
        imageButton.setSize(20,22);
        imageButton.setImagePath(resource);
        ClientSingleton.getInstance().setMouseCursor(imageButton);
        imageButton.setOnMousePressed(groupContactsHandler);
    }

    /**
     * The null checks let this run for every layout: imageButton is never created for collapsible
     * or collapsed contacts headers, and the subscription exists only for collapsible ones.
     */
    public  void dispose() {
        if (imageButton != null) imageButton.setOnMousePressed(null);
        if (fx_lbTitle != null) fx_lbTitle.setOnMousePressed(null);
        if (hBox != null) hBox.setOnMousePressed(null);
        if (disposableSpellMouseHandler != null) disposableSpellMouseHandler.dispose();
    }

    /**
     * Rereads the header's text, for when the header's toString result has changed without a new
     * bind.
     */
    public void setTitle(){
        fx_lbTitle.setText(contactInfoHeader.toString());
    }
}
