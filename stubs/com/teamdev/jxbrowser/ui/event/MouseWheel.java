/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.ScrollType;

public final class MouseWheel {

    private final Point location;
    private final Point locationOnScreen;
    private final float deltaX;
    private final float deltaY;
    private final ScrollType scrollType;
    private final KeyModifiers keyModifiers;

    private MouseWheel(Builder builder) {
        this.location = builder.location;
        this.locationOnScreen = builder.locationOnScreen;
        this.deltaX = builder.deltaX;
        this.deltaY = builder.deltaY;
        this.scrollType = builder.scrollType;
        this.keyModifiers = builder.keyModifiers;
    }

    public static Builder newBuilder(Point location) {
        return new Builder(location);
    }

    public static final class Builder {

        private final Point location;
        private Point locationOnScreen;
        private float deltaX;
        private float deltaY;
        private ScrollType scrollType = ScrollType.UNIT_SCROLL;
        private KeyModifiers keyModifiers = KeyModifiers.newBuilder().build();

        private Builder(Point location) {
            this.location = location;
            this.locationOnScreen = location;
        }

        public Builder locationOnScreen(Point locationOnScreen) {
            this.locationOnScreen = locationOnScreen;
            return this;
        }

        public Builder deltaX(float deltaX) {
            this.deltaX = deltaX;
            return this;
        }

        public Builder deltaY(float deltaY) {
            this.deltaY = deltaY;
            return this;
        }

        public Builder scrollType(ScrollType scrollType) {
            this.scrollType = scrollType;
            return this;
        }

        public Builder keyModifiers(KeyModifiers keyModifiers) {
            this.keyModifiers = keyModifiers;
            return this;
        }

        public MouseWheel build() {
            return new MouseWheel(this);
        }
    }
}
