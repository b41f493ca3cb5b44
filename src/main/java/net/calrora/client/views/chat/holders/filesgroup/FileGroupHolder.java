/*
 * Renders a chat bubble that stacks one row per file of a FileGroupInfo, with one-pixel dividers
 * between rows. bind tears down any previous rows and builds a FileRowHolder for each file in list
 * order. Each row loads its file-type icon on a background thread and offers open, save, share and
 * delete through a dot menu, plus star and reply buttons. Opening or saving a file that is not yet
 * on disk registers the row as a transfer listener, swaps the icon for a progress ring and asks
 * the connector to load the file. transferEnded then opens or saves according to the isOpenFile
 * flag, while release and onRelease detach listeners and set the released flag so late callbacks
 * leave the row alone.
 */
package net.calrora.client.views.chat.holders.filesgroup;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;

/**
 * Stacked list of file rows inside a single chat bubble.
 *
 * Per-row layout:
 *   [ icon | text pane | star | reply | menu ]
 *
 * Rows are separated by thin divider lines.
 */
public class FileGroupHolder extends VBox implements IActionOnRelease {

    /**
     * Side length of the square icon cell, also used as the maximum size of the progress ring that
     * replaces the icon during a transfer.
     */
    private static final int ICON_SIZE = 40;
    private static final int ROW_PADDING = 8;  // 8 top + 8 bottom
    /**
     * Horizontal gap between the icon, text pane, star, reply and menu children of a row.
     */
    private static final int ROW_SPACING = 10;
    /** Total height of a single row: 40px icon + 8px top + 8px bottom = 56px. */
    private static final int ROW_HEIGHT = 56;



    /**
     * Rows currently shown, in the same order as the group's files; kept so each can be released
     * before a rebind or on onRelease.
     */
    private final List<FileRowHolder> rows = new ArrayList<>();

    /**
     * Spacing is zero because the separators alone divide the rows; 4px of vertical padding keeps
     * the first and last rows off the bubble edge.
     */
    public FileGroupHolder() {
        setSpacing(0);
        setPadding(new Insets(4, 0, 4, 0));
    }

    /**
     * Needs getFiles() to hold at least one element because of get(0); FileGroupInfo's constructor
     * only accepts two or more distinct files. The cell is passed down to every row for reply,
     * star and delete.
     */
    public void bind(FileGroupInfo fileGroupInfo, double width, boolean isComment, IChatListCell iChatListCell) {
        getChildren().clear();
        // Old rows are released before new ones are built so they stop listening to file transfers
        // and close their menus; otherwise a finished download could still open or save through a
        // row that is no longer shown.
        rows.forEach(FileRowHolder::release);
        rows.clear();

        FileInfo firstFile = fileGroupInfo.getFiles().get(0);
        // The whole bubble takes its background from the first file only; each row sets its own
        // style later.
        String style = MessageInfoCellLabels.getCellBackground(firstFile, false, isComment);
        setStyle(style);
        setMinWidth(width);

        List<FileInfo> files = fileGroupInfo.getFiles();
        // Add rows with thin separators between them. No separator before the first row,
        // no separator after the last row — clean bubble edges.
        for (int i = 0; i < files.size(); i++) {
            // Separators go only between rows, so three files give five children: row, separator,
            // row, separator, row.
            if (i > 0) {
                getChildren().add(buildSeparator());
            }
            FileRowHolder row = new FileRowHolder(files.get(i), iChatListCell);
            rows.add(row);
            getChildren().add(row);
        }
    }

    /**
     * Same teardown as the start of bind, leaving the holder empty until bind is called again.
     */
    @Override
    public void onRelease() {
        rows.forEach(FileRowHolder::release);
        rows.clear();
        getChildren().clear();
    }

    /** Thin full-width divider between two stacked file rows. */
    private static Region buildSeparator() {
        Region sep = new Region();
        // One pixel high with unbounded max width, so the VBox stretches it across the bubble.
        sep.setPrefHeight(1);
        sep.setMaxWidth(Double.MAX_VALUE);
        sep.setStyle("-fx-background-color: rgba(0,0,0,0.08);");
        return sep;
    }

