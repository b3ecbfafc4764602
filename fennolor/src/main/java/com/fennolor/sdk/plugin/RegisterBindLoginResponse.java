/*
 * Handles the reply to a registration request and, on success, signs the new account in straight
 * away with the same username and password. onResponse reads the "rescode" field. On "0" it checks
 * the network and runs FennoLorSDK.checkSignature. The callback builds a login request with an
 * encrypted password and device details, posts it to login_with_passwd with a
 * LoginWithPwdResponse, and reports code 11 to FennoLorSDK.mListener. Failures show a dialog built
 * from rescode and the "messige" field.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.MD5Util;
import com.fennolor.sdk.util.RSAUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

public class RegisterBindLoginResponse implements HttpResponseListener {
    protected Activity mContext;
    protected String password;
    protected String username;
    protected int registertype;

    public RegisterBindLoginResponse(Activity context, String username,String password) {
        this.password = password;
        this.username = username;
        this.mContext = context;
    }

    @Override
    public void onResponse(String result) {
        LogUtil.LogD("RegisterResponse=" + result);
        Map<String, String> map = JSONUtil.getStringMap(result);
        FennoLorSDK.closeDailog();
        // The status is read from "rescode" and the error text from "messige", not the "retcode"
        // and "errormsg" keys used by the reset and phone-check responses.
        String retcode = map.get("rescode").toString();
        if (retcode == null || "".equals(retcode)) return;
        if (retcode.equals("0")) {

                try {
                    if (FennoLorSDK.checkCurContext()){
                    // With no network, the user gets a toast and handling stops before the
                    // signature check, so no login request is sent.
                    if (!DeviceUtil.isNetworkAvailable(mContext)){
                        LogUtil.LogE(" register isNetworkAvailable error !");
                        FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_msg_has_no_network"));
                        return;
                    }else {
                        FennoLorSDK.checkSignature(new ZLGetHttpInfoCallbackListener() {
                        @Override
                        public void onResponse() {

                            FennoLorSDK.showDailogLoading(mContext,FennoLorSDK.getResourceMsg("info_msg_signing_in"));
                            String extend_infoStr = "";
                            // Device details are packed into a JSON string, with idfa sent as an
                            // empty value, and travel as the "info" parameter.
                            Hashtable<String, String> extend_infoTable = StringUtil.ofTable(
                                    "memory", DeviceUtil.getSystemMemory(FennoLorSDK.mContext),
                                    "network_access", DeviceUtil.getNetworkAccess(FennoLorSDK.mContext),
                                    "idfa", "");
                            extend_infoStr = JSONUtil.toJsonString(extend_infoTable);
                            // The plain password is hashed with MD5Util, wrapped by
                            // RSAUtil.getPasswordWithTime, then RSA-encrypted with the app key.
                            // Only this final form is sent as "passwd".
                            String tempPassword = MD5Util.MD5Encode(password, "");
                            String rsaPassword = RSAUtil.RSAEncode(HttpConstant.getAppKey(), RSAUtil.getPasswordWithTime(tempPassword));

                            final Hashtable<String, String> paramTable = StringUtil.ofTable(
                                    "appid", HttpConstant.getZlAppId(),
                                    "sig", FennoLorSDK.getLocalSignature(),
                                    "name", username,
                                    "passwd", rsaPassword,
                                    "dev_id", FennoLorSDK.getDeviceId(),
                                    "dev_type", DeviceUtil.getDeviceType(mContext),
                                    "dev_model", DeviceUtil.getDeviceModel(),
                                    "dev_sys", DeviceUtil.getAndroidSysVersion(),
                                    "dev_carrier", DeviceUtil.getDeviceCarrier(FennoLorSDK.mContext),
                                    "info", extend_infoStr == null ? "" : extend_infoStr);

                            // The login reply goes to LoginWithPwdResponse, so this class does not
                            // handle the result of the automatic sign-in.
                            final LoginWithPwdResponse loginResponse = new LoginWithPwdResponse(mContext);
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/login_with_passwd", paramTable, loginResponse);
                                }
                            });

                            // The listener gets code 11 with an account string derived from the
                            // request parameters. This happens right after the POST is scheduled,
                            // without waiting for the login reply.
                            if (FennoLorSDK.mListener != null) {
                                FennoLorSDK.mListener.onResponse(11, FennoLorSDK.mAccountInfo.getAccountInfoStr(paramTable));
                            }
                        }
                    });
                        // The registration-success toast is shown right after the signature check
                        // is requested, whatever the later login outcome.
                        if (FennoLorSDK.checkCurContext()){
                            FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_register_success"));
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions raised while starting the sign-in surface as a generic
                    // parameter-error dialog. The registration itself has already succeeded on the
                    // server by this point.
                    FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString("parameter_error"), "", null);
                }
        } else if (!FennoLorSDK.checkErrorType(retcode)) {
            String errormsg="";
            if (map.containsKey("messige")){
                errormsg = map.get("messige").toString();
            }
            // GetErrorDesc turns the server code and optional message into the text shown. The
            // message is "" when "messige" is absent.
            FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode,errormsg), "", null);
            LogUtil.LogD("RegisterResponse error: " +retcode);
        }
    }

    @Override
    public void onError(String error) {
        String errMsg = FennoLorSDK.getResourceString(error);
        FennoLorSDK.showDailogError(mContext, errMsg,"",null);
    }
}
