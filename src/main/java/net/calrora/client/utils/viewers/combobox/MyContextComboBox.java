/*
 * A combo-box-like control built on an HBox: a label showing the current choice plus a down-arrow
 * image, with a ContextMenu serving as the drop-down list. Callers set size, arrow side, colour
 * and corners through chained setters, then call build(), which creates the child nodes and
 * computes the two inline style strings. addItemsListToMenu fills the menu, and picking an item
 * updates the label, the selected index and text, and notifies the given listener. The label area
 * and the arrow share the same three mouse handlers, which switch between the focused
 * (drop-shadow) and unfocused styles; onRelease and setEditable(false) detach them.
 */
package net.calrora.client.utils.viewers.combobox;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.views.profiles.utils.DetailValue;

public class MyContextComboBox extends HBox implements IMenuActionListener, IActionOnRelease {

    private Pos arrowPosition = Pos.CENTER_LEFT;
    private String backgroundColor = "#f3f4f7";
    /**
     * Position of the chosen entry in the list given to addItemsListToMenu; it stays 0 until items
     * are added or one is picked.
     */
    private int selectedIndex;
    private String selectedItem;
    private boolean isRoundedCorners = true;
    private int width = 40;
    private int height = 20;
    private ImageView imageView;
    private HBox hBox;
    private ContextMenu myContextMenu;
    private Label checkMenuLabel;
    /**
     * Both style strings start empty and are filled by setMenuStyle, so setStyle applies an empty
     * style until build() or a style setter has run.
     */
    private String NOT_FOCUSED_STYLE = "";
    private String FOCUSED_STYLE = "";
    // Toggles the drop-down menu below this control
    private EventHandler<MouseEvent> mouseEventHandler = event -> {
        if (myContextMenu.isShowing()) {
            myContextMenu.hide();
            setStyle(NOT_FOCUSED_STYLE);
        } else {
            setStyle(FOCUSED_STYLE);
            // ContextMenu.show takes screen coordinates, so using minX and maxY puts the menu's
            // top-left corner at the control's bottom-left corner.
            Bounds boundsInScene = localToScreen(getBoundsInLocal());
            myContextMenu.show(this, boundsInScene.getMinX(), boundsInScene.getMaxY());
        }
    };
    private final EventHandler<MouseEvent> mouseEntered = event -> {
        ((Node) event.getSource()).setCursor(Cursor.HAND);
        setStyle(FOCUSED_STYLE);
    };
    private EventHandler<MouseEvent> mouseExited = event -> {
        // Keeps the focused look while the menu is open, so moving the pointer into the popup does
        // not remove the highlight.
        if (!myContextMenu.isShowing()) {
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
            setStyle(NOT_FOCUSED_STYLE);
        }
    };

    public boolean isRoundedCorners() {
        return isRoundedCorners;
    }

    public void setElementId(String elementId) {
        if (myContextMenu != null) {
            myContextMenu.setId(elementId);
        }
    }

    /**
     * Width and height are only stored here and take effect when build() runs.
     */
    public MyContextComboBox setWidth(int width) {
        this.width = width;
        return this;
    }

    public MyContextComboBox setHeight(int height) {
        this.height = height;
        return this;
    }

    public MyContextComboBox setArrowPosition(Pos arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    /**
     * Recomputes both style strings and applies the unfocused one right away, so this also works
     * after build().
     */
    public MyContextComboBox setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        setMenuStyle();
        setStyle(NOT_FOCUSED_STYLE);
        return this;
    }

    public MyContextComboBox setRoundedCorners(boolean roundedCorners) {
        isRoundedCorners = roundedCorners;
        setMenuStyle();
        setStyle(NOT_FOCUSED_STYLE);
        return this;
    }

    public static MyContextComboBox getInstance() {
        return new MyContextComboBox();
    }

    public MyContextComboBox() {
        setAlignment(Pos.CENTER_LEFT);
        // The popup is limited to 300 high and is at least 200 wide, whatever the control's own
        // width.
        myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(200);
    }

    /**
     * The label and arrow are created only once, even if a selection was set before build().
     */
    public MyContextComboBox build() {
        setPrefWidth(width);
        setPrefHeight(height);
        setMaxHeight(height);
        setPadding(new Insets(0, 5, 0, 5));
        // Without this guard, calling setSelectedItem before build() would lead to a second label
        // and arrow being appended.
        if (checkMenuLabel == null) {
            initComponents();
        }
        setMenuStyle();
        setStyle(NOT_FOCUSED_STYLE);
        return this;
    }

    public void setSelectedItem(Object title) {
        // Before the label exists, the text is set in a deferred task that creates the components
        // itself if build() has not run by then. The inner null check is needed because build()
        // may create them first. selectedItem is updated at once in both branches.
        if (checkMenuLabel == null) {
            ClientSingleton.getInstance().runLater(() -> {
                if (checkMenuLabel == null) {
                    initComponents();
                }
                checkMenuLabel.setText(title.toString());
            });
        } else {
            checkMenuLabel.setText(title.toString());
        }
        selectedItem = title.toString();
    }

