/*
 * Base pane for one search result row: an AnchorPane whose single VBox fills it, and into which
 * subclasses put panes of highlighted text flows. Hover switches the row between the colour passed
 * to the constructor and the theme's selected cell colour through setItemStyle, which does nothing
 * here. Scroll events go to the selection item, and every height change of the row is written back
 * into its SearchObject. Text flows built here take the pressed handler that was stored at the
 * time they are built, so addMousePressedEvent comes first, and dispose removes the stored
 * handlers from the whole node tree.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.base;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;

public class SearchBaseViewWithTextFlow extends AnchorPane {

    protected final int LEFT_PADDING = 10;

    private final VBox vbContent;
    protected final ISearchSelectionItem iSearchSelectionItem;
    protected SearchObject searchObject;
    /**
     * Colour applied when the pointer leaves the row; fixed at construction.
     */
    private final String unSelectedColor;
    /**
     * Theme value for a selected cell, applied on mouse enter and by checkSelected.
     */
    private String selectedColor;
    /**
     * True while the pointer is over the row, so checkSelected knows whether to restore the hover
     * style.
     */
    private boolean isMouseEntered;
    /**
     * Stored handlers, kept so the add methods can remove an earlier one and dispose can strip
     * them from every node.
     */
    private EventHandler<MouseEvent> mousePressedEvent, mouseEnteredEvent, mouseExitedEvent;

    public ISearchSelectionItem getiSearchSelectionItem() {
        return iSearchSelectionItem;
    }

    /**
     * Fixed at 280 whatever height is passed, so a row never shrinks below that width.
     */
    public double computeMinWidth(double d) {
        return 280.0;
    }

    public double computePrefWidth(double v) {
        return 280.0;
    }

    public SearchBaseViewWithTextFlow(SearchObject searchObject, ISearchSelectionItem iSearchSelectionItem, String color) {
        vbContent = new VBox();
        isMouseEntered = false;
        selectedColor = ClientSingleton.getInstance().getStyleValue(Constants.TABS_SELECTED_CELL);

        this.searchObject = searchObject;
        this.iSearchSelectionItem = iSearchSelectionItem;
        unSelectedColor = color;

        // As an event filter it runs in the capturing phase, before any child's handler sees the
        // scroll event.
        EventHandler wheelListener = (EventHandler<ScrollEvent>) this.iSearchSelectionItem::chatFireScrollEvent;
        this.addEventFilter(ScrollEvent.ANY, wheelListener);
        // Only the left side is inset, by 18 pixels.
        this.setPadding(new Insets(0,0,0,18)); // on top, on right, on bottom, on left
        this.getChildren().add(vbContent);

        // Registered through the add methods rather than directly, so the handlers are stored and
        // dispose can remove them.
        this.addMouseExitedEvent(e -> {
            this.setItemStyle(unSelectedColor);
            isMouseEntered = false;
        });

        this.addMouseEnteredEvent(e -> {
            isMouseEntered = true;
            this.setItemStyle(selectedColor);
        });
        if ((searchObject.getType() == SearchObject.ITEM_MODE.CONTACT_ITEM || searchObject.getType() == SearchObject.ITEM_MODE.SERVICE_CONTACT_ITEM || searchObject.getType() == SearchObject.ITEM_MODE.SESSION_ITEM) && Theme.getInstance().isDarkTheme()) {
            selectedColor = ClientSingleton.getInstance().getStyleValue(Constants.TABS_SELECTED_CELL);
        }
        // Anchoring all four sides to zero makes the VBox fill the pane.
        AnchorPane.setTopAnchor(vbContent, 0d);
        AnchorPane.setBottomAnchor(vbContent, 0d);
        AnchorPane.setRightAnchor(vbContent, 0d);
        AnchorPane.setLeftAnchor(vbContent, 0d);

        // Stores the height truncated to int, for example 52.7 becomes 52.
        this.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                searchObject.setViewHeight(newValue.intValue());
            }
        });
    }

    /**
     * Does nothing while the pointer is outside the row, so the unselected style is left as it is.
     */
    public void checkSelected() {
        if (isMouseEntered) {
            this.setItemStyle(selectedColor);
        }
    }

    /**
     * Skips a pane that is already present, since JavaFX rejects a duplicate child with an
     * exception.
     */
    protected void addChild(Pane node) {
        if (!vbContent.getChildren().contains(node)) {
            vbContent.getChildren().add(node);
        }
    }

    /**
     * The index must lie between 0 and the current child count.
     */
    protected void addChild(int index, Pane node) {
        if (!vbContent.getChildren().contains(node)) {
            vbContent.getChildren().add(index, node);
        }
    }

    protected void removeChild(Pane node) {
        vbContent.getChildren().remove(node);
    }

    protected boolean hasChild(Pane node) {
        return vbContent.getChildren().contains(node);
    }

    /**
     * Keeps the pane 10 pixels narrower than the VBox, for example 270 for a VBox 280 wide.
     */
    protected void bindWidth(Pane pane){
        pane.prefWidthProperty().bind(vbContent.widthProperty().subtract(10));
    }

    /**
     * Each call adds a handler to the pane; only the latest one is kept in the field, and that one
     * is attached to later text flows and removed by dispose.
     */
    public void addMousePressedEvent(EventHandler<MouseEvent> mousePressedEvent) {
        this.mousePressedEvent = mousePressedEvent;
        this.addEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedEvent);
    }

    /**
     * A null argument removes the stored handler, while a handler that is not null is added
     * without removing the one before it; either way the field then holds the argument.
     */
    public void addMouseExitedEvent(EventHandler<MouseEvent> mouseExitedEvent) {
        if (mouseExitedEvent == null) {
            if (this.mouseExitedEvent != null) {
                this.removeEventHandler(MouseEvent.MOUSE_EXITED, this.mouseExitedEvent);
            }
        } else {
            this.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExitedEvent);
        }

        this.mouseExitedEvent = mouseExitedEvent;
    }

    public void addMouseEnteredEvent(EventHandler<MouseEvent> mouseEnteredEvent) {
        if (mouseEnteredEvent == null) {
            if (this.mouseEnteredEvent != null) {
                this.removeEventHandler(MouseEvent.MOUSE_ENTERED, this.mouseEnteredEvent);
            }
        } else {
            this.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEnteredEvent);
        }

        this.mouseEnteredEvent = mouseEnteredEvent;
    }

    /**
     * Uses the default font colour and size 12.
     */
    protected TextFlow addStyledTextArea(Pane pane, String text, String customStyle) {
        return addStyledTextArea(pane,text,customStyle,MyStyledTextArea.getFontColor(),12);
    }

    protected TextFlow addStyledTextArea(Pane pane, String text, String customStyle, int size) {
        return addStyledTextArea(pane,text,customStyle,MyStyledTextArea.getFontColor(),size);
    }

    /**
     * Null text becomes empty. The anchors only take effect when the pane is an AnchorPane. The
     * stored pressed handler is attached so that clicks on the text act like clicks on the row.
     */
    protected TextFlow addStyledTextArea(Pane pane, String text, String customStyle, String color, int size) {
        if (text == null) {
            text = "";
        }
        TextFlow mlStyledTextArea = ClientSingleton.getInstance().addStyledTextArea(text,customStyle, color, size);
        AnchorPane.setTopAnchor(mlStyledTextArea, 0d);
        AnchorPane.setBottomAnchor(mlStyledTextArea, 0d);
        AnchorPane.setRightAnchor(mlStyledTextArea, 0d);
        AnchorPane.setLeftAnchor(mlStyledTextArea, 0d);
        pane.getChildren().add(mlStyledTextArea);
        mlStyledTextArea.addEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedEvent);

        return mlStyledTextArea;
    }


    /**
     * Uses the default font colour and size 12.
     */
    public void setContentToStyledTextArea(TextFlow mlStyledTextArea, String text) {
        setContentToStyledTextArea(mlStyledTextArea, text, MyStyledTextArea.getFontColor(),12);
    }

    public void setContentToStyledTextArea(TextFlow mlStyledTextArea, String text, int size) {
        setContentToStyledTextArea(mlStyledTextArea, text, MyStyledTextArea.getFontColor(),size);
    }

    /**
     * Splits text into Text runs against the current input text, to mark the matched ranges. On
     * any exception the error is logged and the plain text replaces the content as one unstyled Text.
     */
    public void setContentToStyledTextArea(TextFlow mlStyledTextArea, String text, String color, int size) {
        try {
            List<Text> indexes = ClientSingleton.getInstance().getIndexRanges(text, iSearchSelectionItem.getInputText(), color,size);
            // Cleared only after the runs are built, so if building them fails the catch block
            // still replaces the old content.
            mlStyledTextArea.getChildren().clear();
            for (Text indexRangeNode : indexes) {
                mlStyledTextArea.getChildren().add(indexRangeNode);
            }
        } catch (Exception ex) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error setContentToStyledTextArea : " + text + " e: " + ex.getMessage());
            mlStyledTextArea.getChildren().clear();
            mlStyledTextArea.getChildren().add(new Text(text));
        }
    }

    /**
     * Removes the stored handlers from the pane and from every node below it, including the text
     * flows.
     */
    public void dispose() {
        removeHandlers(this);
    }

    /**
     * Walks the tree depth first through getChildrenUnmodifiable and removes the stored handlers
     * from each node.
     */
    private void removeHandlers(Node item) {
        item.removeEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedEvent);
        if (mouseEnteredEvent != null) {
            item.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEnteredEvent);
        }
        if (mouseExitedEvent != null) {
            item.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExitedEvent);
        }
        if (item instanceof Parent) {
            for (Node child : ((Parent) item).getChildrenUnmodifiable()) {
                removeHandlers(child);
            }
        }
    }

    /**
     * In the dark theme the colour comes from the theme style value; otherwise it is a fixed grey.
     */
    private String getColor() {
        return (Theme.getInstance().isDarkTheme()) ? ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL) : "#646a7e";
    }

    /**
     * Empty here; the hover handlers and checkSelected call it, so a row changes colour only where
     * its class overrides this method.
     */
    public void setItemStyle(String color) {
    }

    /**
     * Empty here; SearchCell calls it when it reuses this view for another item of the same type.
     */
    public void update(SearchObject searchObject) {
    }

    /**
     * Inline CSS that gives a background colour, a hand cursor and matching border and background
     * radii.
     */
    protected String getStyle(String color) {
        return "-fx-background-color:" + color + ";" +
                " -fx-cursor: hand;-fx-border-radius: " + Constants.SEARCH_TEXT_FIELD_RADIUS + ";" +
                "-fx-background-radius: " + Constants.SEARCH_TEXT_FIELD_RADIUS + ";";
    }
}
