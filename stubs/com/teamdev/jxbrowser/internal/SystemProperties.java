/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.internal;

public final class SystemProperties {

    private SystemProperties() {
    }

    public static boolean hasProperty(String name) {
        return System.getProperty(name) != null;
    }

    public static int getAsInt(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
