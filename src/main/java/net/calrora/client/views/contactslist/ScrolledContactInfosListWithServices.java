/*
 * Builds and drives a JavaFX contact picker that shows contacts in side-by-side columns of a given
 * number of rows, under a header with a search field and, optionally, tabs for users, externals
 * and connector-supplied services. populate fills contactsList with alphabetical section headers
 * and contact panes. populateLists can put park slots and active calls on top in transfer mode,
 * and speed dials in speed dial mode. populateColumns copies the first columnCount × itemOnList
 * panes into the column boxes. Scrolling moves lastVisibleIndex one step at a time, and its
 * listener shifts one pane through every column so the view stays a contiguous window of
 * contactsList. Clicking a park slot or an active line starts a call transfer through the client
 * connector. Sizes, flags, buttons and the list must be set before the header and body are built,
 * because heights, widths and the search field are created from that state.
 */
package net.calrora.client.views.contactslist;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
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
import net.calrora.client.connector.utils.ActiveLineContactInfo;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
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
import smile.cti.client.LineInfo;
import smile.util.RedirectionException;

public class ScrolledContactInfosListWithServices implements IGUIObservable,IScrollBar, ISwitchTab
{
    /**
     * Placed beside the columns only when contactsList already exceeds the visible capacity at
     * build time; its value counts how many single-pane steps the window has moved.
     */
    private MyScrollBar myScrollBar;
    /**
     * Read by scrollItems and the scroll bar handler to tell a drag on the bar apart from wheel or
     * programmatic scrolling.
     */
    private ScrollingState currentScrollingState;
    /**
     * Contacts hidden from the connector-backed list; the search filter and mode predicates test
     * them with List.contains, so by equals.
     */
    private final List<ContactInfo> excludeContacts;
    /**
     * Rows per column; together with columnCount it gives the visible capacity, 10 × 3 = 30 panes
     * by default. The search field listener lowers it while the extra pane is shown.
     */
    private int itemOnList = 10;
    /**
     * Number of column boxes that initComponents builds; changing it afterwards does not add or
     * remove columns.
     */
    private int columnCount = 3;
    public final static int HEADER_HEIGHT = 40;
    private IContactSelected iChildContactSelected;
    private IOnLoad iOnLoad;
    private IHideStage iHideStage;
    private final List<ObservableList<Pane>> columns = new ArrayList<>(columnCount);
    /**
     * The column boxes that actually display panes, filled in order by populateColumns and shifted
     * one pane at a time by scrollItems.
     */
    private final List<VBox> columnsView = new ArrayList<>(columnCount);
    /**
     * Index in contactsList of the pane at the top of the first column.
     */
    private final SimpleIntegerProperty firstVisibleIndex = new SimpleIntegerProperty(0);
    /**
     * Index in contactsList of the pane at the bottom of the last column; scrollUp and scrollDown
     * move it by one, and changeListener reacts to each move.
     */
    private final SimpleIntegerProperty lastVisibleIndex = new SimpleIntegerProperty(0);
    /**
     * Display order of every pane: section header panes, built from a String label with no
     * contact, interleaved with contact panes. Code that walks it skips headers by checking
     * getContactInfo() for null.
     */
    private final List<ContactInfoPane> contactsList = new ArrayList<>();
    protected String title = "contact_share";
    public static final String SHOW_APPROVED_CONTACTS = "showApprovedContacts";
    public static final String SHOW_USERS = "showUsers";
    private final String SHOW_EXTERNALS = "showExternals";
    /**
     * Current tab id: one of the three mode constants or a service id from serviceIdList. populate
     * picks its source and filter from it.
     */
    private String showMode = SHOW_USERS;
    /**
     * When true, getHeaderLine builds the tab row, and the body loses one more header height in
     * initComponents.
     */
    private boolean showSelectLabels = false;
    private boolean isTransferMode = false;
    private boolean isTitleOfTheTopLine = false;
    private final int itemPaneHeight = 32;
    /**
     * Worked out as 32 × 10 + 40 + 80 = 440 pixels by default. bindPane, getHeaderLine and
     * setTitleOnTheTopLine change it later, and every pane bound to it follows.
     */
    private final SimpleIntegerProperty maxPaneHeight = new SimpleIntegerProperty( ( itemPaneHeight * itemOnList) + HEADER_HEIGHT + (HEADER_HEIGHT * 2) );
    /**
     * Starts at zero and grows by each column's width plus 5 in getColumnPane.
     */
    private final SimpleIntegerProperty maxPaneWidth = new SimpleIntegerProperty();
    private VBox headerLine;
    /**
     * Shown under the search field only while the search text is non-empty; each of its children
     * must be a MyLabel, see getHeader.
     */
    private Pane extraPane = null;
    /**
     * Footer buttons; whether the list is empty changes the body height in initComponents and the
     * row adjustment made when the extra pane appears.
     */
    private final List<MyLabelButton> buttons = new ArrayList<>();
    private boolean isWithMouseSelection;
    private boolean isSelectWithArrow;
    private boolean isWithMinusImage;
    private boolean isWithSearch;
    private HBox mainPane;
    private IContactListChanged iContactListChanged;
    private HBox footer;
    private boolean isWithoutUsers = false;
    private boolean isWithServices = false;
    private boolean isSpeedDialMode = false;
    private boolean withButtonSelection = false;
    private MyAlert myAlert;
    private Window owner;
    /**
     * When set, populate uses it in place of the connector's contacts.
     */
    private List<ContactInfo> currentContactList = null;
    /**
     * Contacts to preselect when park slots are listed; an empty list leaves slot selection as
     * built.
     */
    private List<ContactInfo> selectedList = new ArrayList<>();
    private StackPane mainBackgroundPane = null;
    protected MyPopupWindow myPopupWindow;
    /**
     * When set, becomes the only source of contacts: mode predicates, exclusions and the park slot
     * and active call sections are all skipped.
     */
    private Supplier<List<ContactInfo>> listSupplier;
    private final List<TabLabel> tabs = new ArrayList<>();
    /**
     * Filled by addServices; a showMode found here makes populate ask the service for contacts
     * instead of the connector.
     */
    private final ArrayList<String> serviceIdList = new ArrayList<>();
    private PublishSubject<String> searchObserver;
    private CompositeDisposable disposables;
    private EventHandler<KeyEvent> searchTextFieldKeyEvent;
    private LineInfo transferredLineInfo;
    /**
     * Runs scrollItems on the UI thread with the old and new lastVisibleIndex. populateColumns
     * detaches it while resetting the indexes, so the reset does not shift panes.
     */
    private final ChangeListener<Number> changeListener =  (observableValue, oldValue, newValue) -> ClientSingleton.getInstance().runLater(() -> scrollItems(oldValue.intValue(), newValue.intValue()));
    private TextFieldWithSearch textFieldWithSearch;
    /**
     * Holds extraPane while it is shown; getHeaderLine adds it to the header whenever an extra
     * pane exists.
     */
    private final HBox containerPane = new HBox();

    public void setListSupplier(Supplier<List<ContactInfo>> listSupplier)
    {
        this.listSupplier = listSupplier;
    }

    public LineInfo getTransferredLineInfo()
    {
        return transferredLineInfo;
    }

    public void setTransferredLineInfo(LineInfo transferredLineInfo)
    {
        this.transferredLineInfo = transferredLineInfo;
    }

    public void setSearchTextFieldKeyEvent(EventHandler<KeyEvent> searchTextFieldKeyEvent)
    {
        this.searchTextFieldKeyEvent = searchTextFieldKeyEvent;
    }

    public void setWithServices(boolean withServices) {
        isWithServices = withServices;
    }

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

