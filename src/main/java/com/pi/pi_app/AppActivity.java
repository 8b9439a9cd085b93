/*
 * Covers the engine's screen with a full-screen splash popup until hideFullScreenPopupWindow runs.
 * It also reports foreground and background changes to one listener. The popup is built in
 * onCreate but shown only through a post to the decor view. Whichever of hide, the post or
 * onDestroy runs first, the field check keeps the others harmless. Lifecycle reports use the same
 * PiResult shape as BaseActivity.
 */
package com.pi.pi_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.pi.util.PermissionUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.webview_app.activity.SplashActivity;

/**
 * The screen of the native engine path. The engine draws the game; until it asks to hide it, a
 * full-screen popup shows the splash image. App reaches setAppLifeListener and
 * hideFullScreenPopupWindow by reflection. Permission results go to PermissionUtils.
 */
public class AppActivity extends Activity {
    private PopupWindow mFullScreenPopupWindow;
    private PiCallback<String> mAppLifeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setImageResource(SplashActivity.getSplashResId());
        mFullScreenPopupWindow = new PopupWindow(splash,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final View decor = getWindow().getDecorView();
        // A PopupWindow needs an attached window token; showing it directly in onCreate would
        // fail, so the show waits until the decor view is attached.
        decor.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after hideFullScreenPopupWindow already cleared the field, or
                // after the activity began finishing; either case skips the show.
                if (mFullScreenPopupWindow != null && !isFinishing()) {
                    mFullScreenPopupWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    public void hideFullScreenPopupWindow() {
        if (mFullScreenPopupWindow != null) {
            mFullScreenPopupWindow.dismiss();
            // Clearing the field makes later calls, including the one from onDestroy, do nothing,
            // and stops a still-pending post from showing the popup.
            mFullScreenPopupWindow = null;
        }
    }

    public void setAppLifeListener(PiCallback<String> listener) {
        mAppLifeListener = listener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAppLifeListener != null) {
            // Code 0, no message, "onShow" as the data; onPause sends "onHide" in the same shape.
            mAppLifeListener.on(new PiResult<>(0, null, "onShow"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAppLifeListener != null) {
            mAppLifeListener.on(new PiResult<>(0, null, "onHide"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the popup window does not outlive the activity it is
        // attached to.
        hideFullScreenPopupWindow();
        super.onDestroy();
    }
}
