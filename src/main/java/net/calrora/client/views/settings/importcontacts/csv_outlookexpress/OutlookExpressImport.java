package net.calrora.client.views.settings.importcontacts.csv_outlookexpress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import smile.cti.client.ContactInfo;

import static net.calrora.client.views.settings.importcontacts.csv_google.GoogleContactsImport.createContact;
import static net.calrora.client.views.settings.importcontacts.csv_google.GoogleContactsImport.readRow;
import static net.calrora.client.views.settings.importcontacts.csv_google.GoogleContactsImport.splitRow;

/**
 * Converts the rows of an Outlook Express (Windows Address Book) CSV export. Each detail has a
 * fixed column ("Mobile Phone", "E-mail Address"); the street, city, postal code, state and
 * country columns of home and business are joined into one address each.
 */
public class OutlookExpressImport {

    private static final List<String> COLUMNS = Arrays.asList("First Name", "Last Name", "Middle Name", "Name",
            "Nickname", "E-mail Address", "Home Street", "Home City", "Home Postal Code", "Home State",
            "Home Country/Region", "Home Phone", "Home Fax", "Mobile Phone", "Personal Web Page", "Business Street",
            "Business City", "Business Postal Code", "Business State", "Business Country/Region",
            "Business Web Page", "Business Phone", "Business Fax", "Pager", "Company", "Job Title", "Department",
            "Office Location", "Notes");
    private static final Map<String, String> DETAILS = Map.ofEntries(
            Map.entry("e-mail address", "Email"),
            Map.entry("home phone", "PrivatePhone"),
            Map.entry("home fax", "PrivateFax"),
            Map.entry("mobile phone", "Mobile"),
            Map.entry("personal web page", "PrivateWeb"),
            Map.entry("business web page", "BusinessWeb"),
            Map.entry("business phone", "BusinessPhone"),
            Map.entry("business fax", "BusinessFax"),
            Map.entry("company", "Organization"),
            Map.entry("job title", "Position"),
            Map.entry("department", "Department"),
            Map.entry("notes", "About"));
    private static final String[] ADDRESS_PARTS = {"street", "city", "postal code", "state", "country/region"};

    /**
     * True for a column that an Outlook Express export writes.
     */
    public static boolean containsContactDetail(String header) {
        String column = header.trim();
        return COLUMNS.stream().anyMatch(column::equalsIgnoreCase);
    }

    /**
     * True when every column of the header line is an Outlook Express column.
     */
    public static boolean isOutLookExpressCVS(String headerLine) {
        // The empty cell after a trailing separator is no column.
        List<String> headers = new ArrayList<>(Arrays.asList(splitRow(headerLine)));
        headers.removeIf(header -> header.trim().isEmpty());
        return !headers.isEmpty() && headers.stream().allMatch(OutlookExpressImport::containsContactDetail);
    }

    /**
     * Builds a contact from one row; headerKeys are the header's columns in the same order. A row
     * with no name, phone or e-mail gives null.
     */
    public ContactInfo convertToContactInfo(String line, String[] headerKeys) throws Exception {
        Map<String, String> row = readRow(line, headerKeys);
        ContactInfo contactInfo = createContact(row, "first name", "middle name", "last name");
        for (String headerKey : headerKeys) {
            String key = headerKey.trim().toLowerCase();
            if (DETAILS.containsKey(key) && row.containsKey(key)) {
                contactInfo.addCustomDetail(DETAILS.get(key), row.get(key));
            }
        }
        addAddress(contactInfo, row, "home", "PrivateAddress");
        addAddress(contactInfo, row, "business", "BusinessAddress");
        if ("Unknown".equals(contactInfo.toString()) && contactInfo.getPhoneDetails().isEmpty() && contactInfo.getEmailDetails().isEmpty()) {
            return null;
        }
        return contactInfo;
    }

    private static void addAddress(ContactInfo contactInfo, Map<String, String> row, String kind, String label) {
        List<String> parts = new ArrayList<>();
        for (String part : ADDRESS_PARTS) {
            String value = row.get(kind + " " + part);
            if (value != null) {
                parts.add(value);
            }
        }
        if (!parts.isEmpty()) {
            contactInfo.addCustomDetail(label, String.join(", ", parts));
        }
    }
}
