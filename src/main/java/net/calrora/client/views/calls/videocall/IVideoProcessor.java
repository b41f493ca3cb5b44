/*
 * Controls desktop sharing and camera capture, and registers the display panes that receive
 * frames.
 */
package net.calrora.client.views.calls.videocall;

public interface IVideoProcessor {
    void setShowingDesktop(boolean state);
    boolean isDesktopShowing();
    void setCapturing(boolean state);
    boolean isCapturing();
    void addImageViewer(IDisplayPane frameViewer);
}
