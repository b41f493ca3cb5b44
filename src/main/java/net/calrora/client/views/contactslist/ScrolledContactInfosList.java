/*
 * Shows contacts as a fixed grid of columns, each holding itemOnList rows, and scrolls the grid
 * one item at a time. populate rebuilds contactsList as a flat sequence: a letter header pane,
 * then the contact panes under that letter. populateColumns lays that sequence out down column 0,
 * then column 1, and so on. Wheel and scroll-bar moves change lastVisibleIndex by one, and its
 * listener calls scrollItems to shift one pane through the columns. Search text goes through a
 * debounced RxJava pipeline that repopulates and refills the grid on the FX thread. getHeaderLine
 * must run before any method that touches textFieldWithSearch, and the list should be filled
 * before initComponents decides whether to add the scroll bar.
 */
package net.calrora.client.views.contactslist;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.mylistview.interfaces.ScrollingState;
import net.calrora.client.utils.viewers.scrollbar.IScrollBar;
import net.calrora.client.utils.viewers.scrollbar.MyScrollBar;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.contactpane.IOnLoad;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * Widget with a scrollable multi-column list of contacts
 */
public class ScrolledContactInfosList implements IGUIObservable, IScrollBar {

    /**
     * Created in initComponents and placed in the layout only when the list exceeds one page at
     * that moment. populateColumns sets its value and range, and scrollItems moves it during wheel
     * scrolling.
     */
    private MyScrollBar myScrollBar;
    /**
     * FLING_SCROLLING while a wheel event is handled and NOT_SCROLLING otherwise; the scroll bar
     * changes it through changeScrollState. scrollItems and the bar's value handler read it so
     * that bar drags and grid moves do not trigger each other.
     */
    private ScrollingState currentScrollingState;
    /**
     * Removed from the result by the SHOW_USERS and SHOW_EXTERNALS predicates, by the default
     * predicate unless isWithoutUsers is set, and by the search filter; membership uses
     * ContactInfo equality.
     */
    private final List<ContactInfo> excludeContacts;
    /**
     * Rows per column. Column heights and the page size (itemOnList * columnCount) are read from
     * it, and the search listener lowers or raises it while the extra pane is shown. maxPaneHeight
     * is computed from the starting value of 10, so changing this later does not resize the pane
     * by itself.
     */
    private int itemOnList = 10;
    /**
     * Read by initComponents and getColumnPane, so it must be set before initComponents runs; the
     * two column lists below take their initial capacity from the default of 3.
     */
    private int columnCount = 3;

    /**
     * Height of one header strip. Besides header rows, it is subtracted twice from the pane height
     * for the grid, or three times when footer buttons exist.
     */
    public static final int HEADER_HEIGHT = 40;

    private IContactSelected iChildContactSelected;
    private IOnLoad iOnLoad;
    private IHideStage iHideStage;

    private final List<ObservableList<Pane>> columns = new ArrayList<>(columnCount);
    /**
     * The column VBoxes; their children are the panes currently on screen, and scrollItems moves
     * panes between them.
     */
    private final List<VBox> columnsView = new ArrayList<>(columnCount);
    /**
     * Index in contactsList of the top-left visible pane. scrollUp refuses to move when it is 0,
     * and scrollItems changes it by one per step.
     */
    private final SimpleIntegerProperty firstVisibleIndex = new SimpleIntegerProperty(0);
    /**
     * Index of the last placed pane; its change listener drives scrollItems, and scrollUp and
     * scrollDown change it by exactly one.
     */
    private final SimpleIntegerProperty lastVisibleIndex = new SimpleIntegerProperty(0);
    /**
     * Every row in display order, header panes included. populate clears and refills it, and the
     * transfer-mode code inserts parking rows at its front.
     */
    private final List<ContactInfoPane> contactsList = new ArrayList<>();

    protected String title = "contact_share";

    /**
     * Values for showMode, which picks the filter predicate in populate and the highlighted label
     * in switchLabelView.
     */
    private final int SHOW_ALL = 0;
    protected final int SHOW_USERS = 1;
    protected final int SHOW_EXTERNALS = 2;

    private int showMode = SHOW_ALL;

    private boolean showSelectLabels = false, isTransferMode = false;
    private boolean isTitleOfTheTopLine = false;

    private final int itemPaneHeight = 32;
    /**
     * With the defaults this is 32 * 10 + 40 + 80 = 440. Later adjustments come from bindPane,
     * setTitleOnTheTopLine and getHeaderLine.
     */
    private final SimpleIntegerProperty maxPaneHeight = new SimpleIntegerProperty(itemPaneHeight * itemOnList + HEADER_HEIGHT + 80);
    /**
     * Starts at 0 and grows by each column's width plus 5 in getColumnPane, so three 160-pixel
     * columns give 495.
     */
    private final SimpleIntegerProperty maxPaneWidth = new SimpleIntegerProperty();
    private VBox headerLine;
    private Pane extraPane = null;
    private final List<MyLabelButton> buttons = new ArrayList<>();

    private boolean isWithMouseSelection, isSelectWithArrow, isWithMinusImage, isWithSearch;
    private HBox mainPane;
    private IContactListChanged iContactListChanged;
    private HBox footer;
    private boolean isWithoutUsers = false;
    private boolean isSpeedDialMode = false;
    private boolean withButtonSelection = false;


    /**
     * Non-null while the parking confirmation is open; the click filter on parking rows ignores
     * clicks until closeAlert or hideWindow clears it.
     */
    private MyAlert myAlert;
    private Window owner;
    /**
     * When set, populateLists and the search pipeline read contacts from here instead of the
     * connector.
     */
    private List<ContactInfo> currentContactList = null;
    /**
     * Used when parking rows are built in transfer mode: if it is non-empty, each row is marked
     * selected exactly when its contact is in it.
     */
    private List<ContactInfo> selectedList = new ArrayList<>();
    /**
     * Holds mainPane first. A second child is the click-blocking cover, so a child count of 1
     * means no cover is shown.
     */
    private StackPane mainBackgroundPane = null;
    /**
     * callAlert and hideWindow use it without a null check, so it must refer to a window before
     * either runs; initMotionListener skips when it is null.
     */
    protected MyPopupWindow myPopupWindow;

    public boolean isWithoutUsers() {
        return isWithoutUsers;
    }

    public void setWithoutUsers(boolean withoutUsers) {
        isWithoutUsers = withoutUsers;
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }


    public Window getOwner() {
        return owner;
    }

    public void bindPane(Pane pane) {
        // Adds the pane's vertical padding plus 40 / 8 = 5 to the height. For example, 10 pixels
        // of top and bottom padding turn 440 into 465. The bindings make later changes to
        // maxPaneHeight or maxPaneWidth resize the pane as well.
        setMaxPaneHeight(getMaxPaneHeight() + (int) (pane.getPadding().getTop() + pane.getPadding().getBottom()) + HEADER_HEIGHT / 8);
        pane.maxHeightProperty().bind(maxPaneHeight);
        pane.minHeightProperty().bind(maxPaneHeight);
        pane.minWidthProperty().bind(maxPaneWidth);
    }

