package net.calrora.client.views.callhistory;

import static net.calrora.client.HeadlessFx.call;
import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.lastCall;
import static net.calrora.client.connector.utils.CallParties.line;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.CallParties;

/** The per-contact call timeline: every call with the contact, outgoing, incoming and missed. */
@ExtendWith(CallParties.class)
class HistoryViewerControllerTest {

    @Test
    void theTimelineListsEachCallWithTheContactByItsDirection() throws Exception {
        AudioCaller.dropCall(connect(bob, "102"));
        waitFor(() -> lastCall(alice, "bob") != null);
        bob.makeCall("101");
        bob.dropCall(line(bob, 1));
        waitFor(() -> lastCall(alice, "bob").getStatus() != 6); // bob's call is recorded

        HistoryViewerController history = call(() -> {
            HistoryViewerController h = new HistoryViewerController(null, alice.getSession(alice.getContact("bob")));
            Stage stage = new Stage();
            stage.setScene(new Scene(h.getNode(), 300, 400));
            stage.show();
            return h;
        });
        // bob's unanswered call reads Missed, or Incoming once the chat with bob, open since the first call, has shown it
        List<String> in = List.of("Missed", "Incoming");
        waitFor(() -> labels(history).contains("Outgoing") && labels(history).stream().anyMatch(in::contains));
        assertEquals(2, labels(history).stream().filter(t -> t.equals("Outgoing") || in.contains(t)).count());
    }

    private static List<String> labels(HistoryViewerController history) {
        try {
            return call(() -> history.getNode().lookupAll(".label").stream().map(n -> ((Label) n).getText())
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
