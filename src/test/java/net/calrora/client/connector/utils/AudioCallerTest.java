package net.calrora.client.connector.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.carol;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.has;
import static net.calrora.client.connector.utils.CallParties.lastCall;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.pickUp;
import static net.calrora.client.connector.utils.CallParties.waitFor;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;
import net.calrora.client.views.tabs.searchwithtextflow.search.views.SearchContactInfoCellView;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

/**
 * Calls between users of the stand-in PBX: the app is signed in as alice through ClientSingleton, bob and carol are
 * second clients. Each test places its calls through the app's own classes and checks what both sides see.
 */
@ExtendWith(CallParties.class)
class AudioCallerTest {

    @AfterEach
    void hangUpAll() throws Exception {
        CallParties.hangUpAll();
    }

    // ---- one test a job

    @Test
    void aCallDialledAsATrunkRingsTheCalleeWithThatNumber() throws Exception {
        AudioCaller.makeCall("102", "Main line");
        LineInfo bobLine = line(bob, 2);
        LineInfo aliceLine = line(alice, 1);
        assertEquals("Alice Archer", bobLine.getPartyName());
        assertEquals("5550100", bobLine.getCalledName());
        assertEquals("Main line", AudioCaller.getOutboundTrunk());
        assertTrue(AudioCaller.getTrunkLabel(aliceLine).endsWith(" Main line"));
    }

    @Test
    void anOutsideNumberRingsThroughTheFirstTrunkUntilHungUpAndIsInTheCallHistory() throws Exception {
        AudioCaller.makeCall("5551234", false);
        LineInfo out = line(alice, 1);
        assertEquals("5551234", out.getPartyNumber());
        assertTrue(AudioCaller.getTrunkLabel(out).endsWith(" Main line"));
        AudioCaller.dropCall(out);
        waitFor(() -> ClientSingleton.getInstance().getCalls("5551234").size() == 1);
    }

    @Test
    void aRejectedCallEndsForTheCallerAndIsAMissedCall() throws Exception {
        MessageInfo before = lastCall(alice, "bob");
        bob.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo bobLine = line(bob, 1);
        AudioCaller.dropCall(AudioCaller.getIncomingCallLine());
        waitFor(() -> bobLine.getState() == 0);
        waitFor(() -> lastCall(alice, "bob") != null && lastCall(alice, "bob") != before);
        MessageInfo record = lastCall(alice, "bob");
        assertEquals(21, record.getCallCauseCode());
        assertEquals(0, record.getCallDuration());
    }

    @Test
    void holdResumeMuteAndHangUpAreSeenByTheOtherSide() throws Exception {
        LineInfo aliceLine = connect(bob, "102");
        LineInfo bobLine = line(bob, 3);
        AudioCaller.setHoldLine(aliceLine);
        waitFor(() -> aliceLine.getState() == 4 && bobLine.getState() == 16);
        AudioCaller.setActiveLine(aliceLine);
        waitFor(() -> aliceLine.getState() == 3 && bobLine.getState() == 3);
        AudioCaller.setMute();
        assertTrue(AudioCaller.isMute());
        AudioCaller.dropCall(aliceLine);
        waitFor(() -> aliceLine.getState() == 0 && bobLine.getState() == 0);
        assertFalse(AudioCaller.isMute());
    }

    @Test
    void aSearchRowReusedForAnotherContactCallsTheContactItNowShows() throws Exception {
        ISearchSelectionItem search = (ISearchSelectionItem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISearchSelectionItem.class}, (proxy, method, args) -> method.getName().equals("getInputText") ? "" : null);
        SearchContactInfoCellView row = HeadlessFx.call(() -> new SearchContactInfoCellView(search,
                new SearchObject(alice.getContact("bob"), SearchObject.ITEM_MODE.CONTACT_ITEM)));
        HeadlessFx.run(() -> {
            row.update(new SearchObject(alice.getContact("carol"), SearchObject.ITEM_MODE.CONTACT_ITEM));
            Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            // the audio call button, the last one the hover shows
            List<CallViewButton> buttons = new ArrayList<>();
            row.lookupAll("*").forEach(n -> { if (n instanceof CallViewButton) buttons.add((CallViewButton) n); });
            Event.fireEvent(buttons.get(buttons.size() - 1).getImageViewButton(), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
        });
        line(carol, 2);
        assertFalse(bob.hasActiveCalls());
    }

    @Test
    void aBlindTransferRingsTheThirdUserFromTheTransferredParty() throws Exception {
        LineInfo aliceLine = connect(bob, "102");
        AudioCaller.transferCall("103", aliceLine);
        LineInfo carolLine = line(carol, 2);
        assertEquals("Bob Baker", carolLine.getPartyName());
        waitFor(() -> aliceLine.getState() == 0);
        carol.answerCall(carolLine, false);
        waitFor(() -> has(bob, 3) && carolLine.getState() == 3);
    }

