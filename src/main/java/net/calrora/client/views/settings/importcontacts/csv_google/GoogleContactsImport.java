package net.calrora.client.views.settings.importcontacts.csv_google;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import smile.cti.client.ContactInfo;

/**
 * Converts the rows of a Google Contacts CSV file. Phones, e-mails, web sites and addresses come
 * as numbered column pairs ("Phone 1 - Type", "Phone 1 - Value"); a value cell may hold several
 * values joined by " ::: ", and a type starting with "* " marks the primary one.
 */
public class GoogleContactsImport {

    private static final List<String> COLUMNS = Arrays.asList("Name", "Given Name", "Additional Name",
            "Family Name", "Yomi Name", "Given Name Yomi", "Additional Name Yomi", "Family Name Yomi",
            "Name Prefix", "Name Suffix", "Initials", "Nickname", "Short Name", "Maiden Name", "Birthday",
            "Gender", "Location", "Billing Information", "Directory Server", "Mileage", "Occupation", "Hobby",
            "Sensitivity", "Priority", "Subject", "Notes", "Language", "Photo", "Group Membership");
    private static final Pattern NUMBERED_COLUMN = Pattern.compile(
            "(E-mail|IM|Phone|Address|Organization|Relation|External ID|Website|Event|Custom Field|Jot|Calendar Link) \\d+ - .+",
            Pattern.CASE_INSENSITIVE);

    /**
     * True for a column that a Google Contacts export writes.
     */
    public static boolean containsContactDetail(String header) {
        String column = header.trim();
        return COLUMNS.stream().anyMatch(column::equalsIgnoreCase) || NUMBERED_COLUMN.matcher(column).matches();
    }

    /**
     * Builds a contact from one row; headerKeys are the header's columns in the same order. A row
     * with no name, phone or e-mail gives null.
     */
    public ContactInfo convertToContactInfo(String line, String[] headerKeys) throws Exception {
        Map<String, String> row = readRow(line, headerKeys);
        ContactInfo contactInfo = createContact(row, "given name", "additional name", "family name");
        for (String headerKey : headerKeys) {
            String key = headerKey.trim().toLowerCase();
            int dash = key.indexOf(" - ");
            String value = row.get(key);
            if (dash < 0 || value == null) {
                continue;
            }
            String prefix = key.substring(0, dash);
            String field = key.substring(dash + 3);
            String type = row.getOrDefault(prefix + " - type", "").replace("*", "").trim().toLowerCase();
            String label = null;
            if (prefix.startsWith("phone ") && field.equals("value")) {
                label = getPhoneLabel(type);
            } else if (prefix.startsWith("e-mail ") && field.equals("value")) {
                label = type.equals("home") ? "PrivateEmail" : type.equals("work") ? "BusinessEmail" : "Email";
            } else if (prefix.startsWith("website ") && field.equals("value")) {
                label = type.equals("home") ? "PrivateWeb" : type.equals("work") ? "BusinessWeb" : "Web";
            } else if (prefix.startsWith("address ") && field.equals("formatted")) {
                label = type.equals("home") ? "PrivateAddress" : type.equals("work") ? "BusinessAddress" : "Address";
            } else if (prefix.startsWith("organization ")) {
                label = field.equals("name") ? "Organization" : field.equals("title") ? "Position"
                        : field.equals("department") ? "Department" : null;
            }
            if (label != null) {
                for (String item : value.split(" ::: ")) {
                    contactInfo.addCustomDetail(label, item.trim());
                }
            }
        }
        if (row.containsKey("notes")) {
            contactInfo.addCustomDetail("About", row.get("notes"));
        }
        if ("Unknown".equals(contactInfo.toString()) && contactInfo.getPhoneDetails().isEmpty() && contactInfo.getEmailDetails().isEmpty()) {
            return null;
        }
        return contactInfo;
    }

    /** The row's non-empty cells, by the lower-case column of headerKeys (the header's columns in order). */
    public static Map<String, String> readRow(String line, String[] headerKeys) {
        String[] values = splitRow(line);
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < headerKeys.length && i < values.length; i++) {
            if (!values[i].trim().isEmpty()) {
                row.put(headerKeys[i].trim().toLowerCase(), values[i].trim());
            }
        }
        return row;
    }

    /**
     * A new contact with the row's first and last name; without a "Name" cell its name is made of
     * the first, middle and last names.
     */
    public static ContactInfo createContact(Map<String, String> row, String firstKey, String middleKey, String lastKey) {
        ContactInfo contactInfo = ContactInfo.createContact(null);
        contactInfo.setLocalId(String.valueOf(contactInfo.hashCode()));
        String first = row.get(firstKey);
        String last = row.get(lastKey);
        if (last != null) {
            contactInfo.setCustomDetail("LastName", last);
        }
        if (first != null) {
            contactInfo.setCustomDetail("FirstName", first);
        }
        String name = row.get("name");
        if (name == null) {
            List<String> parts = new ArrayList<>();
            for (String part : new String[]{first, row.get(middleKey), last}) {
                if (part != null) {
                    parts.add(part);
                }
            }
            name = String.join(" ", parts);
        }
        if (!name.isEmpty()) {
            contactInfo.setName(name);
        }
        return contactInfo;
    }

    /**
     * Mobile and fax decide the kind before home or work qualify it, as for vCard numbers.
     */
    private static String getPhoneLabel(String type) {
        if (type.contains("mobile")) {
            return type.contains("home") ? "PrivateMobile" : type.contains("work") ? "BusinessMobile" : "Mobile";
        }
        if (type.contains("fax")) {
            return type.contains("home") ? "PrivateFax" : type.contains("work") ? "BusinessFax" : "Fax";
        }
        return type.contains("home") ? "PrivatePhone" : type.contains("work") ? "BusinessPhone" : "Phone";
    }

    /**
     * Splits a row on commas, or on semicolons or tabs when that gives one cell; a quoted cell may
     * hold the separator, and a doubled quote inside it stands for one quote.
     */
    public static String[] splitRow(String line) {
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
