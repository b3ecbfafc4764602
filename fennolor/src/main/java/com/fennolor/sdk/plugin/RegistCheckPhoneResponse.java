/*
 * Handles the server reply to a phone-number check during registration and, when the check passes,
 * requests an SMS captcha. The request is the same as in the password-reset check, but here
 * retcode "0" triggers it. onResponse closes the loading dialog and runs
 * FennoLorSDK.checkSignature. Its callback builds the captcha parameters and posts them from the
 * UI thread, with a GetCaptchaResponse tied to mGetCaptchaBtn. Codes not claimed by checkErrorType
 * show a dialog built from the code and errormsg.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.widget.Button;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

public class RegistCheckPhoneResponse implements HttpResponseListener {
    protected Activity mContext;
    protected String phoneNum;
    protected Button mGetCaptchaBtn;

    public RegistCheckPhoneResponse(Activity context, String phoneNum, Button getCaptchaBtn) {
        this.mContext = context;
        this.phoneNum = phoneNum;
        this.mGetCaptchaBtn = getCaptchaBtn;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("RegistCheckPhoneResponse=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        // The dialog is closed before any checks, so it never stays on screen after the reply,
        // including when retcode is empty.
        FennoLorSDK.closeDailog();

        String retcode = map.get("retcode").toString();
        // An empty retcode returns without telling the user anything.
        if (retcode == null || "".equals(retcode)) return;
        if (retcode.equals("0")) {

                try {
                            // Parameter building waits for the signature callback, so the "sig"
                            // entry holds the signature produced by that check.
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
                                    // The same button is passed to the captcha response, so that
                                    // response, not this class, changes the button's state.
                                    final GetCaptchaResponse captcharesponse = new GetCaptchaResponse(mContext, mGetCaptchaBtn,"smscaptcha");
                                    // runOnUiThread makes the POST start from the activity's UI
                                    // thread, even if the signature callback arrives on another
                                    // thread.
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/api/get_sms_captcha", paramTable, captcharesponse);
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    // This catch covers exceptions thrown while the signature check is being
                    // registered. It reports them as a generic parameter error.
                    e.printStackTrace();
                    FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString("parameter_error"),"",null);
                }
        }else if (!FennoLorSDK.checkErrorType(retcode)) {
            // errormsg stays "" when the reply lacks that field, and GetErrorDesc then works from
            // the code alone plus an empty text.
            String errormsg="";
            if (map.containsKey("errormsg")){
                errormsg = map.get("errormsg").toString();
            }
            FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode,errormsg), "", null);
            LogUtil.LogD("RegistCheckPhoneResponse error: " +retcode);
        }
    }

    @Override
    public void onError(String error) {
        // The error string doubles as a resource key for the displayed message.
        String errMsg = FennoLorSDK.getResourceString(error);
        FennoLorSDK.showDailogError(mContext, errMsg,"",null);
    }
}
