/*
 * One no-argument callback that signals a list has changed.
 */
package net.calrora.client.views.profiles.contactpane;

public interface IOnLoad {
    void listUpdated();
}
