/*
 * Marks a character range of rich text with an unmanaged Path, which is drawn with additive
 * blending and no stroke so that its fill lightens the text beneath it. Pressing the path opens a
 * web address when the highlight text contains "http:" or "https:". Otherwise it opens the
 * attached file, or first downloads it and listens for the end of the transfer. transferEnded then
 * removes the listener and opens the file if it loaded.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.io.File;
import java.util.Optional;

import javafx.scene.Cursor;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Path;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class Highlight implements FileTransferListener {
    private final int startPosition;
    private final int endPosition;
    private final Path highlightPath = new Path();
    private final boolean isLink;
    private String highlightText;
    private FileInfo fileInfo;
    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
    public Path getHighlightPath() {
        return highlightPath;
    }

    public void setHighlightText(String highlightText) {
        this.highlightText = highlightText;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public Highlight(int startPosition, int endPosition, boolean isLink, String style) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.isLink = isLink;
        // isLink changes only the cursor; what a press does depends on highlightText and fileInfo.
        if (isLink) {
            highlightPath.setCursor(Cursor.HAND);
        }
        highlightPath.setStyle(style);
        // Unmanaged, so the parent's layout ignores the path and its shape sets its own position.
        highlightPath.setManaged(false);
        highlightPath.setStroke(null);
        highlightPath.setBlendMode(BlendMode.ADD);
        highlightPath.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // A plain substring test, so any text that contains "http:" anywhere counts as a link
            // and takes precedence over an attached file.
            if (highlightText != null && (highlightText.contains("http:") || highlightText.contains("https:"))) ClientSingleton.getInstance().openWebBrowser(highlightText);
            else if (fileInfo != null){
                final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                // Without a client connector the press does nothing.
                if (optionalClientConnector.isPresent())
                    if (fileInfo.isLoaded()) {
                        try {
                            File file = optionalClientConnector.get().getFile(fileInfo);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // open the file once its download has finished
                        fileInfo.addTransfrerListener(this);
                        optionalClientConnector.get().loadFile(fileInfo);
                    }


            }
        });

    }


    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // The listener is removed first, so a later transfer of the same file does not open it
        // again.
        fileInfo.removeTransfrerListener(this);
        if (fileInfo.isLoaded()) {
            try {
                // If no connector is present, get() throws, and the catch below prints the stack
                // trace like any other failure.
                File file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
