/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal.offscreen;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import javafx.scene.Node;

/** Off-screen widget of the hardware-accelerated mode on macOS. */
public final class IoSurfaceRenderWidget extends OffScreenRenderWidget<Node> {

    public IoSurfaceRenderWidget(BrowserWidget widget, BrowserView view) {
        super(widget, view);
    }
}
