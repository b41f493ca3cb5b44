package net.calrora.client.views.mainview;

import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.jxbrowser.JXBrowserHelper;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.callactivity.CallActivityViewController;
import net.calrora.client.views.calldetails.CallDetailsViewController;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.tabs.contacts.flow.ContactHeaderCellView;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController,
        ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener,
        ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    private static boolean isJXBrowserExists = false;
    public VBox fx_vbAssistantLine;
    public ScrollPane fx_spActiveLines;
    public HBox fx_ContactsGroupName;
    public HBox fx_SelectionHeader;
    public HBox fx_SelectionFooter;
    private int currentTab = 3;
    private TabMenuController tabTabMenuController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private VideoPaneController videoPaneController;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private List<ParkingLinePane> parkLines = new ArrayList<>();
    private WebView browser;
    private PublishSubject<Boolean> notificationObserver;
    /**
     * Starts at -1, so no view mode matches before one is set.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    private GroupProfileViewController groupProfileViewController;
    private CallDetailsViewController callDetailsViewController;
    @FXML
    public VBox fx_vbParksLines;
    @FXML
    public Label fx_lbParks;
    private ResourceBundle resources;
    public SplitPane fx_ChatSplit;
    public VBox fx_ProfilesView;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public HBox fx_hbChatPane;
    public StackPane fx_spWithWebView;

    // Shows or hides the call notification for the line depending on view mode, focus and fullscreen state
    private void switchCallNotificationVisibility(LineInfo lineInfo) {
        ClientSingleton.getInstance().updateCallTaskbarIndicator();
        // The extra diagnostic log is written only for lines in state 2.
        if (lineInfo != null && lineInfo.getState() == 2) {
            ClientSingleton.toLog(getClass().getSimpleName(), "SwitchCallNotificationVisibility callNotificationPane == null="
                    + (getCallNotificationPane() == null) + " chatPaneController.isCallPanesVisible()="
                    + (chatPaneController == null ? "null" : Boolean.valueOf(chatPaneController.isCallPanesVisible()))
                    + " ClientSingleton.getInstance().isOpenedPopupsListEmpty()=" + ClientSingleton.getInstance().isOpenedPopupsListEmpty()
                    + "\nCallBasePane.getIncomingNotificationMode()=" + ClientSingleton.getInstance().getCallViewNotificationMode()
                    + "\nClientSingleton.getInstance().getParentWindow().isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused()
                    + "\nvideoProcessor.isDesktopShowing()=" + getVideoProcessor().isDesktopShowing() + " lineInfo = " + lineInfo);
        }
        if (lineInfo != null && AudioCaller.getWorkingLinesCount() != 0) {
            ClientSingleton.toLog(getClass().getSimpleName(), "switchCallNotificationVisibility lineInfo.getState() = " + lineInfo.getState()
                    + " currentViewMode.get()=" + currentViewMode.get());
            boolean isSetShowing;
            // In view mode 1, notification mode 2 always suppresses the popup. Otherwise it shows
            // only while the client window is unfocused.
            if (currentViewMode.get() == 1) {
                if (getCallViewNotificationMode() == 2) {
                    isSetShowing = false;
                } else {
                    isSetShowing = !ClientSingleton.getInstance().isFocused();
                }
            } else if ((lineInfo.getState() != 2 && lineInfo.getState() != 1) || getCallViewNotificationMode() != 2) {
                isSetShowing = needNotification(lineInfo.getSessionInfo());
            } else {
                isSetShowing = false;
            }
            // A fullscreen viewer on the call screen overrides every earlier decision and keeps
            // the notification hidden.
            if (isSetShowing && ClientSingleton.getInstance().isFullscreenViewerOnCallScreen()) {
                isSetShowing = false;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "switchCallNotificationVisibility isFocused()="
                    + ClientSingleton.getInstance().getParentWindow().isFocused() + " isSetShowing=" + isSetShowing
                    + " fullscreenViewerOnCallScreen=" + ClientSingleton.getInstance().isFullscreenViewerOnCallScreen());
            if (isSetShowing) {
                getCallNotificationPane().showCallNotification(lineInfo);
            } else {
                // Hiding the notification is followed by a switch of the lines view mode, so both
                // happen together on this path.
                getCallNotificationPane().setShowing(lineInfo, false);
                switchLinesViewMode();
            }
            return;
        }
        // Reached when lineInfo is null or no audio line is working. The notification is hidden in
        // both cases, and lineInfo may be null here.
        getCallNotificationPane().setShowing(lineInfo, false);
    }

    /**
     * A null session always needs a notification. Otherwise one is needed when the client is
     * unfocused, or when a WebView or JxBrowser view is showing in fx_spWithWebView. Failing
     * those, it is needed only when the chat pane shows a different session.
     */
    private boolean needNotification(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return true;
        }
        boolean isSetShowing = false;
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "needNotification sessionInfo=" + sessionInfo
                    + " ClientSingleton.getInstance().isFocused() : " + ClientSingleton.getInstance().isFocused() + " getCurrentClientState = " + ClientSingleton.getInstance().getCurrentClientState());
        }
        // The JxBrowser view is checked only after the helper reports its browser initiated.
        if (!ClientSingleton.getInstance().isFocused() || (browser != null && fx_spWithWebView.getChildren().contains(browser)) || (isJXBrowserExists() && JXBrowserHelper.getInstance().isBrowseInitiated() && fx_spWithWebView.getChildren().contains(JXBrowserHelper.getInstance().getBrowserView()))) {
            isSetShowing = true;
        } else if (chatPaneController != null) {
            isSetShowing = !chatPaneController.equalsCurrentSessionInfo(sessionInfo);
        } else {
            isSetShowing = true;
        }
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "needNotification : " + isSetShowing);
        }
        return isSetShowing;
    }

    public void addToActiveLines(LineInfoPane lineInfoPane) {
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines 1 lineInfo=" + lineInfoPane.getLineInfo() + " lines =  " + fx_vbActiveLines.getChildren().size());
        }
        // Index 0 puts the newest line at the top of the list.
        addPaneToParent(fx_vbActiveLines, lineInfoPane, 0);
        // Lays out the scroll pane immediately so it reflects the added line.
        fx_spActiveLines.layout();
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addToActiveLines 2 lineInfo=" + lineInfoPane.getLineInfo() + " lines =  " + fx_vbActiveLines.getChildren().size());
        }
    }

    public void initParkLines() {
        // Clearing first leaves the list empty when there is no client connector.
        parkLines.clear();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            parkLines = ClientSingleton.getInstance().getContactInfoStream().filter(ContactInfo::isSlot).map(ParkingLinePane::new).collect(Collectors.toList());

            ClientSingleton.toLog(getClass().getSimpleName(), "initParkLines parkLines=" + parkLines);
            // The panes are added to the scene later through runLater, after the list has been
            // rebuilt.
            ClientSingleton.getInstance().runLater(this::addToParksLines);
        });

    }

    private void addAssistantLine(boolean isConnected) {
        if (assistantLinePane == null) {
            assistantLinePane = new AssistanceLinePane();
        }

        // A node may appear only once among a parent's children, so the pane is added only if
        // absent.
        if (!fx_vbAssistantLine.getChildren().contains(assistantLinePane)) {
            addPaneToParent(fx_vbAssistantLine, assistantLinePane);
        }

        // While not connected, the title shows the configured SIP device and the call button is
        // removed. Once connected, it shows the connected device, or a generic text when that is
        // null.
        if (!isConnected) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getSIPDevice();
                assistantLinePane.setContactStateTitle(ClientSingleton.getInstance().getString("connecting_via") + " " + assistantSipDevice);
                assistantLinePane.removeCallButton();

            });

        } else {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getConnectedDeviceInfo();
                String text = "";
                if (assistantSipDevice != null) {
                    text = ClientSingleton.getInstance().getString("connected_via") + " " + assistantSipDevice;
                } else {
                    text = ClientSingleton.getInstance().getString("call_detail_connected");
                }
                assistantLinePane.setContactStateTitle(text);
                assistantLinePane.addCallButton();
            });
        }
    }

    private void removeAssistantLine() {
        if (assistantLinePane != null) {
            fx_vbAssistantLine.getChildren().remove(assistantLinePane);
        }
    }

    public void addToParksLines() {
        // The list is rebuilt from scratch on every call, and only parking panes in state 8 are
        // shown.
        fx_vbParksLines.getChildren().clear();
        for (ParkingLinePane parkingLinePane : parkLines) {
            if (parkingLinePane.getState() == 8) {
                addPaneToParent(fx_vbParksLines, parkingLinePane);
            }
        }
        // The header label is added at the top only when at least one parked line is shown.
        if (!fx_vbParksLines.getChildren().isEmpty() && !fx_vbParksLines.getChildren().contains(fx_lbParks)) {
            fx_vbParksLines.getChildren().add(0, fx_lbParks);
            fx_lbParks.setText(ClientSingleton.getInstance().getString("contacts_parking"));

        }
    }

    public void removeFromActiveLines(LineInfoPane lineInfoPane) {
        fx_vbActiveLines.getChildren().remove(lineInfoPane);
        fx_spActiveLines.layout();
    }


    public String getString(String name) {
        return resources.getString(name);
    }


    private void setClientStateInMenuTab() {
        setClientStateInMenuTab(ClientSingleton.getInstance().getCurrentClientState());
    }

    private void setClientStateInMenuTab(int state) {
        // Client states 1 and 4 remove the assistant line.
        if (state == 4 || state == 1) {
            removeAssistantLine();
        }
        // The menu tab is updated only while tab 0 is current. The initial tab is 3.
        if (tabTabMenuController != null && this.currentTab == 0) {
            tabTabMenuController.setClientState(state);
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // The image uses the client's current state, not the state passed in.
                String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
                fx_imgTabMenu.setImagePath(imagePath);
            });

        }
    }

    @Override
    public boolean isNeedNotifyOnNewMessage(SessionInfo sessionInfo) {
        return needNotification(sessionInfo);
    }

    @Override
    public void checkNewMessages() {
        notificationObserver.onNext(true);
    }

    @Override
    public void invalidateCallsNewMessages() {
        checkNewMessages();
    }

    @Override
    public void invalidateSessionsNewMessages() {
        checkNewMessages();
    }

    private void setChatSimpleView(boolean mode) {
        if (chatPaneController != null) {
            // Simple view is turned off only if it is on, but it is always set when turning it on.
            if (!mode) {
                if (chatPaneController.isSimpleViewMode()) {
                    chatPaneController.setSimpleViewMode(false);
                }
            } else {
                chatPaneController.setSimpleViewMode(true);
            }
        }
    }

    private void openGroupViewer(SessionInfo sessionInfo) {
        if (groupProfileViewController == null) {
            groupProfileViewController = new GroupProfileViewController(resources,this);
        }
        Node node = groupProfileViewController.getNode(sessionInfo);
        if (fx_ProfilesView.getChildren().isEmpty()) {
            openProfileView(node);
        } else if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node child = fx_ProfilesView.getChildren().get(0);
            // A group profile that is already showing is replaced only when the session ids match.
            // Any other kind of view is always replaced.
            if (!"GroupProfileViewController".equals(child.getId()) || sessionInfo.getSessionId().equals(groupProfileViewController.getSessionId())) {
                openProfileView(node);
            }
        } else {
            closeProfileView();
        }
    }


    private void openProfileViewer(ContactInfo contactInfo) {
        if (profileViewController == null) {
            profileViewController = new ProfileViewController(resources, this);
        }
        // A failure while loading the profile is only printed, and the profile node is still
        // opened.
        try {
            profileViewController.initProfileViewer(contactInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openProfileView(profileViewController.getNode());
    }

    private void openCallDetail(MessageInfo messageInfo) {
        // A new controller is created on every call. Only the latest one is reachable by
        // stopPlayerInCallDetailsViewController.
        callDetailsViewController = new CallDetailsViewController(resources, messageInfo, this);
        openProfileView(callDetailsViewController.getNode());
    }

    @Override
    public void stopPlayerInCallDetailsViewController() {
        if (callDetailsViewController != null) {
            callDetailsViewController.stopPlaying();
        }
    }

    @Override
    public void setContactsGroupView(ContactHeaderCellView contactHeaderCellView) {
        // Applied through runLater. A null view clears the header. A new view is ignored while one
        // is already shown.
        ClientSingleton.getInstance().runLater(() -> {

            if (contactHeaderCellView == null) {
                fx_ContactsGroupName.getChildren().clear();
            } else if (fx_ContactsGroupName.getChildren().isEmpty()) {
                fx_ContactsGroupName.getChildren().add(contactHeaderCellView);
            }
        });
    }

    @Override
    public void setSelectionHeader(Pane pane) {
        // Null clears the header. Only the first pane is kept while the box is occupied.
        if (pane == null) {
            fx_SelectionHeader.getChildren().clear();
        } else if (fx_SelectionHeader.getChildren().isEmpty()) {
            fx_SelectionHeader.getChildren().add(pane);
        }
    }

    @Override
    public void setSelectionFooter(Pane pane) {
        // Null clears the footer. Only the first pane is kept while the box is occupied.
        if (pane == null) {
            fx_SelectionFooter.getChildren().clear();
        } else if (fx_SelectionFooter.getChildren().isEmpty()) {
            fx_SelectionFooter.getChildren().add(pane);
        }
    }

    private void openCallDetail(LineInfo lineInfo) {
        CallActivityViewController callActivityViewController = new CallActivityViewController(this,lineInfo);
        openProfileView(callActivityViewController.getNode());
    }

    private void openProfileView(Node pane) {
        // The outgoing call activity view must drop its session listener before it is removed from
        // the panel.
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
        // The outgoing pane is unbound from the panel height before removal, so it stops tracking
        // the panel once detached.
        if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node node = fx_ProfilesView.getChildren().get(0);
            if (node instanceof Pane) {
                ((Pane) node).prefHeightProperty().unbind();
            }
        }
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, pane);
        // The new pane is bound to the panel height so it fills the panel vertically.
        if (pane instanceof Pane) {
            ((Pane) pane).prefHeightProperty().bind(fx_ProfilesView.heightProperty());
        }
        // Kept at 300 to match the 300 px used in the divider calculation below.
        if (fx_ProfilesView.getMaxWidth() != 300) {
            fx_ProfilesView.setMaxWidth(300);
        }
        if (myProfileSplitPaneSlider == null) {
            initProfileSplitPane();
        }
        // The divider moves only when the profile content is hidden, so reopening with another
        // view keeps the current position.
        if (!myProfileSplitPaneSlider.isAimContentVisible()) {
            // The profile panel is 300 px wide, so the divider sits at 1 minus that share of the
            // chat pane width. With a width of 1000 the right share is 0.3 and the divider goes to
            // 0.7. A width of 0 means the pane has not been laid out yet, so the fixed 0.47 avoids
            // a division by zero.
            double rightPos = fx_hbChatPane.getWidth() != 0 ? 300.0 / fx_hbChatPane.getWidth() : 0.47;
            double leftPos = 1 - rightPos;
            myProfileSplitPaneSlider.moveDivider(true, leftPos, 300);
            if (videoPaneController != null && !videoPaneController.getCurrentInfoMode()) {
                videoPaneController.setInfoPaneImages(0);
            }
        }
        if (chatPaneController != null) {
            chatPaneController.clearInfoPaneImages();
        }

    }




    private void closeProfileView() {
        // The slider is created lazily by openProfileView, so there is nothing to close before the
        // first open.
        if (myProfileSplitPaneSlider == null) {
            return;
        }
        if (!fx_ProfilesView.getChildren().isEmpty()) {
            // Anything other than the contact or group profile viewer is a detail view. Closing it
            // returns to the profile of the current chat session instead of collapsing the panel.
            String id = fx_ProfilesView.getChildren().get(0).getId();
            if (!"ProfileViewController".equals(id) && !"GroupProfileViewController".equals(id)) {
                if (fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
                    ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
                }
                chatPaneController.setCurrentVisibleInfoPane(-1);
                openProfile(chatPaneController.getSessionInfo());
                return;
            }
        }
        if (myProfileSplitPaneSlider.isAimContentVisible()) {
            myProfileSplitPaneSlider.moveDividerToEndPosition();
            if (videoPaneController != null) {
                videoPaneController.setInfoButtonImage(false);
            }
        }
        if (chatPaneController != null) {
            chatPaneController.setInfoPaneImages();
        }
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
    }

    @Override
    public void closePaneView() {
        closeProfileView();
    }

    @Override
    public void openChatView() {
        // Same rule for the 350 px chat panel: a split width of 1400 gives 0.25, so the divider
        // goes to 0.75. A width of 0 falls back to 0.35.
        double rightPos = fx_ChatSplit.getWidth() != 0 ? 350.0 / fx_ChatSplit.getWidth() : 0.35;
        double leftPos = 1 - rightPos;
        myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350);
    }

    @Override
    public void closeChatView(){
        myChatVideoSplitPaneSlider.moveDividerToEndPosition();
    }

    public void openCallActivity(SessionInfo sessionInfo) {
        // Lines without line info, session or session id are skipped. If no line matches the
        // session id, nothing is opened.
        Optional<LineInfoPane> optionalLineInfoPane = ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getSessionInfo() != null && lineInfoPane.getLineInfo().getSessionInfo().getSessionId() != null && sessionInfo.getSessionId().equals(lineInfoPane.getLineInfo().getSessionInfo().getSessionId())).findAny();
        optionalLineInfoPane.ifPresent(lineInfoPane -> {
            openCallActivity(lineInfoPane.getLineInfo());
        });

    }
}
