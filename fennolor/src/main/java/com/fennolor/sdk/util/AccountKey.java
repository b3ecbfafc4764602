package com.fennolor.sdk.util;

import java.util.Map;

/** A stored account: its user type and the values the server gave for it. */
public class AccountKey {
    public final int usertype;
    public final Map<String, String> info;

    AccountKey(int usertype, Map<String, String> info) {
        this.usertype = usertype;
        this.info = info;
    }
}
