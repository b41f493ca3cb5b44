/*
 * Drives the first headset found by the native SDK through a call's life and maps its button
 * events to AudioCaller actions. init loads and initialises the SDK and shuts it down again if
 * enumeration finds no device. onPresentCall enumerates again, opens the first device, subscribes
 * this object and either rings it or takes it off hook. onConnectedCall and onMute act on that
 * same device, and onDisconnectCall hooks it on, unsubscribes it and closes it. Each call method
 * returns false without touching a device when the SDK is not initialised.
 */
package net.calrora.client.utils.usb.vt_headset;

import java.util.ArrayList;
import java.util.List;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

public class VTHeadset implements VtDeviceEventListener {
    private static VTHeadset vtHeadset = null;

    /**
     * Replaced by each enumeration; it starts empty, so firstDevice throws until an enumeration
     * finds a device.
     */
    private List<VtHeadsetDevice> devices = new ArrayList<>();

    public static VTHeadset getInstance() {
        if (vtHeadset == null) {
            vtHeadset = new VTHeadset();
        }
        return vtHeadset;
    }

    /**
     * If the native library is missing, nothing is enumerated and the SDK stays uninitialised; a
     * failing native init throws VtSdkException out of this method.
     */
    public void init() {
        VtHeadsetNative.init();
        if (VtHeadsetNative.isAvailable()) {
            devices = VtHeadsetNative.enumerateDevices();
            // Shutting the SDK down here makes isInitialized false, so the call methods later
            // return false.
            if (devices == null || devices.isEmpty()) {
                VtHeadsetNative.exit();
            } else {
                ClientSingleton.toLog(getClass().getSimpleName(), "VtHeadsetDevice init() devices: " + devices);
            }
        }
    }

    public void onExit() {
        if (VtHeadsetNative.isInitialized()) {
            VtHeadsetNative.exit();
        }
    }

    public boolean onMute(boolean mode) {
        if (VtHeadsetNative.isInitialized()) {
            // The device's own result is only logged; the method returns true whenever the SDK is
            // initialised.
            ClientSingleton.toLog(getClass().getSimpleName(), "onMute mode : "+ mode + " :"+firstDevice().mute(mode));
            return true;
        }
        return false;
    }

    /**
     * The device is hooked on before unsubscribing and closing; true is returned even when close
     * fails.
     */
    public boolean onDisconnectCall() {
        if (VtHeadsetNative.isInitialized()) {
            VtHeadsetDevice vtHeadsetDevice = firstDevice();
            vtHeadsetDevice.hookOn();
            vtHeadsetDevice.unsubscribe();

            boolean isClosed = vtHeadsetDevice.close();
            ClientSingleton.toLog(getClass().getSimpleName(), "onPresentCall hidDevice is closed : "+ isClosed);

            return true;
        }
        return false;
    }

    public boolean onPresentCall(boolean isIncoming) {
        if (VtHeadsetNative.isInitialized()) {
            // Enumerating again picks up a headset plugged in after init; finding none shuts the
            // SDK down until init is called again.
            devices = VtHeadsetNative.enumerateDevices();
            if (devices == null || devices.isEmpty()) {
                VtHeadsetNative.exit();
                return false;
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "VtHeadsetDevice init() devices: " + devices);

            VtHeadsetDevice vtHeadsetDevice = firstDevice();
            boolean isOpen = vtHeadsetDevice.open();
            ClientSingleton.toLog(getClass().getSimpleName(), "onPresentCall hidDevice is open : "+ isOpen +" :"+ vtHeadsetDevice);

            // A failed open is only logged and the method still returns true.
            if(isOpen) {
                boolean isSubscribe = vtHeadsetDevice.subscribe(this);
                ClientSingleton.toLog(getClass().getSimpleName(), "onPresentCall hidDevice is subscribe : "+ isSubscribe +" :"+ vtHeadsetDevice);
                if(isIncoming) {
                    boolean isRing = vtHeadsetDevice.ring();
                    ClientSingleton.toLog(getClass().getSimpleName(), "onPresentCall hidDevice is ring : " + isRing + " :" + vtHeadsetDevice);
                }else{
                    vtHeadsetDevice.hookOff();
                }
            }
            return true;
        }
        return false;
    }

    public boolean onConnectedCall() {
        if (VtHeadsetNative.isInitialized()) {
            firstDevice().hookOff();
            return true;
        }
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    private VtHeadsetDevice firstDevice(){
        return devices.get(0);
    }

    @Override
    public void onDeviceEvent(VtDeviceEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "VtHeadsetDevice VtDeviceEvent event : "+ event);
        if(event.getCode() == VtDeviceEvent.ACCEPT_CALL.getCode()){
            AudioCaller.answerCall(AudioCaller.getIncomingCallLine());
        } else if(event.getCode() == VtDeviceEvent.END_CALL.getCode()) {
            AudioCaller.dropCall(AudioCaller.getActiveLine());
        } else if(event.getCode() == VtDeviceEvent.MUTE_CALL.getCode()){
            AudioCaller.setMute(true);
        } else if(event.getCode() == VtDeviceEvent.UNMUTE_CALL.getCode()) {
            AudioCaller.setMute(false);
        } else if(event.getCode() == VtDeviceEvent.REJECT.getCode()) {
            AudioCaller.dropCall(AudioCaller.getActiveLine());
        }
    }

    public boolean isReady() {
        return VtHeadsetNative.isInitialized() && !devices.isEmpty();
    }
}
