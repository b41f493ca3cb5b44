package net.calrora.client.views.callactivity;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.bob;
import static net.calrora.client.connector.utils.CallParties.connect;
import static net.calrora.client.connector.utils.CallParties.lastCall;
import static net.calrora.client.connector.utils.CallParties.waitFor;

import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;

import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

/** The call activity panel: subject and comment typed during a call are saved with the call record. */
@ExtendWith(CallParties.class)
class CallActivityViewControllerTest {

    @AfterAll
    static void stop() throws Exception {
        CallParties.hangUpAll();
    }

    @Test
    void theSubjectAndCommentAreSavedWithTheCallRecordAndReachTheOtherParty() throws Exception {
        LineInfo line = connect(bob, "102");
        CallActivityViewController panel = HeadlessFx.call(() -> new CallActivityViewController(null, line));
        HeadlessFx.call(() -> {
            ((TextField) panel.lookup("#fx_CallTheme")).setText("Sales call");
            ((MyTextArea) ((Pane) panel.lookup("#fx_hbComment")).getChildren().get(0)).setText("wants a quote");
            return null;
        });
        AudioCaller.dropCall(line);
        waitFor(() -> lastCall(alice, "bob") != null && lastCall(alice, "bob").getActivity() != null);
        Thread.sleep(200);
        HeadlessFx.call(() -> {
            Event.fireEvent(panel.lookup("#fx_SaveButton"), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitFor(() -> {
            MessageInfo record = lastCall(bob, "alice");
            return record != null && record.getActivity() != null && "Sales call".equals(record.getActivity().getSubject())
                    && "wants a quote".equals(record.getActivity().getComment());
        });
    }
}
