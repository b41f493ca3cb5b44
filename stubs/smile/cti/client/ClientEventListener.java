// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.Map;

/** Client-wide events of a ClientConnector, delivered on its event thread. */
public interface ClientEventListener {
    /**
     * Signed in (data "mode": "signIn" after ClientConnector.signIn, "init" after ClientConnector.init), or the
     * registration was lost afterwards (data "error" tells why). A refused signIn throws instead.
     */
    void registrationStateChanged(boolean registered, Map<String, Object> data);

    /** Own presence state, the codes of ContactInfo.getState(); -1 when not connected. */
    void clientStateChanged(int state);

    void sessionCreated(SessionInfo sessionInfo);

    void sessionUpdated(SessionInfo sessionInfo);

    void sessionRemoved(SessionInfo sessionInfo);

    void contactAdded(ContactInfo contactInfo);

    void contactListsChanged();
}
