// Stand-in for org.json.smile.JSONTokener, the engine library's copy of org.json (not served on
// Maven Central). It hands on to org.json:json.
package org.json.smile;

import java.io.InputStream;

public class JSONTokener {

    final org.json.JSONTokener tokener;

    public JSONTokener(InputStream inputStream) {
        tokener = new org.json.JSONTokener(inputStream);
    }
}
