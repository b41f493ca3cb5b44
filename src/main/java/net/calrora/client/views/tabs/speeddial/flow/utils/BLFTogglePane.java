/*
 * Small rounded pill that shows a BLF state as the text n/a, off or on, with matching background
 * and text colours. setBLFState rebuilds the inline style each time it is called.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

public class BLFTogglePane extends HBox {

    public static final int BLF_ON = 0;
    public static final int BLF_OFF = 1;
    public static final int BLF_NA = 2;
    /**
     * Holds one of the BLF_* constants as set by setBLFState, and starts as BLF_NA.
     */
    private int currentBLFStat = BLF_NA;
    private final Label lbState = new Label();
    private final String offBackgroundColor = "#969aae";
    private String currentColor = offBackgroundColor;

    public BLFTogglePane() {
        setPrefHeight(25);
        setMaxHeight(25);
        setPrefWidth(40);
        setMaxWidth(40);
        setAlignment(Pos.CENTER);

        lbState.setFont(Font.font(Constants.DEFAULT_FONT_FAMILY, FontWeight.SEMI_BOLD, 13));
        lbState.setAlignment(Pos.CENTER);

        getChildren().add(lbState);
        setStyle(getThumbAreaStyle());

    }

    /**
     * The argument is a raw state code, not a BLF_* constant: 0 maps to BLF_NA, 4 maps to BLF_OFF,
     * and every other value maps to BLF_ON. For example, 4 gives the text off on the theme's
     * alternative blue. The off colour comes from an Optional, so get() throws if that style is
     * missing.
     */
    public void setBLFState(int state) {
        String onFillColor = "#ffffff";
        String currentFillColor;
        if (state == 0) {
            currentBLFStat = BLF_NA;
            StackPane.setAlignment(lbState, Pos.CENTER_LEFT);
            lbState.setText("n/a");
            currentColor = "#dadde6";
            currentFillColor = "#000000";
        } else if (state == 4) {
            currentBLFStat = BLF_OFF;
            StackPane.setAlignment(lbState, Pos.CENTER_RIGHT);
            lbState.setText("off");
            currentColor = ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).get();
            currentFillColor = onFillColor;
        } else {
            currentBLFStat = BLF_ON;
            StackPane.setAlignment(lbState, Pos.CENTER_RIGHT);
            lbState.setText("on");
            currentColor = "#E65D5D";
            currentFillColor = onFillColor;
        }
        lbState.setTextFill(Color.web(currentFillColor));
        setStyle(getThumbAreaStyle());

    }

    private String getThumbAreaStyle() {
        // The cast applies before the division, so a 25 px preferred height gives an integer
        // radius of 12, which rounds all four corners into a pill.
        final int radius = (int) getPrefHeight() / 2;
        String buffer = "-fx-control-inner-background:" + currentColor + ";" +
                "-fx-border-radius: " +
                radius + " " + radius + " " + radius + " " + radius + ";" +

                "-fx-background-radius: " +
                radius + " " + radius + " " + radius + " " + radius + ";" +

                "-fx-background-color: -fx-control-inner-background;";

        return buffer;
    }
}
