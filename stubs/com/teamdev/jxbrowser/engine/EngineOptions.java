/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Options an engine is started with, made through {@link #newBuilder(RenderingMode)}. */
public final class EngineOptions {

    private final RenderingMode renderingMode;
    private final String licenseKey;

    private EngineOptions(Builder builder) {
        this.renderingMode = builder.renderingMode;
        this.licenseKey = builder.licenseKey;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    public RenderingMode renderingMode() {
        return renderingMode;
    }

    public String licenseKey() {
        return licenseKey;
    }

    public static final class Builder {

        private final RenderingMode renderingMode;
        private final List<String> switches = new ArrayList<>();
        private String licenseKey;
        private Path chromiumDir;
        private Path userDataDir;

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder chromiumDir(Path chromiumDir) {
            this.chromiumDir = chromiumDir;
            return this;
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = userDataDir;
            return this;
        }

        public Builder addSwitch(String engineSwitch) {
            switches.add(engineSwitch);
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
