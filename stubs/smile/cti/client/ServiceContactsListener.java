// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.util.List;

public interface ServiceContactsListener {
    void serviceContactsUpdated(List<ContactInfo> list, String serviceId);

    void serviceAuthenticationRedirect(String url, String serviceId);
}
