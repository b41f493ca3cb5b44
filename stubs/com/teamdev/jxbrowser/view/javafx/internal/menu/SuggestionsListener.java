/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal.menu;

import com.teamdev.jxbrowser.browser.Browser;

/** Listens to a browser for suggestion lists between start and stop. */
public final class SuggestionsListener {

    private final Browser browser;
    private boolean processing;

    public SuggestionsListener(Browser browser) {
        this.browser = browser;
    }

    public void startEventsProcessing() {
        processing = true;
    }

    public void stopEventsProcessing() {
        processing = false;
    }
}