    /** One stacked file row: icon + text pane on the left, star, reply and menu buttons on the right. */
    private static class FileRowHolder extends HBox implements FileTransferListener {

        private final FileInfo fileInfo;
        private final IChatListCell iChatListCell;
        private final StackPane iconStack;
        private final ImageView iconView;
        /**
         * Set to null by release, so the menu must not be used after that call.
         */
        private ContextMenuImageButton fx_ivMenu;
        private ProgressPane progressPane;
        /**
         * Set once in release and checked by the icon loader and the transfer-end handler, both of
         * which run later on the FX thread.
         */
        private boolean released = false;
        /**
         * Records whether the last request was open (true) or save (false); transferEnded reads it
         * to decide what to do with the downloaded file.
         */
        private boolean isOpenFile = false;
        private final boolean isOutgoing;
        private ImageButton fx_ivStar;

        FileRowHolder(FileInfo fileInfo, IChatListCell iChatListCell) {
            this.fileInfo = fileInfo;
            this.iChatListCell = iChatListCell;
            // The row gets its own background only when the session is known; with no session the
            // bubble's style shows through.
            Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(fileInfo.getSessionId());
            sessionInfo.ifPresent(info -> {
               // A file counts as a comment only in dialog type 3 and when its code is 1024, bit
               // 0x400 is set, or its content carries at least one mention.
               boolean isFileComment =   info.getDialogType() == 3 && (fileInfo.getCode() == 1024 || !MentionLinkedText.getMentions(fileInfo.getContent()).isEmpty()
                       || (fileInfo.getCode() & 0x400) != 0);

             String style = MessageInfoCellLabels.getCellBackground(fileInfo,false,isFileComment);
            setStyle(style);});

            setAlignment(Pos.CENTER_LEFT);
            setSpacing(ROW_SPACING);
            // The left inset equals the chat cell's content padding, so the icon lines up with
            // other cell content.
            setPadding(new Insets(ROW_PADDING, 0, ROW_PADDING, ChatCellPane.CONTENT_PADDING));
            // Row height: 40 (icon) + 8 + 8 = 56px.
            setPrefHeight(ROW_HEIGHT);
            setMinHeight(ROW_HEIGHT);

            // Used by getTextPane to pick the incoming or outgoing background when the file is not
            // a comment.
            isOutgoing = MessageInfoCellLabels.isISendTheMessage(fileInfo);


            // The icon image is 30*30, centered in a 40*40 cell
            iconView = new ImageView();
            iconView.setFitWidth(30);
            iconView.setFitHeight(30);
            iconView.setPreserveRatio(true);
            ClientSingleton.getInstance().setMouseCursor(iconView);

            iconStack = new StackPane(iconView);
            iconStack.setMinWidth(ICON_SIZE);
            iconStack.setPrefWidth(ICON_SIZE);
            iconStack.setMinHeight(ICON_SIZE);
            iconStack.setPrefHeight(ICON_SIZE);
           iconStack.setAlignment(Pos.CENTER);
            // Must run before the addAll below because fx_ivMenu is added as a child there and is
            // also needed by showContextMenu.
            makeMenu(fileInfo);
           // Children in order: icon, text pane, star, reply, menu. In the text pane a
           // secondary-button press opens the menu, and any other press marks the request as open
           // and calls handleOpen.
           getChildren().addAll(iconStack,getTextPane(event -> {
                if (event.isSecondaryButtonDown()) {
                    event.consume();
                    showContextMenu(event.getScreenX(), event.getScreenY());
                }else{
                    event.consume();
                    isOpenFile = true;
                    handleOpen();
                }
            }),getStarImage(),getReplyBox(),fx_ivMenu);
           // Starts the icon load only after iconView is in the scene graph; the image arrives
           // later and asynchronously.
           loadFileIcon();
        }

