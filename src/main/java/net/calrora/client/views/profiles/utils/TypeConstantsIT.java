/*
 * Fixed lists of phone, email/web and other contact detail type names, with lookups that match a
 * given name against those lists.
 */
package net.calrora.client.views.profiles.utils;

import java.util.Arrays;

public class TypeConstantsIT {

    public static final String[] PHONE_TYPES = {
            "SIP",
            "Mobile",
            "Business Mobile",
            "Private Mobile",
            "Phone",
            "Business Phone",
            "Private Phone",
            "Fax",
            "Business Fax",
            "Private Fax"
    };

    public static final String[] EMAILS_TYPES = {
            "Email",
            "Business Email",
            "Private Email",
            "Business Web",
            "Private Web",
            "Web"
    };

    public static final String[] OTHER_TYPES = {
            "JobTitle",
            "Organization",
            "Branch",
            "Company",
            "Department",
            "Position",
            "Address",
            "Business Address",
            "Private Address"
    };

 /**
  * Compares case-insensitively and returns the array's own spelling, so "business fax" against
  * PHONE_TYPES yields "Business Fax"; returns null when nothing matches, including for a null
  * name.
  */
 public static String contains(String name, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(name))
                return types[i];
        }
return null;
    }

    /**
     * Exact, case-sensitive membership test: phone names give 0, email and web names give 1, and
     * anything else, OTHER_TYPES included, gives 3.
     */
    private static int getDetailType(String detailName) {
        if (Arrays.asList(TypeConstantsIT.PHONE_TYPES).contains(detailName))
            return 0;
        else
        if (Arrays.asList(TypeConstantsIT.EMAILS_TYPES).contains(detailName))
            return 1;
        else
            return 3;
    }


}
