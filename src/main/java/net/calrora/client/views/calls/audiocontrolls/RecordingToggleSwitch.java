/*
 * A fixed-width on/off switch for the call audio controls that passes its selected state to the
 * client's recording state.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.toogleswitch.IMyToggleSwitcher;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;

public class RecordingToggleSwitch extends MyToggleSwitch implements IMyToggleSwitcher {

    public RecordingToggleSwitch() {
        this.setMinWidth(30);
        this.setPrefWidth(30);
        HBox.setMargin(this, new Insets(0, 10, 0, 0));
        // Registers itself as the selected listener, so toggling the switch calls
        // setToggleSwitcherSelected below.
        addSelectedListener(this);
    }


    @Override
    public void setToggleSwitcherSelected(boolean isSelected) {
        ClientSingleton.getInstance().setRecordingState(isSelected);
    }
}
