/*
 * Draws a 6-pixel progress bar: a StackPane holding a red HBox that holds a Pane spanning its
 * width. setValue paints that Pane with a hard-edged two-colour gradient, dark up to the filled
 * share and light after it. The share is computed from the bar's width at the moment of the call
 * and is not recomputed on resize.
 */
package net.calrora.client.utils.viewers.indicator;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class MyIndicator extends StackPane {

    private final Pane topPane, indicatorPane;

    public MyIndicator() {
        final int height = 6;
        this.topPane = new Pane();
        this.indicatorPane = new Pane();
        this.setMinHeight(height);
        this.setMaxHeight(height);

        HBox bottomPane = new HBox();
        bottomPane.setStyle("-fx-background-color:red");
        // The inner row tracks the indicator's own width, and indicatorPane tracks the row, so the
        // gradient spans the whole bar.
        bottomPane.prefWidthProperty().bind((ObservableValue<? extends Number>) this.widthProperty());
        this.topPane.setMinHeight(height);

        this.indicatorPane.setStyle("-fx-background-color:#f1f2f5");
        this.indicatorPane.prefHeightProperty().bind((ObservableValue<? extends Number>) bottomPane.prefHeightProperty());
        this.indicatorPane.prefWidthProperty().bind((ObservableValue<? extends Number>) bottomPane.prefWidthProperty());

        bottomPane.setAlignment(Pos.CENTER_LEFT);
        bottomPane.getChildren().add(this.indicatorPane);
        this.getChildren().add(bottomPane);

        // Width is still 0 here, so this paints the bar all light.
        this.setValue(0);
    }

    public void setValue(double value) {
        // value is the filled part in pixels of the bar's width. Before layout (width 0) this
        // returns 0 instead of dividing by zero, leaving the bar all light.
        double percentage = (this.getWidth() == 0) ? 0 : value / this.getWidth() * 100;
        // Both stops share one position, giving a sharp edge; width 200 and value 50 give 25%,
        // while a value above the width gives over 100%, all dark.
        this.indicatorPane.setStyle("-fx-background-color: linear-gradient(to right, #252b40 " + percentage + "%, #f1f2f5 " + percentage + "%);");
    }
}
