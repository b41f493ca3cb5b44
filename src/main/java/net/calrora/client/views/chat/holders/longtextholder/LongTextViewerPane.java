/*
 * Shows one chat message's full text in a separate popup window, with actions to reply, copy,
 * forward, star, delete and edit it. The static show method keeps a single viewer: while its popup
 * is open, a new message replaces the content of that viewer rather than opening a second one. The
 * constructor builds a fixed top bar, a scrollable text area and a swappable bottom bar, and
 * registers for message-removed and message-edited notifications. Editing mode swaps the action
 * bar for Cancel and Save buttons and makes the text area editable. close leaves editing mode
 * first and only a second close tears the viewer down.
 */
package net.calrora.client.views.chat.holders.longtextholder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.FadeTransition;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.MessageInfo;

public class LongTextViewerPane extends AnchorPane implements IGUIObservable {

    /**
     * Mode values stored in currentMode; every mode-dependent label and bar is rebuilt through
     * switchMode so the labels match this value.
     */
    private final int READING_MODE = 0;
    private final int EDITING_MODE = 1;
    private int currentMode = READING_MODE;

    private static final int LONG_TEXT_VIEWER_WIDTH = 700;
    private static final int LONG_TEXT_VIEWER_HEIGHT = 600;

    private static final double TOP_BAR_PAD = 5;
    private static final double TOP_BAR_H = 56;
    private static final double BOTTOM_BAR_H = 40;
    private static final double BTN_SIZE = 28;
    private static final double CLOSE_SIZE = 28;
    private static final int FADE_MS = 180;

    /**
     * The one viewer whose popup may still be open; show reuses it, and close clears it only when
     * it still points at the closing instance.
     */
    private static volatile LongTextViewerPane activeViewer = null;

    private MessageInfo messageInfo;
    private final Pane rootPane;

    protected String getCloseImagePath() {
        return "chat/longmessageviewer/clear_default.png";
    }

    protected String getClosePressedImagePath() {
        return "chat/longmessageviewer/clear_pressed.png";
    }

    protected String getCloseHoverImagePath() {
        return "chat/longmessageviewer/clear_hover.png";
    }

    protected String getReplyImagePath() {
        return "chat/longmessageviewer/reply.png";
    }

    protected String getCopyImagePath() {
        return "chat/longmessageviewer/copy.png";
    }

    protected String getForwardImagePath() {
        return "chat/longmessageviewer/forward.png";
    }

    protected String getStarImagePath() {
        return "chat/longmessageviewer/star.png";
    }

    protected String getStarActiveImagePath() {
        return "chat/longmessageviewer/star_yellow.png";
    }

    protected String getDeleteImagePath() {
        return "chat/longmessageviewer/delete.png";
    }

    protected String getEditImagePath() {
        return "chat/longmessageviewer/edit.png";
    }

    protected String getEditBigImagePath() {
        return "chat/longmessageviewer/edit_big.png";
    }



    /**
     * Returns at once on a null message; all other work is posted through runLater so the
     * activeViewer check and the node building happen together on the UI thread.
     */
    public static void show(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }

