/*
 * Converts between org.json trees and plain collections. toMap and toMapList walk a JSONObject or
 * JSONArray and pass each child to toValue, which recurses into nested objects and arrays; toJson
 * walks maps and lists the other way. JSON null and Java null are swapped at each boundary, so a
 * round trip keeps null entries.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns org.json values into HashMap and ArrayList all the way down, and back.
 */
public class JsonUtils {

    public static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            // Each key is turned into a String with String.valueOf, whatever type the iterator
            // yields.
            String key = String.valueOf(keys.next());
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    public static ArrayList toMapList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    /**
     * A map becomes a JSONObject, a list a JSONArray; other values are returned as they are.
     */
    public static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Object entry : ((Map) value).entrySet()) {
                // Keys go through String.valueOf, so a map key 1 becomes the JSON name "1", and
                // reading it back gives a String key, not the original type.
                object.put(String.valueOf(((Map.Entry) entry).getKey()), toJson(((Map.Entry) entry).getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Java null becomes JSONObject.NULL, so a null map value or list item is kept as a JSON
        // null; toValue turns it back into null.
        return value == null ? JSONObject.NULL : value;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toMapList((JSONArray) value);
        return value == JSONObject.NULL ? null : value;
    }
}
