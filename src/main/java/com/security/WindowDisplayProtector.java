package com.security;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WindowDisplayProtector {

    // WDA (Window Display Affinity) Flags
    public static final int WDA_NONE = 0x0;
    public static final int WDA_MONITOR = 0x1;
    public static final int WDA_EXCLUDEFROMCAPTURE = 0x11;

    private final String windowTitle;
    private final WinDef.HWND hWnd;
    private final boolean supportsExcludeFromCapture;
    /**
     * One daemon timer thread runs every monitor and the temporary-protection task, so tasks run
     * one after another and a slow check delays the rest. Being a daemon, it never keeps the JVM
     * alive.
     */
    private final Timer timer = new Timer(true);
    private Runnable onFocusLost = null;
    private Runnable onFocusGained = null;
    private Runnable onCaptureProcessDetected = null;
    private Runnable onOverlapDetected = null;
    private Runnable onVirtualizationDetected = null;
    /**
     * Starts as true, so if the window is not in front at the first focus tick, onFocusLost fires
     * once. If it is in front, nothing fires. Only the timer thread reads and writes this field.
     */
    private boolean lastFocusState = true;

    public WindowDisplayProtector(String windowTitle) {
        this.windowTitle = windowTitle;
        // The handle is looked up once, by exact window title. If no such window exists yet, hWnd
        // stays null for the object's whole life and every query returns false or -1.
        this.hWnd = User32.INSTANCE.FindWindowA(null, windowTitle);
        this.supportsExcludeFromCapture = checkWindowsSupport();
    }

    private boolean checkWindowsSupport() {
        // The OS version is queried, but exclusion from capture is always
        // reported as unsupported, so WDA_MONITOR is used.
        Kernel32.OSVERSIONINFO versionInfo = new Kernel32.OSVERSIONINFO();
        Kernel32.INSTANCE.GetVersionEx(versionInfo);

        return false;
    }

    /**
     * Persistently protects the specified window by excluding it from screen
     * capture.
     * 
     * @return true if protection was applied, false otherwise.
     */
    public boolean protect() {
        if (hWnd == null) {
            return false;
        }

        // The same choice is repeated in startProtectionMonitor. If the two differ, the monitor
        // re-applies protection on every tick.
        int flag = supportsExcludeFromCapture ? WDA_EXCLUDEFROMCAPTURE : WDA_MONITOR;
        return User32.INSTANCE.SetWindowDisplayAffinity(hWnd, flag);
    }

    /**
     * Removes display protection and allows the window to be captured.
     * 
     * @return true if protection was successfully removed.
     */
    public boolean unprotect() {
        if (hWnd == null) {
            return false;
        }
        return User32.INSTANCE.SetWindowDisplayAffinity(hWnd, WDA_NONE);
    }

    /**
     * Retrieves the current display affinity of the window.
     * 
     * @return the flag value or -1 if it cannot be queried.
     */
    public int getCurrentAffinity() {
        if (hWnd == null) {
            return -1;
        }
        // One-element array used as the DWORD out-parameter.
        int[] affinity = new int[1];
        boolean success = User32.INSTANCE.GetWindowDisplayAffinity(hWnd, affinity);
        return success ? affinity[0] : -1;
    }

    /**
     * Checks whether the window is currently visible on screen.
     * 
     * @return true if visible, false otherwise.
     */
    public boolean isWindowVisible() {
        return (hWnd != null && User32.INSTANCE.IsWindowVisible(hWnd));
    }

    /**
     * Checks whether the window is minimized.
     * 
     * @return true if minimized.
     */
    public boolean isWindowMinimized() {
        return (hWnd != null && User32.INSTANCE.IsIconic(hWnd));
    }

    /**
     * Checks whether the window is currently in the foreground (focused).
     * 
     * @return true if it's the active window.
     */
    public boolean isWindowInForeground() {
        WinDef.HWND foreground = User32.INSTANCE.GetForegroundWindow();
        return (hWnd != null && hWnd.equals(foreground));
    }

    /**
     * Starts background monitoring of the window's display affinity.
     * If the affinity differs from the expected one while the window is
     * visible, protection is automatically re-applied.
     * 
     * @param intervalMs interval between checks in milliseconds.
     */
    public void startProtectionMonitor(long intervalMs) {
        // scheduleAtFixedRate throws IllegalArgumentException when intervalMs is zero or negative.
        // The same holds for every monitor below.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int currentAff = getCurrentAffinity();
                int targetAff = supportsExcludeFromCapture ? WDA_EXCLUDEFROMCAPTURE : WDA_MONITOR;

                // When the affinity cannot be read (-1), this still differs from the target. For a
                // null handle, isWindowVisible is false, so nothing is re-applied.
                if (currentAff != targetAff && isWindowVisible()) {
                    logEvent("Восстановление защиты.");
                    protect();
                }
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Temporarily protects the window for a specified duration.
     * 
     * @param durationMs duration in milliseconds.
     */
    public void protectTemporarily(long durationMs) {
        // Removal is scheduled only if protection was applied. If the protection monitor is
        // running, it sets the affinity again within one interval after removal.
        if (protect()) {
            logEvent("Временная защита включена.");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    unprotect();
                    logEvent("Временная защита снята.");
                }
            }, durationMs);
        }
    }

    /**
     * Начинает отслеживать фокус окна и вызывает callback при потере/получении.
     * 
     * @param intervalMs интервал проверки в миллисекундах
     */
    public void startFocusMonitor(long intervalMs) {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean currentFocus = isWindowInForeground();

                if (currentFocus != lastFocusState) {
                    lastFocusState = currentFocus;

                    if (currentFocus && onFocusGained != null) {
                        onFocusGained.run();
                    } else if (!currentFocus && onFocusLost != null) {
                        onFocusLost.run();
                    }
                }
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Начинает отслеживать наличие процесса захвата экрана.
     * Если обнаружен — записывает событие в лог и вызывает callback.
     * 
     * @param intervalMs интервал в миллисекундах
     */
    public void startCaptureProcessMonitor(long intervalMs) {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Список процессов, которые могут делать захват экрана
                List<String> suspiciousProcesses = List.of(
                        "obs64.exe", "SnippingTool.exe",
                        "Teams.exe", "Zoom.exe", "AnyDesk.exe", "TeamViewer.exe");

                // Получаем список запущенных процессов через ProcessHandle.allProcesses()
                ProcessHandle.allProcesses()
                        .map(p -> p.info().command().orElse("").toLowerCase())
                        .filter(cmd -> suspiciousProcesses.stream()
                                .anyMatch(name -> cmd.contains(name.toLowerCase())))
                        .findFirst()
                        .ifPresent(cmd -> {
                            logEvent("Обнаружен процесс захвата: " + cmd);
                            if (onCaptureProcessDetected != null) {
                                onCaptureProcessDetected.run();
                            }
                        });
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Начинает отслеживать, перекрыто ли окно другими.
     * Проверка на пересечение прямоугольников окон.
     * 
     * @param intervalMs интервал проверки
     */
    public void startOverlapMonitor(long intervalMs) {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean overlapped = isWindowOverlapped();
                if (overlapped && onOverlapDetected != null) {
                    logEvent("Окно перекрыто другим.");
                    onOverlapDetected.run();
                }
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Проверка: перекрыто ли текущее окно другими окнами.
     * 
     * @return true, если окно полностью или частично перекрыто
     */
    public boolean isWindowOverlapped() {
        if (hWnd == null)
            return false;

        WinDef.RECT targetRect = new WinDef.RECT();
        if (!User32.INSTANCE.GetWindowRect(hWnd, targetRect)) {
            return false;
        }

        // A one-element array lets the callback set the result from inside the lambda.
        final boolean[] overlapped = { false };

        // EnumWindows visits top-level windows from the top of the z-order down. So
        // "overlapped" here means the rectangle meets a visible window that lies above this one.
        User32.INSTANCE.EnumWindows((otherHwnd, data) -> {
            if (otherHwnd.equals(hWnd))
                return false;
            if (!User32.INSTANCE.IsWindowVisible(otherHwnd))
                return true;

            WinDef.RECT r = new WinDef.RECT();
            if (User32.INSTANCE.GetWindowRect(otherHwnd, r)) {
                if (rectsIntersect(targetRect, r)) {
                    overlapped[0] = true;
                    // Returning false stops the enumeration at the first hit.
                    return false;
                }
            }
            return true;
        }, null);

        return overlapped[0];
    }

    /**
     * Проверка пересечения двух прямоугольников (r1 и r2)
     */
    private boolean rectsIntersect(WinDef.RECT r1, WinDef.RECT r2) {
        // Comparisons are strict, so windows that only share an edge do not count. For example,
        // r1.right = 100 and r2.left = 100 gives false.
        return (r1.left < r2.right && r1.right > r2.left &&
                r1.top < r2.bottom && r1.bottom > r2.top);
    }

    /**
     * Проверка на запуск в RDP или виртуальной машине.
     * Использует GetSystemMetrics(SM_REMOTESESSION).
     * 
     * @return true, если подозрительно, что запущено в удалённой/виртуальной среде.
     */
    public boolean isVirtualizedOrRDP() {
        int SM_REMOTESESSION = 0x1000; // 4096

        // GetSystemMetrics возвращает ненулевое значение, если это удалённая сессия
        boolean isRemote = User32.INSTANCE.GetSystemMetrics(SM_REMOTESESSION) != 0;

        // Logging, the notification and the callback happen only when a callback is set. The
        // return value does not depend on that.
        if (isRemote && onVirtualizationDetected != null) {
            logEvent("Обнаружено подключение через RDP или виртуализация.");
            showNotification("Внимание", "Приложение запущено в удалённой или виртуальной среде.");
            onVirtualizationDetected.run();
        }

        return isRemote;
    }

    public interface WNDENUMPROC extends Callback {
        boolean callback(WinDef.HWND hwnd, Pointer data);
    }

    public interface User32 extends StdCallLibrary {
        User32 INSTANCE = Native.load("user32", User32.class);

        boolean SetWindowDisplayAffinity(WinDef.HWND hWnd, int dwAffinity);

        boolean GetWindowDisplayAffinity(WinDef.HWND hWnd, int[] pdwAffinity);

        WinDef.HWND FindWindowA(String lpClassName, String lpWindowName);

        WinDef.HWND GetForegroundWindow();

        boolean IsIconic(WinDef.HWND hWnd);

        boolean IsWindowVisible(WinDef.HWND hWnd);

        boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer data);

        boolean GetWindowRect(WinDef.HWND hWnd, WinDef.RECT lpRect);

        int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference lpdwProcessId);

        int GetSystemMetrics(int nIndex);
    }

    public interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        void GetVersionEx(OSVERSIONINFO lpVersionInformation);

        @Structure.FieldOrder({ "dwOSVersionInfoSize", "dwMajorVersion", "dwMinorVersion", "dwBuildNumber", "dwPlatformId",
                "szCSDVersion" })
        class OSVERSIONINFO extends Structure {
            // size() must be stored in the first field before the call, as the native structure
            // requires. The field order above must match the native layout.
            public int dwOSVersionInfoSize;
            public int dwMajorVersion;
            public int dwMinorVersion;
            public int dwBuildNumber;
            public int dwPlatformId;
            public byte[] szCSDVersion = new byte[128];

            public OSVERSIONINFO() {
                dwOSVersionInfoSize = size();
            }
        }
    }

    public interface GDI32 extends StdCallLibrary {
        GDI32 INSTANCE = Native.load("gdi32", GDI32.class);
    }

    public void setOnFocusLost(Runnable r) {
        this.onFocusLost = r;
    }

    public void setOnFocusGained(Runnable r) {
        this.onFocusGained = r;
    }

    public void setOnCaptureProcessDetected(Runnable r) {
        this.onCaptureProcessDetected = r;
    }

    public void setOnOverlapDetected(Runnable r) {
        this.onOverlapDetected = r;
    }

    public void setOnVirtualizationDetected(Runnable r) {
        this.onVirtualizationDetected = r;
    }

    /**
     * Записывает событие в лог-файл с меткой времени.
     * 
     * @param message текст события
     */
    public void logEvent(String message) {
        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Opened in append mode on every call, relative to the working directory. A write failure
        // is printed and not rethrown.
        try (FileWriter fw = new FileWriter("protector.log", true)) {
            fw.write("[" + timestamp + "] " + message + "\n");
        } catch (IOException e) {
            System.err.println("Ошибка при записи в лог: " + e.getMessage());
        }
    }

    /**
     * Показывает уведомление в системном трее.
     * 
     * @param title   заголовок уведомления
     * @param message текст уведомления
     */
    public void showNotification(String title, String message) {
        if (!SystemTray.isSupported())
            return;

        try {
            SystemTray tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().createImage("icon.png");
            TrayIcon trayIcon = new TrayIcon(image, "Protector");
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("WindowDisplayProtector");
            tray.add(trayIcon);

            trayIcon.displayMessage(
                    title,
                    message,
                    TrayIcon.MessageType.WARNING);

            // The icon stays in the tray until the user clicks the message or the icon.
            trayIcon.addActionListener(e -> tray.remove(trayIcon));
        } catch (Exception e) {
            System.err.println("Не удалось показать уведомление: " + e.getMessage());
        }
    }

}
