/*
 * Shows and updates a Windows notification-area icon through direct Win32 calls made over JNA.
 * install starts one daemon thread, and that thread owns everything native. It creates a hidden
 * message-only window, loads the two icons, adds the tray icon and then runs the message loop
 * until a quit. Other threads never touch the icon. setNotification and remove only post private
 * messages to the window handle kept in hwnd, and wndProc handles those messages on the tray
 * thread. desiredNotification lets an icon that has not yet been added still pick up the state
 * that was requested.
 */
package net.calrora.client.click2dial;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.taskbar.ImageConverter;

/**
 * Windows system-tray icon built on JNA rather than AWT SystemTray.
 * <p>
 * A dedicated thread owns a hidden message-only window and its own message loop, and
 * calls {@code Shell_NotifyIcon} from that thread.
 * <p>
 * Two icons (plain / notification) are loaded from bundled PNGs and converted to ICO
 * via {@link ImageConverter}.
 */
public final class WindowsTray {

    private static final String TAG = "WindowsTray";

    /**
     * These are the Shell_NotifyIcon command codes and the NIF flags that tell the shell which
     * NOTIFYICONDATA fields are valid.
     */
    private static final int NIM_ADD        = 0;
    private static final int NIM_MODIFY     = 1;
    private static final int NIM_DELETE     = 2;
    private static final int NIM_SETVERSION = 4;
    private static final int NIF_MESSAGE    = 0x00000001;
    private static final int NIF_ICON       = 0x00000002;
    private static final int NIF_TIP        = 0x00000004;
    private static final int NOTIFYICON_VERSION_4 = 4;

    /**
     * Private messages sit above WM_APP, so they cannot collide with system messages that are sent
     * to the hidden window.
     */
    private static final int WM_APP                 = 0x8000;
    private static final int MSG_TRAY_CALLBACK      = WM_APP + 1;
    private static final int MSG_SET_NOTIFICATION   = WM_APP + 2;
    private static final int MSG_QUIT               = WM_APP + 3;
    private static final int WM_LBUTTONUP           = 0x0202;
    private static final int WM_RBUTTONUP           = 0x0205;

    private static final int SM_CXSMICON = 49;
    private static final int SM_CYSMICON = 50;

    /**
     * This is the HWND_MESSAGE parent, which makes the created window message-only: it is never
     * shown and only receives messages.
     */
    private static final WinDef.HWND HWND_MESSAGE = new WinDef.HWND(Pointer.createConstant(-3));

    /**
     * installed and hwnd are volatile because other threads read them while the tray thread writes
     * them. trayThread is only touched inside synchronized install.
     */
    private static volatile boolean installed;
    private static Thread trayThread;
    private static volatile WinDef.HWND hwnd;

    /** Shell32 binding for Shell_NotifyIcon. */
    public interface Shell32Ext extends StdCallLibrary {
        Shell32Ext INSTANCE = Native.load("shell32", Shell32Ext.class, W32APIOptions.DEFAULT_OPTIONS);
        boolean Shell_NotifyIcon(int dwMessage, NOTIFYICONDATA lpData);
    }

    /**
     * Mirrors the native NOTIFYICONDATA layout field by field, so getFieldOrder must keep this
     * exact order. cbSize is set from this layout's size, which tells the shell how many fields to
     * read.
     */
    public static class NOTIFYICONDATA extends Structure {
        public int     cbSize;
        public WinDef.HWND hWnd;
        public int     uID;
        public int     uFlags;
        public int     uCallbackMessage;
        public WinDef.HICON hIcon;
        public char[]  szTip = new char[128];
        public int     dwState;
        public int     dwStateMask;
        public char[]  szInfo = new char[256];
        public int     uVersion;
        public char[]  szInfoTitle = new char[64];
        public int     dwInfoFlags;

        protected java.util.List<String> getFieldOrder() {
            return java.util.Arrays.asList("cbSize","hWnd","uID","uFlags","uCallbackMessage","hIcon","szTip","dwState","dwStateMask","szInfo","uVersion","szInfoTitle","dwInfoFlags");
        }
    }

    /**
     * This is created and used only on the tray thread, by addIcon, applyIcon and the quit
     * handler. The same instance keeps hWnd and uID so that modify and delete target the icon that
     * was added.
     */
    private static NOTIFYICONDATA nid;
    /** Current intended notification state. Used to re-apply icon after TaskbarCreated (Explorer restart). */
    private static volatile boolean desiredNotification;

    /** Must be stored so it isn't GC'd while JNA expects the callback alive. */
    private static User32.WindowProc windowProc;

    private static WinDef.HINSTANCE hInst;
    private static int taskbarCreatedMsg;

    private static WinDef.HICON hIconPlain;
    private static WinDef.HICON hIconNotify;

    private WindowsTray() {}

