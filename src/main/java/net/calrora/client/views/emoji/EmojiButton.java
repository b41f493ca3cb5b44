/*
 * A square emoji button whose icon is loaded only when hasImage first turns true, which
 * EmojiBaseController triggers once the button is in view; until then it only reserves its 38 by
 * 38 size. A press with the primary button down fires an EmojiActionEvent carrying the emoji to
 * the handler set through onEmojiAction. Any other press opens the diversity picker for emojis
 * that have diversity children. Each loaded icon bumps the shared EmojisController.iconsCount.
 */
package net.calrora.client.views.emoji;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.emoji.utils.EmojiClass;

public class EmojiButton extends ImageButton {

    /**
     * Read by EmojisController to work out how many buttons fit in a row.
     */
    public static int BUTTON_WIDTH = 38;
    /**
     * The %s is filled with the SELECTED_LINE_STYLE colour for the small corner marker.
     */
    private final String paneStyle =
            "-fx-border-radius: 5 5 5 5; " +
            "-fx-background-radius: 5 5 5 5; "+
            "-fx-background-color: %s;";
    private ObjectProperty<EmojiClass> emoji;
    private final BooleanProperty focusable;
    private final SimpleBooleanProperty hasImage = new SimpleBooleanProperty(false);
    
    /**
     * Runs only on a false-to-true change; setImagePath only ever sets true and a repeated true
     * does not notify, so through it the image is loaded once.
     */
    private final ChangeListener<Boolean> changeListener = (observable, oldValue, newValue) -> {
        if(!oldValue && newValue && emoji != null){
            super.setImagePath(emoji.get().getFileName());
            super.setImageSize(30,30);
            super.setSize(BUTTON_WIDTH, BUTTON_WIDTH);
            
            // A 5 by 5 rounded pane in the bottom-right corner, 5 px in from the edges, marks
            // emojis that have diversity variants.
            if(!emoji.get().getDiversityChildren().isEmpty()){
                Pane child = new Pane();
                StackPane.setMargin(child, new Insets(0, 5, 5, 0));
                StackPane.setAlignment(child, Pos.BOTTOM_RIGHT);
                child.setStyle(Theme.getInstance().formatedString(paneStyle, ClientSingleton.getInstance().getStyleValue(Constants.SELECTED_LINE_STYLE)));
                ClientSingleton.getInstance().setMouseCursor(child);
                child.setPrefSize(5,5);
                child.setMaxSize(5, 5);
                super.getChildren().add(child);
            }
            EmojisController.iconsCount++;
        }
    };
    
    public EmojiButton(EmojiClass emoji){
        super();
        this.emoji = new SimpleObjectProperty(emoji);       
        this.focusable = new SimpleBooleanProperty(false);
        // Size is set before any image exists, so the unloaded button already fills its grid cell
        // and has bounds for the visibility check.
        super.setImageSize(30,30);
        super.setSize(BUTTON_WIDTH, BUTTON_WIDTH);
               
        addMouseEventHandler((EventHandler<MouseEvent>) e -> {
            // Any press without the primary button down, such as a right click, takes the else
            // branch.
            if(e.isPrimaryButtonDown()){
                fireEvent(new EmojiActionEvent(getEmoji()));
            }else{
                if(!this.emoji.get().getDiversityChildren().isEmpty()){
                    ExtDiversityEmojisController.getInstance()
                            .setEmojiButton(this)
                            .build();
                }
            }
        });
        
        // hasImage starts false, so nothing is loaded until setImagePath is called.
        hasImage.addListener(changeListener);
    }
    
    public void setImagePath() {
        hasImage.set(true);
    }
    
    public boolean isHasImage() {
        return hasImage.get();
    }

    public SimpleBooleanProperty hasImageProperty() {
        return hasImage;
    }
     
    @Override
    public void requestFocus() {          
        // focusable starts false, so by default the button never takes focus.
        if(isFocusable()){
            super.requestFocus();
        }
    }

    public boolean isFocusable() {
        return focusable.get();
    }
    
    public BooleanProperty focusableProperty() {
        return focusable;
    }

    public void setFocusable(boolean value) {
        this.focusable.set(value);
    } 
    
    public EmojiClass getEmoji() {
        return emoji.get();
    }

    public ObjectProperty<EmojiClass> emojiProperty() {
        return emoji;
    }
    
    /////////////////////////////ACTIONS/////////////////////////////////////////
    private final ObjectProperty<EventHandler<EmojiActionEvent>>
            onEmojiAction = new ObjectPropertyBase< EventHandler< EmojiActionEvent>>() {
        // Each new value replaces the handler registered for EMOJI_ACTION, so the button holds at
        // most one such handler.
        @Override protected void invalidated() {
            setEventHandler(EmojiActionEvent.EMOJI_ACTION, get());
        }
        @Override public Object getBean() {
            return EmojiButton.this;
        }
        @Override public String getName() {
            return "onEmojiAction";
        }
    };
    
    /**
     * Defines a function to be called when the EMOJI_ACTION is fired on this node.
     */
    public final ObjectProperty<EventHandler<EmojiActionEvent>>
            onEmojiActionProperty() {
        return onEmojiAction;
    }

    public final EventHandler<EmojiActionEvent> getOnEmojiAction() {
        return onEmojiActionProperty().get();
    }

    public final void setOnEmojiAction(EventHandler<EmojiActionEvent> value) {
        onEmojiActionProperty().set(value);
    }
    
}
