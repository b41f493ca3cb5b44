/*
 * Loads the native hidcc library once and exposes its flat handle API as static methods for
 * enumerating, opening, reading and writing HID collections, resolving report IDs, decoding input
 * reports and driving LEDs. Each public method forwards straight to a native method, so
 * ensureLoaded() must have returned true before any of them is called; otherwise the JVM throws
 * UnsatisfiedLinkError. Text rows returned by the native side are parsed into DeviceInfo and
 * UsageEntry values. Hotplug events arrive from native code through dispatchHotplug, which
 * forwards them to the single listener set by setHotplugListener.
 */
package net.calrora.client.utils.usb.callcontrol.nativehid;

import java.util.ArrayList;
import java.util.List;

/**
 * JNI binding to the {@code hidcc} native engine (flat handle API).
 *
 * <p>The native library is loaded lazily by {@link #ensureLoaded()}; if it is absent the HID
 * backend is simply reported unavailable.</p>
 */
public final class LibHid {

    // Report types passed to reportIdFor().
    public static final int RT_INPUT = 0;
    public static final int RT_OUTPUT = 1;
    public static final int RT_FEATURE = 2;

    private static final String LIB = "hidcc";
    /**
     * Written only inside the synchronized ensureLoaded(); attempted makes the load a one-shot, so
     * a failed load is never retried in this JVM.
     */
    private static boolean loaded = false;
    private static boolean attempted = false;
    private static Throwable loadError = null;

    /** Notified of device attach/detach (HID arrival/removal). */
    public interface HotplugListener { void onEvent(int kind, int vendorId, int productId, int usagePage, String usbPath); }
    /**
     * Values delivered as the kind argument of HotplugListener.onEvent.
     */
    public static final int EVENT_ATTACH = 1, EVENT_DETACH = 2;

    private LibHid() {}

    /** Loads the native library once. Returns true if available. */
    public static synchronized boolean ensureLoaded() {
        // The first call fixes the outcome; later calls just return the cached flag.
        if (!attempted) {
            attempted = true;
            // Only UnsatisfiedLinkError is recorded; any other throwable propagates, and because
            // attempted is already true, later calls return false with loadError still null.
            try { System.loadLibrary(LIB); loaded = true; }
            catch (UnsatisfiedLinkError e) { loadError = e; }
        }
        return loaded;
    }

    public static boolean isAvailable() { return loaded; }
    public static Throwable getLoadError() { return loadError; }

    // ---- natives -----------------------------------------------------------
    private static native int nInit();
    private static native void nExit();
    private static native String nVersion();
    private static native String[] nEnumerate(int usagePageFilter);
    private static native long nOpen(String path);
    private static native void nClose(long handle);
    private static native int nRead(long handle, byte[] buf, int timeoutMs);
    private static native int nWrite(long handle, byte[] data);
    private static native int nSendFeature(long handle, byte[] data);
    private static native String[] nGetUsages(long handle);
    private static native int nReportIdFor(long handle, int rt, int usagePage, int usage);
    private static native int[] nDecodeInput(long handle, int usagePage, byte[] report, int len);
    private static native int nWriteLeds(long handle, int reportId, int usagePage, int[] onUsages);
    private static native int nStartHotplug();
    private static native void nStopHotplug();

    // ---- arrival/removal hotplug (USB device add/remove) --------------------
    /** Notified of attach/detach events. */
    private static volatile HotplugListener hotplugListener;
    /** Called from native code on attach/detach; listener exceptions are swallowed. */
    static void dispatchHotplug(int kind, int vendorId, int productId, int usagePage, String usbPath) {
        // Read the volatile field once so the null check and the call use the same listener even
        // if it is replaced concurrently.
        HotplugListener l = hotplugListener;
        // Swallowing every Throwable keeps listener failures from propagating into the native
        // caller.
        if (l != null) { try { l.onEvent(kind, vendorId, productId, usagePage, usbPath); } catch (Throwable ignored) { } }
    }

    // ---- public API (throw if not loaded) ----------------------------------
    public static int init() { return nInit(); }
    public static void exit() { nExit(); }
    public static String version() { return nVersion(); }

    public static List<DeviceInfo> enumerate(int usagePageFilter) {
        String[] rows = nEnumerate(usagePageFilter);
        List<DeviceInfo> out = new ArrayList<>();
        // A null array from the native side yields an empty list rather than an exception.
        if (rows != null) for (String r : rows) out.add(DeviceInfo.parse(r));
        return out;
    }

