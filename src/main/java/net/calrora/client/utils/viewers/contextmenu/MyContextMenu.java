/*
 * Builds a pop-up menu of clickable text rows, shown either in its own transparent stage tied to
 * an owner window or embedded elsewhere through getContextMenuMenuPane. Rows are added through
 * addMenuItem, which stores each title in items and its click handler in eventMap, and recomputes
 * maxHeight. The show methods then size and place the stage from maxHeight and MAX_MENU_WIDTH. A
 * click updates selectedIndex and notifies every registered IMenuActionListener. Losing focus
 * hides the stage and calls dropDownHided on the listeners. onRelease detaches the listeners and
 * empties the rows, so a released menu must be refilled before it is shown again.
 */
package net.calrora.client.utils.viewers.contextmenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.combobox.IComboBoxActionListener;
import net.calrora.client.utils.viewers.mylistview.MyListView;

public class MyContextMenu implements IActionOnRelease {

    /**
     * Passed to IComboBoxActionListener listeners on a click in place of the selected item.
     */
    private String elementId;
    private MyListView myListView;
    private VBox mainPane;
    private Stage stage;

    private final String FOCUSED_BACKGROUND = "-fx-font-weight: bold;-fx-background-color: %s;-fx-text-fill: %s;";
    /**
     * Rewritten by every addMenuItem call with that row's text colour, so hover-exit and
     * setSelectedItem reset all rows to the colour of the most recently added row.
     */
    private String NOT_FOCUSED_BACKGROUND = "-fx-font-weight: bold;-fx-background-color: transparent;-fx-text-fill:black;";

    private final VBox menuPane;
    /**
     * Caps the list part of maxHeight; one extra MAX_ITEM_HEIGHT is always added on top of this
     * cap.
     */
    private final int MAX_MENU_HEIGHT = 350;
    /**
     * Not final: addItemsList (with resize) and setWidth both change it, and show(Node) uses it
     * for right-edge alignment.
     */
    private double MAX_MENU_WIDTH = 160;
    private final int MAX_ITEM_HEIGHT = 40;
    private int maxHeight = MAX_ITEM_HEIGHT;
    private boolean withSelection = false;
    /**
     * -1 means nothing is selected, and getSelectedItem then returns an empty string.
     */
    private int selectedIndex = -1;
    private boolean isShowing = false;
    private String extraBackgroundColor = null;

    /**
     * Titles in insertion order; getSelectedItem indexes this list with selectedIndex, so it only
     * gives the right title while its order matches the row order.
     */
    private final List<Object> items = new ArrayList<>();
    private List<IMenuActionListener> iMenuActionListeners = new ArrayList<>();
    /**
     * Any width change snaps the stage back to MAX_MENU_WIDTH, which keeps the menu from being
     * resized away from its computed width.
     */
    private final ChangeListener<Number> stageWidthListener = (observable, oldValue, newValue) -> {
        stage.setMaxWidth(MAX_MENU_WIDTH);
        stage.setWidth(MAX_MENU_WIDTH);
    };

    /**
     * Re-clamps the stage's maximum height to the current maxHeight whenever the height changes.
     */
    private final ChangeListener<Number> stageHeightListener = (observable, oldValue, newValue) -> {
        stage.setMaxHeight(maxHeight);
    };
    /**
     * Registered on both the stage and mainPane, so losing focus on either one hides the menu.
     */
    private final ChangeListener<Boolean> stageFocusListener = (observable, oldValue, newValue) -> {
        if (!newValue) {
            hide();
        }
    };

