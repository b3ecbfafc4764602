/*
 * Handles the server reply to a password-reset request. On retcode "0" it clears the SDK's
 * activity stack and toasts success. When FennoLorSDK.checkCurContext passes, it also opens
 * ZLLoginNewActivity with the username filled in and finishes this activity. Other codes that
 * checkErrorType does not claim show a dialog built from the code and the optional errormsg field.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;

import java.util.Map;

public class ReSetPasswordResponse implements HttpResponseListener {
    protected Activity mContext;
    protected String username;
    protected String password;

    public ReSetPasswordResponse(Activity context, String username, String password) {
        this.password = password;
        this.username = username;
        this.mContext = context;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("ReSetPasswordResponse=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        FennoLorSDK.closeDailog();

        String retcode = map.get("retcode").toString();
        if (retcode == null || "".equals(retcode)) return;
        if (retcode.equals("0")) {
                try {
                    // The SDK's tracked activities are cleared before the login screen is started,
                    // so the new screen is not cleared along with them.
                    FennoLorSDK.clearActivitys();
                    FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_msg_change_succeed"));
                    if (FennoLorSDK.checkCurContext()) {
                        Intent intent = new Intent(mContext, ZLLoginNewActivity.class);
                        // Only the username is passed on, so the login screen opens with the
                        // account name filled in and an empty password.
                        intent.putExtra("username", username);
                        mContext.startActivity(intent);
                        // The current activity is finished after startActivity, so the login
                        // screen takes its place instead of showing over it.
                        FennoLorSDK.finishActivity(mContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString("parameter_error"), "", null);
                }
        } else if (!FennoLorSDK.checkErrorType(retcode)) {
            // errormsg defaults to "", so GetErrorDesc receives an empty string when the reply has
            // no errormsg field.
            String errormsg="";
            if (map.containsKey("errormsg")){
                errormsg = map.get("errormsg").toString();
            }
            FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode,errormsg), "", null);
            LogUtil.LogD("ReSetPasswordNewResponse error: " +retcode);
        }
    }

    @Override
    public void onError(String error) {
        // The error string is treated as a resource key, and the message it names is shown in an
        // error dialog.
        String errMsg = FennoLorSDK.getResourceString(error);
        FennoLorSDK.showDailogError(mContext, errMsg,"",null);
    }
}
