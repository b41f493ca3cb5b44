/*
 * Shows a contact's activity history (calls, emails, messenger and social messages) as a
 * filterable, virtualized list in a 295-pixel column with a search field, a user filter and a date
 * filter. The constructor builds the header and the list, then runs loadActivities in a delayed
 * Task. That task fetches the contact's activities, fills the user combo with owner names and
 * shows everything through setActivities. Every filter path ends in setActivities, which sorts by
 * start time and replaces activitiesList; the VirtualFlow then builds a cell for each visible item
 * with getActivity. The filters share state through the two combo boxes' selected indexes: index 0
 * means no restriction, and date indexes 1 to 5 stand for today, yesterday and the last 7, 30 and
 * 60 days.
 */
package net.calrora.client.views.activityviewer;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.MyScheduledService;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MyContextComboBox;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.json.smile.JSONException;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Implements IOnScrollAction so that scrolling the list can hide open activity menus; each
 * instance is bound to the one contact given to its constructor.
 */
public class ActivityViewerController implements IOnScrollAction {
    /**
     * Fixed height of the row that holds the two filter combo boxes.
     */
    private final int HEADER_HEIGHT = 40;
    /**
     * Preferred height of each one-line label in an activity cell.
     */
    private final int LINE_HEIGHT = 30;
    /**
     * Menu buttons whose pop-ups scrolling() hides.
     */
    private final List<MenuImageButton> menuImageButtons = new ArrayList<>();
    private final ContactInfo contactInfo;
    /**
     * Created by getUserComboBox during getHeader, so it is null until the constructor has built
     * the header; its item 0 is the localized all-users entry.
     */
    private MyContextComboBox usersComboBox;
    /**
     * Created by getDatesComboBox; items 0 to 5 are all, today, yesterday, last 7, last 30 and
     * last 60 days, and deepCheck and getDeepCheck rely on that order.
     */
    private MyContextComboBox datesComboBox;
    private final IOnCloseViewer iOnCloseViewer;
    private final VBox mainScrollNode = new VBox();
    private final Map<String, Pane> records = new HashMap<>();
    /**
     * Session for the contact's user, or null when the lookup throws; createMenu needs it to fetch
     * message details.
     */
    private SessionInfo sessionInfo = null;
    private final boolean withExitButton;
    /**
     * Backing list for virtualFlow; replacing its contents in setActivities is what redraws the
     * list.
     */
    private final ObservableList<Activity> activitiesList = FXCollections.observableArrayList();
    /**
     * Cells are created lazily, only for visible items; CSS and layout are applied to each new
     * cell so its size is known before the flow positions it.
     */
    private final VirtualFlow<Activity, ?> virtualFlow =
            VirtualFlow.createVertical(activitiesList, activity -> {
                Pane activityCell = getActivity(activity);
                activityCell.applyCss();
                activityCell.layout();
                return Cell.wrapNode(activityCell);
            });
    /**
     * The horizontal scrollbar never shows because cell widths follow the pane's width; the
     * vertical bar appears only when the cells overflow.
     */
    private final VirtualizedScrollPane<VirtualFlow<Activity, ?>> scrollPane
            = new VirtualizedScrollPane(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

    public VBox getNode() {
        return mainScrollNode;
    }

    /**
     * Builds a viewer without a close button.
     */
    public ActivityViewerController(IOnCloseViewer iOnCloseViewer, ContactInfo contactInfo) {
        this(iOnCloseViewer, contactInfo, false);
    }

    /**
     * Builds the whole view at once and loads the data later. getHeader must run here before the
     * task starts, because loadActivities and the success handler use usersComboBox, which
     * getHeader creates.
     */
    public ActivityViewerController(IOnCloseViewer iOnCloseViewer, ContactInfo contactInfo, boolean withExitButton) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.contactInfo = contactInfo;
        this.withExitButton = withExitButton;
        // A failed user or session lookup is only printed; sessionInfo stays null and the viewer
        // still opens.
        try {
            sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId( ClientSingleton.getInstance().getUserID(contactInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Equal min, pref and max widths fix the column at 295 pixels, while its height may grow
        // to fill the parent.
        mainScrollNode.setMaxWidth(295);
        mainScrollNode.setMinWidth(295);
        mainScrollNode.setPrefWidth(295);
        mainScrollNode.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(mainScrollNode, Priority.ALWAYS);
        VBox header = getHeader();
        header.setMaxWidth(295);
        header.setMinWidth(295);
        header.setPrefWidth(295);

        // The extra 10 pixels of bottom padding are added only when a close button is shown.
        mainScrollNode.setPadding(new Insets(0,0, withExitButton ? 10 : 0,0));
        mainScrollNode.setStyle("-fx-background-color:transparent");
        AnchorPane anchorPane = new AnchorPane();
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, anchorPane);
        anchorPane.prefWidthProperty().bind(mainScrollNode.widthProperty());
        anchorPane.getChildren().add(scrollPane);
        VBox.setVgrow(anchorPane, Priority.ALWAYS);

        mainScrollNode.getChildren().addAll(header, anchorPane);
        // Anchoring all four sides makes the scroll pane fill the anchor pane, with a 10-pixel gap
        // above and below.
        AnchorPane.setTopAnchor(scrollPane, 10.0);
        AnchorPane.setRightAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 10.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);


        // Wraps loadActivities in a javafx.concurrent Task so that fetching the activities is not
        // done inside this constructor.
        Task<List<Activity>> task = new Task<List<Activity>>() {
            @Override
            protected List<Activity> call() {
                return loadActivities();
            }
        };
        // The service starts the task after a 300 ms delay. On success, the user combo is set to
        // all users and the loaded list is shown.
        MyScheduledService.getInstance((Task) task, getClass().getSimpleName()).setOnSchedulerSucceeded(
                event -> {
                    usersComboBox.setSelectedItem(ClientSingleton.getInstance().getString("activity_all_users"));
                    setActivities(task.getValue());
        }).startWithDelay(Duration.millis(300));

        Theme.getInstance().applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, mainScrollNode);
        Theme.getInstance().applyProfilesPaneTo(header);
        Theme.getInstance().applyProfilesPaneTo(anchorPane);
        anchorPane.getStyleClass().add("blockPane");
        header.getStyleClass().add("blockPane");
        Theme.getInstance().applyTo( Constants.CONTEXT_MENU, mainScrollNode, true);
    }

