package com.zenmebex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class UI {
    /**
     * @return the decoded bitmap, or null where the bytes are no image
     */
    public static Bitmap decodeStream(final InputStream inputStream, final BitmapFactory.Options options) {
        // The null skips the padding Rect; options may be null for defaults.
        return BitmapFactory.decodeStream(inputStream, null, options);
    }
}
