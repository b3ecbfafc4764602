/*
 * Handles the reply to a third-party media login. On rescode "0" it copies reply fields into an
 * account map and saves it under the type parsed from usertype. It then marks the user logged in,
 * finishes the calling activity unless it is FennoLorSDK.mContext, and shows the login dialog.
 * Codes not claimed by checkErrorType show an error dialog, and for 10072 the server's own
 * err_messige text is preferred.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.AccountKey;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ThirdSDKLoginResponse implements HttpResponseListener {
    protected Activity mContext;
    private String code;
    private String token;
    private String platform;

    public ThirdSDKLoginResponse(Activity context,String code,String token,String platform) {
        this.code = code;
        this.token = token;
        this.mContext = context;
        this.platform = platform;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("ThirdSDKLoginResponse=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        FennoLorSDK.closeDailog();
        String retcode = map.get("rescode").toString();
        // An empty rescode returns silently, after the loading dialog has already been closed.
        if (retcode == null || "".equals(retcode)) return;
        if (retcode.equals("0")) {

            try {
                final String accountTypeStr = StringUtil.formatString(map.get("usertype"));
                Map<String,String> accountmap = new HashMap<String,String>();
                accountmap.put("token", StringUtil.formatString(map.get("token")));
                // The server's openid is stored as "userid" and its userid as "uni_userid".
                // showname fills both "username" and "showname".
                accountmap.put("userid", StringUtil.formatString(map.get("openid")));
                accountmap.put("usertype", accountTypeStr);
                accountmap.put("username", StringUtil.formatString(map.get("showname")));
                accountmap.put("showname", StringUtil.formatString(map.get("showname")));
                accountmap.put("showtype", StringUtil.formatString(map.get("showtype")));
                accountmap.put("uni_userid", StringUtil.formatString(map.get("userid")));
                // userData is copied only when present, so accounts without it get no such entry
                // instead of an empty one.
                if(map.containsKey("userData")) {
                    accountmap.put("userData", StringUtil.formatString(map.get("userData")));
                }
                // If usertype is not a number, Integer.valueOf throws before anything is saved,
                // and the catch below shows parameter_error.
                FennoLorSDK.mAccountInfo.saveAccountInfo(Integer.valueOf(accountTypeStr), accountmap);
                FennoLorSDK.mAccountInfo.setIsLogined(true);

                // The activity is finished only when it is not FennoLorSDK.mContext itself.
                if (mContext != FennoLorSDK.mContext) {
                    FennoLorSDK.finishActivity(mContext);
                }

                // 显示的用户类型号
                int showtype = Integer.valueOf(StringUtil.formatString(map.get("showtype")));
                // 显示的用户名
                String showname = StringUtil.formatString(map.get("showname"));
                // The account key is read after saveAccountInfo, so the login dialog receives the
                // account saved just above.
                AccountKey accountKey = FennoLorSDK.mAccountInfo.getCurAccount();
                // showtype is parsed with Integer.valueOf. A non-numeric value throws after the
                // account is already saved and marked logged in.
                FennoLorSDK.showLoginDailog(showtype, showname,accountKey);
            } catch (Exception e) {
                e.printStackTrace();
                FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString("parameter_error"), "", null);
            }
        } else if (!FennoLorSDK.checkErrorType(retcode)) {
            // For 10072, a non-empty err_messige is shown as is. Only when it is empty does the
            // dialog fall back to GetErrorDesc with "messige", and this branch writes no log line.
            if ("10072".equals(retcode)) {
                String forbid_message = StringUtil.formatString(map.get("err_messige"));
                if (forbid_message == null || "".equals(forbid_message)){
                    String errormsg="";
                    if (map.containsKey("messige")){
                        errormsg = map.get("messige").toString();
                    }
                    FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode,errormsg), "", null);
                }else {
                    FennoLorSDK.showDailogError(mContext, forbid_message, "", null);
                }
            }else {
                String errormsg="";
                if (map.containsKey("messige")){
                    errormsg = map.get("messige").toString();
                }
                FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode,errormsg), "", null);
                LogUtil.LogD("ThirdSDKLoginResponse error: " +retcode);
            }
        }
    }

    @Override
    public void onError(String error) {
        LogUtil.LogD("ThirdSDKLoginResponse　errorCode="+error);
        // A transport error also resets the logged-in flag, so a failed request cannot leave an
        // earlier logged-in state in place.
        FennoLorSDK.mAccountInfo.setIsLogined(false);
        String errMsg = FennoLorSDK.getResourceString(error);
        FennoLorSDK.showDailogError(mContext, errMsg,"",null);
    }
}
