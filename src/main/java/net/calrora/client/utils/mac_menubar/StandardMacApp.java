/*
 * Builds the macOS system menu bar once per run through MenuToolkit: an application menu titled
 * with the client's package name, with a logo when one is found, holding hide, hide-others, an
 * always-on-top toggle and quit items. The toolkit is kept in a static field so hide() can reuse
 * it, and hide() does nothing until createMacMenuBar() has run.
 */
package net.calrora.client.utils.mac_menubar;

import de.jangassen.MenuToolkit;
import de.jangassen.model.AppearanceMode;

import java.util.Optional;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;

public class StandardMacApp {

    /**
     * Set only by createMacMenuBar(); it stays null before that, which hide() checks.
     */
    private static MenuToolkit toolkit;

    /**
     * Flips to true only after the bar is installed, so a build that throws earlier can be retried
     * on the next call.
     */
    private static volatile boolean menuBarCreated = false;

    private final static boolean ENABLE_TRAY_MENU = false;

    public static void createMacMenuBar() throws Exception {
        // --- call-once guard: avoid rebuilding menubar again ---
        if (menuBarCreated) {
            System.out.println("createMacMenuBar skipped (already created)");
            return;
        }

        final String APP_NAME = ClientSingleton.getInstance().getPackageName();
        System.out.println("createMacMenuBar APP_NAME=" + APP_NAME + " start");

        toolkit = MenuToolkit.toolkit();

        MenuBar bar = new MenuBar();
        // Routes the bar to the macOS global menu instead of a window.
        bar.setUseSystemMenuBar(true);

        /* Build the application menubar as usual */
        // Either use a String to create the menu or use a Node for that using the default style class "label"
        ImageView ivLogo = getLogo();
        // Falls back to a text-only menu when getLogo() finds no image.
        Menu appMenu = (ivLogo != null) ? new Menu(APP_NAME, ivLogo) : new Menu(APP_NAME);

        appMenu.getItems().addAll(
                toolkit.createHideMenuItem(APP_NAME),
                toolkit.createHideOthersMenuItem(),
                new SeparatorMenuItem(),
                createCheckMenuItem(),
                new SeparatorMenuItem(),
                toolkit.createQuitMenuItem(APP_NAME)
        );

        bar.getMenus().addAll(appMenu);

        toolkit.setAppearanceMode(AppearanceMode.AUTO);
        toolkit.setGlobalMenuBar(bar);

        menuBarCreated = true;
        System.out.println("createMacMenuBar done");
    }

    private static MenuItem createCheckMenuItem() {
        // The label is built once here from the current state, e.g. "<text>: off", and is
        // rewritten only by this item's own action.
        MenuItem notifyAlwaysOnTop = new MenuItem(ClientSingleton.getInstance().getString("notify_always_on_top")
                + (ClientSingleton.getInstance().isParentWindowAlwaysOnTop() ? ": on" : ": off"));
        notifyAlwaysOnTop.setOnAction(event -> {
            boolean isAlwaysOnTop = ClientSingleton.getInstance().isParentWindowAlwaysOnTop();
            Stage stage = ClientSingleton.getInstance().getParentWindow();
            // Toggles the parent stage, e.g. off becomes on, and stores the new value under
            // isAlwaysOnTop; the label then reads the stage's actual state.
            stage.setAlwaysOnTop(!isAlwaysOnTop);
            ClientSingleton.getInstance().setProperty("isAlwaysOnTop", !isAlwaysOnTop);
            
            // Update menu item text
            notifyAlwaysOnTop.setText(ClientSingleton.getInstance().getString("notify_always_on_top")
                    + (stage.isAlwaysOnTop() ? ": on" : ": off"));
        });
        return notifyAlwaysOnTop;
    }

    public static void hide() throws Exception {
        if (toolkit != null) {
            // Builds a throwaway hide item and fires it to trigger the toolkit's hide action.
            toolkit.createHideMenuItem("").fire();
        }
    }

    private static ImageView getLogo() {
        ImageView imageViewButton = new ImageView();
        Optional<Image> optional = ClientSingleton.getInstance().getImageFromResources("taskbar/logo_tray.png");
        if (optional.isPresent()) {
            imageViewButton.setImage(optional.get());
        } else {
            imageViewButton = null;
        }
        return imageViewButton;
    }

}
