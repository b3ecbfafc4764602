/*
 * Starts a sign-in or share activity for result and routes the returned Intent back to its caller.
 * login stores one LoginListener in the single shared instance and launches the sign-in activity
 * with request code 3100. The hosting activity must forward its onActivityResult here. There a
 * matching result takes the listener, clears it and, on RESULT_OK with data, passes the "code" and
 * "token" extras on. A second login before any result replaces the first listener.
 */
package com.fennolor.sharesdk;

import android.app.Activity;
import android.content.Intent;

import com.fennolor.sdk.util.LogUtil;
import com.fennolor.stubs.SignInStandIn;
import com.fennolor.stubs.ThirdPartyEventLog;

import java.util.Map;

/**
 * Facebook and Google sign-in, their event log and sharing. Sign-in and share run for result; the
 * activity that started them hands the result back through onActivityResult.
 */
public class ZLThirdParty {
    private static final int REQUEST_SIGN_IN = 3100;
    private static final ZLThirdParty instance = new ZLThirdParty();
    private LoginListener loginListener;

    public interface LoginListener {
        void onLogin(String code, String token);
    }

    public static ZLThirdParty getInstance() {
        return instance;
    }

    public void login(Activity activity, String platform, LoginListener listener) {
        loginListener = listener;
        activity.startActivityForResult(new Intent(activity, SignInStandIn.class).putExtra("platform", platform), REQUEST_SIGN_IN);
    }

    public void logEvent(String name, Map<String, String> params) {
        ThirdPartyEventLog.log(name, params);
    }

    /** Shares title, description, link and image through Android's share sheet. */
    public void share(Activity activity, Map<String, String> params, String platform, int requestCode) {
        // Missing keys appear as "null" in the text, because the parts are joined by string
        // concatenation.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.get("title"))
                .putExtra(Intent.EXTRA_TEXT, params.get("description") + "\n" + params.get("targetUrl") + "\n" + params.get("imageUrl"));
        activity.startActivityForResult(Intent.createChooser(send, platform), requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_IN && loginListener != null) {
            LoginListener listener = loginListener;
            // The listener is cleared before the callback, so a repeated 3100 result is only
            // logged and the listener hears at most once.
            loginListener = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                listener.onLogin(data.getStringExtra("code"), data.getStringExtra("token"));
            } else {
                LogUtil.LogD("third-party sign-in cancelled");
            }
        } else {
            LogUtil.LogD("activity result " + requestCode + ": " + resultCode);
        }
    }
}
