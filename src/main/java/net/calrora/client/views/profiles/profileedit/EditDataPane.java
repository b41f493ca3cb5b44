/*
 * Builds an edit row by passing an HBox that grows in both directions to the base class's
 * initComponents, then applies the editable flag to the text field and to the isEditable property.
 */
package net.calrora.client.views.profiles.profileedit;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditDataPane extends EditDataPaneBaseWithContextMenu {

    /**
     * Without a parent pane, the remove button cannot detach this row.
     */
    public EditDataPane() {
        this(false, null);
    }

    public EditDataPane(boolean withComboBox, Pane parentPane) {
        this(withComboBox, parentPane, true);
    }

    public EditDataPane(boolean withComboBox, Pane parentPane, boolean isEditable) {
        super(withComboBox, parentPane);
        HBox vBox = new HBox();
        HBox.setHgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setAlignment(Pos.CENTER);

        initComponents(vBox);
        
        setTextFieldEditable(isEditable);
        
        // isEditable starts true, so passing false here fires the base listener, which also clears
        // the text field.
        setIsEditable(isEditable);
    }
    
    @Override
    public void setTextFieldEditable(boolean mode) {
        super.setTextFieldEditable(mode);
    }
    
}
