/*
 * Hosts the game page in a web view. onCreate reads the first URL, user agent, exit mode and tag
 * from the launching intent, falling back to config for the URL, registers the activity by tag,
 * and then hands over to the web view base class. Optional plugins are found by reflection at
 * startup, and the flags they set decide whether later lifecycle, result, permission and intent
 * events are forwarded to them. Page progress drives a progress bar until a successful load
 * reveals the web view, and a failed load offers retry or exit.
 */
package com.pi.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pi.jsvm.IApiContext;
import com.pi.util.AppUtil;
import com.pi.util.DialogUtils;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.ScreenUtils;
import com.pi.webview.R;
import com.pi.webview.WebViewActivity;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public class BaseGameActivity extends WebViewActivity {

    /**
     * Intent extra keys read in onCreate. OpenWebActivity uses the tag key as well.
     */
    public static final String EXTRA_LOAD_URL = "loadUrl";
    public static final String EXTRA_FINISH_ONLY_PAGE = "finishOnlyPage";
    public static final String EXTRA_ACTIVITY_TAG = "activityTag";
    public static final String EXTRA_WEB_VIEW_AGENT = "webViewAgent";

    /**
     * Last values seen by onActivityResult, kept in static fields so code without a reference to
     * this activity can read them. Each result overwrites them, and they are shared across
     * instances.
     */
    public static int RequestCode;
    public static int ResultCode;
    public static Intent Data;

    /**
     * Tag-to-activity registry shared by this class and OpenWebActivity. Soft references let an
     * entry's activity be collected, in which case finishActivityByTag finds it null.
     */
    static final HashMap<String, SoftReference<Activity>> mActivityMap = new HashMap<>();
    /**
     * Set in onCreate when the matching plugin initialises. Each flag gates the reflective
     * forwarding of later callbacks.
     */
    private boolean mHasCxx;
    private boolean mHasJrttLog;
    private String mOrientation;
    private String mTheme;
    private FrameLayout mFlWebView;
    private ProgressBar mPbProgress;
    private String mFirstUrl;
    /**
     * When true, exiting finishes only this activity. When false, the exit paths call
     * AppUtil.exitApp.
     */
    private boolean mFinishOnlyPage;
    private String mActivityTag;
    /**
     * Non-null while an exit dialog is showing, so repeated back presses do not open a second one.
     */
    private AlertDialog mExitDialog;
    private long firstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.i("====================>>Application progress: Game activity init<<====================");
        // Everything the web view hooks return is assigned before super.onCreate is called.
        setContentView(R.layout.activity_base_game);
        mOrientation = AppUtil.getConfig("orientation");
        mTheme = AppUtil.getConfig("theme");
        mFlWebView = findViewById(R.id.fl_web_view);
        mPbProgress = findViewById(R.id.pb_progress);
        Intent intent = getIntent();

        // webview agent
        String webViewAgent = intent.getStringExtra(EXTRA_WEB_VIEW_AGENT);
        if (!TextUtils.isEmpty(webViewAgent)) {
            // uAgent is a base-class field. A missing or empty extra keeps its existing value.
            uAgent = webViewAgent;
        }

        // webview load url(first url)
        String loadUrl = intent.getStringExtra(EXTRA_LOAD_URL);
        if (!TextUtils.isEmpty(loadUrl)) {
            mFirstUrl = loadUrl;
        } else {
            mFirstUrl = AppUtil.getConfig("first_url");
        }

        // "finishOnlyPage"
        mFinishOnlyPage = intent.getBooleanExtra(EXTRA_FINISH_ONLY_PAGE, false);

        // activity tag
        mActivityTag = intent.getStringExtra(EXTRA_ACTIVITY_TAG);
        if (!TextUtils.isEmpty(mActivityTag)) {
            // Registering here lets finishActivityByTag close this screen later, and onDestroy
            // removes the same tag. A duplicate tag replaces the earlier entry.
            mActivityMap.put(mActivityTag, new SoftReference<Activity>(BaseGameActivity.this));
        }
        super.onCreate(savedInstanceState);

        // init cxx sdk
        try {
            // Reflection keeps the plugin optional. If the class or any method is absent, the
            // exception path records the plugin as missing instead of failing startup.
            Class<?> aClass = Class.forName("com.pi.plugin_ad_cxx.SdkInstance");
            Object instance = aClass.getMethod("getInstance").invoke(null);
            aClass.getMethod("setActivity", Activity.class).invoke(instance, BaseGameActivity.this);
            aClass.getMethod("getSDKInstance").invoke(instance);
            // Set only after all three calls succeed, so a partial initialisation still counts as
            // absent.
            mHasCxx = true;
        } catch (Exception e) {
            mHasCxx = false;
            LogUtils.d("[cxx] sdk not init: " + e.getMessage());
            e.printStackTrace();
        }

        // init jrtt log sdk
        try {
            Class<?> aClass = Class.forName("com.pi.plugin_jrtt_log.SdkInstance");
            Object instance = aClass.getMethod("getInstance").invoke(null);
            aClass.getMethod("setActivity", Activity.class).invoke(instance, BaseGameActivity.this);
            aClass.getMethod("getSDKInstance").invoke(instance);
            mHasJrttLog = true;
        } catch (Exception e) {
            mHasJrttLog = false;
            LogUtils.d("[jrtt] sdk not init:" + e.getMessage());
            e.printStackTrace();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // for set orientation and theme
        initOrientationAndTheme(mOrientation, mTheme);

        // resume jrtt sdk
        if (mHasJrttLog) {
            try {
                // Failures here are only printed. The flag stays set, so the call is tried again
                // on every resume.
                Class.forName("com.bytedance.applog.AppLog").getMethod("onResume", Context.class)
                        .invoke(null, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause jrtt sdk
        if (mHasJrttLog) {
            try {
                Class.forName("com.bytedance.applog.AppLog").getMethod("onPause", Context.class)
                        .invoke(null, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected ViewGroup onWebViewAttach() {
        // Container the base class attaches its web view to. showWebView makes it visible.
        return mFlWebView;
    }

    @Override
    protected String onWebViewLoadFirstUrl() {
        return mFirstUrl;
    }

    @Override
    protected void onWebViewDownloadX5(int progress) {
        // The same progress bar shows both engine download progress and page load progress.
        mPbProgress.setProgress(progress);
    }

    @Override
    protected void onProgressChanged(int progress) {
        LogUtils.v("url loading progress: " + progress);
        mPbProgress.setProgress(progress);
    }

    @Override
    protected void onPageFinish(boolean success, String description) {
        LogUtils.d("Is the web page loading successful: " + success);
        if (success) {
            LogUtils.i("====================>>Application progress: Game start<<====================");
            showWebView();
        } else {
            // On failure the dialog offers retry, which shows the progress bar again and reloads.
            // It also offers exit, which follows the same finish-or-exit rule as the back button.
            DialogUtils.createAlertDialog(getString(R.string.s05_tips), getString(R.string.s09_server_connection_failed) + description,
                    true, getString(R.string.s01_exit), null, getString(R.string.s10_retry), null,
                    new DialogUtils.DialogClickListener() {
                        @Override
                        public void onClick(View v, boolean confirm) {
                            if (confirm) {
                                mPbProgress.setVisibility(View.VISIBLE);
                                loadUrl();
                            } else {
                                if (mFinishOnlyPage) {
                                    finish();
                                } else {
                                    AppUtil.exitApp();
                                }
                            }
                        }
                    });
            // A failed load is also reported as a problem to the AutoTest API, if that class is
            // present.
            postAutoTestProblem("网页加载失败", "", "致命", 0);
        }
    }

    private void showWebView() {
        mPbProgress.setVisibility(View.GONE);
        mFlWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Reaches the AutoTest API by reflection so this class does not depend on it. The callback
     * ignores the result and the stub context returns no activity, so apiAction must work without
     * one. Any failure, including a missing class, is printed and ignored.
     */
    protected void postAutoTestProblem(String title, String desc, String category, int status) {
        try {
            Class clazz = Class.forName("com.pi.api.platform.AutoTest");
            if (clazz == null) return;
            Method method = clazz.getMethod("apiAction", new Class[]{PiCallback.class, String.class, String.class, String.class, String.class, String.class, int.class});
            if (method == null) return;
            PiCallback cb = new PiCallback() {
                @Override
                public void on(PiResult piResult) {

                }
            };

            IApiContext apiContext = new IApiContext() {
                @Override
                public Activity getActivity() {
                    return null;
                }
            };
            Object testObject = clazz.getConstructor(new Class[]{IApiContext.class}).newInstance(apiContext);
            method.invoke(testObject, cb, "testweiyan", "problem", title, desc, category, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.d("BaseGameActivity: onBackPressed()");
        // Back presses are consumed here. Leaving happens only through the dialog's confirm
        // button.
        if (mExitDialog == null) {
            mExitDialog = DialogUtils.createAlertDialog2(
                    getString(R.string.s01_exit), getString(R.string.s02_exit_content),
                    new DialogUtils.DialogClickListener() {
                        @Override
                        public void onClick(View v, boolean confirm) {
                            // Cleared on either button so the next back press can build a new
                            // dialog.
                            mExitDialog = null;
                            if (confirm) {
                                if (mFinishOnlyPage) {
                                    // In page-only mode, the default back handling runs before
                                    // finish.
                                    BaseGameActivity.super.onBackPressed();
                                    finish();
                                } else {
                                    AppUtil.exitApp();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Orientation names map to ScreenUtils calls: landscape_left passes 2, landscape_right passes
     * 1 and plain landscape passes 0. A null or unknown name leaves the orientation unchanged.
     */
    private void initOrientationAndTheme(String orientation, String theme) {
        if (orientation != null) {
            switch (orientation) {
                case "portrait": {
                    //切换竖屏
                    ScreenUtils.setOrientationPortrait(this);
                    break;
                }
                case "landscape_left": {
                    //切换横屏向左
                    ScreenUtils.setOrientationLandscape(this, 2);
                    break;
                }
                case "landscape_right": {
                    //切换横屏向右
                    ScreenUtils.setOrientationLandscape(this, 1);
                    break;
                }
                case "landscape": {
                    //切换横屏自适应
                    ScreenUtils.setOrientationLandscape(this, 0);
                    break;
                }
                default:
                    break;
            }
        }
        // Each known theme returns right after being applied, so the full-screen call below runs
        // only when none matched.
        if (theme != null) {
            switch (theme) {
                case "fullscreen": {
                    //切换全屏
                    ScreenUtils.setFullScreen(this);
                    return;
                }
                case "immersive": {
                    //切换沉浸式
                    ScreenUtils.setImmersive(this, true);
                    return;
                }
                case "immersive_navigation": {
                    //切换沉浸式导航
                    ScreenUtils.setImmersive(this, false);
                    return;
                }
                default:
                    break;
            }
        }
        // Full screen is the default, reached for example when the theme is null or "dark".
        ScreenUtils.setFullScreen(this);
    }

    //目前是支持cxx下的生命周期
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mHasCxx) {
            try {
                // AllInSDKClient receives each forwarded callback along with this activity. Errors
                // are only printed, and the activity's own handling has already run in super.
                Class.forName("com.kwai.opensdk.allin.client.AllInSDKClient")
                        .getMethod("onRestart", Activity.class)
                        .invoke(null, BaseGameActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stored before any forwarding, so the static fields hold this result even if a plugin
        // call throws.
        RequestCode = requestCode;
        ResultCode = resultCode;
        Data = data;
        if (mHasCxx) {
            try {
                Class.forName("com.kwai.opensdk.allin.client.AllInSDKClient")
                        .getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class)
                        .invoke(null, BaseGameActivity.this, requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Facebook
        try {
            // Runs for every result regardless of the plugin flags. A missing SharePlugin class
            // only logs an error.
            Object o = Class.forName("com.pi.plugin_facebook.SharePlugin").newInstance();
            Class.forName("com.pi.plugin_facebook.SharePlugin").getMethod("Callback").invoke(o);
        } catch (Exception e) {
            LogUtils.e("err_facebook:", e);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHasCxx) {
            try {
                Class.forName("com.kwai.opensdk.allin.client.AllInSDKClient")
                        .getMethod("onConfigurationChanged", Activity.class, Configuration.class)
                        .invoke(null, BaseGameActivity.this, newConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mHasCxx) {
            try {
                Class.forName("com.kwai.opensdk.allin.client.AllInSDKClient")
                        .getMethod("onRequestPermissionsResult", Activity.class, int.class, String[].class, int[].class)
                        .invoke(null, BaseGameActivity.this, requestCode, permissions, grantResults);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mHasCxx) {
            try {
                Class.forName("com.kwai.opensdk.allin.client.AllInSDKClient")
                        .getMethod("onNewIntent", Activity.class, Intent.class)
                        .invoke(null, BaseGameActivity.this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this tag before the base teardown. If another activity has since registered the
        // same tag, that entry is removed instead.
        if (!TextUtils.isEmpty(mActivityTag)) {
            mActivityMap.remove(mActivityTag);
        }
        super.onDestroy();
    }

    /**
     * Finishes the activity registered under the tag and drops its entry. A tag with no entry, or
     * with a collected activity, only logs an error, and in the collected case the stale entry
     * stays in the map.
     */
    public static void finishActivityByTag(String tag) {
        SoftReference<Activity> activitySoftReference = mActivityMap.get(tag);
        if (activitySoftReference != null) {
            Activity activity = activitySoftReference.get();
            if (activity != null) {
                activity.finish();
                mActivityMap.remove(tag);
            } else {
                LogUtils.e("No such Activity");
            }
        } else {
            LogUtils.e("No such Activity SoftReference");
        }
    }

}
