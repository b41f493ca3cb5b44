/*
 * A JavaFX panel for entering a number and seeing matching results, made of a title label, a
 * virtualized result list, a centered number field and a keypad. Each text change goes into a
 * PublishSubject. After a 200 ms debounce the subject looks up past calls and then two groups of
 * contacts off the JavaFX thread, and the combined list is pushed back on the JavaFX thread into
 * dataInfoList, which the VirtualFlow renders through CallCell. When the connector reports more
 * than one trunk, a numbered badge for the saved trunk and a dial-as menu entry send dialing
 * through MakeCallWithTrunk.
 */
package net.calrora.client.views.tabs.numpad.flow;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.keypad.KeyPadPane;
import net.calrora.client.views.keypad.MakeCallWithTrunk;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.CallCellView;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.contacts.flow.ContactCellView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class TabNumpadController extends VBox{


    public static final int MIN_NUMPAD_HEIGHT = 450;
    private final TextFieldWithSearch textFieldWithSearch;
    private final KeyPadPane keyPadPane;
    /**
     * Assigned only when there is more than one trunk, so it stays null in the single-trunk case.
     */
    private MenuItem  dialAsItem ;

    protected VirtualFlow<CallItem,?> virtualFlow;
    protected VirtualizedScrollPane<VirtualFlow<CallItem,?>> scrollPane;
    protected Function<CallItem, Cell<CallItem, Node>> cellFactory;
    /**
     * Backing list of the VirtualFlow; the search pipeline replaces its whole content with setAll
     * on the JavaFX thread, and dispose reads it to find cells to release.
     */
    protected final ObservableList<CallItem> dataInfoList = FXCollections.observableArrayList();
    /**
     * Passed to every cell view, and used by both listeners to open a session when a cell is
     * selected.
     */
    private final INewMessagesNotification iNewMessagesNotification;


    public TabNumpadController(INewMessagesNotification iNewMessagesNotification) {
        this.iNewMessagesNotification = iNewMessagesNotification;
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.prefWidthProperty().bind(widthProperty());

        keyPadPane= new KeyPadPane(false, true);
        keyPadPane.setSize(300);
        Pane vBox = keyPadPane.getPane();

        // Setting the min height equal to the max fixes the keypad pane at 320 px, while the whole
        // panel keeps at least 380 px.
        vBox.setMaxHeight(320);
        setMinHeight(380);
        vBox.setMinHeight(vBox.getMaxHeight());
        vBox.setPadding(new Insets(10,10,0,10));

        textFieldWithSearch = keyPadPane.getTextField();
        textFieldWithSearch.setTextAlignment(Pos.CENTER);
        textFieldWithSearch.setPromptText("enter_number");
        textFieldWithSearch.setTextFontSize(32);
        textFieldWithSearch.setTextWidth(220);
        textFieldWithSearch.setFocusInTextField();
        textFieldWithSearch.setTextPadding();

        MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300d);
        myContextMenu.setMinWidth(150d);
        myContextMenu.setPrefWidth(150d);
        myContextMenu.setMaxWidth(150d);

        // Requires a connector to be present when the panel is built, since Optional.get throws on
        // an empty Optional.
        List<String> trunks = (ClientSingleton.getInstance().getClientConnector().get().getTrunks(null));
        // With a null list or a single trunk there is no badge and no dial-as item, and the keypad
        // keeps its own numpad action.
        if(trunks!=null && trunks.size()>1){
            Optional<String> optionalS = ClientSingleton.getInstance().getStringProperty("keySavedKeyboardTrunk");
            if(optionalS.isPresent() && !optionalS.get().isEmpty()) {
                String trunk = optionalS.get();
                // 1-based position of the saved trunk, 0 when it is no longer available
                AtomicInteger atomicInteger = new AtomicInteger(0);
                // Stores the 1-based position of the saved trunk; for trunks [A, B, C] and saved
                // "B", index 1 gives 2 and the badge shows "2". With duplicate names the last
                // match wins, because later iterations overwrite the value.
                IntStream.range(0,trunks.size()).forEach(number->{
                    if(trunk.equals(trunks.get(number))) atomicInteger.set(number+1);
                });
                // A saved trunk that is no longer listed leaves 0, so the stored property is
                // cleared instead of showing a badge.
                if(atomicInteger.get()!=0) addNumber(atomicInteger.get());
                else ClientSingleton.getInstance().setProperty("keySavedKeyboardTrunk","");
            }
            // Keypad dialing and the dial-as item both go through getMakeCall, so trunk selection
            // applies to either path.
            keyPadPane.setNumpadAction(this::getMakeCall);
            dialAsItem = ClientSingleton.getInstance().getMenuItem("call_menu_dial_as");
            dialAsItem.setOnAction(event -> {
                getMakeCall();
            });
            myContextMenu.getItems().add(dialAsItem);
        }

        MenuItem copyItem = ClientSingleton.getInstance().getMenuItem("context_menu_copy");
        copyItem.setOnAction(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(textFieldWithSearch.getText());
            clipboard.setContent(content);
        });
        myContextMenu.getItems().add(copyItem);

        MenuItem pasteItem = ClientSingleton.getInstance().getMenuItem("context_menu_past");
        pasteItem.setOnAction(event -> keyPadPane.insertFromClipboard(true));
        // Enable states are recomputed each time the menu opens: copy is disabled for an empty
        // field, and paste is disabled when the clipboard holds no string.
        myContextMenu.addEventHandler(Menu.ON_SHOWING, e->{
            copyItem.setDisable(textFieldWithSearch.getText().isEmpty());
            Clipboard clipboard = Clipboard.getSystemClipboard();
            pasteItem.setDisable(clipboard == null || clipboard.getString() == null);
        });
        myContextMenu.getItems().add(pasteItem);
        textFieldWithSearch.setContextMenu(myContextMenu);
        hBox.getChildren().add(textFieldWithSearch);
        // The field row is 20 px taller than the field, which leaves room for the bottom border
        // and padding set below.
        hBox.prefHeightProperty().bind(textFieldWithSearch.heightProperty().add(20));
        textFieldWithSearch.setBackgroundColor("transparent");
        // Starts with the empty-field style (18px) because the field is blank at this point; the
        // listener below switches sizes later.
        textFieldWithSearch.setTextStyle(getTextStyle(true));
        textFieldWithSearch.setStyle("-fx-border-color: transparent transparent grey transparent;");
        textFieldWithSearch.setPadding(new Insets(0,0,10,0));
        getChildren().addAll(hBox,vBox);

        Label fx_lbTitle= new Label();
        VBox.setMargin(fx_lbTitle,new Insets(0,0,0,10));
        fx_lbTitle.setText(ClientSingleton.getInstance().getString("numpad_list_title"));
        fx_lbTitle.prefHeight(30);
        fx_lbTitle.setStyle( "    -fx-text-fill: #969aae;    -fx-font-family: "+Constants.DEFAULT_FONT_FAMILY+"; -fx-font-size:  14"
                + Theme.getFontResolution()+";\n    -fx-line-height: 1.19;");
        // Children are now [title, hBox, vBox]; initListView then inserts the list at index 1, so
        // results sit between the title and the number field.
        getChildren().add(0,fx_lbTitle);
        initListView();
        // Bridges the field's text changes into the search pipeline; it does not replay, so the
        // pipeline must be subscribed before the text source feeds it.
        PublishSubject<String> inputedText = PublishSubject.create();
        // debounce lets only the last value through after 200 ms of quiet, so typing "1", "12",
        // "123" quickly triggers a single lookup for "123".
        inputedText.observeOn(UpdateLists.scheduler).debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(input -> {
                    // Empty input, or an active connected or conference line, yields an empty
                    // list, which clears the results shown.
                    if(!input.isEmpty() && !AudioCaller.hasConnectedOrConferenceLine()){
                        List<CallItem> callItems =new ArrayList<>();
                        List<SessionInfo> calledSessions =ClientSingleton.getInstance().getCalls(input);
                        // User ids of sessions with exactly one party; these contacts are left out
                        // of both contact groups so they are not listed again beside their call.
                        List<String> calledContactIds = calledSessions.stream()
                                .filter(sessionInfo -> sessionInfo.getParties()!=null && sessionInfo.getParties().size()==1)
                                .map(sessionInfo -> ClientSingleton.getInstance().getUserID(sessionInfo.getParties().get(0)))
                                .collect(Collectors.toList());
                        // Result order is calls first, then type-1 contacts, then type-2 contacts,
                        // and CallCell picks each view from that type.
                        callItems.addAll(calledSessions.stream().map(session->new CallItem(session)).
                                collect(Collectors.toList()));
                        callItems.addAll(getContacts(true,input, calledContactIds).stream().map(contactInfo -> new CallItem(contactInfo,1)).
                                collect(Collectors.toList()));
                        callItems.addAll(getContacts(false,input, calledContactIds).stream().map(contactInfo -> new CallItem(contactInfo,2)).
                                collect(Collectors.toList()));
                        return  Observable.just(callItems);
                    }
                    else return Observable.just(new ArrayList<CallItem>());
                }).observeOn(JavaFxScheduler.platform()).doOnError(throwable -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "ERROR1237");
            throwable.printStackTrace();
        }).subscribe(dataInfoList::setAll);
        // valuesOf emits the current text at once and then each change; this runs after the
        // pipeline above is subscribed, so the initial value is not lost.
        JavaFxObservable.valuesOf(textFieldWithSearch.getTextProperty()).subscribe(inputedText);
        // Uses the smaller 18px style while the prompt is visible and 32px once digits are
        // present.
        textFieldWithSearch.getTextProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.isEmpty()) textFieldWithSearch.setTextStyle(getTextStyle(true));
            else textFieldWithSearch.setTextStyle(getTextStyle(false));
        });
        textFieldWithSearch.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Hands the field and addNumber to the shared MakeCallWithTrunk instance so it can read the
     * number and redraw the trunk badge.
     */
    private void getMakeCall() {
        MakeCallWithTrunk.getInstance().setTextFieldWithSearch(textFieldWithSearch).setAddNumber(this::addNumber).makeCall();
    }

    /**
     * Only the font size depends on the flag: 18px for an empty field and 32px otherwise.
     */
    private String getTextStyle(boolean isEmptyTextField){
        return " -fx-control-inner-background: transparent;"+
                "    -fx-font-family:Roboto-Regular;"+
                "    -fx-font-size: "+((isEmptyTextField)?"18":"32")+"px ;"+
                "    -fx-text-fill: #656a7c;" +
                "   -fx-text-box-border: transparent;"+
                "    -fx-padding: 0;"+
                "-fx-background-insets: 0;"+
                "   -fx-background-color: transparent, transparent, transparent, transparent;" +
                "   -fx-prompt-text-fill: #848794;";
    }


    private void initListView() {
        // Cells are built fresh for each item, since CallCell reports itself as not reusable.
        cellFactory = CallCell::new;
        virtualFlow = VirtualFlow.createVertical(dataInfoList, cellFactory);
        // No horizontal scroll bar; the vertical one appears only when the items overflow.
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        AnchorPane anchorPane =new AnchorPane();
        anchorPane.prefWidthProperty().bind(widthProperty());
        // Vgrow ALWAYS gives the list all the spare height, and the four zero anchors make the
        // scroll pane fill its AnchorPane.
        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        anchorPane.getChildren().add(scrollPane);
        AnchorPane.setTopAnchor(scrollPane,0d);
        AnchorPane.setLeftAnchor(scrollPane,0d);
        AnchorPane.setBottomAnchor(scrollPane,0d);
        AnchorPane.setRightAnchor(scrollPane,0d);
        VBox.setMargin(anchorPane, new Insets(0,0,10,0));
        getChildren().add(1,anchorPane);
    }

    /**
     * Adjusts the keypad to the line state: with a connected or conference line the prompt asks
     * for a digit and the dial button mode is turned off.
     */
    public void setNumpadMode() {
        boolean hasActiveLine = AudioCaller.hasConnectedOrConferenceLine();
        String prompt;
        if (hasActiveLine) {
            prompt = "enter_digit";
            final UnaryOperator<TextFormatter.Change> filter = change -> {
                String newText = change.getControlNewText();
                if (newText.matches("-?([1-9][0-9]*)?")) {
                    return change;
                }
                return null;
            };
        } else {
            prompt = "enter_number";
        }
        // The dial button mode is enabled only when no line is active.
        keyPadPane.setDialButtonMode(!hasActiveLine);
        // Clearing the text also feeds the pipeline, so the result list empties after the
        // debounce.
        textFieldWithSearch.setText("");
        textFieldWithSearch.setPromptText(prompt);
        keyPadPane.dispose();
    }

    public boolean isDataListEmpty(){
        return dataInfoList.isEmpty();
    }

    public void setFocus() {
        textFieldWithSearch.setFocusInTextField();
    }

    /**
     * Returns an empty list when no connector is present. Otherwise it keeps distinct contacts of
     * the group picked by the flag (isMemberOfList for true, isListOfContacts for false), drops
     * those whose user id is in calledContactsIds, and last keeps those matching the prefix.
     */
    private  List<ContactInfo>  getContacts(boolean isAutorizedContacts, String prefix, List<String> calledContactsIds){
        ArrayList<ContactInfo> items=new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Stream<ContactInfo> stream = ClientSingleton.getInstance().getContactInfoStream();

            List<ContactInfo> contactsList = stream
                    .distinct().filter(contact -> ((isAutorizedContacts)?ClientSingleton.getInstance().isMemberOfList(contact):
                            ClientSingleton.getInstance().isListOfContacts(contact) ))
                    .filter(contactInfo -> !calledContactsIds.contains(ClientSingleton.getInstance().getUserID(contactInfo)))
                    .collect(Collectors.toList());
            items.addAll(contactsList.stream()
                    .filter(contactInfo -> ClientSingleton.getInstance().isContactInfoInTheList(contactInfo, prefix))
                    .collect(Collectors.toList()));
        });
        return items;
    }


    /**
     * Releases only cells that are currently visible, looked up by index against a snapshot of the
     * list so that changes during disposal do not affect the iteration.
     */
    public void dispose() {
        if(!dataInfoList.isEmpty()) {
            List<CallItem> calls = new ArrayList<>(dataInfoList);
            IntStream.range(0, calls.size()).forEach(i -> virtualFlow.getCellIfVisible(i).ifPresent(cell -> {
                try {
                    // Each cell is disposed in its own try, so one failing cell does not stop the
                    // rest from being released.
                    cell.dispose();
                } catch (Exception ignore) {
                }
            }));
        }
        // Clearing the text also resets the results through the search pipeline.
        if(!textFieldWithSearch.getText().isEmpty()) textFieldWithSearch.setText("");
    }

    /**
     * Draws a 25x25 rounded badge showing the trunk number at the end of the field; clicking it
     * dials through getMakeCall.
     */
    private void addNumber(int number){
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        Label numberLabel = new Label(String.valueOf(number));
        numberLabel.setStyle("-fx-text-fill:white;");
        numberLabel.setAlignment(Pos.CENTER);
        // The label's min width tracks the badge's min width minus 5, which is 20 px once the min
        // width is set to 25 below.
        numberLabel.minWidthProperty().bind(hBox.minWidthProperty().subtract(5));
        hBox.setMinWidth(25d);
        hBox.setMaxWidth(25d);
        hBox.setPrefWidth(25d);
        hBox.setMinHeight(25d);
        hBox.setMaxHeight(25d);
        hBox.setPrefHeight(25d);
        // Without a configured button style the badge keeps no background.
        ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style-> {
            style = "-fx-text-fill:white;-fx-background-color:"+style+";-fx-border-radius: 15 ;-fx-background-radius: 15;";
            hBox.setStyle(style);
        });
        hBox.getChildren().add(numberLabel);
        // Removes the last child when there is more than one, so repeated calls replace the
        // previous badge instead of stacking badges.
        if(textFieldWithSearch.getChildren().size()>1){
            textFieldWithSearch.getChildren().remove(textFieldWithSearch.getChildren().size()-1);
        }
        ClientSingleton.getInstance().setMouseCursor(hBox);
        hBox.setOnMousePressed(event -> getMakeCall());
        textFieldWithSearch.getChildren().add(hBox);
    }


    /**
     * Wraps each CallItem in a call view or a contact view depending on its type; if building the
     * view throws, itemPane stays null and getNode returns null.
     */
    private class CallCell implements Cell<CallItem, Node> {
        private Pane itemPane;
        /**
         * Kept in a field so that dispose can remove the same handler instance it added.
         */
        private final EventHandler<MouseEvent> eventHandler = event ->{
              ClientSingleton.toLog(getClass().getSimpleName(), "Item click");
        };

        public CallCell(CallItem callItem) {
            try {
                if(callItem.isSessionItem()) itemPane = new CallCellView(BaseCell.ITEM_MODE.CALL_ITEM, new CallListener(),
                        new CallHandler((SessionInfo) callItem.getItem()),iNewMessagesNotification);
                else itemPane = new ContactCellView((callItem.isAutorizedContact())?BaseCell.ITEM_MODE.AUTORIZED_CONTACT_ITEM
                        :BaseCell.ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM,new CallContactListener(),(ContactInfo) callItem.getItem(),iNewMessagesNotification);
                itemPane.addEventHandler(MouseEvent.MOUSE_PRESSED,eventHandler);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Pane getNode() {
            return itemPane;
        }

        /**
         * Returning false makes the flow create a new cell for each item instead of reusing one.
         */
        public boolean isReusable() {
            return false;
        }

        /**
         * Nulling itemPane makes a second dispose call do nothing.
         */
        @Override
        public void dispose() {
            if (itemPane != null) {
                itemPane.prefWidthProperty().unbind();
                itemPane.removeEventHandler(MouseEvent.MOUSE_PRESSED,eventHandler);
                ClientSingleton.getInstance().releaseViewResources(itemPane);
                itemPane = null;
            }
        }
    }

    /**
     * Listener for contact cells; only selection acts, opening a session through the notifier, and
     * every other action is a no-op or returns false.
     */
    class CallContactListener implements IContactsTabActions {
        @Override
        public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {
            // not used in this case
        }

        @Override
        public void setSelectedTabCell(BaseCell selectedCell, MouseEvent mouseEvent) {
            iNewMessagesNotification.openSession(selectedCell);
        }
        @Override
        public void hideContextMenu(BaseCell baseCell) {

        }

        @Override
        public boolean isContextMenuShowing() {
            return false;
        }

        @Override
        public void removeCells(ContactInfoHeader contactInfoHeader) {

        }

        @Override
        public void addCells(ContactInfoHeader contactInfoHeader) {

        }

        @Override
        public void setGroupHeader(ContactInfoHeader contactInfoHeader) {

        }

        @Override
        public void removeGroupHeader() {

        }

        @Override
        public void setMultiselectMode() {

        }

        @Override
        public void removeMultiSelectionMode() {

        }

        @Override
        public void selectCallCell(boolean mode, String sessionId) {

        }

        @Override
        public void selectDateCell(boolean mode, String dateSessionId) {

        }

        @Override
        public void unselectDateCellTitle(String dateSessionId) {

        }

        @Override
        public boolean isMultiSelectionMode() {
            return false;
        }

        @Override
        public boolean isSelectedDateForDelete(String sessionId) {
            return false;
        }

        @Override
        public boolean isSelectedForDelete(String sessionId) {
            return false;
        }
    }

    /**
     * Listener for call-history cells, with the same behavior as the contact listener: selection
     * opens a session and everything else does nothing.
     */
    class CallListener implements IRemovebleCellInterface {
        @Override
        public void showContextMenu(BaseCell selectedCell, MouseEvent mouseEvent) {
            // not used in this case
        }

        @Override
        public void setSelectedTabCell(BaseCell selectedCell, MouseEvent mouseEvent) {
            iNewMessagesNotification.openSession(selectedCell);
        }

        @Override
        public void hideContextMenu(BaseCell baseCell) {

        }

        @Override
        public boolean isContextMenuShowing() {
            return false;
        }

        @Override
        public void setMultiselectMode() {

        }

        @Override
        public void removeMultiSelectionMode() {

        }

        @Override
        public void selectCallCell(boolean mode, String sessionId) {

        }

        @Override
        public void selectDateCell(boolean mode, String dateSessionId) {

        }

        @Override
        public void unselectDateCellTitle(String dateSessionId) {

        }

        @Override
        public boolean isMultiSelectionMode() {
            return false;
        }

        @Override
        public boolean isSelectedDateForDelete(String sessionId) {
            return false;
        }

        @Override
        public boolean isSelectedForDelete(String sessionId) {
            return false;
        }
    }

    /**
     * Pairs a SessionInfo or ContactInfo with a type code: 0 for a session, 1 for a contact from
     * the isMemberOfList group, and 2 for one from the isListOfContacts group.
     */
    class CallItem{
        private final Object item;
        private final int IS_SESSION =0;
        private final int IS_AUTORIZED_CONTACT =1;
        private final int IS_NOT_AUTORIZED_CONTACT =2;
        /**
         * Defaults to the session type, so the one-argument constructor always produces a session
         * item.
         */
        private int itemType =0;
        public CallItem(Object item) {
            this.item = item;
        }
        public CallItem(Object item, int type) {
            this.item = item;
            itemType=type;
        }
        public boolean isSessionItem(){
            return itemType ==IS_SESSION;
        }
        public boolean isAutorizedContact(){
            return itemType ==IS_AUTORIZED_CONTACT;
        }
        public boolean isNotAutorizedContact(){
            return itemType ==IS_NOT_AUTORIZED_CONTACT;
        }
        public Object getItem(){
            return item;
        }
    }
}
