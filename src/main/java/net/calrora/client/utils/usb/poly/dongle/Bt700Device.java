package net.calrora.client.utils.usb.poly.dongle;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import net.calrora.client.connector.ClientSingleton;

import org.hid4java.HidDevice;
import org.hid4java.HidServices;

/**
 * Handles opening and closing Poly/Plantronics dongle (BT700/BT600) devices.
 *
 * <p>Each HID collection appears as a separate {@link HidDevice} entry in the hid4java
 * device list and is selected by the low 16 bits of {@link HidDevice#getUsagePage()}.
 *
 * <p>Collections used by this class
 * <ul>
 *   <li><b>COL02</b> – {@code UsagePage=0xFFA2}: vendor collection, written through a Win32 handle.</li>
 *   <li><b>COL04</b> – {@code UsagePage=0x000B}: short proprietary reports.</li>
 * </ul>
 */
public final class Bt700Device {

    /**Poly vendor ID. */
    public static final int VID = 0x047F;

    /**BT700 product ID. */
    public static final int PID_BT_700 = 0x02E6;

    /**BT600 product ID. */
    public static final int PID_BT_600 = 0x02EE;

    /** Usage Page of the vendor collection (COL02). */
    private static final int USAGE_PAGE_COL02 = 0xFFA2;

    /** Usage Page of the COL04 collection. */
    private static final int USAGE_PAGE_COL04 = 0x0B;

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    /** hid4java device for the vendor collection (COL02). */
    private HidDevice        col02hid;

    /** hid4java device for the COL04 collection. */
    private HidDevice        col04;

    /** WinNT file handle to COL02 for writes via {@code WriteFile}. */
    private WinNT.HANDLE col02;

    /** True once {@link #open()} has succeeded and {@link #close()} has not been called. */
    private volatile boolean ready = false;

    private final HidServices hidServices;
    
    public Bt700Device(HidServices hidServices) {
        this.hidServices = hidServices;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Enumerates HID devices, selects COL02 and COL04, opens them via hid4java,
     * and opens a {@code CreateFile} handle for COL02 with read/write access
     * for use with {@link com.sun.jna.platform.win32.Kernel32#WriteFile}.
     *
     * @return {@code true} if all required collections were opened successfully.
     */
    public boolean open() {
        HidDevice foundCol02hid = null;
        HidDevice foundCol04    = null;
        String    foundCol02Path = null;

        for (HidDevice d : hidServices.getAttachedHidDevices()) {
            // && binds tighter than ||, so any entry whose VID differs, or whose PID is neither
            // BT700 nor BT600, is skipped. The IDs are compared unmasked.
            if (d.getVendorId() != VID || d.getProductId() != PID_BT_700 && d.getProductId() != PID_BT_600) continue;
            // Mask to the low 16 bits so a sign-extended 0xFFA2 still compares equal to
            // USAGE_PAGE_COL02.
            int up = d.getUsagePage() & 0xFFFF;
            // If several entries share a usage page, the last one enumerated wins.
            if (up == USAGE_PAGE_COL02) { foundCol02hid = d; foundCol02Path = d.getPath(); }
            if (up == USAGE_PAGE_COL04) { foundCol04    = d; }
        }

        // Both collections are required. Nothing has been opened yet, so there is nothing to
        // release on this path.
        if (foundCol02hid == null || foundCol04 == null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "Dongle not found. Col02=" + foundCol02hid + " Col04=" + foundCol04);
            return false;
        }

        boolean col02hidOpened = foundCol02hid.open();
        boolean col04Opened    = foundCol04.open();
        this.col02hid = foundCol02hid;
        this.col04    = foundCol04;
        if (!col02hidOpened || !col04Opened) {
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "Failed to open dongle collections. Col02=" + col02hidOpened + " Col04=" + col04Opened);
            // ready stays false, while col02hid and col04 remain assigned, so close() still
            // releases whichever of them was opened.
            return false;
        }

        // Separate WinNT handle to COL02 used for WriteFile.
        this.col02 = Kernel32.INSTANCE.CreateFile(
                foundCol02Path,
                WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null);
        if (WinBase.INVALID_HANDLE_VALUE.equals(col02)) {
        	ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "Failed to open Col02 WriteFile handle: " + Kernel32.INSTANCE.GetLastError());
            // ready stays false, while col02hid and col04 remain assigned, so close() still
            // releases them.
            return false;
        }

        this.ready = true;
        return true;
    }

    /** Closes all device handles. */
    public void close() {
		// This is cleared before the handles are released, so isReady() callers stop routing
		// writes first.
		ready = false;

		// Each handle is nulled after release, so calling close() again does nothing.
		if (col02 != null && !WinBase.INVALID_HANDLE_VALUE.equals(col02)) {
			Kernel32.INSTANCE.CloseHandle(col02);
			col02 = null;
		}
		if (col02hid != null) {
			col02hid.close();
			col02hid = null;
		}
		if (col04 != null) {
			col04.close();
			col04 = null;
		}
    }

    /** Returns {@code true} if both device handles are open and ready. */
    public boolean isReady() {
        return ready;
    }

    /** Returns the WinNT write handle to COL02, or {@code null} if not opened. */
	WinNT.HANDLE col02() { return col02; }

	/** Returns the HidDevice for COL02, or {@code null} if not opened. */
	HidDevice col02hid() { return col02hid; }
	/** Returns the HidDevice for COL04, or {@code null} if not opened. */
	HidDevice col04()   { return col04;   }
}
