/*
 * Binds audio-client calls by name to functions looked up in Mmdevapi through the shared INSTANCE.
 * Wave formats travel as raw native Pointers, and GetService fills its reference for a CoreAudio
 * GUID.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IAudioClient extends StdCallLibrary {

    IAudioClient INSTANCE = Native.load("Mmdevapi", IAudioClient.class, W32APIOptions.DEFAULT_OPTIONS);

    public int IsFormatSupported(int shareMode, Pointer waveFormatPtr, PointerByReference closestMatch);
    public int GetMixFormat(PointerByReference ppDeviceFormat);
    /**
     * The buffer duration and periodicity are passed as 64-bit values, so they must stay long.
     */
    public int Initialize(int share, int EVENTCALLBACK, long hnsBufferDuration, long hnsPeriodicity, Pointer pFormat, Pointer session);
    public int Start();
    public int Stop();
    public int Reset();
    public int GetService(CoreAudio.Guid.GUID id, PointerByReference newControl);
}
