/*
 * Builds the emoji picker: a strip of four category tabs and one ScrollPane per category, each
 * holding a GridPane of EmojiButtons laid out to the current width. A category's grid is filled
 * only when it is shown, empty and the width is known. Any width change empties all four grids
 * and, debounced through onResize, rebuilds the shown tab. Icons load lazily: scrolling and a
 * delayed first check call onCheckVisible, which loads only buttons in view, and every button
 * forwards its EmojiActionEvent to the handler given in setEmojiAction.
 */
package net.calrora.client.views.emoji;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

public class EmojisController extends EmojiBaseController implements IEmojiController {

    /**
     * Returns a fresh controller, with its own FXML tree and subscriptions, on each call.
     */
    public static EmojisController getInstance(){
        return new EmojisController();
    }

    @Override
    public Pane getPane() {
        // Selects the emotions tab on every call, so the picker always opens on that category.
        setSelectTab(TAB_EMOTIONS);
        return fx_MainPane;
    }

    @Override
    public Pane getPaneForDispose() {
        // Cancels the throttled resize and visibility streams before the pane is handed back.
        dispose();
        return fx_MainPane;
    }

    @Override
    public void setEmojiAction(EventHandler<EmojiActionEvent> event) {
        // Tab headers are created only here, so the strip stays empty until this runs; the handler
        // must be set before any button is built, since onEmojiAction::handle binds the handler
        // held at that moment and throws on null.
        this.onEmojiAction = event; 
        addEmojiTab(TAB_EMOTIONS);
        addEmojiTab(TAB_FACES);
        addEmojiTab(TAB_HANDS);
        addEmojiTab(TAB_OBJECTS);
    }

    @Override
    public void setCloseAction(EventHandler<MouseEvent> mouseEvent) {
        fx_CloseStage.addMouseEventHandler(mouseEvent);
        fx_CloseStage.setImagePath("buttons/arrow_down.png");
    }

    @Override
    public void setWidth(int width) {
        // Only stores the width; grids use it the next time a tab is filled.
        currentWidth = width;
    }

    private final String TAB_EMOTIONS = "emotions";
    private final String TAB_FACES = "faces";
    private final String TAB_HANDS = "hands";
    private final String TAB_OBJECTS = "objects";

    @FXML private ScrollPane fx_spTitles;
    @FXML private ScrollPane fx_SmilesScrollPane;
    @FXML private ScrollPane fx_FacesScrollPane;
    @FXML private ScrollPane fx_HandsScrollPane;
    @FXML private ScrollPane fx_ObjectsScrollPane;
    
    @FXML private ImageButton fx_CloseStage;
    @FXML private HBox fx_spEmojis;
    @FXML private HBox fx_TabTitles;

    private EventHandler<EmojiActionEvent> onEmojiAction;
    
    private VBox fx_MainPane;
    private final List<EmojiTabHeader> tabHeaders = new ArrayList<>();
    private int currentWidth;
    private String currentTab = TAB_EMOTIONS;
    /**
     * Static, so it counts loaded icons across all instances; it is only logged.
     */
    public static int iconsCount = 0;
    
