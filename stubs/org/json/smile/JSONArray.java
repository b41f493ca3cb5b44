// Stand-in for org.json.smile.JSONArray, the engine library's copy of org.json (not served on
// Maven Central). It hands on to org.json:json; getList() gives the array as plain Java values.
package org.json.smile;

import java.util.List;

public class JSONArray {

    private final org.json.JSONArray array;

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    /** Items as plain values: objects become HashMap, arrays ArrayList, JSON null stays JSONObject.NULL. */
    public List<Object> getList() {
        return JSONObject.toJava(array);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
