// Stand-in for the phone media engine's com.smile.sound.WaveParser (maker's, not served): reads a WAV header with
// javax.sound.sampled.
package com.smile.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WaveParser {

    /**
     * Reads the RIFF/WAVE header of the stream into hdr and returns a stream positioned at the first byte of the
     * audio data, limited to the data chunk.
     *
     * @throws UnsupportedAudioFileException the stream is not a WAV file Java Sound can read
     */
    public InputStream parseWavHeader(InputStream in, wavFormatHeader hdr)
            throws IOException, UnsupportedAudioFileException {
        if (in == null) {
            throw new IOException("no audio stream");
        }
        // getAudioInputStream needs mark/reset to probe the header.
        AudioInputStream ais = AudioSystem.getAudioInputStream(
                in.markSupported() ? in : new BufferedInputStream(in));
        hdr.set(new WavAudioFormat(ais.getFormat()), ais.getFrameLength());
        return ais;
    }
}
