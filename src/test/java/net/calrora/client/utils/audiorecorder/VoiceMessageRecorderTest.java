package net.calrora.client.utils.audiorecorder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;

import net.calrora.client.utils.audioplayer.WavMetadataReader;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;

class VoiceMessageRecorderTest {

    /** One second of a 440 Hz tone, 16-bit 8000 Hz mono, little-endian. */
    private static final byte[] SECOND = new byte[16000];
    static {
        for (int n = 0; n < 8000; n++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
            SECOND[2 * n] = (byte) s;
            SECOND[2 * n + 1] = (byte) (s >> 8);
        }
    }

    /** A sound card: the microphone delivers one second per capture, the speaker keeps what it is given. */
    static class TestSoundCard implements AudioSystem {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();

        public Enumeration<String> getCaptureLines() { return Collections.enumeration(Collections.singletonList("Mic")); }
        public Enumeration<String> getPlaybackLines() { return Collections.enumeration(Collections.singletonList("Speaker")); }
        public void openCaptureLine(String name) {}
        public void openPlaybackLine(String name) {}
        public void closeCaptureLine() {}
        public void closePlaybackLine() {}
        public void startCapture(OutputStream out) {
            try { out.write(SECOND); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        public void startPlayback(InputStream in) {
            if (in == null) return;
            new Thread(() -> {
                try { in.transferTo(played); } catch (Exception ignored) { }
            }).start();
        }
        public void stopCapture() {}
        public void stopPlayback() {}
        public void setMute(boolean flag) {}
        public boolean getMute() { return false; }
        public void setCaptureAGC(boolean flag) {}
        public void setPlaybackAGC(boolean flag) {}
        public void setAEC(int flag) {}
        public void setVAD(boolean flag) {}
        public int getPlaybackStreamLevel() { return 0; }
        public int getCaptureStreamLevel() { return 0; }
        public float getCaptureLevel() { return 0; }
        public float getPlaybackLevel() { return 0; }
        public void setCaptureLevel(float flag) {}
        public void setPlaybackLevel(float flag) {}
        public void setState(boolean flag) {}
    }

    private static PhoneDevice phoneWith(AudioDevice audio) {
        return new PhoneDevice(1) {
            @Override
            public AudioDevice getAudioDevice() {
                return audio;
            }
        };
    }

    @Test
    void recordedMessageIsAWavThatPlaysBackAsCaptured() throws Exception {
        TestSoundCard card = new TestSoundCard();
        AudioDevice audio = new AudioDevice(card);
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(phoneWith(audio));

        recorder.startRecord();
        recorder.stopRecord();
        File file = recorder.getRecordedFile();

        assertEquals(file, recorder.getFile());
        assertEquals(1000, WavMetadataReader.read(file).getDurationInMillis());
        // Played through the device's own WAV path, the speaker gets exactly the captured samples.
        assertTrue(audio.playFile(file, 0, 5, "Speaker"));
        Thread.sleep(100);
        assertArrayEquals(SECOND, card.played.toByteArray());
        recorder.reset();
    }

    @Test
    void recordingAgainContinuesTheMessageAndResetDiscardsIt() throws Exception {
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(phoneWith(new AudioDevice(new TestSoundCard())));
        recorder.startRecord();
        recorder.stopRecord();
        recorder.startRecord();
        recorder.stopRecord();
        File file = recorder.getFile();
        assertEquals(2000, WavMetadataReader.read(file).getDurationInMillis());

        recorder.reset();
        assertFalse(file.exists());
        assertNull(recorder.getFile());
        recorder.stopRecord();
        assertNull(recorder.getRecordedFile());
    }

    @Test
    void withoutAudioDeviceRecordingFailsAndStopIsHarmless() throws Exception {
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(phoneWith(null));
        assertThrows(Exception.class, recorder::startRecord);
        recorder.stopRecord();
        assertNull(recorder.getRecordedFile());
    }
}
