/*
 * Receives a row's contact and new selection flag; the mouse event is null for changes made in
 * code.
 */
package net.calrora.client.views.profiles.contactpane;

import javafx.scene.input.MouseEvent;

import smile.cti.client.ContactInfo;

public interface IContactSelected {
    void contactSelected(ContactInfo contactInfo, boolean value, MouseEvent eventHandler);
}
