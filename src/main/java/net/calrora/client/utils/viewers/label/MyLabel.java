/*
 * Wraps a JavaFX Label in an HBox whose look is driven by observable properties. Margins, font
 * size and family, text colour and underline restyle the inner label, while background colour,
 * rounding and a right border restyle the container through getUnSelectedStyle. Each text change
 * is passed through ClientSingleton.getString, falling back to the raw value when that lookup
 * throws. setSelectedStyle switches between selected and unselected text styling and hands the
 * state to Theme. onRelease detaches listeners and handlers and nulls most properties, so the
 * instance must not be used afterwards.
 */
package net.calrora.client.utils.viewers.label;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class MyLabel extends HBox implements IActionOnRelease {
    /**
     * The weight used whenever the font is rebuilt. Changing it takes effect only on the next font
     * size or family change.
     */
    private FontWeight currentWeight = FontWeight.NORMAL;
    private final String underlinedStyle = " -fx-border-color: #969aae;    -fx-border-width: 0 0 1 0;    -fx-background-color: transparent;";
    private final String notUnderLinedStyle = "    -fx-border-width: 0 0 0 0;     -fx-background-color: transparent;";
    /**
     * Corner radius in pixels, used by getUnSelectedStyle when isRounded is true.
     */
    private final int radius = 7;
    /**
     * Holds the last style built by getUnSelectedStyle and is overwritten on each call.
     */
    private String unselectedStyle = "-fx-border-radius: 0 0 0 0; -fx-background-radius: 0 0 0 0 ; -fx-background-color: transparent;";
    private boolean isSelected;
    private SimpleIntegerProperty labelFontSize = new SimpleIntegerProperty(12, "labelFontSize");
    private SimpleStringProperty labelFontFamily = new SimpleStringProperty(Constants.DEFAULT_FONT_FAMILY, "labelFontFamily");
    private SimpleStringProperty labelFontColor = new SimpleStringProperty("gray", "labelFontColor");
    private SimpleIntegerProperty labelMarginLeft = new SimpleIntegerProperty(0, "labelMarginLeft");
    private SimpleIntegerProperty labelMarginRight = new SimpleIntegerProperty(0, "labelMarginRight");
    private final SimpleStringProperty text = new SimpleStringProperty("", "text");
    private SimpleBooleanProperty isUnderline = new SimpleBooleanProperty(false, "isUnderline");
    private final SimpleBooleanProperty withRightBorder = new SimpleBooleanProperty(false, "withRightBorder");
    private final SimpleStringProperty backgroundColor = new SimpleStringProperty("transparent", "backgroundColor");
    private final SimpleBooleanProperty isRounded = new SimpleBooleanProperty(false, "isRounded");

    private final Label label = new Label();
    /**
     * Each margin listener rebuilds the full Insets from the changed side plus the other side's
     * current value, keeping top and bottom at 0. Example: left margin 5, then right set to 8,
     * gives Insets(0, 8, 0, 5).
     */
    private ChangeListener<Number> marginLeftListener = (observable, oldValue, newValue) ->
            HBox.setMargin(label, new Insets(0, getLabelMarginRight(), 0, newValue.intValue()));
    private ChangeListener<Number> marginRightListener = (observable, oldValue, newValue) ->
            HBox.setMargin(label, new Insets(0, newValue.intValue(), 0, getLabelMarginLeft()));
    /**
     * The font is rebuilt from the changed value, the other font property's current value and
     * currentWeight.
     */
    private ChangeListener<Number> fontSizeListener = (observable, oldValue, newValue) ->
            label.setFont(Font.font(getLabelFontFamily(), currentWeight, newValue.intValue()));
    private ChangeListener<String> fontFamilyListener = (observable, oldValue, newValue) ->
            label.setFont(Font.font(newValue, currentWeight, getLabelFontSize()));


    /**
     * setStyle replaces the label's whole inline style, so this drops any underline style set
     * before. The underline listener likewise drops the text colour.
     */
    private ChangeListener<String> fontColorListener = (observable, oldValue, newValue) -> {
        label.setStyle("-fx-text-fill:" + newValue + ";");
    };
    private ChangeListener<Boolean> underlineListener = (observable, oldValue, newValue) -> {
        if (newValue) {
            label.setStyle(underlinedStyle);
        } else {
            label.setStyle(notUnderLinedStyle);
        }
    };

    /**
     * The three container listeners ignore the value they receive and rebuild the whole container
     * style from the current properties.
     */
    private final ChangeListener<Boolean> withRightBorderListener = (observable, oldValue, newValue) -> {
        setStyle(getUnSelectedStyle());
    };

    private final ChangeListener<Boolean> isRoundedListener = (observable, oldValue, newValue) -> {
        setStyle(getUnSelectedStyle());
    };

    private final ChangeListener<String> backgroundColorListener = (observable, oldValue, newValue) -> {
        setStyle(getUnSelectedStyle());
    };

    /**
     * Treats the text as a key for ClientSingleton.getString. Any exception during the lookup
     * makes the raw text show instead, so if the lookup for "Save" throws, the label shows "Save".
     */
    private final ChangeListener<String> textListener = (observable, oldValue, newValue) -> {
        ClientSingleton.getInstance().runLater(() -> {
            try {
                label.setText(ClientSingleton.getInstance().getString(newValue));
            } catch (Exception ex) {
                label.setText(newValue);
            }
        });
    };
    private EventHandler<MouseEvent> mouseEventHandler;

    public boolean isSelected() {
        return isSelected;
    }

    public void setCurrentWeight(FontWeight currentWeight) {
        this.currentWeight = currentWeight;
    }

    /**
     * The selected branch ends with white text, and the unselected branch ends with the configured
     * font colour. isSelected is stored before Theme is called, so the theme sees the new state
     * through isSelected().
     */
    public void setSelectedStyle(boolean isSelected) {
        if (isSelected) {
            if (isUnderline.get()) {
                label.setStyle(notUnderLinedStyle);
            }
            label.setStyle("-fx-text-fill:#ffffff;");
        } else {
            label.setStyle(null);
            if (isUnderline.get()) {
                label.setStyle(underlinedStyle);
            }
            label.setStyle("-fx-text-fill:" + getLabelFontColor() + ";");
        }
        this.isSelected = isSelected;
        Theme.getInstance().applyTabCellTo(this, isSelected);
    }

    /**
     * Example: rounded, background "red" and no right border give "-fx-border-radius: 7 7 7 7;
     * -fx-background-radius: 7 7 7 7; -fx-background-color: red;". With the right border on, 10 px
     * right padding and a 1 px right border in #969aae are appended.
     */
    public String getUnSelectedStyle() {
        unselectedStyle = (isIsRounded() ? "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; " : "-fx-border-radius: 0 0 0 0; -fx-background-radius: 0 0 0 0 ; ") +
                "-fx-background-color: " + getBackgroundColor() + ";" +
                (isWithRightBorder() ? "-fx-padding:0 10 0 0; -fx-border-color: #969aae;-fx-border-width: 0 1 0 0;" : "");
        return unselectedStyle;
    }

    public void setUnderlinedStyle() {
        label.setStyle(underlinedStyle);
    }

    public Label getLabel() {
        return label;
    }

    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        // Only the latest handler is kept, and onRelease removes just that one. A click on the
        // label bubbles up to the container, so the handler runs once per click.
        if (mouseEventHandler != null) {
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventHandler);
        }
        mouseEventHandler = event;
        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventHandler);
        ClientSingleton.getInstance().setMouseCursor(this);
        ClientSingleton.getInstance().setMouseCursor(label);
    }

    /**
     * Listeners are attached first so later property changes restyle the label. The background is
     * already "transparent", so setting it raises no event, and the final setStyle applies the
     * container style directly.
     */
    public MyLabel() {
        labelMarginLeft.addListener(marginLeftListener);
        labelMarginRight.addListener(marginRightListener);
        labelFontSize.addListener(fontSizeListener);
        labelFontFamily.addListener(fontFamilyListener);
        labelFontColor.addListener(fontColorListener);
        isUnderline.addListener(underlineListener);
        withRightBorder.addListener(withRightBorderListener);
        isRounded.addListener(isRoundedListener);
        backgroundColor.addListener(backgroundColorListener);
        text.addListener(textListener);
        backgroundColor.set("transparent");

        // The label's preferred size follows the container's until bindLabel breaks the binding.
        label.prefHeightProperty().bind(prefHeightProperty());
        label.prefWidthProperty().bind(prefWidthProperty());
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        getChildren().add(label);

        this.setStyle(getUnSelectedStyle());
    }

    /**
     * Unbinds the label from the container and gives it the same preferred and maximum size in
     * both directions, so bindLabel(30) yields a 30 by 30 label.
     */
    public void bindLabel(int subtract) {
        label.prefHeightProperty().unbind();
        label.prefWidthProperty().unbind();
        label.setPrefHeight(subtract);
        label.setPrefWidth(subtract);
        label.setMaxHeight(subtract);
        label.setMaxWidth(subtract);
    }

    public void setTextAlignment(Pos alignment) {
        label.setAlignment(alignment);
    }

    public void setLabelStyle(String style) {
        label.setStyle(style);
    }

    public String getText() {
        return text.get();
    }

    public SimpleStringProperty textProperty() {
        return text;
    }

    public void setText(String textLabel) {
        this.text.set(textLabel);
    }

    /**
     * Measures the text property's raw value, not the text shown after getString, in the label's
     * current font, and sets that as the container's preferred width.
     */
    public void setMinWidthByText() {
        Text labelText = new Text(text.get());
        labelText.setFont(label.getFont());
        double width = labelText.getLayoutBounds().getWidth();
        setPrefWidth(width);
    }

    public void setLabelStyleClass(String style) {
        label.getStyleClass().add(style);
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


    public boolean isIsRounded() {
        return isRounded.get();
    }

    public SimpleBooleanProperty isRoundedProperty() {
        return isRounded;
    }

    public void setIsRounded(boolean isRounded) {
        this.isRounded.set(isRounded);
    }

    public int getLabelMarginLeft() {
        return labelMarginLeft.get();
    }

    public SimpleIntegerProperty labelMarginLeftProperty() {
        return labelMarginLeft;
    }

    public void setLabelMarginLeft(int labelMarginLeft) {
        this.labelMarginLeft.set(labelMarginLeft);
    }

    public int getLabelMarginRight() {
        return labelMarginRight.get();
    }

    public SimpleIntegerProperty labelMarginRightProperty() {
        return labelMarginRight;
    }

    public void setLabelMarginRight(int labelMarginRight) {
        this.labelMarginRight.set(labelMarginRight);
    }

    public int getLabelFontSize() {
        return labelFontSize.get();
    }

    public SimpleIntegerProperty labelFontSizeProperty() {
        return labelFontSize;
    }

    public void setLabelFontSize(int labelFontSize) {
        this.labelFontSize.set(labelFontSize);
    }

    public String getLabelFontFamily() {
        return labelFontFamily.get();
    }

    public SimpleStringProperty labelFontFamilyProperty() {
        return labelFontFamily;
    }

    public void setLabelFontFamily(String labelFontFamily) {
        this.labelFontFamily.set(labelFontFamily);
    }

    public String getLabelFontColor() {
        return labelFontColor.get();
    }

    public SimpleStringProperty labelFontColorProperty() {
        return labelFontColor;
    }

    public void setLabelFontColor(String labelFontColor) {
        this.labelFontColor.set(labelFontColor);
    }

    public boolean isIsUnderline() {
        return isUnderline.get();
    }

    public SimpleBooleanProperty isUnderlineProperty() {
        return isUnderline;
    }

    public void setIsUnderline(boolean isUnderline) {
        this.isUnderline.set(isUnderline);
    }

    public boolean isWithRightBorder() {
        return withRightBorder.get();
    }

    public SimpleBooleanProperty withRightBorderProperty() {
        return withRightBorder;
    }

    public void setWithRightBorder(boolean withRightBorder) {
        this.withRightBorder.set(withRightBorder);
    }


    /**
     * If a click handler was set, it is removed from both container and label, and ClientSingleton
     * drops the cursor setting from both. The nulled properties make their getters and setters
     * throw NullPointerException afterwards, so the instance must not be reused.
     */
    @Override
    public void onRelease() {
        labelMarginLeft.removeListener(marginLeftListener);
        labelMarginRight.removeListener(marginRightListener);
        labelFontSize.removeListener(fontSizeListener);
        labelFontFamily.removeListener(fontFamilyListener);
        labelFontColor.removeListener(fontColorListener);
        isUnderline.removeListener(underlineListener);
        withRightBorder.removeListener(withRightBorderListener);
        isRounded.removeListener(isRoundedListener);
        backgroundColor.removeListener(backgroundColorListener);
        if (mouseEventHandler != null) {
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventHandler);
            label.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventHandler);
            ClientSingleton.getInstance().removeMouseCursor(this);
            ClientSingleton.getInstance().removeMouseCursor(label);
        }
        labelMarginLeft = null;
        labelMarginRight = null;
        labelFontSize = null;
        labelFontFamily = null;
        labelFontColor = null;
        isUnderline = null;
        marginLeftListener = null;
        marginRightListener = null;
        fontSizeListener = null;
        fontFamilyListener = null;
        fontColorListener = null;
        underlineListener = null;
    }

    public int getContentWidth() {
        // Measures the displayed text in the label's font.
        Text text = new Text(label.getText());
        text.setFont(label.getFont());
        // The width is truncated, not rounded, so 42.7 gives 42. It reads the label's displayed
        // text, so it can differ from setMinWidthByText, which measures the text property.
        return (int) text.getBoundsInLocal().getWidth();
    }
}
