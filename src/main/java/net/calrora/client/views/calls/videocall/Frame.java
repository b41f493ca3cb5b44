/*
 * Holds one video frame as a private copy of packed 3-byte pixels, plus an ARGB int buffer of
 * width*height that convertByteArray fills and release drops.
 */
package net.calrora.client.views.calls.videocall;

public class Frame {
    private byte[] pixels;
    private final int width;
    private final int height;
    private int[] intPixels;

    public Frame(byte[] pic, int width, int height){
        pixels = new byte[pic.length];
        System.arraycopy(pic, 0, pixels, 0, pic.length);
        this.width = width;
        this.height = height;
        intPixels = new int[width * height];
    }

    public int[] getIntPixels() {
        return intPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release(){
        intPixels = null;
    }

    // Packs 3-byte BGR pixels into opaque ARGB ints
    public void convertByteArray(){
        // Needs at least 3*width*height bytes and can run only once, because the byte copy is
        // dropped afterwards; the bytes 0x10, 0x20, 0x30 become 0xFF302010.
        int i = 0, n = 0;
        while(i < intPixels.length){
            intPixels[i] = 0xFF000000 |
                    (pixels[n + 2] & 0xFF ) << 16 |
                    (pixels[n + 1] & 0xFF) << 8 |
                    pixels[n] & 0xFF;
            i++;
            n += 3;
        }
        pixels = null;
    }
}
