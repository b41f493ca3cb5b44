package net.calrora.client.utils.audiorecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioDevice;

/**
 * Records a voice message or a greeting from the phone device's microphone into a WAV file (linear 16-bit 8000 Hz
 * mono, the format the device captures in). Recording again after a stop goes on with the same message; reset
 * discards it.
 */
public class VoiceMessageRecorder {

    private static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

    private final PhoneDevice phoneDevice;

    /** Everything captured since the last reset; the device writes into it from its recorder thread. */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    private AudioDevice capturing;

    private File file;

    public VoiceMessageRecorder(PhoneDevice phoneDevice) {
        this.phoneDevice = phoneDevice;
    }

    /**
     * Starts capturing from the device's microphone line.
     *
     * @throws Exception the device has no audio capture
     */
    public void startRecord() throws Exception {
        AudioDevice audio = phoneDevice.getAudioDevice();
        if (audio == null || audio.getTargetLineName() == null) {
            throw new Exception("No microphone found");
        }
        // The device drops frames its voice detector finds silent, as on a call; a message keeps its pauses.
        audio.setVAD(false);
        audio.setOutputStream(pcm);
        capturing = audio;
    }

    /**
     * Stops capturing and writes everything recorded so far to the WAV file.
     */
    public void stopRecord() throws IOException {
        if (capturing != null) {
            capturing.setOutputStream(null);
            capturing.setVAD(true);
            capturing = null;
        }
        byte[] data;
        synchronized (pcm) {
            data = pcm.toByteArray();
        }
        if (data.length == 0) {
            return;
        }
        if (file == null) {
            file = File.createTempFile("voice_message_", ".wav");
            file.deleteOnExit();
        }
        AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(data), FORMAT,
                data.length / FORMAT.getFrameSize());
        AudioSystem.write(ais, AudioFileFormat.Type.WAVE, file);
    }

    /** Stops a running capture and discards the recording and its file. */
    public void reset() {
        if (capturing != null) {
            capturing.setOutputStream(null);
            capturing.setVAD(true);
            capturing = null;
        }
        synchronized (pcm) {
            pcm.reset();
        }
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /** The recording written by the last stopRecord, or null when nothing was recorded. */
    public File getRecordedFile() {
        return file;
    }

    /** The file to send or to keep as greeting: the recording, or null when nothing was recorded. */
    public File getFile() {
        return file;
    }
}
