// Stand-in for the phone media engine's com.smile.sound.WavAudioFormat (maker's, not served): a WAV payload format,
// kept as a javax.sound.sampled AudioFormat.
package com.smile.sound;

import javax.sound.sampled.AudioFormat;

/**
 * Format of a WAV payload. Two formats are equal when encoding, sample rate, sample size, channels and byte order
 * match.
 */
public class WavAudioFormat {

    /** Linear 16-bit signed little-endian PCM, 8000 Hz, mono: the format the audio device plays. */
    public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(new AudioFormat(8000f, 16, 1, true, false));

    private final AudioFormat format;

    public WavAudioFormat(AudioFormat format) {
        this.format = format;
    }

    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WavAudioFormat)) return false;
        AudioFormat f = ((WavAudioFormat) o).format;
        return format.getEncoding().equals(f.getEncoding())
                && format.getSampleRate() == f.getSampleRate()
                && format.getSampleSizeInBits() == f.getSampleSizeInBits()
                && format.getChannels() == f.getChannels()
                && (format.getSampleSizeInBits() <= 8 || format.isBigEndian() == f.isBigEndian());
    }

    @Override
    public int hashCode() {
        return format.getEncoding().hashCode() * 31 + (int) format.getSampleRate() + format.getChannels();
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
