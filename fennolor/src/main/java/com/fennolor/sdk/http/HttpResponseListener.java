package com.fennolor.sdk.http;

/** Hears the reply to a post. error is the name of a string resource. */
public interface HttpResponseListener {
    void onResponse(String result);

    void onError(String error);
}
