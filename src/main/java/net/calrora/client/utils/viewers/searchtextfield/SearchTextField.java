/*
 * A search box built as a horizontal container holding a text field, with an optional magnifier
 * icon in front of it. Its look is kept in JavaFX properties, and each property has a listener,
 * registered in the constructor, that turns a new value into inline CSS, margins, fixed size or a
 * localized prompt. Callers change the look through the setters or the exposed properties, and the
 * listeners apply the change at once. The text field's style reads the background color through
 * -fx-control-inner-background, which only the container's style defines, so the two style strings
 * work as a pair.
 */
package net.calrora.client.utils.viewers.searchtextfield;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.imageview.MyImageView;

public class SearchTextField extends HBox {
    /**
     * Defaults for the look; initComponent later sets the same values except the width, which goes
     * from 240 to 250.
     */
    private final SimpleIntegerProperty textFontSize = new SimpleIntegerProperty(14,"textFontSize");
    private final SimpleStringProperty textFontFamily = new SimpleStringProperty("Roboto-Regular","textFontFamily");
    private final SimpleStringProperty textFontColor = new SimpleStringProperty("#656a7c","textFontColor");
    private final SimpleStringProperty backgroundColor =  new SimpleStringProperty("#dce0ec","backgroundColor");
    private final SimpleIntegerProperty textMarginLeft = new SimpleIntegerProperty(0,"textMarginLeft");
    private final SimpleIntegerProperty textMarginRight = new SimpleIntegerProperty(0,"textMarginRight");
    private final SimpleIntegerProperty textWidth = new SimpleIntegerProperty(240,"textWidth");
    private final SimpleIntegerProperty textHeight = new SimpleIntegerProperty(30,"textHeight");
    private final SimpleStringProperty promptText = new SimpleStringProperty("","promptText");
    private final SimpleIntegerProperty cornerRadius = new SimpleIntegerProperty(13,"cornerRadius");
    private final TextField textField = new TextField();

    public String getText() {
        return textField.getText();
    }

    /**
     * Passing null here is not guarded, since the caret step reads the new text's length.
     */
    public void setText(String text) {
        textField.setText(text);
        // move the place of cursor to the right side  text box
        textField.positionCaret(textField.getText().length());
    }

    public void setCaretPosition() {
        // move the place of cursor to the right side  text box
        textField.positionCaret(textField.getText().length());
    }

    /**
     * A KEY_TYPED filter runs before the text field handles the key, so a handler that consumes
     * the event stops that character from being inserted.
     */
    public void setInputFilter(EventHandler<KeyEvent> keyEventEventHandler) {
        textField.addEventFilter(KeyEvent.KEY_TYPED,keyEventEventHandler);
    }

    private String getTextFieldBaseStyle(){
        // With the defaults this yields a 14px Roboto-Regular font in #656a7c on the inner
        // background color that the container's style supplies.
        return "    -fx-font-family: "+textFontFamily.get()+";" +
                "    -fx-font-size: "+textFontSize.get()+"px ;" +
                "    -fx-text-fill: "+textFontColor.get()+";"+
                "-fx-background-color: -fx-control-inner-background;";
    }

    private String getSearchHBoxStyle(){
        // Each radius repeats the one corner value four times, for example 13 13 13 13, so every
        // corner is rounded equally for both border and background.
        return " -fx-control-inner-background: "+backgroundColor.get()+";" +
                "    -fx-border-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "    -fx-background-radius: "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+" "+cornerRadius.get()+";" +
                "-fx-background-color: -fx-control-inner-background;";
    }

    /**
     * Defaults to showing the search icon.
     */
    public SearchTextField() {this(true);}

