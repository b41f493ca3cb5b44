/*
 * Shows a tab's items (contacts, sessions or call records) in a virtualized JavaFX list and keeps
 * that list, its selection and a right-click menu in step with the client state. A refresh starts
 * at updateListItems and goes through an RxJava subject that debounces for 200 ms. It then fetches
 * a new list with the update function, compares it to the shown list, and on the FX thread either
 * clears the list, refreshes the visible cells or replaces the items through the scroll
 * coordinator. Clicks go through a second debounced subject that restyles the visible cells and
 * asks the notification callback to open the clicked item. The isItemListUpdating flag is shared
 * by both pipelines: while it is set, further refreshes and clicks are dropped. setCellFactory
 * must run before addScrollPane, which builds the flow from the current list and factory and
 * recreates both pipelines.
 */
package net.calrora.client.views.tabs;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Pair;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.tabs.calls.flow.CallDateCellView;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;
import net.calrora.client.views.tabs.contacts.flow.ContactHeaderCellView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.sessions.flow.SessionHeaderCellView;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.TabScrollCoordinator;
import net.calrora.client.views.mainview.model.MainViewModel;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.util.RedirectionException;

/**
 * Base pane for one tab whose list holds items of type T. It implements ICellSelection so its
 * cells can call back into it to show or hide the context menu and to report clicks.
 */
abstract public class TabBaseView<T> extends AnchorPane implements ICellSelection {
    /**
     * Compared against the MainViewModel tab constants. It decides whether multi-selection exists,
     * which context menu items appear, and whether session ids are mapped to user ids when cells
     * are matched.
     */
    protected final int currentTab;
    protected INewMessagesNotification iNewMessagesNotification = null;
    protected VirtualFlow<T, ?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<T, ?>> scrollPane;
    protected Function<T, Cell<T, Node>> cellFactory;
    public static int SCROLL_TO_TOP = 0;
    public static int CLEAR_CALLS = 1;
    public static int WITHOUT_OPACITY = -1;
    /**
     * Passing this mode to updateListItems skips the equality check in the pipeline, so the
     * fetched list always replaces the shown one, even when it is unchanged or empty.
     */
    public static int WITHOUT_COMPARE = 10;
    /**
     * Backing list of the VirtualFlow. The flow is built from whichever list this field holds when
     * addScrollPane runs. setCellFactory and the list-aware error consumer assign a new list, so
     * the new list is only shown after the next addScrollPane.
     */
    protected ObservableList<T> dataInfoList = FXCollections.observableArrayList();
    protected PublishSubject<Pair<BaseCell, MouseEvent>> selectObserver;
    private PublishSubject<Integer> updateObserver;
    protected PublishSubject<Integer> switchObserver;
    /**
     * Update and selection subscriptions sit in separate composites so each can be disposed and
     * replaced as a group. A disposed CompositeDisposable disposes anything added to it later,
     * which is why disposeDisposables creates fresh ones.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable disposablesSelection = new CompositeDisposable();
    private Function<Integer, List<T>> updateFunction;
    /**
     * Set when the update pipeline starts a fetch. It is cleared once the result lands on the FX
     * thread, on error, or by resetUpdate. While it is set, new pipeline emissions return empty,
     * updateVisibleHandles_ does nothing and clicks are ignored.
     */
    private boolean isItemListUpdating = false;
    /**
     * One-shot callback run after the next update finishes, whichever branch finishes it.
     */
    private Runnable postUpdateAction;
    protected TabScrollCoordinator<T> scrollCoordinator;
    private MaxSizedContextMenu myContextMenu;

    protected final SimpleBooleanProperty isMultiSelectionMode = new SimpleBooleanProperty(false);

