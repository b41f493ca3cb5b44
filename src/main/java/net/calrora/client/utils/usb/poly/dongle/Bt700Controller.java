package net.calrora.client.utils.usb.poly.dongle;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.ptr.IntByReference;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.usb.poly.AudioMuteUtil;
import net.calrora.client.utils.usb.poly.HeadsetController;
import net.calrora.client.utils.usb.poly.HeadsetListener;

import org.hid4java.HidServices;

/**
 * Controls the BT700 (or BT600) dongle.
 *
 * <h3>Usage</h3>
 * <pre>
 *   Bt700Controller ctrl = new Bt700Controller(hidServices);
 *   ctrl.setListener(listener); // must be called before open()
 *   ctrl.open();
 *   …
 *   ctrl.onPresentCall(true);   // incoming call → ring
 *   ctrl.onPresentCall(false);  // outgoing call → active
 *   ctrl.onConnect();           // remote answered → active
 *   ctrl.onMute(true);          // mute on
 *   ctrl.onDisconnect();        // call ended → idle + close
 * </pre>
 */
public final class Bt700Controller implements HeadsetController {

	private final String TAG = this.getClass().getSimpleName();

    private static final int DELAY_PRE_RING_MS = 400;
    private static final int DELAY_IDLE_MS     = 60;

    private enum State { IDLE, RINGING, ACTIVE }
    private enum Mute { ON, OFF }

    private final Mute             muteState = Mute.OFF;
    private final Bt700Device      device;
    /**
     * close() reads this while holding the monitor, and volatile keeps the latest transition
     * visible to any other reader.
     */
    private volatile State         state  = State.IDLE;
    private HeadsetListener        listener;
	private Bt700InputReader reader;

    public Bt700Controller(HidServices hidServices) {
        this.device = new Bt700Device(hidServices);
    }

