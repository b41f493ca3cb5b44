/*
 * Builds a chat-list item for a meeting message: a themed caption and a button whose text depends
 * on whether the message content matches the current session. The constructor registers the holder
 * with ClientSingleton so that refreshSessionState can relabel the button later. onRelease undoes
 * that registration. A click looks up the session by the message's session id and opens the
 * meeting on the JavaFX thread, using one of two openMeeting overloads depending on whether the
 * session was found.
 */
package net.calrora.client.views.chat.holders;

import java.util.Optional;

import javafx.application.Platform;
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
import smile.cti.client.SessionInfo;

public class MeetingViewerHolder extends VBox implements IActionOnRelease {


    // == attributes ==
    private final MessageInfo  messageInfo;

    /**
     * Kept as a field so refreshSessionState can change its text after construction without
     * rebuilding the holder.
     */
    private final MyLabelButton myLabelButton;

    // == constructors ==
    public MeetingViewerHolder(final MessageInfo message, int parentWidth) {

        super();
        messageInfo = message;

        // 1st item label created meeting
        final String meetingMessage = ClientSingleton.getInstance().getString("create_meeting_message");
        final Label meetingLabel = new Label();
        this.getChildren().add(meetingLabel);
        VBox.setMargin(meetingLabel, new Insets(5, 0, 10, 0));
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, meetingLabel);
        meetingLabel.setText(meetingMessage);

        // 2nd. Button Join Meeting
        String buttonText;
        // The message content string is what gets compared against the current session. True
        // selects the "return_to_meeting" text and false selects "join_meeting".
        final boolean theSameSession = ClientSingleton.getInstance().isTheSameSession(messageInfo.getContent());
        if (theSameSession) {
            buttonText = ClientSingleton.getInstance().getString("return_to_meeting");
        } else {
            buttonText = ClientSingleton.getInstance().getString("join_meeting");
        }

        this.myLabelButton = new MyLabelButton(buttonText, 30);

        ClientSingleton.getInstance().setMouseCursor(myLabelButton);
        this.getChildren().add(myLabelButton);

        // alignment center
        this.setAlignment(Pos.CENTER);

        HBox.setMargin(myLabelButton, new Insets(0, 5, 0, 5));
        myLabelButton.addMouseEventHandler(event -> openMeeting());
        
        // Setting min, pref and max to the same value pins the holder to exactly parentWidth, so
        // its content cannot widen or shrink it.
        this.setMaxWidth(parentWidth);
        this.setMinWidth(parentWidth);
        this.setPrefWidth(parentWidth);
        this.setPrefHeight(64);
        // This margin is a layout constraint stored on the node and only takes effect when the
        // holder's parent is a VBox.
        VBox.setMargin(this,new Insets(0, 0, 10, 0));

        // register this in list
        ClientSingleton.getInstance().registerMeetingHolder(this);

    } // constructor(MessageInfo, int)

    /**
     * Repeats the constructor's session check so that a registered holder can follow session
     * changes; only the button text changes, and the caption stays as it is.
     */
    public void refreshSessionState() {
        final boolean theSameSession = ClientSingleton.getInstance().isTheSameSession(messageInfo.getContent());
        this.myLabelButton.setButtonLabelText(theSameSession ? ClientSingleton.getInstance().getString("return_to_meeting") :
                                                               ClientSingleton.getInstance().getString("join_meeting"));
    }

    private void openMeeting() {
        // When no SessionInfo exists for the message's session id, only the content is passed.
        // Otherwise a flag is passed as well, which is true exactly when the session status equals
        // 3.
        final Optional<SessionInfo> optionalSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        if (optionalSessionInfo.isEmpty()) {
            // The click handler does not open the meeting directly; Platform.runLater queues the
            // call on the JavaFX application thread.
            Platform.runLater(() -> {
                ClientSingleton.getInstance().openMeeting(messageInfo.getContent());
            });
            return;
        }
        Platform.runLater(() -> { 
            ClientSingleton.getInstance().openMeeting(messageInfo.getContent(), (optionalSessionInfo.get()
                                                                                                    .getStatus() == 3));
        });
    }

    @Override
    public void onRelease() {

        // Matches registerMeetingHolder in the constructor. Without it, the singleton would keep a
        // reference to this holder after release and keep refreshing it.
        ClientSingleton.getInstance().unregisterMeetingHolder(this);
    } // onRelease()

} // class MeetingViewerHolder