        private void makeMenu(FileInfo fileInfo) {
            fx_ivMenu = new ContextMenuImageButton();
            fx_ivMenu.setImagePath("buttons/dot_menu.png");
            fx_ivMenu.setBackgroundColor("transparent");
            HBox.setMargin(fx_ivMenu, new Insets(0, 17, 0, 0));
            ClientSingleton.getInstance().setMouseCursor(fx_ivMenu);
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_open"), event -> {
                isOpenFile = true;
                handleOpen();
            });
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_save"), event -> {
                isOpenFile = false;
                // When the file is already on disk the save dialog opens at once; otherwise the
                // file is loaded first and transferEnded calls saveFile, since isOpenFile was just
                // set to false.
                if (fileInfo.isLoaded() && fileInfo.exists()) {
                    saveFile();
                } else {
                    startLoad();
                }
            });
            addItemToMenu(ClientSingleton.getInstance().getString("message_menu_share"),
                    event -> ClientSingleton.getInstance().shareMessage(fileInfo));
            // The delete item, shown in red, is added only for files that report they can be
            // deleted.
            if (fileInfo.canBeDeleted()) {
                addItemToMenu(ClientSingleton.getInstance().getString("message_menu_delete"), event -> deleteFile(), "red");
            }
        }
        private HBox getReplyBox(){
            HBox replyContainer = new HBox();
            replyContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(replyContainer, Priority.ALWAYS);
            ImageButton fx_ivReply = new ImageButton();
            fx_ivReply.setBackgroundColor("transparent");
            fx_ivReply.setSize(14,14);
            fx_ivReply.setIsRounded(true);
            // Reply only forwards the file to the owning cell; the row keeps no reply state.
            fx_ivReply.addMouseEventHandler(event->iChatListCell.replayMessage(fileInfo));
            HBox.setMargin(replyContainer, new Insets(0, 5, 0, 0));
            ClientSingleton.getInstance().setImageToImageView(fx_ivReply,"chat/messagecell/dark_reply.png");
            replyContainer.getChildren().add(fx_ivReply);
            return replyContainer;

        }
        private HBox getStarImage(){
            HBox starContainer = new HBox();
            starContainer.setAlignment(Pos.CENTER);
            VBox.setVgrow(starContainer, Priority.ALWAYS);
            fx_ivStar = new ImageButton();
            fx_ivStar.setBackgroundColor("transparent");
            fx_ivStar.setSize(14,14);
            fx_ivStar.setIsRounded(true);
            fx_ivStar.addMouseEventHandler(event->makeStarMessage());
            // The lowest bit of the code selects the icon: yellow when set, grey when clear.
            fx_ivStar.setImagePath((fileInfo.getCode() & 1) == 1?"chat/messagecell/star_yellow.png": "chat/messagecell/star_grey.png");
            HBox.setMargin(starContainer, new Insets(0, 5, 0, 0));
            starContainer.getChildren().add(fx_ivStar);
            return starContainer;
        }
        /**
         * Sends the opposite of the current star bit: a code of 5 has bit 0 set, so 0 is sent; a
         * code of 4 sends 1. Afterwards the icon is read again from fileInfo's code, so it shows
         * whatever flag fileInfo holds at that moment. A thrown exception is printed and the icon
         * refresh still runs.
         */
        private void makeStarMessage(){
            int code;
            if((fileInfo.getCode() & 1) == 1){
                code = 0;
            }else {
                code = 1;
            }
            try {
                ClientSingleton.getInstance().getClientConnector().get().markMessages(iChatListCell.getSessionInfo(), List.of(fileInfo),code);
            }catch (Exception e){
                e.printStackTrace();
            }
            fx_ivStar.setImagePath((fileInfo.getCode() & 1) == 1?"chat/messagecell/star_yellow.png": "chat/messagecell/star_grey.png");
        }

        private AnchorPane getTextPane(EventHandler<MouseEvent> eventHandler) {
            AnchorPane hBox = new AnchorPane();
            // The last argument is 24 on Windows and 20 on other systems; the click handler from
            // the constructor goes into the text area.
            MyTextArea myTextArea = new MyTextArea(fileInfo, hBox, "", true,eventHandler,ClientUtil.getOS()==ClientUtil.OS.WINDOWS?24:20);
            Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(fileInfo.getSessionId());
            boolean isComment = false;
            if(sessionInfo.isPresent()){
                // Same comment test as in the constructor, repeated here to pick the text area
                // background.
                isComment =  sessionInfo.get().getDialogType() == 3 && (fileInfo.getCode() == 1024 || !MentionLinkedText.getMentions(fileInfo.getContent()).isEmpty()
                        || (fileInfo.getCode() & 0x400) != 0);}
            // Comment background wins over direction; otherwise incoming and outgoing files get
            // different backgrounds.
            if (isComment){
                myTextArea.setCommentBackground();} else if (!isOutgoing) {
                myTextArea.setIncomingBackground();
            } else {

                myTextArea.setOutgoingBackground();
            }



            hBox.getChildren().add(myTextArea);
            // Anchoring all four sides to zero makes the text area fill the pane.
            AnchorPane.setTopAnchor(myTextArea,0.0);
            AnchorPane.setLeftAnchor(myTextArea,0.0);
            AnchorPane.setBottomAnchor(myTextArea,0.0);
            AnchorPane.setRightAnchor(myTextArea,0.0);
            // 48px minimum: the 56px row height minus 8.
            hBox.setMinHeight(ROW_HEIGHT-8);
            return hBox;
        }

        /** Extract a clean display name from the FileInfo (fileName is authoritative). */
        static String extractDisplayName(FileInfo fi) {
            String name = fi.getFileName();
            if (name == null || name.isEmpty()) name = fi.getContent();
            if (name == null || name.isEmpty()) return "file";
            name = name.replace("\\", "/");
            name = name.substring(name.lastIndexOf('/') + 1);
            int underscore = name.indexOf('_');
            if (underscore > 0 && isNumeric(name.substring(0, underscore))) {
                name = name.substring(underscore + 1);
            }
            return name.isEmpty() ? "file" : name;
        }

        /**
         * Empty input is not numeric; Character.isDigit also accepts non-ASCII Unicode digits.
         */
        private static boolean isNumeric(String s) {
            if (s.isEmpty()) return false;
            for (char c : s.toCharArray()) if (!Character.isDigit(c)) return false;
            return true;
        }

        /** Short string like "42 KB" — only if the local file exists. Empty otherwise. */
        static String formatSize(FileInfo fi) {
            try {
                String path = fi.getFilePath();
                if (path == null || path.isEmpty()) return "";
                File f = new File(path);
                if (!f.exists()) return "";
                return formatBytes(f.length());
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Uses 1024-based steps: 1023 gives "1023 B", 1536 gives "1.5 KB". String.format uses the
         * default locale, so the decimal separator can be a comma.
         */
        static String formatBytes(long bytes) {
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
            if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
            return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }

        /** Load the file-type icon from resources. Falls back to unknown.png if the bundled set lacks this extension. */
        private void loadFileIcon() {
            // Path lookup and image loading run on the computation scheduler and the image is
            // delivered on the FX thread. The extension is lowercased ("Report.PDF" uses pdf),
            // xlsx shares the xls icon, and names without a dot or without a bundled icon get
            // unknown.png. If the image cannot be found the stream is empty and the subscriber
            // never runs.
            Observable.just(true)
                    .observeOn(Schedulers.computation())
                    .flatMap(ignored -> {
                        // Resolve by extension
                        String fileName = fileInfo.getFileName();
                        String suffix = (fileName != null && fileName.contains("."))
                                ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()
                                : "";
                        if (suffix.equals("xlsx")) suffix = "xls";
                        String iconPath;
                        if (!suffix.isEmpty()
                                && ClientSingleton.getInstance().isHasFileIcon(suffix + ".png")) {
                            iconPath = "filesicons/" + suffix + ".png";
                        } else {
                            iconPath = "filesicons/unknown.png";
                        }
                        Optional<Image> opt = ClientSingleton.getInstance().getImageFromResources(iconPath);
                        return opt.map(Observable::just).orElse(Observable.empty());
                    })
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe(img -> {
                        // The row may have been released while the image was loading, so the view
                        // is left untouched in that case.
                        if (!released) iconView.setImage(img);
                    });
        }

        /** Swap the icon out for a progress indicator, reusing the same indicator across calls. */
        private void showProgress() {
            // The ring is created on first use and kept; setAll replaces the icon so only the ring
            // shows.
            if (progressPane == null) progressPane = new ProgressPane();
            iconStack.getChildren().setAll(progressPane);
            progressPane.start();
        }

        /** Swap the progress indicator back for the icon. */
        private void hideProgress() {
            if (progressPane != null) progressPane.stop();
            // Restores the icon view even if no progress ring was ever created.
            iconStack.getChildren().setAll(iconView);
        }

        /** Update the progress percent. Called from FX thread. */
        void updateProgress(float percent) {
            // Does nothing until showProgress has created the ring.
            if (progressPane != null) progressPane.setProgress(percent);
        }

        // ── File operations ──────────────────

        private void handleOpen() {
            // Checks both fileInfo's own flags and the real file on disk; if the file was removed
            // locally it is downloaded again instead of opened.
            if (fileInfo.isLoaded() && fileInfo.exists()) {
                File f = new File(fileInfo.getFilePath());
                if (f.exists()) {
                    ClientSingleton.getInstance().openFile(f);
                } else {
                    startLoad();
                }
            } else {
                startLoad();
            }
        }

        /**
         * The progress ring is shown and the listener registered before loadFile is called, so
         * early transfer callbacks reach this row. With no connector present, the ring stays up
         * and nothing is loaded.
         */
        private void startLoad() {
            showProgress();
            fileInfo.addTransfrerListener(this);
            ClientSingleton.getInstance().getClientConnector()
                    .ifPresent(c -> c.loadFile(fileInfo));
        }

        /**
         * Must run on the FX thread because it opens a save dialog; transferEnded calls it from
         * inside runLater. If the connector fails to return the file, the error is printed and
         * nothing is shown.
         */
        private void saveFile() {
            File src = null;
            try {
                src = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            String name = src.getName();
            int n = name.indexOf('-');
            // Drops everything up to the first hyphen, so "abc-report.pdf" is offered as
            // "report.pdf"; names without a hyphen are kept whole.
            if (n != -1) name = name.substring(n + 1);

            FileChooser chooser = new FileChooser();
            chooser.setTitle(ClientSingleton.getInstance().getPackageName());
            chooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
            chooser.setInitialFileName(name);

            // A null result means the user cancelled, and nothing is written.
            File dest = chooser.showSaveDialog(getScene().getWindow());
            if (dest != null) {
                // The copy goes to a ".tmp" sibling and is then moved over the destination,
                // replacing any existing file, so the chosen file is never left half written. On
                // any failure the temp file is deleted and the error is shown in an alert.
                File tmp = new File(dest.getPath() + ".tmp");
                try {
                    try (FileInputStream fis = new FileInputStream(src);
                         FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[4096];
                        int read;
                        while ((read = fis.read(buf)) != -1) fos.write(buf, 0, read);
                    }
                    Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                    tmp.delete();
                    ClientSingleton.getInstance().showAlert(e.toString());
                }
            }
        }

        /**
         * Does nothing when the cell has no session. The connector call runs on the pool thread to
         * keep the FX thread free; canBeDeleted selects deleteMessage, otherwise the file is
         * passed to removeMessages.
         */
        private void deleteFile() {
            SessionInfo sessionInfo = iChatListCell.getSessionInfo();
            if (sessionInfo == null) return;
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(c -> {
                    try {
                        if (fileInfo.canBeDeleted()) c.deleteMessage(sessionInfo, fileInfo);
                        else c.removeMessages(sessionInfo, List.of(fileInfo));
                    } catch (Exception e) { e.printStackTrace(); }
                });
            });
        }

        /**
         * Opens the same menu as the dot button through its showButton call; the screen bounds are
         * read but the menu is not placed at the click point.
         */
        private void showContextMenu(double screenX, double screenY) {
            Rectangle2D screen = ClientSingleton.getInstance().getCurrentScreenBounds();
            double menuWidth = 200.0;
            double x = screenX + menuWidth > screen.getMaxX() ? screen.getMaxX() - menuWidth : screenX;
            fx_ivMenu.showButton();
        }

        private void addItemToMenu(String title, EventHandler<ActionEvent> eventHandler) {
       addItemToMenu(title,eventHandler,null);
        }
        /**
         * A null color leaves the item's default look; the delete item passes "red".
         */
        private void addItemToMenu(String title, EventHandler<ActionEvent> eventHandler, String color) {
        fx_ivMenu.addItemToMenu(title,eventHandler,color);
        }

        // FileTransferListener — bridged to the FX thread.
        @Override public void transferStarted(FileInfo fi) {
            // Transfer callbacks may arrive off the FX thread, so every UI change goes through
            // runLater.
            ClientSingleton.getInstance().runLater(this::showProgress);
        }
        @Override public void transferProgress(FileInfo fi) {
            float pct = fi.getLoadingPercent();
            // Values above 1 are reduced by 1 before display, so 1.25 is shown as 0.25.
            if (pct > 1f) pct -= 1f;
            final float p = pct;
            ClientSingleton.getInstance().runLater(() -> updateProgress(p));
        }
        @Override public void transferEnded(FileInfo fi) {
            // The listener is removed at once, off the FX thread, so no further callbacks reach
            // this row even if the runnable below returns early.
            fi.removeTransfrerListener(this);
            ClientSingleton.getInstance().runLater(() -> {
                // A row released while the transfer was running does nothing, not even restoring
                // the icon.
                if (released) return;
                hideProgress();
                formatSize(fi);

                // An open request opens the connector's copy of the file; a save request shows the
                // save dialog.
                if (isOpenFile) {
                    File f = null;
                    try {
                        f = ClientSingleton.getInstance().getClientConnector().get().getFile(fi);
                        ClientSingleton.getInstance().openFile(f);
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }

                } else {
                    saveFile();
                }
            });
        }

        /**
         * Must be the last call on a row: it marks the row released, detaches it from transfers,
         * stops the ring and hides and drops the menu, and owners remove the row from their list
         * straight after.
         */
        void release() {
            released = true;
            fileInfo.removeTransfrerListener(this);
            if (progressPane != null) {
                progressPane.stop();
                progressPane = null;
            }
            if (fx_ivMenu != null) {
                fx_ivMenu.hideMenu();
                fx_ivMenu = null;
            }
        }
    }
    /**
     * Progress ring sized to fit the icon cell; showProgress and hideProgress call its start and
     * stop hooks.
     */
    private static class ProgressPane extends ProgressIndicator {
            ProgressPane() {

                this.setMaxWidth(ICON_SIZE);
                this.setMaxHeight(ICON_SIZE);
                this.setProgress(0);
                // Hide the default "0%" percentage text inside the ring.
                // The skin's percentage Text is looked up and given no content and zero
                // font size, preserving the skin's layout but rendering nothing.
                this.sceneProperty().addListener((obs, oldScene, scene) -> {
                    if (scene != null) {
                        Platform.runLater(() -> {
                            // The lookup returns null when the skin has no node with that style
                            // class, and then the ring is left unchanged.
                            Text t = (Text) this.lookup(".percentage");
                            if (t != null) {
                                t.setText("");
                                t.setFont(new Font("Arial", 0f));
                            }
                        });
                    }
                });
            }
                void start(){

                }
                void stop(){

                }

    }

}