    private EmojisController(){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/emoji/emoji.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            // The loader injects the @FXML fields that match fx:id values in the file, so they are
            // set from here on.
            fx_MainPane = loader.load();

            Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_MainPane);
            String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spTitles, color);

            loader.setController(this);

            // currentWidth is still 0 here, so selecting the first tab only creates the scroll
            // panes and shows one, with no buttons.
            initComponent();
            
            fx_MainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                // Matches the 5 px that getScrollPane subtracts from the main pane width for each
                // scroll pane.
                currentWidth = newValue.intValue() - 5;
                // Emptying every grid forces each tab to be rebuilt with the new column count when
                // next shown, since addGridPaneRows only fills empty grids.
                if(fx_SmilesScrollPane != null) {
                    ((GridPane) fx_SmilesScrollPane.getContent()).getChildren().clear();
                    ((GridPane) fx_HandsScrollPane.getContent()).getChildren().clear();
                    ((GridPane) fx_FacesScrollPane.getContent()).getChildren().clear();
                    ((GridPane) fx_ObjectsScrollPane.getContent()).getChildren().clear();
                }
                
                // The rebuild uses currentTab as it is when the debounced action fires, not the
                // tab shown when the width changed.
                onResize(() -> addGridPaneRows(currentTab));
            });          
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponent() {
        setSelectTab(TAB_EMOTIONS);
        BorderPane.setMargin(fx_spTitles, new Insets(10, 10, 5, 10));
    }

    private void setSelectTab(String category) {
        
        tabHeaders.forEach((emojiTabHeader) -> {
            // Only other headers that show as selected are switched off; the clicked header's own
            // state is left as it is.
            if((!emojiTabHeader.getCategory().equals(category)) && emojiTabHeader.isSelected()){
                emojiTabHeader.unselectedButton();
            }
        });
        currentTab = category;
        addGridPaneRows(category);

    }

    private void addGridPaneRows(String category) {
        
        // Created here when FXML left them unset; all four are made together, so checking one is
        // enough.
        if(fx_SmilesScrollPane == null){
            fx_SmilesScrollPane = getScrollPane();
            fx_HandsScrollPane = getScrollPane();
            fx_FacesScrollPane = getScrollPane();
            fx_ObjectsScrollPane = getScrollPane();
        }
        
        // Held in an AtomicReference so the delayed lambda below can capture a value assigned in
        // the branches.
        AtomicReference<ScrollPane> scrollPane = new AtomicReference<>();
        if(category.equals(TAB_EMOTIONS)){
            scrollPane.set(fx_SmilesScrollPane);
        }else if(category.equals(TAB_HANDS)){
            scrollPane.set(fx_HandsScrollPane);
        }else if(category.equals(TAB_FACES)){
            scrollPane.set(fx_FacesScrollPane);
        }else{
            // Any category not matched above, including unknown ones, falls back to the objects
            // pane.
            scrollPane.set(fx_ObjectsScrollPane);
        }
    
        GridPane gridPane = (GridPane)scrollPane.get().getContent();
        // Only the selected category's pane is shown; the others keep their grids off screen.
        fx_spEmojis.getChildren().clear();
        
        // A filled grid is reused as is, so switching back to a tab does not rebuild it; with
        // width 0 nothing is built.
        if (gridPane.getChildren().isEmpty() && currentWidth != 0) {
            int columnIndex = 0;
            int rowIndex = 0;

            EmojiButton button = null;
            List<EmojiClass> emojisList = EmojiUtils.getEmojisList(category);
            if(emojisList != null){
                // The last column index, not a count: width 400 gives 400 / 38 - 1 = 9, so columns
                // 0 to 9 hold 10 buttons (380 px). Below 38 px it is -1 and each button gets its
                // own row, starting at row 1.
                int EMOJIS_PER_LINE = currentWidth / EmojiButton.BUTTON_WIDTH - 1;
                for (EmojiClass emojiClass : emojisList) {
                    if(columnIndex > EMOJIS_PER_LINE){
                        rowIndex += 1;
                        columnIndex = 0;
                    }
                    button = new EmojiButton(emojiClass);
                    button.setBackgroundColor("transparent");
                    button.setOnEmojiAction(onEmojiAction::handle);
                    
                    GridPane.setColumnIndex(button, columnIndex);
                    GridPane.setRowIndex(button, rowIndex);
                    gridPane.getChildren().add(button);
                    columnIndex += 1;
                }
               
                // The first check runs 500 ms later on the GUI thread; without it, no button in
                // view would load before the pane is scrolled.
                TimerExecutor.getInstance()
                        .setMyAction(() -> checkVisible(scrollPane.get()))
                        .startWithDelayInGUIThread(500);
            }
        }

        fx_spEmojis.getChildren().add(scrollPane.get());
    }
    
    private void checkVisible(ScrollPane scrollPane){
        onCheckVisible(scrollPane);
    }
    
    private ScrollPane getScrollPane(){
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        
        GridPane gridPane = new GridPane();
        // The grid follows the scroll pane width, and the pane follows the main pane minus the
        // same 5 px subtracted from currentWidth.
        gridPane.prefWidthProperty().bind(scrollPane.widthProperty());
        scrollPane.setContent(gridPane);
        scrollPane.setFitToHeight(true);
        scrollPane.setPannable(true);
        scrollPane.prefWidthProperty().bind(fx_MainPane.widthProperty().subtract(5));

        String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, scrollPane, color);

        // WHEN SCROLLED, LOAD ICON
        scrollPane.vvalueProperty().addListener((InvalidationListener) obs -> {
            checkVisible(scrollPane);
        });
        scrollPane.hvalueProperty().addListener((InvalidationListener) obs -> {
            checkVisible(scrollPane);
        });
        HBox.setHgrow(scrollPane, Priority.ALWAYS);
        return scrollPane;
    }
           
    /**
     * Image arrays are in off, on order, which EmojiTabHeader uses for its unselected and selected
     * states; any other title gets the objects images.
     */
    private void addEmojiTab(String title) {
        String[] images;
        switch (title) {
            case TAB_EMOTIONS:
                images = new String[]{"emojis_people_off.png", "emojis_people_on.png"};
                break;
            case TAB_FACES:
                images = new String[]{"emojis_faces_off.png", "emojis_faces_on.png"};
                break;
            case TAB_HANDS:
                images = new String[]{"emojis_hands_off.png", "emojis_hands_on.png"};
                break;
            default:
                images = new String[]{"emojis_objects_off.png", "emojis_objects_on.png"};
                break;
        }
        
        String prefix = "emojis_tabs/";
        images[0] = prefix + images[0];
        images[1] = prefix + images[1];
        EmojiTabHeader emojiTabHeader = new EmojiTabHeader(title, images);
        emojiTabHeader.setSize(24, 24);
        
        HBox hBox = new HBox();
        hBox.setMinWidth(50);
        hBox.setMaxWidth(50);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setAlignment(Pos.CENTER_LEFT);
        
        hBox.getChildren().add(emojiTabHeader);
        
        // Emotions starts selected, matching the tab chosen in the constructor.
        if(title.equals(TAB_EMOTIONS)){
            emojiTabHeader.setSelectedButton();
        }
        
        this.tabHeaders.add(emojiTabHeader);
        this.fx_TabTitles.getChildren().add(hBox);
        
        // Clicking selects this category, which unselects the others and fills its grid if empty.
        emojiTabHeader.setOnMouseClicked(event -> setSelectTab(emojiTabHeader.getCategory()));
    }


    
}
