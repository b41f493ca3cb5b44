package net.calrora.client.click2dial;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;

public class WindowsJNAManager {
    private static String lastWindowFocusedWindowsAppTitle;
    private static final String TAG = "WindowsJNAManager";

    private static WinDef.HWND ownersWindowHandler;

    public static WinDef.HWND getOwnerWindowHandler(){ return ownersWindowHandler; }

    public static void setOwnerWindowHandler(WinDef.HWND ownersWindowHandler){
         WindowsJNAManager.ownersWindowHandler = ownersWindowHandler;
    }

    /**
     * Returns "" rather than throwing when any step fails, so callers always get a non-null
     * string.
     */
    public static String getSelectedText() {
        String text = "";
        try {
            text = getSelectedText(User32.INSTANCE, CustomUser32.INSTANCE);
        } catch (Exception exception){
            exception.printStackTrace();
        }
        return text;
    }

    /**
     * Copies the foreground window's selection by sending it Ctrl+C and reading the clipboard.
     * Whatever the clipboard held before is lost: the copy replaces it, and the clipboard is then
     * set to empty text.
     */
    private static String getSelectedText(User32 user32, CustomUser32 customUser32) throws Exception {
        WinDef.HWND hwnd = customUser32.GetForegroundWindow();
        // The +1 leaves room for the terminating NUL. GetWindowText writes at most this many chars
        // including the NUL, so a 10-char title needs 11.
        int titleLength = User32.INSTANCE.GetWindowTextLength(hwnd) + 1;
        char[] windowText = new char[titleLength];
        user32.GetWindowText(hwnd, windowText, titleLength);

        String windowTitle = Native.toString(windowText);

        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "Will take selected text from the following window: [" + windowTitle + "] hwnd " + hwnd);

