/*
 * Slider that repaints its own track as a two-colour gradient split at the current value, and
 * passes that position as a percentage to an optional pane. The constructor adds the style class
 * and runs init, which attaches the change listener, so each value change repaints the track and
 * notifies the pane.
 */
package net.calrora.client.utils.viewers.slider;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Slider;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

public class MySlider extends Slider {


    private IMySliderPane iMySliderPane;

    private String backgroundColor = "#f1f2f5";

    // Paints the filled part of the track up to the current value and moves the pane's thumb label
    private final ChangeListener<Number> changeListener = (observable, oldValue, newValue) -> {
        final double v = newValue.doubleValue();
        // Example: min 0, max 100 and value 25 give 25, so the theme colour fills the first 25% of
        // the track and the background colour fills the rest.
        final double percentage = 100.0 * (v - getMin()) / (getMax() - getMin());
        // The track node exists only once the skin is built; until then lookup gives null, the
        // paint is skipped and only the pane is notified.
        final StackPane track = (StackPane)lookup(".track");
        final String color = ClientSingleton.getInstance().getStyleValue(Constants.PROGRESS_INDICATOR_STYLE);
        final String style = "-fx-background-color: linear-gradient(to right," + color + " " + percentage + "%, " + backgroundColor + " " + percentage + "%);";
        if (track != null)
            track.setStyle(style);

        if (iMySliderPane != null)
            iMySliderPane.moveToX(percentage);
    };

    public void setBackgroundColor(String backgroundColor) {
        // Only stores the colour for later repaints; the track keeps its old gradient until the
        // value next changes.
        this.backgroundColor = backgroundColor;
        Theme.getInstance().applyTo(Constants.SLIDER_BAR_STYLE, this, backgroundColor);
        getStyleClass().add("slider");
    }


    public MySlider() {
        getStyleClass().add("slider");
        init();
    }

    public void init() {
        Theme.getInstance().applyTo(Constants.SLIDER_BAR_STYLE, this);
        valueProperty().addListener(changeListener);
    }

    public void setIMySliderPane(IMySliderPane iMySliderPane) {
        this.iMySliderPane = iMySliderPane;
    }
}
