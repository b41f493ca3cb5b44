/*
 * Builds a custom tray menu as a JavaFX popup instead of a native menu. Callers add plain or
 * checkbox items through fluent methods, then call build once to turn the list into a popup, then
 * call show with a screen point. show creates a tiny, almost transparent stage that owns the popup
 * and is kept on top. Hiding the popup, whether from a pick, from autohide or from the pointer
 * leaving the menu, closes that stage. Items added after build do not appear until build runs
 * again.
 */
package net.calrora.client.views.mainview;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

public class TrayMenu {
    /**
     * Also used as the popup height in show, so the popup is laid out as a square.
     */
    private final double POPUP_WIDTH = 180;
    private final double LINE_HEIGHT = 22;
    /**
     * Holds only the most recent instance; getInstance replaces it each time.
     */
    private static TrayMenu trayMenu;
    private final List<MenuItemData> items = new ArrayList<>();
    private Popup popup;
    private Stage primaryStage;

    /**
     * Shared by every item and run on press. Lowering the stage happens at once, but hiding is
     * deferred to a later UI pulse, so the item's own handler still runs while the popup is open.
     */
    private final EventHandler<MouseEvent> hideEvent = event -> {
        primaryStage.setAlwaysOnTop(false);
        Platform.runLater(() -> popup.hide());
    };

    /**
     * Per-item settings read by createPopup. isSelected is only the starting state of the
     * checkbox, because clicks on the CheckBox are never written back here.
     */
    class MenuItemData {
        private final String title;
        private final EventHandler<MouseEvent> event;
        private final boolean isCheckBox;
        private boolean isSelected;

        public MenuItemData(String title, EventHandler<MouseEvent> event, boolean isCheckBox) {
            this.title = title;
            this.event = event;
            this.isCheckBox = isCheckBox;
        }

        public String getTitle() {
            return title;
        }

        public EventHandler<MouseEvent> getEvent() {
            return event;
        }

        public boolean isCheckBox() {
            return isCheckBox;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }


    private TrayMenu() {
    }

    public static TrayMenu getInstance() {
        trayMenu = new TrayMenu();
        return trayMenu;
    }

    public TrayMenu addItemMenu(String title, EventHandler<MouseEvent> event) {
        items.add(new MenuItemData(title, event, false));
        return this;
    }

    public TrayMenu addCheckBoxItemMenu(String title, EventHandler<MouseEvent> event) {
        items.add(new MenuItemData(title, event, true));
        return this;
    }

    public TrayMenu addCheckBoxItemMenu(String title, EventHandler<MouseEvent> event, boolean isSelected) {
        MenuItemData item = new MenuItemData(title, event, true);
        item.setSelected(isSelected);
        items.add(item);
        return this;
    }

    public TrayMenu build() {
        popup = createPopup();
        return this;
    }

    public void show(double x, double y) {
        Platform.runLater(() -> {
            // Hides any popup still showing before it is positioned again.
            popup.hide();
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            double w = POPUP_WIDTH;
            double h = POPUP_WIDTH;
            popup.setWidth(w);
            popup.setHeight(h);

            // Clamps the point so the square fits inside the primary screen's visible area, then
            // shifts it 10 px left. For example, with maxX 1920 and x 1900 the result is min(1900,
            // 1740) - 10 = 1730.
            double px = Math.min(x, screen.getMaxX() - w) - 10;
            // For example, with maxY 1040 and y 1060 the result is min(1060, 860) = 860, which
            // moves the popup up so it stays on screen.
            double py = Math.min(y, screen.getMaxY() - h);

            // Nearly invisible stage that owns the popup
            primaryStage = new Stage();
            primaryStage.initModality(Modality.NONE);
            primaryStage.initStyle(StageStyle.UTILITY);
            // Together with the 1x1 size this keeps the owner window all but unseen while still
            // giving the popup a shown owner.
            primaryStage.setOpacity(0.01);
            primaryStage.setHeight(1);
            primaryStage.setWidth(1);
            primaryStage.show();
            // Raised above other windows so the popup opens on top; hideEvent lowers it again.
            primaryStage.setAlwaysOnTop(true);
            popup.show(primaryStage, px, py);
        });
    }

    private Popup createPopup() {
        final Popup popup = new Popup();
        // Autohide lets a click elsewhere dismiss the menu.
        popup.setAutoHide(true);
        // The owner stage goes with the popup, so no invisible stage stays behind.
        popup.setOnHidden(event -> primaryStage.close());

        VBox root = new VBox(8);
        // Leaving the menu area with the pointer also hides it.
        root.addEventFilter(MouseEvent.MOUSE_EXITED, event -> popup.hide());
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));


