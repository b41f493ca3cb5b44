/*
 * Maps raw ContactInfo detail entries onto a fixed catalogue of DetailValue templates and orders
 * them for display. getDetails walks the incoming details and skips some labels unless all data is
 * requested. It matches each label against the catalogue by key or code, clones the matching
 * template, fills in value, editable and admin flags, and returns phone-type entries first, then
 * EMAILS_TYPE entries, then the rest. The remaining helpers fetch a single ContactInfo.Detail by
 * key from user details, custom details or both, returning the detail's clone or null.
 */
package net.calrora.client.views.profiles.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

public class TypeConstantsRT {

    /**
     * Holds the codes of the seven SIP, Mobile and Phone templates; the Fax templates, although
     * also PHONE_TYPE, are not listed here.
     */
    public static List<String> tagsOfPhones = Arrays.asList(
            "SIP", "Mobile", "BusinessMobile", "PrivateMobile", "Phone", "BusinessPhone", "PrivatePhone");

    /**
     * Shared catalogue built once when the class loads, so every label lookup happens at that
     * point. containsContactDetail returns the first match in this order, and getContactDetailList
     * keeps this order.
     */
    public static DetailValue [] detailValues = new DetailValue[]{
            new DetailValue("SIP", "SIP", DetailValue.PHONE_TYPE),
            new DetailValue("Mobile", "Mobile", DetailValue.PHONE_TYPE),
            new DetailValue("Business Mobile", "BusinessMobile", DetailValue.PHONE_TYPE),
            new DetailValue("Private Mobile", "PrivateMobile", DetailValue.PHONE_TYPE),
            new DetailValue("Phone", "Phone", DetailValue.PHONE_TYPE),
            new DetailValue("Business Phone", "BusinessPhone", DetailValue.PHONE_TYPE),
            new DetailValue("Private Phone", "PrivatePhone", DetailValue.PHONE_TYPE),

            new DetailValue("Email", "Email", DetailValue.EMAILS_TYPE),
            new DetailValue("Fax", "Fax", DetailValue.PHONE_TYPE),
            new DetailValue("Web", "Web", DetailValue.EMAILS_TYPE),
            new DetailValue("Business Fax", "BusinessFax", DetailValue.PHONE_TYPE),
            new DetailValue("Private Fax", "PrivateFax", DetailValue.PHONE_TYPE),
            new DetailValue("Business Email", "BusinessEmail", DetailValue.EMAILS_TYPE),
            new DetailValue("Private Email", "PrivateEmail", DetailValue.EMAILS_TYPE),
            new DetailValue("Business Web", "BusinessWeb", DetailValue.OTHER_TYPE),
            new DetailValue("Private Web", "PrivateWeb", DetailValue.OTHER_TYPE),
            new DetailValue("Organization", "Organization", DetailValue.OTHER_TYPE),
            new DetailValue("Branch", "Branch", DetailValue.OTHER_TYPE),
            new DetailValue("Department", "Department", DetailValue.OTHER_TYPE),
            new DetailValue("Position", "Position", DetailValue.OTHER_TYPE),
            new DetailValue("Address", "Address", DetailValue.OTHER_TYPE),
            new DetailValue("Business Address", "BusinessAddress", DetailValue.OTHER_TYPE),
            new DetailValue("Private Address", "PrivateAddress", DetailValue.OTHER_TYPE)
    };


    /**
     * Case-insensitive match that returns the list's own spelling, so "sip" against {"SIP"} gives
     * "SIP". Returns null when nothing matches, including when label is null.
     */
    public static String contains(String label, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equalsIgnoreCase(label)) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * Passes isAllData false, so Company, JobTitle, Position and About entries are dropped.
     */
    public static List<DetailValue> getDetails(List<ContactInfo.Detail> detailLists, ContactInfo contactInfo) {
        return getDetails(detailLists, contactInfo, false);
    }


