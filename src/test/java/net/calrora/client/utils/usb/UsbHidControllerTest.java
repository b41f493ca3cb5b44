package net.calrora.client.utils.usb;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidDeviceInfoStructure;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sun.jna.WString;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.usb.planctronics_hub.PlantronicsREST;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/**
 * Headset call control over USB HID (hid4java): the telephony reports a headset sends reach the
 * call code as answer, mute and hang up. A Plantronics headset goes through the maker's Hub when the
 * Hub reports it, else through the Poly controller.
 */
@ExtendWith(SignedInApp.class)
class UsbHidControllerTest {

    /** The Plantronics Hub's device-info replies, with and without a headset it drives. */
    private static final String HUB_DEVICE = "{\"Result\":{\"ProductName\":\"Blackwire 5220\"},\"isError\":false}";
    private static final String HUB_NO_DEVICE = "{\"Err\":{\"Description\":\"There are no supported devices\"},\"isError\":true}";
    private static volatile String hubInfo = HUB_NO_DEVICE;
    private static final List<String> hubRequests = new CopyOnWriteArrayList<>();

    /**
     * The Hub is a local service of the headset maker that this machine lacks, at an address the code fixes: its
     * requests are answered in-process (no connection is made), Info with hubInfo, every other one with a session id.
     */
    @BeforeAll
    static void standInHub() {
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                hubRequests.add(url.getPath());
                String reply = url.getPath().endsWith("/Info") ? hubInfo : "{\"Result\":\"session-1\",\"isError\":false}";
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() { return 200; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)); }
                };
            }
        });
    }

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

    @Test
    void aHeadsetTheHubReportsGetsTheCallThroughTheHub() throws Exception {
        hubInfo = HUB_DEVICE;
        PlantronicsREST.doShowDeviceInfo();
        assertTrue(PlantronicsREST.hasActiveDevice);

        bob.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo line = AudioCaller.getIncomingCallLine();
        new UsbHidController().onPresentCall(true);
        assertTrue(hubRequests.contains("/Spokes/CallServices/IncomingCall"));

        PlantronicsREST.closeDevice();
        AudioCaller.dropCall(line);
        waitFor(() -> line.getState() == 0);
    }

    /**
     * Without a device at the Hub, an attached Poly (Plantronics) wired headset gets the Poly controller: it rings
     * the headset (report 0x25 to its collection 4) and its hook button (report 8 from collection 3) answers.
     */
    @Test
    void withoutAHubDeviceThePolyControllerDrivesThePlantronicsHeadset() throws Exception {
        hubInfo = HUB_NO_DEVICE;
        PolyCollection col3 = new PolyCollection("Col03", 0x0b), col4 = new PolyCollection("Col04", 0xffa0);
        HidServicesSpecification specification = new HidServicesSpecification();
        specification.setAutoStart(false);
        HidServices headsetOnly = new HidServices(specification) {
            @Override public List<HidDevice> getAttachedHidDevices() { return List.of(col3, col4); }
            @Override public void start() { }
            @Override public void scan() { }
        };
        Field services = HidManager.class.getDeclaredField("hidServices");
        services.setAccessible(true);
        services.set(null, headsetOnly);
        UsbHidController controller = new UsbHidController();
        controller.start();

        bob.makeCall("101");
        waitFor(() -> AudioCaller.getIncomingCallLine() != null);
        LineInfo line = AudioCaller.getIncomingCallLine();
        LineInfo bobLine = bob.getLines().get(0);
        controller.onPresentCall(true);
        assertTrue(col4.written.contains("25 01"));

        Thread.sleep(1100); // the reader drops presses in its first second
        col3.reports.add(new byte[]{0x08, 0x02});
        waitFor(() -> line.getState() == 3 && bobLine.getState() == 3);
        AudioCaller.dropCall(line);
        waitFor(() -> line.getState() == 0);
    }

    /** One HID collection of a Plantronics Blackwire wired headset: reports in, reports out, no device behind it. */
    private static class PolyCollection extends HidDevice {
        final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
        final List<String> written = new CopyOnWriteArrayList<>();
        private boolean open;

        PolyCollection(String collection, int usagePage) {
            super(info(collection, usagePage), null, new HidServicesSpecification());
        }

        private static HidDeviceInfoStructure info(String collection, int usagePage) {
            HidDeviceInfoStructure info = new HidDeviceInfoStructure();
            info.path = "\\\\?\\hid#vid_047f&pid_c056&mi_03&" + collection.toLowerCase();
            info.vendor_id = 0x047f;
            info.product_id = (short) 0xc056;
            info.usage_page = (short) usagePage;
            info.serial_number = new WString("A1B2C3");
            info.manufacturer_string = new WString("Plantronics");
            info.product_string = new WString("Plantronics Blackwire 5220 Series");
            return info;
        }

        @Override public boolean open() { return open = true; }
        @Override public boolean isClosed() { return !open; }
        @Override public void close() { open = false; }

        @Override
        public int read(byte[] data, int timeoutMillis) {
            try {
                byte[] report = reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                if (report == null) return 0;
                System.arraycopy(report, 0, data, 0, report.length);
                return report.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Override
        public int write(byte[] message, int packetLength, byte reportId) {
            written.add(String.format("%02x %02x", reportId, message[0]));
            return packetLength + 1;
        }
    }
}
