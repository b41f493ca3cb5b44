/*
 * Callbacks through which a call line view gets line state and identity updates.
 */
package net.calrora.client.views.calls.chatline;

import smile.cti.client.LineInfo;

public interface ICallLineState {
    void setLineViewState(LineInfo lineInfo);

    void identityChanged(LineInfo lineInfo);
}
