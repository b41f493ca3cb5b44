/*
 * Drives telephone audio through Java Sound. It scans every mixer for playback and capture data
 * lines and their volume controls, picks a working pair at construction, and checks again every
 * three seconds so that a changed device list leads to a new choice. A Player thread reads 8 kHz
 * 16-bit frames from the stream given to startPlayback, processes them and writes them, resampled
 * to 48 kHz, to the speaker line. A Recorder thread reads 48 kHz from the microphone line,
 * resamples it to 8 kHz, processes it and writes it to the stream given to startCapture. Setting
 * either stream to null idles its thread, and choosing a different line stops the old thread
 * before a new one starts.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import net.calrora.client.audio.MySignalProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

/**
 * Audio system built on Java Sound mixers.
 * Keeps the found playback and capture lines with their volume controls
 * and runs player and recorder threads, which pass audio through
 * MySignalProcessor for resampling, echo cancellation, gain control
 * and noise suppression.
 */
public class AudioDevice implements AudioSystem {

    /**
     * Index of main audio line in the lines.
     */
    public static final int MAIN_LINE = 0;

    /**
     * Index of paging audio line in the lines.
     */
    public static final int PAGING_LINE = MAIN_LINE + 1;

    /**
     * Noise played when the input has no data. It holds 150000 little-endian 16-bit samples, each
     * in -2..2: four times a double in [0,1) rounds to 0..4, and subtracting 2 centres it. The
     * Player copies 160-byte slices in turn, and 300000 is an exact multiple of 160, so no slice
     * runs past the end.
     */
    private static byte[] GAUSSIAN = new byte[300000];
    static {
       // Each loop pass writes two bytes, so the length must stay even for the last pair to fit.
       Random r = new Random();
       int max = 4;
       int i = 0;
       while (true) {
           int v = (int) (Math.round(max * r.nextDouble()) - max/2);
           GAUSSIAN[i++] = (byte)(v & 0xff);
           GAUSSIAN[i++] = (byte)(v >> 8);
           if (i >= GAUSSIAN.length) break;
       }
    }

    /**
     * Vector storing names of found mixers.
     */
    private Vector lines;

    /**
     * Hashtable storing "Speakers" objects.
     */
    private Hashtable slines;

    /**
     * Hashtable storing "MicrophonePort" objects.
     */
    private Hashtable tlines;

    /**
     * Hashtable controls for "Speaker" line.
     */
    private Hashtable scontrols;

    /**
     * Hashtable controls for "MicrophonePort" line.
     */
    private Hashtable tcontrols;

    /**
     * 48000 Hz, 16-bit, mono, signed, little-endian, used to open both data lines; the two signal
     * processors convert between this rate and 8000 Hz.
     */
    private AudioFormat format;

    /**
     * Current speaker line.
     */
    private SourceDataLine sLine;

    /**
     * Current microphone line.
     */
    private TargetDataLine tLine;

    /**
     * Current speaker line name.
     */
    private String sLineName;

    /**
     * Current microphone line name.
     */
    private String tLineName;

    /**
     * Only stored and returned in the shown code; it starts equal to the speaker line name chosen
     * by the constructor.
     */
    private String pLineName;

    /**
     * Internal thread, which plays input stream into speakers.
     */
    private Player player;

    /**
     * Internal thread, which records data from mic to output stream.
     */
    private Recorder recorder;

    /**
     * Playing enabled.
     */
    boolean playing;

    /**
     * Recording enabled.
     */
    boolean recording;

    /**
     * Speakers buffer size.
     */
    private int sbufSize = 120;

    /**
     * Microphone buffer size.
     */
    private int tbufSize = 120;

    /**
     * Frame length in milliseconds. It sets the 160-byte 8 kHz frames, the 960-byte 48 kHz frames
     * and the idle polling interval.
     */
    private int frameTime = 10;

    /**
     * Input Stream for playing.
     */
    private InputStream input;

    /**
     * Output Stream for recording.
     */
    private OutputStream output;
    
    /**
     * Reset to false on each player or recorder start and written to the recorder's exit log.
     */
    private boolean released = false;

    /**
     * Mute microphone.
     */
    private boolean mute = false;

    /**
     * Read at each recorder start to set the processor's VAD mode, and on every frame to decide
     * whether silent frames are dropped.
     */
    private boolean vad = true;

    /**
     * Mode passed to the playback processor by setPlaybackAGC(true); false passes 0.
     */
    private int agcPlaybackMode = 3;

    /**
     * Adaptive gain control mode
     * {@link net.calrora.client.audio.MySignalProcessor}
     */
    private int agcRecordMode = 3;

    /**
     * Last values given to setPlaybackAGC, setCaptureAGC and setAEC, returned by the getters.
     */
    private boolean agcPlayback;

    private boolean agcRecord;

    private boolean aecEnabled;

    /**
     * Estimated stream delay.
     */
    private int stream_delay_ms = 140;

    /**
     * The record processor converts 48000 to 8000 Hz and also receives each played frame through
     * render. The playback processor converts 8000 to 48000 Hz.
     */
    private MySignalProcessor spRecord;

    private MySignalProcessor spPlayback;

    /**
     * Latest mean frame levels from getLevel, written by the recorder and player threads and set
     * to 0 while idle.
     */
    private int reclevel;

    private int playlevel;

    /**
     * Capture volume as given to setCaptureLevel, kept so it can be applied again whenever the
     * microphone line changes or restarts.
     */
    private float recordlevel = 0.5f;

    /**
     * Follow the START and STOP events of the current lines and are only logged.
     */
    private boolean sLineStarted;

    private boolean tLineStarted;

    /**
     * When true, the microphone line keeps running while there is no output stream, and it is
     * flushed when capture resumes.
     */
    private boolean alwaysRunning;

