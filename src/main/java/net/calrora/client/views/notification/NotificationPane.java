/*
 * Shows a single desktop notification card, either for a chat message or for a plain text notice.
 * The constructor builds the node tree once: a close-button column, then a column that holds the
 * avatar and a BorderPane (header, text area, optional reply pane at the bottom) above a footer.
 * buildAndShow(MessageInfo) and the string overloads fill that tree, start an auto-close timer,
 * play a sound, size the card from an estimate of the text height and hand it to the owning
 * Notification through addNotificationPane. The shared flag canHide is cleared by scrolling, by
 * pressing the menu button and by opening a reply, which stops the message timer from closing the
 * card. closeNotificationPane queues removal on the UI thread and nulls the Notification
 * reference, so any later close does nothing.
 */
package net.calrora.client.views.notification;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.RichTextViwer.InnerTextArea;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Implements IInnerMessageTextArea so the card can be passed as the owner of the reply editor;
 * resizeParent and sendMessage(String) are the callbacks with bodies, while the two clear methods
 * are empty.
 */
public class NotificationPane extends HBox implements IInnerMessageTextArea {
    private AnchorPane textPane;
    /**
     * Set only by buildAndShow(MessageInfo). For notices built from strings it stays null, so
     * openSession() returns at once and the menu builder adds no items.
     */
    private MessageInfo messageInfo;
    private ImageButton fx_ivStar;
    private MyImageView imageViewer;
    private MyLabel messageTypeLabel, fx_lbContactName, fx_lbMessageTime;

    private BorderPane rightBox;
    private HBox avatarBox;

    /**
     * Row height shared by the header, the footer and the reply row. The card height formula
     * counts two of these rows, or three when a reply pane is attached.
     */
    private final int lineHeight = 30;
    /**
     * The card is pinned to EXPANDED_WIDTH + 20 = 420 px, with the extra 20 taken by the
     * close-button column.
     */
    private final int EXPANDED_WIDTH = 400;
    /**
     * Fixed width of the text pane. getTextHeight subtracts CONTENT_PADDING twice, giving 320 - 14
     * = 306 px of usable line width.
     */
    private final int CONTENT_WIDTH = 320;
    private final int CONTENT_PADDING = 7;
    /**
     * Mode codes for the five-argument buildAndShow. A negative mode means an ordinary message
     * notice with click-to-open. BLF_STATUS_CHANGED also selects the double-click call handler and
     * the inserted sound.
     */
    public static final int HARDWARE_INSERTED = 0;
    public static final int HARDWARE_REMOVED = 1;
    public static final int BLF_STATUS_CHANGED = 2;
    /**
     * While true, the message timer closes the card when it fires. Scrolling, pressing the menu
     * button and opening a reply set it to false; buildAndShow(MessageInfo) resets it to true. The
     * string overloads close on their timer whatever its value.
     */
    private boolean canHide = true;
    private ContextMenuImageButton fx_ivMenu;
    /**
     * Indices into menuItems. The menu builder picks items by these indices, and the order in
     * which it adds them is the order the menu shows.
     */
    private final int
            GO_TO_CHAT = 0,
            COPY = 1,
            FORWARD = 2,
            MARK_AS_READ = 3,
            CALL_BACK = 4;
    /**
     * Filled once by getMenu during construction and reused on every later build of this card.
     */
    private final javafx.scene.control.MenuItem[] menuItems = new javafx.scene.control.MenuItem[5];
    /**
     * One display area reused across builds. addStyledTextArea wraps it in a fresh scroll pane
     * each time instead of creating a new area.
     */
    private final MyStyledTextArea myStyledTextArea = new MyStyledTextArea(null, "#dce0ec");
    /**
     * Created only when a reply pane is opened. sendMessage() dereferences it, so it may only be
     * reached from the reply pane's own controls.
     */
    private MyStyledTextArea replySyledTextArea;
    /**
     * Set only by the Ctrl+Enter binding in initStiledTextArea. resizeParent applies a height
     * change only once this is non-null. It is never reset, so it carries over to later reply
     * panes of the same card.
     */
    private KeyCode lastPressedKey;
    /**
     * Non-null only while a reply pane is attached to rightBox; removeReplyPane sets it back to
     * null.
     */
    private HBox replyPane;
    /**
     * Stays null when no connector was present, or the connector could not chat, at the moment
     * getFooter ran.
     */
    private HBox replyArrowBox;

    /**
     * Owning container. It is nulled on close, and the null checks in the handlers and in
     * closeNotificationPane depend on that.
     */
    private Notification notification;

    /**
     * Added as a filter on the shared text area, so any scroll inside the text pins the card
     * against the message timer.
     */
    private final EventHandler<ScrollEvent> userScrollHandler = event -> canHide = false;

    /**
     * Installed on the text area for message notices (mode < 0). In the no-chat view mode a single
     * click only brings the main window forward and a double click opens the conversation; in
     * other modes any press opens it.
     */
    private final EventHandler<? super MouseEvent> eventHandler = event -> {
        event.consume();
        if (notification != null) notification.suppressFocusRestore();
        if (ClientSingleton.getInstance().getCurrentViewMode() == Constants.VIEW_MODE_WITHOUT_CHAT) {
            if (event.getClickCount() == 2) {
                openSession();
            } else {
                ClientSingleton.getInstance().showWindow();
            }
        } else {
            openSession();
        }
    };

    /**
     * Installed only for BLF_STATUS_CHANGED notices. On a double click it dials the pane's node id
     * through TimerExecutor and then closes the card. While no id has been set, the click does
     * nothing.
     */
    private final EventHandler<? super MouseEvent> callBlfEventHandler = event -> {
        event.consume();
        if (event.getClickCount() == 2) {
            String number = getId();
            if (number != null) {
                TimerExecutor.getInstance().start(() -> AudioCaller.makeCall(number));
                closeNotificationPane();
            }
        }
    };

