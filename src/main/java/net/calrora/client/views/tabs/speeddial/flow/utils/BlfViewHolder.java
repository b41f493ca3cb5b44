/*
 * Contact tile that adds a BLF toggle pill above the name label and sets its starting state from
 * the contact's state.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import smile.cti.client.ContactInfo;

public class BlfViewHolder extends BaseViewHolder {

    private final BLFTogglePane blfTogglePane;

    public BlfViewHolder(ContactInfo contactInfo) {
        super(contactInfo);
        blfTogglePane = new BLFTogglePane();
        VBox.setMargin(blfTogglePane, new Insets(5, 10, 5, 10));
        getChildren().add(0, blfTogglePane);
        setBLFState(contactInfo.getState());
        setPadding(new Insets(5, 0, 0, 0));

    }

    /**
     * Forwards the raw state code to the toggle, which maps it to n/a, off or on.
     */
    public void setBLFState(int state) {
        blfTogglePane.setBLFState(state);
    }

}
