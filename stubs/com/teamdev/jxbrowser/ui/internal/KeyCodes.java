/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui.internal;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyCodes {

    private KeyCodes() {
    }

    /** The stand-in's key codes have no letter keys, so there is no letter to give. */
    public static char toAlphabeticChar(KeyCode keyCode) {
        return '\0';
    }
}
