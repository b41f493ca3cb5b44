/*
 * A square JavaFX radio-style control: an HBox holding one centered Label that acts as the dot,
 * with selection shown by restyling both. Two integer properties size the box and the dot, and
 * listeners copy each new value into min, max and pref width and height, pinning both to that
 * size. setSelected builds inline CSS from the current sizes and colors. Changes made through
 * setBorderColor, setDotColor or the size setters therefore show only after the next setSelected
 * call.
 */
package net.calrora.client.views.settings;

import java.util.Optional;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

public class MyRadioButton extends HBox {
	private String borderColor = "#969aae";
	/**
	 * Filled from the shared style lookup when the button is built, and setDotColor replaces it.
	 * Selecting calls get() on it, so it must hold a value by then.
	 */
	private Optional<String> dotColor = ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE);

	private boolean isSelected;
	private final SimpleIntegerProperty dotRadius = new SimpleIntegerProperty();
	private final SimpleIntegerProperty radioRadius = new SimpleIntegerProperty();

	public void setBorderColor(String unselectedBorderColor) {
		this.borderColor = unselectedBorderColor;
	}

	public void setDotColor(String selectedDotColor) {
		this.dotColor = Optional.of(selectedDotColor);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		// Both pane styles use the box size as every corner radius and differ only by one space.
		// Selection therefore shows solely through the label's background: white when unselected,
		// the dot color when selected.
		String unSelectedPaneStyle = "-fx-border-radius: " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius()
		+ "; -fx-background-radius: " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius()
		+ "; -fx-background-color: #ffffff;"
		+ "-fx-border-color: " + borderColor + ";-fx-border-width: 1";
		String selectedPaneStyle = "-fx-border-radius: " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius()
		+ "; -fx-background-radius:" + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius() + " " + getRadioRadius()
		+ "; -fx-background-color: #ffffff;"
		+ "-fx-border-color: " + borderColor + ";-fx-border-width: 1";
		String unSelectedLabelPaneStyle = "-fx-border-radius:" + getDotRadius() + "; -fx-background-radius: " + getDotRadius() + "; -fx-background-color: #ffffff;";
		String selectedLabelPaneStyle = "-fx-border-radius:" + getDotRadius() + "; -fx-background-radius: " + getDotRadius() + "; -fx-background-color:" + dotColor.get();
		this.setStyle(isSelected ? selectedPaneStyle : unSelectedPaneStyle);
		this.label.setStyle(isSelected ? selectedLabelPaneStyle : unSelectedLabelPaneStyle);

		this.isSelected = isSelected;
	}

	public int getDotRadius() {
		return this.dotRadius.get();
	}

	public SimpleIntegerProperty dotRadiusProperty() {
		return this.dotRadius;
	}

	public void setDotRadius(int dotRadius) {
		this.dotRadius.set(dotRadius);
	}

	public int getRadioRadius() {
		return this.radioRadius.get();
	}

	public SimpleIntegerProperty radioRadiusProperty() {
		return this.radioRadius;
	}

	public void setRadioRadius(int radioRadius) {
		this.radioRadius.set(radioRadius);
	}

	/**
	 * Created in the constructor before setSelected first runs, since setSelected styles it.
	 */
	private final Label label;

	public MyRadioButton() {
		this.label = new Label();
		this.getChildren().add(this.label);
		this.setAlignment(Pos.CENTER);
		// The value is used as both width and height, so the box is square. Setting min, max and
		// pref together keeps the parent layout from resizing it.
		this.radioRadius.addListener((observable, oldValue, newValue) -> {
			this.setMinWidth(newValue.doubleValue());
			this.setMinHeight(newValue.doubleValue());
			this.setMaxWidth(newValue.doubleValue());
			this.setMaxHeight(newValue.doubleValue());
			this.setPrefWidth(newValue.doubleValue());
			this.setPrefHeight(newValue.doubleValue());
		});
		// The dot label is pinned the same way, and the HBox's center alignment keeps it in the
		// middle of the box.
		this.dotRadius.addListener((observable, oldValue, newValue) -> {
			this.label.setMinWidth(newValue.doubleValue());
			this.label.setMinHeight(newValue.doubleValue());
			this.label.setMaxWidth(newValue.doubleValue());
			this.label.setMaxHeight(newValue.doubleValue());
			this.label.setPrefWidth(newValue.doubleValue());
			this.label.setPrefHeight(newValue.doubleValue());
		});
		ClientSingleton.getInstance().setMouseCursor(this);
		// The listeners are registered first, so these sets fire them: each property changes from
		// its default 0. This sizes the box to 19 by 19 and the dot to 13 by 13.
		this.radioRadius.set(19);
		this.dotRadius.set(13);
		// Applies the unselected styles last, once the label exists and both sizes are set, since
		// the style strings read them.
		this.setSelected(false);
	}
}
