// Stand-in for the phone media engine's com.smile.telephony.AudioConverter (maker's, not served): transcodes a WAV
// payload with the javax.sound.sampled format converters.
package com.smile.telephony;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.smile.sound.WavAudioFormat;

public class AudioConverter {

    /**
     * Returns the payload converted to the first of the target formats Java Sound can convert to (e.g. mu-law,
     * A-law or 44.1 kHz stereo PCM to 8 kHz linear PCM), or null when none can be reached.
     */
    public InputStream getInputStream(InputStream in, WavAudioFormat from, WavAudioFormat[] to) {
        AudioFormat src = from.getFormat();
        AudioInputStream ais = in instanceof AudioInputStream
                ? (AudioInputStream) in : new AudioInputStream(in, src, AudioSystem.NOT_SPECIFIED);
        for (WavAudioFormat target : to) {
            AudioFormat dst = target.getFormat();
            if (AudioSystem.isConversionSupported(dst, src)) {
                return AudioSystem.getAudioInputStream(dst, ais);
            }
            // Compressed payloads are decoded to PCM at their own rate first, then resampled.
            AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            if (AudioSystem.isConversionSupported(pcm, src)
                    && AudioSystem.isConversionSupported(dst, pcm)) {
                return AudioSystem.getAudioInputStream(dst, AudioSystem.getAudioInputStream(pcm, ais));
            }
        }
        return null;
    }
}