    /**
     * Sorts the given list in place, replaces activitiesList with it, then requests the visible
     * cells and forces a CSS and layout pass on the flow so the new cells are sized at once. The
     * initial load and every filter path end here.
     */
    private void setActivities(List<Activity> activities) {
        sort(activities);
        activitiesList.clear();
        activitiesList.addAll(activities);
        virtualFlow.visibleCells();
        virtualFlow.applyCss();
        virtualFlow.layout();
    }

    /**
     * Orders by start timestamp ascending, so the oldest activity comes first; Collections.sort is
     * stable, so two activities with the same start keep their relative order.
     */
    private void sort(List<Activity> list) {
        Collections.sort(list, (activity1, activity2) -> {
            return Long.compare(activity1.getTimestart(), activity2.getTimestart());
        });
    }

    /**
     * Asks the connector to fetch the contact's activities, then returns whatever
     * contactInfo.getActivities holds afterwards, and fills the user combo from those owners. With
     * no connector present it returns an empty list and the user combo gets no items.
     */
    private List<Activity> loadActivities() {
        List<Activity> activities = new ArrayList<>();
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            ClientConnector clientConnector = optionalClientConnector.get();
            // A failed fetch is only printed; whatever contactInfo already holds is still read and
            // shown.
            try {
                clientConnector.getActivities(contactInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<String> owners = new ArrayList<>();
            activities = contactInfo.getActivities();
            ClientSingleton.toLog(getClass().getSimpleName(),"loadActivities activities.size()=" + activities.size());
            // Collects each distinct owner name, skipping activities owned by the current user;
            // the order of first appearance does not matter because the list is sorted below.
            for (Activity activity : activities) {
                if (ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(activity.getOwnerId()))
                    continue;

                if (!owners.contains(activity.getOwnerName()))
                {
                    owners.add(activity.getOwnerName());
                }
            }
            // The current user's name is added only when someone else owns an activity, so a
            // contact handled only by this user gets just the all-users item. Example: owners Beta
            // and Alpha plus current user Gamma give all users, Alpha, Beta, Gamma.
            if (!owners.isEmpty())
                owners.add(ClientSingleton.getInstance().getUserInfo().toString());
            if (owners.size() > 1)
                Collections.sort(owners);
            List<String> list = new ArrayList<>();
            String item0 = ClientSingleton.getInstance().getString("activity_all_users");
            list.add(item0);
            list.addAll(owners);
            // Picking an owner shows that owner's activities that also pass the date filter.
            // Picking all users makes setUserFilter schedule addAllActivities and return null, so
            // nothing more happens here.
            usersComboBox.addItemsListToMenu(list, (title, index) -> {
                List<Activity> filtrList = setUserFilter(title.toString());
                if (filtrList == null)
                    return;

                setActivities(filtrList);
            });
        }

        return activities;
    }

    /**
     * Rebuilds the list from the full activities, keeping those that pass both current combo
     * filters; used when all users is chosen or the date filter goes back to all.
     */
    private void addAllActivities(List<Activity> activities) {
        List<Activity> list = new ArrayList<>();
        int dateSelectedIndex = datesComboBox.getSelectedIndex();
        int userSelectedIndex = usersComboBox.getSelectedIndex();
        ClientSingleton.toLog(getClass().getSimpleName(),"addAllActivities activities.size()=" + activities.size() + " userSelectedIndex = " + userSelectedIndex + " dateSelectedIndex="+dateSelectedIndex);
        for (Activity activity : activities) {
            if (checkActivity(activity)) {
                list.add(activity);
            }
        }

        setActivities(list);
    }

    /**
     * Each branch gives the same answer as deepCheck and ownerCheck combined, because both return
     * true when their index is 0 or negative.
     */
    private boolean checkActivity(Activity activity) {
        int dateSelectedIndex = datesComboBox.getSelectedIndex();
        int userSelectedIndex = usersComboBox.getSelectedIndex();
        boolean check = false;
        if (dateSelectedIndex == 0 && userSelectedIndex == 0) {
            check = true;
        } else if (dateSelectedIndex > 0 && userSelectedIndex == 0) {
            check = addActivityWithDeepCheck(activity);
        } else if (dateSelectedIndex == 0 && userSelectedIndex > 0) {
            check = addActivityWithOwnerCheck(activity);
        } else {
            check = addActivityWithCheck(activity);
        }

        return check;
    }

    /**
     * Builds one list cell: the type icon on the left, then a column with the header, an optional
     * subject, an optional comment and the owner footer. The cell is kept 30 pixels narrower than
     * the scroll pane.
     */
    private HBox getActivity(Activity activity) {
        Pair<String, ImageButton> labels = getLabels(activity);
        HBox mainPane = new HBox();
        mainPane.getChildren().add(labels.getValue());
        mainPane.prefWidthProperty().bind(scrollPane.widthProperty().subtract(30));
        VBox activityPane = new VBox();
        mainPane.getChildren().add(activityPane);
        HBox.setHgrow(activityPane, Priority.ALWAYS);
        HBox activityHeader = getActivityHeader(activity, labels);
        activityHeader.prefWidthProperty().bind(activityPane.widthProperty());
        activityPane.getChildren().add(activityHeader);
        String subject = activity.getSubject();
        ClientSingleton.toLog(getClass().getSimpleName(),"getActivity subject=" + subject + " " + activity.getComment());
        // The subject label is created when there is a subject or an assigned duration, but it is
        // added to the cell only when the subject is non-empty.
        if ((subject != null && !subject.isEmpty()) || activity.getAssignedDuration() > 0) {
            Label activitySubject = new Label();
            HBox.setHgrow(activitySubject, Priority.ALWAYS);
            activitySubject.setPrefHeight(LINE_HEIGHT);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, activitySubject);
            if (subject != null && !subject.isEmpty()) {
                // A subject that looks like a JSON message with a number field is replaced by the
                // text JsonMessageParser extracts. If parsing fails, the subject becomes null and
                // an empty label is still added.
                if (subject.startsWith("{") && subject.contains("\"number\":"))
                {
                    Pair<String, Integer> pair = null;
                    try {
                        pair = JsonMessageParser.getMessageString(subject, -1, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (pair != null)
                        subject = pair.getKey();
                    else
                        subject = null;
                }
                if (subject != null && !subject.isEmpty())
                    activitySubject.setText(subject);
                activityPane.getChildren().add(activitySubject);
            }
            VBox.setMargin(activitySubject, new Insets(0,12,0,0));
        }

        // The comment is shown as wrapped text on white, and only when it is non-empty.
        if (activity.getComment() != null && !activity.getComment().isEmpty()) {
            HBox textPane = new HBox();
            textPane.prefWidthProperty().bind(activityPane.widthProperty());
            Label label = new Label();
            label.setWrapText(true);
            label.setStyle("-fx-background-color:white");
            label.setText(activity.getComment());
            VBox.setMargin(textPane, new Insets(0,12,0,0));
            label.setTextFill(Color.web("#656a7c"));
            textPane.getChildren().add(label);

            activityPane.getChildren().add(textPane);
        }

        // The footer is always added; the top border on the column separates consecutive cells.
        activityPane.getChildren().add(getActivityFooter(activity, activityPane));

        activityPane.setStyle("   -fx-border-color: #f1f2f5;"
                + "    -fx-border-width: 1 0 0 0;");
        return mainPane;
    }

    /**
     * Header row: the localized type on the left, a growing spacer, the start date and time, then
     * the assigned duration in parentheses. The duration label is always added but stays empty
     * when there is no duration.
     */
    private HBox getActivityHeader(Activity activity, Pair<String, ImageButton> labels) {
        HBox activityHeader = new HBox();

        activityHeader.setAlignment(Pos.CENTER_LEFT);
        Label myLabel = new Label();
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setPrefHeight(LINE_HEIGHT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
        myLabel.setText(labels.getKey());

        long timeStart = activity.getTimestart();
        Label dateLabel = new Label();
        HBox.setMargin(dateLabel, new Insets(0,5,0,5));
        dateLabel.setPrefHeight(LINE_HEIGHT);
        dateLabel.setAlignment(Pos.CENTER_LEFT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, dateLabel);
        dateLabel.setText(ClientSingleton.getInstance().getDateTimeString(timeStart));

        HBox dummy = new HBox();
        HBox.setHgrow(dummy, Priority.ALWAYS);
        activityHeader.getChildren().addAll(myLabel, dummy, dateLabel);

        Label myLabelDuration = new Label();
        HBox.setHgrow(myLabelDuration, Priority.ALWAYS);
        myLabelDuration.setAlignment(Pos.CENTER_LEFT);
        myLabelDuration.setPrefHeight(LINE_HEIGHT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, myLabelDuration);
        if (activity.getAssignedDuration() > 0) {
            myLabelDuration.setText(" (" + ClientSingleton.getInstance().getTimeDuration(activity.getAssignedDuration()) + ") ");
        }
        activityHeader.getChildren().add(myLabelDuration);
        return activityHeader;
    }

    /**
     * Footer showing the owner's name, drawn in the white-label blue when the current user owns
     * the activity; with no connector present the default color stays.
     */
    private HBox getActivityFooter(Activity activity, VBox activityPane) {
        HBox activityFooter = new HBox();
        activityFooter.prefWidthProperty().bind(activityPane.widthProperty());

        activityFooter.setAlignment(Pos.CENTER_LEFT);

        MyLabel activityOwner = new MyLabel();
        HBox.setHgrow(activityOwner, Priority.ALWAYS);
        activityOwner.setAlignment(Pos.CENTER_LEFT);
        activityOwner.setPrefHeight(LINE_HEIGHT);
        activityOwner.setLabelFontSize(12);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (clientConnector.getUserId().equals(activity.getOwnerId())) {
                activityOwner.setLabelFontColor(WhiteLabels.getCustomBlueColor());
            }
        });

        activityOwner.setText(activity.getOwnerName());
        activityFooter.getChildren().add(activityOwner);
        VBox.setMargin(activityFooter, new Insets(0,5,0,0));

        return activityFooter;
    }

    /**
     * Rebuilds the pop-up menu for one activity: edit appears only when the linked message's
     * activity has a file and the current user owns this activity, while share and send always
     * appear. Message details are fetched only when sessionInfo exists, and the connector lookups
     * use Optional.get, so a connector must be present.
     */
    private void createMenu(MenuImageButton menuImageButton, Activity activity) {
        menuImageButton.clear();
        MessageInfo messageInfo = null;
        if (sessionInfo != null)
            messageInfo = ClientSingleton.getInstance().getClientConnector().get().getMessageInfo(activity.getMessageId(), sessionInfo.getSessionId());
        // Copied into a variable that is never reassigned so the lambdas below can capture it, as
        // Java requires for captured locals.
        MessageInfo messageInfo1 = messageInfo;
        if (messageInfo != null) {
            Activity activity1 = messageInfo.getActivity();
            if (activity1.getFile() != null && !activity1.getFile().isEmpty() && ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(activity.getOwnerId())) {
                // Edit posts OPEN_CALL_DETAILS with the message info stored under the key
                // messageInfo.
                menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_edit"), event -> {
                    menuImageButton.hideMenu();
                    if (sessionInfo != null) {
                        Map<String, Object> data = new HashMap();
                        data.put("messageInfo", messageInfo1);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_CALL_DETAILS, data);
                    }
                });
            }
        }

        // Share only hides the menu; send also shares the message when one was found.
        menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_share"), event -> {menuImageButton.hideMenu();});
        menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_send"), event -> {
            menuImageButton.hideMenu();
            if (messageInfo1 != null) {
                ClientSingleton.getInstance().shareMessage(messageInfo1);
            }
        });
    }

    /**
     * Builds a recording block tagged with the activity id: a caption, a CallViewerBase for the
     * activity and a download button that saves the activity's file.
     */
    private VBox addFileRecord(Activity activity) {
            VBox fx_RecordViewPane = new VBox();
            fx_RecordViewPane.setId(activity.getId());
            MyLabel myLabel = new MyLabel();
            myLabel.setPrefHeight(25);
            myLabel.setText(ClientSingleton.getInstance().getString("call_detail_comment_recording"));
            myLabel.setLabelMarginLeft(15);
            myLabel.setLabelFontColor("#656a7c");
            myLabel.setLabelFontFamily("Roboto");
            myLabel.setLabelFontSize(12);
            HBox recordBox = new HBox();
            recordBox.setAlignment(Pos.CENTER);
            ImageButton imageButton = new ImageButton();
            imageButton.setSize(20, 20);
            imageButton.setImagePath("calldetails/download.png");
            imageButton.addMouseEventHandler(event -> { ClientSingleton.getInstance().saveCallRecordFile(activity.getFile()); });
            CallViewerBase callViewerBase = new CallViewerBase(activity);
            recordBox.getChildren().addAll(callViewerBase, imageButton);
            // The second VBox.setMargin below replaces this one, because a node keeps a single
            // margin constraint; the final margin is 0, 10, 8, 0.
            VBox.setMargin(fx_RecordViewPane, new Insets(10, 0, 10, 0));
            fx_RecordViewPane.setStyle("-fx-background-color: white;"
                    + "-fx-border-radius: 0 10 10 10;"
                    + "-fx-background-radius: 10 10 10 10;");
            VBox.setMargin(recordBox, new Insets(0, 10, 0, 15));
            VBox.setMargin(fx_RecordViewPane, new Insets(0, 10, 8, 0));
            fx_RecordViewPane.setPadding(new Insets(10, 0, 10, 0));
            fx_RecordViewPane.getChildren().addAll(myLabel, recordBox);
            return fx_RecordViewPane;
    }

    /**
     * Maps the activity type to a localized caption and a 40-pixel icon. Missed calls reuse the
     * incoming-call icon, and any type not listed is captioned as SMS with the email icon. A
     * switch on a null String throws NullPointerException.
     */
    private Pair<String, ImageButton> getLabels(Activity activity) {
            String type = activity.getType();
            ImageButton imageView = new ImageButton();
            imageView.setBackgroundColor("transparent");
            imageView.setSize(40, 40);
            switch (type) {
                 case "inbound":
                     type = ClientSingleton.getInstance().getString("call_incoming");
                     imageView.setImagePath("activity/activity_incomingcall_icon.png");
                     break;
                 case "outbound":
                     type = ClientSingleton.getInstance().getString("call_outgoing");
                     imageView.setImagePath("activity/activity_outgoingcall_icon.png");
                     break;
                 case "missed":
                     type = ClientSingleton.getInstance().getString("call_missed");
                     imageView.setImagePath("activity/activity_incomingcall_icon.png");
                     break;
                 case "Email":
                     type = ClientSingleton.getInstance().getString("email_incoming");
                     imageView.setImagePath("activity/email.png");
                     break;
                 case "EmailOut":
                     type = ClientSingleton.getInstance().getString("email_outgoing");
                     imageView.setImagePath("activity/email.png");
                     break;
                 case "FacebookMessenger":
                     type = ClientSingleton.getInstance().getString("activity_messenger");
                     imageView.setImagePath("activity/messenger.png");
                     break;
                 case "Facebook":
                     type = ClientSingleton.getInstance().getString("activity_facebook");
                     imageView.setImagePath("activity/facebook.png");
                     break;
                 case "Twitter":
                     type = ClientSingleton.getInstance().getString("activity_twitter");
                     imageView.setImagePath("activity/twitter.png");
                     break;
                 case "Viber":
                     type = ClientSingleton.getInstance().getString("activity_viber");
                     imageView.setImagePath("activity/viber.png");
                     break;
                 case "Skype":
                     type = ClientSingleton.getInstance().getString("activity_skype");
                     imageView.setImagePath("activity/skype.png");
                     break;
                 default:
                     type = ClientSingleton.getInstance().getString("chat_sms");
                     imageView.setImagePath("activity/email.png");
                     break;
            }

            return new Pair(type, imageView);
    }

    /**
     * Builds the 100-pixel header: a search row with an optional close button, then a row with the
     * user combo on the left and the date combo on the right.
     */
    private VBox getHeader() {
            VBox headerVBox = new VBox();
            headerVBox.setMinHeight(100);
            headerVBox.setMaxHeight(100);

            HBox searchBox = new HBox();
            searchBox.setAlignment(Pos.CENTER_LEFT);
            TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
            textFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
            textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
            // Runs searchContact on each change except an empty-to-empty one. Its returned list is
            // dropped, so its only visible effect is the all-users reset that searchContact
            // schedules when the text is cleared.
            textFieldWithSearch.addListener((observable, oldValue, newValue) -> {
                if (oldValue.isEmpty() && newValue.isEmpty())
                    return;

                searchContact(newValue);
            });

            // Typed text passes through Rx: work moves to UpdateLists.scheduler, debounce waits
            // for 200 ms without a new value, switchMap runs searchContact on the latest text, and
            // results return to the JavaFX thread for setActivities. A null result means the
            // all-users path has already scheduled its own refresh, so it becomes an empty
            // Observable.
            PublishSubject<String> inputedText = PublishSubject.create();
            inputedText
                    .observeOn(UpdateLists.scheduler)
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .switchMap(input -> {
                        List<Activity> list = searchContact(input);
                        if (list == null) return Observable.empty();
                        return Observable.just(list);
                    })
                    .observeOn(JavaFxScheduler.platform())
                    .doOnError(throwable -> {
                        ClientSingleton.toLog(getClass().getSimpleName(), "ERROR12378");
                        throwable.printStackTrace();
                    })
                    .subscribe((list) -> setActivities(list));

            // valuesOf emits the current text on subscription and then each change, feeding the
            // subject above.
            JavaFxObservable.valuesOf(textFieldWithSearch.getTextProperty())
                    .subscribe(inputedText);

            textFieldWithSearch.setPromptText("filter");
            // The field is 10 pixels wider when a close button is shown.
            textFieldWithSearch.setTextWidth(withExitButton ? 280 : 270);
            textFieldWithSearch.setWithSearch(true);
            searchBox.getChildren().add(textFieldWithSearch);
            searchBox.setPadding(new Insets(10,5,0,0));

            HBox.setMargin(textFieldWithSearch, new Insets(0, 12, 0, 12));
            if(withExitButton) {
                HBox closeBox = new HBox();
                searchBox.getChildren().add(closeBox);
                VBox.setVgrow(closeBox, Priority.ALWAYS);
                VBox.setVgrow(searchBox, Priority.ALWAYS);
                closeBox.setMinWidth(20);
                closeBox.setAlignment(Pos.CENTER_RIGHT);
                CloseImageButton closeImageButton = new CloseImageButton();
                // Closing is handed to the IOnCloseViewer passed to the constructor.
                closeImageButton.addMouseEventHandler(event -> {  iOnCloseViewer.onCloseViewer(); });
                closeBox.getChildren().add(closeImageButton);
            }

            headerVBox.requestFocus();
            HBox comboBox = new HBox();
            comboBox.setMinHeight(HEADER_HEIGHT);
            comboBox.setMaxHeight(HEADER_HEIGHT);
            comboBox.setAlignment(Pos.CENTER);
            HBox.setHgrow(comboBox, Priority.ALWAYS);
            HBox.setMargin(comboBox, new Insets(5,0, 5, 0));
            // Must run before usersComboBox is added below, because it creates that field.
            getUserComboBox();

            VBox.setMargin(comboBox, new Insets(5,12, 5, 12));
            comboBox.getChildren().add(usersComboBox);
            HBox dummy = new HBox();
            HBox.setHgrow(dummy, Priority.ALWAYS);
            comboBox.getChildren().add(dummy);
            // Creates datesComboBox with its six items and selects all.
            getDatesComboBox();
            comboBox.getChildren().add(datesComboBox);
            headerVBox.getChildren().add(searchBox);
            headerVBox.getChildren().add(comboBox);

            VBox.setMargin(headerVBox, new Insets(0, 0, 8, 0));
        return headerVBox;
    }

    /**
     * Empty text restores the all-users view. Any other text matches owner names or subjects by
     * case-sensitive substring; for example, 'ann' matches the owner Joanna but 'Ann' does not.
     */
    private List<Activity> searchContact(String text) {
        if (text.isEmpty())
            return setUserFilter(ClientSingleton.getInstance().getString("activity_all_users"), true);
        return setUserFilter(text, false);
    }

    /**
     * Creates the 100-pixel user combo; loadActivities adds its items later.
     */
    private void getUserComboBox() {
            usersComboBox = MyContextComboBox.getInstance()
                    .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                    .setArrowPosition(Pos.CENTER_RIGHT)
                    .setWidth(100)
                    .setRoundedCorners(true)
                    .build();
            usersComboBox.setElementId("usersComboBox");
    }

    private void getDatesComboBox() {
        datesComboBox = MyContextComboBox.getInstance()
                .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                .setArrowPosition(Pos.CENTER_RIGHT)
                .setWidth(100)
                .setRoundedCorners(true)
                .build();
        datesComboBox.setElementId("datesComboBox");
        String item0 = ClientSingleton.getInstance().getString("activity_all");
        List<String> list = new ArrayList<>();
        list.add(item0);
        list.add(ClientSingleton.getInstance().getString("activity_today"));
        list.add(ClientSingleton.getInstance().getString("activity_yesterday"));
        list.add(ClientSingleton.getInstance().getString("activity_last7"));
        list.add(ClientSingleton.getInstance().getString("activity_last30"));
        list.add(ClientSingleton.getInstance().getString("activity_last60"));
        // The handler receives the item index, which setDateFilter uses as the mode.
        datesComboBox.addItemsListToMenu(list, (title, index) -> setDateFilter(index));
        datesComboBox.setSelectedItem(item0);
    }

    /**
     * Exact-match variant used by the user combo.
     */
    private List<Activity> setUserFilter(String owner) {
            return setUserFilter(owner, true);
    }

    /**
     * Returns activities whose owner name or subject matches owner and that pass the date filter;
     * the user combo is not consulted. For the all-users text, it schedules addAllActivities on
     * the GUI thread and returns null, which every caller in this class treats as nothing to show.
     */
    private List<Activity> setUserFilter(String owner, boolean withEquals) {
            List<Activity> list = new ArrayList<>();
            List<Activity> activities = contactInfo.getActivities();
            String item0 = ClientSingleton.getInstance().getString("activity_all_users");
            if (owner.equals(item0)) {
                TimerExecutor.getInstance().startInGUI(() -> addAllActivities(activities));
                return null;
            }

            for (Activity activity : activities) {
                // The subject is tried only when the owner name does not match. Example: with
                // withEquals false and owner 'ann', an activity owned by Joanna matches, and so
                // does one owned by Bob with subject 'annual'.
                boolean add = withEquals ? activity.getOwnerName().equals(owner) : activity.getOwnerName().contains(owner);
                if (!add && activity.getSubject() != null) {
                    add = withEquals ? activity.getSubject().equals(owner) : activity.getSubject().contains(owner);
                }
                if (add && addActivityWithDeepCheck(activity)) {
                    list.add(activity);
                }
            }

            return list;
    }

    /**
     * Applies the chosen date mode together with the current user filter. Mode 0 rebuilds through
     * addAllActivities, and mode 2 goes through deepCheck, which reads the combo's selected index
     * rather than mode. Other modes keep activities that start after the getDeepCheck cutoff.
     */
    private void setDateFilter(int mode) {
        List<Activity> list = new ArrayList<>();
        List<Activity> activities = contactInfo.getActivities();
        VBox todayPane = new VBox();
        if (mode == 0) {
            addAllActivities(activities);
        }  else if (mode == 2) {
                for (Activity activity : activities) {
                    if (deepCheck(activity) && addActivityWithOwnerCheck(activity)) {
                        list.add(activity);
                    }
                }
            setActivities(list);
        } else {
                long cutoff = getDeepCheck(mode);
                for (Activity activity : activities) {
                    // Only activities starting strictly after the cutoff pass, so in mode 1 one
                    // starting exactly at today's midnight is left out.
                    if (cutoff < activity.getTimestart()) {
                        if (addActivityWithOwnerCheck(activity)) {
                            list.add(activity);
                        }
                    }
                }
            setActivities(list);
        }
    }

    private boolean addActivityWithDeepCheck(Activity activity) {
        return deepCheck(activity);
    }

    /**
     * Date test based on the combo's current index: 2 means started yesterday, 1, 3, 4 and 5 mean
     * started after the getDeepCheck cutoff, and 0 or a negative index accepts everything.
     */
    private boolean deepCheck(Activity activity) {
        int dateSelectedIndex = datesComboBox.getSelectedIndex();
        if (dateSelectedIndex == 2) {
            return startedYesterday(activity);
        } else if (dateSelectedIndex > 0) {
            long cutoff = getDeepCheck(dateSelectedIndex);
            return cutoff < activity.getTimestart();
        }
        return true;
    }

    // True when the activity started yesterday (between yesterday's and today's midnight).
    private boolean startedYesterday(Activity activity) {
        LocalDateTime localDate = LocalDate.now().atTime(LocalTime.MIN);
        long todayStart = localDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long yesterdayStart = localDate.minusDays(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Both bounds are strict, so an activity starting exactly at yesterday's midnight is not
        // counted.
        return yesterdayStart < activity.getTimestart() && activity.getTimestart() < todayStart;
    }

    private boolean addActivityWithOwnerCheck(Activity activity) {
            return ownerCheck(activity);
    }

    /**
     * With a specific user picked, keeps only activities whose owner name equals the selected text
     * exactly; index 0 or negative accepts all.
     */
    private boolean ownerCheck(Activity activity) {
        int userSelectedIndex = usersComboBox.getSelectedIndex();
        if (userSelectedIndex > 0) {
            String owner = usersComboBox.getSelectedItem();
            return owner.equals(activity.getOwnerName());
        }
        return true;
    }

    private boolean addActivityWithCheck(Activity activity) {
        return deepCheck(activity) && ownerCheck(activity);
    }

    /**
     * Returns the cutoff for a date mode in epoch milliseconds, in the system time zone. Mode 1 is
     * today's midnight; 3, 4 and 5 are 7, 30 and 60 calendar days before now at the same
     * wall-clock time; 2 or any other value is now. Example: mode 3 at 15:00 gives 15:00 seven
     * days earlier, which is not exactly 168 hours when a daylight-saving change lies between.
     */
    private long getDeepCheck(int mode) {
        LocalDateTime localDate = LocalDateTime.now();
        switch (mode) {
            case 1: {
                localDate = LocalDate.now().atTime(LocalTime.MIN);
                break;
            } case 2: {
                break;
            } case 3: {
                localDate = localDate.minusDays(7);
                break;
            } case 4: {
                localDate = localDate.minusDays(30);
                break;
            } case 5: {
                localDate = localDate.minusDays(60);
                break;
            }
        }

        return localDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Hides every registered menu pop-up when the list scrolls, so an open menu does not stay
     * shown while the list moves.
     */
    @Override
    public void scrolling() {
        for (MenuImageButton menuImageButton : menuImageButtons) {
            menuImageButton.hideMenu();
        }
    }
}
