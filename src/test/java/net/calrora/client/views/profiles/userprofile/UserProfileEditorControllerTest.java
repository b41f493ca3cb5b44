package net.calrora.client.views.profiles.userprofile;

import static net.calrora.client.HeadlessFx.call;
import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;

import smile.cti.client.ContactInfo;

/** Menu → About: alice edits her own profile (job title, picture) and saves; bob sees the change. */
@ExtendWith(SignedInApp.class)
class UserProfileEditorControllerTest {

    @BeforeAll
    static void start() throws Exception {
        waitFor(() -> ClientSingleton.getInstance().getParentWindow().getScene() != null);
    }

    @AfterAll
    static void stop() throws Exception {
        bob.onExit(false);
    }

    private static Field field(String name) throws Exception {
        Field f = UserProfileEditorController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void theOwnProfileIsSavedWithItsPictureAndOthersSeeIt() throws Exception {
        File picture = Files.createTempFile("me", ".png").toFile();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", picture);

        MyLabelButton save = call(() -> {
            UserProfileEditorController editor = new UserProfileEditorController();
            editor.show();
            ((EditDataPaneV) field("fx_edJobTitle").get(editor)).setTextToEditField("Team lead");
            // what the "Upload image" file chooser leaves behind
            field("pictureImagePath").set(editor, picture);
            return (MyLabelButton) field("fx_SaveButton").get(editor);
        });
        assertEquals("Save", save.getButtonLabelText());
        call(() -> {
            Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });

        ContactInfo aliceAtBob = bob.getContact("alice");
        waitFor(() -> aliceAtBob.getUserDetail("Position") != null
                && "Team lead".equals(aliceAtBob.getUserDetail("Position").getValue()));
        waitFor(() -> bob.getAvatar(aliceAtBob) != null);
        assertEquals(Files.size(picture.toPath()), Files.size(bob.getAvatar(aliceAtBob).toPath()));
    }

    @Test
    void theSavedDepartmentIsTheOneOthersSeeAndOneClearedIsGone() throws Exception {
        ContactInfo aliceAtBob = bob.getContact("alice");
        saveDepartment("Marketing");
        waitFor(() -> departments(aliceAtBob).equals(List.of("Marketing")));
        // the editor drops the cleared line: alice has no Department any more
        saveDepartment("");
        waitFor(() -> departments(aliceAtBob).stream().allMatch(String::isEmpty));
    }

    @Test
    void herTagsStayApartWhenAliceSavesHerProfile() throws Exception {
        ClientSingleton.getInstance().getUserInfo().setUserTags(List.of("sales", "vip"));
        // the editor opens with her tags in its field; she saves without touching them
        saveDepartment("Sales");
        waitFor(() -> departments(bob.getContact("alice")).equals(List.of("Sales")));
        assertEquals(List.of("sales", "vip"), ClientSingleton.getInstance().getUserInfo().getUserTags());
    }

    /** alice types the Department in her profile editor and presses Save. */
    private static void saveDepartment(String department) throws Exception {
        MyLabelButton save = call(() -> {
            UserProfileEditorController editor = new UserProfileEditorController();
            editor.show();
            ((EditDataPaneV) field("fx_edDepartment").get(editor)).setTextToEditField(department);
            return (MyLabelButton) field("fx_SaveButton").get(editor);
        });
        call(() -> {
            Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
    }

    private static List<String> departments(ContactInfo contact) {
        return contact.getUserDetails().stream().filter(d -> "Department".equals(d.getLabel())).map(d -> String.valueOf(d.getValue())).toList();
    }
}
