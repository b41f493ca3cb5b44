package net.calrora.client.utils.viewers.trunksmenu;

import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.keypad.MakeCallWithTrunk;

/** The trunk chooser the dial pad shows before a call. */
@ExtendWith(SignedInApp.class)
class MyTrunksMenuTest {

    @Test
    void cancellingTheTrunkChoiceKeepsTheRememberedTrunk() throws Exception {
        ClientSingleton app = ClientSingleton.getInstance();
        app.setProperty("keySavedKeyboardTrunk", "Main line");
        HeadlessFx.run(() -> MakeCallWithTrunk.getInstance().setTextFieldWithSearch(new TextFieldWithSearch()).makeCall());
        String cancel = app.getString("cancel");
        MyLabelButton[] button = new MyLabelButton[1];
        waitFor(() -> (button[0] = SignedInApp.shown(MyLabelButton.class,
                b -> cancel.equals(b.getButtonLabelText()) && inTrunksMenu(b))) != null);
        HeadlessFx.run(() -> Event.fireEvent(button[0], new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
        assertEquals("Main line", app.getStringProperty("keySavedKeyboardTrunk").orElse(""));
    }

    private static boolean inTrunksMenu(MyLabelButton button) {
        for (Parent p = button.getParent(); p != null; p = p.getParent()) {
            if (p instanceof MyTrunksMenu) return true;
        }
        return false;
    }
}
