/*
 * Shows one file message in a chat cell as a file-type icon with a text area beside it. Pressing
 * the icon or text opens the file, and a right-click offers open or save. If the file is not
 * available locally, the icon is swapped for a progress ring, the holder registers itself as a
 * transfer listener and asks the connector to download. Transfer callbacks write a shared
 * loadPercent that an AnimationTimer copies to the ring. When the transfer ends, the icon returns
 * and the file is either opened or saved through a dialog. bind must run before any click, since
 * every action reads the fileInfo it stores.
 */
package net.calrora.client.views.chat.holders;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javafx.animation.AnimationTimer;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

/**
 * Receives download callbacks through FileTransferListener, and is cleared through
 * IActionOnRelease.
 */
public class FileInfoViewerHolder extends HBox implements FileTransferListener, IActionOnRelease {

    /**
     * Not final because onRelease sets it to null, which is why the timer and transferEnded check
     * it for null.
     */
    private ProgressIndicator progressIndicator = new ProgressIndicator(0);

    private final StackPane stackPane = new StackPane();
    private final ImageView myImageView = new ImageView();
    /**
     * Makes the extension icon resolve only on the first bind of this holder.
     */
    private boolean isBinded = false;
    private FileInfo fileInfo;
    private boolean isOutgoing;
    private MyContextMenu myContextMenu;
    /**
     * Chooses what transferEnded does after a download: true opens the file, false shows the save
     * dialog. It is set by a primary press or by the menu items.
     */
    private boolean isOpenFile;
    private boolean isComment = false;
    /**
     * Shared by the icon and the text area (passed to MyTextArea), and consumed so the cell
     * underneath does not react. The context menu is built lazily on the first secondary press,
     * while any other press opens the file.
     */
    private final EventHandler<? super MouseEvent> eventHandler = (EventHandler<MouseEvent>) event -> {
        event.consume();

        if (event.isSecondaryButtonDown()) {
            if (myContextMenu == null) {
                createFileMenu();
            }
            myContextMenu.show(((Node) event.getSource()));
        } else {
            isOpenFile = true;
            showSaveFile();
        }
    };
    /**
     * Written by transferProgress and read on the FX thread by the timer, which is the only place
     * it reaches the indicator.
     */
    private float loadPercent;
    private final AnimationTimer programButtonAnimation;


    public FileInfoViewerHolder() {
        setPrefWidth(Double.NEGATIVE_INFINITY);
        setAlignment(Pos.CENTER_LEFT);
        stackPane.setMinHeight(40);
        stackPane.setMinWidth(40);
        stackPane.setPrefHeight(40);
        stackPane.setAlignment(Pos.CENTER);
        getChildren().add(stackPane);
        setPrefHeight(40);
        progressIndicator.setMaxWidth(40);
        progressIndicator.setMaxHeight(40);
        // Re-hides the percentage text on every progress change. lookup returns null until the
        // indicator has a skin, so the first call here may change nothing.
        progressIndicator.progressProperty().addListener((observable, oldValue, newValue) -> setProgressIndicator());
        setProgressIndicator();

        myImageView.setFitWidth(30);
        myImageView.setFitHeight(30);
        ClientSingleton.getInstance().setMouseCursor(myImageView);
        myImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
        stackPane.getChildren().add(myImageView);
        setPadding(new Insets(0, 0, 0, ChatCellPane.CONTENT_PADDING));
        loadPercent = 0;
        // Runs on every FX frame between transferStarted and transferEnded, pushing loadPercent to
        // the ring.
        programButtonAnimation = new AnimationTimer() {
            private long lastUpdate = 0;
            @Override
            public void handle(long now) {
                // Throttle progress updates to roughly every 50 ms
                if (now - lastUpdate >= 50_000_000) {
                    if (progressIndicator != null) {
                        // now is in nanoseconds, so 50_000_000 is 50 ms. Because lastUpdate starts
                        // at 0, the first frame always updates.
                        progressIndicator.setProgress(loadPercent);
                    }
                    lastUpdate = now;
                }
            }
        };
    }

