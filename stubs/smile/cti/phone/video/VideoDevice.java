// Stand-in for the phone media engine's smile.cti.phone.video.VideoDevice (maker's, not served). A camera and a video
// codec are devices: this plain stand-in keeps the capture, output and screen-share settings the app makes and
// produces no frames.
package smile.cti.phone.video;

public class VideoDevice {

    private boolean capturing;

    private DisplayPane displayChannel;

    private DisplayPane localView;

    private int outputWidth = 640;

    private int outputHeight = 480;

    private String outputPixelFormat = "RGB24";

    private boolean showingDesktop;

    private double desktopWidth;

    private double desktopHeight;

    public boolean isCapturing() {
        return capturing;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /** Pane that receives the remote party's frames; null detaches it. */
    public void setDisplayChannel(DisplayPane displayChannel) {
        this.displayChannel = displayChannel;
    }

    /** Pane that receives the local camera preview; null detaches it. */
    public void setLocalView(DisplayPane localView) {
        this.localView = localView;
    }

    public void setOutputFormat(int width, int height, String pixelFormat) {
        this.outputWidth = width;
        this.outputHeight = height;
        this.outputPixelFormat = pixelFormat;
    }

    public void setShowDesktop(boolean show) {
        this.showingDesktop = show;
    }

    /** Shares the screen scaled to width x height instead of the camera picture. */
    public void setShowDesktop(double width, double height, boolean show) {
        this.desktopWidth = width;
        this.desktopHeight = height;
        this.showingDesktop = show;
    }

    public boolean isShowingDesktop() {
        return showingDesktop;
    }

    @Override
    public String toString() {
        return "VideoDevice capturing=" + capturing + " output=" + outputWidth + "x" + outputHeight + " "
                + outputPixelFormat + " desktop=" + showingDesktop + " " + desktopWidth + "x" + desktopHeight
                + " display=" + displayChannel + " local=" + localView;
    }
}
