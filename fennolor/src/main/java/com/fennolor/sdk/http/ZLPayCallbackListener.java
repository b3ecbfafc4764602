package com.fennolor.sdk.http;

/** Hears a payment's result: 8 paid, 9 failed, 10 cancelled. */
public interface ZLPayCallbackListener {
    void onResponse(int code, String billId, String orderId);
}
