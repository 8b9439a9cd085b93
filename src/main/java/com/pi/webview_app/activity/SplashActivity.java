/*
 * Splash screen that decides whether this launch should run, then shows a splash ad before handing
 * control on through goNextActivity. onCreate drops a redundant launcher instance, records the
 * process-wide splash step in AppUtil.sCurrentStep, and calls loadAndShowAd. That method chains
 * the Ad callbacks load, then onClose, then show. Every failure path and the close path end in
 * goNextActivity. The static helpers pick, from the SdkPlatform list, the first recognised
 * platform name and return that plugin's activity class, or a base class when none matches.
 */
package com.pi.webview_app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pi.api.platform.Ad;
import com.pi.game.BaseGameActivity;
import com.pi.jsvm.IApiContext;
import com.pi.other.PiLog;
import com.pi.other.UpdateUtils;
import com.pi.pi_app.AppActivity;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.BaseActivity;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.webview_app.R;

public class SplashActivity extends BaseActivity {
    /**
     * Always refers to this same instance; goNextActivity passes it to
     * UpdateUtils.startAppCenterSo.
     */
    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.i("====================>>Application progress: SplashActivity init<<====================");
        PiLog.piInfo("[\"{\\\"step\\\":1030,\\\"stepname\\\":\\\"android-SplashActivity-init\\\"}\"]");

