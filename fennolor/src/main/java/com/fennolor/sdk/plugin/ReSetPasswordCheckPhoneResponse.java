/*
 * Handles the server reply to a phone-number check in the password-reset flow and, when the number
 * turns out to be registered, goes on to request an SMS captcha for it. onResponse parses the JSON
 * reply, closes the loading dialog and branches on retcode. For 10009 it runs
 * FennoLorSDK.checkSignature, and the callback builds the captcha request and posts it from the
 * activity's UI thread, with a GetCaptchaResponse bound to the same button. Other codes that
 * checkErrorType does not claim produce an error toast, and transport failures go to onError.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.widget.Button;

import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

public class ReSetPasswordCheckPhoneResponse implements HttpResponseListener {
    protected Activity mContext;
    protected String phoneNum;
    protected Button mGetCaptchaBtn;

    public ReSetPasswordCheckPhoneResponse(Activity context, String phoneNum, Button getCaptchaBtn) {
        this.mContext = context;
        this.phoneNum = phoneNum;
        this.mGetCaptchaBtn = getCaptchaBtn;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("ReSetPasswordCheckPhoneResponse=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        // The dialog is closed before retcode is examined, so it is dismissed even when the
        // empty-code check below returns early.
        FennoLorSDK.closeDailog();

        String retcode = map.get("retcode").toString();
        // An empty retcode ends handling silently, with no toast or dialog.
        if (retcode == null || "".equals(retcode)) return;
        // A retcode of "0" matches neither branch, so it causes no action here. Only non-zero
        // codes that checkErrorType does not claim go on to the 10009 test.
        if (!retcode.equals("0") && !FennoLorSDK.checkErrorType(retcode)) {
            // "10009" means the phone number is registered, so a captcha can be requested
            if (retcode != null && retcode.equals("10009")) {
                try {
                            // The captcha request is built inside the signature callback, so
                            // getLocalSignature is read only after the check has run.
                            FennoLorSDK.checkSignature(new ZLGetHttpInfoCallbackListener() {
                                @Override
                                public void onResponse() {
                                    FennoLorSDK.showDailogLoading(mContext,FennoLorSDK.getResourceMsg("info_msg_get_captcha"));
                                    final Hashtable<String, String> paramTable = StringUtil.ofTable(
                                            "appid", HttpConstant.getZlAppId(),
                                            "cellphone",phoneNum,
                                            "device_uuid", FennoLorSDK.getDeviceId(),
                                            "sig", FennoLorSDK.getLocalSignature()
                                    );
                                    // The "smscaptcha" tag and the button are handed on, so the
                                    // captcha reply can update mGetCaptchaBtn.
                                    final GetCaptchaResponse captcharesponse = new GetCaptchaResponse(mContext, mGetCaptchaBtn,"smscaptcha");
                                    // The POST is issued through runOnUiThread, so it starts from
                                    // the activity's UI thread whatever thread runs the callback.
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/api/get_sms_captcha", paramTable, captcharesponse);
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString("parameter_error"),"",null);
                }
            } else {
                // Any unclaimed non-zero code other than 10009 gets the same generic phone-number
                // error, and the server's code is not shown.
                FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("error_phonenum"));
            }
        }
    }

    @Override
    public void onError(String error) {
        // The transport error string is used as a resource key to find the message to display.
        String errMsg = FennoLorSDK.getResourceString(error);
        FennoLorSDK.showDailogError(mContext, errMsg,"",null);
    }
}
