/*
 * Draws the frames chosen by DisplayPane onto a Canvas inside a centered VBox, sizing each frame
 * by the view's mode. Camera modes draw at a fixed small size in the top-left corner. Other modes
 * keep the frame's aspect ratio, fit it inside the canvas and center it. startPlaying places a
 * fresh canvas, bound to the pane's preferred size, before the timeline starts, and stopPlaying
 * removes that canvas, so each playback run has its own canvas.
 */
package net.calrora.client.views.calls.videocall;

import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import net.calrora.client.utils.stage.ResizeHelper;

public class VideoFrameView extends DisplayPane {

    private final javafx.scene.layout.VBox videoPane = new javafx.scene.layout.VBox();
    private int minWidth;
    private int minHeight;
    private GraphicsContext graphicsContext;
    private Canvas canvas;
    public final static int CAMERA_VIEW_MODE = 0;
    public final static int SETTINGS_CAMERA_VIEW_MODE = 1;
    public final static int NOTIFICATION_VIEW_MODE = 2;
    public final static int NOTIFICATION_CAMERA_VIEW_MODE = 3;
    public final static int BIG_VIEW_MODE = 4;

    private VideoFrameView(String id, int mode){
        super(id, mode);
        // SETTINGS_CAMERA_VIEW_MODE and unknown modes have no case, so their minimum size stays 0
        // by 0.
        switch (mode){
            case CAMERA_VIEW_MODE:
                minWidth = 124;
                minHeight = 93;
                break;
            case NOTIFICATION_VIEW_MODE:
                minWidth = 318;
                minHeight = 243;
                break;
            case NOTIFICATION_CAMERA_VIEW_MODE:
                minWidth = 93;
                minHeight = 73;
                break;
            case BIG_VIEW_MODE:
                minWidth = 640;
                minHeight = 480;
                break;
        }
        videoPane.setAlignment(Pos.CENTER);
    }

    public static VideoFrameView getInstance(String id, int mode){
        return new VideoFrameView(id, mode);
    }

    public Pane getFrameView(){
        return videoPane;
    }

    @Override
    public void startPlaying(){
        // An existing canvas is torn down first; this also stops and drops the running timeline.
        if(canvas != null){
            stopPlaying();
        }
        canvas = new Canvas();
        canvas.widthProperty().bind(videoPane.prefWidthProperty());
        canvas.heightProperty().bind(videoPane.prefHeightProperty());
        videoPane.getChildren().clear();
        videoPane.getChildren().add(canvas);
        super.startPlaying();
    }

