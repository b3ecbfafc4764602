package com.fennolor.sdk.http;

/** Runs once the signature is in hand. */
public interface ZLGetHttpInfoCallbackListener {
    void onResponse();
}
