/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal.offscreen;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.view.javafx.internal.RenderWidget;

import java.util.Optional;

import javafx.scene.Node;

/**
 * Off-screen widget: the browser draws into memory and the widget shows it. The stand-in draws nothing,
 * so it has no node; it keeps the drag-and-drop switches the view sets.
 */
public abstract class OffScreenRenderWidget<T extends Node>
        implements RenderWidget<T>, com.teamdev.jxbrowser.view.javafx.internal.OffScreenRenderWidget {

    private final BrowserWidget widget;
    private final BrowserView view;
    private boolean dragAndDropEnabled = true;
    private boolean externalDragEnabled = true;

    protected OffScreenRenderWidget(BrowserWidget widget, BrowserView view) {
        this.widget = widget;
        this.view = view;
    }

    @Override
    public Optional<T> node() {
        return Optional.empty();
    }

    @Override
    public BrowserWidget widget() {
        return widget;
    }

    @Override
    public boolean isComposingImeText() {
        return false;
    }

    @Override
    public void notifyBoundsUpdated() {
    }

    public void enableDragAndDrop() {
        dragAndDropEnabled = true;
    }

    public void disableDragAndDrop() {
        dragAndDropEnabled = false;
    }

    public void setEnabledExternalDrag(boolean enabled) {
        externalDragEnabled = enabled;
    }
}
