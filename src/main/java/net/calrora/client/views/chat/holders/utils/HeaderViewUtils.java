/*
 * Builds the action menu for a chat message header and carries out the actions behind its items.
 * makeMenu chooses items from the message class, type, content, session and filter mode, and each
 * handler runs on the JavaFX thread when clicked. File items go through openSaveFile, which uses
 * the local copy when it can and otherwise calls loadFile; the FileLoadListener then opens or
 * saves the file once the transfer ends. A single save is written to a ".tmp" sibling and then
 * moved over the chosen target. saveAllFiles downloads a group's missing files on a pool thread,
 * plans copies into a chosen folder, asks about targets that already exist on the JavaFX thread,
 * and then runs performCopies back on the pool.
 */
package net.calrora.client.views.chat.holders.utils;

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
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupCache;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Each instance serves one message header: the message, its holder and the menu button are fixed
 * at construction, and makeMenu fills the button from them.
 */
public class HeaderViewUtils {

    private final MessageInfo messageInfo;
    private final IHeaderViewHolder iHeaderViewHolder;
    private final ContextMenuImageButton fx_ivMenu;
    /**
     * Any nonzero value adds a "go to" item; zero leaves it out.
     */
    private final int currentFilterMode;

    /**
     * References are only stored here; nothing is added to the menu until makeMenu is called.
     */
    public HeaderViewUtils(ContextMenuImageButton fx_ivMenu,
                           MessageInfo messageInfo,
                           IHeaderViewHolder iHeaderViewHolder,
                           int currentFilterMode) {
        this.messageInfo = messageInfo;
        this.iHeaderViewHolder = iHeaderViewHolder;
        this.fx_ivMenu = fx_ivMenu;
        this.currentFilterMode = currentFilterMode;
    }

