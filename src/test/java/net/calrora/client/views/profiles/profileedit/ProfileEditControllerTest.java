package net.calrora.client.views.profiles.profileedit;

import static net.calrora.client.SignedInApp.waitFor;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.ClientConnector;

@ExtendWith(SignedInApp.class)
class ProfileEditControllerTest {

    @Test
    void aSaveOfHerOwnProfileThatTheServerDoesNotTakeIsReportedToAlice() throws Exception {
        ClientConnector connector = ClientSingleton.getInstance().getClientConnector().get();
        Node save = HeadlessFx.call(() -> {
            ProfileEditController controller = new ProfileEditController(ClientSingleton.getInstance().getResourceBundle());
            controller.initProfileViewer(connector.getUserInfo(false), false, null);
            return controller.getNode().lookupAll("*").stream()
                    .filter(n -> n instanceof MyLabelButton && "Save".equals(((MyLabelButton) n).getButtonLabelText())).findFirst().get();
        });
        // the connection to the server is gone when alice saves
        connector.onExit(true);
        HeadlessFx.run(() -> Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitFor(() -> SignedInApp.shown(MyAlert.class, a -> true) != null);
    }
}
