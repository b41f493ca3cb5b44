/*
 * Builds a popup, set to stay on top with window modality, that lists trunk names as clickable
 * buttons and hands the chosen one to a callback. The constructor lays out a header row (icon plus
 * title label), a center VBox for the list and a bottom VBox. addBottomPane can add a remember-me
 * toggle, and showAndWait fills the list, appends a cancel button, sizes the pane and shows the
 * popup centered. The isRememberMe flag is shared by the toggle handlers and every trunk handler.
 * addBottomPane must run before showAndWait, because the height is computed from the bottom rows
 * present at that time.
 */
package net.calrora.client.utils.viewers.trunksmenu;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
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
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.MyActionWithParameter;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

@SuppressWarnings("Duplicates")
public class MyTrunksMenu extends BorderPane {

	private final MyPopupWindow myPopupWindow;
	private final String title;
	
	/**
	 * Minimum height of the optional title row and of the header's icon box.
	 */
	private final int HEADER_HEIGHT = 40;
	/**
	 * The pane's preferred and maximum width are set to this plus 10, so 310 pixels.
	 */
	private final int PANE_WIDTH = 300;
	private final VBox buttonsPane = new VBox();
	private final VBox bottomPane = new VBox();
	/**
	 * Created by getHeader, which the constructor calls, so it is already set when showAndWait
	 * writes to it.
	 */
	private Label lbContactTitle;
	/**
	 * Run only when the remember-me toggle is switched off; the cancel button does not call it.
	 */
	private MyAction onCancelAction;

	private ImageView fx_imgRememberMe;
	/**
	 * Read when a trunk is clicked, so the toggle state at click time decides the callback value,
	 * not the state when the popup opened.
	 */
	private boolean isRememberMe;

	public MyTrunksMenu(String title) {
		this.title = title;
		this.myPopupWindow = MyPopupWindow.getNewInstance(this).setAlwaysOnTop(true).setWindowModality();
		
		buttonsPane.setPadding(new Insets(5, 10, 10, 10));
		VBox.setVgrow(buttonsPane, Priority.ALWAYS);
		
		Pane header = getHeader();
		
		// Binding both widths to this pane keeps the list and header as wide as the popup.
		buttonsPane.prefWidthProperty().bind(widthProperty());
		header.prefWidthProperty().bind(widthProperty());

		header.setPadding(new Insets(10, 0, 0, 0));
		setTop(header);
		
		setCenter(buttonsPane);
		setBottom(bottomPane);

		bottomPane.setAlignment(Pos.CENTER);
		bottomPane.setPadding(new Insets(5,0,10,0));
		
		setMaxWidth(PANE_WIDTH + 10);
		setPrefWidth(PANE_WIDTH + 10);
	}
	
	public void setOnCancelAction(MyAction onCancelAction) {
		this.onCancelAction = onCancelAction;
	}


	/**
	 * Same as the four-argument form with isWithNumber false, so the buttons get no numbers.
	 */
	public void showAndWait(String number, List<String> trunks, MyActionWithParameter<String> myAction) {
		showAndWait(number, trunks, myAction, false);
	}

