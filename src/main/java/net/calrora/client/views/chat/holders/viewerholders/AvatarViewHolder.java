/*
 * Shows a sender avatar in a fixed 32 px column next to a chat message. For type 14 messages it
 * binds the avatar to the typing party; otherwise it binds the sender, looked up through the
 * current user, the contacts or the session. Two Transitions animate the column width through
 * setCurrentWidth: show grows it from 0 to 32 over 1000 ms, and hide shrinks it from 32 to 0 over
 * 200 ms. Both report to the IOnSliderPlay listener at their end widths. A show or hide request
 * starts only when neither animation is running.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.IOnSliderPlay;
import net.calrora.client.utils.viewers.avatar.AvatarPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class AvatarViewHolder extends HBox implements IActionOnRelease {

    private final AvatarPane avatarPane;
    /**
     * Both the avatar size and the column width at which the animations end.
     */
    private final int avatarWidth = 32;
    /**
     * May be null; setCurrentWidth checks it before every call.
     */
    private final IOnSliderPlay ionSliderPlay;

    public AvatarViewHolder(MessageInfo messageInfo, IOnSliderPlay ionSliderPlay) {

        this.ionSliderPlay = ionSliderPlay;
        setStyle("-fx-background-color: transparent;");


        HBox.setHgrow(this, Priority.ALWAYS);
        setAlignment(Pos.TOP_CENTER);
        setMaxHeight(avatarWidth);
        setMaxWidth(avatarWidth);
        setMinWidth(avatarWidth);
        HBox.setMargin(this, new Insets(10, 13, 0, 0));

        avatarPane = AvatarPane.getInstance().setSize(avatarWidth);
        getChildren().add(avatarPane);

        // type 14: typing notification
        if (messageInfo.getType() == 14) {
            receivedMassageOnTyping(messageInfo);
        } else {
            bind(messageInfo);
        }

    }

    /**
     * Only a running show is stopped, which leaves the width wherever it was. A running hide
     * continues.
     */
    @Override
    public void onRelease() {

        if (showSidebar.statusProperty().get() != Animation.Status.STOPPED) {
            showSidebar.stop();
        }

        avatarPane.onRelease();

    }

        /**
         * Requests made while either animation runs are dropped, not queued.
         */
        public void showSlideProfilePane () {
            if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED) && (hideSidebar.statusProperty().get() == Animation.Status.STOPPED)) {
                showSidebar.play();
            }
        }

        public void hideSlideProfilePane () {
            if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED) && (hideSidebar.statusProperty().get() == Animation.Status.STOPPED)) {
                hideSidebar.play();
            }
        }

        /**
         * Shrinks the column linearly; frac 0.25 gives 32 * 0.75 = 24 px.
         */
        final Animation hideSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(200));
            }

            @Override
            protected void interpolate(double frac) {
                final double curWidth = avatarWidth * (1.0D - frac);
                setCurrentWidth(curWidth);

            }
        };

        /**
         * Its first frames give width 0. Because show is RUNNING then, setCurrentWidth does not
         * remove the avatar at the start of an expand.
         */
        final Animation showSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(1000));
            }


            @Override
            protected void interpolate(double frac) {
                // frac 0.5 gives 16 px.
                final double curWidth = avatarWidth * frac;
                setCurrentWidth(curWidth);
            }
        };


        /**
         * Pins min, max and pref to the same value so the parent HBox cannot stretch the column.
         * The int cast makes any width below 1 px count as 0. At 0, outside an expand, the avatar is
         * removed and false is reported; at exactly 32 it is re-added and true is reported. The end checks can match
         * on more than one frame, hence the contains check.
         */
        private void setCurrentWidth ( double curWidth){
            setMaxWidth(curWidth);
            setMinWidth(curWidth);
            setPrefWidth(curWidth);
            if ((int) curWidth == 0 && showSidebar.getStatus() != Animation.Status.RUNNING) {
                if (ionSliderPlay != null) {
                    ionSliderPlay.onStopPlaying(false);
                }
                getChildren().remove(avatarPane);
            } else if ((int) curWidth == avatarWidth) {
                if (!getChildren().contains(avatarPane)) {
                    getChildren().add(avatarPane);
                }
                if (ionSliderPlay != null) {
                    ionSliderPlay.onStopPlaying(true);
                }
            }
        }


    /**
     * Lookup order: the own user when the sender matches the user id. Otherwise a contact by user
     * id or extension, then a contact by number, then the session info. If none is found, the pane
     * keeps its earlier object. build is still called on every path.
     */
    private void bind(MessageInfo messageInfo) {

        if (messageInfo.getSenderId() != null && messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserId())) {
            avatarPane.setObjectInfo(ClientSingleton.getInstance().getUserInfo());
        } else {
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserIdOrExt(messageInfo.getSenderId());
            if (optionalContactInfo.isEmpty()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                avatarPane.setObjectInfo(optionalContactInfo.get());
            } else {
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(avatarPane::setObjectInfo);
            }
        }

        avatarPane.setDefaultBackgroundColor()
                .build();

    }


    public void updateAvatar() {
        if (avatarPane != null) {
            avatarPane.updateAvatar();
        }
    }

    /**
     * If no session matches the message id, nothing is bound and build is not called. In a group,
     * the first contact whose user id equals the sender is used. Failing that, the session's first
     * party is used, and with no parties it falls back to bind.
     */
    private void receivedMassageOnTyping(MessageInfo messageInfo) {
        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfoByMessageId(messageInfo.getId());
        if (sessionInfo == null) {
            return;
        }
        ContactInfo contactInfo = null;
        if (sessionInfo.isGroup()) {
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                // All matching contacts are collected, but only the first is used.
                List<ContactInfo> list = optionalClientConnector.get().getContacts().stream().filter(contactInfo1 ->
                                messageInfo.getSenderId() != null && messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserID(contactInfo1)))
                        .collect(Collectors.toList());
                if (!list.isEmpty()) {
                    contactInfo = list.get(0);
                }
            }
        }
        if (contactInfo == null && !sessionInfo.getParties().isEmpty()) {
            contactInfo = sessionInfo.getParties().get(0);
        }

        if (contactInfo == null) {
            bind(messageInfo);
        } else {
            avatarPane.setObjectInfo(contactInfo)
                    .setDefaultBackgroundColor()
                    .build();
        }
    }

}
