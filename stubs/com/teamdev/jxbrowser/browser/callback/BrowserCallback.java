/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.browser.callback;

/** Common type of the callbacks a browser view registers. */
public interface BrowserCallback {
}
