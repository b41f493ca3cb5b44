/*
 * Builds a themed row that shows a parked-call icon, the contact's text, a growing spacer and one
 * call button, all created once from the constructor through initPane. The contact given at
 * construction feeds both the title text and the button's click handler, which asks the client
 * connector to call it. getState reports that contact's state unchanged.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

import smile.cti.client.ContactInfo;

/**
 * Row for one parked call slot. Its click dials the slot directly instead of going through
 * LineInfoPane's id-based handler.
 */
public class ParkingLinePane extends HBox {
    /**
     * Set once in the constructor and never replaced, so this row always shows and dials the same
     * slot.
     */
    private final ContactInfo contactInfo;

    public ParkingLinePane(ContactInfo contactInfo) {
        // Must be assigned before initPane runs, because initPane reads it for the title and the
        // click handler; a null contact fails at the toString call there.
        this.contactInfo = contactInfo;
        initPane();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "ParkingLinePane initiated slot = "+contactInfo);
    }

    private void initPane() {
        Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        // Minimum height of the avatar box; the title and button box follow the row's pref height
        // through bindings.
        int height = 44;

        VBox.setMargin(this, new Insets(3, 8, 3, 0));
        setAlignment(Pos.CENTER_LEFT);

        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(height);
        hbAvatarBox.prefHeight(height);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "line/parkedcall_ava.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        getChildren().add(hbAvatarBox);
        // The title text is whatever contactInfo.toString returns, and it is not refreshed later
        // if the contact changes.
        Label lbContactTitle = new Label(contactInfo.toString());
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle("-fx-text-fill: white; " +
                "    -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";" +
                "     -fx-font-weight: bold;" +
                " -fx-font-size: " + " 14" + Theme.getFontResolution() + ";\n" +
                "     -fx-background-color: transparent;");
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        // Once bound, the label's pref height cannot be set directly; JavaFX throws if a bound
        // property is set.
        lbContactTitle.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(lbContactTitle);
        // Both this spacer and the title grow, so they share any extra width between them.
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
        getChildren().add(region);


        HBox hbButton1 = new HBox();
        hbButton1.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton1);

        ImageView hbAnswerCall;

        hbAnswerCall = new ImageView();
        // The id matches the answer id in LineInfoPane's mouse handler, but this view is never
        // given that handler, so only the handler below acts on clicks.
        hbAnswerCall.setId("hbAnswerCall");
        // White-label builds with a custom answer button get their own icon path; all others use
        // the default line icon.
        ClientSingleton.getInstance().setImageToImageView(hbAnswerCall, WhiteLabels.isCustomAnswerButton() ? "answer_button/answer_small.png" : "line/answer_small.png");
        // Does nothing when no client connector is present.
        hbAnswerCall.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "MakeCallButton was pressed");
                clientConnector.makeCall(contactInfo);
            });


        });
        HBox.setMargin(hbAnswerCall, new Insets(8, 5, 0, 5));

        ClientSingleton.getInstance().setMouseCursor(hbAnswerCall);
        hbButton1.getChildren().add(hbAnswerCall);

    }

    public int getState() {
        // Delegates to the contact, so the row holds no state of its own.
        return contactInfo.getState();
    }


}
