package net.calrora.client.utils.usb;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;

import org.hid4java.HidDevice;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidDeviceInfoStructure;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sun.jna.WString;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/**
 * Headset call control over USB HID (hid4java): the telephony reports a headset sends reach the
 * call code as answer, mute and hang up.
 */
@ExtendWith(SignedInApp.class)
class UsbHidControllerTest {

    @Test
    void headsetButtonsAnswerMuteAndHangUpTheCall() throws Exception {
        UsbHidController controller = new UsbHidController();
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = "headset-1";
        info.vendor_id = 0x1395;
        info.product_string = new WString("USB Headset");
        HidDevice headset = new HidDevice(info, null, new HidServicesSpecification());
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();

        bob.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo line = AudioCaller.getIncomingCallLine();
        LineInfo bobLine = bob.getLines().get(0);

        // report 2, hook switch off-hook: answers the ringing call
        controller.hidDataReceived(new HidServicesEvent(headset, new byte[]{0x02, 0x01}));
        waitFor(() -> line.getState() == 3 && bobLine.getState() == 3);

        // mute button
        controller.hidDataReceived(new HidServicesEvent(headset, new byte[]{0x02, 0x07}));
        waitFor(alice::getMute);

        // hook switch back on-hook: hangs up on both sides
        controller.hidDataReceived(new HidServicesEvent(headset, new byte[]{0x02, 0x00}));
        waitFor(() -> line.getState() == 0 && bobLine.getState() == 0);
    }
}
