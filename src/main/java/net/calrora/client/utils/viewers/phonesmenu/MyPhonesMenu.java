/*
 * Builds a modal popup that lists phone numbers as buttons and returns the one the user clicks.
 * Each menu gets its own popup window and a header row, with an icon and the title label, above a
 * vertical buttons pane. setTitle and setHeaderContent must be called before showAndWait, which
 * fills the buttons pane, sizes the popup, blocks until it is hidden and returns the choice. A
 * shared AtomicReference carries the clicked number from the button handlers back to showAndWait.
 */
package net.calrora.client.utils.viewers.phonesmenu;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

public class MyPhonesMenu extends BorderPane {

    private final MyPopupWindow myPopupWindow;
    private final VBox header;
    /**
     * Default title from the localized strings; it is copied into the label only when showAndWait
     * runs, so setTitle must come first.
     */
    private String title = ClientSingleton.getInstance().getString("action_call_to_action");

    private final int HEADER_HEIGHT = 40;
    /**
     * Preferred and maximum width are both set to this plus 10, giving 310.
     */
    private final int PANE_WIDTH = 300;

    private final VBox buttonsPane = new VBox();
    private Label lbContactTitle;
    private Pane headerContent;

    private MyPhonesMenu() {
        myPopupWindow = MyPopupWindow.getNewInstance(this).setWindowModality();
        buttonsPane.setPadding(new Insets(5, 10, 10, 10));
        VBox.setVgrow(buttonsPane, Priority.ALWAYS);

        // getHeader also assigns lbContactTitle, which showAndWait later writes to, so it has to
        // run here.
        header = getHeader();
        buttonsPane.prefWidthProperty().bind(widthProperty());
        header.prefWidthProperty().bind(widthProperty());
        header.setPadding(new Insets(10, 0, 0, 0));

        setTop(header);
        setCenter(buttonsPane);
        setMaxWidth(PANE_WIDTH + 10);
        setPrefWidth(PANE_WIDTH + 10);

    }

    /**
     * Returns a new menu on every call; nothing is shared between menus.
     */
    public static MyPhonesMenu getInstance() {
        return new MyPhonesMenu();
    }

    public MyPhonesMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Appends the pane, wrapped in a padded row, under the title row; the extra header child makes
     * showAndWait reserve one more 40-pixel row. The header width is rebound to the buttons pane
     * instead of the menu.
     */
    public MyPhonesMenu setHeaderContent(Pane headerContent) {
        HBox hBox = new HBox();
        hBox.getChildren().add(headerContent);
        hBox.setPadding(new Insets(5, 10, 10, 25));
        header.getChildren().add(hBox);
        header.prefWidthProperty().bind(buttonsPane.widthProperty());
        return this;
    }

    /**
     * Blocks the caller until the popup closes and returns the clicked number, or null when Cancel
     * is pressed or the window closes otherwise; an empty list gives a popup with only Cancel.
     */
    public String showAndWait(List<String> numbers) {

        // Holds the number chosen in the popup; stays null when cancelled
        AtomicReference<String> atomicReference = new AtomicReference<>(null);

        lbContactTitle.setText(title);

        for (String number : numbers) {

            // Each handler captures its own number, records it and hides the popup, which lets
            // showAndWait return.
            AnchorPane buttonPane = addButton(number, event -> {
                atomicReference.set(number);
                myPopupWindow.hide();
            });
            buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
            buttonsPane.getChildren().add(buttonPane);
        }

        HBox buttonPane = new HBox();
        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("cancel"), 30);
        // Cancel hides without touching the reference, so the result stays null.
        myLabelButton.addMouseEventHandler(event -> myPopupWindow.hide());
        buttonPane.getChildren().add(myLabelButton);
        buttonPane.setPadding(new Insets(5, 15, 0, 5));
        buttonPane.setAlignment(Pos.CENTER_RIGHT);
        buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
        buttonsPane.getChildren().add(buttonPane);

        // Allows 40 pixels per number, per header row and for the Cancel row, plus 20: two numbers
        // without header content give (2 + 2) * 40 + 20 = 180, with header content (2 + 3) * 40 +
        // 20 = 220.
        setMinHeight((numbers.size() + (header.getChildren().size() == 1 ? 2 : 3))* 40 + 20);
        setMaxHeight((numbers.size() + (header.getChildren().size() == 1 ? 2 : 3))* 40 + 20);
        myPopupWindow.showAndWait();
        ClientSingleton.toLog(getClass().getSimpleName(), "showAndWait ");
        return atomicReference.get();
    }

    /**
     * Builds the header column with one row holding the emblem icon and the title label, storing
     * that label in lbContactTitle.
     */
    private VBox getHeader() {
        VBox vBox = new VBox();
        vBox.prefWidthProperty().bind(widthProperty().subtract(20));

        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT - 5);
        hBox.setMaxHeight(HEADER_HEIGHT - 5);
        hBox.setAlignment(Pos.CENTER_LEFT);

        HBox hbAvatarBox = new HBox();
        hbAvatarBox.prefHeightProperty().bind(hBox.prefHeightProperty());

        hbAvatarBox.setMinHeight(HEADER_HEIGHT);
        hbAvatarBox.prefHeight(HEADER_HEIGHT);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        hBox.getChildren().add(hbAvatarBox);

        lbContactTitle = new Label();
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle("-fx-text-fill: #656a7c; " +
                "    -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + "; " +
                "    -fx-font-weight: bold; " +
                "    -fx-font-size:  12" + Theme.getFontResolution() + "; " +
                "    -fx-background-color: transparent;");
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);

        lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);
        vBox.getChildren().add(hBox);


        ClientSingleton.toLog(getClass().getSimpleName(), "headerContent = " + headerContent);
        return vBox;
    }


    /**
     * Wraps a label button in an anchor pane inset 15 pixels at the sides and 5 at top and bottom,
     * so the button stretches with the row width the caller binds.
     */
    private AnchorPane addButton(String buttonTitle, EventHandler<MouseEvent> event) {
        AnchorPane anchorPane = new AnchorPane();
        MyLabelButton myLabelButton = new MyLabelButton(buttonTitle, 30);
        myLabelButton.addMouseEventHandler(event);
        anchorPane.getChildren().add(myLabelButton);
        AnchorPane.setLeftAnchor(myLabelButton, 15.0);
        AnchorPane.setTopAnchor(myLabelButton, 5.0);
        AnchorPane.setRightAnchor(myLabelButton, 15.0);
        AnchorPane.setBottomAnchor(myLabelButton, 5.0);
        return anchorPane;
    }
}
