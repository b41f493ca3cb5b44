/*
 * Binds property-store calls by name to functions looked up in Propsys rather than Mmdevapi. Keys
 * are CoreAudio GUID structures, and values come back through PointerByReference.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface IPropertyStore extends StdCallLibrary {

    IPropertyStore INSTANCE = Native.load("Propsys", IPropertyStore.class, W32APIOptions.DEFAULT_OPTIONS);

    public int GetCount();
    /**
     * iProp is an index below the value GetCount returns.
     */
    public int GetAt(int iProp, PointerByReference key);
    public int GetValue(CoreAudio.Guid.GUID key, PointerByReference cb);
    public int SetValue(CoreAudio.Guid.GUID key, Pointer lpSecurityAttributes);
    public int Commit();
}
