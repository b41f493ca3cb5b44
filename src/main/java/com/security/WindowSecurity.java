package com.security;

import net.calrora.client.audio.MySignalProcessor;

import smile.util.ResourceStore;

/**
 * Native window protection functions from the "protector" library.
 * The library is loaded from the native library path first, then from the system library path.
 */
public class WindowSecurity {

    /**
     * Stays false when both load attempts fail; the native methods then throw UnsatisfiedLinkError
     * when called.
     */
    public static boolean isProtectorLoaded = false;

    static {
        // Every Throwable is caught, so loading never fails class initialization and callers must
        // check isProtectorLoaded.
        try {
            System.out.println("Library : " + MySignalProcessor.nativeLibraryPathPrefix + "protector" + MySignalProcessor.nativeLibrarySuffix);
            System.load(MySignalProcessor.nativeLibraryPathPrefix + "protector" + MySignalProcessor.nativeLibrarySuffix);
            isProtectorLoaded = true;
            System.out.println("Library : " + MySignalProcessor.nativeLibraryPathPrefix + "protector" + MySignalProcessor.nativeLibrarySuffix + " is loaded");
        } catch (final Throwable t) {
            System.out.println(t);
            try {
                // Fallback that searches java.library.path by library name, used only when the
                // explicit path fails.
                System.loadLibrary("protector");
                isProtectorLoaded = true;
                System.out.println("loadLibrary protector OK");
            } catch (Throwable t1) {
                System.out.println(t1);
                // Only the second failure is reported; the first is only printed.
                ResourceStore.error(t1.toString());
            }
        }
    }

    public static native boolean protectWindow(final String title);

    public static native boolean unprotectWindow(final String title);

    public static native boolean isVirtualizedOrRDP();

    public static native boolean isWindowOverlapped(final String title);

    public static native boolean protectOwned(String title, String className);

}
