package net.calrora.client.utils.audiocontrols;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.PointerByReference;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.jna.audioutils.interfases.CoreAudio;

/**
 * The Windows master volume of the default playback device, from 0 to 1, through Core Audio:
 * IMMDeviceEnumerator gives the default render endpoint, whose IAudioEndpointVolume reads and
 * sets the level. COM methods are called through their vtable slots.
 */
public class AudioControls {

    private static final Guid.GUID CLSID_MMDeviceEnumerator = new Guid.GUID("{BCDE0395-E52F-467C-8E3D-C4579291692E}");
    private static final Guid.GUID IID_IMMDeviceEnumerator = new Guid.GUID("{A95664D2-9614-4F35-A746-DE8DB63617E6}");
    private static final Guid.GUID IID_IAudioEndpointVolume = new Guid.GUID("{5CDF2C82-841E-4546-9722-0CF74078229A}");

    // vtable slots, after QueryInterface, AddRef and Release
    private static final int ENUMERATOR_GET_DEFAULT_AUDIO_ENDPOINT = 4;
    private static final int DEVICE_ACTIVATE = 3;
    private static final int VOLUME_SET_MASTER_VOLUME_LEVEL_SCALAR = 7;
    private static final int VOLUME_GET_MASTER_VOLUME_LEVEL_SCALAR = 9;

    private static final int E_CONSOLE = 0;
    private static final int COINIT_MULTITHREADED = 0x0;

    private static AudioControls instance;

    private AudioControls() {
    }

    public static synchronized AudioControls getInstance() {
        if (instance == null) {
            instance = new AudioControls();
        }
        return instance;
    }

    /**
     * The master volume from 0 to 1, or -1 when it cannot be read.
     */
    public float getVolume() {
        FloatByReference level = new FloatByReference(-1f);
        boolean done = withEndpointVolume(volume -> volume.invoke(VOLUME_GET_MASTER_VOLUME_LEVEL_SCALAR, volume.getPointer(), level));
        return done ? level.getValue() : -1f;
    }

    /**
     * Sets the master volume (0 to 1); false when it could not be set.
     */
    public boolean setVolume(float volume) {
        float level = Math.max(0f, Math.min(1f, volume));
        return withEndpointVolume(endpointVolume -> endpointVolume.invoke(VOLUME_SET_MASTER_VOLUME_LEVEL_SCALAR,
                endpointVolume.getPointer(), level, Pointer.NULL));
    }

    private interface VolumeCall {
        int call(ComObject endpointVolume);
    }

    /**
     * Runs the call on the default playback device's IAudioEndpointVolume; true when every step
     * succeeded.
     */
    private boolean withEndpointVolume(VolumeCall volumeCall) {
        ComObject enumerator = null;
        ComObject device = null;
        ComObject endpointVolume = null;
        boolean uninitialize = false;
        try {
            WinNT.HRESULT init = Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, COINIT_MULTITHREADED);
            // S_OK or S_FALSE must be paired with CoUninitialize; a thread already in another
            // mode keeps it and is used as it is.
            uninitialize = init.intValue() >= 0;

            PointerByReference ref = new PointerByReference();
            if (Ole32.INSTANCE.CoCreateInstance(CLSID_MMDeviceEnumerator, Pointer.NULL, WTypes.CLSCTX_ALL,
                    IID_IMMDeviceEnumerator, ref).intValue() < 0) {
                return false;
            }
            enumerator = new ComObject(ref.getValue());

            ref = new PointerByReference();
            if (enumerator.invoke(ENUMERATOR_GET_DEFAULT_AUDIO_ENDPOINT, enumerator.getPointer(), CoreAudio.eRender, E_CONSOLE, ref) < 0) {
                return false;
            }
            device = new ComObject(ref.getValue());

            ref = new PointerByReference();
            if (device.invoke(DEVICE_ACTIVATE, device.getPointer(), IID_IAudioEndpointVolume, WTypes.CLSCTX_ALL,
                    Pointer.NULL, ref) < 0) {
                return false;
            }
            endpointVolume = new ComObject(ref.getValue());

            return volumeCall.call(endpointVolume) >= 0;
        } catch (Throwable t) {
            // Not on Windows, or Core Audio is missing.
            ClientSingleton.toLog(getClass().getSimpleName(), "Core Audio call failed: " + t);
            return false;
        } finally {
            if (endpointVolume != null) endpointVolume.Release();
            if (device != null) device.Release();
            if (enumerator != null) enumerator.Release();
            if (uninitialize) Ole32.INSTANCE.CoUninitialize();
        }
    }

    private static class ComObject extends Unknown {

        ComObject(Pointer pointer) {
            super(pointer);
        }

        int invoke(int vtableIndex, Object... args) {
            return _invokeNativeInt(vtableIndex, args);
        }
    }
}
