/*
 * Grabs the whole screen, scales it into a w by h image and returns its pixels as a flat byte
 * array, three bytes per pixel in row order.
 */
package smile.cti.phone.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class ShowDesktop {
    private static int count = 10;

    public static byte[] getImageMulti(int w, int h) throws Exception {
        // capture your own screen
        Robot robot = new Robot();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle screen = new Rectangle(0, 0, (int)dim.getWidth(), (int)dim.getHeight());
        BufferedImage desktop = robot.createScreenCapture(screen);
        // The target is w by h whatever the screen size, so aspect ratio is not kept; a w or h of
        // zero or less makes this constructor throw.
        BufferedImage scaledImage =
                new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        Graphics2D graphics2D = scaledImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.drawImage(desktop, 0, 0, w, h, null);
        graphics2D.dispose();

        int[] rgb = scaledImage.getRGB(0, 0, w, h, null, 0, w);
        // Three bytes per pixel with no row padding, so 320 by 240 gives 230400 bytes.
        byte[] img = new byte[rgb.length * 3];

        // pack each pixel as three bytes: blue, green, red
        int j = 0;
        for(int i = 0; i < rgb.length; i++) {
            // Each cast keeps only the low 8 bits of its shift, so pixel 0xFF102030 yields 0x30,
            // 0x20, 0x10 and alpha is dropped.
            img[j++] = (byte)rgb[i];
            img[j++] = (byte)(rgb[i] >> 8);
            img[j++] = (byte)(rgb[i] >> 16);
        }
        return img;
    }
}
