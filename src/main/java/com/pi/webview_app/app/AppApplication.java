/*
 * Process-level setup for the app. attachBaseContext installs MultiDex before any other code runs.
 * onCreate installs CrashHandler in every process; the rest runs only in the main process. There
 * it sets a default uncaught-exception handler, initialises AppUtil, logs device details and
 * initialises plugins. It then runs firrstOpen, which uses the saved isAccept flag to decide
 * whether the SDK platform list is loaded and the ad plugins are started by reflection. For the
 * taptap channel, firrstOpen also reports the device OAID once per stored version value.
 */
package com.pi.webview_app.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.google.gson.reflect.TypeToken;
import com.pi.api.platform.PluginInit;
import com.pi.other.PiLog;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.AssetsUtils;
import com.pi.util.JsonUtils;
import com.pi.util.LogUtils;
import com.pi.util.OkHttpUtils;
import com.pi.webview_app.crash.CrashHandler;

import java.lang.reflect.Method;
import java.util.List;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;

public class AppApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate and any code it calls.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(getApplicationContext());
        // Other processes of the same package skip everything below, so plugin, log and
        // crash-collection setup happen only in the main process.
        if (isMainProcess(this)) {
            // Thread.setDefaultUncaughtExceptionHandler replaces any default handler set earlier
            // in this process.
            new CrashCollectHandler().init();

            AppUtil.initApp(this);
            AppUtil.resetSetting();
            initLog();
            PluginInit.init();

            // Runs after AppUtil.initApp and PluginInit.init, because it reads configuration
            // through AppUtil.
            firrstOpen();


            AppUtil.getConfig("bugly_app_id");
            LogUtils.d("application create ok!!!!");
        }
    }

    /**
     * Matches this process's pid against the running-process list and requires the process name to
     * equal the package name. It returns false when no entry matches.
     */
    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid && appProcess.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one info entry carrying the startup step 1000. The "processId" field is filled from
     * AppUtil.getInitTime().
     */
    public void initLog() {
        PiLog.piInfo("Application progress: Application init\n"
                + "processId: " + AppUtil.getInitTime() + "\n"
                + "channel: " + AppUtil.getConfig("channel") + "\n"
                + "device_model: " + AppUtil.getModel() + "\n"
                + "android_version: " + Build.VERSION.RELEASE + "\n"
                + "android_sdk_version: " + Build.VERSION.SDK_INT + "\n"
                + "64bit: " + AppUtil.is64Bit() + "\n"
                + "git version: " + AppUtil.getConfig("key0203") + "\n"
                + "step : " + "1000");
    }

    public void firrstOpen() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so until the flag has been saved as true, sdk_config.json is not read
        // and no ad plugin is initialised here.
        boolean isAccept = preferences.getBoolean("isAccept", false);

        if (isAccept) {
            SdkPlatformListBean sdkPlatformListBean = JsonUtils.jsonToObj(AssetsUtils.getStringContent("sdk_config.json"),
                    new TypeToken<SdkPlatformListBean>() {
                    });
            // Set before the null check, so a config that fails to parse leaves SdkPlatform
            // holding null.
            SdkPlatform.setSdkPlatformListBean(sdkPlatformListBean);
            if (null != sdkPlatformListBean) {
                // Names are copied into a JSONArray and read back. A JSONException on one element
                // is caught inside the loop, and the remaining names are still processed.
                JSONArray channelArray = new JSONArray();
                List<SdkPlatformListBean.SdkPlatformBean> list = sdkPlatformListBean.list;
                for (SdkPlatformListBean.SdkPlatformBean bean : list) {
                    channelArray.put(bean.name);
                }
                for (int i = 0; i < channelArray.length(); i++) {
                    try {
                        // Each recognised name loads a plugin class, creates it with its
                        // no-argument constructor and calls one no-argument init method. A missing
                        // plugin or failing call is logged and the loop continues; a name listed
                        // twice initialises twice.
                        if (channelArray.getString(i).equals("juliang")) {
                            LogUtils.d("juliang init");
                            try {
                                Class spCallClass = Class.forName("com.pi.plugin_ad_juliang.SpecialCall");
                                Object spCallObj = spCallClass.newInstance();
                                Method method = spCallClass.getMethod("initJuLiang");
                                method.invoke(spCallObj);
                            } catch (Exception e) {
                                LogUtils.e("反射初始化巨量出错::", e);
                            }
                        } else if (channelArray.getString(i).equals("ks_ad")) {
                            LogUtils.d("ks need init");
                            try {
                                Class spCallClass = Class.forName("com.pi.plugin_ks.SdkInstance");
                                Object spCallObj = spCallClass.newInstance();
                                Method method = spCallClass.getMethod("init");
                                method.invoke(spCallObj);
                            } catch (Exception e) {
                                LogUtils.e("反射调用初始化出错::", e);
                            }
                        }else if (channelArray.getString(i).equals("txgdt")) {
                            LogUtils.d("txgdt need init");
                            try {
                                Class spCallClass = Class.forName("com.pi.plugin_txgdt.SpecialCall");
                                Object spCallObj = spCallClass.newInstance();
                                Method method = spCallClass.getMethod("initTxGdt");
                                method.invoke(spCallObj);
                            } catch (Exception e) {
                                LogUtils.e("反射调用初始化出错::", e);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtils.w("Plugins config was not read.");
            }
        }
        // Runs whether or not isAccept is true.
        String channel = AppUtil.getConfig("channel");
        if (channel.equals("taptap")) {
            String VERSION_KEY = "VERSION_KEY";
            // Compared with the stored VERSION_KEY, which defaults to 0. On first run 1 > 0, so
            // the report is sent; a successful request stores 1, after which 1 > 1 is false and no
            // further report is sent. A failed request stores nothing, so the next launch tries
            // again.
            final int currentVersion = 1;
            final int lastVersion = preferences.getInt(VERSION_KEY, 0);
            LogUtils.d("currentVersion == " + currentVersion + " lastVersion == " + lastVersion);
            final String ad_post_url = AppUtil.getConfig("ad_post_url");
            // A one-element array lets the anonymous callback write the OAID into a variable it
            // captured.
            final String[] oaid = new String[1];
            DeviceID.getOAID(this, new IGetter() {
                @Override
                public void onOAIDGetComplete(@NonNull String result) {
                    LogUtils.d("result oaid===", result);
                    // The activation log entry is written on every OAID result, whether or not the
                    // report below is sent.
                    PiLog.piInfo("deviceActivation?msg_type=activation&channel=" + channel + "&device=" + result);
                    if (currentVersion > lastVersion) {
                        if (null != ad_post_url) {
                            oaid[0] = result;
                            try {
                                String url;
                                // If the configured URL already has a query string, the new
                                // parameters are appended with "&"; otherwise a "?" starts one.
                                // For example, "path?a=1" becomes
                                // "path?a=1&OAID=<oaid>&channel=taptap".
                                if (ad_post_url.contains("?")) {
                                    url = ad_post_url + "&OAID=" + oaid[0]+ "&channel=" + channel;
                                }else {
                                    url = ad_post_url + "?OAID=" + oaid[0] + "&channel=" + channel;
                                }
                                OkHttpUtils.getInstance().getForString(url, new OkHttpUtils.HttpCallback() {
                                    @Override
                                    public void onSuccess(String body) {
                                        LogUtils.d("请求成功", body);
                                        // commit writes synchronously, so the new version value is
                                        // on disk before this callback returns.
                                        preferences.edit().putInt(VERSION_KEY, currentVersion).commit();
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        LogUtils.d("请求失败", e);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.d("广告埋点请求失败", e);
                            }
                        }
                    }
                }

                @Override
                public void onOAIDGetError(@NonNull Throwable error) {
                    LogUtils.d("OAID get error=", error);
                }
            });
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Logs the thread name and message, then exits the app through AppUtil.exitApp. The throwable
     * is not handed on to any handler that was installed earlier.
     */
    private static class CrashCollectHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            String errStr = "Android-program-crash !!! \n" +
                    "Thread: " + t.getName() + "\n" + "Throwable: " + e.getMessage();
            PiLog.piError(errStr);
            LogUtils.d("android JAVA crash--thread--" + t.getName() + "--message--", e.getMessage());
            AppUtil.exitApp();
        }

        void init() {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
}
