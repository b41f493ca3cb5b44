package com.security;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the display affinity of top-level windows, found by title, through user32.
 */
public class SimpleWindowProtector {

    public interface CustomUser32 extends StdCallLibrary {
        CustomUser32 INSTANCE = Native.loadLibrary("user32", CustomUser32.class);
        boolean SetWindowDisplayAffinity(WinDef.HWND hWnd, int dwAffinity);
    }

    private static final List<String> protectedDisplays = new ArrayList<String>();

    /**
     * A title is recorded before the window lookup, so a repeated call returns true without
     * looking up the window again, even if the first lookup found nothing.
     */
    public static boolean protectWindow(String windowTitle) {
        if (protectedDisplays.contains(windowTitle)) {
            return true;
        }
        protectedDisplays.add(windowTitle);
        User32 user32 = User32.INSTANCE;
        // Only a top-level window whose title matches exactly is found; the class name is not
        // used.
        WinDef.HWND hWnd = user32.FindWindow(null, windowTitle);
        if (hWnd != null) {
            // WDA_MONITOR keeps the window content out of screen captures
            return CustomUser32.INSTANCE.SetWindowDisplayAffinity(hWnd, WindowDisplayProtector.WDA_MONITOR);
        }
        return false;
    }

    public static boolean unprotectWindow(String windowTitle) {
        protectedDisplays.remove(windowTitle);
        User32 user32 = User32.INSTANCE;
        WinDef.HWND hWnd = user32.FindWindow(null, windowTitle);
        if (hWnd != null) {
            // WDA_NONE clears the display affinity again.
            return CustomUser32.INSTANCE.SetWindowDisplayAffinity(hWnd, WindowDisplayProtector.WDA_NONE);
        }
        return false;
    }

}
