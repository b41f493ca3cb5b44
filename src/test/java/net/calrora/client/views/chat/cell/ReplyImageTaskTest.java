package net.calrora.client.views.chat.cell;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The preview of a replied image that alice has not loaded yet. */
@ExtendWith(SignedInApp.class)
class ReplyImageTaskTest {

    @Test
    void an_image_not_yet_loaded_is_loaded_and_becomes_the_result() throws Exception {
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        File picture = Files.createTempDirectory("send").resolve("view.png").toFile();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        bob.sendFile(picture, bobSide, 0);
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        String id = bobSide.getSessionId();
        waitFor(() -> alice.getSessionInfo(id) != null && !alice.getSessionInfo(id).getMessages().isEmpty());
        List<MessageInfo> messages = alice.getSessionInfo(id).getMessages();
        FileInfo image = (FileInfo) messages.get(messages.size() - 1);
        assertFalse(alice.getFile(image).exists());

        ReplyImageTask task = new ReplyImageTask(image);
        task.run();
        assertNotNull(task.get(), "the loaded image is the task's result");
    }
}
