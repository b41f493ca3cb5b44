/*
 * Shows a searchable contact list in a popup window, built with chained setters and then opened
 * with show(). build() puts together a BorderPane with a header, the contact list and an optional
 * footer, and fills the list from the base class or from a supplier. Calls must run in order:
 * setters, then build(), then show(). show() reads rootPane and header, which build() assigns.
 * When a contact is selected, this class applies single-touch mode, passes the event on to an
 * outside listener and updates the footer buttons. Hiding goes through hide(), which the close
 * handler, footer buttons and base class (via IHideStage) all call.
 */
package net.calrora.client.views.contactslist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.profiles.contactpane.IContactSelected;

import smile.cti.client.ContactInfo;

public class ContactsMultiColumnList extends ScrolledContactInfosListWithServices implements IContactSelected, IHideStage {
    private IContactSelected iContactSelected;
    /**
     * The default close handler hides the popup; build() passes it to the header, so a replacement
     * set after build() is never used.
     */
    private EventHandler<MouseEvent> onCloseEvent = event -> hide();
    private boolean singleTouchSelection = false;
    private ICallPanesVisibility iCallPanesVisibility;
    private BorderPane rootPane;
    private final boolean isAddToOpenedPopupList;
    private boolean isAlwaysOnTop;

    private Pane header;
    private HBox footer;

    /**
     * Registers itself with the base class as its selection listener and hide target, so
     * base-class events come back through contactSelected() and hideStage().
     */
    private ContactsMultiColumnList(List<ContactInfo> excludeContacts, boolean isAddToOpenedPopupList) {
        super(excludeContacts);
        super.setIChildContactSelected(this);
        super.setIHideStage(this);
        this.isAddToOpenedPopupList = isAddToOpenedPopupList;
    }

    private ContactsMultiColumnList(boolean isAddToOpenedPopupList) {
        super(new ArrayList<>());
        super.setIChildContactSelected(this);
        super.setIHideStage(this);
        this.isAddToOpenedPopupList = isAddToOpenedPopupList;
    }

    public static ContactsMultiColumnList getInstance(List<ContactInfo> excludeContacts) {
        return getInstance(excludeContacts, false);
    }

    /**
     * Each call creates a new, separate instance; nothing is cached. The one-argument overloads
     * pass false or an empty exclusion list.
     */
    public static ContactsMultiColumnList getInstance(List<ContactInfo> excludeContacts,
                                                      boolean isAddToOpenedPopupList) {
        return new ContactsMultiColumnList(excludeContacts, isAddToOpenedPopupList);
    }

    public static ContactsMultiColumnList getInstance(boolean isAddToOpenedPopupList) {
        return new ContactsMultiColumnList(isAddToOpenedPopupList);
    }

    public ContactsMultiColumnList setListTitle(String title) {
        setTitle(title);
        return this;
    }

    public ContactsMultiColumnList setMustBeSelectedList(List<ContactInfo> list) {
        super.setSelectedList(list);
        return this;
    }

    public ContactsMultiColumnList setFooter(HBox footer) {
        this.footer = footer;
        return this;
    }

    public void setIContactSelected(IContactSelected iContactSelected) {
        this.iContactSelected = iContactSelected;
    }

    public void setOnCloseEvent(EventHandler<MouseEvent> onCloseEvent) {
        this.onCloseEvent = onCloseEvent;
    }

