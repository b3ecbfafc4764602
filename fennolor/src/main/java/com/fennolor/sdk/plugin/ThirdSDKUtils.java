package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sharesdk.ZLThirdParty;

/** Third-party platforms, sent as bindtype and media_plat, and the sign-in through them. */
public class ThirdSDKUtils {
    public static final String PLATFORM_ZL = "zl";
    public static final String PLATFORM_FB = "facebook";
    public static final String PLATFORM_GP = "google";

    /** Signs in on the platform, then checks the signature and goes on with the sign-in's code and token. */
    public static void thirdLogin(final Activity activity, final String platform) {
        ZLThirdParty.getInstance().login(activity, platform, new ZLThirdParty.LoginListener() {
            @Override
            public void onLogin(String code, String token) {
                FennoLorSDK.checkSignature(new ThirdSDKGetSignCallbackListener(activity, code, token, platform));
            }
        });
    }
}
