/*
 * Callback a call notification pane uses to ask its host window to hide it.
 */
package net.calrora.client.views.calls.audiocallnotification.inoutcall;

public interface IHideNotification {
    void hideNotification();
}
