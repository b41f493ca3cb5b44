package net.calrora.client.utils.usb.poly;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.usb.poly.dongle.Bt700Controller;
import net.calrora.client.utils.usb.poly.dongle.Bt700Device;
import net.calrora.client.utils.usb.poly.wired.PolyWiredController;

import org.hid4java.HidDevice;
import org.hid4java.HidServices;

/**
 * Discovers Poly/Plantronics headsets attached to the system via hid4java.
 *
 * <p>Poly devices may expose multiple HID collections under the same VID/PID. Each
 * collection appears as a separate {@link HidDevice} entry in the hid4java device
 * list; entries are grouped by VID:PID.</p>
 *
 * <h3>Device type classification</h3>
 * <ul>
 *   <li><b>DONGLE</b> – known dongle product ID, or a product string naming a
 *       wireless product family.</li>
 *   <li><b>WIRED</b> – any other Poly device.</li>
 *   <li><b>UNKNOWN</b> – empty device group.</li>
 * </ul>
 */
public final class PolyDeviceDiscovery {
	
	private final String TAG = this.getClass().getSimpleName();

    /** Poly dongle product IDs. */
    private static final Set<Integer> KNOWN_DONGLE_PIDS = Set.of(
            Bt700Device.PID_BT_700,
            Bt700Device.PID_BT_600);

    private final HidServices hidServices;

    public PolyDeviceDiscovery(HidServices hidServices) {
        this.hidServices = hidServices;
    }

    /** Classification of a discovered Poly device. */
    public enum DeviceType {
        /** Wired headset. */
        WIRED,
        /** Wireless dongle. */
        DONGLE,
        /** Poly device that could not be classified. */
        UNKNOWN
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Discovers Poly devices and returns a {@link HeadsetController} ready for
     * {@link HeadsetController#open()}, or {@code null} if no known Poly device is found.
     *
     * <p>If multiple Poly devices are attached, the controller for the first
     * recognised device group is returned.</p>
     */
    public HeadsetController discover() {
        // Devices are filtered by manufacturer and product strings rather than VID, so Poly
        // devices outside KNOWN_DONGLE_PIDS still reach classification.
        List<HidDevice> allPoly = findPolyDevices();
        if (allPoly.isEmpty()) {
        	ClientSingleton.toLog(TAG, "No Poly/Plantronics headset found");
            return null;
        }

        // LinkedHashMap keeps hid4java's enumeration order, so "first group" means the first
        // device listed.
        Map<String, List<HidDevice>> groups = groupByDevice(allPoly);
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(TAG, "Found " + groups.size() + " Poly device group(s)");
        }

        // Groups built by groupByDevice always hold at least one entry, so classify gives WIRED or
        // DONGLE and the first group decides the result.
        for (Map.Entry<String, List<HidDevice>> entry : groups.entrySet()) {
            String key = entry.getKey();
            List<HidDevice> group = entry.getValue();
            DeviceType type = classify(group);
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(TAG, "Device group [" + key + "] → " + type);
            }
            if (ClientSingleton.IS_DEBUG_MODE()) {
                for (HidDevice d : group) {
                    ClientSingleton.toLog(TAG, "  path=" + d.getPath()
                            + " usagePage=0x" + Integer.toHexString(d.getUsagePage() & 0xFFFF));
                }
            }

            switch (type) {
                case WIRED:
                    // The controllers are only constructed here. Their open() enumerates the
                    // devices again on its own.
                    return new PolyWiredController(hidServices);
                case DONGLE:
                    return new Bt700Controller(hidServices);
                default:
                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(TAG, "Device group [" + key + "] unrecognised — skipping");
                    }
                    break;
            }
        }

        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(TAG, "No supported Poly device found (wired or dongle)");
        }
        return null;
    }

    /**
     * Classifies a Poly device group by its first entry.
     *
     * <ul>
     *   <li><b>DONGLE</b> – a known dongle product ID, or a product string containing
     *       "bt7", "bt6", "bt5", "savi", "voyager" or " cs".</li>
     *   <li><b>WIRED</b> – any other product.</li>
     *   <li><b>UNKNOWN</b> – group is empty.</li>
     * </ul>
     */
    public DeviceType classify(List<HidDevice> group) {
        if (group.isEmpty()) {
            return DeviceType.UNKNOWN;
        }

        HidDevice rep = group.get(0);
        // Mask to unsigned 16 bits so the value compares with the positive constants in
        // KNOWN_DONGLE_PIDS, e.g. 0x02E6 = 742.
        int pid = rep.getProductId() & 0xFFFF;

        // Known dongle product IDs are classified directly
        if (KNOWN_DONGLE_PIDS.contains(pid)) {
            return DeviceType.DONGLE;
        }

        // Fallback: product strings naming wireless product families are treated as dongles,
        // everything else as wired.
        String product = safe(rep.getProduct()).toLowerCase();
        // The leading space in " cs" requires a word start, e.g. "headset cs50" matches but "docs"
        // does not.
        if (product.contains("bt7") || product.contains("bt6") || product.contains("bt5")
            || product.contains("savi") || product.contains("voyager") || product.contains(" cs")) {
            return DeviceType.DONGLE;
        }

        return DeviceType.WIRED;
    }

    // =========================================================================
    // Internals
    // =========================================================================

    private List<HidDevice> findPolyDevices() {
        List<HidDevice> result = new ArrayList<>();
        for (HidDevice d : hidServices.getAttachedHidDevices()) {
            if (isPolyDevice(d)) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * Groups Poly {@link HidDevice} entries by physical device (VID:PID).
     * Paths are sorted lexicographically within each group for deterministic order.
     */
    private static Map<String, List<HidDevice>> groupByDevice(List<HidDevice> devices) {
        Map<String, List<HidDevice>> groups = new LinkedHashMap<>();
        for (HidDevice d : devices) {
            // The key is upper-case hex, e.g. vendor 0x047F with product 0x02E6 gives "047F:02E6".
            // The masks keep negative IDs from sign-extending.
            String key = String.format("%04X:%04X",
                    d.getVendorId() & 0xFFFF, d.getProductId() & 0xFFFF);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
        }
        for (List<HidDevice> g : groups.values()) {
            // Sorting by path keeps group.get(0) in classify stable across enumerations. A null
            // path would throw here.
            g.sort(Comparator.comparing(HidDevice::getPath));
        }
        return groups;
    }

    private static boolean isPolyDevice(HidDevice d) {
        String mfr = safe(d.getManufacturer()).toLowerCase();
        String product = safe(d.getProduct()).toLowerCase();
        // Both strings are lower-cased, so matching is case-insensitive, and safe() turns a null
        // string into an empty one.
        return mfr.contains("poly") || mfr.contains("plantronics")
               || product.contains("poly") || product.contains("plantronics");
    }

    private static String safe(String s) {
        return s != null ? s : "";
    }
}
