package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * Call view button.
 */
public class CallViewButton extends ImageButton {
    
    /**
     * Constructor display button image.
     * @param imagePath                    - image path
     * @param mouseEventHandler            - mouse event handler
     */
    public CallViewButton(
        String imagePath, 
        EventHandler<MouseEvent> mouseEventHandler
    ) {
        this(false, imagePath, mouseEventHandler);
    }
    
    /**
     * Constructor display button image.
     * @param isVideo                      - is video call
     * @param imagePath                    - image path
     * @param mouseEventHandler            - mouse event handler
     */
    public CallViewButton(
        boolean isVideo, 
        String imagePath, 
        EventHandler<MouseEvent> mouseEventHandler
    ) {
        // init repeats these steps for the no-argument constructor, so changes here must be made
        // there too.
        super.setImagePath(imagePath, true);
        super.addMouseEventHandler(mouseEventHandler);
        super.setBackgroundColor("transparent;");
        // The 5px left and right margin is a constraint stored on this node and takes effect only
        // when an HBox lays it out.
        HBox.setMargin(this, new Insets(0.0, 5.0, 0.0, 5.0));
    }
    
    /**
     * Set image view.
     * @param imagePath                    - image path
     */
    public void setImageView(String imagePath) {
        super.setImagePath(imagePath);
    }
    
    /**
     * Set enable delay.
     */
    @Override
    public void setEnableDelay() {
        super.setEnableDelay();
    }
    
    /**
     * Constructor without setup, the button is set up later by init.
     */
    public CallViewButton() {}
    
    /**
     * Set up button image and mouse event handler.
     * @param isVideo                      - is video call
     * @param imagePath                    - image path
     * @param mouseEventHandler            - mouse event handler
     */
    public void init(
        boolean isVideo, 
        String imagePath, 
        EventHandler<MouseEvent> mouseEventHandler
    ) {
        // Same setup as the full constructor; calling it more than once adds the handler again.
        super.setImagePath(imagePath, true);
        super.addMouseEventHandler(mouseEventHandler);
        super.setBackgroundColor("transparent;");
        HBox.setMargin(this, new Insets(0.0, 5.0, 0.0, 5.0));
    }
}
