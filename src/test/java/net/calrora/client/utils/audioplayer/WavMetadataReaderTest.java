package net.calrora.client.utils.audioplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavMetadataReaderTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream wav = new ByteArrayOutputStream();

    private void id(String s) {
        wav.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private void le(long v, int bytes) {
        for (int i = 0; i < bytes; i++) wav.write((int) (v >> (8 * i)));
    }

    /** "fmt " chunk of 18 bytes (with cbSize), as mu-law writers make it: 8000 Hz mono, 8000 bytes/s. */
    private void fmtMuLaw() {
        id("fmt "); le(18, 4);
        le(7, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2); le(0, 2);
    }

    private File file() throws IOException {
        File f = dir.resolve("t.wav").toFile();
        Files.write(f.toPath(), wav.toByteArray());
        return f;
    }

    @Test
    void durationIsDataSizeOverByteRateWhateverTheCodecAndChunks() throws IOException {
        id("RIFF"); le(0, 4); id("WAVE");
        fmtMuLaw();
        // An odd-sized chunk is followed by its pad byte.
        id("LIST"); le(3, 4); wav.writeBytes(new byte[4]);
        id("data"); le(4000, 4); wav.writeBytes(new byte[4000]);
        assertEquals(500, WavMetadataReader.read(file()).getDurationInMillis());
    }

    @Test
    void dataCutShortCountsOnlyTheBytesPresent() throws IOException {
        id("RIFF"); le(0, 4); id("WAVE");
        fmtMuLaw();
        id("data"); le(0xFFFFFFFFL, 4); wav.writeBytes(new byte[2000]);
        assertEquals(250, WavMetadataReader.read(file()).getDurationInMillis());
    }

    @Test
    void filesThatAreNoWaveAreRefused() throws IOException {
        id("RIFX"); le(0, 4); id("WAVE");
        File notRiff = file();
        assertThrows(IOException.class, () -> WavMetadataReader.read(notRiff));

        wav.reset();
        id("RIFF"); le(0, 4); id("WAVE");
        id("data"); le(16, 4); wav.writeBytes(new byte[16]);
        File noFmt = file();
        assertThrows(IOException.class, () -> WavMetadataReader.read(noFmt));
    }
}
