/*
 * Binds device calls by name onto Mmdevapi; the id and the opened property store both come back
 * through PointerByReference arguments.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IMMDevice extends StdCallLibrary{

    IMMDevice INSTANCE = Native.load("Mmdevapi", IMMDevice.class, W32APIOptions.DEFAULT_OPTIONS);

    public int GetId(PointerByReference newControl);
    public int GetState();
    /**
     * stgmAccess selects the access mode used for the property store written into properties.
     */
    public int OpenPropertyStore(int stgmAccess, PointerByReference properties);
}
