package net.calrora.client.utils.taskbar;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Turns images into Windows icons: an ICO file with one 32-bit image that keeps the alpha
 * channel, and an HICON made from such a file.
 */
public class ImageConverter {

    private static final int ICONDIR_SIZE = 6;
    private static final int ICONDIRENTRY_SIZE = 16;
    private static final int BITMAPINFOHEADER_SIZE = 40;
    private static final int ICON_VERSION = 0x00030000;
    private static final int LR_DEFAULTCOLOR = 0x0;

    interface IconUser32 extends StdCallLibrary {
        IconUser32 INSTANCE = Native.load("user32", IconUser32.class);

        WinDef.HICON CreateIconFromResourceEx(Pointer presbits, int dwResSize, boolean fIcon, int dwVer,
                                              int cxDesired, int cyDesired, int flags);
    }

    /**
     * The ICO file of the image: a 32-bit bottom-up bitmap with its alpha, and an AND mask that
     * marks the fully transparent pixels.
     */
    public static byte[] writeTransparentIcoImage(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int maskRowBytes = ((width + 31) / 32) * 4;
        int imageSize = BITMAPINFOHEADER_SIZE + width * height * 4 + maskRowBytes * height;

        ByteBuffer buffer = ByteBuffer.allocate(ICONDIR_SIZE + ICONDIRENTRY_SIZE + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        // ICONDIR
        buffer.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        // ICONDIRENTRY; 0 stands for 256
        buffer.put((byte) (width >= 256 ? 0 : width)).put((byte) (height >= 256 ? 0 : height));
        buffer.put((byte) 0).put((byte) 0);
        buffer.putShort((short) 1).putShort((short) 32);
        buffer.putInt(imageSize).putInt(ICONDIR_SIZE + ICONDIRENTRY_SIZE);
        // BITMAPINFOHEADER; the height counts the image and its mask
        buffer.putInt(BITMAPINFOHEADER_SIZE).putInt(width).putInt(height * 2);
        buffer.putShort((short) 1).putShort((short) 32);
        buffer.putInt(0).putInt(imageSize - BITMAPINFOHEADER_SIZE).putInt(0).putInt(0).putInt(0).putInt(0);
        // BGRA pixels, bottom row first
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                buffer.put((byte) argb).put((byte) (argb >> 8)).put((byte) (argb >> 16)).put((byte) (argb >>> 24));
            }
        }
        // AND mask, bottom row first, 1 where the pixel is fully transparent
        for (int y = height - 1; y >= 0; y--) {
            byte[] row = new byte[maskRowBytes];
            for (int x = 0; x < width; x++) {
                if ((image.getRGB(x, y) >>> 24) == 0) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            buffer.put(row);
        }
        return buffer.array();
    }

    /**
     * The HICON of the first image in an ICO file; the caller destroys it when done.
     */
    public static WinDef.HICON createIcon(byte[] ico) {
        ByteBuffer buffer = ByteBuffer.wrap(ico).order(ByteOrder.LITTLE_ENDIAN);
        int width = Byte.toUnsignedInt(buffer.get(ICONDIR_SIZE));
        int height = Byte.toUnsignedInt(buffer.get(ICONDIR_SIZE + 1));
        int size = buffer.getInt(ICONDIR_SIZE + 8);
        int offset = buffer.getInt(ICONDIR_SIZE + 12);
        Memory bits = new Memory(size);
        bits.write(0, ico, offset, size);
        return IconUser32.INSTANCE.CreateIconFromResourceEx(bits, size, true, ICON_VERSION,
                width == 0 ? 256 : width, height == 0 ? 256 : height, LR_DEFAULTCOLOR);
    }
}
