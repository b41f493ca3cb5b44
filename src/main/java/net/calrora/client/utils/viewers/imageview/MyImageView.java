/*
 * Wraps ImageView in a fixed fit box that keeps the image's aspect ratio, and can load an initial
 * image by path from resources through ClientSingleton.
 */
package net.calrora.client.utils.viewers.imageview;

import javafx.scene.image.ImageView;

import net.calrora.client.connector.ClientSingleton;

public class MyImageView extends ImageView {

    public MyImageView(int width, int height) {
        this(null, width, height);
    }

    /**
     * With preserveRatio the image is scaled to fit inside width by height, so a 200 by 100 image
     * in a 50 by 50 box is drawn at 50 by 25. A null path leaves the view empty.
     */
    private MyImageView(String imagePath, int width, int height) {
        setStyle("-fx-background-color: transparent;");
        setFitWidth(width);
        setFitHeight(height);
        setPreserveRatio(true); // set the preserve ratio to true
        setPickOnBounds(true);//catches click and mouse hover events on the whole bounds
        if (imagePath != null) {
            ClientSingleton.getInstance().getImageFromResources(imagePath).ifPresent(this::setImage);
        }
    }

    public void setImage(String imagePath) {
        setImage(imagePath, false);
    }

    public void setImage(String imagePath, boolean resize) {
        ClientSingleton.getInstance().setImageToImageView(this, imagePath);
    }


    public static MyImageView getInstance(String imagePath, int width, int height) {
        return new MyImageView(imagePath, width, height);
    }

    public void clearImage() {
        // super is needed because setImage(null) would match both setImage(Image) and
        // setImage(String) and would not compile.
        super.setImage(null);
    }
}
