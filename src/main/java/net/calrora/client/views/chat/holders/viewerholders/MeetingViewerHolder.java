/*
 * Shows a meeting invitation as a fixed-width box with a localized message and a join button. The
 * message content is treated as the meeting link and is opened in the web browser only when
 * isWebLink accepts it. The box keeps no state, so onRelease has nothing to free.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.net.URI;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.MessageInfo;

public class MeetingViewerHolder extends VBox implements IActionOnRelease {

    public MeetingViewerHolder(MessageInfo messageInfo, int width) {

        String content = ClientSingleton.getInstance().getString("create_meeting_message");
        Label label = new Label();
        VBox.setMargin(label, new Insets(5, 0, 10, 0));
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, label);
        label.setText(content);
        this.getChildren().add(label);

        MyLabelButton myLabeButton = new MyLabelButton(ClientSingleton.getInstance().getString("join_meeting"), 30);
        ClientSingleton.getInstance().setMouseCursor(myLabeButton);
        HBox.setMargin(myLabeButton, new Insets(0, 5, 0, 5));
        myLabeButton.addMouseEventHandler(e -> {
            // The link is read when the button is clicked, not when the box is built. The browser
            // gets it untrimmed.
            String link = messageInfo.getContent();
            if (isWebLink(link)) {
                ClientSingleton.getInstance().openWebBrowser(link);
            }
        });
        this.getChildren().add(myLabeButton);
        this.setAlignment(Pos.CENTER);

        // Setting min, max and pref to the same value pins the width.
        this.setMaxWidth(width);
        this.setMinWidth(width);
        this.setPrefWidth(width);

        this.setPrefHeight(64);
        VBox.setMargin(this, new Insets(0, 0, 10, 0));
    }

    /**
     * The trimmed link must parse as a URI with an http or https scheme (any case) and a non-empty
     * host. A relative path such as room/42 has no scheme, so it yields false, as do null input
     * and parse failures.
     */
    private static boolean isWebLink(String link) {
        if (link == null) {
            return false;
        }
        try {
            URI uri = new URI(link.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onRelease() {
    }
}
