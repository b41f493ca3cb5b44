/*
 * Loads the image for a file message on a JavaFX Task. For videos it reads a stored PNG thumbnail;
 * otherwise it reads the message's file, first downloading it through the client connector when it
 * is not on disk. call blocks until it has a result, and the Task's value is that Image or null.
 * The result is null when no connector is present, the thumbnail is absent, the download does not
 * finish within the wait, or a step fails, because errors inside the connector block are logged or
 * printed rather than thrown.
 */
package net.calrora.client.views.chat.cell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;
import javafx.scene.image.Image;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.holders.utils.ImageViewerUtil;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class ReplyImageTask extends Task<Image> {
    private final MessageInfo messageInfo;

    public ReplyImageTask(MessageInfo messageInfo){
        this.messageInfo = messageInfo;

    }

    @Override
    protected Image call() throws Exception {

        // The message must be a FileInfo; any other type makes this cast throw, which fails the
        // Task instead of returning null.
        final FileInfo fileInfo = (FileInfo) messageInfo;
        final ImageViewerUtil imageViewerUtil = new ImageViewerUtil();
        // Holds the result because the lambda and the anonymous listener can only capture
        // effectively final locals and cannot assign one.
        AtomicReference<Image> atomicReference = new AtomicReference<>(null);

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            try {
                if(fileInfo.isVideo()){

                    // load video thumb
                    File file = new File(clientConnector.getFilesDir() + File.separator + messageInfo.getId() + ".png");
                    Image image = null;
                    if(file.exists()){
                        try {
                            try (FileInputStream inputStream = new FileInputStream(file)) {
                                // Decodes the thumbnail scaled to fit within 277 by 277 while
                                // keeping its aspect ratio, with smooth filtering; for example, a
                                // 554 by 300 PNG comes out 277 wide and about 150 high.
                                image = new Image(inputStream, 277.0, 277.0, true, true);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    atomicReference.set(image);
                }else{
                    File file = clientConnector.getFile(fileInfo);
                    if(file != null && file.exists()){
                        Optional<Image> optionalImage = imageViewerUtil.getImage(messageInfo.getId(), true, file);
                        optionalImage.ifPresent(atomicReference::set);
                     }else{
                        // call waits for the transfer to end, at most 60 s, so the image that
                        // transferEnded sets is the result.
                        CountDownLatch latch = new CountDownLatch(1);
                        clientConnector.loadFile(file, new FileTransferListener() {
                            @Override
                            public void transferStarted(FileInfo fileInfo) {
                            }

                            @Override
                            public void transferProgress(FileInfo fileInfo) {
                            }

                            @Override
                            public void transferEnded(FileInfo fileInfo) {
                                try {
                                    File file = clientConnector.getFile(fileInfo);

                                    Optional<Image> optionalImage = imageViewerUtil.getImage(messageInfo.getId(), true,
                                            file);
                                    optionalImage.ifPresent(atomicReference::set);

                                }catch (Exception exception){
                                    exception.printStackTrace();
                                }
                                // Counted down after the try/catch so that the waiting call is
                                // released even when reading the image throws.
                                latch.countDown();
                            }
                        });
                        latch.await(60, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception exception) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error : " + exception.getMessage());
            }
        });
        return atomicReference.get();
    }

}
