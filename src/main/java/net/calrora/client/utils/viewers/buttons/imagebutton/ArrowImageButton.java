/*
 * A 20 by 20 rounded button whose two click images are the up and down arrows, ordered by
 * isFirstUp. When the down arrow comes first, makeClick(int) swaps the state passed up, so callers
 * keep one state meaning across both orders.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Arrow buttons down and up.
 */
public class ArrowImageButton extends ImageButton {
    
    private boolean isFirstUp;
    
    public ArrowImageButton () {
        this(false);
    }

    public ArrowImageButton(boolean isFirstUp) {
        
        this.update(isFirstUp);
        
        super.setSize(20, 20);
        super.setIsRounded(true);
    }
    
    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        super.addMouseEventHandler(MouseEvent.MOUSE_PRESSED, event);
    }
    
    @Override
    public void makeClick () {
        super.makeClick();
    }
    
    @Override
    public void makeClick (int clickState) {
        // When isFirstUp is false, 0 becomes 1 and any other value becomes 0. In that order slot 1
        // holds the up arrow, so state 0 matches the up arrow either way.
        super.makeClick(
            this.isFirstUp ? 
                clickState : 
                (clickState == 0) ? 1 : 0
        );
    }
    
    public void setImages(String[] imagePath) {
        // Forcing isFirstUp true makes makeClick pass states unchanged for custom images.
        this.isFirstUp = true;
        super.setClickImages(imagePath, false);
    }
    
    public void update(boolean isFirstUp) {
        
        this.isFirstUp = isFirstUp;
        String [] imagePathList          = new String[2];
                  imagePathList[isFirstUp? 0 : 1] = "buttons/arrow_up.png";
                  imagePathList[isFirstUp? 1 : 0] = "buttons/arrow_down.png";
                  
        super.setClickImages(imagePathList, false);
    }
}
