/*
 * Builds the PBX options settings page from an FXML layout, with this object as its controller,
 * and fills it from the client connector. addPBXOptionsPane loads the layout, ties each toggle
 * switch to its field and label colours, hides rows the connector does not allow, and then
 * schedules initPBXOptions on the FX thread to load the stored values. The voicemail greeting is
 * handled by addGreetingViewer, hasNewVoicePrompt and saveGreetingFile, which share
 * greetingViewer, the edit, remove and add links, and editedGreetingFile. addPBXOptionsPane must
 * run before any other method, because it is what injects the @FXML fields. onRelease undoes the
 * size bindings it sets up.
 */
package net.calrora.client.views.settings.pbxoptions;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.settings.SettingsController;

/**
 * One instance backs one loaded page. Several fields, such as greetingFile, are written from tasks
 * started on TimerExecutor as well as from FX event handlers.
 */
public class PBXOptionsController {

    /**
     * Owner page that supplies the border and text-field styles, label colouring, number filters,
     * link texts, the factory for text fields with search, and the content area this page is added
     * to.
     */
    private final SettingsController settingsController;
    /**
     * Stays null until a greeting file is found. After it is created it is kept, and only its file
     * is replaced, even after the greeting is removed.
     */
    private GreetingViewer greetingViewer;
    /**
     * The edit and remove links are created together with greetingViewer, so both stay null until
     * a greeting exists.
     */
    private Text edit;
    private Text remove;
    /**
     * The add link is only created when the connector allows PBX options to be set, so it stays
     * null otherwise.
     */
    private Text add;
    /**
     * The greeting last fetched from the server in initPBXOptions.
     */
    private File greetingFile;
    /**
     * The greeting chosen through the add or edit recorder. The remove action clears it, and
     * saveGreetingFile uploads it.
     */
    private File editedGreetingFile;
    @FXML
    private MyLabel fx_Transcription;
    @FXML
    private MyLabel fx_lbTranscription;
    @FXML
    private MyToggleSwitch fx_tsTranscription;
    @FXML
    private MyLabel fx_CallPickUp1;
    @FXML
    private MyLabel fx_CallPickUp2;
    @FXML
    private MyLabel fx_CallPickUp3;
    @FXML
    private TextField fx_tfLinesCount;
    @FXML
    private MyToggleSwitch fx_tsCallWaiting;
    @FXML
    private MyToggleSwitch fx_ibVoiceMail;
    private StackPane fx_vbPBXOptions;
    /**
     * The four TextFieldWithSearch fields are replaced in addPBXOptionsPane by fields built inside
     * fx_vbUnconditional, fx_vbNotRegistered, fx_vbNotAnswered and fx_vbBusyLines, but only when
     * PBX options can be set.
     */
    @FXML
    private TextFieldWithSearch fx_tfNotAnswered;
    @FXML
    private TextField fx_tfNotAnsweredTime;
    @FXML
    private MyToggleSwitch fx_tsNotRegistered;
    @FXML
    private TextFieldWithSearch fx_tfNotRegistered;
    @FXML
    private MyToggleSwitch fx_tsUnconditional;
    @FXML
    private TextFieldWithSearch fx_tfUnconditional;
    @FXML
    private MyLabel fx_lbVoiceMail;
    @FXML
    private MyLabel fx_CallForwarding;
    @FXML
    private MyLabel fx_CallForwarding1;
    @FXML
    private MyLabel fx_CallForwarding2;
    @FXML
    private MyLabel fx_CallForwarding3;
    @FXML
    private MyLabel fx_CallForwarding4;
    @FXML
    private Pane fx_vbUnconditional;
    @FXML
    private Pane fx_vbNotRegistered;
    @FXML
    private Pane fx_vbNotAnswered;
    @FXML
    private MyToggleSwitch fx_tsBusyLines;
    @FXML
    private TextFieldWithSearch fx_tfBusyLines;
    @FXML
    private MyToggleSwitch fx_tsNotAnswered;
    @FXML
    private MyLabel fx_CallWaiting;
    @FXML
    private MyLabel fx_TimeOut;
    @FXML
    private MyLabel fx_lbTimeOut;
    @FXML
    private MyLabel fx_VoiceMail;
    @FXML
    private MyToggleSwitch fx_tsAutoCallPicUp;
    @FXML
    private MyLabel fx_RecordGreeting;
    @FXML
    private MyLabel fx_NoRecordGreeting;
    @FXML
    private MyLabel fx_lbCallWaiting;
    @FXML
    private MyLabel fx_PbxLines;
    @FXML
    private MyLabel fx_lbPbxLines;
    @FXML
    private Pane fx_vbBusyLines;
    @FXML
    private GridPane fx_centerPane3;
    @FXML
    private HBox fx_hbNoGreeting;
    @FXML
    private HBox fx_hbAutoCallPicUp;
    @FXML
    private TextField fx_tfAutoCallPicUp;
    @FXML
    private HBox fx_hbButtonsPane;
    @FXML
    private HBox fx_hbTranscription;
    @FXML
    private HBox fx_hbTranscriptionEmpty;
    @FXML
    private VBox fx_MainStackPane;
    @FXML
    private VBox fx_vbCallForwarding;
    @FXML
    private GridPane fx_TopGridPane;
    @FXML
    private GridPane fx_gpCallForwarding;
    @FXML
    private HBox fx_hbNotAnsweredTime;

