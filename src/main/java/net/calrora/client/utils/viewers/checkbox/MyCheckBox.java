/*
 * Wraps a JavaFX CheckBox in a centred HBox whose size and background colour follow three
 * observable properties. The constructor registers change listeners that copy width and height
 * into the HBox's min and max size and rebuild the inline style when the colour changes. Mouse
 * enter and exit switch the cursor and add or drop a shadow through setSelection. onRelease
 * detaches handlers and listeners and nulls the properties, so no property accessor may be called
 * after it.
 */
package net.calrora.client.utils.viewers.checkbox;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import net.calrora.client.utils.viewers.IActionOnRelease;

public class MyCheckBox extends Pane implements IActionOnRelease {

    /**
     * Default to 10, but the listeners fire only when a value changes, so the HBox stays unsized
     * until a different value is set.
     */
    private SimpleIntegerProperty buttonWidth, buttonHeight;
    private SimpleStringProperty backgroundColor;

    private final int radius = 20;

    private HBox button = null;

    private final CheckBox checkBox;

    /**
     * Must begin with the background-colour declaration ended by the first ';', because
     * colorListener replaces everything before that ';'.
     */
    private String baseStyle;

    /**
     * Non-positive heights are ignored; equal min and max pin the HBox to exactly this height.
     */
    private final ChangeListener<Number> buttonHeightListener = (observable, oldValue, newValue) -> {
        if (newValue.intValue() > 0) {
            button.setMinHeight(newValue.doubleValue());
            button.setMaxHeight(newValue.doubleValue());
        }
    };
    private final ChangeListener<Number> buttonWidthListener = (observable, oldValue, newValue) -> {
        if (newValue.intValue() > 0) {
            button.setMinWidth(newValue.doubleValue());
            button.setMaxWidth(newValue.doubleValue());
        }
    };
    private final ChangeListener<String> colorListener = (observable, oldValue, newValue) -> {
        // Example: with colour red, "-fx-background-color: white;-fx-background-insets..." becomes
        // "-fx-background-color: red;-fx-background-insets...", since the tail from the first ';'
        // is kept.
        this.baseStyle = "-fx-background-color: " + newValue + this.baseStyle.substring(this.baseStyle.indexOf(';'));
        // Reapplies the style at once, without the hover shadow.
        setSelection(false);
    };

    public MyCheckBox() {
        this.buttonWidth = new SimpleIntegerProperty(10, "buttonWidth");
        this.buttonHeight = new SimpleIntegerProperty(10, "buttonHeight");

        this.backgroundColor = new SimpleStringProperty("white", "backgroundColor");

        // Built here and updated on colour change, with radius 20 on all four corners for both border and background.
        this.baseStyle = "-fx-background-color: " + this.backgroundColor.get() + ";-fx-background-insets: 0 0 0 0;-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";" +
                "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";";

        // Listeners go on before the HBox exists; nothing sets a property until after it is
        // created below, so no listener runs while button is null.
        this.initPropertiesControls();

        this.button = new HBox();
        this.button.setAlignment(Pos.CENTER);
        this.checkBox = new CheckBox();
        this.button.getChildren().add(this.checkBox);
        this.getChildren().add(this.button);

        // The stylesheet is attached to the inner CheckBox only; getResource returns null if the
        // file is absent, and the call then throws NullPointerException.
        this.checkBox.getStylesheets().add(this.getClass().getResource("/fxml/utils/checkbox.css").toExternalForm());

        this.setMouseCursor();
    }

    public boolean isSelected() {
        return this.checkBox.isSelected();
    }

    private void initPropertiesControls() {
        this.backgroundColor.addListener(this.colorListener);
        this.buttonWidth.addListener(this.buttonWidthListener);
        this.buttonHeight.addListener(this.buttonHeightListener);
    }

    /**
     * These selection listeners are not removed by onRelease, so the caller who adds one must
     * remove it.
     */
    public void addListener(ChangeListener<Boolean> changeListener) {
        this.checkBox.selectedProperty().addListener(changeListener);
    }

    /**
     * Width is applied before height, and each goes through its own listener.
     */
    public void setSize(int width, int height) {
        setButtonWidth(width);
        setButtonHeight(height);
    }

    private void setMouseCursor() {
        this.button.setOnMouseExited(event -> {
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
            MyCheckBox.this.setSelection(false);
        });

        this.button.setOnMouseEntered(event -> {
            ((Node) event.getSource()).setCursor(Cursor.HAND);
            MyCheckBox.this.setSelection(true);
        });
    }

    /**
     * true appends a soft drop shadow to baseStyle; false restores the plain style.
     */
    public void setSelection(boolean mode) {
        this.button.setStyle(this.baseStyle + ((mode) ? "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.16), 4, 0, 0, 0);" : ""));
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

    @Override
    public void onRelease() {
        this.button.setOnMouseExited(null);
        this.button.setOnMouseEntered(null);

        this.backgroundColor.removeListener(this.colorListener);
        this.buttonWidth.removeListener(this.buttonWidthListener);
        this.buttonHeight.removeListener(this.buttonHeightListener);

        // After this, the property getters, setters and accessors throw NullPointerException.
        this.backgroundColor = null;
        this.buttonWidth = null;
        this.buttonHeight = null;
    }
}
