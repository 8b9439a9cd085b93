/*
 * Holds delegate Application objects and forwards the real Application's lifecycle to each of them
 * in the order they were added. attachBaseContext must run first: it calls ContextWrapper's
 * protected method by reflection, so each delegate wraps the real base context. onCreate then
 * registers one DelegateCallbacks on the real app and calls each delegate's onCreate. Android
 * sends activity events only to the real app, so DelegateCallbacks reads each delegate's private
 * callback list by reflection at every event and replays the event to each entry.
 */
package com.pi.webview_app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The delegate Applications, in the order added, and the hand-over of the real Application's
 * lifecycle to them. Delegates are plain objects that Android does not know: each gets the real
 * base context, and the activity callbacks that they register are called for the real app.
 */
public class AppConfig {
    /**
     * Filled by the subclass before attachBaseContext runs; a duplicate entry is kept and would
     * get every call twice.
     */
    private final List<Application> mApplications = new ArrayList<>();

    public void add(Application application) {
        mApplications.add(application);
    }

    public void attachBaseContext(Context base) {
        try {
            // getDeclaredMethod on ContextWrapper finds the protected attachBaseContext that every
            // delegate inherits; setAccessible lets it be called from here.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            for (Application app : mApplications) {
                // Method.invoke dispatches virtually, so a delegate that overrides
                // attachBaseContext runs its own version. ContextWrapper refuses a second base
                // context, so each delegate can be attached only once.
                attach.invoke(app, base);
            }
        } catch (Exception e) {
            // Any failure, including a delegate's own exception wrapped by invoke, stops the start
            // with an IllegalStateException; the delegates after the failing one stay unattached.
            throw new IllegalStateException("Delegate attach failed", e);
        }
    }

    public void onCreate(Application realApp) {
        // Registered once on the real app. The delegates' lists are read again at every event, so
        // callbacks that a delegate registers during or after its onCreate are still served.
        realApp.registerActivityLifecycleCallbacks(new DelegateCallbacks());
        for (Application app : mApplications) {
            // Delegates run in the order they were added; an exception from one stops the ones
            // after it.
            app.onCreate();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (Application app : mApplications) {
            app.onConfigurationChanged(newConfig);
        }
    }

    public void onLowMemory() {
        for (Application app : mApplications) {
            app.onLowMemory();
        }
    }

    public void onTrimMemory(int level) {
        for (Application app : mApplications) {
            app.onTrimMemory(level);
        }
    }

    public void onTerminate() {
        for (Application app : mApplications) {
            app.onTerminate();
        }
    }

    /**
     * The callbacks each delegate holds at the time of the event.
     */
    private List<Application.ActivityLifecycleCallbacks> delegateCallbacks() {
        // Rebuilt at every event so that later registrations and unregistrations are seen; the
        // copy also lets a callback unregister itself without changing the list being walked.
        List<Application.ActivityLifecycleCallbacks> all = new ArrayList<>();
        try {
            // mActivityLifecycleCallbacks is the private list that
            // Application.registerActivityLifecycleCallbacks fills, so this depends on the field
            // keeping that name.
            Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true);
            for (Application app : mApplications) {
                List<?> list = (List<?>) field.get(app);
                // Locks the list, as Application does when it registers callbacks, so a
                // registration on another thread cannot change it while it is being copied.
                synchronized (list) {
                    for (Object cb : list) {
                        all.add((Application.ActivityLifecycleCallbacks) cb);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Delegate callbacks not readable", e);
        }
        return all;
    }

    /**
     * One instance serves all delegates. Each event walks the delegates in the order they were
     * added and, within each delegate, its callbacks in the order they were registered.
     */
    private class DelegateCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (Application.ActivityLifecycleCallbacks cb : delegateCallbacks()) {
                cb.onActivityDestroyed(activity);
            }
        }
    }
}
