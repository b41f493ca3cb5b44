/*
 * Builds the tabbed emoji picker: one header and one scrollable grid of EmojiButtons per category
 * in tabs, with only the selected tab's grid placed in fx_spEmojis. The constructor loads the
 * layout and watches its width. setEmojiAction must be called next, because it stores the emoji
 * handler and creates the tabs; getPane then picks a tab and shows it. Grids wrap to a column
 * count derived from currentWidth, so a large width change rebuilds every grid. Tab clicks,
 * resizes and getPane all go through setSelectedTab, which swaps the visible grid.
 */
package net.calrora.client.views.emoji;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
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

public class ExtEmojisController extends EmojiBaseController implements IEmojiController {

    /**
     * The order sets the header order. Index 0 must stay the recent list and index 1 the fallback
     * tab used when nothing recent exists, because getPane and addGridPaneRows select them by
     * position.
     */
    private final String[] tabs = new String[] {"recent", "people", "activity", "objects", "travel", "food", "nature",
            "symbols", "flags"};

    /**
     * Maps each tab header to its scroll pane, whose content is always a GridPane. HashMap order
     * is unspecified, so code that scans this map cannot rely on tab order.
     */
    private final Map<EmojiTabHeader, ScrollPane> tabScrolls = new HashMap<>();
    private EventHandler<EmojiActionEvent> onEmojiAction;
    private VBox fx_MainPane;
    /**
     * Width available to the grids. It is set by setWidth and by the width listener, and read
     * whenever grids are built.
     */
    private int currentWidth;
    /**
     * Last selected header, kept so that a later getPane call reopens the same tab.
     */
    private EmojiTabHeader selectedTabLabel;

    @FXML private ScrollPane fx_spTitles;
    @FXML private ImageButton fx_CloseStage;
    @FXML private HBox fx_spEmojis;
    @FXML private HBox fx_TabTitles;


    public static ExtEmojisController getInstance() {
        return new ExtEmojisController();
    }

    @Override
    public Pane getPane() {
        List<EmojiClass> used = EmojiUtils.getEmojisList(tabs[0]);
        if (selectedTabLabel == null) {
            // skip the "recent" tab when nothing has been used yet
            HBox hBox = (HBox) fx_TabTitles.getChildren().get(used.isEmpty() ? 1 : 0);
            // Each wrapper HBox made by addEmojiTab holds its header at index 0.
            selectedTabLabel = (EmojiTabHeader) hBox.getChildren().get(0);
        }
        selectedTabLabel.setSelectedButton();
        setSelectTab(selectedTabLabel);
        // Runs selection again, which also rebuilds the recent grid and shows the chosen scroll
        // pane.
        addGridPaneRows();
        return fx_MainPane;
    }

    @Override
    public Pane getPaneForDispose() {
        // dispose is inherited; the same pane is returned after it runs.
        dispose();
        return fx_MainPane;
    }

    @Override
    public void setEmojiAction(EventHandler<EmojiActionEvent> handler) {
        this.onEmojiAction = handler;
        // Creates the tabs in tabs order, one header and one grid each, after storing the handler
        // that the grid buttons bind to.
        Arrays.stream(tabs).forEach(this::addEmojiTab);
    }

    @Override
    public void setCloseAction(EventHandler<MouseEvent> handler) {
        fx_CloseStage.addMouseEventHandler(handler);
        fx_CloseStage.setImagePath("buttons/arrow_down.png");
    }

    @Override
    public void setWidth(int width) {
        // Only stored here. Grids that are already built keep their columns until a resize rebuild
        // or the next recent rebuild.
        this.currentWidth = width;
    }

