/*
 * Shows an alert of fixed size as a BorderPane inside a popup window: a header with an emblem and
 * a title, a text or custom content area, and a footer row of buttons. Callers chain setters such
 * as setTitle, setAutoClose and setMessage, then add buttons or call buildDialog, and finally show
 * the alert. setMessage does its layout work later on the GUI thread, where it creates the text
 * area and installs header, content and footer. buildDialog then uses that text area. The confirm
 * and cancel buttons added by buildDialog write a shared result flag, which showAndWait returns
 * once the window is hidden.
 */
package net.calrora.client.utils.viewers;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

public class MyAlert extends BorderPane {
    private MyPopupWindow myPopupWindow; // wrapper
    private String title = ClientSingleton.getInstance().getPackageName();
    private final int HEADER_HEIGHT = 60;
    private final int PANE_WIDTH = 350;
    /**
     * Built in a field initializer, so buttons can be added before any content exists; the same
     * box is reused and cleared by the build methods.
     */
    private final HBox footer = getFooter();
    private final VBox textPane = new VBox();
    private final int MAX_HEIGHT = 300;
    private HBox header;
    private MyTextArea myTextArea;
    /**
     * Starts false and is written only by the confirm and cancel buttons that buildDialog adds.
     */
    private final AtomicBoolean result = new AtomicBoolean(false);

    /**
     * Read at the moment each button is added, so setAutoClose has to come before the addButton
     * calls it should affect.
     */
    private boolean isAutoClose = false;

    /**
     * Uses the client's parent window as owner and switches the popup to window modality once the
     * delegated constructor has created it.
     */
    public MyAlert() {
        this(ClientSingleton.getInstance().getParentWindow());
        myPopupWindow.setWindowModality();
    }