    public void makeMenu() {
        // =====================================================================
        // Group of files (FileGroupInfo) — provide "Save All" option
        // =====================================================================
        if (messageInfo instanceof FileGroupInfo) {
            // Because this branch returns early, a file group gets only the save-all item and
            // never the remove or delete items.
            fx_ivMenu.clearItems();
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_save_all"),
                    event -> saveAllFiles((FileGroupInfo) messageInfo));
            fx_ivMenu.showButton();
            return;
        }
        fx_ivMenu.clearItems();
        if (currentFilterMode != 0)
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_goto"),
                    event -> {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Go to clicked");
                        // Passing true asks the listener to jump to this message in the full chat.
                        iHeaderViewHolder.getChatListCellListener().getReplayMessage(messageInfo, true);
                    });
        // The button is made visible before the type checks, because the type-8 branch may hide it
        // again.
        fx_ivMenu.setVisible(true);
        // The session may be null; the type-8 branch and the edit check both test for that before
        // using it.
        SessionInfo sessionInfo = iHeaderViewHolder.getChatListCellListener().getSessionInfo();

        // For type 8 a copy-number item appears only in a one-to-one session whose first party has
        // an empty name or is not a member; in every other case the button is hidden, though
        // remove and delete are still appended below.
        if (messageInfo.getType() == 8) {
            if (sessionInfo != null && !sessionInfo.isGroup()) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                if (contactInfo != null && ("".equals(contactInfo.getName()) || ClientSingleton.getInstance().isNotMember(contactInfo)))
                    addItemToMenu(ClientSingleton.getInstance().getString("call_menu_copy"),
                            event -> {
                                try {
                                    // A clipboard failure is only printed, so the click then has
                                    // no visible effect.
                                    WindowsJNAManager.setClipboardText(contactInfo.getNumber());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                else
                    fx_ivMenu.setVisible(false);
            } else
                fx_ivMenu.setVisible(false);

        } else if (messageInfo.getType() != 5) {
            // Type 10 content holding both '<' and '>' gets just an open item, which hands the
            // whole message to openNewContact.
            if (messageInfo.getType() == 10 && messageInfo.getContent().contains("<") && messageInfo.getContent().contains(">")) {
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_open"),
                        event -> ClientSingleton.getInstance().openNewContact(messageInfo));
            } else {
                // These items call openSaveFile, which casts the message to FileInfo, so type 2
                // and matching type 20 messages must be FileInfo instances.
                if (messageInfo.getType() == 2 ||
                        (messageInfo.getType() == 20 && messageInfo.getContent().contains("content"))) {
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_open"), event -> openSaveFile(true));
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_save"), event -> openSaveFile(false));
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"),
                            event -> ClientSingleton.getInstance().shareMessage(messageInfo));

                } else if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_on_map"), event -> showOnMap());
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"),
                            event -> ClientSingleton.getInstance().shareMessage(messageInfo));
                } else {
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_copy"), event -> toClipBoard(false));
                    addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"),
                            event -> ClientSingleton.getInstance().shareMessage(messageInfo));
                    if (MessageInfoCellLabels.isLink(messageInfo))
                        addItemToMenu(ClientSingleton.getInstance().getString("message_menu_link"), event -> toClipBoard(true));

                    // Editing needs a known session whose status is not -3 and whose dialog type
                    // is not 3, a message this user sent, and an age under 1000*60*60 = 3,600,000
                    // ms. A message sent 59 minutes ago qualifies and one sent 61 minutes ago does
                    // not. getTime is compared with currentTimeMillis, so it is read as epoch
                    // milliseconds.
                    boolean canEdit = sessionInfo != null && sessionInfo.getStatus() != -3 && sessionInfo.getDialogType() != 3;
                    if (canEdit &&
                            MessageInfoCellLabels.isISendTheMessage(messageInfo) &&
                            System.currentTimeMillis() - messageInfo.getTime() < 1000 * 60 * 60) {
                        addItemToMenu(ClientSingleton.getInstance().getString("message_menu_edit"), event -> updateMessageContext());
                    }
                }
            }
        }
        // Every message that is not a group gets this item, which calls removeMessages with a
        // one-element list. The separate delete item below calls deleteMessage instead.
        addItemToMenu(ClientSingleton.getInstance().getString("group_menu2"), event -> removeMessage());
        // The delete item is added only when canBeDeleted allows it, and it is drawn in red.
        if (messageInfo.canBeDeleted())
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_delete"), event -> deleteMessage(), "red");
        fx_ivMenu.showButton();
    }

    /**
     * Nothing is edited here. The handler posts EDIT_MESSAGE with the keys "sessionInfo" and
     * "messageInfo", so any listener must read exactly those keys.
     */
    private void updateMessageContext() {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", iHeaderViewHolder.getChatListCellListener().getSessionInfo());
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
    }

    private void deleteMessage() {
        // The server call runs on a pool thread so the JavaFX thread does not wait. With no
        // connector nothing happens, and the session is read when the task runs, not when the menu
        // was built.
        MyThreadPoolManager.getInstance().execute(() ->
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        // A failure is only printed, so the user gets no feedback.
                        clientConnector.deleteMessage(iHeaderViewHolder.getChatListCellListener().getSessionInfo(), messageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
    }

    private void removeMessage() {
        // The same pool-thread pattern as deleteMessage, but with removeMessages and a one-element
        // list.
        MyThreadPoolManager.getInstance().execute(() ->
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.removeMessages(iHeaderViewHolder.getChatListCellListener().getSessionInfo(), List.of(messageInfo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
    }

    /**
     * Download is the fallback in every case except one: with a connector present, a non-thumbnail
     * path, setOriginalFileName returning false and a loaded file, the local file is opened
     * directly or handed to saveFile. If that open throws, a download is started instead. With no
     * connector the call does nothing.
     */
    public void openSaveFile(boolean isOpenFile) {
        FileInfo fileInfo = (FileInfo) messageInfo;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try {
                // A null path or a thumbnail path means the full file is not held locally yet.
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
                // Any other failure is logged and a download is tried, whose listener finishes the
                // open or save.
                ClientSingleton.toLog(getClass().getSimpleName(), "Error openSaveFile : " + ex.getMessage());
                loadFile(fileInfo, isOpenFile);
            }
        }
    }

    /**
     * This must run on the JavaFX thread because it shows a FileChooser, which is why the listener
     * posts it with runLater. If the connector is missing, get() throws, and the catch below
     * returns silently.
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
        // The suggested name drops everything up to the first dash: "123-report.pdf" is offered as
        // "report.pdf", and a name with no dash is kept whole.
        int n = name.indexOf("-");
        if (n != -1)
            name = name.substring(n + 1);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        fileChooser.setInitialFileName(name);

        // A null result means the dialog was cancelled, and nothing is written.
        File selectedFile = fileChooser.showSaveDialog(fx_ivMenu.getScene().getWindow());

        if (selectedFile != null) {
            // Copying into "<target>.tmp" and then moving it means the chosen target is only
            // replaced by a complete copy. On failure the temp file is deleted and an alert shows
            // the error.
            File tmp = new File(selectedFile.getPath() + ".tmp");
            try {
                try (FileInputStream fis = new FileInputStream(file); FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] b = new byte[4096];
                    // n is reused here as the count of bytes read in each chunk.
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
     * Shows the loading pane, registers a fresh listener for this request and starts the download.
     * The listener removes itself when the transfer ends. get() assumes a connector, which
     * openSaveFile has already checked.
     */
    private void loadFile(FileInfo fileInfo, boolean isOpenFile) {
        ClientSingleton.getInstance().addLoadingPane(fileInfo.isImage() ? "Load image ..." : "Load file ...");
        ClientSingleton.toLog(getClass().getSimpleName(), "loadFile fileInfo = " + fileInfo + " fileInfo.isLoading()=" + fileInfo.isLoading() +
                " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile() + " isOpenFile=" + isOpenFile);
        fileInfo.addTransfrerListener(new FileLoadListener(isOpenFile));
        ClientSingleton.getInstance().getClientConnector().get().loadFile(fileInfo);

    }

    private void showOnMap() {
        // bindLink returns triples whose first element is the link text; the first maps search
        // link is opened, and if there is none nothing happens.
        List<ThreeObjects<String, Integer, Integer>> list = MyUtils.bindLink(messageInfo.getContent());
        for (ThreeObjects<String, Integer, Integer> url : list) {
            if (url.getFirst().contains("https://www.google.com/maps/search/")) {
                ClientSingleton.getInstance().openWebBrowser(url.getFirst());
                break;
            }
        }
    }

    private void toClipBoard(boolean isLink) {
        // With isLink true the link is copied, otherwise the message as a whole; ClientSingleton
        // decides what text that is.
        ClientSingleton.getInstance().toClipBoard(messageInfo, isLink);
    }

    /**
     * It is an inner class so the callbacks can reach the holder and saveFile. isOpenFile is fixed
     * when the download starts.
     */
    class FileLoadListener implements FileTransferListener {
        private final boolean isOpenFile;

        public FileLoadListener(boolean isOpenFile) {
            this.isOpenFile = isOpenFile;
        }

        @Override
        public void transferStarted(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferStarted fileInfo = " + fileInfo);
            // Called directly from the transfer callback, while the hide below is posted with
            // runLater.
            iHeaderViewHolder.showProgressBar();
        }

        @Override
        public void transferProgress(FileInfo fileInfo) {
        }

        @Override
        public void transferEnded(FileInfo fileInfo) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "transferEnded fileInfo = " + fileInfo +
                    " fileInfo.isLoading()=" + fileInfo.isLoading() + " isLoaded() = " + fileInfo.isLoaded() + " hasFile() = " + fileInfo.hasFile());
            // Detaching here stops this listener from firing again if the same FileInfo is
            // transferred later.
            fileInfo.removeTransfrerListener(this);
            // Progress UI is cleared on the JavaFX thread whatever the outcome of the transfer.
            ClientSingleton.getInstance().runLater(() -> {
                iHeaderViewHolder.hideProgressBar();
                ClientSingleton.getInstance().removeLoadingPane();
            });
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            // A transfer that ended without loading the file only clears the progress UI. Opening
            // happens on the callback thread, while saving is posted with runLater because it
            // shows a dialog.
            if (optionalClientConnector.isPresent() && fileInfo.isLoaded()) {
                try {
                    if (isOpenFile) {
                        File file = optionalClientConnector.get().getFile(fileInfo);
                        ClientSingleton.getInstance().openFile(file);
                    } else
                        ClientSingleton.getInstance().runLater(() -> saveFile(fileInfo));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The folder dialog starts in the path cached for this group id if it is still a directory,
     * otherwise in the home folder if that exists. The choice is cached before copying, so the
     * next save-all for the group starts there, and cancelling does nothing.
     */
    private void saveAllFiles(FileGroupInfo group) {
        String cached = FileGroupCache.getInstance().getSavePath(group.getGroupId());
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(ClientSingleton.getInstance().getPackageName());
        if (cached != null && !cached.isEmpty()) {
            File cachedDir = new File(cached);
            if (cachedDir.exists() && cachedDir.isDirectory())
                chooser.setInitialDirectory(cachedDir);
        }
        if (chooser.getInitialDirectory() == null) {
            File home = new File(ClientSingleton.getUserHomeDir());
            if (home.exists()) chooser.setInitialDirectory(home);
        }

        File destDir = chooser.showDialog(fx_ivMenu.getScene().getWindow());
        if (destDir == null) return;

        FileGroupCache.getInstance().setSavePath(group.getGroupId(), destDir.getAbsolutePath());

        final File finalDestDir = destDir; // for lambda

        // Shown here on the JavaFX thread and hidden again with runLater once the copy plan is
        // built or the connector is found missing.
        iHeaderViewHolder.showProgressBar();

        MyThreadPoolManager.getInstance().execute(() -> {
            // 1) Download any files not yet loaded
            List<FileInfo> files = group.getFiles();
            // Missing files download one at a time: the latch is released by transferEnded, and
            // await waits at most 60 seconds. Its result is ignored, so a slow file is still
            // planned below and then skipped if it does not exist yet.
            for (FileInfo fi : files) {
                if (!fi.isLoaded() || !fi.exists()) {
                    try {
                        // With no connector the file is skipped rather than waited for.
                        if (!ClientSingleton.getInstance().getClientConnector().isPresent()) continue;
                        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                        fi.addTransfrerListener(new FileTransferListener() {
                            @Override public void transferStarted(FileInfo f) {}
                            @Override public void transferProgress(FileInfo f) {}
                            @Override public void transferEnded(FileInfo f) {
                                f.removeTransfrerListener(this);
                                latch.countDown();
                            }
                        });
                        ClientSingleton.getInstance().getClientConnector()
                                .ifPresent(c -> c.loadFile(fi));
                        latch.await(60, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // 2) Prepare copy operations and detect duplicates
            List<File[]> copies = new java.util.ArrayList<>(); // [src, dest]
            List<File[]> existing = new java.util.ArrayList<>();
            Optional<ClientConnector> connOpt = ClientSingleton.getInstance().getClientConnector();
            // If the connector went away, the progress bar is hidden and no copy is planned.
            if (!connOpt.isPresent()) {
                ClientSingleton.getInstance().runLater(iHeaderViewHolder::hideProgressBar);
                return;
            }
            ClientConnector conn = connOpt.get();
            java.util.Set<String> usedNames = new java.util.HashSet<>();

            for (FileInfo fi : files) {
                try {
                    File src = conn.getFile(fi);
                    // Target names drop the prefix up to the first dash, as in saveFile, unless
                    // another file of the group already took that name, and a target that
                    // already exists is counted as a duplicate.
                    if (src == null || !src.exists()) continue;
                    String name = src.getName();
                    int dash = name.indexOf('-');
                    if (dash != -1) name = name.substring(dash + 1);
                    // The first file to claim a stripped name keeps it; later ones fall back to
                    // their full name. For example, "a-photo.jpg" then "b-photo.jpg" become
                    // "photo.jpg" and "b-photo.jpg".
                    if (!usedNames.add(name)) name = src.getName();
                    File dest = new File(finalDestDir, name);
                    if (dest.exists()) {
                        existing.add(new File[]{src, dest});
                    } else {
                        copies.add(new File[]{src, dest});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The bar is hidden before copying starts, so copies run with no progress shown.
            ClientSingleton.getInstance().runLater(iHeaderViewHolder::hideProgressBar);

            if (existing.isEmpty()) {
                // No duplicates found — perform all copies.
                performCopies(copies, false);
                return;
            }

            String msg = ClientSingleton.getInstance().getString("save_all_duplicates_message");
            // A localized text has "%d" replaced by the count. Otherwise English is built: 1 gives
            // "1 file already exists. Replace?" and 3 gives "3 files already exist. Replace?".
            if (msg == null || msg.isEmpty()) msg = existing.size() + (existing.size() == 1 ? " file already exists. Replace?" : " files already exist. Replace?");
            else msg = msg.replace("%d", String.valueOf(existing.size()));
            final String alertMsg = msg;
            final List<File[]> finalExisting = existing;
            final List<File[]> finalCopies = copies;

            // Ask user on JFX thread
            ClientSingleton.getInstance().runLater(() -> {
                // The alert is owned by the menu button's window and is forced to the front and
                // always on top.
                MyAlert alert = new MyAlert(fx_ivMenu.getScene().getWindow());
                alert.setMessage(alertMsg)
                        .addPositiveButton(ClientSingleton.getInstance().getString("yes"), event -> {
                            // overwrite duplicates: merge lists and run copies (overwrite=true)
                            finalCopies.addAll(finalExisting);
                            // The copy goes back to the pool so the JavaFX thread is not held
                            // while the files are written.
                            MyThreadPoolManager.getInstance().execute(() -> performCopies(finalCopies, true));
                            alert.hide();
                        }).addNegativeButton(ClientSingleton.getInstance().getString("no"), event -> {
                            // skip duplicates: only copy non-existing
                            MyThreadPoolManager.getInstance().execute(() -> performCopies(finalCopies, false));
                            alert.hide();
                        }).moveToFront().setAlwaysOnTop(true).buildDialogAndShow();
            });
        });
    }

    /**
     * Copies each [source, target] pair in 4096-byte chunks. A failure on one pair is printed and
     * the rest still run; the last failure is then shown. Existing targets are replaced only when
     * overwrite is true.
     */
    private void performCopies(List<File[]> copies, boolean overwrite) {
        String error = null;
        for (File[] pair : copies) {
            File src = pair[0];
            File dest = pair[1];
            // Each target gets its own "<target>.tmp", so a failed pair leaves no partial file
            // under the real name.
            File tmp = new File(dest.getPath() + ".tmp");
            try {
                // Existence is checked again at copy time, so a target created after planning is
                // also skipped when overwrite is false.
                if (dest.exists() && !overwrite) {
                    // skip existing
                    continue;
                }
                try (java.io.FileInputStream fis = new java.io.FileInputStream(src);
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = fis.read(buf)) != -1) {
                        fos.write(buf, 0, read);
                    }
                }
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                e.printStackTrace();
                tmp.delete();
                // Only the last failure is kept; earlier ones are only printed.
                error = e.toString();
            }
        }
        if (error != null)
            ClientSingleton.getInstance().showAlert(error);
    }


    private void addItemToMenu(String title, EventHandler<ActionEvent> eventHandler) {
        // A null color leaves the menu item in the button's default style.
        addItemToMenu(title, eventHandler, null);
    }

    private void addItemToMenu(String title,
                               EventHandler<ActionEvent> eventHandler, String color) { //delete - red
        // The color string is passed to the button unchanged; only the delete item sets one.
        fx_ivMenu.addItemToMenu(title, eventHandler, color);
    }
}