    /**
     * Tries the cached session first and opens it directly. Otherwise it asks the connector on a
     * pool thread, using the session id found by message id, and switches back to the UI thread
     * with runLater before opening. If there is no connector or no session is returned, nothing
     * opens.
     */
    private void openSession() {
        if (messageInfo == null) return;
        Optional<SessionInfo> sessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        if (sessionInfo.isPresent()) {
            openSession(sessionInfo.get());
        } else {
            MyThreadPoolManager.getInstance().execute(() ->
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        SessionInfo sessionInfo1 = clientConnector.getSession(ClientSingleton.getInstance().
                                getSessionInfoByMessageId(messageInfo.getId()).getSessionId());
                        if (sessionInfo1 != null) {
                            ClientSingleton.getInstance().runLater(() -> openSession(sessionInfo1));
                        }
                    }));
        }
    }

    /**
     * The node tree is built once here. The scroll filter is attached a single time because the
     * same text area is reused on every build.
     */
    public NotificationPane(Notification notification) {
        this.notification = notification;
        initComponents();
        myStyledTextArea.addEventFilter(ScrollEvent.SCROLL, userScrollHandler);
    }

    /**
     * A session counts as a group when it is a group, a channel or has more than one party. In
     * that case the footer shows the session's toString and the group emblem. Otherwise a lost
     * call (type 8) shows the package name, and anything else shows personal_message.
     */
    public void buildAndShow(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;

        Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());

        if (oSessionInfo.isPresent() && (
                oSessionInfo.get().isGroup() || oSessionInfo.get().isChannel() || oSessionInfo.get().getParties().size() > 1)) {
            messageTypeLabel.setText(oSessionInfo.get().toString());
            imageViewer.setImage("notification/group_emblem.png");
        } else {
            boolean isLost = messageInfo.getType() == 8 && MessageInfoCellLabels.isLostCall(messageInfo);
            if (isLost) {
                messageTypeLabel.setText(ClientSingleton.getInstance().getPackageName());
            } else {
                messageTypeLabel.setText("personal_message");
            }
            imageViewer.setImage("notify_emblem.png");
        }

        String name = MessageInfoCellLabels.getSender(messageInfo);
        fx_lbContactName.setText(name);
        String cur = ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime());
        fx_lbMessageTime.setText(cur);
        // The name label has Hgrow ALWAYS. Pinning the time label's minimum width to its content
        // plus 10 px keeps it from being squeezed.
        fx_lbMessageTime.setMinWidth(fx_lbMessageTime.getContentWidth() + 10);

        // Cleared first because the card can be rebuilt. An avatar is added only when the session
        // is known locally.
        avatarBox.getChildren().clear();
        oSessionInfo
                .ifPresent(sessionInfo -> avatarBox.getChildren().add(getAvatar(sessionInfo)));

        // Resetting canHide and dropping any open reply pane makes a reused card behave like a new
        // one.
        canHide = true;

        removeReplyPane();

        // Requires a connector: Optional.get throws NoSuchElementException when none is present.
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        Map<String, Object> localProperties = clientConnector.getProperties();
        // Defaults to 8 seconds. The property value must be an Integer, because the cast unboxes
        // it. For example, a value of 5 gives a delay of 5000 ms.
        int notificationTimeOut = 8;
        if (localProperties != null && localProperties.get("notification_timeout") != null) {
            notificationTimeOut = (int) localProperties.get("notification_timeout");
        }

        // The timer checks canHide only when it fires. A scroll or a reply during those seconds
        // keeps the card open until the user closes it.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (canHide) closeNotificationPane();
        }).startWithDelayInGUIThread(notificationTimeOut * 1000L);
        playMessageNotification();
        layoutChildren();
        layout();
        if (headerPane != null) {
            // When the arrow pane reports a lost call, it is inserted at the front of the header.
            // The contains check stops a rebuilt card from adding it twice; any other case removes
            // it.
            if (fx_hbIvCallArrowContainer.setLostArrowImageView(messageInfo)) {
                if (!headerPane.getChildren().contains(fx_hbIvCallArrowContainer))
                    headerPane.getChildren().add(0, fx_hbIvCallArrowContainer);
            } else {
                headerPane.getChildren().remove(fx_hbIvCallArrowContainer);
            }
        }

        String content = getTextContent();

        // Meeting invitations (type 23) show a localized text instead of the message content.
        if (messageInfo.getType() == 23) {
            content = ClientSingleton.getInstance().getString("create_meeting_message");
        }
        // The text height is capped at 100 px. The card height is the text height plus 30 px per
        // row (3 rows with a reply pane, 2 without) plus 15. With a line height of 16, a one-line
        // text gives 26 and the card gets 26 + 60 + 15 = 101 px.
        double textHeight = Math.min(100, getTextHeight(content));

        double height = textHeight + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;

        addStyledTextArea(content, -1);

        if (messageInfo.getType() == 23) {
            // Meetings drop the measured text height and use a fixed 30 px. That gives 30 + 60 +
            // 15 = 105, which then grows by the button's current height plus 30.
            height = 30 + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;
            MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("join_meeting"), 30);
            ClientSingleton.getInstance().setMouseCursor(myLabelButton);
            VBox.setMargin(myLabelButton, new Insets(10, 5, 10, 25));
            myLabelButton.addMouseEventHandler(event -> {
                ClientSingleton.getInstance().openMeeting(messageInfo.getContent());
                closeNotificationPane();
            });
            height += myLabelButton.getHeight() + 30;
            // The centre VBox holds textPane and at most one join button. An older button is
            // removed before the new one is added; closeNotificationPane removes it the same way.
            if (((VBox) rightBox.getCenter()).getChildren().size() == 2)
                ((VBox) rightBox.getCenter()).getChildren().remove(1);
            ((VBox) rightBox.getCenter()).getChildren().add(myLabelButton);
        }
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "buildAndShow messageInfo = " + messageInfo +
                    " textPane.getChildren().isEmpty()=" + textPane.getChildren().isEmpty() + " textHeight=" + textHeight);
        }
        // addStyledTextArea always leaves one scroll pane in textPane, so unless it threw, the
        // card is sized and handed to the Notification here.
        if (!textPane.getChildren().isEmpty()) {
            setHeight(height, textHeight);
            notification.addNotificationPane(this);
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(), "buildAndShow addNotification");
        }
    }

    /**
     * Pins the card's minimum and maximum height to paneHeight and pins textPane to the capped
     * text height. The text is hidden while the layout pass and the container resize run, and is
     * shown again afterwards.
     */
    private void setHeight(double paneHeight, double textHeight) {
        setMinHeight(paneHeight);
        setMaxHeight(paneHeight);
        textPane.setPrefHeight(Math.min(100, textHeight));
        textPane.setMinHeight(Math.min(100, textHeight));
        textPane.setMaxHeight(Math.min(100, textHeight));
        textPane.setVisible(false);
        layout();
        notification.resizeNotificationsPane();
        if (!textPane.isVisible())
            textPane.setVisible(true);
    }

    /**
     * Uses mode -1, which means a message sound and the click handler. Because messageInfo stays
     * null, a click can at most bring the main window forward.
     */
    public void buildAndShow(String name, String content, boolean isWithTimer, String imageName) {
        buildAndShow(name, content, isWithTimer, imageName, -1);
    }

    /**
     * Notice variant with no message behind it. The star and menu are removed, the reply arrow is
     * hidden and the card closes after 8 s (short) or 12 s whatever canHide is. Sound plays only
     * when no line is active: mode 2 or mode 0 plays the inserted sound, a negative mode plays the
     * message sound, and any other non-negative mode plays the removed sound.
     */
    public void buildAndShow(String name, String content, boolean isShortWithTimer, String imageName, int mode) {
        messageTypeLabel.setText(ClientSingleton.getInstance().getPackageName());
        imageViewer.setImage("notify_emblem.png");

        fx_lbContactName.setText(name);
        String cur = ClientSingleton.getInstance().getDateTimeString(System.currentTimeMillis());
        fx_lbMessageTime.setText(cur);
        fx_lbMessageTime.setMinWidth(fx_lbMessageTime.getContentWidth() + 10);

        // avatarBox is not cleared on this path; any image found for imageName is appended and
        // centred.
        avatarBox.setAlignment(Pos.CENTER);

        if (imageName != null) {
            ClientSingleton.getInstance().getImageFromResources(imageName).ifPresent(image -> {
                ImageView fx_ivImageViewer = new ImageView();
                fx_ivImageViewer.setFitWidth(image.getWidth());
                fx_ivImageViewer.setFitHeight(image.getHeight());
                fx_ivImageViewer.setImage(image);
                fx_ivImageViewer.setPreserveRatio(true);
                fx_ivImageViewer.setPickOnBounds(true);
                avatarBox.getChildren().add(fx_ivImageViewer);
            });
        }

        // Replying has no target on this path, so the reply control is hidden whenever it exists.
        if (replyArrowBox != null) {
            replyArrowBox.setVisible(false);
        }
        // Removing a node that is not a child is a no-op, so rebuilding a notice card this way is
        // harmless.
        headerPane.getChildren().remove(menuBox);
        fx_hbIvStarContainer.getChildren().remove(fx_ivStar);

        if (isShortWithTimer) {
            TimerExecutor.getInstance().setMyAction(this::closeNotificationPane).startWithDelayInGUIThread(8000L);
        } else {
            TimerExecutor.getInstance().setMyAction(this::closeNotificationPane).startWithDelayInGUIThread(12000L);
        }
        if (AudioCaller.getActiveLine() == null) {
            if (mode == 2) {
                playHardwareConnected(true);
            } else {
                if (mode < 0) {
                    playMessageNotification();
                } else playHardwareConnected(mode == HARDWARE_INSERTED);
            }
        }
        layoutChildren();
        layout();

        // Same height formula as the message path, without the meeting case.
        double textHeight = Math.min(100, getTextHeight(content));

        double height = textHeight + lineHeight * (rightBox.getBottom() != null ? 3 : 2) + 15;

        addStyledTextArea(content, mode);
        if (!textPane.getChildren().isEmpty()) {
            setHeight(height, textHeight);
            notification.addNotificationPane(this);
        }
    }

    /**
     * Runs only while no reply pane is attached; the work itself is deferred with runLater. It
     * attaches a 46 px reply row whose width follows rightBox minus 100, hides the menu and the
     * reply arrow, and pins the card. The card then grows by 46 plus 40 for meetings or 10
     * otherwise, so a 101 px card becomes 157 px.
     */
    private void replyAction() {
        if (rightBox.getBottom() == null) {
            ClientSingleton.getInstance().runLater(() -> {
                replyPane = getReplyPane();
                double initialReplyHeight = 46;
                replyPane.setPrefHeight(initialReplyHeight);
                replyPane.prefWidthProperty().bind(rightBox.widthProperty().subtract(100));
                rightBox.setBottom(replyPane);
                fx_ivMenu.hideMenu();
                if (replyArrowBox != null) {
                    replyArrowBox.setVisible(false);
                }
                canHide = false;
                rightBox.requestFocus();
                double extra = messageInfo.getType() == 23 ? 40 : 10;
                double newHeight = getMinHeight() + initialReplyHeight + extra;
                setMinHeight(newHeight);
                setMaxHeight(newHeight);
                notification.resizeNotificationsPane();
            });
        }
    }

    /**
     * Unbinding first stops the discarded pane from tracking rightBox's width. The card's pinned
     * height is not reduced here; the next setHeight call or the close resets it.
     */
    private void removeReplyPane() {
        if (rightBox.getBottom() != null && replyPane != null) {
            replyPane.prefWidthProperty().unbind();
            rightBox.setBottom(null);
            replyPane = null;
            if (replyArrowBox != null) {
                replyArrowBox.setVisible(true);
            }
        }
    }

    /**
     * Create contents of the this.
     */
    private void initComponents() {
        // Leaves a 5 px gap below the card when its parent is a VBox.
        VBox.setMargin(this, new Insets(0, 0, 5, 0));
        getStylesheets().clear();
        // The CSS is applied at once so that the sizes set below are computed with the stylesheet
        // already in effect.
        getStylesheets().add(MyUtils.getResourceUrl(NotificationPane.class, "/extracss/mynotifycontextmenu.css"));
        applyCss();
        setMaxWidth(EXPANDED_WIDTH + 20);
        setMinWidth(EXPANDED_WIDTH + 20);
        // Initial height is two rows plus one content line plus 20. The maximum is lifted again at
        // the end of construction, and setHeight pins the real value during a build.
        setPrefHeight(2 * lineHeight + myStyledTextArea.getLineHeightForContent() + 20);
        setMaxHeight(2 * lineHeight + myStyledTextArea.getLineHeightForContent() + 20);
        //=======================inner layout====================================
        HBox leftBox = new HBox();
        leftBox.setPrefWidth(20);
        leftBox.setAlignment(Pos.TOP_CENTER);
        leftBox.setPadding(new Insets(5, 10, 0, 0));
        VBox.setVgrow(leftBox, Priority.ALWAYS);
        // The close column is bound to the card height, so the close button stays at the top of a
        // full-height strip.
        leftBox.prefHeightProperty().bind(heightProperty());
        ImageButton closeImageButton = new ImageButton(false);
        leftBox.getChildren().add(closeImageButton);
        closeImageButton.setImagePath("profiles/close.png");
        closeImageButton.setSize(24, 24);
        closeImageButton.setIsRounded(true);
        closeImageButton.setStyle(null);
        closeImageButton.addMouseEventHandler(event -> {
            if (ClientSingleton.IS_DEBUG_MODE())
                ClientSingleton.toLog(this.getClass().getSimpleName(), "closeImageButton pressed ");
            closeNotificationPane();
        });
        VBox superMain = new VBox();
        superMain.setPadding(new Insets(5, 5, 5, 5));
        // Content column width follows the card width minus 30 px, which leaves room for the close
        // column.
        superMain.prefWidthProperty().bind(widthProperty().subtract(30));
        HBox mainBox = new HBox();
        mainBox.prefWidthProperty().bind(superMain.prefWidthProperty());
        mainBox.prefHeightProperty().bind(superMain.heightProperty());

        getChildren().addAll(leftBox, superMain);

        //=====================Avatar===========================
        avatarBox = new HBox();
        avatarBox.setMaxWidth(35);
        avatarBox.setMinWidth(35);
        avatarBox.setPrefWidth(35);
        // Avatar column is 35 px wide and 10 px shorter than the card.
        avatarBox.prefHeightProperty().bind(heightProperty().subtract(10));
        HBox.setMargin(avatarBox, new Insets(5, 5, 0, 10));
        avatarBox.setAlignment(Pos.TOP_CENTER);
        rightBox = new BorderPane();
        rightBox.prefWidthProperty().bind(superMain.prefWidthProperty());
        //======================main content part===================
        mainBox.getChildren().addAll(avatarBox, rightBox);
        // Needs rightBox and the shared text area to exist, and must run before any build. It
        // creates the header, textPane and the menu.
        setContentWithHeader();
        //=======================footer===============================
        HBox footer = getFooter();
        footer.prefWidthProperty().bind(widthProperty().subtract(30));
        superMain.getChildren().addAll(mainBox, footer);
        //=======================for right box========================
        setMaxHeight(Double.MAX_VALUE);
        // Kept aside here; buildAndShow(MessageInfo) inserts it into or removes it from the header
        // for each message.
        fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
        HBox.setMargin(fx_hbIvCallArrowContainer, new Insets(0, 5, 0, 5));
        //=========================apply skins========================
        Theme.getInstance().applyNotificationPaneTo(closeImageButton);
        Theme.getInstance().applyNotificationPaneTo(superMain);
    }

    /**
     * The header holds the name (which grows), the time, the star and the menu, in that order; the
     * call-state arrow is inserted in front later. The centre VBox starts with textPane only, and
     * meeting notices append a join button.
     */
    private void setContentWithHeader() {

        headerPane = new HBox();
        headerPane.prefWidthProperty().bind(rightBox.prefWidthProperty());
        headerPane.setMinHeight(lineHeight);
        headerPane.setMaxHeight(lineHeight);
        headerPane.setAlignment(Pos.CENTER_LEFT);

        fx_lbContactName = new MyLabel();
        HBox.setHgrow(fx_lbContactName, Priority.ALWAYS);
        fx_lbContactName.prefHeightProperty().bind(headerPane.heightProperty());
        fx_lbContactName.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        fx_lbContactName.setLabelFontColor("#ffffff");
        fx_lbContactName.setLabelFontSize(12);
        VBox.setVgrow(fx_lbContactName, Priority.ALWAYS);
        HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0, 10));
        headerPane.getChildren().add(fx_lbContactName);

        fx_lbMessageTime = new MyLabel();
        fx_lbMessageTime.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        fx_lbMessageTime.setLabelFontColor("#d0d2d7");
        fx_lbMessageTime.setLabelFontSize(12);
        fx_lbMessageTime.setTextAlignment(Pos.CENTER);
        fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
        fx_lbMessageTime.prefHeightProperty().bind(headerPane.heightProperty());
        HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 0));
        headerPane.getChildren().add(fx_lbMessageTime);

        fx_hbIvStarContainer = new HBox();
        fx_hbIvStarContainer.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbIvStarContainer, Priority.ALWAYS);
        fx_ivStar = new ImageButton();
        fx_ivStar.setSize(14, 14);
        fx_ivStar.setIsRounded(true);
        fx_ivStar.setImagePath("chat/messagecell/star_grey.png");
        fx_ivStar.setBackgroundColor("transparent");
        fx_ivStar.addMouseEventHandler(event -> makeStarMessage());

        HBox.setMargin(fx_ivStar, new Insets(0, 17, 0, 0));
        fx_hbIvStarContainer.getChildren().add(fx_ivStar);
        headerPane.getChildren().add(fx_hbIvStarContainer);

        rightBox.setTop(headerPane);
        VBox vBox = new VBox();
        textPane = new AnchorPane();
        vBox.getChildren().add(textPane);
        textPane.setStyle("-fx-background-color: transparent;");
        // The text pane never gets shorter than one content line.
        textPane.setMinHeight(myStyledTextArea.getLineHeightForContent());
        textPane.setMaxHeight(Double.MAX_VALUE);
        textPane.setPrefWidth(CONTENT_WIDTH);
        textPane.setMaxWidth(CONTENT_WIDTH);
        textPane.setMinWidth(CONTENT_WIDTH);
        textPane.setPadding(new Insets(5, 10, 5, 0));

        rightBox.setCenter(vBox);
        menuBox = new VBox();
        menuBox.setMinWidth(24);
        menuBox.setMaxWidth(24);
        ContextMenuImageButton menu = getMenu();
        menuBox.getChildren().add(menu);
        Pane pane = new Pane();
        VBox.setVgrow(pane, Priority.ALWAYS);
        menuBox.getChildren().add(pane);

        headerPane.getChildren().add(menuBox);
    }

    /**
     * Emails (type 5) must be EmailInfo instances. The text is the sender followed directly by the
     * subject, or by the body when the subject is empty or the literal string null. Map links and
     * file messages (image, sound or other) are replaced by localized summaries. All other
     * messages use the chat cell's content label, so getContent must not return null.
     */
    private String getTextContent() {
        String text;
        if (messageInfo.getType() == 5) {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            text = emailInfo.getFrom();
            if (emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0
                    && !"null".equals(emailInfo.getSubject())) {
                text += emailInfo.getSubject();
            } else if (emailInfo.getText() != null) {
                text += emailInfo.getText();
            }
        } else if (messageInfo.getContent().contains("https://www.google.com/maps/search/")) {
            text = ClientSingleton.getInstance().getString("notify_message4");
        } else {
            if (messageInfo instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) messageInfo;
                if (fileInfo.isImage()) {
                    text = ClientSingleton.getInstance().getString("notify_message3");
                } else {
                    if (ClientSingleton.getInstance().isSound(fileInfo)) {
                        text = ClientSingleton.getInstance().getString("notify_message1");
                    } else {
                        text = ClientSingleton.getInstance().getString("notify_message2");
                    }
                }
            } else{
                text = MessageInfoCellLabels.setContentLabel(messageInfo, true);
            }
        }
        return text;
    }

    /**
     * Assigned during construction by initComponents and setContentWithHeader.
     */
    private CallStateArrowPane fx_hbIvCallArrowContainer;
    private HBox headerPane;
    private HBox fx_hbIvStarContainer;
    private VBox menuBox;

    /**
     * The footer shows the emblem and type label on the left, plus a right-aligned reply control
     * when the connector can chat at construction time. The label, the arrow and the box all call
     * replyAction.
     */
    private HBox getFooter() {
        HBox hBox = new HBox();
        hBox.setMinHeight(lineHeight);
        hBox.setMaxHeight(lineHeight);
        hBox.setAlignment(Pos.CENTER_LEFT);

        imageViewer = new MyImageView(12, 12);
        imageViewer.setImage("notify_emblem.png");
        HBox.setMargin(imageViewer, new Insets(0, 5, 0, 0));
        messageTypeLabel = new MyLabel();
        messageTypeLabel.setText("personal_message");
        messageTypeLabel.setPrefHeight(lineHeight);
        messageTypeLabel.setLabelFontColor("white");
        messageTypeLabel.setLabelFontSize(11);
        HBox.setHgrow(messageTypeLabel, Priority.ALWAYS);

        MyLabel replyLabel = new MyLabel();
        replyLabel.setText("reply");
        replyLabel.setPrefHeight(lineHeight);
        replyLabel.setLabelFontColor("white");
        replyLabel.setLabelFontSize(11);
        HBox.setMargin(replyLabel, new Insets(0, 5, 0, 0));
        ArrowImageButton arrowImageButton = new ArrowImageButton();
        arrowImageButton.setBackgroundColor("transparent");
        arrowImageButton.setSize(15, 15);
        arrowImageButton.setIsRounded(true);
        arrowImageButton.addMouseEventHandler(event -> replyAction());


        ClientSingleton.getInstance().setMouseCursor(replyLabel);
        replyLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> replyAction());

        hBox.getChildren().addAll(imageViewer, messageTypeLabel);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (clientConnector.canChat()) {
                replyArrowBox = new HBox();
                replyArrowBox.setAlignment(Pos.CENTER_RIGHT);
                replyArrowBox.setMinWidth(150);
                replyArrowBox.getChildren().addAll(replyLabel, arrowImageButton);
                ClientSingleton.getInstance().setMouseCursor(replyArrowBox);
                replyArrowBox.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> replyAction());
                hBox.getChildren().addAll(replyArrowBox);
            }
        });

        VBox.setMargin(hBox, new Insets(0, 10, 0, 15));

        return hBox;
    }

    /**
     * Builds the reply row: a growing editor slot with audio-message and file buttons, and a send
     * button on the right. The editor itself is created by a later runLater and only then added to
     * replyTextPane.
     */
    private HBox getReplyPane() {
        HBox mainReply = new HBox();
        mainReply.setMinHeight(lineHeight);
        mainReply.setAlignment(Pos.CENTER_LEFT);
        //main text pane
        HBox withButtons = new HBox();
        withButtons.setAlignment(Pos.CENTER);
        withButtons.prefWidthProperty().bind(mainReply.widthProperty());
        AnchorPane replyTextPane = new AnchorPane();
        HBox.setHgrow(replyTextPane, Priority.ALWAYS);
        replyTextPane.setMinWidth(200);
        replyTextPane.prefHeightProperty().bind(mainReply.heightProperty());

        // %s is filled with the theme's second base colour through formatedString, which gives the
        // rounded field background.
        String style = " -fx-control-inner-background:%s;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-color: -fx-control-inner-background;";
        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        withButtons.setStyle(Theme.getInstance().formatedString(style, color));
        ImageButton audioMessage = new ImageButton();
        audioMessage.setImagePath("chat/bottompane/audio_message.png");
        audioMessage.setSize(16, 16);
        audioMessage.setBackgroundColor("transparent");
        // All three buttons go through action(), which looks up the session and then closes the
        // card. A file send, an audio message or a send therefore ends the notification.
        audioMessage.addMouseEventHandler(event -> action(this::callAudioMessagePane));

        ImageButton sendFile = new ImageButton();
        sendFile.setImagePath("chat/bottompane/file.png");
        sendFile.setSize(20, 20);
        sendFile.setBackgroundColor("transparent");
        sendFile.addMouseEventHandler(event -> action(this::sendChatFile));
        HBox.setMargin(sendFile, new Insets(0, 8, 0, 10));

        ImageButton sendMessage = new ImageButton(false);
        sendMessage.setImagePath("notification/send_message.png");
        sendMessage.setSize(16, 16);
        sendMessage.setBackgroundColor("transparent");
        sendMessage.addMouseEventHandler(event -> action(this::sendMessage));
        HBox.setMargin(sendMessage, new Insets(5, 10, 0, 10));

        ClientSingleton.getInstance().runLater(() -> initStiledTextArea(withButtons, replyTextPane, audioMessage, sendFile));

        HBox sendMessageBox = new HBox();
        sendMessageBox.setAlignment(Pos.TOP_CENTER);
        sendMessageBox.getChildren().add(sendMessage);
        sendMessageBox.prefHeightProperty().bind(mainReply.heightProperty());

        withButtons.getChildren().addAll(replyTextPane, audioMessage, sendFile);
        mainReply.getChildren().addAll(withButtons, sendMessageBox);
        replyTextPane.prefHeightProperty().bind(replyTextPane.heightProperty());
        return mainReply;
    }

    /**
     * Creates the reply editor with this card as its owner. Its boolean change listener shows the
     * audio and file buttons only when the value becomes false and the text is empty, and hides
     * them otherwise. The listener also binds Enter with the shortcut key to send, and Ctrl+Enter
     * to insert a newline and record the key.
     */
    private void initStiledTextArea(HBox withButtons, AnchorPane replyTextPane, ImageButton audioMessage, ImageButton sendFile) {
        replySyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) -> {
            String text = replySyledTextArea.getText();
            Nodes.addInputMap(replySyledTextArea, InputMap.consume(EventPattern.keyPressed(
                    new KeyCodeCombination(
                            KeyCode.ENTER, KeyCombination.SHORTCUT_ANY
                    )), event -> sendMessage()));
            Nodes.addInputMap(replySyledTextArea, InputMap.consume(EventPattern.keyPressed(
                    new KeyCodeCombination(
                            KeyCode.ENTER, KeyCombination.CONTROL_DOWN
                    )), event -> {
                lastPressedKey = event.getCode();
                replySyledTextArea.insertNewLineInText();
            }));
            if (!newValue && (text == null || text.isEmpty())) {
                if (!withButtons.getChildren().contains(audioMessage)) {
                    withButtons.getChildren().addAll(audioMessage, sendFile);
                }
            } else {
                withButtons.getChildren().remove(audioMessage);
                withButtons.getChildren().remove(sendFile);
            }
        });
        replySyledTextArea.prefWidthProperty().bind(replyTextPane.widthProperty());

        replySyledTextArea.setAutoHeight(true);

        replySyledTextArea.createPalaceHolder(1025);

        AnchorPane.setTopAnchor(replySyledTextArea, 4.);
        AnchorPane.setBottomAnchor(replySyledTextArea, 4.);
        AnchorPane.setRightAnchor(replySyledTextArea, 0.);
        AnchorPane.setLeftAnchor(replySyledTextArea, 0.);
        // Runs before the editor is attached. With height 0 the target is 8 + 8 = 16 against the
        // current 46, a delta of -30. On a first reply lastPressedKey is null, so nothing changes.
        resizeParent(0, 1);
        replyTextPane.getChildren().add(replySyledTextArea);
    }

    /**
     * Returns one line plus 10 for empty or null text. Otherwise it estimates the width as average
     * character width times length, with newlines turned into spaces. Any newline, or a width over
     * 306 px, counts as two lines, and three or more lines are never counted. With 60 characters
     * at 6 px each, 360 > 306, so the result is two lines plus 10.
     */
    private double getTextHeight(String content) {
        double singleLineHeight = myStyledTextArea.getLineHeightForContent();
        if (content == null || content.isEmpty()) {
            return singleLineHeight + 10;
        }

        double availableWidth = CONTENT_WIDTH - CONTENT_PADDING * 2;
        String flat = content.replace("\n", " ");
        double estimatedWidth = myStyledTextArea.getAvgCharWidthForText(flat) * flat.length();
        boolean needsTwoLines = content.contains("\n") ||
                estimatedWidth > availableWidth;

        return singleLineHeight * (needsTwoLines ? 2 : 1) + CONTENT_PADDING + 3;
    }

    /**
     * Your own messages show your own user info. Other senders are looked up as a contact by user
     * id or extension, then by number, and the session itself is the last fallback. Requires a
     * connector, and caps the avatar height at 32 px.
     */
    private Pane getAvatar(SessionInfo sessionInfo) {
        int avatarWidth = 32;

        AvatarPane avatarPane = AvatarPane.getInstance().setSize(avatarWidth);
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        if (messageInfo.getSenderId().equals(clientConnector.getUserId())) {
            avatarPane.setObjectInfo(clientConnector.getUserInfo(false));
        } else {
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserIdOrExt(messageInfo.getSenderId());
            if (optionalContactInfo.isEmpty()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                avatarPane.setObjectInfo(optionalContactInfo.get());
            } else {
                try {
                    avatarPane.setObjectInfo(sessionInfo);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        Pane pane = avatarPane.setDefaultBackgroundColor().build();
        pane.setMaxHeight(avatarWidth);
        return pane;
    }


    private ContextMenuImageButton getMenu() {
        // The builder callback clears the menu and refills it. Calls (type 8) get go to chat, copy
        // and call back; every other type gets go to chat, copy, forward and mark as read. With no
        // messageInfo, nothing is added.
        fx_ivMenu = new ContextMenuImageButton(() -> {
            if (messageInfo != null) {
                fx_ivMenu.clear();
                if (messageInfo.getType() == 8) {
                    fx_ivMenu.addMenuItem(menuItems[GO_TO_CHAT]);
                    fx_ivMenu.addMenuItem(menuItems[COPY]);
                    fx_ivMenu.addMenuItem(menuItems[CALL_BACK]);
                } else {
                    fx_ivMenu.addMenuItem(menuItems[GO_TO_CHAT]);
                    fx_ivMenu.addMenuItem(menuItems[COPY]);
                    fx_ivMenu.addMenuItem(menuItems[FORWARD]);
                    fx_ivMenu.addMenuItem(menuItems[MARK_AS_READ]);
                }
            }
            return null;
        });
        fx_ivMenu.setBackgroundColor("transparent");
        fx_ivMenu.setSize(14, 14);
        // Pressing the menu button pins the card so the message timer cannot close it while the
        // menu is open.
        fx_ivMenu.setOnMousePressed(event -> canHide = false);
        fx_ivMenu.setMenuWidth(100);

        javafx.scene.control.MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("notification_menu1");
        menuItem.setOnAction(event -> action(this::openSession));
        menuItems[GO_TO_CHAT] = menuItem;

        menuItem = ClientSingleton.getInstance().getMenuItem("notification_menu2");
        menuItem.setOnAction(event -> {
            String text = messageInfo.getContent();
            ClientSingleton.getInstance().toClipBoard(messageInfo,
                    text.contains("http:") ||
                            text.contains("https:") ||
                            text.contains("www."));
            fx_ivMenu.hideMenu();
            closeNotificationPane();
        });
        menuItems[COPY] = menuItem;

        menuItem = ClientSingleton.getInstance().getMenuItem("notification_menu3");
        menuItem.setOnAction(event -> {
            ClientSingleton.getInstance().shareMessage(messageInfo);
            fx_ivMenu.hideMenu();
            closeNotificationPane();
        });
        menuItems[FORWARD] = menuItem;

        menuItem = ClientSingleton.getInstance().getMenuItem("notification_menu4");
        // Mark as read goes through action() to sendRead, which hides the menu and closes again.
        // That second close is a no-op once the first has run.
        menuItem.setOnAction(event -> action(this::sendRead));
        menuItems[MARK_AS_READ] = menuItem;

        menuItem = ClientSingleton.getInstance().getMenuItem("notification_menu5");
        menuItem.setOnAction(event -> action(this::callBack));
        menuItems[CALL_BACK] = menuItem;

        fx_ivMenu.setImagePath("buttons/notify_menu.png");
        HBox.setMargin(fx_ivMenu, new Insets(0, 5, 0, 5));
        fx_ivMenu.setMinHeight(lineHeight);
        fx_ivMenu.setMaxHeight(lineHeight);
        return fx_ivMenu;
    }

    /**
     * Passes the cached session to the consumer synchronously. Otherwise it defers a connector
     * lookup by message id with runLater and passes the result on only if it is non-null. The card
     * is closed in every case, even before a deferred consumer has run.
     */
    private void action(Consumer<SessionInfo> consumer) {
        Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId());
        if (oSessionInfo.isPresent()) {
            consumer.accept(oSessionInfo.get());
        } else {
            ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                SessionInfo sessionInfo1 = clientConnector.getSession(ClientSingleton.getInstance().
                        getSessionInfoByMessageId(messageInfo.getId()).getSessionId());
                if (sessionInfo1 != null) {
                    consumer.accept(sessionInfo1);
                }
            }));
        }
        closeNotificationPane();
    }

    private void makeStarMessage() {
        // The starred state is read on the calling thread before the toggle. Bit 0 of the code
        // marks a starred message.
        boolean starred = (messageInfo.getCode() & 0x1) == 1;
        Observable.just(messageInfo)
                .observeOn(UpdateLists.scheduler)
                .doOnError(Throwable::printStackTrace)
                .doOnNext(message -> {
                    int code;
                    // Flips bit 0: a code of 1 sends 0 to unstar, and 0 sends 1 to star.
                    // markMessages runs only when both the session and a connector are found.
                    if ((messageInfo.getCode() & 0x1) == 1) {
                        code = 0;
                    } else {
                        code = 1;
                    }

                    Optional<SessionInfo> optionalSessionInfo = ClientSingleton.getInstance().getSessionInfo(
                            messageInfo.getSessionId());
                    if (optionalSessionInfo.isPresent()) {
                        Optional<ClientConnector> optionalClientConnector =
                                ClientSingleton.getInstance().getClientConnector();
                        if (optionalClientConnector.isPresent()) {
                            optionalClientConnector.
                                    get().
                                    markMessages(optionalSessionInfo.get(),
                                            Collections.singletonList(messageInfo),
                                            code);
                        }
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(o -> {
                    // Uses the state captured before the toggle: a starred message turns grey, an
                    // unstarred one turns yellow. The card then closes unless it has been pinned.
                    fx_ivStar.setImagePath(starred ? "chat/messagecell/star_grey.png" : "chat/messagecell/star_yellow.png");
                    if (canHide) closeNotificationPane();
                });
    }

    /**
     * Marks the session read on UpdateLists.scheduler. The subscriber runs on the JavaFX
     * scheduler; closeNotificationPane hands its removal to runLater.
     */
    private void sendRead(SessionInfo sessionInfo) {
        Observable.just(sessionInfo)
                .observeOn(UpdateLists.scheduler)
                .doOnError(Throwable::printStackTrace)
                .doOnNext(sessionInfo1 -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        clientConnector.sendRead(sessionInfo);
                    });
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(sessionInfo1 -> {
                    fx_ivMenu.hideMenu();
                    closeNotificationPane();
                });

    }

    /**
     * Broadcasts OPEN_SESSION with the session and tab 3, hides an open menu and closes the card.
     * The main window is shown 500 ms later through the timer.
     */
    private void openSession(SessionInfo sessionInfo) {
        if (notification != null) notification.suppressFocusRestore();
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", sessionInfo);
        data.put("tab", 3);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        if (fx_ivMenu.isShowing())
            fx_ivMenu.hideMenu();
        closeNotificationPane();
        TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelay(500);
    }

    /**
     * Places the call only for a non-null session. The menu is hidden and the card closed either
     * way.
     */
    private void callBack(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            AudioCaller.makeCall(sessionInfo, false);
        }
        fx_ivMenu.hideMenu();
        closeNotificationPane();
    }

    private void callAudioMessagePane(SessionInfo sessionInfo) {
        new AudioMessagePane(sessionInfo, 0).show();
    }

    /**
     * Adapter so the send button fits action(). The session argument is ignored, because
     * sendMessage(String) resolves its own.
     */
    private void sendMessage(SessionInfo sessionInfo) {
        sendMessage();
    }

    /**
     * Sends only non-empty editor text, then calls setTAText on the editor.
     */
    private void sendMessage() {
        if (!replySyledTextArea.getText().isEmpty()) {
            sendMessage(replySyledTextArea.getTextString());
            replySyledTextArea.setTAText();
        }
    }

    /**
     * Safe to call repeatedly. The outer check skips cards that are already closed, and the check
     * inside runLater drops removals queued before the first one ran. Each run that removes the
     * card also drops the reply pane, releases view resources and removes any meeting button, so
     * only textPane remains.
     */
    public void closeNotificationPane(){
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(this.getClass().getSimpleName(), "closeNotificationPane notification = " + notification);
        if (notification != null) {
            notification.suppressFocusRestore();
            ClientSingleton.getInstance().runLater(() -> {
                if (notification == null) return;
                notification.removeNotification(NotificationPane.this);
                removeReplyPane();
                ClientSingleton.getInstance().releaseViewResources(NotificationPane.this);
                notification = null;
                if (ClientSingleton.IS_DEBUG_MODE())
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "closeNotificationPane : closed");
                if (((VBox) rightBox.getCenter()).getChildren().size() == 2)
                    ((VBox) rightBox.getCenter()).getChildren().remove(1);
            });
        }
    }

    private void sendChatFile(SessionInfo sessionInfo) {
        // The chooser starts in the user's home directory and is owned by this card's window, so
        // the card must still be in a scene.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());

        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));

        Stage stage = (Stage) getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            String fileName = file.getName();
            int filelength = (int) file.length();
            byte[] data = new byte[filelength];
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                // The file is read fully first, so a read failure ends up in the alert below
                // before anything is sent.
                fis.read(data);
                fis.close();

                // A chat-capable session gets the file through the connector. Otherwise it goes
                // out as MMS when the session allows MMS, and is dropped silently when it does
                // not.
                if (sessionInfo.canChat()) {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendFile(file, sessionInfo, 0));
                } else {
                    if (ClientSingleton.getInstance().canMMS(sessionInfo)) {
                        AudioCaller.sendSmsMms(sessionInfo, file, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MyUtils.showAlert(e.getMessage());
            }
        }
    }

    /**
     * After a 1 s delay, plays the inserted or removed wav from the sounds folder under the
     * working directory. Playback errors are only printed.
     */
    private void playHardwareConnected(boolean isHardwareInserted) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> TimerExecutor.getInstance().setMyAction(() -> {
            String filename = System.getProperty("user.dir") + "/sounds/";
            if (isHardwareInserted) {
                filename += "hardware_insert.wav";
            } else {
                filename += "hardware_remove.wav";
            }
            try {
                clientConnector.playFile(new File(filename), 0, -1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).startWithDelay(1000));
    }

    /**
     * Stays silent while any line is working or the connector reports active calls. Otherwise,
     * after 1 s, it plays the configured prompt file if it exists, and the default notify.wav from
     * the working directory if not.
     */
    private void playMessageNotification() {
        if (AudioCaller.getWorkingLinesCount() > 0) return;
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (!clientConnector.hasActiveCalls()) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    String filename = (String) clientConnector.getProperty("Message notification prompt");
                    if (filename == null || !(new File(filename).exists())) {
                        filename = System.getProperty("user.dir") + "/sounds/notify.wav";
                    }
                    try {
                        clientConnector.playFile(new File(filename), 0, -1, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).startWithDelay(1000);
            }
        });
    }

    /**
     * Acts only while a reply pane is attached. The target row height is the reported height plus
     * 16. For example, a report of 40 gives 56 against the current 46, so the row and the card
     * both grow by 10. A delta of 0 returns early.
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        if (rightBox.getBottom() == null || replyPane == null) return;
        ClientSingleton.getInstance().runLater(() -> {
            int heightPane = height + 8;
            double delta = (heightPane + 8) - replyPane.getPrefHeight();
            if (delta == 0) return;
            if (lastPressedKey != null &&
                    (lastPressedKey.equals(KeyCode.DELETE) ||
                            lastPressedKey.equals(KeyCode.BACK_SPACE)
                            || !(heightPane < replySyledTextArea.getLayoutBounds().getHeight()))) {
                // The reply pane takes heightPane + 8, while the whole notification grows by delta.
                // Min and max stay equal, so the notification's height remains pinned.
                replyPane.setPrefHeight(heightPane + 8);
                replyPane.layout();
                double newPaneHeight = getMinHeight() + delta;
                setMinHeight(newPaneHeight);
                setMaxHeight(newPaneHeight);
                notification.resizeNotificationsPane();
            }
        });
    }


    /**
     * Resolves the session from the cache, or through the connector by message id. A channel
     * message with bit 0x20 set and 0x10 clear, such as code 0x20, is a chat request: it is
     * accepted first and the reply is sent into the returned session. That branch neither closes
     * the card nor marks the session read. A code of 0x30 takes the normal path.
     */
    @Override
    public void sendMessage(String message) {
        ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId())
                .or(() -> ClientSingleton.getInstance().getClientConnector().map(clientConnector ->
                        clientConnector.getSessionInfoByMessageId(messageInfo.getId())))
                .ifPresent(sessionInfo -> {
            if (sessionInfo.isChannel() &&
                    (messageInfo.getCode() & 0x20) != 0 &&
                    (messageInfo.getCode() & 0x10) == 0) {

                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        SessionInfo sessionInfo1 = clientConnector.acceptChatRequest(messageInfo);
                        if (sessionInfo1 != null) {
                            clientConnector.sendMessage(message, sessionInfo1);
                            ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // A session that cannot chat but allows SMS or MMS gets the text that way; any
                // other session goes through the connector as chat.
                if (!sessionInfo.canChat() &&
                        (ClientSingleton.getInstance().canSMS(sessionInfo) ||
                                ClientSingleton.getInstance().canMMS(sessionInfo))) {
                    AudioCaller.sendSmsMms(sessionInfo, message, false);
                } else {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        clientConnector.sendMessage(message, sessionInfo);
                    });
                }
                // Closes the card and then marks the session read. The close inside sendRead finds
                // the card already closed and does nothing.
                closeNotificationPane();
                sendRead(sessionInfo);
            }
        });
    }

    /**
     * Does nothing in this card.
     */
    @Override
    public void clearEditedMessage() {

    }

    /**
     * Does nothing in this card.
     */
    @Override
    public void clearMessagePane(int height) {

    }

    private void addStyledTextArea(String text, int mode) {
        // The area taken out of the previous scroll pane is disposed unless it is the field
        // myStyledTextArea, which is then wrapped in a new scroll pane. The local variable here shadows
        // that field.
        if (!textPane.getChildren().isEmpty()) {
            VirtualizedScrollPane virtualizedScrollPane = ((VirtualizedScrollPane) textPane.getChildren().get(0));
            virtualizedScrollPane.getStylesheets().clear();
            MyStyledTextArea myStyledTextArea = (MyStyledTextArea) virtualizedScrollPane.removeContent();
            if (myStyledTextArea != this.myStyledTextArea) myStyledTextArea.dispose();
        }

        textPane.getChildren().clear();
        // The notification text is read-only, and is refilled from scratch for each build.
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setContentToStyledTextArea(text);
        // A new scroll pane wraps the shared area on each build and gets the notification
        // scrollbar stylesheet.
        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane(myStyledTextArea);
        virtualizedScrollPane.getStylesheets().clear();
        virtualizedScrollPane.getStylesheets().add(MyUtils.getResourceUrl(InnerTextArea.class, "/extracss/myvnotifyscrollpane.css"));
        virtualizedScrollPane.applyCss();

        AnchorPane.setTopAnchor(virtualizedScrollPane, 0.);
        AnchorPane.setBottomAnchor(virtualizedScrollPane, 0.);
        AnchorPane.setRightAnchor(virtualizedScrollPane, 0.);
        AnchorPane.setLeftAnchor(virtualizedScrollPane, 0.);
        ClientSingleton.getInstance().setMouseCursor(myStyledTextArea);
        // A negative mode installs the open-conversation handler, BLF_STATUS_CHANGED installs the
        // double-click call handler, and any other mode leaves the text without a click action.
        if (mode < 0) {
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
        } else if (mode == BLF_STATUS_CHANGED) {
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_PRESSED, callBlfEventHandler);
        }
        textPane.getChildren().add(virtualizedScrollPane);
    }

    /**
     * Returns null for cards built from the string overloads.
     */
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
}
