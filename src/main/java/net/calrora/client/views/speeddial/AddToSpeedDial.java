/*
 * A popup for saving a speed-dial entry. The user either picks a contact from the inherited
 * searchable list or clicks the "new number" row to type a name and number. When a picked contact
 * has exactly one phone number, it is saved at once. When it has several, the view is replaced by
 * a radio-button list of its numbers. The manual form and the radio list share one confirm
 * handler, which tells them apart by whether the two edit fields are set. Saving hides the popup,
 * shows a loading pane, calls the connector on a pool thread and then broadcasts CONTACT_ADDED
 * with the new contact.
 */
package net.calrora.client.views.speeddial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.contactslist.IHideStage;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.profiles.contactpane.IContactSelected;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.settings.MyRadioButton;

import smile.cti.client.ContactInfo;

public class AddToSpeedDial extends ScrolledContactInfosList implements IContactSelected, IHideStage {
    /**
     * Passed to every header this class builds, so the header's close action closes the whole
     * popup through hide().
     */
    private final EventHandler<MouseEvent> onCloseEvent = event -> hide();
    private final EventHandler<MouseEvent> onBackEvent = event -> {
        editDataPaneVName = null;
        editDataPaneVNumber = null;
        contactName = null;
        buildList();
    };

    /**
     * Радио-кнопки для активации номера телефона или названия контакта
     */
    private final List<MyRadioButton> myRadioButtons = new ArrayList<>();
    /**
     * Редактируемое поле - название контакта при добавлении номера вручную
     */
    private EditDataPaneV editDataPaneVName;
    /**
     * Редактируемое поле - номер телефона при добавлении его вручную
     */
    private EditDataPaneV editDataPaneVNumber;
    /**
     * Поле с названием выбранного контакта
     */
    private MyLabel contactName;
    /**
     * Handles confirmation in both sub-views. The manual form is detected by both edit fields
     * being non-null; only buildCustomNumber assigns them. In that case, if the typed number
     * matches a valid known contact, that contact's display name replaces the typed name. For
     * example, typed name "Office" with a number that belongs to a contact shown as "Ann" is saved
     * as "Ann". Nothing happens when no client connector is present.
     */
    private final EventHandler<MouseEvent> onConfirmEvent = event -> {
        ClientSingleton.toLog(getClass().getSimpleName(), "myRadioButtons=" + myRadioButtons);
        if (editDataPaneVName != null && editDataPaneVNumber != null)
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String number = editDataPaneVNumber.getText();
                ContactInfo contactInfo = clientConnector.findContactByPhoneNumber(number);
                setSpeedDialContact(contactInfo != null && contactInfo.isValid() ? contactInfo.toString() : editDataPaneVName.getText(), editDataPaneVNumber.getText());
            });
        else if (!myRadioButtons.isEmpty()) {
            // An AtomicReference lets the lambda below record the chosen id. If several buttons
            // were selected, the last one in list order wins. An empty result means nothing is
            // selected, and then nothing is saved.
            AtomicReference<String> atomicReference = new AtomicReference<>("");
            myRadioButtons.forEach(myRadioButton -> {
                if (myRadioButton.isSelected())
                    atomicReference.set(myRadioButton.getId());
            });
            ClientSingleton.toLog(getClass().getSimpleName(), "atomicReference=" + atomicReference);
            // Each radio button's id is the phone number set in getNumberHBox, so the value passed
            // here is the number itself.
            if (!atomicReference.get().isEmpty())
                setSpeedDialContact(contactName.getText(), atomicReference.get());
        }
    };
    private boolean singleTouchSelection = false;
    private ICallPanesVisibility iCallPanesVisibility;
    /**
     * The single BorderPane shared by every view. Each build method replaces its top, center and
     * bottom instead of creating a new window.
     */
    private final BorderPane rootPane;

    /**
     * Окошко где отображается список контактов
     */
    private MyPopupWindow myPopupWindow;
    /**
     * 1. false - при показе всплывающего списка создаётся новое окно
     * 2. true - при показе всплывающего списка вставляет список в открытое на главном окне
     * всплывающее меню
     */
    private final boolean isAddToOpenedPopupList;

    /**
     * Kept as a field so buildList can unbind the previous header's width binding before replacing
     * it.
     */
    private Pane header;
    /**
     * Same reason as header. buildPhoneNumbers and buildCustomNumber use a local variable of the
     * same name and do not touch this field.
     */
    private StackPane mainBox;

    /**
     * Configures the inherited list first, then creates rootPane, then builds the list into it.
     * buildList binds to rootPane, so rootPane must exist before that call.
     */
    public AddToSpeedDial() {
        super(new ArrayList<>());
        super.setIChildContactSelected(this);
        super.setIHideStage(this);

        isAddToOpenedPopupList = true;
        singleTouchSelection = true;
        setShowSelectLabels(true);
        // Shows 11 rows when the connector reports SIP trunks for SMS, otherwise 10. The Optional
        // is unwrapped with get(), so a client connector must already be present when this popup
        // is created.
        setItemOnList(!ClientSingleton.getInstance().getClientConnector().get().getSIPTrunksForSMS().isEmpty() ? 11 : 10);
        addSpeedDialMode();
        setShowSelectLabels(true);
        setTitle("speed_dial_name_header");
        setColumnCount(1);
        setTitleOnTheTopLine(true);
        setWithMouseSelection(true);
        setSelectWithArrow(true);
        setWithSearchImage(true);
        rootPane = getRootPane();
        setExtraPane(getExtraPane());
        buildList();
        // Displaying is deferred to the UI thread through runLater. myPopupWindow stays null until
        // onShow runs.
        show();
    }

    /**
     * Rebuilds the contact-list view inside rootPane. Old width bindings are released before the
     * header and center are replaced, so discarded nodes are no longer bound to rootPane.
     */
    private void buildList() {
        populateLists();

        if (header != null)
            header.prefWidthProperty().unbind();
        header = getHeaderLine(onCloseEvent);
        header.prefWidthProperty().bind(rootPane.widthProperty());

        if (mainBox != null)
            mainBox.prefWidthProperty().unbind();
        mainBox = initComponents();
        mainBox.prefWidthProperty().bind(rootPane.widthProperty());

        super.bindPane(rootPane);

        rootPane.setTop(header);
        rootPane.setCenter(mainBox);

        HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
        }

        // The search field doubles as the number input that getExtraPane later reads through
        // getNumber().
        setTextFieldWithSearchPrompt("speed_dial_number");
    }

    /**
     * Replaces the list with a radio-button choice between the given contact's internal extension
     * and its phone numbers. Confirming saves the selected one under the contact's display name.
     */
    private void buildPhoneNumbers(ContactInfo contactInfo) {

        header = getExtraHeader(onCloseEvent, null);
        header.prefWidthProperty().bind(rootPane.widthProperty());

        HBox mainBox = new HBox();
        VBox editVBox = new VBox();
        editVBox.setAlignment(Pos.TOP_LEFT);
        editVBox.setPadding(new Insets(0, 0, 0, 20));
        mainBox.getChildren().add(editVBox);
        editVBox.prefWidthProperty().bind(mainBox.widthProperty().subtract(10));

        MyLabel myLabelName = new MyLabel();
        myLabelName.setPadding(new Insets(0, 0, 0, 5));
        myLabelName.setText("profile_name");
        myLabelName.setLabelFontColor("#646a7e");
        myLabelName.setLabelFontSize(12);

        MyLabel myContactInfoName = new MyLabel();
        myContactInfoName.setPadding(new Insets(0, 0, 0, 5));
        myContactInfoName.setText(contactInfo.toString());
        myContactInfoName.setLabelFontColor("#252b40");
        myContactInfoName.setLabelFontSize(16);

        // Stored in the field because the confirm handler reads its text as the name to save.
        contactName = new MyLabel();
        contactName.setPadding(new Insets(0, 0, 0, 5));
        contactName.setText(contactInfo.toString());
        contactName.setLabelFontColor("#646a7e");
        contactName.setLabelFontSize(12);

        MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(15, 0, 0, 0));
        myLabelNumber.setPadding(new Insets(0, 0, 0, 5));
        myLabelNumber.setText("speed_dial_phone_numbers");
        myLabelNumber.setLabelFontColor("#646a7e");
        myLabelNumber.setLabelFontSize(12);

        editVBox.getChildren().addAll(myLabelName, contactName, myLabelNumber);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStylesheets().add("extracss/myscrollpane2.css");
        scrollPane.applyCss();
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox details = new VBox();
        scrollPane.setContent(details);

        details.prefWidthProperty().bind(scrollPane.widthProperty().subtract(5));

        // Cleared before rows are added. This makes the first new button the selected default
        // (size == 1 in getNumberHBox) and keeps buttons from an earlier contact out of the
        // confirm handler.
        myRadioButtons.clear();

        // Reads the "extension" property and falls back to "ext". If neither is set, no
        // internal-number row is shown. Both values are cast to String, so a property of another
        // type would throw ClassCastException.
        Optional<String> ext = Optional.ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));

        // Added before the phone details, so when an extension exists it is the default selection.
        ext.ifPresent(s -> {
            HBox hBox = getNumberHBox(s, ClientSingleton.getInstance().getString("speed_dial_internal_number"));
            hBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
            details.getChildren().add(hBox);
        });

        // Adds one row per phone detail. The detail's value becomes the radio id and its label
        // becomes the caption.
        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            HBox hBox = getNumberHBox(detail.getValue().toString(), detail.getLabel());
            hBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
            details.getChildren().add(hBox);
        }

        editVBox.getChildren().add(scrollPane);

        mainBox.prefWidthProperty().bind(rootPane.widthProperty());
        VBox.setVgrow(mainBox, Priority.ALWAYS);
        MyLabelButton myLabelButton = addButtonToFooter("alert_dialog_title3", onConfirmEvent);
        myLabelButton.setButtonWidth(-1);
        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
            VBox.setMargin(footer, new Insets(0, 0, 20, 0));
            // When a footer is shown, 40 is taken off the maximum height, which matches the
            // footer's 20 bottom margin plus its own space.
            setMaxPaneHeight(getMaxPaneHeight() - 40);
        }
        super.bindPane(rootPane);
    }

    /**
     * <pre>
     * Создание контейнера для радио-кнопки и номера телефона
     * </pre>
     *
     * @param contactType - номер телефона (он же идентификатор радио-кнопки)
     * @param number      - описание номера телефона
     * @return {@link HBox} - контейнер с одной радио-кнопкой, описанием номера
     * и номером телефона
     */
    private HBox getNumberHBox(String contactType, String number) {
        // Despite their names, contactType holds the number and is used as both the radio id and
        // the large text, while number holds the caption.
        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color: white;-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS +
                ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-insets: " +
                "4 4 4 4; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");
        hBox.setPadding(new Insets(10, 0, 10, 0));

        HBox radioButtonHBox = new HBox();
        HBox.setMargin(radioButtonHBox, new Insets(0, 15, 0, 15));
        hBox.prefHeightProperty().bind(hBox.heightProperty());
        MyRadioButton myRadioButton = new MyRadioButton();
        myRadioButtons.add(myRadioButton);
        // Only the first button added since the last clear starts selected.
        myRadioButton.setSelected(myRadioButtons.size() == 1);
        radioButtonHBox.setAlignment(Pos.CENTER);
        radioButtonHBox.getChildren().add(myRadioButton);
        // Acts as a manual toggle group: clicking deselects every button in the shared list and
        // then selects this one, so at most one stays selected.
        myRadioButton.setOnMouseClicked(event -> {
            myRadioButtons.forEach(radioButton -> radioButton.setSelected(false));
            myRadioButton.setSelected(true);
        });
        myRadioButton.setId(contactType);

        VBox vBox = new VBox();

        MyLabel myLabelName = new MyLabel();
        VBox.setMargin(myLabelName, new Insets(9, 0, 0, 0));
        myLabelName.setText(number);
        myLabelName.setLabelFontColor("#646a7e");
        myLabelName.setLabelFontSize(11);

        MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(0, 0, 9, 0));
        myLabelNumber.setText(contactType);
        myLabelNumber.setLabelFontColor("#252b40");
        myLabelNumber.setLabelFontSize(14);

        vBox.getChildren().addAll(myLabelName, myLabelNumber);
        hBox.getChildren().addAll(radioButtonHBox, vBox);
        return hBox;
    }

    /**
     * Replaces the view with editable name and number fields, and prefills the number with the
     * text the user had typed into the search field.
     */
    private void buildCustomNumber(String number) {

        header = getExtraHeader(onCloseEvent, null);
        header.prefWidthProperty().bind(rootPane.widthProperty());

        HBox mainBox = new HBox();
        VBox editVBox = new VBox();
        editVBox.setAlignment(Pos.CENTER_LEFT);
        editVBox.setPadding(new Insets(0, 0, 0, 20));
        mainBox.getChildren().add(editVBox);
        editVBox.prefWidthProperty().bind(mainBox.widthProperty().subtract(50));

        MyLabel myLabelName = new MyLabel();
        myLabelName.setPadding(new Insets(0, 0, 0, 5));
        myLabelName.setText("profile_name");
        myLabelName.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL));
        myLabelName.setLabelFontSize(12);

        // Assigning both edit fields switches the confirm handler to manual-entry mode.
        editDataPaneVName = new EditDataPaneV();
        editDataPaneVName.setUnderlineColor("#dce0ec");
        editDataPaneVName.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_name"));
        editDataPaneVName.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        editDataPaneVName.setLabelFontSize(16);
        editDataPaneVName.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        // зарисовываем поле для ввода номера телефона//
        MyLabel myLabelNumber = new MyLabel();
        VBox.setMargin(myLabelNumber, new Insets(15, 0, 0, 0));
        myLabelNumber.setPadding(new Insets(0, 0, 0, 5));
        myLabelNumber.setText("speed_dial_phone_number");
        myLabelNumber.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL));
        myLabelNumber.setLabelFontSize(12);

        editDataPaneVNumber = new EditDataPaneV();
        editDataPaneVNumber.setUnderlineColor("#dce0ec");
        editDataPaneVNumber.setPromptToEditField("speed_dial_name");
        editDataPaneVNumber.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        editDataPaneVNumber.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        editDataPaneVNumber.setPromptToEditField(ClientSingleton.getInstance().getString("speed_dial_number"));
        editDataPaneVNumber.setLabelFontSize(16);
        // Prefills the number. When the search text was empty, the field starts empty and the
        // prompt is shown.
        editDataPaneVNumber.setTextToEditField(number);
        editVBox.getChildren().addAll(myLabelName, editDataPaneVName, myLabelNumber, editDataPaneVNumber);
        VBox.setMargin(editVBox, new Insets(0, 0, 15, 0));

        mainBox.prefWidthProperty().bind(rootPane.widthProperty());
        VBox.setVgrow(mainBox, Priority.ALWAYS);
        rootPane.setTop(header);
        rootPane.setCenter(mainBox);
        MyLabelButton myLabelButton = addButtonToFooter("alert_dialog_title3", onConfirmEvent);
        myLabelButton.setButtonWidth(-1);
        HBox footer = getFooter();
        if (footer != null) {
            footer.prefWidthProperty().bind(rootPane.widthProperty());
            rootPane.setBottom(footer);
            VBox.setMargin(footer, new Insets(0, 0, 20, 0));
            setMaxPaneHeight(getMaxPaneHeight() - 40);
        }
        super.bindPane(rootPane);
    }


    private void show() {
        ClientSingleton.getInstance().runLater(this::onShow);
    }

    /**
     * Runs on the UI thread. Because isAddToOpenedPopupList is true, the popup attaches to the
     * application's parent window rather than a new Stage, and is registered in the opened-popups
     * list.
     */
    private void onShow() {
        myPopupWindow = MyPopupWindow.getNewInstance(rootPane,
                isAddToOpenedPopupList ? ClientSingleton.getInstance().getParentWindow() : new Stage()).
                initMotionListeners(header);
        // Adds 25 to the width for the selection arrow, which the constructor turns on, and adds
        // 15 to the maximum height.
        rootPane.setMaxWidth(getMaxPaneWidth() + (isSelectWithArrow() ? 25 : 0));
        setMaxPaneHeight(getMaxPaneHeight() + 15);
        if (isAddToOpenedPopupList) {
            ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        }
        myPopupWindow.showInCenter();
    }

    /**
     * Closes the popup. The inherited onClose runs before the window hides, and call panes are
     * hidden first when a visibility callback is set.
     */
    public void hide() {
        if (iCallPanesVisibility != null)
            iCallPanesVisibility.setCallPanesUnVisible();
        super.onClose();
        myPopupWindow.hide();
    }

    /**
     * Builds the fixed 50-pixel "new number" block shown above the list. Its clickable row leads
     * to the manual-entry form.
     */
    private Pane getExtraPane() {
        VBox extraPane = new VBox();
        MyLabel labelBox = new MyLabel();
        VBox.setVgrow(labelBox, Priority.ALWAYS);
        labelBox.setText(ClientSingleton.getInstance().getString("speed_dial_new_number"));
        labelBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        labelBox.setLabelFontSize(14);
        labelBox.setTextAlignment(Pos.CENTER_LEFT);
        labelBox.prefWidthProperty().bind(extraPane.widthProperty());
        labelBox.setLabelMarginLeft(10);
        extraPane.getChildren().add(labelBox);

        MyLabel nameBox = new MyLabel();
        VBox.setVgrow(nameBox, Priority.ALWAYS);
        // The id "text" is kept as given. The hover handlers below apply tab-cell styling and a
        // hand cursor, and restore the default on exit.
        nameBox.setId("text");
        nameBox.setLabelMarginLeft(10);
        nameBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        nameBox.setLabelFontSize(14);
        nameBox.setTextAlignment(Pos.BOTTOM_LEFT);
        nameBox.setAlignment(Pos.CENTER);
        nameBox.setMinHeight(30);
        nameBox.prefWidthProperty().bind(extraPane.widthProperty());
        // Кнопка показа подменю
        ImageButton imageButton = new ImageButton();
        imageButton.setBackgroundColor("transparent");

        nameBox.setOnMouseEntered(event -> {
            Theme.getInstance().applyTabCellTo(nameBox, true, false);
            ((Node) event.getSource()).setCursor(Cursor.HAND);
        });

        nameBox.setOnMouseExited(event -> {
            Theme.getInstance().applyTabCellTo(nameBox, false, false);
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
        });

        HBox.setMargin(imageButton, new Insets(0, 5, 0, 0));
        imageButton.setSize(20, 20);
        imageButton.setImagePath("other/dark_chevron_right.png");
        nameBox.getChildren().add(imageButton);

        extraPane.getChildren().add(nameBox);

        extraPane.setAlignment(Pos.CENTER_LEFT);

        extraPane.setMaxHeight(50);
        extraPane.setMinHeight(50);

        // An event filter, so the click is handled during capture, before the row's children
        // receive it. The search text is read before clearNumber(), because clearing first would
        // lose it. The text then prefills the manual form.
        nameBox.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            String number = getNumber();
            clearNumber();
            buildCustomNumber(number);
        });
        return extraPane;
    }

    private BorderPane getRootPane() {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(20, 15, 20, 15));
        borderPane.setStyle("-fx-background-color: white;-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS +
                ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-insets: " +
                "4 4 4 4; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);");
        return borderPane;
    }

    @Override
    public void contactSelected(ContactInfo contactInfo, boolean isSelected, MouseEvent eventHandler) {
        if (isSelected) {
            List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactSelected contactInfo=" + contactInfo +
                    " numbers=" + numbers);
            if (!numbers.isEmpty())
                if (numbers.size() > 1) {
                    buildPhoneNumbers(contactInfo);
                } else {
                    setSpeedDialContact(contactInfo.toString(), numbers.get(0));
                }
        }
    }

    /**
     * Splits the work across two threads. The UI part (hide and show a loading pane) is posted
     * with runLater, and the connector call runs on the shared thread pool. No order between the
     * two is enforced here.
     */
    private void setSpeedDialContact(String name, String number) {

        ClientSingleton.getInstance().runLater(() -> {
            hide();
            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("creating") + " " + name);
        });

        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // The connector returns the stored contact. It is broadcast with tab 5 in the
                    // CONTACT_ADDED notification data.
                    ContactInfo contactInfo = clientConnector.setSpeedDialContact(name, number);
                    Map<String, Object> data = new HashMap<>();
                    data.put("contactInfo", contactInfo);
                    data.put("tab", 5);
                    ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_ADDED, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.getInstance().showAlert(e.getLocalizedMessage());
                }
            });
        });
    }

    /**
     * Adds a footer button that runs the given handler and, through an extra click handler, also
     * closes this popup.
     */
    public void addButton(String buttonTitle, EventHandler<MouseEvent> event) {
        addButtonToFooter(buttonTitle, event).
                addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> hide());
    }

    @Override
    public void hideStage() {
        hide();
    }
}
