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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.MediaMessageViewerHolder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private  SessionInfo sessionInfo;
    /**
     * -1 before any session is set and again after clearSessionInfo.
     */
    private int sessionStatus = -1;

    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);

    private boolean isCallPanesVisible;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    /**
     * -1 means no info pane is open; 0, 1 and 2 mean the info, activity and comments panes.
     */
    private int currentVisibleInfoPane = -1;

    public AnchorPane fx_RootPane;

    private void setReplayMessagePane(MessageInfo messageInfo, boolean isCell) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane messageInfo = " + messageInfo);
        // Opacity is zeroed before rebuilding so the fade below starts from invisible. Clearing
        // the children keeps repeated calls from stacking reply headers.
        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();
        HBox pane = new HBox();
        ImageView imageView1 = new ImageView();
        imageView1.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(imageView1, "chat/reply.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView1, new Insets(8, 8, 8, 8));
        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        String name = pair.getKey();
        Label label = new Label(name);
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 12" + Theme.getFontResolution() + ";-fx-font-weight: bold;-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; -fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));
        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        // Only the non-cell variant gets the arrow button; a cell shows the header without it.
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> _lambda$setReplayMessagePane$127(event));

            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("buttons/arrow_down.png");

            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(imageView1, label, empty, arrowImageButton);
        } else
            pane.getChildren().addAll(imageView1, label, empty);


        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);

        // Image and video previews load on their own single-thread executor. pane2 is added empty
        // and filled later by the task's success handler, which JavaFX runs on the application
        // thread.
        if (messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo() || ((FileInfo) messageInfo).isImage())) {
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> _lambda$setReplayMessagePane$129(imageTask, pane2, messageInfo, executors, event));
            executors.execute(imageTask);
        } else if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isSound()) {
            // The audio player width depends on the view mode: 230 in simple view mode, 300
            // otherwise.
            MediaMessageViewerHolder mediaMessageViewerHolder = new MediaMessageViewerHolder(() -> {
            }, messageInfo, isSimpleViewMode() ? 230 : 300, false);
            pane2.getChildren().clear();
            pane2.getChildren().add(mediaMessageViewerHolder);
        } else
            ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);

        fx_ReplayPane.getChildren().addAll(pane, pane2);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane " + fx_ReplayPane.getChildren().size());
        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((obs, oldStatus, newStatus) -> _lambda$setReplayMessagePane$131(obs, oldStatus, newStatus));
        ft.play();
    }

    private void setEditMessagePane(MessageInfo messageInfo, boolean isCell) {
        // Same rebuild-and-fade steps as the reply pane. Here the body is always the text area,
        // whatever the message type.
        fx_EditPane.setOpacity(0);
        fx_EditPane.getChildren().clear();
        HBox pane = new HBox();
        ImageView imageView1 = new ImageView();
        imageView1.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(imageView1, "chat/dark_edit.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView1, new Insets(8, 8, 8, 8));


        Label label = new Label(ClientSingleton.getInstance().getString("chat_edit_message"));
        label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 12" + Theme.getFontResolution() + "px;-fx-font-weight: bold;-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + " ; -fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));
        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        // Outside a cell the header gets a close button; inside a cell it is left out.
        if (!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> _lambda$setEditMessagePane$132(event));

            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("chat/close.png");

            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(imageView1, label, empty, arrowImageButton);
        } else
            pane.getChildren().addAll(imageView1, label, empty);

        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");
        ClientSingleton.getInstance().setMouseCursor(pane2);
        ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);


        fx_EditPane.getChildren().addAll(pane, pane2);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((obs, oldStatus, newStatus) -> _lambda$setEditMessagePane$133(obs, oldStatus, newStatus));

        ft.play();
    }

    private boolean canSMS() {
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS() {
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }


    private void print() {
        ClientSingleton.memoryReport("chatSize=" + messageInfos.size());

        // Without a session only the chat size is reported; the detailed dump is skipped.
        if (sessionInfo == null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu=" + sessionInfo);
            return;
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu (" + sessionInfo.hashCode() + ") " + sessionInfo + "\n"
                + "sessionInfo.getName()=" + sessionInfo.getName() + "\nsessionInfo.getSessionId()=" + sessionInfo.getSessionId() + " sessionInfo.getStatus()=" + sessionInfo.getStatus()
                + " sessionInfo.getParties()=" + sessionInfo.getParties() + "\nsessionInfo.getPartyNumbers()=" + sessionInfo.getPartyNumbers() + "\n"
                + "sessionInfo.getAdmins()=" + sessionInfo.getAdmins() + "\nsessionInfo.isGroup()=" + sessionInfo.isGroup() + "\n"
                + "sessionInfo.isChannel()=" + sessionInfo.isChannel() + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic() + "\n"
                + "sessionInfo.canGroup()=" + sessionInfo.canGroup() + "\nsessionInfo.canChat()=" + sessionInfo.canChat() + "\n"
                + "sessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() + "\nsessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall() + "\n"
                + "sessionInfo.getConferenceState()=" + sessionInfo.getConferenceState() + "\n" + "sessionInfo.canSMS()=" + sessionInfo.canSMS() + "\n" + "canMMS()=" + canMMS()
                + "\nsessionInfo.getDialogType()=" + sessionInfo.getDialogType()
                + "\nisShowChatInputMessagePane=" + ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)
                + "\nsessionInfo MobileApplication.hasSMSTrunks()=" + ClientSingleton.getInstance().hasSMSTrunks()
                + "\nsessionInfo.getProperty(SessionInfo.NODISTURB)=" + sessionInfo.getProperty("nodisturb")
        );

        Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfo(sessionInfo);

        // Contact details are logged only for a session with a non-null party list that
        // isClientsChat accepts.
        if (sessionInfo.getParties() != null) {
            if (ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
                ContactInfo contactInfo = optional.get();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo + " name=" + contactInfo.getName()
                        + " ContactInfo.getState()=" + contactInfo.getState() + " ContactInfo.getStatus()=" + contactInfo.getStatus() + " ContactInfo.isFeature()="
                        + contactInfo.isFeature() + " ContactInfo.isFavorite()=" + contactInfo.isFavorite() + " isMemberOfList=" + ClientSingleton.getInstance().isMemberOfList(contactInfo));
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo + "\ngetUserID=" + contactInfo.getUserID()
                        + "\nuserId=" + ClientSingleton.getInstance().getUserID(contactInfo) + "\ngetLocalId=" + contactInfo.getLocalId() + "\ngetId=" + contactInfo.getId() + " getNumber=" + contactInfo.getPhoneNumbers());
            }
        }
    }

    /**
     * Empty while no session is set, including after clearSessionInfo.
     */
    public Optional<SessionInfo> getCurrentSessionInfo() {
        return sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty();
    }

    /**
     * Resets both the session and its status to the initial -1 state before clearing the line.
     */
    public void clearSessionInfo() {
        sessionInfo = null;
        sessionStatus = -1;
        clearLine();
    }

    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        if (this.sessionInfo == null || sessionInfo == null) {
            return false;
        }

        // Two sessions match only when equals() and hashCode() agree. Either side being null gives
        // false before anything else is compared.
        boolean isEquals = this.sessionInfo.equals(sessionInfo) && this.sessionInfo.hashCode() == sessionInfo.hashCode();

        // Fallback for a current session with no session id: they match when the first party of
        // each resolves to the same user id and the other session also has no id. Sessions whose
        // party lists are empty never match this way.
        if (this.sessionInfo.getSessionId() == null && !isEquals) {
            if (!this.sessionInfo.getParties().isEmpty() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = this.sessionInfo.getParties().get(0);
                ContactInfo contactInfo1 = sessionInfo.getParties().get(0);
                isEquals = (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo1)) && sessionInfo.getSessionId() == null);
            }
        }

        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(this.getClass().getSimpleName(), "equalsCurrentSessionInfo isEquals=" + isEquals);

        return isEquals;
    }

    public void setCurrentVisibleInfoPane(int currentVisibleInfoPane) {
        this.currentVisibleInfoPane = currentVisibleInfoPane;
    }

    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    /**
     * setInfoPaneImages(0) on its own would close mode 0 if it were already open. The state and
     * info icon are forced afterwards, so this always ends with mode 0 open, whatever the starting
     * state.
     */
    public void clearInfoPaneImages(){
        setInfoPaneImages(0);
        currentVisibleInfoPane = 0;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }

    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    /**
     * Mode 0 is the info button, 1 activity and 2 comments. Picking the open mode again switches
     * its button off, sets the state to -1 and returns false. Any other mode gives that button the
     * close icon and the rest the off icon, stores the mode and returns true. A value outside 0..2
     * changes no icon but is still stored and returns true.
     */
    public boolean setInfoPaneImages(int mode) {
        //если после нажатия кнопка  меди панели не изменилась - закрываем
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

        }
        currentVisibleInfoPane = mode;
        return true;
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }



    @FXML
    public VBox fx_ReplayPane;

    @FXML
    public VBox fx_EditPane;

    /**
     * Uses the system default zone, so the same instant can fall on different dates. Epoch 0 is
     * 1970-01-01 in UTC but 1969-12-31 in any zone west of UTC.
     */
    private LocalDate getLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The constant flag is checked first; when it is false the builder is never asked.
     */
    private static boolean isGroupableImage(MessageInfo msg) {
        return Constants.IMAGE_GROUPING_ENABLED && ImageGroupBuilder.isGroupableImage(msg);
    }

    private static boolean isGroupableFile(MessageInfo msg) {
        return Constants.FILE_GROUPING_ENABLED && FileGroupBuilder.isGroupableFile(msg);
    }

    /**
     * Returns the first entry that is not a MessageInfoDate. Gives null when the list is empty or
     * holds only MessageInfoDate entries.
     */
    private MessageInfo getFirstRealMessage() {
        for (MessageInfo mi : messageInfos) {
            if (!(mi instanceof MessageInfoDate)) return mi;
        }
        return null;
    }

    private int findIndexById(String id) {
        if (id == null) return -1;
        // Scans from the end, so the last entry with this id wins. A null id returns -1 without
        // scanning, as does no match.
        for (int i = messageInfos.size() - 1; i >= 0; i--) {
            if (id.equals(messageInfos.get(i).getId())) {
                return i;
            }
        }
        return -1;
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
        // Adds the filter pane to the top line on every call, then moves focus into its search
        // field.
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

    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        // Clearing the flag takes effect only after a 100 ms delay through TimerExecutor. Setting
        // it to true is applied at once.
        if (!loadingPreviousMessages) {
            TimerExecutor.getInstance().setMyAction(()-> this.loadingPreviousMessages.set(false)).startWithDelay(100);
        } else {
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }


    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;

    public VBox fx_vbTopLine;

    public TextFieldWithSearch fx_FilterSearch;

    public VBox fx_FilterPane;


}
