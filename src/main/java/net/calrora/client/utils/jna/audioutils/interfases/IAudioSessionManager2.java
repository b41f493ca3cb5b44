/*
 * Binds the single session-manager call by name onto Mmdevapi; GetSessionEnumerator writes its
 * result into the caller's PointerByReference.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IAudioSessionManager2 extends StdCallLibrary {

    IAudioSessionManager2 INSTANCE = Native.load("Mmdevapi", IAudioSessionManager2.class, W32APIOptions.DEFAULT_OPTIONS);

    public int GetSessionEnumerator(PointerByReference sessionEnumerator);
}
