// Stand-in for smile.util.RedirectionException of the PBX engine library (the maker's library, not
// served on Maven Central; this project holds only its ResourceStore). The client library throws it when
// a service asks the user to authorise in a browser; it carries the address to open.
package smile.util;

public class RedirectionException extends Exception {

    private final String location;

    public RedirectionException(String location) {
        super("Redirect to " + location);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
