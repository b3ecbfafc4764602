package com.fennolor.sdk.http;

/** Hears the SDK's results: 0 login, 10000 init done, -9999 init failed, 11 register-bind login, 13 account refreshed. */
public interface ZLCallbackListener {
    void onResponse(int code, String response);
}
