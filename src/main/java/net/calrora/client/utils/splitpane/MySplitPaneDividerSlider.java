package net.calrora.client.utils.splitpane;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.SplitPane;
import javafx.util.Duration;

/**
 * Slides one divider of a SplitPane to show or hide the side pane it aims at. With RIGHT the
 * aimed pane is the one right of the divider: the end position (1) hides it, the start
 * position (0) gives it the whole width. With LEFT it is the other way round. A pane opened to a
 * width in pixels keeps that width while the split pane is resized.
 */
public class MySplitPaneDividerSlider {

    public enum Direction {
        LEFT, RIGHT
    }

    private static final Duration ANIMATION_DURATION = Duration.millis(200);

    private final SplitPane splitPane;
    private final int dividerIndex;
    private final Direction direction;
    private final ISplitPaneDividerSlider listener;
    private String id;
    private Timeline timeline;
    // Where the divider is going or stands, as a fraction of the width.
    private double aimPosition;
    // Width in pixels of the aimed pane when it was opened to a width, else 0.
    private double aimWidth;

    public MySplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction,
                                    ISplitPaneDividerSlider listener) {
        this.splitPane = splitPane;
        this.dividerIndex = dividerIndex;
        this.direction = direction;
        this.listener = listener;
        this.aimPosition = getDividerPosition();
    }

    public void setId(String id) {
        this.id = id;
    }

    private double getStartPosition() {
        return direction == Direction.RIGHT ? 0.0 : 1.0;
    }

    private double getEndPosition() {
        return direction == Direction.RIGHT ? 1.0 : 0.0;
    }

    private double getDividerPosition() {
        double[] positions = splitPane.getDividerPositions();
        return dividerIndex < positions.length ? positions[dividerIndex] : getEndPosition();
    }

    /**
     * Moves the divider to the position (a fraction of the width). aimWidth is the width in
     * pixels the aimed pane gets there, kept when the split pane is resized.
     */
    public void moveDivider(boolean animate, double position, double aimWidth) {
        this.aimWidth = aimWidth;
        moveTo(animate, position);
    }

    public void moveDividerToStartPosition() {
        aimWidth = 0;
        moveTo(true, getStartPosition());
    }

    public void moveDividerToEndPosition() {
        aimWidth = 0;
        moveTo(true, getEndPosition());
    }

    /**
     * Puts the divider on its start position at once, telling nobody.
     */
    public void initDividerOnStartPosition() {
        aimWidth = 0;
        stopAnimation();
        aimPosition = getStartPosition();
        splitPane.setDividerPosition(dividerIndex, aimPosition);
    }

    public boolean isDividerOnStartPosition() {
        return aimPosition == getStartPosition();
    }

    /**
     * True unless the divider is (or is going) on its end position, where the aimed pane is
     * hidden.
     */
    public boolean isAimContentVisible() {
        return aimPosition != getEndPosition();
    }

    /**
     * The split pane changed its size: a pane opened to a width keeps it, the start and end
     * positions stay where they are.
     */
    public void onResizeSplit() {
        if (timeline != null) {
            return;
        }
        if (aimWidth > 0 && isAimContentVisible() && !isDividerOnStartPosition() && splitPane.getWidth() > 0) {
            double share = Math.min(1.0, aimWidth / splitPane.getWidth());
            aimPosition = direction == Direction.RIGHT ? 1.0 - share : share;
        }
        splitPane.setDividerPosition(dividerIndex, aimPosition);
    }

    private void moveTo(boolean animate, double position) {
        stopAnimation();
        aimPosition = position;
        // Without its second pane the split has no divider yet: the position waits for it.
        if (!animate || dividerIndex >= splitPane.getDividers().size()) {
            splitPane.setDividerPosition(dividerIndex, position);
            notifyListener();
            return;
        }
        SplitPane.Divider divider = splitPane.getDividers().get(dividerIndex);
        timeline = new Timeline(new KeyFrame(ANIMATION_DURATION,
                new KeyValue(divider.positionProperty(), position)));
        timeline.setOnFinished(event -> {
            timeline = null;
            notifyListener();
        });
        timeline.play();
    }

    private void stopAnimation() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        if (isAimContentVisible()) {
            listener.dividerOpened(id);
        } else {
            listener.dividerClosed(id);
        }
    }
}