    /**
     * Keyed by title string so onRelease can find and remove each label's click filter; a
     * duplicate title replaces the earlier entry.
     */
    private final Map<String, EventHandler<MouseEvent>> eventMap = new HashMap<>();
    /**
     * Hover highlighting applies only when selection mode is off; in selection mode the clicked
     * row keeps its highlight instead.
     */
    private final EventHandler<MouseEvent> enteredEventHandler = event -> {
        if (!isWithSelection()) {
            Pane labelItem = (Pane) event.getSource();
            labelItem.setStyle(getFOCUSED_BACKGROUND());
        }
    };
    private final EventHandler<MouseEvent> exitedEventHandler = event -> {
        if (!isWithSelection()) {
            Pane labelItem = (Pane) event.getSource();
            labelItem.setStyle(NOT_FOCUSED_BACKGROUND);
        }
    };

    private Stage getStage() {
        return this.stage;
    }

    /**
     * The default menu uses selection mode and is owned by the client's parent window.
     */
    public MyContextMenu() {
        this(true, ClientSingleton.getInstance().getParentWindow());
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Creates a menu without its own stage.
     *
     * @param withSelection whether clicked items stay selected
     */
    private MyContextMenu(boolean withSelection) {
        // No stage is created here; the pane gets its rounded background at once because the
        // caller embeds it through getContextMenuMenuPane.
        this.withSelection = withSelection;
        menuPane = getMenuPane();
        setMyBackground();
    }

    public void setExtraBackgroundColor(String extraBackgroundColor) {
        this.extraBackgroundColor = extraBackgroundColor;
    }

    /**
     * Applies the same radius to all four corners; show(Node) replaces this with a style whose
     * corner facing the anchor node is square.
     */
    private void setMyBackground() {
        String color = getBaseBackground();
        String style = "-fx-background-insets: 4 4 4 4; -fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);" +
                "-fx-background-color: %s;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";";

        this.mainPane.setStyle(Theme.getInstance().formatedString(style, color));
    }

    /**
     * Precedence: the colour set through setExtraBackgroundColor, then the dark-theme colour, then
     * white.
     */
    private String getBaseBackground() {
        if (extraBackgroundColor != null) {
            return extraBackgroundColor;
        }
        return Theme.getInstance().isDarkTheme() ? ClientSingleton.getInstance()
                .getStyleValue(Theme.ThemeType.DARK, Constants.SECOND_BASE_COLOR) : "white";
    }

    /**
     * The max height is applied here because an embedded pane has no stage listener to keep it in
     * step with maxHeight.
     */
    public Pane getContextMenuMenuPane() {
        mainPane.setMaxHeight(maxHeight);
        return this.mainPane;
    }

    /**
     * Builds the stage-backed menu; getMenuPane must run first because it creates the mainPane
     * that the scene wraps.
     */
    private MyContextMenu(boolean withSelection, Stage owner) {
        this.withSelection = withSelection;
        menuPane = getMenuPane();
        menuPane.setMinHeight(40);

        stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        // The scene starts at 0×0; the real size comes from the width set below and the height
        // that show sets.
        Scene scene = new Scene(mainPane, 0, 0);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.setMinWidth(mainPane.minWidth(-1));
        stage.setMinHeight(mainPane.minHeight(-1));
        stage.initModality(Modality.NONE);
        stage.setMaxWidth(MAX_MENU_WIDTH);
        stage.setWidth(MAX_MENU_WIDTH);
        // initOwner and initStyle have to be called before the stage is first shown, which is why
        // they are set in the constructor.
        stage.initOwner(owner);
        stage.widthProperty().addListener(stageWidthListener);
        stage.heightProperty().addListener(stageHeightListener);
        stage.focusedProperty().addListener(stageFocusListener);
        mainPane.focusedProperty().addListener(stageFocusListener);
        // These bindings let stage.setMaxHeight(maxHeight) in show drive the pane's height, and
        // through the getMenuPane bindings the list's height minus 30.
        mainPane.minHeightProperty().bind(stage.maxHeightProperty());
        mainPane.maxHeightProperty().bind(stage.maxHeightProperty());
        mainPane.prefHeightProperty().bind(stage.maxHeightProperty());
    }

    public static MyContextMenu getInstance() {
        return new MyContextMenu();
    }

    /**
     * Builds a menu without a stage; only withSelection shapes the result.
     */
    public static MyContextMenu getInstance(boolean withSelection, boolean isWithoutStage) {
        return new MyContextMenu(withSelection);
    }

    public static MyContextMenu getInstance(boolean withSelection, Stage owner) {
        return new MyContextMenu(withSelection, owner);
    }

    private boolean isWithoutStage() {
        return stage == null;
    }

    /**
     * With withResize, measures each title's Text layout width and widens MAX_MENU_WIDTH to the
     * widest, never below its current value, then adds 20. For example, a widest title of 200
     * gives 220, while titles all narrower than 160 give 180. Each call adds the 20 again, and
     * titles whose string is empty are skipped in both loops.
     */
    public void addItemsList(List<?> list, IMenuActionListener menuActionListener, boolean withResize) {
        if (withResize) {
            for (Object item : list) {
                if (item.toString().isEmpty()) {continue;}
                Text text = new Text(item.toString());
                double width = text.getLayoutBounds().getWidth();
                MAX_MENU_WIDTH = Math.max(MAX_MENU_WIDTH, width);
            }
            MAX_MENU_WIDTH += 20;
            stage.setWidth(MAX_MENU_WIDTH);
            mainPane.setMinWidth(MAX_MENU_WIDTH);
        }
        for (Object item : list) {
            if (item.toString().isEmpty()) {continue;}
            addMenuItem(item, menuActionListener);
        }
    }

    /**
     * Duplicates are dropped by equals. A null listener can be added once, since addMenuItem
     * passes null through, and every loop over this list skips nulls.
     */
    public void addIMenuActionListener(IMenuActionListener iMenuActionListener) {
        if (!this.iMenuActionListeners.contains(iMenuActionListener)) {
            this.iMenuActionListeners.add(iMenuActionListener);
        }
    }

    public void addMenuItem(Object title, EventHandler<MouseEvent> eventHandler) {
        addMenuItem(title, eventHandler, null, getColor());
    }

    public void addMenuItem(Object title, IMenuActionListener menuActionListener) {
        addMenuItem(title, null, menuActionListener, getColor());
    }

    public HBox addMenuItem(Object title, EventHandler<MouseEvent> eventHandler, IMenuActionListener menuActionListener) {
        return addMenuItem(title, eventHandler, menuActionListener, getColor());
    }

    private static String getColor() {
        return ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL);
    }

