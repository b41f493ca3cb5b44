/*
 * Host callbacks that let panes resize, reposition and close; suppressFocusRestore defaults to
 * doing nothing.
 */
package net.calrora.client.views.calls.audiocallnotification;

public interface ICallNotificationPaneResize {
    boolean onResize();
    void relocateOnStartPosition();
    void closeNotification();
    
    default void suppressFocusRestore() {
    }
}
