package net.calrora.client.utils.taskbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class ImageConverterTest {

    @Test
    void icoKeepsTheAlphaAndMasksOnlyTheFullyTransparentPixels() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0x00000000);
        image.setRGB(1, 0, 0x80112233);

        ByteBuffer ico = ByteBuffer.wrap(ImageConverter.writeTransparentIcoImage(image)).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals(1, ico.getShort(2));                  // an icon
        assertEquals(1, ico.getShort(4));                  // one image
        assertEquals(32, ico.getShort(6 + 6));             // 32 bits per pixel
        int offset = ico.getInt(6 + 12);
        assertEquals(ico.capacity() - offset, ico.getInt(6 + 8));
        assertEquals(2, ico.getInt(offset + 8));           // height doubled for the mask
        int pixels = offset + 40;
        // second pixel as B, G, R, A
        assertEquals(0x33, ico.get(pixels + 4) & 0xFF);
        assertEquals(0x22, ico.get(pixels + 5) & 0xFF);
        assertEquals(0x11, ico.get(pixels + 6) & 0xFF);
        assertEquals(0x80, ico.get(pixels + 7) & 0xFF);
        // mask row: only the first pixel is transparent
        assertEquals(0x80, ico.get(pixels + 8) & 0xFF);
    }
}
