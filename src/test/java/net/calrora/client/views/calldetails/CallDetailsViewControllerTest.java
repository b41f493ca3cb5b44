package net.calrora.client.views.calldetails;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.lastCall;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.CallParties;

import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

/** Call details of a recorded, transcribed call: the transcription the server holds is listed. */
@ExtendWith(CallParties.class)
class CallDetailsViewControllerTest {

    @AfterAll
    static void stop() throws Exception {
        CallParties.hangUpAll();
    }

    @Test
    void theTranscriptionTabListsWhatTheServerTranscribed() throws Exception {
        LineInfo line = connect(bob, "102");
        ClientSingleton.getInstance().setRecordingState(true);
        ClientSingleton.getInstance().setTranscriptionState(true);
        waitFor(() -> line.isRecording() && line.isTranscribing());
        alice.sendDigit('7');
        waitFor(() -> line.getDescription().equals("DTMF 7"));
        AudioCaller.dropCall(line);
        waitFor(() -> lastCall(alice, "bob") != null && !lastCall(alice, "bob").getCallTranscription().isEmpty());
        MessageInfo record = lastCall(alice, "bob");

        CallDetailsViewController details = HeadlessFx.call(() ->
                new CallDetailsViewController(ClientSingleton.getInstance().getResourceBundle(), record, null));
        HeadlessFx.call(() -> {
            Event.fireEvent(details.lookup("#fx_Transcription"), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitFor(() -> !details.dataInfoList.isEmpty());
        TranscriptionMessage said = details.dataInfoList.get(0);
        assertEquals("DTMF 7", said.getText());
        assertEquals(false, said.isIncomingCall());
    }
}
