/*
 * Skin identical to the default JavaFX ListView skin, plus a helper that casts any object to it
 * unchecked.
 */
package net.calrora.client.utils.listview;

import javafx.scene.control.ListView;
import javafx.scene.control.skin.ListViewSkin;

public class UpdateableListViewSkin<T> extends ListViewSkin<T> {

    public UpdateableListViewSkin(ListView<T> listView) {
        super(listView);
    }

    static <T> UpdateableListViewSkin<T> cast(Object obj) {
        return (UpdateableListViewSkin<T>) obj;
    }

}
