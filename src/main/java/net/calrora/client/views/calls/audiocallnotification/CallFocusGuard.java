package net.calrora.client.views.calls.audiocallnotification;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;

/**
 * Keeps the user's focus where it was while the app shows a call viewer.
 *
 * <p>Contract:
 * <ol>
 *   <li>{@link #captureBeforeShow()} — right before the viewer shows,
 *       remember the foreground window, ignoring OUR OWN windows.</li>
 *   <li>{@link #scheduleRestore(int)} — hand focus back after a delay.</li>
 *   <li>{@link #suppress()} — user navigated to our window, cancel.</li>
 * </ol>
 *
 * <p>Restore is OS-specific: Windows uses the tracked Win32 HWND via JNA;
 * macOS uses {@code open -b <bundleId>}.
 */
public final class CallFocusGuard {

    /**
     * Tag passed to every log call from this class.
     */
    private static final String TAG = "CallFocusGuard";

    /**
     * Holds the last external window that was in front. It is kept until another external window
     * is captured, so captures made while our own window is in front never clear it.
     */
    private static WinDef.HWND sLastPrevFg = null;        // Windows
    /**
     * Kept across captures that see our own app in front, so a later restore still targets the
     * last external app.
     */
    private static volatile String sLastMacBundleId = null;    // macOS (last NON-self app)
    private static volatile boolean sMacRestoreSelf = false;   // macOS: restore OUR OWN window/chat on hang-up
    private static volatile boolean sMacNoRestore = false;     // macOS: our own viewer/popup is front → never restore
    private static volatile String sOurBundleId = null;        // cached own bundle id
    private static volatile boolean sSuppress = false;

    private CallFocusGuard() {
    }

    /**
     * Clears a previous {@link #suppress()} so the next restore can run.
     */
    public static void onShowReset() {
        sSuppress = false;
    }

    /**
     * Cancels the pending focus restore.
     */
    public static void suppress() {
        sSuppress = true;
    }

