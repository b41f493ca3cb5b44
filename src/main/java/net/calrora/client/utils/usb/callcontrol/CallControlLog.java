package net.calrora.client.utils.usb.callcontrol;

import smile.util.ResourceStore;

/**
 * Log of the hidcc call-control engine, written to the client log without depending on the app (so
 * the engine self-tests run alone). Traces (raw reports, LED writes) are written only when the
 * system property {@code callcontrol.verbose} is true.
 */
public final class CallControlLog {

    private static final boolean VERBOSE = Boolean.getBoolean("callcontrol.verbose");

    private CallControlLog() {}

    public static void log(String tag, String msg) {
        ResourceStore.toLog(tag + " : " + Thread.currentThread().getName() + " : " + msg);
    }

    public static void trace(String tag, String msg) {
        if (VERBOSE) {
            log(tag, msg);
        }
    }

    public static boolean isVerbose() {
        return VERBOSE;
    }
}
