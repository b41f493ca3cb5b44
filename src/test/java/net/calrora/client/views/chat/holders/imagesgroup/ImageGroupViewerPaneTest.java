package net.calrora.client.views.chat.holders.imagesgroup;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.shown;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Alice opens the viewer on the images bob sent her, then opens it again on another of them. */
@ExtendWith(SignedInApp.class)
class ImageGroupViewerPaneTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static ImageView shownImage() throws Exception {
        ImageGroupViewerPane viewer = shown(ImageGroupViewerPane.class, v -> true);
        return viewer == null ? null : (ImageView) field(viewer, "imageView");
    }

    @Test
    void one_click_on_zoom_in_zooms_one_step_after_the_open_viewer_is_shown_another_image() throws Exception {
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        for (String name : new String[]{"a.png", "b.png"}) {
            File f = Files.createTempDirectory("send").resolve(name).toFile();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            bob.sendFile(f, bobSide, 0);
        }
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        String id = bobSide.getSessionId();
        waitFor(() -> alice.getSessionInfo(id) != null && alice.getSessionInfo(id).getMessages().size() >= 2);
        List<FileInfo> images = new ArrayList<>();
        for (MessageInfo m : alice.getSessionInfo(id).getMessages())
            if (m instanceof FileInfo) images.add((FileInfo) m);
        images.forEach(alice::loadFile);
        waitFor(() -> images.stream().allMatch(FileInfo::isLoaded));

        HeadlessFx.run(() -> ImageGroupViewerPane.show(images, 0));
        waitFor(() -> { try { return shownImage() != null && shownImage().getImage() != null; } catch (Exception e) { return false; } });
        // a second show retargets the open viewer
        HeadlessFx.run(() -> ImageGroupViewerPane.show(images, 1));
        waitFor(() -> { try { return shownImage().getImage() != null; } catch (Exception e) { return false; } });

        ImageGroupViewerPane viewer = shown(ImageGroupViewerPane.class, v -> true);
        ImageButton zoomIn = (ImageButton) field(viewer, "zoomInBtn");
        ImageView image = (ImageView) field(viewer, "imageView");
        double scale = HeadlessFx.call(() -> {
            zoomIn.getChildren().get(0).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
            return image.getScaleX();
        });
        assertEquals(1.12, scale, 1e-9);
    }
}
