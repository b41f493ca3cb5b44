/*
 * Extends the inner text-area callbacks with sending a file.
 */
package net.calrora.client.views.chat.messagepane;

import java.io.File;

public interface IChatInputTextArea extends IInnerMessageTextArea {

	void sendFile(File file);
}