    public MyAlert(Window owner) {
        myPopupWindow = MyPopupWindow.getNewInstance(this, owner);
        textPane.setPadding(new Insets(10, 10, 10, 10));
        VBox.setVgrow(textPane, Priority.ALWAYS);
        textPane.prefWidthProperty().bind(widthProperty());
        footer.prefWidthProperty().bind(widthProperty());
        footer.maxWidthProperty().bind(maxWidthProperty());
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(10, 10, 20, 10));
        setMaxWidth(360);
        setPrefWidth(360);
        // Min and max height are equal, so the alert is always 300 pixels tall.
        setMaxHeight(MAX_HEIGHT);
        setMinHeight(MAX_HEIGHT);
    }

    public MyAlert setAlwaysOnTop(boolean mode) {
        if (myPopupWindow == null) {
            myPopupWindow = MyPopupWindow.getNewInstance(this, ClientSingleton.getInstance().getParentWindow());
        }
        myPopupWindow.setAlwaysOnTop(mode);
        return this;
    }

    public MyAlert moveToFront() {
        myPopupWindow.getStage().toFront();
        return this;
    }

    public void show() {
        myPopupWindow.show();
    }

    public boolean showAndWait() {
        myPopupWindow.showAndWait();
        return result.get();
    }

    /**
     * The height is pinned to HEADER_HEIGHT (60), so the footer keeps that height whether or not
     * it holds buttons.
     */
    private HBox getFooter() {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }

    /**
     * Returns a header supplied through setHeader; otherwise it builds a new one on each call and
     * reads title at that moment.
     */
    private HBox getHeader() {
        if (header != null) return header;
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER_LEFT);

        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(HEADER_HEIGHT);
        hbAvatarBox.prefHeight(HEADER_HEIGHT);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        hBox.getChildren().add(hbAvatarBox);

        Label lbContactTitle = new Label(title);
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, lbContactTitle);
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        lbContactTitle.prefHeightProperty().bind(prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);
        hBox.prefWidthProperty().bind(widthProperty());
        hBox.setPadding(new Insets(10, 0, 10, 0));
        return hBox;
    }

    /**
     * Shortcut for an enabled negative button, used by buildDialog and addNegativeButton.
     */
    private void addButton(String buttonTitle, EventHandler<MouseEvent> event) {
        addButton(buttonTitle, event, false, true);
    }
    public MyAlert addButton(String buttonTitle, EventHandler<MouseEvent> event, boolean isPositive, boolean isEnable){
        MyLabelButton myLabelButton = new MyLabelButton(buttonTitle, 30);
        ClientSingleton.getInstance().setMouseCursor(myLabelButton);
        myLabelButton.setEnabled(isEnable);
        // Sizes the button to its caption: a caption measuring 80 pixels gives a width of 100,
        // limited by the 170 maximum.
        double width = new Text(buttonTitle).getLayoutBounds().getWidth();
        myLabelButton.setButtonWidth((int) width + 20);
        myLabelButton.setMaxWidth(170);
        HBox.setHgrow(myLabelButton, Priority.ALWAYS);
        myLabelButton.addMouseEventHandler(event);
        // Registers an extra handler that also hides the window when the button is used.
        if (isAutoClose) myLabelButton.addMouseEventHandler(mouseEvent -> MyAlert.this.close());
        // Positive buttons are placed first, with a 50-pixel left margin; all other buttons are
        // appended with 5-pixel margins.
        if (isPositive) {
            HBox.setMargin(myLabelButton, new Insets(0, 5, 0, 50));
            footer.getChildren().add(0, myLabelButton);
        } else {
            HBox.setMargin(myLabelButton, new Insets(0, 5, 0, 5));
            footer.getChildren().add(myLabelButton);
        }
        return this;
    }

    public void buildDialog(String text, String buttonTitle) {
        buildDialog(text, null, buttonTitle);
    }

    // Builder dialog window method
    public void buildDialog(String text, String cancelButton, String buttonTitle) {
        // myTextArea is created only in setTextAndGoToScreenOnTheScreen, so setMessage's deferred
        // work must have run before this call.
        myTextArea.setText(text);
        footer.getChildren().clear();
        // With a null buttonTitle only the cancel button appears; the confirm button stores true
        // and hides the window.
        if (buttonTitle != null)
            addButton(buttonTitle, event -> {
                result.set(true);
                myPopupWindow.hide();
            });
        // A null cancel caption falls back to the localized "cancel" string.
        addButton(cancelButton == null ? ClientSingleton.getInstance().getString("cancel") : cancelButton, event -> {
            result.set(false);
            myPopupWindow.hide();

        });
        setCoordinates(text);
    }

    /**
     * Replaces the text, removes all footer buttons and schedules the resize; showing the alert is
     * left to the caller.
     */
    public void buildDialogAndShow(String message) {
        myTextArea.setText(message);
        footer.getChildren().clear();
        setCoordinates(message);
    }

    private void setCoordinates(String message) {
        // After 30 ms on the GUI thread, fixes the text pane to the measured height: content
        // measuring 60 pixels at the 350-pixel width gives a fixed pane of 100 pixels.
        TimerExecutor.getInstance().setMyAction(() -> {
            int textHeight = ClientSingleton.getInstance().getContentTextHeight(PANE_WIDTH, message) + 40;
            textPane.setMinHeight(textHeight);
            textPane.setPrefHeight(textHeight);
            textPane.setMaxHeight(textHeight);
            textPane.setManaged(true);
            textPane.layout();
        }).startWithDelayInGUIThread(30);
    }

    public void hide() {
        myPopupWindow.hide();
    }

    public void release() {
        myPopupWindow.release();
    }

    public void close() {
        myPopupWindow.hide();
    }

    // Builder dialog window method
    public MyAlert setMessage(String text) {
        // The content is built later on the GUI thread, so the text area does not exist yet when
        // this method returns.
        ClientSingleton.getInstance().runLater(() -> setTextAndGoToScreenOnTheScreen(text));
        return this;
    }

    // Update message on the Alert Dialog
    public void setTextAndGoToScreenOnTheScreen(String text) {
        footer.getChildren().clear();
        myTextArea = new MyTextArea(text, textPane);
        myTextArea.setAlertBackground();
        myTextArea.prefWidthProperty().bind(textPane.widthProperty());
        textPane.getChildren().clear();
        // Text longer than 200 characters is left-aligned; a 150-character message stays centered.
        textPane.setAlignment(text.length() > 200 ? Pos.CENTER_LEFT : Pos.CENTER);
        textPane.getChildren().add(myTextArea);
        int textHeight = ClientSingleton.getInstance().getContentTextHeight(PANE_WIDTH, text) + 40;
        myTextArea.setMinHeight(textHeight);
        // The pane may shrink or grow freely, while the text area keeps the measured height as its
        // minimum.
        textPane.setMinHeight(0);
        textPane.setPrefHeight(textHeight);
        textPane.setMaxHeight(Double.MAX_VALUE);
        // The header, content and footer are installed only here and in setContentPane, so
        // setTitle must be called before either of them.
        setTop(getHeader());
        setCenter(textPane);
        setBottom(footer);
    }

    public MyAlert setContentPane(Pane pane) {
        // Appends the pane to whatever textPane already holds instead of replacing it.
        textPane.getChildren().add(pane);
        setTop(getHeader());
        setCenter(textPane);
        setBottom(footer);
        return this;
    }

    public void clearFooter(){
        footer.getChildren().clear();
    }

    public MyAlert setHeader(HBox pane){
        this.header = pane;
        return this;
    }

    public void setNewHeader(HBox pane){
        this.header = pane;
        setHeader(header);
    }

    public void setNewContentPane(Pane pane){
        // Replaces the center directly, so textPane and its padding are bypassed.
        setCenter(pane);
    }

    public MyAlert setAutoClose(boolean autoClose){
        isAutoClose = autoClose;
        return this;
    }

    public MyAlert addPositiveButton(String title, EventHandler<MouseEvent> eventHandler){
        addButton(title, eventHandler, true, true);
        return this;
    }

    public MyAlert addNegativeButton(String title, EventHandler<MouseEvent> eventHandler, boolean isEnable){
        addButton(title, eventHandler, false, isEnable);
        return this;
    }
    public MyAlert addNegativeButton(String title, EventHandler<MouseEvent> eventHandler){
        addButton(title, eventHandler);
        return this;
    }

    public void buildDialogAndShow() {
        // Logs the message text only when a text area has been built.
        if (myTextArea != null) ClientSingleton.toLog(this.getClass().getSimpleName(), "Alert message : " + myTextArea.getText());
        showInCenter();
    }

    public void showInCenter(){
        // showAndWait is posted to the GUI thread, so this returns at once and gives no result.
        ClientSingleton.getInstance().runLater(myPopupWindow::showAndWait);
    }

    public MyAlert setTitle(String t) {
        // An empty title is ignored, and a null one throws NullPointerException.
        if (!t.isEmpty()) title = t;
        return this;
    }
}