        VBox contentPane = new VBox(5);

        for (MenuItemData itemData : items) {
            HBox hBox = getItemLabel(itemData);
            //it's checkBox style:
            if (itemData.isCheckBox) {
                CheckBox cb = new CheckBox();
                // The hide handler is registered before the item's handler, so both run on each
                // press of the checkbox itself.
                cb.addEventHandler(MouseEvent.MOUSE_PRESSED, hideEvent);
                cb.addEventHandler(MouseEvent.MOUSE_PRESSED, itemData.event);
                cb.setSelected(itemData.isSelected());
                setMouseCursor(cb);
                cb.setGraphic(hBox);
                // The 10 px less than the popup width leaves room for the content pane's padding.
                cb.setMinWidth(POPUP_WIDTH - 10);
                contentPane.getChildren().add(cb);
                Theme.getInstance().applyTabCellTo(cb, false);
                setSelection(cb);
            } else {
                hBox.setMinWidth(POPUP_WIDTH - 10);
                Theme.getInstance().applyTabCellTo(hBox, false);
                setSelectionBox(hBox);
                contentPane.getChildren().add(hBox);
            }
        }

        contentPane.setMinWidth(POPUP_WIDTH);
        contentPane.setPadding(new Insets(10));
        // The stylesheet is loaded from the classpath, so the resource must ship with the
        // application.
        contentPane.getStylesheets().add(getClass().getResource("/extracss/tray.css").toExternalForm());
        contentPane.setStyle(
                "-fx-background-color: #f1f2f5;\n" +
                        "    -fx-border-color: #555;\n" +
                        "    -fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";\n" +
                        "    -fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";"
        );

        root.getChildren().add(contentPane);

        popup.getContent().add(root);

        return popup;
    }

    private HBox getItemLabel(MenuItemData itemData) {
        HBox hBox = new HBox();
        Label label = new Label(itemData.getTitle());
        // Plain items get a 30 px left inset and checkbox items get 10.
        hBox.setPadding(new Insets(5, 0, 5, itemData.isCheckBox ? 10 : 30));
        label.setMinHeight(LINE_HEIGHT);
        label.setMaxHeight(LINE_HEIGHT);
        // Fixed at 20 px under the popup width so labels line up in one column.
        label.setMinWidth(POPUP_WIDTH - 20);
        hBox.getChildren().add(label);
        HBox.setHgrow(label, Priority.ALWAYS);

        setMouseCursor(hBox);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, label);
        label.addEventHandler(MouseEvent.MOUSE_PRESSED, hideEvent);
        label.addEventHandler(MouseEvent.MOUSE_PRESSED, itemData.event);
        // Consuming at the label stops the press from bubbling to the row. When the row is a
        // checkbox graphic, it also stops the press from reaching the CheckBox, so each press runs
        // the item's action once.
        label.addEventHandler(MouseEvent.MOUSE_PRESSED, MouseEvent::consume);
        hBox.addEventHandler(MouseEvent.MOUSE_PRESSED, hideEvent);
        hBox.addEventHandler(MouseEvent.MOUSE_PRESSED, itemData.event);
        // The row repeats the handlers so presses on its padding, outside the label, also act.
        hBox.addEventHandler(MouseEvent.MOUSE_PRESSED, MouseEvent::consume);
        return hBox;
    }

    /**
     * Does the same as setSelectionBox, but takes any Region so it fits the CheckBox.
     */
    private void setSelection(Region pane) {
        pane.setOnMouseEntered(event -> Theme.getInstance().applyTabCellTo(pane, true));
        pane.setOnMouseExited(event -> Theme.getInstance().applyTabCellTo(pane, false));
    }

    private void setSelectionBox(Pane pane) {
        pane.setOnMouseEntered(event -> Theme.getInstance().applyTabCellTo(pane, true));
        pane.setOnMouseExited(event -> Theme.getInstance().applyTabCellTo(pane, false));
    }

    private void removeSelection(Pane pane) {
        pane.setOnMouseEntered(null);
        pane.setOnMouseExited(null);
    }


    private void dispose() {
        for (Node node : popup.getContent()) {
            if (node instanceof VBox) {
                VBox root = (VBox) node;
                Node node1 = root.getChildren().get(0);
            }
        }
    }

    /**
     * Delegates to the client's shared cursor setting so menu rows show the same pointer as the
     * rest of the client.
     */
    public void setMouseCursor(Node node) {
        ClientSingleton.getInstance().setMouseCursor(node);
    }
}
