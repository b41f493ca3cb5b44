/*
 * Builds an emoji picker panel from an FXML layout and lays out the emojis of the selected
 * category in a grid whose column count follows the panel's width. The private constructor,
 * reached through getInstance, loads the layout with itself as controller, wires four category
 * labels to setSelectTab, and rebuilds the grid whenever the main pane's width changes.
 * setSelectTab and the width listener both go through addGridPaneRows, which reads the shared
 * currentWidth field. show wraps the pane in a popup that is created on first use and reused after
 * that.
 */
package net.calrora.client.views.emoji;

import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

public class EmojiController {

    private final String TAB_EMOTIONS = "emotions", TAB_FACES = "faces", TAB_HANDS = "hands", TAB_PEOPLE = "people",
            TAB_FOOD = "food", TAB_NATURE = "nature", TAB_TRAVEL = "travel", TAB_MODIFIER = "modifier",
            TAB_ACTIVITY = "activity", TAB_REGIONAL = "regional", TAB_FLAGS = "flags", TAB_OBJECTS = "objects",
            TAB_SYMBOLS = "symbols";
    private final int EMOJIS_LINES = 3;
    private final EventHandler<EmojiActionEvent> onEmojiAction;
    private MyPopupWindow myPopupWindow;
    private VBox fx_MainPane;
    /**
     * Width in pixels used to size grid rows; it stays 0 until setWidth or the width listener sets
     * it.
     */
    private int currentWidth;
    /**
     * Remembers the shown category so a width change can rebuild the same tab.
     */
    private String currentTab = TAB_EMOTIONS;

    @FXML
    private ScrollPane fx_spTitles, fx_spGridPane;
    @FXML
    private GridPane fx_GridPane;
    @FXML
    private MyLabel fx_lbSmiles, fx_lbFaces, fx_lbHands, fx_lbObjects;
    @FXML
    private ImageButton fx_CloseStage;

    /**
     * Each call builds a new controller and loads the layout again; mouseEvent is attached to the
     * close button.
     */
    public static EmojiController getInstance(EventHandler<EmojiActionEvent> onEmojiAction, EventHandler<MouseEvent> mouseEvent) {
        return new EmojiController(onEmojiAction, mouseEvent);
    }

    public void show(Pane pane) {
        // The popup is created once and reused, but every call to show adds it to the
        // opened-popups list again.
        if (myPopupWindow == null)
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane, ClientSingleton.getInstance().getParentWindow(), false);
        ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        myPopupWindow.show(pane,false);
    }

    /**
     * Resets the grid to the emotions tab each time the pane is fetched.
     */
    public Pane getPane() {
        setSelectTab(TAB_EMOTIONS);
        return fx_MainPane;
    }

    /**
     * Only stores the width; the grid keeps its current layout until the next tab change or width
     * change rebuilds it.
     */
    public void setWidth(int width){
        currentWidth = width;
    }

    private EmojiController(EventHandler<EmojiActionEvent> onEmojiAction, EventHandler<MouseEvent> mouseEvent) {
        this.onEmojiAction = onEmojiAction;

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/emoji/emoji.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        // Setting the controller before load lets FXMLLoader inject the @FXML fields, which
        // initComponent and the close-button setup below rely on.
        loader.setController(this);
        try {
            fx_MainPane = loader.load();
            loader.setController(this);
            initComponent();

            // re-layout the emoji grid whenever the pane width changes
            fx_MainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                this.currentWidth = newValue.intValue();
                addGridPaneRows(currentTab);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        fx_CloseStage.addMouseEventHandler(mouseEvent);
        fx_CloseStage.setImagePath("buttons/arrow_down.png");

    }

    private void initComponent (){
        ClientSingleton.getInstance().setMouseCursor(fx_lbSmiles);
        ClientSingleton.getInstance().setMouseCursor(fx_lbFaces);
        ClientSingleton.getInstance().setMouseCursor(fx_lbHands);
        ClientSingleton.getInstance().setMouseCursor(fx_lbObjects);

        fx_lbSmiles.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> setSelectTab(TAB_EMOTIONS));
        fx_lbFaces.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> setSelectTab(TAB_FACES));
        fx_lbHands.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> setSelectTab(TAB_HANDS));
        fx_lbObjects.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> setSelectTab(TAB_OBJECTS));

        setSelectTab(TAB_EMOTIONS);

        fx_GridPane.getStyleClass().add("emoji-pane");

        BorderPane.setMargin(fx_spTitles, new Insets(10,10,5,10));
        fx_spGridPane.setFitToHeight(true);
        fx_spGridPane.setPannable(true);
        fx_spGridPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

    }

    /**
     * The grid is rebuilt before currentTab is updated. Only the label matching the category gets
     * the selected style, so a category without a label leaves all four unselected.
     */
    private void setSelectTab(String category){
        addGridPaneRows(category);
        currentTab = category;
        fx_lbSmiles.setSelectedStyle(category.equals(TAB_EMOTIONS));
        fx_lbFaces.setSelectedStyle(category.equals(TAB_FACES));
        fx_lbHands.setSelectedStyle(category.equals(TAB_HANDS));
        fx_lbObjects.setSelectedStyle(category.equals(TAB_OBJECTS));
    }

    private void addGridPaneRows(String category) {
        // Clearing first makes every call a full rebuild, so a width change does not leave old
        // buttons behind.
        fx_GridPane.getChildren().clear();
        int columnIndex = 0, rowIndex = 0;

        EmojiButton button = null;

        List<EmojiClass> emojisList = EmojiUtils.getEmojisList(category);
        // A category with no list leaves the grid empty.
        if (emojisList != null) {
            // This is the last column index, so a row holds currentWidth / BUTTON_WIDTH buttons.
            // For example, a width of 320 with a button width of 32 gives 9, meaning ten buttons
            // in columns 0 to 9. At width 0 it is -1, so the check below starts a new row for
            // every button, one per row beginning at row 1.
            int EMOJIS_PER_LINE = currentWidth/(EmojiButton.BUTTON_WIDTH)-1;

            for (EmojiClass emojiClass : emojisList) {
                if (columnIndex > EMOJIS_PER_LINE) {
                    rowIndex++;
                    columnIndex = 0;
                }

                button = new EmojiButton(emojiClass);
                button.setBackgroundColor("#abb0c7");

                // Forwards each button's emoji action straight to the handler given to the
                // constructor.
                button.setOnEmojiAction(onEmojiAction::handle);

                GridPane.setColumnIndex(button, columnIndex);
                GridPane.setRowIndex(button, rowIndex);
                fx_GridPane.getChildren().add(button);
                columnIndex++;
            }
        }
    }

}
