package net.calrora.client.views.settings.importcontacts.csv_outlookexpress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.cti.client.ContactInfo;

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
        String[] values = splitRow(line);
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < headerKeys.length && i < values.length; i++) {
            if (!values[i].trim().isEmpty()) {
                row.put(headerKeys[i].trim().toLowerCase(), values[i].trim());
            }
        }
        ContactInfo contactInfo = ContactInfo.createContact(null);
        contactInfo.setLocalId(String.valueOf(contactInfo.hashCode()));
        String first = row.get("first name");
        String last = row.get("last name");
        if (last != null) {
            contactInfo.setCustomDetail("LastName", last);
        }
        if (first != null) {
            contactInfo.setCustomDetail("FirstName", first);
        }
        // Without a "Name" cell the name is made of the first, middle and last names.
        String name = row.get("name");
        if (name == null) {
            List<String> parts = new ArrayList<>();
            for (String part : new String[]{first, row.get("middle name"), last}) {
                if (part != null) {
                    parts.add(part);
                }
            }
            name = String.join(" ", parts);
        }
        if (!name.isEmpty()) {
            contactInfo.setName(name);
        }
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

    /**
     * Splits a row on commas, or on semicolons or tabs when that gives one cell; a quoted cell may
     * hold the separator, and a doubled quote inside it stands for one quote.
     */
    private static String[] splitRow(String line) {
        String[] cells = split(line, ',');
        if (cells.length <= 1) {
            cells = split(line, ';');
        }
        if (cells.length <= 1) {
            cells = split(line, '\t');
        }
        return cells;
    }

    private static String[] split(String line, char separator) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells.toArray(new String[0]);
    }
}
