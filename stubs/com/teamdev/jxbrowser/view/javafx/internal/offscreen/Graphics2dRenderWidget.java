/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal.offscreen;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import javafx.scene.Node;

/** Off-screen widget drawn with Graphics2D. */
public final class Graphics2dRenderWidget extends OffScreenRenderWidget<Node> {

    public Graphics2dRenderWidget(BrowserWidget widget, BrowserView view) {
        super(widget, view);
    }
}
