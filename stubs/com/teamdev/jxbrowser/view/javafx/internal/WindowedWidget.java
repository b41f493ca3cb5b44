/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.Optional;

import javafx.scene.Node;

/** Widget of the hardware-accelerated mode; the stand-in draws nothing, so it has no node. */
public final class WindowedWidget implements RenderWidget<Node> {

    private final BrowserWidget widget;
    private final BrowserView view;

    public WindowedWidget(BrowserWidget widget, BrowserView view) {
        this.widget = widget;
        this.view = view;
    }

    @Override
    public Optional<Node> node() {
        return Optional.empty();
    }
}