    @Override
    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Opens the dongle HID collections and starts the input reader.
     * The {@link #setListener(HeadsetListener)} must be called first.
     *
     * @return {@code true} if the device was opened successfully and a listener is set.
     */
    @Override
    public boolean open() {
		// The result is false if the device failed to open or no listener is set. The reader
		// starts whenever a listener exists.
		boolean result = device.open();
		
        if (listener != null) {
			reader = new Bt700InputReader(device.col02hid(), device.col04(), listener);
            reader.start();
        } else {
        	ClientSingleton.toLog(TAG, "No listener set — headset button events will not be delivered");
			result = false;
        }
		
        ClientSingleton.toLog(TAG, "BT700 controller ready");
		return result;
    }

    /** Stops the reader thread (if running), resets a non-idle headset and closes all device handles. */
    @Override
    public synchronized void close() {
		try {
	        if (reader != null) {
	            // The reader is stopped first. A cleanup failure is only logged, and the finally
	            // block still releases the handles.
	            reader.stop();
	        }
			
            if (state != State.IDLE) {
                doIdle();
            }
        } catch (Exception e) {
        	ClientSingleton.toLog(TAG, "Error during close cleanup: " + e);
		} finally {
	        // This always runs, so the device handles are released even when doIdle throws.
	        device.close();
	        ClientSingleton.toLog(TAG, "BT700 controller closed");
		}
    }

    /** {@code true} if the device handles are valid and calls can be routed through it. */
    @Override
    public boolean isReady() {
        return device.isReady();
    }

    // =========================================================================
    // Call state transitions (synchronized to prevent concurrent HID writes)
    // =========================================================================

    /**
     * Signals the headset to present (ring or go active) a call.
     *
     * @param isIncoming {@code true} if the call is incoming and should ring the headset.
     *                   {@code false} for an outgoing call that goes straight to active.
     */
    @Override
    public synchronized void onPresentCall(boolean isIncoming) {
		if (!device.isReady()) {
			ClientSingleton.toLog(TAG, "onPresentCall ignored — device not ready");
			return;
		}
		// Ignoring the call while ACTIVE keeps a repeated present from re-ringing an established
		// call. From RINGING, false still goes straight to active.
		if (state == State.ACTIVE) {
			ClientSingleton.toLog(TAG, "onPresentCall ignored — already ACTIVE");
			return;
		}
		ClientSingleton.toLog(TAG, "onPresentCall isIncoming=" + isIncoming);
		if (isIncoming) {
			doRing();
			// The state advances after the reports regardless of write results, because write
			// failures are only logged.
			state = State.RINGING;
		} else {
			doActive();
			state = State.ACTIVE;
		}
	}

    /**
     * Signals that an outgoing call has been answered and should go to active state.
     */
    @Override
    public synchronized void onConnect() {
		if (!device.isReady()) {
			ClientSingleton.toLog(TAG, "onConnect ignored — device not ready");
			return;
		}
		// onConnect moves to ACTIVE from either IDLE or RINGING.
		if (state == State.ACTIVE) {
			ClientSingleton.toLog(TAG, "onConnect — already ACTIVE, no-op");
			return;
		}
		ClientSingleton.toLog(TAG, "onConnect");
		doActive();
		state = State.ACTIVE;
	}

    /**
     * Updates the mute LED on the dongle and mutes the microphone. Called by the call coordinator.
     */
    @Override
    public synchronized void onMute(boolean muted) {
		if (!device.isReady()) {
			ClientSingleton.toLog(TAG, "onMute ignored — device not ready");
			return;
		}
		ClientSingleton.toLog(TAG, "onMute muted=" + muted);
		doMute(muted);
	}

    /**
     * Signals that the call has ended. Un-mutes, returns the headset to silent idle
     * and closes the device.
     */
    @Override
    public synchronized void onDisconnect() {
        if (!device.isReady()) {
        	ClientSingleton.toLog(TAG, "onDisconnect ignored — device not ready");
            return;
        }
        if (state == State.IDLE) {
        	ClientSingleton.toLog(TAG, "onDisconnect — already IDLE, no-op");
            return;
        }
        // The monitor is re-entrant, so this nested synchronized call clears the LED and
        // microphone mute before idling.
        onMute(false); // clear mute
        ClientSingleton.toLog(TAG, "onDisconnect");
        doIdle();
        state = State.IDLE;
		// close() releases the device handles, so isReady() turns false and later calls are
		// ignored until open() runs again.
		this.close();
    }

    // =========================================================================
    // BT700 report sequences
    // =========================================================================

    private void doRing() {
        // Enter ring/alert mode
        shortReport(Bt700Report.REPORT_RING, Bt700Report.PAYLOAD_ON, "RING_ON");
        // The 400 ms delay below holds the monitor, so other call transitions wait until RING is
        // written.
        writeLong(Bt700Report.preRing(), "PRE_RING");
        sleep(DELAY_PRE_RING_MS);
        writeLong(Bt700Report.ring(), "RING");
    }

    private void doActive() {
        // Ignore the hook echo the dongle sends back for the answer report
        if (reader != null) {
            // This is armed before the ANSWER report, so the reader is already prepared when the
            // echo arrives.
            reader.suppressNextHookEcho();
        }
        // ANSWER report 0x24
        shortReport(Bt700Report.REPORT_ANSWER, Bt700Report.PAYLOAD_ON, "ANSWER");
        writeLong(Bt700Report.idle(), "IDLE_BEFORE_ACTIVE");
        // There is a 60 ms gap between the IDLE and ACTIVE_CALL reports, also taken while holding
        // the monitor.
        sleep(DELAY_IDLE_MS);
        writeLong(Bt700Report.activeCall(), "ACTIVE_CALL");
    }

    private void doIdle() {
        // Stop alerting and clear ring state
        shortReport(Bt700Report.REPORT_RING, Bt700Report.PAYLOAD_OFF, "RING_RESET");
        // Return to idle/ready state
        writeLong(Bt700Report.idle(), "IDLE");
        // Cleanup report 0x25
        shortReport(Bt700Report.REPORT_CLEANUP, Bt700Report.PAYLOAD_OFF, "CLEANUP");
    }

    private void doMute(boolean muted) {
        // 1. Update the mute LED on the dongle
        shortReport(Bt700Report.REPORT_MUTE,
                    muted ? Bt700Report.PAYLOAD_ON : Bt700Report.PAYLOAD_OFF,
                    muted ? "MUTE_LED_ON" : "MUTE_LED_OFF");
        // 2. Mute/unmute the microphone via Java Sound
        AudioMuteUtil.setMute(muted);
    }

    // =========================================================================
    // Low-level write helpers
    // =========================================================================

    /** Writes a full report to the COL02 collection through the Win32 {@code WriteFile} handle. */
    private void writeLong(byte[] report, String label) {
        IntByReference written = new IntByReference(0);
        // Reset first so a stale error from an earlier Win32 call is not read after WriteFile.
        Kernel32.INSTANCE.SetLastError(0);
        boolean ok = Kernel32.INSTANCE.WriteFile(
                device.col02(), report, report.length, written, null);
        int err = Kernel32.INSTANCE.GetLastError();
        // A write counts as successful only if WriteFile returned true and the last error is 0 or
        // 127. Any other last error is logged as a failure even when ok is true.
        if (ok && (err == 0 || err == 127 /* ERROR_PROC_NOT_FOUND */)) {
        	ClientSingleton.toLog(TAG, "COL02 " + label + " ok bytesWritten=" + written.getValue());
        } else {
        	ClientSingleton.toLog(TAG, "COL02 " + label + " FAILED ok=" + ok + " lastError=" + err);
        }
    }

    /**
     * Writes a short report (payload only, no report-ID byte) to COL04 using hidapi,
     * which prepends the {@code reportId} itself.
     */
    private void shortReport(byte reportId, byte[] payload, String label) {
			int written = device.col04().write(payload, payload.length, reportId);
			if (written >= 0) {
				ClientSingleton.toLog(TAG, "COL04 " + label + " reportId=0x" + Integer.toHexString(reportId & 0xFF)
						+ " written=" + written);
			} else {
				ClientSingleton.toLog(TAG, "COL04 " + label + " FAILED reportId=0x" + Integer.toHexString(reportId & 0xFF)
						+ " result=" + written);
			}
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller. The report sequence then continues
            // without the rest of the delay.
            Thread.currentThread().interrupt();
        }
    }
}
