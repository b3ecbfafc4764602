/*
 * Sends a third-party sign-in's platform, code and token to the server once the signature check
 * has run. Each path builds a parameter table and posts it from the activity's UI thread, and a
 * dedicated response class handles the reply. Before posting, a bind path clears its own static
 * flag, so the next sign-in takes the plain login path unless a flag is set again. The guest and
 * user-center bind paths take the account's openid and token from values saved earlier in
 * FennoLorSDK.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Hashtable;

/**
 * Runs after the signature check for a third-party sign-in. Static flags in FennoLorSDK pick one of
 * three paths: guest bind, user-center bind, or plain media login.
 */
public class ThirdSDKGetSignCallbackListener implements ZLGetHttpInfoCallbackListener {
    private String code;
    private String token;
    private Activity activity;
    private String platform;

    ThirdSDKGetSignCallbackListener(Activity activity, final String code, final String token, String platform){
        this.code = code;
        this.token = token;
        this.activity = activity;
        this.platform= platform;
    }

    @Override
    public void onResponse() {
        // The loading dialog is shown before the branch, so it appears on all three paths.
        FennoLorSDK.showDailogLoading(activity,FennoLorSDK.getResourceMsg("info_msg_signing_in"));
        String extend_infoStr = "";
        Hashtable<String, String> extend_infoTable = StringUtil.ofTable(
                "memory", DeviceUtil.getSystemMemory(FennoLorSDK.mContext),
                "network_access", DeviceUtil.getNetworkAccess(FennoLorSDK.mContext),
                "idfa", "");
        // extend_infoStr is built on every path but sent only by the plain login path. Both bind
        // requests send "info" as "".
        extend_infoStr = JSONUtil.toJsonString(extend_infoTable);

        //是否需要绑定
        if (FennoLorSDK.is_guest_login_bind) {
            // The flag is cleared before the request is sent, which makes the guest bind a
            // one-time action even if the bind request fails.
            FennoLorSDK.is_guest_login_bind = false;
            // saveBindGuestOpenid and saveBindGuestToken identify the guest account that the media
            // account is attached to.
            final Hashtable<String, String> paramTable = StringUtil.ofTable(
                    "appid", HttpConstant.getZlAppId(),
                    "openid",FennoLorSDK.saveBindGuestOpenid,
                    "token",FennoLorSDK.saveBindGuestToken,
                    "media_plat",platform,
                    "media_code",code,
                    "media_token",this.token,
                    "dev_id", FennoLorSDK.getDeviceId(),
                    "dev_type", DeviceUtil.getDeviceType(activity),
                    "dev_model", DeviceUtil.getDeviceModel(),
                    "dev_sys", DeviceUtil.getAndroidSysVersion(),
                    "dev_carrier", DeviceUtil.getDeviceCarrier(FennoLorSDK.mContext),
                    "info", "",
                    "sig",FennoLorSDK.getLocalSignature());
            final GuestBindThirdAccountResponse bindResponse = new GuestBindThirdAccountResponse(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl()+ "/account2/bind_media_account", paramTable, bindResponse);
                }
            });
        } else if (FennoLorSDK.is_bind_account_flag) {
            // Clearing the flag here makes the user-center bind one-shot, like the guest bind.
            FennoLorSDK.is_bind_account_flag = false;
            // Unlike the guest bind, this table sends no device type, model, system or carrier
            // entries.
            final Hashtable<String, String> paramTable = StringUtil.ofTable(
                    "appid", HttpConstant.getZlAppId(),
                    "openid",FennoLorSDK.saveBindAccountOpenid,
                    "token",FennoLorSDK.saveBindAccountToken,
                    "media_plat",platform,
                    "media_code",code,
                    "media_token",this.token,
                    "dev_id", FennoLorSDK.getDeviceId(),
                    "info", "",
                    "sig",FennoLorSDK.getLocalSignature());
            final UserCenterBindThirdAccountResponse bindResponse = new UserCenterBindThirdAccountResponse(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both bind paths use the same bind_media_account endpoint. They differ only
                    // in the saved account credentials and in the response class that handles the
                    // reply.
                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/bind_media_account", paramTable, bindResponse);
                }
                });
        } else {
            // The plain login carries no openid or token entries, only the media credentials,
            // device fields and the JSON device info.
            final Hashtable<String, String> paramTable = StringUtil.ofTable(
                "appid", HttpConstant.getZlAppId(),
                "media_plat",platform,
                "media_code",code,
                "media_token",this.token,
                "dev_id", FennoLorSDK.getDeviceId(),
                "dev_type", DeviceUtil.getDeviceType(activity),
                "dev_model", DeviceUtil.getDeviceModel(),
                "dev_sys", DeviceUtil.getAndroidSysVersion(),
                "dev_carrier", DeviceUtil.getDeviceCarrier(FennoLorSDK.mContext),
                "info", extend_infoStr==null?"":extend_infoStr,
                "sig",FennoLorSDK.getLocalSignature());
        // ThirdSDKLoginResponse receives the same code, token and platform that were sent.
        final ThirdSDKLoginResponse loginResponse = new ThirdSDKLoginResponse(activity,this.code,this.token,platform);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl()+ "/account2/media_user_login", paramTable, loginResponse);
            }
        });
        }
    }
}
