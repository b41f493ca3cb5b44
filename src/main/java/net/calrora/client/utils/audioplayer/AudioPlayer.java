package net.calrora.client.utils.audioplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import javafx.application.Platform;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.slider.MySlider;

/**
 * Plays a WAV voice message through Java Sound: the file is decoded to linear 16-bit 8000 Hz mono PCM (16 bytes per
 * millisecond) and written to the default output line on a thread of its own. stopPlayback keeps the position, so
 * startPlayback goes on from there; at the end of the file the next start begins again.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    private static final int BYTES_PER_MS = 16;

    private final MySlider slider;

    private final IAudioPlayer owner;

    private File file;

    private InputStream stream;

    private long position;

    private volatile boolean playing;

    private Thread thread;

    public AudioPlayer(MySlider slider, IAudioPlayer owner) {
        this.slider = slider;
        this.owner = owner;
    }

    /**
     * Returns the audio data of a WAV stream as linear 16-bit 8000 Hz mono PCM.
     *
     * @throws IOException the stream is no WAV file, or its codec can't be converted
     */
    public InputStream getAudioStream(FileInputStream in) throws IOException {
        try {
            wavFormatHeader hdr = new wavFormatHeader();
            InputStream data = new WaveParser().parseWavHeader(in, hdr);
            if (WavAudioFormat.PCM_LINEAR16.equals(hdr.getAudioFormat())) {
                return data;
            }
            InputStream pcm = new AudioConverter().getInputStream(data, hdr.getAudioFormat(),
                    new WavAudioFormat[]{WavAudioFormat.PCM_LINEAR16});
            if (pcm == null) {
                data.close();
                throw new IOException("Unsupported media format " + hdr.getAudioFormat());
            }
            return pcm;
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            in.close();
            throw new IOException(e.getMessage(), e);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    public boolean isHasFile() {
        return file != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Loads a file for playback, stopping and dropping the previous one; null only drops it. */
    public void setFile(File file) {
        stopPlayback();
        closeStream();
        this.file = file;
    }

    public void setSliderMaxDuration(long millis) {
        slider.setMax(millis);
    }

    public void startPlayback() {
        if (file == null || playing) {
            return;
        }
        playing = true;
        owner.onStartPlayback();
        thread = new Thread(this::play, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stopPlayback() {
        if (!playing) {
            return;
        }
        playing = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        owner.onStopPlayback();
    }

    private void play() {
        AudioFormat format = WavAudioFormat.PCM_LINEAR16.getFormat();
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            if (stream == null) {
                stream = getAudioStream(new FileInputStream(file));
                position = 0;
            }
            line.open(format);
            line.start();
            // 100 ms per write, so a stop is seen within that time.
            byte[] buf = new byte[BYTES_PER_MS * 100];
            int n;
            while (playing && (n = stream.read(buf)) > 0) {
                line.write(buf, 0, n);
                position += n;
                long ms = position / BYTES_PER_MS;
                Platform.runLater(() -> slider.setValue(ms));
                owner.setTimeValue(ms);
            }
            if (playing) {
                line.drain();
                closeStream();
                playing = false;
                owner.onEndPlayback();
            }
        } catch (Exception e) {
            // No output device, or an unreadable file.
            ClientSingleton.toLog(TAG, "can't play " + file + ": " + e);
            closeStream();
            playing = false;
            owner.onEndPlayback();
        }
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
            stream = null;
        }
        position = 0;
    }
}
