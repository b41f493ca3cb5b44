/*
 * Holds one contact detail entry: a lookup key, a fixed code, a localized label, a value string,
 * editable and admin flags, and a view type taken from the int constants. The constructor resolves
 * the label right away by passing the key, with spaces removed, to the client's string lookup.
 * clone builds a new entry through that same constructor and then copies the mutable fields. The
 * copy therefore ends up with this entry's current label, even though the constructor first looked
 * one up.
 */
package net.calrora.client.views.profiles.utils;

import net.calrora.client.connector.ClientSingleton;

public class DetailValue {

    private final String code;
    private String key = "";
    private String label = "";
    private String value = "";
    private boolean isEditable = true;
    /**
     * View-type categories. TypeConstantsRT.getDetails treats PHONE_TYPE and EMAILS_TYPE as their
     * own groups and every other value as one trailing group.
     */
    public static final int PHONE_TYPE = 0;
    public static final int EMAILS_TYPE = 1;
    public static final int TAGS_TYPE = 2;
    public static final int OTHER_TYPE = 3;
    public static final int ADDRESS_TYPE = 4;
    private int detailViewType = OTHER_TYPE;
    private boolean isAdmin ;

    public int getDetailViewType() {
        return detailViewType;
    }

    public DetailValue(String key, String code, int detailViewType) {
        this.code = code;
        this.key = key;
        this.detailViewType = detailViewType;
        setLabel();
    }

    public String getCode() {
        return code;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * All spaces are stripped from the key before the lookup, so "Business Mobile" is looked up as
     * "BusinessMobile".
     */
    public void setLabel() {
        this.label = ClientSingleton.getInstance().getString(key.replace(" ", ""));
    }

    @Override
    public String toString() {
        // Returns the localized label, so any control that shows this object as text displays the
        // label and not the key or code.
        return this.label;
    }

    @Override
    public DetailValue clone() {
        // The constructor performs a fresh label lookup, which the setLabel call below then
        // overwrites with this entry's label.
        DetailValue cloneDetailValue = new DetailValue(getKey(), getCode(), getDetailViewType());
        cloneDetailValue.setEditable(this.isEditable);
        cloneDetailValue.setLabel(getLabel());
        cloneDetailValue.setValue(getValue());
        cloneDetailValue.setAdmin(isAdmin());
        return cloneDetailValue;
    }
}
