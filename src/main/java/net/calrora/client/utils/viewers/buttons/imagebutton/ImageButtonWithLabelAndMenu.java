/*
 * A vertical box with a context-menu image button above a text label, built through chained
 * setters and a final build() call. It works like the plain labelled image button, but the icon is
 * a ContextMenuImageButton with a 150-pixel menu. The menu methods here delegate straight to that
 * button. Because of that, clearMenu, hideMenu and the add methods need build() to have run and
 * onRelease not yet to have cleared imageButton.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;

public class ImageButtonWithLabelAndMenu extends VBox implements IActionOnRelease {

    private ContextMenuImageButton imageButton;
    private Label lbTitle;
    private String imagePath, labelText;
    private EventHandler<MouseEvent> event;
    private String style;

    /**
     * The private constructor forces creation through getInstance() and the setter chain.
     */
    private ImageButtonWithLabelAndMenu() {

    }

    public static ImageButtonWithLabelAndMenu getInstance() {
        return new ImageButtonWithLabelAndMenu();
    }

    public ImageButtonWithLabelAndMenu setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    public ImageButtonWithLabelAndMenu setLabelText(String labelText) {
        this.labelText = labelText;
        return this;
    }

    public ImageButtonWithLabelAndMenu setLabelStyle(String style) {
        this.style = style;
        return this;
    }

    public ImageButtonWithLabelAndMenu addMouseEventHandler(EventHandler<MouseEvent> event) {
        this.event = event;
        return this;
    }

    public void clearMenu() {
        imageButton.clearItems();
    }

    public void setLabelString(String text) {
        lbTitle.setText(text);
    }

    public ImageButtonWithLabelAndMenu build() {
        setAlignment(Pos.CENTER);
        ClientSingleton.getInstance().setMouseCursor(this);

        imageButton = new ContextMenuImageButton();
        imageButton.setBackgroundColor("transparent");
        imageButton.setSize(20,22);
        imageButton.setImagePath(imagePath);
        // The menu is 150 pixels wide, while the icon itself stays 20 by 22.
        imageButton.setMenuWidth(150);

        lbTitle = new Label(labelText);
        lbTitle.setPrefHeight(22);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, lbTitle);
        if(style !=null)
            lbTitle.setStyle(style);

        getChildren().addAll(imageButton, lbTitle);

        return this;
    }

    @Override
    public void onRelease() {

        if (imageButton != null) {
            imageButton.onRelease();
            // JavaFX rejects a null filter in removeEventFilter, so each removal is skipped when
            // no handler was set.
            if (event != null)
                imageButton.removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
            imageButton = null;
        }

        if (lbTitle != null) {
            if (event != null)
                lbTitle.removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
            lbTitle = null;
        }

        if (event != null)
            removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
    }

    public void hideMenu() {
        imageButton.hideMenu();
    }

    /**
     * title.toString() is passed as the last argument, so title must not be null here.
     */
    public void addItemToMenu(Object title, EventHandler<ActionEvent> eventHandler, String color) {
        imageButton.addItemToMenu(title,eventHandler,color,title.toString());
    }

    public void addMenuItem(Object title, EventHandler<ActionEvent> eventHandler) {
        // Uses the three-argument overload with a null colour.
        imageButton.addItemToMenu(title,eventHandler, null);
    }
}
