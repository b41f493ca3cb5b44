/*
 * Shows speed-dial and BLF contacts as a vertical virtualized list of rows, where each row holds
 * either a section header or up to three contacts. refreshList runs an UpdateSpeedDialListTask on
 * a thread pool. When the task succeeds, setList replaces the backing observable list that the
 * VirtualFlow renders. Contact add and remove notifications trigger that refresh, while BLF state
 * changes are pushed straight into the visible cells. Header views can collapse or expand a
 * section through removeCells and addCells, which splice the header's stored member rows out of or
 * into the same list.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;
import net.calrora.client.views.tabs.speeddial.flow.utils.UpdateSpeedDialListTask;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;

public class TabSpeedDialController extends AnchorPane implements IGUIObservable, ISpeedDialTabActions {

    /**
     * Backing list for the flow. A row whose first element is a SpeedDialHeader is a section
     * header; any other row holds up to three contacts, with unused slots null.
     */
    private final ObservableList<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> contactInfoPairList =
            FXCollections.observableArrayList();

    private SpeedDialHeader speedDialBLFHeader;
    private SpeedDialHeader speedDialHeader;

    private final VirtualFlow< ThreeObjects<ContactInfo, ContactInfo, ContactInfo>, ?> virtualFlow =
            VirtualFlow.createVertical(contactInfoPairList, contactInfoPair -> {

                HBox cell;
                // Only the first element decides the view type, which is why header rows are built
                // as (header, null, null).
                ContactInfo contactInfo = contactInfoPair.getFirst();
                if ((contactInfo) instanceof SpeedDialHeader) {
                    // Header cells receive the controller itself, which implements the collapse
                    // and expand actions of ISpeedDialTabActions.
                    cell = new SpeedDialHeaderCellView(this, (SpeedDialHeader) contactInfo);
                } else {
                    cell = new SpeedDialCellView(contactInfoPair);
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "speed cell=" + cell);

                // Each cell tracks the controller's width less 10 px. Applying CSS and laying out
                // here gives the node its styled size before the flow wraps and measures it.
                cell.prefWidthProperty().bind(widthProperty().subtract(10));
                cell.applyCss();
                cell.layout();

                return Cell.wrapNode(cell);
            });

    /**
     * Control for embedded content.
     */
    private final VirtualizedScrollPane<VirtualFlow<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>, ?>>
            scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

    public TabSpeedDialController() {
        // Anchoring all four sides at 0 makes the scroll pane fill the controller.
        getChildren().add(scrollPane);
        AnchorPane.setTopAnchor(scrollPane, 0D);
        AnchorPane.setLeftAnchor(scrollPane, 0D);
        AnchorPane.setBottomAnchor(scrollPane, 0D);
        AnchorPane.setRightAnchor(scrollPane, 0D);

        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);
        final String[] actions = {IntentConstants.CONTACT_ADDED, IntentConstants.CONTACT_REMOVED};
        // Registers for contact add and remove broadcasts, which arrive in onNotifiedMessage.
        ClientSingleton.getInstance().addObserver(this, actions);

    }

    @Override
    public void refreshSpeedDialList() {

    }
    public void refreshList() {
        // A null prefix means no name filter, so every speed-dial and BLF contact is listed.
        refreshList(null);
    }
    public void refreshList(String prefix) {

        final UpdateListThreadPoolManager executorService = UpdateListThreadPoolManager.getInstance();

        UpdateSpeedDialListTask task = new UpdateSpeedDialListTask(prefix);

        // A JavaFX Task runs its onSucceeded handler on the FX application thread, so setList can
        // change the observable list the flow renders.
        task.setOnSucceeded(event -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(),
                    "setList setOnSchedulerSucceeded=" + task.getValue());
            setList(task.getValue());
        });

        executorService.execute(task);

    }

    private void setList(List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> members) {
        // Replaces all rows at once and scrolls back to the first row, then forces CSS and layout
        // on the flow.
        contactInfoPairList.clear();
        contactInfoPairList.addAll(members);
        virtualFlow.showAsFirst(0);
        virtualFlow.visibleCells();
        virtualFlow.applyCss();
        virtualFlow.layout();

    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        ClientSingleton.toLog(this.getClass().getSimpleName(),
                "notifyMessage_" +
                        " action=" + action +
                        " data=" + data);
        // Removals always refresh. An add refreshes only when the contact is speed dial or BLF, or
        // when the data has no contactInfo entry at all. The value is cast to ContactInfo, so any
        // other type stored under that key throws.
        if (action.equals(IntentConstants.CONTACT_REMOVED) || action.equals(IntentConstants.CONTACT_ADDED)) {
            if (action.equals(IntentConstants.CONTACT_ADDED)) {
                final ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                if (contactInfo != null) {
                    // if not a blf or speed dial cell dont refresh
                    if (!(contactInfo.isSpeedDial() || contactInfo.isBlf())) {
                        return;
                    }
                }
            }

            refreshList();

        }

    }

    /**
     * Update: Handle the BLF state on Speed dial lists
     *
     * @param contactInfo latest data state
     */
    public void updateSpeedDialHandler(ContactInfo contactInfo) {
        // Null and non-BLF contacts are ignored, and the cell update itself is handed to
        // ClientSingleton.runLater.
        if (contactInfo != null) {
            if (contactInfo.isBlf()) {
                ClientSingleton.getInstance().runLater(()-> {
                    onUpdateHandler(contactInfo);
                });
            }
        }
    }

    /**
     * Only cells that are currently visible are checked. The first SpeedDialCellView that reports
     * it took the update ends the search.
     */
    private void onUpdateHandler(ContactInfo contactInfo) {
        for (int i = 0; i < contactInfoPairList.size(); i++) {
            Optional<?> optional = virtualFlow.getCellIfVisible(i);
            if (optional.isPresent()) {
                Cell<?, ?> cell = (Cell<?, ?>) optional.get();
                if (cell.getNode() instanceof SpeedDialCellView) {
                    boolean isUpdated = ((SpeedDialCellView) cell.getNode()).setSpeedDialCellState(contactInfo);
                    if (isUpdated) {
                        // stop there because we found the latest BLF update in the list
                        break;
                    }
                }
            }
        }
    }

    /**
     * Close speed dial section
     *
     * @param speedDialHeader the header
     */
    @Override
    public void removeCells(SpeedDialHeader speedDialHeader) {

        // Finds the header's member rows as one contiguous run in the list. For example, for [H1,
        // a, b, H2, c] with members [a, b], start is 1 and rows 1 to 2 are cleared, leaving [H1,
        // H2, c]. If the run is absent, such as when the section is already collapsed, nothing
        // changes; an empty member list matches at 0 and clears nothing.
        int start = Collections.indexOfSubList(contactInfoPairList, speedDialHeader.getMemberLists());
        if (start != -1) {
            contactInfoPairList.subList(start, start + speedDialHeader.getMemberLists().size()).clear();
        }
    }

    /**
     * Open speed dial section
     *
     * @param speedDialHeader the header
     */
    @Override
    public void addCells(SpeedDialHeader speedDialHeader) {
        // Add to the list our contacts associated with their header
        for (int i = 0; i < contactInfoPairList.size(); i++) {
            // Locates the header row by equals and inserts its stored member rows right after it.
            // If the header is not in the list, nothing is added.
            ContactInfo contactInfo = contactInfoPairList.get(i).getFirst();
            if (contactInfo instanceof SpeedDialHeader) {
                if (speedDialHeader.equals(contactInfo)) {
                    contactInfoPairList.addAll((i + 1), speedDialHeader.getMemberLists());
                    break;
                }
            }
        }
    }

}
