/*
 * Background task that builds the flat row list for the speed-dial view from the connector's
 * contacts. It keeps BLF and speed-dial contacts whose status is not 3 and optionally filters them
 * by a case-insensitive name fragment. It then drops duplicate ids, sorts, and groups the contacts
 * into a BLF section and a contacts section. Each section yields a header row followed, unless
 * collapsed, by its contacts packed three to a row.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

public class UpdateSpeedDialListTask extends Task<List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>>> {

    /**
     * Null or empty means no name filter.
     */
    private final String prefix;

    public UpdateSpeedDialListTask(String prefix) {
        this.prefix = prefix;
    }

    @Override
    protected List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> call() throws Exception {
        List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> contactsPair = new ArrayList<>();
        List<ContactInfo> selectedContacts = new ArrayList<>();

        Optional<ClientConnector> oClientConnector = ClientSingleton.getInstance().getClientConnector();
        // With no connector, the result is an empty list.
        if (oClientConnector.isPresent()) {

            List<ContactInfo> contacts = oClientConnector.get().getContacts();
            // BLF wins when a contact is both BLF and speed dial.
            Function<ContactInfo, Integer> classifier = contactInfo -> {
                if (contactInfo.isBlf()) {
                    return SpeedDialHeader.FEATURE_BLF;
                }
                return SpeedDialHeader.CONTACTS;
            };

            Stream<ContactInfo> stream = contacts.stream()
                    .filter(contactInfo -> (contactInfo.isBlf() || contactInfo.isSpeedDial()) && contactInfo.getStatus() != 3);
            if (prefix != null && !prefix.isEmpty()) {
                // Matches anywhere in toString, ignoring case; for example, the prefix desk keeps
                // a contact shown as Front Desk.
                stream = stream.filter(contactInfo -> contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()));
            }
            // Drops duplicates by id (the speed dials a user adds share an empty user id), then
            // orders by ContactInfo's natural order, which sorted() requires.
            selectedContacts = stream.filter(ClientSingleton.getInstance().distinctByKey(ContactInfo::getId)).sorted().collect(Collectors.toList());

            Collector<ContactInfo, ?, Map<Integer, List<ContactInfo>>> collector = Collectors.groupingBy(classifier);

            Map<Integer, List<ContactInfo>> contactsByHeaderType = selectedContacts.stream()
                    .collect(collector);

            // groupingBy creates keys only for non-empty groups, so a section with no contacts
            // gets no header. Section order follows the map's iteration order.
            contactsByHeaderType.forEach((header, list) -> {
                SpeedDialHeader speedDialHeader = new SpeedDialHeader(header);
                // Header rows carry the header in the first slot and nulls in the other two.
                contactsPair.add(new ThreeObjects<>(speedDialHeader, null, null));
                List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> membersList = new ArrayList<>();
                // Packs the sorted list three at a time; for example, 7 contacts give rows
                // (0,1,2), (3,4,5) and (6, null, null).
                for (int i = 0; i < list.size(); i += 3) {
                    ContactInfo contactFirst = list.get(i);
                    ContactInfo contactSecond = null;
                    ContactInfo contactThird = null;

                    if ((i + 1) < list.size()) {
                        contactSecond = list.get(i + 1);
                    }

                    if ((i + 2) < list.size()) {
                        contactThird = list.get(i + 2);
                    }
                    membersList.add(new ThreeObjects<>(contactFirst, contactSecond, contactThird));
                }
                // Set members to this header section...
                speedDialHeader.setMemberLists(membersList);
                // Only add this section if is not collapsed....
                if (!speedDialHeader.isCollapse()) {
                    // A collapsed section still keeps its members on the header, so addCells can
                    // insert them later.
                    contactsPair.addAll(membersList);
                }
            });
        }
        return contactsPair;
    }

}
