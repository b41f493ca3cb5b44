package net.calrora.client.utils.viewers.avatar;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** The round picture of a contact. */
@ExtendWith(SignedInApp.class)
class AvatarPaneTest {

    @Test
    void aContactsPictureNotYetDownloadedShowsOnceItIsHere() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        bob.setAvatar(bob.getContact("bob"), picture);
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        ContactInfo bobAtAlice = alice.getContact("bob");
        waitFor(() -> bobAtAlice.hasAvatar() && alice.getAvatar(bobAtAlice) != null);
        // the picture is known but not downloaded yet
        assertTrue(alice.getAvatar(bobAtAlice).delete());
        ClientSingleton.getInstance().removeAvatar("bob");

        AvatarPane pane = HeadlessFx.call(() -> AvatarPane.getInstance(bobAtAlice, 65, 36, false));
        waitFor(() -> {
            try {
                return HeadlessFx.call(() -> ((ImageView) pane.lookup(".image-view")).getImage() != null);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
