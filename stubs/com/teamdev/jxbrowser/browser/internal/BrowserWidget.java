/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.callback.Callbacks;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.ui.event.KeyReleased;
import com.teamdev.jxbrowser.ui.event.KeyTyped;
import com.teamdev.jxbrowser.ui.event.MouseWheel;

public interface BrowserWidget extends Callbacks {

    void dispatch(KeyPressed event);

    void dispatch(KeyReleased event);

    void dispatch(KeyTyped event);

    void dispatch(MouseWheel event);

    void minimize();

    void restore();
}
