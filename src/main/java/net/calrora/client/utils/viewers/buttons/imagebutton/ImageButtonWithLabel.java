/*
 * A vertical box with a small image button above a text label, assembled through chained setters
 * and a final build() call. The setters only store values. build() creates both children, applies
 * the theme's text fill and any custom label style, and registers the stored mouse handler as a
 * press filter on the whole box. onRelease undoes the filters and drops the child references, so
 * setLabelString works only between build() and onRelease.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class ImageButtonWithLabel extends VBox implements IActionOnRelease {

    private ImageButton imageButton;
    private Label lbTitle;
    private String imagePath, labelText;
    private EventHandler<MouseEvent> event;
    private String style;

    /**
     * Instances come only from getInstance(), so every box goes through the setter chain and
     * build().
     */
    private ImageButtonWithLabel() {

    }

    public static ImageButtonWithLabel getInstance() {
        return new ImageButtonWithLabel();
    }

    public ImageButtonWithLabel setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    public ImageButtonWithLabel setLabelText(String labelText) {
        this.labelText = labelText;
        return this;
    }

    public ImageButtonWithLabel setLabelStyle(String style) {
        this.style = style;
        return this;
    }

    public ImageButtonWithLabel addMouseEventHandler(EventHandler<MouseEvent> event) {
        this.event = event;
        return this;
    }

    public void setLabelString(String text) {
        lbTitle.setText(text);
    }

    public ImageButtonWithLabel build() {
        setAlignment(Pos.CENTER);
        // The shared client instance sets the mouse cursor for this box.
        ClientSingleton.getInstance().setMouseCursor(this);

        imageButton = new ImageButton();
        imageButton.setBackgroundColor("transparent");
        // The icon is a fixed 20 by 22, and the label's preferred height of 22 matches the icon
        // height.
        imageButton.setSize(20,22);
        imageButton.setImagePath(imagePath);

        lbTitle = new Label(labelText);
        lbTitle.setPrefHeight(22);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, lbTitle);
        // Only a style given through setLabelStyle is applied; null keeps whatever the theme call
        // set.
        if(style !=null)
            lbTitle.setStyle(style);

        // A filter on the box runs in the capturing phase before the children see the event, so a
        // press on either the icon or the label reaches the handler.
        addEventFilter(MouseEvent.MOUSE_PRESSED, event);
        getChildren().addAll(imageButton, lbTitle);

        return this;
    }

    @Override
    public void onRelease() {

        // The null checks make a second call, or a call before build(), skip the child cleanup.
        if (imageButton != null) {
            imageButton.onRelease();
            imageButton.removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
            imageButton = null;
        }

        if (lbTitle != null) {
            lbTitle.removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
            lbTitle = null;
        }

        removeEventFilter(MouseEvent.MOUSE_PRESSED, event);
    }
}
