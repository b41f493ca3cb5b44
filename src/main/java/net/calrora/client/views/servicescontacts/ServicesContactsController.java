/*
 * Shows a web page in an always-on-top popup with its own title bar, and closes it once navigation
 * reaches the portal's account pages. Callers get a fresh instance from getInstance and set
 * location, title and optional actions through the chained setters before calling buildAndShow.
 * buildAndShow loads the FXML, assembles the title bar from an avatar, a label and a close button,
 * and defers creating the web view and showing the popup to runLater. A load-state listener
 * removes the progress indicator when loading ends. On success at a matching location, it hides
 * the popup and runs the main action; the close button runs the close action instead.
 */
package net.calrora.client.views.servicescontacts;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;

public class ServicesContactsController {

    @FXML
    private VBox fx_RootPane;

    @FXML
    private StackPane fx_spRootPane;

    @FXML
    private AnchorPane fx_ServicesContactsList;

    @FXML
    private AnchorPane fx_ContactProfileView;

    @FXML
    private GridPane fx_GridPane;

    @FXML
    private HBox fx_hbTitle;

    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;
    private MyPopupWindow myPopupWindow;
    private String location;
    private String title;
    private MyAction myAction, myActionOnClose;

    /**
     * The constructor is private, and getInstance returns a new object on every call, so each
     * popup keeps its own state.
     */
    private ServicesContactsController() {
    }

    public static ServicesContactsController getInstance() {
        return new ServicesContactsController();
    }

    public ServicesContactsController setLocation(String location) {
        this.location = location;
        return this;
    }

    public ServicesContactsController setTitle(String title) {
        this.title = title;
        return this;
    }

    public ServicesContactsController setAction(MyAction myAction) {
        this.myAction = myAction;
        return this;
    }

    public ServicesContactsController setActionOnClose(MyAction myAction){
        this.myActionOnClose = myAction;
        return this;
    }

    /**
     * The title is read while this method runs, and the location is read when the deferred web
     * view starts loading. Both should be set before calling it.
     */
    public void buildAndShow() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/servicescontacts/servicescontacts.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());

        try {
            fx_RootPane = loader.load();
            fx_RootPane.setStyle("-fx-border-radius: 13; -fx-background-radius: 13;" +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);" +
                    "-fx-background-color: white;");
            // The remaining fields are taken from the loader's namespace by fx:id.
            fx_spRootPane = (StackPane) loader.getNamespace().get("fx_spRootPane");
            fx_ServicesContactsList = (AnchorPane) loader.getNamespace().get("fx_ServicesContactsList");
            fx_ContactProfileView = (AnchorPane) loader.getNamespace().get("fx_ContactProfileView");
            fx_GridPane = (GridPane) loader.getNamespace().get("fx_GridPane");
            fx_hbTitle = (HBox) loader.getNamespace().get("fx_hbTitle");

            // These width bindings are released again in the close-button handler.
            fx_hbTitle.prefWidthProperty().bind(fx_RootPane.prefWidthProperty());
            fx_spRootPane.prefWidthProperty().bind(fx_RootPane.prefWidthProperty());

            fx_spRootPane.setStyle("fx-background-color: red;");

            HBox hbAvatarBox = new HBox();
            hbAvatarBox.setMinHeight(40);
            hbAvatarBox.prefHeight(40);
            hbAvatarBox.setFillHeight(true);
            hbAvatarBox.setAlignment(Pos.CENTER);

            ImageView ivAvatar = new ImageView();
            ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
            hbAvatarBox.getChildren().add(ivAvatar);

            MyLabel myLabel = new MyLabel();
            myLabel.prefWidthProperty().bind(fx_hbTitle.prefWidthProperty());
            myLabel.setIsUnderline(true);
            myLabel.setText(title);
            myLabel.setAlignment(Pos.CENTER);
            myLabel.setBackgroundColor("white");
            myLabel.setLabelFontSize(12);
            myLabel.setLabelMarginLeft(10);
            HBox.setHgrow(myLabel, Priority.ALWAYS);

            HBox closeBox = new HBox();
            closeBox.setAlignment(Pos.CENTER_RIGHT);
            CloseImageButton closeImageButton = new CloseImageButton(true);
            closeImageButton.setSize(20, 20);
            // The close action runs first; then the bindings are released and the popup is hidden.
            // myPopupWindow is only assigned once the deferred show() has run.
            closeImageButton.addMouseEventHandler(mouseEvent -> {
                if (myActionOnClose != null) {
                    myActionOnClose.execute();
                }
                fx_hbTitle.prefWidthProperty().unbind();
                fx_spRootPane.prefWidthProperty().unbind();
                fx_spRootPane.prefHeightProperty().unbind();
                myPopupWindow.hide();
            });

            closeBox.getChildren().add(closeImageButton);
            closeImageButton.requestFocus();

            fx_hbTitle.getChildren().addAll(hbAvatarBox, myLabel, closeBox);

            // initWebView must run before show so that the browser and progress indicator are
            // already inside the stack pane when the popup appears.
            ClientSingleton.getInstance().runLater(() -> {
                initWebView();
                show();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initWebView() {
        browser = new WebView();
        browser.getStylesheets().add(getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
        // The indicator is added to the stack pane after the browser, so it overlays the page
        // while loading. It is removed on SUCCEEDED or FAILED only; a CANCELLED load leaves it in
        // place.
        fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
        WebEngine webEngine = browser.getEngine();
        webEngine.setUserAgent(ClientSingleton.getInstance().getPackageName());
        webEngine.setJavaScriptEnabled(true);
        Worker<Void> worker = webEngine.getLoadWorker();
        worker.stateProperty()
            .addListener((observable, oldValue, newValue) -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "newValue=" + newValue +  " webEngine.getLocation()=" + webEngine.getLocation());
                if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED) {
                    fx_spRootPane.getChildren().remove(fx_pbLoadIndicator);
                    if (newValue == Worker.State.SUCCEEDED) {
                        String location = webEngine.getLocation();
                        // close the popup once the page has moved on to the account pages
                        if (location.contains("portal.example/account") || location.startsWith("https://shell.portal.example/")) {
                            hide();
                            if (myAction != null) {
                                myAction.execute();
                            }
                        }
                    }
                }
            });

        // The browser follows the stack pane's actual size, not its preferred size.
        browser.prefHeightProperty().bind(fx_spRootPane.heightProperty());
        browser.prefWidthProperty().bind(fx_spRootPane.widthProperty());

        // This guard ensures the browser and indicator are added only once.
        if (!fx_spRootPane.getChildren().contains(browser)) {
            fx_spRootPane.getChildren().addAll(browser, fx_pbLoadIndicator);
        }
        // Loading starts after the listener is attached, so every state change of this load is
        // observed.
        browser.getEngine().load(location);
    }

    private void show() {
        // Every show creates a new Stage. The title bar is passed to initMotionListeners.
        myPopupWindow = MyPopupWindow.getNewInstance(fx_RootPane, new Stage())
                .setAlwaysOnTop(true)
                .initMotionListeners(fx_hbTitle);
        myPopupWindow.showInCenter();
    }

    private void hide() {
        myPopupWindow.hide();
    }
}