    public SearchTextField(boolean withSearchImage) {

        // Setting min and max to the same value pins the box to exactly that height; the width
        // listener below does the same for width.
        textHeight.addListener(((observable, oldValue, newValue) -> {
            this.setMinHeight(newValue.doubleValue());
            this.setMaxHeight(newValue.doubleValue());
        }));
        textWidth.addListener(((observable, oldValue, newValue) -> {
            this.setMinWidth(newValue.doubleValue());
            this.setMaxWidth(newValue.doubleValue());
        }));
        // Both margin listeners rebuild the whole Insets with 5px top and bottom, taking the other
        // side from its current property, so changing one side keeps the other; either one
        // replaces the 0/10 margin set when there is no icon.
        textMarginLeft.addListener(((observable, oldValue, newValue) -> HBox.setMargin(textField,new Insets(5, getTextMarginRight(), 5,newValue.intValue()))));
        textMarginRight.addListener(((observable, oldValue, newValue) -> HBox.setMargin(textField,new Insets(5, newValue.intValue(), 5,getTextMarginLeft()))));
        textFontSize.addListener(((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle())));
        textFontFamily.addListener(((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle())));
        textFontColor.addListener(((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle())));
        backgroundColor.addListener(((observable, oldValue, newValue) -> this.setStyle(getSearchHBoxStyle())));
        cornerRadius.addListener(((observable, oldValue, newValue) -> this.setStyle(getSearchHBoxStyle())));
        // The prompt shown is not the raw value but the string that ClientSingleton returns for
        // it.
        promptText.addListener(((observable, oldValue, newValue) -> textField.setPromptText(ClientSingleton.getInstance().getString(newValue))));

        this.setAlignment(Pos.CENTER_LEFT);
        // The icon is 14 by 14 with 10px on each side; without it, the text field itself gets that
        // 10px side spacing.
        if (withSearchImage) {
            MyImageView searchBarIcon = new MyImageView(14,14);
            searchBarIcon.setImage("search/searchbar_search.png");
            HBox.setMargin(searchBarIcon,new Insets(0,10,0,10));
            this.getChildren().add(searchBarIcon);
        }else {
            HBox.setMargin(textField,new Insets(0,10,0,10));
        }
        this.getChildren().add(textField);
        // Must run after the listeners are attached, or the new width would be stored without
        // resizing the box.
        this.initComponent();
        // JavaFX property listeners fire only when the value changes, and initComponent mostly
        // sets values the fields already hold, so both styles are applied directly here.
        this.setStyle(getSearchHBoxStyle());
        textField.setStyle(getTextFieldBaseStyle());
    }

    private void initComponent(){
        this.setTextFontSize(14);
        this.setTextFontColor("#656a7c");
        this.setTextFontFamily("Roboto-Regular");
        this.setBackgroundColor("#dce0ec");
        this.setTextWidth(250);
        this.setTextHeight(30);
        this.setCornerRadius(13);
    }

    /**
     * The listener sees every edit of the field's text, including those made through setText.
     */
    public void addListener(ChangeListener<? super String> changeListener) {
        textField.textProperty().addListener(changeListener);
    }

    private void setSize() {
        this.setMinHeight(textWidth.doubleValue());
        this.setMaxHeight(textHeight.doubleValue());
    }

    public int getTextWidth() {
        return textWidth.get();
    }

    /**
     * Setting or binding the returned property triggers the same listener as the setter; the other
     * property accessors behave the same way.
     */
    public SimpleIntegerProperty textWidthProperty() {
        return textWidth;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth.set(textWidth);
    }

    public int getTextHeight() {
        return textHeight.get();
    }

    public SimpleIntegerProperty textHeightProperty() {
        return textHeight;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight.set(textHeight);
    }

    public String getPromptText() {
        return promptText.get();
    }

    public SimpleStringProperty promptTextProperty() {
        return promptText;
    }

    /**
     * Give the key or text that ClientSingleton resolves, since the field shows its result.
     */
    public void setPromptText(String textLabel) {
        this.promptText.set(textLabel);
    }

    public int getTextMarginLeft() {
        return textMarginLeft.get();
    }

    public SimpleIntegerProperty textMarginLeftProperty() {
        return textMarginLeft;
    }

    public void setTextMarginLeft(int textMarginLeft) {
        this.textMarginLeft.set(textMarginLeft);
    }

    public int getTextMarginRight() {
        return textMarginRight.get();
    }

    public SimpleIntegerProperty textMarginRightProperty() {
        return textMarginRight;
    }

    public void setTextMarginRight(int textMarginRight) {
        this.textMarginRight.set(textMarginRight);
    }

    public int getTextFontSize() {
        return textFontSize.get();
    }

    public SimpleIntegerProperty textFontSizeProperty() {
        return textFontSize;
    }

    /**
     * Any change rebuilds the text field's full inline style, replacing style set on the field by
     * other means.
     */
    public void setTextFontSize(int textFontSize) {
        this.textFontSize.set(textFontSize);
    }

    public String getTextFontFamily() {
        return textFontFamily.get();
    }

    public SimpleStringProperty textFontFamilyProperty() {
        return textFontFamily;
    }

    public void setTextFontFamily(String textFontFamily) {
        this.textFontFamily.set(textFontFamily);
    }

    public String getTextFontColor() {
        return textFontColor.get();
    }

    public SimpleStringProperty textFontColorProperty() {
        return textFontColor;
    }

    public void setTextFontColor(String textFontColor) {
        this.textFontColor.set(textFontColor);
    }

    public String getBackgroundColor() {
        return backgroundColor.get();
    }

    public SimpleStringProperty backgroundColorProperty() {
        return backgroundColor;
    }

    /**
     * Changing this or the corner radius rebuilds the container's full inline style, replacing any
     * other inline style set on it.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor.set(backgroundColor);
    }

    public int getCornerRadius() {
        return cornerRadius.get();
    }

    public SimpleIntegerProperty cornerRadiusProperty() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius.set(cornerRadius);
    }
}
