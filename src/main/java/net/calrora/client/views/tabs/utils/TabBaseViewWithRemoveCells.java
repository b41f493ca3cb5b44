/*
 * Adds a multi-select mode to a tab view. The mode shows a header with a select-all radio button
 * and a cancel label, and a footer of action buttons; which buttons appear depends on the current
 * tab and on the type of the group header. The selection is held in two id lists, selectedCells
 * and selectedDates. An integer property mirrors the size of selectedCells, and its listener
 * rebuilds or hides the footer on every change. Footer buttons go through doSelectionAction, which
 * copies the selection and passes the copy to delete, remove-member, import, share or favorite
 * logic. Most of that logic runs on a thread pool, talks to the client connector, and ends with
 * clearerSelection, which resets the UI on the FX thread. isDeletingSessions is true while such an
 * action is in progress.
 */
package net.calrora.client.views.tabs.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButtonWithLabel;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButtonWithLabelAndMenu;
import net.calrora.client.views.contactsgroup.createeditgroup.ContactsGroupCreatorEditor;
import net.calrora.client.views.settings.MyRadioButton;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.CallCellView;
import net.calrora.client.views.tabs.calls.flow.CallDateCellView;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.mainview.model.MainViewModel;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public abstract class TabBaseViewWithRemoveCells<T>  extends TabBaseView<T> implements IRemovebleCellInterface{
    /**
     * The header is sized to BASE_WIDTH + 162, a fixed width of 300 pixels.
     */
    private static final double BASE_WIDTH = 138;

    /**
     * Header and footer are built on first use by initDeleteHeader and initDeleteFooter, then
     * reused across multi-select sessions.
     */
    private HBox deleteHeader;
    private GridPane deleteFooter;

    /**
     * Set to true by doSelectionAction when a non-empty selection is handed to an action. Set back
     * to false at the end of each action path, or when the group-delete dialog is cancelled.
     */
    protected boolean isDeletingSessions = false;
    /**
     * Ids of date rows toggled through selectDateCell or unselectDateCellTitle.
     * onSelectedDateCells keeps duplicates out, and these ids do not count toward
     * selectedForDelete.
     */
    private final List<String> selectedDates = new ArrayList<>();
    /**
     * Ids of selected rows: session ids for call and date rows, user ids for contacts.
     * onSelectedCells keeps duplicates out. Its size is what the footer labels show.
     */
    private final List<String> selectedCells = new ArrayList<>();

    /**
     * Mirrors selectedCells.size(). The constructor's listener calls addDeleteFooter on each
     * change, so setting this property is how the footer gets refreshed. Setting it to its current
     * value fires no change and leaves the footer as it is.
     */
    private final SimpleIntegerProperty selectedForDelete = new SimpleIntegerProperty(0);
    /**
     * Created in initDeleteHeader, so removeDeleteHeader and unselectDateCellTitle need the header
     * to have been built first. doSelectionAction and clearerSelection do not use this field; they
     * read the button back as the header's first child.
     */
    private MyRadioButton myRadioButton;

    protected VBox fx_bvMainBox = new VBox();
    /**
     * When non-null, its type picks the footer layout, and it supplies the group name and member
     * list for group operations. When null, addDeleteFooter treats the view as a plain list such
     * as the calls tab.
     */
    protected ContactInfoHeader groupContactInfoHeader;

    /**
     * Each footer button is created lazily by its getter, so a button that a layout never uses is
     * never built.
     */
    private ImageButtonWithLabel deleteButton;
    private ImageButtonWithLabelAndMenu groupButton;
    private ImageButtonWithLabel favoriteButton;
    private ImageButtonWithLabel shareButton;
    private ImageButtonWithLabel importButton;
    private ImageButtonWithLabel removeButton;

    public TabBaseViewWithRemoveCells(int TabId, INewMessagesNotification iNewMessagesNotification) {
        super(TabId, iNewMessagesNotification);
        // Registering the listener here means every later set on selectedForDelete goes straight
        // to addDeleteFooter with the new count.
        selectedForDelete.addListener((observable, oldValue, newValue) -> addDeleteFooter(newValue.intValue()));
    }
    /**
     * Linear contains check on the date-id list; returns false once clearSelections or
     * clearerSelection has emptied it.
     */
    public boolean isSelectedDateForDelete(String dateSessionId){
        return selectedDates.contains(dateSessionId);
    }
    /**
     * Linear contains check on the row-id list, which holds session ids or contact user ids
     * depending on the tab.
     */
    public boolean isSelectedForDelete(String sessionId){
        return selectedCells.contains(sessionId);
    }
    public void setMultiselectMode(){
       setIsMultiselectMode();
    }
    @Override
    public void setIsMultiselectMode() {
        super.setIsMultiselectMode();
    }
    /**
     * Updates the id list first, then publishes the new size so the footer label matches. For
     * example, selecting a third row moves the count from 2 to 3 and relabels the delete button
     * with the count 3.
     */
    public void selectCallCell(boolean isSelect, String callSessionId) {
        onSelectedCells(isSelect, callSessionId);
        selectedForDelete.set(selectedCells.size());
    }
    @Override
    protected void addDeleteHeader(){
        if (deleteHeader == null){
            initDeleteHeader();
        }
        selectedCells.clear();
        iNewMessagesNotification.setSelectionHeader(deleteHeader);
    }
    @Override
    protected void removeDeleteHeader() {
        ClientSingleton.getInstance().runLater(()->{
            iNewMessagesNotification.setSelectionHeader(null);
            myRadioButton.setSelected(false);
        });
    }
    @Override
    protected void clearSelections(){
        ClientSingleton.getInstance().runLater(()->{
            selectedForDelete.set(0);
            selectedDates.clear();
            selectedCells.clear();

        });
    }
    /**
     * Called with the new selection count. A positive count relabels the buttons, fills the footer
     * only if it is empty, and shows it. A count of 0 hides the footer and clears it. For example,
     * with a CONTACTS header and two rows selected, the grid gets favorite, share, group and
     * delete in columns 1 to 4, and delete is labelled with "(2)".
     */
    private void addDeleteFooter(final int value) {
        if(deleteFooter==null) {
            initDeleteFooter();
        }
        if(value >0 ){
            // Labels are refreshed on every positive count, even though the buttons are only added
            // when the footer is empty.
            getDeleteButton().setLabelString(ClientSingleton.getInstance().getString("delete") + " (" + value + ")");
            // Only the favorites and group layouts contain the remove button, so its label is kept
            // current only for those header types.
            if(groupContactInfoHeader != null && (groupContactInfoHeader.getType() == ContactInfoHeader.FAVORITES_EXT ||
                    groupContactInfoHeader.getType() == ContactInfoHeader.GROUP)){
                getRemoveButton().setLabelString(ClientSingleton.getInstance().getString("group_menu2") + " (" + value + ")");
            }
            // The layout is chosen once per selection session. Because the footer is cleared when
            // the count drops to 0, the next session picks up a header type that has changed in
            // the meantime.
            if(deleteFooter.getChildren().isEmpty()){
                // With no group header on the calls tab, delete is the only action. With no header
                // on any other tab, no branch adds a button, and the footer is shown with no
                // children.
                if(groupContactInfoHeader == null && getCurrentTab() == MainViewModel.TAB_CALLS){
                    setButtonPosition(getDeleteButton(), 1);
                    deleteFooter.getChildren().add(getDeleteButton());
                } else if (groupContactInfoHeader != null) {
                    if(groupContactInfoHeader.getType() == ContactInfoHeader.CONTACTS){
                        setButtonPosition(getFavoriteButton(), 1);
                        setButtonPosition(getShareButton(), 2);
                        // The group button goes through the overload that always uses column 3.
                        // getGroupButton also rebuilds its menu from the current contact lists
                        // each time it is called.
                        setButtonPosition(getGroupButton());
                        setButtonPosition(getDeleteButton(), 4);
                        deleteFooter.getChildren().addAll(getFavoriteButton(),
                                getShareButton(),
                                getGroupButton(),
                                getDeleteButton());
                    }else if(groupContactInfoHeader.getType() == ContactInfoHeader.SERVICES){ //import
                        // A services header offers import only.
                        setButtonPosition(getImportButton(), 1);
                        deleteFooter.getChildren().addAll(getImportButton());
                    }else if(groupContactInfoHeader.getType() == ContactInfoHeader.GROUP){ // group
                        // A group header swaps delete for remove, which takes members out of the
                        // group rather than deleting the contacts.
                        setButtonPosition(getFavoriteButton(), 1);
                        setButtonPosition(getShareButton(), 2);
                        setButtonPosition(getRemoveButton(), 3);
                        deleteFooter.getChildren().addAll(
                                getFavoriteButton(),
                                getShareButton(),
                                getRemoveButton());
                    }else if(groupContactInfoHeader.getType() == ContactInfoHeader.FAVORITES_EXT){
                        // A favorites header offers share and remove; remove clears the favorite
                        // flag in removeGroupMembers.
                        setButtonPosition(getShareButton(), 1);
                        setButtonPosition(getRemoveButton(), 2);
                        deleteFooter.getChildren().addAll(
                                getShareButton(),
                                getRemoveButton());

                    }else{
                        // Any other header type falls back to a single delete button.
                        setButtonPosition(getDeleteButton(), 1);
                        deleteFooter.getChildren().add(getDeleteButton());
                    }
                }
            }
            iNewMessagesNotification.setSelectionFooter(deleteFooter);
        }else{
            // Hiding the footer before clearing it means the rows on screen never show a footer
            // with no buttons.
            iNewMessagesNotification.setSelectionFooter(null);
            deleteFooter.getChildren().clear();
        }
    }
    /**
     * All footer buttons share row 1. Horizontal grow set to ALWAYS spreads them across the
     * footer's width, in column order.
     */
    private void setButtonPosition(final ImageButtonWithLabel button, final int index){
        GridPane.setRowIndex(button, 1);
        GridPane.setColumnIndex(button, index);
        GridPane.setHgrow(button, Priority.ALWAYS);
    }
    /**
     * The menu button has its own overload because it is not an ImageButtonWithLabel. It is fixed
     * to column 3, which is its place in the CONTACTS layout.
     */
    private void setButtonPosition(final ImageButtonWithLabelAndMenu button){
        GridPane.setRowIndex(button, 1);
        GridPane.setColumnIndex(button, 3);
        GridPane.setHgrow(button, Priority.ALWAYS);
    }
    /**
     * Walks the whole data list, not just the visible rows. The date row with this id is toggled
     * in selectedDates, and each call row whose date id matches is toggled in selectedCells.
     * Visible cells are then repainted, and the counter is published once at the end. Off-screen
     * rows change only in the lists.
     */
    public void selectDateCell(final boolean isSelect, String dateSessionId) {
        IntStream.range(0, dataInfoList.size()).forEach(i -> {
            // Only session entries are examined; contact entries are skipped. The date-row branch
            // runs first, so an entry that is a CallDateHandler never reaches the call-row branch.
            if (dataInfoList.get(i) instanceof SessionInfo) {
                if (dataInfoList.get(i) instanceof CallDateHandler) {
                    String callID = ((CallDateHandler) dataInfoList.get(i)).getSessionId();
                    if (Objects.equals(dateSessionId, callID)) {
                        onSelectedDateCells(isSelect, callID);
                    }
                } else if (dataInfoList.get(i) instanceof CallHandler) {
                    CallHandler callHandler = (CallHandler) dataInfoList.get(i);
                    String callID = callHandler.getSessionId();
                    // Call rows are matched by their parent date id, not their own id. Each call
                    // under the date is added or removed using its own session id.
                    if (dateSessionId.equals(callHandler.getDateSessionId()))
                        onSelectedCells(isSelect, callID);
                }
                // We need to update the color of the visible cells only
                virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
                    Cell cell = oCell;
                    if (cell.getNode() instanceof CallCellView) {
                        CallCellView callCell = (CallCellView) cell.getNode();
                        if(dateSessionId.equals(callCell.getDateSessionId())){
                            // setSelectCallCell takes no flag, unlike the date cell's setter on
                            // the other branch, which is passed isSelect.
                            callCell.setSelectCallCell();
                        }
                    }else if(cell.getNode() instanceof CallDateCellView) {
                        CallDateCellView callDateCellView = (CallDateCellView) cell.getNode();
                        if (dateSessionId.equals(callDateCellView.getSessionId())) {
                            callDateCellView.setSelectedDateCell(isSelect);
                        }
                    }
                });
            }
        });
        // The counter is published once after the loop, so the footer is rebuilt once rather than
        // once per row.
        selectedForDelete.set(selectedCells.size());
    }
    /**
     * Removes only the date id from selectedDates. The call rows under that date stay in
     * selectedCells and the counter is not changed. The select-all button is unchecked because not
     * everything is selected any more.
     */
    public void unselectDateCellTitle(String dateSessionId) {
        onSelectedDateCells(false, dateSessionId);
        if ( myRadioButton.isSelected())
            myRadioButton.setSelected( false);
        // Only on-screen date cells with this id are repainted; selectedDates has already been
        // updated above.
        IntStream.range(0, dataInfoList.size()).forEach(i -> virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
            Cell cell = oCell;
            if (cell.getNode() instanceof CallDateCellView) {
                CallDateCellView callDateCellView = (CallDateCellView) cell.getNode();
                if (dateSessionId.equals(callDateCellView.getSessionId()))
                    callDateCellView.setSelectedDateCell(false);
            }
        }));
    }
    /**
     * Builds a 32-pixel-high, 300-pixel-wide row from left to right: the select-all radio button,
     * a stretching label, and a clickable cancel label. The radio button must stay the first
     * child, because doSelectionAction and clearerSelection fetch it by index 0.
     */
    private void initDeleteHeader() {
        deleteHeader = new HBox();
        VBox.setMargin(deleteHeader, new Insets(3, 0, 10, 0));
        deleteHeader.setAlignment(Pos.CENTER_LEFT);
        deleteHeader.setMinHeight(32);
        deleteHeader.setMaxHeight(32);
        deleteHeader.setMinWidth(BASE_WIDTH + 162);
        deleteHeader.setMaxWidth(BASE_WIDTH + 162);
        //checkbox
        myRadioButton = new MyRadioButton();
        HBox.setMargin(myRadioButton, new Insets(0, 18, 0, 8));
        myRadioButton.setRadioRadius(13);
        myRadioButton.setDotRadius(7);
        myRadioButton.setBorderColor("#646a7e");
        myRadioButton.setSelected(false);
        // Select-all toggle. It flips the button, recolors its border, and applies the same flag
        // to every row in the data list, including rows that are off screen. Visible cells are
        // repainted and the counter is published once.
        myRadioButton.setOnMouseClicked(mouseEvent -> {
            final boolean isSelect = !myRadioButton.isSelected();
            myRadioButton.setSelected( isSelect);
            Optional<String> optional = ClientSingleton.getInstance().getStyle(Constants.TAB_CELL_TEXT_FILL);
            // When selected, the border uses a fixed color. Otherwise it uses the theme's cell
            // text color, falling back to a default when the theme defines none.
            String sc = (isSelect)?"#c2c5d2":optional.orElse("#646a7e");
            myRadioButton.setBorderColor(sc);
            IntStream.range(0, dataInfoList.size()).forEach(i -> {
                String id = null;
                if (dataInfoList.get(i) instanceof SessionInfo) {
                    // Here both call rows and date rows are added to selectedCells, so date rows
                    // count toward the total. For example, two dates with three calls each give a
                    // count of 8.
                    if (dataInfoList.get(i) instanceof CallDateHandler ||
                            dataInfoList.get(i) instanceof CallHandler) {
                        id = ((SessionInfo) dataInfoList.get(i)).getSessionId();
                    }
                }else if (dataInfoList.get(i) instanceof ContactInfo){
                    // Contacts are keyed by the user id from ClientSingleton, the same key
                    // deleteCells uses to look contacts up again.
                    id = ClientSingleton.getInstance().getUserID((ContactInfo) dataInfoList.get(i));
                }
                if(id!=null) {
                    onSelectedCells(isSelect, id);
                }
                virtualFlow.getCellIfVisible(i).ifPresent(oCell -> {
                    Cell cell = oCell;
                    if (cell.getNode() instanceof CallCellView) {

                        CallCellView callCell = (CallCellView) cell.getNode();
                        callCell.setSelectCallCell();
                    }else if(cell.getNode() instanceof CallDateCellView) {
                        CallDateCellView callDateCellView = (CallDateCellView) cell.getNode();
                        callDateCellView.setSelectedDateCell(isSelect);
                    }else if(cell.getNode() instanceof ContactCellView){
                        ContactCellView contactCell_view = (ContactCellView) cell.getNode();
                        contactCell_view.setSelectContactCell();
                    }
                });
            });

            selectedForDelete.set(selectedCells.size());
        });
        deleteHeader.getChildren().add(myRadioButton);
        //text
        HBox hBox = new HBox();
        hBox.prefHeightProperty().bind(deleteHeader.minHeightProperty());
        HBox.setHgrow( hBox, Priority.ALWAYS );
        // A second bind on the same property replaces the bind two lines above, so the box follows
        // the header's actual height rather than its minimum height.
        hBox.prefHeightProperty().bind(deleteHeader.heightProperty());
        //text
        Label label = new Label();
        label.prefHeightProperty().bind( deleteHeader.minHeightProperty() );
        hBox.getChildren().add(label);
        HBox.setHgrow( hBox, Priority.ALWAYS );
        label.setText(ClientSingleton.getInstance().getString("call_transfer0"));
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, label);
        deleteHeader.getChildren().add(hBox);
        HBox.setHgrow(label, Priority.ALWAYS);
        //cancel button
        final Label labelCancel = new Label();
        ClientSingleton.getInstance().setMouseCursor(labelCancel);
        labelCancel.prefHeightProperty().bind( deleteHeader.minHeightProperty() );
        labelCancel.setText(ClientSingleton.getInstance().getString("cancel"));
        labelCancel.setTextFill(Color.web(WhiteLabels.getCustomBlueColor()));
        labelCancel.setFont( Font.font(Constants.DEFAULT_FONT_FAMILY, FontWeight.SEMI_BOLD, 12));
        // Empties the row ids before leaving multi-select mode. selectedDates and the counter are
        // not reset here.
        labelCancel.setOnMouseClicked(event -> {
            selectedCells.clear();
            removeMultiSelectionMode();
        });
        HBox.setMargin(labelCancel, new Insets(0, 15, 10, 0));
        deleteHeader.getChildren().add(labelCancel);

    }

    private void initDeleteFooter() {
        // A grid with a one-pixel top border in the theme's subject text color. Its preferred
        // width is bound to the view's width minus 10, so the footer resizes with the tab.
        deleteFooter = new GridPane();
        deleteFooter.setPadding( new Insets(5, 0, 5, 0));
        deleteFooter.setStyle( "-fx-border-width: 1 0 0 0; -fx-border-insets: 1 0 0 0;-fx-border-color:  " +
                ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL) );
        deleteFooter.prefWidthProperty().bind( widthProperty().subtract( 10 ) );

    }

    /**
     * The click only opens a confirmation dialog; deletion starts from that dialog's positive
     * button.
     */
    private ImageButtonWithLabel getDeleteButton(){
        if(deleteButton == null){
            deleteButton = ImageButtonWithLabel.getInstance()
                    .setImagePath("group/contacts/contacts_group_delete.png")
                    .setLabelText( ClientSingleton.getInstance().getString("delete") )
                    .setLabelStyle("-fx-text-fill:#e65d5d;")
                    .addMouseEventHandler(event -> deleteMenu()).build();
        }
        return deleteButton;
    }
    private void deleteMenu() {
        // The message depends only on whether the current tab is the contacts tab. Every other
        // tab, including tabs that show a group header, gets the calls message.
        String title = (getCurrentTab() == MainViewModel.TAB_CONTACT_NA)?
                ClientSingleton.getInstance().getString("chat_clear_all_contacts"):
                ClientSingleton.getInstance().getString("chat_clear_all_calls");
        MyAlert myMessageAlert = new MyAlert();
        myMessageAlert
                .setMessage( title )
                .addPositiveButton( ClientSingleton.getInstance().getString("delete"), mouseEvent -> {
                    // The dialog is hidden before the action starts. Cancel only closes it, so the
                    // selection and the footer stay as they were.
                    myMessageAlert.hide();
                    doSelectionAction(this::deleteCells);
                })
                .addNegativeButton( ClientSingleton.getInstance().getString("cancel"), event1 ->
                        myMessageAlert.close())
                .setAlwaysOnTop( true )
                .buildDialogAndShow();
    }
    /**
     * Reached from removeGroupMembers when every member of the group is selected. Confirming shows
     * a loading pane and runs deleteGroup on the thread pool. Cancelling resets the flag and the
     * selection, because removeGroupMembers leaves both in place for this dialog.
     */
    private void deleteGroupMenu() {
        String title = ClientSingleton.getInstance().getString("chat_delete_group");
        MyAlert myMessageAlert = new MyAlert();
        myMessageAlert
                .setMessage( title )
                .addPositiveButton( ClientSingleton.getInstance().getString("delete"), mouseEvent -> {
                    myMessageAlert.hide();
                    ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_delete_message"));
                    MyThreadPoolManager.getInstance().execute(this::deleteGroup);
                })
                .addNegativeButton( ClientSingleton.getInstance().getString("cancel"), event1 -> {
                        myMessageAlert.close();
                        isDeletingSessions = false;
                        clearerSelection();
                })
                .setAlwaysOnTop( true )
                .buildDialogAndShow();
    }
    private void deleteGroup() {
        // The list id is resolved from the header's string form, which serves as the list name. A
        // failure is printed and the cleanup below still runs.
        ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
            try {
                String groupName = groupContactInfoHeader.toString();
                String groupId = clientConnector.getContactListId( groupName );
                clientConnector.deleteContactList(groupId);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        // Cleanup runs whatever the outcome, both when called from deleteGroupMenu's pool task and
        // from the thread running deleteCells.
        ClientSingleton.getInstance().removeLoadingPane();
        clearerSelection();
        removeMultiSelectionMode();
        setGroupHeader(null);
        isDeletingSessions = false;
    }
    /**
     * Copies selectedCells so the action works on a fixed list while clearerSelection later
     * empties the live one on the FX thread. The radio button's state is passed through as the
     * delete-all flag. An empty selection runs no action and only resets the UI.
     */
    private void doSelectionAction(BiConsumer <Boolean, List<String>> myAction){
        List<String> list = new ArrayList<>(selectedCells);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "doSelectionAction selectedCells.size()=" + list.size());
        final MyRadioButton myRadioButton = (MyRadioButton) deleteHeader.getChildren().get(0);
        final boolean deleteAll = myRadioButton.isSelected();
        if (!list.isEmpty()){
            isDeletingSessions = true;
            myAction.accept(deleteAll, list);
        }else{
            clearerSelection();
        }
    }
    private void clearerSelection(){
        // Everything happens inside runLater, so pool threads can call this method. The steps are:
        // uncheck the radio button, leave multi-select mode, drop the header, empty both lists,
        // then set the counter to 0, which hides the footer through the listener.
        ClientSingleton.getInstance().runLater(()->{
            MyRadioButton myRadioButton = (MyRadioButton) deleteHeader.getChildren().get(0);
            myRadioButton.setSelected( false );
            removeMultiSelectionMode();
            iNewMessagesNotification.setSelectionHeader( null );
            deleteHeader.prefWidthProperty().unbind();
            selectedDates.clear();
            selectedCells.clear();
            selectedForDelete.set(0);

        });
    }
    /**
     * Removes the selected members from the current group or favorites list through
     * doSelectionAction; the contacts themselves are not deleted.
     */
    private ImageButtonWithLabel getRemoveButton(){
        if(removeButton == null){
            removeButton = ImageButtonWithLabel.getInstance()
                    .setImagePath("group/contacts/contacts_group_remove.png")
                    .setLabelText( ClientSingleton.getInstance().getString("group_menu2") )
                    .addMouseEventHandler(event -> doSelectionAction(this::removeGroupMembers)).build();
        }
        return removeButton;
    }
    private ImageButtonWithLabel getImportButton(){
        if(importButton == null){
            importButton = ImageButtonWithLabel.getInstance()
                    .setImagePath("group/contacts/contacts_group_import.png")
                    .setLabelText( ClientSingleton.getInstance().getString("contacts_import") )
                    .addMouseEventHandler(event -> doSelectionAction(this::doImport)).build();
        }
        return importButton;
    }
    /**
     * The delete-all flag is ignored. Each selected id is mapped to a member of the group header
     * and the resulting list is uploaded. The flag reset, selection clearing and loading-pane
     * removal run inside the connector block, after the upload.
     */
    private void doImport(final Boolean aBoolean, final List<String> list) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_import_message"));
        MyThreadPoolManager.getInstance().execute(()-> {
            ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
                clientConnector.uploadContacts(list.stream().map(groupContactInfoHeader::getMemberById).collect(Collectors.toList()), false);
                isDeletingSessions = false;
                clearerSelection();
                ClientSingleton.getInstance().removeLoadingPane();
            });
        });
    }
    /**
     * Rebuilds the menu on every call so it matches the connector's current list names. If lists
     * exist, the menu has a "create group" item followed by one item per list name. Otherwise
     * there is no menu, and pressing the button opens the group creator directly. The cast
     * requires getContactListNames to return a HashSet.
     */
    private ImageButtonWithLabelAndMenu getGroupButton(){
        if (groupButton == null){
            groupButton = ImageButtonWithLabelAndMenu.getInstance()
                    .setImagePath("group/contacts/contacts_group_create.png")
                    .setLabelText(ClientSingleton.getInstance().getString("contacts_group")).build();
        }
        groupButton.clearMenu();
        // Removes any earlier press handler first, so switching between the menu and no-menu cases
        // never leaves both behaviors active.
        groupButton.setOnMousePressed(null);
        ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
            HashSet <String> hashSet = (HashSet<String>) clientConnector.getContactListNames();
            if (hashSet !=null && !hashSet.isEmpty()){
                groupButton.addMenuItem( ClientSingleton.getInstance().getString("group_create_group"), action->{
                    createGroup();
                    groupButton.hideMenu();
                });
                List<String> list = new ArrayList<>(hashSet);
                for(final String title: list){
                    groupButton.addMenuItem( title , action->{
                        // The selection is copied before clearerSelection below empties the live
                        // list. The pool task therefore still sees the ids selected at the moment
                        // of the click.
                        List<String> selected = new ArrayList<>(selectedCells);
                        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_group_message"));
                        MyThreadPoolManager.getInstance().execute(() -> {
                            if (selected != null && !selected.isEmpty()){
                                String groupId = clientConnector.getContactListId( title );
                                // The list's current member ids are fetched, the selected ids are
                                // appended, and the combined list is sent as the list's new
                                // content.
                                List<String> ids = clientConnector.getContactList(title);
                                ids.addAll(selected);
                                try {
                                  clientConnector.updateContactList(groupId, title, ids);
                                  if(groupContactInfoHeader != null){
                                      groupContactInfoHeader.removeMembers(selected);
                                  }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ClientSingleton.getInstance().removeLoadingPane();
                        });
                        // Selection is cleared as soon as the task is queued, without waiting for
                        // the update to finish.
                        clearerSelection();
                        groupButton.hideMenu();
                    });
                }
            } else {
                groupButton.setOnMousePressed(createGroupMouseHandler);
            }
        } );
        return groupButton;
    }
    /**
     * A single stored handler is reused, so each call to getGroupButton installs the same
     * instance.
     */
    private final EventHandler<MouseEvent> createGroupMouseHandler = event -> createGroup();

    public void contactGroupsListChanged(){

    }
    private void createGroup(){
        // The selection is copied before clearerSelection empties it, so the editor starts with
        // the selected members. contactGroupsListChanged is run when the editor closes.
        List<String> selected = new ArrayList<>(selectedCells);
        ContactsGroupCreatorEditor contactsGroupCreatorEditor = new ContactsGroupCreatorEditor();
        contactsGroupCreatorEditor.setGroupMembers(selected);
        contactsGroupCreatorEditor.setOnCloseAction(this::contactGroupsListChanged);
        contactsGroupCreatorEditor.show();
        clearerSelection();
    }

    private ImageButtonWithLabel getShareButton(){
        if(shareButton == null){
            // Routes the selection to doShare, which runs on the calling thread rather than the
            // pool.
            shareButton = ImageButtonWithLabel.getInstance()
                    .setImagePath("group/contacts/contacts_group_share.png")
                    .setLabelText( ClientSingleton.getInstance().getString("message_menu_share") )
                    .addMouseEventHandler(event -> doSelectionAction(this::doShare)).build();
        }
        return shareButton;
    }
    private ImageButtonWithLabel getFavoriteButton(){
        if(favoriteButton == null){
            favoriteButton = ImageButtonWithLabel.getInstance()
                    .setImagePath("group/contacts/contacts_group_favorite.png")
                    .setLabelText( ClientSingleton.getInstance().getString("contacts_favorites") )
                    .addMouseEventHandler(event -> {
                        // Logs the size of the live selection before doSelectionAction takes its
                        // copy.
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "doFavorite " + selectedCells.size());
                        doSelectionAction(this::doFavorite);
                    }).build();
        }
        return favoriteButton;
    }
    /**
     * Adds an id only if it is absent, and remove drops it if present, so the list never holds
     * duplicates. Callers must publish the new size to selectedForDelete themselves.
     */
    private void onSelectedCells(final boolean isSelect, String sessionId){
        if(isSelect){
            if(!selectedCells.contains(sessionId)){
                selectedCells.add(sessionId);
            }
        }else{
            selectedCells.remove(sessionId);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onSelectedCells selectedCells = "+selectedCells.size());
    }
    /**
     * Same no-duplicate rule as onSelectedCells, for date ids. No counter depends on this list.
     */
    private void onSelectedDateCells(final boolean isSelect, String dateSessionId){
        if(isSelect){
            if(!selectedDates.contains(dateSessionId)){
                selectedDates.add(dateSessionId);
            }
        }else{
            selectedDates.remove(dateSessionId);
        }
    }
    public void setGroupHeader(ContactInfoHeader groupContactInfoHeader){
    }
    private boolean isNewContact(ContactInfo contactInfo) {
        return ("".equals(contactInfo.getName()) || contactInfo.getStatus()== 0);
    }
    /**
     * Runs on the thread pool. Each id is fetched from the connector, and ids with no contact are
     * skipped. Contacts with status -1 or an empty name get a name if they lack one, status 4 and
     * the favorite flag, and are saved with setContactInfo. All others are flagged as favorite and
     * saved with updateContactStatus, keeping their current status.
     */
    private void doFavorite( Boolean isAll, List<String> list) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_group_message"));
        MyThreadPoolManager.getInstance().execute(()->{
            ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "doFavorite list = "+list);
                for(final String id : list ){
                    ContactInfo contactInfo = clientConnector.getContact(id);
                    if(contactInfo != null) {
                        try {
                            if (contactInfo.getStatus() == -1 || "".equals(contactInfo.getName())) {
                                if("".equals( contactInfo.getName())){
                                    // An empty name is replaced by the contact's string form
                                    // before saving.
                                    contactInfo.setName(contactInfo.toString());
                                }
                                contactInfo.setStatus( 4 );
                                contactInfo.setFavorite( true );
                                try {
                                    clientConnector.setContactInfo(contactInfo, false);
                                    // Pauses 100 ms after each such save, so five of these
                                    // contacts add at least 500 ms to the task.
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                contactInfo.setFavorite( true );
                                clientConnector.updateContactStatus(contactInfo, contactInfo.getStatus());
                            }
                            // Under a CONTACTS header, each contact that is made a favorite is
                            // also removed from the header's member list.
                            if (groupContactInfoHeader != null && groupContactInfoHeader.getType() == ContactInfoHeader.CONTACTS) {
                                groupContactInfoHeader.removeMember( contactInfo );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A single notification is sent after the whole list is processed, not one per
                // contact.
                ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_STATUS_CHANGED);
            });
            // These lines sit outside the connector block, so they run even when no connector is
            // present.
            isDeletingSessions = false;
            clearerSelection();
            ClientSingleton.getInstance().removeLoadingPane();
        });
    }

    /**
     * Runs on the calling thread. Each id is looked up and missing contacts are skipped. The
     * connector is read with get(), so it must be present. The selection is cleared before the
     * collected list is handed to shareContactList.
     */
    private void doShare(final Boolean isAll, final List<String> list) {
        List<ContactInfo> contactInfoList = new ArrayList<>();
        for(final String id : list) {
            ContactInfo contactInfo = ClientSingleton.getInstance().getClientConnector().get().getContact(id);

            if (contactInfo != null) {
                contactInfoList.add(contactInfo);
            }
        }
        isDeletingSessions = false;
        clearerSelection();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "doShare contactInfoList = "+contactInfoList);
        ClientSingleton.getInstance().shareContactList(contactInfoList);
    }
    /**
     * Runs on the list-update pool. Under a favorites header, each contact is unflagged and one
     * notification follows. Under a group header where every member is selected, the delete dialog
     * is opened on the FX thread instead. Otherwise the group is rewritten without the selected
     * members. For example, a group of 3 with all 3 selected opens the dialog, while 2 of 3
     * selected rewrites the group with the remaining member.
     */
    private void removeGroupMembers( Boolean isAll, List<String> list ){
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_removing_message"));
        UpdateListThreadPoolManager.getInstance().execute(()->{
            // An AtomicBoolean is used because the lambda cannot assign a local variable. It
            // records that the dialog has taken over, so the selection is not cleared below.
            AtomicBoolean returnLabel = new AtomicBoolean( false );
            ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
                if(groupContactInfoHeader != null) {
                    try {
                        if (groupContactInfoHeader.getType() == ContactInfoHeader.FAVORITES_EXT) {
                            for (final String id : list) {
                                ContactInfo contactInfo = clientConnector.getContact(id);
                                if (contactInfo != null) {
                                    try {
                                        contactInfo.setFavorite(false);
                                        clientConnector.updateContactStatus(contactInfo, contactInfo.getStatus());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_STATUS_CHANGED);
                        } else if (groupContactInfoHeader.getType() == ContactInfoHeader.GROUP) {
                            try {
                                if (list.size() == groupContactInfoHeader.getMemberLists().size()) {
                                    ClientSingleton.getInstance().runLater(this::deleteGroupMenu);
                                    returnLabel.set(true);
                                    // This return leaves only the connector lambda. It skips the
                                    // header update and the flag reset, but the loading pane is
                                    // still removed below.
                                    return;
                                } else {
                                    updateAfterRemove(list, clientConnector);
                                }
                            }catch (Exception exception){
                                ClientSingleton.getInstance().removeLoadingPane();
                                exception.printStackTrace();
                            }
                        }
                        // The header's local member list is trimmed to match the change that was
                        // just sent to the connector.
                        groupContactInfoHeader.removeMembers(list);
                        setGroupHeader(groupContactInfoHeader);
                    } catch (Exception ignored){

                    }
                }
                isDeletingSessions = false;
            });
            // The loading pane is removed on every path, including when no connector is present.
            ClientSingleton.getInstance().removeLoadingPane();
             if (!returnLabel.get()){
                 clearerSelection();
             }
        });
    }
    /**
     * Despite its name, isForRemove collects the members that are not in the given list. That list
     * of remaining members becomes the group's new content. For example, with members a, b and c
     * and list [b], the group is updated to [a, c]. The group id is resolved from the header's
     * string form.
     */
    private void updateAfterRemove(List<String> list, ClientConnector clientConnector) throws Exception{
        String groupName = groupContactInfoHeader.toString();
        String groupId = clientConnector.getContactListId( groupName );
        List<String> isForRemove = new ArrayList<>();
        for(final ContactInfo contactInfo: groupContactInfoHeader.getMemberLists()){
            final String id = ClientSingleton.getInstance().getUserID( contactInfo );
            if (!list.contains( id )){
                isForRemove.add( id );
            }
        }
        clientConnector.updateContactList(groupId, groupName, isForRemove);
    }
    /**
     * Runs on the list-update pool. On the calls tab, the delete-all path makes one
     * removeCallHistory call with null; otherwise each session id is removed separately, 50 ms
     * apart. On other tabs, contacts whose canBeDeleted returns true are deleted. If the details
     * pane shows a deleted item, its selection is cleared.
     */
    private void deleteCells(final boolean deleteAll, final List<String> list){
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("call_delete_message"));
        UpdateListThreadPoolManager.getInstance().execute(()-> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    if(getCurrentTab() == MainViewModel.TAB_CALLS) {
                        if(deleteAll){
                            try{
                                clientConnector.removeCallHistory(null);
                                // The delete-all path always clears the details pane's selection,
                                // without checking which item it shows.
                                iNewMessagesNotification.clearSelection();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            for (String sessionId : list) {
                                try {
                                    clientConnector.removeCallHistory(sessionId);
                                    // The details pane's selection is cleared only when the item
                                    // it shows is the session that was just removed.
                                    iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                                        if(Objects.equals(sessionInfoId, sessionId)){
                                            iNewMessagesNotification.clearSelection();
                                        }
                                    });
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }else {
                        // Walks the copied list from last to first; the order affects only the
                        // sequence of delete calls.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            String userId = list.get(i);
                            Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfoByUserId(userId);
                            // Ids that do not resolve to a contact, or whose contact reports it
                            // cannot be deleted, are skipped without any pause.
                            if(!optional.isEmpty() && optional.get().canBeDeleted()) {
                                ContactInfo contactInfo = optional.get();
                                try {
                                    clientConnector.deleteContact(contactInfo);
                                    iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                                        if(Objects.equals(sessionInfoId, userId)){
                                            iNewMessagesNotification.clearSelection();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "deleteCells " + list);

                        if (groupContactInfoHeader != null) {
                            // When every member of the group was selected, the whole group is
                            // deleted. deleteGroup removes the loading pane and clears the
                            // selection itself, so the return skips the shared cleanup below.
                            if (list.size() == groupContactInfoHeader.getMemberLists().size()) {
                                deleteGroup();
                                isDeletingSessions = false;
                                return;
                            }
                            try {
                                // Otherwise the group is rewritten to keep only the unselected
                                // members, as computed by updateAfterRemove.
                                updateAfterRemove(list, clientConnector);
                                setGroupHeader(groupContactInfoHeader);
                            }catch (Exception exception){
                                exception.printStackTrace();
                            }
                        }
                    }
                isDeletingSessions = false;
                // The calls tab waits 1000 ms before the list is reloaded and scrolled to the top.
                // Other tabs skip both the wait and the reload.
                if (getCurrentTab() == MainViewModel.TAB_CALLS) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(getCurrentTab() == MainViewModel.TAB_CALLS) {
                    updateList(SCROLL_TO_TOP);
                }
                // Cleanup shared by every path that reaches this point: selection reset on the FX
                // thread, then removal of the loading pane.
                clearerSelection();
                ClientSingleton.getInstance().removeLoadingPane();
            });
        });
    }
    /**
     * Returns null when no group header is set, which addDeleteFooter reads as a plain list.
     */
    public ContactInfoHeader getGroupContactInfoHeader(){
        return groupContactInfoHeader;
    }
}
