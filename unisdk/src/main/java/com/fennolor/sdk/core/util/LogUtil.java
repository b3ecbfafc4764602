/*
 * Wraps android.util.Log so that info and debug messages print only while debug is true, and debug
 * starts false.
 */
package com.fennolor.sdk.core.util;

import android.util.Log;

public class LogUtil {
	/** Switched by CInterface.SetDebug. */
	public static boolean debug = false;

	public static void i(String tag, String msg) {
		if (debug) Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (debug) Log.d(tag, msg);
	}
}
