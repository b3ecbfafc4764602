/*
 * Handles the reply to a guest bind. On rescode "0" it calls onBound, then reports code 13 with
 * the reply's token, openid and userid as JSON. Subclasses override onBound to change what happens
 * to the account, and the code 13 report stays the same. An expired signature goes to
 * checkErrorType; other codes show the server's messige text.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply to binding a guest to a third-party account: the bound account is stored and the listener
 * hears code 13 with its token, openid and userid.
 */
public class GuestBindThirdAccountResponse implements HttpResponseListener {
    protected Activity mContext;

    public GuestBindThirdAccountResponse(Activity context) {
        this.mContext = context;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD(getClass().getSimpleName() + "=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        FennoLorSDK.closeDailog();
        String retcode = StringUtil.formatString(map.get("rescode"));
        if (retcode.equals("0")) {
            onBound(map);
            if (FennoLorSDK.mListener != null) {
                // Code 13 is sent only after onBound has finished, and only when init set a
                // listener.
                FennoLorSDK.mListener.onResponse(13, JSONUtil.toJsonString(StringUtil.ofTable("token", map.get("token"),
                        "openid", map.get("openid"), "userid", map.get("userid"))));
            }
        } else if (!FennoLorSDK.checkErrorType(retcode)) {
            FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode, map.get("messige")), "", null);
        }
    }

    protected void onBound(Map<String, String> map) {
        Map<String, String> accountmap = new HashMap<String, String>();
        accountmap.put("token", StringUtil.formatString(map.get("token")));
        // The reply's openid is stored as userid and its userid as uni_userid. Other SDK calls
        // send the stored userid as openid.
        accountmap.put("userid", StringUtil.formatString(map.get("openid")));
        accountmap.put("uni_userid", StringUtil.formatString(map.get("userid")));
        accountmap.put("showname", StringUtil.formatString(map.get("showname")));
        accountmap.put("userData", StringUtil.formatString(map.get("userData")));
        // A missing or non-numeric usertype makes Integer.valueOf throw, after the dialog has
        // closed and before the login flag is set.
        FennoLorSDK.mAccountInfo.saveAccountInfo(Integer.valueOf(map.get("usertype")), accountmap);
        FennoLorSDK.mAccountInfo.setIsLogined(true);
    }

    @Override
    public void onError(String error) {
        FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString(error), "", null);
    }
}
