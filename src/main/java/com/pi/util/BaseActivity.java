/*
 * Subclasses get lifecycle reporting without extra code by calling setAppLifeListener once.
 * report() copies the field into a local before the null check and the call. If the field changes
 * between them, the call still goes to the listener that was checked.
 */
package com.pi.util;

import android.app.Activity;

/**
 * Base activity that reports going to the foreground ("onShow", from onResume) and to the
 * background ("onHide", from onPause) to an app-life listener, and hands permission results to
 * PermissionUtils.
 */
public class BaseActivity extends Activity {

    private PiCallback<String> mAppLifeListener;

    /**
     * @param listener receives PiResult(0, null, "onShow" / "onHide"); null stops the reports
     */
    public void setAppLifeListener(PiCallback<String> listener) {
        mAppLifeListener = listener;
    }

    @Override
    protected void onResume() {
        // super runs first, so the activity is resumed before the listener hears "onShow".
        super.onResume();
        report("onShow");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent on every pause, including the one before the activity finishes.
        report("onHide");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its requestCode, is handed to PermissionUtils along with this
        // activity.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void report(String event) {
        // Single read: the check and the call use the same reference, so a null set in between
        // cannot cause a NullPointerException here.
        PiCallback<String> listener = mAppLifeListener;
        if (listener != null) {
            listener.on(new PiResult<>(0, null, event));
        }
    }
}
