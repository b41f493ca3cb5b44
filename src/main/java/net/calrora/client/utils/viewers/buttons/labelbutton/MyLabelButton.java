/*
 * A rounded button made of a pane holding a centred label, driven by JavaFX properties. Each
 * setter writes a property, and a listener registered in the constructor applies the change to the
 * pane and the label. Setting the text looks it up through ClientSingleton.getString and falls
 * back to the raw text if that throws. It then makes the button 100 pixels wider than the text,
 * and that width change in turn pins the pane's minimum and maximum width. The constructors choose
 * between the themed style with a hand cursor and a grey unselected style. onRelease detaches all
 * listeners and nulls the width, height, text and selected properties, so their accessors fail
 * after it.
 */
package net.calrora.client.utils.viewers.buttons.labelbutton;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class MyLabelButton extends StackPane implements IActionOnRelease {

    /**
     * Its listener calls setEnabled, so true gives the themed style and hand cursor and false
     * gives the unselected style.
     */
    private SimpleBooleanProperty selectedBackground = new SimpleBooleanProperty(false);
    private SimpleDoubleProperty buttonWidth = new SimpleDoubleProperty(10, "buttonWidth");
    private SimpleIntegerProperty buttonHeight = new SimpleIntegerProperty(10, "buttonHeight");
    private SimpleStringProperty buttonLabelText = new SimpleStringProperty("","buttonLabelText");

    private final SimpleStringProperty buttonBackground = new SimpleStringProperty("","buttonBackground");
    private final SimpleStringProperty buttonTextFill = new SimpleStringProperty("","buttonTextFill");

    private final Label buttonLabel;

    /**
     * Appended to every full style so that both the border and the background keep
     * Constants.BUTTON_RADIUS corners.
     */
    private final String rounded = "-fx-border-radius: "+ Constants.BUTTON_RADIUS +";-fx-background-radius: "+ Constants.BUTTON_RADIUS +";";
    private String unselectButton ="-fx-background-color: #c2c5d2;-fx-text-fill: #646a7e;"+rounded;

    public void setUnselectButton(String unselectButton) {
        // The rounding is added here, so callers pass only colour rules. The new value shows only
        // the next time the unselected style is applied, for example by setEnabled(false).
        this.unselectButton = unselectButton + rounded;
    }

    /**
     * Setting min and max to the same value pins the pane to exactly that height.
     */
    private ChangeListener<Number> buttonHeightListener = (observable, oldValue, newValue) -> {
        setMinHeight(newValue.doubleValue());
        setMaxHeight(newValue.doubleValue());
    };
    private ChangeListener<Number> buttonWidthListener = (observable, oldValue, newValue) -> {

        // intValue truncates, so 120.7 pins the width at 120.7, while -1 (or -1.5) frees it to
        // grow between 0 and unbounded.
        if(newValue.intValue()!=-1) {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        }else{
            setMinWidth(0);
            setMaxWidth(Double.MAX_VALUE);
        }
    };
    private ChangeListener<String> buttonTextListener = (observable, oldValue, newValue) -> {
        try{
            // If the lookup throws, for example on an unknown key, the catch shows the raw text
            // instead.
            initLabel(ClientSingleton.getInstance().getString(newValue));
        }catch (Exception ex) {
            initLabel(newValue);
        }
    };
    /**
     * This replaces the pane's whole inline style, including the rounding, with the given value.
     */
    private final ChangeListener<String> buttonBackgroundListener = (observable, oldValue, newValue) -> setStyle(newValue);
    private final ChangeListener<String> buttonTextFillListener = (observable, oldValue, newValue) -> setTextFill(newValue);
    /**
     * A change listener fires only on a real change, so setSelectedBackground(false) on a fresh
     * button does not call setEnabled.
     */
    private ChangeListener<Boolean> selectedBackgroundListener = (observable, oldValue, newValue) -> setEnabled(newValue);
    private EventHandler<MouseEvent> actionEvent=null;

    public MyLabelButton() {
        this(false);
    }

    /**
     * False applies the themed style (if the theme defines one) and the hand cursor. True applies
     * the grey unselected style with no cursor handlers.
     */
    public MyLabelButton(boolean withSelectedSelector) {
        this.setAlignment(Pos.CENTER);
        // Lets the button take spare width when its parent is an HBox.
        HBox.setHgrow(this, Priority.ALWAYS);
        buttonHeight.addListener(buttonHeightListener);
        buttonWidth.addListener(buttonWidthListener);
        buttonLabelText.addListener(buttonTextListener);
        buttonBackground.addListener(buttonBackgroundListener);
        buttonTextFill.addListener(buttonTextFillListener);
        selectedBackground.addListener(selectedBackgroundListener);
        buttonLabel = new Label();
        buttonLabel.setAlignment(Pos.CENTER);
        // The label spans the full pane width, so its centred text sits in the middle of the
        // button.
        buttonLabel.prefWidthProperty().bind(widthProperty());
        if (!withSelectedSelector) {
            ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style -> {
                style = "-fx-text-fill:white;-fx-background-color:" + style+";"+rounded;
                buttonLabel.setStyle(style);
                setStyle(style);
            });
            setMouseCursor();
        } else {
            //set custom color
            setStyle(unselectButton);
            buttonLabel.setStyle(unselectButton);

        }
    }

    public void setButtonBackgroundCustom(String color, String textFill) {
        String style = "-fx-text-fill:" + textFill + ";-fx-background-color:" + color+";"+rounded;
        buttonLabel.setStyle(style);
        setStyle(style);
    }

    public void setButtonBorderCustom(String borderColor, String backgroundColor) {
        String style = "-fx-background-color: " + backgroundColor+";"+rounded+";-fx-border-color:" + borderColor + ";";
        // The label's background is inset by 3 pixels, which leaves the pane's border visible
        // around it.
        buttonLabel.setStyle("-fx-background-color: " + backgroundColor+";-fx-background-insets: 3;");
        setStyle(style);
    }

    public MyLabelButton(String labelText, int height) {
        this(labelText, height, false);

    }

    public MyLabelButton(String labelText, int height, boolean withSelectedSelector) {
        // The height is set before the text. The text change then runs initLabel, which sets the
        // width, so all three size listeners fire during construction.
        this(withSelectedSelector);
        buttonHeight.set(height);
        buttonLabelText.set(labelText);
    }

    private void initLabel(String text) {
        buttonLabel.setText(text);
        // The text is measured with a fresh Text node's font, not the label's. For example, text
        // 60 pixels wide gives buttonWidth 160, so min and max width both become 160.
        double width = new Text(text).getLayoutBounds().getWidth();
        buttonWidth.set(width+100);
        // Clearing keeps a single child on repeated text changes, but it also removes a badge
        // added by addNumber.
        this.getChildren().clear();
        this.getChildren().add(buttonLabel);
    }

    private void setTextFill(String color) {
        buttonLabel.setTextFill(Color.web(color));
        // Each call appends to the label's style, and the latest text-fill declaration takes
        // effect.
        buttonLabel.setStyle(buttonLabel.getStyle() + ";-fx-text-fill:" + color + ";");
    }

    /**
     * The handler is added rather than replaced, and only the most recent one is kept for
     * onRelease to remove.
     */
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        actionEvent = event;
        this.addEventHandler(MouseEvent.MOUSE_PRESSED, actionEvent);
    }

    public void setMouseCursor() {

        // The event source is this pane, so the cursor changes while the pointer is over the
        // button.
        setOnMouseExited(event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT));
        setOnMouseEntered(event -> ((Node) event.getSource()).setCursor(Cursor.HAND));
    }

    public double getButtonWidth() {
        return buttonWidth.get();
    }

    public SimpleDoubleProperty buttonWidthProperty() {
        return buttonWidth;
    }

    /**
     * Passing -1 removes the fixed width, as handled by the width listener.
     */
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

    public String getButtonLabelText() {
        return buttonLabelText.get();
    }

    public SimpleStringProperty buttonLabelTextProperty() {
        return buttonLabelText;
    }

    public void setButtonLabelText(String buttonLabelText) {
        this.buttonLabelText.set(buttonLabelText);
    }

    public void setButtonBackground(String background) {
        this.buttonBackground.set(background);
    }

    public void setButtonTextFill(String buttonTextFill) {
        this.buttonTextFill.set(buttonTextFill);
    }

    public void setSelectedBackground(boolean selectedBackground) {
        this.selectedBackground.set(selectedBackground);

    }

    /**
     * A direct call changes only the look and cursor; it does not update selectedBackground, so
     * isEnabled can disagree with what is shown.
     */
    public void setEnabled(boolean newValue) {
        if (newValue) {
            ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style -> {
                style = "-fx-text-fill:white;-fx-background-color:" + style+";"+rounded;
                buttonLabel.setStyle(style);
                setStyle(style);
            });
            setMouseCursor();
        } else {
            setStyle(unselectButton);
            buttonLabel.setStyle(unselectButton);
            // Only the look and cursor change here; a handler from addMouseEventHandler still
            // receives presses.
            removeMouseListeners();
        }
    }

    public boolean isSelectedBackground() {
        return selectedBackground.get();
    }


    @Override
    public void onRelease() {
        // Listeners are detached before the properties are nulled. The background and text-fill
        // properties are final, so they keep existing after release.
        buttonHeight.removeListener(buttonHeightListener);
        buttonWidth.removeListener(buttonWidthListener);
        buttonLabelText.removeListener(buttonTextListener);
        buttonBackground.removeListener(buttonBackgroundListener);
        buttonTextFill.removeListener(buttonTextFillListener);
        selectedBackground.removeListener(selectedBackgroundListener);

        buttonHeight = null;
        buttonWidth = null;
        buttonLabelText = null;
        selectedBackground = null;
        selectedBackgroundListener = null;
        buttonHeightListener = null;
        buttonWidthListener = null;
        buttonTextListener = null;
        removeMouseListeners();
        if (actionEvent != null) {
            removeEventHandler(MouseEvent.MOUSE_PRESSED, actionEvent);
        }
    }

    public void removeMouseListeners(){
        setOnMouseExited(null);
        setOnMouseEntered(null);
    }

    public boolean isEnabled() {
        // This reads the same property as isSelectedBackground.
        return selectedBackground.get();
    }

    /**
     * Adds a 30-pixel number badge with rounded left corners. It is stacked on top of the
     * full-width label and aligned to the left edge.
     */
    public void addNumber(int number) {
        this.setAlignment(Pos.CENTER_LEFT);
        HBox hBox = new HBox();
        hBox.prefHeightProperty().bind(heightProperty());
        Label numberLabel = new Label(String.valueOf(number));
        numberLabel.setAlignment(Pos.CENTER);
        numberLabel.prefHeightProperty().bind(heightProperty());
        // The binding tracks the box's minimum width, which is set to 30 just below, so the number
        // label is at least 25 wide.
        numberLabel.minWidthProperty().bind(hBox.minWidthProperty().subtract(5));
        hBox.setMinWidth(30);
        hBox.setMaxWidth(30);
        hBox.setPrefWidth(30);
        ClientSingleton.getInstance().getStyle(Constants.PROFILES_PANE_BACKGROUND).ifPresent(style -> {
            style = "-fx-text-fill:white;-fx-background-color:" + style + ";-fx-border-radius: 12 0 0 12;-fx-background-radius: 12 0 0 12; padding: 0 3 3 0";
            hBox.setStyle(style);

        });
        ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style -> {
            style = "-fx-text-fill:white;-fx-background-color:" + style + ";-fx-border-radius: 12 0 0 12;-fx-background-radius: 12 0 0 12;";
            numberLabel.setStyle(style);
        });
        hBox.getChildren().add(numberLabel);
        // The badge is added after the label, so it is drawn over it. A later text change clears
        // it through initLabel.
        this.getChildren().add(hBox);
    }

}
