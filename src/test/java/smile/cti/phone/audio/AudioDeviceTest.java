package smile.cti.phone.audio;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioDeviceTest {

    /** A sound card with one line each way that does nothing. */
    private static AudioSystem card() {
        return (AudioSystem) Proxy.newProxyInstance(AudioSystem.class.getClassLoader(), new Class<?>[] {AudioSystem.class},
                (proxy, m, args) -> m.getName().endsWith("Lines") ? Collections.enumeration(List.of("Speaker"))
                        : Map.of(float.class, 0f, int.class, 0, boolean.class, false).get(m.getReturnType()));
    }

    @Test
    void playingAFileLeavesItClosed(@TempDir Path dir) throws Exception {
        File wav = dir.resolve("a.wav").toFile();
        javax.sound.sampled.AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]),
                new AudioFormat(8000, 16, 1, true, false), 800), AudioFileFormat.Type.WAVE, wav);

        assertTrue(new AudioDevice(card()).playFile(wav, 0, -1, "Speaker"));
        // No descriptor of this process still points at the file.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(wav.getCanonicalPath(), fd.getCanonicalPath());
    }
}