    /**
     * Listeners are shared, not tied to a row: each row's default handler notifies every listener
     * registered so far and any added later.
     */
    public HBox addMenuItem(Object title, EventHandler<MouseEvent> eventHandler, IMenuActionListener menuActionListener, String color) {
        this.addIMenuActionListener(menuActionListener);

        NOT_FOCUSED_BACKGROUND = "-fx-font-weight: bold;-fx-background-color: transparent;" +
                "-fx-text-fill:" + color + ";";
        final HBox itemBox = new HBox();
        // The title string becomes the row and label id, which removeMenuItem, setMenuItemTitle,
        // setSelectedItem and onRelease use for lookups.
        itemBox.setId(title.toString());
        // Row width follows the list width minus 10, so rows resize when the menu width changes.
        itemBox.prefWidthProperty().bind(myListView.widthProperty().subtract(10));
        itemBox.setMaxHeight(MAX_ITEM_HEIGHT);
        itemBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(itemBox, Priority.ALWAYS);
        final Label label = new Label(title.toString());
        label.setId(title.toString());
        label.setStyle("-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";" +
                "-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-font-weight: bold;" + NOT_FOCUSED_BACKGROUND);
        label.prefWidthProperty().bind(itemBox.widthProperty());
        label.setPadding(new Insets(0, 0, 0, 16));
        label.setPrefHeight(MAX_ITEM_HEIGHT);

        if (isWithSelection()) {
            // A default handler is built only when no handler is given and at least one listener
            // is registered.
            if (eventHandler == null && !this.iMenuActionListeners.isEmpty()) {
                eventHandler = event -> {
                    Label labelItem = (Label) event.getSource();
                    // setSelectedItem sets selectedIndex from the row position among menuPane's
                    // children and resets the other rows' style.
                    setSelectedItem(labelItem.getId());
                    labelItem.setStyle(getFOCUSED_BACKGROUND());
                    for (IMenuActionListener listener : this.iMenuActionListeners) {
                        if (listener == null) {continue;}
                        // Combo-box listeners receive elementId; all other listeners receive the
                        // title at selectedIndex.
                        if (listener instanceof IComboBoxActionListener) {
                            ((IComboBoxActionListener) listener).actionPerformed(elementId);
                        } else {
                            listener.actionPerformed(getSelectedItem());
                        }
                    }
                };
            }
            label.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
        } else {
            if (eventHandler == null) {
                eventHandler = event -> {
                    // Without selection mode the index comes from the clicked label's parent row
                    // within menuPane's children, and no highlight is kept.
                    selectedIndex = menuPane.getChildren().indexOf(((Label) event.getSource()).getParent());
                    for (IMenuActionListener listener : this.iMenuActionListeners) {
                        if (listener == null) {continue;}
                        if (listener instanceof IComboBoxActionListener) {
                            ((IComboBoxActionListener) listener).actionPerformed(elementId);
                        } else {
                            listener.actionPerformed(getSelectedItem());
                        }
                    }
                };
            }

            label.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);

            // Hover filters are placed on the row box, so enteredEventHandler and
            // exitedEventHandler restyle the whole row.
            itemBox.addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEventHandler);
            itemBox.addEventFilter(MouseEvent.MOUSE_EXITED, exitedEventHandler);
        }
        eventMap.put(title.toString(), eventHandler);

        ClientSingleton.getInstance().setMouseCursor(label);
        itemBox.getChildren().add(label);
        myListView.add(itemBox);

        // Height is the list size times the row height plus 2, capped at 350, plus one row of 40.
        // For example, 3 rows give min(122, 350) + 40 = 162, and 10 rows give min(402, 350) + 40 =
        // 390.
        maxHeight = Math.min(myListView.getContentSize() * MAX_ITEM_HEIGHT + 2, MAX_MENU_HEIGHT) + MAX_ITEM_HEIGHT;
        items.add(title);
        return itemBox;
    }

    /**
     * Removes the first row, searching from the end, whose id equals the title, and drops that
     * title from items; maxHeight is left unchanged here.
     */
    public void removeMenuItem(Object title) {
        for (int i = menuPane.getChildren().size() - 1; i >= 0; i--) {
            Pane item = (Pane) menuPane.getChildren().get(i);
            if (item.getId().equals(title.toString())) {
                menuPane.getChildren().remove(i);
                items.remove(title);
                break;
            }
        }
    }

    /**
     * Finds the row by its old title and, failing that, by the new title; either way the label
     * text becomes newTitle. Row ids and items keep their earlier value, so later lookups still
     * use the original title.
     */
    public void setMenuItemTitle(Object oldTitle, Object newTitle) {
        String title = "";
        Optional<Node> item = menuPane.getChildren().stream().filter(pane -> pane.getId().equals(oldTitle.toString())).findAny();
        if (!item.isPresent()) {
            item = menuPane.getChildren().stream().filter(pane -> pane.getId().equals(newTitle.toString())).findAny();
            if (item.isPresent()) {
                title = oldTitle.toString();
            }
        } else {
            title = newTitle.toString();
        }
        if (!title.isEmpty()) {
            HBox hBox = (HBox) item.get();
            if (!hBox.getChildren().isEmpty() && hBox.getChildren().get(0) instanceof Label) {
                Label label = (Label) hBox.getChildren().get(0);
                label.setText(newTitle.toString());
            }
        }
    }

    public void removeScrollBar() {
        myListView.removeScrollBar();
    }

    public void addIfAbsentMenuItem(Object title, EventHandler<MouseEvent> eventHandler, IMenuActionListener menuActionListener) {
        if (menuPane.getChildren().stream().noneMatch(item -> item.getId().equals(title.toString()))) {
            addMenuItem(title, eventHandler, menuActionListener, getColor());
        }
    }

    /**
     * Inserts a prebuilt row at index unless a row with the same id exists, and recomputes
     * maxHeight from menuPane's child count; items is not updated, and List.add rejects an index
     * outside 0..size.
     */
    public void addIfAbsentMenuItem(int index, HBox menuItem) {
        if (menuPane.getChildren().stream().noneMatch(item -> item.getId().equals(menuItem.getId()))) {
            menuPane.getChildren().add(index, menuItem);
            maxHeight = Math.min(menuPane.getChildren().size() * MAX_ITEM_HEIGHT + 2, MAX_MENU_HEIGHT) + MAX_ITEM_HEIGHT;
        }
    }

    /**
     * Removes the last row whose id matches and recomputes maxHeight from the remaining child
     * count.
     */
    public void removeIfPresentMenuItem(HBox menuItem) {
        for (int i = menuPane.getChildren().size() - 1; i >= 0; i--) {
            if (menuPane.getChildren().get(i).getId().equals(menuItem.getId())) {
                menuPane.getChildren().remove(i);
                maxHeight = Math.min(menuPane.getChildren().size() * MAX_ITEM_HEIGHT + 2, MAX_MENU_HEIGHT) + MAX_ITEM_HEIGHT;
                break;
            }
        }
    }

    /**
     * Clears the list and then releases the rows and listeners through onRelease.
     */
    public void clear() {
        myListView.clear();
        onRelease();
    }

    public void setWithSelection(boolean withSelection) {
        this.withSelection = withSelection;
    }

    private boolean isWithSelection() {
        return withSelection;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return "";
    }

    /**
     * Expects every child to be an HBox whose first child is a Label. It highlights the matching
     * row, restyles every other row, and leaves selectedIndex unchanged when nothing matches.
     */
    public void setSelectedItem(Object title) {
        for (int i = 0; i < menuPane.getChildren().size(); i++) {
            HBox hBox = (HBox) menuPane.getChildren().get(i);
            Label label = (Label) hBox.getChildren().get(0);
            if (label.getId().equals(title.toString())) {
                selectedIndex = i;
                label.setStyle(getFOCUSED_BACKGROUND());
            } else {
                label.setStyle(NOT_FOCUSED_BACKGROUND);
            }
        }
    }

    /**
     * Built on every call so that a theme switch affects the next highlight.
     */
    private String getFOCUSED_BACKGROUND() {
        String textFill = ClientSingleton.getInstance().getStyleValue(Theme.getInstance().getTheme(), Constants.TABS_TITLE_TEXT_FILL);
        String backgroundColor = (Theme.getInstance().isDarkTheme()) ? "#595959" : "#d9e0ef";
        return Theme.getInstance().formatedString("-fx-font-weight: bold;-fx-background-color: %s;-fx-text-fill: %s;", backgroundColor, textFill);
    }

    /**
     * Places the menu below the node, or above it when node bottom + maxHeight would pass the
     * screen's max Y. For example, a node at y 700 that is 30 tall, with maxHeight 162 and screen
     * max Y 800, gives 892 > 800, so y = 700 - 162 = 538. If the node plus MAX_MENU_WIDTH passes
     * the right edge of the last bounds, the menu's right edge is aligned with the node's right
     * edge.
     */
    public void show(Node node) {
        final Rectangle2D primaryScreenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
        final double width = primaryScreenBounds.getWidth() - primaryScreenBounds.getMinX();
        final double height = primaryScreenBounds.getMaxY();
        final Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());
        double y = boundsInScreen.getMinY() + boundsInScreen.getHeight();
        double x = ClientSingleton.getInstance().getLastBounds().getMinX();
        boolean isUpStyle = boundsInScreen.getMinY() + boundsInScreen.getHeight() + maxHeight > height;
        boolean isLeftStyle = boundsInScreen.getMinX() + MAX_MENU_WIDTH > ClientSingleton.getInstance().getLastBounds().getMaxX();
        String baseStyle = "-fx-background-insets: 4 4 4 4; -fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);" +
                "-fx-background-color: %s;";
        if (isUpStyle) {
            boolean rounded = false;
            y = boundsInScreen.getMinY() - maxHeight;
            // When the upward position would go above the screen, the menu is pinned 10 below the
            // screen top. It no longer touches the node, so the corner next to it is rounded too.
            if (y < primaryScreenBounds.getMinY()) {
                y = primaryScreenBounds.getMinY() + 10;
                rounded = true;
            }
            if (isLeftStyle) {
                x = boundsInScreen.getMinX() + boundsInScreen.getWidth() - MAX_MENU_WIDTH;
                baseStyle += "-fx-border-radius: 8 8 " + (rounded ? 8: 0) + " 8;" + "-fx-background-radius: 8 8 " + (rounded ? 8: 0) + " 8;";
            } else {
                x = boundsInScreen.getMinX();
                baseStyle += "-fx-border-radius: 8 8 8 " + (rounded ? 8: 0) + ";" + "-fx-background-radius: 8 8 8 " + (rounded ? 8: 0) + ";";
            }
        } else {
            if (isLeftStyle) {
                x = boundsInScreen.getMinX() + boundsInScreen.getWidth() - MAX_MENU_WIDTH;
                baseStyle += "-fx-border-radius: 8 0 8 8;" + "-fx-background-radius: 8 0 8 8;";
            } else {
                x = boundsInScreen.getMinX();
                // The square corner is the one at the node's bottom-left, so the menu appears
                // joined to the anchor.
                baseStyle += "-fx-border-radius: 0 8 8 8;" + "-fx-background-radius: 0 8 8 8;";
            }
        }

        String background = Theme.getInstance().formatedString(baseStyle, getBaseBackground());
        this.mainPane.setStyle(background);
        stage.setMaxHeight(maxHeight);
        stage.setHeight(maxHeight);
        stage.setAlwaysOnTop(true);
        stage.setX(x);
        stage.setY(y);
        // Registering the menu as open and requesting focus lets a later loss of focus hide it
        // through stageFocusListener.
        ClientSingleton.getInstance().addToOpenedMenusList(this);
        mainPane.requestFocus();
        this.isShowing = true;
        stage.show();
    }

    public void show(double x, double y) {
        // An empty menu is never shown.
        if (items.isEmpty()) {return;}

        setMyBackground();

        stage.setMaxHeight(maxHeight);
        stage.setHeight(maxHeight);
        stage.setAlwaysOnTop(true);
        stage.setX(x);
        stage.setY(y);
        ClientSingleton.getInstance().addToOpenedMenusList(this);
        this.isShowing = true;
        mainPane.requestLayout();
        stage.show();
    }

    /**
     * Listeners get dropDownHided on every hide, and the menu is removed from the opened-menus
     * list only after a 100 ms delay.
     */
    public void hide() {
        stage.hide();
        this.isShowing = false;
        stage.setAlwaysOnTop(false);
        ClientSingleton.getInstance().getParentWindow().requestFocus();
        for (IMenuActionListener iMenuActionListener : this.iMenuActionListeners) {
            if (iMenuActionListener != null) {
                iMenuActionListener.dropDownHided();
            }
        }
        TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().removeFromOpenedMenusList(this)).startWithDelay(100);
    }

    /**
     * Creates mainPane as a side effect and returns the inner VBox that becomes menuPane, so the
     * constructors rely on calling it before touching mainPane.
     */
    private VBox getMenuPane() {
        mainPane = new VBox();
        mainPane.setPadding(new Insets(20, 0, 20, 4));
        mainPane.setSpacing(2);

        VBox vBox = new VBox();
        vBox.setSpacing(2);
        myListView = new MyListView();
        myListView.prefWidthProperty().bind(mainPane.widthProperty());
        myListView.minWidthProperty().bind(mainPane.minWidthProperty());
        myListView.maxWidthProperty().bind(mainPane.maxWidthProperty());
        // List heights follow the pane's height minus 30.
        myListView.prefHeightProperty().bind(mainPane.heightProperty().subtract(30));
        myListView.maxHeightProperty().bind(mainPane.maxHeightProperty().subtract(30));
        myListView.minHeightProperty().bind(mainPane.minHeightProperty().subtract(30));
        mainPane.getChildren().add(myListView);
        myListView.setWithMouseDrag();
        myListView.setId(getClass().getSimpleName());
        myListView.setContent(vBox, null);
        vBox.prefWidthProperty().bind(myListView.widthProperty());
        vBox.maxWidthProperty().bind(myListView.maxWidthProperty());
        mainPane.setMaxWidth(MAX_MENU_WIDTH);
        mainPane.setMinWidth(MAX_MENU_WIDTH);
        mainPane.setPrefWidth(MAX_MENU_WIDTH);
        mainPane.setMinHeight(MAX_ITEM_HEIGHT);

        return vBox;
    }

    /**
     * Index 0 puts the title pane above the scrolling list inside mainPane.
     */
    public void addTitlePane(Pane pane) {
        mainPane.getChildren().add(0, pane);
    }

    /**
     * Detaches the stage and focus listeners, unbinds row widths and removes each label's click
     * filter found through eventMap. It then empties eventMap, menuPane's children and items.
     */
    @Override
    public void onRelease() {
        items.clear();
        if (stage != null) {
            stage.widthProperty().removeListener(stageWidthListener);
            stage.heightProperty().removeListener(stageHeightListener);
            stage.focusedProperty().removeListener(stageFocusListener);
        }

        menuPane.focusedProperty().removeListener(stageFocusListener);
        for (int i = 0; i < menuPane.getChildren().size(); i++) {
            HBox hBox = (HBox) menuPane.getChildren().get(i);
            hBox.prefWidthProperty().unbind();
            Label label = (Label) hBox.getChildren().get(0);
            label.removeEventHandler(MouseEvent.MOUSE_ENTERED, enteredEventHandler);
            label.removeEventHandler(MouseEvent.MOUSE_EXITED, exitedEventHandler);
            label.prefWidthProperty().unbind();
            if (label.getId() != null && eventMap.get(label.getId()) != null) {
                label.removeEventFilter(MouseEvent.MOUSE_CLICKED, eventMap.get(label.getId()));
            }
        }
        eventMap.clear();
        menuPane.getChildren().clear();
        if (iMenuActionListeners == null) {
            iMenuActionListeners.clear();
            iMenuActionListeners = null;
        }
    }

    /**
     * Fixes the width on both the stage and mainPane; stageWidthListener keeps the stage at this
     * value afterwards.
     */
    public void setWidth(int width) {
        this.MAX_MENU_WIDTH = width;
        stage.setWidth(MAX_MENU_WIDTH);
        stage.setMinWidth(MAX_MENU_WIDTH);
        mainPane.setMaxWidth(MAX_MENU_WIDTH);
        mainPane.setMinWidth(MAX_MENU_WIDTH);
        mainPane.setPrefWidth(MAX_MENU_WIDTH);
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getElementId() {
        return elementId;
    }

    /**
     * Writes the row count and the current maxHeight to the client log for diagnosis.
     */
    public void get() {
        ClientSingleton.toLog(getClass().getSimpleName(), "Menu items : " + menuPane.getChildren().size() + " maxHeight = " + maxHeight);
    }
}
