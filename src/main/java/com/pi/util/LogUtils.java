/*
 * Joins a call's arguments into a single message and passes it to the matching android.util.Log
 * level under one fixed tag, so all output can be filtered by that tag in logcat.
 */
package com.pi.util;

import android.util.Log;

/**
 * Logs any objects, joined by spaces, to android.util.Log under one tag.
 */
public final class LogUtils {
    private static final String TAG = "PiApp";

    public static void v(Object... contents) {
        Log.v(TAG, join(contents));
    }

    public static void d(Object... contents) {
        Log.d(TAG, join(contents));
    }

    public static void i(Object... contents) {
        Log.i(TAG, join(contents));
    }

    public static void w(Object... contents) {
        Log.w(TAG, join(contents));
    }

    public static void e(Object... contents) {
        Log.e(TAG, join(contents));
    }

    /**
     * Throwables become their full stack trace and Object arrays become their element list.
     * Anything else goes through StringBuilder.append, so null prints as "null": e("a", 1, null)
     * logs "a 1 null", and a call with no arguments logs an empty string.
     */
    private static String join(Object[] contents) {
        StringBuilder sb = new StringBuilder();
        for (Object o : contents) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (o instanceof Throwable) {
                sb.append(Log.getStackTraceString((Throwable) o));
            } else if (o instanceof Object[]) {
                sb.append(java.util.Arrays.toString((Object[]) o));
            } else {
                sb.append(o);
            }
        }
        return sb.toString();
    }
}
