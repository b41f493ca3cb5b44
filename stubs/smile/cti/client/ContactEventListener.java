// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

/** Changes of one contact: presence state, membership status, avatar, data, removal. */
public interface ContactEventListener {
    void stateChanged(ContactInfo contactInfo);

    void statusChanged(ContactInfo contactInfo);

    void avatarChanged(ContactInfo contactInfo);

    void dataChanged(ContactInfo contactInfo);

    void contactRemoved(ContactInfo contactInfo);
}
