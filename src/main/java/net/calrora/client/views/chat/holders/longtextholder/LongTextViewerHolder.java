/*
 * Shows a fixed-height, non-scrollable preview of a long text message inside a chat cell, with a
 * gradient fade and a "show more" button that opens the full text through LongTextViewerPane. bind
 * builds the read-only styled text area and the overlay, replaces any earlier children, then
 * schedules a delayed layout pass that scrolls to the top and notifies the invalidate listener.
 * update, updateMessage, resize and resizeParent act only once bind has created the text area.
 * onRelease drops the text area on the UI thread, and those methods then return early until bind
 * runs again.
 */
package net.calrora.client.views.chat.holders.longtextholder;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

/**
 * The holder is passed as the owner of its MyStyledTextArea, so it implements the message-pane
 * callbacks; sendMessage, clearEditedMessage and clearMessagePane are empty here.
 */
public class LongTextViewerHolder extends AnchorPane implements IActionOnRelease, IInnerMessageTextArea {

    /**
     * Null until bind and again after onRelease, so the public methods and the delayed action
     * check it before use.
     */
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo messageInfo;
    private IInvalidateListener iInvalidateListener;

    public LongTextViewerHolder() {
        // Height is pinned at 300 px so each long-text preview takes the same space; the 290 px
        // text area and the 31 px bottom anchor fit inside it.
        setPrefHeight(300);
        setMinHeight(300);
        setMaxHeight(300);
        setPrefWidth(USE_COMPUTED_SIZE);

        // Clip the content to the holder's bounds once it is shown
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                Rectangle clip = new Rectangle();
                clip.widthProperty().bind(widthProperty());
                clip.heightProperty().bind(heightProperty());
                setClip(clip);
            }
        });
    }

    public void bind(IInvalidateListener listener, MessageInfo messageInfo,
                     int width, boolean isComment, String inputText, Color bubbleBgColor) {
        // messageInfo has to be assigned before buildTextArea, which tags the text area with its
        // id.
        this.messageInfo = messageInfo;
        this.iInvalidateListener = listener;

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);
        // Width left for text, for example 400 with left and right insets of 5 gives 400 - (10 +
        // CONTENT_PADDING), truncated to int.
        int adjustedWidth = width - (int)(getInsets().getRight() + getInsets().getLeft() + ChatCellPane.CONTENT_PADDING);

        myStyledTextArea = buildTextArea(adjustedWidth, isComment);
        myStyledTextArea.setContentToStyledTextArea(content);
        // The caret goes to the start so the preview shows the beginning of the message.
        myStyledTextArea.moveTo(0);

        AnchorPane.setTopAnchor(myStyledTextArea, 0d);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0d);
        AnchorPane.setRightAnchor(myStyledTextArea, 0d);
        // Leaves 31 px under the text for the overlay's button row, while the gradient above it
        // overlaps the lower part of the text.
        AnchorPane.setBottomAnchor(myStyledTextArea, 31d);

        VBox overlay = buildOverlay(bubbleBgColor);
        AnchorPane.setBottomAnchor(overlay, 0d);
        AnchorPane.setLeftAnchor(overlay, 0d);
        AnchorPane.setRightAnchor(overlay, 0d);

        // setAll replaces children from an earlier bind, so binding again does not stack text
        // areas or overlays.
        getChildren().setAll(myStyledTextArea, overlay);

        // After a 50 ms delay on the GUI thread, CSS and layout are forced on the holder and the
        // text area, the view is reset to the top, and invalidate(0) is sent to the listener
        // passed to this bind call.
        TimerExecutor.getInstance().setMyAction(() -> {
            applyCss();
            layout();
            if (myStyledTextArea != null) {
                myStyledTextArea.applyCss();
                myStyledTextArea.layout();
                myStyledTextArea.scrollYToPixel(0);
            }
            listener.invalidate(0);
        }).startWithDelayInGUIThread(50);
    }

    /**
     * Only the width changes; the text area's height stays at 290 px.
     */
    public void resize(int width) {
        if (myStyledTextArea == null) return;

        int adjustedWidth = (width - (int)(getInsets().getRight() + getInsets().getLeft() + ChatCellPane.CONTENT_PADDING));

        myStyledTextArea.setFixedWidth(adjustedWidth);
        myStyledTextArea.setMinWidth(adjustedWidth);
    }

    public void refreshBackground() {
        if (myStyledTextArea != null) {
            myStyledTextArea.clearStyleInSelection();
        }
    }

    public void updateMessage() {

        if (myStyledTextArea == null || messageInfo == null) {
            return ;
        }

        myStyledTextArea.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(messageInfo));
        myStyledTextArea.moveTo(0);
        myStyledTextArea.scrollYToPixel(0);
    }

    /**
     * The message is stored before the null check, so openViewer and updateMessage use the new
     * message even when no text area exists.
     */
    public void update(MessageInfo messageInfo, boolean isComment, int width) {
        this.messageInfo = messageInfo;
        if (myStyledTextArea == null) return;

        myStyledTextArea.clear();
        myStyledTextArea.setContentToStyledTextArea(MessageInfoCellLabels.setContentLabel(messageInfo));
        myStyledTextArea.moveTo(0);
        myStyledTextArea.scrollYToPixel(0);
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // Only the preferred height is changed; the text area's min and max stay at 290 from
        // buildTextArea, and the holder stays at 300.
        if (myStyledTextArea != null) {
            myStyledTextArea.setPrefHeight(height);
        }
    }
    @Override
    public void sendMessage(String message) {}

    @Override
    public void clearEditedMessage() {}

    @Override
    public void clearMessagePane(int height) {}

    @Override
    public void onRelease() {
        // The cleanup runs through runLater, so the text area and the children are cleared on the
        // UI thread.
        ClientSingleton.getInstance().runLater(() -> {
            if (myStyledTextArea != null) {
                myStyledTextArea.clear();
                myStyledTextArea = null;
            }
            getChildren().clear();
        });
    }

    private MyStyledTextArea buildTextArea(int width, boolean isComment) {
        String color = Theme.getInstance().getCommentTextFill(isComment);
        MyStyledTextArea ta = new MyStyledTextArea(this, null, color, 15);
        ta.setPadding(new Insets(5,5,-2,-2));
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.setMaxHeight(290);
        ta.setMinHeight(290);
        ta.setPrefHeight(290);
        // Every scroll event over the text area is consumed, so the preview never scrolls and the
        // full text is reached only through the button.
        ta.addEventFilter(ScrollEvent.SCROLL, event -> {
            event.consume();
        });
        ta.setFixedWidth(width);
        ta.setMinWidth(width);
        ta.setTag(messageInfo.getId());
        if (isComment) {
            ta.setTextStyle(color, 15);
        }
        return ta;
    }

    private VBox buildOverlay(Color bubbleBgColor) {
        // A proportional vertical gradient runs from transparent at the top to the bubble color at
        // the bottom, so the text fades into the bubble above the button.
        LinearGradient gradient = new LinearGradient(
                0, 0, 0, 1,
                true, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.TRANSPARENT),
                new Stop(1.0, bubbleBgColor)
        );

        Region gradientRect = new Region();
        gradientRect.setMaxWidth(Double.MAX_VALUE);
        gradientRect.setPrefHeight(110);
        gradientRect.setMaxHeight(110);
        gradientRect.setBackground(new Background(new BackgroundFill(
                gradient, CornerRadii.EMPTY, Insets.EMPTY
        )));
        // The gradient ignores the mouse, and the overlay's pickOnBounds is false, so only the
        // button itself takes clicks inside the overlay.
        gradientRect.setMouseTransparent(true);
        gradientRect.setEffect(new GaussianBlur(12));

        VBox overlay = new VBox(gradientRect, getButton());
        overlay.setPadding(new Insets(0, 10, 0, 0));
        overlay.setAlignment(Pos.BOTTOM_RIGHT);
        overlay.setPickOnBounds(false);
        return overlay;
    }

    private Pane getButton() {

        String labelText = ClientSingleton.getInstance().getString("show_more");

        MyLabelButton myLabelButton = new MyLabelButton(labelText, 18);
        ClientSingleton.getInstance().setMouseCursor(myLabelButton);
        myLabelButton.setButtonTextFill("white");
        myLabelButton.setButtonBackgroundCustom("#1C1C1C", "white");
        // The button is as wide as the label's measured text plus 20 px, so a 70 px label gives a
        // 90 px button.
        double width = new Text(labelText).getLayoutBounds().getWidth();
        myLabelButton.setButtonWidth((int) width + 20);
        myLabelButton.addMouseEventHandler(e -> {
            openViewer();
            e.consume();
        });
        return  myLabelButton;

    }

    /**
     * Does nothing while messageInfo is null.
     */
    private void openViewer() {
        if (messageInfo != null) {
            LongTextViewerPane.show(messageInfo);
        }
    }

}
