/*
 * Sends a URL-encoded form POST on a new thread and delivers the outcome on the main thread
 * through one shared Handler. Each call starts its own thread, and its listener gets exactly one
 * callback. onResponse receives the body of a 200 reply. onError receives a string-resource name:
 * a server error for any other status, or a network error when an exception stops the request
 * first.
 */
package com.fennolor.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.fennolor.sdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class HttpUtil {
    /**
     * The Handler is bound to the main looper when the class loads, so listeners may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts the form off the main thread; the listener runs on the main thread. */
    public static void httpPostAsync(final String url, final Hashtable<String, String> params, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                // This default holds whenever an exception, such as a timeout, is thrown before a
                // status code is read.
                String error = "info_msg_network_error";
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // The separator is added only once the form has content, giving "a=1" and
                        // then "a=1&b=2". Encoding keys and values as UTF-8 keeps any & or =
                        // inside them from splitting pairs.
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 seconds; the exception is caught
                    // below and reported as a network error.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // Only status 200 counts as a reply, and for any other status the body is
                    // never read.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        // Copies the body in 4096-byte chunks until read signals the end of the
                        // stream.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                        in.close();
                        result = body.toString("UTF-8");
                    } else {
                        error = "info_msg_server_error";
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    LogUtil.LogE("httpPostAsync " + url + " error: " + e);
                }
                // Final copies are needed because the main-thread Runnable captures them.
                final String response = result;
                final String errorName = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null body, even an empty one, counts as a reply.
                        if (response != null) {
                            listener.onResponse(response);
                        } else {
                            listener.onError(errorName);
                        }
                    }
                });
            }
        }).start();
    }
}
