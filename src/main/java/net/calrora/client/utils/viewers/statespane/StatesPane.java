/*
 * Small fixed-size box holding one image chosen from an integer client state and the view mode.
 * getInstance builds a new pane on every call, and setState maps the code to an image path,
 * showing the image for a mapped code and hiding it for any other.
 */
package net.calrora.client.utils.viewers.statespane;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;

/**
 * Shows a client state image.
 *
 * MENU_MODE uses a 20x20 pane and the "states/states10" images,
 * HANDLER_MODE uses a 9x7 pane.
 */

public class StatesPane extends HBox {
    private ImageView fx_ivState;

    public enum VIEW_MODE{
        MENU_MODE,
        HANDLER_MODE;
    }
    private final VIEW_MODE viewMode;

    private StatesPane(VIEW_MODE viewMode) {
        this.viewMode = viewMode;

        setAlignment(Pos.CENTER);
        // Min, max and preferred sizes are all set to the same values so the box never resizes:
        // 9x7 in handler mode, 20x20 otherwise.
        int width = this.viewMode == VIEW_MODE.HANDLER_MODE ? 9 : 20;
        int height = this.viewMode == VIEW_MODE.HANDLER_MODE ? 7 : 20;
        setMinHeight(height);
        setMinWidth(width);
        setMaxHeight(height);
        setMaxWidth(width);
        setPrefHeight(height);
        setPrefWidth(width);
        fx_ivState = new ImageView();
        getChildren().add(fx_ivState);
        fx_ivState.setPreserveRatio(true);
        fx_ivState.setPickOnBounds(true);
    }

    public static StatesPane getInstance(VIEW_MODE viewMode){
        return new StatesPane(viewMode);
    }

    public void setState(int state){
        getResourcePBXStateImage(fx_ivState,state);
    }

    public boolean isPaneVisibility() {
        return fx_ivState.isVisible();
    }

    public void setPaneVisibility(boolean visibility) {
        if (!visibility) {
            // Properties are only touched when the visibility actually changes; managed stays true
            // in both branches, so a hidden image still keeps its layout space.
            if (fx_ivState.isVisible()) {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        } else {
            if (!fx_ivState.isVisible()) {
                fx_ivState.setVisible(true);
                fx_ivState.setManaged(true);
            }
        }
    }

    /**
     * Sets the image for the given @param clientState on the given @param image,
     * or hides the image for an unknown state.
     */

    private void getResourcePBXStateImage(ImageView image, int clientState) {
        String imageNode = null;
        // Codes -1 and 0 map to offline, 1 to online, 2 and 5 to away, 3, 6, 7 and 8 to busy, and
        // 4 to phone or at-desk; any other code leaves imageNode null. Example: 7 in handler mode
        // gives "states/state_busy.png".
        switch (clientState) {
            case -1:
            case 0:
                imageNode =  viewMode == VIEW_MODE.MENU_MODE ? "states/states10/state_offline.png" : "states/state_offline.png";
                break;

            case 1:
                // The white-label flag picks the green online image over the default one.
                if (WhiteLabels.isCustomMenuOnlineStatus()){
                    imageNode = viewMode == VIEW_MODE.MENU_MODE ? "states/states10/state_online_green.png" : "states/state_online_green.png";
                }else {
                    imageNode = viewMode == VIEW_MODE.MENU_MODE ? "states/states10/state_online.png" : "states/state_online.png";
                }
                break;

            case 2:
            case 5:
                imageNode = viewMode == VIEW_MODE.MENU_MODE ? "states/states10/state_away.png" : "states/state_away.png";
                break;

            case 3:
            case 6:
            case 7:
            case 8:
                imageNode = viewMode == VIEW_MODE.MENU_MODE ? "states/states10/state_busy.png" : "states/state_busy.png";
                break;

            case 4:
                // In menu mode the phone image needs both a connected SIP device and a connected
                // phone, otherwise at-desk; handler mode always gets the at-desk image from the
                // states10 folder.
                imageNode = viewMode == VIEW_MODE.MENU_MODE ?
                        (ClientSingleton.getInstance().getConnectedSipDevice() != null &&
                                ClientSingleton.getInstance().isPhoneConnected() ? "states/states10/state_phone.png" : "states/states10/state_atdesk.png")
                        : "states/states10/state_atdesk.png";
                break;
        }

        if (imageNode == null) {
            setPaneVisibility(false);
        } else {
            // Brings the image back when a mapped state follows an unmapped one.
            if (!isPaneVisibility())
                setPaneVisibility(true);
            ClientSingleton.getInstance().setCachedImage(image, imageNode);
        }
    }
}
