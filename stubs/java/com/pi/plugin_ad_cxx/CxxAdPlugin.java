package com.pi.plugin_ad_cxx;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pi.plugin.interfaces.AdEvent;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin.interfaces.constant.AdKey;
import com.pi.util.AppUtil;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

/**
 * Stand-in for the cxx ad network's plug-ins (an ad service, not rebuilt): every load succeeds,
 * and show puts a plain full-screen ad that names its type, with a Close button, over the
 * activity. Close hides it and tells the onClose listener that the ad is complete.
 */
public abstract class CxxAdPlugin implements IAdPlugin {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mType;
    private final Activity mActivity;
    private int mPriority;
    private PiCallback<String> mCloseCallback;
    private View mAdView;

    /**
     * @param activity the activity the ad shows on, or null for the current one
     */
    protected CxxAdPlugin(String type, Activity activity) {
        mType = type;
        mActivity = activity;
    }

    @Override
    public String getName() {
        return AdKey.PLATFORM_CXX;
    }

    @Override
    public void load(PiCallback<Object> cb) {
        mMainHandler.post(() -> cb.on(new PiResult<>(0, null, null)));
    }

    @Override
    public void show(PiCallback<Object> cb) {
        mMainHandler.post(() -> {
            hide();
            Activity activity = mActivity != null ? mActivity : AppUtil.getCurrentActivity();
            LinearLayout ad = new LinearLayout(activity);
            ad.setOrientation(LinearLayout.VERTICAL);
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.rgb(0x20, 0x30, 0x60));
            ad.setClickable(true);
            TextView word = new TextView(activity);
            word.setText(mType + " ad");
            word.setTextColor(Color.WHITE);
            word.setTextSize(28);
            ad.addView(word);
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> {
                hide();
                if (mCloseCallback != null) {
                    mCloseCallback.on(new PiResult<>(0, null, AdEvent.Complete.getString()));
                }
            });
            ad.addView(close);
            activity.addContentView(ad, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mAdView = ad;
            if (cb != null) {
                cb.on(new PiResult<>(0, null, null));
            }
        });
    }

    @Override
    public void onClose(PiCallback<String> cb) {
        mCloseCallback = cb;
    }

    @Override
    public void offClose() {
        mCloseCallback = null;
    }

    @Override
    public void destroy() {
        mMainHandler.post(this::hide);
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(int priority) {
        mPriority = priority;
    }

    private void hide() {
        if (mAdView != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView = null;
        }
    }
}
