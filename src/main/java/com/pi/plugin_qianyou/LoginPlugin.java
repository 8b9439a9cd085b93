/*
 * Login plugin that forwards to the shared SdkInstance. login stores a one-shot callback and
 * starts SDK init on the UI thread, and after a successful init SdkInstance's listener runs the
 * SDK login and answers that callback. Logout and the register/unregister calls set or clear the
 * callbacks and listeners that SdkInstance notifies.
 */
package com.pi.plugin_qianyou;

import android.app.Activity;

import com.obmebex.sdkall.QYManager;
import com.pi.plugin.interfaces.ILoginPlugin;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;

import org.json.JSONObject;

public class LoginPlugin implements ILoginPlugin {

    private Activity mActivity;

    public LoginPlugin() {
        // The activity is captured when the plugin is constructed, which is when PluginUtils
        // instantiates it. login and QyExit post their work to this same activity.
        this.mActivity = AppUtil.getCurrentActivity();
    }

    @Override
    public void login(PiCallback<JSONObject> cb) {
        // The callback has to be stored before init starts, because the login result arrives later
        // through SdkInstance's listener and not from this call.
        SdkInstance.getInstance().setLoginCb(cb);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInstance.getInstance().initSdk();
            }
        });
    }

    @Override
    public void logout(PiCallback<Object> cb) {
        SdkInstance.getInstance().setLogoutCb(cb);
        // The logout outcome is delivered through SdkInstance.onLogout, which reports only code 0.
        QYManager.getInstace().logout();
    }

    @Override
    public void registerLoginCb(PiCallback<JSONObject> cb) {
        SdkInstance.getInstance().setLoginListener(cb);
    }

    @Override
    public void unRegisterLoginCb() {
        SdkInstance.getInstance().setLoginListener(null);
    }

    @Override
    public void registerLogoutCb(PiCallback<Object> cb) {
        SdkInstance.getInstance().setLogoutListener(cb);
    }

    @Override
    public void unRegisterLogoutCb() {
        SdkInstance.getInstance().setLogoutListener(null);
    }

    @Override
    public String getName() {
        return SdkInstance.getInstance().getName();
    }

    /**
     * 注册切换／注销切换账号，切换角色SDK没有回调
     */
    @Override
    public void registerAccountSwitchCb(PiCallback<JSONObject> cb) {
        LogUtils.d("切换账号监听");
    }

    @Override
    public void unregisterAccountSwitchCb(PiCallback<JSONObject> cb) {
        LogUtils.d("注销切换账号监听");
    }

    /**
     * Posts the SDK exit to the UI thread. The result returns through SdkInstance.onExit, which
     * ends the process when the code is 0. A failure to post is logged.
     */
    public void QyExit() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QYManager.getInstace().sdkExit();
                }
            });

        } catch (Exception e) {
            LogUtils.e("error", e);
        }
    }
}
