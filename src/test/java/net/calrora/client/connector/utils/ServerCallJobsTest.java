package net.calrora.client.connector.utils;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.carol;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.has;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.pickUp;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.SimpleCallLinePane;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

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
        LineInfo toBob = bobLeftOfAConference();
        AudioCaller.transferCall("701", toBob);
        ContactInfo slot = alice.getContact("slot701");
        waitFor(() -> slot.getState() == 8 && toBob.getState() == 0);
        pickUp(slot);
        // connected (3), not in a conference (5): the line panes list it
        assertFalse(line(alice, 3).isConference());
    }

    @Test
    void everyLineOfAThreePartyConferenceListsAllItsPartiesAndOnceDownToTwoItIsAPlainCall() throws Exception {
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
        // one other party left: a plain connected call (3) for both, as the call window and line menu read it before
        // they offer Transfer and Hold, and no conference in what carol sees of alice and bob (still on a call: 7)
        waitFor(() -> toCarol.getState() == 0 && List.copyOf(toBob.getContacts()).equals(List.of(b)) && bobLine.getContacts().size() == 1
                && toBob.getState() == 3 && !CallLineUtils.isConference(toBob) && bobLine.getState() == 3 && !CallLineUtils.isConference(bobLine)
                && carol.getContact("alice").getState() == 7 && carol.getContact("alice").getConferenceState() == 0
                && carol.getContact("bob").getConferenceState() == 0);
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

    @Test
    void aSpeedDialEntryPickedInTheTransferDialogGetsTheCallBlindOrAttended() throws Exception {
        ContactInfo added = alice.setSpeedDialContact("Carol", "103");
        LineInfo toBob = connect(bob, "102");
        transferInDialog(toBob, added, "call_blind_transfer");
        assertEquals("Bob Baker", line(carol, 2).getPartyName());
        CallParties.hangUpAll();

        // attended: the consult call dials the entry's number; Transfer on that call then joins the two, and alice is free
        LineInfo again = connect(bob, "102");
        transferInDialog(again, added, "call_attended_transfer");
        // the consult call asks which trunk to dial through
        press("Main line");
        carol.answerCall(line(carol, 2), false);
        ClientSingleton.getInstance().transferCallTo(line(alice, 3), true, true);
        waitFor(() -> again.getState() == 0 && bob.getLines().stream().anyMatch(l -> l.getState() == 3 && "Carol Cooper".equals(l.getPartyName()))
                && carol.getContact("alice").getState() == 1);
    }

    @Test
    void aTransferredConferenceCallIsAPlainCallOfItsNewPartiesAndFreesWhoTransferredIt() throws Exception {
        LineInfo toBob = bobLeftOfAConference();
        AudioCaller.transferCall("103", toBob);
        carol.answerCall(line(carol, 2), false);
        // connected (3), not in a conference (5); alice, on no call, is no longer "On a call" (7) for the others
        waitFor(() -> has(bob, 3) && has(carol, 3) && bob.getContact("alice").getState() == 1);
    }

    @Test
    void anAttendedTransferOfACallToItselfOrToASecondCallWithTheSamePartyIsRefusedAndTheCallsStillEnd() throws Exception {
        LineInfo toBob = connect(bob, "102");
        // what AudioCaller.transferCallTo hands the library for a line paired with itself
        alice.transferCall(toBob, toBob);
        assertEquals(3, toBob.getState());
        // a second call to bob, completed from the held line: it would join bob with himself
        LineInfo again = connect(bob, "102");
        int held = toBob.getState();
        alice.transferCall(toBob, again);
        assertEquals(held, toBob.getState());
        assertEquals(3, again.getState());
        AudioCaller.dropCall(toBob);
        AudioCaller.dropCall(again);
        waitFor(() -> toBob.getState() == 0 && again.getState() == 0 && !bob.hasActiveCalls());
    }

    @Test
    void theOutgoingCallWindowOfAnOutsideNumberShowsTheNumber() throws Exception {
        AudioCaller.makeCall("5551234", false);
        line(alice, 1);
        // the call window: a stage of its own, owned by a hidden one of that title
        waitFor(() -> SignedInApp.shown(Label.class, l -> "fx_lbConnectCallingName".equals(l.getId()) && "5551234".equals(l.getText())
                && ((Stage) l.getScene().getWindow()).getOwner() instanceof Stage owner
                && CallNotificationPane.APP_TITLE_CALL_NOTIFICATION.equals(owner.getTitle())) != null);
    }

    @Test
    void theLineMenuOfAVideoCallOpenedAgainKeepsStartVideoInItsPlace() throws Exception {
        LineInfo toBob = connect(bob, "102");
        // the line's pane in the main window: connected, it shows the menu button first
        waitFor(() -> ClientSingleton.getInstance().canVideo(toBob) && SignedInApp.shown(SimpleCallLinePane.class, p -> p.getLineInfo() == toBob) != null);
        Node menuButton = ((ImageButton) SignedInApp.find(SimpleCallLinePane.class, p -> p.getLineInfo() == toBob).getChildren().get(0)).getChildren().get(0);
        String video = ClientSingleton.getInstance().getString("chat_call_line_menu0");
        Callable<List<String>> items = () -> HeadlessFx.call(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst()
                .map(w -> ((ContextMenu) w).getItems().stream().map(i -> i.getGraphic() instanceof Label l ? l.getText() : "").toList()).orElseThrow());
        fire(menuButton, MouseEvent.MOUSE_PRESSED);
        List<String> first = items.call();
        fire(menuButton, MouseEvent.MOUSE_PRESSED);
        // the same items in the same order: Start video is neither added again nor moved down
        assertEquals(first, items.call());
        assertEquals(1, first.stream().filter(video::equals).count());
    }

    /** alice's line to bob, left of a conference with bob and carol once carol's leg has ended. */
    private static LineInfo bobLeftOfAConference() throws Exception {
        LineInfo toBob = connect(bob, "102");
        LineInfo toCarol = connect(carol, "103");
        AudioCaller.joinToConference(toCarol);
        waitFor(() -> toBob.isConference() && toCarol.isConference());
        AudioCaller.dropCall(toCarol);
        waitFor(() -> toCarol.getState() == 0);
        return toBob;
    }

    /** alice opens the Transfer dialog of line, clicks the entry's row and presses the button. */
    private static void transferInDialog(LineInfo line, ContactInfo entry, String button) throws Exception {
        ClientSingleton.getInstance().transferCallTo(line, true, true);
        // the list is drawn anew as contacts change (a call begun or ended), which drops a pick, at times between the
        // pick and the press: the row is picked and the button pressed until the program takes it and drops its list
        // (the window fades out a while after)
        Supplier<ContactInfoPane> row = () -> SignedInApp.shown(ContactInfoPane.class, p -> p.getContactInfo() != null && entry.getId().equals(p.getContactInfo().getId()));
        waitFor(() -> row.get() != null);
        for (int i = 0; i < 20 && ClientSingleton.getInstance().isContactListView(); i++) {
            waitFor(() -> picked(row.get()));
            press(ClientSingleton.getInstance().getString(button));
        }
    }

    /** Clicks the row unless it is picked; true when it was picked already. */
    private static boolean picked(ContactInfoPane row) {
        try {
            if (row == null || row.isSelected()) return row != null;
            fire(row, MouseEvent.MOUSE_CLICKED);
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the button of that title once it shows. */
    private static void press(String title) throws Exception {
        MyLabelButton[] button = new MyLabelButton[1];
        waitFor(() -> (button[0] = SignedInApp.shown(MyLabelButton.class, b -> title.equals(b.getButtonLabelText()))) != null);
        fire(button[0], MouseEvent.MOUSE_PRESSED);
    }

    private static void fire(Node node, EventType<MouseEvent> type) throws Exception {
        HeadlessFx.run(() -> Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }
}
