/*
 * Builds and runs the settings popup. It loads the main FXML with itself as controller, then swaps
 * one tab pane at a time (general, PBX options, audio, video, hot keys) into a shared content
 * area, and loads a tab's FXML again each time that tab is chosen. The init methods read the
 * client connector's properties and options to fill the controls, and the audio tests write device
 * choices and levels to the connector while the window is open. Save releases the window's
 * resources, hides it and writes a fresh property map and the options map through the connector.
 * Close instead writes back the device names and levels captured when the audio tab was filled.
 * onRelease must run before the window goes away, so that bindings, the mic test and the settings
 * camera are torn down.
 */
package net.calrora.client.views.settings;

import com.smile.telephony.video.VideoCapability;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audiocontrols.AudioControls;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.slider.MySliderPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.calls.videocall.VideoFrameView;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.settings.hotkeys.HotKeysController;
import net.calrora.client.views.settings.hotkeys.HotKeysUtils;
import net.calrora.client.views.settings.pbxoptions.PBXOptionsController;

import smile.cti.client.ClientConnector;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.VideoDevice;

/**
 * One instance owns one popup window and every control in it. It registers as an observer only
 * once the PBX tab is opened, and then passes the new-prompt notice on to the current PBX
 * controller.
 */
public class SettingsController implements IGUIObservable {

    /**
     * Tab ids compared by setSelectTab. They only need to be distinct from each other and from the
     * starting value of currentTab.
     */
    private final int TAB_GENERAL = 0;
    private final int TAB_PBX_OPTIONS = 1;
    private final int TAB_AUDIO = 2;
    private final int TAB_VIDEO = 3;
    private final int TAB_HOTKEYS = 4;

    /**
     * -1 matches no tab, so the setSelectTab call at the end of initComponents counts as a change
     * and marks General. Later clicks on the tab already shown are ignored.
     */
    private int currentTab = -1;

    /**
     * Popup display modes. They are held in currentShowPopupMode, drawn by selectShowPopupMode and
     * saved as an int under Constants.SHOW_POPUP.
     */
    public static final int SHOW_CENTER_POPUP = 0;
    public static final int SHOW_SIDE_POPUP = 1;
    public static final int SHOW_NONE_POPUP = 2;

    /**
     * Root loaded from settings.fxml. The progress overlay is attached to and removed from its
     * children while contacts are imported or exported.
     */
    private StackPane spSettingsPane;

    /**
     * Center stays the mode when the stored SHOW_POPUP value is missing or is a Boolean.
     */
    private int currentShowPopupMode = SHOW_CENTER_POPUP;
    private MyPopupWindow myPopupWindow;

    @FXML
    private VBox fx_MainPane;

    @FXML
    private VBox fx_vbGeneral;

    @FXML
    private HBox fx_progressBarPane;

    /**
     * Loaded afresh by addAudioPane and addVideoPane on each visit to their tab. The null check on
     * fx_vbAudio in onRelease tells whether the audio tab was ever opened.
     */
    private VBox fx_vbAudio;
    private VBox fx_vbVideo;

    /**
     * Created on the first microphone test click and set to null by stopMicTest, so a non-null
     * value with running set means a polling thread is live.
     */
    private MicTest micTest;

    /**
     * Preview view registered with the video processor when the video tab is filled. onRelease
     * unbinds its frame pane.
     */
    private VideoFrameView cameraImageViewer;

    //region GENERAL
    private final EventHandler<MouseEvent> popupModeHandler = event -> {
        // Each mode has a radio button and a preview pane whose ids are set in addGeneralPane, so
        // a click on either selects that mode. Every other source, such as the None radio button
        // or the None label, falls through to SHOW_NONE_POPUP.
        if ("fx_hbCenterPane".equals(((Pane) event.getSource()).getId()) || "fx_spCenterPane".equals(((Pane) event.getSource()).getId())) {
            selectShowPopupMode(SHOW_CENTER_POPUP);
        } else if ("fx_hbSidePane".equals(((Pane) event.getSource()).getId()) || "fx_spSidePane".equals(((Pane) event.getSource()).getId())) {
            selectShowPopupMode(SHOW_SIDE_POPUP);
        } else {
            selectShowPopupMode(SHOW_NONE_POPUP);
        }
    };

    /**
     * Record level as a fraction from 0 to 1, kept in step with the record slider, so a slider
     * value of 80 gives 0.8. It stays -1 until initAudioSettings runs.
     */
    private float currentRecordLevel = -1;

    /**
     * Levels captured when the audio tab is first filled, which onCloseStage writes back if the
     * device has drifted. -1 means the audio tab never loaded, and onCloseStage then skips that
     * restore.
     */
    private float oldRecordLevel = -1;
    private float oldPlaybackLevel = -1;
    private float oldRingLevel = -1;
    /**
     * Device names chosen by getCurrentDeviceName when the audio tab was filled. While a name is
     * null, onCloseStage leaves that device property alone.
     */
    private String oldSpeakerDevice;
    private String oldRingDevice;
    private String oldMicrophoneDevice;

    @FXML
    private MyLabel fx_lbOpenChatAfterAnswer;

    @FXML
    private MyToggleSwitch fx_tsOpenChatAfterAnswer;

    @FXML
    private MyLabel fx_lbMuteAllGroupChatNotification;

    @FXML
    private MyToggleSwitch fx_tsMuteAllGroupChatNotification;

    @FXML
    private MyLabel fx_EnableVoiceRecording;

    @FXML
    private MyLabel fx_VoiceRecording;

    @FXML
    private MyLabel fx_lbSaveCallsRecordsPath;

    @FXML
    private HBox fx_hbSaveCallRecords;

    @FXML
    private MyLabel fx_lbSaveCallsRecords;

    @FXML
    private TextFlow fx_lbImportContacts;

    @FXML
    private TextFlow fx_lbExportContacts;

    @FXML
    private TextFlow fx_lbReloadObjects;

    @FXML
    private MyLabel fx_lbJitterBuffer;

    @FXML
    private MyLabel fx_lbAEC;

    @FXML
    private MyLabel fx_lbRecordDevices;

    @FXML
    private MyLabel fx_lbPlaybackDevices;

    @FXML
    private MyLabel fx_lbRingDevices;

    @FXML
    private MyLabel fx_lbRecordAGC;

    @FXML
    private MyLabel fx_lbPlaybackAGC;

    @FXML
    private MyLabel fx_lbVideoDevices;

    @FXML
    private MyLabel fx_lbResolution;

    @FXML
    private MyLabel fx_lbBitrate;

    @FXML
    private MyLabel fx_lbRestricted;

    @FXML
    private Pane fx_vbBitrate;

    @FXML
    private Pane fx_vbResolution;

    @FXML
    private Pane fx_hbVideoDevices;

    @FXML
    private Pane fx_vbRingDevices;

    @FXML
    private Pane fx_vbPlaybackDevices;

    @FXML
    private Pane fx_vbRecordDevices;

    @FXML
    private HBox fx_TitleBox;

    @FXML
    private HBox fx_hbIgnoreEndCall;

    @FXML
    private HBox fx_hbDisableHighlightToCall;

    /**
     * Built anew on each visit to their tab and released in onRelease. saveChanges reads PBX and
     * hot key values only when these are non-null.
     */
    private PBXOptionsController pbxOptionsController;
    private HotKeysController hotKeysController;

    @FXML
    private MyLabelButton fx_SaveButton;

    @FXML
    private CloseImageButton fx_CloseStage;

    @FXML
    private HBox fx_bhLabels;

    @FXML
    private MyLabel fx_lbGeneral;

    @FXML
    private MyLabel fx_lbPBXOptions;

    @FXML
    private MyLabel fx_lbAudio;

    @FXML
    private MyLabel fx_lbHotkeys;

    @FXML
    private MyLabel fx_lbVideo;

    @FXML
    private MyLabel fx_Title;

    @FXML
    private Pane fx_pContent;
    @FXML
    private VBox fx_Bottom;

    @FXML
    private HBox fx_hbSteelFocus;

    @FXML
    private MyLabel fx_SteelFocus;

    @FXML
    private MyToggleSwitch fx_tsSaveCallsRecords;

    @FXML
    private MyToggleSwitch fx_tsOpenUrlInExternalBrowser;

    @FXML
    private MyLabel fx_OpenUrlInExternalBrowser;

    @FXML
    private ImageButton fx_btGetSaveCallsRecordsPath;

    @FXML
    private MyLabel fx_lbIgnoreEndCall;

    @FXML
    private MyToggleSwitch fx_tsIgnoreEndCall;

    @FXML
    private MyLabel fx_lbDisableHighlightToCall;

    @FXML
    private MyToggleSwitch fx_tsDisableHighlightToCall;

    @FXML
    private MySliderPane fx_slJitterBuffer;

    @FXML
    private MySliderPane fx_slAEC;

    @FXML
    private MySliderPane fx_slRecordDevices;

    @FXML
    private MySliderPane fx_slPlaybackDevices;

    @FXML
    private MySliderPane fx_slRingDevices;

    @FXML
    private MyLabel fx_AudioDevicesNotification;

    @FXML
    private MyToggleSwitch fx_tsRecordAGC;

    @FXML
    private MyToggleSwitch fx_tsAudioDevicesNotification;

    @FXML
    private MyToggleSwitch fx_tsPlaybackAGC;

    @FXML
    private MyComboBox fx_cbRecordDevices;

    @FXML
    private MyComboBox fx_cbPlaybackDevices;

    @FXML
    private MyComboBox fx_cbRingDevices;

    @FXML
    private ProgressBar fx_pbRecordIndicator;

    @FXML
    private ProgressBar fx_pbPlaybackIndicator;

    @FXML
    private ProgressBar fx_pbRingIndicator;

    @FXML
    private ImageButton fx_ibRecordDevices;

    @FXML
    private ImageButton fx_ibPlaybackDevices;

    @FXML
    private ImageButton fx_ibRingDevices;

    public SettingsController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/settings.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            spSettingsPane = loader.load();
            // The main VBox follows the root's size until onRelease unbinds it.
            fx_MainPane.prefHeightProperty().bind(spSettingsPane.heightProperty());
            fx_MainPane.prefWidthProperty().bind(spSettingsPane.widthProperty());
            initComponents();

            myPopupWindow = MyPopupWindow.getNewInstance(spSettingsPane).initMotionListeners(fx_TitleBox);

            fx_Bottom.prefWidthProperty().bind(fx_pContent.widthProperty());

