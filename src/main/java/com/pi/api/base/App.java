/*
 * Exposes device, app, channel and window operations to a script runtime that reaches the host
 * through IApiContext; most methods answer through a PiCallback with a PiResult whose code 0 means
 * success and 2 or -99 means failure. State shared between calls lives in the cached Info, the
 * single soft-input callback slot, the static QuickChannel and the default SharedPreferences keys
 * "isAccept" and "VERSION". Activities come either from mApiContext or from AppUtil's current
 * activity, and host-only classes are reached by reflection, so a missing class turns into a
 * logged error or a code-2 result. Accepting the privacy agreement runs firrstOpen, which loads
 * the plugin SDK list and may send a one-time install report.
 */
package com.pi.api.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.google.gson.reflect.TypeToken;
import com.pi.jsvm.IApiContext;
import com.pi.other.PiLog;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.AssetsUtils;
import com.pi.util.BaseActivity;
import com.pi.util.CodeUtils;
import com.pi.util.FileUtils;
import com.pi.util.JsonUtils;
import com.pi.util.KeyboardUtils;
import com.pi.util.LogUtils;
import com.pi.util.OkHttpUtils;
import com.pi.util.PathUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.SPUtils;
import com.pi.util.ScreenUtils;
import com.pi.util.UpdateManagerForPi;

import java.io.BufferedReader;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础API
 */
public class App {
    /**
     * Static, so one value is shared by every App instance; it is written by setChannelQuick and
     * read by getChannelQuick.
     */
    public static String QuickChannel;
    /**
     * Root under which installApk resolves APK names; isInsideApkDir only accepts files strictly
     * below this directory.
     */
    private final java.io.File mApkDir = new java.io.File(PathUtils.getExternalAppDataPath(), "data/apk");
    /**
     * Plain result holder that getInfo fills in and hands to its callback; the safe-area fields
     * are pixel edges and sizes derived from the screen size and ScreenUtils.getSafeArea().
     */
    public static class Info {
        /**
         * 安全区域左上角横坐标
         */
        public int safearea_left;
        /**
         * 安全区域右下角横坐标
         */
        public int safearea_right;
        /**
         * 安全区域左上角纵坐标
         */
        public int safearea_top;
        /**
         * 安全区域右下角纵坐标
         */
        public int safearea_bottom;
        /**
         * 安全区域的宽度，单位像素
         */
        public int safearea_width;
        /**
         * 安全区域的高度，单位像素
         */
        public int safearea_height;
        /**
         * 设备品牌
         */
        public String brand;
        /**
         * 设备型号
         */
        public String model;
        /**
         * 设备像素比
         */
        public float pixelRatio;
        /**
         * 屏幕宽度
         */
        public int screenWidth;
        /**
         * 屏幕高度
         */
        public int screenHeight;
        /**
         * 状态栏的高度
         */
        public int statusBarHeight;
        /**
         * 语言
         */
        public String language;
        /**
         * 操作系统及版本
         */
        public String system;
        /**
         * cpu位
         */
        public int systemBit;
        /**
         * cpu类型
         */
        public String cpu;
        /**
         * 内存
         */
        public String memory;

        /**
         * 允许使用摄像头的开关
         */
        public boolean cameraAuthorized;
        /**
         * 允许使用定位的开关
         */
        public boolean locationAuthorized;
        /**
         * 允许使用麦克风的开关
         */
        public boolean microphoneAuthorized;
        /**
         * 允许通知的开关
         */
        public boolean notificationAuthorized;

        /**
         * 系统开关-蓝牙
         */
        public boolean bluetoothEnabled;
        /**
         * 系统开关-地理位置
         */
        public boolean locationEnabled;
        /**
         * 系统开关-wifi
         */
        public boolean wifiEnabled;

