/*
 * Logs the unbound account's name, then runs the parent's onBound. That refreshes the bind screen
 * with the reply's info and saves nothing to mAccountInfo; code 13 is still reported.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.sdk.util.LogUtil;

import java.util.Map;

/** Reply to unbind_account: handled as a bind from the bind screen. */
public class UnBindAccountResponse extends UserCenterBindThirdAccountResponse {
    private final String accountName;

    public UnBindAccountResponse(Activity context, String accountName) {
        super(context);
        this.accountName = accountName;
    }

    @Override
    protected void onBound(Map<String, String> map) {
        LogUtil.LogD("unbound account " + accountName);
        super.onBound(map);
    }
}
