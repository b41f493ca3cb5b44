/*
 * Draws a speed-dial section header row made of a title label and an arrow button. Clicking the
 * label or the arrow's box flips the SpeedDialHeader's collapsed flag and asks
 * ISpeedDialTabActions to remove or re-add that section's cells, then turns the arrow.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

public class SpeedDialHeaderCellView extends HBox {

	private Label fx_lbTitle;
	private ArrowImageButton fx_ivArrow;
	private final ISpeedDialTabActions iTabActions;
	private final SpeedDialHeader speedDialHeader;

	@Override
	public double computeMinWidth(double v) {
		return 280;
	}

	@Override
	public double computePrefWidth(double v) {
		return 280;
	}

	@Override
	public double computePrefHeight(double v) {
		return 32d;
	}

	/**
	 * speedDialHeader must be set before initComponents, which reads its collapse flag to choose
	 * the arrow's starting direction.
	 */
	public SpeedDialHeaderCellView(ISpeedDialTabActions iTabActions, SpeedDialHeader speedDialHeader) {
		this.speedDialHeader = speedDialHeader;
		this.iTabActions = iTabActions;

		setStyle("-fx-background-color: transparent;");
		// initComponents replaces this padding with one that adds 5 at top and bottom.
		setPadding(new Insets(0, 0, 0, 18));
		
		initComponents();

		// The title is set only after initComponents has created the label.
		this.fx_lbTitle.setText(speedDialHeader.getTitle());

		ClientSingleton.getInstance().setFocusNotTraversable(this);
	}

	private void initComponents() {
		setPadding(new Insets(5, 0, 5, 18));

		this.fx_lbTitle = new Label();
		fx_lbTitle.setPrefHeight(40.0);
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbTitle);
		fx_lbTitle.setStyle("-fx-font-size: 14" + Theme.getFontResolution());

		this.getChildren().add(fx_lbTitle);

		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		hBox.setPrefWidth(30);
		hBox.setMinWidth(30);
		VBox.setMargin(hBox, new Insets(10, 0, 10, 0));

		// The arrow starts in its expanded position when the header is not collapsed.
		fx_ivArrow = new ArrowImageButton(!speedDialHeader.isCollapse());
		fx_ivArrow.setSize(14, 14);
		fx_ivArrow.setBackgroundColor("transparent");
		fx_ivArrow.addMouseEventHandler(event -> fx_ivArrow.makeClick());
		hBox.getChildren().add(fx_ivArrow);
		getChildren().add(hBox);

		ClientSingleton.getInstance().setMouseCursor(hBox);
		ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);

		// A click on the box or the label toggles the section first, then turns the arrow to
		// match.
		hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			collapse();
			fx_ivArrow.makeClick();
		});

		fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			collapse();
			fx_ivArrow.makeClick();
		});
	}

	/**
	 * Flips the flag first, then reads the new value: going from expanded (false) to true removes
	 * the cells, and going from true to false adds them back.
	 */
	private void collapse() {
		speedDialHeader.setCollapse(!speedDialHeader.isCollapse());

		if (speedDialHeader.isCollapse()) {
			iTabActions.removeCells(speedDialHeader);
		} else {
			iTabActions.addCells(speedDialHeader);
		}
	}
}
