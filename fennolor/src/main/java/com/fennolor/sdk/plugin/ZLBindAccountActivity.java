/*
 * Shows whether ZL, Facebook and Google accounts are linked to the current account, and lets the
 * user link or unlink each one. onCreate reads the bind info JSON, openid and token from the
 * launching Intent, assigns the static view fields and calls refreshShowActivity.
 * refreshShowActivity parses that JSON into bindStateMap ("1" linked, "0" not) and updates each
 * row. A row tap goes through clickBtnFun: a linked platform is unlinked by an HTTP POST in
 * unBindPlatform, and an unlinked one starts a link flow in bindThirdPlatform. The views, current
 * credentials and state map are static, so refreshShowActivity can be called from elsewhere, but
 * only after onCreate has assigned the views.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;
import com.fennolor.sharesdk.ZLThirdParty;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * @Package : com.fennolor.sdk.plugin
 * @Description : 绑定平台界面
 */
public class ZLBindAccountActivity extends Activity
{
    /** logcat过滤的标签 */
    private static final String TAG = ZLBindAccountActivity.class.getSimpleName();

    /**
     * Views are kept in static fields so the static refreshShowActivity can reach them. They are
     * assigned only in onCreate's branch where the bind info, openid and token are all present.
     */
    private static Button button_close;
    private static ImageButton button_bind_zloong;
    private static ImageButton button_bind_facebook;
    private static ImageButton button_bind_google;

    private static ImageView img_bind_zloong_lock;
    private static ImageView img_bind_facebook_lock;
    private static ImageView img_bind_google_lock;

    private static TextView txt_bind_zloong_connect;
    private static TextView txt_bind_facebook_connect;
    private static TextView txt_bind_google_connect;

    private static TextView txt_usercenter;

    /**
     * The current bind info JSON, openid and token. onCreate replaces them from the Intent and
     * each refreshShowActivity call replaces them again; unBindPlatform and bindThirdPlatform read
     * them.
     */
    public static String curToken = "";
    public static String curOpenId = "";
    public static String curBindInfo = "";

    /**
     * Link state keyed by platform: "1" means linked and "0" means not. After each reset it holds
     * exactly the ZL, FB and GP keys. clickBtnFun reads it to choose between linking and
     * unlinking.
     */
    private static HashMap<String, String> bindStateMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the layout, the activity just finishes and is never registered with FennoLorSDK.
        int resourceId = FennoLorSDK.getResourceId("sdk_activity_bind" + FennoLorSDK.getLayoutPostfix(), "layout");
        if (resourceId > 0)
        {
            super.setContentView(resourceId);

            FennoLorSDK.addActivity(this);
            FennoLorSDK.setActivityScreenOrientation(this);

            // The screen is built only when userData, openid and token are all non-empty.
            // Otherwise it finishes itself and every tracked activity, resets the bind state and
            // shows a toast naming the missing part.
            curBindInfo = getIntent().getStringExtra("userData");
            if (curBindInfo != null && !TextUtils.isEmpty(curBindInfo))
            {
                curOpenId = getIntent().getStringExtra("openid");
                curToken = getIntent().getStringExtra("token");
                if (curOpenId != null && !TextUtils.isEmpty(curOpenId) && curToken != null
                        && !TextUtils.isEmpty(curToken))
                {
                    // 初始textView
                    button_close = this.findViewById(FennoLorSDK.getResourceId("button_close"));
                    button_bind_zloong = this.findViewById(FennoLorSDK.getResourceId("button_bind_zloong"));
                    button_bind_facebook = this.findViewById(FennoLorSDK
                            .getResourceId("button_bind_facebook"));
                    button_bind_google = this.findViewById(FennoLorSDK.getResourceId("button_bind_google"));

                    img_bind_zloong_lock = this.findViewById(FennoLorSDK
                            .getResourceId("img_bind_zloong_lock"));
                    img_bind_facebook_lock = this.findViewById(FennoLorSDK
                            .getResourceId("img_bind_facebook_lock"));
                    img_bind_google_lock = this.findViewById(FennoLorSDK
                            .getResourceId("img_bind_google_lock"));

                    txt_bind_zloong_connect = this.findViewById(FennoLorSDK
                            .getResourceId("txt_bind_zloong_connect"));
                    txt_bind_facebook_connect = this.findViewById(FennoLorSDK
                            .getResourceId("txt_bind_facebook_connect"));
                    txt_bind_google_connect = this.findViewById(FennoLorSDK
                            .getResourceId("txt_bind_google_connect"));
                    txt_usercenter = this.findViewById(FennoLorSDK.getResourceId("txt_usercenter"));

                    // 关闭按钮的监听
                    button_close.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            // Closing resets the bind flag and saved credentials first, then
                            // finishes this screen and clears all activities tracked by
                            // FennoLorSDK.
                            clearBindStateInfo();
                            FennoLorSDK.finishActivity(ZLBindAccountActivity.this);
                            FennoLorSDK.clearActivitys();
                        }
                    });