    private ExtEmojisController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/emoji/emoji_ext.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            fx_MainPane = loader.load();

            Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_MainPane);
            String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, fx_spTitles, color);
            loader.setController(this);

            fx_MainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                    // The 5 pixels subtracted here match the scroll panes, whose preferred width
                    // is bound to the pane width minus 5.
                    currentWidth = newValue.intValue() - 5;
                    ClientSingleton.toLog(getClass().getSimpleName(), "onResize oldValue = " + oldValue + " newValue=" + newValue);
                    // rebuild the grids only on noticeable width changes
                    if (Math.abs(oldValue.intValue() - newValue.intValue()) > 15) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "onResize Platform.isFxApplicationThread() = "
                                + Platform.isFxApplicationThread());
                        // currentWidth is updated on every change, but grids are cleared and
                        // refilled only when the change exceeds 15 pixels. For example, 400 to 410
                        // keeps the old layout, while 400 to 420 rebuilds it. onResize is
                        // inherited and receives the rebuild as a task.
                        onResize(() -> {
                            tabScrolls.forEach((emojiButton, scrollPane) -> {
                                GridPane gridPane = (GridPane) scrollPane.getContent();
                                gridPane.getChildren().clear();
                                initTabScrollPane(emojiButton.getCategory(), gridPane);
                            });
                            // Selecting the tab again re-adds its pane and may schedule a
                            // visibility check for the new buttons.
                            addGridPaneRows();
                        });
                    }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void checkVisible(ScrollPane scrollPane) {
        // onCheckVisible is inherited; this runs on every scroll movement and after tab switches.
        onCheckVisible(scrollPane);
    }

    /**
     * Picks the tab to show. A selected header wins wherever it appears in the map; otherwise
     * recent is chosen when it has entries, and people when it does not. It needs the tabs created
     * by setEmojiAction, since with no match both lookups get null.
     */
    private void addGridPaneRows() {
        AtomicReference<EmojiTabHeader> selectedTab =  new AtomicReference<>();

        List<EmojiClass> used = EmojiUtils.getEmojisList(tabs[0]);
        tabScrolls.forEach((myLabel, scrollPane1) -> {
                if (myLabel.isSelected()) {
                    selectedTab.set(myLabel);
                }
                if (selectedTab.get() == null) {
                    if (!used.isEmpty() && myLabel.getCategory().equals(tabs[0])) {
                        selectedTab.set(myLabel);
                    } else {
                        if (used.isEmpty() && myLabel.getCategory().equals(tabs[1])) {
                            selectedTab.set(myLabel);
                        }
                    }
                }
        });
        ScrollPane scrollPane = tabScrolls.get(selectedTab.get());
        setSelectedTab(selectedTab.get(), scrollPane);
    }


    /**
     * Unknown titles and recent itself fall to the default image pair; each pair lists the off
     * image, then the on image.
     */
    private void addEmojiTab(String title) {
        String[] images;
        switch (title) {
            case "people":
                images = new String []{"emojis_people_off.png", "emojis_people_on.png"};
                break;
            case "activity":
                images = new String []{"emojis_activity_off.png", "emojis_activity_on.png"};
                break;
            case "objects":
                images = new String []{"emojis_objects_off.png", "emojis_objects_on.png"};
                break;
            case "travel":
                images = new String []{"emojis_travel_off.png", "emojis_travel_on.png"};
                break;
            case "food":
                images = new String []{"emojis_food_off.png", "emojis_food_on.png"};
                break;
            case "nature":
                images = new String []{"emojis_nature_off.png", "emojis_nature_on.png"};
                break;
            case "symbols":
                images = new String []{"emojis_symbols_off.png", "emojis_symbols_on.png"};
                break;
            case "flags":
                images = new String []{"emojis_flags_off.png", "emojis_flags_on.png"};
                break;
            default:
                images = new String []{"emojis_recent_off.png", "emojis_recent_on.png"};
        }
        String prefix = "emojis_tabs/";
        images[0] = prefix + images[0];
        images[1] = prefix + images[1];

        EmojiTabHeader emojiTabHeader = new EmojiTabHeader(title, images);
        emojiTabHeader.setSize(24, 24);
        // Each header sits in a growing HBox at least 50 pixels wide, so the headers share the
        // title row. getPane relies on this wrapper.
        HBox hBox = new HBox();
        hBox.setMinWidth(50);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(emojiTabHeader);
        fx_TabTitles.getChildren().add(hBox);

        ScrollPane scrollPane = getScrollPane(title);
        scrollPane.prefWidthProperty().bind(fx_MainPane.widthProperty().subtract(5));
        tabScrolls.put(emojiTabHeader, scrollPane);

        // Clicking a header shows its grid through the same path that getPane uses.
        emojiTabHeader.setOnMouseClicked(event -> {
            ScrollPane scrollPane1 = tabScrolls.get(emojiTabHeader);
            setSelectedTab(emojiTabHeader, scrollPane1);
        });
    }

    private void setSelectedTab(EmojiTabHeader imageButton, ScrollPane scrollPane) {
        // The switch is deferred through the client's runLater. It clears fx_spEmojis and adds
        // back a single scroll pane, so only one grid is visible at a time.
        ClientSingleton.getInstance().runLater(() -> {
            setSelectTab(imageButton);

            String category = imageButton.getCategory();
            GridPane gridPane = (GridPane) scrollPane.getContent();
            fx_spEmojis.getChildren().clear();

            // the recent list changes between openings, so it is rebuilt each time
            if ("recent".equals(category)) {
                gridPane.getChildren().clear();
                initTabScrollPane(category, gridPane);
            }

            // Only the first button is checked. If it has no image yet and a width is known, a
            // visibility check runs 200 ms later on the GUI thread.
            if (currentWidth!=0 && !gridPane.getChildren().isEmpty()) {
                EmojiButton emojiButton = (EmojiButton) gridPane.getChildren().get(0);
                if (!emojiButton.isHasImage()) {
                    TimerExecutor.getInstance()
                            .setMyAction(() -> checkVisible(scrollPane))
                            .startWithDelayInGUIThread(200);
                }
            }

            fx_spEmojis.getChildren().add(scrollPane);
        });

    }

    private void initTabScrollPane(String category, GridPane gridPane) {
        int columnIndex = 0;
        int rowIndex = 0;
        EmojiButton button = null;

        List<EmojiClass> emojisList = EmojiUtils.getEmojisList(category);
        // A null list leaves the grid empty.
        if (emojisList != null) {

            // Highest column index per row, computed by integer division. For example, if
            // currentWidth / BUTTON_WIDTH is 10, columns 0 to 9 hold 10 emojis. With currentWidth
            // 0 this is -1, so every emoji starts a new row and the first lands on row 1.
            int EMOJIS_PER_LINE = currentWidth / EmojiButton.BUTTON_WIDTH - 1;

            for (EmojiClass emojiClass : emojisList) {
                if (columnIndex > EMOJIS_PER_LINE) {
                    rowIndex++;
                    columnIndex = 0;
                }
                button = new EmojiButton(emojiClass);
                button.setBackgroundColor("transparent");
                // The method reference captures the current onEmojiAction, so the handler must be
                // set before any grid is built.
                button.setOnEmojiAction(onEmojiAction::handle);

                GridPane.setColumnIndex(button, columnIndex);
                GridPane.setRowIndex(button, rowIndex);

                gridPane.getChildren().add(button);

                columnIndex++;
            }
        }
    }

    /**
     * Unselects every other selected header, compared by category; this method does not select the
     * given header itself.
     */
    private void setSelectTab(EmojiTabHeader selectedTab) {
        tabScrolls.keySet().forEach(emojiTabHeader -> {
            if (!emojiTabHeader.getCategory().equals(selectedTab.getCategory())) {
                if (emojiTabHeader.isSelected()) {
                    emojiTabHeader.unselectedButton();
                }
            }
        });

        this.selectedTabLabel = selectedTab;

    }

    private ScrollPane getScrollPane(String category) {
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        GridPane gridPane = new GridPane();
        // Grid width tracks the scroll pane and no horizontal bar is shown, so the column count
        // from initTabScrollPane decides how many emojis fit in a row.
        gridPane.prefWidthProperty().bind(scrollPane.widthProperty());

        scrollPane.setContent(gridPane);
        scrollPane.setFitToHeight(true);
        scrollPane.setPannable(true);

        String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, scrollPane, color);

        // Every scroll movement runs the visibility check again.
        scrollPane.vvalueProperty().addListener(obs -> checkVisible(scrollPane));
        scrollPane.hvalueProperty().addListener(obs -> checkVisible(scrollPane));

        HBox.setHgrow(scrollPane, Priority.ALWAYS);

        // Filled using currentWidth at creation time; the resize listener rebuilds it later.
        initTabScrollPane(category, gridPane);

        return scrollPane;
    }
}
