/*
 * Forwards lifecycle calls the same way as HookApplication, but extends QianyouApplication, so
 * every super call runs that class's handling before the delegates see the event. The subclass
 * fills the AppConfig in addApplicationsQianYou.
 */
package com.pi.webview_app.app.hookapp;

import android.content.Context;
import android.content.res.Configuration;

import com.pi.plugin_qianyou.QianyouApplication;
import com.pi.webview_app.app.AppConfig;

/**
 * The real Application of the QianYou build, on the QY SDK's application base so that the SDK's
 * app-level setup runs first; then, as HookApplication, it runs each delegate of the subclass
 * through the lifecycle it gets, in the order added.
 */
public abstract class HookApplicationQianYou extends QianyouApplication {
    private final AppConfig mConfig = new AppConfig();

    public abstract void addApplicationsQianYou(AppConfig config);

    @Override
    protected void attachBaseContext(Context base) {
        // super runs first, so QianyouApplication's attach step is complete before
        // addApplicationsQianYou builds the delegates and they are attached to the same base.
        super.attachBaseContext(base);
        addApplicationsQianYou(mConfig);
        mConfig.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // QianyouApplication.onCreate runs before DelegateCallbacks is registered and before any
        // delegate's onCreate.
        super.onCreate();
        mConfig.onCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mConfig.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mConfig.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mConfig.onTerminate();
    }
}
