/*
 * Builds a fixed-width side panel for one call line that shows the call direction, contact and
 * party number, and lets the user edit the call activity's subject and comment and send them to
 * the client connector. The constructor loads the FXML layout with this object as controller, so
 * the @FXML fields are injected before initComponents fills them and setActivity copies the
 * current activity into the editable fields. The panel listens to the line's session and to the
 * line itself. A received message can swap in a newer activity, and a line state change can enable
 * saving. Each listener is detached after its first callback, on save, on the close button, or
 * through removeSessionInfoListener.
 */
package net.calrora.client.views.callactivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.combobox.MyContextComboBox;
import net.calrora.client.utils.viewers.mylistview.MyListView;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;

import org.json.smile.JSONException;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * A scrollable panel that acts as the FXML controller for its own content and receives session,
 * line, scroll and context-menu callbacks.
 */
public class CallActivityViewController extends MyListView implements IOnScrollAction, IContextMenuActionListener, SessionEventListener, LineEventListener {
    private final IOnCloseViewer iOnCloseViewer;
    /**
     * Applied as both minimum and maximum width, so the panel and its content stay exactly 300
     * wide unless the int setMaxWidth overload is called.
     */
    private final double defaultPanelWidth = 300;
    private MyContextComboBox contextMenu;
    /**
     * Starts as the line's activity and may later be replaced by the activity carried in a
     * received message.
     */
    private Activity activity;
    private final LineInfo lineInfo;
    private final SessionInfo sessionInfo;
    /**
     * Stays null until messageReceived adopts a message's activity; while it is non-null, a
     * successful save also reports the message as updated to the main view model.
     */
    private MessageInfo messageInfo;

    /**
     * Builds the panel without a close button; the content gets right padding instead.
     */
    public CallActivityViewController(IOnCloseViewer iOnCloseViewer, LineInfo lineInfo) {
        this(iOnCloseViewer, lineInfo, false);
    }

    /**
     * The session is dereferenced here to register the listener, so the line must already carry
     * session info when the panel is created.
     */
    public CallActivityViewController(IOnCloseViewer iOnCloseViewer, LineInfo lineInfo, boolean withExitButton) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.lineInfo = lineInfo;
        activity = lineInfo.getActivity();
        sessionInfo = lineInfo.getSessionInfo();
        sessionInfo.addSessionEventListener(this);

        // The loader injects the @FXML fields into this object, and load() returns the root that
        // becomes fx_scrollMainPane; initComponents has to run after this because it reads those
        // injected fields.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/callactivitydetail/callactivitydetail.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_scrollMainPane = loader.load();
            loader.setController(this);
            initComponents();
            setWithMouseDrag();
            setId(getClass().getSimpleName());
            setContent(fx_scrollMainPane, this);
            // With a close button, clicking it detaches both listeners before asking the owner to
            // close the viewer, so no session or line events reach a discarded panel.
            if (withExitButton) {
                HBox closeBox = new HBox();
                closeBox.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(closeBox, Priority.ALWAYS);
                fx_hbForCloseButton.getChildren().add(closeBox);
                closeBox.setMinWidth(20.0);
                closeBox.setAlignment(Pos.CENTER_RIGHT);
                CloseImageButton closeImageButton = new CloseImageButton();
                closeImageButton.addMouseEventHandler(event -> {
                    if (sessionInfo != null) {
                        sessionInfo.removeSessionEventListener(this);
                    }
                    lineInfo.removeLineEventListener(this);
                    iOnCloseViewer.onCloseViewer();
                });
                closeBox.setPadding(new Insets(0, 5.0, 0, 0));
                closeBox.getChildren().add(closeImageButton);
                setAlignment(Pos.CENTER);
                removeScrollBar();
            } else {
                // Without the close row, only the content pane gets a 10 px right inset.
                fx_scrollMainPane.setPadding(new Insets(0, 10.0, 0, 0));
            }

            setMinWidth(defaultPanelWidth);
            setMaxWidth(defaultPanelWidth);

            fx_scrollMainPane.setMinWidth(defaultPanelWidth);
            fx_scrollMainPane.setMaxWidth(defaultPanelWidth);

