package net.calrora.client.views.chat.holders.imagesgroup;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.find;
import static net.calrora.client.SignedInApp.shown;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

/** Images bob sends in a row reach alice's open chat as one group of tiles. */
@ExtendWith(SignedInApp.class)
class ImageGroupHolderTest {

    @Test
    void a_group_whose_images_do_not_decode_becomes_clickable_once_they_are_loaded() throws Exception {
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        for (String name : new String[]{"a.png", "b.png"}) {
            File f = Files.createTempDirectory("send").resolve(name).toFile();
            Files.writeString(f.toPath(), "not a picture");
            bob.sendFile(f, bobSide, 0);
        }
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        String id = bobSide.getSessionId();
        waitFor(() -> alice.getSessionInfo(id) != null && alice.getSessionInfo(id).getMessages().size() >= 2);

        // alice clicks bob's chat in her chat list
        BaseCell cell = null;
        for (int i = 0; i < 100 && cell == null; i++, Thread.sleep(100))
            cell = find(BaseCell.class, c -> c.getSessionInfo() != null && id.equals(c.getSessionInfo().getSessionId()));
        assertNotNull(cell, "bob's chat is in alice's chat list");
        BaseCell clicked = cell;
        for (int i = 0; i < 50 && shown(ImageGroupHolder.class, h -> true) == null; i++, Thread.sleep(100))
            if (i % 10 == 0) HeadlessFx.run(() -> clicked.setSelectedCell(null));
        assertNotNull(shown(ImageGroupHolder.class, h -> true), "bob's chat shows the image group");

        // both files get loaded; the tiles then stop being blurred and take clicks
        waitFor(() -> {
            ImageGroupHolder group = shown(ImageGroupHolder.class, h -> true);
            GridPane grid = group == null ? null : (GridPane) group.getChildren().get(0);
            return grid != null && grid.getEffect() == null && !grid.isMouseTransparent();
        });
    }
}