	/**
	 * Appends the title row, scroll pane and cancel row to the existing children rather than
	 * replacing them.
	 */
	public void showAndWait(String number, List<String> trunks, MyActionWithParameter<String> myAction, boolean isWithNumber) {
		int scrollHeight = 300;
		// linesCount is the number of 40-pixel rows outside the scrolling list: 3 when a title row
		// is added, plus the bottom rows added earlier, such as the remember-me row.
		int linesCount = 3 + bottomPane.getChildren().size();

		if (number != null && !number.isEmpty()) {
			lbContactTitle.setText(number);

			if (title != null) {
				HBox headerPane = new HBox();
				headerPane.setMinHeight(HEADER_HEIGHT);
				headerPane.setPadding(new Insets(0, 15, 0, 15));
				headerPane.setAlignment(Pos.CENTER_LEFT);

				Label myLabel = new Label();
				myLabel.setStyle("-fx-text-fill: #656a7c; "
						+ "    -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + "; "
						+ "    -fx-font-weight: bold; "
						+ "    -fx-font-size:  12" + Theme.getFontResolution() + "; "
						+ "    -fx-background-color: transparent;");
				myLabel.setText(title);
				headerPane.getChildren().add(myLabel);
				myLabel.prefHeightProperty().bind(headerPane.heightProperty());

				buttonsPane.getChildren().add(headerPane);
			}
			else {
				// With no title row there is one fixed row fewer.
				linesCount = 2 + bottomPane.getChildren().size();
			}
		} else {
			// A null or empty number shows a localized prompt instead; no title row is added in
			// this case.
			lbContactTitle.setText(ClientSingleton.getInstance().getString("make_calls_with"));
			linesCount = 2 + bottomPane.getChildren().size();
		}

		VBox buttons = new VBox();
		buttons.prefWidthProperty().bind(buttonsPane.widthProperty().subtract(10));

		int num = 1;
		for (String item : trunks) {
            // Each handler captures its own item, so a click reports the name of the button that
            // was pressed.
            EventHandler<MouseEvent> handler = event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "showAndWait get trunk" + "=" + item + " isRememberMe=" + isRememberMe);
                if (isRememberMe) {
                    // With remember-me on, the callback gets the name prefixed by "true;", e.g.
                    // "true;line2" for a trunk named "line2".
                    myAction.execute("true;" + item);
                }
                else {
                    myAction.execute(item);
                }
                // The popup is hidden after the callback returns.
                myPopupWindow.hide();
            };
            // Buttons are numbered from 1 in list order; -1 tells addButton to show no number.
            int i;
            if (isWithNumber) {
                i = num++;
            }
            else {
                i = -1;
            }

