/*
 * Sends GET requests for JSON through one shared OkHttp client and signs each one with an
 * HMAC-SHA256 Authorization header. Callers get the lazily created shared instance from
 * getInstance, then call asyncRequest. That method builds the header through authorizationHeader
 * and enqueues the call, so the callback runs asynchronously.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.net.Uri;

import com.zenmebex.android.util.CryptoUtils;
import com.zenmebex.android.util.DateFormats;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebinarLoader {
    public static final String LOG_TAG = "com.sage.events.live.WebinarLoader";

    private static WebinarLoader instance;
    private OkHttpClient client = new OkHttpClient();

    public WebinarLoader(Context context) {
        // Replaces the default client with a copy that has a 10-second connect timeout and a
        // 30-second read timeout.
        client = client.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    }

    /**
     * The first call creates the instance, and later calls return it and ignore their context.
     */
    public static WebinarLoader getInstance(Context c) {
        if (instance == null) {
            instance = new WebinarLoader(c);
        }

        return instance;
    }

    public Call asyncRequest(String url, String secretKey, Callback callback) {
        String authorization = authorizationHeader(url, secretKey);
        Request request =
            new Request.Builder()
                .header("Accept-Version", "v1.0")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", authorization)
                .url(url)
                .build();

        Call call = client.newCall(request);
        call.enqueue(callback);

        // The returned Call lets the caller cancel the request.
        return call;
    }

    String authorizationHeader(String url, String secretKey) {
        String path = Uri.parse(url).getPath();
        String datetime = DateFormats.getServerFormat().format(new Date());
        // The signed text is the URL path only, without host or query, then the current timestamp
        // and two newlines; the same timestamp string goes into the header.
        String toHash = String.format("GET %s %s\n\n", path, datetime);

        String hashedString = "";
        // If hashing throws, the stack trace is printed and the header carries an empty signature.
        try {
            hashedString = CryptoUtils.hmacSha256(toHash, secretKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return String.format("HMAC-SHA256 Signature=%s, Timestamp=%s", hashedString, datetime);
    }
}
