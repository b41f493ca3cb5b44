/*
 * A 15 by 15 rounded, transparent image button showing a minus icon, whose mouse handler is
 * attached directly as a press filter on the button.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class RemoveImageButton extends ImageButton {

    public RemoveImageButton() {
        super.setSize(15,15);
        super.setIsRounded(true);
        super.setBackgroundColor("transparent");
        super.setImagePath("profiles/profile_minus.png");
    }

    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, event);
    }
}
