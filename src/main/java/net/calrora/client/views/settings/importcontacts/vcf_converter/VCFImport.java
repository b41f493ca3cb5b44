/*
 * Turns parsed vCard contacts into ContactInfo objects for the contact import. For each card it
 * copies the family and given names and the formatted display name. Helper methods, each reading
 * one vCard property family, then add the phones, emails, web addresses, organization, title and
 * notes as named custom details. Cards whose contact ends with the string form "Unknown" and has
 * no phone or email details are logged and left out of the returned list.
 */
package net.calrora.client.views.settings.importcontacts.vcf_converter;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Title;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

/**
 * Класс, который пытается собрать все возможные поля с vCard контакта
 * и сохранить это в CustomDetails
 * */
public class VCFImport {

    /**
     * Returns one ContactInfo per usable card, in input order, and an empty input list gives an
     * empty list. An exception thrown by a helper inside forEach propagates out of the loop and
     * stops the whole conversion.
     */
    public static List<ContactInfo> convertToContactInfo(List<VCard> vCards) throws Exception {
        List<ContactInfo> contactInfoList = new ArrayList<>();
        vCards.forEach(vCard -> {
            ContactInfo contactInfo = ContactInfo.createContact(null);
            FormattedName formattedName = vCard.getFormattedName();
            StructuredName structuredName = vCard.getStructuredName();
            // Blank family or given names are skipped, so no empty LastName or FirstName detail is
            // stored.
            if(structuredName != null){
                if(structuredName.getFamily() != null && !structuredName.getFamily().isEmpty()){
                    contactInfo.setCustomDetail("LastName", structuredName.getFamily());
                }
                if(structuredName.getGiven() != null && !structuredName.getGiven().isEmpty()){
                    contactInfo.setCustomDetail("FirstName", structuredName.getGiven());
                }
            }
            // The formatted name becomes the display name. Without an FN property, the name stays
            // whatever createContact set.
            if (formattedName != null) {
                contactInfo.setName(formattedName.getValue());
            }
            addNumbers(vCard, contactInfo);
            addEmails(vCard, contactInfo);
            addWeb(vCard, contactInfo);
            addOrganization(vCard, contactInfo);
            addPosition(vCard, contactInfo);
            getNotes(vCard, contactInfo);

            // A card counts as empty when the contact's string form is "Unknown" and it has no
            // phone or email details. Such cards are logged together with their custom details
            // instead of being imported.
            if ("Unknown".equals(contactInfo.toString()) &&
                    contactInfo.getPhoneDetails().isEmpty() &&
                    contactInfo.getEmailDetails().isEmpty()) {
                ClientSingleton.toLog("VСFImport", "convertToContactInfo error vCard : " + vCard +
                        "\ncontactInfo = " + contactInfo + ", CustomDetails = " + contactInfo.getCustomDetails());
            } else {
                contactInfoList.add(contactInfo);
            }
        });
        return contactInfoList;
    }

