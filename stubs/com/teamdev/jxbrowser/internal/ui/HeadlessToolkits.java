/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.internal.ui;

public final class HeadlessToolkits {

    private HeadlessToolkits() {
    }

    public static boolean isHeadlessToolkit() {
        return Boolean.getBoolean("java.awt.headless");
    }
}
