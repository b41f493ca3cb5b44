/*
 * Provides a toggle switch that flips a call line between hold and active when pressed. The press
 * handler hands the work to TimerExecutor, which logs and then chooses the AudioCaller action from
 * the line's current state. onRelease detaches the handler.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.toogleswitch.SimpleToggleSwitch;

import smile.cti.client.LineInfo;

public class HoldToggleSwitch extends SimpleToggleSwitch {
    private final LineInfo lineInfo;
    /**
     * Kept in a field so onRelease can remove the exact instance that the constructor registered.
     */
    private final EventHandler<MouseEvent> mouseEventHandler = event -> onHold();

    public void onHold() {
        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setToggleSwitcherSelected " + isSelected() + " lineInfo.getState()=" + lineInfo.getState());
            // State 4 makes the line active again; any other state puts it on hold.
            if (lineInfo.getState() == 4) {
                AudioCaller.setActiveLine(lineInfo);
            } else {
                AudioCaller.setHoldLine(lineInfo);
            }
        });
    }

    public HoldToggleSwitch(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        setMinWidth(30.0);
        setPrefWidth(30.0);
        HBox.setMargin(this, new Insets(0.0, 10.0, 0.0, 0.0));
        addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
    }

    @Override
    public void onRelease() {
        // Removing the handler stops later presses from changing the line after release.
        super.onRelease();
        removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
    }
}
