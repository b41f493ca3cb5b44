/*
 * A fixed-width card with a localized meeting message and a join button that opens the message
 * content in a web browser. Nothing is held that needs freeing on release.
 */
package net.calrora.client.views.chat.holders_n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.MessageInfo;

public class MeetingViewerHolder extends VBox implements IActionOnRelease {

    public MeetingViewerHolder(final MessageInfo meetingInfo, int messageMaxWidth) {
        final String content = ClientSingleton.getInstance().getString("create_meeting_message");
        final Label label = new Label();
        VBox.setMargin(label, new Insets(5, 0, 10, 0));
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, label);
        label.setText(content);
        getChildren().add(label);
        final MyLabelButton button = new MyLabelButton(ClientSingleton.getInstance().getString("join_meeting"), 30);
        ClientSingleton.getInstance().setMouseCursor(button);
        HBox.setMargin(button, new Insets(0, 5, 0, 5));
        button.addMouseEventHandler(mouseEvent -> {
            // The content is read at click time and passed straight to the browser as the address.
            ClientSingleton.getInstance().openWebBrowser(meetingInfo.getContent());
        });
        getChildren().add(button);
        setAlignment(Pos.CENTER);
        // Setting the minimum, maximum and preferred widths to the same value pins the card to the
        // message width.
        setMaxWidth(messageMaxWidth);
        setMinWidth(messageMaxWidth);
        setPrefWidth(messageMaxWidth);
        setPrefHeight(64);
        // This margin only takes effect when the card's parent is a VBox.
        VBox.setMargin(this, new Insets(0, 0, 10, 0));
    }

    @Override
    public void onRelease() {

    }
}
