/*
 * An image button whose click toggles a MyContextMenu built lazily for the owner stage, and which
 * also shows or hides the call panes through an optional ICallPanesVisibility. Entries can be
 * queued with a title, handler and optional color before the menu exists; createMenu adds them
 * when the menu is first built, then empties the queue. The three-argument listener overload of
 * addMenuItem and the click handler build the menu on demand. The remaining item methods pass
 * straight through to the menu and need it to exist already. Hiding through hideMenu or the
 * dropDownHided callback also hides the call panes.
 */
package net.calrora.client.utils.viewers.buttoncombobox;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;

public class MenuImageButton extends ImageButton implements IMenuActionListener {

    /**
     * Stage handed to MyContextMenu.getInstance when the menu is first built.
     */
    private final Stage owner;
    private ICallPanesVisibility iCallPanesVisibility;

    public void setICallPanesVisibility(ICallPanesVisibility iCallPanesVisibility) {
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    public MyContextMenu getMyContextMenu() {
        return myContextMenu;
    }

    private MyContextMenu myContextMenu;
    /**
     * Entries waiting for the menu to be built; a non-null color picks the colored addMenuItem
     * overload.
     */
    private final List<MyPair<String, EventHandler<MouseEvent>>> itemsList = new ArrayList<>();

    private void createMenu() {

            myContextMenu = MyContextMenu.getInstance(false, owner);
            for (MyPair<String, EventHandler<MouseEvent>> s : itemsList) {
                if (s.getColor() != null)
                    addMenuItem(s.getKey(), s.getValue(), s.getColor());
                else
                    addMenuItem(s.getKey(), s.getValue());
            }
            // Emptying the queue keeps the same entries from being added again.
            itemsList.clear();
    }

    @Override
    public void setImagePath(String image) {
        super.setImagePath(image);

    }

    public MenuImageButton() {
        // Uses the client's parent window as the owner.
        this(ClientSingleton.getInstance().getParentWindow());

    }

    public MenuImageButton(Stage owner) {
        this.owner = owner;
        // Field initializers run before this constructor body, so both handlers are already
        // assigned when they are registered.
        setMouseCursor();


    }
    public void clear() {
        if (myContextMenu != null)
        myContextMenu.clear();
    }

    public void setDefaultImage() {
        this.setImagePath("buttons/menu.png");
    }

    private void setMouseCursor() {
        super.setOnMouseExitedEvent(exitEvent);
        super.setOnMouseClickedEvent(clickedEvent);

    }

    @Override
    public void setBackgroundColor(String s) {
        super.setBackgroundColor(s);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    public HBox addMenuItem(Object title, EventHandler<MouseEvent> handler) {
        // Passes this button as the listener, which resolves to the overload that builds the menu
        // if needed; actionPerformed here does nothing.
        return addMenuItem(title, handler, this);
    }

    public HBox addMenuItem(Object title, EventHandler<MouseEvent> handler, String color) {
        // Needs the menu to exist; createMenu calls this only after assigning it.
        return myContextMenu.addMenuItem(title, handler, this, color);
    }

    /**
     * createMenu runs only while the menu is null, so entries should be queued before the menu is
     * first built.
     */
    public void addMenuItemToList(String s, EventHandler<MouseEvent> eventHandler) {
        itemsList.add(new MyPair<String, EventHandler<MouseEvent>>(s, eventHandler));
    }
    public void addMenuItemToList(String s, EventHandler<MouseEvent> eventHandler, String color) {
        MyPair<String, EventHandler<MouseEvent>> stringEventHandlerMyPair = new MyPair<String, EventHandler<MouseEvent>>(s, eventHandler);
        stringEventHandlerMyPair.setColor(color);
        itemsList.add(stringEventHandlerMyPair);
    }

    public void addMenuItem(Object title, IMenuActionListener iMenuActionListener) {
        // A null mouse handler leaves the listener as the only reaction to the item.
        addMenuItem(title, null, iMenuActionListener);
    }

    @Override
    public void actionPerformed(Object o) {
    }

    public HBox addMenuItem(Object title, EventHandler<MouseEvent> handler, IMenuActionListener iMenuActionListener) {
        if (getMyContextMenu() == null) {
            createMenu();
        }
        return myContextMenu.addMenuItem(title, handler, iMenuActionListener);
    }

    public void removeMenuItem(Object o) {
        this.myContextMenu.removeMenuItem(o);
    }

    public void setMenuItemTitle(Object oldName, Object newName) {
        myContextMenu.setMenuItemTitle(oldName, newName);
    }

    public void addIfAbsentMenuItem(Object title, EventHandler<MouseEvent> handler, IMenuActionListener iMenuActionListener) {
        myContextMenu.addIfAbsentMenuItem(title, handler, iMenuActionListener);
    }

    public void addIfAbsentMenuItem(int index, HBox itemToDrop) {
        myContextMenu.addIfAbsentMenuItem(index, itemToDrop);
    }

    public void removeIfPresentMenuItem(HBox itemToDrop) {
        myContextMenu.removeIfPresentMenuItem(itemToDrop);
    }

    public boolean isShowing() {
        if (myContextMenu != null)
            return myContextMenu.isShowing();
        return false;
    }

    @Override
    public void dropDownHided() {
        if (iCallPanesVisibility != null)
            iCallPanesVisibility.setCallPanesUnVisible();

    }


    /**
     * The call panes are hidden even when the menu was not showing.
     */
    public void hideMenu() {
        if (myContextMenu != null && myContextMenu.isShowing()) {
            myContextMenu.hide();
        }
        if (iCallPanesVisibility != null)
            iCallPanesVisibility.setCallPanesUnVisible();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        exitEvent = null;
        clickedEvent = null;
        // Clears the menu's own state in addition to dropping this button's handler fields.
        if (myContextMenu != null)
            myContextMenu.onRelease();
    }

    private EventHandler<MouseEvent> exitEvent = event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
    /**
     * Builds the menu on first click, then toggles it; the call panes are made visible before the
     * menu shows and hidden before it closes.
     */
    private EventHandler<MouseEvent> clickedEvent = event -> {
        if (getMyContextMenu() == null) {
            createMenu();
        }
            if (!getMyContextMenu().isShowing()) {
                if (iCallPanesVisibility != null)
                    iCallPanesVisibility.setCallPanesVisible();
                getMyContextMenu().show(this);

            } else {
                if (iCallPanesVisibility != null)
                    iCallPanesVisibility.setCallPanesUnVisible();
                getMyContextMenu().hide();
            }
            // Consuming stops the click from reaching parent nodes.
            event.consume();
    };

    /**
     * Pairs a title with a mouse handler plus an optional color, which stays null unless setColor
     * is called.
     */
    class MyPair<T,S> extends Pair<String, EventHandler<MouseEvent>> {
        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        String color = null;

        public MyPair(String key, EventHandler<MouseEvent> value) {
            super(key, value);
        }
    }

}