    @Test
    void aTransferToAnOutsideNumberGoesOutThroughTheTrunkChosenInTheMenu() throws Exception {
        LineInfo aliceLine = connect(bob, "102");
        AudioCaller.transferCall("5551234", aliceLine);
        MyLabelButton[] support = new MyLabelButton[1];
        waitFor(() -> (support[0] = SignedInApp.shown(MyLabelButton.class, b -> "Support line".equals(b.getButtonLabelText()))) != null);
        HeadlessFx.run(() -> Event.fireEvent(support[0], new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
        LineInfo bobOut = line(bob, 1);
        waitFor(() -> "5551234".equals(bobOut.getPartyNumber()) && !AudioCaller.getTrunkLabel(bobOut).isEmpty());
        assertTrue(AudioCaller.getTrunkLabel(bobOut).endsWith(" Support line"), AudioCaller.getTrunkLabel(bobOut));
    }

    @Test
    void anAttendedTransferJoinsTheHeldAndTheActiveParty() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        waitFor(() -> toBob.getState() == 4);
        AudioCaller.addToAttendedTransfer(toBob, "103");
        AudioCaller.transferAttendedCallTo(toCarol);
        waitFor(() -> toBob.getState() == 0 && toCarol.getState() == 0);
        assertEquals("Carol Cooper", line(bob, 3).getPartyName());
        assertEquals("Bob Baker", line(carol, 3).getPartyName());
    }

    @Test
    void anAttendedTransferCompletedFromTheHeldLineDropsItsPairingAndALaterTransferOpensTheDialog() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        waitFor(() -> toBob.getState() == 4);
        AudioCaller.addToAttendedTransfer(toBob, "103");
        ClientSingleton.getInstance().transferCallTo(toBob, true, true);
        waitFor(() -> toBob.getState() == 0 && toCarol.getState() == 0);
        CallParties.hangUpAll();
        // carol calls alice, who presses Transfer: the dialog opens, the call is not "transferred" to a leftover pairing
        carol.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo fromCarol = AudioCaller.getIncomingCallLine();
        AudioCaller.answerCall(fromCarol);
        waitFor(() -> fromCarol.getState() == 3);
        ClientSingleton.getInstance().transferCallTo(fromCarol, true, true);
        waitFor(() -> ClientSingleton.getInstance().isContactListView() && fromCarol.getState() == 4);
        HeadlessFx.run(() -> ClientSingleton.getInstance().closeContactListView());
    }

