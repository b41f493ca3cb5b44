/*
 * Shows an avatar for a message in a fixed 32-pixel-wide box and can slide that box shut or open
 * by animating its width. The constructor picks whose avatar to show: the current user, a contact
 * or the session, or, for type 14 messages, one of the session's group members or parties.
 * showSlideProfilePane and hideSlideProfilePane start the two width animations, and both drive
 * setCurrentWidth. That method removes or re-adds the avatar and reports the outcome to the
 * optional IOnSliderPlay listener. onRelease stops an unfinished expand and releases the avatar.
 */
package net.calrora.client.views.chat.holders;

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
    private final int avatarWidth = 32;
    private final IOnSliderPlay ionSliderPlay;

    public AvatarViewHolder(MessageInfo messageInfo, IOnSliderPlay ionSliderPlay) {
        this.ionSliderPlay = ionSliderPlay;
        setStyle("-fx-background-color: transparent;");
        HBox.setHgrow(this, Priority.ALWAYS);
        setAlignment(Pos.TOP_CENTER);
        setMaxHeight(avatarWidth);
        setMaxWidth(avatarWidth);
        setMinWidth(avatarWidth);
        HBox.setMargin(this,new Insets(10,13,0,0));


        avatarPane = AvatarPane.getInstance().setSize(avatarWidth);
        getChildren().add(avatarPane);
        if(messageInfo.getType() == 14){
            receivedMassageOnTyping(messageInfo);

        } else {
            bind(messageInfo);

        }


    }
    @Override
    public void onRelease() {
       // Stops an expand that is running or paused, so its later frames cannot re-add the avatar
       // after release.
       if(showSidebar.statusProperty().get()!= Animation.Status.STOPPED ){
           showSidebar.stop();
       }
        avatarPane.onRelease();
    }


    public void showSlideProfilePane() {
        // A request is ignored while either animation runs, so show and hide never overlap and
        // neither restarts part-way through.
        if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED)
                && (hideSidebar.statusProperty().get() == Animation.Status.STOPPED)){
            showSidebar.play();
        }
    }
    public void hideSlideProfilePane(){
        if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED)
                && (hideSidebar.statusProperty().get() == Animation.Status.STOPPED)) {
            hideSidebar.play();
        }
    }
    /**
     * Field initializers run before the constructor body, so both animations exist before any
     * method can touch them even though they are declared below. Over 200 ms the width falls from
     * 32 to 0; for example, it is 16 at frac 0.5.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(200));
        }

        @Override
        protected void interpolate(double frac) {

            final double curWidth = avatarWidth * (1 - frac);
            setCurrentWidth(curWidth);
        }
    };

    /**
     * Over 1000 ms, five times slower than the collapse, the width grows from 0 to 32; for
     * example, it is 8 at frac 0.25.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(1000));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = avatarWidth * frac;
            setCurrentWidth(curWidth);
        }
    };

    /**
     * Min, max and pref are all set so the parent HBox cannot override the animated width. The int
     * cast truncates, so any width below 1 (such as 0.9) counts as 0, and 32 is hit only at frac
     * 1. At 0, outside an expand, the pane is removed and false is reported. At 32 the pane is
     * re-added only if absent, and true is reported.
     */
    private void setCurrentWidth(double curWidth) {
        setMaxWidth(curWidth);
        setMinWidth(curWidth);
        setPrefWidth(curWidth);
        if ((int) curWidth == 0 && showSidebar.getStatus() != Animation.Status.RUNNING) {
            // Once a collapse passes frac 0.96875 the width is below 1, so this branch runs on
            // each remaining frame and onStopPlaying(false) can be reported more than once.
            if(ionSliderPlay!=null){
                ionSliderPlay.onStopPlaying(false);
            }
            getChildren().remove(avatarPane);

        }else if((int)curWidth== avatarWidth){
            if(!getChildren().contains(avatarPane)){
                getChildren().add(avatarPane);
            }
            if(ionSliderPlay!=null){
                ionSliderPlay.onStopPlaying(true);
            }
        }
    }


    private void bind(MessageInfo messageInfo) {
        if (messageInfo.getSenderId() != null && messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserId())) {
            avatarPane.setObjectInfo(ClientSingleton.getInstance().getUserInfo()  );
        } else {

            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserIdOrExt(messageInfo.getSenderId());
            // Lookup falls back from user id or extension, to phone number, to the message's
            // session. If all three miss, no object info is set, but the pane is still built with
            // the default background.
            if(optionalContactInfo.isEmpty()){
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if(optionalContactInfo.isPresent()){
                avatarPane.setObjectInfo(optionalContactInfo.get());
            }else{
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(avatarPane::setObjectInfo);

            }

        }
        avatarPane.setDefaultBackgroundColor()
                .build();
    }
    public void updateAvatar(){
        if(avatarPane != null){
            avatarPane.updateAvatar();
        }
    }

    private void receivedMassageOnTyping(MessageInfo messageInfo) {

        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfoByMessageId(messageInfo.getId());
        // Returns early, leaving the avatar pane without object info and unbuilt.
        if(sessionInfo == null){
            // session info is not loaded yet
            return;
        }
        ContactInfo contactInfo = null;

        if(sessionInfo.isGroup()){
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if(optionalClientConnector.isPresent()){
                // In a group, the first contact whose user id equals the sender id is chosen.
                List<ContactInfo> list
                        = optionalClientConnector.get().getContacts().stream().filter(contact ->
                        messageInfo.getSenderId() != null && messageInfo.getSenderId().equals(ClientSingleton
                                .getInstance().getUserID(contact))).collect(Collectors.toList());
                if(!list.isEmpty()){
                    contactInfo = list.get(0);
                }
            }
        }

        // Otherwise the session's first party is used; with no parties, the normal sender lookup
        // in bind decides.
        if(contactInfo==null && !sessionInfo.getParties().isEmpty()){
            contactInfo = sessionInfo.getParties().get(0);
        }

        if(contactInfo == null){
            bind(messageInfo);
        }else{
            avatarPane.setObjectInfo(contactInfo)
                    .setDefaultBackgroundColor().build();
        }


    }

}