        ClientSingleton.getInstance().runLater(() -> {
            LongTextViewerPane current = activeViewer;
            // A viewer counts as reusable only while its popup is showing; a closed or
            // not-yet-shown viewer leads to a fresh one.
            if (current != null && current.myPopupWindow != null && current.myPopupWindow.isShowing()) {
                current.updateContent(messageInfo);
                current.myPopupWindow.getStage().toFront();
                return;
            }

            Pane rootPane = getRootPane();
            LongTextViewerPane v = new LongTextViewerPane(messageInfo, rootPane);
            activeViewer = v;
            rootPane.getChildren().add(v);
            // The popup is created after the viewer is in the root pane and focused, so Escape
            // reaches the key handler from the start; v::close is passed so hiding the window also
            // runs close.
            v.requestFocus();
            v.myPopupWindow = onShow(rootPane, v.topBar, v::close);
        });
    }

    /**
     * The observer is registered here and removed in close, so each viewer that is built must be
     * closed to stop receiving notifications.
     */
    private LongTextViewerPane(MessageInfo messageInfo, Pane rootPane) {
        this.messageInfo = messageInfo;
        this.rootPane = rootPane;

        Theme.getInstance().applyTo(Constants.VIRTUALIZED_SCROLL, rootPane);
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, rootPane);
        initObservable();

        // Size follows the root pane; close unbinds these so the pane no longer tracks the root
        // pane afterwards.
        this.prefWidthProperty().bind(rootPane.widthProperty());
        this.prefHeightProperty().bind(rootPane.heightProperty());
        setFocusTraversable(true);

        buildLayout();
        buildKeyboard();

        // Starts fully transparent and fades to opacity 1 over FADE_MS (180 ms).
        setOpacity(0);
        FadeTransition ft = new FadeTransition(Duration.millis(FADE_MS), this);
        ft.setToValue(1);
        ft.play();
    }

    /*   Layout   */

    /* centerVBox is anchored below the top bar's visual height
       (hBox.pref + top + bottom padding) plus TOP_BAR_PAD */
    private void buildLayout() {
        // topBar must exist before its height is read below to place centerVBox.
        topBar = buildTopBar();

        /* Top bar sits near the top of the AnchorPane */
        AnchorPane.setTopAnchor(topBar, 10.0);
        AnchorPane.setLeftAnchor(topBar, 0.0);
        AnchorPane.setRightAnchor(topBar, 0.0);

        /* center preview box */
        centerVBox.setStyle(
                "-fx-background-color: white; " +
                        "-fx-border-radius: 13 13 13 13;" +
                        "-fx-background-radius: 13 13 13 13;" +
                        "-fx-border-color:#E1E1E2;" +
                        "-fx-padding: 5,0,5,0");

        // With TOP_BAR_H 56 and 5 top and bottom padding this is 66, so centerVBox starts at 66 +
        // 5 = 71 from the top, while its bottom anchor of BOTTOM_BAR_H (40) leaves room for the
        // action bar.
        final double topBarH = topBar.getPrefHeight() + topBar.getPadding().getTop() + topBar.getPadding().getBottom();
        AnchorPane.setTopAnchor(centerVBox, topBarH + TOP_BAR_PAD);
        AnchorPane.setLeftAnchor(centerVBox, 0.0);
        AnchorPane.setRightAnchor(centerVBox, 0.0);
        AnchorPane.setBottomAnchor(centerVBox, BOTTOM_BAR_H);

        myStyledTextArea = buildTextArea();
        VirtualizedScrollPane<MyStyledTextArea> scrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
        VBox.setVgrow(scrollPane, javafx.scene.layout.Priority.ALWAYS);
        // Width is chained from centerVBox to the scroll pane to the text area, so wrapped lines
        // follow the window width.
        myStyledTextArea.prefWidthProperty().bind(scrollPane.widthProperty());
        scrollPane.prefWidthProperty().bind(centerVBox.widthProperty());
        centerVBox.getChildren().add(scrollPane);

        /* Bottom action bar */
        bottomBar = buildBottomBar();
        AnchorPane.setBottomAnchor(bottomBar, 0.0);
        AnchorPane.setLeftAnchor(bottomBar, 0.0);
        AnchorPane.setRightAnchor(bottomBar, 0.0);

        // The clip is added once the pane is in a scene and is bound to the pane's size, so
        // content is not drawn outside the pane's bounds; each new non-null scene gets a new clip.
        this.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
                clip.widthProperty().bind(this.widthProperty());
                clip.heightProperty().bind(this.heightProperty());
                setClip(clip);
            }
        });

        /* This Background */
        setStyle("-fx-background-color: white;");
        // Order sets stacking: centerVBox is added first, so the top and bottom bars paint above
        // it where they overlap.
        getChildren().addAll(centerVBox, topBar, bottomBar);
    }

    /**
     * Builds a read-only, wrapping text area filled with the message's display text; switchMode
     * turns editing on and off later.
     */
    private MyStyledTextArea buildTextArea() {
        String color = Theme.getInstance().getCommentTextFill(false);
        MyStyledTextArea ta = new MyStyledTextArea(null, null, color, 15);

        ta.setEditable(false);
        ta.setWrapText(true);

        /* No auto height: the text area fills the available height and scrolls */
        ta.setAutoHeight(false);
        ta.setMaxHeight(Double.MAX_VALUE);
        ta.setPrefHeight(USE_COMPUTED_SIZE);

        // The text area is never narrower than 660 but may grow wider with the scroll pane.
        final double CONTENT_W = 660;
        ta.setMinWidth(CONTENT_W);
        ta.setPrefWidth(CONTENT_W);
        ta.setMaxWidth(Double.MAX_VALUE);
        ta.setPadding(new Insets(10, 0, 0, 0));

        ta.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(messageInfo));

        return ta;
    }

    /* Escape closes the viewer */
    private void buildKeyboard() {
        // Every key press is consumed, not only Escape, so no key event leaves this pane; Escape
        // calls close, which in editing mode only returns to reading mode.
        this.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close();
            }
            e.consume();
        });
    }



    /**
     * Package-visible so show can hand it to onShow, which uses it to drag the popup.
     */
    HBox topBar;
    private final Label nameLabel = new Label();
    private final Label dateLabel = new Label();
    private final HBox dateLabelPane = new HBox();
    /**
     * Marker icon placed before the date by messageUpdated and removed from the date line on
     * entering editing mode.
     */
    private final MyImageView fx_ivUpdate = MyImageView.getInstance("chat/messagecell/mes_edit.png", 14, 14);

    /**
     * Each icon button is created with a transparent background at a fixed square size;
     * buildTopBar and buildBottomBar set the images and handlers.
     */
    private final ImageButton closeBtn = makeIconButton(CLOSE_SIZE);

    private final ImageButton replyBtn = makeIconButton(BTN_SIZE);
    private final ImageButton copyBtn = makeIconButton(BTN_SIZE);
    private final ImageButton forwardBtn = makeIconButton(BTN_SIZE);
    private final ImageButton starBtn = makeIconButton(BTN_SIZE);
    private final ImageButton deleteBtn = makeIconButton(BTN_SIZE);
    private final ImageButton editBtn = makeIconButton(BTN_SIZE);
    /**
     * Non-clickable icon shown at the left of the top bar only in editing mode; its click handler
     * only consumes the event.
     */
    private final ImageButton editor = makeIconButton(BTN_SIZE);

    /**
     * Set by show right after the pane is built, so it is null during construction; close and show
     * check it before use.
     */
    private MyPopupWindow myPopupWindow;

    private final VBox centerVBox = new VBox();

    private HBox bottomBar;
    /**
     * Created lazily on first entry to editing mode and then reused.
     */
    private HBox bottomEditorBar;
    private MyStyledTextArea myStyledTextArea;
    private VBox editorLabelBar;

    /**
     * The name and date labels are filled before dateLabel is put into dateLabelPane, and
     * messageUpdated then may put the edited marker in front of it.
     */
    private HBox buildTopBar() {
        nameLabel.setStyle(
                "-fx-text-fill: #1C1C1C;" +
                        "-fx-font-size: 16" + Theme.getFontResolution() + ";" +
                        "-fx-font-weight: bold;");
        nameLabel.setMaxWidth(Double.MAX_VALUE);

        dateLabel.setStyle(
                "-fx-text-fill: rgba(0,0,0,0.48);" +
                        "-fx-font-size: 12" + Theme.getFontResolution() + ";");
        dateLabel.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(dateLabel, Priority.ALWAYS);

        HBox.setMargin(fx_ivUpdate, new Insets(0, 5, 0, 0));
        deriveSenderAndDate();

        dateLabelPane.getChildren().add(dateLabel);
        messageUpdated();

        VBox infoBox = new VBox(2, nameLabel, dateLabelPane);
        infoBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        closeBtn.setImagePath(getCloseImagePath());
        closeBtn.setImageSize((int) CLOSE_SIZE, (int) CLOSE_SIZE);
        // Press shows the pressed image, enter and exit switch between hover and default; a click
        // closes the viewer.
        closeBtn.addMouseEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            closeBtn.setImagePath(getClosePressedImagePath());
            e.consume();
        });
        closeBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            close();
            e.consume();
        });
        closeBtn.addMouseEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            closeBtn.setImagePath(getCloseImagePath());
            e.consume();
        });
        closeBtn.addMouseEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            closeBtn.setImagePath(getCloseHoverImagePath());
            e.consume();
        });


        HBox bar = new HBox(infoBox, closeBtn);
        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(TOP_BAR_H);
        bar.setMinHeight(TOP_BAR_H);
        bar.setMaxHeight(TOP_BAR_H);
        bar.setPadding(new Insets(TOP_BAR_PAD, 0, TOP_BAR_PAD, 16));
        bar.setStyle("-fx-background-color: white;");
        // Clicks on the bar are consumed so they do not travel up to parent nodes.
        bar.setOnMouseClicked(e -> e.consume());
        return bar;
    }

    private HBox buildBottomBar() {
        replyBtn.setImagePath(getReplyImagePath());
        replyBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        replyBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            replyMessage();
            e.consume();
        });

        copyBtn.setImagePath(getCopyImagePath());
        copyBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        copyBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            copyMessage();
            e.consume();
        });

        forwardBtn.setImagePath(getForwardImagePath());
        forwardBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        forwardBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            forwardMessage();
            e.consume();
        });

        // The star image is picked from the current code instead of being fixed, unlike the other
        // buttons.
        updateStarButton();
        starBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            makeStarMessage();
            e.consume();
        });

        deleteBtn.setImagePath(getDeleteImagePath());
        deleteBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        deleteBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            deleteMessage();
            e.consume();
        });

        editBtn.setImagePath(getEditImagePath());
        editBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
        editBtn.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            switchMode(EDITING_MODE);
            e.consume();
        });

        // The edit button's visibility is decided once here and again in updateContent; it does
        // not change on its own as time passes.
        updateEditButtonVisibility();

        HBox spacingBox = new HBox();
        HBox.setHgrow(spacingBox, Priority.ALWAYS);

        // The spacing box takes all spare width, pushing reply to the left edge and the other
        // buttons to the right; deleteBtn is last so updateContent can append it back in the same
        // place.
        HBox bar = new HBox(20, replyBtn, spacingBox, editBtn, copyBtn, forwardBtn, starBtn, deleteBtn);
        if (!messageInfo.canBeDeleted()) {
            bar.getChildren().remove(deleteBtn);
        }
        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(BOTTOM_BAR_H);
        bar.setMinHeight(BOTTOM_BAR_H);
        bar.setMaxHeight(BOTTOM_BAR_H);
        bar.setOnMouseClicked(e -> e.consume());
        return bar;
    }

    /*   Data population   */

    private void deriveSenderAndDate() {

        // The default is the localized "my_message" text; a matching contact's trimmed toString
        // replaces it only when non-empty. The AtomicReference lets the lambda change the value.
        AtomicReference<String> name = new AtomicReference<>(ClientSingleton.getInstance().getString("my_message"));
        ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(contactInfo -> {
            String n = contactInfo.toString().trim();
            if (!n.isEmpty()) name.set(n);
        });

        // In reading mode the title is the sender; in editing mode it is the localized edit title
        // and the sender moves into the date line.
        nameLabel.setText(currentMode == READING_MODE ? name.get() : ClientSingleton.getInstance().getString("chat_edit_message"));

        // The date line is only written when a client connector is present; without one it keeps
        // its earlier text. Example in editing mode: sender name, a tab, then the formatted time.
        ClientSingleton.getInstance().getClientConnector().ifPresent(
                clientConnector -> dateLabel.setText(
                        (currentMode == EDITING_MODE ? name.get() + "\t" : "") + ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime())
                )
        );

    }

    /* Best-effort star action */
    private void makeStarMessage() {
        // Bit 0 of the code selects the request: code 5 has bit 0 set so 0 is sent, code 4 sends
        // 1.
        int code = ((messageInfo.getCode() & 1) == 1) ? 0 : 1;
        // The request runs on the calling UI thread; an exception is printed and the image is
        // refreshed anyway from messageInfo's code.
        ClientSingleton.getInstance().getClientConnector().ifPresent(c -> {
            ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(s -> {
                try {
                    c.markMessages(s, List.of(messageInfo), code);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        });
        updateStarButton();
    }

    private void replyMessage() {
        // Passes the message under "messageInfo" to the reply notification, then closes the
        // viewer.
        Map<String, Object> data = new HashMap<>();
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify("smile.uccproject.GET_REPLY_MESSAGE_INFO", data);
        close();
    }

    /**
     * Copies the same display text the text area shows; on null or empty text nothing is copied
     * and the viewer stays open.
     */
    private void copyMessage() {
        String text = MessageInfoCellLabels.setContentLabel(messageInfo);
        if (text != null && !text.isEmpty()) {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(text);
            Clipboard.getSystemClipboard().setContent(cc);

            close();
        }
    }

    private void forwardMessage() {
        ClientSingleton.getInstance().shareMessage(messageInfo);

        close();
    }

    private void deleteMessage() {
        // The delete request runs on the thread pool; only a successful call closes the viewer,
        // posted back through runLater, and a failure is printed and leaves it open.
        MyThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(c -> {
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(s -> {
                    try {
                        c.deleteMessage(s, messageInfo);
                        ClientSingleton.getInstance().runLater(this::close);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            });
        });
    }

    private void updateStarButton() {
        // Bit 0 of the code picks the yellow or plain star image; the size is set again after each
        // image change.
        boolean starred = (messageInfo.getCode() & 1) == 1;
        starBtn.setImagePath(starred ? getStarActiveImagePath() : getStarImagePath());
        starBtn.setImageSize((int) BTN_SIZE, (int) BTN_SIZE);
    }

    /**
     * Used by show to reuse an open viewer: editing mode is left first so the editor bars are
     * removed before the message changes.
     */
    private void updateContent(MessageInfo newMessage) {
        if (currentMode == EDITING_MODE) {
            switchMode(READING_MODE);
        }

        this.messageInfo = newMessage;
        myStyledTextArea.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(newMessage));
        // Caret and vertical scroll go back to the start so the new message is read from its top.
        myStyledTextArea.moveTo(0);
        myStyledTextArea.scrollYToPixel(0);

        deriveSenderAndDate();
        messageUpdated();
        updateStarButton();
        updateEditButtonVisibility();

        // The delete button is appended only if missing and removed otherwise, so repeated updates
        // never add it twice.
        if (newMessage.canBeDeleted()) {
            if (!bottomBar.getChildren().contains(deleteBtn)) {
                bottomBar.getChildren().add(deleteBtn);
            }
        } else {
            bottomBar.getChildren().remove(deleteBtn);
        }
    }

    /**
     * Visible only when the session exists, its status is not -3 and its dialog type is not 3, the
     * message status is -1, 0, 3 or 4, and the message is under an hour old.
     */
    private void updateEditButtonVisibility() {
        AtomicBoolean canEdit = new AtomicBoolean(false);

        ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo -> {
            boolean eligible = (sessionInfo.getStatus() != -3) && (sessionInfo.getDialogType() != 3);

            if (eligible) {
                int st = messageInfo.getStatus();
                if (st == -1 || st == 0 || st == 4 || st == 3) {
                    // Example: a message sent 59 minutes ago gives 3,540,000 ms, below 3,600,000,
                    // so editing is allowed; at 61 minutes it is not.
                    long ageMs = System.currentTimeMillis() - messageInfo.getTime();
                    /* messages can be edited within one hour */
                    if (ageMs < 3600000L) {
                        canEdit.set(true);
                    }
                }
            }
        });

        // setVisible keeps the button's layout slot, so the other buttons do not shift when it is
        // hidden.
        editBtn.setVisible(canEdit.get());
    }

    /* close */
    void close() {
        // First close while editing with an open popup only leaves editing mode; the next close
        // goes through the teardown below.
        if (currentMode == EDITING_MODE && myPopupWindow != null && myPopupWindow.isShowing()) {
            switchMode(READING_MODE);
        } else {
            // Teardown order: release the shared slot, stop notifications, unbind the size, then
            // hide the popup.
            if (activeViewer == this) activeViewer = null;

            ClientSingleton.getInstance().removeObserver(this, new String[]{IntentConstants.REMOVE_MESSAGE, Constants.MESSAGE_EDITED});
            prefWidthProperty().unbind();
            prefHeightProperty().unbind();
            if (myPopupWindow != null) myPopupWindow.hide();
        }


    }

    /**
     * Builds the popup's root: a rounded white box with a drop shadow, fixed at 700 by 600 by its
     * preferred and maximum sizes.
     */
    private static Pane getRootPane() {
        VBox vBox = new VBox();
        vBox.setPadding(new Insets(5, 15, 4, 15));
        vBox.setStyle("-fx-background-color: white;" +
                "-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";" +
                "-fx-background-insets: 4 4 4 4;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 12, 0.0, 0, 8);");
        vBox.setPrefWidth(LONG_TEXT_VIEWER_WIDTH);
        vBox.setPrefHeight(LONG_TEXT_VIEWER_HEIGHT);
        vBox.setMaxWidth(LONG_TEXT_VIEWER_WIDTH);
        vBox.setMaxHeight(LONG_TEXT_VIEWER_HEIGHT);

        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, vBox);

        return vBox;
    }

    /**
     * Except on Linux, an invisible zero-size utility stage at the centre of the current screen
     * becomes the popup's owner, and hiding that owner runs the close callback; on Linux the popup
     * has no owner and its own stage's hide event runs the callback.
     */
    private static MyPopupWindow onShow(Pane rootPane, final HBox topBar, final Runnable onCloseRequest) {
        boolean linux = ClientUtil.getOS() == ClientUtil.OS.LINUX;
        Window owner = null;
        if (!linux) {
            Stage pseudoOwner = new Stage();
            pseudoOwner.initStyle(StageStyle.UTILITY);
            pseudoOwner.setOpacity(0.0);
            pseudoOwner.setHeight(0.0);
            pseudoOwner.setWidth(0.0);
            Rectangle2D mainScreen = ClientSingleton.getInstance().getCurrentScreenBounds();
            pseudoOwner.setX(mainScreen.getMinX() + mainScreen.getWidth() / 2);
            pseudoOwner.setY(mainScreen.getMinY() + mainScreen.getHeight() / 2);
            pseudoOwner.show();
            pseudoOwner.setOnHidden(e -> onCloseRequest.run());
            owner = pseudoOwner;
        }

        // The top bar is given to initMotionListeners so the window is dragged by it.
        MyPopupWindow popup = MyPopupWindow.getNewInstance(rootPane, owner).initMotionListeners(topBar);
        if(linux) popup.getStage().setOnHidden(e -> onCloseRequest.run());

        // The popup is shown resizable, without modality, with a taskbar entry, and centred.
        ClientSingleton.getInstance().addToOpenedPopupsList(popup);

        popup.setResizable(true);
        popup.setNoneModality();
        popup.makeVisibleInTaskbar();
        popup.showInCenter();

        return popup;
    }

    private void initObservable() {
        ClientSingleton.getInstance().addObserver(this, new String[]{IntentConstants.REMOVE_MESSAGE, Constants.MESSAGE_EDITED});
    }

    /**
     * Notifications are matched to this viewer by message id, and data without a "messageInfo"
     * entry is ignored.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (IntentConstants.REMOVE_MESSAGE.equals(action)) {
            MessageInfo removed = (MessageInfo) data.get("messageInfo");
            if (removed != null && removed.getId().equals(messageInfo.getId())) {
                // A removed message closes the viewer through runLater.
                ClientSingleton.getInstance().runLater(this::close);
            }
        } else if (Constants.MESSAGE_EDITED.equals(action)) {
            MessageInfo edited = (MessageInfo) data.get("messageInfo");
            if (edited != null && edited.getId().equals(messageInfo.getId())) {
                // An edited message replaces the stored one and the shown text, whatever the
                // current mode, and may add the edited marker.
                messageInfo = edited;
                myStyledTextArea.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(messageInfo));
                messageUpdated();
            }
        }
    }

    /**
     * Shared factory for the field initialisers, which run before the constructor body.
     */
    private static ImageButton makeIconButton(double size) {
        ImageButton btn = new ImageButton(false);
        btn.setSize((int) size, (int) size);
        btn.setBackgroundColor("transparent");
        return btn;
    }

    /**
     * Adds and removes each bar only when needed, so calling it twice with the same mode leaves
     * one copy of each node.
     */
    private void switchMode(int mode) {
        if (mode == READING_MODE) {
            getChildren().remove(bottomEditorBar);
            topBar.getChildren().remove(editor);
            centerVBox.getChildren().remove(editorLabelBar);

            if(!getChildren().contains(bottomBar)){
                getChildren().add(bottomBar);
            }

            // Returning to reading mode brings back the action bar and, when the code allows, the
            // edited marker before the date.
            messageUpdated();
        } else {
            // The editor bottom bar and the icon are built once, on first entry to editing mode,
            // and reused afterwards. The label bar is rebuilt on every entry.
            if(bottomEditorBar == null) {
                bottomEditorBar = buildEditorBottomBar();
                AnchorPane.setBottomAnchor(bottomEditorBar, 0.0);
                AnchorPane.setLeftAnchor(bottomEditorBar, 0.0);
                AnchorPane.setRightAnchor(bottomEditorBar, 0.0);

                editor.setImagePath(getEditBigImagePath());
                editor.setImageSize(24, 24);
                editor.setPadding(new Insets(0, 20, 0, 0));
                editor.addMouseEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                    e.consume();
                });
            }
            // The label bar is built from the current text each time, so it shows the text as it
            // was before this edit started.
            editorLabelBar = buildEditorLabelBar();

            getChildren().remove(bottomBar);
            // The marker is taken off the date line while editing, since that line then holds the
            // sender as well.
            dateLabelPane.getChildren().remove(fx_ivUpdate);

            if(!getChildren().contains(bottomEditorBar)){
                getChildren().add(bottomEditorBar);
            }

            if(!topBar.getChildren().contains(editor)){
                topBar.getChildren().add(0, editor);
            }

            if(!centerVBox.getChildren().contains(editorLabelBar)){
                centerVBox.getChildren().add(0, editorLabelBar);
            }

        }
        // currentMode is set before deriveSenderAndDate so the labels match the new mode.
        myStyledTextArea.setEditable(mode == EDITING_MODE);

        currentMode = mode;
        deriveSenderAndDate();
    }

    /**
     * Cancel reloads the text from messageInfo before leaving editing mode, dropping typed
     * changes; Save calls sendUpdate first, so the typed text is stored in messageInfo before
     * reading mode returns.
     */
    private HBox buildEditorBottomBar() {
        HBox spacingBox = new HBox();
        HBox.setHgrow(spacingBox, Priority.ALWAYS);

        HBox bar = new HBox(20, spacingBox, getButton(ClientSingleton.getInstance().getString("cancel"), event -> {
            myStyledTextArea.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(messageInfo));
            switchMode(READING_MODE);
            event.consume();
        }, true), getButton(ClientSingleton.getInstance().getString("save"), event -> {
            sendUpdate();
            switchMode(READING_MODE);
            event.consume();
        }, false));

        bar.setAlignment(Pos.CENTER);
        bar.setPrefHeight(BOTTOM_BAR_H);
        bar.setMinHeight(BOTTOM_BAR_H);
        bar.setMaxHeight(BOTTOM_BAR_H);
        bar.setOnMouseClicked(e -> e.consume());
        bar.setPadding(new Insets(5, 0, 5, 0));

        return bar;
    }

    /**
     * Builds the "editing" banner at the top of centerVBox: a bold title over the message text in
     * a tinted box with a left accent border.
     */
    private VBox buildEditorLabelBar() {
        Label editLabel = new Label(ClientSingleton.getInstance().getString("editing"));
        editLabel.setStyle(
                "-fx-text-fill: #1C1C1C;" +
                        "-fx-font-size: 16" + Theme.getFontResolution() + ";" +
                        "-fx-font-weight: bold;" +
                        "-fx-background-color: transparent");
        editLabel.setMaxWidth(Double.MAX_VALUE);

        Label messageLabel = new Label(MessageInfoCellLabels.setContentLabel(messageInfo));
        messageLabel.setStyle(
                "-fx-text-fill: rgba(0,0,0,0.48);" +
                        "-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                        "-fx-background-color:transparent");
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        // The preview label is capped at 32 pixels high, so a long message shows only its first
        // lines.
        messageLabel.setMaxHeight(32.0);
        VBox.setVgrow(editLabel, Priority.ALWAYS);

        // This runs before switchMode sets currentMode, so these labels still show the old mode;
        // the call at the end of switchMode rewrites them.
        deriveSenderAndDate();

        VBox infoBox = new VBox(2, editLabel, messageLabel);
        infoBox.setStyle("-fx-background-color: rgba(52, 82, 251, 0.15); " +
                "-fx-padding: 12;" +
                "-fx-border-radius: 4;" +
                "-fx-background-radius: 4;" +
                "-fx-border-width: 0 0 0 2;" +
                "-fx-border-color:transparent," +
                "transparent," +
                "transparent," +
                "rgba(52, 82, 251, 0.30);");
        infoBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);
        infoBox.setPadding(new Insets(5, 5, 5, 5));
        VBox.setMargin(infoBox, new Insets(12, 12, 12, 12));

        return infoBox;
    }

    /**
     * The bordered style is used for Cancel and the filled style for Save; both get a fixed width
     * of 70.
     */
    private Pane getButton(String labelText, EventHandler<MouseEvent> eventHandler, boolean isWithBorder){
        MyLabelButton myLabelButton = new MyLabelButton(labelText, 30);
        ClientSingleton.getInstance().setMouseCursor(myLabelButton);
        myLabelButton.setButtonTextFill("#1C1C1C");

        if(isWithBorder){
            myLabelButton.setButtonBorderCustom("#1C1C1C", "white");
        } else
            myLabelButton.setButtonBackgroundCustom("#1C1C1C", "white");

        myLabelButton.setButtonWidth(70);

        myLabelButton.addMouseEventHandler(eventHandler);

        return myLabelButton;
    }

    /**
     * Shows the marker when bit 9 (value 512) of the code is set, for example code 513 gives 513 &
     * 512 = 512; it is inserted at index 0, before the date, and only if not already present.
     */
    private void messageUpdated() {
        if(((messageInfo.getCode() & 0x200) == 512 || messageInfo.getCode() == 512) && !dateLabelPane.getChildren().contains(fx_ivUpdate)) {
            dateLabelPane.getChildren().add(0, fx_ivUpdate);
        }
    }

    /**
     * Nothing is stored or sent when no client connector is present.
     */
    private void sendUpdate(){
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // The new text is stored into messageInfo on the calling thread, and the network
            // update then runs on the thread pool. A failure is printed and shown in an alert.
            messageInfo.setContent(myStyledTextArea.getText(), messageInfo.getType());
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo -> {
                    try {
                        clientConnector.updateMessage(sessionInfo, messageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.showAlert(e.getMessage());
                    }
                });
            });
        });
    }
}
