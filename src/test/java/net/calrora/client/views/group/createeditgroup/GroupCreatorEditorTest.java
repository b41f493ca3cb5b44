package net.calrora.client.views.group.createeditgroup;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.contactslist.ScrolledContactInfosList;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Alice creates a group with bob (marked admin) and carol in the group editor, then edits it to drop bob and mark carol admin, and
 * again to unmark her; bob, a second client, sees both, and alice's open group profile follows. A group created with a name alone has alice alone.
 */
@ExtendWith(SignedInApp.class)
class GroupCreatorEditorTest {

    private static ClientConnector connector() {
        return ClientSingleton.getInstance().getClientConnector().get();
    }

    private static SessionInfo group(ClientConnector c, String name) {
        for (Iterator<SessionInfo> it = c.getSessionInfos(); it.hasNext(); ) {
            SessionInfo s = it.next();
            if (s.getDialogType() == 3 && name.equals(s.getName())) return s;
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** What the editor's button does, on the FX thread: a new group without a session, the changes to it with one. */
    private static void press(GroupCreatorEditor editor, String action) throws Exception {
        Method m = GroupCreatorEditor.class.getDeclaredMethod(action);
        m.setAccessible(true);
        HeadlessFx.call(() -> m.invoke(editor));
    }

    /** The Edit group editor of the group, open. */
    private static GroupCreatorEditor editor(SessionInfo group) throws Exception {
        return HeadlessFx.call(() -> {
            GroupCreatorEditor e = new GroupCreatorEditor(group, false);
            e.show();
            return e;
        });
    }

    /** The Create group editor with the name typed and the members picked in the contact list. */
    private static GroupCreatorEditor creator(String groupName, ContactInfo... members) throws Exception {
        return HeadlessFx.call(() -> {
            GroupCreatorEditor e = new GroupCreatorEditor();
            e.show();
            for (ContactInfo member : members) e.contactSelected(member, true, null);
            Field name = GroupCreatorEditor.class.getDeclaredField("groupNameTextField");
            name.setAccessible(true);
            ((TextFieldWithSearch) name.get(e)).setText(groupName);
            return e;
        });
    }

    /** Presses the "admin" mark on the member's row of the editor, which marks or unmarks the member as admin. */
    private static void toggleAdmin(GroupCreatorEditor editor, String userId) throws Exception {
        VBox members = (VBox) field(editor, "participateBox");
        HeadlessFx.run(() -> {
            Node row = members.getChildren().stream().filter(n -> userId.equals(n.getId())).findFirst().orElseThrow();
            Node mark = row.lookupAll("*").stream().filter(n -> n instanceof Text t && "admin".equals(t.getText())).findFirst().orElseThrow();
            Event.fireEvent(mark, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
    }

    /** The ids of the panes the editor's contact list shows. */
    @SuppressWarnings("unchecked")
    private static List<String> listed(GroupCreatorEditor editor) {
        try {
            Field f = ScrolledContactInfosList.class.getDeclaredField("columnsView");
            f.setAccessible(true);
            List<VBox> columns = (List<VBox>) f.get(editor);
            return HeadlessFx.call(() -> columns.stream().flatMap(c -> c.getChildren().stream()).map(Node::getId).toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "admin" badges shown on the group profile's member rows. */
    private static long adminBadges(Pane profile) {
        try {
            return HeadlessFx.call(() -> ((ScrollPane) profile.lookup("#fx_spMembersViewPane")).getContent().lookupAll(".label").stream()
                    .filter(n -> "admin".equals(((Label) n).getText())).count());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void a_group_is_created_with_its_members_then_one_is_removed_and_another_marked_admin_and_unmarked() throws Exception {
        ContactInfo bobContact = connector().getContact("bob");
        ContactInfo carolContact = connector().getContact("carol");
        GroupCreatorEditor creator = creator("Team", bobContact, carolContact);
        toggleAdmin(creator, "bob");
        press(creator, "createGroup");
        waitFor(() -> group(bob, "Team") != null);
        SessionInfo bobsView = group(bob, "Team");
        waitFor(() -> bobsView.getStatus() == 3); // marked admin in Create group (the editor saves the marks right after)
        waitFor(() -> group(connector(), "Team") != null);
        assertEquals(3, group(connector(), "Team").getStatus(), "alice, who made it, is its admin");
        assertEquals(2, bobsView.getParties().size(), bobsView.getParties().toString());

        SessionInfo alicesView = group(connector(), "Team");
        // the group has a picture, and the one cached for it is dropped once the editor opens
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        WritableImage old = new WritableImage(1, 1);
        ClientSingleton.getInstance().putAvatarImage(alicesView.getSessionId(), new ImageResource(old, 1, 1));
        connector().setAvatar(alicesView, picture);
        waitFor(() -> SignedInApp.cachedPicture(alicesView.getSessionId()) != old); // the picture came back: dropped once
        ClientSingleton.getInstance().putAvatarImage(alicesView.getSessionId(), new ImageResource(old, 1, 1));
        GroupCreatorEditor editor = editor(alicesView);
        assertNotSame(old, SignedInApp.cachedPicture(alicesView.getSessionId()));
        VBox members = (VBox) field(editor, "participateBox");
        waitFor(() -> members.getChildren().size() == 2);
        HeadlessFx.call(() -> {
            editor.contactSelected(bobContact, false, null);
            return null;
        });
        toggleAdmin(editor, "carol");
        press(editor, "updateGroup");
        // bob is out: his copy of the group says he left, and alice's keeps carol only, marked admin; the editor lists
        // the others only (and sets their marks here first): the server keeps alice, who saved it, its admin too
        waitFor(() -> bobsView.getStatus() == 5);
        waitFor(() -> alicesView.getParties().size() == 1 && alicesView.getAdmins().equals(List.of("alice", "carol")));
        assertEquals("carol", alicesView.getParties().get(0).getUserID());
        assertEquals(3, alicesView.getStatus());
        // carol unmarked: a plain member again, alice still admin; alice's open group profile drops carol's badge
        Pane profile = HeadlessFx.call(() -> new GroupProfileViewController(ClientSingleton.getInstance().getResourceBundle(), null).getNode(alicesView));
        assertEquals(2, adminBadges(profile));
        GroupCreatorEditor again = editor(alicesView);
        VBox left = (VBox) field(again, "participateBox");
        waitFor(() -> left.getChildren().size() == 1);
        toggleAdmin(again, "carol");
        press(again, "updateGroup");
        waitFor(() -> alicesView.getAdmins().equals(List.of("alice")));
        assertEquals(3, alicesView.getStatus());
        waitFor(() -> adminBadges(profile) == 1);
    }

    @Test
    void a_search_in_the_edit_group_editor_lists_what_it_finds_members_or_not() throws Exception {
        connector().createSession(List.of(connector().getContact("bob")), "Searched", 3);
        waitFor(() -> group(connector(), "Searched") != null);
        GroupCreatorEditor editor = editor(group(connector(), "Searched"));
        Field search = ScrolledContactInfosList.class.getDeclaredField("textFieldWithSearch");
        search.setAccessible(true);
        HeadlessFx.call(() -> {
            ((TextFieldWithSearch) search.get(editor)).setText("carol");
            return null;
        });
        // carol, who is not a member, is listed; bob, the member, is not
        waitFor(() -> listed(editor).contains("carol") && !listed(editor).contains("bob"));
    }

    @Test
    void a_group_created_with_a_name_and_no_member_has_its_creator_alone_and_shows_in_the_chat_list() throws Exception {
        GroupCreatorEditor creator = creator("Solo");
        press(creator, "createGroup");
        waitFor(() -> group(connector(), "Solo") != null);
        SessionInfo solo = group(connector(), "Solo");
        assertEquals(3, solo.getStatus());
        assertEquals(List.of(), solo.getParties());
        waitFor(() -> SignedInApp.shown(BaseCell.class, c -> c.getSessionInfo() == solo) != null);
    }

    @Test
    void a_group_deleted_by_its_admin_or_by_one_who_left_it_stays_out_of_their_lists() throws Exception {
        SessionInfo mine = connector().createSession(List.of(connector().getContact("bob")), "Gone", 3);
        waitFor(() -> group(bob, "Gone") != null);
        // what the chat list's Delete does: a member (2) leaves, one who left (5) and the admin (3) delete
        bob.closeSession(group(bob, "Gone"));
        waitFor(() -> group(bob, "Gone").getStatus() == 5);
        bob.deleteSession(group(bob, "Gone"));
        connector().deleteSession(mine);
        waitFor(() -> group(bob, "Gone") == null && group(connector(), "Gone") == null);
        // the next sign-in of alice
        ClientConnector again = ClientConnector.getInstance("pbxtest-alice", "");
        again.setServerAddress("demo.softphone.example");
        again.signIn("alice", "alice101".toCharArray(), null, false);
        assertNull(group(again, "Gone"));
        again.onExit(false);
    }
}
