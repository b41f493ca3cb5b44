/*
 * Builds one data row: an optional combo box, an underlined text field and an optional remove
 * button that detaches the row from its parent pane. The constructor creates the text field and
 * its box, and a subclass calls initComponents afterwards to place them, with the combo box, into
 * a container added to this pane. Styling properties rebuild the field's inline CSS through
 * listeners registered in setDefaultFont. Combo box selections store a code as the text field's
 * id, which getKey returns.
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.RemoveImageButton;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.views.profiles.utils.DetailValue;

public class EditDataPaneBase extends Pane implements IMenuActionListener {

    /**
     * These start values are replaced in setDefaultFont; font size starts at 12 but is set to 13
     * before its listener is attached.
     */
    private final SimpleIntegerProperty labelFontSize = new SimpleIntegerProperty(12, "labelFontSize");
    private final SimpleStringProperty labelFontFamily = new SimpleStringProperty(Constants.DEFAULT_FONT_FAMILY, "labelFontFamily");
    private final SimpleStringProperty labelFontColor = new SimpleStringProperty("gray", "labelFontColor");
    private final SimpleStringProperty underlineColor = new SimpleStringProperty("#dce0ec", "underlineColor");
    /**
     * A listener added in setDefaultFont copies this value to the text field's editability.
     */
    private final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true, "isEditable");
    private final SimpleBooleanProperty withRemoveButton = new SimpleBooleanProperty(true, "withRemoveButton");

    private final HBox textBox;
    private final Pane parentPane;
    private final HBox hBoxImage;
    /**
     * Decides whether initComponents builds the combo box; when it is false, myComboBox stays null
     * and every combo box setter below does nothing.
     */
    private final boolean withCheckMenu;
    private final TextField textField;
    private MyComboBox myComboBox;

    /**
     * Held in fields and attached once in setDefaultFont; any change rebuilds the whole style
     * string.
     */
    private final ChangeListener<Number> fontSizeListener = (ob, o, n) -> setTextFieldStyle();
    private final ChangeListener<String> fontFamilyListener = (ob, o, n) -> setTextFieldStyle();
    private final ChangeListener<String> fontColorListener = (ob, o, n) -> setTextFieldStyle();
    private final ChangeListener<String> underlineColorListener = (ob, o, n) -> setTextFieldStyle();
    /**
     * Toggling withRemoveButton rebuilds hBoxImage, adding or clearing the remove button.
     */
    private final ChangeListener<Boolean> withRemoveButtonListener = (ob, o, n) -> addRemoveButton();

    public void setTextToEditField(String text) {
        textField.setText(text);
    }

    public void setPromptColorToEditField(String color) {
        // Sets the typed text colour through -fx-text-inner-color. It replaces the whole inline
        // style, so the font and underline from setTextFieldStyle are gone until a styling
        // property changes again.
        textField.setStyle("-fx-text-inner-color:" + color + ";");
    }

    public void setPromptToEditField(String text) {
        textField.setPromptText(text);
    }

    public void setFocusToEditField() {
        textField.requestFocus();
    }

    public String getText() {
        return textField.getText();
    }

    /**
     * The row's key is stored as the text field's id, set by setSelectedValue or actionPerformed.
     */
    public String getKey() {
        return textField.getId();
    }

    public EditDataPaneBase(boolean withCheckMenu, Pane parentPane) {
        this.parentPane = parentPane;
        this.withCheckMenu = withCheckMenu;

        setMinHeight(30);
        // Runs before textField exists, so the values set there fire no listener; the style is
        // applied further down in this constructor.
        setDefaultFont();

        //textField box
        textBox = new HBox();
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.setMinHeight(30);
        textBox.setAlignment(Pos.CENTER);

        textField = new TextField("");

        // The focus listeners here only write to the log.
        textField.focusTraversableProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "TRAVERSAL FOCUS newValue=" + newValue);
        });

        textField.setFocusTraversable(true);
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "FOCUS newValue=" + newValue);
        });

        // A press forces focus onto the field and is consumed, so it does not bubble to parent
        // handlers.
        textField.setOnMousePressed((MouseEvent event) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "MOUSEPRESSED isEditable.addListener=" + textField.getScene() + " " + textField.getBoundsInLocal());
            textField.requestFocus();
            event.consume();

        });

        // Width chain: this pane's width drives textBox, which gives the text field its width
        // minus 10 pixels.
        textBox.prefWidthProperty().bind(widthProperty());
        textField.prefWidthProperty().bind(textBox.widthProperty().subtract(10));

        // First style application, now that textField exists.
        setTextFieldStyle();

        hBoxImage = new HBox();
        // A zero minimum size lets the image box take no space while it is empty; addRemoveButton
        // raises it to 30.
        hBoxImage.setMinWidth(0);
        hBoxImage.setMinHeight(0);

        textBox.getChildren().addAll(textField, hBoxImage);

    }

    public void setComboBoxLabelRounded(boolean mode) {
        if (myComboBox != null) {
            myComboBox.setRoundedCorners(mode);
        }
    }

    public void setComboBoxLabelBackgroundColor(String color) {
        if (myComboBox != null) {
            myComboBox.setBackgroundColor(color);
        }
    }

    public void setComboBoxLabelForegroundColor(String color) {
        if (myComboBox != null) {
            myComboBox.setLabelForegroundColor(color);
        }
    }

    public void setComboBoxLabelStyle(String style) {
        if (myComboBox != null) {
            myComboBox.setLabelStyle(style);
        }
    }

    public void setComboBoxLabelFont(Font font) {
        if (myComboBox != null) {
            myComboBox.setLabelFont(font);
        }
    }

    public void setRemoveComboBoxArrow() {
        if (myComboBox != null) {
            myComboBox.setRemoveComboBoxArrowArrow();
        }
    }

    public void setComboBoxLabelAlignment(Pos position) {
        if (myComboBox != null) {
            myComboBox.setLabelAlignment(position);
        }
    }

    public void setComboBoxArrowRightMargin(int margin) {
        if (myComboBox != null) {
            myComboBox.setArrowRightMargin(margin);
        }
    }

    public void setComboBoxArrowLeftMargin(int margin) {
        if (myComboBox != null) {
            myComboBox.setArrowLeftMargin(margin);
        }
    }

    /**
     * Call once after construction. It builds the combo box when withCheckMenu is set, adds the
     * remove button, then adds textBox to boxPane and boxPane to this pane.
     */
    protected void initComponents(Pane boxPane) {
        boxPane.prefWidthProperty().bind(widthProperty());
        // These constraints on this pane take effect only when its parent is an HBox.
        HBox.setHgrow(this, Priority.ALWAYS);
        HBox.setMargin(this, new Insets(5, 0, 5, 0));

        if (withCheckMenu) {
            myComboBox = MyComboBox.getInstance().setArrowPosition(Pos.CENTER_RIGHT).
                    setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)).
                    build();

            // The combo box is kept 50 pixels narrower than this pane.
            myComboBox.prefWidthProperty().bind(widthProperty().subtract(50));
            boxPane.getChildren().add(myComboBox);
        }

        // hBoxImage already sits inside textBox, so the button appears at the end of the text row.
        addRemoveButton();

        boxPane.getChildren().add(textBox);
        getChildren().add(boxPane);

    }

    public void setInputNumbersFilter() {
        // lets only digits, '#' and '*' through
        textField.addEventFilter(KeyEvent.KEY_TYPED, (KeyEvent keyEvent) -> {
            // Only the last character of the typed string is checked; '5' passes, while 'a' is
            // consumed and never reaches the field.
            char[] ar = keyEvent.getCharacter().toCharArray();
            char ch = ar[keyEvent.getCharacter().toCharArray().length - 1];
            if (!(ch >= '0' && ch <= '9' || ch == '#' || ch == '*')) {
                keyEvent.consume();
            }
        });
    }

    /**
     * Clears and rebuilds the image box whenever withRemoveButton changes. Clicking the button
     * removes this row from parentPane, and does nothing when parentPane is null.
     */
    private void addRemoveButton() {
        hBoxImage.getChildren().clear();
        if (isWithRemoveButton()) {
            hBoxImage.setMinWidth(30);
            hBoxImage.setMinHeight(30);
            hBoxImage.setAlignment(Pos.CENTER);

            RemoveImageButton imageView = new RemoveImageButton();
            imageView.addMouseEventHandler((MouseEvent event) -> {
                if (parentPane != null) {
                    parentPane.getChildren().remove(this);
                }
            });

            hBoxImage.getChildren().add(imageView);
        }
    }

    /**
     * Defaults are set before the listeners are attached, so these assignments trigger no style
     * rebuild or log.
     */
    protected void setDefaultFont() {
        labelFontSize.set(13);
        labelFontFamily.set(Constants.DEFAULT_FONT_FAMILY);
        labelFontColor.set("#656a7c");
        underlineColor.set("#dce0ec");
        isEditable.set(true);

        labelFontSize.addListener(fontSizeListener);
        labelFontFamily.addListener(fontFamilyListener);
        labelFontColor.addListener(fontColorListener);
        underlineColor.addListener(underlineColorListener);
        withRemoveButton.addListener(withRemoveButtonListener);

        // Making the row read-only also clears its text, so an EditDataPane built with isEditable
        // false ends up with an empty field.
        isEditable.addListener((observable, oldValue, newValue) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "ISEDITABLE isEditable.addListener=" + newValue);
            textField.setEditable(newValue);
            if (!newValue) {
                textField.setText("");
            }
        });
    }

    private void setTextFieldStyle() {
        if (textField == null) {
            return;
        }

        // Inline CSS draws only a bottom border, as an underline over a transparent background; a
        // size of 13 gives "-fx-font-size: 13px".
        String style = "    -fx-text-fill:" + labelFontColor.get() + ";\n"
                + "    -fx-font-size: " + labelFontSize.get() + "px;\n"
                + "-fx-font-family: " + labelFontFamily.get() + ";\n"
                + "    -fx-line-height: 1;\n"
                + "    -fx-border-color: " + underlineColor.get() + ";\n"
                + "    -fx-border-insets: 0 0 1 0; \n"
                + "    -fx-border-width: 0 0 1 0; \n"
                + "    -fx-padding: 0.333333em 0 0.333333em 0;-fx-background-color: transparent;\n";

        textField.setStyle(style);

    }

    /**
     * The title selects the combo box item, the label becomes the text and the code becomes the
     * key; without a combo box only the text field changes.
     */
    public void setSelectedValue(String title, String label, String code) {
        textField.setId(code);
        textField.setText(label);
        if (myComboBox != null) {
            myComboBox.setSelectedItem(title);
        }
    }

    public void addItemsList(List<?> items) {
        if (myComboBox != null) {
            // This row is passed as the IMenuActionListener for the items.
            myComboBox.addItemsList(items, this, false);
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

    @Override
    public void actionPerformed(Object item) {
        // Ignored until the combo box has a selection. A DetailValue item stores its code as the
        // key; any other item stores its toString.
        if (myComboBox != null && myComboBox.getSelectedItem() != null) {
            if (item instanceof DetailValue) {
                textField.setId(((DetailValue) item).getCode());
            } else {
                textField.setId(item.toString());
            }

        }
    }

    /**
     * Closing the drop-down needs no action here.
     */
    @Override
    public void dropDownHided() {

    }

}
