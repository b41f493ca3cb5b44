/*
 * A horizontal edit row for profile data: a styled text field with an optional remove button,
 * optionally preceded by a context-menu combo box whose picks set the row's key. The constructor
 * builds the text box and wires style properties so that any change to font size, family, colour
 * or underline colour rebuilds the field's inline CSS. A subclass must then call initComponents
 * with a container pane, which adds the combo box, the remove button and the text box. The field's
 * id holds the value key: setSelectedValue and actionPerformed write it, and getKey reads it.
 */
package net.calrora.client.views.profiles.profileedit;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.RemoveImageButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.combobox.MyContextComboBox;
import net.calrora.client.views.profiles.utils.DetailValue;

public class EditDataPaneBaseWithContextMenu extends HBox implements IContextMenuActionListener {
    /**
     * Holds the typed value; its id also serves as the key returned by getKey.
     */
    private final TextField textField;
    /**
     * These defaults are replaced during setup: setDefaultFont sets 13, then initComponents sets
     * 12.
     */
    private final SimpleIntegerProperty labelFontSize = new SimpleIntegerProperty(12, "labelFontSize"); // Default font size
    /**
     * Drives the minimum height of this row and textBox through the listener added in the
     * constructor, and the remove button box's width.
     */
    private final SimpleIntegerProperty labelMinHeight = new SimpleIntegerProperty(30, "labelMinHeight"); // Default minimum height
    private final SimpleStringProperty labelFontFamily = new SimpleStringProperty("Roboto", "labelFontFamily"); // Default font family
    private final SimpleStringProperty labelFontColor = new SimpleStringProperty("gray", "labelFontColor"); // Default font color
    private final SimpleStringProperty underlineColor = new SimpleStringProperty("#dce0ec", "underlineColor"); // Default underline color
    /**
     * Setting this false makes the field read-only and also clears its text, through the listener
     * in setDefaultFont.
     */
    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true,"isEditable");
    private final SimpleBooleanProperty withRemoveButton = new SimpleBooleanProperty(true,"withRemoveButton");
    private final HBox textBox;
    /**
     * May be null, in which case clicking the remove button does nothing.
     */
    private final Pane parentPane;
    /**
     * Holds the remove button; its zero minimum size lets it take no room while empty.
     */
    private final HBox hBoxImage;
    private final boolean withCheckMenu;
    /**
     * Stays null unless withCheckMenu is true and initComponents has run; the two menu-label
     * setters call it without a null check.
     */
    private MyContextComboBox myComboBox;

    public void setText(String text) {
        textField.setText(text);
    }

    public String getText() { return textField.getText(); }

    /**
     * Returns the id set by setSelectedValue or actionPerformed, not the visible text.
     */
    public String getKey() {
        return textField.getId();
    }

    public void setTextField(String text){
        textField.setText(text);
    }

    // Listener for the font size property to update the style of the textField
    private final ChangeListener<Number> fontSizeListener = (obs, oldVal, newVal) -> setTextFieldStyle();

    // Listener for the font family property to update the style of the textField
    private final ChangeListener<String> fontFamilyListener = (obs, oldVal, newVal) -> setTextFieldStyle();

    // Listener for the font color property to update the style of the textField
    private final ChangeListener<String> fontColorListener = (obs, oldVal, newVal) -> setTextFieldStyle();
    /**
     * Each style listener rebuilds the whole style string, so the order of property changes does
     * not matter.
     */
    private final ChangeListener<String> underlineColorListener = (obs, oldVal, newVal) -> setTextFieldStyle();

    /**
     * Turning the flag off clears the button box; turning it on adds a button.
     */
    private final ChangeListener<Boolean> withRemoveButtonListener = (obs, oldVal, newVal) -> addRemoveButton();

    public EditDataPaneBaseWithContextMenu(boolean withCheckMenu, Pane parentPane) {
        this.parentPane = parentPane;
        this.withCheckMenu = withCheckMenu;


        // Set the minimum height of the HBox
        this.setMinHeight(getLabelMinHeight());
        // Apply default font settings
        setDefaultFont();

        textBox = new HBox();
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.setMinHeight(getLabelMinHeight());
        textBox.setAlignment(Pos.CENTER);

        // Create and configure the textField with dynamic style settings
        textField = new TextField();
        textBox.prefWidthProperty().bind(this.widthProperty());
        // The field is 10 pixels narrower than textBox, leaving room beside the button box.
        textField.prefWidthProperty().bind(textBox.widthProperty().subtract(10));
        // First explicit style application; the listeners only fire on later property changes.
        setTextFieldStyle();

        // Create an HBox to hold an image view for cross icon
        hBoxImage = new HBox();
        hBoxImage.setMinWidth(0);
        hBoxImage.setMinHeight(0);
        textBox.getChildren().addAll(textField, hBoxImage);

        // Keeps this row and textBox at the same minimum height whenever labelMinHeight changes.
        labelMinHeight.addListener((obs, oldVal, newVal) -> {
            this.setMinHeight(newVal.intValue());
            this.textBox.setMinHeight(newVal.intValue());
        });
    }

    /**
     * Changes editability without touching isEditable, so the text is kept; turning editing off
     * also drops the remove button, and turning it on does not add it back.
     */
    public void setTextFieldEditable(boolean mode) {
        if (myComboBox != null) {
            myComboBox.setEditable(mode);
        }
        this.textField.setEditable(mode);
        if (!mode) {
            hBoxImage.getChildren().clear();
        }
    }

    /**
     * Needs myComboBox to exist, so only valid when built with withCheckMenu and after
     * initComponents.
     */
    public void  setMenuLabelRounded(boolean mode) {
        myComboBox.setRoundedCorners(mode);
    }

    public void setMenuLabelBackgroundColor(String color) {
        myComboBox.setBackgroundColor(color);
    }

    /**
     * Meant to run once from a subclass constructor after super; boxPane gets the combo box (if
     * any) before textBox, and becomes this row's child.
     */
    protected void initComponents(Pane boxPane) {
        // Set width binding and layout
        boxPane.prefWidthProperty().bind(this.widthProperty());
        HBox.setHgrow(this, Priority.ALWAYS);
        HBox.setMargin(this, new Insets(5, 0, 5, 0));

        // Overrides setDefaultFont's colour with the theme's cell text colour; each call fires a
        // listener and rebuilds the style.
        setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        setLabelFontSize(12);
        if (withCheckMenu) {
            myComboBox = MyContextComboBox.getInstance().setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)).build();
            HBox.setMargin(myComboBox, new Insets(0, 5, 0, 0));
            // The combo box takes the row width minus 50, so a 300-pixel row gives it 250.
            myComboBox.prefWidthProperty().bind(this.widthProperty().subtract(50));

            boxPane.getChildren().add(myComboBox);
        }
        // Applies withRemoveButton's current value; later changes arrive through its listener.
        addRemoveButton();
        boxPane.getChildren().add(textBox);
        this.getChildren().add(boxPane);
    }

    /**
     * Consumes any typed event whose last character is not a digit, '#' or '*', so '5' and '#'
     * reach the field while 'a' or '-' do not; each call adds another filter.
     */
    public void setInputNumbersFilter(){
        this.textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            char[] ar = event.getCharacter().toCharArray();
            char ch = ar[event.getCharacter().toCharArray().length-1];
            if (!(ch >= '0' && ch <= '9')) {
                if(ch != '#' && ch != '*') {
                    event.consume();
                }
            }
        });
    }

    private void addRemoveButton(){
        if(isWithRemoveButton()) {
            // The box is labelMinHeight wide (30 by default) and as tall as this row's minimum
            // height.
            hBoxImage.setMinWidth(this.getLabelMinHeight());
            hBoxImage.setMinHeight(this.getMinHeight());
            hBoxImage.setAlignment(Pos.CENTER);
            RemoveImageButton imageView = new RemoveImageButton();
            imageView.addMouseEventHandler(mouseEvent -> {
                // Removes this whole row from the parent pane given at construction.
                if (parentPane != null) {
                    parentPane.getChildren().remove(this);
                }
            });
            hBoxImage.getChildren().add(imageView);
        } else {
            hBoxImage.getChildren().clear();
        }
    }

    /**
     * Values are set before the listeners are added, so these assignments trigger no style
     * rebuilds; because it is called from the constructor, a subclass override changes what
     * construction applies.
     */
    protected void setDefaultFont() {
        this.labelFontSize.set(13);
        this.labelFontFamily.set("Roboto");
        this.labelFontColor.set("#656a7c");
        this.underlineColor.set("#dce0ec");
        isEditable.set(true);

        // Register listeners to respond to property changes
        this.labelFontSize.addListener(fontSizeListener);
        this.labelFontFamily.addListener(fontFamilyListener);
        this.labelFontColor.addListener(fontColorListener);
        this.underlineColor.addListener(underlineColorListener);
        this.withRemoveButton.addListener(withRemoveButtonListener);

        // Turning editing off also clears the text, unlike setTextFieldEditable.
        isEditable.addListener((obs, oldVal, newVal)->{
            textField.setEditable(newVal);
            if (!newVal){
                textField.setText("");
            }
        });
    }


    private void setTextFieldStyle() {
        // Returns early if called before the text field exists.
        if(textField == null) return;
        // Compose the CSS style string based on the current property values
        String style = "-fx-text-fill:" + labelFontColor.get() + ";\n" +
                "-fx-font-size: " + labelFontSize.get() + Theme.getFontResolution() + ";\n" +
                "-fx-font-family: " + labelFontFamily.get() + ";\n" +
                "-fx-line-height: 1.19;\n" +
                "-fx-border-color: "+underlineColor.get()+";\n" +
                "-fx-border-insets: 0 0 1 0; \n" +
                "-fx-border-width: 0 0 1 0; \n" +
                "-fx-padding: 0.333333em 0 0.333333em 0;"+
                "-fx-background-color: transparent;\n";

        textField.setStyle(style);
        // Apply the style to the textField
    }

    /**
     * The id takes the DetailValue's code while the combo box is selected by its key, so the two
     * can differ.
     */
    public void setSelectedValue(DetailValue detailValue, String label) {
        this.textField.setId(detailValue.getCode());
        this.textField.setText(label);
        if (myComboBox != null) {
            myComboBox.setSelectedItem(detailValue.getKey());
        }
    }

    /**
     * Registers this row as the menu's action listener, so picks arrive in actionPerformed.
     */
    public void addItemsList(List<?> items) {
        if (myComboBox != null) {
            myComboBox.addItemsListToMenu(items, this);
        }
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

    public String getUnderlineColor() {
        return underlineColor.get();
    }

    public SimpleStringProperty underlineColorProperty() {
        return underlineColor;
    }

    public void setUnderlineColor(String underlineColor) {
        this.underlineColor.set(underlineColor);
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

    public boolean isWithRemoveButton() {
        return withRemoveButton.get();
    }

    public SimpleBooleanProperty withRemoveButtonProperty() {
        return withRemoveButton;
    }

    public void setWithRemoveButton(boolean withRemoveButton) {
        this.withRemoveButton.set(withRemoveButton);
    }

    public void setLabelFontColor(String labelFontColor) {
        this.labelFontColor.set(labelFontColor);
    }

    /**
     * Runs when a menu item is picked; updates the key only while the combo box reports a
     * selection. A DetailValue supplies its code, anything else its toString, and the visible text
     * stays unchanged.
     */
    @Override
    public void actionPerformed(Object title, int index) {
        if (myComboBox != null && myComboBox.getSelectedItem() != null) {
            if (title instanceof DetailValue) {
                DetailValue detailValue = (DetailValue) title;
                this.textField.setId(detailValue.getCode());
            } else {
                this.textField.setId(title.toString());
            }
        }
    }

    public int getLabelMinHeight() {
        return labelMinHeight.get();
    }

    public SimpleIntegerProperty labelMinHeightProperty() {
        return labelMinHeight;
    }

    public void setLabelMinHeight(int labelMinHeight) {
        this.labelMinHeight.set(labelMinHeight);
    }

    /**
     * Replaces the whole inline style; the next change to any styling property rebuilds the style
     * and overwrites this one.
     */
    public void setLabelStyle(String styleValue) {
        textField.setStyle(styleValue);
    }
}
