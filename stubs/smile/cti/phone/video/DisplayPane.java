// Stand-in for the phone media engine's smile.cti.phone.video.DisplayPane (maker's, not served): the sink that the
// video device draws decoded remote frames and the local preview into.
package smile.cti.phone.video;

public interface DisplayPane {

    /** Draws one frame of pixels in the pane's pixel format; bytesPerRow may include padding. */
    void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean invert);

    /** Pixel format the pane takes, e.g. "RGB24". */
    String getPixelFormat();
}
