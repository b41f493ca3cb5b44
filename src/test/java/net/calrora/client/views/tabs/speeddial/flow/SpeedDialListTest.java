package net.calrora.client.views.tabs.speeddial.flow;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;
import net.calrora.client.views.tabs.speeddial.flow.utils.UpdateSpeedDialListTask;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/** The Speed dial tab: entries added as AddToSpeedDial adds them, listed, dialled and deleted. */
@ExtendWith(CallParties.class)
class SpeedDialListTest {

    @AfterAll
    static void stop() throws Exception {
        CallParties.hangUpAll();
    }

    /** The tab's rows, each cell of a row in turn. */
    private static List<ContactInfo> rows() throws Exception {
        List<ContactInfo> cells = new ArrayList<>();
        UpdateSpeedDialListTask task = new UpdateSpeedDialListTask("");
        task.run();
        for (ThreeObjects<ContactInfo, ContactInfo, ContactInfo> row : task.get()) {
            for (ContactInfo c : new ContactInfo[]{row.getFirst(), row.getSecond(), row.getThird()}) if (c != null) cells.add(c);
        }
        return cells;
    }

    @Test
    void speedDialsAreListedWithTheirLampDialledAndDeleted() throws Exception {
        ContactInfo toBob = alice.setSpeedDialContact("Bob Baker", "102");
        ContactInfo pizza = alice.setSpeedDialContact("Pizza", "5550100");
        ContactInfo taxi = alice.setSpeedDialContact("Taxi", "5550200");

        // a header for the lamps the data file gives alice, then one for the speed dials she added, each entry once
        List<String> rows = new ArrayList<>();
        for (ContactInfo c : rows()) rows.add(c instanceof SpeedDialHeader ? "header" : (c.isBlf() ? "lamp " : "") + c);
        assertEquals(List.of("header", "lamp Bob Baker", "lamp Carol Cooper", "header", "Bob Baker", "Pizza", "Taxi"), rows);
        // bob is signed in and free: his lamp is off (4); it goes on (3) while he is busy
        ContactInfo lamp = alice.getContactInfo("blf-alice-102");
        assertEquals(4, lamp.getState());
        bob.setState(3, "");
        waitFor(() -> lamp.getState() == 3);
        bob.setState(1, "");

        // the cell dials the entry's speed-dial number, bob's extension
        AudioCaller.makeCall(toBob.getSpeedDialNumber(), false);
        LineInfo ringing = line(bob, 2);
        bob.dropCall(ringing);
        // the cell's attended transfer and conference items dial the colleague as the contact; bob's side too has
        // applied the drop, else line(bob, 2) below can find the dropped call's line still ringing
        waitFor(() -> !alice.hasActiveCalls() && !bob.hasActiveCalls());
        AudioCaller.makeCall(toBob);
        line(alice, 1); // alice's own line comes by its own event, at times after bob's: else the wait below passes before it
        bob.dropCall(line(bob, 2));
        // an outside number's speed dial dials that number
        waitFor(() -> !alice.hasActiveCalls());
        AudioCaller.makeCall(pizza.getSpeedDialNumber(), false);
        assertEquals("5550100", line(alice, 1).getPartyNumber());
        CallParties.hangUpAll();

        // the cells offer Delete for the speed dials the user added, the one to a colleague too
        assertTrue(alice.getContactInfo(toBob.getId()).isCustomSpeedDial());
        alice.deleteSpeedDialContact(toBob);
        alice.deleteSpeedDialContact(pizza);
        waitFor(() -> {
            try {
                return rows().stream().noneMatch(c -> c == toBob || c == pizza);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(rows().stream().anyMatch(c -> c == alice.getContactInfo(taxi.getId())));
    }
}
