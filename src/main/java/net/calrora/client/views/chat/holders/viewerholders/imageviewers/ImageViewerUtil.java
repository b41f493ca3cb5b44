/*
 * Base HBox for image viewers that decodes an image file into a bounded, ratio-preserving
 * thumbnail and grows its own minimum size to fit.
 */
package net.calrora.client.views.chat.holders.viewerholders.imageviewers;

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

    /**
     * Returns empty when there is no connector or reading fails, and the broken-image resource
     * when decoding reports an error. A 1000 by 500 source in full mode scales by min(277/1000,
     * 182/500) = 0.277 to about 277 by 139, giving minimum sizes near 287 by 149.
     */
    public Optional<Image> getImage(String messageId, boolean isSmall, File file) throws Exception {
        // Images are decoded into a 277x182 px box, or a 140x97 px one when small.
        int horizontalWidth = isSmall ? SMALL_HORIZONTAL_WIDTH : HORIZONTAL_WIDTH;
        int verticalWidth = isSmall ? SMALL_VERTICAL_WIDTH : VERTICAL_WIDTH;
        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                final Image image = new Image(fileInputStream, horizontalWidth, verticalWidth, true, true);
                if (image.isError()) {
                    return ClientSingleton.getInstance().getImageFromResources("chat/ic_broken_image.png");
                }
                setMinWidth(image.getWidth() + 10);
                setMinHeight(image.getHeight() + 10);

                return Optional.of(image);
            } catch (Exception ex) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error : " + ex.getMessage());
            }
        }
        return Optional.empty();
    }
}
