/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.callback.internal;

import com.teamdev.jxbrowser.browser.callback.internal.ShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

public final class DefaultShowTextReplacementMenuCallback implements ShowTextReplacementMenuCallback {

    private final BrowserView view;

    public DefaultShowTextReplacementMenuCallback(BrowserView view) {
        this.view = view;
    }
}
