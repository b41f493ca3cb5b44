/*
 * Builds the call notification panel, for incoming or outgoing calls, from an FXML layout and
 * refills it for each line. setIncomingCallPane loads the layout, finds the named nodes, attaches
 * the mute, close, answer, video-answer and hang-up buttons, and applies theme colours. getView
 * sets the line, reloads the layout, and then fills those nodes from the LineInfo, choosing which
 * button groups and which link text are shown. The muting property and the ringtone mute listener
 * are state that CallInOutNotificationStage reads and sets through this pane. A profile link comes
 * from the line's first contact and is stored in the link text's id, where its click handler reads
 * it.
 */
package net.calrora.client.views.calls.audiocallnotification.inoutcall;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallInOutNotificationPane extends CallBasePane {
    private HBox fx_AvatarPane;
    private Label fx_lbCallingName;
    private Label fx_lbCallingNumber;
    private HBox fx_hbBottomButtonsPane;
    private Label fx_lbCallTrunk;
    private Pane fx_lbCallInfo;
     /**
      * Each setIncomingCallPane call creates a new button here. Its image shows the ringtone mute
      * state: getView sets it and setRingtoneMuteState changes it.
      */
     private CallViewButton muteCallImageButton;
    private CallViewButton closeCallNotificationImageButton;
    private HBox fx_hbButtonPane1, fx_hbButtonPane2, fx_hbButtonPane3;
    private HBox fx_hbOpenProfile;
    private Text fx_OpenProfile, fx_OpenLink;

    /**
     * Every getView call resets this to false; CallInOutNotificationStage also reads and sets it
     * through its own muting methods.
     */
    private final SimpleBooleanProperty muting = new SimpleBooleanProperty();

    private final IHideNotification iHideNotification;

    public boolean isMuting() {
        return muting.get();
    }

    public void setMuting(boolean muting) {
        this.muting.set(muting);
    }

    /**
     * The mute listener is stored in the inherited field before the layout is loaded.
     * setIncomingCallPane runs here and again on every getView, so each view starts from freshly
     * loaded nodes.
     */
    public CallInOutNotificationPane(Stage owner, ICallNotificationPaneResize iCallNotificationPaneResize, IRingtoneMuteState iRingtoneMuteState, IHideNotification iHideNotification) {
        super(owner, iCallNotificationPaneResize);
        this.iRingtoneMuteState = iRingtoneMuteState;
        this.iHideNotification = iHideNotification;
        setIncomingCallPane();
    }

    public Pane getView( boolean isIncomingCall, LineInfo lineInfo ) {
        setLineInfo(lineInfo);
        // Reloading replaces every node reference from earlier calls. The button panes and the
        // link text therefore start from the layout's default children before the steps below add
        // or remove them.
        setIncomingCallPane();
        // The connector's mute is cleared only when exactly one line is working. With more lines
        // the current mute state is left unchanged.
        if (AudioCaller.getWorkingLinesCount() == 1)
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.setMute(false));
        fx_lbCallingName.setText(CallLineUtils.getName(lineInfo));

        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        // A new avatar is built from this call's session and replaces any earlier avatar child.
        // The 20 px top margin spaces it below the header.
        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 60,"#f1f2f5" , 28, true);
        HBox.setMargin(avatarPane,new Insets(20,0,0,0));

        fx_AvatarPane.getChildren().clear();
        fx_AvatarPane.getChildren().add(avatarPane);
        // Video counts only if the client supports video and the line exists with video enabled; a
        // null lineInfo gives false.
        boolean isVideoConnected = (ClientSingleton.getInstance().canVideo() && lineInfo != null && lineInfo.isVideoEnabled());

        // An outgoing call drops the answer groups and keeps the hang-up group. An incoming call
        // puts the answer and hang-up groups back if they are missing, and shows the video-answer
        // group only when video is connected.
        if (!isIncomingCall) {

            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane1);
            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane2);
        }else{
            if(!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane1))
                fx_hbBottomButtonsPane.getChildren().add(fx_hbButtonPane1);
            if(!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane3))
                fx_hbBottomButtonsPane.getChildren().add(fx_hbButtonPane3);
            fx_hbButtonPane2.setVisible(isVideoConnected);
        }
        // The inherited getNumber fills the number label and the info pane, and the trunk label is
        // then added to the same info pane.
        getNumber(fx_lbCallingNumber, fx_lbCallInfo, true);
        AudioCaller.addTrunkLabel(lineInfo, fx_lbCallTrunk, fx_lbCallInfo);
        setMuting(false);
        // A null listener counts as unmuted. So a pane with no listener shows the mute-off image.
        boolean unmuted = iRingtoneMuteState == null || !iRingtoneMuteState.isRingtoneMuted();
        muteCallImageButton.setImagePath(unmuted ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png");
        // A null link clears the id and removes the link text. Otherwise the id holds the URL, and
        // the contains check keeps the text from being added twice.
        String link = getLink();
        if (link == null){
            fx_OpenLink.setId( null );
            fx_hbOpenProfile.getChildren().remove(fx_OpenLink);
        }else {
            fx_OpenLink.setId( link );
            if(!fx_hbOpenProfile.getChildren().contains(fx_OpenLink))fx_hbOpenProfile.getChildren().add(fx_OpenLink);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "getView isIncomingCall=" + isIncomingCall + " done");
        return this;
    }



    /**
     * The FXML is loaded with the client's resource bundle, and nodes are fetched by fx:id from
     * the loader's namespace. The mute pane, close pane, app name and logo are null-checked, but
     * the other nodes are used directly and must exist in the layout. If loading throws
     * IOException, the stack trace is printed, the remaining fields are not updated and no content
     * is set.
     */
    private void setIncomingCallPane() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setIncomingCallPane");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/incomingcallpane.fxml"));
        try {
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());
            VBox incomingCallPane = (VBox) loader.load();
            HBox fx_MutePane = ((HBox) loader.getNamespace().get("fx_MutePane"));
            // On click this closes the notification, then marks the ringtone muted. getLineInfo is
            // read at click time, so it gives the line passed to the most recent getView.
            muteCallImageButton= new CallViewButton( "call_notification/callpanel_incoming_mute_off.png", event -> {
                iCallNotificationPaneResize.closeNotification();
                iRingtoneMuteState.setRingtoneMuteState(getLineInfo(), true);
            });
            if (fx_MutePane!=null)
                fx_MutePane.getChildren().add( muteCallImageButton );

            HBox fx_ClosePane = ((HBox) loader.getNamespace().get("fx_ClosePane"));
            closeCallNotificationImageButton=new CallViewButton( "call_notification/close.png", event -> { iCallNotificationPaneResize.closeNotification(); });
            if (fx_ClosePane!=null) fx_ClosePane.getChildren().add( closeCallNotificationImageButton );
            fx_AvatarPane = (HBox) loader.getNamespace().get("fx_AvatarPane");
            fx_hbBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbBottomButtonsPane");
            fx_hbButtonPane1 =(HBox)  loader.getNamespace().get("fx_hbButtonPane1");
            fx_hbButtonPane2 =(HBox)  loader.getNamespace().get("fx_hbButtonPane2");
            fx_hbButtonPane3 =(HBox)  loader.getNamespace().get("fx_hbButtonPane3");
            fx_lbCallingName = (Label) loader.getNamespace().get("fx_lbCallingName");

      fx_hbOpenProfile = (HBox) loader.getNamespace().get("fx_hbOpenProfile");
        fx_OpenProfile = (Text)  loader.getNamespace().get("fx_OpenProfile");
        fx_OpenLink = (Text)  loader.getNamespace().get("fx_OpenLink");
            fx_lbCallingNumber = (Label) loader.getNamespace().get("fx_lbCallingNumber");

            // The hang-up, answer and video-answer buttons come from the base class. The
            // video-answer button is added only when the client can do video; otherwise its pane
            // stays empty.
            fx_hbButtonPane3.getChildren().add(getHangupCallImageButton());
            fx_hbButtonPane1.getChildren().add(getAnswerCallImageButton());
            if (ClientSingleton.getInstance().canVideo())
                fx_hbButtonPane2.getChildren().add(getAnswerVideoCallImageButton());
            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");
            Label fx_lbAppName = (Label) loader.getNamespace().get("fx_lbAppName");
            if (fx_lbAppName != null) {
                fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
                Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);
            }
            ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
            if (fx_LogoPane != null)
                ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");
            VBox fx_MainPane = ((VBox) loader.getNamespace().get("fx_MainPane"));
            Theme.getInstance().applyCallPaneTo(Theme.CALL_NOTIFICATION_BACKGROUND, fx_MainPane);

            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingName, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingNumber, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);

            // A font failure is printed and ignored, so one text style error does not stop the
            // rest of the setup.
            try {
                ClientSingleton.getInstance().setStyledTextFont( fx_OpenProfile, true, "#ffffff",  12);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.getInstance().setMouseCursor(fx_OpenProfile);
            fx_OpenProfile.setOnMousePressed(event -> {
                openSession();
            });


            try {
                ClientSingleton.getInstance().setStyledTextFont( fx_OpenLink, true, "#ffffff",  12);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.getInstance().setMouseCursor(fx_OpenLink);
            // The click does nothing while the id is null. Before opening the browser it turns off
            // always-on-top for the owner stage, so the notification no longer stays above other
            // windows.
            fx_OpenLink.setOnMousePressed(event -> {
                if (fx_OpenLink.getId()!=null){
                    getOwner().setAlwaysOnTop(false);
                    ClientSingleton.getInstance().openWebBrowser(fx_OpenLink.getId());
                }
            });

            // The stage reads this fixed 165×224 size through getNodeWidth and getNodeHeight to
            // size its window.
            setNodeWidth(165);
            setNodeHeight(224);
            super.setContent(fx_MainPane, incomingCallPane);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setRingtoneMuteState(){
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> ClientSingleton.getInstance().setCachedImage(muteCallImageButton, "call_notification/callpanel_incoming_mute_on.png"));
    }

    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        this.iRingtoneMuteState = iRingtoneMuteState;

    }

    /**
     * Only the line's first contact is used. Its first connector link's "url" comes first; if
     * there are no links, its "page" property is used. The result is null when there is no line,
     * no contact, a null contact, no connector, or neither value, for example when links are empty
     * and page is null. The AtomicReference lets the lambda set a value from inside the connector
     * callback.
     */
    private String getLink(){
        AtomicReference<String> link = new AtomicReference<>(null);
        if (getLineInfo()!=null && getLineInfo().getContacts().iterator().hasNext()){
            ContactInfo contactInfo = getLineInfo().getContacts().iterator().next();
            if (contactInfo != null)
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    List<Map<String, Object>> links = clientConnector.getContactLinks(contactInfo);
                    if (links.isEmpty()){
                        if (contactInfo.getProperty("page") != null)
                            link.set((String)contactInfo.getProperty("page"));
                    }else{
                        Map<String, Object> firstLink = links.get(0);
                        link.set((String)firstLink.get("url"));
                    }
                });
        }
        // The reference's string form is the value it holds, so the log shows the link or null.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "link=" + link);
        return link.get();
    }



}
