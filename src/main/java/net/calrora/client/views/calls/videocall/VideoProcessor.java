/*
 * Connects the phone library's video device to the client's display panes and drives camera
 * capture and desktop sharing. The device pushes remote frames into drawImage and local camera
 * frames into the inner LocalImagePainter. Both wrap the bytes in a Frame and pass it to
 * VideoProcessorHelper unless desktop sharing is on. Capture runs on a single worker thread that
 * keeps the device capturing while the capturing flag holds. Sharing picks a capture size from a
 * static resolution table by the screen's aspect ratio, and switches the frame viewers off while
 * it lasts.
 */
package net.calrora.client.views.calls.videocall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.stage.Screen;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

import smile.cti.phone.video.VideoDevice;

public class VideoProcessor implements smile.cti.phone.video.DisplayPane, IVideoProcessor {

    /**
     * Format requested from the device in setOutputPixFormat and reported by both display panes.
     */
    public final static String OUTPUT_PIX_FORMAT = "RGB24";
    private ExecutorService executorService;
    private boolean showDesktop = false;
    private final VideoProcessorHelper videoProcessorHelper;
    private boolean isLastFocusState = false;

    public VideoProcessor(){
        videoCapabilities.add(new Pair<>(800d, 600d));
        videoCapabilities.add(new Pair<>(1024d, 768d));
        videoCapabilities.add(new Pair<>(1280d, 720d));
        videoCapabilities.add(new Pair<>(1280d, 960d));
        videoCapabilities.add(new Pair<>(1280d, 1024d));
        videoCapabilities.add(new Pair<>(1408d, 960d));
        videoCapabilities.add(new Pair<>(1408d, 1152d));
        videoCapabilities.add(new Pair<>(1600d, 1200d));
        videoCapabilities.add(new Pair<>(1920d, 1080d));
        device = ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice().getVideoDevice();
        localImagePainter = new LocalImagePainter();
        videoProcessorHelper = new VideoProcessorHelper();
        // Runs after device and painter are assigned, because it registers both with the device;
        // it also leaves desktop sharing, which sends a dismiss notification.
        setDisplayChannel(true);
        setShowingDesktop(false);
    }

    @Override
    public void addImageViewer(IDisplayPane frameViewer){
        videoProcessorHelper.addImageViewer(frameViewer);
    }

    public void addImageViewerAndStart(IDisplayPane frameViewer){
        videoProcessorHelper.addImageViewerAndStart(frameViewer);
    }

    public void removeSettingCamera(){
        videoProcessorHelper.removeSettingCamera();
    }

    private final VideoDevice device;
    private boolean capturing = false;
    private final LocalImagePainter localImagePainter;

    public smile.cti.phone.video.DisplayPane getLocalView(){
        return localImagePainter;
    }

    /**
     * Copies the device's own capture state into the flag 100 ms later, without starting or
     * stopping anything.
     */
    public void setCapturing(){
        TimerExecutor.getInstance().setMyAction(() -> capturing = device.isCapturing()).startWithDelay(100L);
    }

    @Override
    public void setCapturing(boolean capture) {
        capturing = capture;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Constants.START_VIDEO setCapturing = " + capturing);
        // Switching on replaces any previous worker; shutdown lets that worker finish, and every
        // loop ends once the flag is cleared.
        if(capturing){
            if(executorService != null){
                executorService.shutdown();
            }
            executorService = Executors.newSingleThreadExecutor();
            // The worker turns the device on if needed, then checks the flag every 20 ms; once the
            // flag is false it switches the device off and sends a capture-state notification 200
            // ms later.
            executorService.execute(() ->{
                setDeviceCapture(true);
                TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE")).startWithDelay(200L);
                // Keep the device capturing until capturing is switched off
                while(capturing){
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ignored) {}
                }
                device.setCapturing(false);
                TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE")).startWithDelay(200L);
            });
        }else {
            // shutdownNow interrupts the worker's sleep; the interrupt is ignored, the loop sees
            // the cleared flag and switches the device off.
            if(executorService != null){
                executorService.shutdownNow();
                executorService = null;
            }else {
                // With no worker but a device that is still capturing, a one-off task switches the
                // device off and notifies.
                if(device.isCapturing()){
                    executorService = Executors.newSingleThreadExecutor();
                   executorService.execute(() -> {
                       device.setCapturing(false);
                       TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE")).startWithDelay(200L);
                   });
                }
            }
        }
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Calls the device only when the requested state differs from its current one.
     */
    private void setDeviceCapture(boolean capture) {
        if(device != null) {
            boolean isCapturing = device.isCapturing();
            if (Boolean.compare(capture, isCapturing) != 0) {
                device.setCapturing(capture);
            }
        }
    }

    /**
     * On registers this object as the remote display and the painter as the local view; off
     * unregisters both and clears sharing and the helper's viewers.
     */
    public void setDisplayChannel(boolean on){
        if(on) {
            device.setDisplayChannel(this);
            device.setLocalView(localImagePainter);
            setShowingDesktop(false);
        }else {
            device.setDisplayChannel(null);
            device.setLocalView(null);
            clear();
        }
    }

