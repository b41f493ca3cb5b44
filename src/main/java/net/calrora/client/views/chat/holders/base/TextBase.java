/*
 * Lays out one styled text block in an AnchorPane with 10 px margins and fixes the pane's height
 * shortly after the text is added. addTextArea builds the TextFlow in a theme color that depends
 * on isComment. A delayed GUI-thread task then measures the flow's children with computePrefHeight
 * and sets min, pref and max height together.
 */
package net.calrora.client.views.chat.holders.base;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class TextBase extends AnchorPane {
	protected boolean isComment;

	protected void addTextArea(String content, String inputText) {
		String color = Theme.getInstance().getCommentTextFill(isComment);
		TextFlow detailTextFlow = ClientSingleton.getInstance().addStyledTextArea(content, inputText, color, 15);
		detailTextFlow.setMinWidth(350);
		setTopAnchor(detailTextFlow, Double.valueOf(10));
		setBottomAnchor(detailTextFlow, Double.valueOf(10));
		setRightAnchor(detailTextFlow, Double.valueOf(10));
		setLeftAnchor(detailTextFlow, Double.valueOf(10));

		getChildren().add(detailTextFlow);
		setTextHeight(detailTextFlow);
	}

	private void setTextHeight(TextFlow textFlow) {
		// Runs 20 ms later on the GUI thread, once the flow's children have layout positions.
		// Content 40 px high gives 60 px; anything under 26 px is raised to 26, giving 46; the
		// added 20 covers the top and bottom anchors.
		TimerExecutor.getInstance().setMyAction(() -> {
			double height = 0;
			height = Math.max(computePrefHeight(textFlow.getChildren()), 26) + 20;
			setPrefHeight(height);
			setMinHeight(height);
			setMaxHeight(height);
		}).startWithDelayInGUIThread(20L);
	}

	/**
	 * Measures from the highest child top to the lowest child bottom, both starting at 0, so the
	 * span always includes y = 0. Unmanaged children are skipped.
	 */
	protected double computePrefHeight(final ObservableList<Node> children) {
		double minY = 0;
		double maxY = 0;
		for (int i = 0, max = children.size(); i < max; i++) {
			final Node node = children.get(i);
			if (node.isManaged()) {
				final double y = node.getLayoutBounds().getMinY() + node.getLayoutY();
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y + boundedSize(node.prefHeight(-1), node.minHeight(-1), node.maxHeight(-1)));
			}
		}
		return maxY - minY;
	}

	/**
	 * Clamps value into min..max, and max never falls below min: with 50, 20 and 30 it returns 30,
	 * while with 50, 20 and 10 it returns 20.
	 */
	double boundedSize(final double value, final double min, final double max) {
		return Math.min(Math.max(value, min), Math.max(min, max));
	}
}
