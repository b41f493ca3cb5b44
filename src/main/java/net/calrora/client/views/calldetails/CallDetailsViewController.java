/*
 * Builds a JavaFX panel that shows one call message: it loads an FXML layout into itself, fills
 * the header labels from the message's caller and called numbers and time, and lets the user edit
 * and save the call activity's subject and comment. If the activity has a recording file, a
 * playback viewer is added. If the message names a transcription file, Summary and Transcription
 * tabs, a search box and a virtualized list are set up. The transcription JSON is downloaded
 * through the client connector only when first needed, and the parsed array is then shared by the
 * tab display, the search filter and the text export. Subject lookup, search filtering, saving and
 * file writing run off the JavaFX thread, and their results are handed back to it for UI changes.
 */
package net.calrora.client.views.calldetails;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.json.smile.JSONArray;
import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.JSONTokener;
import org.reactfx.util.Lists;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The panel is both the root node and the FXML controller, and it also listens for picks from the
 * subject menu through actionPerformed.
 */
public class CallDetailsViewController extends VBox implements IContextMenuActionListener {

    /**
     * Backing list of the virtual flow. loadTranscriptionList empties it and refills it with a
     * whole new result list on each search or tab switch.
     */
    protected ObservableList<TranscriptionMessage> dataInfoList = FXCollections.observableArrayList();

    /**
     * Created once in addScrollPane and null before that, which is why goToStartPosition catches
     * any Throwable around its use.
     */
    protected VirtualFlow<TranscriptionMessage, ?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<TranscriptionMessage, ?>> scrollPane;

    private final MessageInfo messageInfo;
    private final IOnCloseViewer iOnCloseViewer;
    /**
     * The %s is filled with the theme's base colour through Theme.formatedString; the call-theme
     * box and the search box both use this rounded style.
     */
    private final String textFieldStyle = "    -fx-background-color: %s;    -fx-border-radius: 15 15 15 15;    -fx-background-radius: 15 15 15 15;";
    /**
     * Tab markers; the panel opens on SUMMARY_TAB, and the tab click handlers write the current
     * value into currentTranscriptionTab.
     */
    private final int SUMMARY_TAB = 0;
    private final int TRANSCRIPTION_TAB = 1;
    private int currentTranscriptionTab = SUMMARY_TAB;


    private CallViewerBase callViewerBase;

    /**
     * Null until a transcription file has been downloaded and parsed. While it is null, getList
     * returns an empty list and loadTranscriptionList does nothing; once it is set,
     * loadTranscription and exportTranscription reuse it instead of downloading again. It is
     * assigned from the file transfer callbacks.
     */
    private JSONArray transcriptionJSONArray = null;

    @FXML
    private ImageView fx_ivSearch;
    @FXML
    private TextField fx_tfSearch;
    @FXML
    private HBox fx_spSearch;

    @FXML
    private ContextMenuImageButton fx_MenuImage;

    @FXML
    private VBox fx_vbSummaryPane;
    @FXML
    private AnchorPane fx_abTranscriptionPane;
    @FXML
    private VBox fx_vbTranscriptionPane;

    @FXML
    private HBox fx_hbTabs;
    @FXML
    private MyLabelButton fx_Summary;
    @FXML
    private MyLabelButton fx_Transcription;

    @FXML
    private Label fx_CallType;
    @FXML
    private VBox fx_scrollMainPane;
    @FXML
    private Label fx_DateLabel;
    @FXML
    private Label fx_TimeLabel;
    @FXML
    private VBox fx_InfoPane;
    @FXML
    private Label fx_ContactName;
    @FXML
    private Label fx_ContactNumber;
    @FXML
    private VBox fx_RecordViewPane;
    @FXML
    private VBox fx_AvatarViewPane;
    @FXML
    private TextField fx_CallTheme;
    @FXML
    private ContextMenuImageButton fx_ThemeList;
    /**
     * Not injected by FXML: initTextArea creates it and puts it in place of everything inside
     * fx_hbComment. It must exist before setButtonEnabled or the save handler run.
     */
    private MyTextArea fx_taComment;
    @FXML
    private ImageButton fx_ivCallType;
    @FXML
    private HBox fx_hbCallTheme;
    @FXML
    private AnchorPane fx_hbComment;
    @FXML
    private MyLabelButton fx_SaveButton;
    @FXML
    private VBox fx_CommentsPane;
    @FXML
    private VBox fx_ActivityLinkPane;

