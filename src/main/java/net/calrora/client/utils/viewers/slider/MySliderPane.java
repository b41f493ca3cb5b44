/*
 * Vertical layout stacking a MySlider over a pane that carries a label showing the value, with
 * optional min and max labels behind it. The slider calls moveToX with its fill percentage on each
 * value change, and moveToX places the value label under the thumb and hides any boundary label it
 * would overlap. lastValue keeps the latest value so getValue still answers after onRelease has
 * detached and nulled the nodes. After onRelease, setValue, setIndicatorValue and getValue check
 * for the nulled slider.
 */
package net.calrora.client.utils.viewers.slider;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class MySliderPane extends VBox implements IMySliderPane, IActionOnRelease {
    private MySlider mySlider;
    /**
     * Set at once by setValue, ahead of its deferred slider update, and refreshed from the slider
     * by getValue and onRelease.
     */
    private volatile double lastValue;
    private Pane thumbPane;
    private final Label thumbLabel;
    private StackPane bottomPane;
    private final SimpleBooleanProperty showBoundaryValues = new SimpleBooleanProperty();
    private HBox boundaryLabelsPane;
    private Label minValueLabel, maxValueLabel;
    private final SimpleStringProperty thumbLabelSuffix = new SimpleStringProperty();
    /**
     * Holds only the latest listener passed to addValueListener, which is the one onRelease
     * removes.
     */
    private ChangeListener<Number> changeListener;


    public MySliderPane() {
        mySlider = new MySlider();
        thumbPane = new Pane();
        bottomPane = new StackPane();
        thumbLabelSuffix.set("%.0f");
        thumbPane.setStyle("-fx-background-color:transparent;");
        thumbLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, thumbLabel);
        // The default format "%.0f" shows the value with no decimals, so 42.3 appears as "42".
        thumbLabel.textProperty().bind(mySlider.valueProperty().asString(getThumbLabelSuffix()));

        mySlider.setIMySliderPane(this);
        mySlider.prefWidthProperty().bind(widthProperty());
        mySlider.prefHeightProperty().bind(heightProperty());

        thumbPane.prefWidthProperty().bind(widthProperty());
        thumbPane.prefHeightProperty().bind(heightProperty());

        thumbPane.getChildren().add(thumbLabel);
        bottomPane.getChildren().add(thumbPane);
        getChildren().addAll(mySlider, bottomPane);
        thumbLabel.setLayoutX(0.0);
        showBoundaryValues.set(false);
        boundaryLabelsPane = new HBox();
        boundaryLabelsPane.prefWidthProperty().bind(widthProperty());
        boundaryLabelsPane.prefHeightProperty().bind(heightProperty());
        minValueLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, minValueLabel);
        minValueLabel.setText(String.valueOf(mySlider.getMin()));
        HBox fillerPane = new HBox();
        HBox.setHgrow(fillerPane, Priority.ALWAYS);
        maxValueLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, maxValueLabel);
        maxValueLabel.setText(String.valueOf(mySlider.getMax()));
        // Both boundary labels must exist before these calls, which replace the texts taken from
        // the slider's default range above with 0 and 100.
        setMinValue(0.0);
        setMaxValue(100.0);
        boundaryLabelsPane.getChildren().addAll(minValueLabel, fillerPane, maxValueLabel);

        // Added after the initial false so it reacts only to later changes; the property fires
        // only when its value actually changes, so the boundary pane is never added twice. Index 0
        // puts it first in the StackPane, drawn beneath the thumb label.
        showBoundaryValues.addListener((observable, oldValue, newValue) -> {
            if (newValue.booleanValue()) {
                bottomPane.getChildren().add(0, boundaryLabelsPane);
            } else
                bottomPane.getChildren().remove(boundaryLabelsPane);

        });
    }

    public void addValueListener(ChangeListener<Number> changeListener) {
        // Each call attaches one more listener but remembers only this one, so onRelease detaches
        // only the most recent.
        this.changeListener = changeListener;
        mySlider.valueProperty().addListener(changeListener);
    }

    public void setMaxValue(double max) {
        mySlider.setMax(max);
        // The label truncates to an int, so a max of 99.9 shows "99".
        maxValueLabel.setText(String.valueOf((int) max));
    }

    public void setMinValue(double min) {
        mySlider.setMin(min);
        minValueLabel.setText(String.valueOf((int) mySlider.getMin()));
    }

    public void setValue(double value) {
        // lastValue changes now, while the slider changes later through the client's runLater;
        // that task does nothing if onRelease has nulled the slider by then.
        lastValue = value;
        ClientSingleton.getInstance().runLater(() -> {
            MySlider slider = mySlider;
            if (slider != null) {
                slider.setValue(value);
            }
        });
    }

    public double getValue() {
        // Until the deferred update from setValue has run, this reads the slider's previous value
        // and overwrites lastValue with it.
        MySlider slider = mySlider;
        if (slider != null) {
            lastValue = slider.getValue();
        }
        return lastValue;
    }

    /**
     * Sets the slider value directly, without updating the remembered last value.
     */
    public void setIndicatorValue(double value) {
        MySlider slider = mySlider;
        if (slider != null) {
            slider.setValue(value);
        }
    }

    @Override
    public void moveToX(double x) {
        // Converts the percentage to pixels: a width of 200 at 50% gives x = 100.
        x = thumbPane.getWidth() * (x / 100.0);
        // With a 30 px label, any x under 40 hides the min label so the value label does not cover
        // it.
        if (x < thumbLabel.getWidth() + 10.0) {
            if (minValueLabel.isVisible())
                minValueLabel.setVisible(false);
        } else if (!minValueLabel.isVisible())
            minValueLabel.setVisible(true);

        // Mirror case: with a width of 200 and a 30 px label, any x above 160 hides the max label.
        if (x > (thumbPane.getWidth() - thumbLabel.getWidth() - 10.0)) {
            if (maxValueLabel.isVisible())
                maxValueLabel.setVisible(false);
        } else if (!maxValueLabel.isVisible())
            maxValueLabel.setVisible(true);
        // Centres the label on x but keeps it inside the pane: x = 100 gives 85, x = 5 gives 0,
        // and x = 195 gives 170 so the label ends at the right edge.
        if (x - (thumbLabel.getWidth() / 2.0) < 0.0)
            x = 0.0;
        else if ((x + (thumbLabel.getWidth() / 2.0)) > thumbPane.getWidth())
            x = thumbPane.getWidth() - thumbLabel.getWidth();
        else
            x -= thumbLabel.getWidth() / 2.0;
        thumbLabel.setLayoutX(x);
    }

    public String getThumbLabelSuffix() {
        return thumbLabelSuffix.get();
    }

    public SimpleStringProperty thumbLabelSuffixProperty() {
        return thumbLabelSuffix;
    }

    public void setThumbLabelSuffix(String thumbLabelSuffix) {
        // The new text is appended to the current format after a space, so "%.0f" plus "dB"
        // becomes "%.0f dB" and shows "42 dB"; repeated calls keep appending.
        thumbLabelSuffix = getThumbLabelSuffix() + " " + thumbLabelSuffix;
        this.thumbLabel.textProperty().unbind();
        this.thumbLabel.textProperty().bind(mySlider.valueProperty().asString(thumbLabelSuffix));
        this.thumbLabelSuffix.set(thumbLabelSuffix);
    }

    public boolean isShowBoundaryValues() {
        return showBoundaryValues.get();
    }

    public SimpleBooleanProperty showBoundaryValuesProperty() {
        return showBoundaryValues;
    }

    public void setShowBoundaryValues(boolean showBoundaryValues) {
        this.showBoundaryValues.set(showBoundaryValues);
    }

    @Override
    public void onRelease() {
        // Saved first so getValue still returns the final value once mySlider is null.
        lastValue = mySlider.getValue();
        if (changeListener != null)
            mySlider.valueProperty().removeListener(changeListener);
        mySlider.prefWidthProperty().unbind();
        mySlider.prefHeightProperty().unbind();
        thumbPane.prefWidthProperty().unbind();
        thumbPane.prefHeightProperty().unbind();
        thumbLabel.textProperty().unbind();
        // Empties every container and drops the node references, so this pane no longer holds any
        // of its nodes.
        thumbPane.getChildren().clear();
        bottomPane.getChildren().clear();
        boundaryLabelsPane.getChildren().clear();
        getChildren().clear();
        thumbPane = null;
        bottomPane = null;
        boundaryLabelsPane = null;
        minValueLabel = maxValueLabel = null;
        mySlider = null;
    }
}
