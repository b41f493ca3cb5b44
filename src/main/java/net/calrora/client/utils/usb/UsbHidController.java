package net.calrora.client.utils.usb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.headset.HeadsetBase;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.usb.planctronics_hub.PlantronicsREST;
import net.calrora.client.utils.usb.poly.HeadsetController;
import net.calrora.client.utils.usb.poly.HeadsetListener;
import net.calrora.client.utils.usb.poly.PolyDeviceDiscovery;
import net.calrora.client.utils.usb.vt_headset.VTHeadset;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidApi;

import smile.cti.client.LineInfo;

/**
 * Bridges call events and headset buttons through one of four backends, checked in a fixed order:
 * PlantronicsREST when hasActiveDevice is set, then polyHeadsetController, then VTHeadset when
 * ready, and last raw HID reports to canOpenHidDevices. onDisconnectCall, onPresentCall and onMute
 * use that order; onConnectedCall and hidDeviceDetached check some backends in a different order.
 */
public class UsbHidController extends HeadsetBase implements HidServicesListener {
    /**
     * Devices that passed the hidDeviceAttached filter and receive raw LED commands. Entries leave
     * on detach or after an "Incorrect function." write failure, and the list is cleared when the
     * scan thread ends.
     */
    private final ObservableList<HidDevice> canOpenHidDevices =
            FXCollections.observableArrayList();
    /**
     * Paths whose write failed with "Incorrect function.". Nothing here removes them, so such a
     * path stays excluded on every later attach for the life of this object.
     */
    private final Set<String> hidWriteUnsupportedPaths = new HashSet<>();
    private HidServices hidServices;
    private Thread scanThread;
    /**
     * Milliseconds between scan-loop passes, and also the blocking wait at the end of
     * startHidService.
     */
    private final int scanInterval = 2000;
    /**
     * Set when a call connects on the raw HID backend; dropCall ignores drops for 8000 ms after
     * it. A value of 0 disables that guard.
     */
    private long lastConnectedTime;
    /**
     * Only read by the 1500 ms mute debounce in jabraAction.
     */
    private long lastMutedTime;
    /**
     * Set by stopScan and read once per scan-loop pass, so the loop can take up to scanInterval to
     * notice.
     */
    private boolean down;
    private HeadsetController polyHeadsetController = null;
    /**
     * Keys are the full lowercase hex of a received report. The map stays empty until a device
     * matching isYealinkLinkProduct is added, and while it is empty no digits are sent.
     */
    private final Map<String, Character> yelinkDTMF = new HashMap<>();
    private final Map<String, String> yelinkNumbers = new HashMap<>();

    private final boolean IS_YEALINK_TEST = false;
    /**
     * These hex strings are compared against keyData, the lowercase hex of a received report,
     * never against raw bytes.
     */
    private final String YEALINK_CALLING_NUMBER_ENDS = "020000000200000002010000";
    private final String YEALINK_OFFHOOK = "0200000002010000";
    private final String YEALINK_OFFHOOK_MAC_PREFIX = "9b0100009b000000";
    private final String YEALINK_END_CALL = "0240000002000000";

    @Override
    public void start() {
        ClientSingleton.toLog(getClass().getSimpleName(), "create");
        PlantronicsREST.doShowDeviceInfo();

        // Makes hid4java log every HID read and write.
        HidApi.logTraffic = true;

        HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
        // Auto start is off so the listener and the first pass over attached devices are set up in
        // startHidService before hidServices.start().
        hidServicesSpecification.setAutoStart(false);
        hidServicesSpecification.setAutoDataRead(true);
        hidServicesSpecification.setDataReadInterval(500);
        // The library scans every 5000 ms, and the scan thread also calls scan() every 2000 ms
        // while no line is active.
        hidServicesSpecification.setScanInterval(5000);
        hidServices = HidManager.getHidServices(hidServicesSpecification);

        startService();
    }

    /**
     * This class registers as HidServicesListener only when canOpenHidDevices first reaches
     * exactly one entry. The one-element array lets the lambda remove itself, so registration
     * happens once. Until then no attach, detach or data events arrive.
     */
    private void startHidService() {
        final ListChangeListener<HidDevice>[] listChangeListeners = new ListChangeListener[1];
        listChangeListeners[0] = c -> {
            if (canOpenHidDevices.size() == 1) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Add HidServicesListener done.");
                hidServices.addHidServicesListener(this);
                canOpenHidDevices.removeListener(listChangeListeners[0]);
            }
        };
        canOpenHidDevices.addListener(listChangeListeners[0]);

        printAttachedDevices();

        hidServices.start();

