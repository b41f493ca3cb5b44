/*
 * Declares a single onRelease method for chat cell types to implement.
 */
package net.calrora.client.views.chat.holders;

public interface IBindCell {
    void onRelease();
}
