package com.obmebex.sdkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obmebex.sdkall.entity.CallbackInfo;
import com.obmebex.sdkall.entity.QYPayInfo;
import com.obmebex.sdkall.entity.RoleInfos;
import com.obmebex.sdkall.entity.SdkInitInfo;
import com.obmebex.sdkall.listener.SDKListener;
import com.obmebex.sdkall.sdk.activity.RequestInctence;
import com.obmebex.sdkall.sdk.request.UCConstants;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stand-in for the QY channel SDK (not served): one local account, kept in the SDK's preferences.
 * Answers reach the listener on the main thread. Pay answers unpaid (1) unless a test has called
 * setPayResultForTest.
 */
public class QYManager {

    private static final String TAG = "QYSdk";
    private static QYManager sInstance;
    private static volatile int sPayResult = 1;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SdkInitInfo mInitInfo;
    private SDKListener mListener;
    private volatile RoleInfos mRoleInfos;

    public static synchronized QYManager getInstace() {
        if (sInstance == null) {
            sInstance = new QYManager();
        }
        return sInstance;
    }

    /**
     * For tests only: the code later pay calls answer (0 paid, anything else unpaid).
     */
    public static void setPayResultForTest(int code) {
        sPayResult = code;
    }

    public void init(SdkInitInfo info, SDKListener listener) {
        mInitInfo = info;
        mListener = listener;
        Log.d(TAG, "init");
        answer(() -> listener.onInit(0));
    }

    public void login() {
        SDKListener listener = initialisedListener("login");
        if (listener == null) {
            return;
        }
        CallbackInfo info = new CallbackInfo();
        info.userId = userId();
        info.platformId = UCConstants.PLATFORM_ID;
        info.platformUserId = info.platformId + "_" + info.userId;
        info.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        info.sign = md5(info.userId + info.platformId + info.timestamp);
        Log.d(TAG, "login " + info);
        answer(() -> listener.onLogin(info, 0));
    }

    public void logout() {
        SDKListener listener = initialisedListener("logout");
        if (listener == null) {
            return;
        }
        Log.d(TAG, "logout");
        answer(() -> listener.onLogout(0));
    }

    public void pay(QYPayInfo payInfo) {
        SDKListener listener = initialisedListener("pay");
        if (listener == null) {
            return;
        }
        int code = sPayResult;
        Log.d(TAG, "pay " + payInfo + " -> " + code);
        answer(() -> listener.onPay(code));
    }

    public void sdkExit() {
        SDKListener listener = initialisedListener("exit");
        if (listener == null) {
            return;
        }
        Log.d(TAG, "exit");
        answer(() -> listener.onExit(0));
    }

    public void sdkRoleInfo(RoleInfos roleInfos) {
        mRoleInfos = roleInfos;
        Log.d(TAG, "role info " + roleInfos);
    }

    /**
     * The RoleInfos last given to sdkRoleInfo, or null.
     */
    public RoleInfos getRoleInfos() {
        return mRoleInfos;
    }

    public void sdkDestroy() {
        Log.d(TAG, "sdkDestroy");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public void onReStart(Activity activity) {
        Log.d(TAG, "onReStart " + activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + activity + " " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + activity + " " + intent);
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity);
    }

    /**
     * The listener given to init, or null (logged) when a call comes before init.
     */
    private SDKListener initialisedListener(String call) {
        SDKListener listener = mListener;
        if (listener == null) {
            Log.d(TAG, call + " before init, ignored");
        }
        return listener;
    }

    private void answer(Runnable r) {
        mMainHandler.post(r);
    }

    /**
     * The account id of this install, made once from a random UUID.
     */
    private String userId() {
        Context ctx = RequestInctence.getInstance().getAppContext();
        if (ctx == null) {
            ctx = mInitInfo.getmCtx();
        }
        SharedPreferences sp = ctx.getSharedPreferences("qy_sdk", Context.MODE_PRIVATE);
        String id = sp.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("user_id", id).commit();
        }
        return id;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