        Intent intent = getIntent();
        // A launcher tap while the app's task already exists can create a fresh splash on top of
        // that task; such an instance is not the task root and is started with MAIN/LAUNCHER. It
        // finishes and returns here, before sCurrentStep is touched. Without the early return it
        // would reach the second-splash branch below.
        if (!isTaskRoot()) {
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // sCurrentStep guards against a second splash in the same process. The first creation
        // moves it from 0 to 1, and any later one that did not return to the task above calls
        // AppUtil.exitApp().
        if (AppUtil.sCurrentStep == 0) {
            AppUtil.sCurrentStep = 1;
        } else {
            AppUtil.exitApp();
        }
        loadAndShowAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only on the two listed device models: it builds a light-themed AlertDialog, shows it
     * and dismisses it at once. The dialog never stays on screen, and on every other model the
     * method does nothing.
     */
    private void dontKnowDialog(){
        String model = AppUtil.getModel();
        if ("LYA-AL10".equalsIgnoreCase(model) || "HMA-AL00".equalsIgnoreCase(model)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("Tips for special models");
            Dialog d = builder.create();
            d.show();
            d.dismiss();
        }
    }


    /**
     * Passed as the type argument to load, onClose and show, so all three calls name the same ad
     * slot.
     */
    private final String AD_TYPE = "splash";
    /**
     * Kept in a field so the load callback can register onClose and call show on the same Ad
     * instance that did the loading.
     */
    private Ad mAd;

    /**
     * Every outcome ends in goNextActivity: a close event, success or not; a show result with a
     * non-zero code; a load result with code 2; or an exception while building the Ad or calling
     * load. A successful show does not navigate by itself; the later onClose callback does.
     */
    private void loadAndShowAd() {
        dontKnowDialog();

        try {
            // The Ad only receives this context object, and through it gets this activity as its
            // host.
            mAd = new Ad(new IApiContext() {
                @Override
                public Activity getActivity() {
                    return SplashActivity.this;
                }
            });
            mAd.load(new PiCallback<Object>() {
                @Override
                public void on(PiResult<Object> result) {
                    LogUtils.d("result ==",result);
                    LogUtils.d("result_code==", result.code);
                    // Only code 2 counts as a failed load. Any other code, including non-zero
                    // ones, goes on to onClose and show, so code 0 shows the ad and code 2 skips
                    // straight to the next screen.
                    if (result.code != 2) {
                        LogUtils.d("SplashActivity: AD load success.");
                        // The close listener is registered before show is called, so a close that
                        // fires soon after showing still reaches goNextActivity.
                        mAd.onClose(new PiCallback<String>() {
                            @Override
                            public void on(PiResult<String> result) {
                                if (result.code == 0) {
                                    LogUtils.d("SplashActivity: AD onClose() success: " + result.data);
                                } else {
                                    LogUtils.d("SplashActivity: AD onClose() failed: " + result.msg);
                                }
                                goNextActivity();
                            }
                        }, AD_TYPE);
                        mAd.show(new PiCallback<Object>() {
                            @Override
                            public void on(PiResult<Object> result) {
                                // A null result is handled like success and does not navigate.
                                // Only a non-null result with a non-zero code logs the error and
                                // moves on.
                                if (result != null && result.code != 0) {
                                    String err = "SplashActivity: AD show failed: " + result.msg;
                                    LogUtils.e(err);
                                    PiLog.piError(err);
                                    goNextActivity();
                                } else {
                                    LogUtils.d("SplashActivity: AD show success.");
                                }
                            }
                        }, AD_TYPE);
                    } else {
                        LogUtils.d("SplashActivity: AD load failed: " + result.code + result.msg);
                        goNextActivity();
                    }
                }
            }, AD_TYPE);
        } catch (Exception e) {
            // Catches exceptions thrown by the Ad constructor or by the load call itself, so a
            // broken ad setup still leaves the splash screen.
            LogUtils.d("splashAd error:", e);
            goNextActivity();
        }
    }

    /**
     * Does not finish this activity; moving on from the splash is left to
     * UpdateUtils.startAppCenterSo.
     */
    private void goNextActivity() {
        UpdateUtils.startAppCenterSo(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks the platform list in order and returns the class for the first entry whose name is one
     * of the seven handled names; other names are skipped. For a list of "juliang" then "huawei",
     * it returns HuaWeiGameActivity. If Class.forName throws, or the list or the list bean is
     * null, the exception is caught and BaseGameActivity is returned. Later entries are not tried
     * after such a failure.
     */
    public static Class getWebViewActivityClass() {
        try {
            SdkPlatformListBean sdkPlatformListBean = SdkPlatform.getSdkPlatformListBean();
            // List order sets precedence: with "yc" before "huawei", yc wins even when both
            // plugins are present.
            for (SdkPlatformListBean.SdkPlatformBean sdkPlatformBean : sdkPlatformListBean.list) {
                if (TextUtils.equals(sdkPlatformBean.name, "yc")) {
                    LogUtils.d("SplashActivity will start YcGameActivity.");
                    return Class.forName("com.pi.plugin_yc.YcGameActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "my")) {
                    LogUtils.d("SplashActivity will start MyGameActivity.");
                    return Class.forName("com.pi.plugin_my.MyGameActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "dw")) {
                    LogUtils.d("SplashActivity will start DwGameActivity.");
                    return Class.forName("com.pi.plugin_dw.DwGameActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "way")) {
                    LogUtils.d("SplashActivity will start WayGameActivity.");
                    return Class.forName("com.pi.plugin_way.WayGameActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "quicksdk")) {
                    LogUtils.d("SplashActivity will start QuickGameActivity.");
                    return Class.forName("com.pi.plugin_quicksdk.QuickGameActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "msa")) {
                    LogUtils.d("SplashActivity will start MsaActivity.");
                    return Class.forName("com.pi.plugin_msa.MsaActivity");
                }
                else if (TextUtils.equals(sdkPlatformBean.name, "huawei")) {
                    LogUtils.d("SplashActivity will start HuaWeiGameActivity.");
                    return Class.forName("com.pi.plugin_huawei.HuaWeiGameActivity");
                }

            }
        } catch (Exception e) {
            LogUtils.d("SplashActivity will start OtherGameActivity err: " + e.getMessage());
            e.printStackTrace();
        }
        LogUtils.d("SplashActivity will start BaseGameActivity.");
        return BaseGameActivity.class;
    }

    /**
     * Same lookup for native activities, and it also recognises "muxue", "daqian" and "qianyou". It falls
     * back to AppActivity when nothing matches or anything throws.
     */
    public static Class getNativeActivityClass() {
        try {
            SdkPlatformListBean sdkPlatformListBean = SdkPlatform.getSdkPlatformListBean();
            // With "msa" listed ahead of "qianyou", MsaNativeActivity is returned. If that class
            // fails to load, the catch falls through to AppActivity and "qianyou" is never tried.
            for (SdkPlatformListBean.SdkPlatformBean sdkPlatformBean : sdkPlatformListBean.list) {
                if (TextUtils.equals(sdkPlatformBean.name, "yc")) {
                    LogUtils.d("SplashActivity will start YcNativeActivity.");
                    return Class.forName("com.pi.plugin_yc.YcNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "my")) {
                    LogUtils.d("SplashActivity will start MyNativeActivity.");
                    return Class.forName("com.pi.plugin_my.MyNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "dw")) {
                    LogUtils.d("SplashActivity will start DwNativeActivity.");
                    return Class.forName("com.pi.plugin_dw.DwNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "way")) {
                    LogUtils.d("SplashActivity will start WayNativeActivity.");
                    return Class.forName("com.pi.plugin_way.WayNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "quicksdk")) {
                    LogUtils.d("SplashActivity will start QuickNativeActivity.");
                    return Class.forName("com.pi.plugin_quicksdk.QuickNativeActivity");
                }else if (TextUtils.equals(sdkPlatformBean.name, "huawei")) {
                    LogUtils.d("SplashActivity will start HuaWeiNativeActivity.");
                    return Class.forName("com.pi.plugin_huawei.HuaWeiNativeActivity");
                }else if (TextUtils.equals(sdkPlatformBean.name, "msa")) {
                    LogUtils.d("SplashActivity will start MsaNativeActivity.");
                    return Class.forName("com.pi.plugin_msa.MsaNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "muxue")) {
                    LogUtils.d("SplashActivity will start MuxueNativeActivity.");
                    return Class.forName("com.pi.plugin_muxue.MuxueNativeActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "daqian")) {
                    LogUtils.d("SplashActivity will start DaqianNativeActivity.");
                    return Class.forName("com.pi.plugin_daqian.DaqianActivity");
                } else if (TextUtils.equals(sdkPlatformBean.name, "qianyou")) {
                    LogUtils.d("SplashActivity will start QianyouActivity.");
                    return Class.forName("com.pi.plugin_qianyou.QianyouActivity");
                }
            }
        } catch (Exception e) {
            LogUtils.d("SplashActivity will start OtherGameActivity err: " + e.getMessage());
            e.printStackTrace();
        }
        LogUtils.d("SplashActivity will start AppActivity.");
        return AppActivity.class;
    }

    /**
     * Returns the resource id of the splash drawable.
     */
    public static int getSplashResId() {
        return R.drawable.splash;
    }
}