    public PBXOptionsController(SettingsController settingsController) {
        this.settingsController = settingsController;
    }

    /**
     * Shows a loading pane, loads the layout, wires the listeners that depend on the connector's
     * permissions, adds the page to the settings content, and schedules initPBXOptions. The
     * loading pane is removed in initPBXOptions, inside its connector check.
     */
    public void addPBXOptionsPane() {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("loading"));
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings/pbx_options/pbx_options.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            // The controller must be set before load() so that the loader injects the @FXML fields
            // into this instance rather than into a new one.
            loader.setController(this);
            fx_vbPBXOptions = loader.load();

            fx_vbCallForwarding.setStyle(settingsController.getBorderStyle());

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                Map<String, Object> localProperties = clientConnector.getProperties();
                // A missing "Auto answer" property counts as off. A present value is cast to
                // Boolean, so any other type would throw and end up in the catch below.
                boolean isAutoPicUp = localProperties.get("Auto answer") != null && (Boolean) localProperties.get("Auto answer");
                fx_tsAutoCallPicUp.setSelected(isAutoPicUp);
                settingsController.setLabelTextFill(isAutoPicUp, fx_CallPickUp1);
                settingsController.setLabelTextFill(isAutoPicUp, fx_CallPickUp2);
                settingsController.setLabelTextFill(isAutoPicUp, fx_CallPickUp3);

                // When the delay property is missing, the default is 30. Otherwise the value is
                // cast to Integer.
                int autoAnswerDelay = localProperties.get("Auto answer delay") == null ? 30 : (Integer) localProperties.get("Auto answer delay");

                // When the auto answer option cannot be changed, the whole auto answer row is
                // removed from the top grid instead of being wired.
                if (ClientSingleton.getInstance().canChangeAutoAnswerOption()) {
                    fx_tfAutoCallPicUp.setText(String.valueOf(autoAnswerDelay));
                    fx_tfAutoCallPicUp.setEditable(isAutoPicUp);
                    fx_tfAutoCallPicUp.setStyle(getTextFieldStyle());
                    // The text is read before editability changes and written back unchanged when
                    // the switch is turned off, so the delay value stays visible while the field
                    // is locked.
                    fx_tsAutoCallPicUp.addSelectedListener(isSelected -> {
                        String text = fx_tfAutoCallPicUp.getText();
                        fx_tfAutoCallPicUp.setEditable(isSelected);
                        if (!isSelected) {
                            fx_tfAutoCallPicUp.setText(text);
                        }

                        settingsController.setLabelTextFill(isSelected, fx_CallPickUp1);
                        settingsController.setLabelTextFill(isSelected, fx_CallPickUp2);
                        settingsController.setLabelTextFill(isSelected, fx_CallPickUp3);
                    });

                } else {
                    fx_TopGridPane.getChildren().remove(fx_hbAutoCallPicUp);
                }

