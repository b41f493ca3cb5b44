package net.calrora.client.utils.viewers.mylistview;

import java.util.List;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.calrora.client.utils.viewers.mylistview.interfaces.IChangeScrollState;
import net.calrora.client.utils.viewers.mylistview.interfaces.ScrollingState;

/**
 * The viewport of MyListView. It shows a part of its content and scrolls it by moving it
 * (translateY, or translateX when horizontal) between 0 and the content's overflow: a wheel step
 * glides there, and with mouse drag on the content follows the mouse and flings on with the speed
 * it was released with. The list view is told when its scroll bar has to follow.
 */
public class FlingPane extends Region {

    public enum FlingDirection {
        VERTICAL, HORIZONTAL
    }

    private static final Duration SCROLL_DURATION = Duration.millis(200);
    private static final Duration FLING_DURATION = Duration.millis(600);
    // How far a fling goes on: the release speed (px per ms) times this (ms).
    private static final double FLING_FACTOR = 250.0;
    // Moves shorter than this are clicks, not drags.
    private static final double DRAG_THRESHOLD = 5.0;

    private IChangeScrollState changeScrollState;
    private FlingDirection flingDirection = FlingDirection.VERTICAL;
    private VBox content;
    private Timeline timeline;

    private boolean withMouseDrag;
    private boolean dragging;
    private double pressPosition;
    private double pressTranslate;
    private double lastPosition;
    private long lastTime;
    private long lastInterval;
    private double velocity;

    public FlingPane() {
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
    }

    public FlingPane(IChangeScrollState changeScrollState) {
        this();
        this.changeScrollState = changeScrollState;
    }

    public void setFlingDirection(FlingDirection flingDirection) {
        this.flingDirection = flingDirection;
    }

    public void setContent(VBox content) {
        stopAnimation();
        this.content = content;
        getChildren().setAll(content);
    }

    public Optional<Pane> getContent() {
        return Optional.ofNullable(content);
    }

    public void setList(List<Pane> list) {
        getContent().ifPresent(pane -> pane.getChildren().setAll(list));
    }

    public void clear() {
        stopAnimation();
        getContent().ifPresent(pane -> {
            pane.getChildren().clear();
            translateProperty(pane).set(0.0);
        });
    }

    /**
     * Adds the item on top and returns its height.
     */
    public double addItemToUp(Pane item) {
        if (content == null) {
            return 0.0;
        }
        content.getChildren().add(0, item);
        item.applyCss();
        return item.prefHeight(content.getWidth() > 0 ? content.getWidth() : -1);
    }

    public void addItemToBottom(Pane item) {
        getContent().ifPresent(pane -> pane.getChildren().add(item));
    }

    public void addItemByIndex(Pane item, int index) {
        getContent().ifPresent(pane -> pane.getChildren().add(index, item));
    }

    public void removePane(String id) {
        getContent().ifPresent(pane -> pane.getChildren().removeIf(node -> id.equals(node.getId())));
    }

    public void removePaneByHash(int hash) {
        getContent().ifPresent(pane -> pane.getChildren().removeIf(node -> node.hashCode() == hash));
    }

    /**
     * Glides the content from the scroll value (how far it is scrolled) by delta: a negative
     * delta shows what is further down, a positive one what is further up, never beyond the
     * content's ends.
     */
    public void onScrollAction(double scrollValue, double delta) {
        animateTo(-scrollValue + delta, SCROLL_DURATION, Interpolator.EASE_OUT);
    }

    /**
     * Lets the content be dragged with the mouse and flung.
     */
    public void setWithMouseDrag(MyListView myListView) {
        this.changeScrollState = myListView;
        if (withMouseDrag) {
            return;
        }
        withMouseDrag = true;
        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            stopAnimation();
            dragging = false;
            pressPosition = position(event);
            lastPosition = pressPosition;
            lastTime = System.currentTimeMillis();
            velocity = 0.0;
            pressTranslate = content != null ? translateProperty(content).get() : 0.0;
        });
        addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (content == null) {
                return;
            }
            double position = position(event);
            if (!dragging && Math.abs(position - pressPosition) < DRAG_THRESHOLD) {
                return;
            }
            if (!dragging) {
                dragging = true;
                setScrollingState(ScrollingState.FLING_SCROLLING);
            }
            long now = System.currentTimeMillis();
            if (now > lastTime) {
                velocity = (position - lastPosition) / (now - lastTime);
                lastInterval = now - lastTime;
            }
            lastPosition = position;
            lastTime = now;
            translateProperty(content).set(clamp(pressTranslate + position - pressPosition));
            event.consume();
        });
        addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (!dragging || content == null) {
                return;
            }
            dragging = false;
            // Spread the last move over the time it was held still since, so a hold slows the fling.
            long held = System.currentTimeMillis() - lastTime;
            if (held > 0 && lastInterval > 0) {
                velocity = velocity * lastInterval / (lastInterval + held);
            }
            animateTo(translateProperty(content).get() + velocity * FLING_FACTOR, FLING_DURATION, Interpolator.EASE_OUT);
            event.consume();
        });
        // A drag that ends on an item is no click on it.
        addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (!event.isStillSincePress()) {
                event.consume();
            }
        });
    }

    @Override
    protected void layoutChildren() {
        if (content == null) {
            return;
        }
        if (flingDirection == FlingDirection.VERTICAL) {
            double width = getWidth();
            // At least as tall as the viewport, so a short list keeps to the content's alignment.
            double height = Math.max(content.prefHeight(width), getHeight());
            content.resizeRelocate(0, 0, width, height);
        } else {
            double height = getHeight();
            double width = Math.max(content.prefWidth(height), getWidth());
            content.resizeRelocate(0, 0, width, height);
        }
        DoubleProperty translate = translateProperty(content);
        double clamped = clamp(translate.get());
        if (timeline == null && !dragging && clamped != translate.get()) {
            translate.set(clamped);
        }
    }

    @Override
    protected double computePrefWidth(double height) {
        return content != null ? content.prefWidth(height) : 0.0;
    }

    @Override
    protected double computePrefHeight(double width) {
        return content != null ? content.prefHeight(width) : 0.0;
    }

    @Override
    protected double computeMinHeight(double width) {
        return 0.0;
    }

    @Override
    protected double computeMinWidth(double height) {
        return 0.0;
    }

    private void animateTo(double translate, Duration duration, Interpolator interpolator) {
        if (content == null) {
            return;
        }
        stopAnimation();
        timeline = new Timeline(new KeyFrame(duration,
                new KeyValue(translateProperty(content), clamp(translate), interpolator)));
        timeline.setOnFinished(event -> timeline = null);
        timeline.play();
    }

    private void stopAnimation() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    /**
     * Between the content's end (its overflow, negative) and its start (0).
     */
    private double clamp(double translate) {
        double overflow = flingDirection == FlingDirection.VERTICAL
                ? content.getHeight() - getHeight()
                : content.getWidth() - getWidth();
        return Math.min(0.0, Math.max(-Math.max(0.0, overflow), translate));
    }

    private DoubleProperty translateProperty(Pane pane) {
        return flingDirection == FlingDirection.VERTICAL ? pane.translateYProperty() : pane.translateXProperty();
    }

    private double position(MouseEvent event) {
        return flingDirection == FlingDirection.VERTICAL ? event.getScreenY() : event.getScreenX();
    }

    private void setScrollingState(ScrollingState scrollingState) {
        if (changeScrollState != null) {
            changeScrollState.setCurrentScrollingState(scrollingState);
        }
    }
}
