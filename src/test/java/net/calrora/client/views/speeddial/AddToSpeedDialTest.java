package net.calrora.client.views.speeddial;

import static net.calrora.client.SignedInApp.waitFor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.MyAlert;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

@ExtendWith(SignedInApp.class)
class AddToSpeedDialTest {

    @Test
    void aSpeedDialTheServerDidNotSaveIsReported() throws Exception {
        ClientConnector connector = ClientSingleton.getInstance().getClientConnector().get();
        ContactInfo bob = connector.getContactInfo("bob");
        AddToSpeedDial dialog = HeadlessFx.call(AddToSpeedDial::new);
        // the connection to the server is gone when the contact is picked
        connector.onExit(true);
        HeadlessFx.run(() -> dialog.contactSelected(bob, true, null));
        waitFor(() -> SignedInApp.shown(MyAlert.class, a -> true) != null);
    }
}
