/*
 * Acts as a narrow drag handle that resizes the bound pane vertically by changing its minimum
 * height as the mouse is dragged, showing a resize cursor while hovered.
 */
package net.calrora.client.views.chat.messageutil;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ChangeHeightPane extends HBox {

  private double yOffset;
  private final Pane bindedPane;

  public ChangeHeightPane(Pane bindedPane) {
    this.bindedPane = bindedPane;
    setPrefWidth(10);
    this.setOnMouseExited(event -> {
      Node n = (Node) event.getSource();
      n.setCursor(Cursor.DEFAULT);
    });

    this.setOnMouseEntered(event -> {
      Node n = (Node) event.getSource();
      n.setCursor(Cursor.N_RESIZE);
    });

    this.setOnMousePressed(event -> yOffset = event.getScreenY());

    this.setOnMouseDragged(event -> {
      // Adds only the movement since the last event: min height 100, pressed at screen Y 300,
      // dragged to 320 gives 120.
      int height = (int) (bindedPane.getMinHeight() + (event.getScreenY() - yOffset));
      bindedPane.setMinHeight(height);
      // Resetting the anchor keeps the next drag event from re-adding the same movement.
      yOffset = event.getScreenY();
    });

    setStyle(
        "            -fx-background-color: #11182e;" +
        "            -fx-border-radius: 0 8 8 0;" +
        "            -fx-background-radius: 0 8 8 0;" +
        "            -fx-border-width: 0 0 0 0;" +
        "            -fx-background-insets: 0;"
    );
  }

}