    @Override
    public void stopPlaying(){
        super.stopPlaying();
        if(canvas != null){
            videoPane.getChildren().clear();
            canvas.widthProperty().unbind();
            canvas.heightProperty().unbind();
            graphicsContext = canvas.getGraphicsContext2D();
            graphicsContext.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            graphicsContext.setFill(Color.BLACK);
            graphicsContext.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        graphicsContext = null;
        canvas = null;
    }

    private double width, height, x, y;
    private PixelWriter pixelWriter;

    @Override
    public boolean drawFrame() throws Exception{
        // After a size change, the timeline stop inside DisplayPane.drawFrame has already run
        // stopPlaying and dropped the canvas, so that tick returns false and drawing resumes with
        // the restarted timeline.
        if(!super.drawFrame() || getWritableImage() == null || canvas == null){
            return false;
        }
        Frame frame = getFrame();
        // A released frame has no int pixels and is skipped.
        if(frame == null || frame.getIntPixels() == null){
            return false;
        }
        graphicsContext = canvas.getGraphicsContext2D();
        width = videoPane.getPrefWidth();
        height = videoPane.getPrefHeight();
        // Camera thumbnails use the mode's fixed minimum size instead of the frame's size.
        if(getMode() == CAMERA_VIEW_MODE || getMode() == NOTIFICATION_CAMERA_VIEW_MODE) {
            width = minWidth;
            height = minHeight;
        }else {
            width = getCurrentFrameWidth();
            height = getCurrentFrameHeight();
            if (width == 0 || height == 0) {
                width = minWidth;
                height = minHeight;
            }
            // Scale the frame to fit the canvas while keeping its aspect ratio
            ResizeHelper.isResize = true;
            // While the static resize flag set above is true, DisplayPane.drawFrame returns false
            // at once in every instance. Landscape frames fill the canvas width and others fill
            // its height: a 1280x720 frame on a 640x480 canvas gets ratio 0.5 and is drawn at
            // 640x360.
            double ratio;
            if (getCurrentFrameWidth() > getCurrentFrameHeight()) {
                ratio = canvas.getWidth() / getCurrentFrameWidth();
                width = canvas.getWidth();
                height = getCurrentFrameHeight() * ratio;
            } else {
                ratio = canvas.getHeight() / getCurrentFrameHeight();
                width = getCurrentFrameWidth() * ratio;
                height = canvas.getHeight();
            }
            // If a side still overflows, both sides shrink by the excess in the frame's
            // proportion: a 1280x1000 frame on a 640x400 canvas first scales to 640x500, then
            // loses 100 in height and 128 in width, giving 512x400.
            if (height > canvas.getHeight()) {
                double delta = height - canvas.getHeight();
                height -= delta;
                width -= delta * getCurrentFrameWidth() / getCurrentFrameHeight();
            }
            if (width > canvas.getWidth()) {
                double delta = width - canvas.getWidth();
                width -= delta;
                height -= delta * getCurrentFrameHeight() / getCurrentFrameWidth();
            }
            ResizeHelper.isResize = false;
        }
        // Only these modes set x and y. Because the mode is fixed per instance, camera modes keep
        // x and y at 0 and draw at the top-left. The 640x360 example gets x 0 and y 60.
        if(getMode() == VideoFrameView.BIG_VIEW_MODE || getMode() == VideoFrameView.NOTIFICATION_VIEW_MODE || getMode() == VideoFrameView.SETTINGS_CAMERA_VIEW_MODE){
            x = (canvas.getWidth() - width) / 2;
            y = (canvas.getHeight() - height) / 2;
        }
        pixelWriter = getWritableImage().getPixelWriter();
        // Copies the frame's ARGB ints into the image, one image width per row, then draws the
        // whole image scaled into the width-by-height rectangle at x, y.
        pixelWriter.setPixels(0, 0, getCurrentFrameWidth(), getCurrentFrameHeight(), PixelFormat.getIntArgbInstance(), frame.getIntPixels(), 0, getCurrentFrameWidth());
        graphicsContext.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphicsContext.drawImage(getWritableImage(),
                0, 0, getCurrentFrameWidth(), getCurrentFrameHeight(),
                x, y, width, height);
        pixelWriter = null;
        return true;
    }


    /**
     * Returns this so setup calls can be chained after getInstance.
     */
    public VideoFrameView setResizeFitToPane(Pair<Double, Double> fitToPane) {
        setFitToPane(fitToPane);
        return this;
    }

    public double getPrefWidth() {
        return videoPane.getPrefWidth();
    }

    public void setMinWidth(double width) {
        videoPane.setMinWidth(width);
    }

    public void setMaxWidth(double width) {
        videoPane.setMaxWidth(width);
    }

    public double getPrefHeight() {
        return videoPane.getPrefHeight();
    }

    public void setMinHeight(double height) {
        videoPane.setMinHeight(height);
    }

    public void setMaxHeight(double height) {
        videoPane.setMaxHeight(height);
    }

    public VideoFrameView setIsWithNotification(boolean withNotification) {
        setWithNotification(withNotification);
        return this;
    }

    @Override
    public boolean isCameraViewer() {
        // The settings camera mode counts as a camera viewer here, although drawFrame sizes and
        // centers it like the large modes.
        return getMode() == CAMERA_VIEW_MODE || getMode() == NOTIFICATION_CAMERA_VIEW_MODE || getMode() == SETTINGS_CAMERA_VIEW_MODE;
    }
}