    public CallDetailsViewController(ResourceBundle bundle,
                                     MessageInfo messageInfo, IOnCloseViewer iOnCloseViewer) {
        this.messageInfo = messageInfo;
        this.iOnCloseViewer = iOnCloseViewer;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/calldetails/calldetails.fxml"));
        loader.setResources(bundle);
        loader.setController(this);

        try {

            // The loaded root becomes fx_scrollMainPane and, a few lines below, the only child of
            // this VBox.
            fx_scrollMainPane = loader.load();
            loader.setController(this);

            initComponents();

            setId(getClass().getSimpleName());
            getChildren().add(fx_scrollMainPane);

            // The same profile-pane styling is applied to all four section panes so they share one
            // look.
            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_RecordViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_ActivityLinkPane);
            Theme.getInstance().applyProfilesPaneTo(fx_CommentsPane);

            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_scrollMainPane, true);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_scrollMainPane);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallType);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_ContactName);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_ContactNumber);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_DateLabel);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_TimeLabel);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallTheme);

            String textAreaStyle = "-fx-background-color: %s;    -fx-border-radius: 15 15 15 15;    -fx-background-radius: 15 15 15 15;";


            setId("CallDetailsViewController");
            // Lets the comments section take all spare vertical space in its parent VBox.
            VBox.setVgrow(fx_CommentsPane, Priority.ALWAYS);
            // Keeps the inner pane as tall as this panel whenever the panel is resized.
            fx_scrollMainPane.prefHeightProperty().bind(heightProperty());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Node getNode() {
        return this;
    }

    /**
     * Fills the whole view from messageInfo and its Activity and wires the controls. It then calls
     * setSubjects, initTextArea and initExportMenu, and calls initTranscription only when a
     * transcription file is named. Because the later steps bind to panes that the earlier steps
     * fill or remove, the order of these steps matters.
     */
    private void initComponents() {

        String fromTo;
        String callDetailFromTo;
        String imagePath;
        // Statuses 5 and 13 are shown as incoming (a "from" label and the incoming icon); every
        // other status is shown as outgoing.
        if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 13) {
            fromTo = ClientSingleton.getInstance().getString("call_detail_from");
            callDetailFromTo = ClientSingleton.getInstance().getString("call_detail_incoming");

            imagePath = "calldetails/activity_incomingcall_icon.png";
        } else {
            fromTo = ClientSingleton.getInstance().getString("call_detail_to");
            callDetailFromTo = ClientSingleton.getInstance().getString("call_detail_outgoing");
            imagePath = "calldetails/activity_outgoingcall_icon.png";
        }

        fx_CallType.setText(callDetailFromTo);

        String secondRaw = "";
        // The second row shows "to: <called>" unless the caller number is exactly "Conference" and
        // the called number is null, in which case it shows "Conference". For example, caller
        // "101" and called "202" give "to: 202", or "to: " plus the contact's toString() when a
        // contact is found for "202".
        if (messageInfo.getCallCallerNumber() == null || !("Conference".equals(messageInfo.getCallCallerNumber())) || messageInfo.getCallCalledNumber() != null) {
            // An AtomicReference holds the called number so the ifPresent lambda can replace it
            // with the contact's text.
            AtomicReference<String> toNumber = new AtomicReference<>(messageInfo.getCallCalledNumber());

            ClientSingleton.getInstance().getContactInfoByUserId(toNumber.get()).ifPresent(contactInfo -> {
                toNumber.set(contactInfo.toString());
            });
            secondRaw = ClientSingleton.getInstance().getString("call_to_with_trunk").toLowerCase() + ": " + toNumber.get();
        } else {
            secondRaw = messageInfo.getCallCallerNumber();
        }
        fx_ContactNumber.setText(secondRaw);


        fx_ivCallType.setImagePath(imagePath);


        // The caller number gets the localized "from" prefix unless it is null or "Conference"; in
        // those cases the raw value, possibly null, becomes the label text.
        String contactFrom = messageInfo.getCallCallerNumber();
        if (contactFrom != null && !"Conference".equals(contactFrom)) {
            contactFrom = ClientSingleton.getInstance().getString("sms_from") + ": " + contactFrom;
        }
        fx_ContactName.setText(contactFrom);

        // This cleaned number is used only in the log line below: the localized "call from" and
        // "call to" words are stripped out of the content label text.
        String number = MessageInfoCellLabels.setContentLabel(messageInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "number=" + number);
        if (number.contains(ClientSingleton.getInstance().getString("call_from"))) {
            number = number.replace(ClientSingleton.getInstance().getString("call_from"), "").trim();
        }
        if (number.contains(ClientSingleton.getInstance().getString("call_to"))) {
            number = number.replace(ClientSingleton.getInstance().getString("call_to"), "").trim();
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "message=" + callDetailFromTo + " from=" + fromTo + " number=" + number);

        String themeStyle = Theme.getInstance().formatedString(textFieldStyle, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        fx_hbCallTheme.setStyle(themeStyle);

        Activity activity = messageInfo.getActivity();

        fx_CallTheme.setPromptText(ClientSingleton.getInstance().getString("call_detail_prompt"));
        // The activity subject fills the theme field. A subject that starts with "{" and contains
        // "\"number\":" is treated as a JSON message, and only the text part that
        // JsonMessageParser returns is shown. If parsing fails, the field keeps only its prompt
        // text.
        String themetext = activity.getSubject();

        if (themetext != null) {
            if (themetext.startsWith("{") && themetext.contains("\"number\":")) {
                Pair<String, Integer> themeTextAndNumber = null;

                try {
                    themeTextAndNumber = JsonMessageParser.getMessageString(themetext, -1, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (themeTextAndNumber != null) {
                    themetext = themeTextAndNumber.getKey();
                } else {
                    themetext = null;
                }
            }
            if (themetext != null) {
                fx_CallTheme.setText(themetext);
            }

        }

        // A non-empty recording file name adds a caption and a CallViewerBase player to
        // fx_RecordViewPane. Without one, callViewerBase stays null and stopPlaying does nothing.
        String record = messageInfo.getActivity().getFile();
        if (record != null && !record.isEmpty()) {

            Label myLabel = new Label();
            VBox.setMargin(myLabel, new Insets(0, 0, 0, 10));
            myLabel.setPrefHeight(25);
            myLabel.setText(ClientSingleton.getInstance().getString("call_detail_comment_recording"));
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);

            HBox recordBox = new HBox();
            recordBox.setAlignment(Pos.CENTER);
            callViewerBase = new CallViewerBase(messageInfo);
            HBox.setHgrow(callViewerBase, Priority.ALWAYS);
            recordBox.getChildren().addAll(callViewerBase);
            // VBox.setMargin replaces the previous value, so the margin set a few lines further
            // down is the one that takes effect.
            VBox.setMargin(fx_RecordViewPane, new Insets(10, 0, 10, 0));
            Theme.getInstance().applyProfilesPaneTo(fx_RecordViewPane);
            VBox.setMargin(recordBox, new Insets(0, 10, 0, 15));
            VBox.setMargin(fx_RecordViewPane, new Insets(0, 10, 8, 0));
            fx_RecordViewPane.setPadding(new Insets(10, 0, 10, 0));
            fx_RecordViewPane.getChildren().addAll(myLabel, recordBox);
            // The player box tracks the record pane's width so the player grows and shrinks with
            // the panel.
            recordBox.prefWidthProperty().bind(fx_RecordViewPane.widthProperty());

        }


        // Both tab panes follow the comments pane width, so swapping them does not change the
        // layout width.
        fx_vbSummaryPane.prefWidthProperty().bind(fx_CommentsPane.widthProperty());
        fx_vbTranscriptionPane.prefWidthProperty().bind(fx_CommentsPane.widthProperty());

        String callTranscriptionFileName = messageInfo.getCallTranscription();

        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "callTranscriptionFileName " + callTranscriptionFileName);
        }

        // Tabs are built only when a transcription file name is present. Otherwise the tab bar and
        // the transcription pane are removed, and the summary content stays as the only section.
        if (callTranscriptionFileName != null && !callTranscriptionFileName.isEmpty()) {
            initTranscription();
        } else {
            fx_CommentsPane.getChildren().remove(fx_hbTabs);
            fx_CommentsPane.getChildren().remove(fx_vbTranscriptionPane);
        }

        // The link title starts as "Pop-up URL" and is replaced by the connector's service name
        // when a serviceId is given and a connector is available. If that lookup returns null, no
        // link is shown and the link pane is emptied.
        AtomicReference<String> serviceName = new AtomicReference<>("Pop-up URL");
        String url = activity.getApplicationUrl();
        String serviceId = activity.getServiceId();

        ClientSingleton.toLog(getClass().getSimpleName(), "activity url=[" + url + "] serviceId=" + serviceId);
        if (url != null && !url.isEmpty()) {
            if (serviceId != null) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "activity clientConnector.getServiceName(serviceId)=" + clientConnector.getServiceName(serviceId));
                    serviceName.set(clientConnector.getServiceName(serviceId));
                });
            }

            if (serviceName.get() != null) {

                Map<String, String> map = new HashMap<>();
                map.put("url", url);
                map.put("title", serviceName.get());
                map.put("open_url", ClientSingleton.getInstance().getString("open_url"));
                // The service-location pane is inserted at index 0 so it comes before any other
                // content in the activity link pane.
                Pane locationPane = ClientSingleton.getInstance().addServiceLocation(map);
                locationPane.prefWidthProperty().bind(fx_ActivityLinkPane.widthProperty());
                fx_ActivityLinkPane.getChildren().add(0, locationPane);
                VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 10, 8, 0));
            } else {
                // Clearing the pane and zeroing its margin keeps an empty link section from taking
                // up space.
                if (!fx_ActivityLinkPane.getChildren().isEmpty()) {
                    VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 0, 0));
                    fx_ActivityLinkPane.getChildren().clear();
                }
            }

        } else {
            if (!fx_ActivityLinkPane.getChildren().isEmpty()) {
                VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 0, 0));
                fx_ActivityLinkPane.getChildren().clear();
            }
        }

        setSubjects();

        initTextArea(activity);

        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        fx_SaveButton.setButtonWidth(-1);
        fx_SaveButton.prefWidthProperty().bind(fx_CommentsPane.widthProperty());
        // The handler reads the field texts at click time, so it saves whatever the user has typed
        // by then.
        fx_SaveButton.addMouseEventHandler(eventMouse -> updateActivity(fx_CallTheme.getText(), fx_taComment.getText()));
        // Saving starts disabled; the text listeners on the theme field and the comment area
        // enable it through setButtonEnabled.
        fx_SaveButton.setEnabled(false);
        // Exceptions from the enable check are swallowed so that a failure never interrupts typing
        // in the theme field.
        fx_CallTheme.textProperty().addListener((observableValue, oldValue, newValue) -> {
            try {
                setButtonEnabled(oldValue, newValue);
            } catch (Exception unused) {
            }
        });

        fx_TimeLabel.setText(ClientSingleton.getInstance().getTimeLabel(messageInfo.getTime()));
        fx_DateLabel.setText(ClientSingleton.getInstance().getDateLabel(messageInfo.getTime()));

        // The number row is blanked when it would repeat the name row, for example when both read
        // "Conference".
        if (fx_ContactNumber.getText().equals(fx_ContactName.getText())) {
            fx_ContactNumber.setText("");
        }

        initExportMenu();

    }

    /**
     * Loads the list of selectable subjects for the theme menu. The lookup runs on
     * UpdateLists.scheduler, and the menu is filled on the JavaFX thread.
     */
    private void setSubjects() {
        Observable.just(true).
                observeOn(UpdateLists.scheduler).
                doOnError(e -> e.printStackTrace()).
                flatMap(unused -> {
                    Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
                    if (sessionInfo.isPresent()) {
                        // Type 0 is requested when the session's status is zero or more and type 1
                        // when it is negative. If the session is missing or the subject list is
                        // empty, nothing is emitted and the menu stays empty.
                        int type = sessionInfo.get().getStatus() >= 0 ? 0 : 1;
                        List<String> subjects = ClientSingleton.getInstance().getClientConnector().get().getActivitySubjects(type);
                        if (subjects != null && !subjects.isEmpty()) {
                            return Observable.just(subjects);
                        } else {
                            return Observable.empty();
                        }
                    } else {
                        return Observable.empty();
                    }
                }).
                observeOn(JavaFxScheduler.platform()).subscribe(list -> {
            // Passing this as the listener routes a chosen menu item to actionPerformed, which
            // copies it into the theme field.
            fx_ThemeList.addItemsListToMenu(list, this);
        });

        fx_ThemeList.setShowNode(fx_CallTheme);

    }

    /**
     * Adds an export menu item for each available artifact, a recording and/or a transcription,
     * and hides the menu button when neither exists.
     */
    private void initExportMenu() {

        fx_MenuImage.setMenuWidth(200);

        boolean isMenuVisible = false;

        String record = messageInfo.getActivity().getFile();
        if (record != null && !record.isEmpty()) {
            isMenuVisible = true;
            // The menu is hidden before the recording save starts.
            fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("save_record_file"), action -> {
                        fx_MenuImage.hideMenu();
                        ClientSingleton.getInstance().saveCallRecordFile(record);
                    }
            );

        }

        String callTranscriptionFileName = messageInfo.getCallTranscription();
        if (callTranscriptionFileName != null && !callTranscriptionFileName.isEmpty()) {
            isMenuVisible = true;
            fx_MenuImage.addMenuItem(ClientSingleton.getInstance().getString("export_transcription"), action -> {
                exportTranscription();
                fx_MenuImage.hideMenu();
            });
        }

        if (!isMenuVisible) {
            fx_MenuImage.setVisible(false);
        }
    }

    /**
     * Live filter for the transcription list. Every change to the search text is pushed into a
     * PublishSubject and debounced by 200 ms, so typing "abc" quickly triggers only one filter
     * pass, for "abc". switchMap swaps the search and clear icons, filters with getList, and
     * discards a filter pass that a newer input has replaced. The result is loaded into the list
     * on the JavaFX thread.
     */
    private void initTranscriptionSearch() {

        PublishSubject<String> inputedText = PublishSubject.create();

        inputedText.observeOn(UpdateLists.scheduler).
                debounce(200, TimeUnit.MILLISECONDS).
                switchMap(inputText -> {
                    if (inputText.isEmpty()) {
                        // The icon's fit height serves as its state: 16 means the search icon is
                        // shown and 10 means the clear icon is shown. Icon changes are posted to
                        // the GUI thread because this code runs on a background scheduler.
                        if (fx_ivSearch.getFitHeight() != 16.0) {

                            TimerExecutor.getInstance().startInGUI(this::setSearchImage);
                        }
                    } else {
                        if (fx_ivSearch.getFitHeight() == 16.0) {
                            TimerExecutor.getInstance().startInGUI(this::addClearSearchImage);
                        }
                    }
                    return Observable.just(getList(inputText));
                }).
                observeOn(JavaFxScheduler.platform()).
                doOnError(e -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "ERROR1237");
                    e.printStackTrace();
                }).
                subscribe(list -> loadTranscriptionList(list));

        // The text field is connected only after the pipeline is built, so the first value it
        // sends already reaches a subscribed chain.
        JavaFxObservable.valuesOf(fx_tfSearch.textProperty()).
                subscribe(inputedText);

    }

    /**
     * The size check makes repeated calls harmless: the clear icon is loaded only when it is not
     * already shown at 10×10.
     */
    private void addClearSearchImage() {
        if (fx_ivSearch.getFitHeight() != 10.0) {
            ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, "search/clear_search_text.png");
            fx_ivSearch.setFitWidth(10.0);
            fx_ivSearch.setFitHeight(10.0);
        }
    }

    /**
     * Sets up the transcription side: the search box, the tab buttons that swap the Summary and
     * Transcription panes, and the virtual list. It runs only when the message names a
     * transcription file, and the file itself is downloaded only when the Transcription tab is
     * first clicked.
     */
    private void initTranscription() {

        String searchStyle = Theme.getInstance().formatedString(textFieldStyle, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        fx_spSearch.setStyle(searchStyle);

        initTranscriptionSearch();

        setSearchImage();

        // Clicking the icon clears the search only while the clear icon (width 10) is shown; the
        // emptied text then flows through the search pipeline and restores the full list.
        fx_ivSearch.setOnMouseClicked(event -> {
            if (fx_ivSearch.getFitWidth() == 10.0) {
                fx_tfSearch.setText("");
            }
        });

        ClientSingleton.getInstance().setMouseCursor(fx_ivSearch);

        fx_Summary.setButtonLabelText("Summary");
        fx_Transcription.setButtonLabelText("Transcription");

        String nonselectedStyle = "-fx-background-color: transparent;-fx-text-fill: #646a7e;";
        fx_Summary.setUnselectButton(nonselectedStyle);
        fx_Transcription.setUnselectButton(nonselectedStyle);
        fx_Summary.setButtonWidth(100);
        fx_Transcription.setButtonWidth(100);

        ClientSingleton.getInstance().setMouseCursor(fx_Summary);
        ClientSingleton.getInstance().setMouseCursor(fx_Transcription);

        // The enabled flag marks the selected tab; the panel opens on Summary.
        fx_Summary.setEnabled(true);
        fx_Transcription.setEnabled(false);

        // The transcription pane starts detached, so only the summary pane is in the layout.
        fx_CommentsPane.getChildren().remove(fx_vbTranscriptionPane);
        fx_Summary.addMouseEventHandler(event -> {
            fx_Summary.setEnabled(true);
            fx_Transcription.setEnabled(false);
            fx_CommentsPane.getChildren().remove(fx_vbTranscriptionPane);
            if (!fx_CommentsPane.getChildren().contains(fx_vbSummaryPane)) {
                // Both panes are reinserted at index 1, so the swapped-in pane takes the same slot
                // in fx_CommentsPane as the one it replaces.
                fx_CommentsPane.getChildren().add(1, fx_vbSummaryPane);
            }

            // Applying CSS and running layout right away sizes the swapped pane at once instead of
            // on the next pulse.
            fx_CommentsPane.applyCss();
            fx_CommentsPane.layout();

            currentTranscriptionTab = SUMMARY_TAB;

        });

        fx_Transcription.addMouseEventHandler(event -> {
            fx_Summary.setEnabled(false);
            fx_Transcription.setEnabled(true);
            fx_CommentsPane.getChildren().remove(fx_vbSummaryPane);
            if (!fx_CommentsPane.getChildren().contains(fx_vbTranscriptionPane)) {
                fx_CommentsPane.getChildren().add(1, fx_vbTranscriptionPane);
            }

            fx_CommentsPane.applyCss();
            fx_CommentsPane.layout();

            currentTranscriptionTab = TRANSCRIPTION_TAB;


            // The first click starts the download; later clicks reuse the parsed array and show
            // the full unfiltered list.
            loadTranscription();
        });

        addScrollPane();

        fx_CommentsPane.applyCss();
        fx_CommentsPane.requestLayout();

        // virtualFlow was just created by addScrollPane, so it can be asked to lay out here.
        virtualFlow.requestLayout();

    }

    /**
     * Shows the magnifier icon at 16×16; the search code and the click handler use that size to
     * tell it apart from the clear icon.
     */
    private void setSearchImage() {
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, "search/searchbar_search.png");
        fx_ivSearch.setFitWidth(16.0);
        fx_ivSearch.setFitHeight(16.0);

    }

    /**
     * Called from the transfer callback once a download ends. If the file was loaded, it reads the
     * JSON object and keeps its "conversation" array. On any read or parse error the trace is
     * printed and the array stays null, so the list load that follows does nothing. The loading
     * pane is removed one second later whether or not parsing succeeded.
     */
    private void parseTranscriptionsFile(FileInfo fileInfo) {

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            if (fileInfo.isLoaded()) {
                try {
                    File file = clientConnector.getFile(fileInfo);

                    JSONObject transcriptionJSON = null;
                    try (InputStream is = new FileInputStream(file)) {
                        JSONTokener tokenizer = new JSONTokener(is);
                        transcriptionJSON = new JSONObject(tokenizer);
                    }
                    transcriptionJSONArray = transcriptionJSON.getJSONArray("conversation");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        loadTranscriptionList();

        TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().removeLoadingPane()).startWithDelay(1000);

    }

    /**
     * Shows the full list, ignoring any text in the search field.
     */
    private void loadTranscriptionList() {
        loadTranscriptionList(getList(""));
    }

    /**
     * Replaces the list contents: the clear happens on the calling thread, and the add, the scroll
     * to the top and the relayout are posted with runLater.
     */
    private void loadTranscriptionList(List<TranscriptionMessage> list) {
        if(transcriptionJSONArray == null){
            return;
        }
        dataInfoList.clear();
        ClientSingleton.getInstance().runLater(() -> {
            dataInfoList.addAll(list);
            goToStartPosition();

            fx_CommentsPane.applyCss();
            fx_CommentsPane.requestLayout();
        });
    }

    /**
     * Turns each "conversation" entry into a TranscriptionMessage and keeps those whose text
     * contains prefix, ignoring case; an empty prefix keeps all of them. For example, user name
     * "Operator" and trunks "Main" and "Operator" give the own-side names ["Operator","Main"]. A
     * line spoken by "Main" is then marked not incoming, and one spoken by "Customer" is marked
     * incoming. It returns an empty list while no transcription has been parsed.
     */
    private List<TranscriptionMessage> getList(String prefix) {
        if(transcriptionJSONArray == null){
            return new ArrayList<>();
        }
        List<String> namesOfTrunks = new ArrayList<>();

        ContactInfo userInfo = ClientSingleton.getInstance().getClientConnector().get().getUserInfo(false);
        String name = userInfo.getName();

        namesOfTrunks.add(name);

        // Trunk names are added only when they are non-null and not already present, so the name
        // list holds no duplicates.
        List<Map<String, Object>> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks();
        for (int i = 0; i < trunks.size(); i++) {
            name = (String) trunks.get(i).get("name");
            if (name != null && !namesOfTrunks.contains(name)) {
                namesOfTrunks.add(name);
            }
        }

        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "namesOfTrunks " + namesOfTrunks);
        }

        List<TranscriptionMessage> messages = new ArrayList<>();

        for (Object o : transcriptionJSONArray.getList()) {
            HashMap<String, Object> jsonLineItem = (HashMap<String, Object>) o;

            if (ClientSingleton.IS_DEBUG_MODE()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "jsonLineItem " + jsonLineItem);
            }
            double start_time = 0;
            // start_time can arrive as a Double or an Integer; any other type, or a missing value,
            // leaves it at 0.
            if (jsonLineItem.get("start_time") instanceof Double) {
                start_time = (Double) jsonLineItem.get("start_time");
            } else if (jsonLineItem.get("start_time") instanceof Integer) {
                start_time = (Integer) jsonLineItem.get("start_time");
            }

            String speaker = (String) jsonLineItem.get("speaker");
            String text = (String) jsonLineItem.get("text");

            TranscriptionMessage message = new TranscriptionMessage(start_time, speaker, text);
            message.setIncomingCall(!namesOfTrunks.contains(speaker));
            // Example: the prefix "HEL" keeps a line with the text "hello there", because both
            // sides are lower-cased before contains is checked.
            if (prefix.isEmpty() || message.getText().toLowerCase().contains(prefix.toLowerCase())) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Scrolls the list to its first row. An index that is out of range falls back to 0, and any
     * failure, for example virtualFlow still being null, is logged and ignored.
     */
    private void goToStartPosition() {
        try {
            int startSearch = 0;

            // need to set correct value for existing start position to show all text and set position
            startSearch = Lists.isValidIndex(startSearch, dataInfoList.size()) ? startSearch : 0;

            ClientSingleton.toLog(getClass().getSimpleName(), "goToStartPosition = " + startSearch);
            virtualFlow.showAsFirst(startSearch);
            virtualFlow.show(startSearch);
        } catch (Throwable t) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error : throwable = " + t.getMessage());
        }
    }

    /**
     * Public so the owner can stop playback when the view closes; it does nothing when the call
     * has no recording.
     */
    public void stopPlaying() {
        if (callViewerBase != null) {
            callViewerBase.stopPlayback();
        }
    }

    /**
     * Builds the comment editor inside fx_hbComment. The style's %s takes the base colour, and the
     * font size is 12 followed by whatever suffix Theme.getFontResolution returns. A null comment
     * starts the editor empty. Changes to the text go to setButtonEnabled, just as the theme
     * field's changes do.
     */
    private void initTextArea(Activity activity) {

        String fontSize = Theme.getFontResolution();
        String commentTextStyle = " -fx-background-color: %s;" +
                "-fx-padding:  5;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                "-fx-text-fill: rgb(69,90,100);\n" +
                "-fx-font-family:\"Roboto\";\n" +
                " -fx-font-size:  12" + fontSize + ";\n" + " -fx-control-inner-background: #f1f2f5;" + "    -fx-border-radius: 15 15 15 15;    -fx-background-radius: 15 15 15 15;";

        fx_hbComment.setStyle(Theme.getInstance().formatedString(commentTextStyle, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));

        String comment = activity.getComment() == null ? "" : activity.getComment();
        fx_taComment = new MyTextArea(comment, fx_hbComment, false);

        fx_taComment.setWhiteBackground();
        fx_taComment.setEditable(true);
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("call_detail_comment_prompt"));

        // Any children from the FXML are removed, so the new text area is the only content of the
        // comment box.
        fx_hbComment.getChildren().clear();
        fx_hbComment.getChildren().add(fx_taComment);

        // The 210 minimum height and the 10-pixel top and bottom anchors keep the text area
        // filling the box with a fixed inset.
        fx_hbComment.setMinHeight(210);
        AnchorPane.setTopAnchor(fx_taComment, 10.0);
        AnchorPane.setRightAnchor(fx_taComment, 0.0);
        AnchorPane.setLeftAnchor(fx_taComment, 0.0);
        AnchorPane.setBottomAnchor(fx_taComment, 10.0);

        Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_taComment);

        fx_taComment.getTextProperty().addListener((observableValue, oldValue, newValue) -> {
            try {
                setButtonEnabled(oldValue, newValue);
            } catch (Exception unused) {
            }
        });

    }

    /**
     * Called from both text listeners, so newValue is whichever field just changed. Save is
     * enabled when the new text is non-empty and different, or when the theme field has text. It
     * is disabled only when the changed field and the comment are both empty; otherwise its state
     * is left as it is. For example, clearing the theme while the comment reads "note" leaves Save
     * unchanged.
     */
    private void setButtonEnabled(String oldValue, String newValue) {

        if ((!newValue.isEmpty() && !oldValue.equals(newValue)) || !fx_CallTheme.getText().isEmpty()) {
            fx_SaveButton.setEnabled(true);
        } else if (newValue.isEmpty() && fx_taComment.getText().isEmpty()) {
            fx_SaveButton.setEnabled(false);
        }

    }

    /**
     * Does nothing when both texts are empty. Otherwise it shows a loading pane and, on a pool
     * thread, writes the subject and comment into the message's Activity, sends it through the
     * connector and tells the main view model that the message changed. The loading pane is
     * removed and Save is disabled on the JavaFX thread even when the update throws.
     */
    private void updateActivity(String subject, String comment) {
        if (!comment.isEmpty() || !subject.isEmpty()) {

            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("activity_save"));
            fx_CallTheme.setText(subject);
            MyThreadPoolManager.getInstance().execute(() -> {
                Activity activity = messageInfo.getActivity();
                activity.setSubject(subject);
                activity.setComment(comment);

                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    try {
                        optionalClientConnector.get().updateActivity(activity);
                        // refresh comments in chat list
                        ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo -> {
                            ClientSingleton.getInstance().getMainViewModel().onMessageUpdated(sessionInfo, messageInfo);
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ClientSingleton.getInstance().runLater(() -> {
                        ClientSingleton.getInstance().removeLoadingPane();
                        fx_SaveButton.setEnabled(false);
                    });
                }

            });

        }

    }

    /**
     * Shows the cached transcription when there is one. Otherwise it shows a loading pane and asks
     * the connector for the file; FileLoadListener parses the file and fills the list when the
     * transfer ends. Without a connector, nothing happens.
     */
    private void loadTranscription() {
        if(transcriptionJSONArray != null){
            loadTranscriptionList();
            return;
        }
        String callTranscriptionFileName = messageInfo.getCallTranscription();
        if (callTranscriptionFileName != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

                ClientSingleton.getInstance().addLoadingPane("Load file ...");
                clientConnector.getTranscription(callTranscriptionFileName, new FileLoadListener());

            });
        }
    }


    /**
     * Creates the virtual list only once; the pane already having children means it was built
     * before. Each row is a TranscriptionCell that receives the scroll pane and a callback that
     * re-fires the cell's events on the flow. The horizontal scroll bar is never shown, and the
     * vertical one appears only when needed.
     */
    private void addScrollPane() {
        if (!fx_abTranscriptionPane.getChildren().isEmpty()) {
            return;
        }
        virtualFlow = VirtualFlow.createVertical(dataInfoList, transcriptionMessage ->
                new TranscriptionCell(scrollPane, (event) -> {
                    virtualFlow.fireEvent(event);
                }, transcriptionMessage)
        );

        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

        fx_abTranscriptionPane.prefWidthProperty().bind(fx_vbTranscriptionPane.widthProperty());

        fx_abTranscriptionPane.getChildren().add(scrollPane);

        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_abTranscriptionPane);
        // The anchors leave a 10-pixel gap on the left and 5 pixels on the right and bottom around
        // the list.
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 10.0);
        AnchorPane.setBottomAnchor(scrollPane, 5.0);
        AnchorPane.setRightAnchor(scrollPane, 5.0);

        ClientSingleton.toLog(getClass().getSimpleName(), "addScrollPane done");
    }


    /**
     * Exports right away when the transcription is cached; otherwise it downloads the file first.
     * This download path stores the parsed array but does not refresh the visible list, so a later
     * Transcription click shows it from the cache.
     */
    private void exportTranscription() {
        if(transcriptionJSONArray != null){
            export();
            return;
        }
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            ClientSingleton.getInstance().addLoadingPane("Load file ...");
            String callTranscriptionFileName = messageInfo.getCallTranscription();
            clientConnector.getTranscription(callTranscriptionFileName, new FileTransferListener() {
                @Override
                public void transferStarted(FileInfo fileInfo) {

                }

                @Override
                public void transferProgress(FileInfo fileInfo) {

                }

                // When the transfer ends, the listener detaches itself and removes the loading
                // pane. Only if the file was loaded does it parse the file and run export on the
                // GUI thread, where the file chooser must be shown; if the file was not loaded, no
                // export takes place.
                @Override
                public void transferEnded(FileInfo fileInfo) {

                    fileInfo.removeTransfrerListener(this);
                    TimerExecutor.getInstance().startInGUI(() -> ClientSingleton.getInstance().removeLoadingPane());


                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

                        if (fileInfo.isLoaded()) {
                            try {
                                File file = clientConnector.getFile(fileInfo);

                                JSONObject transcriptionJSON = null;
                                try (InputStream is = new FileInputStream(file)) {
                                    JSONTokener tokenizer = new JSONTokener(is);
                                    transcriptionJSON = new JSONObject(tokenizer);
                                }
                                transcriptionJSONArray = transcriptionJSON.getJSONArray("conversation");
                                TimerExecutor.getInstance().startInGUI(() -> export());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });



                }
            });

        });
    }

    /**
     * Asks for a target file, starting in the user's home directory. The suggested name is
     * caller_called_ followed by the call time in the pattern HHmmssddMMyyyy and ".txt"; for
     * example, caller "101" and called "202" give "101_202_" plus 14 digits. A null number appears
     * as "null". Cancelling the dialog writes nothing.
     */
    private void export() {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));

        SimpleDateFormat format = new SimpleDateFormat("HHmmssddMMyyyy");

        String date = format.format(new Date(messageInfo.getTime()));
        String suggestedFileName = messageInfo.getCallCallerNumber() + "_" + messageInfo.getCallCalledNumber() + "_" + date + ".txt";
        fileChooser.setInitialFileName(suggestedFileName);

        Stage stage = ClientSingleton.getInstance().getMainViewModel().getParentWindow();
        File selectedFile = fileChooser.showSaveDialog(stage);

        if (selectedFile != null) {

            // The file is written on a pool thread and overwritten, not appended. It holds a
            // header built from the visible labels, then one line per message from its toString(),
            // with every message included whatever the search text.
            MyThreadPoolManager.getInstance().execute(() -> {

                try (PrintStream transcription = new PrintStream(
                        new FileOutputStream(selectedFile, false), true)) {


                    String headerInfo = fx_CallType.getText() + "\n" +
                            fx_DateLabel.getText() + "\t" + fx_TimeLabel.getText() + "\n\n" +
                            fx_ContactName.getText() + "\n" +
                            fx_ContactNumber.getText() + "\n\n";

                    transcription.println(headerInfo);

                    for (TranscriptionMessage transcriptionMessage : getList("")) {
                        transcription.println(transcriptionMessage);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            });
        }
    }


    /**
     * Receives the subject picked from fx_ThemeList; setting the text fires the theme listener,
     * which can enable Save.
     */
    @Override
    public void actionPerformed(Object title, int index) {
        fx_CallTheme.setText(title.toString());
    }


    /**
     * Transfer listener used by loadTranscription. When the download ends, it detaches itself from
     * fileInfo and hands the file to parseTranscriptionsFile, which fills the list and removes the
     * loading pane.
     */
    class FileLoadListener implements FileTransferListener {

        public FileLoadListener() {
        }

        @Override
        public void transferStarted(FileInfo fileInfo) {
            ClientSingleton.toLog(getClass().getSimpleName(), "transferStarted fileInfo = " + fileInfo);
        }

        @Override
        public void transferProgress(FileInfo fileInfo) {

        }

        /**
         * Logs the loading, loaded and has-file flags so a download that ends without a usable
         * file can be told apart from a parse failure.
         */
        @Override
        public void transferEnded(FileInfo fileInfo) {

            ClientSingleton.toLog(getClass().getSimpleName(), "transferEnded fileInfo = " + fileInfo + " fileInfo.isLoading()=" + fileInfo.isLoading() + " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile());
            // The listener is removed before parsing, so it is detached even if parsing fails.
            fileInfo.removeTransfrerListener(this);
            parseTranscriptionsFile(fileInfo);


        }

    }

}
