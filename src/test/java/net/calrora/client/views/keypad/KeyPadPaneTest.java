package net.calrora.client.views.keypad;

import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.waitFor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.utils.CallParties;

import smile.cti.client.LineInfo;

/** The dial pad during a call: what is typed goes to the server as DTMF digits. */
@ExtendWith(CallParties.class)
class KeyPadPaneTest {

    @AfterAll
    static void stop() throws Exception {
        CallParties.hangUpAll();
    }

    @Test
    void digitsTypedDuringACallReachTheServerOneByOne() throws Exception {
        connect(bob, "102");
        KeyPadPane pad = HeadlessFx.call(() -> new KeyPadPane(false, false));
        pad.onLastDigitReceived("12");
        pad.onLastDigitReceived("12a");
        pad.onLastDigitReceived("12a#");
        LineInfo bobLine = line(bob, 3);
        waitFor(() -> bobLine.getDescription().equals("DTMF 2#"));
    }
}
