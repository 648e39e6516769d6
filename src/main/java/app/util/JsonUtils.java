/*
 * Converts org.json trees into plain Java collections: objects become HashMaps and arrays become
 * ArrayLists, converted recursively. Leaf values are kept as get returns them, so a JSON null
 * stays JSONObject.NULL. Malformed access surfaces as JSONException to the caller.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Deserializer..
 */
public abstract class JsonUtils {

    /**
     * Returns an empty map when there is no object to convert.
     */
    public static Map toMapOrEmpty(JSONObject jsonObject) throws JSONException {
        Map map = new HashMap();
        // JSONObject.NULL is a sentinel object distinct from Java null, so both are checked before
        // converting.
        if ( jsonObject != null && jsonObject != JSONObject.NULL)
            map = toMap(jsonObject);
        return map;
    }

    public static List toList(JSONArray array) throws JSONException {
        List<Object> result = new ArrayList<>();
        // Elements keep their array order, and nested arrays and objects are converted in place.
        for (int i = 0; i < array.length(); i++) {
            Object object = array.get(i);
            if (object instanceof JSONArray) {
                object = toList((JSONArray) object);
            }
            else if (object instanceof JSONObject) {
                object = toMap((JSONObject) object);
            }
            result.add(object);
        }
        return result;
    }

    public static Map toMap(JSONObject jsonobj) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // The result is a HashMap, so the object's key order is not kept.
        Iterator<String> keys = jsonobj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonobj.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
}
