/*
 * Converts parsed vCards into client contacts. convertToContactInfo builds one ContactInfo per
 * card and copies the family, given and formatted names. The add helpers then map phone numbers,
 * emails, URLs, organization, first title and notes onto named custom details, choosing each
 * detail name from the property's type parameters. A card whose contact still prints as Unknown
 * and has no phone or email details is logged and left out of the result.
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

public class CVFImport {


    /**
     * Accepted cards keep their input order, and an empty input list gives an empty result.
     */
    public static List<ContactInfo> convertToContactInfo(List<VCard> list) throws Exception {
        List<ContactInfo> resList = new ArrayList<>();
        list.forEach(vCard -> {
            ContactInfo contactInfo = ContactInfo.createContact(null);
            FormattedName name = vCard.getFormattedName();
            StructuredName structuredName = vCard.getStructuredName();
            if (structuredName != null) {
                // Empty strings are skipped as well as nulls, so a card with only a given name
                // gets FirstName but no LastName.
                if (structuredName.getFamily() != null && !structuredName.getFamily().isEmpty())
                    contactInfo.setCustomDetail("LastName", structuredName.getFamily());
                if (structuredName.getGiven() != null && !structuredName.getGiven().isEmpty())
                    contactInfo.setCustomDetail("FirstName", structuredName.getGiven());
            }

            if (name != null)
                contactInfo.setName(name.getValue());

            addNumbers(vCard, contactInfo);
            addEmails(vCard, contactInfo);
            addWeb(vCard, contactInfo);
            addOrganization(vCard, contactInfo);
            addPosition(vCard, contactInfo);
            getNotes(vCard, contactInfo);

            // The Unknown test relies on ContactInfo's toString; a card rejected here goes to the
            // client log along with its custom details instead of the returned list.
            if ("Unknown".equals(contactInfo.toString()) && contactInfo.getPhoneDetails().isEmpty() && contactInfo.getEmailDetails().isEmpty())
                ClientSingleton.toLog("CVFImport", "convertToContactInfo error vCard : " + vCard + "\ncontactInfo = " + contactInfo + ", CustomDetails = "
                        + contactInfo.getCustomDetails());
            else
                resList.add(contactInfo);

        });

        return resList;
    }

    private static void addPosition(VCard vCard, ContactInfo contactInfo) {
        if (vCard.getTitles() == null || vCard.getTitles().isEmpty())
            return;

        List<Title> list = vCard.getTitles();
        // Only the first TITLE property is used, and any further titles are ignored.
        Title title = list.get(0);
        String position = title.getValue();

        contactInfo.addCustomDetail("Position", position);
    }

    private static void addOrganization(VCard vCard, ContactInfo contactInfo) {
        if (vCard.getOrganization() == null)
            return;

        Organization organization = vCard.getOrganization();
        List<String> orgList = organization.getValues();
        // ORG values are ordered: one value gives only Organization, two or more give Organization
        // and Department from the first two, later values are dropped, and an empty value list
        // adds nothing.
        if (orgList.size() == 1)
            contactInfo.addCustomDetail("Organization", orgList.get(0));
        else if (orgList.size() > 1) {
            contactInfo.addCustomDetail("Organization", orgList.get(0));
            contactInfo.addCustomDetail("Department", orgList.get(1));
        }
    }

    private static void getNotes(VCard vCard, ContactInfo contactInfo) {
        if (vCard.getNotes() == null || vCard.getNotes().isEmpty())
            return;
        StringBuilder stringBuilder = new StringBuilder();
        // Each note's value is followed by a newline, so notes "a" and "b" are stored under About
        // as "a\nb\n".
        vCard.getNotes().forEach(note -> {
            stringBuilder.append(note.getValue()).append("\n");
        });
        contactInfo.addCustomDetail("About", stringBuilder.toString());
    }

    private static void addWeb(VCard vCard, ContactInfo contactInfo) {

        if (vCard.getUrls() == null || vCard.getUrls().isEmpty())
            return;
        vCard.getUrls().forEach(url -> {
            String value = url.getValue();
            String type = url.getType();
            String detailType = "Web";
            // The type match ignores case, and an absent or unrecognized TYPE keeps the default
            // Web.
            if (type != null)
                if (type.equalsIgnoreCase("home"))
                    detailType = "PrivateWeb";
                else if (type.equalsIgnoreCase("work"))
                    detailType = "BusinessWeb";

            contactInfo.addCustomDetail(detailType, value);
        });
    }

    private static void addEmails(VCard vCard, ContactInfo contactInfo) {
        if (vCard.getEmails() == null || vCard.getEmails().isEmpty())
            return;
        // Each EMAIL property leads to its own addCustomDetail call.
        vCard.getEmails().forEach(email -> {
            String value = email.getValue();
            // Types are compared by identity with the library's EmailType constants.
            Optional<EmailType> home = email.getTypes().stream().filter(emailType -> emailType == EmailType.HOME).findAny();
            Optional<EmailType> work = email.getTypes().stream().filter(emailType -> emailType == EmailType.WORK).findAny();
            Optional<EmailType> other = email.getTypes().stream().filter(emailType -> "other".equals(emailType.getValue())).findAny();

            String type;

            // HOME wins over WORK, so an address typed both ways becomes PrivateEmail.
            if (home.isPresent())
                type = "PrivateEmail";
            else if (work.isPresent())
                type = "BusinessEmail";
            else
                type = "Email";

            contactInfo.addCustomDetail(type, value);
        });
    }

    private static void addNumbers(VCard vCard, ContactInfo contactInfo) {
        if (vCard.getTelephoneNumbers() == null || vCard.getTelephoneNumbers().isEmpty())
            return;
        vCard.getTelephoneNumbers().forEach(telephone -> {
            String value = telephone.getText();
            Optional<TelephoneType> mobile = telephone.getTypes().stream().filter(type -> type == TelephoneType.CELL).findAny();
            Optional<TelephoneType> fax = telephone.getTypes().stream().filter(type -> type == TelephoneType.FAX).findAny();
            Optional<TelephoneType> home = telephone.getTypes().stream().filter(type -> type == TelephoneType.HOME).findAny();
            Optional<TelephoneType> work = telephone.getTypes().stream().filter(type -> type == TelephoneType.WORK).findAny();

            String type;

            // Precedence is CELL, then FAX, then plain phone, and within each HOME before WORK.
            // For example, {CELL, WORK} gives BusinessMobile, {FAX, HOME, WORK} gives PrivateFax,
            // and {VOICE} gives Phone.
            if (mobile.isPresent())
                if (home.isPresent())
                    type = "PrivateMobile";
                else if (work.isPresent())
                    type = "BusinessMobile";
                else
                    type = "Mobile";
            else if (fax.isPresent())
                if (home.isPresent())
                    type = "PrivateFax";
                else if (work.isPresent())
                    type = "BusinessFax";
                else
                    type = "Fax";
            else if (home.isPresent())
                type = "PrivatePhone";
            else if (work.isPresent())
                type = "BusinessPhone";
            else
                type = "Phone";

            contactInfo.addCustomDetail(type, value);
        });
    }
}
