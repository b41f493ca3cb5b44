/*
 * Callbacks a message text area uses to resize its parent, send text and clear content.
 */
package net.calrora.client.views.chat.messagepane;

public interface IInnerMessageTextArea {

	void resizeParent(int height, int linesCount);

	void sendMessage(String text);

	void clearEditedMessage();

	void clearMessagePane(int selectedComboIndex);
}
