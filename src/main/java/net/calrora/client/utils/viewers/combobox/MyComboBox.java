/*
 * A drop-down selector made of a StackPane with a text label, an optional state pane and a
 * down-arrow image, backed by a MyContextMenu popup that holds the items. Callers set size, arrow
 * side, colours, corners and state pane through the chained setters, then call build(), which
 * sizes the box, creates the child nodes once and computes the style strings. Pressing the pane or
 * the arrow toggles the popup, opening it after a 100 ms delay on the GUI thread. The popup has
 * this object as its action listener, and actionPerformed copies the chosen item's text into the
 * label. onRelease detaches the mouse handlers.
 */
package net.calrora.client.utils.viewers.combobox;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;

public class MyComboBox extends HBox implements IMenuActionListener, IActionOnRelease {

    /**
     * Only CENTER_LEFT keeps the arrow on the left; any other value puts it on the right.
     */
    private Pos arrowPosition = Pos.CENTER_LEFT;
    /**
     * Replaced in the constructor by the theme's tabs-search background whenever that style is
     * present.
     */
    private String backgroundColor = "transparent";
    private Pane component;
    private ImageView comboBoxArrow;
    private boolean isRoundedCorners = true;
    /**
     * Applied only by build(), so width and height must be set before it; height also becomes the
     * max height.
     */
    private int width = 40;
    private int height = 25;
    private ImageView imageView;
    private StackPane stackPane;

    /**
     * When false before build, no mouse handlers or arrow are attached, and presses never open the
     * popup.
     */
    private boolean isShowEnabled = true;
    private MyContextMenu myContextMenu;
    private Label checkMenuLabel;
    /**
     * Rebuilt by setMenuStyle from the background colour and corner flag; both stay empty until it
     * first runs.
     */
    private String NOT_FOCUSED_STYLE = "";
    private String FOCUSED_STYLE = "";

    public boolean isRoundedCorners() {
        return isRoundedCorners;
    }

    public MyComboBox setShowEnabled(boolean showEnabled) {
        isShowEnabled = showEnabled;
        return this;
    }

    /**
     * Shared by the stack pane and the arrow image; not final because onRelease sets it to null.
     */
    private EventHandler<MouseEvent> mouseEventHandler = event -> {
        // A press on the arrow also bubbles up to the stack pane, which runs this same handler, so
        // the arrow's copy returns early to keep the popup from toggling twice per click.
        if (event.getSource() == imageView && imageView.getParent() == stackPane)
            return;
        if (myContextMenu.isShowing())
            myContextMenu.hide();
        else if (isShowEnabled) {
            TimerExecutor.getInstance().setMyAction(() -> myContextMenu.show(this)).startWithDelayInGUIThread(100);
        }
    };

    /**
     * Turns the box into a plain label. It needs build() to have run, since stackPane and
     * checkMenuLabel are dereferenced; the arrow's own handlers stay on the removed image.
     */
    public void setRemoveComboBoxArrowArrow() {
        isShowEnabled = false;
        stackPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        stackPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        stackPane.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        stackPane.getChildren().remove(comboBoxArrow);
        checkMenuLabel.setAlignment(Pos.CENTER_LEFT);
    }

    private final EventHandler<MouseEvent> mouseEntered = event -> ((Node) event.getSource()).setCursor(Cursor.HAND);

    /**
     * Keeps the hand cursor while the popup is open, so leaving the box with the menu shown
     * doesn't reset it.
     */
    private EventHandler<MouseEvent> mouseExited = event -> {
        if (!myContextMenu.isShowing())
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
    };

    public MyComboBox setWidth(int width) {
        this.width = width;
        return this;
    }

    public MyComboBox setHeight(int height) {
        this.height = height;
        return this;
    }

    public Pos getArrowPosition() {
        return arrowPosition;
    }

    public MyComboBox setArrowPosition(Pos arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    /**
     * Recomputes the style strings straight away but does not apply them; setNotFocusedStyle or
     * dropDownHided does that.
     */
    public MyComboBox setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        setMenuStyle();
        return this;
    }

    public MyComboBox setRoundedCorners(boolean isRoundedCorners) {
        this.isRoundedCorners = isRoundedCorners;
        setMenuStyle();
        return this;
    }

    public void setNotFocusedStyle() {
        setStyle(NOT_FOCUSED_STYLE);
    }