    /**
     * The selection pipeline is created here so clicks work before addScrollPane runs.
     * addScrollPane replaces it later.
     */
    public TabBaseView(int currentTab, INewMessagesNotification iNewMessagesNotification) {
        this.currentTab = currentTab;
        this.iNewMessagesNotification = iNewMessagesNotification;
        initSelectBaseCellObserver();
        // Only the calls tab and the contact NA tab react to multi-selection. On other tabs the
        // property can change but nothing listens.
        if (this.currentTab == MainViewModel.TAB_CALLS || this.currentTab == MainViewModel.TAB_CONTACT_NA) {
            // Entering multi-selection adds the delete header. Leaving it removes the header and
            // clears selections. Either way the list is then refreshed with SCROLL_TO_TOP through
            // the subclass hook.
            isMultiSelectionMode.addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    addDeleteHeader();
                } else {
                    removeDeleteHeader();
                    clearSelections();
                }
                updateList(SCROLL_TO_TOP);
            });
        }
    }

    /**
     * Returns true only when both lists have the same size and every index pair matches. Contacts
     * are matched by user ID and sessions by session id. Pairs of any other or mixed types count
     * as matching. Example: contacts [A, B] against [A, C] stop at index 1 and return false. Two
     * empty lists return true, and lists of size 2 and 3 return false without any item checks.
     */
    public boolean compare(List<T> members) {
        boolean isEquals = true;
        if (dataInfoList.size() == members.size()) {
            for (int i = 0; i <= dataInfoList.size() - 1; i++) {
                T object1 = dataInfoList.get(i);
                T object2 = members.get(i);
                if (object1 instanceof ContactInfo && object2 instanceof ContactInfo) {
                    if (!ClientSingleton.getInstance().getUserID((ContactInfo) object1).equals(ClientSingleton.getInstance().getUserID((ContactInfo) object2))) {
                        isEquals = false;
                        break;
                    }
                } else if (object1 instanceof SessionInfo && object2 instanceof SessionInfo) {
                    if (!ClientSingleton.getInstance().getSessionId((SessionInfo) object1).equals(ClientSingleton.getInstance().getSessionId((SessionInfo) object2))) {
                        isEquals = false;
                        break;
                    } else if (currentTab != MainViewModel.TAB_CALLS && object1.hashCode() != object2.hashCode()) {
                        isEquals = false;
                        break;
                    }
                }
            }
        } else {
            isEquals = false;
        }
        return isEquals;
    }

    /**
     * Installs a fresh empty list, the cell factory used by addScrollPane and the update function
     * applied by the pipeline. This must precede addScrollPane and any updateListItems call,
     * because both read these fields.
     */
    public void setCellFactory(Function<T, Cell<T, Node>> cellFactory, Function<Integer, List<T>> updateFactory) {
        dataInfoList = FXCollections.observableArrayList();
        this.cellFactory = cellFactory;
        this.updateFunction = updateFactory;
    }

    /**
     * Builds the refresh pipeline. Requests are debounced, the list is fetched and compared on the
     * debounce thread, and the result is applied on the FX thread. The integer in the emitted pair
     * carries either the caller's mode or one of two internal codes, -10 and -20.
     */
    private void initUpdateObserver() {
        updateObserver = PublishSubject.create();
        // Buffer shared by this pipeline's subscriber and its error consumer. It is filled with
        // the fetched items, then either moved into dataInfoList by addItemsToList, which clears
        // it afterwards, or copied by the error consumer if a failure hits while it still holds
        // items.
        List<T> tmpList = FXCollections.observableArrayList();
        // debounce makes a burst of requests within 200 ms collapse to the last mode. By default
        // RxJava runs the rest of the chain up to observeOn on its computation scheduler, not the
        // FX thread.
        disposables.add(updateObserver
                .debounce(200, TimeUnit.MILLISECONDS)
                .doOnError(getThrowableConsumer())
                .switchMap(integer -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "updateList isItemListUpdating=" + isItemListUpdating + " integer=" + integer + " dataInfoList.size()=" + dataInfoList.size());
                    // A fetch that is already in flight makes this request a no-op. The caller's
                    // mode is lost rather than queued.
                    if (isItemListUpdating) {
                        return Observable.empty();
                    }
                    isItemListUpdating = true;
                    // The subclass's update function runs here, off the FX thread, with the mode
                    // as its argument.
                    List<T> list = updateFunction.apply(integer);
                    // Result codes. An equal list with visible cells becomes -20 (only refresh the
                    // visible cells). An equal list with no visible cells becomes -10, and so does
                    // an unequal empty list. Any other list keeps the caller's mode and replaces
                    // the items. Example: mode 0 with an unchanged list and 5 visible cells yields
                    // -20.
                    if (integer != WITHOUT_COMPARE) {
                        boolean isEqual = compare(list);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateList isEqual=" + isEqual + " list=" + list.size() + " getVisibleCellsCount()=" + getVisibleCellsCount() + " " + integer);
                        if (isEqual) {
                            if (getVisibleCellsCount() > 0) {
                                integer = -20;
                            } else {
                                integer = -10;
                            }
                        } else if (list.isEmpty()) {
                            integer = -10;
                        }
                    }
                    return Observable.just(new Pair<>(integer, list));
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                            // Code -10 clears the shown list, unlocks updates, restores full
                            // opacity and runs the post-update action.
                            if (pair.getKey() == -10) {
                                if (!dataInfoList.isEmpty()) {
                                    dataInfoList.clear();
                                }
                                isItemListUpdating = false;
                                if (getOpacity() < 1) {
                                    setOpacity(1);
                                }
                                firePostUpdateAction();
                            } else if (pair.getKey() == -20) {
                                // The flag is cleared before updateVisibleHandles, because the
                                // posted updateVisibleHandles_ returns at once while the flag is
                                // set.
                                isItemListUpdating = false;
                                updateVisibleHandles();
                                if (getOpacity() < 1) {
                                    setOpacity(1);
                                }
                                firePostUpdateAction();
                            } else {
                                // Selection styling is restored from the new items first. The
                                // items are then staged in the shared buffer and handed off, and
                                // the flag stays set until addItemsToList finishes.
                                onUpdateItemsList(pair);
                                tmpList.addAll(pair.getValue());
                                addItemsToList(tmpList);
                            }
                        }, getThrowableConsumer(tmpList)
                ));
    }

    /**
     * The field is cleared before the action runs, so each action runs at most once and may
     * register a new action for the following update.
     */
    private void firePostUpdateAction() {
        if (postUpdateAction != null) {
            Runnable action = postUpdateAction;
            postUpdateAction = null;
            action.run();
        }
    }

    public void resetUpdate() {
        setItemListUpdating(false);
    }

    public boolean isItemListUpdating() {
        return isItemListUpdating;
    }

    /**
     * Only one action is held. A second call before the update completes replaces the first.
     */
    protected void setPostUpdateAction(Runnable action) {
        this.postUpdateAction = action;
    }

    public void setItemListUpdating(boolean itemListUpdating) {
        this.isItemListUpdating = itemListUpdating;
    }

    /**
     * The pipeline is rebuilt lazily after disposeDisposables has nulled it, when the composite
     * is empty, or when its subscription has ended.
     */
    public void updateListItems(int mode) {
        if (updateObserver == null || disposables.size() == 0 || !updateObserver.hasObservers()) {
            initUpdateObserver();
        }
        // The mode may still be dropped downstream by the debounce or by the in-flight check.
        updateObserver.onNext(mode);
    }

    /**
     * Receives the shared buffer from the pipeline and applies it on the FX thread. An empty
     * buffer just clears the list and unlocks.
     */
    private void addItemsToList(List<T> members) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addItemsToList list=" + members.size());
        ClientSingleton.getInstance().runLater(() -> {
            if (members.isEmpty()) {
                dataInfoList.clear();
                members.clear();
                isItemListUpdating = false;
                firePostUpdateAction();
                return;
            }
            // The replacement runs inside the scroll coordinator's suppression. Clearing the
            // buffer, unlocking updates and firing the post-update action all wait for the
            // coordinator's completion callback, so the flag stays set until then.
            scrollCoordinator.suppressDuringUpdate(
                    () -> dataInfoList.setAll(members),
                    () -> {
                        members.clear();
                        isItemListUpdating = false;
                        firePostUpdateAction();
                    });
        });
    }

    /**
     * Used as the pipeline's doOnError hook. It only restores full opacity, so a faded list
     * becomes visible again, and leaves the flag and list alone.
     */
    public Consumer<? super Throwable> getThrowableConsumer() {
        return throwable -> {
            if (getOpacity() < 1) {
                setOpacity(1);
            }
            throwable.printStackTrace();
        };
    }

    /**
     * Terminal error handler of the refresh pipeline. It gets the shared buffer so that items
     * fetched before the failure are not lost.
     */
    public Consumer<? super Throwable> getThrowableConsumer(List<T> members) {
        return throwable -> {
            throwable.printStackTrace();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error: getThrowableConsumer members=" + members.size());
            if (!members.isEmpty()) {
                // A new list object is assigned here, so the flow has to be rebuilt. addScrollPane
                // does that, recreates both pipelines and resets the flag.
                dataInfoList = FXCollections.observableArrayList(members);
                addScrollPane();
                members.clear();
            }
            if (getOpacity() < 1) {
                setOpacity(1);
            }
            // Unlocks updates even when nothing was salvaged, so the next request can run.
            isItemListUpdating = false;
        };
    }

    @Override
    public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {
        // The menu is built fresh on every call: hiding first detaches the old handlers and
        // removes the old items. One menu instance is created lazily and reused.
        hideContextMenu(selectedCell);
        if (myContextMenu == null) {
            myContextMenu = new MaxSizedContextMenu();
            myContextMenu.setMaxHeight(300);
            myContextMenu.setMinWidth(150);
            myContextMenu.setPrefWidth(150);
            myContextMenu.setMaxWidth(150);
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
        }
        ContactInfo contactInfo = selectedCell.getContactInfo();
        LineInfo lineInfo = AudioCaller.getActiveLine();
        // True when there is an active line in state 2, 1 or 15. It suppresses the transfer and
        // conference items below and opens the final section even while lines are working.
        boolean hasNoActiveLine = lineInfo != null
                && (lineInfo.getState() == 2
                || lineInfo.getState() == 1
                || lineInfo.getState() == 15);
        // When the first contact on the active line is the clicked contact, the method returns
        // before the menu is shown.
        if (lineInfo != null && lineInfo.getContacts() != null) {
            ContactInfo calledContactInfo = lineInfo.getContacts().iterator().next();
            if (ClientSingleton.getInstance().getUserID(contactInfo)
                    .equals(ClientSingleton.getInstance().getUserID(calledContactInfo))) {
                return;
            }
        }
        // The session comes from the cell. On contact tabs it falls back to a lookup by contact;
        // on other tabs a cell without a session gives null.
        SessionInfo sessionInfo = selectedCell.getSessionInfo() != null ? selectedCell.getSessionInfo() : (currentTab == MainViewModel.TAB_CONTACT || currentTab == MainViewModel.TAB_CONTACT_NA) ? ClientSingleton.getInstance().getSessionInfo(contactInfo) : null;
        // A session with status 8, or a blocked contact on the contact NA tab, gets a menu with
        // only the unblock item, shown at once.
        if ((sessionInfo != null && sessionInfo.getStatus() == 8)
                || (currentTab == MainViewModel.TAB_CONTACT_NA && ClientSingleton.getInstance().isContactInfoBlocked(contactInfo))) {
            MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("chat_menu_item6_");
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.unblockContact(contactInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
            myContextMenu.getItems().add(menuItem);
            myContextMenu.show(selectedCell, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            return;
        }
        // Dialing items need a session that does not have status 2, no working lines or an active
        // line, and a session that can make calls.
        boolean dismissDial = sessionInfo != null && sessionInfo.getStatus() == 2;
        if (sessionInfo != null && !dismissDial
                && (AudioCaller.getWorkingLinesCount() == 0 || lineInfo != null)
                && sessionInfo.canMakeCall()) {
            boolean hasNumbers = ClientSingleton.getInstance().isSessionInfoHasNumbers(sessionInfo);
            // The plain dial item is skipped for dialog type 3. Otherwise it appears for groups,
            // and for single sessions only when the session has numbers.
            if (sessionInfo.getDialogType() != 3
                    && (sessionInfo.isGroup() || (!sessionInfo.isGroup() && hasNumbers))) {
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    // Contact tabs call the contact itself. Other tabs call the session: groups
                    // after a confirmation alert, and sessions with status below -1 through the
                    // external-call path.
                    if (currentTab == MainViewModel.TAB_CONTACT || currentTab == MainViewModel.TAB_CONTACT_NA) {
                        if (contactInfo.canMakeCalls()) {
                            AudioCaller.makeCall(contactInfo);
                        }
                    } else if (sessionInfo != null) {
                        if (sessionInfo.isGroup()) {
                            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"), ClientSingleton.getInstance().getString("alert_dialog_title3"), mouseEvent1 -> {
                                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                    ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
                                    AudioCaller.makeCall(sessionInfo, false);
                                });
                            });
                        } else {
                            if (sessionInfo.getStatus() < -1) {
                                AudioCaller.makeAudioCallToExternal(sessionInfo, false);
                            } else {
                                AudioCaller.makeCall(sessionInfo, false);
                            }
                        }
                    }
                });
                myContextMenu.getItems().add(menuItem);
            }
            // "Dial as" lets the user pick a trunk or number, so it only appears when there is a
            // choice. Example: 1 trunk and 2 numbers shows it; 1 trunk and 1 number does not; no
            // connector gives null trunks.
            if (!sessionInfo.isGroup() && hasNumbers) {
                List<String> trunks = ClientSingleton.getInstance().getClientConnector().map(c -> c.getTrunks(null)).orElse(null);
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
                if ((trunks != null && trunks.size() > 1) || (numbers != null && numbers.size() > 1)) {
                    MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial_as");
                    menuItem.setOnAction(event -> {
                        hideContextMenu(selectedCell);
                        SessionInfo si = sessionInfo;
                        // On contact tabs the existing session for the contact's user ID is looked
                        // up. If the lookup throws or finds nothing, the contact's string form is
                        // used as the call label.
                        if (currentTab == MainViewModel.TAB_CONTACT_NA || currentTab == MainViewModel.TAB_CONTACT || sessionInfo == null) {
                            try {
                                si = ClientSingleton.getInstance().getExistSessionInfoByUserId(ClientSingleton.getInstance().getUserID(contactInfo));
                            } catch (Exception ignored) {
                            }
                        }
                        AudioCaller.makeAudioCallToExternal(si != null ? si.toString() : contactInfo.toString(), numbers, trunks);
                    });
                    myContextMenu.getItems().add(menuItem);
                }
            }
        }
        if (currentTab == MainViewModel.TAB_CONTACT_NA) {
            // Edit is offered only for contacts with a user ID that have a non-empty name or
            // status 0.
            if (contactInfo.getUserID() != null && (!"".equals(contactInfo.getName()) || contactInfo.getStatus() == 0)) {
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("edit_contact");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    // In the view mode without chat, the editor is opened through the notification
                    // callback. Otherwise an OPEN_PROFILE_EDITOR notification is posted with the
                    // contact under the "contactInfo" key.
                    if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
                        selectedCell.setSelectedCellStyle(false);
                        if (iNewMessagesNotification != null) {
                            iNewMessagesNotification.openSessionEditor(selectedCell);
                        }
                    } else {
                        Map<String, Object> data = new HashMap<>();
                        data.put("contactInfo", contactInfo);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE_EDITOR, data);
                    }
                });
                myContextMenu.getItems().add(menuItem);
            }
            addShareItem(selectedCell, contactInfo);
        }
        // With a working active line, the transfer and conference items replace the copy item. For
        // a group session the method returns here and the menu is not shown.
        if (lineInfo != null && !hasNoActiveLine) {
            if (sessionInfo != null && sessionInfo.isGroup()) {
                return;
            }
            MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_blind_tr");
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                // The line is put on hold unless it is already in state 4. The transfer then runs
                // on the timer after a 300 ms delay instead of inside the click handler.
                if (lineInfo.getState() != 4) {
                    AudioCaller.setHoldLine(lineInfo);
                }
                TimerExecutor.getInstance().setMyAction(() -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.transferCall(contactInfo));
                }).startWithDelay(300);
            });
            myContextMenu.getItems().add(menuItem);
            menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_attended_tr");
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                if (lineInfo.getState() != 4) {
                    AudioCaller.setHoldLine(lineInfo);
                }
                TimerExecutor.getInstance().setMyAction(() -> {
                    AudioCaller.makeCall(contactInfo);
                }).startWithDelay(300);
            });
            myContextMenu.getItems().add(menuItem);
            menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_conference");
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                AudioCaller.makeCall(contactInfo);
            });
            myContextMenu.getItems().add(menuItem);
        } else {
            // Without a usable active line, the number can be copied for contacts with an empty
            // name or contacts that are not members.
            if ("".equals(contactInfo.getName()) || isNotMember(contactInfo)) {
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("call_menu_copy");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    try {
                        WindowsJNAManager.setClipboardText(contactInfo.getNumber());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                myContextMenu.getItems().add(menuItem);
            }
        }
        // The last section (share, multi-select, add participant, pin and mark, block, delete) is
        // built only when no lines are working or the active line is in one of the hasNoActiveLine
        // states.
        if ((AudioCaller.getWorkingLinesCount() == 0) || hasNoActiveLine) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "currentTab=" + currentTab + " isMultiSelectionMode()=" + isMultiSelectionMode());
            if (currentTab == MainViewModel.TAB_CALLS) {
                addShareItem(selectedCell, contactInfo);
                // The multi-select entry is shown only when the tab is not already in that mode
                // and call-log removal is enabled.
                if (!isMultiSelectionMode()) {
                    if (WhiteLabels.isRemoveCallLogEnabled()) {
                        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("cell_menu_multiple");
                        menuItem.setOnAction(event -> {
                            hideContextMenu(selectedCell);
                            setIsMultiselectMode();
                        });
                        myContextMenu.getItems().add(menuItem);
                    }
                }
            }
            // For a group, the editor opens on the session itself. For a single session, it opens
            // on the session's first party.
            if (sessionInfo != null && sessionInfo.canGroup()) {
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("action_add_participant");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    GroupCreatorEditor groupCreatorEditor;
                    if (sessionInfo.isGroup()) {
                        groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
                    } else {
                        groupCreatorEditor = new GroupCreatorEditor(sessionInfo.getParties().get(0));
                    }
                    groupCreatorEditor.show();
                });
                myContextMenu.getItems().add(menuItem);
            }
            // Label of the delete item chosen for each tab. The session tab uses the leave label
            // for dialog type 3 with status 1 or 2, the same test removeSession uses to choose
            // closeSession.
            String title = "";
            if (currentTab == MainViewModel.TAB_CALLS) {
                title = ClientSingleton.getInstance().getString("cell_menu_delete_call");
            } else if (currentTab == MainViewModel.TAB_SESSION) {
                if (sessionInfo != null) {
                    boolean check = false;
                    // A missing PinChat property counts as unpinned, so the pin item is shown. A
                    // present value must be a Boolean, because it is cast.
                    if (sessionInfo.getProperty("PinChat") != null) {
                        check = (Boolean) sessionInfo.getProperty("PinChat");
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "pinChat sessionInfo.getProperty(Constants.PIN_CHAT)=" + check);
                    MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(check ? "chat_unpin" : "chat_pin");
                    menuItem.setOnAction(event -> {
                        ClientSingleton.getInstance().pinChat(sessionInfo);
                    });
                    myContextMenu.getItems().add(menuItem);
                    // The "mark as" submenu uses a styled label as its header graphic. Its three
                    // items pass modes 0, 1 and 2 to makeMarkAction.
                    Menu messagesMenu = new Menu();
                    Label label = new Label(ClientSingleton.getInstance().getString("mark_as"));
                    label.setStyle("-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                            "-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-color: transparent;");
                    messagesMenu.setGraphic(label);
                    menuItem = ClientSingleton.getInstance().getMenuItem("mark_as_unread");
                    menuItem.setOnAction(event -> {
                        makeMarkAction(sessionInfo, 0);
                    });
                    messagesMenu.getItems().add(menuItem);
                    menuItem = ClientSingleton.getInstance().getMenuItem("mark_as_read");
                    menuItem.setOnAction(event -> {
                        makeMarkAction(sessionInfo, 1);
                    });
                    messagesMenu.getItems().add(menuItem);
                    menuItem = ClientSingleton.getInstance().getMenuItem("mark_all_read");
                    menuItem.setOnAction(event -> {
                        makeMarkAction(sessionInfo, 2);
                    });
                    messagesMenu.getItems().add(menuItem);
                    myContextMenu.getItems().add(messagesMenu);
                    if (sessionInfo.getDialogType() == 3 && (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2)) {
                        title = ClientSingleton.getInstance().getString("group_leave");
                    } else {
                        title = ClientSingleton.getInstance().getString("session_menu_delete");
                    }
                } else {
                    title = ClientSingleton.getInstance().getString("session_menu_delete");
                }
            } else {
                title = ClientSingleton.getInstance().getString("contact_menu_delete");
            }
            // On the contact NA tab, or for a single-contact session whose contact is neither a
            // user nor a phone, the menu gets block and delete-contact items. Other sessions get a
            // delete item for the session or call only outside the contact tab and when call-log
            // removal is enabled.
            if (currentTab == MainViewModel.TAB_CONTACT_NA || (sessionInfo != null && !sessionInfo.isGroup() && !contactInfo.isUser() && !contactInfo.isPhone())) {
                // The block item is added only when a connector is present and reports that it can
                // block numbers.
                ClientSingleton.getInstance().getClientConnector().ifPresent((clientConnector) -> {
                    if (clientConnector.canBlockNumbers()) {
                        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("chat_menu_item6");
                        menuItem.setStyle("-fx-text-fill:#e65d5d");
                        menuItem.setOnAction(event -> {
                            hideContextMenu(selectedCell);
                            try {
                                clientConnector.blockContact(contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        myContextMenu.getItems().add(menuItem);
                    }
                });
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title, false);
                menuItem.setStyle("-fx-text-fill:#e65d5d");
                menuItem.setOnAction(event -> {
                    hideContextMenu(selectedCell);
                    removeContact(selectedCell);
                });
                myContextMenu.getItems().add(menuItem);
            } else {
                if (currentTab != MainViewModel.TAB_CONTACT) {
                    if (WhiteLabels.isRemoveCallLogEnabled()) {
                        MenuItem menuItem = ClientSingleton.getInstance().getMenuItem(title, false);
                        menuItem.setStyle("-fx-text-fill:#e65d5d");
                        menuItem.setOnAction(event -> {
                            hideContextMenu(selectedCell);
                            // The calls tab removes the call history entry; other tabs remove or
                            // leave the session. A cell without a session does nothing.
                            if (sessionInfo != null) {
                                if (currentTab == MainViewModel.TAB_CALLS) {
                                    removeCallHistory(sessionInfo);
                                } else {
                                    removeSession(sessionInfo);
                                }
                            }
                        });
                        myContextMenu.getItems().add(menuItem);
                    }
                }
            }
        }
        // The menu is shown at the mouse's screen coordinates, anchored to the clicked cell.
        myContextMenu.show(selectedCell, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    /**
     * Mode 0 marks the session unread, 1 marks it read, and 2 marks all sessions read. These run
     * on the timer after 200 ms. Any other mode marks unread, on a pool thread, every session that
     * has a last message and no new messages.
     */
    private void makeMarkAction(SessionInfo sessionInfo, int mode) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeMarkAction sessionInfo = " + sessionInfo + " mode = " + mode);
        if (mode < 3) {
            TimerExecutor.getInstance().setMyAction(() -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent((clientConnector) -> {
                    try {
                        if (mode == 0) {
                            clientConnector.sendUnread(sessionInfo);
                        } else if (mode == 1) {
                            clientConnector.sendRead(sessionInfo);
                        } else if (mode == 2) {
                            clientConnector.sendReadAll();
                        }
                        // The pause keeps the timer task waiting 200 ms after the send, so the
                        // new-message counts are recomputed only afterwards.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                if (iNewMessagesNotification != null) {
                    iNewMessagesNotification.invalidateSessionsNewMessages();
                }
            }).startWithDelay(200);
        } else {
            MyThreadPoolManager.getInstance().execute(() -> {
                List<SessionInfo> list = ClientSingleton.getInstance().getSessionInfoStream()
                        .filter(sessionInfo1 -> sessionInfo1.getLastChatMessage() != null
                                && ClientSingleton.getInstance().getNewMessagesCount(sessionInfo1) == 0)
                        .collect(Collectors.toList());
                ClientSingleton.getInstance().getClientConnector().ifPresent((clientConnector) -> {
                    // Each session is marked unread in turn with a 5 ms pause, and the counts are
                    // refreshed after each one. A failure on one session is logged and the loop
                    // goes on.
                    for (int i = 0; i < list.size(); i++) {
                        try {
                            SessionInfo sessionInfo1 = list.get(i);
                            clientConnector.sendUnread(sessionInfo1);
                            Thread.sleep(5);
                            if (iNewMessagesNotification != null) {
                                iNewMessagesNotification.invalidateSessionsNewMessages();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
    }

    /**
     * Sharing is offered only for contacts that are neither users nor phones and that the client
     * allows to be shared.
     */
    private void addShareItem(final BaseCell selectedCell, final ContactInfo contactInfo) {
        if (!contactInfo.isUser() && !contactInfo.isPhone()
                && ClientSingleton.getInstance().canShareContact(contactInfo)) {
            MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("cell_menu_share");
            menuItem.setOnAction(event -> {
                hideContextMenu(selectedCell);
                ClientSingleton.getInstance().shareContact(contactInfo);
            });
            myContextMenu.getItems().add(menuItem);
        }
    }

    private boolean isNotMember(ContactInfo contactInfo) {
        return ClientSingleton.getInstance().isNotMember(contactInfo);
    }

    /**
     * On the calls and contact NA tabs, setting true fires the constructor's listener. Setting it
     * again while already true fires nothing, because a JavaFX property notifies only on a change.
     */
    public void setIsMultiselectMode() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setIsMultiselectMode");
        this.isMultiSelectionMode.set(true);
    }

    /**
     * Guarded to the two tabs that have a listener, so other tabs never change the property here.
     */
    public void removeMultiSelectionMode() {
        if (currentTab == MainViewModel.TAB_CALLS || currentTab == MainViewModel.TAB_CONTACT_NA) {
            this.isMultiSelectionMode.set(false);
        }
    }

    public boolean isMultiSelectionMode() {
        return this.isMultiSelectionMode.get();
    }

    /**
     * Asks for confirmation first. The alert title and the connector call depend on the same test:
     * dialog type 3 with status 1 or 2 closes the session; anything else deletes it.
     */
    private void removeSession(SessionInfo sessionInfo) {
        String title = sessionInfo.getDialogType() == 3
                && (sessionInfo.getStatus() == 1
                || sessionInfo.getStatus() == 2)
                ? ClientSingleton.getInstance().getString("chat_leave_session")
                : ClientSingleton.getInstance().getString("remove_chat_dialog");
        ClientSingleton.getInstance().showAlert(title
                , ClientSingleton.getInstance().getString("delete"), (event) -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        TimerExecutor.getInstance().start(() -> {
                            // The loading pane is added before the connector call. This method
                            // removes it only when the call throws.
                            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));
                            try {
                                if (sessionInfo.getDialogType() == 3
                                        && (sessionInfo.getStatus() == 1
                                        || sessionInfo.getStatus() == 2)) {
                                    clientConnector.closeSession(sessionInfo);
                                } else {
                                    clientConnector.deleteSession(sessionInfo);
                                }
                            } catch (Exception e) {
                                ClientSingleton.getInstance().removeLoadingPane();
                                e.printStackTrace();
                            }
                        });
                    });
                });
    }

    /**
     * The contact is read from the cell when the user confirms, not when the menu opened. A cell
     * with no contact does nothing.
     */
    private void removeContact(BaseCell selectedCell) {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_contact_dialog")
                , ClientSingleton.getInstance().getString("delete"), (event) -> {
                    ContactInfo contactInfo = selectedCell.getContactInfo();
                    if (contactInfo != null) {
                        MyThreadPoolManager.getInstance().execute(() -> {
                            try {
                                // Optional.get throws when there is no connector, and the generic
                                // catch below logs that case.
                                ClientSingleton.getInstance().getClientConnector().get().deleteContact(contactInfo);
                                ClientSingleton.getInstance().runLater(() -> selectedCell.setSelectedCellStyle(false));
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "removeContact removed " + contactInfo);
                            } catch (RedirectionException redirectionException) {
                                redirectionException.printStackTrace();
                                // A redirection from the server opens the returned location in the
                                // browser instead of deleting.
                                ClientSingleton.getInstance().openWebBrowser(redirectionException.getLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        });
                    }
                });
    }

    /**
     * After the history entry is removed, the callback is told only if the removed session is the
     * selected item, so the open view can react.
     */
    private void removeCallHistory(SessionInfo sessionInfo) {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_call_dialog")
                , ClientSingleton.getInstance().getString("delete"), (event) -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        try {
                            clientConnector.removeCallHistory(sessionInfo.getSessionId());
                            iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                                if (Objects.equals(sessionInfoId, sessionInfo.getSessionId())) {
                                    iNewMessagesNotification.sessionRemoved();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                });
    }

    /**
     * Hides the menu if shown, detaches every item's handler so the captured cells and sessions
     * are released, and empties the menu. In the view mode without chat, the cell's selected style
     * is also cleared.
     */
    @Override
    public void hideContextMenu(BaseCell selectedCell) {
        if (myContextMenu != null) {
            if (myContextMenu.isMenuShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.getItems().forEach(menuItem -> menuItem.setOnAction(null));
            myContextMenu.getItems().clear();
        }
        if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
            selectedCell.setSelectedCellStyle(false);
        }
    }

    @Override
    public boolean isContextMenuShowing() {
        return myContextMenu != null && myContextMenu.isShowing();
    }

    /**
     * Empty hooks for subclasses. updateList(int) is driven by the multi-selection listener, and
     * updateList() by onRemoveSession.
     */
    protected void updateList(int mode) {

    }

    protected void clearSelections() {

    }

    protected void removeDeleteHeader() {

    }

    protected void addDeleteHeader() {
    }

    public void updateList() {

    }

    /**
     * Clears the selected style on every visible cell. Cells outside the viewport are not touched.
     */
    public void clearSelection() {
        actionWithItem(baseCell -> baseCell.setSelectedCellStyle(false));
    }

    public void setTabSelectedItem() {
        setTabSelectedItem(true);
    }

    /**
     * Styles the cell of the currently selected item. If nothing is selected or its cell is not
     * visible, nothing changes.
     */
    public void setTabSelectedItem(boolean mode) {
        iNewMessagesNotification.getSelectedItemId().ifPresent(itemId -> {
            BaseCell baseCell = getItemCell(itemId);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setTabSelectedItem baseCell=" + baseCell + " mode=" + mode);
            if (baseCell != null) {
                baseCell.setSelectedCellStyle(mode);
            }
        });
    }

    /**
     * On contact tabs, a session id whose session has exactly one party is replaced by that
     * party's user ID, because contact cells are matched by user ID. The visible cells are then
     * scanned through actionWithItem for a matching cell id.
     */
    public BaseCell getItemCell(String id) {
        AtomicReference<BaseCell> aSessionCell = new AtomicReference();
        AtomicReference<String> itemId = new AtomicReference(id);
        if (currentTab == MainViewModel.TAB_CONTACT || currentTab == MainViewModel.TAB_CONTACT_NA) {
            Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(id);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setTabSelectedItem oSessionInfo=" + oSessionInfo);
            if (oSessionInfo.isPresent()) {
                if (oSessionInfo.get().getParties().size() == 1) {
                    itemId.set(oSessionInfo.get().getParties().get(0).getUserID());
                }
            }
        }
        actionWithItem(baseCell -> {
            if (baseCell.getCellId().equals(itemId.get())) {
                aSessionCell.set(baseCell);
            }
        });
        return aSessionCell.get();
    }

    /**
     * Only the calls and session tabs are searched, and their items are cast to SessionInfo.
     * Returns true when any item has the given session id; on other tabs it always returns false.
     */
    public boolean getItem(String id) {
        AtomicBoolean hasSession = new AtomicBoolean();
        if (currentTab == MainViewModel.TAB_CALLS || currentTab == MainViewModel.TAB_SESSION) {
            dataInfoList.stream().filter(value -> {
                return id.equals(((SessionInfo) value).getSessionId());
            }).findAny().ifPresent(value -> {
                hasSession.set(true);
            });
        }
        return hasSession.get();
    }

    @Override
    public void setSelectedTabCell(BaseCell cell, MouseEvent mouseEvent) {
        // Clicks during a list update are dropped. The subject is recreated if disposeDisposables
        // has nulled it.
        if (!isItemListUpdating) {
            if (selectObserver == null) {
                initSelectBaseCellObserver();
            }
            selectObserver.onNext(new Pair<>(cell, mouseEvent));
        }
    }

    public String getId(BaseCell cell) {
        return getId(cell.getCellId());
    }

    /**
     * On contact tabs, a non-group session id is mapped to the user ID of its first party.
     * Otherwise, or when no session is found, the id is returned unchanged.
     */
    private String getId(String cellId) {
        AtomicReference<String> id = new AtomicReference(cellId);
        if (currentTab == MainViewModel.TAB_CONTACT || currentTab == MainViewModel.TAB_CONTACT_NA) {
            ClientSingleton.getInstance().getSessionInfo(id.get()).ifPresent(sessionInfo -> {
                if (!sessionInfo.isGroup()) {
                    id.set(ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)));
                }
            });
        }
        return id.get();
    }

    /**
     * Renames the visible cell for this session on the FX thread. Cells that are not visible are
     * left alone.
     */
    public void setNewName(SessionInfo sessionInfo) {
        BaseCell callCell = getItemCell(sessionInfo.getSessionId());
        if (callCell != null) {
            ClientSingleton.getInstance().runLater(callCell::setName);
        }
    }

    /**
     * Renames each visible cell whose session has a single party with this contact's user ID.
     */
    public void setNewName(ContactInfo contactInfo) {
        actionWithItem(baseCell -> {
            SessionInfo sessionInfo = baseCell.getSessionInfo();
            if (sessionInfo != null
                    && sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1 &&
                    ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)).equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
                baseCell.setName();
            }
        });
    }

    /**
     * Has no effect before addScrollPane, because the coordinator is only created there.
     */
    public void setStartPositionSupplier(Supplier<Integer> startPositionSupplier) {
        if (scrollCoordinator != null) {
            scrollCoordinator.setStartPositionSupplier(startPositionSupplier);
        }
    }

    public void addScrollPane() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addScrollPane start");
        addScrollPane(null);
    }

    /**
     * Builds a new flow and scroll pane over the current list and factory and places it in the
     * given pane, or in this pane when null. The old children of the target are cleared first.
     */
    public void addScrollPane(Pane pane) {
        if (pane == null) {
            this.getChildren().clear();
        } else {
            pane.getChildren().clear();
        }
        // Clears the flag so that the new pipeline does not drop every request after a rebuild
        // that happens mid-update or after an error.
        resetUpdate();
        virtualFlow = VirtualFlow.createVertical(dataInfoList, cellFactory);
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        if (pane == null) {
            this.getChildren().add(scrollPane);
        } else {
            pane.getChildren().add(scrollPane);
        }
        // The scroll pane is anchored to all four edges so it fills the tab.
        setTopAnchor(scrollPane, 0.0);
        setLeftAnchor(scrollPane, 0.0);
        setBottomAnchor(scrollPane, 0.0);
        setRightAnchor(scrollPane, 0.0);
        scrollCoordinator = new TabScrollCoordinator<>(virtualFlow);
        scrollCoordinator.setFadeNode(this);
        // Both pipelines are disposed and rebuilt after the new flow exists, so the new
        // subscriptions work with the new flow and coordinator.
        disposeDisposables();
        initUpdateObserver();
        initSelectBaseCellObserver();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addScrollPane pane=" + pane + " done");
    }

    public void updateVisibleHandles() {
        ClientSingleton.getInstance().runLater(this::updateVisibleHandles_);
    }

    /**
     * Refreshes the visible cells in place without changing the list. It is skipped while an
     * update is in flight.
     */
    private void updateVisibleHandles_() {
        if (isItemListUpdating) {
            return;
        }
        AtomicReference<String> selectedSessionId = new AtomicReference("");
        iNewMessagesNotification.getSelectedItemId().ifPresent(selectedSessionId::set);
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            Optional<?> optional = virtualFlow.getCellIfVisible(index);
            if (optional.isPresent()) {
                Cell visibleCell = (Cell) optional.get();
                if (visibleCell.getNode() instanceof ContactHeaderCellView) {
                    ContactHeaderCellView contactHeaderCellView = (ContactHeaderCellView) visibleCell.getNode();
                    if (contactHeaderCellView.getContactInfoHeader() != null && contactHeaderCellView.getContactInfoHeader().getType() == ContactInfoHeader.SERVICES) {
                        contactHeaderCellView.setTitle();
                    }
                } else if (visibleCell.getNode() instanceof BaseCell) {
                    BaseCell baseCell = (BaseCell) visibleCell.getNode();
                    baseCell.updateNewMessages();
                    if (currentTab == MainViewModel.TAB_CONTACT || currentTab == MainViewModel.TAB_CONTACT_NA) {
                        // On contact tabs, the selected session id is mapped to the party's user
                        // ID before it is compared with the cell id.
                        selectedSessionId.set(getId(selectedSessionId.get()));
                    }
                    baseCell.setSelectedCellStyle(selectedSessionId.get().equals(baseCell.getCellId()));
                    if (visibleCell.getNode() instanceof ContactCellView) {
                        ContactCellView contactCellView = (ContactCellView) visibleCell.getNode();
                        contactCellView.update();
                    }
                } else if (visibleCell.getNode() instanceof CallDateCellView) {
                    CallDateCellView baseCell = (CallDateCellView) visibleCell.getNode();
                    baseCell.updateNode(isMultiSelectionMode());
                } else if (visibleCell.getNode() instanceof SessionHeaderCellView) {
                    SessionHeaderCellView baseCell = (SessionHeaderCellView) visibleCell.getNode();
                    baseCell.setNewMessagesLabel();
                }
            }
        }
    }

    protected int getCurrentTab() {
        return currentTab;
    }

    /**
     * Counts visible cells from the flow's first and last visible index. Example: first 3, last 3
     * returns 1; first 3, last 7 returns 4. If the flow throws, 0 is returned.
     */
    protected int getVisibleCellsCount() {
        try {
            if (virtualFlow.getFirstVisibleIndex() >= 0) {
                if (virtualFlow.getLastVisibleIndex() == virtualFlow.getFirstVisibleIndex()) {
                    return 1;
                }
            }
            return virtualFlow.getLastVisibleIndex() - virtualFlow.getFirstVisibleIndex();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the click pipeline. Clicks are debounced for 100 ms, the cell is restyled, and on the
     * FX thread the notification callback is asked to open it.
     */
    private void initSelectBaseCellObserver() {
        selectObserver = PublishSubject.create();
        disposablesSelection.add(selectObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(throwable -> throwable.printStackTrace())
                .switchMap(pair -> {
                    BaseCell cell = pair.getKey();
                    // Restyling is posted to the FX thread by setSelectedCell, so running it from
                    // the debounce thread is allowed.
                    setSelectedCell(cell);
                    return Observable.just(pair);
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                                    BaseCell cell = pair.getKey();
                                    MouseEvent mouseEvent = pair.getValue();
                                    // A mouse click opens the item only when a selected id exists
                                    // and either the clicked cell maps to a different id or the
                                    // browser is loaded. A null event opens the item
                                    // unconditionally.
                                    if (mouseEvent != null) {
                                        iNewMessagesNotification.getSelectedItemId().ifPresent(itemId -> {
                                            if (!itemId.equals(getId(cell)) || iNewMessagesNotification.isBrowserLoaded()) {
                                                iNewMessagesNotification.openSession(cell);
                                            }
                                        });
                                        mouseEvent.consume();
                                    } else {
                                        iNewMessagesNotification.openSession(cell);
                                    }
                                }
                                , throwable -> throwable.printStackTrace()));
    }

    /**
     * Clears the selected style on every selected visible cell, then styles the target. Both steps
     * run in one FX task, so at most this cell stays selected among the visible ones.
     */
    private void setSelectedCell(BaseCell cell) {
        ClientSingleton.getInstance().runLater(() -> {
            for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
                Optional<?> optional = virtualFlow.getCellIfVisible(index);
                if (optional.isPresent()) {
                    Cell visibleCell = (Cell) optional.get();
                    if (visibleCell.getNode() instanceof BaseCell) {
                        BaseCell baseCell = (BaseCell) visibleCell.getNode();
                        if (baseCell.isSelectedCell()) {
                            baseCell.setSelectedCellStyle(false);
                        }
                    }
                }
            }
            cell.setSelectedCellStyle(true);
        });
    }

    /**
     * Posts a pass over the visible BaseCell nodes to the FX thread. An exception from one cell is
     * logged and the pass goes on to the rest.
     */
    private void actionWithItem(Consumer<BaseCell> consumer) {
        ClientSingleton.getInstance().runLater(() -> {
            for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
                Optional<?> optional = virtualFlow.getCellIfVisible(index);
                if (optional.isPresent()) {
                    Cell visibleCell = (Cell) optional.get();
                    if (visibleCell.getNode() instanceof BaseCell) {
                        try {
                            BaseCell baseCell = (BaseCell) visibleCell.getNode();
                            consumer.accept(baseCell);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns any item whose string form equals the name. If several match, which one is returned
     * is not fixed.
     */
    public Optional<T> getItemObject(String name) {
        return dataInfoList.stream().filter(item -> {
            return item.toString().equals(name);
        }).findAny();
    }

    public String getInputTextFromSearch() {
        return iNewMessagesNotification.getInputTextFromSearch();
    }

    /**
     * Refreshes through the updateList hook only when the shown list holds a session with the same
     * non-null id.
     */
    public void onRemoveSession(SessionInfo sessionInfo) {
        dataInfoList.stream().filter(item -> {
            if (item instanceof SessionInfo) {
                SessionInfo si = (SessionInfo) item;
                if (si.getSessionId() != null && sessionInfo.getSessionId() != null) {
                    return si.getSessionId().equals(sessionInfo.getSessionId());
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }).findAny().ifPresent(si -> {
            updateList();
        });
    }

    /**
     * Stops both pipelines and empties the list. The flow itself stays alive.
     */
    public void disposeTab() {
        disposeDisposables();
        try {
            dataInfoList.clear();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "disposeTab");
    }

    /**
     * Disposes both composites and replaces them, because a disposed composite would dispose new
     * subscriptions at once. The subjects are nulled so updateListItems and setSelectedTabCell
     * rebuild them on next use.
     */
    private void disposeDisposables() {
        disposables.dispose();
        disposables.clear();
        disposables = new CompositeDisposable();
        disposablesSelection.dispose();
        disposablesSelection.clear();
        disposablesSelection = new CompositeDisposable();
        updateObserver = null;
        selectObserver = null;
    }

    /**
     * Full teardown that also disposes the flow. It needs addScrollPane to have run, because
     * virtualFlow is dereferenced.
     */
    public void dispose() {
        resetUpdate();
        disposeTab();
        virtualFlow.dispose();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "dispose done");
    }

    public abstract List<T> getListOnSearch(String mode);

    public void setListOnSearch(List<T> members) throws Exception {
        // The factory is applied to the first item only to test its type; the resulting cell is
        // discarded. An empty list or a missing factory skips the test.
        if (!members.isEmpty() && cellFactory != null) {
            try {
                cellFactory.apply(members.get(0));
            } catch (ClassCastException e) {
                // Items of a type this tab's cell factory cannot render; skip them.
                ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "setListOnSearch type mismatch \u2014 wrong tab? " + members.get(0).getClass().getSimpleName());
                return;
            }
        }
        // Replaces the list under scroll suppression. Unlike the pipeline, this path does not
        // touch the updating flag or the post-update action, and it needs the coordinator from
        // addScrollPane.
        scrollCoordinator.suppressDuringUpdate(() -> dataInfoList.setAll(members));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setListOnSearch dataInfoList=" + dataInfoList.size());
    }

    /**
     * If the selected item appears among the new items, matched by session id or contact user ID,
     * its visible cell is marked selected on the FX thread, so the selection survives a list
     * replacement.
     */
    protected void onUpdateItemsList(Pair<Integer, List<T>> pair) {
        List<T> items = pair.getValue();
        iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
            items.stream().filter(item -> {
                if (item instanceof SessionInfo) {
                    SessionInfo sessionInfo = (SessionInfo) item;
                    return sessionInfo.getSessionId() != null && Objects.equals(sessionInfo.getSessionId(), sessionInfoId);
                } else if (item instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) item;
                    return ClientSingleton.getInstance().getUserID(contactInfo) != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(sessionInfoId);
                } else {
                    return false;
                }
            }).findAny().ifPresent(item -> {
                BaseCell callCell = getItemCell(sessionInfoId);
                if (callCell != null) {
                    ClientSingleton.getInstance().runLater(() -> {
                        callCell.setSelectedCellStyle(true);
                    });
                }
            });
        });
    }

}
