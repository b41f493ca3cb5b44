/*
 * Contract for reporting a replied-message pane height as an int.
 */
package net.calrora.client.views.chat.cell;

public interface IRepliedMessage {

    int getRepliedMessagePaneHeight();

}
