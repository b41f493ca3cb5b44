/*
 * Builds the fixed-height header row of one chat message cell: call arrow, sender or call label,
 * delivery-status icon, time, star toggle, optional reply button and a dot menu. The constructor
 * creates the child nodes once, then bind() fills them from the current MessageInfo and rebuilds
 * the menu. update() refreshes the star, status and edit marker for the same message, while
 * update(MessageInfo) rebinds only when the message id changes. Menu actions go through the shared
 * ClientSingleton and its optional ClientConnector to star, delete, edit, copy, share, open a map,
 * or open and save files. File actions use the local file when one is ready, or start a download
 * whose FileLoadListener shows a spinner and then opens or saves the result.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Children are added in this order: arrow, name, read status (not for type 23), time, star, menu.
 * bind() later removes or re-adds the arrow, reply and read containers, and messageUpdated()
 * inserts the edit marker at index 0, so child positions are not fixed.
 */
public class HeaderViewHolder extends HBox implements IActionOnRelease {

    private final MenuImageButton fx_ivMenu;
    private final Label fx_lbContactName;
    private HBox fx_hbIvReplyContainer;
    private final HBox fx_hbMessageTime;
    private final StackPane fx_hbIvReadContainer;
    private final HBox fx_hbContactName;
    private final HBox fx_hbIvStarContainer;
    private final ImageButton fx_ivStar;
    private final CallStateArrowPane fx_hbIvCallArrowContainer;
    private final MyImageView fx_ivRead;
    /**
     * Used as the min, max and preferred height so the row is exactly 25 pixels tall; several
     * inner containers bind their max height to this row's max height.
     */
    public static final int lineHeight = 25;

    /**
     * Replaced by each loadFile call; FileLoadListener adds it to the star container when a
     * transfer starts and removes it when the transfer ends.
     */
    private ProgressIndicator progressIndicator;
    /**
     * Spinner stacked over the read icon while the message status is -1; fixed to 14x14 in the
     * constructor.
     */
    private final ProgressIndicator readProgressIndicator;
    /**
     * Stays null until messageUpdated() adds the edit marker, and is reset to null when
     * update(MessageInfo) switches messages so the marker is checked again for the new message.
     */
    private HBox fx_hbUpdateContainer;
    /**
     * Not final because update(MessageInfo) replaces it; lambdas that read this.messageInfo
     * therefore act on the message that is currently bound.
     */
    private MessageInfo messageInfo;
    private final Label fx_lbMessageTime;
    private final IChatListCell iChatListCell;

    public HeaderViewHolder(final MessageInfo messageInfo, final IChatListCell iChatListCell) {
        this.messageInfo = messageInfo;
        this.iChatListCell = iChatListCell;
        setMinHeight(lineHeight);
        setMaxHeight(lineHeight);
        setPrefHeight(lineHeight);
        setAlignment(Pos.TOP_LEFT);

        // The arrow pane is added for every message here; bind() removes it for non-call messages
        // and appends it again for type 8 only if it is no longer a child.
        fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
        getChildren().add(fx_hbIvCallArrowContainer);

        fx_hbContactName = new HBox();
        // Each inner container's max height follows the row's max height, which keeps the contents
        // inside the 25-pixel line.
        fx_hbContactName.maxHeightProperty().bind(maxHeightProperty());
        fx_hbContactName.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbContactName, Priority.ALWAYS);

