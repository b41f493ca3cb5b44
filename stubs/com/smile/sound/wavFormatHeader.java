// Stand-in for the phone media engine's com.smile.sound.wavFormatHeader (maker's, not served): the "fmt " data of a
// WAV file, filled by WaveParser.
package com.smile.sound;

public class wavFormatHeader {

    private WavAudioFormat audioFormat;

    private long frameLength;

    public WavAudioFormat getAudioFormat() {
        return audioFormat;
    }

    void set(WavAudioFormat audioFormat, long frameLength) {
        this.audioFormat = audioFormat;
        this.frameLength = frameLength;
    }

    /** Number of sample frames in the data chunk, or -1 when the header does not say. */
    public long getFrameLength() {
        return frameLength;
    }
}
