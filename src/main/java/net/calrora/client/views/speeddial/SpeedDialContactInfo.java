/*
 * ContactInfo for a user-made speed-dial entry: name and number are fixed at construction,
 * isCustomSpeedDial is true, and the user id is the creation time in milliseconds.
 */
package net.calrora.client.views.speeddial;

import smile.cti.client.ContactInfo;

public class SpeedDialContactInfo extends ContactInfo {
    private final String name;
    private final String number;

    public SpeedDialContactInfo(String name, String number) {
        this.name = name;
        this.number = number;
        setUserId(String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public boolean isCustomSpeedDial() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
