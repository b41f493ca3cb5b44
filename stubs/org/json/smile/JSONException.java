// Stand-in for org.json.smile.JSONException, the engine library's copy of org.json (not served on
// Maven Central). The work is done by org.json:json; its exceptions are handed on as this type.
package org.json.smile;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
