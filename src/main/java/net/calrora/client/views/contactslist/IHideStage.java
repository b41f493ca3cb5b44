/*
 * ContactsMultiColumnList implements this callback by calling its own hide() and gives itself to
 * its base class through setIHideStage.
 */
package net.calrora.client.views.contactslist;

public interface IHideStage {
    void hideStage();
}
