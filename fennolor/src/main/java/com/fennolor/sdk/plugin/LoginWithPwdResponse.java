package com.fennolor.sdk.plugin;

import android.app.Activity;

/** Reply to login_with_passwd: a logged-in reply, handled as the third-party login's. */
public class LoginWithPwdResponse extends ThirdSDKLoginResponse {
    public LoginWithPwdResponse(Activity context) {
        super(context, "", "", ThirdSDKUtils.PLATFORM_ZL);
    }
}
