/*
 * Shows a missed-call entry in the chat list. A text column holds the called number and a
 * localized missed-call caption, and a round call-back button sits on the right. The constructor
 * builds this layout once, bind fills it for one message and can be called again to reuse the
 * holder, and onRelease empties it. Clicking the button places an audio call in the session of the
 * bound message.
 */
package net.calrora.client.views.chat.holders_n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class MissedCallViewHolder extends HBox implements IActionOnRelease {

    private final ImageButton fx_ivCallBack;
    private final Label fx_tfCallMessage;
    private MessageInfo boundMessageInfo;

    public MissedCallViewHolder() {
        VBox vb = new VBox();
        vb.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(vb, Priority.ALWAYS);

        {
            fx_tfCallMessage = new Label();
            vb.getChildren().add(fx_tfCallMessage);
            Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_tfCallMessage);
        }

        {
            fx_ivCallBack = new ImageButton();
            HBox.setMargin(fx_ivCallBack, new Insets(10, 10, 10, 0));
            fx_ivCallBack.setBackgroundColor("white");
            fx_ivCallBack.setSize(32, 32);
            fx_ivCallBack.setIsRounded(true);
            fx_ivCallBack.setImagePath("chat/messagecell/inmes_callback.png");
        }

        // The text column grows to take all free width, which pushes the 32 px button to the right
        // edge.
        HBox.setMargin(vb, new Insets(9, 5, 9, 16));
        getChildren().addAll(vb, fx_ivCallBack);

        HBox hsec = new HBox();
        hsec.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(hsec, new Insets(5, 0, 5, 0));
        vb.getChildren().add(hsec);

        Label fx_bSubject = new Label(ClientSingleton.getInstance().getString("call_missed"));
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_bSubject);
        hsec.getChildren().add(fx_bSubject);

        setPrefHeight(64);
        vb.setPrefWidth(USE_COMPUTED_SIZE);
        hsec.setPrefWidth(USE_COMPUTED_SIZE);
        fx_tfCallMessage.setPrefWidth(USE_COMPUTED_SIZE);

        HBox.setHgrow(this, Priority.ALWAYS);
    }

    public void bind(MessageInfo messageInfo, int lineWidth) {
        setMinWidth(lineWidth);

        // The click handler is attached only on the first bind, when no message is bound yet.
        // Later binds just replace boundMessageInfo, and since the lambda reads that field at
        // click time, the single handler calls the latest bound message.
        boolean handlerAdded = boundMessageInfo != null;
        boundMessageInfo = messageInfo;
        if (!handlerAdded) {
            fx_ivCallBack.addMouseEventHandler(event -> {
                // If no session matches the message's session ID, the click does nothing.
                ClientSingleton.getInstance().getSessionInfo(boundMessageInfo.getSessionId()).ifPresent(si -> {
                	AudioCaller.makeCall(si, false);
                });
            });
        }

        fx_tfCallMessage.setText(
                ClientSingleton.getInstance().getString("call_to_with_trunk") + " " + messageInfo.getCallCalledNumber()
                );

        // The background comes from the message's cell style, and the fixed text fill is appended
        // on every bind.
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, true) + "-fx-text-fill: #656a7c;";
        setStyle(style);
    }

    @Override
    public void onRelease() {
        fx_tfCallMessage.setText("");
        // bind does not add the children back, so a released holder shows nothing even if it is
        // bound again.
        this.getChildren().clear();
    }
}