    @Override
    public void setShowingDesktop(boolean state) {
        showDesktop = state;
        // Turning sharing on stores the window focus; turning it off sends that stored state with
        // the dismiss notification and resets it, so an off without a prior on sends false.
        if(showDesktop)
        {
            isLastFocusState = ClientSingleton.getInstance().isFocused();
            ClientSingleton.getInstance().doNotify(Constants.SHARE_DESKTOP);
        }else {
            Map<String, Object> data = new HashMap<>();
            data.put("lastFocusState", isLastFocusState);
            isLastFocusState = false;
            ClientSingleton.getInstance().doNotify(Constants.DISMISS_SHARE_DESKTOP, data);
        }
        if(showDesktop){
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                Screen screen = ClientSingleton.getInstance().getCurrentScreen();
                double width = screen.getVisualBounds().getWidth();
                double height = screen.getVisualBounds().getHeight();
                double ratio = width > height ? width / height : height / width;
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop size = " + width + "x" + height + " ratio=" + ratio);
                Pair<Double, Double> curPair = null;
                // Pick a capture size whose aspect ratio does not exceed the screen's
                List<Pair<Double, Double>> list = videoCapabilities.stream()
                        .filter(pair -> ratio >= pair.getKey() / pair.getValue())
                        .collect(Collectors.toList());
                // If every size passes, only sizes with a ratio above 1.7 are kept, here 1280x720
                // and 1920x1080. A 1920x1080 screen area has ratio 16/9, passes every size, and
                // ends up with 1920x1080.
                if(list.size() == videoCapabilities.size()){
                    list = videoCapabilities.stream()
                            .filter(pair -> ((pair.getKey() / pair.getValue())) > 1.7)
                            .collect(Collectors.toList());
                }
                // The last size in table order whose long side reaches the screen's long side
                // wins: a 1280x1024 area (ratio 1.25) keeps 1280x1024 and 1408x1152, and takes
                // 1408x1152.
                for (Pair<Double, Double> pair : list) {
                    if (width > height) {
                        if (pair.getKey() >= width) curPair = pair;
                    } else {
                        if (pair.getKey() >= height) curPair = pair;
                    }
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop  list curPair " + curPair);
                // With no match the size defaults to 1280x960; portrait screens swap the sides, so
                // the short side becomes the width.
                if (width > height) {
                  width = (curPair != null) ? curPair.getKey() : 1280d;
                  height = (curPair != null) ? curPair.getValue() : 960d;
                } else {
                    width = (curPair != null) ? curPair.getValue() : 960d;
                    height = (curPair != null) ? curPair.getKey() : 1280d;
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop  list near size " + width + "x" + height);
                device.setShowDesktop(width, height, true);
            });
            // The device size is set only when a connector is present, but the viewers are
            // switched off for sharing either way.
            setFrameViewers(false);
        }else {
            device.setShowDesktop(false);
            setFrameViewers(true);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop showDesktop=" + showDesktop + " device.isShowingDesktop() = " + device.isShowingDesktop());
    }

    private void setFrameViewers(boolean isStart){
        videoProcessorHelper.setFrameViewers(isStart);
    }

    /**
     * Reads the "Camera format" property as width x height, so "1280x720" gives 1280 by 720. A
     * missing or empty value means 640x480. On a parse failure the values parsed so far are kept,
     * so "1280xabc" gives 1280 by 480.
     */
    public void setOutputFrameSize() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            int width = 640;
            int height = 480;
            Map localProperties = clientConnector.getProperties();
            String fmt = (String) localProperties.get("Camera format");

            if (fmt == null || fmt.isEmpty()) {
                fmt = "640x480";
            }

            String[] formats = fmt.split("x");

            try {
                width = Integer.parseInt(formats[0]);
                height = Integer.parseInt(formats[1]);
            } catch (Exception e) {
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setOutputFrameSize showDesktop=" + showDesktop + " device.isShowingDesktop() = " + device.isShowingDesktop() + " " + width + "x" + height);
            setOutputPixFormat(width, height);
        });
    }

    public void setOutputPixFormat(int width, int height){
      // Sizes that are not positive fall back to 640x480; for example, 0x720 becomes 640x480.
      if(width <= 0 || height <= 0){
          width = 640;
          height = 480;
      }
        device.setOutputFormat(width, height, OUTPUT_PIX_FORMAT);
    }

    @Override
    public boolean isDesktopShowing() {
        return showDesktop;
    }

    /**
     * Turning the picture off keeps the local view while the desktop is shared.
     */
    public void setLocalPicture(boolean on){
        if(on) {
            device.setLocalView(localImagePainter);
        }else if(!isDesktopShowing()) {
            device.setLocalView(null);
        }
    }

    private void clear() {
       setShowingDesktop(false);
       videoProcessorHelper.clear();
    }

    /**
     * Remote frames are queued with the flag true and local frames with false; both are dropped
     * while the desktop is shared.
     */
    public void drawImage(byte[] data, int width, int height, int bpr, boolean invert){
        if(!isDesktopShowing()) videoProcessorHelper.addFrame(new Frame(data, width, height), true);
    }

    public String getPixelFormat()  { return OUTPUT_PIX_FORMAT; }

    /**
     * Only resets the flag, with no notification or device call, unlike setShowingDesktop(false).
     */
    public void clearDesktopShowing(){
        showDesktop = false;
    }


    class LocalImagePainter implements smile.cti.phone.video.DisplayPane {

         public void drawImage(byte[] pixels, int width, int height, int bpr, boolean invert)
        {
                if (!isDesktopShowing()){
                    videoProcessorHelper.addFrame(new Frame(pixels, width, height), false);
                }
        }

         public String getPixelFormat() {
            return OUTPUT_PIX_FORMAT;
        }
    }

    /**
     * Candidate sharing sizes as landscape width by height, appended by the constructor; their
     * order matters because the search in setShowingDesktop keeps the last match.
     */
    private final static List<Pair<Double, Double>> videoCapabilities = new ArrayList<>();


}
