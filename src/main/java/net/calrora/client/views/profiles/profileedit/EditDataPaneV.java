/*
 * Builds an edit pane whose parts are stacked vertically by passing a centred VBox to
 * initComponents; the no-argument form has no combo box and no parent pane.
 */
package net.calrora.client.views.profiles.profileedit;

import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class EditDataPaneV extends EditDataPaneBase {

    public EditDataPaneV() {
        this(false, null);
    }

    public EditDataPaneV(boolean withComboBox, Pane parentPane) {
        super(withComboBox,parentPane);
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        initComponents(vBox);
    }
}
