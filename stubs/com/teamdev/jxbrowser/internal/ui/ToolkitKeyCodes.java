/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.internal.ui;

import com.teamdev.jxbrowser.ui.KeyCode;

/** Maps a UI toolkit's key to a browser key code. */
public interface ToolkitKeyCodes<K> {

    KeyCode toKeyCode(K key);
}
