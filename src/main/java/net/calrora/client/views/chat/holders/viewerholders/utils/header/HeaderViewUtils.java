/*
 * Builds the context menu for one chat message's header and carries out its actions: copying,
 * sharing, opening contacts or maps, editing, deleting, and opening or saving attached files.
 * makeMenu clears the button and picks entries from the message type, content and status and from
 * the session. Each entry's handler calls a private helper. File actions go through openSaveFile,
 * which either uses the local copy or starts a download through loadFile. The FileLoadListener
 * registered there shows and hides the holder's progress bar and, if the transfer ends loaded,
 * opens the file or shows the save dialog.
 */
package net.calrora.client.views.chat.holders.viewerholders.utils.header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class HeaderViewUtils {
    /**
     * All three fields are final, so an instance stays bound to one message, one holder and one
     * menu button.
     */
    private final MessageInfo messageInfo;
    private final IHeaderViewHolder iHeaderViewHolder;
    private final ContextMenuImageButton fx_ivMenu;

    public HeaderViewUtils(ContextMenuImageButton fx_ivMenu, MessageInfo messageInfo, IHeaderViewHolder iHeaderViewHolder) {
        this.messageInfo = messageInfo;
        this.iHeaderViewHolder = iHeaderViewHolder;
        this.fx_ivMenu = fx_ivMenu;
    }

    /**
     * Rebuilds the menu from scratch because clearItems runs first, so repeated calls do not
     * duplicate entries. Visibility is set true up front, and only the type 8 branch may set it
     * false. showButton is called at the end in every branch.
     */
    public void makeMenu() {
        fx_ivMenu.clearItems();
        // The go-to entry is offered only while the list filter is non-zero; it asks the cell
        // listener to locate this message, passing true.
        if (ChatPaneWithFlowListController_n.currentFilter != 0) {
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_goto"), event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "Go to clicked");
                iHeaderViewHolder.getChatListCellListener().getReplayMessage(messageInfo, true);
            });
        }
        fx_ivMenu.setVisible(true);
        SessionInfo sessionInfo = iHeaderViewHolder.getChatListCellListener().getSessionInfo();
        // For type 8 the only type-specific entry is copying the peer's number. It appears only in
        // a non-group session whose first party has an empty name or is not a member; in every
        // other case the button is hidden.
        if (messageInfo.getType() == 8) {
            if (sessionInfo != null && !sessionInfo.isGroup()) {
                // Requires the first party of a non-group session to be a ContactInfo; any other
                // object makes this cast throw ClassCastException.
                ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
                if (contactInfo != null && ("".equals(contactInfo.getName()) || ClientSingleton.getInstance().isNotMember(contactInfo))) {
                    addItemToMenu(ClientSingleton.getInstance().getString("call_menu_copy"), event -> {
                        try {
                            // A clipboard failure is only printed, and the user sees nothing.
                            WindowsJNAManager.setClipboardText(contactInfo.getNumber());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    fx_ivMenu.setVisible(false);
                }
            } else {
                fx_ivMenu.setVisible(false);
            }
        } else if (messageInfo.getType() == 5) {
            // no type-specific items for this message type
        } else if (messageInfo.getType() == 10 && (messageInfo.getContent().contains("<") && messageInfo.getContent().contains(">"))) {
            // Type 10 gets an open entry only when the content holds both angle brackets, in any
            // order; for example "<a> b" qualifies and "a b" does not.
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_open"), event -> ClientSingleton.getInstance().openNewContact(messageInfo));
        } else if (messageInfo.getType() == 2 || (messageInfo.getType() == 20
                && messageInfo.getContent().contains("content"))) {
            // Type 2, or type 20 whose content contains the text "content", is treated as a file:
            // open and save both go through openSaveFile, which casts the message to FileInfo.
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_open"), event -> openSaveFile(true));
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_save"), event -> openSaveFile(false));
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
        } else {
            // Every other type lands here. Content containing the map-search prefix gets copy,
            // show-on-map and share; other content gets copy, share, an optional copy-link entry
            // and possibly edit.
            if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_on_map"), event -> showOnMap());
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
            } else {
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"), event -> ClientSingleton.getInstance().shareMessage(messageInfo));
                if (MessageInfoCellLabels.isLink(messageInfo)) {
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_link"), event -> toClipBoard(true));
                }
                // Editing needs a known session whose status is not -3 and whose dialog type is
                // not 3.
                boolean canEdit = sessionInfo != null && sessionInfo.getStatus() != -3 && sessionInfo.getDialogType() != 3;
                // editing is only offered within one hour of the message time
                if (canEdit && (messageInfo.getStatus() == -1
                        || messageInfo.getStatus() == 0
                        || messageInfo.getStatus() == 4
                        || messageInfo.getStatus() == 3)
                        && System.currentTimeMillis() - messageInfo.getTime() < 3600000L) {
                    // The message status must also be -1, 0, 3 or 4. Because the time test is
                    // strict, a message sent 3,540,000 ms ago can be edited, but one sent exactly
                    // 3,600,000 ms ago cannot.
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_edit"), event -> updateMessageContext());
                }
            }
        }
        if (messageInfo.canBeDeleted()) {
            // Delete is added last and in red whenever the message reports it can be deleted, even
            // after the type 8 branch has hidden the button.
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_delete"), event -> deleteMessage(), "red");
        }
        fx_ivMenu.showButton();
    }

    /**
     * No edit happens here: the session and message go in a map under the keys sessionInfo and
     * messageInfo to whatever handles EDIT_MESSAGE.
     */
    private void updateMessageContext() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", iHeaderViewHolder.getChatListCellListener().getSessionInfo());
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
    }

    private void deleteMessage() {
        // Runs on the thread pool so the connector call stays off the calling thread, and does
        // nothing if no connector is present. Deletable messages go through deleteMessage and
        // others through removeMessages with a one-element list; errors are only printed.
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    if (messageInfo.canBeDeleted()) {
                        clientConnector.deleteMessage(iHeaderViewHolder.getChatListCellListener().getSessionInfo(), messageInfo);
                    } else {
                        clientConnector.removeMessages(iHeaderViewHolder.getChatListCellListener().getSessionInfo(), List.of(messageInfo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Decides between the local copy and a download. A null or thumbnail path, or
     * setOriginalFileName returning true, leads to loadFile. Otherwise a loaded file is opened or
     * saved at once and an unloaded one is loaded. Any exception also falls back to loadFile, and
     * with no connector nothing happens.
     */
    public void openSaveFile(final boolean isOpenFile) {
        // Callers must pass only messages that are FileInfo instances, as the menu's file branch
        // does.
        FileInfo fileInfo = (FileInfo) messageInfo;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                if (fileInfo.getFilePath() == null || ClientSingleton.getInstance().isThumbnailImage(fileInfo.getFilePath())) {
                    loadFile(fileInfo, isOpenFile);
                } else if (!MyUtils.setOriginalFileName(fileInfo)) {
                    if (fileInfo.isLoaded()) {
                        if (isOpenFile) {
                            try {
                                File file = optionalClientConnector.get().getFile(fileInfo);
                                ClientSingleton.getInstance().openFile(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                                loadFile(fileInfo, isOpenFile);
                            }
                        } else {
                            saveFile(fileInfo);
                        }
                    } else {
                        loadFile(fileInfo, isOpenFile);
                    }
                } else {
                    loadFile(fileInfo, isOpenFile);
                }
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error openSaveFile : " + ex.getMessage());
                loadFile(fileInfo, isOpenFile);
            }
        }
    }

    /**
     * Copies the connector's local file to a path the user picks, and returns silently if getFile
     * throws. The suggested name drops everything up to the first hyphen, so "123-report.pdf"
     * becomes "report.pdf"; a name without a hyphen is kept whole.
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
        int n = name.indexOf("-");
        if (n != -1) {
            name = name.substring(n + 1);
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        fileChooser.setInitialFileName(name);
        // Opens a dialog owned by the menu button's window, so it needs the JavaFX thread;
        // transferEnded posts this method through runLater.
        File selectedFile = fileChooser.showSaveDialog(fx_ivMenu.getScene().getWindow());
        if (selectedFile != null) {
            // The copy goes to a sibling .tmp file that is then moved over the target, so an
            // existing file is replaced only after the whole copy succeeds. On failure the temp
            // file is deleted and an alert shows the exception.
            File tmp = new File(selectedFile.getPath() + ".tmp");
            try {
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] b = new byte[4096];
                    // n is reused here to hold the byte count of each read of up to 4096 bytes.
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
     * Registers a new FileLoadListener before asking the connector to load, so the listener is in
     * place for the start and end callbacks. It calls get() on the connector without checking,
     * relying on the caller's presence check.
     */
    private void loadFile(FileInfo fileInfo, boolean isOpenFile) {
        ClientSingleton.getInstance().addLoadingPane(fileInfo.isImage() ? "Load image ..." : "Load file ...");
        ClientSingleton.toLog(getClass().getSimpleName(), "loadFile fileInfo = " + fileInfo
                + " fileInfo.isLoading()=" + fileInfo.isLoading()
                + " isLoaded() = " + fileInfo.isLoaded()
                + " hasFile() = " + fileInfo.hasFile()
                + " isOpenFile=" + isOpenFile);
        fileInfo.addTransfrerListener(new FileLoadListener(isOpenFile));
        ClientSingleton.getInstance().getClientConnector().get().loadFile(fileInfo);
    }

    private void showOnMap() {
        // Opens the first link from bindLink that contains the map-search prefix and stops there;
        // if no link matches, nothing opens.
        List<ThreeObjects<String, Integer, Integer>> list = MyUtils.bindLink(messageInfo.getContent());
        for (ThreeObjects<String, Integer, Integer> url : list) {
            if (url.getFirst().contains("https://www.google.com/maps/search/")) {
                ClientSingleton.getInstance().openWebBrowser(url.getFirst());
                break;
            }
        }
    }

    private void toClipBoard(final boolean isLink) {
        ClientSingleton.getInstance().toClipBoard(messageInfo, isLink);
    }

    private void addItemToMenu(String title, EventHandler<ActionEvent> eventHandler) {
        addItemToMenu(title, eventHandler, null);
    }

    private void addItemToMenu(String title, EventHandler<ActionEvent> eventHandler, String color) {
        fx_ivMenu.addItemToMenu(title, eventHandler, color);
    }

    /**
     * One instance per load request, recording whether the finished file should be opened or
     * saved.
     */
    class FileLoadListener implements FileTransferListener {
        private final boolean isOpenFile;

        public FileLoadListener(boolean isOpenFile) {
            this.isOpenFile = isOpenFile;
        }

        @Override
        public void transferStarted(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferStarted fileInfo = " + fileInfo);
            iHeaderViewHolder.showProgressBar();
        }

        /**
         * Progress updates are ignored; the bar reflects only start and end.
         */
        @Override
        public void transferProgress(FileInfo fileInfo) {

        }

        @Override
        public void transferEnded(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferEnded fileInfo = " + fileInfo
                    + " fileInfo.isLoading()=" + fileInfo.isLoading()
                    + " isLoaded() = " + fileInfo.isLoaded()
                    + " hasFile() = " + fileInfo.hasFile());
            // Unregisters itself first, so this listener acts on one completion only.
            fileInfo.removeTransfrerListener(this);
            // The progress bar and loading pane are cleared through runLater. The save dialog is
            // posted the same way, but opening a file is called directly from this callback.
            ClientSingleton.getInstance().runLater(() -> {
                iHeaderViewHolder.hideProgressBar();
                ClientSingleton.getInstance().removeLoadingPane();
            });
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                // If the transfer ends without the file loaded, only the cleanup runs and the open
                // or save request is dropped.
                if (fileInfo.isLoaded()) {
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
    }
}
