/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx;

/** Controls drag and drop between the application and the page in a {@link BrowserView}. */
public interface DragAndDrop {

    void enable();

    void disable();

    boolean isEnabled();

    void enableExternalDrag();

    void disableExternalDrag();

    boolean isExternalDragEnabled();
}
