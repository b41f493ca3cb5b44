/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

/** The side of an off-screen widget that the key and window listeners of this package use. */
public interface OffScreenRenderWidget {

    BrowserWidget widget();

    boolean isComposingImeText();

    void notifyBoundsUpdated();
}
