/*
 * Renders a fixed 292 by 40 pixel call-line row holding a bold white title label, plus an optional
 * answer image that can be attached and detached. setContactStateTitle strips the first listed
 * Android version string found in the text before showing it. addCallButton builds the answer
 * image once and, on click, asks the client connector to place a call. The title box's width is
 * fixed differently depending on which of setContactStateTitle and addCallButton ran last.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

public class AssistanceLinePane extends HBox {
    private HBox hbButton1;
    /**
     * Checked in list order and only the first hit is removed, so "Android 12.1" must come before
     * "Android 12"; otherwise "Android 12" would match first and leave ".1" behind.
     */
    private ArrayList<String> androids;
    private HBox hbTitle;
    /**
     * Never changed in the shown code, so addCallButton always sizes the title to 300 - 50 + 5 =
     * 255.
     */
    private final AtomicInteger width = new AtomicInteger(50);
    private Label lbContactTitle;

    /**
     * Throws on a null argument because contains is called on it; replace removes every occurrence
     * of the matched version. The fixed 270 width overrides the 255 set by addCallButton.
     */
    public void setContactStateTitle(String ledToolTip) {
        for (int i = 0; i < androids.size(); i++) {
            String android = androids.get(i);
            if (ledToolTip.contains(android)) {
                ledToolTip = ledToolTip.replace(android, "");
                break;
            }
        }
        lbContactTitle.setText(ledToolTip);
        hbTitle.setMaxWidth(270.0);
        hbTitle.setMinWidth(270.0);
    }

    public AssistanceLinePane() {
        initAndroidsVersion();
        initPane();
    }

    private void initPane() {
        Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        VBox.setMargin(this, new Insets(3, 8, 3, 0));
        setAlignment(Pos.CENTER_LEFT);

        hbTitle = new HBox();
        setHgrow(hbTitle, Priority.ALWAYS);
        hbTitle.setAlignment(Pos.CENTER_LEFT);

        lbContactTitle = new Label();
        setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle("-fx-text-fill: white; " +
                "    -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";" +
                "     -fx-font-weight: bold; -fx-font-size:  14" + Theme.getFontResolution() + ";\n" +
                "     -fx-background-color: transparent;");

        setMinHeight(40);
        setMaxHeight(40);
        // Keeps the title box's preferred height tied to the row's.
        hbTitle.prefHeightProperty().bind(prefHeightProperty());
        hbTitle.getChildren().add(lbContactTitle);
        getChildren().add(hbTitle);

        setMaxWidth(292);
        setMinWidth(292);
        hbTitle.maxWidthProperty().unbind();
    }

    public void addCallButton() {
        // The button box is built only once and reused, so repeated add/remove cycles neither
        // rebuild the image nor stack extra click handlers.
        if (hbButton1 == null) {
            hbButton1 = new HBox();
            hbButton1.prefHeightProperty().bind(prefHeightProperty());

            ImageView hbAnswerCall = new ImageView();
            hbAnswerCall.setId("hbAnswerCall");
            ClientSingleton.getInstance().setImageToImageView(
                    hbAnswerCall,
                    WhiteLabels.isCustomAnswerButton() ?
                            "answer_button/answer_small.png" :
                            "line/answer_small.png"
            );

            // ifPresent makes a click do nothing when no client connector is available.
            hbAnswerCall.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                clientConnector.makeCall(clientConnector.getUserInfo(false));
            }));
            setMargin(hbAnswerCall, new Insets(8.0, 5.0, 0.0, 5));
            ClientSingleton.getInstance().setMouseCursor(hbAnswerCall);
            hbButton1.getChildren().add(hbAnswerCall);

        }

        // Narrows the title to 255 so the 292 wide row leaves room for the button box.
        hbTitle.setMaxWidth(300.0f - width.get() + 5.0f);
        hbTitle.setMinWidth(300.0f - width.get() + 5.0f);
        // The guard prevents adding the same node twice, which JavaFX rejects as a duplicate
        // child.
        if (!getChildren().contains(hbButton1)) {
            getChildren().add(hbButton1);
        }
    }

    public void removeCallButton() {
        // No-op if the button was never created or is already detached.
        getChildren().remove(hbButton1);
    }

    private void initAndroidsVersion() {
        androids = new ArrayList<>();
        androids.add("Android 15");
        androids.add("Android 14");
        androids.add("Android 13");
        androids.add("Android 12.1");
        androids.add("Android 12");
        androids.add("Android 11");
        androids.add("Android 10");
        androids.add("Android 9");
        androids.add("Android 8.1");
        androids.add("Android 8");
        androids.add("Android 7.1.2");
        androids.add("Android 7.1");
        androids.add("Android 7");
    }
}
