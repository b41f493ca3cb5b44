package net.calrora.client.views.chat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.FadeTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.viewerholders.MediaMessageViewerHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller for the chat pane. It handles the reply, edit and emoji panels above the input area,
 * the three info-pane toggle buttons, and incoming message actions for the open session.
 */
public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility,
        ICallLineState {

    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    /**
     * -1 means no status has been recorded for the current session.
     */
    private int sessionStatus = -1;

    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");

    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);
    private volatile int loadingResetCount;

    private boolean isCallPanesVisible;

    /**
     * Also used as the lock for message add, update and remove actions.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
    // -1 = none, 0 = info, 1 = activity, 2 = comments
    private int currentVisibleInfoPane = -1;

    public AnchorPane fx_RootPane;

    private int textAreaWidth;
    private IEmojiController emojiController;

    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;

    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EditPane;

    @FXML
    public VBox fx_EmojiPane;

    public VBox fx_vbTopLine;

    public TextFieldWithSearch fx_FilterSearch;
    public VBox fx_FilterPane;

    private void setEmojiPane() {
        // Start fully transparent so the 500 ms fade-in begins from invisible. Children are
        // cleared so the shared pane is never added twice.
        fx_EmojiPane.setOpacity(0);
        fx_EmojiPane.getChildren().clear();
        ClientSingleton.toLog(getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
        // The emoji controller is a shared instance that is fetched and configured only once.
        // Later changes to textAreaWidth are not passed to it, and its emoji and close handlers
        // stay bound to this controller.
        if (emojiController == null) {
            if (EmojiUtils.isHasExternalEmoji()) {
                emojiController = ExtEmojisController.getInstance();
            } else {
                emojiController = EmojisController.getInstance();
            }
            emojiController.setEmojiAction(this::_lambda$setEmojiPane$109);
            EventHandler<MouseEvent> eventHandler = this::_lambda$setEmojiPane$110;
            emojiController.setCloseAction(eventHandler);
            emojiController.setWidth(textAreaWidth);
        }
        Pane pane = emojiController.getPane();
        // The emoji pane stays 10 px narrower than its container, e.g. 390 px inside a 400 px
        // pane.
        pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));
        fx_EmojiPane.getChildren().add(pane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$setEmojiPane$111(observable, oldValue, newValue)
        );
        ft.play();

    }

    private void setReplayMessagePane(MessageInfo messageInfo, boolean isCell) {
        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView imageView = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView, "chat/reply.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView, new Insets(8, 8, 8, 8));
        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        String name = pair.getKey();
        Label label = new Label(name);
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + ";" +
                " -fx-background-color:transparent;"
        );
        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox spacer = new HBox();
        spacer.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Inside a message cell the header has no arrow button. Only the input-area version gets
        // one.
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(this::_lambda$setReplayMessagePane$112);
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("buttons/arrow_down.png");
            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));
            pane.getChildren().addAll(imageView, label, spacer, arrowImageButton);
        } else {
            pane.getChildren().addAll(imageView, label, spacer);
        }


        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);
        // Image and video replies load a preview in the background, sound replies get a player,
        // and anything else is shown as text.
        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            // the preview image is loaded in the background
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> _lambda$setReplayMessagePane$114(imageTask, pane2, messageInfo, executors, event));
            imageTask.setOnFailed(event -> executors.shutdown());
            imageTask.setOnCancelled(event -> executors.shutdown());
            executors.execute(imageTask);
        } else if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isSound()) {
            MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(() -> {
            }, messageInfo, isSimpleViewMode() ? 230 : 300, false);
            pane2.getChildren().clear();
            pane2.getChildren().add(mediaMessageViewerHolder);

        } else {
            ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);
        }
        fx_ReplayPane.getChildren().addAll(pane, pane2);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$setReplayMessagePane$116(observable, oldValue, newValue)
        );
        ft.play();
    }

    private void setEditMessagePane(MessageInfo messageInfo, boolean isCell) {
        fx_EditPane.setOpacity(0);
        fx_EditPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView imageView = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView, "chat/dark_edit.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView, new Insets(8, 8, 8, 8));
        Label label = new Label(ClientSingleton.getInstance().getString("chat_edit_message"));
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + " ;" +
                " -fx-background-color:transparent;"
        );
        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox spacer = new HBox();
        spacer.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // In a cell the edit header has no close button. Only the input-area version gets one.
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(this::_lambda$setEditMessagePane$117);
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("chat/close.png");
            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));
            pane.getChildren().addAll(imageView, label, spacer, arrowImageButton);
        } else {
            pane.getChildren().addAll(imageView, label, spacer);
        }


        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);
        ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);

        fx_EditPane.getChildren().addAll(pane, pane2);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1);
        ft.statusProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$setEditMessagePane$118(observable, oldValue, newValue)
        );
        ft.play();
    }

    private boolean canSMS() {
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS() {
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }

    /**
     * Writes the current session's permissions and contact details to the log. With no session it
     * logs only the null value.
     */
    private void print() {
        ClientSingleton.memoryReport();
        if (sessionInfo == null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu=" + sessionInfo);
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu (" + sessionInfo.hashCode()
                + ") " + sessionInfo + '\n'
                + "sessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + " sessionInfo.getStatus()=" + sessionInfo.getStatus()
                + " sessionInfo.getParties()=" + sessionInfo.getParties() + '\n'
                + "sessionInfo.getPartyNumbers()=" + sessionInfo.getPartyNumbers() + '\n'
                + "sessionInfo.getAdmins()=" + sessionInfo.getAdmins() + '\n'
                + "sessionInfo.isGroup()=" + sessionInfo.isGroup() + '\n'
                + "sessionInfo.isChannel()=" + sessionInfo.isChannel() + '\n'
                + "sessionInfo.isPublic()=" + sessionInfo.isPublic() + '\n'
                + "sessionInfo.canGroup()=" + sessionInfo.canGroup() + '\n'
                + "sessionInfo.canChat()=" + sessionInfo.canChat() + '\n'
                + "sessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() + '\n'
                + "sessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall() + '\n'
                + "sessionInfo.getConferenceState()=" + sessionInfo.getConferenceState() + '\n'
                + "sessionInfo.canSMS()=" + sessionInfo.canSMS() + '\n'
                + "canMMS()=" + canMMS() + '\n'
                + "sessionInfo.getDialogType()=" + sessionInfo.getDialogType() + '\n'
                + "isShowChatInputMessagePane=" + ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo) + '\n'
                + "sessionInfo MobileApplication.hasSMSTrunks()=" + ClientSingleton.getInstance().hasSMSTrunks() + '\n'
                + "sessionInfo.getProperty(SessionInfo.NODISTURB)=" + sessionInfo.getProperty("nodisturb")
        );
        Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfo(sessionInfo);

        if (sessionInfo.getParties() != null && ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
            ContactInfo contactInfo = optional.get();
            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                    + " name=" + contactInfo.getName()
                    + " ContactInfo.getState()=" + contactInfo.getState()
                    + " ContactInfo.getStatus()=" + contactInfo.getStatus()
                    + " isMemberOfList=" + ClientSingleton.getInstance().isMemberOfList(contactInfo)
            );

            ClientSingleton.toLog(getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                    + "\ngetUserID=" + contactInfo.getUserID()
                    + "\nuserId=" + ClientSingleton.getInstance().getUserID(contactInfo)
                    + "\ngetLocalId=" + contactInfo.getLocalId()
                    + "\ngetId=" + contactInfo.getId()
                    + " getNumber=" + contactInfo.getPhoneNumbers()
            );

        }

    }

    /**
     * Return current session info
     */
    public Optional<SessionInfo> getCurrentSessionInfo() {
        // Empty when no session is open, so callers never see a null session.
        return sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty();
    }

    /**
     * Resetting the status to -1 makes the next matching sessionUpdated refresh the view.
     */
    public void clearSessionInfo() {
        sessionInfo = null;
        sessionStatus = -1;
        clearLine();
    }


    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        if (this.sessionInfo != null && sessionInfo != null) {
            // Two sessions match only when equals() holds and their hash codes are also the same.
            // The fallback below can still match them by participant.
            boolean isEquals = this.sessionInfo.equals(sessionInfo) && this.sessionInfo.hashCode() == sessionInfo.hashCode();
            // This fallback applies only when the current session has no id yet. It compares the
            // user ids of the first party on each side. It also needs the other session to have no
            // id, so an unsaved one-to-one chat is treated as the same as another unsaved chat
            // with the same person.
            if (this.sessionInfo.getSessionId() == null
                    && !isEquals && this.sessionInfo.getParties() != null && sessionInfo.getParties() != null
                    && !this.sessionInfo.getParties().isEmpty() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = (ContactInfo) this.sessionInfo.getParties().get(0);
                ContactInfo otherContactInfo = (ContactInfo) sessionInfo.getParties().get(0);
                isEquals = ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(otherContactInfo))
                        && sessionInfo.getSessionId() == null;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "Sessions is equals=" + isEquals);
            return isEquals;
        }
        return false;
    }

    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    /**
     * The state and icon are forced to 0 after the toggle, so the info pane ends up marked visible
     * whichever way the toggle went.
     */
    public void clearInfoPaneImages() {

        setInfoPaneImages(0);
        currentVisibleInfoPane = 0;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }

    /**
     * Passing the current mode always counts as "same mode", so this always switches the shown
     * pane off and returns false. With nothing shown, the state stays -1.
     */
    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    /**
     * Toggles the info, activity and comments buttons for mode 0, 1 or 2. Passing the mode already
     * shown switches it off, sets the state to -1 and returns false. Passing any other mode shows
     * the close icon on that button, turns the other two off, stores the mode and returns true. A
     * mode outside 0..2 changes no icons but is still stored.
     */
    public boolean setInfoPaneImages(int mode) {
        if (currentVisibleInfoPane == mode) {
            switch (mode) {
                case 0:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    break;
                case 1:
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    break;
                case 2:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        } else {
            switch (mode) {
                case 0:
                    fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                case 1:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    fx_ivActivity.setImagePath("chat/messagecell/panel_close.png");
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                case 2:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    fx_ivComment.setImagePath("chat/messagecell/panel_close.png");
                    break;
            }
            currentVisibleInfoPane = mode;
            return true;
        }
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }

    /**
     * The date depends on the machine's default time zone, so a message near midnight can fall on
     * different days on different machines.
     */
    private LocalDate getLocalDate(long millis) {
        return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    @Override
    public void setCallPanesVisible() {
        isCallPanesVisible = true;
    }

    @Override
    public void setCallPanesUnVisible() {
        isCallPanesVisible = false;
    }

    @Override
    public void switchToFilter() {
        fx_vbTopLine.getChildren().add(fx_FilterPane);
        fx_FilterSearch.setFocusInTextField();
    }

    public boolean isCallPanesVisible() {
        return isCallPanesVisible;
    }

    public AnchorPane getFx_RootPane() {
        return fx_RootPane;
    }

    public boolean isLoadingPreviousMessages() {
        return loadingPreviousMessages.get();
    }

    public SimpleBooleanProperty loadingPreviousMessagesProperty() {
        return loadingPreviousMessages;
    }

    /**
     * True is applied at once, but false is applied only after 100 ms. A true set within that
     * window cancels the delayed false.
     */
    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        if (!loadingPreviousMessages) {
            // the reset to false is delayed a little
            int count = loadingResetCount;
            TimerExecutor.getInstance().setMyAction(() -> {
                if (count == loadingResetCount) this.loadingPreviousMessages.set(false);
            }).startWithDelay(100);
        } else {
            loadingResetCount++;
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        // The work runs on the UI thread because it changes nodes and the loading pane.
        ClientSingleton.getInstance().runLater(
                () -> {
                    ClientSingleton.getInstance().removeLoadingPane();
                    getCurrentSessionInfo()
                            .ifPresent(
                                    currentInfo -> {
                                        // A refresh runs only when both sessions have ids, the ids
                                        // are equal, and the current session's status differs from
                                        // the last one cached in sessionStatus. Because
                                        // sessionStatus starts at -1, the first matching update
                                        // after clearSessionInfo refreshes unless the status is
                                        // itself -1.
                                        boolean needToUpdate = getSessionInfo().getSessionId() != null
                                                && sessionInfo.getSessionId() != null
                                                && getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())
                                                && sessionStatus != currentInfo.getStatus();


                                        ClientSingleton.toLog(getClass().getSimpleName(), "sessionUpdated  sessionInfo="
                                                + sessionInfo + " needToUpdate = " + needToUpdate);
                                        if (needToUpdate) {
                                            // Cache the status before refreshing, so a repeat
                                            // notification with the same status does nothing.
                                            sessionStatus = currentInfo.getStatus();
                                            ClientSingleton.getInstance().updateSessionsTabs(sessionInfo, -1);
                                            initTitle();
                                            initTextAreaMode(sessionInfo);
                                            onPreviousMessagesRequest();
                                            if (ivcScreenController != null) {
                                                // setInfoPaneImages toggles, so this either opens
                                                // the profile or closes the side view. It opens the
                                                // profile when the info pane was not already showing
                                                // and closes the view when it was.
                                                if (setInfoPaneImages(0)) {
                                                    ivcScreenController.openProfile(sessionInfo);
                                                } else {
                                                    ivcScreenController.closePaneView();
                                                }
                                            }
                                        }
                                    }
                            );
                }
        );


    }

    private void messageAction(Pair<Integer, MessageInfo> pair) {
        ClientSingleton.toLog(getClass().getSimpleName(), "messageAction  isRefreshingList=" + isRefreshingList
                + " pair = " + pair);

        // The status check runs before the guard, so it happens even for actions that are then
        // dropped.
        checkSessionStatus();
        // key 3 needs no message, the other keys do
        if (isRefreshingList || (pair.getKey() != 3 && pair.getValue() == null)) return;


        // The message list doubles as the lock, so list changes made elsewhere must synchronize on
        // it too.
        synchronized (messageInfos) {
            switch (pair.getKey()) {
                case 0:
                    receiveMessage(pair.getValue());
                    break;
                case 1:
                    updateMessage(pair.getValue());
                    break;
                case 2:
                    removeMessage(pair.getValue());
                    break;
                case 3:
                    updateAvatars();
                    break;
            }

        }

    }

}
