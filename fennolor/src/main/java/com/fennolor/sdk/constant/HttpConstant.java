package com.fennolor.sdk.constant;

/** The app id, server URL and app key that FennoLorSDK.init was given. */
public class HttpConstant {
    private static String zlAppId = "";
    private static String zlSvrUrl = "";
    private static String appKey = "";

    public static void set(String appId, String svrUrl, String key) {
        zlAppId = appId;
        zlSvrUrl = svrUrl;
        appKey = key;
    }

    public static String getZlAppId() {
        return zlAppId;
    }

    public static String getZlSvrUrl() {
        return zlSvrUrl;
    }

    public static String getAppKey() {
        return appKey;
    }
}
