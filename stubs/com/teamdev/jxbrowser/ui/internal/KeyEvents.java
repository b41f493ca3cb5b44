/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui.internal;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public final class KeyEvents {

    private KeyEvents() {
    }

    /** The stand-in's key codes have no letter keys, so no key is a macOS access key. */
    public static boolean isMacAccessKey(KeyCode keyCode, KeyModifiers modifiers) {
        return false;
    }
}
