/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.callback;

import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

public final class DefaultSavePasswordCallback implements BrowserCallback {

    private final BrowserView view;

    public DefaultSavePasswordCallback(BrowserView view) {
        this.view = view;
    }
}
