package net.calrora.client.utils.audioplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.slider.MySlider;

class MyMediaPlayerTest {

    @TempDir
    Path dir;

    private final List<String> events = new CopyOnWriteArrayList<>();

    private final IAudioPlayer owner = new IAudioPlayer() {
        public void onStartPlayback() { events.add("start"); }
        public void onStopPlayback() { events.add("stop"); }
        public void onEndPlayback() { events.add("end"); }
        public void setTimeValue(long timeValue) { }
    };

    @BeforeAll
    static void startFx() {
        HeadlessFx.start();
        // The start-up step that loads the styles the slider applies.
        ClientSingleton.getInstance().initializing();
    }

    @Test
    void aVoiceMessageReportsItsDurationWhetherOrNotItCanBePlayedHere() throws Exception {
        File wav = dir.resolve("message.wav").toFile();
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), format, 12000),
                AudioFileFormat.Type.WAVE, wav);

        long duration = HeadlessFx.call(() -> {
            MyMediaPlayer player = new MyMediaPlayer(new MySlider(), new Label(), owner);
            player.setFile(wav);
            long d = player.getDurationInMillis();
            player.setFile(null);
            assertFalse(player.isMediaPlayerCreated());
            assertEquals(0, player.getDurationInMillis());
            return d;
        });
        assertEquals(1500, duration);
    }

    @Test
    void aFileThatCannotBeOpenedLeavesNoPlayerAndStartEndsAtOnce() throws Exception {
        File missing = dir.resolve("missing.wav").toFile();
        boolean playing = HeadlessFx.call(() -> {
            MyMediaPlayer player = new MyMediaPlayer(new MySlider(), new Label(), owner);
            player.setFile(missing);
            assertFalse(player.isMediaPlayerCreated());
            player.startPlayback();
            player.pausePlayback();
            player.stopPlayback();
            return player.isPlaying();
        });
        assertFalse(playing);
        // No start was reported, so pause and stop report nothing either.
        assertEquals(List.of("end"), events);
        assertFalse(Files.exists(missing.toPath()));
    }
}
