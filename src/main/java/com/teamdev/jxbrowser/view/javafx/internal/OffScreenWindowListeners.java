/*
 * Watches one JavaFX window at a time on behalf of an off-screen widget and relays what it sees to
 * that widget. Calling start attaches a listener to the window's x and y properties and, for a
 * Stage, to its iconified property. Stop detaches them using the same listener instances. A
 * position change makes the widget recompute its bounds, and minimizing or restoring the Stage
 * minimizes or restores the widget.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.annotation.Nullable;

/**
 * Observes location changes and the minimized state of the window that
 * owns the off-screen widget.
 */
final class OffScreenWindowListeners {

    private final OffScreenRenderWidget widget;
    private final WindowLocationListener locationListener;
    private final WindowIconifiedListener iconifiedListener;
    /**
     * Null while nothing is observed. The start and stop guards rely on this, so it must hold the
     * window whose properties carry the listeners.
     */
    @Nullable
    private Window observedWindow;

    private OffScreenWindowListeners(OffScreenRenderWidget widget) {
        this.widget = widget;
        this.locationListener = new WindowLocationListener();
        this.iconifiedListener = new WindowIconifiedListener();
    }

    static OffScreenWindowListeners newInstance(OffScreenRenderWidget widget) {
        Preconditions.checkNotNull(widget);
        return new OffScreenWindowListeners(widget);
    }

    /**
     * Ignored while a window is already observed, even if it is a different one; call stop first
     * to switch windows.
     */
    void start(Window window) {
        if(observedWindow == null) {
            addListeners(window);
        }
    }

    void stop() {
        if (observedWindow != null) {
            removeListeners();
        }
    }

    private void addListeners(Window window) {
        observedWindow = window;
        window.xProperty().addListener(locationListener);
        window.yProperty().addListener(locationListener);
        // Only a Stage exposes an iconified property, so a plain Window reports location changes
        // only.
        if (window instanceof Stage) {
            ((Stage) window).iconifiedProperty().addListener(iconifiedListener);
        }
    }

    private void removeListeners() {
        Preconditions.checkNotNull(observedWindow);
        observedWindow.xProperty().removeListener(locationListener);
        observedWindow.yProperty().removeListener(locationListener);
        if (observedWindow instanceof Stage) {
            ((Stage) observedWindow).iconifiedProperty().removeListener(iconifiedListener);
        }
        // Clearing the field lets a later start attach to a window again.
        observedWindow = null;
    }

    /**
     * One instance is registered on both x and y, so a move that changes both coordinates notifies
     * the widget twice.
     */
    private class WindowLocationListener implements ChangeListener<Number> {
        @Override
        public void changed(ObservableValue<? extends Number> observable,
                Number oldValue, Number newValue) {
            widget.notifyBoundsUpdated();
        }
    }

    private class WindowIconifiedListener implements ChangeListener<Boolean> {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            // True means the Stage has just been iconified.
            if (newValue) {
                widget.widget()
                      .minimize();
            } else {
                widget.widget()
                      .restore();
            }
        }
    }
}