    private void setProgressIndicator() {
        // Blanks the skin's percentage label and sets its font size to 0 so only the ring is
        // visible. The preferred width is then narrowed to that label's width.
        Text text = (Text) progressIndicator.lookup(".percentage");
        if (text != null) {
            text.setText("");
            text.setFont(new Font("Area", 0));
            progressIndicator.setPrefWidth(text.getLayoutBounds().getWidth());
        }
    }

    public void bind(MessageInfo messageInfo, double width, boolean isComment) {
        this.isComment = isComment;
        // The cast on the next line throws ClassCastException unless the message is a FileInfo.
        isOutgoing = MessageInfoCellLabels.isISendTheMessage(messageInfo);
        fileInfo = (FileInfo) messageInfo;
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment);
        setStyle(style);
        AnchorPane anchorPane = getTextPane();
        // The text pane is always 55 narrower than this row's min width. For example, a width of
        // 300 gives 245, and the binding follows later setMinWidth calls.
        anchorPane.prefWidthProperty().bind(minWidthProperty().subtract(55));
        setMinWidth(width);
        // Drops the text pane from a previous bind so a reused holder keeps only the icon stack
        // and one new text pane.
        getChildren().retainAll(stackPane);
        getChildren().add(anchorPane);
        if (!isBinded) {
            isBinded = true;
            getFileIcon();
        }
    }

    private void showSaveFile() {
        // Opens or saves only when the file is both loaded and present; otherwise it downloads
        // first. The open branch also checks the local path, downloading again if the file is gone
        // from disk.
        if (fileInfo.isLoaded() && fileInfo.exists()) {
            if (isOpenFile) {
                File file = new File(fileInfo.getFilePath());
                if (file.exists()) {
                    ClientSingleton.getInstance().openFile(file);
                } else {
                    loadFile();
                }
            } else {
                saveFile();
            }

        } else {
            loadFile();
        }
    }

    /**
     * Replaces the icon with the ring. The contains check prevents adding the same node twice,
     * which JavaFX rejects.
     */
    private void loadFile() {
        stackPane.getChildren().remove(myImageView);
        if (!stackPane.getChildren().contains(progressIndicator)) {
            stackPane.getChildren().add(progressIndicator);
        }
        ClientSingleton.toLog(getClass().getSimpleName(),"addTransfrerListener " + fileInfo);
        // Registers before requesting the download so the start callback is not missed. With no
        // connector present, the ring is shown but no download is requested.
        fileInfo.addTransfrerListener(this);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(),"loadFile" + fileInfo);
            clientConnector.loadFile(fileInfo);
        });
    }

    private void getFileIcon() {
        // The file name is read on a computation thread, and the image is set back on the FX
        // thread. The suffix comes after the last dot, so "a.b.xlsx" gives "xlsx", which passes
        // the "xlsx.png" check and then maps to "xls.png". A name with no dot, or one ending in a
        // dot, gets the unknown icon. A missing resource emits nothing, leaving the view without
        // an image.
        Observable.just(true).observeOn(Schedulers.computation())
                .doOnError(Throwable::printStackTrace)
                .flatMap((Function<Boolean, ObservableSource<Image>>) trigger -> {
                    String fileExtIcon;
                    String fileName = fileInfo.getFileName();
                    String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";

                    if (!suffix.isEmpty() && ClientSingleton.getInstance().isHasFileIcon(suffix + ".png")) {
                        suffix = "xlsx".equals(suffix) ? "xls" : suffix;
                        fileExtIcon = "filesicons/" + suffix + ".png";
                    } else {
                        fileExtIcon = "filesicons/unknown.png";
                    }

                    Optional<Image> optionalImage = ClientSingleton.getInstance().getImageFromResources(fileExtIcon);
                    if (optionalImage.isEmpty()) {
                        return Observable.empty();
                    }
                    return Observable.just(optionalImage.get());
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(myImageView::setImage);
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        programButtonAnimation.start();
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // A value above 1 is reduced by 1; for example, 1.3 becomes 0.3.
        loadPercent = fileInfo.getLoadingPercent();
        if (loadPercent > 1) {
            loadPercent = loadPercent - 1;
        }
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Unregisters and stops the timer at once. Node changes and the save dialog are posted
        // with runLater because they must run on the FX thread, while opening runs on the calling
        // thread. loadPercent is reset so the next transfer starts from 0.
        this.fileInfo = fileInfo;
        fileInfo.removeTransfrerListener(this);
        programButtonAnimation.stop();
        ClientSingleton.getInstance().runLater(() -> {
            if (progressIndicator != null) {
                progressIndicator.setProgress(1);
                stackPane.getChildren().remove(progressIndicator);
            }
            if (!stackPane.getChildren().contains(myImageView)) {
                stackPane.getChildren().add(myImageView);
            }
            if (!isOpenFile) {
                saveFile();
            }
        });

        if (isOpenFile) {
            try {
                File file = new File(fileInfo.getFilePath());
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loadPercent = 0;
    }

    @Override
    public void onRelease() {
        // After release, progress updates are skipped through the null checks.
        progressIndicator = null;
        fileInfo = null;
    }

    private AnchorPane getTextPane() {

        AnchorPane textPane = new AnchorPane();

        // A new text area is built on each bind. The background is chosen with comment first, then
        // incoming versus outgoing.
        MyTextArea myTextArea = new MyTextArea(fileInfo, textPane, "", true, eventHandler, 32);

        if (isComment) {
            myTextArea.setCommentBackground();
        } else if (!isOutgoing) {
            myTextArea.setIncomingBackground();
        } else {
            myTextArea.setOutgoingBackground();
        }


        textPane.getChildren().add(myTextArea);
        // The top anchor of 5 offsets the text from the row's top edge; the other sides fill the
        // pane.
        AnchorPane.setTopAnchor(myTextArea, 5.0);
        AnchorPane.setLeftAnchor(myTextArea, 0.0);
        AnchorPane.setBottomAnchor(myTextArea, 0.0);
        AnchorPane.setRightAnchor(myTextArea, 0.0);
        return textPane;
    }

    private void createFileMenu() {
        // Both items set isOpenFile and then go through showSaveFile, so a file that is not loaded
        // is downloaded first, and the chosen action runs in transferEnded.
        myContextMenu = MyContextMenu.getInstance(false, ClientSingleton.getInstance().getParentWindow());
        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("message_menu_open"), event -> {
            isOpenFile = true;
            myContextMenu.hide();
            showSaveFile();
        });

        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("message_menu_save"), event -> {
            isOpenFile = false;
            myContextMenu.hide();
            showSaveFile();
        });
    }

    private void saveFile() {
        File file = null;
        try {
            // get() throws NoSuchElementException when there is no connector; the catch block logs
            // it and returns without a dialog.
            file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

        String name = file.getName();
        // The default name drops everything up to the first hyphen, so "17-report.pdf" is offered
        // as "report.pdf". A name without a hyphen is kept whole.
        int index = name.indexOf("-");
        if (index != -1) {
            name = name.substring(index + 1);
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        fileChooser.setInitialFileName(name);
        File selectedFile = fileChooser.showSaveDialog(getScene().getWindow());
        if (selectedFile != null) {

            // Copies to a sibling ".tmp" file, then moves it over the target with
            // REPLACE_EXISTING, so the chosen file is replaced only after a full copy. On failure
            // the temp file is deleted and an alert is shown.
            File tmp = new File(selectedFile.getPath() + ".tmp");
            try {
                try (FileInputStream fis = new FileInputStream(file);
                    FileOutputStream fos = new FileOutputStream(tmp);) {
                    byte[] buffer = new byte[4096];
                    // index is reused here as the byte count of each read, and -1 marks the end of
                    // the source.
                    while ((index = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, index);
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
}
