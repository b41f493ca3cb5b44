/*
 * Fixed 50 px wide vertical tile that shows a contact's toString as a centred, wrapping label, and
 * subclasses insert their own node at index 0 above it. setSelected switches the tile and label
 * background between a highlight colour and the theme's second base colour.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

import smile.cti.client.ContactInfo;

public class BaseViewHolder extends VBox {

    private final ContactInfo contactInfo;

    /**
     * BLF tiles use a 25 px avatar, and all others use 50 px.
     */
    public float getAvatarWidth() {
        return contactInfo.isBlf() ? 25 : 50;
    }

    private final float avatarWidth = 50.0f;
    private final Label myLabel;

    public BaseViewHolder(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;

        setAlignment(Pos.CENTER);
        setMaxWidth(50);
        setMinWidth(50);
        final HBox hBox = new HBox();
        VBox.setVgrow(hBox, Priority.ALWAYS);
        hBox.setAlignment(Pos.CENTER);
        hBox.setPadding(new Insets(0, 10, 5, 10));
        hBox.prefWidthProperty().bind(widthProperty().subtract(10));

        myLabel = new Label();
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, myLabel);
        myLabel.setWrapText(true);
        myLabel.setText(contactInfo.toString());
        myLabel.setTextAlignment(TextAlignment.CENTER);
        HBox.setHgrow(myLabel, Priority.ALWAYS);

        hBox.getChildren().add(myLabel);
        getChildren().add(hBox);
        // Must run after myLabel is created, because setSelected styles the label too.
        setSelected(false);

    }

    /**
     * When mode is true, the background is #595959 under the dark theme or #d9e0ef otherwise. When
     * false, it is the SECOND_BASE_COLOR value. Insets of 4 leave a gap around the rounded
     * background.
     */
    public void setSelected(boolean mode) {
        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        String strbd = "-fx-background-color:" + (mode ? Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef" : color) + ";" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +

                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-insets: 4 4 4 4;";

        setStyle(strbd);

        myLabel.setStyle(
                "-fx-background-color:" + (mode ? Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef" : color + ";")
        );
    }
}
