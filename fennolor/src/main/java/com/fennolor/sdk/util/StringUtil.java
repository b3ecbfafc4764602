package com.fennolor.sdk.util;

import java.util.Hashtable;

public class StringUtil {
    /** The object's text, "" for null. */
    public static String formatString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /** A table of the given keys and values, in turn (a null value as ""). */
    public static Hashtable<String, String> ofTable(String... keysAndValues) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            table.put(keysAndValues[i], formatString(keysAndValues[i + 1]));
        }
        return table;
    }
}
