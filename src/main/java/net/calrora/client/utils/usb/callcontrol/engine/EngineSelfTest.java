package net.calrora.client.utils.usb.callcontrol.engine;

import java.util.List;

import net.calrora.client.utils.usb.callcontrol.nativehid.LibHid;

/**
 * Self-test for the JNI {@link TelephonyHeadset} engine without SIP: exercises hidcc and the
 * incoming→answer→mute→hangup state machine against a real headset. Run:
 * {@code java -cp … net.calrora.client.utils.usb.callcontrol.engine.EngineSelfTest}
 *
 * It plays an incoming call on the Poly Telephony collection and watches the listener callbacks;
 * press the call button to answer (state→ACTIVE), press mute, then press the call button again to
 * hang up (state→IDLE). Each press is reported; if no answer is seen before the timeout, a hint
 * is printed.
 */
public class EngineSelfTest {

    static final int TELEPHONY = 0x0B;
    static final int POLY_VID = 0x047F;

    public static void main(String[] a) throws Exception {
        if (!LibHid.ensureLoaded()) { System.out.println("hidcc not loaded: " + LibHid.getLoadError()); return; }
        LibHid.init();
        String path = null;
        // Only the first collection on the telephony page with the Poly vendor ID is used; other
        // vendors are ignored.
        for (LibHid.DeviceInfo d : LibHid.enumerate(TELEPHONY)) if (d.vendorId == POLY_VID) { path = d.path; break; }
        if (path == null) { System.out.println("no Poly telephony collection"); return; }
        long h = LibHid.open(path);
        // A zero handle means the open failed.
        if (h == 0) { System.out.println("open failed"); return; }

        TelephonyHeadset headset = new TelephonyHeadset(h);
        // Report button events; the ANSWER is triggered by the physical call key (headset path),
        // not by this app — so the test must be manual: press the call button when prompted.
        headset.setListener(new HeadsetCallListener() {
            // The test acts as the app here: each answer immediately calls callConnected(), which
            // moves state to ACTIVE and arms hang-up detection.
            public void onAnswer()            { System.out.println(">> [headset] ANSWER — app connects the call"); headset.callConnected(); }
            public void onHangup()            { System.out.println(">> [headset] HANGUP — app ends the call"); headset.callEnded(); }
            public void onMuteToggle(boolean m){ System.out.println(">> [headset] MUTE " + (m ? "ON" : "OFF") + " — app would " + (m ? "mute" : "unmute") + " the mic"); }
        });

        System.out.println("=== simulating an INCOMING call ===");
        System.out.println("1) headset should ring; 2) press the call button to ANSWER;");
        System.out.println("3) press mute a couple times; 4) press the call button to HANG UP.");
        headset.incomingCall();

        // Observe the headset's own state transitions driven by the button presses.
        boolean wasActive = false;
        // 40 s covers the whole manual sequence of ring, answer, mute and hang up.
        long until = System.currentTimeMillis() + 40000;
        CallState last = null;
        while (System.currentTimeMillis() < until) {
            CallState s = headset.state();
            if (s != last) { System.out.println("state: " + s); last = s; }
            if (s == CallState.ACTIVE) wasActive = true;
            // IDLE ends the loop only after ACTIVE has been seen, so a call that was never
            // answered runs until the timeout.
            if (wasActive && s == CallState.IDLE) break;   // answered then hung up — done
            Thread.sleep(100);
        }
        if (!wasActive) System.out.println("(timeout — no answer detected; check that the headset rang and the button routed to telephony)");

        // close() stops the reader and closes the handle, so it must run before LibHid.exit().
        headset.close();
        LibHid.exit();
        System.out.println("engine selftest done.");
    }

}
