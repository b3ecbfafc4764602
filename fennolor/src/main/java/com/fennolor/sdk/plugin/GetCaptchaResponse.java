/*
 * Handles the reply to a captcha request: it closes the loading dialog, then reads retcode. On "0"
 * it shows a toast and starts a 60-second countdown on the button. An expired signature is left to
 * checkErrorType, and any other code shows the server's errormsg or a generic message. A network
 * or server failure shows the string resource it names.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.widget.Button;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.ButtonTimerUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Map;

/** Reply to get_sms_captcha: on success the button counts down until a new captcha may be asked. */
public class GetCaptchaResponse implements HttpResponseListener {
    private static final int COUNTDOWN_SECONDS = 60;
    protected Activity mContext;
    protected Button mGetCaptchaBtn;
    protected String type;

    public GetCaptchaResponse(Activity context, Button getCaptchaBtn, String type) {
        this.mContext = context;
        this.mGetCaptchaBtn = getCaptchaBtn;
        this.type = type;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("GetCaptchaResponse " + type + "=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        FennoLorSDK.closeDailog();
        // This reply uses the retcode and errormsg keys, where the SDK's other replies read
        // rescode and messige.
        String retcode = StringUtil.formatString(map.get("retcode"));
        if (retcode.equals("0")) {
            FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_captcha_sent"));
            // The countdown is started with the button's current text and the suffix "s".
            ButtonTimerUtil.startTimer(mGetCaptchaBtn, COUNTDOWN_SECONDS, "s", mGetCaptchaBtn.getText().toString());
        } else if (!FennoLorSDK.checkErrorType(retcode)) {
            FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode, map.get("errormsg")), "", null);
        }
    }

    @Override
    public void onError(String error) {
        FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString(error), "", null);
    }
}
