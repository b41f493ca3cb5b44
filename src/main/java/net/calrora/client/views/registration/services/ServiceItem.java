/*
 * Represents one sign-in service option, read from a string map with the keys name, logo,
 * serviceid and url. It renders that option as a fixed 240 by 40 clickable row. getItemPane takes
 * the bordered box from getRoot and adds an icon chosen by the service name and a localized "sign
 * in with" label. A click anywhere on the row is handed back to the registration controller's
 * authItem together with this item.
 */
package net.calrora.client.views.registration.services;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.registration.RegistrationSceneController;

public class ServiceItem {

    private final String name;
    private final String logo;
    private final String serviceId;
    private final String url;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Missing keys leave fields null. getItemPane dereferences name, and getRoot dereferences
     * serviceId, so both must be present before the row is built.
     */
    public ServiceItem(Map<String, String> map) {
        this.name = map.get("name");
        this.logo = map.get("logo");
        this.serviceId = map.get("serviceid");
        this.url = map.get("url");
    }

    public HBox getItemPane(RegistrationSceneController registrationSceneController) {

        HBox root = getRoot();
        HBox itemBox = new HBox();
        itemBox.setAlignment(Pos.CENTER);
        HBox iconBox = new HBox();
        root.setMinHeight(40);
        root.setMaxHeight(40);
        root.setPrefHeight(40);

        iconBox.setAlignment(Pos.CENTER_RIGHT);
        ImageView icon;
        // Names containing "google" or "microsoft", in any case, use bundled images. Google is
        // tested first, so a name containing both words gets the Google image. Every other name
        // loads its logo field as an image URL.
        if (name.toLowerCase().contains("google") || name.toLowerCase().contains("microsoft")) {
            icon = new ImageView();
            String imgPath = (name.toLowerCase().contains("google"))? "services/google.png" : "services/office365.png";
            ClientSingleton.getInstance().setImageToImageView(icon, imgPath);
        } else {
            icon = new ImageView(new Image(getLogo()));
        }
        icon.setFitWidth(24);
        icon.setFitHeight(24);
        icon.setPreserveRatio(true);

        Label label = new Label(ClientSingleton.getInstance().getString("sign_in_with") + " " + getName());
        label.setPadding(new Insets(0, 0, 0, 10));
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, label);

        // The children ignore the mouse so that every click reaches the root, where the click
        // handler is attached.
        icon.setMouseTransparent(true);
        label.setMouseTransparent(true);
        itemBox.setMouseTransparent(true);

        iconBox.getChildren().add(icon);
        itemBox.getChildren().addAll(
                iconBox,
                label
        );

        root.getChildren().add(itemBox);

        ClientSingleton.getInstance().setMouseCursor(root);

        // The click handler passes this item to authItem, so the controller receives the service's
        // id and url with it.
        root.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            System.out.println("HBox clicked: " + getName());
            registrationSceneController.authItem(this);
        });

        return root;
    }

    private HBox getRoot() {
        HBox root = new HBox();
        root.setMinHeight(40);
        root.setMaxHeight(40);
        root.setPrefHeight(40);
        root.setMinWidth(240);
        root.setMaxWidth(240);
        root.setPrefWidth(240);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(8));
        // This test is case-sensitive on serviceId, unlike the name test above. Only IDs
        // containing "Google" get the rounded corners of radius 22; all others get radius 8.
        if (serviceId.contains("Google")) {
            root.setStyle("-fx-border-color: #000000;-fx-border-radius: 22;-fx-background-radius: 22;-fx-background-color:#ffffff;");
        } else {
            root.setStyle("-fx-border-color: #000000;-fx-border-radius: 8;-fx-background-radius: 8;-fx-background-color:#ffffff;");
        }
        return root;
    }

}
