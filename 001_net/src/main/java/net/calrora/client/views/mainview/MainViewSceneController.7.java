package net.calrora.client.views.mainview;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController
  implements Initializable, IGUIObservable, IVCScreenController,ISplitPaneDividerSlider,IOnCloseViewer, INewMessagesNotification, InvalidationListener,ISpeedDialTabActions, ICallLineState,ILoadCustomPage, IRingtoneMuteState {

  /**
   * 3 selects the sessions tab and 4 the calls tab, as updateSessionsLists shows; other values
   * refresh neither list.
   */
  private int currentTab = 3;
  private TabSessionsController tabSessionsController;
  private TabCallsController tabCallsController;
  private TabMenuController tabTabMenuController;
  private ChatPaneWithFlowListController_n chatPaneController;
  private CallNotificationPane callNotificationPane;
  private VideoPaneController videoPaneController;
  private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
  private ShareDesktopPane shareDesktopPane;
  /**
   * -1 until a mode is set. openSession defers opening only when the mode is 1.
   */
  private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

  private SessionWaitingForAction sessionWaitingForAction;

  private final SimpleStringProperty lineUnavailableError = new SimpleStringProperty("");

  /**
   * Holds a session and its open mode while the view mode switch is in progress. action carries an
   * openMode value, -1 when none is set.
   */
  class SessionWaitingForAction {
    SessionInfo sessionInfo = null;
    int action = -1;
    public SessionWaitingForAction(SessionInfo sessionInfo, int action) {
      this.sessionInfo = sessionInfo;
      this.action = action;
    }

    public SessionInfo getSessionInfo() {
      return sessionInfo;
    }

    public int getAction() {
      return action;
    }

    @Override
    public String toString() {
      return "SessionWaitingForAction{" +
        "sessionInfo=" + sessionInfo +
        ", action=" + action +
        '}';
    }
  }

  public SplitPane fx_ChatSplit;
  @FXML public StackPane fx_spProfileListTab;
  @FXML public ImageButton fx_imgTabMenu;


  //handler for open session
  private void open(int tab) {
    // The selected cell is cleared before the tab changes and set again after, so the highlight
    // follows the current selection.
    setSelectedSessionCell(false);
    ClientSingleton.toLog(getClass().getSimpleName(), "onOpenSession tab=" + tab + " currentTab=" + currentTab);
    // -1 keeps the current tab, and reopening the current tab skips the rebuild. The rebuild is
    // queued with runLater, so it runs after this method returns.
    if (tab != -1 && currentTab != tab) {
      ClientSingleton.getInstance().runLater(()->initImagesAndCreateMenu(tab));
    }
    setSelectedSessionCell(true);
    ClientSingleton.getInstance().showWindow();
    getCallNotificationPane().setShowing(null, false);
    removeLoadingPane();
  }

  private <T> void openSession(T value, int tab, int openMode) {
    if (value == null) {
      return;
    }
    // The mode is read once, before any state changes, so the choice between opening now and
    // deferring stays fixed for this call.
    boolean withResize = currentViewMode.get() == 1;
    ClientSingleton.toLog(getClass().getSimpleName(), "openSession value=" + value + " clazz=" + value.getClass() + " withResize=" + withResize);
    SessionInfo sessionInfo = null;
    if (value instanceof SessionInfo) {
      sessionInfo = (SessionInfo) value;
      setSelectedItemId(sessionInfo);
      if (tabSessionsController != null)
        tabSessionsController.updateHandler(sessionInfo, 1);
      if (tabCallsController != null)
        tabCallsController.updateHandler(sessionInfo);
    } else {
      // Any value that is not a SessionInfo is cast to ContactInfo, so callers may pass only those
      // two types; anything else throws ClassCastException.
      ContactInfo contactInfo = (ContactInfo) value;
      sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
      ClientSingleton.toLog(getClass().getSimpleName(), "openSession contactInfo=" + contactInfo + " sessionInfo=" + sessionInfo +
        (sessionInfo == null ? "" : " sessionInfo.getSessionId() = " + sessionInfo.getSessionId()));
      if (sessionInfo != null) {
        // A session without an id yet is selected by the contact's user id instead.
        setSelectedItemId(sessionInfo.getSessionId() == null ? ClientSingleton.getInstance().getUserID(contactInfo) : sessionInfo.getSessionId());
      }
    }
    if (!withResize) {
      openChatSession(sessionInfo, openMode, true);
    } else {
      // the session is opened after the view mode has changed
      sessionWaitingForAction = new SessionWaitingForAction(sessionInfo, openMode);
      currentViewMode.set(0);
    }
    // Tab -1 skips open(), so the window is not brought forward and the call notification pane
    // stays as it is.
    if (tab != -1) {
      open(tab);
    }
  }

  private void viewToFront() {
    ClientSingleton.getInstance().showWindow();
  }

  @Override public void sessionRemoved() {
    clearSelection();
    updateSessionsLists();
  }

  public void updateSessionsLists() {
    if (currentTab == 3) {
      if (tabSessionsController != null)
        tabSessionsController.updateList();
    } else if (currentTab == 4) {
      tabCallsController.updateList();
    }
  }

  private void updateSessionsTabs(SessionInfo sessionInfo) {
    if (sessionInfo == null) {
      return;
    }
    updateSessionsTabs(sessionInfo, 1);
  }

  public void updateSessionsTabs(SessionInfo sessionInfo, int mode) {
    if (sessionInfo == null) {
      return;
    }
    if (tabSessionsController != null) {
      tabSessionsController.updateHandler(sessionInfo, mode);
      // Mode -1 also selects the session's cell and opens it with the profile.
      if (mode == -1) {
        setSelectedItemId(sessionInfo.getSessionId());
        setSelectedSessionCell(true, sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
      }
    }
    if (tabCallsController != null)
      tabCallsController.updateHandler(sessionInfo);
  }

  /**
   * data may be null only for actions whose branch never reads it, such as the assistant dialing,
   * connected and no-answer states or RESIZE_TABS_PANE; the device branches and the final branch
   * dereference it directly.
   */
  private void onAction(String action, Map<String, Object> data) {
    ClientSingleton.toLog(getClass().getSimpleName(), "onAction action=" + action + " data=" + data);
    SessionInfo sessionInfo = null;
    if (data != null) {
      sessionInfo = (SessionInfo) data.get("sessionInfo");
    }

    if (action.equals(Constants.PHONE_DEVICE_ADDED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      Notification.getInstance(this).addNotification( ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true,"notification/device_connected.png",0);

    } else if (action.equals(Constants.PHONE_DEVICE_REMOVED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      Notification.getInstance(this).addNotification( ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true, "notification/device_disconnected.png",1);

    } else if (action.equals(Constants.LINE_UNAVAILABLE_ERROR)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      if (deviceInfo != null) {
        lineUnavailableError.set(deviceInfo);
      }
    } else if (action.equals(Constants.ASSISTANT_STATE_DIALING)) {
      addAssistantLine(false);
    } else if (action.equals(Constants.ASSISTANT_STATE_CONNECTED)) {
      assistantStateChanged("assistant_state_connected");
    } else if (action.equals(Constants.ASSISTANT_HIDE_NITIFICATION)) {
      Notification.getInstance(MainViewSceneController.this).closeNotification();
    } else if (action.equals(Constants.ASSISTANT_STATE_NO_ANSWERED)) {
      removeAssistantLine();
      assistantStateChanged("assistant_state_no_answered");
    } else if (action.equals(Constants.ASSISTANT_STATE_EXCEPTION)) {
      removeAssistantLine();
      assistantStateChanged("assistant_state_exception");
    } else if (action.equals(Constants.ASSISTANT_STATUS_UNREGISTERED) || action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
      String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
      // Long device names keep their first 30 characters. A 42-character name becomes 30
      // characters plus "...", 33 in total.
      if (deviceInfo != null && deviceInfo.length() > 30) {
        deviceInfo = deviceInfo.substring(0, 30) + "...";
      }

      //open notification
      if (action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
        Notification.getInstance(MainViewSceneController.this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true, "notification/phone_connected.png");
      } else {
        Notification.getInstance(MainViewSceneController.this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true, "notification/phone_disconnected.png");

        // Only on unregistration is the menu tab icon reset from the current client state.
        String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
        fx_imgTabMenu.setImagePath(imagePath);
      }

      if (tabTabMenuController != null) {
        tabTabMenuController.setAssistanceDeviceState();
      }
    } else if (action.equals(Constants.SHARE_DESKTOP)) {
      ClientSingleton.getInstance().setIconified(true);
      getCallNotificationPane().setShowing(null, false);
      showShareDesktopPane();
    } else if (action.equals(Constants.OPEN_SESSION)) {
      openSession(data);
    } else if (action.equals(Constants.OPEN_PROFILE_EDITOR)) {
      ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
      if (contactInfo != null) {
        sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
        if (currentViewMode.get() == 1) {
          switchViewMode();
          final SessionInfo si = sessionInfo;
          // Opening the editor waits 500 ms on the GUI thread so the mode switch above runs first.
          TimerExecutor.getInstance().setMyAction(() -> openChatSession(si, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true)).startWithDelayInGUIThread(500);
        } else {
          openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true);
        }
      }
    } else if (action.equals(Constants.DISMISS_SHARE_DESKTOP)) {
      // While the share pane shows, only desktop capture is stopped. Otherwise the pane is hidden
      // and the window comes forward after 300 ms.
      if (isShareDesktopPaneShowing()) {
        getVideoProcessor().setShowingDesktop(false);
      } else {
        hideShareDesktopPane();

        LineInfo lineInfo = AudioCaller.getActiveLine();
        if (lineInfo != null) {
          TimerExecutor.getInstance()
                  .setMyAction(() -> {
                    // The active line is checked again when the timer fires, because the call may
                    // end during the delay.
                    if (AudioCaller.getActiveLine() != null) {
                      ClientSingleton.getInstance().showWindow();
                    }
                  }).startWithDelayInGUIThread(300);
        }
      }
    } else if (action.equals(Constants.RESIZE_TABS_PANE)) {
      // A max width of exactly 310 counts as the expanded tabs pane; any other width shows it. In
      // full video screen mode the expanded pane stays.
      if (fx_spProfileListTab.getMaxWidth() == 310) {

        if (!ClientSingleton.getInstance().isFullVideoScreenMode()) {
            hideTabsPane();
        }
      } else {
        showTabsPane();
      }
    } else if (action.equals(Constants.OPEN_CALL_DETAILS)) {
        MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
        openCallDetail(messageInfo);


    } else if (action.equals(Constants.OPEN_CALL_ACTIVITY)) {
        LineInfo lineInfo = (LineInfo) data.get("lineInfo");
        openCallDetail(lineInfo);

    } else if (action.equals(Constants.START_VIDEO)) {
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      if (lineInfo != null) {
        try {
          ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, true);
          // View mode 1 is left before the split pane is used. The divider goes to the end when
          // the video line belongs to the chat on screen, and to the start otherwise.
          if (currentViewMode.get() == 1) {
              switchViewMode();
          }
          if (fx_ChatSplit.isVisible()) {
            final SessionInfo sessionInfo1 = lineInfo.getSessionInfo();
            if (sessionInfo1 != null) {
              if (chatPaneController.equalsCurrentSessionInfo(sessionInfo1)) {
                myChatVideoSplitPaneSlider.moveDividerToEndPosition();
              } else {
                myChatVideoSplitPaneSlider.moveDividerToStartPosition();
              }
            }
          }
          if (videoPaneController != null) {
            videoPaneController.setLineInfo(lineInfo);
          }
          // An empty connector makes get() throw. The catch below then skips the notification pane
          // and the capture timer.
          ClientSingleton.getInstance().getClientConnector().get().startVideo();
          ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO startVideo");
          if (!ClientSingleton.getInstance().isFocused()) {
            getCallNotificationPane().addVideoPane(lineInfo);
          }
          ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO TimerExecutor.getInstance()");

          // The capture check runs one second later, through startWithDelay rather than the
          // GUI-thread variant. It turns capturing on only if it is still off.
          TimerExecutor.getInstance().setMyAction(() -> {
            // start capturing if it has not been started yet
            ClientSingleton.toLog(getClass().getSimpleName(), "Constants.START_VIDEO isCapturing = " + getVideoProcessor().isCapturing());
            if (!getVideoProcessor().isCapturing()) {
                getVideoProcessor().setCapturing(true);
            }
          }).startWithDelay(1000);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      getCallNotificationPane().onRecordCall(lineInfo, (Boolean) data.get("isRecording"));
      // Panes are matched to the line by hashCode, not equals.
      ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane ->
        linePane.getLineInfo() != null && lineInfo.hashCode() == linePane.getLineInfo().hashCode()).findAny().ifPresent(LineInfoPane::onRecordCall);

    } else if (action.equals(IntentConstants.LINE_INFO_TRANSCRIBE_CALL)) {
      final LineInfo lineInfo = (LineInfo) data.get("lineInfo");
      getCallNotificationPane().setTranscribeState(lineInfo, (Boolean) data.get("isTranscribe"));
      Optional<LineInfoPane> lineInfoPane = ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane ->
                      linePane.getLineInfo() != null && lineInfo.hashCode() == linePane.getLineInfo().hashCode()).findAny();
      lineInfoPane.ifPresent(linePane -> linePane.setTranscribeState(lineInfo.isTranscribing()));
    } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE) || action.equals(IntentConstants.MUTE_LINE_WITHOUT_USB_NOTIFICATION)) {
        getCallNotificationPane().onMute();
        // Only panes whose line is in one of the listed states are muted. Panes for other lines
        // keep their state.
        ClientSingleton.getInstance().getLineInfoPanes().stream().filter(linePane -> linePane.getLineInfo() != null &&
          (linePane.getLineInfo().getState() == 3 || linePane.getLineInfo().getState() == 5 ||
            linePane.getLineInfo().getState() == 4 || linePane.getLineInfo().getState() == 10 ||
            linePane.getLineInfo().getState() == 16)).forEach(LineInfoPane::onMute);
        if (shareDesktopPane != null)
          shareDesktopPane.onMute();
        // MUTE_LINE_WITHOUT_USB_NOTIFICATION updates the views only. sendMute is called for
        // LINE_INFO_MUTE_LINE alone.
        if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
          ClientSingleton.getInstance().sendMute();
        }
    } else if (action.equals(Constants.OPEN_PROFILE)) {
      ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
      if (contactInfo != null) {
        openSession(contactInfo, -1, Constants.OPEN_SESSION_WITH_PROFILE);
      } else {
        if (sessionInfo != null && sessionInfo.isGroup()) {
          openGroupViewer(sessionInfo);
        }
      }
    } else if (action.equals(Constants.DO_NOT_DISTURB_) || action.equals(Constants.DO_NOT_DISTURB)) {
      if (tabSessionsController != null) {
        if (sessionInfo != null)
          tabSessionsController.setMute(sessionInfo);
      }
    } else {
      if (data.containsKey("messageInfo")) {
        MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");

        // Type 14 is skipped, and only status 1 or 12 can raise a notification or a read receipt.
        if (messageInfo.getType() != 14 && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
          Optional<SessionInfo> optional = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
          optional.ifPresent(mSessionInfo -> {
            if (needNotification(mSessionInfo)) {

              // A missing "nodisturb" property counts as false.
              boolean noDisturb = mSessionInfo.getProperty("nodisturb") != null && (boolean) mSessionInfo.getProperty("nodisturb");
              if (!noDisturb) {
                Notification.getInstance(MainViewSceneController.this).addNotification(messageInfo);
              }
            } else {
              // When no notification is needed, the session is marked read and its cell refreshed.
              // With no connector, nothing happens.
              Optional<ClientConnector> connector = ClientSingleton.getInstance().getClientConnector();
              connector.ifPresent(clientConnector -> {
                clientConnector.sendRead(mSessionInfo);
                if (tabSessionsController != null) {
                  tabSessionsController.updateHandler(mSessionInfo, 1);
                }
              });
            }
          });
        }
      }
    }
  }

  /**
   * Created on first use and reused afterwards, together with the video processor it gets.
   */
  private CallNotificationPane getCallNotificationPane() {
    ClientSingleton.toLog(getClass().getSimpleName(), "getCallNotificationPane=" + callNotificationPane);
    if (callNotificationPane == null) {
      callNotificationPane = new CallNotificationPane(getVideoProcessor(), this);
      callNotificationPane.setCheckNewMessagesNotification(this);
    }
    return callNotificationPane;
  }

  //Updates the chat after loading messages list for session
  public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo, String lastAction) {
    // Messages load only into the chat that is currently open. A session that is not shown is
    // ignored.
    if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
      chatPaneController.messagesLoaded(list, lastAction);
    }
  }

  /**
   * Unlike the overload above, this one marks the open chat read. For any other session it checks
   * for new messages, and it always refreshes the sessions list.
   */
  public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo) {
    if (chatPaneController != null) {
      if (chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onMessagesLoaded " + list.size());
        chatPaneController.messagesLoaded(list);
        sendRead(false);
      } else {
        checkNewMessages();
      }
    }
    if (tabSessionsController != null) {
      tabSessionsController.updateList();
    }
  }
}
