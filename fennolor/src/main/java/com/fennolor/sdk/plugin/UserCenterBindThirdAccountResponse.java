package com.fennolor.sdk.plugin;

import android.app.Activity;

import java.util.Map;

/** Reply to a bind from the bind screen: the screen shows the reply's bind info, then code 13. */
public class UserCenterBindThirdAccountResponse extends GuestBindThirdAccountResponse {
    public UserCenterBindThirdAccountResponse(Activity context) {
        super(context);
    }

    @Override
    protected void onBound(Map<String, String> map) {
        ZLBindAccountActivity.refreshShowActivity(map.get("userData"), map.get("openid"), map.get("token"));
    }
}