        fx_lbContactName = new Label("");
        VBox.setVgrow(fx_lbContactName, Priority.ALWAYS);
        HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0, 0));
        fx_hbContactName.getChildren().add(fx_lbContactName);
        getChildren().add(fx_hbContactName);

        fx_hbIvReadContainer = new StackPane();
        fx_hbIvReadContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvReadContainer, Priority.ALWAYS);

        String imagePath = "chat/messagecell/mes_status_read.png";
        fx_ivRead = MyImageView.getInstance(imagePath, 22, 14);
        HBox.setMargin(fx_ivRead, new Insets(0, 10, 0, 10));
        fx_hbIvReadContainer.getChildren().add(fx_ivRead);
        readProgressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        readProgressIndicator.setMaxWidth(14);
        readProgressIndicator.setMaxHeight(14);
        readProgressIndicator.setMinWidth(14);
        readProgressIndicator.setMinHeight(14);
        fx_hbIvReadContainer.maxHeightProperty().bind(maxHeightProperty());
        // Type 23 messages never get the read-status container, and bind() skips all status
        // handling for that type.
        if (messageInfo.getType() != 23)
            getChildren().add(fx_hbIvReadContainer);

        fx_hbMessageTime = new HBox();
        fx_hbMessageTime.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbMessageTime, Priority.ALWAYS);

        fx_lbMessageTime = new Label("");
        // Lost calls get the red accent only under the dark theme; in every other case both labels
        // take the default header text fill.
        if (Theme.getInstance().isDarkTheme() && MessageInfoCellLabels.isLostCall(messageInfo)) {
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName, Theme.RED_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime, Theme.RED_EXTRA_COLOR);
        } else {
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName);
            Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime);
        }
        fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 5));
        fx_hbMessageTime.getChildren().add(fx_lbMessageTime);
        fx_hbMessageTime.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbMessageTime);

        fx_hbIvStarContainer = new HBox();
        fx_hbIvStarContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvStarContainer, Priority.ALWAYS);

        fx_ivStar = new ImageButton();
        fx_ivStar.setBackgroundColor("transparent");
        fx_ivStar.setSize(14, 14);
        fx_ivStar.setIsRounded(true);
        // A click toggles the star through makeStarMessage(), which sends the opposite of the
        // current star bit.
        fx_ivStar.addMouseEventHandler(event -> makeStarMessage());
        HBox.setMargin(fx_ivStar, new Insets(0, 17, 0, 0));
        fx_hbIvStarContainer.getChildren().add(fx_ivStar);
        fx_hbIvStarContainer.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbIvStarContainer);

        // The reply button exists only in reply mode. It is not added here; bind() inserts it
        // before the current last child for messages that are neither type 8 nor type 23.
        if (iChatListCell.isReplyMode()) {
            fx_hbIvReplyContainer = new HBox();
            fx_hbIvReplyContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(fx_hbIvReplyContainer, Priority.ALWAYS);

            ImageButton fx_ivReply = new ImageButton();
            fx_ivReply.setBackgroundColor("transparent");
            fx_ivReply.setSize(14, 14);
            fx_ivReply.setIsRounded(true);
            // Reads this.messageInfo at click time, so after update(MessageInfo) the reply targets
            // the newly bound message and not the constructor argument.
            fx_ivReply.addMouseEventHandler(event -> iChatListCell.replayMessage(this.messageInfo));
            HBox.setMargin(fx_hbIvReplyContainer, new Insets(0, 10, 0, 0));
            ClientSingleton.getInstance().setImageToImageView(fx_ivReply, "chat/messagecell/dark_reply.png");
            fx_hbIvReplyContainer.getChildren().add(fx_ivReply);
        }

        StackPane fx_hbIvMenuContainer = new StackPane();
        fx_hbIvMenuContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvMenuContainer, Priority.ALWAYS);

        fx_ivMenu = new MenuImageButton();
        fx_ivMenu.setBackgroundColor("transparent");
        fx_ivMenu.setSize(14, 14);
        ClientSingleton.getInstance().setImageToImageView(fx_ivMenu, "buttons/dot_menu.png");
        HBox.setMargin(fx_ivMenu, new Insets(0, 17, 0, 0));
        fx_hbIvMenuContainer.getChildren().add(fx_ivMenu);
        fx_hbIvMenuContainer.maxHeightProperty().bind(maxHeightProperty());
        getChildren().add(fx_hbIvMenuContainer);
        // Fills the name, star, status, time and menu now that all nodes exist; bind() depends on
        // these fields being non-null.
        bind();
    }

    /**
     * True only in channel sessions where bit 0x20 of the code is set and bit 0x10 is clear; for
     * example code 0x21 gives true and 0x31 gives false.
     */
    private boolean isTaskAttribute() {
        return iChatListCell.getSessionInfo().isChannel() && (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
    }

    private boolean canSMS() {
        // The AtomicBoolean lets the lambda write the result. It stays false when the session is
        // not a client chat or no connector is present. Otherwise the result is true only if the
        // first party (cast to ContactInfo) can receive SMS or the session allows SMS, and the
        // connector also reports at least one SIP trunk for SMS.
        AtomicBoolean isContactCanChat = new AtomicBoolean(false);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        if (ClientSingleton.getInstance().isClientsChat(sessionInfo))
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                isContactCanChat.set((clientConnector.canSendSMS((ContactInfo) sessionInfo.getParties().get(0)) || sessionInfo.canSMS())
                        && !clientConnector.getSIPTrunksForSMS().isEmpty());
            });
        return isContactCanChat.get();
    }

    private void messageUpdated() {
        // Adds the edit marker at the front of the row when bit 0x200 of the code is set, for
        // example code 0x201 (starred and edited). The null check means repeated update() calls
        // add it only once.
        if (((messageInfo.getCode() & 0x200) == 512 || messageInfo.getCode() == 512) && fx_hbUpdateContainer == null) {
            fx_hbUpdateContainer = new HBox();
            fx_hbUpdateContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(fx_hbUpdateContainer, Priority.ALWAYS);
            MyImageView fx_ivUpdate = MyImageView.getInstance("chat/messagecell/mes_edit.png", 14, 14);
            fx_hbUpdateContainer.getChildren().add(fx_ivUpdate);
            getChildren().add(0, fx_hbUpdateContainer);
        }
    }

    /**
     * Flips bit 0 through the connector: code 0x05 has the bit set, so 0 is sent; code 0x04 sends
     * 1. The icon is then chosen from the code as it reads after the call, so it changes only if
     * markMessages updated this messageInfo.
     */
    private void makeStarMessage() {
        // Toggle the star flag (bit 0 of the message code)
        int code;
        if ((messageInfo.getCode() & 1) == 1)
            code = 0;
        else
            code = 1;
        try {
            // If no connector is present, get() throws NoSuchElementException. The catch prints it
            // and the icon is still recomputed from the unchanged code.
            ClientSingleton.getInstance().getClientConnector().get().markMessages(iChatListCell.getSessionInfo(), List.of(messageInfo), code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
    }

    /**
     * Clears and rebuilds the menu on every bind(). The items depend on the list filter, the
     * message type and content, the session, and the message's age at build time.
     */
    private void makeMenu() {
        fx_ivMenu.clear();

        // The "go to" item is offered only while the chat list filter is non-zero; it asks the
        // cell for the message with getReplayMessage(messageInfo, true).
        if (ChatPaneWithFlowListController_n.currentFilter != 0) {
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_goto"), event -> {
                fx_ivMenu.hideMenu();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Go to clicked");
                iChatListCell.getReplayMessage(messageInfo, true);
            });
        }

        fx_ivMenu.setVisible(true);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // For calls in a one-to-one session, the only type-specific item copies the first party's
        // number, and only when that contact's name is empty or the contact is not a member. In
        // every other call case the menu button is hidden.
        if (messageInfo.getType() == 8) {
            if (sessionInfo != null && !sessionInfo.isGroup()) {
                ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
                if (contactInfo != null && ("".equals(contactInfo.getName()) || ClientSingleton.getInstance().isNotMember(contactInfo)))
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("call_menu_copy"), event -> {
                                try {
                                    WindowsJNAManager.setClipboardText(contactInfo.getNumber());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fx_ivMenu.hideMenu();
                            }
                    );
                else
                    fx_ivMenu.setVisible(false);
            } else {
                fx_ivMenu.setVisible(false);
            }

        } else if (messageInfo.getType() != 5) {
            // Type 10 content containing both '<' and '>' gets only an "open" item, which passes
            // the message to openNewContact.
            if (messageInfo.getType() == 10 && messageInfo.getContent().contains("<") && messageInfo.getContent().contains(">"))
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_open"), event -> {
                    fx_ivMenu.hideMenu();
                    ClientSingleton.getInstance().openNewContact(messageInfo);
                });
            else if (messageInfo.getType() == 2 || (messageInfo.getType() == 20 && messageInfo.getContent().contains("content"))) {
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_open"), event -> openSaveFile(true));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_save"), event -> openSaveFile(false));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
            } else if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_on_map"), event -> showOnMap());
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
            } else {
                // Plain messages get copy and share items. They also get a copy-link item when
                // isLink is true, which calls toClipBoard(true) instead of false.
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
                if (MessageInfoCellLabels.isLink(messageInfo))
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_link"), event -> toClipBoard(true));
                // Editing needs a known session whose status is not -3 and whose dialog type is
                // not 3, plus a message status of -1, 0, 3 or 4. The age is checked when the menu
                // is built: a message sent 59 minutes earlier gets the item, one sent 61 minutes
                // earlier does not.
                boolean canEdit = sessionInfo != null && sessionInfo.getStatus() != -3 && sessionInfo.getDialogType() != 3;
                // Editing is only offered within an hour of sending
                if (canEdit && (messageInfo.getStatus() == -1 || messageInfo.getStatus() == 0 || messageInfo.getStatus() == 4 || messageInfo.getStatus() == 3) && ((System.currentTimeMillis() - messageInfo.getTime()) < 3600000L)) {
                    fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_edit"), event -> updateMessageContext());
                }
            }
        }

        // Delete is appended last, styled red, whatever branch ran above. The same canBeDeleted()
        // check is repeated when the delete runs.
        if (messageInfo.canBeDeleted())
            fx_ivMenu.addMenuItemToList(ClientSingleton.getInstance().getString("message_menu_delete"), event -> deleteMessage(), "red");
    }

    /**
     * Editing is handled elsewhere: the session and message are published under
     * Constants.EDIT_MESSAGE with the keys "sessionInfo" and "messageInfo", which any listener
     * must read by those exact names.
     */
    private void updateMessageContext() {
        hideMenu();

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", iChatListCell.getSessionInfo());
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
    }

    /**
     * Shows a FileChooser against this node's window, so it must run on the FX thread while the
     * node is in a scene; FileLoadListener sends it through runLater for that reason.
     */
    private void saveFile(FileInfo fileInfo) {
        File file = null;
        try {
            file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        String name = file.getName();
        // The suggested name drops everything up to the first hyphen: "abc-report.pdf" becomes
        // "report.pdf", and a name with no hyphen is kept whole.
        int n = name.indexOf("-");
        if (n != -1)
            name = name.substring(n + 1);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        fileChooser.setInitialFileName(name);
        File selectedFile = fileChooser.showSaveDialog(getScene().getWindow());
        if (selectedFile != null) {
            // The copy goes to a sibling ".tmp" file that is then moved over the target with
            // REPLACE_EXISTING, so a copy that fails midway leaves no partial file at the chosen
            // path. On failure the temp file is deleted and the error text is shown in an alert.
            File tmp = new File(selectedFile.getPath() + ".tmp");
            try {
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] b = new byte[4096];
                    // n is reused here as the byte count of each 4096-byte read; -1 ends the loop
                    // at end of stream.
                    while ((n = fis.read(b)) != -1) {
                        fos.write(b, 0, n);
                    }
                }
                Files.move(tmp.toPath(), selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                e.printStackTrace();
                tmp.delete();
                ClientSingleton.getInstance().showAlert(e.toString());
            }
        }
    }

    /**
     * Blocks until the window-modal dialog closes, and returns true only when the result is the
     * single "save" button, whose ButtonData is YES. The emblem image becomes the window icon when
     * the resource is found.
     */
    public boolean showAlert(String text) {
        ButtonType buttonTypeSave = new ButtonType(ClientSingleton.getInstance().getString("button_save"), ButtonBar.ButtonData.YES);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, buttonTypeSave);

        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);

        Optional<Image> image = ClientSingleton.getInstance().getImageFromResources("notify_emblem.png");
        image.ifPresent(img -> {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(img);
        });

        alert.setTitle(ClientSingleton.getInstance().getPackageName());

        alert.showAndWait();

        return alert.getResult().getButtonData() == ButtonBar.ButtonData.YES;
    }

    private void deleteMessage() {
        hideMenu();
        // The connector call runs on the thread pool so the UI thread is not blocked.
        // canBeDeleted() is checked again there: if true, deleteMessage is used; if false,
        // removeMessages is called with a one-item list. Errors are only printed.
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    if (messageInfo.canBeDeleted())
                        clientConnector.deleteMessage(iChatListCell.getSessionInfo(), messageInfo);
                    else
                        clientConnector.removeMessages(iChatListCell.getSessionInfo(), List.of(messageInfo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Does nothing without a connector. A null file path or a thumbnail path always downloads. If
     * setOriginalFileName returns false and the file is already loaded, the local file is opened
     * or saved at once. Every other outcome, including any exception, falls back to loadFile.
     */
    public void openSaveFile(boolean isOpenFile) {
        hideMenu();
        FileInfo fileInfo = (FileInfo) messageInfo;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                if (fileInfo.getFilePath() == null || ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath())) {
                    loadFile(fileInfo, isOpenFile);
                    return;
                }

                if (!MyUtils.setOriginalFileName(fileInfo)) {
                    if (fileInfo.isLoaded()) {
                        if (isOpenFile) {
                            try {
                                File file = optionalClientConnector.get().getFile(fileInfo);
                                ClientSingleton.getInstance().openFile(file);
                            } catch (Exception e) {
                                // If opening the local file fails, it is downloaded again and
                                // opened when the transfer ends.
                                e.printStackTrace();
                                loadFile(fileInfo, isOpenFile);
                            }
                        } else
                            saveFile(fileInfo);
                    } else
                        loadFile(fileInfo, isOpenFile);
                } else
                    loadFile(fileInfo, isOpenFile);
            } catch (Exception ex) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error openSaveFile : " + ex.getMessage());
                loadFile(fileInfo, isOpenFile);
            }
        }
    }

    /**
     * One listener per download request. isOpenFile decides whether the finished file is opened
     * directly or handed to saveFile.
     */
    class FileLoadListener implements FileTransferListener {

        private final boolean isOpenFile;

        public FileLoadListener(boolean isOpenFile) {
            this.isOpenFile = isOpenFile;
        }

        @Override
        public void transferStarted(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferStarted fileInfo = " + fileInfo);
            // Transfer callbacks may arrive off the FX thread, so every change to the scene graph
            // is posted with runLater.
            ClientSingleton.getInstance().runLater(() -> fx_hbIvStarContainer.getChildren().add(progressIndicator));
        }

        @Override
        public void transferProgress(FileInfo fileInfo) {

        }

        @Override
        public void transferEnded(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferEnded fileInfo = " + fileInfo + " fileInfo.isLoading()=" + fileInfo.isLoading() + " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile());
            // Unregisters itself from the file; loadFile registers a new listener for each
            // request.
            fileInfo.removeTransfrerListener(this);
            ClientSingleton.getInstance().runLater(() -> {
                fx_hbIvStarContainer.getChildren().remove(progressIndicator);
                ClientSingleton.getInstance().removeLoadingPane();
            });
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            // If the transfer ends without the file loaded, only the spinner and loading pane are
            // cleared. A loaded file is opened on the callback's thread, while saving is posted to
            // the FX thread because it shows a FileChooser.
            if (optionalClientConnector.isPresent() && fileInfo.isLoaded()) {
                try {
                    if (isOpenFile) {
                        File file = optionalClientConnector.get().getFile(fileInfo);
                        ClientSingleton.getInstance().openFile(file);
                    } else {
                        ClientSingleton.getInstance().runLater(() -> saveFile(fileInfo));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a new 14-pixel spinner and shows the global loading pane, then registers the
     * listener before starting the download so no start or end event is missed. get() assumes a
     * connector is present, which openSaveFile checks before calling here.
     */
    private void loadFile(FileInfo fileInfo, boolean isOpenFile) {
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(14);
        progressIndicator.setMaxHeight(14);
        ClientSingleton.getInstance().addLoadingPane(fileInfo.isImage() ? "Load image ..." : "Load file ...");
        ClientSingleton.toLog(this.getClass().getSimpleName(), "loadFile fileInfo = " + fileInfo + " fileInfo.isLoading()=" + fileInfo.isLoading() + " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile() + " isOpenFile=" + isOpenFile);
        fileInfo.addTransfrerListener(new FileLoadListener(isOpenFile));
        ClientSingleton.getInstance().getClientConnector().get().loadFile(fileInfo);
    }

    private void showOnMap() {
        hideMenu();
        // Splits the content into links and opens the first one containing the maps search prefix;
        // if none matches, nothing is opened beyond hiding the menu.
        List<ThreeObjects<String, Integer, Integer>> list = MyUtils.bindLink(messageInfo.getContent());
        for (final ThreeObjects<String, Integer, Integer> url : list) {
            if (url.getFirst().contains("https://www.google.com/maps/search/")) {
                ClientSingleton.getInstance().openWebBrowser(url.getFirst());
                break;
            }
        }
    }

    /**
     * Hides the menu first, then copies either the whole message or, when isLink is true, the link
     * form chosen by toClipBoard.
     */
    private void toClipBoard(boolean isLink) {
        hideMenu();
        ClientSingleton.getInstance().toClipBoard(messageInfo, isLink);
    }

    public void hideMenu() {
        fx_ivMenu.hideMenu();
    }

    private void bind() {
        // The AtomicReference lets the lookup lambda set the name. It starts as the "my_message"
        // string, which stays when a channel sender lookup finds no contact.
        AtomicReference<String> name = new AtomicReference<>(ClientSingleton.getInstance().getString("my_message"));
        if (messageInfo.getType() == 8) {
            boolean isLost = MessageInfoCellLabels.isLostCall(messageInfo);
            fx_hbIvCallArrowContainer.setArrowImageView(messageInfo, isLost);
            String from = messageInfo.getCallCallerNumber();
            // A call counts as incoming when its status is 5 or it is lost. For example, an
            // incoming call from 100 reads "<call_incoming> <sms_from> 100"; the "from" part is
            // left out for a null caller or "Conference".
            boolean isIncoming = messageInfo.getStatus() == 5 || isLost;
            String label = null;
            label = isIncoming ? ClientSingleton.getInstance().getString("call_incoming") : ClientSingleton.getInstance().getString("call_outgoing");
            if (from != null && !"Conference".equals(from))
                label = label + " " + ClientSingleton.getInstance().getString("sms_from") + " " + from;
            name.set(label);
            if (!getChildren().contains(fx_hbIvCallArrowContainer))
                getChildren().add(fx_hbIvCallArrowContainer);
        } else {
            String from = null;
            if (messageInfo.getType() == 20) {
                from = JsonMessageParser.getJsonFrom(messageInfo.getContent());
                String number = JsonMessageParser.getJsonNumber(messageInfo.getContent());
                // Type 20 content is parsed as JSON. An empty sender gives just the number;
                // otherwise the label reads "sender ➔ number".
                name.set((from.isEmpty() ? "" : from + " \u2794 ") + number);
            } else {
                SessionInfo sessionInfo = iChatListCell.getSessionInfo();
                // In channels, non-type-5 messages are named by looking up the sender id.
                // Everywhere else the name comes from getSenderName, using only the pair's key.
                if (messageInfo.getType() != 5 && sessionInfo != null && sessionInfo.isChannel()) {
                    ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(contactInfo -> {
                        name.set(contactInfo.toString().trim());
                    });
                } else {
                    Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
                    name.set(pair.getKey());
                }
            }
            // Removing a node that is not a child changes nothing, so repeated binds of non-call
            // messages are harmless.
            getChildren().remove(fx_hbIvCallArrowContainer);
        }

        // Bit 0x400 appends the localized comment tag in parentheses, for example "Name
        // (comment)".
        if (messageInfo.getCode() == 1024 || (messageInfo.getCode() & 0x400) != 0)
            name.set(name.get() + " (" + ClientSingleton.getInstance().getString("chat_comment_type") + ")");

        fx_lbContactName.setText(name.get());
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
        makeMenu();
        // Nothing in this block runs for type 23; the star, menu and time are still set for that
        // type.
        if (messageInfo.getType() != 23) {
            if (messageInfo.getType() != 8) {
                // Inserting at size()-1 places the reply button before the current last child; the
                // contains check prevents duplicates across rebinds.
                if (fx_hbIvReplyContainer != null && !getChildren().contains(fx_hbIvReplyContainer))
                    getChildren().add(getChildren().size() - 1, fx_hbIvReplyContainer);
                if (MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
                    // Status -1 shows the spinner instead of the icon. Status 4 shows the read
                    // icon, -3 the error icon, and any other status shows the new icon.
                    if (messageInfo.getStatus() != -1) {
                        String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" :
                                messageInfo.getStatus() == -3 ? "chat/messagecell/mes_error.png" : "chat/messagecell/mes_status_new.png";
                        fx_ivRead.setImage(imagePath);
                        fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                        fx_ivRead.setVisible(true);
                    } else {
                        if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator))
                            fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
                        fx_ivRead.setVisible(false);
                    }
                    if (!getChildren().contains(fx_hbIvReadContainer))
                        getChildren().add(fx_hbIvReadContainer);
                } else
                    getChildren().remove(fx_hbIvReadContainer);
            } else {
                // Call entries show neither the reply button nor the read status.
                if (fx_hbIvReplyContainer != null)
                    getChildren().remove(fx_hbIvReplyContainer);
                getChildren().remove(fx_hbIvReadContainer);
            }
        }
        // The time text is set only when a connector is present; otherwise the label keeps its
        // previous text, which is empty on first bind.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String cur = ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime());
            fx_lbMessageTime.setText(cur);
        });
    }

    /**
     * Refreshes the same message in place: star icon, sender-side status icon and edit marker.
     * Unlike bind(), it never adds or removes the read container, does not rebuild the menu or
     * name, and does not skip type 23.
     */
    public void update() {
        fx_ivStar.setImagePath((messageInfo.getCode() & 1) == 1 ? "chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
        if (messageInfo.getType() != 8) {
            if (MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
                // Status -1 shows the spinner, -3 the error icon, 4 the read icon, and any other
                // status the new icon; for example, status 0 shows the new icon.
                if (messageInfo.getStatus() != -1 && messageInfo.getStatus() != -3) {
                    String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" : "chat/messagecell/mes_status_new.png";
                    fx_ivRead.setImage(imagePath);
                    fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                    fx_ivRead.setVisible(true);
                } else if (messageInfo.getStatus() == -3) {
                    String imagePath = "chat/messagecell/mes_error.png";
                    fx_ivRead.setImage(imagePath);
                    fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
                    fx_ivRead.setVisible(true);
                } else {
                    if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator))
                        fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
                    fx_ivRead.setVisible(false);
                }
            }
        }
        messageUpdated();
    }

    /**
     * Does nothing when the ids are equal, even if other fields changed. For a different message,
     * it drops the old edit marker, rebinds everything, then checks whether the new message needs
     * the marker.
     */
    public void update(MessageInfo messageInfo) {
        if (!messageInfo.getId().equals(this.messageInfo.getId())) {
            this.messageInfo = messageInfo;
            if (fx_hbUpdateContainer != null) {
                getChildren().remove(fx_hbUpdateContainer);
                fx_hbUpdateContainer = null;
            }
            bind();
            messageUpdated();
        }
    }

    @Override
    public void onRelease() {

    }
}
