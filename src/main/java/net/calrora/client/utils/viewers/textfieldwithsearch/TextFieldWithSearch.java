/*
 * Builds a single-line input as an HBox that holds a JavaFX TextField and, on request, a search
 * icon in front of it. Look and size live in observable properties, and listeners registered in
 * the constructor turn each property change into inline CSS, margins or pinned min/max sizes on
 * the box or the field. Those listeners fire only when a value actually changes. For that reason
 * the constructor also applies both styles and the height directly after initComponent. Text
 * updates go through the client's runLater, and a '#' prefix makes setText look the text up as a
 * resource key.
 */
package net.calrora.client.utils.viewers.textfieldwithsearch;

import java.util.MissingResourceException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.imageview.MyImageView;

public class TextFieldWithSearch extends HBox {

    /**
     * Every default here except the left margin equals the value initComponent sets, so those
     * setter calls change nothing and trigger no listener.
     */
    private final SimpleIntegerProperty textFontSize = new SimpleIntegerProperty(this, "textFontSize", 14);
    private final SimpleStringProperty textFontFamily = new SimpleStringProperty(this, "textFontFamily", Constants.DEFAULT_FONT_FAMILY);
    private final SimpleStringProperty textFontColor = new SimpleStringProperty(this, "textFontColor", "#656a7c");
    private final SimpleStringProperty backgroundColor = new SimpleStringProperty(this, "backgroundColor", "#f1f2f5");
    private final SimpleIntegerProperty textMarginLeft = new SimpleIntegerProperty(this, "textMarginLeft", 0);
    private final SimpleIntegerProperty textMarginRight = new SimpleIntegerProperty(this, "textMarginRight", 0);

    private final SimpleIntegerProperty textWidth = new SimpleIntegerProperty(this, "textWidth", 100);
    private final SimpleIntegerProperty textHeight = new SimpleIntegerProperty(this, "textHeight", 30);
    private final SimpleStringProperty promptText = new SimpleStringProperty(this, "promptText", "");
    private final SimpleIntegerProperty cornerRadius = new SimpleIntegerProperty(this, "cornerRadius", Constants.SEARCH_TEXT_FIELD_RADIUS);
    private final SimpleBooleanProperty withSearch = new SimpleBooleanProperty(this, "withSearch", false);
    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(this, "isEditable", true);
    /**
     * Read only when editing is switched off; while true, turning editing off also empties the
     * field.
     */
    private final SimpleBooleanProperty isClearWhenNotEditable = new SimpleBooleanProperty(this, "isClearWhenNotEditable", true);

    /**
     * The inner field that all text, caret, filter and key methods act on; the box itself only
     * adds layout, background and the optional icon.
     */
    private final TextField textField = new TextField();

    /**
     * Event filters run before the field's own handlers, and each call adds a filter rather than
     * replacing earlier ones.
     */
    public void addKeyEventFilter(final EventType<KeyEvent> eventType,
                                  final EventHandler<KeyEvent> eventFilter) {
        textField.addEventFilter(eventType, eventFilter);
    }

    public String getText() {
        return textField.getText();
    }

    public void setContextMenu(ContextMenu contextMenu) {
        textField.setContextMenu(contextMenu);
    }

    public void setTextAlignment(Pos pos) {
        textField.setAlignment(pos);
    }

    /**
     * Replaces the field's whole inline style, and any later change to font size, family, color,
     * background or radius rebuilds the style from getTextFieldBaseStyle and overwrites it.
     */
    public void setTextStyle(String style) {
        textField.setStyle(style);
    }

    public void setText(String txt) {
        setText(txt, -1);
    }

    /**
     * A caret argument of -1 means "put the caret at the end"; any other value is passed to
     * positionCaret as is. The whole update is handed to the client's runLater rather than applied
     * inside the call.
     */
    public void setText(String txt, int setCaretPositionTo) {
        ClientSingleton.getInstance().runLater(() -> {
            String text = txt;
            if (text != null) {
                // a leading '#' marks a resource key; fall back to the raw text if it is missing
                if (text.startsWith("#")) {
                    try {
                        text = ClientSingleton.getInstance().getString(text.substring(1));
                    } catch (MissingResourceException ignored) {

                    }
                }
            } else {
                // Null text clears the field, so setText(null) leaves an empty field with the
                // caret at 0.
                text = "";
            }
            if (textField != null) {
                textField.setText(text);
                // With the sentinel, text "hello" puts the caret at 5.
                if (setCaretPositionTo == -1) {
                    setCaretPosition();
                } else {
                    setCaretPositionTo(setCaretPositionTo);
                }
            }
        });
    }

    /**
     * Inserts at the current caret and moves the caret past the inserted text, e.g. "ab" inserted
     * at caret 3 leaves the caret at 5.
     */
    public void insertText(String text) {
        if (textField != null) {
            ClientSingleton.getInstance().runLater(() -> {
                int position = textField.getCaretPosition();
                textField.insertText(position, text);
                textField.positionCaret(position + text.length());
            });
        }
    }