    /**
     * Grows maxPaneHeight by the pane's top and bottom padding plus 15, then ties the pane's min
     * and max height and min width to the shared properties. Each call adds the padding again; for
     * example, padding 10/10 on 440 gives 475.
     */
    public void bindPane(Pane pane)
    {
        setMaxPaneHeight( getMaxPaneHeight() + (int)(pane.getPadding().getTop() + pane.getPadding().getBottom()) + 15 );
        pane.maxHeightProperty().bind( maxPaneHeight);
        pane.minHeightProperty().bind( maxPaneHeight);
        pane.minWidthProperty().bind(maxPaneWidth);
    }

    public void setCurrentContactList(List<ContactInfo> currentContactList) {
        this.currentContactList = currentContactList;
    }

    public int getMaxPaneHeight()
    {
        return maxPaneHeight.get();
    }

    public SimpleIntegerProperty maxPaneHeightProperty()
    {
        return maxPaneHeight;
    }

    public void setMaxPaneHeight(int maxPaneHeight)
    {
        this.maxPaneHeight.set(maxPaneHeight);
    }

    public int getMaxPaneWidth()
    {
        return maxPaneWidth.get();
    }

    public void setMaxPaneWidth(int maxPaneWidth)
    {
        this.maxPaneWidth.set(maxPaneWidth);
    }

    /**
     * getClientConnector() returns an Optional, so get() throws when no connector is present,
     * unlike the ifPresent calls elsewhere. A connector that cannot see users starts the picker in
     * the without-users layout.
     */
    public ScrolledContactInfosListWithServices(List<ContactInfo> excludeContacts)
    {
        this.excludeContacts = excludeContacts;
        if( !ClientSingleton.getInstance().getClientConnector().get().canSeeUsers() )
            isWithoutUsers = true;
    }

    public void setIHideStage(IHideStage iHideStage)
    {
        this.iHideStage = iHideStage;
    }

    public void setIChildContactSelected(IContactSelected iChildContactSelected)
    {
        this.iChildContactSelected = iChildContactSelected;
    }

    /**
     * Returns this so it can be chained; read when panes are built, so set it before populating.
     */
    public ScrolledContactInfosListWithServices setWithMinusImage(boolean withMinusImage)
    {
        isWithMinusImage = withMinusImage;
        return this;
    }

    /**
     * Used by the next populateColumns fill; it does not recompute maxPaneHeight or the heights of
     * columns already built.
     */
    public void setItemOnList(int itemOnList)
    {
        this.itemOnList = itemOnList;
    }

    /**
     * Read by initComponents and getColumnPane to decide how many columns to build and how wide
     * they are, so it must be set before that call.
     */
    public void setColumnCount(int columnCount)
    {
        this.columnCount = columnCount;
    }

    private int getColumnCount()
    {
        return columnCount;
    }

    private boolean isTitleOfTheTopLine() {
        return isTitleOfTheTopLine;
    }

    /**
     * Replaces the height instead of adding to it, dropping earlier growth from bindPane or
     * getHeaderLine; with 10 rows it is 32 × 10 + 40 + 120 = 480.
     */
    public void setTitleOnTheTopLine(boolean titleOfTheTopLine) {
        isTitleOfTheTopLine = titleOfTheTopLine;
        if( isTitleOfTheTopLine)
        {
            setMaxPaneHeight( ( itemPaneHeight * itemOnList) + HEADER_HEIGHT + (HEADER_HEIGHT  * 3) );
        }
    }

    public void setIContactListChanged(IContactListChanged iContactListChanged) {
        this.iContactListChanged = iContactListChanged;
    }

    public void setIOnLoad(IOnLoad iOnLoad) {
        this.iOnLoad = iOnLoad;
    }

    /**
     * The width follows the container less 8 pixels; the pane itself is added to the container
     * only when search text appears.
     */
    public void setExtraPane(Pane extraPane) {
        this.extraPane = extraPane;
        this.extraPane.prefWidthProperty().bind( containerPane.widthProperty().subtract( 8 ) );
        containerPane.setAlignment(Pos.CENTER);
    }

    public void populateList()
    {
        populateLists();
    }

    /**
     * Returns the selected contacts in display order; header panes, which carry no contact, are
     * skipped.
     */
    public List<ContactInfo> getSelectedIds()
    {
        List<ContactInfo> list = new ArrayList<>();
        for(ContactInfoPane contactInfoPane : contactsList)
        {
            if( contactInfoPane.isSelected() )
            {
                ContactInfo contactInfo = contactInfoPane.getContactInfo();
                if( contactInfo == null )
                    continue;
                list.add(contactInfo);
            }
        }
        return list;
    }

    /**
     * This and the other search-field helpers below need getHeaderLine to have run, since
     * getHeader creates textFieldWithSearch.
     */
    public void setTextFieldWithSearchPrompt(String prompt) {
        textFieldWithSearch.setPromptText(prompt);
    }

    public void setTextFieldWithSearchBackground(String color) {
        textFieldWithSearch.setBackgroundColor(color);
    }

    public void setTextFieldPropertyListener(ChangeListener<? super String> changeListener)
    {
        textFieldWithSearch.addListener(changeListener);
    }

    public String getNumber()
    {
        return textFieldWithSearch.getText();
    }

