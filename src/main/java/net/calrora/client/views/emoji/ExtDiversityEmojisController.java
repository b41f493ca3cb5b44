/*
 * Builds and shows a popup listing the diversity variants of the emoji held by a given
 * EmojiButton. getInstance loads the FXML layout, and setEmojiButton supplies the source button.
 * build then fills a grid with one button per variant, sizes the pane, creates the popup and shows
 * it next to the source button. Each variant button reuses the source button's emoji handler and
 * closes the popup when clicked. show reopens the popup that build created, so build must run
 * first.
 */
package net.calrora.client.views.emoji;

import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

public class ExtDiversityEmojisController {

    @FXML private Pane fx_MainPane;
    @FXML private ScrollPane fx_spDiversityEmojis;
    @FXML private GridPane fx_gpDiversityEmojis;
    @FXML private CloseImageButton fx_CloseStage;

    /**
     * Source button: build reads its emoji, its emoji handler and its width, and anchors the popup
     * to it.
     */
    private EmojiButton emojiButton;
    private MyPopupWindow myPopupWindow;

    public static ExtDiversityEmojisController getInstance() {
        return new ExtDiversityEmojisController();
    }

    public ExtDiversityEmojisController setEmojiButton(EmojiButton emojiButton) {
        this.emojiButton = emojiButton;
        return this;
    }

    public void build()  {
        EmojiClass ec = emojiButton.getEmoji();
        List<String> emojiNames = ec.getDiversityChildren();
        List<EmojiClass> emojisList = emojiNames.stream().map(EmojiUtils::getEmojiClass).collect(Collectors.toList());

        // Only columnIndex advances, so every variant is placed in row 0 as a single line.
        int columnIndex = 0, rowIndex = 0;
        EmojiButton button;
        for (EmojiClass emojiClass : emojisList) {
            button = new EmojiButton(emojiClass);
            button.setImagePath(emojiClass.getFileName());
            button.setImageSize(30, 30);
            button.setSize(EmojiButton.BUTTON_WIDTH, EmojiButton.BUTTON_WIDTH);
            button.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_BACKGROUND));
            button.setOnEmojiAction(emojiButton.getOnEmojiAction());

            // The lambda reads myPopupWindow when the button is clicked, so it sees the window
            // assigned later in this method.
            button.setOnMouseClicked(event -> {
                myPopupWindow.hide();
            });

            GridPane.setColumnIndex(button, columnIndex);
            GridPane.setRowIndex(button, rowIndex);

            fx_gpDiversityEmojis.getChildren().add(button);

            columnIndex++;
        }
        // The pane is one column wider than the number of variants, and each column takes the
        // source button's width. For example, three variants and a 40-pixel source button give 4 ×
        // 40 = 160 pixels.
        columnIndex++;
        fx_MainPane.setMinWidth(columnIndex * emojiButton.getWidth());
        fx_MainPane.setMaxWidth(columnIndex * emojiButton.getWidth());
        fx_MainPane.setPrefWidth(columnIndex * emojiButton.getWidth());

        fx_CloseStage.addMouseEventHandler(event -> {
            myPopupWindow.hide();
        });

        myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane, ClientSingleton.getInstance().getParentWindow(), true);
        myPopupWindow.showAutoPosition(emojiButton);
    }

    /**
     * Uses the window created by build; before build runs, myPopupWindow is null. The window is
     * also added to the client's list of opened popups.
     */
    public void show(Pane pane) {
        ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        myPopupWindow.show(pane,  false);
    }

    public ExtDiversityEmojisController() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/emoji/emoji_diversity.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        loader.setController(this);
        try {
            // load injects the @FXML fields and returns the root, which replaces the injected
            // fx_MainPane.
            fx_MainPane = loader.load();

            Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_MainPane);

            String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spDiversityEmojis, color);
            loader.setController(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
