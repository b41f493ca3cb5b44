/*
 * Static styling helpers for the login screen. setCaretSkin gives a TextField a new TextFieldSkin
 * subclass. setBackground builds a pane background from the theme's login background colour, with
 * a centered image layered on top when the custom answer button style contains "true".
 */
package net.calrora.client.views.login;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;

public class LoginUtils {

    /**
     * Installs a fresh skin on every call, replacing whatever skin the field had before.
     */
    public static void setCaretSkin(TextField textField) {
        class CaretSkin extends TextFieldSkin {
            public CaretSkin(TextField textField) {
                super(textField);
                final ReadOnlyObjectWrapper<Color> caretColor = new ReadOnlyObjectWrapper<>(Color.BLACK);
            }
        }
        textField.setSkin(new CaretSkin(textField));
    }

    public static void setBackground(Pane pane) {
        // Requires LOGIN_BACKGROUND_STYLE to be present and to hold a colour string that Color.web
        // accepts; otherwise get or web throws.
        Color color = Color.web(ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE).get());
        // AtomicBoolean lets the lambda record a result, because captured locals must be
        // effectively final. It stays false when the style is absent.
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_ANSWER_BUTTON).ifPresent(s -> {
            atomicBoolean.set(s.contains("true"));
        });
        // A substring test, so any value that contains "true" enables the image.
        if (atomicBoolean.get()) {
            ImageResource imageResource = ClientSingleton.getInstance()
                    .getImageResourceFromResourcesFile("login/ic_login_background.png");
            // Without the image resource, the pane's background is left unchanged.
            if (imageResource != null) {
                // The image is drawn once, centered over the colour fill, at the resource's fit
                // size plus 70 by 80. All BackgroundSize flags are false, so the sizes are
                // absolute pixels: a 200x100 fit gives 270x180.
                Background background = new Background(
                        Collections.singletonList(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)),
                        Collections.singletonList(
                                new BackgroundImage(imageResource.getImage(),
                                        BackgroundRepeat.NO_REPEAT,
                                        BackgroundRepeat.NO_REPEAT,
                                        BackgroundPosition.CENTER,
                                        new BackgroundSize(
                                                imageResource.getFitWidth() + 70,
                                                imageResource.getFitHeight() + 80,
                                                false, false, false, false)))
                );
                pane.setBackground(background);
            }
        }
    }

}
