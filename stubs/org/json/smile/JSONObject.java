// Stand-in for org.json.smile.JSONObject, the engine library's copy of org.json (not served on
// Maven Central). It hands on to org.json:json; getMap() gives the object as plain Java values.
package org.json.smile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class JSONObject {

    public static final Object NULL = org.json.JSONObject.NULL;

    private final org.json.JSONObject object;

    public JSONObject(String source) throws JSONException {
        object = call(() -> new org.json.JSONObject(source));
    }

    public JSONObject(JSONTokener tokener) throws JSONException {
        object = call(() -> new org.json.JSONObject(tokener.tokener));
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public String getString(String key) throws JSONException {
        return call(() -> object.getString(key));
    }

    public int getInt(String key) throws JSONException {
        return call(() -> object.getInt(key));
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return new JSONArray(call(() -> object.getJSONArray(key)));
    }

    /** Entries as plain values: objects become HashMap, arrays ArrayList, JSON null stays NULL. */
    @SuppressWarnings("rawtypes")
    public Map getMap() {
        return toJava(object);
    }

    @Override
    public String toString() {
        return object.toString();
    }

    static HashMap<String, Object> toJava(org.json.JSONObject o) {
        HashMap<String, Object> map = new HashMap<>();
        for (String key : o.keySet()) {
            map.put(key, toJava(o.opt(key)));
        }
        return map;
    }

    static List<Object> toJava(org.json.JSONArray a) {
        List<Object> list = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            list.add(toJava(a.opt(i)));
        }
        return list;
    }

    private static Object toJava(Object value) {
        if (value instanceof org.json.JSONObject) return toJava((org.json.JSONObject) value);
        if (value instanceof org.json.JSONArray) return toJava((org.json.JSONArray) value);
        return value;
    }

    private static <T> T call(Supplier<T> supplier) throws JSONException {
        try {
            return supplier.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
