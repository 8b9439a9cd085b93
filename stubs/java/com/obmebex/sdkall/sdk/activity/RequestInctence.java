package com.obmebex.sdkall.sdk.activity;

import android.content.Context;
import android.util.Log;

import com.obmebex.sdkall.sdk.request.UCConstants;

/**
 * Stand-in for the QY channel SDK (not served): keeps the application context the SDK stores its
 * data with.
 */
public class RequestInctence {

    private static final RequestInctence sInstance = new RequestInctence();
    private volatile Context mAppContext;

    public static RequestInctence getInstance() {
        return sInstance;
    }

    public void initApp(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.d("QYSdk", "initApp " + mAppContext.getPackageName() + " game " + UCConstants.GAME_ID);
    }

    public Context getAppContext() {
        return mAppContext;
    }
}