    public int getCaretPosition() {
        return textField.getCaretPosition();
    }
    
    /**
     * Moves the caret to the end of the current text.
     */
    public void setCaretPosition() {
        textField.positionCaret(textField.getText().length());
    }

    public void setCaretPositionTo(int position) {
        textField.positionCaret(position);
    }

    /**
     * Despite its name, this adds another KEY_TYPED filter, so repeated calls stack filters
     * instead of replacing them.
     */
    public void setInputFilter(EventHandler<KeyEvent> event) {
        textField.addEventFilter(KeyEvent.KEY_TYPED, event);
    }

    /**
     * Replaces the field's single onKeyPressed handler, unlike the filter methods, which
     * accumulate.
     */
    public void setOnKeyPressedHandler(EventHandler<KeyEvent> event) {
        textField.setOnKeyPressed(event);
    }

    /**
     * Lets a typed character through only when its last char is a digit, '#' or '*'; anything else
     * is consumed before it reaches the field.
     */
    public void setInputNumbersFilter() {
        textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            try {
                char[] chars = event.getCharacter().toCharArray();
                // An empty character string gives index -1, which throws, lands in the catch, and
                // lets the event pass unconsumed.
                char ch = chars[event.getCharacter().toCharArray().length - 1];
                if (!(ch >= '0' && ch <= '9') && !(ch == '#') && !(ch == '*') )
                    event.consume();
            } catch (Exception ignored) {
            }
        });
    }

    public void setFocusInTextField() {
        textField.requestFocus();
    }

    /**
     * Composes the field's inline CSS from the font size, family, color, background color and
     * corner radius properties.
     */
    private String getTextFieldBaseStyle() {
        return " -fx-control-inner-background: " + backgroundColor.get() + ";" +
                "    -fx-font-family: " + textFontFamily.get() + ";" +
                "    -fx-font-size: " + textFontSize.get() + "px ;" +
                "    -fx-text-fill: " + textFontColor.get() + ";" +
                "   -fx-text-box-border: transparent;" +
                "    -fx-border-radius: " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + ";" +
                "    -fx-background-radius: " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + ";" +
                "    -fx-padding: 0;" +
                "-fx-background-insets: 0;" +
                "-fx-background-color: transparent, " + backgroundColor.get() + ", transparent, " + backgroundColor.get() + ";" +
                "-fx-prompt-text-fill: #989898;";

    }

    /**
     * Shares the background color and radius with the field style so the box and the field draw
     * the same fill and corners.
     */
    private String getSearchHBoxStyle() {
        return " -fx-control-inner-background: " + backgroundColor.get() + ";" +
                "    -fx-padding: 0;" +
                "-fx-background-insets: 0;" +
                "    -fx-border-radius: " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + ";" +
                "    -fx-background-radius: " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + " " + cornerRadius.get() + ";" +
                "-fx-background-color: transparent, " + backgroundColor.get() + ", transparent, " + backgroundColor.get() + ";";
    }

    public TextFieldWithSearch() {
        super();
        // Setting min and max to the same value holds the box at exactly that height, e.g. 30
        // keeps it 30 tall whatever its content prefers.
        textHeight.addListener((observable, oldValue, newValue) -> {
            setMinHeight(newValue.doubleValue());
            setMaxHeight(newValue.doubleValue());
        });

        textWidth.addListener((observable, oldValue, newValue) -> {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        });

        // Top and bottom margins are always 5; each listener reads the opposite side from its
        // property, so left 5 and right 0 give Insets(5, 0, 5, 5).
        textMarginLeft.addListener((observable, oldValue, newValue) -> HBox.setMargin(textField, new Insets(5, getTextMarginRight(), 5, newValue.intValue())));
        textMarginRight.addListener((observable, oldValue, newValue) -> HBox.setMargin(textField, new Insets(5, newValue.intValue(), 5, getTextMarginLeft())));

        // Font changes restyle only the field; the box style does not contain font settings.
        textFontSize.addListener((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));
        textFontFamily.addListener((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));
        textFontColor.addListener((observable, oldValue, newValue) -> textField.setStyle(getTextFieldBaseStyle()));


        backgroundColor.addListener((observable, oldValue, newValue) -> {
            setStyle(getSearchHBoxStyle());
            textField.setStyle(getTextFieldBaseStyle());
        });

        // Both the container and the field are restyled, because both styles embed the radius.
        cornerRadius.addListener((observable, oldValue, newValue) -> {
            setStyle(getSearchHBoxStyle());
            textField.setStyle(getTextFieldBaseStyle());
        });

        // The new value is passed straight to getString as a key, without the '#' stripping or the
        // missing-key fallback that setText uses.
        promptText.addListener((observable, oldValue, newValue) -> {
            textField.setPromptText(ClientSingleton.getInstance().getString(newValue));
        });


        // Only a change to true does anything: it inserts the default search icon.
        withSearch.addListener((observable, oldValue, newValue) -> {
            if (newValue == true) {
                addSearchImage();
            }
        });

        isEditable.addListener((observable, oldValue, newValue) -> {
            textField.setEditable(newValue);
            if (newValue == false && isClearWhenNotEditable.get()) {
                textField.setText("");
            }
        });

        setAlignment(Pos.CENTER_LEFT);

        // The listeners are already registered here, but only setTextMarginLeft(5) differs from
        // its default of 0. It is therefore the one call that fires a listener, setting the margin
        // to Insets(5, 0, 5, 5).
        initComponent();
        // Lets the field take all horizontal space left over after the optional icon.
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(textField);
        // Applied explicitly because the equal-value setters in initComponent fired no style
        // listener.
        setStyle(getSearchHBoxStyle());
        textField.setStyle(getTextFieldBaseStyle());
        // The height is pinned here too, because setTextHeight(30) repeats the default.
        setMinHeight(getTextHeight());
        setMaxHeight(getTextHeight());
        // drop non-content changes (e.g. selection) while the field is not focused
        TextFormatter<String> textFormatter = new TextFormatter<>(change -> {
            if (!textField.isFocused() && !change.isContentChange()) {
                return null;
            }
            return change;
        });
        textField.setTextFormatter(textFormatter);
        // Already the default, so no listener runs; the flag simply stays true.
        isClearWhenNotEditable.set(true);
    }

    private void addSearchImage() {
        addSearchImage("search/searchbar_search.png");
    }

    /**
     * Puts the icon at index 0, ahead of the field, with a 10 px left margin. Setting
     * textMarginLeft to 2 moves the text closer to the icon; from the default of 5 this fires the
     * margin listener and gives Insets(5, right, 5, 2).
     */
    public void addSearchImage(String imagePath) {
        MyImageView myImageView = new MyImageView(14,14);
        myImageView.setImage(imagePath);
        HBox.setMargin(myImageView, new Insets(0, 0, 0, 10));
        getChildren().add(0, myImageView);
        textMarginLeft.set(2);
    }

    /**
     * The font family is not set here and keeps its field default; the other values repeat the
     * field defaults except the left margin.
     */
    private void initComponent() {
        setTextFontSize(14);
        setTextFontColor("#656a7c");
        setBackgroundColor("#f1f2f5");
        setTextHeight(30);
        setCornerRadius(Constants.SEARCH_TEXT_FIELD_RADIUS);
        setWithSearch(false);
        setIsEditable(true);
        setTextMarginLeft(5);
    }

    /**
     * Listens on the inner field's text, so it also fires for the deferred updates made by setText
     * and insertText.
     */
    public void addListener(ChangeListener<? super String> changeListener) {
        textField.textProperty().addListener(changeListener);
    }

    private void setSize() {
        setMinHeight(textWidth.doubleValue());
        setMaxHeight(textHeight.doubleValue());
    }

    /**
     * Returns the inner field's own property, so binding to it reads or drives the displayed text
     * directly.
     */
    public StringProperty getTextProperty() {
        return textField.textProperty();
    }

    public boolean isIsEditable() {
        return isEditable.get();
    }

    public SimpleBooleanProperty isEditableProperty() {
        return isEditable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable.set(isEditable);
    }

    public int getTextWidth() {
        return textWidth.get();
    }

    public SimpleIntegerProperty textWidthProperty() {
        return textWidth;
    }

    /**
     * Through the width listener, this pins both the min and max width of the box to this value.
     */
    public void setTextWidth(int textWidth) {
        this.textWidth.set(textWidth);
    }

    public boolean isWithSearch() {
        return withSearch.get();
    }

    public SimpleBooleanProperty withSearchProperty() {
        return withSearch;
    }

    public void setWithSearch(boolean withSearch) {
        this.withSearch.set(withSearch);
    }

    public int getTextHeight() {
        return textHeight.get();
    }

    public SimpleIntegerProperty textHeightProperty() {
        return textHeight;
    }

    /**
     * Through the height listener, this pins both the min and max height of the box to this value.
     */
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
     * Stored as a resource key; the listener shows the looked-up string, not this value.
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

    public  SimpleStringProperty textFontColorProperty() {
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

    /**
     * Affects only a later switch to non-editable; text already in the field is left alone.
     */
    public void setIsClearWhenNotEditable(boolean isClearWhenNotEditable) {
        this.isClearWhenNotEditable.set(isClearWhenNotEditable);
    }

    /**
     * Binds the field's min height to the box's min height plus 10 (30 becomes 40) and its
     * preferred width to the box width. Once bound, these two properties cannot be set directly.
     */
    public void setTextPadding() {
        textField.minHeightProperty().bind(minHeightProperty().add(10));
        textField.prefWidthProperty().bind(widthProperty());
        textField.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Replaces the constructor's formatter, so the rule that drops non-content changes while
     * unfocused no longer applies; it also centers the text.
     */
    public void setTextFormatter(TextFormatter<String> textFormatter) {
        textField.setTextFormatter(textFormatter);
        textField.setAlignment(Pos.CENTER);
    }

}
