/*
 * Builds one themed, clickable menu row: an optional square icon in a centred holder, followed by
 * a label that takes the remaining width. Rows are created only through the static getInstance
 * factories. Mouse enter and exit filters reapply the theme's hover or normal cell style and then
 * the stored text fill, so a fill set through setCurrentTextFill survives hovering.
 */
package net.calrora.client.views.tabs.menu;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.imageview.MyImageView;

public class MenuItemBox extends HBox {

    private final Label myLabel;

    /**
     * Stays null when the row is built with a null imagePath, so getMyImageView can return null.
     */
    private MyImageView myImageView;
    private String tag;

    /**
     * Remembered so the hover filters can restore the label colour after restyling the cell.
     */
    private String currentTextFill = Constants.TAB_CELL_TEXT_FILL;

    public MyImageView getMyImageView() {
        return myImageView;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public void setCurrentTextFill(final String textFill) {
        currentTextFill = textFill;
        // Stores the fill and applies it to the label at once, not only on the next hover.
        Theme.getInstance().applyTo(currentTextFill, myLabel);
    }

    public static MenuItemBox getInstance(final String title, final String imagePath, final int size, final EventHandler<MouseEvent> eventHandler) {
        return new MenuItemBox(title, imagePath, size, eventHandler);
    }

    public static MenuItemBox getInstance(final String title, final String imagePath, final EventHandler<MouseEvent> eventHandler) {
        return new MenuItemBox(title, imagePath, eventHandler);
    }

    private MenuItemBox(final String title, final String imagePath, final EventHandler<MouseEvent> eventHandler) {
        // Default icon size, giving a 20x20 image.
        this(title, imagePath, 20, eventHandler);
    }

    private MenuItemBox(final String title, final String imagePath, final int size, final EventHandler<MouseEvent> eventHandler) {
	    // This top margin takes effect only when the row's parent is a VBox.
	    VBox.setMargin(this, new Insets(5.0, 0.0, 0.0, 0.0));
	    setMaxWidth(218.0);
	    setPrefHeight(24.0);
	    HBox.setHgrow(this, Priority.ALWAYS);

	    // image
	    final HBox hBox = new HBox();
	    hBox.setPrefHeight(24.0);
	    hBox.setAlignment(Pos.CENTER);
	    if (imagePath != null) {
		    myImageView = MyImageView.getInstance(imagePath, size, size);
		    // Leaves 20 px before the icon and 40 px between the icon and the label.
		    HBox.setMargin(myImageView, new Insets(0.0, 40.0, 0.0, 20.0));
		    hBox.getChildren().add(myImageView);
	    }
	    getChildren().add(hBox);

	    // label
	    myLabel = new Label();
	    // Keeps the label as tall as the row's preferred height of 24.
	    myLabel.prefHeightProperty().bind(prefHeightProperty());
	    myLabel.setText(title);
	    // Cell style first, then text fill: the same order the hover filters use.
	    Theme.getInstance().applyTabMenuCellTo(this, false);
	    Theme.getInstance().applyTo(currentTextFill, myLabel);
	    myLabel.setAlignment(Pos.CENTER_LEFT);
	    HBox.setHgrow(myLabel, Priority.ALWAYS);
	    getChildren().add(myLabel);

	    ClientSingleton.getInstance().setMouseCursor(myLabel);
	    ClientSingleton.getInstance().setMouseCursor(this);

	    EventHandler<MouseEvent> enteredEventHandler = event -> {
		    Theme.getInstance().applyTabMenuCellTo(MenuItemBox.this, true);
		    Theme.getInstance().applyTo(currentTextFill, myLabel);
	    };
	    EventHandler<MouseEvent> exitedEventHandler = event -> {
		    Theme.getInstance().applyTabMenuCellTo(MenuItemBox.this, false);
		    Theme.getInstance().applyTo(currentTextFill, myLabel);
	    };
	    // These are filters, so they run in the capture phase; a click on the label or icon still
	    // reaches eventHandler.
	    addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
	    addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEventHandler);
	    addEventFilter(MouseEvent.MOUSE_EXITED, exitedEventHandler);
    }

    /**
     * Changes only the label text; the tag, icon and text fill stay as they were.
     */
    public void setTitle(final String title) {
	    myLabel.setText(title);
    }

}
