/*
 * Sends debug and error messages to Android's log under the single tag "fennolor".
 */
package com.fennolor.sdk.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "fennolor";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
