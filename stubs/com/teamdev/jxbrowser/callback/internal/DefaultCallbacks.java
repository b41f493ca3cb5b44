/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.callback.internal;

import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;

import java.util.ArrayList;
import java.util.List;

/** The default callbacks of a browser view: {@link #register()} sets them on the browser, {@link #unregister()} removes them. */
public final class DefaultCallbacks<T> {

    private final BrowserImpl browser;
    private final List<T> callbacks;

    private DefaultCallbacks(BrowserImpl browser, List<T> callbacks) {
        this.browser = browser;
        this.callbacks = List.copyOf(callbacks);
    }

    public static Builder<BrowserCallback> of(BrowserImpl browser) {
        return new Builder<>(browser);
    }

    public void register() {
        callbacks.forEach(callback -> browser.set(typeOf(callback), callback));
    }

    public void unregister() {
        callbacks.forEach(callback -> browser.remove(callback.getClass()));
    }

    @SuppressWarnings("unchecked")
    private static <C> Class<C> typeOf(C callback) {
        return (Class<C>) callback.getClass();
    }

    public static final class Builder<T> {

        private final BrowserImpl browser;
        private final List<T> callbacks = new ArrayList<>();

        private Builder(BrowserImpl browser) {
            this.browser = browser;
        }

        public Builder<T> add(T callback) {
            callbacks.add(callback);
            return this;
        }

        public DefaultCallbacks<T> build() {
            return new DefaultCallbacks<>(browser, callbacks);
        }
    }
}
