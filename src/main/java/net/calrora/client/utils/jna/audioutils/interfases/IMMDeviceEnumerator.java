/*
 * Binds endpoint lookup by name onto Mmdevapi; both calls return their result through a
 * PointerByReference.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IMMDeviceEnumerator extends StdCallLibrary {

    IMMDeviceEnumerator INSTANCE = Native.load("Mmdevapi", IMMDeviceEnumerator.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * dataFlow takes CoreAudio.eRender, eCapture or eAll, and stateMask takes bits such as
     * CoreAudio.DEVICE_STATE_ACTIVE.
     */
    public int EnumAudioEndpoints(int dataFlow, int stateMask, PointerByReference audioDevices);
    public int GetDefaultAudioEndpoint( int dataFlow, int role, PointerByReference newControl);
}
