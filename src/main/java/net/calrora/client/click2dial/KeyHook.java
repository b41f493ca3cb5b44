package net.calrora.client.click2dial;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import net.calrora.client.connector.ClientSingleton;

/**
 * Highlight to call (Windows): a global hot key, Ctrl+Shift+D, copies the text selected in the
 * foreground window and dials the number in it. Also tells other windows when a call of this app
 * goes active, so they can hold theirs.
 */
public class KeyHook {

    private static final String TAG = "KeyHook";
    private static final int HOT_KEY_ID = 1;
    /** Registered window message broadcast by sendHoldBroadcast. */
    private static final String HOLD_MESSAGE = "Click2Dial.Hold";

    private static Thread hookThread;

    /** Registers the hot key once, on a thread of its own that waits for it. */
    public static synchronized void startHookTheKey() {
        if (!Platform.isWindows() || hookThread != null) return;
        hookThread = new Thread(KeyHook::hookLoop, "key-hook");
        hookThread.setDaemon(true);
        hookThread.start();
    }

    private static void hookLoop() {
        if (!User32.INSTANCE.RegisterHotKey(null, HOT_KEY_ID,
                WinUser.MOD_CONTROL | WinUser.MOD_SHIFT | WinUser.MOD_NOREPEAT, 'D')) {
            ClientSingleton.toLog(TAG, "RegisterHotKey failed: the hot key is taken by another program");
            return;
        }
        ClientSingleton.toLog(TAG, "hot key Ctrl+Shift+D registered");
        WinUser.MSG msg = new WinUser.MSG();
        while (User32.INSTANCE.GetMessage(msg, null, 0, 0) > 0) {
            if (msg.message == WinUser.WM_HOTKEY && msg.wParam.intValue() == HOT_KEY_ID) {
                // Off the message thread: copying the selection waits for the other window.
                new Thread(KeyHook::dialSelection, "key-hook-dial").start();
            }
        }
        User32.INSTANCE.UnregisterHotKey(null, HOT_KEY_ID);
    }

    private static void dialSelection() {
        String number = WindowsJNAManager.getSelectedText().replaceAll("[^0-9+*#]", "");
        ClientSingleton.toLog(TAG, "selected number = " + number);
        if (!number.isEmpty()) {
            Click2Dial.makeCall(number);
        }
    }

    public static void sendHoldBroadcast() {
        int message = User32.INSTANCE.RegisterWindowMessage(HOLD_MESSAGE);
        User32.INSTANCE.PostMessage(WinUser.HWND_BROADCAST, message,
                new WinDef.WPARAM(0), new WinDef.LPARAM(0));
    }
}
