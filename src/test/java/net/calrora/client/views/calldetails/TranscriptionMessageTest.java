package net.calrora.client.views.calldetails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranscriptionMessageTest {

    @Test
    void exportLineShowsOffsetAsMinutesAndSecondsWhateverTheTimeZone() {
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            TranscriptionMessage message = new TranscriptionMessage(75.8, "Alice", "hello");
            assertEquals("01:15 (Alice) : \"hello\"", message.toString());
        } finally {
            java.util.TimeZone.setDefault(saved);
        }
    }

    @Test
    void offsetOfAnHourOrMoreKeepsItsHours() {
        assertEquals("1:02:05", new TranscriptionMessage(3725, "Bob", "later").getStartTime());
    }
}