        // The listener is not registered yet, so devices already plugged in are run through the
        // filter directly here.
        hidServices.getAttachedHidDevices().forEach(this::hidDeviceAttached);
        try {
            // Blocks the caller for scanInterval (2000 ms) before startService creates the scan
            // thread.
            Thread.sleep(scanInterval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    /**
     * Only one backend is shut down. For the REST and poly backends the scan thread keeps running,
     * because stopScan is called only in the raw HID branch.
     */
    @Override
    public void stop() {

        if (PlantronicsREST.hasActiveDevice) {
            PlantronicsREST.closeDevice();
        } else if (polyHeadsetController != null) {
            polyHeadsetController.close();
        } else {

            if (hidServices != null) {
                stopScan();
                onDisconnectCall();
                // On macOS, stop() blocks 1100 ms before returning. An interrupt during that wait
                // becomes a RuntimeException.
                if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                    try {
                        Thread.sleep(1100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }

    }

    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        HidDevice hidDevice = event.getHidDevice();
        hidDeviceAttached(hidDevice);
    }

    private void hidDeviceAttached(HidDevice hidDevice) {
        if (hidDevice == null || hidDevice.getProduct() == null) {
            return;
        }
        // Together, the first two clauses hold exactly when the usage page is 0xb, whatever the
        // usage value is. The rest rejects empty product names, names containing "mouse" or
        // "keyboard" in any case, a manufacturer containing "Microsoft", an empty serial number,
        // and one product name.
        if (
                (   (decode("0xb") == hidDevice.getUsagePage())
                        ||
                        (hidDevice.getUsage() == decode("0x5"))
                )
                &&
                (   (decode("0xb") == hidDevice.getUsagePage())
                        ||
                        (hidDevice.getUsage() != decode("0x5"))
                )
                &&

                !hidDevice.getProduct().isEmpty() &&
                !hidDevice.getProduct().toLowerCase().contains("mouse") &&
                !hidDevice.getProduct().toLowerCase().contains("keyboard") &&
                !hidDevice.getManufacturer().contains("Microsoft") &&
                (!hidDevice.getSerialNumber().isEmpty()) && !hidDevice.getProduct().contains("Yealink EHS40")
        ) {
            // A path that failed a write earlier is never re-added, even after it is plugged in
            // again.
            if (hidWriteUnsupportedPaths.contains(hidDevice.getPath())) {
                return;
            }
            addToCanConnectHid(hidDevice);
        }
    }

    /**
     * Integer.decode accepts the "0x" prefix, so "0xb" gives 11 and "0x47f" gives 1151.
     */
    private int decode(String s) {
        return Integer.decode(s);
    }

    /**
     * Synchronized with the other device methods. contains() relies on HidDevice equality. Devices
     * matching isPlantronicsPolyProduct are never added to the list here; they only trigger a REST
     * device-info query 20 ms later, and only when no listed device has the same product id and
     * serial. When the hub reports no active device, the Poly controller is created.
     */
    private synchronized void addToCanConnectHid(HidDevice hidDevice) {
        ClientSingleton.toLog(getClass().getSimpleName(), "try to add hidDevice: " + hidDevice + "  " + hidDevice.isClosed());
        if ( !canOpenHidDevices.contains(hidDevice)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "add hid p device isPlantronicsPolyProduct : " + isPlantronicsPolyProduct(hidDevice));
            if (isPlantronicsPolyProduct(hidDevice)) {
                Optional<HidDevice> optionalHidDevice = canOpenHidDevices.stream().filter(hidDevice1 -> (hidDevice1.getProductId() == hidDevice.getProductId() && hidDevice1.getSerialNumber().equals(hidDevice.getSerialNumber()))).findAny();

                if (optionalHidDevice.isEmpty()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "try to add hid poly device : " + hidDevice);

                    TimerExecutor.getInstance().setMyAction(
                            () -> {
                                PlantronicsREST.doShowDeviceInfo();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    //ignored
                                }
                                if (!PlantronicsREST.hasActiveDevice){
                                    createPolyController();
                                }
                            }).startWithDelay(20);

                }
            } else if (isCustomBTRelease(hidDevice)) {
                // The custom device goes into the list only if VTHeadset cannot be made ready.
                // When VTHeadset is ready, stopScan ends the scan loop, which then stops
                // hidServices and clears the list.
                if(!VTHeadset.getInstance().isReady()){
                    try {
                        VTHeadset.getInstance().init();
                    } catch (UnsatisfiedLinkError | Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error on vt init : " + e.getMessage());
                    }
                }

                if(!VTHeadset.getInstance().isReady()){
                    canOpenHidDevices.add(hidDevice);
                }else{
                    stopScan();
                }
            } else {
                // Adding the first device here can fire the one-time listener registration set up
                // in startHidService.
                canOpenHidDevices.add(hidDevice);
                if (isYealinkLinkProduct(hidDevice)) {
                    initYelinkDTMF();
                }

                ClientSingleton.toLog(getClass().getSimpleName(),
                        "add hid hash=" + hidDevice.hashCode()
                                + " device  =" + hidDevice
                                + " hidDevice.isClosed() : " + hidDevice.isClosed());

            }


        }


    }

    /**
     * Discovers the controller over the same hidServices instance. A null result leaves the other
     * backends in charge.
     */
    private void createPolyController() {
        final PolyDeviceDiscovery deviceDiscovery = new PolyDeviceDiscovery(hidServices);
        polyHeadsetController = deviceDiscovery.discover();

        ClientSingleton.toLog(getClass().getSimpleName(), "add hid p polyHeadsetController : " + polyHeadsetController);
        if (polyHeadsetController != null) {
            polyHeadsetController.setListener(new HeadsetListener() {

                @Override
                public void onHookButton() {
                    //check if ringing
                    LineInfo ringingLine = AudioCaller.getActiveLine();
                    // Line state 2 counts as ringing here; any other state, including a null line,
                    // takes the hang-up path.
                    if (ringingLine != null && ringingLine.getState() == 2) {
                        AudioCaller.answerCall(ringingLine);
                    } else {
                        //hang up call
                        polyHeadsetController.onDisconnect();
                        try {
                            // The device is told to disconnect 500 ms before the line is dropped.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AudioCaller.dropCall(ringingLine);
                    }
                }

                @Override
                public void onHookButton(boolean ringing) {
                    LineInfo relevantCall = AudioCaller.getActiveLine();
                    if (relevantCall != null) {
                        if (ringing) {
                            AudioCaller.answerCall(relevantCall);
                        } else {
                            AudioCaller.dropCall(relevantCall);
                        }
                    }
                }

                @Override
                public void onMuteButton(boolean mute) {
                    // The mute flag reported by the device is ignored; AudioCaller.setMute is
                    // called either way.
                    AudioCaller.setMute();
                }

            });
        }
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        HidDevice hidDevice = event.getHidDevice();
        ClientSingleton.toLog(getClass().getSimpleName(), "hidDeviceDetached " + hidDevice);
        // Only devices that are in canOpenHidDevices are handled. Here the custom VT device is
        // checked before polyHeadsetController, unlike the order in onPresentCall.
        if (canOpenHidDevices.remove(hidDevice)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "PlantronicsREST.hasActiveDevice : " + PlantronicsREST.hasActiveDevice);
            if (PlantronicsREST.hasActiveDevice) {
                ClientSingleton.toLog(getClass().getSimpleName(), "PlantronicsREST noneMatch : " + canOpenHidDevices.stream().noneMatch(device -> isPlantronicsPolyProduct(hidDevice)));
                if ((canOpenHidDevices.stream().noneMatch(device -> isPlantronicsPolyProduct(hidDevice)))) {

                    PlantronicsREST.closeDevice();
                    PlantronicsREST.hasActiveDevice = false;
                }
            } else if (isCustomBTRelease(hidDevice)){
                VTHeadset.getInstance().onExit();
            }  else if (polyHeadsetController != null) {
                polyHeadsetController.close();
                polyHeadsetController = null;
            } else {
                closeHidDevice(hidDevice);
            }
        }
    }

    @Override
    public void hidFailure(HidServicesEvent event) {
        ClientSingleton.toLog(getClass().getSimpleName(), "hidFailure HidDevice " + event.getHidDevice() + " error : " + (event.getHidDevice()).getLastErrorMessage());
    }

    @Override
    public void onDisconnectCall() {
        if (PlantronicsREST.hasActiveDevice){

            // Mute is cleared on the device before the call is terminated and the device closed.
            ClientSingleton.getInstance()
                    .getClientConnector()
                    .ifPresent(clientConnector -> {
                        if (clientConnector.getMute()){
                            PlantronicsREST.onMute(false);
                        }
                    });

            PlantronicsREST.onTerminateCall();
            PlantronicsREST.closeDevice();

        }else if (polyHeadsetController != null) {
            //end call
            polyHeadsetController.onDisconnect();
        }else if (VTHeadset.getInstance().isReady()){
            VTHeadset.getInstance().onDisconnectCall();
        } else {
            // Resets the connect guard so the next dropCall is not suppressed.
            lastConnectedTime = 0;
            for (HidDevice hidDevice : canOpenHidDevices
            ) {

                byte[] command = new byte[3];
                command[0] = 0x00;
                command[1] = 0x00;
                command[2] = 0x00;
                sendLEDCommand(hidDevice, LED_COMMAND.DISCONNECT, command);
                // Each close runs 100 ms later on the timer, after the DISCONNECT write made just
                // above.
                TimerExecutor.getInstance().setMyAction(() -> {
                    closeHidDevice(hidDevice);
                }).startWithDelay(100);
            }
        }
    }

    @Override
    public void onPresentCall(boolean incoming) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onPresentCall openedDevices.size() ="+canOpenHidDevices.size()
                +" PlantronicsREST.hasActiveDevice="+PlantronicsREST.hasActiveDevice
                + " polyHeadsetController="+polyHeadsetController
                + " VTHeadset.getInstance().isReady()="+VTHeadset.getInstance().isReady()
        );
        if(PlantronicsREST.hasActiveDevice){
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                if (PlantronicsREST.openDevice()){
                    // Spaces become %20 because the line text goes to the REST call as URL text.
                    // For example, "Line 1" becomes "Line%201".
                    PlantronicsREST.onPresentCall(
                            incoming,
                            lineInfo.toString().replace(" ", "%20"));
                }
            }
        } else if (polyHeadsetController != null) {
            if(polyHeadsetController.open()){
                polyHeadsetController.onPresentCall(incoming);
            }

        } else if(VTHeadset.getInstance().isReady()){
            // A false result re-registers the listener and runs start() again, which builds a new
            // HidServices instance.
            if(!VTHeadset.getInstance().onPresentCall(incoming)){ //войдем только если не было связи
                ClientSingleton.toLog(getClass().getSimpleName(), "new start");
                hidServices.addHidServicesListener(this);
                start();
            }

        }
        else {
            // Locks on the list while iterating by index from the end. Closed devices are reopened
            // first. Commands go only to devices that are open afterwards, and only for incoming
            // calls; outgoing calls send nothing.
            synchronized (canOpenHidDevices) {

                for (int i = canOpenHidDevices.size() - 1; i >= 0; i--) {

                    HidDevice hidDevice = canOpenHidDevices.get(i);
                    {
                        if (hidDevice.isClosed()) {
                            hidDevice.open();
                        }

                        if ((!hidDevice.isClosed())) {
                            if (incoming) {

                                if (isJabraProDuoProduct(hidDevice)) {
                                    ClientSingleton.toLog(getClass().getSimpleName(), "send lock. hid device : " + hidDevice);
                                    byte[] command = new byte[3];
                                    command[0] = 0x04;
                                    command[1] = 0x00;
                                    command[2] = 0x00;

                                    // Devices matching isJabraProDuoProduct get a 3-byte RING of
                                    // 0x04 first, then the ordinary 2-byte ring 500 ms later,
                                    // whose first byte is also 0x04.
                                    sendLEDCommand(hidDevice, LED_COMMAND.RING, command);
                                    TimerExecutor.getInstance().setMyAction(() -> {
                                        sendLEDCommand(hidDevice, true);
                                    }).startWithDelay(500);
                                } else {
                                    sendLEDCommand(hidDevice, true);
                                }
                            }
                        } else {
                            ClientSingleton.toLog(getClass().getSimpleName(), "hid device : " + hidDevice + " is closed");
                        }
                    }

                }
            }

        }
    }



    @Override


    public void onConnectedCall() {
        ClientSingleton.toLog(getClass().getSimpleName(),"onConnectedCall bt700Controller =" + (polyHeadsetController != null));

        // Any exception is logged and swallowed. lastConnectedTime is set only if at least one
        // listed device is open, and that starts the 8000 ms drop guard.
        try {

            if (polyHeadsetController != null) {
                //start call
                polyHeadsetController.onConnect();
            } else if(VTHeadset.getInstance().isReady()){
                VTHeadset.getInstance().onConnectedCall();

            } else if (!PlantronicsREST.hasActiveDevice) {
                canOpenHidDevices.forEach(hidDevice -> {
                    try {

                        if ((!hidDevice.isClosed())) {
                            lastConnectedTime = System.currentTimeMillis();
                            sendLEDCommand(hidDevice, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                LineInfo line = AudioCaller.getActiveLine();
                PlantronicsREST.onConnectCall(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 2-byte report with only the first byte set. For example, 0 | 0x4 is 0x04 for ring
     * and 0 | 0x1 is 0x01 for off-hook. Custom devices with report id 5 use 0x2 for off-hook
     * instead of 0x1.
     */
    private void sendLEDCommand(HidDevice hidDevice, boolean isRing) {
        final byte[] command = new byte[2];

        LED_COMMAND button;
        if (isRing) {
            button = LED_COMMAND.RING;
        } else {
            button = LED_COMMAND.OFF_HOOK;
        }
        if(isRing) {
            if ( isCustomBTRelease(hidDevice)){
                command[0] = 0x4;
            }else if (isJabraProDuoProduct(hidDevice)) {
                command[0] = (byte) (command[0] | (byte) 0x4);
            } else if (isJabraProProduct(hidDevice)) {
                command[0] = 0x18;
            } else if (isJabraLinkProduct(hidDevice)){
                command[0] = 0x18;
            } else {
                command[0] = (byte) (command[0] | (byte) 0x4);
            }
        }else {
            if (isCustomBTRelease(hidDevice)) {
                if (getReportID(hidDevice) == 0x5) {
                    command[0] = 0x2;
                } else {
                    command[0] = 0x1;
                }
            }else if (isJabraProduct(hidDevice)) {
                command[0] = (byte) 0x1;
            } else if (isYealinkLinkProduct(hidDevice)) {
                command[0] = (byte) (command[0] | (byte) 0x1);
            } else {
                command[0] = (byte) (command[0] | (byte) 0x1);
            }
        }
        sendLEDCommand(hidDevice, button, command);
    }

    /**
     * Only passed into the log line in sendLEDCommand. The bytes in the buffer alone decide what
     * the device does.
     */
    private enum LED_COMMAND {
        RING, OFF_HOOK, MUTE, UNMUTE, HOLD, RESUME, DISCONNECT;
    }

    @Override

    public void onMute(boolean isMute) {

        // line states 1 and 2 keep the headset mute state unchanged
        LineInfo localActiveLine = AudioCaller.getActiveLine();
        // A null active line falls through and updates the headset.
        if (localActiveLine != null && (localActiveLine.getState() == 1 || localActiveLine.getState() == 2)) {
            return;
        }

        if (PlantronicsREST.hasActiveDevice) {
            PlantronicsREST.onMute(isMute);
        } else if (polyHeadsetController != null) {
            polyHeadsetController.onMute(isMute);
        }else if(VTHeadset.getInstance().isReady()){
            VTHeadset.getInstance().onMute(isMute);
        } else {
            canOpenHidDevices.forEach(hidDevice -> onMute(hidDevice, isMute));
        }
    }

    /**
     * Uses a 64-byte report with only the first byte set. Mute for devices matching
     * isJabraProDuoProduct and for the default branch is 0x1 | 0x2 | 0x10 = 0x13, and for
     * isYealinkLinkProduct it is 0x03. For unmute, isJabraProProduct is checked before
     * isJabraLinkProduct, so a name matching both gets 0x1, not 0x17.
     */
    public void onMute(HidDevice hidDevice, boolean isMute) {
        final LED_COMMAND button = isMute ? LED_COMMAND.MUTE : LED_COMMAND.UNMUTE;
        byte[] command = new byte[0x40];
        if (isMute) {
            if (isCustomBTRelease(hidDevice)) {
                if (getReportID(hidDevice) == 0x5) {
                    command[0] = 0x12;
                } else {
                    command[0] = 0x3;
                }
            } else if (isJabraProduct(hidDevice)) {
                if(isJabraProDuoProduct(hidDevice)){
                    command[0] = (byte) (command[0] | (byte) 0x1);
                    command[0] = (byte) (command[0] | (byte) 0x2);

                    command[0] = (byte) (command[0] | (byte) 0x10);
                }else {
                    command[0] = 0x27;
                }
            } else if (isYealinkLinkProduct(hidDevice)) {
                command[0] = (byte) (command[0] | (byte) 0x1);

                command[0] = (byte) (command[0] | (byte) 0x2);

            } else {
                command[0] = (byte) (command[0] | (byte) 0x1);

                command[0] = (byte) (command[0] | (byte) 0x2);

                command[0] = (byte) (command[0] | (byte) 0x10);
            }

        }else {
            if (isCustomBTRelease(hidDevice)) {
                if (getReportID(hidDevice) == 0x5) {
                    command[0] = 0x2;
                } else {
                    command[0] = 0x1;
                }
            } else if (isJabraProProduct(hidDevice)) {
                command[0] = 0x1;
            } else if (isJabraLinkProduct(hidDevice)){
                command[0] = 0x17;
            } else {
                command[0] = (byte) (command[0] | (byte) 0x1);
            }
        }
        sendLEDCommand(hidDevice, button, command);
    }

    @Override
    public void onHold(boolean isHold) {
        // Only devices matching isYealinkLinkProduct react. Hold sends 0x08 and resume sends 0x01
        // in a 64-byte report.
        canOpenHidDevices.forEach(hidDevice -> onHold(hidDevice,isHold));
    }

    private void onHold(HidDevice hidDevice, boolean isHold) {
        if (isYealinkLinkProduct(hidDevice)) {
            if (!hidDevice.isClosed() && hidDevice.getProduct() != null && !hidDevice.getProduct().startsWith("Yealink BT")) {//Yealink BT not support hold
                final LED_COMMAND button = isHold ? LED_COMMAND.HOLD : LED_COMMAND.RESUME;
                byte[] command = new byte[0x40];
                if (isHold) {
                    command[0] = (byte) (command[0] | (byte) 0x8);

                } else {
                    command[0] = (byte) (command[0] | (byte) 0x1);

                }
                sendLEDCommand(hidDevice, button, command);
            }
        }
    }

    /**
     * The report id is 5 for custom devices with product id 0x52 or 0x44, and 2 otherwise. The
     * length passed to HidApi.write is 2 on macOS and 16 elsewhere, whatever the buffer size (2, 3
     * or 64 bytes). A closed device is skipped after logging.
     */
    private synchronized void sendLEDCommand(HidDevice hidDevice, LED_COMMAND command, byte[] commands) {
        byte reportId = getReportID(hidDevice);
        ClientSingleton.toLog(getClass().getSimpleName(), "sendLEDComment reportId = " + reportId + " command = " + command);
        printBytes(commands[0]);
            if (!hidDevice.isClosed()) {
                int sent = hidDevice.write(commands, ClientUtil.getOS() == ClientUtil.OS.MAC ? 0x2 : 0x10, reportId);

                if (sent == -1) {
                    String error = hidDevice.getLastErrorMessage();
                    ClientSingleton.toLog(getClass().getSimpleName(), "sendLEDRing HidApi.write getLastErrorMessage : " + error);
                    // Matched exactly, including case and the trailing period. Only this error
                    // excludes the path; the device is removed and closed 50 ms later on the
                    // timer.
                    if ("Incorrect function.".equals(error)) {
                        hidWriteUnsupportedPaths.add(hidDevice.getPath());
                        TimerExecutor.getInstance().setMyAction(() -> {
                            if (canOpenHidDevices.remove(hidDevice)) {
                                closeHidDevice(hidDevice);
                                ClientSingleton.toLog(getClass().getSimpleName(), "Removed unsupported HID device after write failure: " + hidDevice.getProduct());
                            }
                        }).startWithDelay(50);
                    }
                } else {

                    ClientSingleton.toLog(getClass().getSimpleName(), "sendLEDRing HidApi.write sent : " + sent);
                }
            }
        }

    /**
     * Tolerates null and repeated calls.
     */
    private synchronized void closeHidDevice(HidDevice hidDevice) {
        if (hidDevice != null && !hidDevice.isClosed()) {
            hidDevice.close();
        }
    }

    @Override
    public void hidDataReceived(HidServicesEvent event) {//mac : 9b0100009b000000 - if offhook with yealink device
        dataReceived(event);
    }


    /**
     * Raw reports are ignored entirely while the poly controller or VTHeadset is active.
     */
    private synchronized void dataReceived(HidServicesEvent event) {
        if(polyHeadsetController == null && !VTHeadset.getInstance().isReady()) {
            HidDevice hidDevice = event.getHidDevice();
            byte[] dataReceived = event.getDataReceived();
            StringBuilder keyData = new StringBuilder();
            if (ClientUtil.getOS() == ClientUtil.OS.MAC) if (isYealinkLinkProduct(hidDevice)) {
                for (byte byteChar : dataReceived) {
                    keyData.append(String.format("%02x", byteChar));
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "hidDataReceived 1 keyData=" + keyData + " dataReceived[0]=" + dataReceived[0] + " " + keyData.toString().contains(YEALINK_OFFHOOK));
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "hidDataReceived 2 keyData=" + keyData + " dataReceived[0]=" + dataReceived[0]);

            // keyData is filled only on macOS for devices matching isYealinkLinkProduct, so the
            // prefix test can only pass there. Elsewhere, a non-custom device needs report byte 0
            // to equal 0x2.
            if (!isCustomBTRelease(hidDevice) && dataReceived[0] != 0x2 && !keyData.toString().startsWith(YEALINK_OFFHOOK_MAC_PREFIX)) {
                return;
            }

            // Buttons are ignored while more than one line is working, so a press cannot answer or
            // drop the wrong call.
            if (AudioCaller.getWorkingLinesCount() > 1) {
                return;
            }

            // Two lowercase hex digits per byte; a negative byte prints unsigned. For example,
            // {0x02, (byte) 0xff} gives "02ff".
            keyData = new StringBuilder();
            for (byte byteChar : dataReceived) {
                keyData.append(String.format("%02x", byteChar));
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "hidDataReceived  dataReceived.length=" + dataReceived.length + " hidDevice=" + hidDevice.getProduct() + " report Id = " + dataReceived[0] + " from " + keyData);


            StringBuilder firstByte = new StringBuilder();
            printBytes(dataReceived[1]);
            // Bits of byte 1 are listed least significant first. For example, 0x07 gives "1 1 1 0
            // 0 0 0 0 ". This and everything below read dataReceived[1], so reports must be at
            // least two bytes long.
            for (int i = 0; i < 8; i++) {
                firstByte.append(getBit(dataReceived[1], i) ? "1 " : "0 ");
            }
            // A non-null incoming line means buttons answer. Otherwise they drop, mute or hold.
            LineInfo lineInfo = AudioCaller.getIncomingCallLine();//get incoming call

            ClientSingleton.toLog(getClass().getSimpleName(), " getIncomingCallLine=" + lineInfo + " isCustomRelease(hidDevice)=" + isCustomBTRelease(hidDevice) + " isJabraProduct(hidDevice)=" + isJabraProduct(hidDevice) + " isYealinkLinkProduct(hidDevice)=" + isYealinkLinkProduct(hidDevice) + " dataReceived[1]=" + dataReceived[1]);


            // handle Yealink
            if (isYealinkLinkProduct(hidDevice)) {
                // The handler checks run in this order: isYealinkLinkProduct, then
                // isCustomBTRelease, then isJabraProduct, then the generic handler.
                yealinkAction(hidDevice, dataReceived, keyData, lineInfo);
            }//handle custom BT release
            else if (isCustomBTRelease(hidDevice)) {
                customBTAction(hidDevice, dataReceived, lineInfo);
            } else if (isJabraProduct(hidDevice)) {
                //jabra
                jabraAction(hidDevice, dataReceived, keyData, lineInfo);

            } else {
                // polycom, jabra, plantronics
                usbHidAction(hidDevice, dataReceived, keyData, firstByte, lineInfo);
            }
        }
    }

    private void usbHidAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, StringBuilder firstByte, LineInfo lineInfo) {
        if (dataReceived[0] != 0x2) {
            ClientSingleton.toLog(getClass().getSimpleName(), " command =" + keyData + " rejected");
            return;
        }
        if (lineInfo != null) { //incoming call
            // Bit 0 of byte 1 answers.
            if (getBit(dataReceived[1], 0)) {
                answerCall(lineInfo);
            }
        } else {
            // Bits 0 to 2 set, or a value of exactly 0x5, toggle mute. Bits 0 and 1 set with bit 2
            // clear do nothing.
            if (firstByte.toString().startsWith("1 1 1") || dataReceived[1] == 0x5) {

                setMute(hidDevice);
            } else if (firstByte.toString().startsWith("1 1")) {

            } else {
                lineInfo = AudioCaller.getActiveLine();
                // && binds tighter than ||, so a byte 1 of zero ("0 0 0 0 0 0 0 0") drops the
                // active line for any product. A pattern starting "1 0 0", such as 0x01 or 0x09,
                // never drops through the name clause.
                if (lineInfo != null && (dataReceived[0] == 0x2 && !
                        firstByte.toString().startsWith("1 0 0")
                        && hidDevice.getProduct() != null && !"Jabra Evolve 65".equals(hidDevice.getProduct())
                        && hidDevice.getProduct().startsWith("Jabra") &&
                        !firstByte.toString().startsWith("0 0 0 1 0 0 0 0") && !firstByte.toString().startsWith("1 0 1 0 0 0 0 0") || firstByte.toString().startsWith("0 0 0 0 0 0 0 0"))) {
                    dropCall(lineInfo);
                }
            }
        }
    }

    private void jabraAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), " getIncomingCallLine =" + lineInfo + " isJabraProProduct(hidDevice)=" + isJabraProProduct(hidDevice) + " dataReceived[1]=" + dataReceived[1]);


        if (lineInfo != null) {
            // isJabraEngageProduct also matches "Jabra PRO" names, so its 0x16 check comes before
            // the other product checks.
            if (isJabraEngageProduct(hidDevice) && dataReceived[1] == 0x16) {
                answerCall(lineInfo);
            } else if (isJabraProDuoProduct(hidDevice) && dataReceived[1] == 0x03) {//for jabra pro duo
                answerCall(lineInfo);
            } else if (isJabraProProduct(hidDevice) && dataReceived[1] == 0x8) {//for jabra pro 935
                answerCall(lineInfo);
            } else if (dataReceived[1] == 0x1 || dataReceived[1] == 0x05) {//jabra link BT
                answerCall(lineInfo);
            }
        } else {
            if (isJabraProProduct(hidDevice)) {
                //jabra pro 935
                if (dataReceived[1] == 0x0A || dataReceived[1] == 0x2 || dataReceived[1] == 0x6) {
                    lineInfo = AudioCaller.getActiveLine();
                    dropCall(lineInfo);
                } else if (dataReceived[1] == 0x1b) {
                    setMute(hidDevice);
                }
                // Reached only for names containing "Jabra PRO". A device matched by product id
                // 0x1037 alone does not get these mute codes.
                if (isJabraProDuoProduct(hidDevice)) {
                    if (dataReceived[1] == 0x0B || dataReceived[1] == 0xF) {
                        setMute(hidDevice);
                    }
                }


            } else if (isJabraEvolveProduct(hidDevice)) {
                if (dataReceived[1] == 0x2) {
                    lineInfo = AudioCaller.getActiveLine();
                    dropCall(lineInfo);
                } else if (dataReceived[1] == 0x7 && System.currentTimeMillis() - lastMutedTime > 1500) {
                    setMute(hidDevice);
                }
            } else if (dataReceived[1] == 0x6) {
                lineInfo = AudioCaller.getActiveLine();
                dropCall(lineInfo);
            } else if (keyData.toString().contains("020f")) {
                setMute(hidDevice);
            }
        }
    }

    private void customBTAction(HidDevice hidDevice, byte[] dataReceived, LineInfo lineInfo) {
        if (lineInfo != null) {
            if (dataReceived[1] == 0x1) {
                answerCall(lineInfo);
            }
        } else {
            // Byte 5 is read only when the report has at least 8 bytes.
            if ((dataReceived[1] == 0x0 || (dataReceived.length >= 8 && dataReceived[5] == 0x0))) {
                lineInfo = AudioCaller.getActiveLine();
                dropCall(lineInfo);
            } else if (dataReceived[1] == 0x5 || dataReceived[1] == 0x15 || (getReportID(hidDevice) == 0x5 && dataReceived[1] == 0x1)) {
                setMute(hidDevice);
            }
        }
    }

    private void yealinkAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, LineInfo lineInfo) {
        if (lineInfo != null) {
            if (dataReceived[1] == 0x2 || keyData.toString().startsWith(YEALINK_OFFHOOK) || keyData.toString().startsWith(YEALINK_OFFHOOK_MAC_PREFIX)) {
                answerCall(lineInfo);
            } else if (YEALINK_END_CALL.contentEquals(keyData)) {
                dropCall(lineInfo);
            }
        } else {

            lineInfo = AudioCaller.getActiveLine();
            // The digit lookup needs an exact match of the whole report hex, and it runs before
            // the drop and mute checks.
            if (!yelinkDTMF.isEmpty() && yelinkDTMF.containsKey(keyData.toString())) {
                char numberChar = yelinkDTMF.get(keyData.toString());
                ClientSingleton.getInstance()
                        .getClientConnector()
                        .ifPresent(clientConnector -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "send digit : " + numberChar);
                            clientConnector.sendDigit(numberChar);
                        });

            } else if ((dataReceived[1] == 0x0 || (dataReceived.length >= 8 && dataReceived[5] == 0x0)) || YEALINK_END_CALL.contentEquals(keyData.toString())) {
                dropCall(lineInfo);
            } else if (dataReceived[1] == 0x9) {
                // Hold toggling needs the line to have been connected for more than 5000 ms.
                if (lineInfo != null && System.currentTimeMillis() - lineInfo.getConnectionStartTimestamp() > 5000) {
                    setHold(lineInfo);
                }
            } else if (dataReceived[1] == 0x5 || dataReceived[1] == 0x15 || (getReportID(hidDevice) == 0x5 && dataReceived[1] == 0x1)) {
                setMute(hidDevice);
            }
        }
    }

    public void answerCall(LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), " AudioCaller.answerCall");
        AudioCaller.answerCall(lineInfo);
    }


    public void dropCall(LineInfo lineInfo) {
        // Requires a client connector; Optional.get throws NoSuchElementException when none is
        // present.
        Map<String, Object> localProperties = ClientSingleton.getInstance()
                .getClientConnector()
                .get()
                .getProperties();
        ClientSingleton.toLog(getClass().getSimpleName(), "dropCall lineInfo = " + lineInfo + " localProperties.get(Constants.IGNORE_END_CALL)=" + localProperties.get(Constants.IGNORE_END_CALL));
        if (localProperties.get(Constants.IGNORE_END_CALL) != null && (Boolean) localProperties.get(Constants.IGNORE_END_CALL)) {
            return;
        }
        if (lastConnectedTime != 0) {// ignore drop requests shortly after the call was connected
            long connectedDelta = System.currentTimeMillis() - lastConnectedTime;
            ClientSingleton.toLog(getClass().getSimpleName(), "dropCall delta=" + connectedDelta + " ms");
            // For example, with a connect at t, a drop at t+3000 ms is ignored, while one at
            // t+9000 ms goes through and resets the guard.
            if (connectedDelta < 8000) {
                return;
            }
        }
        ClientSingleton.toLog(getClass().getSimpleName(), " AudioCaller.dropCall ");
        lastConnectedTime = 0;
        AudioCaller.dropCall(lineInfo);
    }

    public void setMute(HidDevice hidDevice) {
        ClientSingleton.toLog(getClass().getSimpleName(), " AudioCaller.mute");
        // Feeds the 1500 ms mute debounce. The device argument is not used.
        lastMutedTime = System.currentTimeMillis();
        AudioCaller.setMute();
    }

    private void setHold(LineInfo lineInfo) {
        if (lineInfo != null) {
            // State 3 is put on hold and state 4 is resumed by making it the active line; other
            // states are left alone.
            if (lineInfo.getState() == 3) {
                ClientSingleton.toLog(getClass().getSimpleName(), " AudioCaller.hold");
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.holdCall(lineInfo));
            } else if (lineInfo.getState() == 4) {
                ClientSingleton.toLog(getClass().getSimpleName(), " AudioCaller.resume");
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.setActiveLine(lineInfo));
            }
        }
    }

    private boolean getBit(byte byteSeq, int pos) {
        // The arithmetic shift sign-extends, but & 1 still yields the requested bit for positions
        // 0 to 7. For example, (byte) 0x85 at position 7 gives -1 & 1 = 1.
        int bit = byteSeq >> pos;
        return 1 == (bit & 1);
    }

    private void printBytes(byte byteS) {
        StringBuilder keyData = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            keyData.append(getBit(byteS, i) ? "1 " : "0 ");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "byte info =" + keyData);
    }

    private boolean isCustomBTRelease(HidDevice hidDevice) {

        // The cast to short leaves every value used here unchanged, since all of them are below
        // 0x8000.
        return (hidDevice.getVendorId() == (short) decode("0x340b"));
    }

    private byte getReportID(HidDevice hidDevice) {
        return isCustomBTRelease(hidDevice)
                && (hidDevice.getProductId() == (short) decode("0x52") || hidDevice.getProductId() == (short) decode("0x44"))
                ? (byte) 0x5 : 0x2;

    }

    private boolean isYealinkLinkProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getVendorId() == (short) decode("0x6993");
    }

    private boolean isPlantronicsPolyProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getVendorId() == (short) decode("0x47f");
    }


    private boolean isJabraLinkProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getProduct() != null
                &&
                (
                        hidDevice.getProduct()
                                .contains("Jabra Link")
                                ||
                                hidDevice.getProduct().contains("Jabra MOTION")
                                ||
                                hidDevice.getProduct().contains("Jabra Evolve")

                );
    }

    private boolean isJabraEngageProduct(HidDevice hidDevice) {
        return hidDevice != null
                && hidDevice.getProduct() != null
                &&
                (
                        hidDevice.getProduct()
                                .contains("Jabra Engage 55")
                                ||
                                hidDevice.getProduct().contains("Jabra Engage 65")
                                ||
                                hidDevice.getProduct().contains("Jabra Engage 75")
                                ||
                                hidDevice.getProduct().contains("Jabra PRO")
                );
    }

    private boolean isJabraProDuoProduct(HidDevice hidDevice) {
        // Product id 0x1037 matches whatever the vendor. The name test ignores case.
        return hidDevice != null
                && (
                hidDevice.getProductId() == 0x1037
                        ||
                        (
                                hidDevice.getProduct() != null &&
                                        hidDevice.getProduct().toLowerCase().contains("jabra pro 935")
                        )
        )
                ;
    }

    private boolean isJabraProProduct(HidDevice hidDevice) {
        return hidDevice != null &&
                hidDevice.getProduct() != null &&
                hidDevice.getProduct().contains("Jabra PRO")
                ;
    }

    private boolean isJabraEvolveProduct(HidDevice hidDevice) {
        return hidDevice != null &&
                hidDevice.getProduct() != null &&
                hidDevice.getProduct().contains("Jabra Evolve")
                ;
    }

    /**
     * Names containing "Jabra Evolve" are covered through isJabraLinkProduct. A device matched by
     * isJabraProDuoProduct through product id only is not included.
     */
    private boolean isJabraProduct(HidDevice hidDevice) {
        return isJabraEngageProduct(hidDevice) || isJabraLinkProduct(hidDevice) || isJabraProProduct(hidDevice);
    }

    private void startService() {
        // Asks any earlier loop to exit before a new one is created. startHidService blocks about
        // 2000 ms before the new thread starts.
        stopScan();

        startHidService();


        down = false;
        scanThread = new Thread(() -> {
            while (!down) {
                LineInfo activeLine = AudioCaller.getActiveLine();
                // Scanning is skipped while a line is active, so device enumeration never runs
                // during a call.
                if (activeLine == null) {
                    hidServices.scan();
                }
                try {
                    Thread.sleep(scanInterval);
                } catch (InterruptedException ignore) {
                }

            }
            // On exit the loop unregisters, stops hidServices and clears the list, without closing
            // the listed devices.
            hidServices.removeHidServicesListener(this);
            hidServices.stop();
            canOpenHidDevices.clear();
        });

        scanThread.setPriority(Thread.MIN_PRIORITY);
        // A daemon thread, so it does not keep the JVM alive.
        scanThread.setDaemon(true);
        scanThread.setName("UsbHidController device scanner");
        scanThread.start();

    }

    private void stopScan() {
        down = true;
    }

    private void initYelinkNumbers() {
        yelinkNumbers.put("0200010002000000", "1");
        yelinkNumbers.put("0280010002000000", "2");
        yelinkNumbers.put("0200020002000000", "3");
        yelinkNumbers.put("0280020002000000", "4");
        yelinkNumbers.put("0200030002000000", "5");
        yelinkNumbers.put("0280030002000000", "6");
        yelinkNumbers.put("0200040002000000", "7");
        yelinkNumbers.put("0280040002000000", "8");
        yelinkNumbers.put("0200050002000000", "9");
        yelinkNumbers.put("0280000002000000", "0");

        yelinkNumbers.put("0280050002000000", "*");
        yelinkNumbers.put("0200060002000000", "#");
    }

    /**
     * Repeated calls only overwrite the same keys with the same values.
     */
    private void initYelinkDTMF() {
        yelinkDTMF.put("0201010002010000", '1');
        yelinkDTMF.put("0281010002010000", '2');
        yelinkDTMF.put("0201020002010000", '3');
        yelinkDTMF.put("0281020002010000", '4');
        yelinkDTMF.put("0201030002010000", '5');
        yelinkDTMF.put("0281030002010000", '6');
        yelinkDTMF.put("0201040002010000", '7');
        yelinkDTMF.put("0281040002010000", '8');
        yelinkDTMF.put("0201050002010000", '9');
        yelinkDTMF.put("0281000002010000", '0');

        yelinkDTMF.put("0281050002010000", '*');
        yelinkDTMF.put("0201060002010000", '#');
    }


    private void printAttachedDevices() {
        hidServices.getAttachedHidDevices().forEach(hidDevice -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "AttachedDevice hidDevice: " + hidDevice);

        });

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        ClientSingleton.toLog(getClass().getSimpleName(), "AudioSystem mixerInfo");
        for (Mixer.Info info : mixerInfo
        ) {
            ClientSingleton.toLog(getClass().getSimpleName(), info.getClass().getSimpleName() + " : " + info + " getVendor = " + info.getVendor() + " getDescription = " + info.getDescription());
        }
    }

    /**
     * Takes a raw AtomicReference and casts its value, so a non-String value throws
     * ClassCastException. Every occurrence is replaced; for example, "12*3" with "*" replaced by
     * "" becomes "123".
     */
    private static void replaceInNumber(AtomicReference number, String whatFind, String whatReplace) {
        String numbersString = (String) number.get();
        numbersString = numbersString.replace(whatFind, whatReplace);
        number.set(numbersString);
    }

}
