/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui;

public final class KeyModifiers {

    private final boolean altDown;
    private final boolean shiftDown;
    private final boolean controlDown;
    private final boolean metaDown;

    private KeyModifiers(Builder builder) {
        this.altDown = builder.altDown;
        this.shiftDown = builder.shiftDown;
        this.controlDown = builder.controlDown;
        this.metaDown = builder.metaDown;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private boolean altDown;
        private boolean shiftDown;
        private boolean controlDown;
        private boolean metaDown;

        private Builder() {
        }

        public Builder altDown(boolean altDown) {
            this.altDown = altDown;
            return this;
        }

        public Builder shiftDown(boolean shiftDown) {
            this.shiftDown = shiftDown;
            return this;
        }

        public Builder controlDown(boolean controlDown) {
            this.controlDown = controlDown;
            return this;
        }

        public Builder metaDown(boolean metaDown) {
            this.metaDown = metaDown;
            return this;
        }

        public KeyModifiers build() {
            return new KeyModifiers(this);
        }
    }
}
