/*
 * Acts as a static JNI bridge to the native headset SDK. It loads the library at most once, tracks
 * whether the SDK is initialised, and builds VtHeadsetDevice objects from the native handles. init
 * returns quietly when the library is missing and otherwise runs nativeInit once until exit resets
 * the flag. enumerateDevices and every VtHeadsetDevice operation go through checkReady, which
 * throws UnsatisfiedLinkError when the library is missing or IllegalStateException before init.
 */
package net.calrora.client.utils.usb.vt_headset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.calrora.client.connector.ClientSingleton;

public final class VtHeadsetNative {

    private static final String TAG = VtHeadsetNative.class.getSimpleName();

    private static final String JNI_LIB_NAME = "vt_headset";

    private static boolean libraryLoaded = false;

    private static boolean   loadAttempted = false;

    private static Throwable loadError = null;

    /**
     * Only one load attempt is made: loadAttempted is set first, so a failed load is not retried
     * by later init calls.
     */
    private static void ensureLibraryLoaded() {
        if (loadAttempted) return;
        loadAttempted = true;
        try {
            System.loadLibrary(JNI_LIB_NAME);
            libraryLoaded = true;
            ClientSingleton.toLog(TAG, "VtHeadset JNI library loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            loadError = e;
            ClientSingleton.toLog(TAG, "VtHeadset JNI library '" + JNI_LIB_NAME
                        + "' not found on java.library.path. Headset features will be unavailable. "
                        + "Cause: " + e.getMessage());
        }
    }

    /**
     * Volatile because isInitialized is read without the lock by VTHeadset.
     */
    private static volatile boolean initialized = false;

    private VtHeadsetNative() {}

    public static boolean isAvailable() {
        return libraryLoaded;
    }

    public static Throwable getLoadError() {
        return loadError;
    }

    public static synchronized void init() {
        ensureLibraryLoaded();
        if (!libraryLoaded) return;
        if (initialized) return;
        int rc = nativeInit();
        // On a non-zero code the flag stays false, so the next init call tries nativeInit again.
        if (rc != 0) throw new VtSdkException("vt_sdk_init() failed with code " + rc);
        initialized = true;
        ClientSingleton.toLog(TAG, "VtHeadsetSdk initialised.");
    }

    /**
     * Does nothing when the SDK is not initialised, so repeated calls are harmless.
     */
    public static synchronized void exit() {
        if (!initialized) return;
        nativeExit();
        initialized = false;
        ClientSingleton.toLog(TAG, "VtHeadsetSdk shut down.");
    }

    public static List<VtHeadsetDevice> enumerateDevices() {
        checkReady();
        long[] handles = nativeEnumerateDevices();
        // A null or empty handle array gives an immutable empty list, never null.
        if (handles == null || handles.length == 0) return Collections.emptyList();

        List<VtHeadsetDevice> devices = new ArrayList<>(handles.length);
        // Each handle is queried for its name and ids while the SDK is initialised, and the result
        // is wrapped as read-only.
        for (long h : handles) {
            String name = nativeGetName(h);
            int    vid  = nativeGetVendorId(h);
            int    pid  = nativeGetProductId(h);
            devices.add(new VtHeadsetDevice(h, name, vid, pid));
        }
        return Collections.unmodifiableList(devices);
    }

    /**
     * The library is checked first, so a missing library reports UnsatisfiedLinkError rather than
     * IllegalStateException.
     */
    static void checkReady() {
        checkLibraryLoaded();
        checkInitialized();
    }

    private static void checkLibraryLoaded() {
        if (!libraryLoaded) {
            throw new UnsatisfiedLinkError("VtHeadset native library '" + JNI_LIB_NAME + "' is not available. "
                            + "Ensure the library is on java.library.path."
                            + (loadError != null ? " Original error: " + loadError.getMessage() : ""));
        }
    }

    private static void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("VtHeadsetSdk is not initialised. Call VtHeadsetSdk.init() first.");
    }

    private static native int nativeInit();
    private static native void nativeExit();
    private static native long[] nativeEnumerateDevices();
    /**
     * These package-private natives are called by VtHeadsetDevice only after it has run
     * checkReady.
     */
    static native String nativeGetName(long handle);
    static native int nativeGetVendorId(long handle);
    static native int nativeGetProductId(long handle);
    static native boolean nativeOpen(long handle);
    static native boolean nativeClose(long handle);
    static native boolean nativeRing(long handle);
    static native boolean nativeHookOn(long handle);
    static native boolean nativeHookOff(long handle);
    static native boolean nativeMute(long handle, boolean mute);
    static native boolean nativeSubscribe(long handle, VtDeviceEventListener listener);
    static native boolean nativeUnsubscribe(long handle);

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * This exception is unchecked, so init's callers need not declare it.
     */
    public static final class VtSdkException extends RuntimeException {
        public VtSdkException(String msg) { super(msg); }
    }
}
