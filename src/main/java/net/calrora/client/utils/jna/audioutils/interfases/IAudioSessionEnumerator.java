/*
 * Binds session enumeration by name onto Mmdevapi: GetCount returns a number directly, while
 * GetSession writes one session into its reference for the given int.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IAudioSessionEnumerator extends StdCallLibrary {

    IAudioSessionEnumerator INSTANCE = Native.load("Mmdevapi", IAudioSessionEnumerator.class, W32APIOptions.DEFAULT_OPTIONS);

    public int GetCount();
    public int GetSession( int SessionCount, PointerByReference Session );
}
