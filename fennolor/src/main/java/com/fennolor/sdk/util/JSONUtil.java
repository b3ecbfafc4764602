/*
 * Converts between JSON text and flat Java collections. Parsing fills a map or list with the
 * toString of each value. Any failure is logged, and the method returns the collection as filled
 * so far, which is usually empty. toJsonString goes the other way for a string map.
 */
package com.fennolor.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONUtil {
    /** The object's values as text (nested values as JSON text); empty when the text is not a JSON object. */
    public static Map<String, String> getStringMap(String json) {
        // The LinkedHashMap keeps keys in the order the JSONObject's key iterator yields them.
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, obj.get(key).toString());
            }
        } catch (Exception e) {
            LogUtil.LogE("getStringMap error: " + e);
        }
        return map;
    }

    public static List<String> getStringList(String json) {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Nested arrays or objects come out as their JSON text, and a JSON null comes out
                // as "null".
                list.add(array.get(i).toString());
            }
        } catch (Exception e) {
            LogUtil.LogE("getStringList error: " + e);
        }
        return list;
    }

    public static String toJsonString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
