/*
 * A 15 by 15 rounded, transparent button showing the plus image, whose handlers run on mouse
 * press.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Class represent the button.
 */
public class AddImageButton extends ImageButton {
    
    public AddImageButton() {
        
        super.setSize(15, 15);
        super.setIsRounded(true);
        super.setBackgroundColor("transparent");
        super.setImagePath("profiles/profile_plus.png");
    }
    
    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        // Added as an event filter, so it runs in the capture phase before handlers on child
        // nodes.
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, event);
    }
}
