/*
 * Converts JavaFX scroll events on a node into MouseWheel events and dispatches them to a
 * BrowserWidget. handle takes the pixel deltas, scales them when the event carries text scroll
 * units, maps the local point through jfxPanelAdjustment, and adds the screen location and
 * modifier keys. attach registers this handler for ScrollEvent.ANY on a node, and detach removes
 * it.
 */
package com.teamdev.jxbrowser.view.javafx.internal.offscreen;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.ScrollType;
import com.teamdev.jxbrowser.ui.event.MouseWheel;

import java.util.function.Function;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.ScrollEvent;

final class ScrollListener implements EventHandler<ScrollEvent> {

    private final BrowserWidget widget;
    /**
     * Applied to every local point before dispatch; localPointOf calls it without a null check, so
     * the builder must set it.
     */
    private final Function<Point, Point> jfxPanelAdjustment;
    private Node node;

    private ScrollListener(BrowserWidget widget, Function<Point, Point> jfxPanelAdjustment) {
        this.widget = widget;
        this.jfxPanelAdjustment = jfxPanelAdjustment;
    }

    static Builder newBuilder(BrowserWidget widget) {
        return new Builder(widget);
    }

    @Override
    public void handle(ScrollEvent event) {
        double deltaX = event.getDeltaX();
        double deltaY = event.getDeltaY();
        // Only the horizontal unit is checked; when it is NONE, neither axis is scaled. Example:
        // deltaY 40 with textDeltaY -3 gives 40 × 3 = 120.
        if (event.getTextDeltaXUnits() != ScrollEvent.HorizontalTextScrollUnits.NONE) {
            // Scale by the magnitude of the text deltas so the scroll direction is kept.
            deltaX *= Math.abs(event.getTextDeltaX());
            deltaY *= Math.abs(event.getTextDeltaY());
        }

        // Casting to int truncates the coordinates, for example 10.9 becomes 10, and the scroll
        // type is always UNIT_SCROLL.
        MouseWheel mouseWheel = MouseWheel.newBuilder(localPointOf(event))
                                          .locationOnScreen(Point.of((int) event.getScreenX(), (int) event.getScreenY()))
                                          .deltaX((float) deltaX)
                                          .deltaY((float) deltaY)
                                          .scrollType(ScrollType.UNIT_SCROLL)
                                          .keyModifiers(keyModifiers(event))
                                          .build();

        widget.dispatch(mouseWheel);
    }

    private KeyModifiers keyModifiers(ScrollEvent event) {
        return KeyModifiers.newBuilder()
                           .altDown(event.isAltDown())
                           .shiftDown(event.isShiftDown())
                           .controlDown(event.isControlDown())
                           .metaDown(event.isMetaDown())
                           .build();
    }

    private Point localPointOf(ScrollEvent event) {
        Point point = Point.of((int) event.getX(), (int) event.getY());
        Point adjusted = jfxPanelAdjustment.apply(point);
        return adjusted;
    }

    /**
     * This object itself is the registered handler, so detach can remove it by identity.
     */
    void attach(Node node) {
        this.node = node;
        this.node.addEventHandler(ScrollEvent.ANY, this);
    }

    /**
     * Calling this before attach, or twice, leaves nothing to remove and only clears the field.
     */
    void detach() {
        if (node != null) {
            node.removeEventHandler(ScrollEvent.ANY, this);
        }
        node = null;
    }

    static final class Builder {

        private final BrowserWidget widget;
        private Function<Point, Point> jfxPanelAdjustment;

        private Builder(BrowserWidget widget) {
            this.widget = widget;
        }

        Builder jfxPanelAdjustment(Function<Point, Point> jfxPanelAdjustment) {
            this.jfxPanelAdjustment = jfxPanelAdjustment;
            return this;
        }

        ScrollListener build() {
            return new ScrollListener(widget, jfxPanelAdjustment);
        }
    }
}
