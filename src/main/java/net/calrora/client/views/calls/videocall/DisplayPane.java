/*
 * Buffers incoming video frames in a bounded queue and replays them on a JavaFX timeline, keeping
 * a WritableImage sized to the latest frame. Producers call addVideoFrame. startPlaying runs a
 * timeline whose drawFrame takes one frame per 30 ms tick into the frame field, which subclasses
 * read through getFrame and getWritableImage. When a frame's size differs from the image, playback
 * is stopped, the image is rebuilt, a size-change notification is optionally sent, and playback
 * restarts 50 ms later. The timeline's stop listener routes every stop through stopPlaying, which
 * resets the queue, the playing flag and the image.
 */
package net.calrora.client.views.calls.videocall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.WritableImage;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.ResizeHelper;

public class DisplayPane implements IDisplayPane {
    private final int mode;
    /**
     * Starts at 1x1, so the first real frame (for example 640x480) differs in size and goes
     * through the rebuild path in drawFrame.
     */
    private WritableImage writableImage = new WritableImage(1, 1);
    private final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(25);
    private javafx.animation.Timeline timeline;
    private final SimpleBooleanProperty isDrawFrame = new SimpleBooleanProperty();
    private final SimpleBooleanProperty withNotification = new SimpleBooleanProperty();
    private boolean playing = false;
    private Frame frame;
    private final SimpleObjectProperty<Pair<Double, Double>> fitToPane = new SimpleObjectProperty<>();
    public void setFitToPane(Pair<Double, Double> fitToPane) {
        this.fitToPane.set(fitToPane);
    }

    protected String id;

    public DisplayPane(String id, int mode){
        this.id = id;
        this.mode = mode;
        isDrawFrame.set(true);
        isDrawFrame.addListener((observable, oldValue, newValue) -> ClientSingleton.toLog(this.getClass().getSimpleName(), "isDrawFrame.addListener newValue=" + newValue));
        withNotification.set(true);
        withNotification.addListener((observable, oldValue, newValue) -> ClientSingleton.toLog(this.getClass().getSimpleName(), "withNotification.addListener newValue=" + newValue));
    }

    private boolean isIsDrawFrame() {
        return isDrawFrame.get();
    }

    private void setIsDrawFrame(boolean isDrawFrame) {
        this.isDrawFrame.set(isDrawFrame);
    }


    public void startPlaying(){
        frames.clear();
        playing = true;
        if(timeline == null) {
            // The keyframe at 0 ms draws and the empty keyframe at 30 ms only sets the cycle
            // length, so a draw is attempted about 33 times a second; exceptions are printed so
            // the timeline keeps running.
            timeline = new Timeline(new KeyFrame(Duration.millis(0), event -> {
                try {
                    drawFrame();
                }catch (Exception e){
                    e.printStackTrace();
                };
            }), new KeyFrame(Duration.millis(30)));
            timeline.setCycleCount(Animation.INDEFINITE);
            // Any stop, including the one drawFrame makes on a size change, runs stopPlaying here,
            // which clears the queue and drops the timeline and the image.
            timeline.statusProperty().addListener((observable, oldStatus, newStatus) -> {
              if (newStatus == Animation.Status.STOPPED){
                  stopPlaying();
                  writableImage = null;
              }
            });
        }
        timeline.play();
    }

    public void stopPlaying(){
        playing = false;
        frames.clear();
        if(timeline != null) {
            timeline.stop();
            timeline = null;
        }
        writableImage = null;
    }

    public void onStopDrawFrame(){
    }



    public boolean drawFrame() throws Exception{
        // Returns false without touching the current frame when nothing is queued, while the
        // static resize flag is set, or when not playing; otherwise returns true, even if the
        // polled frame has no size.
        if(frames.isEmpty() || ResizeHelper.isResize || !playing)return false;
        // The previous frame is released before the next one is taken, so getFrame returns the
        // latest tick's frame until the following tick.
        if(frame != null) {
            frame.release();
            frame = null;
        }
        frame = frames.poll();
        if(frame!= null && frame.getWidth() > 0 && frame.getHeight() > 0) {
            // Frame size changed: recreate the image and restart playback shortly after
            if (writableImage == null || frame.getWidth() != getCurrentFrameWidth() || frame.getHeight() != getCurrentFrameHeight()) {
                // The stop comes before the new image is created, because the stop listener calls
                // stopPlaying, which nulls writableImage; creating the image first would lose it.
                timeline.stop();
                writableImage = new WritableImage(frame.getWidth(), frame.getHeight());
                if(isWithNotification()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("width", frame.getWidth());
                    data.put("height", frame.getHeight());
                    ClientSingleton.getInstance().doNotify(Constants.FRAME_SIZE_CHANGED, data);
                }
                // startPlaying clears the queue, so playback resumes only with frames that arrive
                // after the restart.
                TimerExecutor.getInstance().setMyAction(this::startPlaying).startWithDelayInGUIThread(50L);
            }
        }
        return true;
    }

    public Frame getFrame(){return frame;}

    /**
     * ArrayBlockingQueue.add throws IllegalStateException once 25 frames are queued; the handler
     * then removes the oldest frame, and the incoming frame is not queued.
     */
    @Override
    public void addVideoFrame(Frame frame){
        try {
            frames.add(frame);
        } catch (IllegalStateException ex) {
            frames.poll();
        }
    }

    @Override
    public void clear(){
        stopPlaying();
    }

    @Override
    public void start() {
        startPlaying();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public String getPixelFormat() {
        return null;
    }

    @Override
    public boolean isCameraViewer() {
        return false;
    }

    public WritableImage getWritableImage() {
        return writableImage;
    }

    public void setWritableImage(WritableImage writableImage) {
        this.writableImage = writableImage;
    }

    public int getCurrentFrameWidth(){
        return  (int)(writableImage != null ? writableImage.getWidth() : 0);
    }

    public int getCurrentFrameHeight(){
        return  (int)(writableImage != null ? writableImage.getHeight() : 0);
    }

    public boolean isWithNotification() {
        return withNotification.get();
    }

    public void setWithNotification(boolean withNotification) {
        this.withNotification.set(withNotification);
    }

    public void continueDrawFrame(){
        setIsDrawFrame(true);
    }

    public void stopDrawFrame(){
        setIsDrawFrame(false);
    }

}
