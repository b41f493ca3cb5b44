/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.logging;

/** Logs through java.util.logging; {@code warn} takes java.text.MessageFormat patterns. */
public final class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger() {
    }

    public static void level(Level level) {
        LOG.setLevel(level == Level.DEBUG ? java.util.logging.Level.FINE : java.util.logging.Level.INFO);
    }

    public static void debug(String message) {
        LOG.fine(message);
    }

    public static void warn(String pattern, Object... arguments) {
        LOG.log(java.util.logging.Level.WARNING, pattern, arguments);
    }
}