        /**
         * Prints one labelled field per line for logging; systemBit, cpu and memory are not part
         * of the output.
         */
        @Override
        public String toString() {
            return "Info{\n"
                    + "安全区域左上角横坐标:safearea_left=" + safearea_left + "\n"
                    + "安全区域右下角横坐标:safearea_right=" + safearea_right + "\n"
                    + "安全区域左上角纵坐标:safearea_top=" + safearea_top + "\n"
                    + "安全区域右下角纵坐标:safearea_bottom=" + safearea_bottom + "\n"
                    + "安全区域的宽度，单位像素:" + safearea_width + "\n"
                    + "安全区域的高度，单位像素:" + safearea_height + "\n"
                    + "设备品牌brand='" + brand + '\'' + "\n"
                    + "设备型号model='" + model + '\'' + "\n"
                    + "设备像素比pixelRatio=" + pixelRatio + "\n"
                    + "屏幕宽度screenWidth=" + screenWidth + "\n"
                    + "屏幕高度screenHeight=" + screenHeight + "\n"
                    + "状态栏的高度statusBarHeight=" + statusBarHeight + "\n"
                    + "语言language='" + language + '\'' + "\n"
                    + "操作系统及版本system='" + system + '\'' + "\n"
                    + "允许使用摄像头的开关:" + cameraAuthorized + "\n"
                    + "允许使用定位的开关:" + locationAuthorized + "\n"
                    + "允许使用麦克风的开关:" + microphoneAuthorized + "\n"
                    + "允许通知的开关:" + notificationAuthorized + "\n"
                    + "系统开关-蓝牙:" + bluetoothEnabled + "\n"
                    + "系统开关-地理位置:" + locationEnabled + "\n"
                    + "系统开关-wifi:" + wifiEnabled + "\n"
                    + "}";
        }
    }
    /**
     * Host bridge used to find the activity for listeners, web views and UI-thread work.
     */
    private final IApiContext mApiContext;

    /**
     * Created on the first getInfo call and reused afterwards, so callers receive the same object
     * and later calls overwrite its fields.
     */
    private Info info;
    /**
     * Application context captured at construction; used for memory info, SharedPreferences and
     * the package name in getMethodSign.
     */
    private Context context;
    private Activity activity;

    public boolean isAccept;
    /**
     * Single callback slot read by the keyboard listener on every height change; replacing or
     * clearing it changes where events go without re-registering.
     */
    private PiCallback<Integer> mSoftInputCb;

    /**
     * SharedPreferences key that clearCache rewrites with the configured sandbox version, or
     * "0.0.0" when none is configured.
     */
    private static final String BOX_VERSION = "sandboxVersion";

    /**
     * Captures the application context and whatever activity is current at this moment; most
     * methods look up the activity again when they run.
     */
    public App(IApiContext apiContext) {
        this.mApiContext = apiContext;
        this.context = AppUtil.getApp();
        this.activity = AppUtil.getCurrentActivity();
    }