                    button_bind_zloong.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            clickBtnFun(ThirdSDKUtils.PLATFORM_ZL);
                        }
                    });
                    button_bind_facebook.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            clickBtnFun(ThirdSDKUtils.PLATFORM_FB);
                        }
                    });
                    button_bind_google.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            clickBtnFun(ThirdSDKUtils.PLATFORM_GP);
                        }
                    });

                    // Starts from an all-unlinked state. The refreshShowActivity call below resets
                    // the map again before marking the platforms that are found.
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_ZL, "0");
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_FB, "0");
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_GP, "0");

                    // The underline flag makes the user center label look like a link. A tap opens
                    // the user center on the UI thread.
                    txt_usercenter.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    txt_usercenter.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    FennoLorSDK.startUserCenter();
                                }
                            });
                        }
                    });

                    // This call must come after the findViewById assignments, because
                    // refreshShowActivity writes straight to the static view fields.
                    refreshShowActivity(curBindInfo, curOpenId, curToken);

                    LogUtil.LogE("ZLBindAccountActivity start!");
                }
                else
                {
                    FennoLorSDK.finishActivity(this);
                    FennoLorSDK.clearActivitys();
                    clearBindStateInfo();
                    FennoLorSDK.showShortToast("ZLBindAccountActivity userData is null! Please try again!");
                }
            }
            else
            {
                FennoLorSDK.finishActivity(this);
                FennoLorSDK.clearActivitys();
                clearBindStateInfo();
                FennoLorSDK.showShortToast("ZLBindAccountActivity curBindInfo is null! Please try again!");
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Teardown dismisses through FennoLorSDK and resets the bind flag and the saved token and
        // openid, so those values do not outlive this screen.
        FennoLorSDK.dismiss();
        clearBindStateInfo();
    }

    // KEYCODE_BACK键返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean keyDown = false;
        // Back is handled here without calling super. It clears the bind flag and finishes through
        // FennoLorSDK instead of the default finish, and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            FennoLorSDK.is_bind_account_flag = false;
            FennoLorSDK.finishActivity(ZLBindAccountActivity.class);
        }
        else
        {
            keyDown = super.onKeyDown(keyCode, event);
        }

        return keyDown;
    }

    // 边框外点击事件
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A press outside the window returns true without calling Activity.onTouchEvent, so such a
        // press does nothing. All other events get the default handling.
        boolean touchEvent = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN && FennoLorSDK.isOutOfBounds(this, event))
        {
            // 边框外按下时消费事件
        }
        else
        {
            touchEvent = super.onTouchEvent(event);
        }

        return touchEvent;
    }

    /**
     * Undoes the flag and saved credentials that bindThirdPlatform sets. is_guest_login_bind is
     * left unchanged here.
     */
    private void clearBindStateInfo()
    {
        FennoLorSDK.is_bind_account_flag = false;
        FennoLorSDK.saveBindAccountToken = "";
        FennoLorSDK.saveBindAccountOpenid = "";
    }

    // 绑定账号，登陆方式，平台类型
    private void bindThirdPlatform(final String bindType)
    {
        // Linking goes ahead only if checkCurContext returns true and a network is available. With
        // no network the user sees the no-network toast and nothing else happens.
        if (FennoLorSDK.checkCurContext())
        {
            if (!DeviceUtil.isNetworkAvailable(this))
            {
                LogUtil.LogE(" register isNetworkAvailable error !");
                FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_msg_has_no_network"));
            }
            else
            {
                // Before a link flow starts, this marks a non-guest bind as in progress and stores
                // the current openid and token in FennoLorSDK. clearBindStateInfo resets them on
                // close or destroy.
                FennoLorSDK.is_guest_login_bind = false;
                FennoLorSDK.is_bind_account_flag = true;
                FennoLorSDK.saveBindAccountOpenid = curOpenId;
                FennoLorSDK.saveBindAccountToken = curToken;

                if (bindType.equals(ThirdSDKUtils.PLATFORM_ZL))
                { // ZL bind
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // ZL linking opens ZLLoginNewActivity with the current openid and
                            // token, bindtype set to the ZL key and netertype "usercenter_bind".
                            Intent intent = new Intent();
                            intent.putExtra("openid", curOpenId);
                            intent.putExtra("bindtype", ThirdSDKUtils.PLATFORM_ZL);
                            intent.putExtra("token", curToken);
                            intent.putExtra("netertype", "usercenter_bind");
                            intent.setClass(ZLBindAccountActivity.this, ZLLoginNewActivity.class);
                            ZLBindAccountActivity.this.startActivity(intent);
                        }
                    });
                }
                else
                { // FB，GP bind
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Any bindType other than the ZL key, which here means FB or GP, is
                            // passed to ThirdSDKUtils.thirdLogin with this activity.
                            ThirdSDKUtils.thirdLogin(ZLBindAccountActivity.this, bindType);
                        }
                    });
                }
            }
        }
    }

    // 根据回调刷新界面
    public static void refreshShowActivity(String accountBindInfo, String newOpenId, String newToken)
    {
        // Stores the new credentials, sets all three platforms to "0" and every row to the
        // disconnected look, then marks each platform found in the bind info as linked. For
        // example, a list with showtypes "1" and "7" leaves FB as "0" and sets ZL and GP to "1".
        curBindInfo = accountBindInfo;
        curOpenId = newOpenId;
        curToken = newToken;
        bindStateMap.clear();
        bindStateMap.put(ThirdSDKUtils.PLATFORM_ZL, "0");
        bindStateMap.put(ThirdSDKUtils.PLATFORM_FB, "0");
        bindStateMap.put(ThirdSDKUtils.PLATFORM_GP, "0");

        // all set unconnect
        button_bind_facebook.setBackground(button_bind_facebook.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_disconnected_blank", "drawable")));
        button_bind_google.setBackground(button_bind_google.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_disconnected_blank", "drawable")));
        button_bind_zloong.setBackground(button_bind_zloong.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_disconnected_blank", "drawable")));

        img_bind_zloong_lock.setBackground(img_bind_zloong_lock.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_white_unlock", "drawable")));
        img_bind_facebook_lock.setBackground(img_bind_facebook_lock.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_white_unlock", "drawable")));
        img_bind_google_lock.setBackground(img_bind_google_lock.getResources().getDrawable(
                FennoLorSDK.getResourceId("sdk_img_white_unlock", "drawable")));

        txt_bind_zloong_connect.setText(FennoLorSDK.getResourceString("plugin_bind_disconnected"));
        txt_bind_facebook_connect.setText(FennoLorSDK.getResourceString("plugin_bind_disconnected"));
        txt_bind_google_connect.setText(FennoLorSDK.getResourceString("plugin_bind_disconnected"));

        try
        {
            // The bind info must be a JSON object whose first entry's value is a list of account
            // JSON strings; only that first entry is read. If the map is empty, next() throws, the
            // exception is caught below, and all rows stay disconnected.
            Map<String, String> accountMap = JSONUtil.getStringMap(accountBindInfo);
            Set<Map.Entry<String, String>> accountEntry = accountMap.entrySet();
            Iterator<Map.Entry<String, String>> accountIte = accountEntry.iterator();

            String accountInfo = accountIte.next().getValue();
            List<String> accountData = JSONUtil.getStringList(accountInfo);
            int usertype = -1;
            for (String accountStr : accountData)
            {
                JSONObject accountObject = new JSONObject(accountStr);

                // showtype: <4 zl； 6 facebook； 7 google
                usertype = Integer.valueOf(StringUtil.formatString(accountObject.getString("showtype")));

                if (usertype == 6)
                { // FB绑定
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_FB, "1");

                    button_bind_facebook.setBackground(button_bind_facebook.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_connected_blank", "drawable")));
                    img_bind_facebook_lock.setBackground(img_bind_facebook_lock.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_white_lock", "drawable")));
                    txt_bind_facebook_connect
                            .setText(FennoLorSDK.getResourceString("plugin_bind_connected"));

                }
                else if (usertype == 7)
                { // GP绑定
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_GP, "1");
                    button_bind_google.setBackground(button_bind_google.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_connected_blank", "drawable")));
                    img_bind_google_lock.setBackground(img_bind_google_lock.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_white_lock", "drawable")));
                    txt_bind_google_connect
                            .setText(FennoLorSDK.getResourceString("plugin_bind_connected"));

                }
                else if (usertype < 4)
                { // ZL绑定
                    bindStateMap.put(ThirdSDKUtils.PLATFORM_ZL, "1");
                    button_bind_zloong.setBackground(button_bind_zloong.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_connected_blank", "drawable")));
                    img_bind_zloong_lock.setBackground(img_bind_zloong_lock.getResources().getDrawable(
                            FennoLorSDK.getResourceId("sdk_img_white_lock", "drawable")));
                    txt_bind_zloong_connect.setText(FennoLorSDK.getResourceString("plugin_bind_connected"));
                }
            }
        }
        catch (Exception e)
        {
            // Any parse error ends the loop. Accounts processed before the error stay marked as
            // linked, and the remaining platforms keep their reset state.
            e.printStackTrace();
            FennoLorSDK.showShortToast("ZLBindAccountActivity refreshShowActivity get bindInfo to jsondata error!");
        }
    }

    private void clickBtnFun(String bindType)
    {
        // Unlinking needs at least one other linked platform. For example, if FB and ZL are both
        // "1" and FB is tapped, num counts ZL and becomes 1, so the unbind goes ahead. If only FB
        // is "1", num is 0 and the last-account toast is shown.
        String curBindState = bindStateMap.get(bindType);

        if (curBindState.equals("1"))
        { // 绑定状态，unbind
            int num = 0;
            Set<String> bindKeySet = bindStateMap.keySet();
            for (String bindStateKey : bindKeySet)
            {
                if (!bindStateKey.equals(bindType))
                {
                    String bindStateValue = bindStateMap.get(bindStateKey);
                    if (bindStateValue.equals("1"))
                    {
                        num += 1;
                    }
                }
            }

            if (num > 0)
            { // 至少还有一个其他绑定账号才能unbind
                // Reached only when the tapped platform is linked and another platform is still
                // linked. Only a non-empty key is passed on to unBindPlatform.
                if (bindType != null && !TextUtils.isEmpty(bindType))
                {
                    unBindPlatform(bindType);
                }
                else
                {
                    FennoLorSDK.showShortToast("ZLBindAccountActivity    unBind : params info error!");
                    LogUtil.LogE(TAG + "ZLBindAccountActivity    unBind : params info error!");
                }
            }
            else if (num == 0)
            { // no unbind
                // 解绑失败,至少保留一个绑定账号
                FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("unbind_last_account_error"));
                LogUtil.LogE(TAG + FennoLorSDK.getResourceString("unbind_last_account_error"));
            }

        }
        else if (curBindState.equals("0"))
        {
            // bind
            bindThirdPlatform(bindType);
        }
    }

    private void unBindPlatform(String unBindType)
    {
        String unBindToken = "";
        String unBindOpenId = "";
        // Maps the platform key to a showtype: FB gives 6, GP gives 7 and ZL gives 1. For ZL the
        // value 1 stands for any showtype from 1 to 3 in the loop below. Any other key keeps the
        // default 1 and is treated like ZL.
        int unBindUserType = 1;
        if (unBindType.equals(ThirdSDKUtils.PLATFORM_FB))
        {
            unBindUserType = 6;
        }
        else if (unBindType.equals(ThirdSDKUtils.PLATFORM_GP))
        {
            unBindUserType = 7;
        }
        else if (unBindType.equals(ThirdSDKUtils.PLATFORM_ZL))
        {
            unBindUserType = 1;
        }

        try
        {
            // Parses curBindInfo in the same shape that refreshShowActivity expects and reads only
            // the first entry's account list.
            Map<String, String> accountMap = JSONUtil.getStringMap(curBindInfo);
            Set<Map.Entry<String, String>> accountEntry = accountMap.entrySet();
            Iterator<Map.Entry<String, String>> accountIte = accountEntry.iterator();

            String accountInfo = accountIte.next().getValue();
            List<String> accountData = JSONUtil.getStringList(accountInfo);
            // token
            String token = "";
            // openid
            String openid = "";
            // showname
            String acountName = "";

            int usertype = 1;
            for (String accountStr : accountData)
            {
                acountName = "";
                JSONObject accountObject = new JSONObject(accountStr);

                // token
                token = StringUtil.formatString(accountObject.getString("token"));
                // openid
                openid = StringUtil.formatString(accountObject.getString("openid"));
                // showtype: <4 zl； 6 facebook； 7 google
                usertype = Integer.valueOf(StringUtil.formatString(accountObject.getString("showtype")));

                // For FB or GP, the first account whose showtype equals the target is chosen. For
                // ZL, the first account with a showtype from 1 to 3 is chosen instead, and its
                // showname is kept as well. acountName is cleared on every pass, so it stays ""
                // unless a ZL account matched.
                if (unBindUserType > 4 && unBindUserType == usertype)
                { // 根据用户选择解绑平台账号，获取相关信息, fb,gp
                    unBindToken = token;
                    unBindOpenId = openid;
                    break;
                }

                if (usertype > 0 && unBindUserType == 1 && usertype < 4)
                { // ZL解绑
                    unBindToken = token;
                    unBindOpenId = openid;
                    // showname
                    acountName = StringUtil.formatString(accountObject.getString("showname"));
                    break;
                }
            }

            // If no account matched, unBindToken and unBindOpenId are still "", so only an error
            // toast is shown and no request is sent.
            if (unBindToken != null && !TextUtils.isEmpty(unBindToken) && unBindOpenId != null
                    && !TextUtils.isEmpty(unBindOpenId))
            {
                // 判断符合解绑的账号
                final Hashtable<String, String> paramTable = StringUtil.ofTable("appid",
                        HttpConstant.getZlAppId(), "openid", unBindOpenId, "sig",
                        FennoLorSDK.getLocalSignature(), "token", unBindToken, "bindtype", unBindType,
                        "dev_id", FennoLorSDK.getDeviceId(), "info", "");

                // The loading dialog is shown before the asynchronous POST is queued. The result
                // goes to UnBindAccountResponse, which receives this activity and the ZL showname,
                // or "" for FB and GP.
                FennoLorSDK.showDailogLoading(this,
                        FennoLorSDK.getResourceMsg("info_msg_loading"));

                final UnBindAccountResponse response = new UnBindAccountResponse(this, acountName);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HttpUtil.httpPostAsync(
                                HttpConstant.getZlSvrUrl() + "/account2/unbind_account",
                                paramTable, response);
                    }
                });
            }
            else
            {
                FennoLorSDK
                        .showShortToast("ZLBindAccountActivity    unBindPlatform : token and openid error!");
                LogUtil.LogE(TAG
                        + "ZLBindAccountActivity    unBindPlatform : token and openid error!");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FennoLorSDK.showShortToast("ZLBindAccountActivity    unBindPlatform : params info error!");
            LogUtil.LogE(TAG + "ZLBindAccountActivity    unBindPlatform : params info error!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // After the default handling, every activity result is passed to ZLThirdParty along with
        // this activity.
        ZLThirdParty.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
