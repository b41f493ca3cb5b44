package net.calrora.client.utils.usb.poly.wired;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.usb.poly.AudioMuteUtil;
import net.calrora.client.utils.usb.poly.HeadsetController;
import net.calrora.client.utils.usb.poly.HeadsetListener;

import org.hid4java.HidDevice;
import org.hid4java.HidServices;

/**
 * HeadsetController implementation for Poly wired USB headsets.
 *
 * HID sequences:
 *
 *   onPresentCall(isIncoming=true)  RINGING
 *     COL04[0x24] reportId=36  MUTE_OFF      mute LED off
 *     (wait 200ms)
 *     COL04[0x25] reportId=37  RING_ON       ring on
 *
 *   onConnect()  ACTIVE
 *     COL03[0x17] reportId=23  OFF_HOOK_OFF  offhook reset
 *     COL03[0x17] reportId=23  OFF_HOOK_ON   offhook on
 *     COL04[0x25] reportId=37  RING_OFF      ring off
 *
 *   onMute(muted) in ACTIVE
 *     COL04[0x24] reportId=36  MUTE_ON/OFF   mute LED on/off
 *
 *   onDisconnect()  IDLE
 *     COL04[0x25] reportId=37  RING_OFF      ring off
 *     (wait 700ms)
 *     COL03[0x17] reportId=23  OFF_HOOK_OFF  offhook reset
 *     (wait 500ms)
 *     COL04[0x24] reportId=36  MUTE_OFF      mute LED off
 *
 * Button events from physical headset buttons are delivered via HeadsetListener:
 *   onHookButton()  accept / hang up
 *   onMuteButton()  mute / unmute
 */
public final class PolyWiredController implements HeadsetController {

    private final String TAG = "PolyWiredController";

    // --- Internal state machine ---

    private enum State { IDLE, RINGING, ACTIVE }

    private volatile State state = State.IDLE;

    private final PolyWiredDevice device;
    private HeadsetListener listener;
    private PolyWiredInputReader reader;
    //avoid multi clicks on mute possible at the same time from UI and User press
    private static final long   MUTE_ON_DEBOUNCE_MS  = 300;
    /**
     * Starting at construction time means a doMute within 300 ms of construction is dropped.
     */
    private long           lastMuteOnMs      = System.currentTimeMillis();
    private boolean        lastMuted         = false;
    public long getLastMuteOnMs(){ return lastMuteOnMs;}
    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    /**
     * @param hidServices the HidServices used for enumeration
     */
    public PolyWiredController(HidServices hidServices) {
        this.device = new PolyWiredDevice(hidServices);
    }

    // ------------------------------------------------------------------
    // HeadsetController implementation
    // ------------------------------------------------------------------

    @Override
    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean open() {
        // Without a listener, open() returns false even if the device itself was opened and stays
        // open.
        boolean result = device.open();
        if (listener != null) {
            // Button input is read from COL3, while ring and mute LED output go to COL4.
            reader = new PolyWiredInputReader(device.col3(), listener);
            reader.start();
        } else {
            ClientSingleton.toLog(TAG, "No listener set — headset button events will not be delivered");
            result=false;
        }
        ClientSingleton.toLog(TAG, "Poly wired controller ready");
        return result;
    }

    @Override
    public void close() {
        try {
            if (reader != null) {
                reader.stop();
            }
        }catch(Exception e){
            ClientSingleton.toLog(TAG, "Error during close cleanup: " + e);
        }finally {

            // In finally, so the HID handles are closed even if reader.stop() throws.
            device.close();
            ClientSingleton.toLog(TAG, "Poly wired controller closed");
        }
    }

    @Override
    public boolean isReady() {
        return device.isReady();
    }

    /**
     * Called when a call is presented.
     *
     * Incoming calls ring the headset; outgoing calls go straight to ACTIVE.
     */
    @Override
    public synchronized void onPresentCall(boolean isIncoming) {
        if (!device.isReady()) {
            ClientSingleton.toLog(TAG, "onPresentCall ignored — device not ready");
            return;
        }
        // While RINGING, a repeated onPresentCall runs the ring or active sequence again.
        if (state == State.ACTIVE) {
            ClientSingleton.toLog(TAG, "onPresentCall ignored — already ACTIVE");
            return;
        }
        ClientSingleton.toLog(TAG, "onPresentCall isIncoming=" + isIncoming);
        if(reader!=null)reader.resetDebounce();

        if (isIncoming) {
            // Incoming call: ring the headset
            doRing();
            state = State.RINGING;
        } else {
            // Outgoing call: skip ringing, go straight to active
            doActive();
            state = State.ACTIVE;
        }
    }
    @Override
    public synchronized void onConnect() {
        if (!device.isReady()) {
            ClientSingleton.toLog(TAG, "onConnect ignored — device not ready");
            return;
        }
        if (state == State.ACTIVE) {
            ClientSingleton.toLog(TAG, "onConnect — already ACTIVE, no-op");
            return;
        }
        if(reader!=null)reader.resetDebounce();
        ClientSingleton.toLog(TAG, "onConnect");
        doActive();
        state = State.ACTIVE;
    }
    @Override
    public synchronized void onMute(boolean muted) {
        if (!device.isReady()) {
            ClientSingleton.toLog(TAG, "onMute ignored — device not ready");
            return;
        }
        // Mute is only applied while ACTIVE. During RINGING neither the LED nor the audio
        // interface changes.
        if (state != State.ACTIVE) {
            ClientSingleton.toLog(TAG, "onMute ignored — not ACTIVE");
            return;
        }
        if(reader!=null)reader.resetDebounce();
        ClientSingleton.toLog(TAG, "onMute muted=" + muted);
        doMute(muted);
    }
    @Override
    public synchronized void onDisconnect() {
        if (!device.isReady()) {
            ClientSingleton.toLog(TAG, "onDisconnect ignored — device not ready");
            return;
        }
        // An IDLE no-op avoids repeating the hang-up sequence and closing twice.
        if (state == State.IDLE) {
            ClientSingleton.toLog(TAG, "onDisconnect — already IDLE, no-op");
            return;
        }
        ClientSingleton.toLog(TAG, "onDisconnect");
        doIdle();
        state = State.IDLE;
        // Disconnect closes the whole controller. Afterwards isReady() is false and every on* call
        // is ignored until open() is called again.
        close();
    }

