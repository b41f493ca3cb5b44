package net.calrora.client.views.tabs.contacts.flow;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

import smile.cti.client.ContactInfo;

/** The lists of the Users tab (1) and the phone-book tab (2), signed in to the stand-in server as alice. */
@ExtendWith(CallParties.class)
class ContactTabsListTest {

    private static ContactInfoHeader header(boolean users, int type, String title) {
        ContactInfoHeader header = new ContactInfoHeader(users, type, title);
        header.setCollapse(false);
        return header;
    }

    private static List<String> names(List<ContactInfo> list) {
        return list.stream().map(ContactInfo::toString).collect(Collectors.toList());
    }

    /** A contact made the way CreateContactProfileController and the blocked-number form make one. */
    private static ContactInfo newContact(String name, String phone) {
        ContactInfo contactInfo = ContactInfo.createContact(null);
        contactInfo.addCustomDetail("Phone", phone);
        contactInfo.setName(name);
        return contactInfo;
    }

    private static List<ContactInfo> phoneBook() {
        return UpdateLists.updateContactsList(List.of(header(false, ContactInfoHeader.CONTACTS, "Contacts")), false);
    }

    @Test
    void theUsersTabListsEachDepartmentUnderItsOwnHeader() {
        List<ContactInfo> list = UpdateLists.updateContactsList(List.of(
                header(true, ContactInfoHeader.MY_DEPARTMENT, "My department"),
                header(true, ContactInfoHeader.DEPARTMENT, "Sales"),
                header(true, ContactInfoHeader.DEPARTMENT, "Support"),
                header(true, ContactInfoHeader.MEMBERS, "Users")), true);

        // Sales is alice's own department, so its header finds no one left and is dropped
        assertEquals(List.of("My department", "Alice Archer", "Bob Baker", "Support", "Carol Cooper", "Dave Dalton"),
                sortedWithinSections(list));
    }

    /** The section members sorted by name, so the assertion does not rest on the server's order. */
    private static List<String> sortedWithinSections(List<ContactInfo> list) {
        List<String> out = new ArrayList<>();
        List<String> section = new ArrayList<>();
        for (ContactInfo c : list) {
            if (c instanceof ContactInfoHeader) {
                section.sort(String::compareTo);
                out.addAll(section);
                section.clear();
                out.add(c.toString());
            } else {
                section.add(c.toString());
            }
        }
        section.sort(String::compareTo);
        out.addAll(section);
        return out;
    }

    @Test
    void savedContactsWithTheirAvatarAllShowInThePhoneBook() throws Exception {
        File picture = Files.createTempFile("avatar", ".png").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        ContactInfo zed = newContact("Zed Zulu", "5550001");
        alice.setAvatar(zed, picture);
        alice.setContactInfo(zed, true);
        alice.setContactInfo(newContact("Yan Young", "5550002"), false);

        waitFor(() -> names(phoneBook()).containsAll(List.of("Yan Young", "Zed Zulu")));
        assertEquals("Contacts", phoneBook().get(0).toString());
        // the users of the PBX are members of the Users tab while online, not phone-book entries
        assertFalse(names(phoneBook()).contains("Bob Baker"));
        ContactInfo listed = alice.getContactInfo(zed.getId());
        waitFor(() -> listed.hasAvatar() && alice.getAvatar(listed) != null);
        assertEquals(Files.size(picture.toPath()), Files.size(alice.getAvatar(listed).toPath()));
    }

    @Test
    void aBlockedNumberLeavesThePhoneBookForTheBlockedListAndComesBackWhenUnblocked() throws Exception {
        ClientSingleton app = ClientSingleton.getInstance();
        alice.blockContact(newContact("Spam Caller", "5559999"));

        waitFor(() -> app.getContactInfoStream().anyMatch(c -> "5559999".equals(c.getPrimaryPhoneNumber()) && app.isContactInfoBlocked(c)));
        assertFalse(names(phoneBook()).contains("Spam Caller"));

        ContactInfo blocked = app.getContactInfoStream().filter(app::isContactInfoBlocked).findFirst().orElse(null);
        assertNotNull(blocked);
        alice.unblockContact(blocked);
        waitFor(() -> !app.isContactInfoBlocked(blocked) && names(phoneBook()).contains("Spam Caller"));
    }

    @Test
    void aContactListFindsItsMembersByUserIdAndASharedContactReachesTheOtherUser() throws Exception {
        ClientSingleton app = ClientSingleton.getInstance();
        ContactInfo kim = newContact("Kim Kent", "5550003");
        ContactInfo lou = newContact("Lou Lane", "5550004");
        alice.setContactInfo(kim, false);
        alice.setContactInfo(lou, false);
        // as ContactsGroupCreatorEditor stores a list, and the phone-book tab reads its members back
        alice.createContactList("Team", List.of(app.getUserID(kim), app.getUserID(lou)));
        waitFor(() -> alice.getContactListNames().contains("Team"));
        List<String> members = alice.getContactList("Team").stream()
                .map(id -> app.getContactInfoByUserId(id).map(ContactInfo::toString).orElse(null))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("Kim Kent", "Lou Lane"), members);

        alice.shareContact(kim);
        waitFor(() -> names(CallParties.bob.getContacts()).contains("Kim Kent"));
    }
}
