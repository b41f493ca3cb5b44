package smile.cti.phone.audio;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.ToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.util.ResourceStore;

/**
 * Audio device operation: play audio files, play audio streams, record from audio input and etc.
 */
public class AudioDevice {
    public static final int MAIN_LINE = 0;
    public static final int PAGING_LINE = 1;

    private AudioSystem audio;
    private InputStream in;
    private String sLineName;
    private String tLineName;
    private String pLineName;
    private volatile boolean released;
    private volatile boolean playing;
    private volatile boolean playbreak;
    private float ringLevel;
    private boolean agcPlayback;  // turn AGC playback state
    private boolean agcRecord;    // turn AGC record state
    private boolean aecEnabled;   // turn AEC state
    private boolean capturing;

    /**
     * Opens the first capture line that opens without error, logging each failure and trying the
     * next name. Only the first playback line name is kept, and it also becomes the paging line.
     * No playback line is opened here.
     */
    public AudioDevice(AudioSystem audio) {
        this.audio = audio;
        for(Enumeration e = audio.getCaptureLines(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            try {
                setTargetLine(name);
                break;
            } catch(Exception ex) {
                ResourceStore.toLog(name + ": " + ex);
            }
        }
        for(Enumeration e = audio.getPlaybackLines(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            try {
                if(sLineName == null) {
                    sLineName = name;
                }
                if(tLineName == null) {
                    tLineName = name;
                }
            } catch(Exception ex) {
                ResourceStore.toLog(name + ": " + ex);
            }
        }
        pLineName = sLineName;
        // -1 means no ring level, so play leaves the playback level alone.
        ringLevel = (audio instanceof smile.cti.phone.audio.impl.AudioDevice)? 1 : -1;
	}


    /**
     * Release lines.
     */
	public void closeLines() {
		audio.closeCaptureLine();
		audio.closePlaybackLine();
	}


	/**
	 * @return Enumeration of source lines (speaker).
	 */
	public Enumeration getSourceLines() {
		return audio.getPlaybackLines();
	}
	
	/**
	 * @return Enumeration of target lines (microphone).
	 */
	public Enumeration getTargetLines() {
		return audio.getCaptureLines();
	}
	
	/**
	 * @return Name of currently opened source main line.
	 */
	public String getSourceLineName() {
		return sLineName;
	}
	
	/**
	 * @return Name of currently opened target main line.
	 */
	public String getTargetLineName() {
		return tLineName;
	}
	
	/**
	 * Set source paging line (speaker).
	 * 
	 * @param name The name of audio line.
	 */
	public void setPagingLine(String name) throws Exception {
		// Only stores the name. The line is opened by the next paging play.
		pLineName = name;
	}
	
	/**
	 * @return Name of currently opened source paging line.
	 */
	public String getPagingLineName() {
		return pLineName;
	}
	
	/**
	 * Set source main line (speaker).
	 * 
	 * @param linename The name of audio line.
	 * @throws Exception Error loading line.
	 */
	public void setSourceLine(String linename) throws Exception {
		// The name is recorded only after the open succeeds, so a failed open keeps the old name.
		audio.openPlaybackLine(linename);
		sLineName = linename;
	}

	/**
	 * Set target main line (microphone).
	 * 
	 * @param linename The name of audio line.
	 * @throws Exception Error loading line.
	 */
	public void setTargetLine(String linename) throws Exception {
		audio.openCaptureLine(linename);
		tLineName = linename;
	}
	
	public InputStream getInputStream() {
		return in;
	}

    /**
     * Set audio stream opened by some parser object.
     *
     * @param  in the audio stream in raw format;
     * @see #play(InputStream,int,boolean)
     */
	public void setInputStream(InputStream in) {
		this.in = in;
		// A play() call in progress polls released and returns 256 within about 10 ms, so this
		// stream takes over the line.
		if(playing) { // realtime stream (ex: someone is talking)
			released = true;
		}
		if(in != null) {
			try {
				// An open failure is ignored and playback is started anyway.
				audio.openPlaybackLine(sLineName);
			} catch(Exception e) {}
			audio.startPlayback(in);
		} else {
			audio.stopPlayback();
		}
	}
	
	/**
	 * Set audio stream as a target stream for recorded audio input.
	 * 
	 * @param out Stream to be fed with audio bytes, or null to stop capture.
	 */
	public void setOutputStream(OutputStream out) {
		if(out != null) {
			audio.startCapture(out);
			// While this is set, setCaptureTest does nothing.
			capturing = true;
		} else {
			audio.stopCapture();
			capturing = false;
		}
	}

	/**
	 * Set the playback level for source main line.
	 * 
	 * @param lvl The playback level to set.
	 */
	public void setPlaybackLevel(float lvl) {
		audio.setPlaybackLevel(lvl);
	}
	
	/**
	 * @return Playback level.
	 */
	public float getPlaybackLevel() {
		return audio.getPlaybackLevel();
	}
	
	/**
	 * Set record level for target main line.
	 * 
	 * @param lvl The record level to set.
	 */
	public void setRecordLevel(float lvl) {
		audio.setCaptureLevel(lvl);
	}
	
	/**
	 * @return Record level.
	 */
	public float getRecordLevel() {
		return audio.getCaptureLevel();
	}
	
	public void setMute(boolean flag) {
		audio.setMute(flag);
	}
	
	public boolean getMute() {
		return audio.getMute();
	}
	
	/**
	 * Release this audio device.
	 */
	public void release() {
		// Only sets a flag. A running play() returns 256 on its next 10 ms poll.
		released = true;
	}

    private InputStream getAudioFileInputStream(File file) throws Exception {
        InputStream in;
        // A missing file falls back to the class-path resource sounds/<name>, and the directory
        // part is dropped.
        if(file.exists()) {
            in = new FileInputStream(file);
        } else {
            in = getClass().getClassLoader().getResourceAsStream("sounds/" + file.getName());
        }
        wavFormatHeader hdr = new wavFormatHeader();
        in = new WaveParser().parseWavHeader(in, hdr);
        WavAudioFormat codec = hdr.getAudioFormat();
        if(codec.equals(WavAudioFormat.PCM_LINEAR16)){
            return in;
        }
        WavAudioFormat[] wav_formats = {WavAudioFormat.PCM_LINEAR16};
        AudioConverter acv = new AudioConverter();
        InputStream cin = acv.getInputStream(in, codec, wav_formats);
        // The parsed stream is closed before throwing, so the caller has nothing to close.
        if(cin == null){
            in.close();
            throw new Exception("Unsupported media format");
        }
        return cin;
    }

    public boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception {
        InputStream in = getAudioFileInputStream(file);
        if(fromSecond > 0) {
            try {
                // Skips 16000 bytes per second of 16-bit 8000 Hz audio, e.g. 3 s skips 48000
                // bytes. The int product overflows past 134217 s, and skip may skip fewer bytes.
                in.skip(fromSecond*16000);
            } catch(Exception e) {
                in.close();
                throw e;
            }
        }
        // lineName only chooses between the two lines. Any name other than sLineName, including
        // null, plays on pLineName.
        int lineType = sLineName.equals(lineName)? MAIN_LINE: PAGING_LINE;
        int result;
        try {
            result = play(lineType, in, maxtime);
        } finally {
            in.close();
        }
        // A timeout counts as success. Only an interrupted play (256) returns false.
        return (result == 512 || result == 32);
    }


    public void stopPlay() {
        // Same effect as release().
        released = true;
    }

    public int playSourceLine(String filename, int maxtime) {
        return play(MAIN_LINE, filename, maxtime);
    }

    public int playPagingLine(String filename, int maxtime) {
        return play(PAGING_LINE, filename, maxtime);
    }

    public int play(int lineType, String filename, int maxtime) {
        return play(lineType, new File(filename), maxtime, 0);
    }

    public int play(int lineType, File file, int maxtime, int fromSecond) { 
        // Stays -1 if opening, skipping or playing throws.
        int result = -1;       
        InputStream in = null;
        try {
            in = getAudioFileInputStream(file);
            if(fromSecond > 0) {
                in.skip(fromSecond*16000);
            }
            result = play(lineType, in, maxtime);
        } catch (Exception ex) {
            ResourceStore.toLog("play line=" + lineType + " file=" + file + " maxtime=" + maxtime + " error: " + ex);
        }
        // in is null when opening failed, and the resulting exception is ignored.
        try {
            in.close();
        } catch (Exception ignore) {
        }
        return result;
    }


    private int play(int lineType, InputStream in, int maxtime) throws Exception {
        ResourceStore.toLog("play line=" + lineType + " stream=" + in + " maxtime=" + maxtime);
        // A paging request plays on the main line when both names are equal.
        return play(in, maxtime, lineType == MAIN_LINE || sLineName.equals(pLineName));
    }

    private int play(InputStream in, int maxtime, boolean mainline) throws Exception {
        ResourceStore.toLog("play mainline=" + mainline + " playing=" + playing + " sLineName=" + sLineName + " pLineName=" + pLineName + " ringLevel=" + ringLevel);
        audio.openPlaybackLine(mainline? sLineName: pLineName);
        // The ring level applies only during this play, and the previous level is restored
        // afterwards.
        float playlevel = getPlaybackLevel();
        if(ringLevel != -1) {
            setPlaybackLevel(ringLevel);
        }
        int result = play(in, maxtime);
        if(ringLevel != -1) {
            setPlaybackLevel(playlevel);
        }
        return result;
    }

    /**
	 * Play tone or sound.
	 * 
	 * @param in Audio data in linear 16bit 8000Hz audio source port format.
     * @param maxtime Stop playback after timeout seconds, the time of audio if <= 0.
     * @return 32 on timeout, 512 at end of stream, 256 if interrupted or released.
	 */
	public int play(InputStream in, int maxtime) {
        // Preempts a running play. It polls every 10 ms, so 30 ms lets it see playbreak and clear
        // it before this call's loop starts checking the flag. The lock keeps a play that is just
        // ending from missing the flag, which would leave it set for the next play.
        synchronized(this) {
            if(playing) {
                playbreak = true;
                try {
                    Thread.sleep(30);
                } catch (Exception ignore) {
                }
            }
            playing = true;
            released = false;
        }
        // maxtime*1000 is an int product, so it overflows past 2147483 s.
        long timeout = maxtime*1000;
        if(timeout <= 0) {
            try {
                // 16-bit 8000 Hz audio is 16 bytes per ms, so /8 gives twice the duration, e.g.
                // 16000 bytes give 2000 ms. The drained-stream check normally ends the loop first.
                timeout = in.available()/8;
            } catch (Exception ex) {
                timeout = 10000;
            }
        } 
        long e = System.currentTimeMillis() + timeout;
        ResourceStore.toLog("play line start: timeout=" + timeout + " in=" + this.in);
		audio.startPlayback(in);
        try {
            // Ends on preemption, release, timeout, or when available() reports no bytes left. An
            // exception also ends it.
            do {
                Thread.sleep(10);
            } while(!playbreak && !released && System.currentTimeMillis() < e && in.available() > 0);
        } catch (Exception ignore) {
        }
        // Interruption wins over timeout.
        int result = released || playbreak? 
                256 : 
                (System.currentTimeMillis() >= e? 32: 512);
        ResourceStore.toLog("play line end: result=" + result + " playbreak=" + playbreak + " released=" + released + " in=" + this.in);
        // Preempted: the newer play owns playing, so only the flag is reset. Under the lock a
        // play that is just starting sees either this play still playing or its end.
        synchronized(this) {
            if(playbreak) {
                playbreak = false;
            } else {
                playing = false;
                // this.in is the stream set by setInputStream, not the one just played.
                if(this.in == null) {
                    if(released) {
                        try {
                            Thread.sleep(100); //wait for queued frames
                        } catch (Exception ignore) {
                        }
                    }
                    // Checked again because setInputStream may set a stream during the wait.
                    if(this.in == null) {
                        audio.stopPlayback();
                    }
                } else if(this.in instanceof PipeInputStream) {
                    // A realtime stream that was playing before resumes. Streams of other types are
                    // left as they are.
                    audio.startPlayback(this.in ); //continue realtime playback(audio stream)
                }
            }
        }
        return result;
	}

    public boolean isPlaying() {
        return playing;
    }

    /**
	 * Play local tone, sound an audio stream (no pause).
	 * 
	 * @param tone Type of tone passed to ToneGenerator; null briefly stops playback when no stream is set.
     * @param lineType Line opened type to play tone: MAIN_LINE, PAGING_LINE.
	 */
	public int playTone(String tone, int lineType) {
		try {
			// With no tone and no stream set, playback runs for 15 ms and is stopped, returning 0.
			if(tone == null && in == null) {
                audio.startPlayback(null);
                Thread.sleep(15); //wait until out frame not transfered
                audio.stopPlayback();
                return 0;
            }
            // A maxtime of -1 makes the timeout come from the tone's byte count.
            return play(new ByteArrayInputStream(ToneGenerator.get(tone)), -1, lineType == MAIN_LINE);
		} catch(Exception e) {
            e.printStackTrace();
        }
        // Also 0 when anything threw.
        return 0;
	}
	
	/**
	 * Does nothing.
	 * 
	 * @return Always <b>true</b>.
	 */
	public boolean startSourceLine() {
		return true;
	}
	
	/**
	 * Does nothing.
	 */
	public void stopSourceLine() {
	}
	
	/**
	 * Does nothing; the data is ignored.
	 * 
	 * @param data Data to write into line.
	 */
	public void writeToLine(byte[] data) {
	}
	
	/**
	 * Stop local operation (like play tone, dtmf, sound).
	 */
	public void stopOperation() {
        audio.stopPlayback();
		// Any running play loop returns 256 on its next poll.
		released = true;
	}

    /**
     * Turn AGC state for audio stream on/off.
     * @param flag <b>true</b> - AGC on, <b>false</b> - AGC off.
     */
    public void setAGCRecord(boolean flag) {
        audio.setCaptureAGC(flag);
        agcRecord = flag;
    }

    /**
     * Turn AGC state for audio stream on/off.
     * @param flag <b>true</b> - AGC on, <b>false</b> - AGC off.
     */
    public void setAGCPlayback(boolean flag) {
        audio.setPlaybackAGC(flag);
        agcPlayback = flag;
    }

    /**
     * Set AEC state.
     * @param delay Delay in msec, or -1 to disable AEC.
     */
    public void setAEC(int delay) {
        audio.setAEC(delay);
        // Any value but -1, including 0, counts as enabled.
        aecEnabled = delay != -1;
    }

    /**
     * Get current AEC state.
     * @return <b>true</b> - AEC on, <b>false</b> - AEC off.
     */
    public boolean getAEC() {
        return aecEnabled;
    }

    /**
     * Get current AGC state for audio stream.
     * @return <b>true</b> - AGC on, <b>false</b> - AGC off.
     */
    public boolean getAGCPlayback() {
        return agcPlayback;
    }

    /**
     * Get current AGC state for audio stream.
     * @return <b>true</b> - AGC on, <b>false</b> - AGC off.
     */
    public boolean getAGCRecord() {
        return agcRecord;
    }

    /**
     * Set capture test state on/off.
     * @param flag Test state.
     */
    public void setCaptureTest(boolean flag) {
        // A test capture never replaces a capture started by setOutputStream.
        if(capturing) {
            return;
        }
        if(flag) {
			// Captured bytes go to a buffer nobody reads.
			audio.startCapture(new ByteArrayOutputStream());
        } else {
            audio.stopCapture();
        }
    }

    /**
     * @return Ring level.
     */
    public float getRingLevel() {
        return ringLevel;
    }

    /**
     * Set ring level (-1 - not used).
     * @param lvl Level to set.
     */
    public void setRingLevel(float lvl) {
        ringLevel = lvl;
    }

    /**
     * @return Level of audio stream in current playback line.
     */
    public int getPlaybackStreamLevel() {
        return audio.getPlaybackStreamLevel();
    }

    /**
     * @return Level of audio stream in current capture line.
     */
    public int getCaptureStreamLevel() {
        return audio.getCaptureStreamLevel();
    }

    /**
     * Set VAD mode.
     * @param flag On/off.
     */
    public void setVAD(boolean flag) {
        audio.setVAD(flag);
    }

    /**
     * Set audio processor state.
     * @param flag Processor state.
     */
    public void setState(boolean flag) {
        audio.setState(flag);
    }
}
