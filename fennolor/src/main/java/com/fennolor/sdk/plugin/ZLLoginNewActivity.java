/*
 * The SDK's login screen. It registers itself with FennoLorSDK, follows the game's orientation and
 * can prefill the username from an extra. The login button checks the input and the network, then
 * waits for a signature before posting. With netertype usercenter_bind it posts register_bind with
 * the extras' openid and token; otherwise it posts login_with_passwd with device details. The
 * Facebook and Google buttons go through ThirdSDKUtils.thirdLogin, and activity results are
 * forwarded to ZLThirdParty.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.MD5Util;
import com.fennolor.sdk.util.RSAUtil;
import com.fennolor.sdk.util.StringUtil;
import com.fennolor.sharesdk.ZLThirdParty;

import java.util.Hashtable;

/**
 * The SDK login screen: username and password, or Facebook and Google. Opened in usercenter_bind
 * mode, the same form registers a ZL account bound to the given openid and token.
 */
public class ZLLoginNewActivity extends Activity {
    private EditText edit_username;
    private EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up by resource name, so a renamed layout or view resolves to id 0.
        setContentView(FennoLorSDK.getResourceId("sdk_activity_login", "layout"));
        // Registering lets finishActivity and clearActivitys close this screen.
        FennoLorSDK.addActivity(this);
        FennoLorSDK.setActivityScreenOrientation(this);

        edit_username = findViewById(FennoLorSDK.getResourceId("edit_username"));
        edit_password = findViewById(FennoLorSDK.getResourceId("edit_password"));
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            edit_username.setText(username);
        }
        findViewById(FennoLorSDK.getResourceId("button_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(FennoLorSDK.getResourceId("button_facebook")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdSDKUtils.thirdLogin(ZLLoginNewActivity.this, ThirdSDKUtils.PLATFORM_FB);
            }
        });
        findViewById(FennoLorSDK.getResourceId("button_google")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdSDKUtils.thirdLogin(ZLLoginNewActivity.this, ThirdSDKUtils.PLATFORM_GP);
            }
        });
        findViewById(FennoLorSDK.getResourceId("txt_agreement")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the agreement does nothing when no agreement URL has been set.
                if (!TextUtils.isEmpty(FennoLorSDK.agreementUrl)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FennoLorSDK.agreementUrl)));
                }
            }
        });
    }

    private void login() {
        // The username is trimmed and the password is not, so spaces in a password are kept.
        final String username = edit_username.getText().toString().trim();
        final String password = edit_password.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_msg_input_empty"));
            return;
        }
        if (!DeviceUtil.isNetworkAvailable(this)) {
            FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_msg_has_no_network"));
            return;
        }
        FennoLorSDK.checkSignature(new ZLGetHttpInfoCallbackListener() {
            @Override
            public void onResponse() {
                // The loading dialog stays open until the reply handler closes it.
                FennoLorSDK.showDailogLoading(ZLLoginNewActivity.this, FennoLorSDK.getResourceMsg("info_msg_signing_in"));
                // The password goes through MD5Encode with an empty second argument, then
                // getPasswordWithTime, and is then encrypted with the app key as the first
                // argument to RSAEncode.
                String rsaPassword = RSAUtil.RSAEncode(HttpConstant.getAppKey(),
                        RSAUtil.getPasswordWithTime(MD5Util.MD5Encode(password, "")));
                Hashtable<String, String> paramTable = StringUtil.ofTable(
                        "appid", HttpConstant.getZlAppId(),
                        "sig", FennoLorSDK.getLocalSignature(),
                        "name", username,
                        "passwd", rsaPassword,
                        "dev_id", FennoLorSDK.getDeviceId());
                Intent intent = getIntent();
                if ("usercenter_bind".equals(intent.getStringExtra("netertype"))) {
                    // formatString is applied to the openid and token extras, which are null when
                    // absent.
                    paramTable.put("openid", StringUtil.formatString(intent.getStringExtra("openid")));
                    paramTable.put("token", StringUtil.formatString(intent.getStringExtra("token")));
                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/register_bind", paramTable,
                            new RegisterBindLoginResponse(ZLLoginNewActivity.this, username, password));
                } else {
                    // Device type, model, system, carrier, memory and network access are sent only
                    // on a normal login, with idfa always empty.
                    paramTable.putAll(StringUtil.ofTable(
                            "dev_type", DeviceUtil.getDeviceType(ZLLoginNewActivity.this),
                            "dev_model", DeviceUtil.getDeviceModel(),
                            "dev_sys", DeviceUtil.getAndroidSysVersion(),
                            "dev_carrier", DeviceUtil.getDeviceCarrier(FennoLorSDK.mContext),
                            "info", JSONUtil.toJsonString(StringUtil.ofTable(
                                    "memory", DeviceUtil.getSystemMemory(FennoLorSDK.mContext),
                                    "network_access", DeviceUtil.getNetworkAccess(FennoLorSDK.mContext),
                                    "idfa", ""))));
                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/login_with_passwd", paramTable,
                            new LoginWithPwdResponse(ZLLoginNewActivity.this));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets ZLThirdParty receive the Facebook and Google sign-in results that return
        // to this screen.
        ZLThirdParty.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    /** Leaving the screen without logging in ends the game's login as failed (code 3). */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Bind mode sends no code. Otherwise the game hears code 3, which assumes init has set
        // mListener.
        if (!"usercenter_bind".equals(getIntent().getStringExtra("netertype"))) {
            FennoLorSDK.mListener.onResponse(3, "");
        }
    }
}
