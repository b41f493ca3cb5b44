/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal.window;

import javafx.stage.Window;

/** A JavaFX window as the off-screen widgets track it. */
public final class NativeAwareWindow {

    private Window window;

    private NativeAwareWindow(Window window) {
        this.window = window;
    }

    public static NativeAwareWindow newInstance(Window window) {
        return new NativeAwareWindow(window);
    }

    public Window toolkitWindow() {
        return window;
    }

    public void detach() {
        window = null;
    }
}