        controlC(customUser32);
        // Gives the foreground window time to handle the synthesized keystrokes before the
        // clipboard is read. If the wait is shorter, the read can return the previous contents.
        Thread.sleep(150);
        String text = getClipboardText();

        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "Currently in clipboard: " + text);

        // Clearing after the read means a later call returns "" when the target had nothing to
        // copy, instead of repeating this text.
        setClipboardText("");

        return text;
    }

    /**
     * The order matters. Ctrl goes down before C and comes up after it, so the target sees Ctrl+C.
     * Ctrl must be released at the end or it stays logically held.
     */
    private static void controlC(CustomUser32 customUser32) {
        byte KEYEVENTF_KEYUP = 0x2;
        byte KEYEVENTF_KEYDOWN = 0x0;
        byte VK_CONTROL = 0x11;
        byte VK_C = 0x43;

        customUser32.keybd_event(VK_CONTROL, (byte) 0, (int) KEYEVENTF_KEYDOWN, 0);
        customUser32.keybd_event(VK_C,      (byte) 0, (int) KEYEVENTF_KEYDOWN, 0);
        customUser32.keybd_event(VK_C,      (byte) 0, (int) KEYEVENTF_KEYUP,   0);
        customUser32.keybd_event(VK_CONTROL,(byte) 0, (int) KEYEVENTF_KEYUP,   0);
    }

    private static final int CF_UNICODETEXT = 13;
    /**
     * Returns "" if the clipboard cannot be opened, holds no Unicode text, or cannot be locked.
     * CloseClipboard runs only when OpenClipboard succeeded, because the early return comes before
     * the try.
     */
    private static String getClipboardText() {
        if (!CustomUser32.INSTANCE.OpenClipboard(null)) return "";
        try {
            Pointer hData = CustomUser32.INSTANCE.GetClipboardData(CF_UNICODETEXT);
            if (hData == null) return "";
            Pointer locked = CustomKernel32.INSTANCE.GlobalLock(hData);
            if (locked == null) return "";
            try {
                // Reads UTF-16 up to the first NUL.
                return locked.getWideString(0);
            } finally {
                CustomKernel32.INSTANCE.GlobalUnlock(hData);
            }
        } catch (Throwable t) {
            if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "getClipboardText failed: " + t.getMessage());
            return "";
        } finally {
            CustomUser32.INSTANCE.CloseClipboard();
        }
    }

    private static final int GMEM_MOVEABLE = 0x0002;
    /**
     * Null is treated as "". An empty string still stores a lone NUL, so the clipboard ends up
     * holding empty text rather than no text.
     */
    public static void setClipboardText(String data) {
        if (data == null) data = "";
        if (!CustomUser32.INSTANCE.OpenClipboard(null)) return;
        try {
            CustomUser32.INSTANCE.EmptyClipboard();
            // For example, "123" needs (3+1)*2 = 8 bytes. length() counts UTF-16 units, so
            // surrogate pairs are sized correctly.
            int bytes = (data.length() + 1) * 2; // UTF-16LE with NUL
            Pointer hMem = CustomKernel32.INSTANCE.GlobalAlloc(GMEM_MOVEABLE, new BaseTSD.SIZE_T(bytes));
            // At this point EmptyClipboard has already run, so a failed allocation leaves the
            // clipboard empty.
            if (hMem == null) return;
            Pointer locked = CustomKernel32.INSTANCE.GlobalLock(hMem);
            if (locked == null) return;
            try {
                locked.setWideString(0, data);
            } finally {
                CustomKernel32.INSTANCE.GlobalUnlock(hMem);
            }
            // The block must be unlocked before it is handed to SetClipboardData.
            CustomUser32.INSTANCE.SetClipboardData(CF_UNICODETEXT, hMem);
            // On success the system owns hMem; do NOT GlobalFree.
        } catch (Throwable t) {
            if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "setClipboardText failed: " + t.getMessage());
        } finally {
            CustomUser32.INSTANCE.CloseClipboard();
        }
    }

    /**
     * Declares only the kernel32 calls this class uses. StdCallLibrary gives them the Win32
     * stdcall convention.
     */
    public interface CustomKernel32 extends StdCallLibrary {
        CustomKernel32 INSTANCE = Native.loadLibrary("kernel32", CustomKernel32.class);
        Pointer GlobalAlloc(int uFlags, BaseTSD.SIZE_T dwBytes);
        Pointer GlobalLock(Pointer hMem);
        boolean GlobalUnlock(Pointer hMem);
    }

    public interface CustomUser32 extends StdCallLibrary {

        void keybd_event(
                byte bVk,
                byte bScan,
                int dwFlags,
                int dwExtraInfo);

        int GWL_EXSTYLE = -20;
        int WS_EX_NOREDIRECTIONBITMAP = 0x00200000;

        CustomUser32 INSTANCE = Native.loadLibrary("user32", CustomUser32.class);

        WinDef.HWND GetForegroundWindow();

        // Get current extended window styles
        int GetWindowLongA(WinDef.HWND hWnd, int nIndex);

        // Set extended window styles
        int SetWindowLongA(WinDef.HWND hWnd, int nIndex, int dwNewLong);
        boolean SetWindowDisplayAffinity(WinDef.HWND hWnd, int dwAffinity);

        // Flash a window
        int FlashWindowEx(FLASHWINFO pfwi);

        boolean OpenClipboard(WinDef.HWND hWndNewOwner);
        boolean CloseClipboard();
        boolean EmptyClipboard();
        Pointer GetClipboardData(int uFormat);
        Pointer SetClipboardData(int uFormat, Pointer hMem);
    }

    /**
     * The field order must match the native FLASHWINFO layout. cbSize has to be filled from size()
     * before the call.
     */
    public static class FLASHWINFO extends Structure {
        public int cbSize;
        public WinDef.HWND hwnd;
        public int dwFlags;
        public int uCount;
        public int dwTimeout;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "cbSize",
                    "hwnd",
                    "dwFlags",
                    "uCount",
                    "dwTimeout");
        }
    }
    private static final int FLASHW_STOP       = 0;
    private static final int FLASHW_TRAY       = 0x00000002;
    private static final int FLASHW_TIMERNOFG  = 0x0000000C;

    /**
     * Makes the taskbar icon flash/pulse to catch attention.
     * On Windows this triggers a flash of the taskbar icon.
     *
     * @param start true to start flashing, false to stop
     */
    public static void flashTaskbar(boolean start) {
        try {
            // Taskbar flash using FlashWindowEx
            WinDef.HWND hwnd = getOwnerWindowHandler();
            // With no cached handle, the app window is looked up by its title (the package name).
            // The first handle found is cached for later calls.
            if (hwnd == null) {
                hwnd = User32.INSTANCE.FindWindow(null, ClientSingleton.getInstance().getPackageName());
                if (hwnd != null) {
                    setOwnerWindowHandler(hwnd);
                }
            }

            // Neither the cache nor the title lookup found a window, so there is nothing to flash.
            if (hwnd == null) return;

            FLASHWINFO fw = new FLASHWINFO();
            fw.cbSize = fw.size();
            fw.hwnd = hwnd;
            fw.dwFlags = start ? (FLASHW_TRAY | FLASHW_TIMERNOFG) : FLASHW_STOP;
            fw.uCount = 0; // flash until the window comes to the foreground
            fw.dwTimeout = 0; // use default cursor blink rate

            CustomUser32.INSTANCE.FlashWindowEx(fw);
        } catch (Exception e) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "flashTaskbar failed: " + e.getMessage());
        }
    }

    /**
     * Records the title, not the handle. Restores therefore look the window up by title, and fail
     * if that window has since been renamed.
     */
    public static void setLastWindowFocusedWindowsAppTitle() {
        try {
            lastWindowFocusedWindowsAppTitle = getFocusedWindowsApp();
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public static String getFocusedWindowsApp() {
        WinDef.HWND hwnd = User32.INSTANCE.GetForegroundWindow();
        return getWindowsTitle(hwnd);
    }

    /**
     * Restores the recorded window only when the current foreground window has an empty title or
     * is this app's own window. This keeps focus from being taken away from another app the user
     * has switched to.
     */
    public static void setFocusToWindowsApp() {
        int state = 5;
        String currentFocusedApp = "";
        try {
            currentFocusedApp = getFocusedWindowsApp();
        } catch (Exception exception){
            exception.printStackTrace();
        }

        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,"Set focus to window: [" + lastWindowFocusedWindowsAppTitle +
                    "] currentFocusedApp:[" + currentFocusedApp + "]");

        if (lastWindowFocusedWindowsAppTitle != null && !lastWindowFocusedWindowsAppTitle.isEmpty() &&
            (currentFocusedApp.isEmpty() || currentFocusedApp.startsWith(ClientSingleton.getInstance().getPackageName()))) {

            User32 user32 = User32.INSTANCE;
            WinDef.HWND hWnd = user32.FindWindow(null, lastWindowFocusedWindowsAppTitle);

            // Windows that are hidden or no longer found by title are not activated.
            if (user32.IsWindowVisible(hWnd)) setFocus(hWnd);
        }

        // The recording is cleared on every path, so one recording allows at most one restore.
        lastWindowFocusedWindowsAppTitle = "";
    }

    /**
     * Unconditionally restores focus to the window whose title was recorded by
     * {@link #setLastWindowFocusedWindowsAppTitle()}, regardless of what is
     * currently focused.
     */
    public static void setFocusToLastWindowsApp() {
        if (lastWindowFocusedWindowsAppTitle == null || lastWindowFocusedWindowsAppTitle.isEmpty()) return;
        User32 user32 = User32.INSTANCE;
        WinDef.HWND hWnd = user32.FindWindow(null, lastWindowFocusedWindowsAppTitle);
        setFocus(hWnd);
        lastWindowFocusedWindowsAppTitle = "";
    }

    /**
     * Restore focus to a previously-observed window by HWND.
     */
    public static void setFocusToHwnd(WinDef.HWND hwnd) {
        if (hwnd == null) return;
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG, "setFocusToHwnd: restoring to hwnd=" + hwnd + " [" + getWindowsTitle(hwnd) + "]");
        setFocus(hwnd);
    }

    /**
     * If no window has this title, hWnd is null and setFocus returns without acting.
     */
    public static void setFocusToRingotelWindowsApp(String appTitle) {
        final User32 user32 = User32.INSTANCE;
        final WinDef.HWND hWnd = user32.FindWindow(null, appTitle);

        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(TAG,"setFocusToRingotelWindowsApp : Set focus to window: [" + getWindowsTitle(hWnd) + "] IsWindowVisible = " + user32.IsWindowVisible(hWnd));

        setFocus(hWnd);
    }

    /**
     * Adds WS_EX_NOACTIVATE to a window's extended styles so the OS will not
     * grant it focus when shown. Has to run after the window has been created,
     * since it is looked up by title.
     * Idempotent — returns without writing if the flag is already set.
     */
    public static void applyNoActivateStyle(String windowTitle) {
        try {
            final User32 user32 = User32.INSTANCE;
            final WinDef.HWND hwnd = user32.FindWindow(null, windowTitle);
            if (hwnd == null) return;

            final int GWL_EXSTYLE        = -20;
            final int WS_EX_NOACTIVATE   = 0x08000000;

            // Style values are 32-bit ints, so the A variants of Get/SetWindowLong are enough for
            // the extended style.
            int exStyle = CustomUser32.INSTANCE.GetWindowLongA(hwnd, GWL_EXSTYLE);
            if ((exStyle & WS_EX_NOACTIVATE) != 0) return;

            CustomUser32.INSTANCE.SetWindowLongA(hwnd, GWL_EXSTYLE, exStyle | WS_EX_NOACTIVATE);
            // Force the style change to take effect.
            user32.SetWindowPos(hwnd, null, 0, 0, 0, 0,
                User32.SWP_NOSIZE | User32.SWP_NOMOVE | User32.SWP_NOZORDER | User32.SWP_FRAMECHANGED);

            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "applyNoActivateStyle: WS_EX_NOACTIVATE set on " + windowTitle);
        } catch (Exception e) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "applyNoActivateStyle failed: " + e.getMessage());
        }
    }

    /**
     * Remove WS_EX_NOACTIVATE from a window.
     */
    public static void clearNoActivateStyle(String windowTitle) {
        try {
            final User32 user32 = User32.INSTANCE;
            final WinDef.HWND hwnd = user32.FindWindow(null, windowTitle);
            if (hwnd == null) return;

            final int GWL_EXSTYLE      = -20;
            final int WS_EX_NOACTIVATE = 0x08000000;

            int exStyle = CustomUser32.INSTANCE.GetWindowLongA(hwnd, GWL_EXSTYLE);
            // Mirrors applyNoActivateStyle and returns without writing when the flag is already
            // clear.
            if ((exStyle & WS_EX_NOACTIVATE) == 0) return;
            CustomUser32.INSTANCE.SetWindowLongA(hwnd, GWL_EXSTYLE, exStyle & ~WS_EX_NOACTIVATE);
            user32.SetWindowPos(hwnd, null, 0, 0, 0, 0,
                User32.SWP_NOSIZE | User32.SWP_NOMOVE | User32.SWP_NOZORDER | User32.SWP_FRAMECHANGED);
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "clearNoActivateStyle: WS_EX_NOACTIVATE removed from " + windowTitle);
        } catch (Exception e) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "clearNoActivateStyle failed: " + e.getMessage());
        }
    }

    private static void setFocus(final WinDef.HWND hWnd) {
        final User32 user32 = User32.INSTANCE;
        final int state = 5;
        if (hWnd == null) return;

        // Skip if already foreground; this also skips the AttachThreadInput step.
        WinDef.HWND foreground = user32.GetForegroundWindow();
        // HWND equality compares the underlying handle values.
        if (foreground != null && foreground.equals(hWnd)) {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(TAG, "setFocusWindowsApp : [" + getWindowsTitle(hWnd) + "] already foreground — skip (no re-focus)");
            return;
        }

        boolean  success1, success2;
        success1 = user32.ShowWindow(hWnd, state);

        // Attach our thread's input to the current foreground thread's input so that
        // SetForegroundWindow is permitted; detached again afterwards.
        final int ourThread = Kernel32.INSTANCE.GetCurrentThreadId();
        // This is 0 when there is no foreground window, and then no attach is attempted.
        final int foreThread = foreground != null ? user32.GetWindowThreadProcessId(foreground, null) : 0;
        boolean attached = false;
        // Attaching is skipped when the foreground window is on our own thread, where it would be
        // meaningless.
        if (foreThread != 0 && foreThread != ourThread) {
            attached = user32.AttachThreadInput(new WinDef.DWORD(ourThread), new WinDef.DWORD(foreThread), true);
        }
        try {
            success2 = user32.SetForegroundWindow(hWnd);
            user32.SetFocus(hWnd);   // input-side focus
        } finally {
            if (attached)
                user32.AttachThreadInput(new WinDef.DWORD(ourThread), new WinDef.DWORD(foreThread), false);
        }

        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(TAG,"setFocusWindowsApp : Show window: [" + success1 + "]");
            ClientSingleton.toLog(TAG,"setFocusWindowsApp : Set foreground window: [" + success2 + "] (attached=" + attached + ")");
        }
        // Logged unconditionally. It reports that activation was attempted, not that it succeeded.
        ClientSingleton.toLog(TAG, "setFocusWindowsApp : Window: [" + getWindowsTitle(hWnd) + "] catch the focus");
    }

    public static String getWindowsTitle (WinDef.HWND hWnd) {
        // The same +1 for the NUL as in getSelectedText.
        int titleLength = User32.INSTANCE.GetWindowTextLength(hWnd) + 1;
        char[] windowText = new char[titleLength];
        User32.INSTANCE.GetWindowText(hWnd, windowText, titleLength);
        return Native.toString(windowText);
    }

    private void dismissScreenShot(){
        WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, ClientSingleton.getInstance().getPackageName());
        int fStyle = CustomUser32.INSTANCE.GetWindowLongA(hWnd, CustomUser32.GWL_EXSTYLE);
        // Adds WS_EX_NOREDIRECTIONBITMAP to the app window's extended styles.
        CustomUser32.INSTANCE.SetWindowLongA(hWnd, CustomUser32.GWL_EXSTYLE, fStyle | CustomUser32.WS_EX_NOREDIRECTIONBITMAP);
    }

    private long getNativeHandle(Stage stage) {

        try {
            Object window = stage.getScene().getWindow();

            Method getPeer = window.getClass().getMethod("getPeer");
            Object peer = getPeer.invoke(window);

            Method getRawHandle = peer.getClass().getMethod("getRawHandle");
            return (Long) getRawHandle.invoke(peer);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0L;
    }
}