    /**
     * Only the first TITLE is kept. For example, titles ["Manager", "Lead"] store Position =
     * Manager.
     */
    private static void addPosition(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getTitles() == null || vCard.getTitles().isEmpty()){
            return;
        }
        List<Title> positions = vCard.getTitles();
        Title position = positions.get(0);
        String positionValue = position.getValue();
        contactInfo.addCustomDetail("Position", positionValue);
    }
    private static void addOrganization(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getOrganization() == null){
            return;
        }
        Organization organization = vCard.getOrganization();
        List<String> orgList = organization.getValues();
        // ORG values map by position: ["Acme", "Sales", "EMEA"] gives Organization = Acme and
        // Department = Sales, and further units are dropped. An ORG with no values adds nothing.
        if(orgList.size() == 1) {
            contactInfo.addCustomDetail("Organization", orgList.get(0));
        }else if(orgList.size() > 1){
            contactInfo.addCustomDetail("Organization", orgList.get(0));
            contactInfo.addCustomDetail("Department", orgList.get(1));
        }
    }

    /**
     * Joins all NOTE values into one About detail, each value followed by a newline. Notes "a" and
     * "b" give "a\nb\n", with a trailing newline.
     */
    private static void getNotes(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getNotes() == null || vCard.getNotes().isEmpty()){
            return;
        }
        StringBuilder note = new StringBuilder();
        vCard.getNotes().forEach(noteEntry -> note.append(noteEntry.getValue()).append("\n"));
        contactInfo.addCustomDetail("About", note.toString());
    }

    private static void addWeb(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getUrls() == null && vCard.getUrls().isEmpty()){
            return;
        }
        vCard.getUrls().forEach(url -> {
            String customDetailName = "Web";
            String value = url.getValue();
            String type = url.getType();
            // The URL TYPE is compared ignoring case: "HOME" gives PrivateWeb, "work" gives
            // BusinessWeb, and any other or missing type keeps Web. Each URL adds its own detail.
            if(type != null){
                if (type.equalsIgnoreCase("home")) {
                    customDetailName = "PrivateWeb";
                } else if (type.equalsIgnoreCase("work")) {
                    customDetailName = "BusinessWeb";
                }
            }
            contactInfo.addCustomDetail(customDetailName, value);
        });
    }

    private static void addEmails(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getEmails() == null && vCard.getEmails().isEmpty()){
            return;
        }
        vCard.getEmails().forEach(email -> {
            String customDetailName = "Email";
            String value = email.getValue();
            Optional<EmailType> isHome = email.getTypes().stream().filter(type -> type == EmailType.HOME).findAny();
            Optional<EmailType> isWork = email.getTypes().stream().filter(type -> type == EmailType.WORK).findAny();
            Optional<EmailType> isOther = email.getTypes().stream().filter(type -> "other".equals(type.getValue())).findAny();

            // Home wins over work when an address carries both types, so TYPE=home,work gives
            // PrivateEmail. With neither type the detail stays Email.
            if (isHome.isPresent()) {
                customDetailName = "PrivateEmail";
            } else if (isWork.isPresent()) {
                customDetailName = "BusinessEmail";
            }
            contactInfo.addCustomDetail(customDetailName, value);
        });
    }

    private static void addNumbers(VCard vCard, ContactInfo contactInfo) {
        if(vCard.getTelephoneNumbers() == null && vCard.getTelephoneNumbers().isEmpty()){
            return;
        }
        vCard.getTelephoneNumbers().forEach(telephone -> {
            String customDetailName = "Phone";
            String value = telephone.getText();
            Optional<TelephoneType> isHome = telephone.getTypes().stream().filter(type -> type == TelephoneType.HOME).findAny();
            Optional<TelephoneType> isWork = telephone.getTypes().stream().filter(type -> type == TelephoneType.WORK).findAny();
            Optional<TelephoneType> isCell = telephone.getTypes().stream().filter(type -> type == TelephoneType.CELL).findAny();
            Optional<TelephoneType> isFax = telephone.getTypes().stream().filter(type -> type == TelephoneType.FAX).findAny();

            // Cell takes priority over fax, and within each kind home beats work. CELL+WORK gives
            // BusinessMobile, FAX+CELL+HOME gives PrivateMobile, and a number with no types gives
            // Phone.
            if (isCell.isPresent()) {
                if (isHome.isPresent()) {
                    customDetailName = "PrivateMobile";
                } else if (isWork.isPresent()) {
                    customDetailName = "BusinessMobile";
                } else {
                    customDetailName = "Mobile";
                }
            } else if (isFax.isPresent()) {
                if (isHome.isPresent()) {
                    customDetailName = "PrivateFax";
                } else if (isWork.isPresent()) {
                    customDetailName = "BusinessFax";
                } else {
                    customDetailName = "Fax";
                }
            } else {
                if (isHome.isPresent()) {
                    customDetailName = "PrivatePhone";
                } else if (isWork.isPresent()) {
                    customDetailName = "BusinessPhone";
                } else {
                    customDetailName = "Phone";
                }
            }
            contactInfo.addCustomDetail(customDetailName, value);
        });
    }
}
