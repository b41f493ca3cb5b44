/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class KeyTyped {

    private final KeyCode keyCode;
    private final char keyChar;
    private final KeyModifiers keyModifiers;

    private KeyTyped(Builder builder) {
        this.keyCode = builder.keyCode;
        this.keyChar = builder.keyChar;
        this.keyModifiers = builder.keyModifiers;
    }

    public static Builder newBuilder(KeyCode keyCode) {
        return new Builder(keyCode);
    }

    public static final class Builder {

        private final KeyCode keyCode;
        private char keyChar;
        private KeyModifiers keyModifiers = KeyModifiers.newBuilder().build();

        private Builder(KeyCode keyCode) {
            this.keyCode = keyCode;
        }

        public Builder keyChar(char keyChar) {
            this.keyChar = keyChar;
            return this;
        }

        public Builder keyModifiers(KeyModifiers keyModifiers) {
            this.keyModifiers = keyModifiers;
            return this;
        }

        public KeyTyped build() {
            return new KeyTyped(this);
        }
    }
}
