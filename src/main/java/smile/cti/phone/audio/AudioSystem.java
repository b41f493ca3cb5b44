/*
 * Abstracts the audio backend that AudioDevice drives: named capture and playback lines, streaming
 * captured bytes to an OutputStream and playing from an InputStream, plus mute, level, AGC, echo
 * cancellation, VAD and processing-state controls.
 */
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface AudioSystem {
	public Enumeration<String> getCaptureLines();
	public Enumeration<String> getPlaybackLines();
	
	/**
	 * Throws when the line cannot be opened; AudioDevice's constructor logs such a failure and
	 * tries the next capture line name.
	 */
	public void openCaptureLine(String linename) throws Exception;
	public void openPlaybackLine(String linename) throws Exception;
	public void closeCaptureLine();
	public void closePlaybackLine();
    public void startCapture(OutputStream stream);
	public void startPlayback(InputStream stream);
    public void stopCapture();
	public void stopPlayback();
	
	public void setMute(boolean flag);
	public boolean getMute();
    public void setCaptureAGC(boolean flag);
    public void setPlaybackAGC(boolean flag);
    //Note: -1 - no echo cancel, otherwise echo cancel delay (msec)
    public void setAEC(int delay);
    public void setVAD(boolean flag);

    public int getPlaybackStreamLevel();
    public int getCaptureStreamLevel();

    public float getCaptureLevel();
    public float getPlaybackLevel();

    public void setCaptureLevel(float level);
    public void setPlaybackLevel(float level);

    // processor on/off (playback, capture)
    public void setState(boolean flag);
}
