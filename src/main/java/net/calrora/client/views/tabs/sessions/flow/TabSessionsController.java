/*
 * Drives the sessions tab: a virtualized list in which two SessionInfoHeader rows open the group
 * and non-group sections, each followed by its sessions. The cell factory builds SessionInfoCell,
 * and the list supplier returns UpdateLists.updateSessionsList(headers) or, while search text is
 * present, the search result. Session events edit the list in place through SmartListUpdater,
 * which keys rows by session id. The headers list is shared state: index 0 holds group sessions
 * and index 1 the rest. It is only filled by updateListItems, and the event methods index into it,
 * so they rely on a first update having run. Cell refreshes go through updateHandler on the UI
 * queue.
 */
package net.calrora.client.views.tabs.sessions.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.Node;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISessionsTabActions;
import net.calrora.client.views.tabs.utils.SmartListUpdater;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class TabSessionsController extends TabBaseView<SessionInfo> implements IGUIObservable, ISessionsTabActions {

    /**
     * Index 0 (PINNED type) is used for group sessions and index 1 (UNPINNED type) for the others;
     * both are created once and kept.
     */
    private final List<SessionInfoHeader> headers = new ArrayList<>();
    /**
     * Created in addScrollPane over dataInfoList; it is null until then, which onMessageRemoved
     * checks.
     */
    private SmartListUpdater<SessionInfo> smartUpdater;

    public TabSessionsController(INewMessagesNotification iNewMessagesNotification) {
        super(MainViewModel.TAB_SESSION, iNewMessagesNotification);
        initObservable();
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);
        // The second function supplies the rows. It first invalidates the new-message counts, then
        // builds the sectioned list when search is empty and the search result otherwise.
        setCellFactory(sessionInfo -> new SessionInfoCell(sessionInfo, this, iNewMessagesNotification), integer -> {
            iNewMessagesNotification.invalidateSessionsNewMessages();
            if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
                return UpdateLists.updateSessionsList(headers);
            }
            return getListOnSearch(iNewMessagesNotification.getInputTextFromSearch());
        });
        addScrollPane();
        ClientSingleton.toLog(getClass().getSimpleName(), "initiate done");
    }

    @Override
    public void addScrollPane() {
        super.addScrollPane();
        // Every row, header or session, is keyed by getSessionId(), so headers are found by their
        // own id.
        smartUpdater = new SmartListUpdater<>(dataInfoList,
                si -> si instanceof SessionInfoHeader
                        ? si.getSessionId() : si.getSessionId());
    }

    /**
     * While an update is in progress, it retries once after 300 ms, clearing the flag first so
     * that the delayed updateList is not blocked again.
     */
    public void setSessionsTab() {
        if (isItemListUpdating()) {
            TimerExecutor
                    .getInstance()
                    .setMyAction(() -> {
                        setItemListUpdating(false);
                        updateList();
                    })
                    .startWithDelay(300L);
        } else {
            updateList();
        }
    }

    @Override
    public void updateList() {
        updateList(SCROLL_TO_TOP);
    }

    @Override
    public void updateList(int mode) {
        updateListItems(mode);
    }

    @Override
    public void updateListItems(int mode) {
        // The headers are created only on the first update. Later updates reuse the same objects,
        // so their collapse flags and member lists survive rebuilds.
        if (headers.isEmpty()) {
            headers.add(new SessionInfoHeader(SessionInfoHeader.PINNED));
            headers.add(new SessionInfoHeader(SessionInfoHeader.UNPINNED));
        }
        super.updateListItems(mode);
    }

    @Override
    public List<SessionInfo> getListOnSearch(String prefix) {
        // Copies the whole session stream into a list, then lets getSessions filter it by the
        // prefix.
        List<SessionInfo> members = new ArrayList<>(ClientSingleton.getInstance().getSessionInfoStream().collect(Collectors.toList()));
        return ClientSingleton.getInstance().getSessions(members, prefix);
    }

    private void initObservable() {
        String[] actions = new String[]{Constants.UPDATE_SESSIONS_LIST};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (action.equals(Constants.UPDATE_SESSIONS_LIST)) {
            updateList(SCROLL_TO_TOP);
            // An optional Integer under "tab" switches the tab after the refresh; an absent map or
            // a null value gives -1 and no switch.
            int tab = data == null || data.get("tab") == null ? -1 : (Integer) data.get("tab");
            if (tab != -1) {
                ClientSingleton.getInstance().switchTab(tab);
            }
        }
        // The map is cleared after every notification, whatever the action.
        if (data != null) {
            data.clear();
        }
    }

    public void onMessageReceivedOrUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> onMessageROrU(sessionInfo, messageInfo));
    }

    /**
     * One message type only refreshes the cell (mode 0). The listed statuses move the session
     * unless it is marked nodisturb, and any other message is ignored.
     */
    private void onMessageROrU(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (messageInfo != null && sessionInfo != null) {
            if (messageInfo.getType() == 14) {
                updateHandler(sessionInfo, 0);
            } else if (messageInfo.getStatus() == 0
                    || messageInfo.getStatus() == 3
                    || messageInfo.getStatus() == 1
                    || messageInfo.getStatus() == 12) {
                // Treated as set only when the property exists and is Boolean true.
                boolean noDisturb = sessionInfo.getProperty("nodisturb") != null && (Boolean) sessionInfo.getProperty("nodisturb");
                if (noDisturb) {
                    return;
                }
                ClientSingleton.getInstance().runLater(() -> onMessageReceived(sessionInfo));
            }
        }
    }

    private void onMessageReceived(SessionInfo sessionInfo) {
        // The section follows isGroup: groups go under headers.get(0), the others under
        // headers.get(1).
        SessionInfoHeader section = sessionInfo.isGroup() ? headers.get(0) : headers.get(1);
        SessionHeaderCellView headerView = getSessionHeaderCell(section.getSessionId());
        // Expands a collapsed section for a non-pinned chat, but only when its header row is among
        // the visible cells.
        if (headerView != null && !ClientSingleton.getInstance().isPinnedChat(sessionInfo) && section.isCollapse()) {
            headerView.click();
        }

        String sessionId = sessionInfo.getSessionId();
        int currentIndex = smartUpdater.findIndex(sessionId);

        // A session not yet in the list is inserted at its section position and its counter is
        // refreshed.
        if (currentIndex < 0) {
            insertAfterSectionHeader(sessionInfo, section);
            updateHandler(sessionInfo, 1);
            return;
        }

        // A row already directly under a header is not moved; its counter is refreshed only when a
        // notification is wanted.
        if (currentIndex > 0 && dataInfoList.get(currentIndex - 1) instanceof SessionInfoHeader) {

            if (iNewMessagesNotification.isNeedNotifyOnNewMessage(sessionInfo)) {
                updateHandler(sessionInfo, 1);
            }
            return;
        }

        // Otherwise the row moves to its section position, and both sections' member lists are
        // re-sorted before the refresh.
        int targetIndex = resolveTargetIndex(sessionInfo, section);
        smartUpdater.move(sessionId, targetIndex);

        if (!headers.get(0).getMemberLists().isEmpty()) {
            Collections.sort(headers.get(0).getMemberLists());
        }
        if (!headers.get(1).getMemberLists().isEmpty()) {
            Collections.sort(headers.get(1).getMemberLists());
        }

        updateHandler(sessionInfo, 1);

        // Scrolls to top when the row landed first, or second directly under a header at index 0.
        if (targetIndex == 0 || (targetIndex == 1 && dataInfoList.get(0) instanceof SessionInfoHeader)) {
            scrollCoordinator.requestScrollToTop();
        }
    }

    /**
     * Returns the row just after the section header for pinned chats, or the first row after the
     * pinned run for the others. Example: header at 3 with pinned rows at 4 and 5 and an unpinned
     * row at 6 gives 6. With no header found it returns 0.
     */
    private int resolveTargetIndex(SessionInfo sessionInfo, SessionInfoHeader section) {
        int headerIndex = smartUpdater.findIndex(
                item -> item instanceof SessionInfoHeader && item.equals(section));
        if (headerIndex < 0) {
            return 0;
        }
        if (ClientSingleton.getInstance().isPinnedChat(sessionInfo)) {
            return headerIndex + 1;
        }
        int insertAt = headerIndex + 1;
        while (insertAt < dataInfoList.size()
                && !(dataInfoList.get(insertAt) instanceof SessionInfoHeader)
                && ClientSingleton.getInstance().isPinnedChat(
                dataInfoList.get(insertAt))) {
            insertAt++;
        }
        return insertAt;
    }

    /**
     * Only places the row; the member list of the section is not changed here.
     */
    private void insertAfterSectionHeader(SessionInfo sessionInfo, SessionInfoHeader section) {
        int targetIndex = resolveTargetIndex(sessionInfo, section);
        smartUpdater.insert(targetIndex, sessionInfo);
        ClientSingleton.toLog(getClass().getSimpleName(),
                "insertAfterSectionHeader: " + sessionInfo.getSessionId() + " at " + targetIndex);
    }

    /**
     * Drops the row, then the session from every header's member list, and tells the notifier if
     * the removed session was selected. When no row is found, only a log line is written and the
     * member lists stay untouched.
     */
    public void onSessionRemoved(final SessionInfo sessionInfo) {
        String sessionId = sessionInfo.getSessionId();
        SessionInfo removed = smartUpdater.remove(sessionId);
        if (removed != null) {
            for (SessionInfoHeader header : headers) {
                header.getMemberLists().removeIf(si -> sessionId.equals(si.getSessionId()));
            }
            iNewMessagesNotification.getSelectedItemId().ifPresent(selectedId -> {
                if (sessionId.equals(selectedId)) {
                    iNewMessagesNotification.sessionRemoved();
                }
            });
            ClientSingleton.toLog(getClass().getSimpleName(), "onSessionRemoved: " + sessionId);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "onSessionRemoved: not found, skipping: " + sessionId);
        }
    }

    /**
     * A known session is only rebound (mode -1). A new one is inserted, added to its section's
     * members, and the members are sorted.
     */
    public void onNewSession(final SessionInfo sessionInfo) {
        if (smartUpdater.contains(sessionInfo.getSessionId())) {
            updateHandler(sessionInfo, -1);
            return;
        }
        SessionInfoHeader section = sessionInfo.isGroup() ? headers.get(0) : headers.get(1);
        insertAfterSectionHeader(sessionInfo, section);
        section.getMemberLists().add(sessionInfo);
        Collections.sort(section.getMemberLists());
    }


    /**
     * Guards against calls before addScrollPane has created the updater.
     */
    public void onMessageRemoved(SessionInfo sessionInfo) {
        if (smartUpdater == null) {
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            String sessionId = sessionInfo.getSessionId();

            int currentIndex = smartUpdater.findIndex(sessionId);
            if (currentIndex < 0) {
                return;
            }

            // A non-group session with no last chat message is removed from the list and from all
            // member lists instead of being moved.
            if (sessionInfo.getLastChatMessage() == null && !sessionInfo.isGroup()) {
                smartUpdater.remove(sessionId);
                for (SessionInfoHeader header : headers) {
                    header.getMemberLists().removeIf(si -> sessionId.equals(si.getSessionId()));
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "onMessageRemoved: removed empty session " + sessionId);
                return;
            }

            SessionInfoHeader section = sessionInfo.isGroup()
                    ? headers.get(0) : headers.get(1);

            // Sessions without a last message sort as time 0, placing them after every dated row.
            long newTime = sessionInfo.getLastChatMessage() != null ? sessionInfo.getLastChatMessage().getTime() : 0L;

            int sectionStart = smartUpdater.findIndex(
                    item -> item instanceof SessionInfoHeader && item.equals(section));
            if (sectionStart < 0) {
                return;
            }

            // The header index is looked up again after the removal, because removing a row can
            // shift indices.
            smartUpdater.remove(sessionId);

            sectionStart = smartUpdater.findIndex(
                    item -> item instanceof SessionInfoHeader && item.equals(section));
            if (sectionStart < 0) {
                // If the section header is gone, the session is appended at the end.
                smartUpdater.insert(dataInfoList.size(), sessionInfo);
                return;
            }

            int insertAt = sectionStart + 1;

            // unpinned chats go below the pinned ones of their section
            if (!ClientSingleton.getInstance().isPinnedChat(sessionInfo)) {
                while (insertAt < dataInfoList.size()
                        && !(dataInfoList.get(insertAt) instanceof SessionInfoHeader)
                        && ClientSingleton.getInstance().isPinnedChat(dataInfoList.get(insertAt))) {
                    insertAt++;
                }
            }

            // Walks past newer rows until the first row with an equal or older time, or the next
            // header. Example: rows at times 900, 500, 100 and a new time of 600 insert before
            // 500.
            while (insertAt < dataInfoList.size()
                    && !(dataInfoList.get(insertAt) instanceof SessionInfoHeader)) {
                SessionInfo other = dataInfoList.get(insertAt);
                long otherTime = other.getLastChatMessage() != null ? other.getLastChatMessage().getTime() : 0L;
                if (newTime >= otherTime) {
                    break;
                }
                insertAt++;
            }

            smartUpdater.insert(insertAt, sessionInfo);
            Collections.sort(section.getMemberLists());
            updateHandler(sessionInfo, -1);
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "onMessageRemoved: repositioned " + sessionId + " to " + insertAt);
        });
    }

    /**
     * Mode 0 calls update, -1 rebinds, 2 refreshes the name, and any other value updates the
     * new-message display. Nothing happens when getItemCell returns null.
     */
    private void handlerUpdate(SessionInfo sessionInfo, int mode) {
        BaseCell sessionCell = getItemCell(sessionInfo.getSessionId());
        if (sessionCell != null) {
            if (mode == 0) {
                sessionCell.update();
            } else if (mode == -1) {
                sessionCell.bind(sessionInfo);
            } else if (mode == 2) {
                sessionCell.setName();
            } else {
                sessionCell.updateNewMessages();
            }
        }
    }

    public void updateState(SessionInfo sessionInfo) {
        BaseCell sessionCell = getItemCell(sessionInfo.getSessionId());
        if (sessionCell != null) {
            // Assumes the cell found for a session id is a SessionCellView.
            SessionCellView sessionInfoCell = (SessionCellView) sessionCell;
            sessionInfoCell.setState();
        }
    }

    @Override
    public void updateVisibleHandles() {
        super.updateVisibleHandles();
    }

    /**
     * The queued entry point for handlerUpdate, so callers on any thread touch cells only on the
     * UI queue.
     */
    public void updateHandler(SessionInfo sessionInfo, int mode) {
        ClientSingleton.getInstance().runLater(() -> handlerUpdate(sessionInfo, mode));
    }

    public void setMute(SessionInfo sessionInfo) {
        BaseCell sessionCell = getItemCell(sessionInfo.getSessionId());
        if (sessionCell != null) {
            ((SessionCellView) sessionCell).setMute();
        }
    }

    /**
     * Both collapse directions rebuild the whole list with scroll-to-top, whichever header is
     * passed.
     */
    @Override
    public void removeCells(SessionInfoHeader sessionInfoHeader) {
        updateList();
    }

    @Override
    public void addCells(SessionInfoHeader sessionInfoHeader) {
        updateList();
    }

    /**
     * Scans from the first visible index up to, but not including, the last visible index. A
     * header view with a null id is matched by the string form of its hash code. Exceptions during
     * the scan are logged and null is returned.
     */
    private SessionHeaderCellView getSessionHeaderCell(String sessionId) {
        AtomicReference<SessionHeaderCellView> aSessionCell = new AtomicReference<>();
        try {
            for (int i = virtualFlow.getFirstVisibleIndex(); i < virtualFlow.getLastVisibleIndex(); i++) {
                Node node = virtualFlow.getCell(i).getNode();
                if (node instanceof SessionHeaderCellView) {
                    SessionHeaderCellView sessionHeaderCellView = (SessionHeaderCellView) node;
                    if (sessionId != null
                            && sessionId
                            .equals(sessionHeaderCellView.getSessionId() == null ? String.valueOf(sessionHeaderCellView.hashCode()) : sessionHeaderCellView.getSessionId())) {
                        aSessionCell.set(sessionHeaderCellView);
                        break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException | IllegalStateException | NullPointerException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error getSessionHeaderCell : " + ex.getMessage());
        }
        return aSessionCell.get();
    }

    /**
     * Requests a scroll only when the list is not already at the top and has rows.
     */
    public void setFirstVisibleCell() {
        if (virtualFlow.getFirstVisibleIndex() > 0 && !dataInfoList.isEmpty()) {
            scrollCoordinator.requestScrollToTop();
        }
    }
}
