package com.pi.util;

import android.app.Activity;

/**
 * Base activity that reports going to the foreground ("onShow", from onResume) and to the
 * background ("onHide", from onPause) to an app-life listener.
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
        super.onResume();
        report("onShow");
    }

    @Override
    protected void onPause() {
        super.onPause();
        report("onHide");
    }

    private void report(String event) {
        PiCallback<String> listener = mAppLifeListener;
        if (listener != null) {
            listener.on(new PiResult<>(0, null, event));
        }
    }
}
