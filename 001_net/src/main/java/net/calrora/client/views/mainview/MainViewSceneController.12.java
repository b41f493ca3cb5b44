package net.calrora.client.views.mainview;

import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.searchwithtextflow.search.TabSearchViewWithTextFlow;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController,
        ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener,
        ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    public void relayoutActiveLinesPane() {
        fx_spActiveLines.layout();
    }

    private MyImageView hasUpdateIndicator;
    private Disposable disposableNotification;
    public ScrollPane fx_spActiveLines;

    /**
     * Starts on tab 3, which is the sessions tab in the tab numbering used below.
     */
    private int currentTab = 3;
    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private TabSearchViewWithTextFlow tabSearchController;
    private ChatPaneWithFlowListController_n chatPaneController;
    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;
    private PublishSubject<Boolean> notificationObserver;
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private GroupProfileViewController groupProfileViewController;
    private QueueForAction<ContactInfo> changeContactInfoStates;
    private final SimpleIntegerProperty currentClientState = new SimpleIntegerProperty(0);
    public SplitPane fx_ChatSplit;
    public VBox fx_ProfilesView;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public Label fx_SessionsNewMessages;
    @FXML
    public Label fx_CallsNewMessages;
    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;

    public void setTopButtonsImages(boolean isFocused) {
        if (isFocused) {
            fx_MaxButton.setImagePath("mac_max.png");
            fx_MinButton.setImagePath("mac_min.png");
            fx_CloseButton.setImagePath("mac_close.png");
        } else {
            // When unfocused, all three buttons share one image.
            fx_MaxButton.setImagePath("mac_nofocus.png");
            fx_MinButton.setImagePath("mac_nofocus.png");
            fx_CloseButton.setImagePath("mac_nofocus.png");
        }
    }

    /**
     * With focus control on, nothing is marked read while the window is unfocused.
     */
    private void sendRead(boolean isWithFocusControl) {
        if (isWithFocusControl && !ClientSingleton.getInstance().isFocused()) {
            return;
        }

        if (null != chatPaneController) {
            chatPaneController.sendRead();
        }
        // Session lists are only refreshed when the search field is empty, so search results on
        // screen are not replaced. Badges are always rechecked.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (fx_tfSearch != null && fx_tfSearch.getText().isEmpty()) {
                updateSessionsLists();
            }
            checkNewMessages();
        }).startWithDelayInGUIThread(500L);
    }

    @Override
    public void onFocusGained(boolean isWithFocusControl) {
        // The list refresh is turned off and players are stopped before messages are marked read.
        if (chatPaneController != null) {
            chatPaneController.setRefreshingList(false);
            chatPaneController.stopAllPlayers();
        }
        sendRead(isWithFocusControl);
        addToParksLines();
    }

    private void initNotificationObserver() {
        notificationObserver = PublishSubject.create();
        disposableNotification = notificationObserver
                .debounce(500L, TimeUnit.MILLISECONDS)
                .switchMap(value -> {
                    // Runs once per burst of notifications, 500 ms after the last one. switchMap
                    // discards any earlier result still in flight. Without a connector nothing is
                    // emitted, so both badges keep their previous visibility.
                    Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                    if (optionalClientConnector.isEmpty()) return io.reactivex.Observable.<Pair<Boolean, Boolean>>empty();
                    int count = 0;
                    List<SessionInfo> sessionsList = ClientSingleton.getInstance().getCalls();
                    List<SessionInfo> callList = new ArrayList<>();
                    // If the calls list is changed while it is being streamed, the exception is
                    // caught and callList stays empty. addAll only runs after collect has
                    // finished, so a half-built list is never added.
                    try {
                        callList.addAll(sessionsList
                                .stream()
                                .filter(sessionInfo -> ClientSingleton.getInstance().getMissedCallsCount(sessionInfo) > 0)
                                .collect(Collectors.toList())
                        );
                    } catch (ConcurrentModificationException ex) {
                        ex.printStackTrace();
                    }
                    List<String> sessionIds = new ArrayList<>();
                    if (!callList.isEmpty()) {
                        sessionIds.addAll(
                                callList
                                        .stream()
                                        .map(SessionInfo::getSessionId)
                                        .collect(Collectors.toList()));
                    }
                    count += callList.size();
                    Stream<SessionInfo> ssStream = ClientSingleton.getInstance().getSessionInfoStream();
                    // Sessions already counted as missed calls are skipped, so one session is
                    // never counted twice. Example: 2 calls with missed calls and 3 sessions with
                    // new messages, one of them among those calls, gives count = 2 + 2 = 4.
                    List<SessionInfo> list = ssStream.filter(sessionInfo -> ClientSingleton.getInstance().getNewMessagesCount(sessionInfo) > 0 && !sessionIds.contains(sessionInfo.getSessionId())
                    ).collect(Collectors.toList());
                    count += list.size();
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(getClass().getSimpleName(), "Notification:  calls = " + callList.size() + " messages = " + list.size() + " total = " + count);
                    // This runs on the debounce scheduler, not the FX thread. Only the badge
                    // updates below are moved to the FX thread.
                    ClientSingleton.getInstance().setStatusBarIcon(count);
                    // The key is true when there are no missed calls, and the value is true when
                    // there are no unread messages. Each badge is shown when its list is not
                    // empty.
                    return io.reactivex.Observable.just(new Pair<Boolean, Boolean>(callList.isEmpty(), list.isEmpty()));
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(value -> {
                            fx_CallsNewMessages.setVisible(!value.getKey());
                            fx_SessionsNewMessages.setVisible(!value.getValue());
                        },
                        Throwable::printStackTrace
                );
    }

    @Override
    public void contactInfoStateChanged(ContactInfo contactInfo) {
        changeContactInfoStates.addToQueue(contactInfo);
    }

    private void onStateChanged(ContactInfo contactInfo) {
        if (chatPaneController != null) {
            // Errors from the chat pane are logged and swallowed, so the tab updates below still
            // run. A null contactInfo fails in the debug log call and lands here.
            try {
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(getClass().getSimpleName(), "onStateChanged contactInfo: "
                            + contactInfo + " state = " + contactInfo.getState());
                chatPaneController.contactStateChanged(contactInfo);
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error onStateChanged : " + e.getLocalizedMessage());
            }
        }

        if (contactInfo != null && contactInfo.isSlot()) addToParksLines();
        // Only the visible tab is updated: 1 is authorized contacts, 2 is not-authorized contacts,
        // 3 is sessions and 5 is speed dial. Hidden tabs are not refreshed here.
        if (tabAutorizedContactsController != null && getCurrentTab() == 1) {
            tabAutorizedContactsController.updateState(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        if (tabNotAutorizedContactsController != null && getCurrentTab() == 2) {
            tabNotAutorizedContactsController.updateState(ClientSingleton.getInstance().getUserID(contactInfo));
        }
        if (tabSessionsController != null && getCurrentTab() == 3) {
            SessionInfo sessionInfo = null;
            try {
                sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId(
                        ClientSingleton.getInstance().getUserID(contactInfo)
                );
                if (sessionInfo != null)
                    tabSessionsController.updateState(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error onStateChanged : " + e.getLocalizedMessage());
            }
        }
        if (tabSpeedDialController != null && getCurrentTab() == 5) {
            tabSpeedDialController.updateSpeedDialHandler(contactInfo);
        }
        // Only the first child of the profile view is checked, and only a group profile receives
        // the change.
        if (!fx_ProfilesView.getChildren().isEmpty() && chatPaneController != null) {
            Node child = fx_ProfilesView.getChildren().get(0);
            if ("GroupProfileViewController".equals(child.getId())) {
                groupProfileViewController.contactInfoStateChanged(contactInfo);
            }
        }
    }

    @Override
    public void onUsersAvatarUpdated() {
        if (chatPaneController != null) {
            chatPaneController.onUpdateAvatars();
        }
    }

    @Override
    public void setFocus() {
        fx_tfSearch.requestFocus();
    }

    public void focusChatInput() {
        if (chatPaneController != null) {
            chatPaneController.focusInputArea();
        }
    }

    public SessionInfo getCurrentSessionInfo() {
        // Returns null while no chat is open.
        if (chatPaneController == null) return null;
        return chatPaneController.getSessionInfo();
    }

    @Override
    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        // Assumes a chat is open, because chatPaneController is not null-checked here.
        chatPaneController.chatFireScrollEvent(scrollEvent);
    }

    @Override
    public void invalidateViews() {
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidateViews start");
        // The rebuild touches scene nodes, so it is posted to the FX thread whatever thread calls
        // this.
        Platform.runLater(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidateViews start in GUI thread");
            invalidate();
        });
    }

    private void invalidate() {
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate start : currentViewMode.get() = " + currentViewMode.get() + " chatPaneController=" + chatPaneController);
        // The chat area is only rebuilt in view mode 0 with a chat open. The old controller is
        // invalidated and dropped first. prefHeight is unbound before hbCallList is released, and
        // the split panes are rebuilt before the chat is reopened.
        if (currentViewMode.get() == 0 && null != chatPaneController) {
            chatPaneController.invalidateChatView();
            chatPaneController = null;
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate chatPaneController = " + chatPaneController);
            ClientSingleton.getInstance().releaseViewResources(hbChatList);
            hbCallList.prefHeightProperty().unbind();
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate hbChatList = " + hbChatList);
            ClientSingleton.getInstance().releaseViewResources(hbCallList);
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate hbCallList = " + hbCallList);
            fx_ChatSplit.getItems().clear();
            fx_ProfilesView.getChildren().clear();
            myProfileSplitPaneSlider = null;
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate myProfileSplitPaneSlider = " + myProfileSplitPaneSlider);
            initChatVideoSplitPane();
            initProfileSplitPane();
            ClientSingleton.toLog(getClass().getSimpleName(), "invalidate getSelectedItemId() = " + getSelectedItemId());
            fx_hbChatPane.getChildren().clear();
            if (getSelectedItemId().isPresent()) {
                String id = getSelectedItemId().get();
                ClientSingleton.toLog(getClass().getSimpleName(), "invalidate getSelectedItemId() = " + id);
                // The selected id is tried first as a session id. If no session matches, it is
                // tried as a user id whose contact's session is then opened. If neither matches,
                // no chat is reopened.
                Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(id);
                ClientSingleton.toLog(getClass().getSimpleName(), "invalidate sessionInfo = " + sessionInfo);

                if (sessionInfo.isEmpty()) {
                    Optional<ContactInfo> contactInfo = ClientSingleton.getInstance().getContactInfoByUserId(id);
                    ClientSingleton.toLog(getClass().getSimpleName(), "invalidate contactInfo = " + contactInfo);
                    if (contactInfo.isPresent()) {
                        SessionInfo session = ClientSingleton.getInstance().getSessionInfo(contactInfo.get());
                        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate session = " + session);
                        if (session != null) sessionInfo = Optional.of(session);
                    }

                }
                sessionInfo.ifPresent(info -> openChatSession(info, false));
            }
        }
        TabBaseView tabBaseView = getTabBaseView();
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate tabBaseView = " + tabBaseView + " currentTab=" + currentTab);
        // Only the active tab is disposed and recreated. Tabs 2 and 4 leave multi-selection mode
        // before their controller is dropped. For tab numbers other than 1 to 4, the tab is
        // disposed but not recreated here.
        if (tabBaseView != null) {
            tabBaseView.dispose();

            switch (currentTab) {
                case 1:
                    tabAutorizedContactsController = null;
                    addAutorizedContactsList();
                    break;
                case 2:
                    tabNotAutorizedContactsController.removeMultiSelectionMode();
                    tabNotAutorizedContactsController = null;
                    addNotAutorizedContactsList();
                    break;
                case 3:
                    tabSessionsController = null;
                    addSessionsList();
                    break;
                case 4:
                    tabCallsController.removeMultiSelectionMode();
                    tabCallsController = null;
                    addCallsList();
                    break;
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate: done");
    }

    public void reloadMenuTab() {
        if (tabTabMenuController != null) {
            tabTabMenuController.loadMenuTab();
        }
    }

    private void stateWasChanged(int state) {
        // The menu icon and menu tab state are updated 100 ms later on the GUI thread.
        TimerExecutor.getInstance().setMyAction(() -> {
            fx_imgTabMenu.setImagePath(getStateImage(state));
            setClientStateInMenuTab(state);
        }).startWithDelayInGUIThread(100L);

        // Reaching state 1 is treated like regaining focus, with focus control on.
        if (state == 1) ClientSingleton.getInstance().runLater(() -> onFocusGained(true));
    }

    @Override
    public void clientStateChanged(int state) {
        // State 1 removes the assistant line. State 8 looks for an assistant device only when no
        // audio line is working. The property is set after both checks are scheduled.
        if (state == 1) {
            ClientSingleton.getInstance().runLater(this::removeAssistantLine);
        } else if (state == 8 && AudioCaller.getWorkingLinesCount() == 0) {
            checkForAssistantDevice();
        }
        currentClientState.set(state);
    }

    private void checkForAssistantDevice() {
        TimerExecutor.getInstance().startInGUI(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String deviceInfo = clientConnector.getConnectedDeviceInfo();
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(getClass().getSimpleName(), "checkForAssistantDevice getConnectedDeviceInfo=" + deviceInfo
                            + " getWorkingLinesCount = " + AudioCaller.getWorkingLinesCount()
                            + " clientConnector.getUserState() = " + clientConnector.getUserState());
                // The line count is checked again on the GUI thread because it may change after
                // clientStateChanged. The assistant line is added only when no active line is
                // shown, so repeated checks do not add it twice.
                if (AudioCaller.getWorkingLinesCount() == 0 && deviceInfo != null) {
                    if (fx_vbActiveLines.getChildren().isEmpty()) addAssistantLine(true);
                } else removeAssistantLine();
            });
        });
    }

    public void clearChatMessagePane() {
        if (chatPaneController != null) {
            chatPaneController.clearChatMessagePane();
        }
    }

    public void closePanes() {
        if (chatPaneController != null) {
            chatPaneController.clearPanes();
        }
    }

    public void searchUpdated() {
        // Only the search tab, number 7, reacts to search changes.
        if (currentTab == 7 && tabSearchController != null) {
            tabSearchController.searchUpdated();
        }
    }

    public void searchInChat() {
        if (chatPaneController != null) {
            chatPaneController.openSearchPane();
        }
    }

    @Override
    public void contactGroupsListChanged() {
        // When the not-authorized contacts tab is active, its groups are updated in place.
        // Otherwise the tab 2 menu images are rebuilt later.
        if (currentTab == 2 && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.contactGroupsListChanged();
        } else {
            ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(2));
        }
    }

    /**
     * list must not be null, because its size is logged. The transfer view is updated whatever tab
     * is active.
     */
    public void setServiceContacts(String serviceId, List<ContactInfo> list) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setServiceContacts serviceId =" + serviceId + " list = "
                + list.size() + " currentTab = " + currentTab);
        if (currentTab == 2 && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.setServiceContacts(serviceId, list);
        } else if (currentTab == 7 && tabSearchController != null) {
            tabSearchController.updateServiceContacts(serviceId, list);
        }
        ClientSingleton.getInstance().updateTransferView(serviceId);
    }

    public void addUpdatesMenuItem() {
        if (tabTabMenuController == null) {
            createTabMenuController();
        } else {
            tabTabMenuController.addUpdatesMenuItem();
        }

        // The indicator is created once at 10 x 10 and reused. It is added only if it is absent,
        // so repeated calls do not stack copies.
        if (hasUpdateIndicator == null) {
            hasUpdateIndicator = MyImageView.getInstance("tab/menu/updates_notification.png", 10, 10);
            StackPane.setAlignment(hasUpdateIndicator, Pos.TOP_LEFT);
        }

        if (!fx_imgTabMenu.getChildren().contains(hasUpdateIndicator)) {
            fx_imgTabMenu.getChildren().add(hasUpdateIndicator);
        }
    }

    public void removeUpdatesMenuItem() {
        if (tabTabMenuController != null) {
            tabTabMenuController.removeUpdatesMenuItem();
        }

        // The indicator is detached but kept, so a later addUpdatesMenuItem reuses it.
        if (hasUpdateIndicator != null) {
            fx_imgTabMenu.getChildren().remove(hasUpdateIndicator);
        }
    }

    @Override
    public int getCallViewNotificationMode(){
        // Requires a connector; Optional.get throws when there is none. The SHOW_POPUP property
        // must be an Integer when set. An unset property means mode 0.
        int mode = (null != ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP)) ?
                (Integer) ClientSingleton.getInstance().getClientConnector().get().getProperty(Constants.SHOW_POPUP) :
                0;
        // A muted ringtone forces mode 1 unless the mode is 2. Example: stored 0 and muted gives
        // 1, while stored 2 and muted stays 2.
        if(mode != 2 && isRingtoneMuted()){
            mode = 1;
        }
        return mode;
    }
}