    // ------------------------------------------------------------------
    // Internal sequences
    // ------------------------------------------------------------------

    private void doRing() {
        // Mute LED off while ringing
        write(device.col4(), PolyWiredReport.REPORT_MUTE, PolyWiredReport.MUTE_OFF, "MUTE_LED_OFF");
        // These sleeps run while the synchronized caller holds the lock. The 200 ms here, or the
        // 1.2 s in doIdle, holds back any other on* call for that long.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // The interrupt is swallowed and the ring write below still goes out.
            e.printStackTrace();
        }
        // Start ring tone on headset
        write(device.col4(), PolyWiredReport.REPORT_RING, PolyWiredReport.RING_ON, "RING_ON");
    }

    private void doActive() {
        // OFFHOOK reset then on
        write(device.col3(), PolyWiredReport.REPORT_OFF_HOOK, PolyWiredReport.OFF_HOOK_OFF, "OFF_HOOK_RESET");
        write(device.col3(), PolyWiredReport.REPORT_OFF_HOOK, PolyWiredReport.OFF_HOOK_ON, "OFF_HOOK_ON");
        // Stop ring tone
        write(device.col4(), PolyWiredReport.REPORT_RING, PolyWiredReport.RING_OFF, "RING_OFF");
    }

    private void doIdle() {
       write(device.col4(), PolyWiredReport.REPORT_RING, PolyWiredReport.RING_OFF, "RING_OFF");
    try{Thread.sleep(700);}catch(InterruptedException e){e.printStackTrace();}
       // Hang up: stop ring, reset offhook, clear mute LED
        write(device.col3(), PolyWiredReport.REPORT_OFF_HOOK, PolyWiredReport.OFF_HOOK_OFF, "OFF_HOOK_OFF");
        try{Thread.sleep(500);}catch(InterruptedException e){e.printStackTrace();}
        write(device.col4(), PolyWiredReport.REPORT_MUTE, PolyWiredReport.MUTE_OFF, "MUTE_LED_OFF");

    }

    private void doMute(boolean muted) {
        long now = System.currentTimeMillis();

        // Every call resets the window, so rapid presses with the same state keep extending it.
        // For example, such presses at 0 ms (sent), 200 ms (dropped, window moves to 200), 450 ms
        // (dropped, 250 ms gap) and 800 ms (sent, 350 ms gap). A differing state is always sent.
        if (muted == lastMuted && now - lastMuteOnMs < MUTE_ON_DEBOUNCE_MS) {
            ClientSingleton.toLog(TAG, "PRESS debounced ("
                    + (now - lastMuteOnMs) + "ms since last)");
            lastMuteOnMs = now;   // reset window on every debounced call
            return;
        }
        lastMuteOnMs = now;
        lastMuted = muted;
        write(device.col4(), PolyWiredReport.REPORT_MUTE, muted ? PolyWiredReport.MUTE_ON : PolyWiredReport.MUTE_OFF,
                muted ? "MUTE_LED_ON" : "MUTE_LED_OFF");
        // Audio mute follows regardless of whether the LED write succeeded.
        AudioMuteUtil.setMute(muted);   // mute the audio interface
    }

    /**
     * Writes an output report and logs the result.
     */
    private void write(HidDevice device,  byte reportId, byte[] payload, String label) {
        // The report ID goes separately, so the payload holds only the data bytes. A negative
        // return means the write failed.
        int written = device.write(payload, payload.length, reportId);

        if (written >= 0) {
            ClientSingleton.toLog(TAG, label
                    + " reportId=0x" + Integer.toHexString(reportId & 0xFF)
                    + " written=" + written);
        } else {
            // Write failed — log the actual return value
            ClientSingleton.toLog(TAG, label
                    + " FAILED reportId=0x" + Integer.toHexString(reportId & 0xFF)
                    + " result=" + written + " device.isClosed() "+device.isClosed());
        }
    }

}
