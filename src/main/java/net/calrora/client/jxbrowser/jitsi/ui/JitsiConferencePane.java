package net.calrora.client.jxbrowser.jitsi.ui;

import com.teamdev.jxbrowser.view.javafx.BrowserView;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import net.calrora.client.jxbrowser.jitsi.JitsiSession;

/**
 * UI component that wraps the JxBrowser BrowserView.
 * Very simple, just a StackPane containing the BrowserView.
 */
public class JitsiConferencePane extends HBox {

	public JitsiConferencePane(BrowserView browserView,
			final JitsiSession session,
			final Runnable onClose) {

		// Each level lifts its max size to Double.MAX_VALUE so it can stretch to whatever space
		// its parent offers, letting the browser view fill the pane.
		setMaxWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);

		StackPane browserContainer = new StackPane();

		// ALWAYS gives the container all spare width of this HBox.
		HBox.setHgrow(browserContainer, Priority.ALWAYS);
		browserContainer.setMaxWidth(Double.MAX_VALUE);
		browserContainer.setMaxHeight(Double.MAX_VALUE);

		browserView.setMaxWidth(Double.MAX_VALUE);
		browserView.setMaxHeight(Double.MAX_VALUE);
		// Keep BrowserView centred in the container
		StackPane.setAlignment(browserView, Pos.CENTER);

		browserContainer.getChildren().add(browserView);
		getChildren().add(browserContainer);
	}

}
