/*
 * Fans frames out to a list of registered display panes on a single background worker thread.
 * addFrame creates that worker on first use, converts each frame on it, and routes video frames to
 * non-camera panes and all other frames to camera panes. setFrameViewers switches the whole set on
 * the GUI thread after a 200 ms delay. Starting creates the worker before starting the panes, and
 * stopping clears the panes before shutting the worker down.
 */
package net.calrora.client.views.calls.videocall;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class VideoProcessorHelper {

    private final ArrayList<IDisplayPane> imageViewers = new ArrayList<>();

    private ExecutorService executorService;

    public void addImageViewerAndStart(IDisplayPane frameViewer) {
        synchronized (imageViewers) { imageViewers.add(frameViewer); }
        // A pane added while no worker exists is only stored; it is started later by
        // setFrameViewers(true).
        if (executorService != null)
            frameViewer.start();
    }

    public void addImageViewer(IDisplayPane frameViewer) {
        synchronized (imageViewers) { imageViewers.add(frameViewer); }
    }

    public void removeSettingCamera() {
        // Removal holds the same lock as add and as the snapshot in addFrame, so neither can see
        // the list mid-change.
        synchronized (imageViewers) {
            // mode 1 marks the settings camera preview
            imageViewers.removeIf(iDisplayPane -> iDisplayPane.getMode() == VideoFrameView.SETTINGS_CAMERA_VIEW_MODE);
        }
    }

    public void clear() {
        for (IDisplayPane frameViewer : imageViewers) {
            frameViewer.clear();
        }
    }

    public void setFrameViewers(boolean isStart) {
        // On start the executor exists before any pane starts; on stop every pane is cleared
        // before stop() discards queued frames.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (isStart)
                start();
            for (IDisplayPane frameViewer : imageViewers) {
                if (isStart)
                    frameViewer.start();
                else
                    frameViewer.clear();
            }
            if (!isStart) {
                stop();
            }
        }).startWithDelayInGUIThread(200);
    }

    /**
     * Synchronized with start and stop so the null check and execute use one executor; a frame
     * arriving after stop recreates the worker.
     */
    public synchronized void addFrame(final Frame frame, boolean isVideoFrame) {
        if (executorService == null) {
            start();
        }
        executorService.execute(() -> {
            frame.convertByteArray();
            ArrayList<IDisplayPane> viewers;
            synchronized (imageViewers) {
                // The copy lets panes be added or removed while this loop is still delivering a
                // frame.
                viewers = new ArrayList<>(imageViewers);
            }
            for (IDisplayPane displayPane : viewers) {
                // isVideoFrame true reaches only panes where isCameraViewer() is false; false
                // reaches only camera viewers, so no pane gets both kinds.
                if (isVideoFrame) {
                    if (!displayPane.isCameraViewer()) {
                        displayPane.addVideoFrame(frame);
                    }
                } else if (displayPane.isCameraViewer()) {
                    displayPane.addVideoFrame(frame);
                }
            }
        });
    }

    private synchronized void start() {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    private synchronized void stop() {
        if (executorService != null) {
            // shutdownNow interrupts the running task and drops queued frames; nulling the field
            // lets the next start or addFrame build a fresh executor.
            executorService.shutdownNow();
            executorService = null;
        }
    }

}
