/*
 * A 20 by 20 square close button whose handlers fire on mouse press; the no-argument and boolean
 * constructors only pick an image path and hand it to the path constructor.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Close button.
 */
public class CloseImageButton extends ImageButton {
    
    public CloseImageButton() {
        this(false);
    }
    
    public CloseImageButton(boolean isDarkImage) {
        // True selects the incwindow image, false the plain close image.
        this (
            isDarkImage ? 
                "profiles/incwindow_close.png" : 
                "profiles/close.png"
        );
    }
    
    public CloseImageButton(String imagePath) {
        
        super.setImagePath (imagePath);
        super.setIsRounded (false);
        super.setSize(20, 20);
    }
    
    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        super.addMouseEventHandler(MouseEvent.MOUSE_PRESSED, event);
    }
}
