/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 * The licence check stays in force: engine creation refuses every key.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.callback.Callbacks;

/**
 * The browser engine. The stand-in has no renderer and accepts no licence key: {@link #newInstance}
 * always refuses, so the program takes its own fallback (WebView or the system browser).
 */
public interface Engine {

    static Engine newInstance(EngineOptions options) {
        String key = options.licenseKey();
        throw new IllegalStateException("Browser engine licence check failed: "
                + (key == null || key.isBlank() ? "no licence key given" : "licence key refused")
                + "; no browser engine is available.");
    }

    Browser newBrowser();

    EngineOptions options();

    Callbacks permissions();

    Callbacks mediaDevices();

    void close();
}
