/*
 * An image button that switches between two images by passing them as a two-element array to the
 * parent's click-image support, with mouse handlers attached as press filters.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class SwitchImageButton extends ImageButton {

    public SwitchImageButton() {}

    public void setImages(String imagePath1, String imagePath2, boolean withPressedEvent) {
        // The first path becomes index 0 and the second index 1 in the array handed to the parent.
        super.setClickImages(new String[]{imagePath1,imagePath2},withPressedEvent);
    }

    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, event);
    }

    @Override
    public int getSelectedImage() {
        // This only delegates, returning whatever index the parent tracks for the two images.
        return super.getSelectedImage();
    }
}
