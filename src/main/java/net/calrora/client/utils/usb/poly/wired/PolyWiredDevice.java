/*
 * Finds a Poly or Plantronics headset among the attached HID devices and opens two of its
 * collections, whose paths contain Col03 and Col04, for the controller to use. open keeps devices
 * whose manufacturer or product string names Poly or Plantronics, groups them by vendor and
 * product ID in discovery order, and takes the first group that holds both collections. The
 * handles are stored only after both have opened, so isReady can be true only then; close closes
 * and clears both. col3 and col4 return null before a successful open and after close.
 */
package net.calrora.client.utils.usb.poly.wired;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;

import org.hid4java.HidDevice;
import org.hid4java.HidServices;

/**
 * Manages HID discovery and open/close for Poly wired headsets.
 */
public final class PolyWiredDevice {

    private final String TAG = "PolyWiredDevice";

    private final HidServices hidServices;

    private HidDevice col3;
    private HidDevice col4;

    public PolyWiredDevice(HidServices hidServices) {
        this.hidServices = hidServices;
    }

    // ------------------------------------------------------------------
    // Open / Close
    // ------------------------------------------------------------------

    /**
     * Finds and opens the Poly wired headset.
     *
     * @return true if the device is ready to accept commands
     */
    public boolean open() {
        // Devices are enumerated afresh on every open; nothing from earlier calls is cached.
        List<HidDevice> allPoly = findPolyDevices();
        if (allPoly.isEmpty()) {
            ClientSingleton.toLog(TAG, "No Poly wired headset found");
            return false;
        }
        allPoly.forEach(d -> ClientSingleton.toLog(TAG, "Found Poly device: " + d.getPath()));

        // Group by VID:PID and select the first group that has both Col03 and Col04.
        Map<String, List<HidDevice>> groups = groupByVidPid(allPoly);
        HidDevice foundCol3 = null;
        HidDevice foundCol4 = null;
        // The LinkedHashMap keeps groups in the order their first device was found, which decides
        // which headset wins when several are attached.
        for (Map.Entry<String, List<HidDevice>> entry : groups.entrySet()) {
            List<HidDevice> group = entry.getValue();
            // The suffix may appear anywhere in the path and is matched case-insensitively; since
            // each group is sorted by path, the first matching path is taken.
            HidDevice c3 = findByColSuffix(group, "Col03");
            HidDevice c4 = findByColSuffix(group, "Col04");
            if (c3 != null && c4 != null) {
                foundCol3 = c3;
                foundCol4 = c4;
                ClientSingleton.toLog(TAG, "Selected device group [" + entry.getKey() + "] — COL3 and COL4 found");
                break;
            }
            ClientSingleton.toLog(TAG, "Group [" + entry.getKey() + "] skipped — Col03=" + (c3 != null) + " Col04=" + (c4 != null));
        }

        if (foundCol3 == null || foundCol4 == null) {
            ClientSingleton.toLog(TAG, "No Poly device group found with both COL3 and COL4");
            return false;
        }

        // A handle that is already open is reused rather than opened again.
        if (!foundCol3.isOpen()) {
            if (!foundCol3.open()) {
                ClientSingleton.toLog(TAG, "Failed to open COL3: " + foundCol3.getPath());
                return false;
            }
        }
        if (!foundCol4.isOpen()) {
            if (!foundCol4.open()) {
                // COL3 is closed again here, even if it was already open when open was called.
                closeQuietly(foundCol3);
                ClientSingleton.toLog(TAG, "Failed to open COL4: " + foundCol4.getPath());
                return false;
            }
        }

        // On any earlier return these fields keep whatever they held before this call.
        col3 = foundCol3;
        col4 = foundCol4;

        ClientSingleton.toLog(TAG, "Poly wired device ready — " + "COL3=" + col3.getPath() + " COL4="+ col4.getPath()
        );
        return true;
    }

    public void close() {
        // closeQuietly skips null and closed handles, so calling close twice, or before open, does
        // nothing but log.
        closeQuietly(col3);
        closeQuietly(col4);
        col3 = null;
        col4 = null;
        ClientSingleton.toLog(TAG, "Poly wired device closed");
    }

    public boolean isReady() {
        // The open state is queried each time, so a handle closed elsewhere makes this false.
        return col3 != null && col3.isOpen()
                && col4 != null && col4.isOpen();
    }


    public HidDevice col3() {
        return col3;
    }

    public HidDevice col4() {
        return col4;
    }

    // ------------------------------------------------------------------
    // Device discovery
    // ------------------------------------------------------------------

    private List<HidDevice> findPolyDevices() {
        List<HidDevice> result = new ArrayList<>();
        for (HidDevice d : hidServices.getAttachedHidDevices()) {
            if (isPolyDevice(d)) result.add(d);
        }
        return result;
    }

    /** Groups Poly devices by "VID:PID" so we can pick a consistent pair. */
    private static Map<String, List<HidDevice>> groupByVidPid(List<HidDevice> devices) {
        Map<String, List<HidDevice>> groups = new LinkedHashMap<>();
        for (HidDevice d : devices) {
            // Masking to 16 bits keeps four hex digits: vendor 0x1234 with product 0xAB gives
            // "1234:00AB".
            String key = String.format("%04X:%04X",
                    d.getVendorId() & 0xFFFF,
                    d.getProductId() & 0xFFFF);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
        }
        // Sort each group by path for stable ordering
        groups.values().forEach(g -> g.sort(Comparator.comparing(HidDevice::getPath)));
        return groups;
    }

    private static boolean isPolyDevice(HidDevice d) {
        // Null strings become empty and are lowercased, so "PLANTRONICS" and "Poly" both match.
        String mfr     = safe(d.getManufacturer()).toLowerCase();
        String product = safe(d.getProduct()).toLowerCase();
        return mfr.contains("poly")
                || mfr.contains("plantronics")
                || product.contains("poly")
                || product.contains("plantronics");
    }

    private static HidDevice findByColSuffix(List<HidDevice> devices, String suffix) {
        for (HidDevice d : devices) {
            String path = d.getPath();
            if (path != null && path.toLowerCase().contains(suffix.toLowerCase())) {
                return d;
            }
        }
        return null;
    }

    private static void closeQuietly(HidDevice d) {
        if (d != null && d.isOpen()) {
            // Exceptions from close are swallowed so cleanup of the second handle still runs.
            try { d.close(); } catch (Exception ignored) {}
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
