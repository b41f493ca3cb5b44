/*
 * Section header stored as a ContactInfo so it can sit in the same rows as contacts. It carries a
 * type, a title looked up by tag, a collapsed flag saved in client properties per type, and the
 * member rows that belong to its section.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

public class SpeedDialHeader extends ContactInfo {
    public static final int FEATURE_BLF = 0;
    public static final int CONTACTS = 1;

    public static final String FEATURE_COLLAPSED_TAG = "speed_dial_feature";
    public static final String CONTACTS_COLLAPSED_TAG = "speed_dial_contact";
    private final int type;
    private String title;
    private boolean isCollapse;
    private List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> membersList = new ArrayList<>();


    public SpeedDialHeader(int type) {
        this.type = type;
        setTitle();
        // The user id joins the title and the current time in milliseconds, so setTitle must run
        // first.
        super.setUserId(title + ":" + System.currentTimeMillis());

        // The collapsed flag is read per type rather than per instance, and defaults to expanded
        // when unset.
        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(type == FEATURE_BLF ? FEATURE_COLLAPSED_TAG : CONTACTS_COLLAPSED_TAG);

        setCollapse(isCollapsed.orElse(false));

    }

    /**
     * Writes the flag back under the same per-type key, so every header of one type reads the same
     * state when it is created.
     */
    public void setCollapse(boolean isCollapse) {
        this.isCollapse = isCollapse;
        ClientSingleton.getInstance().setProperty(getType() == FEATURE_BLF ? FEATURE_COLLAPSED_TAG : CONTACTS_COLLAPSED_TAG, isCollapse);
    }

    /**
     * A type other than FEATURE_BLF or CONTACTS leaves title null.
     */
    private void setTitle() {
        switch (getType()) {
            case FEATURE_BLF:
                title = ClientSingleton.getInstance().getString(FEATURE_COLLAPSED_TAG);
                break;
            case CONTACTS:
                title = ClientSingleton.getInstance().getString(CONTACTS_COLLAPSED_TAG);
                break;
        }
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the given list itself. removeCells and addCells use it to find and reinsert the
     * section's rows, and clearMembers empties that same list.
     */
    public void setMemberLists(List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> membersList) {
        this.membersList = membersList;
    }

    public List<ThreeObjects<ContactInfo, ContactInfo, ContactInfo>> getMemberLists() {
        return membersList;
    }

    public void clearMembers() {
        membersList.clear();
    }

    @Override
    public String toString() {
        // Makes the header display as its title wherever toString is used, such as the tile label.
        return title;
    }
}