    /**
     * Lowercase Cyrillic letters that checkToken searches for to accept a device-name token.
     */
    private static final String CHAR_RU = new String("\u0430\u0435\u0438\u043e\u0443\u044d\u044e\u044f\u0441\u0432\u043a");

    /**
     * Charset names that checkToken combines in pairs, encoding with one and decoding with
     * another.
     */
    private static final String dec[] = {
        "ISO8859_1",
        "UTF8",
        "Unicode",
        "Cp1251",
        "KOI8_R"
    };

    /**
     * Route guard of the device layer (AudioRouteManager), armed and disarmed with it.
     */
    private static volatile boolean deviceGuard;

    /**
     * Stores the static flag and logs the change; every instance shares it.
     */
    public static void setDeviceGuard(boolean on) {
        deviceGuard = on;
        ResourceStore.toLog("setDeviceGuard " + on);
    }

    /**
     * Builds both signal processors, finds the devices, chooses lines and schedules the periodic
     * rescan. Processor setup must come before the lines, because setSourceLine and setTargetLine
     * start threads that use the processors at once.
     */
    public AudioDevice() {
        int sampleRate = 48000;
        format = new AudioFormat(sampleRate, 16, 1, true, false);
        // frameTime*8 gives 80.
        spRecord = MySignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spRecord.setResampler((int)format.getSampleRate(), 8000);
        spRecord.setFilter();
        spRecord.setNoiseSuppression(2);
        spRecord.setEchoCancellation(stream_delay_ms);
        spPlayback = MySignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spPlayback.setResampler(8000, (int)format.getSampleRate());
        spPlayback.setNoiseSuppression(1);
        spPlayback.setVAD(1);
        try {
            spPlayback.setAGCLevel(3);
            spPlayback.setAGCCompressionGain(12);
            spRecord.setAGCLevel(6);
            spRecord.setAGCCompressionGain(9);
        } catch(Throwable t) {
            // AGC setup is optional
        }

        // Picks the first mixer name that has a source data line and also tries that name's
        // microphone. If setSourceLine throws, setTargetLine is skipped for that name. The loop
        // ends once a speaker line is set, even if that name's microphone failed.
        findAudioDevices();
        for (int i = 0; i < lines.size(); i++) {
			String name = (String) lines.get(i);
            try {
                setSourceLine(name);
                setTargetLine(name);
            } catch (Exception t) {
                ResourceStore.toLog(name + ": " + t);
            }
            if (sLine != null) break;
	}
        // If no mixer gave a microphone together with the speaker, the first name whose target
        // line can be set is used on its own.
        if (tLine == null) {
            for (int i = 0; i < lines.size(); i++) {
                String name = (String) lines.get(i);
                try {
                    setTargetLine(name);
                    break;
                } catch (Exception e) {
                    ResourceStore.toLog(name + ": " + e);
                }
            }
        }
        // The paging line starts as the chosen speaker line name, which may still be null when no
        // source line was found.
        pLineName = sLineName;
        String osname = System.getProperty("os.name").toLowerCase();
        String version = System.getProperty("os.version");
        ResourceStore.toLog("os " + osname + " version " + version  + " ar=" + alwaysRunning + " lines=" + lines);
        // The first check runs after 5000 ms and then every 3000 ms on the Timer's own thread.
        // checkLines returns at once unless the mixer list has changed.
        TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        checkLines();
                    } catch(Exception t) {
                        t.printStackTrace();
                    }
                }
            };
        (new Timer()).scheduleAtFixedRate(task, 5000, 3000);
        ResourceStore.toLog("lines=" + lines + "\nslines=" + slines + "\ntlines=" + tlines + "\nscontrols=" + scontrols + "\ntcontrols=" + tcontrols);
    }

    /**
     * Runs again only when findAudioDevices reports a changed mixer list; both are synchronized
     * with the line setters. The current speaker name is moved to the front so a device that is
     * still present is kept. The first name where both lines can be set ends the method. If a
     * name's speaker is set but its microphone fails, sLine then equals that name's new table
     * entry, so the loop breaks and the second loop looks for any microphone. findAudioDevices
     * builds new line objects, so a kept name still stops and restarts its thread.
     */
    private synchronized void checkLines() {
        if (!findAudioDevices()) return;
        Vector lines = (Vector) this.lines.clone();
        if (sLineName != null && lines.remove(sLineName)) {
            lines.insertElementAt(sLineName, 0);
        }
        for (int i = 0; i < lines.size(); i++) {
			String name = (String) lines.get(i);
            try {
                setSourceLine(name);
                setTargetLine(name);
                return;
            } catch (Exception t) {
                ResourceStore.toLog(name + ": " + t);
            }
            if (sLine != null && sLine == slines.get(name)) break;
		}
        for (int i = 0; i < lines.size(); i++) {
            String name = (String) lines.get(i);
            try {
                setTargetLine(name);
                break;
            } catch (Exception t) {
                ResourceStore.toLog(name + ": " + t);
            }
        }
    }

    /**
     * Stops both threads when the object is collected, which also stops and closes their lines.
     */
    public void finalize() {
        stopPlayer();
        stopRecorder();
    }

    /**
     * Returns current speaker line name.
     *
     * @return  player name
     */
    public String getSourceLineName() {
        return sLineName;
    }

    /**
     * Returns current microphone line name.
     */
    public String getTargetLineName() {
        return tLineName;
    }

    public String getPagingLineName() {
        return pLineName;
    }

    /**
     * Sets speaker line for playback.
     * Starts player.
     *
     * @param name line name
     * @exception LineUnavailableException          line is unavailable
     */
    public synchronized void setSourceLine(String name)
        throws LineUnavailableException
    {
        // A name absent from the table, including a stale name after a rescan, gives
        // LineUnavailableException and leaves the current line and name unchanged.
        SourceDataLine line = (SourceDataLine) slines.get(name);
        if (line == null) {
            throw new LineUnavailableException(name + " source line not available");
        }
        // The old player must stop before sLine is replaced, because its thread and stopPlayer
        // both use sLine. The same line keeps its running player.
        if (line != sLine) {
            if (sLine != null) {
                stopPlayer();
            }
            sLine = line;
        }
        if (player == null) {
            startPlayer();
        }
        sLineName = name;
        ResourceStore.toLog("setSourceLine " + name + " line=" + sLine);
    }

    /**
     * Sets microphone line for record.
     * Starts recorder.
     *
     * @param name line name
     * @exception LineUnavailableException            line is unavailable
     */
    public synchronized void setTargetLine(String name)
        throws LineUnavailableException
    {
        // The name is stored before the line check so that setCaptureLevel, which finds its
        // control by tLineName, targets the new device.
        TargetDataLine line = (TargetDataLine) tlines.get(name);
        if (line == null) {
            throw new LineUnavailableException(name + " target line not available");
        }
        tLineName = name;
        if (line != tLine) {
            if (tLine != null) {
                stopRecorder();
            }
            tLine = line;
            // The last requested capture volume is applied to each newly chosen microphone.
            setCaptureLevel(recordlevel);
        }
        if (recorder == null) {
            startRecorder();
        }
        ResourceStore.toLog("setTargetLine " + name + " line=" + tLine);
    }

    /**
     * Only records the name; it does not open or check a line.
     */
    public void setPagingLine(String name)
        throws LineUnavailableException
    {
        pLineName = name;
        ResourceStore.toLog("setPagingLine " + name);
    }

    /**
     * Starts player line thread.
     * It will be stopped in {@link #stopPlayer}.
     *
     * @see Player
     */
    public void startPlayer()
        throws LineUnavailableException
    {
        // Not synchronized. It sets the flags before start so the new thread's loop runs at once.
        // The caller must have set sLine, because run uses it immediately.
        player = new Player();
        player.setPriority(Thread.MAX_PRIORITY);
        playing = true;
        released = false;
        player.start();
        ResourceStore.toLog("startPlayer " + player);
    }

    /**
     * Clears playing and waits 500 ms for the loop to end. If the thread is still alive, for
     * example blocked in write, stopping sLine releases it, and a further wait of up to 3000 ms
     * follows. player is always cleared so the next setSourceLine starts a fresh thread.
     */
    public synchronized void stopPlayer() {
        ResourceStore.toLog("stopPlayer " + player);
        playing = false;
        if (player != null) {
            try {
                player.join(500);
            } catch (InterruptedException e) {
            }
            if (player.isAlive()) {
                sLine.stop();
                try {
                    player.join(3000);
                } catch (InterruptedException e1) {
                }
            }
        }
        player = null;
    }

    /**
     * Starts recorder line thread.
     * It will be stopped in {@link #stopRecorder}.
     *
     * @see Recorder
     */
    public void startRecorder()
        throws LineUnavailableException
    {
        // Same pattern as startPlayer, for tLine and the Recorder thread.
        recorder = new Recorder();
        recorder.setPriority(Thread.MAX_PRIORITY);
        recording = true;
        released = false;
        recorder.start();
        ResourceStore.toLog("startRecorder " + recorder);
    }

    /**
     * Stopping tLine makes a blocked read return early, so the thread can see recording is false
     * and exit.
     */
    public synchronized void stopRecorder() {
        ResourceStore.toLog("stopRecorder " + recorder);
        recording = false;
        if (recorder != null) {
            try {
                recorder.join(500);
            } catch (InterruptedException e) {
            }
            if (recorder.isAlive()) {
                tLine.stop();
                try {
                    recorder.join(3000);
                } catch (InterruptedException e1) {
                }
            }
        }
        recorder = null;
    }

    /**
     * The playback getters return 0 when no volume or master gain control is found for the current
     * speaker.
     */
    public float getPlaybackMinLevel() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) return 0.0f;
        return fc.getMinimum();
    }

    public float getPlaybackMaxLevel() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) return 0.0f;
        return fc.getMaximum();
    }

    public float getPlaybackControlPrecision() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) return 0.0f;
        return fc.getPrecision();
    }

    /**
     * Range and step of the microphone volume control chosen by getRecordControl, or 0 when none
     * exists.
     */
    public float getRecordMinLevel() {
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) return 0.0f;
        return micVolume != null ? micVolume.getMinimum() : 0.0f;
    }

    public float getRecordMaxLevel() {
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) return 0.0f;
        return micVolume != null ? micVolume.getMaximum() : 0.0f;
    }

    public float getRecordControlPrecision() {
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) return 0.0f;
        return micVolume != null ? micVolume.getPrecision() : 0.0f;
    }

    /**
     * Sets microphone mute on/off.
     */
    public void setMute(boolean state) {
        // Read on every recorder frame. While muted, frames are still read and levels measured,
        // but only a periodic silent frame is written.
        this.mute = state;
    }

    /**
     * Returns microphone mute status.
     */
    public boolean getMute() {
        return mute;
    }

    /**
     * Milliseconds of line buffer, read when the next Player thread starts; a running player keeps
     * its old size.
     */
    public void setPlaybackBuffer(int millis) {
        this.sbufSize = millis;
    }

    public void setRecordBuffer(int millis) {
        this.tbufSize = millis;
    }

    /**
     * Takes effect on the next setCaptureAGC(true). Mode 1 also makes the recorder copy the
     * processor's capture level to the device volume on every frame.
     */
    public void setAGCRecordMode(int mode) {
        agcRecordMode = mode;
    }

    public void setAGCPlaybackMode(int mode) {
        agcPlaybackMode = mode;
    }

    /**
     * -1 turns the flag off and 0 keeps the current delay. A running recorder gets the value at
     * once; it is also stored for the next recorder start.
     */
    public void setAEC(int value) {
        // Worked cases: setAEC(0) keeps 140 and passes it on; setAEC(200) stores and passes 200;
        // setAEC(-1) clears the flag and stores and passes -1 as the delay.
        aecEnabled = (value != -1);
        if (value == 0) value = stream_delay_ms;
        stream_delay_ms = value;
        if (recorder != null) {
            recorder.setAEC(value);
        }
        ResourceStore.toLog("setAEC:" + value + " recorder=" + recorder);
    }

    public boolean getAEC() {
        return aecEnabled;
    }

    public boolean getAGCPlayback() {
        return agcPlayback;
    }

    public boolean getAGCRecord() {
        return agcRecord;
    }

    /**
     * Lists the names in mixer order that have a microphone line, with duplicates from same-named
     * mixers removed. Keys extended with trailing spaces for a mixer's further lines are not
     * listed, because the list holds mixer names only.
     */
    public Enumeration<String> getCaptureLines() {
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
            if (tlines.containsKey(name) && !v.contains(name)) v.add(name);

		}
        return v.elements();
    }

    /**
     * Same as getCaptureLines, but for names that have a speaker line.
     */
    public Enumeration<String> getPlaybackLines() {
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
            if (slines.containsKey(name) && !v.contains(name)) v.add(name);

		}
        return v.elements();
    }

    public void openCaptureLine(String linename)
        throws Exception
    {
        setTargetLine(linename);
    }

    public void openPlaybackLine(String linename)
        throws Exception
    {
        setSourceLine(linename);
    }

    public void closeCaptureLine() {
        stopRecorder();
    }

    public void closePlaybackLine() {
        stopPlayer();
    }

    /**
     * The recorder polls this field and starts writing on its next frame; no thread is started
     * here.
     */
    public void startCapture(OutputStream stream) {
        output = stream;
        ResourceStore.toLog("startCapture output=" + output + " tLineStarted=" + tLineStarted);
    }

    /**
     * The player polls this field, opens its line and starts reading on its next pass.
     */
    public void startPlayback(InputStream stream) {
        input = stream;
        ResourceStore.toLog("startPlayback input=" + input + " sLineStarted=" + sLineStarted);
    }

    /**
     * Clearing output makes the recorder idle. Stopping the line here also makes a pending read
     * return without waiting for a full frame.
     */
    public void stopCapture() {
        output = null;
        if (!alwaysRunning && tLine != null) tLine.stop();
        ResourceStore.toLog("stopCapture output=" + output + " tLineStarted=" + tLineStarted);
    }

    /**
     * The line is closed here as well; the player reopens it when a new input stream arrives.
     */
    public void stopPlayback() {
        ResourceStore.toLog("stopPlayback input=" + input + " sLineStarted=" + sLineStarted);
        input = null;
        if (sLine != null) {
            sLine.stop();
            sLine.close();
        }
    }

    /**
     * 0 is passed to turn AGC off; otherwise the stored record mode is used. With no recorder
     * running, only the flag changes.
     */
    public void setCaptureAGC(boolean mode) {
        this.agcRecord = mode;
        if (recorder != null) {
            recorder.setAGC(mode ? agcRecordMode : 0);
        }
    }

    /**
     * The processor mode changes only while a player exists; otherwise only the flag is kept.
     */
    public void setPlaybackAGC(boolean mode) {
        this.agcPlayback = mode;
        if (player != null) {
            player.setAGC(mode ? agcPlaybackMode : 0);
        }
    }

    public void setVAD(boolean mode) {
        vad = mode;
    }

    public void setState(boolean state) {
    }

    /**
     * Returns latest level of playback stream.
     *
     * @return current level of the playback stream.
     */
    public int getPlaybackStreamLevel() {
        return playlevel;
    }

    /**
     * Returns latest level of capture stream.
     *
     * @return current level of the capture stream.
     */
    public int getCaptureStreamLevel() {
        return reclevel;
    }

    /**
     * Stores the level even when no control exists, so it is applied once a line with a control is
     * chosen.
     */
    public void setCaptureLevel(float level) {
        setFloatControlLevel(getRecordControl(), level);
        recordlevel = level;
    }

    public void setPlaybackLevel(float level) {
        setFloatControlLevel(getPlaybackControl(), level);
    }

    /**
     * Returns volume value of capturing device scaled to the range 0..1.
     */
    public float getCaptureLevel() {
        return getFloatControlLevel(getRecordControl());
    }


    public float  getPlaybackLevel() {
        return getFloatControlLevel(getPlaybackControl());
    }

    /**
     * A level with magnitude below 1 is a fraction of the range. For example, on a 0..65536
     * control, 0.25 gives 16384, and -0.5 gives -32768, which clamps to 0. Any other level is an
     * absolute value clamped to the range. Exactly 1.0 takes the absolute branch, so on a 0..1
     * control it gives the maximum, but on a -80..6 control it sets 1.0 itself.
     */
    private void setFloatControlLevel(FloatControl fc, float level) {
        if (fc == null) return;
        float value = level;
        if (Math.abs(level) < 1.0f) {
            value = (fc.getMaximum() - fc.getMinimum()) * level + fc.getMinimum();
            if (value > fc.getMaximum()) {
                value = fc.getMaximum();
            } else if (value < fc.getMinimum()) {
                value = fc.getMinimum();
            }
        } else {
            if (level >= fc.getMaximum()) {
                value = fc.getMaximum();
            } else if (level <= fc.getMinimum()) {
                value = fc.getMinimum();
            }
        }
        fc.setValue(value);
    }

    /**
     * Inverse of the fraction case above: the value's position in the range, from 0 at the minimum
     * to 1 at the maximum.
     */
    private float getFloatControlLevel(FloatControl fc) {
        if (fc == null) return 0.0f;
        return (fc.getValue() - fc.getMinimum()) /
            (fc.getMaximum() - fc.getMinimum());
    }

    /**
     * Scales each little-endian 16-bit sample by d in place. The length must be even. Results
     * outside 16 bits are not clamped, so only their low 16 bits are stored.
     */
    private void amp(byte[] pcm, double d) {
        int i = 0;
        while (i < pcm.length) {
            int v = (int)((((int)pcm[i + 1]) << 8 | pcm[i]&0xFF)*d);

            pcm[i++] = (byte)(v & 0xFF);
            pcm[i++] = (byte)(v >> 8);
        }
    }

    /**
     * One thread per selected speaker line, started by startPlayer and ended by stopPlayer. It
     * owns opening, writing and closing sLine while it runs.
     */
    class Player extends Thread {

        /**
         * Shadows the outer frameTime with the same 10 ms.
         */
        int frameTime = 10;

        /**
         * 512 after the input ends and 256 after a release request; only logged when the thread
         * exits.
         */
        private int result = 512;

        private boolean termstop;

        public Player() {
        }

        /**
         * Makes the idle wait return and sets the logged result; the loop itself continues while
         * playing is true.
         */
        public void release() {
            termstop = true;
        }

        public void setAGC(int mode) {
            spPlayback.setAGC(mode);
        }

        /**
         * Sets noise suppression mode of the playback processor.
         * @param mode
         */
        public void setNoiseSuppression(int mode) {
            spPlayback.setNoiseSuppression(mode);
        }

        public void run() {
            // 120 ms × 2 bytes × 48 samples per ms gives an 11520-byte line buffer. bufsize is 160
            // bytes, which is 80 samples or 10 ms at 8 kHz, and datar is six times that: 960
            // bytes, or 10 ms at 48 kHz.
            int linebufsize = (int) (sbufSize * (format.getSampleSizeInBits() / 8) *
                (format.getSampleRate() / 1000));
            int bufsize = frameTime*16;
            byte[] data = new byte[bufsize];
            byte[] datar = new byte[bufsize*6];
            byte[] no_data = new byte[bufsize];
            for (int i = 0; i < no_data.length; i++) {
                no_data[i] = 0;
            }
            byte[] no_datar = new byte[bufsize*6];
            for (int i = 0; i < no_datar.length; i++) {
                no_datar[i] = 0;
            }
            // Offset of the next noise slice in GAUSSIAN, kept across frames.
            int g = 0;
            ResourceStore.toLog("Player line thread started"
                                + " sbuf=" + sLine.getBufferSize()
                                + " frameRate=" + sLine.getFormat().getFrameRate()
                                + " frameSize=" + sLine.getFormat().getFrameSize()
                                + " sampleRate=" + sLine.getFormat().getSampleRate());
            // The listener only tracks START and STOP for the logs and is removed when the thread
            // exits.
            LineListener listener = new LineListener() {
                    public void update(LineEvent event) {
                        ResourceStore.toLog("Player Line update:" + event.getType());
                        if (event.getType() == LineEvent.Type.START) {
                            sLineStarted = true;
                        } else if (event.getType() == LineEvent.Type.STOP) {
                            sLineStarted = false;
                        }
                    }
                };
            sLine.addLineListener(listener);
            while (playing) {
                if (termstop) {
                    result = 256;
                    termstop = false;
                }
                try {
                    // With no input, the line is stopped and closed and the processor is reset.
                    // The thread then polls every 10 ms until input arrives, playing ends or
                    // release is called.
                    if (input == null) {
                        ResourceStore.toLog("Player line input null");
                        spPlayback.reset();
                        if (sLine.isRunning()) {
                            sLine.stop();
                        }
                        sLine.close();
                        ResourceStore.toLog("Player line stopped");
                        playlevel = 0;
                        while (playing && !termstop && input == null) {
                            sleep(frameTime);
                        }
                        ResourceStore.toLog("Player line continue");
                        continue;
                    }
                    // The line is opened lazily at the latest buffer size. The 100 ms pause after
                    // start comes before the first write.
                    if (!sLine.isOpen()) {
                        sLine.open(format, linebufsize);
                        sLine.start();
                        sleep(100);
                        ResourceStore.toLog("Player line started");
                    }
                    int numBytesRead = 0;
                    // Reads until a full 160-byte frame is in hand. A read of 0 ends the frame
                    // early with what was read, and -1 marks the end of the stream.
                    do {
                        int len = input.read(data, numBytesRead, (bufsize - numBytesRead));
                        if (len <= 0) {
                            if (len == -1) {
                                numBytesRead = -1;
                            }
                            break;
                        }
                        numBytesRead += len;
                    } while (numBytesRead < bufsize);
                    // At end of stream the input is dropped, so the next pass closes the line and
                    // idles.
                    if (numBytesRead == -1) {
                        result = 512;
                        input = null;
                    } else {
                        // An empty read plays a noise slice. The slice then goes through level,
                        // processing and resampling like real data, and g wraps to 0 after the
                        // last slice.
                        if (numBytesRead == 0) {
                            // no data available: play low-level noise
                            System.arraycopy(GAUSSIAN, g, data, 0, bufsize);
                            if ((g += bufsize) >= GAUSSIAN.length) g = 0;
                        } else
                           if (numBytesRead < bufsize) {
                               spPlayback.resample(data, datar);
                               sLine.write(datar, 0, numBytesRead*6);
                               continue;
                           }
                        playlevel = getLevel(data);
                        // VAD
                        int vad = spPlayback.process(data);
                        // process returns 0 for a silent frame. If the pipe holds more than its
                        // minimum buffer, the silent frame is skipped to shorten the delay. It is
                        // neither played nor passed to the record processor.
                        if (vad == 0 && input instanceof PipeInputStream &&
                            input.available() > ((PipeInputStream)input).getMinBufferSize()) {
                            // drop silent frame while the input is backed up
                            continue;
                        }
                        // write blocks until the line accepts the 960 bytes, which paces the loop
                        // at the line's rate. The 8 kHz frame just played then goes to the record
                        // processor through render.
                        spPlayback.resample(data, datar);
                        sLine.write(datar, 0, datar.length);
                        spRecord.render(data);
                    }
                } catch (Exception t) {
                    // Any failure drops the input, so the next pass takes the idle branch and
                    // closes the line.
                    t.printStackTrace();
                    input = null;
                }
            }
            // drain lets buffered audio finish before stop. The line is closed even if it was not
            // running.
            if (sLine.isRunning()) {
                sLine.drain();
                sLine.stop();
            }
            sLine.close();
            sLine.removeLineListener(listener);
            spPlayback.reset();
            ResourceStore.toLog("Player line thread stopped. result=" + result);
        }
    }

    /**
     * One thread per selected microphone line, started by startRecorder and ended by stopRecorder.
     * It owns opening, reading and closing tLine while it runs.
     */
    class Recorder extends Thread {

        int frameTime = 10;

        public Recorder() {
        }

        public void setAEC(int value) {
            spRecord.setEchoCancellation(value);
        }

        public void setAGC(int mode) {
            spRecord.setAGC(mode);
        }

        /**
         * Sets noise suppression mode of the record processor.
         * @param mode
         */
        public void setNoiseSuppression(int mode) {
            spRecord.setNoiseSuppression(mode);
        }

        public void run() {
            ResourceStore.toLog("Recorder line thread started"
                                + " tbuf=" + tLine.getBufferSize()
                                + " frameRate=" + tLine.getFormat().getFrameRate()
                                + " frameSize=" + tLine.getFormat().getFrameSize()
                                + " sampleRate=" + tLine.getFormat().getSampleRate()
                                + " vad=" + vad);
            // VAD mode and echo delay are taken from the fields at each thread start; later setVAD
            // calls only affect frame dropping.
            spRecord.setVAD(vad ? 1 : 0);
            spRecord.setEchoCancellation(stream_delay_ms);
            // 120 ms × 2 × 48 gives an 11520-byte line buffer. bufsize is 10 × 16 × 48 / 8 = 960
            // bytes, or 10 ms at 48 kHz, which resamples into 160-byte 8 kHz frames.
            int linebufsize = (int) (tbufSize * (format.getSampleSizeInBits() / 8) *
                (format.getSampleRate() / 1000));
            int bits = format.getSampleSizeInBits();
            int samples = (int) (format.getSampleRate()/1000);
            int bufsize = frameTime*bits*samples/8;
            byte[] data = new byte[bufsize];
            byte[] datar = new byte[frameTime*16];
            byte[] no_input = new byte[frameTime*16];
            for (int i = 0; i < no_input.length; i++) {
                no_input[i] = 0;
            }
            // Counts muted or silent frames since the last write. It is shared by the mute and VAD
            // branches.
            int s = 0;
            LineListener listener = new LineListener() {
                    public void update(LineEvent event) {
                        ResourceStore.toLog("Recorder Line update:" + event.getType());
                        if (event.getType() == LineEvent.Type.START) {
                            tLineStarted = true;
                        } else if (event.getType() == LineEvent.Type.STOP) {
                            tLineStarted = false;
                        }
                    }
                };
            tLine.addLineListener(listener);
            // The line is opened before capture starts. A failure is only logged, because the loop
            // opens it again once an output stream is set.
            try {
                tLine.open(format, linebufsize);
                ResourceStore.toLog("Recorder line started");
            } catch (Exception e) {
                ResourceStore.error("Recorder Line open:", e);
            }
            while (recording) {
                try {
                    // Without output, the line is stopped unless alwaysRunning is set, and the
                    // thread polls every 10 ms. On resume with alwaysRunning, buffered audio is
                    // flushed and the processor is reset so stale sound is not sent.
                    if (output == null) {
                        ResourceStore.toLog("Recorder line input null");
                        if (tLine.isActive() && !alwaysRunning) {
                            tLine.stop();
                        }
                        ResourceStore.toLog("Recorder line stopped");
                        reclevel = 0;
                        while (recording && output == null) {
                            sleep(frameTime);
                        }
                        if (alwaysRunning) {
                            setCaptureLevel(recordlevel);
                            tLine.flush();
                            spRecord.reset();
                        }
                        ResourceStore.toLog("Recorder line continue. isOpen=" + tLine.isOpen());
                        continue;
                    }
                    // Reopening and restarting both apply the stored capture level again. A
                    // restart also resets the processor, because there is a gap in the audio.
                    if (!tLine.isOpen()) {
                        tLine.open(format, linebufsize);
                        setCaptureLevel(recordlevel);
                    }
                    if (!tLine.isActive()) {
                        tLine.start();
                        spRecord.reset();
                        setCaptureLevel(recordlevel);
                        ResourceStore.toLog("Recorder line started");
                    }
                    // read blocks for a full 960 bytes unless the line is stopped or closed. It
                    // returns 0 when stopped, and the thread then sleeps a frame and retries.
                    int numBytesRead = tLine.read(data, 0, bufsize);
                    if (numBytesRead == 0) {
                        reclevel = 0;
                        try {sleep(frameTime);} catch(Exception e) {};
                        continue;
                    }
                    spRecord.resample(data, datar);
                    // The level is measured on the 8 kHz frame before processing, so it reflects
                    // the raw microphone, including while muted.
                    reclevel = getLevel(datar);
                    // Another thread may clear output during the blocking read, so it is checked
                    // again before writing.
                    if (output == null) {
                        try {sleep(frameTime);} catch(Exception e) {};
                        continue;
                    }
                    // While muted, one 160-byte silent frame is written after every 301 frames
                    // read, about every 3 s.
                    if (mute) {
                        s++;
                        if (s > 300) {
                            s = 0;
                            output.write(no_input, 0, no_input.length);
                        }
                    } else {
                        int v = spRecord.process(datar);
                        // With VAD on, silent frames are dropped, except that every 300th one is
                        // written.
                        if (vad && v == 0) {
                            s++;
                            if (s < 300) continue;
                            s = 0;
                        }
                        output.write(datar, 0, datar.length);
                        // In mode 1, the processor's capture level is copied to the device volume.
                        // For example, 128/256 gives 0.5, the middle of the control's range, and
                        // the level is then handed back to the processor.
                        if (agcRecordMode == 1) {
                            int level = spRecord.getSoundCaptureLevel();
                            setCaptureLevel(((float)level)/256);
                            spRecord.setSoundCaptureLevel(level);
                        }
                    }
                } catch(Exception t) {
                    // An output IOException drops the stream so the thread idles. Other failures
                    // only pause one frame and retry.
                    if (t instanceof IOException) {
                        ResourceStore.error("Recorder output:", t);
                        output = null;
                    }
                    try {sleep(frameTime);} catch(Exception e) {};
                }
            }
            // On exit, the processor is reset and the line is stopped, closed and freed from the
            // listener.
            spRecord.reset();
            ResourceStore.toLog("Recorder line thread stopping. run=" + tLine.isRunning());
            if (tLine.isRunning()) {
                tLine.stop();
            }
            tLine.close();
            tLine.removeLineListener(listener);
            ResourceStore.toLog("Recorder line thread stopped. rel=" + released);
        }
    }

    /**
     * Sums absolute signed 16-bit little-endian samples and divides by the byte count, giving half
     * the mean amplitude. For example, 160 bytes of samples at 1000 give 80 × 1000 / 160 = 500.
     */
    private int getLevel(byte[] data) {
        int midvalue = 0;
        for (int i = 0; i < data.length; i+=2) {
            midvalue += Math.abs(data[i+1] << 8 | data[i]&0xFF);
        }
        return midvalue/data.length;
    }

    /**
     * Returns false and keeps every table when the normalized mixer names match the last scan in
     * content and order. Otherwise it rebuilds the name list and all four tables, which creates
     * new line objects.
     */
    public boolean findAudioDevices() {
        Vector lines = new Vector();
        Mixer.Info[] mixInfo = javax.sound.sampled.AudioSystem.getMixerInfo();

        // Collect normalized names of all mixers
        for (int i = 0; i < mixInfo.length; i++) {
            lines.add(checkName(mixInfo[i].getName()));
        }
        if (lines.equals(this.lines)) return false;
        this.lines = lines;
        slines = new Hashtable();
        tlines = new Hashtable();
        scontrols = new Hashtable();
        tcontrols = new Hashtable();

        for (int i = 0; i < mixInfo.length; i++) {
            String mixName = checkName(mixInfo[i].getName());
            ResourceStore.toLog("MIXER " + mixName);

            Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixInfo[i]);

            // Loop through Mixer's info for all source data lines (speakers)
            Line.Info[] info = mixer.getSourceLineInfo();
            // In Java Sound, speaker data lines are source lines. Input ports such as the
            // microphone are also source lines of port mixers, so their volume controls go into
            // the capture table.
            for (int j = 0; j < info.length; j++) {
                try {
                    Line line = mixer.getLine(info[j]);
                    String key = mixName;
                    // A further line with the same key gets trailing spaces: the second line from
                    // mixer "X" is stored as "X ", the third as "X  ".
                    if (line instanceof SourceDataLine) {
                        while(slines.containsKey(key)) key += " ";
                        slines.put(key, line);
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) scontrols.put(key, controls);
                        ResourceStore.toLog("SourceDataLine: " + info[j] + " controls=" + controls);
                    } else {
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            while(tcontrols.containsKey(key)) key += " ";
                            tcontrols.put(key, controls);
                        }
                        ResourceStore.toLog("SourcePort: " + info[j] + " controls=" + controls);
                    }
                } catch (Exception e) {
                    ResourceStore.toLog(e.toString());
                }
            }

            // Loop through Mixer's info for all target lines (microphones) and ports
            info = mixer.getTargetLineInfo();
            // Target data lines are microphones. Target ports other than the microphone port are
            // output ports, whose volumes go into the playback table.
            for (int j = 0; j < info.length; j++) {
                try {
                    Line line = mixer.getLine(info[j]);
                    String key = mixName;
                    if (line instanceof TargetDataLine) {
                        while(tlines.containsKey(key)) key += " ";
                        tlines.put(key, line);
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) tcontrols.put(key, controls);
                        ResourceStore.toLog("TargetDataLine: " + info[j] + " controls=" + controls);
                    } else if (line instanceof Port && !line.getLineInfo().matches(Port.Info.MICROPHONE)) {
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            while(scontrols.containsKey(key)) key += " ";
                            scontrols.put(key, controls);
                        }
                        ResourceStore.toLog("TargetPort: " + info[j] + " controls=" + controls);
                    }
                } catch (Exception e) {
                    ResourceStore.toLog(e.toString());
                }

            }
        }
        return true;
    }

    /**
     * Searches for floatcontrol by type with sources(line) controls.
     * @param line target line to search controls.
     * @param type type of needed float control.
     */
    private Vector getControls(Line line, Control.Type type) {
        // Opens the line to read its controls. It adds each matching plain control, but only the
        // matching members of the first compound control that has any. An exception ends the
        // search and returns what was found so far.
        Control[] c;
        Vector controls = new Vector();
        try {
            line.open();
            c = line.getControls();
            boolean ca = false;
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    if (!ca) {
                        Control[] c1 = ((CompoundControl) c[i]).
                            getMemberControls();
                        for (int j = 0; j < c1.length; j++) {
                            if (c1[j].getType().equals(type)) {
                                controls.addElement(c1[j]);
                                ca = true;
                            }
                        }
                    }
                }
                else if (c[i].getType().equals(type)) {
                    controls.addElement(c[i]);
                }
            }
            // Data lines, and lines with no match, are closed. A port with volume controls is left
            // open so its controls can still be read and set later.
            if (line instanceof DataLine || controls.isEmpty()) line.close();
        }
        catch (Exception e) {
        }
        return controls;
    }

    /**
     * Searches for floatcontrol of VOLUME or MASTER_GAIN type with the line controls.
     * @return float control if it is found or null.
     */
    private FloatControl getPlaybackControl(Line line) {
        // Returns the first VOLUME or MASTER_GAIN control in control order; within a compound
        // control, its first matching member. On an exception it prints the trace and returns
        // null.
        try {
            Control[] c = line.getControls();
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    Control[] c1 = ((CompoundControl) c[i]).getMemberControls();
                    for (int j = 0; j < c1.length; j++) {
                        if (c1[j].getType().equals(FloatControl.Type.VOLUME) ||
                            c1[j].getType().equals(FloatControl.Type.MASTER_GAIN)) {
                            return (FloatControl) c1[j];
                        }
                    }
                }
                else if (c[i].getType().equals(FloatControl.Type.VOLUME) ||
                         c[i].getType().equals(FloatControl.Type.MASTER_GAIN)) {
                    return (FloatControl) c[i];
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches for volume control of the current speaker line.
     * @return float control if it is found or null.
     */
    private FloatControl getPlaybackControl() {
        // Matches a playback-table key against the speaker name, ignoring any part from '[' on. A
        // key starting with "Port " also matches by the rest of its name: for example, "Port X
        // [y]" matches the speaker "X". The first matching key in Hashtable order wins. With no
        // match, the line's own MASTER_GAIN is used if it has one.
        if (sLine == null) return null;
        if (sLineName != null) {
            Enumeration en = scontrols.keys();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                int n = name.indexOf('[');
                String sname = (n != -1) ? name.substring(0, n).trim() : name;
                if (sLineName.indexOf(sname) != -1 || (name.startsWith("Port ") && sLineName.indexOf(sname.substring(5)) != -1)) {
                    Vector controls = (Vector) scontrols.get(name);
                    if (controls != null && !controls.isEmpty()) return (FloatControl) controls.get(0);
                }
            }
        }
        if (!sLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) return null;
        return (FloatControl) sLine.getControl(FloatControl.Type.MASTER_GAIN);
    }

    /**
     * Searches for volume control of the current microphone line.
     * @return float control if it is found or null.
     */
    private FloatControl getRecordControl() {
        // Uses tLineName only, so it works even before tLine is set. The first key in Hashtable
        // order with controls is taken whatever its name; after that, only keys matching the
        // microphone name replace it. The last matching key therefore wins, or the first key when
        // none match.
        if (tLineName == null) return null;
        FloatControl control = null;
        Enumeration en = tcontrols.keys();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            int n = name.indexOf('[');
            String tname = (n != -1) ? name.substring(0, n).trim() : name;
            if (control != null &&
                (tLineName.indexOf(tname) == -1 && !(name.startsWith("Port ") && tLineName.indexOf(tname.substring(5)) != -1))) {
                continue;
            }
            Vector controls = (Vector) tcontrols.get(name);
            if (controls != null && !controls.isEmpty()) control = (FloatControl) controls.get(0);
        }
        return control;
    }

    /**
     * Splits on spaces and normalizes each token, so runs of spaces collapse to one. Names
     * beginning "Primary Sound" become one fixed name.
     */
    protected static String checkName(String name) {
        if (name.startsWith("Primary Sound")) {
            return "Primary Sound Device";
        }
        String result = "";
        StringTokenizer stz = new StringTokenizer(name, " ");
        while (stz.hasMoreTokens()) {
			String str = stz.nextToken().trim();
            result += checkToken(str) + " ";
        }
        return result.trim();
    }

    protected static String checkToken(String name) {
        // "/" becomes "_". Any ASCII letter (A–Z or a–z) returns the token unchanged.
        name = name.replace("/", "_");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c > '@' && c < '[' || c > '`' && c < '{') return name;
        }
        // A token already holding one of the listed letters is kept. Otherwise all 20 ordered
        // pairs of the five charsets are tried in order, and the first result with such a letter
        // wins. If none has one, the token is returned unchanged.
        if (inChar(name, CHAR_RU)) return name;
        // try re-decoding the token until Cyrillic letters appear
        for (int i = 0; i < dec.length; i++) {
		    for (int j = 0; j < dec.length; j++) {
                if (i == j) continue;
                try {
                    byte[] b = name.getBytes(dec[i]);
                    String converted = new String(b, dec[j]);
                    if (inChar(converted, CHAR_RU)) {
                        return converted;
                    }
                } catch(UnsupportedEncodingException t) {
                }
            }
        }
        return name;
    }

    /**
     * True when the lowercased string contains any single character of test.
     */
    private static boolean inChar(String str, String test) {
        for (int i = 0; i < test.length(); i++) {
            int n = str.toLowerCase().indexOf(test.charAt(i));
            if (n != -1) return true;
        }
        return false;
    }

}
