package net.calrora.client.views.profiles.profilviewer;

import static net.calrora.client.HeadlessFx.call;
import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.utils.viewers.buttons.imagebutton.SwitchImageButton;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;
import net.calrora.client.views.tabs.contacts.flow.TabContactsWithGroupController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** The profile of a phone-book contact or colleague: its details and its favourite star. */
@ExtendWith(CallParties.class)
class ProfileViewControllerTest {

    private static List<String> texts(Node node) {
        List<String> out = new ArrayList<>();
        if (node instanceof Labeled) out.add(((Labeled) node).getText());
        if (node instanceof Text) out.add(((Text) node).getText());
        if (node instanceof TextInputControl) out.add(((TextInputControl) node).getText());
        if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null) out.addAll(texts(((ScrollPane) node).getContent()));
        if (node instanceof Parent) ((Parent) node).getChildrenUnmodifiable().forEach(n -> out.addAll(texts(n)));
        return out;
    }

    @Test
    void theProfileShowsTheContactsNumbersEmailAndPosition() throws Exception {
        ContactInfo zed = ContactInfo.createContact(null);
        zed.setName("Zed Zulu");
        zed.addCustomDetail("Mobile", "+44 7700 900123");
        zed.addCustomDetail("BusinessEmail", "zed@example.org");
        zed.addCustomDetail("Position", "Buyer");
        alice.setContactInfo(zed, false);
        waitFor(() -> alice.getContactInfo(zed.getId()) != null);

        List<String> shown = call(() -> {
            ProfileViewController viewer = new ProfileViewController(ClientSingleton.getInstance().getResourceBundle(), false);
            viewer.initProfileViewer(alice.getContactInfo(zed.getId()));
            List<String> texts = new ArrayList<>();
            // the name is shown over two lines
            texts(viewer.getNode()).forEach(t -> texts.add(t == null ? null : t.replace('\n', ' ')));
            return texts;
        });
        assertTrue(shown.containsAll(List.of("Zed Zulu", "+44 7700 900123", "zed@example.org")), shown.toString());
        assertTrue(shown.contains("Buyer"), shown.toString());
    }

    @Test
    void theEditorOfAContactShowsTheContactsAvatar() throws Exception {
        Node editor = call(() -> {
            ProfileEditController controller = new ProfileEditController(ClientSingleton.getInstance().getResourceBundle());
            controller.initProfileViewer(alice.getContact("carol"), false, null);
            return controller.getNode();
        });
        // the avatar of Carol Cooper, who has no picture: her initials
        waitFor(() -> {
            try {
                return call(() -> texts(editor)).contains("CC");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void detailsAreOrderedPhonesThenEmailsThenTheRestAndUnknownLabelsAreLeftOut() {
        ContactInfo c = ContactInfo.createContact("x");
        c.addCustomDetail("Organization", "Acme");
        c.addCustomDetail("email", "a@b.c");
        c.addCustomDetail("Shoe size", "42");
        c.addCustomDetail("Private Mobile", "555");
        c.addCustomDetail("Position", "Buyer");
        List<String> codes = new ArrayList<>();
        for (DetailValue v : TypeConstantsRT.getDetails(c.getCustomDetails(), c)) codes.add(v.getCode() + "=" + v.getValue());
        // the profile hides the position among the details: it is shown under the name
        assertTrue(codes.equals(List.of("PrivateMobile=555", "Email=a@b.c", "Organization=Acme")), codes.toString());
    }

    private static Node star(Node node) {
        if (node instanceof SwitchImageButton) return node;
        List<Node> in = node instanceof ScrollPane ? List.of(((ScrollPane) node).getContent())
                : node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : List.of();
        for (Node n : in) if (star(n) != null) return star(n);
        return null;
    }

    /** A click on the star of the contact's profile. */
    private static void clickStar(ContactInfo c) throws Exception {
        call(() -> {
            ProfileViewController viewer = new ProfileViewController(ClientSingleton.getInstance().getResourceBundle(), false);
            viewer.initProfileViewer(c);
            Node star = ((Parent) star(viewer.getNode())).getChildrenUnmodifiable().get(0); // the button's handlers sit there
            Event.fireEvent(star, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** alice signed in once more: what a restart reads, and the echoes of alice's changes. */
    private static ClientConnector aliceAgain() throws Exception {
        ClientConnector c = ClientConnector.getInstance("pbxtest-alice", "");
        c.setServerAddress("demo.softphone.example");
        c.signIn("alice", "alice101".toCharArray(), null, false);
        return c;
    }

    @Test
    void aStarredPhoneBookContactAndColleagueAreFavouritesAfterARestart() throws Exception {
        ContactInfo yan = ContactInfo.createContact("Yan Star");
        yan.addCustomDetail("Mobile", "555 0101");
        alice.setContactInfo(yan, false);
        waitFor(() -> alice.getContactInfo(yan.getId()) != null);
        clickStar(alice.getContactInfo(yan.getId()));
        clickStar(alice.getContact("carol"));
        ClientConnector other = aliceAgain();
        waitFor(() -> other.getContactInfo(yan.getId()).isFavorite() && other.getContact("carol").isFavorite());
        other.onExit(false);
        ClientConnector restarted = aliceAgain();
        assertTrue(restarted.getContactInfo(yan.getId()).isFavorite() && restarted.getContact("carol").isFavorite());
        assertTrue(alice.getContactInfo(yan.getId()).isFavorite()); // the echo keeps the flag
        restarted.onExit(false);
    }

    @Test
    void aColleagueStarredAndUnstarredStaysAColleague() throws Exception {
        ClientConnector other = aliceAgain();
        clickStar(alice.getContact("bob"));
        waitFor(() -> other.getContact("bob").isFavorite());
        clickStar(alice.getContact("bob"));
        waitFor(() -> !other.getContact("bob").isFavorite());
        other.onExit(false);
        ClientConnector restarted = aliceAgain();
        assertEquals(4, restarted.getContact("bob").getStatus());
        assertTrue(ClientSingleton.getInstance().isMemberOfList(alice.getContact("bob")));
        restarted.onExit(false);
    }

    /** The texts of the contact tab shown in the app's main window, top to bottom. */
    private static List<String> contactTab() {
        try {
            Parent tab = SignedInApp.find(TabContactsWithGroupController.class, Node::isVisible);
            return call(() -> {
                List<Node> shown = new ArrayList<>();
                for (Node n : tab.lookupAll("*")) {
                    boolean visible = n instanceof Labeled || n instanceof Text;
                    for (Node p = n; p != tab && visible; p = p.getParent()) visible = p.isVisible();
                    if (visible) shown.add(n);
                }
                shown.sort(Comparator.comparingDouble(n -> n.localToScene(n.getBoundsInLocal()).getMinY()));
                List<String> out = new ArrayList<>();
                shown.forEach(n -> out.add(n instanceof Text ? ((Text) n).getText() : ((Labeled) n).getText()));
                return out;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aStarSetOnAlicesOtherDeviceMovesTheContactIntoFavoritesOfTheOpenUsersTab() throws Exception {
        Node users = call(() -> ClientSingleton.getInstance().getParentWindow().getScene().lookup("#fx_vbTabContact"));
        call(() -> {
            Event.fireEvent(users, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitFor(() -> contactTab().contains("Dave Dalton"));
        ClientConnector other = aliceAgain();
        ContactInfo dave = other.getContact("dave");
        dave.setFavorite(true);
        other.updateContactStatus(dave, 20); // as a click on the star of dave's profile there does
        // Favorites is the first section: dave is in it once he is shown above "My department"
        waitFor(() -> contactTab().indexOf("Dave Dalton") < contactTab().indexOf("My department"));
        other.onExit(false);
    }

    @Test
    void aStarSetOnAlicesOtherDeviceShowsOnTheProfileSheHasOpen() throws Exception {
        SwitchImageButton star = call(() -> {
            ProfileViewController viewer = new ProfileViewController(ClientSingleton.getInstance().getResourceBundle(), false);
            viewer.initProfileViewer(alice.getContact("dave"));
            return (SwitchImageButton) star(viewer.getNode());
        });
        ClientConnector other = aliceAgain();
        ContactInfo dave = other.getContact("dave");
        boolean starred = !dave.isFavorite(); // as a click on the star of dave's profile there does
        dave.setFavorite(starred);
        other.updateContactStatus(dave, starred ? 20 : dave.getStatus());
        Object shows = call(() -> {
            ImageView view = new ImageView();
            ClientSingleton.getInstance().setCachedImage(view, starred ? "profiles/star_yellow.png" : "profiles/star_grey.png");
            return view.getImage();
        });
        waitFor(() -> shows != null && star.getImageViewButton().getImage() == shows);
        other.onExit(false);
    }
}