    /** Idempotent; no-op on non-Windows. */
    public static synchronized void install() {
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) return;
        if (installed) return;
        if (trayThread != null) {
            try {
                trayThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        installed = true;
        trayThread = new Thread(WindowsTray::runTrayThread, "win-tray");
        trayThread.setDaemon(true);
        trayThread.start();
    }

    /** Set plain / notification state. Safe to call from any thread. */
    public static void setNotification(boolean withNotification) {
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) return;
        desiredNotification = withNotification;
        install(); // no-op if already installed
        WinDef.HWND h = hwnd;
        if (h != null) {
            User32.INSTANCE.PostMessage(h, MSG_SET_NOTIFICATION,
                    new WinDef.WPARAM(withNotification ? 1 : 0), new WinDef.LPARAM(0));
        }
    }

    /** Remove the tray icon. */
    public static void remove() {
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) return;
        WinDef.HWND h = hwnd;
        if (h == null) return;
        User32.INSTANCE.PostMessage(h, MSG_QUIT, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
    }

    /**
     * The steps must run in this order: a window is needed before the icon can point its callbacks
     * at it, and the icons must be loaded before addIcon reads them. The finally block frees the
     * icon handles once the loop ends, whether the loop ended by quit or by an error.
     */
    private static void runTrayThread() {
        try {
            hInst = Kernel32.INSTANCE.GetModuleHandle(null);
            // The window class name is derived from the package name, so it differs between
            // builds.
            String className = ClientSingleton.getInstance().getPackageName() + "_TrayWndClass";

            // The callback object is created once and reused by later installs.
            if (windowProc == null) windowProc = WindowsTray::wndProc;

            WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
            wClass.cbSize        = wClass.size();
            wClass.lpfnWndProc   = windowProc;
            wClass.hInstance     = hInst;
            wClass.lpszClassName = className;
            User32.INSTANCE.RegisterClassEx(wClass);

            hwnd = User32.INSTANCE.CreateWindowEx(0, className, null, 0, 0, 0, 0, 0,
                    HWND_MESSAGE, null, hInst, null);
            // Clearing installed lets a later install call retry from scratch.
            if (hwnd == null) {
                ClientSingleton.toLog(TAG, "CreateWindowEx failed — tray not created");
                installed = false;
                return;
            }

            // Explorer broadcasts this registered message when the taskbar is recreated, and
            // wndProc uses it to add the icon again.
            taskbarCreatedMsg = User32.INSTANCE.RegisterWindowMessage("TaskbarCreated");

            hIconPlain  = loadIcon("taskbar/logo_tray.png");
            hIconNotify = loadIcon("taskbar/notification_tray.png");

            addIcon();
            ClientSingleton.toLog(TAG, "tray installed (Shell_NotifyIcon), hwnd=" + hwnd);

            WinUser.MSG msg = new WinUser.MSG();
            int ret;
            // GetMessage returns 0 after PostQuitMessage and -1 on error, and both end the loop
            // because the test is > 0.
            while ((ret = User32.INSTANCE.GetMessage(msg, null, 0, 0)) > 0) {
                User32.INSTANCE.TranslateMessage(msg);
                User32.INSTANCE.DispatchMessage(msg);
            }
        } catch (Throwable t) {
            ClientSingleton.toLog(TAG, "tray thread error: " + t);
        } finally {
            destroyIcons();
        }
    }