    public void setICallPanesVisibility(ICallPanesVisibility iCallPanesVisibility) {
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    public ContactsMultiColumnList build() {
        return build(null);
    }

    /**
     * A null supplier fills the lists from the base class's default source. A non-null supplier is
     * handed to the base class before filling.
     */
    public ContactsMultiColumnList build(Supplier<List<ContactInfo>> listSupplier) {
        header = getHeaderLine(onCloseEvent);
        if(listSupplier == null)
            populateLists();
        else {
            setListSupplier(listSupplier);
            populateLists();
        }
        rootPane = getRootPane();
        header.prefWidthProperty().bind(rootPane.widthProperty());
        StackPane mainBox = initComponents();
        // The list is 10 pixels narrower than the root pane, so it never reaches the pane's full
        // width.
        mainBox.prefWidthProperty().bind(rootPane.widthProperty().subtract(10));
        super.bindPane(rootPane);
        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        // The extra bottom and left margin is only added when selection labels are shown.
        if(isShowSelectLabels())
            BorderPane.setMargin(mainBox, new Insets(0, 0, 15, 8));

        // The footer shown is the one set by setFooter(), else the one getFooter() returns, and it is attached only when non-null.
        if(footer == null)
            footer = getFooter();
        if(footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
        }
        // This listener only logs each new list height and changes no layout.
        mainBox.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                ClientSingleton.toLog(getClass().getSimpleName(), "mainBox.heightProperty() " + newValue);
            }
        });

        return this;
    }

    public void show() {
        show(null);
    }

    /**
     * onShow() is queued through ClientSingleton's runLater instead of running in the caller.
     */
    public void show(Stage parent) {
        ClientSingleton.getInstance().runLater(() -> onShow(parent));
    }
    private void onShow(Stage parent) {
        Stage primaryStage = null;
        // Chooses the owner stage. The opened-popup list option takes the client's parent window,
        // even if a parent is passed. Otherwise the given parent is used, or, if there is none, a
        // new stage.
        if(isAddToOpenedPopupList)
            primaryStage = ClientSingleton.getInstance().getParentWindow();
        else if(parent != null) {
            primaryStage = parent;
        }
        else {
            // The fallback owner is a zero-size, fully transparent utility stage. It is only shown
            // on Windows.
            primaryStage = new Stage();
            primaryStage.initModality(Modality.NONE);
            primaryStage.initStyle(StageStyle.UTILITY);
            primaryStage.setOpacity(0.0);
            primaryStage.setHeight(0.0);
            primaryStage.setWidth(0.0);
            if(ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
                primaryStage.show();
        }
        super.setOwner(primaryStage);
        // myPopupWindow belongs to the base class. Dragging is tied to the header built in
        // build().
        myPopupWindow = MyPopupWindow.getNewInstance(rootPane, primaryStage).initMotionListeners(header);

        // The selection arrow adds 25 pixels to the width limit. For example, a max pane width of
        // 300 becomes 325 with the arrow and stays 300 without it.
        rootPane.setMaxWidth(getMaxPaneWidth() + (isSelectWithArrow() ? 25 : 0));
        if(isAddToOpenedPopupList)
            ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        if(isAlwaysOnTop)
            myPopupWindow.setAlwaysOnTop(true);
        myPopupWindow.showInCenter();
    }

    public void hide() {
        // Call panes are hidden and onClose() runs only when the base class reports that its
        // window was hidden.
        if(super.hideWindow()) {
            if(iCallPanesVisibility != null)
                iCallPanesVisibility.setCallPanesUnVisible();
            super.onClose();
        }
    }

    public Pane getView() {
        return rootPane;
    }

    private BorderPane getRootPane() {
        setTitle(CallNotificationPane.APP_TITLE_POP_UP_WINDOW);
        BorderPane vBox = new BorderPane();
        vBox.setPadding(new Insets(20, 15, 20, 15));
        vBox.setStyle("-fx-background-color: white;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-insets: 4 4 4 4; " +
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");
        return vBox;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        isAlwaysOnTop = alwaysOnTop;
    }

    public void setSingleTouchSelection(boolean singleTouchSelection) {
        this.singleTouchSelection = singleTouchSelection;
    }

    @Override
    public void contactSelected(ContactInfo contactInfo, boolean isSelected, MouseEvent eventHandler) {
        // In single-touch mode, setUnSelectContacts is called with a newly selected contact before
        // any listener hears of it. Deselection skips this step.
        if(singleTouchSelection && isSelected)
            setUnSelectContacts(contactInfo);
        if(iContactSelected != null)
            iContactSelected.contactSelected(contactInfo, isSelected, eventHandler);
        // Every footer button shows its selected background while at least one id is selected and
        // loses it when none are.
        if(isWithButtonSelection()) {
            boolean hasSelection = !getSelectedIds().isEmpty();
            for(MyLabelButton button : getButtons())
                button.setSelectedBackground(hasSelection);
        }
    }

    public MyLabelButton addButton(String buttonTitle, EventHandler<MouseEvent> event) {
        return addButton(buttonTitle, event, true);
    }

    /**
     * With withHide true, each click also hides the popup. This handler is added on top of the
     * given event, not in its place.
     */
    public MyLabelButton addButton(String buttonTitle, EventHandler<MouseEvent> event, boolean withHide) {
        MyLabelButton myLabelButton = addButtonToFooter(buttonTitle, event);
        if(withHide)
            myLabelButton.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> hide());
        return myLabelButton;
    }

    @Override
    public void hideStage() {
        hide();
    }

    @Override
    public void setWithServices(boolean withServices) {
        super.setWithServices(withServices);
    }

    /**
     * Refreshes the list by running a search with an empty query.
     */
    public void updateList() {
        searchContact("");
    }
}