            Theme.getInstance().applyProfilesPaneTo(fx_AvatarViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_RecordViewPane);
            Theme.getInstance().applyProfilesPaneTo(fx_ActivityLinkPane);
            Theme.getInstance().applyProfilesPaneTo(fx_CommentsPane);
            Theme.getInstance().applyProfilesPaneTo(fx_CommentsPane);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_scrollMainPane, true);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_scrollMainPane);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallType);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_ContactName);
            Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_ContactNumber);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Purpose);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_Comment);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_CallFrom);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_CallTheme);
        } catch (IOException e) {
            e.printStackTrace();
        }
        lineInfo.addLineEventListener(this);
    }

    /**
     * Gives owners the panel itself as a plain Pane to place in their layouts.
     */
    public Pane getNode() {
        return this;
    }

    @FXML
    private Pane fx_AvatarViewPane;
    @FXML
    private Pane fx_CommentsPane;
    @FXML
    private VBox fx_ActivityPane;
    @FXML
    private HBox fx_hbForCloseButton;

    @FXML
    private Label fx_CallType;
    @FXML
    private VBox fx_scrollMainPane;
    @FXML
    private Label fx_CallFrom;
    @FXML
    private VBox fx_InfoPane;

    @FXML
    private Label fx_ContactName;

    @FXML
    private Label fx_ContactNumber;
    @FXML
    private VBox fx_RecordViewPane;
    @FXML
    private Label fx_Purpose;
    @FXML
    private Label fx_Comment;
    @FXML
    private TextField fx_CallTheme;
    @FXML
    private ContextMenuImageButton fx_ThemeList;
    /**
     * Not injected from FXML; initTextArea creates it and puts it inside fx_hbComment.
     */
    private MyTextArea fx_taComment;
    @FXML
    private ImageButton fx_ivCallType;
    @FXML
    private HBox fx_hbCallTheme;
    @FXML
    private HBox fx_hbComment;
    @FXML
    private MyLabelButton fx_SaveButton;
    @FXML
    private VBox fx_ActivityLinkPane;

    /**
     * Runs once from the constructor. It fills the static labels, builds the comment area, starts
     * loading the subject menu in the background, wires the save button and text listeners, and
     * ends with setActivity.
     */
    private void initComponents() {
        fx_ActivityPane.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
        fx_ActivityPane.prefHeightProperty().bind(fx_scrollMainPane.heightProperty());

        String from;
        String message;
        String image;
        // The line direction picks the resource keys for the "from"/"to" caption and the call-type
        // text, and the icon path.
        if (lineInfo.isInbound()) {
            from = ClientSingleton.getInstance().getString("call_detail_from");
            message = ClientSingleton.getInstance().getString("call_detail_incoming");
            image = "calldetails/activity_incomingcall_icon.png";
        } else {
            from = ClientSingleton.getInstance().getString("call_detail_to");
            message = ClientSingleton.getInstance().getString("call_detail_outgoing");
            image = "calldetails/activity_outgoingcall_icon.png";
        }
        fx_CallType.setText(message);
        fx_CallFrom.setText(from);
        fx_ivCallType.setImagePath(image);
        Optional<ContactInfo> contactInfo = ClientSingleton.getInstance().getContactInfo(lineInfo);
        // The name label is inserted at index 0 only when a contact is known; the contains check
        // keeps it from being added twice.
        if (contactInfo.isPresent()) {
            if (!fx_InfoPane.getChildren().contains(fx_ContactName)) {
                fx_InfoPane.getChildren().add(0, fx_ContactName);
            }
            fx_ContactName.setText(contactInfo.get().toString());
        } else {
            fx_InfoPane.getChildren().remove(fx_ContactName);
        }
        // Only party numbers shorter than 20 characters are shown. For example, a 12-digit number
        // appears, while a 25-character value leaves the label empty.
        fx_ContactNumber.setText(lineInfo.getPartyNumber().length() < 20 ? lineInfo.getPartyNumber() : "");
        String textFieldStyle = "    -fx-background-color: %s;" +
                "    -fx-border-radius: 15 15 15 15;" +
                "    -fx-background-radius: 15 15 15 15;";
        // The %s in the style string is filled with the theme's base color, giving the subject row
        // a rounded colored background.
        fx_hbCallTheme.setStyle(Theme.getInstance().formatedString(textFieldStyle, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));
        fx_ThemeList.setShowNode(fx_CallTheme);
        // The subject list is fetched off the UI thread. The argument is 0 when the session status
        // is zero or above and 1 when it is negative, and blank subjects are dropped before the
        // menu is filled.
        TimerExecutor.getInstance().start(() -> {
            List<String> subjects = ClientSingleton.getInstance().getClientConnector().get().getActivitySubjects(lineInfo.getSessionInfo().getStatus() >= 0 ? 0 : 1);
            if (subjects != null && !subjects.isEmpty()) {
                subjects.removeIf(s -> s.trim().isEmpty());
                fx_ThemeList.addItemsListToMenu(subjects, this);
            }
        });
        initTextArea();
        fx_SaveButton.addMouseEventHandler(event -> {
            // External sessions can always be saved; for other sessions a click saves only while
            // the line state is 8, 18 or 0.
            if (sessionInfo.isExternal()) {
                updateActivity(fx_CallTheme.getText(), fx_taComment.getText());
            } else if (lineInfo.getState() == 8 || lineInfo.getState() == 18 || lineInfo.getState() == 0) {
                updateActivity(fx_CallTheme.getText(), fx_taComment.getText());
            }
        });
        fx_SaveButton.removeMouseListeners();
        fx_SaveButton.setButtonLabelText(ClientSingleton.getInstance().getString("save"));
        fx_SaveButton.setButtonWidth(-1);
        fx_SaveButton.prefWidthProperty().bind(fx_scrollMainPane.widthProperty());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "MyLabelButton initComponent");
        // Save starts disabled, and the text listeners on the subject field and comment area turn
        // it on.
        fx_SaveButton.setEnabled(false);
        fx_CallTheme.textProperty().addListener((observable, oldValue, newValue) -> setButtonEnabled(oldValue, newValue));
        fx_CallTheme.setPromptText(ClientSingleton.getInstance().getString("call_detail_prompt"));
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("call_detail_comment_prompt"));
        // Runs after the listeners are attached, so loading a non-empty subject from the activity
        // already enables save (old value "" to new value subject).
        setActivity();
    }

    /**
     * Replaces whatever the FXML put in fx_hbComment with a rich text area. The container's
     * minimum height of 210 leaves 10 px around the area's 200.
     */
    private void initTextArea() {
        String style = " -fx-background-color: %s;" +
                "-fx-padding:  5;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                "-fx-text-fill: rgb(69,90,100);\n" +
                "-fx-font-family:\"Roboto\";\n" +
                " -fx-font-size:  12" + Theme.getFontResolution() + ";\n" +
                " -fx-control-inner-background: #f1f2f5;" +
                "    -fx-border-radius: 15 15 15 15;" +
                "    -fx-background-radius: 15 15 15 15;";
        fx_hbComment.setStyle(Theme.getInstance().formatedString(style, ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)));
        fx_taComment = new MyTextArea("", fx_hbComment, false);
        fx_taComment.setWhiteBackground();
        fx_taComment.setEditable(true);
        fx_taComment.setPromptText(ClientSingleton.getInstance().getString("call_detail_comment_prompt"));
        fx_taComment.setMinHeight(200);
        fx_hbComment.getChildren().clear();
        fx_hbComment.getChildren().add(fx_taComment);
        final double textAreaFieldHeight = 210;
        fx_hbComment.setMinHeight(textAreaFieldHeight);
        fx_taComment.getTextProperty().addListener((observable, oldValue, newValue) -> setButtonEnabled(oldValue, newValue));
    }

    /**
     * Shared by the subject and comment listeners. It enables save when the changed text is
     * non-empty and different, or whenever the subject field has text. It disables save only when
     * the changed text is empty and the comment is empty too; otherwise it leaves the state alone.
     * For example, clearing the subject while the comment holds "x" keeps the current state.
     */
    private void setButtonEnabled(String oldValue, String newValue) {
        if ((!newValue.isEmpty() && !oldValue.equals(newValue)) || !fx_CallTheme.getText().isEmpty()) {
            fx_SaveButton.setEnabled(true);
        } else if (newValue.isEmpty() && fx_taComment.getText().isEmpty()) {
            fx_SaveButton.setEnabled(false);
        }
    }

    private void setActivity() {
        // A null subject is treated as empty, and an empty one leaves the field as it is.
        String subject = activity.getSubject() == null ? "" : activity.getSubject();
        if (!subject.isEmpty()) {
            // The subject may be a JSON message; show only its text part
            if (subject.startsWith("{") && subject.contains("\"number\":")) {
                Pair<String, Integer> pair = null;
                try {
                    pair = JsonMessageParser.getMessageString(subject, -1, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If parsing throws or yields nothing, subject becomes null and the field keeps
                // its previous text.
                if (pair != null) {
                    subject = pair.getKey();
                } else {
                    subject = null;
                }
            }
            if (subject != null) {
                fx_CallTheme.setText(subject);
            }
        }
        // An empty comment does not clear the area, so an adopted activity without a comment keeps
        // the text already shown.
        String comment = activity.getComment() == null ? "" : activity.getComment();
        if (!comment.isEmpty()) {
            fx_taComment.setText(comment);
        }
        // Held in an AtomicReference so the connector lambda can replace the default title with
        // the service name.
        AtomicReference<String> title = new AtomicReference<>("Pop-up URL");
        String url = activity.getApplicationUrl();
        // An application URL becomes a link node built from the url, title and open-url label,
        // with an 8 px bottom margin. Without a URL, an existing link is removed and the margin
        // reset.
        if (url != null) {
            String serviceId = activity.getServiceId();
            if (serviceId != null) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> title.set(clientConnector.getServiceName(serviceId)));
            }
            Map<String, String> link = new HashMap<>();
            link.put("url", url);
            link.put("title", title.get());
            link.put("open_url", ClientSingleton.getInstance().getString("open_url"));
            final Pane node = ClientSingleton.getInstance().addServiceLocation(link);
            node.prefWidthProperty().bind(fx_ActivityLinkPane.widthProperty());
            fx_ActivityLinkPane.getChildren().setAll(node);
            VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 8, 0));
        } else if (!fx_ActivityLinkPane.getChildren().isEmpty()) {
            VBox.setMargin(fx_ActivityLinkPane, new Insets(0, 0, 0, 0));
            fx_ActivityLinkPane.getChildren().clear();
        }
    }

    /**
     * Sends nothing when both texts are empty. Otherwise it writes the field and the activity at
     * once and does the connector call on the thread pool. On success it notifies the main view
     * model when a message is known and disables save on the UI thread; on an exception it only
     * prints, leaving save enabled for another attempt.
     */
    private void updateActivity(String subject, String comment) {
        if (!comment.isEmpty() || !subject.isEmpty()) {
            ClientSingleton.getInstance().runLater(() -> {
                fx_CallTheme.setText(subject);
            });
            activity.setSubject(subject);
            activity.setComment(comment);
            MyThreadPoolManager.getInstance().execute(() -> {
                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    try {
                        optionalClientConnector.get().updateActivity(activity);
                        if (messageInfo != null) {
                            ClientSingleton.getInstance().getMainViewModel().onMessageUpdated(sessionInfo, messageInfo);
                        }
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateActivity from form activity=" + activity);
                        ClientSingleton.getInstance().runLater(() -> fx_SaveButton.setEnabled(false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The session listener is detached on every call, including when nothing was sent.
        if (sessionInfo != null) {
            sessionInfo.removeSessionEventListener(this);
        }
    }

    @Override
    public void sessionEvent(int event, SessionInfo sessionInfo) {

    }

    @Override
    public void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo) {

    }

    /**
     * Only type 8 messages are considered. Their activity is adopted when there is no current
     * activity, when the current one has timestart 0, or when the start times match, and then the
     * fields are refreshed.
     */
    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "messageReceived messageInfo.getType()=" + messageInfo.getType());
        if (messageInfo.getType() == 8) {
            final Activity messageActivity = messageInfo.getActivity();
            if (activity == null || activity.getTimestart() == 0 || messageActivity.getTimestart() == activity.getTimestart()) {
                this.messageInfo = messageInfo;
                activity = messageActivity;
                setActivity();
            }
        }
        // The listener is detached after any message, so only the first message received can
        // change the activity.
        if (sessionInfo != null) {
            sessionInfo.removeSessionEventListener(this);
        }
    }

    @Override
    public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) {

    }

    @Override
    public void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo) {

    }

    @Override
    public void scrolling() {

    }

    /**
     * Picking a subject from the menu copies it into the subject field, and the text listener then
     * updates the save button.
     */
    @Override
    public void actionPerformed(Object title, int index) {
        fx_CallTheme.setText(title.toString());
    }

    /**
     * Save is enabled for line states 8, 18 or 0. The line listener is removed after the first
     * state change of any kind, so later states are not seen.
     */
    @Override
    public void stateChanged(LineInfo lineInfo) {
        if (lineInfo.getState() == 8 || lineInfo.getState() == 18 || lineInfo.getState() == 0) {
            fx_SaveButton.setEnabled(true);
        }
        lineInfo.removeLineEventListener(this);
    }

    @Override
    public void setRecording(LineInfo lineInfo, boolean isRecording) {

    }

    @Override
    public void setTranscriptionState(LineInfo lineInfo, boolean isTranscriptionEnabled) {

    }

    /**
     * Makes the content 5 px wider than the panel; for example, 280 gives content 285 and panel
     * 280. The double cast calls the inherited setMaxWidth(double) rather than this int overload
     * again.
     */
    public void setMaxWidth(int width) {
        fx_scrollMainPane.setMaxWidth(width + 5);
        fx_scrollMainPane.setMinWidth(width + 5);
        setMaxWidth((double) width);
        setMinWidth(width);
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {

    }

    /**
     * Lets an owner detach the session listener without closing the panel.
     */
    public void removeSessionInfoListener() {
        if (sessionInfo != null) {
            sessionInfo.removeSessionEventListener(this);
        }
    }
}
