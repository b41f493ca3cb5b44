/*
 * A context menu that limits its own popup content and its items' label graphics to the menu's min
 * and max sizes each time it is about to show. It tracks visibility in a flag that is set on
 * showing and cleared on hidden, readable through isMenuShowing. Callers can attach an extra
 * hidden callback.
 */
package net.calrora.client.utils.viewers.combobox;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;

public class MaxSizedContextMenu extends ContextMenu {
    private boolean isShowing = false;

    {
        addEventHandler(Menu.ON_SHOWING, e -> {
            isShowing = true;
            Node innerContent = getSkin().getNode();
            if (innerContent instanceof Region) {
                ((Region) innerContent).setMaxHeight(getMaxHeight());
                ((Region) innerContent).setMaxWidth(getMinWidth());
                ((Region) innerContent).setMinWidth(getMinWidth());
            }

            for (MenuItem menuItem : getItems()) {
                Node node = menuItem.getGraphic();
                if (node instanceof Label) {
                    Label label = (Label) node;
                    label.setMinWidth(getMinWidth());
                    // Labels get 10 px less than the menu's max width and 5 px less than its max
                    // height; a max width of 300 gives labels at most 290.
                    label.setMaxWidth(getMaxWidth() - 10);
                    label.setMaxHeight(getMaxHeight() - 5);
                }
            }
        });
        addEventHandler(Menu.ON_HIDDEN, e -> isShowing = false);
    }

    /**
     * Each call adds one more handler and none are removed, so calling this twice runs both
     * listeners on every hide.
     */
    public void setHideListener(IOnHiddenListener iOnHiddenListener) {
        addEventHandler(Menu.ON_HIDDEN, e -> {
            isShowing = false;
            iOnHiddenListener.onHidden();
        });
    }

    public boolean isMenuShowing() {
        return isShowing;
    }
}
