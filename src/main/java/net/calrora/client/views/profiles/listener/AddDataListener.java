/*
 * Each mouse event appends a new row with a combo box and a remove button to the target pane. The
 * combo box items come from a list chosen by the current mode, and the row's width follows the
 * pane's width minus 20 pixels.
 */
package net.calrora.client.views.profiles.listener;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.views.profiles.profileedit.EditDataPane;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

public class AddDataListener implements EventHandler<MouseEvent> {

    private final Pane pane;
    /**
     * Picks which item list a click loads and whether the preselection below runs; setMode lets
     * later clicks use a different list.
     */
    private int mode;

    public AddDataListener(Pane pane) {
        this(pane, 0);
    }

    public AddDataListener(Pane pane, int mode) {
        this.pane = pane;
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void handle(MouseEvent mouseEvent) {

        EditDataPane editDataPane = new EditDataPane(true, pane);
        List<?> items = TypeConstantsRT.getContactDetailList(mode);
        editDataPane.addItemsList(items);
        editDataPane.setWithRemoveButton(true);
        editDataPane.prefWidthProperty().bind(pane.widthProperty().subtract(20));
        editDataPane.maxWidthProperty().bind(pane.widthProperty().subtract(20));

        pane.getChildren().add(editDataPane);

        // Only mode 0 preselects an entry for the new row.
        if (mode == 0) {
            editDataPane.setSelectedValue(TypeConstantsRT.detailValues[4], "");
        }

    }
}
