package net.calrora.client.utils.taskbar;

import java.awt.image.BufferedImage;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;

/**
 * The app's Windows taskbar button through ITaskbarList3: the badge drawn over its icon. COM
 * methods are called through their vtable slots.
 */
public class TaskBarList3 {

    private static final Guid.GUID CLSID_TaskbarList = new Guid.GUID("{56FDF344-FD6D-11D0-958A-006097C9A090}");
    private static final Guid.GUID IID_ITaskbarList3 = new Guid.GUID("{EA1AFB91-9E28-4B86-90E9-9E9F8A5EEFAF}");

    // vtable slots, after QueryInterface, AddRef and Release
    private static final int HR_INIT = 3;
    private static final int SET_OVERLAY_ICON = 18;

    private static final int COINIT_APARTMENTTHREADED = 0x2;

    private static TaskBarList3 instance;

    private ComObject taskbarList;
    private WinDef.HICON overlayIcon;

    private TaskBarList3() {
    }

    public static synchronized TaskBarList3 getInstance() {
        if (instance == null) {
            instance = new TaskBarList3();
        }
        return instance;
    }

    /**
     * Draws the image (16 x 16) over the app's taskbar icon; null takes the badge away.
     */
    public synchronized void SetOverlayIcon(BufferedImage image) {
        try {
            if (taskbarList == null) {
                Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, COINIT_APARTMENTTHREADED);
                PointerByReference ref = new PointerByReference();
                if (Ole32.INSTANCE.CoCreateInstance(CLSID_TaskbarList, Pointer.NULL, WTypes.CLSCTX_INPROC_SERVER,
                        IID_ITaskbarList3, ref).intValue() < 0) {
                    return;
                }
                ComObject list = new ComObject(ref.getValue());
                if (list.invoke(HR_INIT, list.getPointer()) < 0) {
                    list.Release();
                    return;
                }
                taskbarList = list;
            }
            WinDef.HWND hwnd = WindowsJNAManager.getOwnerWindowHandler();
            if (hwnd == null) {
                hwnd = User32.INSTANCE.FindWindow(null, ClientSingleton.getInstance().getPackageName());
            }
            if (hwnd == null) {
                return;
            }
            WinDef.HICON icon = image != null
                    ? ImageConverter.createIcon(ImageConverter.writeTransparentIcoImage(scale(image)))
                    : null;
            taskbarList.invoke(SET_OVERLAY_ICON, taskbarList.getPointer(), hwnd, icon, new WString(""));
            // The taskbar keeps its own copy, so the previous icon can go.
            if (overlayIcon != null) {
                User32.INSTANCE.DestroyIcon(overlayIcon);
            }
            overlayIcon = icon;
        } catch (Throwable t) {
            ClientSingleton.toLog(getClass().getSimpleName(), "SetOverlayIcon failed: " + t);
        }
    }

    private static BufferedImage scale(BufferedImage image) {
        if (image.getWidth() == 16 && image.getHeight() == 16) {
            return image;
        }
        BufferedImage scaled = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, 16, 16, null);
        g.dispose();
        return scaled;
    }

    private static class ComObject extends Unknown {

        ComObject(Pointer pointer) {
            super(pointer);
        }

        int invoke(int vtableIndex, Object... args) {
            return _invokeNativeInt(vtableIndex, args);
        }
    }
}
