/*
 * Centred pill label that shows the date marker for a message, with the text colour switched by
 * the dark theme flag and the font size suffixed with the theme's font resolution.
 */
package net.calrora.client.views.chat.holders;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

import smile.cti.client.MessageInfo;

public class DateViewHolder extends HBox implements IActionOnRelease {
    private final Label label = new Label();

    public DateViewHolder() {
        this.setAlignment(Pos.CENTER);
        HBox.setHgrow(this, Priority.ALWAYS);
        label.setAlignment(Pos.CENTER);
        label.setPrefHeight(18);
        label.setPrefWidth(120);
        // The text is dark (#424242) on the dark theme and white otherwise, while the grey pill
        // background is the same for both themes.
        label.setStyle("    -fx-text-fill: " + (Theme.getInstance().isDarkTheme() ? "#424242": "#ffffff") + ";\n" +
                "    -fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";\n" +
                "    -fx-font-size: 12" + Theme.getFontResolution() +";\n" +
                "    -fx-line-height: 1.19;\n" +
                "    -fx-background-color: #969aae;\n" +
                "    -fx-border-radius: 9 9 9 9;\n" +
                "    -fx-background-radius: 9 9 9 9;\n");
        this.getChildren().add(label);
    }

    @Override
    public void onRelease() {

    }

    /**
     * The message content is handed to the client's getDateMarker, whose result becomes the label
     * text.
     */
    public void bind(MessageInfo messageInfo) {
        label.setText(ClientSingleton.getInstance().getDateMarker(messageInfo.getContent()));
    }
}
