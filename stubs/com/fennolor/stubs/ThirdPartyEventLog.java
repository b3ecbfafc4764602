package com.fennolor.stubs;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Facebook's event log (an ad service, not rebuilt): it keeps the events it is given. */
public class ThirdPartyEventLog {
    public static final List<String> events = new ArrayList<String>();

    public static void log(String name, Map<String, String> params) {
        String event = name + (params == null ? "" : " " + params);
        events.add(event);
        Log.i("ThirdPartyEventLog", event);
    }
}
