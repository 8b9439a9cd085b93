/*
 * Shows and hides toasts, loading indicators and a two-button modal for the script API. Toast and
 * loading each keep one PopupWindow field, and every show dismisses the previous window before
 * storing the new one, so at most one of each stays tracked. Calls from a background thread are
 * posted to the activity's UI thread, while calls already on the main thread run at once. The
 * modal reports its result only through the callback.
 */
package com.pi.api.ui;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.pi.jsvm.IApiContext;
import com.pi.util.AppUtil;
import com.pi.util.DialogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import java.io.File;

public class Dialog {

    private final IApiContext mApiContext;

    /**
     * Last loading window created by showLoading. hideLoading dismisses it but leaves the
     * reference set.
     */
    private PopupWindow mPwLoad;

    /**
     * Last toast window, with the same lifecycle as the loading window.
     */
    private PopupWindow mPwToast;

    public Dialog(IApiContext apiContext) {
        mApiContext = apiContext;
    }

    // ========================== interface ==========================

    public void showToast(String title, String icon, String image, int duration, boolean mask) {
        // Popup windows must be touched on the UI thread, so a call from another thread posts the
        // same dismiss-and-show steps instead of running them here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mApiContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPwToast != null) {
                        mPwToast.dismiss();
                    }
                    // A null or empty image path means no image file is passed.
                    mPwToast = DialogUtils.showToast(title, icon,
                            TextUtils.isEmpty(image) ? null : new File(image), duration, mask);
                }
            });
        } else {
            if (mPwToast != null) {
                mPwToast.dismiss();
            }
            mPwToast = DialogUtils.showToast(title, icon,
                    TextUtils.isEmpty(image) ? null : new File(image), duration, mask);
        }
    }

    public void hideToast() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mApiContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPwToast != null) {
                        mPwToast.dismiss();
                    }
                }
            });
        } else {
            if (mPwToast != null) {
                mPwToast.dismiss();
            }
        }
    }

    public void showModel(PiCallback<Boolean> cb, String title, String content,
                          boolean showCancel, String cancelText, String cancelColor,
                          String confirmText, String confirmColor) {
        // Always posted to the current activity from AppUtil rather than the API context's
        // activity, even when the call is already on the main thread.
        AppUtil.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.createAlertDialog(title, content, showCancel,
                        cancelText, cancelColor, confirmText, confirmColor,
                        new DialogUtils.DialogClickListener() {
                            @Override
                            public void onClick(View v, boolean confirm) {
                                if (cb != null) {
                                    // Result code 0, carrying true for confirm and false for
                                    // cancel.
                                    cb.on(new PiResult<>(0, confirm));
                                }
                            }
                        });
            }
        });
    }

    public void showLoading(String text, boolean mask) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mApiContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPwLoad != null) {
                        mPwLoad.dismiss();
                    }
                    mPwLoad = DialogUtils.createLoading(text, mask);
                }
            });
        } else {
            if (mPwLoad != null) {
                mPwLoad.dismiss();
            }
            // Dismissing first keeps two loading windows from stacking when showLoading is called
            // twice.
            mPwLoad = DialogUtils.createLoading(text, mask);
        }
    }

    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mApiContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPwLoad != null) {
                        mPwLoad.dismiss();
                    }
                }
            });
        } else {
            if (mPwLoad != null) {
                mPwLoad.dismiss();
            }
        }
    }
}
