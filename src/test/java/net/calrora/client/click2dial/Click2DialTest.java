package net.calrora.client.click2dial;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;

/**
 * Click-to-dial: a second launch (UserClient.main) or another program hands a number, TO_FRONT or
 * Close to the running program's pipe; the running program dials, comes to the front or closes
 * the pipe.
 */
@ExtendWith(SignedInApp.class)
class Click2DialTest {

    private static boolean isIn(Node node, Node ancestor) {
        for (Node n = node; n != null; n = n.getParent()) if (n == ancestor) return true;
        return false;
    }

    private static MouseEvent press() {
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    @Test
    void aNumberToFrontAndCloseSentThroughThePipeReachTheRunningProgram() throws Exception {
        // the pipe the program opens when it has signed in (a socket file left by an earlier run refuses)
        Path socket = socket();
        waitFor(() -> Click2Dial.sendToRunningApp("TO_FRONT"));

        assertTrue(Click2Dial.sendToRunningApp("102"));
        // the running program dials it, asking first which of the PBX trunks to call through
        MyTrunksMenu[] menu = new MyTrunksMenu[1];
        waitFor(() -> (menu[0] = SignedInApp.shown(MyTrunksMenu.class, n -> true)) != null);
        String cancel = ClientSingleton.getInstance().getString("cancel");
        MyLabelButton trunk = SignedInApp.find(MyLabelButton.class,
                b -> b.getParent() != null && !cancel.equals(b.getButtonLabelText()) && isIn(b, menu[0]));
        Platform.runLater(() -> Event.fireEvent(trunk, press()));
        waitFor(() -> !bob.getLines().isEmpty() && bob.getLines().get(0).getState() == 2);

        // the main window, shown after sign-in, is hidden to the tray
        waitFor(() -> ClientSingleton.getInstance().getParentWindow().isShowing());
        Platform.runLater(() -> ClientSingleton.getInstance().getParentWindow().hide());
        waitFor(() -> !ClientSingleton.getInstance().getParentWindow().isShowing());
        assertTrue(Click2Dial.sendToRunningApp("TO_FRONT"));
        waitFor(() -> ClientSingleton.getInstance().getParentWindow().isShowing());

        assertTrue(Click2Dial.sendToRunningApp("Close"));
        waitFor(() -> !Files.exists(socket));
        // nothing listens any more: a second launch would start the program itself
        assertFalse(Click2Dial.sendToRunningApp("TO_FRONT"));
    }

    @Test
    void thePipeOpensAgainWhenTheServicesRestart() throws Exception {
        // loading updates without a restart closes the services, then starts them again
        ClientSingleton.getInstance().shutDownPipeServer();
        waitFor(() -> !Files.exists(socket()));
        ClientSingleton.getInstance().startPipeServer();
        waitFor(() -> Files.exists(socket()));
        assertTrue(Click2Dial.sendToRunningApp("TO_FRONT"));
    }

    @Test
    void aLinkSetsTheDomainAndLoginButAProxyOrCertificateNameOnlyInTheSipDomain() {
        ClientSingleton app = ClientSingleton.getInstance();
        String sbc = "sbc" + app.getDefaultSipDomain();
        Click2Dial.setInitCallNumber("voxapp://call/?domain:demo;username:bob;proxy:" + sbc + ":5070;acceptedCNs:" + sbc);
        app.parseInitiateString();
        Click2Dial.setInitCallNumber("voxapp://call/?domain:demo;username:carol;proxy:sip.example.org:5060;acceptedCNs:sip.example.org");
        app.parseInitiateString();
        assertEquals("carol", app.getStringProperty("login").orElse(null));
        assertEquals(sbc + ":5070", app.getStringProperty("proxy").orElse(null));
        assertEquals(sbc, app.getStringProperty("acceptedCNs").orElse(null));
    }

    private static Path socket() {
        String dir = System.getenv("XDG_RUNTIME_DIR");
        return Path.of(dir == null || dir.isBlank() ? System.getProperty("java.io.tmpdir") : dir, UnixDomainPipe.PIPE_NAME);
    }
}
