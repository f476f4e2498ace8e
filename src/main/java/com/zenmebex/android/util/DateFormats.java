package com.zenmebex.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
    /**
     * @return a new ISO 8601 UTC format for the server's timestamps; a new one each call, since
     * a DateFormat is not safe to share between threads
     */
    public static DateFormat getServerFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without UTC the literal 'Z' would mislabel local time as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
