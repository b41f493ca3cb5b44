/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.internal.ui.ToolkitKeyCodes;
import com.teamdev.jxbrowser.ui.KeyCode;

/** Maps JavaFX keys to browser key codes: Enter is known, any other key is unknown. */
public final class FxKeyCodes implements ToolkitKeyCodes<FxKey> {

    private static final FxKeyCodes INSTANCE = new FxKeyCodes();

    private FxKeyCodes() {
    }

    public static ToolkitKeyCodes<FxKey> instance() {
        return INSTANCE;
    }

    @Override
    public KeyCode toKeyCode(FxKey key) {
        return key.code() == javafx.scene.input.KeyCode.ENTER ? KeyCode.KEY_CODE_RETURN : KeyCode.KEY_CODE_UNKNOWN;
    }
}