            AnchorPane buttonPane = addButton(item, handler, i);
			buttonPane.maxWidthProperty().bind(buttons.widthProperty().subtract(15));
			buttons.getChildren().add(buttonPane);
		}

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.setFitToHeight(true);
		scrollPane.setPannable(true);

		Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, scrollPane);

		scrollPane.setContent(buttons);
		scrollPane.prefWidthProperty().bind(buttonsPane.widthProperty());

		// each line is counted as 40 pixels high
		ClientSingleton.toLog(getClass().getSimpleName(), "Scroll height = " + scrollHeight + " " + (trunks.size() * 40 + 5));
		// Example: 3 trunks give min(300, 125) = 125 pixels, while 10 trunks give min(300, 405) =
		// 300, after which the vertical scroll bar takes over; an empty list leaves 5 pixels.
		scrollPane.setMinHeight(Math.min(scrollHeight, trunks.size() * 40 + 5));

		buttonsPane.getChildren().add(scrollPane);

		HBox buttonPane = new HBox();
		MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("cancel"), 30);
		// Cancel only hides the popup; the result callback is not called.
		myLabelButton.addMouseEventHandler(event -> {
            myPopupWindow.hide();
        });

		buttonPane.getChildren().add(myLabelButton);
		buttonPane.setPadding(new Insets(5,15,5,5));
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());

		bottomPane.getChildren().add(buttonPane);

		// Minimum and maximum are equal, which fixes the height. Example with a title row and a
		// remember-me row (linesCount 4): 3 trunks give min(460, 280) = 280, and 10 trunks give
		// min(460, 560) = 460.
		setMinHeight(Math.min(scrollHeight + linesCount * 40, (trunks.size() + linesCount) * 40));
		setMaxHeight(Math.min(scrollHeight + linesCount * 40, (trunks.size() + linesCount) * 40));

		myPopupWindow.showInCenter();
	}

	/**
	 * Builds the 35-pixel header row: an icon box with a 10-pixel left margin, then the title
	 * label that showAndWait fills.
	 */
	private HBox getHeader() {
		HBox hBox = new HBox();
		HBox.setHgrow(hBox, Priority.ALWAYS);
		hBox.setMinHeight(35);
		hBox.setMaxHeight(35);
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
		lbContactTitle.setStyle("-fx-text-fill: #656a7c; "
							+ "    -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + "; "
							+ "    -fx-font-weight: bold; "
							+ "    -fx-font-size:  12" + Theme.getFontResolution() +  "; "
							+ "    -fx-background-color: transparent;");
		HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
		// The label's height follows the row's preferred height so the text stays vertically
		// centered in the row.
		lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
		hBox.getChildren().add(lbContactTitle);

		return hBox;
	}

	/**
	 * Wraps a label button in an AnchorPane with 5-pixel anchors on all four sides, so the button
	 * stretches with its pane; a numberItem of -1 means no number is added.
	 */
	private AnchorPane addButton(String buttonTitle, EventHandler<MouseEvent> event, int numberItem) {
		AnchorPane anchorPane = new AnchorPane();

		MyLabelButton myLabelButton = new MyLabelButton(buttonTitle, 30);
		myLabelButton.addMouseEventHandler(event);

		if (numberItem != -1 ) {
		    myLabelButton.addNumber(numberItem);
		}

		anchorPane.getChildren().add(myLabelButton);

		AnchorPane.setLeftAnchor(myLabelButton, 5.0);
		AnchorPane.setTopAnchor(myLabelButton,5.0);
		AnchorPane.setRightAnchor(myLabelButton,5.0);
		AnchorPane.setBottomAnchor(myLabelButton,5.0);

		return anchorPane;
	}

    /**
     * Adds the remember-me row to the bottom pane, with its check image and flag starting at the
     * state given by selected. It also makes linesCount in a later showAndWait one row larger.
     */
    public void addBottomPane(boolean selected) {
        HBox fx_hbRememberMe = new HBox();
        fx_hbRememberMe.prefWidthProperty().bind(widthProperty().subtract(20));
        fx_hbRememberMe.setMaxHeight(20);

        Label fx_lRememberMe = new Label(ClientSingleton.getInstance().getString("trunk_checkbox"));
        HBox.setHgrow(fx_lRememberMe, Priority.ALWAYS);
        fx_lRememberMe.setPadding(new Insets(0,0,0,10));

        HBox hbAvatarBox = new HBox();
        hbAvatarBox.prefHeightProperty().bind(fx_hbRememberMe.prefHeightProperty());
        hbAvatarBox.setPrefWidth(32);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);

        HBox hBox = new HBox();

        fx_imgRememberMe = new ImageView();
        hBox.getChildren().add(fx_imgRememberMe);
        isRememberMe = selected;

        ClientSingleton.getInstance().setImageToImageView(fx_imgRememberMe, isRememberMe ? "keypad/ic_login_check_on.png" : "keypad/ic_login_check_off.png");
        hbAvatarBox.getChildren().add(fx_imgRememberMe);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));

        fx_hbRememberMe.getChildren().add(hbAvatarBox);

        ClientSingleton.getInstance().setMouseCursor(fx_imgRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_lRememberMe);
        ClientSingleton.getInstance().setMouseCursor(fx_hbRememberMe);
        ClientSingleton.getInstance().setMouseCursor(hBox);

        // The image, label and their containers share one handler; consuming the press stops it
        // bubbling up to a parent that also holds the handler, so one press toggles the state
        // once.
        EventHandler<MouseEvent> rememberMePressed = event -> { event.consume(); makeRememberMe(); };
        fx_imgRememberMe.addEventHandler(MouseEvent.MOUSE_PRESSED, rememberMePressed);
        fx_lRememberMe.addEventHandler(MouseEvent.MOUSE_PRESSED, rememberMePressed);
        hBox.addEventHandler(MouseEvent.MOUSE_PRESSED, rememberMePressed);
        fx_hbRememberMe.addEventHandler(MouseEvent.MOUSE_PRESSED, rememberMePressed);

        fx_hbRememberMe.getChildren().addAll(hBox, fx_lRememberMe);

        bottomPane.getChildren().add(fx_hbRememberMe);
    }

    /**
     * Flips the flag and swaps the check image to match. Switching it off runs onCancelAction when
     * one is set; switching it on runs nothing.
     */
    private void makeRememberMe() {
        isRememberMe = !isRememberMe;
        ClientSingleton.getInstance().setImageToImageView(fx_imgRememberMe, isRememberMe ? "keypad/ic_login_check_on.png" : "keypad/ic_login_check_off.png");

        if (!isRememberMe && onCancelAction != null) {
            onCancelAction.execute();
        }
    }
}
