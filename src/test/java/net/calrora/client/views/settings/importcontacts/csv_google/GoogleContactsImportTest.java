package net.calrora.client.views.settings.importcontacts.csv_google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import smile.cti.client.ContactInfo;

class GoogleContactsImportTest {

    private static final String HEADER = "Name,Given Name,Family Name,Notes,E-mail 1 - Type,E-mail 1 - Value,"
            + "Phone 1 - Type,Phone 1 - Value,Phone 2 - Type,Phone 2 - Value,Organization 1 - Type,"
            + "Organization 1 - Name,Organization 1 - Title";

    /** The header keys as SettingUtil hands them on: the header line lower-cased and split on commas. */
    private static final String[] KEYS = HEADER.toLowerCase().split(",");

    private static List<String> details(ContactInfo contactInfo) {
        return contactInfo.getCustomDetails().stream()
                .map(detail -> detail.getLabel() + "=" + detail.getValue()).collect(Collectors.toList());
    }

    @Test
    void googleRowBecomesContactWithTypedDetails() throws Exception {
        ContactInfo contactInfo = new GoogleContactsImport().convertToContactInfo(
                "\"Doe, John\",John,Doe,\"met at \"\"expo\"\"\",* Work,john@example.org,"
                        + "* Mobile,+1 555 0100 ::: +1 555 0101,Work Fax,+1 555 0199,,Acme,Engineer", KEYS);

        assertEquals("Doe, John", contactInfo.getName());
        List<String> details = details(contactInfo);
        assertTrue(details.containsAll(Arrays.asList("LastName=Doe", "FirstName=John", "BusinessEmail=john@example.org",
                "Mobile=+1 555 0100", "Mobile=+1 555 0101", "BusinessFax=+1 555 0199",
                "Organization=Acme", "Position=Engineer", "About=met at \"expo\"")), details.toString());
    }

    @Test
    void nameFallsBackToGivenAndFamilyAndEmptyRowGivesNoContact() throws Exception {
        GoogleContactsImport importer = new GoogleContactsImport();
        assertEquals("Ann Lee", importer.convertToContactInfo(",Ann,Lee,,,,,,,,,,", KEYS).getName());
        assertNull(importer.convertToContactInfo(",,,just a note,,,,,,,,,", KEYS));
    }

    @Test
    void everyColumnOfTheExportIsAKnownDetail() {
        assertTrue(Arrays.stream(HEADER.split(",")).allMatch(GoogleContactsImport::containsContactDetail));
        assertTrue(GoogleContactsImport.containsContactDetail("Address 2 - Postal Code"));
        assertFalse(GoogleContactsImport.containsContactDetail("BusinessPhone"));
    }
}