    @Test
    void twoCallsMergeIntoAConferenceAndAParticipantIsDropped() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.joinToConference(toCarol);
        waitFor(() -> toBob.isConference() && toCarol.isConference() && has(bob, 5) && has(carol, 5));
        AudioCaller.dropCall(toBob);
        // down to two, the call left is a plain connected call again for both
        waitFor(() -> toBob.getState() == 0 && toCarol.getState() == 3 && has(carol, 3));
    }

    @Test
    void aSpeedDialTilesBlindTransferAfterAConferenceLegEndedTransfersTheRemainingCall() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.joinToConference(toBob);
        waitFor(() -> toBob.isConference() && toCarol.isConference() && has(bob, 5) && has(carol, 5));
        AudioCaller.dropCall(toCarol);
        waitFor(() -> toCarol.getState() == 0 && !carol.hasActiveCalls());
        // the "Blind transfer" of the tile of carol's lamp: the call goes on hold, then to the tile's entry
        LineInfo remaining = AudioCaller.getActiveLine();
        AudioCaller.setHoldLine(remaining);
        waitFor(() -> remaining.getState() == 4);
        alice.transferCall(alice.getContact("blf-alice-103"));
        assertEquals("Bob Baker", line(carol, 2).getPartyName());
        waitFor(() -> toBob.getState() == 0);
    }

    @Test
    void recordingAndTranscriptionFlagsReachBothSides() throws Exception {
        connect(bob, "102");
        LineInfo bobLine = line(bob, 3);
        ClientSingleton.getInstance().setRecordingState(true);
        ClientSingleton.getInstance().setTranscriptionState(true);
        waitFor(() -> bobLine.isRecording() && bobLine.isTranscribing() && alice.getLines().stream().anyMatch(LineInfo::isRecording));
        ClientSingleton.getInstance().setRecordingState(false);
        waitFor(() -> !bobLine.isRecording() && bobLine.isTranscribing());
    }

    @Test
    void aCallParkedInASlotIsPickedUpFromTheSlot() throws Exception {
        LineInfo aliceLine = connect(bob, "102");
        ContactInfo slot = alice.getContact("slot701");
        AudioCaller.transferCall("701", aliceLine);
        LineInfo bobLine = line(bob, 16);
        waitFor(() -> slot.getState() == 8 && aliceLine.getState() == 0);
        pickUp(slot);
        waitFor(() -> bobLine.getState() == 3 && "Alice Archer".equals(bobLine.getPartyName()) && slot.getState() == 0);
    }

    @Test
    void aVideoCallAnsweredWithVideoIsVideoOnBothSidesAndWithAudioOnNeither() throws Exception {
        bob.makeVideoCall(bob.getContact("alice"));
        waitFor(() -> AudioCaller.getIncomingCallLine() != null && AudioCaller.getIncomingCallLine().isVideoEnabled());
        LineInfo ringing = AudioCaller.getIncomingCallLine();
        AudioCaller.answerCall(ringing, true);
        LineInfo bobLine = line(bob, 3);
        waitFor(() -> ringing.getState() == 3 && ringing.isVideoEnabled() && bobLine.isVideoEnabled());
        assertTrue(ClientSingleton.getInstance().isMyVideoEnabledFlag(ringing));
        bob.dropCall(bobLine);
        waitFor(() -> ringing.getState() == 0);

        bob.makeVideoCall(bob.getContact("alice"));
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo second = AudioCaller.getIncomingCallLine();
        AudioCaller.answerCall(second);
        LineInfo bobSecond = line(bob, 3);
        waitFor(() -> second.getState() == 3 && !second.isVideoEnabled() && !bobSecond.isVideoEnabled());
    }

    @Test
    void theTransferDialogsActiveCallsRowReadsTheLineAndItsPartyAndTransfersToIt() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        ClientSingleton.getInstance().transferCallTo(toCarol, true, true);
        Label[] row = new Label[1];
        waitFor(() -> (row[0] = SignedInApp.shown(Label.class, l -> l.getText() != null && l.getText().startsWith(toBob.getName() + " "))) != null);
        assertEquals(toBob.getName() + " Bob Baker", row[0].getText());
        HeadlessFx.run(() -> Event.fireEvent(row[0], new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitFor(() -> toBob.getState() == 0 && toCarol.getState() == 0);
    }

    // ---- the rules the jobs rest on

    @Test
    void onlyOutsideNumbersAreDialledThroughATrunk() {
        // a user of the PBX: one route, the PBX itself (no trunk), so AudioCaller.call dials it
        assertEquals(List.of(""), AudioCaller.getPBXTrunks(List.of("102")));
        assertEquals(List.of(""), AudioCaller.getPBXTrunks(List.of("bob")));
        assertEquals(List.of("Main line", "Support line"), AudioCaller.getPBXTrunks(List.of("5551234")));
    }

    @Test
    void aLineReadWhileItsCallChangesAlwaysHoldsItsParty() throws Exception {
        LineInfo aliceLine = connect(bob, "102");
        LineInfo bobLine = line(bob, 3);
        List<ContactInfo> party = List.of(alice.getContact("bob"));
        // each hold or resume of bob's refills alice's line on the events thread while it is copied here, as transferCallTo does
        Thread holds = new Thread(() -> { for (int i = 0; i < 40; i++) bob.holdCall(bobLine); });
        holds.start();
        while (holds.isAlive()) assertEquals(party, new ArrayList<>(aliceLine.getContacts()));
    }

    @Test
    void theAttendedTransferPartnerIsFoundFromEitherLine() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.addToAttendedTransfer(toBob, "103");
        assertSame(toBob, AudioCaller.getLineInfoFromAttendedTransferList("103"));
        assertSame(toCarol, AudioCaller.getLineInfoFromAttendedTransferList("102"));
        assertTrue(AudioCaller.isNumberInAttendedTransferList(toCarol));
        AudioCaller.removeFromAttendedTransfer(toBob);
        assertNull(AudioCaller.getLineInfoFromAttendedTransferList("103"));
    }

    @Test
    void theHeldLineIsAlwaysTheOneTransferredToWhicheverLineStartsIt() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        waitFor(() -> toBob.getState() == 4);
        AudioCaller.transferCallTo(toBob, toCarol);
        waitFor(() -> toBob.getState() == 0 && toCarol.getState() == 0);
        assertEquals("Carol Cooper", line(bob, 3).getPartyName());
    }

    @Test
    void aTakenParkSlotRefusesTheNextCallWhichStaysConnected() throws Exception {
        LineInfo toBob = connect(bob, "102");
        AudioCaller.transferCall("702", toBob);
        waitFor(() -> alice.getContact("slot702").getState() == 8 && toBob.getState() == 0);
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.transferCall("702", toCarol);
        Thread.sleep(300);
        assertEquals(3, toCarol.getState());
        assertEquals(16, line(bob, 16).getState());
    }

    @Test
    void resumingAHeldLinePutsTheOtherConnectedLineOnHold() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        waitFor(() -> toBob.getState() == 4 && toCarol.getState() == 3);
        AudioCaller.setActiveLine(toBob);
        waitFor(() -> toBob.getState() == 3 && toCarol.getState() == 4 && has(carol, 16));
    }
}
