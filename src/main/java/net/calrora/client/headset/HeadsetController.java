/*
 * Connects the client's call state to a native headset library and logs what that library reports.
 * start passes this object to HeadsetNative.init, and stop calls HeadsetNative.shutdown. Each
 * call-state method writes one log line and then forwards a single change to a matching
 * HeadsetNative setter. onEvent, onDeviceInfo and onInitialHidDevices only turn numeric codes or
 * device records into log text.
 */
package net.calrora.client.headset;

import net.sipnet.client.headset.DeviceInfo;
import net.sipnet.client.headset.HeadsetCallback;
import net.sipnet.client.headset.HeadsetNative;
import net.calrora.client.connector.ClientSingleton;

/**
 * Implements HeadsetCallback as well as extending HeadsetBase, so the same object that sends call
 * state is the one handed to HeadsetNative.init.
 */
public class HeadsetController extends HeadsetBase implements HeadsetCallback {

    /**
     * Used as the log tag for every line this class writes.
     */
    public final static String TAG = "HeadsetController";


    /**
     * Only logs. The code is mapped to a name and the value is printed unchanged. For example,
     * event 20 with value 7 logs "[EVENT] event = AUDIO_LEVEL_CHANGED value =7".
     */
    public void onEvent(int event, int value) {
        String eventName = "UNKNOWN";

        // Codes not in the table, such as 6 or 14, leave the name as UNKNOWN; nothing is thrown
        // and the line is still logged.
        switch (event) {
            case 1:
                eventName = "VOLUME_UP";
                break;
            case 2:
                eventName = "VOLUME_DOWN";
                break;
            case 3:
                eventName = "MUTE_TOGGLE";
                break;
            case 4:
                eventName = "ANSWER_OR_END";
                break;
            case 5:
                eventName = "DEVICE_INFO";
                break;
            case 10:
                eventName = "MIC_CONNECTED";
                break;
            case 11:
                eventName = "MIC_DISCONNECTED";
                break;
            case 12:
                eventName = "AUDIO_CONNECTED";
                break;
            case 13:
                eventName = "AUDIO_DISCONNECTED";
                break;
            case 20:
                eventName = "AUDIO_LEVEL_CHANGED";
                break;
            case 21:
                eventName = "MIC_LEVEL_CHANGED";
                break;
            case 30:
                eventName = "MUTE_CHANGED";
                break;
            case 31:
                eventName = "ANSWER_CALL";
                break;
            case 32:
                eventName = "END_CALL";
                break;
            case 33:
                eventName = "HOLD_CHANGED";
                break;
            case 40:
                eventName = "DEVICE_CONNECTED";
                break;
            case 41:
                eventName = "DEVICE_DISCONNECTED";
                break;
            case 50:
                eventName = "HID_CONNECTED";
                break;
            case 51:
                eventName = "HID_DISCONNECTED";
                break;
            case 52:
                eventName = "HID_DEVICE_INFO";
                break;
        }

        ClientSingleton.toLog(TAG, "[EVENT] event = " + eventName + " value =" + value);
    }

    public void onDeviceInfo(int code, String id, String name, String vendor) {
        String eventName = "UNKNOWN";

        // Only the connection-related codes from onEvent's table are named here (10 to 13, 40, 41
        // and 50 to 52), with the same names. A button code such as 1 logs UNKNOWN.
        switch (code) {
            case 10:
                eventName = "MIC_CONNECTED";
                break;
            case 11:
                eventName = "MIC_DISCONNECTED";
                break;
            case 12:
                eventName = "AUDIO_CONNECTED";
                break;
            case 13:
                eventName = "AUDIO_DISCONNECTED";
                break;
            case 40:
                eventName = "DEVICE_CONNECTED";
                break;
            case 41:
                eventName = "DEVICE_DISCONNECTED";
                break;
            case 50:
                eventName = "HID_CONNECTED";
                break;
            case 51:
                eventName = "HID_DISCONNECTED";
                break;
            case 52:
                eventName = "HID_DEVICE_INFO";
                break;
        }
        // String concatenation prints a null id, name or vendor as the text "null".
        ClientSingleton.toLog(TAG, "[DEVICE] onDeviceInfo code = " + eventName + " id=" + id + " name=" + name + " vendor=" + vendor);
    }

    public void onInitialHidDevices(DeviceInfo[] array) {

        // array must not be null, because reading length on null throws NullPointerException. The
        // count is logged first, then each device through its own toString.
        ClientSingleton.toLog(TAG, "[DEVICES] onInitialHidDevices deviceInfos =" + array.length);

        for (DeviceInfo d : array) {
            ClientSingleton.toLog(TAG, "[HID DEVICE] " + d);
        }
    }

    /* ==== Calls from Java into native ==== */

    /**
     * Inform native about an incoming or outgoing call.
     */
    @Override
    public void onPresentCall(boolean isIncomingCall) {
        ClientSingleton.toLog(TAG, "[SEND] onPresentCall isIncomingCall = " + isIncomingCall);
        // true selects setIncomingCall and false selects setOutgoingCall; there is no third state
        // for an unknown direction.
        if (isIncomingCall) {
            HeadsetNative.setIncomingCall();

        } else {
            HeadsetNative.setOutgoingCall();
        }
    }

    /**
     * Inform native that the call has been connected.
     */
    @Override
    public void onConnectedCall() {
        ClientSingleton.toLog(TAG, "[SEND] onConnectedCall ");
        HeadsetNative.setCallConnected();
    }

    /**
     * Inform native that the call has been ended.
     */
    @Override
    public void onDisconnectCall() {
        ClientSingleton.toLog(TAG, "[SEND] onDisconnectCall ");

        HeadsetNative.setCallDisconnected();
    }

    /**
     * Inform native about the hold state.
     */
    @Override
    public void onHold(boolean isHold) {
        ClientSingleton.toLog(TAG, "[SEND] onPresentCall value=" + isHold);
        HeadsetNative.setHold(isHold);
    }

    /**
     * Inform native about the mute state.
     */
    @Override
    public void onMute(boolean isMute) {
        ClientSingleton.toLog(TAG, "[SEND] onPresentCall value=" + isMute);
        HeadsetNative.setMute(isMute);
    }

    @Override
    public void start() {
        // Passes this object as the callback target, so the native layer gets the instance whose
        // methods are shown above.
        HeadsetNative.init(this);
    }

    @Override
    public void stop() {
        // Stops the native side; forwarding further call state after this is left to HeadsetNative
        // to handle.
        HeadsetNative.shutdown();
    }

}