    /**
     * Runs on the tray thread. Each handled private message returns 0. Any throwable is logged
     * only in debug mode, and then the message falls through to DefWindowProc.
     */
    private static WinDef.LRESULT wndProc(WinDef.HWND wnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        try {
            if (uMsg == MSG_TRAY_CALLBACK) {
                // With version 4 the low word of lParam carries the mouse event. For example, an
                // lParam of 0x00010202 masks to 0x0202, which is WM_LBUTTONUP.
                int mouse = (int)(lParam.longValue() & 0xFFFF);
                if (mouse == WM_LBUTTONUP) {
                    onLeftClick();
                } else if (mouse == WM_RBUTTONUP) {
                    onRightClick();
                }
                return new WinDef.LRESULT(0);
            }
            if (uMsg == MSG_SET_NOTIFICATION) {
                applyIcon(wParam.intValue() != 0);
                return new WinDef.LRESULT(0);
            }
            // Deletes the icon, destroys the window and clears the shared state. It then ends the
            // message loop, which runs destroyIcons in runTrayThread's finally block.
            if (uMsg == MSG_QUIT) {
                if (nid != null) {
                    Shell32Ext.INSTANCE.Shell_NotifyIcon(NIM_DELETE, nid);
                }
                if (hwnd != null) User32.INSTANCE.DestroyWindow(hwnd);
                hwnd = null;
                installed = false;
                User32.INSTANCE.PostQuitMessage(0);
                return new WinDef.LRESULT(0);
            }
            // The != 0 test matters because RegisterWindowMessage returns 0 on failure, and
            // without it a message 0 would be mistaken for a taskbar restart.
            if (taskbarCreatedMsg != 0 && uMsg == taskbarCreatedMsg) {
                // Explorer restarted — re-add our icon
                addIcon();
                return new WinDef.LRESULT(0);
            }
        } catch (Throwable t) {
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(TAG, "wndProc error: " + t);
            }
        }
        return User32.INSTANCE.DefWindowProc(wnd, uMsg, wParam, lParam);
    }

    /**
     * The work is handed to runLater, so the check and showWindow run off the tray thread. The
     * window opens only when the client is registered and the registration pane is not showing.
     */
    private static void onLeftClick() {
        ClientSingleton.getInstance().runLater(() -> {
            if (!ClientSingleton.getInstance().isRegistrationPaneShow() && ClientSingleton.getInstance().isRegistered()) {
                ClientSingleton.getInstance().showWindow();
            }
        });
    }

    private static void onRightClick() {
        // The cursor is read now, at click time, and copied into locals so that the deferred menu
        // opens where the user clicked.
        WinDef.POINT pt = new WinDef.POINT();
        User32.INSTANCE.GetCursorPos(pt);
        int x = pt.x, y = pt.y;
        ClientSingleton.getInstance().runLater(() -> UserClient.showStatusMenu(x, y));
    }

    /**
     * Fills every field, writes the struct to native memory and adds the icon. It then sets
     * uVersion and calls NIM_SETVERSION, which gives callbacks the version-4 lParam format that
     * wndProc decodes. Each write() is needed because Shell_NotifyIcon reads native memory, not
     * the Java fields.
     */
    private static void addIcon() {
        if (hwnd == null) return;
        if (nid == null) nid = new NOTIFYICONDATA();
        nid.cbSize           = nid.size();
        nid.hWnd             = hwnd;
        nid.uID              = 1;
        nid.uFlags           = NIF_MESSAGE | NIF_ICON | NIF_TIP;
        nid.uCallbackMessage = MSG_TRAY_CALLBACK;
        nid.hIcon            = currentIcon();
        setTip(ClientSingleton.getInstance().getPackageName());
        nid.write();
        boolean added = Shell32Ext.INSTANCE.Shell_NotifyIcon(NIM_ADD, nid);
        nid.uVersion = NOTIFYICON_VERSION_4;
        nid.write();
        boolean ver = Shell32Ext.INSTANCE.Shell_NotifyIcon(NIM_SETVERSION, nid);
        ClientSingleton.toLog(TAG, "NIM_ADD=" + added + " NIM_SETVERSION=" + ver + " cbSize=" + nid.cbSize
                + " iconPlain=" + (hIconPlain != null) + " iconNotify=" + (hIconNotify != null)
                + " hIcon=" + nid.hIcon);
    }

    private static void applyIcon(boolean withNotification) {
        desiredNotification = withNotification;
        if (nid == null) {
            // Icon not added yet — add it now with the requested state
            addIcon();
            return;
        }
        // Only NIF_ICON is set, so the modify changes the image and leaves the tip and callback
        // unchanged. addIcon restores the full flags if the icon is added again.
        nid.uFlags = NIF_ICON;
        nid.hIcon  = currentIcon();
        nid.write();
        Shell32Ext.INSTANCE.Shell_NotifyIcon(NIM_MODIFY, nid);
    }

    private static WinDef.HICON currentIcon() {
        // Falls back to the plain icon when the notification icon failed to load. The result is
        // null only if the plain icon also failed.
        WinDef.HICON ico = desiredNotification ? hIconNotify : hIconPlain;
        return ico != null ? ico : hIconPlain;
    }

    private static void setTip(String tip) {
        char[] dst = nid.szTip;
        // The whole buffer is cleared and at most length minus 1 chars are copied, so the tip
        // always ends with a NUL. A 200-char name keeps 127 chars, and index 127 stays '\0'.
        java.util.Arrays.fill(dst, '\0');
        if (tip == null) return;
        int n = Math.min(tip.length(), dst.length - 1);
        tip.getChars(0, n, dst, 0);
    }

    private static WinDef.HICON loadIcon(String pngName) {
        try {
            BufferedImage src = ImageUtil.getPngBufferedImage(pngName);
            if (src == null) return null;
            // Uses the system small-icon size and substitutes 16 when GetSystemMetrics returns 0.
            // A missing PNG or any failure yields null instead of an exception.
            int w = User32.INSTANCE.GetSystemMetrics(SM_CXSMICON);
            int h = User32.INSTANCE.GetSystemMetrics(SM_CYSMICON);
            if (w <= 0) w = 16;
            if (h <= 0) h = 16;
            BufferedImage scaled = scale(src, w, h);
            byte[] ico = ImageConverter.writeTransparentIcoImage(scaled);
            return ImageConverter.createIcon(ico);
        } catch (Throwable t) {
            ClientSingleton.toLog(TAG, "loadIcon failed for " + pngName + ": " + t);
            return null;
        }
    }

    private static BufferedImage scale(BufferedImage src, int w, int h) {
        // ARGB keeps the PNG's transparency, and bilinear filtering smooths the resize to the
        // small-icon size.
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /**
     * Clearing the handles makes a later install load fresh icons. Errors here are ignored because
     * the thread is already ending.
     */
    private static void destroyIcons() {
        try {
            if (hIconPlain  != null) { User32.INSTANCE.DestroyIcon(hIconPlain);  hIconPlain  = null; }
            if (hIconNotify != null) { User32.INSTANCE.DestroyIcon(hIconNotify); hIconNotify = null; }
        } catch (Throwable ignore) {}
    }
}