    public static List<DetailValue> getDetails(List<ContactInfo.Detail> detailLists, ContactInfo contactInfo, boolean isAllData) {
        List<DetailValue> details = new ArrayList<>();
        // A null or empty input returns a new empty ArrayList.
        if (detailLists != null && !detailLists.isEmpty()) {
            List<DetailValue> contactTypes = new ArrayList<>();
            List<DetailValue> contactJobs = new ArrayList<>();
            List<DetailValue> contactAddresses = new ArrayList<>();
            for (ContactInfo.Detail detail : detailLists) {
                String label = detail.getLabel();
                Object object = detail.getValue();
                // Label checks are case-sensitive, except that "about" is also excluded in
                // lowercase. Position is also a catalogue entry, so it only appears when isAllData
                // is true. A null value is skipped in both modes.
                if ((!isAllData && (label.equals("Company") || label.equals("JobTitle") || label.equals("Position") || label.equals("About") || label.equals("About".toLowerCase()))) || object == null) {
                    continue;
                }
                String value = object.toString();
                // Only exactly empty strings are skipped; a value made of spaces is kept.
                if (value.isEmpty()){
                    continue;
                }
                // Labels that match no catalogue entry are silently ignored.
                DetailValue detailValue = containsContactDetail(label);
                if (detailValue != null) {
                    detailValue.setEditable(detail.isEditable());
                    // contactInfo is only dereferenced once a label matches, but from then on it
                    // must be non-null.
                    detailValue.setAdmin(contactInfo.isAdmin());
                    detailValue.setValue(value);
                    // Within each group, entries keep their input order. For example, input Email,
                    // Mobile, Organization comes out as Mobile, Email, Organization.
                    if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE){
                        contactTypes.add(detailValue);
                    } else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE){
                        contactJobs.add(detailValue);
                    } else {
                        contactAddresses.add(detailValue);
                    }
                }
            }

            details = Stream.concat(contactTypes.stream(), contactJobs.stream())
                    .collect(Collectors.toList());

            // OTHER_TYPE entries, such as organization, web and address fields, go after the phone
            // and email groups.
            if (!contactAddresses.isEmpty()){
                details = Stream.concat(details.stream(), contactAddresses.stream()).collect(Collectors.toList());
            }
        }
        return details;
    }

    /**
     * Matches either the key or the code, ignoring case, so "business mobile" hits the key and
     * "businessmobile" hits the code. The match is cloned so callers can set values without
     * altering the shared catalogue. Returns null when there is no match.
     */
    public static DetailValue containsContactDetail(String label) {
        List<DetailValue> list = Arrays.stream(detailValues)
                .filter(detailValue -> (detailValue.getKey().equalsIgnoreCase(label) || detailValue.getCode().equalsIgnoreCase(label)))
                .collect(Collectors.toList());
        return list.isEmpty() ? null : list.get(0).clone();
    }


    /**
     * The returned elements are the catalogue objects themselves, not clones. Setting values on
     * them would carry into later clones made by containsContactDetail.
     */
    public static List<DetailValue> getContactDetailList(int detailSupType){
        return  Arrays.stream(detailValues)
                .filter(detailValue -> (detailValue.getDetailViewType() == detailSupType))
                .collect(Collectors.toList());
    }

    public static ContactInfo.Detail getUserContactDetail(ContactInfo contactInfo, String key){
        /*
         * returns a contact property identified by a key
         * merged from user details
         * */
        ContactInfo.Detail detail = contactInfo.getUserDetail(key);
        return detail != null ? detail.clone() : null;
    }

    public static ContactInfo.Detail getCustomContactDetail(ContactInfo contactInfo, String key){
        /*
         * returns a contact property identified by a key
         * merged from custom details
         * */
        ContactInfo.Detail detail = contactInfo.getCustomDetail(key);
        return detail != null ? detail.clone() : null;
    }

    public static ContactInfo.Detail getContactDetail(ContactInfo contactInfo, String key){
        /*
         * returns a contact property identified by a key
         * iterates over user details and custom details
         * */
        ContactInfo.Detail detail = contactInfo.getUserDetail(key);
        if (detail == null){
            detail = contactInfo.getCustomDetail(key);
        }
        // User details win; custom details are only consulted when no user detail exists for the
        // key.
        return detail != null ? detail.clone() : null;
    }

    public static ContactInfo.Detail getContactForEditDetail(ContactInfo contactInfo, String key){
        /*
         * returns a contact property identified by a key
         * if a userId (owner of a contact) matches with a account of currently logged in user, merges it from user details
         * else merges it from custom details
         * */
        ContactInfo.Detail detail = null;
        // Unlike getContactDetail, only one source is consulted here. If the contact belongs to
        // the logged-in user and has no user detail for the key, the result is null, with no
        // fallback to custom details. The owner ID returned for the contact must be non-null for
        // equals to be called on it.
        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getClientConnector().get().getUserId())) {
            detail = contactInfo.getUserDetail(key);
        } else {
            detail = contactInfo.getCustomDetail(key);
        }
        return detail != null ? detail.clone() : null;
    }

}
