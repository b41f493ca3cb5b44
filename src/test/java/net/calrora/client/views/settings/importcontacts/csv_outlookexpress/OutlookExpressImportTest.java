package net.calrora.client.views.settings.importcontacts.csv_outlookexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import smile.cti.client.ContactInfo;

class OutlookExpressImportTest {

    private static List<String> details(ContactInfo contactInfo) {
        return contactInfo.getCustomDetails().stream()
                .map(detail -> detail.getLabel() + "=" + detail.getValue()).collect(Collectors.toList());
    }

    @Test
    void outlookExpressRowBecomesContactWithJoinedAddress() throws Exception {
        String header = "First Name;Last Name;E-mail Address;Home Street;Home City;Home Postal Code;Mobile Phone;Company";
        assertTrue(OutlookExpressImport.isOutLookExpressCVS(header));
        // SettingUtil falls back to semicolons when the lower-cased header has no comma.
        String[] keys = header.toLowerCase().split(";");

        ContactInfo contactInfo = new OutlookExpressImport().convertToContactInfo(
                "Jane;Roe;jane@example.org;\"1 Main St; Apt 2\";Springfield;12345;+44 20 7946 0000;Roe Ltd", keys);

        assertEquals("Jane Roe", contactInfo.getName());
        assertEquals(List.of("LastName=Roe", "FirstName=Jane", "Email=jane@example.org", "Mobile=+44 20 7946 0000",
                "Organization=Roe Ltd", "PrivateAddress=1 Main St; Apt 2, Springfield, 12345"), details(contactInfo));
    }

    @Test
    void onlyHeadersMadeOfOutlookExpressColumnsAreOutlookExpress() {
        assertTrue(OutlookExpressImport.isOutLookExpressCVS("Name,E-mail Address,Business Phone,"));
        // The client's own export and a Google export go to their own converters.
        assertFalse(OutlookExpressImport.isOutLookExpressCVS("Name,BusinessPhone,link_title,link_url,"));
        assertFalse(OutlookExpressImport.isOutLookExpressCVS("Name,Phone 1 - Type,Phone 1 - Value"));
    }
}
