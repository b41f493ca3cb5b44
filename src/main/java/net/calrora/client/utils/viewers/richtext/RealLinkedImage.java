/*
 * Represents an inline image in rich text, loaded either from resources or from the emoji store.
 * Emoji metadata is resolved at construction, createNode builds the ImageView lazily, and emoji
 * images are scaled to a square as tall as one line of the rich text font.
 */
package net.calrora.client.utils.viewers.richtext;

import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

public class RealLinkedImage implements LinkedImage {
    private final boolean isEmoji;
    private final String imagePath;
    private EmojiClass emoji;

    private ImageView imageView;

    public RealLinkedImage(EmojiClass emoji) {
        this.emoji = emoji;
        this.imagePath = emoji.getFileNameForChat();
        this.isEmoji = true;
    }

    public RealLinkedImage(String imagePath, boolean isEmoji) {
        this.imagePath = imagePath;
        this.isEmoji = isEmoji;

        // Any .png path yields an emoji code from the file name between the last '/' and ".png",
        // so "icons/smile.png" gives "smile"; other paths leave emoji null.
        if (imagePath.endsWith(".png")) {
            String emCode = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.indexOf(".png"));
            emoji = EmojiUtils.getEmojiClass(emCode);
        }

    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String toString() {
        return String.format("RealLinkedImage[path=%s, emoji=%s]", imagePath, emoji);
    }

    @Override
    public Node createNode() {
        // Built once and cached; if the image lookup finds nothing, the ImageView is created with
        // no image.
        if (imageView == null) {
            AtomicReference<Image> atomicReference = new AtomicReference<>();
            if (!isEmoji)
                ClientSingleton.getInstance().getImageFromResources(imagePath).ifPresent(atomicReference::set);
            else
                ClientSingleton.getInstance().getEmojiImage(imagePath).ifPresent(atomicReference::set);
            imageView = new ImageView(atomicReference.get());
            if (isEmoji) {
                imageView.setFitWidth(getHeight());
                imageView.setFitHeight(getHeight());
            }
        }
        return imageView;
    }

    public String getEmojiName() {
        return emoji != null ? emoji.getEmojiCode() : "";
    }

    /**
     * Measures the layout height of one "A" in the rich text font; the throwaway Scene is needed
     * because applyCss only works on a node inside a scene.
     */
    private double getHeight(){
        Font font = Font.font(Constants.DEFAULT_FONT_FAMILY, Constants.RICH_TEXT_AREA_TEXT_SIZE);
        Text helper = new Text("A");
        helper.setFont(font);
        // Set the line spacing to zero
        helper.setLineSpacing(0);
        // Put the text node into a scene so that CSS can be applied to it
        new Scene(new Group(helper));
        helper.setManaged(true);
        // Apply CSS so the layout bounds reflect the font
        helper.applyCss();
        Bounds bounds = helper.getLayoutBounds();

        return bounds.getHeight();
    }
}
