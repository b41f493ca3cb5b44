package net.calrora.client.utils.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ScaledImageTest {

    @Test
    void roundedCornersLeaveTheCornersTransparentInFitAndCropMode() throws Exception {
        BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) red.setRGB(x, y, 0xFF0000);
        for (boolean crop : new boolean[] {false, true}) {
            BufferedImage scaled = new ScaledImage(red, 20, 20, 10, crop).getImage();
            assertEquals(0, scaled.getRGB(0, 0) >>> 24);
            assertEquals(0xFFFF0000, scaled.getRGB(10, 10));
        }
    }
}
