/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/** A JavaFX key, as handed to {@link FxKeyCodes}. */
public final class FxKey {

    private final KeyCode code;

    private FxKey(KeyCode code) {
        this.code = code;
    }

    public static FxKey of(KeyCode code) {
        return new FxKey(code);
    }

    public static FxKey from(KeyEvent event) {
        return new FxKey(event.getCode());
    }

    public KeyCode code() {
        return code;
    }
}
