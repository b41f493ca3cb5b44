/*
 * Declares a single callback, with no arguments and no result.
 */
package net.calrora.client.views.contactslist;

public interface IContactListChanged {
    void contactListChanged();
}
