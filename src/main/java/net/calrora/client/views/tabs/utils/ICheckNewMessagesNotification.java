/*
 * A single callback to check for new messages, extended by INewMessagesNotification.
 */
package net.calrora.client.views.tabs.utils;

public interface ICheckNewMessagesNotification {

	public void checkNewMessages();

}
