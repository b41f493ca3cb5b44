/*
 * Frame sink contract: it accepts frames, starts or clears playback, and reports its id, mode and
 * pixel format.
 */
package net.calrora.client.views.calls.videocall;

public interface IDisplayPane{
        void addVideoFrame(Frame frame);
        void clear();
        void start();
        String getId();
        int getMode();
        String getPixelFormat();
        boolean isCameraViewer();
}
