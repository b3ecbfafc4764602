/*
 * Reads device facts from Android system services and build constants and returns each one as
 * text. The string getters pass their values through StringUtil.formatString, so a null from the
 * platform becomes "". Both network getters ask ConnectivityManager for the active network: one
 * reports whether it is connected, and the other gives its type name, or "none" when there is no
 * active network.
 */
package com.fennolor.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/** Device facts sent with the SDK's requests; none is ever null. */
public class DeviceUtil {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getSystemMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is the total RAM in bytes, not the free amount.
        return String.valueOf(info.totalMem);
    }

    public static String getNetworkAccess(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "none" : StringUtil.formatString(info.getTypeName());
    }

    public static String getDeviceType(Context context) {
        // The mask keeps only the screen-size bits, so large and xlarge screens count as "pad" and
        // small and normal screens as "phone".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    public static String getDeviceModel() {
        return StringUtil.formatString(Build.MODEL);
    }

    public static String getAndroidSysVersion() {
        return StringUtil.formatString(Build.VERSION.RELEASE);
    }

    public static String getDeviceCarrier(Context context) {
        return StringUtil.formatString(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
    }
}
