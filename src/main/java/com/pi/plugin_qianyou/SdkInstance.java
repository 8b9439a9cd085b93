/*
 * Process-wide singleton that holds the SDK callbacks and drives the init-then-login sequence.
 * LoginPlugin.login stores a one-shot callback and calls initSdk, which hands the current activity
 * and mListener to the SDK manager. A successful onInit starts login on the UI thread. onLogin,
 * onLogout, onPay and onExit turn SDK codes into PiResult values. One-shot callbacks, set by
 * login, logout and pay, are stored separately from the listeners registered through LoginPlugin,
 * and both are notified on login and logout.
 */
package com.pi.plugin_qianyou;

import android.app.Activity;
import android.os.Handler;

import com.obmebex.sdkall.QYManager;
import com.obmebex.sdkall.entity.CallbackInfo;
import com.obmebex.sdkall.entity.SdkInitInfo;
import com.obmebex.sdkall.listener.SDKListener;
import com.pi.plugin.interfaces.base.ISdkInstance;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInstance implements ISdkInstance {

    /**
     * Created lazily on the first getInstance call, which InitPlugin.run makes.
     */
    private static SdkInstance sSdkInstance;
    private PiCallback<JSONObject> mLoginCb;
    private PiCallback<Object> mLogoutCb;
    private PiCallback<JSONObject> mCbPay;
    private PiCallback<JSONObject> mLoginListener;
    private PiCallback<Object> mLogoutListener;


    private Activity mActivity;

    private SdkInitInfo sdkInitInfo; // sdk 初始化实体类

    enum InitState {
        None,
        Doing,
        Done
    }

    /**
     * Starts as null, and initSdk does not change it. A successful onInit sets Done. A failure
     * sets None unless the state is already Done, and only the retry sets Doing.
     */
    public InitState initState;

    /**
     * Handler() binds to the looper of the thread that constructs the singleton, so the first
     * getInstance call must happen on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();

    static SdkInstance getInstance() {
        if (sSdkInstance == null) {
            sSdkInstance = new SdkInstance();
        }
        return sSdkInstance;
    }

    private SdkInstance() {
    }

    void setLoginCb(PiCallback<JSONObject> cb) {
        mLoginCb = cb;
    }

    public void setLogoutCb(PiCallback<Object> cb) {
        mLogoutCb = cb;
    }

    void setPayCb(PiCallback<JSONObject> cb) {
        mCbPay = cb;
    }

    void setLoginListener(PiCallback<JSONObject> cb) {
        mLoginListener = cb;
    }


    public void setLogoutListener(PiCallback<Object> cb) {
        mLogoutListener = cb;
    }

    public void initSdk() {
        // Kept so that onInit can post the SDK login to this activity's UI thread.
        this.mActivity = AppUtil.getCurrentActivity();
        sdkInitInfo = new SdkInitInfo();
        sdkInitInfo.setmCtx(AppUtil.getCurrentActivity());
        QYManager.getInstace().init(sdkInitInfo, mListener);
    }

    @Override
    public String getName() {
        return "qianyou";
    }

    @Override
    public Object getSDKInstance() {
        // Returns null, so callers get no SDK object from this instance.
        return null;
    }

    SDKListener mListener = new SDKListener() {
        @Override
        public void onInit(int code) {
            if (code == 0) {
                //初始化成功
                initState = InitState.Done;
                LogUtils.d("\n初始化成功");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QYManager.getInstace().login();
                    }
                });
            } else {
                // Example of a failed init: state null becomes None, and 100 ms later the retry
                // sees None, calls init again and sets Doing. If that call also fails, Doing goes
                // back to None and another retry is posted. Init is therefore retried about every
                // 100 ms until a code 0 arrives.
                if (initState != InitState.Done) {
                    initState = InitState.None;
                }
                LogUtils.d("\n初始化失败");

                // 初始化失败后稍后重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (initState == InitState.None) {
                            QYManager.getInstace().init(sdkInitInfo, mListener);
                            initState = InitState.Doing;
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onLogin(Object info, int code) {
            LogUtils.d("statusCode==>>" + code);
            // info is cast to CallbackInfo only on code 0; on failure it is just logged. mLoginCb
            // and mLoginListener are each called only when set.
            if (code == 0) {//登录成功
                // On code 0, info is assumed to be a CallbackInfo. Its fields are copied into the
                // JSON that both receivers get.
                CallbackInfo callbackInfo = (CallbackInfo) info;
                LogUtils.d("\n" + callbackInfo.toString());

                try {
                    JSONObject data = new JSONObject();
                    data.put("userId", callbackInfo.userId);
                    data.put("platformUserId", callbackInfo.platformUserId);
                    data.put("platformId", callbackInfo.platformId);
                    data.put("timestamp", callbackInfo.timestamp);
                    data.put("sign", callbackInfo.sign);


                    // mLoginCb is not cleared after use, so any later successful login event from
                    // the SDK also reaches it.
                    if (mLoginCb != null) {
                        mLoginCb.on(new PiResult<>(0, data));
                    }
                    if (mLoginListener != null) {
                        mLoginListener.on(new PiResult<>(0, data));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                LogUtils.d("\n" + info.toString());
                if (mLoginCb != null) {
                    // A failure is reported as code 2 with a message string instead of a JSON
                    // object.
                    mLoginCb.on(new PiResult<>(2, "登录失败"));
                }
                if (mLoginListener != null) {
                    mLoginListener.on(new PiResult<>(2, "登录失败"));
                }
            }
        }

        @Override
        public void onLogout(int code) {
            // Non-zero logout codes are ignored and no callback fires. Each logout callback is
            // called only when set.
            if (code == 0) {//注销之后游戏需要重新走游戏登录流程
                LogUtils.d("\n注销成功");
                if (mLogoutCb != null) {
                    // The one-shot callback and the registered listener both get code 0 with the
                    // same string payload.
                    mLogoutCb.on(new PiResult<>(0, "shouldRelogin"));
                }
                if (mLogoutListener != null) {
                    mLogoutListener.on(new PiResult<>(0, "shouldRelogin"));
                }
            }
        }

        @Override
        public void onPay(int code) {
            if (code == 0) {//支付成功
                LogUtils.d("\n支付流程完成");
                // Relies on PayPlugin.pay having set mCbPay first. Both branches send the same
                // data string, so only the code, 0 or 2, separates success from failure.
                mCbPay.on(new PiResult<>(0, "success"));
            } else {//支付失败的情况
                mCbPay.on(new PiResult<>(2, "success"));
                LogUtils.d("\n支付失败或者退出支付页面");
            }
        }

        /**
         * SDK退出回调，exitCode为0时销毁SDK并结束进程
         */
        @Override
        public void onExit(int exitCode) {
            // Any non-zero exit code is only logged, and the process keeps running.
            LogUtils.d("exitcode:" + exitCode);
            if (exitCode == 0) {
                QYManager.getInstace().sdkDestroy();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

    };
}
