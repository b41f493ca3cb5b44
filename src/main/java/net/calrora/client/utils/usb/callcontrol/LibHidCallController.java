package net.calrora.client.utils.usb.callcontrol;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.headset.HeadsetBase;
import net.calrora.client.utils.usb.callcontrol.engine.HeadsetCallListener;
import net.calrora.client.utils.usb.callcontrol.engine.TelephonyHeadset;
import net.calrora.client.utils.usb.callcontrol.nativehid.LibHid;

import smile.cti.client.LineInfo;

/**
 * Headset backend for macOS and Linux over the native {@code hidcc} engine: one
 * {@link TelephonyHeadset} per telephony collection (usage page 0x0B), opened at start and on
 * hot-plug. Call state from the app drives the headsets; their buttons answer, hang up and mute
 * through AudioCaller. Without the native library the backend reports itself unavailable.
 */
public class LibHidCallController extends HeadsetBase {

    private static final String TAG = "LibHidCallController";
    private static final int TELEPHONY = 0x0B;

    /** Open headsets by HID path. */
    private final Map<String, TelephonyHeadset> headsets = new ConcurrentHashMap<>();
    private boolean started;

    private final HeadsetCallListener callListener = new HeadsetCallListener() {
        @Override
        public void onAnswer() {
            LineInfo lineInfo = AudioCaller.getIncomingCallLine();
            if (lineInfo != null) {
                AudioCaller.answerCall(lineInfo);
            }
        }

        @Override
        public void onHangup() {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                AudioCaller.dropCall(lineInfo);
            }
        }

        @Override
        public void onMuteToggle(boolean muted) {
            AudioCaller.setMute(muted);
        }
    };

    @Override
    public synchronized void start() {
        if (started) return;
        if (!LibHid.ensureLoaded()) {
            CallControlLog.log(TAG, "hidcc not loaded, headset call control unavailable: " + LibHid.getLoadError());
            return;
        }
        LibHid.init();
        started = true;
        CallControlLog.log(TAG, "hidcc " + LibHid.version());
        LibHid.setHotplugListener((kind, vendorId, productId, usagePage, usbPath) -> {
            CallControlLog.log(TAG, (kind == LibHid.EVENT_ATTACH ? "attached" : "detached")
                    + String.format(" vid=0x%04X pid=0x%04X", vendorId, productId));
            rescan();
        });
        LibHid.startHotplug();
        rescan();
    }

    /** Opens telephony collections not open yet and closes those that are gone. */
    private synchronized void rescan() {
        if (!started) return;
        Set<String> present = new HashSet<>();
        for (LibHid.DeviceInfo d : LibHid.enumerate(TELEPHONY)) {
            present.add(d.path);
            if (headsets.containsKey(d.path)) continue;
            long handle = LibHid.open(d.path);
            // A zero handle means the open failed.
            if (handle == 0) {
                CallControlLog.log(TAG, "open failed: " + d);
                continue;
            }
            TelephonyHeadset headset = new TelephonyHeadset(handle);
            headset.setListener(callListener);
            headset.setOnLost(() -> remove(d.path));
            headsets.put(d.path, headset);
            CallControlLog.log(TAG, "headset opened: " + d);
        }
        for (String path : headsets.keySet()) {
            if (!present.contains(path)) remove(path);
        }
        if (headsets.isEmpty()) {
            CallControlLog.log(TAG, "no telephony headset found");
        }
    }

    private void remove(String path) {
        TelephonyHeadset headset = headsets.remove(path);
        if (headset != null) {
            headset.close();
            CallControlLog.log(TAG, "headset closed: " + path);
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!started) return;
            started = false;
        }
        // Outside the lock: a hot-plug callback may be waiting for it in rescan().
        LibHid.setHotplugListener(null);
        LibHid.stopHotplug();
        synchronized (this) {
            for (String path : headsets.keySet()) {
                remove(path);
            }
            LibHid.exit();
        }
    }

    @Override
    public void onPresentCall(boolean incoming) {
        headsets.values().forEach(h -> {
            if (incoming) h.incomingCall(); else h.outgoingCall();
        });
    }

    @Override
    public void onConnectedCall() {
        headsets.values().forEach(TelephonyHeadset::callConnected);
    }

    @Override
    public void onDisconnectCall() {
        headsets.values().forEach(TelephonyHeadset::callEnded);
    }

    @Override
    public void onHold(boolean isHold) {
        headsets.values().forEach(h -> h.hold(isHold));
    }

    @Override
    public void onMute(boolean isMute) {
        headsets.values().forEach(h -> h.appMute(isMute));
    }
}
