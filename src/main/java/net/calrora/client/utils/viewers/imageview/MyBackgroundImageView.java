/*
 * Shows an image as the background of an inner pane that fills a fixed-size HBox. Four properties
 * drive the view through change listeners registered in the constructor. Width and height pin the
 * box's minimum and maximum size, and the image property rebuilds or clears the pane's background.
 * Images can be set directly or looked up by path through ClientSingleton. onRelease detaches and
 * drops the listeners, after which property changes no longer affect the view.
 */
package net.calrora.client.utils.viewers.imageview;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class MyBackgroundImageView extends HBox implements IActionOnRelease {
    private final SimpleIntegerProperty buttonWidth = new SimpleIntegerProperty(10, "buttonWidth");
    private final SimpleIntegerProperty buttonHeight = new SimpleIntegerProperty(10, "buttonHeight");
    private final SimpleStringProperty backgroundColor = new SimpleStringProperty("transparent", "backgroundColor");
    private final SimpleObjectProperty<Image> image = new SimpleObjectProperty<>(null, "setImage");
    private final Pane button = new Pane(); //this would be the button itself.
    /**
     * A null image removes the pane's background, so the container's transparent style shows
     * through. Otherwise the image is centred, never tiled, and drawn at BackgroundSize.DEFAULT,
     * so it is not stretched to the pane.
     */
    private ChangeListener<Image> imageListener = (observable, oldValue, newValue) -> {
        if (image.get() == null) {
            button.setBackground(null);
            return;
        }
        BackgroundImage backgroundImage = new BackgroundImage(image.get(),
                BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER, BackgroundSize.DEFAULT);
        Background background = new Background(backgroundImage);
        button.setBackground(background);
    };
    private ChangeListener<String> colorListener = (observable, oldValue, newValue) -> {
        String baseStyle = "-fx-background-color: " + getBackgroundColor() + ";-fx-background-insets: 0 0 0 0;";
    };

    /**
     * Setting min and max to the same value fixes the width whatever the parent's layout wants.
     * Zero or negative values are ignored and the last positive width stays in place. Example:
     * setButtonWidth(40) makes both min and max width 40.
     */
    private ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> {
        if (newValue.doubleValue()>0) {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        }
    };

    /**
     * Same rule as for width, applied to height.
     */
    private ChangeListener<Number> heightListener = (observable, oldValue, newValue) -> {
        if (newValue.doubleValue()>0) {
            setMinHeight(newValue.doubleValue());
            setMaxHeight(newValue.doubleValue());
        }
    };
    /**
     * Both properties already start at 10, so setting them to 10 is no change and raises no event.
     * The listeners don't run, and min and max size stay unset until a different value is set.
     */
    public MyBackgroundImageView() {
        this(10,10);
    }

    public void setSize(int width, int height){
        setButtonWidth(width);
        setButtonHeight(height);
    }
    /**
     * The listeners must be attached before setSize so the requested size reaches the min and max
     * constraints. In the reverse order the values would be stored but never applied.
     */
    private MyBackgroundImageView(int width, int height) {
        initPropertiesControls();
        // Lets the inner pane stretch to fill the box, whose size the width and height listeners
        // fix.
        HBox.setHgrow(button, Priority.ALWAYS);
        VBox.setVgrow(button, Priority.ALWAYS);
        getChildren().add(button);
        setStyle("-fx-background-color: transparent;");
        setSize(width,height);
        setPickOnBounds(true); //catches click and mouse hover events on the whole bounds
    }
    public static MyBackgroundImageView getInstance(int width, int height) {
        return new MyBackgroundImageView(width, height);
    }

    private void initPropertiesControls() {
        image.addListener(imageListener);
        backgroundColor.addListener(colorListener);
        buttonWidth.addListener(widthListener);
        buttonHeight.addListener(heightListener);
    }


    /**
     * Removes the four listeners added in initPropertiesControls and nulls them. The properties
     * keep their values, but changing them no longer resizes or repaints the view.
     */
    @Override
    public void onRelease() {
        image.removeListener(imageListener);
        backgroundColor.removeListener(colorListener);
        buttonWidth.removeListener(widthListener);
        buttonHeight.removeListener(heightListener);

        imageListener = null;
        colorListener = null;
        widthListener = null;
        heightListener = null;
    }

    public int getButtonWidth() {
        return buttonWidth.get();
    }

    public SimpleIntegerProperty buttonWidthProperty() {
        return buttonWidth;
    }

    public void setButtonWidth(int buttonWidth) {
        this.buttonWidth.set(buttonWidth);
    }

    public int getButtonHeight() {
        return buttonHeight.get();
    }

    public SimpleIntegerProperty buttonHeightProperty() {
        return buttonHeight;
    }

    public void setButtonHeight(int buttonHeight) {
        this.buttonHeight.set(buttonHeight);
    }

    public String getBackgroundColor() {
        return backgroundColor.get();
    }

    public SimpleStringProperty backgroundColorProperty() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor.set(backgroundColor);
    }

    public Image getImage() {
        return image.get();
    }

    public SimpleObjectProperty<Image> imageProperty() {
        return image;
    }

    public void setImage(Image image) {
        this.image.set(image);
    }

    /**
     * When ClientSingleton returns an empty Optional for the path, the current image is kept
     * unchanged.
     */
    public void setImage(String imagePath) {
        ClientSingleton.getInstance().getImageFromResources(imagePath).ifPresent(image::set);
    }
}
