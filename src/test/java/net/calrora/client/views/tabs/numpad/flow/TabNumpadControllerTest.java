package net.calrora.client.views.tabs.numpad.flow;

import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.CallParties;

/** The dial pad tab during a call asks for the digits to send, not for a number to dial. */
@ExtendWith(CallParties.class)
class TabNumpadControllerTest {

    @AfterAll
    static void stop() throws Exception {
        CallParties.hangUpAll();
    }

    @Test
    void duringACallTheDialPadAsksForDigits() throws Exception {
        connect(bob, "102");
        String prompt = HeadlessFx.call(() -> {
            TabNumpadController numpad = new TabNumpadController(null);
            numpad.setNumpadMode();
            return ((TextField) numpad.lookup(".text-field")).getPromptText();
        });
        assertEquals(ClientSingleton.getInstance().getString("enter_digit"), prompt);
    }
}
