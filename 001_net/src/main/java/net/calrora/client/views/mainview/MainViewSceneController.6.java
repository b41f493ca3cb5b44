package net.calrora.client.views.mainview;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.threadpool.NotificationThreadPoolManager;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController_n;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.util.Utils;

public class MainViewSceneController implements IGUIObservable,
        Initializable, IVCScreenController, ISplitPaneDividerSlider,
        IOnCloseViewer, INewMessagesNotification, InvalidationListener,
        ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    /**
     * The app starts on tab 3, which is the tab whose session events go to tabSessionsController.
     */
    private int currentTab = 3;
    private TabContactsWithGroupController tabAutorizedContactsController;
    private TabContactsWithGroupController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private ChatPaneWithFlowListController_n chatPaneController;

    /**
     * -1 until a view mode is set. Mode 1 defers opening sessions, see openSessionAfterSearch.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private SessionWaitingForAction sessionWaitingForAction;
    @FXML
    public TextField fx_tfSearch;

    /**
     * This holds a session and the action code to apply to it once the view mode changes. An
     * action of -1 means none.
     */
    class SessionWaitingForAction {
        SessionInfo sessionInfo = null;

        int action = -1;

        public SessionWaitingForAction(SessionInfo sessionInfo, int action) {
            this.sessionInfo = sessionInfo;
            this.action = action;
        }

        public SessionInfo getSessionInfo() {
            return this.sessionInfo;
        }

        public int getAction() {
            return this.action;
        }

        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + this.sessionInfo +
                    ", action=" + this.action +
                    '}';
        }
    }


    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        SessionInfo sessionInfo = null;

        // Every action with a sessionInfo in its data is checked for new-message notification
        // first, before the action itself is dispatched.
        if (data != null) {
            sessionInfo = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo != null) {
                if (needNotification(sessionInfo)) {
                    checkNewMessages();
                }
            }
        }

        if (action.equals("Load_Updates")) {
            addLoadingPane("Loading updates ....");
            // The update runs off the GUI thread. hasUpdates is cleared first and is set back to
            // true only when loadUpdates reports that no reload is needed. In that case the
            // services and observers are restarted and the app keeps running.
            TimerExecutor.getInstance().start(() -> {
                List<String> updates = (List<String>) data.get("updates");
                File targetDir = (File) data.get("targetDir");
                String startExeName = (String) data.get("startExeName");
                ClientSingleton.getInstance().setHasUpdates(false);

                ClientSingleton.getInstance().closeServices();
                Optional<ClientConnector> clientConnectorOpt = ClientSingleton.getInstance().getClientConnector();
                ClientConnector clientConnector = clientConnectorOpt.get();
                boolean reload = clientConnector.loadUpdates(updates, targetDir, startExeName, "v2");
                ClientSingleton.toLog(this.getClass().getSimpleName(), Thread.currentThread() + " Load updates ... done updates : " + updates);
                if(!reload) {
                    ClientSingleton.getInstance().initObservers();
                    ClientSingleton.getInstance().startServices();
                    ClientSingleton.getInstance().removeLoadingPane();
                    ClientSingleton.getInstance().setHasUpdates(true);
                } else {
                    restartApp(startExeName);
                }
            });
        } else if (action.equals("reloadObjects")) {
            String loading = getString("loading") + "...";
            addLoadingPane(loading);

            TimerExecutor.getInstance().setMyAction(

                    () -> ClientSingleton.getInstance().getClientConnector().ifPresent(
                            clientConnector -> {
                                try {
                                    ClientSingleton.getInstance().setLastAction("reloadObjects");
                                    // This is a fallback. If no reply removes the loading pane, it
                                    // is removed 15 s after the reload starts. An exception
                                    // removes it immediately instead.
                                    TimerExecutor.getInstance().setMyAction(()->removeLoadingPane())
                                            .startWithDelay(15000);
                                    clientConnector.reloadObjects();
                                } catch (Exception e) {
                                    removeLoadingPane();
                                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Error reloadObjects : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                    )
            ).startWithDelay(1000);
        } else if (action.equals(Constants.SEARCH_CALLS_EXT) || action.equals(Constants.SEARCH_SESSIONS_EXT)) {
            // search results are not handled here
        } else if (action.equals("ON_LOGOUT")) {
            doOnLogOut();
        } else if (action.equals(IntentConstants.SESSION_PARTIES_NAME_CHANGED)) {
            SessionInfo sessionInfo1 = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo1 != null) {
                updateSessionsTabs(sessionInfo1, 2);
            }
        } else if (action.equals(IntentConstants.SESSION_CREATED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            // The session is opened only when this client marked the creation through lastAction.
            // The marker is cleared first, so a later SESSION_CREATED for some other session is
            // not auto-opened.
            if (IntentConstants.SESSION_CREATED.equals(lastAction) || IntentConstants.SESSION_CREATED_CALL.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (sessionInfo != null) {
                    SessionInfo session = sessionInfo;
                    if (this.currentTab == 3) {
                        tabSessionsController.onNewSession(sessionInfo);
                    }
                    // Selection happens 200 ms later on the GUI thread. Previous messages are then
                    // loaded on a background thread, so the GUI thread is not held by the
                    // connector.
                    TimerExecutor.getInstance().setMyAction(() -> {
                        try {
                            setSelectedSessionCell(true, session, Constants.OPEN_SESSION_WITH_PROFILE);
                            TimerExecutor.getInstance().start(
                                    () -> {
                                        ClientSingleton.getInstance().getClientConnector()
                                                .ifPresent(
                                                        clientConnector -> {
                                                            clientConnector.loadPreviousMessages(session);
                                                        }
                                                );
                                    });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).startWithDelayInGUIThread(200);
                }
            }
        } else if (action.equals(IntentConstants.SESSION_REMOVED)) {
            if (this.currentTab == 3) {
                if (sessionInfo != null) {
                    clearSelection();
                    tabSessionsController.onSessionRemoved(sessionInfo);
                }
            } else {
                sessionRemoved();
            }
        } else if (action.equals(IntentConstants.CONTACT_ADDED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            if (IntentConstants.CONTACT_ADDED.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                // In view mode 1 the event is dropped, but only after the lastAction marker has
                // been cleared.
                if (currentViewMode.get() == 1) {
                    return;
                }

                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo);
                if (sessionInfo != null) {
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(
                            () -> {
                                if (si.getSessionId() == null) {
                                    clearSelection();
                                } else {
                                    setSelectedItemId(si);
                                }
                                // tab is -1 when tab 2 is already current. That case only
                                // refreshes the tab 2 list, while any other tab switches to tab 2.
                                int tab = currentTab == 2 ? -1 : 2;
                                openChatSession(si, true);
                                if (tab != -1 && tab != currentTab) {
                                    initImagesAndCreateMenu(tab);
                                } else {
                                    tabNotAutorizedContactsController.updateList();
                                }

                                removeLoadingPane();

                            }
                    );
                } else {
                    removeLoadingPane();
                }
            } else {
                if (currentTab == 1) {
                    if (tabAutorizedContactsController != null) {
                        tabAutorizedContactsController.updateList();
                    }
                } else if (currentTab == 2) {
                    if (tabNotAutorizedContactsController != null) {
                        tabNotAutorizedContactsController.updateList();
                    }
                }
            }

        } else if (action.equals(IntentConstants.CONTACT_REMOVED)) {
            if (currentTab == 2) {
                if (data != null && data.containsKey("contactInfo")) {
                    ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                    ClientSingleton.getInstance().runLater(
                            () -> {
                                setSelectedItemId("");
                                csAction();
                                tabNotAutorizedContactsController.contactInfoRemoved(contactInfo);
                            }
                    );
                } else {
                    clearSelection();
                }
            } else {
                clearSelection();
            }
        } else if (action.equals(IntentConstants.CONTACT_STATUS_CHANGED)) {
            if (data == null) {
                return;
            }
            if (data.get("contactInfo") != null) {
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                if (contactInfo != null) {
                    if (contactInfo.isBlf()) {
                        // BLF contacts only raise a notification. State 0 reads "n/a", 4 reads
                        // "OFF" and any other state "ON". States 0 and 4 use the disconnected icon
                        // and pass true as the third argument.
                        TimerExecutor.getInstance().startInGUI(() -> {
                                    Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                                            contactInfo + " : status changed to " + (contactInfo.getState() == 0 ? "n/a" : contactInfo.getState() == 4 ? "OFF" : "ON"),
                                            contactInfo.getState() == 0 || contactInfo.getState() == 4,
                                            (contactInfo.getState() == 0 || contactInfo.getState() == 4) ? "notification/phone_disconnected.png" :
                                                    "notification/phone_connected.png",
                                            2,
                                            (String) contactInfo.getUserDetailValue("dial"));
                                }
                        );
                    } else {
                        // Other contacts matter only while tab 1 or 2 is shown and the status is
                        // 3, 20 or 4.
                        if ((currentTab == 1 ||
                                currentTab == 2)
                                && (contactInfo.getStatus() == 3 ||
                                contactInfo.getStatus() == 20 ||
                                contactInfo.getStatus() == 4)) {
                            // On status 3 the open chat is cleared only if it is a one-party
                            // session with this same contact, matched by user ID.
                            if (chatPaneController != null
                                    && contactInfo.getStatus() == 3) {
                                chatPaneController.getCurrentSessionInfo()
                                        .ifPresent(
                                                sessionInfo1 -> {
                                                    if (sessionInfo1.getParties().size() == 1) {
                                                        if (ClientSingleton.getInstance().getUserID((ContactInfo) sessionInfo1.getParties().get(0)).
                                                                equals(ClientSingleton.getInstance().getUserID(contactInfo)))

                                                            clearSelection();
                                                    }
                                                }
                                        );
                            }
                            if (currentTab == 1) {
                                tabAutorizedContactsController.updateList(TabBaseView.WITHOUT_OPACITY);
                            } else {
                                tabNotAutorizedContactsController.updateList(TabBaseView.WITHOUT_OPACITY);
                            }
                        }
                    }
                }
            }
        } else {
            // Any action not matched above is handed to onAction on the GUI thread.
            ClientSingleton.getInstance().runLater(() -> onAction(action, data));
        }
    }

    private void restartApp(String startExeName) {
        CompletableFuture<Void> restart = CompletableFuture.runAsync(() -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App onExit: start");
            try {
                UserClient.onExit(true);
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App onExit: done");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        });

        // orTimeout caps the wait for UserClient.onExit at 5 seconds. whenComplete runs either
        // way, and error is non-null only on timeout, because onExit's own throwables are caught
        // inside the task.
        restart.orTimeout(5, TimeUnit.SECONDS).whenComplete((result, error) -> {
            try {
                if (error != null) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App not finished in 5 с");
                }

                // grant permissions on the bin directory on Windows
                if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
                    File bindir = new File(System.getProperty("user.dir"), "bin");
                    Utils.setWindowsAllPermissions(bindir);
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: all threads are start to shut down");

                // start the new instance
                launchNewProcess(startExeName);

                // watchdog: force exit if shutdown hangs
                Thread watchdog = new Thread(() -> {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException ignored) {
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: watchdog forced exit");
                    Runtime.getRuntime().halt(0);
                });
                watchdog.setName("restart-watchdog");
                watchdog.setDaemon(false);
                watchdog.start();

                // Each teardown step has its own try block, so a failure in one still lets the
                // rest and the final exit run.
                try {
                    NotificationThreadPoolManager.getInstance().shutDownNow();
                } catch (Throwable ignored) {
                }
                try {
                    MyThreadPoolManager.getInstance().shutDownNow();
                } catch (Throwable ignored) {
                }
                try {
                    ClientSingleton.getInstance().removeLoadingPane();
                } catch (Throwable ignored) {

                }
                try {
                    ClientSingleton.getInstance().runLater(() ->
                            ClientSingleton.getInstance().getParentWindow().toBack());
                } catch (Throwable ignored) {

                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: all threads was shutted down, try to exit");
                Platform.exit();
            } catch (Throwable th) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: exception during shutdown: " + th);
            } finally {
                // The process always exits here, even if any shutdown step above threw, so the
                // restart never leaves the old instance running.
                System.exit(0);
            }
        });
    }

    /**
     * Выполнение перезапуска
     */
    private void launchNewProcess(String startExeName) {
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            // Windows
            try {
                // Собираем команду запуска
                ProcessBuilder pb = new ProcessBuilder(
                        "cmd", "/c", "start", "\"\"", "\"" + System.getProperty("user.dir") + "\\" + startExeName + ".exe\"", "startAfterUpdate"
                );
                pb.start();
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), e.toString());
                // On a Windows launch failure this returns before the pause and the "launched" log
                // line. The caller still goes on to exit.
                return;
            }
        } else if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            // Mac OS: restart via helper script
            long pid = ProcessHandle.current().pid();
            // The helper path is the package name with spaces removed plus "RestartHelper.sh",
            // under /usr/local/bin. It gets this pid as its only argument.
            String helper = "/usr/local/bin/" + ClientSingleton.getInstance().getPackageName().replace(" ", "") +
                    "RestartHelper.sh";
            try {
                new ProcessBuilder("/usr/bin/nohup", "/bin/bash", helper, Long.toString(pid)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Linux: wait for this process to exit, then start the new one detached
            try {
                long pid = ProcessHandle.current().pid();
                String exe = System.getProperty("user.dir") + File.separator + startExeName;

                // The script polls kill -0 on this pid up to 100 times at 0.1 s, so it waits at
                // most about 10 seconds for the old process to exit. setsid then detaches the new
                // one, and its stdio is redirected so it holds none of this process's streams.
                String script =
                        "for i in $(seq 1 100); do kill -0 " + pid + " 2>/dev/null || break; sleep 0.1; done; " +
                                "exec setsid \"" + exe + "\" default </dev/null >/dev/null 2>&1";

                new ProcessBuilder("/bin/bash", "-c", script).start();
            } catch (Exception e) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Linux restart failed: " + e);
            }
        }

        try {
            // This gives the spawned process a 500 ms head start before the caller starts shutting
            // this one down.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "Restart App: launched new process");
    }


    private void doOnLogOut() {
        // close the web view
        TimerExecutor.getInstance().startInGUI(() -> removeWebView());

        ClientSingleton.getInstance().closeAllOpenedPopups();

        TimerExecutor.getInstance().start(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(
                clientConnector -> {
                    // If onExit(true) returns false, it is retried with false. The client is
                    // marked not registered either way.
                    if (!clientConnector.onExit(true)) {
                        clientConnector.onExit(false);
                    }
                    ClientSingleton.getInstance().setNotRegistered(true);
                }
        ));

        // With auto-login the app exits, rather than returning to the registration scene, which
        // would log straight back in.
        if (ClientSingleton.getInstance().isAutoLogin()) {
            UserClient.exitRingotel(false);
        } else {
            ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().loadRegistrationScene());
        }
    }

    public void reloadObjectsOK(Map<String, Object> reloadMap) {
        // Reloading objects ends in a full restart, using startExeName from the reload map.
        restartApp((String) reloadMap.get("startExeName"));
    }

    private void assistantStateChanged(String assistant_state) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String assistantSipDevice = clientConnector.getSIPDevice();
            if (assistantSipDevice != null) {
                // Any current notification is closed first, so only one assistant-state notice is
                // shown. Its third argument is false only while dialing.
                Notification.getInstance(this).closeNotification();
                Notification.getInstance(this)
                        .addNotification(assistantSipDevice, ClientSingleton.getInstance().getString(assistant_state),
                                !assistant_state.equals("assistant_state_dialing"),
                                "activity/activity_outgoingcall_icon@2x.png");
            }
        });
    }

    @Override
    public String getInputTextFromSearch() {
        // Reads the FXML-injected search field, so this needs the scene to have been loaded.
        return fx_tfSearch.getText();
    }

    @Override
    public void openSession(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }


    @Override
    public void openSessionEditor(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        }

    }

    private void openSession(Map<String, Object> data) {

        int openMode = Constants.OPEN_SESSION_WITH_PROFILE;
        if (data.containsKey(Constants.OPEN_SESSION_MODE)) {
            // openMode comes from the map when present, otherwise it defaults to
            // OPEN_SESSION_WITH_PROFILE. A missing "tab" becomes -1.
            openMode = Integer.class.cast(data.get(Constants.OPEN_SESSION_MODE));
        }

        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Open chat. Try to find session  = " + sessionInfo + " openMode=" + openMode);

        int tab = data.get("tab") == null ? -1 : (int) data.get("tab");
        // A sessionInfo takes precedence over a contactInfo. A messageInfo, or being on tab 7,
        // routes through the search path.
        if (sessionInfo != null) {
            MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
            if (messageInfo != null) {
                openSessionAfterSearch(sessionInfo, messageInfo);
            } else {
                if (currentTab == 7) {
                    openSessionAfterSearch(sessionInfo, null);
                } else {
                    openSession(sessionInfo, tab, openMode);
                }
            }
        } else if (data.get("contactInfo") != null) {
            openSession((ContactInfo) data.get("contactInfo"), tab, openMode);
        }

    }

    private void openSessionAfterSearch(SessionInfo sessionInfo, MessageInfo messageInfo) {
        setSelectedItemId(sessionInfo);
        // In view mode 1 the open is not done now. It is stored in sessionWaitingForAction, and
        // the mode is switched to 0.
        if (currentViewMode.get() == 1) {
            sessionWaitingForAction = new SessionWaitingForAction(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
            currentViewMode.set(0);
        } else {
            boolean notEquals = isSessionsNotEquals(sessionInfo);
            // 500 ms when the same session is already loaded, else 700 ms. This is the time the
            // chat pane gets before it searches for the message.
            int delay = chatPaneController != null && chatPaneController.getSessionInfo() != null && !notEquals ? 500 : 700;
            if (notEquals) {
                openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE, false);
                if (messageInfo != null) {
                    TimerExecutor.getInstance().setMyAction(
                            () -> {
                                chatPaneController.findAfterSearch(messageInfo);
                            }
                    ).startWithDelayInGUIThread(delay);
                }
            } else {
                if (messageInfo != null) {
                    chatPaneController.findAfterSearch(messageInfo);
                }
            }
        }

    }

    private boolean isSessionsNotEquals(SessionInfo sessionInfo) {
        // A null session ID on either side counts as different, so a session without an ID is
        // always reopened.
        return chatPaneController == null ||
                (chatPaneController != null && chatPaneController.getSessionInfo() == null
                        || chatPaneController.getSessionInfo().getSessionId() == null
                        || sessionInfo.getSessionId() == null
                        || !chatPaneController.getSessionInfo().getSessionId().equals(sessionInfo.getSessionId()));
    }



}
