package net.calrora.client.connector.utils;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.carol;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.pickUp;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;


import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/** Call jobs that rest on what the PBX reports: conferences started from a chat, parked calls, a second device. */
@ExtendWith(CallParties.class)
class ServerCallJobsTest {

    @AfterEach
    void hangUpAll() throws Exception {
        CallParties.hangUpAll();
    }

    @Test
    void aConferenceStartedFromAGroupChatShowsInTheGroupAndItsMembers() throws Exception {
        SessionInfo team = alice.createSession(List.of(alice.getContact("bob"), alice.getContact("carol")), "Team");
        AudioCaller.makeCall(team, false);
        bob.answerCall(line(bob, 2), false);
        carol.answerCall(line(carol, 2), false);
        // what GroupProfileViewController reads for its add to / drop from the conference items
        ContactInfo member = alice.getContact("bob");
        waitFor(() -> team.getConferenceState() > 0 && member.getConferenceState() > 0 && member.getState() >= 6 && member.getState() <= 8);
        assertEquals(3, team.getStatus());
        CallParties.hangUpAll();
        waitFor(() -> team.getConferenceState() == 0 && member.getConferenceState() == 0 && member.getState() == 1);
    }

    @Test
    void aCallParkedAfterAConferenceIsPickedUpAsAnActiveLine() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.joinToConference(toCarol);
        waitFor(() -> toBob.isConference() && toCarol.isConference());
        AudioCaller.dropCall(toCarol);
        AudioCaller.transferCall("701", toBob);
        ContactInfo slot = alice.getContact("slot701");
        waitFor(() -> slot.getState() == 8 && toBob.getState() == 0);
        pickUp(slot);
        // connected (3), not in a conference (5): the line panes list it
        assertFalse(line(alice, 3).isConference());
    }

    @Test
    void everyLineOfAThreePartyConferenceListsAllItsPartiesAndEachIsDropped() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.joinToConference(toCarol);
        ContactInfo b = alice.getContact("bob"), c = alice.getContact("carol");
        LineInfo bobLine = line(bob, 5);
        // what CallConferenceController.makeParticipateList lists (with You): the line's own party first
        waitFor(() -> List.copyOf(toBob.getContacts()).equals(List.of(b, c)) && List.copyOf(toCarol.getContacts()).equals(List.of(c, b))
                && List.copyOf(bobLine.getContacts()).equals(List.of(bob.getContact("alice"), bob.getContact("carol"))));
        // as the control's "Drop from call" does: carol is dropped through the first line listing her, bob's
        alice.dropFromConference(c);
        waitFor(() -> toCarol.getState() == 0 && List.copyOf(toBob.getContacts()).equals(List.of(b)) && bobLine.getContacts().size() == 1);
        alice.dropFromConference(b);
        waitFor(() -> toBob.getState() == 0 && bobLine.getState() == 0);
    }

    @Test
    void anotherSignInOfTheSameUserIsTheConnectedDeviceUntilItSignsOut() throws Exception {
        assertNull(alice.getConnectedDeviceInfo());
        ClientConnector deskPhone = ClientConnector.getInstance("pbxtest-desk", "");
        deskPhone.setServerAddress("demo.softphone.example");
        deskPhone.setDeviceInfo("Desk phone");
        deskPhone.signIn("alice", "alice101".toCharArray(), null, false);
        waitFor(() -> "Desk phone".equals(alice.getConnectedDeviceInfo()));
        deskPhone.onExit(true);
        waitFor(() -> alice.getConnectedDeviceInfo() == null);
    }
}