                ClientSingleton.toLog(getClass().getSimpleName(), "addPBXOptionsPane clientConnector.canTranscribe() = " + clientConnector.canTranscribe());
                // The transcription rows are removed through runLater. initPBXOptions removes them
                // again with the same check.
                if (!clientConnector.canTranscribe()) {
                    ClientSingleton.getInstance().runLater(() -> {
                        fx_TopGridPane.getChildren().remove(fx_hbTranscription);
                        fx_TopGridPane.getChildren().remove(fx_hbTranscriptionEmpty);
                    });
                }
            });

            ClientSingleton.toLog(getClass().getSimpleName(), "addPBXOptionsPane start");
            fx_vbPBXOptions.prefWidthProperty().bind(settingsController.getFx_pContent().widthProperty());
            // An AtomicBoolean serves as a mutable holder the lambda can write to. Without a
            // connector it keeps its default of true, so the editable branch is taken.
            AtomicBoolean canSetPBXOptions = new AtomicBoolean(true);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                canSetPBXOptions.set(clientConnector.canSetPBXOptions());
            });
            fx_tfLinesCount.setStyle(settingsController.getTextFieldBaseStyle());
            fx_tfNotAnsweredTime.setStyle(settingsController.getTextFieldBaseStyle());
            // Without permission, the timeout row, fx_centerPane3 and the call forwarding heading
            // and grid are taken out. In that case the text fields with search are not replaced,
            // and add stays null.
            if (!canSetPBXOptions.get()) {
                fx_TopGridPane.getChildren().remove(fx_hbNotAnsweredTime);
                fx_MainStackPane.getChildren().remove(fx_centerPane3);
                fx_vbCallForwarding.getChildren().remove(fx_CallForwarding);
                fx_vbCallForwarding.getChildren().remove(fx_gpCallForwarding);
            } else {
                // Each field is rebuilt by settingsController inside its container pane with a
                // white colour, and the @FXML reference is overwritten so later code and the
                // getters use the new field.
                fx_tfUnconditional = settingsController.addTextFieldWithSearch(fx_vbUnconditional, "#ffffff");
                fx_tfNotRegistered = settingsController.addTextFieldWithSearch(fx_vbNotRegistered, "#ffffff");
                fx_tfNotAnswered = settingsController.addTextFieldWithSearch(fx_vbNotAnswered, "#ffffff");
                fx_tfBusyLines = settingsController.addTextFieldWithSearch(fx_vbBusyLines, "#ffffff");

                // 30 is shown until initPBXOptions replaces it with the stored "fwdtimeout" value,
                // if there is one.
                fx_tfNotAnsweredTime.setText(String.valueOf(30));
                settingsController.setInputNumbersFilter(fx_tfNotAnsweredTime);
                fx_tfNotAnswered.setInputNumbersFilter();
                // With clearing turned off, a forwarding number that has been typed in stays in
                // the field when its switch is turned off.
                fx_tfNotAnswered.setIsClearWhenNotEditable(false);
                // Each forwarding switch makes its own number field editable and recolours its
                // matching label: NotAnswered with fx_CallForwarding3, NotRegistered with 2,
                // Unconditional with 1, BusyLines with 4.
                fx_tsNotAnswered.addSelectedListener(isSelected -> {
                    fx_tfNotAnswered.setIsEditable(isSelected);
                    settingsController.setLabelTextFill(isSelected, fx_CallForwarding3);
                });

                fx_tfNotRegistered.setInputNumbersFilter();
                fx_tfNotRegistered.setIsClearWhenNotEditable(false);
                fx_tsNotRegistered.addSelectedListener(isSelected -> {
                    fx_tfNotRegistered.setIsEditable(isSelected);
                    settingsController.setLabelTextFill(isSelected, fx_CallForwarding2);
                });

                fx_tfUnconditional.setInputNumbersFilter();
                fx_tfUnconditional.setIsClearWhenNotEditable(false);
                fx_tsUnconditional.addSelectedListener(isSelected -> {
                    fx_tfUnconditional.setIsEditable(isSelected);
                    settingsController.setLabelTextFill(isSelected, fx_CallForwarding1);
                });

                fx_tfBusyLines.setInputNumbersFilter();
                fx_tfBusyLines.setIsClearWhenNotEditable(false);
                fx_tsBusyLines.addSelectedListener(isSelected -> {
                    fx_tfBusyLines.setIsEditable(isSelected);
                    settingsController.setLabelTextFill(isSelected, fx_CallForwarding4);
                });

                this.add = settingsController.setLinkText(ClientSingleton.getInstance().getString("group_add"));
                setLinkColor(add, false);
                // The link does nothing unless voicemail is on. It shows the recorder and reads
                // the chosen file, and a viewer is added only when that file exists.
                this.add.setOnMousePressed(event -> {
                    if (fx_ibVoiceMail.isSelected()) {
                        AudioMessagePane audioMessagePane = new AudioMessagePane();
                        audioMessagePane.show();
                        editedGreetingFile = audioMessagePane.getGreetingFile();
                        ClientSingleton.toLog(getClass().getSimpleName(), "editedGreetingFile = " + editedGreetingFile);

                        if (editedGreetingFile != null && editedGreetingFile.exists()) {
                            addGreetingViewer(editedGreetingFile);
                        }
                    }
                });

                // The link is appended only when the box holds exactly one child.
                if (fx_hbNoGreeting.getChildren().size() == 1) {
                    fx_hbNoGreeting.getChildren().add(add);
                }

                // Turning voicemail on or off recolours all three links. edit and remove are
                // null-checked because they only exist once a greeting viewer has been created.
                fx_ibVoiceMail.addSelectedListener(isSelected -> {
                    ClientSingleton.getInstance().setMouseCursor(this.add);
                    setLinkColor(this.add, isSelected);
                    if (edit != null) {
                        setLinkColor(edit, isSelected);
                    }

                    if (remove != null) {
                        setLinkColor(remove, isSelected);
                    }

                    settingsController.setLabelTextFill(isSelected, fx_VoiceMail);
                    settingsController.setLabelTextFill(isSelected, fx_RecordGreeting);
                });

                fx_centerPane3.setStyle(settingsController.getBorderStyle());

                settingsController.setLabelTextFill(true, fx_TimeOut);
                settingsController.setLabelTextFill(false, fx_lbTimeOut);
                settingsController.setLabelTextFill(false, fx_VoiceMail);
                settingsController.setLabelTextFill(false, fx_lbVoiceMail);
                settingsController.setLabelTextFill(false, fx_VoiceMail);
                settingsController.setLabelTextFill(false, fx_NoRecordGreeting);
                fx_CallForwarding.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
                fx_RecordGreeting.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
                settingsController.setInputNumbersFilter(fx_tfNotAnsweredTime);
            }
            fx_vbPBXOptions.prefHeightProperty().bind(settingsController.getFx_pContent().heightProperty());
            fx_tfLinesCount.setEditable(true);
            fx_tsCallWaiting.addSelectedListener(isSelected -> settingsController.setLabelTextFill(isSelected, fx_CallWaiting));
            fx_tsTranscription.addSelectedListener(isSelected -> settingsController.setLabelTextFill(isSelected, fx_Transcription));
        } catch (Exception e) {
            e.printStackTrace();
        }
        settingsController.setLabelTextFill(true, fx_PbxLines);
        settingsController.setLabelTextFill(false, fx_lbPbxLines);
        settingsController.setInputNumbersFilter(fx_tfLinesCount);
        settingsController.setLabelTextFill(false, fx_lbCallWaiting);
        settingsController.setLabelTextFill(false, fx_lbTranscription);
        settingsController.setLabelTextFill(false, fx_CallWaiting);
        settingsController.setLabelTextFill(false, fx_Transcription);

        // The page is added even if loading failed. initPBXOptions runs 20 time units later, as
        // the existing comment describes.
        settingsController.addContentView(fx_vbPBXOptions);
        // Option values are filled in on the FX thread, through TimerExecutor, after the page has been added.
        TimerExecutor.getInstance().setMyAction(this::initPBXOptions).startWithDelayInGUIThread(20);
    }

    /**
     * Selected links use the white-label blue and unselected ones use grey. applyCss and layout
     * are forced on fx_hbNoGreeting so the new fill shows at once.
     */
    private void setLinkColor(Text text, boolean isSelected) {
        String color = isSelected
                ? WhiteLabels.getCustomBlueColor()
                : "#969aae";
        text.setFill(Color.web(color));
        fx_hbNoGreeting.applyCss();
        fx_hbNoGreeting.layout();
    }

    /**
     * Runs on the FX thread. It fills every control from the connector's properties and options
     * and removes the loading pane. Nothing happens without a connector, so the loading pane then
     * stays.
     */
    private void initPBXOptions() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Map<String, Object> localProperties = clientConnector.getProperties();
            // A missing "Incoming lines" value, or one above the device's channel count, is
            // clamped to that count. For example, 4 stored lines with 2 channels gives 2.
            Integer lines = (Integer) localProperties.get("Incoming lines");

            int maxlines = clientConnector.getPhoneDevice().getLineChannels().size();
            if (lines == null || lines > maxlines) {
                lines = maxlines;
            }

            // Non-numeric input or a count above the available lines resets the field to the maximum
            Pattern pattern = Pattern.compile("\\d+");
            // Any edit that leaves non-digits, an empty field, or a number above maxlines replaces
            // the whole text with maxlines and puts the caret at its end. With maxlines 2, typing
            // 5 gives "2", and clearing the field also gives "2". BigInteger compares long digit
            // strings without overflowing int.
            TextFormatter<String> textFormatter = new TextFormatter<>(change -> {
                if (!pattern.matcher(change.getControlNewText()).matches()
                        || new BigInteger(change.getControlNewText()).compareTo(BigInteger.valueOf(maxlines)) > 0) {
                    String maxText = String.valueOf(maxlines);
                    change.setRange(0, change.getControlText().length());
                    change.setText(maxText);
                    change.selectRange(maxText.length(), maxText.length());
                }
                return change;
            });
            // The formatter is set before setText so that the initial value goes through the same
            // check.
            fx_tfLinesCount.setTextFormatter(textFormatter);
            fx_tfLinesCount.setText(String.valueOf(lines));
            // When the options map is null, an empty map is used instead, so every lookup below
            // falls back to its default.
            Map<String, Object> options = ClientSingleton.getInstance().getClientConnector().get().getOptions();
            if (options == null) {
                options = new HashMap<>();
            }
            // A raw-typed alias of the map, used for all the lookups below.
            Map props = options;
            ClientSingleton.getInstance().removeLoadingPane();
            ClientSingleton.toLog(toString(), "options load=" + options);

            // Forwarding values are applied only when the connector allows setting them. Each flag
            // is parsed from toString, so both Boolean and "true"/"false" strings work. Each label
            // is recoloured from the switch's resulting state, whether or not a value was found.
            if (clientConnector.canSetPBXOptions()) {
                Object value = props.get("fwdall");
                if (value != null) {
                    fx_tsUnconditional.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                }
                settingsController.setLabelTextFill(fx_tsUnconditional.isSelected(), fx_CallForwarding1);

                value = props.get("fwdallnumber");
                // A number stored as the literal string "null" is treated the same as a missing
                // one.
                if (value != null && !"null".equals(value.toString())) {
                    fx_tfUnconditional.setText(value.toString());
                }

                value = props.get("fwdnreg");
                if (value != null) {
                    fx_tsNotRegistered.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                }
                settingsController.setLabelTextFill(fx_tsNotRegistered.isSelected(), fx_CallForwarding2);

                value = props.get("fwdnregnumber");
                if (value != null && !"null".equals(value.toString())) {
                    fx_tfNotRegistered.setText(value.toString());
                }

                value = props.get("fwdbusy");
                if (value != null) {
                    fx_tsBusyLines.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                }
                settingsController.setLabelTextFill(fx_tsBusyLines.isSelected(), fx_CallForwarding4);

                value = props.get("fwdbusynumber");
                if (value != null && !"null".equals(value.toString())) {
                    fx_tfBusyLines.setText(value.toString());
                }

                value = props.get("fwdnans");
                if (value != null) {
                    fx_tsNotAnswered.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                }
                settingsController.setLabelTextFill(fx_tsNotAnswered.isSelected(), fx_CallForwarding3);

                value = props.get("fwdnansnumber");
                if (value != null && !"null".equals(value.toString())) {
                    fx_tfNotAnswered.setText(value.toString());
                }

                value = props.get("fwdtimeout");
                if (value != null && !"null".equals(value.toString())) {
                    fx_tfNotAnsweredTime.setText(value.toString());
                }

                value = props.get("voicemail");
                if (value != null) {
                    fx_ibVoiceMail.setSelectedWithAction(Boolean.parseBoolean(value.toString()));
                }
                settingsController.setLabelTextFill(fx_ibVoiceMail.isSelected(), fx_VoiceMail);
                settingsController.setLabelTextFill(fx_ibVoiceMail.isSelected(), fx_RecordGreeting);

                // The prompt is fetched through TimerExecutor. addGreetingViewer does its UI work
                // through runLater, so it may be called from that task.
                TimerExecutor.getInstance().start(() -> {
                    try {
                        greetingFile = clientConnector.getVoicemailPrompt();
                        ClientSingleton.toLog(getClass().getSimpleName(), "greetingFile = " + greetingFile);
                        if (greetingFile != null && greetingFile.exists()) {
                            addGreetingViewer(greetingFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // A missing "CallWaiting" defaults to on. A present value is cast to Boolean.
            boolean isCheck = false;
            if (props.get("CallWaiting") == null) {
                isCheck = true;
            } else {
                isCheck = (Boolean) props.get("CallWaiting");
            }
            fx_tsCallWaiting.setSelected(isCheck);
            settingsController.setLabelTextFill(isCheck, fx_CallWaiting);

            // A missing "transcription" likewise defaults to on, reusing isCheck.
            if (props.get("transcription") == null) {
                isCheck = true;
            } else {
                isCheck = (Boolean) props.get("transcription");
            }
            fx_tsTranscription.setSelected(isCheck);
            settingsController.setLabelTextFill(isCheck, fx_Transcription);

            if (!clientConnector.canTranscribe()) {
                ClientSingleton.getInstance().runLater(() -> {
                    fx_TopGridPane.getChildren().remove(fx_hbTranscription);
                    fx_TopGridPane.getChildren().remove(fx_hbTranscriptionEmpty);
                });
            }
        });
    }

    /**
     * Shows greetingFile in the greeting area. The first call creates the viewer and the edit and
     * remove links, and later calls only swap the file. All the work runs through runLater.
     */
    private void addGreetingViewer(File greetingFile) {
        ClientSingleton.getInstance().runLater(() -> {
            if (greetingViewer == null) {
                greetingViewer = new GreetingViewer(greetingFile);
                edit = settingsController.setLinkText(ClientSingleton.getInstance().getString("message_menu_edit"));
                setLinkColor(edit, fx_ibVoiceMail.isSelected());
                ClientSingleton.getInstance().setMouseCursor(edit);
                HBox.setMargin(edit, new Insets(0, 10, 0, 0));
                // Edit follows the same recorder flow as add, but only replaces the file in the
                // existing viewer.
                edit.setOnMousePressed(event -> {
                    if (fx_ibVoiceMail.isSelected()) {
                        AudioMessagePane audioMessagePane = new AudioMessagePane();
                        audioMessagePane.show();
                        editedGreetingFile = audioMessagePane.getGreetingFile();
                        ClientSingleton.toLog(getClass().getSimpleName(), "editedGreetingFile = " + editedGreetingFile);
                        if (editedGreetingFile != null && editedGreetingFile.exists()) {
                            greetingViewer.setGreetingFile(editedGreetingFile);
                        }
                    }
                });

                remove = settingsController.setLinkText(ClientSingleton.getInstance().getString("group_menu2"));
                setLinkColor(remove, fx_ibVoiceMail.isSelected());
                ClientSingleton.getInstance().setMouseCursor(remove);
                // Asks for confirmation. On yes, the server prompt is deleted through
                // TimerExecutor and the dialog closes at once, without waiting. After a successful
                // delete, the no-greeting label and the add link are restored on the FX thread.
                // greetingViewer is kept for reuse.
                remove.setOnMousePressed(event -> {
                    MyAlert myAlert = new MyAlert();
                    myAlert.setMessage(ClientSingleton.getInstance().getString("remove_prompt"))
                            .addPositiveButton(
                                    ClientSingleton.getInstance().getString("yes"), positiveEvent -> {
                                        TimerExecutor.getInstance().start(() -> {
                                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                                try {
                                                    clientConnector.deleteVoicemailPrompt();
                                                    ClientSingleton.getInstance().runLater(() -> {
                                                        editedGreetingFile = null;
                                                        fx_hbNoGreeting.getChildren().clear();
                                                        fx_hbButtonsPane.getChildren().clear();
                                                        fx_hbNoGreeting.getChildren().addAll(fx_NoRecordGreeting, add);
                                                        fx_hbNoGreeting.applyCss();
                                                        fx_hbNoGreeting.layout();
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                        });
                                        myAlert.close();
                                    })
                            .addNegativeButton(
                                    ClientSingleton.getInstance().getString("cancel"), negativeEvent -> myAlert.close())
                            .setAlwaysOnTop(true)
                            .buildDialogAndShow();
                });
            } else {
                greetingViewer.setGreetingFile(greetingFile);
            }

            // The viewer replaces whatever the no-greeting box held, and the buttons box is set to
            // exactly edit and remove.
            fx_hbNoGreeting.getChildren().clear();
            fx_hbNoGreeting.getChildren().add(greetingViewer);
            fx_hbButtonsPane.getChildren().setAll(edit, remove);
        });
    }

    /**
     * Fetches the current prompt again through TimerExecutor. If the file exists, it updates the
     * existing viewer on the FX thread, or creates one through addGreetingViewer.
     */
    public void hasNewVoicePrompt() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            TimerExecutor.getInstance().start(() -> {
                try {
                    File greetingFile = clientConnector.getVoicemailPrompt();
                    ClientSingleton.toLog(getClass().getSimpleName(), "greetingFile new = " + greetingFile + " greetingViewer=" + greetingViewer);
                    if (greetingFile != null && greetingFile.exists()) {
                        ClientSingleton.getInstance().runLater(() -> {
                            if (greetingViewer != null) {
                                greetingViewer.setGreetingFile(greetingFile);
                            } else {
                                addGreetingViewer(greetingFile);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Acts only when a recorded file exists. It shows that file in the viewer and uploads it on
     * the thread pool. greetingViewer must be non-null here; the add path creates it when the file
     * exists, and the edit path only appears once a viewer exists.
     */
    public void saveGreetingFile() {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "saveGreetingFile  (editedGreetingFile != null && editedGreetingFile.exists()) = " + (editedGreetingFile != null && editedGreetingFile.exists()));
        }
        if (editedGreetingFile != null && editedGreetingFile.exists()) {
            greetingViewer.setGreetingFile(editedGreetingFile);
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        // The field editedGreetingFile is read when the task runs, not when it is
                        // submitted.
                        clientConnector.setVoicemailPrompt(editedGreetingFile);
                        if (ClientSingleton.IS_DEBUG_MODE()) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "greetingFile doNotify(Constants.HAS_NEW_VOICE_PROMPT)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        }
    }

    /**
     * Releases the width and height bindings to the settings content pane made in
     * addPBXOptionsPane. It does nothing if the page root was never loaded.
     */
    public void onRelease() {
        if (fx_vbPBXOptions != null) {
            fx_vbPBXOptions.prefWidthProperty().unbind();
            fx_vbPBXOptions.prefHeightProperty().unbind();
        }
    }

    /**
     * Builds the style for the auto answer delay field: grey text, a 14 font size with the theme's
     * resolution suffix appended, the default font family, a 1px bottom border only, and a
     * transparent background.
     */
    private String getTextFieldStyle() {
        return "-fx-text-fill:#656a7c;" +
                ";" +
                "-fx-font-size: 14" + Theme.getFontResolution() + ";\n" +
                "-fx-font-family:\"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                "-fx-line-height: 1.19;\n" +
                "-fx-border-color: #dce0ec;\n" +
                "-fx-border-insets: 0 0 1 0; \n" +
                "-fx-border-width: 0 0 1 0; \n" +
                "-fx-padding: -1 0 -1 0;" +
                "-fx-background-color: transparent;\n"
                ;
    }

    /**
     * These getters expose the controls. For the four text fields with search, they return the
     * replacements when PBX options can be set, so they are valid only after addPBXOptionsPane.
     */
    public TextFieldWithSearch getFx_tfNotAnswered() {
        return fx_tfNotAnswered;
    }

    public TextField getFx_tfNotAnsweredTime() {
        return fx_tfNotAnsweredTime;
    }

    public MyToggleSwitch getFx_tsNotRegistered() {
        return fx_tsNotRegistered;
    }

    public TextFieldWithSearch getFx_tfNotRegistered() {
        return fx_tfNotRegistered;
    }

    public MyToggleSwitch getFx_tsUnconditional() {
        return fx_tsUnconditional;
    }

    public TextFieldWithSearch getFx_tfUnconditional() {
        return fx_tfUnconditional;
    }

    public MyToggleSwitch getFx_tsBusyLines() {
        return fx_tsBusyLines;
    }

    public TextFieldWithSearch getFx_tfBusyLines() {
        return fx_tfBusyLines;
    }

    public MyToggleSwitch getFx_tsNotAnswered() {
        return fx_tsNotAnswered;
    }

    public TextField getFx_tfAutoCallPicUp() {
        return fx_tfAutoCallPicUp;
    }

    public MyToggleSwitch getFx_ibVoiceMail() {
        return fx_ibVoiceMail;
    }

    public TextField getFx_tfLinesCount() {
        return fx_tfLinesCount;
    }

    public MyToggleSwitch getFx_tsAutoCallPicUp() {
        return fx_tsAutoCallPicUp;
    }

    public MyToggleSwitch getFx_tsCallWaiting() {
        return fx_tsCallWaiting;
    }

    public MyToggleSwitch getFx_tsTranscription() {
        return fx_tsTranscription;
    }
}
