/*
 * Builds the call audio settings panel from FXML, fills its microphone and speaker pickers from
 * the phone device, and applies changed picks when the user saves. The constructor loads the
 * layout, adds a combo box to each device row, styles both, then starts initAudioDevicesLists.
 * That method gets the phone device off the UI thread and fills both lists on the JavaFX thread,
 * recording the resolved record device, speaker device and record level. showPopUP wraps the panel
 * in a save/cancel alert; on save each picker is compared with its recorded device, and only a
 * changed one is pushed to the phone device and stored as a connector property.
 */
package net.calrora.client.views.calls.callaudiosettings;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.settings.SettingsController;

import smile.cti.phone.PhoneDevice;

public class AudioSettingsController {
    /**
     * Root of the loaded layout; showPopUP uses it as the alert's content.
     */
    private VBox          fx_vbCallaudio;
    @FXML
    private HBox          fx_hbRecordDevices;
    @FXML
    private HBox          fx_hbPlaybackDevices;
    private MyComboBox    fx_cbRecordDevices;
    private MyComboBox    fx_cbPlaybackDevices;
    @FXML
    private MyLabel       fx_lbRecordDevices;
    @FXML
    private MyLabel       fx_lbPlaybackDevices;
    /**
     * Record level read at load time, either from the "Record level" property or from the device;
     * save sets it again when the microphone changes.
     */
    private float         currentRecordLevel;
    /**
     * Device names resolved at load time and used as the baseline for save. They stay null until
     * the asynchronous load finishes, and save skips a device whose baseline is null.
     */
    private String        currentSpeakerDevice;
    private String        currentRecordDevice;