    /**
     * Without an explicit owner, the popup is owned by the client's parent window.
     */
    public static MyComboBox getInstance(){
        return new MyComboBox(ClientSingleton.getInstance().getParentWindow());
    }

    public static MyComboBox getInstance(Stage owner){
        return new MyComboBox(owner);
    }

    public void setElementId(String elementId) {
        if (myContextMenu != null) {
            myContextMenu.setElementId(elementId);
        }
    }

    public MyComboBox() {
        this(ClientSingleton.getInstance().getParentWindow());
    }

    /**
     * Registers this box as the popup's action listener. Setting the theme background here also
     * builds the initial style strings.
     */
    public MyComboBox(Stage owner) {
        setAlignment(Pos.CENTER_LEFT);
        myContextMenu = MyContextMenu.getInstance(true, owner);
        myContextMenu.addIMenuActionListener(this);
        myContextMenu.removeScrollBar();

        ClientSingleton.getInstance().getStyle(Constants.TABS_SEARCH_BACKGROUND).ifPresent(this::setBackgroundColor);
    }

    /**
     * Sizes are reapplied on every call, but initComponents creates the child nodes only on the
     * first one.
     */
    public MyComboBox build() {
        setPrefWidth(width);
        setPrefHeight(height);
        setMaxHeight(height);

        setPadding(new Insets(0, 5, 0, 0));
        initComponents();
        setMenuStyle();
        return this;
    }

    public MyComboBox setExtraBackgroundColor() {
        myContextMenu.setExtraBackgroundColor(backgroundColor);
        return this;
    }

    public int getSelectedIndex() {
        return myContextMenu.getSelectedIndex();
    }

    public Object getSelectedItem() {
        return myContextMenu.getSelectedItem();
    }

    /**
     * Null titles are ignored. The label update runs later on the GUI thread, and it builds the
     * components first if build() has not run, which also adds the stack pane to this box.
     */
    public void setSelectedItem(Object title) {
        if (title == null) return;
        myContextMenu.setSelectedItem(title);
        ClientSingleton.getInstance().runLater(() -> {
            if (checkMenuLabel == null){
                initComponents();
                checkMenuLabel.setText(title.toString());
            } else checkMenuLabel.setText(title.toString());
        });
    }

    /**
     * Requires the components to exist; before build() the label is null.
     */
    public void changeLabel(String title) {
        checkMenuLabel.setText(title);
    }

    public void addMenuItem(Object title, EventHandler eventHandler) {
        addMenuItem(title, eventHandler, null);
    }

    public void addMenuItem(Object title, IMenuActionListener IMenuActionListener) {
        addMenuItem(title, null, IMenuActionListener);
    }

    public void addMenuItem(Object title, EventHandler eventHandler, IMenuActionListener IMenuActionListener) {
        myContextMenu.addMenuItem(title, eventHandler, IMenuActionListener);
    }

    /**
     * Passing this box as the listener makes a chosen item update the label; the list is added
     * without resizing.
     */
    public void addItemsList(List<?> items) {
        myContextMenu.addItemsList(items, this, false);
    }

    public void addItemsList(List<?> items, boolean withResize) {
        myContextMenu.addItemsList(items, this, withResize);
    }

    public void addItemsList(List<?> items, IMenuActionListener iMenuActionListener, boolean withResize) {
        myContextMenu.addItemsList(items, iMenuActionListener, withResize);
    }

    /**
     * Returns at once once the stack pane exists, so build() and setSelectedItem can both call it
     * safely. Children are stacked label, state pane, then arrow, so later ones draw on top.
     */
    private void initComponents() {
        if (stackPane != null) return;

        stackPane = new StackPane();
        checkMenuLabel = new Label();

        VBox.setVgrow(stackPane, Priority.ALWAYS);
        HBox.setHgrow(stackPane, Priority.ALWAYS);

        checkMenuLabel.setAlignment(Pos.CENTER);
        // Preferred label size follows the pane minus 20 px height and 10 px width; a 25 px tall
        // pane gives a 5 px preferred height.
        checkMenuLabel.prefHeightProperty().bind(stackPane.heightProperty().subtract(20));
        checkMenuLabel.prefWidthProperty().bind(stackPane.widthProperty().subtract(10));
        checkMenuLabel.setTextFill(Color.web(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL)));
        stackPane.getChildren().add(checkMenuLabel);
        StackPane.setAlignment(checkMenuLabel, Pos.CENTER);

