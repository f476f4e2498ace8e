/*
 * Keeps one lazily created loader whose single OkHttpClient starts asynchronous downloads and
 * hands back each Call so that callers can cancel it.
 */
package com.zenmebex.android.widget;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Downloads images for {@link WebTextImageView} through one shared OkHttpClient.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final OkHttpClient client = new OkHttpClient();

    public static ImageLoader getInstance(Context c) {
        if (instance == null) {
            instance = new ImageLoader();
        }

        return instance;
    }

    public Call asyncRequest(String url, Callback callback) {
        // A Request built without a method is a GET, and an unparsable URL throws here before
        // anything is enqueued.
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(callback);

        return call;
    }

    public void cancelRequest(Call call) {
        call.cancel();
    }
}
