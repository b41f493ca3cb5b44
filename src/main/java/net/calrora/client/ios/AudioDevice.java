/*
 * Connects the platform's native recorder and player, both running at SAMPLE_RATE, to telephony
 * streams that carry 160-byte 16-bit frames at 8 kHz. putFrame gathers device-rate capture bytes
 * into frames and resamples them down through spRecord, which gates them by voice activity before
 * writing to outputStream. getFrame reads frames from inputStream, runs them through spPlayback
 * and resamples them up for the device; while recording is active it also passes each frame to
 * spRecord.render. rhandle, phandle and stopped are shared, so the native layer is re-initialised
 * only when both directions are down. While the recorder is down, a noise frame is written to a
 * pipe output once a second.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import net.calrora.client.audio.MySignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;
import smile.util.Utils;

public class AudioDevice implements AudioSystem {
	public static final String DEVICE_RECEIVER = "Receiver";
	public static final String DEVICE_SPEAKER = "Speaker";
	public static final String DEVICE_MICROPHONE = "Microphone";
	
	public static final int SAMPLE_RATE = 48000;
	public static final int STREAM_DELAY_MS = 120;
	
	private byte GAUSSIAN[] = new byte[600000];
	
	static {
		try {
			System.load(MySignalProcessor.nativeLibraryPathPrefix + "audio" + MySignalProcessor.nativeLibrarySuffix);
			ResourceStore.syslog("Library : " + MySignalProcessor.nativeLibraryPathPrefix + "audio" + MySignalProcessor.nativeLibrarySuffix + " is loaded");
		} catch(Throwable th) {
			System.out.println(th);
			try {
				System.loadLibrary("audio");
			} catch(Throwable th2) {
		        System.out.println(th2);
			}
		}
	}
	
	/**
	 * Default echo-cancellation delay, also used when setAEC is given 0.
	 */
	private int stream_delay_ms = STREAM_DELAY_MS;
	private int agcPlaybackMode = 3;
	private int agcRecordMode = 3;
	
	private boolean mute;
	
	private String activePlaybackLine;
	/**
	 * scount counts frames not sent (and muted frames), stcount is the hangover of frames still
	 * sent after speech ends.
	 */
	private int scount,stcount;
	
	/**
	 * Bytes in one device-rate frame: 160 * 48000 / 8000 = 960, which is 480 samples, the same 10
	 * ms as a 160-byte 8 kHz frame.
	 */
	public int nativesize;
	public int samplerate = SAMPLE_RATE;

	private MySignalProcessor spRecord, spPlayback;

	private byte[] output = new byte[160];
	private byte[] input = new byte[160];
	
	private boolean vadMode = true;
    private int g;
    private int testSoundId = 1105;
    
    private long testStart;
    
	private byte[] in;
	/**
	 * inoff is the fill level of in; putFrame resamples it once it reaches nativesize.
	 */
	private int inoff, invad;
	
	private boolean stopped;
	
	public AudioDevice() {
		init(samplerate, 10);

		spRecord = new MySignalProcessor(80, 8000, samplerate);
		spRecord.setResampler(samplerate, 8000);
		
		spRecord.setAGCCompressionGain(15);
		spRecord.setAGCLevel(3);
		spRecord.setAGC(agcRecordMode);
		
		spRecord.setVAD(1);
		spRecord.setFilter();
		spRecord.setNoiseSuppression(1);
		
		spRecord.setEchoCancellation(stream_delay_ms);
		
		spPlayback = new MySignalProcessor(80, 8000, samplerate);
		spPlayback.setResampler(8000, samplerate);
		spPlayback.setNoiseSuppression(0);
		spPlayback.setFilter();
		spPlayback.setAGC(agcPlaybackMode);
		spPlayback.setVAD(1);
		spPlayback.setAGCCompressionGain(18);
		spPlayback.setAGCLevel(3);
		
		nativesize = 160 * samplerate / 8000;

		in = new byte[nativesize];
		// low-level random noise table, used as filler and keep-alive payload
		Random rnd = new Random();
		int avr = 8;
		
		int r = 0;
		int k = 0;
		// Each pass stores r = round(8 * u) - 4, a value in -4..4, as a little-endian 16-bit
		// sample, so the 600000-byte table holds 300000 samples.
		do {
			r = (int)(Math.round(avr * rnd.nextDouble()) - avr / 2);
			GAUSSIAN[k++] = (byte)(r & 0xff); 
			GAUSSIAN[k++] = (byte)(r >> 8); 
		} while(k < GAUSSIAN.length);
		
		ResourceStore.toLog(this + " init");
	}

    /**
     * Start runs on a new thread, and stop runs on the calling thread. Both go through
     * synchronized methods, so they do not overlap.
     */
    @Override
    public void setState(boolean active) {
        ResourceStore.toLog("setAudioSessionState "+active+" handle="+rhandle+" phandle="+phandle);
    	if(active) {
    		new Thread() {
    			@Override
    			public void run() {
    				startAudio();
    			}
    		}.start();
    	} else {
    		stopAudio();
    	}
    }
    
	/**
	 * outputStream and inputStream are kept, so a later startAudio can reopen both directions. The
	 * keep-alive thread runs until a recorder handle exists again.
	 */
	private synchronized void stopAudio() {
		stopped = true;
		if(phandle != 0) {
			stopPlayback(phandle, rhandle == 0);
		}
		if(rhandle != 0) {
			stopRecord(rhandle, true);
		}
		new Thread() {
			@Override
			public void run() {
				sendKeepAlive();
			}
		}.start();
	}
	
	/**
	 * Stops any running handles first, so each direction restarts with a fresh native handle on
	 * the stored streams.
	 */
	private synchronized void startAudio() {
		if(phandle != 0) {
			stopPlayback(phandle, rhandle == 0);
		}

		if(rhandle != 0) {
			stopRecord(rhandle, true);
		}

		if(inputStream != null) {
			startPlayback(inputStream);
		}
		if(outputStream != null) {
			startCapture(outputStream);
		}
		stopped = false;
	}

	@Override
	public Enumeration<String> getCaptureLines() {
		String[] devicenames = { DEVICE_MICROPHONE };
		
		Vector<String> v = new Vector<String>();
		for(int i = 0; i < devicenames.length; i++) {
			v.add(devicenames[i]);
		}
		ResourceStore.toLog("getCaptureLines: " + v);
		return v.elements();
	}
	
	@Override
	public Enumeration<String> getPlaybackLines() {
		String[] devicenames = { DEVICE_RECEIVER, DEVICE_SPEAKER };
		
		Vector<String> v = new Vector<String>();
		for(int i = 0; i < devicenames.length; i++) {
			v.add(devicenames[i]);
		}
		ResourceStore.toLog("getPlaybackLines: " + v);
		return v.elements();
	}

	@Override
	public void openCaptureLine(String linename) throws Exception {
	}

	@Override
	public void openPlaybackLine(String linename) throws Exception {
		ResourceStore.toLog("openPlaybackLine "+linename+" activePlaybackLine="+activePlaybackLine);
		// Selecting the current line again skips the rerouting and the player restart.
		if(linename.equals(activePlaybackLine))
			return;
		boolean isSpeaker = linename.equals(DEVICE_SPEAKER);
		routeOutputToSpeaker(isSpeaker);
		// The speaker gets more compression gain and AGC level 0. The player restart below lets
		// startPlayback apply its 3.0 speaker gain.
		spPlayback.setAGCCompressionGain(isSpeaker ? 40 : 18);
		spPlayback.setAGCLevel(isSpeaker ? 0 : 3);
		activePlaybackLine = linename;
		if(phandle != 0) {
			stopPlayback(phandle, false);
			startPlayback(inputStream);
		}
	}

	@Override
	public void closeCaptureLine() {
	}

	@Override
	public void closePlaybackLine() {
		ResourceStore.toLog("closePlaybackLine "+activePlaybackLine);
		if(activePlaybackLine != null) {
			// Only the speaker line changed routing, so only it needs routing set back.
			if(activePlaybackLine.equals(DEVICE_SPEAKER)) {
				routeOutputToSpeaker(false);
			}
			activePlaybackLine = null;
		}
	}

	/**
	 * Treats pcm as little-endian 16-bit samples and scales each one in place by gain.
	 */
	private void amp(byte[] pcm, double gain) {
		for(int k = 0; k < pcm.length; k += 2) {
			int r = (int) ((pcm[k+1] << 8 | pcm[k] & 0xff) * gain);
			pcm[k] = (byte) (r & 0xff);
			pcm[k+1] = (byte) (r >> 8);
		}
	}
	
	
	private boolean silon;
	
	public void putFrame(byte[] pcm, int len) {
		// While muted, frames are dropped until scount reaches 100; a frame that then gets written
		// resets scount.
		if(mute) {
			if(++scount < 100) {
				return;
			}
		}
		try {
			// Example: with inoff 0 and len 1000, clen is 960 and rlen is 40. One frame is
			// processed, and the 40 spare bytes begin the next frame.
			int clen = Math.min(len, nativesize - inoff);
			int rlen = len - clen;

			System.arraycopy(pcm, 0, in, inoff, clen);
			inoff += clen;

			if(inoff >= nativesize) {
				spRecord.resample(in, output);
				int vad = spRecord.process(output);
				// When speech stops, stcount is set from Utils.intRandom(50, 100) so that some
				// frames after the speech are still sent. When speech starts again, the hangover
				// is cleared.
				if(vad == 0 && !silon) {
					silon = true;
					stcount = Utils.intRandom(50, 100);
				} else if(vad != 0 && silon) {
					silon = false;
					stcount = 0;
				}
				// A frame is written when VAD gating is off, the stream is not a pipe, voice is
				// present, more than 300 frames went unsent, or the hangover is still counting
				// down.
				if(!vadMode || !(outputStream instanceof PipeOutputStream) || vad != 0 || ++scount > 300 || stcount-- > 0) {
					scount = 0;
					outputStream.write(output, 0, output.length);
				}
				inoff -= nativesize;
			}

			if(rlen > 0) {
				System.arraycopy(pcm, clen, in, inoff, rlen);
				inoff += rlen;
				if(inoff >= nativesize) {
					inoff -= nativesize;
				}
			}
		} catch(Exception e) {
			ResourceStore.toLog("putFrame: " + e);
		}
	}

	private void sendKeepAlive() {
		byte[] pcm = new byte[160];
		fillNoise(pcm, 0, pcm.length);
		try {
			// Stops when a recorder starts or outputStream is no longer a PipeOutputStream.
			while(rhandle == 0 && outputStream instanceof PipeOutputStream) {
				outputStream.write(pcm, 0, pcm.length);
				Thread.sleep(1000);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getLevel(byte[] pcm) {
		int midvalue = 0;
		for(int i = 0; i < pcm.length; i += 2) {
			midvalue += Math.abs(pcm[i + 1] << 8 | pcm[i] & 0xff);
		}
		// Divides by the byte count, so the result is half the mean absolute sample value.
		return midvalue / pcm.length;
	}
	
	public byte[] getFrame(int len) {
		// The returned buffer is always full device size. It stays all zeros when there is no
		// input stream.
		int nativesize = 160 * samplerate / 8000;
		byte[] out = new byte[nativesize];

		if(inputStream == null) {
			return out;
		}
		try {
			byte[] input = new byte[160];
			int n = 0;
			boolean hasdata = false;
			int vad = 0;
			while((n = inputStream.read(input, 0, input.length)) > 0) {
				hasdata = true;
				vad = spPlayback.process(input);
				// Extra frames are read only when no voice is heard and the pipe holds more than
				// its minimum buffer. This drops buffered silence to cut latency. The instanceof
				// test comes first, so the cast is reached only for pipes.
				if(vad == 1 || !(inputStream instanceof PipeInputStream) ||
						inputStream.available() <= ((PipeInputStream)inputStream).getMinBufferSize()) {
					break;
				}
			}
			if(!hasdata) {
				// If nothing was read, the frame is filled from the noise table rather than left
				// with the last decoded samples.
				fillNoise(input, 0, input.length);
			}
			if(vad == 1) {
				invad++;
			} else {
				invad = 0;
			}
			spPlayback.resample(input, out);
			if(rhandle != 0) {
				spRecord.render(input);
			}
			return out;
		} catch (Exception e) {
		}
		return out;
	}

    private void fillNoise(byte[] pcm, int off, int len) {
        // Wraps the noise position to the start before a copy would run past the end of the table.
        if(g + pcm.length >= GAUSSIAN.length) {
        	g = 0;
        }
        System.arraycopy(GAUSSIAN, g, pcm, off, len);
        g += len;
    }

	private native void init(int samplerate, int framems);
	private native String[] getCaptureDevices();
	private native String[] getPlaybackDevices();
	private native void routeOutputToSpeaker(boolean on);
	
	@Override
	public native void setCaptureLevel(float f);
	@Override
	public native void setPlaybackLevel(float f);
	@Override
	public native float getCaptureLevel();
	@Override
	public native float getPlaybackLevel();

    private native long startRecorder(int samplerate);
    private native void stopRecorder(long handle, boolean b);

    private long rhandle;
    private long phandle;
    private InputStream inputStream;
    private OutputStream outputStream;
    private native int getSamplingRate();
    protected native boolean setAudioSessionActive(boolean on);
    
    @Override
    public synchronized void startCapture(OutputStream stream) {
		ResourceStore.toLog("startCapture rhandle="+rhandle+" phandle="+phandle+" stopped="+stopped);
    	this.outputStream = stream;
    	spRecord.reset();
    	if(rhandle == 0) {
	    	if(phandle == 0 && stopped) {
	    		init(samplerate, 10);
	    	}
    		inoff = 0;
    		silon = false;
	    	rhandle = startRecorder(samplerate);
	    	// A zero handle from startRecorder marks the device as stopped, so the next start
	    	// re-runs init.
	    	stopped = rhandle == 0;
    	}
		ResourceStore.toLog("startCapture handle="+rhandle+" stream="+stream+" sample_rate=" + getSamplingRate());
    }
    
    @Override
    public void stopCapture() {
    	// The flag is true when no player is running.
    	stopRecord(rhandle, phandle == 0);
    	outputStream = null;
		ResourceStore.toLog("stopCapture handle="+rhandle+" phandle="+phandle);
    }
    
    private synchronized void stopRecord(long handle, boolean b) {
    	// Compares handles so that a stale handle cannot stop a recorder started since then.
    	if(rhandle == handle) {
			ResourceStore.toLog("stopRecorder handle="+rhandle+" b="+b);
    		stopRecorder(rhandle, b);
    		rhandle = 0;
    	}
    }
    
    private synchronized void stopPlayback(long handle, boolean b) {
    	if(phandle == handle) {
			ResourceStore.toLog("stopPlayer handle="+phandle+" b="+b);
			stopPlayer(phandle, b);
	        phandle = 0;
    	}
    }
    
    private native long startPlayer(int samplerate, double gain);
    private native void stopPlayer(long handle, boolean b);

	@Override
	public synchronized void startPlayback(InputStream stream) {
		ResourceStore.toLog("startPlayback handle="+phandle+" rhandle="+rhandle+" activePlaybackLine="+activePlaybackLine+" stopped="+stopped);
        spPlayback.reset();
        if(phandle == 0) {
        	// Re-initialises the native layer only when the recorder is also down and the last
        	// start or stop left it stopped.
        	if(rhandle == 0 && stopped) {
        		init(samplerate, 10);
        	}
        	double gain = DEVICE_SPEAKER.equals(activePlaybackLine) ? 3.0 : 1.0;
	        phandle = startPlayer(samplerate, gain);
	        stopped = phandle == 0;
        }
        inputStream = stream;
		ResourceStore.toLog("startPlayback handle="+phandle+" inputStream="+inputStream+" sample_rate=" + getSamplingRate());
	}

	@Override
	public void stopPlayback() {
		ResourceStore.toLog("stopPlayback handle="+phandle+" rhandle="+rhandle);
        inputStream = null;
        if(phandle != 0) {
        	stopPlayback(phandle, rhandle == 0);
        }
		ResourceStore.toLog("stopPlayback handle="+phandle);
	}
	
	@Override
	public void setCaptureAGC(boolean on) {
		// Passes -1 when AGC is turned off, and the stored mode when it is turned on.
		spRecord.setAGC(on ? agcRecordMode : -1);
	}
	
	@Override
	public void setPlaybackAGC(boolean on) {
		spPlayback.setAGC(on ? agcPlaybackMode : -1);
	}
	
	@Override
	public void setAEC(int delay) {
		if(delay == 0) {
			delay = stream_delay_ms;
		}
		spRecord.setEchoCancellation(delay);
	}
	
	@Override
	public int getPlaybackStreamLevel() {
		return 0;
	}
	
	@Override
	public int getCaptureStreamLevel() {
		return 0;
	}
	
	@Override
	public void setMute(boolean b) {
		mute = b;
		spRecord.reset();
	}
	
	@Override
	public boolean getMute() {
		return mute;
	}
	
	@Override
	public void setVAD(boolean on) {
		// vadMode also decides in putFrame whether silent frames are held back.
		vadMode = on;
		spRecord.setVAD(on ? 1 : 0);
	}
}
