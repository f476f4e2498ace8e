/*
 * Forwards error messages unchanged to Android's logcat at error level.
 */
package com.zenmebex.android.util;

public class Log {
    public static void e(final String tag, final String message) {
        android.util.Log.e(tag, message);
    }
}
