/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.callback;

/** Holds one callback per callback type. */
public interface Callbacks {

    <C> void set(Class<C> callbackType, C callback);

    void remove(Class<?> callbackType);
}