    public void addItemsListToMenu(List<?> titles, final IContextMenuActionListener iContextMenuActionListener) {
        for (int i = 0; i < titles.size(); i++) {
            Object title = titles.get(i);
            // The first title becomes the default selection, but the label text is not changed
            // here.
            if (i == 0) {
                selectedIndex = 0;
                selectedItem = title.toString();
            }
            MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title.toString(), false);
            menuItem.setUserData(title);
            // The list index is stored as the item's id string and parsed back in the handler, so
            // for example the third title gets id "2" and selectedIndex 2.
            menuItem.setId(String.valueOf(i));
            menuItem.setOnAction((ActionEvent event) -> {
                        MenuItem menuItem1 = (MenuItem) event.getSource();
                        // The shown text is read back from the item's graphic, cast to Label, not
                        // from the title object.
                        Label label = (Label) menuItem1.getGraphic();
                        setSelectedItem(label.getText());
                        selectedIndex = Integer.parseInt(menuItem1.getId());
                        // A DetailValue title is passed to the listener as the object itself. Any
                        // other type is passed as the menu item's text.
                        if (menuItem1.getUserData() != null && menuItem1.getUserData() instanceof DetailValue) {
                            iContextMenuActionListener.actionPerformed(menuItem1.getUserData(), selectedIndex);
                        } else {
                            iContextMenuActionListener.actionPerformed(menuItem1.getText(), selectedIndex);
                        }
                    }
            );
            myContextMenu.getItems().add(menuItem);
        }
    }

    /**
     * Adds the arrow before the label area when arrowPosition is CENTER_LEFT, and after it for any
     * other Pos.
     */
    private void initComponents() {
        hBox = new HBox();
        hBox.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        hBox.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        hBox.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        hBox.setAlignment(Pos.CENTER);
        checkMenuLabel = new Label();
        VBox.setVgrow(hBox, Priority.ALWAYS);
        // Growing the label area takes up the spare width, which keeps the arrow at the control's
        // edge.
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.getChildren().add(checkMenuLabel);
        checkMenuLabel.setPadding(new Insets(0, 0, 0, 5));
        checkMenuLabel.setMaxHeight(20);
        checkMenuLabel.setMinWidth(20);
        // Theme.getFontResolution() supplies the unit suffix appended to the font size 12.
        checkMenuLabel.setStyle("-fx-text-fill: #969aae;-fx-font-size:  12" + Theme.getFontResolution() + ";");
        ImageView imageView = getArrowHBox();
        if (arrowPosition == Pos.CENTER_LEFT) {
            getChildren().add(imageView);
        }
        getChildren().addAll(hBox);
        if (arrowPosition != Pos.CENTER_LEFT) {
            getChildren().add(imageView);
        }
    }

    /**
     * Also stores the arrow in the imageView field, which is what onRelease and setEditable use to
     * detach its handlers.
     */
    private ImageView getArrowHBox() {
        imageView = new ImageView();
        imageView.setStyle("-fx-background-color: white");
        imageView.setFitWidth(10);
        imageView.setFitHeight(6);
        // Makes clicks anywhere in the arrow's small bounds count, including on transparent
        // pixels.
        imageView.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(imageView, "buttons/arrow_down.png");
        imageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        imageView.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        imageView.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        HBox.setMargin(imageView, new Insets(0, 3, 0, 5));
        return imageView;
    }

    /**
     * Shows the item's text, closes the menu and restores the unfocused look. selectedIndex and
     * selectedItem are not changed.
     */
    public void actionPerformed(Object item) {
        checkMenuLabel.setText(item.toString());
        myContextMenu.hide();
        setStyle(NOT_FOCUSED_STYLE);
    }

    public void hide() {
        setStyle(NOT_FOCUSED_STYLE);
        myContextMenu.hide();
    }

    /**
     * Restores the unfocused look once the drop-down has closed.
     */
    public void dropDownHided() {
        setStyle(NOT_FOCUSED_STYLE);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    private void setMenuStyle() {
        // With rounded corners, each of the four corners gets Constants.MY_CHECKBOX_RADIUS for
        // both the border and the background radius; otherwise every corner is 0, which gives
        // square corners.
        int radius = isRoundedCorners ? Constants.MY_CHECKBOX_RADIUS : 0;
        final String border = "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ";
        NOT_FOCUSED_STYLE = border + "-fx-background-color:" + backgroundColor + ";";
        // Same radii and colour as the unfocused style, with a drop shadow added.
        FOCUSED_STYLE = border + "-fx-background-insets: 0 0 0 0;-fx-background-color:" + backgroundColor + ";-fx-effect: dropshadow(three-pass-box, #656a7c, 4, 0, 0, 0);";
    }

    @Override
    public void onRelease() {
        // Clears the menu items and detaches all six handlers. This relies on initComponents
        // having run, because hBox and imageView are created there.
        if (myContextMenu != null) {
            myContextMenu.getItems().clear();
        }
        hBox.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        hBox.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        hBox.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        imageView.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        imageView.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        imageView.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        mouseEventHandler = null;
        mouseEventHandler = null;
        mouseExited = null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Passing false removes the handlers, so clicks no longer open the menu. Passing true leaves
     * the handlers as they are. The components must already exist.
     */
    public void setEditable(boolean mode) {
        if (!mode) {
            hBox.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            hBox.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            hBox.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
            imageView.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            imageView.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            imageView.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        }
    }
}
