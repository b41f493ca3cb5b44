/*
 * Decodes an image file scaled to fit a fixed box, 277 by 182 or 140 by 97 when small, with its
 * aspect ratio kept and smoothing on. It then sets this HBox's minimum size to the image size plus
 * 10 on each side. A decoding error returns the bundled broken-image icon, while no connector or a
 * read failure returns empty.
 */
package net.calrora.client.views.chat.holders.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Optional;

import javafx.scene.image.Image;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;

public class ImageViewerUtil extends HBox {

    private static final int VERTICAL_WIDTH = 182;
    public static final int HORIZONTAL_WIDTH = 277;

    private static final int SMALL_VERTICAL_WIDTH = 97;
    private static final int SMALL_HORIZONTAL_WIDTH = 140;

    public Optional<Image> getImage(String messageId, boolean isSmall, File file) throws Exception {
        int horizontalWidth = isSmall ? SMALL_HORIZONTAL_WIDTH : HORIZONTAL_WIDTH;
        int verticalWidth = isSmall ? SMALL_VERTICAL_WIDTH : VERTICAL_WIDTH;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // The box width and height are passed as the requested bounds with the ratio
                // preserved. A 1000×500 picture scaled by 0.277 comes out at about 277×139, so the
                // minimum size becomes about 287×149.
                Image image = new Image(fileInputStream, horizontalWidth, verticalWidth, true, true);
                if (!image.isError()) {
                    setMinWidth(image.getWidth() + 10);
                    setMinHeight(image.getHeight() + 10);
                    return Optional.of(image);
                }
                return ClientSingleton.getInstance().getImageFromResources("chat/ic_broken_image.png");
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + ex.getMessage());
            }
        }
        return Optional.empty();
    }

}