    /**
     * A BaseActivity host gets the callback directly; any other host is tried through reflection,
     * and on failure the callback receives code 2 with the exception message.
     */
    public void registerAppLifeListener(final PiCallback<String> cb) {
        Activity act = mApiContext.getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).setAppLifeListener(cb);
        } else {
            // The reflective path needs the host activity to be an instance of
            // com.pi.pi_app.AppActivity; otherwise invoke throws and the catch below reports it.
            try {
                Class<?> appActCls = Class.forName("com.pi.pi_app.AppActivity");
                Method setAppLifeListenerMethod = appActCls.getMethod(
                        "setAppLifeListener", PiCallback.class);
                setAppLifeListenerMethod.invoke(act, cb);
            } catch (Exception e) {
                LogUtils.e("registerAppLifeListener() failed, no such class or method: "
                        + e.getClass());
                if (cb != null) {
                    cb.on(new PiResult<>(2,
                            "registerAppLifeListener() failed, no such class or method: "
                                    + e.getMessage(), null));
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors registerAppLifeListener but installs null as the listener, and failures are only
     * logged because there is no callback to notify.
     */
    public void unRegisterAppLifeListener() {
        Activity act = mApiContext.getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).setAppLifeListener(null);
        } else {
            try {
                Class<?> appActCls = Class.forName("com.pi.pi_app.AppActivity");
                Method setAppLifeListenerMethod = appActCls.getMethod(
                        "setAppLifeListener", PiCallback.class);
                // Wrapping null in an Object array makes invoke pass one null argument; a bare
                // null would be taken as an absent argument array and the one-parameter method
                // would not be matched.
                setAppLifeListenerMethod.invoke(act, new Object[]{null});
            } catch (Exception e) {
                LogUtils.e("unRegisterAppLifeListener() failed, no such class or method: "
                        + e.getClass());
                e.printStackTrace();
            }
        }
    }

    /**
     * Fails with code 2 when there is no host activity. Only the first call registers with
     * KeyboardUtils; later calls just swap the callback that the existing listener forwards
     * heights to.
     */
    public void registerSoftInputChangedListener(PiCallback<Integer> cb) {
        Activity activity = mApiContext.getActivity();
        if (activity != null) {
            // An empty slot means no listener is registered yet, because
            // unregisterSoftInputChangedListener clears the slot when it removes the listener.
            if (mSoftInputCb == null) {
                mSoftInputCb = cb;

                // The listener reads mSoftInputCb at event time, so it always reports to the most
                // recently set callback, with the height as the result data.
                KeyboardUtils.registerSoftInputChangedListener(activity, new KeyboardUtils.OnSoftInputChangedListener() {
                    @Override
                    public void onSoftInputChanged(int height) {

                        if (mSoftInputCb != null) {
                            mSoftInputCb.on(new PiResult<>(0, null, height));
                            LogUtils.d("testtest", height);
                        }
                    }
                });
            } else {
                // A listener already exists, so only the target callback changes; registering
                // again would stack a second listener.
                mSoftInputCb = cb;
            }

        } else {
            // Without an activity there is no window to watch, so the caller is told at once.
            if (cb != null) {
                cb.on(new PiResult<>(2, "设置监听失败,宿主界面Activity为空", null));
            }
        }
    }

    /**
     * Removes the keyboard listener from the host window and empties the slot so the next register
     * call installs a fresh listener.
     */
    public void unregisterSoftInputChangedListener() {
        KeyboardUtils.unregisterSoftInputChangedListener(mApiContext.getActivity().getWindow());
        mSoftInputCb = null;
    }

    /**
     * 退出App
     */
    public void exitApp() {
        AppUtil.exitApp();
    }

    /**
     * 安装APK
     *
     * @param cb
     * @param apkName
     */
    public void installApk(PiCallback<String> cb, String apkName) {
        // Uses AppUtil's current activity rather than mApiContext's for starting the installer.
        Activity activity = AppUtil.getCurrentActivity();

        java.io.File apkFile;
        // apkName is a name relative to mApkDir. The containment check below must stay ahead of any
        // use of apkFile.
        apkFile = new java.io.File(mApkDir, apkName);

        if (!isInsideApkDir(apkFile)) {
            if (cb != null) {
                cb.on(new PiResult<>(2, "installApk failed, invalid apk path", null));
            }
            return;
        }

        // The install only starts when a callback was supplied, and the callback is not called on
        // this path.
        if (cb != null) {
            UpdateManagerForPi.install(activity, apkFile);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so a name like
     * "../x.apk" resolves outside mApkDir and returns false. Any IOException while resolving also
     * returns false.
     */
    private boolean isInsideApkDir(java.io.File file) {
        try {
            String base = mApkDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Requiring the separator after the base rejects mApkDir itself and sibling folders
            // whose names merely begin with the same text, such as a path ending in "apk2".
            return path.startsWith(base + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取设备的信息
     *
     * @param cb
     */
    public void getInfo(PiCallback<Info> cb) {
        // Nothing is computed when there is no callback. Brand, model, bitness, system version and
        // pixel ratio are read once; screen, locale, safe area, CPU, memory and notification state
        // are refreshed on every call.
        if (cb != null) {
            Context context = AppUtil.getApp();
            Resources resources = context.getResources();

            // Build constants and display density do not change while the process runs, so they
            // are filled only when the cache is created.
            if (info == null) {
                info = new Info();
                info.brand = Build.BRAND;
                info.model = Build.MODEL;
                info.systemBit = AppUtil.is64Bit() ? 64 : 32;
                info.system = "Android " + Build.VERSION.RELEASE;
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                info.pixelRatio = displayMetrics.density;
            }

            // Index 0 is the width and index 1 the height, as the assignments below use them.
            int[] ints = ScreenUtils.getScreenWidthAndHeight();
            info.screenWidth = ints[0];
            info.screenHeight = ints[1];
            info.statusBarHeight = ScreenUtils.getStatusBarHeight();
            Locale locale;
            final int version = Build.VERSION.SDK_INT;
            Configuration configuration = resources.getConfiguration();
            // From Android N the configuration holds a locale list, and the first entry is taken;
            // older versions expose a single locale field.
            if (version >= Build.VERSION_CODES.N) {
                locale = configuration.getLocales().get(0);
            } else {
                locale = configuration.locale;
            }
            // Joins language and country with an underscore, for example "zh" and "CN" give
            // "zh_CN"; an empty country gives "zh_".
            info.language = locale.getLanguage() + "_" + locale.getCountry();

            // The array holds left, top, right and bottom insets; left and top are used as edges
            // directly, right and bottom are subtracted from the screen size.
            int[] safeAreaRect = ScreenUtils.getSafeArea();
            info.safearea_left = safeAreaRect[0];
            info.safearea_top = safeAreaRect[1];
            // Example: screen 1080x2340 with insets {0, 90, 0, 60} gives right 1080, bottom 2280,
            // width 1080 - 0 = 1080 and height 2280 - 90 = 2190.
            info.safearea_right = info.screenWidth - safeAreaRect[2];
            info.safearea_bottom = info.screenHeight - safeAreaRect[3];
            info.safearea_width = info.safearea_right - info.safearea_left;
            info.safearea_height = info.safearea_bottom - info.safearea_top;

            // These three flags are always reported as false; no permission check is made for them
            // here.
            info.cameraAuthorized = false;
            info.locationAuthorized = false;
            info.microphoneAuthorized = false;
            try {
                // Scans every line of /proc/cpuinfo; if several "Hardware" lines exist the last
                // one wins, and if none exist cpu keeps its previous value, which is null on the
                // first call.
                FileReader fr = new FileReader("/proc/cpuinfo");
                BufferedReader br = new BufferedReader(fr);
                String text;
                String type;
                while ((text = br.readLine()) != null) {
                    if (TextUtils.isEmpty(text))
                        continue;
                    // Splits at the first colon followed by whitespace into at most two parts, so
                    // "Hardware : Foo" yields a key and the rest of the line as value.
                    String[] array = text.split(":\\s+", 2);
                    type = array[0];
                    // The key is trimmed because cpuinfo pads keys with tabs before the colon.
                    if (TextUtils.equals(type.trim(), "Hardware")) {
                        type = array[1];
                        info.cpu = type;
                        LogUtils.d("cpu type==", type);
                    }
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // From Jelly Bean, ActivityManager reports total RAM in bytes; older versions fall
            // back to parsing /proc/meminfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                if (am != null) {
                    am.getMemoryInfo(outInfo);
                    long totalMemorySize = outInfo.totalMem;
                    // Stored as a decimal string of bytes, the same unit the fallback branch
                    // produces.
                    info.memory = String.valueOf(totalMemorySize);
                    LogUtils.d("内存------", String.valueOf(totalMemorySize));
                }
            } else {

                // Reads only the first line of /proc/meminfo and keeps the last run of digits in
                // it; any failure is swallowed and memory keeps its previous value.
                try {
                    String str = "";
                    FileReader localFileReader = new FileReader("/proc/meminfo");
                    BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8 * 1024);
                    String line = localBufferedReader.readLine();
                    Pattern p = Pattern.compile("(\\d+)");
                    Matcher m = p.matcher(line);
                    while (m.find()) {
                        str = m.group(1);
                    }
                    Long str_mem = Long.valueOf(str);
                    // The meminfo value is in kB; for example "MemTotal: 2048000 kB" becomes
                    // 2048000 * 1024 = 2097152000 bytes.
                    str_mem *= 1024;
                    info.memory = String.valueOf(str_mem);
                    LogUtils.d("内存------++++++", info.memory);

                } catch (Throwable e) {

                    e.printStackTrace();
                }
            }
            // A failure while asking for notification state is reported as notifications disabled
            // rather than failing the call.
            try {
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                info.notificationAuthorized = managerCompat.areNotificationsEnabled();
            } catch (Exception e) {
                info.notificationAuthorized = false;
                e.printStackTrace();
            }

            // Bluetooth and Wi-Fi are always reported as off, and locationEnabled is never set, so
            // it stays false.
            info.bluetoothEnabled = false;
            info.wifiEnabled = false;
            // Delivers the cached Info object itself, so a caller that keeps it will see values
            // change on the next getInfo call.
            cb.on(new PiResult<>(0, info));
            LogUtils.d("info-==", info);
            PiLog.piInfo("[\"{\\\"step\\\":1070,\\\"stepname\\\":\\\"android-info\\\"}\"]");
        }
    }

    /**
     * 获取DeviceID
     *
     * @param cb
     */
    public void getDeviceID(PiCallback<String> cb) {
        // Result data is the value from getAndroidID, possibly an empty string, always with code
        // 0.
        if (cb != null) {
            String android_id = getAndroidID();
            cb.on(new PiResult<>(0, null, android_id));
            LogUtils.d("设备id==", android_id);

        }
    }

    /**
     * Returns the secure ANDROID_ID, or an empty string when the setting is null or equals one
     * fixed value that is treated as unusable.
     */
    public String getAndroidID() {
        String android_id = Settings.Secure.getString(AppUtil.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(android_id)) {
            return "";
        }
        return android_id == null ? "" : android_id;
    }

    /**
     * Static so it can run without an App instance; it depends only on the application context.
     */
    public static void restartApp() {
        LogUtils.d("重启");
        final Context context = AppUtil.getApp();
        Intent rebootIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // removes the existing task so the app starts from its launcher entry.
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(rebootIntent);
        // The launch request is sent before the process is killed; the new activity then starts in
        // a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * From Jelly Bean it checks READ_EXTERNAL_STORAGE, below that WRITE_EXTERNAL_STORAGE; either
     * way true only means that one permission is granted.
     */
    private boolean hasRequiredPermissions() {
        Context context = AppUtil.getApp();
        int readStorageState;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LogUtils.d("1111111111");
            readStorageState = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            return readStorageState == PackageManager.PERMISSION_GRANTED;

        } else {
            LogUtils.d("2222222222");
            readStorageState = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return readStorageState == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 跳转到应用商店
     */
    public void openAppstore() {
        LogUtils.d("uuuuuuuu");
        Activity mCurrentActivity = AppUtil.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + AppUtil.getApp().getPackageName()));
        mCurrentActivity.startActivity(intent);
    }

    /**
     * 跳转到浏览器
     */
    public void webOpen(String url) {
        // Any URL string is parsed and handed to whatever activity handles ACTION_VIEW for it.
        Activity mCurrentActivity = AppUtil.getCurrentActivity();
        Uri uri = Uri.parse(url);
        mCurrentActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * 文本分享
     */
    public void shareText(String url) {
        Activity mCurrentActivity = AppUtil.getCurrentActivity();
        // Wraps a plain-text ACTION_SEND in a chooser with no title so the user picks the
        // receiving app.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        mCurrentActivity.startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * 多图片分享
     */
    public void shareImage(ArrayList<Uri> imageUris) {
        Activity mCurrentActivity = AppUtil.getCurrentActivity();
        // Sends all URIs as the EXTRA_STREAM list with a wildcard image type through a chooser.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/*");
        mCurrentActivity.startActivity(Intent.createChooser(shareIntent, "Share images to.."));
    }

    /**
     * 单图片分享
     */
    public void share(String imagePath) {
        // The path is parsed as a URI and set as the intent data, together with fixed text and
        // title extras.
        Uri uri = Uri.parse(imagePath);
        Activity mCurrentActivity = AppUtil.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Hello!");
        intent.putExtra(Intent.EXTRA_TITLE, "Send message");
        intent.setData(uri);
        // Lets the receiving app read the URI; setFlags replaces any flags already present.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mCurrentActivity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * 隐私协议开关把协议通知给Native
     * @param cb
     */
    public void PrivacyAgreement(PiCallback<String> cb, boolean isAccept) {
        // Only an accepting call with a callback does anything; a false value or a missing
        // callback returns without a result.
        if (cb != null) {
            LogUtils.d("PrivacyAgreement isAccepted::", isAccept);
            if (isAccept) {
                // Runs the SDK initialisation and install report before the acceptance is saved
                // and reported.
                firrstOpen();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, so the flag is on disk before the callback fires.
                prefs.edit().putBoolean("isAccept", true).commit();
                cb.on(new PiResult<>(0, null, "result"));

            }
        }
    }

    /**
     * 获取oaid
     * @param cb
     */
    public void getOAID(PiCallback<String> cb ) {
        // The result arrives asynchronously through DeviceID's getter callbacks, or immediately
        // with code 2 when the device is not supported.
        if (cb != null) {

            final Context context = AppUtil.getApp();
            final boolean supportOAID = DeviceID.supportedOAID(context);

            if (supportOAID) {
                DeviceID.getOAID(context, new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String oaid) {
                        LogUtils.d("OAID = ", oaid );
                        cb.on(new PiResult<>(0, null, oaid));
                    }

                    @Override
                    public void onOAIDGetError(Throwable error) {
                        LogUtils.d("get_OAID_error = ", error );
                        // On error the message is empty and the exception text is put in the data
                        // field.
                        cb.on(new PiResult<>(2, null, error.toString()));
                    }
                });

        } else {
            LogUtils.d("不支持获取oaid");
                cb.on(new PiResult<>(2, null, "获取失败"));
        }


        }
    }

    /**
     * Loads the plugin SDK list from assets, initialises each known plugin by reflection, then
     * sends an install report once unless the channel opts out. PrivacyAgreement calls it after
     * acceptance.
     */
    public void firrstOpen() {
        String sdkConfig = AssetsUtils.getStringContent("sdk_config.json");
        SdkPlatformListBean platformInfo = JsonUtils.jsonToObj(sdkConfig,
                new TypeToken<SdkPlatformListBean>() {
                });

        // 注意：在使用 platformInfo 之前需要判空
        SdkPlatform.setSdkPlatformListBean(platformInfo);

        // Collects only the plugin names; an empty list simply runs no initialisers.
        JSONArray sdklist = new JSONArray();
        if (platformInfo != null) {
            // Each name is compared with three fixed names; each match loads a plugin class,
            // creates it with its no-argument constructor and calls its no-argument init method.
            for (SdkPlatformListBean.SdkPlatformBean item : platformInfo.list) {
                sdklist.put(item.name);
            }
            LogUtils.d("读取三方SDK模块::", sdklist);
            for (int i = 0; i < sdklist.length(); i++) {
                try {
                    if (sdklist.getString(i).equals("juliang")) {
                        LogUtils.d("需要初始化巨量");
                        try {
                            // If the plugin is not packaged, Class.forName throws and the error is
                            // logged, so the other plugins still initialise.
                            Class<?> juliangClass = Class.forName("com.pi.plugin_ad_juliang.SpecialCall");
                            Object juliangObj = juliangClass.newInstance();
                            Method method = juliangClass.getMethod("initJuLiang");
                            method.invoke(juliangObj);
                        } catch (Exception e) {
                            LogUtils.e("反射调用初始化出错::",e);
                        }
                    } else if (sdklist.getString(i).equals("ks_ad")) {
                        LogUtils.d("ks need init");
                        try {
                            Class<?> ksClass = Class.forName("com.pi.plugin_ks.SdkInstance");
                            Object ksObj = ksClass.newInstance();
                            Method method = ksClass.getMethod("init");
                            method.invoke(ksObj);
                        } catch (Exception e) {
                            LogUtils.e("反射调用初始化出错::",e);
                        }
                    } else if (sdklist.getString(i).equals("txgdt")) {
                        LogUtils.d("txgdt need init");
                        try {
                            Class<?> txgdtClass = Class.forName("com.pi.plugin_txgdt.SpecialCall");
                            Object txgdtObj = txgdtClass.newInstance();
                            Method method = txgdtClass.getMethod("initTxGdt");
                            method.invoke(txgdtObj);
                        } catch (Exception e) {
                            LogUtils.e("反射调用初始化出错::",e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.w("Plugins config was not read.");
        }

        // The channel comes from the runtime config and may be null; Objects.equals handles that
        // without throwing.
        String channel = AppUtil.getConfig("channel");
        final String finalChannel = channel;
        // For this one channel value the install report below is skipped entirely.
        if (Objects.equals(channel, "taptap")) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentVersion = 1;
        // VERSION is 0 until a report succeeds and is then stored as 1, so with currentVersion
        // fixed at 1 the report is attempted on each call until one request succeeds.
        int lastVersion = prefs.getInt("VERSION", 0);
        LogUtils.d("currentVersion == " + currentVersion + " lastVersion == " + lastVersion);
        // This step log is emitted on every call that passes the channel check, whether or not a
        // report is sent.
        PiLog.piInfo("[\"{\\\"step\\\":1020,\\\"stepname\\\":\\\"android-FirstStart\\\"}\"]");

        // A missing ad_post_url config turns the report off.
        final String ad_post_url = AppUtil.getConfig("ad_post_url");
        if (currentVersion > lastVersion) {
            if (ad_post_url != null) {
                LogUtils.d("http 请求");
                final String[] postOaid = new String[1];
                IGetter post_OAID_callback = new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String post_OAID) {
                        postOaid[0] = post_OAID;
                        try {
                            String url;
                            // Appends the OAID and channel as query parameters: a URL without "?"
                            // gets "?OAID=<oaid>&channel=<channel>", one that already has a query
                            // gets "&OAID=..." instead.
                            if (ad_post_url.contains("?")) {
                                url = ad_post_url + "&OAID=" + post_OAID + "&channel=" + finalChannel;
                            } else {
                                url = ad_post_url + "?OAID=" + post_OAID + "&channel=" + finalChannel;
                            }
                            OkHttpUtils.getInstance().getForString(url, new OkHttpUtils.HttpCallback() {
                                @Override
                                public void onSuccess(String s) {
                                    // Only a successful response marks the report as done; a
                                    // failure leaves VERSION at 0 so a later call retries.
                                    prefs.edit().putInt("VERSION", 1).commit();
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

                    @Override
                    public void onOAIDGetError(Throwable error) {
                        LogUtils.d("get OAID error=", error);

                    }
                };
                // The request is only built after the OAID arrives asynchronously; an OAID error
                // just logs and sends nothing.
                DeviceID.getOAID(context, post_OAID_callback);
            }
        }
    }

    /**
     * Builds a UUID whose high half is the hash of a 17-character string and whose low half is the
     * hash of the serial, or of the literal "serial" when reading the field fails.
     */
    private String getUniquePsuedoID() {
        // "35" followed by seven digits, each the length of a Build field modulo 10; for example a
        // BOARD value of length 12 contributes 2.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial = null;
        try {
            // Reads Build.SERIAL through reflection and returns at once on success; any exception
            // falls through to the fallback.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    //获取cpu温度
    public void getTemperature(PiCallback<String> cb) {
        // Reads the first line of thermal zone 0; only an IOException is reported as code 2 with
        // the exception text as data.
        try {
            FileReader fr = new FileReader("/sys/class/thermal/thermal_zone0/temp");
            BufferedReader br = new BufferedReader(fr);
            String str = br.readLine();
            br.close();
            // The file holds thousandths of a degree, so for example "42000" becomes "42.0".
            str = Float.toString(Float.parseFloat(str) / 1000);
            cb.on(new PiResult<>(0, null, str));
            LogUtils.d("温度：：：", str);
        } catch (IOException e) {
            cb.on(new PiResult<>(2, null, e.toString()));
            LogUtils.d("error", e);
        }
    }


    /**
     * 获取包名
     */
    public void getPackageName(PiCallback<String> cb) {
        if (cb != null) {
            Context context = AppUtil.getApp();
            cb.on(new PiResult<>(0, null, context.getPackageName()));
        }
    }

    /**
     * 获取渠道名
     */
    public void getFlavorName(PiCallback<String> cb) {
        // flavorName is always empty here, so the result always comes from the "channel" config,
        // with "Default" returned when that is empty.
        String flavorName = "";  // 渠道名
        if (TextUtils.isEmpty(flavorName)) {
            String channel = AppUtil.getConfig("channel");
            if (TextUtils.isEmpty(channel)){
                cb.on(new PiResult<>(0, null, "Default"));
            } else {
                cb.on(new PiResult<>(0, null, channel));
            }
        } else {
            cb.on(new PiResult<>(0, null, ""));
        }
    }

    /**
     * 获取渠道信息
     */
    public void getChannelInfo(PiCallback<String> cb) {
        // Always succeeds with an empty string.
        cb.on(new PiResult<>(0, null, ""));
    }

    /**
     * 设置快游戏渠道
     */
    public static void setChannelQuick(String channelQuick) {
        // Sets the static value shared by every App instance, which getChannelQuick reports later.
        QuickChannel = channelQuick;
        LogUtils.d("QuickChannel==", QuickChannel);
    }

    /**
     * 获取快游戏渠道
     */
    public void getChannelQuick(PiCallback<String> cb) {
        // Succeeds only when a non-empty channel has been set through setChannelQuick.
        if (QuickChannel != null && !QuickChannel.equals("")) {
            cb.on(new PiResult<>(0, null, QuickChannel));
        } else {
            // Failure carries the four-letter text "null" as data, not a null reference.
            cb.on(new PiResult<>(2, "无法获取到渠道信息", "null"));
        }
    }

    /**
     * 获取配置信息
     */
    public void getRunconfigValue(PiCallback<String> cb, String params) {
        if (cb != null) {
            String config = AppUtil.getConfig(params);
            // A missing key is reported as an empty string with code 0, so callers cannot tell it
            // apart from a key set to "".
            if (config == null) {
                config = "";
            }
            cb.on(new PiResult<>(0, null, config));
        }
    }

    /**
     * 获取API版本
     */
    public void getApiVersion(PiCallback<String> cb) {
        if (cb != null) {
            // Unlike getRunconfigValue, a missing "android_code_version" is passed on as null
            // data.
            String config = AppUtil.getConfig("android_code_version");
            cb.on(new PiResult<>(0, null, config));
        }
    }

    /**
     * 获取应用版本名
     */
    public void getVersionName(PiCallback<String> cb) {
        if (cb != null) {
            final Context context = AppUtil.getApp();
            PackageManager manager = context.getPackageManager();
            try {
                // Flags 0 asks only for basic package info, which includes the version name; a
                // missing package gives code -99.
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                cb.on(new PiResult<>(0, null, info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                cb.on(new PiResult<>(-99,
                        "获取版本名时,捕获到PackageManager.NameNotFoundException", null));
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取应用版本号
     */
    public void getVersionCode(PiCallback<Integer> cb) {
        if (cb != null) {
            final Context context = AppUtil.getApp();
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // Reports the integer versionCode with the same -99 failure path as
                // getVersionName.
                cb.on(new PiResult<>(0, null, info.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                cb.on(new PiResult<>(-99,
                        "获取版本号时,捕获到PackageManager.NameNotFoundException", null));
                e.printStackTrace();

            }
        }
    }

    /**
     * 获取接口签名
     */
    public void getMethodSign(PiCallback<String> cb) {
        if (cb != null) {
            // Passes this app's package name as the only entry to CodeUtils and returns its JSON
            // text as is.
            String methodByclass = CodeUtils.getJsonByClassAndMethod(new String[]{context.getPackageName()}, null);
            cb.on(new PiResult<>(0, null, methodByclass));
        }
    }

    /**
     * Runs on the host's UI thread and calls the host activity's hideFullScreenPopupWindow by
     * reflection; any failure is only logged.
     */
    public void hideFullScreenPopupWindow() {
        final Activity act = mApiContext.getActivity();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> appActClass = Class.forName("com.pi.pi_app.AppActivity");
                    Method hideFullScreenPopupWindowMethod = appActClass.getMethod("hideFullScreenPopupWindow");
                    hideFullScreenPopupWindowMethod.invoke(act);
                } catch (Exception e) {
                    LogUtils.e("Failed to call hideFullScreenPopupWindow() of "
                            + "NativeActivity: " + e.getClass());
                    e.printStackTrace();
                }
            }
        });
    }

    public void getProcessId(PiCallback<Long> callback) {
        // Delivers AppUtil.getInitTime() as the result data.
        callback.on(new PiResult<>(0, null, AppUtil.getInitTime()));
    }

    /**
     * data must be a JSON object with a "url" string; bad JSON or a missing activity class reports
     * code 2 with the exception message.
     */
    public void openWebView(PiCallback<String> callback, String data) {
        try {
            JSONObject jb = new JSONObject(data);
            String loadUrl = jb.getString("url");
            // The current time in milliseconds serves as the activity tag, stored in the
            // "activityTag" extra and returned to the caller.
            String tag = String.valueOf(System.currentTimeMillis());
            final Activity act = mApiContext.getActivity();
            final Intent intent = new Intent(act, Class.forName("com.pi.game.OpenWebActivity"));
            // These extras configure the started web activity: a user-agent marker, the URL, and a
            // flag named finishOnlyPage.
            intent.putExtra("webViewAgent" ," PI_ANDROID PI_WEBVIEW ");
            intent.putExtra("loadUrl", loadUrl);
            intent.putExtra("finishOnlyPage", true);
            intent.putExtra("activityTag", tag);
            // The activity is started and the tag delivered on the UI thread, so the callback
            // fires only after startActivity has been called.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.overridePendingTransition(0, 0);
                    act.startActivity(intent);
                    callback.on(new PiResult<>(0, null, tag));
                }
            });
        } catch (JSONException | ClassNotFoundException e) {
            callback.on(new PiResult<>(2, e.getMessage(), null));
            e.printStackTrace();
        }
    }

    /**
     * Passes data as the tag to the static BaseGameActivity.finishActivityByTag on the UI thread;
     * failures report code 2 with the exception message.
     */
    public void closeWebView(final PiCallback<Object> cb, final String data) {
        final Activity act = mApiContext.getActivity();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> baseGameClass = Class.forName("com.pi.game.BaseGameActivity");
                    Method finishOtherActivityMethod = baseGameClass.getMethod("finishActivityByTag", String.class);
                    // A null receiver is used because the reflected method is invoked as static.
                    finishOtherActivityMethod.invoke(null, data);
                    // Success is signalled with a null result instead of a PiResult.
                    cb.on(null);
                } catch (Exception e) {
                    cb.on(new PiResult<>(2, e.getMessage(), null));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The external filter tests substrings of the full path, not file names. Under the external
     * data directory, any path containing "so" or "sys" is kept, which includes names such as
     * "resources". Under the internal directory, only entries whose names lack "data" are deleted.
     */
    public void clearCache(PiCallback<Object> cb) {
        LogUtils.d("开始清缓存");
        // Returning true marks a file for deletion; the substring test runs on the whole path
        // string.
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(java.io.File file) {
                if (file.getPath().contains("so")) {
                    return false;
                } else {
                    if (file.getPath().contains("sys")) {
                        return false;
                    }
                }
                return true;
            }
        };
        LogUtils.d("path==", PathUtils.getExternalAppDataPath());
        // Only this deletion's outcome decides whether the callback reports success.
        boolean successData = FileUtils.deleteFilesInDirWithFilter(
                PathUtils.getExternalAppDataPath() + "/data", fileFilter);


        // Keeps every internal entry whose name contains "data" and deletes all others.
        FileFilter internalFileFilter = new FileFilter() {
            @Override
            public boolean accept(java.io.File file) {
                if (!file.getName().contains("data")) {
                    return true;
                }
                return false;
            }
        };

        LogUtils.d("path222==", PathUtils.getInternalAppDataPath());
        FileUtils.deleteFilesInDirWithFilter(
                PathUtils.getInternalAppDataPath(), internalFileFilter);

        // Resets the stored sandbox version after deletion, to the configured value or "0.0.0"
        // when that is empty.
        final String config = AppUtil.getConfig("key1949");
        SPUtils.setParam(BOX_VERSION,TextUtils.isEmpty(config)?"0.0.0":config);

        // Code 0 on success, otherwise code 2 with a fixed message.
        if (successData) {
            cb.on(new PiResult<>(0, null, null));
        } else {
            cb.on(new PiResult<>(2, "clearCache fail!!!", null));
        }
    }

}
