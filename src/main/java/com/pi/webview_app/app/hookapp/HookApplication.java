/*
 * An abstract Application whose subclass fills the AppConfig in addApplications. Each platform
 * lifecycle call first runs the Application's own behaviour through super and then forwards the
 * call to the delegates through mConfig.
 */
package com.pi.webview_app.app.hookapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.pi.webview_app.app.AppConfig;

/**
 * The real Application of the generic build: collects the delegates of the subclass and runs
 * each through the lifecycle it gets, in the order added.
 */
public abstract class HookApplication extends Application {
    private final AppConfig mConfig = new AppConfig();

    public abstract void addApplications(AppConfig config);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Filled after super, so the base context already exists; mConfig.attachBaseContext then
        // hands that same base to every delegate before any delegate's onCreate can run.
        addApplications(mConfig);
        mConfig.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Forwarding after super.onCreate means the real app has finished its own creation before
        // DelegateCallbacks is registered and any delegate's onCreate runs.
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