    public static long open(String path) { return nOpen(path); }
    public static void close(long handle) { nClose(handle); }

    /** @return bytes read, 0 = timeout/no data, negative = error. */
    public static int read(long handle, byte[] buf, int timeoutMs) { return nRead(handle, buf, timeoutMs); }
    public static int write(long handle, byte[] data) { return nWrite(handle, data); }
    public static int sendFeature(long handle, byte[] data) { return nSendFeature(handle, data); }

    public static int reportIdFor(long handle, int rt, int usagePage, int usage) {
        return nReportIdFor(handle, rt, usagePage, usage);
    }

    public static List<UsageEntry> getUsages(long handle) {
        String[] rows = nGetUsages(handle);
        List<UsageEntry> out = new ArrayList<>();
        if (rows != null) for (String r : rows) out.add(UsageEntry.parse(r));
        return out;
    }

    public static int[] decodeInput(long handle, int usagePage, byte[] report, int len) {
        return nDecodeInput(handle, usagePage, report, len);
    }

    public static int writeLeds(long handle, int reportId, int usagePage, int[] onUsages) {
        return nWriteLeds(handle, reportId, usagePage, onUsages);
    }

    // ---- hotplug control ---------------------------------------------------
    public static void setHotplugListener(HotplugListener l) { hotplugListener = l; }
    /**
     * Events are only delivered to the listener registered with setHotplugListener; set it before
     * starting so early events are not dropped.
     */
    public static int startHotplug() { return nStartHotplug(); }
    public static void stopHotplug() { nStopHotplug(); }

    // ---- data classes ------------------------------------------------------

    /** One enumerated HID collection, parsed from a pipe-delimited row. */
    public static final class DeviceInfo {
        public final int vendorId, productId, usagePage, usage;
        public final String path, serial, containerId;
        DeviceInfo(int v, int p, int up, int u, String pa, String se, String ci) {
            this.vendorId = v; this.productId = p; this.usagePage = up; this.usage = u;
            this.path = pa; this.serial = se; this.containerId = ci;
        }
        static DeviceInfo parse(String s) {
            // vid|pid|usagePage|usage|path|serial|containerId
            String[] f = s.split("\\|", -1);
            return new DeviceInfo(pi(f, 0), pi(f, 1), pi(f, 2), pi(f, 3), g(f, 4), g(f, 5), g(f, 6));
        }
        /**
         * Missing fields and text that is not a plain decimal integer both become 0; for example
         * "1151" gives 1151 (0x047F), but "0x047F" gives 0.
         */
        private static int pi(String[] f, int i) { try { return Integer.parseInt(f[i]); } catch (Exception e) { return 0; } }
        /**
         * Absent trailing fields become "", so parsed rows never carry a null path, serial or
         * containerId.
         */
        private static String g(String[] f, int i) { return i < f.length ? f[i] : ""; }
        @Override public String toString() {
            // A null or empty containerId is printed as "-" so the column is never blank.
            return String.format("vid=0x%04X pid=0x%04X page=0x%02X usage=0x%02X container=%s path=%s",
                    vendorId, productId, usagePage, usage, containerId == null || containerId.isEmpty() ? "-" : containerId, path);
        }
    }

    /** One usage reported by the engine for a handle, parsed from a pipe-delimited row. */
    public static final class UsageEntry {
        public final int reportType, usagePage, usage, usageMax, reportId;
        UsageEntry(int rt, int up, int u, int um, int ri) {
            this.reportType = rt; this.usagePage = up; this.usage = u; this.usageMax = um; this.reportId = ri;
        }
        static UsageEntry parse(String s) {
            // Fields are read positionally as reportType|usagePage|usage|usageMax|reportId,
            // matching the constructor order.
            String[] f = s.split("\\|", -1);
            return new UsageEntry(pi(f, 0), pi(f, 1), pi(f, 2), pi(f, 3), pi(f, 4));
        }
        /**
         * As in DeviceInfo, a missing or non-numeric field becomes 0, so a reportId of 0 cannot be
         * told apart from an unparsable one.
         */
        private static int pi(String[] f, int i) { try { return Integer.parseInt(f[i]); } catch (Exception e) { return 0; } }
        @Override public String toString() {
            return String.format("rt=%d page=0x%02X usage=0x%02X..0x%02X reportId=0x%02X",
                    reportType, usagePage, usage, usageMax, reportId);
        }
    }
}
