package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * TextView that allows the setting of a URL for the compound image. It downloads the image using
 * an asynchronous call. Once the image is downloaded it loads the image into the view.
 */

public class WebTextImageView extends AppCompatTextView {

    static final String LOG_TAG = "com.sage.events.live.WebTextImageView";

    private Runnable onLoadFinished;
    private Call call;

    public WebTextImageView(final Context context) {
        super(context);
    }

    public WebTextImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public WebTextImageView(final Context context, final Drawable drawable) {
        super(context);
        setCompoundDrawables(drawable, null, null, null);
    }

    public void setOnLoadFinished(final Runnable onLoadFinished) {
        this.onLoadFinished = onLoadFinished;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the most recent request is cancelled; the field is overwritten by each setImageURL
        // call, so earlier calls are not tracked here.
        if (call != null) {
            ImageLoader.getInstance(getContext()).cancelRequest(call);
        }
    }

    /**
     * @param url the url to download the image from
     */
    public void setImageURL(final String url) {
        setImageURL(url, 0, 0, false);
    }

    public void setImageURL(final String url, final boolean circular) {
        setImageURL(url, 0, 0, circular);
    }

    /**
     * @param url the url to download the image from
     * @param height the height at which to display the downloaded image
     * @param width the width at which to display the downloaded image
     */
    public void setImageURL(final String url, final int height, final int width) {
        setImageURL(url, height, width, false);
    }

    public void setImageURL(final String url, final int height, final int width, final boolean circular) {
        // The URL is stored as the tag so that a late response for an earlier URL can be
        // recognised and dropped when the view has been given a new URL in the meantime.
        setTag(url);
        call = ImageLoader.getInstance(getContext()).asyncRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG_TAG, "Unexpected response " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed status is only logged; the body is still decoded, and a null bitmap
                // leaves the current drawable in place while onLoadFinished still runs.
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, "Unexpected response " + response.code());
                }
                InputStream inputStream = response.body().byteStream();
                final Bitmap bitmap = UI.decodeStream(inputStream, null);
                if (inputStream != null) {
                    inputStream.close();
                }

                // The bitmap is decoded on the OkHttp callback thread, but the view may only be
                // touched from the main thread, so the update is posted to the main looper.
                Runnable runnable = () -> {
                    // Check to be sure we're on the correct view
                    if (getTag() != null && getTag().toString().equals(url))
                        onImageLoadFinished(bitmap, height, width, circular);
                };
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        });
    }

    private void onImageLoadFinished(final Bitmap bitmap, final int height, final int width, final boolean circular) {
        if (bitmap != null) {
            // A height or width of zero or less falls back to the bitmap's own size, so the
            // two-argument overloads show the image at its natural pixel size.
            final int realHeight = height <= 0 ? bitmap.getHeight() : height;
            final int realWidth = width <= 0 ? bitmap.getWidth() : width;
            RoundedBitmapDrawable resizedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be
            // set before it is attached or the image would not be sized.
            resizedDrawable.setBounds(0, 0, realWidth, realHeight);
            resizedDrawable.setCircular(circular);
            setCompoundDrawables(resizedDrawable, null, null, null);
        }
        // Runs after every response that reaches this view, whether or not an image was decoded,
        // but never after onFailure or for a stale URL.
        if (onLoadFinished != null) {
            onLoadFinished.run();
        }
    }
}