    /**
     * Private; callers go through getInstance.
     */
    private AudioSettingsController() {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/callaudio/callaudio.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // The controller must be set before load so the @FXML rows and labels are injected into
        // this instance.
        loader.setController(this);

        try {
            fx_vbCallaudio = loader.load();
            loader.setController(this);

            // Added only after load, because the HBox rows they go into are injected by it.
            fx_cbRecordDevices = addMyComboBox(fx_hbRecordDevices, -1);
            fx_cbPlaybackDevices = addMyComboBox(fx_hbPlaybackDevices, -1);
            fx_lbPlaybackDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
            fx_lbRecordDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
            fx_cbPlaybackDevices.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
            fx_cbRecordDevices.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));

        } catch (Exception e) {
            // On failure the stack trace is printed and construction still goes on to start the
            // device load.
            e.printStackTrace();
        }

        // Runs asynchronously, so the constructor returns before the pickers are filled.
        initAudioDevicesLists();
    }

    /**
     * Shows the panel in an alert with save and cancel buttons; cancel only closes it.
     */
    public void showPopUP() {

        MyAlert myMessageAlert = new MyAlert();
        myMessageAlert.setContentPane(fx_vbCallaudio).addPositiveButton(ClientSingleton.getInstance().getString("save"), (event) -> {
            // The alert is closed first; changes are applied only when a client connector is
            // present, otherwise save just closes.
            myMessageAlert.close();
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                                                                   PhoneDevice device = ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice();
                                                                                   // Only a changed pick is applied. For example, with
                                                                                   // "Mic A" loaded and "Mic B" picked, the target line
                                                                                   // switches to "Mic B" and Microphone device = "Mic
                                                                                   // B" is stored. Picking "Mic A" again does nothing.
                                                                                   if (currentRecordDevice != null && !currentRecordDevice.equals(fx_cbRecordDevices.getSelectedItem())) {
                                                                                       try {
                                                                                           // The record level read at load is set again before
                                                                                           // the target line is switched.
                                                                                           device.setRecordLevel(currentRecordLevel);
                                                                                           Map localProperties = new HashMap();
                                                                                           device.setAudioTargetLine((String) fx_cbRecordDevices.getSelectedItem());
                                                                                           localProperties.put("Microphone device", fx_cbRecordDevices.getSelectedItem().toString());
                                                                                           clientConnector.setProperties(localProperties);
                                                                                       } catch (Exception e) {
                                                                                           e.printStackTrace();
                                                                                       }
                                                                                   }
                                                                                   // Each device has its own try block, so an exception
                                                                                   // on the microphone change does not stop the speaker
                                                                                   // change.
                                                                                   if (currentSpeakerDevice != null && !currentSpeakerDevice.equals(fx_cbPlaybackDevices.getSelectedItem())) {
                                                                                       try {
                                                                                           Map localProperties = new HashMap();
                                                                                           localProperties.put("Speaker device", fx_cbPlaybackDevices.getSelectedItem().toString());
                                                                                           clientConnector.getPhoneDevice().setAudioSourceLine((String) fx_cbPlaybackDevices.getSelectedItem());
                                                                                           clientConnector.setProperties(localProperties);
                                                                                       } catch (Exception e) {
                                                                                           e.printStackTrace();
                                                                                       }
                                                                                   }
                                                                               });

                                                                           })
          .addNegativeButton(ClientSingleton.getInstance().getString("cancel"), (event) -> myMessageAlert.close())
          .showAndWait();



    }

    /**
     * Fetches the phone device on the computation scheduler and fills both pickers on the JavaFX
     * thread, since the combo boxes are UI nodes. With no connector present, get() throws and the
     * error handler only prints the stack trace. In that case the lists stay empty and both
     * baselines stay null.
     */
    private void initAudioDevicesLists() {
        Observable.just(true)
                  .observeOn(Schedulers.computation())
                  .flatMap(b -> {
                      PhoneDevice device = ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice();
                      return Observable.just(device);
                  })
                  .observeOn(JavaFxScheduler.platform())
                  .subscribe((device) -> {
                                 Map localProperties =
                                         (Map) ClientSingleton.getInstance().getClientConnector().get().getProperties();
                                 // A stored "Record level" takes precedence; without it the
                                 // device's own level is used.
                                 Number recordLevel = (Number) localProperties.get("Record level");
                                 if (recordLevel == null) {
                                     recordLevel = device.getRecordLevel();
                                 }
                                 currentRecordLevel = recordLevel.floatValue();
                                 List<String> recordDevicesList = new ArrayList<>();
                                 List<String> playbackDevicesList = new ArrayList<>();
                                 ClientSingleton.toLog(getClass().getSimpleName(),
                                                       "Audio devices: " + device.getAudioSourceLines());
                                 // Source lines play audio, so they fill the playback list; the
                                 // target lines below capture audio and fill the record list.
                                 for (Enumeration en = device.getAudioSourceLines(); en.hasMoreElements(); ) {
                                     String name = en.nextElement().toString();
                                     playbackDevicesList.add(name);
                                 }

                                 ClientSingleton.toLog(getClass().getSimpleName(),
                                                       "Record devices: " + device.getAudioTargetLines());
                                 for (Enumeration en = device.getAudioTargetLines(); en.hasMoreElements(); ) {
                                     String name = en.nextElement().toString();
                                     recordDevicesList.add(name);
                                 }

                                 fx_cbRecordDevices.setArrowPosition(Pos.CENTER_RIGHT);
                                 // The item listener does nothing; the pick is read only when save
                                 // is pressed.
                                 fx_cbRecordDevices.addItemsList(recordDevicesList, new IMenuActionListener() {
                                     @Override
                                     public void actionPerformed(Object item) {

                                     }

                                     @Override
                                     public void dropDownHided() {

                                     }

                                 }, true);

                                 // Takes the name from getCurrentDeviceName, given the record list
                                 // and the stored "Microphone device" property. A non-empty result
                                 // is selected, otherwise the device's current target line.
                                 currentRecordDevice = SettingsController.getCurrentDeviceName(recordDevicesList,
                                                                                               (String) localProperties.get("Microphone device"))
                                                                         .getValue();
                                 fx_cbRecordDevices.setSelectedItem(!currentRecordDevice.isEmpty() ? currentRecordDevice
                                                                                                  : device.getAudioTargetLine());


                                 fx_cbPlaybackDevices.setArrowPosition(Pos.CENTER_RIGHT);
                                 fx_cbPlaybackDevices.addItemsList(playbackDevicesList, new IMenuActionListener() {
                                     @Override
                                     public void actionPerformed(Object item) {

                                     }

                                     @Override
                                     public void dropDownHided() {

                                     }

                                 }, true);
                                 // Same resolution for the speaker: the stored "Speaker device"
                                 // name, falling back to the device's current source line when the
                                 // result is empty.
                                 currentSpeakerDevice = SettingsController.getCurrentDeviceName(playbackDevicesList,
                                                                                                (String) localProperties.get("Speaker device"))
                                                                          .getValue();
                                 fx_cbPlaybackDevices.setSelectedItem(!currentSpeakerDevice.isEmpty() ? currentSpeakerDevice
                                                                                                     : device.getAudioSourceLine());

                                 fx_cbPlaybackDevices.setPopUpWidth(390);
                                 fx_cbRecordDevices.setPopUpWidth(390);

                             }, Throwable::printStackTrace);
    }

    /**
     * Returns a new controller on each call, so each call reloads the FXML and queries the devices
     * again.
     */
    public static AudioSettingsController getInstance() {
        return new AudioSettingsController();
    }


    /**
     * Builds a styled combo box and adds it to pane; an index of -1 appends it, and any other
     * value inserts it at that position.
     */
    private MyComboBox addMyComboBox(Pane pane, int index) {
        MyComboBox myComboBox = MyComboBox.getInstance()
                                          .setArrowPosition(Pos.CENTER_RIGHT)
                                          .setRoundedCorners(true)
                                          .setBackgroundColor(ClientSingleton.getInstance()
                                                                             .getStyleValue(Constants.BASE_COLOR))
                                          .setExtraBackgroundColor()
                                          .build();
        myComboBox.setNotFocusedStyle();
        if (index != -1) {
            pane.getChildren().add(index, myComboBox);
        } else {
            pane.getChildren().add(myComboBox);
        }
        // Binding the preferred width to the pane keeps the box as wide as its row when the row
        // resizes.
        myComboBox.prefWidthProperty().bind(pane.widthProperty());
        return myComboBox;
    }
}
