/*
 * Declares the Ole32 entry points for COM startup and object creation. It also holds the shared
 * constants and the GUID structure that the other audio interfaces in this package take as ids and
 * keys.
 */
package net.calrora.client.utils.jna.audioutils.interfases;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Function mappings for Windows Core Audio calls, loaded from Ole32. Every int return value is
 * a status code.
 */
public interface CoreAudio extends StdCallLibrary {

    /**
     * Data-flow selectors passed as dataFlow to IMMDeviceEnumerator; DEVICE_STATE_ACTIVE below is
     * a stateMask bit for EnumAudioEndpoints.
     */
    public static final int eRender = 0;
    public static final int eCapture = 1;
    public static final int eAll = 2;
    public static final int DEVICE_STATE_ACTIVE = 0x00000001;
    
    public class Guid {
        /**
         * Field order fixes the native layout: a 4-byte int, two 2-byte shorts, then an inline
         * 8-byte array, 16 bytes in all.
         */
        @Structure.FieldOrder({"Data1", "Data2", "Data3", "Data4"})
        public static class GUID extends Structure {

			@SuppressWarnings("unused")
			public int Data1;
			@SuppressWarnings("unused")
			public short Data2;
			@SuppressWarnings("unused")
			public short Data3;
			@SuppressWarnings("unused")
			public byte[] Data4 = new byte[8];
        }
    }

    CoreAudio INSTANCE = Native.load("Ole32", CoreAudio.class, W32APIOptions.DEFAULT_OPTIONS);

    public int CoInitializeEx(Pointer NULL, int coInit);
    public int CoCreateInstance(Guid.GUID rclsid, Pointer pUnkOuter, int dwClsContext, Guid.GUID riid, PointerByReference ppv);
}
