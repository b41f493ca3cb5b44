/*
 * Builds a 300-pixel-wide panel that lists the calls of one session, with a titled header row
 * above a virtualized, vertically scrolling list. The constructor lays out the nodes and schedules
 * a background task. That task runs loadHistory to collect incoming, outgoing and missed call
 * messages. When it succeeds, the messages are appended to the observable list that backs the
 * VirtualFlow. The flow's cell factory turns each message into a row through getActivity,
 * getActivityHeader and getLabels, which pick the caption and icon from the message status. An
 * optional close button in the header reports back through the IOnCloseViewer callback.
 */
package net.calrora.client.views.callhistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.MyScheduledService;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class HistoryViewerController implements IOnScrollAction {
    /**
     * Used both as the fixed height of the header bar and as the width and height of each row's
     * icon button.
     */
    private final int HEADER_HEIGHT = 40;
    /**
     * Preferred height of the caption and date labels in every row.
     */
    private final int LINE_HEIGHT = 30;
    private final List<MenuImageButton> menuImageButtons = new ArrayList<>();
    private final IOnCloseViewer iOnCloseViewer;
    private final VBox mainScrollNode = new VBox();
    private final Map<String, Pane> records = new HashMap<>();
    /**
     * The session whose calls are shown. Its id selects the matching call in loadHistory, and its
     * own messages are the fallback source.
     */
    private SessionInfo sessionInfo = null;
    private final boolean withCloseButton;

    /**
     * Root node to embed in a parent layout; it holds the header and the scrolling list.
     */
    public VBox getNode() {
        return mainScrollNode;
    }

    public HistoryViewerController(IOnCloseViewer iOnCloseViewer, SessionInfo sessionInfo) {
        this(iOnCloseViewer, sessionInfo, false);
    }

    /**
     * The initializers of messageInfos, virtualFlow and scrollPane run before this body even
     * though they are declared further down, so scrollPane already exists when it is anchored
     * here.
     */
    public HistoryViewerController(IOnCloseViewer iOnCloseViewer, SessionInfo sessionInfo, boolean withCloseButton) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.sessionInfo = sessionInfo;
        this.withCloseButton = withCloseButton;

        // Min and max are both set, so the panel stays 300 pixels wide whatever its parent offers.
        mainScrollNode.setMinWidth(300);
        mainScrollNode.setMaxWidth(300);

        HBox header = getHeader();
        header.prefWidthProperty().bind(mainScrollNode.widthProperty());

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.getChildren().add(scrollPane);


        // Zero anchors on all four sides make the scroll pane fill the anchor pane exactly.
        AnchorPane.setTopAnchor(scrollPane, 0D);
        AnchorPane.setRightAnchor(scrollPane, 0D);
        AnchorPane.setBottomAnchor(scrollPane, 0D);
        AnchorPane.setLeftAnchor(scrollPane, 0D);
        // ALWAYS gives the anchor pane all the height left under the fixed-height header.
        VBox.setVgrow(anchorPane, Priority.ALWAYS);


        mainScrollNode.getChildren().addAll(header, anchorPane);
        anchorPane.prefWidthProperty().bind(mainScrollNode.widthProperty());
        scrollPane.prefWidthProperty().bind(mainScrollNode.widthProperty());
        mainScrollNode.setStyle("-fx-background-color:transparent");

        // Loading happens off the calling thread through this task, so building the view does not
        // wait on the connector.
        Task<List<MessageInfo>> task = new Task<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() {
                return loadHistory();
            }
        };
        // The task starts after a 100 ms delay. Only on success is the result appended to
        // messageInfos, which makes the VirtualFlow create rows, and the CSS and layout passes
        // then refresh the flow at once. On failure nothing is added and the list stays empty.
        MyScheduledService.getInstance((Task) task, getClass().getSimpleName()).setOnSchedulerSucceeded(event -> {
            messageInfos.addAll(task.getValue());
            virtualFlow.visibleCells();
            virtualFlow.applyCss();
            virtualFlow.layout();
        }).startWithDelay(Duration.millis(100));

        Theme.getInstance().applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, mainScrollNode);
        Theme.getInstance().applyProfilesPaneTo(header);
        Theme.getInstance().applyProfilesPaneTo(anchorPane);

        header.getStyleClass().add("blockPane");
        anchorPane.getStyleClass().add("blockPane");
    }

    /**
     * Returns an empty list when no client connector is present. Otherwise it scans the
     * connector's calls for the one whose session id equals this view's session, then fetches that
     * session again by id and keeps its call messages. The break stops the scan after the first
     * match, whether or not the fetch returned a session.
     */
    private List<MessageInfo> loadHistory() {
        List<MessageInfo> calls = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            List<MessageInfo> activities = new ArrayList<>();
            for (SessionInfo callSession : clientConnector.getCalls("")) {
                if (!callSession.getSessionId().equals(sessionInfo.getSessionId())) {
                    continue;
                }
                // This local shadows the field, which is why the id is read through
                // this.sessionInfo.
                SessionInfo sessionInfo = clientConnector.getSessionInfo(this.sessionInfo.getSessionId());
                if (sessionInfo != null) {
                    // call messages only: incoming (5), outgoing (6), missed (12)
                    activities.addAll(sessionInfo.getMessages().stream().filter(
                            messageInfo -> messageInfo.getStatus() == 5
                                    || messageInfo.getStatus() == 6
                                    || messageInfo.getStatus() == 12
                    ).collect(Collectors.toList()));
                }
                break;
            }
            // This fallback covers three cases: no matching call, a null fetch, or a fetched
            // session with no call messages. The messages of the session passed to the constructor
            // are then filtered the same way; the loop's local is out of scope here, so this reads
            // the field.
            if (activities.isEmpty()) {
                activities.addAll(sessionInfo.getMessages().stream().filter(
                        messageInfo -> messageInfo.getStatus() == 5
                                || messageInfo.getStatus() == 6
                                || messageInfo.getStatus() == 12
                ).collect(Collectors.toList()));
            }
            calls.addAll(activities);
        });
        return calls;
    }

    /**
     * Backing list of the flow; adding to it is what makes new rows appear.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    /**
     * Each row gets its CSS and layout applied before wrapping, so it already has its computed
     * size when the flow measures the cell.
     */
    private final VirtualFlow<MessageInfo, ?> virtualFlow = VirtualFlow.createVertical(messageInfos, messageInfo -> {
        Pane activityCell = getActivity(messageInfo);
        activityCell.applyCss();
        activityCell.layout();
        return Cell.wrapNode(activityCell);
    });

    /**
     * The horizontal bar is never shown because rows are bound to the pane width; the vertical bar
     * appears only when the rows overflow.
     */
    private final VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

    /**
     * The row width follows the scroll pane width less 10 pixels, e.g. 290 when the pane is 300
     * wide.
     */
    private Pane getActivity(MessageInfo messageInfo) {
        HBox activityHeader = getActivityHeader(messageInfo);
        activityHeader.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
        return activityHeader;
    }

    /**
     * Lays out one row left to right: the status icon, a caption label that takes the spare width,
     * and the formatted date of the message time with 5-pixel side margins.
     */
    private HBox getActivityHeader(MessageInfo messageInfo) {
        HBox activityHeader = new HBox();
        activityHeader.setAlignment(Pos.CENTER_LEFT);

        final Pair<String, ImageButton> labels = getLabels(messageInfo);

        Label myLabel = new Label();
        HBox.setHgrow(myLabel, Priority.ALWAYS);
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setPrefHeight(LINE_HEIGHT);
        myLabel.setText(labels.getKey());
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
        long timeStart = messageInfo.getTime();

        Label dateLabel = new Label();
        HBox.setMargin(dateLabel, new Insets(0, 5, 0, 5));
        dateLabel.setPrefHeight(LINE_HEIGHT);
        dateLabel.setAlignment(Pos.CENTER_LEFT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, dateLabel);

        dateLabel.setText(ClientSingleton.getInstance().getDateTimeString(timeStart));

        activityHeader.getChildren().add(labels.getValue());
        activityHeader.getChildren().add(myLabel);
        activityHeader.getChildren().add(dateLabel);

        return activityHeader;
    }

    /**
     * Starts from an empty caption and the email icon, and only statuses 5, 6 and 12 replace both
     * with a localized caption and a call icon. For example, status 6 yields the call_outgoing
     * string with the outgoing icon. Missed calls reuse the incoming-call icon, and any other
     * status keeps the empty caption and email icon.
     */
    private Pair<String, ImageButton> getLabels(MessageInfo messageInfo) {
        final int status = messageInfo.getStatus();
        String type = "";

        final ImageButton iconButton = new ImageButton();
        iconButton.setBackgroundColor("transparent");
        iconButton.setSize(HEADER_HEIGHT, HEADER_HEIGHT);
        iconButton.setImagePath("activity/email.png");
        if (status == 5) {
            type = ClientSingleton.getInstance().getString("call_incoming");
            iconButton.setImagePath("activity/activity_incomingcall_icon.png");
        } else if (status == 6) {
            type = ClientSingleton.getInstance().getString("call_outgoing");
            iconButton.setImagePath("activity/activity_outgoingcall_icon.png");
        } else if (status == 12) {
            type = ClientSingleton.getInstance().getString("call_missed");
            iconButton.setImagePath("activity/activity_incomingcall_icon.png");
        }

        return new Pair<>(type, iconButton);
    }

    /**
     * The header height is pinned to HEADER_HEIGHT by equal min and max, and the title grows to
     * push any close button to the far end.
     */
    private HBox getHeader() {
        HBox headerBox = new HBox();
        headerBox.setMinHeight(HEADER_HEIGHT);
        headerBox.setMaxHeight(HEADER_HEIGHT);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label();
        title.setText(ClientSingleton.getInstance().getString("tab_calls"));
        HBox.setHgrow(title, Priority.ALWAYS);

        headerBox.getChildren().add(title);
        headerBox.setPadding(new Insets(5, 5, 0, 5));
        title.prefHeightProperty().bind(headerBox.heightProperty());
        HBox.setMargin(title, new Insets(0, 12, 0, 12));

        // The close box is added only for the three-argument constructor with true. A click only
        // calls onCloseViewer; removing the view is left to the callback's owner.
        if (withCloseButton) {
            HBox closeBox = new HBox();
            closeBox.prefHeightProperty().bind(headerBox.heightProperty());
            closeBox.setAlignment(Pos.CENTER_LEFT);
            headerBox.getChildren().add(closeBox);
            closeBox.setMinWidth(20);
            closeBox.setAlignment(Pos.CENTER_RIGHT);
            HBox.setMargin(closeBox, new Insets(0, 10, 0, 0));

            CloseImageButton closeImageButton = new CloseImageButton();
            closeImageButton.addMouseEventHandler(event -> iOnCloseViewer.onCloseViewer());
            closeBox.getChildren().add(closeImageButton);
        }

        headerBox.requestFocus();
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, title);
        Theme.getInstance().applyProfilesPaneTo(headerBox);
        VBox.setMargin(headerBox, new Insets(0, 0, 8, 0));
        return headerBox;
    }

    /**
     * Called while the list scrolls; hides the drop-down of each button held in menuImageButtons.
     */
    @Override
    public void scrolling() {
        for (final MenuImageButton menuImageButton : menuImageButtons) {
            menuImageButton.hideMenu();
        }
    }
}
