/*
 * Binds session-control calls by name onto Mmdevapi: GetDisplayName writes a native string pointer
 * into its reference, and GetState returns a plain int.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IAudioSessionControl extends StdCallLibrary {

    IAudioSessionControl INSTANCE = Native.load("Mmdevapi", IAudioSessionControl.class, W32APIOptions.DEFAULT_OPTIONS);
    
    int GetDisplayName(PointerByReference ppDisplayname);
    int GetState();
}
