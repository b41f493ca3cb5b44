// Stand-in for the phone media engine's smile.cti.phone.PhoneDevice (maker's, not served): the media devices of one
// SIP endpoint. The audio half is handed to the project's own smile.cti.phone.audio.AudioDevice over its Java Sound
// back end (smile.cti.phone.audio.impl.AudioDevice); where that cannot start (no DSP library, no sound system) the
// device has no audio lines. Cameras are devices: none are listed, the video settings are only kept.
package smile.cti.phone;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.smile.telephony.ToneGenerator;

import smile.cti.client.ClientEventListener;
import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.video.VideoDevice;
import smile.util.ResourceStore;

public class PhoneDevice {

    /** Video bitrates (bit/s) offered in the settings. */
    public static final String[] BITRATE = {"128000", "256000", "384000", "512000", "768000", "1024000", "2048000"};

    private final AudioDevice audio;

    private final List<String> lineChannels = new ArrayList<>();

    private final VideoDevice videoDevice = new VideoDevice();

    private ClientEventListener deviceListener;

    private boolean sleeping;

    /** 1 = calls may carry video; the settings camera preview switches it to 0. */
    private int videoMode = 1;

    private String captureDevice;

    private String captureResolution;

    private String captureBitrate;

    /**
     * @param lines number of line channels (simultaneous calls) the endpoint handles
     */
    public PhoneDevice(int lines) {
        for (int i = 1; i <= lines; i++) {
            lineChannels.add("Line " + i);
        }
        AudioDevice a = null;
        try {
            a = new AudioDevice(new smile.cti.phone.audio.impl.AudioDevice());
        } catch (Throwable t) {
            ResourceStore.toLog("PhoneDevice: no audio device: " + t);
        }
        audio = a;
    }

    /** The audio device, or null when no audio device could be started. */
    public AudioDevice getAudioDevice() {
        return audio;
    }

    public void setDeviceListener(ClientEventListener listener) {
        this.deviceListener = listener;
    }

    /** The system goes to sleep (true) or wakes up (false): audio lines are released and taken again. */
    public void setSleep(boolean sleep) {
        if (audio == null || sleep == sleeping) {
            sleeping = sleep;
            return;
        }
        sleeping = sleep;
        if (sleep) {
            audio.closeLines();
        } else {
            try {
                audio.setTargetLine(audio.getTargetLineName());
            } catch (Exception e) {
                ResourceStore.toLog("PhoneDevice wake: " + e);
            }
        }
    }

    public List<String> getLineChannels() {
        return lineChannels;
    }

    public Enumeration getAudioSourceLines() {
        return audio != null ? audio.getSourceLines() : Collections.emptyEnumeration();
    }

    public Enumeration getAudioTargetLines() {
        return audio != null ? audio.getTargetLines() : Collections.emptyEnumeration();
    }

    public String getAudioSourceLine() {
        return audio != null ? audio.getSourceLineName() : null;
    }

    public String getAudioTargetLine() {
        return audio != null ? audio.getTargetLineName() : null;
    }

    public void setAudioSourceLine(String name) throws Exception {
        audio().setSourceLine(name);
    }

    public void setAudioTargetLine(String name) throws Exception {
        audio().setTargetLine(name);
    }

    public String getPagingLine() {
        return audio != null ? audio.getPagingLineName() : null;
    }

    public void setPagingLine(String name) throws Exception {
        audio().setPagingLine(name);
    }

    public float getPlaybackLevel() {
        return audio != null ? audio.getPlaybackLevel() : 0f;
    }

    public void setPlaybackLevel(float level) {
        if (audio != null) audio.setPlaybackLevel(level);
    }

    public float getRecordLevel() {
        return audio != null ? audio.getRecordLevel() : 0f;
    }

    public void setRecordLevel(float level) {
        if (audio != null) audio.setRecordLevel(level);
    }

    public float getRingLevel() {
        return audio != null ? audio.getRingLevel() : 0f;
    }

    public void setRingLevel(float level) {
        if (audio != null) audio.setRingLevel(level);
    }

    /** Plays a WAV file on the paging (ring) line at the ring level; returns when it ends or after maxtime s. */
    public void playPagingLine(String file, int maxtime) throws Exception {
        audio().playPagingLine(file, maxtime);
    }

    /** Plays the ringback tone on the speaker line for maxtime seconds. */
    public void playRingback(int maxtime) throws Exception {
        AudioDevice a = audio();
        byte[] cadence = ToneGenerator.get("ringback");
        int seconds = Math.max(maxtime, 1);
        byte[] pcm = new byte[seconds * 16000];
        for (int off = 0; off < pcm.length; off += cadence.length) {
            System.arraycopy(cadence, 0, pcm, off, Math.min(cadence.length, pcm.length - off));
        }
        a.setSourceLine(a.getSourceLineName());
        a.play(new ByteArrayInputStream(pcm), seconds);
    }

    /** Captures from the microphone without a call, so that getAudioCaptureLevel shows the input level. */
    public void setAudioCaptureTest(boolean on) {
        if (audio != null) audio.setCaptureTest(on);
    }

    public float getAudioCaptureLevel() {
        return audio != null ? audio.getCaptureStreamLevel() : 0f;
    }

    public VideoDevice getVideoDevice() {
        return videoDevice;
    }

    public String[] getCaptureDeviceNames() {
        return new String[0];
    }

    public List<String> getCameraFormats(String device) {
        return new ArrayList<>();
    }

    public void setCaptureChannel(String device, String resolution, String bitrate) {
        this.captureDevice = device;
        this.captureResolution = resolution;
        this.captureBitrate = bitrate;
    }

    public void setVideoMode(int mode) {
        this.videoMode = mode;
    }

    public int getVideoMode() {
        return videoMode;
    }

    private AudioDevice audio() throws Exception {
        if (audio == null) {
            throw new Exception("No audio device");
        }
        return audio;
    }
}
