package net.calrora.client.views.calldetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One transcription segment: a start offset in seconds, the speaker, the text, and an
 * incoming/outgoing flag.
 */
public class TranscriptionMessage {
    private final double startTime;
    private String speaker = "";
    private String text = "";
    private boolean isIncomingCall;

    public boolean isIncomingCall() {
        return isIncomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        isIncomingCall = incomingCall;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public TranscriptionMessage(double startTime, String speaker, String text) {
        this.startTime = startTime;
        this.speaker = speaker;
        this.text = text;
    }

    public String getStartTime() {
        SimpleDateFormat format = new SimpleDateFormat(startTime >= 3600 ? "H:mm:ss" : "mm:ss", Locale.getDefault());
        // The value is an offset, not a wall-clock time
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The cast happens before the multiply, so fractions are dropped: 75.8 becomes 75000 ms,
        // shown as "01:15". Offsets of an hour or more get an hours field, so 3725 s shows "1:02:05".
        return format.format(new Date((long) startTime * 1000L));
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return getStartTime() + " (" + speaker + ") : \"" + text + "\"";
    }
}