    public void setCurrentContactList(List<ContactInfo> currentContactList) {
        this.currentContactList = currentContactList;
    }

    /**
     * Height of the pane
     *
     * @return Height of the pane
     */
    public int getMaxPaneHeight() {
        return maxPaneHeight.get();
    }

    /**
     * Get value of {@link #maxPaneHeight}
     *
     * @return maxPaneHeight
     */
    public SimpleIntegerProperty maxPaneHeightProperty() {
        return maxPaneHeight;
    }

    /**
     * Setting the value to {@link #maxPaneHeight}
     *
     * @param maxPaneHeight Parameter for maxPaneHeight
     */
    public void setMaxPaneHeight(int maxPaneHeight) {
        this.maxPaneHeight.set(maxPaneHeight);
    }

    /**
     * Width of the pane
     *
     * @return Width of the pane
     */
    public int getMaxPaneWidth() {
        return maxPaneWidth.get();
    }

    /**
     * Setting the value to {@link #maxPaneWidth}
     *
     * @param maxPaneWidth Parameter for maxPaneWidth
     */
    public void setMaxPaneWidth(int maxPaneWidth) {
        this.maxPaneWidth.set(maxPaneWidth);
    }

    public ScrolledContactInfosList(List<ContactInfo> excludeContacts) {
        this.excludeContacts = excludeContacts;
        // Calls get() on the connector Optional, so a connector must already exist; an empty
        // Optional throws NoSuchElementException here.
        if (!ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            isWithoutUsers = true;
        }
    }


    public void setIHideStage(IHideStage iHideStage) {
        this.iHideStage = iHideStage;
    }

    public void setIChildContactSelected(IContactSelected iChildContactSelected) {
        this.iChildContactSelected = iChildContactSelected;
    }

    public ScrolledContactInfosList setWithMinusImage(boolean withMinusImage) {
        isWithMinusImage = withMinusImage;
        return this;
    }

    public void setItemOnList(int itemOnList) {
        // Does not recompute maxPaneHeight or the column heights; it affects only panes and pages
        // built after the call.
        this.itemOnList = itemOnList;
    }

    public void setColumnCount(int columnCount) {
        // Has effect only before initComponents, which creates one column per count, and before
        // getHeader, which sizes the search field from it.
        this.columnCount = columnCount;
    }

    private int getColumnCount() {
        return columnCount;
    }

    private boolean isTitleOfTheTopLine() {
        return isTitleOfTheTopLine;
    }

    public void setTitleOnTheTopLine(boolean titleOfTheTopLine) {
        // Overwrites the height instead of adding to it, so increments made earlier by bindPane
        // are lost. With 10 rows it becomes 32 * 10 + 40 + 120 = 480.
        isTitleOfTheTopLine = titleOfTheTopLine;
        if (isTitleOfTheTopLine) {
            setMaxPaneHeight(itemPaneHeight * itemOnList + HEADER_HEIGHT + 120);
        }
    }

    public void setIContactListChanged(IContactListChanged iContactListChanged) {
        this.iContactListChanged = iContactListChanged;
    }

    public void setIOnLoad(IOnLoad iOnLoad) {
        this.iOnLoad = iOnLoad;
    }

    public void setExtraPane(Pane extraPane) {
        // containerPane is built with the object, so binding works before any header exists. The
        // pane is placed in the header only if it is set before getHeaderLine. getHeader casts
        // every child of it to MyLabel and copies the search text into the one whose id is "text".
        this.extraPane = extraPane;
        this.extraPane.prefWidthProperty().bind(containerPane.widthProperty().subtract(8));
        containerPane.setAlignment(Pos.CENTER);
    }

    public List<ContactInfo> getSelectedIds() {
        // Header panes are skipped because their getContactInfo is null, so only real contacts are
        // returned, in display order.
        List<ContactInfo> list = new ArrayList<>();
        for (var contactInfoPane : contactsList) {
            if (contactInfoPane.isSelected()) {
                var contactInfo = contactInfoPane.getContactInfo();
                if (contactInfo != null) {
                    list.add(contactInfo);
                }
            }
        }
        return list;
    }


    public void setTextFieldWithSearchPrompt(String prompt) {
        // This and the following search-field accessors need getHeader to have run, since the
        // field is created there and is null before.
        textFieldWithSearch.setPromptText(prompt);
    }

    public void setTextFieldWithSearchBackground(String color) {
        textFieldWithSearch.setBackgroundColor(color);
    }

    public void setTextFieldPropertyListener(javafx.beans.value.ChangeListener<? super String> changeListener) {
        this.textFieldWithSearch.addListener(changeListener);
    }

    public String getNumber() {
        // Returns the raw search text, which may be a name fragment as well as a number.
        return textFieldWithSearch.getText();
    }

