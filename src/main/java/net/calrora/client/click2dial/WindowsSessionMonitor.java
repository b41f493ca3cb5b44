package net.calrora.client.click2dial;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Reports session lock/unlock and suspend/resume to a listener as ACTIVE or INACTIVE. Repeated
 * events in the same direction are reported only once.
 */
public class WindowsSessionMonitor {

    public enum State {
        ACTIVE,
        INACTIVE
    }

    private static final int WM_WTSSESSION_CHANGE = 0x02B1;
    private static final int WM_POWERBROADCAST    = 0x0218;

    private static final int WTS_SESSION_LOCK   = 0x7;
    private static final int WTS_SESSION_UNLOCK = 0x8;

    private static final int PBT_APMSUSPEND           = 0x4;
    private static final int PBT_APMRESUMEAUTOMATIC   = 0x12;
    private static final int PBT_APMRESUMESUSPEND     = 0x7;

    private final Consumer<State> listener;
    /**
     * Starts ACTIVE. The first lock or suspend therefore reports INACTIVE, and an unlock or resume
     * seen before any of those reports nothing.
     */
    private final AtomicReference<State> currentState =
            new AtomicReference<>(State.ACTIVE);

    private WinDef.HWND hWnd;
    private WinUser.WindowProc windowProc;

    public WindowsSessionMonitor(Consumer<State> listener) {
        this.listener = listener;
        start();
    }

    private void start() {

        WinDef.HMODULE hInst =
                Kernel32.INSTANCE.GetModuleHandle(null);

        String className = "SessionMonitorWindow";

        WinUser.WNDCLASSEX wndClass = new WinUser.WNDCLASSEX();
        windowProc = this::wndProc; // must be retained to avoid GC
        wndClass.lpfnWndProc = windowProc;
        wndClass.hInstance = hInst;
        wndClass.lpszClassName = className;

        User32.INSTANCE.RegisterClassEx(wndClass);

        hWnd = User32.INSTANCE.CreateWindowEx(
                0,
                className,
                "Hidden",
                0,
                0, 0, 0, 0,
                null,
                null,
                hInst,
                null
        );

        Wtsapi32.INSTANCE.WTSRegisterSessionNotification(
                hWnd,
                0 // NOTIFY_FOR_THIS_SESSION
        );

        // Start message loop thread
        Thread t = new Thread(() -> {
            WinUser.MSG msg = new WinUser.MSG();
            while (User32.INSTANCE.GetMessage(msg, null, 0, 0) != 0) {
                User32.INSTANCE.TranslateMessage(msg);
                User32.INSTANCE.DispatchMessage(msg);
            }
        });

        t.setDaemon(true);
        t.start();
    }

    private WinDef.LRESULT wndProc(
            WinDef.HWND hwnd,
            int uMsg,
            WinDef.WPARAM wParam,
            WinDef.LPARAM lParam
    ) {

        // For session changes wParam carries the event code. Events other than lock and unlock are
        // ignored.
        if (uMsg == WM_WTSSESSION_CHANGE) {

            if (wParam.intValue() == WTS_SESSION_LOCK) {
                toInactive();
            }

            if (wParam.intValue() == WTS_SESSION_UNLOCK) {
                toActive();
            }
        }

        if (uMsg == WM_POWERBROADCAST) {

            if (wParam.intValue() == PBT_APMSUSPEND) {
                toInactive();
            }

            // A single resume can deliver both resume codes. The compare-and-set in toActive
            // ensures the listener is called once.
            if (wParam.intValue() == PBT_APMRESUMEAUTOMATIC ||
                    wParam.intValue() == PBT_APMRESUMESUSPEND) {
                toActive();
            }
        }

        // Every message, including those handled above, is passed on to the default handler.
        return User32.INSTANCE.DefWindowProc(
                hwnd, uMsg, wParam, lParam
        );
    }

    /* ================= State Transition ================= */

    private void toInactive() {
        // Lock and suspend both lead here, so the compare-and-set keeps a lock followed by a
        // suspend from notifying twice.
        if (currentState.compareAndSet(
                State.ACTIVE, State.INACTIVE)) {

            notifyFx(State.INACTIVE);
        }
    }

    private void toActive() {
        if (currentState.compareAndSet(
                State.INACTIVE, State.ACTIVE)) {

            notifyFx(State.ACTIVE);
        }
    }

    private void notifyFx(State state) {
        // The listener runs later on the JavaFX application thread, which requires the FX toolkit
        // to be started.
        Platform.runLater(() -> listener.accept(state));
    }

}