        if (component != null) {
            stackPane.getChildren().add(component);
            StackPane.setMargin(component, new Insets(0, 0, 0, 5));
            StackPane.setAlignment(component, Pos.CENTER_LEFT);
        }

        if (isShowEnabled) {
            stackPane.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            stackPane.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            stackPane.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);

            comboBoxArrow = getArrowHBox();
            StackPane.setMargin(comboBoxArrow, new Insets(0, 5, 0, 0));
            stackPane.getChildren().add(comboBoxArrow);
            StackPane.setAlignment(comboBoxArrow, arrowPosition == Pos.CENTER_LEFT ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        }
        getChildren().add(stackPane);
    }

    public MyComboBox addStateLabel(Pane pane) {
        this.component = pane;
        return this;
    }

    /**
     * This and the other label setters below do nothing before the components are built.
     */
    public void setLabelAlignment(Pos position) {
        if (checkMenuLabel != null)
            checkMenuLabel.setAlignment(position);
    }

    public void setLabelForegroundColor(String color) {
        if (checkMenuLabel != null)
            checkMenuLabel.setTextFill(Color.web(color));
    }

    public void setLabelFont(Font font) {
        if (checkMenuLabel != null)
            checkMenuLabel.setFont(font);
    }

    public void setLabelStyle(String style) {
        if (checkMenuLabel != null)
            checkMenuLabel.setStyle(style);
    }

    /**
     * Replaces the arrow's whole margin, so it clears any left margin and the default set in
     * initComponents; setArrowLeftMargin likewise clears the right margin.
     */
    public void setArrowRightMargin(int margin) {
        if (imageView != null)
            StackPane.setMargin(imageView, new Insets(0, margin, 0, 0));
    }

    public void setArrowLeftMargin(int margin) {
        if (imageView != null)
            StackPane.setMargin(imageView, new Insets(0, 0, 0, margin));
    }

    /**
     * Also stores the image in the imageView field, which the mouse handler and margin setters
     * compare against. Pick-on-bounds lets clicks on transparent pixels count.
     */
    private ImageView getArrowHBox() {
        imageView = new ImageView();
        imageView.setPickOnBounds(true);
        imageView.setStyle("-fx-background-color: transparent");
        ClientSingleton.getInstance().setImageToImageView(imageView, "buttons/arrow_down.png");
        imageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        imageView.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        imageView.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        return imageView;
    }

    /**
     * Expects a non-null item and built components, since it calls toString and writes to the
     * label.
     */
    @Override
    public void actionPerformed(Object item) {
        checkMenuLabel.setText(item.toString());
        myContextMenu.hide();
    }

    public void hide() {
        myContextMenu.hide();
    }

    @Override
    public void dropDownHided() {
        setStyle(NOT_FOCUSED_STYLE);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    private void setMenuStyle() {
        // With rounded corners off, the radius is 0 and all four radii read "0 0 0 0".
        int radius = isRoundedCorners ? Constants.MY_CHECKBOX_RADIUS : 0;
        String border = "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-font-weight: bold;-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ";

        NOT_FOCUSED_STYLE = border + "-fx-background-color:" + backgroundColor + ";";
        FOCUSED_STYLE = border + "-fx-background-insets: 0 0 0 0;-fx-background-color:" + backgroundColor + ";-fx-effect: dropshadow(three-pass-box, #656a7c, 4, 0, 0, 0);";
    }

    /**
     * Releases the popup first, then detaches the handlers from both nodes. After this the press
     * and exit handler fields are null.
     */
    @Override
    public void onRelease() {
        if (myContextMenu != null) myContextMenu.onRelease();

        if (stackPane != null) {
            stackPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            stackPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            stackPane.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        }

        if (imageView != null) {
            imageView.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            imageView.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            imageView.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        }
        mouseEventHandler = null;
        mouseExited = null;
    }

    public void setPopUpWidth(int width) {
        if (myContextMenu != null)
            myContextMenu.setWidth(width);
    }

    /**
     * Clears only the popup's items; the label keeps its current text.
     */
    public void clearePopUp() {
        if (myContextMenu != null) {
            myContextMenu.clear();
        }
    }

    public String get() {
        if (myContextMenu != null) {
            myContextMenu.get();
        }
        return "null";
    }
}