    public void clearNumber() {
        textFieldWithSearch.setText("");
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private boolean isTransferMode() {
        return isTransferMode;
    }

    public void setTransferMode(boolean transferMode) {
        isTransferMode = transferMode;
    }

    protected void setShowOnlyUsers(int mode) {
        // Despite the name, it stores any mode: SHOW_ALL, SHOW_USERS or SHOW_EXTERNALS.
        this.showMode = mode;
    }

    public void setShowSelectLabels(boolean showSelectLabels) {
        this.showSelectLabels = showSelectLabels;
    }

    public boolean isShowSelectLabels() {
        return showSelectLabels;
    }

    public void addSpeedDialMode() {
        // Once set, populate drops contacts that are speed dials; nothing here clears the flag
        // again.
        this.isSpeedDialMode = true;
    }

    protected void populateLists(List<ContactInfo> list) {
        // An empty list falls back to the full source, currentContactList or the connector
        // contacts, instead of showing nothing.
        if (list.isEmpty()) {
            populateLists();
        } else {
            populate(list.stream());
        }
    }

    protected void populateLists() {
        // Without a connector it returns before populate, so the previous contactsList stays as it
        // was.
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isEmpty()) {
            return;
        }
        Stream<ContactInfo> stream = (currentContactList != null) ? currentContactList.stream() : optionalClientConnector.get().getContacts().stream();
        populate(stream);
        // Parking rows are added after populate has filled the normal list, so they sit above the
        // first letter group.
        if (isTransferMode()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                // Slots are made unique by user ID, those in state 8 are dropped, and the rest are
                // sorted in reverse order. Since each row is then inserted at index 0, the final
                // top of the list is back in ascending order: reversed C, B, A ends as A, B, C.
                ClientSingleton.getInstance().getContactInfoStream().
                        filter(ClientSingleton.getInstance().distinctByKey(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo))).
                        filter(contactInfo -> contactInfo.isSlot() && contactInfo.getState() != 8).
                        sorted(Collections.reverseOrder()).
                        collect(Collectors.toList()).
                        forEach(contactInfo -> {
                            // Records that at least one parking row exists so that the parking
                            // header is added afterwards.
                            if (!atomicBoolean.get()) {
                                atomicBoolean.set(true);
                            }
                            ContactInfoPane contactInfoPane = getContactInfoPane(contactInfo);
                            if (!selectedList.isEmpty()) {
                                contactInfoPane.setSelected(selectedList.contains(contactInfo));
                            }
                            // Double clicks and clicks made while a confirmation is already open
                            // are ignored. Otherwise the confirmation is opened on the FX thread
                            // for this slot.
                            contactInfoPane.addEventFilter(mouseEvent -> {
                                if (mouseEvent.getClickCount() > 1) {
                                    return;
                                }
                                if (myAlert != null) {
                                    return;
                                }
                                ClientSingleton.getInstance().runLater(() -> {
                                    callAlert(owner, contactInfo, contactInfoPane);
                                });
                            });
                            contactsList.add(0, contactInfoPane);
                        });
                if (atomicBoolean.get()) {
                    // Inserted last at index 0, so the parking header ends up above every parking
                    // row; it is skipped when no slot passed the filters.
                    contactsList.add(0, getContactInfoPane(ClientSingleton.getInstance().getString("contacts_parking")));
                }
            });
        }
    }

    public void unselectContactInfoPane(ContactInfo contactInfo) {
        // Matches by user ID and clears only the selected-pane look through setSelectedPane, not
        // the selected flag. The argument's user ID must be non-null, since equals is called on
        // it.
        contactsList.forEach(contactInfoPane -> {
            if (contactInfoPane.getContactInfo() != null) {
                if (contactInfo.getUserID().equals(contactInfoPane.getContactInfo().getUserID())) {
                    contactInfoPane.setSelectedPane(false);
                }
            }
        });
    }

    public boolean selectContactInfoPane(ContactInfo contactInfo) {
        // Every pane with a matching user ID is selected, not just the first; the result tells
        // whether any match was found.
        var selected = new AtomicBoolean(false);
        contactsList.forEach(contactInfoPane -> {
            if (contactInfoPane.getContactInfo() != null) {
                if (contactInfo.getUserID().equals(contactInfoPane.getContactInfo().getUserID())) {
                    contactInfoPane.setSelected(true);
                    contactInfoPane.setSelectedPane(true);
                    selected.set(true);
                }
            }
        });
        return selected.get();
    }

    /**
     * Handler for selected contact
     *
     * @param contactInfo
     * @param isSelected
     */
    public void contactSelected(ContactInfo contactInfo, boolean isSelected) {
        // Implementation of the handler on the successor
    }

    // Select/unselect all contacts
    public void selectAllContact(boolean mode) {
        // Header panes are skipped. For each contact, both the pane state and the contactSelected
        // hook are updated, so subclasses see every change.
        contactsList.forEach(contactInfoPane -> {
            if (contactInfoPane.getContactInfo() != null) {
                contactInfoPane.makeSelected(mode);
                contactSelected(contactInfoPane.getContactInfo(), mode);
            }
        });
    }

    private void callAlert(Window owner, ContactInfo contactInfo, ContactInfoPane contactInfoPane) {
        // The cover goes up before the dialog, so the list cannot be clicked while the question is
        // open. It is taken down by either button.
        addCover();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // Takes the popup off always-on-top so the dialog, which is set always-on-top, can
            // appear above it.
            myPopupWindow.setAlwaysOnTop(false);
            myAlert = new MyAlert(owner);
            myAlert.setMessage(ClientSingleton.getInstance().getString("park_this_call")).
                    addPositiveButton(ClientSingleton.getInstance().getString("yes"), mouseEvent -> {
                        if (mouseEvent.getClickCount() > 1) {
                            return;
                        }
                        closeAlert();
                        if (iHideStage != null) {
                            iHideStage.hideStage();
                        }
                        // The transfer runs on a pool thread so the FX thread is not blocked. The
                        // cover is removed after the call even when it throws, because the
                        // exception is caught and printed first.
                        MyThreadPoolManager.getInstance().execute(() -> {
                            try {
                                clientConnector.transferCall(contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            removeCover();
                        });
                    }).
                    addNegativeButton(ClientSingleton.getInstance().getString("cancel"), mouseEvent -> {
                        contactInfoPane.makeSelected(false);
                        closeAlert();
                        removeCover();
                    }).moveToFront().
                    setAlwaysOnTop(true).
                    buildDialogAndShow();
        });
    }

    private void closeAlert() {
        // Clearing the field lets the next single click on a parking row open a new confirmation.
        myAlert.close();
        myAlert = null;
    }

    private void populate(Stream<ContactInfo> stream) {
        // Clearing first means header panes from an earlier run never pile up; the list is fully
        // rebuilt on every call.
        contactsList.clear();

        // Without permission to see users only the list of contacts is shown
        if (!ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            // The connector is again read with get(), so it must be present here.
            stream = stream.filter(contactInfo -> ClientSingleton.getInstance().isListOfContacts(contactInfo));
        }

        Predicate<ContactInfo> predicate;
        // SHOW_USERS keeps users that are not excluded and has no size limit.
        if (showMode == SHOW_USERS) {
            predicate = contactInfo -> {
                return contactInfo.isUser() && !excludeContacts.contains(contactInfo);
            };
        } else if (showMode == SHOW_EXTERNALS) {
            // The limit is taken before any filtering, so it caps how many source contacts are
            // examined, not how many are shown.
            stream = stream.limit(1000);
            // With a working line, externals are non-user, non-feature, not excluded, not in
            // status 3 and able to receive calls. With none, the contact-list check from
            // ClientSingleton is used instead.
            if (AudioCaller.getWorkingLinesCount() != 0) {
                predicate = contactInfo -> !contactInfo.isUser() &&
                        !contactInfo.isFeature() &&
                        !excludeContacts.contains(contactInfo) &&
                        contactInfo.getStatus() != 3 &&
                        contactInfo.canReceiveCalls();
            } else {
                predicate = contactInfo -> ClientSingleton.getInstance().isListOfContacts(contactInfo);
            }
        } else {
            stream = stream.limit(1000);
            predicate = contactInfo -> {
                // When users are hidden, this branch keeps every non-user and does not consult
                // excludeContacts.
                if (isWithoutUsers) {
                    return !contactInfo.isUser();
                }
                return !excludeContacts.contains(contactInfo);
            };
        }
        // The steps run in this order: distinct, base filter, mode predicate, natural-order sort,
        // then a de-duplication keyed by user ID with null mapped to "" so the key is never null.
        final List<ContactInfo> contactInfoList =
                stream.
                        distinct().
                        filter(contactInfo -> {
                            // A contact needs a non-empty name or string form, must not be a
                            // feature or in status 3, and in speed-dial mode must not itself be a
                            // speed dial.
                            if ((contactInfo.getName() != null && !contactInfo.getName().isEmpty()) || (contactInfo.toString() != null && !contactInfo.toString().isEmpty())) {
                                return !contactInfo.isFeature() &&
                                        contactInfo.getStatus() != 3
                                        && (!isSpeedDialMode || !contactInfo.isSpeedDial());
                            }
                            return false;
                        }).
                        filter(predicate).
                        sorted().
                        filter(ClientSingleton.getInstance().distinctByKey(contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo) == null ? "" : ClientSingleton.getInstance().getUserID(contactInfo))).
                        collect(Collectors.toList());
        // Groups by the first character of toString into a TreeMap, so groups appear in character
        // order and upper- and lower-case initials form separate groups. Within a group, the
        // sorted order above is kept.
        Function<ContactInfo, String> classifier = (contactInfo) -> contactInfo.toString().substring(0, 1);
        Supplier<TreeMap<String, List<ContactInfo>>> mapFactory = () -> new TreeMap<>(Comparator.naturalOrder());
        Collector<ContactInfo, ?, List<ContactInfo>> downStream = Collectors.toList();
        Collector<ContactInfo, ?, TreeMap<String, List<ContactInfo>>> collector =
                Collectors.groupingBy(classifier, mapFactory, downStream);

        Map<String, List<ContactInfo>> map = contactInfoList.stream().collect(collector);
        // For each group, one header pane labelled with the character is followed by that group's
        // contact panes. For example, contacts starting with A and B give [A header, A contacts, B
        // header, B contacts].
        map.forEach((key, value) -> {
            contactsList.add(getContactInfoPane(key));
            for (ContactInfo contactInfo : value) {
                ContactInfoPane contactInfoPane = getContactInfoPane(contactInfo);
                if (iChildContactSelected != null) {
                    contactInfoPane.setIContactSelected(iChildContactSelected);
                }
                contactsList.add(contactInfoPane);
            }
        });
        // When called from the search pipeline this runs on the FX thread.
        if (iOnLoad != null) {
            iOnLoad.listUpdated();
        }
    }


    /**
     * Receives the old and new lastVisibleIndex and runs scrollItems on the FX thread.
     * populateColumns detaches it while resetting the index, so a reset is not mistaken for a
     * scroll.
     */
    private final ChangeListener<Number> changeListener = (observableValue, oldValue, newValue) -> {
        ClientSingleton.getInstance().runLater(() -> {
            scrollItems(oldValue.intValue(), newValue.intValue());
        });
    };

    /**
     * Moves the grid one item, treating the columns as one sequence read down each column in turn.
     * It expects oldValue and newValue to differ by one, as scrollUp and scrollDown ensure, and it
     * needs a pane at the top and bottom of each column.
     */
    protected void scrollItems(int oldValue, int newValue) {
        if (contactsList.isEmpty()) {
            return;
        }
        if (getCurrentScrollState() != ScrollingState.SCROLLBAR_SCROLLING) {
            // The bar shows how far the last visible index is past the end of the first full page.
            // Example: with 3 columns of 10 rows, moving to index 35 sets the bar to 6. While the bar
            // itself is being dragged, this is skipped so the drag is not fed back into itself.
            myScrollBar.setValue(newValue - columnCount * itemOnList + 1);
        }
        List<ContactInfoPane> items = new ArrayList<>();
        if (oldValue < newValue) { // Down scrolling
            // Scrolling down by one moves the first visible item forward by one as well.
            firstVisibleIndex.set(firstVisibleIndex.get() + 1);
            ContactInfoPane cip = contactsList.get(newValue);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "scrollItems contactInfo = " + cip);
            for (var vBox : columnsView) {
                // The top pane of every column is taken out. For three columns, items becomes
                // [top0, top1, top2], and the newly visible pane is appended after them.
                ContactInfoPane contactInfoPane = (ContactInfoPane) vBox.getChildren().remove(0);
                items.add(contactInfoPane);
            }
            items.add(cip); // added ContactInfo to the list
            ClientSingleton.toLog(this.getClass().getSimpleName(), "scrollItems items = " + items);
            // Column i receives items[i + 1] at its bottom: column 0 gets column 1's old top, and
            // the last column gets the new pane. The old top of column 0 leaves the view.
            for (int index = 0; index < columnsView.size(); index++) {
                VBox vBox = columnsView.get(index);
                vBox.getChildren().add(items.get(index + 1));
            }
        } else if (oldValue > newValue) { // Up scrolling
            firstVisibleIndex.set(firstVisibleIndex.get() - 1);
            // Keeps the index inside the list when the list has shrunk since the last scroll.
            if (firstVisibleIndex.get() >= contactsList.size()) {
                firstVisibleIndex.set(contactsList.size() - 1);
            }
            ContactInfoPane cip = contactsList.get(firstVisibleIndex.get());
            // The bottom pane of every column is taken out, and the pane that becomes first
            // visible is put in front of them.
            for (var vBox : columnsView) {
                items.add((ContactInfoPane) vBox.getChildren().remove(vBox.getChildren().size() - 1));
            }
            items.add(0, cip);
            for (int index = 0; index < columnsView.size(); index++) {
                VBox vBox = columnsView.get(index);
                cip = items.get(index);
                // Column i receives items[i] at its top, so column 0 gets the newly visible pane
                // and the last column's old bottom leaves the view. The contains check avoids
                // adding a pane that is already in that column.
                if (!vBox.getChildren().contains(cip)) {
                    vBox.getChildren().add(0, cip);
                }
            }
        }
    }

    /**
     * Created lazily by the first searchContact and dropped by onClose; the disposables hold the
     * pipeline's subscription.
     */
    private PublishSubject<String> searchObserver;
    private CompositeDisposable disposables;

    protected void searchContact(String prefix) {
        // The pipeline is built on first use, and again after onClose has dropped it.
        if (searchObserver == null) {
            initSearchObserver();
        }
        searchObserver.onNext(prefix);
    }

    /**
     * Obtaining list of contacts
     *
     * @return List of contacts
     */
    public List<ContactInfoPane> getContactsList() {
        return contactsList;
    }

    protected StackPane initComponents() {
        // Builds the grid, sizes it from maxPaneHeight and maxPaneWidth, fills it from
        // contactsList, and subscribes to contact-state notifications. Column count, rows, footer
        // buttons and the list contents should all be set before this call.
        mainBackgroundPane = new StackPane();
        myScrollBar = new MyScrollBar(this);
        currentScrollingState = ScrollingState.NOT_SCROLLING;
        mainPane = new HBox();
        VBox.setMargin(mainPane, new Insets(0, 0, 5, 0));
        // getColumnPane adds each column's width to maxPaneWidth, so the width grows with the
        // loop.
        for (int i = 0; i < columnCount; i++) {
            columns.add(FXCollections.observableArrayList());
            final VBox vBox = getColumnPane();
            columnsView.add(vBox);
            vBox.prefHeightProperty().bind(mainPane.heightProperty());
            mainPane.getChildren().add(vBox);
            // Each wheel event moves the grid exactly one item, whatever the size of the delta; a
            // negative delta scrolls down. The state is set around the call so the scroll bar
            // handler leaves the event alone.
            vBox.addEventFilter(ScrollEvent.SCROLL, event -> {
                currentScrollingState = ScrollingState.FLING_SCROLLING;
                if (event.getDeltaY() < 0) {
                    scrollDown();
                } else {
                    scrollUp();
                }
                currentScrollingState = ScrollingState.NOT_SCROLLING;
            });
        }
        // The grid height is the pane height minus two header strips, or three with footer
        // buttons, and minus another 40 with select labels. For example, 440 - 80 = 360.
        int height = getMaxPaneHeight() - HEADER_HEIGHT * (buttons.isEmpty() ? 2 : 3) - (isShowSelectLabels() ? 40 : 0);
        // The bar is placed in the layout only if the list exceeds a page now. populateColumns
        // later just toggles its visibility, so a bar that was never added here does not appear.
        if (contactsList.size() > itemOnList * columnCount) {
            mainPane.getChildren().add(myScrollBar);
            myScrollBar.setMinHeight(height);
        } else {
            mainPane.setMinHeight(height);
        }
        mainBackgroundPane.getChildren().add(mainPane);
        mainPane.prefHeightProperty().bind(maxPaneHeight);
        mainPane.prefWidthProperty().bind(maxPaneWidth);
        mainBackgroundPane.prefHeightProperty().bind(maxPaneHeight);
        mainBackgroundPane.minWidthProperty().bind(maxPaneWidth);
        mainBackgroundPane.maxWidthProperty().bind(maxPaneWidth);
        // Columns are filled last, after the bindings, so the first page uses the final column
        // set.
        populateColumns();
        initObservable();

        return mainBackgroundPane;
    }

    public StackPane getMainPane() {
        return mainBackgroundPane;
    }

    public Pane getHeaderLine(EventHandler<MouseEvent> event) {
        return getHeaderLine(event, null);
    }

    private MyLabel showAll;
    private MyLabel showUsers;
    private MyLabel showNotUsers;

    public Pane getHeaderLine(EventHandler<MouseEvent> event, EventHandler<MouseEvent> backEvent) {
        // Creates the search field through getHeader, so this must run before the search-field
        // accessors, switchLabel or searchContact. It returns headerLine in both branches.
        Pane pane = null;
        headerLine = new VBox();
        HBox.setMargin(headerLine, new Insets(0, 0, 0, 5));
        HBox.setHgrow(headerLine, Priority.ALWAYS);
        // With select labels, the header holds an optional title row, the search row, the mode
        // labels and the extra pane container. Without them, the labels are left out and the
        // minimum height is 40, or 80 with the title row.
        if (isShowSelectLabels()) {
            headerLine.setAlignment(Pos.CENTER);
            headerLine.setMinHeight(85);
            HBox.setMargin(headerLine, new Insets(0, 0, 10, 5));
            HBox labels = new HBox();
            labels.setMinHeight(40);
            labels.setMaxHeight(40);
            labels.setAlignment(Pos.CENTER_LEFT);
            headerLine.setMinHeight(headerLine.getMinHeight() + 15);
            String color = Theme.getInstance().isDarkTheme() ? ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL) : "#969aae";
            // The second argument of getLabel becomes the font colour of the label.
            MyLabel show = getLabel("call_transfer0_", color);
            show.setLabelMarginRight(5);
            show.setMaxWidth(70);
            show.setTextAlignment(Pos.CENTER_LEFT);
            showAll = getLabel("call_transfer0", "#969aae");
            showAll.setWithRightBorder(true);
            showAll.setLabelMarginRight(10);
            showUsers = getLabel("call_transfer1", "#242b42");
            showUsers.setWithRightBorder(true);
            showUsers.setLabelMarginRight(10);
            showNotUsers = getLabel("call_transfer2", "#969aae");
            showAll.addMouseEventHandler(mouseEvent -> switchLabel(SHOW_ALL));
            showUsers.addMouseEventHandler(mouseEvent -> switchLabel(SHOW_USERS));
            showNotUsers.addMouseEventHandler(mouseEvent -> switchLabel(SHOW_EXTERNALS));
            // Without users, only the leading label and the all-contacts label are shown; the
            // other two still exist for switchLabelView.
            if (isWithoutUsers) {
                labels.getChildren().addAll(show, showAll);
            } else {
                labels.getChildren().addAll(show, showAll, showUsers, showNotUsers);
            }
            // The mode labels must exist before this call, since switchLabelView colours all
            // three.
            switchLabelView();
            if (isTitleOfTheTopLine()) {
                headerLine.getChildren().add(getExtraHeader(event, backEvent));
            }
            headerLine.getChildren().add(getHeader(event));
            headerLine.getChildren().add(labels);
            if (extraPane != null) {
                headerLine.getChildren().add(containerPane);
            }
            pane = headerLine;
            // The label row adds one more header strip to the pane height.
            setMaxPaneHeight(getMaxPaneHeight() + HEADER_HEIGHT);
            // When there is a single column, width changes of the label row resize every column to
            // the pane width minus 5.
            labels.prefWidthProperty().
                    addListener((observable, oldValue, newValue) -> {
                        if (getColumnCount() == 1) {
                            String label = showUsers.getText() + showNotUsers.getText();
                            for (var column : columnsView) {
                                column.setMinWidth(getMaxPaneWidth() - 5);
                                column.setMaxWidth(getMaxPaneWidth() - 5);
                                column.setPrefWidth(getMaxPaneWidth() - 5);
                            }
                        }
                    });
            labels.prefWidthProperty().bind(headerLine.widthProperty());
        } else {
            if (isTitleOfTheTopLine()) {
                headerLine.getChildren().add(getExtraHeader(event, backEvent));
            }
            // One strip tall, or two when the title sits on its own top row.
            headerLine.setMinHeight(HEADER_HEIGHT * (isTitleOfTheTopLine ? 2 : 1));
            headerLine.getChildren().add(getHeader(event));
            if (extraPane != null) {
                headerLine.getChildren().add(containerPane);
            }
            pane = headerLine;
        }
        return pane;
    }

    private void switchLabel(int mode) {
        // Clicking the mode that is already active does nothing, so the list is not reloaded
        // needlessly.
        if (showMode == mode) {
            return;
        }
        showMode = mode;
        switchLabelView();
        setShowOnlyUsers(showMode);
        // With an empty field, the list is reloaded directly. Otherwise clearing the field fires
        // the text listener, which runs searchContact with "", so there is one reload either way.
        if (textFieldWithSearch.getText().isEmpty()) {
            searchContact("");
        } else {
            textFieldWithSearch.setText("");
        }
        if (iContactListChanged != null) {
            iContactListChanged.contactListChanged();
        }
    }

    private void switchLabelView() {
        // The active mode label gets the theme title colour and the other two get the fixed
        // inactive colour.
        var color = Theme.getInstance().isDarkTheme() ? ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL) : "#242b42";
        if (showMode == SHOW_ALL) {
            showAll.setLabelFontColor(color);
            showUsers.setLabelFontColor("#969aae");
            showNotUsers.setLabelFontColor("#969aae");
        } else if (showMode == SHOW_USERS) {
            showAll.setLabelFontColor("#969aae");
            showUsers.setLabelFontColor(color);
            showNotUsers.setLabelFontColor("#969aae");
        } else {
            showAll.setLabelFontColor("#969aae");
            showUsers.setLabelFontColor("#969aae");
            showNotUsers.setLabelFontColor(color);
        }
    }

    private MyLabel getLabel(String title, String background) {
        // The title is put on the label as given, and the second argument is used as the font
        // colour, not as a background.
        MyLabel myLabel = new MyLabel();
        myLabel.setMaxHeight(15);
        myLabel.setIsUnderline(true);
        myLabel.setText(title);
        myLabel.setAlignment(Pos.CENTER);
        myLabel.setBackgroundColor("transparent");
        myLabel.setLabelFontSize(12);
        myLabel.setLabelFontColor(background);
        myLabel.setLabelMarginLeft(10);
        ClientSingleton.getInstance().setMouseCursor(myLabel);
        return myLabel;
    }

    /*************************
     * Widget title
     **********************************************/
    public HBox getExtraHeader(EventHandler<MouseEvent> event, EventHandler<MouseEvent> backEvent) {
        // The title box is followed by a close button when event is non-null, and a back button is
        // put first when backEvent is non-null.
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        if (event != null) {
            hBox.getChildren().addAll(getTitleBox(), getCloseButton(event));
        } else {
            hBox.getChildren().add(getTitleBox());
        }
        if (backEvent != null) {
            hBox.getChildren().add(0, getBackButton(backEvent));
        }
        return hBox;
    }

    /*************************
     * Header bar
     **********************************************/
    private HBox getHeader(EventHandler<MouseEvent> event) {
        // Builds a new search field on each call and stores it in textFieldWithSearch, replacing
        // any earlier one. The title is shown here only when a close handler is given and the
        // title is not on its own top row.
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        HBox.setMargin(hBox, new Insets(0, 0, 0, 5));
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER_LEFT);
        if (event != null && !isTitleOfTheTopLine()) {
            hBox.getChildren().add(getTitleBox());
        }
        /*************************************
         * Search field
         ****************************************/
        textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setPromptText("contact_search_prompt");
        textFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        if (isWithSearch) {
            textFieldWithSearch.setWithSearch(true);
        }
        HBox.setHgrow(textFieldWithSearch, Priority.ALWAYS);

        // With several columns the field gets a fixed text width of 290. A single column makes it
        // follow the row width minus 10.
        if (getColumnCount() > 1) {
            textFieldWithSearch.setTextWidth(290);
        } else {
            textFieldWithSearch.prefWidthProperty().bind(hBox.widthProperty().subtract(10));
        }

        hBox.getChildren().add(textFieldWithSearch);
        // Each child of the extra pane is cast to MyLabel, and the one with id "text" mirrors the
        // search text as it is typed.
        if (extraPane != null) {
            for (var pane : extraPane.getChildren()) {
                MyLabel myLabel = (MyLabel) pane;
                if ("text".equals(myLabel.getId())) {
                    textFieldWithSearch.addListener((observable, oldValue, newValue) -> myLabel.setText(newValue));
                }
            }
        }
        textFieldWithSearch.addListener((observable, oldValue, newValue) -> {
            // A change from empty to empty does nothing, so no search is started.
            if (oldValue.isEmpty() && newValue.isEmpty()) {
                return;
            }
            if (extraPane != null) {
                // The extra pane is shown only while there is text. Its maximum height plus 15 is
                // moved from the grid to the header. For example, a 30-pixel pane moves 45 pixels.
                int height = (int) extraPane.getMaxHeight() + 15;
                if (!newValue.isEmpty()) {
                    if (!containerPane.getChildren().contains(extraPane)) {
                        containerPane.getChildren().add(extraPane);
                        headerLine.setMinHeight(headerLine.getMinHeight() + height);
                        mainPane.setMinHeight(mainPane.getMinHeight() - height);
                        // Each column loses one row when the extra pane appears, or two when there
                        // are footer buttons, and gets the same number back when it goes away. The
                        // search pipeline's populateColumns then lays out the new count.
                        itemOnList = buttons.isEmpty() ? itemOnList - 1 : itemOnList - 2;
                        setItemOnList(itemOnList);
                    }
                } else {
                    if (containerPane.getChildren().contains(extraPane)) {
                        containerPane.getChildren().remove(extraPane);
                        mainPane.setMinHeight(mainPane.getMinHeight() + height);
                        headerLine.setMinHeight(headerLine.getMinHeight() - height);
                        itemOnList = buttons.isEmpty() ? itemOnList + 1 : itemOnList + 2;
                        setItemOnList(itemOnList);
                    }
                }
            }
            // The search result reaches the grid asynchronously, so listeners of the contact list
            // are notified after a 100 ms delay rather than at once.
            searchContact(newValue);
            if (iContactListChanged != null) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    iContactListChanged.contactListChanged();
                }).startWithDelay(100);
            }
        });
        HBox.setHgrow(textFieldWithSearch, Priority.ALWAYS);
        HBox.setMargin(textFieldWithSearch, new Insets(0, 0, 0, 5));
        // When no close button is placed in this row, the field's minimum width follows the row's
        // minimum width.
        if (event != null && !isTitleOfTheTopLine()) {
            hBox.getChildren().add(getCloseButton(event));
        } else {
            textFieldWithSearch.minWidthProperty().bind(hBox.minWidthProperty());
        }
        return hBox;
    }

    /**
     * Holds extraPane while the search text is non-empty. It is created with the object so
     * setExtraPane can bind to it before any header exists.
     */
    private final HBox containerPane = new HBox();
    private TextFieldWithSearch textFieldWithSearch;

    /*************************
     * Widget title
     **********************************************/
    private HBox getTitleBox() {
        HBox labelBox = new HBox();
        Label titleLabel = new Label();
        labelBox.getChildren().add(titleLabel);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        // title is a key passed to getString, so setTitle expects a key, not the display text.
        titleLabel.setText(ClientSingleton.getInstance().getString(title));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, titleLabel);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 10));
        return labelBox;
    }

    /*************************
     * Close button
     **********************************************/
    private HBox getCloseButton(EventHandler<MouseEvent> event) {
        // The box grows to fill the row and aligns the button to the right, which pushes the close
        // button to the far end of the header.
        HBox closeBox = new HBox();
        closeBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(closeBox, Priority.ALWAYS);
        CloseImageButton closeImageButton = new CloseImageButton(true);
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.setSize(20, 20);
        closeImageButton.addMouseEventHandler(event);
        closeBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();
        return closeBox;
    }

    /*************************
     * Back button
     **********************************************/
    private HBox getBackButton(EventHandler<MouseEvent> event) {
        // Unlike the close box, this box does not grow, so the back arrow keeps its own width at
        // the start of the row.
        HBox backBox = new HBox();
        backBox.setAlignment(Pos.CENTER_RIGHT);
        ImageButton backImageButton = new ImageButton();
        backImageButton.setImagePath("other/ic_login_arrow_back.png");
        backImageButton.setSize(20, 20);
        backImageButton.addMouseEventHandler(event);
        backBox.getChildren().add(backImageButton);
        backImageButton.requestFocus();
        return backBox;
    }


    private void populateColumns() {
        // Fills column 0 with items 0 to itemOnList - 1, then column 1 with the next itemOnList,
        // and so on. With 3 columns of 10 and 50 items, visibleIndex ends at 29.
        int visibleIndex = -1;
        for (var vBox : columnsView) {
            vBox.getChildren().clear();
            for (int i = 0; i < itemOnList; i++) {
                visibleIndex++;
                if (contactsList.size() - 1 < visibleIndex) {
                    break;
                }
                ContactInfoPane contactInfoPane = contactsList.get(visibleIndex);
                vBox.getChildren().add(contactInfoPane);
            }
        }
        // The listener is detached while the index is reset, so no scrollItems step runs for the
        // jump.
        lastVisibleIndex.removeListener(changeListener);
        lastVisibleIndex.setValue(visibleIndex);
        lastVisibleIndex.addListener(changeListener);
        // A refill starts again from the top of the list.
        firstVisibleIndex.set(0);
        // The bar is shown and given a range only when the list exceeds one page; otherwise it is
        // hidden.
        if (contactsList.size() > itemOnList * columnCount) {
            if (!myScrollBar.isVisible()) {
                myScrollBar.setVisible(true);
            }
            myScrollBar.setValue(0);
            // The range is the number of items beyond the last one placed. Example: 50 items with
            // index 29 gives 20.
            myScrollBar.setMax(contactsList.size() - 1 - visibleIndex);
            // Only changes made while the bar reports SCROLLBAR_SCROLLING move the grid, and each
            // change moves it one item in the direction of the change.
            myScrollBar.setOnValueChangedAction((observableValue, oldValue, newValue) -> {
                if (getCurrentScrollState() == ScrollingState.SCROLLBAR_SCROLLING) {
                    if (oldValue.intValue() - newValue.intValue() < 0) {
                        scrollDown();
                    } else if (oldValue.intValue() - newValue.intValue() > 0) {
                        scrollUp();
                    }
                }
            });
        } else {
            if (myScrollBar.isVisible()) {
                myScrollBar.setVisible(false);
            }
        }
    }

    private void scrollUp() {
        // Moves up only when an item exists above the first visible one. firstVisibleIndex itself
        // is lowered later in scrollItems.
        if (firstVisibleIndex.get() - 1 >= 0) {
            lastVisibleIndex.set(lastVisibleIndex.get() - 1);
        }
    }

    private void scrollDown() {
        // Moves down only while another item exists after the last visible one, so newValue in
        // scrollItems is always a valid index.
        if (lastVisibleIndex.get() + 1 < contactsList.size()) {
            lastVisibleIndex.set(lastVisibleIndex.get() + 1);
        }
    }

    private VBox getColumnPane() {
        VBox vBox = new VBox();
        // A single column is 250 pixels wide and several columns are 160 each. Heights are
        // itemOnList * 32, which is 320 for 10 rows.
        int COLUMN_WIDTH = columnCount == 1 ? 250 : 160;
        vBox.setMinWidth(COLUMN_WIDTH);
        vBox.setMaxWidth(COLUMN_WIDTH);
        vBox.setPrefWidth(COLUMN_WIDTH);
        vBox.setMinHeight(itemOnList * itemPaneHeight);
        vBox.setMaxHeight(itemOnList * itemPaneHeight);
        vBox.setPrefHeight(itemOnList * itemPaneHeight);
        // Each call widens the pane by the column plus 5 pixels of spacing, so this must run once
        // per column.
        setMaxPaneWidth(getMaxPaneWidth() + (COLUMN_WIDTH + 5));
        return vBox;
    }

    /**
     * Callback of IScrollBar. The state stored here decides whether bar value changes scroll the
     * grid and whether scrollItems moves the bar.
     */
    @Override
    public void changeScrollState(ScrollingState scrollingState) {
        currentScrollingState = scrollingState;
    }

    @Override
    public ScrollingState getCurrentScrollState() {
        return currentScrollingState;
    }

    /**
     * The label is either a ContactInfo or a header String. Every pane gets the list's shared
     * height and selection flags, so those setters must run before populate to take effect.
     */
    private ContactInfoPane getContactInfoPane(Object label) {
        return ContactInfoPane.getInstance()
                .setLabel(label)
                .setWithAvatar(false)
                .setItemPaneHeight(itemPaneHeight)
                .setWithMouseSelection(isWithMouseSelection)
                .setSelectWithArrow(isSelectWithArrow)
                .setWithMinusImage(isWithMinusImage)
                .build();
    }

    /**
     * Subscribes this list to contact-state changes; onNotifiedMessage handles them.
     */
    private void initObservable() {
        String[] actions = new String[]{
                IntentConstants.CONTACT_STATE_CHANGED
        };
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // Every pane whose id equals the changed contact's user ID is refreshed on the FX thread.
        // Panes with a null id are skipped, and a message without a contact is ignored.
        if (action.equals(IntentConstants.CONTACT_STATE_CHANGED)) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo == null) {
                return;
            }
            for (ContactInfoPane pane : contactsList) {
                if (pane.getId() == null) {
                    continue;
                }
                if (pane.getId().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
                    ClientSingleton.getInstance().runLater(() -> {
                        pane.setState();
                    });
                }
            }
        }
    }

    /**
     * Deselects every selected contact except those sharing exContactInfo's user ID, which keeps
     * their current state.
     */
    public void setUnSelectContacts(ContactInfo exContactInfo) {
        contactsList.forEach(contactInfoPane -> {
            if (contactInfoPane.getContactInfo() != null) {
                if (!ClientSingleton.getInstance().getUserID(contactInfoPane.getContactInfo()).equals(ClientSingleton.getInstance().getUserID(exContactInfo))) {
                    if (contactInfoPane.isSelected()) {
                        contactInfoPane.makeSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Compares against each phone detail, whose value may be a map holding a "value" entry or any
     * object read through toString. If no phone matches, the extension property is tried, then
     * "ext". prefix must already be lower case, as the search pipeline passes it.
     */
    @SuppressWarnings("unchecked")
    private boolean isExistsPhoneNumber(ContactInfo contactInfo, String prefix) {
        List<ContactInfo.Detail> phones = contactInfo.getPhoneDetails();
        for (ContactInfo.Detail detail : phones) {
            String number;
            if (detail.getValue() instanceof Map) {
                Map<String, String> m = (Map<String, String>) detail.getValue();
                number = m.get("value");
            } else {
                number = detail.getValue().toString();
            }
            if (number == null || number.isEmpty()) {
                continue;
            }
            // Only whitespace and parentheses are removed, so "+1 (555) 123" becomes "+1555123"
            // and matches "555", while hyphens stay and must be typed as stored.
            number = number.replaceAll("\\s+|\\(|\\)", "");
            boolean eqvPhone = number.toLowerCase().contains(prefix);
            if (eqvPhone) {
                return true;
            }
        }
        // "extension" takes priority, and "ext" is read only when it is absent. With neither
        // present, the result is false.
        Optional<String> ext = Optional.ofNullable(
                Optional.ofNullable((String) contactInfo.getProperty("extension"))
                        .orElse((String) contactInfo.getProperty("ext"))
        );

        if (ext.isPresent()) {
            return ext.get().toLowerCase().contains(prefix);
        }
        return false;
    }

    public void setWithButtonSelection(boolean withButtonSelection) {
        this.withButtonSelection = withButtonSelection;
    }

    public boolean isWithButtonSelection() {
        return withButtonSelection;
    }

    /*************************
     * Footer bar
     **********************************************/
    protected HBox getFooter() {
        // Returns null when no buttons were added. The footer is built once and cached, so buttons
        // added after the first call do not appear in it.
        if (buttons.isEmpty()) {
            return null;
        }
        if (footer != null) {
            return footer;
        }
        footer = new HBox();
        HBox.setHgrow(footer, Priority.ALWAYS);
        footer.setMinHeight(HEADER_HEIGHT);
        footer.setMaxHeight(HEADER_HEIGHT);
        // A single button is aligned to the right, and several buttons are centred.
        footer.setAlignment(buttons.size() == 1 ? Pos.BOTTOM_RIGHT : Pos.BOTTOM_CENTER);
        for (MyLabelButton myLabelButton : buttons) {
            HBox.setHgrow(myLabelButton, Priority.ALWAYS);
            footer.getChildren().add(myLabelButton);
            myLabelButton.prefHeightProperty().bind(footer.heightProperty());
        }
        footer.setStyle("-fx-background-color:transparent;");
        return footer;
    }

    /**
     * Buttons must be added before initComponents, whose grid height subtracts a third header
     * strip when any exist, and before the first getFooter.
     */
    protected MyLabelButton addButtonToFooter(String buttonTitle, EventHandler<MouseEvent> event) {
        MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString(buttonTitle), 30, withButtonSelection);
        HBox.setMargin(myLabelButton, new Insets(0, 15, 0, 15));
        myLabelButton.addMouseEventHandler(event);
        buttons.add(myLabelButton);
        return myLabelButton;
    }

    public List<MyLabelButton> getButtons() {
        return buttons;
    }


    public void setWithMouseSelection(boolean withMouseSelection) {
        isWithMouseSelection = withMouseSelection;
    }

    public void setSelectWithArrow(boolean selectWithArrow) {
        isSelectWithArrow = selectWithArrow;
    }

    public boolean isSelectWithArrow() {
        return isSelectWithArrow;
    }

    public void setWithSearchImage(boolean withSearch) {
        isWithSearch = withSearch;
    }

    protected void setSelectedList(List<ContactInfo> list) {
        // Affects only parking rows built by later populateLists calls in transfer mode.
        selectedList = list;
    }

    private void addCover() {
        // Adds a cover only when mainPane is the sole child, so repeated calls do not stack
        // covers.
        if (mainBackgroundPane.getChildren().size() != 1) {
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            Pane pane = new Pane();
            HBox.setHgrow(pane, Priority.ALWAYS);
            VBox.setVgrow(pane, Priority.ALWAYS);
            // The semi-transparent cover consumes clicks and presses so that nothing underneath
            // reacts while the dialog is open.
            pane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                event.consume();
            });
            pane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                event.consume();
            });
            pane.setStyle(" -fx-opacity: 0.7;-fx-background-color:" + ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR) + " ;");
            mainBackgroundPane.getChildren().add(pane);
        });
    }

    private void removeCover() {
        // With mainPane as the sole child there is no cover to remove. Otherwise the last child,
        // the cover, is removed on the FX thread.
        if (mainBackgroundPane.getChildren().size() == 1) {
            return;
        }
        ClientSingleton.getInstance().runLater(() -> {
            //Remove the last element of the pane
            Pane pane = (Pane) mainBackgroundPane.getChildren().remove(mainBackgroundPane.getChildren().size() - 1);
            if (pane != null) {
                pane.prefWidthProperty().unbind();
                pane.prefHeightProperty().unbind();
            }
        });
    }

    protected boolean hideWindow() {
        // Closes any open confirmation first so that no dialog remains open for a hidden popup. It
        // returns true on every call.
        if (myAlert != null) {
            myAlert.close();
            myAlert = null;
        }
        myPopupWindow.hide();
        return true;
    }

    /*************************
     * Initialization of the move
     **********************************************/
    protected void initMotionListener(Node node) {
        // Does nothing when no popup window exists.
        if (myPopupWindow != null) {
            myPopupWindow.initMotionListeners(node);
        }
    }


    private void initSearchObserver() {
        searchObserver = PublishSubject.create();
        disposables = new CompositeDisposable();
        // Only the last prefix after 200 ms without typing is processed, and switchMap handles
        // each prefix as it arrives. populate runs on the FX thread after the first observeOn. An
        // empty prefix reloads the full list. Each handled prefix emits true, and the subscriber
        // then refills the columns.
        disposables.
                add(searchObserver.
                        debounce(200, TimeUnit.MILLISECONDS)
                        .observeOn(JavaFxScheduler.platform())
                        .doOnError(Throwable::printStackTrace)
                        .switchMap(prefix -> {
                            if (prefix.isEmpty()) {
                                populateLists();
                            } else {
                                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                                if (optionalClientConnector.isEmpty()) {
                                    // Without a connector, nothing is emitted, so the grid keeps
                                    // its current contents.
                                    return Observable.empty();
                                }
                                Stream<ContactInfo> stream = (currentContactList != null) ? currentContactList.stream() : optionalClientConnector.get().getContacts().stream();
                                // Excluded contacts are dropped. The rest match when their string
                                // form contains the prefix, case-insensitively, or when a phone or
                                // extension contains it. The mode filters in populate still apply
                                // afterwards.
                                populate(stream.filter(contactInfo -> {
                                    if (!excludeContacts.contains(contactInfo)) {
                                        return contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()) || isExistsPhoneNumber(contactInfo, prefix.toLowerCase());
                                    }
                                    return false;
                                }));
                            }
                            return Observable.just(true);
                        })
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(just -> {
                            if (just) {
                                populateColumns();
                            }
                        }, Throwable::printStackTrace));
    }

    protected void onClose() {
        // Disposing stops the debounced pipeline, and clearing searchObserver makes the next
        // searchContact build a new one.
        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }
        searchObserver = null;
    }


}
