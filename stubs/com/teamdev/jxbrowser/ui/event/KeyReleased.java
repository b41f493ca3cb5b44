/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class KeyReleased {

    private final KeyCode keyCode;
    private final KeyModifiers keyModifiers;

    private KeyReleased(Builder builder) {
        this.keyCode = builder.keyCode;
        this.keyModifiers = builder.keyModifiers;
    }

    public static Builder newBuilder(KeyCode keyCode) {
        return new Builder(keyCode);
    }

    public static final class Builder {

        private final KeyCode keyCode;
        private KeyModifiers keyModifiers = KeyModifiers.newBuilder().build();

        private Builder(KeyCode keyCode) {
            this.keyCode = keyCode;
        }

        public Builder keyModifiers(KeyModifiers keyModifiers) {
            this.keyModifiers = keyModifiers;
            return this;
        }

        public KeyReleased build() {
            return new KeyReleased(this);
        }
    }
}
