/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls; no browser takes the event.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class KeyReleased {

    private KeyReleased() {
    }

    public static Builder newBuilder(KeyCode keyCode) {
        return new Builder();
    }

    public static final class Builder {

        public Builder keyModifiers(KeyModifiers keyModifiers) {
            return this;
        }

        public KeyReleased build() {
            return new KeyReleased();
        }
    }
}
