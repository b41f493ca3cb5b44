/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.browser.callback;

public interface CreatePopupCallback extends BrowserCallback {

    Response on(Params params);

    interface Params {
    }

    final class Response {

        private Response() {
        }

        public static Response create() {
            return new Response();
        }
    }
}
