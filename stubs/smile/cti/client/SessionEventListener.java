// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.List;

/** Events of one chat session. Event codes of sessionEvent: 1 the session was renamed, 3 its avatar was loaded. */
public interface SessionEventListener {
    void sessionEvent(int event, SessionInfo sessionInfo);

    void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo);

    void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo);

    void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo);

    void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo);
}