    /**
     * Setting the text fires the search listener, which reloads the full list if the text was
     * non-empty.
     */
    public void clearNumber()
    {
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

    public void setShowOnlyUsers(String mode) {
        this.showMode = mode;
    }

    public void setShowSelectLabels(boolean showSelectLabels) {
        this.showSelectLabels = showSelectLabels;
    }

    public boolean isShowSelectLabels() {
        return showSelectLabels;
    }

    public void addSpeedDialMode()
    {
        isSpeedDialMode = true;
    }

    /**
     * Rebuilds from scratch: populate clears contactsList, then each section below inserts at
     * index 0, so the section added last ends on top. The result, top to bottom, is speed dials,
     * active calls, park slots, then the alphabetical groups.
     */
    protected void populateLists()
    {
        populate();
        /*
         Add park slots and active lines
         */
        if( listSupplier == null)
        {
            // Park slots appear on the externals tab when users are hidden and on the users tab
            // otherwise; active calls appear on every tab in transfer mode.
            if( isTransferMode())
            {
                if( isWithoutUsers)
                {
                    if( showMode.equals(SHOW_EXTERNALS))
                        addParkSlots();
                }
                else
                if( showMode.equals(SHOW_USERS) )
                    addParkSlots();

                addActiveCalls();
            }
        }
        if( isSpeedDialMode)
        {
            addSpeedDial();
        }

    }

    /**
     * The AtomicBoolean records whether any speed dial was added, since the lambda cannot assign a
     * local, so the section header is added only in that case.
     */
    private void addSpeedDial()
    {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            // Duplicates by user id are dropped, then the list is sorted in reverse and each pane
            // is inserted at index 0, which leaves the section in ascending order: C, B, A
            // inserted at the front yields A, B, C.
            ClientSingleton
                    .getInstance()
                    .getContactInfoStream()
                    .filter( ClientSingleton.getInstance().distinctByKey( contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo)))
                    .filter(ContactInfo::isSpeedDial)
                    .sorted(Collections.reverseOrder())
                    .collect(Collectors.toList())
                    .forEach(contactInfo ->
                            {
                                if( !atomicBoolean.get() )
                                    atomicBoolean.set(true);

                                final ContactInfoPane contactInfoPane = getContactInfoPane(contactInfo);
                                if( iChildContactSelected != null )
                                    contactInfoPane.setIContactSelected(iChildContactSelected);
                                contactsList.add(0,contactInfoPane);
                            });
            // The header is inserted after the items so it lands above them.
            if( atomicBoolean.get() )
                contactsList.add(0, getContactInfoPane( ClientSingleton.getInstance().getString("tab_speed_dial") ) );
        });
    }

    /**
     * Lists park slots with the same reverse-sort and front-insert ordering as speed dials,
     * leaving out slots whose state is 8.
     */
    private void addParkSlots()
    {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            ClientSingleton.getInstance().getContactInfoStream()
                    .filter( ClientSingleton.getInstance().distinctByKey( contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo)))
                    .filter(contactInfo -> contactInfo.isSlot() && contactInfo.getState() != 8)
                    .sorted(Collections.reverseOrder())
                    .collect(Collectors.toList())
                    .forEach(contactInfo ->
                            {
                                if( !atomicBoolean.get() )
                                    atomicBoolean.set(true);
                                final ContactInfoPane contactInfoPane = getContactInfoPane(contactInfo);
                                // Preselection applies only when selectedList has entries;
                                // otherwise panes keep the selection they were built with.
                                if( !selectedList.isEmpty() )
                                    contactInfoPane.setSelected( selectedList.contains(contactInfo));

                                // A single click opens the park confirmation; double clicks are
                                // ignored, and no second alert opens while myAlert is still set.
                                contactInfoPane.addEventFilter( mouseEvent -> {
                                    if( mouseEvent.getClickCount() > 1 )
                                        return;

                                    if( myAlert != null )
                                        return ;

                                    ClientSingleton.getInstance().runLater(() -> callAlert(owner, contactInfoPane));
                                });
                                contactsList.add(0,contactInfoPane);
                            });
            if( atomicBoolean.get() )
                contactsList.add(0, getContactInfoPane( ClientSingleton.getInstance().getString("contacts_parking") ) );
        });
    }

    /**
     * Lists the connector's lines as panes the user can click to move transferredLineInfo onto
     * them. Lines in states 0, 18 or 8, the line being transferred, and lines without contacts are
     * left out.
     */
    private void addActiveCalls()
    {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            List<LineInfo> lineInfos = clientConnector.getLines();
            for(LineInfo lineInfo : lineInfos)
            {
                //  hashCode is used as id to avoid compare with equals
                if( lineInfo.getState() == 0
                        || lineInfo.getState() == 18
                        || lineInfo.getState() == 8
                        || (transferredLineInfo !=null && lineInfo.hashCode() == transferredLineInfo.hashCode() ) )
                    continue;
                // An error on one line is logged and the loop moves on, so one bad line does not
                // hide the others.
                try
                {
                    Iterator<ContactInfo> iterator = lineInfo.getContacts().iterator();
                    if( iterator.hasNext())
                    {
                        final ActiveLineContactInfo activeLineContactInfo = new ActiveLineContactInfo(lineInfo);
                        final ContactInfoPane contactInfoPane = getContactInfoPane(activeLineContactInfo);
                        // The line is looked up again by hash code at click time; if AudioCaller
                        // no longer returns it, nothing is transferred. The stage is hidden first
                        // either way.
                        contactInfoPane.addEventFilter(mouseEvent -> {
                            if( mouseEvent.getClickCount() > 1 )
                                return;
                            if( iHideStage != null)
                                iHideStage.hideStage();

                            int hashCode = activeLineContactInfo.getLineInfoHashCode();       //  hashCode is used as id to avoid compare with equals

                            final LineInfo lineInfo1 = AudioCaller.getLineInfo(hashCode);
                            ClientSingleton.toLog("TransferButton",
                                    "ActiveLineContactInfo , hashCode = " + hashCode + " lineInfo = " + lineInfo1
                                    +" transferredLineInfo=" + transferredLineInfo);
                            if( lineInfo1 != null)
                            AudioCaller.transferCallTo(transferredLineInfo, lineInfo1);
                        });
                        contactsList.add(0,contactInfoPane);
                        atomicBoolean.set(true);
                    }
                }
                catch (Exception ex)
                {
                    ClientSingleton.toLog(getClass().getSimpleName(),"Error addActiveCalls : " + ex.getMessage());
                }
            }

        });
        // One header goes above all active-line panes, and only when at least one line was listed.
        if( atomicBoolean.get() )
            contactsList.add(0, getContactInfoPane( ClientSingleton.getInstance().getString("active_calls") ) );

    }

    /**
     * Matches by user id, so contactInfo must not be null; header panes are skipped. Only
     * setSelectedPane is reset, while setSelected, which selectContactInfoPane also sets, is left
     * untouched.
     */
    public void unselectContactInfoPane( ContactInfo contactInfo )
    {
        contactsList.forEach(contactInfoPane -> {
            if( contactInfoPane.getContactInfo() != null
                    && contactInfo.getUserID().equals( contactInfoPane.getContactInfo().getUserID() ) )
            {
                contactInfoPane.setSelectedPane(false);
            }
        } );
    }

    /**
     * Returns true when any pane shares contactInfo's user id; each match gets both setSelected
     * and setSelectedPane set to true.
     */
    public boolean selectContactInfoPane( ContactInfo contactInfo )
    {
        AtomicBoolean selected = new AtomicBoolean(false);
        contactsList.forEach(contactInfoPane -> {
            if( contactInfoPane.getContactInfo() != null
                    && contactInfo.getUserID().equals( contactInfoPane.getContactInfo().getUserID() ) )
            {
                contactInfoPane.setSelected(true);
                contactInfoPane.setSelectedPane(true);
                selected.set(true);
            }
        } );

        return selected.get();
    }

    /**
     * Covers the list, then shows a yes/cancel alert. The popup drops always-on-top while the
     * alert is set on top, so myPopupWindow must be set here.
     */
    private void callAlert( Window owner, ContactInfoPane contactInfoPane )
    {
        addCover();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            myPopupWindow.setAlwaysOnTop(false);
            myAlert = new MyAlert(owner);
            myAlert
                    .setMessage(ClientSingleton.getInstance().getString("park_this_call"))
                    .addPositiveButton(ClientSingleton.getInstance().getString("yes"), mouseEvent -> {
                        if( mouseEvent.getClickCount() > 1 )
                            return;

                        closeAlert();

                        if( iHideStage != null)
                            iHideStage.hideStage();

                        // The transfer runs on the thread pool, off the UI thread; the cover is
                        // then removed on the UI thread whether the transfer succeeded or threw.
                        MyThreadPoolManager.getInstance().execute(() -> {
                            try
                            {
                                // With a line being transferred, the call on that line goes to the
                                // slot's primary number and is removed from the attended-transfer
                                // set. Without one, the connector transfers to the slot contact
                                // directly.
                                if( transferredLineInfo != null )
                                {
                                    ClientSingleton.toLog(getClass().getSimpleName(),
                                            "Transfer to park slot : number = "
                                                    + contactInfoPane.getContactInfo().getPrimaryPhoneNumber()
                                                    + " lineName = "+ transferredLineInfo.getName() );
                                    clientConnector.transferCall(contactInfoPane.getContactInfo().getPrimaryPhoneNumber(), transferredLineInfo.getName());
                                    AudioCaller.removeFromAttendedTransfer(transferredLineInfo);
                                }
                                else
                                    clientConnector.transferCall(contactInfoPane.getContactInfo());

                            }
                            catch ( Exception e)
                            {
                                e.printStackTrace();
                            }
                            ClientSingleton.getInstance().runLater(this::removeCover);
                        });
                    })
                    .addNegativeButton(ClientSingleton.getInstance().getString("cancel"), mouseEvent -> {
                        // Cancel calls makeSelected(false) on the slot pane before closing, so the
                        // slot does not stay marked.
                        contactInfoPane.makeSelected(false);
                        closeAlert();
                        removeCover();
                    })
                    .moveToFront()
                    .setAlwaysOnTop(true)
                    .buildDialogAndShow();
        });
    }

    /**
     * Clearing myAlert lets the park slot click filter open a new alert next time; this must only
     * be called while an alert is open.
     */
    private void closeAlert() {
        myAlert.close();
        myAlert = null;
    }

    private void populate()
    {
        populate("");
    }

    /**
     * Clears contactsList, picks a source (supplier, service or connector), filters it, then
     * groups the result by first character into header and contact panes.
     */
    private void populate(String prefix)
    {
        contactsList.clear();

        List<ContactInfo> contactInfoList = new ArrayList<>();

        if( listSupplier != null)
        {
            contactInfoList = listSupplier.get();
            // Supplier contacts are filtered only by a case-insensitive match on toString;
            // exclusions and mode predicates do not apply to them.
            if( ! contactInfoList.isEmpty() && !prefix.isEmpty() )
                contactInfoList = contactInfoList.stream()
                        .filter( contactInfo -> contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()) )
                        .collect(Collectors.toList());
        }
        else
        {
            if( serviceIdList.contains(showMode) )
            {
                // The service receives the prefix itself; from its answer only entries with a
                // phone number are kept, at most 1000.
                MyPair<Long, List<ContactInfo>> myPair = ClientSingleton.getInstance().getServiceContacts(showMode,prefix);
                if( myPair.getLastException() == null )
                {
                    List<ContactInfo> contactInfosList = myPair.getSecond();
                    contactInfoList.addAll( contactInfosList
                            .stream()
                            .filter(ContactInfo::hasPhoneNumber)
                            .limit(1000)
                            .collect(Collectors.toList())
                    );
                }
                else
                {
                    final Exception exception = myPair.getLastException();
                    // A redirection from the service removes the loading pane and opens the given
                    // location in the browser. The list stays empty in that case and on any other
                    // error.
                    if( exception instanceof RedirectionException)
                    {
                        ClientSingleton.getInstance().removeLoadingPane();
                        ClientSingleton.getInstance().openWebBrowser( ((RedirectionException)exception).getLocation() );
                    }
                }
            }
            else
            {
                ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
                // currentContactList, when set, replaces the connector's own contacts as the
                // source.
                Stream<ContactInfo> stream = currentContactList != null ? currentContactList.stream() : clientConnector.getContacts().stream();
                // A user who cannot see other users only gets entries that isListOfContacts
                // accepts.
                if( !clientConnector.canSeeUsers())
                    stream = stream.filter( contactInfo ->  ClientSingleton.getInstance().isListOfContacts(contactInfo)  );

                if( !prefix.isEmpty() )
                {
                    // The search matches the text form, any phone number or the extension,
                    // ignoring case; excluded contacts never match. For example, prefix "Ann"
                    // becomes "ann" and matches "Joanne".
                    stream = stream.filter(contactInfo -> {
                        if( ! excludeContacts.contains(contactInfo))
                            return contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()) || isExistsPhoneNumber(contactInfo,prefix.toLowerCase()) ;
                        return false;
                    });
                }

                Predicate<ContactInfo> predicate;

                // Approved mode keeps status 4 and above. Users mode keeps users and phones.
                // Externals keeps non-users and non-phones, with rules that depend on working
                // lines and transfer mode.
                if( showMode.equals(SHOW_APPROVED_CONTACTS))
                {
                    predicate = contactInfo -> contactInfo.getStatus() >= 4 && ! excludeContacts.contains(contactInfo);
                }
                else
                {
                    if( showMode.equals(SHOW_USERS) )
                    {
                        predicate = contactInfo -> ( contactInfo.isUser()
                                || contactInfo.isPhone() )
                                && !excludeContacts.contains(contactInfo);
                    }
                    else
                    if (showMode.equals(SHOW_EXTERNALS))
                    {
                        // While any line is working, externals also admit speed dials that are not
                        // emergency numbers, even without a phone number.
                        if( AudioCaller.getWorkingLinesCount() != 0 )
                        {
                            predicate = contactInfo -> contactInfo.getStatus() >= 4
                                    && ( contactInfo.hasPhoneNumber()
                                    ||  (contactInfo.isSpeedDial() && ! contactInfo.isEmergencyNumber()))
                                    && ! contactInfo.isUser()
                                    && ! contactInfo.isPhone();
                        }
                        else
                        {
                            // The cap applies before filtering, so it bounds how many source
                            // contacts are examined, not how many end up shown.
                            stream = stream.limit(1000);
                            if( isTransferMode )
                            predicate = contactInfo -> !contactInfo.isUser()
                                    && ! contactInfo.isPhone()
                                    && contactInfo.hasPhoneNumber()
                                    && !contactInfo.isFeature()
                                    && ! excludeContacts.contains(contactInfo)
                                    && contactInfo.getStatus() != 3;
                            else
                                predicate = contactInfo -> contactInfo.getStatus() >= 4
                                    && !contactInfo.isUser()
                                    && ! contactInfo.isPhone()
                                    && !excludeContacts.contains(contactInfo);
                        }

                    }
                    else
                    {
                        // Any other showMode that is not in serviceIdList lands here: the first
                        // 1000 source entries, with users dropped when users are hidden, and
                        // excluded contacts dropped otherwise.
                        stream = stream.limit(1000);
                        predicate = contactInfo -> {
                            if( isWithoutUsers)
                            {
                                return ! contactInfo.isUser();
                            }
                            else
                                return ! excludeContacts.contains(contactInfo);
                        };
                        ClientSingleton.toLog(getClass().getSimpleName(),"Populate start services = " + serviceIdList.size());
                    }
                }


                // Shared filters drop equal duplicates, entries with neither name nor text,
                // features, status 3, and, in speed dial mode, speed dials, which get their own
                // section. After natural sorting, a null user id is keyed as an empty string for
                // distinctByKey.
                contactInfoList = stream
                        .distinct()
                        .filter(contactInfo -> !((contactInfo.getName() == null || contactInfo.getName().isEmpty())
                                &&
                                (contactInfo.toString() == null || contactInfo.toString().isEmpty())))
                        .filter(contactInfo -> !contactInfo.isFeature() &&
                                contactInfo.getStatus() != 3 &&
                                ( !isSpeedDialMode || ! contactInfo.isSpeedDial() ) )
                        .filter(predicate)
                        .sorted()
                        .filter(ClientSingleton.getInstance().distinctByKey( contactInfo ->
                                ClientSingleton.getInstance().getUserID(contactInfo) == null ? "" : ClientSingleton.getInstance().getUserID(contactInfo) ))
                        .collect(Collectors.toList());
            }

        }
        // Groups by the first character of toString into a TreeMap, so headers follow
        // case-sensitive String order: "Zoe" under "Z" comes before "adam" under "a". Each group
        // is preceded by a header pane labelled with that character.
        Function<ContactInfo, String> classifier = u -> u.toString().substring(0,1);
        Supplier<TreeMap<String, List<ContactInfo>>> mapFactory =  ()  -> new TreeMap<>(Comparator.naturalOrder());
        Collector<ContactInfo, ?, List<ContactInfo>> downStream= Collectors.toList();
        Collector<ContactInfo, ?, TreeMap<String, List<ContactInfo>>> collector = Collectors.groupingBy(classifier, mapFactory, downStream);
        TreeMap<String, List<ContactInfo>> map = contactInfoList.stream().collect(collector);

        map.forEach((key, value) -> {
            contactsList.add(getContactInfoPane(key));
            for (ContactInfo contactInfo : value)
            {
                ContactInfoPane contactInfoPane = getContactInfoPane(contactInfo);
                contactsList.add(contactInfoPane);
                if( iChildContactSelected != null )
                    contactInfoPane.setIContactSelected(iChildContactSelected);
            }
        });

        if( iOnLoad != null )
            iOnLoad.listUpdated();

    }

    /**
     * Shifts the visible window by one pane; newValue is the new lastVisibleIndex. Going down,
     * each column loses its top pane and appends the one taken from the column to its right, and
     * the last column receives contactsList[newValue]. For 3 columns showing 0..29 and a new index
     * of 30, the columns become 1..10, 11..20 and 21..30.
     */
    protected void scrollItems(int oldValue, int newValue)
    {
        if( contactsList.isEmpty() )
            return;
        // A drag on the scrollbar already set its value, so the value is synced back only for
        // wheel or programmatic scrolling. The value is the new last index plus one minus the
        // visible capacity: for 3 columns of 10 and a new index of 35 it becomes 6.
        if( getCurrentScrollState() != ScrollingState.SCROLLBAR_SCROLLING)
        {
            myScrollBar.setValue(newValue + 1 - (columnCount *itemOnList));
        }

        List<ContactInfoPane> items = new ArrayList<>();
        if( oldValue < newValue )
        {
            firstVisibleIndex.set( firstVisibleIndex.get() + 1);
            ContactInfoPane cip = contactsList.get(newValue);
            for( VBox vBox : columnsView)
            {

                ContactInfoPane contactInfoPane = (ContactInfoPane)vBox.getChildren().remove(0);

                items.add(contactInfoPane);
            }
            items.add(cip);
            for( int idx = 0; idx < columnsView.size() ; idx++)
            {
                VBox vBox = columnsView.get(idx);
                vBox.getChildren().add(items.get(idx+1));
            }

        }
        else
        if( oldValue > newValue )
        {
            // Going up mirrors that: each column loses its bottom pane, the first column gets
            // contactsList[firstVisibleIndex] on top, and each other column gets the bottom pane
            // of the column to its left.
            firstVisibleIndex.set( firstVisibleIndex.get() - 1);
            // The clamp keeps the index inside contactsList before it is read.
            if( firstVisibleIndex.get() >= contactsList.size() )
                firstVisibleIndex.set(contactsList.size()-1);
            ContactInfoPane cip = contactsList.get(firstVisibleIndex.get());
            for( VBox vBox : columnsView)
            {
                // Remove last items
                items.add((ContactInfoPane)vBox.getChildren().remove( vBox.getChildren().size()-1));
            }
            items.add(0,cip);
            for( int idx = 0; idx < columnsView.size() ; idx++)
            {
                VBox vBox = columnsView.get(idx);
                cip = items.get(idx);
                // The contains check keeps a pane from being added twice to the same column.
                if( !vBox.getChildren().contains( cip ))
                    vBox.getChildren().add(0,cip);
            }

        }
    }

    /**
     * An empty prefix restores the full layout, including the transfer and speed dial sections; a
     * non-empty one builds only the filtered alphabetical list. The columns are refilled either
     * way.
     */
    protected void searchContact(String prefix)
    {
        if( prefix.isEmpty() )
        {
            populateLists();
        }
        else
            populate(prefix);
        populateColumns();
    }

    public List<ContactInfoPane> getContactsList() {
        return contactsList;
    }

    /**
     * Builds the columns and body, places the scroll bar when contactsList already exceeds
     * capacity, fills the columns, and registers for contact state updates. Populate first and set
     * buttons and header flags before calling, since all of them feed the size computed here.
     */
    protected StackPane initComponents()
    {
        mainBackgroundPane = new StackPane();
        myScrollBar = new MyScrollBar(this);
        currentScrollingState = ScrollingState.NOT_SCROLLING;
        mainPane = new HBox();
        VBox.setMargin(mainPane,new Insets(10,10,15,10));
        for( int idx = 0; idx <  columnCount ; idx++)
        {
            columns.add(FXCollections.observableArrayList());
            VBox vBox = getColumnPane();
            columnsView.add(vBox);
            vBox.minHeightProperty().bind( mainPane.heightProperty());
            mainPane.getChildren().add(vBox);
            // Wheel scrolling marks the state so scrollItems also moves the scroll bar, then steps
            // one pane per event; a negative delta scrolls down.
            vBox.addEventFilter(ScrollEvent.SCROLL, event -> {
                currentScrollingState = ScrollingState.FLING_SCROLLING;
                if( event.getDeltaY() < 0 )
                {
                    scrollDown();
                }
                else
                {
                    scrollUp();
                }
                currentScrollingState = ScrollingState.NOT_SCROLLING;

            });
        }

        // Body height is maxPaneHeight less two header rows, three with footer buttons, and one
        // more with the tab row. For example, 440 with no buttons and no tab row gives 360.
        int height = getMaxPaneHeight() - HEADER_HEIGHT * ( buttons.isEmpty() ? 2 : 3 ) - ( isShowSelectLabels() ? HEADER_HEIGHT : 0 );

        // The scroll bar joins the layout only here; populateColumns later only toggles its
        // visibility.
        if( contactsList.size() > (itemOnList*columnCount) )
        {
            mainPane.getChildren().add(myScrollBar);
            myScrollBar.setMinHeight( height );
        }
        else
            mainPane.setMinHeight( height );

        mainBackgroundPane.getChildren().add(mainPane);

        mainPane.prefHeightProperty().bind( maxPaneHeight );
        mainPane.prefWidthProperty().bind( maxPaneWidth);
        mainBackgroundPane.prefHeightProperty().bind( maxPaneHeight );
        mainBackgroundPane.minWidthProperty().bind( maxPaneWidth );
        mainBackgroundPane.maxWidthProperty().bind( maxPaneWidth );

        populateColumns();
        initObservable();
        return mainBackgroundPane;
    }

    public StackPane getMainPane()
    {
        return mainBackgroundPane;
    }

    public Pane getHeaderLine(EventHandler<MouseEvent> event) {
        return getHeaderLine(event,null);
    }

    /**
     * Builds the header from an optional title row, the search row and the extra pane container.
     * With select labels it also adds a tab row for users, externals and services, and grows
     * maxPaneHeight by one header height.
     */
    public Pane getHeaderLine( EventHandler<MouseEvent> event , EventHandler<MouseEvent> backEvent )
    {
        Pane pane = null;
        headerLine = new VBox();
        HBox.setMargin(headerLine, new Insets(0,0,0,5) );
        if( isShowSelectLabels() )
        {
            headerLine.setAlignment(Pos.CENTER);
            HBox.setMargin(headerLine, new Insets(0,0,10,5) );
            final ScrollPane scrollPane = new ScrollPane();
            HBox.setHgrow(scrollPane, Priority.ALWAYS);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE,scrollPane,"transparent");
            HBox labels = new HBox();
            labels.setMinHeight(HEADER_HEIGHT);
            labels.setMaxHeight(HEADER_HEIGHT);
            labels.setAlignment(Pos.CENTER_LEFT);
            HBox tabLabels = new HBox();
            scrollPane.setContent(tabLabels);
            tabLabels.setMinHeight(HEADER_HEIGHT);
            tabLabels.setMaxHeight(HEADER_HEIGHT);
            tabLabels.setAlignment(Pos.CENTER_LEFT);
            TabLabel show =  TabLabel.getInstance()
                    .setTitle("call_transfer0_")
                    .setTabId("show")
                    .setTabWithRightBorder(false)
                    .setTabLabelMarginRight(5)
                    .build();
            show.setSelected(true);
            show.setMaxWidth(70);
            show.setTextAlignment(Pos.CENTER_LEFT);

            labels.getChildren().addAll( show, scrollPane);
            // Tabs receive this object, which implements ISwitchTab; their ids are what switchTab
            // and switchLabelView compare against showMode.
            TabLabel showNotUsers = TabLabel.getInstance(this)
                    .setTitle("call_transfer2")
                    .setTabId(SHOW_EXTERNALS)
                    .build();

            // When users are hidden, only the externals tab is shown and it is marked selected
            // directly; it is not put in tabs, so switchLabelView never changes it.
            if( isWithoutUsers )
            {
                showNotUsers.setSelected(true);
                tabLabels.getChildren().add(showNotUsers);
            }
            else
            {
                TabLabel showUsers = TabLabel.getInstance(this)
                        .setTitle("call_transfer1")
                        .setTabId(SHOW_USERS)
                        .build();
                showUsers.setSelected(true);
                tabLabels.getChildren().addAll(showUsers,showNotUsers);

                tabs.add(showUsers);
                tabs.add(showNotUsers);
            }

            if( isWithServices )
                addServices(tabLabels);

            // Marks the tab whose id equals showMode; with the default SHOW_USERS the users tab is
            // selected.
            switchLabelView();
            if( isTitleOfTheTopLine())
                headerLine.getChildren().add( getExtraHeader(event,backEvent) );

            headerLine.getChildren().add( getHeader(event) );

            headerLine.getChildren().addAll(labels);
            if( extraPane != null )
                headerLine.getChildren().add(containerPane);

            pane = headerLine;
            setMaxPaneHeight( getMaxPaneHeight() + HEADER_HEIGHT );

            // With one column, each column is resized to the pane width less 5 whenever the tab
            // row's preferred width changes; the binding just below triggers that.
            labels.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
                if( getColumnCount() == 1)
                {
                    for( VBox column : columnsView)
                    {
                        column.setMinWidth( getMaxPaneWidth() - 5 );
                        column.setMaxWidth( getMaxPaneWidth() - 5);
                        column.setPrefWidth( getMaxPaneWidth() - 5);
                    }
                }
            });
            labels.prefWidthProperty().bind(headerLine.widthProperty());
        }
        else
        {
            if( isTitleOfTheTopLine())
                headerLine.getChildren().add( getExtraHeader(event,backEvent) );

            // Without tabs the header reserves one row, or two when a title row sits on top.
            headerLine.setMinHeight( HEADER_HEIGHT * ( isTitleOfTheTopLine ? 2 : 1 ));
            headerLine.getChildren().add( getHeader(event) );
            if( extraPane != null )
                headerLine.getChildren().add(containerPane);
            pane = headerLine;
        }

        return pane;
    }

    /**
     * Each service map supplies a display name and an id. Ids accumulate in serviceIdList, so
     * calling this again lists each service twice.
     */
    private void addServices(HBox tabLabels)
    {
        List services = ClientSingleton.getInstance().getClientConnector().get().getServices();
        if( services != null && ! services.isEmpty() )
        {
            for( int i =0; i < services.size(); i++ )
            {
                HashMap<String,String> map = (HashMap<String,String>)services.get(i);
                String title = map.get("name");
                String serviceId = map.get("serviceid");
                serviceIdList.add(serviceId);
                TabLabel service =  TabLabel.getInstance(this)
                        .setTitle(title)
                        .setTabId(serviceId)
                        .build();
                tabLabels.getChildren().add(service);
                tabs.add(service);
            }

        }
    }

    /**
     * Selecting the current tab does nothing. Otherwise the list reloads directly when the search
     * box is empty, or through clearing the text, whose listener calls searchContact("");
     * listeners are notified afterwards in both cases.
     */
    @Override
    public void switchTab(String id)
    {
        if( showMode.equals(id))
            return;
        showMode = id;
        switchLabelView();
        setShowOnlyUsers(showMode);
        if( textFieldWithSearch.getText().isEmpty() )
            searchContact("");
        else
            textFieldWithSearch.setText("");
        if( iContactListChanged != null )
            iContactListChanged.contactListChanged();

    }

    /**
     * Only tabs stored in tabs are updated.
     */
    private void switchLabelView()
    {
        for(TabLabel tabLabel : tabs)
        {
            tabLabel.setSelected(showMode.equals(tabLabel.getId()));
        }
    }

    /**
     * Title row, with a close button on the right when event is given and a back button placed
     * first when backEvent is given.
     */
    public HBox getExtraHeader( EventHandler<MouseEvent> event , EventHandler<MouseEvent> backEvent)
    {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS );
        hBox.setMinHeight( HEADER_HEIGHT);
        hBox.setMaxHeight( HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER_LEFT);
        if( event != null )
            hBox.getChildren().addAll(getTitleBox(), getCloseButton(event) );
        else
            hBox.getChildren().add(getTitleBox());

        if( backEvent != null )
            hBox.getChildren().add(0,getBackButton(backEvent));

        return hBox;
    }

    /**
     * Builds the search row; textFieldWithSearch is created here, so every method that touches it
     * needs this to have run.
     */
    private HBox getHeader( EventHandler<MouseEvent> event )
    {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS );
        HBox.setMargin(hBox, new Insets(0,0,0,5) );
        hBox.setMinHeight( HEADER_HEIGHT );
        hBox.setMaxHeight( HEADER_HEIGHT );
        hBox.setAlignment(Pos.CENTER_LEFT);
        if( event != null && ! isTitleOfTheTopLine() )
            hBox.getChildren().add(getTitleBox());

        textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setPromptText("contact_search_prompt");
        textFieldWithSearch.setBackgroundColor( ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR) );
        textFieldWithSearch.setTextFontColor( ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));

        if( searchTextFieldKeyEvent != null )
            textFieldWithSearch.addEventHandler(KeyEvent.KEY_PRESSED, searchTextFieldKeyEvent);

        if( isWithSearch )
            textFieldWithSearch.setWithSearch(true);

        HBox.setHgrow(textFieldWithSearch,Priority.ALWAYS);
        // Multi-column layouts give the field a fixed text width of 290; a single column lets it
        // follow the row width less 10.
        if( getColumnCount() > 1)
        {
            textFieldWithSearch.setTextWidth(290);
        }
        else
        {
            textFieldWithSearch.prefWidthProperty().bind( hBox.widthProperty().subtract(10) );
        }

        hBox.getChildren().add(textFieldWithSearch);

        if( extraPane != null)
        {
            // Every child of extraPane is cast to MyLabel; the one with id "text" mirrors the
            // search text.
            for(Node pane : extraPane.getChildren() )
            {
                MyLabel myLabel = (MyLabel)pane;
                if( "text".equals(myLabel.getId()) )
                    textFieldWithSearch.addListener( (observable, oldValue, newValue) -> myLabel.setText(newValue));
            }
        }

        // Each text change reloads the list; a change from empty to empty is ignored.
        textFieldWithSearch.addListener( (observable, oldValue, newValue) -> {
            if( oldValue.isEmpty() && newValue.isEmpty() ) return;

            if( extraPane != null)
            {
                // Showing the extra pane moves its max height plus 15 from the body to the header
                // and drops one row per column, or two with footer buttons; hiding it reverses
                // that. For example, 10 rows without buttons become 9 while text is present.
                int height = (int)extraPane.getMaxHeight() + 15;

                if( ! newValue.isEmpty() )
                {
                    if( ! containerPane.getChildren().contains(extraPane) )
                    {
                        containerPane.getChildren().add(extraPane);
                        headerLine.setMinHeight( headerLine.getMinHeight() + height );
                        mainPane.setMinHeight(  mainPane.getMinHeight() - height );
                        itemOnList = ( buttons.isEmpty() ? itemOnList -1 : itemOnList - 2 );
                        setItemOnList(itemOnList);
                    }
                }
                else
                {
                    if( containerPane.getChildren().contains(extraPane) )
                    {
                        containerPane.getChildren().remove(extraPane);
                        mainPane.setMinHeight(  mainPane.getMinHeight() + height );
                        headerLine.setMinHeight( headerLine.getMinHeight() - height );
                        itemOnList = ( buttons.isEmpty() ? itemOnList + 1 : itemOnList + 2 );
                        setItemOnList(itemOnList);

                    }

                }

            }
            searchContact(newValue);
            if( iContactListChanged != null )
            {
                // The list-changed callback runs 100 ms later through TimerExecutor, not inside
                // the text listener.
                TimerExecutor.getInstance().setMyAction(() -> iContactListChanged.contactListChanged()).startWithDelay(100);
            }
        });

        HBox.setHgrow(textFieldWithSearch, Priority.ALWAYS );
        HBox.setMargin(textFieldWithSearch,new Insets(0,0,0,5));
        // When the close button is not on this row, the field's minimum width follows the row's.
        if( event != null && ! isTitleOfTheTopLine() )
            hBox.getChildren().add(getCloseButton(event));
        else
            textFieldWithSearch.minWidthProperty().bind(hBox.minWidthProperty() );

        return hBox;
    }

    /**
     * The label text is looked up through getString with the title key, which defaults to
     * "contact_share".
     */
    private HBox getTitleBox()
    {
        HBox hBox = new HBox();

        Label label = new Label();

        hBox.getChildren().add(label);
        hBox.setAlignment(Pos.CENTER_LEFT);
        label.setText( ClientSingleton.getInstance().getString(title));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL,label);

        HBox.setHgrow(label,Priority.ALWAYS);
        HBox.setMargin(label,new Insets(0,0,0,10));

        return hBox;
    }

    /**
     * Wraps a 20 × 20 close button, right aligned, that runs the given handler and asks for focus.
     */
    private HBox getCloseButton(EventHandler<MouseEvent> event)
    {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(hBox, Priority.ALWAYS );
        CloseImageButton closeImageButton = new CloseImageButton(true);
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.setSize(20,20);
        closeImageButton.addMouseEventHandler(event);
        hBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();
        return hBox;
    }

    private HBox getBackButton( EventHandler<MouseEvent> event) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_RIGHT);
        ImageButton backImageButton = new ImageButton();
        backImageButton.setImagePath("other/ic_login_arrow_back.png");
        backImageButton.setSize(20,20);
        backImageButton.addMouseEventHandler(event);
        hBox.getChildren().add(backImageButton);
        backImageButton.requestFocus();
        return hBox;
    }

    /**
     * Fills the columns in order, itemOnList panes each, stopping when contactsList runs out, then
     * resets the window to start at 0. The scroll bar max is the number of panes beyond the first
     * screen: 45 panes in 3 columns of 10 give a max of 15.
     */
    private void populateColumns()
    {
        int visibleIndex = 0;

        for(VBox vBox : columnsView)
        {
            vBox.getChildren().clear();
            for( int index = 0; index < itemOnList && contactsList.size()-1 >= visibleIndex; index++ )
            {
                ContactInfoPane contactInfoPane = contactsList.get(visibleIndex);
                visibleIndex++;
                vBox.getChildren().add(contactInfoPane);
            }
        }

        // Detaching the listener keeps the index reset from triggering scrollItems on panes just
        // placed.
        lastVisibleIndex.removeListener( changeListener);
        firstVisibleIndex.set(0);
        lastVisibleIndex.setValue(visibleIndex-1);
        lastVisibleIndex.addListener( changeListener);

        if( contactsList.size() > (itemOnList*columnCount) )
        {
            if( ! myScrollBar.isVisible() )
                myScrollBar.setVisible(true);
            myScrollBar.setValue(0);
            myScrollBar.setMax( contactsList.size() - visibleIndex );
            // A drag steps the window one pane per value change, down when the value grows and up
            // when it shrinks; other states are ignored because wheel scrolling has already moved
            // the window.
            myScrollBar.setOnValueChangedAction((observableValue, oldValue, newValue) -> {
                if( getCurrentScrollState() == ScrollingState.SCROLLBAR_SCROLLING )
                {
                    if( (oldValue.intValue() - newValue.intValue() )  < 0 )
                    {
                        scrollDown();
                    }
                    else
                    if ( (oldValue.intValue() - newValue.intValue() )  > 0 )
                    {
                        scrollUp();
                    }
                }
            });
        }
        else
        if( myScrollBar.isVisible() )
            myScrollBar.setVisible(false);
    }

    /**
     * Blocked at the top of the list; lowers lastVisibleIndex, whose listener then shifts the
     * columns.
     */
    private void scrollUp()
    {
        if( firstVisibleIndex.get() - 1 >= 0 )
        {
            lastVisibleIndex.set( lastVisibleIndex.get() - 1);
        }
    }

    /**
     * Stops once the last pane of contactsList is already visible.
     */
    private void scrollDown()
    {
        if( ( lastVisibleIndex.get() + 1 )  < contactsList.size())
        {
            lastVisibleIndex.set(lastVisibleIndex.get() + 1);
        }
    }

    /**
     * Columns are 250 wide when alone or 165 beside others, with height for itemOnList rows. Each
     * call widens maxPaneWidth: three columns add 3 × 170 = 510.
     */
    private VBox getColumnPane( )
    {
        VBox vBox = new VBox();
        int COLUMN_WIDTH = columnCount == 1 ? 250 : 165;
        vBox.setPadding(new Insets(0,3,0,3));
        vBox.setMinWidth(COLUMN_WIDTH);
        vBox.setMaxWidth(COLUMN_WIDTH);
        vBox.setPrefWidth(COLUMN_WIDTH);
        vBox.setMinHeight(itemOnList *itemPaneHeight);
        vBox.setMaxHeight(itemOnList *itemPaneHeight);
        vBox.setPrefHeight(itemOnList *itemPaneHeight);
        setMaxPaneWidth( getMaxPaneWidth() + ( COLUMN_WIDTH + 5 ) );
        return vBox;
    }

    /**
     * Stores the state shared with scrollItems and the bar handler; MyScrollBar received this
     * object as its IScrollBar.
     */
    @Override
    public void changeScrollState(ScrollingState scrollingState)
    {
        currentScrollingState = scrollingState;
    }

    @Override
    public ScrollingState getCurrentScrollState()
    {
        return currentScrollingState;
    }

    /**
     * Builds a pane from either a String, for section headers, or a contact. Every pane gets the
     * item height and the selection flags current at build time.
     */
    private ContactInfoPane getContactInfoPane( Object label )
    {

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
     * Subscribes to contact state changes; initComponents calls this.
     */
    private void initObservable()
    {
        String[] actions = new String[] {
                IntentConstants.CONTACT_STATE_CHANGED
        };
        ClientSingleton.getInstance().addObserver(this,actions);
    }

    /**
     * Finds panes whose id equals the changed contact's user id and refreshes their state on the
     * UI thread; a message without a contact is ignored.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data)
    {
        if ( action.equals(IntentConstants.CONTACT_STATE_CHANGED) )
        {
            final ContactInfo contactInfo = (ContactInfo)data.get("contactInfo");
            if( contactInfo == null )
                return;
            for (ContactInfoPane pane : contactsList)
            {
                if (pane.getId() != null && pane.getId().equals(ClientSingleton.getInstance().getUserID(contactInfo)))
                {
                    ClientSingleton.getInstance().runLater(() -> {
                        pane.setState();
                    });
                }
            }
        }
    }

    /**
     * Deselects every selected contact pane except those sharing exContactInfo's user id; header
     * panes are skipped.
     */
    public void setUnSelectContacts(ContactInfo exContactInfo)
    {
        contactsList.forEach( contactInfoPane -> {
            if( contactInfoPane.getContactInfo() != null
                    && ! ClientSingleton.getInstance().getUserID(contactInfoPane.getContactInfo()).equals(ClientSingleton.getInstance().getUserID(exContactInfo))
                    && contactInfoPane.isSelected())
                contactInfoPane.makeSelected(false);
        } );

    }

    /**
     * Checks each phone detail, taking the "value" entry when the detail is a map, with whitespace
     * and parentheses removed: "(03) 555 1234" becomes "035551234", so prefix "5551" matches. The
     * "extension" property, or "ext" when it is absent, is checked last. The prefix is expected in
     * lowercase.
     */
    private boolean isExistsPhoneNumber(ContactInfo contactInfo, String prefix)
    {
        List<ContactInfo.Detail> phones = contactInfo.getPhoneDetails();

        for( ContactInfo.Detail detail : phones)
        {
            String number;
            if( detail.getValue() instanceof Map )
            {
                Map m = (Map)detail.getValue();
                number = (String) m.get("value");
            }
            else
            {
                number = detail.getValue().toString();
            }

            if ( number != null )
            {
                if(number.isEmpty() )
                    continue;
                number = number.replaceAll("\\s+|\\(|\\)","");

                boolean eqvPhone = number.toLowerCase().contains(prefix);
                if (eqvPhone)
                    return true;
            }
        }

        Optional<String> ext = Optional.ofNullable(Optional.ofNullable(
                (String)contactInfo.getProperty("extension") ).orElse( (String)contactInfo.getProperty("ext") ));

        if( ext.isPresent() )
            return ext.get().toLowerCase().contains(prefix);

        return false;
    }

    public void setWithButtonSelection(boolean withButtonSelection) {
        this.withButtonSelection = withButtonSelection;
    }

    public boolean isWithButtonSelection() {
        return withButtonSelection;
    }

    /**
     * Returns null when there are no buttons. Otherwise it is built once and returned as is
     * afterwards, so buttons added later are not shown. A single button sits bottom right, and
     * several are centred.
     */
    protected HBox getFooter()
    {
        if( buttons.isEmpty() )
            return null;

        if( footer != null)
            return footer;

        footer = new HBox();
        HBox.setHgrow(footer,Priority.ALWAYS);
        footer.setMinHeight(HEADER_HEIGHT);
        footer.setMaxHeight(HEADER_HEIGHT);
        footer.setAlignment( buttons.size() == 1 ? Pos.BOTTOM_RIGHT  : Pos.BOTTOM_CENTER );

        for( MyLabelButton myLabelButton : buttons)
        {
            HBox.setHgrow(myLabelButton,Priority.ALWAYS);
            footer.getChildren().add(myLabelButton);
            myLabelButton.prefHeightProperty().bind( footer.heightProperty() );

        }

        footer.setStyle("-fx-background-color:transparent;");

        return footer;

    }

    /**
     * Buttons must be added before initComponents and getFooter, since both read the list; the
     * title is a string key passed through getString.
     */
    protected MyLabelButton addButtonToFooter(String buttonTitle, EventHandler<MouseEvent> event )
    {
        final MyLabelButton myLabelButton = new MyLabelButton( ClientSingleton.getInstance().getString(buttonTitle),30, withButtonSelection);
        HBox.setMargin(myLabelButton,new Insets(0,15,0,15));
        myLabelButton.addMouseEventHandler(event);
        buttons.add(myLabelButton);
        return myLabelButton;
    }

    public List<MyLabelButton> getButtons()
    {
        return buttons;
    }

    public void setWithMouseSelection(boolean withMouseSelection)
    {
        isWithMouseSelection = withMouseSelection;
    }

    public void setSelectWithArrow(boolean selectWithArrow)
    {
        isSelectWithArrow = selectWithArrow;
    }

    public boolean isSelectWithArrow() {
        return isSelectWithArrow;
    }

    public void setWithSearchImage(boolean withSearch)
    {
        isWithSearch = withSearch;
    }

    /**
     * Read by addParkSlots to preselect slots, which it tests with contains.
     */
    protected void setSelectedList( List<ContactInfo> list)
    {
        selectedList = list;
    }

    /**
     * Adds a cover only when the body holds just mainPane, so at most one cover exists; the cover
     * consumes clicks and presses over the list.
     */
    private void addCover()
    {
        if( mainBackgroundPane.getChildren().size() != 1 )
            return ;

        Pane pane = new Pane();
        HBox.setHgrow(pane,Priority.ALWAYS );
        VBox.setVgrow(pane,Priority.ALWAYS);
        pane.addEventHandler( MouseEvent.MOUSE_CLICKED, mouseEvent -> {
            mouseEvent.consume();
        });
        pane.addEventHandler( MouseEvent.MOUSE_PRESSED, mouseEvent -> {
            mouseEvent.consume();
        });

        pane.setStyle(" -fx-opacity: 0.7;-fx-background-color:" + ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR) +" ;");

        mainBackgroundPane.getChildren().add(pane);
    }

    /**
     * Removes the topmost child, the cover, and only when one is present.
     */
    private void removeCover()
    {
        if( mainBackgroundPane.getChildren().size() == 1 )
            return;

        Pane pane = (Pane) mainBackgroundPane.getChildren().remove(mainBackgroundPane.getChildren().size()-1);
        if( pane != null )
        {
            pane.prefWidthProperty().unbind();
            pane.prefHeightProperty().unbind();
        }

    }

    /**
     * Closes an open park alert before hiding the popup; myPopupWindow must be set. Always returns
     * true.
     */
    protected boolean hideWindow()
    {
        if( myAlert != null)
        {
            myAlert.close();
            myAlert = null;
        }

        myPopupWindow.hide();
        return true;
    }

    protected void initMotionListener(Node node)
    {
        if( myPopupWindow != null)
            myPopupWindow.initMotionListeners(node);
    }

    /**
     * Rebuilds contactsList when the named service is the open tab; the columns are not refilled
     * here.
     */
    public void updateTransferView(String serviceId) {
        if( showMode.equals( serviceId) && serviceIdList.contains(showMode) )
            populate();
    }

    /**
     * Each prefix is handled once 200 ms pass with no newer one. It rebuilds the list and columns,
     * and the columns are filled again on the JavaFX thread; switchMap keeps only the latest
     * prefix's result.
     */
    private void initSearchObserver() {
        searchObserver = PublishSubject.create();
        disposables =  new CompositeDisposable();
        disposables.add(
                searchObserver
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .doOnError(Throwable::printStackTrace)
                        .switchMap(prefix-> {
                            if( prefix.isEmpty() )
                            {
                                populateLists();
                            }
                            else
                                populate(prefix);
                            populateColumns();
                            return Observable.just(true);
                        })
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(aBoolean -> {
                                    if( aBoolean)
                                    {
                                        populateColumns();
                                    }
                                },
                                Throwable::printStackTrace)

        );
    }

    /**
     * Disposes the search subscription and drops the subject.
     */
    protected void onClose()
    {
        if( disposables != null)
        {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }
        searchObserver = null;
    }

    /**
     * Returns any selected pane from contactsList.
     */
    public Optional<ContactInfoPane> getSelectedContactInfoPane()
    {
        return contactsList.stream().filter( ContactInfoPane::isSelected).findAny();
    }
}
