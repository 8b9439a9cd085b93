/*
 * Application subclass that runs the SDK's own application setup in super.onCreate and then
 * initializes the SDK request helper with this application.
 */
package com.pi.plugin_qianyou;

import com.obmebex.sdkall.sdk.activity.QYApplication;
import com.obmebex.sdkall.sdk.activity.RequestInctence;

public class QianyouApplication extends QYApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        RequestInctence.getInstance().initApp(this);
    }
}
