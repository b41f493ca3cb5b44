/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.internal.platform.win;

/** The stand-in has no native message loop, so it is never supported. */
public final class MessageLoopHelper {

    private MessageLoopHelper() {
    }

    public static boolean isSupported() {
        return false;
    }

    public static void markAsMessageLoopThread() {
    }
}
