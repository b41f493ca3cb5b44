/*
 * An image button that opens a context menu below itself, or below a separately set anchor node,
 * each time the mouse is pressed, and hides it on the next press. The press handler runs the
 * optional show action, reads the anchor's screen bounds, calls the optional supplier, then shows
 * the menu, moved left if it would pass the screen's right edge. Items are added through several
 * overloads; those built from a title get a string id, which the remove, contains, rename and
 * add-if-absent methods then search for. onRelease drops the handler fields and empties the menu.
 */
package net.calrora.client.utils.viewers.buttoncombobox;

import java.util.List;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;

public class ContextMenuImageButton extends ImageButton {
    /**
     * Run on each press that opens the menu, before the anchor bounds are read; it is not run when
     * the press closes the menu.
     */
    private MyAction myAction;


    public ContextMenu getMyContextMenu() {
        return myContextMenu;
    }

    @Override
    public void setImagePath(String image) {
        super.setImagePath(image);

    }

    private ContextMenu myContextMenu;
    /**
     * When set, the menu is positioned from and shown on this node rather than on the button.
     */
    private Node showNode;

    public void setShowNode(Node showNode) {

        this.showNode = showNode;
    }


    /**
     * Called for its side effects each time the menu opens, after the anchor bounds are read and
     * before show; its Void result is ignored.
     */
    private Supplier<Void> supplier;

    public ContextMenuImageButton(Supplier<Void> runnable) {
        // Delegating first registers the press handler and builds the menu before the supplier is
        // stored.
        this();
        this.supplier = runnable;
    }

    public ContextMenuImageButton() {
        // Field initializers run before this constructor body, so clickedEvent already holds the
        // handler here; it fires on MOUSE_PRESSED, not on click.
        super.addMouseEventHandler(MouseEvent.MOUSE_PRESSED,clickedEvent);
        myContextMenu = new MaxSizedContextMenu();
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
        // The right-edge shift in the press handler uses the menu's max width, while setMenuWidth
        // changes only the min width.
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(200);
    }

    public void setMenuWidth(int width) {
        this.myContextMenu.setMinWidth(width);
    }

    public void clearItems() {
        if (myContextMenu != null)
            myContextMenu.getItems().clear();
    }

    public void setActionOnShowMenu(MyAction myAction) {
        this.myAction = myAction;
    }

    /**
     * Replaces any showing handler set earlier on the menu.
     */
    public void setOnShowingHandler(EventHandler<WindowEvent> windowEventEventHandler) {        this.myContextMenu.setOnShowing(windowEventEventHandler);

    }

    @Override
    public void setBackgroundColor(String s) {
        super.setBackgroundColor(s);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    public void clear() {
        if (myContextMenu != null)
            myContextMenu.getItems().clear();
    }

    public void addMenuItem(Object title, javafx.event.EventHandler<javafx.event.ActionEvent> handler) {
        addItemToMenu(title, handler, null);
    }

    public void addMenuItem(MenuItem menuItem) {
        myContextMenu.getItems().add(menuItem);
    }

    public void addItemToMenu(Object title, javafx.event.EventHandler<javafx.event.ActionEvent> handler, String color) {
        // The id defaults to the title's string form, so later lookups by title text find this
        // item.
        addItemToMenu(title, handler, color, title.toString());
    }

    public void addItemToMenu(Object title, javafx.event.EventHandler<javafx.event.ActionEvent> handler, String color, String id) {
        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title.toString(), false, color);
        menuItem.setId(id);
        menuItem.setOnAction(handler);
        myContextMenu.getItems().add(menuItem);
    }

    /**
     * Each item's id is its index in the given list as a string (the third item gets "2"), and the
     * handler parses that id back to pass along with the text of the item's Label graphic. The
     * cast expects the menu item built by getMenuItem to carry a Label graphic. The index counts
     * from this list, not from the item's position in the menu.
     */
    public void addItemsListToMenu(List<?> items, IContextMenuActionListener iContextMenuActionListener) {

        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(item.toString(), false);
            menuItem.setId(i + "");
            menuItem.setOnAction(event -> {
                MenuItem item1 = (MenuItem) event.getSource();
                Label label = (Label) item1.getGraphic();
                iContextMenuActionListener.actionPerformed(label.getText(), Integer.parseInt(item1.getId()));
            });
            myContextMenu.getItems().add(menuItem);
        }
    }

    public void hideMenu() {
        if (myContextMenu != null && myContextMenu.isShowing()) {
            myContextMenu.hide();
        }
    }

    public boolean isShowing() {
        if (myContextMenu != null)
            return myContextMenu.isShowing();
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        exitEvent = null;
        clickedEvent = null;
        if (myContextMenu != null)
            myContextMenu.getItems().clear();

    }

    private EventHandler<MouseEvent> exitEvent = event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
    /**
     * A press toggles the menu: it opens the menu when hidden and hides it when showing.
     */
    private EventHandler<MouseEvent> clickedEvent = event -> {
        if (!myContextMenu.isShowing()) {

            if (myAction != null) {
                myAction.execute();
            }
            // Screen coordinates are needed because ContextMenu.show takes screen x and y.
            Bounds pos = showNode == null ? localToScreen(this.getBoundsInLocal()) :
                    showNode.localToScreen(showNode.getBoundsInLocal());

            if (supplier != null)
                supplier.get();

            Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();

            // shift the menu left when it would run past the right edge of the screen
            double readyPoint = (pos.getMinX() + myContextMenu.getMaxWidth() + 10) > screen.getMaxX()
                    ? screen.getMaxX() - myContextMenu.getMaxWidth() - 10
                    : pos.getMinX();

            // The menu opens at the anchor's bottom edge. Example: with screen max X 1920, anchor
            // min X 1800 and menu max width 300, 1800 + 300 + 10 = 2110 exceeds 1920, so x becomes
            // 1920 − 300 − 10 = 1610.
            myContextMenu.show(showNode ==null? this : showNode, readyPoint, pos.getMaxY());
        } else
            myContextMenu.hide();
    };

    public void removeMenuItemById(String id) {
        if (myContextMenu != null) {
            // Searching from the end means that only the last item with a matching id is removed.
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem item = myContextMenu.getItems().get(i);
                if (item.getId().equals(id)) {
                    myContextMenu.getItems().remove(i);
                    return;
                }
            }
        }
    }

    public boolean containsMenuItemById(String id) {
        if (myContextMenu != null) {
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem item = myContextMenu.getItems().get(i);
                if (item.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setItemTitleById(String newTitle, String id) {
        // Unlike removal, every item with the matching id is renamed.
        for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
            MenuItem item = myContextMenu.getItems().get(i);
            if (item.getId().equals(id)) {
                item.setText(newTitle);
            }
        }
    }

    /**
     * Inserts at index only when no item already has the id; the index must be between 0 and the
     * current item count.
     */
    public void addIfAbsentMenuItemById(int index, String title, String id, javafx.event.EventHandler<javafx.event.ActionEvent> handler) {
        if (myContextMenu != null) {
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem item = myContextMenu.getItems().get(i);
                if (item.getId().equals(id)) {
                    return;
                }
            }
        }

        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title, false);
        menuItem.setId(id);
        menuItem.setOnAction(handler);
        myContextMenu.getItems().add(index, menuItem);
    }
}
