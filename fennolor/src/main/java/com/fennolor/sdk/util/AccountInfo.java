package com.fennolor.sdk.util;

import java.util.Map;

/** The SDK's account store: the current account and whether it is logged in. */
public class AccountInfo {
    private AccountKey curAccount;
    private boolean isLogined = false;

    public void saveAccountInfo(int usertype, Map<String, String> info) {
        curAccount = new AccountKey(usertype, info);
    }

    public AccountKey getCurAccount() {
        return curAccount;
    }

    public void setIsLogined(boolean logined) {
        isLogined = logined;
    }

    public boolean isLogined() {
        return isLogined && curAccount != null;
    }

    /** {"accountinfo":"<JSON of the map>"}, as the login codes carry it. */
    public String getAccountInfoStr(Map<String, String> info) {
        return JSONUtil.toJsonString(StringUtil.ofTable("accountinfo", JSONUtil.toJsonString(info)));
    }
}
