/*
 * Declares filling an HBox with a custom page, plus a browser view-mode switch.
 */
package net.calrora.client.views.tabs.menu;

import javafx.scene.layout.HBox;

public interface ILoadCustomPage {

    void loadCustomPage(HBox box, boolean morePages);

    boolean switchViewModeForBrowser();

}
