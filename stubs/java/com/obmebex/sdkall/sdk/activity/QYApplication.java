package com.obmebex.sdkall.sdk.activity;

import android.app.Application;
import android.util.Log;

import com.obmebex.sdkall.sdk.request.UCConstants;

/**
 * Stand-in for the QY channel SDK (not served): the SDK's Application base. Its app-level setup
 * hands the application context to RequestInctence.
 */
public class QYApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RequestInctence.getInstance().initApp(this);
        Log.d("QYSdk", "QYApplication onCreate, sdk " + UCConstants.SDK_VERSION);
    }
}
