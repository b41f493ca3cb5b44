/*
 * Builds a MessageInfo from its id, status, time and typed content, and offers a public method
 * that sets the session id.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.base;

import smile.cti.client.MessageInfo;

public class MyMessageInfo extends MessageInfo {

    public MyMessageInfo(String messageId, String content, int type, int status, long time) {
        super();
        setId(messageId);
        setStatus(status);
        setTime(time);
        setContent(content, type);
    }

    public void setMySessionId(String sessionId) {
        super.setSessionId(sessionId);
    }
}
