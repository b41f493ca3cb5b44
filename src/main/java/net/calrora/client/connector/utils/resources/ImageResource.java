/*
 * Pairs a JavaFX Image with the width and height it should be shown at; JarResources sets the fit
 * size from the base image, so a larger @2x image can be drawn at base size.
 */
package net.calrora.client.connector.utils.resources;

import javafx.scene.image.Image;

public class ImageResource {

    private final Image image;
    private double fitWidth;
    private double fitHeight;

    public ImageResource(Image image, double fitWidth, double fitHeight) {
        this.image = image;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
    }

    /**
     * Both fit sizes stay at 0.0.
     */
    public ImageResource(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public double getFitWidth() {
        return fitWidth;
    }

    public double getFitHeight() {
        return fitHeight;
    }

    @Override
    public String toString() {
        return "ImageResource{" +
                "image=" + image +
                ", fitWidth=" + fitWidth +
                ", fitHeight=" + fitHeight +
                '}';
    }
}
