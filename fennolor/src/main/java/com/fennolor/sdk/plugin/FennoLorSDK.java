/*
 * Holds the SDK's shared static state and the calls that use it: activity, game listener, account,
 * signature, hosts, open screens and loading dialog. init stores the activity and listener, picks
 * a server URL and fetches a signature. Success reports code 10000 to the listener; failure
 * reports -9999 and moves urlIndex on, so the next init tries the next URL. Calls that need a
 * signature go through checkSignature, which fetches one only when the cached value is empty.
 * checkErrorType empties it when the server reports expiry. Every post prefixes the server URL
 * that init set, so init must run before any request.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.util.AccountInfo;
import com.fennolor.sdk.util.AccountKey;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.LogUtil;
import com.fennolor.sdk.util.StringUtil;
import com.fennolor.sharesdk.ZLThirdParty;
import com.fennolor.stubs.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's entry points and shared state: init and signature, login, pay, logs, share, bind
 * screens, and the UI helpers of the SDK's screens.
 */
public class FennoLorSDK {
    /** The server's code for an expired signature, which the SDK handles itself. */
    private static final String SIG_EXPIRED = "10003";

    /**
     * The activity given to init, used for dialogs, toasts, resources and preferences.
     * getResourceId and getLayoutPostfix fall back when it is null.
     */
    public static Activity mContext;
    public static ZLCallbackListener mListener;
    public static AccountInfo mAccountInfo = new AccountInfo();
    public static boolean is_bind_account_flag = false;
    public static boolean is_guest_login_bind = false;
    public static String saveBindAccountOpenid = "";
    public static String saveBindAccountToken = "";
    public static String saveBindGuestOpenid = "";
    public static String saveBindGuestToken = "";

    static String agreementUrl = "";
    /**
     * User-center pages, picked with the same urlIndex as the server URL.
     */
    private static ArrayList<String> mHosts = new ArrayList<String>();
    /** Which of init's URLs is in use: a failed init moves on to the next one. */
    private static int urlIndex = 0;
    /**
     * An empty string means there is no signature; init and checkErrorType reset it to that.
     */
    private static String signature = "";
    /**
     * SDK screens registered through addActivity, so that finishActivity and clearActivitys can
     * close them.
     */
    private static final List<Activity> activityList = new ArrayList<Activity>();
    /**
     * At most one loading dialog exists at a time, because showDailogLoading closes the old one
     * first.
     */
    private static ProgressDialog loadingDialog;

    public static void init(Activity activity, ZLCallbackListener listener, String appId, String appKey,
                            ArrayList<String> urls, ArrayList<String> hosts) {
        mContext = activity;
        mListener = listener;
        mHosts = hosts;
        // The modulo wraps the index round the list. With 3 URLs and urlIndex 2 the third URL is
        // used; at urlIndex 3 it is back to the first. An empty list makes the modulo divide by
        // zero.
        HttpConstant.set(appId, urls.get(urlIndex % urls.size()), appKey);
        // Clearing it means a failed fetch leaves no older signature for checkSignature to reuse.
        signature = "";
        requestSignature(new ZLGetHttpInfoCallbackListener() {
            @Override
            public void onResponse() {
                mListener.onResponse(10000, "");
            }
        }, true);
    }