    /**
     * Capture the foreground target BEFORE the viewer shows.
     *
     * <ul>
     *   <li><b>Windows</b> — remember the prior external HWND (skip our own
     *       windows).</li>
     *   <li><b>macOS</b> — if we're NOT focused, remember the prior external
     *       bundle id (skip our own bundle). <i>If our main window IS
     *       focused, remember SELF</i> {@code (sMacRestoreSelf=true)} so the
     *       hang-up can refocus our chat input.</li>
     * </ul>
     */
    public static void captureBeforeShow() {
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            WinDef.HWND fg = User32.INSTANCE.GetForegroundWindow();
            String fgTitle = fg != null ? WindowsJNAManager.getWindowsTitle(fg) : "";
            // Our secondary windows are titled with the package name plus "_". The main window's
            // title is the bare package name, so it passes this filter and can be captured;
            // doRestore deals with that case.
            String ourPrefix = ClientSingleton.getInstance().getPackageName() + "_";
            // A null foreground window or an untitled one gives an empty title and keeps the
            // previous target.
            if (!fgTitle.isEmpty() && !fgTitle.startsWith(ourPrefix)) {
                sLastPrevFg = fg;
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(TAG, "prevFg captured: [" + fgTitle + "]");
                }
            } else if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(TAG, "prevFg keep ["
                        + (sLastPrevFg != null ? WindowsJNAManager.getWindowsTitle(sLastPrevFg) : "null")
                        + "] (foreground is our window [" + fgTitle + "])");
            }
        } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            // Reset on every capture so an earlier "no restore" decision does not block this call.
            sMacNoRestore = false;
            boolean mainFocused = ClientSingleton.getInstance().isFocused();
            String front = lsappinfoFrontBundleId();
            String our = ourBundleId();
            // If our bundle id is unknown, equals() is false and only the main window's focus
            // counts.
            boolean ourAppFront = mainFocused
                    || (front != null && !front.isEmpty() && front.equals(our));
            if (ourAppFront) {
                if (mainFocused) {
                    sMacRestoreSelf = true; // on hang-up refocus our chat input
                    // Our main window is focused, so the front bundle id is ours.
                    if (front != null && !front.isEmpty()) sOurBundleId = front;
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "Mac prevFg = self (main window; will refocus chat input)");
                    }
                } else if (!ClientSingleton.getInstance().isOpenedPopupsListEmpty()) {
                    // Our own viewer/popup is front without main focus —
                    // don't restore focus at all.
                    sMacRestoreSelf = false;
                    sMacNoRestore = true;
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "Mac our own viewer/popup is front → no focus restore");
                    }
                } else if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(TAG, "Mac keep prior target (our transient is front, no popup open)");
                }
            } else if (front != null && !front.isEmpty()) {
                sMacRestoreSelf = false;
                sLastMacBundleId = front;
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(TAG, "Mac prevFg captured: [" + front + "]");
                }
            }
        }
    }

    /**
     * Our own CFBundleIdentifier, read once from the
     * {@code __CFBundleIdentifier} environment variable and cached.
     */
    private static String ourBundleId() {
        // Retried on each call until a non-empty value is found, then cached.
        if (sOurBundleId == null || sOurBundleId.isEmpty()) {
            try {
                String env = System.getenv("__CFBundleIdentifier");
                if (env != null && !env.isEmpty()) {
                    sOurBundleId = env.trim();
                }
            } catch (Exception ignored) {
            }
        }
        return sOurBundleId;
    }

    private static String lsappinfoFrontBundleId() {
        try {
            // lsappinfo prints: CFBundleIdentifier = "<id>"
            // and `cut -d '"' -f4` pulls the id.
            Process p = new ProcessBuilder("/bin/bash", "-c",
                    "lsappinfo info -only bundleid \"$(lsappinfo front)\""
                            + " | cut -d '\"' -f4").start();
            // Waits at most 200 ms so capture cannot stall the caller; on timeout the process is
            // destroyed and null is returned. Output is read only after the process has exited.
            if (p.waitFor(200L, TimeUnit.MILLISECONDS)) {
                // Returns an empty string when cut finds no quoted field; callers treat null and
                // empty the same.
                return new String(p.getInputStream().readAllBytes()).trim();
            }
            p.destroy();
        } catch (Exception e) {
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(TAG, "lsappinfo capture failed: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Schedule the focus restore. Spawns a daemon thread so neither the
     * caller nor the FX thread is blocked during the wait.
     */
    public static void scheduleRestore(final int delayMs) {
        // delayMs must not be negative. Thread.sleep throws IllegalArgumentException for a
        // negative value, which ends the thread before any restore is queued.
        Thread t = new Thread(() -> {
            try {
                // An interrupt only shortens the wait; the restore is still queued.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            // Suppression is checked when doRestore runs, not here, so suppress() during the delay
            // still cancels it.
            ClientSingleton.getInstance().runLater(CallFocusGuard::doRestore);
        });
        t.setDaemon(true);
        t.start();
    }

    private static void doRestore() {
        // Stays set until onShowReset(), so every restore is skipped until then.
        if (sSuppress) {
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(TAG, "restore skipped — user navigated to app");
            }
            return;
        }
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            WinDef.HWND hwnd = sLastPrevFg;
            if (hwnd == null) return;
            if (isOurMainWindow(hwnd)) {
                // View mode 1 is the without-chat mode; refocusing the main window there is
                // skipped to avoid a loop.
                if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "restore skipped — main window in without-chat mode (avoids loop)");
                    }
                    return;
                }
                // A window that is not visible is left alone rather than forced to the front.
                if (User32.INSTANCE.IsWindowVisible(hwnd)) {
                    WindowsJNAManager.setFocusToHwnd(hwnd);
                    ClientSingleton.getInstance().focusChatInput();
                }
            } else if (User32.INSTANCE.IsWindowVisible(hwnd)) {
                WindowsJNAManager.setFocusToHwnd(hwnd);
            }
        } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            // Checked before the self and bundle-id targets, so it overrides both.
            if (sMacNoRestore) {
                if (ClientSingleton.IS_DEBUG_MODE()) {
                    ClientSingleton.toLog(TAG, "Mac restore skipped — our own viewer/popup is front");
                }
                return;
            }
            if (sMacRestoreSelf) {
                // We were front when the call came in → put the cursor back
                // in the chat input box, except in without-chat mode.
                if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "Mac restore skipped — self in without-chat mode (avoids loop)");
                    }
                    return;
                }
                Stage pw = ClientSingleton.getInstance().getParentWindow();
                if (pw != null) pw.requestFocus();
                ClientSingleton.getInstance().focusChatInput();
                ClientSingleton.toLog(TAG, "Mac focus restored to self (chat input)");
                return;
            }
            String bundleId = sLastMacBundleId;
            if (bundleId == null || bundleId.isEmpty()) return;
            // `open -b <bundleId>` brings the app to the front.
            Thread opener = new Thread(() -> {
                try {
                    // waitFor() blocks this daemon thread, not the UI thread, until `open` exits.
                    new ProcessBuilder("open", "-b", bundleId).start().waitFor();
                    ClientSingleton.toLog(TAG, "Mac focus restored to [" + bundleId + "]");
                } catch (Exception e) {
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "Mac focus restore failed for [" + bundleId + "]: " + e.getMessage());
                    }
                }
            });
            opener.setDaemon(true);
            opener.start();
        }
    }

    private static boolean isOurMainWindow(WinDef.HWND hwnd) {
        if (hwnd == null) return false;
        String title = WindowsJNAManager.getWindowsTitle(hwnd);
        // Exact match only; windows named with the package name plus "_" are not the main window.
        return title != null && title.equals(ClientSingleton.getInstance().getPackageName());
    }
}