            // Order matters. onRelease stops the mic test and the camera and drops the bindings,
            // then the window hides, and only then does saveChanges read the control values, which
            // are still intact.
            fx_SaveButton.addMouseEventHandler(e -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_SaveButton onRelease()");
                onRelease();
                myPopupWindow.hide();
                saveChanges();
            });

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // When the connector can transcribe, the root is fixed at 680 high by setting min,
                // max and preferred alike. Otherwise the FXML sizes are kept.
                if (clientConnector.canTranscribe()) {
                    spSettingsPane.setMinHeight(680);
                    spSettingsPane.setMaxHeight(680);
                    spSettingsPane.setPrefHeight(680);
                }
            });

            // The General pane loads after myPopupWindow exists, because its export and reload
            // handlers hide the window through it.
            addGeneralPane();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces whatever fx_pContent held, so only one tab view is attached at a time.
     * requestLayout asks the root to lay out again around the new child.
     */
    public void addContentView(Pane pane) {
        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(pane);
        spSettingsPane.requestLayout();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addContentView :" + pane + " done");
    }

    @FXML
    private GridPane fx_bottomPane;

    @FXML
    private HBox fx_record1;
    @FXML
    private HBox fx_record2;
    @FXML
    private VBox fx_record3;

    /**
     * Corner arcs for the clip built in showRoundedImage.
     */
    private static final int ARC_WIDTH = 7;
    private static final int ARC_HEIGHT = 7;

    @FXML
    private MyLabel mlHotkey1;

    @FXML
    private MyLabel mlHotkey2;

    @FXML
    private MyLabel mlHotkey3;

    @FXML
    private MyLabel mlHotkey4;

    @FXML
    private MyLabel mlHotkey5;

    @FXML
    private MyLabel mlHotkey6;

    @FXML
    private MyLabel mlHotkey7;

    @FXML
    private MyLabel mlHotkey8;

    @FXML
    private MyLabel mlHotkey9;

    @FXML
    private MyLabel mlHotkey10;

    @FXML
    private MyLabel mlHotkey11;

    @FXML
    private MyLabel mlHotkey12;

    @FXML
    private MyLabel mlHotkey13;

    @FXML
    private MyLabel mlHotkey14;

    @FXML
    private MyLabel lbHotkey1;

    @FXML
    private MyLabel lbHotkey2;

    @FXML
    private MyLabel lbHotkey3;

    @FXML
    private MyLabel lbHotkey4;

    @FXML
    private MyLabel lbHotkey5;

    @FXML
    private MyLabel lbHotkey6;

    @FXML
    private MyLabel lbHotkey7;

    @FXML
    private MyLabel lbHotkey8;

    @FXML
    private MyLabel lbHotkey9;

    @FXML
    private MyLabel lbHotkey10;

    @FXML
    private MyLabel lbHotkey11;

    @FXML
    private MyLabel lbHotkey12;

    @FXML
    private MyLabel lbHotkey13;

    @FXML
    private MyLabel lbHotkey14;

    @FXML
    private MyLabel fx_SaveCallsRecordsPath;

    @FXML
    private MyLabel fx_lbNonePane;

    @FXML
    private StackPane fx_spCenterPane;

    @FXML
    private StackPane fx_spSidePane;

    @FXML
    private MyRadioButton fx_hbCenterPane;

    @FXML
    private MyRadioButton fx_hbSidePane;

    @FXML
    private MyRadioButton fx_hbNonePane;

    @FXML
    private ImageView fx_ivCenterPane;

    @FXML
    private ImageView fx_ivSidePane;

    @FXML
    private GridPane fx_centerPane2;

    @FXML
    private MyLabel fx_lbNotificationTTimeout;

    @FXML
    private TextField fx_tfNotificationTimeout;

    @FXML
    private MyToggleSwitch fx_tsRecordCalls;

    /**
     * Loads general.fxml with this controller, so its toggles, labels and link flows become
     * fields. It then wires the popup-mode choosers, the recording rows and the contact links,
     * shows the pane and schedules initGeneral. Runs once from the constructor and again each time
     * General is reselected, and every run builds a fresh pane with fresh controls and handlers.
     */
    private void addGeneralPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/general/general.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbGeneral = loader.load();
            // The general pane follows the content area in both directions. onRelease drops these
            // bindings, and the one on fx_bottomPane, when fx_vbGeneral is set.
            fx_vbGeneral.prefWidthProperty().bind(fx_pContent.widthProperty());
            fx_vbGeneral.prefHeightProperty().bind(fx_pContent.heightProperty());

            // Ten narrower than the content area, so a 600-wide area gives a 590-wide grid.
            fx_bottomPane.prefWidthProperty().bind(fx_pContent.widthProperty().subtract(10));

            fx_lbNonePane.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
            // An image missing from resources is skipped through the Optional, which leaves that
            // view empty.
            ClientSingleton.getInstance().getImageFromResources("settings/general/popup_center.png").ifPresent(image -> showRoundedImage(fx_ivCenterPane, image));
            ClientSingleton.getInstance().getImageFromResources("settings/general/popup_side.png").ifPresent(image -> showRoundedImage(fx_ivSidePane, image));

            // popupModeHandler compares these ids, so renaming one here must be matched in the
            // handler.
            fx_hbCenterPane.setId("fx_hbCenterPane");
            fx_hbSidePane.setId("fx_hbSidePane");
            fx_hbNonePane.setId("fx_hbNonePane");
            fx_spCenterPane.setId("fx_spCenterPane");
            fx_spSidePane.setId("fx_spSidePane");
            fx_lbNonePane.setId("fx_lbNonePane");
            ClientSingleton.getInstance().setMouseCursor(fx_spCenterPane);
            ClientSingleton.getInstance().setMouseCursor(fx_spSidePane);
            ClientSingleton.getInstance().setMouseCursor(fx_lbNonePane);
            fx_hbCenterPane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);
            fx_hbSidePane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);
            fx_hbNonePane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);

            fx_spCenterPane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);
            fx_spSidePane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);
            fx_lbNonePane.addEventHandler(MouseEvent.MOUSE_CLICKED, popupModeHandler);
            // Without recording rights all three recording rows are hidden. With them, the
            // surrounding grid gets the rounded style from getBorderStyle.
            if (!ClientSingleton.getInstance().canRecord()) {
                fx_record1.setVisible(false);
                fx_record2.setVisible(false);
                fx_record3.setVisible(false);
            } else {
                fx_centerPane2.setStyle(getBorderStyle());
            }

            Text importText = setLinkText(ClientSingleton.getInstance().getString("settings_import_contacts"));
            ClientSingleton.getInstance().setMouseCursor(importText);
            // Import runs in SettingUtil with two callbacks. The first attaches the progress
            // overlay to the root unless it is already there, so a second start adds no duplicate.
            // The second removes it.
            EventHandler<MouseEvent> importHandler = (MouseEvent event) -> SettingUtil.getInstance().importContacts(() -> {
                if (!spSettingsPane.getChildren().contains(fx_progressBarPane)) {
                    spSettingsPane.getChildren().add(fx_progressBarPane);
                }
            }, () -> spSettingsPane.getChildren().remove(fx_progressBarPane));

            // The link text and its icon share one handler, so pressing either starts the same
            // import.
            importText.addEventHandler(MouseEvent.MOUSE_PRESSED, importHandler);

            fx_ibImportContacts.getImageViewButton().setFitWidth(24);
            fx_ibImportContacts.getImageViewButton().setFitHeight(24);
            fx_ibImportContacts.addEventHandler(MouseEvent.MOUSE_PRESSED, importHandler);

            Text exportText = setLinkText(ClientSingleton.getInstance().getString("settings_export_contacts"));
            ClientSingleton.getInstance().setMouseCursor(exportText);
            // Export is handed the root and the overlay directly. When it finishes it releases
            // this controller and hides the window, the same teardown as Save but without saving.
            EventHandler<MouseEvent> exportHandler = (MouseEvent event) -> SettingUtil.getInstance().exportContacts(spSettingsPane, fx_progressBarPane, () -> {
                this.onRelease();
                myPopupWindow.hide();
            });

            exportText.addEventHandler(MouseEvent.MOUSE_PRESSED, exportHandler);

            fx_ibExportContacts.getImageViewButton().setFitWidth(24);
            fx_ibExportContacts.getImageViewButton().setFitHeight(24);
            fx_ibExportContacts.addEventHandler(MouseEvent.MOUSE_PRESSED, exportHandler);

            Text reloadObjects = setLinkText(ClientSingleton.getInstance().getString("reload_objects_item"));
            ClientSingleton.getInstance().setMouseCursor(reloadObjects);

            // Reload asks for confirmation first. Only the positive button releases the
            // controller, broadcasts reloadObjects and hides the window; cancel just closes the
            // alert.
            EventHandler<MouseEvent> reloadObjectsHandler = (MouseEvent event) -> {
                MyAlert myAlert = new MyAlert();
                myAlert.setMessage(ClientSingleton.getInstance().getString("reload_objects"))
                        .addPositiveButton(ClientSingleton.getInstance().getString("reload_objects_ok"), mouseEvent -> {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "Reload objects");
                            myAlert.close();
                            onRelease();
                            ClientSingleton.getInstance().doNotify("reloadObjects");
                            myPopupWindow.hide();
                        }).addNegativeButton(ClientSingleton.getInstance().getString("reload_objects_cancel"), mouseEvent -> myAlert.close())
                        .setAlwaysOnTop(true).buildDialogAndShow();
            };

            reloadObjects.addEventHandler(MouseEvent.MOUSE_PRESSED, reloadObjectsHandler);

            fx_ibReloadObjects.getImageViewButton().setFitWidth(16);
            fx_ibReloadObjects.getImageViewButton().setFitHeight(16);
            fx_ibReloadObjects.addEventHandler(MouseEvent.MOUSE_PRESSED, reloadObjectsHandler);

            // The link texts are placed in their TextFlows only after their handlers and cursors
            // are set.
            fx_lbImportContacts.getChildren().add(importText);
            fx_lbExportContacts.getChildren().add(exportText);
            fx_lbReloadObjects.getChildren().add(reloadObjects);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        addContentView(fx_vbGeneral);
        // initGeneral is deferred to the FX thread through TimerExecutor. Until it runs, the
        // controls show their FXML defaults.
        TimerExecutor.getInstance().setMyAction(this::initGeneral).startWithDelayInGUIThread(20);
        // The pane added by addContentView above is cleared and added again, so it stays the only
        // child.
        fx_pContent.getChildren().clear();
        fx_pContent.getChildren().add(fx_vbGeneral);
    }

    /**
     * Sizes the view to the image's natural size and clips it with a rectangle of that size, with
     * rounded corners from ARC_WIDTH and ARC_HEIGHT. It then shrinks the view to 118 by 118. The
     * clip keeps its natural-size rectangle after the resize.
     */
    private void showRoundedImage(ImageView imageView, Image image) {
        imageView.setImage(null);

        imageView.setFitWidth(image.getWidth());
        imageView.setFitHeight(image.getHeight());
        imageView.setImage(image);

        Rectangle clip = new Rectangle(imageView.getFitWidth(), imageView.getFitHeight());
        clip.setArcWidth(ARC_WIDTH);
        clip.setArcHeight(ARC_HEIGHT);
        imageView.setClip(clip);

        imageView.setFitWidth(118);
        imageView.setFitHeight(118);
    }

    /**
     * Runs on the FX thread through TimerExecutor after the pane is shown. Each boolean setting
     * takes a default when its key is missing, and otherwise is cast straight from the properties
     * map, so a stored value of another type fails the cast. Each toggle gets a listener that
     * greys its label while it is off.
     */
    private void initGeneral() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> clientOptions = clientConnector.getOptions();

            // A null options map is swapped for an empty one, so the recording lookup below finds
            // no key and leaves that toggle untouched.
            if (clientOptions == null) {
                clientOptions = new HashMap<>();
            }

            Map<String, Object> localProperties = clientConnector.getProperties();
            // A Boolean under SHOW_POPUP is ignored and the current mode kept. Any other non-null
            // value is cast to int, so 1 selects the side popup.
            if (localProperties.get(Constants.SHOW_POPUP) != null && !(localProperties.get(Constants.SHOW_POPUP) instanceof Boolean)) {
                currentShowPopupMode = (int) localProperties.get(Constants.SHOW_POPUP);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "currentShowPopupMode 1=" + currentShowPopupMode);
            // The audio-device notice defaults to on, unlike the other toggles here, which default
            // to off.
            boolean isAudioNotification = true;
            if (localProperties.get(Constants.AUDIO_DEVICES_NOTIFICATION) != null) {
                isAudioNotification = (boolean) localProperties.get(Constants.AUDIO_DEVICES_NOTIFICATION);
            }
            fx_tsAudioDevicesNotification.setSelected(isAudioNotification);
            setLabelTextFill(isAudioNotification, fx_AudioDevicesNotification);
            fx_tsAudioDevicesNotification.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_AudioDevicesNotification));

            // The timeout label is always drawn as enabled. The field shows 8 when no
            // notification_timeout is stored, and the filter below limits typing to digits, '#'
            // and '*'.
            setLabelTextFill(true, fx_lbNotificationTTimeout);
            int notificationTimeOut = 8;
            if (localProperties.get("notification_timeout") != null) {
                notificationTimeOut = (int) localProperties.get("notification_timeout");
            }

            setInputNumbersFilter(fx_tfNotificationTimeout);
            fx_tfNotificationTimeout.setText(String.valueOf(notificationTimeOut));
            fx_tfNotificationTimeout.setStyle(getTextFieldBaseStyle());

            boolean isOpenUrlInExternalBrowser = false;
            if (localProperties.get(Constants.OPEN_URL_IN_EB) != null) {
                isOpenUrlInExternalBrowser = (boolean) localProperties.get(Constants.OPEN_URL_IN_EB);
            }

            fx_tsOpenUrlInExternalBrowser.setSelected(isOpenUrlInExternalBrowser);
            setLabelTextFill(isOpenUrlInExternalBrowser, fx_OpenUrlInExternalBrowser);
            fx_tsOpenUrlInExternalBrowser.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_OpenUrlInExternalBrowser));

            boolean isOpenChatAfterAnswer = false;
            if (localProperties.get(Constants.OPEN_CHAT_AFTER_ANSWER) != null) {
                isOpenChatAfterAnswer = (boolean) localProperties.get(Constants.OPEN_CHAT_AFTER_ANSWER);
            }

            fx_tsOpenChatAfterAnswer.setSelected(isOpenChatAfterAnswer);
            setLabelTextFill(isOpenChatAfterAnswer, fx_lbOpenChatAfterAnswer);
            fx_tsOpenChatAfterAnswer.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbOpenChatAfterAnswer));

            // disableGroupChatNotification is read as the mute state, and a missing key means not
            // muted.
            fx_tsMuteAllGroupChatNotification.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbMuteAllGroupChatNotification));

            boolean isMute = false;
            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "localProperties.get(\"disableGroupChatNotification\") = " + localProperties.get("disableGroupChatNotification"));
            }

            if (localProperties.get("disableGroupChatNotification") != null) {
                isMute = (boolean) localProperties.get("disableGroupChatNotification");
            }
            fx_tsMuteAllGroupChatNotification.setSelected(isMute);
            setLabelTextFill(isMute, fx_lbMuteAllGroupChatNotification);

            boolean isSaveCallRecords = false;
            if (localProperties.get(Constants.SAVE_CALL_RECORDS) != null) {
                isSaveCallRecords = (boolean) localProperties.get(Constants.SAVE_CALL_RECORDS);
            }

            // The folder button shows a hand cursor only while saving is on, and its click handler
            // below checks the toggle too, so the chooser opens only when saving is enabled.
            fx_tsSaveCallsRecords.setSelected(isSaveCallRecords);
            fx_btGetSaveCallsRecordsPath.setMouseCursor(isSaveCallRecords);
            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_SaveCallsRecordsPath);
            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_lbSaveCallsRecordsPath);
            setLabelTextFill(fx_tsSaveCallsRecords.isSelected(), fx_lbSaveCallsRecords);

            fx_tsSaveCallsRecords.addSelectedListener(isSelected -> {
                fx_btGetSaveCallsRecordsPath.setMouseCursor(isSelected);
                setLabelTextFill(isSelected, fx_SaveCallsRecordsPath);
                setLabelTextFill(isSelected, fx_lbSaveCallsRecordsPath);
                setLabelTextFill(isSelected, fx_lbSaveCallsRecords);
            });

            // The stored path is shown as label text. saveChanges reads it back from this label,
            // and an empty label makes it store saving as off.
            if (localProperties.get(Constants.SAVE_CALL_RECORDS_PATH) != null) {
                fx_SaveCallsRecordsPath.setText(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
            }

            // A cancelled chooser returns null, which leaves the shown path as it was.
            fx_btGetSaveCallsRecordsPath.addMouseEventHandler(e -> {
                if (fx_tsSaveCallsRecords.isSelected()) {
                    File selectedFile = getPathForCallRecords();
                    if (selectedFile != null) {
                        fx_SaveCallsRecordsPath.setText(selectedFile.getAbsolutePath());
                    }
                }
            });

            // recording comes from the options map, not from local properties, and is parsed from
            // its string form, so both true and "true" select the toggle. When the key is missing,
            // neither the value nor the label listener is set.
            Object recording = clientOptions.get("recording");
            if (recording != null) {
                fx_tsRecordCalls.setSelectedWithAction(Boolean.parseBoolean(recording.toString()));
                setLabelTextFill(fx_tsRecordCalls.isSelected(), fx_EnableVoiceRecording);

                fx_tsRecordCalls.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_EnableVoiceRecording));
            }

            fx_VoiceRecording.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));

            // On Mac the end-call and highlight rows are taken out of the grid and hidden in a
            // later runLater. Their toggles keep their FXML state, and saveChanges still reads
            // them.
            if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                ClientSingleton.getInstance().runLater(() -> {
                    fx_bottomPane.getChildren().remove(fx_hbIgnoreEndCall);
                    fx_bottomPane.getChildren().remove(fx_hbDisableHighlightToCall);
                    fx_hbIgnoreEndCall.setVisible(false);
                    fx_hbDisableHighlightToCall.setVisible(false);
                });
            } else {

                boolean isIgnoreEndCall = false;
                if (localProperties.get("ignoreEndCall") != null) {
                    isIgnoreEndCall = (boolean) localProperties.get("ignoreEndCall");
                }

                fx_tsIgnoreEndCall.setSelected(isIgnoreEndCall);
                setLabelTextFill(isIgnoreEndCall, fx_lbIgnoreEndCall);
                fx_tsIgnoreEndCall.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbIgnoreEndCall));

                boolean isDisableHighLightToCall = false;
                if (localProperties.get("disableHighLightToCall") != null) {
                    isDisableHighLightToCall = (boolean) localProperties.get("disableHighLightToCall");
                }
                fx_tsDisableHighlightToCall.setSelected(isDisableHighLightToCall);
                setLabelTextFill(isDisableHighLightToCall, fx_lbDisableHighlightToCall);
                fx_tsDisableHighlightToCall.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbDisableHighlightToCall));
            }

            // Applying the mode last makes the three choosers match the value read above.
            selectShowPopupMode(currentShowPopupMode);
            Theme.getInstance().applyRoundedBackgroundTo(Theme.WITH_BASE_COLOR, fx_hbSaveCallRecords);
        });
    }

    /**
     * The same radius goes on all four corners of both border and background, and the border width
     * is zero, so only the rounded fill shows.
     */
    public String getBorderStyle() {
        int radius = Constants.TEXT_FIELD_RADIUS;
        return "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";" +
                " -fx-padding:3; -fx-border-color: #969aae;-fx-border-width: 0; -fx-background-color: #f1f2f5;";
    }

    /**
     * Builds a Text styled in the link color. If styling throws, the error is printed and the Text
     * is returned unstyled.
     */
    public Text setLinkText(String title) {
        Text text = new Text(title);
        try {
            ClientSingleton.getInstance().setStyledTextFont(text, false, WhiteLabels.getCustomBlueColor(), 12, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return text;
    }

    /**
     * Selected labels take the theme's cell text color. Unselected ones use the same grey as
     * inactive tab labels.
     */
    public void setLabelTextFill(boolean isSelected, MyLabel myLabel) {
        myLabel.setLabelFontColor(isSelected ? ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL) : "#969aae");
    }

    //endregion

    private File getPathForCallRecords() {
        // Opens in the user's home folder over the settings window, and returns null when
        // cancelled.
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        directoryChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        return directoryChooser.showDialog(fx_MainPane.getScene().getWindow());
    }

    /**
     * The chosen mode's radio button is selected and its pane gets the blue-bordered style, while
     * the other two get the grey border. Both styles fill the background with SECOND_BASE_COLOR
     * through formatedString. An unknown mode changes no control, but it is still stored and later
     * saved.
     */
    private void selectShowPopupMode(int mode) {
        final String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        String unSelectedPaneStyle = "-fx-border-radius: 9; -fx-background-radius: 9; -fx-background-color: %s;" +
                "-fx-border-color: #969aae;-fx-border-width: 1";
        String selectedPaneStyle = "-fx-border-radius: 9; -fx-background-radius: 9; -fx-background-color: %s;" +
                "-fx-border-color:" + WhiteLabels.getCustomBlueColor() + ";-fx-border-width: 1";
        unSelectedPaneStyle = Theme.getInstance().formatedString(unSelectedPaneStyle, color);
        selectedPaneStyle = Theme.getInstance().formatedString(selectedPaneStyle, color);
        switch (mode) {
            case SHOW_CENTER_POPUP:
                fx_hbCenterPane.setSelected(true);
                fx_hbSidePane.setSelected(false);
                fx_hbNonePane.setSelected(false);
                fx_spCenterPane.setStyle(selectedPaneStyle);
                fx_spSidePane.setStyle(unSelectedPaneStyle);
                fx_lbNonePane.setStyle(unSelectedPaneStyle);
                break;
            case SHOW_SIDE_POPUP:
                fx_hbCenterPane.setSelected(false);
                fx_hbSidePane.setSelected(true);
                fx_hbNonePane.setSelected(false);
                fx_spCenterPane.setStyle(unSelectedPaneStyle);
                fx_spSidePane.setStyle(selectedPaneStyle);
                fx_lbNonePane.setStyle(unSelectedPaneStyle);
                break;
            case SHOW_NONE_POPUP:
                fx_hbCenterPane.setSelected(false);
                fx_hbSidePane.setSelected(false);
                fx_hbNonePane.setSelected(true);
                fx_spCenterPane.setStyle(unSelectedPaneStyle);
                fx_spSidePane.setStyle(unSelectedPaneStyle);
                fx_lbNonePane.setStyle(selectedPaneStyle);
                break;
            default:
                break;
        }

        currentShowPopupMode = mode;
    }

    /**
     * Uses the theme's base color as the background.
     */
    public TextFieldWithSearch addTextFieldWithSearch(Pane pane) {
        return addTextFieldWithSearch(pane, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
    }

    /**
     * Adds a read-only search field, 220 wide, to the pane and returns it. The prompt is passed as
     * the string settings_prompt_number.
     */
    public TextFieldWithSearch addTextFieldWithSearch(Pane pane, String color) {
        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setPromptText("settings_prompt_number");
        textFieldWithSearch.setTextWidth(220);
        textFieldWithSearch.setIsEditable(false);
        textFieldWithSearch.setBackgroundColor(color);
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        pane.getChildren().add(textFieldWithSearch);
        return textFieldWithSearch;
    }

    /**
     * -1 means append at the end.
     */
    private MyComboBox addMyComboBox(Pane pane) {
        return addMyComboBox(pane, -1);
    }

    /**
     * A non-negative index inserts the combo box at that position, so 0 places it before the
     * pane's FXML children. Its width follows the pane until a caller unbinds it.
     */
    private MyComboBox addMyComboBox(Pane pane, int index) {
        MyComboBox myComboBox = MyComboBox.getInstance()
                .setArrowPosition(Pos.CENTER_RIGHT)
                .setRoundedCorners(true)
                .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                .setExtraBackgroundColor().build();
        myComboBox.setNotFocusedStyle();
        if (index != -1) {
            pane.getChildren().add(index, myComboBox);
        } else {
            pane.getChildren().add(myComboBox);
        }
        myComboBox.prefWidthProperty().bind(pane.widthProperty());
        return myComboBox;
    }

    @FXML
    private MyComboBox fx_cbBitrate;

    @FXML
    private MyComboBox fx_cbResolution;

    @FXML
    private MyToggleSwitch fx_tsRestricted;

    @FXML
    private MyComboBox fx_cbVideoDevices;

    @FXML
    private HBox fx_CameraVideoPane;
    @FXML
    private HBox fx_BottomPane;

    @FXML
    private StackPane fx_spTopPane;

    @FXML
    private ImageButton fx_ivVideo;

    @FXML
    private ImageButton fx_ibImportContacts;

    @FXML
    private ImageButton fx_ibExportContacts;

    @FXML
    private ImageButton fx_ibReloadObjects;

    //region VIDEO
    private void addVideoPane() {
        // Loads video.fxml afresh on each visit. The @FXML combo fields are then replaced by
        // themed combo boxes built in code inside their holder panes, and initVideoSettings fills
        // them.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/video/video.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbVideo = loader.load();
            loader.setController(this);
            fx_vbVideo.prefWidthProperty().bind(fx_pContent.widthProperty());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_vbVideo, true);

        fx_cbBitrate = addMyComboBox(fx_vbBitrate);
        fx_cbResolution = addMyComboBox(fx_vbResolution);
        // With the width binding dropped, HBox.setHgrow lets the device combo take the space left
        // in its row.
        fx_cbVideoDevices = addMyComboBox(fx_hbVideoDevices);
        fx_cbVideoDevices.prefWidthProperty().unbind();
        HBox.setHgrow(fx_cbVideoDevices, Priority.ALWAYS);
        initVideoSettings();

        fx_lbVideoDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbResolution.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        fx_lbBitrate.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));

        fx_cbVideoDevices.setArrowPosition(Pos.CENTER_RIGHT);

        addContentView(fx_vbVideo);
    }

    /**
     * Fills the bitrate, camera, restricted-profile and resolution controls from local properties
     * and the phone device, then starts a preview viewer and wires the camera on/off button. Any
     * exception during setup is printed and shown as an alert, and the controls after that point
     * are left unfilled.
     */
    @SuppressWarnings("unchecked")
    private void initVideoSettings() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();
            try {
                fx_cbBitrate.addItemsList(Arrays.asList(PhoneDevice.BITRATE));
                // Bitrate is stored as a string, and a missing value means "512000".
                String rate = (String) localProperties.get("Video bitrate");
                if (rate == null) {
                    rate = "512000";
                }
                fx_cbBitrate.setSelectedItem(rate);

                String[] deviceNames = clientConnector.getPhoneDevice().getCaptureDeviceNames();
                if (deviceNames.length > 0) {
                    String selectedDevice = null;
                    List<String> list = new ArrayList<>();
                    for (String deviceName : deviceNames) {
                        list.add(deviceName);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "initVideoSettings s=" + deviceName);
                        // The first name is kept as a fallback and replaced by the one equal to
                        // Camera device. With [Cam A, Cam B] and Cam B saved, Cam B is selected;
                        // if the saved name is not listed, Cam A stays.
                        if (selectedDevice == null || deviceName.equals(localProperties.get("Camera device"))) {
                            selectedDevice = deviceName;
                        }
                    }
                    fx_cbVideoDevices.addItemsList(list);
                    fx_cbVideoDevices.setSelectedItem(selectedDevice);
                }
                // Only a one-element capability list sets the restricted toggle, which matches the
                // single-element list that saveChanges writes. The toggle is on when that entry's
                // profile-level-id equals the value tested here.
                Vector<VideoCapability> vcaps = (Vector<VideoCapability>) localProperties.get("Video capabilities");
                if (vcaps != null && vcaps.size() == 1) {
                    VideoCapability cap = vcaps.get(0);
                    fx_tsRestricted.setSelectedWithAction("428014".equals(cap.getParameter("profile-level-id")));
                }

                fx_tsRestricted.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbRestricted));

                setLabelTextFill(fx_tsRestricted.isSelected(), fx_lbRestricted);

                // Resolution defaults to 640x480 when Camera format is missing. The format list is
                // taken for the camera now selected in the device combo.
                String fmt = (String) localProperties.get("Camera format");
                if (fmt == null) {
                    fmt = "640x480";
                }
                String selectedDevice = (String) fx_cbVideoDevices.getSelectedItem();

                List formats = clientConnector.getPhoneDevice().getCameraFormats(selectedDevice);
                List<String> list = new ArrayList<>();

                Object selected = null;
                for (Object format : formats) {
                    list.add(format.toString());
                    if (format.toString().equals(fmt)) {
                        selected = format;
                    }
                }
                // The sort is by string, so 1280x720 comes before 640x480.
                Collections.sort(list);

                ClientSingleton.toLog(this.getClass().getSimpleName(), "initVideoSettings list=" + list);

                fx_cbResolution.addItemsList(list);

                // When no camera format's text equals the stored one, nothing is selected.
                if (selected != null) {
                    fx_cbResolution.setSelectedItem(selected);
                }

                // The viewer is registered with the shared video processor and started. onRelease
                // later calls removeSettingCamera on the same processor.
                cameraImageViewer = VideoFrameView.getInstance("Setting camera", VideoFrameView.SETTINGS_CAMERA_VIEW_MODE);
                ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().addImageViewerAndStart(cameraImageViewer);
                // One-shot listener. The first width change passes the new width and the top
                // pane's preferred height to the viewer and then removes itself, so later resizes
                // rely only on the bindings below.
                fx_CameraVideoPane.prefWidthProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue) {
                        Pair pair = new Pair(newValue.doubleValue(), fx_spTopPane.getPrefHeight());
                        ClientSingleton.toLog(getClass().getSimpleName(), "cameraImageViewer.setResizeFitToPane pair : " + pair);
                        cameraImageViewer.setResizeFitToPane(pair);

                        fx_CameraVideoPane.prefWidthProperty().removeListener(this);
                    }
                });
                Pane videoPane = cameraImageViewer.getFrameView();
                // The preview pane follows the camera pane, which in turn follows the video tab's
                // width and the top pane's height.
                videoPane.prefWidthProperty().bind(fx_CameraVideoPane.prefWidthProperty());
                videoPane.prefHeightProperty().bind(fx_CameraVideoPane.heightProperty());

                fx_CameraVideoPane.getChildren().add(videoPane);
                fx_CameraVideoPane.prefWidthProperty().bind(fx_vbVideo.prefWidthProperty());
                fx_CameraVideoPane.prefHeightProperty().bind(fx_spTopPane.heightProperty());
                StackPane.setAlignment(fx_BottomPane, Pos.BOTTOM_LEFT);
                StackPane.setAlignment(fx_CameraVideoPane, Pos.CENTER);
                fx_BottomPane.setPadding(new Insets(5, 5, 5, 5));

                // Dark rounded background for the preview area, using POPUP_WINDOWS_RADIUS.
                String style = "-fx-control-inner-background: #252b40;" +
                        "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                        "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                        "-fx-background-color: -fx-control-inner-background;";
                fx_spTopPane.setStyle(style);
                fx_ivVideo.setImagePath(ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().isCapturing() ? "callscreen/callscreen_video_on.png" : "callscreen/callscreen_video_off.png");
                ClientSingleton.getInstance().setMouseCursor(fx_ivVideo);
                // Toggles capture. Stopping clears the processor flag and the preview. Starting
                // sets the capture channel from the three combo selections, sets the video mode,
                // then starts capture and preview. Any start failure, including a null selection
                // reaching toString, is shown as an alert and the icon stays off. The event is
                // consumed so it goes no further.
                fx_ivVideo.addMouseEventHandler(e -> {
                    VideoProcessor videoProcessor = ClientSingleton.getInstance().getMainViewModel().getVideoProcessor();
                    if (videoProcessor.isCapturing()) {
                        videoProcessor.setCapturing(false);
                        cameraImageViewer.stopPlaying();
                        fx_ivVideo.setImagePath("callscreen/callscreen_video_off.png");
                    } else {
                        try {
                            clientConnector.getPhoneDevice().setCaptureChannel(fx_cbVideoDevices.getSelectedItem().toString(),
                                    fx_cbResolution.getSelectedItem().toString(),
                                    fx_cbBitrate.getSelectedItem().toString());
                            clientConnector.getPhoneDevice().setVideoMode(0);
                            videoProcessor.setCapturing(true);
                            cameraImageViewer.startPlaying();
                            fx_ivVideo.setImagePath("callscreen/callscreen_video_on.png");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            ClientSingleton.getInstance().showAlert(exception.toString());
                        }
                    }
                    e.consume();
                });
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.getInstance().showAlert(e.toString());
            }
        });
    }
    //endregion

    //region AUDIO
    private void addAudioPane() {
        // Loads audio.fxml afresh on each visit to the Audio tab. It puts themed device combos at
        // the top of their holder panes, empties the meters and sets the test icons, then
        // schedules initAudioSettings on the FX thread after a short delay.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/audio/audio.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_vbAudio = loader.load();
            loader.setController(this);

            fx_vbAudio.prefWidthProperty().bind(fx_pContent.widthProperty());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Keeps currentRecordLevel as a fraction while the slider moves, so 65 becomes 0.65. The
        // value is only stored here; the device level changes when a test or a save applies it.
        fx_slRecordDevices.addValueListener((observableValue, oldValue, newValue) -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            this.currentRecordLevel = newValue.floatValue() / 100;
        }));
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbRecordIndicator);
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbPlaybackIndicator);
        Theme.getInstance().applyTo(Constants.PROGRESS_BAR_STYLE, fx_pbRingIndicator);
        fx_cbRingDevices = addMyComboBox(fx_vbRingDevices, 0);
        fx_cbPlaybackDevices = addMyComboBox(fx_vbPlaybackDevices, 0);
        fx_cbRecordDevices = addMyComboBox(fx_vbRecordDevices, 0);

        fx_lbJitterBuffer.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbAEC.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbRecordDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbPlaybackDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_lbRingDevices.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));

        // The meters start empty, and the test tasks bind them while they run.
        fx_pbRecordIndicator.setProgress(0);
        fx_pbPlaybackIndicator.setProgress(0);
        fx_pbRingIndicator.setProgress(0);

        // Each test button gets two image paths for its two states, and TimerTest calls
        // setSelectedImage when a playback test ends.
        fx_ibRecordDevices.setClickImages(new String[]{"settings/audio/options_mic.png", "settings/audio/options_mic_dark.png"});
        fx_ibPlaybackDevices.setClickImages(new String[]{"settings/audio/options_speaker.png", "settings/audio/options_speaker_dark.png"});
        fx_ibRingDevices.setClickImages(new String[]{"settings/audio/options_speaker.png", "settings/audio/options_speaker_dark.png"});

        TimerExecutor.getInstance().setMyAction(this::initAudioSettings).startWithDelayInGUIThread(20);
        addContentView(fx_vbAudio);
        fx_cbPlaybackDevices.setPopUpWidth(300);
        fx_cbRecordDevices.setPopUpWidth(300);
        fx_cbRingDevices.setPopUpWidth(300);
    }

    /**
     * Reads levels, jitter, echo tail, AGC flags and device names from local properties, falling
     * back to the phone device for missing levels, and captures the starting levels for
     * onCloseStage. Sliders show levels times 100, so a record level of 0.75 shows as 75.
     */
    private void initAudioSettings() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();

            ClientSingleton.toLog(this.getClass().getSimpleName(), "clientConnector.getProperties()=" + clientConnector.getProperties());

            Number recordLevel = (Number) localProperties.get("Record level");

            PhoneDevice device = clientConnector.getPhoneDevice();

            if (recordLevel == null) {
                // A missing Record level falls back to the device's current level.
                recordLevel = device.getRecordLevel();
            }
            currentRecordLevel = recordLevel.floatValue();
            // The first value read is the one onCloseStage restores.
            this.oldRecordLevel = currentRecordLevel;

            fx_slRecordDevices.setValue(recordLevel.floatValue() * 100);

            Number playbackLevel = (Number) localProperties.get("Playback level");

            if (playbackLevel == null) {
                playbackLevel = device.getPlaybackLevel();
            }
            this.oldPlaybackLevel = playbackLevel.floatValue();

            // On Windows the slider shows the system volume from AudioControls and the device level is kept at 1.0.
            if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                try {
                    float winVol = AudioControls.getInstance().getVolume();
                    // A negative system volume means none was read, so the stored playback level
                    // is used instead: 0.6 from the system shows 60, while -1 shows the property
                    // value. The device level is then set to 1.0, and oldPlaybackLevel holds the
                    // value chosen here.
                    float initVol = winVol >= 0 ? winVol : playbackLevel.floatValue();
                    fx_slPlaybackDevices.setValue(initVol * 100);
                    this.oldPlaybackLevel = initVol;
                    device.setPlaybackLevel(1.0f);
                } catch (Exception e) {
                    // fall back to the PhoneDevice level
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "AudioControls init failed, using PhoneDevice level: " + e.getMessage());
                    // If AudioControls throws, the slider shows the stored level and
                    // oldPlaybackLevel keeps that same value.
                    fx_slPlaybackDevices.setValue(playbackLevel.floatValue() * 100);
                }
            } else {
                fx_slPlaybackDevices.setValue(playbackLevel.floatValue() * 100);
            }

            Number ringLevel = (Number) localProperties.get("Ring level");

            if (ringLevel == null) {
                ringLevel = device.getRingLevel();
            }
            this.oldRingLevel = ringLevel.floatValue();

            fx_slRingDevices.setValue(ringLevel.floatValue() * 100);

            // The jitter slider runs up to 700 and defaults to 240 when minjitter is missing. A
            // non-Number value fails the cast and is printed, and the slider stays where it was.
            fx_slJitterBuffer.setMaxValue(700);

            try {
                int minJitter = (localProperties.get("minjitter") == null) ? 240 : ((Number) localProperties.get("minjitter")).intValue();
                fx_slJitterBuffer.setValue(minJitter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The echo tail runs up to 500 with a default of 150, handled the same way as
            // minjitter.
            fx_slAEC.setMaxValue(500);
            try {
                int aecTail = (localProperties.get("AEC tail") == null) ? 150 : ((Number) localProperties.get("AEC tail")).intValue();
                fx_slAEC.setValue(aecTail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // AGC IN drives the playback toggle and AGC OUT drives the record toggle. A
            // non-Boolean value fails the cast and is printed.
            try {
                fx_tsPlaybackAGC.setSelectedWithAction((Boolean) localProperties.get("AGC IN"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            fx_tsPlaybackAGC.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbPlaybackAGC));

            setLabelTextFill(fx_tsPlaybackAGC.isSelected(), fx_lbPlaybackAGC);

            try {
                fx_tsRecordAGC.setSelectedWithAction((Boolean) localProperties.get("AGC OUT"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            fx_tsRecordAGC.addSelectedListener(isSelected -> setLabelTextFill(isSelected, fx_lbRecordAGC));
            setLabelTextFill(fx_tsRecordAGC.isSelected(), fx_lbRecordAGC);

            List<String> playbackDevicesList = new ArrayList<>();
            List<String> ringDevicesList = new ArrayList<>();

            // The playback and ring lists come from the same source lines, so both combos offer
            // the same names. Record devices come from the target lines in
            // initMicrophoneDeviceComboBox.
            Enumeration en = device.getAudioSourceLines();
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                playbackDevicesList.add(name);
                ringDevicesList.add(name);
            }

            // Each of the three init calls captures its old device name for onCloseStage.
            initMicrophoneDeviceComboBox(device, (String) localProperties.get("Microphone device"));
            initSpeakerDeviceComboBox(clientConnector, device, playbackDevicesList, (String) localProperties.get("Speaker device"));
            initRingDeviceComboBox(clientConnector, device, ringDevicesList, (String) localProperties.get("Ring device"));
        });
    }

    /**
     * The test button runs a TimerTest meter and, on a separate thread, writes the chosen ring
     * device straight to the connector, waits, applies the slider level and plays ringin.wav from
     * the sounds folder under the working directory. That property write stays until it is saved
     * or reverted by onCloseStage.
     */
    private void initRingDeviceComboBox(ClientConnector clientConnector, PhoneDevice device, List<String> ringDevicesList,
                                        String ringDevice) {
        fx_cbRingDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_ibRingDevices.addMouseEventHandler(e -> {
            try {
                TimerTest ttest = new TimerTest(fx_ibRingDevices, fx_pbRingIndicator, 3);
                // Each click starts another meter thread, even if the previous one is still
                // running.
                new Thread(ttest).start();

                new Thread(() -> {
                    try {

                        clientConnector.setProperty("Ring device", fx_cbRingDevices.getSelectedItem());
                        // The level and the sound follow the device-property write after a 500 ms
                        // pause.
                        Thread.sleep(500);

                        device.setRingLevel((float) fx_slRingDevices.getValue() / 100);
                        device.playPagingLine(System.getProperty("user.dir") + "/sounds/ringin.wav", 10);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }).start();
            } catch (Exception e2) {
                e2.printStackTrace();
                ClientSingleton.getInstance().showAlert(e2.getMessage());
            }
        });
        // If the saved name is not matched, getCurrentDeviceName picks the first listed name. With
        // an empty list it returns an empty name, and the device's paging line is selected
        // instead.
        fx_cbRingDevices.addItemsList(ringDevicesList, true);
        Pair<Boolean, String> pair = getCurrentDeviceName(ringDevicesList, ringDevice);
        oldRingDevice = pair.getValue();

        fx_cbRingDevices.setSelectedItem(!oldRingDevice.isEmpty() ? oldRingDevice : device.getPagingLine());
    }

    /**
     * Works like the ring test, but plays a ringback through the chosen speaker at the slider
     * level. On Mac the previous device level is put back 500 ms after the ringback call, so the
     * test leaves the device at its earlier level.
     */
    private void initSpeakerDeviceComboBox(ClientConnector clientConnector, PhoneDevice device, List<String> playbackDevicesList,
                                           String speakerDevice) {

        fx_cbPlaybackDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_ibPlaybackDevices.addMouseEventHandler(e -> {
            try {
                TimerTest ttest = new TimerTest(fx_ibPlaybackDevices, fx_pbPlaybackIndicator, 3);
                new Thread(ttest).start();

                new Thread(() -> {
                    try {
                        clientConnector.setProperty("Speaker device", fx_cbPlaybackDevices.getSelectedItem());
                        Thread.sleep(500);

                        float previousPlaybackLevel = device.getPlaybackLevel();
                        device.setPlaybackLevel((float) fx_slPlaybackDevices.getValue() / 100);
                        device.playRingback(3);

                        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                            Thread.sleep(500);
                            device.setPlaybackLevel(previousPlaybackLevel);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }).start();
            } catch (Exception e2) {
                e2.printStackTrace();
                ClientSingleton.getInstance().showAlert(e2.getMessage());
            }
        });
        fx_cbPlaybackDevices.addItemsList(playbackDevicesList, true);
        Pair<Boolean, String> pair = getCurrentDeviceName(playbackDevicesList, speakerDevice);
        oldSpeakerDevice = pair.getValue();

        // An empty name, which comes from an empty list, falls back to the device's current source
        // line.
        fx_cbPlaybackDevices.setSelectedItem(!oldSpeakerDevice.isEmpty() ? oldSpeakerDevice : device.getAudioSourceLine());
    }

    /**
     * Record devices come from the target lines. Choosing one in the combo only logs it; the
     * device line is set when a test starts, and the name is stored as Microphone device on save.
     */
    private void initMicrophoneDeviceComboBox(PhoneDevice device, String microphoneDevice) {
        List<String> recordDevicesList = new ArrayList<>();
        Enumeration en = device.getAudioTargetLines();
        while (en.hasMoreElements()) {
            String name = en.nextElement().toString();
            recordDevicesList.add(name);
        }

        fx_cbRecordDevices.addItemsList(recordDevicesList, new IMenuActionListener() {
            @Override
            public void actionPerformed(Object item) {
                ClientSingleton.toLog(getClass().getSimpleName(), "set new record device =" + item
                        + " device.setRecordLevel_ 1=" + currentRecordLevel);
            }

            @Override
            public void dropDownHided() {

            }
        }, true);
        // The old name is captured before any test can switch the line, so onCloseStage can put it
        // back.
        oldMicrophoneDevice = getCurrentDeviceName(recordDevicesList, microphoneDevice).getValue();

        fx_cbRecordDevices.setSelectedItem(!oldMicrophoneDevice.isEmpty() ? oldMicrophoneDevice : device.getAudioTargetLine());
        fx_cbRecordDevices.setArrowPosition(Pos.CENTER_RIGHT);
        fx_ibRecordDevices.addMouseEventHandler(e -> {
            // micTest is created lazily and set back to null on stop, because a Task cannot be run
            // twice.
            if (micTest == null) {
                micTest = new MicTest();
            }

            // A click while the test is running stops it.
            if (micTest.running) {
                stopMicTest(device);
            } else {
                try {
                    // Any earlier binding is dropped first, and then the meter follows this task's
                    // progress.
                    fx_pbRecordIndicator.progressProperty().unbind();
                    fx_pbRecordIndicator.progressProperty().bind(micTest.progressProperty());

                    // The device is switched to the selected microphone and to the slider level
                    // (80 becomes 0.8) before capture test mode turns on and the polling thread
                    // starts.
                    device.setAudioTargetLine((String) fx_cbRecordDevices.getSelectedItem());
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "set new record device in test =" + device.getAudioTargetLine()
                            + " device.setRecordLevel_ 1=" + currentRecordLevel);
                    device.setRecordLevel((float) fx_slRecordDevices.getValue() / 100);

                    ClientSingleton.toLog(this.getClass().getSimpleName(), "device.getRecordLevel 2=" + device.getRecordLevel());

                    device.setAudioCaptureTest(true);

                    micTest.running = true;
                    new Thread(micTest).start();

                } catch (Exception e2) {
                    // On failure the alert is shown and micTest stays not running, so the next
                    // click tries again.
                    ClientSingleton.getInstance().showAlert(e2.getMessage());
                }
            }
        });
    }

    /**
     * Order matters. Clearing running ends the MicTest loop. Unbinding comes before
     * setProgress(0), because JavaFX throws when a bound property is set. micTest is dropped because
     * a Task can run only once, so the next click builds a new one.
     */
    private void stopMicTest(PhoneDevice device) {
        micTest.running = false;
        fx_pbRecordIndicator.progressProperty().unbind();
        device.setAudioCaptureTest(false);
        fx_pbRecordIndicator.setProgress(0);
        micTest = null;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Stop MicTest done");
    }

    /**
     * Returns whether the name is a fallback, and the name to select. An exact match is kept.
     * Otherwise the first listed name that starts with the saved one is used, so Headset saved
     * with [Speaker, Headset 2] gives (false, Headset 2). No match, or a null or blank saved name,
     * gives the first entry with true, such as (true, Speaker). An empty list gives (false, "").
     */
    public static Pair<Boolean, String> getCurrentDeviceName(List<String> devicesList, String currentDevice) {
        String name = "";
        boolean isNewDevice = false;
        if (currentDevice != null && !currentDevice.trim().isEmpty() && !devicesList.isEmpty()) {
            if (!devicesList.contains(currentDevice)) {
                name = checkOldName(devicesList, currentDevice);
            } else {
                name = currentDevice;
            }
        }

        if (name.isEmpty() && !devicesList.isEmpty()) {
            name = devicesList.get(0);
            isNewDevice = true;
        }
        return new Pair<>(isNewDevice, name);
    }

    /**
     * Prefix match in list order, where the first hit wins. An empty result means no name matched.
     */
    private static String checkOldName(List<String> devicesList, String currentDevice) {
        for (String name : devicesList) {
            if (name.startsWith(currentDevice)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Wires the tab labels. Each click goes through setSelectTab, so clicking the current tab does
     * nothing and only a real change loads a pane. PBX and hot key panes are built by new
     * controllers that are given this instance, and the audio pane is built in a later runLater.
     * Without video rights, the video label is taken off the tab bar.
     */
    private void initComponents() {

        fx_Title.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        fx_pContent.prefWidthProperty().bind(fx_MainPane.widthProperty());

        fx_progressBarPane.prefWidthProperty().bind(fx_pContent.widthProperty());
        fx_progressBarPane.prefHeightProperty().bind(fx_pContent.heightProperty());

        // The progress overlay is defined in settings.fxml but detached at once; contact import
        // and export attach it while they run.
        spSettingsPane.getChildren().remove(fx_progressBarPane);

        // All tab labels start grey and underlined, and setSelectTab then styles the chosen one.
        fx_lbGeneral.setLabelFontColor("#969aae");
        fx_lbAudio.setLabelFontColor("#969aae");
        fx_lbHotkeys.setLabelFontColor("#969aae");

        fx_lbGeneral.setUnderlinedStyle();
        fx_lbAudio.setUnderlinedStyle();
        fx_lbHotkeys.setUnderlinedStyle();

        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.setLabelFontColor("#969aae");
            fx_lbVideo.setUnderlinedStyle();
        }

        fx_lbPBXOptions.setLabelFontColor("#969aae");
        fx_lbPBXOptions.setUnderlinedStyle();

        VBox.setVgrow(fx_pContent, Priority.ALWAYS);
        ClientSingleton.getInstance().setMouseCursor(fx_lbGeneral);
        ClientSingleton.getInstance().setMouseCursor(fx_lbAudio);
        ClientSingleton.getInstance().setMouseCursor(fx_lbVideo);
        ClientSingleton.getInstance().setMouseCursor(fx_lbHotkeys);
        fx_lbGeneral.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (setSelectTab(TAB_GENERAL)) {
                addGeneralPane();
            }
        });

        ClientSingleton.getInstance().setMouseCursor(fx_lbPBXOptions);
        fx_lbPBXOptions.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (setSelectTab(TAB_PBX_OPTIONS)) {
                // Each PBX visit registers for .hasNewPrompt again and replaces the PBX
                // controller.
                initObservable();
                pbxOptionsController = new PBXOptionsController(this);
                pbxOptionsController.addPBXOptionsPane();
            }
        });

        fx_lbAudio.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (setSelectTab(TAB_AUDIO)) {
                ClientSingleton.getInstance().runLater(this::addAudioPane);
            }
        });

        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                if (setSelectTab(TAB_VIDEO)) {
                    addVideoPane();
                }
            });
        } else {
            fx_bhLabels.getChildren().remove(fx_lbVideo);
        }

        fx_lbHotkeys.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (setSelectTab(TAB_HOTKEYS)) {
                hotKeysController = new HotKeysController(this);
                hotKeysController.addHotkeysPane();
            }
        });

        // Closing reverts device choices and levels and releases everything before hiding. Nothing
        // is saved.
        fx_CloseStage.addMouseEventHandler(event -> {
            onCloseStage();
            myPopupWindow.hide();
        });
        // Marks General as current without loading it. The constructor loads the pane itself once
        // the window exists.
        setSelectTab(TAB_GENERAL);
    }

    /**
     * Reverts what the audio tests wrote while the window was open. Each device property that now
     * differs from the name captured in initAudioSettings is set back, then each level that
     * differs from the captured one is restored on the phone device, with playback restored only
     * on Windows. A failure in the property part is printed and the level part still runs, then
     * onRelease.
     */
    private void onCloseStage() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();
            try {
                // reset changes
                if (oldSpeakerDevice != null) {
                    String speakerDevice = (String) localProperties.get("Speaker device");
                    // A missing current property is left alone, so a device that was never stored
                    // is not written.
                    if (speakerDevice != null && !oldSpeakerDevice.equals(speakerDevice)) {
                        clientConnector.setProperty("Speaker device", oldSpeakerDevice);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_CloseStage changeSpeaker()");
                    }
                }

                if (oldMicrophoneDevice != null) {
                    String microphoneDevice = (String) localProperties.get("Microphone device");
                    if (microphoneDevice != null && !oldMicrophoneDevice.equals(microphoneDevice)) {
                        clientConnector.setProperty("Microphone device", oldMicrophoneDevice);
                    }
                }

                if (oldRingDevice != null) {
                    String ringDevice = (String) localProperties.get("Ring device");
                    if (ringDevice != null && !oldRingDevice.equals(ringDevice)) {
                        clientConnector.setProperty("Ring device", oldRingDevice);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            PhoneDevice audioDevice = clientConnector.getPhoneDevice();

            ClientSingleton.toLog(this.getClass().getSimpleName(), "onCloseSettingsStage ClientUtil.getOS()="
                    + ClientUtil.getOS());

            if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                // Restore the original playback level on Windows.
                if (oldPlaybackLevel != -1f && clientConnector.getPlaybackLevel() != oldPlaybackLevel) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "onCloseSettingsStage setPlaybackLevel");
                    audioDevice.setPlaybackLevel(oldPlaybackLevel);
                }
            }

            // The -1 check skips this restore when the audio tab never loaded, as it does for
            // playback above.
            if (oldRecordLevel != -1f && clientConnector.getRecordLevel() != oldRecordLevel) {
                audioDevice.setRecordLevel(oldRecordLevel);
            }

            if (oldRingLevel != -1f && clientConnector.getRingLevel() != oldRingLevel) {
                audioDevice.setRingLevel(oldRingLevel);
            }
        });

        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_CloseStage onRelease()");
        onRelease();
    }

    /**
     * Tears down what the open window holds. That covers video capture unless the active line is a
     * video call, any running mic test, the size bindings set up by the tabs, the settings camera
     * in the video processor, and the PBX and hot key controllers. The null checks let it run
     * whichever tabs were visited.
     */
    private void onRelease() {

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // Capture stops when there is no active line or the active line has no video, so a
            // video call keeps its camera.
            if (AudioCaller.getActiveLine() == null || (AudioCaller.getActiveLine() != null && !AudioCaller.getActiveLine().isVideoEnabled())) {
                if (ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().isCapturing()) {
                    ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().setCapturing(false);
                }
            }

            // micTest is null after stopMicTest, so this stops only a test that is still marked
            // running.
            if (micTest != null) {
                if (micTest.running) {
                    stopMicTest(clientConnector.getPhoneDevice());
                }
            }
        });

        // Drops the constructor's root-size bindings; the width binding on fx_pContent from
        // initComponents is dropped next.
        fx_MainPane.prefHeightProperty().unbind();
        fx_MainPane.prefWidthProperty().unbind();

        // The settings camera is removed from the processor whether or not the video tab was
        // opened.
        ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().removeSettingCamera();

        fx_pContent.prefWidthProperty().unbind();

        if (pbxOptionsController != null) {
            pbxOptionsController.onRelease();
        }

        if (hotKeysController != null) {
            hotKeysController.onRelease();
        }

        if (fx_vbGeneral != null) {
            fx_vbGeneral.prefWidthProperty().unbind();
            fx_vbGeneral.prefHeightProperty().unbind();
            fx_bottomPane.prefWidthProperty().unbind();
        }

        if (fx_vbAudio != null) {
            fx_vbAudio.prefWidthProperty().unbind();
        }

        // fx_Bottom, bound in the constructor, is unbound only inside this branch.
        if (fx_CameraVideoPane != null) {
            fx_Bottom.prefWidthProperty().unbind();
            fx_CameraVideoPane.prefWidthProperty().unbind();
            fx_CameraVideoPane.prefHeightProperty().unbind();
            if (cameraImageViewer != null && cameraImageViewer.getFrameView() != null) {
                cameraImageViewer.getFrameView().prefWidthProperty().unbind();
                cameraImageViewer.getFrameView().prefHeightProperty().unbind();
            }
        }

        // The overlay's bindings from initComponents are dropped whether or not it was ever shown.
        if (fx_progressBarPane != null) {
            fx_progressBarPane.prefWidthProperty().unbind();
            fx_progressBarPane.prefHeightProperty().unbind();
        }
    }

    /**
     * Returns false when the tab is already current, and callers then skip reloading its pane.
     * Otherwise it records the tab and restyles every label so only the chosen one looks selected.
     * The video label is touched only with video rights, because initComponents removed it
     * otherwise.
     */
    private boolean setSelectTab(int tab) {
        if (currentTab == tab) {
            return false;
        }

        currentTab = tab;

        fx_lbGeneral.setSelectedStyle(tab == TAB_GENERAL);
        Theme.getInstance().applyTabTo(fx_lbGeneral, tab == TAB_GENERAL);
        fx_lbPBXOptions.setSelectedStyle(tab == TAB_PBX_OPTIONS);
        Theme.getInstance().applyTabTo(fx_lbPBXOptions, tab == TAB_PBX_OPTIONS);
        fx_lbAudio.setSelectedStyle(tab == TAB_AUDIO);
        Theme.getInstance().applyTabTo(fx_lbAudio, tab == TAB_AUDIO);

        if (ClientSingleton.getInstance().canVideo()) {
            fx_lbVideo.setSelectedStyle(tab == TAB_VIDEO);
            Theme.getInstance().applyTabTo(fx_lbVideo, tab == TAB_VIDEO);
        }

        fx_lbHotkeys.setSelectedStyle(tab == TAB_HOTKEYS);
        Theme.getInstance().applyTabTo(fx_lbHotkeys, tab == TAB_HOTKEYS);
        return true;
    }

    /**
     * Relies on a constructor that completed, since the popup window is created there.
     */
    public void show() {
        myPopupWindow.show();
    }

    /**
     * Runs through TimerExecutor.start. It builds a new local property map from whichever controls
     * exist, applying audio lines and levels to the phone device along the way. It writes the
     * server options (recording, plus forwarding, lines, call waiting and transcription when the
     * PBX tab was opened) through setOptions, then stores the local map with setProperties and
     * saves hot keys. Controls of tabs never opened are null, and their keys are left out.
     */
    private void saveChanges() {
        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

                Map<String, Object> localProperties = new HashMap<>();

                PhoneDevice audioDevice = clientConnector.getPhoneDevice();

                // A failed source-line switch is printed, and the level and device name are still
                // stored.
                if (fx_cbPlaybackDevices != null) {
                    try {
                        audioDevice.setAudioSourceLine((String) fx_cbPlaybackDevices.getSelectedItem());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // The 0 to 100 slider becomes 0 to 1, so 45 gives 0.45.
                    float sliderPlayback = (float) fx_slPlaybackDevices.getValue() / 100;

                    if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                        // On Windows the system volume takes the slider value; the device level stays at 1.0 if that succeeds.
                        try {
                            boolean applied = AudioControls.getInstance().setVolume(sliderPlayback);
                            // If setVolume reports false, the device level takes the slider value
                            // instead. On other systems the device level is not changed in this
                            // block.
                            audioDevice.setPlaybackLevel(applied ? 1.0f : sliderPlayback);
                        } catch (Exception e) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(),
                                    "AudioControls.setVolume failed: " + e.getMessage());
                            audioDevice.setPlaybackLevel(sliderPlayback);
                        }
                    }

                    localProperties.put("Playback level", sliderPlayback);

                    localProperties.put("Speaker device", fx_cbPlaybackDevices.getSelectedItem().toString());
                }

                if (fx_cbRecordDevices != null) {
                    // For the microphone only the name goes into the map, while the record level
                    // is applied to the device at once.
                    localProperties.put("Microphone device", fx_cbRecordDevices.getSelectedItem().toString());
                    audioDevice.setRecordLevel((float) fx_slRecordDevices.getValue() / 100);
                }

                if (fx_cbRingDevices != null) {
                    try {
                        // If the paging line switch throws, the ring level is not applied, but the
                        // ring device name is still stored.
                        audioDevice.setPagingLine((String) fx_cbRingDevices.getSelectedItem());
                        audioDevice.setRingLevel((float) fx_slRingDevices.getValue() / 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    localProperties.put("Ring device", fx_cbRingDevices.getSelectedItem().toString());
                }

                if (fx_slJitterBuffer != null) {
                    // Slider values are cut to int, so 240.7 is stored as 240.
                    localProperties.put("minjitter", (int) fx_slJitterBuffer.getValue());
                }

                if (fx_slAEC != null) {
                    localProperties.put("AEC tail", (int) fx_slAEC.getValue());
                }

                if (fx_tsRecordAGC != null) {
                    localProperties.put("AGC OUT", fx_tsRecordAGC.isSelected());
                }

                if (fx_tsPlaybackAGC != null) {
                    localProperties.put("AGC IN", fx_tsPlaybackAGC.isSelected());
                }

                if (fx_tsMuteAllGroupChatNotification != null) {
                    localProperties.put("disableGroupChatNotification", fx_tsMuteAllGroupChatNotification.isSelected());
                }

                if (fx_tsSaveCallsRecords != null) {
                    localProperties.put(Constants.SAVE_CALL_RECORDS, fx_tsSaveCallsRecords.isSelected());
                }

                if (fx_tsOpenUrlInExternalBrowser != null) {
                    localProperties.put(Constants.OPEN_URL_IN_EB, fx_tsOpenUrlInExternalBrowser.isSelected());
                }

                if (fx_tsIgnoreEndCall != null) {
                    localProperties.put("ignoreEndCall", fx_tsIgnoreEndCall.isSelected());
                }

                // Saving also switches the key hook watcher: it starts when highlighting is
                // allowed and stops when highlighting is disabled. The branch runs on Mac too,
                // where the row is hidden but the toggle still exists.
                if (fx_tsDisableHighlightToCall != null) {
                    localProperties.put("disableHighLightToCall", fx_tsDisableHighlightToCall.isSelected());

                    if (!fx_tsDisableHighlightToCall.isSelected()) {
                        ClientSingleton.getInstance().startKeyHookWatcher();
                    } else {
                        ClientSingleton.getInstance().stopKeyHookWatcher();
                    }
                }

                if (fx_tsOpenChatAfterAnswer != null) {
                    localProperties.put(Constants.OPEN_CHAT_AFTER_ANSWER, fx_tsOpenChatAfterAnswer.isSelected());
                }

                if (fx_tsAudioDevicesNotification != null) {
                    localProperties.put(Constants.AUDIO_DEVICES_NOTIFICATION, fx_tsAudioDevicesNotification.isSelected());
                }

                if (fx_tfNotificationTimeout != null) {
                    // An empty field stores the default 8, and text such as 12 stores 12.
                    int notificationTimeout = 8;
                    if (!fx_tfNotificationTimeout.getText().isEmpty()) {
                        try {
                            notificationTimeout = Integer.parseInt(fx_tfNotificationTimeout.getText());
                        } catch (NumberFormatException e) {
                            // the number filter also lets '#' and '*' through; keep the default then
                        }
                    }
                    localProperties.put("notification_timeout", notificationTimeout);
                }

                if (hotKeysController != null) {
                    if (hotKeysController.getFx_tsSteelFocus() != null) {
                        localProperties.put(Constants.STEEL_FOCUS, hotKeysController.getFx_tsSteelFocus().isSelected());
                    }
                }

                if (fx_SaveCallsRecordsPath != null) {
                    String path = fx_SaveCallsRecordsPath.getText();
                    // An empty path turns saving off, replacing the SAVE_CALL_RECORDS value put
                    // above.
                    if (path != null && !path.isEmpty()) {
                        localProperties.put(Constants.SAVE_CALL_RECORDS_PATH, path);
                    } else {
                        localProperties.put(Constants.SAVE_CALL_RECORDS, false);
                    }
                }

                // Options are read back from the connector, so keys not set below keep the values
                // the connector returned.
                Map<String, Object> clientOptions = ClientSingleton.getInstance().getClientConnector().get().getOptions();
                if (clientOptions == null) {
                    clientOptions = new HashMap<>();
                }

                if (fx_tsRecordCalls != null) {
                    clientOptions.put("recording", fx_tsRecordCalls.isSelected());
                }

                // Forwarding is written only with PBX rights, and only when the PBX tab was opened.
                if (pbxOptionsController != null) {
                    if (canSetPBXOptions()) {
                        // An empty forwarding number turns that forward off and clears the number,
                        // whatever the toggle shows. With a number, the toggle and the number are
                        // stored as they are. Not-answered forwarding is stored as shown, and its
                        // timeout only when the field parses as an integer.
                        if (!pbxOptionsController.getFx_tfUnconditional().getText().isEmpty()) {
                            clientOptions.put("fwdall", pbxOptionsController.getFx_tsUnconditional().isSelected());
                            clientOptions.put("fwdallnumber", pbxOptionsController.getFx_tfUnconditional().getText());
                        } else {
                            clientOptions.put("fwdall", false);
                            clientOptions.put("fwdallnumber", "");
                        }

                        if (!pbxOptionsController.getFx_tfNotRegistered().getText().isEmpty()) {
                            clientOptions.put("fwdnreg", pbxOptionsController.getFx_tsNotRegistered().isSelected());
                            clientOptions.put("fwdnregnumber", pbxOptionsController.getFx_tfNotRegistered().getText());
                        } else {
                            clientOptions.put("fwdnreg", false);
                            clientOptions.put("fwdnregnumber", "");
                        }

                        if (!pbxOptionsController.getFx_tfBusyLines().getText().isEmpty()) {
                            clientOptions.put("fwdbusy", pbxOptionsController.getFx_tsBusyLines().isSelected());
                            clientOptions.put("fwdbusynumber", pbxOptionsController.getFx_tfBusyLines().getText());
                        } else {
                            clientOptions.put("fwdbusy", false);
                            clientOptions.put("fwdbusynumber", "");
                        }

                        clientOptions.put("fwdnans", pbxOptionsController.getFx_tsNotAnswered().isSelected());
                        clientOptions.put("fwdnansnumber", pbxOptionsController.getFx_tfNotAnswered().getText());
                        try {
                            clientOptions.put("fwdtimeout", Integer.parseInt(pbxOptionsController.getFx_tfNotAnsweredTime().getText()));
                        } catch (Exception e) {
                        }

                        clientOptions.put("voicemail", pbxOptionsController.getFx_ibVoiceMail().isSelected());
                        // The greeting file is saved together with the other PBX options, and only
                        // with PBX rights.
                        pbxOptionsController.saveGreetingFile();
                    }

                    int lines;

                    try {
                        // Incoming lines: an empty field, 0, or more than the channel count gives
                        // the channel count, so with 4 channels 2 stays 2 and 6 becomes 4. Text
                        // that does not parse throws inside the check, and then neither the option
                        // nor the property is written.
                        int maxlines = clientConnector.getPhoneDevice().getLineChannels().size();

                        if (!pbxOptionsController.getFx_tfLinesCount().getText().isEmpty()
                                && !"0".equals(pbxOptionsController.getFx_tfLinesCount().getText())
                                && Integer.parseInt(pbxOptionsController.getFx_tfLinesCount().getText()) <= maxlines) {
                            lines = Integer.parseInt(pbxOptionsController.getFx_tfLinesCount().getText());
                        } else {
                            lines = maxlines;
                        }

                        ClientSingleton.toLog(this.getClass().getSimpleName(), "INCOMING_LINES lines=" + lines);

                        clientOptions.put("Incoming lines", lines);
                        // The line count goes into the options and also straight into the
                        // connector's properties, outside the local map.
                        ClientSingleton.getInstance().getClientConnector().get().setProperty("Incoming lines", lines);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    clientOptions.put("CallWaiting", pbxOptionsController.getFx_tsCallWaiting().isSelected());
                    clientOptions.put("transcription", pbxOptionsController.getFx_tsTranscription().isSelected());

                    // Auto answer settings go into local properties only when changing them is
                    // allowed, and a delay that does not parse is left out.
                    if (ClientSingleton.getInstance().canChangeAutoAnswerOption()) {
                        localProperties.put("Auto answer", pbxOptionsController.getFx_tsAutoCallPicUp().isSelected());
                        try {
                            localProperties.put("Auto answer delay", Integer.parseInt(pbxOptionsController.getFx_tfAutoCallPicUp()
                                    .getText()));
                        } catch (Exception e) {
                        }
                    }
                }

                try {
                    clientConnector.setOptions(clientOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(), "save features=" + clientOptions);
                // Connection speed is always stored as 0.
                int cspeed = 0;

                localProperties.put("Connection speed", cspeed);

                // Video settings are written only with video rights and after the video tab has
                // built its combos. An empty device choice removes Camera device from this map.
                if (ClientSingleton.getInstance().canVideo() && fx_cbVideoDevices != null) {
                    Object selectedDevice = fx_cbVideoDevices.getSelectedItem();
                    if (selectedDevice != null) {
                        localProperties.put("Camera device", selectedDevice.toString());

                        if (fx_cbResolution.getSelectedItem() != null) {
                            String format = fx_cbResolution.getSelectedItem().toString();

                            localProperties.put("Camera format", format);
                            VideoDevice device = clientConnector.getPhoneDevice().getVideoDevice();

                            // 640x480 splits into 640 and 480, which become the video device's
                            // output width and height.
                            String[] formats = format.split("x");

                            if (formats[0] != null && !formats[0].isEmpty()) {
                                device.setOutputFormat(Integer.parseInt(formats[0]), Integer.parseInt(formats[1]), "RGB24");
                            }
                        }

                        if (fx_cbBitrate.getSelectedItem() != null) {
                            localProperties.put("Video bitrate", fx_cbBitrate.getSelectedItem().toString());
                        }
                    } else {
                        localProperties.remove("Camera device");
                    }

                    // The restricted toggle picks one of two default capability sets, adding
                    // max-recv-level when restricted. The single-element vector is what
                    // initVideoSettings reads back.
                    VideoCapability h264;
                    if (fx_tsRestricted.isSelected()) {
                        h264 = VideoCapability.getDefaultCapabilities(3);
                        h264.setParameter("max-recv-level", "001f");
                    } else {
                        h264 = VideoCapability.getDefaultCapabilities(4);
                    }
                    Vector<VideoCapability> vcaps = new Vector<>();
                    vcaps.add(h264);
                    localProperties.put("Video capabilities", vcaps);
                }

                if (fx_slRecordDevices != null) {
                    // These levels are stored as doubles, replacing the float Playback level put
                    // earlier with the same slider value divided by 100.
                    localProperties.put("Record level", fx_slRecordDevices.getValue() / 100.0);
                    localProperties.put("Playback level", fx_slPlaybackDevices.getValue() / 100.0);
                    localProperties.put("Ring level", fx_slRingDevices.getValue() / 100.0);
                }

                // The popup mode is always stored, taken from the last selectShowPopupMode call.
                localProperties.put(Constants.SHOW_POPUP, currentShowPopupMode);

                try {
                    clientConnector.setProperties(localProperties);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "saved properties=" + clientConnector.getProperties());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // save hotkeys
            HotKeysUtils.getInstance().saveHotKeys();
        });
    }

    /**
     * False when no connector is present; otherwise the connector's own answer.
     */
    private boolean canSetPBXOptions() {
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> atomicBoolean.set(clientConnector.canSetPBXOptions()));

        return atomicBoolean.get();
    }

    /**
     * Only .hasNewPrompt is handled, and only while a PBX controller exists.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> message) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "greetingFile onNotifiedMessage action = " + action + " pbxOptionsController=" + pbxOptionsController);
        if (".hasNewPrompt".equals(action) && pbxOptionsController != null) {
            pbxOptionsController.hasNewVoicePrompt();
        }
    }

    /**
     * Called on each visit to the PBX tab.
     */
    private void initObservable() {
        String[] actions = new String[]{".hasNewPrompt"};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    /**
     * Key filter: the last character of each typed string must be a digit, '#' or '*', or the
     * event is consumed. An empty string throws when indexed, the exception is swallowed, and the
     * key passes.
     */
    public void setInputNumbersFilter(TextField textField) {
        textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            try {
                char[] ar = event.getCharacter().toCharArray();
                char ch = ar[event.getCharacter().toCharArray().length - 1];
                if (!((ch >= '0') && (ch <= '9')) && (ch != '#') && (ch != '*')) {
                    event.consume();
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Inline style for plain text fields: font size 14 followed by Theme.getFontResolution(), grey
     * text, and the same TEXT_FIELD_RADIUS as getBorderStyle.
     */
    public String getTextFieldBaseStyle() {
        return " -fx-control-inner-background: #f1f2f5;" +
                "    -fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                "    -fx-font-size: 14" + Theme.getFontResolution() + ";" +
                "    -fx-text-fill:#656a7c;" +
                "   -fx-text-box-border: transparent;" +
                "    -fx-border-radius: " + Constants.TEXT_FIELD_RADIUS + ";" +
                "    -fx-background-radius: " + Constants.TEXT_FIELD_RADIUS + ";" +
                "    -fx-padding: 5;" +
                "-fx-background-insets: 0;" +
                "-fx-background-color: transparent, #f1f2f5, transparent, #f1f2f5;" +
                "-fx-prompt-text-fill: #989898;";
    }

    public Pane getFx_pContent() {
        return fx_pContent;
    }

    //endregion
    class MicTest extends javafx.concurrent.Task<Void> {
        /**
         * Set true before the test thread starts and cleared by stopMicTest; the loop runs until it is cleared.
         */
        volatile boolean running;
        /**
         * Capture level is shown as progress out of 2000, so a level of 500 fills a quarter of the
         * meter.
         */
        int maxValue = 2000;

        @Override
        protected Void call() throws Exception {
            // The phone device is fetched once through an AtomicReference, because the lambda
            // cannot assign a local variable.
            AtomicReference<PhoneDevice> deviceAtomicReference = new AtomicReference<>();
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> deviceAtomicReference.set(clientConnector.getPhoneDevice()));
            // Polls every 100 ms. An interrupt only moves on to the next check, so the loop ends
            // only when running is cleared, and the meter is then set back to 0.
            while (running) {
                float level = deviceAtomicReference.get().getAudioCaptureLevel();
                updateProgress(level, maxValue);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    continue;
                }
            }

            updateProgress(0, maxValue);
            return null;
        }
    }

    class TimerTest extends javafx.concurrent.Task<Void> {

        /**
         * Fixed-length meter for the playback tests; it does not measure any sound.
         */
        private final ImageButton imageButton;
        private final ProgressBar progressBar;
        private final int maxValue;

        /**
         * The bar is bound to this task at construction, so the task must be built on the FX
         * thread, as the click handlers do. succeeded drops the binding.
         */
        public TimerTest(ImageButton imageButton, ProgressBar progressBar, int maxValue) {
            this.imageButton = imageButton;
            this.progressBar = progressBar;
            this.maxValue = maxValue;

            progressBar.progressProperty().bind(progressProperty());
        }

        @Override
        protected Void call() throws Exception {
            // With maxValue 3 there are 7 steps, from 0 to 6 out of 6, each followed by a 500 ms
            // sleep, about 3.5 s in all. An interrupt cuts that step's sleep short.
            for (int i = 0; i <= maxValue * 2; i++) {
                updateProgress(i, maxValue * 2);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    continue;
                }
            }

            // Progress goes back to 0 before the task ends.
            updateProgress(0, maxValue);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "TimerTest close");
            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            imageButton.setSelectedImage();
            progressBar.progressProperty().unbind();
        }
    }

}