    public static void setAgreementUrl(String url) {
        agreementUrl = url;
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ZLLoginNewActivity.class));
    }

    /** Runs the listener once a signature is in hand, fetching one when there is none. */
    public static void checkSignature(ZLGetHttpInfoCallbackListener listener) {
        if ("".equals(signature)) {
            requestSignature(listener, false);
        } else {
            listener.onResponse();
        }
    }

    public static String getLocalSignature() {
        return signature;
    }

    /**
     * fromInit decides what a failure does. During init the game hears -9999 and the next init
     * moves to another URL; later, an error dialog is shown and the waiting listener never runs.
     */
    private static void requestSignature(final ZLGetHttpInfoCallbackListener listener, final boolean fromInit) {
        post("/account2/get_signature", StringUtil.ofTable("appid", HttpConstant.getZlAppId(), "dev_id", getDeviceId()),
                new HttpResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        Map<String, String> map = JSONUtil.getStringMap(result);
                        // Only rescode "0" is success; any other code is handled as a server
                        // error.
                        if ("0".equals(map.get("rescode"))) {
                            signature = map.get("sig");
                            listener.onResponse();
                        } else {
                            onError("info_msg_server_error");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtil.LogE("get signature failed: " + error);
                        if (fromInit) {
                            // The URL already set stays in use until init is called again.
                            urlIndex++;
                            mListener.onResponse(-9999, error);
                        } else {
                            showDailogError(mContext, getResourceString(error), "", null);
                        }
                    }
                });
    }

    /** True for a code the SDK handles itself: an expired signature is dropped and the user told. */
    public static boolean checkErrorType(String retcode) {
        // Dropping the signature makes the next checkSignature fetch a new one, and the open
        // loading dialog is closed because its request has ended.
        if (SIG_EXPIRED.equals(retcode)) {
            signature = "";
            closeDailog();
            showShortToast(getResourceString("info_msg_sig_expired"));
            return true;
        }
        return false;
    }

    /** Shows who logged in and hands the account to the listener as code 0. */
    public static void showLoginDailog(int showtype, String showname, AccountKey accountKey) {
        LogUtil.LogD("login showtype " + showtype);
        // The welcome dialog needs a live activity, but the listener is told about the login
        // either way.
        if (checkCurContext()) {
            new AlertDialog.Builder(mContext).setTitle(getResourceString("info_login_welcome")).setMessage(showname)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        if (mListener != null) {
            mListener.onResponse(0, mAccountInfo.getAccountInfoStr(accountKey.info));
        }
    }

    public static void pay(Activity activity, String productId, final String orderNum, String price, String count,
                           String serverId, String notifyUrl, String roleId, String ext,
                           final ZLPayCallbackListener listener) {
        // When nobody is logged in, the order is reported as failed (9) before any purchase
        // starts.
        if (!mAccountInfo.isLogined()) {
            showShortToast(getResourceString("info_msg_not_login"));
            listener.onResponse(9, "", orderNum);
            return;
        }
        String purchaseToken = PlayBillingStandIn.purchase(activity, productId, orderNum);
        // A null purchase token is reported as cancelled (10).
        if (purchaseToken == null) {
            listener.onResponse(10, "", orderNum);
            return;
        }
        final Hashtable<String, String> params = accountTable("product_id", productId, "order", orderNum,
                "price", price, "count", count, "server_id", serverId, "notify_url", notifyUrl, "role_id", roleId,
                "ext", ext, "purchase_token", purchaseToken);
        checkSignature(new ZLGetHttpInfoCallbackListener() {
            @Override
            public void onResponse() {
                // The signature is read only here, after checkSignature has made sure one exists.
                params.put("sig", signature);
                post("/account2/pay_check", params, new HttpResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        Map<String, String> map = JSONUtil.getStringMap(result);
                        // rescode "0" reports paid (8) and anything else failed (9), with the
                        // billid passed through formatString.
                        boolean paid = "0".equals(map.get("rescode"));
                        listener.onResponse(paid ? 8 : 9, StringUtil.formatString(map.get("billid")), orderNum);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onResponse(9, "", orderNum);
                    }
                });
            }
        });
    }

    /** Posts the role info with the current account. */
    public static void submitExtendInfo(HashMap<String, String> info) {
        final Hashtable<String, String> params = accountTable();
        // The role info is copied in after the account fields, so any appid, openid or token key
        // in it replaces them. Hashtable throws on a null value.
        params.putAll(info);
        checkSignature(new ZLGetHttpInfoCallbackListener() {
            @Override
            public void onResponse() {
                params.put("sig", signature);
                post("/account2/submit_role_info", params, logResponse("submitExtendInfo"));
            }
        });
    }

    public static void traceEvent(String name) {
        traceEvent(name, "");
    }

    /** Posts an event to the server's event log. */
    public static void traceEvent(String name, String value) {
        // Event logs go out without a signature check and without a sig field.
        post("/account2/event_log", accountTable("event", name, "value", value), logResponse("traceEvent"));
    }

    public static void addLoggerWihtFaceBook(String name, Map<String, String> params) {
        ZLThirdParty.getInstance().logEvent(name, params);
    }

    public static void shareGameAppWithType(HashMap<String, String> params, String platform, int requestCode) {
        ZLThirdParty.getInstance().share(mContext, params, platform, requestCode);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ZLThirdParty.getInstance().onActivityResult(mContext, requestCode, resultCode, data);
    }

    /** Asks the server for the account's bind info and opens the bind screen with it. */
    public static void getBindInfo(final String openid, final String token) {
        checkSignature(new ZLGetHttpInfoCallbackListener() {
            @Override
            public void onResponse() {
                // The loading dialog appears only once a signature is in hand; the reply and error
                // paths both close it.
                showDailogLoading(mContext, getResourceMsg("info_msg_loading"));
                post("/account2/get_bind_info", StringUtil.ofTable("appid", HttpConstant.getZlAppId(), "sig", signature,
                        "openid", openid, "token", token, "dev_id", getDeviceId()), new HttpResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        closeDailog();
                        Map<String, String> map = JSONUtil.getStringMap(result);
                        String retcode = StringUtil.formatString(map.get("rescode"));
                        if (retcode.equals("0")) {
                            Intent intent = new Intent(mContext, ZLBindAccountActivity.class);
                            intent.putExtra("userData", map.get("userData"));
                            intent.putExtra("openid", openid);
                            intent.putExtra("token", token);
                            mContext.startActivity(intent);
                        } else if (!checkErrorType(retcode)) {
                            showDailogError(mContext, ErrorConstant.GetErrorDesc(retcode, map.get("messige")), "", null);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showDailogError(mContext, getResourceString(error), "", null);
                    }
                });
            }
        });
    }

    public static void showCurBindInfo() {
        if (mAccountInfo.isLogined()) {
            Map<String, String> info = mAccountInfo.getCurAccount().info;
            // The stored userid is sent as the openid.
            getBindInfo(info.get("userid"), info.get("token"));
        } else {
            showShortToast(getResourceString("info_msg_not_login"));
        }
    }

    /** Opens the user-center page for the current account. */
    public static void startUserCenter() {
        // A missing login or an empty host list both show the not-logged-in toast.
        if (mAccountInfo.isLogined() && !mHosts.isEmpty()) {
            Map<String, String> info = mAccountInfo.getCurAccount().info;
            // With 2 hosts and urlIndex 3 this opens host 1, appending appid, openid and token as
            // query parameters.
            Uri uri = Uri.parse(mHosts.get(urlIndex % mHosts.size())).buildUpon()
                    .appendQueryParameter("appid", HttpConstant.getZlAppId())
                    .appendQueryParameter("openid", info.get("userid"))
                    .appendQueryParameter("token", info.get("token")).build();
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            showShortToast(getResourceString("info_msg_not_login"));
        }
    }

    /** A device id kept in the app's preferences, made once. */
    public static String getDeviceId() {
        SharedPreferences prefs = mContext.getSharedPreferences("fennolor_sdk", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", "");
        // The id is created on the first call and written with apply, which saves in the
        // background; later calls read the same value.
        if ("".equals(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public static boolean checkCurContext() {
        return mContext != null && !mContext.isFinishing();
    }

    public static int getResourceId(String name, String type) {
        // Returns 0 when there is no context or when no resource has that name.
        return mContext == null ? 0 : mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public static int getResourceId(String name) {
        return getResourceId(name, "id");
    }

    /** The string resource of that name, or the name itself when there is none. */
    public static String getResourceString(String name) {
        int id = getResourceId(name, "string");
        // Falling back to the name means error names such as info_msg_network_error show as raw
        // text when the resource is missing.
        return id > 0 ? mContext.getString(id) : name;
    }

    public static String getResourceMsg(String name) {
        return getResourceString(name);
    }

    /** "_portrait" when the game runs in portrait: the SDK's layouts have a variant for it. */
    public static String getLayoutPostfix() {
        // A null context counts as landscape.
        return mContext != null && mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? "_portrait" : "";
    }

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public static void finishActivity(Activity activity) {
        activityList.remove(activity);
        activity.finish();
    }

    public static void finishActivity(Class<?> cls) {
        // Iterating over a copy allows finishActivity to remove entries from the list during the
        // loop.
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            if (cls.isInstance(activity)) {
                finishActivity(activity);
            }
        }
    }

    public static void clearActivitys() {
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            finishActivity(activity);
        }
    }

    /** SDK screens follow the game's orientation. */
    public static void setActivityScreenOrientation(Activity activity) {
        // Screens lock to sensor landscape unless the game runs in portrait.
        activity.setRequestedOrientation("".equals(getLayoutPostfix())
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static boolean isOutOfBounds(Activity activity, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        View decorView = activity.getWindow().getDecorView();
        // A touch counts as outside only beyond the window edges plus the touch slop. With slop 16
        // on a 1080-wide window, x = -10 is inside and x = 1100 is outside.
        return x < -slop || y < -slop || x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
    }

    public static void showShortToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showDailogLoading(Activity activity, String msg) {
        // Closing first keeps a single loading dialog, so later closeDailog calls dismiss the
        // right one.
        closeDailog();
        loadingDialog = ProgressDialog.show(activity, "", msg);
    }

    public static void closeDailog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Setting it to null makes repeated closes harmless.
            loadingDialog = null;
        }
    }

    public static void dismiss() {
        closeDailog();
    }

    public static void showDailogError(Activity activity, String message, String title,
                                       DialogInterface.OnClickListener listener) {
        // An error dialog always replaces any loading dialog that is still open.
        closeDailog();
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /** App id, current account and the given keys and values, for a post about the current account. */
    private static Hashtable<String, String> accountTable(String... keysAndValues) {
        // The caller's pairs go in first and the account fields are set after, so they win. With
        // no current account, openid and token are empty.
        Hashtable<String, String> params = StringUtil.ofTable(keysAndValues);
        AccountKey account = mAccountInfo.getCurAccount();
        params.put("appid", HttpConstant.getZlAppId());
        params.put("openid", account == null ? "" : StringUtil.formatString(account.info.get("userid")));
        params.put("token", account == null ? "" : StringUtil.formatString(account.info.get("token")));
        return params;
    }

    private static void post(String path, Hashtable<String, String> params, HttpResponseListener listener) {
        HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + path, params, listener);
    }

    /**
     * Builds a listener that only logs the reply or the error name under the given label.
     */
    private static HttpResponseListener logResponse(final String name) {
        return new HttpResponseListener() {
            @Override
            public void onResponse(String result) {
                LogUtil.LogD(name + " reply: " + result);
            }

            @Override
            public void onError(String error) {
                LogUtil.LogE(name + " error: " + error);
            }
        };
    }
}
