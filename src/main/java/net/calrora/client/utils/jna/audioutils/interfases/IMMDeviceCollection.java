/*
 * Binds device-collection calls by name onto Mmdevapi. The count comes back through caller memory,
 * and Item writes one device into its reference.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IMMDeviceCollection extends StdCallLibrary{

    IMMDeviceCollection INSTANCE = Native.load("Mmdevapi", IMMDeviceCollection.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * The caller owns the memory behind numDevices, which needs at least four bytes and is read
     * back after the call.
     */
    public int GetCount(Pointer numDevices); // unsigned int*
    public int Item(int deviceIndex, PointerByReference newControl);
}
