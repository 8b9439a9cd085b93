/*
 * Every toast request is posted to a Handler on the main looper, so showShort and showLong may be
 * called from any thread. The Runnable builds the Toast on AppUtil.getApp() only when it runs
 * there.
 */
package com.pi.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows system toasts on the application context; callable from any thread.
 */
public final class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so each posted toast is always shown on the
     * UI thread, whichever thread called show.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showShort(final CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(final CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final CharSequence text, final int duration) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtil.getApp(), text, duration).show();
            }
        });
    }
}
