/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.callback.Callbacks;

public interface BrowserImpl extends Browser, Callbacks {

    BrowserWidget widget();

    DragAndDropState dragAndDrop();

    interface DragAndDropState {

        void enable();

        void disable();

        boolean isEnabledSync();

        void enableExternalDrag();

        void disableExternalDrag();

        boolean isExternalDragEnabledSync();
    }
}
