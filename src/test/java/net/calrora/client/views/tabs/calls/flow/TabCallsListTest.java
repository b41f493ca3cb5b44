package net.calrora.client.views.tabs.calls.flow;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.carol;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.lastCall;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The list of the Calls tab: calls grouped by day under the all/missed header. */
@ExtendWith(CallParties.class)
class TabCallsListTest {

    @Test
    void theMissedFilterKeepsOnlyUnansweredCallsOnceTheyWereSeen() throws Exception {
        connect(bob, "102");
        AudioCaller.dropCall(line(alice, 3));
        waitFor(() -> lastCall(alice, "bob") != null);
        carol.makeCall("101");
        carol.dropCall(line(carol, 1));
        waitFor(() -> lastCall(alice, "carol") != null && lastCall(alice, "carol").getCallCauseCode() == 19);
        assertEquals(12, lastCall(alice, "carol").getStatus());
        alice.clearMissedCallsIndication();
        waitFor(() -> lastCall(alice, "carol").getStatus() == 5);

        CallSessionHeader header = new CallSessionHeader();
        header.setCollapse(true);
        List<SessionInfo> missed = UpdateLists.updateCallsList(header);
        assertTrue(missed.get(0) == header && missed.get(1) instanceof CallDateHandler);
        assertEquals(List.of("carol"), missed.stream().filter(s -> s instanceof CallHandler)
                .map(s -> s.getParties().get(0).getUserID()).toList());

        header.setCollapse(false);
        List<SessionInfo> all = UpdateLists.updateCallsList(header);
        assertEquals(List.of("carol", "bob"), all.stream().filter(s -> s instanceof CallHandler)
                .map(s -> s.getParties().get(0).getUserID()).toList());
        assertEquals(2, ((CallDateHandler) all.get(1)).getCallsCount());
    }

    @Test
    void aCallAliceTransferredOrParkedReadsFromAndToInTheRowOfWhoeverTookIt() throws Exception {
        // carol takes the call with bob that alice hands on: transferred to her, then parked and picked up
        for (String to : List.of("103", "701")) {
            MessageInfo before = lastCall(carol, "bob");
            AudioCaller.transferCall(to, connect(bob, "102"));
            if (to.equals("103")) carol.answerCall(line(carol, 2), false);
            else {
                waitFor(() -> alice.getContact("slot701").getState() == 8);
                carol.makeCall("701");
            }
            carol.dropCall(line(carol, 3));
            waitFor(() -> lastCall(carol, "bob") != before);
            // carol's row in her Calls tab, as CallCellView titles it
            SessionInfo withBob = carol.getSession(carol.getContact("bob"));
            assertEquals("From: 102 To: 103", ClientSingleton.getInstance().getCallTitle(withBob.toString(), withBob.getLastCall()));
        }
    }
}
