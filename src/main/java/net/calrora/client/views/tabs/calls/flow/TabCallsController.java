/*
 * Calls tab showing a virtualized list of SessionInfo cells, built by CallCell, inside a main box
 * anchored to fill the pane. The refresh callback given to setCellFactory picks its source: with
 * an empty search box it builds the list from the CallSessionHeader, otherwise from the search
 * text. On CLEAR_CALLS it first clears the missed-call indication on the connector. Single-call
 * events go through CallListUpdater on the UI thread via runLater and then invalidate the
 * new-calls indication. Full rebuilds go through updateList, which does nothing while sessions are
 * being deleted or when there is no client connector.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.utils.CallListUpdater;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICallsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class TabCallsController extends TabBaseViewWithRemoveCells<SessionInfo> implements ICallsTabActions,
        IRemovebleCellInterface {

    /**
     * Created lazily by updateList and getListOnSearch; the refresh callback passes it to
     * UpdateLists, so updateList creates it before calling updateListItems.
     */
    private CallSessionHeader callSessionHeader;
    private AnchorPane anchorScrollPane;
    private CallListUpdater callListUpdater;

    public TabCallsController(final INewMessagesNotification iNewMessagesNotification) {
        super(MainViewModel.TAB_CALLS, iNewMessagesNotification);

        // Anchoring all four sides at 0 makes the main box fill this pane.
        AnchorPane.setTopAnchor(fx_bvMainBox, 0d);
        AnchorPane.setLeftAnchor(fx_bvMainBox, 0d);
        AnchorPane.setBottomAnchor(fx_bvMainBox, 0d);
        AnchorPane.setRightAnchor(fx_bvMainBox, 0d);

        getChildren().add(fx_bvMainBox);

        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

        setCellFactory(
            sessionInfo -> new CallCell(sessionInfo, this, iNewMessagesNotification),
            mode -> {
                // Only CLEAR_CALLS clears the missed-call indication, and only when a connector
                // exists; the new-calls indication is invalidated for every mode.
                if (mode == CLEAR_CALLS) {
                    final Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
                    if (clientConnector.isPresent()) {
                        clientConnector.get().clearMissedCallsIndication();
                    }
                }

                iNewMessagesNotification.invalidateCallsNewMessages();

                if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
                    return UpdateLists.updateCallsList(callSessionHeader);
                } else {
                    return UpdateLists.updateCallsList(iNewMessagesNotification.getInputTextFromSearch());
                }
            });

        addScrollPane();

    }

    /**
     * Releases any previous pane first, so repeated calls do not stack panes or leave an old width
     * binding. A new CallListUpdater is built over dataInfoList each time.
     */
    @Override
    public void addScrollPane() {
        releaseScrollPane();

        anchorScrollPane = new AnchorPane();
        super.addScrollPane(anchorScrollPane);
        anchorScrollPane.prefWidthProperty().bind(widthProperty());
        VBox.setVgrow(anchorScrollPane, Priority.ALWAYS);

        fx_bvMainBox.getChildren().add(anchorScrollPane);

        callListUpdater = new CallListUpdater(dataInfoList);
    }

    /**
     * The old pane's width is unbound so it no longer follows this view's width after removal.
     */
    private void releaseScrollPane() {
        if (!fx_bvMainBox.getChildren().isEmpty()) {
            fx_bvMainBox.getChildren().remove(anchorScrollPane);

            if (anchorScrollPane != null) {
                anchorScrollPane.prefWidthProperty().unbind();
            }
        }
    }

    /**
     * Does nothing until addScrollPane has created the updater. A known session id is updated in
     * place, an unknown one is inserted, then the visible cells are refreshed.
     */
    public void onNewCall(final SessionInfo sessionInfo) {
        if (callListUpdater == null) return;

        ClientSingleton.getInstance().runLater(() -> {
            final String sessionId = sessionInfo.getSessionId();

            if (callListUpdater.contains(sessionId)) {
                callListUpdater.updateCall(sessionInfo);
            } else {
                callListUpdater.insertCall(sessionInfo);
            }

            updateVisibleHandles();
            iNewMessagesNotification.invalidateCallsNewMessages();
        });
    }

    /**
     * Membership is checked inside runLater, after any updates already queued. A session whose
     * last call is null is removed; otherwise it is updated so that its position follows its
     * remaining calls.
     */
    public void onCallRemoved(final SessionInfo sessionInfo) {
        if (callListUpdater == null) return;

        ClientSingleton.getInstance().runLater(() -> {
            final String sessionId = sessionInfo.getSessionId();

            if (!callListUpdater.contains(sessionId)) return;

            if (sessionInfo.getLastCall() == null) {
                callListUpdater.removeCall(sessionId);
                ClientSingleton.toLog(getClass().getSimpleName(),
                    "onCallRemoved: removed session with no calls: " + sessionId);
            } else {
                callListUpdater.updateCall(sessionInfo);
                ClientSingleton.toLog(getClass().getSimpleName(),
                    "onCallRemoved: repositioned " + sessionId);
            }

            iNewMessagesNotification.invalidateCallsNewMessages();
        });
    }

    public void onDateGroupRemoved(final String dateKey) {
        if (callListUpdater == null) return;

        ClientSingleton.getInstance().runLater(() -> {
            callListUpdater.removeDateGroup(dateKey);
            iNewMessagesNotification.invalidateCallsNewMessages();
        });
    }

    /**
     * The guards run in order: deletion in progress, then missing connector, then lazy creation of
     * the header needed by the refresh callback.
     */
    @Override
    public void updateList(int mode) { 
        if (isDeletingSessions) {
            return;
        }

        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if(!optionalClientConnector.isPresent()) {
            return;
        }

        if (callSessionHeader == null) {
            callSessionHeader = new CallSessionHeader();
        }

        super.updateListItems(mode);
    }

    @Override
    public List<SessionInfo> getListOnSearch(String prefix) {
        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        // With no connector an empty list is returned, so a search shows no calls.
        if(optionalClientConnector.isEmpty()) {
            return new ArrayList<>();
        }

        if (callSessionHeader == null) {
            callSessionHeader = new CallSessionHeader();
        }

        return UpdateLists.updateCallsList(prefix);
    }

    /**
     * For a session tracked by the updater, the cell is rebound later on the UI thread; otherwise
     * it is rebound at once on the calling thread. No cell for the id means nothing is rebound.
     */
    public void updateHandler(final SessionInfo sessionInfo) {
        if(callListUpdater != null && callListUpdater.contains(sessionInfo.getSessionId())) {
            ClientSingleton.getInstance().runLater(() -> {
                final BaseCell callCell = getItemCell(sessionInfo.getSessionId());
                if(callCell != null) {
                    callCell.bind(sessionInfo);
                }
            });
        } else {
            final BaseCell callCell = getItemCell(sessionInfo.getSessionId());
            if(callCell != null) {
                callCell.bind(sessionInfo);
            }
        }
    }

    /**
     * Called by the header row after a toggle, so the list is rebuilt and scrolled to the top.
     */
    @Override
    public void refreshCallList() {
        updateList(TabBaseView.SCROLL_TO_TOP);
    }

    @Override
    public void updateList() {
        updateList(SCROLL_TO_TOP);
    }

    /**
     * If an update is still running, waits 300 ms, forces the updating flag off and then
     * refreshes; either way CLEAR_CALLS makes the refresh clear the missed-call indication.
     */
    public void switchToCallsTab() {
        if (isItemListUpdating()) {
            TimerExecutor.getInstance().setMyAction(() -> {
                setItemListUpdating(false);
                updateList(CLEAR_CALLS);
            }).startWithDelay(300);
        } else {
            updateList(CLEAR_CALLS);
        }
    }
}
