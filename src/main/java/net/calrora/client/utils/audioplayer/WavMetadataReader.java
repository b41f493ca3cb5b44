package net.calrora.client.utils.audioplayer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.BufferedInputStream;

/**
 * Reads the header of a RIFF/WAVE file, whatever its codec, to get the duration of the data without decoding it.
 */
public final class WavMetadataReader {

    private WavMetadataReader() {
    }

    /**
     * Reads the chunks up to the data chunk. The duration is the data size divided by the byte rate of the "fmt "
     * chunk. A data size that runs past the end of the file (a recording still being written or cut short) counts
     * only the bytes that are there.
     *
     * @throws IOException the file is no RIFF/WAVE file, or has no "fmt " chunk before its data chunk
     */
    public static WavMetadata read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!"RIFF".equals(fourCC(in))) {
                throw new IOException(file + " is not a RIFF file");
            }
            readIntLE(in);
            if (!"WAVE".equals(fourCC(in))) {
                throw new IOException(file + " is not a WAVE file");
            }
            long offset = 12;
            int byteRate = 0;
            while (true) {
                String id = fourCC(in);
                long size = readIntLE(in) & 0xFFFFFFFFL;
                offset += 8;
                if ("fmt ".equals(id)) {
                    if (size < 16) {
                        throw new IOException(file + ": short fmt chunk");
                    }
                    in.readFully(new byte[8]); // format tag, channels, sample rate
                    byteRate = readIntLE(in);
                    skip(in, size - 12 + (size & 1));
                } else if ("data".equals(id)) {
                    if (byteRate <= 0) {
                        throw new IOException(file + ": no fmt chunk before the data");
                    }
                    long present = Math.max(0, file.length() - offset);
                    return new WavMetadata(Math.min(size, present) * 1000L / byteRate);
                } else {
                    // Chunks are word aligned: an odd size is followed by a pad byte.
                    skip(in, size + (size & 1));
                }
                offset += size + (size & 1);
            }
        } catch (EOFException e) {
            throw new IOException(file + ": no data chunk", e);
        }
    }

    private static String fourCC(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                throw new EOFException();
            }
            n -= s;
        }
    }

    public static final class WavMetadata {

        private final long durationInMillis;

        WavMetadata(long durationInMillis) {
            this.durationInMillis = durationInMillis;
        }

        public long getDurationInMillis() {
            return durationInMillis;
        }
    }
}
