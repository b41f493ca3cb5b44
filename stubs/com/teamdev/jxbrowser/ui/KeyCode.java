/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.ui;

public enum KeyCode {
    KEY_CODE_UNKNOWN,
    KEY_CODE_RETURN
}
